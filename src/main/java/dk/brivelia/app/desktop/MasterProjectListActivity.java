/*
 * Lists master projects from the local database, sorted by name or number, and opens
 * MasterProjectActivity with the id and title of the tapped row. On a resume, while updateProjects
 * is set, the device is connected and no task is running, it starts a master-project
 * synchronization tagged 21 instead of reading the list. Once that task succeeds, onTaskComplete
 * clears the flag and reloads the list from the database. Sort menu items flip the chosen column's
 * direction and reload. Status 11 triggers a password update and a rerun of the task, and other
 * failures show an error dialog.
 */
package dk.brivelia.app.desktop;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import dk.brivelia.app.desktop.adapters.BaseAdapterMasterProjects;
import dk.brivelia.app.desktop.database.TB_MasterProject;
import dk.brivelia.app.desktop.database.entity.MasterProject;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.general.BO_MasterProject;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;

import java.util.LinkedList;
import java.util.List;

public class MasterProjectListActivity extends BaseActivity implements OnTaskCompleteListener {

	protected static final String EXTRA_MASTER_PROJECT_ID = "MasterProjectID";
	protected static final String EXTRA_MASTER_PROJECT_TITLE = "MasterProjectTitle";

	private static final String DIALOG_SYNCHRONIZATION_ERROR = "DialogSyncError";

	private DesktopApp app;
	private SQLiteDatabase db;

	private ActionBar actionBar;
	private ListView mainListView;
	private BaseAdapter adapter;
	private TextView loadingTitle;
	private AsyncTaskManager atm;
	private String server;

	private static final String TAG = "MasterProjectListActivity";
	/**
	 * Stays true until a tag-21 synchronization succeeds, so a failed or skipped sync is tried
	 * again on the next resume.
	 */
	private Boolean updateProjects = true;
	/**
	 * The name and number directions are kept separately, so each column remembers its own order
	 * when the user switches between them.
	 */
	private String sortingColumn = "SortName";
	private boolean sortingNameAsc = true;
	private boolean sortingNumberAsc = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_project_list);

		app = (DesktopApp) getApplication();
		db = app.getReadableDatabase();
		server = ConfigurationFragment.getServer(this);

		// Setup UI elements

		actionBar = getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.master_project_title));

		mainListView = (ListView) findViewById(R.id.ListView);
		// The list stays hidden until loadData has built an adapter for it.
		mainListView.setVisibility(View.GONE);

		loadingTitle = (TextView) findViewById(R.id.Loading_Title);
		loadingTitle.setVisibility(View.GONE);

		atm = new AsyncTaskManager(this, getSupportFragmentManager(), this);
		atm.handleRetainedTask(getLastNonConfigurationInstance());

		Log.i(TAG, "Created");
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.loadData();
		invalidateOptionsMenu();
	}

	@Override
	protected void onPause() {
		super.onPause();
		FragmentManager fm = getSupportFragmentManager();
		// Either dialog may not exist, hence the null checks; a dialog is dismissed only while it
		// is actually showing.
		DialogFragment ad = (DialogFragment) fm.findFragmentByTag("AuthorisationProblem");
		DialogFragment pd = (DialogFragment) fm.findFragmentByTag("PasswordDialog");
		if (ad != null && ad.getDialog() != null && ad.getDialog().isShowing()) {
			ad.dismiss();
		}
		if (pd != null && pd.getDialog() != null && pd.getDialog().isShowing()) {
			pd.dismiss();
		}
	}

	private void loadData() {
		// This branch returns before touching the database; the list is filled when the completed
		// task calls loadData again.
		if (updateProjects == true && BO_ServerComm.isConnected(this) && atm.isWorking() == false) {
			ServerSynchronizeTask st = BO_MasterProject.synchronizeMasterProjects(this, server, this.db, new Handler(), null);
			atm.setupSynchronizationTask(st, 21, getString(R.string.loading_wait));
			return;
		}
		// While a task runs, the previous list is left in place; onTaskComplete reloads it
		// afterwards.
		if (atm.isWorking()) {
			return;
		}

		List<MasterProject> masterProjects = new LinkedList<MasterProject>();
		String sql = TB_MasterProject.getMasterProjectListQuery(db, sortingColumn, sortingNameAsc, sortingNumberAsc);
		Cursor cursor = db.rawQuery(sql, null);
		MasterProject masterProject;
		while (cursor.moveToNext()) {
			// fetch fills the entity from the current cursor row, and rows that give an empty
			// entity are left out of the list.
			masterProject = (MasterProject) new MasterProject(db).fetch(cursor);
			if (!masterProject.isEmpty())
				masterProjects.add(masterProject);
		}
		cursor.close();

		adapter = new BaseAdapterMasterProjects(this, db, masterProjects);

		// INVISIBLE rather than GONE when there are no projects, so the view keeps its space in
		// the layout.
		mainListView.setVisibility(masterProjects.size() > 0 ? View.VISIBLE : View.INVISIBLE);
		mainListView.setAdapter(adapter);

		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				TextView tvId = (TextView) view.findViewById(R.id.GeneralListItem_Id);
				TextView tvTitle = (TextView) view.findViewById(R.id.GeneralListItem_Title);

				// The id is taken from the row's text, so text that is not an integer throws
				// NumberFormatException here.
				Integer id = Integer.parseInt(tvId.getText().toString());
				Intent intent = new Intent(view.getContext(), MasterProjectActivity.class);
				intent.putExtra(EXTRA_MASTER_PROJECT_ID, id.intValue());
				intent.putExtra(EXTRA_MASTER_PROJECT_TITLE, tvTitle.getText());
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.master_project_list_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Logs the item's title, or its numeric id when the title is null.
		HelperFunc.logFirebaseAnalyticsEvent(this, TAG, item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item.getItemId()));
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.sort_by_name:
			sortingColumn = "SortName";
			// Each tap flips the direction; sortingNameAsc starts true, so the first tap on
			// sort-by-name gives false.
			sortingNameAsc = !sortingNameAsc;
			loadData();
			return true;

		case R.id.sort_by_number:
			sortingColumn = "SortNumber";
			sortingNumberAsc = !sortingNumberAsc;
			loadData();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onTaskComplete(Object result) {

		Task task = (Task) result;
		Integer status = task.getTaskStatus();
		final Integer tag = task.getTaskTag();

		// Status 4 (no changes) counts as a completed task
		boolean noChanges = (status != null && status == 4);
		if (noChanges)
			status = 2;

		// Status 11 leads to a password update; the receiver then copies the finished task and
		// queues it again under the same tag.
		if (status != null && status == 11) {
			ResultReceiver receiver = new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					// Complete the original task again
					ServerSynchronizeTask task = new ServerSynchronizeTask((ServerSynchronizeTask) result);
					atm.setupSynchronizationTask(task, tag, getString(R.string.loading_wait));
				}
			};
			Login_Activity.updatePassword(db, server, this, Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE, receiver);
		} else if (status != null && status == 2) {
			if (tag == 21) {
				// Cleared before loadData so that call reads the database instead of starting
				// another synchronization.
				updateProjects = false;
				loadData();
			}
		} else {
			// A null status is looked up as 0 to pick the error message.
			AlertDialogFragment ad = AlertDialogFragment.newInfoInstance(getString(R.string.error), getResources()
					.getText(BO_ServerComm.getServerCommStatusTextID(status != null ? status : 0)).toString());
			ad.show(getSupportFragmentManager(), DIALOG_SYNCHRONIZATION_ERROR);
		}

		invalidateOptionsMenu();
	}

}
