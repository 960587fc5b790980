/*
 * Runs the client side of the scribble feature's exchange with the server over HTTPS at the
 * server's /mc path. Most nested classes are SynchronizeBackgroundRunnable jobs whose run() builds
 * a parameter map with a cmd and the stored session key, sends it, and leaves the outcome in the
 * inherited status field. Commands that only change server state finish with 7 on an OK response,
 * or otherwise with the code BO_ServerComm maps from the HTTP status. Most commands that return
 * data stream the JSON reply through JsonStreamingProcessor, described by nested JsonHierarchy
 * maps, and write it to SQLite inside a transaction that commits only when processing returns 2.
 * The picture list, markup fetch, snapshot list and upload jobs retry once after
 * Login_Activity.autoLogin when the mapped code is 5, and stop with 11 when that login returns -1.
 */
package dk.brivelia.app.desktop.general;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.TB_ScribbleData;
import dk.brivelia.app.desktop.database.TB_ScribblePicture;
import dk.brivelia.app.desktop.database.TB_ScribbleSnapshot;
import dk.brivelia.app.desktop.database.TB_ScribbleUser;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.entity.PolygonData;
import dk.brivelia.app.desktop.entity.ScribblePicture;
import dk.brivelia.app.desktop.entity.ScribbleUser;
import dk.brivelia.general.async.ProgressPublisher;
import dk.brivelia.general.async.ProgressTracker;
import dk.brivelia.general.asynctask.SynchronizeBackgroundRunnable;
import dk.brivelia.general.communication.GetHttpClient;
import dk.brivelia.general.communication.MultipartHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Holds no state of its own and only namespaces the static nested jobs, so each one can be built
 * with its inputs and run without an outer instance.
 */
public class ScribbleSynchronization {

    /**
     * Drains a caller-supplied list of offline pictures by running the upload job for each one in
     * turn, so uploads happen one after another and never overlap.
     */
    public static class ScribbleSynchronizationRunnable extends SynchronizeBackgroundRunnable {

        private Context context;
        private String server;
        private SQLiteDatabase db;
        /**
         * Read only through its iterator; nothing is removed from this list, only from the
         * database, so the caller's list still holds every item after run.
         */
        private LinkedList<ScribblePicture> itemsToSync;

        private static final String TAG = "ScribbleSynchronizationRunnable";

        public ScribbleSynchronizationRunnable(Context context, String serverUrl, SQLiteDatabase db, LinkedList<ScribblePicture> itemsToSync){
            this.context = context;
            this.server = serverUrl;
            this.db = db;
            this.itemsToSync = itemsToSync;
        }

        @Override
        public void run() {
            Log.i(TAG, "Synchronization started");
            // An empty list runs no upload and leaves status at whatever value it held before.
            Iterator<ScribblePicture> iterator = itemsToSync.iterator();
            while (iterator.hasNext()){
                ScribblePicture item = iterator.next();
                // Each picture's own URL is passed as the file location, and the picture itself as
                // the fallback record; the null tracker means this upload reports progress to no
                // one.
                ScribbleNewScribbleSynchronization thread = new ScribbleNewScribbleSynchronization(server, db, context, item.getUrl(), item, null);
                // run() is called directly rather than on a new thread, so the loop waits for each
                // upload, including any autologin retry, before moving on to the next item.
                thread.run();
                // Overwritten for every item, so after the loop status holds only the last
                // picture's result. The delete below matches on both the picture id and its URL,
                // and any result other than 2 keeps the row queued.
                status = thread.getStatus();
                // Uploaded: out of the queue, or the next network return sends it again
                if (status == 2)
                    db.delete(TB_ScribblePicture.TABLENAME, TB_ScribblePicture.COL_SERVER_ID + " = ? AND " + TB_ScribblePicture.COL_URL + " = ?", new String[]{String.valueOf(item.getId()), item.getUrl()});

            }
        }
    }



    public static class ScribbleRemoveAccess extends SynchronizeBackgroundRunnable {
        private String server;
        private SQLiteDatabase db;
        private int pictureID;

        private static final String TAG = "ScribbleRemoveAccess";

        public ScribbleRemoveAccess(String serverUrl, SQLiteDatabase db, int clickedPictureId){
            this.server = serverUrl;
            this.db = db;
            this.pictureID = clickedPictureId;
        }

        public void run(){
            Log.i(TAG, "Synchronization started");

            // server is placed right after the scheme, so it must hold the host, plus any port,
            // with no scheme and no trailing slash.
            String server_url = "https://" + server + "/mc";

            // LinkedHashMap keeps the parameters in insertion order, and a later put on an
            // existing key replaces the value without moving it.
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("cmd", "mobile.scribble.access.remove");
            // The session key is read from the database on every run, so a key refreshed by
            // autologin in another job is picked up here.
            params.put("sessionkey", TB_Session.getSessionKey(db));
            params.put("pictureid",String.valueOf(this.pictureID));

            GetHttpClient client = new GetHttpClient();
            client.get(server_url, params);
            // On a non-OK response the body is never read; status is only the mapped HTTP code.
            if(!client.statusOk()){
                int httpStatusCode = client.getStatusCode();
                status = BO_ServerComm.httpStatusToServerComm(httpStatusCode);
                return;
            }

            // Unlike the listing jobs, this one does not retry after autologin: a mapped 5 is
            // returned to the caller as it is.
            status = 7;
        }
    }

    /**
     * Fetches the users taking part in one picture, stores them as TB_ScribbleUser rows, and adds
     * the ids the processor collected to the caller's collection.
     */
    public static class ScribbleParticipationList extends SynchronizeBackgroundRunnable {
        private String server;
        private SQLiteDatabase db;
        private int pictureID;
        private Context context;
        /**
         * Owned by the caller and filled in place; it is never cleared here, so repeated runs with
         * the same collection accumulate ids.
         */
        private Collection<Integer> participationList;

        private static final String TAG = "ScribbleParticipationList";

        /**
         * Key in the reply under which the user rows arrive.
         */
        public static final String JSON_COL_SU_TABLE = "TB_ScribbleUser";

        public ScribbleParticipationList(String serverUrl, SQLiteDatabase db, Context context, int clickedPictureId, Collection<Integer> participationList){
            this.server = serverUrl;
            this.db = db;
            this.context = context;
            this.pictureID = clickedPictureId;
            this.participationList = participationList;
        }

        public void run(){
            Log.i(TAG, "Synchronization started");

            String server_url = "https://" + server + "/mc";

            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("cmd", "mobile.scribble.participation.list");
            params.put("sessionkey", TB_Session.getSessionKey(db));
            params.put("pictureid",String.valueOf(this.pictureID));

            GetHttpClient client = new GetHttpClient();
            client.get(server_url, params);

            // The stream is taken before any status check, and the whole parse below runs before
            // the HTTP result is looked at, so an error body also goes through the processor.
            InputStream inSt = client.getContentStream();

            // Keys mapped to null are plain fields read at that level; a key mapped to a
            // JsonHierarchy opens a nested level that the hierarchy describes.
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> level_ScribbleUser = new HashMap<>();

            level_ScribbleUser.put("ID",null);
            level_ScribbleUser.put("User_ID",null);
            level_ScribbleUser.put("Name",null);
            level_ScribbleUser.put("Email",null);

            // Ties the four user fields to TB_ScribbleUser; the last argument is a flag value
            // passed on to JsonStreamingProcessor, and both levels of this request use the same
            // one.
            JsonStreamingProcessor.JsonHierarchy hierarchy_ScribbleUser = new JsonStreamingProcessor.JsonHierarchy(TB_ScribbleUser.class,level_ScribbleUser, 0x10);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> level_Users = new HashMap<>();

            level_Users.put(JSON_COL_SU_TABLE,hierarchy_ScribbleUser);

            // The outer level names no table class, only the single key that carries the user
            // rows.
            JsonStreamingProcessor.JsonHierarchy hierarchy_Users = new JsonStreamingProcessor.JsonHierarchy(level_Users,0x10);

            try{
                // Every insert made by the processor belongs to this transaction, so a failed
                // parse leaves the user table as it was.
                db.beginTransaction();

                JsonStreamingProcessor processor = new JsonStreamingProcessor(context);

                status = processor.processJSON(inSt, hierarchy_Users, db);

                HashMap<String,Integer> cgiNumberIdsHash = processor.getCgiNumberIdsHash();
                // The ids are added before the commit decision, so the collection receives them
                // even when processing does not return 2 and the rows roll back.
                participationList.addAll(cgiNumberIdsHash.values());

                if (status == 2) {
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                // An exception here sets 1, but the HTTP check below can still replace it.
                status = 1;
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

            // Runs after parsing, so the final status comes from the HTTP result alone: a non-OK
            // response yields the mapped code and an OK one yields 7, replacing whatever
            // processJSON returned.
            if(!client.statusOk()){
                int httpStatusCode = client.getStatusCode();
                status = BO_ServerComm.httpStatusToServerComm(httpStatusCode);
                return;
            }

            status = 7;
        }
    }

    /**
     * Sends new draw and invite rights for one participant of a scribble; no local row is changed.
     */
    public static class ScribblePermissionEdit extends SynchronizeBackgroundRunnable {
        private String server;
        private SQLiteDatabase db;
        /**
         * Only user.getId() is read, and it is sent as userid next to edited_userid.
         */
        private ScribbleUser user;
        private int editedUserID;
        private boolean allowDraw;
        private boolean allowInvite;

        private static final String TAG = "ScribblePermissionEdit";

        public ScribblePermissionEdit(String serverUrl, SQLiteDatabase db, ScribbleUser user, int editedUserID, boolean allowDraw, boolean allowInvite){
            this.server = serverUrl;
            this.db = db;
            this.user = user;
            this.editedUserID = editedUserID;
            this.allowDraw = allowDraw;
            this.allowInvite = allowInvite;
        }

        public void run(){
            Log.i(TAG, "Synchronization started");

            String server_url = "https://" + server + "/mc";

            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("cmd", "mobile.scribble.permissions.edit");
            params.put("sessionkey", TB_Session.getSessionKey(db));

            params.put("userid", String.valueOf(user.getId()));
            params.put("edited_userid", String.valueOf(editedUserID));
            // Booleans are sent as "1" or "0", so allowDraw true with allowInvite false sends
            // allow_draw=1 and allow_invite=0.
            String draw = allowDraw ? "1" : "0";
            params.put("allow_draw", draw);
            String invite = allowInvite ? "1" : "0";
            params.put("allow_invite", invite);

            GetHttpClient client = new GetHttpClient();
            client.get(server_url, params);
            if(!client.statusOk()){
                int httpStatusCode = client.getStatusCode();
                status = BO_ServerComm.httpStatusToServerComm(httpStatusCode);
                return;
            }

            status = 7;
        }
    }

    /**
     * Works only on the local table and makes no server request; run never sets status.
     */
    public static class ScribbleSnapshotsClear extends SynchronizeBackgroundRunnable{
        private SQLiteDatabase db;

        public ScribbleSnapshotsClear(SQLiteDatabase db){
            this.db = db;
        }

        public void run(){
            // Passes a null id to removeData rather than a particular snapshot id.
            TB_ScribbleSnapshot.removeData(db,null);
        }
    }


    /**
     * Toggles the lock on a picture: the request asks for the opposite of the lock flag stored in
     * TB_Constants, and the local flag is flipped only after the server answers OK.
     */
    public static class ScribbleLock extends SynchronizeBackgroundRunnable{
        private String server;
        private SQLiteDatabase db;
        private ScribblePicture picture;
        private static final String TAG = "ScribbleLock";

        public ScribbleLock(String serverUrl, SQLiteDatabase db, ScribblePicture picture){
            this.server = serverUrl;
            this.db = db;
            this.picture = picture;
        }

        public void run(){
            Log.i(TAG, "Synchronization started");

            String server_url = "https://" + server + "/mc";

            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("cmd", "mobile.scribble.lock");
            params.put("sessionkey", TB_Session.getSessionKey(db));

            params.put("pictureid", String.valueOf(picture.getId()));
            // Boxed, so null can stand for "no flag stored" apart from true and false.
            Boolean locked = null;
            // Boolean.parseBoolean treats any value other than a case-insensitive "true" as false,
            // so an unexpected stored string counts as unlocked.
            String value = TB_Constants.getValue(db,"ScribbleActivePictureLocked");
            if(value != null){
                locked = Boolean.parseBoolean(value);
                // Request the opposite of the current lock state
                params.put("lock", locked ? "0" : "1");
            }

            // When no flag is stored, the request goes out without any lock parameter.
            GetHttpClient client = new GetHttpClient();
            client.get(server_url, params);
            if(!client.statusOk()){
                int httpStatusCode = client.getStatusCode();
                status = BO_ServerComm.httpStatusToServerComm(httpStatusCode);
                return;
            }

            status = 7;

            // Worked cases: stored true sends lock=0 and stores "false"; stored false or any other
            // string sends lock=1 and stores "true"; nothing stored sends no lock and stores
            // "true", because Boolean.TRUE.equals(null) is false. A failed request returns before
            // this point and stores nothing.
            TB_Constants.setValue(db, "ScribbleActivePictureLocked", Boolean.TRUE.equals(locked) ? "false" : "true");
        }
    }


    /**
     * Deletes a snapshot on the server and then its local row; a failed request returns early and
     * leaves the local row in place.
     */
    public static class ScribbleSnapshotsDelete extends SynchronizeBackgroundRunnable{
        private String server;
        private SQLiteDatabase db;
        /**
         * Sent as given; it is also parsed as an int for the local delete.
         */
        private String snapshotID;
        private static final String TAG = "ScribbleSnapshotsDelete";

        public ScribbleSnapshotsDelete(String serverUrl, SQLiteDatabase db, String snapshotID){
            this.server = serverUrl;
            this.db = db;
            this.snapshotID = snapshotID;
        }

        public void run(){
            Log.i(TAG, "Synchronization started");

            String server_url = "https://" + server + "/mc";

            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("cmd", "mobile.scribble.snapshot.delete");
            params.put("sessionkey", TB_Session.getSessionKey(db));

            params.put("id", snapshotID);

            GetHttpClient client = new GetHttpClient();
            client.get(server_url, params);
            if(!client.statusOk()){
                int httpStatusCode = client.getStatusCode();
                status = BO_ServerComm.httpStatusToServerComm(httpStatusCode);
                return;
            }

            status = 7;
            try {
                // Integer.valueOf throws NumberFormatException for a non-numeric or out-of-range
                // string; the catch only logs it, so the snapshot is gone on the server, stays
                // locally, and status remains 7.
                int id = Integer.valueOf(snapshotID);
                TB_ScribbleSnapshot.removeData(db, id);
            } catch (NumberFormatException ex){
                ex.printStackTrace();
            }
        }
    }


    /**
     * Asks the server to create a snapshot of a picture and records the returned id as a new local
     * TB_ScribbleSnapshot row.
     */
    public static class ScribbleSnapshotsTake extends SynchronizeBackgroundRunnable{
        private String server;
        private SQLiteDatabase db;
        private String pictureID;
        private Context context;
        private static final String TAG = "ScribbleSnapshotsTake";

        /**
         * Name of the single field read from the top level of the reply.
         */
        public static final String JSON_COL_SS_NEW_ID = "id";

        public ScribbleSnapshotsTake(String serverUrl, SQLiteDatabase db, Context context, String pictureID){
            this.server = serverUrl;
            this.db = db;
            this.context = context;
            this.pictureID = pictureID;
        }

        public void run(){
            Log.i(TAG, "Synchronization started");

            String server_url = "https://" + server + "/mc";

            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("cmd", "mobile.scribble.snapshot.take");
            params.put("sessionkey", TB_Session.getSessionKey(db));

            params.put("pictureid", pictureID);

            GetHttpClient client = new GetHttpClient();
            client.get(server_url, params);

            // The stream is taken before the status check; on a failed response it is left unread.
            InputStream inSt = client.getContentStream();
            if(!client.statusOk()){
                int httpStatusCode = client.getStatusCode();
                status = BO_ServerComm.httpStatusToServerComm(httpStatusCode);
                return;
            }

            // Marks the OK response, but processJSON below replaces it with its own result.
            status = 7;

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> level_ScribbleData = new HashMap<>();

            level_ScribbleData.put(JSON_COL_SS_NEW_ID,null);

            // The reply's one field is parsed against TB_ScribbleData; the snapshot row below then
            // reads the processor's collected value under the key ID.
            JsonStreamingProcessor.JsonHierarchy hierarchy_ScribbleData = new JsonStreamingProcessor.JsonHierarchy(TB_ScribbleData.class,level_ScribbleData, 0xF);

            // No transaction wraps this step, so anything processJSON writes stays even if the
            // snapshot insert then fails.
            try {
                JsonStreamingProcessor processor = new JsonStreamingProcessor(context);

                status = processor.processJSON(inSt, hierarchy_ScribbleData, db);

                HashMap<String,Integer> cgiNumberIdsHash = processor.getCgiNumberIdsHash();

                // Add to snapshot table
                TB_ScribbleSnapshot snapshot = new TB_ScribbleSnapshot();
                // If the processor collected no ID entry, HashMap.get returns null and that null
                // is what setValue receives.
                snapshot.setValue("ID",cgiNumberIdsHash.get("ID"));
                snapshot.doInsert(db);
            } catch (Exception e) {
                // Exceptions are only printed: status stays 7 when processJSON itself threw, or
                // keeps processJSON's result when the insert failed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists a picture's snapshots from the server into TB_ScribbleSnapshot, with the single
     * autologin retry when the mapped code is 5.
     */
    public static class ScribbleSnapshotsGet extends SynchronizeBackgroundRunnable{
        private String server;
        private SQLiteDatabase db;
        private String pictureID;
        private Context context;
        private static final String TAG = "ScribbleSnapshotsGet";

        public static final String JSON_COL_SS_ID = "ID";
        public static final String JSON_COL_SS_CREATION_DATE = "CreationDate";
        /**
         * Key under which the snapshot rows arrive; only their ID field is mapped below.
         */
        public static final String JSON_COL_SS_TABLE = "TB_ScribbleSnapshot";

        public ScribbleSnapshotsGet(String serverUrl, SQLiteDatabase db, Context context, String pictureID){
            this.server = serverUrl;
            this.db = db;
            this.context = context;
            this.pictureID = pictureID;
        }

        public void run(){
            Log.i(TAG, "Synchronization started");

            String server_url = "https://" + server + "/mc";

            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("cmd", "mobile.scribble.snapshot.list");
            params.put("sessionkey", TB_Session.getSessionKey(db));

            params.put("pictureid", pictureID);

            GetHttpClient client = new GetHttpClient();
            client.get(server_url, params);

            InputStream inSt = client.getContentStream();
            if(!client.statusOk()){
                int httpStatusCode = client.getStatusCode();
                // Only a mapped code of 5 takes the autologin path; every other failure ends the
                // run with the mapped code.
                int statusCode = BO_ServerComm.httpStatusToServerComm(httpStatusCode);
                if (statusCode == 5){
                    // Autologin
                    if (Login_Activity.autoLogin(db, server, context) == -1) {
                        // A result of -1 from autoLogin ends the run with 11, and no second
                        // request is sent.
                        status = 11;
                        return;
                    }

                    // Try open again
                    params.put("sessionkey",TB_Session.getSessionKey(db));

                    // A fresh client is used for the retry; the put above replaced the sessionkey
                    // value in place, so the second request carries the key that autologin stored
                    // and keeps every other parameter.
                    client  = new GetHttpClient();

                    client.get(server_url, params);
                    inSt = client.getContentStream();
                    // There is only one retry: a second failure of any kind, including another 5,
                    // ends the run with the mapped code.
                    if(!client.statusOk()){
                        httpStatusCode = client.getStatusCode();
                        status = BO_ServerComm.httpStatusToServerComm(httpStatusCode);
                        return;
                    }

                } else{
                    status = BO_ServerComm.httpStatusToServerComm(httpStatusCode);
                    // On this path the error body is passed to getServerRequestCode, so the
                    // server's request log id ends up in the log.
                    String errorId = client.getServerRequestCode(inSt);
                    Log.e(TAG, "Server request log ID: "+errorId);
                    return;
                }
            }

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> level_ScribbleSnapshot = new HashMap<>();

            level_ScribbleSnapshot.put(JSON_COL_SS_ID,null);

            // Maps only the ID field of each snapshot row to TB_ScribbleSnapshot; the outer level
            // carries no table class.
            JsonStreamingProcessor.JsonHierarchy hierarchy_ScribbleSnapshot = new JsonStreamingProcessor.JsonHierarchy(TB_ScribbleSnapshot.class,level_ScribbleSnapshot, 0xE);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> level_Markup = new HashMap<>();

            level_Markup.put(JSON_COL_SS_TABLE,hierarchy_ScribbleSnapshot);

            JsonStreamingProcessor.JsonHierarchy hierarchy_Markup = new JsonStreamingProcessor.JsonHierarchy(level_Markup,0xC);

            try{
                // The rows of one listing are committed together only when processJSON returns 2;
                // any other result or an exception rolls all of them back.
                db.beginTransaction();

                JsonStreamingProcessor processor = new JsonStreamingProcessor(context);

                status = processor.processJSON(inSt, hierarchy_Markup, db);

                if (status == 2) {
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                status = 1;
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }


    /**
     * Sends a changed value for an existing markup element, addressed by the server id held in
     * PolygonData.
     */
    public static class ScribbleUpdateMarkup extends SynchronizeBackgroundRunnable{
        private String server;
        private SQLiteDatabase db;
        private String pictureID;
        private PolygonData data;
        private static final String TAG = "ScribbleClearMarkup";

        public ScribbleUpdateMarkup(String serverUrl, SQLiteDatabase db, String pictureID, PolygonData data){
            this.server = serverUrl;
            this.db = db;
            this.pictureID = pictureID;
            this.data = data;
        }

        public void run(){
            Log.i(TAG, "Synchronization started");

            String server_url = "https://" + server + "/mc";

            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("cmd", "mobile.scribble.markup.update");
            params.put("sessionkey", TB_Session.getSessionKey(db));

            // The scribble user id is looked up per picture through TB_ScribbleUser, so the id
            // sent depends on pictureID.
            params.put("userid", String.valueOf(TB_ScribbleUser.getScribbleUserID(db, pictureID)));
            // This is the id that the insert job stores through setId once the server replies to
            // an insert.
            params.put("markupid", data.getId()+"");
            params.put("value", data.getValue());

            // Checks data.getCommand(), ignoring case; only text elements send a weight.
            if(data.getCommand().equalsIgnoreCase("text")){
                // If the weight is fractional, the cast truncates toward zero: 2.7 becomes 2 and
                // 0.6 becomes 0, and a result of 0 or below leaves weight out of the request.
                int weight = (int) (1 * data.getWeight());
                if(weight > 0) {
                    params.put("weight", String.valueOf(weight));
                }
            }

            // Read fresh on each run and put into the map without the null check used for the lock
            // flag.
            String updaterIdentity = TB_Constants.getValue(db,"ScribbleUpdaterIdentity");
            params.put("updater_identity", updaterIdentity);

            GetHttpClient client = new GetHttpClient();
            client.get(server_url, params);
            if(!client.statusOk()){
                int httpStatusCode = client.getStatusCode();
                status = BO_ServerComm.httpStatusToServerComm(httpStatusCode);
                return;
            }

            status = 7;
        }
    }

    /**
     * Asks the server to clear markup for the scribble user that pictureID resolves to; only that
     * user id is sent, never the picture id itself.
     */
    public static class ScribbleClearMarkup extends SynchronizeBackgroundRunnable{
        private String server;
        private SQLiteDatabase db;
        private String pictureID;
        private static final String TAG = "ScribbleClearMarkup";

        public ScribbleClearMarkup(String serverUrl, SQLiteDatabase db, String pictureID){
            this.server = serverUrl;
            this.db = db;
            this.pictureID = pictureID;
        }

        public void run(){
            Log.i(TAG, "Synchronization started");

            String server_url = "https://" + server + "/mc";

            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("cmd", "mobile.scribble.markup.clear");
            params.put("sessionkey", TB_Session.getSessionKey(db));

            // pictureID is used only to look up the user id and is not itself a request parameter.
            params.put("userid", String.valueOf(TB_ScribbleUser.getScribbleUserID(db, pictureID)));

            GetHttpClient client = new GetHttpClient();
            client.get(server_url, params);
            if(!client.statusOk()){
                int httpStatusCode = client.getStatusCode();
                status = BO_ServerComm.httpStatusToServerComm(httpStatusCode);
                return;
            }

            status = 7;
        }
    }

    /**
     * Removes one markup element, addressed by the client element identity stamped on it at insert
     * time rather than by its server id.
     */
    public static class ScribbleRemoveMarkup extends SynchronizeBackgroundRunnable{
        private String server;
        private SQLiteDatabase db;
        private String clientElementIdentity;
        private String pictureID;
        private static final String TAG = "ScribbleRemoveMarkup";

        public ScribbleRemoveMarkup(String serverUrl, SQLiteDatabase db, String clientElementIdentity, String pictureID){
            this.server = serverUrl;
            this.db = db;
            this.clientElementIdentity = clientElementIdentity;
            this.pictureID = pictureID;
        }

        public void run(){
            Log.i(TAG, "Synchronization started");

            String server_url = "https://" + server + "/mc";

            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("cmd", "mobile.scribble.markup.remove");
            params.put("sessionkey", TB_Session.getSessionKey(db));

            params.put("userid", String.valueOf(TB_ScribbleUser.getScribbleUserID(db, pictureID)));
            // The same identity that ScribbleNewMarkupSynchronizeRunnable sends when it inserts
            // the element.
            params.put("clientelementidentity", clientElementIdentity);

            String updaterIdentity = TB_Constants.getValue(db,"ScribbleUpdaterIdentity");
            params.put("updater_identity", updaterIdentity);

            GetHttpClient client = new GetHttpClient();
            client.get(server_url, params);
            if(!client.statusOk()){
                int httpStatusCode = client.getStatusCode();
                status = BO_ServerComm.httpStatusToServerComm(httpStatusCode);
                return;
            }

            status = 7;
        }
    }

    /**
     * Invites a person by e-mail to a picture with the given draw and invite rights, sent as "1"
     * or "0" like the permission edit.
     */
    public static class ScribbleInvitePerson extends SynchronizeBackgroundRunnable{
        private String server;
        private SQLiteDatabase db;
        private String email;
        private String pictureID;
        private boolean allowDraw;
        private boolean allowInvite;
        private String additionalMessage;
        private String invitedScribbleUserID;
        private static final String TAG = "ScribbleInvitePerson";

        public ScribbleInvitePerson(String serverUrl, SQLiteDatabase db, String email, String pictureID, boolean allowDraw, boolean allowInvite, String additionalMessage, String inviteScribbleUserID){
            this.server = serverUrl;
            this.db = db;
            this.email = email;
            this.pictureID = pictureID;
            this.invitedScribbleUserID = inviteScribbleUserID;
            this.allowDraw = allowDraw;
            this.allowInvite = allowInvite;
            this.additionalMessage = additionalMessage;
        }

        public void run(){
            Log.i(TAG, "Synchronization started");

            String server_url = "https://" + server + "/mc";

            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("cmd", "mobile.scribble.invite");
            params.put("sessionkey", TB_Session.getSessionKey(db));

            params.put("email", email);

            String draw = allowDraw ? "1" : "0" ;
            params.put("allow_draw", draw);

            String invite = allowInvite ? "1" : "0" ;
            params.put("allow_invite", invite);

            params.put("message", additionalMessage);

            // scribbleuser_id is added only when a value was given, so an invite without one
            // carries just the e-mail, rights and message.
            if(invitedScribbleUserID != null){
                params.put("scribbleuser_id", invitedScribbleUserID);
            }

            params.put("userid", String.valueOf(TB_ScribbleUser.getScribbleUserID(db, pictureID))); // sender user id

            GetHttpClient client = new GetHttpClient();
            client.get(server_url, params);
            if(!client.statusOk()){
                int httpStatusCode = client.getStatusCode();
                status = BO_ServerComm.httpStatusToServerComm(httpStatusCode);
                return;
            }

            status = 7;
        }
    }

    /**
     * Sends a colour string for the scribble user that pictureID resolves to; no local value is
     * updated.
     */
    public static class ScribbleSetColor extends SynchronizeBackgroundRunnable {
        private String server;
        private SQLiteDatabase db;
        private String color;
        private String pictureID;
        private static final String TAG = "ScribbleSetColor";

        public ScribbleSetColor(String serverUrl, SQLiteDatabase db, String color, String pictureID){
            this.server = serverUrl;
            this.db = db;
            this.color = color;
            this.pictureID = pictureID;
        }

        public void run(){
            Log.i(TAG, "Synchronization started");

            String server_url = "https://" + server + "/mc";

            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("cmd", "mobile.scribble.setcolor");
            params.put("sessionkey", TB_Session.getSessionKey(db));

            // The colour is passed on exactly as the caller gives it, with no format check.
            params.put("color", color);
            params.put("userid", String.valueOf(TB_ScribbleUser.getScribbleUserID(db, pictureID)));

            GetHttpClient client = new GetHttpClient();
            client.get(server_url, params);
            if(!client.statusOk()){
                int httpStatusCode = client.getStatusCode();
                status = BO_ServerComm.httpStatusToServerComm(httpStatusCode);
                return;
            }

            status = 7;
        }
    }

    /**
     * Inserts one new markup element on the server, stamping it with a client element identity
     * first and copying the server's new id back into the same PolygonData.
     */
    public static class ScribbleNewMarkupSynchronizeRunnable extends SynchronizeBackgroundRunnable {
        private String server;
        private SQLiteDatabase db;
        /**
         * The command sent to the server; it is separate from data.getCommand(), and each one
         * controls different parameters below.
         */
        private String command;
        private PolygonData data;
        private Context context;

        private static final String TAG = "ScribbleNewMarkupSynchronizeRunnable";

        public static final String JSON_COL_SD_NEW_ID = "id";

        public ScribbleNewMarkupSynchronizeRunnable(String serverUrl, SQLiteDatabase db, Context context, String command, PolygonData data){
            this.server = serverUrl;
            this.db = db;
            this.context = context;
            this.command = command;
            this.data = data;
        }

        public void run(){
            Log.i(TAG, "Synchronization started");
            String server_url = "https://" + server + "/mc";

            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("cmd", "mobile.scribble.markup.insert");
            params.put("sessionkey", TB_Session.getSessionKey(db));

            params.put("command", command);
            params.put("color", data.getColor());

            // For a message element the text goes in place of value; every other element sends its
            // value.
            if(data.getCommand().equalsIgnoreCase("message")){
                params.put("text", data.getText());
            } else {
                params.put("value", data.getValue());
            }
            // Sent with String.valueOf, without the truncation the update job applies to the
            // weight.
            params.put("weight", String.valueOf(data.getWeight()));

            // The identity is the current time in milliseconds; it is written into data before the
            // request, so it stays set even when the request fails.
            String elementIdentity = String.valueOf(new Date().getTime());
            data.setClientElementIdentity(elementIdentity);

            params.put("clientelementidentity", data.getClientElementIdentity());

            // When the sent command is text, the path's text goes under the text key and replaces
            // any message text put above; each newline becomes the -!n!- marker, so line1 and
            // line2 on two lines are sent as line1-!n!-line2.
            if(command.equalsIgnoreCase("text")){
                params.put("text", data.getPath().getText().replace("\n", "-!n!-"));
            }

            // The user key comes from TB_ScribbleUser without a picture argument, unlike the
            // userid lookups in the other jobs.
            String userKey = TB_ScribbleUser.getUserKey(db);
            params.put("userkey", userKey);

            String updaterIdentity = TB_Constants.getValue(db,"ScribbleUpdaterIdentity");
            params.put("updater_identity", updaterIdentity);

            GetHttpClient client = new GetHttpClient();
            client.get(server_url, params);

            InputStream inSt = client.getContentStream();
            if(!client.statusOk()){
                int httpStatusCode = client.getStatusCode();
                status = BO_ServerComm.httpStatusToServerComm(httpStatusCode);
                return;
            }

            status = 7;

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> level_ScribbleData = new HashMap<>();

            level_ScribbleData.put(JSON_COL_SD_NEW_ID,null);

            // Only the reply's id field is mapped, to TB_ScribbleData; there is no transaction
            // around this parse.
            JsonStreamingProcessor.JsonHierarchy hierarchy_ScribbleData = new JsonStreamingProcessor.JsonHierarchy(TB_ScribbleData.class,level_ScribbleData, 0xD);

            try {
                JsonStreamingProcessor processor = new JsonStreamingProcessor(context);

                // Replaces the 7 set above with the processor's result.
                status = processor.processJSON(inSt, hierarchy_ScribbleData, db);

                HashMap<String,Integer> cgiNumberIdsHash = processor.getCgiNumberIdsHash();

                // Update internal id of data
                data.setId(cgiNumberIdsHash.get("ID"));
            } catch (Exception e) {
                // A failure while parsing or while setting the id is only printed; data then keeps
                // its earlier id, and status keeps the last value set.
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches markup and the user list for the active picture, sending the stored timestamp and
     * user-list hash, and writes markups, users and top-level values in one processor pass inside
     * one transaction.
     */
    public static class ScribbleMarkupSynchronizeRunnable extends SynchronizeBackgroundRunnable {
        private String server;
        private SQLiteDatabase db;
        private Context context;

        private static final String TAG = "ScribbleMarkupSynchronizeRunnable";

        /**
         * markups and users open nested table levels in the reply, while the keys below are plain
         * values at the top level.
         */
        public static final String JSON_COL_SD_TABLE = "markups";
        public static final String JSON_COL_SU_TABLE = "users";

        public static final String JSON_COL_SD_ID = "ID";
        public static final String JSON_COL_SD_CREATED_BY = "CreatedBy_ScribbleUser_ID";
        public static final String JSON_COL_SD_UPDATED_BY = "UpdatedBy_ScribbleUser_ID";
        public static final String JSON_COL_SD_SCRIBBLE_PICTURE_ID = "ScribblePicture_ID";
        public static final String JSON_COL_SD_ELEMENT_IDENTITY = "ClientElementIdentity";
        public static final String JSON_COL_SD_COMMAND = "Command";
        public static final String JSON_COL_SD_VALUE = "Value";
        public static final String JSON_COL_SD_COLOR = "Color";
        public static final String JSON_COL_SD_WEIGHT = "Weight";
        public static final String JSON_COL_SD_TEXT = "Text";
        public static final String JSON_COL_SD_TIMESTAMP = "ModifiedAt";
        public static final String JSON_COL_SD_CREATION_DATE = "CreationDate";

        /**
         * Top-level reply fields that the processor receives as plain values next to the two
         * tables.
         */
        public static final String JSON_COL_LOCKED = "Locked";
        public static final String JSON_COL_TIMESTAMP = "timestamp";
        public static final String JSON_COL_USERKEY = "UserKey";
        public static final String JSON_COL_USER_MD5 = "usersMD5";

        public ScribbleMarkupSynchronizeRunnable(String serverUrl, SQLiteDatabase db, Context context){
            this.server = serverUrl;
            this.db = db;
            this.context = context;
        }

        public void run(){
            Log.i(TAG, "Synchronization started");
            String server_url = "https://" + server + "/mc";

            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("cmd", "mobile.scribble.markup.get");
            params.put("sessionkey", TB_Session.getSessionKey(db));

            // The picture comes from the ScribbleActivePictureID constant rather than a
            // constructor argument, so the job always follows the picture recorded as active.
            String pictureID = TB_Constants.getValue(db,"ScribbleActivePictureID");
            params.put("pictureid", pictureID);

            String timestamp = TB_Constants.getScribbleTimestamp(db,"ScribbleTimestamp");
            // A missing timestamp is sent as an empty mdf value rather than being left out.
            params.put("mdf", timestamp != null ? timestamp : "");

            // The timestamp being sent is copied to ScribbleTimestampTC before the request, so
            // that constant holds the value of the last attempt even when the request fails.
            TB_Constants.setValue(db, "ScribbleTimestampTC", timestamp);

            String users_md5 = TB_Constants.getScribbleUsersMD5(db);
            // The same null-to-empty rule as for the timestamp; the hash is sent under
            // userlist_mdf5.
            if(users_md5 == null){
                users_md5 = "";
            }
            params.put("userlist_mdf5", users_md5);

            String updaterIdentity = TB_Constants.getValue(db, "ScribbleUpdaterIdentity");
            params.put("updater_identity", updaterIdentity);

            GetHttpClient client = new GetHttpClient();
            client.get(server_url, params);

            InputStream inSt = client.getContentStream();
            if(!client.statusOk()){
                int httpStatusCode = client.getStatusCode();
                int statusCode = BO_ServerComm.httpStatusToServerComm(httpStatusCode);
                // Same single autologin retry as the snapshot listing, ending with 11 when the
                // login returns -1.
                if (statusCode == 5){
                    // Autologin
                    if (Login_Activity.autoLogin(db, server, context) == -1) {
                        status = 11;
                        return;
                    }

                    // Try open again
                    params.put("sessionkey",TB_Session.getSessionKey(db));

                    client = new GetHttpClient();

                    client.get(server_url, params);
                    inSt = client.getContentStream();
                    if(!client.statusOk()){
                        httpStatusCode = client.getStatusCode();
                        status = BO_ServerComm.httpStatusToServerComm(httpStatusCode);
                        return;
                    }

                } else{
                    status = BO_ServerComm.httpStatusToServerComm(httpStatusCode);
                    String errorId = client.getServerRequestCode(inSt);
                    Log.e(TAG, "Server request log ID: "+errorId);
                    return;
                }
            }

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> level_ScribbleData = new HashMap<>();

            level_ScribbleData.put(JSON_COL_SD_ID,null);
            level_ScribbleData.put(JSON_COL_SD_CREATED_BY,null);
            level_ScribbleData.put(JSON_COL_SD_SCRIBBLE_PICTURE_ID,null);
            level_ScribbleData.put(JSON_COL_SD_ELEMENT_IDENTITY,null);
            level_ScribbleData.put(JSON_COL_SD_COMMAND,null);
            level_ScribbleData.put(JSON_COL_SD_VALUE,null);
            level_ScribbleData.put(JSON_COL_SD_COLOR,null);
            level_ScribbleData.put(JSON_COL_SD_WEIGHT,null);
            level_ScribbleData.put(JSON_COL_SD_TEXT,null);
            level_ScribbleData.put(JSON_COL_SD_TIMESTAMP,null);
            level_ScribbleData.put(JSON_COL_SD_CREATION_DATE,null);

            // Each markup row is mapped to TB_ScribbleData with the eleven fields listed above.
            JsonStreamingProcessor.JsonHierarchy hierarchy_ScribbleData = new JsonStreamingProcessor.JsonHierarchy(TB_ScribbleData.class,level_ScribbleData, 0xC);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> level_ScribbleUser = new HashMap<>();

            level_ScribbleUser.put("ID",null);
            level_ScribbleUser.put("User_ID",null);
            level_ScribbleUser.put("Name",null);
            level_ScribbleUser.put("Owner",null);
            level_ScribbleUser.put("Email",null);
            level_ScribbleUser.put("Color",null);
            level_ScribbleUser.put("Deleted",null);
            level_ScribbleUser.put("Activated",null);
            level_ScribbleUser.put("AllowMarkup",null);
            level_ScribbleUser.put("AllowInvite",null);

            // User rows are mapped to TB_ScribbleUser, including owner, deletion, activation and
            // permission fields.
            JsonStreamingProcessor.JsonHierarchy hierarchy_ScribbleUser = new JsonStreamingProcessor.JsonHierarchy(TB_ScribbleUser.class,level_ScribbleUser, 0xC);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> level_Markup = new HashMap<>();

            // Both nested tables and the four plain fields share one top level, so a single
            // processor pass fills two tables.
            level_Markup.put(JSON_COL_SD_TABLE,hierarchy_ScribbleData);
            level_Markup.put(JSON_COL_TIMESTAMP,null);
            level_Markup.put(JSON_COL_SU_TABLE,hierarchy_ScribbleUser);
            level_Markup.put(JSON_COL_USER_MD5,null);
            level_Markup.put(JSON_COL_LOCKED,null);
            level_Markup.put(JSON_COL_USERKEY,null);

            JsonStreamingProcessor.JsonHierarchy hierarchy_Markup = new JsonStreamingProcessor.JsonHierarchy(level_Markup,0xC);

            try{
                db.beginTransaction();

                JsonStreamingProcessor processor = new JsonStreamingProcessor(context);

                // Markups and users commit together only when the result is 2; otherwise both roll
                // back.
                status = processor.processJSON(inSt, hierarchy_Markup, db);

                if (status == 2) {
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                status = 1;
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Uploads a new picture file, or a request without a file when the URL is "blank", as a
     * multipart POST; it reports byte progress to an optional tracker and stores the returned
     * picture and user rows in one transaction.
     */
    public static class ScribbleNewScribbleSynchronization extends SynchronizeBackgroundRunnable{
        private String server;
        private SQLiteDatabase db;
        private String url;
        private ScribblePicture offlinePicture;
        private Context context;
        /**
         * May be null: the queue job passes null, and setOnProgressListener can replace it before
         * run.
         */
        private ProgressTracker progressListener;

        /**
         * Total used in progress bundles; run sets it to the file length, or to the fixed 32*1024
         * = 32768 bytes when the URL is blank.
         */
        private long totalSize = 0;

        /**
         * Bundle keys the tracker reads in onProgress.
         */
        public static final String TOTAL_SIZE = "TotalSize";
        public static final String PROCESSED_SIZE = "ProcessedSize";

        private static final String TAG = "ScribbleNewScribbleSynchronization";

        public static final String JSON_COL_SP_TABLE = "TB_ScribblePicture";
        public static final String JSON_COL_SU_TABLE = "TB_ScribbleUser";

        public ScribbleNewScribbleSynchronization(String serverUrl, SQLiteDatabase db, Context context, String photoURI, ScribblePicture offlinePicture, ProgressTracker progressListener){
            this.server = serverUrl;
            this.db = db;
            this.context = context;
            this.url = photoURI;
            this.offlinePicture = offlinePicture;
            this.progressListener = progressListener;
        }

        /**
         * The publisher reads this field at every callback, so it must be set before or during the
         * upload to receive progress.
         */
        public void setOnProgressListener(ProgressTracker progressListener){
            this.progressListener = progressListener;
        }

        public void run(){
            Log.i(TAG, "Synchronization started");
            String server_url = "https://" + server + "/mc";

            String sessionKey = TB_Session.getSessionKey(db);

            // Values are Objects so that a File can sit next to the string parameters in the map
            // given to doPost.
            LinkedHashMap<String,Object> params = new LinkedHashMap<>();
            params.put("cmd","mobile.scribble.new.upload");
            params.put("sessionkey",sessionKey);

            // Backup if the picture is not attached to scribble record
            ScribblePicture picture = TB_ScribblePicture.getNewItem(db);
            // The picture record is used only for the log message when url is null; the upload
            // itself relies on url.
            if(picture == null){
                picture = offlinePicture;
            }

            File newFile;
            // A null url logs and returns without setting status, so callers see whatever status
            // held before the run.
            if(url == null){
                // If the picture is not set in the scribble picture record, then set to -1
                Integer id = -1;
                String filename = "";
                if(picture != null){
                    id = picture.getId();
                    filename = picture.getFileName();
                }
                Log.e(TAG,"Failed to find picture attached to Scribble " + id + "; " +  filename);
                return;

            } else if(!url.equalsIgnoreCase("blank")){
                // Photo file exist, then add it to params
                String fileName = Uri.parse(url).getPath();
                Log.i(TAG,"Sending file: "+fileName);
                newFile = new File(fileName);
                // A missing file sets 1 and returns before any request; the queue job deletes only
                // on 2, so that row stays queued.
                if(!newFile.exists()){
                    Log.e(TAG,"File doesn't exists: "+url);
                    status = 1;
                    return;

                }
                // The file length becomes the total; the progress bundle later narrows it to int.
                totalSize = newFile.length();
                params.put("scribblefile", newFile);
            } else {
                // The photo is blank, then let the total size  be 32k or so
                totalSize = 32*1024;
            }

            // Both start null so the finally block can handle an upload that never started:
            // consume() on a null client throws NullPointerException, which is caught and logged
            // there.
            MultipartHttpClient client = null;
            InputStream inSt = null;

            try {
                // Upload only when no error status is set yet
                if(status != 1) {
                    client = new MultipartHttpClient(server_url);

                    // The anonymous publisher builds one Bundle per callback with the bytes sent
                    // so far and the total, both narrowed to int, and ignores delta. Example: 8192
                    // of 32768 bytes gives ProcessedSize 8192 and TotalSize 32768.
                    inSt = client.doPost(params, new ProgressPublisher<Long>() {
                        @Override
                        public void publishProgressValue(Long transferred, long delta) {

                            Bundle response = new Bundle();
                            response.putInt(PROCESSED_SIZE, transferred.intValue());
                            response.putInt(TOTAL_SIZE, (int)ScribbleNewScribbleSynchronization.this.totalSize);

                            // The offline queue uploads without a progress listener
                            if (ScribbleNewScribbleSynchronization.this.progressListener != null)
                                ScribbleNewScribbleSynchronization.this.progressListener.onProgress(response);
                        }
                    });
                    // The first response is checked before status is set; a mapped 5 triggers
                    // autologin and one more POST.
                    if (BO_ServerComm.httpStatusToServerComm(client.getHttpStatusCode()) == 5){
                        // Autologin
                        if (Login_Activity.autoLogin(db, server, context) == -1) {
                            // If the automatic login returns -1, the method consumes the client
                            // and stops with status 11 before any response is parsed.
                            status = 11;
                            // The response is consumed on this early return because the finally
                            // block below is not reached.
                            try {
                                client.consume();
                            } catch (IOException | NullPointerException ex) {
                                ex.printStackTrace();
                            }
                            return;
                        }

                        // Try open again
                        params.put("sessionkey",TB_Session.getSessionKey(db));

                        // The retry reuses the same client and passes no progress publisher, so a
                        // tracker sees no progress for the second upload.
                        inSt = client.doPost(params, null);
                    }

                    // Status comes from the last response, the retry's when one was made.
                    status = BO_ServerComm.httpStatusToServerComm(client.getHttpStatusCode());
                }
            } catch (NullPointerException ex){
                ex.printStackTrace();
                status = 1;
            } catch(Exception ex){
                ex.printStackTrace();
                status = 6;
            }

            // The reply hierarchy is built even when the upload failed; it is used only if a
            // response stream exists.
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> level_ScribblePicture = new HashMap<>();

            level_ScribblePicture.put("ID",null);
            level_ScribblePicture.put("URL",null);
            level_ScribblePicture.put("FileName",null);
            level_ScribblePicture.put("Width",null);
            level_ScribblePicture.put("Height",null);
            level_ScribblePicture.put("Deleted",null);
            level_ScribblePicture.put("CreationDate",null);
            level_ScribblePicture.put("CreatedBy",null);
            level_ScribblePicture.put("ThumbnailCounter",null);
            level_ScribblePicture.put("ImageCounter",null);

            JsonStreamingProcessor.JsonHierarchy hierarchy_ScribblePicture = new JsonStreamingProcessor.JsonHierarchy(TB_ScribblePicture.class,level_ScribblePicture, 0xB);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> level_ScribbleUser = new HashMap<>();

            level_ScribbleUser.put("ID",null);
            level_ScribbleUser.put("User_ID",null);
            level_ScribbleUser.put("ScribblePicture_ID",null);
            level_ScribbleUser.put("Language_ID",null);
            level_ScribbleUser.put("UserKey",null);
            level_ScribbleUser.put("Owner",null);
            level_ScribbleUser.put("Name",null);
            level_ScribbleUser.put("Email",null);
            level_ScribbleUser.put("Color",null);
            level_ScribbleUser.put("CreationDate",null);
            level_ScribbleUser.put("Deleted",null);
            level_ScribbleUser.put("Activated",null);
            level_ScribbleUser.put("AllowMarkup",null);
            level_ScribbleUser.put("AllowInvite",null);

            JsonStreamingProcessor.JsonHierarchy hierarchy_ScribbleUser = new JsonStreamingProcessor.JsonHierarchy(TB_ScribbleUser.class,level_ScribbleUser, 0xB);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> scribble = new HashMap<>();

            // The reply's top level carries the user rows and the picture rows, each parsed into
            // its own table class.
            scribble.put(JSON_COL_SU_TABLE,hierarchy_ScribbleUser);
            scribble.put(JSON_COL_SP_TABLE,hierarchy_ScribblePicture);

            JsonStreamingProcessor.JsonHierarchy hierarchy_Scribble = new JsonStreamingProcessor.JsonHierarchy(scribble,0xB);

            try{
                db.beginTransaction();

                // Without a stream the transaction opens and closes with nothing written, and
                // status keeps the upload result.
                if(inSt != null) {
                    JsonStreamingProcessor processor = new JsonStreamingProcessor(context);

                    status = processor.processJSON(inSt, hierarchy_Scribble, db);

                    // A parse result other than 2 rolls back and becomes the status, which is what
                    // the queue job reads to decide whether the row leaves the queue.
                    if (status == 2) {
                        db.setTransactionSuccessful();
                    }
                }
            } catch (Exception e) {
                status = 1;
                e.printStackTrace();
            } finally {
                // The transaction ends first, and only then is the client consumed, whether or not
                // parsing succeeded.
                db.endTransaction();
                try{
                    // When no upload was attempted, client is null and the NullPointerException is
                    // caught and logged here.
                    client.consume();
                } catch (IOException ex){
                    Log.e(TAG,"Couldnt close response stream");
                    ex.printStackTrace();
                } catch (NullPointerException ex){
                    Log.e(TAG,"Couldnt close response stream. Stream is null.");
                    ex.printStackTrace();
                }

            }
        }
    }

    /**
     * run only writes a start log line; no request is sent, and none of the stored server,
     * database or context values are read.
     */
    public static class ScribbleUsersSynchronizeRunnable extends SynchronizeBackgroundRunnable {
        private String server;
        private SQLiteDatabase db;
        private Context context;

        private static final String TAG = "ScribblePicturesSynchronization";

        public static final String JSON_COL_SU_TABLE = "ScribbleUser";

        public static final String JSON_COL_SU_ID = "ID";
        public static final String JSON_COL_SU_USER_ID = "User_ID";
        public static final String JSON_COL_SU_SCRIBLE_PICTURE_ID = "ScribblePicture_ID";
        public static final String JSON_COL_SU_LANGUAGE_ID = "Language_ID";
        public static final String JSON_COL_SU_USER_KEY = "UserKey";
        public static final String JSON_COL_SU_OWNER = "Owner";
        public static final String JSON_COL_SU_NAME = "Name";
        public static final String JSON_COL_SU_EMAIL = "Email";
        public static final String JSON_COL_SU_COLOR = "Color";
        public static final String JSON_COL_SU_CREATION_DATE = "CreationDate";
        public static final String JSON_COL_SU_DELETED = "Deleted";
        public static final String JSON_COL_SU_ACTIVATED = "Activated";
        public static final String JSON_COL_SU_ALLOW_DRAW = "AllowMarkup";
        public static final String JSON_COL_SU_ALLOW_INVITE = "AllowInvite";

        public ScribbleUsersSynchronizeRunnable(String serverUrl, SQLiteDatabase db, Context context){
            this.server = serverUrl;
            this.db = db;
            this.context = context;
        }

        public void run(){
            Log.i(TAG, "Synchronization started");
        }
    }

    /**
     * Replaces the whole local picture list with the server's: it clears TB_ScribblePicture and
     * refills it from the list reply inside one transaction.
     */
    public static class ScribblePicturesSynchronizeRunnable extends SynchronizeBackgroundRunnable {
        private String server;
        private SQLiteDatabase db;
        private Context context;

        private static final String TAG = "ScribblePicturesSynchronization";

        public static final String JSON_COL_SP_TABLE = "ScribblePicture";

        public static final String JSON_COL_SP_ID = "ID";
        public static final String JSON_COL_SP_URL = "URL";
        public static final String JSON_COL_SP_FILENAME = "FileName";
        public static final String JSON_COL_SP_WIDTH = "Width";
        public static final String JSON_COL_SP_HEIGHT = "Height";
        public static final String JSON_COL_SP_DELETED = "Deleted";
        public static final String JSON_COL_SP_CREATION_DATE = "CreationDate";
        public static final String JSON_COL_SP_CREATED_BY = "CreatedBy";
        public static final String JSON_COL_SP_THUMBNAIL_COUNTER = "ThumbnailCounter";
        public static final String JSON_COL_SP_IMAGE_COUNTER = "ImageCounter";
        public static final String JSON_COL_SP_OWNER = "Owner";
        public static final String JSON_COL_SP_LAST_REQUESTED_DATE = "LastRequestDate";
        public static final String JSON_COL_SP_LAST_MARKUP_DATE = "LastMarkupDate";

        public ScribblePicturesSynchronizeRunnable(String serverUrl, SQLiteDatabase db, Context context){
            this.server = serverUrl;
            this.db = db;
            this.context = context;
        }

        public void run(){
            Log.i(TAG, "Synchronization started");
            String server_url = "https://" + server + "/mc";

            String sessionKey = TB_Session.getSessionKey(db);

            LinkedHashMap<String,String> params = new LinkedHashMap<>();
            params.put("cmd","mobile.scribble.list");
            params.put("sessionkey",sessionKey);

            GetHttpClient client = new GetHttpClient();
            client.get(server_url,params);

            InputStream inSt = client.getContentStream();
            if(!client.statusOk()){
                // The mapped code is kept in statusCode and reused as the status on the non-retry
                // path.
                int statusCode = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
                if (statusCode == 5){
                    // Autologin
                    if (Login_Activity.autoLogin(db, server, context) == -1) {
                        status = 11;
                        return;
                    }

                    // Try open again
                    params.put("sessionkey",TB_Session.getSessionKey(db));

                    client  = new GetHttpClient();

                    client.get(server_url, params);
                    inSt = client.getContentStream();
                    if(!client.statusOk()){
                        int retryHttpStatusCode = client.getStatusCode();
                        status = BO_ServerComm.httpStatusToServerComm(retryHttpStatusCode);
                        return;
                    }

                } else{
                    status = statusCode;
                    String errorId = client.getServerRequestCode(inSt);
                    Log.e(TAG, "Server request log ID: "+errorId);
                    return;
                }
            }

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> level_ScribblePicture = new HashMap<>();

            level_ScribblePicture.put(JSON_COL_SP_ID,null);
            level_ScribblePicture.put(JSON_COL_SP_URL,null);
            level_ScribblePicture.put(JSON_COL_SP_FILENAME,null);
            level_ScribblePicture.put(JSON_COL_SP_WIDTH,null);
            level_ScribblePicture.put(JSON_COL_SP_HEIGHT,null);
            level_ScribblePicture.put(JSON_COL_SP_DELETED,null);
            level_ScribblePicture.put(JSON_COL_SP_CREATION_DATE,null);
            level_ScribblePicture.put(JSON_COL_SP_CREATED_BY,null);
            level_ScribblePicture.put(JSON_COL_SP_THUMBNAIL_COUNTER,null);
            level_ScribblePicture.put(JSON_COL_SP_IMAGE_COUNTER,null);
            level_ScribblePicture.put(JSON_COL_SP_OWNER,null);
            level_ScribblePicture.put(JSON_COL_SP_LAST_REQUESTED_DATE,null);
            level_ScribblePicture.put(JSON_COL_SP_LAST_MARKUP_DATE,null);

            JsonStreamingProcessor.JsonHierarchy hierarchy_ScribblePicture = new JsonStreamingProcessor.JsonHierarchy(TB_ScribblePicture.class,level_ScribblePicture, 0xA);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> level_Users = new HashMap<>();

            // The reply's top level carries only the picture rows, each mapped with the thirteen
            // fields listed above.
            level_Users.put(JSON_COL_SP_TABLE,hierarchy_ScribblePicture);

            JsonStreamingProcessor.JsonHierarchy hierarchy_Users = new JsonStreamingProcessor.JsonHierarchy(level_Users,0xA);

            // The table clear below runs inside this transaction, so a rollback here removes the
            // new inserts and restores the cleared rows.
            try{
                db.beginTransaction();

                // Delete older data
                TB_ScribblePicture noRecords = new TB_ScribblePicture();
                // clear() runs before parsing, so a reply that holds no pictures and processes
                // with 2 leaves the table empty.
                noRecords.clear(db);

                JsonStreamingProcessor processor = new JsonStreamingProcessor(context);

                status = processor.processJSON(inSt,hierarchy_Users, db);

                // Committing only on 2 is what makes the clear above depend on a usable reply.
                if (status == 2) {
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                status = 1;
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }
}
