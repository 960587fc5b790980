/*
 * Declares the local SQLite table that holds the drawing elements of scribble pictures, one row
 * per element with its command, value, color, weight, text and timestamp. The constructor
 * registers each column with the SQL base class, and doCreate builds the physical table. The
 * static helpers run raw SQL against it: removeData drops every element of one picture, and
 * getLatestData fetches a picture's elements newer than a timestamp as PolygonData objects.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.entity.PolygonData;

import java.util.LinkedList;

public class TB_ScribbleData extends SQL {
	private static final String TAG = "TB_ScribbleData";
	public final static String TABLENAME = "ScribbleData";
	public static final String COL_ID = "_id";
	public static final String COL_SERVER_ID = "ID";
	public static final String COMMAND_PATH = "path";
	public static final String COMMAND_TEXT = "text";
	public static final String COMMAND_CLEAR = "clear";
	public static final String COMMAND_MESSAGE = "message";
	public static final String COMMAND_REMOVE = "remove";
	public static final String COMMAND_IMAGE_UPDATE = "imageupdated";
	public static final String COMMAND_ELLIPSE = "ellipse";
	public static final String COMMAND_RECTANGLE = "rectangle";
	public static final String COMMAND_ARROW = "arrow";
	public static final String COL_CREATED_BY = "CreatedBy_ScribbleUser_ID";
	public static final String COL_UPDATED_BY = "UpdatedBy_ScribbleUser_ID";
	public static final String COL_SCRIBBLE_PICTURE_ID = "ScribblePicture_ID";
	public static final String COL_CLIENT_ELEMENT_IDENTITY = "ClientElementIdentity";
	public static final String COL_COMMAND = "Command";
	public static final String COL_VALUE = "Value";
	public static final String COL_COLOR = "Color";
	public static final String COL_WEIGHT = "Weight";
	public static final String COL_TEXT = "Text";
	public static final String COL_TIMESTAMP = "TimeStamp";
	public static final String COL_CREATION_DATE = "CreationDate";
	
	/**
	 * Registers the columns with the base class under the table name and the server-ID column; the
	 * names and types here line up with the CREATE statement in doCreate.
	 */
	public TB_ScribbleData(){
		super(TABLENAME, COL_SERVER_ID);

		// column type codes: 1 = integer, 3 = text
		createColumn(COL_ID, 1, null, false, false);
		createColumn(COL_SERVER_ID, 1, null, true, true);
		createColumn(COL_CREATED_BY, 1, null, false, true);
		createColumn(COL_UPDATED_BY, 1, null, false, true);
		createColumn(COL_SCRIBBLE_PICTURE_ID, 1, null, false, true);
		createColumn(COL_CLIENT_ELEMENT_IDENTITY, 3, null, false, true);
		createColumn(COL_COMMAND, 3, null, false, true);
		createColumn(COL_VALUE, 3, null, false, true);
		createColumn(COL_COLOR, 3, null, false, true);
		createColumn(COL_WEIGHT, 1, null, false, true);
		createColumn(COL_TEXT, 3, null, false, true);
		createColumn(COL_TIMESTAMP, 3, null, false, true);
		createColumn(COL_CREATION_DATE, 3, null, false, true);
	}
	
	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG, "doCreate");
		// The base-class create runs before this table's CREATE statement; the local _id is an
		// autoincrement key, while the server ID is a plain integer with no uniqueness constraint.
		super.doCreate(db);
		String sqlCreate = 
		"CREATE TABLE " + TABLENAME + "(" +
		COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
		COL_SERVER_ID + " INTEGER," +
		COL_CREATED_BY + " INTEGER," +
		COL_UPDATED_BY + " INTEGER," +
		COL_SCRIBBLE_PICTURE_ID + " INTEGER," +
		COL_CLIENT_ELEMENT_IDENTITY + " TEXT," +
		COL_COMMAND + " TEXT," +
		COL_VALUE + " TEXT," +
		COL_COLOR + " TEXT," +
		COL_WEIGHT + " INTEGER," +
		COL_TEXT + " TEXT," +
		COL_TIMESTAMP + " TEXT," +
		COL_CREATION_DATE + " TEXT" +
		");";
		
		
		db.execSQL(sqlCreate);
	}
	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability dbSupport, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, dbSupport, oldVersion, newVersion, tableName);
	}
	
	public static void removeData(SQLiteDatabase db, int intScribblePictureID){
		// Deletes every element row whose ScribblePicture_ID equals the argument; a picture with
		// no rows leaves the table unchanged.
		db.execSQL("DELETE FROM " + TB_ScribbleData.TABLENAME + " WHERE " + TB_ScribbleData.COL_SCRIBBLE_PICTURE_ID + " = " + String.valueOf(intScribblePictureID));
	}
	
	public static LinkedList<PolygonData> getLatestData(SQLiteDatabase cDB, String strTimeStamp, String intScribblePictureServerID){
		// Both arguments are bound as text and TimeStamp is a TEXT column, so the > test compares
		// strings character by character: "2" sorts after "10", and only timestamps written in one
		// fixed-width format order correctly. Rows come in no set order, and an empty LinkedList
		// is returned when nothing is newer.
		Cursor cursor = cDB.rawQuery("SELECT * FROM " + TABLENAME + " WHERE " + COL_SCRIBBLE_PICTURE_ID + " = ? AND " + COL_TIMESTAMP + " > ?", new String[]{String.valueOf(intScribblePictureServerID), String.valueOf(strTimeStamp)});
		LinkedList<PolygonData> listData = new LinkedList<PolygonData>();
		while (cursor.moveToNext()) {
			listData.add(new PolygonData(cursor));
		}
		cursor.close();
		return listData;
	}
}
