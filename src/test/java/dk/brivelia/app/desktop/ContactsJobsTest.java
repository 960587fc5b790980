/*
 * Tests the project users, contacts and person screens by clicking through them as a user would
 * and checking both the UI and the test server's tables. projectUsers reaches the project users
 * screen from project 101, and the tests use it as their starting point. Dialogs are answered with
 * answer, which idles the main looper around each step. Setting rows are located by their visible
 * text through settingsList, row and contains, and toggle clicks one of them. Server state is read
 * as JSON text and checked with contains.
 */
package dk.brivelia.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import dk.brivelia.app.desktop.fragments.UserSettingsFragment;

/** Project users, contacts, a person. */
@RunWith(AppTestRunner.class)
public class ContactsJobsTest {

    /**
     * Rebuilt for every test by setUp.
     */
    private Main_Activity main;

    @Before
    public void setUp() throws Exception {
        main = Screens.main();
    }

    /**
     * Opens project 101 through ProjectJobsTest's helper, then clicks the entry of type 29 in the
     * project's list to reach its users.
     */
    private Contacts_Activity projectUsers() throws Exception {
        Project_Activity project = ProjectJobsTest.project(main, 101, 5);
        return Screens.open(Contacts_Activity.class, Screens.clickType(project, Screens.list(project, 5), 29));
    }

    @Test
    public void aProjectUsersRightsAreChanged() throws Exception {
        Contacts_Activity users = projectUsers();
        ListView list = Screens.list(users, 4);
        // Only membership is checked, so the order of users 11 to 14 is not asserted.
        assertTrue(Screens.ids(list).containsAll(Arrays.asList("11", "12", "13", "14")));

        // Clicking user 12 opens the user settings screen for that project user.
        UserSettingsActivity bo = Screens.open(UserSettingsActivity.class, Screens.click(users, list, 12));
        ListView access = settingsList(bo, R.string.user_access_distribution);
        toggle(access, R.string.user_access_distribution);
        // Done saves the change and finishes the screen, so waiting for isFinishing waits for the
        // save.
        shadowOf(bo).clickMenuItem(R.id.action_done);
        TestServer.waitFor(bo::isFinishing);
        // The server row of project user 302 must now have distribution access set to true.
        String bosRights = Screens.serverRow("project_users", 302);
        assertTrue(bosRights, bosRights.contains("\"ModulDistribution\":true"));
    }

    /** The settings list of the user settings screen that has the setting with this title. */
    private static ListView settingsList(UserSettingsActivity screen, int title) throws Exception {
        String text = screen.getString(title);
        // A one-element array lets the polling lambda return the list, since captured locals must
        // be effectively final.
        ListView[] found = {null};
        TestServer.waitFor(() -> {
            // Polls every fragment because the list must come from a UserSettingsFragment whose
            // view exists and whose adapter already has the titled row; if several match, the last
            // one seen is used.
            for (Fragment fragment : screen.getSupportFragmentManager().getFragments())
                if (fragment instanceof UserSettingsFragment && fragment.getView() != null) {
                    ListView list = fragment.getView().findViewById(R.id.userSettingsList);
                    if (list.getAdapter() != null && row(list, text) >= 0)
                        found[0] = list;
                }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Builds each row view from the adapter and returns the first index whose view tree contains
     * the text, or -1 when no row has it.
     */
    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (contains(list.getAdapter().getView(i, null, list), text))
                return i;
        return -1;
    }

    /**
     * Searches depth-first through nested ViewGroups and matches a TextView only when its whole
     * text equals the given text.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (contains(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /**
     * Clicks the titled row as a user would; the row must exist, because a missing title gives
     * position -1, which is then passed to getView.
     */
    private static void toggle(ListView list, int title) {
        int position = row(list, list.getContext().getString(title));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    @Test
    public void aNewPersonIsInvitedByEmailButNotByAnInvalidAddress() throws Exception {
        Contacts_Activity users = projectUsers();
        Screens.list(users, 4);

        shadowOf(users).clickMenuItem(R.id.user_add);
        // An address with nothing after the at sign must be rejected with the validation toast
        // rather than move on.
        answer("dora@", DialogInterface.BUTTON_POSITIVE);
        assertEquals(users.getString(R.string.forgotten_password_email_validation), ShadowToast.getTextOfLatestToast());

        shadowOf(users).clickMenuItem(R.id.user_add);
        // A well-formed address; the server finds nobody for it, so the invite dialogs follow.
        answer("dora@example.dk", DialogInterface.BUTTON_POSITIVE);
        // Nobody found: invite by e-mail, then the name
        answer(null, DialogInterface.BUTTON_POSITIVE);
        answer("Dora Dam", DialogInterface.BUTTON_POSITIVE);
        // Waits for the toast that names the invited address, since the invitation is sent
        // asynchronously.
        TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("dora@example.dk"));
        String invitations = Screens.serverTable("invitations");
        assertTrue(invitations, invitations.contains("\"Email\":\"dora@example.dk\"") && invitations.contains("\"Name\":\"Dora Dam\""));
    }

    /** Answers the dialog on top: its text field (when text is given) and a button. */
    private static void answer(String text, int button) {
        // Idling first lets the dialog opened by the last click appear, and idling after the click
        // lets its handlers run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null)
            ((EditText) dialog.findViewById(R.id.fragment_edit)).setText(text);
        // Fails with a cast or null error if the latest dialog is not an AlertDialog with that
        // text field.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aContactIsAddedToTheProjectForManualSetup() throws Exception {
        Contacts_Activity users = projectUsers();
        Screens.list(users, 4);

        shadowOf(users).clickMenuItem(R.id.user_add);
        // A name is searched; the negative answer to the next question declines copying another
        // user's rights.
        answer("Erik", DialogInterface.BUTTON_POSITIVE);
        // Not copied from another user: set up by hand
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still receives it.
        TestServer.waitFor(() -> shadowOf(users).peekNextStartedActivity() != null);
        Intent settings = shadowOf(users).getNextStartedActivity();
        assertEquals(UserSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(15, settings.getIntExtra("userid", 0));
        // The id of the newly created project user is taken from the intent and checked on the
        // server to point at user 15.
        int added = settings.getIntExtra("edit_projectuserid", 0);
        assertTrue(Screens.serverRow("project_users", added).contains("\"User_ID\":15"));
    }

    @Test
    public void contactsAreBrowsedByPersonCompanyAndFavourite() throws Exception {
        // Contacts come with the projects' refresh
        ProjectJobsTest.projects(main);
        // Card 8 opens the contacts categories; category types 2, 3 and 5 open persons, companies
        // and favourites respectively.
        Contacts_Activity contacts = Screens.open(Contacts_Activity.class, Screens.click(main, (GridView) main.findViewById(R.id.GridView_projectModules), 8));
        ListView categories = Screens.list(contacts, 5);

        Contacts_Activity persons = Screens.open(Contacts_Activity.class, Screens.clickType(contacts, categories, 2));
        assertEquals(Arrays.asList("11", "12", "13", "14", "15"), Screens.ids(Screens.list(persons, 5)));

        Contacts_Activity companies = Screens.open(Contacts_Activity.class, Screens.clickType(contacts, categories, 3));
        ListView companyList = Screens.list(companies, 2);
        assertEquals(Arrays.asList("1", "2"), Screens.ids(companyList));
        Contacts_Activity nordbyg = Screens.open(Contacts_Activity.class, Screens.click(companies, companyList, 1));
        // Company 1 must list persons 11, 13 and 15.
        assertEquals(Arrays.asList("11", "13", "15"), Screens.ids(Screens.list(nordbyg, 3)));

        // No favourites yet
        Contacts_Activity favourites = Screens.open(Contacts_Activity.class, Screens.clickType(contacts, categories, 5));
        // An empty favourites list is recognised by its Loading_Title view becoming visible.
        TestServer.waitFor(() -> favourites.findViewById(R.id.Loading_Title).getVisibility() == View.VISIBLE);

        Person_Activity bo = Screens.open(Person_Activity.class, Screens.click(persons, Screens.list(persons, 5), 12));
        // After person 12 is added as a favourite, reopening favourites must list that person
        // alone.
        shadowOf(bo).clickMenuItem(R.id.favorite_add);
        assertEquals(bo.getString(R.string.text_favorite_added), ShadowToast.getTextOfLatestToast());
        Contacts_Activity again = Screens.open(Contacts_Activity.class, Screens.clickType(contacts, categories, 5));
        assertEquals(Arrays.asList("12"), Screens.ids(Screens.list(again, 1)));
    }

    @Test
    public void aPersonIsCalledTextedAndMailed() throws Exception {
        ProjectJobsTest.projects(main);
        // Opens person 12 directly with type 10, without going through the lists.
        Intent intent = new Intent(main, Person_Activity.class).putExtra("type", 10).putExtra("id", 12);
        Person_Activity bo = Screens.open(Person_Activity.class, intent);
        ViewGroup actions = bo.findViewById(R.id.ListView_personAction);

        // Action types 1, 2 and 3 must start dial, SMS and e-mail intents in turn; each
        // getNextStartedActivity consumes one intent, so the final null proves nothing else was
        // started.
        action(actions, 1).performClick();
        Intent call = shadowOf(bo).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+45 20 00 00 12", call.getData().toString());
        action(actions, 2).performClick();
        assertEquals("sms:+45 20 00 00 12", shadowOf(bo).getNextStartedActivity().getData().toString());
        action(actions, 3).performClick();
        assertEquals("bo@vestjyskel.example", shadowOf(bo).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertNull(shadowOf(bo).getNextStartedActivity());
    }

    /**
     * Finds the action row whose type field shows the number; throwing AssertionError with the
     * type makes a missing action show as a test failure.
     */
    private static View action(ViewGroup actions, int type) {
        for (int i = 0; i < actions.getChildCount(); i++)
            if (String.valueOf(type).equals(Screens.text(actions.getChildAt(i), R.id.ProjectListItem_Type)))
                return actions.getChildAt(i);
        throw new AssertionError("No action " + type);
    }
}
