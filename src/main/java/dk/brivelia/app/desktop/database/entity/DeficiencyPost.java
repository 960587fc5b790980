/*
 * Represents one post attached to a deficiency: a message, an optional attached file with its
 * type, extension and name, an author name and company, a date, a synchronization status and a
 * UUID storage link. The constructor ties it to the TB_DeficiencyPost table through Entity. Fetch
 * copies a cursor row into the fields, after which the getters expose them unchanged.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_DeficiencyPost;

public class DeficiencyPost extends Entity {

    private int ID;
    private int deficiencyID;
    private String message;
    /**
     * Boxed so that a post without an attachment can keep null rather than a numeric id.
     */
    private Integer filesID;
    private Integer fileType;
    private String filesExtension;
    private String filesName;
    /**
     * The date is held as the stored string, not parsed.
     */
    private String date;
    private String userName;
    private String companyName;
    /**
     * Raw status code from the row; its meaning is defined outside this class.
     */
    private int synchronizationStatus;
    private int uuidStorageID;



    public int getID() {
        return ID;
    }

    public int getDeficiencyID() {
        return deficiencyID;
    }

    public String getMessage() {
        return message;
    }

    public Integer getFilesID() {
        return filesID;
    }

    public Integer getFileType() {
        return fileType;
    }

    public String getFilesExtension() {
        return filesExtension;
    }

    public String getFilesName() {
        return filesName;
    }

    public String getDate() {
        return date;
    }

    public String getUserName() {
        return userName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public int getSynchronizationStatus() {
        return synchronizationStatus;
    }

    public int getUuidStorageID() {
        return uuidStorageID;
    }

    public DeficiencyPost(SQLiteDatabase db) {
        super(db, new TB_DeficiencyPost());
    }

    @Override
    public Entity fetch(Cursor c) {

        ID = c.getInt(c.getColumnIndex("ID"));
        deficiencyID = c.getInt(c.getColumnIndex("Deficiency_ID"));
        message = c.getString(c.getColumnIndex("Message"));
        // Files_ID and FileType are read only when not SQL NULL, so a post without a file keeps
        // null in both. When they are NULL, earlier values on a reused instance are not cleared.
        if (!c.isNull(c.getColumnIndex("Files_ID")))
            filesID = c.getInt(c.getColumnIndex("Files_ID"));
        if (!c.isNull(c.getColumnIndex("FileType")))
            fileType = c.getInt(c.getColumnIndex("FileType"));
        // The extension and name strings are read as given and can be null when the row has no
        // file.
        filesExtension = c.getString(c.getColumnIndex("FilesExtension"));
        filesName = c.getString(c.getColumnIndex("FilesName"));
        date = c.getString(c.getColumnIndex("Date"));
        userName = c.getString(c.getColumnIndex("UserName"));
        companyName = c.getString(c.getColumnIndex("CompanyName"));
        synchronizationStatus = c.getInt(c.getColumnIndex("SynchronizationStatus"));
        uuidStorageID = c.getInt(c.getColumnIndex("UUIDStorage_ID"));

        return this;
    }

}
