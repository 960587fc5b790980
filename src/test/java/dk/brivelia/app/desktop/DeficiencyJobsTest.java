/*
 * Tests a single deficiency's screen: its details, status log and message board, text, picture and
 * offline posts, and its edit, copy, template, export and delete menu actions. setUp routes the
 * app to a stub server, resets picture storage and grants storage permission. openDeficiency then
 * reaches the screen through the capture helpers, stepping through buildings, floors and the
 * deficiency's row. Server state is read as JSON arrays from the stub server's tables and filtered
 * to this deficiency. Local sync state is read through TB_Deficiency and TB_DeficiencyPost.
 * tearDown lets downloads started by a test settle before the next one.
 */
package dk.brivelia.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyPost;
import dk.brivelia.app.desktop.fragments.DeficiencyDetailsFragment;
import dk.brivelia.app.desktop.fragments.DeficiencyMessageBoardFragment;
import dk.brivelia.app.desktop.fragments.DeficiencyStatusLogFragment;
import dk.brivelia.app.desktop.service.DeficiencyPostNetworkConnectionService;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/** One deficiency, its status log and message board, and its menu. */
@RunWith(AppTestRunner.class)
public class DeficiencyJobsTest {

    /**
     * LIST reuses the capture tests' snag list id so the forms' deficiencyListID extra can be
     * checked against it, and DEFICIENCY is the deficiency every test opens.
     */
    private static final int LIST = CaptureJobsTest.SNAG, DEFICIENCY = 3201;

    private DesktopApp app;
    private SQLiteDatabase db;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (DesktopApp) RuntimeEnvironment.getApplication();
        // The stub server is kept so tests can read its tables directly.
        server = TestServer.useIn(app);
        db = app.getWriteableDatabase();
        CaptureJobsTest.freshPictureStorage();
        // Granted up front so storage-dependent code runs without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        // Waits for downloads started during the test to settle so they do not spill into the next
        // test.
        CaptureJobsTest.settleDownloads();
    }

    @Test
    public void viewsDetailsStatusLogAndPosts() throws Exception {
        Deficiency_Activity activity = openDeficiency();

        ListView details = (ListView) fragment(activity, DeficiencyDetailsFragment.class).getView().findViewById(R.id.general_single_item_list);
        assertTrue(details.getAdapter().getCount() > 0);

        ListView statusLog = (ListView) fragment(activity, DeficiencyStatusLogFragment.class).getView().findViewById(R.id.listView);
        // The status log must show one row per non-deleted server log row of this deficiency.
        assertEquals(onServer("dl_status_logs"), statusLog.getAdapter().getCount());

        // The posts come from the server when the screen opens
        int posts = onServer("dl_posts");
        // Guards the fixture: the post assertions below need a board that already holds posts.
        assertTrue(posts >= 2);
        TestServer.waitFor(() -> messageBoard(activity).getAdapter().getCount() == posts);
    }

    @Test
    public void sendsATextAndAFilePost() throws Exception {
        Deficiency_Activity activity = openDeficiency();
        int posts = onServer("dl_posts");
        TestServer.waitFor(() -> messageBoard(activity).getAdapter().getCount() == posts);

        post(activity, "Socket cover fitted");

        // Sent at once: the server's copy replaces the local one
        TestServer.waitFor(() -> serverHasPost("Socket cover fitted"));
        TestServer.waitFor(() -> TB_DeficiencyPost.getUnsyncedPosts(db).isEmpty());
        // One more row, not two, confirms the server copy replaced the local one rather than being
        // added beside it.
        assertEquals(posts + 1, messageBoard(activity).getAdapter().getCount());

        // A picture picked on the message board goes out as a file post
        int filePosts = serverFilePosts();
        // Switches to navigation item 2 before the attach menu item is used.
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        shadowOf(activity).clickMenuItem(R.id.deficiency_attach);
        // The attach action must start a content picker for a result.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // A real JPEG is written so that the returned file URI points at a readable image.
        File picture = new File(app.getCacheDir(), "meter.jpg");
        writeJpeg(picture);
        // Feeds the picked image back to the screen as if the user had chosen it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setDataAndType(Uri.fromFile(picture), "image/jpeg"));
        TestServer.waitFor(() -> serverFilePosts() == filePosts + 1);
        TestServer.waitFor(() -> TB_DeficiencyPost.getUnsyncedPosts(db).isEmpty());
        // With everything sent, the offline connection service must not be running.
        assertFalse(DeficiencyPostNetworkConnectionService.isRunning());
    }

    @Test
    public void editsCopiesExportsAndDeletes() throws Exception {
        Deficiency_Activity activity = openDeficiency();

        // Each pair holds a menu item and the mode the form must receive; every click must start
        // the new-deficiency form with that mode and with this deficiency's id and list id.
        int[][] modes = {{R.id.deficiency_edit, DeficiencyList_Activity.EDIT_DEFICIENCY},
                {R.id.deficiency_copy, DeficiencyList_Activity.COPY_DEFICIENCY},
                {R.id.deficiency_template, DeficiencyList_Activity.CREATE_DEFICIENCY_FROM_TEMPLATE}};
        for (int[] mode : modes) {
            shadowOf(activity).clickMenuItem(mode[0]);
            // Consuming the intent here lets each loop round see only the form its own click
            // started.
            Intent form = shadowOf(activity).getNextStartedActivity();
            assertEquals(DeficiencyListNewDeficiency_Activity.class.getName(), form.getComponent().getClassName());
            assertEquals(mode[1], form.getIntExtra("mode", -1));
            assertEquals(DEFICIENCY, form.getIntExtra("deficiencyID", 0));
            assertEquals(LIST, form.getIntExtra("deficiencyListID", 0));
        }

        // Export uploads a zip of this deficiency
        int exports = serverRows("dl_exports").length();
        shadowOf(activity).clickMenuItem(R.id.deficiency_export);
        confirm(activity, "ExportDeficiencyConfirm");
        TestServer.waitFor(() -> app.getString(R.string.unsynced_data_export_done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(exports + 1, serverRows("dl_exports").length());

        // Delete marks it for the next upload and closes the screen
        shadowOf(activity).clickMenuItem(R.id.deficiency_delete);
        confirm(activity, "DeleteDeficiencyConfirm");
        assertTrue(activity.isFinishing());
        // Deleting only marks the local row as deleted-not-synced; the server copy is untouched
        // until the next upload.
        assertEquals(TB_Deficiency.SYNCHRONIZATION_NOT_DONE_DELETED, (int) TB_Deficiency.getSyncStatus(db, DEFICIENCY));
    }

    @Test
    public void offlinePostGoesOutWhenTheConnectionReturns() throws Exception {
        Deficiency_Activity activity = openDeficiency();
        int posts = onServer("dl_posts");
        TestServer.waitFor(() -> messageBoard(activity).getAdapter().getCount() == posts);

        // The shadow connectivity manager reports no network, so the post cannot be sent at once.
        setConnected(false);
        post(activity, "Waiting for the key");

        // Kept locally and shown, and the connection service is started
        assertEquals(1, TB_DeficiencyPost.getUnsyncedPosts(db).size());
        assertEquals(posts + 1, messageBoard(activity).getAdapter().getCount());
        // Posting offline must have requested the connection service.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(DeficiencyPostNetworkConnectionService.class.getName(), service.getComponent().getClassName());
        assertFalse(serverHasPost("Waiting for the key"));

        // The service's receiver sends the post when the network comes back
        Robolectric.buildService(DeficiencyPostNetworkConnectionService.class, service).create().startCommand(0, 1);
        setConnected(true);
        // The connectivity broadcast is what the service's receiver reacts to by sending the kept
        // post.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        TestServer.waitFor(() -> serverHasPost("Waiting for the key"));
        // The service stops itself once the post is out.
        TestServer.waitFor(() -> !DeficiencyPostNetworkConnectionService.isRunning());
        assertEquals(0, TB_DeficiencyPost.getUnsyncedPosts(db).size());
    }

    /**
     * The deficiency as the app opens it: main screen, capture, snag list, building A, ground floor,
     * then a tap on its row.
     */
    private Deficiency_Activity openDeficiency() throws Exception {
        // Each step opens the next list screen from the intent the location click returned.
        DeficiencyList_Activity buildings = CaptureJobsTest.listScreen(0, CaptureJobsTest.SNAG_FOLDER, LIST);
        DeficiencyList_Activity floors = Screens.open(DeficiencyList_Activity.class, CaptureJobsTest.clickLocation(buildings,
                CaptureJobsTest.locations(buildings, CaptureJobsTest.BUILDING_A), CaptureJobsTest.BUILDING_A));
        DeficiencyList_Activity deficiencies = Screens.open(DeficiencyList_Activity.class, CaptureJobsTest.clickLocation(floors,
                CaptureJobsTest.locations(floors, CaptureJobsTest.GROUND_FLOOR), CaptureJobsTest.GROUND_FLOOR));
        View[] row = new View[1];
        // The assignment inside the condition stores the row as soon as it appears, and the
        // one-element array carries it out of the lambda.
        TestServer.waitFor(() -> (row[0] = CaptureJobsTest.deficiencyRow(deficiencies, DEFICIENCY)) != null);
        // The click must hit the row's inner container, which starts the deficiency screen.
        row[0].findViewById(R.id.photolist_container_super_holder).performClick();

        Deficiency_Activity activity = Screens.open(Deficiency_Activity.class, shadowOf(deficiencies).getNextStartedActivity());
        // Idling lets the screen create its fragments before tests look them up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Writes the message on the message board and taps send. */
    private static void post(Deficiency_Activity activity, String message) {
        View board = fragment(activity, DeficiencyMessageBoardFragment.class).getView();
        ((EditText) board.findViewById(R.id.messageBoardField)).setText(message);
        board.findViewById(R.id.messageSend).performClick();
        // Idling runs the send handling, so the local row and any started service exist when the
        // call returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView messageBoard(Deficiency_Activity activity) {
        return (ListView) fragment(activity, DeficiencyMessageBoardFragment.class).getView().findViewById(R.id.messageBoard);
    }

    /**
     * Returns the first fragment of the type, or fails the test with its class name when none is
     * attached.
     */
    private static <T extends Fragment> T fragment(Deficiency_Activity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the positive button of the confirmation dialog shown under the tag. */
    private static void confirm(Deficiency_Activity activity, String tag) {
        // Idling first lets the dialog fragment be committed under its tag, and idling after the
        // click runs the confirmed action.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The deficiency's picture posts on the server. */
    private int serverFilePosts() {
        JSONArray posts = serverRows("dl_posts");
        int n = 0;
        // Counts this deficiency's posts that have a file id above 0 and FileType 0; a post
        // without FileType reads as -1 and is not counted.
        for (int i = 0; i < posts.length(); i++)
            if (posts.optJSONObject(i).optInt("Deficiency_ID") == DEFICIENCY && posts.optJSONObject(i).optInt("Files_ID") > 0
                    && posts.optJSONObject(i).optInt("FileType", -1) == 0)
                n++;
        return n;
    }

    private static void writeJpeg(File file) throws Exception {
        // A blank 64 by 48 bitmap compressed as a JPEG at quality 90 is enough for the picture
        // post.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** The rows of the server table that belong to the deficiency. */
    private int onServer(String table) {
        JSONArray rows = serverRows(table);
        int n = 0;
        for (int i = 0; i < rows.length(); i++)
            if (rows.optJSONObject(i).optInt("Deficiency_ID") == DEFICIENCY && !rows.optJSONObject(i).optBoolean("Deleted"))
                n++;
        return n;
    }

    private boolean serverHasPost(String message) {
        JSONArray posts = serverRows("dl_posts");
        for (int i = 0; i < posts.length(); i++)
            if (posts.optJSONObject(i).optInt("Deficiency_ID") == DEFICIENCY && message.equals(posts.optJSONObject(i).optString("Message")))
                return true;
        return false;
    }

    private JSONArray serverRows(String table) {
        try {
            // Parses the table's whole text each call, so results always reflect the current
            // server state.
            return new JSONArray(server.tableText(table));
        } catch (JSONException e) {
            // Wrapping the checked JSONException lets polling lambdas call this without a throws
            // clause.
            throw new AssertionError(e);
        }
    }

    private void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the active network to Wi-Fi in the connected or disconnected state, which is what
        // the app sees when it checks connectivity.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
