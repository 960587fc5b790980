/*
 * Records a synchronization status per deficiency field, one row per insert() call.
 * deleteByDeficiency clears all rows of a deficiency, and getModifiedFields reads back the fields
 * still marked not done, keyed by field ID.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TB_DeficiencyValueSynchronizationStatus extends SQL {

    public static final String TABLENAME = "DeficiencyValueSynchronizationStatus";
    public static final String COL_ID = "_id";
    public static final String COL_DEFICIENCY_ID = "Deficiency_ID";
    public static final String COL_DEFICIENCY_LIST_FIELD_ID = "DeficiencyListField_ID";
    public static final String COL_SYSTEM_NAME = "DeficiencyListFieldSystemName";
    public static final String COL_STATUS = "SynchronizationStatus";

    /**
     * These are the values stored in the status column.
     */
    public static final int SYNCHRONIZATION_NOT_DONE = 0;
    public static final int SYNCHRONIZATION_DONE = 1;

    private static final String TAG = "TB_DeficiencyValueSynchronizationStatus";

    public TB_DeficiencyValueSynchronizationStatus() {
        // The local autoincrement _id is handed to the base class as this table's key column.
        super(TABLENAME, COL_ID);
        createColumn(COL_ID, 1, null, false, false);
        createColumn(COL_DEFICIENCY_ID, 1, null, false, false);
        createColumn(COL_DEFICIENCY_LIST_FIELD_ID, 1, null, false, true);
        createColumn(COL_SYSTEM_NAME, 3, null, false, true);
        createColumn(COL_STATUS, 1, null, false, false);
    }


    @Override
    public void doCreate(SQLiteDatabase db) {
        Log.i(TAG, "doCreate");

        super.doCreate(db);

        super.doCreate(db);

        // The autoincrement _id is the only key, so repeated inserts for the same deficiency and
        // field add new rows rather than replacing earlier ones.
        final String CREATE = "CREATE TABLE " + TABLENAME + "("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COL_DEFICIENCY_ID + " INTEGER,"
                + COL_DEFICIENCY_LIST_FIELD_ID + " INTEGER,"
                + COL_SYSTEM_NAME + " TEXT,"
                + COL_STATUS + " INTEGER"
                + ");";

        db.execSQL(CREATE);
    }

    @Override
    public void doUpgrade(SQLiteDatabase db, SQLProgrammability sqlp, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG, "doUpgrade");

        super.doUpgrade(db, sqlp, oldVersion, newVersion, tableName);
    }



    /**
     * values never contain _id, so replaceOrThrow meets no key conflict and acts as a plain
     * insert. It returns the new row id, or -1 on an SQLException.
     */
    public static long insert(final SQLiteDatabase db, int deficiencyID, final int fieldID, String systemName, int status) {
        long result;

        ContentValues values = new ContentValues();
        values.put(COL_DEFICIENCY_ID, deficiencyID);
        values.put(COL_DEFICIENCY_LIST_FIELD_ID, fieldID);
        values.put(COL_SYSTEM_NAME, systemName);
        values.put(COL_STATUS, status);

        try {
            result = db.replaceOrThrow(TABLENAME, null, values);
        } catch (SQLException e) {
            e.printStackTrace();
            Log.v(TAG, e.getMessage());
            result = -1;
        }
        return result;
    }

    public static void deleteByDeficiency(final SQLiteDatabase sdb, int deficiencyID) {
        // deficiencyID is an int, so the concatenation only ever adds a number to the statement.
        sdb.execSQL("DELETE FROM " + TABLENAME + " WHERE " + COL_DEFICIENCY_ID + " = " + deficiencyID);
    }

    /**
     * Only rows with the not-done status are read. When one field has several such rows, the last
     * system name read replaces the earlier ones in the map, and a deficiency without such rows
     * gives an empty map.
     */
    public static Map<Integer, String> getModifiedFields(final SQLiteDatabase db, int deficiencyID) {
        final Map<Integer, String> map = new HashMap<>();
        final Cursor cursor = db.query(TABLENAME, new String[]{COL_DEFICIENCY_LIST_FIELD_ID, COL_SYSTEM_NAME}, COL_DEFICIENCY_ID + " = ? AND " + COL_STATUS + " = " + SYNCHRONIZATION_NOT_DONE, new String[]{String.valueOf(deficiencyID)}, null, null, null);
        {
            while (cursor.moveToNext()) {
                map.put(cursor.getInt(cursor.getColumnIndex(TB_DeficiencyValueSynchronizationStatus.COL_DEFICIENCY_LIST_FIELD_ID)), cursor.getString(cursor.getColumnIndex(TB_DeficiencyValueSynchronizationStatus.COL_SYSTEM_NAME)));
            }
        }
        cursor.close();
        return map;
    }
}
