/*
 * Stores the links between users and deficiency lists. Each row pairs a User_ID with a
 * DeficiencyList_ID. getDeficiencyListContactInfo joins these links to the DeficiencyList table
 * and returns the names of the lists a user is linked to as newline-separated text.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Table linking users to deficiency lists
 * 
 */
public class TB_DeficiencyListUser extends SQL {
	private static final String TAG = "TB_DeficiencyListUser";

	
	public static final String TABLENAME                = "DeficiencyListUser";
	public static final String COL_ID                   = "_id";
	public static final String COL_SERVER_ID            = "ID";	
	public static final String COL_USER_ID              = "User_ID";
	public static final String COL_DEFICIENCY_LIST_ID   = "DeficiencyList_ID";
	
	
	public TB_DeficiencyListUser() {
		super(TABLENAME, COL_SERVER_ID);
		
		createColumn(COL_ID,                 1, null, false, false);
		createColumn(COL_SERVER_ID,          1, null, true,  true);		
		createColumn(COL_USER_ID,            1, null, false, true);
		createColumn(COL_DEFICIENCY_LIST_ID, 1, null, false, true);
	}

	
	@Override
	public void doCreate ( SQLiteDatabase db ) {
		Log.i(TAG, "doCreate");
		
		super.doCreate( db );
		
		String createTable = "CREATE TABLE " + TABLENAME + "("
		+ 	COL_ID                               + " INTEGER PRIMARY KEY AUTOINCREMENT," 	
		+ 	COL_SERVER_ID                        + " INTEGER," 		
		+ 	COL_USER_ID                          + " INTEGER," 
		+ 	COL_DEFICIENCY_LIST_ID               + " INTEGER" 			
						
		+ ");";					
		db.execSQL(createTable);
	}


	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability progs, int oldVersionNumber, int newVersionNumber, String tableName) {
		Log.i(TAG, "doUpgrade");
		
		super.doUpgrade(db, progs, oldVersionNumber, newVersionNumber, tableName);
	}
	
   	
	/**
	 * Returns the names of all deficiency lists the given user is connected to, one per line
	 * @param db
	 * @param userId
	 * @return
	 */
	public static String getDeficiencyListContactInfo(SQLiteDatabase db, int userId) {
		// Each joined row appends the list's Name followed by "\n". For example, lists "A" and "B"
		// give "A\nB\n", with a trailing newline. A user with no links gets "". A duplicate link
		// row gives a duplicate line. SELECT * returns the columns of both tables, but this table
		// has no Name column, so "Name" resolves to the DeficiencyList column.
		StringBuilder contactInfo = new StringBuilder();
		Cursor cursor;
		
		String rawQuery = "SELECT * FROM " + "DeficiencyList" + " " +
						  "INNER JOIN " + TB_DeficiencyListUser.TABLENAME + " " +
						  "ON " + "DeficiencyList" + "." + "ID" +
						  " = " + TB_DeficiencyListUser.TABLENAME + "." + TB_DeficiencyListUser.COL_DEFICIENCY_LIST_ID + " " +
						  "WHERE " + TB_DeficiencyListUser.TABLENAME + "." + TB_DeficiencyListUser.COL_USER_ID + " = " + userId;

		cursor = db.rawQuery(rawQuery, null);
		
		// build contactinfo string
		while(cursor.moveToNext()) {
			contactInfo.append(
			   (cursor.getString(cursor.getColumnIndex("Name")))	      
			).append("\n");
		}
		
		cursor.close();
		
		return contactInfo.toString();
	}

	
	
}
