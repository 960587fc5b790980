package dk.brivelia.app.desktop.general;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import dk.brivelia.app.desktop.DeficiencyList_Activity;
import dk.brivelia.app.desktop.Deficiency_Activity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_DeficiencyPost;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyPost;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.NotificationHelper;
import dk.brivelia.general.SynchronizationHelper;
import dk.brivelia.general.asynctask.CmdDeficiencyDelete;
import dk.brivelia.general.asynctask.SynchronizeBackgroundRunnable;
import java.util.ArrayList;

/**
 * Holds the background task that pushes locally created or changed deficiency-list data to the
 * server and reports progress through ModuleSynchronizationState.
 */
public class DeficiencyListSynchronization {

   /**
    * Synchronizes new deficiency list data with the server in the background.
    */
   public static class DeficiencyListNewDataSynchronizeRunnable extends SynchronizeBackgroundRunnable {
      private SQLiteDatabase db;
      private String server;
      private boolean updateDeficiencyListValues;
      private NotificationManager notificationManager;
      private Notification resultNotification ;
      private Context context;
      private ModuleSynchronizationState synchronizationState ;
      private Integer deficienciesCounter ;
      private Integer failedDeficienciesCounter ;
      private boolean definitionsHasBeenUpdated;
      private int deficiencyListID;
      private int captureType;

      /**
       * Counts only failures seen by this instance. After an archive restart, the failures of the
       * nested run are held by that run and are not added here.
       */
      public Integer getFailedDeficienciesCounter(){
         return failedDeficienciesCounter;
      }

      public DeficiencyListNewDataSynchronizeRunnable(final Context ctx, final String server, final SQLiteDatabase db,
                                                      final boolean updateDeficiencyListValues, final NotificationManager notificationManager, final Notification resultNotification, final Integer deficienciesCounter, final boolean definitionsHasBeenUpdated, final int captureType, final int deficiencyListID) {
         this.server = server;
         this.db = db;
         this.updateDeficiencyListValues = updateDeficiencyListValues;
         this.notificationManager = notificationManager;
         this.resultNotification = resultNotification;
         this.context = ctx;
         this.failedDeficienciesCounter = 0;
         this.deficienciesCounter = deficienciesCounter;
         this.definitionsHasBeenUpdated = definitionsHasBeenUpdated;
         this.synchronizationState = ModuleSynchronizationState.getInstance(db, ctx);
         // A negative list ID passes null, so listening covers the whole module rather than a
         // single list.
         synchronizationState.startListening(SynchronizationHelper.SynchronizationModule.DEFICIENCY_LIST, deficiencyListID < 0 ? null : deficiencyListID);
         this.captureType = captureType;
         this.deficiencyListID = deficiencyListID;
      }

      @Override
      public boolean isInterrupted() {
         return super.isInterrupted();
      }

      @Override
      public void run() {
         //We will need the following later on
         ArrayList<Integer> idsToDelete = new ArrayList<>();
         boolean archived = false;
         int idToRestart = -1;
         int typeToRestart = -1;
         // Runs across all lists, so the progress title shows deficiencies handled so far out of
         // the total passed in.
         Integer processedCounter = 0;
         ModuleSynchronizationState.SynchronizationStatus summaryStatus = ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED;

         //We need to synchronize deficiency lists synchronization status
         String deficiencyListIDString = deficiencyListID > 0 ? String.valueOf(deficiencyListID) : null;
         // Opened before the definitions step, so every early return from here on must close it.
         Cursor dlc = TB_DeficiencyList.getDeficiencyLists(db, deficiencyListIDString, 2);

         //If deficiency list definitions has not been updated we need to do it now
         if(!this.definitionsHasBeenUpdated){
            DeficiencyListDefinitionsSynchronizeRunnable deficiencyListDefinitionsSynchronizeRunnableRunnable = new DeficiencyListDefinitionsSynchronizeRunnable(server, db, context, captureType, -1);
            deficiencyListDefinitionsSynchronizeRunnableRunnable.run();
            // status is the inherited field; each nested step overwrites it, and its last value is
            // what getStatus() reports for this run.
            status = deficiencyListDefinitionsSynchronizeRunnableRunnable.getStatus(); //Establishing flag
            if(status != 2){ //Something has gone wrong
               dlc.close();
               this.synchronizationState.cancelSynchronization(context, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUMMARY_DEF_FAILED);
               return;
            }
            //Definitions summary entry
            this.synchronizationState.updateAdapterStatus(2147483645, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED);
            definitionsHasBeenUpdated = true;
         }
         else{
            this.synchronizationState.updateAdapterStatus(2147483645, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED);
         }

         //Moving through deficiency lists
         boolean needsValuesSynchronization;
         dlc.moveToFirst();
         while (!dlc.isAfterLast()) {
            needsValuesSynchronization = false;
            //Keeping last deficiency list and its type (needed for below)
            idToRestart = dlc.getInt(dlc.getColumnIndex("ID"));
            typeToRestart = dlc.getInt(dlc.getColumnIndex("ListType"));
            if(isInterrupted()) {
               dlc.close();
               return;
            }

            //Deficiency lists are keyed by their negated IDs in the adapter
            synchronizationState.updateAdapterStatus(-1 * dlc.getInt(dlc.getColumnIndex("ID")), ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_IN_PROGRESS);

            //We start a new synchronization of the field lists of the deficiency list
            DeficiencyListNewFieldListsSynchronizeRunnable deficiencyListNewFieldListsSynchronizeRunnableRunnable = new DeficiencyListNewFieldListsSynchronizeRunnable(server, db, context, dlc.getInt(dlc.getColumnIndex("ID")));
            deficiencyListNewFieldListsSynchronizeRunnableRunnable.run();
            status = deficiencyListNewFieldListsSynchronizeRunnableRunnable.getStatus(); //Establishing flag

            //Archived - we need to restart now
            if(status == 8){
               archived = true;
               break;
            }
            else if(status == 2 || status == 4){

               synchronizationState.updateAdapterStatus(-1 * dlc.getInt(dlc.getColumnIndex("ID")), ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED);

               //Synchronizing the unsynced deficiencies of the list
               Cursor dc = TB_Deficiency.getUnsyncedDeficiencies(db, dlc.getInt(dlc.getColumnIndex("ID")));
               dc.moveToFirst();
               while (!dc.isAfterLast()) {

                  if(isInterrupted()) {
                     dc.close(); dlc.close();
                     return;
                  }

                  processedCounter ++;
                  this.synchronizationState.updateTotalSyncProgressTitle(processedCounter ,deficienciesCounter);

                  int deficiencyID = dc.getInt(dc.getColumnIndex("ID"));
                  int state = dc.getInt(dc.getColumnIndex("SynchronizationStatus"));//If state is deleted we will delete the record on the server side
                  synchronizationState.updateAdapterStatus(deficiencyID, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_IN_PROGRESS);

                  // Deleted locally: the server delete is sent now, but the local rows are removed
                  // only after all lists are done, so the open cursors are not changed underneath.
                  if (state == 3) {
                     CmdDeficiencyDelete command = new CmdDeficiencyDelete(server, TB_Session.getSessionKey(db), deficiencyID);
                     command.doExecute();
                     idsToDelete.add(deficiencyID);
                     this.synchronizationState.getPublisher(deficiencyID).publishProgressValue(null, 32768L);
                     synchronizationState.updateAdapterStatus(deficiencyID, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED);
                     needsValuesSynchronization = true;
                  }
                  else {
                     //Synchronizing the deficiency
                     DeficiencyListDeficiencySynchronizeRunnable deficiencyListDeficiencySynchronizeRunnableRunnable = new DeficiencyListDeficiencySynchronizeRunnable(server, db, deficiencyID, context, synchronizationState);
                     deficiencyListDeficiencySynchronizeRunnableRunnable.run();
                     // A failed deficiency does not stop the loop; it only raises the failure
                     // count used for the notification and summary.
                     if(deficiencyListDeficiencySynchronizeRunnableRunnable.isFailed){
                        failedDeficienciesCounter ++;
                        synchronizationState.updateAdapterStatus(deficiencyID, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_FAILED);
                     }
                     else {
                        synchronizationState.updateAdapterStatus(deficiencyID, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED);
                     }
                     status = deficiencyListDeficiencySynchronizeRunnableRunnable.getStatus();
                     //Archived
                     if(status == 8){
                        // Leaves only the deficiency loop; the same status is checked again once
                        // dc is closed.
                        break;
                     }
                     //The values of the list need to be synchronized afterwards
                     else if(status == 2 || definitionsHasBeenUpdated){
                        needsValuesSynchronization = true;
                     }
                  }
                  dc.moveToNext();
               }
               dc.close();
               //Archived - we need to restart now
               if(status == 8){
                  archived = true;
                  break;
               }

               // Values are fetched once per list, after all its deficiencies, and only when the
               // caller asked for it.
               if(needsValuesSynchronization && updateDeficiencyListValues) {
                  DeficiencyListValuesSynchronizeRunnable deficiencyListValuesSynchronizeRunnable = new DeficiencyListValuesSynchronizeRunnable(server, db, dlc.getInt(dlc.getColumnIndex("ID")), dlc.getInt(dlc.getColumnIndex("ListType")), null, false, context, null);
                  deficiencyListValuesSynchronizeRunnable.run();
                  // This status is not checked here; the next list overwrites it.
                  status = deficiencyListValuesSynchronizeRunnable.getStatus();
               }
            }
            //Something has gone wrong
            else{
               // A failure on one list is reported, but the loop goes on with the remaining lists.
               NotificationHelper.INSTANCE.manageMetaOptionsFailNotification(context, notificationManager, resultNotification, Deficiency_Activity.class);
               summaryStatus = ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUMMARY_INIT_FAILED;
               this.synchronizationState.cancelSynchronization(context, dlc.getInt(dlc.getColumnIndex("ID")), summaryStatus);
               synchronizationState.updateAdapterStatus(-1 * dlc.getInt(dlc.getColumnIndex("ID")), ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_FAILED);
            }
            dlc.moveToNext();
         }
         dlc.close();

         //We need to restart entire synchronization
         if(archived){
            DeficiencyListValuesSynchronizeRunnable deficiencyListValuesSynchronizeRunnable = new DeficiencyListValuesSynchronizeRunnable(server, db, idToRestart, typeToRestart, null, false, context, null);
            deficiencyListValuesSynchronizeRunnable.run();
            status = deficiencyListValuesSynchronizeRunnable.getStatus();
            // If the values cannot be refreshed, the whole synchronization is cancelled instead of
            // restarting.
            if(status != 2){
               this.synchronizationState.cancelSynchronization(context, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUMMARY_DEF_FAILED);
               this.synchronizationState.finish();
               return;
            }
            this.synchronizationState.restart();
            // Passing true skips a second definitions fetch. Each further archive result nests one
            // more run inside this call.
            DeficiencyListNewDataSynchronizeRunnable runnable = new DeficiencyListNewDataSynchronizeRunnable(context, server, db, updateDeficiencyListValues, notificationManager,resultNotification, deficienciesCounter, true, captureType, this.deficiencyListID);
            runnable.run();
            status = runnable.getStatus();
            return;
         }

         //Deleting locally the deficiencies deleted on the server
         for(Integer id: idsToDelete){
            TB_Deficiency.deleteCascade(db, context, String.valueOf(id), true, false, false);
         }

         Bundle output = new Bundle();
         output.putString("title", context.getString(R.string.deficiency_list));
         //Result notification sent
         NotificationHelper.INSTANCE.manageResultNotification(context, notificationManager, deficienciesCounter, failedDeficienciesCounter, DeficiencyList_Activity.class, output);
         // Integer.equals compares values, so e.g. 5 failed of 5 gives a full failure rather than
         // a partial one.
         if(failedDeficienciesCounter.equals(deficienciesCounter)){
            summaryStatus = ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_FAILED;
         }
         else if(summaryStatus == ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUMMARY_INIT_FAILED) {
            summaryStatus = ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_PARTLY_SUCCEEDED_INIT_FAILED;
         }
         else if(failedDeficienciesCounter > 0){
           summaryStatus = ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_PARTLY_SUCCEEDED;
         }

         // Runs after summaryStatus is settled, so the outcome of posts does not affect the
         // reported summary.
         for(DeficiencyPost pst : TB_DeficiencyPost.getUnsyncedPosts(db)) {
            Deficiency df = (Deficiency) new Deficiency(db).get(pst.getDeficiencyID());
            //Post with an attached file
            if(pst.getFilesID() != null){
               String targetFileName = "", filePath = "";
               // Files are looked up under a folder named by the deficiency list ID of the post's
               // deficiency.
               String dir = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" +df.getDeficiencyListID()  + "/";

               switch (pst.getFileType()){
                  case 0: //picture
                     // The id placeholder in the format is replaced by the file ID, e.g. files ID
                     // 57 puts "57" in place of "-!id!-".
                     targetFileName = BriveliaConstants.DEFICIENCYLIST_TEMP_FULL_PICTURE_FORMAT.replace("-!id!-", String.valueOf(pst.getFilesID()));
                     filePath = dir + targetFileName;
                     break;
                  case 1:
                  case 2:
                  case 3:
                     // Other file kinds are stored as "<filesID>.<extension>", e.g. 57 and "pdf"
                     // give "57.pdf".
                     filePath = dir +  pst.getFilesID() +"." + pst.getFilesExtension();
                     break;
                  default:

               }

               BO_DeficiencyList.synchronizeDeficiencyNewPostFile(context, server, db, null, pst.getID(), df, pst.getUuidStorageID(), filePath, pst.getFilesID(), null).execute();
               // A post with a file is sent only through the file upload, never also as a text
               // post.
               continue;
            }

            BO_DeficiencyList.synchronizeDeficiencyNewPost(context, server, db, null, pst.getID(), df, pst.getUuidStorageID(), pst.getMessage(), null).execute();
         }


         synchronizationState.updateSummaryStatus(context, summaryStatus);
         this.synchronizationState.finish();

         if(isInterrupted()) return;

      }
   }

}
