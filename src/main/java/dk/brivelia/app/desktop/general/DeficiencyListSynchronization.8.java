package dk.brivelia.app.desktop.general;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyEnterprise;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyGroup;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFieldList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilter;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilterItem;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationContainer;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationContainerField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationPicture;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationSection;
import dk.brivelia.app.desktop.database.TB_DeficiencyMarker;
import dk.brivelia.app.desktop.database.TB_DeficiencyStatusFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyStatusLog;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.general.async.ProgressTracker;
import dk.brivelia.general.asynctask.SynchronizeBackgroundRunnable;
import dk.brivelia.general.communication.GetHttpClient;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class DeficiencyListSynchronization {

    /**
     * Fetches the deficiency values of one deficiency list from the server and stores them locally.
     */
    public static class DeficiencyListValuesSynchronizeRunnable extends SynchronizeBackgroundRunnable {
        private String server;
        private SQLiteDatabase db;
        private int deficiencyListId;
        private int deficiencyListType;
        private ArrayList<String> deficiencyIDs;
        private boolean captureListOpen;
        private ProgressTracker onProgressListener;

        private JsonStreamingProcessor processor;

        private Context context;

        /**
         * Leaves its result in status. 2 means the data was stored. 4 means it was stored but the
         * server sent no changes. 11 means the automatic login failed. 1 means an exception was
         * thrown while storing. Any other value is the server communication code that
         * BO_ServerComm derived from the HTTP status.
         */
        @Override
        public void run() {
            String url = "https://" + server + "/mc";

            // Get timestamp from database
            Cursor c = TB_DeficiencyList.getDeficiencyLists(db, String.valueOf(deficiencyListId), 2);
            c.moveToFirst();

            // Both timestamps are read before the request, because the incremental request below
            // sends them back to the server.
            String deficiencyListDefinitionsTimestamp = c.getString(c.getColumnIndex("DefinitionsTimestamp"));
            String deficiencyListValuesTimestamp = c.getString(c.getColumnIndex("ValuesTimestamp"));

            c.close();

            String sessionKey = TB_Session.getSessionKey(db);

            // A LinkedHashMap keeps the parameters in insertion order. A later put on an existing
            // key, as with sessionkey on retry, replaces the value without moving it.
            LinkedHashMap<String, String> params = new LinkedHashMap<>();

            // Type 0 uses the plain command and every other type uses the "3" variant. The session
            // key and list_id are sent the same way in both branches.
            if (deficiencyListType == 0) {
                params.put("cmd", "mobile.deficiencylist.get.deficiencies");
                params.put("sessionkey", sessionKey);
                params.put("list_id", String.valueOf(deficiencyListId));
            } else {
                params.put("cmd", "mobile.deficiencylist.get.deficiencies3");
                params.put("sessionkey", sessionKey);
                params.put("list_id", String.valueOf(deficiencyListId));
            }

            // A non-null list switches to a single-deficiency fetch with no timestamps. The list
            // must then hold at least one element, or get(0) throws before any request is made.
            if (deficiencyIDs != null) {
                // Only the first deficiency ID is sent
                params.put("deficiency_id", deficiencyIDs.get(0));
            } else {
                // Only fetch what changed since the stored timestamps
                params.put("mdf", (deficiencyListValuesTimestamp == null || deficiencyListValuesTimestamp == "" ? "" : deficiencyListValuesTimestamp));
                // A null stored timestamp goes out as an empty string rather than the text "null".
                params.put("definitions_mdf", (deficiencyListDefinitionsTimestamp == null || deficiencyListDefinitionsTimestamp == "" ? "" : deficiencyListDefinitionsTimestamp));
            }

            // Ask the server to log the request while the capture list is open
            if (captureListOpen){
                // The flag is only added when the capture list is open. The nested refetch further
                // down always passes false, so the flag is sent at most once per sync.
                params.put("do_log", String.valueOf(1));
            }

            GetHttpClient client = new GetHttpClient();
            client.get(url, params);
            // The stream is taken before checking the status because the error branch reads the
            // server request code from the same response.
            InputStream is = client.getContentStream();
            if (!client.statusOk()) {
                int serverComCode = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
                // Only code 5 leads to a new login and one retry. Every other failure returns at
                // once with the mapped code.
                if (serverComCode == 5) {
                    // Session expired: log in again and retry once
                    if (Login_Activity.autoLogin(db, server, context) == -1) {
                        // 11 marks a failed automatic login, kept apart from the mapped HTTP
                        // codes.
                        status = 11;
                        return;
                    }
                    // The key is read again from the database so the retry carries the key the new
                    // login left there, not the expired one.
                    sessionKey = TB_Session.getSessionKey(db);
                    params.put("sessionkey", sessionKey);

                    // The retry uses a new client instead of reusing the one that already returned
                    // an error response.
                    client = new GetHttpClient();
                    client.get(url, params);
                    is = client.getContentStream();
                    if (!client.statusOk()) {
                        // A second failure returns without logging a server request ID and without
                        // trying to log in again.
                        status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
                        return;
                    }
                } else {
                    status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
                    // The request ID from the error body is logged so a failed call can be matched
                    // with the server's log.
                    Log.e("DeficiencyListSynchronization", "Server request log ID: " + client.getServerRequestCode(is));
                    return;
                }
            }

            // Metadata starts
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_Deficiency = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_Deficiency.put("ID", null);
            h_Deficiency.put("DeficiencyList_ID", null);
            h_Deficiency.put("UUID", null);
            h_Deficiency.put("X", null);
            h_Deficiency.put("Y", null);
            h_Deficiency.put("Deleted", null);
            h_Deficiency.put("DisplayID", null);
            h_Deficiency.put("CreateDate", null);
            h_Deficiency.put("UpdateDate", null);
            h_Deficiency.put("SyncDate", null);
            h_Deficiency.put("LatitudeLongitude", null);
            h_Deficiency.put("Capitalisation", null);
            h_Deficiency.put("Status", null);
            h_Deficiency.put("StatusComment", null);
            h_Deficiency.put("PreviousStatus", null);
            h_Deficiency.put("DeficiencyEnterprise_ID", null);
            h_Deficiency.put("ReleasedForEntrepreneur", null);
            h_Deficiency.put("CreatedByContractor", null);
            h_Deficiency.put("IncludeInReports", null);
            h_Deficiency.put("Deadline", null);
            h_Deficiency.put("PostCounter", null);
            h_Deficiency.put("UnreadPosts", null);
            h_Deficiency.put("PostNewestDate", null);
            h_Deficiency.put("CurrentLevel", null);
            h_Deficiency.put("CreationLevel", null);
            h_Deficiency.put("Level2Group_ID", null);
            h_Deficiency.put("Level3Group_ID", null);
            h_Deficiency.put("CreatedBy", null);

            // The numbered value slots per type are 10 text areas, 20 texts, 10 integers, 5 dates,
            // 3 money values, 30 field-list IDs, 20 booleans, 3 barcodes, 3 URL templates and 5
            // colored-list IDs. Adding a slot means adding its key here as well.
            h_Deficiency.put("ValueTextArea_0", null);
            h_Deficiency.put("ValueTextArea_1", null);
            h_Deficiency.put("ValueTextArea_2", null);
            h_Deficiency.put("ValueTextArea_3", null);
            h_Deficiency.put("ValueTextArea_4", null);
            h_Deficiency.put("ValueTextArea_5", null);
            h_Deficiency.put("ValueTextArea_6", null);
            h_Deficiency.put("ValueTextArea_7", null);
            h_Deficiency.put("ValueTextArea_8", null);
            h_Deficiency.put("ValueTextArea_9", null);

            h_Deficiency.put("ValueText_0", null);
            h_Deficiency.put("ValueText_1", null);
            h_Deficiency.put("ValueText_2", null);
            h_Deficiency.put("ValueText_3", null);
            h_Deficiency.put("ValueText_4", null);
            h_Deficiency.put("ValueText_5", null);
            h_Deficiency.put("ValueText_6", null);
            h_Deficiency.put("ValueText_7", null);
            h_Deficiency.put("ValueText_8", null);
            h_Deficiency.put("ValueText_9", null);
            h_Deficiency.put("ValueText_10", null);
            h_Deficiency.put("ValueText_11", null);
            h_Deficiency.put("ValueText_12", null);
            h_Deficiency.put("ValueText_13", null);
            h_Deficiency.put("ValueText_14", null);
            h_Deficiency.put("ValueText_15", null);
            h_Deficiency.put("ValueText_16", null);
            h_Deficiency.put("ValueText_17", null);
            h_Deficiency.put("ValueText_18", null);
            h_Deficiency.put("ValueText_19", null);

            h_Deficiency.put("ValueInteger_0", null);
            h_Deficiency.put("ValueInteger_1", null);
            h_Deficiency.put("ValueInteger_2", null);
            h_Deficiency.put("ValueInteger_3", null);
            h_Deficiency.put("ValueInteger_4", null);
            h_Deficiency.put("ValueInteger_5", null);
            h_Deficiency.put("ValueInteger_6", null);
            h_Deficiency.put("ValueInteger_7", null);
            h_Deficiency.put("ValueInteger_8", null);
            h_Deficiency.put("ValueInteger_9", null);

            h_Deficiency.put("ValueDate_0", null);
            h_Deficiency.put("ValueDate_1", null);
            h_Deficiency.put("ValueDate_2", null);
            h_Deficiency.put("ValueDate_3", null);
            h_Deficiency.put("ValueDate_4", null);

            h_Deficiency.put("ValueMoney_0", null);
            h_Deficiency.put("ValueMoney_1", null);
            h_Deficiency.put("ValueMoney_2", null);

            h_Deficiency.put("ValueDeficiencyListFieldList_ID_0", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_1", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_2", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_3", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_4", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_5", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_6", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_7", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_8", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_9", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_10", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_11", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_12", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_13", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_14", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_15", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_16", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_17", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_18", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_19", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_20", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_21", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_22", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_23", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_24", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_25", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_26", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_27", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_28", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_29", null);

            h_Deficiency.put("ValueBoolean_0", null);
            h_Deficiency.put("ValueBoolean_1", null);
            h_Deficiency.put("ValueBoolean_2", null);
            h_Deficiency.put("ValueBoolean_3", null);
            h_Deficiency.put("ValueBoolean_4", null);
            h_Deficiency.put("ValueBoolean_5", null);
            h_Deficiency.put("ValueBoolean_6", null);
            h_Deficiency.put("ValueBoolean_7", null);
            h_Deficiency.put("ValueBoolean_8", null);
            h_Deficiency.put("ValueBoolean_9", null);
            h_Deficiency.put("ValueBoolean_10", null);
            h_Deficiency.put("ValueBoolean_11", null);
            h_Deficiency.put("ValueBoolean_12", null);
            h_Deficiency.put("ValueBoolean_13", null);
            h_Deficiency.put("ValueBoolean_14", null);
            h_Deficiency.put("ValueBoolean_15", null);
            h_Deficiency.put("ValueBoolean_16", null);
            h_Deficiency.put("ValueBoolean_17", null);
            h_Deficiency.put("ValueBoolean_18", null);
            h_Deficiency.put("ValueBoolean_19", null);

            h_Deficiency.put("ValueBarcode_0", null);
            h_Deficiency.put("ValueBarcode_1", null);
            h_Deficiency.put("ValueBarcode_2", null);

            h_Deficiency.put("ValueUrlTemplate_0", null);
            h_Deficiency.put("ValueUrlTemplate_1", null);
            h_Deficiency.put("ValueUrlTemplate_2", null);

            h_Deficiency.put("ValueColoredList_ID_0", null);
            h_Deficiency.put("ValueColoredList_ID_1", null);
            h_Deficiency.put("ValueColoredList_ID_2", null);
            h_Deficiency.put("ValueColoredList_ID_3", null);
            h_Deficiency.put("ValueColoredList_ID_4", null);

            // Every table hierarchy is bound to the TB_ class that receives its rows. The root
            // hierarchy below is the only one without a class.
            JsonStreamingProcessor.JsonHierarchy jh_Deficiency = new JsonStreamingProcessor.JsonHierarchy(TB_Deficiency.class, h_Deficiency, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyFile = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyFile.put("ID", null);
            h_DeficiencyFile.put("Files_ID", null);
            h_DeficiencyFile.put("FileType", null);
            h_DeficiencyFile.put("Extension", null);
            h_DeficiencyFile.put("Deficiency_ID", null);
            h_DeficiencyFile.put("UUID", null);
            h_DeficiencyFile.put("LatitudeLongitude", null);
            h_DeficiencyFile.put("Deleted", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyFile = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyFile.class, h_DeficiencyFile, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyStatusLog = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyStatusLog.put("ID", null);
            h_DeficiencyStatusLog.put("CreationDate", null);
            h_DeficiencyStatusLog.put("Deficiency_ID", null);
            h_DeficiencyStatusLog.put("UUID", null);
            h_DeficiencyStatusLog.put("CreatedByUser", null);
            h_DeficiencyStatusLog.put("CreatedByCompany", null);
            h_DeficiencyStatusLog.put("Comment", null);
            h_DeficiencyStatusLog.put("Status", null);
            h_DeficiencyStatusLog.put("NewOwner", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyStatusLog = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyStatusLog.class, h_DeficiencyStatusLog, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyStatusFile = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyStatusFile.put("ID", null);
            h_DeficiencyStatusFile.put("Files_ID", null);
            h_DeficiencyStatusFile.put("FileType", null);
            h_DeficiencyStatusFile.put("FileExtension", null);
            h_DeficiencyStatusFile.put("DeficiencyStatusLog_ID", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyStatusFile = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyStatusFile.class, h_DeficiencyStatusFile, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListField = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyListField.put("ID", null);
            h_DeficiencyListField.put("DeficiencyList_ID", null);
            h_DeficiencyListField.put("DeficiencyListField_ID", null);
            h_DeficiencyListField.put("Name", null);
            h_DeficiencyListField.put("DataType", null);
            h_DeficiencyListField.put("System", null);
            h_DeficiencyListField.put("SystemType", null);
            h_DeficiencyListField.put("SystemName", null);
            h_DeficiencyListField.put("SortNumber", null);
            h_DeficiencyListField.put("Deleted", null);
            h_DeficiencyListField.put("Overview", null);
            h_DeficiencyListField.put("Details", null);
            h_DeficiencyListField.put("DefaultValue", null);
            h_DeficiencyListField.put("EntrepreneurVisible", null);
            h_DeficiencyListField.put("EntrepreneurEditable", null);
            h_DeficiencyListField.put("Level2Editable", null);
            h_DeficiencyListField.put("Level3Editable", null);
            h_DeficiencyListField.put("ReuseLastEntry", null);
            h_DeficiencyListField.put("DisableAdd", null);
            h_DeficiencyListField.put("Mandatory", null);
            h_DeficiencyListField.put("EnableTime", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListField = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListField.class, h_DeficiencyListField, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListLocationField = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyListLocationField.put("ID", null);
            h_DeficiencyListLocationField.put("DeficiencyList_ID", null);
            h_DeficiencyListLocationField.put("DeficiencyListField_ID", null);
            h_DeficiencyListLocationField.put("SortNumber", null);
            h_DeficiencyListLocationField.put("Deleted", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListLocationField = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListLocationField.class, h_DeficiencyListLocationField, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListFieldList = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyListFieldList.put("ID", null);
            h_DeficiencyListFieldList.put("UUID", null);
            h_DeficiencyListFieldList.put("DeficiencyField_ID", null);
            h_DeficiencyListFieldList.put("MasterValue", null);
            h_DeficiencyListFieldList.put("Text", null);
            h_DeficiencyListFieldList.put("SortNumber", null);
            h_DeficiencyListFieldList.put("Deleted", null);
            h_DeficiencyListFieldList.put("Color", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListFieldList = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListFieldList.class, h_DeficiencyListFieldList, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListLocationPicture = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyListLocationPicture.put("ID", null);
            h_DeficiencyListLocationPicture.put("Files_ID", null);
            h_DeficiencyListLocationPicture.put("DeficiencyList_ID", null);
            h_DeficiencyListLocationPicture.put("Name", null);
            h_DeficiencyListLocationPicture.put("Width", null);
            h_DeficiencyListLocationPicture.put("Height", null);
            h_DeficiencyListLocationPicture.put("Deleted", null);
            h_DeficiencyListLocationPicture.put("Size", null);
            h_DeficiencyListLocationPicture.put("ThumbnailSize", null);
            h_DeficiencyListLocationPicture.put("ZoomLevelCount", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListLocationPicture = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListLocationPicture.class, h_DeficiencyListLocationPicture, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListLocationSection = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyListLocationSection.put("ID", null);
            h_DeficiencyListLocationSection.put("DeficiencyListLocationPicture_ID", null);
            h_DeficiencyListLocationSection.put("Name", null);
            h_DeficiencyListLocationSection.put("Geometry", null);
            h_DeficiencyListLocationSection.put("X", null);
            h_DeficiencyListLocationSection.put("Y", null);
            h_DeficiencyListLocationSection.put("Width", null);
            h_DeficiencyListLocationSection.put("Height", null);
            h_DeficiencyListLocationSection.put("TimeStamp", null);
            h_DeficiencyListLocationSection.put("ThumbnailSize", null);
            h_DeficiencyListLocationSection.put("Deleted", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListLocationSection = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListLocationSection.class, h_DeficiencyListLocationSection, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListLocationContainer = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyListLocationContainer.put("ID", null);
            h_DeficiencyListLocationContainer.put("DeficiencyList_ID", null);
            h_DeficiencyListLocationContainer.put("DeficiencyListLocationPicture_ID", null);
            h_DeficiencyListLocationContainer.put("DeficiencyListLocationSection_ID", null);
            h_DeficiencyListLocationContainer.put("Deleted", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListLocationContainer = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListLocationContainer.class, h_DeficiencyListLocationContainer, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListLocationContainerField = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyListLocationContainerField.put("ID", null);
            h_DeficiencyListLocationContainerField.put("DeficiencyListFieldList_ID", null);
            h_DeficiencyListLocationContainerField.put("DeficiencyListLocationContainer_ID", null);
            h_DeficiencyListLocationContainerField.put("Deleted", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListLocationContainerField = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListLocationContainerField.class, h_DeficiencyListLocationContainerField, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyEnterprise = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyEnterprise.put("ID", null);
            h_DeficiencyEnterprise.put("DeficiencyList_ID", null);
            h_DeficiencyEnterprise.put("Entrepreneur", null);
            h_DeficiencyEnterprise.put("Enterprise", null);
            h_DeficiencyEnterprise.put("UserRole", null);
            h_DeficiencyEnterprise.put("SortNumber", null);
            h_DeficiencyEnterprise.put("Deleted", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyEnterprise = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyEnterprise.class, h_DeficiencyEnterprise, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListFilter = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyListFilter.put("ID", null);
            h_DeficiencyListFilter.put("DeficiencyList_ID", null);
            h_DeficiencyListFilter.put("Name", null);
            h_DeficiencyListFilter.put("Deleted", null);
            h_DeficiencyListFilter.put("Type", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListFilter = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListFilter.class, h_DeficiencyListFilter, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListFilterItem = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyListFilterItem.put("ID", null);
            h_DeficiencyListFilterItem.put("DeficiencyListFilter_ID", null);
            h_DeficiencyListFilterItem.put("DeficiencyListField_ID", null);
            h_DeficiencyListFilterItem.put("DeficiencyListFieldDatatype", null);
            h_DeficiencyListFilterItem.put("Operator", null);
            h_DeficiencyListFilterItem.put("Value", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListFilterItem = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListFilterItem.class, h_DeficiencyListFilterItem, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyMarker = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyMarker.put("ID", null);
            h_DeficiencyMarker.put("Deficiency_ID", null);
            h_DeficiencyMarker.put("X", null);
            h_DeficiencyMarker.put("Y", null);
            h_DeficiencyMarker.put("Number", null);
            h_DeficiencyMarker.put("Deleted", null);
            h_DeficiencyMarker.put("UUID", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyMarker = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyMarker.class, h_DeficiencyMarker, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyGroup = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyGroup.put("ID", null);
            h_DeficiencyGroup.put("ParentGroup_ID", null);
            h_DeficiencyGroup.put("DeficiencyList_ID", null);
            h_DeficiencyGroup.put("Name", null);
            h_DeficiencyGroup.put("CompanyName", null);
            h_DeficiencyGroup.put("Level", null);
            h_DeficiencyGroup.put("UserRole", null);
            h_DeficiencyGroup.put("Deleted", null);
            h_DeficiencyGroup.put("SortNumber", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyGroup = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyGroup.class, h_DeficiencyGroup, 6);

            // The "Extra_table" element is read into TB_Constants and carries only ElementsCount.
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_TB_Constants = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_TB_Constants.put("ElementsCount", null);

            JsonStreamingProcessor.JsonHierarchy jh_TB_Constants = new JsonStreamingProcessor.JsonHierarchy(TB_Constants.class, h_TB_Constants, 6);

            // The root of the response mixes scalar keys, which have null values, with table keys
            // that map to the child hierarchies built above. A table is only picked up if its key
            // appears here.
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListValues = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyListValues.put("outdated", null);
            h_DeficiencyListValues.put("MaxTS", null);
            h_DeficiencyListValues.put("DefinitionsTS", null);
            h_DeficiencyListValues.put("DeficiencyOriginalCount", null);
            // The key names here are the server's JSON names. They are not the local class names,
            // for example "dl_field_table" maps to TB_DeficiencyListField.
            h_DeficiencyListValues.put("Extra_table", jh_TB_Constants);
            h_DeficiencyListValues.put("Deficiency_table", jh_Deficiency);
            h_DeficiencyListValues.put("DeficiencyFile_table", jh_DeficiencyFile);
            h_DeficiencyListValues.put("DeficiencyStatusLog_table", jh_DeficiencyStatusLog);
            h_DeficiencyListValues.put("DeficiencyStatusFile_table", jh_DeficiencyStatusFile);
            h_DeficiencyListValues.put("dl_field_table", jh_DeficiencyListField);
            h_DeficiencyListValues.put("dl_location_field_table", jh_DeficiencyListLocationField);
            h_DeficiencyListValues.put("dl_field_list_table", jh_DeficiencyListFieldList);
            h_DeficiencyListValues.put("dl_location_picture_table", jh_DeficiencyListLocationPicture);
            h_DeficiencyListValues.put("dl_location_section_table", jh_DeficiencyListLocationSection);
            h_DeficiencyListValues.put("dl_location_container_table", jh_DeficiencyListLocationContainer);
            h_DeficiencyListValues.put("dl_location_container_field_table", jh_DeficiencyListLocationContainerField);
            h_DeficiencyListValues.put("dl_enterprise_table", jh_DeficiencyEnterprise);
            h_DeficiencyListValues.put("dl_filter_table", jh_DeficiencyListFilter);
            h_DeficiencyListValues.put("dl_filter_item_table", jh_DeficiencyListFilterItem);
            h_DeficiencyListValues.put("dl_deficiency_marker_table", jh_DeficiencyMarker);
            h_DeficiencyListValues.put("dl_group_table", jh_DeficiencyGroup);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListValues = new JsonStreamingProcessor.JsonHierarchy(h_DeficiencyListValues, 6);

            try {
                // Every row written while parsing, plus the timestamp update, belongs to this one
                // transaction. Nothing is kept unless setTransactionSuccessful is reached.
                db.beginTransaction();

                HashMap<String, Object> processorParams = new HashMap<>();
                processorParams.put("DeficiencyList_ID", deficiencyListId);

                // Parsing is timed only for the log line below.
                long starttime = (new Date()).getTime();
                processor = new JsonStreamingProcessor(context, processorParams, db, onProgressListener);
                status = processor.processJSON(is, jh_DeficiencyListValues, db);
                long endtime = (new Date()).getTime();
                // The division is done on longs before the cast, so 2500 ms is logged as 2.0 sec.
                double diff = (double) ((endtime - starttime) / 1000);
                Log.e("DeficiencyListSynchronization", "Execution time: " + String.valueOf(diff) + " sec");

                // Only status 2 from the processor leads to any commit. Any other value is
                // returned as it is, and the parsed rows are rolled back.
                if (status == 2) {
                    // When the processor does not report the data as outdated, the parsed rows are
                    // kept and the stored timestamps are moved forward.
                    if (!processor.isOutdated()) {
                        String definitionsTimeStamp = processor.getDefinitionsTimeStamp();
                        String valuesTimeStamp = processor.getValuesTimeStamp();

                        TB_DeficiencyList deficiencyList = new TB_DeficiencyList();
                        // ID selects which row doUpdate changes. Only the timestamp columns set
                        // below are written.
                        deficiencyList.setValue("ID", deficiencyListId);
                        // A timestamp the processor did not report stays at its stored value, so
                        // the next incremental request starts from the same point.
                        if (definitionsTimeStamp != null) {
                            deficiencyList.setValue("DefinitionsTimestamp", definitionsTimeStamp);
                        }
                        if (valuesTimeStamp != null) {
                            deficiencyList.setValue("ValuesTimestamp", valuesTimeStamp);
                        }
                        deficiencyList.doUpdate(db);

                        // A successful sync with no changed rows still commits and still stores
                        // the timestamps, but it reports 4 instead of 2.
                        if (!processor.receivedChanges()) {
                            status = 4;
                        }

                        db.setTransactionSuccessful();
                    } else {
                        // An outdated response discards what was just parsed. The definitions are
                        // synchronized first, and then the values are fetched again.
                        status = 8;

                        // definition/field values
                        DeficiencyListDefinitionsSynchronizeRunnable deficiencyListDefinitionsSynchronizeRunnable
                                = new DeficiencyListDefinitionsSynchronizeRunnable(server, db, context, 2, -1);
                        deficiencyListDefinitionsSynchronizeRunnable.run();
                        // The definitions result replaces 8. Unless it is 2, that result is
                        // returned and the outer transaction rolls back.
                        status = deficiencyListDefinitionsSynchronizeRunnable.getStatus();

                        // The values are fetched again only after the definitions succeeded, so
                        // the refetch parses against the new definitions.
                        if (status == 2) {
                            DeficiencyListValuesSynchronizeRunnable deficiencyListValuesSynchronizeRunnable
                                    = new DeficiencyListValuesSynchronizeRunnable(server, db, deficiencyListId, deficiencyListType, deficiencyIDs, false, context, onProgressListener);
                            deficiencyListValuesSynchronizeRunnable.run();
                            // The caller sees the status of the refetch, not this run's own 2.
                            status = deficiencyListValuesSynchronizeRunnable.getStatus();
                            // Marks the outer transaction, which still wraps everything the nested
                            // run wrote.
                            db.setTransactionSuccessful();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while parsing or storing becomes status 1, and the transaction
                // rolls back in finally.
                status = 1;
                e.printStackTrace();
            } finally {
                // This always closes the transaction opened above. Without
                // setTransactionSuccessful, every row written since beginTransaction is rolled
                // back.
                db.endTransaction();
            }

        }
    }
}
