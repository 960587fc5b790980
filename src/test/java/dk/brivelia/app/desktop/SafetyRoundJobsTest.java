/*
 * Runs the safety-round screens offline against rows inserted straight into the app's database, so
 * each list can show only local data. setUp builds the main screen, removes the active network,
 * and seeds project 7 with three measure points (101 under 100), one submitted round and one task
 * with status 4. Tests navigate as the app does: openProject opens the project list and clicks the
 * project's row, launch builds each started activity from its intent, and idle drains the main
 * looper after each step so that posted work finishes before the assertions. The spinner property
 * set in setUp is cleared in tearDown.
 */
package dk.brivelia.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import dk.brivelia.app.desktop.fragments.SafetyRoundMeasureStatusLogFragment;
import dk.brivelia.app.desktop.fragments.SafetyRoundTaskCategoryFragment;

/**
 * The safety-round jobs, started as the app starts them: the project list opens a project's tabs.
 * Anna logs in; then the device is offline and the project's data is the one stored on it, so the
 * screens show local data and ask the server nothing (SafetyRoundSyncJobsTest takes the online way).
 */
@RunWith(AppTestRunner.class)
public class SafetyRoundJobsTest {

    /**
     * Project id used by every seeded row, and expected back in the intents and queries below.
     */
    private static final int PROJECT = 7;

    private DesktopApp app;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // Built while still online, matching the class comment's order: login first, offline
        // afterwards.
        Screens.main();
        // Robolectric's spinner reports even a selection of nothing (-1), which the measure's
        // drawing spinner gets when there is no drawing; a device reports nothing
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        app = (DesktopApp) RuntimeEnvironment.getApplication();
        // A null active network makes the app see no connection, so the screens read only the rows
        // inserted below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        db = app.getWriteableDatabase();

        insert("SafetyRoundProject", "ID", PROJECT, "Name", "Harbour Quay", "SN", "SR-7", "AccessType", 1, "ValuesTimestamp", "1");
        insert("SafetyRoundMeasurePoint", "ID", 100, "SafetyRoundProject_ID", PROJECT, "Name", "Scaffolding", "OrderNumber", 1, "Active", 1, "Deleted", 0);
        // Railings has Scaffolding (100) as its parent, so only 100 and 102 are top-level.
        // startNewInspection relies on that count of two.
        insert("SafetyRoundMeasurePoint", "ID", 101, "SafetyRoundProject_ID", PROJECT, "SafetyRoundMeasurePoint_ID", 100, "Name", "Railings", "OrderNumber", 2, "Active", 1, "Deleted", 0);
        insert("SafetyRoundMeasurePoint", "ID", 102, "SafetyRoundProject_ID", PROJECT, "Name", "Electrical", "OrderNumber", 3, "Active", 1, "Deleted", 0);
        // Round 5, not a draft, is the single row of the inspections tab that openProjectTabs
        // clicks.
        insert("SafetyRound", "ID", 5, "SafetyRoundProject_ID", PROJECT, "Name", "Week 12", "IsDraft", 0, "SyncStatus", 0, "Deleted", 0);
        // A task fixed by the trade, so it awaits the admin
        insert("SafetyRoundMeasure", "ID", 500, "SafetyRoundProject_ID", PROJECT, "SafetyRoundMeasurePoint_ID", 102, "DN", "TASK-1",
                "Comment", "Open cable drum", "ActionLevel", 2, "Status", 4, "SyncStatus", 0, "Deleted", 0, "OrderNumber", 0);
    }

    @After
    public void tearDown() {
        // Cleared so that the property set in setUp does not carry over to later tests in the same
        // JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * pairs alternates a column name and its value. Each value is stored as its String form, so
     * PROJECT becomes "7" and the table's column types decide the conversion. An odd count throws
     * an index error, and insertOrThrow fails the test on any constraint error.
     */
    private void insert(String table, Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        db.insertOrThrow(table, null, cv);
    }

    private static void idle() {
        // Runs every queued main-looper task, so list loads and click handlers are done before the
        // next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the intent targets cls, then builds the activity with setup(), which takes it
     * through create, start and resume.
     */
    private static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Returns the first attached fragment of the given class, or null when none is attached.
     */
    private static Fragment fragment(FragmentActivity activity, Class<? extends Fragment> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f))
                return f;
        return null;
    }

    private static void clickRow(ListView list, int position) {
        idle();
        // Clicks a laid-out child, so position must be a row currently on screen; getChildAt gives
        // null for one that is not.
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    }

    /** The project list, offline, shows the stored project; its row opens the project's tabs. */
    private SafetyRoundTabActivity openProject() throws Exception {
        SafetyRoundProjectListActivity projects = Robolectric.buildActivity(SafetyRoundProjectListActivity.class).setup().get();
        idle();
        // Screens.click is given the project's id, 7, and the intent it returns must open the
        // project's tabs.
        return launch(SafetyRoundTabActivity.class, Screens.click(projects, projects.findViewById(R.id.ListView), PROJECT));
    }

    /** The project's tabs; the first lists its inspections, whose row opens the inspection. */
    @Test
    public void openProjectTabs() throws Exception {
        SafetyRoundTabActivity tabs = openProject();

        ActionBar actionBar = tabs.getSupportActionBar();
        assertEquals("Harbour Quay", actionBar.getTitle().toString());
        // The project has two tabs; inspections is the first one and tasks the second, as
        // openTaskCategoryAndTask selects.
        assertEquals(2, actionBar.getTabCount());
        ListView rounds = tabs.findViewById(R.id.ListView);
        // One row, because round 5 is the only round seeded.
        assertEquals(1, rounds.getAdapter().getCount());

        clickRow(rounds, 0);
        Intent points = shadowOf(tabs).getNextStartedActivity();
        assertEquals(SafetyRoundMeasurePointListActivity.class.getName(), points.getComponent().getClassName());
        assertEquals(5, points.getIntExtra("SafetyRoundID", 0));
    }

    /** A new inspection is a local draft with one observation per active measure point. */
    @Test
    public void startNewInspection() throws Exception {
        SafetyRoundTabActivity tabs = openProject();

        assertTrue(shadowOf(tabs).clickMenuItem(R.id.add));
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        int roundID = intent.getIntExtra("SafetyRoundID", 0);
        // A round created on the device gets a negative id, which keeps it apart from the positive
        // seeded ids.
        assertTrue(roundID < 0);

        Cursor c = db.rawQuery("SELECT IsDraft, SyncStatus, SafetyRoundProject_ID FROM SafetyRound WHERE ID = ?", new String[]{String.valueOf(roundID)});
        assertTrue(c.moveToFirst());
        // IsDraft 1 and SyncStatus 1 mark a draft that has not been sent. It gets three measures,
        // one for each active seeded point: 100, 101 and 102.
        assertEquals(1, c.getInt(0));
        assertEquals(1, c.getInt(1));
        assertEquals(PROJECT, c.getInt(2));
        c.close();
        assertEquals(3, measureCount(roundID));

        // The inspection opens on its top-level measure points
        SafetyRoundMeasurePointListActivity points = launch(SafetyRoundMeasurePointListActivity.class, intent);
        // Two rows, Scaffolding and Electrical, because Railings sits under Scaffolding.
        assertEquals(2, ((ListView) points.findViewById(R.id.ListView)).getAdapter().getCount());
    }

    private int measureCount(int roundID) {
        // Counts the measures that belong to the round; the result is 0 when there are none.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM SafetyRoundMeasure WHERE SafetyRound_ID = ?", new String[]{String.valueOf(roundID)});
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /** An observation of the new inspection is recorded and saved. */
    @Test
    public void recordMeasure() throws Exception {
        SafetyRoundTabActivity tabs = openProject();
        shadowOf(tabs).clickMenuItem(R.id.add);
        SafetyRoundMeasurePointListActivity points = launch(SafetyRoundMeasurePointListActivity.class, shadowOf(tabs).getNextStartedActivity());

        // "Electrical" has no subpoints: its observations are listed
        clickRow(points.findViewById(R.id.ListView), 1);
        SafetyRoundMeasureListActivity measures = launch(SafetyRoundMeasureListActivity.class, shadowOf(points).getNextStartedActivity());
        clickRow(measures.findViewById(R.id.ListView), 0);
        Intent intent = shadowOf(measures).getNextStartedActivity();
        // The id is read from the intent so that the saved comment can be checked on that very
        // row.
        int measureID = intent.getIntExtra("SafetyRoundMeasureID", 0);

        SafetyRoundMeasureActivity measure = launch(SafetyRoundMeasureActivity.class, intent);
        ((EditText) measure.findViewById(R.id.edit_observations)).setText("Cable across the walkway");
        // The save item is built by hand with the title the menu would give it.
        RoboMenuItem save = new RoboMenuItem(R.id.save);
        save.setTitle("Save");
        assertTrue(measure.onOptionsItemSelected(save));
        idle();

        // Saving finishes the screen with RESULT_OK and writes the edited text to the measure's
        // Comment column.
        assertTrue(measure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(measure).getResultCode());
        Cursor c = db.rawQuery("SELECT Comment FROM SafetyRoundMeasure WHERE ID = ?", new String[]{String.valueOf(measureID)});
        assertTrue(c.moveToFirst());
        assertEquals("Cable across the walkway", c.getString(0));
        c.close();
    }

    /** A task category lists its tasks, and a task that was sent opens with its status log. */
    @Test
    public void openTaskCategoryAndTask() throws Exception {
        SafetyRoundTabActivity tabs = openProject();
        // Navigation item 1 is the tasks tab, and idle lets its fragment be attached before it is
        // looked up.
        tabs.getSupportActionBar().setSelectedNavigationItem(1);
        idle();

        // Admins see drafts, awaiting me and awaiting others; the fixed task awaits the admin
        RecyclerView categories = (RecyclerView) fragment(tabs, SafetyRoundTaskCategoryFragment.class).getView();
        assertEquals(3, categories.getAdapter().getItemCount());
        // Child 1 is the middle category; it starts the task list with mode 1.
        categories.getChildAt(1).findViewById(R.id.categoryHolder).performClick();
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("SafetyRoundMeasureTaskMode", -1));

        SafetyRoundTaskListActivity tasks = launch(SafetyRoundTaskListActivity.class, intent);
        ListView taskList = tasks.findViewById(R.id.ListView);
        // Task 500, status 4, is the only task that category lists.
        assertEquals(1, taskList.getAdapter().getCount());
        clickRow(taskList, 0);

        SafetyRoundMeasureTabActivity task = launch(SafetyRoundMeasureTabActivity.class, shadowOf(tasks).getNextStartedActivity());
        // The task opens with two tabs, its seeded comment in the observations field and the
        // status-log fragment attached, and it stays open.
        assertEquals(2, task.getSupportActionBar().getTabCount());
        assertEquals("Open cable drum", ((EditText) task.findViewById(R.id.edit_observations)).getText().toString());
        assertNotNull(fragment(task, SafetyRoundMeasureStatusLogFragment.class));
        assertFalse(task.isFinishing());
    }
}
