/*
 * Keeps named text settings in a small name/value table and offers static helpers to read and
 * write them. getValue runs a direct query on the Name column, while setValue and isLoggedOnApp go
 * through the base class's get and doUpdate on a fresh instance. Fixed names cover the stored
 * contacts digest, per-table timestamps, the scribble users digest and the login flag.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.DesktopApp;

public class TB_Constants extends SQL {
    private static final String  TAG = "TB_Constants";
    public static       String   TABLENAME = "Constants";
    public static       String   COL_ID = "_id";
    public static       String   COL_NAME = "Name";
    public static       String   COL_VALUE = "Value";

    public TB_Constants() {
        super(TABLENAME, COL_ID);
        createColumn(COL_ID, 1, null, true, false);
        createColumn(COL_NAME, 3, null, false, false);
        createColumn(COL_VALUE, 3, null, false, false);
    }

    @Override
    public void doCreate(SQLiteDatabase database) {
        Log.i(TAG, "doCreate");
        super.doCreate(database);
        database.execSQL("CREATE TABLE " + TABLENAME + "(" +
                                 COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                                 COL_NAME + " VARCHAR(50)," +
                                 COL_VALUE + " VARCHAR(200));");
    }

    @Override
    public void doUpgrade(SQLiteDatabase database, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG, "doUpgrade");
        super.doUpgrade(database, programmability, oldVersion, newVersion, tableName);
    }

    public static String getValue(SQLiteDatabase database, String name) {
        String value = null;
        // LIKE makes the match case-insensitive for ASCII letters and treats % and _ in name as
        // wildcards. A null name becomes the text "null" through String.valueOf.
        Cursor c = database.rawQuery("SELECT " + COL_VALUE + " FROM " + TABLENAME +
                                             " WHERE " + COL_NAME + " LIKE ?", new String[]{String.valueOf(name)});
        // Only the first matching row is read, and with no match the method returns null.
        if (c.moveToFirst()) {
            value = c.getString(c.getColumnIndex(COL_VALUE));
        }
        c.close();
        return value;
    }

    public static boolean setValue(SQLiteDatabase database, String name, String value) {
        TB_Constants tb = new TB_Constants();
        tb.setValue(COL_NAME, name);
        // Name is set before get and Value only after it, so the new value is the one left in the
        // instance when doUpdate runs.
        tb.get(database);
        tb.setValue(COL_VALUE, value);
        return tb.doUpdate(database);
    }

    /**
     * Get the MD5 value of the saved list of contacts in the database
     */
    public static String getStoredMd5(SQLiteDatabase database) {
        return getValue(database, "Contacts");
    }

    public static String getScribbleTimestamp(SQLiteDatabase database, String tableName) {
        // The table name itself is the setting name, so each table keeps its own timestamp row.
        return getValue(database, tableName);
    }

    public static String getScribbleUsersMD5(SQLiteDatabase database) {
        return getValue(database, "ScribbleUsersMD5");
    }

    public static boolean isLoggedOnApp(DesktopApp app) {
        boolean success     = false;
        boolean loggedIn    = false;
        TB_Constants tb;
        String                 value;

        tb = new TB_Constants();
        tb.setValue(COL_NAME, "LoggedIn");
        success = tb.get(app.getReadableDatabase());
        Log.i(TAG, "success = " + success);
        if (success) {
            value = (String)tb.getValue(COL_VALUE);
            Log.i(TAG, "string value = " + value);
            // Being logged in needs both the stored text "1" and a non-null application company
            // from the app; a failed get leaves the result false.
            if (value.equals("1") && app.getApplicationCompany() != null) {
                loggedIn = true;
            }
        }
        Log.i(TAG, "loggedIn is " + loggedIn);
        return loggedIn;
    }
}
