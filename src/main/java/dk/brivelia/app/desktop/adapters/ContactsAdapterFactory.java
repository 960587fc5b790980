/*
 * Builds the list adapters for the contacts screens: a fixed SimpleAdapter for the category menu,
 * and CursorAdapterContactList instances whose cursors are filled in the background by
 * SQLiteDatabaseLoader through the LoaderManager. Each new...Adapter method builds an SQL string,
 * stores it under "query" in a Bundle, replaces the shared adapter and resultReceiver fields, then
 * starts a loader with this object as callback. onCreateLoader reads the query back, and
 * onLoadFinished swaps the result into whichever adapter is current and notifies the receiver with
 * RESULT_OK. Callers should read getAdapter after a new... call, because each call replaces it.
 * The one-argument constructor leaves db and loaderManager null, so the loader-based methods need
 * the four-argument one.
 */
package dk.brivelia.app.desktop.adapters;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.CursorAdapter;
import android.widget.SimpleAdapter;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_Company;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_Project;
import dk.brivelia.app.desktop.database.TB_User;
import dk.brivelia.app.desktop.loaders.SQLiteDatabaseLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsAdapterFactory implements LoaderManager.LoaderCallbacks<Cursor> {

    // Local personerlist
    private static final int LOADER_PERSONS = 0;
    /**
     * LoaderManager keys loaders by id, so search and sync lists get their own ids and do not
     * share a loader or its query with the plain persons list.
     */
    private static final int LOADER_PERSONS_SEARCH = 4;
    private static final int LOADER_PERSONS_SYNC = 5;

    // Firmalist
    private static final int LOADER_COMPANIES = 1;

    // Projektlist
    private static final int LOADER_PROJECTS = 2;

    // Opsamlingslister
    private static final int LOADER_DEFICIENCY_LISTS = 3;

    /**
     * Used both for the synchronous TB_ record lookups and by every SQLiteDatabaseLoader created
     * in onCreateLoader.
     */
    private SQLiteDatabase db;
    private Context context;
    /**
     * The adapter from the latest new... call; onLoadFinished and onLoaderReset act on whatever is
     * stored here at that moment.
     */
    private CursorAdapter adapter;
    private LoaderManager loaderManager;

    /**
     * Notified after every finished load so the caller knows the adapter now holds data; may be
     * null.
     */
    private ResultReceiver resultReceiver;
    /**
     * Loader from the latest initLoader or restartLoader call, kept so onContentChanged can
     * trigger a reload.
     */
    private Loader<Cursor> cursorLoader;
    private Integer loggedInUserID;

    public ContactsAdapterFactory(Context context, SQLiteDatabase db, LoaderManager loaderManager, Integer loggedInUserID) {
        this.context = context;
        this.db = db;
        this.loaderManager = loaderManager;
        this.loggedInUserID = loggedInUserID;
    }

    public ContactsAdapterFactory(Context context) {
        this(context, null, null, null);
    }

    /**
     * Asks the current loader to reload its query; does nothing until some list has been started.
     */
    public void onContentChanged() {
        if (cursorLoader!=null) {
            cursorLoader.onContentChanged();
        }
    }

    public CursorAdapter getAdapter() {
        return adapter;
    }

    /**
     * Each row's "type" (2 to 6) is the category value a caller can read back from
     * GeneralListItem_Type; rowid is 0 for all of them.
     */
    public SimpleAdapter newContactsCategoriesAdapter(Context context) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

        rows.add(createRow(2, 0, R.drawable.icon_contacts_persons, context.getString(R.string.text_persons), "", ""));
        rows.add(createRow(3, 0, R.drawable.icon_contacts_companies, context.getString(R.string.text_companies), "", ""));
        rows.add(createRow(4, 0, R.drawable.icon_contacts_projects, context.getString(R.string.text_projects), "", ""));
        rows.add(createRow(5, 0, R.drawable.icon_contacts_favorits, context.getString(R.string.text_favorites), "", ""));
        rows.add(createRow(6, 0, R.drawable.icon_contacts_capture, context.getString(R.string.text_capture), "", ""));

        SimpleAdapter adapter = new SimpleAdapter(context, rows, R.layout.contact_main_list_item,
                new String[]{"rowid", "type", "icon", "title", "data1"},
                new int[]{R.id.GeneralListItem_Id, R.id.GeneralListItem_Type, R.id.GeneralListItem_Image, R.id.GeneralListItem_Title, R.id.GeneralListItem_Data1});

        return adapter;
    }

    /**
     * Item type 11 selects the company icon and company row layout in CursorAdapterContactList.
     * from has four columns and to five ids; only the first four are bound from the cursor, and
     * GeneralListItem_Type is filled with the item type in bindView.
     */
    public void newCompaniesContactsAdapter(ResultReceiver resultReceiver) {
        String sql = "SELECT * FROM " + TB_Company.TABLENAME + " ORDER BY " + TB_Company.COL_COMPANY + " ASC";

        Bundle args = new Bundle();
        args.putString("query", sql);

        this.resultReceiver = resultReceiver;
        adapter = new CursorAdapterContactList(context, null, 11, false,
                new String[]{TB_Company.COL_COMPANY, TB_Company.COL_ZIP, TB_Company.COL_CITY, TB_Company.COL_SERVER_ID},
                new int[]{R.id.ContactListItem_Title, R.id.ContactListItem_Data1, R.id.ContactListItem_Data2, R.id.GeneralListItem_Id, R.id.GeneralListItem_Type}, 0);

        // initLoader reuses an existing loader with the same id and keeps its old arguments,
        // unlike the get-then-restart pattern used for persons.
        cursorLoader = loaderManager.initLoader(LOADER_COMPANIES, args, this);
    }

    public void newProjectContactsAdapter(ResultReceiver resultReceiver) {
        String sql = "SELECT * FROM " + TB_Project.TABLENAME + " ORDER BY " + TB_Project.COL_PROJECTTITLE + " ASC";

        Bundle args = new Bundle();
        args.putString("query", sql);

        this.resultReceiver = resultReceiver;
        // Item type 12 selects the project icon and the project row layout.
        adapter = new CursorAdapterContactList(context, null, 12, false,
                new String[]{TB_Project.COL_PROJECTTITLE, TB_Project.COL_SERVER_ID},
                new int[]{R.id.ContactListItem_Title, R.id.GeneralListItem_Id, R.id.GeneralListItem_Type}, 0);

        cursorLoader = loaderManager.initLoader(LOADER_PROJECTS, args, this);
    }

    public void newDeficiencyListContactsAdapter(ResultReceiver resultReceiver) {
        String sql = "SELECT * FROM DeficiencyList ORDER BY Name ASC";

        Bundle args = new Bundle();
        args.putString("query", sql);

        this.resultReceiver = resultReceiver;
        // Item type 14 selects the capture icon but shares the project row layout.
        adapter = new CursorAdapterContactList(context, null, 14, false,
                new String[]{"Name", "ID"},
                new int[]{R.id.ContactListItem_Title, R.id.GeneralListItem_Id, R.id.GeneralListItem_Type}, 0);

        cursorLoader = loaderManager.initLoader(LOADER_DEFICIENCY_LISTS, args, this);
    }

    /**
     * Chooses the title, SQL and loader id from category, replaces the adapter and starts or
     * restarts the loader, then returns the title for the caller to display. For category 11 and
     * itemId 42, the company with server id 42 is read, its name becomes the title, and the SQL
     * lists users in company 42 under LOADER_PERSONS with item type itmTp.
     */
    public String newPersonsListAdapter(int category, int itemId, int itmTp, ResultReceiver resultReceiver) {
        String sql;
        int loader;
        int itemType;
        String title;

        // Three columns feed the first three ids; the fourth id, GeneralListItem_Type, is set in
        // bindView rather than from a column.
        String[] from = new String[]{"Name",TB_Company.COL_COMPANY,TB_User.COL_SERVER_ID};
        int[] to = new int[]{R.id.ContactListItem_Title, R.id.ContactListItem_Data1, R.id.GeneralListItem_Id, R.id.GeneralListItem_Type};

        switch (category) {
            case 14:
                // Capture lists are looked up by their local "ID" column, while companies and
                // projects below are looked up by server id.
                TB_DeficiencyList list = new TB_DeficiencyList();
                list.setValue("ID",itemId);
                list.get(db);
                title = (String)list.getValue("Name");

                loader = LOADER_PERSONS;
                itemType = itmTp;
                sql = TB_User.getAllInCapture(db,itemId,loggedInUserID);
                break;
            case 11: {
                TB_Company company = new TB_Company();
                company.setValue(TB_Company.COL_SERVER_ID, itemId);
                company.get(db);
                title = (String) company.getValue(TB_Company.COL_COMPANY);

                loader = LOADER_PERSONS;
                itemType = itmTp;
                sql = TB_User.getAllInCompany(db,itemId);
                break;
            }
            // Project member lists add the "PU_ID" column, shown in Data2, so from and to are
            // replaced together to keep their positions aligned.
            case 7:
            case 12: {
                TB_Project project = new TB_Project();
                project.setValue(TB_Project.COL_SERVER_ID, itemId);
                project.get(db);
                title = (String) project.getValue(TB_Project.COL_PROJECTTITLE);
                itemType = itmTp;
                sql = TB_User.getAllInProject(db, itemId, null);
                loader = LOADER_PERSONS;
                from = new String[]{"PU_ID","Name",TB_Company.COL_COMPANY,TB_User.COL_SERVER_ID};
                to = new int[]{R.id.ContactListItem_Data2, R.id.ContactListItem_Title, R.id.ContactListItem_Data1, R.id.GeneralListItem_Id, R.id.GeneralListItem_Type};
                break;
            }
            case 5:
                itemType = itmTp;
                loader = LOADER_PERSONS;
                title = context.getString(R.string.text_favorites);
                sql = TB_User.getFavorites(db);
                break;
            case 16: {
                title = context.getString(R.string.user_sync_list);
                // A positive itemId is treated as a project id; 0 or less falls back to the
                // company's users.
                if (itemId>0) {
                    sql = TB_User.getAllInProject(db, itemId, null);
                } else {
                    // Ansatte
                    sql = TB_User.getAllUserCompany(db);
                }
                loader = LOADER_PERSONS_SYNC;
                // Item type is forced to 16 whatever itmTp is, giving the person icon and the
                // default user row layout.
                itemType = 16;
                break;
            }
            default:
                itemType = itmTp;
                loader = LOADER_PERSONS;
                title = context.getString(R.string.text_persons);
                sql = TB_User.getAllUserCompany(db);
        }

        Bundle args = new Bundle();
        args.putString("query", sql);

        this.resultReceiver = resultReceiver;
        adapter = new CursorAdapterContactList(context, null, itemType, false, from,to, 0);
        // When a loader with this id already exists, restartLoader is used so the new SQL takes
        // effect; initLoader would keep serving the previous query.
        Loader<Cursor> loa = loaderManager.getLoader(loader);

        if (loa==null) {
            cursorLoader = loaderManager.initLoader(loader, args, this);
        } else {
            cursorLoader = loaderManager.restartLoader(loader, args, this);
        }

        return title;
    }

    /**
     * Always uses item type 10 and its own loader id, restarting it on each new search so every
     * search text runs a fresh query; projectID is passed through unchanged and may be null.
     */
    public String newPersonSearchListAdapter(Integer projectID,String searchText, ResultReceiver resultReceiver) {
        String sql;
        int loader;
        String title;

        String[] from = new String[]{"Name",TB_Company.COL_COMPANY,TB_User.COL_SERVER_ID};
        int[] to = new int[]{R.id.ContactListItem_Title, R.id.ContactListItem_Data1, R.id.GeneralListItem_Id, R.id.GeneralListItem_Type};

        title = context.getString(R.string.text_persons);
        loader = LOADER_PERSONS_SEARCH;
        sql = TB_User.getUserSearchResultCompany(db,searchText,projectID,false);

        Bundle args = new Bundle();
        args.putString("query", sql);

        this.resultReceiver = resultReceiver;
        adapter = new CursorAdapterContactList(context, null, 10, false, from,to, 0);
        Loader<Cursor> loa = loaderManager.getLoader(loader);

        if (loa==null) {
            cursorLoader = loaderManager.initLoader(loader, args, this);
        } else {
            cursorLoader = loaderManager.restartLoader(loader, args, this);
        }

        return title;
    }

    /**
     * Every value is a String because SimpleAdapter binds map values by text; for an ImageView it
     * parses the icon string back into a drawable resource id. data2 is stored but not mapped to
     * any view.
     */
    private Map<String, String> createRow(int rowType, int rowID, int icon, String title, String data1, String data2) {
        Map<String, String> row = new HashMap<String, String>();
        row.put("type", String.valueOf(rowType));
        row.put("rowid", String.valueOf(rowID));
        row.put("icon", String.valueOf(icon));
        row.put("title", title);
        row.put("data1", data1);
        row.put("data2", data2);

        return row;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No method here sets "args", so queryArgs is null and the SQL must already contain its
        // values.
        String query = args.getString("query");
        String[] queryArgs = args.getStringArray("args");
        return new SQLiteDatabaseLoader(context, db, query, queryArgs);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The receiver is notified only after the swap, so when it runs the adapter already holds
        // the new rows.
        adapter.swapCursor(cursor);
        if (resultReceiver != null) {
            resultReceiver.send(Activity.RESULT_OK, null);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Removes the cursor from the adapter so the list stops using it once the loader releases
        // it.
        adapter.swapCursor(null);
    }
}
