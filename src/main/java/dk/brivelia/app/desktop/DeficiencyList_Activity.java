/*
 * Shows one of three screens, chosen by the type extra: a list of capture types, a browser of
 * folders and lists for one capture type, or a single deficiency list split into data, blueprint
 * and chart tabs. Each step down starts a new instance of this activity with extras such as type,
 * list id, parent folder, browsing history and sync map; onCreate and onStart read them and route
 * through showContents. Server and background work runs through the AsyncTaskManager, and
 * onTaskComplete switches on the task tag to start the next step or redraw. Sort order, active
 * filters, the alert level and the tab refresh flags live in one SharedPreferences file that the
 * pager fragments also read. The deficiency cursor is loaded off the main thread by a loader, and
 * onLoadFinished passes it to the data fragment.
 */
package dk.brivelia.app.desktop;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.github.amlcurran.showcaseview.MaterialShowcaseDrawer;
import com.github.amlcurran.showcaseview.ShowcaseDrawer;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import dk.brivelia.app.desktop.adapters.ArrayAdapterDeficiencyListTypes;
import dk.brivelia.app.desktop.adapters.BaseAdapterDeficiencyList;
import dk.brivelia.app.desktop.adapters.CursorAdapterDeficiencyListDeficiency;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFieldList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFolder;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationField;
import dk.brivelia.app.desktop.database.TB_DeficiencyStatusFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyStatusLog;
import dk.brivelia.app.desktop.database.TB_UUIDStorage;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.database.entity.DeficiencyListField;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFolder;
import dk.brivelia.app.desktop.database.entity.DeficiencyValueSynchronizationStatus;
import dk.brivelia.app.desktop.database.entity.Entity;
import dk.brivelia.app.desktop.entity.DeficiencyListStatusLogItem;
import dk.brivelia.app.desktop.entity.DependencyCollection;
import dk.brivelia.app.desktop.entity.FieldDependency;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.fragments.DeficiencyBlueprintsFragment;
import dk.brivelia.app.desktop.fragments.DeficiencyChartsFragment;
import dk.brivelia.app.desktop.fragments.DeficiencyDataFragment;
import dk.brivelia.app.desktop.fragments.ProgressDialogFragment;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.general.BriveliaConstants;
import dk.brivelia.app.desktop.general.ModuleSynchronizationState;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.app.desktop.loaders.SQLiteDatabaseLoader;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.AttachmentCollection;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.LocationContainerAdapter;
import dk.brivelia.general.LocationHistory;
import dk.brivelia.general.SynchronizationHelper;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.BackgroundTask;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;
import dk.brivelia.general.camera.AndroidCamera;
import dk.brivelia.general.view.NonSwipeableViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Implements five listener interfaces so that list long-presses, cursor loader callbacks,
 * AsyncTaskManager completions, action bar tab selection and bottom bar menu clicks are all
 * handled by this activity and can share its state fields.
 */
public class DeficiencyList_Activity extends BaseActivity
        implements AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        OnTaskCompleteListener, ActionBar.TabListener, Toolbar.OnMenuItemClickListener {

    private static final String TAG = "DeficiencyList_Activity";

    // global variables
    public static final String PREFERENCE_ACTIVE_FILTERS = "PreferenceActivesFilters";

    /**
     * Mode values for the "mode" extra sent to the new-deficiency screen; newDeficiency only ever
     * sends CREATE_DEFICIENCY. DEFICIENCY_STATUS_CHANGE_SWIPE is also matched as a request code in
     * onActivityResult, where the result bundle carries the new status, comment and attachments.
     */
    public static final int CREATE_DEFICIENCY = 0;
    public static final int EDIT_DEFICIENCY = 1;
    public static final int COPY_DEFICIENCY = 2;
    public static final int CREATE_DEFICIENCY_FROM_TEMPLATE = 3;
    public static final int DEFICIENCY_STATUS_CHANGE_SWIPE = 7;

    /**
     * Screen modes kept in type and passed as EXTRA_TYPE, which showContents dispatches on.
     * TYPE_UNDETERMINED lasts only briefly: resolveType replaces it with TYPE_LOCATIONS_LIST
     * unless it returns early. Any value above TYPE_DEFLISTS_LIST (2, 3 or 4) means a single list
     * is open, and onCreate then builds the tabbed pager.
     */
    public static final int TYPE_CAPTURE_TYPE_LIST = 0;
    public static final int TYPE_DEFLISTS_LIST = 1;
    public static final int TYPE_UNDETERMINED = 2;
    public static final int TYPE_LOCATIONS_LIST = 3;
    public static final int TYPE_DEFICIENCIES_LIST = 4;

    // Bundle exposed parameters
    public static final String EXTRA_DEF_TITLE = "def_title";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DEFICIENCY_ID = "dk.brivelia.app.desktop.DeficiencyList_Activity.DeficiencyID";
    public static final String EXTRA_TYPE = "dk.brivelia.app.desktop.DeficiencyList_Activity.Type";
    public static final String EXTRA_DEFLIST_ID = "dk.brivelia.app.desktop.DeficiencyList_Activity.DefListID";
    public static final String EXTRA_CAPTURE_TYPE = "dk.brivelia.app.desktop.DeficiencyList_Activity.CaptureType";
    public static final String EXTRA_CURRENT_METAFIELD_ID = "dk.brivelia.app.desktop.DeficiencyList_Activity.CurrentMetaFieldID";
    public static final String EXTRA_VALUES_SYCHRONIZED = "dk.brivelia.app.desktop.DeficiencyList_Activity.ValuesSynchronized";
    public static final String EXTRA_BROWSING_HISTORY = "dk.brivelia.app.desktop.DeficiencyList_Activity.BrowsingHistory";
    public static final String EXTRA_PARENT_FOLDER_ID = "dk.brivelia.app.desktop.DeficiencyList_Activity.ParentFolderID";
    public static final String EXTRA_SYNC_HASH = "dk.brivelia.app.desktop.DeficiencyList_Activity.SyncHash";

    /**
     * Request codes for changing a list's picture. All three end in the upload block at the bottom
     * of onActivityResult. EMPTY is never sent to another activity: changeImageAction calls
     * onActivityResult with it directly, so the upload runs with a null file path.
     */
    public static final int CAMERA_REQUEST_CODE_IMAGE_UPDATE = 3;
    public static final int GALLERY_REQUEST_CODE_IMAGE_UPDATE = 4;
    public static final int EMPTY_REQUEST_CODE_IMAGE_UPDATE = 5;

    // Activity request codes
    private static final int ACTION_CAPTURE = 1; // start capture
    private static final int ACTION_SELECT_FILTER = 2;

    /**
     * Page indexes shared by the action bar tabs and the pager. They must follow the order in
     * which onCreate adds the tabs and the positions that the pager adapter's getItem handles; the
     * charts tab exists only for workflow lists, but the pager always has three pages.
     */
    private static final int TAB_DEFICIENCY_DATA = 0;
    private static final int TAB_BLUEPRINTS = 1;
    private static final int TAB_CHARTS = 2;

    /**
     * Request code and extras for export cleanup. When the called activity returns RESULT_OK, the
     * data and zip paths it returns in these extras are deleted.
     */
    public static final int EXPORT_DEFICIENCY_DATA_REQUEST_CODE = 6;
    private static final String EXTRA_EXPORT_DATA_FILEPATH = "dk.brivelia.app.desktop.DeficiencyList_Activity.DataFilePath";
    private static final String EXTRA_EXPORT_ZIP_FILEPATH = "dk.brivelia.app.desktop.DeficiencyList_Activity.ZipFilePath";

    private static final String DIALOG_SYNCHRONIZATION_ERROR = "DialogSyncError";
    private static final String DIALOG_SYNCHRONIZATION_ALERT = "DialogSyncAlert";

    private static final String DIALOG_DEFICIENCY_LIST_CONTEXT = "ContextDialogDeficiencyList";
    private static final String DIALOG_DEFICIENCY_LIST_IMAGE_UPDATE = "ContextDialogDeficiencyListImageUpdate";
    private static final String DIALOG_ATTACHMENT_DOWNLOAD_TAG = "AttachmentDownload";
    private static final String DIALOG_ATTACHMENT_UNAVAILIABLE_TAG = "AttachmentUnavailiable";
    private static final String DIALOG_DEFICIENCY_COUNT_EXCEED = "DialogDeficiencyCountExceed";

    private static final String DIALOG_EXPORT_DEFICIENCY_LOCAL_CONFIRM_TAG = "DialogDeficiencyLocalExportData";
    private static final String DIALOG_EXPORT_DEFICIENCY_CONFIRM_TAG = "DialogDeficiencyExportData";

    // catches which fragment is being used
    private int type = TYPE_CAPTURE_TYPE_LIST;
    /**
     * Capture type passed to the folder and list queries and on to child screens. It is 2 when no
     * extra is present; the capture types screen sends 1 for its first row and 0 for its second.
     */
    private int captureType = 2;
    private NonSwipeableViewPager viewPager;
    Uri newPictureUri;
    private ActionBar actionBar;
    private TextView loadingTitle;
    private String appTitle;

    /**
     * Mirrors whether the current user may add deficiencies. showNewDeficiencyButton sets it, and
     * it is handed to the blueprints fragment as its AllowAdd argument and on refresh. Role paths
     * that leave it untouched keep the previous value, which starts as true.
     */
    private boolean allowRegistartionCreation = true;
    /**
     * Showcase state. activateShowcase makes the guide build at most once per activity instance,
     * showcaseID is the single-shot key given to the library, and showcaseCounter counts clicks on
     * the guide so that only the first click hides it.
     */
    private boolean activateShowcase = true;
    private int showcaseCounter = 0;
    private long showcaseID = 1;
    private ShowcaseView showcaseView;

    private CursorAdapter adapter;
    private Loader<Cursor> cursorLoader; // registration loader

    /**
     * Keyed by parent folder id. A false value means that folder's list definitions were already
     * synced in this session, so showDeficiencyLists reads them locally; a missing key means a
     * sync is still due. It is sent to child screens as EXTRA_SYNC_HASH and kept in the saved
     * instance state.
     */
    public HashMap<Integer, Boolean> definitionsSyncMap;

    // variables passed
    private LocationHistory browsingHistory = new LocationHistory();
    /**
     * Becomes true after the list values finish syncing (task tag 3, or tag 1 reporting already up
     * to date). It is passed to the data fragment and to every pager page as "synced", and is kept
     * across recreation.
     */
    public boolean isDeficiencyListValuesSynchronized = false;
    private String deficiencyListTitle = "";
    private DependencyCollection dependencyCollection;
    /**
     * -1 means none for each of these three: no location field chosen yet, no list open (list work
     * is guarded by deficiencyListID > 0), and the top-level folder.
     */
    private int currentMetaFieldID = -1;
    private Integer deficiencyListID = -1;
    private int parentFolderID = -1;

    /**
     * Set by showSynchronizeButton each time the menu is prepared. It stays null until then, which
     * is why synchronizeNewDeficiencyData treats null as 0.
     */
    private Integer unsyncedDeficienciesCount;

    /**
     * Set by processFilter after the filter screen returns. While true, showLocationsList and
     * refreshBlueprints run as background tasks (tags 13 and 10) instead of inline. onTaskComplete
     * clears it at its end for every outcome.
     */
    private boolean applyFilter = false;

    /**
     * Given to the deficiency cursor adapter. Result code 10 with "pos", "genericID" and
     * "attachment" opens that attachment; other codes are ignored. It was built with a null
     * handler, so onReceiveResult runs on whichever thread calls send.
     */
    private ResultReceiver adapterResultReceiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            int position = resultData.getInt("pos");
            int deficiencyID = resultData.getInt("genericID");
            Attachment attachment = resultData.getParcelable("attachment");

            if (resultCode == 10) {
                imageSliderItemOnClick(position, attachment, deficiencyID, resultCode);
            }
        }
    };

    /**
     * Runs each time the search text changes, on the filter's worker thread. It builds the same
     * query as showDeficienciesList, from the current browsing history, filters and sort order,
     * but passes the typed text as the last argument so the search narrows the list the user
     * already sees.
     */
    private FilterQueryProvider deficienciesListFilterQueryProvider = new FilterQueryProvider() {

        @Override
        public Cursor runQuery(CharSequence constraint) {

            // Sort order is 0 or 1. The sort menu flips it, and the default 1 is used until the
            // first flip.
            final int sortOrder = genericSettings.getInt("sort_order", 1);

            final boolean showUnsyncedDef = getIntent().getBooleanExtra("show_unsynced_def", false);

            String query = BO_DeficiencyList.getDeficiencies(
                    db, deficiencyListID, browsingHistory, deficiencyListFilters, sortOrder,
                    showUnsyncedDef, true, constraint.toString());

            return db.rawQuery(query, null);
        }
    };

    private SQLiteDatabase db;
    private String server;
    private ArrayList<DeficiencyListFilter> deficiencyListFilters;
    private FragmentManager fm;

    private SharedPreferences.Editor genericEditor;
    private SharedPreferences genericSettings;
    private ListView mainListView;
    private DesktopApp app;
    private DeficiencyDataFragment deficiencyDataFragment;
    private DeficiencyBlueprintsFragment blueprintsFragment;
    private DeficiencyChartsFragment chartsFragment;
    /**
     * Scroll position of the list. onPause stores it, onResume and onRestoreInstanceState apply it
     * again, and the pager passes it to new pages as "listPos".
     */
    private int currentPosition;
    private Integer userRole;
    private AsyncTaskManager atm;
    /**
     * Id of the list that was last long-pressed or given to presentContextAction. The export and
     * the picture upload both act on this id, not on deficiencyListID.
     */
    private int deficiencyListsListRowID; // stores selected row in list of DeficiencyLists
    /**
     * Blueprint containers from the last filtered background load (tag 10). They are reused when
     * the blueprints tab is opened while no full refresh is pending.
     */
    private ArrayList<LocationContainerAdapter> containers;
    private DeficiencyList deficiencyList; // live entity representing the current list

    public CursorAdapter getAdapter() {
        return adapter;
    }

    /**
     * Records a position only while the stored one is 0, so the first caller wins. For example,
     * calls with 5 and then 9 leave 5 until onPause or a state restore writes a new value.
     */
    public void updateCurrentSelectedPos(int pos) {
        if (currentPosition == 0) {
            this.currentPosition = pos;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate called");

        setContentView(R.layout.deficiency_list_pager);

        // server address
        server = ConfigurationFragment.getServer(this);

        // shared preferences for sort and filter settings
        genericSettings = getSharedPreferences("DeficiencyListGenericPreferences", Context.MODE_APPEND);
        genericEditor = genericSettings.edit();

        // get database readable object
        app = ((DesktopApp) getApplication());
        // This one database handle is shared by every query, loader, entity object and the status
        // edit transaction in this activity.
        this.db = app.getReadableDatabase();

        this.fm = getSupportFragmentManager();

        // Created before anything can start a task. handleRetainedTask reattaches a task handed
        // over by onRetainCustomNonConfigurationInstance after a configuration change, so its
        // completion still reaches onTaskComplete on the new instance.
        atm = new AsyncTaskManager(this, getSupportFragmentManager(), this);
        atm.handleRetainedTask(getLastCustomNonConfigurationInstance());

        mainListView = findViewById(R.id.ListView_Registrations);

        // application support action bar object
        actionBar = getSupportActionBar();

        // activity view pager
        viewPager = findViewById(R.id.pager);
        // The pager, the main list and the loading title all start hidden; showContents and the
        // methods it calls show the view that the current screen type needs.
        viewPager.setVisibility(View.GONE);

        mainListView.setVisibility(View.GONE);

        loadingTitle = findViewById(R.id.Loading_Title);
        loadingTitle.setVisibility(View.GONE);

        bottomAppBar = findViewById(R.id.bottom_app_bar);

        // read extras from bundle
        getBundleData();

        // set application title bar title according to type
        actionBar.setTitle(appTitle);

        definitionsSyncMap = new HashMap<>();

        // restore from saved instance state
        if (savedInstanceState != null) {

            definitionsSyncMap = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable("definitionsSyncMap");
            isDeficiencyListValuesSynchronized = savedInstanceState.getBoolean("isValuesSynced");

            type = savedInstanceState.getInt("type", this.type);
            userRole = (Integer) savedInstanceState.getSerializable("userRole");
            deficiencyListsListRowID = savedInstanceState.getInt("listID");
            captureType = savedInstanceState.getInt("capture_type");
        }

        // if dealing with deficiencies then one view
        viewPager.setSwipeable(type != TYPE_DEFICIENCIES_LIST);

        // When the role was not restored, it is read from the list row's UserType column. The role
        // drives the add and send buttons in onPrepareOptionsMenu and is passed to filters and new
        // deficiencies.
        if (userRole == null && deficiencyListID != -1) {
            TB_DeficiencyList tb = new TB_DeficiencyList();
            tb.setValue("ID", deficiencyListID);
            tb.get(db);
            userRole = (Integer) tb.getValue("UserType");
        }

        // load object dependencies if necessary
        if (deficiencyListID > 0) getDependencies();

        // if a single list is shown then set up tabs
        if (type > TYPE_DEFLISTS_LIST) {

            this.deficiencyList = (DeficiencyList)new DeficiencyList(this.db).get(deficiencyListID);

            // allow for swipe between tabs
            viewPager.setVisibility(View.VISIBLE);

            // setup ActionBar
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            actionBar.addTab(actionBar
                    .newTab()
                    .setText(R.string.menu_registrations)
                    .setTabListener(this)); // sets tab lister in this activity

            actionBar.addTab(actionBar
                    .newTab()
                    .setText(R.string.menu_blueprints)
                    .setTabListener(this)); // sets tab lister in this activity

            if(this.deficiencyList.isWorkflow()) {
                actionBar
                        .addTab(actionBar
                                .newTab()
                                .setText(R.string.menu_charts)
                                .setTabListener(this));
            }

            // number of pages preloaded either side
            viewPager.setOffscreenPageLimit(2);

            // add pager adapter to view pager class
            viewPager.setAdapter(new DeficiencyListActivityPagerAdapter(getSupportFragmentManager()));

            // setup pager click actions
            viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(final int position) {
                    try {
                        // have action bar select menu item equal to selected view pager item
                        actionBar.setSelectedNavigationItem(position);

                        // refresh menu opttions
                        invalidateOptionsMenu();

                    } catch (IndexOutOfBoundsException ex) {
                        ex.printStackTrace();
                    }

                    Boolean isObsolete;

                    switch (position) {

                        // onStart sets update_charts to true. The first visit to the charts tab
                        // afterwards clears the flag and reloads the chart contents; later visits
                        // pass false so the charts are redrawn without reloading.
                        case TAB_CHARTS:

                            isObsolete = genericSettings.getBoolean("update_charts", false);

                            // remove property
                            if(isObsolete) {
                                genericEditor.putBoolean("update_charts", false);
                                genericEditor.commit();
                            }

                            refreshCharts(isObsolete);

                            break;
                        // A pending update_drawings_list flag triggers a full reload and is
                        // cleared. Otherwise the containers from the last filtered load are shown
                        // again; if there are none, nothing is refreshed.
                        case TAB_BLUEPRINTS:

                            isObsolete = genericSettings.getBoolean("update_drawings_list", false);

                            // remove property
                            if(isObsolete) {
                                genericEditor.putBoolean("update_drawings_list", false);
                                genericEditor.commit();

                                // update drawing list
                                refreshBlueprints();

                            } else if (containers != null) {

                                refreshBlueprints(containers,
                                        browsingHistory,
                                        deficiencyListFilters,
                                        allowRegistartionCreation);
                            }

                            break;
                        case TAB_DEFICIENCY_DATA:

                            // Keeps the flat deficiency list if it is open; otherwise the type is
                            // set back to undetermined so that showContents runs resolveType. For
                            // example, type 3 becomes 2, resolveType recomputes the location
                            // field, and the type ends as 3 again with showLocationsList.
                            type = (type == TYPE_DEFICIENCIES_LIST ? type : TYPE_UNDETERMINED);

                            showContents();

                            break;
                        default:
                            break;
                    }
                }
            });

            // The data tab is selected at start so the page and the tab bar agree before the first
            // onPageSelected call.
            viewPager.setCurrentItem(TAB_DEFICIENCY_DATA);
            actionBar.setSelectedNavigationItem(TAB_DEFICIENCY_DATA);
        }
    }

    /**
     * Runs on every return to this screen. It marks the drawings and charts as out of date so the
     * next visit to those tabs reloads them, and it tells an existing cursor loader that its
     * content changed, so edits made in other screens appear in the list.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Log.i(TAG, "onStart called");

        // shared preferences for sort and filter settings
        genericSettings = getSharedPreferences("DeficiencyListGenericPreferences", Context.MODE_APPEND);
        genericEditor = genericSettings.edit();

        // mark drawings and charts for refresh
        genericEditor.putBoolean("update_drawings_list", true);
        genericEditor.putBoolean("update_charts", true);
        genericEditor.commit();

        if(this.cursorLoader != null)
            this.cursorLoader.onContentChanged();

        // The entity is loaded again so that status or permission changes made elsewhere are
        // reflected in the menu and on the tabs.
        if (type > TYPE_DEFLISTS_LIST) {
            this.deficiencyList = (DeficiencyList)new DeficiencyList(this.db).get(deficiencyListID);
        }

        // Active filters are read back from their JSON preference. processFilter writes it, and so
        // does the list click in showDeficiencyLists for contractor users.
        if (genericSettings.contains(PREFERENCE_ACTIVE_FILTERS)) {

            if (deficiencyListFilters == null)
                deficiencyListFilters = new ArrayList<>();

            deficiencyListFilters = DeficiencyListFilter
                    .fromJsonArray(genericSettings.getString(PREFERENCE_ACTIVE_FILTERS, ""));
        } else {
            this.deficiencyList = null;
        }

        // An undetermined type goes straight to resolveType; every other type is drawn by
        // showContents.
        if (type != TYPE_UNDETERMINED) {
            showContents();
        } else {
            resolveType(false);
        }

        invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The selection is deferred by posting it to the main thread, so it runs after the resume
        // work already queued there; both the activity list and the fragment's list are moved to
        // the saved position.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "onResume called");

                if (mainListView != null && currentPosition > 0) {
                    mainListView.setSelection(currentPosition);

                    if (deficiencyDataFragment != null)
                        deficiencyDataFragment.setFragmentListSelection(currentPosition);
                }
            }
        }, 1);
    }

    @Override
    protected void onPause() {

        // The first visible row is taken from the activity list; when that is 0, the data
        // fragment's own list position is used instead. Only a positive value is stored, so
        // scrolling back to the top never overwrites an earlier position.
        if (mainListView != null) {
            int position = mainListView.getFirstVisiblePosition();

            if (position == 0 && deficiencyDataFragment != null) {
                position = deficiencyDataFragment.getFragmentListSelection();
            }

            if (position > 0) {
                currentPosition = position;
            }
        }

        Log.i(TAG, "onPause called");

        final FragmentManager fm = getSupportFragmentManager();

        // The authorisation and password dialogs are looked up by tag and dismissed if they are
        // showing, so they are not left open when the activity leaves the foreground; each check
        // guards a missing fragment and a missing dialog.
        final DialogFragment authorisationDialog =
                (DialogFragment)fm.findFragmentByTag("AuthorisationProblem");
        final DialogFragment passwordDialog =
                (DialogFragment)fm.findFragmentByTag("PasswordDialog");

        // dismiss user feedback dialogs
        if (authorisationDialog != null && authorisationDialog.getDialog() != null && authorisationDialog.getDialog().isShowing())
            authorisationDialog.dismiss();

        if (passwordDialog != null && passwordDialog.getDialog() != null && passwordDialog.getDialog().isShowing())
            passwordDialog.dismiss();

        super.onPause();
    }

    @Override
    protected void onStop() {

        Log.i(TAG, "onStop called");

        super.onStop();
    }

    @Override
    protected void onRestart() {

        Log.i(TAG, "onRestart called");

        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestroy called");
    }

    /**
     * Reads the launch extras into fields. With no extras at all, getExtras returns null and the
     * first read throws; the catch then sets only a default title, and every other field keeps its
     * initial value (type 0, capture type 2, ids -1).
     */
    private void getBundleData() {

        try {
            /* handle extra intent information */
            Intent i = this.getIntent();
            Bundle b = i.getExtras();

            type = b.getInt(EXTRA_TYPE, TYPE_CAPTURE_TYPE_LIST);
            captureType = b.getInt(EXTRA_CAPTURE_TYPE, 2);
            currentMetaFieldID = b.getInt(EXTRA_CURRENT_METAFIELD_ID, -1);
            deficiencyListID = b.getInt(EXTRA_DEFLIST_ID, -1);

            isDeficiencyListValuesSynchronized = b.getBoolean(EXTRA_VALUES_SYCHRONIZED, false);

            deficiencyListTitle = b.getString(EXTRA_DEF_TITLE);
            appTitle = b.getString(EXTRA_TITLE);
            // The screen title falls back to the list title when no separate title extra was sent.
            appTitle = appTitle == null ? deficiencyListTitle : appTitle;

            if(b.containsKey(EXTRA_BROWSING_HISTORY))
                browsingHistory = b.getParcelable(EXTRA_BROWSING_HISTORY);

            parentFolderID = b.getInt(EXTRA_PARENT_FOLDER_ID, -1);

            definitionsSyncMap = (HashMap<Integer, Boolean>) b.getSerializable(EXTRA_SYNC_HASH);
        } catch (NullPointerException error) {

            Log.e(TAG, error.toString());

            appTitle = getString(R.string.deficiency_list);
        }
    }

    /**
     * The single dispatch point for drawing the current screen. The undetermined case calls
     * resolveType, which sets TYPE_LOCATIONS_LIST and calls back here, so the second pass draws
     * the locations list.
     */
    private void showContents() {

        // deficiency list type
        switch (type) { // determine which content view should be created

            case TYPE_CAPTURE_TYPE_LIST:        // list of capture types
                showCaptureTypesList();
                break;

            case TYPE_DEFLISTS_LIST:            // list of registration lists
                showDeficiencyLists();
                break;

            case TYPE_LOCATIONS_LIST:           // list of locations for a given registration list
                showLocationsList();
                break;

            case TYPE_DEFICIENCIES_LIST:        // list of registrations for a given registration list
                showDeficienciesList(false, false);
                break;

            case TYPE_UNDETERMINED:
                resolveType(true);
                break;
        }
    }

    /**
     * The bottom bar gets the deficiency list menu with this activity as its click listener, while
     * the top menu holds only the search item; onPrepareOptionsMenu later sets which items of both
     * menus are visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        this.setupBottomAppBar(R.menu.deficiencylist_menu, this);

        // use search menu
        getMenuInflater().inflate(R.menu.deficiencylist_search_menu, menu);

        // extract search menu item object
        final MenuItem search = menu.findItem(R.id.deficiencylist_search);

        // get action view attached to search menu item
        final SearchView actionView = (SearchView) search.getActionView();

        // Search input is set to numbers only, and the search view starts collapsed without a
        // submit button.
        actionView.setInputType(InputType.TYPE_CLASS_NUMBER);
        actionView.setIconifiedByDefault(true);
        actionView.setIconified(true);
        actionView.setSubmitButtonEnabled(false);
        actionView.setQueryHint(getString(R.string.capture_search_hint));

        // when view loses focus close the search box
        actionView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            // Collapses the search box as soon as it loses focus, so a half-typed query does not
            // stay open.
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (!hasFocus) {
                    search.collapseActionView();
                }
            }
        });

        // set search view query text listener
        actionView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Installs the query provider on the data fragment's adapter and starts an
            // asynchronous filter with the new text. When there is no data fragment, or its
            // adapter is of another type, the exception is swallowed, so typing does nothing on
            // those screens.
            public boolean onQueryTextChange(final String newText) {

                try { // to filter deficiency list adapter

                    // get adapter
                    final CursorAdapterDeficiencyListDeficiency temp =
                            (CursorAdapterDeficiencyListDeficiency) deficiencyDataFragment.getAdapter();

                    temp.getCursor();
                    temp.setFilterQueryProvider(deficienciesListFilterQueryProvider);
                    temp.getFilter().filter(newText, new Filter.FilterListener() {
                            public void onFilterComplete(final int count) { }
                    });
                } catch (ClassCastException  | NullPointerException ex) { }

                return true;
            }

            // Returning false leaves a submitted query to the search view's default handling; the
            // list is already filtered as the user types.
            public boolean onQueryTextSubmit(final String query) {
                return false;
            }
        });

        return true;
    }

    /**
     * Sets which menu items are visible, in this order: resolve an undetermined type, apply the
     * send and add button rules, hide items by screen type, and last apply the tab rules, so the
     * tab rules win. Note that showSynchronizeButton, called here, may also show the sync reminder
     * dialog.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // create handles to necessary menu items
        final MenuItem searchRegistrations = menu.findItem(R.id.deficiencylist_search);

        final Menu bottomMenu = this.bottomAppBar.getMenu();
        final MenuItem syncDeficiencies = bottomMenu.findItem(R.id.deficiencylist_send);
        final MenuItem synchronize = bottomMenu.findItem(R.id.deficiencylist_synchronize);
        final MenuItem addDeficiencies = bottomMenu.findItem(R.id.deficiencylist_add);
        final MenuItem filter = bottomMenu.findItem(R.id.deficiencylist_filter);
        final MenuItem sort = bottomMenu.findItem(R.id.deficiencylist_sort);

        searchRegistrations.collapseActionView();

        if (type ==  TYPE_UNDETERMINED) {
            resolveType(true);
        }

        // While a task is running, the send and add buttons keep their previous state, so no extra
        // queries run during a sync.
        if (!atm.isWorking()) {
            this.showSynchronizeButton(syncDeficiencies);

            if(deficiencyListID > 0) {

                if (deficiencyList == null) {
                    deficiencyList = (DeficiencyList)new DeficiencyList(db).get(deficiencyListID);
                }

                this.showNewDeficiencyButton(
                        addDeficiencies,
                        this.deficiencyList);

                // A list with status 5, or user role 1, never shows the send button, even when
                // unsynced deficiencies exist.
                if(this.deficiencyList.getStatus() == 5
                        || userRole == 1)
                    syncDeficiencies.setVisible(false);
            }
        }

        switch (type) {
            case TYPE_CAPTURE_TYPE_LIST:
                syncDeficiencies.setVisible(false);
                addDeficiencies.setVisible(false);
                filter.setVisible(false);
                sort.setVisible(false);
                searchRegistrations.setVisible(false);
                break;
            case TYPE_DEFLISTS_LIST:
                addDeficiencies.setVisible(false);
                filter.setVisible(false);
                sort.setVisible(false);
                searchRegistrations.setVisible(false);
                break;
            case TYPE_LOCATIONS_LIST:
                sort.setVisible(false);
                searchRegistrations.setVisible(false);
                break;
        }

        // On the blueprints and charts tabs only the refresh button is shown, plus the filter on
        // the blueprints tab; on the data tab the refresh button is hidden.
        int selected = this.actionBar.getSelectedNavigationIndex();

        if(selected != TAB_BLUEPRINTS && selected != TAB_CHARTS) {
            synchronize.setVisible(false);
        } else {
            synchronize.setVisible(true);

            syncDeficiencies.setVisible(false);
            addDeficiencies.setVisible(false);
            sort.setVisible(false);
            searchRegistrations.setVisible(false);

            filter.setVisible(this.actionBar.getSelectedNavigationIndex() != TAB_BLUEPRINTS
                    ? false : true);
        }

        // The bottom bar menu, not the top menu that was passed in, is handed to the superclass.
        return super.onPrepareOptionsMenu(this.bottomAppBar.getMenu());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Logs each menu click as an analytics event, using the item title or, when there is none,
        // its numeric id.
        HelperFunc.logFirebaseAnalyticsEvent(this,
                DeficiencyList_Activity.class.getSimpleName(),
                item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item.getItemId()));

        final int id = item.getItemId();
        final int sort_order;

        if (id == R.id.deficiencylist_send) {
            this.synchronizeDeficiencies(true);
            return true;
        } else if (id == R.id.deficiencylist_synchronize) {

            // Refresh reloads only the visible tab: the blueprints tab fully, the charts tab with
            // contents forced. On the data tab nothing happens.
            switch(this.actionBar.getSelectedNavigationIndex()) {
                case TAB_BLUEPRINTS:
                    this.refreshBlueprints();
                    break;
                case TAB_CHARTS:
                    this.refreshCharts( true);
            }

            return true;
        } else if (id == R.id.deficiencylist_add) {
            this.newDeficiency();
            return true;
        } else if (id == R.id.deficiencylist_filter) {
            this.selectFilter();
            return true;
        } else if (id == R.id.deficiencylist_sort) {

            // Flips the sort order between 0 and 1 (1 becomes 0 and 0 becomes 1), saves it, and
            // redraws the list so the loader restarts with a query in the new order.
            sort_order = genericSettings.getInt("sort_order", 1);
            genericEditor.putInt("sort_order", (sort_order == 0 ? 1 : 0));
            genericEditor.commit();

            this.showDeficienciesList(false, true);

            return true;
        }

        // Ids not handled above fall through to the standard options handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the running task to the next instance; onCreate picks it up with
        // getLastCustomNonConfigurationInstance.
        return atm.retainTask();
    }

    @Override
    // this only saves the associated variables (called at orientation change)
    protected void onSaveInstanceState(Bundle outState) {

        outState.putSerializable("definitionsSyncMap", this.definitionsSyncMap);
        outState.putBoolean("isValuesSynced", isDeficiencyListValuesSynchronized);
        outState.putInt("type", type);
        outState.putSerializable("userRole", userRole);
        outState.putInt("listIndex", mainListView.getLastVisiblePosition());
        outState.putParcelable("dependencyCollection", dependencyCollection);
        outState.putInt("listID", deficiencyListsListRowID);
        outState.putInt("capture_type", captureType);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY","WORKAROUND_FOR_BUG_19917_VALUE");

        // This runs after onStart, so the list position and the dependency collection restored
        // here apply to views that showContents has already set up.
        currentPosition = savedInstanceState.getInt("listIndex", 0);

        if(mainListView != null)
            mainListView.setSelection(currentPosition);

        dependencyCollection = savedInstanceState.getParcelable("dependencyCollection");

        deficiencyListsListRowID = savedInstanceState.getInt("listID");

        captureType = savedInstanceState.getInt("capture_type");

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the field dependency graph for the open list. Only fields of DataType 5 or 8 that
     * have a master field are added: for example, field 12 of type 8 with master 7 becomes
     * FieldDependency(12, 7), while a type 3 field with a master is skipped. The cursor is closed
     * before getMasterValues runs its own query to fill in the master values.
     */
    private void getDependencies() {

        Cursor query = TB_DeficiencyListField.getDeficiencyListFields(db, deficiencyListID, true, null, null, null);

        dependencyCollection = new DependencyCollection();

        while(query.moveToNext()) {

            // This local type is the field's DataType column, not the activity's screen type,
            // which it hides inside this loop.
            int type = query.getInt(query.getColumnIndex("DataType"));
            int masterID_index = query.getColumnIndex("DeficiencyListMasterField_ID");

            Integer slaveID = query.getInt(query.getColumnIndex("ID"));

            Integer masterID = null;

            if (query.isNull(masterID_index) == false) {
                masterID = query.getInt(masterID_index);
            }

            // only tree view and combo box fields can depend on a master field
            if (type == 5
                    || type == 8) {

                if (masterID != null) {
                    dependencyCollection.add(new FieldDependency(slaveID, masterID));
                }
            }
        }

        query.close();

        dependencyCollection = TB_DeficiencyListFieldList.getMasterValues(this.db, dependencyCollection);
    }

    public AsyncTaskManager getAtm() {
        return atm;
    }

    /**
     * Enables the send button when there are unsynced deficiencies, for the open list or, when no
     * list is open, for all lists. It then runs a reminder that escalates once and then stops: at
     * alert level 0 more than 5 unsynced items show a dialog and raise the level to 1; at level 1
     * more than 10 do the same and raise it to 2; at level 2 no reminder ever appears. For
     * example, at level 0 a count of 3 shows nothing and keeps level 0, while 7 shows the dialog
     * and stores level 1.
     */
    private void showSynchronizeButton(final MenuItem synchronizeDeficiencyList) {

        // determine if this button is enabled or not
        Cursor query = TB_Deficiency.getUnsyncedDeficiencies(
                this.db,
                this.deficiencyListID > 0 ? this.deficiencyListID : null);

        if (query.moveToFirst()) {
            unsyncedDeficienciesCount = query.getCount();
            // make button appear and functioning
            synchronizeDeficiencyList.setEnabled(true);
        } else {
            unsyncedDeficienciesCount = 0;

            // make button appear grayed out
            synchronizeDeficiencyList.setEnabled(false);
        }

        query.close();

        // set popup scenario
        // 0 - user has no popup yet
        // 1 - user has popup scenario 1
        // 2 - user has popup scenario 2 which is final
        int alertLevel = genericSettings.getInt("DeficiencyListAlertLevel", 0);

        boolean popup = false;
        int levelToSet = alertLevel;

        switch (alertLevel) {
            // user has no popups thus set if more than 5 unsynced deficiencies
            case 0:
                popup = unsyncedDeficienciesCount > 5;
                levelToSet = 1;
                break;
            // user has one popup thus set if more than 10 unsynced registrations
            case 1:
                popup = unsyncedDeficienciesCount > 10;
                levelToSet = 2;
                break;
        }

        // if notification is to be made
        if (popup) {
            genericEditor.putInt("DeficiencyListAlertLevel", levelToSet);
            genericEditor.commit();

            final AlertDialogFragment adf = AlertDialogFragment.newConfirmInstance(
                    String.format(getString(R.string.sync_alert_message), unsyncedDeficienciesCount, getString(R.string.text_deficiency_list)),
                    new ResultReceiver(null) {

                        @Override
                        protected void onReceiveResult(final int resultCode, final Bundle resultData) {

                            // Confirming the reminder starts the upload, which also resets the
                            // alert level to 0, so the reminder cycle starts over.
                            if (resultCode == Activity.RESULT_OK) {
                                synchronizeNewDeficiencyData();
                            }
                        }
                    });

            adf.setTitle(getString(R.string.sync_dialog_title))
                    .setPositiveButtonTitle(R.string.sync_alert_synchronize)
                    .setNegativeButtonTitle(R.string.sync_alert_notnow)
                    .setCancelable(false);
            adf.show(getSupportFragmentManager(), DIALOG_SYNCHRONIZATION_ALERT);
        }
    }

    /**
     * For new-style capture lists the roles come from the list entity: advisor owners and
     * coordinators may add, contractors may add only if the list allows it, and everyone else may
     * not. Other lists use userRole: roles 0 and 3 show the button without changing
     * allowRegistartionCreation, 1 hides it, and 2 depends on the enhanced permissions in the
     * database. Status 5 then hides it in that second branch only.
     */
    private void showNewDeficiencyButton(final MenuItem addDeficiencies,
                                         final DeficiencyList deficiencyList) {

        if (deficiencyList.isNewCaptureList()) {

            // advisors || contractors
            if (deficiencyList.isAdvisorOwner() || deficiencyList.isAdvisorCoordinator()) {

                addDeficiencies.setVisible(true);

                this.allowRegistartionCreation = true;

            } else if (deficiencyList.isContractorUser()) {

                if (deficiencyList.allowContractorsToCreate()) {
                    addDeficiencies.setVisible(true);

                    this.allowRegistartionCreation = true;

                } else {
                    addDeficiencies.setVisible(false);

                    this.allowRegistartionCreation = false;
                }

            } else {

                addDeficiencies.setVisible(false);

                this.allowRegistartionCreation = false;
            }

        } else {
            switch (userRole) {
                case 0:

                    addDeficiencies.setVisible(true);

                    break;
                case 1:

                    addDeficiencies.setVisible(false);

                    this.allowRegistartionCreation = false;

                    break;
                case 2:

                    boolean showAdd = TB_DeficiencyList.hasEnchancedPermissions(db, deficiencyListID);
                    addDeficiencies.setVisible(showAdd);
                    this.allowRegistartionCreation = showAdd;

                    break;
                case 3:

                    addDeficiencies.setVisible(true);

                    break;
            }

            if(deficiencyList.getStatus() == 5) {
                addDeficiencies.setVisible(false);

                this.allowRegistartionCreation = false;
            }
        }
    }

    /**
     * Finds the location field for the current browsing depth. With no history it uses the field
     * with SortNumber 1; otherwise it uses the sort number of the last history entry's field plus
     * 1. For example, if the last entry's field has SortNumber 2, the field with SortNumber 3 is
     * used. While a task is running, the lookup is skipped but the type is still switched.
     */
    private void resolveType(boolean open) {

        if (!atm.isWorking()) {

            // determine if deficiency registration is associated with meta field
            TB_DeficiencyListLocationField DLLF = new TB_DeficiencyListLocationField();
            DLLF.setValue("DeficiencyList_ID", deficiencyListID);

            // if currently traversing down list then get next level of container
            if (this.browsingHistory.size() > 0) {
                int metaFieldID = browsingHistory.get(browsingHistory.size() - 1).getMetaFieldID();

                TB_DeficiencyListLocationField DLLF1 = new TB_DeficiencyListLocationField();
                DLLF1.setValue("DeficiencyListField_ID", metaFieldID);

                if (DLLF1.get(db)) {
                    DLLF.setValue("SortNumber",
                            ((Integer) DLLF1.getValue("SortNumber")) + 1);
                } else {
                    // The current level's field could not be loaded, so the method returns without
                    // changing the type or redrawing.
                    Log.w(TAG, "Could not get meta field " + metaFieldID);
                    return;
                }

            } else {
                // otherwise start at the first level
                DLLF.setValue("SortNumber", 1);
            }

            // When a field exists at that depth it becomes the current one and is written to the
            // intent, so a recreated activity starts from the same field; otherwise
            // currentMetaFieldID keeps its old value.
            if (DLLF.get(db)) {
                // get detailed info on registration meta field
                currentMetaFieldID = (Integer) DLLF.getValue("DeficiencyListField_ID");

                // store the meta field on the intent
                getIntent().putExtra(EXTRA_CURRENT_METAFIELD_ID, currentMetaFieldID);
            }
        }

        // The type is stored on the intent as well, so a recreated activity does not resolve it
        // again.
        type = TYPE_LOCATIONS_LIST;

        getIntent().putExtra(EXTRA_TYPE, type);

        showContents();
    }

    /**
     * When the sync module is already running, the progress screen opens instead of a dialog.
     * Otherwise items false shows an OK-only message, and items true asks, with the unsynced
     * count, whether to upload now.
     */
    private void synchronizeDeficiencies(boolean items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // if server communication module is running then delegate to progress activity
        ModuleSynchronizationState state =
                ModuleSynchronizationState.getInstance(this.db, this);

        if (state.isRunning()) { // if algorithm is already running then show progress activity

            startActivity(
                    new Intent(this, DeficiencyListSynchronizationDetails_Activity.class));

        } else { // otherwise present a dialog to the user

            builder.setTitle(getResources()
                    .getString(R.string.sync_dialog_title));

            if (items == false) {

                builder.setMessage(R.string.sync_dialog_passive_text);

                builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });

            } else {
                builder.setMessage(String
                        .format(getResources()
                                        .getString(R.string.sync_dialog_active_text),
                                unsyncedDeficienciesCount));
                builder.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        synchronizeNewDeficiencyData();
                    }

                });
                builder.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
            }
            builder.create().show();
        }
    }

    /**
     * The filter screen's result returns under ACTION_SELECT_FILTER and is handled by
     * processFilter.
     */
    private void selectFilter() {
        Intent iFilter = new Intent(DeficiencyList_Activity.this, DeficiencyListFilters_Activity.class);

        iFilter.putExtra("deficiencyListID", deficiencyListID);
        iFilter.putExtra("userRole", userRole);

        startActivityForResult(iFilter, ACTION_SELECT_FILTER);
    }

    /**
     * Writes the export files for the long-pressed list into a folder; nothing more happens when
     * no folder is returned. Online, the folder is sent to the server, and result code 7 deletes
     * it and reports success; any other result offers to share it locally instead. Offline, it is
     * shared locally at once. An IOException is logged and shown as a toast.
     */
    private void exportData(int capturePermission) {

        try {

            final String filesFolder =
                    BO_DeficiencyList.exportDeficienciesData(this,
                            this.db, this.deficiencyListsListRowID, capturePermission);

            if(filesFolder != null) {
                ResultReceiver receiver = new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {

                        if(resultCode == 7) {

                            Storage.deleteIfExists(filesFolder);

                            Toast.makeText(DeficiencyList_Activity.this,
                                    R.string.unsynced_data_export_done, Toast.LENGTH_LONG).show();

                        } else {
                            // present user with local alternative

                            final AlertDialogFragment adf = AlertDialogFragment.newConfirmInstance(
                                    getString(R.string.unsynced_data_export_failed),
                                    new ResultReceiver(null) {
                                        @Override
                                        protected void onReceiveResult(final int resultCode, final Bundle resultData) {

                                            if (resultCode == Activity.RESULT_OK) {
                                                exportDataLocal(filesFolder);
                                            }
                                        }
                                    });

                            adf.setTitle(getString(R.string.dialog_title_registration_export))
                                    .show(getSupportFragmentManager(), DIALOG_EXPORT_DEFICIENCY_LOCAL_CONFIRM_TAG);
                        }
                    }
                };

                if(BO_ServerComm.isConnected(this)) {

                    BO_DeficiencyList.synchronizeDeficiencyListExportData(
                            this, this.server, this.db, receiver,
                            this.deficiencyListsListRowID, filesFolder,
                            this.getSupportFragmentManager()).doExecute();

                } else {
                    exportDataLocal(filesFolder);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Failed to export deficiencies data");
            Toast.makeText(this, "Failed to export deficiencies data", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shares files_export.zip from the export folder as an email attachment addressed to the user.
     * The FileProvider authority is the package name, so it must match the provider declared for
     * the app, and the read grant lets the receiving app open the file. The folder is not deleted
     * on this path.
     */
    private void exportDataLocal(String filesFolder) {

        String email = app.getUserEmail();
        String subject = this.getResources().getString(R.string.reg_export_subject);

        File file = new File(filesFolder, "files_export.zip");
        Uri path = FileProvider.getUriForFile(DeficiencyList_Activity.this, DeficiencyList_Activity.this.getPackageName(), file);

        Intent intent = ShareCompat.IntentBuilder.from(DeficiencyList_Activity.this)
                .setStream(path) // uri from FileProvider
                .setType("application/zip")
                .setEmailTo(new String[]{email})
                .setSubject(subject)
                .getIntent()
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(intent);
    }

    /**
     * Lists with status 2 are capped at 20 deficiencies, counting the original ones plus those not
     * yet synced. For example, 15 original plus 5 unsynced gives 20, which shows the limit
     * message, while 19 opens the new-deficiency screen. Lists with any other status are never
     * capped.
     */
    private void newDeficiency() {

        int listStatus = TB_DeficiencyList.getDeficiencyListStatus(db, deficiencyListID);

        int openFlag = 0;

        if(listStatus == 2) {
            openFlag = 1;
        }

        int count = 0;

        if(deficiencyList == null && deficiencyListID != null) {
            deficiencyList = (DeficiencyList)new DeficiencyList(db).get(deficiencyListID);
        }

        if(deficiencyList != null) {
            count = deficiencyList.getNumberDeficienciesOriginal();
        }

        if(openFlag != 0) {
            count += TB_DeficiencyList
                    .getUnsyncedDeficienciesCount(db, deficiencyListID, null);
        }

        final int max = 20;

        if (openFlag != 0 && count >= max) {

            String text = getResources().getString(R.string.deficiency_max_deficiencies_number_reached);
            String replace = String.valueOf(max);
            // The message text holds a placeholder token that is replaced with the limit.
            String message = text.replace("-!max_rc!-", replace);

            final AlertDialogFragment adf = AlertDialogFragment.newInfoInstance(getString(R.string.error), message);
            adf.show(getSupportFragmentManager(), DIALOG_DEFICIENCY_COUNT_EXCEED);

        } else {

            Intent i = new Intent(this, DeficiencyListNewDeficiency_Activity.class);

            i.putExtra("deficiencyListID",
                    deficiencyListID);
            i.putExtra("mode",
                    CREATE_DEFICIENCY);
            i.putParcelableArrayListExtra(
                    "history",
                    browsingHistory);

            i.putExtra("user_role",
                    userRole);

            startActivity(i);
        }
    }

    /**
     * With a filter just applied, the containers are loaded as background task tag 10, which
     * onTaskComplete finishes. Otherwise they are loaded and filled with the filtered deficiencies
     * on the calling thread, then passed straight to the fragment.
     */
    public void refreshBlueprints() {

        if(this.applyFilter) {
            this.atm.setupSynchronizationTask(
                    BO_DeficiencyList.loadBlueprintList(
                            this.db, this.deficiencyListID, this.deficiencyListFilters, null),
                    10,
                    getString(R.string.loading_wait)
            );
        } else {

            ArrayList<LocationContainerAdapter> containers = BO_DeficiencyList.getLocationContainers(
                    this.db,
                    this.deficiencyListID);

            BO_DeficiencyList.populateLocationContainersByDeficienciesOptimized(
                    this.db,
                    this.deficiencyListID,
                    containers,
                    this.deficiencyListFilters);

            refreshBlueprints(containers, browsingHistory, deficiencyListFilters, allowRegistartionCreation);
        }
    }

    /**
     * The fragment is taken from the pager adapter when the field is still null, and it is
     * refreshed only when one is found. The fragment receives the activity's history and creation
     * flag fields, together with the containers and filters passed in.
     */
    private void refreshBlueprints(ArrayList<LocationContainerAdapter> containers,
                                   LocationHistory browsingHistory,
                                   ArrayList<DeficiencyListFilter> deficiencyListFilters,
                                   boolean allowRegistartionCreation){

        DeficiencyListActivityPagerAdapter adapter = (DeficiencyListActivityPagerAdapter) viewPager.getAdapter();


        if(blueprintsFragment == null) {
            blueprintsFragment = adapter.getBlueprintFragment();
        }

        if(blueprintsFragment != null)
            blueprintsFragment.refresh(containers, this.browsingHistory, deficiencyListFilters, this.allowRegistartionCreation);
    }

    /**
     * updateContents true makes the charts fragment reload its data rather than only redraw it.
     */
    private void refreshCharts(boolean updateContents) {

        DeficiencyListActivityPagerAdapter adapter = (DeficiencyListActivityPagerAdapter) viewPager.getAdapter();

        if(chartsFragment == null) {
            chartsFragment = adapter.getChartsFragment();
        }

        if(chartsFragment != null) {
            this.chartsFragment.load(
                    this,
                    updateContents
            );
        }
    }

    /**
     * The switch collects a file path for the picture request codes and handles the other results
     * directly; the block after it uploads the picture. A cancelled camera or gallery request
     * returns early, so no upload happens.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int returnCode, final Intent data) {
        String oldFile = "";

        switch (requestCode) {

            case CAMERA_REQUEST_CODE_IMAGE_UPDATE:

                if (returnCode == Activity.RESULT_OK) {
                    Uri uri = AndroidCamera.getPhotoUri(this);

                    try {
                        // The content URI is resolved to a real file path when possible; if that
                        // fails, the URI's own path is used.
                        oldFile = Storage.getRealPathFromURI(this, uri); // get physical location for picture file
                    } catch (Exception ex) {
                        oldFile = uri.getPath();
                    }
                } else {
                    return;
                }
                break;

            case GALLERY_REQUEST_CODE_IMAGE_UPDATE:

                if (data != null && data.getData() != null) {
                    Uri uri = data.getData();

                    ContentResolver cr = this.getContentResolver();

                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    // The gallery item is copied through the storage framework under an extension
                    // derived from its MIME type, and the copy's path is uploaded.
                    String extension = mime.getExtensionFromMimeType(cr.getType(uri));

                    Uri file = Storage.getStorageFrameworkUri(this, uri, extension);

                    oldFile = file.getPath();
                } else {
                    return;
                }

                break;

            case EMPTY_REQUEST_CODE_IMAGE_UPDATE:

                // A null path makes the upload clear the list's picture.
                oldFile = null;
                break;

            case ACTION_SELECT_FILTER:
                if (returnCode == Activity.RESULT_OK) {
                    // process extra on intent
                    processFilter(data);
                }
                break;

            case ACTION_CAPTURE:
                if (returnCode == Activity.RESULT_OK) {
                    createNewDeficiency(data);
                }
                break;

            case EXPORT_DEFICIENCY_DATA_REQUEST_CODE:
                if(returnCode == Activity.RESULT_OK) {
                    String dataFilePath = data.getStringExtra(EXTRA_EXPORT_DATA_FILEPATH);
                    String zipFilePath = data.getStringExtra(EXTRA_EXPORT_ZIP_FILEPATH);

                    // delete obsolete files
                    Storage.deleteIfExists(dataFilePath);
                    Storage.deleteIfExists(zipFilePath);
                }

                break;

            case DEFICIENCY_STATUS_CHANGE_SWIPE:
                if(returnCode == Activity.RESULT_OK) {

                    Bundle bundle = data.getBundleExtra("data");

                    // The status edit reads its inputs from a "data" bundle; missing ids and
                    // statuses default to 0.
                    Integer deficiencyID = bundle.getInt("deficiencyIDParameter", 0);
                    Integer status = bundle.getInt("statusParameter", 0);
                    String statusComment = bundle.getString("statusCommentParameter");

                    AttachmentCollection attachments =
                            bundle.getParcelable("statusAttachmentsParameter");

                    Deficiency deficiency = (Deficiency)new Deficiency(db).get(deficiencyID);

                    editDeficiency(deficiency, status, statusComment, attachments);
                }
        }

        // The upload runs only while online and while no task is running; it completes as task tag
        // 2, which shows the lists again. Offline with no task running gives a toast, and with a
        // task running the new picture is dropped without notice.
        if (requestCode == CAMERA_REQUEST_CODE_IMAGE_UPDATE
                || requestCode == GALLERY_REQUEST_CODE_IMAGE_UPDATE
                || requestCode == EMPTY_REQUEST_CODE_IMAGE_UPDATE) {

            if (BO_ServerComm.isConnected(this) && !atm.isWorking()) {

                final ServerSynchronizeTask synchronizeTask =
                        BO_DeficiencyList.synchronizeDeficiencyListImage(
                                getApplicationContext(), server, db, new Handler(),
                                null, this.deficiencyListsListRowID, oldFile);

                atm.setupSynchronizationTask(
                        synchronizeTask,
                        2,
                        getString(R.string.loading_wait));

            } else if (!atm.isWorking()) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * An empty filter list removes the saved preference, and a non-empty one is stored as JSON.
     * applyFilter then routes the next locations or blueprints load through a background task. A
     * result without the extra, or with a null list, changes nothing.
     */
    private void processFilter(final Intent data) {

        if (data.hasExtra("deficiencyFilter")) {

            this.deficiencyListFilters =
                    data.getParcelableArrayListExtra("deficiencyFilter");

            if (this.deficiencyListFilters != null) {

                if(this.deficiencyListFilters.size() == 0) {

                    genericEditor.remove(PREFERENCE_ACTIVE_FILTERS);

                } else {
                    String json =
                            DeficiencyListFilter.toJsonArray(this.deficiencyListFilters);
                    genericEditor.putString(PREFERENCE_ACTIVE_FILTERS, json);
                }

                // to be used while creating cursor loader
                this.applyFilter = true;

                genericEditor.commit();
            }
        }
    }

    /**
     * Opens the new-deficiency screen with only the list id and the history; unlike newDeficiency,
     * no mode or role is sent.
     */
    private void createNewDeficiency(final Intent data) {

        Intent intent = new Intent(this,
                DeficiencyListNewDeficiency_Activity.class);

        intent.putExtra("deficiencyListID",
                this.deficiencyListID);

        intent.putParcelableArrayListExtra(
                "history",
                this.browsingHistory);

        startActivity(intent);
    }

    /**
     * Applies a status change inside one database transaction. Synchronization status 2 or 4 is
     * kept and any other becomes 0. The status field's change record is queued, the status is set,
     * a status log row and its attachment rows are written, and then the deficiency is updated and
     * the change records inserted. Errors in the log and file part are only printed, so the
     * deficiency is still saved; if the update or the inserts throw, setTransactionSuccessful is
     * skipped and endTransaction rolls everything back.
     */
    private synchronized void editDeficiency(Deficiency currentDeficiency,
                                             final Integer status,
                                             String statusDescription,
                                             final AttachmentCollection statusAttachments) {

        PictureStorageManager psm = PictureStorageManager.getInstance(this);

        List<DeficiencyValueSynchronizationStatus> syncStatuses = new LinkedList<>();

        this.db.beginTransaction();

        try {

            currentDeficiency.setSynchronizationStatus(
                    (currentDeficiency.getSynchronizationStatus() == 2
                            || currentDeficiency.getSynchronizationStatus() == 4)
                            ? currentDeficiency.getSynchronizationStatus() : 0);

            if (this.deficiencyList.isNewCaptureList() && this.deficiencyList.isContractorUser()) {
                currentDeficiency.getStatus();
            }

            // register the status value as changed before the deficiency is updated
            DeficiencyListField statusField =
                    TB_DeficiencyListField.getStatusField(this.db, deficiencyListID);

            DeficiencyValueSynchronizationStatus syncStatus =
                    new DeficiencyValueSynchronizationStatus(
                            this.db,
                            currentDeficiency.getID(),
                            statusField.getID(),
                            statusField.getSystemName());

            syncStatuses.add(syncStatus);

            currentDeficiency.setStatus(status, true);

            // update DeficiencyStatusLog and DeficiencyStatusFile
            try {

                DeficiencyListStatusLogItem statusLog =
                        new DeficiencyListStatusLogItem();

                // log in statuslog table
                Integer statusLogID = TB_DeficiencyStatusLog.getMaximalStatusID(this.db);
                // Locally created log rows get a negative id: the value returned by
                // getMaximalStatusID, negated, so 42 becomes -42.
                statusLogID *= -1;

                statusLog.setStatusLogID(statusLogID);
                statusLog.setStatus(currentDeficiency.getStatus());

                statusLog.setDeficiencyID(currentDeficiency.getID());

                currentDeficiency.setStatusComment(statusDescription);

                statusLog.setComment(statusDescription == null ? "" : statusDescription);
                statusLog.setDate(String.valueOf(new Date().getTime()));
                statusLog.setAuthor(app.getUserName());
                statusLog.setCompany(app.getUserCompanyName());

                statusLog.setUuidStorageID(TB_UUIDStorage.insert(this.db));

                long id = TB_DeficiencyStatusLog.update(this.db, statusLog);

                if (id != -1) {

                    // save status log images if any
                    if (statusAttachments != null) {

                        // Status file rows also get negative ids, starting at the negated maximum
                        // and going down by one for each attachment; for example -8, -9, -10 for
                        // three files.
                        int max = TB_DeficiencyStatusFile.getMaximalStatusFileID(this.db);
                        max *= -1;

                        for (Attachment attachment : statusAttachments) {

                            String[] columns = new String[]{"Files_ID"};
                            int fileID = BO_DeficiencyList.getMinValue(this.db,
                                    "DeficiencyStatusFile",
                                    columns,
                                    -1,
                                    "");

                            id = TB_DeficiencyStatusFile.insert(this.db,
                                    max,
                                    statusLogID,
                                    fileID,
                                    null,
                                    attachment.getFileType(),
                                    attachment.getFileExtension());

                            if (id != -1) {

                                // copy file to correct location
                                File source = new File(attachment.getUri().getPath()); // get image path
                                // The attachment file is copied only if it exists, by file type: 0
                                // picture, 1 video, 2 audio; any other type keeps only its
                                // database row.
                                if (source.exists()) {

                                    // save attachment depending on type
                                    switch (attachment.getFileType()) {
                                        case 0: // picture

                                            PictureStorageManager.getInstance(this)
                                                    .generateStatusLogFiles(
                                                            this,
                                                            source,
                                                            fileID, deficiencyListID, true);
                                            break;

                                        case 1: // video

                                            psm.saveVideoAttachment(
                                                    this,
                                                    source,
                                                    fileID,
                                                    this.deficiencyListID,
                                                    true,
                                                    false,
                                                    BriveliaConstants.DEFICIENCYLIST_STATUSLOG_LARGE_PICTURE_FORMAT);
                                            break;

                                        case 2: // audio

                                            psm.saveAudioAttachment(
                                                    source,
                                                    fileID,
                                                    this.deficiencyListID,
                                                    false);
                                            break;
                                    }
                                }
                            } else {
                                // Throwing here leaves the remaining attachments unsaved, but the
                                // outer catch lets the deficiency update and commit still go
                                // ahead.
                                throw new SQLException("Failed to insert new StatusFile item");
                            }

                            max -= 1;
                        }
                    }
                } else
                    throw new SQLException("Failed to insert new StatusLog item");
            } catch (SQLException ex) {

                ex.printStackTrace();

            } catch (Exception e) {

                e.printStackTrace();
            }

            currentDeficiency.update();

            for(DeficiencyValueSynchronizationStatus syncStatus1 : syncStatuses)
                syncStatus1.insert();

            this.db.setTransactionSuccessful();

        } catch (SQLException ex) {
            Log.e(TAG, ex.getMessage());
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.db.endTransaction();
    }

    /**
     * Rows map to capture types as follows: position 0 gives 1, 1 gives 0, and any other gives 3.
     * Types 0 and 1 open a new instance that browses lists of that capture type, using the row
     * title; type 3 opens the safety round project screen instead.
     */
    private void showCaptureTypesList() {

        mainListView.setVisibility(View.VISIBLE);

        // set content as list adapter on main list view
        ArrayAdapterDeficiencyListTypes deficiencyListTypesAdapter =
                new ArrayAdapterDeficiencyListTypes(db, this,
                        new String[] {
                                getString(R.string.deficiency_snag_list),
                                getString(R.string.deficiency_self_monitoring),
                                getString(R.string.sr_title)
                        }
                );

        mainListView.setAdapter(deficiencyListTypesAdapter);

        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long captypeId) {

                int captureType;

                if (position == 0) {
                    captureType = 1;
                } else if(position == 1) {
                    captureType = 0;
                } else {
                    captureType = 3;
                }

                if(captureType != 3) {

                    Intent intent_1 = new Intent(v.getContext(), DeficiencyList_Activity.class);

                    intent_1.putExtra(EXTRA_CAPTURE_TYPE, captureType);
                    intent_1.putExtra(EXTRA_TYPE, TYPE_DEFLISTS_LIST);

                    // deficiency list context used for browsing down
                    // list type capture and associated deficiency list
                    TextView titleText = (TextView) v.findViewById(R.id.GeneralListItem_Title);

                    intent_1.putExtra(EXTRA_TITLE, titleText.getText());
                    intent_1.putExtra(EXTRA_DEF_TITLE, titleText.getText());

                    startActivity(intent_1);
                } else {
                    Intent intent_2 = new Intent(v.getContext(), SafetyRoundProjectListActivity.class);
                    startActivity(intent_2);
                }
            }
        });
    }

    /*
     * select which lists are shown within this fragment view
     *
     */
    private void showDeficiencyLists() {

        this.cleanFilterPreferences();

        boolean syncDefinitions = true;

        if(this.definitionsSyncMap.containsKey(this.parentFolderID)) {
            syncDefinitions = this.definitionsSyncMap.get(this.parentFolderID);
        }

        if(syncDefinitions && BO_ServerComm.isConnected(this) && !atm.isWorking()) {

            // attempt to synchronize new lists definitions then show locally
            ServerSynchronizeTask task =
                    BO_DeficiencyList.synchronizeDeficiencyListsDefinitions(
                            this, this.server, this.db, new Handler(), this.captureType,
                            this.parentFolderID, null);

            atm.setupSynchronizationTask(
                    task,
                    0,
                    getString(R.string.loading_wait));

        } else if(!atm.isWorking()) {
            // show the locally stored lists

            // get deficiency lists cursor
            String query = TB_DeficiencyList
                    .getDeficiencyListContentQuery(
                            db, null, this.captureType, this.parentFolderID);

            // get deficiency list folders
            String folderQuery =
                    TB_DeficiencyListFolder.getFoldersQuery(db, this.captureType, this.parentFolderID);

            // Folders are added before lists, so folders appear first in the shared adapter. Each
            // cursor is closed once it has been read into entities.
            List<Entity> folders = new LinkedList<>();

            Cursor folderCursor = db.rawQuery(folderQuery, null);
            while(folderCursor.moveToNext()) {
                Entity folder = new DeficiencyListFolder(db).fetch(folderCursor);
                folders.add(folder);
            }
            folderCursor.close();

            Cursor cursor = db.rawQuery(query, null);

            while(cursor.moveToNext()) {
                Entity list = new DeficiencyList(db).fetch(cursor);
                folders.add(list);
            }

            cursor.close();

            BaseAdapterDeficiencyList adapter = new BaseAdapterDeficiencyList(this, this.db, folders);

            this.bottomAppBar.setVisibility(View.VISIBLE);

            // An empty folder leaves the list invisible rather than gone, so the layout keeps its
            // space.
            mainListView.setVisibility((folders.size() > 0) ? View.VISIBLE : View.INVISIBLE);
            mainListView.setAdapter(adapter);

            mainListView.setOnItemLongClickListener(this);

            mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // Each row carries its id, entity type and parent folder in hidden text views.
                // Type 0 is a folder and opens the browser one level down; type 1 is a list and
                // opens it as undetermined, so resolveType picks its first location level.
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    TextView idText = (TextView) v.findViewById(R.id.GeneralListItem_Id);
                    TextView titleText = (TextView) v.findViewById(R.id.GeneralListItem_Title);
                    TextView typeText = (TextView) v.findViewById(R.id.GeneralListItem_Type);
                    TextView folderText = (TextView) v.findViewById(R.id.GeneralListItemParentFolderID);

                    int selectedDeficiencyListID = Integer.parseInt(idText.getText().toString());
                    int type = Integer.parseInt(typeText.getText().toString());
                    int folder = Integer.parseInt(folderText.getText().toString());

                    Intent intent = new Intent(v.getContext(),
                            DeficiencyList_Activity.class);

                    switch (type) {
                        case 0:

                            intent.putExtra(EXTRA_TYPE, DeficiencyList_Activity.TYPE_DEFLISTS_LIST);
                            intent.putExtra(EXTRA_PARENT_FOLDER_ID, selectedDeficiencyListID);
                            break;

                        case 1:

                            intent.putExtra(EXTRA_TYPE, DeficiencyList_Activity.TYPE_UNDETERMINED);
                            intent.putExtra(EXTRA_DEFLIST_ID, selectedDeficiencyListID);
                            intent.putExtra(EXTRA_PARENT_FOLDER_ID, folder);

                            DeficiencyList selectedDeficiencyList = (DeficiencyList)new DeficiencyList(db).get(selectedDeficiencyListID);
                            if(selectedDeficiencyList.isNewCaptureList()) {

                                // For new-style lists, contractors and subcontractors get an "only
                                // my deficiencies" filter saved under the active filters key
                                // before the list opens, so onStart of the new instance applies
                                // it.
                                if(selectedDeficiencyList.isContractorUser()|| selectedDeficiencyList.isSubcontractorUser()) {
                                    ArrayList<DeficiencyListFilter> filters = new ArrayList<>();

                                    // show only my deficiencies
                                    DeficiencyListFilter filter = DeficiencyListFilter.newPredefinedOwnershipFilter(
                                            DeficiencyList_Activity.this, selectedDeficiencyList,
                                            true, false, false);

                                    filters.add(filter);

                                    genericEditor.putString("PreferenceActivesFilters",
                                            DeficiencyListFilter.toJsonArray(filters));

                                    genericEditor.commit();
                                }
                            }
                            break;
                    }

                    intent.putExtra(EXTRA_CAPTURE_TYPE, captureType);
                    intent.putExtra(EXTRA_SYNC_HASH, definitionsSyncMap);

                    TextView defList = (TextView) v
                            .findViewById(R.id.GeneralListItem_Title);

                    intent.putExtra(EXTRA_TITLE, titleText.getText());
                    intent.putExtra(EXTRA_DEF_TITLE, defList.getText());

                    startActivity(intent);
                }
            });
        }
    }

    /**
     * With a filter just applied, the status map is built as background task tag 13, and
     * onTaskComplete passes it to the fragment. Otherwise the fragment shows the locations without
     * a map, and the blueprints are refreshed too if that tab is visible.
     */
    public void showLocationsList() {

        if(this.applyFilter) {
            this.atm.setupSynchronizationTask(
                    BO_DeficiencyList.loadStatusMap(
                            this.db,
                            this.deficiencyListID,
                            this.currentMetaFieldID,
                            this.browsingHistory,
                            this.deficiencyListFilters,
                            null),
                    13,
                    getString(R.string.loading_wait)
            );
        } else {
            final boolean showUnsyncedDef = getIntent().getBooleanExtra("show_unsynced_def", false);

            if(this.deficiencyDataFragment != null) {

                this.bottomAppBar.setVisibility(View.VISIBLE);
                deficiencyDataFragment.setSynced(isDeficiencyListValuesSynchronized);
                deficiencyDataFragment.setDeficiencyFieldID(currentMetaFieldID);
                deficiencyDataFragment.showLocationsList(
                        isDeficiencyListValuesSynchronized, showUnsyncedDef,
                        this.deficiencyListFilters,
                        null);
            }

            if(this.actionBar.getSelectedNavigationIndex() == TAB_BLUEPRINTS) {
                refreshBlueprints();
            }
        }
    }

    /**
     * The type becomes the flat deficiency list only while the data tab is selected. A new adapter
     * is created on each call, and loader id 2 is started the first time and restarted afterwards,
     * so a new sort order or filter takes effect. The two parameters are not read here.
     */
    public void showDeficienciesList(final boolean reloadSortOrderFromDB,
                                     final boolean refreshFragment) {

        if(actionBar.getSelectedNavigationIndex() == TAB_DEFICIENCY_DATA) {
            type = TYPE_DEFICIENCIES_LIST;
        }

            int sort_order = genericSettings.getInt("sort_order", 1);

            final boolean showUnsyncedDeficiencies = getIntent().getBooleanExtra("show_unsynced_def", false);

            String query = BO_DeficiencyList.getDeficiencies(
                    db, deficiencyListID, browsingHistory, deficiencyListFilters, sort_order, showUnsyncedDeficiencies, true, null);

            Bundle autoArgs = new Bundle();
            autoArgs.putString("query", query);

        adapter = new CursorAdapterDeficiencyListDeficiency(app,
                this, null, this.db, this.getSupportFragmentManager(), 0,
                userRole, this.deficiencyListID, adapterResultReceiver);

        this.bottomAppBar.setVisibility(View.VISIBLE);
            mainListView.setTextFilterEnabled(true);

            /*
             * load cursor in a separate thread
             */
            if (cursorLoader == null)
                cursorLoader = getLoaderManager().initLoader(2, autoArgs, this);
            else
                cursorLoader = getLoaderManager().restartLoader(2, autoArgs, this);

        // The workflow guide is built at most once per instance; singleShot(showcaseID) lets the
        // library skip a guide already shown under that id.
        if(this.deficiencyList == null)
            this.deficiencyList = (DeficiencyList)new DeficiencyList(this.db).get(this.deficiencyListID);

        // showcase guide for workflow lists
        if (activateShowcase && this.deficiencyList.isWorkflow()) {

            final ShowcaseDrawer drawer = new MaterialShowcaseDrawer(getResources());

            drawer.setBackgroundColour(getResources().getColor(R.color.materialPrimary));
            drawer.setShowcaseColour(getResources().getColor(R.color.materialPrimary));

            ShowcaseView.Builder showcaseBuilder = new ShowcaseView.Builder(this);

            // define target for showcase
            showcaseBuilder.setTarget(new ViewTarget(R.id.ShowCaseTarget, this));

            showcaseBuilder.hideOnTouchOutside().withMaterialShowcase()
                    .setStyle(R.style.ShowcaseMaterialDocia)
                    .singleShot(showcaseID);

            showcaseBuilder.setShowcaseDrawer(drawer);

            showcaseBuilder.setContentTitle(R.string.showcase_capture_swipe_title);
            showcaseBuilder.setContentText(R.string.showcase_capture_swipe_message);

            showcaseBuilder.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // The first click on the guide hides it; later clicks only raise the counter.
                    if (showcaseCounter == 0) {
                        showcaseView.hide();
                    }

                    showcaseCounter++;
                }
            });
            showcaseView = showcaseBuilder.build();

            activateShowcase = false;
        }
    }

    private void imageSliderItemOnClick(int position,
                                        Attachment selectedAttachment,
                                        int deficiencyID,
                                        int updateNeeded) {

        Intent myIntent = new Intent(this, GalleryActivity.class);

        myIntent.putExtra("deficiencyID", deficiencyID);
        myIntent.putExtra("deficiencyListID", deficiencyListID);
        myIntent.putExtra("position", position);
        myIntent.putExtra("pictureType",
                5);

        final ProgressDialogFragment pdf =
                ProgressDialogFragment.newInstance(
                        ProgressDialogFragment.ProgressDialogFragmentStyle.PROGRESS_FRAGMENT_STYLE_SPINNER);

        String mimeType;

        // File type 0 is a picture and goes to the gallery. Type 1 opens as video, type 2 as audio
        // and any other file by its extension.
        if (selectedAttachment.getFileType() != 0) {
            mimeType = selectedAttachment.getFileType() == 1
                    ? "video/*"
                    : selectedAttachment.getFileType() == 2
                    ? "audio/*"
                    : Storage.getMimeType(selectedAttachment.getFileExtension());

            Storage.openMediaFile(
                    this,
                    this.deficiencyListID,
                    selectedAttachment.getFilesID(),
                    selectedAttachment.getFileExtension(),
                    mimeType,
                    pdf, fm,
                    DIALOG_ATTACHMENT_DOWNLOAD_TAG);

        } else { // synchronize

            List<String> content = new LinkedList<String>();

            if(updateNeeded == 10) {

                content = TB_DeficiencyFile.getFiles(
                        this.db, deficiencyID, null, true, 0);
            }

            String[] list = new String[content.size()];
            myIntent.putExtra("content", content.toArray(list));

            // The spinner's tag gets a random suffix, so repeated taps do not reuse one tag.
            if (!pdf.isAdded())
                pdf.show(fm, DIALOG_ATTACHMENT_DOWNLOAD_TAG + new Random().nextInt());

            if(updateNeeded == 10) {

                SynchronizeFinishRunnable runnable = new SynchronizeFinishRunnable() {

                    public void run() {

                        try {
                            if (pdf != null)
                                pdf.dismiss();
                        } catch (IllegalStateException ex) {
                            ex.printStackTrace();
                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                        }

                        // file is unavailable on the server
                        if (status == 9) {

                            AlertDialogFragment.newInfoInstance(getString(R.string.error),
                                    getString(R.string.file_unavailable))
                                    .show(fm, DIALOG_ATTACHMENT_UNAVAILIABLE_TAG);

                        } else {
                            DeficiencyList_Activity.this.startActivity(myIntent);
                        }
                    }
                };

                ServerSynchronizeTask task =
                        BO_DeficiencyList.loadDeficiencyListPictures(
                                this, new Handler(),
                                this.deficiencyListID,
                                content, null, runnable);

                task.doExecute();
            }
        }
    }

    private void cleanFilterPreferences() {

        genericEditor.remove(PREFERENCE_ACTIVE_FILTERS);
        genericEditor.commit();
    }

    /**
     * Resets the reminder level to 0 and uploads the unsynced deficiencies of the open list, or of
     * list 0 when none is open. After the upload, showContents redraws the current screen.
     */
    private void synchronizeNewDeficiencyData() {

        genericEditor.putInt("DeficiencyListAlertLevel", 0);
        genericEditor.commit();

        int deficienciesTotal = (unsyncedDeficienciesCount == null ? 0 : unsyncedDeficienciesCount);
        int list_id = (deficiencyListID == null ? 0 : deficiencyListID);

        SynchronizationHelper sh = new SynchronizationHelper(
                this, this.db,
                new SynchronizeFinishRunnable() {
                    @Override
                    public void run() {
                        showContents();
                    }
                },
                deficienciesTotal,
                true,
                captureType,
                list_id
        );

        sh.synchronize(SynchronizationHelper.SynchronizationModule.DEFICIENCY_LIST);
    }

    /**
     * Only rows whose entity type equals TYPE_DEFLISTS_LIST, meaning lists rather than folders,
     * get the context actions. Returning true consumes the press, so the normal click does not
     * also fire.
     */
    public boolean onItemLongClick(final AdapterView<?> parent,
                                   final View child,
                                   final int position,
                                   final long id) {

        TextView rowID = (TextView) child.findViewById(R.id.GeneralListItem_Id);
        TextView entityType = (TextView) child.findViewById(R.id.GeneralListItem_Type);

        this.deficiencyListsListRowID = Integer.parseInt(rowID.getText().toString());

        int ObjectType = Integer.parseInt(entityType.getText().toString());

        if (ObjectType == TYPE_DEFLISTS_LIST) {
            int accessType = TB_DeficiencyList.getDeficiencyListAccessType(this.db, this.deficiencyListsListRowID);
            presentContextAction(this.deficiencyListsListRowID, accessType);
        }

        return true;
    }

    /**
     * Lists with status 5 offer no action. Access type 0 gets a menu where entry 0 changes the
     * picture and entry 1 exports; any other access type goes straight to the export confirmation.
     */
    public void presentContextAction(final int deficiencyListsListID, final int accessType) {

        this.deficiencyListsListRowID = deficiencyListsListID;

        // archived lists offer no actions
        if (TB_DeficiencyList.getDeficiencyListStatus(db, deficiencyListsListID) != 5) {

            if (accessType == 0) {

                ResultReceiver contextReceiver = new ResultReceiver(null) {

                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);

                        int choice = resultData.getInt("index", -1);

                        switch(choice) {
                            case 0:
                                changeImageAction();
                                break;
                            case 1:
                                exportAction(accessType);
                                break;
                        }
                    }
                };

                final AlertDialogFragment adf =
                        AlertDialogFragment.newContextDialogInstance(R.array.array_deficinecy_list_context_menu, contextReceiver);
                adf.setTitle(getString(R.string.list_action_choose))
                        .setDialogCancelable(false)
                        .show(getSupportFragmentManager(), DIALOG_DEFICIENCY_LIST_CONTEXT);
            } else {
                exportAction(accessType);
            }
        }
    }

    /**
     * Entry 0 takes a photo, which needs camera and storage permission under request code 1; entry
     * 1 picks from the gallery, which needs storage permission under code 6; entry 2 clears the
     * picture through onActivityResult with a result code that this path ignores. When permission
     * is still missing, onRequestPermissionsResult repeats the action under the same code.
     */
    public void changeImageAction() {

        ResultReceiver contextReceiver = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                Intent intent = null;

                int choice = resultData.getInt("index", -1);

                switch(choice) {
                    case 0:

                        if (hasRuntimePermission(
                                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1)) {

                            AndroidCamera.takePhoto(DeficiencyList_Activity.this, CAMERA_REQUEST_CODE_IMAGE_UPDATE);
                        }
                        break;
                    case 1:

                        if (hasRuntimePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                6)) {

                            intent = new Intent();
                            // Show only images, no videos or anything else
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(intent, GALLERY_REQUEST_CODE_IMAGE_UPDATE);
                        }

                        break;
                    case 2:
                        onActivityResult(EMPTY_REQUEST_CODE_IMAGE_UPDATE, 1, null);
                        break;
                }
            }
        };

        final AlertDialogFragment adf =
                AlertDialogFragment.newContextDialogInstance(R.array.array_deficinecy_list_context_image_menu, contextReceiver);
        adf.setTitle(getString(R.string.list_action_choose))
                .setDialogCancelable(false)
                .show(getSupportFragmentManager(), DIALOG_DEFICIENCY_LIST_IMAGE_UPDATE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Granted only if at least one result came back and every result is granted; an empty
        // result, as after a cancelled request, counts as denied.
        boolean grant = grantResults.length > 0;

        // grant stays true only if every permission was granted.
        for (int value : grantResults)
            grant &= (value == PackageManager.PERMISSION_GRANTED);

        if (grant) {

            switch (requestCode) {

                case 1:
                    // camera permission granted: take photo
                    AndroidCamera.takePhoto(this, CAMERA_REQUEST_CODE_IMAGE_UPDATE);
                    break;
                case 6:
                    // storage permission granted: pick picture from gallery
                    Intent intent = new Intent();
                    // Show only images, no videos or anything else
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, GALLERY_REQUEST_CODE_IMAGE_UPDATE);
                    break;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * After confirmation the access type is passed to exportData as its capture permission.
     */
    public void exportAction(int accessType) {

        final AlertDialogFragment exportTransmit =
                AlertDialogFragment.newConfirmInstance(
                        getString(R.string.unsynced_data_export_confirm),
                        new ResultReceiver(null) {
                            @Override
                            protected void onReceiveResult(final int resultCode, final Bundle resultData) {

                                if (resultCode == Activity.RESULT_OK) {
                                    exportData(accessType);
                                }
                            }
                        });

        exportTransmit.setTitle(getString(R.string.dialog_title_registration_export))
                .show(getSupportFragmentManager(), DIALOG_EXPORT_DEFICIENCY_CONFIRM_TAG);
    }

    /**
     * Builds the loader from the "query" argument. showDeficienciesList never sets "args", so the
     * loader receives null selection arguments.
     */
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {

        String query = args.getString("query");
        String[] data = args.getStringArray("args");

        SQLiteDatabaseLoader l = new SQLiteDatabaseLoader(this, db, query, data);

        return l;
    }

    /**
     * The new cursor first goes into the activity's adapter. On the flat list it is also passed to
     * the data fragment, and the blueprints are refreshed only while their tab is visible. On the
     * list browser, an empty cursor hides the list and shows the loading title.
     */
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        adapter.swapCursor(cursor);

        switch (type) {
            case TYPE_DEFICIENCIES_LIST:

                if(this.deficiencyDataFragment != null)
                    this.deficiencyDataFragment.swapCursor(adapter, this.deficiencyListFilters);

                if (this.blueprintsFragment != null
                        // only refresh toolbar-button triggered fragment
                        && this.actionBar.getSelectedNavigationIndex() == TAB_BLUEPRINTS
                ) {
                    this.refreshBlueprints();
                }
                break;

            case TYPE_DEFLISTS_LIST:

                if (cursor.getCount() == 0) { // if there are no records then hide list and show loading title
                    mainListView.setVisibility(View.INVISIBLE);
                    loadingTitle.setVisibility(View.VISIBLE);
                } else { // if records exist then show list and hide loading title

                    mainListView.setVisibility(View.VISIBLE);
                    mainListView.setSelection(currentPosition);

                    loadingTitle.setVisibility(View.INVISIBLE);
                }

                break;
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null releases the old cursor once the loader resets.
        adapter.swapCursor(null);
    }

    /**
     * Status 4 is treated as success but marks the definitions as up to date. Status 11 asks for
     * the password again and then reruns a copy of the same task under the same tag. Status 2
     * dispatches on the tag, and every other status shows an error text looked up from the status,
     * with null read as 0. Whatever the outcome, the filter flag is cleared and the menu is
     * rebuilt.
     */
    public void onTaskComplete(Object resultTask) {

        Task task = (Task) resultTask;

        Integer status = task.getTaskStatus();
        final Integer tag = task.getTaskTag();

        boolean skipDefinitionSynchronization = false;

        // definition is up to date: treat as completed
        if (status == 4) {
            status = 2;
            skipDefinitionSynchronization = true;
        }

        // relogin required
        if (status == 11) {

            ResultReceiver receiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {

                    // attempt to redo failed operation
                    ServerSynchronizeTask retry = new ServerSynchronizeTask((ServerSynchronizeTask) task);
                    atm.setupSynchronizationTask(retry, tag,
                            getString(R.string.loading_wait));
                }
            };

            Login_Activity.updatePassword(
                    this.db, this.server, this, Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE, receiver);

        } else if (status != null && status == 2) {

            switch (tag) {

                case 0:
                    // The folder's definitions are now marked as synced, so calling
                    // showDeficiencyLists again draws the local lists instead of syncing once
                    // more.
                    this.definitionsSyncMap.put(this.parentFolderID, false);
                    // show synchronized definitions
                    showDeficiencyLists();
                    break;

                case 1:

                    // Makes sure a location field is chosen before drawing: when none is set, the
                    // list's first-level field (SortNumber 1) is used and saved on the intent.
                    if(currentMetaFieldID == -1) {
                        // get first meta field
                        TB_DeficiencyListLocationField DLLF = new TB_DeficiencyListLocationField();
                        DLLF.setValue("DeficiencyList_ID", deficiencyListID);
                        DLLF.setValue("SortNumber", 1);

                        if (DLLF.get(db)) {
                            currentMetaFieldID = (Integer) DLLF.getValue("DeficiencyListField_ID");
                            getIntent().putExtra(EXTRA_CURRENT_METAFIELD_ID, currentMetaFieldID);
                        }
                    }

                    // When the values were already up to date, the list is marked as synced and
                    // drawn; otherwise the blueprints are loaded next as tag 3, whose success
                    // marks the list as synced.
                    if(skipDefinitionSynchronization) {
                        isDeficiencyListValuesSynchronized = true;

                        if(this.deficiencyDataFragment != null)
                            this.deficiencyDataFragment.setSynced(true);
                        showContents();

                    } else {
                        // synchronize list value contents
                        ServerSynchronizeTask serverTask =
                                BO_DeficiencyList.loadDeficiencyListBlueprints(
                                        this, this.db, new Handler(), null,
                                        this.deficiencyListID, atm);

                        atm.setupSynchronizationTask(
                                serverTask,
                                3,
                                getString(R.string.loading_wait),
                                2);
                    }
                    break;
                case 2:
                    showDeficiencyLists();
                    break;
                case 3:
                    // synchronization completed without errors
                    isDeficiencyListValuesSynchronized = true;

                    if(this.deficiencyDataFragment != null)
                        this.deficiencyDataFragment.setSynced(true);
                    showContents();
                    break;
                case 10:

                    Object result;

                    // The background load returns the containers, which are kept for later visits
                    // to the blueprints tab and shown now. A null result leaves the previous
                    // containers in place.
                    if((result = ((BackgroundTask)resultTask).getTaskResult()) != null) {

                        this.containers = (ArrayList<LocationContainerAdapter>) result;

                        this.refreshBlueprints(this.containers, this.browsingHistory, this.deficiencyListFilters, this.allowRegistartionCreation);
                    }

                    break;
                case 13:

                    if((result = ((BackgroundTask)resultTask).getTaskResult()) != null) {

                        // The status map from the background load goes to the data fragment's
                        // locations list; the blueprints are refreshed too if that tab is visible.
                        SparseArray deficiencyListMap = (SparseArray) result;
                        final boolean showUnsyncedDef = getIntent().getBooleanExtra(
                                "show_unsynced_def", false);

                        if (deficiencyDataFragment != null) {
                            deficiencyDataFragment.showLocationsList(
                                    isDeficiencyListValuesSynchronized, showUnsyncedDef,
                                    deficiencyListFilters,
                                    deficiencyListMap);
                        }

                        if(this.blueprintsFragment != null && this.actionBar.getSelectedNavigationIndex() == TAB_BLUEPRINTS) {
                            refreshBlueprints();
                        }
                    }

                    break;
            }

        } else {

            final AlertDialogFragment adf = AlertDialogFragment.newInfoInstance(
                    getString(R.string.error),
                    (getResources().getText(BO_ServerComm
                            .getServerCommStatusTextID((status == null ? 0 : status))).toString()));

            adf.show(getSupportFragmentManager(), DIALOG_SYNCHRONIZATION_ERROR);
        }

        this.applyFilter = false;
        this.invalidateOptionsMenu();
    }

    /**
     * Moves the pager to the chosen tab. Swiping stays off only on the data tab while the flat
     * deficiency list is shown.
     */
    public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction transaction) {

        // respond to tab clicks
        viewPager.setCurrentItem(tab.getPosition());

        boolean doswipe = !(tab.getPosition() == TAB_DEFICIENCY_DATA && type == DeficiencyList_Activity.TYPE_DEFICIENCIES_LIST);

        viewPager.setSwipeable(doswipe);

        this.invalidateOptionsMenu();
    }

    public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction transaction) { }

    public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction transaction) { }

    /**
     * Builds the three pager pages. Each getItem call creates a new fragment, stores it in the
     * matching activity field and returns it, so those fields always hold the most recently built
     * page of each kind. Every page gets the list id, field id, list position, sort order and
     * synced flag; the data and blueprint pages also receive the history and filters.
     */
    public class DeficiencyListActivityPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Three pages are always offered, even when a list has no charts tab.
         */
        private static final int FRAGMENT_COUNT = 3;

        public DeficiencyListActivityPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each getter goes through getItem, so every call builds a new fragment and also replaces
         * the matching activity field.
         */
        public DeficiencyDataFragment getDataFragment() {
            return (DeficiencyDataFragment) getItem(TAB_DEFICIENCY_DATA);
        }

        public DeficiencyBlueprintsFragment getBlueprintFragment() {
            return (DeficiencyBlueprintsFragment) getItem(TAB_BLUEPRINTS);
        }

        public DeficiencyChartsFragment getChartsFragment() {
            return (DeficiencyChartsFragment) getItem(TAB_CHARTS);
        }

        @Override
        public Fragment getItem(int position) {

            Bundle bundle = new Bundle();

            bundle.putInt("deficiencyListID",
                    DeficiencyList_Activity.this.deficiencyListID);
            bundle.putInt("deficiencyFieldID",
                    DeficiencyList_Activity.this.currentMetaFieldID);
            bundle.putInt("listPos",
                    DeficiencyList_Activity.this.currentPosition);

            int order = DeficiencyList_Activity.this.genericSettings.getInt("sort_order", 1);
            bundle.putInt("sortOrder", order);

            bundle.putBoolean("synced",
                    DeficiencyList_Activity.this.isDeficiencyListValuesSynchronized);

            ArrayList<LocationContainerAdapter> containers;

            switch(position) {
                case TAB_DEFICIENCY_DATA: // deficiency data
                    // get fragment instances containing arguments
                    bundle.putInt(DeficiencyList_Activity.EXTRA_TYPE, type);
                    bundle.putString("dk.brivelia.app.desktop.DeficiencyList_Activity.Title", DeficiencyList_Activity.this.deficiencyListTitle);
                    bundle.putParcelable("dk.brivelia.app.desktop.DeficiencyList_Activity.Dependency", dependencyCollection);
                    bundle.putParcelable(EXTRA_BROWSING_HISTORY, browsingHistory);
                    bundle.putParcelableArrayList("dk.brivelia.app.desktop.DeficiencyList_Activity.Filters", deficiencyListFilters);

                    deficiencyDataFragment = new DeficiencyDataFragment();
                    deficiencyDataFragment.setArguments(bundle);

                    return deficiencyDataFragment;
                case TAB_BLUEPRINTS: // blue prints

                    bundle.putBoolean("dk.brivelia.app.desktop.DeficiencyBlueprintsFragment.AllowAdd",
                            allowRegistartionCreation);

                    // The blueprint page loads the list's location containers on the calling
                    // thread while it is being built.
                    containers = BO_DeficiencyList.getLocationContainers(db, deficiencyListID);

                    bundle.putParcelableArrayList(
                            "dk.brivelia.app.desktop.DeficiencyBlueprintsFragment.Containers",
                            containers);

                    bundle.putParcelable(
                            "dk.brivelia.app.desktop.DeficiencyBlueprintsFragment.History",
                            browsingHistory);

                    bundle.putParcelableArrayList(
                            "dk.brivelia.app.desktop.DeficiencyBlueprintsFragment.Filters",
                            deficiencyListFilters);

                    blueprintsFragment = new DeficiencyBlueprintsFragment();
                    blueprintsFragment.setArguments(bundle);

                    return blueprintsFragment;

                case TAB_CHARTS:

                    chartsFragment = new DeficiencyChartsFragment();
                    chartsFragment.setArguments(bundle);

                    return chartsFragment;
            }

            // No page exists for other positions; with a count of 3, the pager only asks for
            // positions 0 to 2.
            return null;
        }

        @Override
        public int getCount() {
            return FRAGMENT_COUNT;
        }
    }
}
