/*
 * Declares the local SQLite table of scribble pictures, keyed locally by _id and matched to the
 * server through the ID column. Static helpers read a picture by server ID, list all pictures
 * newest first, insert a new picture row with default sizes and counters, and delete by server ID.
 * Two lookups select rows by fixed negative server IDs, -1 for getNewItem and -3 for
 * getUnsyncedScribbles, so rows stored with those IDs are what those methods return.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.entity.ScribblePicture;

import java.util.Date;
import java.util.LinkedList;

public class TB_ScribblePicture extends SQL {

	private static final String TAG = "TB_ScribblePicture";
	public final static String TABLENAME = "ScribblePicture";
	
	public static final String COL_ID = "_id";
	public static final String COL_SERVER_ID = "ID";
	public static final String COL_URL = "URL";
	public static final String COL_FILENAME = "FileName";
	public static final String COL_WIDTH = "Width";
	public static final String COL_HEIGHT = "Height";
	public static final String COL_DELETED = "Deleted";
	public static final String COL_OWNER = "Owner";
	public static final String COL_CREATION_DATE = "CreationDate";
	public static final String COL_LAST_REQUESTED_DATE = "LastRequestDate";
	public static final String COL_LAST_MARKUP_DATE = "LastMarkupDate";
	public static final String COL_CREATED_BY = "CreatedBy";
	public static final String COL_THUMBNAIL_COUNTER = "ThumbnailCounter";
	public static final String COL_IMAGE_COUNTER = "ImageCounter";
	
	/**
	 * Registers each column with the base class; names and types match the CREATE statement in
	 * doCreate, where Deleted and Owner are BOOLEAN and the three date columns are DATETIME.
	 */
	public TB_ScribblePicture(){
		super(TABLENAME, COL_SERVER_ID);

		// column type codes: 1 = integer, 3 = text, 4 = datetime, 5 = boolean
		createColumn(COL_ID, 1, null, false, false);
		createColumn(COL_SERVER_ID, 1, null, true, true);
		createColumn(COL_URL, 3, null, false, true);
		createColumn(COL_FILENAME, 3, null, false, true);
		createColumn(COL_WIDTH, 1, null, false, true);
		createColumn(COL_HEIGHT, 1, null, false, true);
		createColumn(COL_DELETED, 5, null, false, true);
		createColumn(COL_CREATION_DATE, 4, null, false, true);
		createColumn(COL_CREATED_BY, 3, null, false, true);
		createColumn(COL_THUMBNAIL_COUNTER, 1, null, false, true);
		createColumn(COL_IMAGE_COUNTER, 1, null, false, true);
		createColumn(COL_OWNER, 5, null, false, true);
		createColumn(COL_LAST_REQUESTED_DATE, 4, null, false, true);
		createColumn(COL_LAST_MARKUP_DATE, 4, null, false, true);
		
	}
	
	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG, "doCreate");
		super.doCreate(db);
		String sqlCreate = 
			"CREATE TABLE " + TABLENAME + "(" +
			COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
			COL_SERVER_ID + " INTEGER," +
			COL_URL + " TEXT," +
			COL_FILENAME + " TEXT," +
			COL_WIDTH + " INTEGER," +
			COL_HEIGHT + " INTEGER," +
			COL_DELETED + " BOOLEAN," +
			COL_CREATION_DATE + " DATETIME," +
			COL_CREATED_BY + " TEXT," +
			COL_THUMBNAIL_COUNTER + " INTEGER," +
			COL_IMAGE_COUNTER + " INTEGER," +
			COL_OWNER + " BOOLEAN," +
			COL_LAST_REQUESTED_DATE + " DATETIME," +
			COL_LAST_MARKUP_DATE + " DATETIME" +
			");";
		
		db.execSQL(sqlCreate);
	}
	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability dbSupport, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, dbSupport, oldVersion, newVersion, tableName);
	}

	
	public static ScribblePicture get(SQLiteDatabase db, Integer picId){
		
		// picId is concatenated into the SQL, so a null picId produces "ID = null", which SQL
		// never treats as true, and the query finds no row.
		Cursor cursor = db.rawQuery("SELECT * FROM " + TB_ScribblePicture.TABLENAME + " WHERE " + TB_ScribblePicture.COL_SERVER_ID + " = " + picId, null);
		// Starts with an empty ScribblePicture so callers get an object, not null, when no row
		// matches; only the first matching row is read.
		ScribblePicture obj = new ScribblePicture();
		if(cursor.moveToFirst()){
			obj = new ScribblePicture(cursor);
		}
		
		cursor.close();
		return obj;
	}
	
	public static Cursor getScribblePictures(SQLiteDatabase db){
		// Returns the open cursor, newest CreationDate first; the caller must close it.
		return 
			db.rawQuery(
				"SELECT * FROM " +
				TB_ScribblePicture.TABLENAME +
				" ORDER BY " + TB_ScribblePicture.COL_CREATION_DATE + " DESC ",
			null
		);
	}
	
	/**
	 * Inserts one row with the given server ID and URL. File name and creator are empty, width,
	 * height and both counters are 0, and CreationDate is the current time in milliseconds since
	 * the epoch, as a string. A false result from doInsert becomes an SQLException, so callers get
	 * no return value to check.
	 */
	public static void addNewScribble(SQLiteDatabase db, String strFileUri, int intServerID) throws SQLException{
		TB_ScribblePicture tbi = new TB_ScribblePicture();
		tbi.setValue(COL_SERVER_ID, intServerID);
		tbi.setValue(COL_URL, strFileUri);
		tbi.setValue(COL_FILENAME, "");
		tbi.setValue(COL_WIDTH, 0);
		tbi.setValue(COL_HEIGHT, 0);
		tbi.setValue(COL_CREATION_DATE, String.valueOf((new Date()).getTime()));
		tbi.setValue(COL_CREATED_BY, "");
		tbi.setValue(COL_THUMBNAIL_COUNTER, 0);
		tbi.setValue(COL_IMAGE_COUNTER, 0);
		if (!tbi.doInsert(db)){
			throw new SQLException("Failed to insert new scribble picture.");
		}
	}
	
	public static ScribblePicture getNewItem(SQLiteDatabase db){
		Cursor cursor = 
			db.rawQuery(
				"SELECT * FROM " + TB_ScribblePicture.TABLENAME +
				" WHERE " + TB_ScribblePicture.COL_SERVER_ID + " = -1",
			null);
		// Unlike get, this returns null when no row has server ID -1; with several such rows only
		// the first is returned.
		ScribblePicture tbi = null;
		if (cursor.moveToFirst()){
			tbi = new ScribblePicture(cursor);
		}
		cursor.close();
		return tbi;
	}

	public static void deleteItem(SQLiteDatabase db, int intServerID){
		// Removes all rows with this server ID; finding no matching row is not an error.
		db.execSQL("DELETE FROM " + TB_ScribblePicture.TABLENAME + " WHERE " + TB_ScribblePicture.COL_SERVER_ID + " = " + String.valueOf(intServerID));
		
		
	}
	public static LinkedList<ScribblePicture> getUnsyncedScribbles(SQLiteDatabase db){
		LinkedList<ScribblePicture> listScribbles = new LinkedList<ScribblePicture>();
		// Collects every row whose server ID is -3; an empty list means there are none.
		Cursor cursor = db.rawQuery("SELECT * FROM " + TB_ScribblePicture.TABLENAME + " WHERE " + TB_ScribblePicture.COL_SERVER_ID + " = -3", null);
		while (cursor.moveToNext()){
			listScribbles.add(new ScribblePicture(cursor));
		}
		cursor.close();
		return listScribbles;
	}

}
