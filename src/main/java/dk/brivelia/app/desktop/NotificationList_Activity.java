/*
 * Shows the locally stored notifications in a list and keeps them in step with the server. On
 * creation, show() may call update(), which starts a content sync under tag 25 when nothing is
 * stored yet or the last sync is at least five minutes old. show() then starts a SQLite cursor
 * loader only if a stored notifications MD5 exists. Tapping a row starts a detail sync under tag
 * 36. onTaskComplete uses the task tag to decide what follows: reload the list, open the detail
 * screen, re-authenticate and retry, or show an error dialog.
 */
package dk.brivelia.app.desktop;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.brivelia.app.desktop.adapters.CursorAdapterNotificationList;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.TB_EmailPool;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.general.BO_Project;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.loaders.SQLiteDatabaseLoader;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;

import java.util.Date;

public class NotificationList_Activity 
extends BaseActivity
implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, OnTaskCompleteListener{
	private static final String TAG = "NotificationList_Activity";
	private static final String DIALOG_DOWNLOAD_ERROR_TAG = "DownloadError";
	private static final String DIALOG_UPLOAD_ERROR_TAG   = "UploadError";
	
	/**
	 * Stays null until show() finds a stored MD5, so the loader callbacks only run after it has
	 * been created there.
	 */
	private CursorAdapter adapter;
	ListView listView;
	TextView emptyTitle;
	private String server;
	/**
	 * Null until show() reaches the loader step; onStart checks for this before forcing a reload.
	 */
	private Loader<Cursor> cursorLoader;
	private SQLiteDatabase db;
	private ProgressDialog dialog;
	private String errorMsg ="";
	private DesktopApp appl;
	private AsyncTaskManager atm;
	final Handler mHandler = new Handler();
	/**
	 * Set by onItemClick and read when the tag 36 sync completes; it is saved in the instance
	 * state so it survives recreation while that sync is running.
	 */
	private int selectedNotificationID;
	
	
	final Runnable mUpdateResults = new Runnable() {
	      public void run() {
	          updateResultsInUi();
	      }
	  };

	  private void updateResultsInUi() {
	      if (dialog != null){
	    	  dialog.cancel();
	          dialog.dismiss();
	      }
	  }
	  /**
	   * Hands the running sync task to the next instance across a configuration change; onCreate
	   * picks it up through handleRetainedTask.
	   */
	  @Override
	  public Object onRetainCustomNonConfigurationInstance() {
		  return atm.retainTask();
	  }
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    // Restored here so a detail sync that finishes after a rotation still opens the right
		    // notification.
		    if (savedInstanceState != null) selectedNotificationID = savedInstanceState.getInt("selectedNotificationID");
			appl = (DesktopApp) getApplication();
		    db = appl.getWriteableDatabase();
			server = ConfigurationFragment.getServer(this);
		    Log.i(TAG, "onCreate");
		    Log.i(TAG, "Server = " + server);
		    
		    setContentView(R.layout.contacts);
		    
		    getSupportActionBar().setTitle(R.string.text_notifications);
			listView = (ListView) findViewById(R.id.ListView_Companies);
			// The list stays hidden until show() attaches the adapter, or until onLoadFinished
			// finds rows.
			listView.setVisibility(View.INVISIBLE);

			
			emptyTitle = (TextView) findViewById(R.id.Loading_Title);
			emptyTitle.setVisibility(View.GONE);
			// The manager must exist before handleRetainedTask and show(), because both update()
			// and the retained task go through it.
			atm = new AsyncTaskManager(this, getSupportFragmentManager(), this);
			atm.handleRetainedTask(getLastCustomNonConfigurationInstance());
			
			show();
	   }
	  
	 
	  @Override
	  protected void onDestroy() {
		  super.onDestroy();
	  }

	  @Override
	  protected void onSaveInstanceState(Bundle outState) {
		  super.onSaveInstanceState(outState);
		  outState.putInt("selectedNotificationID", selectedNotificationID);
	  }
	 	  
	  @Override
	  public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
		setProgressBarIndeterminate(false);
	
	  } 
	  @Override
	  protected void onStart(){
		  super.onStart();
		  // Forces the loader to query again when the screen returns to the foreground, for
		  // example coming back from the detail screen.
		  if (cursorLoader != null) cursorLoader .onContentChanged();
	  }
	  
	  
	  
	  @Override
	  public void onItemClick(@SuppressWarnings("rawtypes") AdapterView a, View v, int position, long id) {
		  
		  /* From the view get the id of the selected notification */
		  TextView ntv = (TextView)v.findViewById(R.id.GeneralListItem_Id);
		  // The row id comes from a TextView inside the row, so that view must hold a plain
		  // integer or parseInt throws.
		  selectedNotificationID = Integer.parseInt(ntv.getText().toString());

		  Log.i(TAG,"rowid"+ selectedNotificationID);
		  ServerSynchronizeTask t = BO_Project.synchronizeNotificationDetails(this, server,String.valueOf(selectedNotificationID), db, null);
		  // Tag 36 tells onTaskComplete to open the detail screen once this sync succeeds.
		  atm.setupSynchronizationTask(t,36, getString(R.string.loading_wait));
	  }
	    
	  
	  
	  private void show() {
		  DesktopApp appl = (DesktopApp)getApplication(); 
			// update() may start a sync, but the list below is still built at once from whatever
			// data is already stored.
			if (BO_ServerComm.isConnected(this)){
				Log.i(TAG, "Calling update");
				update();
			}
			
			TB_Constants tb = new TB_Constants();
			tb.setValue(TB_Constants.COL_NAME,"NotificationsMD5");
			String md5 = null;
			if (tb.get(appl.getReadableDatabase())){
				md5 = (String)tb.getValue(TB_Constants.COL_VALUE);
			}
			// With no MD5 stored, nothing has been synced yet, so no loader or adapter is set up.
			// The list appears only after the tag 25 sync completes and show() runs again.
			if (md5 == null){
				return;
			}
			
			Bundle args = new Bundle();
			args.putString("query", TB_EmailPool.getEmailPoolQuery());
			adapter = new CursorAdapterNotificationList(this, null, 0);
			// restartLoader rather than initLoader, because show() runs again after each tag 25
			// sync and must drop the old results and re-run the query.
			cursorLoader = getLoaderManager().restartLoader(7, args, this);
			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			
	  }
	 
	 private void  update(){
	     Log.i(TAG, "update called");		
		
	     if (BO_ServerComm.isConnected(this) == false) return;
		
	     DesktopApp appl = (DesktopApp)getApplication();	     
	     /* Lets get the md5 and lastupdate of the notifications */
	     TB_Constants tb   = new TB_Constants();
	     
	     String md5         = null;
	     String lastUpdated = null;
	     
	     tb.setValue(TB_Constants.COL_NAME ,"NotificationsMD5");
	     if (tb.get(appl.getReadableDatabase())){
	    	 md5 = (String)tb.getValue(TB_Constants.COL_VALUE);
	     }
	      
	     tb = new TB_Constants();
	     tb.setValue(TB_Constants.COL_NAME,"NotificationsUpdated");
	     if (tb.get(appl.getReadableDatabase())){
	    	 lastUpdated = (String)tb.getValue(TB_Constants.COL_VALUE);
	     }
	     if (lastUpdated != null) Log.i(TAG, "LastUpdated:"+lastUpdated);
	     if (md5 != null) Log.i(TAG, "MD5:"+md5);
	      
	     // A missing or empty MD5, or a missing timestamp, counts as never synchronized, so a full
	     // content sync is started without checking the age.
	     if ((md5 == null) || (lastUpdated == null) || (md5.length() == 0)){
	    	 /* Nothing synchronized yet, fetch the notifications */
	    	 Log.i(TAG, "Calling progress dialog");
	    	 
	    	 ServerSynchronizeTask t = BO_Project.synchronizeNotificationContent(this, server,db, null);
	    	 atm.setupSynchronizationTask(t,25, getString(R.string.loading_wait));
	    	 
	      } else {
    	    Log.i(TAG, "update, comparing dates");
    		
	    	Date dateNow = new Date();
	    	// The stored timestamp is milliseconds since the epoch written as a decimal string;
	    	// any other text makes parseLong throw.
	    	Long a = Long.parseLong(lastUpdated);

    		long aa = dateNow.getTime() - a;
    		aa = aa / 1000 / 60 ; /* Difference in minutes */
    		
    		Log.i(TAG, "a  = " + aa);
        	    // Worked example: a last update 10 minutes ago gives 600000 ms, which becomes 10
        	    // minutes and triggers a sync. At 3 minutes nothing is started and the stored list
        	    // is used.
        	    if (aa >= 5){
        	    	 Log.i(TAG, "calling server (with check)");
        	    	 ServerSynchronizeTask t = BO_Project.synchronizeNotificationContent(this, server,db, null);
        	    	 atm.setupSynchronizationTask(t,25, getString(R.string.loading_wait));
    		}
	   }
	 }

	 
	 private void handleResultCode(Long commStatus){
			if (commStatus == 1L){
				errorMsg = getString(R.string.commstatus_serviceunavailable);
			} else if  (commStatus == 3L){
				errorMsg = getString(R.string.commstatus_json_error);
			} else if  (commStatus == 5L){
				errorMsg = getString(R.string.commstatus_session_error);
			} else if  (commStatus == 6L){
				errorMsg = getString(R.string.commstatus_timeout_error);
			} 
			if (errorMsg.length() > 0){
				AlertDialogFragment.newInfoInstance("", errorMsg).show(getSupportFragmentManager(), DIALOG_DOWNLOAD_ERROR_TAG);
			}
	 }
	@Override
	public void onTaskComplete(Object task) {
		Task t = (Task)task;
		
		Integer status = t.getTaskStatus();
		final Integer tag    = t.getTaskTag();
		
		// Status 11 means the session must be renewed. The task is retried only after
		// Login_Activity reports back through the receiver.
		if (status != null && status == 11){
	    	 
	    	 /* We need to reauthenticate, start that as a background task, and await its answer*/
			 android.os.ResultReceiver receiver = new android.os.ResultReceiver(null) {
			   @Override
			   protected void onReceiveResult(int resultCode, Bundle resultData) {

				 // A new task is built from the finished one and started under the same tag, so
				 // its completion is routed the same way as the first attempt.
				 ServerSynchronizeTask t = new ServerSynchronizeTask((ServerSynchronizeTask)task);
				 atm.setupSynchronizationTask(t,tag, getString(R.string.loading_wait));
			   }
			 };
			  
			 /* Lets get an new authtoken and try again */
			 Login_Activity.updatePassword(appl.getReadableDatabase(), server, this, Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE, receiver);
		 } else if ((status != null) && (status == 2 || status == 4 || status == 7)) {
			
			// After a successful content sync, show() rebuilds the list from the fresh data. Its
			// nested update() call should find a recent timestamp and not sync again.
			if (tag == 25){
				show();
				return;
			} else if (tag == 36) {
				/* Send brugeren til side med en notifications */
				Intent intent = new Intent(this, Notification_Activity.class);
				intent.putExtra("id", selectedNotificationID);
				startActivity(intent);	
			}
			
			
		}   else if (status == null ||  status != 7) {
			
  	    	AlertDialogFragment.newInfoInstance(getString(R.string.error),
                getResources().getText(BO_ServerComm.getServerCommStatusTextID((status == null) ? 0 : status)).toString()).show(getSupportFragmentManager(), DIALOG_UPLOAD_ERROR_TAG);		
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		DesktopApp appl = (DesktopApp) getApplication();
		String query    = args.getString("query");	
		// show() never puts "args" in the bundle, so params is null here and the query runs
		// without bound parameters.
		String[] params = args.getStringArray("args");
		
		SQLiteDatabaseLoader sql = new SQLiteDatabaseLoader(this, appl.getReadableDatabase(), query, params );
		return sql;
	}
	

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
		
		// An empty result hides the list and shows the placeholder text instead of an empty list.
		if (cursor.getCount() == 0) {
			listView.setVisibility(View.INVISIBLE);
			emptyTitle.setVisibility(View.VISIBLE);
			emptyTitle.setText("Intet indhold");
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyTitle.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the reference to the old cursor so the adapter does not use it after the loader
		// has released it.
		adapter.swapCursor(null);			
	}
	
	 
}
