/*
 * Drives the photo-list screens end to end with Robolectric, against the StubServer that
 * TestServer attaches to the app and whose seeded IDs are the constants below. Tests move between
 * screens by finding a list row through its ViewDataHolder tag and clicking it. The activity that
 * click starts is then built from the shadow's next started intent. Loads and uploads run in the
 * background, so results are awaited by polling with TestServer.waitFor. Server state is read back
 * through CaptureJobsTest.serverRows and server.files, and local state through SQL on the app's
 * writable database. setUp must prepare server, database, picture storage and permissions before
 * any screen is built.
 */
package dk.brivelia.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;

import dk.brivelia.app.desktop.database.TB_PhotoList;
import dk.brivelia.app.desktop.database.TB_PhotoListRegistration;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.general.ViewDataHolder;
import dk.brivelia.general.camera.AndroidCamera;
import stubserver.StubServer;

/**
 * Photo lists through the app's own screens, against the server stand-in and its seed
 * (stubs/server/seed/40-photolists.json).
 */
@RunWith(AppTestRunner.class)
public class PhotoListJobsTest {

    /**
     * IDs in the server's seed: SITE and INSTALLATIONS are photo lists (matched by getID), AREA is
     * a field, FACADE and ROOF are location rows matched by getData1, and CRACK and FLASHING are
     * registrations.
     */
    static final int SITE = 401, INSTALLATIONS = 402, AREA = 4012, FACADE = 4021, ROOF = 4022, CRACK = 4101, FLASHING = 4102;

    /**
     * Set anew before each test by setUp.
     */
    private DesktopApp app;
    /**
     * The app's own writable database, so SQL run here changes what the screens show after a
     * reload.
     */
    private SQLiteDatabase db;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (DesktopApp) RuntimeEnvironment.getApplication();
        // Attached before any screen opens; its files map and tables are what the upload test
        // inspects.
        server = TestServer.useIn(app);
        db = app.getWriteableDatabase();
        // Emptied so that pictures left by another test cannot satisfy the file checks in
        // registrationIsViewedAndReverted.
        CaptureJobsTest.freshPictureStorage();
        // The "Add" flow hands off to the camera and writes picture files, so these permissions
        // are granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after each test, so downloads a test started end before the next setUp empties
        // picture storage.
        CaptureJobsTest.settleDownloads();
    }

    /** Photo card -> the user's photo lists -> a list's locations -> the registrations of one location. */
    @Test
    public void photoListsLocationsAndRegistrations() throws Exception {
        // A list the server no longer has goes away
        TB_PhotoList.insert(db, app, 499, "Closed album", 0, TB_PhotoList.TYPE_ADMINISTRATOR, "000000000001", null, false, 0);

        PhotoList_Activity lists = photoLists();
        ListView listRows = CaptureJobsTest.rows(lists, 2);
        // The list rows appear only after the server answers, so the test waits for them before
        // asserting.
        TestServer.waitFor(() -> row(listRows, h -> h.getID() == INSTALLATIONS) != null);
        assertNotNull(row(listRows, h -> h.getID() == SITE));
        // With both seeded lists present, a count of 2 shows that list 499, inserted locally but
        // absent on the server, was removed.
        assertEquals(2, listRows.getAdapter().getCount());

        // Photo-list rows are matched by getID, while location rows below are matched by getData1,
        // the option they stand for.
        PhotoList_Activity locations = open(lists, listRows, h -> h.getID() == SITE);
        ListView locationRows = CaptureJobsTest.rows(locations, 1);
        TestServer.waitFor(() -> row(locationRows, h -> h.getData1() == FACADE) != null);
        assertNotNull(row(locationRows, h -> h.getData1() == ROOF));

        PhotoList_Activity facade = open(locations, locationRows, h -> h.getData1() == FACADE);
        ListView registrations = CaptureJobsTest.rows(facade, 1);
        TestServer.waitFor(() -> row(registrations, h -> h.getID() == CRACK) != null);
        // FLASHING is in the seed but must not be listed at this location; only CRACK is expected
        // here.
        assertEquals(null, row(registrations, h -> h.getID() == FLASHING));
    }

    /** A registration shows its fields and pictures from the server; "revert" drops a local change. */
    @Test
    public void registrationIsViewedAndReverted() throws Exception {
        PhotoList_Activity facade = facade();
        ListView registrations = CaptureJobsTest.rows(facade, 1);
        TestServer.waitFor(() -> row(registrations, h -> h.getID() == CRACK) != null);
        View row = row(registrations, h -> h.getID() == CRACK);
        // The row's ID argument is CRACK, which the handler may read; the position 0 is passed as
        // is.
        registrations.performItemClick(row, 0, CRACK);
        // Running the main looper lets the click handler start its activity before
        // getNextStartedActivity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<PhotoListRegistration_Activity> controller = Robolectric.buildActivity(PhotoListRegistration_Activity.class,
                shadowOf(facade).getNextStartedActivity()).setup();
        PhotoListRegistration_Activity view = controller.get();
        assertTrue(texts(view).contains("Crack above the kitchen window"));
        assertTrue(texts(view).contains("Facade"));
        // Both pictures, fetched from the server's photo list folder in some size
        PictureStorageManager pictures = PictureStorageManager.getInstance(app);
        // 4301 and 4302 are the seeded picture file IDs of CRACK, stored under the SITE folder.
        for (int filesId : new int[]{4301, 4302})
            TestServer.waitFor(() -> {
                // Any size from FULL to THUMBNAIL_LARGE counts, which relies on those type
                // constants forming a contiguous integer range.
                for (int type = PictureStorageManager.PICTURE_TYPE_PHOTOLIST_FULL; type <= PictureStorageManager.PICTURE_TYPE_PHOTOLIST_THUMBNAIL_LARGE; type++)
                    if (new File(pictures.getFullFileName(String.valueOf(SITE), filesId, type)).exists())
                        return true;
                return false;
            });

        // A local change that has not been sent yet is reverted to the server's registration
        db.execSQL("UPDATE PhotoListMetaValue SET Value = 'Wrong text' WHERE PhotoListRegistration_ID = " + CRACK + " AND PhotoListMetaField_ID = 4011");
        db.execSQL("UPDATE PhotoListRegistration SET Synchronized = 0 WHERE ID = " + CRACK);
        // Pause and resume makes the screen reload from the database, so the changed text becomes
        // visible.
        controller.pause().resume();
        assertTrue(texts(view).contains("Wrong text"));
        shadowOf(view).clickMenuItem(R.id.revert);
        CaptureJobsTest.confirm(view, "RevertRegistrationConfirm");
        TestServer.waitFor(() -> texts(view).contains("Crack above the kitchen window"));
        // After the revert the registration must no longer count as unsynced locally.
        assertFalse(TB_PhotoListRegistration.isUnsynced(db, CRACK));
    }

    /**
     * A registration made with the camera and the form is sent with "synchronize"
     * although another user added an option meanwhile (outdated definitions); a second one is sent
     * with the progress screen's "Start" after "Stop".
     */
    @Test
    public void newRegistrationsAreUploaded() throws Exception {
        PhotoList_Activity facade = facade();
        CaptureJobsTest.rows(facade, 1);
        newRegistration(facade, "Gutter bracket missing");
        // The server's definitions change after the local registration exists, so the upload runs
        // against an outdated timestamp.
        anotherUserAddsAnOption();

        facade.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.photolist_synchronize));
        shadowOf(Looper.getMainLooper()).idle();
        // Synchronize first asks for confirmation, and the positive button starts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming starts the progress screen, whose intent is reused below to build it.
        Intent progress = shadowOf(facade).getNextStartedActivity();
        assertEquals(PhotoListSynchronizationDetails_Activity.class.getName(), progress.getComponent().getClassName());
        // A one-element array lets the waitFor lambda store the server row, since a local variable
        // captured by a lambda must be effectively final.
        JSONObject[] uploaded = new JSONObject[1];
        // Both conditions are awaited: the row is on the server, and nothing for SITE is left
        // unsynced locally.
        TestServer.waitFor(() -> (uploaded[0] = onServer("Gutter bracket missing")) != null && unsynced() == 0);
        assertEquals(SITE, uploaded[0].getInt("pl_id"));
        // The location value survives the newly added option; the uploaded registration still
        // points at the FACADE option of AREA.
        assertEquals(FACADE, optionOnServer(uploaded[0].getInt("id"), AREA));
        // Its picture is on the server, and the app has the registration back under the server's IDs
        int pictureFiles = pictureOnServer(uploaded[0].getInt("id"));
        // The server stores the uploaded picture under its photo-list folder as
        // "<filesId>.fullsize.jpg".
        assertNotNull(server.files.get("/photolist/" + SITE + "/" + pictureFiles + ".fullsize.jpg"));
        // The local picture row is re-keyed to the server's Files_ID and registration ID, which
        // shows the app took the registration back.
        TestServer.waitFor(() -> count("SELECT COUNT(*) FROM PhotoListRegistrationPicture WHERE Files_ID = " + pictureFiles
                + " AND PhotoListRegistration_ID = " + uploaded[0].optInt("id")) == 1);

        // The progress screen: stop, then start again sends the photo lists' registrations
        newRegistration(facade, "Downpipe loose");
        // Built from the same intent the synchronize action started, so it shows the SITE
        // synchronization.
        PhotoListSynchronizationDetails_Activity details = Robolectric.buildActivity(PhotoListSynchronizationDetails_Activity.class,
                progress).setup().get();
        shadowOf(details).clickMenuItem(R.id.stop);
        // Stop then start must still send the second registration, which is awaited below.
        shadowOf(details).clickMenuItem(R.id.start);
        TestServer.waitFor(() -> onServer("Downpipe loose") != null && unsynced() == 0);
    }

    // ---------------------------------------------------------------------------------------------

    /** The main screen's photo card: the photo lists. */
    private PhotoList_Activity photoLists() throws Exception {
        Main_Activity main = Screens.main();
        // Grid position 3 is the main screen's photo card that leads to the photo lists.
        return Screens.open(PhotoList_Activity.class, Screens.click(main, (GridView) main.findViewById(R.id.GridView_projectModules), 3));
    }

    /** The registrations at the site photos' location "Facade", as the app opens them. */
    private PhotoList_Activity facade() throws Exception {
        PhotoList_Activity lists = photoLists();
        ListView listRows = CaptureJobsTest.rows(lists, 2);
        TestServer.waitFor(() -> row(listRows, h -> h.getID() == SITE) != null);
        PhotoList_Activity locations = open(lists, listRows, h -> h.getID() == SITE);
        ListView locationRows = CaptureJobsTest.rows(locations, 1);
        TestServer.waitFor(() -> row(locationRows, h -> h.getData1() == FACADE) != null);
        // The same path the first test walks, ending at the FACADE location's registrations.
        return open(locations, locationRows, h -> h.getData1() == FACADE);
    }

    /** "Add": the camera, then the form with the text of its text field (Note), saved. */
    private void newRegistration(PhotoList_Activity list, String note) throws Exception {
        // Add starts the camera for a result first; the form only follows a successful capture.
        shadowOf(list).clickMenuItem(R.id.photolist_add);
        ShadowActivity.IntentForResult camera = shadowOf(list).getNextStartedActivityForResult();
        assertNotNull(camera);
        // A 64x48 JPEG written to the photo Uri that the app gave the camera stands in for a real
        // capture.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(AndroidCamera.getPhotoUri(list).getPath()))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivering RESULT_OK is what makes the list screen start the new-registration form.
        shadowOf(list).receiveResult(camera.intent, Activity.RESULT_OK, null);
        PhotoListNewRegistration_Activity form = Robolectric.buildActivity(PhotoListNewRegistration_Activity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ListView rows = form.findViewById(R.id.general_single_item_list);
        // Idling lets the form fill its list before rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        EditText text = null;
        // Description is shown read-only here; the first editable text is Note's
        for (int i = 0; i < rows.getAdapter().getCount() && text == null; i++) {
            EditText edit = rows.getAdapter().getView(i, null, rows).findViewById(R.id.photolist_single_reg_edit);
            if (edit != null && edit.getVisibility() == View.VISIBLE)
                text = edit;
        }
        assertNotNull(text);
        text.setText(note);
        shadowOf(form).clickMenuItem(R.id.save);
        // A finishing form means the save was accepted.
        assertTrue(form.isFinishing());
    }

    /** Bo adds an option to the site photos' Area field from his phone. */
    private void anotherUserAddsAnOption() throws Exception {
        // Logs in as a second user through the app's own call path, then uses that session key for
        // the next requests.
        String key = new JSONObject(CaptureJobsTest.call(app, "cmd=mobile.login&user=bo%40vestjyskel.example&psw=Bo-2026")).getString("sessionkey");
        org.json.JSONArray lists = new org.json.JSONArray(CaptureJobsTest.call(app, "cmd=mobile.photolist.get.lists&sessionkey=" + key));
        // Stays null if SITE is missing from the reply, and the request is then sent with "null"
        // as its timestamp.
        String stamp = null;
        for (int i = 0; i < lists.length(); i++)
            if (lists.getJSONObject(i).getInt("id") == SITE)
                stamp = lists.getJSONObject(i).getString("TimeStamp");
        // The parameters named "<AREA>_1" and "<AREA>_1_uuid" add the option "Garage" with a fresh
        // UUID to field AREA.
        JSONObject reply = new JSONObject(CaptureJobsTest.call(app, "cmd=mobile.photolist.insert.custom.options&sessionkey=" + key
                + "&list_id=" + SITE + "&mdf=" + stamp + "&" + AREA + "_1=Garage&" + AREA + "_1_uuid=" + java.util.UUID.randomUUID()));
        // A reply that is not outdated means the timestamp matched the server's, so the option was
        // added.
        assertFalse(reply.getBoolean("outdated"));
    }

    /**
     * Returns the first row whose tag is a ViewDataHolder and passes the test, or null. Rows
     * without such a tag are skipped. The view is freshly built and not attached to the list.
     */
    private static View row(ListView rows, Predicate<ViewDataHolder> which) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (row.getTag() instanceof ViewDataHolder && which.test((ViewDataHolder) row.getTag()))
                return row;
        }
        return null;
    }

    /** Clicks the row and opens the photo list screen it starts. */
    private static PhotoList_Activity open(PhotoList_Activity screen, ListView rows, Predicate<ViewDataHolder> which) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (row.getTag() instanceof ViewDataHolder && which.test((ViewDataHolder) row.getTag())) {
                rows.performItemClick(row, i, rows.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return Screens.open(PhotoList_Activity.class, shadowOf(screen).getNextStartedActivity());
            }
        }
        throw new AssertionError("no such row");
    }

    /** All texts of the registration screen's rows. */
    private static String texts(PhotoListRegistration_Activity view) {
        ListView rows = view.findViewById(R.id.general_single_item_list);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            collect(rows.getAdapter().getView(i, null, rows), all);
        return all.toString();
    }

    /**
     * Walks the view tree depth first. Subclasses of TextView such as EditText and Button are also
     * included.
     */
    private static void collect(View view, StringBuilder all) {
        if (view instanceof android.widget.TextView)
            all.append(((android.widget.TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collect(((android.view.ViewGroup) view).getChildAt(i), all);
    }

    /**
     * Reads column 0 of the first row, so the query must return at least one row; a COUNT(*)
     * always does.
     */
    private int count(String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * Counts the local registrations for SITE that are still waiting to be uploaded.
     */
    private int unsynced() {
        Cursor c = TB_PhotoListRegistration.getUnsyncedRegistrations(db, SITE);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The server's registration with a value of that text, or null. */
    private JSONObject onServer(String text) {
        try {
            for (JSONObject value : CaptureJobsTest.serverRows(server, "pl_values"))
                if (text.equals(value.optString("value")))
                    for (JSONObject registration : CaptureJobsTest.serverRows(server, "pl_registrations"))
                        if (registration.getInt("id") == value.getInt("reg_id"))
                            return registration;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return null;
    }

    /**
     * Returns the option_id of the registration's value for that field, or 0 when there is no such
     * value or it has no option_id.
     */
    private int optionOnServer(int registration, int field) throws Exception {
        for (JSONObject value : CaptureJobsTest.serverRows(server, "pl_values"))
            if (value.getInt("reg_id") == registration && value.getInt("field_id") == field)
                return value.optInt("option_id");
        return 0;
    }

    /**
     * Skips pictures marked Deleted and fails if the registration has no live picture.
     */
    private int pictureOnServer(int registration) throws Exception {
        for (JSONObject picture : CaptureJobsTest.serverRows(server, "pl_pictures"))
            if (picture.getInt("PhotoListRegistration_ID") == registration && !picture.getBoolean("Deleted"))
                return picture.getInt("Files_ID");
        throw new AssertionError("no picture");
    }
}
