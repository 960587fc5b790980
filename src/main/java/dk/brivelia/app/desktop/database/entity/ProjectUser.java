/*
 * Holds one project user row. fetch reads the user and company IDs, nine module flags, two access
 * strings and ten role and email-service flags from a SQLite cursor, with column names from
 * TB_ProjectUser constants. Every Boolean column is stored as an integer and becomes true only
 * when it equals 1. The getters return the fields as read; only getProjectAdmin substitutes a
 * default when its field is unset.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_ProjectUser;

public class ProjectUser extends Entity {

    private Integer ID;
    private Integer userID;
    private Integer projectCompanyID;

    /**
     * Module flags, one per module. Each is filled by fetch and is null until then.
     */
    private Boolean modulWorkspace;
    private Boolean modulDocregister;
    private Boolean modulDistribution;
    private Boolean modulProjectInfo;
    private Boolean modulProjectAdmin;
    private Boolean modulCommunication;
    private Boolean modulLog;
    private Boolean modulGantt;
    private Boolean modulResponsibilityArea;

    /**
     * Kept as the raw stored strings; nothing here parses or splits them.
     */
    private String  groupAccess;
    private String  distributionAccess;

    /**
     * Role and email-service flags, filled the same way as the module flags.
     */
    private Boolean projectAdmin;
    private Boolean allowDistributionInvite;
    private Boolean distributionCoordinator;
    private Boolean distributionAdmin;
    private Boolean docregisterAdmin;
    private Boolean logByEmail;
    private Boolean docregisterEmailService;
    private Boolean distributionEmailService;
    private Boolean distributionPublicEmailService;
    private Boolean versionSetEmailService;


    public Integer getID() {
        return ID;
    }

    public Integer getUserID() {
        return userID;
    }

    public Integer getProjectCompanyID() {
        return projectCompanyID;
    }

    public Boolean getModulWorkspace() {
        return modulWorkspace;
    }

    public Boolean getModulDocregister() {
        return modulDocregister;
    }

    public Boolean getModulDistribution() {
        return modulDistribution;
    }

    public Boolean getModulProjectInfo() {
        return modulProjectInfo;
    }

    public Boolean getModulProjectAdmin() {
        return modulProjectAdmin;
    }

    public Boolean getModulCommunication() {
        return modulCommunication;
    }

    public Boolean getModulLog() {
        return modulLog;
    }

    public Boolean getModulGantt() {
        return modulGantt;
    }

    public Boolean getModulResponsibilityArea() {
        return modulResponsibilityArea;
    }

    public Boolean getProjectAdmin() {
        // Returns false instead of null when fetch has not run, so callers can unbox it without a
        // null check. The other Boolean getters can return null in that state.
        return projectAdmin != null ? projectAdmin : false;
    }

    public Boolean getAllowDistributionInvite() {
        return allowDistributionInvite;
    }

    public Boolean getDistributionCoordinator() {
        return distributionCoordinator;
    }

    public Boolean getDistributionAdmin() {
        return distributionAdmin;
    }

    public Boolean getDocregisterAdmin() {
        return docregisterAdmin;
    }

    public Boolean getLogByEmail() {
        return logByEmail;
    }

    public Boolean getDocregisterEmailService() {
        return docregisterEmailService;
    }

    public Boolean getDistributionEmailService() {
        return distributionEmailService;
    }

    public Boolean getDistributionPublicEmailService() {
        return distributionPublicEmailService;
    }

    public Boolean getVersionSetEmailService() {
        return versionSetEmailService;
    }

    public String getGroupAccess() {
        return groupAccess;
    }

    public String getDistributionAccess() {
        return distributionAccess;
    }


    public ProjectUser(SQLiteDatabase db) {
        super(db, new TB_ProjectUser());
    }

    @Override
    public Entity fetch(Cursor cursor) {
        // IDs come through getInt, so after fetch they are non-null numbers. The record ID is
        // taken from the server-ID column.
        ID = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_SERVER_ID));
        userID = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_USER_ID));
        projectCompanyID = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_PROJECTCOMPANY_ID));

        // Each module flag is true only for the stored value 1. A stored 0 or any other number
        // gives false, so a row with 2 in COL_MODUL_GANTT leaves modulGantt false.
        modulWorkspace = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_MODUL_WORKSPACE)) == 1;
        modulDocregister = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_MODUL_DOCREGISTER)) == 1;
        modulDistribution = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_MODUL_DISTRIBUTION)) == 1;
        modulProjectInfo = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_MODUL_PROJECTINFO)) == 1;
        modulProjectAdmin = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_MODUL_PROJECTADMIN)) == 1;
        modulCommunication = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_MODUL_COMMUNICATION)) == 1;
        modulLog = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_MODUL_LOG)) == 1;
        modulGantt = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_MODUL_GANTT)) == 1;
        modulResponsibilityArea = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_MODUL_RESPONSIBILITYAREA)) == 1;

        // Copied as stored, without any validation.
        groupAccess = cursor.getString(cursor.getColumnIndex(TB_ProjectUser.COL_GROUP_ACCESS));
        distributionAccess = cursor.getString(cursor.getColumnIndex(TB_ProjectUser.COL_DISTRIBUTION_ACCESS));

        // The order among these reads does not matter, since each fills its own field from its own
        // column. Adding a flag needs a field, a getter and a line here.
        projectAdmin = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_PROJECT_ADMIN)) == 1;
        allowDistributionInvite = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_ALLOW_DISTRIBUTION_INVITE)) == 1;
        distributionCoordinator = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_DISTRIBUTION_COORDINATOR)) == 1;
        distributionAdmin = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_DISTRIBUTION_ADMIN)) == 1;
        docregisterAdmin = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_DOCREGISTER_ADMIN)) == 1;
        logByEmail = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_LOG_BY_EMAIL)) == 1;
        docregisterEmailService = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_DOCREGISTER_EMAIL_SERVICE)) == 1;
        distributionEmailService = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_DISTRIBUTION_EMAIL_SERVICE)) == 1;
        distributionPublicEmailService = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_DISTRIBUTION_PUBLIC_EMAIL_SERVICE)) == 1;
        versionSetEmailService = cursor.getInt(cursor.getColumnIndex(TB_ProjectUser.COL_VERSIONSET_EMAIL_SERVICE)) == 1;

        // Returns this instance, so a caller expecting an Entity receives the same object it
        // called fetch on.
        return this;
    }

}
