/*
 * Exercises the notification screens against the stub server: the notification list, a
 * notification's message and file shortcuts, the link from a notification to a deficiency,
 * downloading a file shortcut, and the downloads list. Tests begin on the main screen and open the
 * list through a grid card; the open helper turns a list row into a Notification_Activity, and
 * shortcut791 goes one step further to a FileShortcut_Activity. download drives that screen's
 * actions and returns where the file lands, which the downloads test then compares with a failed
 * download row inserted by hand.
 */
package dk.brivelia.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import dk.brivelia.app.desktop.io.Storage;

/** Notifications, a notification, its deficiency link, a file shortcut, downloads. */
@RunWith(AppTestRunner.class)
public class NotificationJobsTest {

    private Main_Activity main;

    @Before
    public void setUp() throws Exception {
        // A fresh main screen for every test, from which the notification and downloads cards are
        // opened.
        main = Screens.main();
    }

    private NotificationList_Activity notifications() throws Exception {
        // Card 6 of the main grid opens the notification list.
        return Screens.open(NotificationList_Activity.class, Screens.click(main, (GridView) main.findViewById(R.id.GridView_projectModules), 6));
    }

    /** A notification opened from the list, as the list opens it once its details are fetched. */
    private static Notification_Activity open(NotificationList_Activity list, int id) throws Exception {
        Intent started = Screens.click(list, Screens.list(list, 4), id);
        // Screens.click returns null when the row started nothing at once; in that case the list
        // starts the notification later, so the test polls for it.
        if (started == null) {
            TestServer.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
            started = shadowOf(list).getNextStartedActivity();
        }
        return Screens.open(Notification_Activity.class, started);
    }

    @Test
    public void notificationsAreListedNewestFirst() throws Exception {
        ListView list = Screens.list(notifications(), 4);
        // The newest notification comes first, so the ids run in descending order.
        assertEquals(Arrays.asList("785", "783", "782", "781"), Screens.ids(list));
        assertEquals(Arrays.asList("Registration assigned to you", "Weekly summary", "Distribution: Tender package", "New files published in Architect"),
                Screens.texts(list, R.id.GeneralListItem_Title));
    }

    @Test
    public void aNotificationShowsItsMessageAndFileShortcuts() throws Exception {
        NotificationList_Activity list = notifications();
        Notification_Activity published = open(list, 781);
        ListView shortcuts = published.findViewById(R.id.ListView_fileAction);
        // The shortcuts arrive after the notification opens, so the test polls until the adapter
        // holds the two shortcuts.
        TestServer.waitFor(() -> shortcuts.getAdapter() != null && shortcuts.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("791", "792"), Screens.ids(shortcuts));
        assertEquals("New files published in Architect", ((TextView) published.findViewById(R.id.notification_Title_Value)).getText().toString());
        assertTrue(((TextView) published.findViewById(R.id.notification_Message_TextValue)).getText().toString().contains("Carl Berg published 2 files"));
        assertEquals(FileShortcut_Activity.class.getName(), Screens.click(published, shortcuts, 791).getComponent().getClassName());

        // A notification without file shortcuts shows no list
        Notification_Activity summary = open(list, 783);
        assertEquals("Weekly summary", ((TextView) summary.findViewById(R.id.notification_Title_Value)).getText().toString());
        // A notification without shortcuts hides the shortcut list with GONE.
        assertEquals(View.GONE, summary.findViewById(R.id.ListView_fileAction).getVisibility());
    }

    @Test
    @Config(shadows = Screens.RecordedTaskStack.class)
    public void aReadNotificationIsReadOnTheServerAndItsLinkOpensTheDeficiency() throws Exception {
        Notification_Activity assigned = open(notifications(), 785);
        // After opening, the stub server's row for notification 785 must contain "Marked":false.
        assertTrue(Screens.serverRow("notifications", 785).contains("\"Marked\":false"));

        // The link names list 301, which lies in a folder, and its deficiency 3201
        WebView message = assigned.findViewById(R.id.notification_Message_Value);
        Uri link = Uri.parse("https://www.brivelia.dk/mobile?a=deficiencylist.open&b=301&c=3201");
        // The request is a dynamic proxy that returns the link Uri for any call, so its getUrl()
        // gives the link to the client.
        shadowOf(message).getWebViewClient().shouldOverrideUrlLoading(message, (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> link));
        TestServer.waitFor(() -> shadowOf(assigned).peekNextStartedActivity() != null);
        Intent opened = shadowOf(assigned).getNextStartedActivity();
        assertEquals(Deficiency_Activity.class.getName(), opened.getComponent().getClassName());
        // Following the link opens Deficiency_Activity for deficiency 3201.
        assertEquals(3201, opened.getIntExtra("deficiencyID", 0));
    }

    /** The shortcut's screen, downloaded: its file on the device. */
    private static File download(FileShortcut_Activity shortcut, String name) throws Exception {
        // Action 5 is clicked, and the file counts as downloaded once action 7 appears on the
        // screen.
        Screens.action(shortcut, 5).performClick();
        TestServer.waitFor(() -> Screens.action(shortcut, 7) != null);
        // The folder fsc/791.2 joins shortcut 791 with the version 2 that the screen shows.
        return new File(Storage.getFilesDir(shortcut, "/Android/data/dk.brivelia.app.desktop/downloads/fsc/791.2"), name);
    }

    @Test
    public void aFileShortcutIsDownloadedThenOpenedAndMailed() throws Exception {
        FileShortcut_Activity shortcut = shortcut791();
        assertEquals("2", ((TextView) shortcut.findViewById(R.id.fileinfo_Version_Value)).getText().toString());

        // Mailing before the download asks for the download first
        Screens.action(shortcut, 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Mailing before any download starts no activity.
        assertNull(shadowOf(shortcut).getNextStartedActivity());

        File file = download(shortcut, "A-101 Ground floor plan.pdf");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        // The downloaded bytes are read as ISO_8859_1 so the PDF header and the version text can
        // be matched.
        assertTrue(text.startsWith("%PDF") && text.contains("version 2 rev. B"));
        Screens.action(shortcut, 7).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(shortcut).getNextStartedActivity().getAction());
        Screens.action(shortcut, 3).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(shortcut).getNextStartedActivity().getAction());
    }

    /** Shortcut 791, opened from notification 781 through the app's notification screens. */
    private FileShortcut_Activity shortcut791() throws Exception {
        Notification_Activity published = open(notifications(), 781);
        ListView shortcuts = published.findViewById(R.id.ListView_fileAction);
        // Waits for both shortcuts before clicking 791, because the shortcut list fills only after
        // the notification has loaded.
        TestServer.waitFor(() -> shortcuts.getAdapter() != null && shortcuts.getAdapter().getCount() == 2);
        return Screens.open(FileShortcut_Activity.class, Screens.click(published, shortcuts, 791));
    }

    @Test
    public void downloadsListWhatWasDownloadedAndDropAFailedDownload() throws Exception {
        FileShortcut_Activity shortcut = shortcut791();
        download(shortcut, "A-101 Ground floor plan.pdf");
        // A download that did not finish
        ContentValues failed = new ContentValues();
        // The hand-made row for shortcut 792 is marked as not downloaded.
        failed.put("Files_ID", 0);
        failed.put("FileShortcut_ID", 792);
        failed.put("Name", "A-102 First floor plan.pdf");
        failed.put("Version", 1);
        failed.put("Downloaded", false);
        ((DesktopApp) RuntimeEnvironment.getApplication()).getWriteableDatabase().insertOrThrow("FileDownload", null, failed);

        Downloads_Activity downloads = Screens.open(Downloads_Activity.class, Screens.click(main, (GridView) main.findViewById(R.id.GridView_projectModules), 7));
        // Opening downloads through card 7 shows the outdated-download toast for that row.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_download_outdated), ShadowToast.getTextOfLatestToast());
        ListView list = downloads.findViewById(R.id.downloadsListView);
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Only the finished download is listed; the failed row is left out.
        assertEquals(Arrays.asList("A-101 Ground floor plan.pdf"), Screens.texts(list, R.id.GeneralListItem_Title));
        // The row id of the first entry is read from the list, because the download record's id is
        // not known in advance.
        Intent again = Screens.click(downloads, list, Integer.parseInt(Screens.ids(list).get(0)));
        assertEquals(FileShortcut_Activity.class.getName(), again.getComponent().getClassName());
        // A listed download reopens its shortcut screen, carrying shortcut id 791.
        assertEquals(791, again.getIntExtra("id", 0));
    }
}
