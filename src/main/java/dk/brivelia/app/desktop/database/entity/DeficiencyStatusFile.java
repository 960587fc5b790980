/*
 * Describes one file attached to a deficiency status log entry: its file id, type, extension and a
 * deleted flag. Unlike most other entities, the constructor takes the table descriptor from the
 * caller and pre-sets the ID, file id, type and extension. Fetch can later overwrite all fields
 * from a cursor row.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.SQL;

public class DeficiencyStatusFile extends Entity {

    private int ID;
    private int deficiencyStatusLogID;
    private int filesID;
    private int fileType;
    private String fileExtension;
    private boolean deleted;


    public int getID() {
        return ID;
    }

    public int getDeficiencyStatusLogID() {
        return deficiencyStatusLogID;
    }

    public int getFilesID() {
        return filesID;
    }

    public int getFileType() {
        return fileType;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * The status-log id and deleted flag are not parameters, so they stay 0 and false until fetch
     * runs.
     */
    public DeficiencyStatusFile(SQLiteDatabase db, SQL entityClass, int ID, int filesID, int fileType, String fileExtension) {
        super(db, entityClass);

        this.ID = ID;
        this.filesID = filesID;
        this.fileType = fileType;
        this.fileExtension = fileExtension;
    }

    @Override
    protected Entity fetch(Cursor c) {

        ID = c.getInt(c.getColumnIndex("ID"));
        deficiencyStatusLogID = c.getInt(c.getColumnIndex("DeficiencyStatusLog_ID"));
        filesID = c.getInt(c.getColumnIndex("Files_ID"));
        fileType = c.getInt(c.getColumnIndex("FileType"));
        fileExtension = c.getString(c.getColumnIndex("FileExtension"));
        // Only the value 1 in Deleted gives true.
        deleted = c.getInt(c.getColumnIndex("Deleted")) == 1;

        return this;
    }
}
