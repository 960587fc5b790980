/*
 * Defines the table of deficiency-list folders, which form a tree through a parent folder ID and
 * are split into categories. Each row also holds the folder's name, files ID and per-status counts
 * of deficiencies plus a count of unread posts. The static helpers build the query that lists the
 * child folders of one parent in one category, and delete the child folders of one parent. In both
 * helpers a folder ID of -1 means the top level, where the parent column is NULL.
 */
package dk.brivelia.app.desktop.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TB_DeficiencyListFolder extends SQL
{
	private static final String TAG = "TB_DeficiencyListFolder";

	public static final String TABLENAME = "DeficiencyListFolder";
	public static final String COL_ID = "_id";
	public static final String COL_SERVER_ID = "ID";
	public static final String COL_PARENT_FOLDER_ID = "ParentFolder_ID";
	public static final String COL_FILES_ID = "Files_ID";
	public static final String COL_NAME = "Name";
	public static final String COL_CATEGORY = "Category";
	public static final String COL_NUMBER_OF_DEFICIENCIES = "NumberOfDeficiencies";
	public static final String COL_NUMBER_OF_VISIBLE_DEFICIENCIES = "NumberOfVisibleDeficiencies";
	public static final String COL_NUMBER_OF_COMPLETED_DEFICIENCIES = "NumberOfCompletedDeficiencies";
	public static final String COL_NUMBER_OF_AWAITING_DEFICIENCIES = "NumberOfAwaitingDeficiencies";
	public static final String COL_NUMBER_OF_DENIED_DEFICIENCIES = "NumberOfDeniedDeficiencies";
	public static final String COL_NUMBER_OF_APPROVED_DEFICIENCIES = "NumberOfApprovedDeficiencies";
	public static final String COL_NUMBER_OF_DRAFT_DEFICIENCIES = "NumberOfDraftDeficiencies";
	public static final String COL_NUMBER_OF_OVERDUE_DEFICIENCIES = "NumberOfOverdueDeficiencies";
	public static final String COL_NUMBER_OF_UNREAD_POSTS = "NumberOfUnreadPosts";
	/**
	 * Values of the Category column.
	 */
	public static final int CATEGORY_QUALITY_CONTROL = 0;
	public static final int CATEGORY_DEFECT_MANAGEMENT = 1;
	public static final int CATEGORY_ALL = 2;


	/**
	 * Registers the columns with the base class, keyed on the server ID. Here the server ID, not
	 * _id, is the column that passes true in both flags.
	 */
	public TB_DeficiencyListFolder()
	{
		super(TABLENAME, COL_SERVER_ID);
		createColumn( COL_ID,                            1,    null, false, false );
		createColumn( COL_SERVER_ID,                     1,    null, true,  true  );
		createColumn( COL_PARENT_FOLDER_ID,              1,    null, false, true );
		createColumn( COL_FILES_ID,                      1,    null, false, true  );
		createColumn( COL_NAME,                          3,    null, false, true  );
		createColumn( COL_CATEGORY,                      1,    null, false, true  );
		createColumn( COL_NUMBER_OF_DEFICIENCIES,        1,    null, false, true );
		createColumn( COL_NUMBER_OF_VISIBLE_DEFICIENCIES,1,    null, false, true  );
		createColumn( COL_NUMBER_OF_COMPLETED_DEFICIENCIES,1,    null, false, true  );
		createColumn( COL_NUMBER_OF_AWAITING_DEFICIENCIES,1,    null, false, true  );
		createColumn( COL_NUMBER_OF_DENIED_DEFICIENCIES, 1,    null, false, true  );
		createColumn( COL_NUMBER_OF_APPROVED_DEFICIENCIES,1,    null, false, true  );
		createColumn( COL_NUMBER_OF_DRAFT_DEFICIENCIES,  1,    null, false, true  );
		createColumn( COL_NUMBER_OF_OVERDUE_DEFICIENCIES,1,    null, false, true  );
		createColumn( COL_NUMBER_OF_UNREAD_POSTS,        1,    null, false, true  );
	}

	@Override
	public void doCreate(SQLiteDatabase db)
	{
		Log.i(TAG, "doCreate");
		super.doCreate(db);
		// The server ID is declared UNIQUE both on the column and as a table constraint, so SQLite
		// rejects a second row with the same ID as a constraint violation.
		String sql = "CREATE TABLE " + TABLENAME + "(" +
				COL_ID +" INTEGER PRIMARY KEY AUTOINCREMENT," +
				COL_SERVER_ID +" INTEGER UNIQUE," +
				COL_PARENT_FOLDER_ID +" INTEGER," +
				COL_FILES_ID +" INTEGER," +
				COL_NAME +" TEXT," +
				COL_CATEGORY +" INTEGER," +
				COL_NUMBER_OF_DEFICIENCIES+" INTEGER," +
				COL_NUMBER_OF_VISIBLE_DEFICIENCIES+" INTEGER," +
				COL_NUMBER_OF_COMPLETED_DEFICIENCIES+" INTEGER," +
				COL_NUMBER_OF_AWAITING_DEFICIENCIES+" INTEGER," +
				COL_NUMBER_OF_DENIED_DEFICIENCIES+" INTEGER," +
				COL_NUMBER_OF_APPROVED_DEFICIENCIES+" INTEGER," +
				COL_NUMBER_OF_DRAFT_DEFICIENCIES+" INTEGER," +
				COL_NUMBER_OF_OVERDUE_DEFICIENCIES+" INTEGER," +
				COL_NUMBER_OF_UNREAD_POSTS+" INTEGER," +
				"UNIQUE ( "+
				COL_SERVER_ID+
				" ));";
		db.execSQL(sql);
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName)
	{
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, programmability, oldVersion, newVersion, tableName);
	}

	/**
	 * Only builds the SQL string; db is not used. For example, category 1 and folder 7 give a
	 * WHERE clause of ParentFolder_ID = 7 AND Category = 1, while folder -1 tests the parent for
	 * NULL. Sorting on UPPER(Name) makes the order ignore case for ASCII letters.
	 */
	public static String getFoldersQuery( SQLiteDatabase db, int category, int deficiencyListFolderID )
	{
		return "SELECT * FROM "+TABLENAME+
				" WHERE "+ COL_PARENT_FOLDER_ID+(deficiencyListFolderID == -1 ? " IS NUll " : " = "+deficiencyListFolderID)+
				" AND "+COL_CATEGORY+" = "+category+
				" ORDER BY UPPER( "+COL_NAME+")"+
				" ASC";
	}

	/**
	 * Removes only the direct children of the folder, not deeper descendants. Returns true when at
	 * least one row was deleted.
	 */
	public static boolean deleteSubFolders( SQLiteDatabase db, int deficiencyListFolderID )
	{
		return db.delete(TABLENAME, COL_PARENT_FOLDER_ID + (deficiencyListFolderID == -1 ? " IS NULL " : " = " + deficiencyListFolderID), null) > 0;
	}
}
