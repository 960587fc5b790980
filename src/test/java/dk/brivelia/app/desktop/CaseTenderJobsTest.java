/*
 * Drives the cases, tenders and others screens end to end against the test server. Each test
 * starts from the main screen built in setUp and moves on by clicking cards, rows or menu items
 * through the Screens helpers. Each screen is opened from the intent that click returned. Because
 * server data arrives asynchronously, tests poll with TestServer.waitFor until adapters hold the
 * expected rows before asserting the ids shown. The app's writable database is kept in a field so
 * tests can seed local rows before a screen opens and count what is left afterwards.
 */
package dk.brivelia.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Cases, a case's applications, tenders, the others screen. */
@RunWith(AppTestRunner.class)
public class CaseTenderJobsTest {

    /**
     * Rebuilt for every test by setUp, so no screen state carries over between tests.
     */
    private Main_Activity main;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        main = Screens.main();
        // The same database the app reads and writes, so rows inserted here are seen by the
        // screens and their syncs.
        db = ((DesktopApp) RuntimeEnvironment.getApplication()).getWriteableDatabase();
    }

    /**
     * The main screen's card grid; tests click cards in it to reach the cases, tenders and others
     * screens.
     */
    private GridView cards() {
        return main.findViewById(R.id.GridView_projectModules);
    }

    /** The cases screen once the cases came from the server. */
    private MasterProjectListActivity cases() throws Exception {
        // Clicking card 4 on the main screen yields the intent that opens the cases screen.
        MasterProjectListActivity cases = Screens.open(MasterProjectListActivity.class, Screens.click(main, cards(), 4));
        ListView list = cases.findViewById(R.id.ListView);
        // The server returns two cases (901 and 902), so the list is loaded once it holds at least
        // two rows.
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        return cases;
    }

    @Test
    public void casesAreListedAndAClosedOneIsRemoved() throws Exception {
        // A case that exists only locally and is missing from the server's list; after the refresh
        // it must be gone from both the list and the MasterProject table.
        ContentValues closed = new ContentValues();
        closed.put("ID", 903);
        closed.put("Name", "Closed depot case");
        closed.put("Active", true);
        db.insertOrThrow("MasterProject", null, closed);

        ListView list = cases().findViewById(R.id.ListView);
        assertEquals(Arrays.asList("901", "902"), Screens.ids(list));
        // Checks the local table as well, so hiding the row in the list alone would not pass.
        assertEquals(0, count("SELECT COUNT(*) FROM MasterProject WHERE ID = 903"));
    }

    @Test
    public void aCaseShowsItsProjectsAndTenders() throws Exception {
        // The case's project is one of the user's projects, which come with the projects' refresh
        ProjectJobsTest.projects(main);
        MasterProjectListActivity cases = cases();
        // Clicking case 901's row opens that case's screen.
        MasterProjectActivity harbour = Screens.open(MasterProjectActivity.class, Screens.click(cases, (ListView) cases.findViewById(R.id.ListView), 901));
        // A one-element array lets the polling lambda hand the view back, since captured locals
        // must be effectively final.
        ExpandableListView[] found = {null};
        TestServer.waitFor(() -> {
            // Runs queued main-looper tasks on every poll, so work the screen posts after loading
            // can install the adapter.
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            ExpandableListView list = harbour.findViewById(R.id.ListView);
            found[0] = list;
            // Two groups means both the projects part and the tenders part have loaded.
            return list != null && list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2;
        });
        ExpandableListView list = found[0];
        // Projects, then tenders
        assertEquals(Arrays.asList("101"), children(list, 0));
        assertEquals(Arrays.asList("921", "922"), children(list, 1));

        // Clicking group 0, child 0 must start the project screen for project 101.
        Intent project = clickChild(harbour, list, 0, 0);
        assertEquals(Project_Activity.class.getName(), project.getComponent().getClassName());
        assertEquals(101, project.getIntExtra("id", 0));
        // Group 1, child 1 is tender 922, which must open the distribution folders view for
        // contract 933.
        Intent tender = clickChild(harbour, list, 1, 1);
        assertEquals(TenderActivity.TenderViewType.TENDER_DISTRIBUTION_FOLDERS, tender.getSerializableExtra(TenderActivity.EXTRA_VIEW_TYPE));
        assertEquals(933, tender.getIntExtra(TenderActivity.EXTRA_TENDER_CONTRACT_ID, 0));
    }

    /**
     * Builds each child view straight from the adapter rather than reading on-screen rows, so it
     * works even when nothing has been laid out, and collects the id text of each child.
     */
    private static List<String> children(ExpandableListView list, int group) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++)
            ids.add(Screens.text(adapter.getChildView(group, i, false, null, list), R.id.GeneralListItem_Id));
        return ids;
    }

    /**
     * Builds the child's view and turns the group and child into a flat list position, because
     * performItemClick expects a position that also counts group headers and the children of
     * expanded groups above it.
     */
    private static Intent clickChild(MasterProjectActivity screen, ExpandableListView list, int group, int child) {
        View view = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(view, position, list.getExpandableListAdapter().getChildId(group, child));
        // Returns the intent the click started and consumes it, so a second call sees only later
        // starts.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void tendersLeadThroughContractsAndFoldersToTheirDocuments() throws Exception {
        // A local tender that the server does not list; its sync must remove it without showing an
        // upload error.
        ContentValues cancelled = new ContentValues();
        cancelled.put("ID", 923);
        cancelled.put("Project_ID", 101);
        cancelled.put("ProjectUser_ID", 301);
        cancelled.put("DocListing_ID", 701);
        cancelled.put("Name", "Demolition (cancelled)");
        db.insertOrThrow("Tender", null, cancelled);

        // Card 5 opens the tenders screen.
        TenderActivity tenders = Screens.open(TenderActivity.class, Screens.click(main, cards(), 5));
        ListView list = tenders.findViewById(R.id.tendersListView);
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        // The cancelled tender is gone, and the sync that said so is no error
        assertEquals(Arrays.asList("921", "922"), Screens.ids(list));
        // Lets pending work finish before checking that no UploadError dialog was added.
        Screens.settle();
        assertNull(tenders.getSupportFragmentManager().findFragmentByTag("UploadError"));

        // Each level reuses TenderActivity: clicking tender 921 opens its contracts, a contract
        // opens its folders, and a folder opens its documents.
        TenderActivity contracts = Screens.open(TenderActivity.class, Screens.click(tenders, list, 921));
        ListView contractList = contracts.findViewById(R.id.tendersListView);
        TestServer.waitFor(() -> contractList.getAdapter() != null && contractList.getAdapter().getCount() == 2);
        // Only membership is checked for contracts, while the folder order 714 then 713 is
        // asserted exactly.
        assertTrue(Screens.ids(contractList).containsAll(Arrays.asList("931", "932")));

        TenderActivity folders = Screens.open(TenderActivity.class, Screens.click(contracts, contractList, 931));
        ListView folderList = folders.findViewById(R.id.tendersListView);
        TestServer.waitFor(() -> folderList.getAdapter() != null && folderList.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("714", "713"), Screens.ids(folderList));

        TenderActivity documents = Screens.open(TenderActivity.class, Screens.click(folders, folderList, 714));
        ListView documentList = documents.findViewById(R.id.tendersListView);
        TestServer.waitFor(() -> documentList.getAdapter() != null && documentList.getAdapter().getCount() == 1);
        // Clicking document 613 must start the file screen with type 6, carrying the tender id and
        // project user id along.
        Intent file = Screens.click(documents, documentList, 613);
        assertEquals(File_Activity.class.getName(), file.getComponent().getClassName());
        assertEquals(6, file.getIntExtra("type", 0));
        assertEquals(921, file.getIntExtra("tenderID", 0));
        assertEquals(301, file.getIntExtra("projectUserID", 0));
    }

    @Test
    public void theOthersScreenOffersArchivesAndOwnFilesAndTheSettings() throws Exception {
        // Card 10 opens the others screen, whose grid must show exactly cards 6, 4 and 5 in that
        // order.
        Others_Activity others = Screens.open(Others_Activity.class, Screens.click(main, cards(), 10));
        GridView grid = others.findViewById(R.id.GridView_projectModules);
        assertEquals(Arrays.asList("6", "4", "5"), Screens.ids(grid));
        // Clicking card 6 must start a screen with type 10.
        assertEquals(10, Screens.click(others, grid, 6).getIntExtra("type", 0));
        shadowOf(others).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(others).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reads the first column of the first row, so the query must return at least one row, as
     * COUNT(*) always does; the cursor is closed before returning.
     */
    private int count(String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
