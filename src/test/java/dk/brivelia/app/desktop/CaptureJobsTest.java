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
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.fragments.DeficiencyBlueprintsFragment;
import dk.brivelia.app.desktop.fragments.DeficiencyChartsFragment;
import dk.brivelia.app.desktop.fragments.DeficiencyDataFragment;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.LocationMarker;
import dk.brivelia.general.camera.AndroidCamera;

import stubserver.StubServer;

/**
 * Capture (snag and self-monitoring lists) through the app's own screens,
 * against the server stand-in and its seed (stubs/server/seed/30-capture.json).
 */
@RunWith(AppTestRunner.class)
public class CaptureJobsTest {

    static final int SNAG_FOLDER = 201, SELF_FOLDER = 202, SNAG = 301, SELF = 302;
    static final int BUILDING_A = 3041, BUILDING_B = 3042, GROUND_FLOOR = 3043, FIRST_FLOOR = 3044, DRAWING = 2921;
    static final int ROOM = 3021, KITCHEN = 3045, MISSING_SKIRTING = 3203, OUTLETS = 3204, SCRATCHED_FRAME = 3202, CRACKED_TILE = 3206,
            LOOSE_SOCKET = 3201;

    private DesktopApp app;
    private SQLiteDatabase db;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (DesktopApp) RuntimeEnvironment.getApplication();
        server = TestServer.useIn(app);
        db = app.getWriteableDatabase();
        freshPictureStorage();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        settleDownloads();
    }

    /** Capture card -> capture types -> folders -> lists; a list the server no longer has goes away. */
    @Test
    public void capturePicksTypeFolderAndList() throws Exception {
        ContentValues gone = new ContentValues();
        gone.put("ID", 399);
        gone.put("Name", "Closed list");
        gone.put("Workflow", 1);
        gone.put("MobileAccess", 1);
        gone.put("Folder_ID", SNAG_FOLDER);
        gone.put("ReceivedStatus", 0);
        db.insertOrThrow("DeficiencyList", null, gone);

        Main_Activity main = Screens.main();
        DeficiencyList_Activity types = Screens.open(DeficiencyList_Activity.class, Screens.click(main, (GridView) main.findViewById(R.id.GridView_projectModules), 2));
        ListView typeRows = types.findViewById(R.id.ListView_Registrations);
        assertEquals(3, typeRows.getAdapter().getCount());

        // Snag lists: only the snag folder at the top; in it the snag list, the closed one removed
        DeficiencyList_Activity snagRoot = Screens.open(DeficiencyList_Activity.class, clickPosition(types, typeRows, 0));
        assertEquals(Arrays.asList(String.valueOf(SNAG_FOLDER)), Screens.ids(rows(snagRoot, 1)));
        DeficiencyList_Activity snagFolder = Screens.open(DeficiencyList_Activity.class, Screens.click(snagRoot, rows(snagRoot, 1), SNAG_FOLDER));
        assertEquals(Arrays.asList(String.valueOf(SNAG)), Screens.ids(rows(snagFolder, 1)));
        assertEquals(0, count("SELECT COUNT(*) FROM DeficiencyList WHERE ID = 399"));

        Intent list = Screens.click(snagFolder, rows(snagFolder, 1), SNAG);
        assertEquals(DeficiencyList_Activity.TYPE_UNDETERMINED, list.getIntExtra(DeficiencyList_Activity.EXTRA_TYPE, -1));
        assertEquals(SNAG, list.getIntExtra(DeficiencyList_Activity.EXTRA_DEFLIST_ID, -1));

        // Self-monitoring: its own folder
        DeficiencyList_Activity selfRoot = Screens.open(DeficiencyList_Activity.class, clickPosition(types, typeRows, 1));
        assertEquals(Arrays.asList(String.valueOf(SELF_FOLDER)), Screens.ids(rows(selfRoot, 1)));
    }

    /** The buildings of the snag list with their counts, a building's floors, the deficiencies of one floor. */
    @Test
    public void browsesLocationLevelsDownToTheDeficiencies() throws Exception {
        DeficiencyList_Activity buildings = listScreen(0, SNAG_FOLDER, SNAG);
        ListView rows = locations(buildings, BUILDING_A);
        // "<own>/<all> registrations" per building, as many as the server has there
        assertEquals(onServer(SNAG, "ValueDeficiencyListFieldList_ID_0", BUILDING_A), shownCount(row(rows, BUILDING_A)));
        assertEquals(onServer(SNAG, "ValueDeficiencyListFieldList_ID_0", BUILDING_B), shownCount(row(rows, BUILDING_B)));

        DeficiencyList_Activity floors = Screens.open(DeficiencyList_Activity.class, clickLocation(buildings, rows, BUILDING_A));
        ListView floorRows = locations(floors, GROUND_FLOOR);
        assertNotNull(row(floorRows, FIRST_FLOOR));

        DeficiencyList_Activity deficiencies = Screens.open(DeficiencyList_Activity.class, clickLocation(floors, floorRows, GROUND_FLOOR));
        TestServer.waitFor(() -> deficiencyRow(deficiencies, LOOSE_SOCKET) != null);
        assertNull(deficiencyRow(deficiencies, SCRATCHED_FRAME));
    }

    /** The drawing's tiles unpacked from the server's archive; the drawing opens with the markers of its location. */
    @Test
    public void blueprintOpensTheDrawingWithItsMarkers() throws Exception {
        DeficiencyList_Activity screen = listScreen(0, SNAG_FOLDER, SNAG);
        locations(screen, BUILDING_A);
        String dir = Storage.getRootFolder(app).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" + SNAG + "/";
        // 1024 x 768 in 512-pixel tiles: 2 x 2 at full size, 1 at half size
        for (String tile : new String[]{"x_1_0_0.jpg", "x_1_0_1.jpg", "x_1_1_0.jpg", "x_1_1_1.jpg", "x_2_0_0.jpg"})
            TestServer.waitFor(() -> new File(dir + DRAWING + "_zip/" + tile).exists());
        TestServer.waitFor(() -> !new File(dir + DRAWING + ".zip").exists());

        screen.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView[] drawings = new ListView[1];
        TestServer.waitFor(() -> (drawings[0] = pageRows(screen, DeficiencyBlueprintsFragment.class)) != null);
        assertEquals(1, drawings[0].getAdapter().getCount());
        Intent intent = clickPosition(screen, drawings[0], 0);
        assertEquals(DRAWING, intent.getIntExtra("locationPictureFilesIDParameter", 0));

        ActivityController<TileViewActivity> tiles = Robolectric.buildActivity(TileViewActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle state = new Bundle();
        tiles.saveInstanceState(state);
        List<LocationMarker> markers = state.getParcelableArrayList("markers");
        LocationMarker marker = null;
        for (LocationMarker m : markers)
            if (m.getDeficiencyID() == 3201)
                marker = m;
        assertNotNull(marker);
        assertEquals(300, marker.getLocation().x);
        assertEquals(200, marker.getLocation().y);
    }

    /** The charts tab of a snag list shows the server's summary page of the list. */
    @Test
    public void chartsShowTheServersSummary() throws Exception {
        DeficiencyList_Activity screen = listScreen(0, SNAG_FOLDER, SNAG);
        locations(screen, BUILDING_A);
        screen.getSupportActionBar().setSelectedNavigationItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        WebView charts = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof DeficiencyChartsFragment && f.getView() != null)
                charts = f.getView().findViewById(R.id.chartsWebView);
        assertNotNull(charts);
        String url = shadowOf(charts).getLastLoadedUrl();
        assertTrue(url, url.contains("cmd=mobile.deficiencylist.summary") && url.contains("list_id=" + SNAG));

        HttpsURLConnection page = (HttpsURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("Snag list - Havnehuset"));
        assertTrue(html.contains("<th class=\"count\">" + onServer(SNAG, "DeficiencyList_ID", SNAG) + "</th>"));
    }

    /**
     * The user's filter from the server narrows the deficiency list; a new filter is saved on
     * the server and deleted there again.
     */
    @Test
    public void filtersAreChosenCreatedAndDeleted() throws Exception {
        DeficiencyList_Activity buildings = listScreen(0, SNAG_FOLDER, SNAG);
        ActivityController<DeficiencyList_Activity> allController = Robolectric.buildActivity(DeficiencyList_Activity.class,
                clickLocation(buildings, locations(buildings, BUILDING_A), -1)).setup();
        DeficiencyList_Activity all = allController.get();
        // The list's rows reach the page once it exists: as when the screen comes back
        shadowOf(Looper.getMainLooper()).idle();
        allController.pause().stop().restart().start().resume();
        TestServer.waitFor(() -> deficiencyRow(all, 3201) != null && deficiencyRow(all, SCRATCHED_FRAME) != null);

        // The filters screen lists the server's "Awaiting" filter; choosing it leaves the awaiting deficiency only
        all.onMenuItemClick(new RoboMenuItem(R.id.deficiencylist_filter));
        ShadowActivity.IntentForResult pick = shadowOf(all).getNextStartedActivityForResult();
        ActivityController<DeficiencyListFilters_Activity> filtersController = Robolectric.buildActivity(DeficiencyListFilters_Activity.class, pick.intent).setup();
        DeficiencyListFilters_Activity filters = filtersController.get();
        ListView filterRows = filters.findViewById(R.id.ListView_DeficiencyFilters);
        int awaiting = filterPosition(filterRows, "Awaiting");
        filterRows.performItemClick(filterRows.getAdapter().getView(awaiting, null, filterRows), awaiting, awaiting);
        filters.onBackPressed();
        shadowOf(all).receiveResult(pick.intent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        allController.pause().stop().restart().start().resume();
        TestServer.waitFor(() -> deficiencyRow(all, 3201) != null && deficiencyRow(all, SCRATCHED_FRAME) == null);

        // A new filter is saved on the server for this user and listed
        ActivityController<DeficiencyListFilters_Activity> again = Robolectric.buildActivity(DeficiencyListFilters_Activity.class, pick.intent).setup();
        DeficiencyListFilters_Activity list = again.get();
        shadowOf(list).clickMenuItem(R.id.add_filter);
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        DeficiencyListFilterDetails_Activity details = Robolectric.buildActivity(DeficiencyListFilterDetails_Activity.class, add.intent).setup().get();
        int before = ownFilters(SNAG).size();
        shadowOf(details).clickMenuItem(R.id.save_filter);
        TestServer.waitFor(details::isFinishing);
        List<JSONObject> mine = ownFilters(SNAG);
        assertEquals(before + 1, mine.size());
        String name = mine.get(mine.size() - 1).getString("Name");
        shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, null);
        ListView rows = list.findViewById(R.id.ListView_DeficiencyFilters);
        int created = filterPosition(rows, name);

        // Deleted through its context menu: gone from the server's filters and from the screen
        assertTrue(rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(created, null, rows), created, created));
        chooseItem(list, "ContextDialogFilter", 1);
        TestServer.waitFor(() -> ownFilters(SNAG).size() == before);
        TestServer.waitFor(() -> filterPosition(rows, name) < 0);

        // Offline, a new filter with a criterion (the description field's text) is kept on the device
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(list).clickMenuItem(R.id.add_filter);
        DeficiencyListFilterDetails_Activity offline = Robolectric.buildActivity(DeficiencyListFilterDetails_Activity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        ((ListView) offline.findViewById(R.id.DeficiencyFilterEditor_Fields)).performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment criterion = (DialogFragment) offline.getSupportFragmentManager().findFragmentByTag("DialogFilterEdit");
        ((EditText) criterion.getDialog().findViewById(R.id.generalEdit)).setText("skirting");
        confirm(offline, "DialogFilterEdit");
        shadowOf(offline).clickMenuItem(R.id.save_filter);
        assertTrue(offline.isFinishing());
        assertEquals(1, count("SELECT COUNT(*) FROM DeficiencyFilterItem WHERE Value = 'skirting'"));
    }

    /**
     * A deficiency registered in the self-monitoring list's form is uploaded with "send"
     * and comes back from the server; another user's new option in between makes the definitions
     * outdated, which the upload catches up with.
     */
    @Test
    public void newDeficiencyIsUploadedEvenAfterTheDefinitionsChanged() throws Exception {
        DeficiencyList_Activity rooms = listScreen(1, SELF_FOLDER, SELF);
        ActivityController<DeficiencyList_Activity> kitchenController = Robolectric.buildActivity(DeficiencyList_Activity.class,
                clickLocation(rooms, locations(rooms, KITCHEN), KITCHEN)).setup();
        DeficiencyList_Activity kitchen = kitchenController.get();
        TestServer.waitFor(() -> deficiencyRow(kitchen, OUTLETS) != null);

        // The form, as "add" opens it
        kitchen.onMenuItemClick(new RoboMenuItem(R.id.deficiencylist_add));
        DeficiencyListNewDeficiency_Activity form = Robolectric.buildActivity(DeficiencyListNewDeficiency_Activity.class,
                shadowOf(kitchen).getNextStartedActivity()).setup().get();
        ListView fields = form.findViewById(R.id.general_single_item_list);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) fields.getAdapter().getView(2, null, fields).findViewById(R.id.photolist_single_reg_edit)).setText("Sockets in the island");
        shadowOf(form).clickMenuItem(R.id.save);
        assertTrue(form.isFinishing());
        kitchenController.pause().stop().restart().start().resume();
        TestServer.waitFor(() -> deficiencyRow(kitchen, -1) != null || unsynced(SELF) == 1);
        assertEquals(1, unsynced(SELF));

        // Meanwhile another user adds an option to the list: the app's definitions are outdated
        anotherUserAddsAnOption(SELF, ROOM, "Hallway");

        // Send
        kitchen.onMenuItemClick(new RoboMenuItem(R.id.deficiencylist_send));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent details = shadowOf(kitchen).getNextStartedActivity();
        assertEquals(DeficiencyListSynchronizationDetails_Activity.class.getName(), details.getComponent().getClassName());
        TestServer.waitFor(() -> unsynced(SELF) == 0);

        JSONObject uploaded = null;
        for (JSONObject d : serverRows("dl_deficiencies"))
            if ("Sockets in the island".equals(d.optString("ValueText_0")))
                uploaded = d;
        assertNotNull(uploaded);
        assertEquals(SELF, uploaded.getInt("DeficiencyList_ID"));
        assertEquals(KITCHEN, uploaded.getInt("ValueDeficiencyListFieldList_ID_0"));
        int id = uploaded.getInt("ID");
        // Back from the server under its ID, and the new option with it
        TestServer.waitFor(() -> count("SELECT COUNT(*) FROM Deficiency WHERE ID = " + id + " AND SynchronizationStatus = 1") == 1);
        assertEquals(1, count("SELECT COUNT(*) FROM DeficiencyListFieldList WHERE Text = 'Hallway' AND DeficiencyField_ID = " + ROOM));
    }

    /**
     * A status change made from the list (the status screen a row's swipe opens) is queued
     * locally with its comment, and "send" puts it on the server with a status log entry; a swipe
     * to a status the deficiency can't reach yet is refused.
     */
    @Test
    public void quickStatusChangeIsQueuedAndSent() throws Exception {
        DeficiencyList_Activity all = allDeficiencies();
        // Forward needs the responsible group, which the deficiency doesn't have yet: refused
        assertNull(swipe(all, MISSING_SKIRTING, true));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.capture_warning_set_value)));
        assertFalse(TB_Deficiency.isUnsynced(db, MISSING_SKIRTING));

        // Backward on an open one: closed
        int before = serverDeficiency(CRACKED_TILE).getInt("Status");
        assertEquals(3, changeStatus(all, CRACKED_TILE, false, "Tile replaced"));
        assertTrue(TB_Deficiency.isUnsynced(db, CRACKED_TILE));

        all.onMenuItemClick(new RoboMenuItem(R.id.deficiencylist_send));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> unsynced(SNAG) == 0);
        JSONObject onServer = serverDeficiency(CRACKED_TILE);
        assertEquals(3, onServer.getInt("Status"));
        assertEquals(before, onServer.getInt("PreviousStatus"));
        boolean logged = false;
        for (JSONObject log : serverRows("dl_status_logs"))
            logged |= log.getInt("Deficiency_ID") == CRACKED_TILE && log.getInt("Status") == 3 && "Tile replaced".equals(log.getString("Comment"));
        assertTrue(logged);
    }

    /** The status screen a row's swipe opens: a comment typed and deleted again is returned empty. */
    @Test
    public void deletedStatusCommentIsReturnedEmpty() throws Exception {
        ShadowActivity.IntentForResult statusScreen = swipe(allDeficiencies(), LOOSE_SOCKET, false);
        // The screen shows when its spinner selects in the layout pass, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            DeficiencyStatusChangeActivity screen = Robolectric.buildActivity(DeficiencyStatusChangeActivity.class, statusScreen.intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            EditText comment = ((ListView) screen.findViewById(R.id.statusChangeList)).getChildAt(2).findViewById(R.id.statusComment);
            comment.setText("Tile replaced");
            comment.setText("");
            shadowOf(screen).clickMenuItem(R.id.save);
            assertEquals("", shadowOf(screen).getResultIntent().getBundleExtra("data").getString("statusCommentParameter"));
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    /** The list's picture taken with the camera goes to the server and shows; "remove" takes it away; a cancelled camera sends nothing. */
    @Test
    public void listPictureIsChangedAndRemoved() throws Exception {
        DeficiencyList_Activity lists = snagLists();
        ListView rows = rows(lists, 1);
        int before = listImage(SNAG);

        longClick(lists, rows, SNAG);
        chooseItem(lists, "ContextDialogDeficiencyList", 0);
        chooseItem(lists, "ContextDialogDeficiencyListImageUpdate", 0);
        ShadowActivity.IntentForResult camera = shadowOf(lists).getNextStartedActivityForResult();
        shadowOf(lists).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, listImage(SNAG));

        longClick(lists, rows, SNAG);
        chooseItem(lists, "ContextDialogDeficiencyList", 0);
        chooseItem(lists, "ContextDialogDeficiencyListImageUpdate", 0);
        camera = shadowOf(lists).getNextStartedActivityForResult();
        writeJpeg(new File(AndroidCamera.getPhotoUri(lists).getPath()));
        shadowOf(lists).receiveResult(camera.intent, Activity.RESULT_OK, null);
        TestServer.waitFor(() -> listImage(SNAG) != before && listImage(SNAG) != 0);
        int image = listImage(SNAG);
        TestServer.waitFor(() -> count("SELECT COUNT(*) FROM DeficiencyList WHERE ID = " + SNAG + " AND Image_ID = " + image) == 1);

        longClick(lists, rows, SNAG);
        chooseItem(lists, "ContextDialogDeficiencyList", 0);
        chooseItem(lists, "ContextDialogDeficiencyListImageUpdate", 2);
        TestServer.waitFor(() -> listImage(SNAG) == 0);
        TestServer.waitFor(() -> count("SELECT COUNT(*) FROM DeficiencyList WHERE ID = " + SNAG + " AND Image_ID = 0") == 1);
    }

    /** The list's unsent changes are zipped and sent to the server from the list's context menu. */
    @Test
    public void unsentDataIsExported() throws Exception {
        DeficiencyList_Activity all = allDeficiencies();
        changeStatus(all, MISSING_SKIRTING, false, "Wrong material");
        DeficiencyList_Activity lists = snagLists();
        int exports = serverRows("dl_exports").size();

        longClick(lists, rows(lists, 1), SNAG);
        chooseItem(lists, "ContextDialogDeficiencyList", 1);
        confirm(lists, "DialogDeficiencyExportData");
        TestServer.waitFor(() -> serverRows("dl_exports").size() == exports + 1);
        JSONObject export = serverRows("dl_exports").get(exports);
        assertEquals(SNAG, export.getInt("DeficiencyList_ID"));
        assertTrue(export.getInt("Size") > 0);
    }

    /** A location's pictures for offline use: the sizes from the server, then the full-size pictures and status pictures. */
    @Test
    public void locationPicturesAreDownloadedForOfflineUse() throws Exception {
        DeficiencyList_Activity buildings = listScreen(0, SNAG_FOLDER, SNAG);
        ListView rows = locations(buildings, BUILDING_A);
        View row = row(rows, BUILDING_A);
        int position = 0;
        while (rows.getAdapter().getItemId(position) != BUILDING_A)
            position++;
        rows.getOnItemLongClickListener().onItemLongClick(rows, row, position, BUILDING_A);
        chooseItem(buildings, "DialogDownloadPicturesOffline", 0);
        TestServer.waitFor(() -> buildings.getSupportFragmentManager().findFragmentByTag("DialogDownloadPicturesOfflineOptions") != null);
        chooseItem(buildings, "DialogDownloadPicturesOfflineOptions", 0);

        PictureStorageManager pictures = PictureStorageManager.getInstance(app);
        for (int filesId : new int[]{2931, 2932, 2933})
            TestServer.waitFor(() -> new File(pictures.getFullFileName(String.valueOf(SNAG), filesId, PictureStorageManager.PICTURE_TYPE_DEFICIENCYLIST_FULL)).exists());
        TestServer.waitFor(() -> new File(pictures.getFullFileName(String.valueOf(SNAG), 2941, PictureStorageManager.PICTURE_TYPE_STATUS_LOG_LARGE)).exists());
        // Building B's file is not part of it
        assertFalse(new File(Storage.getRootFolder(app).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/"
                + SNAG + "/2934.pdf").exists());
    }

    /** The deficiencies in one order and the other; a search by number keeps the matching ones, or none. */
    @Test
    public void deficienciesAreSortedAndSearched() throws Exception {
        DeficiencyList_Activity all = allDeficiencies();
        List<Integer> shown = shownIds(all);
        assertTrue(shown.indexOf(3201) < shown.indexOf(SCRATCHED_FRAME) && shown.indexOf(SCRATCHED_FRAME) < shown.indexOf(MISSING_SKIRTING));

        all.onMenuItemClick(new RoboMenuItem(R.id.deficiencylist_sort));
        TestServer.waitFor(() -> {
            List<Integer> now = shownIds(all);
            return now.size() == shown.size() && now.indexOf(MISSING_SKIRTING) < now.indexOf(SCRATCHED_FRAME) && now.indexOf(SCRATCHED_FRAME) < now.indexOf(3201);
        });

        SearchView search = (SearchView) shadowOf(all).getOptionsMenu().findItem(R.id.deficiencylist_search).getActionView();
        search.setQuery("3", false);
        TestServer.waitFor(() -> shownIds(all).contains(MISSING_SKIRTING) && !shownIds(all).contains(3201) && !shownIds(all).contains(SCRATCHED_FRAME));
        search.setQuery("999", false);
        TestServer.waitFor(() -> shownIds(all).isEmpty());
    }

    /** A picture in a deficiency's row opens the gallery once the full-size pictures are fetched from the server; a double tap zooms it. */
    @Test
    public void rowPicturesOpenInTheGallery() throws Exception {
        DeficiencyList_Activity all = allDeficiencies();
        View[] picture = new View[1];
        TestServer.waitFor(() -> (picture[0] = sliderItem(deficiencyRow(all, 3201))) != null);
        ((View.OnClickListener) deficiencyRow(all, 3201).findViewById(R.id.image_slider)).onClick(picture[0]);
        TestServer.waitFor(() -> shadowOf(all).peekNextStartedActivity() != null);
        Intent gallery = shadowOf(all).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(Arrays.asList("2931", "2932"), Arrays.asList(gallery.getStringArrayExtra("content")));
        PictureStorageManager pictures = PictureStorageManager.getInstance(app);
        for (int filesId : new int[]{2931, 2932})
            assertTrue(new File(pictures.getFullFileName(String.valueOf(SNAG), filesId, PictureStorageManager.PICTURE_TYPE_DEFICIENCYLIST_FULL)).exists());
        GalleryActivity shown = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        dk.brivelia.general.gallery.TouchView zoom = shown.findViewById(R.id.gallery_touch_view);
        assertNotNull(zoom.getDrawable());
        float fitted = zoom.getScale();
        long now = android.os.SystemClock.uptimeMillis();
        for (long t : new long[]{now, now + 100}) {
            zoom.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
            zoom.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 50, 50, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(zoom.getScale() > 2 * fitted);
    }

    /**
     * The status changed in a snag's form (the status screen its status field opens) is saved
     * with the form and sent with its comment.
     */
    @Test
    public void statusChangedInTheFormIsSent() throws Exception {
        DeficiencyList_Activity buildings = listScreen(0, SNAG_FOLDER, SNAG);
        locations(buildings, BUILDING_A);
        DeficiencyListNewDeficiency_Activity form = editForm(SNAG, SCRATCHED_FRAME);
        ListView fields = form.findViewById(R.id.general_single_item_list);
        View spinner = fieldRow(fields, "Status").findViewById(R.id.photolist_single_reg_spinner);
        long now = android.os.SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowActivity.IntentForResult statusScreen = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(DeficiencyStatusChangeActivity.class.getName(), statusScreen.intent.getComponent().getClassName());
        // What the status screen's "save" answers (its spinner can't be shown under Robolectric, see changeStatus)
        Bundle saved = new Bundle();
        saved.putInt("deficiencyIDParameter", SCRATCHED_FRAME);
        saved.putInt("statusParameter", 3);
        saved.putString("statusCommentParameter", "Repainted, approved");
        shadowOf(form).receiveResult(statusScreen.intent, Activity.RESULT_OK, new Intent().putExtra("data", saved));
        shadowOf(form).clickMenuItem(R.id.save);
        assertTrue(form.isFinishing());
        assertTrue(TB_Deficiency.isUnsynced(db, SCRATCHED_FRAME));

        send(buildings, SNAG);
        assertEquals(3, serverDeficiency(SCRATCHED_FRAME).getInt("Status"));
        boolean logged = false;
        for (JSONObject log : serverRows("dl_status_logs"))
            logged |= log.getInt("Deficiency_ID") == SCRATCHED_FRAME && log.getInt("Status") == 3 && "Repainted, approved".equals(log.getString("Comment"));
        assertTrue(logged);
    }

    /**
     * The form's field that scrolls out of sight gives up the focus as its row goes to the scrap
     * heap (RecyclerListener), so typing doesn't go on in a hidden row.
     */
    @Test
    public void fieldScrolledOutOfTheFormLosesTheFocus() throws Exception {
        locations(listScreen(0, SNAG_FOLDER, SNAG), BUILDING_A);
        ListView fields = editForm(SNAG, SCRATCHED_FRAME).findViewById(R.id.general_single_item_list);
        View typing = null;
        for (int i = fields.getChildCount() - 1; i >= 0; i--) {
            View edit = fields.getChildAt(i).findViewById(R.id.photolist_single_reg_edit);
            if (edit != null && edit.isShown())
                typing = edit;
        }
        assertTrue(typing.requestFocus());
        fields.scrollListBy(fields.getHeight());
        assertFalse(typing.isAttachedToWindow());
        assertFalse(typing.hasFocus());
    }

    /** A scanned code goes into the form's barcode field, is saved and sent; a cancelled scan leaves the field empty. */
    @Test
    public void scannedCodeIsSavedAndSent() throws Exception {
        DeficiencyList_Activity rooms = listScreen(1, SELF_FOLDER, SELF);
        locations(rooms, KITCHEN);
        DeficiencyListNewDeficiency_Activity form = editForm(SELF, OUTLETS);
        ListView fields = form.findViewById(R.id.general_single_item_list);

        fieldRow(fields, "Tag").findViewById(R.id.photolist_single_reg_barcode_scan).performClick();
        ShadowActivity.IntentForResult cancelled = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);

        fieldRow(fields, "Tag").findViewById(R.id.photolist_single_reg_barcode_scan).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(form).getNextStartedActivityForResult();
        assertNotNull(scanner);
        Intent scanned = new Intent().putExtra("SCAN_RESULT", "https://example.org/HH/KITCHEN-07").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(form).receiveResult(scanner.intent, Activity.RESULT_OK, scanned);
        // The scanned address opens as it was scanned
        fieldRow(fields, "Tag").findViewById(R.id.photolist_single_reg_barcode_edit).performClick();
        assertEquals("https://example.org/HH/KITCHEN-07", shadowOf(form).getNextStartedActivity().getDataString());
        shadowOf(form).clickMenuItem(R.id.save);
        assertTrue(form.isFinishing());
        assertEquals("QR_CODE-!-https://example.org/HH/KITCHEN-07", TB_Deficiency.getDeficiencyValue(db, "ValueBarcode_0", OUTLETS));

        send(rooms, SELF);
        assertEquals("QR_CODE-!-https://example.org/HH/KITCHEN-07", serverDeficiency(OUTLETS).getString("ValueBarcode_0"));
    }

    /**
     * A photo opened for markup (as a deficiency form's picture opens it) is saved as a new
     * picture handed back through the shared preferences; "cancel" hands back nothing.
     */
    @Test
    public void photoIsMarkedUpAndSaved() throws Exception {
        File photo = new File(Storage.getRootFolder(app).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/"
                + SNAG + "/-7.full.jpg");
        writeJpeg(photo);
        Intent markup = new Intent(app, Capture_Activity.class).putExtra("deficiencyListID", SNAG).putExtra("toolbar_mode", 1)
                .putExtra("editable", true).putExtra("photoUri", photo.getPath());
        android.content.SharedPreferences prefs = app.getSharedPreferences("GenericListPreferences", Context.MODE_PRIVATE);

        Capture_Activity cancelled = Robolectric.buildActivity(Capture_Activity.class, markup).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        cancelled.findViewById(R.id.capture_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertFalse(prefs.contains("imageUri"));

        Capture_Activity capture = Robolectric.buildActivity(Capture_Activity.class, markup).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View surface = capture.findViewById(R.id.capture_image_view);
        long now = android.os.SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        surface.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_MOVE, 40, 30, 0));
        surface.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, 40, 30, 0));
        capture.findViewById(R.id.capture_ok).performClick();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertTrue(prefs.getBoolean("updated", false));
        assertFalse(prefs.getBoolean("deleted", true));
        assertTrue(prefs.getString("oldUri", "").endsWith(photo.getPath()));
        File saved = new File(android.net.Uri.parse(prefs.getString("imageUri", null)).getPath());
        assertTrue(saved.exists() && saved.length() > 0);
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * The app's picture store is a singleton that keeps the first test's application and its
     * folders, and its download queue is static: both start afresh for each test.
     */
    static void freshPictureStorage() throws Exception {
        java.lang.reflect.Field instance = PictureStorageManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        queue().set(null, null);
    }

    /**
     * Lets the test's background work and queued picture downloads finish (at most 10 s), so none
     * of it runs into the next test with this test's application.
     */
    static void settleDownloads() throws Exception {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            List<?> tasks = (List<?>) queue().get(null);
            boolean idle = (tasks == null || tasks.isEmpty()) && pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(20);
        }
    }

    private static java.lang.reflect.Field queue() throws Exception {
        java.lang.reflect.Field tasks = Class.forName(PictureStorageManager.class.getName() + "$PictureDownloader").getDeclaredField("tasks");
        tasks.setAccessible(true);
        return tasks;
    }

    /** The snag folder's lists, as the app opens them. */
    static DeficiencyList_Activity snagLists() throws Exception {
        Main_Activity main = Screens.main();
        DeficiencyList_Activity types = Screens.open(DeficiencyList_Activity.class, Screens.click(main, (GridView) main.findViewById(R.id.GridView_projectModules), 2));
        DeficiencyList_Activity root = Screens.open(DeficiencyList_Activity.class, clickPosition(types, types.findViewById(R.id.ListView_Registrations), 0));
        DeficiencyList_Activity lists = Screens.open(DeficiencyList_Activity.class, Screens.click(root, rows(root, 1), SNAG_FOLDER));
        rows(lists, 1);
        return lists;
    }

    /** All deficiencies of the snag list: its buildings' "all" row. */
    private DeficiencyList_Activity allDeficiencies() throws Exception {
        DeficiencyList_Activity buildings = listScreen(0, SNAG_FOLDER, SNAG);
        ActivityController<DeficiencyList_Activity> controller = Robolectric.buildActivity(DeficiencyList_Activity.class,
                clickLocation(buildings, locations(buildings, BUILDING_A), -1)).setup();
        // The list's rows reach the page once it exists: as when the screen comes back
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().restart().start().resume();
        DeficiencyList_Activity all = controller.get();
        TestServer.waitFor(() -> deficiencyRow(all, MISSING_SKIRTING) != null);
        return all;
    }

    /**
     * Swipes the deficiency's row on the data page to the right (forward) or to the left, and answers
     * the status screen the swipe opens (CursorAdapterDeficiencyListDeficiency.openStatusEditActivity)
     * with the status it was opened for and the comment, as its "save" does. (Robolectric's spinner
     * calls its listener while the screen's list is still being laid out, so the screen itself can't
     * be shown here.) The new status.
     */
    private int changeStatus(DeficiencyList_Activity list, int deficiency, boolean forward, String comment) throws Exception {
        ShadowActivity.IntentForResult statusScreen = swipe(list, deficiency, forward);
        assertEquals(DeficiencyStatusChangeActivity.class.getName(), statusScreen.intent.getComponent().getClassName());
        assertEquals(DeficiencyList_Activity.DEFICIENCY_STATUS_CHANGE_SWIPE, statusScreen.requestCode);
        Bundle data = statusScreen.intent.getBundleExtra("data");
        assertEquals(deficiency, data.getInt("deficiencyIDParameter"));
        int status = data.getInt("statusParameter");
        Bundle saved = new Bundle();
        saved.putInt("deficiencyIDParameter", deficiency);
        saved.putInt("statusParameter", status);
        saved.putString("statusCommentParameter", comment);
        shadowOf(list).receiveResult(statusScreen.intent, Activity.RESULT_OK, new Intent().putExtra("data", saved));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(status, ((dk.brivelia.app.desktop.database.entity.Deficiency) new dk.brivelia.app.desktop.database.entity.Deficiency(db).get(deficiency)).getStatus());
        return status;
    }

    /** Drags the deficiency's shown row three quarters of its width; the screen started then, or null. */
    static ShadowActivity.IntentForResult swipe(DeficiencyList_Activity list, int deficiency, boolean forward) throws Exception {
        View[] row = new View[1];
        ListView rows = dataRows(list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (String.valueOf(deficiency).equals(Screens.text(rows.getAdapter().getView(i, null, rows), R.id.GeneralListItem_Id)))
                rows.setSelection(i);
        TestServer.waitFor(() -> (row[0] = shownRow(list, deficiency)) != null && row[0].getWidth() > 0);
        View holder = row[0].findViewById(R.id.photolist_container_super_holder);
        // Only what the swipe starts is looked at
        while (shadowOf(list).getNextStartedActivityForResult() != null) ;
        float left = holder.getWidth() / 8f, right = holder.getWidth() * 7 / 8f, from = forward ? left : right, to = forward ? right : left;
        long now = android.os.SystemClock.uptimeMillis();
        holder.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, from, 20, 0));
        holder.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_MOVE, (from + to) / 2, 20, 0));
        holder.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 200, android.view.MotionEvent.ACTION_UP, to, 20, 0));
        // The row slides out before the status screen opens
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return shadowOf(list).getNextStartedActivityForResult();
    }

    /** The deficiency's row as the data page's list shows it, or null. */
    private static View shownRow(DeficiencyList_Activity screen, int deficiency) {
        ListView rows = dataRows(screen);
        for (int i = 0; rows != null && i < rows.getChildCount(); i++)
            if (String.valueOf(deficiency).equals(Screens.text(rows.getChildAt(i), R.id.GeneralListItem_Id)))
                return rows.getChildAt(i);
        return null;
    }

    /** The ids of the deficiencies shown on the data page, in order. */
    static List<Integer> shownIds(DeficiencyList_Activity screen) {
        List<Integer> ids = new ArrayList<>();
        ListView rows = dataRows(screen);
        if (rows != null)
            for (int i = 0; i < rows.getAdapter().getCount(); i++)
                ids.add(Integer.valueOf(Screens.text(rows.getAdapter().getView(i, null, rows), R.id.GeneralListItem_Id)));
        return ids;
    }

    /** The position label of the first picture of a deficiency row's slider (what its click reads), or null. */
    static View sliderItem(View row) {
        View slider = row == null ? null : row.findViewById(R.id.image_slider);
        return slider == null ? null : slider.findViewById(R.id.image_slider_extra);
    }

    /** The deficiency's form, as its screen's "edit" opens it. */
    private DeficiencyListNewDeficiency_Activity editForm(int list, int deficiency) {
        Intent intent = new Intent(app, DeficiencyListNewDeficiency_Activity.class).putExtra("deficiencyListID", list)
                .putExtra("deficiencyID", deficiency).putExtra("mode", DeficiencyList_Activity.EDIT_DEFICIENCY)
                .putParcelableArrayListExtra("history", new dk.brivelia.general.LocationHistory()).putExtra("user_role", 0);
        DeficiencyListNewDeficiency_Activity form = Robolectric.buildActivity(DeficiencyListNewDeficiency_Activity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    /** The form's row of the field with the name. */
    static View fieldRow(ListView fields, String name) {
        for (int i = 0; i < fields.getAdapter().getCount(); i++) {
            View row = fields.getAdapter().getView(i, null, fields);
            StringBuilder texts = new StringBuilder();
            collectTexts(row, texts);
            if (texts.toString().toUpperCase().contains(name.toUpperCase()))
                return row;
        }
        throw new AssertionError("No field " + name);
    }

    private static void collectTexts(View view, StringBuilder all) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            all.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), all);
    }

    /** "Send" on the list's screen, confirmed; back when nothing of the list waits any more. */
    private void send(DeficiencyList_Activity screen, int list) throws Exception {
        screen.onMenuItemClick(new RoboMenuItem(R.id.deficiencylist_send));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> unsynced(list) == 0);
    }

    private JSONObject serverDeficiency(int id) {
        for (JSONObject d : serverRows("dl_deficiencies"))
            if (d.optInt("ID") == id)
                return d;
        throw new AssertionError("No deficiency " + id + " on the server");
    }

    static void longClick(DeficiencyList_Activity screen, ListView rows, int id) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (String.valueOf(id).equals(Screens.text(row, R.id.GeneralListItem_Id))) {
                rows.getOnItemLongClickListener().onItemLongClick(rows, row, i, rows.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No row " + id);
    }

    static void writeJpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The list's picture on the server. */
    private int listImage(int list) {
        try {
            for (JSONObject l : serverRows("dl_lists"))
                if (l.getInt("ID") == list)
                    return l.getInt("Image_ID");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return -1;
    }

    /** The list's screen as the app opens it: main screen, capture card, capture type, folder, list; its values synchronized. */
    static DeficiencyList_Activity listScreen(int typePosition, int folder, int list) throws Exception {
        Main_Activity main = Screens.main();
        DeficiencyList_Activity types = Screens.open(DeficiencyList_Activity.class, Screens.click(main, (GridView) main.findViewById(R.id.GridView_projectModules), 2));
        DeficiencyList_Activity root = Screens.open(DeficiencyList_Activity.class, clickPosition(types, types.findViewById(R.id.ListView_Registrations), typePosition));
        DeficiencyList_Activity lists = Screens.open(DeficiencyList_Activity.class, Screens.click(root, rows(root, 1), folder));
        return Screens.open(DeficiencyList_Activity.class, Screens.click(lists, rows(lists, 1), list));
    }

    /** The location rows of the data page once the option is among them. */
    static ListView locations(DeficiencyList_Activity screen, int option) throws InterruptedException {
        ListView[] rows = new ListView[1];
        TestServer.waitFor(() -> (rows[0] = dataRows(screen)) != null && row(rows[0], option) != null);
        return rows[0];
    }

    /** The data page's list. */
    static ListView dataRows(DeficiencyList_Activity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof DeficiencyDataFragment && f.getView() != null) {
                ListView rows = f.getView().findViewById(R.id.listView);
                if (rows.getAdapter() != null)
                    return rows;
            }
        return null;
    }

    /** The position of the filter row with the name, or -1. */
    static int filterPosition(ListView rows, String name) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (name.equals(Screens.text(rows.getAdapter().getView(i, null, rows), R.id.FilterListItem_Title)))
                return i;
        return -1;
    }

    /** Taps the positive button of the dialog shown under the tag. */
    static void confirm(androidx.fragment.app.FragmentActivity screen, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item of the list dialog shown under the tag. */
    static void chooseItem(androidx.fragment.app.FragmentActivity screen, String tag, int index) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ListView items = ((AlertDialog) dialog.getDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the page's fragment once it has an adapter, or null. */
    static ListView pageRows(DeficiencyList_Activity screen, Class<? extends Fragment> page) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (page.isInstance(f) && f.getView() != null) {
                ListView rows = f.getView().findViewById(R.id.listView);
                if (rows.getAdapter() != null && rows.getAdapter().getCount() > 0)
                    return rows;
            }
        return null;
    }

    /** The location row of the option, or null. */
    static View row(ListView rows, int option) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (String.valueOf(option).equals(Screens.text(row, R.id.GeneralListItem_MetaOptionValue)))
                return row;
        }
        return null;
    }

    static Intent clickLocation(DeficiencyList_Activity screen, ListView rows, int option) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (rows.getAdapter().getItemId(i) == option) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, option);
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(screen).getNextStartedActivity();
            }
        throw new AssertionError("No location " + option);
    }

    /** The deficiency's row on the data page, or null while it is not shown. */
    static View deficiencyRow(DeficiencyList_Activity screen, int deficiency) {
        ListView rows = dataRows(screen);
        if (rows == null)
            return null;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (String.valueOf(deficiency).equals(Screens.text(row, R.id.GeneralListItem_Id)))
                return row;
        }
        return null;
    }

    /** The number of deficiencies a location row shows. */
    static int shownCount(View row) {
        String text = Screens.text(row, R.id.GeneralListItem_Data);
        return Integer.parseInt(text.substring(text.indexOf('/') + 1, text.indexOf(' ')));
    }

    /** How many deficiencies of the list the server has (not deleted) with the value. */
    private int onServer(int list, String field, int value) throws Exception {
        int n = 0;
        for (JSONObject d : serverRows("dl_deficiencies"))
            if (d.getInt("DeficiencyList_ID") == list && !d.getBoolean("Deleted") && d.optInt(field) == value)
                n++;
        return n;
    }

    /** Local deficiencies of the list waiting for the upload. */
    private int unsynced(int list) {
        Cursor c = TB_Deficiency.getUnsyncedDeficiencies(db, list);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Bo, on his own phone, adds an option to a field of the list (the request his app's upload makes). */
    private void anotherUserAddsAnOption(int list, int field, String text) throws Exception {
        String key = new JSONObject(call("cmd=mobile.login&user=bo%40vestjyskel.example&psw=Bo-2026")).getString("sessionkey");
        JSONObject values = new JSONObject(call("cmd=mobile.deficiencylist.get.deficiencies&sessionkey=" + key + "&list_id=" + list
                + "&mdf=&definitions_mdf="));
        JSONObject reply = new JSONObject(call("cmd=mobile.deficiencylist.insert.custom.options&sessionkey=" + key + "&list_id=" + list
                + "&mdf=" + values.getString("DefinitionsTS") + "&" + field + "_1=" + text + "&" + field + "_1_uuid=" + java.util.UUID.randomUUID()
                + "&" + field + "_1_id=-1"));
        assertFalse(reply.getBoolean("outdated"));
    }

    private String call(String query) throws Exception {
        return call(app, query);
    }

    /** A request to the server stand-in, answered with 200. */
    static String call(Context app, String query) throws Exception {
        String server = android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("server", null);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + server + "/mc?" + query).openConnection();
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The user's (Anna's) filters of the list on the server, not deleted. */
    private List<JSONObject> ownFilters(int list) {
        List<JSONObject> out = new ArrayList<>();
        try {
            for (JSONObject f : serverRows("dl_filters"))
                if (f.getInt("DeficiencyList_ID") == list && f.getInt("Deleted") == 0 && f.optInt("User_ID") == 11)
                    out.add(f);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return out;
    }

    private List<JSONObject> serverRows(String table) {
        try {
            return serverRows(server, table);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The rows of a server table. */
    static List<JSONObject> serverRows(StubServer server, String table) throws Exception {
        JSONArray rows = new JSONArray(server.tableText(table));
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++)
            out.add(rows.getJSONObject(i));
        return out;
    }

    /** The list screen's rows once there are at least n. */
    static ListView rows(Activity screen, int n) throws InterruptedException {
        ListView list = screen.findViewById(R.id.ListView_Registrations);
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= n);
        return list;
    }

    static Intent clickPosition(Activity screen, AdapterView<?> list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    private int count(String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
