/*
 * Downloads tender data from the server's /mc endpoint and stores it in the local SQLite database,
 * using two background runnables. Each run builds a GET request with the stored session key. When
 * the first response maps to status 5, it calls Login_Activity.autoLogin and retries once. It then
 * describes the expected JSON as a tree of JsonHierarchy maps and streams the response through
 * JsonStreamingProcessor inside one transaction. The first runnable syncs tenders and contracts
 * and removes tenders the server lists for deletion; the second replaces the documents and folders
 * of one tender contract and reports through the inherited status field.
 */
package dk.brivelia.app.desktop.general;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.database.TB_DocListingFolder;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.database.TB_Tender;
import dk.brivelia.app.desktop.database.TB_TenderContract;
import dk.brivelia.app.desktop.database.entity.TenderContract;
import dk.brivelia.general.asynctask.SynchronizeBackgroundRunnable;
import dk.brivelia.general.communication.GetHttpClient;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Utility class for tender synchronization tasks
 */
public class TenderSynchronization {
    private static final String TAG = "TenderSynchronization";

    /**
     * Fetches all tenders and tender contracts in one request. It sends the caller's md5 and, on
     * success, copies the md5 from the response into every tender row. Tenders named in the
     * response's delete list are then removed by TB_Tender.deleteCascade in the same transaction.
     */
    public static class TenderGetTenderDataSynchronizeRunnable extends SynchronizeBackgroundRunnable {
        private static final String TAG = "TenderGetTenderDataSynchronizeRunnable";

        // Tenders data table
        public static final String JSON_COL_TENDER_TABLE = "data_tenders";
        public static final String JSON_COL_TENDER_ID = "ID";
        public static final String JSON_COL_TENDER_PROJECT_ID = "Project_ID";
        public static final String JSON_COL_TENDER_PROJECTUSER_ID = "ProjectUser_ID";
        public static final String JSON_COL_TENDER_DOCLISTING_ID = "DocListing_ID";
        public static final String JSON_COL_TENDER_NAME = "Name";
        public static final String JSON_COL_TENDER_TN = "TN";
        public static final String JSON_COL_TENDER_START_DATE = "StartDate";
        public static final String JSON_COL_TENDER_END_DATE = "EndDate";
        public static final String JSON_COL_TENDER_MULTIPLE_CONTRACTS = "MultipleContracts";
        public static final String JSON_COL_TENDER_USER_TYPE = "TenderUserType";

        // Tender to delete.
        public static final String JSON_COL_TENDERS_TO_DELETE = "data_tenders_to_delete";

        // Tender contracts data table
        public static final String JSON_COL_TENDER_CONTRACTS_TABLE = "data_tender_contracts";

        /**
         * ID and Name repeat the tender keys, but each set is placed in its own HashMap, so the
         * two levels do not overwrite each other.
         */
        public static final String JSON_COL_TC_ID = "ID";
        public static final String JSON_COL_TC_TENDER_ID = "Tender_ID";
        public static final String JSON_COL_TC_DISTRIBUTIONLIST_ID = "DistributionList_ID";
        public static final String JSON_COL_TC_NAME = "Name";

        // Tenders root table
        public static final String JSON_COL_MD5 = "md5";
        public static final String JSON_COL_DATACHANGED = "datachanged";

        /**
         * Host name only; run adds the https scheme and the /mc path around it.
         */
        private String server = null;
        /**
         * Shared handle used for the session key, the transaction, the md5 update and the cascade
         * delete, all on the calling thread of run.
         */
        private SQLiteDatabase db = null;
        private Context context = null;
        /**
         * Sent unchanged as the md5 request parameter.
         */
        private String md5 = null;

        /**
         * Constructor
         */
        public TenderGetTenderDataSynchronizeRunnable(String pServer, SQLiteDatabase pDB, Context pContext,
                                                      String pMD5) {
            super();

            server = pServer;
            db = pDB;
            context = pContext;
            md5 = pMD5;
        }

        /**
         * The code to be run when the task is started.
         */
        @Override
        public void run() {
            // Connect to server and get data.
            String url = "https://" + server + "/mc";
            // Read before each request; the retry reads it again because autoLogin is expected to
            // have stored a new key.
            String sessionKey = TB_Session.getSessionKey(db);

            // LinkedHashMap keeps the parameters in the order cmd, sessionkey, md5 as they are
            // inserted.
            LinkedHashMap<String, String> getvar = new LinkedHashMap<String, String>();

            getvar.put("cmd", "mobile.tender.get.tenders");
            getvar.put("sessionkey", sessionKey);
            getvar.put("md5", md5);

            GetHttpClient hc = new GetHttpClient();
            hc.get(url, getvar);
            InputStream data = hc.getContentStream();

            // Only a mapped code of 5 leads to a login and retry; every other failure logs the
            // server request code and returns with the mapped status.
            if (!hc.statusOk()) {
                if (BO_ServerComm.httpStatusToServerComm(hc.getStatusCode()) == 5) {

                    // Do an automatic login. Retry once.
                    if (Login_Activity.autoLogin(db, server, context) != -1) {
                        sessionKey = TB_Session.getSessionKey(db);
                        // Cleared and refilled so the retry carries the new session key in the
                        // same parameter order.
                        getvar.clear();
                        getvar.put("cmd", "mobile.tender.get.tenders");
                        getvar.put("sessionkey", sessionKey);
                        getvar.put("md5", md5);
                        GetHttpClient retryClient = new GetHttpClient();
                        retryClient.get(url, getvar);
                        data = retryClient.getContentStream();

                        if (!retryClient.statusOk()) {
                            this.status = BO_ServerComm.httpStatusToServerComm(retryClient.getStatusCode());
                            return;
                        }
                    } else {
                        this.status = 11;
                        return;
                    }
                } else {
                    status = BO_ServerComm.httpStatusToServerComm(hc.getStatusCode());
                    Log.e(TAG, "Server request log ID: " + hc.getServerRequestCode(data));
                    return;
                }
            }

            // Creates structure how to treat data when JSON stream is
            // parsed.
            // This is the lowest level JsonHierarchy.
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> tendercontracts = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // A null value marks a plain field of the row; a JsonHierarchy value marks a nested
            // table that is parsed with its own class.
            tendercontracts.put(JSON_COL_TC_ID, null);
            tendercontracts.put(JSON_COL_TC_TENDER_ID, null);
            tendercontracts.put(JSON_COL_TC_DISTRIBUTIONLIST_ID, null);
            tendercontracts.put(JSON_COL_TC_NAME, null);
            JsonStreamingProcessor.JsonHierarchy contractsHierarchy = new JsonStreamingProcessor.JsonHierarchy(
                    TB_TenderContract.class, tendercontracts, 21);

            // Create structure how to treat data when JSON stream is parsed
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> tenders = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            tenders.put(JSON_COL_TENDER_ID, null);
            tenders.put(JSON_COL_TENDER_PROJECT_ID, null);
            tenders.put(JSON_COL_TENDER_PROJECTUSER_ID, null);
            tenders.put(JSON_COL_TENDER_DOCLISTING_ID, null);
            tenders.put(JSON_COL_TENDER_NAME, null);
            tenders.put(JSON_COL_TENDER_TN, null);
            tenders.put(JSON_COL_TENDER_START_DATE, null);
            tenders.put(JSON_COL_TENDER_END_DATE, null);
            tenders.put(JSON_COL_TENDER_MULTIPLE_CONTRACTS, null);
            tenders.put(JSON_COL_TENDER_USER_TYPE, null);
            JsonStreamingProcessor.JsonHierarchy tendersHierarchy = new JsonStreamingProcessor.JsonHierarchy(
                    TB_Tender.class, tenders, 21);

            // Create structure how to treat data when JSON stream is parsed
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> parent = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            parent.put(JSON_COL_MD5, null);
            parent.put(JSON_COL_DATACHANGED, null);
            parent.put(JSON_COL_TENDERS_TO_DELETE, null);
            // Tenders and contracts hang off the root as nested tables. The plain root keys md5,
            // datachanged and the delete list end up in the result map, which run reads after
            // parsing.
            parent.put(JSON_COL_TENDER_TABLE, tendersHierarchy);
            parent.put(JSON_COL_TENDER_CONTRACTS_TABLE, contractsHierarchy);

            // The root has no table class, so it only groups the two nested tables and the plain
            // keys.
            JsonStreamingProcessor.JsonHierarchy root = new JsonStreamingProcessor.JsonHierarchy(
                    parent, 21);

            // Process the JSON data
            boolean emptyTables = true;
            try {
                // Parsing, the md5 update and the cascade delete share one transaction, so
                // endTransaction in the finally block rolls all of them back unless one branch
                // marks it successful.
                db.beginTransaction();

                HashMap<String, Object> result = new HashMap<String, Object>();
                JsonStreamingProcessor jsp = new JsonStreamingProcessor(context,
                        result);
                // processJSON writes the parsed rows through db and fills result; its return value
                // becomes the runnable's status and is checked against 2 below.
                this.status = jsp.processJSON(data, root, db);

                // Turns the raw delete list into a comma separated ID string that is placed inside
                // the IN clause of the query and then passed to deleteCascade.
                String tendersToDelete = toIdList(result.get(JSON_COL_TENDERS_TO_DELETE));

                // Check whether any local tenders are marked for deletion.
                Cursor dataCursor = db.query(TB_Tender.TABLENAME, null,
                        TB_Tender.COL_SERVER_ID + " IN ( "
                                + tendersToDelete
                                + " ) ", null, null, null, null);

                // moveToFirst returns true as soon as one row matches, which is enough to know
                // that a delete is needed.
                if (dataCursor.moveToFirst()) {
                    emptyTables = false;
                }
                // Closed before any further writes, so no cursor stays open over the table that
                // may be deleted from.
                dataCursor.close();

                // Status 2 is the only value that leads to a commit in either branch.
                if (this.status == 2) {
                    // Update md5_content
                    String query = "UPDATE " + TB_Tender.TABLENAME + " SET "
                            + TB_Tender.COL_MD5_CONTENT + " = ?";
                    // The UPDATE has no WHERE clause, so every tender row gets the md5 from the
                    // response.
                    db.execSQL(query, new Object[]{String.valueOf(result.get(JSON_COL_MD5))});

                    // With nothing to delete, the commit requires status 2. When tenders must be
                    // deleted, only the deleteCascade branch below decides, and it commits only if
                    // the status is 2 and deleteCascade returns true. Otherwise endTransaction
                    // discards the parsed rows and the md5 update as well.
                    if (emptyTables) {
                        db.setTransactionSuccessful();
                    }

                }

                // Reached only when matching tenders exist. A false result from deleteCascade
                // leaves the transaction unmarked, so the parsed data is rolled back too.
                if (!emptyTables && this.status == 2) {
                    if (TB_Tender.deleteCascade(db, tendersToDelete)) {
                        db.setTransactionSuccessful();
                    }
                }

            } catch (Exception e) {
                // Any exception, including a NumberFormatException from toIdList, sets status 1;
                // the rollback still happens in finally.
                this.status = 1;
                e.printStackTrace();
            } finally {
                // Always runs, and commits only if setTransactionSuccessful was called earlier in
                // the try block.
                db.endTransaction();
            }
        }

        /**
         * Normalizes a comma separated list of numeric IDs.
         */
        private static String toIdList(Object value) {
            // A missing delete list returns null. An empty string returns an empty string, because
            // its only part is skipped after trimming.
            if (value == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            // Example: " 12, ,7 ,003" splits into four parts; the blank one is skipped and "003"
            // parses to 3, giving "12,7,3".
            for (String part : value.toString().split(",")) {
                String trimmed = part.trim();
                if (trimmed.length() == 0) {
                    continue;
                }
                // Each part must parse as a long, otherwise NumberFormatException ends the loop
                // and reaches the catch in run. Only the parsed numbers are written back, in their
                // plain decimal form.
                long id = Long.parseLong(trimmed);
                // The comma is added only between IDs, so the result never starts or ends with
                // one.
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(id);
            }
            return sb.toString();
        }
    }

    /**
     * Fetches the documents and document folders of one tender, or of one tender contract when a
     * positive contract ID is given. The existing document data of that contract's distribution
     * list is deleted first, and the new data is written in the same transaction, which commits
     * only when the server reports changed data.
     */
    public static class TenderGetTenderContractDataSynchronizeRunnable extends SynchronizeBackgroundRunnable {
        private static final String TAG = "TenderGetTenderContractDataSynchronizeRunnable";

        // Tender documents view.
        public static final String JSON_COL_TENDER_DOCUMENTS_VIEW = "tender_documents_view";
        // Distribution list
        public static final String JSON_COL_TCD_DISTRIBUTIONLIST_ID = "DistributionList_ID";
        // Distribution file
        public static final String JSON_COL_TCD_DISTRIBUTIONFILE_ID = "DistributionFile_ID";
        // Tender doclisting
        public static final String JSON_COL_TCD_DOCLISTINGFOLDER_ID = "DocListingFolder_ID";
        /**
         * Folder name and file ID come as flat fields of each document row, alongside the
         * distribution and file fields.
         */
        public static final String JSON_COL_TCD_DOCLISTINGFOLDER_NAME = "DocListingFolder_Name";
        public static final String JSON_COL_TCD_DOCLISTINGFILE_ID = "DocListingFile_ID";
        // Files
        public static final String JSON_COL_TCD_FILES_ID = "Files_ID";
        public static final String JSON_COL_TCD_FILES_TYPE = "Files_Type";
        public static final String JSON_COL_TCD_FILES_VERSION = "Files_Version";
        public static final String JSON_COL_TCD_FILES_SIZE = "Files_Size";
        public static final String JSON_COL_TCD_FILES_REF = "Ref";
        public static final String JSON_COL_TCD_FILES_NAME = "Files_Name";
        public static final String JSON_COL_TCD_FILES_MDATE = "Files_Mdate";

        // Tender folders.
        public static final String JSON_COL_TENDER_FOLDERS_VIEW = "tender_folders";

        /**
         * Folder rows use their own key names, parsed into TB_DocListingFolder.
         */
        public static final String JSON_COL_TCD_FOLDERS_ID = "ID";
        public static final String JSON_COL_TCD_FOLDERS_NAME = "Name";
        public static final String JSON_COL_TCD_FOLDERS_DOCLISTING_ID = "DocListing_ID";
        public static final String JSON_COL_TCD_FOLDERS_PARENT_ID = "ParentDocListingFolder_ID";

        // Tenders root table
        public static final String JSON_COL_MD5 = "md5";
        /**
         * Read as a Boolean after parsing; together with status 2 it decides whether the
         * transaction commits.
         */
        public static final String JSON_COL_DATACHANGED = "datachanged";

        private String server = null;
        private SQLiteDatabase db = null;
        private Context context = null;
        /**
         * Always sent as tender_id, converted with toString.
         */
        private Integer tenderID = null;
        /**
         * Used three ways: added to the request only when positive, used to load the contract
         * whose documents are deleted, and used in the WHERE clause of the md5 update.
         */
        private Integer tenderContractID = null;
        /**
         * Sent as the md5 parameter on both the first request and the retry.
         */
        private String tenderContractMD5 = null;

        /**
         * Constructor
         */
        public TenderGetTenderContractDataSynchronizeRunnable(String pServer, SQLiteDatabase pDB, Context pContext,
                                                              Integer pTenderID, Integer pTenderContractID, String pTenderContractMD5) {
            super();

            server = pServer;
            db = pDB;
            context = pContext;
            tenderID = pTenderID;
            tenderContractID = pTenderContractID;
            tenderContractMD5 = pTenderContractMD5;
        }

        /**
         * The code to be run when the task is started.
         */
        @Override
        public void run() {
            // Connect to server and get data.
            String url = "https://" + server + "/mc";
            // Read again after autoLogin, for the same reason as in the tender runnable.
            String sessionKey = TB_Session.getSessionKey(db);

            LinkedHashMap<String, String> getvar = new LinkedHashMap<String, String>();
            getvar.put("cmd", "mobile.tender.get.tender.documents");
            getvar.put("sessionkey", sessionKey);
            getvar.put("tender_id", tenderID.toString());
            getvar.put("md5", tenderContractMD5);
            // A contract ID of zero or below leaves out tender_contract_id, so the request covers
            // the tender as a whole.
            if (tenderContractID > 0) {
                getvar.put("tender_contract_id", tenderContractID.toString());
            }

            GetHttpClient hc = new GetHttpClient();
            hc.get(url, getvar);
            InputStream data = hc.getContentStream();

            // Same retry rules as the tender runnable: only mapped code 5 triggers one autoLogin
            // and retry, a -1 from autoLogin gives status 11, and other failures are logged and
            // returned.
            if (!hc.statusOk()) {
                if (BO_ServerComm.httpStatusToServerComm(hc.getStatusCode()) == 5) {

                    // Do an automatic login. Retry once.
                    if (Login_Activity.autoLogin(db, server, context) != -1) {
                        sessionKey = TB_Session.getSessionKey(db);
                        getvar.clear();
                        getvar.put("cmd", "mobile.tender.get.tender.documents");
                        getvar.put("sessionkey", sessionKey);
                        getvar.put("tender_id", tenderID.toString());
                        getvar.put("md5", tenderContractMD5);
                        // The optional contract parameter is rebuilt under the same positive-ID
                        // rule, so the retry asks for the same data.
                        if (tenderContractID > 0) {
                            getvar.put("tender_contract_id", tenderContractID
                                    .toString());
                        }

                        GetHttpClient retryClient = new GetHttpClient();
                        retryClient.get(url, getvar);
                        data = retryClient.getContentStream();

                        if (!retryClient.statusOk()) {
                            this.status = BO_ServerComm.httpStatusToServerComm(retryClient.getStatusCode());
                            return;
                        }
                    } else {
                        this.status = 11;
                        return;
                    }
                } else {
                    // The server request code is logged only on this non-retry failure path.
                    status = BO_ServerComm.httpStatusToServerComm(hc.getStatusCode());
                    Log.e(TAG, "Server request log ID: " + hc.getServerRequestCode(data));
                    return;
                }
            }

            // Creates structure how to treat data when JSON stream is
            // parsed.
            // This is the lowest level JsonHierarchy.
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> unit = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // Document rows are flat: distribution, folder and file fields all sit in one object
            // and are parsed with TB_TenderContract.class.
            unit.put(JSON_COL_TCD_DISTRIBUTIONLIST_ID, null);
            unit.put(JSON_COL_TCD_DISTRIBUTIONFILE_ID, null);
            unit.put(JSON_COL_TCD_DOCLISTINGFOLDER_ID, null);
            unit.put(JSON_COL_TCD_DOCLISTINGFOLDER_NAME, null);
            unit.put(JSON_COL_TCD_DOCLISTINGFILE_ID, null);
            unit.put(JSON_COL_TCD_FILES_ID, null);
            unit.put(JSON_COL_TCD_FILES_TYPE, null);
            unit.put(JSON_COL_TCD_FILES_VERSION, null);
            unit.put(JSON_COL_TCD_FILES_SIZE, null);
            unit.put(JSON_COL_TCD_FILES_REF, null);
            unit.put(JSON_COL_TCD_FILES_NAME, null);
            unit.put(JSON_COL_TCD_FILES_MDATE, null);
            JsonStreamingProcessor.JsonHierarchy documents = new JsonStreamingProcessor.JsonHierarchy(
                    TB_TenderContract.class, unit, 22);

            // Create structure how to treat data when JSON stream is parsed
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> folderUnit = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // Folder rows carry their parent folder ID, so the folder tree can be rebuilt from the
            // flat list.
            folderUnit.put(JSON_COL_TCD_FOLDERS_ID, null);
            folderUnit.put(JSON_COL_TCD_FOLDERS_NAME, null);
            folderUnit.put(JSON_COL_TCD_FOLDERS_DOCLISTING_ID, null);
            folderUnit.put(JSON_COL_TCD_FOLDERS_PARENT_ID, null);
            JsonStreamingProcessor.JsonHierarchy folders = new JsonStreamingProcessor.JsonHierarchy(
                    TB_DocListingFolder.class, folderUnit, 22);

            // Create structure how to treat data when JSON stream is parsed
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> parent = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            parent.put(JSON_COL_MD5, null);
            parent.put(JSON_COL_DATACHANGED, null);
            // Documents and folders are the two nested tables under the root; md5 and datachanged
            // are plain root keys read from the result map.
            parent.put(JSON_COL_TENDER_DOCUMENTS_VIEW, documents);
            parent.put(JSON_COL_TENDER_FOLDERS_VIEW, folders);

            JsonStreamingProcessor.JsonHierarchy root = new JsonStreamingProcessor.JsonHierarchy(
                    parent, 22);

            try {
                // The delete of the old documents runs inside this transaction. If the parse fails
                // or datachanged is false, endTransaction rolls that delete back and the previous
                // documents stay in place.
                db.beginTransaction();

                // Delete tender contract documents.
                TenderContract tenderContract = (TenderContract) new TenderContract(db).get(tenderContractID);

                // Old documents are deleted only when the contract has a distribution list ID
                // above zero; otherwise the new rows are added without clearing anything.
                if (tenderContract.getDistributionListID() != null
                        && tenderContract.getDistributionListID() > 0) {
                    TB_Tender.deleteDocumentsData(db, tenderContract.getDistributionListID());
                }

                HashMap<String, Object> result = new HashMap<String, Object>();
                JsonStreamingProcessor jsp = new JsonStreamingProcessor(context, result);
                // The returned status decides, together with datachanged, whether the delete and
                // the new rows are committed.
                this.status = jsp.processJSON(data, root, db);

                // A commit needs both datachanged true and status 2. Example: status 2 with
                // datachanged false still rolls back, so the earlier delete is undone.
                if (((Boolean) result.get(JSON_COL_DATACHANGED))
                        && this.status == 2) {
                    // Update md5_content
                    String query = "UPDATE " + TB_TenderContract.TABLENAME
                            + " SET " + TB_TenderContract.COL_MD5_CONTENT + " = ?"
                            + " WHERE "
                            + TB_TenderContract.COL_SERVER_ID + " = " + tenderContractID;
                    // Unlike the tender runnable, this update is limited to the contract row whose
                    // server ID equals tenderContractID.
                    db.execSQL(query, new Object[]{String.valueOf(result.get(JSON_COL_MD5))});

                    db.setTransactionSuccessful();
                }

            } catch (Exception e) {
                // An exception anywhere in the try block, including in loading the contract, sets
                // status 1 and rolls back both the delete and the inserts.
                this.status = 1;
                e.printStackTrace();
            } finally {
                // Commits only if the datachanged branch called setTransactionSuccessful.
                db.endTransaction();
            }
        }
    }
}
