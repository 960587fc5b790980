/*
 * Holds one tender row from the database. The row has a server id; links to a project, a project
 * user and a document listing; a name and tn; start and end dates; a multiple-contracts flag; the
 * tender user type; and an md5Content string. The constructor binds the entity to the tender
 * table, and fetch copies the cursor's current row into these fields.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_Tender;

public class Tender extends Entity {

    private Integer ID;
    private Integer projectID;
    private Integer projectUserID;
    private Integer doclistingID;
    private String name;
    private String tn;
    private String startDate;
    private String endDate;
    private Boolean multipleContracts;
    private Integer tenderUserType;
    private String md5Content;

    public Integer getID() {
        return ID;
    }

    public Integer getProjectID() {
        return projectID;
    }

    public Integer getProjectUserID() {
        return projectUserID;
    }

    public Integer getDoclistingID() {
        return doclistingID;
    }

    public String getName() {
        return name;
    }

    public String getTN() {
        return tn;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public Boolean getMultipleContracts() {
        return multipleContracts;
    }

    public Integer getTenderUserType() {
        return tenderUserType;
    }

    public String getMd5Content() {
        return md5Content;
    }

    public Tender(SQLiteDatabase db)
    {
        super(db, new TB_Tender());
    }

    /**
     * Configure tender from cursor object
     */
    @Override
    public Entity fetch(Cursor cursor)
    {
        // Reads only the cursor's current row, and every listed column must be in the projection
        // or getColumnIndex yields -1. Returns this for chaining.
        ID = cursor.getInt(cursor.getColumnIndex(TB_Tender.COL_SERVER_ID));
        projectID = cursor.getInt(cursor.getColumnIndex(TB_Tender.COL_PROJECT_ID));
        projectUserID = cursor.getInt(cursor.getColumnIndex(TB_Tender.COL_PROJECTUSER_ID));
        doclistingID = cursor.getInt(cursor.getColumnIndex(TB_Tender.COL_DOCLISTING_ID));
        name = cursor.getString(cursor.getColumnIndex(TB_Tender.COL_NAME));
        tn = cursor.getString(cursor.getColumnIndex(TB_Tender.COL_TN));
        startDate = cursor.getString(cursor.getColumnIndex(TB_Tender.COL_START_DATE));
        endDate = cursor.getString(cursor.getColumnIndex(TB_Tender.COL_END_DATE));
        // Stored as an integer; only 1 maps to true, so 0 or any other value gives false.
        multipleContracts = cursor.getInt(cursor.getColumnIndex(TB_Tender.COL_MULTIPLE_CONTRACTS)) == 1;
        tenderUserType = cursor.getInt(cursor.getColumnIndex(TB_Tender.COL_TENDER_USER_TYPE));
        md5Content = cursor.getString(cursor.getColumnIndex(TB_Tender.COL_MD5_CONTENT));

        return this;
    }
}
