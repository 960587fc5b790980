/*
 * Lets the user edit one deficiency-list filter: it builds an option list for each field of the
 * list, shows the fields with a filter-name row first, and opens a dialog per field whose result
 * replaces that field's filter items. onCreate loads the list, the user's date settings and, when
 * a filter ID is passed, the stored filter; getData then fills fields, fieldOptions and
 * filterItems, and only after that is the adapter built on them. Saving from the menu either
 * starts a server synchronization, whose outcome arrives in onTaskComplete, or, offline, rewrites
 * the stored filter items locally and closes.
 */
package dk.brivelia.app.desktop;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import dk.brivelia.app.desktop.adapters.BaseAdapterDeficiencyFilterFields;
import dk.brivelia.app.desktop.database.TB_DeficiencyEnterprise;
import dk.brivelia.app.desktop.database.TB_DeficiencyGroup;
import dk.brivelia.app.desktop.database.TB_DeficiencyListField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilter;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilterItem;
import dk.brivelia.app.desktop.database.TB_User;
import dk.brivelia.app.desktop.database.entity.DeficiencyEnterprise;
import dk.brivelia.app.desktop.database.entity.DeficiencyGroup;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.database.entity.DeficiencyListField;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFieldList;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilterItem;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.fragments.DeficiencyFilterDialogFragment;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.view.listeners.RecyclerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Takes care of configuring the chosen filter fields, then syncs changes to server
 */
public class DeficiencyListFilterDetails_Activity extends BaseActivity implements AdapterView.OnItemClickListener, OnTaskCompleteListener {

    /**
     * Sent as the event source with each menu selection in onOptionsItemSelected; its text differs
     * from the class name.
     */
    private static final String TAG = "DeficiencyFilterEditor_Activity";

    /**
     * Fragment tag for the per-field filter dialog shown in onItemClick.
     */
    private static final String DIALOG_FILTER_EDIT = "DialogFilterEdit";
    /**
     * Fragment tag for the error dialog shown when synchronization ends with an unhandled status.
     */
    private static final String DIALOG_SYNCHRONIZATION_ERROR = "DialogSyncError";

    /**
     * Only used as the saved-state key for the filter name, so an edited name survives recreation.
     */
    public static final String EXTRA_NAME = "Name";
    public final static String EXTRA_DEFICIENCYLIST_ID = "DeflistID";
    /**
     * When this extra is absent, filterID stays -1 and the screen treats the filter as new.
     */
    public static final String EXTRA_FILTER_ID = "FilterID";

    /**
     * Option ID of the "All" entry that getData inserts at index 0 of checkable, date and locally
     * built option lists.
     */
    public static final int CHECKABLE_DIALOG_ALL_ID = -1;

    private DesktopApp app;
    private SQLiteDatabase db;
    private AsyncTaskManager atm;
    private ListView mainListView;

    private String server;
    /**
     * Row order of the list view: index 0 is the local name row, so onItemClick can index it
     * directly by position.
     */
    private List<DeficiencyListField> fields;
    private HashMap<Integer, List<DeficiencyListFilterItem>> filterItems;
    /**
     * Option lists keyed by field ID; getData replaces or extends the ones returned from the
     * database.
     */
    private HashMap<Integer, List<DeficiencyListFieldList>> fieldOptions;
    /**
     * Null for a new filter until saveFilter creates one with ID -1.
     */
    private DeficiencyListFilter filter;
    private String filterName;
    private int deficiencyListID;
    private DeficiencyList deficiencyList;
    private int filterID;
    private String userDateFormat;
    private Boolean userUseAmPm;
    private Integer userRole;

    /**
     * Order matters: the filter and user settings must be read before getData, and getData must
     * finish before the adapter receives fields and filterItems.
     */
    @Override
    protected void onCreate(Bundle savestate) {
        super.onCreate(savestate);
        setContentView(R.layout.deficiency_filter_edit);

        app = (DesktopApp) getApplication();
        db = app.getReadableDatabase();
        server = ConfigurationFragment.getServer(this);

        //  AsyncTaskManager setup
        atm = new AsyncTaskManager(this, getSupportFragmentManager(),this);
        // A synchronization task kept across a configuration change is handed back to the manager
        // so its progress and completion are not lost.
        Object task = getLastCustomNonConfigurationInstance();
        atm.handleRetainedTask(task);

        // Defaults to 0 when the extra is missing; that ID is still used to load the list and its
        // fields.
        deficiencyListID = getIntent().getIntExtra(EXTRA_DEFICIENCYLIST_ID,0);
        filterID = getIntent().getIntExtra(EXTRA_FILTER_ID,-1);
        deficiencyList = (DeficiencyList) new DeficiencyList(db).get(deficiencyListID);

        TB_User user = app.getApplicationUser();
        userDateFormat = (String)user.getValue(TB_User.COL_DATEFORMAT);
        userUseAmPm = (Boolean)user.getValue(TB_User.COL_USE_AM_PM);
        // The role comes from the intent rather than the user record, defaulting to 1; getData
        // passes it on when fetching the fields.
        userRole = getIntent().getIntExtra("userRole",1);

        // An existing filter supplies the initial name and the title; a new one gets a generic
        // title.
        if(filterID != -1){
            filter = (DeficiencyListFilter) new DeficiencyListFilter(db).get(filterID);
            filterName = filter.getName();
            getSupportActionBar().setTitle(filter.getName());
        }else{
            getSupportActionBar().setTitle(R.string.deficiency_filter_new);
        }

        getData();

        // A saved name overrides the stored filter name, so an edit made before rotation is kept.
        if (savestate != null) {
            filterName = savestate.getString(EXTRA_NAME);
        }

        // Fallback name from the filter count: a list that already has 2 filters gives the
        // localized filter word plus " 3".
        if (filterName == null) {
            int id = TB_DeficiencyListFilter.getFiltersCount(app.getReadableDatabase(), deficiencyListID) + 1;
            filterName = getString(R.string.deficiency_filter)+" "+id;
        }

        // Created with a null Handler, so onReceiveResult runs on whatever thread calls send; the
        // adapter uses it to report edits to the name row.
        ResultReceiver filterNameReceiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode,resultData);
                // Expects the new name under the key "name".
                String name = resultData.getCharSequence("name").toString();
                filterName = name;
            }
        };

        BaseAdapterDeficiencyFilterFields baseAdapterDeficiencyFilterFieldsAdapter = new BaseAdapterDeficiencyFilterFields(this,db,filterName,fields,filterItems,filterNameReceiver);
        mainListView = (ListView) findViewById(R.id.DeficiencyFilterEditor_Fields);
        // The shared recycler listener is attached before the adapter so every recycled row passes
        // through it.
        mainListView.setRecyclerListener(new RecyclerListener());
        mainListView.setAdapter(baseAdapterDeficiencyFilterFieldsAdapter);
        // Row taps go to onItemClick, which opens the filter dialog for that field.
        mainListView.setOnItemClickListener(this);
    }

    /**
     * Adds the save and cancel actions handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflate = getMenuInflater();
        menuInflate.inflate(R.menu.deficiency_filter_details_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Log selected menu item in Firebase
        String title = item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item.getItemId());
        // The title falls back to the numeric item ID when the item has no title, so the event
        // always has a label.
        HelperFunc.logFirebaseAnalyticsEvent(this, TAG, title);

        int id = item.getItemId();

        if (id == R.id.save_filter) {
            // Saves with the name currently held, whether it came from the stored filter, saved
            // state, the fallback or the name row.
            saveFilter(filterName);
            return true;
        }

        if (id == R.id.cancel_filter) {
            // Cancel returns the launching intent unchanged with RESULT_CANCELED and writes
            // nothing.
            setResult(Activity.RESULT_CANCELED,getIntent());
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savestate) {
        savestate.putString(EXTRA_NAME, filterName);
        super.onSaveInstanceState(savestate);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns the running task so onCreate can pass it to handleRetainedTask after recreation.
        return atm.retainTask();
    }

    // Internal methods
    private void getData() {
        // Loads the fields and their fetched options in one call; the other arguments narrow which
        // fields apply to this user and list.
        Pair<List<DeficiencyListField>, HashMap<Integer, List<DeficiencyListFieldList>>> fieldData = TB_DeficiencyListField.getFieldListCollection(db,deficiencyListID,userRole, deficiencyList.isWorkflow(),1);
        fields = fieldData.first;
        fieldOptions = fieldData.second;

        for (DeficiencyListField field : fields) {
            List<DeficiencyListFieldList> list = new ArrayList<>();

            // True when this method builds the field's options locally, in which case they replace
            // the fetched list under the field ID.
            boolean handled = false;

            if (field.isSystem()) {
                handled = true;

                // System types without a case reach default, which clears handled so the fetched
                // options stay in use.
                switch (field.getSystemType()) {
                    // Option IDs are awaiting 1, completed 0, approved 3 and rejected 2, plus
                    // draft 4 only for new capture lists.
                    case 0 :    //  Status
                        list.add(DeficiencyListFieldList.newLocalOption(1,getString(R.string.deficiencylist_status_awaiting_text)));
                        list.add(DeficiencyListFieldList.newLocalOption(0,getString(R.string.deficiencylist_status_completed_text)));
                        list.add(DeficiencyListFieldList.newLocalOption(3,getString(R.string.deficiencylist_status_approved_text)));
                        list.add(DeficiencyListFieldList.newLocalOption(2,getString(R.string.deficiencylist_status_rejected_text)));
                        if(deficiencyList.isNewCaptureList()){
                            list.add(DeficiencyListFieldList.newLocalOption(4,getString(R.string.deficiencylist_status_draft_text)));
                        }

                        break;

                    // Builds the same status options as system type 0.
                    case 23 :
                        list.add(DeficiencyListFieldList.newLocalOption(1,getString(R.string.deficiencylist_status_awaiting_text)));
                        list.add(DeficiencyListFieldList.newLocalOption(0,getString(R.string.deficiencylist_status_completed_text)));
                        list.add(DeficiencyListFieldList.newLocalOption(3,getString(R.string.deficiencylist_status_approved_text)));
                        list.add(DeficiencyListFieldList.newLocalOption(2,getString(R.string.deficiencylist_status_rejected_text)));
                        if(deficiencyList.isNewCaptureList()){
                            list.add(DeficiencyListFieldList.newLocalOption(4,getString(R.string.deficiencylist_status_draft_text)));
                        }
                        break;

                    case 3 :    // Enterprises
                        List<DeficiencyEnterprise> enterprises = TB_DeficiencyEnterprise.getEnterpriseData(db,deficiencyListID,false);
                        for(DeficiencyEnterprise e : enterprises){
                            list.add(DeficiencyListFieldList.newLocalOption(e.getID(),e.getEnterprise()));
                        }
                        break;

                    case 17 :   // Groups
                        List<DeficiencyGroup> groups = TB_DeficiencyGroup.getGroupsData(db, deficiencyListID);
                        for (DeficiencyGroup g : groups) {
                            list.add(DeficiencyListFieldList.newLocalOption(g.getID(), g.getName()));
                        }
                        break;


                    case 19 :   // Trades
                        List<DeficiencyGroup> tradeGroups = TB_DeficiencyGroup.getTradesData(db, deficiencyListID, null);

                        for (DeficiencyGroup tg : tradeGroups) {
                            list.add(DeficiencyListFieldList.newLocalOption(tg.getID(), tg.getName()));
                        }

                        break;

                    // Options are the advisors group first, then all groups, then all trades, in
                    // that order.
                    case 16 :   // Advisors, groups and trades
                        DeficiencyGroup g = TB_DeficiencyGroup.getAdvisorsGroup(db,deficiencyListID);
                        list.add(DeficiencyListFieldList.newLocalOption(g.getID(),g.getName()));

                        List<DeficiencyGroup> groupsDL = TB_DeficiencyGroup.getGroupsData(db,deficiencyListID);
                        for (DeficiencyGroup gDL : groupsDL) {
                            list.add(DeficiencyListFieldList.newLocalOption(gDL.getID(),gDL.getName()));
                        }

                        List<DeficiencyGroup> listTradesData = TB_DeficiencyGroup.getTradesData(db, deficiencyListID,null);
                        for(DeficiencyGroup tradeG : listTradesData){
                            list.add(DeficiencyListFieldList.newLocalOption(tradeG.getID(),tradeG.getName()));
                        }

                        // Shown as a checkable field
                        field.setDataType(5);
                        // The data type was set to 5 just above, so the "All" step further down
                        // treats this field as checkable.
                        break;

                    // Three options with IDs 0 for read, 1 for unread and 2 for all.
                    case 14 :   // Message board
                        list.add(DeficiencyListFieldList.newLocalOption(0, getString(R.string.deficiency_filter_messageboard_read)));
                        list.add(DeficiencyListFieldList.newLocalOption(1, getString(R.string.deficiency_filter_messageboard_unread)));
                        list.add(DeficiencyListFieldList.newLocalOption(2, getString(R.string.deficiency_filter_messageboard_all)));
                        break;

                    default :
                        handled = false;
                        break;
                }

            }

            // Yes/no options for boolean fields
            switch (field.getDataType()) {
                // Data type 6 gets Yes (1) and No (0) for any field, appended after any system
                // options already in the list.
                case 6 :
                    list.add(DeficiencyListFieldList.newLocalOption(1,getString(R.string.text_yes)));
                    list.add(DeficiencyListFieldList.newLocalOption(0,getString(R.string.text_no)));
                    handled = true;
                    break;
            }

            // Replaces whatever options the database returned for this field ID.
            if (handled) {
                fieldOptions.put(field.getID(), list);
            }

            // add all item to checkable and date fields
            if (handled || field.getDataType() == 5 || field.getDataType() == 8) {
                // Reading the list back from the map means unhandled type 5 or 8 fields get "All"
                // on their fetched list; for example, a yes/no field ends up as All (-1), Yes (1),
                // No (0).
                DeficiencyListFieldList custom = DeficiencyListFieldList.newLocalOption(CHECKABLE_DIALOG_ALL_ID,getString(R.string.all));
                list = fieldOptions.get(field.getID());
                list.add(0,custom);
            }

        }

        // Insert item for the filter name
        DeficiencyListField customField = DeficiencyListField.newLocalField(-1,getString(R.string.deficiency_filter_name));
        // The name row with ID -1 is added after the loop, so it never gets options, and it shifts
        // every field down one position to match the list rows.
        fields.add(0,customField);

        filterItems = new HashMap<>();
        // Only a stored filter with a positive ID has items to load; a new filter starts with an
        // empty map.
        if (filterID > 0) {
            // Read the filters from the SQLite cursor
            Cursor cursor = TB_DeficiencyListFilterItem.getFilterItemsCursor(db, filterID);
            // Groups the stored items by field ID in cursor order, creating each field's list on
            // its first item.
            while (cursor.moveToNext()) {
                DeficiencyListFilterItem filterItem = (DeficiencyListFilterItem) new DeficiencyListFilterItem(db).fetch(cursor);
                int fieldID = filterItem.getDeficiencyListFieldID();
                if (filterItems.containsKey(fieldID)) {
                    List<DeficiencyListFilterItem> items = filterItems.get(fieldID);
                    items.add(filterItem);
                } else {
                    List<DeficiencyListFilterItem> items = new ArrayList<>();
                    items.add(filterItem);
                    filterItems.put(fieldID,items);
                }
            }
            // The cursor is closed once all rows are read.
            cursor.close();
        }

    }

    /**
     * Opens the filter dialog for the tapped row, preset with that field's current items, and
     * installs the items the dialog returns.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position maps straight onto fields, including the name row at index 0.
        final DeficiencyListField field = fields.get(position);
        List<DeficiencyListFieldList> fieldList = fieldOptions.get(field.getID());
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only result code 0 applies the dialog's choices; any other code leaves the
                // field's items untouched.
                if (resultCode == 0) {
                    //noinspection unchecked
                    HashMap operatorMap = (HashMap) resultData.getSerializable("filterDialogDataTag");
                    // Turns the dialog's operator map into filter items for this field and the
                    // current filter, which is still null for a new filter.
                    List<DeficiencyListFilterItem> items = TB_DeficiencyListFilterItem.fromOperatorMap(DeficiencyListFilterDetails_Activity.this, operatorMap, field, filter);
                    // Replaces all earlier items for this field instead of merging with them.
                    filterItems.put(field.getID(), items);

                    // Tell the fieldlist to update
                    BaseAdapter adapter = (BaseAdapter) mainListView.getAdapter();
                    // Redraws the rows so the field's summary shows the new items.
                    adapter.notifyDataSetChanged();
                }
            }
        };

        DeficiencyFilterDialogFragment dialog = DeficiencyFilterDialogFragment.newInstance();
        // The field's data type, system type, options and the user's date format decide how the
        // dialog presents the choices.
        dialog.setDeficiencyFieldName(field.getName()).
                setDeficiencyFieldDatatype(field.getDataType()).
                setDeficiencyFieldSystemType(field.isSystem(), field.getSystemType()).
                setDeficiencyDateFormat(userDateFormat).
                setDeficiencyUseAmPm(userUseAmPm).
                setResultReceiver(receiver).
                setDeficiencyFieldOptions((ArrayList) fieldList);

        // This local shadows the map field and is null when the field has no items yet.
        List<DeficiencyListFilterItem> filterItems = this.filterItems.get(field.getID());
        // Converts the current items back into the dialog's operator-map form, using the option
        // list to match values.
        HashMap savedFilters = (HashMap) TB_DeficiencyListFilterItem.toOperatorMap(filterItems, fieldList);

        // Presets the dialog with the field's current choices.
        dialog.setFilterItems(savedFilters);
        dialog.show(getSupportFragmentManager(), DIALOG_FILTER_EDIT);
    }

    /**
     * Saves the filter with the given name, online through server synchronization or offline by
     * writing the items locally.
     */
    private void saveFilter(String filterName) {
        if (BO_ServerComm.isConnected(this)) {
            if (filter == null) {
                filter = new DeficiencyListFilter();
                // ID -1 marks the filter as not yet stored.
                filter.setID(-1);
            }

            filter.setName(filterName);

            // Delete all active filter items for this filter before inserting those from the filter details screen
            TB_DeficiencyListFilterItem.deleteFilterItems(db, filter.getID());

            // Runs with tag 11 and a waiting message; the outcome reaches onTaskComplete, which
            // closes the screen on success.
            atm.setupSynchronizationTask(BO_DeficiencyList.synchronizeNewDeficiencyListFilter(getApplicationContext(), server, db, new Handler(), deficiencyListID, fields, filter, filterItems, null), Integer.valueOf(11), getString(R.string.loading_wait));
        } else {
            // The offline path replaces the stored items locally without sending the filter
            // itself.
            if (filter != null) {
                // Only an existing filter has stored rows to remove; a new filter has none.
                TB_DeficiencyListFilterItem.deleteFilterItems(db, filter.getID());
            }
            for (List<DeficiencyListFilterItem> l : filterItems.values()) {
                for (DeficiencyListFilterItem i : l) {
                    // The old items were deleted above, so a plain insert stores the current set.
                    // Items made in the dialog carry ID 0; the row id is left to SQLite, or every
                    // insert after the first would clash on ID 0.
                    ContentValues cv = i.getContentValues();
                    // Stored items keep their ID and reuse their old row id.
                    if (i.getID() <= 0)
                        cv.remove("ID");
                    db.insert(TB_DeficiencyListFilterItem.TABLENAME, null, cv);
                }
            }

            // Inform user that there is no connection
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();

            // The screen reports success even offline, since the items are already stored locally.
            setResult(Activity.RESULT_OK);
            finish();
        }

    }

    /**
     * Handles the end of the synchronization started by saveFilter or by a retry started here.
     */
    @Override
    public void onTaskComplete(Object obj) {
        Task mTask = (Task) obj;
        final Integer taskStatus = mTask.getTaskStatus();
        final Integer tag = mTask.getTaskTag();

        // Status 11 starts a password update through the login screen; when it reports back, a
        // copy of the same task is run again with the same tag.
        if (taskStatus != null && taskStatus == 11) {
            ResultReceiver receiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    ServerSynchronizeTask task = new ServerSynchronizeTask((ServerSynchronizeTask) mTask);
                    atm.setupSynchronizationTask(task, tag, getString(R.string.loading_wait));
                }
            };

            Login_Activity.updatePassword(db, server, this, Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE, receiver);
        } else if (taskStatus != null && taskStatus == 2) {
            // Only tag 11, the tag saveFilter uses, closes the screen with RESULT_OK; other tags
            // leave it open.
            if (tag == 11) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else {
            // Any other status, with null read as 0, shows the matching error text and keeps the
            // screen open so the user can save again.
            AlertDialogFragment dialog = AlertDialogFragment.newInfoInstance(getString(R.string.error),getResources().getText(BO_ServerComm.getServerCommStatusTextID((taskStatus)==null ? 0 : taskStatus)).toString());
            dialog.show(getSupportFragmentManager(), DIALOG_SYNCHRONIZATION_ERROR);
        }
    }
}
