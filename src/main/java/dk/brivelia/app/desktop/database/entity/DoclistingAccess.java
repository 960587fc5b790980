/*
 * Holds one user's access to a document listing: read access, listing admin and distribution
 * admin, plus a derived all-access flag. It is filled either from 0/1 integers passed to a
 * constructor or from a table row through fetch. Fetch normalises the flags, so that all three
 * granted becomes allAccess alone. The setters allow any combination to be built by hand.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_DocListingAccess;

public class DoclistingAccess extends Entity {

    private Integer ID;
    private Integer doclistingID;
    private Integer projectUserID;
    /**
     * Set to true only by fetch when all three other rights are granted; the integer constructor
     * leaves it null.
     */
    private Boolean allAccess;
    private Boolean readAccess;
    private Boolean doclistingAdmin;
    private Boolean distributionAdmin;


    public Integer getID() {
        return ID;
    }
    public Integer getDoclistingID() {
        return doclistingID;
    }
    public Integer getProjectUserID() {
        return projectUserID;
    }
    public Boolean getAllAccess() {
        return allAccess;
    }
    public Boolean getReadAccess() {
        return readAccess;
    }
    public Boolean getDoclistingAdmin() {
        return doclistingAdmin;
    }
    public Boolean getDistributionAdmin() {
        return distributionAdmin;
    }

    public void setID(Integer ID) {
        this.ID = ID;
    }
    public void setDoclistingID(Integer doclistingID) {
        this.doclistingID = doclistingID;
    }
    public void setProjectUserID(Integer projectUserID) {
        this.projectUserID = projectUserID;
    }
    public void setAllAccess(Boolean allAccess) {
        this.allAccess = allAccess;
    }
    public void setReadAccess(Boolean readAccess) {
        this.readAccess = readAccess;
    }
    public void setDoclistingAdmin(Boolean doclistingAdmin) {
        this.doclistingAdmin = doclistingAdmin;
    }
    public void setDistributionAdmin(Boolean distributionAdmin) {
        this.distributionAdmin = distributionAdmin;
    }

    public DoclistingAccess(SQLiteDatabase db) {
        super(db, new TB_DocListingAccess());
    }

    /**
     * Each right arrives as an integer, and only 1 grants it: 1 gives true, while 0 or 2 give
     * false. ID and allAccess are not set here.
     */
    public DoclistingAccess(SQLiteDatabase db, Integer doclistingID, Integer projectUserID, Integer readAccess, Integer doclistingAdmin, Integer distributionAdmin) {
        super(db, new TB_DocListingAccess());

        this.doclistingID = doclistingID;
        this.projectUserID = projectUserID;
        this.readAccess = readAccess == 1;
        this.doclistingAdmin = doclistingAdmin == 1;
        this.distributionAdmin = distributionAdmin == 1;

    }

    @Override
    public Entity fetch(Cursor c) {

        // The ID comes from the table's server-id column, named through constants on
        // TB_DocListingAccess.
        ID = c.getInt(c.getColumnIndex(TB_DocListingAccess.COL_SERVER_ID));
        doclistingID = c.getInt(c.getColumnIndex(TB_DocListingAccess.COL_DOCLISTING_ID));
        projectUserID = c.getInt(c.getColumnIndex(TB_DocListingAccess.COL_PROJECTUSER_ID));
        doclistingAdmin = c.getInt(c.getColumnIndex(TB_DocListingAccess.COL_DOCLISTING_ADMIN)) == 1;
        distributionAdmin = c.getInt(c.getColumnIndex(TB_DocListingAccess.COL_DISTRIBUTION_ADMIN)) == 1;
        readAccess = c.getInt((c.getColumnIndex(TB_DocListingAccess.COL_READ_ACCESS))) == 1;
        // Reset first so an instance reused for another row does not keep an earlier all-access
        // value.
        allAccess = false;

        // Example: read=1, admin=1, distribution=1 gives allAccess true with the other three
        // false. Read=1, admin=1, distribution=0 keeps those three as read and allAccess false. So
        // fetch yields either full access alone or a partial set, never both.
        if (readAccess && doclistingAdmin && distributionAdmin)
        {
            // Set allAccess when all other accesses are true.
            this.allAccess = true;
            this.readAccess = false;
            this.doclistingAdmin = false;
            this.distributionAdmin = false;
        }


        return this;
    }
}
