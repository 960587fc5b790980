/*
 * Builds the background server calls for shared scribble pictures: markup, colors, invitations,
 * permissions, snapshots, access and participation lists. Every method creates a
 * ScribbleSynchronization runnable for one operation and wraps it in a ServerSynchronizeTask
 * together with the caller's finish callback. synchronizeScribblePictures and
 * synchronizeNewScribble return that task unstarted. The remaining methods call execute()
 * themselves and return nothing, so their results reach the caller only through the finish
 * runnable. snapshotsClear and removeAccess create their own Handler instead of taking one.
 */
package dk.brivelia.app.desktop.general;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import dk.brivelia.app.desktop.Scribble_Activity;
import dk.brivelia.app.desktop.entity.PolygonData;
import dk.brivelia.app.desktop.entity.ScribblePicture;
import dk.brivelia.app.desktop.entity.ScribbleUser;
import dk.brivelia.general.async.ProgressTracker;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.util.Collection;
import java.util.LinkedList;

public class BO_Scribble {

    /**
     * Returns the task without executing it, so the caller must start it and can keep a reference
     * to it.
     */
    public static ServerSynchronizeTask synchronizeScribblePictures(Context context, String serverAddress, SQLiteDatabase db, Handler handler, SynchronizeFinishRunnable finishRunnable) {
        final ScribbleSynchronization.ScribblePicturesSynchronizeRunnable runnable = new ScribbleSynchronization.ScribblePicturesSynchronizeRunnable(serverAddress, db, context);
        return new ServerSynchronizeTask(context, handler, runnable, finishRunnable);
    }

    /**
     * Also returned unstarted. The photo URI and the picture entity go to the runnable, and
     * progressTracker lets the caller follow its progress.
     */
    public static ServerSynchronizeTask synchronizeNewScribble(Context context, String serverAddress, SQLiteDatabase db, Handler handler,
                                                         SynchronizeFinishRunnable finishRunnable, String photoUri,
                                                         ScribblePicture scribblePicture, ProgressTracker progressTracker) {
        final ScribbleSynchronization.ScribbleNewScribbleSynchronization runnable = new ScribbleSynchronization.ScribbleNewScribbleSynchronization(serverAddress, db, context, photoUri,
                scribblePicture, progressTracker);
        return new ServerSynchronizeTask(context, handler, runnable, finishRunnable);
    }

    /**
     * Starts at once and hands back no task, so completion is observed only through
     * finishRunnable.
     */
    public static void synchronizeInitialScribbleData(Context context, String serverAddress, SQLiteDatabase db, Handler handler,
                                                      SynchronizeFinishRunnable finishRunnable) {
        final ScribbleSynchronization.ScribbleMarkupSynchronizeRunnable runnable = new ScribbleSynchronization.ScribbleMarkupSynchronizeRunnable(serverAddress, db, context);
        new ServerSynchronizeTask(context, handler, runnable, finishRunnable).execute();
    }

    /**
     * The command string and polygon data are handed to the runnable as they are and are not
     * checked here.
     */
    public static void synchronizeNewScribbleData(Context context, String serverAddress, SQLiteDatabase db, Handler handler,
                                                  SynchronizeFinishRunnable finishRunnable, String command, PolygonData polygonData) {
        final ScribbleSynchronization.ScribbleNewMarkupSynchronizeRunnable runnable = new ScribbleSynchronization.ScribbleNewMarkupSynchronizeRunnable(serverAddress, db, context, command,
                polygonData);
        new ServerSynchronizeTask(context, handler, runnable, finishRunnable).execute();
    }

    /**
     * Unlike most operations, this runnable receives no Context, only the server address,
     * database, color and picture ID.
     */
    public static void setColor(Context context, String serverAddress, SQLiteDatabase db, Handler handler, SynchronizeFinishRunnable finishRunnable,
                                String color, String pictureID) {
        new ServerSynchronizeTask(context, handler, new ScribbleSynchronization.ScribbleSetColor(serverAddress, db, color, pictureID ), finishRunnable).execute();
    }

    public static void invite(Context context, String serverAddress, SQLiteDatabase db, Handler handler, SynchronizeFinishRunnable finishRunnable,
                              String email, String pictureID, boolean allowDraw, boolean allowInvite, String message, String inviteScribbleUserID) {
        new ServerSynchronizeTask(context, handler,
                new ScribbleSynchronization.ScribbleInvitePerson(serverAddress, db, email, pictureID, allowDraw, allowInvite, message, inviteScribbleUserID), finishRunnable).execute();
    }

    /**
     * The element to remove is identified by its client-side identity string within the given
     * picture.
     */
    public static void removeMarkup(Context context, String serverAddress, SQLiteDatabase db, Handler handler, SynchronizeFinishRunnable finishRunnable,
                              String clientElementIdentity, String pictureID) {
        new ServerSynchronizeTask(context, handler,
                new ScribbleSynchronization.ScribbleRemoveMarkup(serverAddress, db, clientElementIdentity, pictureID), finishRunnable).execute();
    }

    public static void clearMarkup(Context context, String serverAddress, SQLiteDatabase db, Handler handler, SynchronizeFinishRunnable finishRunnable,
                                    String pictureID) {
        new ServerSynchronizeTask(context, handler,
                new ScribbleSynchronization.ScribbleClearMarkup(serverAddress, db, pictureID), finishRunnable).execute();
    }

    public static void updateMarkup(Context context, String serverAddress, SQLiteDatabase db, Handler handler, SynchronizeFinishRunnable finishRunnable,
                                   String pictureID, PolygonData polygonData) {
        new ServerSynchronizeTask(context, handler,
                new ScribbleSynchronization.ScribbleUpdateMarkup(serverAddress, db, pictureID, polygonData), finishRunnable).execute();
    }

    /**
     * Snapshot get and take receive the Context, while snapshotsDelete below receives only the
     * snapshot ID.
     */
    public static void snapshotsGet(Context context, String serverAddress, SQLiteDatabase db, Handler handler, SynchronizeFinishRunnable finishRunnable,
                                    String pictureID) {
        new ServerSynchronizeTask(context, handler,
                new ScribbleSynchronization.ScribbleSnapshotsGet(serverAddress, db, context, pictureID), finishRunnable).execute();
    }

    public static void snapshotsTake(Context context, String serverAddress, SQLiteDatabase db, Handler handler, SynchronizeFinishRunnable finishRunnable,
                                    String pictureID) {
        new ServerSynchronizeTask(context, handler,
                new ScribbleSynchronization.ScribbleSnapshotsTake(serverAddress, db, context, pictureID), finishRunnable).execute();
    }

    public static void snapshotsDelete(Context context, String serverAddress, SQLiteDatabase db, Handler handler, SynchronizeFinishRunnable finishRunnable,
                                     String snapshotID) {
        new ServerSynchronizeTask(context, handler,
                new ScribbleSynchronization.ScribbleSnapshotsDelete(serverAddress, db, snapshotID), finishRunnable).execute();
    }

    public static void lockScribble(Context context, String serverAddress, SQLiteDatabase db, Handler handler, SynchronizeFinishRunnable finishRunnable,
                                    ScribblePicture scribblePicture) {
        new ServerSynchronizeTask(context, handler, new ScribbleSynchronization.ScribbleLock(serverAddress, db, scribblePicture), finishRunnable).execute();
    }

    /**
     * Only the ID of the participation is passed on, while scribbleUser is passed whole. A null
     * participation therefore throws here, before any task is created.
     */
    public static void editPermissions(Context context, String serverAddress, SQLiteDatabase db, Handler handler, SynchronizeFinishRunnable finishRunnable,
                                       ScribbleUser scribbleUser,  ScribbleUser participation, boolean allowDraw, boolean allowInvite) {
        new ServerSynchronizeTask(context, handler,
                new ScribbleSynchronization.ScribblePermissionEdit(serverAddress, db, scribbleUser, participation.getId(), allowDraw, allowInvite), finishRunnable).execute();
    }

    /**
     * The participation IDs are read from the finish runnable before the task is built. The same
     * collection is handed to the runnable, so both refer to one set of IDs.
     */
    public static void getParticipationList(Context context, String serverAddress, SQLiteDatabase db, Handler handler,
                                            Scribble_Activity.ScribbleUserParticipationListSynchronizeFinishRunnable finishRunnable,
                                            int scribbleID) {

        Collection<Integer> participationIDs = finishRunnable.getParticipationIDs();
        new ServerSynchronizeTask(context, handler,
                new ScribbleSynchronization.ScribbleParticipationList(serverAddress, db, context, scribbleID, participationIDs), finishRunnable).execute();
    }

    /**
     * Works on the database alone and takes no server address. It builds a new Handler on the
     * calling thread instead of accepting one.
     */
    public static void snapshotsClear(Context context, SQLiteDatabase db, SynchronizeFinishRunnable finishRunnable) {

        new ServerSynchronizeTask(context, new Handler(), new ScribbleSynchronization.ScribbleSnapshotsClear(db), finishRunnable).execute();
    }

    /**
     * Like snapshotsClear, it creates its own Handler. The scribble is identified by its numeric
     * ID.
     */
    public static void removeAccess(Context context, String serverAddress, SQLiteDatabase db, SynchronizeFinishRunnable finishRunnable, int scribbleID) {
        new ServerSynchronizeTask(context, new Handler(), new ScribbleSynchronization.ScribbleRemoveAccess(serverAddress, db, scribbleID), finishRunnable).execute();
    }

    /**
     * The whole list of scribble pictures is given to a single runnable, so one task synchronizes
     * all of them.
     */
    public static void synchronizeScribbles(Context context, String serverAddress, SQLiteDatabase db, Handler handler,
                                            SynchronizeFinishRunnable finishRunnable,
                                            LinkedList<ScribblePicture> scribbles ) {
        new ServerSynchronizeTask(context, handler,
                new ScribbleSynchronization.ScribbleSynchronizationRunnable(context, serverAddress, db, scribbles), finishRunnable).execute();
    }
}
