/*
 * Builds master-project synchronization tasks by wrapping MasterProjectSynchronization runnables
 * in a ServerSynchronizeTask with the caller's handler and finish callback. Neither method starts
 * the task; the caller must execute what is returned.
 */
package dk.brivelia.app.desktop.general;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

public class BO_MasterProject {

    private static final String TAG = "BO_MasterProject";

    /**
     * server, database and context go to the runnable. refresherTask and onFinished pass straight
     * through to the task.
     */
    public static ServerSynchronizeTask synchronizeMasterProjects(Context context, String server, SQLiteDatabase database, Handler refresherTask, SynchronizeFinishRunnable onFinished){
        MasterProjectSynchronization.MasterProjectGetProjectDataSynchronizeRunnable getMasterProjectData =
                new MasterProjectSynchronization.MasterProjectGetProjectDataSynchronizeRunnable(server, database, context);

        return new ServerSynchronizeTask(context, refresherTask, getMasterProjectData, onFinished);

    }

    /**
     * projectID and masterProjectTimestamp are passed to the runnable; the timestamp is sent as
     * mdf. The returned task is not started.
     */
    public static ServerSynchronizeTask synchronizeMasterProjectApplications(Context context, String server, SQLiteDatabase database, Handler refresherTask, Integer projectID, String masterProjectTimestamp, SynchronizeFinishRunnable onFinished){
        MasterProjectSynchronization.MasterProjectGetApplicationDataSynchronizeRunnable getMasterProjectData =
                new MasterProjectSynchronization.MasterProjectGetApplicationDataSynchronizeRunnable(server, database, context, projectID, masterProjectTimestamp);

        return new ServerSynchronizeTask(context, refresherTask, getMasterProjectData, onFinished);

    }


}
