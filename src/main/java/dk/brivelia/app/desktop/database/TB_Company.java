/*
 * Maps the company record to a local SQLite table and fills it from a JSON text. The constructor
 * registers every column with the shared SQL base class, keyed by the server ID, and doCreate
 * builds the matching table after the base class's own create step. populateApplicationCompany
 * parses the text, copies each registered column from the JSON object into a fresh instance and
 * hands it to doUpdate to store.
 */
package dk.brivelia.app.desktop.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;

public class TB_Company extends SQL {
    private static final String  TAG                 = "TB_Company";
    public static       String   TABLENAME           = "Company";
    public static       String   COL_ID              = "_id";
    public static       String   COL_SERVER_ID       = "ID";
    public static       String   COL_COMPANY         = "Company";
    public static       String   COL_STREET          = "Street";
    public static       String   COL_CITY            = "City";
    public static       String   COL_ZIP             = "Zip";
    public static       String   COL_PHONE           = "Phone";
    public static       String   COL_FAX             = "Fax";
    public static       String   COL_EMAIL           = "Email";
    public static       String   COL_CVR             = "CVR";
    public static       String   COL_POSTBOX         = "PostBox";
    public static       String   COL_COUNTRY         = "Country";
    public static       String   COL_WWW             = "WWW";

    public TB_Company() {
        // The server ID, not the local _id, is passed to the base class as the key column; _id
        // stays an autoincrement value filled in by SQLite.
        super(TABLENAME, COL_SERVER_ID);
        createColumn(COL_ID, 1, null, false, false);
        createColumn(COL_SERVER_ID, 1, null, true, true);
        createColumn(COL_COMPANY, 3, null, false, true);
        createColumn(COL_STREET, 3, null, false, true);
        createColumn(COL_CITY, 3, null, false, true);
        createColumn(COL_ZIP, 3, null, false, true);
        createColumn(COL_PHONE, 3, null, false, true);
        createColumn(COL_FAX, 3, null, false, true);
        createColumn(COL_EMAIL, 3, null, false, true);
        createColumn(COL_CVR, 3, null, false, true);
        createColumn(COL_POSTBOX, 3, null, false, true);
        createColumn(COL_COUNTRY, 3, null, false, true);
        createColumn(COL_WWW, 3, null, false, true);
    }

    @Override
    public void doCreate(SQLiteDatabase database) {
        Log.d(TAG, "doCreate");
        super.doCreate(database);
        // The column list here must stay in step with the createColumn calls in the constructor,
        // since each registered name needs a column of that name. SQLite does not enforce the
        // VARCHAR lengths and stores longer text as is.
        database.execSQL("CREATE TABLE " + TABLENAME + "(" +
                                 COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                                 COL_SERVER_ID + " INTEGER," +
                                 COL_COMPANY + " VARCHAR(80)," +
                                 COL_STREET + " VARCHAR(60)," +
                                 COL_CITY + " VARCHAR(30)," +
                                 COL_ZIP + " VARCHAR(10)," +
                                 COL_PHONE + " VARCHAR(20)," +
                                 COL_FAX + " VARCHAR(20)," +
                                 COL_EMAIL + " VARCHAR(80)," +
                                 COL_CVR + " VARCHAR(10)," +
                                 COL_POSTBOX + " VARCHAR(50)," +
                                 COL_COUNTRY + " VARCHAR(30)," +
                                 COL_WWW + " VARCHAR(80));");
    }

    @Override
    public void doUpgrade(SQLiteDatabase database, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG, "doUpgrade");
        super.doUpgrade(database, programmability, oldVersion, newVersion, tableName);
    }

    public static boolean populateApplicationCompany(SQLiteDatabase database, String result) {
        boolean       dataOK = true;
        JSONObject    obj    = null;
        JSONTokener   tokener = new JSONTokener(result);
        Object        item    = null;
        TB_Company tbCompany;

        try {
            // nextValue reads the first JSON value of the text, and only a top-level object fits
            // the cast that follows.
            item = tokener.nextValue();
            obj = (JSONObject)item;
            tbCompany = new TB_Company();
            // Walks the thirteen names registered in the constructor, including _id and ID,
            // passing each name as the key to SQL.jsonToColumn together with that column's entry.
            Iterator keys = tbCompany.columns.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String)keys.next();
                SQL.jsonToColumn(obj, tbCompany.columns.get(key), key);
            }
            // Runs once, after all columns are filled. Its boolean result is not used, so the
            // method's return value reports only whether parsing succeeded.
            tbCompany.doUpdate(database);

        }
        catch (JSONException ex) {
            // Any JSONException raised in the try, for example by a malformed text, skips doUpdate
            // and makes the method return false.
            dataOK = false;
            Log.d(TAG, "", ex);
        }
        return dataOK;
    }
}
