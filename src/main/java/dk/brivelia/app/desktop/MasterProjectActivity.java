/*
 * Shows one master project as a two-page pager (applications and information) kept in step with
 * two action bar tabs. It reads the project id and title from the intent, loads the project from
 * the readable database and works out per-deficiency-list statistics before the pager adapter
 * builds its fragments from them. The applications page is refreshed on resume, on selecting its
 * page, and after a synchronization task tagged 22 succeeds. Task results come back through the
 * AsyncTaskManager: status 11 starts a password update and then reruns the same task, and other
 * failures show an error dialog.
 */
package dk.brivelia.app.desktop;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.entity.MasterProject;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.fragments.MasterProjectApplicationsFragment;
import dk.brivelia.app.desktop.fragments.MasterProjectInformationFragment;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;

import java.util.HashMap;

public class MasterProjectActivity extends BaseActivity implements OnTaskCompleteListener, ActionBar.TabListener{


	public static final String EXTRA_SR_ID = "SafetyRoundID";
	public static final String EXTRA_SR_TITLE = "SafetyRoundTitle";
	public static final String EXTRA_SR_PROJECT_ID = "SafetyRoundProjectID";
	public static final String EXTRA_SR_PARENT_POS = "SafetyRoundParentPosition";

	private static final int TAB_APPLICATIONS = 0;
	private static final int TAB_INFORMATION = 1;


	private static final String DIALOG_SYNCHRONIZATION_ERROR = "DialogSyncError";
    private static final String TAG = "SafetyRoundListActivity";

    /**
     * Read from the "MasterProjectID" extra; it is 0 when the extra is absent.
     */
    private Integer projectID;
    private String projectTitle;

    private DesktopApp app;
    private SQLiteDatabase db;

    private MasterProject masterProject;

    /**
     * Becomes true only after a task tagged 22 finishes with status 2 or 4, and is passed on to
     * every applications refresh.
     */
    private Boolean synced = false;

	private AsyncTaskManager atm;

	private ViewPager viewPager;

	private MasterProjectApplicationsFragment applicationsFragment;
	private MasterProjectInformationFragment informationFragment;
	private ActionBar actionBar;

	/**
	 * Rebuilt from TB_Deficiency.getStatusMap on each statistics calculation, so it always holds
	 * the latest database counts.
	 */
	private SparseArray<SparseIntArray> statusCountMap;
	/**
	 * Maps a deficiency list id to its CNT value from the unsynced query; lists with no returned
	 * row have no entry.
	 */
	private HashMap<Integer, Integer> deficiencyListIsUnsyncedMap;


	public AsyncTaskManager getAtm(){
	    return this.atm;
	}


	public SparseArray<SparseIntArray> getStatusCountMap(){
	    return this.statusCountMap;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_project_pager);


		// Local storage
		app = (DesktopApp) getApplication();
		db = app.getReadableDatabase();

		atm = new AsyncTaskManager(MasterProjectActivity.this, getSupportFragmentManager(), this);
        // Passing the last non-configuration instance lets a task that was running before a
        // configuration change report back to this new instance.
        atm.handleRetainedTask(getLastNonConfigurationInstance());

        // The literal keys match the extras that MasterProjectListActivity puts on the intent.
        projectID = getIntent().getIntExtra("MasterProjectID", 0);
        projectTitle = getIntent().getStringExtra("MasterProjectTitle");

        // Must be loaded before the adapter is set, because getItem hands masterProject to both
        // fragments.
        masterProject = (MasterProject) new MasterProject(db).get(projectID);

        viewPager = (ViewPager) findViewById(R.id.pager);

        actionBar = getSupportActionBar();

        actionBar.setTitle(this.projectTitle);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        actionBar.addTab(actionBar.newTab().setText(R.string.master_project_applications).setTabListener(this));

        actionBar.addTab(actionBar.newTab().setText(R.string.master_project_information).setTabListener(this));


        // Runs before the adapter exists because getItem passes deficiencyListIsUnsyncedMap into
        // the new applications fragment.
        this.calculateDeficiencyListStatistics();

        // With only two pages, a limit of 1 keeps both pages instantiated at all times.
        viewPager.setOffscreenPageLimit(1);

        final MasterProjectActivityPagerAdapter ppa = new MasterProjectActivityPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(ppa);



        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){

			@Override
            public void onPageSelected(int position) {
                // Selecting the tab calls onTabSelected, which sets the pager to this same
                // position, so swiping and tapping stay consistent without looping.
                actionBar.setSelectedNavigationItem(position);
                MasterProjectActivity.this.invalidateOptionsMenu();

                switch (position){
                case TAB_APPLICATIONS:
                    MasterProjectActivity.this.showApplicationsContent();
                    break;

                case TAB_INFORMATION:
					MasterProjectActivity.this.showInformationContent();
                    break;
            	}

            }
        });

        viewPager.setCurrentItem(TAB_APPLICATIONS);
        actionBar.setSelectedNavigationItem(0);

		Log.i(TAG, "Created");

	}

	/**
	 * Calculate status counts for each deficiency list and
	 * map if there are unsynced deficiency status changes for each deficiency list
	 */
	private void calculateDeficiencyListStatistics(){
		// Status count
    	this.statusCountMap = TB_Deficiency.getStatusMap(this.db);
    	Cursor rs;

    	// Deficiencies with status changes cache
    	this.deficiencyListIsUnsyncedMap = new HashMap<Integer, Integer>();
    	// Each row gives one list id and count; a row (7, 3) stores 7 -> 3, and a repeated id
    	// overwrites the earlier count.
    	rs = TB_Deficiency.getUnsyncedDeficiencies(this.db);
    	int deficiencyListID;
    	while(rs.moveToNext()){
    		deficiencyListID = rs.getInt(rs.getColumnIndex("DeficiencyList_ID"));
    		int count = rs.getInt(rs.getColumnIndex("CNT"));
    		this.deficiencyListIsUnsyncedMap.put(deficiencyListID, count);
    	}
    	rs.close();
	}

	@Override
    protected void onResume() {
        super.onResume();   // Always call the superclass method first
        // If the pager has not yet instantiated the applications page, applicationsFragment is
        // still null and this does nothing.
        this.showApplicationsContent();
        this.invalidateOptionsMenu();
    }

	/**
	 * Refresh the applications fragment with current deficiency statistics
	 */
	private void showApplicationsContent(){
		// Update applications content
		MasterProjectActivityPagerAdapter ppa = (MasterProjectActivityPagerAdapter) viewPager.getAdapter();
		// Set by the adapter's instantiateItem, so it is the fragment the pager shows; null until
		// the pager has instantiated the page.
    	if (applicationsFragment != null){
    		// Recalculated before every refresh so the counts reflect database changes made while
    		// other screens were open.
    		calculateDeficiencyListStatistics();
    		applicationsFragment.refresh(synced, statusCountMap, deficiencyListIsUnsyncedMap);
    	}
	}

	private void showInformationContent(){
	}

	@Override
	public void onTaskComplete(Object result) {
		Task task = (Task) result;
		// A status of 4 is rewritten to 2 below, so "no changes" follows the success path.
		Integer status = task.getTaskStatus();
		final Integer tag = task.getTaskTag();

		// Status 4 (no changes) counts as a completed task
		boolean noChanges = (status != null && status == 4);
		if (noChanges)
			status = 2;

		if (status != null && status == 11) {
			
			// The receiver has a null handler, so onReceiveResult runs on whichever thread sends
			// the result; it copies the finished task and queues it again under the same tag.
			ResultReceiver receiver = new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					// Complete the original task again
					ServerSynchronizeTask task = new ServerSynchronizeTask((ServerSynchronizeTask) result);
					atm.setupSynchronizationTask(task, tag, getString(R.string.loading_wait));
				}
			};
			Login_Activity.updatePassword(db, ConfigurationFragment.getServer(this), this, Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE, receiver);

		} else if (status != null && status == 2) {
				// A success under any other tag only invalidates the options menu.
				if (tag == 22) {
					synced = true;
					this.showApplicationsContent();
				}
		} else {

			// Any other status, including null (looked up as 0), shows an error dialog whose text
			// comes from BO_ServerComm.
			AlertDialogFragment ad = AlertDialogFragment.newInfoInstance(
					getString(R.string.error), 
					getResources().getText(BO_ServerComm.getServerCommStatusTextID(status != null ? status : 0)).toString()
				);
			ad.show(getSupportFragmentManager(), DIALOG_SYNCHRONIZATION_ERROR);
		}

		// Reached from every branch, so the menu is rebuilt whatever the outcome.
		this.invalidateOptionsMenu();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// When the tab is selected, switch to the corresponding page in the
        // ViewPager.
        viewPager.setCurrentItem(tab.getPosition());
        
        invalidateOptionsMenu();
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public class MasterProjectActivityPagerAdapter extends FragmentStatePagerAdapter {

		private static final int FRAGMENT_COUNT = 2;

		public MasterProjectActivityPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Goes through getItem, so it builds a new fragment and reassigns the field rather than
		 * returning the page already shown.
		 */
		public MasterProjectApplicationsFragment getApplicationsFragment(){
			 return (MasterProjectApplicationsFragment)this.getItem(TAB_APPLICATIONS);
		}
		
		public MasterProjectInformationFragment getInformationFragment(){
			 return (MasterProjectInformationFragment) this.getItem(TAB_INFORMATION);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns a fragment restored by the fragment manager when one exists,
			// otherwise one from getItem; recording it here keeps applicationsFragment pointing at
			// the page actually displayed.
			Object item = super.instantiateItem(container, position);
			if (position == TAB_APPLICATIONS)
				applicationsFragment = (MasterProjectApplicationsFragment) item;
			return item;
		}

		@Override
		public Fragment getItem(int i) {
			switch (i) {
			case TAB_INFORMATION:
				informationFragment = MasterProjectInformationFragment.newInstance(masterProject);
				return informationFragment;
				
			case TAB_APPLICATIONS:
				applicationsFragment = MasterProjectApplicationsFragment.newInstance(masterProject, deficiencyListIsUnsyncedMap, false);
				return applicationsFragment;
				
			default:
				// getCount limits the pager to positions 0 and 1, so this case is not reached
				// through the pager.
				return null;
			}
		}

		@Override
		public int getCount() {
			return FRAGMENT_COUNT;
		}



	}


}
