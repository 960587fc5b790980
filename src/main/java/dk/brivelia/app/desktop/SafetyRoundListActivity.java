/*
 * Lists the safety rounds of one project and lets the user open, add, sort or upload them. On each
 * resume loadData either starts a server download of the project's data through the
 * AsyncTaskManager or, once that download is done or when the device is offline, fills the list
 * from the local table. onTaskComplete closes the loop: a successful download clears
 * updateProjectData and calls loadData again, which then reads locally. The sync action goes
 * through the shared ModuleSynchronizationState and a confirm dialog before SynchronizationHelper
 * uploads unsynced rounds, and onPrepareOptionsMenu hides it when nothing is unsynced or the user
 * lacks admin access.
 */
package dk.brivelia.app.desktop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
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

import dk.brivelia.app.desktop.adapters.BaseAdapterSafetyRounds;
import dk.brivelia.app.desktop.database.TB_SafetyRound;
import dk.brivelia.app.desktop.database.entity.SafetyRound;
import dk.brivelia.app.desktop.database.entity.SafetyRoundProject;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.general.BO_SafetyRound;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.general.ModuleSynchronizationState;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.SynchronizationHelper;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.util.List;

public class SafetyRoundListActivity extends BaseActivity implements OnTaskCompleteListener
{
	private static final String TAG = SafetyRoundListActivity.class.getSimpleName();
	private static final String DIALOG_SYNCHRONIZATION_ERROR = "DialogSyncError";
	public static final String EXTRA_SR_TITLE = "SafetyRoundTitle";
	public static final String EXTRA_SR_ID = "SafetyRoundID";
	public static final String EXTRA_SR_PROJECT_ID = "SafetyRoundProjectID";
	public static final String EXTRA_SR_PARENT_POS = "SafetyRoundParentPosition";
	private static final String SYNC_CONFIRM_TAG = "SRSyncConfirm";

	private DesktopApp app;
	private SQLiteDatabase db;
	private BaseAdapter adapter;
	private AsyncTaskManager atm;
	/**
	 * Stays true until a tag-19 download succeeds; from then on, for the rest of this instance's
	 * life, loadData only reads the local table.
	 */
	private Boolean updateProjectData = true;
	private ListView mainListView;
	private ActionBar actionBar;
	private TextView loadingTitle;
	private Integer projectID;
	private String projectTitle;
	private SafetyRoundProject srProject;
	private String server;

	/**
	 * Sort order passed to getSafetyRoundData; it starts false, and the sort action flips it and
	 * reloads.
	 */
	private boolean sortAsc = false;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.safetyround_list);

		this.app = (DesktopApp) getApplication();
		this.db = this.app.getReadableDatabase();
		this.server = ConfigurationFragment.getServer(this);
		this.mainListView = findViewById(R.id.ListView);
		// The list stays hidden until loadData sets its visibility from the loaded rows.
		this.mainListView.setVisibility(View.GONE);
		this.loadingTitle = findViewById(R.id.Loading_Title);
		this.loadingTitle.setVisibility(View.GONE);
		this.atm = new AsyncTaskManager(this, getSupportFragmentManager(), this);
		// Gives the manager the object that the previous instance retained across a configuration
		// change.
		this.atm.handleRetainedTask(getLastNonConfigurationInstance());

		// A missing project ID extra defaults to 0; srProject is loaded for that ID and supplies
		// the admin check and the download's ID and timestamp.
		projectID = getIntent().getIntExtra(EXTRA_SR_PROJECT_ID, 0);
		this.projectTitle = getIntent().getStringExtra("SafetyRoundProjectTitle");
		this.srProject = (SafetyRoundProject) new SafetyRoundProject(this.db).get(projectID);

		this.actionBar = getSupportActionBar();
		this.actionBar.setTitle(this.projectTitle);
		Log.i(TAG, "Created");
	}

	protected void onResume()
	{
		super.onResume();

		loadData();
		// Invalidating after the load makes onPrepareOptionsMenu count the unsynced rounds again.
		invalidateOptionsMenu();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.safety_round_list_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem sync = menu.findItem(R.id.sync);
		MenuItem add = menu.findItem(R.id.add);
		// Without admin access the sync item is hidden and the add item is disabled; the unsynced
		// check below can also hide sync.
		if (!srProject.hasAdminAccess())
		{
			sync.setVisible(false);
			add.setEnabled(false);
		}

		// This query runs on every menu preparation, so sync is shown only while this project has
		// unsynced rounds.
		List<Integer> safetyRoundsToSync = TB_SafetyRound.getUnsyncedSafetyRounds(db, projectID);

		if (safetyRoundsToSync.size() == 0)
		{
			sync.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		HelperFunc.logFirebaseAnalyticsEvent(
				this,
				TAG,
				item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item
						.getItemId())
		);

		switch (item.getItemId())
		{
			case R.id.sync:
			{
				synchronizeSafetyRound(true);
				break;
			}
			case R.id.add:
			{
				Intent intent = new Intent(
						SafetyRoundListActivity.this,
						SafetyRoundNewInspectionActivity.class
				);
				intent.putExtra(EXTRA_SR_PROJECT_ID, this.projectID);
				startActivity(intent);
				break;
			}
			case R.id.sort:
				// Flips the order and reloads; while the download is still pending and the device
				// is online with no task running, loadData starts that download instead of
				// re-sorting.
				sortAsc = !sortAsc;
				loadData();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	private void synchronizeSafetyRound(boolean showConfirmDialog)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ModuleSynchronizationState syncState =
				ModuleSynchronizationState.getInstance(this.db, this);
		// While a module sync is running, the details screen opens instead of a new sync starting.
		if (syncState.isRunning())
		{
			Intent showSyncDetails = new Intent(
					SafetyRoundListActivity.this,
					SafetyRoundSynchronizationDetails_Activity.class
			);
			SafetyRoundListActivity.this.startActivity(showSyncDetails);
		}
		else
		{
			/***************************************************************************************
			 * Sync dialog
			 ***************************************************************************************/
			builder.setTitle(getResources().getString(R.string.sync_dialog_title));

			// With showConfirmDialog false, only a dialog with an OK button is shown and no sync
			// starts.
			if (!showConfirmDialog)
			{
				// Synkronisering er i gang. Brugeren kan nu få vist
				// Synkroniseringsdetailjerne, men ikke starte en ny synkronisering
				// Passive message
				builder.setMessage(R.string.sync_dialog_passive_text);
				builder.setPositiveButton(
						R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						}
				);

				AlertDialog dialog = builder.create();
				dialog.show();
			}
			else
			{
				// Hvis svaret er ja, startes en ny synkronisering
				ResultReceiver receiver = new ResultReceiver(null)
				{
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData)
					{
						super.onReceiveResult(resultCode, resultData);
						// Only the positive button starts the upload; any other result is ignored.
						if (resultCode == AlertDialog.BUTTON_POSITIVE)
						{
							SafetyRoundListActivity.this.synchronizeNewSafetyRoundData();
						}
					}
				};

				AlertDialogFragment dialogInstance =
						AlertDialogFragment.newConfirmInstance(
								getString(R.string.sr_confirm_sync_plural),
								receiver
						);

				dialogInstance.show(getSupportFragmentManager(), SYNC_CONFIRM_TAG);
			}
		}
	}

	private void synchronizeNewSafetyRoundData()
	{
		// The number of this project's unsynced rounds goes to the helper, and loadData runs when
		// the sync finishes so that the list shows the new state.
		List<Integer> registrationsToSync =
				TB_SafetyRound.getUnsyncedSafetyRounds(this.db, this.projectID);
		SynchronizationHelper synchronizationHelper =
				new SynchronizationHelper(
						this,
						this.db,
						new SynchronizeFinishRunnable()
						{
							@Override
							public void run()
							{
								loadData();
							}
						},
						registrationsToSync.size(),
						true,
						0,
						this.projectID
				);
		synchronizationHelper
				.synchronize(SynchronizationHelper.SynchronizationModule.SAFETY_ROUND);
	}


	private void loadData()
	{
		// Three paths: a pending download, with the device online and the manager idle, starts a
		// tag-19 task; a running task means waiting for onTaskComplete to call loadData again;
		// otherwise the rows are read locally.
		if (this.updateProjectData.booleanValue() && BO_ServerComm.isConnected(this) && !atm.isWorking())
		{
			// The download takes the writeable database rather than the db field.
			SQLiteDatabase writeDb = this.app.getWriteableDatabase();

			ServerSynchronizeTask task = BO_SafetyRound.synchronizeSafetyRoundData(
					this,
					this.server,
					writeDb,
					this.srProject.getID(),
					this.srProject.getValuesTimestamp(),
					new Handler(),
					null,
					atm
			);
			this.atm.setupSynchronizationTask(
					task,
					Integer.valueOf(19),
					getString(R.string.loading_wait)
			);
		}
		else if (atm.isWorking())
		{
			//do nothing
		}
		else {
			List<SafetyRound> safetyRounds =
					TB_SafetyRound.getSafetyRoundData(db, projectID, sortAsc);
			adapter = new BaseAdapterSafetyRounds(this, this.db, safetyRounds);
			// An empty result makes the list invisible rather than showing it empty.
			this.mainListView.setVisibility(safetyRounds.size() > 0 ?
					ListView.VISIBLE : ListView.INVISIBLE);
			this.mainListView.setAdapter(adapter);
			this.mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
				{
					TextView textViewItemId = (TextView) view.findViewById(R.id.GeneralListItem_Id);
					TextView textViewTitle = (TextView) view.findViewById(R.id.GeneralListItem_Title);

					// parseInt requires the row's ID text view to hold a number; the title is read
					// from the row view in the same way and sent on as an extra.
					int safetyRoundId = Integer.parseInt(textViewItemId.getText().toString());
					Intent intent = new Intent(
							view.getContext(),
							SafetyRoundMeasurePointListActivity.class
					);
					intent.putExtra(
							EXTRA_SR_PROJECT_ID,
							SafetyRoundListActivity.this.projectID
					);
					intent.putExtra(EXTRA_SR_ID, safetyRoundId);
					intent.putExtra(
							EXTRA_SR_TITLE,
							textViewTitle.getText()
					);
					SafetyRoundListActivity.this.startActivity(intent);
				}
			});
		}
	}

	@Override
	public void onTaskComplete(Object task)
	{
		Task t = (Task) task;
		Integer status = t.getTaskStatus();
		Integer TASK_TAG = t.getTaskTag();

		// Status 4 is handled as a successful result
		if (status.intValue() == 4)
		{
			status = Integer.valueOf(2);
		}
		// Status 11 starts a password update; whatever result the receiver then gets, a copy of
		// the same task is set up again under its original tag.
		if (status.intValue() == 11)
		{
			final int taskTag = TASK_TAG.intValue();
			ResultReceiver receiver = new ResultReceiver(null)
			{
				@Override protected void onReceiveResult(int resultCode, Bundle resultData)
				{
					ServerSynchronizeTask syncTask = new ServerSynchronizeTask((ServerSynchronizeTask) task);
					SafetyRoundListActivity.this.atm.setupSynchronizationTask(
							syncTask,
							taskTag,
							getString(R.string.loading_wait)
					);
				}
			};
			Login_Activity.updatePassword(
					this.db,
					this.server,
					this,
					Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE,
					receiver
			);
		}
		else if ((status != null)
				&& (status.intValue() == 2))
		{
			// Tag 19 marks the project download as done and reloads from the local table; tag 20
			// shows a sync toast and reloads.
			switch (TASK_TAG.intValue())
			{
				case 19:
					this.updateProjectData = false;
					loadData();
					break;
				case 20:
					Toast.makeText(
							this,
							R.string.sr_toast_sync_plural,
							Toast.LENGTH_LONG
					).show();
					loadData();
					break;
			}
		}
		else
		{
			// Any other status shows an error whose text is chosen from the status code, with 0
			// used when the status is null.
			AlertDialogFragment dialogInstance =
					AlertDialogFragment.newInfoInstance(
							getString(R.string.error),
							getResources().getText(
									BO_ServerComm.getServerCommStatusTextID((status != null) ?
											status.intValue() :
											0)
							).toString()
					);

			dialogInstance.show(getSupportFragmentManager(), DIALOG_SYNCHRONIZATION_ERROR);
		}
		// Refreshing the menu after every outcome keeps the sync item in step with the unsynced
		// count.
		invalidateOptionsMenu();
	}

}
