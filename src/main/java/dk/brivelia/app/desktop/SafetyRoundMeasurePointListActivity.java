/*
 * Shows one level of a safety round's measure-point tree, read from the local SQLite database, as
 * a list. Tapping a row opens one of three things: the measure list for a leaf point, the detail
 * screen for a single measure, or a new instance of this activity one level deeper. At top level a
 * banner lets admins and contractors flip the round between draft and submitted and write that
 * change back. The options menu offers sync, submit and add according to the round's state and the
 * user's access. The menu, the banner and the list all read the shared safetyRound, srProject and
 * db fields loaded in onCreate, and results from async server tasks come back through
 * onTaskComplete.
 */
package dk.brivelia.app.desktop;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import dk.brivelia.app.desktop.adapters.BaseAdapterSafetyRoundMeasurePoints;
import dk.brivelia.app.desktop.database.TB_SafetyRound;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasurePoint;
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

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Activity for listing measure points for a given safety round. Latest child in the hierarchy is the measure point which does not have any more subpoints
 */
public class SafetyRoundMeasurePointListActivity extends BaseActivity implements OnTaskCompleteListener {
    /**
     * Intent extra keys used both to read this screen's arguments and to start child screens.
     * EXTRA_SR_MEASURE_ID holds the measure point whose children are listed here; -1, its default
     * when absent, means the top level.
     */
    public static final String EXTRA_SR_PROJECT_ID = "SafetyRoundProjectID";
    public static final String EXTRA_SR_ID = "SafetyRoundID";
    public static final String EXTRA_SR_MEASURE_ID = "SafetyRoundMeasureID";
    public static final String EXTRA_SR_POINT_ID = "SafetyRoundMeasurePointID"; // For newly added ones
    public static final String EXTRA_SR_POINT_TITLE = "SafetyRoundPointTitle";
    public static final String EXTRA_SR_CREATE = "SafetyRoundMeasureCreate";

    /**
     * Fragment-manager tags for the dialogs this screen shows; the retry and error paths look up
     * no dialog by these tags.
     */
    private static final String DIALOG_SYNCHRONIZATION_ERROR = "DialogSyncError";
    private static final String DIALOG_SUBMIT_CONFIRM = "DialogSubmitConfirm";
    public static final String SYNC_PROGRESS_TAG = "SRSyncProgress";
    public static final String SYNC_CONFIRM_TAG = "SRSyncConfirm";
    public static final String SUBMIT_CONFIRM_TAG = "SRSubmitConfirm";
    public static final String SUBMIT_PROGRESS_TAG = "SRSubmitProgress";

    private static final String TAG = "SafetyRoundMeasurePointListActivity";

    private ActionBar actionBar;
    private DesktopApp app;
    private SQLiteDatabase db;
    private TextView loadingTitle;
    private ListView mainListView;
    private SafetyRound safetyRound;
    private Integer safetyRoundID;
    private RelativeLayout submitLayout;
    private TextView submitSubtitle;
    private TextView submitTitle;
    private Integer projectID;

    private AsyncTaskManager atm;
    private String safetyRoundTitle;
    private SafetyRoundProject srProject;
    private BaseAdapter adapter;
    private int parentPosition;
    private String server;

    /**
     * Request codes for startActivityForResult. onActivityResult has no case for
     * MODIFY_MEASURE_LIST_RESULT_TAG, but onResume reloads the list whenever this screen comes
     * back to the front.
     */
    public static final int MODIFY_MEASURE_RESULT_TAG = 0;
    public static final int MODIFY_SUBPOINTS_RESULT_TAG = 1;
    public static final int MODIFY_MEASURE_LIST_RESULT_TAG = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safetyround_point_list);

        app = (DesktopApp) getApplication();
        db = app.getReadableDatabase();
        // Get UI elements
        mainListView = findViewById(R.id.ListView);
        // The list stays hidden until loadData sets its visibility from the number of points.
        mainListView.setVisibility(View.GONE);
        loadingTitle = findViewById(R.id.Loading_Title);
        loadingTitle.setVisibility(View.GONE);
        submitLayout = findViewById(R.id.SubmitHolder);
        submitTitle = submitLayout.findViewById(R.id.SubmitTitle);
        submitSubtitle = submitLayout.findViewById(R.id.SubmitSubtitle);

        // A missing project or round ID defaults to 0, not -1.
        projectID = getIntent().getIntExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_PROJECT_ID, 0);
        safetyRoundID = getIntent().getIntExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_ID, 0);
        safetyRoundTitle = getIntent().getStringExtra("SafetyRoundTitle");
        // The row position chosen on the parent level; loadData stamps it as the order number of
        // the parent point.
        parentPosition = getIntent().getIntExtra("SafetyRoundParentPosition", 0);

        actionBar = getSupportActionBar();
        actionBar.setTitle(safetyRoundTitle);

        server = ConfigurationFragment.getServer(this);

        // The manager must exist before the retained task is handed back, so that a task kept
        // across a configuration change through onRetainCustomNonConfigurationInstance reattaches
        // to this instance.
        atm = new AsyncTaskManager(this, getSupportFragmentManager(), this);
        atm.handleRetainedTask(getLastCustomNonConfigurationInstance());

        // Both entities are loaded once here; onPrepareOptionsMenu reloads safetyRound each time
        // it runs so that the menu sees changes made by sync or submit.
        safetyRound = (SafetyRound) new SafetyRound(db).get(safetyRoundID);
        srProject = (SafetyRoundProject) new SafetyRoundProject(db).get(projectID);

        // The submit banner is set up only at top level, when no measure point ID was passed.
        if (getIntent().getIntExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_MEASURE_ID, -1) < 0) {
            manageSubmitUI();
        }

        Log.i(TAG, "Created");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list after any child screen closes, whatever its
        // result.
        try {
            loadData();
            invalidateOptionsMenu();
        } catch (NullPointerException e) {
            // A NullPointerException during loading with a negative round ID sends the user back
            // to the project's tab screen, clearing the activities above it. With any other ID the
            // exception is dropped and the screen stays as it was.
            if (safetyRoundID < 0) {
                Intent intent = new Intent(this, SafetyRoundTabActivity.class);
                intent.putExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_PROJECT_ID, projectID);
                intent.putExtra("SafetyRoundProjectTitle", srProject.getName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

        }
    }


    @Override
    protected void onRestart() {
        // Forces onPrepareOptionsMenu to run again so that the item states follow the current
        // database state.
        invalidateOptionsMenu();
        super.onRestart();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the running task to the framework across a configuration change; onCreate passes
        // it back to the new manager.
        return atm == null ? null : atm.retainTask();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.safety_round_point_list_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem syncItem = menu.findItem(R.id.sync);
        MenuItem submitItem = menu.findItem(R.id.submit);
        MenuItem addItem = menu.findItem(R.id.add);
        boolean submitReady = false;
        boolean syncReady = false;
        boolean addReady = false;
        // Submit is hidden here, and below only its enabled state is set.
        submitItem.setVisible(false);

        safetyRound = (SafetyRound) new SafetyRound(db).get(safetyRoundID);
        // A null ID means no round row was found. Sync is hidden, submit is disabled and add keeps
        // its inflated visibility.
        if (safetyRound.getID() == null) {
            syncItem.setVisible(false);
            submitItem.setEnabled(false);
            return super.onPrepareOptionsMenu(menu);
        }

        int measureId = getIntent().getIntExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_MEASURE_ID, -1);

        // Sync needs an unsynced round. Submit needs a round that passes readyForSubmit and is
        // still a draft. Add also needs a positive measure ID, so with a ready draft it shows at
        // level ID 7 but not at top level (-1).
        syncReady = safetyRound.isUnsynced();
        submitReady = TB_SafetyRound.readyForSubmit(db, safetyRoundID) && safetyRound.isDraft();
        addReady = submitReady && measureId > 0;

        // Only admins may sync, submit or add
        if (!srProject.hasAdminAccess()) {
            syncReady = false;
            submitReady = false;
            addReady = false;
        }

        syncItem.setVisible(syncReady);
        submitItem.setEnabled(submitReady);
        addItem.setVisible(addReady);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logs the tapped item's title to analytics, or its numeric ID when it has no title.
        String state = item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item.getItemId());
        HelperFunc.logFirebaseAnalyticsEvent(this, TAG, state);

        final int id = item.getItemId();
        if (id == R.id.sync) {
            // The action runs only when the confirm dialog reports RESULT_OK. With a null handler,
            // ResultReceiver calls onReceiveResult directly on the thread that sends the result.
            AlertDialogFragment.newConfirmInstance(getString(R.string.sr_confirm_sync), new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    if (resultCode == AppCompatActivity.RESULT_OK) {
                        synchronizeSafetyRound();
                    }
                }
            }).show(getSupportFragmentManager(), SafetyRoundMeasurePointListActivity.SYNC_CONFIRM_TAG);
            return true;
        } else if (id == R.id.submit) {
            AlertDialogFragment.newConfirmInstance(getString(R.string.sr_confirm_submit), new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    if (resultCode == AppCompatActivity.RESULT_OK) {
                        submitSafetyRound();
                    }
                }
            }).show(getSupportFragmentManager(), SafetyRoundMeasurePointListActivity.SUBMIT_CONFIRM_TAG);
            return true;
        }else if (id == R.id.add) {
            // Opens the measure screen in create mode, passing the current measure point as
            // EXTRA_SR_POINT_ID.
            startMeasureDetails(this, getIntent().getIntExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_MEASURE_ID, -1), "New measure", false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void manageSubmitUI() {
        // The banner shows when the round is unsynced or a draft, and only for admin or contractor
        // access. A synced, submitted round hides it; a contractor's draft shows it.
        boolean uiEnabled = safetyRound.isUnsynced();
        uiEnabled = uiEnabled ? true : safetyRound.isDraft();
        uiEnabled = srProject.hasAdminAccess() || srProject.hasContractorAccess() ? uiEnabled : false;

        submitLayout.setVisibility(uiEnabled ? View.VISIBLE : View.GONE);
        submitTitle.setText(safetyRound.isDraft() ? R.string.sr_info_not_submitted : R.string.sr_info_submitted);
        submitSubtitle.setText(safetyRound.isDraft() ? R.string.sr_info_not_submitted_message : R.string.sr_info_submitted_message);

        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The question shown depends on the current draft state, so it offers the opposite
                // of the present state.
                String message = getString(safetyRound.isDraft() ? R.string.sr_info_choose_submit : R.string.sr_info_choose_not_submit) + "?";
                AlertDialogFragment.newConfirmInstance(message,
                        new ResultReceiver(null) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                if (resultCode == AppCompatActivity.RESULT_OK) {
                                    // The in-memory round is toggled before submitSafetyRound
                                    // writes it, so the database gets the new state. The round is
                                    // also given sync status 1, and the banner and toast then read
                                    // the toggled value.
                                    safetyRound.setDraft(!safetyRound.isDraft());
                                    safetyRound.setSyncStatus(1);
                                    submitSafetyRound();
                                    manageSubmitUI();

                                    int messageId = safetyRound.isDraft() ? R.string.sr_info_not_submitted_message : R.string.sr_info_submitted_message;
                                    Toast.makeText(SafetyRoundMeasurePointListActivity.this, messageId, Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setTitle(getString(R.string.sr_info_choose))
                        .show(getSupportFragmentManager(), DIALOG_SUBMIT_CONFIRM);
            }
        });
    }

    private void submitSafetyRound() {
        // The progress dialog wraps a synchronous update on the calling thread, so it is dismissed
        // as soon as the write returns.
        DialogFragment progress = ProgressDialogFragment.newInstance();
        progress.show(getSupportFragmentManager(), SafetyRoundMeasurePointListActivity.SUBMIT_PROGRESS_TAG);
        // Persists the in-memory safetyRound as it stands, then refreshes the menu so that submit
        // and sync match the new state.
        TB_SafetyRound.update(db, safetyRound);
        progress.dismiss();
        invalidateOptionsMenu();
    }

    private void synchronizeSafetyRound() {
        // Only the size of this one-element list, 1, reaches the helper.
        List<Integer> aList = new LinkedList<>();
        aList.add(safetyRoundID);
        // Check remote Safety Round
        SynchronizationHelper syncHelper =
                new SynchronizationHelper(this, db, new SynchronizeFinishRunnable() {
                    @Override
                    public void run() {
                        if(safetyRoundID > 0) {
                            loadData();
                        } else { // Returning to tab-holder
                            Intent intent = new Intent(SafetyRoundMeasurePointListActivity.this, SafetyRoundTabActivity.class);
                            intent.putExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_PROJECT_ID, projectID);
                            intent.putExtra("SafetyRoundProjectTitle", srProject.getName());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                        finish();
                    }
                }, aList.size(), true, 0, projectID);

        syncHelper.synchronize(SynchronizationHelper.SynchronizationModule.SAFETY_ROUND);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An edited measure reloads the list only on RESULT_OK; returning from a sublevel always
        // reloads. Any other request code falls through without action here.
        switch (requestCode) {
            case MODIFY_MEASURE_RESULT_TAG: // Modifying an measure
                if (resultCode == SafetyRoundMeasurePointListActivity.RESULT_OK) {
                    loadData();
                }
                break;
            case MODIFY_SUBPOINTS_RESULT_TAG: // Opening a measure point
                loadData();
                break;
        }
    }

    /**
     * Load data into UI from database
     */
    private void loadData() {
        // Load SafetyRound points
        Integer measurePointID = getIntent().getIntExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_MEASURE_ID, -1);
        // Measures of the whole round, grouped into lists, and the points of this level in
        // insertion order. A negative ID asks for the top level by passing null.
        SparseArray<List<SafetyRoundMeasure>> measures = TB_SafetyRoundMeasure.getMeasures(db, safetyRoundID);
        LinkedHashMap<Integer, SafetyRoundMeasurePoint> measurePoints =
                TB_SafetyRoundMeasurePoint.getMeasurePointHash(db,
                        projectID,
                        measurePointID < 0 ? null : measurePointID, false, true);

        // The parent point is loaded only for a non-negative ID. An ID of 0 still loads a parent,
        // but the adapter treats it as top level because it checks for a positive ID.
        SafetyRoundMeasurePoint parent = measurePointID < 0 ? null : (SafetyRoundMeasurePoint) new SafetyRoundMeasurePoint(db).get(measurePointID);
        if (parent != null) {
            parent.setOrderNumber(parentPosition);
        }

        // Setup adapter
        adapter = new BaseAdapterSafetyRoundMeasurePoints(this, db, measurePointID > 0 ? measurePointID : null, measurePoints, measures);
        // An empty level uses INVISIBLE, not the GONE set in onCreate, so the list keeps its
        // layout space.
        mainListView.setVisibility(measurePoints.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        mainListView.setAdapter(adapter);
        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row's ID, subpoint flag and position are read back from views the adapter
                // filled. Each parse throws NumberFormatException if that text is not a plain
                // integer.
                TextView idView = view.findViewById(R.id.GeneralListItem_Id);
                TextView titleView = view.findViewById(R.id.GeneralListItem_Title);
                TextView hasSubpointsView = view.findViewById(R.id.measure_point_has_subpoints);
                TextView positionView = view.findViewById(R.id.measure_point_position);
                String title = titleView.getText().toString();
                int measurePointId = Integer.parseInt(idView.getText().toString());
                int hasSubpoints = Integer.parseInt(hasSubpointsView.getText().toString());
                // This local shadows the parentPosition field and is passed on only to a deeper
                // level of this activity.
                int parentPosition = Integer.valueOf(positionView.getText().toString());

                // Add measures if there are no subpoints for this measure ID
                if (hasSubpoints == 0) {
                    Intent intent = new Intent(view.getContext(), SafetyRoundMeasureListActivity.class);
                    intent.putExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_ID, safetyRoundID);
                    intent.putExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_PROJECT_ID, projectID);
                    intent.putExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_MEASURE_ID, measurePointId);
                    intent.putExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_POINT_TITLE, titleView.getText().toString());
                    // The row title goes in as "SafetyRoundTitle", so the next screen's action bar
                    // shows the point's title rather than the round's.
                    intent.putExtra("SafetyRoundTitle", title);
                    startActivityForResult(intent, MODIFY_MEASURE_LIST_RESULT_TAG);
                } else if (hasSubpoints == -1){
                    startMeasureDetails(view.getContext(), measurePointId, title, true);
                } else { // Proceed into measure point
                    Intent intent = new Intent(view.getContext(), SafetyRoundMeasurePointListActivity.class);
                    intent.putExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_PROJECT_ID, projectID);
                    intent.putExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_ID, safetyRoundID);
                    intent.putExtra("SafetyRoundTitle", title);
                    intent.putExtra("SafetyRoundParentPosition", parentPosition);
                    intent.putExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_MEASURE_ID, measurePointId);
                    startActivityForResult(intent, MODIFY_SUBPOINTS_RESULT_TAG);
                }
            }
        });

        // Refreshes the menu after the list is rebuilt, because add depends on the level being
        // shown.
        invalidateOptionsMenu();
    }

    /**
     * Starting new activity for measure details
     *
     * @param context Context
     * @param id SafetyRoundMeasure point ID
     * @param sectionTitle Section title
     */
    private void startMeasureDetails(Context context, int id, String sectionTitle, boolean isMeasure) {
        // An existing measure goes under EXTRA_SR_MEASURE_ID with the create flag off. A new one
        // goes under EXTRA_SR_POINT_ID with the create flag on. The result returns as
        // MODIFY_MEASURE_RESULT_TAG, and the list reloads on RESULT_OK.
        Intent intent = new Intent(context, SafetyRoundMeasureActivity.class);
        intent.putExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_ID, safetyRoundID);
        intent.putExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_PROJECT_ID, projectID);
        intent.putExtra(isMeasure ? SafetyRoundMeasurePointListActivity.EXTRA_SR_MEASURE_ID : SafetyRoundMeasurePointListActivity.EXTRA_SR_POINT_ID, id);
        intent.putExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_POINT_TITLE, sectionTitle);
        intent.putExtra(SafetyRoundMeasurePointListActivity.EXTRA_SR_CREATE, !isMeasure);
        startActivityForResult(intent, SafetyRoundMeasurePointListActivity.MODIFY_MEASURE_RESULT_TAG);
    }

    @Override
    public void onTaskComplete(Object task) {
        Task taskImpl = (Task) task;
        Integer status = taskImpl.getTaskStatus();
        final Integer tag = taskImpl.getTaskTag();

        // Status 4 is handled the same as 2, which counts as success below.
        status = status.equals(4) ? 2 : status;
        // Status 11 runs the password-change login. When that dialog returns, whatever its result
        // code, a copy of the finished sync task is started again through the manager with the
        // same tag.
        if (status == 11) {
            ResultReceiver auth = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    ServerSynchronizeTask task = new ServerSynchronizeTask((ServerSynchronizeTask) taskImpl);
                    atm.setupSynchronizationTask(task, tag, getString(R.string.loading_wait));
                }
            };
            Login_Activity.updatePassword(db, server, this, Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE, auth);
        } else if (status == null || status != 2) {
            AlertDialogFragment.newInfoInstance(getString(R.string.error), getResources().getText(BO_ServerComm.getServerCommStatusTextID(status != null ? status : 0)).toString()).show(getSupportFragmentManager(), DIALOG_SYNCHRONIZATION_ERROR);
        } else if (tag == 20) {
            Toast.makeText(this, R.string.sr_toast_sync, Toast.LENGTH_LONG).show();
            setResult(AppCompatActivity.RESULT_OK);
            finish();
        }
    }
}
