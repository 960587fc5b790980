/*
 * Shows the stored filters of one deficiency list as a multi-choice list and returns the chosen
 * ones to the caller as a parcelable list under EXTRA_FILTERS when the user leaves with back or
 * home. The starting selection is read from a JSON string cached in shared preferences. When the
 * intent asks for it, a predefined active-marker filter is added at position 1. A filter whose
 * predefined type is 0 clears every choice and closes the screen at once. User-defined filters,
 * which have a negative predefined type, can be edited in a details screen, after which the list
 * is reloaded from the database, or deleted through a server synchronization whose finish callback
 * removes them locally.
 */
package dk.brivelia.app.desktop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import dk.brivelia.app.desktop.adapters.BaseAdapterDeficiencyFilter;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilter;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.util.ArrayList;
import java.util.List;

public class DeficiencyListFilters_Activity extends BaseActivity implements AdapterView.OnItemClickListener, 
                                                                            AdapterView.OnItemLongClickListener,
                                                                            OnTaskCompleteListener {

    public static final String EXTRA_DEFICIENCYLIST_ID = "deficiencyListID";
    public static final String EXTRA_FILTERS = "deficiencyFilter";
    
    private static final String TAG = "DeficiecyFilters_Activity"; 
    
    private DesktopApp app;
    private SQLiteDatabase db;

    private ListView listView;
    /**
     * Read from the intent extra "activeMarker". It decides whether the predefined marker filter
     * is shown at all, while useActiveMarkerFilter decides whether it starts out selected.
     */
    private Boolean includeActiveMarkerFilter;
    private Boolean useActiveMarkerFilter;
    /**
     * Kept in a field so the same instance can be put back at index 1 after the filters are
     * reloaded in onActivityResult.
     */
    private DeficiencyListFilter activeMarker;

    /**
     * Positions in this list are the adapter positions that onItemClick and showContextFragment
     * index into.
     */
    private List<DeficiencyListFilter> filters;
    /**
     * Entries are matched to filters with contains and indexOf, that is by equals, so they can be
     * separate instances, for example ones parsed from the cached JSON.
     */
    private ArrayList<DeficiencyListFilter> selectedFilters;
    private int deficiencyListID;
    private Integer userRole;
    private String server;
    
    private AsyncTaskManager atm;
    
    private ResultReceiver receiver;

    private static final int ACTIVITY_EDIT_FILTER = 1;

    private static final int CONTEXT_FILTER_EDIT = 0;
    private static final int CONTEXT_FILTER_DELETE = 1;

    private static final String DIALOG_FILTER_CONTEXT = "ContextDialogFilter";
    private static final String DIALOG_SYNCHRONIZATION_ERROR = "DialogSyncError";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deficiency_filters);
        
        // Falls back to 0 when the caller passes no list ID.
        deficiencyListID = getIntent().getIntExtra(EXTRA_DEFICIENCYLIST_ID, 0);
        // Passed on unchanged to the details screen in editFilter.
        userRole = getIntent().getIntExtra("userRole", 1);
        includeActiveMarkerFilter = getIntent().getBooleanExtra("activeMarker", false);
        useActiveMarkerFilter = getIntent().getBooleanExtra("useActiveMarker", false);

        app = (DesktopApp) getApplication();
        db = app.getReadableDatabase();

        atm = new AsyncTaskManager(this, this.getSupportFragmentManager(), this);
        // Picks up a task kept by onRetainCustomNonConfigurationInstance, so a delete that is
        // still running survives a rotation.
        atm.handleRetainedTask(getLastCustomNonConfigurationInstance());

        server = ConfigurationFragment.getServer(this);
        // Must run before getCachedFilterResults, which flags the matching entries of this list as
        // active.
        filters = TB_DeficiencyListFilter.getFilters(this, db, deficiencyListID);
        selectedFilters = new ArrayList<DeficiencyListFilter>();
        getCachedFilterResults();

        // Add the predefined active marker filter when requested
        if(includeActiveMarkerFilter){
            activeMarker = DeficiencyListFilter.newPredefinedFilter(8, getString(R.string.blueprint_dropdown_active));
            activeMarker.setActive(useActiveMarkerFilter);
            // Inserting at index 1 needs the loaded list to hold at least one entry; with an empty
            // list the List.add contract throws IndexOutOfBoundsException.
            filters.add(1, activeMarker);
            if(useActiveMarkerFilter){
                selectedFilters.add(activeMarker);
            }
        }
        	
        // With a null handler, onReceiveResult runs on the thread that sends the result. The
        // adapter uses it to pass a row's "position", which opens the same dialog as a long press.
        receiver = new ResultReceiver(null) {
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                
                int position = resultData.getInt("position");
                showContextFragment(position);
                
            }
        };
        
        BaseAdapterDeficiencyFilter filtersList = new BaseAdapterDeficiencyFilter(this, filters, receiver);

        listView = (ListView) findViewById(R.id.ListView_DeficiencyFilters);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setAdapter(filtersList);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        registerForContextMenu(listView);
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.deficiency_filters_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HelperFunc.logFirebaseAnalyticsEvent(this, TAG, item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item.getItemId()));
        if (item.getItemId() == R.id.add_filter) {
            // A null filter means a new filter, so the details screen gets no FilterID.
            editFilter(null);
            return true;
        }
        else if(item.getItemId() == android.R.id.home) {
            // The result is set before finish so that the caller receives it.
            sendFilterResults();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        sendFilterResults();
        super.onBackPressed();
    }

    private void sendFilterResults() {
        // Keeps only selections that equal an entry of filters, drops duplicates and uses the
        // instance from filters. For example, selected [A, X, A] with filters [A, B] gives [A].
        ArrayList<DeficiencyListFilter> selectedFiltersForDeficiencyList = new ArrayList<DeficiencyListFilter>();
        for (DeficiencyListFilter filter : selectedFilters) {
            if(!filters.contains(filter) || selectedFiltersForDeficiencyList.contains(filter))
                continue; // Skip filters not in the list, and ones already added
            selectedFiltersForDeficiencyList.add(filters.get(filters.indexOf(filter)));
        }
        // Reuses the launching intent, so any extras the caller passed in are returned along with
        // the filters.
        Intent returnIntent = getIntent();
        returnIntent.putParcelableArrayListExtra(EXTRA_FILTERS, selectedFiltersForDeficiencyList);
        setResult(RESULT_OK, returnIntent);
    }

    private void getCachedFilterResults() {
        // Restores the cached selection: selectedFilters is replaced outright, each cached filter
        // that is also in the list flags that entry active, and it takes the entry's current name.
        // Cached filters missing from the list stay selected but are dropped later by
        // sendFilterResults.
        SharedPreferences pref = getSharedPreferences("DeficiencyListGenericPreferences", Context.MODE_APPEND);
        if(pref.contains("PreferenceActivesFilters")) {
            String filtersJSON = pref.getString("PreferenceActivesFilters", "");
            selectedFilters = DeficiencyListFilter.fromJsonArray(filtersJSON);
            for (DeficiencyListFilter filter : selectedFilters) {
                if(!filters.contains(filter))
                    continue;
                filters.get(filters.indexOf(filter)).setActive(true);
                filter.setName(filters.get(filters.indexOf(filter)).getName());
            }
        }
    }

    // Keeps the running task across configuration changes
    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        return atm.retainTask();
    } 
    
    @Override
    public void onTaskComplete(Object result) {
    	
        Task task = (Task) result;
        Integer serverStatus = task.getTaskStatus();
        
        // The dialog is shown only when the task reports no status, and its text is then looked up
        // for status code 0.
        if (serverStatus == null) {
            AlertDialogFragment.newInfoInstance(getString(R.string.error), getResources().getText(BO_ServerComm.getServerCommStatusTextID(serverStatus == null ? 0 : serverStatus)).toString())
                    .show(getSupportFragmentManager(), DIALOG_SYNCHRONIZATION_ERROR);
        }
    }

    
    private void clearChoices() {
        if(selectedFilters != null)
            selectedFilters.clear();
        if(filters != null) {
            for (DeficiencyListFilter filter : filters) {
                filter.setActive(false);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The checkbox is set by hand at the end, so the tapped row shows the new state before the
        // adapter redraws.
        CheckBox cb = (CheckBox) view.findViewById(R.id.FilterListItem_CheckBox);
        DeficiencyListFilter f = filters.get(position);

        // Predefined type 0 acts as "show all": the selection is cleared and an empty list is
        // returned at once. The cached preference is not touched on this path.
        if(f.getPredefinedType() == 0) {
            clearChoices();
            Intent returnIntent = getIntent();
            returnIntent.putParcelableArrayListExtra(EXTRA_FILTERS, selectedFilters);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
        else {
            // Toggles the filter in and out of the selection, and the active flag then mirrors the
            // result.
            if(selectedFilters.contains(f)) {
                selectedFilters.remove(f);
            }
            else {
                selectedFilters.add(f);
            }
            filters.get(position).setActive(selectedFilters.contains(f));
            // Once the last selection is removed, the cached selection is deleted so the next
            // visit starts empty. Nothing is written to the cache here otherwise.
            if(selectedFilters.size() == 0) {
                SharedPreferences prefs = getSharedPreferences("DeficiencyListGenericPreferences", Context.MODE_APPEND);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("PreferenceActivesFilters");
                editor.commit();
            }
        }
        cb.setChecked(selectedFilters.contains(f));
        ((BaseAdapterDeficiencyFilter)listView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog only appears for user-defined filters. The long press is still consumed, so
        // no item click follows it.
        showContextFragment(position);

        return true;
    }
    
    private void showContextFragment(int position) {
        final DeficiencyListFilter filter = filters.get(position);

        // Only filters with a negative predefined type get the edit/delete menu; predefined
        // filters open nothing.
        if(filter.getPredefinedType() < 0) {
            AlertDialogFragment.newContextDialogInstance(R.array.array_filter_list_context_menu, new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {

                    // Falls back to -1 when no index is sent, which matches neither case and does
                    // nothing.
                    int selected = resultData.getInt("index", -1);

                    switch (selected){
                        case CONTEXT_FILTER_EDIT:
                            editFilter(filter);
                            break;
                        case CONTEXT_FILTER_DELETE:
                            deleteFilter(filter);
                            break;
                    } 
                }
            }).setTitle(filter.getName()).setDialogCancelable(false)
                    .show(getSupportFragmentManager(), DIALOG_FILTER_CONTEXT);
        }
    }

    private void editFilter(DeficiencyListFilter filter) {
        Intent i = new Intent(this, DeficiencyListFilterDetails_Activity.class);

        if(filter != null){
            i.putExtra("FilterID", filter.getID());
        }

        i.putExtra("DeflistID", deficiencyListID);
        i.putExtra("userRole", userRole);
        // The result comes back to onActivityResult under ACTIVITY_EDIT_FILTER.
        startActivityForResult(i, ACTIVITY_EDIT_FILTER);
    }

    private void deleteFilter(final DeficiencyListFilter filter) {

        // Handed to the delete synchronization as its finish callback. It removes the filter by
        // equals and rebuilds the adapter.
        final SynchronizeFinishRunnable runnable = new SynchronizeFinishRunnable() {
            public void run() {
                filters.remove(filter);
                reloadList();
            };
        };

        // Check for internet connection
        if(BO_ServerComm.isConnected(this)) {

            atm.setupSynchronizationTask(BO_DeficiencyList.synchronizeDeficiencyListFilterDelete(this, server, db, new Handler(), filter, runnable),
                    Integer.valueOf(12), getString(R.string.loading_wait));
        }
        else {
            Toast.makeText(DeficiencyListFilters_Activity.this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(resultCode == RESULT_OK) {
            if(requestCode == ACTIVITY_EDIT_FILTER) {
                // Recorded before getCachedFilterResults replaces selectedFilters, so that a
                // selected active marker, which is never cached, can be added back.
                boolean markerSelected = includeActiveMarkerFilter && selectedFilters.contains(activeMarker);
                // Reloading from the database picks up filters that were created or changed in the
                // details screen.
                filters = TB_DeficiencyListFilter.getFilters(this, db, deficiencyListID);
                getCachedFilterResults();
                if(includeActiveMarkerFilter) {
                    filters.add(1, activeMarker);
                    if(markerSelected && !selectedFilters.contains(activeMarker))
                        selectedFilters.add(activeMarker);
                }
                reloadList();
            }
        }
    }

    private void reloadList() {
        // A new adapter is needed because filters may now be a different list object than the one
        // the old adapter holds.
        BaseAdapterDeficiencyFilter filtersList = new BaseAdapterDeficiencyFilter(this, filters, receiver);
        listView.setAdapter(filtersList);
    }
}
