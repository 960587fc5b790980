/*
 * Reads and writes the option rows of deficiency-list fields. Each row belongs to one field
 * through DeficiencyField_ID and has a display Text, a SortNumber, an optional MasterValue and a
 * Color. Other code looks rows up by their server ID. All members are static helpers that take an
 * open SQLiteDatabase and build SQL by joining ids into the query text. Every method that opens a
 * Cursor closes it before returning a list, map or pair, except getFieldsFieldLists, which hands
 * its Cursor to the caller. getMetaOptions joins options to their owning field and puts synthetic
 * entries first; getMasterValues and getTradeDependency fill dependency objects that map an option
 * or trade to the value it depends on.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.entity.DeficiencyGroup;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFieldList;
import dk.brivelia.app.desktop.entity.DeficiencyListLocationAdapter;
import dk.brivelia.app.desktop.entity.DependencyCollection;
import dk.brivelia.app.desktop.entity.FieldDependency;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TB_DeficiencyListFieldList extends SQL {

    // Constants
    private static final String TAG = "TB_DeficiencyListFieldList";
    public static final String TABLENAME = "DeficiencyListFieldList";
    /**
     * Alias for this table in getMetaOptions. AppendAlias joins it to a column either with a dot,
     * giving a qualified column, or directly, giving an output name.
     */
    public static final String ALIAS = "deflistfldlist";
    /**
     * Values for the SynchronizationStatus column: insert stores whatever status its caller
     * passes, and getFieldsFieldLists can filter on it.
     */
    public static final int SYNCHRONIZATION_DONE = 1;
    public static final int SYNCHRONIZATION_NOT_DONE = 0;

    // Column Names
    public static final String COL_ID = "_id";
    /**
     * Server-side ID. getStatusCode, getFieldListsData and the master-value maps look rows up by
     * this column, not by the local _id.
     */
    public static final String COL_SERVER_ID = "ID";
    public static final String COL_DEFICIENCY_FIELD_ID = "DeficiencyField_ID";
    /**
     * ID of the master field's value this option depends on; insert leaves it NULL when no master
     * value is given.
     */
    public static final String COL_MASTER_VALUE = "MasterValue";
    public static final String COL_UUIDSTORAGE_ID = "UUIDStorage_ID";
    public static final String COL_TEXT = "Text";
    public static final String COL_SORT_NUMBER = "SortNumber";
    public static final String COL_SYNCHRONIZATION_STATUS = "SynchronizationStatus";
    public static final String COL_RECEIVED = "Received";
    public static final String COL_COLOR = "Color";

    public TB_DeficiencyListFieldList() {
        // COL_SERVER_ID is handed to the base class as the key column. Each createColumn call
        // registers one column's metadata, in the same order as the CREATE TABLE in doCreate.
        super(TABLENAME, COL_SERVER_ID);
        createColumn(COL_ID, 1, null, false, false);
        createColumn(COL_SERVER_ID, 1, null, true, true);
        createColumn(COL_DEFICIENCY_FIELD_ID, 1, null, false, true);
        createColumn(COL_MASTER_VALUE, 1, null, false, true);
        createColumn(COL_UUIDSTORAGE_ID, 1, null, false, true);
        createColumn(COL_TEXT, 3, null, false, true);
        createColumn(COL_SORT_NUMBER, 1, null, false, true);
        createColumn(COL_SYNCHRONIZATION_STATUS, 1, null, false, false);
        createColumn(COL_RECEIVED, 5, null, false, false);
        createColumn(COL_COLOR, 3, null, false, true);
    }

    @Override
    public void doCreate(SQLiteDatabase db) {
        Log.i(TAG, "doCreate");
        super.doCreate(db);

        // _id is the local AUTOINCREMENT key, while the server ID is a plain INTEGER column with
        // no uniqueness constraint in this schema.
        db.execSQL( "CREATE TABLE " + TABLENAME +
                "(" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COL_SERVER_ID + " INTEGER," +
                COL_DEFICIENCY_FIELD_ID + " INTEGER," +
                COL_MASTER_VALUE + " INTEGER," +
                COL_UUIDSTORAGE_ID + " INTEGER," +
                COL_TEXT + " TEXT," +
                COL_SORT_NUMBER + " INTEGER," +
                COL_SYNCHRONIZATION_STATUS + " INTEGER," +
                COL_RECEIVED + " INTEGER," +
                COL_COLOR + " TEXT" +
                ");" );
    }

    @Override
    public void doUpgrade(SQLiteDatabase db, SQLProgrammability sqlp, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG, "doUpgrade");
        // This table has no migration steps of its own; upgrades are handled entirely by the base
        // class.
        super.doUpgrade(db, sqlp, oldVersion, newVersion, tableName);
    }

    /**
     * Inserts one option row and returns its new local _id, or -1 if insertOrThrow raises
     * SQLException, which is logged rather than rethrown. Received and Color are not written here,
     * so they stay NULL.
     */
    public static long insert(SQLiteDatabase db, int ID, int deficiencyFieldID, int uuidStorageID, String text, int sortNumber, int synchronizationStatus, Integer masterValue) {
        long db_ret = -1;
        ContentValues cv = new ContentValues();
        cv.put(COL_SERVER_ID, ID);
        cv.put(COL_DEFICIENCY_FIELD_ID, deficiencyFieldID);
        cv.put(COL_UUIDSTORAGE_ID, uuidStorageID);
        cv.put(COL_TEXT, text);
        cv.put(COL_SORT_NUMBER, sortNumber);
        cv.put(COL_SYNCHRONIZATION_STATUS, synchronizationStatus);
        // A null masterValue leaves the column out of the ContentValues, so the stored value is
        // NULL rather than 0.
        if(masterValue != null) {
            cv.put(COL_MASTER_VALUE, masterValue);
        }
        
        try {
            db_ret = db.insertOrThrow(TABLENAME, null, cv);
        } catch(SQLException e) {
            e.printStackTrace();
            Log.v(TAG, e.getMessage());
        }
        return db_ret;
    }

    /**
     * fields is inlined into an IN list, so it must be comma-separated integer ids: "4,9" gives
     * DeficiencyField_ID IN (4,9), and a status of 0 appends AND SynchronizationStatus = 0. Rows
     * come back by SortNumber ascending, and the caller must close the returned Cursor.
     */
    public static Cursor getFieldsFieldLists(SQLiteDatabase db, String fields, Integer synchronizationStatus) {
        String whereclause = TB_DeficiencyListFieldList.COL_DEFICIENCY_FIELD_ID + " IN (" + fields + ")";
        if(synchronizationStatus != null) {
            whereclause += " AND " + TB_DeficiencyListFieldList.COL_SYNCHRONIZATION_STATUS + " = " + synchronizationStatus;
        }

        return db.query(TABLENAME, null, whereclause, null, null, null, TB_DeficiencyListFieldList.COL_SORT_NUMBER + " ASC");
    }

    /**
     * this method is used when loading options connected to a field. loads options in ordered list.
     * the cursor is closed when returning.
     */
    public static List<DeficiencyListFieldList> getListOptions(SQLiteDatabase db, int fieldID){
        List<DeficiencyListFieldList> listfields = new LinkedList<>();
        Cursor cursor = TB_DeficiencyListFieldList.getFieldsFieldLists(db, String.valueOf(fieldID), null);
        while (cursor.moveToNext()) {
            // A fresh DeficiencyListFieldList is filled from the cursor's current row for each
            // option, keeping SortNumber order in the list.
            DeficiencyListFieldList dfld = (DeficiencyListFieldList) new DeficiencyListFieldList(db).fetch(cursor);
            listfields.add(dfld);
        }
        cursor.close();
        return listfields;
    }

    /**
     * Builds a select item that qualifies a column and renames it to the alias-prefixed form. For
     * example, Text becomes deflistfldlist.Text AS deflistfldlistText, so columns from both joined
     * tables stay distinct in one cursor.
     */
    public static String GetAliasPair(String ColName) {
        String left = AppendAlias(ColName, true);
        String right = AppendAlias(ColName);
        return left + " AS " + right;
    }

    public static String AppendAlias(String ColName) {
        return AppendAlias(ColName, false);
    }

    /**
     * With b_MakeTableColName true a dot separates alias and column, giving
     * deflistfldlist.SortNumber; with false they are joined directly, giving
     * deflistfldlistSortNumber.
     */
    public static String AppendAlias(String ColName, boolean b_MakeTableColName) {
        return ((b_MakeTableColName) ? ALIAS + "." : ALIAS) + ColName;
    }

    public static ArrayList<DeficiencyListLocationAdapter> getMetaOptions(final Context ctx, final SQLiteDatabase db, final String fieldID, final boolean bSyncMode){
        // fieldID is inlined into the WHERE clause and also parsed with Integer.valueOf
        // below, so it must be a decimal integer string. The ORDER BY uses the aliased output
        // name.
        final String sSQL = ""
                + "SELECT "
                + TB_DeficiencyListField.getAliasPair("_id") + ", "
                + TB_DeficiencyListField.getAliasPair("ID") + ", "
                + TB_DeficiencyListField.getAliasPair("Name") + ", "
                + TB_DeficiencyListField.getAliasPair("SystemName") + ", "
                + TB_DeficiencyListField.getAliasPair("SortNumber") + ", "
                + TB_DeficiencyListField.getAliasPair("DeficiencyListMasterField_ID") + ", "
                + GetAliasPair(COL_ID) + ", "
                + GetAliasPair(COL_SERVER_ID) + ", "
                + GetAliasPair(COL_TEXT) + ", "
                + GetAliasPair(COL_SORT_NUMBER) + ", "
                + GetAliasPair(COL_MASTER_VALUE) + " "

                + "FROM DeficiencyListField deflistfield " + "JOIN " + TABLENAME + " " + ALIAS + " " + "ON " + TB_DeficiencyListField.appendAlias("ID", true) + "=" + AppendAlias(COL_DEFICIENCY_FIELD_ID, true) + " "
                + "WHERE " + TB_DeficiencyListField.appendAlias("ID", true) + "=" + fieldID + " "
                + "ORDER BY " + AppendAlias(COL_SORT_NUMBER) + " ASC"
                + "";

        // Each cursor row joins the field's columns with one of its options, so a field with three
        // options yields three rows.
        Cursor cursor = db.rawQuery(sSQL, null);

        ArrayList<DeficiencyListLocationAdapter> lDataItems = new ArrayList<>();

        // -3: entries awaiting synchronization
        if(bSyncMode)
            lDataItems.add(new DeficiencyListLocationAdapter(Integer.valueOf(fieldID), ctx.getResources().getString(R.string.sync_awaits_synchronization_br), -3));

        // -1: all deficiencies
        lDataItems.add(new DeficiencyListLocationAdapter(Integer.valueOf(fieldID), ctx.getResources().getString(R.string.deficiencylist_all_deficiencies), -1));

        // Synthetic entries come before the real options. With bSyncMode true the list starts -3,
        // -1 and then the options by SortNumber; with false it starts at -1.
        while (cursor.moveToNext()) {
            DeficiencyListLocationAdapter deficiencyListLocationAdapter = new DeficiencyListLocationAdapter(cursor);
            lDataItems.add(deficiencyListLocationAdapter);
        }

        // close cursor
        cursor.close();

        return lDataItems;
    }

    /**
     * The pair holds the next free sort number for the field (highest SortNumber plus one) and the
     * lowest server ID among its options. For SortNumbers 2, 5 and 9 and IDs 40 and 41 it is (10,
     * 40).
     */
    public static Pair<Integer, Integer> getMaxSortNumber(SQLiteDatabase db, Integer listFieldId) {
        Pair<Integer, Integer> ret_vals = null;

        String sql = "" +
                "SELECT MIN( DeficiencyListFieldList.ID) AS 'MIN_FIELD_LIST_ITEM_ID' " +
                ", MAX( DeficiencyListFieldList.SortNumber) AS 'MAX_SORT_NUMBER' " +

                " FROM DeficiencyListFieldList " +
                "WHERE DeficiencyField_ID = " + listFieldId;

        Cursor cur = db.rawQuery(sql, null);
        // An aggregate query without GROUP BY always yields exactly one row, so moveToFirst needs
        // no check; with no matching options both aggregates are NULL.
        cur.moveToFirst();
        ret_vals = new Pair<Integer, Integer>(
                cur.getInt(cur.getColumnIndex("MAX_SORT_NUMBER"))+1,
                cur.getInt(cur.getColumnIndex("MIN_FIELD_LIST_ITEM_ID"))
        );
        cur.close();
        return ret_vals;
    }

    /**
     * returns the Text of the field list item as an Integer, or null if it is missing or not numeric.
     */
    public static Integer getStatusCode(SQLiteDatabase db, int ID){
        String returnString = null;
        // Looks the row up by server ID and reads only the first match. If none matches,
        // returnString stays null and the method returns null.
        Cursor cur = db.rawQuery("SELECT Text FROM DeficiencyListFieldList WHERE ID = " + ID, null);
        if(cur.moveToFirst()){
            returnString = cur.getString(cur.getColumnIndex(COL_TEXT));
        }

        cur.close();
        // Text is converted only when BO_DeficiencyList.isInteger accepts it, so "12" gives 12
        // while a label such as "Open" gives null.
        if(BO_DeficiencyList.isInteger(returnString))
            return Integer.valueOf(returnString);
        return null;
    }


    /**
     * Loads the options of every field keyed in fields and records, in that field's own
     * master-value map, option server ID to MasterValue. The same collection is filled in place
     * and returned. Row field IDs come from the IN list built from fields' keys.
     */
    public static DependencyCollection getMasterValues(SQLiteDatabase db, DependencyCollection fields) {

        String[] columns = {COL_SERVER_ID, COL_MASTER_VALUE, TB_DeficiencyListFieldList.COL_DEFICIENCY_FIELD_ID};
        String whereclause = TB_DeficiencyListFieldList.COL_DEFICIENCY_FIELD_ID + " IN ( " + fields.getKeysStringSeparated() + " )";

        Cursor cursor = db.query(TABLENAME, columns, whereclause, null, null, null, null);

        while(cursor.moveToNext()) {
            Integer fieldListId, masterValue, fieldId;

            fieldListId = cursor.getInt(cursor.getColumnIndex(COL_SERVER_ID));
            masterValue = cursor.getInt(cursor.getColumnIndex(COL_MASTER_VALUE));
            fieldId = cursor.getInt(cursor.getColumnIndex(TB_DeficiencyListFieldList.COL_DEFICIENCY_FIELD_ID));
            fields.get(fieldId).getMasterValues().put(fieldListId, masterValue);
        }

        cursor.close();

        return fields;
    }

    /**
     * returns a FieldDependency between the field with system type 19 (parent) and the field with system type 17 (child),
     * mapping each trade to its group.
     */
    public static FieldDependency getTradeDependency(SQLiteDatabase db, Integer listId) {
        // Parent and child fields are found by system type within the list. Each trade's ID
        // becomes a key whose master value is the ID of the group it was loaded under.
        Integer childId = TB_DeficiencyListField.getFieldIdBySystemType(db, listId, 17);
        Integer parentId = TB_DeficiencyListField.getFieldIdBySystemType(db, listId, 19);

        FieldDependency fieldDependency = new FieldDependency(parentId, childId);
        fieldDependency.setIncludeAddOption(false);

        List<DeficiencyGroup> groups = TB_DeficiencyGroup.getGroupsData(db, listId);
        // Trades are queried once per group, so a list with two groups runs one groups query and
        // two trades queries.
        for (DeficiencyGroup group : groups) {
            List<DeficiencyGroup> trades = TB_DeficiencyGroup.getTradesData(db, listId, group.getID());
            for(DeficiencyGroup trade : trades) {
                fieldDependency.getMasterValues().put(trade.getID(), group.getID());
            }
        }
        return fieldDependency;
    }

    /**
     * Maps server ID to Text for the given option IDs, joined with commas into the IN list. IDs
     * with no stored row are absent from the map, and the result is a HashMap, so values are found
     * by ID, not by position.
     */
    public static Map<Integer, String> getFieldListsData(SQLiteDatabase db, List<Integer> ids) {
        Map<Integer, String> fieldLists = new HashMap<>();

        String whereclause = TB_DeficiencyListFieldList.COL_SERVER_ID + " IN ( " + SQL.collectionToString(ids, ",") + " )";
        Cursor cursor = db.rawQuery("SELECT " + COL_SERVER_ID + ", " + COL_TEXT + " FROM " + TABLENAME + " WHERE " + whereclause + " ORDER BY " + COL_SORT_NUMBER, null);

        while(cursor.moveToNext()) {
            Integer id = cursor.getInt(cursor.getColumnIndex(COL_SERVER_ID));
            String text = cursor.getString(cursor.getColumnIndex(COL_TEXT));
            fieldLists.put(id, text);
        }

        cursor.close();

        return fieldLists;
    }

    /**
     * Same lookup as getFieldListsData, but each value is a (Text, Color) pair. Color is NULL for
     * rows whose color was never set, since insert does not write it.
     */
    public static Map<Integer, Pair<String, String>> getColoredFieldListsData(SQLiteDatabase db, List<Integer> ids) {
        Map<Integer, Pair<String, String>> fieldLists = new HashMap<>();

        String whereclause = TB_DeficiencyListFieldList.COL_SERVER_ID + " IN ( " + SQL.collectionToString(ids, ",") + " )";
        Cursor cursor = db.rawQuery("SELECT " + COL_SERVER_ID + ", " + COL_TEXT + ", " + COL_COLOR + " FROM " + TABLENAME + " WHERE " + whereclause + " ORDER BY " + COL_SORT_NUMBER, null);

        while(cursor.moveToNext()) {
            Integer id = cursor.getInt(cursor.getColumnIndex(COL_SERVER_ID));
            String text = cursor.getString(cursor.getColumnIndex(COL_TEXT));
            String color = cursor.getString(cursor.getColumnIndex(COL_COLOR));
            Pair<String, String> p = new Pair<>(text, color);
            fieldLists.put(id, p);
        }

        cursor.close();

        return fieldLists;
    }

}
