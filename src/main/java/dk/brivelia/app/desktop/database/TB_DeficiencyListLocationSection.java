/*
 * Stores the sections of a location picture in a local table. The columns registered in the
 * constructor match the CREATE TABLE statement, and doDelete only defers to the base class. The
 * two static lookups read rows into DeficiencyListLocationSection entities through fetch: one
 * finds a single section by server ID, the other finds all sections of a picture.
 */
package dk.brivelia.app.desktop.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.database.entity.DeficiencyListLocationSection;

import java.util.LinkedList;

/**
 * Table of the sections of a location picture
 * 
 */
public class TB_DeficiencyListLocationSection extends SQL {
	private static final String TAG = "DeficiencyListLocationSection";

	
	public static final String TABLENAME                      = "DeficiencyListLocationSection";
	public static final String COL_ID                         = "_id";
	public static final String COL_SERVER_ID                  = "ID";	
	public static final String COL_DEFICIENCY_LIST_LOCATION_PICTURE_ID   = "DeficiencyListLocationPicture_ID";
	public static final String COL_NAME                       = "Name";
	public static final String COL_GEOMETRY                   = "Geometry";
	public static final String COL_X                          = "X";
	public static final String COL_Y                          = "Y";
	public static final String COL_WIDTH                      = "Width";
	public static final String COL_HEIGHT                     = "Height";
	public static final String COL_TIMESTAMP                  = "TimeStamp";
	public static final String COL_THUMBNAIL_SIZE             = "ThumbnailSize";
	public static final String COL_DELETED                    = "Deleted";
	
	/**
	 * Every column except _id is registered with true as its last argument. Geometry and TimeStamp
	 * use type code 3 and are stored as TEXT, like Name.
	 */
	public TB_DeficiencyListLocationSection() {
		super(TABLENAME, COL_SERVER_ID);
		
		createColumn(COL_ID,                  1, null, false, false);
		createColumn(COL_SERVER_ID,           1, null, true,  true);
		
		createColumn(COL_DEFICIENCY_LIST_LOCATION_PICTURE_ID,  1, null, false, true);
		createColumn(COL_NAME,                3, null, false, true);
		createColumn(COL_GEOMETRY,            3, null, false, true);
		createColumn(COL_X,                   1, null, false, true);
		createColumn(COL_Y,                   1, null, false, true);
		createColumn(COL_WIDTH,               1, null, false, true);
		createColumn(COL_HEIGHT,              1, null, false, true);
		createColumn(COL_TIMESTAMP,           3, null, false, true);
		createColumn(COL_THUMBNAIL_SIZE,      1, null, false, true);
		createColumn(COL_DELETED,             1, null, false, true);
	}


	@Override
	public void doCreate ( SQLiteDatabase db ) {
		Log.i(TAG, "doCreate");
		
		super.doCreate( db );
		
		String createTable = "CREATE TABLE " + TABLENAME + "("
		+ 	COL_ID                      + " INTEGER PRIMARY KEY AUTOINCREMENT," 	
		+ 	COL_SERVER_ID               + " INTEGER," 		
		+ 	COL_DEFICIENCY_LIST_LOCATION_PICTURE_ID   + " INTEGER," 				
		+ 	COL_NAME                    + " TEXT," 	
		+ 	COL_GEOMETRY                + " TEXT," 		
		+ 	COL_X                       + " INTEGER," 		
		+ 	COL_Y                       + " INTEGER," 		
		+ 	COL_WIDTH                   + " INTEGER," 		
		+ 	COL_HEIGHT                  + " INTEGER," 		
		+ 	COL_TIMESTAMP               + " TEXT," 		
		+ 	COL_THUMBNAIL_SIZE          + " INTEGER," 		
		+ 	COL_DELETED                 + " INTEGER" 								
						
		+ ");";					
		db.execSQL(createTable);
	}


	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability progs, int oldVersionNumber, int newVersionNumber, String tableName) {
		Log.i(TAG, "doUpgrade");
		
		super.doUpgrade(db, progs, oldVersionNumber, newVersionNumber, tableName);
	}
	
	
	@Override
	public boolean doDelete(SQLiteDatabase db, Context context) {
		return super.doDelete( db, context );
	}
	
	
	/**
	 * The loop fetches every row that matches and keeps only the last one. If server IDs are
	 * duplicated, the last row SQLite returns is the result. The method returns null when no row
	 * matches.
	 */
	public static DeficiencyListLocationSection getSection(SQLiteDatabase db, int id) {
		DeficiencyListLocationSection item = null;
		
		Cursor c = db.query(TABLENAME, 
				null, 
				COL_SERVER_ID + " = " + id, 
				null, null, null, null);
		
		while(c.moveToNext() == true) {
			item = (DeficiencyListLocationSection) new DeficiencyListLocationSection(db).fetch(c);
		}
		c.close();
		
		return item;
	}
	
	   	
	/**
	 * Returns an empty list, never null, when the picture has no sections. There is no ORDER BY,
	 * so the order is whatever SQLite returns. Rows whose Deleted column is set are included,
	 * because the query does not filter on it.
	 */
	public static LinkedList<DeficiencyListLocationSection> getSections(SQLiteDatabase db, int pictureID) {
		LinkedList<DeficiencyListLocationSection> items = new LinkedList<DeficiencyListLocationSection>();
		
		Cursor c;
		
		c = db.query(TABLENAME, 
				null, 
				COL_DEFICIENCY_LIST_LOCATION_PICTURE_ID + " = " + pictureID, 
				null, null, null, null);
		
		while(c.moveToNext() == true) {
			DeficiencyListLocationSection section = (DeficiencyListLocationSection) new DeficiencyListLocationSection(db).fetch(c);
			
			items.add(section);
		}
		c.close();
		
		return items;
	}
}
