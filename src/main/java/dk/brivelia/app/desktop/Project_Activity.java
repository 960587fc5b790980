package dk.brivelia.app.desktop;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.bottomappbar.BottomAppBar;

import dk.brivelia.app.desktop.adapters.BaseAdapterDirectoryFileList;
import dk.brivelia.app.desktop.adapters.CursorAdapterDirectoryFileList;
import dk.brivelia.app.desktop.database.BO_LocalDatabase;
import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_Company;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.TB_Directory;
import dk.brivelia.app.desktop.database.TB_DistributionFile;
import dk.brivelia.app.desktop.database.TB_DistributionList;
import dk.brivelia.app.desktop.database.TB_DistributionListDocListing;
import dk.brivelia.app.desktop.database.TB_DistributionListDocListingFolder;
import dk.brivelia.app.desktop.database.TB_DistributionListLink;
import dk.brivelia.app.desktop.database.TB_DocListing;
import dk.brivelia.app.desktop.database.TB_DocListingFile;
import dk.brivelia.app.desktop.database.TB_DocListingFolder;
import dk.brivelia.app.desktop.database.TB_File;
import dk.brivelia.app.desktop.database.TB_Project;
import dk.brivelia.app.desktop.database.TB_ProjectCompany;
import dk.brivelia.app.desktop.database.TB_ProjectUser;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.database.TB_User;
import dk.brivelia.app.desktop.database.TB_VersionSet;
import dk.brivelia.app.desktop.database.TB_VersionSetFile;
import dk.brivelia.app.desktop.entity.ProjectFolder;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.fragments.EditTextDialogFragment;
import dk.brivelia.app.desktop.general.BO_Project;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.app.desktop.loaders.SQLiteDatabaseLoader;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;
import dk.brivelia.general.asynctask.UploadPermissionTask;
import dk.brivelia.general.asynctask.UploadTask;
import dk.brivelia.general.camera.AndroidCamera;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list click handler, as the listener for tasks queued on atm, and as the callback
 * for every cursor loader it restarts. The screen fields below are filled by the show methods and
 * read later by update, the upload path and handleProjectModuleSync, so a show method must run
 * before those.
 */
public class Project_Activity extends BaseActivity implements AdapterView.OnItemClickListener, OnTaskCompleteListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Also serves as the camera request code: onMenuItemSelected and onRequestPermissionsResult
     * pass it to AndroidCamera.takePhoto, and onActivityResult matches it to upload the captured
     * photo.
     */
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_VIDEO = 2;
    private static final int TYPE_AUDIO = 3;
    private static final int TYPE_FILE = 4;
    private final static String TAG = "Project_Activity";
    private final static String DIALOG_DOWNLOAD_ERROR_TAG = "DownloadError";
    private final static String DIALOG_UPLOAD_ERROR_TAG = "UploadError";
    /**
     * PROJECTS is also the fallback when the intent carries no "type". An intent type of 10 is
     * translated to ARCHIVES before showProjects is called, so these two values are showProjects
     * arguments, not intent types.
     */
    public static final int PROJECTS = 1;
    public static final int ARCHIVES = 6;
    /**
     * Fetch kinds name what update and updateForced ask the server for. The chosen one is stored
     * in atmFetchType so the tag-23 completion knows which level to redraw.
     * FETCH_DOCLISTING_FOLDER_FILE and FETCH_DISTRIBUTIONLIST_DOCLISTING_FOLDER are also the two
     * kinds AllFilesUpdateTask understands.
     */
    public static final int FETCH_DOCLISTING = 1;
    public static final int FETCH_DOCLISTING_FOLDER = 2;
    public static final int FETCH_DOCLISTING_FOLDER_FILE = 3;
    public static final int FETCH_WORKSPACE_DIRECTORY = 4;
    public static final int FETCH_PERSONAL_DIRECTORY = 5;
    public static final int FETCH_COMPANY_DIRECTORY = 6;
    public static final int FETCH_DISTRIBUTIONLIST = 7;
    public static final int FETCH_DISTRIBUTIONLIST_DOCLISTING = 8;
    public static final int FETCH_DOCLISTING_SPECIAL = 9;
    public static final int FETCH_DISTRIBUTIONLIST_DOCLISTING_FOLDER = 10;
    public static final int FETCH_DOCLISTING_FOLDER_SPECIAL = 11;
    public static final int FETCH_DISTRIBUTIONLIST_DOCLISTING_FOLDER_FILE = 13;
    public static final int FETCH_DOCLISTING_FOLDER_FILE_SPECIAL = 12;
    private static final int SEARCH_DIRECTORY_ID = -5;
    /**
     * Remembers the fetch kind of the most recent module sync. onTaskComplete only has the task
     * tag, so handleProjectModuleSync reads this to pick the view to rebuild; each later update
     * call overwrites it.
     */
    private Integer atmFetchType = 0;
    /**
     * Project server id, taken from the "projectID" extra in onCreate and replaced by the intent
     * id in synchronizeProjectData and showModules. It keys the sort preferences and is forwarded
     * to every child instance.
     */
    private int projectID;
    private int projectUserID;
    /**
     * Id of the folder, listing or list this screen shows, set by the show methods. Its meaning
     * follows type, and 0 stands for a root or for the all-files view. Upload requests send it as
     * directory_id.
     */
    private int directoryID;
    private DesktopApp appl;
    private TB_Directory tbDirectory;
    private TB_Project tbProject;
    private TB_ProjectUser tbProjectUser;
    private TB_DocListing tbDocListing;
    private TB_DocListingFolder tbDocListingFolder;
    private TB_DistributionList tbDistributionList;
    private TB_DistributionListDocListing tbDistributionListDocListing;
    private TB_DistributionListDocListingFolder tbDistributionListDocListingFolder;
    private TB_VersionSet tbVersionSet;
    /**
     * Screen type of the level currently shown, set by the show methods rather than read again
     * from the intent. The upload path checks it for 3 and 8 to require a permission check, and
     * handleUploadTaskCompleteness uses 9, 11 and 3 to pick the forced refresh.
     */
    private int type;
    /**
     * Progress dialog opened by update(int, int, int) for the all-files fetch; it is dismissed by
     * updateResultsInUi or by the contact sync runnable.
     */
    private ProgressDialog dialog;
    private AsyncTaskManager atm;
    private TextView emptyTitle;
    private ListView listView;
    private String server;
    private String errorMsg = "";
    /**
     * Every assignment to this field creates a CursorAdapterDirectoryFileList, which is what lets
     * onStop cast it. onLoadFinished and onLoaderReset swap cursors into whichever adapter was set
     * last, while the module menus and in-memory folder lists use local adapters and leave this
     * field alone.
     */
    private CursorAdapter adapter;
    private SharedPreferences settings;
    /**
     * File chosen for upload, held between the rename dialog and the permission task's completion
     * so handleUploadPermissionTaskCompleteness can resolve its path.
     */
    private Uri selectedForUpload;
    /**
     * Both flags are set by showContents for the levels that allow them and read in
     * onPrepareOptionsMenu to show or hide the upload and view-type entries.
     */
    private boolean allowUploadMenu = false;
    private boolean allowViewTypeChange = false;
    /**
     * Sort column and direction. Both are read again from preferences in onCreate, onStart and
     * onPrepareOptionsMenu, and passed into every query builder and adapter so the SQL order and
     * the adapter's headers agree.
     */
    private FileListSorting fileListSorting = FileListSorting.FILENAME;
    private boolean fileListSortingOrder = true; // true = asc, false = desc
    /**
     * Loader of the current cursor view; onStart calls onContentChanged on it so returning from a
     * child screen re-runs the same query.
     */
    private Loader<Cursor> cursorLoader;
    /**
     * True once showAllFiles has filled the list. When a sort change re-enters showContents with
     * fetchFromServer false, this makes the all-files levels re-sort the adapter's items instead
     * of fetching again. onCreate resets it.
     */
    private boolean allFiles = false;

    /**
     * Created on the thread that builds the activity, so runnables posted here, such as
     * mUpdateResults, run on the main thread.
     */
    final Handler mHandler = new Handler();

    // Create runnable for posting back to main thread
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };

    /**
     * Cancels and dismisses the progress dialog if one was opened; the null check lets completion
     * paths call it even when no dialog was shown.
     */
    private void updateResultsInUi() {
        if (dialog != null) {
            Log.i(TAG, "dialog is not null");
            dialog.cancel();
            dialog.dismiss();
        }
    }

    /**
     * Hands the running task of atm to the next instance across a configuration change. onCreate
     * passes it back through handleRetainedTask so the task's completion still reaches the new
     * activity.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return (atm.retainTask());
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appl = ((DesktopApp)getApplication());
        this.server = ConfigurationFragment.getServer(this);

        Log.i(TAG, "onCreate");
        Log.i(TAG, "Server = " + this.server);
        setContentView(R.layout.contacts);

        Intent intent = getIntent();
        String action = intent.getAction();

        // A share intent can arrive without a session, so the login screen is started single-top
        // and this instance is finished.
        if (Intent.ACTION_SEND.equals(action)) {
            if (!TB_Constants.isLoggedOnApp(appl)) {
                Intent startLogin = new Intent(this, Login_Activity.class);
                startLogin.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(startLogin);
                finish();
            }
        }

        if (dialog == null) {
            Log.i(TAG, "dialog is null");
        }
        // The manager is built before handleRetainedTask so a task kept from a previous instance
        // is reattached with this activity as its completion listener.
        this.atm = new AsyncTaskManager(this, getSupportFragmentManager(), this);

        // See if we were holding a long-running task
        this.atm.handleRetainedTask(getLastCustomNonConfigurationInstance());
        // Holds the per-project sort keys. "projectViewType_<projectID>" stores the column
        // ordinal, and "projectViewType_<projectID>_<ordinal>" stores whether that column sorts
        // ascending, so each column keeps its own direction.
        settings = getSharedPreferences("GenericListPreferences", 0);
        this.listView = (ListView)findViewById(R.id.ListView_Companies);
        bottomAppBar = (BottomAppBar) findViewById(R.id.bottom_app_bar);

        emptyTitle = (TextView) findViewById(R.id.Loading_Title);
        emptyTitle.setVisibility(View.GONE);

        projectID = getIntent().getIntExtra("projectID", 0);

        // A project id of 0, as on the project list, keeps the defaults. Example: for project 42
        // with stored ordinal 2, the column becomes UPLOAD_DATE and its direction is read from
        // "projectViewType_42_2", ascending when unset.
        if (projectID > 0) {
            fileListSorting = FileListSorting.values()[settings.getInt("projectViewType_" + projectID, FileListSorting.FILENAME.ordinal())];
            fileListSortingOrder = settings.getBoolean("projectViewType_" + projectID + "_" + fileListSorting.ordinal(), true);
        }

        // showContents(true) lets the level fetch from the server; menu sort changes call it with
        // false to redraw from local data.
        allFiles = false;
        showContents(true);

    }

    /**
     * Called when the activity is about to be shown.
     * Is called after the method onCreate() or after the activity was stopped (onStop()) and it will be restarted.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The loader from before the stop may hold an outdated cursor. Marking its content changed
        // makes it query again with the same SQL.
        if(this.cursorLoader != null){
            this.cursorLoader.onContentChanged();
        }

        // Preferences are read again because a child instance of this activity may have changed
        // the sort for the same project.
        if (projectID > 0) {
            fileListSorting = FileListSorting.values()[settings.getInt("projectViewType_" + projectID, FileListSorting.FILENAME.ordinal())];
            fileListSortingOrder = settings.getBoolean("projectViewType_" + projectID + "_" + fileListSorting.ordinal(), true);
        }

        // Rebuilding the menu runs onPrepareOptionsMenu, which checks the sort entry that matches
        // the reloaded preference.
        this.invalidateOptionsMenu();

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.i(TAG, "onStop");
        // Clears the adapter's cached section headers so they are rebuilt from the next cursor
        // when the screen returns.
        if (this.adapter != null) {
            ((CursorAdapterDirectoryFileList) this.adapter).clearHeadersHash();
        }

    }

    /**
     * Maps the intent's type to a show method and sets the menu flags for that level. The row type
     * chosen in onItemClick becomes the next instance's type here, so the two must agree: 3
     * workspace, 6 to 8 publication levels, 9 and 11 personal and company folders, 12 to 15
     * distribution levels, 23 to 26 version sets, 30 to 32 search results, 4 the module menu.
     * fetchFromServer is false only for a sort redraw.
     */
    private void showContents(boolean fetchFromServer) {

        // getExtras must be non-null; every instance started here carries extras, and the default
        // PROJECTS applies only when the key is missing.
        int type = getIntent().getExtras().getInt("type", PROJECTS);
        int id = getIntent().getExtras().getInt("id");
        int link = getIntent().getExtras().getInt("link");

        // For type 1 this shows the project list. The chain that follows has no branch for 1, so
        // nothing else runs.
        if (type == PROJECTS) {
            showProjects(PROJECTS, true);
        }
        if (type == 10) {
            showProjects(ARCHIVES, true);
        } else if (type == 4) {
            // Type 4 is a project tapped on the list. id is the project server id, which
            // synchronizeProjectData stores in projectID before the modules are shown.
            synchronizeProjectData(type, id);
        } else if(type == 3) {
            allowUploadMenu = true;
            allowViewTypeChange = true;
            showWorkspaceDirectory(type, id);
        } else if (type == 6) {
            showDocListing();
        } else if (type == 7) {
            showDocListingFolder(type, id, link);
        } else if (type == 8) {
            allowViewTypeChange = true;
            showDocListingFolderFile(type, id, fetchFromServer, allFiles);
        } else if (type == 12) {
            showDistributionList();
        } else if (type == 13) {
            showDistributionListDocListing(type, id);
        } else if (type == 14) {
            allowViewTypeChange = true;
            showDistributionListDocListingDocListingFolder(type, id, fetchFromServer, link, allFiles);
        } else if (type == 15) {
            allowViewTypeChange = true;
            showDistributionListDocListingDocListingFolderFile(type, id, link, fetchFromServer);
        } else if (type == 9) {
            allowUploadMenu = true;
            allowViewTypeChange = true;
            showUserCompanyDirectory(type, id);
        } else if( type == 11) {
            allowUploadMenu = true;
            allowViewTypeChange = true;
            showUserCompanyDirectory(type, id);
        } else if (type == 23) {
            showProjectVersionSets(this.projectID);
        } else if (type == 24) {
            showVersionSetModules(id);
        } else if (type == 25) {
            allowViewTypeChange = true;
            showVersionSetContent(id, 0);
        } else if (type == 26) {
            allowViewTypeChange = true;
            showVersionSetContent(id, 1);
        } else if (type == 30) {
            // Search results travel as a comma-separated id string built by the search submit;
            // showSearch parses each piece.
            String searchTerms = getIntent().getStringExtra("search");
            allowUploadMenu = false;
            allowViewTypeChange = false;
            showSearch(type, Arrays.asList(searchTerms.split(",")));
        } else if (type == 31) {
            String searchTerms = getIntent().getStringExtra("search");
            allowUploadMenu = false;
            allowViewTypeChange = false;
            showSearch(type, Arrays.asList(searchTerms.split(",")));
        } else if (type == 32) {
            String searchTerms = getIntent().getStringExtra("search");
            allowUploadMenu = false;
            allowViewTypeChange = false;
            showSearch(type, Arrays.asList(searchTerms.split(",")));
        }

    }

    /**
     * Groups screen types into the search area that chooses the server search command and the
     * result type. 3 gives 1, 6 to 8 give 2, 12 to 15 give 3, and anything else gives 0, which
     * keeps the directory search. Example: searching from type 7 gives 2, so the doclisting
     * command and result type 31 are used.
     */
    private int getArea()
    {
        int type = getIntent().getExtras().getInt("type", PROJECTS);

        if (type == 3) {
            return 1;
        } else if (type == 6
                || type == 7
                || type == 8) {
            return 2;
        } else if (type == 12
                || type == 13
                || type == 14
                || type == 15) {
            return 3;
        }

        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        int type = getIntent().getExtras().getInt("type", PROJECTS);
        // The module menu (type 4) gets no bottom bar and no top menu; onPrepareOptionsMenu hides
        // the bar for it as well.
        if (type != 4){
            setupBottomAppBar(R.menu.file_upload_bottom_menu, this::onMenuItemSelected);
            inflater.inflate(R.menu.file_upload_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on each invalidateOptionsMenu. The bottom bar is hidden first and shown again only
        // for levels other than 4.
        Menu bottomMenu = bottomAppBar.getMenu();

        int type = getIntent().getExtras().getInt("type", PROJECTS);

        bottomAppBar.setVisibility(View.GONE);

        if (type != 4) {

            bottomAppBar.setVisibility(View.VISIBLE);

            MenuItem miFileNewImage = bottomMenu.findItem(R.id.mi_file_new_image);
            MenuItem miFileUploadChooseType = menu.findItem(R.id.mi_file_upload_choosetype);
            MenuItem miFileUpload = bottomMenu.findItem(R.id.mi_file_upload);
            MenuItem miFileView = bottomMenu.findItem(R.id.mi_file_view);
            
            MenuItem soFilename = bottomMenu.findItem(R.id.so_filename);
            MenuItem soReference = bottomMenu.findItem(R.id.so_reference);
            MenuItem soUploadDate = bottomMenu.findItem(R.id.so_upload_date);
            MenuItem soType = bottomMenu.findItem(R.id.so_type);
            MenuItem soSize = bottomMenu.findItem(R.id.so_size);

            // Upload entries depend on how the activity was started. For a share intent only the
            // direct upload entry stays, because the shared file is uploaded as is. Otherwise the
            // direct upload entry is hidden, and new-image and choose-type appear only where
            // allowUploadMenu is set.
            boolean addUpload = this.allowUploadMenu;
            Intent intent = getIntent();
            String action = intent.getAction();
            if (Intent.ACTION_SEND.equals(action)) {
                addUpload = false;
            } else {
                miFileUpload.setVisible(false);
            }

            if (!addUpload) {
                miFileNewImage.setVisible(false);
                miFileUploadChooseType.setVisible(false);
            }

            // View-type switching is offered only on the levels showContents marks, which are the
            // ones that list files or folders with files.
            miFileView.setVisible(this.allowViewTypeChange);

            // The field is never set to null in this activity, so this always runs. The column is
            // read again so the checked entry matches what another instance may have stored.
            if (this.fileListSorting != null) {
                this.fileListSorting = FileListSorting.values()[settings.getInt("projectViewType_" + projectID, FileListSorting.FILENAME.ordinal())];
                this.fileListSortingOrder = settings.getBoolean("projectViewType_" + projectID + "_" + this.fileListSorting.ordinal(), true);

                // Only the entry of the active column is checked here; the other entries keep the
                // check state they already had.
                switch (this.fileListSorting) {
                    case FILENAME:
                        soFilename.setChecked(true);
                        break;

                    case REFERENCE:
                        soReference.setChecked(true);
                        break;

                    case UPLOAD_DATE:
                        soUploadDate.setChecked(true);
                        break;

                    case TYPE:
                        soType.setChecked(true);
                        break;

                    case SIZE:
                        soSize.setChecked(true);
                        break;
                }
            }

            // searchVisible returns false for result screens, version-set levels, the personal and
            // company folders and the other listed types.
            final MenuItem search = menu.findItem(R.id.project_search);
            search.setVisible(searchVisible(type));

            SearchView searchView = (SearchView) search.getActionView();
            searchView.setIconifiedByDefault(true);
            searchView.setIconified(true);
            searchView.setSubmitButtonEnabled(false);
            searchView.setQueryHint(getString(R.string.menu_search_data));
            // Collapsing on focus loss returns the action bar to its icon when the user taps away.
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        search.collapseActionView();
                    }
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    return false;
                }

                // Returning true marks the submit as handled. Nothing happens offline; online, the
                // search runs in a task whose finish runnable opens the results.
                public boolean onQueryTextSubmit(String query) {

                    // The command follows the area of the current screen, so the same search box
                    // queries directories, publication listings or distribution lists.
                    int area = getArea();
                    String cmd = "mobile.directory.search";

                    if (area == 2) {
                        cmd = "mobile.doclisting.search";
                    } else if (area == 3) {
                        cmd = "mobile.distributionlist.search";
                    }

                    if (BO_ServerComm.isConnected(Project_Activity.this)) {

                        // The project user stored on the application by showModules must exist
                        // here; its server id scopes the search.
                        Integer projectUserID = (Integer) appl.getProjectUser().getValue(TB_ProjectUser.COL_SERVER_ID);
                        // Filled by the search task with the matching ids. Only its values are
                        // read afterwards; the keys are ignored.
                        final HashMap jsonProcessorData = new HashMap();

                        ServerSynchronizeTask task = BO_Project.synchronizeProjectSearch(Project_Activity.this,
                                ConfigurationFragment.getServer(Project_Activity.this),
                                projectID,
                                projectUserID,
                                cmd,
                                query,
                                jsonProcessorData,
                                appl.getReadableDatabase(),
                                new Handler(),
                                new SynchronizeFinishRunnable() {

                                    @Override
                                    public void run() {
                                        // Any NullPointerException inside this block is printed
                                        // and the result screen is not opened.
                                        try {
                                            // The ids become a comma-joined string in the intent,
                                            // and showSearch on the new instance splits it back.
                                            // Example: values 17 and 23 give "17,23".
                                            List<Integer> ids = new LinkedList<Integer>();
                                            for (Object id : jsonProcessorData.values()) {
                                                ids.add((Integer) id);
                                            }

                                            // Result type 30 is the directory search, 31 the
                                            // publication search and 32 the distribution search.
                                            // showContents routes all three to showSearch, which
                                            // uses the type to pick the file query and the
                                            // adapter.
                                            int area = Project_Activity.this.getArea();
                                            int rowType = 30;

                                            if (area == 2) {
                                                rowType = 31;
                                            } else if (area == 3) {
                                                rowType = 32;
                                            }

                                            search.collapseActionView();

                                            // The new instance copies this one's action and all
                                            // its extras, so a pending share upload survives the
                                            // search, then overrides type, id, link, search and
                                            // projectID.
                                            Intent intent = new Intent(Project_Activity.this, Project_Activity.class);
                                            intent.setAction(Project_Activity.this.getIntent().getAction());
                                            intent.putExtras(Project_Activity.this.getIntent());
                                            intent.putExtra("type", rowType);
                                            intent.putExtra("id", 0);
                                            intent.putExtra("link", 0);
                                            intent.putExtra("search", SQL.collectionToString(ids, ","));
                                            intent.putExtra("projectID", Project_Activity.this.projectID);
                                            Project_Activity.this.startActivity(intent);
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                        // Unlike the manager built in onCreate, this one receives null instead of
                        // this activity as its third argument; the results screen is opened by the
                        // finish runnable above.
                        AsyncTaskManager atm = new AsyncTaskManager(Project_Activity.this, getSupportFragmentManager(),
                                null);
                        atm.setupSynchronizationTask(task, 35, getString(R.string.loading_wait));
                    }
                    return true;
                }
            });

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuItemSelected(item);
    }

    public boolean onMenuItemSelected(MenuItem item) {

        // Every selection, including sort entries, is logged to analytics with the item title, or
        // with its numeric id when it has no title.
        HelperFunc.logFirebaseAnalyticsEvent(this, Project_Activity.class.getSimpleName(), item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item.getItemId()));

        // Permission request codes (5 audio, 1 photo, 6 file, 2 video) must match
        // onRequestPermissionsResult, which repeats the same action once access is granted.
        // Activity request codes (2 audio, 1 photo, 11 file, 3 video) must match onActivityResult.
        switch (item.getItemId()) {
            case R.id.mi_file_new_audio:

                // The recorder is started with format 2 and returns the path and extension extras
                // that onActivityResult reads.
                if (hasRuntimePermission(android.Manifest.permission.RECORD_AUDIO, 5)) {
                    Intent intent = new Intent(getApplicationContext(), AudioRecorder_Activity.class);
                    intent.putExtra("format", 2);
                    startActivityForResult(intent, 2);
                }
                return true;

            case R.id.mi_file_new_image:

                if (hasRuntimePermission(new String[] {android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1)) {
                    AndroidCamera.takePhoto(this, TYPE_IMAGE);
                }
                return true;

            case R.id.mi_file_new_file:

                if (hasRuntimePermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 6)) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    startActivityForResult(intent, 11);
                }
                return true;

            case R.id.mi_file_new_video:

                if (hasRuntimePermission(new String[] {android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2)) {
                    // Size, duration and quality limits go through the standard MediaStore extras.
                    // onRequestPermissionsResult builds the same intent, so a change must be made
                    // in both places.
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 10485760L);
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

                    startActivityForResult(intent, 3);
                }
                return true;

            case R.id.mi_file_upload:
                // Only a share intent carries EXTRA_STREAM, and the entry is shown only in that
                // case; otherwise uri stays null and the error is logged.
                Intent intent = getIntent();
                String action = intent.getAction();
                Uri uri = null;
                if (Intent.ACTION_SEND.equals(action)) {
                    uri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);

                }
                if (uri != null) {

                    // ext starts as the intent's declared type. When the sender gave none, it
                    // becomes the extension MimeTypeMap maps from the resolver's MIME type.
                    String ext = getIntent().getType();

                    if (ext == null) {
                        String mimeType = getContentResolver().getType(uri);
                        ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    }

                    String path = uri.getPath();
                    File file = new File(path);

                    // A name without a dot gets the known extension through a forced rename.
                    // Example: a shared "IMG_1234" with ext "jpg" sets forceRename, so uploadFile
                    // stages tmp/<name>.jpg.
                    boolean forceRename = false;
                    int index = file.getName().lastIndexOf('.');
                    if (index < 0 && ext != null) {
                        forceRename = true;
                    }

                    uploadFile(uri.getPath(), ext, forceRename);
                } else {
                    Log.e(TAG, "Couldn`t find external file !");
                }
                return true;
            case R.id.so_filename:
            case R.id.so_reference:
            case R.id.so_upload_date:
            case R.id.so_type:
            case R.id.so_size:
                // The item's menu order is used as the enum ordinal, so the sort entries must have
                // orders 0 to 4 in FileListSorting order. Picking a column flips that column's
                // stored direction: with nothing stored, the default true becomes false, so the
                // first tap sorts descending and the next one ascending.
                int order = item.getOrder();
                this.fileListSorting = FileListSorting.values()[order];
                this.fileListSortingOrder = !settings.getBoolean("projectViewType_" + projectID + "_" + this.fileListSorting.ordinal(), true);

                // Preferences are written only for a real project. On the project list (id 0),
                // onPrepareOptionsMenu reads the defaults back, so the choice does not persist
                // there.
                if (projectID > 0) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("projectViewType_" + projectID, order);
                    editor.putBoolean("projectViewType_" + projectID + "_" + this.fileListSorting.ordinal(), this.fileListSortingOrder);
                    editor.commit();
                }

                item.setChecked(true);
                // Redraws from local data; with fetchFromServer false, all-files lists are
                // re-sorted in memory through showAllFiles.
                showContents(false);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Asks for a file name through a dialog, then stages the file and starts the upload. The name
     * is shown without its extension. An empty or unchanged answer keeps the original file; any
     * other answer renames it into the app's tmp folder under the new name and the path's
     * extension. extension is used only when forceRename is set, which rebuilds the name with it
     * even if the default was kept.
     */
    private void uploadFile(String uri, final String extension, final boolean forceRename) {

        final String path = uri;
        final File file = new File(uri);
        String nameTrimmed = Storage.trimExtension(file.getName());
        // Storage.trimExtension may return null, in which case the full name is offered.
        final String fileName = nameTrimmed != null ? nameTrimmed : file.getName();

        EditTextDialogFragment dialog = EditTextDialogFragment.newInstance();
        dialog
                .setTitle(getString(R.string.dialog_filename_title))
                .setPositiveButtonTitle(getString(R.string.dialog_filename_upload))
                .setText(fileName)
                .setReceiver(new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {

                        // -1 is the value of Activity.RESULT_OK; any other code, such as a cancel,
                        // ends without uploading.
                        if (resultCode == -1) {

                            // The connection is checked before any rename, so an offline attempt
                            // leaves the file where it was.
                            if (BO_ServerComm.isConnected(Project_Activity.this) == false) {
                                Toast t = Toast.makeText(Project_Activity.this, getResources().getText(R.string.no_internet_connection), Toast.LENGTH_SHORT);
                                t.show();
                                return;
                            }

                            boolean isImageFile = false;
                            boolean rename = false;
                            File newFile = null;

                            String inputText = resultData.getString("text");

                            // Despite its name, the flag means keep the file as it is: no rename,
                            // and the original path is uploaded.
                            if (inputText == null || inputText.length() == 0 || inputText.equals(fileName)) {
                                isImageFile = true;
                                inputText = fileName;
                            }

                            // The extension comes from the original path so a renamed file keeps
                            // its type; the content-resolver branch below may replace it.
                            String ext = Storage.getFileExtension(path);

                            try {
                                File fileToRename = new File(file.getPath());

                                // A shared content URI has no file at its path, so the real file
                                // is looked up: first through the MediaStore data column,
                                // otherwise through a local copy made by
                                // Storage.getStorageFrameworkUri with the extension mapped from
                                // the MIME type.
                                if (!file.exists()) {
                                    if (getIntent().getAction().equals(Intent.ACTION_SEND)) {
                                        Uri uri = (Uri) getIntent().getExtras().getParcelable(
                                                Intent.EXTRA_STREAM);
                                        String[] projection = {MediaStore.Files.FileColumns.DATA};
                                        Cursor cursor = managedQuery(uri, projection, null, null, null);
                                        startManagingCursor(cursor);
                                        cursor.moveToFirst();
                                        int idx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                                        // A positive column index means the provider exposes a
                                        // file path; otherwise a local copy is made.
                                        if (idx > 0) {

                                            File fileToUpload = new File(cursor.getString(idx));
                                            fileToRename = fileToUpload;

                                        } else {
                                            String mimeType = getContentResolver().getType(uri);
                                            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

                                            Uri query = Storage.getStorageFrameworkUri(Project_Activity.this, uri, ext);

                                            File fileToUpload = new File(query.getPath());
                                            fileToRename = fileToUpload;
                                        }
                                    }
                                }

                                // Staging folder under the app's data path on the storage root;
                                // renamed files must land inside it.
                                File tmpFolder = new File(Storage.getRootFolder(Project_Activity.this).getPath() + "/Android/data/dk.brivelia.app.desktop/tmp/");

                                // isInsideFolder is evaluated first, so a typed name that resolves
                                // outside tmp, for example one containing "../", makes rename
                                // false and the rename is never attempted.
                                if (isImageFile == false) {
                                    newFile = new File(Storage.getRootFolder(Project_Activity.this).getPath() + "/Android/data/dk.brivelia.app.desktop/tmp/" + inputText + "." + ext);
                                    rename = isInsideFolder(tmpFolder, newFile) && Storage.renameTo(fileToRename, newFile, true);
                                } else {
                                    rename = true;
                                }

                                // forceRename overrides the user's choice: the name gets the
                                // supplied extension and the renamed file is uploaded, never the
                                // original.
                                if (forceRename) {
                                    newFile = new File(Storage.getRootFolder(Project_Activity.this).getPath() + "/Android/data/dk.brivelia.app.desktop/tmp/" + inputText + "." + extension);
                                    rename = isInsideFolder(tmpFolder, newFile) && Storage.renameTo(fileToRename, newFile, true);
                                    isImageFile = false;
                                }

                                // Nothing is uploaded when the rename failed. Workspace (3) and
                                // publication folder (8) uploads first need the server's
                                // permission and an upload key; other levels upload directly with
                                // the key "-".
                                if (rename) {
                                    selectedForUpload = Uri.fromFile(isImageFile ? fileToRename : newFile);
                                    if (type == 3 || type == 8) {
                                        Log.i(TAG, "Start permission check");
                                        startUploadPermissionTask();
                                    } else {
                                        startUploadTask(selectedForUpload.getPath(), "-");
                                    }
                                }

                            } catch (IOException e) {

                                e.printStackTrace();

                            }
                        }
                    }

                });
        dialog.buildDialog(this).show();
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symlinks are resolved before the
     * check, and the trailing separator keeps a sibling such as "tmpX/a" from matching "tmp".
     * Example: tmp/../a.jpg resolves to the parent folder and returns false.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Resolves a content URI through the MediaStore data column, or returns null when the resolver
     * gives no cursor; the cursor is closed after reading. Used after the permission check, with
     * the URI's own path as fallback.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        String path = null;
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        }
        if (cursor != null) {
            cursor.close();
        }
        return path;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "Activity result");

        // Cancelled or failed results are ignored, so no name dialog appears.
        if (resultCode == RESULT_OK) {
            // 1: photo, 2: audio recording, 3: video capture, 11: picked file
            switch (requestCode) {

                // The camera wrote to a location AndroidCamera keeps track of; its path is
                // uploaded with no extension override.
                case TYPE_IMAGE:
                    uploadFile(AndroidCamera.getPhotoUri(this).getPath(), null, false);
                    break;

                // The recorder returns its file's path and extension; the extension is passed on
                // but is used only if a forced rename happens.
                case 2:
                    String path = data.getStringExtra("path");
                    String extension = data.getStringExtra("extension");
                    uploadFile(path, extension, false);
                    break;

                // A picker may return several items in ClipData or a single one in getData. Both
                // lists are built in parallel, with null MIME types for clip items so the resolver
                // is asked later. Each file gets its own uploadFile call and therefore its own
                // name dialog.
                case 3:
                case 11:
                    try {

                        ArrayList<Uri> uriList = new ArrayList<>();
                        ArrayList<String> mimeTypes = new ArrayList<>();

                        if (data.getClipData() != null) {
                            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                                uriList.add(data.getClipData().getItemAt(i).getUri());
                                mimeTypes.add(null);
                            }
                        } else {
                            if (data.getData() != null) {
                                uriList.add(data.getData());
                                mimeTypes.add(data.getType());
                            }
                        }

                        for (Uri uri : uriList) {

                            // indexOf finds the first equal entry, so a URI picked twice uses the
                            // type recorded for its first occurrence.
                            String mimeType = mimeTypes.get(uriList.indexOf(uri));
                            if (uri == null) {
                                continue;
                            }

                            // A URI whose MIME type cannot be found is skipped, since no extension
                            // can be derived for the local copy.
                            if (mimeType == null) {
                                mimeType = getContentResolver().getType(uri);
                                if (mimeType == null) {
                                    continue;
                                }
                            }

                            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

                            // The content is copied through the storage framework into a file the
                            // upload can read; a null result skips the item.
                            Uri query = Storage.getStorageFrameworkUri(this, uri, ext);

                            if (query != null) {
                                String filePath = query.getPath();
                                File file = new File(filePath);

                                // Same forced-rename rule as the share path: a copied name without
                                // a dot gets the extension mapped from the MIME type.
                                boolean forceRename = false;
                                int index = file.getName().lastIndexOf('.');
                                if (index < 0 && ext != null) {
                                    forceRename = true;
                                }

                                uploadFile(query.getPath(), ext, forceRename);
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Failed to add existing file");
                    }

                    break;

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Access counts as granted only when at least one result came back and every result is
        // granted. Example: [GRANTED, DENIED] gives false, and an empty array from a cancelled
        // request also gives false.
        boolean granted = grantResults.length > 0;
        for(int res : grantResults) {
            granted &= (res == PackageManager.PERMISSION_GRANTED);
        }
        if(granted) {
            // Each request code repeats the action from onMenuItemSelected that asked for it, so
            // the user does not need to tap again.
            switch (requestCode) {
                case 1:
                    AndroidCamera.takePhoto(this, TYPE_IMAGE);
                    break;
                case 2:
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 10485760L);
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

                    startActivityForResult(intent, 3);
                    break;
                case 5:
                    Intent rec = new Intent(getApplicationContext(), AudioRecorder_Activity.class);
                    rec.putExtra("format", 2);
                    startActivityForResult(rec, 2);
                    break;
                case 6:
                    Intent f = new Intent(Intent.ACTION_GET_CONTENT);
                    f.setType("*/*");
                    startActivityForResult(f, 11);
                    break;
                default: break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    

    /**
     * Asks the server whether the current project user may upload into directoryID, and for an
     * upload key. Needs tbProject and tbProjectUser, which the workspace and folder views that
     * lead here have set. Tag 5 sends the result to handleUploadPermissionTaskCompleteness.
     */
    private void startUploadPermissionTask() {
        String sessionKey = TB_Session.getSessionKey(appl.getReadableDatabase());
        // Both upload tasks post to the same /mc endpoint on the configured server; the cmd
        // parameter picks the operation.
        String url = "https://" + server + "/mc";

        HashMap params = new HashMap();
        params.put("directory_id", Integer.toString(directoryID));
        params.put("type", Integer.toString(type));
        params.put("project_id",  tbProject.getValue(TB_Project.COL_SERVER_ID).toString());
        params.put("projectuser_id",  tbProjectUser.getValue(TB_ProjectUser.COL_SERVER_ID).toString());
        params.put("sessionkey", sessionKey);
        params.put("cmd", "mobile.file.upload.permission");

        UploadPermissionTask upt = new UploadPermissionTask();
        upt.setParams(url, params);

        atm.setupSynchronizationTask(upt, 5, "Checking permissions");
    }

    /**
     * Uploads the file at path with the key from the permission task, or "-" when no check was
     * made. A null path only logs a warning. Tag 4 routes completion to
     * handleUploadTaskCompleteness.
     */
    private void startUploadTask(String path, String key) {
        if (path != null) {
            final String uploadPath = path;
            String sessionKey = TB_Session.getSessionKey(appl.getReadableDatabase());
            String url = "https://" + server + "/mc";

            HashMap params = new HashMap();
            params.put("cmd", "mobile.file.upload");
            // Project ids go along only for the levels that passed through the permission check.
            if (type == 3 || type == 8) {
                params.put("project_id", tbProject.getValue(TB_Project.COL_SERVER_ID));
                params.put("projectuser_id", tbProjectUser.getValue(TB_ProjectUser.COL_SERVER_ID));
            }
            params.put("key", key);
            params.put("type", type);
            params.put("directory_id", Integer.toString(directoryID));
            params.put("sessionkey", sessionKey);

            // A plain existing path is used as is; otherwise the path is parsed as a URI and
            // resolved through Storage.getRealPathFromURI. When neither exists, the task is still
            // queued without a file entry.
            File file = new File(uploadPath);
            Uri targetUri = Uri.parse(uploadPath);
            if (file.exists()) {
                params.put("file", file);
            } else {

                String realPath = Storage.getRealPathFromURI(this, targetUri);
                file = new File(realPath != null ? realPath : uploadPath);
                if (file.exists()) {
                    params.put("file", file);
                } else {
                    Log.e(TAG, "Couldn`t find file to upload !");
                }
            }
            UploadTask upt = new UploadTask(url, params, atm);
            atm.setupUploadTask(upt, 4, getString(R.string.loading_wait), 2);
        } else {
            Log.w(TAG, "No file path");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Rows carry their id and type as text in hidden views filled by createRow or the
        // adapters; both must hold integer text, or parseInt throws.
        TextView tvId = (TextView) view.findViewById(R.id.GeneralListItem_Id);
        int rowId = Integer.parseInt(tvId.getText().toString());

        TextView tvType = (TextView) view.findViewById(R.id.GeneralListItem_Type);
        int rowType = Integer.parseInt(tvType.getText().toString());

        Log.i(TAG, "type" + rowType);
        Log.i(TAG, "rowid" + rowId);
        // File rows open the file view, 29 opens the project users, anything else is a folder level
        if (rowType == 5 || rowType == 16
                || rowType == 21 || rowType == 17
                || rowType == 22 || rowType == 19
                || rowType == 18 || rowType == 27
                || rowType == 28) {

            // Row types map to the file screen's type: 5 gives 1, 16 gives 2, 21 gives 2 with a
            // refresh, 22 gives 3 with a refresh, 17 gives 3, 18 gives 4, 27 and 28 give 7, and 19
            // keeps the default 5. Example: a row of type 21 sets refresh and fileType 2.
            int fileType = 5;
            boolean refresh = false;
            int version = -1;
            int versionSetID = -1;
            if (rowType == 5) {
                fileType = 1;
            } else if (rowType == 16) {
                fileType = 2;
            } else if (rowType == 21) {
                refresh = true;
                fileType = 2;
            } else if (rowType == 22) {
                refresh = true;
                fileType = 3;
            } else if (rowType == 17) {
                fileType = 3;
            } else if (rowType == 18) {
                fileType = 4;
            } else if (rowType == 27) {
                // Version-set file rows keep the version number as an Integer tag on the id view
                // and the version set id as a String tag on the type view.
                version = (Integer) tvId.getTag();
                versionSetID = Integer.valueOf((String) tvType.getTag());
                fileType = 7;
            } else if (rowType == 28) {
                version = (Integer) tvId.getTag();
                versionSetID = Integer.valueOf((String) tvType.getTag());
                fileType = 7;
            }

            // For refreshed rows, the clicked TB_File is updated in the database before the file
            // screen opens; other adapter items are left alone.
            if (refresh) {
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof TB_File) {
                    TB_File tbFile = (TB_File) item;
                    tbFile.doUpdate(this.appl.getReadableDatabase());
                }
            }

            Intent intent = new Intent(this, File_Activity.class);
            intent.putExtra("type", fileType);
            intent.putExtra("id", rowId);
            // Types 18 and 19 open the file screen with ownFiles set.
            intent.putExtra("ownFiles", (rowType == 19 || rowType == 18));
            // The version and version set extras are added only when positive, which only
            // version-set rows provide.
            if (version > 0) {
                intent.putExtra("version", version);
            }
            if (versionSetID > 0) {
                intent.putExtra("versionset_id", versionSetID);
            }
            startActivity(intent);

        } else if (rowType == 29) {

            Intent intent = new Intent(this, Contacts_Activity.class);
            intent.putExtra("type", 7);
            intent.putExtra("projectid", projectID);
            startActivity(intent);

        } else {

            // When set, the id view's tag holds the link id as a String. It reaches
            // showDistributionListDocListingDocListingFolder as link and switches that level to
            // the linked list's files.
            int link = 0;
            if (tvId.getTag() != null) {
                link = Integer.valueOf((String) tvId.getTag());
            }

            // The child copies action and extras, so a share intent keeps its stream through every
            // level until the upload entry is used.
            Intent intent = new Intent(this, Project_Activity.class);
            intent.setAction(getIntent().getAction());
            intent.putExtras(getIntent());
            intent.putExtra("type", rowType);
            intent.putExtra("id", rowId);
            intent.putExtra("link", link);
            intent.putExtra("projectID", projectID);
            startActivity(intent);

        }
    }

    /**
     * All values are stored as strings because SimpleAdapter binds them into text and image views;
     * rowid and type end up in the hidden views that onItemClick parses.
     */
    private static Map<String, String> createRow(int type, int rowid, int icon, String title, String data1, String data2) {
        Map<String, String> m = new HashMap<String, String>();
        m.put("type", String.valueOf(type));
        m.put("rowid", String.valueOf(rowid));
        m.put("icon", String.valueOf(icon));
        m.put("title", title);
        m.put("data1", data1);
        m.put("data2", data2);
        return m;
    }

    /**
     * Refreshes the project from the server, then shows its modules; offline, the local data is
     * shown at once.
     */
    private void synchronizeProjectData(final int type, final int id) {
        this.projectID = id;
        if (BO_ServerComm.isConnected(this) == true) {
            ServerSynchronizeTask task = BO_Project.synchronizeProjectData(this,
                    ConfigurationFragment.getServer(this),
                    this.projectID,
                    appl.getReadableDatabase(),
                    new Handler(),
                    new SynchronizeFinishRunnable() {

                        @Override
                        public void run() {
                            showModules(type, id);
                        }
                    });

            // Built with null instead of this activity, so the finish runnable, not
            // onTaskComplete, continues the flow.
            AsyncTaskManager atm = new AsyncTaskManager(Project_Activity.this, getSupportFragmentManager(),
                    null);
            atm.setupSynchronizationTask(task, 34, this.getString(R.string.loading_wait));
        } else {
            showModules(type, id);
        }
    }


    /**
     * Builds the module menu from local data and publishes the project context on the application
     * for every deeper level. The lookups form a chain: the project by id, the project company by
     * project and the user's company, then the project user by user and project company, so each
     * query uses the server id loaded by the previous one.
     */
    private void showModules(int type, int id) {
        DesktopApp appl = (DesktopApp) getApplication();
        int currentProjectID = id;

        // projectID is set again because this method can be reached from synchronizeProjectData's
        // finish runnable.
        this.projectID = currentProjectID;

        final TextView tvLoading = (TextView) this.findViewById(R.id.Loading_Title);
        tvLoading.setVisibility(View.GONE);
        ListView lv = (ListView) this.findViewById(R.id.ListView_Companies);
        lv.setVisibility(View.VISIBLE);
        List<Map<String, String>> fillMaps = new ArrayList<Map<String, String>>();

        TB_User u = appl.getApplicationUser();
        Log.i(TAG, "User is: " + (String) u.getValue(TB_User.COL_FIRSTNAME));

        TB_Company c = appl.getApplicationCompany();
        Log.i(TAG, "Company is: " + (String) c.getValue(TB_Company.COL_COMPANY));

        TB_Project p = new TB_Project();
        p.setValue(TB_Project.COL_SERVER_ID, currentProjectID);

        p.get(appl.getReadableDatabase());
        String prjtitle = (String) p.getValue(TB_Project.COL_PROJECTTITLE);
        Log.i(TAG, "Got Project, true");
        // Later levels read the project, project company and project user from the application,
        // not from intent extras.
        appl.setProject(p);

        TB_ProjectCompany pc = new TB_ProjectCompany();
        pc.setValue(TB_ProjectCompany.COL_PROJECT_ID, (Integer) p.getValue(TB_Project.COL_SERVER_ID));
        pc.setValue(TB_ProjectCompany.COL_COMPANY_ID, (Integer) c.getValue(TB_Company.COL_SERVER_ID));
        pc.get(appl.getReadableDatabase());
        Log.i(TAG, "Got ProjectCompany, true");
        appl.setProjectCompany(pc);

        TB_ProjectUser pu = new TB_ProjectUser();
        pu.setValue(TB_ProjectUser.COL_USER_ID, (Integer) u.getValue(TB_User.COL_SERVER_ID));
        pu.setValue(TB_ProjectUser.COL_PROJECTCOMPANY_ID, (Integer) pc.getValue(TB_ProjectCompany.COL_SERVER_ID));
        pu.get(appl.getReadableDatabase());
        Log.i(TAG, "Got Projectuser, true");
        appl.setProjectUser(pu);
        // The search submit does not use this field; it reads the id again from the application's
        // project user.
        this.projectUserID = (Integer) pu.getValue(TB_ProjectUser.COL_SERVER_ID);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(prjtitle);

        // Module rows appear only for modules enabled for this project user. The version sets row
        // is always added, and the users row only when the user may edit permissions.
        Boolean modulWorkspace = (Boolean) pu.getValue(TB_ProjectUser.COL_MODUL_WORKSPACE);
        Boolean modulDocRegister = (Boolean) pu.getValue(TB_ProjectUser.COL_MODUL_DOCREGISTER);
        Boolean modulDistribution = (Boolean) pu.getValue(TB_ProjectUser.COL_MODUL_DISTRIBUTION);

        if (modulWorkspace == true) {
            fillMaps.add(createRow(3, 0, R.drawable.icon_workspace, getString(R.string.text_workspace), "", ""));
        }
        if (modulDocRegister == true) {
            fillMaps.add(createRow(6, 0, R.drawable.icon_publicationspace, getString(R.string.text_publicationspace), "", ""));
        }
        if (modulDistribution == true) {
            fillMaps.add(createRow(12, 0, R.drawable.icon_distributionspace, getString(R.string.text_distributionspace), "", ""));
        }

        fillMaps.add(createRow(23, 0, R.drawable.icon_versionsets_all, getString(R.string.versionset_title_plural), "", ""));

        boolean canEditProjectUsers = TB_User.canEditUserPermissions(appl.getReadableDatabase(), this.projectID);
        if (canEditProjectUsers) {
                fillMaps.add(createRow(29, 0, R.drawable.icon_contacts_persons, getString(R.string.users), "", ""));
        }

        // The keys map to the list item's views in order; data2 is not bound.
        String[] from = new String[]{"rowid", "type", "icon", "title", "data1"};
        int[] to = new int[]{R.id.GeneralListItem_Id, R.id.GeneralListItem_Type, R.id.GeneralListItem_Image,
                R.id.GeneralListItem_Title, R.id.GeneralListItem_Data1};

        SimpleAdapter adapter = new SimpleAdapter(this, fillMaps, R.layout.contact_main_list_item, from, to);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
    }

    /**
     * Shows a workspace folder: id 0 loads the project's workspace root, any other id that folder.
     * A folder missing locally leaves tbDirectory null, which update treats as needing a full
     * fetch and which keeps the list from being built. The list appears only once the folder is
     * marked updated; the sync's completion calls this method again to show it.
     */
    private void showWorkspaceDirectory(int type, int directoryID) {

        DesktopApp appl = ((DesktopApp) getApplication());
        SQLiteDatabase db = appl.getReadableDatabase();
        this.type = type;
        this.directoryID = directoryID;
        this.tbProject = appl.getProject();
        this.tbProjectUser = appl.getProjectUser();
        // The project comes from showModules; without it this level returns before touching the
        // list.
        if (this.tbProject == null) {
            Log.d(TAG, "Project object undefined");
            return;
        }
        Integer projectID = (Integer) this.tbProject.getValue(TB_Project.COL_SERVER_ID);

        if (directoryID == 0) {
            Log.i(TAG, "Getting workspace directory root");
            this.tbDirectory = new TB_Directory();
            // The root row is looked up by project; a failed lookup leaves the field null.
            boolean success = this.tbDirectory.getWorkspaceRoot(db, projectID);
            if (success == false) {
                this.tbDirectory = null;
                Log.i(TAG, "Workspace root not found!");
            }
        } else {
            Log.i(TAG, "Getting directory");
            this.tbDirectory = new TB_Directory();
            this.tbDirectory.setValue(TB_Directory.COL_SERVER_ID, directoryID);
            boolean success = this.tbDirectory.get(db);
            if (success == false) {
                Log.i(TAG, "tbDirectory.get returned false");
                this.tbDirectory = null;
            }
        }
        String title = getString(R.string.text_workspace);
        // Folders other than type 1 get their name in the title, with "..." for deeper levels.
        // Example: a level-3 folder "Docs" gives "<workspace>/.../Docs", and a level-1 folder
        // gives "<workspace>/Docs".
        if (this.tbDirectory != null && ((Integer) this.tbDirectory.getValue(TB_Directory.COL_TYPE)).intValue() != 1) {
            String dirName = (String) this.tbDirectory.getValue(TB_Directory.COL_NAME);
            Integer dirLevel = (Integer) this.tbDirectory.getValue(TB_Directory.COL_DIRECTORY_LEVEL);
            title = title + "/" + (dirLevel > 1 ? ".../" : "") + dirName;
        }
        ActionBar ab = getSupportActionBar();
        ab.setTitle(title);

        // The connection check doubles as the download flag. The update runs before the updated
        // check, so a first visit starts a sync even though nothing can be shown yet.
        boolean downloadSuccess = BO_ServerComm.isConnected(this);

        if (downloadSuccess) {
            Log.i(TAG, "Calling updateDirectory");
            this.update(FETCH_WORKSPACE_DIRECTORY);
        }

        boolean show = false;

        if (this.tbDirectory != null) {
            if (((Boolean) this.tbDirectory.getValue(TB_Directory.COL_UPDATED)).booleanValue() == true) {
                show = true;
            }
        }
        // Offline with no synced folder, an error dialog is shown; online, the method returns
        // quietly and waits for the sync's completion to redraw.
        if (show == false) {
            if (downloadSuccess == false) {
                errorMsg = "Unable to retrieve information. No connection to the internet.";
                AlertDialogFragment
                        .newInfoInstance("", errorMsg)
                        .show(getSupportFragmentManager(), DIALOG_DOWNLOAD_ERROR_TAG);
            }
            return;
        }

        Integer directoryServerID = (Integer) this.tbDirectory.getValue(TB_Directory.COL_SERVER_ID);
        Bundle args = new Bundle();
        // The loader receives only SQL text; the query already includes the sort column and
        // direction.
        args.putString("query", TB_Directory.getSubDirectoriesAndFiles(db, directoryServerID, this.fileListSorting, this.fileListSortingOrder));

        this.adapter = new CursorAdapterDirectoryFileList(this, 3, null, appl, 0, this.fileListSorting.ordinal());
        // restartLoader drops any earlier load under id 8 and runs the new query; onLoadFinished
        // then swaps the cursor into the adapter set just above.
        this.cursorLoader = getLoaderManager().restartLoader(8, args, this);

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);

    }

    /**
     * Shows the project list or the archive. For projects with fetchFromServer, contact values are
     * synced first, and ContactValuesSynchronizeFinishRunnable calls back with fetchFromServer
     * false, which is when the list is loaded. Archives are loaded at once.
     */
    private void showProjects(int type, boolean fetchFromServer) {
        bottomAppBar.setVisibility(View.GONE);
        Log.i(TAG, "showProject");
        DesktopApp appl = (DesktopApp) getApplication();
        SQLiteDatabase db = appl.getWriteableDatabase();

        boolean isArchive = false;
        if (type == PROJECTS) {
            ActionBar ab = getSupportActionBar();
            ab.setTitle(R.string.text_projects);
        } else {
            isArchive = true;
            ActionBar ab = getSupportActionBar();
            ab.setTitle(R.string.text_archives);
        }

        if (isArchive == false && fetchFromServer == true) {
            if (BO_ServerComm.isConnected(this) == true) {
                // The sync uses the writable database and a finish runnable that redraws the list
                // from local data.
                ServerSynchronizeTask task = BO_LocalDatabase.synchronizeContactsValues(this, server, db, new Handler(), new ContactValuesSynchronizeFinishRunnable());
                atm.setupSynchronizationTask(task, 24, this.getString(R.string.loading_wait));
            }
        }

        // Equivalent to isArchive or not fetchFromServer; 1 selects archived projects in the
        // query.
        if (isArchive == true || (isArchive == false && fetchFromServer == false)) {
            Bundle args = new Bundle();
            args.putString("query", TB_Project.getProjects(isArchive ? 1 : 0));

            this.adapter = new CursorAdapterDirectoryFileList(this, 4, null, appl, 0, this.fileListSorting.ordinal());
            this.cursorLoader = getLoaderManager().restartLoader(14, args, this);

            this.listView.setAdapter(this.adapter);
            this.listView.setOnItemClickListener(this);
        }
    }

    /**
     * Shows the project's publication listings. A blank listing checksum means nothing has been
     * synced yet, so only the sync runs, and its tag-23 completion calls this method again.
     */
    private void showDocListing() {

        DesktopApp appl = ((DesktopApp) getApplication());
        this.tbProject = appl.getProject();
        this.tbProjectUser = appl.getProjectUser();
        if (this.tbProject == null) {
            Log.d(TAG, "Project object undefined");
            return;
        }
        Integer projectID = (Integer) this.tbProject.getValue(TB_Project.COL_SERVER_ID);

        String title = getString(R.string.text_publicationspace);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(title);

        // update compares the last retrieval time, so a repeated call within five minutes of a
        // stored retrieval starts no task.
        if (BO_ServerComm.isConnected(this)) {
            Log.i(TAG, "Calling updateDocListing");
            this.update(FETCH_DOCLISTING);
        }

        String md5DocListing = (String) this.tbProject.getValue(TB_Project.COL_MD5_DOCLISTING);
        // An empty string counts as not synced, the same as null.
        if (md5DocListing == null || md5DocListing.length() == 0) {
            return;
        }

        Log.i(TAG, "it was not null");

        Bundle args = new Bundle();
        args.putString("query", TB_DocListing.getDoclistings(projectID, false));

        this.adapter = new CursorAdapterDirectoryFileList(this, 6, null, appl, 0, this.fileListSorting.ordinal());
        this.cursorLoader = getLoaderManager().restartLoader(10, args, this);

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
    }

    /**
     * Shows the folders of a publication listing as an in-memory list ordered by name without
     * regard to case. parentFolderID picks the folder level; the completion path always passes 0.
     * The listing is stored on the application because the folder file level reads it from there.
     */
    private void showDocListingFolder(final int type, final int directoryID, final int parentFolderID) {
        String title;
        View view;
        BaseAdapterDirectoryFileList adapter;

        DesktopApp appl = ((DesktopApp) getApplication());
        SQLiteDatabase db = appl.getReadableDatabase();
        this.type = type;
        this.directoryID = directoryID;
        this.tbProject = appl.getProject();
        this.tbProjectUser = appl.getProjectUser();
        if (this.tbProject == null) {
            Log.d(TAG, "Project object undefined");
            return;
        }

        this.tbDocListing = new TB_DocListing();
        this.tbDocListing.setValue(TB_DocListing.COL_SERVER_ID, directoryID);
        this.tbDocListing.get(db);
        appl.setDocListing(this.tbDocListing);

        title = (String) this.tbDocListing.getValue(TB_DocListing.COL_NAME);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(title);

        if (BO_ServerComm.isConnected(this)) {
            Log.i(TAG, "Calling updateDocListingFolder");
            this.update(FETCH_DOCLISTING_FOLDER);
        }

        // A null folder checksum means the listing has not been synced; the sync's completion
        // redraws.
        String md5DocListingFolder = (String) this.tbDocListing.getValue(TB_DocListing.COL_MD5_DOCLISTING_FOLDER);
        if (md5DocListingFolder == null) {
            return;
        }

        // Folder rows are filtered by listing and parent folder, so the query returns a single
        // level of the tree.
        TB_DocListingFolder dlf = new TB_DocListingFolder();
        dlf.setValue(TB_DocListingFolder.COL_DOCLISTING_ID, directoryID);
        dlf.setValue(TB_DocListingFolder.COL_PARENT_FOLDER_ID, parentFolderID);
        dlf.addOrderBy(TB_DocListingFolder.COL_NAME, "COLLATE NOCASE ASC");

        Cursor c = dlf.getCursor(db);
        Log.i(TAG, "row count = " + c.getCount());
        // With no folders, the cursor is closed and the list is replaced by the title view's fixed
        // text.
        if (c.getCount() == 0) {
            c.close();
            view = this.findViewById(R.id.ListView_Companies);
            view.setVisibility(View.INVISIBLE);
            view = this.findViewById(R.id.Loading_Title);
            view.setVisibility(View.VISIBLE);
            ((TextView) view).setText("Intet indhold");
            return;
        }
        view = this.findViewById(R.id.Loading_Title);
        view.setVisibility(View.GONE);
        view = this.findViewById(R.id.ListView_Companies);
        view.setVisibility(View.VISIBLE);

        // ProjectFolder.getList turns the cursor rows into list items for the base adapter.
        LinkedList<Object> itemList = ProjectFolder.getList(this, c);
        adapter = new BaseAdapterDirectoryFileList(this, appl, itemList, 7, this.fileListSorting.ordinal());

        ((ListView) view).setAdapter(adapter);
        ((ListView) view).setOnItemClickListener(this);
    }

    /**
     * Shows the files of a publication folder, or with id 0 all files of the listing. Online with
     * fetchFromServer, update(int, int, int) either syncs the folder or, for id 0, fetches every
     * file into memory through AllFilesUpdateTask. A sort redraw of the all-files view re-sorts
     * the adapter's current items. Only a real folder with a stored checksum gets the cursor list.
     */
    private void showDocListingFolderFile(final int type, final int directoryID, boolean fetchFromServer, boolean allFiles) {
        DesktopApp appl = ((DesktopApp) getApplication());
        SQLiteDatabase db = appl.getReadableDatabase();
        this.type = type;
        this.directoryID = directoryID;
        this.tbProject = appl.getProject();
        this.tbProjectUser = appl.getProjectUser();
        if (this.tbProject == null) {
            Log.d(TAG, "Project object undefined");
            return;
        }

        // The listing was stored on the application by showDocListingFolder; without it this level
        // has no context and nothing is shown.
        this.tbDocListing = appl.getDocListing();
        if (this.tbDocListing == null) {
            Log.d(TAG, "Doclisting object undefined");
            return;
        }
        Integer docListingID = (Integer) this.tbDocListing.getValue(TB_DocListing.COL_SERVER_ID);

        String title;
        String md5Children;
        // A positive id is a single folder; 0 is the all-files view of the listing held on the
        // application.
        if (directoryID > 0) {
            tbDocListingFolder = new TB_DocListingFolder();
            tbDocListingFolder.setValue(TB_DocListingFolder.COL_SERVER_ID, directoryID);
            tbDocListingFolder.get(db);

            // The listing is reloaded from the folder's own listing id, so tbDocListing matches
            // the folder even if the application held another listing.
            Integer parentId = (Integer) tbDocListingFolder.getValue(TB_DocListingFolder.COL_DOCLISTING_ID);
            tbDocListing = new TB_DocListing();
            tbDocListing.setValue(TB_DocListing.COL_SERVER_ID, parentId);
            tbDocListing.get(db);

            title = (String) tbDocListingFolder.getValue(TB_DocListingFolder.COL_NAME);
            md5Children = (String) tbDocListingFolder.getValue(TB_DocListingFolder.COL_CHILDREN_MD5);
        } else {
            // The all-files view has no folder row, so it uses a fixed title and an empty
            // checksum, which ends this method after the fetch.
            title = this.getResources().getString(R.string.publication_distribution_list_all_files);
            md5Children = "";
        }
        ActionBar ab = getSupportActionBar();
        ab.setTitle(title);

        // Sort redraws pass fetchFromServer false, so they never start a fetch here.
        if (BO_ServerComm.isConnected(this) == true && fetchFromServer) {
            Log.i(TAG, "Calling updateDocListingFolderFile");
            this.update(FETCH_DOCLISTING_FOLDER_FILE, directoryID, 0);
        } else {
            if (!fetchFromServer && allFiles) {
                try {
                    // Reuses the items showAllFiles placed in the list, so sorting the all-files
                    // view needs no new download; a NullPointerException here is only printed.
                    List<Object> itemList = ((BaseAdapterDirectoryFileList)this.listView.getAdapter()).getItems();
                    showAllFiles(type, itemList);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        // The all-files view and a never-synced folder stop here; the all-files list is filled by
        // AllFilesUpdateTask instead.
        if (md5Children == null || md5Children.length() == 0) {
            return;
        }

        // The folder's file ids are used both in the query builder and, as the map, in the
        // adapter.
        HashMap<Integer, Boolean> fileIds = TB_DocListingFile.getFileIds(db, directoryID, docListingID);
        List<Integer> ids = new LinkedList<>();
        ids.addAll(fileIds.keySet());

        Bundle args = new Bundle();
        args.putString("query", TB_File.getSubDirectoriesAndFiles(db, docListingID, directoryID, ids, this.fileListSorting, this.fileListSortingOrder, false));

        this.adapter = new CursorAdapterDirectoryFileList(this, 8, null, appl, 0, this.fileListSorting.ordinal(), fileIds);
        this.cursorLoader = getLoaderManager().restartLoader(11, args, this);

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
    }

    /**
     * Shows the project's distribution lists. As at the publication root, a blank checksum means
     * only the sync runs, and its completion redraws.
     */
    private void showDistributionList() {

        DesktopApp appl = ((DesktopApp) getApplication());
        this.tbProject = appl.getProject();
        this.tbProjectUser = appl.getProjectUser();
        if (this.tbProject == null) {
            Log.d(TAG, "Project object undefined");
            return;
        }
        Integer projectID = (Integer) this.tbProject.getValue(TB_Project.COL_SERVER_ID);

        String title = getString(R.string.text_distributionspace);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(title);

        if (BO_ServerComm.isConnected(this)) {
            Log.i(TAG, "Calling updateDistributionList");
            this.update(FETCH_DISTRIBUTIONLIST);
        }

        String md5Distribution = (String) this.tbProject.getValue(TB_Project.COL_MD5_DISTRIBUTION);
        if (md5Distribution == null || md5Distribution.length() == 0) {
            return;
        }
        Log.i(TAG, "it was not null");

        Bundle args = new Bundle();
        args.putString("query", TB_DistributionList.getDistributionLists(projectID));

        this.adapter = new CursorAdapterDirectoryFileList(this, 12, null, appl, 0, this.fileListSorting.ordinal());
        this.cursorLoader = getLoaderManager().restartLoader(12, args, this);

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
    }

    /**
     * Shows a distribution list's contents as one in-memory list: its publication listings first,
     * then one link row per linked coordinator list. The list is stored on the application for the
     * deeper distribution levels.
     */
    private void showDistributionListDocListing(final int type, final int directoryID) {
        String title;
        DesktopApp appl = ((DesktopApp) getApplication());
        SQLiteDatabase db = appl.getReadableDatabase();
        this.type = type;
        this.directoryID = directoryID;
        this.tbProject = appl.getProject();
        this.tbProjectUser = appl.getProjectUser();
        if (this.tbProject == null) {
            Log.d(TAG, "Project object undefined");
            return;
        }

        // Looked up by the id from the tapped row, then published on the application for the
        // folder levels below.
        this.tbDistributionList = new TB_DistributionList();
        this.tbDistributionList.setValue(TB_DistributionList.COL_SERVER_ID, directoryID);
        this.tbDistributionList.get(db);
        appl.setDistributionList(this.tbDistributionList);

        title = (String) this.tbDistributionList.getValue(TB_DistributionList.COL_NAME);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(title);

        if (BO_ServerComm.isConnected(this)) {
            Log.i(TAG, "Calling updateDistributionListDocListing");
            this.update(FETCH_DISTRIBUTIONLIST_DOCLISTING);
        }

        String md5Children = (String) this.tbDistributionList.getValue(TB_DistributionList.COL_MD5_CHILDREN);
        if (md5Children == null || md5Children.length() == 0) {
            return;
        }

        Log.i(TAG, "it was not null");

        // Two separate queries: the listings in this distribution list, and its link rows.
        Cursor listHeadersCursor = TB_DocListing.getAllInDistributionList(db, directoryID);
        Cursor headersCursor = TB_DistributionListLink.getDistributionLinks(db, directoryID);

        Log.i(TAG, "row count = " + listHeadersCursor.getCount());
        // The fixed text appears only when both listings and links are missing; both cursors are
        // closed in that case.
        if (listHeadersCursor.getCount() == 0 && headersCursor.getCount() == 0) {
            listHeadersCursor.close();
            headersCursor.close();
            View view = this.findViewById(R.id.ListView_Companies);
            view.setVisibility(View.INVISIBLE);
            view = this.findViewById(R.id.Loading_Title);
            view.setVisibility(View.VISIBLE);
            ((TextView) view).setText("Intet indhold");
            return;
        }
        TextView tvLoading = (TextView) this.findViewById(R.id.Loading_Title);
        tvLoading.setVisibility(View.GONE);
        View view = this.findViewById(R.id.ListView_Companies);
        view.setVisibility(View.VISIBLE);

        LinkedList<Object> itemList = ProjectFolder.getList(this, listHeadersCursor);

        // The loop visits every link row from the start of the cursor.
        headersCursor.moveToPrevious();
        while(headersCursor.moveToNext()) {
            Integer coordinatoridx = headersCursor.getColumnIndex(TB_DistributionListLink.COL_COORDINATOR_DL_ID);
            Integer coordinatorDistributionListID = headersCursor.getInt(coordinatoridx);
            Integer receiveridx = headersCursor.getColumnIndex(TB_DistributionListLink.COL_RECEIVER_DL_ID);
            Integer receiverDistributionListID = headersCursor.getInt(receiveridx);

            // Each link is titled with the coordinator list's name and file count. Example: a list
            // named "Plans" with 12 files gives "Plans [12]". The receiver list's id is stored
            // with the item.
            TB_DistributionList receivedDistributionList = new TB_DistributionList();
            receivedDistributionList.setValue(TB_DistributionList.COL_SERVER_ID, coordinatorDistributionListID);
            receivedDistributionList.get(db);

            String title2 = String.format("%s [%d]", (String)receivedDistributionList.getValue(TB_DistributionList.COL_NAME),
                    (Integer)receivedDistributionList.getValue(TB_DistributionList.COL_FILE_COUNT));

            itemList.add(ProjectFolder.newContractorLink(coordinatorDistributionListID, title2, receiverDistributionListID));
        }

        headersCursor.close();

        // Adapter type 13 is the same value showContents uses for this screen.
        BaseAdapterDirectoryFileList adapter = new BaseAdapterDirectoryFileList(this, appl, itemList, 13, this.fileListSorting.ordinal());

        ((ListView) view).setAdapter(adapter);
        ((ListView) view).setOnItemClickListener(this);
    }

    /**
     * Three cases. A positive link shows a linked list, whose files come only from the all-files
     * fetch with that link. A positive id without a link shows that listing's folders within the
     * current distribution list. Id 0 shows all files of the list. Only the middle case has a
     * checksum and reaches the cursor query.
     */
    private void showDistributionListDocListingDocListingFolder(final int type, final int directoryID, boolean fetchFromServer, int link, boolean allFiles) {
        String title;
        String md5Children;
        Integer distributionListID = -1;
        DesktopApp appl = ((DesktopApp) getApplication());
        SQLiteDatabase db = appl.getReadableDatabase();
        this.type = type;
        this.directoryID = directoryID;
        this.tbProject = appl.getProject();
        this.tbProjectUser = appl.getProjectUser();
        if (this.tbProject == null) {
            Log.d(TAG, "Project object undefined");
            return;
        }
        // The distribution list comes from the application, set by showDistributionListDocListing;
        // its id scopes the folder query.
        this.tbDistributionList = appl.getDistributionList();
        // link is the String tag parsed in onItemClick; for a link row, directoryID is the linked
        // list's id.
        if (link > 0) {
            TB_DistributionList tbLink = new TB_DistributionList();
            tbLink.setValue(TB_DistributionList.COL_SERVER_ID, directoryID);
            tbLink.get(db);
            title = (String) tbLink.getValue(TB_DistributionList.COL_NAME);
            md5Children = "";
        } else if (directoryID > 0) {
            this.tbDocListing = new TB_DocListing();
            this.tbDocListing.setValue(TB_DocListing.COL_SERVER_ID, directoryID);
            this.tbDocListing.get(db);
            appl.setDocListing(this.tbDocListing);

            // distributionListID stays -1 in the link and all-files cases, which return before it
            // is used.
            distributionListID = (Integer) this.tbDistributionList.getValue(TB_DistributionList.COL_SERVER_ID);
            Log.i(TAG, "distributionListId=" + distributionListID);
            Log.i(TAG, "doclistingId=" + directoryID);

            this.tbDistributionListDocListing = new TB_DistributionListDocListing();
            this.tbDistributionListDocListing.setValue(TB_DistributionListDocListing.COL_DISTRIBUTIONLIST_ID, distributionListID);
            this.tbDistributionListDocListing.setValue(TB_DistributionListDocListing.COL_DOCLISTING_ID, directoryID);
            this.tbDistributionListDocListing.get(db);

            title = (String) this.tbDocListing.getValue(TB_DocListing.COL_NAME);
            md5Children = (String) this.tbDistributionListDocListing.getValue(TB_DistributionList.COL_MD5_CHILDREN);
        } else {
            title = this.getResources().getString(R.string.publication_distribution_list_all_files);
            md5Children = "";
        }
        ActionBar ab = getSupportActionBar();
        ab.setTitle(title);

        if (BO_ServerComm.isConnected(this) == true && fetchFromServer) {
            Log.i(TAG, "Calling updateDistributionListDocListing");
            // update(int, int, int) sends the link and all-files cases to AllFilesUpdateTask and a
            // plain listing to the module sync.
            this.update(FETCH_DISTRIBUTIONLIST_DOCLISTING_FOLDER, directoryID, link);
        } else {
            if (!fetchFromServer && allFiles) {
                try {
                    List<Object> itemList = ((BaseAdapterDirectoryFileList)this.listView.getAdapter()).getItems();
                    showAllFiles(type, itemList);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        if (md5Children == null || md5Children.length() == 0) {
            return;
        }

        Log.i(TAG, "it was not null");

        Bundle args = new Bundle();
        // The query selects the listing's folders that belong to the current distribution list.
        args.putString("query", TB_DocListingFolder.getAllInDistributionList(db, distributionListID, directoryID));

        this.adapter = new CursorAdapterDirectoryFileList(this, 14, null, appl, 0, this.fileListSorting.ordinal());
        this.cursorLoader = getLoaderManager().restartLoader(13, args, this);

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
    }

    /**
     * Fetches every file of a listing or distribution list off the main thread. doInBackground
     * picks the fetch from fetchType and returns the server's result code with the parsed files,
     * or null when anything fails. onPostExecute dismisses the progress dialog and either shows
     * the files (code 2) or reports the code.
     */
    private class AllFilesUpdateTask extends AsyncTask<SQLiteDatabase, Long, Pair<Integer, List<Object>>> {
        int fetchType;
        int link;

        /**
         * Only the distribution fetch uses the link; it must be set before execute.
         */
        public void setLink(int link) {
            this.link = link;
        }
        public AllFilesUpdateTask(int fetchType) {
            this.fetchType = fetchType;
        }

        protected Pair<Integer, List<Object>> doInBackground(SQLiteDatabase... parms) {

            String dataName = "";

            Pair result = null;
            Pair<Integer, List<Object>> filePair = null;

            // The JSON key holding the file data depends on the fetch. Any other fetchType leaves
            // result null; the catch below absorbs the failure and null is returned.
            if (this.fetchType == FETCH_DISTRIBUTIONLIST_DOCLISTING_FOLDER) {
                dataName = "data_distributionfile";
                result = TB_DistributionFile.fetchAllFiles(Project_Activity.this, parms[0], server, tbProject, tbProjectUser, tbDistributionList, this.link);
            } else if (this.fetchType == FETCH_DOCLISTING_FOLDER_FILE) {
                dataName = "data_file";
                result = TB_DocListingFile.fetchAllFiles(Project_Activity.this, parms[0], server, tbDocListing, tbProject, tbProjectUser, tbDistributionList);
            }

            try {
                Integer resultCode = (Integer) result.first;
                JSONObject json = (JSONObject) result.second;
                String data = json.getString(dataName);
                // TB_File.populateAllFiles receives the database along with the data string; the
                // list it returns becomes the pair's second value.
                List fileList = TB_File.populateAllFiles(parms[0], data);
                filePair = new Pair<Integer, List<Object>>(resultCode, fileList);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return filePair;
        }

        protected void onPostExecute(Pair<Integer, List<Object>> resultPair) {
            super.onPostExecute(resultPair);
            // Posted to the main-thread handler, so the dialog is dismissed after this method
            // returns.
            mHandler.post(mUpdateResults);
            // Defaults are code 1 and an empty list. A null pair throws inside the try, the
            // defaults stay, and handleResultCode(1) shows the code-1 message.
            Integer resultCode = 1;
            List<Object> fileList = new LinkedList<>();

            try {
                resultCode = resultPair.first;
                fileList = resultPair.second;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Code 2 is the value that leads to a list; it is drawn with the screen type stored by
            // the show method.
            if (resultCode == 2) {
                showAllFiles(Project_Activity.this.type, fileList);
            } else {
                handleResultCode(Long.valueOf(resultCode));
            }
        }
    }

    /**
     * Shows an in-memory file list sorted by the current column and direction, and marks the
     * screen as all-files. Numbers compare numerically, upload dates as dates, and everything else
     * as text. Example: sizes 9 and 10 put 9 first, whereas text order would put "10" first.
     */
    private void showAllFiles(int type, List<Object> fileList) {
        allFiles = true;
        View view = this.findViewById(R.id.ListView_Companies);
        TextView tvLoading = (TextView) this.findViewById(R.id.Loading_Title);
        if (fileList.size() == 0) {
            view.setVisibility(View.INVISIBLE);
            tvLoading.setVisibility(View.VISIBLE);
            tvLoading.setText("Intet indhold");
            return;
        }

        // TB_File.getFileListSortColumn maps the column to the value key read from each item;
        // every item must be a TB_File.
        final String sortColumn = TB_File.getFileListSortColumn(this.fileListSorting);
        Collections.sort(fileList, new Comparator<Object>() {
            public int compare(Object f1, Object f2) {

                Object val1 = ((TB_File) f1).getValue(sortColumn);
                Object val2 = ((TB_File) f2).getValue(sortColumn);

                int result;
                if (val1 instanceof Number && val2 instanceof Number) {
                    result = Double.compare(((Number) val1).doubleValue(), ((Number) val2).doubleValue());
                } else if (fileListSorting != FileListSorting.UPLOAD_DATE) {
                    result = val1.toString().compareTo(val2.toString());
                } else {
                    result = ((Date) val1).compareTo((Date) val2);
                }

                return result;
            }
        });

        // Descending order is the ascending order reversed, so items with equal keys also appear
        // in reverse.
        if (false == this.fileListSortingOrder) {
            Collections.reverse(fileList);
        }

        BaseAdapterDirectoryFileList adapter = new BaseAdapterDirectoryFileList(this, appl, fileList, type, this.fileListSorting.ordinal());

        tvLoading.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);

        ((ListView) view).setAdapter(adapter);
        ((ListView) view).setOnItemClickListener(this);
    }

    /**
     * Shows a publication folder's files as seen through the current distribution list. The
     * folder, its listing and the row linking list and folder are loaded, and that link row's
     * checksum decides whether the cursor list can be built. Online with fetchFromServer, the
     * folder is synced first.
     */
    private void showDistributionListDocListingDocListingFolderFile(final int type, final int directoryID, final int link, boolean fetchFromServer) {
        DesktopApp appl = ((DesktopApp) getApplication());
        SQLiteDatabase db = appl.getReadableDatabase();
        this.type = type;
        this.directoryID = directoryID;
        this.tbProject = appl.getProject();
        this.tbProjectUser = appl.getProjectUser();
        if (this.tbProject == null) {
            Log.d(TAG, "Project object undefined");
            return;
        }

        // The distribution list must already be set on the application by an earlier level.
        this.tbDistributionList = appl.getDistributionList();
        Integer distributionListID = (Integer) this.tbDistributionList.getValue(TB_DistributionList.COL_SERVER_ID);

        this.tbDocListingFolder = new TB_DocListingFolder();
        this.tbDocListingFolder.setValue(TB_DocListingFolder.COL_SERVER_ID, directoryID);
        this.tbDocListingFolder.get(db);

        // The listing id is read from the folder row, so the folder must be synced locally before
        // this level opens.
        Integer docListingID = (Integer) this.tbDocListingFolder.getValue(TB_DocListingFolder.COL_DOCLISTING_ID);

        this.tbDocListing = new TB_DocListing();
        this.tbDocListing.setValue(TB_DocListing.COL_SERVER_ID, docListingID);
        this.tbDocListing.get(db);

        Log.i(TAG, "distributionListId=" + distributionListID);
        Log.i(TAG, "doclistingId=" + docListingID);

        this.tbDistributionListDocListingFolder = new TB_DistributionListDocListingFolder();
        this.tbDistributionListDocListingFolder.setValue(TB_DistributionListDocListingFolder.COL_DISTRIBUTIONLIST_ID, distributionListID);
        this.tbDistributionListDocListingFolder.setValue(TB_DistributionListDocListingFolder.COL_DOCLISTING_FOLDER_ID, directoryID);
        this.tbDistributionListDocListingFolder.get(db);

        String title = (String) this.tbDocListingFolder.getValue(TB_DocListingFolder.COL_NAME);
        String md5Children = (String) this.tbDistributionListDocListingFolder.getValue(TB_DistributionList.COL_MD5_CHILDREN);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(title);

        if (BO_ServerComm.isConnected(this) == true && fetchFromServer) {
            Log.i(TAG, "Calling updateDistributionListDocListing");
            this.update(FETCH_DISTRIBUTIONLIST_DOCLISTING_FOLDER_FILE);
        }

        if (md5Children == null || md5Children.length() == 0) {
            return;
        }

        Log.i(TAG, "it was not null");

        // Only files the distribution list holds in this folder are included. The final true
        // passed to the query builder is what sets this variant apart from the publication folder
        // view.
        HashMap<Integer, Boolean> fileIds = TB_DocListingFile.getAllInDistributionList(db, distributionListID, directoryID);
        List<Integer> ids = new LinkedList<>();
        ids.addAll(fileIds.keySet());

        Bundle args = new Bundle();
        args.putString("query", TB_File.getSubDirectoriesAndFiles(db, docListingID, directoryID, ids, this.fileListSorting, this.fileListSortingOrder, true));

        this.adapter = new CursorAdapterDirectoryFileList(this, 15, null, appl, 0, this.fileListSorting.ordinal(), fileIds);
        this.cursorLoader = getLoaderManager().restartLoader(10, args, this);

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
    }

    /**
     * Shows a personal folder (type 9) or a company folder (type 11). Id 0 looks up the root of
     * that kind, any other id the folder of that kind with that server id. As with the workspace,
     * the list appears only after the folder is marked updated; offline this only records errorMsg
     * and shows no dialog.
     */
    private void showUserCompanyDirectory(int type, int directoryID) {

        DesktopApp appl = ((DesktopApp) getApplication());
        SQLiteDatabase db = appl.getReadableDatabase();
        this.type = type;
        this.directoryID = directoryID;
        Log.i(TAG, "directoryID = " + this.directoryID);

        this.tbDirectory = new TB_Directory();
        // Root lookups filter by type only; other folders by type and server id, so an id of the
        // other kind is not found.
        if (directoryID == 0) {
            if (type == 9) {
                tbDirectory.setValue(TB_Directory.COL_TYPE, TB_Directory.DIRECTORY_PERSONAL_ROOT);
            } else {
                tbDirectory.setValue(TB_Directory.COL_TYPE, TB_Directory.DIRECTORY_COMPANY_ROOT);
            }
        } else {
            if (type == 9) {
                tbDirectory.setValue(TB_Directory.COL_TYPE, TB_Directory.DIRECTORY_PERSONAL);
            } else {
                tbDirectory.setValue(TB_Directory.COL_TYPE, TB_Directory.DIRECTORY_COMPANY);
            }

            tbDirectory.setValue(TB_Directory.COL_SERVER_ID, directoryID);
        }

        boolean success = tbDirectory.get(db);
        if (!success) {
            Log.i(TAG, "tbDirectory.get returned false");
            this.tbDirectory = null;
        }

        String title = getString(R.string.text_user_files);
        if(type == 11) {
            title = getString(R.string.text_company_files);
        }

        // A non-zero id adds the folder name to the title, with "..." above level 1. Example: a
        // level-2 folder "Photos" gives "<user files>/.../Photos".
        if (directoryID != 0
                && this.tbDirectory != null
                && (((Integer) this.tbDirectory.getValue(TB_Directory.COL_TYPE)).intValue() != TB_Directory.DIRECTORY_PERSONAL_ROOT
                || ((Integer) this.tbDirectory.getValue(TB_Directory.COL_TYPE)).intValue() != TB_Directory.DIRECTORY_COMPANY_ROOT)) {
            String dirName = (String) this.tbDirectory.getValue(TB_Directory.COL_NAME);
            Integer dirLevel = (Integer) this.tbDirectory.getValue(TB_Directory.COL_DIRECTORY_LEVEL);
            title = title + "/" + (dirLevel > 1 ? ".../" : "") + dirName;
        }
        ActionBar ab = getSupportActionBar();
        ab.setTitle(title);

        // Personal and company folders use separate fetch kinds, and both kinds redraw through
        // this method.
        boolean downloadSuccess = BO_ServerComm.isConnected(this);

        if (downloadSuccess) {
            Log.i(TAG, "Calling updateDirectory");
            if (type == 9) {
                this.update(FETCH_PERSONAL_DIRECTORY);
            } else {
                this.update(FETCH_COMPANY_DIRECTORY);
            }
        }

        boolean show = false;

        if (this.tbDirectory != null) {
            if (((Boolean) this.tbDirectory.getValue(TB_Directory.COL_UPDATED)).booleanValue() == true) {
                show = true;
            }
        }
        if (show == false) {
            if (!downloadSuccess) {
                errorMsg = "Unable to retrieve information. No connection to the internet.";
            }
            return;
        }

        Integer directoryServerID = (Integer) this.tbDirectory.getValue(TB_Directory.COL_SERVER_ID);
        Bundle args = new Bundle();
        args.putString("query", TB_Directory.getSubDirectoriesAndFiles(db, directoryServerID, this.fileListSorting, this.fileListSortingOrder));

        this.adapter = new CursorAdapterDirectoryFileList(this, type, null, appl, 0, this.fileListSorting.ordinal());
        this.cursorLoader = getLoaderManager().restartLoader(9, args, this);

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);

    }

    /**
     * Lists the project's version sets; sort ordinal 0 is passed because this level has no
     * view-type menu.
     */
    private void showProjectVersionSets(int projectID) {
        Log.i(TAG, "showProjectVersionSets");

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.versionset_title_plural);

        Bundle args = new Bundle();
        args.putString("query", TB_VersionSet.getVersionSets(projectID));

        this.adapter = new CursorAdapterDirectoryFileList(this, 23, null, appl, 0, 0);
        this.cursorLoader = getLoaderManager().restartLoader(15, args, this);

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);

    }

    /**
     * Builds the two fixed entries of a version set, both carrying the set id as rowid. Tapping
     * one opens type 25 or 26, which showContents routes to showVersionSetContent with source 0 or
     * 1.
     */
    private void showVersionSetModules(int versionSetID) {
        String title;
        Log.i(TAG, "showProjectVersionSets");
        DesktopApp appl = ((DesktopApp) getApplication());
        SQLiteDatabase db = appl.getWriteableDatabase();
        title = TB_VersionSet.getVersionSetName(db, versionSetID);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(title);

        List<Map<String, String>> fillMaps = new ArrayList<Map<String, String>>();

        fillMaps.add(createRow(25, versionSetID, R.drawable.icon_versionset_workspace, getString(R.string.versionset_workspace), "", ""));

        fillMaps.add(createRow(26, versionSetID, R.drawable.icon_versionset_publicationspace, getString(R.string.versionset_publicationspace), "", ""));

        String[] from = new String[]{"rowid", "type", "icon", "title", "data1"};
        int[] to = new int[]{R.id.GeneralListItem_Id, R.id.GeneralListItem_Type, R.id.GeneralListItem_Image,
                R.id.GeneralListItem_Title, R.id.GeneralListItem_Data1};

        SimpleAdapter adapter = new SimpleAdapter(this, fillMaps, R.layout.contact_main_list_item, from, to);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this);
    }

    /**
     * Shows a version set's workspace (source 0) or publication (source 1) files. A sync runs only
     * when online and the source's last retrieval is missing or at least five minutes old. Either
     * way the receiver builds the cursor list, after the sync or at once.
     */
    private void showVersionSetContent(final int versionSetID, final int sourceType) {
        String title;

        Log.i(TAG, "showVersionSetContent " + sourceType);

        DesktopApp appl = ((DesktopApp) getApplication());
        SQLiteDatabase db = appl.getWriteableDatabase();
        String versionSetName = TB_VersionSet.getVersionSetName(db, versionSetID);

        this.tbVersionSet = new TB_VersionSet();
        this.tbVersionSet.setValue(TB_VersionSet.COL_SERVER_ID, versionSetID);
        this.tbVersionSet.get(db);

        // True only when online; the age check below can only turn it off.
        boolean fetchData = BO_ServerComm.isConnected(this.getApplicationContext());

        String md5Children = null;
        // 25 is the workspace adapter type; the publication source switches it to 26.
        int rowType = 25;

        Date lastSyncDate = null;
        if (sourceType == 0) {
            lastSyncDate = (Date) this.tbVersionSet.getValue(TB_VersionSet.COL_LAST_RETRIEVED_DATE_WORKSPACE);
            md5Children = (String) this.tbVersionSet.getValue(TB_VersionSet.COL_MD5_CONTENT_WORKSPACE);
            title = getString(R.string.versionset_workspace);
        } else {
            lastSyncDate = (Date) this.tbVersionSet.getValue(TB_VersionSet.COL_LAST_RETRIEVED_DATE_PUBLICATION);
            md5Children = (String) this.tbVersionSet.getValue(TB_VersionSet.COL_MD5_CONTENT_PUBLICATION);
            title = getString(R.string.versionset_publicationspace);
            rowType = 26;
        }

        ActionBar ab = getSupportActionBar();
        ab.setTitle(versionSetName + " [" + title + "]");

        // Only fetch again when the last sync is at least 5 minutes old
        if (lastSyncDate != null) {
            Date now = new Date();
            long thenms = lastSyncDate.getTime();
            long nowms = now.getTime();

            // Whole minutes since the last retrieval, truncated. Example: 299999 ms gives 4, so no
            // fetch; 300000 ms gives 5, so the fetch runs.
            long m = (nowms - thenms) / (60 * 1000);
            if (m < 5) {
                fetchData = false;
            }
        }

        final int adapterType = rowType;
        // Constructed with a null handler, so a send from this thread runs onReceiveResult
        // directly. The receiver is handed to the sync task, or sent RESULT_OK below, so the list
        // setup lives in one place.
        ResultReceiver receiver = new ResultReceiver(null) {
            protected void onReceiveResult(int resultCode, android.os.Bundle resultData) {

                Bundle args = new Bundle();
                args.putString("query", TB_VersionSetFile.getVersionSetFiles(versionSetID, sourceType, fileListSorting, fileListSortingOrder));

                Project_Activity.this.adapter = new CursorAdapterDirectoryFileList(Project_Activity.this, adapterType, null, appl, 0, fileListSorting.ordinal());
                Project_Activity.this.cursorLoader = getLoaderManager().restartLoader(16, args, Project_Activity.this);

                Project_Activity.this.listView.setAdapter(Project_Activity.this.adapter);
                Project_Activity.this.listView.setOnItemClickListener(Project_Activity.this);
            }
        };

        // Tag 14 identifies the version-set sync; onReceiveResult ignores the result code.
        if (fetchData) {
            ServerSynchronizeTask task = BO_Project.synchronizeVersionSetContent(this,
                    this.server,
                    db,
                    receiver,
                    versionSetID,
                    md5Children,
                    sourceType);

            atm.setupSynchronizationTask(task, 14, this.getString(R.string.loading_wait));
        } else {
            receiver.send(RESULT_OK, null);
        }
    }

    /**
     * Shows search results for ids parsed from the comma-separated string. Type 30 lists directory
     * files. Types 31 and 32 list publication and distribution files with ids from
     * TB_DocListingFile, using the adapter types of the folder file levels, 8 and 15.
     */
    private void showSearch(int type, List<String> directoryIDs) {
        DesktopApp appl = ((DesktopApp) getApplication());
        SQLiteDatabase db = appl.getReadableDatabase();
        this.type = type;
        this.tbProject = appl.getProject();
        this.tbProjectUser = appl.getProjectUser();
        if (this.tbProject == null) {
            Log.d(TAG, "Project object undefined");
            return;
        }
        Integer projectID = (Integer) this.tbProject.getValue(TB_Project.COL_SERVER_ID);

        String title = getResources().getString(R.string.menu_search_data);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(title);

        boolean downloadSuccess = BO_ServerComm.isConnected(this);

        Bundle args = new Bundle();

        List<Integer> ids = new LinkedList<>();

        // Empty pieces are skipped, and non-numeric ones are logged and dropped. Example:
        // "12,,x,7" gives [12, 7].
        for (String id:directoryIDs) {
            if (id != null && id.length() > 0) {
                try {
                    int intId = Integer.valueOf(id);
                    ids.add(intId);
                } catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }

        }

        if (type == 30) {
            // Directory results reuse the workspace adapter type 3 and select files by the parsed
            // ids.
            this.adapter = new CursorAdapterDirectoryFileList(this, 3, null, appl, 0, this.fileListSorting.ordinal());
            args.putString("query", TB_Directory.getFiles(db, ids, this.fileListSorting, this.fileListSortingOrder));
        } else {
            HashMap<Integer, Boolean> fileIds = TB_DocListingFile.getAllFiles(db, ids);
            int rowType = 15;
            if(type == 31) {
                rowType = 8;
            }
            this.adapter = new CursorAdapterDirectoryFileList(this, rowType, null, appl, 0, this.fileListSorting.ordinal(), fileIds);
            args.putString("query", TB_File.getCursor(db, ids, this.fileListSorting, this.fileListSortingOrder));
        }
        // All three search kinds share loader id 21.
        this.cursorLoader = getLoaderManager().restartLoader(21, args, this);

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
    }

    /**
     * Completes the project-list sync: it closes a progress dialog if one exists and redraws the
     * list from local data with fetchFromServer false, which starts no second sync.
     */
    private class ContactValuesSynchronizeFinishRunnable extends SynchronizeFinishRunnable {

        public void run() {
            if (dialog != null) {
                dialog.dismiss();
            }
            showProjects(PROJECTS, false);
        }
    }

    /**
     * Routes a folder-level fetch. A positive id without a link goes to the module sync in
     * update(int); an id of 0 (all files) or a positive link downloads every file through
     * AllFilesUpdateTask behind a progress dialog. Example: id 0 with link 0 starts the task; id
     * 42 with link 0 calls update(fetchType).
     */
    private void update(final int fetchType, int directoryID, int link) {
        if (BO_ServerComm.isConnected(this) == false) {
            return;
        }

        if (!(directoryID > 0 && link == 0)) {
            dialog = ProgressDialog.show(this, "", this.getString(R.string.loading_data_wait), true);
            AllFilesUpdateTask task = new Project_Activity.AllFilesUpdateTask(fetchType);
            task.setLink(link);
            task.execute(appl.getWriteableDatabase());
        } else {
            update(fetchType);
        }
    }

    /**
     * Syncs without the checksum or the five-minute check, passing md5 null and checkForChange
     * false. Used after an upload so the new file appears at once.
     */
    private void updateForced(int fetchType) {
        Log.i(TAG, "Forced update called");

        if (BO_ServerComm.isConnected(this) == false) {
            return;
        }

        DesktopApp appl = ((DesktopApp) getApplication());
        SQLiteDatabase db = appl.getWriteableDatabase();

        Project_Activity.this.atmFetchType = fetchType;

        ServerSynchronizeTask task = BO_Project.synchronizeProjectModuleContent(this,
                this.server,
                db,
                null,
                null,
                fetchType,
                this.tbProject,
                this.tbProjectUser,
                this.tbDocListing,
                this.tbDocListingFolder,
                this.tbDistributionList,
                this.tbDistributionListDocListing,
                this.tbDistributionListDocListingFolder,
                this.tbDirectory,
                false);

        atm.setupSynchronizationTask(task, 23, this.getString(R.string.loading_wait));
    }

    /**
     * Starts a module sync for the current level when it may be stale. Each fetch kind reads its
     * checksum and last retrieval date from the matching cached row. Without either, or with a
     * blank checksum, the sync always runs; otherwise only when the last retrieval is at least
     * five minutes old. Example: retrieved 7 minutes ago gives a = 7 and syncs; 3 minutes gives 3
     * and does nothing.
     */
    private void update(int fetchType) {
        Log.i(TAG, "update called");

        if (BO_ServerComm.isConnected(this) == false) {
            return;
        }

        DesktopApp appl = ((DesktopApp) getApplication());
        SQLiteDatabase db = appl.getWriteableDatabase();

        String md5Children;
        boolean checkForChange;
        Date lastRetrievedDate;
        // Stored before the task is queued so the tag-23 completion redraws this fetch kind.
        Project_Activity.this.atmFetchType = fetchType;

        // The top-level listing and distribution fetches set checkForChange. Nested levels do not,
        // except a workspace root or an unknown workspace folder.
        switch (fetchType) {
            case FETCH_DOCLISTING:
            case FETCH_DOCLISTING_SPECIAL:
                md5Children = (String) this.tbProject.getValue(TB_Project.COL_MD5_DOCLISTING);
                lastRetrievedDate = (Date) this.tbProject.getValue(TB_Project.COL_LAST_RETRIEVED_DATE_DOCLISTING);
                checkForChange = true;
                break;

            case FETCH_DOCLISTING_FOLDER:
            case FETCH_DOCLISTING_FOLDER_SPECIAL:
                md5Children = (String) this.tbDocListing.getValue(TB_DocListing.COL_MD5_DOCLISTING_FOLDER);
                lastRetrievedDate = (Date) this.tbDocListing.getValue(TB_DocListing.COL_LAST_RETRIEVED_DATE_DOCLISTING_FOLDER);
                checkForChange = false;
                break;

            case FETCH_DOCLISTING_FOLDER_FILE:
            case FETCH_DOCLISTING_FOLDER_FILE_SPECIAL:
                // A null folder row, as on the all-files view, gives no checksum and forces the
                // sync.
                if (this.tbDocListingFolder != null) {
                    md5Children = (String) this.tbDocListingFolder.getValue(TB_DocListingFolder.COL_CHILDREN_MD5);
                    lastRetrievedDate = (Date) this.tbDocListingFolder.getValue(TB_DocListingFolder.COL_CHILDREN_LAST_RETRIEVED_DATE);
                } else {
                    md5Children = null;
                    lastRetrievedDate = null;
                }
                checkForChange = false;
                break;

            case FETCH_DISTRIBUTIONLIST:
                md5Children = (String) this.tbProject.getValue(TB_Project.COL_MD5_DISTRIBUTION);
                lastRetrievedDate = (Date) this.tbProject.getValue(TB_Project.COL_LAST_RETRIEVED_DATE_DISTRIBUTION);
                checkForChange = true;
                break;

            case FETCH_DISTRIBUTIONLIST_DOCLISTING:
                md5Children = (String) this.tbDistributionList.getValue(TB_DistributionList.COL_MD5_CHILDREN);
                lastRetrievedDate = (Date) this.tbDistributionList.getValue(TB_DistributionList.COL_LAST_RETRIEVED_DATE_CHILDREN);
                checkForChange = false;
                break;

            case FETCH_DISTRIBUTIONLIST_DOCLISTING_FOLDER:
                md5Children = (String) this.tbDistributionListDocListing.getValue(TB_DistributionListDocListing.COL_MD5_CHILDREN);
                lastRetrievedDate = (Date) this.tbDistributionListDocListing.getValue(TB_DistributionListDocListing.COL_LAST_RETRIEVED_DATE_CHILDREN);
                checkForChange = false;
                break;

            case FETCH_DISTRIBUTIONLIST_DOCLISTING_FOLDER_FILE:
                if (this.tbDistributionListDocListingFolder != null) {
                    md5Children = (String) this.tbDistributionListDocListingFolder.getValue(TB_DistributionListDocListingFolder.COL_MD5_CHILDREN);
                    lastRetrievedDate = (Date) this.tbDistributionListDocListingFolder.getValue(TB_DistributionListDocListingFolder.COL_LAST_RETRIEVED_DATE_CHILDREN);
                } else {
                    md5Children = null;
                    lastRetrievedDate = null;
                }
                checkForChange = false;
                break;

            case FETCH_COMPANY_DIRECTORY:
            case FETCH_PERSONAL_DIRECTORY:
                if (this.tbDirectory != null) {
                    md5Children = (String) this.tbDirectory.getValue(TB_Directory.COL_MD5);
                    lastRetrievedDate = (Date) this.tbDirectory.getValue(TB_Directory.COL_LAST_RETRIEVED_DATE);
                } else {
                    md5Children = null;
                    lastRetrievedDate = null;
                }
                checkForChange = false;
                break;

            case FETCH_WORKSPACE_DIRECTORY:
                Log.i(TAG, "feth worskspace directory");
                if (this.tbDirectory != null) {
                    Log.i(TAG, "tbdirectory is not null");
                    md5Children = (String) this.tbDirectory.getValue(TB_Directory.COL_MD5);
                    lastRetrievedDate = (Date) this.tbDirectory.getValue(TB_Directory.COL_LAST_RETRIEVED_DATE);
                    checkForChange = ((Integer) this.tbDirectory.getValue(TB_Directory.COL_TYPE)).intValue() == TB_Directory.DIRECTORY_WORKSPACE_ROOT;
                } else {
                    md5Children = null;
                    lastRetrievedDate = null;
                    checkForChange = true;
                }
                break;

            default:
                md5Children = null;
                lastRetrievedDate = null;
                checkForChange = false;
        }

        Log.i(TAG, "md5 = " + md5Children);
        Log.i(TAG, "lastRetrievedDate = " + lastRetrievedDate);
        if (md5Children != null) {
            Log.i(TAG, "md5 leng = " + md5Children.length());
        }


        ServerSynchronizeTask task;
        // A missing checksum or date always syncs; checkForChange is passed on unchanged in both
        // branches.
        if (md5Children == null || lastRetrievedDate == null || md5Children.length() == 0) {
            task = BO_Project.synchronizeProjectModuleContent(this,
                    this.server,
                    db,
                    null,
                    md5Children,
                    fetchType,
                    this.tbProject,
                    this.tbProjectUser,
                    this.tbDocListing,
                    this.tbDocListingFolder,
                    this.tbDistributionList,
                    this.tbDistributionListDocListing,
                    this.tbDistributionListDocListingFolder,
                    this.tbDirectory,
                    checkForChange);

            atm.setupSynchronizationTask(task, 23, this.getString(R.string.loading_wait));
        } else {
            Log.i(TAG, "update, comparing dates");
            Date now = new Date();
            long thenms = lastRetrievedDate.getTime();
            long nowms = now.getTime();

            long a = (nowms - thenms) / (60 * 1000);
            Log.i(TAG, "a  = " + a);
            if (a >= 5) {
                Log.i(TAG, "calling server (with check)");
                task = BO_Project.synchronizeProjectModuleContent(this,
                        this.server,
                        db,
                        null,
                        md5Children,
                        fetchType,
                        this.tbProject,
                        this.tbProjectUser,
                        this.tbDocListing,
                        this.tbDocListingFolder,
                        this.tbDistributionList,
                        this.tbDistributionListDocListing,
                        this.tbDistributionListDocListingFolder,
                        this.tbDirectory,
                        checkForChange);

                atm.setupSynchronizationTask(task, 23, this.getString(R.string.loading_wait));
            }
        }
    }

    /**
     * Turns an AllFilesUpdateTask result code into an info dialog. Codes 1, 3, 5 and 6 each select
     * a message resource; any other code, including 11, leaves the message empty and shows
     * nothing.
     */
    private void handleResultCode(Long resultCode) {

        errorMsg = "";
        if (resultCode == 1) {
            errorMsg = getString(R.string.commstatus_serviceunavailable);
        } else if (resultCode == 3) {
            errorMsg = getString(R.string.commstatus_json_error);
        } else if (resultCode == 5) {
            errorMsg = getString(R.string.commstatus_no_access);
        } else if (resultCode == 6) {
            errorMsg = getString(R.string.commstatus_timeout_error);
        } else if (resultCode == 11) {
            errorMsg = "";
        }
        if (errorMsg.length() > 0) {
            AlertDialogFragment
                    .newInfoInstance("", errorMsg)
                    .show(getSupportFragmentManager(), DIALOG_DOWNLOAD_ERROR_TAG);
        }
    }

    /**
     * Handles completion of tasks queued on the activity's own manager. Status 11 refreshes the
     * stored password through Login_Activity and, once that reports back, reruns a copy of the
     * same task under the same tag. Statuses 2, 4 and 7 dispatch by tag: 23 module sync, 5 upload
     * permission, 4 upload. Any other status, or none, shows an error dialog whose text comes from
     * the status, 0 when absent.
     */
    public void onTaskComplete(final Object taskObject) {
        Task task = (Task)taskObject;
        Integer taskStatus = task.getTaskStatus();
        final Integer tag = task.getTaskTag();

        // Status 11: the password has changed; update it and rerun the task
        if (taskStatus != null && taskStatus == 11) {
            ResultReceiver handler = new ResultReceiver(null){

                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // A new task is built from the finished one and queued under the original tag,
                    // so the same completion branch handles it.
                    ServerSynchronizeTask recreatedTask = new ServerSynchronizeTask((ServerSynchronizeTask)taskObject);
                    atm.setupSynchronizationTask(recreatedTask, tag, Project_Activity.this.getString(R.string.loading_wait));
                }
            };
            Login_Activity.updatePassword(this.appl.getReadableDatabase(), this.server, this, Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE, handler);
        } else if (taskStatus != null && (taskStatus == 2 || taskStatus == 4 || taskStatus == 7)) {
            switch (tag) {
                case 23:
                    handleProjectModuleSync(this.atmFetchType);
                    break;
                case 5:
                    handleUploadPermissionTaskCompleteness((UploadPermissionTask)taskObject);
                    break;
                case 4:
                    handleUploadTaskCompleteness((UploadTask)taskObject);
                    break;
            }
        } else if (taskStatus == null || taskStatus != 7) {
            int httpStatusText = BO_ServerComm.getServerCommStatusTextID(
                    taskStatus == null ? 0 : taskStatus);
            String str = this.getResources().getText(httpStatusText).toString();
            AlertDialogFragment.newInfoInstance(this.getString(R.string.error), str).show(getSupportFragmentManager(), DIALOG_UPLOAD_ERROR_TAG);
        }
    }

    /**
     * Reads permission and upload key from the finished task; a cancelled task does nothing. On
     * approval the selected file's path is resolved through MediaStore, falling back to the URI's
     * own path, and uploaded with the key; a refusal shows a toast. Exceptions from get are
     * printed.
     */
    private void handleUploadPermissionTaskCompleteness(UploadPermissionTask task) {
        if (!task.isCancelled()) {
            Log.i(TAG, "Permission fetched");

            try {
                Boolean uploadPermission = task.get();
                if (uploadPermission.booleanValue() == true) {
                    Log.i(TAG, "Upload permission granted");
                    String path = getPath(Project_Activity.this.selectedForUpload);
                    if (path == null) {
                        path = Project_Activity.this.selectedForUpload.getPath();
                    }
                    startUploadTask(path, task.getUploadKey());
                } else {
                    Log.i(TAG, "Upload rejected");
                    Toast t = Toast.makeText(Project_Activity.this, "You have no permission to upload files into the folder", Toast.LENGTH_LONG);
                    t.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On success, personal (9), company (11) and workspace (3) folders are resynced without checks
     * so the new file shows; other levels ask the user, by toast, to refresh. On failure, a
     * non-zero HTTP code is turned into a message resource, and code 0 stays silent.
     */
    private void handleUploadTaskCompleteness(UploadTask task) {
        Log.i(TAG, "Uploaded?..");
        try {
            if (!task.isCancelled()) {
                Boolean success = task.get();
                if (success.booleanValue() == true) {
                    Log.i(TAG, "Uploaded!");

                    if (Project_Activity.this.type == 9) {
                        Project_Activity.this.updateForced(FETCH_PERSONAL_DIRECTORY);
                    } else if (Project_Activity.this.type == 11) {
                        Project_Activity.this.updateForced(FETCH_COMPANY_DIRECTORY);
                    } else if (Project_Activity.this.type == 3) {
                        Project_Activity.this.updateForced(FETCH_WORKSPACE_DIRECTORY);
                    } else {
                        Toast t = Toast.makeText(Project_Activity.this, "Refresh the list!!!", Toast.LENGTH_LONG);
                        t.show();
                    }
                } else {
                        Log.i(TAG, "Upload failed");
                        int resid = task.getHttpCode();
                        if (resid != 0) {
                            resid = BO_ServerComm.getHttpStatusTextIdentifier(resid);
                            Toast t = Toast.makeText(Project_Activity.this, getResources().getString(resid), Toast.LENGTH_LONG);
                            t.show();
                        }
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the level whose sync just finished, reusing type and directoryID from the earlier
     * show call and letting it fetch again; while the stored retrieval is under five minutes old,
     * update starts no repeat sync. The publication folder level always redraws at parent 0.
     * Afterwards the progress dialog is dismissed.
     */
    private void handleProjectModuleSync(int fetchType) {
        try {
            if (fetchType == FETCH_DOCLISTING) {
                showDocListing();
            } else if (fetchType == FETCH_DOCLISTING_FOLDER) {
                showDocListingFolder(this.type, this.directoryID, 0);
            } else if (fetchType == FETCH_DOCLISTING_FOLDER_FILE) {
                showDocListingFolderFile(this.type, this.directoryID, true, allFiles);
            } else if (fetchType == FETCH_WORKSPACE_DIRECTORY) {
                showWorkspaceDirectory(this.type, this.directoryID);
            } else if (fetchType == FETCH_PERSONAL_DIRECTORY || fetchType == FETCH_COMPANY_DIRECTORY) {
                showUserCompanyDirectory(this.type, this.directoryID);
            } else if (fetchType == FETCH_DISTRIBUTIONLIST) {
                showDistributionList();
            } else if (fetchType == FETCH_DISTRIBUTIONLIST_DOCLISTING) {
                showDistributionListDocListing(this.type, this.directoryID);
            } else if (fetchType == FETCH_DISTRIBUTIONLIST_DOCLISTING_FOLDER) {
                showDistributionListDocListingDocListingFolder(this.type, this.directoryID, true, 0, allFiles);
            } else if (fetchType == FETCH_DISTRIBUTIONLIST_DOCLISTING_FOLDER_FILE) {
                showDistributionListDocListingDocListingFolderFile(this.type, this.directoryID, 0, true);
            }
            updateResultsInUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The loader id is not used. The SQL comes from the Bundle's "query", and no Bundle built here
     * sets "args", so the selection arguments are null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String query = args.getString("query");
        String[] args2 = args.getStringArray("args");
        SQLiteDatabaseLoader loader = new SQLiteDatabaseLoader(this, appl.getReadableDatabase(), query, args2);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        this.adapter.swapCursor(cursor);
        // An empty result hides the list and shows the empty title; a non-empty one leaves
        // visibility as it was.
        if(cursor.getCount() == 0) {
            this.listView.setVisibility(View.INVISIBLE);
            this.emptyTitle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the old cursor when the loader resets so the adapter keeps no stale cursor.
        this.adapter.swapCursor(null);
    }

    /**
     * Ordinals are stored in preferences, used as menu item orders and passed to adapters, so
     * reordering or inserting constants changes the meaning of stored values.
     */
    public enum FileListSorting {
        FILENAME,
        REFERENCE,
        UPLOAD_DATE,
        TYPE,
        SIZE
    }

    /**
     * Returns false for result screens (30 to 32), version-set levels (23 to 28), personal and
     * company folders (9 and 11), and types 1, 2, 18 and 19; other levels get the search box.
     */
    public boolean searchVisible(int type) {
        boolean result = true;

        if (type == 26 ||
                type == 25 ||
                type == 24 ||
                type == 28 ||
                type == 27 ||
                type == 2 ||
                type == 1 ||
                type == 23 ||
                type == 30 ||
                type == 31 ||
                type == 32 ||
                type == 9 ||
                type == 18 ||
                type == 11 ||
                type == 19) {
            result = false;
        }

        return result;
    }

}
