package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Table of the fields of a deficiency list that make up the location description
 * 
 */
public class TB_DeficiencyListLocationField extends SQL {
	private static final String TAG = "TB_DeficiencyListLocationField";

	
	public static final String TABLENAME                          = "DeficiencyListLocationField";
	public static final String COL_ID                             = "_id";
	public static final String COL_SERVER_ID                      = "ID";
	
	public static final String COL_DEFICIENCY_LIST_ID             = "DeficiencyList_ID";
	public static final String COL_DEFICIENCY_LIST_FIELD_ID       = "DeficiencyListField_ID";
	public static final String COL_SORT_NUMBER                    = "SortNumber";
	public static final String COL_RECEIVED                       = "Received";
	
	public TB_DeficiencyListLocationField() {
		super(TABLENAME, COL_SERVER_ID);
		
		createColumn(COL_ID,                             1, null, false, false);
		createColumn(COL_SERVER_ID,                      1, null, true,  true);		
		createColumn(COL_DEFICIENCY_LIST_ID,             1, null, false, true);
		createColumn(COL_DEFICIENCY_LIST_FIELD_ID,       1, null, false, true);
		createColumn(COL_SORT_NUMBER,                    1, null, false, true);
		createColumn(COL_RECEIVED,                       5, null, false, false);
	}


	@Override
	public void doCreate ( SQLiteDatabase db ) {
		Log.i(TAG, "doCreate");
		
		super.doCreate( db );
		
		String createTable = "CREATE TABLE " + TABLENAME + "("
		+ 	COL_ID                                  + " INTEGER PRIMARY KEY AUTOINCREMENT," 	
		+ 	COL_SERVER_ID                           + " INTEGER," 		
		+ 	COL_DEFICIENCY_LIST_ID                  + " INTEGER," 				
		+ 	COL_DEFICIENCY_LIST_FIELD_ID            + " INTEGER," 
		+ 	COL_SORT_NUMBER                         + " INTEGER," 
		+ 	COL_RECEIVED                            + " INTEGER" 							
						
		+ ");";					
		db.execSQL(createTable);
	}


	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability progs, int oldVersionNumber, int newVersionNumber, String tableName) {
		Log.i(TAG, "doUpgrade");
		
		super.doUpgrade(db, progs, oldVersionNumber, newVersionNumber, tableName);
	}
	
	   	
	/**
	 * Returns the next location field of a deficiency list, ordered by sort number.
	 * 
	 * @param db The database to use
	 * @param deficiencyListID The ID of the deficiency list
	 * @param sortNumber Only consider fields with a sortnumber higher than this. Use -1 to consider all fields.
	 * @return A cursor holding at most one location field
	 */
	public static Cursor getLocationMetaFields(SQLiteDatabase db, String deficiencyListID, int sortNumber) {
	
		Cursor cursor;
		
		String[] whereArgs;
		
		String 	 whereClause;
			
		// A negative sortNumber drops the sort filter. Otherwise the comparison is strict:
		// sortNumber 2 yields the field with the lowest sort number above 2, never the field with
		// 2 itself.
		if(sortNumber < 0) {
			whereArgs	= new String[] {deficiencyListID};
			whereClause	= COL_DEFICIENCY_LIST_ID + "=?";
		} else {
			whereArgs	= new String[] {deficiencyListID, String.valueOf(sortNumber)};
			whereClause	= COL_DEFICIENCY_LIST_ID + "=? AND " + COL_SORT_NUMBER + ">?";
		}
		
		// Ascending order with limit "1" leaves at most one row in the cursor. The caller has to
		// close it.
		cursor = db.query(
				TABLENAME,
				new String[] {COL_ID, COL_SERVER_ID, COL_DEFICIENCY_LIST_ID,  COL_SORT_NUMBER, COL_DEFICIENCY_LIST_FIELD_ID},
				whereClause,
				whereArgs,
				null, null,	COL_SORT_NUMBER + " ASC", "1");

		
		return cursor;
	}
	
	
	
	/**
	 * Checks whether the given field of the given deficiency list is a location field
	 * @param db
	 * @param deficiencyListID
	 * @param deficiencyListFieldID
	 * @return true if the field is a location field
	 */
	public static boolean isLocationField(SQLiteDatabase db, Integer deficiencyListID, Integer deficiencyListFieldID) {
		boolean ret = false;
		
		// The IDs are concatenated into the clause. A null ID gives "=null", which matches no row,
		// so the result is false.
		Cursor locationFieldsCursor = db.query(
				TABLENAME,
				null,
				COL_DEFICIENCY_LIST_ID + "=" + deficiencyListID + " AND " + COL_DEFICIENCY_LIST_FIELD_ID + "=" + deficiencyListFieldID,
				null,
				null, 
				null, 
				null);
		
		// Any matching row counts, so several rows for the same field give the same result as one.
		if(locationFieldsCursor.moveToFirst()) {
			ret = true;
		}
		
		locationFieldsCursor.close();
		
		return ret;
	}
}
