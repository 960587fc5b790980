/*
 * Stores safety rounds in a local SQLite table and queries them per project. The constructor
 * registers the columns with the SQL base class, and doCreate issues the matching CREATE TABLE.
 * update() upserts a round keyed by its server ID. The list-query builders feed the cursor
 * methods, and getSafetyRoundData walks those cursors to build SafetyRound entities through fetch.
 * The SYNCHRONIZATION_* codes are the values kept in SyncStatus and matched by
 * getUnsyncedSafetyRounds, while getActionLevelMap counts rows of the SafetyRoundMeasure table for
 * a set of rounds.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.database.entity.SafetyRound;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TB_SafetyRound extends SQL
{
	
	private static final String CLASSNAME = "TB_SafetyRound";
	
	
	public static String TABLENAME = "SafetyRound";
	
	public static String COL_ID = "_id";
	public static String COL_SERVER_ID = "ID";
	public static String COL_SAFETYROUND_PROJECT_ID = "SafetyRoundProject_ID";
	public static String COL_NAME = "Name";
	public static String COL_IS_DRAFT = "IsDraft";
	public static String COL_INSPECTION_DATE = "InspectionDate";
	public static String COL_PARTICIPANTS = "Participants";
	public static String COL_DELETED = "Deleted";
	public static String COL_SYNC_STATUS = "SyncStatus";
	public static String COL_TIMESTAMP = "TimeStamp";
	public static String COL_UUID_STORAGE_ID = "UUIDStorage_ID";
	
	/**
	 * Values written to the SyncStatus column; getUnsyncedSafetyRounds compares against
	 * SYNCHRONIZATION_NOT_DONE and SYNCHRONIZATION_FAILED.
	 */
	public static final int SYNCHRONIZATION_DONE            = 0;
	public static final int SYNCHRONIZATION_NOT_DONE        = 1;
	public static final int SYNCHRONIZATION_FAILED          = 2;
	public static final int SYNCHRONIZATION_NOT_DONE_DELETED= 3;
	public static final int SYNCHRONIZATION_DONE_NOT_UPDATED= 4;


	public TB_SafetyRound()
	{
		// The base class gets the table name and the server ID column. Each createColumn call
		// below mirrors one column of the CREATE TABLE in doCreate, so a column added in one place
		// must also be added in the other.
		super( TABLENAME, COL_SERVER_ID );
		
		createColumn( COL_ID, 1, null, false, false );
		createColumn( COL_SERVER_ID, 1, null, true, true );
		createColumn( COL_SAFETYROUND_PROJECT_ID, 1, null, false, true );
		createColumn( COL_IS_DRAFT, 5, null, false, true );
		createColumn( COL_NAME, 3, null, false, true );
		createColumn( COL_INSPECTION_DATE, 4, null, false, true );
		createColumn( COL_PARTICIPANTS, 3, null, false, true );
		createColumn( COL_SYNC_STATUS, 1, null, false, true );
		createColumn( COL_DELETED, 5, null, false, true );
		createColumn( COL_TIMESTAMP, 3, null, false, true );
		createColumn( COL_UUID_STORAGE_ID, 1, null, false, true );
	
	}
	
	
	@Override
	public void doCreate( SQLiteDatabase db )
	{
		Log.i( CLASSNAME, "doCreate" );
		
		super.doCreate( db );
		
		// _id is a local autoincrement key while ID holds the server ID; ID carries no UNIQUE
		// constraint here, so update() is what matches rows to server IDs.
		db.execSQL(
				"CREATE TABLE " + TABLENAME + "("
				+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COL_SERVER_ID + " INTEGER,"
				+ COL_SAFETYROUND_PROJECT_ID + " INTEGER,"
				+ COL_NAME + " VARCHAR(255),"
				+ COL_IS_DRAFT + " BOOLEAN,"
				+ COL_INSPECTION_DATE + " DATETIME,"
				+ COL_PARTICIPANTS + " VARCHAR(255),"
				+ COL_SYNC_STATUS + " INTEGER,"
				+ COL_DELETED + " BOOLEAN,"
				+ COL_TIMESTAMP + " TEXT,"
				+ COL_UUID_STORAGE_ID + " INTEGER"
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
	 * Upserts one round by writing the server ID plus every non-null field, then trying an UPDATE
	 * of rows whose ID equals the instance's ID and inserting when none matched. The result is the
	 * count of updated rows when the update hits, the new row ID after an insert, or -1 if SQLite
	 * threw. Deleted and TimeStamp are not written, so an update leaves them as they are and an
	 * insert leaves them NULL.
	 */
	public static long update( SQLiteDatabase db, SafetyRound instance )
	{
		ContentValues cv = new ContentValues();
		long returnvalue = -1;
		
		cv.put( COL_SERVER_ID, instance.getID() );
		// Null fields are skipped rather than written as NULL, so a partly filled instance only
		// overwrites the columns it has.
		if( instance.getSafetyRoundProjectID() != null )
			cv.put( COL_SAFETYROUND_PROJECT_ID, instance.getSafetyRoundProjectID() );
		if( instance.getName() != null )
			cv.put( COL_NAME, instance.getName() );
		if( instance.isDraft() != null )
			cv.put( COL_IS_DRAFT, instance.isDraft() ? 1 : 0 );
		if( instance.getInspectionDate() != null )
			cv.put( COL_INSPECTION_DATE, instance.getInspectionDate() );
		if( instance.getParticipants() != null )
			cv.put( COL_PARTICIPANTS, instance.getParticipants() );
		if( instance.getUuidStorageID() != null )
			cv.put( COL_UUID_STORAGE_ID, instance.getUuidStorageID() );
		if( instance.getSyncStatus() != null )
			cv.put( COL_SYNC_STATUS, instance.getSyncStatus() );
		
		try{
			returnvalue = db.update( TABLENAME, cv,  COL_SERVER_ID + " = " + instance.getID(), null );
			// Zero updated rows means this server ID is not stored yet, so the same values are
			// inserted as a new row.
			if( returnvalue <= 0 ){
				returnvalue = db.insertOrThrow( TABLENAME, null, cv );
			}
		} catch( SQLException e )
		{
			e.printStackTrace();
			Log.v( CLASSNAME, e.getMessage() );
		}
		
		return returnvalue;
	}


	/**
	 * Returns one more than the largest absolute server ID, so negative IDs count by their
	 * magnitude: IDs -7 and 5 give MAX(ABS) = 7 and a result of 8.
	 */
	public static Integer getMaximalSafetyRoundID( SQLiteDatabase db )
	{

		String query = " SELECT MAX ( ABS (" + COL_SERVER_ID + ") ) AS 'MAX' FROM " + TABLENAME;
		Integer max = 0;

		Cursor cursor = db.rawQuery( query, null );

		cursor.moveToFirst();

		max = cursor.getInt( cursor.getColumnIndex( "MAX" ) );

		cursor.close();

		return ( max + 1 );

	}
	
	
	/**
	 * Builds, without running it, a SELECT of all rounds of the project. A null draft adds no
	 * filter, true keeps IsDraft = 1 and false keeps IsDraft = 0. Rows are ordered by the absolute
	 * server ID, so -2 sorts before 3 when ascending.
	 */
	public static String getSafetyRoundListDraftDependentQuery( SQLiteDatabase db, Integer projectId, Boolean draft, boolean ascending )
	{
		
		String isDraftQuery = "";
		String query;
		
		if( draft != null )
		{
			isDraftQuery = " AND " + COL_IS_DRAFT + " = " + ( draft ? " 1 " : " 0 " );
		}
		
		query = "SELECT * FROM " + TABLENAME +
		" WHERE " + COL_SAFETYROUND_PROJECT_ID + " = " + projectId +
		isDraftQuery +
		" ORDER BY ABS( " + COL_SERVER_ID + " ) " +
		(ascending ? " ASC " : " DESC");
		
		return query;
		
	}
	
	
	public static String getSafetyRoundListQuery( SQLiteDatabase db, Integer projectId, boolean ascending )
	{
		
		return getSafetyRoundListDraftDependentQuery( db, projectId, null, ascending );
		
	}
	
	
	public static List<Integer> getUnsyncedSafetyRounds( SQLiteDatabase db, Integer projectId )
	{
		
		return getUnsyncedSafetyRounds( db, projectId, null );
		
	}
	
	
	public static Cursor getSafetyRoundCursor( SQLiteDatabase db, Integer projectId, boolean ascending )
	{
		
		return db.rawQuery( getSafetyRoundListQuery( db, projectId, ascending ), null );
		
	}
	
	
	/**
	 * Passes draft = true, so the cursor holds only rounds still marked as drafts.
	 */
	public static Cursor getSafetyRoundNotSubmittedCursor( SQLiteDatabase db, Integer projectId, boolean ascending )
	{
		
		return db.rawQuery( getSafetyRoundListDraftDependentQuery( db, projectId, true, ascending ), null );
		
	}
	
	
	/**
	 * Runs the unfiltered list query and turns each row into a SafetyRound through fetch; the
	 * cursor is closed before returning, so the list keeps no open cursor.
	 */
	public static List<SafetyRound> getSafetyRoundData( SQLiteDatabase db, Integer projectId, boolean ascending )
	{
		
		List<SafetyRound> data = new LinkedList<SafetyRound>();
		Cursor c;
		
		c = getSafetyRoundCursor( db, projectId, ascending );
		
		while( c.moveToNext() )
		{
			
			data.add( (SafetyRound) new SafetyRound( db ).fetch( c ) );
			
		}
		
		c.close();
		
		return data;
		
	}
	
	
	/**
	 * Collects the server IDs of rounds waiting for sync. A null projectId matches any round with
	 * a project set, and a null safetyRoundId adds no ID filter.
	 */
	public static List<Integer> getUnsyncedSafetyRounds( SQLiteDatabase db, Integer projectId, Integer safetyRoundId )
	{
		
		List<Integer> ids = new LinkedList<Integer>();
		String restriction = safetyRoundId == null ? " " :
			" AND " + COL_SERVER_ID + " = " + safetyRoundId;
		String projectRestriction = projectId == null ? COL_SAFETYROUND_PROJECT_ID + " NOT NULL "
			: COL_SAFETYROUND_PROJECT_ID + " = " + projectId;
		// Rounds not yet synced, or failed and no longer drafts, within the given restrictions
		Cursor cursor = db.rawQuery( "SELECT ID FROM " + TABLENAME +
			" WHERE " +
			projectRestriction +
			restriction +
			" AND ( " +
				COL_SYNC_STATUS + " = " + SYNCHRONIZATION_NOT_DONE + " OR " +
				COL_SYNC_STATUS + " = " + SYNCHRONIZATION_FAILED + " AND " +
				COL_IS_DRAFT + " = 0 )",
			null );

		while( cursor.moveToNext() )
		{
			
			ids.add( cursor.getInt( cursor.getColumnIndex( COL_SERVER_ID ) ) );
			
		}

		cursor.close();
		
		return ids;
		
	}


	/**
	 * Wraps the single round ID in a list so it goes through the same multi-round query.
	 */
	public static HashMap<Integer, Integer> getActionLevelMap( SQLiteDatabase db, Integer safetyRoundId )
	{

		List<Integer> ids = new LinkedList<Integer>();
		ids.add( safetyRoundId );
		return getActionLevelMap( db, ids );

	}


	/**
	 * Counts the measures of the given rounds per action level 0 to 3 and returns the counts keyed
	 * by that level, with the IDs joined by commas into an IN list. The aggregate has no GROUP BY,
	 * so it yields one row even when no measure matches, and each key then maps to 0. Measures
	 * with levels 0, 2, 2 and 3 give {0=1, 1=0, 2=2, 3=1}.
	 */
	public static HashMap<Integer, Integer> getActionLevelMap( SQLiteDatabase db, List<Integer> safetyRoundIds )
	{
		
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		Cursor cursor;
		String _ids = SQL.collectionToString( safetyRoundIds, "," );
		
		cursor = db.rawQuery( "SELECT " +
			" COUNT (CASE WHEN SRM." + TB_SafetyRoundMeasure.COL_ACTION_LEVEL + " = 0 THEN 1 ELSE NULL END ) AS Def, " +
		    " COUNT (CASE WHEN SRM." + TB_SafetyRoundMeasure.COL_ACTION_LEVEL + " = 1 THEN 1 ELSE NULL END ) AS None, " +
		    " COUNT (CASE WHEN SRM." + TB_SafetyRoundMeasure.COL_ACTION_LEVEL + " = 2 THEN 1 ELSE NULL END ) AS Moderate, " +
		    " COUNT (CASE WHEN SRM." + TB_SafetyRoundMeasure.COL_ACTION_LEVEL + " = 3 THEN 1 ELSE NULL END ) AS Severe" +
			" FROM " + TB_SafetyRoundMeasure.TABLENAME + " AS SRM " +
			" WHERE " + TB_SafetyRoundMeasure.COL_SAFETYROUND_ID + " IN ( " + _ids + " ) ", null );
		
		if(cursor.moveToFirst())
		{
			map.put( 0, cursor.getInt( cursor.getColumnIndex( "Def" ) ) );
			map.put( 1, cursor.getInt( cursor.getColumnIndex( "None" ) ) );
			map.put( 2, cursor.getInt( cursor.getColumnIndex( "Moderate" ) ) );
			map.put( 3, cursor.getInt( cursor.getColumnIndex( "Severe" ) ) );
		}
		
		cursor.close();

		return map;
		
	}


	public static boolean readyForSubmit( SQLiteDatabase db, Integer safetyRoundId ) {
		return true;
	}
}
