/*
 * Exercises the file modules end to end against the stub server: the workspace, publication and
 * distribution browsers, search, personal and company files, uploads, file details with download,
 * the model viewer and version compare. Each test starts from the main screen, walks through
 * Project_Activity screens by clicking list rows, and checks the ids each list shows and the
 * extras of the intent each click starts. The private helpers chain together: module opens a
 * module of project 101, folder opens a workspace folder in it, and file opens a file screen from
 * a folder once its revision has arrived. Uploads are confirmed in two places: the File table of
 * the local database and the bytes the stub server stored.
 */
package dk.brivelia.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.communication.GetHttpClient;
import stubserver.StubServer;

/**
 * Workspace, publication space, distribution space, search, personal and company files,
 * upload into a folder, upload of a shared file, file details and download, model viewer,
 * version compare.
 */
@RunWith(AppTestRunner.class)
public class FileJobsTest {

    /**
     * The main screen, created fresh for every test, from which every navigation starts.
     */
    private Main_Activity main;

    @Before
    public void setUp() throws Exception {
        main = Screens.main();
    }

    /** A module of project 101, opened from its modules list. */
    private Project_Activity module(int type) throws Exception {
        // Opens project 101 from the main screen; the list of that project is expected to hold 5
        // rows, and clickType picks the row whose type matches the argument.
        Project_Activity project = ProjectJobsTest.project(main, 101, 5);
        return Screens.open(Project_Activity.class, Screens.clickType(project, Screens.list(project, 5), type));
    }

    @Test
    public void workspaceFoldersAndFilesAreBrowsed() throws Exception {
        Project_Activity workspace = module(3);
        ListView root = Screens.list(workspace, 3);
        // The number passed to Screens.list matches the row count asserted right after it; here
        // the workspace root holds three folders.
        assertEquals(Arrays.asList("502", "503", "508"), Screens.ids(root));

        Project_Activity drawings = Screens.open(Project_Activity.class, Screens.click(workspace, root, 502));
        ListView list = Screens.list(drawings, 3);
        assertEquals(Arrays.asList("504", "601", "602"), Screens.ids(list));
        // Screens.click returns the intent the row started, so its target class and extras can be
        // checked without opening the file screen.
        Intent file = Screens.click(drawings, list, 601);
        assertEquals(File_Activity.class.getName(), file.getComponent().getClassName());
        assertEquals(1, file.getIntExtra("type", 0));
        assertEquals(601, file.getIntExtra("id", 0));

        // An empty folder shows the empty text instead of the list
        Project_Activity photos = Screens.open(Project_Activity.class, Screens.click(workspace, root, 508));
        // For folder 508 the test waits for Loading_Title to become visible and then expects an
        // adapter with zero rows.
        TestServer.waitFor(() -> photos.findViewById(R.id.Loading_Title).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) photos.findViewById(R.id.ListView_Companies)).getAdapter().getCount());
    }

    @Test
    public void publicationSpaceShowsDocListingsFoldersAndFiles() throws Exception {
        Project_Activity publication = module(6);
        // Two rows are expected even though the server holds a third, archived doclisting.
        ListView docListings = Screens.list(publication, 2);
        // The archived doclisting is not shown
        assertEquals(Arrays.asList("701", "702"), Screens.ids(docListings));

        Project_Activity architect = Screens.open(Project_Activity.class, Screens.click(publication, docListings, 701));
        ListView folders = Screens.list(architect, 3);
        // The "-1" row comes before the real folders; opening it at the end of this test lists
        // three files, one more than folder 711 alone.
        assertEquals(Arrays.asList("-1", "711", "712"), Screens.ids(folders));

        Project_Activity plans = Screens.open(Project_Activity.class, Screens.click(architect, folders, 711));
        ListView files = Screens.list(plans, 2);
        assertEquals(Arrays.asList("611", "614"), Screens.ids(files));
        Intent file = Screens.click(plans, files, 611);
        // A file opened from the publication space carries type 2, where a workspace file carries
        // 1 and a distribution file carries 3.
        assertEquals(2, file.getIntExtra("type", 0));

        Project_Activity all = Screens.open(Project_Activity.class, Screens.click(architect, folders, -1));
        assertEquals(3, Screens.list(all, 3).getAdapter().getCount());
    }

    @Test
    public void distributionSpaceShowsListsTheirDocListingsFoldersAndFiles() throws Exception {
        Project_Activity distribution = module(12);
        ListView lists = Screens.list(distribution, 2);
        // The lists are expected in the order 732 then 731, so the order is not ascending by id.
        assertEquals(Arrays.asList("732", "731"), Screens.ids(lists));

        Project_Activity contractor = Screens.open(Project_Activity.class, Screens.click(distribution, lists, 732));
        ListView docListings = Screens.list(contractor, 3);
        // All files, the doclisting with files on the list, and the coordinating list
        assertEquals(Arrays.asList("-1", "702", "731"), Screens.ids(docListings));

        Project_Activity electrical = Screens.open(Project_Activity.class, Screens.click(contractor, docListings, 702));
        ListView folders = Screens.list(electrical, 2);
        assertEquals(Arrays.asList("714", "713"), Screens.ids(folders));

        Project_Activity power = Screens.open(Project_Activity.class, Screens.click(electrical, folders, 713));
        ListView files = Screens.list(power, 1);
        assertEquals(Arrays.asList("612"), Screens.ids(files));
        // The type extra is 3 for a file reached through the distribution space.
        assertEquals(3, Screens.click(power, files, 612).getIntExtra("type", 0));
    }

    @Test
    public void searchFindsWorkspaceFilesAndShowsNoneForAnUnknownTerm() throws Exception {
        Project_Activity workspace = module(3);
        // The returned root list is not used; the call only makes the root listing load before the
        // search menu is built.
        Screens.list(workspace, 3);

        List<String> found = Screens.ids(Screens.list(search(workspace, "plan", 30), 1));
        assertEquals(Arrays.asList("601"), found);

        // An unknown term still starts a result screen of type 30; the check is that its
        // Loading_Title becomes visible.
        Project_Activity nothing = search(workspace, "no such file", 30);
        TestServer.waitFor(() -> nothing.findViewById(R.id.Loading_Title).getVisibility() == View.VISIBLE);
    }

    @Test
    public void searchFindsPublishedAndDistributedFiles() throws Exception {
        Project_Activity publication = module(6);
        Screens.list(publication, 2);
        // Search in the publication space yields type 31 and in the distribution space type 32,
        // each finding one file.
        assertEquals(Arrays.asList("611"), Screens.ids(Screens.list(search(publication, "ground", 31), 1)));
        Project_Activity distribution = module(12);
        Screens.list(distribution, 2);
        assertEquals(Arrays.asList("612"), Screens.ids(Screens.list(search(distribution, "power", 32), 1)));
    }

    /** Submits the search of the screen's menu and opens the result screen it starts. */
    private static Project_Activity search(Project_Activity screen, String text, int type) throws Exception {
        // A MenuBuilder is filled through onCreateOptionsMenu and onPrepareOptionsMenu so the
        // SearchView action view exists before it is queried.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        // Earlier started intents are cleared so the peek below can only see the intent this
        // search starts.
        shadowOf(screen).clearNextStartedActivities();
        ((SearchView) menu.findItem(R.id.project_search).getActionView()).setQuery(text, true);
        // setQuery with submit set to true fires the submit listener, and the result screen may be
        // started after a delay, so the test polls for it.
        TestServer.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent result = shadowOf(screen).getNextStartedActivity();
        // The type extra separates which space the search ran in; the caller passes the value it
        // expects.
        assertEquals(type, result.getIntExtra("type", 0));
        return Screens.open(Project_Activity.class, result);
    }

    @Test
    public void personalAndCompanyFilesAreBrowsedFromTheOthersScreen() throws Exception {
        // The Others screen is reached through card 10 of the main grid and shows cards of its
        // own; cards 4 and 5 are opened below.
        Others_Activity others = Screens.open(Others_Activity.class, Screens.click(main, (GridView) main.findViewById(R.id.GridView_projectModules), 10));
        GridView cards = others.findViewById(R.id.GridView_projectModules);

        Project_Activity personal = Screens.open(Project_Activity.class, Screens.click(others, cards, 4));
        ListView mine = Screens.list(personal, 2);
        assertEquals(Arrays.asList("522", "608"), Screens.ids(mine));
        Project_Activity notes = Screens.open(Project_Activity.class, Screens.click(personal, mine, 522));
        assertEquals(Arrays.asList("607"), Screens.ids(Screens.list(notes, 1)));
        Intent file = Screens.click(notes, Screens.list(notes, 1), 607);
        // Files reached from the personal list carry the ownFiles flag as true.
        assertTrue(file.getBooleanExtra("ownFiles", false));

        Project_Activity company = Screens.open(Project_Activity.class, Screens.click(others, cards, 5));
        assertEquals(Arrays.asList("542", "610"), Screens.ids(Screens.list(company, 2)));
        assertNotNull(company);
    }

    /** The workspace folder of project 101 with the given id (502 Drawings, 503 Minutes). */
    private Project_Activity folder(int id) throws Exception {
        // Opens the workspace root and then the folder; the folder is expected to list one row
        // before it is returned, which holds for 502 and for 503 as this class uses them.
        Project_Activity workspace = module(3);
        Project_Activity folder = Screens.open(Project_Activity.class, Screens.click(workspace, Screens.list(workspace, 3), id));
        Screens.list(folder, 1);
        return folder;
    }

    @Test
    public void recordingsAreUploadedIntoAWorkspaceFolderUnderTheNameGivenOrTheirOwn() throws Exception {
        StubServer server = TestServer.get();
        // RECORD_AUDIO is granted at application level so the audio menu item can start the
        // recorder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Project_Activity minutes = folder(503);

        // Naming the recording "Site walk" stores it as "Site walk.txt", because the extension
        // comes from the recorder's result and not from the name typed.
        int named = record(minutes, "memo.txt", "Site walk", "Site walk.txt");
        // An empty name keeps the recording's own name
        int unnamed = record(minutes, "memo2.txt", "", "memo2.txt");
        List<String> ids = Screens.ids(Screens.list(minutes, 3));
        // The new ids are not known in advance, so the list is checked with containsAll against
        // the existing file 603 and the two uploaded ids.
        assertTrue(ids.containsAll(Arrays.asList("603", String.valueOf(named), String.valueOf(unnamed))));
        // The stub server keeps each upload under the file id followed by ".1", and the bytes must
        // match what was written to the cache file.
        assertEquals("Recorded memo2.txt", new String(server.files.get(unnamed + ".1"), StandardCharsets.UTF_8));
    }

    /** Records (as the audio recorder returns it), names and uploads a file; the file's new id once the folder lists it. */
    private static int record(Project_Activity folder, String recorded, String name, String uploaded) throws Exception {
        // Clicking the menu item must start AudioRecorder_Activity for a result; that request is
        // then answered directly.
        shadowOf(folder).clickMenuItem(R.id.mi_file_new_audio);
        ShadowActivity.IntentForResult recorder = shadowOf(folder).getNextStartedActivityForResult();
        assertEquals(AudioRecorder_Activity.class.getName(), recorder.intent.getComponent().getClassName());
        // The recorded file is written into the folder screen's cache directory with known text,
        // so the upload's bytes can be compared afterwards.
        File file = new File(folder.getCacheDir(), recorded);
        Files.write(file.toPath(), ("Recorded " + recorded).getBytes(StandardCharsets.UTF_8));
        // The result gives both the path and an extension of "txt"; nameAndUpload then expects the
        // name dialog that this result opens.
        shadowOf(folder).receiveResult(recorder.intent, Activity.RESULT_OK, new Intent().putExtra("path", file.getPath()).putExtra("extension", "txt"));
        return nameAndUpload(folder, name, uploaded);
    }

    /** Gives the name in the app's name dialog and waits until the folder lists the uploaded file. */
    private static int nameAndUpload(Project_Activity folder, String name, String uploaded) throws Exception {
        // The latest alert dialog is taken to be the name dialog opened by the result or the menu
        // item just before.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.fragment_edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DesktopApp app = (DesktopApp) RuntimeEnvironment.getApplication();
        // A one-element array holds the id, because the lambda can only write through an
        // effectively final reference.
        int[] id = {0};
        TestServer.waitFor(() -> {
            // The File row is looked up by its stored name; when several rows share that name, the
            // first row of the cursor is used, and 0 means none yet.
            Cursor c = app.getReadableDatabase().rawQuery("SELECT ID FROM File WHERE Name = ?", new String[]{uploaded});
            id[0] = c.moveToFirst() ? c.getInt(0) : 0;
            c.close();
            // The poll ends only when the row exists in the database and the folder's
            // ListView_Companies also shows its id, so the upload and the list refresh have both
            // happened.
            return id[0] > 0 && Screens.ids((ListView) folder.findViewById(R.id.ListView_Companies)).contains(String.valueOf(id[0]));
        });
        return id[0];
    }

    @Test
    public void aFileSharedFromAnotherAppIsUploadedIntoTheFolderChosen() throws Exception {
        StubServer server = TestServer.get();
        File offer = new File(main.getCacheDir(), "Offer.txt");
        Files.write(offer.toPath(), "Offer for the facade".getBytes(StandardCharsets.UTF_8));
        // The share intent targets Project_Activity with the file's Uri in EXTRA_STREAM, as a
        // share from another app would arrive.
        Intent share = new Intent(Intent.ACTION_SEND).setClass(main, Project_Activity.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(offer));

        Project_Activity projects = Screens.open(Project_Activity.class, share);
        Project_Activity project = Screens.open(Project_Activity.class, Screens.click(projects, Screens.list(projects, 2), 101));
        Project_Activity workspace = Screens.open(Project_Activity.class, Screens.clickType(project, Screens.list(project, 5), 3));
        Project_Activity minutes = Screens.open(Project_Activity.class, Screens.click(workspace, Screens.list(workspace, 3), 503));
        Screens.list(minutes, 1);
        // The ACTION_SEND action has to be passed down through the projects, project, workspace
        // and folder screens for the folder to know it holds a share.
        assertEquals(Intent.ACTION_SEND, minutes.getIntent().getAction());

        // The upload menu item opens the same name dialog as a recording; the name "Offer" is
        // stored as "Offer.txt".
        shadowOf(minutes).clickMenuItem(R.id.mi_file_upload);
        int id = nameAndUpload(minutes, "Offer", "Offer.txt");
        // The server's copy for this id, under its ".1" key, must hold the shared file's text.
        assertEquals("Offer for the facade", new String(server.files.get(id + ".1"), StandardCharsets.UTF_8));
    }

    /** A file screen opened from a folder, once it shows the details that came from the server (the revision). */
    private static File_Activity file(Project_Activity folder, int id) throws Exception {
        // The file screen fills the revision field only after the server has answered, so the poll
        // waits for non-empty text.
        File_Activity file = Screens.open(File_Activity.class, Screens.click(folder, Screens.list(folder, 1), id));
        TextView revision = file.findViewById(R.id.fileinfo_Revision_Value);
        TestServer.waitFor(() -> revision.getText().length() > 0);
        // The version picker of the menu may ask for the details once more
        Screens.settle();
        return file;
    }

    @Test
    public void fileDetailsAreShownAndTheOriginalIsDownloadedAndOpened() throws Exception {
        // File 601 in Drawings shows revision C.
        File_Activity file = file(folder(502), 601);
        assertEquals("C", ((TextView) file.findViewById(R.id.fileinfo_Revision_Value)).getText().toString());

        // Started intents are cleared so the VIEW intent read below is the one this download
        // causes.
        shadowOf(file).clearNextStartedActivities();
        Screens.action(file, 5).performClick();
        // The test waits for both effects of action 5: a started intent and a new action 7 row on
        // the screen.
        TestServer.waitFor(() -> shadowOf(file).peekNextStartedActivity() != null && Screens.action(file, 7) != null);
        Intent view = shadowOf(file).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The downloads folder is named 601.3, pairing the file id with the version 3 that the
        // downloaded content names.
        File downloaded = new File(Storage.getFilesDir(file, "/Android/data/dk.brivelia.app.desktop/downloads/601.3"), "Ground floor plan.pdf");
        // ISO_8859_1 maps every byte to one char, so the PDF's binary bytes cannot break the text
        // checks.
        String text = new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF") && text.contains("version 3 rev. C"));

        // Downloaded once: the row now opens the file on the device without asking the server again
        Screens.action(file, 7).performClick();
        // The second VIEW intent comes from action 7 at once, with no wait on the server.
        assertEquals(Intent.ACTION_VIEW, shadowOf(file).getNextStartedActivity().getAction());
    }

    @Test
    public void fileDetailsSurviveARotation() throws Exception {
        Project_Activity folder = folder(502);
        // The activity is built through a controller instead of Screens.open, so recreate can be
        // called on it.
        ActivityController<File_Activity> details = Robolectric.buildActivity(File_Activity.class, Screens.click(folder, Screens.list(folder, 1), 601)).setup();
        details.recreate();
        TextView revision = details.get().findViewById(R.id.fileinfo_Revision_Value);
        // After recreate, the new activity instance must still show revision C.
        TestServer.waitFor(() -> "C".contentEquals(revision.getText()));
    }

    @Test
    public void aConvertedModelOpensInTheServersViewer() throws Exception {
        Project_Activity drawings = folder(502);
        // Folder 504 is a subfolder inside Drawings, and file 604 is opened from it.
        Project_Activity electrical = Screens.open(Project_Activity.class, Screens.click(drawings, Screens.list(drawings, 3), 504));
        File_Activity file = file(electrical, 604);

        Screens.action(file, 7).performClick();
        Intent web = shadowOf(file).getNextStartedActivity();
        String url = web.getStringExtra("UrlExtra");
        // The viewer URL must name the viewer command, file 604 and version 2.
        assertTrue(url, url.contains("cmd=mobile.hoops.viewer") && url.contains("fileid=604") && url.contains("version=2"));
        WebActivity page = Screens.open(WebActivity.class, web);
        // The WebActivity must load exactly the URL from the intent extra.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        // The test also fetches the page itself, to check the server renders the file's name and
        // version into it.
        String html = fetch(url);
        assertTrue(html, html.contains("Cable routes.dwg") && html.contains("version 2 B"));
    }

    @Test
    public void twoVersionsAreComparedAndAnotherCountIsRefused() throws Exception {
        File_Activity file = file(folder(502), 601);

        // Three versions ticked: refused with a message, no page
        Screens.action(file, 9).performClick();
        // The main looper is idled so the dialog shown on click exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<CheckBox> boxes = checkBoxes(dialog.getWindow().getDecorView());
        assertEquals(3, boxes.size());
        // The dialog comes with two boxes ticked, so ticking box 0 as well makes three, which must
        // be refused.
        boxes.get(0).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.file_compare_two_versions_only), ShadowToast.getTextOfLatestToast());
        // After the refusal no activity may have been started.
        assertNull(shadowOf(file).getNextStartedActivity());

        // The two newest, as the dialog ticks them
        Screens.action(file, 9).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(file).getNextStartedActivity().getStringExtra("UrlExtra");
        // The compare URL carries the file as fid and the two versions as version_0 and version_1,
        // the older first.
        assertTrue(url, url.contains("cmd=mobile.leadtools.compare") && url.contains("fid=601") && url.contains("version_0=2") && url.contains("version_1=3"));
        String html = fetch(url);
        assertTrue(html, html.contains("Version 2 B") && html.contains("Version 3 C"));
    }

    /**
     * Walks the view tree depth first and returns every CheckBox in child order; it returns an
     * empty list when there is none.
     */
    private static List<CheckBox> checkBoxes(View view) {
        List<CheckBox> boxes = new ArrayList<>();
        if (view instanceof CheckBox)
            boxes.add((CheckBox) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                boxes.addAll(checkBoxes(((ViewGroup) view).getChildAt(i)));
        return boxes;
    }

    /** A page of the server as the web view gets it. */
    private static String fetch(String url) {
        // Requests the page with a separate HTTP client, asserts status 200 and returns the body
        // as text.
        GetHttpClient client = new GetHttpClient();
        client.get(url, null);
        assertEquals(200, client.getStatusCode());
        return client.getContent();
    }
}
