/*
 * Drives the app's scribble screens under Robolectric against a StubServer and checks both the
 * device's SQLite tables and the server's tables. Each test logs in through Screens.main, moves by
 * clicking grid cells and buttons, and then polls with TestServer.waitFor, because downloads and
 * uploads finish off the main looper. Server state is read as JSON text through reflection on
 * StubServer.tableText and counted by column, so most checks compare counts before and after an
 * action rather than fixed totals. Device state is counted with raw SQL on the app's readable
 * database. Network state is switched through the ConnectivityManager shadow to test offline
 * storage and the later upload by the connection service.
 */
package dk.brivelia.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;

import dk.brivelia.app.desktop.entity.ScribblePicture;
import dk.brivelia.app.desktop.entity.ScribbleSnapshot;
import dk.brivelia.app.desktop.service.ScribbleNetworkConnectionService;
import stubserver.StubServer;

/**
 * The scribble jobs against the server stand-in (seed stubs/server/seed/60-scribbles.json): Anna's
 * scribbles, drawing together with Bo, snapshots, and a scribble started offline.
 */
@RunWith(AppTestRunner.class)
public class ScribbleJobsTest {

    /**
     * Picture id that the drawing and snapshot tests open; it has to be listed for the logged-in
     * user, since openIntent fails without a grid position for it.
     */
    private static final int FACADE = 7001;

    private DesktopApp app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (DesktopApp) RuntimeEnvironment.getApplication();
        server = TestServer.get();
        // Granted before any screen starts, so the camera and storage permissions are already held
        // when the scribble screens open.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The scribble card shows the five-page guide once, which leads on to the scribble list. */
    @Test
    public void howToShownOnce() throws Exception {
        Main_Activity main = Screens.main();
        GridView cards = main.findViewById(R.id.GridView_projectModules);
        // The module card whose hidden id is 9 starts the guide on first use rather than the list.
        IllustrationSlider_Activity guide = Screens.open(IllustrationSlider_Activity.class, Screens.click(main, cards, 9));
        ViewPager pages = guide.findViewById(R.id.illustration_pager);
        assertEquals(5, pages.getAdapter().getCount());
        // Index 4 is the last of the five pages; idle then runs the queued main-looper work before
        // the start button is pressed.
        pages.setCurrentItem(4);
        idle();

        guide.findViewById(R.id.start_button).performClick();
        assertEquals(ScribbleList_Activity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());

        // The second time the card goes straight to the list
        assertEquals(ScribbleList_Activity.class.getName(), Screens.click(main, cards, 9).getComponent().getClassName());
    }

    /**
     * Anna's scribbles (hers and Bo's) are listed; one opens with its picture; a blank one
     * can be started; a cancelled gallery pick starts nothing.
     */
    @Test
    public void listScribbles() throws Exception {
        ScribbleList_Activity list = openScribbleList();
        GridView grid = list.findViewById(R.id.my_scribble_grid);
        // position returns -1 for a missing id, so each check confirms that picture is in the grid
        // whatever its order.
        assertTrue(position(grid, FACADE) >= 0 && position(grid, 7002) >= 0 && position(grid, 7003) >= 0);

        list.findViewById(R.id.scribble_gallery).performClick();
        Intent gallery = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A cancelled pick with null data must leave nothing started.
        shadowOf(list).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(list).getNextStartedActivity());

        list.findViewById(R.id.scribble_blank).performClick();
        Intent blank = shadowOf(list).getNextStartedActivity();
        // The default of 0 makes the check fail if the scribbleID extra is missing, rather than
        // matching by accident.
        assertEquals(-2, blank.getIntExtra("scribbleID", 0));
        assertEquals("blank", blank.getStringExtra("photoUri"));

        Intent open = openIntent(list, FACADE);
        assertEquals(Scribble_Activity.class.getName(), open.getComponent().getClassName());
        // photoUri holds a local file path, and File.length is 0 for a missing file, so this shows
        // the picture was written to the device.
        assertTrue(new File(open.getStringExtra("photoUri")).length() > 0);
    }

    /**
     * Anna draws on the facade scribble and locks it; Bo, who takes part, then gets her
     * drawing, and cannot draw while it is locked.
     */
    @Test
    public void drawTogether() throws Exception {
        ActivityController<Scribble_Activity> anna = openScribble(openScribbleList());
        // Reads the device's own table, not the server: at least two markups by scribble user 7102
        // must already be stored locally.
        assertTrue(markups("CreatedBy_ScribbleUser_ID = 7102") >= 2);

        // Taken before the stroke so the wait below expects exactly one new server row for it.
        int before = serverMarkups(FACADE);
        View canvas = anna.get().findViewById(R.id.scribble_image_view);
        draw(canvas);
        TestServer.waitFor(() -> serverMarkups(FACADE) == before + 1);
        // The newest markup is taken as the table's last element, which relies on the server
        // appending new rows at the end.
        JSONObject drawn = serverTable("scribble_markups").getJSONObject(serverTable("scribble_markups").length() - 1);
        assertEquals(7101, drawn.getInt("CreatedBy_ScribbleUser_ID"));
        assertEquals("path", drawn.getString("Command"));

        // The owner locks it from the More menu
        anna.get().findViewById(R.id.scribble_more).performClick();
        AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
        ListView options = more.findViewById(R.id.scribble_more_list_view);
        // Matches adapter item ids against the string resource id, so the More menu's adapter must
        // use those ids as item ids.
        clickItemID(options, R.string.scribble_options_lock);
        // optBoolean reads false until the Locked field is set, so this waits for the lock to
        // reach the server.
        TestServer.waitFor(() -> serverRow("scribble_pictures", FACADE).optBoolean("Locked"));
        // The first user's screen is torn down before logging in as the second, so only one
        // scribble screen is live.
        anna.pause().stop().destroy();

        TestServer.logIn("bo@vestjyskel.example", "Bo-2026");
        ScribbleList_Activity list = Robolectric.buildActivity(ScribbleList_Activity.class).setup().get();
        waitForPictures(list, 2);
        ActivityController<Scribble_Activity> bo = openScribble(list);
        // One local row with the same ID and Value shows the second device received the stroke
        // unchanged; Value is put into the SQL between quotes.
        assertEquals(1, markups("ID = " + drawn.getInt("ID") + " AND Value = '" + drawn.getString("Value") + "'"));
        View boCanvas = bo.get().findViewById(R.id.scribble_image_view);
        // The lock reaches this device asynchronously, so the canvas is polled until it is
        // disabled.
        TestServer.waitFor(() -> !boCanvas.isEnabled());
        draw(boCanvas);
        // With nothing to wait for when no upload should happen, a fixed pause gives one time to
        // appear; the count must stay at before + 1.
        Thread.sleep(300);
        assertEquals(before + 1, serverMarkups(FACADE));
        bo.pause().stop().destroy();
    }

    /**
     * A snapshot is taken of the facade scribble, opened and deleted; the popup lists the
     * seed's two snapshots and blanks up to four, and a blank opens nothing.
     */
    @Test
    public void takeOpenAndDeleteSnapshot() throws Exception {
        ActivityController<Scribble_Activity> scribble = openScribble(openScribbleList());
        int before = serverSnapshots(FACADE);
        scribble.get().findViewById(R.id.scribble_snapshots).performClick();
        TestServer.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null
                && shadowOf(app).getLatestPopupWindow().isShowing());
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        GridView snapshots = popup.findViewById(R.id.scribble_snapshots_grid);
        // The grid always has four cells: real snapshots first, then blanks, and the real count
        // must equal the server's.
        assertEquals(4, snapshots.getAdapter().getCount());
        assertEquals(before, realSnapshots(snapshots));

        // Real snapshots fill positions 0 to before - 1, so position before is the first blank;
        // with two seeded, cells 0 and 1 are real and clicking cell 2 starts nothing.
        click(snapshots, before);
        assertNull(shadowOf(scribble.get()).getNextStartedActivity());

        View take = popup.findViewById(R.id.scribble_snapshot_take);
        assertTrue(take.isEnabled());
        take.performClick();
        // Waits for both sides, since the popup grid refreshes only after the server has the new
        // row; position before then holds the new snapshot.
        TestServer.waitFor(() -> serverSnapshots(FACADE) == before + 1 && realSnapshots(snapshots) == before + 1);

        click(snapshots, before);
        TestServer.waitFor(() -> shadowOf(scribble.get()).peekNextStartedActivity() != null);
        Intent view = shadowOf(scribble.get()).getNextStartedActivity();
        assertEquals(5, view.getIntExtra("toolbar_mode", 0));
        int snapshotID = view.getIntExtra("snapshotID", 0);
        // serverRow returns null for an unknown ID, so this ties the opened snapshot to a server
        // row.
        assertTrue(serverRow("scribble_snapshots", snapshotID) != null);

        ImageView_Activity image = Screens.open(ImageView_Activity.class, view);
        // clickMenuItem returns false when the menu has no such item.
        assertTrue(shadowOf(image).clickMenuItem(R.id.delete));
        TestServer.waitFor(image::isFinishing);
        assertEquals(before, serverSnapshots(FACADE));
        scribble.pause().stop().destroy();
    }

    /**
     * A photo scribbled while offline is kept on the device; once the network is back, the
     * connection service's receiver uploads it and Anna owns a new scribble of that photo.
     */
    @Test
    public void uploadOfflineScribble() throws Exception {
        Screens.main();
        // A 320 by 240 JPEG in the app's files dir; its width is checked on the uploaded row
        // later.
        File photo = new File(app.getFilesDir(), "site-photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        int before = serverTable("scribble_pictures").length();

        setConnected(false);
        // scribbleID -1 starts a scribble of a new photo; the test expects the offline copy stored
        // under ScribblePicture ID -3.
        Intent intent = new Intent(app, Scribble_Activity.class).putExtra("photoUri", photo.getPath()).putExtra("scribbleID", -1);
        ActivityController<Scribble_Activity> offline = Robolectric.buildActivity(Scribble_Activity.class, intent).setup();
        idle();
        // Robolectric records the started service instead of running it, so the test starts it by
        // hand below.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ScribbleNetworkConnectionService.class.getName(), start.getComponent().getClassName());
        assertEquals(1, count("SELECT COUNT(*) FROM ScribblePicture WHERE ID = -3"));
        assertFalse(offline.get().findViewById(R.id.scribble_image_view).isEnabled());
        offline.pause().stop().destroy();

        // flags 0 and startId 1; the service must be created and started for the broadcasts below
        // to reach its receiver.
        Robolectric.buildService(ScribbleNetworkConnectionService.class, start).create().startCommand(0, 1);
        // A lost connection does not upload
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // idle delivers the broadcast; with no active network the server's picture count must not
        // change.
        idle();
        assertEquals(before, serverTable("scribble_pictures").length());

        setConnected(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits on the service stopping itself rather than on the table, so the upload is finished
        // before the row is read.
        TestServer.waitFor(() -> !ScribbleNetworkConnectionService.isRunning());
        assertEquals(before + 1, serverTable("scribble_pictures").length());
        // The uploaded row is at index before, right after the rows counted earlier.
        JSONObject uploaded = serverTable("scribble_pictures").getJSONObject(before);
        assertEquals("site-photo.jpg", uploaded.getString("FileName"));
        assertEquals(320, uploaded.getInt("Width"));
        // The device must hold an owner row linking user 11 to the picture under the server's new
        // ID.
        assertEquals(1, count("SELECT COUNT(*) FROM ScribbleUser WHERE ScribblePicture_ID = " + uploaded.getInt("ID") + " AND User_ID = 11 AND Owner = 1"));

        // Scribbled offline once more: the next network return uploads the new scribble only
        setConnected(false);
        // A second offline scribble; the copied intent keeps the photo path and scribbleID -1.
        Robolectric.buildActivity(Scribble_Activity.class, new Intent(intent).putExtra("scribbleID", -1)).setup().pause().stop().destroy();
        idle();
        Robolectric.buildService(ScribbleNetworkConnectionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        setConnected(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestServer.waitFor(() -> !ScribbleNetworkConnectionService.isRunning());
        // Two rows more, not three, shows the first offline scribble was not uploaded a second
        // time.
        assertEquals(before + 2, serverTable("scribble_pictures").length());
    }

    // ------------------------------------------------------------------------------------------

    /** Logs in; the scribble card shows the guide the first time, whose start button opens the list. */
    private ScribbleList_Activity openScribbleList() throws Exception {
        Main_Activity main = Screens.main();
        IllustrationSlider_Activity guide = Screens.open(IllustrationSlider_Activity.class,
                Screens.click(main, (GridView) main.findViewById(R.id.GridView_projectModules), 9));
        guide.findViewById(R.id.start_button).performClick();
        ScribbleList_Activity list = Screens.open(ScribbleList_Activity.class, shadowOf(guide).getNextStartedActivity());
        // Waits for at least three pictures, matching the three ids listScribbles checks.
        waitForPictures(list, 3);
        return list;
    }

    private static void waitForPictures(ScribbleList_Activity list, int n) throws InterruptedException {
        GridView grid = list.findViewById(R.id.my_scribble_grid);
        // Checks the adapter for null first, since the grid may have no adapter before its data
        // loads.
        TestServer.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() >= n);
    }

    /** The list opens the facade scribble once its picture is on the device; its markups are read. */
    private ActivityController<Scribble_Activity> openScribble(ScribbleList_Activity list) throws Exception {
        Intent intent = openIntent(list, FACADE);
        ActivityController<Scribble_Activity> scribble = Robolectric.buildActivity(Scribble_Activity.class, intent).setup();
        // The condition 1 = 1 counts every local markup of the facade picture; four or more shows
        // they were read.
        TestServer.waitFor(() -> markups("1 = 1") >= 4);
        return scribble;
    }

    private static Intent openIntent(ScribbleList_Activity list, int id) throws InterruptedException {
        GridView grid = list.findViewById(R.id.my_scribble_grid);
        // Fails in the click below with a bad position if the id is not in the grid.
        int position = position(grid, id);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getAdapter().getItemId(position));
        // The list starts the screen only once the picture is on the device, so it is polled with
        // peek, which leaves it for the get below.
        TestServer.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        return shadowOf(list).getNextStartedActivity();
    }

    private static int position(GridView grid, int id) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((ScribblePicture) grid.getAdapter().getItem(i)).getId() == id)
                return i;
        return -1;
    }

    /** How many of the grid's snapshots are real (not blanks). */
    private static int realSnapshots(GridView snapshots) {
        int n = 0;
        for (int i = 0; i < snapshots.getAdapter().getCount(); i++)
            if (((ScribbleSnapshot) snapshots.getAdapter().getItem(i)).getId() > 0)
                n++;
        return n;
    }

    private static void click(AdapterView<?> grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getAdapter().getItemId(position));
        // Runs the click's queued main-looper work before returning.
        idle();
    }

    private static void clickItemID(ListView list, long id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItemId(i) == id) {
                click(list, i);
                return;
            }
        // Fails when no item has the id, rather than clicking nothing.
        throw new AssertionError("no item " + id);
    }

    /** A stroke with the pen across the picture. */
    private static void draw(View canvas) {
        // One pen stroke: down at (100, 100), moves to (160, 140) and (220, 180), up at (220,
        // 180), 10 ms apart.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 160, 140, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 220, 180, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 220, 180, 0));
        idle();
    }

    /** The device's stored markups of the open scribble that match the condition. */
    private int markups(String condition) {
        return count("SELECT COUNT(*) FROM ScribbleData WHERE ScribblePicture_ID = " + FACADE + " AND " + condition);
    }

    private int count(String sql) {
        SQLiteDatabase db = app.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        try {
            // Returns -1 when the query yields no row; the cursor is closed in finally either way.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    private int serverMarkups(int pictureID) {
        return rows("scribble_markups", "ScribblePicture_ID", pictureID);
    }

    private int serverSnapshots(int pictureID) {
        return rows("scribble_snapshots", "ScribblePicture_ID", pictureID);
    }

    private int rows(String table, String column, int value) {
        JSONArray rows = serverTable(table);
        int n = 0;
        for (int i = 0; i < rows.length(); i++)
            if (rows.optJSONObject(i).optInt(column) == value)
                n++;
        return n;
    }

    /** A table of the stand-in's data, read as text: its Gson classes are not the sandbox's. */
    private JSONArray serverTable(String table) {
        try {
            // Checked reflection errors are wrapped in IllegalStateException so the waitFor
            // lambdas can call this directly.
            return new JSONArray((String) StubServer.class.getMethod("tableText", String.class).invoke(server, table));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject serverRow(String table, int id) {
        JSONArray rows = serverTable(table);
        for (int i = 0; i < rows.length(); i++)
            if (rows.optJSONObject(i).optInt("ID") == id)
                return rows.optJSONObject(i);
        // Null when no row has the ID, which takeOpenAndDeleteSnapshot relies on in its check.
        return null;
    }

    private void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; otherwise a connected Wi-Fi network is reported.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
