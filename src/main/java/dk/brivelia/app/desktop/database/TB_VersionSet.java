/*
 * Maps the local VersionSet table, which holds named version sets per project along with per-set
 * workspace and publication content hashes and last-retrieved dates. The constructor declares the
 * columns, doCreate builds the table, and static helpers build a per-project listing query, read a
 * set's name by server ID, and reset every row's hashes and dates in cleanMD5.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

public class TB_VersionSet extends SQL {
    private static final String TAG = "TB_VersionSet";
    
    public static String TABLENAME = "VersionSet";

    public static String COL_ID = "_id";
    public static String COL_SERVER_ID = "ID";
    public static String COL_PROJECT_ID = "Project_ID";
    public static String COL_NAME = "Name";
    public static String COL_DESCRIPTION = "Description";
    public static String COL_MD5_CONTENT_WORKSPACE = "Md5ContentWorkspace";
    public static String COL_LAST_RETRIEVED_DATE_WORKSPACE = "LastRetrievedDateWorkspace";
    public static String COL_MD5_CONTENT_PUBLICATION = "Md5ContentPublication";
    public static String COL_LAST_RETRIEVED_DATE_PUBLICATION = "LastRetrievedDatePublication";

    public TB_VersionSet() {
        super(TABLENAME, COL_SERVER_ID);
        createColumn(COL_ID, 1, null, false, false);
        // The server ID column carries a true fourth argument here, which TB_User puts on its
        // application-user flag instead.
        createColumn(COL_SERVER_ID, 1, null, true, true);
        createColumn(COL_PROJECT_ID, 1, null, false, true);
        createColumn(COL_NAME, 3, null, false, true);
        createColumn(COL_DESCRIPTION, 3, null, false, true);
        createColumn(COL_MD5_CONTENT_WORKSPACE, 3, null, false, true);
        createColumn(COL_LAST_RETRIEVED_DATE_WORKSPACE, 4, null, false, true);
        createColumn(COL_MD5_CONTENT_PUBLICATION, 3, null, false, true);
        createColumn(COL_LAST_RETRIEVED_DATE_PUBLICATION, 4, null, false, true);
    }

    @Override
    public void doCreate(SQLiteDatabase db) {
        Log.i(TAG, "doCreate");
        super.doCreate(db);
        // DATETIME columns get numeric affinity in SQLite, so the millisecond number cleanMD5
        // writes is stored as a number.
        String sql = "CREATE TABLE " + TABLENAME + "("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COL_SERVER_ID + " INTEGER,"
                + COL_PROJECT_ID + " INTEGER,"
                + COL_NAME + " VARCHAR(255),"
                + COL_DESCRIPTION + " TEXT,"
                + COL_MD5_CONTENT_WORKSPACE + " VARCHAR(255),"
                + COL_LAST_RETRIEVED_DATE_WORKSPACE + " DATETIME,"
                + COL_MD5_CONTENT_PUBLICATION + " VARCHAR(255),"
                + COL_LAST_RETRIEVED_DATE_PUBLICATION + " DATETIME" + ");";
        db.execSQL(sql);
    }

    @Override
    public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG, "doUpgrade");
        super.doUpgrade(db, programmability, oldVersion, newVersion, tableName);
    }

    public static String getVersionSets(int projectId) {
        // Returns text only. projectId is an int, so splicing it in can only produce a number.
        // Names sort case-insensitively, so "alpha" comes before "Beta".
        String qry = "SELECT *"
                + " FROM " + TABLENAME
                + " WHERE " + COL_PROJECT_ID + " = " + projectId
                + " ORDER BY " + COL_NAME + " COLLATE NOCASE ASC";
        return qry;
    }

    public static String getVersionSetName(SQLiteDatabase db, int id) {
        String res = "";
        // Matches on the server ID, not the local _id, and reads only the first row. When no row
        // matches, res stays "".
        Cursor c = db.query(TABLENAME, null, COL_SERVER_ID + " = " + id, null, null, null, null);
        if (c.moveToFirst()) {
            res = c.getString(c.getColumnIndex(COL_NAME));
        }
        c.close();
        return res;
    }

    public static void cleanMD5(SQLiteDatabase db) {
    	// No WHERE clause, so every row is reset: both dates become 0, since new Date(0).getTime()
    	// is the epoch in milliseconds, and both hash columns become empty strings.
    	String sql = 
    			"UPDATE " + TABLENAME 
    			+ " SET " + COL_LAST_RETRIEVED_DATE_WORKSPACE + " = " + String.valueOf((new Date(0l)).getTime())
    			+ ", " + COL_LAST_RETRIEVED_DATE_PUBLICATION + " = " + String.valueOf((new Date(0l)).getTime())
    			+ ", " + COL_MD5_CONTENT_WORKSPACE + " = ''"
    			+ ", " + COL_MD5_CONTENT_PUBLICATION + " = ''";
    	db.execSQL(sql);
    }
}
