/*
 * Shows the measures stored for one safety round, or for one measured point when the intent
 * carries a SafetyRoundMeasureID, in a list read from the local SQLite database, and opens
 * SafetyRoundMeasureActivity for a tapped row or for a new measure. onCreate reads the ids from
 * the intent and loads the round and project, and onResume calls loadData, which rebuilds the
 * adapter and rebinds the click listener. Returns from the detail screen also reload the list
 * through onActivityResult. onPrepareOptionsMenu reads the round again each time the menu is
 * rebuilt, so the sync, submit and add-measure items follow its stored draft and sync state and
 * the project's admin access. Tasks run by the AsyncTaskManager report back through
 * onTaskComplete, which turns their status code into a password prompt, an error dialog or closing
 * the screen.
 */
package dk.brivelia.app.desktop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;

import dk.brivelia.app.desktop.adapters.BaseAdapterSafetyRoundMeasures;
import dk.brivelia.app.desktop.database.TB_SafetyRound;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRound;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasurePoint;
import dk.brivelia.app.desktop.database.entity.SafetyRoundProject;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.fragments.ProgressDialogFragment;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.SynchronizationHelper;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.util.LinkedList;
import java.util.List;

/**
 * List page
 * 
 * Displays measures or safety point measures
 * Used to start detailpages
 */
public class SafetyRoundMeasureListActivity extends BaseActivity implements OnTaskCompleteListener {
	private static final String TAG = "SafetyRoundMeasureListActivity";
	private DesktopApp app;
	private ListView mainListView;
	private TextView loadingTitle;
	/**
	 * Replaced by a new adapter on every loadData call, so it always reflects the latest database
	 * read.
	 */
	private BaseAdapter adapter;
	
	/** Safety round project id */
	private Integer projectID;
	
	/** Safety round id */
	private Integer safetyRoundID;
	
	/** Safety round */
	private SafetyRound safetyRound;
	
	/** Safety round project */
	private SafetyRoundProject srProject;
	
	/** The server to use */
	private String server;
	/**
	 * Fragment tag of the error dialog that onTaskComplete shows for a failed status.
	 */
	private static final String DIALOG_SYNCHRONIZATION_ERROR = "DialogSyncError";
	/**
	 * Created in onCreate with this activity as its completion listener, and its running task is
	 * carried across configuration changes through onRetainCustomNonConfigurationInstance and
	 * handleRetainedTask.
	 */
	private AsyncTaskManager atm;
	/**
	 * Obtained with getReadableDatabase, yet also passed to TB_SafetyRound.update in
	 * submitSafetyRound and to the synchronization helper.
	 */
	private SQLiteDatabase db;

	/** Confirm submit dialog */
	public static final String SUBMIT_CONFIRM_TAG = "SRSubmitConfirm";
	
	/** Confirm synchronize dialog */
	public static final String SYNC_CONFIRM_TAG = "SRSyncConfirm";
	
	/** Synchronization progress dialog */
	public static final String SYNC_PROGRESS_TAG = "SRSyncProgress";
	
	/** Submit progress dialog */
	public static final String SUBMIT_PROGRESS_TAG = "SRSubmitProgress";
	
	/** Status after modifying point measure */
	public static final int MODIFY_MEASURE_RESULT_TAG = 0;
	
	/** Status after modifying points */
	public static final int MODIFY_SUBPOINTS_RESULT_TAG = 1;
	
	private String safetyRoundTitle;
    private ActionBar actionBar;
    /**
     * List position supplied by the caller; loadData sets it as the order number of the loaded
     * point object.
     */
    private int parentPosition;
	
    /************************************************************
	 * Actions / messages
	 ************************************************************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
		
		setContentView(R.layout.safetyround_measure_list);
		
		app = (DesktopApp) getApplication();
		db = app.getReadableDatabase();
		
		mainListView = (ListView) findViewById(R.id.ListView);
        // Kept hidden until loadData has attached an adapter.
        mainListView.setVisibility(View.GONE);
        
        loadingTitle = (TextView) findViewById(R.id.Loading_Title);
        loadingTitle.setVisibility(View.GONE);
        
        // Missing extras fall back to 0 for both ids.
        projectID = getIntent().getIntExtra("SafetyRoundProjectID", 0);
        safetyRoundID = getIntent().getIntExtra("SafetyRoundID", 0);
        
        safetyRoundTitle = getIntent().getStringExtra("SafetyRoundTitle");
        parentPosition = getIntent().getIntExtra("SafetyRoundParentPosition", 0);
        
        // Set title
        actionBar = getSupportActionBar();
        actionBar.setTitle(safetyRoundTitle);
        
        server = ConfigurationFragment.getServer(this);
        atm = new AsyncTaskManager(this, getSupportFragmentManager(), this);
		
		// Gives a task that survived a configuration change back to the new manager, so its result
		// still reaches onTaskComplete.
		atm.handleRetainedTask(getLastCustomNonConfigurationInstance());
		
		// The round is read again in onPrepareOptionsMenu, but srProject is only loaded here, so
		// its admin access is fixed for the life of the activity.
		safetyRound = (SafetyRound) new SafetyRound(db).get(safetyRoundID);
		srProject = (SafetyRoundProject) new SafetyRoundProject(db).get(projectID);
		
        Log.i(TAG, "Created");
	}

	@Override
	protected void onResume() { 
		
		super.onResume();
		// Reloading on every resume picks up changes made on detail screens while this one was
		// paused.
		loadData();
		
		// Regenerate options menu
		invalidateOptionsMenu();
	}

	@Override
	protected void onRestart() {
		invalidateOptionsMenu();
		super.onRestart();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		
		// Without a manager there is no task to hand over.
		if(atm == null) return null;
		
		return atm.retainTask();
	}
	
	/************************************************************
	 * Menu
	 ************************************************************/
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu);
    	
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.safety_round_measure_list_menu, menu);
        
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	
    	MenuItem aSync = menu.findItem(R.id.sync);
    	MenuItem aSubmit = menu.findItem(R.id.submit);
    	MenuItem aMeasure = menu.findItem(R.id.add_measure);
    	
    	aSubmit.setVisible(false);
    	
    	// Read again so a submit or synchronization done since the last menu build changes which
    	// items are offered.
    	safetyRound = (SafetyRound)new SafetyRound(db).get(safetyRoundID);
    	
    	// No stored safety round for this ID
    	if(safetyRound.getID() == null)
    	{
    		// The early return leaves add-measure in its inflated state, since only sync and
    		// submit are touched.
    		aSync.setEnabled(false);
        	aSubmit.setEnabled(false);
        	
    		return super.onPrepareOptionsMenu(menu);
    	}
    	
    	// Only submit when the safety round is ready for submit and still a draft
    	boolean isAdmin = true;
    	boolean isUnsynced = safetyRound.isUnsynced();
    	
    	boolean canSubmit = false;
    	// Example: a draft round that TB_SafetyRound.readyForSubmit reports ready gives canSubmit
    	// true, while the same round after submitSafetyRound has set draft false gives false.
    	if (TB_SafetyRound.readyForSubmit(db, this.safetyRoundID) && safetyRound.isDraft()) {
    		canSubmit = true;
    	}
    	
    	// New measures are allowed exactly when submitting is, so both disappear once the round
    	// leaves draft.
    	boolean canCreateMeasure = canSubmit;
    	
    	// Only admin can create measures
    	if (!srProject.hasAdminAccess()) {
    		isAdmin = false;
    		canCreateMeasure = false;
    		canSubmit = false;
    	}
    	
    	// Show menu options
    	aSync.setVisible(isAdmin & isUnsynced);
    	aSubmit.setEnabled(isAdmin & canSubmit);
    	aMeasure.setVisible(canCreateMeasure);
    	
        return super.onPrepareOptionsMenu(menu);
    }
    
    /************************************************************
	 * Actions / messages
	 ************************************************************/
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
    	// Logs the tapped item by its title, or by its numeric id when the item has no title.
    	HelperFunc.logFirebaseAnalyticsEvent(this, "SafetyRoundMeasureListActivity", (item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item.getItemId())));

		int itemId = item.getItemId();
		
		if (itemId == R.id.sync) {
			// Confirm sync
    		AlertDialogFragment.newConfirmInstance(
    			getString(R.string.sr_confirm_sync), 
    			new ResultReceiver(null) {
    				protected void onReceiveResult(int resultCode, Bundle resultData) {
    					super.onReceiveResult(resultCode, resultData);
    					if (resultCode == AlertDialog.BUTTON_POSITIVE) {
    						
    						synchronizeSafetyRound();
    					}
    				}
    			}
    		).show(getSupportFragmentManager(), SafetyRoundMeasureListActivity.SYNC_CONFIRM_TAG);
    		
            return true;
           //===================================================================
		} else if (itemId == R.id.submit) {

			// Confirm submit
    		AlertDialogFragment.newConfirmInstance(
    			getString(R.string.sr_confirm_submit), 
    			new ResultReceiver(null) {
    				protected void onReceiveResult(int resultCode, Bundle resultData) {
    					super.onReceiveResult(resultCode, resultData);
    					if (resultCode == AlertDialog.BUTTON_POSITIVE) {
    						
    						submitSafetyRound();
    					}
    				}
    			}
    		).show(getSupportFragmentManager(), SafetyRoundMeasureListActivity.SUBMIT_CONFIRM_TAG);
    		
            return true; 			
           //===================================================================
		} else if (itemId == R.id.add_measure) {
			
			// A new measure is tied to the point measure id from this screen's intent, or -1 when
			// none was given, and isMeasure false sends it as SafetyRoundMeasurePointID with the
			// create flag set.
			startMeasureDetails(this, 
					getIntent().getIntExtra("SafetyRoundMeasureID", -1),
					"New measure", false);
			
            return true; 			
           //===================================================================
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Submitting only changes local data: the round is marked not draft and written to the
	 * database, with no server call here.
	 */
	private void submitSafetyRound() {
		
		// Show progress
		DialogFragment fragmentInstance = ProgressDialogFragment.newInstance();
    	fragmentInstance.show(getSupportFragmentManager(), SUBMIT_PROGRESS_TAG);
    	
		// Set as submitted
		safetyRound.setDraft(false);
		// The progress dialog is shown and dismissed around this write in the same call.
		TB_SafetyRound.update(db, safetyRound);
		
		// Dismiss progress
		fragmentInstance.dismiss();

		// Toast message
		Toast.makeText(this, R.string.sr_toast_submit, Toast.LENGTH_LONG).show();
		
		// The round is no longer a draft, so rebuilding the menu removes submit and add-measure.
		invalidateOptionsMenu();
	}
	
	private void synchronizeSafetyRound() {
		// The list holds only this round's id; only its size, 1, reaches the synchronization
		// helper.
		List<Integer> ids = new LinkedList<Integer>();
		
		ids.add(safetyRoundID);
		
		SynchronizeFinishRunnable runnable = new SynchronizeFinishRunnable() {
			@Override
			public void run() {
				
				// After synchronization the list is reloaded when the round has a positive id,
				// otherwise the project's tab screen is opened; in both cases this activity then
				// finishes.
				if (safetyRoundID > 0) {
					loadData();
				} else {
					// Start main view
					Intent intent = new Intent(SafetyRoundMeasureListActivity.this,
							SafetyRoundTabActivity.class);
					
					intent.putExtra("SafetyRoundProjectID", projectID);
		    		// FLAG_ACTIVITY_CLEAR_TOP removes the screens above an existing tab activity
		    		// so the user lands back on the project overview.
		    		intent.putExtra("SafetyRoundProjectTitle", srProject.getName());
		    		
		    		// Close the other paths from the stack
		    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		
		    		startActivity(intent);
				}
				
				// Close current activity
				SafetyRoundMeasureListActivity.this.finish();
			}
		};
		
		// Setup synchronization helper with runnable
		SynchronizationHelper syncHelper = new SynchronizationHelper(
				this, db, runnable, ids.size(), true, 0, projectID);
		
		// Start synchronization
		syncHelper.synchronize(SynchronizationHelper.SynchronizationModule.SAFETY_ROUND);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // Both request codes lead to a reload, but a measure edit reloads only when the detail
	    // screen returned RESULT_OK.
	    switch (requestCode) {
	    	case MODIFY_MEASURE_RESULT_TAG:
	            if (resultCode == RESULT_OK) {
	    			loadData();
	            }
	            break;
	    	case MODIFY_SUBPOINTS_RESULT_TAG:
    			// Point changes reload regardless of the result code.
    			loadData();
	            break;
	    }
	}
	
	/************************************************************
	 * Main: loadData
	 ************************************************************/
	
	private void loadData()
	{
		// -1 when the intent has no point measure id; the same value is passed to getPointMeasures
		// and also skips loading the point below.
		Integer pointMeasureID = getIntent().getIntExtra("SafetyRoundMeasureID", -1);

		List<SafetyRoundMeasure> viewItems = TB_SafetyRoundMeasure.getPointMeasures(db, safetyRoundID, pointMeasureID);
		
		// A negative id skips the lookup, so safetyRoundPoint stays null.
		SafetyRoundMeasurePoint safetyRoundPoint = pointMeasureID < 0 ? null : (SafetyRoundMeasurePoint)new SafetyRoundMeasurePoint(db).get(pointMeasureID);

		// The order number is set only on this in-memory object; the shown code neither stores it
		// nor passes it on.
		if (safetyRoundPoint != null)
			safetyRoundPoint.setOrderNumber(parentPosition);
		
		adapter = new BaseAdapterSafetyRoundMeasures(this, db, viewItems);
        mainListView.setVisibility(View.VISIBLE);
        mainListView.setAdapter(adapter);
		
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				// The row's id is read from the text of its id view rather than from the rowId
				// argument.
				TextView Field_Id = (TextView) view.findViewById(R.id.GeneralListItem_Id);
				TextView Field_Name = (TextView) view.findViewById(R.id.GeneralListItem_Title);
				
				// Throws NumberFormatException if the id view does not hold a plain integer.
				int id = Integer.parseInt(Field_Id.getText().toString());

				// Rows always open as existing measures, so the detail screen gets
				// SafetyRoundMeasureID and a false create flag.
				startMeasureDetails(view.getContext(), id, Field_Name.getText().toString(), true);
			}
		});
		
		invalidateOptionsMenu();
	}
	
	/**
	 * isMeasure chooses which extra carries id and sets the create flag to its opposite; every
	 * call uses request code MODIFY_MEASURE_RESULT_TAG.
	 */
	private void startMeasureDetails(Context context, int id, String title, boolean isMeasure) {
		Intent intent = new Intent(context, SafetyRoundMeasureActivity.class);
		
		intent.putExtra("SafetyRoundID", safetyRoundID);
		intent.putExtra("SafetyRoundProjectID", projectID);
		intent.putExtra(isMeasure ? "SafetyRoundMeasureID" : "SafetyRoundMeasurePointID", id);
		
		intent.putExtra("SafetyRoundPointTitle", title);
		intent.putExtra("SafetyRoundMeasureCreate", !isMeasure);
		
		startActivityForResult(intent, MODIFY_MEASURE_RESULT_TAG);
	}

	@Override
	public void onTaskComplete(Object itask) {
		// Status and tag come from the finished task, and the tag tells which request to follow
		// up.
		Task task = (Task) itask;
		
		Integer returnStatus = task.getTaskStatus();
    	// The tag is final so the dialog callback below can reuse it when starting the task again.
    	final Integer callTag = task.getTaskTag();
    	
    	// Treat status 4 as status 2
    	if (returnStatus != null && returnStatus == 4) returnStatus = 2;
        
        // Status 11: password must be changed before retrying
        if (returnStatus != null && returnStatus == 11) {
        	
            // Runs whatever button closes the password dialog and restarts a copy of the
            // synchronization task with the same tag and a waiting message.
            ResultReceiver onDialogComplete = new ResultReceiver(null) {
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					ServerSynchronizeTask newTask = new ServerSynchronizeTask((ServerSynchronizeTask)task);
					atm.setupSynchronizationTask(newTask,
		    				callTag, 
		    				getString(R.string.loading_wait));
				}
			};
        	
            // The password update runs against the configured server with the PASSWORD_CHANGE
            // strategy before any retry.
            Login_Activity.updatePassword(db,
            		server, 
    				this, 
    				Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE, 
    				onDialogComplete);
            
        } else if (returnStatus == null || returnStatus != 2) {
            // Error. Show dialog
			AlertDialogFragment.newInfoInstance(
        		getString(R.string.error), 
        		getResources().getText(BO_ServerComm.getServerCommStatusTextID(returnStatus == null ? 0 : returnStatus)).toString()
        	).show(getSupportFragmentManager(), DIALOG_SYNCHRONIZATION_ERROR);
        	
        } else {
        	// Success. Perform next
        	if (callTag == 20) {
	    		
	    		// Only tag 20 has a success action here: a toast, RESULT_OK for the caller and
	    		// closing this screen; other tags finish silently.
	    		Toast.makeText(this, R.string.sr_toast_sync, Toast.LENGTH_LONG).show();
	    		setResult(RESULT_OK);
	    		finish();
        	}
        }
	}
	
}
