/*
 * Shows one level of a deficiency list, either as location options or as deficiencies, chosen in
 * onStart by the type argument (3 or 4). onCreateView copies the arguments into fields, takes the
 * shared AsyncTaskManager from the host DeficiencyList_Activity and loads the DeficiencyList
 * entity. In the location view, values are first synchronized if needed, then an adapter is built
 * from the relevant field options and their status counts. A tap opens a new
 * DeficiencyList_Activity with a longer browsing history, and a long press starts a chain of file
 * size query, options dialog and file download, each run through the same task manager. For
 * deficiencies, the host pushes a cursor through swapCursor, and a tap opens Deficiency_Activity.
 */
package dk.brivelia.app.desktop.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dk.brivelia.app.desktop.DeficiencyList_Activity;
import dk.brivelia.app.desktop.Deficiency_Activity;
import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.adapters.BaseAdapterDeficiencyListLocation;
import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFieldList;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFieldList;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;
import dk.brivelia.app.desktop.entity.DeficiencyListLocationAdapter;
import dk.brivelia.app.desktop.entity.DependencyCollection;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.LocationHistory;
import dk.brivelia.general.LocationHistoryItem;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;
import dk.brivelia.general.view.listeners.RecyclerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DeficiencyDataFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * These keys are used both for this fragment's arguments and for the extras of the intents it
     * starts.
     */
    public static final String EXTRA_FILTERS = "dk.brivelia.app.desktop.DeficiencyList_Activity.Filters";
    public static final String EXTRA_TYPE = "dk.brivelia.app.desktop.DeficiencyList_Activity.Type";
    public static final String EXTRA_VALUES_SYCHRONIZED = "dk.brivelia.app.desktop.DeficiencyList_Activity.ValuesSynchronized";
    public static final String EXTRA_DEFLIST_ID = "dk.brivelia.app.desktop.DeficiencyList_Activity.DefListID";
    public static final String EXTRA_TITLE = "dk.brivelia.app.desktop.DeficiencyList_Activity.Title";
    public static final String EXTRA_BROWSING_HISTORY = "dk.brivelia.app.desktop.DeficiencyList_Activity.BrowsingHistory";
    public static final String EXTRA_DEPENDENCY = "dk.brivelia.app.desktop.DeficiencyList_Activity.Dependency";

    private static final String TAG = "DeficiencyDataFragment";
    private static final String DIALOG_DOWNLOAD_FILES_CONTEXT = "DialogDownloadPicturesOffline";
    private static final String DIALOG_DOWNLOAD_FILES_OPTIONS_CONTEXT = "DialogDownloadPicturesOfflineOptions";

    private Context context;
    private SQLiteDatabase db;
    private DesktopApp app;
    private ListView dataView;
    private TextView emptyMessage;
    private TextView filterName;
    private String server;
    private Integer deficiencyListID;
    private Integer deficiencyFieldID;
    private Integer deficiencyID;

    private Integer sortOrder;
    private Boolean synced;

    /**
     * The default is overwritten from the arguments in onCreateView.
     */
    private Integer type = 4;
    private String title;

    /**
     * This is the list position restored by swapCursor and showDeficienciesList; it is read from
     * the "listPos" argument.
     */
    private Integer listPosition = 0;
    private ArrayList<DeficiencyListFilter> filters;
    private LocationHistory browsingHistory = new LocationHistory();
    private DependencyCollection dependencyCollection;
    private AsyncTaskManager atm;
    private DeficiencyList deficiencyList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        context = getActivity();

        // activity preferences
        app = (DesktopApp) getActivity().getApplication();
        db = app.getReadableDatabase();
        // The host must be a DeficiencyList_Activity; its task manager is shared, and each sync
        // below starts only while it is idle.
        atm = ((DeficiencyList_Activity) getActivity()).getAtm();
        server = ConfigurationFragment.getServer(getActivity());
        // A key missing from the arguments gives 0 or false, not null.
        sortOrder = getArguments().getInt("sortOrder");
        synced = getArguments().getBoolean("synced");
        deficiencyListID = getArguments().getInt("deficiencyListID");
        deficiencyFieldID = getArguments().getInt("deficiencyFieldID");
        listPosition = getArguments().getInt("listPos");

        // parent activity fields
        type = getArguments().getInt(EXTRA_TYPE);
        title = getArguments().getString(EXTRA_TITLE);
        // This replaces the field initializer; if the argument is absent, browsingHistory becomes
        // null.
        browsingHistory = (LocationHistory) getArguments().getParcelable(EXTRA_BROWSING_HISTORY);
        dependencyCollection = (DependencyCollection) getArguments().getParcelable(EXTRA_DEPENDENCY);
        filters = getArguments().getParcelableArrayList(EXTRA_FILTERS);

        // This is loaded once; its list type feeds the value sync and it also feeds the status
        // counts.
        deficiencyList = (DeficiencyList) new DeficiencyList(db).get(deficiencyListID);

        View view = inflater.inflate(R.layout.deficiency_fragment_general_list, container, false);

        // prepare screenobjects
        dataView = (ListView) view.findViewById(R.id.listView);
        dataView.setTextFilterEnabled(true);
        dataView.setRecyclerListener(new RecyclerListener());

        emptyMessage = (TextView) view.findViewById(R.id.emptyMessage);
        filterName = (TextView) view.findViewById(R.id.filterName);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Values are read from the arguments, which setSynced keeps current, so a restart sees the
        // latest state; types other than 3 and 4 show nothing.
        int type = this.getArguments().getInt(EXTRA_TYPE);
        boolean isSynced = this.getArguments().getBoolean("synced");
        switch (type) {
            case 3: {
                // Passing null counts makes showLocationsList compute them itself.
                showLocationsList(isSynced, true, filters, null);
                break;
            }
            case 4: {
                showDeficienciesList(true, true, this.sortOrder);
                break;
            }
        }
    }

    public void setDeficiencyFieldID(Integer deficiencyFieldID) {
        this.deficiencyFieldID = deficiencyFieldID;

        // keep the value in the fragment arguments as well
        Bundle arguments = getArguments();
        // The value is mirrored into the arguments so that onStart and a recreated fragment see
        // the update; the fragment must have arguments.
        arguments.putInt("deficiencyFieldID", deficiencyFieldID);
    }

    public void setSynced(boolean synced) {
        this.synced = synced;

        // keep the value in the fragment arguments as well
        Bundle arguments = getArguments();
        arguments.putBoolean("synced", synced);
    }

    public void setFragmentListSelection(int selectionID) {
        this.listPosition = selectionID;

        // The position is stored first so that a later swapCursor or showDeficienciesList applies
        // it again.
        dataView.setSelection(selectionID);
        dataView.invalidate();
    }

    public int getFragmentListSelection() {
        // This is the first visible row, not the selected one, which suits passing back to
        // setFragmentListSelection.
        return dataView.getFirstVisiblePosition();
    }

    public Adapter getAdapter() {
        return dataView.getAdapter();
    }

    /**
     * Visibility follows the adapter count: with zero rows the list is hidden and the empty
     * message shown.
     */
    public void swapCursor(CursorAdapter cuiAdapter, ArrayList<DeficiencyListFilter> activeFilters) {
        if (isAdded()) {
            if (cuiAdapter.getCount() == 0) {
                dataView.setVisibility(View.GONE);
            } else {
                dataView.setVisibility(View.VISIBLE);
            }
            emptyMessage.setVisibility((cuiAdapter.getCount() > 0) ? View.GONE : View.VISIBLE);
            dataView.setAdapter(cuiAdapter);
            dataView.setOnItemClickListener(this);

            // A stored position of 0 needs no call, since a new adapter starts at the top.
            if (listPosition.intValue() > 0) {
                dataView.setSelection(listPosition);
            }

        }
        // The heading is updated even when the fragment is not added; showFilterHeading checks for
        // an activity itself.
        showFilterHeading(activeFilters);
    }

    private void showFilterHeading(ArrayList<DeficiencyListFilter> activeFilters) {
        if ((activeFilters != null) && (getActivity() != null) && (activeFilters.size() > 0)) {
            List<String> filterLabels = new LinkedList<String>();
            for (DeficiencyListFilter filter : activeFilters) {
                filterLabels.add(filter.getName());
            }
            filterName.setVisibility(View.VISIBLE);
            // For example, filters named "Open" and "Mine" produce the filter label, ": ", then
            // "Open, Mine".
            filterName.setText(getActivity().getString(R.string.deficiency_filter) + ": " + SQL.collectionToString(filterLabels, ", "));
        } else {
            filterName.setVisibility(View.GONE);
        }
    }

    public void showLocationsList(boolean synced, boolean closeOpenDialogs, ArrayList<DeficiencyListFilter> activeFilters, SparseArray<SparseIntArray> statusCounts) {

        // There are three outcomes: if unsynced, online and idle, a sync starts; if idle
        // otherwise, the list is built; if the task manager is busy, nothing happens.
        if (!synced && BO_ServerComm.isConnected(getActivity()) && !this.atm.isWorking()) {
            // values not synchronized yet, sync them from the server
            Handler handler = new Handler();
            // The sync task runs under id 1 in the shared manager, with a progress title.
            ServerSynchronizeTask syncTask = BO_DeficiencyList.synchronizeDeficiencyListValues(getActivity(), server, db, handler, null, deficiencyListID, deficiencyList.getListType(), null, true, this.atm);
            atm.setupSynchronizationTask(syncTask, 1, getString(R.string.deficiency_value_sync_progress_title));
        } else if (!this.atm.isWorking()) {
            // get the active filter from the shared preferences
            SharedPreferences preferences = getActivity().getSharedPreferences("DeficiencyListGenericPreferences", Context.MODE_APPEND);

            // is the filter default one (fe. single filter entity and owned by current worker)?
            if ((activeFilters != null) && (activeFilters.size() == 1)) {
                DeficiencyListFilter filter = activeFilters.get(0);
                // An empty stored string means the user has saved no filters.
                boolean filtersActive = preferences.getString("PreferenceActivesFilters", "").length() != 0;
                // A lone filter of predefined type 9 that covers only items owned by the current
                // worker, with no stored filters, counts as the default; it is removed so no
                // heading shows and counts are unfiltered.
                if (!filtersActive && (filter.getPredefinedType() == 9) && filter.getIncludeOwnedByMe() && !filter.getIncludeOwnedBy2ndLevel() && !filter.getIncludeOwnedBy3rdLevel()) {
                    activeFilters.clear();
                }
            }
            // update name of active filter view
            showFilterHeading(activeFilters);

            DeficiencyList_Activity activity = (DeficiencyList_Activity) getActivity();

            // determine if there are unsynched deficiencies
            Cursor uds = TB_Deficiency.getUnsyncedDeficiencies(db, deficiencyListID);
            // moveToFirst is true only if at least one unsynced deficiency exists; the cursor is
            // closed at once because only that fact is needed.
            boolean unsyncedDeficienciesPresent = uds.moveToFirst();
            uds.close();

            // get all possible options for the given deficiency field and keep only the relevant ones
            ArrayList<DeficiencyListLocationAdapter> relevantOpts = BO_DeficiencyList.filterConditionalListOptions(TB_DeficiencyListFieldList.getMetaOptions(this.context, db, String.valueOf(deficiencyFieldID), unsyncedDeficienciesPresent), browsingHistory, deficiencyFieldID, dependencyCollection);

            // The list shows only for zero options or for more than one that is not the special
            // pair. For example, 1 option, or 2 options whose first has server id -3, goes to the
            // outer else; 0 options goes to the inner else; 3 options builds the list.
            if ((relevantOpts.size() != 1) && !((relevantOpts.size() == 2) && (relevantOpts.get(0).getMetaOptionServerID() == -3))) {
                if (relevantOpts.size() > 0) {
                    // count the deficiencies per status if not given
                    if (statusCounts == null) {
                        // get the list of all deficiency-ids based on the current browsing-filters
                        ArrayList<String> defs = BO_DeficiencyList.getFilteredDeficienciesIDs(db, deficiencyListID, browsingHistory, 1);
                        // For example, ids ["4","9"] become "4,9" for the count query.
                        String defIDs = SQL.collectionToString(defs, ",");
                        statusCounts = TB_Deficiency.getStatusCountMap(db, browsingHistory, deficiencyList, deficiencyFieldID, defIDs, activeFilters);
                    }

                    emptyMessage.setVisibility(View.GONE);
                    dataView.setVisibility(View.VISIBLE);

                    // The adapter also receives this fragment, the browsing history and the
                    // counts, so each row can show per-status numbers.
                    BaseAdapterDeficiencyListLocation custad = new BaseAdapterDeficiencyListLocation(this.context, db, this, browsingHistory, relevantOpts, statusCounts, deficiencyListID, deficiencyFieldID);

                    dataView.setAdapter(custad);

                    // A long press on a row opens the file download menu in onItemLongClick.
                    dataView.setOnItemLongClickListener(this);

                    // This replaces the fragment-level click handler that swapCursor and
                    // showDeficienciesList install.
                    dataView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent intent = new Intent(view.getContext(), DeficiencyList_Activity.class);
                            BaseAdapterDeficiencyListLocation adapter = (BaseAdapterDeficiencyListLocation) parent.getAdapter();
                            DeficiencyListLocationAdapter selectedItem = (DeficiencyListLocationAdapter) adapter.getItem(position);

                            String systemName = selectedItem.getMetaFieldSystemName();
                            // The history is cloned so that adding the next level does not change
                            // this fragment's own history.
                            LocationHistory newBrowsingHistory = (LocationHistory) browsingHistory.clone();

                            intent.putExtra("def_title", title);

                            // Id -1 opens the deficiency list for the current level, and id -3
                            // opens the unsynced deficiencies. Any other id is a field-list record
                            // that becomes the next location level, with type 2.
                            if (id == -1L) {
                                intent.putExtra(DeficiencyDataFragment.EXTRA_TYPE, 4);
                                intent.putExtra(DeficiencyDataFragment.EXTRA_VALUES_SYCHRONIZED, synced);
                            }
                            // unsynced deficiencies
                            else if (id == -3L) {
                                intent.putExtra(DeficiencyDataFragment.EXTRA_TYPE, 4);
                                intent.putExtra("show_unsynced_def", true);
                            } else {
                                intent.putExtra(DeficiencyDataFragment.EXTRA_TYPE, 2);
                                intent.putExtra(DeficiencyDataFragment.EXTRA_VALUES_SYCHRONIZED, synced);

                                int recordID = (int) id;
                                newBrowsingHistory.add(new LocationHistoryItem(deficiencyFieldID, recordID, systemName));

                                // The child screen's title is the text of the chosen field-list
                                // record.
                                DeficiencyListFieldList locationField = (DeficiencyListFieldList) new DeficiencyListFieldList(db).get(recordID);
                                intent.putExtra("title", locationField.getText());
                            }

                            intent.putExtra(DeficiencyDataFragment.EXTRA_DEFLIST_ID, deficiencyListID);
                            intent.putParcelableArrayListExtra(DeficiencyDataFragment.EXTRA_BROWSING_HISTORY, newBrowsingHistory);
                            startActivity(intent);
                        }

                    });
                } else {
                    // we are already at the bottom of the hierarchy so skip to the deficiency list
                    activity.showDeficienciesList(true, closeOpenDialogs);
                }
            } else {
                // we are already at the bottom of the hierarchy so skip to the deficiency list
                ((DeficiencyList_Activity) context).showDeficienciesList(true, closeOpenDialogs);
            }
        }
    }

    public void showDeficienciesList(boolean synced, boolean resetScroll, int sortOrder) {
        // force update of options menu
        getActivity().invalidateOptionsMenu();

        // The list content itself comes from the host through swapCursor; here only the position,
        // click handler and options menu are refreshed.
        dataView.setSelection(this.listPosition);
        dataView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        TextView textView = (TextView) view.findViewById(R.id.GeneralListItem_Id);
        Intent intent = new Intent(view.getContext(), Deficiency_Activity.class);
        // The deficiency id is read from a hidden text view in the row; non-numeric text throws
        // NumberFormatException.
        int dID = Integer.parseInt(textView.getText().toString());

        // store all information about deficiency in extras of an intent that will
        // start Deficiency_Activity
        intent.putExtra("deficiencyID", dID);
        intent.putExtra("deficiencyListID", deficiencyListID);
        intent.putExtra("app_title", this.getString(R.string.title_registration));
        intent.putParcelableArrayListExtra("history", browsingHistory);

        intent.putExtra("orientation", view.getResources().getConfiguration().orientation);
        startActivity(intent);
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {

        View div = view.findViewById(R.id.GeneralListItem_MetaOptionValue);
        // The option id is read from a text view in the row; returning true consumes the press, so
        // no click follows.
        int deficiencyFieldOptionID = Integer.parseInt(((TextView) div).getText().toString());

        this.presentContextAction(deficiencyFieldOptionID);

        return true;
    }

    public void presentContextAction(final int activatedOptionID) {
        AlertDialogFragment dialog = AlertDialogFragment.newContextDialogInstance(R.array.array_files_download_menu, new ResultReceiver(null) {

            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                // Only menu index 0 has an action; a missing index gives -1 and does nothing.
                int selectedOptionIdx = resultData.getInt("index", -1);

                // fetch the size of the files related to the selected option
                if (selectedOptionIdx == 0) {
                    if (BO_ServerComm.isConnected(getActivity()) && !atm.isWorking()) {
                        // This path is the browsing history plus the current field mapped to the
                        // pressed option. For example, history {5:12} with field 8 and option 30
                        // gives {5:12, 8:30}.
                        HashMap<Integer, Integer> metaPath = browsingHistory.toHash();
                        metaPath.put(deficiencyFieldID, activatedOptionID);
                        final HashMap<String, Object> jsonProcessorData = new HashMap<String, Object>();
                        // The task fills jsonProcessorData, and the finish runnable passes that
                        // same map to showDownloadOptions.
                        ServerSynchronizeTask syncTask = BO_DeficiencyList.synchronizeDeficiencyListGetFilesSize(getActivity(), server, db, new Handler(), jsonProcessorData, deficiencyListID, metaPath, new SynchronizeFinishRunnable() {
                            @Override
                            public void run() {
                                showDownloadOptions(jsonProcessorData);
                            }
                        });

                        atm.setupSynchronizationTask(syncTask, 16, getString(R.string.deficiency_value_sync_progress_title));
                    }
                }
            }
        });

        FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();

        // An existing dialog under this tag is reused and shown only if it is neither added nor
        // visible; the new instance is then left unused.
        if (fragmentManager.findFragmentByTag(DIALOG_DOWNLOAD_FILES_CONTEXT) != null) {
            DialogFragment currentFragment = (DialogFragment) fragmentManager.findFragmentByTag(DIALOG_DOWNLOAD_FILES_CONTEXT);
            if (currentFragment != null && !currentFragment.isAdded() && !currentFragment.isVisible()) {
                currentFragment.show(fragmentManager, DIALOG_DOWNLOAD_FILES_CONTEXT);
            }
        } else {
            dialog.setTitle(getString(R.string.list_action_choose)).setDialogCancelable(false).show(fragmentManager, DIALOG_DOWNLOAD_FILES_CONTEXT);
        }
    }

    private void showDownloadOptions(final HashMap<String, Object> jsonProcessorData) {

        String option1Label;
        String option2Label;
        String noneSelectedLabel = "0";

        // Sizes arrive as strings; a missing or non-numeric value makes Long.valueOf throw
        // NumberFormatException, and both labels fall back to "0".
        String fullResSize = (String) jsonProcessorData.get("TotalSize_HiRes");
        String lowResSize = (String) jsonProcessorData.get("TotalSize_LowRes");

        try {
            option1Label = this.getResources().getString(R.string.files_download_fullres,
                    HelperFunc.formatSize(Long.valueOf(fullResSize)));

            option2Label = this.getResources().getString(R.string.files_download_lowres,
                    HelperFunc.formatSize(Long.valueOf(lowResSize)));
        } catch (NumberFormatException e) {
            e.printStackTrace();

            option1Label = noneSelectedLabel;
            option2Label = noneSelectedLabel;
        }

        // Index 0 is the full-resolution option and 1 the low-resolution one; the chosen index is
        // passed on to the download task.
        String[] options = new String[]{option1Label, option2Label};

        AlertDialogFragment newFragmentInstance = AlertDialogFragment.newContextOptionsDialogInstance(this.getString(R.string.list_action_choose), options, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                int selectedOptionIdx = resultData.getInt("index", -1);

                if (BO_ServerComm.isConnected(getActivity()) && !atm.isWorking()) {
                    // The same jsonProcessorData from the size query is passed to the download, so
                    // both steps refer to the same file set.
                    ServerSynchronizeTask syncTask = BO_DeficiencyList.synchronizeDeficiencyListGetFilesData(getActivity(), server, db, new Handler(), selectedOptionIdx, jsonProcessorData, deficiencyListID, atm, null);
                    atm.setupSynchronizationTask(syncTask, 17, getString(R.string.loading_wait), 2);
                }
            }
        });

        // Unlike the context menu, this dialog is shown without checking for an existing one under
        // its tag.
        newFragmentInstance.show(getActivity().getSupportFragmentManager(), DIALOG_DOWNLOAD_FILES_OPTIONS_CONTEXT);
    }

}
