/*
 * Keeps a local SQLite copy of a project's distribution lists, one row per server ID, and
 * refreshes it from the server. fetch sends the MD5 stored on the project and re-logs in once on
 * 401 or 403. On changed data it flags all of the project's lists, upserts the received lists and
 * their links, deletes lists still flagged, and then stores the new MD5 and retrieval date on the
 * project. getDistributionLists only builds query text for the caller to run.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.general.BO_ServerComm;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TB_DistributionList extends SQL {


    private static final String TAG = "TB_DistributionList";

    public static String TABLENAME = "DistributionList";

    public static String COL_ID = "_id";
    public static String COL_SERVER_ID = "ID";
    public static String COL_PROJECT_ID = "Project_ID";
    public static String COL_NAME = "Name";
    public static String COL_DESCRIPTION = "Description";
    public static String COL_STATUS = "Status";
    public static String COL_TENDER = "Tender";
    public static String COL_IS_PUBLIC = "IsPublic";
    public static String COL_LIST_ACCESS = "Access";
    public static String COL_TO_BE_DELETED = "ToBeDeleted";
    public static String COL_MD5_CHILDREN = "Md5Children";
    public static String COL_FILE_COUNT = "DistributedFileCount";
    public static String COL_LAST_RETRIEVED_DATE_CHILDREN= "LastRetrievedDateChildren";


    public TB_DistributionList() {

        // Unlike the file table, the server ID is passed as the key column here.
        super(TABLENAME, COL_SERVER_ID);

        createColumn(COL_ID, Cursor.FIELD_TYPE_INTEGER, null, false, false);
        createColumn(COL_SERVER_ID, Cursor.FIELD_TYPE_INTEGER, null, true, true);
        createColumn(COL_PROJECT_ID, Cursor.FIELD_TYPE_INTEGER, null, false, true);
        createColumn(COL_NAME, Cursor.FIELD_TYPE_STRING, null, false, true);
        createColumn(COL_DESCRIPTION, Cursor.FIELD_TYPE_STRING, null, false, true);
        createColumn(COL_STATUS, Cursor.FIELD_TYPE_INTEGER, null, false, true);
        createColumn(COL_TENDER, 5, null, false, true);
        createColumn(COL_IS_PUBLIC, 5, null, false, true);
        createColumn(COL_LIST_ACCESS, 5, null, false, true);
        createColumn(COL_MD5_CHILDREN, Cursor.FIELD_TYPE_STRING, null, false, false);
        createColumn(COL_LAST_RETRIEVED_DATE_CHILDREN, 4, null, false, false);
        createColumn(COL_TO_BE_DELETED, 5, null, false, false);
        createColumn(COL_FILE_COUNT, Cursor.FIELD_TYPE_INTEGER, null, false, true);
    }

    @Override
    public void doCreate(SQLiteDatabase database) {
        Log.i(TAG, "doCreate");
        super.doCreate(database);
        database.execSQL("CREATE TABLE " + TABLENAME + "(" +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COL_SERVER_ID + " INTEGER," +
                COL_PROJECT_ID + " INTEGER," +
                COL_NAME + " VARCHAR(200)," +
                COL_DESCRIPTION + " VARCHAR(500)," +
                COL_STATUS + " INTEGER," +
                COL_TENDER + " BOOLEAN," +
                COL_IS_PUBLIC + " BOOLEAN," +
                COL_LIST_ACCESS + " BOOLEAN," +
                COL_TO_BE_DELETED + " BOOLEAN," +
                COL_MD5_CHILDREN + " VARCHAR(255)," +
                COL_FILE_COUNT + " INTEGER," +
                COL_LAST_RETRIEVED_DATE_CHILDREN + " DATETIME);");
    }

    @Override
    public void doUpgrade(SQLiteDatabase database, SQLProgrammability sqlProgrammability, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG,"doUpgrade");
        super.doUpgrade(database, sqlProgrammability, oldVersion, newVersion, tableName);
    }

    /**
     * Flags every list of the project, with no folder filter; returns false only when the update
     * throws.
     */
    public static boolean toBeDeleted(SQLiteDatabase database, int project_id) {

        ContentValues values = new ContentValues();

        values.put(COL_TO_BE_DELETED, 1);

        try {
            database.update(TABLENAME, values, COL_PROJECT_ID + " = " + project_id, null);
        } catch (SQLException e) {
            return false;
        }

        return true;
    }

    /**
     * Deletes flagged lists across all projects and returns the number of rows removed.
     */
    public static int toBeDeletedExecute(SQLiteDatabase database) {
            return database.delete(TABLENAME, COL_TO_BE_DELETED + " = 1", null);
    }

    /**
     * doLog is sent to the server as "1" or "0".
     */
    private synchronized static int callSync(String serverURL, StringBuffer buffer, String sessionkey, String md5, String projectID, String projectuserID, boolean doLog) {
        return BO_ServerComm.callSync(serverURL,"mobile.distributionlist", buffer,
                "sessionkey", sessionkey,
                "md5", md5,
                "projectid",projectID,
                "projectuserid",projectuserID,
                "do_log",(doLog?"1":"0"));
    }


    /**
     * Returns one of the status codes listed below; only status 2 changes the list table, and it
     * also hands the link data to TB_DistributionListLink.
     */
    public synchronized static long fetch(Context context, SQLiteDatabase database, String serverURL, TB_Project project, TB_ProjectUser user, boolean doLog) {

        Log.i(TAG,"fetchDocListing");

        // status codes: 1 server error, 2 updated, 3 parse error, 4 unchanged, 5 access denied, 6 timeout, 11 login failed
        long commandStatus = 1;

        String sessionkey = TB_Session.getSessionKey(database);
        String md5 = (String) project.getValue(TB_Project.COL_MD5_DISTRIBUTION);
        // An empty MD5 never equals a returned one, so a project's first fetch always stores the
        // full data.
        if ( md5 == null ) md5 = "";

        int project_id = (Integer) project.getValue(TB_Project.COL_SERVER_ID);
        int user_id = (Integer) user.getValue(TB_ProjectUser.COL_SERVER_ID);

        Log.d(TAG,"md5: " + md5);
        Log.i(TAG, "Server = " + serverURL);

        StringBuffer buffer = new StringBuffer();

        int responseCode = callSync(serverURL, buffer, sessionkey, md5, String.valueOf(project_id), String.valueOf(user_id), doLog);

        // One autoLogin and one retry on 401 or 403, with a fresh buffer and session key; a second
        // 403 becomes status 5.
        if ( responseCode == 403 || responseCode == 401)
        {
            Long ret = Login_Activity.autoLogin(database,serverURL,context);
            if ( ret == -1 ) // login fejlet
            {
                commandStatus = 11;
                return commandStatus;
            }

            buffer = new StringBuffer();
            sessionkey = TB_Session.getSessionKey(database);
            responseCode = callSync(serverURL, buffer, sessionkey, md5, String.valueOf(project_id), String.valueOf(user_id), doLog);
        }

        if ( responseCode == 403  )
        {
            commandStatus = 5;
            return commandStatus;
        }
        if ( responseCode == 504 ) // lost timeout
        {
            commandStatus = 6;
            return commandStatus;
        }
        if ( responseCode != 200 ) // Der er sket en uforudset fejl
        {
            return commandStatus;
        }


        commandStatus=2;
        try {
            String dataDistributionList = "";
            String dataDistributionListLink = "";
            String md5return = null;

            JSONObject jsonObject = (JSONObject) new JSONTokener(buffer.toString()).nextValue();

            // Hvis der er fejl i serveren kommer denne linie til at fejle med en "org.json.JSONException: No value for datachanged"
            Boolean datachanged = Boolean.valueOf(jsonObject.getString("datachanged"));
            if ( datachanged )
            {
                md5return = jsonObject.getString("md5");
            }

            Log.d(TAG,"md5 return: " + md5return);
            Log.d(TAG,"md5 current: " + md5);

            // Unchanged data only stamps the project's retrieval date and returns 4.
            if ( md5return == null || md5.equals(md5return))
            {
                Log.d(TAG,"md5 are equal");
                project.setValue(TB_Project.COL_LAST_RETRIEVED_DATE_DISTRIBUTION, new Date());
                project.doUpdate(database);
                commandStatus = 4;
                return commandStatus;
            }

            dataDistributionList = jsonObject.getString("data_distributionlist");
            dataDistributionListLink = jsonObject.getString("data_distributionlist_link");

            Log.i(TAG, "dataDistributionList: " + dataDistributionList);

            // Flagging happens before populate, which clears the flag on every list the server
            // still sends, so the sweep removes only the lists that are gone.
            toBeDeleted(database,project_id);

            // The || short-circuits: if the lists fail to parse, the links are never populated.
            // Either failure clears the flags on this project's lists, so nothing is deleted, and
            // returns 3 without saving the MD5, so the next fetch retries.
            if ( !populate(database, dataDistributionList) || !TB_DistributionListLink.populate(database, dataDistributionListLink) )
            {
                ContentValues keep = new ContentValues();
                keep.put(COL_TO_BE_DELETED, 0);
                database.update(TABLENAME, keep, COL_PROJECT_ID + " = ?", new String[]{String.valueOf(project_id)});
                return 3;
            }

            // The project's MD5 is saved only after the sweep succeeds.
            toBeDeletedExecute(database);

            project.setValue(TB_Project.COL_MD5_DISTRIBUTION, md5return);
            project.setValue(TB_Project.COL_LAST_RETRIEVED_DATE_DISTRIBUTION, new Date());
            project.doUpdate(database);
        }
        catch (org.json.JSONException e) {
            Log.d(TAG,"",e);
            return 3;
        }
        catch (ClassCastException e) {
            return 3;
        }

        return commandStatus;
    }


    /**
     * Parses a JSON array and upserts each element through one reused object, with ToBeDeleted
     * forced false so the sweep keeps it. An empty array writes nothing and returns true; a JSON
     * error returns false, and elements already saved remain.
     */
    public static boolean populate(SQLiteDatabase database, String dataDistributionList) {
        try {
            JSONArray distributionlistDataTypes = (JSONArray) new JSONTokener(dataDistributionList).nextValue();

            TB_DistributionList distributionList = new TB_DistributionList();

            for(int i = 0; i < distributionlistDataTypes.length(); i++) {

                JSONObject jsonObject = (JSONObject)distributionlistDataTypes.get(i);

                for (String name:distributionList.columns.keySet() ) {
                    jsonToColumn(jsonObject, distributionList.columns.get(name), name);
                }

                distributionList.setValue(TB_DistributionList.COL_TO_BE_DELETED,false);

                distributionList.doUpdate(database);
            }

        } catch (JSONException e) {
            Log.d(TAG,"",e);
            return false;
        }
        return true;
    }

    /**
     * Builds SQL text without running it and keeps only lists with Access = 1; for project 5 it
     * reads "... WHERE Project_ID = 5 AND Access = 1 ORDER BY Name COLLATE NOCASE ASC", so names
     * sort regardless of ASCII letter case.
     */
    public static String getDistributionLists(int sharedProjectID) {

        return "SELECT * FROM " + TB_DistributionList.TABLENAME +
                " WHERE " + TB_DistributionList.COL_PROJECT_ID + " = " + sharedProjectID +
                " AND " + TB_DistributionList.COL_LIST_ACCESS + " = 1" +
                " ORDER BY " + TB_DistributionList.COL_NAME + " COLLATE NOCASE ASC";
    }

}
