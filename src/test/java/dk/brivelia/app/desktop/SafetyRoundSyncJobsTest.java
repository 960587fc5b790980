package dk.brivelia.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import dk.brivelia.app.desktop.entity.SpinnerEntity;
import dk.brivelia.app.desktop.entity.SynchronizationDetailsItem;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.fragments.SafetyRoundTaskCategoryFragment;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.LocationMarkersCollection;
import dk.brivelia.general.communication.MultipartHttpClient;
import stubserver.StubServer;

/**
 * The safety-round jobs against the server stand-in (seed
 * stubs/server/seed/50-safetyrounds.json), as Anna, administrator of project 501, meets them after
 * logging in: the project list, a round's measure points, a task's status, a drawing's markers,
 * the export of tasks and the upload of an inspection.
 */
@RunWith(AppTestRunner.class)
public class SafetyRoundSyncJobsTest {

    private static final int PROJECT = 501;
    private static final String REAL_SPINNER_SELECTION = "robolectric.useRealSpinnerSelection";

    private StubServer server;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // Spinners select as on a device: a selection reaches the listener in the layout pass, and
        // none for no position (the measure screen selects "no drawing" as -1)
        System.setProperty(REAL_SPINNER_SELECTION, "true");
        server = TestServer.get();
        db = ((DesktopApp) RuntimeEnvironment.getApplication()).getWriteableDatabase();
        CaptureJobsTest.freshPictureStorage();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(REAL_SPINNER_SELECTION);
        CaptureJobsTest.settleDownloads();
    }

    /** The projects the user may inspect; one the user lost access to disappears. */
    @Test
    public void listSafetyRoundProjects() throws Exception {
        ContentValues gone = new ContentValues();
        gone.put("ID", 599);
        gone.put("Name", "Old project");
        gone.put("DefinitionsTimestamp", "1");
        db.insertOrThrow("SafetyRoundProject", null, gone);

        SafetyRoundProjectListActivity projects = openProjects();
        ListView list = projects.findViewById(R.id.ListView);
        assertEquals(2, list.getAdapter().getCount());
        // Newest project first
        assertEquals("Herning substation", title(list, 0));
        assertEquals("Havnefronten, block A", title(list, 1));
        assertEquals(0, intOf("SELECT COUNT(*) FROM SafetyRoundProject WHERE ID = 599"));
        assertEquals(1, intOf("SELECT AccessType FROM SafetyRoundProject WHERE ID = 501"));
        assertEquals(2, intOf("SELECT AccessType FROM SafetyRoundProject WHERE ID = 502"));

        Intent tabs = click(projects, list, 1);
        assertEquals(SafetyRoundTabActivity.class.getName(), tabs.getComponent().getClassName());
        assertEquals(PROJECT, tabs.getIntExtra("SafetyRoundProjectID", 0));
    }

    /**
     * The draft round's measure points, a point's subpoints and observations; the round is
     * submitted (once cancelled) and synchronized, and the server turns the observation marked
     * "convert when submitted" into a task.
     */
    @Test
    public void inspectSubmitAndSyncRound() throws Exception {
        SafetyRoundMeasurePointListActivity points = openRound(1002);
        ListView pointList = points.findViewById(R.id.ListView);
        assertEquals(3, pointList.getAdapter().getCount());
        assertEquals("Scaffolding", title(pointList, 0));

        // Scaffolding has subpoints: its own observation and the two subpoints
        SafetyRoundMeasurePointListActivity scaffolding = launch(SafetyRoundMeasurePointListActivity.class, click(points, pointList, 0));
        ListView subpoints = scaffolding.findViewById(R.id.ListView);
        assertEquals(3, subpoints.getAdapter().getCount());
        assertEquals("Guard rails", title(subpoints, 1));
        SafetyRoundMeasureListActivity guardRails = launch(SafetyRoundMeasureListActivity.class, click(scaffolding, subpoints, 1));
        ListView observations = guardRails.findViewById(R.id.ListView);
        assertEquals(1, observations.getAdapter().getCount());
        // The observation is to become a task now
        SafetyRoundMeasureActivity observation = launch(SafetyRoundMeasureActivity.class, clickID(guardRails, observations, 2012));
        ((Spinner) observation.findViewById(R.id.spinner_delegation)).setSelection(3);
        idle();
        observation.onOptionsItemSelected(menuItem(R.id.save, "Save"));
        idle();
        assertTrue(observation.isFinishing());

        // Submitting asks first; cancelled, the round stays a draft
        points.findViewById(R.id.SubmitHolder).performClick();
        answer(points, "DialogSubmitConfirm", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, intOf("SELECT IsDraft FROM SafetyRound WHERE ID = 1002"));
        points.findViewById(R.id.SubmitHolder).performClick();
        answer(points, "DialogSubmitConfirm", DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, intOf("SELECT IsDraft FROM SafetyRound WHERE ID = 1002"));

        assertTrue(shadowOf(points).clickMenuItem(R.id.sync));
        answer(points, "SRSyncConfirm", DialogInterface.BUTTON_POSITIVE);
        assertEquals(SafetyRoundSynchronizationDetails_Activity.class.getName(), shadowOf(points).getNextStartedActivity().getComponent().getClassName());
        TestServer.waitFor(points::isFinishing);

        assertEquals(0, serverRow("sr_rounds", 1002).getInt("IsDraft"));
        int task = serverRow("sr_measures", 2016).getInt("TaskMeasure_ID");
        assertEquals(3, serverRow("sr_measures", task).getInt("Status"));
        assertEquals(0, intOf("SELECT SyncStatus FROM SafetyRound WHERE ID = 1002"));
        assertEquals(4, intOf("SELECT TaskConvertStatus FROM SafetyRoundMeasure WHERE ID = 2016"));
        assertEquals(2016, intOf("SELECT OriginalMeasure_ID FROM SafetyRoundMeasure WHERE ID = " + task));
        assertTrue(serverRow("sr_measures", 2012).getInt("TaskMeasure_ID") > 0);
    }

    /**
     * The fixed task awaiting Anna is closed with a comment (an unchanged status is refused),
     * saved and synchronized; the server logs the new status and the app reads the log back.
     */
    @Test
    public void changeTaskStatus() throws Exception {
        SafetyRoundTaskListActivity awaitingMe = openTaskCategory(1);
        ListView tasks = awaitingMe.findViewById(R.id.ListView);
        SafetyRoundMeasureTabActivity task = launch(SafetyRoundMeasureTabActivity.class, clickID(awaitingMe, tasks, 3004));

        View status = task.findViewById(R.id.spinner_status);
        status.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent change = shadowOf(task).getNextStartedActivity();
        SafetyRoundMeasureStatusChangeActivity statusChange = launch(SafetyRoundMeasureStatusChangeActivity.class, change);
        assertFalse(shadowOf(statusChange).clickMenuItem(R.id.save));
        assertFalse(statusChange.isFinishing());

        Spinner statuses = statusChange.findViewById(R.id.spinner_status);
        statuses.setSelection(position(statuses, 6));
        idle();
        ((TextView) statusChange.findViewById(R.id.edit_status_comment)).setText("Checked on site");
        // A picture goes with the new status
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(statusChange).clickMenuItem(R.id.new_file);
        File picture = new File(statusChange.getCacheDir(), "closed.jpg");
        CaptureJobsTest.writeJpeg(picture);
        shadowOf(statusChange).receiveResult(shadowOf(statusChange).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setDataAndType(Uri.fromFile(picture), "image/jpeg"));
        assertTrue(shadowOf(statusChange).clickMenuItem(R.id.save));
        assertEquals(Activity.RESULT_OK, shadowOf(statusChange).getResultCode());
        shadowOf(task).receiveResult(change, Activity.RESULT_OK, shadowOf(statusChange).getResultIntent());

        task.onOptionsItemSelected(menuItem(R.id.save, "Save"));
        idle();
        assertTrue(task.isFinishing());
        assertEquals(6, intOf("SELECT Status FROM SafetyRoundMeasure WHERE ID = 3004"));
        assertEquals(3, intOf("SELECT SyncStatus FROM SafetyRoundMeasure WHERE ID = 3004"));

        shadowOf(awaitingMe).receiveResult(shadowOf(awaitingMe).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(shadowOf(awaitingMe).clickMenuItem(R.id.sync_tasks));
        answer(awaitingMe, "SRSyncConfirm", DialogInterface.BUTTON_POSITIVE);
        TestServer.waitFor(() -> intOf("SELECT SyncStatus FROM SafetyRoundMeasure WHERE ID = 3004") == 0);

        assertEquals(6, serverRow("sr_measures", 3004).getInt("Status"));
        assertEquals("Checked on site", serverRow("sr_measures", 3004).getString("StatusComment"));
        assertEquals(1, intOf("SELECT COUNT(*) FROM SafetyRoundMeasureStatusLog WHERE SafetyRoundMeasure_ID = 3004 AND Status = 6 AND Comment = 'Checked on site' AND ID > 0"));
        assertEquals(3, intOf("SELECT COUNT(*) FROM SafetyRoundMeasureStatusLog WHERE SafetyRoundMeasure_ID = 3004"));
        // The local status log's picture went with the local rows
        assertEquals(0, intOf("SELECT COUNT(*) FROM SafetyRoundMeasureStatusLogAttachment WHERE ID < 0"));
    }

    /**
     * A submitted round's observation shows its drawing; the drawing's tiles come as a zip
     * that the app unpacks where the tile viewer reads them, and the viewer shows the marker,
     * read-only since the round was submitted.
     */
    @Test
    public void showMarkerOnDrawing() throws Exception {
        SafetyRoundMeasurePointListActivity points = openRound(1001);
        SafetyRoundMeasurePointListActivity electrical = launch(SafetyRoundMeasurePointListActivity.class, clickID(points, points.findViewById(R.id.ListView), 602));
        SafetyRoundMeasureListActivity panels = launch(SafetyRoundMeasureListActivity.class, clickID(electrical, electrical.findViewById(R.id.ListView), 621));
        SafetyRoundMeasureActivity measure = launch(SafetyRoundMeasureActivity.class, clickID(panels, panels.findViewById(R.id.ListView), 2005));

        measure.findViewById(R.id.blueprint).performClick();
        TestServer.waitFor(() -> shadowOf(measure).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(measure).getNextStartedActivityForResult().intent;
        assertEquals(3, viewer.getIntExtra("ToolbarMode", 0));
        assertEquals(901, viewer.getIntExtra("DrawingID", 0));

        // Drawing 901 (Files_ID 5911) is 2048 x 1536 with 3 zoom levels: 12 + 4 + 1 tiles
        File tiles = new File(Storage.getRootFolder(measure).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/SafetyRound/501/5911_zip");
        assertEquals(17, tiles.list().length);
        for (String tile : new String[]{"x_1_0_0.jpg", "x_1_2_3.jpg", "x_2_1_1.jpg", "x_4_0_0.jpg"})
            assertTrue(tile, new File(tiles, tile).isFile());

        TileViewSafetyRoundActivity drawing = launch(TileViewSafetyRoundActivity.class, viewer);
        LocationMarkersCollection markers = viewer.getParcelableExtra("markers");
        assertEquals(1, markers.size());
        assertEquals(600, markers.get(0).getLocation().x);
        assertFalse(shadowOf(drawing).getOptionsMenu().findItem(R.id.add_marker).isVisible());
        assertFalse(drawing.isFinishing());
    }

    /**
     * A new task saved without a measuring point is refused with a message; two new tasks,
     * each with one, are sent in one sync and both reach the server.
     */
    @Test
    public void createTasks() throws Exception {
        SafetyRoundTaskListActivity drafts = openTaskCategory(0);
        for (String comment : new String[]{"Fence gap at gate 2", "No extinguisher in hut 1"}) {
            assertTrue(shadowOf(drafts).clickMenuItem(R.id.add_task));
            Intent add = shadowOf(drafts).getNextStartedActivity();
            SafetyRoundMeasureActivity task = launch(SafetyRoundMeasureActivity.class, add);
            ((TextView) task.findViewById(R.id.edit_observations)).setText(comment);
            task.onOptionsItemSelected(menuItem(R.id.save, "Save"));
            assertEquals(task.getString(R.string.sr_task_validation_mp), ShadowToast.getTextOfLatestToast());
            ((Spinner) task.findViewById(R.id.spinner_measuring_point)).setSelection(1);
            idle();
            task.onOptionsItemSelected(menuItem(R.id.save, "Save"));
            assertTrue(task.isFinishing());
            shadowOf(drafts).receiveResult(add, Activity.RESULT_OK, null);
        }
        assertTrue(shadowOf(drafts).clickMenuItem(R.id.sync_tasks));
        answer(drafts, "SRSyncConfirm", DialogInterface.BUTTON_POSITIVE);
        TestServer.waitFor(() -> serverTable("sr_measures").toString().contains("Fence gap at gate 2")
                && serverTable("sr_measures").toString().contains("No extinguisher in hut 1"));
    }

    /**
     * The sync posts each task on one client; a post that fails (its picture is gone) after one
     * that succeeded gives no stream and no success.
     */
    @Test
    public void failedPostAfterASuccessfulOneIsNoSuccess() throws Exception {
        TestServer.useIn(RuntimeEnvironment.getApplication());
        MultipartHttpClient client = new MultipartHttpClient("https://" + ConfigurationFragment.getServer(RuntimeEnvironment.getApplication()) + "/mc");
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "mobile.login");
        params.put("user", TestServer.USER);
        params.put("psw", TestServer.PASSWORD);
        assertNotNull(client.doPost(params, null));
        assertTrue(client.isStatusOK());
        params.put("picture", new File("target/no-such-picture.jpg"));
        assertNull(client.doPost(params, null));
        assertFalse(client.isStatusOK());
    }

    /**
     * A draft task edited on the device (its deadline has passed, so saving asks first) is
     * unsynced, so the task list offers the export; the zip reaches the server.
     */
    @Test
    public void exportUnsyncedTasks() throws Exception {
        SafetyRoundTaskListActivity drafts = openTaskCategory(0);
        ListView tasks = drafts.findViewById(R.id.ListView);
        assertFalse(shadowOf(drafts).getOptionsMenu().findItem(R.id.export).isVisible());
        Intent open = clickID(drafts, tasks, 3001);
        SafetyRoundMeasureActivity task = launch(SafetyRoundMeasureActivity.class, open);
        ((TextView) task.findViewById(R.id.edit_observations)).setText("Order two extra waste containers");
        task.onOptionsItemSelected(menuItem(R.id.save, "Save"));
        answer(task, "DialogDatePrior", DialogInterface.BUTTON_POSITIVE);
        assertTrue(task.isFinishing());
        shadowOf(drafts).receiveResult(open, Activity.RESULT_OK, null);

        int exports = serverTable("sr_exports").length();
        drafts.invalidateOptionsMenu();
        assertTrue(shadowOf(drafts).clickMenuItem(R.id.export));
        answer(drafts, "SRExportConfirm", DialogInterface.BUTTON_POSITIVE);
        TestServer.waitFor(() -> serverTable("sr_exports").length() > exports);
        TestServer.waitFor(() -> drafts.getString(R.string.unsynced_data_export_done).equals(ShadowToast.getTextOfLatestToast()));

        JSONObject export = serverTable("sr_exports").getJSONObject(exports);
        assertEquals(PROJECT, export.getInt("SafetyRoundProject_ID"));
        assertTrue(export.getJSONArray("Entries").toString().contains(".txt"));
    }

    /**
     * A new inspection started on the device is sent from the project's tabs (offline, the
     * app only says so); the details screen follows the upload to its end, and the inspection
     * and its observations come back with the server's IDs.
     */
    @Test
    public void uploadNewInspection() throws Exception {
        SafetyRoundTabActivity tabs = openProject();
        int rounds = serverTable("sr_rounds").length();
        assertTrue(shadowOf(tabs).clickMenuItem(R.id.add));
        Intent points = shadowOf(tabs).getNextStartedActivity();
        int roundID = points.getIntExtra("SafetyRoundID", 0);
        assertTrue(roundID < 0);
        assertEquals(6, intOf("SELECT COUNT(*) FROM SafetyRoundMeasure WHERE SafetyRound_ID = " + roundID));
        tabs.invalidateOptionsMenu();

        setConnected(false);
        assertTrue(shadowOf(tabs).clickMenuItem(R.id.sync));
        answer(tabs, "SRSyncConfirm", DialogInterface.BUTTON_POSITIVE);
        assertEquals(tabs.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tabs).getNextStartedActivity());

        setConnected(true);
        SafetyRoundSynchronizationDetails_Activity details;
        // The stand-in answers only once the details screen follows the upload
        synchronized (server) {
            assertTrue(shadowOf(tabs).clickMenuItem(R.id.sync));
            answer(tabs, "SRSyncConfirm", DialogInterface.BUTTON_POSITIVE);
            details = launch(SafetyRoundSynchronizationDetails_Activity.class, shadowOf(tabs).getNextStartedActivity());
        }
        SafetyRoundSynchronizationDetails_Activity screen = details;
        TestServer.waitFor(() -> shadowOf(screen).getOptionsMenu().findItem(R.id.done).isVisible());
        // Under the round's header: its initialization, then the round
        ListAdapter rows = ((ListView) screen.findViewById(R.id.sync_details_main_list)).getAdapter();
        SynchronizationDetailsItem initialization = (SynchronizationDetailsItem) rows.getItem(rows.getCount() - 2);
        assertEquals(DeficiencyListSynchronizationDetails_Activity.SectionType.SECTION_INITIALIZATION, initialization.getSectionType());

        assertEquals(rounds + 1, serverTable("sr_rounds").length());
        JSONObject round = serverTable("sr_rounds").getJSONObject(rounds);
        assertEquals(1, round.getInt("IsDraft"));
        assertEquals(0, intOf("SELECT COUNT(*) FROM SafetyRound WHERE ID = " + roundID));
        assertEquals(1, intOf("SELECT IsDraft FROM SafetyRound WHERE ID = " + round.getInt("ID")));
        assertEquals(6, intOf("SELECT COUNT(*) FROM SafetyRoundMeasure WHERE SafetyRound_ID = " + round.getInt("ID") + " AND ID > 0 AND DN LIKE 'OBS-%'"));
    }

    // ------------------------------------------------------------------------------------------

    private void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Project 501's tasks tab: the category at the position opens its task list. */
    private SafetyRoundTaskListActivity openTaskCategory(int position) throws Exception {
        SafetyRoundTabActivity tabs = openProject();
        tabs.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        RecyclerView categories = null;
        for (Fragment f : tabs.getSupportFragmentManager().getFragments())
            if (f instanceof SafetyRoundTaskCategoryFragment)
                categories = (RecyclerView) f.getView();
        assertNotNull(categories);
        categories.getChildAt(position).findViewById(R.id.categoryHolder).performClick();
        return launch(SafetyRoundTaskListActivity.class, shadowOf(tabs).getNextStartedActivity());
    }

    /** A menu item as the menu resource makes it, with its title. */
    private static MenuItem menuItem(int id, String title) {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setTitle(title);
        return item;
    }

    private static int position(Spinner spinner, int id) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (((SpinnerEntity) spinner.getAdapter().getItem(i)).getID() == id)
                return i;
        throw new AssertionError("no status " + id);
    }

    /** Clicks the row whose hidden id is id. */
    private static Intent clickID(Activity activity, ListView list, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (String.valueOf(id).equals(Screens.text(list.getAdapter().getView(i, null, list), R.id.GeneralListItem_Id)))
                return click(activity, list, i);
        throw new AssertionError("no row " + id + " in " + Screens.ids(list));
    }

    /** The project list opens project 501's tabs, which read its data; the round's row opens its measure points. */
    private SafetyRoundMeasurePointListActivity openRound(int roundID) throws Exception {
        SafetyRoundTabActivity tabs = openProject();
        ListView rounds = tabs.findViewById(R.id.ListView);
        // The seed's two rounds (and any a test before added)
        assertTrue(rounds.getAdapter().getCount() >= 2);
        return launch(SafetyRoundMeasurePointListActivity.class, clickID(tabs, rounds, roundID));
    }

    /** The project list opens project 501's tabs, whose inspections tab reads the project's data. */
    private SafetyRoundTabActivity openProject() throws Exception {
        SafetyRoundProjectListActivity projects = openProjects();
        SafetyRoundTabActivity tabs = launch(SafetyRoundTabActivity.class, click(projects, projects.findViewById(R.id.ListView), 1));
        ListView rounds = tabs.findViewById(R.id.ListView);
        TestServer.waitFor(() -> rounds.getVisibility() == View.VISIBLE && rounds.getAdapter() != null && rounds.getAdapter().getCount() > 0);
        return tabs;
    }

    private static Intent click(Activity activity, ListView list, int position) {
        idle();
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps a button of the confirmation dialog shown under the tag. */
    private static void answer(FragmentActivity activity, String tag, int button) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    /** Logs in; the capture card's third type, safety rounds, opens the project list, which reads the projects. */
    private SafetyRoundProjectListActivity openProjects() throws Exception {
        Main_Activity main = Screens.main();
        DeficiencyList_Activity types = Screens.open(DeficiencyList_Activity.class, Screens.click(main, (GridView) main.findViewById(R.id.GridView_projectModules), 2));
        ListView typeRows = types.findViewById(R.id.ListView_Registrations);
        SafetyRoundProjectListActivity projects = launch(SafetyRoundProjectListActivity.class, click(types, typeRows, 2));
        ListView list = projects.findViewById(R.id.ListView);
        TestServer.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        return projects;
    }

    private static String title(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.GeneralListItem_Title)).getText().toString();
    }

    private int intOf(String sql) {
        Cursor c = db.rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A table of the stand-in's data, read as text (see serverRow). */
    private JSONArray serverTable(String table) {
        try {
            return new JSONArray((String) StubServer.class.getMethod("tableText", String.class).invoke(server, table));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A row of the stand-in's data, read as text: its Gson classes belong to the test's class
     * loader, not the sandbox's.
     */
    private JSONObject serverRow(String table, int id) throws Exception {
        Object row = StubServer.class.getMethod("find", String.class, String.class, Object.class).invoke(server, table, "ID", id);
        assertNotNull(table + " " + id, row);
        return new JSONObject(row.toString());
    }
}
