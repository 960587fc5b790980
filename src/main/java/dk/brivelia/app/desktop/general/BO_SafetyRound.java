/*
 * Builds background server-synchronization tasks for safety-round data and packages selected
 * safety-round measures into a zip file for sharing. Each synchronization method wraps a
 * SafetyRoundSynchronization runnable in a ServerSynchronizeTask. Only
 * synchronizeSafetyRoundNewDetailed registers that task with ModuleSynchronizationState and starts
 * it; the others hand it back unstarted. The export path turns each measure into text lines,
 * writes them to a .txt file in the app's tmp folder, and zips that file together with the
 * measure's location picture and attachments.
 */
package dk.brivelia.app.desktop.general;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.format.DateFormat;
import android.util.Pair;
import android.util.SparseArray;

import androidx.fragment.app.FragmentManager;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_SafetyRoundDrawing;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureTrade;
import dk.brivelia.app.desktop.database.TB_SafetyRoundTrade;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasureTrade;
import dk.brivelia.app.desktop.database.entity.SafetyRoundProject;
import dk.brivelia.app.desktop.database.entity.SafetyRoundTrade;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.app.desktop.io.ZipManager;
import dk.brivelia.general.async.ProgressTracker;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class BO_SafetyRound {

    /**
     * Wraps the runnable in a task and returns it without calling execute(), so the caller decides
     * when the synchronization runs.
     */
    public static ServerSynchronizeTask synchronizeSafetyRound(Context context, String serverAddress, SQLiteDatabase db, Handler handler, SynchronizeFinishRunnable finishRunnable) {
        final SafetyRoundSynchronization.SafetyRoundSynchronizeRunnable runnable = new SafetyRoundSynchronization.SafetyRoundSynchronizeRunnable(serverAddress, db, context);
        return new ServerSynchronizeTask(context, handler, runnable, finishRunnable);
    }

    public static ServerSynchronizeTask synchronizeSafetyRoundData(Context context, String serverAddress, SQLiteDatabase db, Integer projectServerID, String valuesTimestamp,
        Handler handler, SynchronizeFinishRunnable finishRunnable, ProgressTracker progressTracker) {
        final SafetyRoundSynchronization.SafetyRoundDataSynchronizeRunnable runnable = new SafetyRoundSynchronization.SafetyRoundDataSynchronizeRunnable(serverAddress, db, context, projectServerID, valuesTimestamp, progressTracker);
        return new ServerSynchronizeTask(context, handler, runnable, finishRunnable);
    }

    /**
     * Registers the task with the shared ModuleSynchronizationState before starting it. The
     * returned number is the runnable's failure count, read straight after execute() returns, not
     * from the finish callback.
     */
    public static int synchronizeSafetyRoundNewDetailed(Context context, String serverAddress, SQLiteDatabase db, Handler handler,
                                                        Integer safetyRoundProjectServerID, List<Integer> users, SynchronizeFinishRunnable finishRunnable,
                                                        NotificationManager mNotifyManager, Notification notification) {
        SafetyRoundSynchronization.SafetyRoundNewInspectionSynchronizeRunnable runnable = new SafetyRoundSynchronization.SafetyRoundNewInspectionSynchronizeRunnable(serverAddress, db, context, safetyRoundProjectServerID, users, mNotifyManager, notification);
        ServerSynchronizeTask synchronizeTask = new ServerSynchronizeTask(context, handler, runnable, finishRunnable);
        ModuleSynchronizationState.getInstance(db, context).setExecutor(synchronizeTask);
        synchronizeTask.execute();
        return runnable.getFailedCount();
    }

    public static ServerSynchronizeTask synchronizeSafetyRoundPictures(Context context, Handler handler, int safetyRoundProjectServerID,
        List<String> temporaryFileNames, ProgressTracker progressTracker, SynchronizeFinishRunnable finishRunnable) {
        final SafetyRoundSynchronization.SafetyRoundMeasurePicturesLoadRunnable runnable = new SafetyRoundSynchronization.SafetyRoundMeasurePicturesLoadRunnable(context, safetyRoundProjectServerID, temporaryFileNames);
        return new ServerSynchronizeTask(context, handler, runnable, finishRunnable);
    }


    /**
     * Passes no finish runnable and a new Handler, so the outcome reaches the caller through
     * resultReceiver. The task is returned unstarted.
     */
    public static ServerSynchronizeTask synchronizeSafetyRoundExportData(Context context, String serverAddress, SQLiteDatabase db, ResultReceiver resultReceiver,
                                                                         Integer projectServerID, String zipFilePath,FragmentManager fragmentManager) {
        final SafetyRoundSynchronization.SafetyRoundExportDataSynchronizeRunnable runnable = new SafetyRoundSynchronization.SafetyRoundExportDataSynchronizeRunnable(serverAddress,
                fragmentManager, db, context, projectServerID, zipFilePath, resultReceiver);
        return new ServerSynchronizeTask(context, new Handler(), runnable, null);
    }

    /**
     * Loads the project by its local ID, wraps the single measure in a one-element list, and
     * delegates to the collection overload. The zip path it returns comes from that overload.
     */
    public static String exportTaskData(Context context, SQLiteDatabase db, Integer projectID, SafetyRoundMeasure safetyRoundMeasure) throws IOException {
        SafetyRoundProject project = (SafetyRoundProject)new SafetyRoundProject(db).get(projectID);

        ArrayList<SafetyRoundMeasure> measures = new ArrayList<>();
        measures.add(safetyRoundMeasure);

        return exportTaskData(context, db, project, measures);
    }


    /**
     * Produces one text block per measure, in the collection's order, each ending with a dashed
     * separator. Any IOException from writing the text file propagates to the caller.
     */
    public static String exportTaskData(Context context, SQLiteDatabase db, SafetyRoundProject project, Collection<SafetyRoundMeasure> safetyRoundMeasures) throws IOException {
        StringBuilder text = new StringBuilder();

        LinkedList<String> contentFilePaths = new LinkedList<>();

        Resources resources = context.getResources();
        Storage.environmentMkDirs(context, "/Android/data/dk.brivelia.app.desktop/tmp/");
        for( SafetyRoundMeasure measure : safetyRoundMeasures ) {
            text.append(String.format("\n%s : %s", context.getString(R.string.sr_dn), measure.getDn()));
            text.append(String.format("\n%s : %s", context.getString(R.string.sr_task_status_comment), measure.getComment()));

            // The deadline is stored as a string of epoch milliseconds. For example, "0" formats
            // as 01.01.1970 in UTC. A null or empty deadline leaves out the whole line, and a
            // non-numeric value makes Long.valueOf throw.
            if( measure.getDeadline() != null && measure.getDeadline().length() > 0 ) {
                String deadline = DateFormat.format("dd.MM.yyyy", new Date(Long.valueOf(measure.getDeadline())) ).toString();
                text.append(String.format("\n%s : %s", context.getString(R.string.sr_deadline), deadline));
            }
            text.append(String.format("\n%s : %s", context.getString(R.string.sr_level_of_risk),
                    TB_SafetyRoundMeasure.getActionLevelText(context.getResources(), measure.getActionLevel())));

            // The trade map depends only on the project, yet it is fetched again for every
            // measure. Each measure's own trade links are then resolved against it to build a
            // single trade string.
            SparseArray<SafetyRoundTrade> trades = TB_SafetyRoundTrade.getTradesHash(db, project.getID());
            List<SafetyRoundMeasureTrade> measureTrades = TB_SafetyRoundMeasureTrade.getMeasureTrades(db, measure.getID());

            text.append(String.format("\n%s : %s", context.getString(R.string.sr_trade), TB_SafetyRoundTrade.getTradesString(measureTrades, trades)));

            Pair<String, String> locationPicture = TB_SafetyRoundDrawing.exportLocationPicture(context, db, project.getID(), measure);

            // The pair's first element is the name written into the text and its second is the
            // file path. The picture is listed and zipped only when a path was produced.
            if( locationPicture.second.length() > 0 ) {
                text.append(String.format("\n%s: %s", resources.getString(R.string.export_location), locationPicture.first));
                contentFilePaths.add(locationPicture.second);
            }

            List<Pair<String, String>> pairs = TB_SafetyRoundMeasure.prepareMeasureAttachmentsForExport(db, context, project.getID(), measure);

            // Attachments are numbered from 1 within each measure. Two attachments therefore
            // appear as "#1: name" and "#2: name", and each attachment's path is queued for the
            // zip.
            for( int i = 0; i < pairs.size(); i++ ) {
                final String fileName = pairs.get(i).first;
                final String filePath = pairs.get(i).second;

                text.append(String.format("\n%s #%d: %s", resources.getString(R.string.export_attachment), i + 1, fileName));
                contentFilePaths.add(filePath);
            }
            text.append( "\n\n-------\n\n");
        }

        // The text file name comes from a string resource, so it changes with the app's language.
        // A later export overwrites the same file.
        File file = new File(Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/tmp/" +
                resources.getString(R.string.export_registrations) + ".txt");
        PrintWriter writer = new PrintWriter(file);
        writer.write(text.toString());
        writer.close();

        // The text file is always added here, so the list holds at least one path when the size
        // check below runs. An empty measure collection still yields a zip containing an empty
        // text file.
        contentFilePaths.add(file.getPath());

        File zipFile = new File(Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/tmp/files_export.zip");

        if( contentFilePaths.size() > 0 ) {
            ZipManager.getInstance().zip( contentFilePaths, zipFile.getPath() );
        }

        return zipFile.getPath();
    }
}
