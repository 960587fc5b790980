package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Field values of the photo list registrations: one row per registration and meta field. A value
 * is either a chosen option (PhotoListMetaOption_ID, the option's server ID, with Value NULL) or
 * free text in Value (with PhotoListMetaOption_ID NULL). PhotoListRegistration_ID and
 * PhotoListMetaField_ID hold server IDs too.
 */
public class TB_PhotoListMetaValue extends SQL {

    private static final String TAG = "TB_PhotoListMetaValue";

    public static final String TABLENAME = "PhotoListMetaValue";

    public static final String COL_ID = "_id";
    public static final String COL_SERVER_ID = "ID";
    public static final String COL_PHOTOLIST_REGISTRATION_ID = "PhotoListRegistration_ID";
    public static final String COL_PHOTOLIST_META_FIELD_ID = "PhotoListMetaField_ID";
    public static final String COL_PHOTOLIST_META_OPTION_ID = "PhotoListMetaOption_ID";
    public static final String COL_VALUE = "Value";
    public static final String COL_SYNCHRONIZATION_STATUS = "SynchronizationStatus";

    public static final int SYNCHRONIZATION_NOT_DONE = 0;
    public static final int SYNCHRONIZATION_DONE = 1;

    /**
     * Type of the photo list screen that lists registrations; it shows the fields flagged
     * IncludedInMobile, the registration details those flagged IncludedInMobileDetails.
     */
    private static final int TYPE_REGISTRATION_LIST = 23;

    public TB_PhotoListMetaValue() {
        super(TABLENAME, COL_SERVER_ID);
        createColumn(COL_ID, 1, null, false, false);
        createColumn(COL_SERVER_ID, 1, null, true, true);
        createColumn(COL_PHOTOLIST_REGISTRATION_ID, 1, null, false, true);
        createColumn(COL_PHOTOLIST_META_FIELD_ID, 1, null, false, true);
        createColumn(COL_PHOTOLIST_META_OPTION_ID, 1, null, false, true);
        createColumn(COL_VALUE, 3, null, false, true);
        createColumn(COL_SYNCHRONIZATION_STATUS, 1, null, false, false);
    }

    @Override
    public void doCreate(SQLiteDatabase db) {
        Log.i(TAG, "doCreate");
        super.doCreate(db);

        db.execSQL("CREATE TABLE " + TABLENAME + "("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COL_SERVER_ID + " INTEGER,"
                + COL_PHOTOLIST_REGISTRATION_ID + " INTEGER,"
                + COL_PHOTOLIST_META_FIELD_ID + " INTEGER,"
                + COL_PHOTOLIST_META_OPTION_ID + " INTEGER,"
                + COL_VALUE + " TEXT,"
                + COL_SYNCHRONIZATION_STATUS + " INTEGER"
                + ");");
    }

    @Override
    public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG, "doUpgrade");
        super.doUpgrade(db, programmability, oldVersion, newVersion, tableName);
    }

    /**
     * All value rows of the registration, every column. The caller closes the cursor.
     */
    public static Cursor getRegistrationMetaValues(SQLiteDatabase db, String registrationID) {
        return db.query(TABLENAME, null, COL_PHOTOLIST_REGISTRATION_ID + " = ?", new String[]{registrationID}, null, null, null);
    }

    /**
     * The registration's values of the active fields the screen of that type shows, in the
     * fields' order, with columns PhotoListMetaField_ID, PhotoListMetaOption_ID, Value and the
     * field's DataType and SystemType. The caller closes the cursor.
     */
    public static Cursor getRegistrationValues(SQLiteDatabase db, String registrationID, int type) {
        String shownColumn = (type == TYPE_REGISTRATION_LIST)
                ? TB_PhotoListMetaField.COL_INCLUDED_IN_MOBILE
                : TB_PhotoListMetaField.COL_INCLUDED_IN_MOBILE_DETAILS;
        String sql = "SELECT v." + COL_PHOTOLIST_META_FIELD_ID
                + ", v." + COL_PHOTOLIST_META_OPTION_ID
                + ", v." + COL_VALUE
                + ", f." + TB_PhotoListMetaField.COL_DATATYPE
                + ", f." + TB_PhotoListMetaField.COL_SYSTEMTYPE
                + " FROM " + TABLENAME + " v INNER JOIN " + TB_PhotoListMetaField.TABLENAME + " f"
                + " ON f." + TB_PhotoListMetaField.COL_SERVER_ID + " = v." + COL_PHOTOLIST_META_FIELD_ID
                + " WHERE v." + COL_PHOTOLIST_REGISTRATION_ID + " = ?"
                + " AND f." + TB_PhotoListMetaField.COL_ACTIVE + " = 1"
                + " AND f." + shownColumn + " = 1"
                + " ORDER BY f." + TB_PhotoListMetaField.COL_ORDER_NUMBER + " ASC";
        return db.rawQuery(sql, new String[]{registrationID});
    }

    /**
     * True when the value has a local change not yet on the server; false for a missing value.
     */
    public static boolean isUnsynchronized(SQLiteDatabase db, int valueID) {
        Cursor c = db.query(TABLENAME, new String[]{COL_SYNCHRONIZATION_STATUS}, COL_SERVER_ID + " = ?",
                new String[]{String.valueOf(valueID)}, null, null, null);
        boolean unsynchronized = false;
        if (c.moveToFirst()) {
            unsynchronized = c.getInt(0) == SYNCHRONIZATION_NOT_DONE;
        }
        c.close();
        return unsynchronized;
    }
}
