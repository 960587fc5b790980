/*
 * Drives the app's project screens from the main screen under Robolectric and checks the rows
 * shown, the intents started and what ends up in the app's SQLite database. Each test starts from
 * the main screen built in setUp. The static helpers chain the navigation: position 1 of the main
 * screen's module grid opens the projects list, and a project row chosen by its id opens that
 * project's modules. Assertions compare row ids or type texts in the lists, intent extras and
 * direct queries on stored rows.
 */
package dk.brivelia.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.GridView;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import dk.brivelia.app.desktop.database.TB_Project;

/** My projects, archived projects, a project's modules, version sets. */
@RunWith(AppTestRunner.class)
public class ProjectJobsTest {

    private DesktopApp app;
    private Main_Activity main;

    /**
     * Each test gets the application, for direct database access, and a freshly opened main
     * screen.
     */
    @Before
    public void setUp() throws Exception {
        app = (DesktopApp) RuntimeEnvironment.getApplication();
        main = Screens.main();
    }

    /** The main screen's projects card, after the refresh of contacts and projects. */
    static Project_Activity projects(Main_Activity main) throws Exception {
        // Position 1 of the main screen's module grid is the projects card. The intent it starts
        // is opened as a Project_Activity.
        Project_Activity projects = Screens.open(Project_Activity.class, Screens.click(main, (GridView) main.findViewById(R.id.GridView_projectModules), 1));
        Screens.list(projects, 2);
        return projects;
    }

    /** A project opened from the projects list, with its modules shown. */
    static Project_Activity project(Main_Activity main, int projectId, int modules) throws Exception {
        Project_Activity projects = projects(main);
        // The project row is picked by its id, not its list position. The screen it starts is
        // another Project_Activity, which shows the project's modules.
        Project_Activity project = Screens.open(Project_Activity.class, Screens.click(projects, Screens.list(projects, 2), projectId));
        Screens.list(project, modules);
        return project;
    }

    @Test
    public void myProjectsAreRefreshedAndAProjectGoneFromTheServerIsRemoved() throws Exception {
        // This local project, with server id 199, is written before the projects screen opens, so
        // the refresh finds it and must delete it.
        TB_Project gone = new TB_Project();
        gone.setValue(TB_Project.COL_SERVER_ID, 199);
        gone.setValue(TB_Project.COL_PROJECTTITLE, "Removed project");
        gone.setValue(TB_Project.COL_ARCHIVE, false);
        gone.doUpdate(app.getWriteableDatabase());

        ListView list = Screens.list(projects(main), 2);
        // Only the first two ids are compared here. The count on the next line then pins the list
        // to exactly 101 and 102, so 199 is not shown.
        assertEquals(Arrays.asList("101", "102"), Screens.ids(list).subList(0, 2));
        assertEquals(2, list.getAdapter().getCount());
        // The project must also be gone from storage, not just hidden from the list.
        Cursor c = app.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM Project WHERE ID = 199", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void archivedProjectsAreListedFromTheOthersScreen() throws Exception {
        // The projects screen is opened first so that the refresh has stored the archived projects
        // before the others screen lists them.
        projects(main);
        Others_Activity others = Screens.open(Others_Activity.class, Screens.click(main, (GridView) main.findViewById(R.id.GridView_projectModules), 10));
        Project_Activity archives = Screens.open(Project_Activity.class, Screens.click(others, (GridView) others.findViewById(R.id.GridView_projectModules), 6));
        ListView list = Screens.list(archives, 2);
        // The whole list is compared, in the order 104 then 103, so no active project may appear
        // among the archives.
        assertEquals(Arrays.asList("104", "103"), Screens.ids(list));
    }

    @Test
    public void aProjectShowsTheModulesOfItsProjectUser() throws Exception {
        Project_Activity harbour = project(main, 101, 5);
        assertEquals(Arrays.asList("3", "6", "12", "23", "29"), Screens.texts(Screens.list(harbour, 5), R.id.GeneralListItem_Type));
        // Opening project 101 also sets the app's project user, here the row with ID 301.
        assertEquals(Integer.valueOf(301), app.getProjectUser().getValue("ID"));

        // Only the workspace and version sets in a project where Anna is no administrator
        Project_Activity school = project(main, 102, 2);
        assertEquals(Arrays.asList("3", "23"), Screens.texts(Screens.list(school, 2), R.id.GeneralListItem_Type));
    }

    @Test
    public void versionSetsListTheirFilesPerArea() throws Exception {
        Project_Activity project = project(main, 101, 5);
        Project_Activity sets = Screens.open(Project_Activity.class, Screens.clickType(project, Screens.list(project, 5), 23));
        assertEquals(Arrays.asList("762", "761"), Screens.ids(Screens.list(sets, 2)));
        // Version set 761 is opened by its id, although it is listed second after 762.
        Project_Activity areas = Screens.open(Project_Activity.class, Screens.click(sets, Screens.list(sets, 2), 761));
        Project_Activity published = Screens.open(Project_Activity.class, Screens.clickType(areas, Screens.list(areas, 2), 26));
        ListView files = Screens.list(published, 2);
        assertEquals(Arrays.asList("611", "612"), Screens.ids(files));

        // Clicking file 611 must start File_Activity with type 7, version 1 and its version set's
        // id 761 as extras.
        Intent file = Screens.click(published, files, 611);
        assertEquals(File_Activity.class.getName(), file.getComponent().getClassName());
        assertEquals(7, file.getIntExtra("type", 0));
        assertEquals(1, file.getIntExtra("version", 0));
        assertEquals(761, file.getIntExtra("versionset_id", 0));
        // File 601 is absent from area 26 but listed under area 25, so each area shows only its
        // own files.
        assertFalse(Screens.ids(files).contains("601"));
        assertTrue(Screens.ids(Screens.list(Screens.open(Project_Activity.class, Screens.clickType(areas, Screens.list(areas, 2), 25)), 2)).contains("601"));
    }
}
