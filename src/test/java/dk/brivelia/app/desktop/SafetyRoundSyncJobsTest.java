package dk.brivelia.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;

import stubserver.StubServer;

/**
 * The safety-round jobs against the server stand-in, as Anna (administrator of project 501) meets
 * them after logging in: the project list, a round's measure points, status changes, drawing
 * markers, the export and the upload of rounds and tasks.
 */
@RunWith(AppTestRunner.class)
public class SafetyRoundSyncJobsTest {

    private static final int PROJECT = 501;


    private StubServer server;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // The JDK's TLS, which trusts the stand-in's certificate, rather than the sandbox's Conscrypt
        Security.removeProvider("Conscrypt");
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty())
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        TestServer.logIn(TestServer.USER, TestServer.PASSWORD);
        assertTrue(TestServer.loggedIn());
        server = TestServer.get();
        db = ((DesktopApp) RuntimeEnvironment.getApplication()).getWriteableDatabase();
    }

    /** J59: the projects the user may inspect; one the user lost access to disappears. */
    @Test
    public void j59_listSafetyRoundProjects() throws Exception {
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
        assertEquals(0, count("SELECT COUNT(*) FROM SafetyRoundProject WHERE ID = 599"));
        assertEquals(1, count("SELECT AccessType FROM SafetyRoundProject WHERE ID = 501"));
        assertEquals(2, count("SELECT AccessType FROM SafetyRoundProject WHERE ID = 502"));

        Intent tabs = click(projects, list, 1);
        assertEquals(SafetyRoundTabActivity.class.getName(), tabs.getComponent().getClassName());
        assertEquals(PROJECT, tabs.getIntExtra("SafetyRoundProjectID", 0));
    }

    /**
     * J62: the draft round's measure points, a point's subpoints and observations; the round is
     * submitted (once cancelled) and synchronized, and the server turns the observation marked
     * "convert when submitted" into a task.
     */
    @Test
    public void j62_inspectSubmitAndSyncRound() throws Exception {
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

        // Submitting asks first; cancelled, the round stays a draft
        points.findViewById(R.id.SubmitHolder).performClick();
        answer(points, "DialogSubmitConfirm", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, count("SELECT IsDraft FROM SafetyRound WHERE ID = 1002"));
        points.findViewById(R.id.SubmitHolder).performClick();
        answer(points, "DialogSubmitConfirm", DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("SELECT IsDraft FROM SafetyRound WHERE ID = 1002"));

        assertTrue(shadowOf(points).clickMenuItem(R.id.sync));
        answer(points, "SRSyncConfirm", DialogInterface.BUTTON_POSITIVE);
        assertEquals(SafetyRoundSynchronizationDetails_Activity.class.getName(), shadowOf(points).getNextStartedActivity().getComponent().getClassName());
        TestServer.waitFor(points::isFinishing);

        assertEquals(0, serverRow("sr_rounds", 1002).get("IsDraft").getAsInt());
        int task = serverRow("sr_measures", 2016).get("TaskMeasure_ID").getAsInt();
        assertEquals(3, serverRow("sr_measures", task).get("Status").getAsInt());
        assertEquals(0, count("SELECT SyncStatus FROM SafetyRound WHERE ID = 1002"));
        assertEquals(4, count("SELECT TaskConvertStatus FROM SafetyRoundMeasure WHERE ID = 2016"));
        assertEquals(2016, count("SELECT OriginalMeasure_ID FROM SafetyRoundMeasure WHERE ID = " + task));
    }

    // ------------------------------------------------------------------------------------------

    /** The project list opens project 501's tabs, which read its data; the round's row opens its measure points. */
    private SafetyRoundMeasurePointListActivity openRound(int roundID) throws InterruptedException {
        SafetyRoundProjectListActivity projects = openProjects();
        ListView list = projects.findViewById(R.id.ListView);
        SafetyRoundTabActivity tabs = launch(SafetyRoundTabActivity.class, click(projects, list, 1));
        ListView rounds = tabs.findViewById(R.id.ListView);
        TestServer.waitFor(() -> rounds.getVisibility() == View.VISIBLE && rounds.getChildCount() > 0);
        assertEquals(2, rounds.getAdapter().getCount());
        for (int i = 0; i < rounds.getChildCount(); i++)
            if (String.valueOf(roundID).equals(((TextView) rounds.getChildAt(i).findViewById(R.id.GeneralListItem_Id)).getText().toString()))
                return launch(SafetyRoundMeasurePointListActivity.class, click(tabs, rounds, i));
        throw new AssertionError("no round " + roundID);
    }

    private static Intent click(Activity activity, ListView list, int position) {
        idle();
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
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


    private SafetyRoundProjectListActivity openProjects() throws InterruptedException {
        SafetyRoundProjectListActivity projects = Robolectric.buildActivity(SafetyRoundProjectListActivity.class, new Intent()).setup().get();
        ListView list = projects.findViewById(R.id.ListView);
        TestServer.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        return projects;
    }

    private static String title(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.GeneralListItem_Title)).getText().toString();
    }

    private int count(String sql) {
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

    private JsonObject serverRow(String table, int id) {
        for (JsonElement row : server.table(table))
            if (row.getAsJsonObject().get("ID").getAsInt() == id)
                return row.getAsJsonObject();
        return null;
    }
}
