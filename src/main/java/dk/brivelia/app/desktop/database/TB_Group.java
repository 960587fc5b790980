/*
 * Describes the ProjectGroup table, which holds groups per project, creates the table, and reads
 * every group of one project as Group entities ordered by group name.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.database.entity.Group;

import java.util.LinkedList;
import java.util.List;

public class TB_Group extends SQL{

	private static final String	TAG						= "TB_Group";

	public static final String				COL_SERVER_ID			= "ID";
	public static final String			COL_ID			= "_id";
	public static final String COL_PROJECT_ID = "Project_ID";
	public static final String COL_NAME = "Groupname";
	public static final String COL_WEBMASTER = "Webmaster";

	public static final String			TABLENAME		= "ProjectGroup";

	public TB_Group()	{
		super(TABLENAME, COL_SERVER_ID);
		createColumn(COL_ID, 1, null, true, false);
		createColumn(COL_SERVER_ID, 1, null, false, true);
		createColumn(COL_PROJECT_ID, 1, null, false, true);
		createColumn(COL_NAME, 3, null, false, true);
		createColumn(COL_WEBMASTER, 5, null, false, true);
	}
	
	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i( TAG, "doCreate");
		super.doCreate( db );
		// _id is the autoincrement key; the server's ID is stored alongside it as a plain INTEGER.
		String createString = "CREATE TABLE " + TABLENAME
			+ " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ COL_SERVER_ID + " INTEGER, " 
			+ COL_PROJECT_ID + " INTEGER, " 
			+ COL_NAME + " VARCHAR(150), " 
			+ COL_WEBMASTER + " BOOLEAN " 
			+ ");";

		db.execSQL(createString);
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability sqlProgrammability, int oldVersion, int newVersion, String tableName) {
		Log.i( TAG, "doUpgrade");
		super.doUpgrade( db, sqlProgrammability, oldVersion, newVersion, tableName );
	}	
	
	/**
	 * Queries rows whose Project_ID equals projId, sorted by Groupname, and builds one Group per
	 * row from the cursor; an empty list means no match. A null projId produces Project_ID = null,
	 * which SQL never matches, so it also yields an empty list.
	 */
	public static List<Group> getProjectGroups(SQLiteDatabase db, Integer projId) {
		List<Group> list = new LinkedList<Group> ();
		Cursor cursor = db.query(TABLENAME, null, COL_PROJECT_ID + " = " + projId, null, null, null, COL_NAME);
		while(cursor.moveToNext()) {
			Group group = (Group) new Group(db).fetch(cursor);
			list.add(group);
		}
		cursor.close();
		return list;
	}
	
}
