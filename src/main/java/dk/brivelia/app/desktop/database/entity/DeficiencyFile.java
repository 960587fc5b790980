/*
 * Represents a file attached to a deficiency, filled either by fetch from a cursor row or by one
 * of the two value constructors. The value constructors take the table descriptor from the caller
 * and set only the IDs, file type, extension and, in one case, the location; every other field
 * keeps its Java default until fetch runs.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;

public class DeficiencyFile extends Entity {

    private int ID;
    private int deficiencyID;
    private int filesID;
    private int fileType;
    private String fileExtension;
    private String latitudeLongitude;
    private boolean deleted;

    public int getID() {
        return ID;
    }

    public int getDeficiencyID() {
        return deficiencyID;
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

    public String getLatitudeLongitude(){
        return latitudeLongitude;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Leaves latitudeLongitude null, unlike the seven-argument variant below.
     */
    public DeficiencyFile(SQLiteDatabase db, SQL table, int ID, int filesID, int fileType, String fileExtension) {
        super(db, table);
        this.ID = ID;
        this.filesID = filesID;
        this.fileType = fileType;
        this.fileExtension = fileExtension;
    }

    public DeficiencyFile(SQLiteDatabase db, SQL table, int ID, int filesID, int fileType, String fileExtension, String latitudeLongitude) {
        super(db, table);
        this.ID = ID;
        this.filesID = filesID;
        this.fileType = fileType;
        this.fileExtension = fileExtension;
        this.latitudeLongitude = latitudeLongitude;
    }

    /**
     * Builds its own TB_DeficiencyFile descriptor instead of taking one from the caller.
     */
    public DeficiencyFile(SQLiteDatabase db) {
        super(db, new TB_DeficiencyFile());
    }

    @Override
    protected Entity fetch(Cursor c) {
        ID = c.getInt(c.getColumnIndex("ID"));
        deficiencyID = c.getInt(c.getColumnIndex("Deficiency_ID"));
        filesID = c.getInt(c.getColumnIndex("Files_ID"));
        fileType = c.getInt(c.getColumnIndex("FileType"));
        fileExtension = c.getString(c.getColumnIndex("FileExtension"));
        // Deleted becomes true only when the stored integer is exactly 1; 0 or any other value
        // gives false.
        deleted = c.getInt(c.getColumnIndex("Deleted")) == 1;
        // The location is kept as the single stored string and is not parsed here.
        latitudeLongitude = c.getString(c.getColumnIndex("LatitudeLongitude"));
        return this;
    }
}
