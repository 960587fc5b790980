package dk.brivelia.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.List;

/** J17 workspace, J18 publication space, J19 distribution space, J21 search, J22 personal and company files. */
@RunWith(AppTestRunner.class)
public class FileJobsTest {

    private Main_Activity main;

    @Before
    public void setUp() throws Exception {
        main = Screens.main();
    }

    /** A module of project 101, opened from its modules list. */
    private Project_Activity module(int type) throws Exception {
        Project_Activity project = ProjectJobsTest.project(main, 101, 5);
        return Screens.open(Project_Activity.class, Screens.clickType(project, Screens.list(project, 5), type));
    }

    @Test
    public void workspaceFoldersAndFilesAreBrowsed() throws Exception {
        Project_Activity workspace = module(3);
        ListView root = Screens.list(workspace, 3);
        assertEquals(Arrays.asList("502", "503", "508"), Screens.ids(root));

        Project_Activity drawings = Screens.open(Project_Activity.class, Screens.click(workspace, root, 502));
        ListView list = Screens.list(drawings, 3);
        assertEquals(Arrays.asList("504", "601", "602"), Screens.ids(list));
        Intent file = Screens.click(drawings, list, 601);
        assertEquals(File_Activity.class.getName(), file.getComponent().getClassName());
        assertEquals(1, file.getIntExtra("type", 0));
        assertEquals(601, file.getIntExtra("id", 0));

        // An empty folder shows the empty text instead of the list
        Project_Activity photos = Screens.open(Project_Activity.class, Screens.click(workspace, root, 508));
        TestServer.waitFor(() -> photos.findViewById(R.id.Loading_Title).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) photos.findViewById(R.id.ListView_Companies)).getAdapter().getCount());
    }

    @Test
    public void publicationSpaceShowsDocListingsFoldersAndFiles() throws Exception {
        Project_Activity publication = module(6);
        ListView docListings = Screens.list(publication, 2);
        // The archived doclisting is not shown
        assertEquals(Arrays.asList("701", "702"), Screens.ids(docListings));

        Project_Activity architect = Screens.open(Project_Activity.class, Screens.click(publication, docListings, 701));
        ListView folders = Screens.list(architect, 3);
        assertEquals(Arrays.asList("-1", "711", "712"), Screens.ids(folders));

        Project_Activity plans = Screens.open(Project_Activity.class, Screens.click(architect, folders, 711));
        ListView files = Screens.list(plans, 2);
        assertEquals(Arrays.asList("611", "614"), Screens.ids(files));
        Intent file = Screens.click(plans, files, 611);
        assertEquals(2, file.getIntExtra("type", 0));

        Project_Activity all = Screens.open(Project_Activity.class, Screens.click(architect, folders, -1));
        assertEquals(3, Screens.list(all, 3).getAdapter().getCount());
    }

    @Test
    public void distributionSpaceShowsListsTheirDocListingsFoldersAndFiles() throws Exception {
        Project_Activity distribution = module(12);
        ListView lists = Screens.list(distribution, 2);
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
        assertEquals(3, Screens.click(power, files, 612).getIntExtra("type", 0));
    }

    @Test
    public void searchFindsWorkspaceFilesAndShowsNoneForAnUnknownTerm() throws Exception {
        Project_Activity workspace = module(3);
        Screens.list(workspace, 3);

        List<String> found = Screens.ids(Screens.list(search(workspace, "plan"), 1));
        assertEquals(Arrays.asList("601"), found);

        Project_Activity nothing = search(workspace, "no such file");
        TestServer.waitFor(() -> nothing.findViewById(R.id.Loading_Title).getVisibility() == View.VISIBLE);
    }

    /** Submits the search of the screen's menu and opens the result screen it starts. */
    private static Project_Activity search(Project_Activity screen, String text) throws Exception {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.project_search).getActionView()).setQuery(text, true);
        TestServer.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(30, result.getIntExtra("type", 0));
        return Screens.open(Project_Activity.class, result);
    }

    @Test
    public void personalAndCompanyFilesAreBrowsedFromTheOthersScreen() throws Exception {
        Others_Activity others = Screens.open(Others_Activity.class, Screens.click(main, (GridView) main.findViewById(R.id.GridView_projectModules), 10));
        GridView cards = others.findViewById(R.id.GridView_projectModules);

        Project_Activity personal = Screens.open(Project_Activity.class, Screens.click(others, cards, 4));
        ListView mine = Screens.list(personal, 2);
        assertEquals(Arrays.asList("522", "608"), Screens.ids(mine));
        Project_Activity notes = Screens.open(Project_Activity.class, Screens.click(personal, mine, 522));
        assertEquals(Arrays.asList("607"), Screens.ids(Screens.list(notes, 1)));
        Intent file = Screens.click(notes, Screens.list(notes, 1), 607);
        assertTrue(file.getBooleanExtra("ownFiles", false));

        Project_Activity company = Screens.open(Project_Activity.class, Screens.click(others, cards, 5));
        assertEquals(Arrays.asList("542", "610"), Screens.ids(Screens.list(company, 2)));
        assertNotNull(company);
    }
}
