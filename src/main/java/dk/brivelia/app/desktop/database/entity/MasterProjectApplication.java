/*
 * Holds one row linking an application to a master project. fetch reads four columns and derives
 * applicationType from the number's prefix, while applicationData is left for callers to set
 * through its setter.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_MasterProjectApplication;

public class MasterProjectApplication extends Entity {

    private Integer ID;
    private Integer masterProjectID;
    private String dociaNumber;
    private Boolean deleted;
    private Integer applicationType;
    /**
     * Not filled by fetch; it stays null until setApplicationData is called.
     */
    private Entity applicationData;

    public Integer getID() {
        return ID;
    }

    public Integer getMasterProjectID() {
        return masterProjectID;
    }

    public String getDociaNumber() {
        return dociaNumber;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public Integer getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(Integer applicationType) {
        this.applicationType = applicationType;
    }

    public Entity getApplicationData() {
        return applicationData;
    }

    public void setApplicationData(Entity applicationData) {
        this.applicationData = applicationData;
    }

    public MasterProjectApplication(SQLiteDatabase db) {
        super(db, new TB_MasterProjectApplication());
    }

    @Override
    public Entity fetch(Cursor cursor) {
        ID = cursor.getInt(cursor.getColumnIndex("ID"));
        // The master project ID is stored in the CaseProject_ID column.
        masterProjectID = cursor.getInt(cursor.getColumnIndex("CaseProject_ID"));
        dociaNumber = cursor.getString(cursor.getColumnIndex("DociaNumber"));
        deleted = cursor.getInt(cursor.getColumnIndex("Deleted")) == 1;
        // Derived rather than read: for example, "SN17" gives 1. setApplicationType can later
        // overwrite it.
        applicationType = getApplicationType(dociaNumber);

        return this;
    }

    /**
     * Expects a non-null number. The prefix test is case-sensitive, so "DN5" gives 0 but "dn5"
     * gives -1.
     */
    private int getApplicationType(String dociaNumber) {
        if (dociaNumber.startsWith("DN")) {
            //Capture.
            return 0;
        } else if (dociaNumber.startsWith("SN")) {
            //SafetyRound.
            return 1;
        } else if (dociaNumber.startsWith("PN")) {
            //Project.
            return 2;
        } else if (dociaNumber.startsWith("TN")) {
            //TenderLetter
            return 3;
        } else {
            // Any unrecognised prefix, including an empty string, maps to -1.
            return -1;
        }
    }
}
