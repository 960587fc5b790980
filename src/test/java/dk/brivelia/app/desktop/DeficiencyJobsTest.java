package dk.brivelia.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;

import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyPost;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.fragments.DeficiencyDetailsFragment;
import dk.brivelia.app.desktop.fragments.DeficiencyMessageBoardFragment;
import dk.brivelia.app.desktop.fragments.DeficiencyStatusLogFragment;
import dk.brivelia.app.desktop.service.DeficiencyPostNetworkConnectionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/** J47, J48, J50 and J78: one deficiency, its status log and message board, and its menu. */
@RunWith(AppTestRunner.class)
public class DeficiencyJobsTest {

    private static final int FOLDER = 201, LIST = 301, DEFICIENCY = 3201;

    private DesktopApp app;
    private SQLiteDatabase db;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (DesktopApp) RuntimeEnvironment.getApplication();
        server = TestServer.useIn(app);
        TestServer.logIn(TestServer.USER, TestServer.PASSWORD);
        assertTrue(TestServer.loggedIn());
        db = app.getWriteableDatabase();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void viewsDetailsStatusLogAndPosts() throws Exception {
        Deficiency_Activity activity = openDeficiency();

        ListView details = (ListView) fragment(activity, DeficiencyDetailsFragment.class).getView().findViewById(R.id.general_single_item_list);
        assertTrue(details.getAdapter().getCount() > 0);

        ListView statusLog = (ListView) fragment(activity, DeficiencyStatusLogFragment.class).getView().findViewById(R.id.listView);
        assertEquals(2, statusLog.getAdapter().getCount());

        // The posts come from the server when the screen opens
        ListView posts = messageBoard(activity);
        TestServer.waitFor(() -> posts.getAdapter() != null && posts.getAdapter().getCount() == 2);
    }

    @Test
    public void sendsATextPost() throws Exception {
        Deficiency_Activity activity = openDeficiency();
        TestServer.waitFor(() -> messageBoard(activity).getAdapter().getCount() == 2);

        post(activity, "Socket cover fitted");

        TestServer.waitFor(() -> serverHasPost("Socket cover fitted"));
        TestServer.waitFor(() -> messageBoard(activity).getAdapter().getCount() == 3);
        assertEquals(0, TB_DeficiencyPost.getUnsyncedPosts(db).size());
        assertFalse(DeficiencyPostNetworkConnectionService.isRunning());
    }

    @Test
    public void editsCopiesExportsAndDeletes() throws Exception {
        Deficiency_Activity activity = openDeficiency();

        int[][] modes = {{R.id.deficiency_edit, DeficiencyList_Activity.EDIT_DEFICIENCY},
                {R.id.deficiency_copy, DeficiencyList_Activity.COPY_DEFICIENCY},
                {R.id.deficiency_template, DeficiencyList_Activity.CREATE_DEFICIENCY_FROM_TEMPLATE}};
        for (int[] mode : modes) {
            shadowOf(activity).clickMenuItem(mode[0]);
            Intent form = shadowOf(activity).getNextStartedActivity();
            assertEquals(DeficiencyListNewDeficiency_Activity.class.getName(), form.getComponent().getClassName());
            assertEquals(mode[1], form.getIntExtra("mode", -1));
            assertEquals(DEFICIENCY, form.getIntExtra("deficiencyID", 0));
            assertEquals(LIST, form.getIntExtra("deficiencyListID", 0));
        }

        // Export uploads a zip of this deficiency
        int exports = server.table("dl_exports").size();
        shadowOf(activity).clickMenuItem(R.id.deficiency_export);
        confirm(activity, "ExportDeficiencyConfirm");
        TestServer.waitFor(() -> server.table("dl_exports").size() == exports + 1);

        // Delete marks it for the next upload and closes the screen
        shadowOf(activity).clickMenuItem(R.id.deficiency_delete);
        confirm(activity, "DeleteDeficiencyConfirm");
        assertTrue(activity.isFinishing());
        assertEquals(TB_Deficiency.SYNCHRONIZATION_NOT_DONE_DELETED, (int) TB_Deficiency.getSyncStatus(db, DEFICIENCY));
    }

    @Test
    public void offlinePostGoesOutWhenTheConnectionReturns() throws Exception {
        Deficiency_Activity activity = openDeficiency();
        TestServer.waitFor(() -> messageBoard(activity).getAdapter().getCount() == 2);

        setConnected(false);
        post(activity, "Waiting for the key");

        // Kept locally and shown, and the connection service is started
        assertEquals(1, TB_DeficiencyPost.getUnsyncedPosts(db).size());
        assertEquals(3, messageBoard(activity).getAdapter().getCount());
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(DeficiencyPostNetworkConnectionService.class.getName(), service.getComponent().getClassName());
        assertFalse(serverHasPost("Waiting for the key"));

        // The service's receiver sends the post when the network comes back
        Robolectric.buildService(DeficiencyPostNetworkConnectionService.class, service).create().startCommand(0, 1);
        setConnected(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        TestServer.waitFor(() -> serverHasPost("Waiting for the key"));
        TestServer.waitFor(() -> !DeficiencyPostNetworkConnectionService.isRunning());
        assertEquals(0, TB_DeficiencyPost.getUnsyncedPosts(db).size());
    }

    /**
     * Fetches the folder's lists and the list's deficiencies through the list screens, then taps the
     * deficiency's row in the deficiency list.
     */
    private Deficiency_Activity openDeficiency() throws Exception {
        Intent lists = new Intent(app, DeficiencyList_Activity.class)
                .putExtra(DeficiencyList_Activity.EXTRA_CAPTURE_TYPE, 1)
                .putExtra(DeficiencyList_Activity.EXTRA_TYPE, DeficiencyList_Activity.TYPE_DEFLISTS_LIST)
                .putExtra(DeficiencyList_Activity.EXTRA_PARENT_FOLDER_ID, FOLDER);
        Robolectric.buildActivity(DeficiencyList_Activity.class, lists).setup();
        TestServer.waitFor(() -> ((DeficiencyList) new DeficiencyList(db).get(LIST)).getID() == LIST);

        Intent locations = new Intent(app, DeficiencyList_Activity.class)
                .putExtra(DeficiencyList_Activity.EXTRA_TYPE, DeficiencyList_Activity.TYPE_UNDETERMINED)
                .putExtra(DeficiencyList_Activity.EXTRA_DEFLIST_ID, LIST)
                .putExtra(DeficiencyList_Activity.EXTRA_PARENT_FOLDER_ID, FOLDER);
        Robolectric.buildActivity(DeficiencyList_Activity.class, locations).setup();
        TestServer.waitFor(() -> ((Deficiency) new Deficiency(db).get(DEFICIENCY)).getID() == DEFICIENCY);

        Intent deficiencies = new Intent(app, DeficiencyList_Activity.class)
                .putExtra(DeficiencyList_Activity.EXTRA_TYPE, DeficiencyList_Activity.TYPE_DEFICIENCIES_LIST)
                .putExtra(DeficiencyList_Activity.EXTRA_DEFLIST_ID, LIST)
                .putExtra(DeficiencyList_Activity.EXTRA_VALUES_SYCHRONIZED, true);
        DeficiencyList_Activity list = Robolectric.buildActivity(DeficiencyList_Activity.class, deficiencies).setup().get();
        View[] row = new View[1];
        TestServer.waitFor(() -> (row[0] = row(list, DEFICIENCY)) != null);
        row[0].findViewById(R.id.photolist_container_super_holder).performClick();

        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Deficiency_Activity.class.getName(), intent.getComponent().getClassName());
        Deficiency_Activity activity = Robolectric.buildActivity(Deficiency_Activity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The row of the deficiency in the list screen's data page, or null while it is not shown. */
    private static View row(DeficiencyList_Activity list, int deficiencyID) {
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            View view = f.getView();
            ListView rows = view == null ? null : (ListView) view.findViewById(R.id.listView);
            if (rows == null || rows.getAdapter() == null)
                continue;
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                View row = rows.getAdapter().getView(i, null, rows);
                View id = row.findViewById(R.id.GeneralListItem_Id);
                if (id != null && String.valueOf(deficiencyID).contentEquals(((android.widget.TextView) id).getText()))
                    return row;
            }
        }
        return null;
    }

    /** Writes the message on the message board and taps send. */
    private static void post(Deficiency_Activity activity, String message) {
        View board = fragment(activity, DeficiencyMessageBoardFragment.class).getView();
        ((EditText) board.findViewById(R.id.messageBoardField)).setText(message);
        board.findViewById(R.id.messageSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView messageBoard(Deficiency_Activity activity) {
        return (ListView) fragment(activity, DeficiencyMessageBoardFragment.class).getView().findViewById(R.id.messageBoard);
    }

    private static <T extends Fragment> T fragment(Deficiency_Activity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the positive button of the confirmation dialog shown under the tag. */
    private static void confirm(Deficiency_Activity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean serverHasPost(String message) {
        for (JsonElement post : server.table("dl_posts"))
            if (post.getAsJsonObject().get("Deficiency_ID").getAsInt() == DEFICIENCY
                    && message.equals(post.getAsJsonObject().get("Message").getAsString()))
                return true;
        return false;
    }

    private void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
