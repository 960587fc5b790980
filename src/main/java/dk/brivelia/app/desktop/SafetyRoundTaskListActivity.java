/*
 * Shows the safety round measures (tasks) of one project, filtered by the task mode passed in the
 * launching intent, and lets the user open, add, synchronize or export them. onCreate reads the
 * intent extras and loads the project, and onResume calls loadData, which queries the measures,
 * rebuilds the adapter and switches between the list and an empty-state title. Menu item
 * visibility depends on the project's access rights, the task mode and how many measures are still
 * unsynced. Synchronization and export each go through a confirmation dialog. Server task outcomes
 * come back through onTaskComplete from an AsyncTaskManager that is carried across configuration
 * changes.
 */
package dk.brivelia.app.desktop;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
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
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import dk.brivelia.app.desktop.adapters.BaseAdapterSafetyRoundTasks;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRoundProject;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.general.BO_SafetyRound;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.SynchronizationHelper;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SafetyRoundTaskListActivity extends BaseActivity implements OnTaskCompleteListener
{
    /**
     * Has the same value, 0, as MODIFY_MEASURE_RESULT_TAG, so onActivityResult cannot tell the two
     * request codes apart.
     */
    public static final int EXPORT_SR_DATA_REQUEST_CODE = 0;
    private final static String TAG = "SafetyRoundTaskListActivity";

    /**
     * Helper Tags
     */

    public static final int MODIFY_MEASURE_RESULT_TAG = 0;
    public static final int MODIFY_SUBPOINTS_RESULT_TAG = 1;

    /**
     * Extras
     */

    public static final String EXTRA_EXPORT_ZIP_FILEPATH = "dk.brivelia.app.desktop.SafetyRoundTaskListActivity.ZipFilePath";

    public static final String EXTRA_SR_TASK_READONLY = "SafetyRoundMeasureTaskReadonly";
    public static final String EXTRA_SR_TASK_MODE = "SafetyRoundMeasureTaskMode";
    public static final String EXTRA_SR_MODE = "SafetyRoundMeasureMode";

    /**
     * Progress Tags
     */

    public static final String SYNC_PROGRESS_TAG = "SRSyncProgress";


    /**
     * Dialog Tags
     */

    private static final String DIALOG_EXPORT_LOCAL_CONFIRM_TAG = "ExportLocalConfirm";

    public static final String SYNC_CONFIRM_TAG = "SRSyncConfirm";
    private static final String EXPORT_CONFIRM_TAG = "SRExportConfirm";

    private static final String DIALOG_SYNCHRONIZATION_ERROR = "DialogSyncError";

    /**
     * The bar's title is set from the "SafetyRoundTitle" extra in onCreate.
     */
    private ActionBar actionBar;

    /**
     * Runs server synchronization tasks and reports their outcome to onTaskComplete. It is handed
     * back through onRetainCustomNonConfigurationInstance so a running task survives recreation.
     */
    private AsyncTaskManager atm;

    private BaseAdapter adapter;

    /**
     * Set by loadData. synchronizeSafetyRound reads its size, so it must be loaded before the sync
     * menu item can be used.
     */
    private List<SafetyRoundMeasure> measures;

    private ListView mainListView;
    private TextView loadingTitle;

    private DesktopApp app;

    /**
     * Comes from the "SafetyRoundProjectID" extra and defaults to 0 when the extra is absent.
     */
    private Integer projectID;
    /**
     * Comes from EXTRA_SR_TASK_MODE and defaults to 0. It drives the task query, which menu items
     * appear and which screen opens a measure.
     */
    private Integer taskMode;
    private String taskGroupTitle;
    private String server;

    /**
     * Loaded once in onCreate. onPrepareOptionsMenu, loadData and exportData all dereference it
     * without a null check.
     */
    private SafetyRoundProject srProject;

    private SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.safetyround_measure_list);

        app = (DesktopApp) getApplication();
        db = app.getReadableDatabase();

        mainListView = findViewById(R.id.ListView);
        mainListView.setVisibility(View.GONE);

        loadingTitle = findViewById(R.id.Loading_Title);
        loadingTitle.setVisibility(View.GONE);

        projectID = getIntent().getIntExtra("SafetyRoundProjectID", 0);
        taskGroupTitle = getIntent().getStringExtra("SafetyRoundTitle");
        taskMode = getIntent().getIntExtra(EXTRA_SR_TASK_MODE, 0);

        actionBar = getSupportActionBar();
        actionBar.setTitle(taskGroupTitle);

        server = ConfigurationFragment.getServer(this);
        atm = new AsyncTaskManager(this, getSupportFragmentManager(), this);
        // Reattaches any task kept by onRetainCustomNonConfigurationInstance from the previous
        // instance of this activity.
        atm.handleRetainedTask(getLastCustomNonConfigurationInstance());

        srProject = (SafetyRoundProject)new SafetyRoundProject(db).get(projectID);

        Log.i(TAG, "Created");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume picks up changes made in other screens. loadData also
        // invalidates the menu, so the unsynced-count checks are redone.
        loadData();
        invalidateOptionsMenu();
    }

    @Override
    protected void onRestart() {
        invalidateOptionsMenu();
        super.onRestart(); }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return atm == null ? null : atm.retainTask();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.safety_round_task_list_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem syncItem = menu.findItem(R.id.sync_tasks);
        MenuItem addItem = menu.findItem(R.id.add_task);
        MenuItem exportItem = menu.findItem(R.id.export);

        // Equivalent to admin access OR contractor access.
        boolean showSync = srProject.hasAdminAccess() ? true : srProject.hasContractorAccess();
        boolean showExport = false;
        // With admin access, adding is allowed in every mode except 2; without it, only in mode 0.
        // For example, a non-admin in mode 1 gets no add item.
        boolean showAdd = srProject.hasAdminAccess()
            ? taskMode != 2
            : taskMode == 0;

        // With no unsynced measures the sync item is hidden even for admins, and export only shows
        // when something is unsynced. Example: admin, mode 1, three unsynced measures gives sync,
        // add and export all visible.
        if (TB_SafetyRoundMeasure.getUnsyncedCount(db, projectID) == 0) {
            showSync = false;
        }
        else {
            showExport = true;
        }

        syncItem.setVisible(showSync);
        addItem.setVisible(showAdd);
        exportItem.setVisible(showExport);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HelperFunc.logFirebaseAnalyticsEvent(this, TAG, item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item.getItemId()));
        int itemID = item.getItemId();

        if (itemID == R.id.sync_tasks) {

            // The receiver is built with a null Handler, so onReceiveResult runs directly on
            // whichever thread the dialog sends its result from.
            AlertDialogFragment.<AlertDialogFragment>newConfirmInstance(
                    getString(R.string.sr_task_sync),
                    new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            super.onReceiveResult(resultCode, resultData);

                            // If user clicked yes on the dialog, then perform synchronization
                            if (resultCode == -1) {
                                SafetyRoundTaskListActivity.this.synchronizeSafetyRound();
                            }
                        }
                    })
                    .show(getSupportFragmentManager(), SYNC_CONFIRM_TAG);

            return true;
        }
        else if (itemID == R.id.add_task) {

            // Opens the single-screen measure editor in create mode. Its RESULT_OK reloads the
            // list through onActivityResult.
            Intent intent = new Intent(this, SafetyRoundMeasureActivity.class);

            intent.putExtra("SafetyRoundProjectID", projectID);
            intent.putExtra("SafetyRoundMeasureCreate",true);
            intent.putExtra(EXTRA_SR_MODE, 1);
            intent.putExtra(EXTRA_SR_TASK_READONLY,false);

            startActivityForResult(intent, MODIFY_MEASURE_RESULT_TAG);
            return true;
        }
        else if (itemID == R.id.export) {

            // Export only starts after the user confirms with the same result code (-1) that the
            // sync dialog checks.
            AlertDialogFragment.<AlertDialogFragment>newConfirmInstance(
                    getString(R.string.unsynced_data_export_confirm),
                    new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            if (resultCode == -1) {
                                exportData();
                            }
                        }
                    })
                    .setTitle(getString(R.string.dialog_title_registration_export))
                    .show(getSupportFragmentManager(), EXPORT_CONFIRM_TAG);

            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * The finish runnable reloads the list after synchronization. The helper also receives the
     * current measure count and the project ID.
     */
    private void synchronizeSafetyRound() {
        SynchronizationHelper helper = new SynchronizationHelper(this, db, new SynchronizeFinishRunnable() { @Override public void run() {

            // Reload the list once synchronization has finished
            SafetyRoundTaskListActivity.this.loadData();

        } }, measures.size(), true, 0, projectID);

        helper.synchronize(SynchronizationHelper.SynchronizationModule.SAFETY_ROUND);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Measure edits reload only on RESULT_OK, while subpoint edits reload whatever the result
        // code is.
        if (requestCode == MODIFY_MEASURE_RESULT_TAG) {

            if (resultCode == RESULT_OK) {
                loadData();
            }
        }
        else if (requestCode == MODIFY_SUBPOINTS_RESULT_TAG) {
            loadData();
        }
    }
    /**
     * Loads data for list
     */
    private void loadData() {

        // The value is read from the intent but is not used in the query below.
        Integer measureID = getIntent().getIntExtra("SafetyRoundMeasureID",-1);

        int srProjectID = srProject.getID();
        int access = srProject.getAccessType();
        // Queries with the activity's task mode and the project's access type, so the same project
        // can show different task sets per mode and per user role.
        measures = TB_SafetyRoundMeasure.getTasks(db, srProjectID, taskMode, access, true);

        // A new adapter is built on every load instead of the old one being updated in place.
        adapter = new BaseAdapterSafetyRoundTasks(this, db, measures);

        // Determine what to show and show it
        if(measures.size() > 0) {
            loadingTitle.setVisibility(View.GONE);
            mainListView.setVisibility(View.VISIBLE);
            mainListView.setAdapter(adapter);

            // The listener is re-registered on each load. It depends on the adapter rendering the
            // numeric measure ID into GeneralListItem_Id.
            mainListView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        public void onItemClick( AdapterView<?> parent, View item, int position, long id) {

                            TextView tvID = item.findViewById(R.id.GeneralListItem_Id);
                            TextView tvTitle = item.findViewById(R.id.GeneralListItem_Title);

                            // Integer.parseInt throws if the row's ID text is not a plain integer.
                            int selectedMeasureID = Integer.parseInt(tvID.getText().toString());

                            startMeasureDetails(item.getContext(), selectedMeasureID, tvTitle.getText().toString(), true);
                        }
                    }
            );
        }
        else {
            mainListView.setVisibility(View.GONE);
            loadingTitle.setVisibility(View.VISIBLE);
        }

        // Refreshes the menu because its visibility depends on data this load may have changed.
        invalidateOptionsMenu();
    }

    private void startMeasureDetails(Context context, int measureID, String measureTitle, boolean alwaysEditableMode) {

        // Only mode 2 starts as read-only, and only mode 0 uses the simple single-screen editor.
        Boolean readOnly = taskMode == 2;
        Boolean simpleMode = taskMode == 0;

        if (readOnly) {

            SafetyRoundMeasure measure = (SafetyRoundMeasure) new SafetyRoundMeasure(db).get(measureID);
            // In mode 2 a measure becomes editable only when its sync status is 2 or 3. Example:
            // status 2 gives readOnly false, while status 1 keeps it read-only.
            readOnly = measure.getSyncStatus() != 2 && measure.getSyncStatus() != 3;
        }

        // Mode 0 opens SafetyRoundMeasureActivity; modes 1 and 2 open the tabbed
        // SafetyRoundMeasureTabActivity.
        Intent intent = new Intent(context, simpleMode ? SafetyRoundMeasureActivity.class : SafetyRoundMeasureTabActivity.class);

        intent.putExtra("SafetyRoundProjectID", projectID);
        intent.putExtra("SafetyRoundMeasureID", measureID);
        intent.putExtra("SafetyRoundPointTitle", measureTitle);
        intent.putExtra("SafetyRoundMeasureCreate", false);
        intent.putExtra(EXTRA_SR_MODE, 1);
        intent.putExtra(EXTRA_SR_TASK_READONLY,readOnly);

        // The task mode is forwarded only for editable measures in mode 1; the other cases launch
        // without EXTRA_SR_TASK_MODE.
        if (!readOnly && taskMode == 1) {

            intent.putExtra(EXTRA_SR_TASK_MODE,taskMode);
        }

        startActivityForResult(intent, MODIFY_MEASURE_RESULT_TAG);
    }

    private void exportData() {

        try {
            // The query uses mode value 4 rather than the activity's own taskMode, so the exported
            // set is independent of which list is shown.
            List<SafetyRoundMeasure> unsyncedTasks = TB_SafetyRoundMeasure.getTasks(db, srProject.getID(), 4, srProject.getAccessType(), true);

            // Builds the zip first; an IOException here skips both the upload and the local share
            // and goes to the catch block's toast.
            final String zipFilePath = BO_SafetyRound.exportTaskData(this, db, srProject, unsyncedTasks);

            ResultReceiver resultReceiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {

                    // Show error dialog if sync fail
                    if (resultCode != 7) {

                        AlertDialogFragment.newConfirmInstance(getString(R.string.unsynced_data_export_failed), new ResultReceiver(null) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                if (resultCode == -1) {
                                    SafetyRoundTaskListActivity.this.exportDataLocal(zipFilePath);
                                }
                            }
                        })
                        .setTitle(getString(R.string.dialog_title_registration_export))
                        .show(getSupportFragmentManager(), DIALOG_EXPORT_LOCAL_CONFIRM_TAG);
                    }
                    else {

                        // On code 7 the zip is deleted and the user gets a confirmation toast; the
                        // local share path keeps the file.
                        File file = new File(zipFilePath);

                        file.delete();

                        Toast.makeText(SafetyRoundTaskListActivity.this, R.string.unsynced_data_export_done, Toast.LENGTH_LONG).show();
                    }
                }
            };

            // When online, the zip is uploaded and resultReceiver picks the follow-up; when
            // offline, the share intent opens straight away.
            if (BO_ServerComm.isConnected(this)) {
                BO_SafetyRound.synchronizeSafetyRoundExportData(this, server, db, resultReceiver, projectID, zipFilePath, getSupportFragmentManager()).doExecute();
            }
            else {
                exportDataLocal(zipFilePath);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed to export safety round project data", Toast.LENGTH_LONG).show();
        }
    }

    private void exportDataLocal(String zipFilePath) {
        String email = app.getUserEmail();
        String subject = getResources().getString(R.string.reg_export_subject);

        File zipFile = new File(zipFilePath);
        // Uses the package name as the FileProvider authority, so it must match the provider's
        // configured authority or getUriForFile throws.
        Uri zipFileUri = FileProvider.getUriForFile(this, getPackageName(), zipFile);

        // Pre-addresses an email to the signed-in user with the zip attached. The read-URI flag
        // lets the receiving app open the content URI.
        startActivity(
                ShareCompat.IntentBuilder.from(this)
                        .setStream(zipFileUri)
                        .setType("application/zip")
                        .setEmailTo(new String[]{email})
                        .setSubject(subject)
                        .getIntent()
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));

    }

    @Override
    public void onTaskComplete(Object taskObj) {
        Task result = (Task) taskObj;

        Integer status = result.getTaskStatus();
        // Status 4 is folded into 2 so that both take the same branch below.
        Boolean noChanges = status == 4;

        if (noChanges) {
            status = 2;
        }

        final Integer tag = result.getTaskTag();

        // Status 11 asks for a password update, then reruns a copy of the finished synchronization
        // task under the same tag.
        if (status == 11) {

            ResultReceiver passwordResultReceiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {

                    // Assumes the completed task is a ServerSynchronizeTask; the copy constructor
                    // builds the retry from it.
                    ServerSynchronizeTask task = new ServerSynchronizeTask((ServerSynchronizeTask) result);

                    atm.setupSynchronizationTask(task, tag, getString(R.string.loading_wait));
                }
            };

            Login_Activity.updatePassword(db, server, this, Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE, passwordResultReceiver);
        }
        else if (status != null && status == 2) {
            // Only tag 20 reacts to success by showing a toast, returning RESULT_OK and closing
            // the screen. Other tags succeed silently.
            if (tag == 20) {
                Toast.makeText(this, R.string.sr_toast_sync, Toast.LENGTH_LONG).show();

                setResult(RESULT_OK);
                finish();
            }
        }
        else {
            // A null status is mapped to 0 before the message text is looked up, so every
            // remaining case gets an error dialog.
            String errorText = getResources().getText(BO_ServerComm.getServerCommStatusTextID(status == null ? 0 : status)).toString();

            AlertDialogFragment.<AlertDialogFragment>newInfoInstance(getString(R.string.error), errorText)
                    .show(getSupportFragmentManager(), DIALOG_SYNCHRONIZATION_ERROR);
        }
    }
}
