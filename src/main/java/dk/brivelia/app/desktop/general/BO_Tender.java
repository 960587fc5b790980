package dk.brivelia.app.desktop.general;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import dk.brivelia.app.desktop.general.TenderSynchronization.TenderGetTenderContractDataSynchronizeRunnable;
import dk.brivelia.app.desktop.general.TenderSynchronization.TenderGetTenderDataSynchronizeRunnable;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

/**
 * Factories that wrap TenderSynchronization runnables in a ServerSynchronizeTask. None of them
 * start the task; the caller must execute it.
 */
public class BO_Tender {

    public final static String TAG = "BO_Tender";

    /**
     * md5 is the hash of the tenders held locally, so the server can answer that nothing changed.
     */
    public static ServerSynchronizeTask synchronizeTenders(Context context, String server, SQLiteDatabase database, Handler refresherTask,
                                                           String md5, SynchronizeFinishRunnable onFinished) {
        TenderGetTenderDataSynchronizeRunnable tenderDataSynchronizeRunnable = new TenderGetTenderDataSynchronizeRunnable(server, database, context, md5);

        return new ServerSynchronizeTask(context, refresherTask, tenderDataSynchronizeRunnable, onFinished);
    }

    /**
     * tenderID and tenderContractID must not be null (the runnable unboxes them).
     */
    public static ServerSynchronizeTask synchronizeTenderDocuments(Context context, String server, SQLiteDatabase database, Handler refresherTask,
                                                                   Integer tenderID, Integer tenderContractID, String tenderContractMD5,
                                                                   SynchronizeFinishRunnable onFinished) {
        TenderGetTenderContractDataSynchronizeRunnable tenderContractDataSynchronizeRunnable =
                new TenderGetTenderContractDataSynchronizeRunnable(server, database, context, tenderID, tenderContractID, tenderContractMD5);

        return new ServerSynchronizeTask(context, refresherTask, tenderContractDataSynchronizeRunnable, onFinished);
    }
}
