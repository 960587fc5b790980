package dk.brivelia.app.desktop.general;

import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.SparseArray;

import androidx.fragment.app.FragmentManager;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.TB_SafetyRound;
import dk.brivelia.app.desktop.database.TB_SafetyRoundDrawing;
import dk.brivelia.app.desktop.database.TB_SafetyRoundDrawingArea;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMarker;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureAttachment;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasurePoint;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureStatusLog;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureStatusLogAttachment;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureTrade;
import dk.brivelia.app.desktop.database.TB_SafetyRoundProject;
import dk.brivelia.app.desktop.database.TB_SafetyRoundTrade;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.database.TB_UUIDStorage;
import dk.brivelia.app.desktop.database.entity.SafetyRound;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMarker;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasureAttachment;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasureStatusLog;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasureStatusLogAttachment;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasureTrade;
import dk.brivelia.app.desktop.database.entity.SafetyRoundProject;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.SynchronizationHelper;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.ProgressPublisher;
import dk.brivelia.general.async.ProgressTracker;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.SynchronizeBackgroundRunnable;
import dk.brivelia.general.asynctask.UploadTask;
import dk.brivelia.general.communication.GetHttpClient;
import dk.brivelia.general.communication.MultipartHttpClient;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SafetyRoundSynchronization {

    /**
     * Used by the Log.e calls in SafetyRoundDataSynchronizeRunnable and
     * SafetyRoundSynchronizeRunnable; the upload runnable declares its own TAG, which shadows this
     * one inside that class.
     */
    private final static String TAG = "SafetyRoundSynchronization";


    //Diese Klasse lädt die safety rounds zum server hoch
    public static class SafetyRoundNewInspectionSynchronizeRunnable extends SynchronizeBackgroundRunnable {
        /**
         * Uploads each listed round with its measures, then uploads every task measure of the
         * project as a separate request, all through one MultipartHttpClient per round. Its own
         * TAG shadows the outer one, so server-request log lines written from run() carry this
         * class's name.
         */
        private final static String TAG = "SafetyRoundNewInspectionSynchronizeRunnable";

        private SQLiteDatabase db;
        private android.content.Context context;
        private String server;
        /**
         * A negative value makes the constructor start listening with a null project. The same
         * value loads the SafetyRoundProject at the start of run() and is passed to the follow-up
         * data sync.
         */
        private Integer srProjectID;
        /**
         * Processed in list order. Each ID is a key of srMap, a progress key in the
         * synchronization state and the server ID matched by the final UPDATE of the round's sync
         * status.
         */
        private List<Integer> safetyRoundIDs;

        private NotificationManager notificationManager;
        private Notification resultNotification;

        /**
         * Obtained through ModuleSynchronizationState.getInstance and shared by all rounds of one
         * run. Progress is reported with the positive round or task ID. Failure is reported with
         * the negated ID, and success with both the negated and the positive ID.
         */
        private ModuleSynchronizationState synchronizationState;

        /**
         * Set to true when any round ends with a status other than 2 and never set back to false,
         * so after run() it tells whether at least one round did not finish with status 2.
         */
        private boolean isFailed;
        private Integer failedInspectionsCounter = 0;
        private Integer inspectionsCounter = 0;

        /**
         * Filled in the constructor with one SafetyRound per ID, so these entity loads happen when
         * the runnable is built, on the constructing thread, not when run() executes.
         */
        private HashMap<Integer, SafetyRound> srMap;

        /**
         * Form-field names of the round-create request. The project ID and values timestamp are
         * also copied into every per-task request, so both requests identify the same project
         * state.
         */
        private final static String JSON_COL_SR_PROJECT_ID = "sr_project_id";
        private final static String JSON_COL_SR_PROJECT_TIMESTAMP = "sr_project_mdf";
        private final static String JSON_COL_SR_ID = "sr_id";
        private final static String JSON_COL_SR_UUID = "uuid";
        private final static String JSON_COL_SR_NAME = "Name";
        private final static String JSON_COL_SR_PARTICIPANTS = "Participants";
        private final static String JSON_COL_SR_INSPECTION_DATE = "InspectionDate";
        private final static String JSON_COL_SR_DRAFT = "Draft";
        /**
         * These suffixes match the literal suffixes run() appends to per-measure keys. MP, STATUS,
         * S_COMMENT and TASK_ID are sent with a task_ prefix only in the per-task request.
         */
        private final static String JSON_COL_SR_MEASURE_MP = "measure_point";
        private final static String JSON_COL_SR_MEASURE_LEVEL = "level";
        private final static String JSON_COL_SR_MEASURE_COMMENT = "comment";
        private final static String JSON_COL_SR_MEASURE_DEADLINE = "deadline";
        private final static String JSON_COL_SR_MEASURE_STATUS = "status";
        private final static String JSON_COL_SR_MEASURE_S_COMMENT = "status_comment";
        private final static String JSON_COL_SR_MEASURE_TRADE = "trade";
        private final static String JSON_COL_SR_MEASURE_MARKER = "marker";
        private final static String JSON_COL_SR_MEASURE_DRAWING = "drawing";
        private final static String JSON_COL_SR_MEASURE_FILE = "file";
        private final static String JSON_COL_SR_MEASURE_TCS = "taskcs";
        private final static String JSON_COL_SR_TASK = "task";
        private final static String JSON_COL_SR_TASK_ID = "id";
        private final static String JSON_COL_SR_TASK_STATUS_FILE = "status_file";

        /**
         * Column names read from the reply when the mapped status is 7. The two attachment table
         * names and the outdated flag become root columns for JsonStreamingProcessor, and Files_ID
         * and Name are the fields kept per attachment row.
         */
        public final static String JSON_COL_RESPONSE_OUTDATED = "outdated";
        public final static String JSON_COL_RESPONSE_SRA_TABLE = "SafetyRoundMeasureAttachment_table";
        public final static String JSON_COL_RESPONSE_SRA_FILES_ID = "Files_ID";
        public final static String JSON_COL_RESPONSE_SRA_NAME = "Name";
        public final static String JSON_COL_RESPONSE_SRLA_TABLE = "SafetyRoundStatusLogAttachment_table";


        /**
         * Construction already has side effects: it starts listening in the shared synchronization
         * state and reads every listed round from the database. Callers should therefore build
         * this object only when a run is really going to follow.
         */
        public SafetyRoundNewInspectionSynchronizeRunnable(String server, SQLiteDatabase db, android.content.Context context,
                Integer srProjectID, List<Integer> safetyRoundIDs, NotificationManager notificationManager, Notification resultNotification) {
            super();
            this.server = server;
            this.db = db;
            this.context = context;
            this.srProjectID = srProjectID;
            this.safetyRoundIDs = safetyRoundIDs;
            this.notificationManager = notificationManager;
            this.resultNotification = resultNotification;

            this.synchronizationState = ModuleSynchronizationState.getInstance(db, context);

            // The ternary hands a negative project ID over as null: for example -1 becomes null
            // while 12 stays 12.
            synchronizationState.startListening(SynchronizationHelper.SynchronizationModule.SAFETY_ROUND, srProjectID >= 0 ? srProjectID : null);

            srMap = new HashMap<>();
            // Each ID is loaded with new SafetyRound(db).get(id). The placeholder ID is looked up
            // here as well, but run() replaces that entry with an empty SafetyRound before use.
            for (Integer srID : safetyRoundIDs)
                srMap.put(srID, (SafetyRound) new SafetyRound(db).get(srID));
        }

        public boolean isFailed() {
            return isFailed;
        }


        public int getFailedCount() {
            return failedInspectionsCounter;
        }


        /**
         * For each round ID in order, builds the create request from the round, its own measures
         * and the project's task measures. It posts that request, then posts one request per task
         * measure, parses the last reply inside a transaction when the mapped status is 7, and
         * finally writes the round's sync status. localSyncStatus is switched to
         * SYNCHRONIZATION_SUMMARY_INIT_FAILED by any failed post and is never reset between
         * rounds, so later summary updates still report that failure.
         */
        @Override
        public void run() {

            ModuleSynchronizationState.SynchronizationStatus localSyncStatus =
                    ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED;

            // Every request goes to the same endpoint; the "cmd" field selects the operation on
            // the server.
            final String safetyRoundImportURL = "https://" + server + "/mc";

            // Holds the latest reply stream. When task measures exist, each task post overwrites
            // it, so the stream parsed at status 7 is the reply to the last request sent, not to
            // the round post.
            InputStream result = null;


            // Loaded once for all rounds. Its ID and values timestamp go into every request, and
            // its access type is passed to the task query.
            SafetyRoundProject sp = (SafetyRoundProject) new SafetyRoundProject(db).get(srProjectID);

            for (Integer srID : safetyRoundIDs) {
                // update adapter immediately
                synchronizationState.updateAdapterStatus(srID, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_IN_PROGRESS);

                SafetyRound sr = srMap.get(srID);

                if (srID == 2147483642)    // placeholder ID for a new safety round
                    sr = new SafetyRound(db);

                // Only rounds whose sync status is null or 1 are uploaded. Any other value skips
                // this round after calling finish(), and later IDs in the list are still
                // processed.
                if (sr.getSyncStatus() != null && sr.getSyncStatus() != 1) {
                    // A skipped round still gets its finish() call, just like a round that runs to
                    // the end of the loop body.
                    synchronizationState.finish();
                    continue;
                }

                // LinkedHashMap keeps insertion order, so the posted fields appear as they are
                // put: cmd, sessionkey, project fields, round fields, then measure, trade, marker
                // and file fields.
                LinkedHashMap<String, Object> dataToSend = new LinkedHashMap<>();
                dataToSend.put("cmd",
                        "mobile.safetyround.create");
                dataToSend.put("sessionkey",
                        TB_Session.getSessionKey(db));

                // Holds only the fields common to every task post (cmd, sessionkey, project ID and
                // timestamp). It is merged into each per-task map after that task's own fields.
                LinkedHashMap<String, Object> taskDataToSend = new LinkedHashMap<>();
                taskDataToSend.put("cmd",
                        "mobile.safetyround.task.create");
                taskDataToSend.put("sessionkey",
                        TB_Session.getSessionKey(db));

                dataToSend.put(JSON_COL_SR_PROJECT_ID, sp.getID());
                dataToSend.put(JSON_COL_SR_PROJECT_TIMESTAMP, sp.getValuesTimestamp());

                taskDataToSend.put(JSON_COL_SR_PROJECT_ID, sp.getID());
                taskDataToSend.put(JSON_COL_SR_PROJECT_TIMESTAMP, sp.getValuesTimestamp());

                // Both maps are keyed by task measure ID and get their entries together in the
                // first pass. The first holds the task's scalar, trade and marker fields, and the
                // second holds its file parts. The second pass and the per-task loop rely on both
                // entries already existing.
                HashMap<Integer, LinkedHashMap<String, Object>> taskDataToSendPerMeasure = new HashMap<Integer, LinkedHashMap<String, Object>>();
                HashMap<Integer, LinkedHashMap<String, Object>> taskFileDataToSendPerMeasure = new HashMap<Integer, LinkedHashMap<String, Object>>();


                // The UUID is resolved through TB_UUIDStorage from the stored ID; a round without
                // a storage ID is sent without a uuid field.
                if (sr.getUuidStorageID() != null)
                    dataToSend.put(JSON_COL_SR_UUID, TB_UUIDStorage.getUUID(db, sr.getUuidStorageID()));

                // A round whose ID is null, zero or negative is sent without sr_id. This covers
                // the empty SafetyRound used for the placeholder ID.
                if (sr.getID() != null && sr.getID() > 0)
                    dataToSend.put(JSON_COL_SR_ID, sr.getID());

                if (sr.getName() != null)
                    dataToSend.put(JSON_COL_SR_NAME, sr.getName());

                if (sr.getParticipants() != null)
                    dataToSend.put(JSON_COL_SR_PARTICIPANTS, sr.getParticipants());


                if (sr.getInspectionDate() != null)
                    dataToSend.put(JSON_COL_SR_INSPECTION_DATE, sr.getInspectionDate());

                // The Boolean is sent as a number: true becomes 1, false becomes 0, and null
                // leaves the field out.
                if (sr.isDraft() != null)
                    dataToSend.put(JSON_COL_SR_DRAFT, sr.isDraft() ? 1 : 0);

                // The tasks are read for the whole project, not for srID, so the same task
                // measures are collected and posted again for every round in the list. The values
                // 4 and true are passed to the query as they stand.
                List<SafetyRoundMeasure> tasks = TB_SafetyRoundMeasure.getTasks(db, sp.getID(),
                        4, sp.getAccessType(), true);

                // Lets the per-task loop get back the SafetyRoundMeasure entity from the ID that
                // keys taskDataToSendPerMeasure.
                HashMap<Integer, SafetyRoundMeasure> taskMap = new HashMap<>();
                for (SafetyRoundMeasure measure : tasks)
                    taskMap.put(measure.getID(), measure);

                // The SparseArray key under which the project's tasks are stored next to the
                // round's own measure groups. The put below replaces any group getMeasures may
                // already have stored under -1.
                Integer TASKCODE = -1;

                // Gathers every measure ID from the round's groups and from the tasks. Its
                // comma-joined text drives the bulk trade, attachment and marker lookups and the
                // later deleteCascade.
                List<Integer> measureIDs = new LinkedList<>();

                // SparseArray iterates keys in ascending order. Each group key becomes the
                // placeholder prefix of its measures' field names, except for the task group.
                SparseArray<List<SafetyRoundMeasure>> allMeasures = TB_SafetyRoundMeasure.getMeasures(db, srID);


                allMeasures.put(TASKCODE, tasks);

				/* Write Safety Round Measures */
                for (int i = 0; i < allMeasures.size(); i++) {

                    // The first pass writes scalar fields under keys of the form
                    // <placeholder>_<order>_<field>. The placeholder is the group key for round
                    // measures and the measure's own ID for tasks. For example, a measure in group
                    // 7 with order number 3 and action level 2 adds "7_3_level" = 2 to dataToSend,
                    // while task 55 with order 1 adds "55_1_level" to its own map.
                    Integer activePlaceholder = -1;
                    LinkedHashMap<String, Object> activeObject = new LinkedHashMap<>();
                    Integer currentKey = allMeasures.keyAt(i);

                    for (SafetyRoundMeasure measure : allMeasures.valueAt(i)) {
                        Integer measureID = measure.getID();
                        Integer orderNumber = measure.getOrderNumber();

                        activePlaceholder = currentKey;

                        if (currentKey.equals(TASKCODE)) {
                            activePlaceholder = measureID;

                            // A fresh pair of maps is created per task ID; if the same task ID
                            // appeared twice, the second occurrence would replace the maps and
                            // drop the fields written for the first.
                            taskDataToSendPerMeasure.put(measureID, new LinkedHashMap<String, Object>());
                            taskFileDataToSendPerMeasure.put(measureID, new LinkedHashMap<String, Object>());
                            activeObject = taskDataToSendPerMeasure.get(measureID);
                        } else
                            activeObject = dataToSend;


                        if (measure.getActionLevel() != null)
                            activeObject.put("" + activePlaceholder + "_" +
                                    orderNumber + "_level", measure.getActionLevel());

                        if (measure.getComment() != null)
                            activeObject.put("" + activePlaceholder + "_" +
                                    orderNumber + "_comment", measure.getComment());

                        if (measure.getDeadline() != null)
                            activeObject.put("" + activePlaceholder + "_" +
                                    orderNumber + "_deadline", measure.getDeadline());

                        if (measure.getTaskConvertStatus() != null)
                            activeObject.put("" + activePlaceholder + "_" +
                                    orderNumber + "_taskcs", measure.getTaskConvertStatus());

                        // Each measure's UUID is looked up individually and sent under the same
                        // key pattern with the _uuid suffix.
                        if (measure.getUuidStorageID() != null) {
                            String uuid = TB_UUIDStorage.getUUID(db, measure.getUuidStorageID());
                            activeObject.put("" + activePlaceholder + "_" +
                                    orderNumber + "_uuid", uuid);
                        }
                        // IDs from round measures and tasks end up in one list, so the later bulk
                        // queries and the cascade delete cover both kinds.
                        measureIDs.add(measureID);
                    }
                }

                String measureIDsText = SQL.collectionToString(measureIDs, ",");

                // The bulk results are read per measure ID with get(); a measure that has no
                // trades, markers or attachments gets null there, and the matching block below is
                // skipped.
                SparseArray<List<SafetyRoundMeasureTrade>> measureTradesList = TB_SafetyRoundMeasureTrade.getMeasureTradesHash(db, measureIDsText);

                // The values 1 and true are passed to the attachment query as they stand.
                SparseArray<List<SafetyRoundMeasureAttachment>> measureAttachments =
                        TB_SafetyRoundMeasureAttachment.getMeasureAttachments(db, measureIDsText, 1, true);

                SparseArray<List<SafetyRoundMarker>> measureMarker = TB_SafetyRoundMarker.getMeasureMarkers(db, measureIDsText);

                // The second pass walks the groups in the same order as the first pass, so
                // activeObject resolves to the same map: dataToSend for round measures and the
                // task's own map for tasks. It then adds trades, markers and files.
                for (int i = 0; i < allMeasures.size(); i++) {

                    Integer activePlaceholder = -1;
                    LinkedHashMap<String, Object> activeObject = new LinkedHashMap<>();
                    Integer currentKey = allMeasures.keyAt(i);

                    for (SafetyRoundMeasure measure : allMeasures.valueAt(i)) {
                        Integer measureID = measure.getID();
                        Integer orderNumber = measure.getOrderNumber();

                        activePlaceholder = currentKey;

                        if (currentKey.equals(TASKCODE)) {
                            activePlaceholder = measureID;
                            activeObject = taskDataToSendPerMeasure.get(measureID);
                        } else
                            activeObject = dataToSend;


                        // The measure's trade IDs are joined with ";" into a single _trade field.
                        // For trades 4 and 9, "7_3_trade" holds the two IDs separated by a
                        // semicolon.
                        List<Integer> trades = new LinkedList<>();
                        List<SafetyRoundMeasureTrade> measTrades = measureTradesList.get(measureID);

                        if (measTrades != null) {
                            for (SafetyRoundMeasureTrade trade : measTrades) {
                                trades.add(trade.getSafetyRoundTradeID());
                            }
                            String tradesString = SQL.collectionToString(trades, ";");
                            activeObject.put("" + activePlaceholder + "_" +
                                    orderNumber + "_trade", tradesString);
                        }

                        // drawingID starts at 0 and is overwritten per marker, so only the drawing
                        // of the last marker in the list is sent, even when markers point to
                        // different drawings. Each marker is encoded as "x,y_id_uuid": X 120, Y 45
                        // and ID 9 give "120,45_9_" followed by the UUID.
                        List<String> markerList = new LinkedList<>();
                        Integer drawingID = 0;
                        List<SafetyRoundMarker> srmarkerList = measureMarker.get(measureID);

                        if (srmarkerList != null) {
                            for (SafetyRoundMarker marker : srmarkerList) {
                                String uuid = TB_UUIDStorage.getUUID(db, marker.getUuidStorageID());
                                drawingID = marker.getDrawingID();
                                markerList.add(marker.getX() + "," + marker.getY() + "_" + marker.getID() + "_" + uuid);
                            }
                            String markersString = SQL.collectionToString(markerList, ";");
                            activeObject.put("" + activePlaceholder + "_" +
                                    orderNumber + "_marker", markersString);
                            activeObject.put("" + activePlaceholder + "_" +
                                    orderNumber + "_drawing", drawingID);
                        }


                        // write files!!!
                        PictureStorageManager psm = PictureStorageManager.getInstance(context);
                        HashMap<String, File> removedFiles = new HashMap<>();

                        // Each attachment's local path is built from the project ID, its files ID
                        // and the value 22. Only these paths are checked on disk.
                        List<SafetyRoundMeasureAttachment> attList = measureAttachments.get(measureID);
                        if (attList != null) {

                            for (SafetyRoundMeasureAttachment attachment : attList) {
                                String filepath = psm.getFullFileName(String.valueOf(sp.getID()),
                                        attachment.getFilesID(), 22);

                                File attachmentFile = new File(filepath);

                                String uuid = TB_UUIDStorage.getUUID(db, attachment.getUuidStorageID());

                                // A deleted attachment sends an empty value under a key ending in
                                // "_x". An existing file is sent as a File object under a key
                                // ending in "_", so the multipart client uploads its content. An
                                // attachment that is neither deleted nor on disk is left out. For
                                // tasks, activeObject is switched to the task's file map with a
                                // task_file_ prefix and stays switched for the rest of this
                                // measure.
                                if (attachment.getDeleted() == true) {
                                    if (currentKey.equals(TASKCODE)) {
                                        activeObject = taskFileDataToSendPerMeasure.get(measureID);
                                        activeObject.put("" + "task_file_"
                                                + attachment.getID() + "_" + uuid + "_x", "");
                                    } else
                                        activeObject.put("" + activePlaceholder + "_" +
                                                orderNumber + "_" + "file_"
                                                + attachment.getID() + "_" + uuid + "_x", "");

                                } else if (attachmentFile.exists()) {
                                    if (currentKey.equals(TASKCODE)) {
                                        activeObject = taskFileDataToSendPerMeasure.get(measureID);
                                        activeObject.put("" + "task_file_"
                                                + attachment.getID() + "_" + uuid + "_", attachmentFile);
                                    } else
                                        activeObject.put("" + activePlaceholder + "_" +
                                                orderNumber + "_" + "file_"
                                                + attachment.getID() + "_" + uuid + "_", attachmentFile);
                                    removedFiles.put(attachmentFile.getPath(), attachmentFile);
                                }
                            }
                        }


                        // The status log of this measure is read for the project; only the first
                        // entry of the returned list is used for status attachments.
                        List<SafetyRoundMeasureStatusLog> logList =
                                TB_SafetyRoundMeasureStatusLog.getStatusLog(db, sp.getID(), measure.getID());


						/* Attach Status Attachment */
                        if (logList.size() > 0) {

                            // Only attachments of that first log entry are read, with the value 1
                            // passed as it stands.
                            List<SafetyRoundMeasureStatusLogAttachment> logAttachs =
                                    TB_SafetyRoundMeasureStatusLogAttachment.getStatusLogAttachments(db, logList.get(0).getID()
                                            , 1);

                            for (SafetyRoundMeasureStatusLogAttachment logAtt : logAttachs) {
                                // Only attachments with a negative files ID are looked for on
                                // disk; for example -3 is checked while 40 is skipped. Only task
                                // measures send the file, as task_status_file_<id>_<uuid>_. For
                                // round measures the file is only recorded in removedFiles.
                                if (logAtt.getFilesID() < 0) {
                                    String filepath = psm.getFullFileName(String.valueOf(sp.getID()),
                                            logAtt.getFilesID(), 22);

                                    File logAttachmentFile = new File(filepath);

                                    String uuid = TB_UUIDStorage.getUUID(db, logAtt.getUuidStorageID());

                                    if (logAttachmentFile.exists()) {
                                        if (currentKey.equals(TASKCODE)) {
                                            activeObject = taskFileDataToSendPerMeasure.get(measureID);
                                            activeObject.put("" + "task_status_file_"
                                                    + logAtt.getID() + "_" + uuid + "_", logAttachmentFile);
                                        }
                                        removedFiles.put(logAttachmentFile.getPath(), logAttachmentFile);
                                    }
                                }
                            }
                        }
                    }

                }

                try {

                    // status is the inherited field and keeps its value from the previous round.
                    // Once it is 1 (for example after a caught exception), every later round skips
                    // all posts, result stays null and the status-7 parse is not entered, so those
                    // rounds end with sync status 2.
                    if (this.status == 1) {
                        result = null;
                    } else {

                        // One client serves the round post, its retry and all task posts.
                        // isStatusOK and getHttpStatusCode after the task loop therefore describe
                        // only the last request sent.
                        MultipartHttpClient client = new MultipartHttpClient(safetyRoundImportURL);

                        ProgressPublisher onProgressPublisher = synchronizationState.getPublisher(srID);
                        // Publishes equal current and maximum values for the round before any
                        // post; 32768 is passed as it stands.
                        onProgressPublisher.publishProgressValue(32768L, 32768L);

                        // No create request is sent for the placeholder ID and result stays null,
                        // but the project's task measures are still posted in the loop below.
                        if (srID == 2147483642) {
                            result = null;
                        } else {
                            result = client.doPost(dataToSend, onProgressPublisher);


                            // The round is cancelled in the shared state and marked failed under
                            // its negated ID before any retry; a later successful retry does not
                            // undo those calls.
                            if (!client.isStatusOK()) {
                                localSyncStatus =
                                        ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUMMARY_INIT_FAILED;

                                synchronizationState.cancelSynchronization(context, srID, localSyncStatus);
                                synchronizationState.updateAdapterStatus(-1 * srID, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_FAILED);

                                // anything but an expired session: give up with the mapped status
                                if (BO_ServerComm.httpStatusToServerComm(client.getHttpStatusCode()) != 5) {
                                    this.status = BO_ServerComm.httpStatusToServerComm(client.getHttpStatusCode());

                                    Log.e(TAG, "Server request log ID: " + client.getServerRequestCode(result) );

                                    return;
                                }


                                // When autoLogin returns -1, status becomes 11 and run() returns.
                                // The remaining IDs are not processed, and neither the sync-status
                                // UPDATE nor finish() runs for this round.
                                if (Login_Activity.autoLogin(db, server, context).longValue() == -1) {
                                    this.status = 11;
                                    return;
                                }
                                // put on an existing key keeps its position in the LinkedHashMap,
                                // so the refreshed session key replaces the old one in place. The
                                // retry passes no progress publisher and its HTTP status is not
                                // checked here; only the mapped status taken after the task loop
                                // reflects it.
                                dataToSend.put("sessionkey",
                                        TB_Session.getSessionKey(db));
                                result = client.doPost(dataToSend, null);


                            }
                        }

                        // taskDataToSendPerMeasure is a HashMap, so tasks are posted in no fixed
                        // order. Each task is marked in progress, rebuilt into its own request,
                        // posted, and marked succeeded.
                        for (Map.Entry<Integer, LinkedHashMap<String, Object>> measureList : taskDataToSendPerMeasure.entrySet()) {
                            Integer measureIdentifier = measureList.getKey();
                            synchronizationState.updateAdapterStatus(measureIdentifier, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_IN_PROGRESS);

                            LinkedHashMap<String, Object> assembledHashMap = measureList.getValue();
                            LinkedHashMap<String, Object> singleSRMeasure = new LinkedHashMap<>();

                            SafetyRoundMeasure currentMeasure = taskMap.get(measureIdentifier);
                            //generate task measure object
                            for (Map.Entry<String, Object> measureObject : assembledHashMap.entrySet()) {
                                // Field keys are rewritten by dropping the first two
                                // underscore-separated parts (task ID and order number) and
                                // prefixing "task_". For example, "55_1_level" is sent as
                                // task_level and "55_1_uuid" as task_uuid.
                                String[] splitPlaceholder = measureObject.getKey().split("_");

                                LinkedList<String> valuesList = new LinkedList<>(Arrays.asList(splitPlaceholder));
                                valuesList.remove(0);
                                valuesList.remove(0);
                                String objectKeyName = "task_" + SQL.collectionToString(valuesList, "_");
                                singleSRMeasure.put(objectKeyName, measureObject.getValue());
                            }

                            //generate object
                            if (currentMeasure.getID() > 0)
                                singleSRMeasure.put("task_" + JSON_COL_SR_TASK_ID, currentMeasure.getID());
                            if (currentMeasure.getStatus() != null)
                                singleSRMeasure.put("task_" + JSON_COL_SR_MEASURE_STATUS, currentMeasure.getStatus());
                            if (currentMeasure.getStatusComment() != null)
                                singleSRMeasure.put("task_" + JSON_COL_SR_MEASURE_S_COMMENT, currentMeasure.getStatusComment());
                            if (currentMeasure.getSafetyRoundMeasurePointID() != null)
                                singleSRMeasure.put("task_" + JSON_COL_SR_MEASURE_MP, currentMeasure.getSafetyRoundMeasurePointID());

                            // The file parts are added after the rewritten fields. The common
                            // fields come last, so cmd and sessionkey follow the measure data, and
                            // any key shared with taskDataToSend takes the common value.
                            singleSRMeasure.putAll(taskFileDataToSendPerMeasure.get(currentMeasure.getID()));

                            singleSRMeasure.putAll(taskDataToSend);

                            // Progress for each task post is published under the task's own ID,
                            // not the round's.
                            result = client.doPost(singleSRMeasure, synchronizationState.getPublisher(measureIdentifier));

                            // The failure handling follows the round post: the task is cancelled
                            // and marked failed under its negated ID. Only a mapped status of 5
                            // leads to autoLogin and one retry.
                            if (!client.isStatusOK()) {
                                localSyncStatus =
                                        ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUMMARY_INIT_FAILED;

                                synchronizationState.cancelSynchronization(context, measureIdentifier, localSyncStatus);
                                synchronizationState.updateAdapterStatus(-1 * measureIdentifier, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_FAILED);

                                // anything but an expired session: give up with the mapped status
                                if (BO_ServerComm.httpStatusToServerComm(client.getHttpStatusCode()) != 5) {
                                    this.status = BO_ServerComm.httpStatusToServerComm(client.getHttpStatusCode());
                                    Log.e(TAG, "Server request log ID: " + client.getServerRequestCode(result));

                                    return;
                                }


                                if (Login_Activity.autoLogin(db, server, context).longValue() == -1) {
                                    this.status = 11;
                                    return;
                                }
                                // taskDataToSend gets the new session key and is merged again, so
                                // the retried task request carries it. The retry's result is not
                                // checked before the task is marked succeeded below.
                                dataToSend.put("sessionkey",
                                        TB_Session.getSessionKey(db));
                                taskDataToSend.put("sessionkey",
                                        TB_Session.getSessionKey(db));
                                singleSRMeasure.putAll(taskDataToSend);
                                result = client.doPost(singleSRMeasure, null);
                            }

                            // Each task reaches this point after its post or retry, and is marked
                            // succeeded under both its negated and its positive ID.
                            synchronizationState.updateAdapterStatus(-1 * measureIdentifier, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED);
                            synchronizationState.updateAdapterStatus(measureIdentifier, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED);
                        }

                        // The round's status comes from the last request's HTTP code. Only a
                        // mapped 7 leads into the reply parsing below; any other value goes
                        // straight to the sync-status update.
                        this.status = BO_ServerComm.httpStatusToServerComm(client.getHttpStatusCode());
                    }

                } catch (NullPointerException e) {
                    // A NullPointerException anywhere while building or posting sets status 6,
                    // which later maps to sync status 4. Any other exception sets 1. In both cases
                    // the loop continues with the parse block and the summary update.
                    e.printStackTrace();
                    this.status = 6;
                } catch (Exception e) {
                    e.printStackTrace();
                    this.status = 1;
                }


                // The transaction is begun even when the status is not 7. It is only marked
                // successful on the full success path, so every other outcome, including the
                // return for outdated data, rolls back in the finally block.
                try {
                    db.beginTransaction();
                    JsonStreamingProcessor jp = new JsonStreamingProcessor(context);

                    if (this.status == 7) {
                        // The root of the reply holds the two attachment tables, each read with
                        // Files_ID and Name into the measure-attachment and status-log-attachment
                        // tables, plus the outdated flag. The value 27 is passed as it stands.
                        HashMap<String, JsonStreamingProcessor.JsonHierarchy> sraTableColumns = new HashMap<>();
                        sraTableColumns.put(JSON_COL_RESPONSE_SRA_FILES_ID, null);
                        sraTableColumns.put(JSON_COL_RESPONSE_SRA_NAME, null);
                        JsonStreamingProcessor.JsonHierarchy attHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_SafetyRoundMeasureAttachment.class, sraTableColumns, 27);

                        HashMap<String, JsonStreamingProcessor.JsonHierarchy> sraslTableColumns = new HashMap<>();
                        sraslTableColumns.put(JSON_COL_RESPONSE_SRA_FILES_ID, null);
                        sraslTableColumns.put(JSON_COL_RESPONSE_SRA_NAME, null);
                        JsonStreamingProcessor.JsonHierarchy sraslHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_SafetyRoundMeasureStatusLogAttachment.class, sraslTableColumns, 27);

                        HashMap<String, JsonStreamingProcessor.JsonHierarchy> rootColumns = new HashMap<>();
                        rootColumns.put(JSON_COL_RESPONSE_SRA_TABLE, attHierarchy);
                        rootColumns.put(JSON_COL_RESPONSE_SRLA_TABLE, sraslHierarchy);
                        rootColumns.put(JSON_COL_RESPONSE_OUTDATED, null);

                        JsonStreamingProcessor.JsonHierarchy rootHierarchy = new JsonStreamingProcessor.JsonHierarchy(null, rootColumns
                                , 27);

                        // The HTTP-derived status is replaced by the processor's result; only a
                        // result of 2 continues to the rename, delete and re-read steps.
                        this.status = jp.processJSON(result, rootHierarchy, db);


                        // outdated data: stop here without updating the sync status
                        if (jp.isOutdated()) {
                            this.status = 8;
                            return;
                        }

                        if (this.status == 2) {

                            synchronizationState.updateAdapterStatus(srID * -1, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED);
                            synchronizationState.updateAdapterStatus(srID, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED);

							/* Update Pictures */
                            HashMap<String, Integer> files = jp.getFilesHash();
                            PictureStorageManager psm = PictureStorageManager.getInstance(context);

                            // The rename source paths are built from this folder; renameTo returns
                            // false when a file is missing and that result is ignored, so missing
                            // files are silently skipped.
                            String picturesPath = Storage.getRootFolder(context).getPath()
                                    + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/SafetyRound/"
                                    + sp.getID() + "/";


                            // change file names
                            try {
                                for (Map.Entry<String, Integer> entryC : files.entrySet()) {
                                    File downloadedFile = new File(picturesPath + entryC.getKey());
                                    int localID = psm.getTemporaryFileID(entryC.getKey());
                                    downloadedFile.renameTo(new File(psm.getFullFileName(String.valueOf(sp.getID()), entryC.getValue(), 22)));

                                    File temporaryFile = new File(psm.getFullFileName(String.valueOf(sp.getID()), localID, 23));
                                    if (temporaryFile.exists()) {
                                        temporaryFile.renameTo(new File(psm.getFullFileName(String.valueOf(sp.getID()), entryC.getValue(), 23)));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The cascade delete receives the whole list of round IDs together
                            // with this round's measure IDs; the value true is passed as it
                            // stands.
                            String safetyRoundIDsText = SQL.collectionToString(safetyRoundIDs, ",");
                            TB_SafetyRoundMeasure.deleteCascade(db, safetyRoundIDsText, measureIDsText, true);

                            // The data sync runs synchronously on this thread and database while
                            // this transaction is open, so its own begin and end become a nested
                            // transaction. If it does not mark its transaction successful,
                            // SQLiteDatabase rolls back the outer transaction as well at
                            // endTransaction, undoing the delete and the parsed attachment rows.
                            SafetyRoundDataSynchronizeRunnable sdsr = new SafetyRoundDataSynchronizeRunnable(server,
                                    db, context, srProjectID, sp.getValuesTimestamp(), null);
                            sdsr.run();
                            // The round's final status is whatever the data sync returned, so a
                            // round whose upload succeeded still counts as failed if the re-read
                            // fails.
                            this.status = sdsr.getStatus();

                            db.setTransactionSuccessful();
                        }

                    }
                } catch (Exception e) {
                    this.status = 1;
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }

                // Maps the round status to a stored sync status: 2 gives 0, 3 or 6 give 4, and
                // anything else gives 2 and sets isFailed. A caught NullPointerException (status
                // 6) therefore stores 4. Every branch yields a value of at least 0, so the UPDATE
                // always runs.
                Integer summaryResult = -1;
                if (this.status == 2)
                    summaryResult = 0;
                else {
                    if (this.status == 3
                            || this.status == 6)
                        summaryResult = 4;
                    else
                        summaryResult = 2;

                    isFailed = true;
                }

                if (summaryResult >= 0) {
                    // The round row is matched by its server ID, and rows already at sync status 4
                    // are left unchanged. Once a round has stored 4, a later success cannot
                    // overwrite it with 0. Both numbers are ints, so they are written straight
                    // into the SQL text.
                    String sql = "UPDATE " + TB_SafetyRound.TABLENAME + " SET " + TB_SafetyRound.COL_SYNC_STATUS
                            + " = " + summaryResult + " WHERE " + TB_SafetyRound.COL_SERVER_ID + " = " + srID
                            + " AND " + TB_SafetyRound.COL_SYNC_STATUS + " != 4";

                    db.execSQL(sql);
                }

                // The summary reflects localSyncStatus, which covers every failed post of this run
                // so far, not only this round.
                synchronizationState.updateSummaryStatus(context, localSyncStatus);
                synchronizationState.finish();

            }


        }

    }

    /**
     * Asks the server to export one project, sending the project ID and a zip file as a multipart
     * part. run() only sets up the upload through AsyncTaskManager; the result arrives later in
     * onTaskComplete, which also sets status.
     */
    public static class SafetyRoundExportDataSynchronizeRunnable extends SynchronizeBackgroundRunnable implements OnTaskCompleteListener {
        public static final String PARAMETER_SR_PROJECT = "srp_id";
        public static final String PARAMETER_ZIP_FILE = "zip_file";

        private SQLiteDatabase db;
        private android.content.Context context;
        private FragmentManager fm;
        private String server;
        private Integer safetyRoundProjectID;
        private String zipPath;
        /**
         * Receives the final status as its result code with no data bundle, once the upload task
         * has completed.
         */
        private ResultReceiver listener;

        public SafetyRoundExportDataSynchronizeRunnable(String server, FragmentManager fragmentManager, SQLiteDatabase db, android.content.Context context,
                                                        Integer safetyRoundProjectID, String zipFilePath, ResultReceiver listener) {
            super();
            this.server = server;
            this.fm = fragmentManager;
            this.db = db;
            this.context = context;
            this.safetyRoundProjectID = safetyRoundProjectID;
            this.zipPath = zipFilePath;
            this.listener = listener;
        }

        @Override
        public void run() {

            final String importURL = "https://" + server + "/mc";

            LinkedHashMap<String, Object> dataToSend = new LinkedHashMap<>();
            dataToSend.put("cmd",
                    "mobile.safetyround.export");
            dataToSend.put("sessionkey",
                    TB_Session.getSessionKey(db));
            dataToSend.put(PARAMETER_SR_PROJECT, safetyRoundProjectID);
            // The zip is passed as a File object, so the multipart upload sends its content rather
            // than the path string.
            dataToSend.put(PARAMETER_ZIP_FILE, new File(zipPath));


            AsyncTaskManager atm = new AsyncTaskManager(context, fm, this);
            // onTaskComplete acts only on tasks whose tag is 4, the same number passed here; the
            // trailing 2 and the loading message are passed to the task manager as they stand.
            atm.setupUploadTask(new UploadTask(importURL, dataToSend, atm),
                    4, context.getString(R.string.loading_wait),
                    2);

        }

        @Override
        public void onTaskComplete(Object item) {
            // A null task status becomes 1 before it is forwarded, while 2 is forwarded as 2.
            // Tasks with any other tag are ignored and the listener is not called for them.
            Task task = (Task) item;
            Integer status = task.getTaskStatus();

            switch (task.getTaskTag()) {
                case 4:
                    this.status = status == null ? 1 : status;
                    listener.send(this.status, null);
            }
        }
    }

    /**
     * Makes sure every listed measure picture exists on disk, downloading missing ones one at a
     * time on the current thread. Files already present cause no network access.
     */
    public static class SafetyRoundMeasurePicturesLoadRunnable extends SynchronizeBackgroundRunnable {
        /**
         * Each entry is parsed with Integer.valueOf; a non-numeric entry throws, which the catch
         * turns into status 1.
         */
        private List<String> measureFiles;
        private int safetyRoundProjectID;
        private android.content.Context context;

        public SafetyRoundMeasurePicturesLoadRunnable(android.content.Context context, int safetyRoundProjectID, List<String> measureFiles) {
            super();
            this.context = context;
            this.safetyRoundProjectID = safetyRoundProjectID;
            this.measureFiles = measureFiles;
        }

        @Override
        public void run() {

            try {
                //Downloading the pictures of measures

                PictureStorageManager pictureStorageManager = PictureStorageManager.getInstance(context);

                // The application context is cast to DesktopApp to get the database handed to each
                // download; a different application class would throw and end with status 1.
                SQLiteDatabase db = ((DesktopApp) context.getApplicationContext()).getReadableDatabase();

                for (String fileID : measureFiles) {
                    File downloadedPicture = new File(pictureStorageManager.getFullFileName(String.valueOf(safetyRoundProjectID), Integer.valueOf(fileID), 22));

                    // Connectivity is checked only when a file is actually missing. Without a
                    // connection, status becomes 9 and the remaining files are not tried.
                    if (!downloadedPicture.exists()) {
                        boolean isConnected = BO_ServerComm.isConnected(context);

                        if (!isConnected) {
                            status = 9;
                            return;
                        }

                        // The download uses the configured server, the project ID as a string, the
                        // parsed files ID and the value 22. Its outcome is not checked, so status
                        // is set to 2 even if a single download did not produce the file.
                        PictureStorageManager.PictureDownloadRunnable pictureDownloadRunnable =
                                new PictureStorageManager.PictureDownloadRunnable(db, context
                                        , ConfigurationFragment.getServer(context), String.valueOf(safetyRoundProjectID), Integer.valueOf(fileID)
                                        , 22, null);

                        pictureDownloadRunnable.run();
                    }
                }
                this.status = 2;
            } catch (Exception e) {
                e.printStackTrace();
                this.status = 1;
            }
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////////
    // S A F E T Y  R O U N D S     D A T A    S Y N C
	/////////////////////////////////////////////////////////////////////////////////////////////

    public static class SafetyRoundDataSynchronizeRunnable extends SynchronizeBackgroundRunnable {
        /**
         * Reads one project's data tables from the server and writes them in one transaction. On
         * status 2 it also stores the values timestamp found in the reply, so the rows and the
         * timestamp are committed together.
         */
        public static final String JSON_COL_TIMESTAMP = "ts";
        private SQLiteDatabase db;
        private android.content.Context context;
        private String server;
        /**
         * May be null, as in the call from the upload runnable; it is handed unchanged to
         * JsonStreamingProcessor.
         */
        private ProgressTracker onProgressTracker;

        private Integer safetyRoundProjectID;
        /**
         * Sent as sr_project_mdf, with null sent as an empty string.
         */
        private String safetyRoundProjectValuesTS;


        //////////////////////////////////////////
        //  J S O N     C O L   N A M E S       //
		//////////////////////////////////////////
        public static final String BUNDLE_VALUES_OBJECT_COUNT = "object_count";
        public static final String BUNDLE_VALUES_PROCESSED_COUNT = "processed_count";

        /**
         * extra_table is read into TB_Constants with only the elements_count column.
         */
        public static final String JSON_COL_EXTRA_TABLE = "extra_table";
        public static final String JSON_COL_OBJECT_COUNT = "elements_count";

        public static final String JSON_COL_SR_TABLE = "sr_table";
        public static final String JSON_COL_SR_SERVER_ID = "ID";
        public static final String JSON_COL_SR_PROJECT_ID = "SafetyRoundProject_ID";
        public static final String JSON_COL_SR_IS_DRAFT = "IsDraft";
        public static final String JSON_COL_SR_NAME = "Name";
        public static final String JSON_COL_SR_INSPECTION_DATE = "InspectionDate";
        public static final String JSON_COL_SR_PARTICIPANTS = "Participants";
        public static final String JSON_COL_SR_DELETED = "Deleted";
        public static final String JSON_COL_SR_UUID = "UUIDStorage_ID";

        public static final String JSON_COL_SR_DRAWING_TABLE = "sr_drawing_table";
        public static final String JSON_COL_DRAWING_SERVER_ID = "ID";
        public static final String JSON_COL_DRAWING_SAFETYROUND_DRAWING_AREA_ID = "SafetyRoundDrawingArea_ID";
        public static final String JSON_COL_DRAWING_FILES_ID = "Files_ID";
        public static final String JSON_COL_DRAWING_NAME = "Name";
        public static final String JSON_COL_DRAWING_WIDTH = "Width";
        public static final String JSON_COL_DRAWING_HEIGHT = "Height";
        public static final String JSON_COL_DRAWING_ZOOM = "ZoomLevelCount";
        public static final String JSON_COL_DRAWING_IS_IMAGE = "IsImage";
        public static final String JSON_COL_DRAWING_DELETED = "Deleted";

        public static final String JSON_COL_SR_DRAWING_AREA_TABLE = "sr_drawing_area_table";
        public static final String JSON_COL_DRAWING_AREA_SERVER_ID = "ID";
        public static final String JSON_COL_DRAWING_AREA_SAFETYROUND_PROJECT_ID = "SafetyRoundProject_ID";
        public static final String JSON_COL_DRAWING_AREA_NAME = "Name";
        public static final String JSON_COL_DRAWING_AREA_IS_DEFAULT = "IsDefault";
        public static final String JSON_COL_DRAWING_AREA_DELETED = "Deleted";

        public static final String JSON_COL_SR_MEASURE_TABLE = "sr_measure_table";
        public static final String JSON_COL_SR_MEASURE_TRADE_TABLE = "sr_measure_trade_table";
        public static final String JSON_COL_MT_SERVER_ID = "ID";
        public static final String JSON_COL_MT_MEASURE_ID = "SafetyRoundMeasure_ID";
        public static final String JSON_COL_MT_TRADE_ID = "SafetyRoundTrade_ID";
        public static final String JSON_COL_MT_DELETED = "Deleted";

        public static final String JSON_COL_SR_MEASURE_POINT_TABLE = "sr_measure_point_table";
        public static final String JSON_COL_MP_SERVER_ID = "ID";
        public static final String JSON_COL_MP_SAFETYROUND_MEASUREPOINT_ID = "SafetyRoundMeasurePoint_ID";
        public static final String JSON_COL_MP_SAFETYROUND_PROJECT_ID = "SafetyRoundProject_ID";
        public static final String JSON_COL_MP_NAME = "Name";
        public static final String JSON_COL_MP_ORDER_NUMBER = "OrderNumber";
        public static final String JSON_COL_MP_ACTIVE = "Active";
        public static final String JSON_COL_MP_DELETED = "Deleted";

        public static final String JSON_COL_SR_TRADE_TABLE = "sr_trade_table";
        public static final String JSON_COL_TRADE_SERVER_ID = "ID";
        public static final String JSON_COL_TRADE_SAFETYROUND_PROJECT_ID = "SafetyRoundProject_ID";
        public static final String JSON_COL_TRADE_NAME = "Name";
        public static final String JSON_COL_TRADE_CONTRACTOR = "Contractor";
        public static final String JSON_COL_TRADE_DELETED = "Deleted";

        public static final String JSON_COL_SR_STATUSLOG_TABLE = "sr_status_log_table";
        public static final String JSON_COL_SLOG_SERVER_ID = "ID";
        public static final String JSON_COL_SLOG_SR_MEASURE_ID = "SafetyRoundMeasure_ID";
        public static final String JSON_COL_SLOG_CREATE_DATE = "CreateDate";
        public static final String JSON_COL_SLOG_CREATED_BY_USER = "CreatedByUser";
        public static final String JSON_COL_SLOG_CREATED_BY_COMPANY = "CreatedByCompany";
        public static final String JSON_COL_SLOG_STATUS = "Status";
        public static final String JSON_COL_SLOG_COMMENT = "Comment";

        public static final String JSON_COL_SR_STATUSLOG_ATTACHMENTS_TABLE = "sr_status_log_attachments_table";
        public static final String JSON_COL_SLOGA_SERVER_ID = "ID";
        public static final String JSON_COL_SLOGA_SRSL_ID = "SafetyRoundStatusLog_ID";
        public static final String JSON_COL_SLOGA_FILES_ID = "Files_ID";
        public static final String JSON_COL_SLOGA_DELETED = "Deleted";
        public static final String JSON_COL_SLOGA_UUID = "UUIDStorage_ID";

        /**
         * Column names for the sr_measure_table rows; they carry no table prefix of their own and
         * are matched only inside the measure hierarchy.
         */
        public static final String JSON_COL_MEASURE_SERVER_ID = "ID";
        public static final String JSON_COL_MEASURE_SAFETYROUND_MEASUREPOINT_ID = "SafetyRoundMeasurePoint_ID";
        public static final String JSON_COL_MEASURE_SAFETYROUND_ID = "SafetyRound_ID";
        public static final String JSON_COL_MEASURE_ACTION_LEVEL = "ActionLevel";
        public static final String JSON_COL_MEASURE_COMMENT = "Comment";
        public static final String JSON_COL_MEASURE_DEADLINE = "Deadline";
        public static final String JSON_COL_MEASURE_STATUS = "Status";
        public static final String JSON_COL_MEASURE_STATUS_COMMENT = "StatusComment";
        public static final String JSON_COL_MEASURE_SAFETYROUND_PROJECT_ID = "SafetyRoundProject_ID";
        public static final String JSON_COL_MEASURE_TASK_CONVERT_STATUS = "TaskConvertStatus";
        public static final String JSON_COL_MEASURE_DELETED = "Deleted";
        public static final String JSON_COL_MEASURE_UUID = "UUIDStorage_ID";
        public static final String JSON_COL_MEASURE_ORDER_NUMBER = "OrderNumber";
        public static final String JSON_COL_MEASURE_DN = "DN";
        public static final String JSON_COL_MEASURE_TASK_M_ID = "TaskMeasure_ID";
        public static final String JSON_COL_MEASURE_ORIGINAL_M_ID = "OriginalMeasure_ID";

        public static final String JSON_COL_SR_MEASURE_ATTACHMENT_TABLE = "sr_measure_attachment_table";
        public static final String JSON_COL_MA_SERVER_ID = "ID";
        public static final String JSON_COL_MA_SAFETYROUND_MEASURE_ID = "SafetyRoundMeasure_ID";
        public static final String JSON_COL_MA_FILES_ID = "Files_ID";
        public static final String JSON_COL_MA_UUID = "UUIDStorage_ID";
        public static final String JSON_COL_MA_DELETED = "Deleted";

        public static final String JSON_COL_SR_MARKER_TABLE = "sr_marker_table";
        public static final String JSON_COL_SR_MARKER_SERVER_ID = "ID";
        public static final String JSON_COL_SR_MARKER_MEASURE_ID = "SafetyRoundMeasure_ID";
        public static final String JSON_COL_SR_MARKER_DRAWING_ID = "SafetyRoundDrawing_ID";
        public static final String JSON_COL_SR_MARKER_X = "X";
        public static final String JSON_COL_SR_MARKER_Y = "Y";
        public static final String JSON_COL_SR_MARKER_UUID = "UUIDStorage_ID";
        public static final String JSON_COL_SR_MARKER_DELETED = "Deleted";


        public SafetyRoundDataSynchronizeRunnable(String server, SQLiteDatabase db, android.content.Context context,
                                                  Integer safetyRoundProjectID, String safetyRoundProjectValuesTS, ProgressTracker onProgressTracker) {
            super();
            this.server = server;
            this.db = db;
            this.context = context;
            this.onProgressTracker = onProgressTracker;

            this.safetyRoundProjectID = safetyRoundProjectID;
            this.safetyRoundProjectValuesTS = safetyRoundProjectValuesTS;
        }

        /**
         * Issues a GET with the project ID and values timestamp, retries once after an auto-login
         * when the mapped status is 5, and streams the reply through a hierarchy of table
         * definitions. The transaction is committed only when processing returns 2.
         */
        @Override
        public void run() {

            final String importURL = "https://" + server + "/mc";

            // Read once before the request; only the retry path reads the key again after
            // autoLogin has stored a new one.
            String session = TB_Session.getSessionKey(db);

            InputStream result = null;

            //Get Json from server
            LinkedHashMap<String, String> dataToSend = new LinkedHashMap<>();
            dataToSend.put("cmd",
                    "mobile.safetyround.project.data.read");
            dataToSend.put("sessionkey",
                    session);
            dataToSend.put("sr_project_id", String.valueOf(safetyRoundProjectID));

            dataToSend.put("sr_project_mdf", safetyRoundProjectValuesTS == null ? "" : safetyRoundProjectValuesTS);


            GetHttpClient client = new GetHttpClient();
            client.get(importURL, dataToSend);
            result = client.getContentStream();

            // A first failure other than mapped 5 sets the mapped status and returns after logging
            // the server request code. A failed autoLogin sets 11. A failed retry sets the mapped
            // status without logging and without another attempt.
            if (!client.statusOk()) {

                // anything but an expired session: give up with the mapped status
                if (BO_ServerComm.httpStatusToServerComm(client.getStatusCode()) != 5) {
                    this.status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
                    Log.e(TAG, "Server request log ID: " + client.getServerRequestCode(result) );
                    return;
                }

                // in case of token expired
                if (Login_Activity.autoLogin(db, server, context) == -1) {
                    this.status = 11;
                    return;
                }
                dataToSend.put("sessionkey", TB_Session.getSessionKey(db));
                //retry request
                client = new GetHttpClient();
                client.get(importURL, dataToSend);
                result = client.getContentStream();

                if (!client.statusOk()) {
                    this.status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
                    return;
                }
            }

            //Init JSON Processing

            //SR
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> SRColumns = new HashMap<>();
            SRColumns.put(JSON_COL_SR_SERVER_ID, null);
            SRColumns.put(JSON_COL_SR_PROJECT_ID, null);
            SRColumns.put(JSON_COL_SR_IS_DRAFT, null);
            SRColumns.put(JSON_COL_SR_NAME, null);
            SRColumns.put(JSON_COL_SR_INSPECTION_DATE, null);
            SRColumns.put(JSON_COL_SR_PARTICIPANTS, null);
            SRColumns.put(JSON_COL_SR_DELETED, null);
            SRColumns.put(JSON_COL_SR_UUID, null);

            //Drawing
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> DrawingColumns = new HashMap<>();
            DrawingColumns.put(JSON_COL_DRAWING_SERVER_ID, null);
            DrawingColumns.put(JSON_COL_DRAWING_SAFETYROUND_DRAWING_AREA_ID, null);
            DrawingColumns.put(JSON_COL_DRAWING_FILES_ID, null);
            DrawingColumns.put(JSON_COL_DRAWING_NAME, null);
            DrawingColumns.put(JSON_COL_DRAWING_WIDTH, null);
            DrawingColumns.put(JSON_COL_DRAWING_HEIGHT, null);
            DrawingColumns.put(JSON_COL_DRAWING_ZOOM, null);
            DrawingColumns.put(JSON_COL_DRAWING_IS_IMAGE, null);
            DrawingColumns.put(JSON_COL_DRAWING_DELETED, null);

            //Drawing Area
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> DrawingAreaColumns = new HashMap<>();
            DrawingAreaColumns.put(JSON_COL_DRAWING_AREA_SERVER_ID, null);
            DrawingAreaColumns.put(JSON_COL_DRAWING_AREA_SAFETYROUND_PROJECT_ID, null);
            DrawingAreaColumns.put(JSON_COL_DRAWING_AREA_NAME, null);
            DrawingAreaColumns.put(JSON_COL_DRAWING_AREA_IS_DEFAULT, null);
            DrawingAreaColumns.put(JSON_COL_DRAWING_AREA_DELETED, null);

            //Safety Round Measure
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> MeasureColumns = new HashMap<>();
            MeasureColumns.put(JSON_COL_MEASURE_SERVER_ID, null);
            MeasureColumns.put(JSON_COL_MEASURE_SAFETYROUND_MEASUREPOINT_ID, null);
            MeasureColumns.put(JSON_COL_MEASURE_SAFETYROUND_ID, null);
            MeasureColumns.put(JSON_COL_MEASURE_COMMENT, null);
            MeasureColumns.put(JSON_COL_MEASURE_DEADLINE, null);
            MeasureColumns.put(JSON_COL_MEASURE_ACTION_LEVEL, null);
            MeasureColumns.put(JSON_COL_MEASURE_STATUS, null);
            MeasureColumns.put(JSON_COL_MEASURE_STATUS_COMMENT, null);
            MeasureColumns.put(JSON_COL_MEASURE_DELETED, null);
            MeasureColumns.put(JSON_COL_MEASURE_UUID, null);

            MeasureColumns.put(JSON_COL_MEASURE_ORDER_NUMBER, null);
            MeasureColumns.put(JSON_COL_MEASURE_DN, null);
            MeasureColumns.put(JSON_COL_MEASURE_TASK_M_ID, null);
            MeasureColumns.put(JSON_COL_MEASURE_ORIGINAL_M_ID, null);
            MeasureColumns.put(JSON_COL_MEASURE_SAFETYROUND_PROJECT_ID, null);
            MeasureColumns.put(JSON_COL_MEASURE_TASK_CONVERT_STATUS, null);

            //Measure Point
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> MeasurePointColumns = new HashMap<>();
            MeasurePointColumns.put(JSON_COL_MP_SERVER_ID, null);
            MeasurePointColumns.put(JSON_COL_MP_SAFETYROUND_MEASUREPOINT_ID, null);
            MeasurePointColumns.put(JSON_COL_MP_SAFETYROUND_PROJECT_ID, null);
            MeasurePointColumns.put(JSON_COL_MP_NAME, null);
            MeasurePointColumns.put(JSON_COL_MP_ORDER_NUMBER, null);
            MeasurePointColumns.put(JSON_COL_MP_ACTIVE, null);
            MeasurePointColumns.put(JSON_COL_MP_DELETED, null);

            //Measure Attachment
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> MeasureAttachmentColumns = new HashMap<>();
            MeasureAttachmentColumns.put(JSON_COL_MA_SERVER_ID, null);
            MeasureAttachmentColumns.put(JSON_COL_MA_SAFETYROUND_MEASURE_ID, null);
            MeasureAttachmentColumns.put(JSON_COL_MA_FILES_ID, null);
            MeasureAttachmentColumns.put(JSON_COL_MA_DELETED, null);
            MeasureAttachmentColumns.put(JSON_COL_MA_UUID, null);

            //Trades
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> TradeColumns = new HashMap<>();
            TradeColumns.put(JSON_COL_TRADE_SERVER_ID, null);
            TradeColumns.put(JSON_COL_TRADE_SAFETYROUND_PROJECT_ID, null);
            TradeColumns.put(JSON_COL_TRADE_NAME, null);
            TradeColumns.put(JSON_COL_TRADE_CONTRACTOR, null);
            TradeColumns.put(JSON_COL_TRADE_DELETED, null);

            //Status Log
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> StatusLogColumns = new HashMap<>();
            StatusLogColumns.put(JSON_COL_SLOG_SERVER_ID, null);
            StatusLogColumns.put(JSON_COL_SLOG_SR_MEASURE_ID, null);
            StatusLogColumns.put(JSON_COL_SLOG_CREATE_DATE, null);
            StatusLogColumns.put(JSON_COL_SLOG_CREATED_BY_USER, null);
            StatusLogColumns.put(JSON_COL_SLOG_CREATED_BY_COMPANY, null);
            StatusLogColumns.put(JSON_COL_SLOG_STATUS, null);
            StatusLogColumns.put(JSON_COL_SLOG_COMMENT, null);

            //Status Log Attachments
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> StatusLogAttachmentsColumns = new HashMap<>();
            StatusLogAttachmentsColumns.put(JSON_COL_SLOGA_SERVER_ID, null);
            StatusLogAttachmentsColumns.put(JSON_COL_SLOGA_SRSL_ID, null);
            StatusLogAttachmentsColumns.put(JSON_COL_SLOGA_FILES_ID, null);
            StatusLogAttachmentsColumns.put(JSON_COL_SLOGA_DELETED, null);
            StatusLogAttachmentsColumns.put(JSON_COL_SLOGA_UUID, null);

            //SR Measure Trade
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> SRMeasureTradeColumns = new HashMap<>();
            SRMeasureTradeColumns.put(JSON_COL_MT_SERVER_ID, null);
            SRMeasureTradeColumns.put(JSON_COL_MT_MEASURE_ID, null);
            SRMeasureTradeColumns.put(JSON_COL_MT_TRADE_ID, null);
            SRMeasureTradeColumns.put(JSON_COL_MT_DELETED, null);

            //SR Marker
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> SRMarkerColumns = new HashMap<>();
            SRMarkerColumns.put(JSON_COL_SR_MARKER_SERVER_ID, null);
            SRMarkerColumns.put(JSON_COL_SR_MARKER_MEASURE_ID, null);
            SRMarkerColumns.put(JSON_COL_SR_MARKER_DRAWING_ID, null);
            SRMarkerColumns.put(JSON_COL_SR_MARKER_X, null);
            SRMarkerColumns.put(JSON_COL_SR_MARKER_Y, null);
            SRMarkerColumns.put(JSON_COL_SR_MARKER_DELETED, null);
            SRMarkerColumns.put(JSON_COL_SR_MARKER_UUID, null);


            //Constants
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> ExtraColumns = new HashMap<>();
            ExtraColumns.put(JSON_COL_OBJECT_COUNT, null);
            // Every table hierarchy binds its column map to one TB_ class and is given the value
            // 26 as it stands.
            JsonStreamingProcessor.JsonHierarchy extraHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_Constants.class, ExtraColumns,
                    26);


            JsonStreamingProcessor.JsonHierarchy SRHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_SafetyRound.class, SRColumns,
                    26);

            JsonStreamingProcessor.JsonHierarchy DrawingHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_SafetyRoundDrawing.class, DrawingColumns,
                    26);

            JsonStreamingProcessor.JsonHierarchy DrawingAreaHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_SafetyRoundDrawingArea.class, DrawingAreaColumns,
                    26);

            JsonStreamingProcessor.JsonHierarchy MeasureHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_SafetyRoundMeasure.class, MeasureColumns,
                    26);

            JsonStreamingProcessor.JsonHierarchy MeasurePointHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_SafetyRoundMeasurePoint.class, MeasurePointColumns,
                    26);

            JsonStreamingProcessor.JsonHierarchy MeasureAttachmentHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_SafetyRoundMeasureAttachment.class, MeasureAttachmentColumns,
                    26);

            JsonStreamingProcessor.JsonHierarchy TradeHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_SafetyRoundTrade.class, TradeColumns,
                    26);

            JsonStreamingProcessor.JsonHierarchy StatusLogHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_SafetyRoundMeasureStatusLog.class, StatusLogColumns,
                    26);

            JsonStreamingProcessor.JsonHierarchy StatusLogAttachmentsHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_SafetyRoundMeasureStatusLogAttachment.class, StatusLogAttachmentsColumns,
                    26);

            JsonStreamingProcessor.JsonHierarchy MeasureTradeHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_SafetyRoundMeasureTrade.class, SRMeasureTradeColumns,
                    26);

            JsonStreamingProcessor.JsonHierarchy MarkerHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_SafetyRoundMarker.class, SRMarkerColumns,
                    26);


            // The root maps each table name in the reply to its hierarchy; "ts" is a plain root
            // column.
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> RootColumns = new HashMap<>();
            RootColumns.put(JSON_COL_TIMESTAMP, null);
            RootColumns.put(JSON_COL_EXTRA_TABLE, extraHierarchy);
            RootColumns.put(JSON_COL_SR_TABLE, SRHierarchy);
            RootColumns.put(JSON_COL_SR_DRAWING_TABLE, DrawingHierarchy);
            RootColumns.put(JSON_COL_SR_DRAWING_AREA_TABLE, DrawingAreaHierarchy);
            RootColumns.put(JSON_COL_SR_MEASURE_TABLE, MeasureHierarchy);
            RootColumns.put(JSON_COL_SR_MEASURE_POINT_TABLE, MeasurePointHierarchy);
            RootColumns.put(JSON_COL_SR_MEASURE_ATTACHMENT_TABLE, MeasureAttachmentHierarchy);
            RootColumns.put(JSON_COL_SR_TRADE_TABLE, TradeHierarchy);
            RootColumns.put(JSON_COL_SR_STATUSLOG_TABLE, StatusLogHierarchy);
            RootColumns.put(JSON_COL_SR_STATUSLOG_ATTACHMENTS_TABLE, StatusLogAttachmentsHierarchy);
            RootColumns.put(JSON_COL_SR_MEASURE_TRADE_TABLE, MeasureTradeHierarchy);
            RootColumns.put(JSON_COL_SR_MARKER_TABLE, MarkerHierarchy);


            // The root hierarchy is built without a table class, so it holds only the table names
            // and the timestamp.
            JsonStreamingProcessor.JsonHierarchy RootHierarchy = new JsonStreamingProcessor.JsonHierarchy(RootColumns, 26);


            //Process JSON input stream
            try {

                db.beginTransaction();
                JsonStreamingProcessor jp = null;
                // The project ID is handed to the processor under the key "DeficiencyList_ID" as
                // it stands.
                HashMap<String, Object> attachments = new HashMap<>();
                attachments.put("DeficiencyList_ID", safetyRoundProjectID);
                jp = new JsonStreamingProcessor(context, attachments, onProgressTracker);
                this.status = jp.processJSON(result, RootHierarchy, db);

                if (this.status == 2) {
                    // The timestamp is taken from the processor after parsing and stored for the
                    // project before the commit, so a rollback also discards it.
                    String valuesTimestamp = jp.getValuesTimeStamp();
                    TB_SafetyRoundProject.updateValuesTimestamp(db, safetyRoundProjectID, valuesTimestamp);
                    db.setTransactionSuccessful();
                }

            } catch (Exception e) {
                // Any exception during parsing sets status 1; since the transaction was not marked
                // successful, endTransaction rolls back every row written so far.
                this.status = 1;

                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // S A F E T Y  R O U N D S     S Y N Cs
	/////////////////////////////////////////////////////////////////////////////////////////////

    public static class SafetyRoundSynchronizeRunnable extends SynchronizeBackgroundRunnable {
        /**
         * Reads the list of safety-round projects. Each locally known project's definitions
         * timestamp is sent, and the reply is written into the project table in one transaction
         * committed only on status 2.
         */
        private SQLiteDatabase db;
        private android.content.Context context;
        private String server;

        ///////////////////////
        //  JSON COL NAMES   //
		///////////////////////

        public final static String JSON_COL_SR_TABLE = "sr_project_table";
        /**
         * Columns kept for each row of sr_project_table, read into TB_SafetyRoundProject.
         */
        public final static String JSON_COL_SR_PROJECT_ID = "ID";
        public static final String JSON_COL_SR_PROJECT_SN = "SN";
        public static final String JSON_COL_SR_PROJECT_NAME = "Name";
        public static final String JSON_COL_SR_PROJECT_CITY = "City";
        public static final String JSON_COL_SR_PROJECT_COUNTRY = "Country";
        public static final String JSON_COL_SR_PROJECT_CREATION_DATE = "CreationDate";
        public static final String JSON_COL_SR_PROJECT_ACCESS_TYPE = "AccessType";
        public static final String JSON_COL_SR_PROJECT_LAST_LOGIN_DATE = "LastLoginDate";
        public static final String JSON_COL_SR_PROJECT_N_MEASURES = "NumberOfMeasures";
        public static final String JSON_COL_SR_PROJECT_N_DEF_MEASURES = "NumberOfDefaultMeasures";
        public static final String JSON_COL_SR_PROJECT_N_NONE_MEASURES = "NumberOfNoneMeasures";
        public static final String JSON_COL_SR_PROJECT_N_MODERATE_MEASURES = "NumberOfModerateMeasures";
        public static final String JSON_COL_SR_PROJECT_N_SEVERE_MEASURES = "NumberOfSevereMeasures";
        public static final String JSON_COL_SR_PROJECT_N_ACTIVE_TASKS = "NumberOfActiveTasks";
        public static final String JSON_COL_SR_PROJECT_N_TOTAL_MEASURES = "TotalNumberOfMeasures";
        public static final String JSON_COL_SR_PROJECT_N_TOTAL_TASKS = "TotalNumberOfTasks";
        public static final String JSON_COL_SR_PROJECT_TIMESTAMP = "TimeStamp";
        public static final String JSON_COL_SR_PROJECT_DELETED = "Deleted";
        public static final String JSON_COL_SR_PROJECT_FILES_ID = "Files_ID";
        public static final String JSON_COL_SR_PROJECT_CREATED_BY = "CreatedBy";


        public SafetyRoundSynchronizeRunnable(String server, SQLiteDatabase db, android.content.Context context) {
            super();
            this.server = server;
            this.db = db;
            this.context = context;
        }

        @Override
        public void run() {

            final String safetyRoundList = "https://" + server + "/mc";
            InputStream result;
            String session = TB_Session.getSessionKey(db);

            //Get Json from server
            LinkedHashMap<String, String> dataToSend = new LinkedHashMap<>();
            dataToSend.put("cmd",
                    "mobile.safetyround.project.read");
            dataToSend.put("sessionkey",
                    session);


            // Adds one field per local project that has a definitions timestamp, named "p_" plus
            // the project ID: project 12 sends p_12 with its timestamp, and a project without a
            // timestamp sends nothing. The cursor is closed before the network request.
            Cursor cursor = db.rawQuery(TB_SafetyRoundProject.getSafetyRoundProjectListQuery(db), null);

            while (cursor.moveToNext()) {
                SafetyRoundProject srp = (SafetyRoundProject) (new SafetyRoundProject(db)).fetch(cursor);
                if (srp.getDefinitionsTimestamp() != null)
                    dataToSend.put("p_" + srp.getID(), srp.getDefinitionsTimestamp());
            }
            cursor.close();


            GetHttpClient client = new GetHttpClient();
            client.get(safetyRoundList, dataToSend);
            result = client.getContentStream();

            // The same retry rule as the data sync: only a mapped 5 leads to autoLogin and one
            // retry with a new client, and a failed retry sets the mapped status and returns.
            if (!client.statusOk()) {

                // anything but an expired session: give up with the mapped status
                if (BO_ServerComm.httpStatusToServerComm(client.getStatusCode()) != 5) {
                    this.status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
                    Log.e(TAG, "Server request log ID: " + client.getServerRequestCode(result) );
                    return;
                }

                // in case of token expired
                if (Login_Activity.autoLogin(db, server, context) == -1) {
                    this.status = 11;
                    return;
                }
                dataToSend.put("sessionkey", TB_Session.getSessionKey(db));
                //retry request
                client = new GetHttpClient();
                client.get(safetyRoundList, dataToSend);
                result = client.getContentStream();

                if (!client.statusOk()) {
                    this.status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
                    return;
                }
            }

            /////////////////////////////////////////////////////////////////////////////

            //Init JSON Processing
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> srProjectColumns = new HashMap<>();
            srProjectColumns.put(JSON_COL_SR_PROJECT_ID, null);
            srProjectColumns.put(JSON_COL_SR_PROJECT_SN, null);
            srProjectColumns.put(JSON_COL_SR_PROJECT_NAME, null);
            srProjectColumns.put(JSON_COL_SR_PROJECT_CITY, null);
            srProjectColumns.put(JSON_COL_SR_PROJECT_COUNTRY, null);
            srProjectColumns.put(JSON_COL_SR_PROJECT_CREATION_DATE, null);
            srProjectColumns.put(JSON_COL_SR_PROJECT_CREATED_BY, null);
            srProjectColumns.put(JSON_COL_SR_PROJECT_FILES_ID, null);
            srProjectColumns.put(JSON_COL_SR_PROJECT_ACCESS_TYPE, null);
            srProjectColumns.put(JSON_COL_SR_PROJECT_LAST_LOGIN_DATE, null);
            srProjectColumns.put(JSON_COL_SR_PROJECT_N_MEASURES, null);
            srProjectColumns.put(JSON_COL_SR_PROJECT_N_DEF_MEASURES, null);
            srProjectColumns.put(JSON_COL_SR_PROJECT_N_NONE_MEASURES, null);
            srProjectColumns.put(JSON_COL_SR_PROJECT_N_MODERATE_MEASURES, null);
            srProjectColumns.put(JSON_COL_SR_PROJECT_N_SEVERE_MEASURES, null);
            srProjectColumns.put(JSON_COL_SR_PROJECT_N_ACTIVE_TASKS, null);
            srProjectColumns.put(JSON_COL_SR_PROJECT_N_TOTAL_MEASURES, null);
            srProjectColumns.put(JSON_COL_SR_PROJECT_N_TOTAL_TASKS, null);
            srProjectColumns.put(JSON_COL_SR_PROJECT_TIMESTAMP, null);
            srProjectColumns.put(JSON_COL_SR_PROJECT_DELETED, null);

            // The project hierarchy binds the column map to TB_SafetyRoundProject with the value
            // 25 as it stands.
            JsonStreamingProcessor.JsonHierarchy project = new JsonStreamingProcessor.JsonHierarchy(TB_SafetyRoundProject.class,
                    srProjectColumns, 25);


            HashMap<String, JsonStreamingProcessor.JsonHierarchy> ProjectTableColumns = new HashMap<>();
            ProjectTableColumns.put(JSON_COL_SR_TABLE, project);

            // The root only knows sr_project_table, so other tables in the reply have no hierarchy
            // to map them to tables.
            JsonStreamingProcessor.JsonHierarchy srProjectHierarchy
                    = new JsonStreamingProcessor.JsonHierarchy(ProjectTableColumns, 25);


            //Process JSON input stream
            try {
                db.beginTransaction();

                // The processor's result becomes the status; any exception sets 1, and the finally
                // block rolls back unless the status was 2.
                this.status = (new JsonStreamingProcessor(context)).processJSON(result, srProjectHierarchy, db);

                if (this.status == 2)
                    db.setTransactionSuccessful();
            } catch (Exception e) {
                this.status = 1;
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

        }
    }
}
