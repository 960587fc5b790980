/*
 * Keeps a registry of SQLite schema and data migration statements, keyed first by an integer
 * database version and then by a table name, and runs them on request. The constructor fills the
 * registry once through populateUpdates. getAllVersionUpdates and getAllTableUpdates look up one
 * version, or one table within a version, and return empty collections when nothing is registered.
 * runAllVersionUpdates and runAllTableUpdates run those lookups through execSQL one statement at a
 * time, logging and skipping any statement that throws SQLiteException. Nothing here records which
 * versions have already been applied, so the caller decides which versions to run and when.
 */
package dk.brivelia.app.desktop.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SQLProgrammability {
    /**
     * Log tag shared by every info and warning message written by the run methods.
     */
    private static final String TAG = "SQLProgrammability";

    private HashMap<Integer,HashMap<String,List<String>>> sqlStoredProcedures;
    /**
     * The outer key is a whole database version, the inner key is a table name (or the label a
     * block files its statements under), and the value is an ordered list of SQL strings. It is
     * initialised at declaration so populateUpdates can write into it from the constructor. A
     * version whose inner map is empty, such as 245 before the 246 block fills it, counts as
     * registered but does nothing when run.
     */
    private HashMap<Integer,HashMap<String,List<String>>> sqlUpdates = new HashMap<>();

    /**
     * Returns the inner map stored in the registry itself, not a copy, so a caller that changes it
     * changes what later runs execute. When there is no match, the caller gets a new empty map on
     * each call, so iterating the result never needs a null check.
     */
    public HashMap<String, List<String>> getAllVersionUpdates(float version) {
        // Updates are keyed by whole version numbers
        int versionKey = (int) version;
        // Only exact whole-number versions match. For 244.0f the cast gives 244, which equals
        // 244.0 and is registered, so its map is returned. For 244.5f the cast also gives 244, but
        // 244 != 244.5, so the empty map is returned. An unregistered whole number such as 243
        // also yields the empty map.
        if(versionKey == version && sqlUpdates.containsKey(versionKey)) {
            return sqlUpdates.get(versionKey);
        } else {
            return new HashMap<String, List<String>>();
        }
    }

    /**
     * Two-level lookup that falls back to a new empty list when either the version or the table is
     * missing. For example, (244, "DeficiencyListField") returns the single DisableAdd statement,
     * while (244, "Deficiency") and (243, anything) return an empty list.
     */
    public List<String> getAllTableUpdates(int version, String tablename) {
        if(sqlUpdates.containsKey(version) && sqlUpdates.get(version).containsKey(tablename)) {
            return sqlUpdates.get(version).get(tablename);
        } else {
            return new LinkedList<String>();
        }
    }

    /**
     * Runs the statements of every table registered for one version. Tables are visited in HashMap
     * iteration order, which is unspecified, so statements filed under different tables must not
     * depend on running in a set order. Within one table the LinkedList keeps insertion order.
     */
    public void runAllVersionUpdates(SQLiteDatabase db, float version) {
        Iterator it = getAllVersionUpdates(version).entrySet().iterator();
        while(it.hasNext()) {
            // The iterator is raw, so each entry must be cast back to the String-to-statement-list
            // shape that the registry stores.
            Map.Entry<String, List<String>> entry = (Map.Entry<String, List<String>>)it.next();
            Log.i(TAG,"Updates for " + entry.getKey());
            List<String> sqls = entry.getValue();
            for(String s: sqls) {
                Log.i(TAG,"SQL: " + s);
                // Each statement gets its own try, so one failure does not stop the statements
                // after it. For example, in SQLite an ALTER TABLE ADD COLUMN for a column that
                // already exists throws SQLiteException; here that is only logged as a warning, so
                // running a version again goes past statements that were already applied.
                // Exceptions of other types are not caught and end the loop. No transaction is
                // opened here, so statements that have already run stay applied unless the caller
                // wraps the call in one.
                try {
                    db.execSQL(s);
                } catch(SQLiteException sqle) {
                    Log.w(TAG,"Altering " + s + ": " + sqle.getMessage());
                }
            }
        }
    }

    /**
     * Same per-statement execution and error handling as runAllVersionUpdates, but limited to one
     * table of one version. Because the version is an int, there is no whole-number check. An
     * unknown version or table runs nothing and logs nothing.
     */
    public void runAllTableUpdates(SQLiteDatabase db, int version, String tablename) {
        for(String s: getAllTableUpdates(version, tablename)) {
            Log.i(TAG,"SQL: " + s);
            try {
                db.execSQL(s);
            } catch(SQLiteException sqle) {
                Log.w(TAG,"Altering " + s + ": " + sqle.getMessage());
            }
        }
    }

    /**
     * Builds the whole registry eagerly, so each instance holds its own complete set of lists
     * before any lookup or run method is called.
     */
    public SQLProgrammability(SQLiteDatabase db) {
        populateUpdates(db);
    }


    /**
     * Each braced block registers one version: it puts a new inner map under the version key, then
     * adds one statement list per table. The version's map must be put before any
     * get(version).put, because get would otherwise return null and put would throw a
     * NullPointerException. Putting the same table name twice under one version replaces the
     * earlier list, so each table gets exactly one list per version.
     */
    private void populateUpdates(SQLiteDatabase db) {
        {
            sqlUpdates.put(241, new HashMap<String, List<String>>());
            List<String> llist = new LinkedList<>();
            // CREATE TABLE IF NOT EXISTS makes version 241 a no-op on a database that already has
            // this table, rather than a logged failure.
            llist.add("CREATE TABLE IF NOT EXISTS " + TB_SafetyRoundMeasureStatusLogAttachment.TABLENAME + "(" +
                    TB_SafetyRoundMeasureStatusLogAttachment.COL_ID                        + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    TB_SafetyRoundMeasureStatusLogAttachment.COL_SERVER_ID                 + " INTEGER," +
                    TB_SafetyRoundMeasureStatusLogAttachment.COL_SAFETYROUND_STATUSLOG_ID + " INTEGER," +
                    TB_SafetyRoundMeasureStatusLogAttachment.COL_FILES_ID                  + " INTEGER," +
                    TB_SafetyRoundMeasureStatusLogAttachment.COL_DELETED                   + " BOOLEAN, " +
                    TB_SafetyRoundMeasureStatusLogAttachment.COL_TIMESTAMP                 + " TEXT, " +
                    TB_SafetyRoundMeasureStatusLogAttachment.COL_SYNC_STATUS               + " INTEGER," +
                    TB_SafetyRoundMeasureStatusLogAttachment.COL_UUID_STORAGE_ID           + " INTEGER);");
            sqlUpdates.get(241).put(TB_SafetyRoundMeasureStatusLogAttachment.TABLENAME,llist);
        }
        {
            sqlUpdates.put(242, new HashMap<String, List<String>>());
            List<String> llist = new LinkedList<>();
            // Clears the value of the constants row whose name is 'Contacts' and leaves the row
            // itself in place.
            llist.add("UPDATE " + TB_Constants.TABLENAME + " SET " + TB_Constants.COL_VALUE +
                      " = NULL WHERE " + TB_Constants.COL_NAME + " = 'Contacts'");
            sqlUpdates.get(242).put(TB_Constants.TABLENAME,llist);
        }
        {
            sqlUpdates.put(244, new HashMap<String, List<String>>());
            List<String> llist = new LinkedList<>();
            final String addColTdeficiencyListFieldDisableAdd = "ALTER TABLE DeficiencyListField ADD COLUMN DisableAdd BOOLEAN; ";
            llist.add(addColTdeficiencyListFieldDisableAdd);
            sqlUpdates.get(244).put("DeficiencyListField",llist);
        }
        {
            // Version 245 is registered with an empty map here so that the 246 block below can
            // fill it with get(245).put. This put must come first.
            sqlUpdates.put(245, new HashMap<String, List<String>>());
        }
        {
            sqlUpdates.put(246, new HashMap<String, List<String>>());
            {
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE " + TB_IFF.TABLENAME + " ADD COLUMN " + TB_IFF.COL_CONVERT_STATUS + " INTEGER; ");
                // The same list instance is filed under both 245 and 246, so running either
                // version applies the column, and any change made to the list shows up in both. If
                // both versions are run, the second ALTER fails because the column already exists,
                // and that failure is only logged.
                sqlUpdates.get(245).put(TB_IFF.TABLENAME,llist);
                sqlUpdates.get(246).put(TB_IFF.TABLENAME,llist);
            }
            {
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE DeficiencyMarker ADD COLUMN Number INTEGER; ");
                // As with the column above, DeficiencyMarker shares one list between 245 and 246.
                sqlUpdates.get(245).put("DeficiencyMarker",llist);
                sqlUpdates.get(246).put("DeficiencyMarker",llist);
            }
        }
        {
            {
                sqlUpdates.put(248, new HashMap<String, List<String>>());
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE Deficiency ADD COLUMN PreviousStatus INTEGER; ");
                sqlUpdates.get(248).put("Deficiency",llist);
            }
        }
        {
            {
                sqlUpdates.put(249, new HashMap<String, List<String>>());
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE DeficiencyListField ADD COLUMN Mandatory BOOLEAN; ");
                sqlUpdates.get(249).put("DeficiencyListField",llist);
            }
        }
        {
            {
                sqlUpdates.put(250, new HashMap<String, List<String>>());
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE " + TB_DocListingFolder.TABLENAME + " ADD COLUMN " + TB_DocListingFolder.COL_PARENT_FOLDER_ID + " INTEGER; ");
                sqlUpdates.get(250).put(TB_DocListingFolder.TABLENAME, llist);
            }
        }
        {
            {
                sqlUpdates.put(251, new HashMap<String, List<String>>());
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE " + TB_ProjectUser.TABLENAME + " ADD COLUMN " + TB_ProjectUser.COL_PROJECT_ADMIN + " BOOLEAN; ");
                llist.add("ALTER TABLE " + TB_ProjectUser.TABLENAME + " ADD COLUMN " + TB_ProjectUser.COL_ALLOW_DISTRIBUTION_INVITE + " BOOLEAN; ");
                llist.add("ALTER TABLE " + TB_ProjectUser.TABLENAME + " ADD COLUMN " + TB_ProjectUser.COL_DISTRIBUTION_COORDINATOR + " BOOLEAN; ");
                llist.add("ALTER TABLE " + TB_ProjectUser.TABLENAME + " ADD COLUMN " + TB_ProjectUser.COL_DISTRIBUTION_ADMIN + " BOOLEAN; ");
                sqlUpdates.get(251).put(TB_ProjectUser.TABLENAME, llist);
                // llist is pointed at a new list after the ProjectUser put. Appending to the old
                // one would add the ProjectGroup CREATE to the ProjectUser entry, because the map
                // holds that same list object.
                llist = new LinkedList<>();
                // Version 251 creates a table whose name and column names are literals, unlike the
                // constant-built statements above.
                llist.add("CREATE TABLE IF NOT EXISTS ProjectGroup(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                          "ID INTEGER, " +
                          "Project_ID INTEGER, " +
                          "Groupname VARCHAR(150), " +
                          "Webmaster BOOLEAN );");
                sqlUpdates.get(251).put("ProjectGroup",llist);
            }
        }
        {
            {
                sqlUpdates.put(252, new HashMap<String, List<String>>());
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE " + TB_ProjectUser.TABLENAME + " ADD COLUMN " + TB_ProjectUser.COL_RECEIVED + " BOOLEAN; ");
                sqlUpdates.get(252).put(TB_ProjectUser.TABLENAME, llist);
                // Version 252 touches three tables, and each one gets a new list before its put so
                // that no two map entries share statements.
                llist = new LinkedList<>();
                llist.add("ALTER TABLE DeficiencyFile ADD COLUMN LatitudeLongitude TEXT; ");
                sqlUpdates.get(252).put("DeficiencyFile", llist);
                llist = new LinkedList<>();
                llist.add("ALTER TABLE " + TB_Project.TABLENAME + " ADD COLUMN " + TB_Project.COL_MODULES + " TEXT; ");
                sqlUpdates.get(252).put(TB_Project.TABLENAME, llist);
            }
        }
        {
            {
                sqlUpdates.put(253, new HashMap<String, List<String>>());
                List<String> llist = new LinkedList<>();
                // Fourteen ProjectUser column additions go into one list and run in this order.
                // Because failures are caught one statement at a time, a column that already
                // exists does not stop the additions after it.
                llist.add("ALTER TABLE " + TB_ProjectUser.TABLENAME + " ADD COLUMN " + TB_ProjectUser.COL_MODUL_PROJECTINFO + " BOOLEAN; ");
                llist.add("ALTER TABLE " + TB_ProjectUser.TABLENAME + " ADD COLUMN " + TB_ProjectUser.COL_MODUL_PROJECTADMIN + " BOOLEAN; ");
                llist.add("ALTER TABLE " + TB_ProjectUser.TABLENAME + " ADD COLUMN " + TB_ProjectUser.COL_MODUL_COMMUNICATION + " BOOLEAN; ");
                llist.add("ALTER TABLE " + TB_ProjectUser.TABLENAME + " ADD COLUMN " + TB_ProjectUser.COL_MODUL_LOG + " BOOLEAN; ");
                llist.add("ALTER TABLE " + TB_ProjectUser.TABLENAME + " ADD COLUMN " + TB_ProjectUser.COL_MODUL_GANTT + " BOOLEAN; ");
                llist.add("ALTER TABLE " + TB_ProjectUser.TABLENAME + " ADD COLUMN " + TB_ProjectUser.COL_MODUL_RESPONSIBILITYAREA + " BOOLEAN; ");
                llist.add("ALTER TABLE " + TB_ProjectUser.TABLENAME + " ADD COLUMN " + TB_ProjectUser.COL_DOCREGISTER_ADMIN + " BOOLEAN; ");
                llist.add("ALTER TABLE " + TB_ProjectUser.TABLENAME + " ADD COLUMN " + TB_ProjectUser.COL_LOG_BY_EMAIL + " BOOLEAN; ");
                llist.add("ALTER TABLE " + TB_ProjectUser.TABLENAME + " ADD COLUMN " + TB_ProjectUser.COL_DOCREGISTER_EMAIL_SERVICE + " BOOLEAN; ");
                llist.add("ALTER TABLE " + TB_ProjectUser.TABLENAME + " ADD COLUMN " + TB_ProjectUser.COL_DISTRIBUTION_EMAIL_SERVICE + " BOOLEAN; ");
                llist.add("ALTER TABLE " + TB_ProjectUser.TABLENAME + " ADD COLUMN " + TB_ProjectUser.COL_DISTRIBUTION_PUBLIC_EMAIL_SERVICE + " BOOLEAN; ");
                llist.add("ALTER TABLE " + TB_ProjectUser.TABLENAME + " ADD COLUMN " + TB_ProjectUser.COL_VERSIONSET_EMAIL_SERVICE + " BOOLEAN; ");
                llist.add("ALTER TABLE " + TB_ProjectUser.TABLENAME + " ADD COLUMN " + TB_ProjectUser.COL_GROUP_ACCESS + " TEXT; ");
                llist.add("ALTER TABLE " + TB_ProjectUser.TABLENAME + " ADD COLUMN " + TB_ProjectUser.COL_DISTRIBUTION_ACCESS + " TEXT; ");


                sqlUpdates.get(253).put(TB_ProjectUser.TABLENAME, llist);
                llist = new LinkedList<>();
                // Version 253 also creates the DocListingAccess table with IF NOT EXISTS, filed
                // under its own key. It runs independently of the ProjectUser list, in whatever
                // order the HashMap gives.
                llist.add("CREATE TABLE IF NOT EXISTS " + TB_DocListingAccess.TABLENAME + "(" +TB_DocListingAccess.COL_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
                        +TB_DocListingAccess.COL_SERVER_ID+" INTEGER,"
                        +TB_DocListingAccess.COL_DOCLISTING_ID+" INTEGER,"
                        +TB_DocListingAccess.COL_PROJECTUSER_ID+" INTEGER,"
                        +TB_DocListingAccess.COL_DISTRIBUTION_ADMIN+" BOOLEAN,"
                        +TB_DocListingAccess.COL_DOCLISTING_ADMIN+" BOOLEAN,"
                        +TB_DocListingAccess.COL_READ_ACCESS+" BOOLEAN,"
                        +TB_DocListingAccess.COL_RECEIVED+" BOOLEAN );");
                sqlUpdates.get(253).put(TB_DocListingAccess.TABLENAME,llist);

            }
        }
        {
            {
                sqlUpdates.put(254, new HashMap<String, List<String>>());
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE Deficiency ADD COLUMN SyncDate DATETIME; ");
                sqlUpdates.get(254).put("Deficiency",llist);
            }
        }
        {
            {
                sqlUpdates.put(255, new HashMap<String, List<String>>());
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE " + TB_File.TABLENAME + " ADD COLUMN " + TB_File.COL_EXISTING_VERSIONS + " TEXT; ");
                sqlUpdates.get(255).put(TB_File.TABLENAME, llist);
            }
        }
        {
            // Version 257 files three tables under one version key, each in its own list. Running
            // the whole version applies all three, in no fixed order between tables.
            sqlUpdates.put(257, new HashMap<String, List<String>>());
            {
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueColoredList_ID_0 INTEGER; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueColoredList_ID_1 INTEGER; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueColoredList_ID_2 INTEGER; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueColoredList_ID_3 INTEGER; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueColoredList_ID_4 INTEGER; ");
                sqlUpdates.get(257).put("Deficiency", llist);
            }
            {
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE DeficiencyListFieldList ADD COLUMN Color TEXT; ");
                sqlUpdates.get(257).put("DeficiencyListFieldList", llist);
            }
            {
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE " + TB_Project.TABLENAME + " ADD COLUMN " + TB_Project.COL_ALLOW_DIST_DOWNLOAD + " BOOLEAN; ");
                sqlUpdates.get(257).put(TB_Project.TABLENAME, llist);
            }
        }
        {
            sqlUpdates.put(258, new HashMap<String, List<String>>());
            {
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE " + TB_File.TABLENAME + " ADD COLUMN " + TB_File.COL_CONVERT_STATUS + " INTEGER; ");
                sqlUpdates.get(258).put(TB_File.TABLENAME, llist);
            }
        }

        {
            // Version 260 adds twenty-five Deficiency columns in one ordered list. Each runs
            // separately, so existing columns are skipped with a warning and the rest are still
            // added.
            sqlUpdates.put(260, new HashMap<String, List<String>>());
            {
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueText_10 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueText_11 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueText_12 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueText_13 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueText_14 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueText_15 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueText_16 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueText_17 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueText_18 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueText_19 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueTextArea_5 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueTextArea_6 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueTextArea_7 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueTextArea_8 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueTextArea_9 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueBoolean_10 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueBoolean_11 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueBoolean_12 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueBoolean_13 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueBoolean_14 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueBoolean_15 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueBoolean_16 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueBoolean_17 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueBoolean_18 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueBoolean_19 TEXT; ");
                sqlUpdates.get(260).put("Deficiency", llist);
            }
        }
        {
            sqlUpdates.put(330, new HashMap<String, List<String>>());
            {
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE DeficiencyListField ADD COLUMN EnableTime BOOLEAN; ");
                sqlUpdates.get(330).put("DeficiencyListField", llist);
            }
        }
        {
            sqlUpdates.put(365, new HashMap<String, List<String>>());
            {
                List<String> llist = new LinkedList<>();
                // UPDATE statements without a WHERE clause set the named timestamp column to NULL
                // in every row of each table.
                llist.add("UPDATE ScribbleData SET TimeStamp = NULL");
                llist.add("UPDATE " + TB_SafetyRoundProject.TABLENAME + " SET " + TB_SafetyRoundProject.COL_DEFINITIONS_TIMESTAMP + " = NULL");
                llist.add("UPDATE " + TB_SafetyRoundProject.TABLENAME + " SET " + TB_SafetyRoundProject.COL_VALUES_TIMESTAMP + " = NULL");
                llist.add("UPDATE " + TB_SafetyRound.TABLENAME + " SET " + TB_SafetyRound.COL_TIMESTAMP + " = NULL");
                llist.add("UPDATE Deficiency SET PostTimestamp = NULL");
                llist.add("UPDATE DeficiencyList SET DefinitionsTimestamp = NULL");
                llist.add("UPDATE DeficiencyList SET ValuesTimestamp = NULL");
                llist.add("UPDATE PhotoList SET DefinitionsTimestamp = NULL");
                llist.add("UPDATE PhotoList SET ValuesTimestamp = NULL");
                // All nine reset statements are filed under the DeficiencyListField key. A
                // per-table run for DeficiencyListField at 365 therefore executes every one of
                // them, while a per-table run for Deficiency or PhotoList at 365 runs none. A
                // whole-version run executes them all.
                sqlUpdates.get(365).put("DeficiencyListField", llist);
            }
        }
        {
            sqlUpdates.put(367, new HashMap<String, List<String>>());
            {
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueUrlTemplate_0 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueUrlTemplate_1 TEXT; ");
                llist.add("ALTER TABLE Deficiency ADD COLUMN ValueUrlTemplate_2 TEXT; ");
                sqlUpdates.get(367).put("Deficiency", llist);
            }
        }
        {
            // Version 372 adds a file-count INTEGER column to six tables, each under its own key,
            // so any one table's change can be run on its own with runAllTableUpdates.
            sqlUpdates.put(372, new HashMap<String, List<String>>());
            {
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE "+ TB_DocListingFolder.TABLENAME + " ADD COLUMN " + TB_DocListingFolder.COL_FILE_COUNT + " INTEGER; ");
                sqlUpdates.get(372).put(TB_DocListingFolder.TABLENAME, llist);
            }
            {
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE "+ TB_DistributionListDocListingFolder.TABLENAME + " ADD COLUMN " + TB_DistributionListDocListingFolder.COL_DISTRIBUTED_FILE_COUNT + " INTEGER; ");
                sqlUpdates.get(372).put(TB_DistributionListDocListingFolder.TABLENAME, llist);
            }
            {
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE "+ TB_Directory.TABLENAME + " ADD COLUMN " + TB_Directory.COL_FILE_COUNT + " INTEGER; ");
                sqlUpdates.get(372).put(TB_Directory.TABLENAME, llist);
            }
            {
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE "+ TB_DocListing.TABLENAME + " ADD COLUMN " + TB_DocListing.COL_FILE_COUNT + " INTEGER; ");
                sqlUpdates.get(372).put(TB_DocListing.TABLENAME, llist);
            }
            {
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE "+ TB_DistributionList.TABLENAME + " ADD COLUMN " + TB_DistributionList.COL_FILE_COUNT + " INTEGER; ");
                sqlUpdates.get(372).put(TB_DistributionList.TABLENAME, llist);
            }
            {
                List<String> llist = new LinkedList<>();
                llist.add("ALTER TABLE "+ TB_DistributionListDocListing.TABLENAME + " ADD COLUMN " + TB_DistributionListDocListing.COL_DISTRIBUTED_FILE_COUNT + " INTEGER; ");
                sqlUpdates.get(372).put(TB_DistributionListDocListing.TABLENAME, llist);
            }
        }

    }
}
