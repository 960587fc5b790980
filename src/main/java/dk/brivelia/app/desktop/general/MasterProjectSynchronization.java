/*
 * Downloads master project data from the server over HTTPS and writes it into the local SQLite
 * database through JsonStreamingProcessor. Both runnables follow one pattern: send a GET to /mc
 * with a command name and the stored session key, and if the mapped status is 5, auto-login and
 * retry once. They then describe the expected JSON as a tree of JsonHierarchy maps and stream the
 * response into the tables inside one transaction. The project runnable fetches the master project
 * list; the application runnable fetches one master project's deficiency lists, safety rounds,
 * tenders, tender contracts and applications, then stores the returned timestamp on that project.
 * Results reach the caller only through the inherited status field.
 */
package dk.brivelia.app.desktop.general;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_MasterProject;
import dk.brivelia.app.desktop.database.TB_MasterProjectApplication;
import dk.brivelia.app.desktop.database.TB_SafetyRoundProject;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.database.TB_Tender;
import dk.brivelia.app.desktop.database.TB_TenderContract;
import dk.brivelia.general.asynctask.SynchronizeBackgroundRunnable;
import dk.brivelia.general.communication.GetHttpClient;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MasterProjectSynchronization {
    private final static String TAG = "MasterProjectSynchronization";

    /**
     * Fetches the list of master projects with the mobile.case.projects command and stores them as
     * TB_MasterProject rows; callers read the outcome from status after run returns.
     */
    public static class MasterProjectGetProjectDataSynchronizeRunnable extends SynchronizeBackgroundRunnable {
        private final static String TAG = "MasaterProjectGetProjectDataSynchronizeRunnable";
        /**
         * Top-level JSON key whose value holds the master project records; run places it as the
         * single child of the root hierarchy, so records under any other top-level key have no
         * hierarchy entry.
         */
        public final static String JSON_JSON_COL_MASTER_PROJECT_TABLE = "data_portfoliolist";

        /**
         * The JSON_COL_MP_ names below must match the server's field names exactly, because each
         * one is registered as a child key of the master project hierarchy in run.
         */
        public static final String JSON_COL_MP_ID = "ID"; //The ID of the master project
        public static final String JSON_COL_MP_NAME = "Name"; //The name of the master project.
        public static final String JSON_COL_MP_NUMBER = "Number"; //The number of the master project.

        public static final String JSON_COL_MP_CASEADMIN_USER_ID = "CaseAdmin_User_ID"; //The user Id (users user id) of the case admin.
        public static final String JSON_COL_MP_CASEADMIN_NAME = "CaseAdmin"; //The user name of the case admin.
        public static final String JSON_COL_MP_CASEOWNER_COMPANY_ID = "CaseOwner_Company_ID"; //The company id of the case own company.
        public static final String JSON_COL_MP_CASEOWNER_NAME = "CaseOwner"; //The name of the case owner company.

        public static final String JSON_COL_MP_INTERNAL_NAME = "InternalName"; //The internal name of the master project.
        public static final String JSON_COL_MP_INTERNAL_NUMBER = "InternalNumber"; //The internal number of the master project.
        public static final String JSON_COL_MP_CPN = "CPN"; //The CPN of the master project.

        public static final String JSON_COL_MP_NUMBER_OF_CAPTURE = "CaptureCount"; //The number of capture projects on the master project.
        public static final String JSON_COL_MP_NUMBER_OF_PROJECT = "ProjectCount"; //The number of application on the master project.
        public static final String JSON_COL_MP_NUMBER_OF_TENDER = "TenderCount"; //The number of tender on the master project.
        public static final String JSON_COL_MP_NUMBER_OF_SR = "SafetyRoundCount"; //The number of safety round projects on the master project.

        public static final String JSON_COL_MP_LATITUDE = "Latitude"; //The latitude of the master project.
        public static final String JSON_COL_MP_LONGITUDE = "Longitude"; //The longitude of the master project.
        public static final String JSON_COL_MP_COUNTRY = "Country"; //The country of the master project.
        public static final String JSON_COL_MP_CITY = "City"; //The city of the master project.
        public static final String JSON_COL_MP_ZIP = "Zip"; //The zip code of the master project.
        public static final String JSON_COL_MP_STREET = "Street"; //The street address of the master project.
        public static final String JSON_COL_MP_PROPERTY = "Property"; //The property details of the master project.

        public static final String JSON_COL_MP_ACTIVE = "Active"; //If the master project is active.


        /**
         * Set once in the constructor; the same db handle is used for the session lookup,
         * auto-login and the import transaction.
         */
        private String server;
        private SQLiteDatabase db;
        private Context context;

        public MasterProjectGetProjectDataSynchronizeRunnable(String server, SQLiteDatabase db, Context context) {
            this.server = server;
            this.db = db;
            this.context = context;
        }

        @Override
        public void run() {
            // Both the first request and the retry go to this same URL; only the sessionkey value
            // changes between them.
            String _url = "https://" + server + "/mc";

            // Read before the request, so a key that has already expired is sent once and then
            // replaced by the auto-login path below.
            String sessionKey = TB_Session.getSessionKey(db);

            // LinkedHashMap keeps the insertion order, so the query parameters are sent as cmd
            // then sessionkey.
            LinkedHashMap<String,String> params = new LinkedHashMap<String,String>();
            params.put("cmd", "mobile.case.projects");
            params.put("sessionkey", sessionKey);

            GetHttpClient gcom = new GetHttpClient();
            gcom.get(_url, params);

            // The stream is taken before the status check because the non-retry error branch reads
            // the server request ID from it.
            InputStream inputs = gcom.getContentStream();

            if (!gcom.statusOk()) {
                // Only a mapped code of 5 triggers auto-login and a second request; any other
                // failure code is stored as status and run ends without touching the database.
                if (BO_ServerComm.httpStatusToServerComm(gcom.getStatusCode()) == 5) {
                    Long loginResult = Login_Activity.autoLogin(db, server, context);
                    // An auto-login result of -1 sets status 11 and returns before any retry, so
                    // nothing is written.
                    if (loginResult == -1) {
                        status = 11;
                        return;
                    }

                    // Putting the same key again replaces its value but keeps its position in the
                    // LinkedHashMap, so the retry sends the new key in the same parameter order.
                    params.put("sessionkey", TB_Session.getSessionKey(db));
                    // A fresh client is created so the retry does not reuse the state of the
                    // failed request.
                    gcom = new GetHttpClient();
                    gcom.get(_url, params);

                    inputs = gcom.getContentStream();

                    // If the retry also fails, its mapped code becomes the status and run stops;
                    // there is no third attempt, and no request ID is logged on this path.
                    if (!gcom.statusOk()) {
                        status = BO_ServerComm.httpStatusToServerComm(gcom.getStatusCode());
                        return;
                    }
                }
                else {
                    // The failure code is stored first, then the request ID from the error body is
                    // logged to help match the call with server logs.
                    status = BO_ServerComm.httpStatusToServerComm(gcom.getStatusCode());
                    String requestID = gcom.getServerRequestCode(inputs);
                    Log.e (TAG, "Server request log ID: " + requestID);
                    return;
                }
            }


            // Keys mapped to null are plain values with no nested hierarchy; all 22 master project
            // fields are listed here, in no required order since HashMap is unordered.
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> masterProjectHierarchyChilds = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();

            masterProjectHierarchyChilds.put(JSON_COL_MP_ID, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_CASEADMIN_USER_ID, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_CASEADMIN_NAME, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_CASEOWNER_COMPANY_ID, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_CASEOWNER_NAME, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_NAME, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_NUMBER, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_INTERNAL_NAME, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_INTERNAL_NUMBER, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_CPN, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_NUMBER_OF_CAPTURE, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_NUMBER_OF_SR, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_NUMBER_OF_PROJECT, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_NUMBER_OF_TENDER, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_LATITUDE, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_LONGITUDE, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_COUNTRY, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_CITY, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_ZIP, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_STREET, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_PROPERTY, null);
            masterProjectHierarchyChilds.put(JSON_COL_MP_ACTIVE, null);

            // The record hierarchy is tied to TB_MasterProject.class, and the same 28 is also
            // passed to the root hierarchy below.
            JsonStreamingProcessor.JsonHierarchy masterProjectHierarchy =
                    new JsonStreamingProcessor.JsonHierarchy(TB_MasterProject.class, masterProjectHierarchyChilds, 28);

            // Despite its name, this map holds only the data_portfoliolist key, which leads to the
            // master project records.
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> srHierarchyChilds = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            srHierarchyChilds.put(JSON_JSON_COL_MASTER_PROJECT_TABLE, masterProjectHierarchy);

            // The root hierarchy is built without a table class and only routes into its child
            // key.
            JsonStreamingProcessor.JsonHierarchy mainHierarchy =
                new JsonStreamingProcessor.JsonHierarchy(srHierarchyChilds, 28);

            try {
                // The local variable shadows the field with the same object, so the endTransaction
                // call in finally, which uses the field, closes this same transaction.
                SQLiteDatabase db = this.db;
                db.beginTransaction();
                HashMap<String, Object> vals = new HashMap<String, Object>();

                JsonStreamingProcessor jp = new JsonStreamingProcessor(context, vals);

                // The processor reads the whole stream against mainHierarchy and writes through
                // db; its return value becomes the runnable's status.
                status = jp.processJSON(inputs, mainHierarchy, db);

                // Only status 2 marks the transaction successful; any other value leaves it
                // unmarked, so endTransaction rolls back every row written during parsing.
                if (status == 2) {
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                // Any exception during parsing or writing forces status 1, and the unmarked
                // transaction is rolled back in finally.
                status = 1;
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

        }
    }

    /**
     * Fetches the data for one master project with mobile.case.applications, sending the last
     * known timestamp in mdf, and stores five nested lists in their tables; the project's
     * timestamp is updated only when the import succeeds.
     */
    public static class MasterProjectGetApplicationDataSynchronizeRunnable extends SynchronizeBackgroundRunnable {
        private final static String TAG = "MasterProjectGetApplicationDataSynchronizeRunnable";

        /**
         * The mdf key is both the request parameter carrying the old timestamp and a value key in
         * the response hierarchy.
         */
        public static final String JSON_COL_MASTER_PROJECT_TS = "mdf";
        public static final String JSON_COL_MASTER_PROJECT_DEFICIENCY_LIST = "deficiency_list";
        public static final String JSON_COL_MASTER_PROJECT_SR_LIST = "sr_list";
        public static final String JSON_COL_MASTER_PROJECT_TENDER_LIST = "tender_list";
        public static final String JSON_COL_MASTER_PROJECT_TENDER_CONTRACT_LIST = "tender_contract_list";
        public static final String JSON_COL_MASTER_PROJECT_APPLICATION_LIST = "application_list";

        public static final String JSON_COL_MP_APPLICATION_ID = "ID"; //The unique application id.
        public static final String JSON_COL_MP_APPLICATION_DOCIA_NUMBER = "DociaNumber"; //The DOCIA number of the application.
        public static final String JSON_COL_MP_APPLICATION_CASE_PROJECT_ID = "CaseProject_ID"; //The case project ID that this application belongs to.
        public static final String JSON_COL_MP_APPLICATION_DELETED = "Deleted"; //If application has been deleted.


        private String server;
        private SQLiteDatabase db;
        private Context context;
        /**
         * Sent as cp_id and used as the row key for the timestamp update; it must not be null,
         * because toString is called on it when the request is built.
         */
        private Integer masterProjectID;
        /**
         * May be null; it is then sent as an empty mdf value.
         */
        private String masterProjectTimestamp;

        public MasterProjectGetApplicationDataSynchronizeRunnable(String server, SQLiteDatabase db, Context context,
                                                        Integer masterProjectID, String masterProjectTimestamp) {
            this.server = server;
            this.db = db;
            this.context = context;
            this.masterProjectID = masterProjectID;
            this.masterProjectTimestamp = masterProjectTimestamp;
        }

        @Override
        public void run() {
            String _url = "https://" + server + "/mc";

            String sessionKey = TB_Session.getSessionKey(db);

            LinkedHashMap<String,String> params = new LinkedHashMap<String,String>();
            // For masterProjectID 42 and a null timestamp, the query parameters in order are
            // cmd=mobile.case.applications, sessionkey, cp_id=42 and mdf with an empty value.
            params.put("cmd", "mobile.case.applications");
            params.put("sessionkey", sessionKey);
            params.put("cp_id", masterProjectID.toString());
            params.put("mdf", masterProjectTimestamp == null ? "" : masterProjectTimestamp);

            GetHttpClient gcom = new GetHttpClient();
            gcom.get(_url, params);

            InputStream inputs = gcom.getContentStream();

            // The failure and retry handling matches the project runnable: code 5 triggers one
            // auto-login and retry, -1 from login gives status 11, and other codes return with
            // that code.
            if (!gcom.statusOk()) {
                if (BO_ServerComm.httpStatusToServerComm(gcom.getStatusCode()) == 5) {
                    Long loginResult = Login_Activity.autoLogin(db, server, context);
                    if (loginResult == -1) {
                        status = 11;
                        return;
                    }

                    params.put("sessionkey", TB_Session.getSessionKey(db));
                    gcom = new GetHttpClient();
                    gcom.get(_url, params);

                    inputs = gcom.getContentStream();

                    if (!gcom.statusOk()) {
                        status = BO_ServerComm.httpStatusToServerComm(gcom.getStatusCode());
                        return;
                    }
                }
                else {
                    status = BO_ServerComm.httpStatusToServerComm(gcom.getStatusCode());
                    String requestID = gcom.getServerRequestCode(inputs);
                    Log.e (TAG, "Server request log ID: " + requestID);
                    return;
                }
            }

            //Definition for deficiencies in JSON
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> deficiencyHierarchyChilds = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();

            deficiencyHierarchyChilds.put("ID", null);
            deficiencyHierarchyChilds.put("Name", null);
            deficiencyHierarchyChilds.put("DN", null);
            deficiencyHierarchyChilds.put("DeficiencyCount", null);
            deficiencyHierarchyChilds.put("DeficiencyOriginalCount", null);
            deficiencyHierarchyChilds.put("DeficiencyVisibleCount", null);
            deficiencyHierarchyChilds.put("DeficiencyCompletedCount", null);
            deficiencyHierarchyChilds.put("DeficiencyAwaitingCount", null);
            deficiencyHierarchyChilds.put("DeficiencyDeniedCount", null);
            deficiencyHierarchyChilds.put("DeficiencyApprovedCount", null);
            deficiencyHierarchyChilds.put("DeficiencyDraftCount", null);
            deficiencyHierarchyChilds.put("UserType", null);
            deficiencyHierarchyChilds.put("Image_ID", null);
            deficiencyHierarchyChilds.put("Status", null);
            deficiencyHierarchyChilds.put("UnreadedThreadsCount", null);
            deficiencyHierarchyChilds.put("Workflow", null);
            deficiencyHierarchyChilds.put("DeadlineDays", null);
            deficiencyHierarchyChilds.put("DeadlineTime", null);
            deficiencyHierarchyChilds.put("DeadlineHighlight", null);
            deficiencyHierarchyChilds.put("DeadlineHighlightDays", null);
            deficiencyHierarchyChilds.put("Folder_ID", null);
            deficiencyHierarchyChilds.put("MobileAccess", null);
            deficiencyHierarchyChilds.put("ListType", null);
            deficiencyHierarchyChilds.put("Level", null);
            deficiencyHierarchyChilds.put("AllowContractorsToCreateRegistrations", null);
            deficiencyHierarchyChilds.put("Level1Name", null);
            deficiencyHierarchyChilds.put("Level2Name", null);
            deficiencyHierarchyChilds.put("Level3Name", null);

            // Each list hierarchy below is tied to its own table class and passes 29, where the
            // project runnable passes 28.
            JsonStreamingProcessor.JsonHierarchy deficiencyListHierarchy =
                    new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyList.class, deficiencyHierarchyChilds, 29);

            //Definition for safety rounds in JSON
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> srHierarchyChilds = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            srHierarchyChilds.put("ID", null);
            srHierarchyChilds.put("SN", null);
            srHierarchyChilds.put("Name", null);
            srHierarchyChilds.put("City", null);
            srHierarchyChilds.put("Country", null);
            srHierarchyChilds.put("CreationDate", null);
            srHierarchyChilds.put("CreatedBy", null);
            srHierarchyChilds.put("Files_ID", null);
            srHierarchyChilds.put("AccessType", null);
            srHierarchyChilds.put("LastLoginDate", null);
            srHierarchyChilds.put("NumberOfMeasures", null);
            srHierarchyChilds.put("NumberOfDefaultMeasures", null);
            srHierarchyChilds.put("NumberOfNoneMeasures", null);
            srHierarchyChilds.put("NumberOfModerateMeasures", null);
            srHierarchyChilds.put("NumberOfSevereMeasures", null);
            srHierarchyChilds.put("TimeStamp", null);
            srHierarchyChilds.put("Deleted", null);

            JsonStreamingProcessor.JsonHierarchy srListHierarchy =
                    new JsonStreamingProcessor.JsonHierarchy(TB_SafetyRoundProject.class, srHierarchyChilds, 29);

            //Definition for tenders in JSON
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> tenderHierarchyChilds = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            tenderHierarchyChilds.put("ID", null);
            tenderHierarchyChilds.put("Project_ID", null);
            tenderHierarchyChilds.put("ProjectUser_ID", null);
            tenderHierarchyChilds.put("DocListing_ID", null);
            tenderHierarchyChilds.put("Name", null);
            tenderHierarchyChilds.put("TN", null);
            tenderHierarchyChilds.put("StartDate", null);
            tenderHierarchyChilds.put("EndDate", null);
            tenderHierarchyChilds.put("MultipleContracts", null);
            tenderHierarchyChilds.put("TenderUserType", null);

            JsonStreamingProcessor.JsonHierarchy tenderListHierarchy =
                    new JsonStreamingProcessor.JsonHierarchy(TB_Tender.class, tenderHierarchyChilds, 29);

            //Definition for tender contracts in JSON
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> tenderContractIDHierarchyChilds = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            tenderContractIDHierarchyChilds.put("ID", null);
            tenderContractIDHierarchyChilds.put("Tender_ID", null);
            tenderContractIDHierarchyChilds.put("Name", null);
            tenderContractIDHierarchyChilds.put("DistributionList_ID", null);

            JsonStreamingProcessor.JsonHierarchy tenderContractListHierarchy =
                    new JsonStreamingProcessor.JsonHierarchy(TB_TenderContract.class, tenderContractIDHierarchyChilds, 29);

            //Definition for applications in JSON
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> applicationHierarchyChilds = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            applicationHierarchyChilds.put(JSON_COL_MP_APPLICATION_ID, null);
            applicationHierarchyChilds.put(JSON_COL_MP_APPLICATION_CASE_PROJECT_ID, null);
            applicationHierarchyChilds.put(JSON_COL_MP_APPLICATION_DOCIA_NUMBER, null);
            applicationHierarchyChilds.put(JSON_COL_MP_APPLICATION_DELETED, null);

            JsonStreamingProcessor.JsonHierarchy applicationListHierarchy =
                    new JsonStreamingProcessor.JsonHierarchy(TB_MasterProjectApplication.class, applicationHierarchyChilds, 29);

            //Definition for master project lists in JSON
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> masterProjectHierarchyChilds = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // The root holds the mdf value plus five keys, each leading to one record list; a list
            // key missing from the response simply has nothing to descend into.
            masterProjectHierarchyChilds.put(JSON_COL_MASTER_PROJECT_TS, null);

            masterProjectHierarchyChilds.put(JSON_COL_MASTER_PROJECT_DEFICIENCY_LIST, deficiencyListHierarchy);
            masterProjectHierarchyChilds.put(JSON_COL_MASTER_PROJECT_SR_LIST, srListHierarchy);
            masterProjectHierarchyChilds.put(JSON_COL_MASTER_PROJECT_TENDER_LIST, tenderListHierarchy);
            masterProjectHierarchyChilds.put(JSON_COL_MASTER_PROJECT_TENDER_CONTRACT_LIST, tenderContractListHierarchy);
            masterProjectHierarchyChilds.put(JSON_COL_MASTER_PROJECT_APPLICATION_LIST, applicationListHierarchy);

            //Definition for main project list in JSON
            JsonStreamingProcessor.JsonHierarchy mainHierarchy = new JsonStreamingProcessor.JsonHierarchy(masterProjectHierarchyChilds, 29);

            try {
                SQLiteDatabase db = this.db;
                db.beginTransaction();

                //Any values that we need to get store should be kept in this hashmap.
                HashMap<String, Object> vals = new HashMap<String, Object>();

                JsonStreamingProcessor jp = new JsonStreamingProcessor(context, vals);

                // All five lists are written in one transaction, so a failure in any of them
                // discards the rows from the others too.
                status = jp.processJSON(inputs, mainHierarchy, db);

                if (status == 2) {
                    // The timestamp collected by the processor is written inside the same
                    // transaction before it is marked successful, so the stored timestamp advances
                    // only together with the data it describes.
                    String newTimeStamp = jp.getValuesTimeStamp();
                    TB_MasterProject.updateTimestamp(db, masterProjectID, newTimeStamp);
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                // An exception leaves both the imported rows and the timestamp update uncommitted,
                // because endTransaction rolls back.
                status = 1;
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }


}
