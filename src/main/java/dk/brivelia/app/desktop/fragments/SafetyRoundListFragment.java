/*
 * Lists the safety rounds of one project inside a tab of the safety round tab activity, and can
 * first synchronise that project with the server. onCreateView reads the project id, title and
 * refresh flag from the arguments and the sort order from the host activity, then calls loadData.
 * loadData either starts a synchronisation task through the AsyncTaskManager and returns, or fills
 * the list from the local database. The manager reports back through onTaskComplete, which on
 * success clears the refresh flag and calls loadData again, so the list is then built from local
 * data.
 */
package dk.brivelia.app.desktop.fragments;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.SafetyRoundMeasurePointListActivity;
import dk.brivelia.app.desktop.SafetyRoundTabActivity;
import dk.brivelia.app.desktop.adapters.BaseAdapterSafetyRounds;
import dk.brivelia.app.desktop.database.TB_SafetyRound;
import dk.brivelia.app.desktop.database.entity.SafetyRound;
import dk.brivelia.app.desktop.database.entity.SafetyRoundProject;
import dk.brivelia.app.desktop.general.BO_SafetyRound;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;

import java.util.List;

/**
 * SafetyRoundListFragment er GUI til SafetyRoundTabActivity, hvor denne klasse viser ronderne pr. tab
 * Igennem denne klasse kan der synkroniseres med server
 *
 */

public class SafetyRoundListFragment extends Fragment implements OnTaskCompleteListener{
	
	// Default globals
	private static final String TAG = "SafetyRoundListFragment";
	/**
	 * Fragment manager tag of the error dialog shown when a task ends with a status that is not
	 * handled as success.
	 */
	private static final String DIALOG_SYNCHRONIZATION_ERROR = "DialogSyncError";
	public static final String EXTRA_UPDATE_SR_DATA = "UpdateSRData";
	
	// UI components
	private ListView mainListView;		// Listview til visning 
	private BaseAdapter adapter;		// Custom listadapter til listview
	private TextView loadingTitle;		// TextView til visning af loading
	
	// Context globals
	public static final int MODIFY_MEASURE_RESULT_TAG = 0;
	public static final int MODIFY_SUBPOINTS_RESULT_TAG = 1;
	
	public static final String SYNC_CONFIRM_TAG = "SRSyncConfirm";
	public static final String SYNC_PROGRESS_TAG = "SRSyncProgress";
	public static final String SUBMIT_CONFIRM_TAG = "SRSubmitConfirm";
	public static final String SUBMIT_PROGRESS_TAG = "SRSubmitProgress";
	
	// General globals
	private SQLiteDatabase db;
	private DesktopApp app;
	private AsyncTaskManager atm;
	private String server;
	private Integer projectID;
	private String projectTitle;
	private ActionBar actionBar;
	private SafetyRoundProject srProject;
	/**
	 * Read from the host activity in onCreateView and passed to the round query, so the ordering
	 * follows the activity's current setting.
	 */
	private boolean sortAsc = false;
	
	// Er det nødvendigt at hente data fra serveren
	private boolean updateProjectData = true;
	
	/**
	 * The argument keys used here must match the ones read back in onCreateView.
	 */
	public static SafetyRoundListFragment newInstance(Integer projectID, String projectTitle, boolean updateProjectData) {
		SafetyRoundListFragment f = new SafetyRoundListFragment();
		Bundle data = new Bundle();
		data.putInt("SafetyRoundProjectID", projectID);
		data.putString("SafetyRoundProjectTitle", projectTitle);
		data.putBoolean(EXTRA_UPDATE_SR_DATA, updateProjectData);
		f.setArguments(data);
		return f;
	}
	
	public SafetyRoundListFragment() {
		
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.safetyround_measure_list, null);
		
		// --- Opsætning af databaser --- 
		app = ((DesktopApp) getActivity().getApplication());	// Hent applikationen 
		db = app.getReadableDatabase();
		
		server = ConfigurationFragment.getServer(getActivity());
		
		// --- Opsætter listeview og tekstfelter ---
		mainListView = (ListView) view.findViewById(R.id.ListView);
		// Both views start hidden, and only loadData makes the list visible once it has rows.
		mainListView.setVisibility(View.GONE);
		loadingTitle = (TextView) view.findViewById(R.id.Loading_Title);
		loadingTitle.setVisibility(View.GONE);
		
		atm = new AsyncTaskManager(getActivity(), getActivity().getSupportFragmentManager(), this);
		
		// Fanger evt. projekt ID 
		projectID = getArguments().getInt("SafetyRoundProjectID", 0);
		projectTitle = getArguments().getString("SafetyRoundProjectTitle");
		
		// Requires the host to be a SafetyRoundTabActivity. This cast and the ones in
		// onTaskComplete throw ClassCastException for any other activity.
		sortAsc = ((SafetyRoundTabActivity)getActivity()).getSort();
		
		updateProjectData = getArguments().getBoolean(EXTRA_UPDATE_SR_DATA);
		srProject = (SafetyRoundProject) new SafetyRoundProject(db).get(projectID);
		
		actionBar = ((SafetyRoundTabActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(projectTitle);
		
		loadData();
		
		return view;
	}
	
	/*
	 * Synkroniserer med serveren hvis nødvendigt, ellers loades projektets ronder ind i listviewet
	 */
	private void loadData() 
	{
		if ((updateProjectData) && BO_ServerComm.isConnected(getActivity()) && !atm.isWorking()) {	// Hvis data skal opdateres, der er forbindelse til internettet og en async task ikke kører
    		// RIGTIG SYNKRONISERING
    		SQLiteDatabase dbWrite = app.getWriteableDatabase();
    		
    		ServerSynchronizeTask task = BO_SafetyRound.synchronizeSafetyRoundData(getActivity(), server, dbWrite,
    				srProject.getID(), srProject.getValuesTimestamp(), new Handler(), null, atm);
    		
    		// Tag 19 is what onTaskComplete matches to clear the refresh flag once this
    		// synchronisation succeeds.
    		atm.setupSynchronizationTask(task, 19, getString(R.string.loading_wait));
    
    		
    		// Returns without building the list. A successful completion calls loadData again, and
    		// by then the flag is false, so that call takes the local path.
    		return;
		}
		
		// While any task is running the list is left untouched. A successful completion of tag 19
		// or 20 reloads it.
		if (atm.isWorking()) {
			return;
		}
		
		// UDEN SYNC
		// --- Henter projektets ronder --- 
		List<SafetyRound> SRData = TB_SafetyRound.getSafetyRoundData(db, projectID, sortAsc);
		
		// --- Opsætter adapter til listeview ---
		adapter = new BaseAdapterSafetyRounds(getActivity(), db, SRData);
		
		/* Opdaterer opsætningen på listeview */
		mainListView.setVisibility(SRData.size() > 0 ? View.VISIBLE : View.INVISIBLE);
		mainListView.setAdapter(adapter);
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				TextView tv = (TextView)view.findViewById(R.id.GeneralListItem_Id);
				TextView tv2 = (TextView)view.findViewById(R.id.GeneralListItem_Title);
			
				// The round id is parsed from the row's id text view, so the adapter must write a
				// numeric id there or parseInt throws.
				int srID = Integer.parseInt(tv.getText().toString());
				Intent i = new Intent(view.getContext(), SafetyRoundMeasurePointListActivity.class);
				i.putExtra("SafetyRoundProjectID", projectID);
				i.putExtra("SafetyRoundID", srID);
				i.putExtra("SafetyRoundTitle", tv2.getText());	// Sætter rundens titel
				startActivity(i);
			}
		});
		
	}

	public void onTaskComplete(Object result)
	{
		// The fragment may have been detached while the task ran. Without an activity there are no
		// resources or fragment manager to use.
		if (getActivity() == null) {
			return;
		}
		Task t = (Task) result;
		Integer status = t.getTaskStatus();
		Integer taskTag = t.getTaskTag();
    	
		// Status 4 is handled exactly like status 2 below.
		if (status != null && status == 4) {
			status = 2;
		}
		
		// Status 11 triggers a password update through the login activity. When that reports back,
		// a copy of the same synchronisation task is started again under the original tag.
		if (status != null && status == 11) {
			final Integer tag = taskTag;
			// With a null handler the result is delivered on whatever thread sends it. The result
			// code and data are ignored, so any reply restarts the task.
			ResultReceiver pr = new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					ServerSynchronizeTask task = new ServerSynchronizeTask((ServerSynchronizeTask) t);
					atm.setupSynchronizationTask(task, tag, getString(R.string.loading_wait));
				}
				
			};
			
			Login_Activity.updatePassword(db, server, getActivity(), 
					Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE, pr);
		} else if (status != null && status == 2) {
			switch(taskTag) {
			case 20:
			
				Toast.makeText(getActivity(), R.string.sr_toast_sync_plural, Toast.LENGTH_LONG).show();
				loadData();
				break;
			case 19:
				// Cleared before loadData so that it reads local rows instead of starting another
				// synchronisation of the same project.
				updateProjectData = false;
				loadData();
				((SafetyRoundTabActivity) getActivity()).setRefreshProjectData(false);
				((SafetyRoundTabActivity) getActivity()).refreshUI();
				break;
			default:
				break;
			}
		} else {
			
			// Every other status opens an error dialog, null included, with null mapped to 0. The
			// message is the text that BO_ServerComm gives for that status.
			AlertDialogFragment.newInfoInstance(getString(R.string.error), getResources().getText(BO_ServerComm.getServerCommStatusTextID(status != null ? status : 0)).toString()).show(getActivity().getSupportFragmentManager(), DIALOG_SYNCHRONIZATION_ERROR);
		}
		
		if (getActivity() != null) {
			// Rebuilds the options menu after each completed task, whatever its outcome.
			getActivity().invalidateOptionsMenu();
		}
	}
}
