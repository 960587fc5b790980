/*
 * Stores IFF metadata for each file version and keeps it in step with the server. fetch sends the
 * stored MD5 for a file version to the mobile.iff endpoint and repeats the call once after a fresh
 * login on HTTP 401 or 403. When the server returns a different MD5, fetch passes the data_iff
 * object to populate, then records the MD5, the retrieval date and the file's version list. get
 * reads the local row for a file ID and version, and delete removes rows by server ID. fetch and
 * callSync are static synchronized, so they share the class lock.
 */
package dk.brivelia.app.desktop.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.general.BO_ServerComm;

import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TB_IFF extends SQL{
    
    private static final String TAG = "TB_IFF";

    public static String COL_SERVER_ID = "ID";
    public static String COL_ID = "_id";
    public static String COL_FILES_ID = "Files_ID";
    public static String COL_REF = "Ref";
    public static String COL_REV_DATE = "RevDate";
    public static String COL_REV_NAME = "RevName";
    public static String COL_INIT = "Init";
    public static String COL_REF_2 = "Ref2";
    public static String COL_REF_3 = "Ref3";
    public static String COL_REF_4 = "Ref4";
    public static String COL_DOC_NO = "DocNo";
    public static String COL_MDATE = "Mdate";
    public static String COL_SIZE = "Size";
    public static String COL_VERSION = "Version";
    public static String COL_ACTIVE = "Active";
    public static String COL_LOCKED = "Locked";
    public static String COL_LAST_RETRIEVED_DATE = "LastRetrievedDate";
    public static String COL_MD5 = "MD5";
    public static String COL_TO_BE_DELETED = "ToBeDeleted";
    public static String COL_UPLOADED_BY = "UploadedBy";
    public static String COL_DWF = "DWF";
    public static String COL_PDF = "PDF";
    public static String COL_SIZE_PDF = "SizePDF";
    public static String COL_SIZE_DWF = "SizeDWF";
    public static String COL_FULL_PATH = "FullPath";
    public static String COL_CONVERT_STATUS = "ConvertStatus"; 
    
    /**
     * Named values for the ConvertStatus column, which populate fills from the server JSON like
     * every other registered column.
     */
    public static final int CONVERT_STATUS_WAITING = 0;
    public static final int CONVERT_STATUS_CONVERTING = 1;
    public static final int CONVERT_STATUS_DONE = 2;
    public static final int CONVERT_STATUS_FAILED = 3;

    public static String TABLENAME = "IFF";

    /**
     * Keep these registrations in step with doCreate, which lists the same twenty-six columns.
     */
    public TB_IFF() {
        super(TABLENAME, COL_SERVER_ID);
        createColumn(COL_ID, 1, null, false, false);
        createColumn(COL_SERVER_ID, 1, null, true, true);
        createColumn(COL_FILES_ID, 1, null, false, true);
        createColumn(COL_REF, 3, null, false, true);
        createColumn(COL_REV_DATE, 3, null, false, true);
        createColumn(COL_REV_NAME, 3, null, false, true);
        createColumn(COL_INIT, 3, null, false, true);
        createColumn(COL_REF_2, 3, null, false, true);
        createColumn(COL_REF_3, 3, null, false, true);
        createColumn(COL_REF_4, 3, null, false, true);
        createColumn(COL_DOC_NO, 3, null, false, true);
        createColumn(COL_MDATE, 4, null, false, true);
        createColumn(COL_SIZE, 1, null, false, true);
        createColumn(COL_VERSION, 1, null, false, true);
        createColumn(COL_ACTIVE, 5, null, false, true);
        createColumn(COL_LOCKED, 5, null, false, true);
        createColumn(COL_LAST_RETRIEVED_DATE, 4, null, false, false);
        createColumn(COL_TO_BE_DELETED, 5, null, false, false);
        createColumn(COL_MD5, 3, null, false, false);
        createColumn(COL_UPLOADED_BY, 3, null, false, true);
        createColumn(COL_DWF, 5, null, false, true);
        createColumn(COL_PDF, 5, null, false, true);
        createColumn(COL_SIZE_PDF, 1, null, false, true);
        createColumn(COL_SIZE_DWF, 1, null, false, true);
        createColumn(COL_FULL_PATH, 3, null, false, true);
        createColumn(COL_CONVERT_STATUS, 1, null, false, true);
    }

    @Override
    public void doCreate(SQLiteDatabase db) {
        Log.d(TAG, "doCreate");
        super.doCreate(db);

        String createString;
        createString = "CREATE TABLE " + TABLENAME + "(" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COL_SERVER_ID
                + " INTEGER," + COL_FILES_ID + " INTEGER," + COL_REF + " VARCHAR(255)," + COL_REV_DATE + " VARCHAR(255)," + COL_REV_NAME
                + " VARCHAR(255)," + COL_INIT + " VARCHAR(255)," + COL_REF_2 + " VARCHAR(255)," + COL_REF_3 + " VARCHAR(255)," + COL_REF_4
                + " VARCHAR(255)," + COL_DOC_NO + " VARCHAR(255)," + COL_MDATE + " DATETIME," + COL_SIZE + " INTEGER," + COL_VERSION + " INTEGER,"
                + COL_ACTIVE + " BOOLEAN," + COL_LOCKED + " BOOLEAN," + COL_LAST_RETRIEVED_DATE + " DATETIME," + COL_TO_BE_DELETED
                + " BOOLEAN," + COL_MD5 + " VARCHAR(255)," + COL_UPLOADED_BY + " VARCHAR(255)," + COL_DWF + " BOOLEAN," + COL_PDF + " BOOLEAN,"
                + COL_SIZE_PDF + " INTEGER," + COL_SIZE_DWF + " INTEGER," + COL_FULL_PATH + " VARCHAR(500)," + COL_CONVERT_STATUS + " INTEGER);";

        db.execSQL(createString);
    }

    @Override
    public void doUpgrade(SQLiteDatabase db, SQLProgrammability sqlProgrammability, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG, "doUpgrade");
        super.doUpgrade(db, sqlProgrammability, oldVersion, newVersion, tableName);
    }

    /**
     * Loads the first row matching the file ID and version into this instance through readCursor
     * and returns true. When no row matches it returns false and leaves the instance untouched;
     * the cursor is closed on both paths. Both arguments are ints, so only numbers enter the SQL
     * text.
     */
    public boolean get(SQLiteDatabase db, int fileID, int fileVersion) {

        String getString;

        getString = "SELECT * FROM " + TABLENAME + " WHERE " + COL_FILES_ID + " = " + fileID + " AND " + COL_VERSION + " = " + fileVersion;

        Cursor userCursor = db.rawQuery(getString, new String[] {});

        if (userCursor.moveToFirst()) {
            super.readCursor(userCursor);
            userCursor.close();
            return true;
        }

        userCursor.close();

        return false;
    }

    /**
     * Removes every row with this server ID and returns the count SQLiteDatabase.delete reports, 0
     * when none matched.
     */
    public static int delete (int serverID, SQLiteDatabase db) {
        return db.delete(TABLENAME, COL_SERVER_ID + " = " + serverID, null);
    }
    
    /**
     * Sends the stored MD5 with the file's area, project, ID, version and project user, with sb
     * receiving the response text, and returns the HTTP status.
     */
    private synchronized static int callSync(String server, String sessionKey, String md5, String fileArea, String projectID,
            String fileID, String fileVersion, String projectUserID, StringBuffer sb) {

        int code = BO_ServerComm.callSync(server, "mobile.iff", sb, "sessionkey", sessionKey, "md5", md5, "filearea", fileArea, "projectid", 
                projectID, "fileid", fileID, "version", fileVersion, "projectuserid", projectUserID);

        return code;
    }

    /**
     * Returns 2 after storing changed IFF data, 4 when nothing changed, 5 on HTTP 403, 6 on 504, 1
     * on other non-200 codes, and 3 on a response that is not the expected JSON. tbIFF may be null
     * when no IFF is stored.
     */
    public synchronized static long fetch(final Context c, final SQLiteDatabase db, String server, final int fileArea, TB_File tbFile, TB_IFF tbIFF, int fileVersion, final int projectID, final int projectUserID) {
        boolean datachanged = false;
        Log.i(TAG, "fetchIFF");
        String sessionkey = TB_Session.getSessionKey(db);
        String md5 = "";

        // Falls back to an empty MD5 when no IFF object is passed or its stored MD5 is null, so
        // the request always carries a non-null md5 value.
        if (tbIFF != null) {
            md5 = (String) tbIFF.columns.get(COL_MD5).value;
        }

        if (md5 == null) {
            md5 = "";
        }

        final String md5final = md5;
        final int fileid = (Integer) tbFile.getValue(TB_File.COL_SERVER_ID);

        // A negative fileVersion selects the version currently set on tbFile; for example, -1 with
        // a file at version 4 requests version 4.
        if (fileVersion < 0) {
            fileVersion = (Integer) tbFile.getValue(TB_File.COL_VERSION);
        }

        final int version = fileVersion;
        Log.d(TAG, "sessionKey: " + (sessionkey != null ? "[set]" : "null"));
        Log.d(TAG, "md5: " + md5);
        Log.i(TAG, "Server = " + server);

        final StringBuffer sb = new StringBuffer();
        int returncode = callSync(server, sessionkey, md5, String.valueOf(fileArea), String.valueOf(projectID), String.valueOf(fileid), String.valueOf(version), String.valueOf(projectUserID), sb);
        // Retry download request: Session key has expired. Login and try again.
        if (returncode == HttpURLConnection.HTTP_FORBIDDEN || returncode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // The array lets the receiver store the retry's status. With a null Handler, send runs
            // onReceiveResult on this thread, so the read at the end of this block sees it. The
            // retry clears sb and rereads the session key.
            final int[] retryCode = { returncode };
            ResultReceiver receiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    sb.setLength(0);
                    retryCode[0] = callSync(server, TB_Session.getSessionKey(db), md5final, String.valueOf(fileArea), String.valueOf(projectID), String.valueOf(fileid), String.valueOf(version), String.valueOf(projectUserID), sb);
                }
            };

            // If updatePassword never invokes the receiver, returncode keeps the first status, so
            // a 403 ends as 5 and a 401 ends as 1.
            Long loginResult = Login_Activity.autoLogin(db, server, c);
            if (loginResult.longValue() == -1L) {
                Login_Activity.updatePassword(db, server, c, Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE, receiver);
            } else {
                receiver.send(-1, null);
            }
            returncode = retryCode[0];
        }

        if (returncode == HttpURLConnection.HTTP_FORBIDDEN) {
            // not authorized to download this file
            return 5L;
        } else if (returncode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
            return 6L;
        } else if (returncode != HttpURLConnection.HTTP_OK) {
            return 1L;
        }

        try {
            JSONObject jResult = (JSONObject) new JSONTokener(sb.toString()).nextValue();

            String dataChanged = jResult.getString("datachanged");
            // Boolean.valueOf yields true only for "true" in any letter case; any other text, such
            // as "1", counts as unchanged and skips reading md5.
            datachanged = Boolean.valueOf(dataChanged);

            String md5Return = null;

            if (datachanged) {
                md5Return = jResult.getString("md5");
            }

            Log.d(TAG, "md5 return: " + md5Return);
            Log.d(TAG, "md5 current: " + md5final);

            // Stored data is replaced only when the server reports a change and sends an MD5
            // different from the one sent. For example, datachanged true with the same MD5 still
            // takes the else branch and returns 4.
            if (md5Return != null && !md5final.equals(md5Return)) {
                String iffData = jResult.getString("data_iff");
                Log.i(TAG, "dataIFF: " + iffData);
                String iffVersions = jResult.getString("versions");
                // populate runs before the get below, so the lookup by file ID and version can
                // find the row built from data_iff.
                populate(db, iffData);

                // Register MD5 in database
                tbIFF = new TB_IFF();
                // This fresh instance replaces the passed tbIFF; the MD5 and retrieval date are
                // set on the row it loaded.
                tbIFF.get(db, fileid, version);

                Column column = tbIFF.columns.get(COL_MD5);
                column.value = md5Return;
                column.initialized = true;
                Log.i(TAG, "tb md5 = " + tbIFF.columns.get(COL_MD5).value);

                column = tbIFF.columns.get(COL_LAST_RETRIEVED_DATE);
                column.value = new Date();
                column.initialized = true;

                tbIFF.doUpdate(db);
                // The versions string from the same response is stored on the file row as its
                // existing versions.
                tbFile.setValue(TB_File.COL_EXISTING_VERSIONS, iffVersions);
                tbFile.doUpdate(db);

                return 2L;
            } else {
                Log.d(TAG, "md5 are equal");
                // This path uses the passed tbIFF, which is null when the server reports no change
                // for a file with no stored IFF; then nothing is updated.
                if (tbIFF != null) {
                    // Only the retrieval date is refreshed here; the stored MD5 and IFF data stay
                    // as they are.
                    Column column = tbIFF.columns.get(COL_LAST_RETRIEVED_DATE);
                    column.value = new Date();
                    tbIFF.doUpdate(db);
                }
                return 4L;
            }
        } catch (JSONException je) {
            Log.d(TAG, "", je);
            return 3L;
        } catch (ClassCastException cce) {
            return 3L;
        }
    }

    /**
     * Parses one JSON object and fills every column in its columns map from it with jsonToColumn
     * before writing through doUpdate. Returns false on a JSONException. A value that is not an
     * object throws ClassCastException to the caller, which fetch turns into 3.
     */
    public static boolean populate(SQLiteDatabase db, String iffData) {
        try {
            boolean returnValue = true;
            TB_IFF tbIFF = new TB_IFF();

            JSONObject jIFF = (JSONObject) new JSONTokener(iffData).nextValue();
            for (String key : tbIFF.columns.keySet()) {
                Column column = tbIFF.columns.get(key);
                jsonToColumn(jIFF, column, key);
            }

            // Set after the loop, so these two values override whatever the JSON held for the same
            // columns.
            Column column = tbIFF.columns.get(COL_LAST_RETRIEVED_DATE);
            column.value = new Date();
            column.initialized = true;

            column = tbIFF.columns.get(COL_TO_BE_DELETED);
            column.value = false;
            column.initialized = true;

            tbIFF.doUpdate(db);

            return returnValue;

        } catch (JSONException je) {
            Log.d(TAG, "", je);
            return false;
        }
    }
}
