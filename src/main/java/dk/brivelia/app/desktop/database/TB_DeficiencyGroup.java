/*
 * Maps the DeficiencyGroup table, where each deficiency list has groups at three levels (advisor,
 * trade group, trade), and offers static queries over it. Trades point to their trade group
 * through ParentGroup_ID, which getTradesCursor can filter on. Every query built here keeps only
 * rows with Deleted = 0, and list results are ordered by SortNumber, with each cursor row turned
 * into a DeficiencyGroup by fetch. The constructor registers the columns with the SQL base class
 * and doCreate builds the matching table.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.database.entity.DeficiencyGroup;

import java.util.LinkedList;
import java.util.List;

public class TB_DeficiencyGroup extends SQL {

    private static final String TAG = "TB_DeficiencyGroup";

    public final static String TABLENAME = "DeficiencyGroup";

    public static final String COL_ID = "_id";
    public static final String COL_SERVER_ID = "ID";
    public static final String COL_DEFICIENCYLIST_ID = "DeficiencyList_ID";
    public static final String COL_PARENT_GROUP_ID = "ParentGroup_ID";
    public static final String COL_NAME = "Name";
    public static final String COL_COMPANY_NAME = "CompanyName";
    public static final String COL_LEVEL = "Level";
    public static final String COL_USER_ROLE = "UserRole";
    public static final String COL_DELETED = "Deleted";
    public static final String COL_SORT_NUMBER = "SortNumber";

    /**
     * Values stored in Level; getGroupsCursor, getTradesCursor and getAdvisorsGroup each select
     * exactly one of them.
     */
    public static final int LEVEL_ADVISOR = 1;
    public static final int LEVEL_TRADE_GROUP = 2;
    public static final int LEVEL_TRADE = 3;

    /**
     * Values stored in UserRole; getDeficiencyGroupUserRole returns -1, outside this range, when
     * no row is found.
     */
    public static final int USER_ROLE_NONE = 0;
    public static final int USER_ROLE_OWNER = 1;
    public static final int USER_ROLE_COORDINATOR = 2;
    public static final int USER_ROLE_OBSERVER = 3;

    public TB_DeficiencyGroup() {
        super(TABLENAME, COL_SERVER_ID);
        // Column types: 1 = integer, 3 = text, 5 = boolean
        createColumn(COL_ID , 1, null, false, false);

        //Primary keys on the server side
        createColumn(COL_SERVER_ID, 1, null, true, true);

        //Manually set foreign keys
        createColumn(COL_DEFICIENCYLIST_ID, 1, null, false, true);
        createColumn(COL_PARENT_GROUP_ID, 1, null, false, true);
        createColumn(COL_NAME, 3, null, false, true);
        createColumn(COL_COMPANY_NAME, 3, null, false, true);
        createColumn(COL_LEVEL, 1, null, false, true);
        createColumn(COL_USER_ROLE, 1, null, false, true);
        createColumn(COL_DELETED, 5, null, false, true);
        createColumn(COL_SORT_NUMBER, 1, null, false, true);
    }

    public void doCreate(SQLiteDatabase db) {
        Log.i(TAG, "doCreate");
        super.doCreate(db);

        //Creating the table.
        db.execSQL("CREATE TABLE " + TABLENAME + "("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COL_SERVER_ID + " INTEGER,"
                + COL_DEFICIENCYLIST_ID + " INTEGER,"
                + COL_PARENT_GROUP_ID  + " INTEGER,"
                + COL_NAME + " TEXT,"
                + COL_COMPANY_NAME + " TEXT,"
                + COL_LEVEL + " INTEGER,"
                + COL_USER_ROLE + " INTEGER,"
                + COL_DELETED + " BOOLEAN,"
                + COL_SORT_NUMBER + " INTEGER,"
                + "UNIQUE ( "+ COL_SERVER_ID + " )"
                + ");");
    }

    public void doUpgrade(SQLiteDatabase db, SQLProgrammability program, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG, "doUpgrade");
        super.doUpgrade(db, program, oldVersion, newVersion,tableName);
    }

    /**
     * Returns groups of every level for the list, in SortNumber order; each row becomes a new
     * DeficiencyGroup filled from the current cursor row.
     */
    public static List<DeficiencyGroup> getAll(SQLiteDatabase db, int deficiencyListId) {
        List<DeficiencyGroup> data = new LinkedList<>();
        String query = COL_DELETED + " = 0 AND " + COL_DEFICIENCYLIST_ID + " = " + deficiencyListId;
        Cursor cursor = db.query(TABLENAME, null, query, null, null, null, COL_SORT_NUMBER + " ASC");
        while (cursor.moveToNext()) {
            data.add((DeficiencyGroup)new DeficiencyGroup(db).fetch(cursor));
        }
        cursor.close();
        return data;
    }

    /**
     * Trade groups only; the caller must close the returned cursor.
     */
    public static Cursor getGroupsCursor(SQLiteDatabase mDb, int deficiencyListId) {
        String query = COL_LEVEL + " = " + LEVEL_TRADE_GROUP + " AND " +
                COL_DELETED + " = 0 AND " +
                COL_DEFICIENCYLIST_ID + " = " + deficiencyListId;
        return mDb.query(TABLENAME, null, query, null, null, null, COL_SORT_NUMBER+" ASC");
    }

    public static List<DeficiencyGroup> getGroupsData(SQLiteDatabase db, int deficiencyListId) {
        List<DeficiencyGroup> data = new LinkedList<>();
        Cursor cursor = getGroupsCursor(db, deficiencyListId);
        while (cursor.moveToNext()) {
            data.add((DeficiencyGroup)new DeficiencyGroup(db).fetch(cursor));
        }
        cursor.close();
        return data;
    }

    /**
     * A null or non-positive groupId returns every trade of the list. Example: groupId 12 appends
     * AND ParentGroup_ID = 12. The caller must close the cursor.
     */
    public static Cursor getTradesCursor(SQLiteDatabase db, int deficiencyListId, Integer groupId) {
        String query = COL_LEVEL + " = " + LEVEL_TRADE + " AND " +
                COL_DELETED + " = 0 AND " +
                COL_DEFICIENCYLIST_ID + " = " + deficiencyListId +
                (groupId != null && groupId > 0 ? (" AND " + COL_PARENT_GROUP_ID + " = " + groupId) : "");
        return db.query(TABLENAME, null, query, null, null, null, COL_SORT_NUMBER+" ASC");
    }

    public static List<DeficiencyGroup> getTradesData(SQLiteDatabase db, int deficiencyListId, Integer groupId) {
        List<DeficiencyGroup> data = new LinkedList<>();
        Cursor cursor = getTradesCursor(db, deficiencyListId, groupId);
        while (cursor.moveToNext()) {
            data.add((DeficiencyGroup)new DeficiencyGroup(db).fetch(cursor));
        }
        cursor.close();
        return data;
    }

    /**
     * Takes only the first advisor row, with no sort order, and returns null when the list has
     * none.
     */
    public static DeficiencyGroup getAdvisorsGroup(SQLiteDatabase db, int deficiencyListId) {
        String query = COL_LEVEL + " = " + LEVEL_ADVISOR + " AND " +
                COL_DELETED + " = 0 AND " +
                COL_DEFICIENCYLIST_ID + " = " + deficiencyListId;
        Cursor cursor = db.query(TABLENAME, null, query, null, null, null, null);
        DeficiencyGroup data = null;
        if (cursor.moveToFirst()) {
            data = (DeficiencyGroup) new DeficiencyGroup(db).fetch(cursor);
        }
        cursor.close();
        return data;
    }

    /**
     * Returns -1 when the group does not exist or is marked deleted.
     */
    public static int getDeficiencyGroupUserRole(SQLiteDatabase mDb, Integer groupId){
        String query = COL_SERVER_ID + " = " + groupId +
                " AND " + COL_DELETED + " = 0";
        Cursor c = mDb.query(TABLENAME, new String[] {COL_USER_ROLE}, query, null, null, null, null);
        int groupUserRole = -1;
        if (c.moveToFirst()) {
            groupUserRole = c.getInt(c.getColumnIndex(COL_USER_ROLE));
        }
        c.close();
        return groupUserRole;
    }

    /**
     * Group ID 0 stands for the advisor group of the list. Any other ID is loaded by server ID
     * through DeficiencyGroup.get, which does not use deficiencyListId.
     */
    public static DeficiencyGroup getData(SQLiteDatabase mDb, int deficiencyListId, int deficiencyGroupId) {
        if (deficiencyGroupId == 0) {
            return getAdvisorsGroup(mDb, deficiencyListId);
        }
        return (DeficiencyGroup) new DeficiencyGroup(mDb).get(deficiencyGroupId);
    }

    /**
     * userDeficiencyGroupIDs must be a comma-separated ID list that can be placed inside IN ( ...
     * ). The result keeps those IDs that are at the given level and not deleted, formatted by
     * getServerIDsString.
     */
    public static String getGroupsIDsAtLevel(SQLiteDatabase mDb, int level, String userDeficiencyGroupIDs) {
        String groupIDString = "";
        String query = COL_LEVEL + " = " + level +
                " AND " + COL_DELETED + " = 0 " +
                " AND " + COL_SERVER_ID + " IN ( " + userDeficiencyGroupIDs + " )";
        Cursor c = mDb.query(TABLENAME, null, query, null, null, null, null);
        groupIDString = getServerIDsString(c);
        c.close();
        return groupIDString;
    }
}
