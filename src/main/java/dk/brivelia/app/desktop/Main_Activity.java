package dk.brivelia.app.desktop;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;

import dk.brivelia.app.desktop.database.BO_LocalDatabase;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRoundProject;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.general.AppConfigUtils;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;
import dk.brivelia.app.desktop.general.BO_Project;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.general.BriveliaConstants;
import dk.brivelia.app.desktop.service.FirebaseMessagingService;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher and home screen: sends a logged-off user to the login screen, checks the client
 * version and the licence acceptance, shows the module cards and opens the item of a tapped push.
 */
public class Main_Activity extends BaseActivity implements AdapterView.OnItemClickListener, OnTaskCompleteListener {

    private static final int ITEM_ID_PROJECTS = 1;
    private static final int ITEM_ID_CAPTURE = 2;
    private static final int ITEM_ID_PHOTO_REGISTRATION = 3;
    private static final int ITEM_ID_CASES = 4;
    private static final int ITEM_ID_TENDERS = 5;
    private static final int ITEM_ID_NOTIFICATIONS = 6;
    private static final int ITEM_ID_DOWNLOADS = 7;
    private static final int ITEM_ID_CONTACTS = 8;
    private static final int ITEM_ID_SCRIBBLE = 9;
    private static final int ITEM_ID_OTHERS = 10;

    private static final String DIALOG_VERSION_TAG = "VersionDialog";
    private static final String DIALOG_LICENSE_TAG = "LicenseDialog";
    private static final String DIALOG_ERROR_TAG = "ErrorDialog";

    static final String TAG = "Main_Activity";

    private DesktopApp appl;
    private String server;
    private AsyncTaskManager atm;

    // The push being opened: its type and the list and item ids it names
    private int pushType;
    private int listID;
    private int itemID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        appl = (DesktopApp) getApplication();
        server = ConfigurationFragment.getServer(this);
        atm = new AsyncTaskManager(this, getSupportFragmentManager(), this);
        atm.handleRetainedTask(getLastCustomNonConfigurationInstance());

        AppConfigUtils.updateApplicationConfiguration((RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE), this);

        if (!TB_Constants.isLoggedOnApp(appl)) {
            // The login screens start this activity again when the login succeeds
            Intent loginIntent = new Intent(this, AppConfigUtils.aadEnabled(this) ? AzureLoginActivity.class : Login_Activity.class);
            startActivity(loginIntent);
            finish();
            return;
        }

        build();
        readPush(getIntent());

        if (savedInstanceState == null && BO_ServerComm.isConnected(this) && !atm.isWorking()) {
            ServerSynchronizeTask task = BO_LocalDatabase.synchronizeVersionValues(this, server, appl.getWriteableDatabase(), new Handler(), null);
            atm.setupSynchronizationTask(task, AsyncTaskManager.ASYNC_TASK_SYNCHRONIZE_VERSIONS, getString(R.string.loading_wait));
        } else if (checkVersions()) {
            openPush();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readPush(intent);
        if (TB_Constants.isLoggedOnApp(appl) && !atm.isWorking() && checkVersions())
            openPush();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HelperFunc.logFirebaseAnalyticsEvent(this, TAG, item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item.getItemId()));

        if (item.getItemId() == R.id.settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("isLoggedIn", true);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        TextView tv_id = view.findViewById(R.id.GeneralListItem_Id);
        int key = Integer.parseInt(tv_id.getText().toString());
        Intent intent;

        switch (key) {
            case ITEM_ID_PROJECTS:
                intent = new Intent(this, Project_Activity.class);
                intent.putExtra("type", 1);
                break;

            case ITEM_ID_CAPTURE:
                intent = new Intent(this, DeficiencyList_Activity.class);
                break;

            case ITEM_ID_PHOTO_REGISTRATION:
                // Always start at the photo lists
                SharedPreferences.Editor editor = getSharedPreferences("GenericListPreferences", Context.MODE_PRIVATE).edit();
                editor.clear();
                editor.commit();

                intent = new Intent(this, PhotoList_Activity.class);
                intent.putExtra("type", 21);
                intent.putExtra("title", getString(R.string.text_photo_registration));
                break;

            case ITEM_ID_CASES:
                intent = new Intent(this, MasterProjectListActivity.class);
                break;

            case ITEM_ID_TENDERS:
                intent = new Intent(this, TenderActivity.class);
                intent.putExtra(TenderActivity.EXTRA_VIEW_TYPE, TenderActivity.TenderViewType.TENDER_LIST);
                break;

            case ITEM_ID_NOTIFICATIONS:
                intent = new Intent(this, NotificationList_Activity.class);
                break;

            case ITEM_ID_DOWNLOADS:
                intent = new Intent(this, Downloads_Activity.class);
                break;

            case ITEM_ID_CONTACTS:
                intent = new Intent(this, Contacts_Activity.class);
                intent.putExtra("type", 1);
                break;

            case ITEM_ID_SCRIBBLE:
                // The how-to guide is shown until it has been seen once, as the others screen does
                SQLiteDatabase db = appl.getReadableDatabase();
                String value = TB_Constants.getValue(db, "ShowScribbleHowTo");
                if (value == null || Boolean.valueOf(value)) {
                    intent = new Intent(this, IllustrationSlider_Activity.class);
                    intent.putExtra("slider_type", 0);
                    TB_Constants.setValue(db, "ShowScribbleHowTo", "false");
                } else intent = new Intent(this, ScribbleList_Activity.class);
                break;

            case ITEM_ID_OTHERS:
                intent = new Intent(this, Others_Activity.class);
                break;

            default:
                return;
        }
        Log.i(TAG, "Module " + key + " clicked");
        startActivity(intent);
    }

    /**
     * The module cards, in the grid and row pattern of the others screen. No module flags exist per
     * user, so every card shows.
     */
    private void build() {
        GridView gw = (GridView) findViewById(R.id.GridView_projectModules);

        List items = new ArrayList<>();
        items.add(HelperFunc.createRow(ITEM_ID_PROJECTS, R.drawable.desktop_projects, getString(R.string.text_projects), "", "", this));
        items.add(HelperFunc.createRow(ITEM_ID_CAPTURE, R.drawable.desktop_capture, getString(R.string.text_capture), "", "", this));
        items.add(HelperFunc.createRow(ITEM_ID_PHOTO_REGISTRATION, R.drawable.desktop_photo_registration, getString(R.string.text_photo_registration), "", "", this));
        items.add(HelperFunc.createRow(ITEM_ID_CASES, R.drawable.desktop_cases, getString(R.string.master_project_title), "", "", this));
        items.add(HelperFunc.createRow(ITEM_ID_TENDERS, R.drawable.desktop_tenders, getString(R.string.tender_title), "", "", this));
        items.add(HelperFunc.createRow(ITEM_ID_NOTIFICATIONS, R.drawable.desktop_notifications, getString(R.string.text_notifications), "", "", this));
        items.add(HelperFunc.createRow(ITEM_ID_DOWNLOADS, R.drawable.desktop_downloads, getString(R.string.text_downloads), "", "", this));
        items.add(HelperFunc.createRow(ITEM_ID_CONTACTS, R.drawable.desktop_contacts, getString(R.string.text_contacts), "", "", this));
        items.add(HelperFunc.createRow(ITEM_ID_SCRIBBLE, R.drawable.desktop_scribble, getString(R.string.scribble_title), "", "", this));
        items.add(HelperFunc.createRow(ITEM_ID_OTHERS, R.drawable.desktop_others, getString(R.string.text_others), "", "", this));

        SimpleAdapter itemlist = new SimpleAdapter(this, items, R.layout.general_grid_item,
                new String[]{"rowid", "icon", "title", "data1", "data2"},
                new int[]{R.id.GeneralListItem_Id, R.id.GeneralListItem_Image, R.id.GeneralListItem_Title, R.id.GeneralListItem_Data1, R.id.GeneralListItem_Data2}) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                row.setBackgroundColor(getResources().getColor(R.color.desktop_card_background_color));
                row.setPadding(15, 15, 15, 15);
                return row;
            }
        };

        gw.setAdapter(itemlist);
        gw.setOnItemClickListener(this);
    }

    /**
     * Compares the versions that the server reported with this client. Below the minimal version the
     * app can't be used; a newer version is announced once.
     * @return true when the app may go on
     */
    private boolean checkVersions() {
        SQLiteDatabase db = appl.getWriteableDatabase();
        String minimal = TB_Constants.getValue(db, BriveliaConstants.CONSTANT_TABLE_MIN_CLIENT_VERSION);
        String latest = TB_Constants.getValue(db, BriveliaConstants.CONSTANT_TABLE_LATEST_CLIENT_VERSION);

        if (minimal != null && Float.parseFloat(minimal) > BriveliaConstants.THIS_CLIENT_VERSION) {
            AlertDialogFragment adf = AlertDialogFragment.newInfoInstance(getString(R.string.version_update_title), getString(R.string.version_update_required, minimal));
            adf.setReceiver(new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    finish();
                }
            });
            adf.show(getSupportFragmentManager(), DIALOG_VERSION_TAG);
            return false;
        }

        if (latest != null && Float.parseFloat(latest) > BriveliaConstants.THIS_CLIENT_VERSION
                && !latest.equals(TB_Constants.getValue(db, BriveliaConstants.CONSTANT_TABLE_VERSION_NOTIFICATION))) {
            TB_Constants.setValue(db, BriveliaConstants.CONSTANT_TABLE_VERSION_NOTIFICATION, latest);
            AlertDialogFragment.newInfoInstance(getString(R.string.version_update_title), getString(R.string.version_update_available, latest))
                    .show(getSupportFragmentManager(), DIALOG_VERSION_TAG);
        }

        return checkLicense();
    }

    /**
     * The licence must be accepted before the app is used: declining closes it.
     * @return true when the licence is accepted
     */
    private boolean checkLicense() {
        String accepted = TB_Constants.getValue(appl.getReadableDatabase(), BriveliaConstants.CONSTANT_TABLE_LICENSE_ACCEPTED);
        if (accepted == null || Boolean.valueOf(accepted))
            return true;

        AlertDialogFragment adf = AlertDialogFragment.newConfirmCustomInstance("", new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    ServerSynchronizeTask task = BO_Project.synchronizeLicense(Main_Activity.this, server, appl.getWriteableDatabase(), null);
                    atm.setupSynchronizationTask(task, AsyncTaskManager.ASYNC_TASK_SYNCHRONIZE_ACCEPT_LICENSE, getString(R.string.loading_wait));
                } else finish();
            }
        });
        adf.setTitle(getString(R.string.license_title));
        adf.show(getSupportFragmentManager(), DIALOG_LICENSE_TAG);
        return false;
    }

    /**
     * Takes the type, list and item of a tapped push. The list and item ids come as strings.
     */
    private void readPush(Intent intent) {
        pushType = intent.getIntExtra(FirebaseMessagingService.FIREBASE_TYPE_KEY, 0);
        try {
            listID = Integer.parseInt(intent.getStringExtra(FirebaseMessagingService.FIREBASE_LIST_KEY));
            itemID = Integer.parseInt(intent.getStringExtra(FirebaseMessagingService.FIREBASE_ITEM_KEY));
        } catch (NumberFormatException e) {
            pushType = 0;
        }
        // A push is opened once
        intent.removeExtra(FirebaseMessagingService.FIREBASE_TYPE_KEY);
    }

    private void openPush() {
        SQLiteDatabase db = appl.getReadableDatabase();

        switch (pushType) {
            case FirebaseMessagingService.FIREBASE_TYPE_CAPTURE:
                // The list definitions, then its values, are fetched before the deficiency opens
                if (BO_ServerComm.isConnected(this)) {
                    ServerSynchronizeTask syncTask = BO_DeficiencyList.synchronizeDeficiencyListsDefinitions(this, server, db, new Handler(), 1, -1, null);
                    atm.setupSynchronizationTask(syncTask, AsyncTaskManager.ASYNC_TASK_SYNCHRONIZE_DL_DEFINITIONS, getString(R.string.loading_wait));
                } else openDeficiency();
                break;

            case FirebaseMessagingService.FIREBASE_TYPE_CAPTURE_MESSAGE:
                // The notification is fetched before it opens
                if (BO_ServerComm.isConnected(this)) {
                    ServerSynchronizeTask detailsTask = BO_Project.synchronizeNotificationDetails(this, server, String.valueOf(itemID), db, null);
                    atm.setupSynchronizationTask(detailsTask, AsyncTaskManager.ASYNC_TASK_SYNCHRONIZE_NOTIFICATIONS_DETAILS, getString(R.string.loading_wait));
                } else openNotification();
                break;

            case FirebaseMessagingService.FIREBASE_TYPE_SR:
                SafetyRoundProject project = (SafetyRoundProject) new SafetyRoundProject(db).get(listID);
                Intent projectIntent = new Intent(this, SafetyRoundTabActivity.class);
                projectIntent.putExtra("SafetyRoundProjectID", listID);
                projectIntent.putExtra("SafetyRoundProjectTitle", project.getName());
                TaskStackBuilder stack = TaskStackBuilder.create(this).addNextIntent(projectIntent);

                SafetyRoundMeasure measure = (SafetyRoundMeasure) new SafetyRoundMeasure(db).get(itemID);
                if (measure.getID() != null && measure.getID() > 0) {
                    Intent measureIntent = new Intent(this, SafetyRoundMeasureActivity.class);
                    measureIntent.putExtra("SafetyRoundProjectID", listID);
                    measureIntent.putExtra("SafetyRoundID", measure.getSafetyRoundID());
                    measureIntent.putExtra("SafetyRoundMeasureID", itemID);
                    stack.addNextIntent(measureIntent);
                }
                stack.startActivities();
                break;

            default:
                break;
        }
        pushType = 0;
    }

    private void openNotification() {
        Intent listIntent = new Intent(this, NotificationList_Activity.class);
        Intent notificationIntent = new Intent(this, Notification_Activity.class);
        notificationIntent.putExtra("id", itemID);
        notificationIntent.putExtra(FirebaseMessagingService.FIREBASE_LIST_KEY, String.valueOf(listID));
        TaskStackBuilder.create(this).addNextIntent(listIntent).addNextIntent(notificationIntent).startActivities();
    }

    private void openDeficiency() {
        SQLiteDatabase db = appl.getReadableDatabase();
        DeficiencyList dl = (DeficiencyList) new DeficiencyList(db).get(listID);
        Deficiency deficiency = (Deficiency) new Deficiency(db).get(itemID);

        if (dl.getID() > 0 && deficiency.getID() > 0) {
            Intent intent = new Intent(this, Deficiency_Activity.class);
            intent.putExtra("deficiencyID", itemID);
            intent.putExtra("deficiencyListID", listID);
            intent.putExtra("app_title", getString(R.string.title_registration));
            intent.putExtra("orientation", getResources().getConfiguration().orientation);
            startActivity(intent);
        }
    }

    @Override
    public void onTaskComplete(Object result) {
        final Task task = (Task) result;
        Integer status = task.getTaskStatus();
        final Integer tag = task.getTaskTag();

        if (status != null && status == 11) {
            ResultReceiver receiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    ServerSynchronizeTask syncTask = new ServerSynchronizeTask((ServerSynchronizeTask) task);
                    atm.setupSynchronizationTask(syncTask, tag, getString(R.string.loading_wait));
                }
            };
            Login_Activity.updatePassword(appl.getReadableDatabase(), server, this, Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE, receiver);
        } else if (status != null && (status == 7 || status == 4 || status == 2)) {
            switch (tag) {
                case AsyncTaskManager.ASYNC_TASK_SYNCHRONIZE_VERSIONS:
                    if (checkVersions())
                        openPush();
                    break;

                case AsyncTaskManager.ASYNC_TASK_SYNCHRONIZE_ACCEPT_LICENSE:
                    TB_Constants.setValue(appl.getWriteableDatabase(), BriveliaConstants.CONSTANT_TABLE_LICENSE_ACCEPTED, Boolean.toString(true));
                    Toast.makeText(this, R.string.license_submit_success, Toast.LENGTH_LONG).show();
                    openPush();
                    break;

                case AsyncTaskManager.ASYNC_TASK_SYNCHRONIZE_DL_DEFINITIONS:
                    DeficiencyList dl = (DeficiencyList) new DeficiencyList(appl.getReadableDatabase()).get(listID);
                    ServerSynchronizeTask syncTask = BO_DeficiencyList.synchronizeDeficiencyListValues(this, server, appl.getReadableDatabase(), new Handler(), null, listID, dl.getListType(), null, true, atm);
                    atm.setupSynchronizationTask(syncTask, AsyncTaskManager.ASYNC_TASK_SYNCHRONIZE_DL_VALUES, getString(R.string.deficiency_value_sync_progress_title));
                    break;

                case AsyncTaskManager.ASYNC_TASK_SYNCHRONIZE_DL_VALUES:
                    openDeficiency();
                    break;

                case AsyncTaskManager.ASYNC_TASK_SYNCHRONIZE_NOTIFICATIONS_DETAILS:
                    openNotification();
                    break;
            }
        } else {
            AlertDialogFragment adf = AlertDialogFragment.newInfoInstance(getString(R.string.error), getResources().getText(BO_ServerComm.getServerCommStatusTextID(status != null ? status : 0)).toString());
            adf.show(getSupportFragmentManager(), DIALOG_ERROR_TAG);
            // Without the server's answer the stored licence state decides
            if (tag == AsyncTaskManager.ASYNC_TASK_SYNCHRONIZE_VERSIONS || tag == AsyncTaskManager.ASYNC_TASK_SYNCHRONIZE_ACCEPT_LICENSE)
                checkLicense();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return atm.retainTask();
    }
}
