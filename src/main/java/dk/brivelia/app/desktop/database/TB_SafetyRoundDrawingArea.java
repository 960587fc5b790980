/*
 * Stores the drawing areas of safety-round projects in a local SQLite table. The constructor
 * registers the columns with the SQL base class, doCreate creates the matching table, and getAreas
 * lists the non-deleted areas of one project as entities.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.database.entity.SafetyRoundDrawingArea;

import java.util.LinkedList;
import java.util.List;

public class TB_SafetyRoundDrawingArea extends SQL
{
	
	private static final String CLASSNAME = "TB_SafetyRoundDrawingArea";
	
	
	public static String TABLENAME = "SafetyRoundDrawingArea";
	
	public static String COL_ID = "_id";
	public static String COL_SERVER_ID = "ID";
	public static String COL_SAFETYROUND_PROJECT_ID = "SafetyRoundProject_ID";
	public static String COL_NAME = "Name";
	public static String COL_IS_DEFAULT = "IsDefault";
	public static String COL_DELETED = "Deleted";
	public static String COL_TIMESTAMP = "TimeStamp";


	public TB_SafetyRoundDrawingArea()
	{
		// Each createColumn call mirrors one column of the CREATE TABLE in doCreate.
		super( TABLENAME, COL_SERVER_ID );
		
		createColumn( COL_ID, 1, null, false, false );
		createColumn( COL_SERVER_ID, 1, null, true, true );
		createColumn( COL_SAFETYROUND_PROJECT_ID, 1, null, false, true );
		createColumn( COL_NAME, 3, null, false, true );
		createColumn( COL_IS_DEFAULT, 5, null, false, true );
		createColumn( COL_DELETED, 5, null, false, true );
		createColumn( COL_TIMESTAMP, 3, null, false, true );
	
	}
	
	
	@Override
	public void doCreate( SQLiteDatabase db )
	{
		Log.i( CLASSNAME, "doCreate" );
		
		super.doCreate( db );
		
		db.execSQL(
			"CREATE TABLE " + TABLENAME + "("
			+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COL_SERVER_ID + " INTEGER,"
			+ COL_SAFETYROUND_PROJECT_ID + " INTEGER,"
			+ COL_NAME + " VARCHAR(255),"
			+ COL_IS_DEFAULT + " BOOLEAN,"
			+ COL_DELETED + " BOOLEAN,"
			+ COL_TIMESTAMP + " TEXT"
			+ ");"
		);
		
	}
	
	
	@Override
	public void doUpgrade( SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName )
	{
		Log.i( CLASSNAME, "doUpgrade" );
		
		super.doUpgrade( db, programmability, oldVersion, newVersion, tableName );
	}

	
	/**
	 * Returns the areas of the project whose Deleted flag is 0, turned into entities through
	 * fetch. Ordering by IsDefault DESC puts rows stored with 1 ahead of 0, so default areas come
	 * first and ties are sorted by name: areas B (default), C and A come back as B, A, C.
	 */
	public static List<SafetyRoundDrawingArea> getAreas( SQLiteDatabase db, Integer projectId )
	{

		LinkedList<SafetyRoundDrawingArea> list = new LinkedList<SafetyRoundDrawingArea>();
		Cursor cursor;

		cursor = db.query( TABLENAME, null, COL_SAFETYROUND_PROJECT_ID + " = " + projectId + " AND " + COL_DELETED + " = 0",
			null, null, null, COL_IS_DEFAULT + " DESC, " + COL_NAME + " ASC" );
		
		while( cursor.moveToNext() )
		{
		
			list.add( (SafetyRoundDrawingArea) new SafetyRoundDrawingArea( db ).fetch( cursor ) );
			
		}
		
		// The cursor is closed before returning, so the caller receives only the entities.
		cursor.close();

		return list;
		
	}
	
}
