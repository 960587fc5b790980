package dk.brivelia.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.general.BriveliaConstants;

/** Steps through the app's own screens for the job tests: log in, open a card, click list rows. */
final class Screens {

    private Screens() {
    }

    /** Logs in as Anna through the login screen and opens the main screen once its version check is done. */
    static Main_Activity main() throws Exception {
        // The JDK's TLS, which trusts the stand-in's certificate, rather than the sandbox's Conscrypt
        Security.removeProvider("Conscrypt");
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty())
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        TestServer.logIn(TestServer.USER, TestServer.PASSWORD);
        assertTrue(TestServer.loggedIn());
        DesktopApp app = (DesktopApp) RuntimeEnvironment.getApplication();
        Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
        TestServer.waitFor(() -> TB_Constants.getValue(app.getReadableDatabase(), BriveliaConstants.CONSTANT_TABLE_MIN_CLIENT_VERSION) != null);
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Opens the screen of the started intent, as the app does. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen's list once it shows at least n rows. */
    static ListView list(Activity screen, int n) throws InterruptedException {
        ListView list = screen.findViewById(R.id.ListView_Companies);
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= n);
        return list;
    }

    /** Clicks the row (or card) whose hidden id is id and returns the screen that it starts (null if none). */
    static Intent click(Activity screen, AdapterView<?> list, int id) {
        return click(screen, list, R.id.GeneralListItem_Id, id);
    }

    /** Clicks the first row of the given row type (rows that share id 0, like a project's modules). */
    static Intent clickType(Activity screen, AdapterView<?> list, int type) {
        return click(screen, list, R.id.GeneralListItem_Type, type);
    }

    private static Intent click(Activity screen, AdapterView<?> list, int viewId, int value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (String.valueOf(value).equals(text(row, viewId))) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        throw new AssertionError("No row " + value + " in " + texts(list, viewId));
    }

    /** The hidden ids of the rows. */
    static List<String> ids(AdapterView<?> list) {
        return texts(list, R.id.GeneralListItem_Id);
    }

    /** The text of one view of every row. */
    static List<String> texts(AdapterView<?> list, int viewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(text(list.getAdapter().getView(i, null, list), viewId));
        return texts;
    }

    /** Waits until no background task of the app runs and the main looper is idle. */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        TestServer.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action row of a file screen (file details, file shortcut) with the given row type, or null. */
    static View action(Activity file, int type) {
        ViewGroup rows = file.findViewById(R.id.ListView_fileAction);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (String.valueOf(type).equals(text(rows.getChildAt(i), R.id.ProjectListItem_Type)))
                return rows.getChildAt(i);
        return null;
    }

    /** A table of the server stand-in's data as JSON text (read reflectively: its Gson lives outside the sandbox). */
    static String serverTable(String table) throws Exception {
        Object server = TestServer.get();
        return (String) server.getClass().getMethod("tableText", String.class).invoke(server, table);
    }

    /** A row of the server stand-in's data, by ID, as JSON text. */
    static String serverRow(String table, int id) throws Exception {
        Object server = TestServer.get();
        return String.valueOf(server.getClass().getMethod("find", String.class, String.class, Object.class).invoke(server, table, "ID", id));
    }

    /** Robolectric records the screens that an activity starts, but not those of a task stack that it starts (android.app.TaskStackBuilder). */
    @Implements(Instrumentation.class)
    public static class RecordedTaskStack extends ShadowInstrumentation {
        @Implementation
        protected int execStartActivitiesAsUser(Context who, IBinder thread, IBinder token, Activity target, Intent[] intents, Bundle options, int userId) {
            execStartActivities(who, thread, token, target, intents, options);
            return 0;
        }
    }

    static String text(View row, int viewId) {
        TextView view = row.findViewById(viewId);
        return view == null ? null : view.getText().toString();
    }
}
