/*
 * Stores deficiency-list filters per list and assembles the full set of filters offered for a
 * list. getFilters starts from getPredefinedFilters, which builds filters in code from the list's
 * workflow settings, user level, system fields and enterprises. It then appends the stored rows
 * returned by getFiltersCursor. Stored filters are hidden through the Deleted flag rather than
 * removed: both getFiltersCursor and getFiltersCount keep only rows whose Deleted equals 0, and
 * neither includes predefined filters.
 */
package dk.brivelia.app.desktop.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.entity.DeficiencyEnterprise;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * used to manage and store filters for deficiencylists.
 * Filters of TYPE_SERVER come from the server, filters of TYPE_MOBILE are created by the user on the device,
 * and predefined filters (TYPE_PREDEFINED) are built in code for a list and are always available.
 */
public class TB_DeficiencyListFilter extends SQL {

    // Constants
    private static final String TAG = "DeficiencyFilter";
    public static final String TABLENAME = "DeficiencyFilter";

    // Filter types
    public static final int TYPE_SERVER = 0;
    public static final int TYPE_MOBILE = 1;
    public static final int TYPE_PREDEFINED = 2;

    // Synchronization status
    public static final int SYNCHRONIZATION_NOT_DONE = 0;
    /**
     * SYNCHRONIZATION_DONE is also the column default in doCreate, so a row inserted without a
     * Synchronized value counts as synchronized.
     */
    public static final int SYNCHRONIZATION_DONE = 1;

    // Column Names
    public static final String COL_ID = "_id";
    public static final String COL_SERVER_ID = "ID";
    public static final String COL_DEFICIENCY_LIST_ID = "DeficiencyList_ID";
    public static final String COL_NAME = "Name";
    /**
     * Soft-delete flag: a row is skipped by the queries here unless the flag equals 0, which also
     * excludes rows where it is NULL.
     */
    public static final String COL_DELETED = "Deleted";
    public static final String COL_TYPE = "Type";
    public static final String COL_SYNCHRONIZED = "Synchronized";

    // Predefined filters
    public static final int PREDEFINED_FILTER_EMPTY = 0; // EMPTY
    /**
     * AWAITING through APPROVED are added only for workflow lists that are not new-capture lists,
     * one filter per status.
     */
    public static final int PREDEFINED_FILTER_AWAITING = 1; // AWAITING
    public static final int PREDEFINED_FILTER_COMPLETED = 2; // COMPLETED
    public static final int PREDEFINED_FILTER_REJECTED = 3; // REJECTED
    public static final int PREDEFINED_FILTER_APPROVED = 4; // APPROVED
    public static final int PREDEFINED_FILTER_DEADLINE_PASSED = 5; // DEADLINE PASSED
    public static final int PREDEFINED_FILTER_UNREAD_POSTS = 6; // UNREAD POSTS
    public static final int PREDEFINED_FILTER_ENTERPRISE = 7; // ENTERPRISE
    public static final int PREDEFINED_FILTER_ACTIVE_MARKER = 8; // ACTIVE MARKER
    public static final int PREDEFINED_FILTER_OWNERSHIP = 9; // OWNERSHIP

    public TB_DeficiencyListFilter() {
        super(TABLENAME, COL_SERVER_ID);
        // COL_SERVER_ID is the key column given to the base class; each createColumn call
        // registers one column, in the same order as the CREATE TABLE.
        createColumn(COL_ID, 1, null, true, false);
        createColumn(COL_SERVER_ID, 1, null, false, false);
        createColumn(COL_DEFICIENCY_LIST_ID, 1, null, false, false);
        createColumn(COL_NAME, 3, null, false, false);
        createColumn(COL_DELETED, 5, null, false, false);
        createColumn(COL_TYPE, 1, null, false, false);
        createColumn(COL_SYNCHRONIZED, 1, null, false, false);
    }

    @Override
    public void doCreate(SQLiteDatabase db) {
        Log.d(TAG, "doCreate");
        super.doCreate(db);
        // Synchronized is the only column declared NOT NULL with a default; all other columns
        // accept NULL.
        db.execSQL("CREATE TABLE " + TABLENAME +
                "(" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COL_SERVER_ID + " INTEGER," +
                COL_DEFICIENCY_LIST_ID + " INTEGER," +
                COL_NAME + " VARCHAR(200)," +
                COL_DELETED + " BOOLEAN," +
                COL_TYPE + " INTEGER," +
                COL_SYNCHRONIZED + " INTEGER NOT NULL DEFAULT " + SYNCHRONIZATION_DONE +
                ");");
    }

    @Override
    public void doUpgrade(SQLiteDatabase db, SQLProgrammability sqlp, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG, "doUpgrade");
        super.doUpgrade(db, sqlp, oldVersion, newVersion, tableName);
    }

    /**
     * returns a Cursor with the non-deleted filters of a specified list.
     * @param listId that filters are connected to.
     */
    public static Cursor getFiltersCursor(SQLiteDatabase db, int listId){
        // listId is inlined into the WHERE clause. Ordering by the local AUTOINCREMENT _id returns
        // filters in the order they were stored.
        String whereClause = COL_DEFICIENCY_LIST_ID + " = " + listId + " AND " + COL_DELETED + " = 0";
        String orderby = COL_ID + " ASC";
        return db.query(TABLENAME, null, whereClause, null, null, null, orderby);
    }

    public static List<DeficiencyListFilter> getFilters(Context ctx, SQLiteDatabase db, int listId){
        Cursor cursor = getFiltersCursor(db, listId);
        // The result list begins with the predefined filters, so stored filters always follow
        // them.
        List<DeficiencyListFilter> filters = getPredefinedFilters(ctx, db, listId);
        while (cursor.moveToNext()) {
            // Each stored row gets its own DeficiencyListFilter, filled by fetch from the cursor's
            // current row.
            DeficiencyListFilter dflf = (DeficiencyListFilter) new DeficiencyListFilter(db).fetch(cursor);
            filters.add(dflf);
        }
        cursor.close();

        return filters;
    }

    /**
     * Builds filters in a fixed order: EMPTY first, then workflow filters, then DEADLINE PASSED
     * when the list has a field of system type 15, UNREAD POSTS when it has one of system type 14,
     * and finally one filter per enterprise. For example, a non-new-capture workflow list with a
     * deadline field, no system type 14 field and 2 enterprises yields 1 + 4 + 1 + 2 = 8 filters.
     */
    public static List<DeficiencyListFilter> getPredefinedFilters(Context ctx, SQLiteDatabase db, int deficiencyListId) {
        List<DeficiencyListFilter> filterList = new ArrayList<>();
        // Initialize deficiency list object
        DeficiencyList deficiencyList = (DeficiencyList) new DeficiencyList(db).get(deficiencyListId);

        Integer deadlineFieldID = TB_DeficiencyListField.getFieldIdBySystemType(db, deficiencyListId, 15);
        Integer messageBoardFieldID = TB_DeficiencyListField.getFieldIdBySystemType(db, deficiencyListId, 14);
        Boolean hasUnreadPostsSystemField = (messageBoardFieldID != null);
        Boolean hasDeadlineSystemField = (deadlineFieldID != null);

        /* EMPTY */
        DeficiencyListFilter empty = DeficiencyListFilter.newPredefinedFilter(TB_DeficiencyListFilter.PREDEFINED_FILTER_EMPTY, ctx.getString(R.string.deficiency_filter_empty));
        filterList.add(empty);

        // New-capture workflow lists get ownership filters whose number depends on the user level;
        // other workflow lists get the four status filters instead.
        if(deficiencyList.isWorkflow()) {
            if (deficiencyList.isNewCaptureList()) {
                /* OWNERSHIP */
                DeficiencyListFilter ownership = DeficiencyListFilter.newPredefinedOwnershipFilter(ctx, deficiencyList, true, false, false);
                filterList.add(ownership);
                // Level 1 adds flag sets (false,true,false) and (false,false,true), and level 2
                // adds (true,false,true) and (false,false,true). Any other level keeps only the
                // first ownership filter.
                switch (deficiencyList.getUserLevel()) {
                    case 1: {
                        DeficiencyListFilter updated = DeficiencyListFilter.newPredefinedOwnershipFilter(ctx, deficiencyList, false, true, false);
                        filterList.add(updated);
                        DeficiencyListFilter closed = DeficiencyListFilter.newPredefinedOwnershipFilter(ctx, deficiencyList, false, false, true);
                        filterList.add(closed);
                    }
                    break;
                    case 2: {
                        DeficiencyListFilter ready = DeficiencyListFilter.newPredefinedOwnershipFilter(ctx, deficiencyList, true, false, true);
                        filterList.add(ready);
                        DeficiencyListFilter updated = DeficiencyListFilter.newPredefinedOwnershipFilter(ctx, deficiencyList, false, false, true);
                        filterList.add(updated);
                    }
                    break;
                }
            } else {
                /* STATUS */
                DeficiencyListFilter awaiting = DeficiencyListFilter.newPredefinedFilter(TB_DeficiencyListFilter.PREDEFINED_FILTER_AWAITING, ctx.getString(R.string.deficiency_filter_status, ctx.getString(R.string.deficiencylist_status_awaiting_text)));
                filterList.add(awaiting);
                DeficiencyListFilter completed = DeficiencyListFilter.newPredefinedFilter(TB_DeficiencyListFilter.PREDEFINED_FILTER_COMPLETED, ctx.getString(R.string.deficiency_filter_status, ctx.getString(R.string.deficiencylist_status_completed_text)));
                filterList.add(completed);
                DeficiencyListFilter rejected = DeficiencyListFilter.newPredefinedFilter(TB_DeficiencyListFilter.PREDEFINED_FILTER_REJECTED, ctx.getString(R.string.deficiency_filter_status, ctx.getString(R.string.deficiencylist_status_rejected_text)));
                filterList.add(rejected);
                DeficiencyListFilter approved = DeficiencyListFilter.newPredefinedFilter(TB_DeficiencyListFilter.PREDEFINED_FILTER_APPROVED, ctx.getString(R.string.deficiency_filter_status, ctx.getString(R.string.deficiencylist_status_approved_text)));
                filterList.add(approved);
            }
        }

        /* DEADLINE */
        if(hasDeadlineSystemField) {
            DeficiencyListFilter deadline = DeficiencyListFilter.newPredefinedFilter(TB_DeficiencyListFilter.PREDEFINED_FILTER_DEADLINE_PASSED, ctx.getString(R.string.deficiency_filter_deadline_passed));
            filterList.add(deadline);
        }

        /* UNREAD POSTS */
        if(hasUnreadPostsSystemField) {
            DeficiencyListFilter unreadPosts = DeficiencyListFilter.newPredefinedFilter(TB_DeficiencyListFilter.PREDEFINED_FILTER_UNREAD_POSTS, ctx.getString(R.string.deficiency_filter_unread_posts));
            filterList.add(unreadPosts);
        }

        /* ENTERPRISES */
        if(deficiencyList.isWorkflow() && !deficiencyList.isNewCaptureList()) {
            List<DeficiencyEnterprise> enterprises = TB_DeficiencyEnterprise.getEnterpriseData(db, deficiencyListId, false);
            for(DeficiencyEnterprise enterprise : enterprises) {
                DeficiencyListFilter ent = DeficiencyListFilter.newPredefinedEnterpriseFilter(enterprise.getID(), ctx.getString(R.string.deficiency_filter_enterprise, enterprise.getEnterprise()));
                filterList.add(ent);
            }
        }
        return filterList;
    }

    /**
     * returns a int, representing the number of filters a deficiencyList have.
     */
    public static int getFiltersCount(SQLiteDatabase db, int deficiencyListID){
        int count;

        // Counts only stored filters that are not deleted, matching getFiltersCursor. Predefined
        // filters are not counted, so getFilters can return more entries than this number.
        Cursor cur = db.rawQuery("SELECT COUNT(*) FROM " + TABLENAME +
                " WHERE " + COL_DEFICIENCY_LIST_ID + "=" + deficiencyListID + " AND " + COL_DELETED + " = 0", null);

        // COUNT(*) always produces one row, so moveToFirst is not checked, and the count is 0 when
        // the list has no stored filters.
        cur.moveToFirst();
        count = cur.getInt(0);

        // close cursor
        cur.close();

        return count;
    }
}
