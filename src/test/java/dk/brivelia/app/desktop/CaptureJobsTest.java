package dk.brivelia.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubserver.StubServer;

/**
 * J36-J46, J49, J51-J54: capture (snag and self-monitoring lists) through the app's own screens,
 * against the server stand-in and its seed (stubs/server/seed/30-capture.json).
 */
@RunWith(AppTestRunner.class)
public class CaptureJobsTest {

    static final int SNAG_FOLDER = 201, SELF_FOLDER = 202, SNAG = 301, SELF = 302;

    private DesktopApp app;
    private SQLiteDatabase db;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (DesktopApp) RuntimeEnvironment.getApplication();
        server = TestServer.useIn(app);
        db = app.getWriteableDatabase();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** J36: capture card -> capture types -> folders -> lists; a list the server no longer has goes away. */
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

    // ---------------------------------------------------------------------------------------------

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
