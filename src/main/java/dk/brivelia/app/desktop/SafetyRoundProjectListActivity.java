package dk.brivelia.app.desktop;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import dk.brivelia.app.desktop.adapters.BaseAdapterSafetyRoundProjects;
import dk.brivelia.app.desktop.database.TB_SafetyRoundProject;
import dk.brivelia.app.desktop.database.entity.SafetyRoundProject;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.general.BO_SafetyRound;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;

import java.util.LinkedList;
import java.util.List;

/**
 * Lists safety round projects. The first load after creation syncs with the server when connected.
 * Once that sync finishes, rows are read from the local database only.
 */
public class SafetyRoundProjectListActivity extends BaseActivity implements OnTaskCompleteListener {

	public static final String EXTRA_SR_PROJECT_ID = "SafetyRoundProjectID";
	public static final String EXTRA_SR_PROJECT_TITLE = "SafetyRoundProjectTitle";
	public static final String EXTRA_SR_SORT_ASC = "DoSortAsc";
	private static final String TAG = "SafetyRoundList_Activity";
	private static final String DIALOG_SYNCHRONIZATION_ERROR = "DialogSyncError";

	private DesktopApp app;
	private ListView mainListView;
	private BaseAdapter adapter;
	private SQLiteDatabase db;
	private TextView loadingTitle;
	private AsyncTaskManager atm;
	private String server;
	/**
	 * Starts true so the first loadData syncs. It is cleared only after a completed sync with tag
	 * 18 (status 2, or 4 = no changes), and from then on loadData reads local rows.
	 */
	private Boolean updateProjects = true;
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safetyround_project_list); 

		app = (DesktopApp) getApplication();
		db	= app.getReadableDatabase();
		server = ConfigurationFragment.getServer(this);

		/* *******************
		 *	ActionBar
		 * ******************* */
		actionBar = getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.sr_projects_title));

		/* *******************
		 *	List
		 * ******************* */
		mainListView = (ListView) findViewById(R.id.ListView);
		mainListView.setVisibility(View.GONE);

		loadingTitle = (TextView) findViewById(R.id.Loading_Title);
		loadingTitle.setVisibility(View.GONE);
		
		atm = new AsyncTaskManager(this, getSupportFragmentManager(), this);
		// getLastNonConfigurationInstance returns null on a fresh start, so the manager gets null
		// unless an object was retained across a configuration change.
		atm.handleRetainedTask(getLastNonConfigurationInstance());

	
		Log.i(TAG, "Created");
	}

	/**
	 * Loads data to list, and updates values from network.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		loadData();

		invalidateOptionsMenu();
	}

	/**
	 * Loads safety round projects and updates them from network or local sqlite depending on network status.
	 */
	private void loadData() {
		/* *******************
		 * Use SR update
		 * - Synkronisering er kun forbundet til SR
		 * ******************* */
		// Hent opdaterede data fra serveren
		if (updateProjects && BO_ServerComm.isConnected(SafetyRoundProjectListActivity.this) && !atm.isWorking()) {
			// Setup synkroniseringstask
			ServerSynchronizeTask asynctask = BO_SafetyRound.synchronizeSafetyRound(SafetyRoundProjectListActivity.this, server, db, new Handler(), null);
			// Start synkroniseringstask
			atm.setupSynchronizationTask(asynctask, Integer.valueOf(18), getString(R.string.loading_wait));
		} else {
			// Reached when offline, when projects are already synced, or while a task runs. In the
			// last case the list is left as it is until onTaskComplete calls loadData again.
			if (atm.isWorking()) return;

			// Load data
			List<SafetyRoundProject> listItems = new LinkedList<SafetyRoundProject>();
			Cursor cursor = db.rawQuery(TB_SafetyRoundProject.getSafetyRoundProjectListQuery(db), null);

			while (cursor.moveToNext()) {
				// Convert record from table to entity and add to list
				SafetyRoundProject item = (SafetyRoundProject) new SafetyRoundProject(db).fetch(cursor);
				listItems.add(item);
			}
			cursor.close();

			adapter = new BaseAdapterSafetyRoundProjects(SafetyRoundProjectListActivity.this, db, listItems);

			// An empty result hides the list but keeps its space. Before the first load it is
			// GONE.
			if (listItems.size() > 0) {
				mainListView.setVisibility(View.VISIBLE);
			} else {
				mainListView.setVisibility(View.INVISIBLE);
			}
			mainListView.setAdapter(adapter);
			
			//Setup handlers
			mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					TextView txt = (TextView) v.findViewById(R.id.GeneralListItem_Id);
					TextView title = (TextView) v.findViewById(R.id.GeneralListItem_Title);
					// The project ID is read back from the row's ID text view, so the adapter must
					// fill it with integer text or parseInt throws.
					int  id_val = Integer.parseInt(txt.getText().toString());
					Intent i = new Intent(v.getContext(), SafetyRoundTabActivity.class);
					i.putExtra(EXTRA_SR_PROJECT_ID, id_val);
					i.putExtra(EXTRA_SR_PROJECT_TITLE, title.getText());
					startActivity(i);
								}
			});
		}
	}

	/**
	 * Here place what needs to be done when a task is finished.
	 * @param payload
	 */
	  @Override
	  public void onTaskComplete(Object payload) {
		    Task result = (Task) payload;
		    Integer taskStatus = result.getTaskStatus();
		    Integer tag = result.getTaskTag();
		    // Status 4 (no changes) is handled like a completed task
		    Boolean noChanges = taskStatus == 4;
		    // So a sync that found nothing new still falls back to showing local rows.
		    if (noChanges) taskStatus = 2;
		    if (taskStatus == 11) { // Expired password
			      // Setup result receiver for new update
			      ResultReceiver resultReceiver = new ResultReceiver(null) {
			        @Override
			        protected void onReceiveResult(int resultCode, Bundle resultData) {
			          // Once a password result arrives, the task is copied and run again under the
			          // same tag. The result code is not checked.
			          ServerSynchronizeTask task = new ServerSynchronizeTask((ServerSynchronizeTask) result);
			          atm.setupSynchronizationTask(task, tag, getString(R.string.loading_wait));
			        }
			      };
			      Login_Activity.updatePassword(db, server, SafetyRoundProjectListActivity.this, Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE, resultReceiver);
		    } else if (taskStatus == 2) {
		        // Only the project sync started in loadData uses tag 18.
		        if (tag == 18) {
		            // Cleared before calling loadData so that call takes the local branch instead
		            // of starting another sync.
		            updateProjects = false;
		            loadData();
		        }
	    } else {
		        // Show and error
		        AlertDialogFragment.newInfoInstance(getString(R.string.error), getResources().getText(BO_ServerComm.getServerCommStatusTextID(taskStatus)).toString())
		                .show(getSupportFragmentManager(), DIALOG_SYNCHRONIZATION_ERROR);
		        if (tag == 18) {
		            updateProjects = false;
		            loadData();
		            updateProjects = true;
		        }
		      }

		    // Runs for every outcome, including the password and error paths.
		    invalidateOptionsMenu();
	    

	  }

}
