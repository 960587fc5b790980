/*
 * Drives real activities under Robolectric against the StubServer that TestServer.useIn installs,
 * then checks both what the screens do and what the server's JSON data holds afterwards: user
 * objects, tables and stored files. Most tests wait on dialogs through question, clickButton and
 * typeAndConfirm, which poll with TestServer.waitFor because the app's server calls finish off the
 * test thread. startMain and pushTap build the two common starting points: a launched main screen
 * and the intent a tapped push notification would open. Tests that change server data put the old
 * values back in finally blocks, so the change is undone even when an assertion fails.
 */
package dk.brivelia.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.acra.ACRA;
import org.acra.ACRAConstants;
import org.acra.ReportField;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.general.BriveliaConstants;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.app.desktop.service.FirebaseMessagingService;
import stubserver.StubServer;

/** The start, account and settings jobs, run against the server stand-in. */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {

    /**
     * Both fields are set again before each test by setUp.
     */
    private DesktopApp app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The cast holds only while the test runner is set up with DesktopApp as the application
        // class.
        app = (DesktopApp) RuntimeEnvironment.getApplication();
        // Tests read and change the returned server's JSON directly, for instance to change a
        // password or end sessions.
        server = TestServer.useIn(app);
    }

    /** The question on screen: the newest showing alert that is not a progress dialog. */
    private static AlertDialog question() {
        // The list also keeps dialogs that were dismissed, hence the isShowing check below;
        // walking from the end finds the newest first.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // ProgressDialog is itself an AlertDialog, so it must be excluded by name or a busy
        // indicator would be taken for the question.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing())
                return (AlertDialog) shown.get(i);
        // Null when no question is showing, which callers use both as "not asked yet" and, in one
        // test, as "nothing was asked".
        return null;
    }

    /**
     * which is a DialogInterface button constant such as BUTTON_POSITIVE; waiting for the dialog
     * to close afterwards keeps the next question() call from finding the same dialog again.
     */
    private static void clickButton(int which) throws InterruptedException {
        TestServer.waitFor(() -> question() != null);
        AlertDialog dialog = question();
        dialog.getButton(which).performClick();
        TestServer.waitFor(() -> !dialog.isShowing());
    }

    private static void typeAndConfirm(String text) throws InterruptedException {
        // The text dialog often opens only after an earlier one closes, so the wait is for a
        // question that already holds the fragment_edit field.
        TestServer.waitFor(() -> question() != null && question().findViewById(R.id.fragment_edit) != null);
        ((EditText) question().findViewById(R.id.fragment_edit)).setText(text);
        clickButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** What the server last heard from the user's device about a push setting. */
    private static String device(JsonObject user, String key) {
        // Gives null when the user has no device object or no such key, so a wait comparing with
        // "1" or "0" keeps polling instead of failing.
        return user.has("device") && user.getAsJsonObject("device").has(key) ? user.getAsJsonObject("device").get(key).getAsString() : null;
    }

    /**
     * Returns as soon as one of three outcomes is reached: the activity finished, it asked a
     * question, or the start-up sync stored the minimum client version.
     */
    private Main_Activity startMain() throws InterruptedException {
        Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
        TestServer.waitFor(() -> main.isFinishing() || question() != null
                || TB_Constants.getValue(app.getReadableDatabase(), BriveliaConstants.CONSTANT_TABLE_MIN_CLIENT_VERSION) != null);
        return main;
    }

    /** The intent of the notification that a push shows, the message delivered as the host delivers it. */
    private Intent pushTap(String... data) {
        // The pairs in data become message keys and values; an odd count throws on data[i + 1].
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Brivelia");
        for (int i = 0; i < data.length; i += 2)
            message.putString(data[i], data[i + 1]);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first makes the notification at index 0 below the one this push showed.
        manager.cancelAll();
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
        // The saved intent is what the notification's PendingIntent would open when tapped.
        return shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
    }

    @Test
    public void forgottenPasswordIsSentToAValidAddressOnly() throws Exception {
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        JsonObject anna = server.userByLogin(TestServer.USER);
        // Removing the flag makes the later wait pass only on a request sent by this test.
        anna.remove("password_sent");

        login.findViewById(R.id.TextView_ForgotPassword).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // A text with no domain is not a valid address, so no reset may reach the server.
        typeAndConfirm("anna.nordbyg");
        assertFalse(anna.has("password_sent"));

        login.findViewById(R.id.TextView_ForgotPassword).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        typeAndConfirm(TestServer.USER);
        TestServer.waitFor(() -> anna.has("password_sent"));
    }

    @Test
    public void changedPasswordIsAskedForAndTheSyncRunsAgain() throws Exception {
        TestServer.logIn(TestServer.USER, TestServer.PASSWORD);
        JsonObject anna = server.userByLogin(TestServer.USER);
        // Changing the password and ending sessions makes the app's stored login fail on its next
        // server call.
        anna.addProperty("password", "Anna-new");
        server.endSessions();
        try {
            Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
            // The version check finds the session gone and the stored password outdated
            clickButton(DialogInterface.BUTTON_POSITIVE);
            typeAndConfirm("Anna-new");
            TestServer.waitFor(() -> TB_Constants.getValue(app.getReadableDatabase(), BriveliaConstants.CONSTANT_TABLE_MIN_CLIENT_VERSION) != null);
            assertFalse(main.isFinishing());
        } finally {
            // Restored even on failure, since the login of the user is changed on the shared
            // server data.
            anna.addProperty("password", TestServer.PASSWORD);
        }
    }

    @Test
    public void settingsSendPushChoicesAndLogOff() throws Exception {
        TestServer.logIn(TestServer.USER, TestServer.PASSWORD);
        JsonObject anna = server.userByLogin(TestServer.USER);
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("isLoggedIn", true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);

        // The click toggles the push preference; the server must then record "1" for this device.
        fragment.findPreference("sr_active").performClick();
        TestServer.waitFor(() -> "1".equals(device(anna, "sr_active")));

        // Legal: the version and copyright
        fragment.findPreference("legal").performClick();
        Legal_Activity legal = Robolectric.buildActivity(Legal_Activity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) legal.findViewById(R.id.legal_text)).getText().toString().contains("3.7.5"));

        // Send log: an e-mail with the log attached
        while (shadowOf(settings).getNextStartedActivity() != null);
        fragment.findPreference("report").performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // Clear cache: downloaded files are gone
        File download = new File(Storage.getFilesDir(app, "/Android/data/dk.brivelia.app.desktop/downloads/"), "plan.pdf");
        // createNewFile returns false if the file already exists, so the assertion also proves a
        // fresh file.
        assertTrue(download.createNewFile());
        fragment.findPreference("clear_cache").performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(download.exists());

        // Log off: the push is turned off on the server and the login screen opens
        fragment.findPreference("logoff").performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // Logging off first tells the server to turn notifications off, then clears the login.
        TestServer.waitFor(() -> "0".equals(device(anna, "notifications")));
        assertFalse(TestServer.loggedIn());
        assertEquals(Login_Activity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOffWithManagedAzureSignInGoesToTheAzureLogin() throws Exception {
        TestServer.logIn(TestServer.USER, TestServer.PASSWORD);
        Bundle managed = new Bundle();
        // The managed restriction aad_enabled set to 1 switches the app to Azure sign-in.
        managed.putInt("aad_enabled", 1);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(managed);
        startMain();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("isLoggedIn", true)).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference("logoff").performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // Lets work posted to the main looper, such as the start of the next activity, run before
        // checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(AzureLoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void licenceMustBeAcceptedBeforeUse() throws Exception {
        JsonObject bo = server.userByLogin("bo@vestjyskel.example");
        // With the licence unaccepted on the server, the main screen must ask for acceptance.
        bo.addProperty("license_accepted", false);
        TestServer.logIn("bo@vestjyskel.example", "Bo-2026");

        // Declining closes the app
        Main_Activity main = startMain();
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        // Declining must leave the server's flag unchanged.
        assertFalse(bo.get("license_accepted").getAsBoolean());

        // A push tapped meanwhile opens once the licence is accepted
        Main_Activity accepted = startMain();
        shadowOf(accepted).clearNextStartedActivities();
        // The push arrives while the licence question is open and must be held back until
        // acceptance.
        accepted.onNewIntent(pushTap("Type", "2", "DeficiencyList_ID", "301", "Notification_ID", "784"));
        Screens.settle();
        // After settling, nothing has been started, which shows the push is still waiting.
        assertNull(shadowOf(accepted).peekNextStartedActivity());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        TestServer.waitFor(() -> bo.get("license_accepted").getAsBoolean());
        TestServer.waitFor(() -> "true".equals(TB_Constants.getValue(app.getReadableDatabase(), BriveliaConstants.CONSTANT_TABLE_LICENSE_ACCEPTED)));
        assertFalse(accepted.isFinishing());
        TestServer.waitFor(() -> shadowOf(accepted).peekNextStartedActivity() != null);
        // 784 is the Notification_ID in the push data, carried as the id extra of the opened
        // screen.
        assertEquals(784, shadowOf(accepted).getNextStartedActivity().getIntExtra("id", 0));
    }

    @Test
    public void outdatedClientIsStoppedAndANewVersionAnnouncedOnce() throws Exception {
        TestServer.logIn(TestServer.USER, TestServer.PASSWORD);
        JsonObject versions = server.data.getAsJsonObject("client_versions");
        try {
            // Raising only the latest version makes the app announce it without stopping.
            versions.addProperty("latest", "3.90");
            startMain();
            clickButton(DialogInterface.BUTTON_POSITIVE);
            // The announced version is stored, which is why the second start below asks nothing.
            assertEquals("3.90", TB_Constants.getValue(app.getReadableDatabase(), BriveliaConstants.CONSTANT_TABLE_VERSION_NOTIFICATION));
            startMain();
            assertNull(question());

            // Raising the minimum makes this client outdated, so confirming the notice closes the
            // main screen.
            versions.addProperty("minimum", "3.80");
            Main_Activity main = startMain();
            clickButton(DialogInterface.BUTTON_POSITIVE);
            assertTrue(main.isFinishing());
        } finally {
            // Both versions go back to the values the other tests run with.
            versions.addProperty("minimum", "3.50");
            versions.addProperty("latest", "3.75");
        }
    }

    @Test
    public void pushTapOpensItsNotificationOrDeficiencyAndLongBackGoesHome() throws Exception {
        // The login returns an activity whose earlier started activities are cleared so only
        // push-driven starts remain.
        shadowOf(TestServer.logIn(TestServer.USER, TestServer.PASSWORD)).clearNextStartedActivities();
        Intent push = pushTap("Type", "2", "DeficiencyList_ID", "301", "Notification_ID", "785");
        // The push intent is the launch intent, as when the app is opened from the notification.
        Main_Activity main = Robolectric.buildActivity(Main_Activity.class, push).setup().get();
        TestServer.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Notification_Activity notification = Screens.open(Notification_Activity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Registration assigned to you", ((TextView) notification.findViewById(R.id.notification_Title_Value)).getText().toString());

        // A capture push: the deficiency, of a list that lies in a folder
        shadowOf(main).clearNextStartedActivities();
        // Type 1 with a Deficiency_ID opens that deficiency rather than a notification screen.
        main.onNewIntent(pushTap("Type", "1", "DeficiencyList_ID", "301", "Deficiency_ID", "3201"));
        TestServer.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Deficiency_Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3201, opened.getIntExtra("deficiencyID", 0));

        Others_Activity others = Robolectric.buildActivity(Others_Activity.class).setup().get();
        // A long press on back must be consumed and lead home.
        assertTrue(others.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent home = shadowOf(others).getNextStartedActivity();
        assertEquals(Main_Activity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP makes home reuse the existing main screen and drop the screens above it.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void crashCaughtByAcraReachesTheServerAfterANewLogin() throws Exception {
        TestServer.logIn(TestServer.USER, TestServer.PASSWORD);
        app.onCreate(); // the app started again, now with the stand-in as its server
        // With the session ended, the report can only be uploaded after the app logs in again.
        server.endSessions();
        // Robolectric's android.os.Build holds a public instance field that a device's lacks: ACRA reads every public
        // field of Build as a constant, fails on it and loses all the report fields after BUILD, the version among them
        ACRA.getConfig().setCustomReportContent(Arrays.stream(ACRAConstants.DEFAULT_REPORT_FIELDS)
                .filter(field -> field != ReportField.BUILD).toArray(ReportField[]::new));
        // A silent exception is reported without ending the test process.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("crash-4711"));
        // Waits until the server's reports table holds at least one row.
        TestServer.waitFor(() -> server.table("reports").size() > 0);
        JsonObject report = server.table("reports").get(0).getAsJsonObject();
        assertEquals("3.7.5", report.get("app_version").getAsString());
        // crash_file names a file stored on the server, whose bytes must hold the exception
        // message.
        assertTrue(new String(server.files.get(report.get("crash_file").getAsString()), StandardCharsets.UTF_8).contains("crash-4711"));
        assertTrue(new String(server.files.get(report.get("log_file").getAsString()), StandardCharsets.UTF_8).contains("DesktopApp: onCreate Called"));
    }

    @Test
    public void startUpEmptiesTheTemporaryFolderAndMapsFileIcons() throws Exception {
        // A leftover file in the temporary folder, which start-up must delete.
        File temporary = new File(Storage.getRootFolder(app), "/Android/data/dk.brivelia.app.desktop/tmp/old.jpg");
        temporary.getParentFile().mkdirs();
        assertTrue(temporary.createNewFile());
        // A new process: the picture storage manager of an earlier test's app is gone
        Field instance = PictureStorageManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next onCreate build a new manager.
        instance.set(null, null);
        app.onCreate();
        assertFalse(temporary.exists());
        // The extension is given in upper case and still maps to the PDF icon.
        assertEquals(R.drawable.ext_pdf, Storage.getFileIcon(app.iconExtensionDrawableId, "PDF"));
    }
}
