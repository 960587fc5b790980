/*
 * Defines the project table: one row per project with descriptive text, counters and two timestamp
 * strings, keyed by the server ID passed to the SQL base class. The constructor's column
 * descriptors and the CREATE TABLE in doCreate list the same columns in the same order. The static
 * helpers either hand back a SQL string for the caller to run, or change one column of the rows
 * with a given server ID through an UPDATE. None of them inserts a row.
 */
package dk.brivelia.app.desktop.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TB_SafetyRoundProject extends SQL	{
	private static final String TAG = "TB_SafetyRoundProject";
    
    public static String TABLENAME = "SafetyRoundProject";
    public static String COL_ID = "_id";
    public static String COL_SERVER_ID = "ID";
    public static String COL_SN = "SN";
    public static String COL_NAME = "Name";
    public static String COL_CITY = "City";
    public static String COL_COUNTRY = "Country";
    public static String COL_CREATION_DATE = "CreationDate";
    public static String COL_CREATED_BY = "CreatedBy";
    public static String COL_FILES_ID = "Files_ID";
    public static String COL_ACCESS_TYPE = "AccessType";
	public static String COL_LAST_LOGIN_DATE = "LastLoginDate";
	public static String COL_N_MEASURES = "NumberOfMeasures";
	public static String COL_N_DEF_MEASURES = "NumberOfDefaultMeasures";
	public static String COL_N_NONE_MEASURES = "NumberOfNoneMeasures";
	public static String COL_N_MODERATE_MEASURES = "NumberOfModerateMeasures";
	public static String COL_N_SEVERE_MEASURES = "NumberOfSevereMeasures";
	public static String COL_N_ACTIVE_TASKS = "NumberOfActiveTasks";
	public static String COL_N_TOTAL_MEASURES = "TotalMeasureCount";
	public static String COL_N_TOTAL_TASKS = "TotalTaskCount";
	public static String COL_DELETED = "Deleted";
	public static String COL_DEFINITIONS_TIMESTAMP = "DefinitionsTimestamp";
	public static String COL_VALUES_TIMESTAMP = "ValuesTimestamp";
	public static int    ACCESS_TYPE_ADMIN = 1;
	public static int    ACCESS_TYPE_REGISTRATOR = 2;
	public static int    ACCESS_TYPE_OBSERVER = 3;
	public static int    ACCESS_TYPE_TRADE_OWNER = 4;

    /**
     * The server ID is the base class key column, and it is the only descriptor with the fourth
     * argument true. _id is the only one with the fifth argument false.
     */
    public TB_SafetyRoundProject () {
    	super(TABLENAME, COL_SERVER_ID);
    	createColumn (COL_ID,						1, null, 	false, false);
    	createColumn (COL_SERVER_ID, 				1, null, 	true, true);
        createColumn (COL_SN, 						3, null, 		false, true);
        createColumn (COL_NAME,						3, null, 		false, true);
		createColumn (COL_CITY,						3, null, 		false, true);
		createColumn (COL_COUNTRY,					3, null, 		false, true);
		createColumn (COL_CREATION_DATE, 			4, null, 	false, true);
		createColumn (COL_CREATED_BY,				3, null, 		false, true);
		createColumn (COL_FILES_ID,					1, null, 	false, true);
		createColumn (COL_ACCESS_TYPE,				1, null, 	false, true);
		createColumn (COL_LAST_LOGIN_DATE,			4, null, 	false, true);
		createColumn (COL_N_MEASURES,				1, null, 	false, true);
		createColumn (COL_N_DEF_MEASURES,			1, null, 	false, true);
		createColumn (COL_N_NONE_MEASURES,			1, null, 	false, true);
		createColumn (COL_N_MODERATE_MEASURES,		1, null, 	false, true);
		createColumn (COL_N_SEVERE_MEASURES,		1, null, 	false, true);
		createColumn (COL_N_ACTIVE_TASKS,			1, null, 	false, true);
		createColumn (COL_N_TOTAL_MEASURES,			1, null, 	false, true);
		createColumn (COL_N_TOTAL_TASKS,			1, null, 	false, true);
		createColumn (COL_DELETED, 					5, null, 	false, true);
		createColumn (COL_DEFINITIONS_TIMESTAMP,	3, null, 		false, true);
		createColumn (COL_VALUES_TIMESTAMP,			3, null, 		false, true);
    }

    @Override
    public void doCreate(SQLiteDatabase db) {
		Log.i(TAG, "doCreate");
    	super.doCreate(db);
		// SQLite does not enforce the VARCHAR(255) length. DATE and BOOLEAN are not storage types
		// of their own; those declarations give NUMERIC affinity, while VARCHAR and TEXT give TEXT
		// affinity.
		db.execSQL ("CREATE TABLE " + TABLENAME + "("
				+ COL_ID                                        +   " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COL_SERVER_ID                                 +   " INTEGER,"
				+ COL_SN                                        +   " VARCHAR(255),"
				+ COL_NAME                                      +   " VARCHAR(255),"
				+ COL_CITY                                   	+   " VARCHAR(255),"
				+ COL_COUNTRY                                  	+   " VARCHAR(255),"
				+ COL_CREATION_DATE     						+   " DATE,"
				+ COL_CREATED_BY                    			+   " VARCHAR(255),"
				+ COL_FILES_ID                   				+   " INTEGER,"
				+ COL_ACCESS_TYPE     							+   " INTEGER,"
				+ COL_LAST_LOGIN_DATE		    				+   " DATE,"
				+ COL_N_MEASURES    							+   " INTEGER,"
				+ COL_N_DEF_MEASURES    						+   " INTEGER,"
				+ COL_N_NONE_MEASURES    						+   " INTEGER,"
				+ COL_N_MODERATE_MEASURES   		+   " INTEGER,"
				+ COL_N_SEVERE_MEASURES     	+   " INTEGER,"
				+ COL_N_ACTIVE_TASKS     						+   " INTEGER,"
				+ COL_N_TOTAL_MEASURES    						+   " INTEGER,"
				+ COL_N_TOTAL_TASKS    							+   " INTEGER,"
				+ COL_DELETED    	                     			+   " BOOLEAN,"
				+ COL_DEFINITIONS_TIMESTAMP						+   " TEXT,"
				+ COL_VALUES_TIMESTAMP                          +   " TEXT" + " );");
    }

	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, programmability, oldVersion, newVersion, tableName);
	}


	/**
	 * Only builds the statement: db is not used and nothing is executed. No Deleted filter is
	 * applied, so every project row is listed, highest server ID first, e.g. 12, 9, 3.
	 */
	public static String getSafetyRoundProjectListQuery(SQLiteDatabase db) {
		String query = " SELECT * " +
				" FROM " + TABLENAME +
				" ORDER BY " + COL_SERVER_ID + " DESC";
		return query;
	}

	/**
	 * The timestamp is bound through the ? placeholder, so it is stored as the exact string given,
	 * while projectID is concatenated into the WHERE clause. When no row has that server ID,
	 * nothing changes and no row is created.
	 */
	public static void updateValuesTimestamp(SQLiteDatabase db, Integer projectID, String timestampValues) {
		db.execSQL("UPDATE " + TABLENAME +
				" SET " + COL_VALUES_TIMESTAMP + " = ?" +
				" WHERE " + COL_SERVER_ID + " = " + projectID, new Object[] {timestampValues});
	}

	/**
	 * The count is written as a quoted literal, e.g. '12'. SQLite converts it back to the integer
	 * 12 because the column has INTEGER affinity. A project ID with no matching row leaves the
	 * table unchanged.
	 */
	public static void updateTotalMeasureCount(SQLiteDatabase db, Integer projectID, Integer measureCount) {
		db.execSQL("UPDATE " + TABLENAME +
				" SET " + COL_N_TOTAL_MEASURES + " = '" + measureCount + "'" +
				" WHERE " + COL_SERVER_ID + " = " + projectID);
	}

	/**
	 * Same pattern as updateTotalMeasureCount, applied to the TotalTaskCount column.
	 */
	public static void updateTotalTaskCount(SQLiteDatabase db, Integer projectID, Integer taskCount) {
		db.execSQL("UPDATE " + TABLENAME +
				" SET " + COL_N_TOTAL_TASKS + " = '" + taskCount + "'" +
				" WHERE " + COL_SERVER_ID + " = " + projectID);
	}
}
