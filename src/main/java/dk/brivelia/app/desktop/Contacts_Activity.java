/*
 * Shows one of several contact lists, chosen by the integer "type" extra, and for project users
 * (type 7) also runs a flow that adds or invites a user to the project. onCreate routes the type
 * to a show method; each show method asks ContactsAdapterFactory to build an adapter and gets
 * called back through a ResultReceiver, after which the factory's current adapter is attached and
 * the empty message is toggled. Row clicks open another instance of this activity, a person screen
 * or the user settings screen, based on the type and id stored in the clicked row. Adding a user
 * goes: menu item, autocomplete dialog, a local search whose result count picks the next dialog,
 * then a server synchronization task. The projectID and projectUserID fields are filled by
 * showProjectUsersList during onCreate, and the menu and add flow read them afterwards.
 */
package dk.brivelia.app.desktop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import dk.brivelia.app.desktop.adapters.ContactsAdapterFactory;
import dk.brivelia.app.desktop.database.TB_ProjectUser;
import dk.brivelia.app.desktop.database.TB_User;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.AutocompleteTextDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.fragments.ContactChooseFragment;
import dk.brivelia.app.desktop.fragments.EditTextDialogFragment;
import dk.brivelia.app.desktop.general.BO_Project;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.util.ArrayList;

/**
 * Registers itself as the click listener of the single list view in every show method, so one
 * onItemClick serves all list types.
 */
public class Contacts_Activity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Used both as the log tag and as the analytics event name in onOptionsItemSelected.
     */
    private static final String TAG = "Contacts";
    /**
     * Each dialog is shown with its own tag on the support fragment manager; the sync dialog tag
     * is shared by the single-result and chosen-from-list paths.
     */
    private static final String
            FRAGMENT_TAG_ADD_USER_DIALOG = "UserAddDialog";
    private static final String
            FRAGMENT_TAG_ADD_USER_SYNC_DIALOG = "UserAddSyncDialog";
    private static final String
            FRAGMENT_TAG_ADD_USER_NAME_DIALOG = "UserAddNameDialog";
    private static final String
            FRAGMENT_TAG_ADD_USER_SYNC_SELECT_DIALOG = "UserAddSyncSelectDialog";
    private static final String
            FRAGMENT_TAG_SEARCH_USER_DIALOG = "UserSearchDialog";
    private static final String
            FRAGMENT_TAG_SEARCH_USER_FINISH_DIALOG = "UserSearchFinishDialog";
    private static final String
            FRAGMENT_TAG_SEARCH_USER_EMPTY_DIALOG = "UserSearchEmptyDialog";
    private static final String
            FRAGMENT_TAG_SEARCH_USER_ADDED_DIALOG = "UserSearchAddedDialog";
    /**
     * Application object that supplies the readable database, the current user id and the current
     * project user.
     */
    private DesktopApp appl;
    private ActionBar actionBar;
    /**
     * Builds adapters, some asynchronously, and keeps the most recently built one, which
     * getAdapter returns inside the result callbacks.
     */
    private ContactsAdapterFactory factory;
    // Fields used when adding project users
    private Integer projectID;
    /**
     * projectID is the project whose users are listed, and projectUserID is the server id of the
     * app's own project user, passed on as the inviter. Both are set only in showProjectUsersList,
     * so for other types they stay null; projectUserID also stays null when the application has no
     * project user.
     */
    private Integer projectUserID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appl = (DesktopApp) getApplication();
        actionBar = getSupportActionBar();
        // Created before any show method runs, because every one of them builds its list through
        // this factory.
        factory = new ContactsAdapterFactory(this,
                appl.getReadableDatabase(), getLoaderManager(),
                appl.getUserID());

        // Setup type specific content view and populate it
        setContentView(R.layout.contacts);
        // Assumes the launching intent carries extras; getInt returns 0 for a missing "type",
        // which matches no case and leaves the list without an adapter.
        Bundle bundle = getIntent().getExtras();
        int type = bundle.getInt("type");
        // Types 2, 5, 11, 12 and 14 list persons filtered by the "id" extra, 7 lists project
        // users, and the rest list whole categories. onItemClick starts this activity with the
        // same numbers.
        switch (type) {
            case 1: // All categories
                showMain(true);
                break;
            case 2:
            case 5:
                // A missing "id" extra reads as 0.
                showPersons(type, getIntent().getExtras().getInt("id"));
                break;
            case 3: // All companies
                showCompanies(true);
                break;
            case 4: // All projects
                showProjects(true);
                break;
            case 6: // Deficiency lists
                showDeficiencyLists(true);
                break;
            case 7: // Project users
                showProjectUsersList(type,
                        getIntent().getExtras().getInt("id"));
                break;
            case 11:
            case 12:
            case 14:
                showPersons(type, getIntent().getExtras().getInt("id"));
                break;
        }

        Log.i(TAG, "Created");
    }

    /**
     * Refresh the listed contacts when returning to the screen.
     */
    @Override
    protected void onResume() {
        // Asks the factory to reload its content, so changes made on screens opened from here show
        // up on return.
        if (factory != null) {
            factory.onContentChanged();
        }

        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflate = getMenuInflater();

        // Inflate user specific menu (add user)
        if (getIntent().getExtras().getInt("type", 1) == 7) {
            inflate.inflate(R.menu.user_add, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the add user action only if a new user can be invited
        if (getIntent().getExtras().getInt("type", 1) == 7) {
            // Re-evaluated each time the menu is prepared, using the projectID stored when the
            // project users list was set up in onCreate.
            menu.findItem(R.id.user_add).setVisible(
                    TB_User.canInviteNewUser(appl.getReadableDatabase(),
                    projectID));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Falls back to the numeric item id as the event label when the item has no title.
        HelperFunc.logFirebaseAnalyticsEvent(this,
                TAG,
                (item.getTitle() != null) ?
                item.getTitle().toString() : String.valueOf(item.getItemId()));

        // Only the add-user item is handled here; it exists only in the menu inflated for type 7.
        if (item.getItemId() == R.id.user_add) {
            projectUserAdd();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handle contact item clicks. The type of the contact item determines
     * the screen to display.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long ID) {
        // Get id and type of clicked contact
        TextView id = (TextView) view.findViewById(R.id.GeneralListItem_Id);
        // The row layout carries the contact's id and type as text, so both must parse as integers
        // or parseInt throws NumberFormatException.
        TextView type = (TextView) view.findViewById(R.id.GeneralListItem_Type);
        TextView data2 = (TextView) view.findViewById(
                R.id.ContactListItem_Data2);

        int accountID = Integer.parseInt(id.getText().toString());
        int accountType = Integer.parseInt(type.getText().toString());
        Intent intent = null;
        // For example, a row of type 2 with id 42 starts a new Contacts_Activity with type 2 and
        // id 42, whose onCreate then calls showPersons(2, 42).
        switch(accountType) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 11:
            case 12:
            case 14:
                intent = new Intent(this, Contacts_Activity.class);
                break;
            case 7:
                // Edit user
                int projectUserID = Integer.parseInt(data2.getText().toString());
                intent = new Intent(this, UserSettingsActivity.class);
                intent.putExtra("projectid", projectID);
                intent.putExtra("userid", accountID);
                intent.putExtra("edit_projectuserid", projectUserID);
                intent.putExtra("publicationenabled", true);
                intent.putExtra("distributionenabled", true);
                startActivity(intent);
                // Returns early so the generic "type" and "id" extras below are not added to the
                // settings intent.
                return;
            case 10:
                // Type 10 is a single person and opens the person screen instead of another list.
                intent = new Intent(this, Person_Activity.class);
                break;
        }
        // Any type not in the switch leaves intent null, so the click is ignored.
        if (intent != null) {
            intent.putExtra("type", accountType);
            intent.putExtra("id", accountID);
            startActivity(intent);
        }
    }

    /**
     * Main categories menu
     */
    protected void showMain(boolean createTitle) {
        if (createTitle) {
            actionBar.setTitle(R.string.text_contacts);
        }

        // Setup category contacts list
        ListView list = (ListView) findViewById(R.id.ListView_Companies);
        // Unlike the other lists, the category adapter is returned directly and attached at once,
        // without a result callback.
        list.setAdapter(factory.newContactsCategoriesAdapter(this));
        list.setOnItemClickListener(this);
    }

    /**
     * List all persons
     */
    protected void showPersons(final int type, final int id) {
        final ListView list = (ListView) findViewById(R.id.ListView_Companies);
        final TextView emptyMsg = (TextView) findViewById(R.id.Loading_Title);
        list.setOnItemClickListener(this);

        Bundle bundle = getIntent().getExtras();
        int projectID = bundle.getInt("projectid");

        // Returns the title synchronously, while the adapter arrives later through the receiver.
        // The third argument is 10 here and 7 in showProjectUsersList.
        String title = factory.newPersonsListAdapter(type, id, 10,
                new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Complete the setup by linking adapter to list view
                CursorAdapter adapter = factory.getAdapter();

                // Setup empty list message
                emptyMsg.setVisibility(
                        (adapter.getCount() == 0 ? View.VISIBLE : View.GONE));
                list.setVisibility(
                        (adapter.getCount() == 0 ? View.GONE : View.VISIBLE));
                list.setAdapter(factory.getAdapter());
            }
        });
        // The title is set before the adapter callback arrives.
        actionBar.setTitle(title);
    }

    /**
     * List all companies
     */
    protected void showCompanies(boolean createTitle) {
        final ListView list = (ListView) findViewById(
                R.id.ListView_Companies);
        final TextView emptyMsg = (TextView) findViewById(R.id.Loading_Title);
        list.setOnItemClickListener(this);

        // With createTitle false the action bar keeps whatever title it already had.
        if (createTitle) {
            actionBar.setTitle(getString(R.string.text_companies));
        }

        // Same callback pattern as showPersons: the factory signals when the company adapter is
        // ready, then visibility is set from its row count.
        factory.newCompaniesContactsAdapter(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Complete the setup by linking adapter to list view
                CursorAdapter adapter = factory.getAdapter();

                // Setup empty list message
                emptyMsg.setVisibility(
                        (adapter.getCount() == 0 ? View.VISIBLE : View.GONE));
                list.setVisibility(
                        (adapter.getCount() == 0 ? View.GONE : View.VISIBLE));
                list.setAdapter(factory.getAdapter());
            }
        });
    }

    /**
     * List all projects
     */
    protected void showProjects(boolean createTitle) {
        final ListView list = (ListView) findViewById(R.id.ListView_Companies);
        final TextView emptyMsg = (TextView) findViewById(R.id.Loading_Title);
        list.setOnItemClickListener(this);

        if (createTitle) {
            actionBar.setTitle(getString(R.string.text_projects));
        }

        // The project list follows the same pattern; rows it produces carry type 4, which
        // onItemClick maps back to this activity.
        factory.newProjectContactsAdapter(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Complete the setup by linking adapter to list view
                CursorAdapter adapter = factory.getAdapter();

                // Setup empty list message
                emptyMsg.setVisibility(
                        (adapter.getCount() == 0 ? View.VISIBLE : View.GONE));
                list.setVisibility(
                        (adapter.getCount() == 0 ? View.GONE : View.VISIBLE));
                list.setAdapter(factory.getAdapter());
            }
        });
    }

    /**
     * List all deficiency lists
     */
    protected void showDeficiencyLists(boolean createTitle) {
        final ListView list = (ListView) findViewById(R.id.ListView_Companies);
        final TextView emptyMsg = (TextView) findViewById(R.id.Loading_Title);
        list.setOnItemClickListener(this);

        if (createTitle) {
            actionBar.setTitle(getString(R.string.text_deficiency_list));
        }

        // Deficiency lists follow the same pattern; their rows carry type 6 in onItemClick.
        factory.newDeficiencyListContactsAdapter(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Complete the setup by linking adapter to list view
                CursorAdapter adapter = factory.getAdapter();

                // Setup empty list message
                emptyMsg.setVisibility(
                        (adapter.getCount() == 0 ? View.VISIBLE : View.GONE));
                list.setVisibility(
                        (adapter.getCount() == 0 ? View.GONE : View.VISIBLE));
                list.setAdapter(factory.getAdapter());
            }
        });
    }

    /**
     * List all project users
     */
    protected void showProjectUsersList(final int type, int id) {
        final ListView list = (ListView) findViewById(R.id.ListView_Companies);
        final TextView emptyMsg = (TextView) findViewById(R.id.Loading_Title);
        list.setOnItemClickListener(this);

        // Stored in the field because onPrepareOptionsMenu, onItemClick and the whole add-user
        // flow read it later; a missing extra reads as 0.
        projectID = getIntent().getExtras().getInt("projectid");
        // Setup fields used when adding project users
        TB_ProjectUser projectUser = appl.getProjectUser();
        // projectUserID keeps its previous value, null after onCreate, when the application has no
        // current project user.
        if (projectUser != null) {
            projectUserID = (Integer) projectUser
                    .getValue(TB_ProjectUser.COL_SERVER_ID);
        }

        // The id parameter is not used; the list is filtered by the projectID read from the
        // extras.
        factory.newPersonsListAdapter(type, projectID, 7,
                new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Complete the setup by linking adapter to list view
                CursorAdapter adapter = factory.getAdapter();

                // Setup empty list message
                emptyMsg.setVisibility(
                        (adapter.getCount() == 0 ? View.VISIBLE : View.GONE));
                list.setVisibility(
                        (adapter.getCount() == 0 ? View.GONE : View.VISIBLE));
                list.setAdapter(factory.getAdapter());
            }
        });
        actionBar.setTitle(getString(R.string.users));
    }

    /**************************************************************************
     * Project user add handling (through new user add menu)
     *************************************************************************/
    private void projectUserAdd() {
        // A local that shadows the appl field; both refer to the same application object.
        DesktopApp appl = (DesktopApp) getApplication();
        // Suggestions come from the users known for this project, so the dialog can complete names
        // or emails.
        ArrayList<String> autocompleteData =
                TB_User.getUsersAutocompleteData(
                appl.getReadableDatabase(), projectID);

        AutocompleteTextDialogFragment fragment =
                AutocompleteTextDialogFragment.newInstance();

        // The dialog is not cancelable, so it closes only through its buttons; only the positive
        // button continues the flow.
        fragment.setTitle(getString(R.string.user_add))
                .setHint(getString(R.string.user_name_email))
                .setPositiveButtonTitle(getString(R.string.user_add_plain))
                .setInputType(InputType.TYPE_CLASS_TEXT)
                .setAutoCompleteData(autocompleteData)
                .setFragmentCancelable(false)
                .setReceiver(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    String inviteText = resultData.getString("text");
                    // Empty or missing input stops with a toast and no search.
                    if (inviteText == null || inviteText.length() == 0) {
                        Toast toast = Toast.makeText(Contacts_Activity.this,
                                R.string.user_invalid_search,
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    // Input containing "@" is treated as an email address and must fully match the
                    // email pattern. Input without "@", such as a plain name, passes straight to
                    // the search.
                    if (inviteText.contains("@") &&
                        !Patterns.EMAIL_ADDRESS.matcher(inviteText)
                                .matches()) {
                        Toast toast = Toast.makeText(Contacts_Activity.this,
                                R.string.forgotten_password_email_validation,
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    // Validated input goes to a local search, which decides the next dialog.
                    showSearchResult(inviteText);
                }
            }
        });
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_ADD_USER_DIALOG);
    }

    /**
     * Show the search result of the inviteText. If the search returns
     * no results and the inviteText is a valid email address, then the user
     * is asked to invite the user, as it can't be found.
     */
    private void showSearchResult(String inviteText) {
        // Recomputed here because the receiver passes on only the text; the flag also changes the
        // query built below.
        boolean validEmail = false;
        if (inviteText.contains("@") &&
            Patterns.EMAIL_ADDRESS.matcher(inviteText).matches()) {
            validEmail = true;
        }

        SQLiteDatabase db = appl.getReadableDatabase();
        // The SQL text comes from TB_User and already contains the search term, so no selection
        // arguments are passed.
        Cursor cursor = db.rawQuery(TB_User.getUserSearchResultCompany(
                db, inviteText, projectID, validEmail), null);
        // The row count picks the branch: 0 offers an invite, 1 goes to the sync dialog, and more
        // shows a chooser.
        if (cursor.getCount() == 0) {
            // A search by name that finds nobody cannot lead to an invite, because inviting needs
            // an email address.
            if (!validEmail) {
                // Inform user that no search results were found
                cursor.close();
                AlertDialogFragment.newInfoInstance(getString(R.string.user_add),
                        getString(R.string.user_not_found))
                    .show(getSupportFragmentManager(),
                            FRAGMENT_TAG_SEARCH_USER_FINISH_DIALOG);
                return;
            }

            // Confirm that the user should invite the searched user (as no search
            // results were found and the supplied inviteText is a valid email).
            final boolean validEmail2 = validEmail;
            AlertDialogFragment fragment = AlertDialogFragment.newConfirmInstance(
                    getString(R.string.user_search_empty, inviteText),
                    new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                        if (!validEmail2) {
                            // Cancel invite, not valid email
                            Toast toast = Toast.makeText(Contacts_Activity.this,
                                    R.string.forgotten_password_email_validation,
                                    Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        }
                        // Show user invite fragment
                        EditTextDialogFragment fragment = getUserInvitationNameFragment(inviteText);
                        fragment.show(getSupportFragmentManager(),
                                FRAGMENT_TAG_ADD_USER_NAME_DIALOG);
                    }
                }
            });
            fragment.setTitle(getString(R.string.user_add));
            fragment.setPositiveButtonTitle(R.string.user_send_invite);
            // Not cancelable, so the user has to answer the confirmation explicitly.
            fragment.setDialogCancelable(false);
            fragment.show(getSupportFragmentManager(),
                    FRAGMENT_TAG_SEARCH_USER_EMPTY_DIALOG);
        } else if (cursor.getCount() == 1 && cursor.moveToNext()) {
            // Show user synchronization dialog to ask if it should be synced
            // or set up manually
            int userID = cursor.getInt(cursor.getColumnIndex(TB_User.COL_SERVER_ID));
            String userName = cursor.getString(cursor.getColumnIndex("Name"));

            // userIsInProject already showed the info dialog, so this branch only closes the
            // cursor and stops.
            if (userIsInProject(userID)) {
                cursor.close();
                return;
            }

            // User is new for the project
            AlertDialogFragment fragment = getUserSyncFragment(userName, userID);
            fragment.show(getSupportFragmentManager(),
                    FRAGMENT_TAG_ADD_USER_SYNC_DIALOG);
        } else {
            // Show list of users found when searching for an user
            // to select a specific one
            ContactChooseFragment fragment =
                    ContactChooseFragment.newSingleChoiceInstance(15,
                            new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == Activity.RESULT_OK) {
                        // Clicked an user in the list
                        String userName = resultData.getString("name");
                        String userEmail = resultData.getString("email"); // Email is not used
                        // The chooser returns the id as a string, and Integer.valueOf throws
                        // NumberFormatException if it is not numeric.
                        Integer userID = Integer.valueOf(resultData.getString("id"));

                        // Each user picked from the list is checked against the project the same
                        // way as a single result.
                        if (userIsInProject(userID)) {
                            return;
                        }

                        // Ask if the new user should be synced up with an
                        // existing one, or manually added
                        AlertDialogFragment fragment = getUserSyncFragment(userName, userID);
                        fragment.show(getSupportFragmentManager(),
                                FRAGMENT_TAG_ADD_USER_SYNC_DIALOG);
                    }
                }
            });
            // The chooser needs the project id and the search text set before it is shown.
            fragment.setID(projectID);
            fragment.setTitle(R.string.user_select);
            fragment.setSearch(inviteText);
            fragment.setSingleAction(true);
            fragment.show(getSupportFragmentManager(),
                    FRAGMENT_TAG_SEARCH_USER_DIALOG);
        }
        // Closes the cursor for the empty-email, single-result and list branches; the two early
        // returns close it themselves.
        cursor.close();
    }

    /**
     * Search for an existing user.
     *
     * @param userID The userID to check if is in the project
     * @return True if the user is already a part of the project
     */
    private boolean userIsInProject(Integer userID) {
        // Besides returning the check, shows the already-in-project dialog when the user is found,
        // so callers only need to stop.
        SQLiteDatabase db = appl.getReadableDatabase();

        // Verify that the user is not in project
        boolean added = TB_User.isUserInProject(db, projectID, userID);
        if (added) {
            // Inform that the user is already in the project and return
            AlertDialogFragment.newInfoInstance(getString(R.string.user_add),
                    getString(R.string.user_already_in_project))
                .show(getSupportFragmentManager(),
                        FRAGMENT_TAG_SEARCH_USER_ADDED_DIALOG);
            return true;
        }
        return false;
    }

    /**
     * Builds the question of how to add userID: the positive button links the user to an existing
     * project entry, and every other result code adds the user for manual setup.
     */
    private AlertDialogFragment getUserSyncFragment(String userName, final Integer userID) {
        final SQLiteDatabase db = appl.getReadableDatabase();

        AlertDialogFragment fragment = AlertDialogFragment.newConfirmInstance(
                getString(R.string.user_sync), new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    // Ask which entry the user should be synced with
                    ContactChooseFragment fragment =
                            ContactChooseFragment.newSingleChoiceInstance(16,
                                    new ResultReceiver(null) {
                        // Mode 16 lists the project's entries so one can be chosen as the sync
                        // target.
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            if (resultCode == Activity.RESULT_OK) {
                                // The chosen entry's id is mapped to its project user id, which
                                // the server sync then reuses for the added user.
                                Integer selectedID = Integer.valueOf(resultData.getString("id"));

                                // Get the project user id of the selected entry
                                Integer projectUserID =
                                        TB_ProjectUser.getProjectUserID(db, projectID, selectedID);

                                // Add user to project, this invokes an
                                // asynchronous update task
                                projectUserAdd(userID, projectID,
                                        projectUserID, false);
                            }
                        }
                    });
                    fragment.setID(projectID);
                    fragment.setTitle(R.string.user_sync_list);
                    fragment.setSingleAction(true);
                    fragment.show(getSupportFragmentManager(),
                            FRAGMENT_TAG_ADD_USER_SYNC_SELECT_DIALOG);
                } else {
                    // Add user to project with manual setup, project user id
                    // unknown
                    projectUserAdd(userID, projectID, null, true);
                }
            }
        });
        // Both the fragment and its dialog are cancelable here, unlike the non-cancelable add and
        // invite dialogs.
        fragment.setCancelable(true);

        // The negative button adds the user for manual setup
        fragment.setTitle(getString(R.string.user_add) + " " + userName);
        fragment.setNegativeButtonTitle(R.string.user_manual);
        fragment.setDialogCancelable(true);
        return fragment;
    }

    private EditTextDialogFragment getUserInvitationNameFragment(final String email) {
        EditTextDialogFragment fragment = EditTextDialogFragment.newInstance();
        fragment.setTitle(getString(R.string.user_add))
                .setMessage(getString(R.string.user_personal_info_message))
                .setHint(getString(R.string.user_name))
                .setInputType(InputType.TYPE_CLASS_TEXT)
                .setReceiver(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only the positive button continues; an empty name ends the flow silently, with
                // no toast.
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    String name = resultData.getString("text");
                    boolean isValid =
                            (name != null && name.length() > 0);
                    if (isValid) {
                        // Invite user
                        projectUserInvite(email, name, projectID, projectUserID);
                    }
                }
            }
        });
        return fragment;
    }

    /**
     * existingProjectUserID is null for manual setup and otherwise names the entry the new user is
     * synced with. manualSetup decides whether the settings screen opens after the sync.
     */
    private void projectUserAdd(final Integer userID,
            final Integer projectID, Integer existingProjectUserID,
            final boolean manualSetup) {
        // If manual setup is chosen, the user settings screen is opened
        // after the user has been added
        final SQLiteDatabase db = appl.getReadableDatabase();
        // When offline, nothing happens and no message is shown.
        boolean isConnected = BO_ServerComm.isConnected(this);
        if (isConnected) {
            String server = ConfigurationFragment.getServer(this);
            // The task is only built here; it runs through the AsyncTaskManager below.
            ServerSynchronizeTask task = BO_Project.synchronizeProjectUserAdd(this,
                    server, projectID, userID, existingProjectUserID,
                    appl.getReadableDatabase(), new Handler(),
                    new SynchronizeFinishRunnable() {
                // Runs when the synchronization finishes, by which time the local database should
                // hold the new project user row.
                @Override
                public void run() {
                    Toast toast = Toast.makeText(Contacts_Activity.this,
                            getString(R.string.user_add_confirm),
                            Toast.LENGTH_LONG);
                    toast.show();

                    if (manualSetup) {
                        // Go to project user settings screen to finish the setup
                        Integer projectUserID = TB_ProjectUser.getProjectUserID(
                                db, projectID, userID);
                        Log.e(TAG, "ADDED USER ID "+projectUserID);

                        Intent intent = new Intent(Contacts_Activity.this,
                                UserSettingsActivity.class);
                        intent.putExtra("projectid", projectID);
                        intent.putExtra("projectuserid", projectUserID);
                        intent.putExtra("userid", userID);
                        intent.putExtra("edit_projectuserid", projectUserID);
                        intent.putExtra("useradded", true);
                        // Publication and distribution are disabled for a newly added user, while
                        // editing an existing user from the list enables both.
                        intent.putExtra("publicationenabled", false);
                        intent.putExtra("distributionenabled", false);
                        // Started with request code 16.
                        startActivityForResult(intent, 16);
                    }
                }
            });

            // The manager runs the task with the id 32 and shows the wait message while it runs.
            AsyncTaskManager manager = new AsyncTaskManager(this,
                    getSupportFragmentManager(), null);
            manager.setupSynchronizationTask(task,
                    Integer.valueOf(32),
                    getString(R.string.loading_wait));
        }
    }

    /**
     * Invites someone by email and name for a project; currentProjectUserID may be null when the
     * application had no project user.
     */
    private void projectUserInvite(final String email, String name,
            Integer projectID, Integer currentProjectUserID) {
        // As with adding, an offline device gets no invite and no feedback.
        boolean isConnected = BO_ServerComm.isConnected(this);

        if (isConnected) {
            String server = ConfigurationFragment.getServer(this);
            ServerSynchronizeTask task = BO_Project.synchronizeProjectUserInvite(this,
                    server, email, name, projectID, currentProjectUserID,
                    appl.getReadableDatabase(), new Handler(),
                    new SynchronizeFinishRunnable() {
                // The confirmation toast appends the invited email to the message.
                @Override
                public void run() {
                    // Display toast, telling that the user has been invited
                    Toast toast = Toast.makeText(Contacts_Activity.this,
                            getString(R.string.user_invite_confirm) + " " + email,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            });
            AsyncTaskManager manager = new AsyncTaskManager(this,
                    getSupportFragmentManager(), null);
            // Same pattern as the add task, but with the id 31.
            manager.setupSynchronizationTask(task,
                    Integer.valueOf(31),
                    getString(R.string.loading_wait));
        }
    }

}
