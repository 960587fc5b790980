/*
 * Keeps a local SQLite copy of the server's distribution-file records, one row per server ID,
 * scoped by distribution list and doc-listing folder. fetch sends the folder record's stored MD5
 * to the server and re-logs in once on 401 or 403. When the server reports a new MD5, it flags the
 * existing rows for that list and folder with ToBeDeleted, upserts the received rows with the flag
 * cleared, and deletes whatever is still flagged. Only then does it save the new MD5 and retrieval
 * date on the folder record. fetchAllFiles only returns the parsed server reply and writes nothing
 * locally. All server-facing methods are static synchronized, so they run one at a time on the
 * class lock.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.general.HelperFunc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each instance holds one row's column values; the static methods build such instances to read,
 * upsert and sweep rows, and doInnerUpdate matches rows on the server ID rather than on _id.
 */
public class TB_DistributionFile  extends SQL{

    private static final String TAG = "TB_DistributionFile";

    public static String TABLENAME = "DistributionFile";

    public static String COL_ID = "_id";
    public static String COL_SERVER_ID = "ID";
    public static String COL_DISTRIBUTIONLIST_ID = "DistributionList_ID";
    public static String COL_DOCLISTING_FILE_ID = "DocListingFile_ID";
    public static String COL_TO_BE_DELETED = "ToBeDeleted";
    public static String COL_MD5_CHILDREN = "Md5Children";
    public static String COL_LAST_RETRIEVED_DATE_CHILDREN= "LastRetrievedDateChildren";


    /**
     * populate copies JSON fields only for the columns registered here, so a column must be
     * registered to be filled from server data.
     */
    public TB_DistributionFile() {
        super(TABLENAME, COL_ID);
        createColumn(COL_ID, Cursor.FIELD_TYPE_INTEGER, null, false, false);
        createColumn(COL_SERVER_ID, Cursor.FIELD_TYPE_INTEGER, null, true, true);
        createColumn(COL_DISTRIBUTIONLIST_ID, Cursor.FIELD_TYPE_INTEGER, null, false, true);
        createColumn(COL_DOCLISTING_FILE_ID, Cursor.FIELD_TYPE_INTEGER, null, false, true);
        createColumn(COL_MD5_CHILDREN, Cursor.FIELD_TYPE_STRING, null, false, false);
        createColumn(COL_LAST_RETRIEVED_DATE_CHILDREN, 4, null, false, false);
        createColumn(COL_TO_BE_DELETED, 5, null, false, false);
    }

    @Override
    public void doCreate(SQLiteDatabase database) {
        Log.i(TAG, "doCreate");
        super.doCreate(database);
        // The column names must match those registered in the constructor; ID stores the server's
        // key without a unique constraint, and doInnerUpdate's update-then-insert is what keeps
        // one row per server ID.
        database.execSQL("CREATE TABLE " + TABLENAME + "(" +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COL_SERVER_ID + " INTEGER," +
                COL_DISTRIBUTIONLIST_ID + " INTEGER," +
                COL_DOCLISTING_FILE_ID + " INTEGER," +
                COL_TO_BE_DELETED + " BOOLEAN," +
                COL_MD5_CHILDREN + " VARCHAR(255)," +
                COL_LAST_RETRIEVED_DATE_CHILDREN + " DATETIME);");
    }

    @Override
    public void doUpgrade(SQLiteDatabase database, SQLProgrammability sqlProgrammability, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG,"doUpgrade");
        super.doUpgrade(database, sqlProgrammability, oldVersion, newVersion, tableName);
    }

    /**
     * Finds this list's files whose DocListingFile lies in the given folder by joining
     * DistributionFile to DocListingFile on the file server ID, and DocListingFile to
     * DocListingFolder on the folder server ID; for example, with list 7 and folder 3, if files 10
     * and 12 match, both rows of list 7 get ToBeDeleted = 1. Returns false only when the update
     * throws; no match still returns true.
     */
    public static boolean toBeDeleted(SQLiteDatabase database, int distributionlist_id, int doclistingfolder_id) {
        String selectionArgs[] = {};
        String sql =        "SELECT " +
                            TABLENAME + "." + COL_SERVER_ID +
                            " FROM " + TABLENAME + ", " +
                            TB_DocListingFolder.TABLENAME+ ", " +
                            TB_DocListingFile.TABLENAME +
                            " WHERE " +
                            TABLENAME+"." + COL_DOCLISTING_FILE_ID + "=" + TB_DocListingFile.TABLENAME+"."+TB_DocListingFile.COL_SERVER_ID + " AND " +
                            TB_DocListingFile.TABLENAME+ "." + TB_DocListingFile.COL_DOCLISTING_FOLDER_ID + "=" + TB_DocListingFolder.TABLENAME+"."+TB_DocListingFolder.COL_SERVER_ID + " AND " +
                            TABLENAME + "." + COL_DISTRIBUTIONLIST_ID + "=" + distributionlist_id + " AND " +
                            TB_DocListingFolder.TABLENAME + "." + TB_DocListingFolder.COL_SERVER_ID + "=" + doclistingfolder_id;

        Log.i(TAG,sql);

        Cursor rs = database.rawQuery(sql, selectionArgs);

        List<Integer> ids = new ArrayList<Integer>();

        // moveToFirst is false on an empty cursor, so the do/while never reads a row that isn't
        // there.
        if (rs.moveToFirst())
        {
            do {
                ids.add(rs.getInt(rs.getColumnIndex(COL_SERVER_ID)));
            }while (rs.moveToNext());
        }
        rs.close();

        // With no matching files nothing is flagged, so a later sweep removes nothing for this
        // folder.
        if ( ids.size() > 0 )
        {
            String idsString = HelperFunc.safeConcat(ids, ",");
            // Starts with " AND " because it is appended to the list-ID condition in the update
            // below.
            String sqlWhere = " AND " + COL_SERVER_ID + " in ( " + idsString + ")";

            ContentValues values = new ContentValues();
            values.put(COL_TO_BE_DELETED, 1);
            try {
                database.update(TABLENAME, values, COL_DISTRIBUTIONLIST_ID + " = " + distributionlist_id + sqlWhere, null);
            } catch (SQLException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Deletes every flagged row in the table, whatever list or folder flagged it, and returns how
     * many were removed.
     */
    public static int toBeDeletedExecute(SQLiteDatabase database) {
        return database.delete(TABLENAME, COL_TO_BE_DELETED + " = 1", null);
    }

    /**
     * getCursor is given a template whose only set value is the list ID; each cursor row is read
     * into a fresh object so the returned entries share no state.
     */
    public static List<TB_DistributionFile> getDistributionListDocListing(SQLiteDatabase database, int distributionlist_id) {

        List<TB_DistributionFile> resultList = new ArrayList<TB_DistributionFile>();

        TB_DistributionFile sqlObject = new TB_DistributionFile();

        sqlObject.setValue(COL_DISTRIBUTIONLIST_ID, distributionlist_id);

        Cursor rs = sqlObject.getCursor(database);

        if (rs.moveToFirst())
        {
            do {
                TB_DistributionFile sqlObjectCursor = new TB_DistributionFile();
                sqlObjectCursor.readCursor(rs);
                resultList.add(sqlObjectCursor);
            }while (rs.moveToNext());
        }
        rs.close();
        return resultList;
    }


    /**
     * Callers treat the returned int as an HTTP status and read the reply body from buffer.
     */
    private synchronized static int callSyncAllFiles(String serverURL, StringBuffer buffer, String sessionkey, String distributionlistid, String projectid, String projectuserid, String coordinatorparentid) {
        return BO_ServerComm.callSync(serverURL, "mobile.distributionlist.allfiles", buffer,
                "sessionkey", sessionkey,
                "distributionlistid", distributionlistid,
                "projectid", projectid,
                "projectuserid", projectuserid,
                "coordinatorparentid", coordinatorparentid);
    }

    /**
     * The md5 lets the server answer datachanged false when the folder's files are unchanged.
     */
    private synchronized static int callSync(String serverURL, StringBuffer buffer, String sessionkey, String md5, String distributionlistid, String doclistingfolderid, String doclistingid, String projectid, String projectuserid) {
        return BO_ServerComm.callSync(serverURL, "mobile.distributionlist.doclistingfolder.files", buffer,
                "sessionkey", sessionkey,
                "md5", md5,
                "distributionlistid", distributionlistid,
                "doclistingfolderid",doclistingfolderid,
                "doclistingid", doclistingid,
                "projectid", projectid,
                "projectuserid", projectuserid);
    }

    /**
     * Sends the folder ID as coordinatorparentid and returns (status, JSON) without touching the
     * database. A failed re-login gives (11, null) and a reply that doesn't parse gives (3, null),
     * but a 403 after the retry, a 504 or any other non-200 code returns null itself, so callers
     * must check for null before reading the pair.
     */
    public synchronized static Pair<Integer,JSONObject> fetchAllFiles(Context context, SQLiteDatabase database, String serverURL, TB_Project project, TB_ProjectUser user, TB_DistributionList distibutionList, Integer distibutionFolderID) {

        Log.i(TAG,"fetch distribution all files");
        // status codes: 2 ok, 3 parse error, 11 login failed
        Integer commandStatus = 1;

        String sessionkey = TB_Session.getSessionKey(database);

        int project_id = (Integer) project.getValue(TB_Project.COL_SERVER_ID);
        int projectuser_id = (Integer) user.getValue(TB_ProjectUser.COL_SERVER_ID);
        int distributionlist_id = (Integer) distibutionList.getValue(TB_DistributionList.COL_SERVER_ID);

        StringBuffer buffer = new StringBuffer();

        int responseCode = callSyncAllFiles(serverURL, buffer, sessionkey, String.valueOf(distributionlist_id), String.valueOf(project_id), String.valueOf(projectuser_id),  String.valueOf(distibutionFolderID));

        JSONObject jsonObject = null;

        // A 401 or 403 triggers exactly one autoLogin and one retry; a second 403 falls through to
        // the checks below.
        if ( responseCode == 403 || responseCode == 401)
        {
            Long ret = Login_Activity.autoLogin(database,serverURL,context);
            if ( ret == -1 ) // login fejlet
            {
                commandStatus = 11;
                return new Pair<Integer, JSONObject>(commandStatus,null);
            }

            // A fresh buffer keeps the failed first reply from being prepended to the retry's
            // body, and the session key is read again after the login.
            buffer = new StringBuffer();
            sessionkey = TB_Session.getSessionKey(database);
            responseCode = callSyncAllFiles(serverURL, buffer, sessionkey, String.valueOf(distributionlist_id), String.valueOf(project_id),String.valueOf(projectuser_id),String.valueOf(distibutionFolderID));
        }

        if ( responseCode == 403  )
        {
            commandStatus = 5;
            return null;
        }
        if ( responseCode == 504 ) // lost timeout
        {
            commandStatus = 6;
            return null;
        }
        if ( responseCode != 200 ) // Der er sket en uforudset fejl
        {
            return null;
        }

        commandStatus=2;
        try {
            // A top-level JSON array fails the cast, which the generic catch turns into status 3.
            jsonObject = (JSONObject) new JSONTokener(buffer.toString()).nextValue();

        }
        catch (org.json.JSONException e) {
            Log.d(TAG,"",e);
            commandStatus = 3;
        }
        catch (Exception e) {
            commandStatus = 3;
        }

        return new Pair<Integer, JSONObject>(commandStatus,jsonObject);
    }


    /**
     * Looks up the folder's DocListing_ID locally because the server call needs it, and returns
     * one of the status codes listed below; only status 2 writes file rows.
     */
    public synchronized static long fetch(Context context, SQLiteDatabase database, String serverURL, TB_Project project, TB_ProjectUser user, TB_DistributionListDocListingFolder distibutionListFolder) {

        Log.i(TAG,"fetchDocListing");

        // status codes: 1 server error, 2 updated, 3 parse error, 4 unchanged, 5 access denied, 6 timeout, 11 login failed
        long commandStatus = 1;

        String sessionkey = TB_Session.getSessionKey(database);
        String md5 = (String) distibutionListFolder.getValue(TB_DistributionListDocListingFolder.COL_MD5_CHILDREN);
        // An empty MD5 on the first fetch never equals a returned MD5, so the full data is always
        // stored, and md5.equals below never runs on null.
        if ( md5 == null ) md5 = "";

        int project_id = (Integer) project.getValue(TB_Project.COL_SERVER_ID);
        int projectuser_id = (Integer) user.getValue(TB_ProjectUser.COL_SERVER_ID);
        int distributionlist_id = (Integer) distibutionListFolder.getValue(TB_DistributionListDocListingFolder.COL_DISTRIBUTIONLIST_ID);
        int distributionfolder_id = (Integer) distibutionListFolder.getValue(TB_DistributionListDocListingFolder.COL_DOCLISTING_FOLDER_ID);

        // The folder row must already be stored locally, since its DocListing_ID is unboxed
        // straight to int.
        TB_DocListingFolder distributionFolder = new TB_DocListingFolder();
        distributionFolder.setValue(TB_DocListingFolder.COL_SERVER_ID, distributionfolder_id);
        distributionFolder.get(database);
        int doclisting_id = (Integer) distributionFolder.getValue(TB_DocListingFolder.COL_DOCLISTING_ID);


        Log.d(TAG,"md5: " + md5);
        Log.i(TAG, "Server = " + serverURL);

        StringBuffer buffer = new StringBuffer();

        int responseCode = callSync(serverURL, buffer, sessionkey, md5, String.valueOf(distributionlist_id), String.valueOf(distributionfolder_id), String.valueOf(doclisting_id), String.valueOf(project_id), String.valueOf(projectuser_id));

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
            responseCode = callSync(serverURL, buffer, sessionkey, md5, String.valueOf(distributionlist_id), String.valueOf(distributionfolder_id), String.valueOf(doclisting_id), String.valueOf(project_id), String.valueOf(projectuser_id));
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
            String dataDistributionFile = "";
            String md5return = null;

            JSONObject jsonObject = (JSONObject) new JSONTokener(buffer.toString()).nextValue();

            // Hvis der er fejl i serveren kommer denne linie til at fejle med en "org.json.JSONException: No value for datachanged"
            Boolean datachanged = Boolean.valueOf(jsonObject.getString("datachanged"));
            // Boolean.valueOf gives true only for the text "true", ignoring case; any other value
            // leaves md5return null, which is treated as unchanged.
            if ( datachanged )
            {
                md5return = jsonObject.getString("md5");
            }

            Log.d(TAG,"md5 return: " + md5return);
            Log.d(TAG,"md5 current: " + md5);

            // Unchanged data only refreshes the folder's retrieval date and returns 4; no file
            // rows are touched.
            if ( md5return == null || md5.equals(md5return))
            {
                Log.d(TAG,"md5 are equal");
                distibutionListFolder.setValue(TB_DistributionListDocListingFolder.COL_LAST_RETRIEVED_DATE_CHILDREN, new Date());
                distibutionListFolder.doUpdate(database);
                commandStatus = 4;
                return commandStatus;
            }

            dataDistributionFile = jsonObject.getString("data_distributionfile");

            Log.i(TAG, "dataDistributionFile: " + dataDistributionFile);

            // Order matters: flag first, let populate clear the flag on every row still sent, then
            // sweep; without the flag step, files the server dropped would stay in the table.
            toBeDeleted(database, distributionlist_id, distributionfolder_id);

            // On a failed parse every flagged row in the table is set back to 0, so the sweep
            // deletes nothing, and the MD5 isn't saved, so the next fetch downloads the data
            // again.
            if ( !populate(database, dataDistributionFile) )
            {
                ContentValues values = new ContentValues();
                values.put(COL_TO_BE_DELETED, 0);
                database.update(TABLENAME, values, COL_TO_BE_DELETED + " = 1", null);
                return 3;
            }

            // The new MD5 is stored only after the sweep, so the folder's MD5 describes rows that
            // are actually present.
            toBeDeletedExecute(database);

            distibutionListFolder.setValue(TB_DistributionListDocListingFolder.COL_MD5_CHILDREN, md5return);
            distibutionListFolder.setValue(TB_DistributionListDocListingFolder.COL_LAST_RETRIEVED_DATE_CHILDREN, new Date());
            distibutionListFolder.doUpdate(database);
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
     * Parses a JSON array and upserts one row per element through a single reused object. Each
     * registered column is filled from the element's field of the same name, and the row is then
     * saved unflagged. An empty array writes nothing and returns true; a JSON error returns false,
     * but elements already saved stay in the table.
     */
    public static boolean populate(SQLiteDatabase database, String dataDistributionFile) {
        try {
            JSONArray distributionlistDataTypes = (JSONArray) new JSONTokener(dataDistributionFile).nextValue();

            TB_DistributionFile distributionList = new TB_DistributionFile();

            for(int i = 0; i < distributionlistDataTypes.length(); i++) {

                JSONObject jsonObject = (JSONObject)distributionlistDataTypes.get(i);

                for (String name:distributionList.columns.keySet() ) {
                    jsonToColumn(jsonObject, distributionList.columns.get(name), name);
                }

                // Set after the column copy so each saved row is unflagged whatever the JSON held,
                // which keeps it out of the sweep.
                distributionList.setValue(TB_DistributionFile.COL_TO_BE_DELETED,false);

                distributionList.doUpdate(database);
            }

        } catch (JSONException e) {
            Log.d(TAG,"",e);
            return false;
        }
        return true;
    }

    /**
     * Upserts by server ID: if no row has this ID, the update changes zero rows and the values are
     * inserted. For example, ID 42 updates the stored row 42 if present and inserts it otherwise.
     * A missing ID becomes -1, which matches no server row, so the row is inserted. Returns false
     * only when the update or insert throws.
     */
    public boolean doInnerUpdate(SQLiteDatabase database) {
        ContentValues values = new ContentValues();

        resolve(values);

        int serverID = -1;
        if(getValue(COL_SERVER_ID)!=null) {
            serverID = (int) getValue(COL_SERVER_ID);
        }
        try {
            if(database.update(TABLENAME, values, COL_SERVER_ID + " = " + serverID, null)==0){
                database.insert(TABLENAME, null, values);
            }

        } catch (SQLException e ){
            return false;
        }

        return true;
    }

}
