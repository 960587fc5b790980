/*
 * Keeps a local SQLite table of document listings in step with the server and answers queries on
 * it. fetch sends the project's stored MD5 through callSync and logs in again once on a 401 or
 * 403. When the server reports changed data with a new MD5, every row of the project is flagged
 * ToBeDeleted. populate then upserts the received rows and clears the flag on each, and
 * toBeDeletedExecute removes whatever is still flagged. Directory data from the same response is
 * stored next, and the new MD5 and retrieval date are saved on the project last.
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

public class TB_DocListing extends SQL {
    private static final String TAG = "TB_DocListing";
    public static String TABLENAME = "DocListing";
    public static String COL_ID = "_id";
    public static String COL_SERVER_ID = "ID";
    public static String COL_DOCREGISTER_ID = "DocRegister_ID";
    public static String COL_PROJECT_ID = "Project_ID";
    public static String COL_NAME = "Name";
    public static String COL_DESCRIPTION = "Description";
    public static String COL_ACCESS_OPEN = "AccessOpen";
    public static String COL_ARCHIVE = "Archive";
    public static String COL_SORTING_NUMBER = "SortingNumber";
    public static String COL_USER_HAS_ACCESS = "UserHasAccess";
    public static String COL_ALLOW_PUBLIC = "AllowPublic";
    public static String COL_LAST_RETRIEVED_DATE_DOCLISTING_FOLDER = "LastRetrievedDateDocListingFolder";
    public static String COL_MD5_DOCLISTING_FOLDER = "Md5DocListingFolder";
    public static String COL_TO_BE_DELETED = "ToBeDeleted";
    public static String COL_FILE_COUNT = "FileCount";



    public TB_DocListing() {
        // The server ID is passed to the base class as the key column, and it is the only column
        // whose fourth createColumn argument is true.
        super(TABLENAME, COL_SERVER_ID);
        // Column types: 1 = integer, 3 = varchar, 4 = datetime, 5 = boolean
        createColumn(COL_ID, 1, null, false, false);
        createColumn(COL_SERVER_ID, 1, null, true, true);
        createColumn(COL_DOCREGISTER_ID, 1, null, false, true);
        createColumn(COL_PROJECT_ID, 1, null, false, true);
        createColumn(COL_NAME, 3, null, false, true);
        createColumn(COL_DESCRIPTION, 3, null, false, true);
        createColumn(COL_ACCESS_OPEN, 5, null, false, true);
        createColumn(COL_ARCHIVE, 5, null, false, true);
        createColumn(COL_SORTING_NUMBER, 1, null, false, true);
        createColumn(COL_ALLOW_PUBLIC, 5, null, false, true);
        createColumn(COL_USER_HAS_ACCESS, 5, null, false, true);
        createColumn(COL_MD5_DOCLISTING_FOLDER, 3, null, false, false);
        createColumn(COL_LAST_RETRIEVED_DATE_DOCLISTING_FOLDER, 4, null, false, false);
        createColumn(COL_TO_BE_DELETED, 5, null, false, false);
        createColumn(COL_FILE_COUNT, 1, null, false, true);
    }

    public void doCreate(SQLiteDatabase db) {
        Log.i(TAG,"doCreate");
        super.doCreate(db);
        // The base setup runs first. The columns declared here match the constructor's
        // createColumn calls one for one, though in a different order.
        db.execSQL(
                "CREATE TABLE "+TB_DocListing.TABLENAME+"(" +
                        COL_ID+" INTEGER PRIMARY KEY AUTOINCREMENT," +
                        COL_SERVER_ID+" INTEGER," +
                        COL_DOCREGISTER_ID+" INTEGER," +
                        COL_PROJECT_ID+" INTEGER," +
                        COL_NAME +" VARCHAR(200)," +
                        COL_DESCRIPTION +" VARCHAR(500)," +
                        COL_ACCESS_OPEN +" BOOLEAN," +
                        COL_ARCHIVE+" BOOLEAN," +
                        COL_SORTING_NUMBER+" INTEGER," +
                        COL_ALLOW_PUBLIC+" BOOLEAN," +
                        COL_USER_HAS_ACCESS+" BOOLEAN," +
                        COL_TO_BE_DELETED+" BOOLEAN," +
                        COL_MD5_DOCLISTING_FOLDER+" VARCHAR(255)," +
                        COL_FILE_COUNT+" INTEGER," +
                        COL_LAST_RETRIEVED_DATE_DOCLISTING_FOLDER+" DATETIME);"
        );
    }

    public void doUpgrade(SQLiteDatabase db,SQLProgrammability programmability,int oldVersion,int newVersion,String tableName ) {
        Log.i(TAG,"doUpgrade");
        super.doUpgrade(db,programmability,oldVersion,newVersion,tableName);
    }

    /**
     * This is the first step of the replace cycle and flags every listing of the given server
     * project ID. Rows the server sends again are unflagged by populate, and the rest are removed
     * by toBeDeletedExecute. Returns false only if the update throws SQLException.
     */
    public static boolean toBeDeleted(SQLiteDatabase db,int projectID){
        ContentValues cv = new ContentValues();
        cv.put(COL_TO_BE_DELETED, 1);

        try{
            db.update(TABLENAME,cv,COL_PROJECT_ID+" = "+projectID,null);
        }catch (SQLException e){
            return false;
        }

        return true;
    }

    /**
     * Deletes every flagged row in the table, whatever its project, and returns the number of rows
     * removed.
     */
    public static int toBeDeletedExecute(SQLiteDatabase db) {
        return db.delete(TABLENAME,COL_TO_BE_DELETED+" = 1",null);
    }

    /**
     * Joins listings to the distribution-list link table on the listing's server ID and keeps only
     * links for the given list. Returns the local and server ID, the distributed and total file
     * counts and the name, sorted by name. The filter ID is concatenated into the SQL, so the
     * empty args array binds nothing.
     */
    public static Cursor getAllInDistributionList(SQLiteDatabase db, int filterByDistributionListID){
        String sql = "SELECT "+TB_DocListing.TABLENAME+"."+TB_DocListing.COL_ID+","
                +TB_DocListing.TABLENAME+"."+TB_DocListing.COL_SERVER_ID+","
                +TB_DistributionListDocListing.TABLENAME+"."+TB_DistributionListDocListing.COL_DISTRIBUTED_FILE_COUNT+","
                +TB_DocListing.TABLENAME+"."+TB_DocListing.COL_FILE_COUNT+","
                +TB_DocListing.TABLENAME+"."+TB_DocListing.COL_NAME+" "
                +"FROM "
                +TB_DocListing.TABLENAME+", "+TB_DistributionListDocListing.TABLENAME+" "
                +"WHERE "
                +TB_DocListing.TABLENAME+"."+TB_DocListing.COL_SERVER_ID+"="+TB_DistributionListDocListing.TABLENAME+"."+TB_DistributionListDocListing.COL_DOCLISTING_ID+" AND "
                +TB_DistributionListDocListing.COL_DISTRIBUTIONLIST_ID+" = "+filterByDistributionListID+" "
                +"ORDER BY "+COL_NAME;
        String[] args = {};
        Log.i(TAG,sql);
        return db.rawQuery(sql,args);
    }

    /**
     * Returns the cursor that getCursor produces for a folder entity whose DocListing_ID is set to
     * the given listing ID.
     */
    public static Cursor getDocListingFolders(SQLiteDatabase db, int docListingID) {
        TB_DocListingFolder docListingFolderEntity = new TB_DocListingFolder();
        docListingFolderEntity.setValue(TB_DocListingFolder.COL_DOCLISTING_ID, docListingID);
        return docListingFolderEntity.getCursor(db);
    }


    /**
     * Sends the mobile.doclisting request with the session key, current MD5, project and
     * project-user IDs and a 1/0 logging flag. The response body is appended to returnValue and
     * the HTTP status is returned. Because it is static synchronized, it shares the class lock
     * with fetch.
     */
    synchronized private static int callSync(String rewriteURL,StringBuffer returnValue,String sessionKey,String md5,String project_id, String projectUserID,boolean doLog){
        return BO_ServerComm.callSync(
                rewriteURL,
                "mobile.doclisting",
                returnValue,
                "sessionkey",
                sessionKey,
                "md5",
                md5,
                "projectid",
                project_id,
                "projectuserid",
                projectUserID,
                "do_log",
                (doLog) ? "1" : "0"
        );
    }

    /**
     * Return codes, as traced below: 11 if the automatic login fails; 5 for 403; 6 for 504; 1 for
     * any other non-200 status; 3 for an unparsable response or a failed store; 2 when new data
     * was stored; 4 when nothing changed. A null stored MD5 is sent as an empty string.
     */
    synchronized public static long fetch(Context context,SQLiteDatabase db,String rewriteURL, TB_Project entity_project, TB_ProjectUser entity_projectUser, boolean doLog){
        Log.i(TAG, "fetchDocListing");
        String sessionKey = TB_Session.getSessionKey(db);
        String md5 = (String) entity_project.getValue(TB_Project.COL_MD5_DOCLISTING);
        int server_project_ID = (Integer) entity_project.getValue(TB_Project.COL_SERVER_ID);
        int server_projectUser_ID = (Integer) entity_projectUser.getValue(TB_ProjectUser.COL_SERVER_ID);

        if(md5 == null)
            md5 = "";

        Log.d(TAG, "sessionKey present: " + (sessionKey != null));
        Log.d(TAG, "md5: " + md5);

        int response;
        StringBuffer returnValue;
        Log.i(TAG, "Server = "+rewriteURL);
        returnValue = new StringBuffer();
        response = callSync(rewriteURL,returnValue,sessionKey,md5, String.valueOf(server_project_ID),  String.valueOf(server_projectUser_ID),doLog);

        // Session rejected: log in again and retry once
        if(response == 403 ||
                response == 401) {
            if(Login_Activity.autoLogin(db,rewriteURL,context) == -1){
                return 11L;
            }
            // The retry reads the session key from the database again rather than reusing the
            // earlier value.
            returnValue = new StringBuffer();
            response = callSync(rewriteURL,returnValue,TB_Session.getSessionKey(db),md5, String.valueOf(server_project_ID),  String.valueOf(server_projectUser_ID),doLog);
        }

        // After the retry, a 403 still yields 5, while a second 401 falls through to the non-200
        // branch and yields 1.
        if(response == 403){
            return 5L;
        }else if(response == 504){
            return 6L;
        }else if(response != 200) {
            return 1L;
        }

        try {
            JSONObject json = (JSONObject) new JSONTokener(returnValue.toString()).nextValue();
            String md5_return = null;
            String dataDirectory = null;
            // An MD5 is read only when datachanged is true. When it is false, md5_return stays
            // null, so the else branch only stamps the retrieval date and returns 4. It does the
            // same when the returned MD5 equals the stored one.
            Boolean dataChanged = json.getBoolean("datachanged");
            if(dataChanged){
                md5_return = json.getString("md5");
            }
            Log.d(TAG,"md5 return: "+md5_return);
            Log.d(TAG,"md5 current: "+md5);

            if(md5_return != null && !md5.equals(md5_return)){
                String dataDocListing = json.getString("data_doclisting");
                Log.i(TAG,"dataDocListing: "+dataDocListing);
                // The order is flag, upsert, then delete, so rows missing from the new data stay
                // flagged and are removed. If populate fails, the project's flags are reset to 0
                // so the old rows survive any later toBeDeletedExecute.
                TB_DocListing.toBeDeleted(db,server_project_ID);
                if(!populate(db, dataDocListing)){
                    ContentValues cv = new ContentValues();
                    cv.put(COL_TO_BE_DELETED, 0);
                    db.update(TABLENAME,cv,COL_PROJECT_ID+" = ?",new String[]{String.valueOf(server_project_ID)});
                    return 3L;
                }
                TB_DocListing.toBeDeletedExecute(db);

                dataDirectory = json.getString("data_directory");
                Log.i(TAG,"dataDirectory: "+ dataDirectory);
                // If the directory data fails to store, the listings are already replaced but the
                // MD5 is not saved. The next fetch therefore sends the old hash again.
                if(!TB_Directory.populate(db, dataDirectory)){
                    return 3L;
                }

                // The new MD5 is stored only after both listings and directories were written.
                entity_project.setValue(TB_Project.COL_MD5_DOCLISTING,md5_return);
                entity_project.setValue(TB_Project.COL_LAST_RETRIEVED_DATE_DOCLISTING,new Date());
                entity_project.doUpdate(db);
                return 2L;
            }else{
                Log.d(TAG,"md5 are equal");
                entity_project.setValue(TB_Project.COL_LAST_RETRIEVED_DATE_DOCLISTING,new Date());
                entity_project.doUpdate(db);
                return 4L;
            }


        } catch (JSONException ex){
            Log.d(TAG, "", ex);
            return 3L;
        } catch (ClassCastException ex){
            return 3L;
        }
    }

    /**
     * Parses data as a JSON array of listing objects and reuses one entity for all of them. For
     * each object, jsonToColumn refills every known column, ToBeDeleted is cleared and doUpdate
     * writes the row. An empty array writes nothing and returns true. On a JSONException it
     * returns false, though earlier elements may already have been written.
     */
    public static boolean populate(SQLiteDatabase db,String data){
        try{
            JSONArray jsonArray = (JSONArray) new JSONTokener(data).nextValue();
            TB_DocListing entity = new TB_DocListing();
            for(int i = 0;i < jsonArray.length();i++) {
                JSONObject object = (JSONObject) jsonArray.get(i);
                for(String col:entity.columns.keySet())
                    SQL.jsonToColumn(object,entity.columns.get(col),col);

                entity.setValue(COL_TO_BE_DELETED, false);
                entity.doUpdate(db);
            }


            return true;
        } catch (JSONException e) {
            Log.d(TAG,"",e);
            return false;
        }
    }

    /**
     * Builds, but does not run, a query for a project's listings. Non-admins see only rows with
     * UserHasAccess = 1, archived rows are excluded for everyone, and names sort
     * case-insensitively. The project ID is inlined into the SQL text.
     */
    public static String getDoclistings(int projectId, boolean isAdmin){
        return "SELECT * FROM "+ TABLENAME +" WHERE "+ COL_PROJECT_ID +" = "+projectId+
                ((isAdmin) ? "" : " AND "+ COL_USER_HAS_ACCESS +" = 1")+" AND "+COL_ARCHIVE+" = 0" +
                " ORDER BY "+COL_NAME+" COLLATE NOCASE ASC";
    }

}
