/*
 * Maps the ProjectUser SQLite table, with one row per user per project company holding boolean
 * module, role and email-service flags and two text access lists. The constructor registers the
 * columns with the SQL base class, and doCreate builds the same columns as a CREATE TABLE
 * statement. Static helpers read a user's rows, find a project user's server ID through a
 * four-table join, and save settings by trying an update and then an insert, keyed on the server
 * ID. markAllAsNotReceived and deleteNotReceived share the Received flag: the first clears it for
 * one project's rows, and the second deletes every row in the table still at 0, so a row survives
 * only if Received is set nonzero between the two calls.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.database.entity.DoclistingAccess;
import dk.brivelia.app.desktop.entity.UserSetting;

import java.util.ArrayList;
import java.util.List;

public class TB_ProjectUser extends SQL {
    private static final String TAG = "TB_ProjectUser";
    public static String TABLENAME = "ProjectUser";

    /**
     * Local autoincrement key, separate from the server ID that the static helpers match on.
     */
    public static String COL_ID = "_id";

    /**
     * Server-side ID; the constructor passes it to the base class and update uses it as the key
     * for both update and insert.
     */
    public static String COL_SERVER_ID = "ID";
    public static String COL_USER_ID = "User_ID";
    public static String COL_PROJECTCOMPANY_ID = "ProjectCompany_ID";

    /**
     * Per-module access flags, stored as BOOLEAN columns.
     */
    public static String COL_MODUL_WORKSPACE = "ModulWorkspace";
    public static String COL_MODUL_DOCREGISTER = "ModulDocRegister";
    public static String COL_MODUL_DISTRIBUTION = "ModulDistribution";
    public static String COL_MODUL_PROJECTINFO = "ModulProjectInformation";
    public static String COL_MODUL_PROJECTADMIN = "ModulProjectAdmin";
    public static String COL_MODUL_COMMUNICATION = "ModulCommunication";
    public static String COL_MODUL_LOG = "ModulLog";
    public static String COL_MODUL_GANTT = "ModulGantt";
    public static String COL_MODUL_RESPONSIBILITYAREA = "ModulResponsibilityArea";

    public static String COL_PROJECT_ADMIN = "ProjectAdmin";
    public static String COL_ALLOW_DISTRIBUTION_INVITE = "AllowDistInvite";
    public static String COL_DISTRIBUTION_COORDINATOR = "DistributionCoordinator";
    public static String COL_DISTRIBUTION_ADMIN = "DistributionAdmin";
    public static String COL_DOCREGISTER_ADMIN = "DocRegisterAdmin";
    public static String COL_LOG_BY_EMAIL = "LogByEmail";
    public static String COL_DOCREGISTER_EMAIL_SERVICE = "DocRegisterEmailService";
    public static String COL_DISTRIBUTION_EMAIL_SERVICE = "DistributionEmailService";
    public static String COL_DISTRIBUTION_PUBLIC_EMAIL_SERVICE = "DistributionPublicEmailService";
    public static String COL_VERSIONSET_EMAIL_SERVICE = "VersionsetEmailService";
    /**
     * Text lists; update stores them comma-separated.
     */
    public static String COL_GROUP_ACCESS = "GroupAccess";
    public static String COL_DISTRIBUTION_ACCESS = "DistributionAccess";

    /**
     * Sync marker; 0 means the row is due for deleteNotReceived.
     */
    public static String COL_RECEIVED = "Received";

    public TB_ProjectUser() {
        super(TABLENAME, COL_SERVER_ID);

        // The numeric codes match the types in doCreate: 1 for INTEGER columns, 5 for BOOLEAN and
        // 3 for TEXT.
        createColumn(COL_ID, 1, null, false, false);

        createColumn(COL_SERVER_ID, 1, null, true, true);
        createColumn(COL_USER_ID, 1, null, false, true);
        createColumn(COL_PROJECTCOMPANY_ID, 1, null, false, true);

        createColumn(COL_MODUL_WORKSPACE, 5, null, false, true);
        createColumn(COL_MODUL_DOCREGISTER, 5, null, false, true);
        createColumn(COL_MODUL_DISTRIBUTION, 5, null, false, true);
        createColumn(COL_MODUL_PROJECTINFO, 5, null, false, true);
        createColumn(COL_MODUL_PROJECTADMIN, 5, null, false, true);
        createColumn(COL_MODUL_COMMUNICATION, 5, null, false, true);
        createColumn(COL_MODUL_LOG, 5, null, false, true);
        createColumn(COL_MODUL_GANTT, 5, null, false, true);
        createColumn(COL_MODUL_RESPONSIBILITYAREA, 5, null, false, true);

        createColumn(COL_PROJECT_ADMIN, 5, null, false, true);
        createColumn(COL_ALLOW_DISTRIBUTION_INVITE, 5, null, false, true);
        createColumn(COL_DISTRIBUTION_COORDINATOR, 5, null, false, true);
        createColumn(COL_DISTRIBUTION_ADMIN, 5, null, false, true);
        createColumn(COL_DOCREGISTER_ADMIN, 5, null, false, true);
        createColumn(COL_LOG_BY_EMAIL, 5, null, false, true);

        createColumn(COL_DOCREGISTER_EMAIL_SERVICE, 5, null, false, true);
        createColumn(COL_DISTRIBUTION_EMAIL_SERVICE, 5, null, false, true);
        createColumn(COL_DISTRIBUTION_PUBLIC_EMAIL_SERVICE, 5, null, false, true);
        createColumn(COL_VERSIONSET_EMAIL_SERVICE, 5, null, false, true);

        createColumn(COL_GROUP_ACCESS, 3, null, false, false);
        createColumn(COL_DISTRIBUTION_ACCESS, 3, null, false, false);

        createColumn(COL_RECEIVED, 5, null, false, false);
    }

    /**
     * Returns an empty list when the user has no rows.
     */
    public static List<TB_ProjectUser> getProjectUsers(SQLiteDatabase db, int userID) {
        List<TB_ProjectUser> productUserList = new ArrayList<>();

        TB_ProjectUser pu = new TB_ProjectUser();

        // Only the user ID is set on this template instance, which then supplies the cursor.
        pu.setValue(COL_USER_ID, userID);

        Cursor c = pu.getCursor(db);

        // looping through all project user rows and adding to list
        if (c.moveToFirst()) {
            do {
                // Each row gets a fresh instance so the list entries do not share values.
                TB_ProjectUser newPU = new TB_ProjectUser();
                newPU.readCursor(c);
                productUserList.add(newPU);
            } while (c.moveToNext());
        }
        c.close();

        // return project user list
        return productUserList;
    }

    /**
     * Joins User to Company by company ID, ProjectCompany to that Company, and ProjectUser to both
     * the User and the ProjectCompany, then filters on project and user. For project 5 and user 9
     * the result is the ID of the ProjectUser row linking user 9 to a company on project 5, or
     * null if there is none. A null argument becomes "= null" in the SQL, which matches no row and
     * so also gives null.
     */
    public static Integer getProjectUserID(SQLiteDatabase db, Integer projectID, Integer userID) {
        String sql = "SELECT "+TABLENAME+"."+COL_SERVER_ID+" FROM " + TB_User.TABLENAME + ", " + TB_Company.TABLENAME + ", " + TB_ProjectCompany.TABLENAME+","+TABLENAME+" WHERE "+ TB_User.TABLENAME+"."+TB_User.COL_COMPANY_ID +"="+TB_Company.TABLENAME+"."+TB_Company.COL_SERVER_ID+" AND "+TB_ProjectCompany.TABLENAME+"."+TB_ProjectCompany.COL_COMPANY_ID +"="+TB_Company.TABLENAME+"."+TB_Company.COL_SERVER_ID+" AND "+TABLENAME+"."+COL_USER_ID +"="+TB_User.TABLENAME+"."+TB_User.COL_SERVER_ID+" AND "+TABLENAME+"."+COL_PROJECTCOMPANY_ID +"="+TB_ProjectCompany.TABLENAME+"."+TB_ProjectCompany.COL_SERVER_ID+" AND "+TB_ProjectCompany.COL_PROJECT_ID+" = "+projectID+" AND "+TB_User.TABLENAME+"."+TB_User.COL_SERVER_ID+" = "+userID;

        Cursor cursor = db.rawQuery(sql, null);

        Integer projectUserID = null;

        if (cursor.moveToFirst()) {
            // The single selected column is named by COL_SERVER_ID, so its index is looked up by
            // that name; only the first matching row is read.
            projectUserID = cursor.getInt(cursor.getColumnIndex(COL_SERVER_ID));
        }
        cursor.close();

        return projectUserID;
    }

    public static void markAllAsNotReceived(SQLiteDatabase db, Integer projectID) {
        // This inner SELECT picks the server IDs of every project user on the given project, using
        // the same join as getProjectUserID but without the user filter.
        String whereClause = "SELECT "+TABLENAME+"."+COL_SERVER_ID+" FROM " + TB_User.TABLENAME + ", " + TB_Company.TABLENAME + ", " + TB_ProjectCompany.TABLENAME+","+TABLENAME+" WHERE "+ TB_User.TABLENAME+"."+TB_User.COL_COMPANY_ID +"="+TB_Company.TABLENAME+"."+TB_Company.COL_SERVER_ID+" AND "+TB_ProjectCompany.TABLENAME+"."+TB_ProjectCompany.COL_COMPANY_ID +"="+TB_Company.TABLENAME+"."+TB_Company.COL_SERVER_ID+" AND "+TABLENAME+"."+COL_USER_ID +"="+TB_User.TABLENAME+"."+TB_User.COL_SERVER_ID+" AND "+TABLENAME+"."+COL_PROJECTCOMPANY_ID +"="+TB_ProjectCompany.TABLENAME+"."+TB_ProjectCompany.COL_SERVER_ID+" AND "+TB_ProjectCompany.COL_PROJECT_ID+" = "+projectID+" ORDER BY " + TB_User.COL_FIRSTNAME + " COLLATE NOCASE ," + TB_User.COL_LASTNAME + " COLLATE NOCASE";
        String sql = "UPDATE " + TABLENAME + " SET " + COL_RECEIVED + " = 0 WHERE ID IN (" + whereClause + ") ";

        // Skips the write when the table has no Received column, so the call does nothing there.
        if (SQL.columnExists(db, TABLENAME, COL_RECEIVED)) {
            db.execSQL(sql);
        }
    }

    public static boolean deleteNotReceived(SQLiteDatabase db) {
        if (SQL.columnExists(db, TABLENAME, COL_RECEIVED)) {
            // Deletes across the whole table, not one project. Rows whose Received is NULL are
            // kept, because NULL = 0 is not true in SQL.
            return db.delete(TABLENAME, COL_RECEIVED + " = 0", null) > 0;
        } else {
            return false;
        }
    }

    /**
     * Returns the number of rows updated, or the new row ID when it falls back to an insert, or -1
     * when the write throws. Columns not put into cv keep their stored values on update.
     */
    public static long update(SQLiteDatabase db, Integer id, List<UserSetting> settings, List<UserSetting> docListingAccess, String groupAccess, String distributionAccess) {
        long result = -1;

        ContentValues cv = new ContentValues();

        cv.put(COL_SERVER_ID, id);

        for (UserSetting us : settings) {
            // A tag that is null or not numeric throws NumberFormatException, which is not caught
            // here.
            Integer tag = Integer.valueOf(us.getTag());
            // Tags 0 to 7 map to module flags, 10 to 14 to roles and 20 to 24 to email services.
            // The three ranges do not overlap, so each tag sets at most one column. Unlisted tags
            // such as 11 are ignored, and a repeated tag keeps the last value.
            if (tag.equals(0)) {
                cv.put(COL_MODUL_PROJECTINFO, us.isChecked());
            } else if (tag.equals(1)) {
                cv.put(COL_MODUL_GANTT, us.isChecked());
            } else if (tag.equals(2)) {
                cv.put(COL_MODUL_RESPONSIBILITYAREA, us.isChecked());
            } else if (tag.equals(3)) {
                cv.put(COL_MODUL_WORKSPACE, us.isChecked());
            } else if (tag.equals(4)) {
                cv.put(COL_MODUL_DOCREGISTER, us.isChecked());
            } else if (tag.equals(5)) {
                cv.put(COL_MODUL_DISTRIBUTION, us.isChecked());
            } else if (tag.equals(6)) {
                cv.put(COL_MODUL_COMMUNICATION, us.isChecked());
            } else if (tag.equals(7)) {
                cv.put(COL_MODUL_LOG, us.isChecked());
            }

            if (tag.equals(10)) {
                cv.put(COL_PROJECT_ADMIN, us.isChecked());
            } else if (tag.equals(12)) {
                cv.put(COL_DOCREGISTER_ADMIN, us.isChecked());
            } else if (tag.equals(13)) {
                cv.put(COL_DISTRIBUTION_ADMIN, us.isChecked());
            } else if (tag.equals(14)) {
                cv.put(COL_DISTRIBUTION_COORDINATOR, us.isChecked());
            }

            if (tag.equals(20)) {
                cv.put(COL_LOG_BY_EMAIL, us.isChecked());
            } else if (tag.equals(21)) {
                cv.put(COL_DOCREGISTER_EMAIL_SERVICE, us.isChecked());
            }  else if (tag.equals(22)) {
                cv.put(COL_DISTRIBUTION_EMAIL_SERVICE, us.isChecked());
            }  else if (tag.equals(23)) {
                cv.put(COL_DISTRIBUTION_PUBLIC_EMAIL_SERVICE, us.isChecked());
            } else if (tag.equals(24)) {
                cv.put(COL_VERSIONSET_EMAIL_SERVICE, us.isChecked());
            }
        }

        // Turns semicolon lists into comma lists, for example "3;7" into "3,7". A null argument
        // throws NullPointerException.
        cv.put(COL_GROUP_ACCESS, groupAccess.replace(';',','));
        cv.put(COL_DISTRIBUTION_ACCESS, distributionAccess.replace(';',','));

        for (UserSetting us : docListingAccess) {
            // Entries missing either string are skipped.
            if (us.getTag() != null && us.getServerParameterName() != null) {
                // The tag must hold three integers, as in "1;0;1", and the parameter name must
                // have the doc listing ID after its first underscore, as in "prefix_42" giving 42.
                // Fewer parts throw ArrayIndexOutOfBoundsException.
                String[] split = us.getTag().split(";");
                String[] split2 = us.getServerParameterName().split("_");

                Integer docListingID = Integer.valueOf(split2[1]);

                DoclistingAccess da = new DoclistingAccess(db, docListingID, id, Integer.valueOf(split[0]), Integer.valueOf(split[1]), Integer.valueOf(split[2]));

                // Doc listing access rows are written before the project user row and outside the
                // try, so a failure here stops the method before the table write.
                TB_DocListingAccess.update(db, da);
            }
        }

        try {
            // Tries an update first because the server ID column has no unique constraint to
            // resolve conflicts. The insert runs only when no row matched.
            result = db.update(TABLENAME, cv, COL_SERVER_ID + " = " + id, null);
            if (result <= 0) {
                result = db.insertOrThrow(TABLENAME, null, cv);
            }
        } catch (SQLException e) {
            // Only SQLException is caught; result then stays at whatever it last held, which is -1
            // if update itself threw.
            e.printStackTrace();
            Log.v(TAG, e.getMessage());
        }

        return result;
    }
    @Override
    public void doCreate(SQLiteDatabase db) {
        Log.i(TAG, "doCreate");
        // The base class's creation step runs before this table is created.
        super.doCreate(db);

        // The column order and types mirror the createColumn calls in the constructor.
        String sqlCreateToTable =   "CREATE TABLE " + TABLENAME + "(" +

                        COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        COL_SERVER_ID+ " INTEGER," +
                        COL_USER_ID+ " INTEGER," +
                        COL_PROJECTCOMPANY_ID+ " INTEGER, " +

                        COL_MODUL_WORKSPACE+ " BOOLEAN, " +
                        COL_MODUL_DOCREGISTER+ " BOOLEAN, " +
                        COL_MODUL_DISTRIBUTION+ " BOOLEAN," +
                        COL_MODUL_PROJECTINFO+ " BOOLEAN," +
                        COL_MODUL_PROJECTADMIN+ " BOOLEAN," +
                        COL_MODUL_COMMUNICATION+ " BOOLEAN," +
                        COL_MODUL_LOG+ " BOOLEAN," +
                        COL_MODUL_GANTT + " BOOLEAN," +
                        COL_MODUL_RESPONSIBILITYAREA + " BOOLEAN," +

                        COL_PROJECT_ADMIN+ " BOOLEAN, " +
                        COL_ALLOW_DISTRIBUTION_INVITE+ " BOOLEAN, " +
                        COL_DISTRIBUTION_COORDINATOR+ " BOOLEAN, " +
                        COL_DISTRIBUTION_ADMIN+ " BOOLEAN, " +
                        COL_DOCREGISTER_ADMIN+ " BOOLEAN, " +
                        COL_LOG_BY_EMAIL+ " BOOLEAN, " +
                        COL_DOCREGISTER_EMAIL_SERVICE+ " BOOLEAN, " +
                        COL_DISTRIBUTION_EMAIL_SERVICE+ " BOOLEAN, " +
                        COL_DISTRIBUTION_PUBLIC_EMAIL_SERVICE+ " BOOLEAN, " +
                        COL_VERSIONSET_EMAIL_SERVICE+ " BOOLEAN, " +
                        COL_GROUP_ACCESS+ " TEXT, " +
                        COL_DISTRIBUTION_ACCESS+ " TEXT, " +

                        COL_RECEIVED+ " BOOLEAN " + ");";

        db.execSQL(sqlCreateToTable);

    }

    @Override
    public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int currentDatabaseVersion, int newDatabaseVersion, String tableName) {
        Log.i(TAG, "doUpgrade");

        // No table-specific migration runs here; the column checks in markAllAsNotReceived and
        // deleteNotReceived handle a table that lacks Received.
        super.doUpgrade(db, programmability, currentDatabaseVersion, newDatabaseVersion, tableName);

    }

}
