/*
 * Holds one project row read from a SQLite cursor by fetch, with column names taken from
 * TB_Project constants. Besides plain getters, it checks module membership against a
 * semicolon-separated list and lets callers replace the two MD5 values in memory.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_Project;

import java.util.Arrays;

public class Project extends Entity {

    private Integer ID;
    private String  projectTitle;
    private String  pn;
    private String  md5Doclisting;
    private String  lastRetrievedDateDoclisting;
    private String  md5Distribution;
    private String  lastRetrievedDateDistribution;
    private String  modules;
    private Boolean enableDistributionVersionDownload;
    private Boolean archive;
    private Integer type;

    public Integer getID() {
        return ID;
    }

    public String getProjectTitle() {
        return projectTitle;
    }

    public String getProjectPN() {
        return pn;
    }

    public Boolean getArchive() {
        return archive;
    }

    public Integer getType() {
        return type;
    }

    public String getMd5Doclisting() {
        return md5Doclisting;
    }

    public String getLastRetrievedDateDoclisting() {
        return lastRetrievedDateDoclisting;
    }

    public String getMd5Distribution() {
        return md5Distribution;
    }

    public String getLastRetrievedDateDistribution() {
        return lastRetrievedDateDistribution;
    }

    /**
     * Changes only this object's field; a later fetch overwrites it from the cursor.
     */
    public void setMd5Doclisting(String md5Doclisting) {
        this.md5Doclisting = md5Doclisting;
    }

    public void setMd5Distribution(String md5Distribution) {
        this.md5Distribution = md5Distribution;
    }

    public String getModules() {
        return modules;
    }

    public Boolean getEnableDistributionVersionDownload() {
        return enableDistributionVersionDownload;
    }

    public boolean hasModule(int module) {
        // Splits modules on ';' and matches whole tokens. With "1;4;12", hasModule(4) is true and
        // hasModule(2) is false, and hasModule(1) does not match 12. An empty string yields a
        // single empty token, so no module matches. modules must be non-null.
        return Arrays.asList(modules.split(";")).contains(String.valueOf(module));
    }


    public Project(SQLiteDatabase db) {
        super(db, new TB_Project());
    }

    @Override
    public Entity fetch(Cursor cursor) {
        ID = cursor.getInt(cursor.getColumnIndex(TB_Project.COL_SERVER_ID));
        projectTitle = cursor.getString(cursor.getColumnIndex(TB_Project.COL_PROJECTTITLE));
        pn = cursor.getString(cursor.getColumnIndex(TB_Project.COL_PN));
        // Integer flag columns become true only for 1, so after fetch, archive and
        // enableDistributionVersionDownload are never null.
        archive = cursor.getInt(cursor.getColumnIndex(TB_Project.COL_ARCHIVE)) == 1;
        type = cursor.getInt(cursor.getColumnIndex(TB_Project.COL_TYPE));
        md5Doclisting = cursor.getString(cursor.getColumnIndex(TB_Project.COL_MD5_DOCLISTING));
        lastRetrievedDateDoclisting = cursor.getString(cursor.getColumnIndex(TB_Project.COL_LAST_RETRIEVED_DATE_DOCLISTING));
        md5Distribution = cursor.getString(cursor.getColumnIndex(TB_Project.COL_MD5_DISTRIBUTION));
        lastRetrievedDateDistribution = cursor.getString(cursor.getColumnIndex(TB_Project.COL_LAST_RETRIEVED_DATE_DISTRIBUTION));
        modules = cursor.getString(cursor.getColumnIndex(TB_Project.COL_MODULES));
        // The download flag is read from the COL_ALLOW_DIST_DOWNLOAD column, not a column named
        // after the field.
        enableDistributionVersionDownload = cursor.getInt(cursor.getColumnIndex(TB_Project.COL_ALLOW_DIST_DOWNLOAD)) == 1;


        return this;
    }
}
