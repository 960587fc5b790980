/*
 * Keeps a local table of user IDs marked as favourites. isFavorite reports whether any row holds a
 * given user ID. The table uses a local autoincrement key, and nothing here fetches from a server.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TB_Favorite extends SQL {
	public static String TABLENAME 						= "Favorite";
	public static String COL_ID 						= "_id";
	public static String COL_USER_ID 					= "User_ID";
	
	private static final String TAG = "TB_Favorite";

	public TB_Favorite() {
		super(TABLENAME, COL_ID);
		
		createColumn(COL_ID, 1, null, true, false);
		createColumn(COL_USER_ID, 1, null, false, false);
	}

	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG, "doCreate");
		
		super.doCreate(db);
		
		db.execSQL(
			"CREATE TABLE " + TABLENAME + "("
			+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ COL_USER_ID + " INTEGER" 
			+ ");"
		); 
	}
	
	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability sqlProgrammability, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG, "doUpgrade");
		
		super.doUpgrade(db, sqlProgrammability, oldVersion, newVersion, tableName);
	}
	
	/**
	 * Runs the lookup and reports whether at least one row matched. The Cursor is closed before
	 * the method returns, so the caller has nothing to release.
	 */
	public static boolean isFavorite(SQLiteDatabase db, int user_id) {
		String query = "SELECT * FROM " + TABLENAME + " WHERE " + COL_USER_ID + " = " + String.valueOf(user_id);
		
		Cursor c = db.rawQuery(query, null);
		boolean found = c.moveToFirst();
		c.close();
		
		return found;
	}
}
