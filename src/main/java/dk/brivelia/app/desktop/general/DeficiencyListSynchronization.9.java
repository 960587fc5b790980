package dk.brivelia.app.desktop.general;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFolder;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.general.asynctask.SynchronizeBackgroundRunnable;
import dk.brivelia.general.communication.GetHttpClient;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class DeficiencyListSynchronization {

    // Downloads deficiency list definitions from the server and stores them in the local database.
    public static class DeficiencyListDefinitionsSynchronizeRunnable extends SynchronizeBackgroundRunnable {

        private SQLiteDatabase db;
        private int captureType;
        private int parentFolderID;

        // JSON columns of deficiency lists
        public static final String
                JSON_COL_DL_ID = "ID",
                JSON_COL_DL_NAME = "Name",
                JSON_COL_DL_DN = "DN",
                JSON_COL_DL_DEFICIENCY_COUNT = "DeficiencyCount",
                JSON_COL_DL_DEFICIENCY_ORIGINAL_COUNT = "DeficiencyOriginalCount",
                JSON_COL_DL_DEFICIENCY_VISIBLE_COUNT = "DeficiencyVisibleCount",
                JSON_COL_DL_DEFICIENCY_COMPLETED_COUNT = "DeficiencyCompletedCount",
                JSON_COL_DL_DEFICIENCY_AWAITING_COUNT = "DeficiencyAwaitingCount",
                JSON_COL_DL_DEFICIENCY_DENIED_COUNT = "DeficiencyDeniedCount",
                JSON_COL_DL_DEFICIENCY_APPROVED_COUNT = "DeficiencyApprovedCount",
                JSON_COL_DL_DEFICIENCY_DRAFT_COUNT = "DeficiencyDraftCount",
                JSON_COL_DL_USER_TYPE = "UserType",
                JSON_COL_DL_IMAGE_ID = "Image_ID",
                JSON_COL_DL_STATUS = "Status",
                JSON_COL_DL_UNREAD_POSTS = "UnreadedThreadsCount",
                JSON_COL_DL_WORKFLOW = "Workflow",
                JSON_COL_DL_DEADLINE_DAYS = "DeadlineDays",
                JSON_COL_DL_DEADLINE_TIME = "DeadlineTime",
                JSON_COL_DL_DEADLINE_HIGHLIGHT = "DeadlineHighlight",
                JSON_COL_DL_DEADLINE_HIGHLIGHT_DAYS = "DeadlineHighlightDays",
                JSON_COL_DL_FOLDER_ID = "Folder_ID",
                JSON_COL_DL_MOBILE_ACCESS = "MobileAccess",
                JSON_COL_DL_LIST_TYPE = "ListType",
                JSON_COL_DL_USER_LEVEL = "Level",
                JSON_COL_DL_ENHANCED_PERMISSION = "AllowContractorsToCreateRegistrations",
                JSON_COL_DL_LEVEL1_NAME = "Level1Name",
                JSON_COL_DL_LEVEL2_NAME = "Level2Name",
                JSON_COL_DL_LEVEL3_NAME = "Level3Name";

        // Table keys in the JSON response
        public static final String
                JSON_COL_DL_TABLE = "dl_table",
                JSON_COL_DL_FOLDER_TABLE = "dl_folder_table";

        // JSON columns of folders
        public static final String
                JSON_COL_DLF_ID = "ID",
                JSON_COL_DLF_PARENT_FOLDER_ID = "ParentFolder_ID",
                JSON_COL_DLF_FILES_ID = "Files_ID",
                JSON_COL_DLF_NAME = "Name",
                JSON_COL_DLF_CATEGORY = "Category",
                JSON_COL_DLF_NUMBER_OF_DEFICIENCIES = "NumberOfDeficiencies",
                JSON_COL_DLF_NUMBER_OF_VISIBLE_DEFICIENCIES = "NumberOfVisibleDeficiencies",
                JSON_COL_DLF_NUMBER_OF_COMPLETED_DEFICIENCIES = "NumberOfCompletedDeficiencies",
                JSON_COL_DLF_NUMBER_OF_AWAITING_DEFICIENCIES = "NumberOfAwaitingDeficiencies",
                JSON_COL_DLF_NUMBER_OF_DENIED_DEFICIENCIES = "NumberOfDeniedDeficiencies",
                JSON_COL_DLF_NUMBER_OF_APPROVED_DEFICIENCIES = "NumberOfApprovedDeficiencies",
                JSON_COL_DLF_NUMBER_OF_DRAFT_DEFICIENCIES = "NumberOfDraftDeficiencies",
                JSON_COL_DLF_NUMBER_OF_OVERDUE_DEFICIENCIES = "NumberOfOverdueDeficiencies",
                JSON_COL_DLF_NUMBER_OF_UNREAD_POSTS = "NumberOfUnreadPosts";

        private String server;
        private Context context;
        private static final String TAG = "DeficiencyListDefinitionsSynchronizeRunnable";

        /**
         * Arguments are used as given. captureType selects the workflow, and parentFolderID scopes
         * both the request and the local cleanup.
         */
        public DeficiencyListDefinitionsSynchronizeRunnable(String server, SQLiteDatabase db, Context context, int captureType, int parentFolderID) {
            this.server = server;
            this.db = db;
            this.context = context;
            this.captureType = captureType;
            this.parentFolderID = parentFolderID;
        }

        @Override
        public void run() {

            String requestURL = "https://" + server + "/mc";

            // The stored session key may be stale. A session error below triggers one automatic
            // login and retry.
            String sessionkey = TB_Session.getSessionKey(db);

            // Create HashMap with parameters for the request
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("cmd", "mobile.deficiencylist.get.lists");
            params.put("sessionkey", sessionkey);
            // Any captureType other than 1 is sent as "2".
            params.put("capture_type", captureType == 1 ? "1" : "2");

            // A parentFolderID of -1 sends no folder_id. The local query and cleanup still filter
            // on -1.
            if (this.parentFolderID != -1) {
                params.put("folder_id", String.valueOf(parentFolderID));
            }

            // Select local Lists for communicating which we already have and the time last updated
            Cursor dls = TB_DeficiencyList.getDeficiencyLists(db, null, captureType, parentFolderID);

            // Each local list with a definitions timestamp is sent as "l_<ID>". For example, list
            // 42 is sent as key "l_42" with its timestamp. Lists with a null timestamp are left
            // out of the request.
            for (dls.moveToFirst(); !dls.isAfterLast(); dls.moveToNext()) {
                int deficiencyListID = dls.getInt(dls.getColumnIndex("ID"));
                String timestamp = dls.getString(dls.getColumnIndex("DefinitionsTimestamp"));

                // If this list have not had its definitions set the last modified would be null
                if (timestamp != null) {
                    params.put("l_" + deficiencyListID, timestamp);
                }
            }
            dls.close();

            // Do request
            GetHttpClient mhttpClient = new GetHttpClient();
            mhttpClient.get(requestURL, params);

            // Retrieve ContentStream
            InputStream contentStream = mhttpClient.getContentStream();

            // Request failed
            if (!mhttpClient.statusOk()) {

                // Check if its SESSIONKEY ERROR, Try auto logging in
                if (BO_ServerComm.httpStatusToServerComm(mhttpClient.getStatusCode()) == 5) {

                    // Session errors are retried once after an automatic login. A -1 result means
                    // the login failed, and status 11 is reported without a second request.
                    long login = Login_Activity.autoLogin(db, server, context);

                    // Auto log in fail, so set status to show message to user
                    if (login == -1) {
                        this.status = 11;
                        return;
                    } else {

                        // Update params with new sessionkey
                        sessionkey = TB_Session.getSessionKey(db);
                        // Putting an existing key into the LinkedHashMap replaces its value and
                        // keeps its position, so the retry sends the same parameters with only the
                        // session key changed.
                        params.put("sessionkey", sessionkey);

                        GetHttpClient newHttpClient = new GetHttpClient();
                        newHttpClient.get(requestURL, params);

                        // From here on the retried response is parsed, not the first one.
                        contentStream = newHttpClient.getContentStream();

                        // Still failing, so return the server status
                        if (!newHttpClient.statusOk()) {
                            // A failure on the retry is returned as is, without a further login
                            // attempt and without logging the server request ID.
                            this.status = BO_ServerComm.httpStatusToServerComm(newHttpClient.getStatusCode());
                            return;
                        }
                    }
                } else { // Other error (Not sessionKey)
                    this.status = BO_ServerComm.httpStatusToServerComm(mhttpClient.getStatusCode());
                    // For non-session errors, the request code is read from the failed response
                    // body so it can be logged.
                    String serverRequestID = mhttpClient.getServerRequestCode(contentStream);
                    Log.e(TAG, "Server request log ID: " + serverRequestID);
                    return;
                }
            }

            // Deficiency list values read from the JSON
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> deficiencyListValues = new HashMap<>();
            // Each field maps to null, while the table keys in jsonTree map to a nested
            // JsonHierarchy. Only keys present in these maps are given to the parser.
            deficiencyListValues.put(JSON_COL_DL_ID, null);
            deficiencyListValues.put(JSON_COL_DL_NAME, null);
            deficiencyListValues.put(JSON_COL_DL_DN, null);
            deficiencyListValues.put(JSON_COL_DL_DEFICIENCY_COUNT, null);
            deficiencyListValues.put(JSON_COL_DL_DEFICIENCY_ORIGINAL_COUNT, null);
            deficiencyListValues.put(JSON_COL_DL_DEFICIENCY_VISIBLE_COUNT, null);
            deficiencyListValues.put(JSON_COL_DL_DEFICIENCY_COMPLETED_COUNT, null);
            deficiencyListValues.put(JSON_COL_DL_DEFICIENCY_AWAITING_COUNT, null);
            deficiencyListValues.put(JSON_COL_DL_DEFICIENCY_DENIED_COUNT, null);
            deficiencyListValues.put(JSON_COL_DL_DEFICIENCY_APPROVED_COUNT, null);
            deficiencyListValues.put(JSON_COL_DL_DEFICIENCY_DRAFT_COUNT, null);
            deficiencyListValues.put(JSON_COL_DL_USER_TYPE, null);
            deficiencyListValues.put(JSON_COL_DL_IMAGE_ID, null);
            deficiencyListValues.put(JSON_COL_DL_STATUS, null);
            deficiencyListValues.put(JSON_COL_DL_UNREAD_POSTS, null);
            deficiencyListValues.put(JSON_COL_DL_WORKFLOW, null);
            deficiencyListValues.put(JSON_COL_DL_DEADLINE_DAYS, null);
            deficiencyListValues.put(JSON_COL_DL_DEADLINE_TIME, null);
            deficiencyListValues.put(JSON_COL_DL_DEADLINE_HIGHLIGHT, null);
            deficiencyListValues.put(JSON_COL_DL_DEADLINE_HIGHLIGHT_DAYS, null);
            deficiencyListValues.put(JSON_COL_DL_FOLDER_ID, null);
            deficiencyListValues.put(JSON_COL_DL_MOBILE_ACCESS, null);
            deficiencyListValues.put(JSON_COL_DL_LIST_TYPE, null);
            deficiencyListValues.put(JSON_COL_DL_USER_LEVEL, null);
            deficiencyListValues.put(JSON_COL_DL_ENHANCED_PERMISSION, null);
            deficiencyListValues.put(JSON_COL_DL_LEVEL1_NAME, null);
            deficiencyListValues.put(JSON_COL_DL_LEVEL2_NAME, null);
            deficiencyListValues.put(JSON_COL_DL_LEVEL3_NAME, null);

            JsonStreamingProcessor.JsonHierarchy deficiencyListTable = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyList.class, deficiencyListValues, 5);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> deficiencyListFolderValues = new HashMap<>();
            deficiencyListFolderValues.put(JSON_COL_DLF_ID, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_PARENT_FOLDER_ID, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_FILES_ID, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NAME, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_CATEGORY, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NUMBER_OF_DEFICIENCIES, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NUMBER_OF_VISIBLE_DEFICIENCIES, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NUMBER_OF_COMPLETED_DEFICIENCIES, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NUMBER_OF_AWAITING_DEFICIENCIES, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NUMBER_OF_DENIED_DEFICIENCIES, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NUMBER_OF_APPROVED_DEFICIENCIES, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NUMBER_OF_DRAFT_DEFICIENCIES, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NUMBER_OF_OVERDUE_DEFICIENCIES, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NUMBER_OF_UNREAD_POSTS, null);

            JsonStreamingProcessor.JsonHierarchy deficiencyListFolderTable = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListFolder.class, deficiencyListFolderValues, 5);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> jsonTree = new HashMap<>();
            jsonTree.put(JSON_COL_DL_TABLE, deficiencyListTable);
            // Both tables are read from the same response, under "dl_table" and "dl_folder_table".
            jsonTree.put(JSON_COL_DL_FOLDER_TABLE, deficiencyListFolderTable);

            JsonStreamingProcessor.JsonHierarchy topLevel = new JsonStreamingProcessor.JsonHierarchy(jsonTree, 5);

            try {
                db.beginTransaction();

                // Subfolders of this folder are deleted before parsing so the response can
                // repopulate them. On failure the rollback brings them back.
                TB_DeficiencyListFolder.deleteSubFolders(db, this.parentFolderID);

                JsonStreamingProcessor jsonStreamingProcessor = new JsonStreamingProcessor(context);
                // The parser's result replaces any earlier status. Only 2 leads to cleanup and
                // commit.
                status = jsonStreamingProcessor.processJSON(contentStream, topLevel, db);

                if (status == 2) {

                    // Clean up DeficiencyLists that are NOT RECEIVED
                    String where = "ReceivedStatus = 0 AND Workflow = " + captureType;

                    // captureType 2 drops the Workflow filter. Any other value restricts cleanup
                    // to that workflow.
                    if (captureType == 2) {
                        where = "ReceivedStatus = 0";
                    }

                    where += " AND Folder_ID = " + parentFolderID;

                    // Example filters: captureType 1 in folder 7 gives "ReceivedStatus = 0 AND
                    // Workflow = 1 AND Folder_ID = 7". captureType 2 gives "ReceivedStatus = 0 AND
                    // Folder_ID = 7", so every workflow in the folder is cleaned up.
                    Cursor cursor = db.query("DeficiencyList", null, where, null, null, null, null);

                    // Destroy DeficiencyList that is NOT RECEIVED
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        int deficiencyListID = cursor.getInt(cursor.getColumnIndex("ID"));
                        String deficiencyListName = cursor.getString(cursor.getColumnIndex("Name"));
                        Log.i(TAG, deficiencyListName + " is NOT_RECEIVED and destroyed");
                        boolean deleteCascadeSuccess = TB_DeficiencyList.deleteCascade(db, context, deficiencyListID, true, true, true);

                        // If a delete cascade failed, throw SQLException to avoid performing a transaction successful
                        if (!deleteCascadeSuccess) {
                            // Throwing jumps to the catch block, which sets status 1, and the
                            // finally block then rolls back the whole sync instead of committing a
                            // partial delete.
                            throw new SQLException("DeficiencyList cascade delete failed");
                        }
                    }
                    cursor.close();

                    if (status == 2) {
                        // Reset the received status of the lists in this folder
                        where = "WHERE Folder_ID = " + this.parentFolderID;
                        if (captureType != 2) {
                            where += " AND Workflow = " + captureType;
                        }

                        // Resets the flag with the same folder and workflow scope as the cleanup
                        // query, so the next run starts with every list in this scope marked as
                        // not received.
                        db.execSQL("UPDATE DeficiencyList SET ReceivedStatus = 0 " + where);
                        // This is the only commit point. Every other path out of the try block
                        // discards the changes.
                        db.setTransactionSuccessful();
                    }
                }
            } catch (Exception e) {
                // Any exception, including the cascade failure above, is reported as status 1 and
                // overwrites the parser's status.
                this.status = 1;
                e.printStackTrace();
            } finally {
                // Always ends the transaction, whether or not it was committed.
                db.endTransaction();
            }
        }
    }
}
