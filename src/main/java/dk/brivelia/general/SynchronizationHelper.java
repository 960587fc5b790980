/*
 * Starts the synchronization of a deficiency list, a photo list or a safety round, and can open
 * that module's details screen. A constructor captures the database, the finish callback, the
 * unsynced count and the flag for the details screen. synchronize checks connectivity, then passes
 * the server, a new Handler, the NotificationManager and a new Notification to the module's BO_
 * synchronization call. When requested, it starts the details activity right after that call
 * returns. Without a connection it only shows a long toast.
 */
package dk.brivelia.general;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.widget.Toast;

import dk.brivelia.app.desktop.DeficiencyListSynchronizationDetails_Activity;
import dk.brivelia.app.desktop.PhotoListSynchronizationDetails_Activity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.SafetyRoundSynchronizationDetails_Activity;
import dk.brivelia.app.desktop.database.TB_SafetyRound;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;
import dk.brivelia.app.desktop.general.BO_PhotoList;
import dk.brivelia.app.desktop.general.BO_SafetyRound;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.util.List;

public class SynchronizationHelper
{
  public enum SynchronizationModule
  {
    DEFICIENCY_LIST,
    PHOTO_LIST,
    SAFETY_ROUND;
  }
  
  /**
   * listID and captureType stay 0 when the five-argument constructor is used, and the
   * deficiency-list and safety-round branches still pass them on.
   */
  private int listID;
  private int captureType;
  private int unsyncedRegistrationsCount;
  private boolean startSyncDetailsActivity;
  private Context context;
  private SQLiteDatabase db;
  private SynchronizeFinishRunnable finishRunnable;
  
  public SynchronizationHelper(Context context, SQLiteDatabase db, 
      SynchronizeFinishRunnable finishRunnable, int unsyncedRegistrationsCount
      , boolean startSyncDetailsActivity , int captureType, int listID)
  {
    this.context = context;
    this.db = db;
    this.finishRunnable = finishRunnable;
    this.unsyncedRegistrationsCount = unsyncedRegistrationsCount;
    this.startSyncDetailsActivity = startSyncDetailsActivity;
    this.captureType = captureType;
    this.listID = listID;
  }
  
  public SynchronizationHelper(Context context, SQLiteDatabase db, 
      SynchronizeFinishRunnable finishRunnable, int unsyncedRegistrationsCount
      , boolean startSyncDetailsActivity)
  {
    this.context = context;
    this.db = db;
    this.finishRunnable = finishRunnable;
    this.unsyncedRegistrationsCount = unsyncedRegistrationsCount;
    this.startSyncDetailsActivity = startSyncDetailsActivity;
  }
  
  /**
   * new Handler() binds to the calling thread's Looper, so this must run on a thread that has one,
   * such as the main thread.
   */
  public void synchronize(SynchronizationModule module)
  {
    if(BO_ServerComm.isConnected(context))
    {
      NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      Notification notification = new Notification();
      
      switch(module)
      {
        case DEFICIENCY_LIST:
          if(BO_ServerComm.isConnected(context))
          {
            BO_DeficiencyList.synchronizeDeficiencyListNewDeficiencies(context, 
                ConfigurationFragment.getServer(context), db, new Handler(), finishRunnable
                , true, notifyManager, notification, unsyncedRegistrationsCount, captureType, listID);
            if(startSyncDetailsActivity)
            {
              Intent intent = new Intent(context, DeficiencyListSynchronizationDetails_Activity.class);
              // The details screen receives the same capture type and list ID, under the keys type
              // and listID.
              intent.putExtra("type", captureType);
              intent.putExtra("listID", listID);
              context.startActivity(intent);
            }
          }
          break;
        case PHOTO_LIST:
          if(BO_ServerComm.isConnected(context))
          {
            BO_PhotoList.synchronizePhotoListNewRegistrations(context, 
                ConfigurationFragment.getServer(context), db, new Handler()
                , finishRunnable, true, notifyManager, notification
                , unsyncedRegistrationsCount);
            if(startSyncDetailsActivity)
            {
              Intent intent = new Intent(context, PhotoListSynchronizationDetails_Activity.class);
              context.startActivity(intent);
            }
          }
          break;
        case SAFETY_ROUND:
          if(BO_ServerComm.isConnected(context))
          {
            // The returned list must accept add, because the marker entry below is appended to it.
            List<Integer> safetyRoundsIdList = TB_SafetyRound.getUnsyncedSafetyRounds(db, listID);
            
            // Marker entry added when there are task changes to synchronize
            if(TB_SafetyRoundMeasure.getTasks(db, listID, 4, 0).size() > 0)
              safetyRoundsIdList.add(2147483642);
            
            // The safety-round call receives no unsynced count and no sync flag, unlike the other
            // two modules.
            BO_SafetyRound.synchronizeSafetyRoundNewDetailed(context,
                ConfigurationFragment.getServer(context), db, new Handler()
                , listID, safetyRoundsIdList, finishRunnable, notifyManager, notification);
            if(startSyncDetailsActivity)
            {
              // The photo-list and safety-round details screens are started without extras.
              Intent intent = new Intent(context, SafetyRoundSynchronizationDetails_Activity.class);
              context.startActivity(intent);
            }
          }
          break;
        default:
          break;
      }
    }
    else
    {
      // No module call or details screen runs in this branch; the callback is not invoked here.
      Toast.makeText(context,
          context.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
    }
  }
}
