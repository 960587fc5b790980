/*
 * Defines the local SQLite table of deficiency lists: its column names and code constants, the
 * column registry handed to the SQL base class, and the matching CREATE TABLE statement. Static
 * helpers build SQL by concatenating ids and integer codes, run it on a caller-supplied database,
 * and read single values by the server ID column. deleteCascade removes a list's deficiencies
 * first, then child rows before their parents, and the list row last. Most of those deletes are
 * limited to rows whose Received flag is 0. The deadline and unsynced-count helpers read no list
 * row themselves and work from their arguments.
 */
package dk.brivelia.app.desktop.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.general.view.DateTimeEdit;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * An instance registers the table's columns with the SQL base class; the static methods need no
 * instance and work directly on the SQLiteDatabase they are given.
 */
public class TB_DeficiencyList extends SQL
{
	private static final String TAG = TB_DeficiencyList.class.getSimpleName();

	public static final String TABLENAME = "DeficiencyList";	

	public static final String COL_NAME = "Name";	
	public static final String COL_DN = "DN";	
	public static final String COL_NUMBER_OF_DEFICIENCIES = "NumberOfDeficiencies";
	public static final String COL_NUMBER_OF_DEFICIENCIES_ORIGINAL = "NumberOfDeficienciesOriginal";
	public static final String COL_NUMBER_OF_DEFICIENCIES_VISIBLE = "NumberOfDeficienciesVisible";
	public static final String COL_NUMBER_OF_COMPLETED_DEFICIENCIES = "NumberOfCompletedDeficiencies";
	public static final String COL_NUMBER_OF_AWAITING_DEFICIENCIES = "NumberOfAwaitingDeficiencies";
	public static final String COL_NUMBER_OF_DENIED_DEFICIENCIES = "NumberOfDeniedDeficiencies";
	public static final String COL_NUMBER_OF_APPROVED_DEFICIENCIES = "NumberOfApprovedDeficiencies";
	public static final String COL_NUMBER_OF_DRAFT_DEFICIENCIES = "NumberOfDraftDeficiencies";
	public static final String COL_USER_TYPE = "UserType";
	public static final String COL_USER_LEVEL = "UserLevel";
	public static final String COL_LIST_TYPE = "ListType";
	public static final String COL_DEFINITIONS_TIMESTAMP = "DefinitionsTimestamp";
	public static final String COL_VALUES_TIMESTAMP = "ValuesTimestamp";
	/**
	 * Local autoincrement key, distinct from COL_SERVER_ID, which the constructor passes to the
	 * base class and which every lookup and delete in this class filters on.
	 */
	public static final String COL_ID = "_id";
	public static final String COL_SERVER_ID = "ID";
	public static final String COL_STATUS = "Status";
	public static final String COL_UNREAD_POSTS = "HasUnreadPosts";
	public static final String COL_RECEIVED_STATUS = "ReceivedStatus";	
	public static final String COL_IMAGE_ID = "Image_ID";
	public static final String COL_WORKFLOW = "Workflow";
	public static final String COL_DEADLINE_DAYS = "DeadlineDays";
	public static final String COL_DEADLINE_TIME = "DeadlineTime";
	public static final String COL_DEADLINE_HIGHLIGHT_BEFORE_NUMBER_OF_DAYS = "DeadlineHighlightBeforeNumberOfDays";
	public static final String COL_DEADLINE_HIGHLIGHT_BEFORE = "DeadlineHighlightBefore";
	
	public static final String COL_FOLDER_ID = "Folder_ID";
	public static final String COL_MOBILE_ACCESS = "MobileAccess";
	public static final String COL_ALLOW_CONTRACTORS_TO_CREATE_REGISTRATIONS = "AllowContractorsToCreateRegistrations";
	
	public static final String COL_LEVEL1_NAME = "Level1Name";
	public static final String COL_LEVEL2_NAME = "Level2Name";
	public static final String COL_LEVEL3_NAME = "Level3Name";
	
	public static final int DEADLINE_HIGHLIGHT_ALL = 0;
	public static final int DEADLINE_HIGHLIGHT_CONTRACTORS = 1;
	public static final int DEADLINE_HIGHLIGHT_NO = 2;
		
	@SuppressWarnings("unused")
	public static final int LIST_STATUS_ACTIVE = 0;
	public static final int LIST_STATUS_FINISHED = 1;
	public static final int LIST_STATUS_DEMO = 2;
	public static final int LIST_STATUS_TEMPLATE = 3;
	public static final int LIST_STATUS_GLOBAL_TEMPLATE = 4;
	public static final int LIST_STATUS_ARCHIVE = 5;
	
	public static final int TYPE_ADMINISTRATOR = 0;
	public static final int TYPE_OBSERVER = 1;
	public static final int TYPE_ENTREPRENEUR = 2;
	public static final int TYPE_COORDINATOR = 3;
	
	/**
	 * Codes for COL_RECEIVED_STATUS; deleteCascade removes a list row only while it still holds
	 * STATUS_NOT_RECEIVED.
	 */
	public static final int STATUS_NOT_RECEIVED = 0;
	public static final int STATUS_RECIEVED_UNCHANGED = 1;
	public static final int STATUS_RECEIVED_CHANGED = 2;
	public static final int STATUS_RECEIVED_NEW = 3;

	/**
	 * Codes compared with COL_WORKFLOW by the query builders and the unsynced count;
	 * CAPTURE_TYPE_ALL makes the builders drop that filter entirely.
	 */
	public static final int CAPTURE_TYPE_WORKFLOW_OFF = 0;
	public static final int CAPTURE_TYPE_WORKFLOW_ON = 1;
	public static final int CAPTURE_TYPE_ALL = 2;
	public static final int CAPTURE_TYPE_SAFETY_ROUND = 3;
	
	public static final int LIST_TYPE_CAPTURE_2ND_LEVEL = 0;
	public static final int LIST_TYPE_CAPTURE_3RD_LEVEL= 1;
	
	public static final int LIST_ENHANCED_PERMISSIONS_OFF = 0;
	public static final int LIST_ENHANCED_PERMISSIONS_ON = 1;
	
	public static final int CATEGORY_SNAGLIST = 1;
	public static final int CATEGORY_SELFMONITORING= 2;
	
	/**
	 * Every column in the CREATE TABLE statement of doCreate is registered here too, so a new
	 * column needs an entry in both places or the two descriptions drift apart.
	 */
	public TB_DeficiencyList()
	{
		super(TABLENAME,COL_SERVER_ID);
		createColumn(COL_ID, Cursor.FIELD_TYPE_INTEGER, null, false, false);
		createColumn(COL_SERVER_ID, Cursor.FIELD_TYPE_INTEGER, null, true, true);
		createColumn(COL_NAME, Cursor.FIELD_TYPE_STRING, null, false, true);
		createColumn(COL_DN, Cursor.FIELD_TYPE_STRING, null, false, true);
		createColumn(COL_NUMBER_OF_DEFICIENCIES, Cursor.FIELD_TYPE_INTEGER, null, false, true);
		createColumn(COL_NUMBER_OF_DEFICIENCIES_ORIGINAL, Cursor.FIELD_TYPE_INTEGER, null, false, true);
		createColumn(COL_NUMBER_OF_DEFICIENCIES_VISIBLE, Cursor.FIELD_TYPE_INTEGER, null, false, true);
		createColumn(COL_NUMBER_OF_COMPLETED_DEFICIENCIES, Cursor.FIELD_TYPE_INTEGER, null, false, true);
		createColumn(COL_NUMBER_OF_AWAITING_DEFICIENCIES, Cursor.FIELD_TYPE_INTEGER, null, false, true);
		createColumn(COL_NUMBER_OF_DENIED_DEFICIENCIES, Cursor.FIELD_TYPE_INTEGER, null, false, true);
		createColumn(COL_NUMBER_OF_APPROVED_DEFICIENCIES, Cursor.FIELD_TYPE_INTEGER, null, false, true);
		createColumn(COL_NUMBER_OF_DRAFT_DEFICIENCIES, Cursor.FIELD_TYPE_INTEGER, null, false, true);
		createColumn(COL_USER_TYPE, Cursor.FIELD_TYPE_INTEGER, null, false, true);
		createColumn(COL_DEFINITIONS_TIMESTAMP, Cursor.FIELD_TYPE_STRING, null, false, true);
		createColumn(COL_VALUES_TIMESTAMP, Cursor.FIELD_TYPE_STRING, null, false, true);
		createColumn(COL_STATUS, Cursor.FIELD_TYPE_INTEGER, null, false, true);
		createColumn(COL_IMAGE_ID, Cursor.FIELD_TYPE_INTEGER, null, false, true);
		createColumn(COL_RECEIVED_STATUS, Cursor.FIELD_TYPE_INTEGER, null, false, false);
		createColumn(COL_UNREAD_POSTS, Cursor.FIELD_TYPE_INTEGER, null, false, false);
		createColumn(COL_WORKFLOW, 5, null, false, false);
		createColumn(COL_DEADLINE_DAYS, Cursor.FIELD_TYPE_INTEGER, null, false, false);
		createColumn(COL_DEADLINE_TIME, Cursor.FIELD_TYPE_STRING, null, false, false);
		createColumn(COL_DEADLINE_HIGHLIGHT_BEFORE, Cursor.FIELD_TYPE_INTEGER, null, false, false);
		createColumn(COL_DEADLINE_HIGHLIGHT_BEFORE_NUMBER_OF_DAYS, Cursor.FIELD_TYPE_INTEGER, null, false, false);
		createColumn(COL_FOLDER_ID, Cursor.FIELD_TYPE_INTEGER, null, true, true);
		createColumn(COL_MOBILE_ACCESS, 5, null, true, true);
		
		createColumn(COL_LIST_TYPE, Cursor.FIELD_TYPE_INTEGER, null, true, true);
		createColumn(COL_USER_LEVEL, Cursor.FIELD_TYPE_INTEGER, null, true, true);
		createColumn(COL_ALLOW_CONTRACTORS_TO_CREATE_REGISTRATIONS, 5, null, true, true);
		
		createColumn(COL_LEVEL1_NAME, Cursor.FIELD_TYPE_STRING, null, false, true);
		createColumn(COL_LEVEL2_NAME, Cursor.FIELD_TYPE_STRING, null, false, true);
		createColumn(COL_LEVEL3_NAME, Cursor.FIELD_TYPE_STRING, null, false, true);		
		
	}

	/**
	 * The base class step runs before the table is created. The UNIQUE constraint on the server ID
	 * means a second row with the same ID is rejected under SQLite's default conflict handling.
	 */
	@Override
	public void doCreate(SQLiteDatabase db)
	{
		Log.i(TAG, "doCreate");
		
		super.doCreate(db);

		// The timestamps are declared CHAR(18), but SQLite only applies text affinity and does not
		// enforce the length.
		db.execSQL("CREATE TABLE " + TABLENAME + "("+
				COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				COL_SERVER_ID + " INTEGER," +
				COL_NAME + " TEXT," +
				COL_DN + " TEXT," +
				COL_NUMBER_OF_DEFICIENCIES + " INTEGER," +
				COL_NUMBER_OF_DEFICIENCIES_ORIGINAL + " INTEGER," +
				COL_NUMBER_OF_DEFICIENCIES_VISIBLE + " INTEGER," +
				COL_NUMBER_OF_COMPLETED_DEFICIENCIES + " INTEGER," +
				COL_NUMBER_OF_AWAITING_DEFICIENCIES + " INTEGER," +
				COL_NUMBER_OF_DENIED_DEFICIENCIES + " INTEGER," +
				COL_NUMBER_OF_APPROVED_DEFICIENCIES + " INTEGER," +
				COL_NUMBER_OF_DRAFT_DEFICIENCIES + " INTEGER," +
				COL_USER_TYPE + " INTEGER," +
				COL_DEFINITIONS_TIMESTAMP + " CHAR(18)," +	
				COL_VALUES_TIMESTAMP + " CHAR(18)," +
				COL_STATUS + " INTEGER," +
				COL_IMAGE_ID + " INTEGER," +
				COL_RECEIVED_STATUS+" INTEGER," +
				COL_UNREAD_POSTS+" INTEGER," +
				COL_WORKFLOW+" BOOLEAN," +
				COL_DEADLINE_DAYS + " INTEGER," +
				COL_DEADLINE_TIME + " TEXT," +
				COL_DEADLINE_HIGHLIGHT_BEFORE + " INTEGER," +
				COL_DEADLINE_HIGHLIGHT_BEFORE_NUMBER_OF_DAYS + " INTEGER," +
				COL_FOLDER_ID + " INTEGER," +
				COL_MOBILE_ACCESS + " BOOLEAN," +
				COL_LIST_TYPE + " INTEGER," + 
				COL_USER_LEVEL + " INTEGER," +
				COL_ALLOW_CONTRACTORS_TO_CREATE_REGISTRATIONS + " BOOLEAN," +
				COL_LEVEL1_NAME + " TEXT," +
				COL_LEVEL2_NAME + " TEXT," +
				COL_LEVEL3_NAME + " TEXT," +
				
				"UNIQUE ( " + COL_SERVER_ID + " )"+


				");");	
	}

	/**
	 * Adds only logging; all upgrade work is left to the base class.
	 */
	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability progSql, int oldVersion, int newVersion, String tableName)
	{
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, progSql, oldVersion, newVersion, tableName);
	}	
	
	/**
	 * The id string is inserted verbatim inside IN (...), so the caller must pass a
	 * comma-separated list. For example, "4,7" with capture type 1 yields SELECT * FROM
	 * DeficiencyList WHERE ID IN (4,7) AND Workflow = 1 ORDER BY UPPER( Name) ASC. With null and
	 * CAPTURE_TYPE_ALL there is no WHERE clause at all.
	 */
	public static String getDeficiencyListsQuery(SQLiteDatabase db, String masterOwnerIdsString, int capturetype)
	{
		StringBuilder sqlRequest = new StringBuilder("SELECT * FROM "+TABLENAME);

		if(masterOwnerIdsString != null)
		{
			sqlRequest.append(" WHERE " + COL_SERVER_ID + " IN (");

			sqlRequest.append(masterOwnerIdsString);

			sqlRequest.append(')');

			// The workflow test is joined with AND here because the WHERE clause already exists;
			// the else branch must open it itself.
			if(capturetype!= CAPTURE_TYPE_ALL)
			{
				sqlRequest.append(" AND "+COL_WORKFLOW+" = " + capturetype);
			}
		}
		else
		{
			if(capturetype!= CAPTURE_TYPE_ALL)
			{
				sqlRequest.append(" WHERE "+COL_WORKFLOW+" = " + capturetype);
			}
		}


		// UPPER makes the name sort ignore letter case.
		sqlRequest.append(" ORDER BY UPPER( "+COL_NAME+") ASC" );

		return sqlRequest.toString();
	}	
	
	/**
	 * The clause always opens with MobileAccess = 1 and always closes with the folder test, so
	 * each optional condition in between ends in " AND " to keep the chain valid. For example,
	 * null ids, capture type 0 and folder 9 give WHERE MobileAccess = 1 AND Workflow = 0 AND
	 * Folder_ID = 9 ORDER BY UPPER( Name) ASC.
	 */
	public static String getDeficiencyListContentQuery(SQLiteDatabase db, String masterOwnerIdsString, int capturetype, int folderId)
	{
		StringBuilder sqlRequest = new StringBuilder("SELECT * FROM "+TABLENAME+" WHERE "+TB_DeficiencyList.COL_MOBILE_ACCESS + " = " + 1 + " AND ");

		if(masterOwnerIdsString != null)
		{
			sqlRequest.append(COL_SERVER_ID + " IN (");

			sqlRequest.append(masterOwnerIdsString);

			sqlRequest.append(") AND ");

			if(capturetype!= CAPTURE_TYPE_ALL)
			{
				sqlRequest.append(COL_WORKFLOW+" = " + capturetype+" AND ");
			}
		}
		else
		{
			if(capturetype!= CAPTURE_TYPE_ALL)
			{
				sqlRequest.append(COL_WORKFLOW+" = " + capturetype+" AND ");
			}
		}

		sqlRequest.append(TB_DeficiencyList.COL_FOLDER_ID).append(" = " + folderId);

		sqlRequest.append(" ORDER BY UPPER( "+COL_NAME+") ASC" );

		
		return sqlRequest.toString();
	}	

	/**
	 * Runs the list query built above; the caller owns the returned cursor and must close it.
	 */
	public static Cursor getDeficiencyLists(SQLiteDatabase db,String masterOwnerIdsString, int capturetype) 
	{
		return db.rawQuery(getDeficiencyListsQuery(db, masterOwnerIdsString, capturetype), null);
	}
	
	/**
	 * Folder variant: it returns only lists flagged for mobile access that sit in the given
	 * folder, and the caller closes the cursor.
	 */
	public static Cursor getDeficiencyLists(SQLiteDatabase db, String masterOwnerIdsString, int capturetype, int folderId)
	{
		return db.rawQuery(getDeficiencyListContentQuery(db, masterOwnerIdsString, capturetype, folderId), null);
	}
	
	/**
	 * Returns false after printing the stack trace if any step throws. No transaction is opened
	 * here, so deletes that ran before the failure stay in place. The order matters: rows that
	 * refer to a parent by ID are removed before the parent rows whose IDs they reference.
	 */
	public static boolean deleteCascade(SQLiteDatabase db,Context appContext,int deficiencyListId,boolean deleteEverything,boolean includeTestData,boolean includeLocallyEntered)
	{
		try{

			Cursor deficiencies = TB_Deficiency.getDeficiencyListDeficiencies(db, deficiencyListId,includeTestData?null:Integer.valueOf(1), "COLLATE NOCASE ASC");
			deficiencies.moveToFirst();
			// The cascade is skipped when the list has no deficiencies, so
			// TB_Deficiency.deleteCascade is only called with at least one id.
			if (deficiencies.getCount() != 0)
			{			
				TB_Deficiency.deleteCascade(db, appContext, getServerIDsString(deficiencies),deleteEverything,true,includeLocallyEntered);
			}			
			deficiencies.close();
			deficiencies = null;

			// Only containers not yet received are collected. Their fields are deleted before the
			// containers themselves, and both deletes repeat the Received=0 check.
			Cursor containers = db.query("DeficiencyListLocationContainer",null,"DeficiencyList_ID="+deficiencyListId+" AND Received=0",null, null, null, null);
			// The parentheses are added here so the string drops straight into the IN clauses
			// below.
			String containerIdsString = "("+getServerIDsString(containers)+")";
			if (containers.getCount() != 0)
			{
				db.delete("DeficiencyListLocationContainerField","DeficiencyListLocationContainer_ID IN "+containerIdsString+" AND Received=0", null);
				db.delete("DeficiencyListLocationContainer","ID IN "+containerIdsString+" AND Received=0", null);
			}

			containers.close();
			containers = null;

			// Pictures and enterprise rows hang directly off the list id, so they need no id
			// collection first.
			db.delete("DeficiencyListLocationPicture","DeficiencyList_ID="+deficiencyListId+" AND Received=0", null);

			db.delete("DeficiencyEnterprise","DeficiencyList_ID="+deficiencyListId+" AND Received=0", null);

			Cursor fields = db.query("DeficiencyListField",null, "DeficiencyList_ID="+deficiencyListId+" AND Received=0",null, null, null, null);

			String fieldIdsString = "("+getServerIDsString(fields)+")";
			fields.close();

			if (fields.getCount() != 0)
			{
				String fieldListWhere = "DeficiencyField_ID IN " +  fieldIdsString;


				// With includeTestData every field-list row of the collected fields is removed.
				// Otherwise only rows with SynchronizationStatus 1 or Received=0 are removed.
				db.delete("DeficiencyListFieldList", fieldListWhere+(includeTestData?"":" AND (SynchronizationStatus = 1 OR Received=0 )"), null);

				// Location fields are deleted before the fields they reference, which are removed
				// last in this block.
				db.delete("DeficiencyListLocationField","DeficiencyListField_ID IN "+fieldIdsString+" AND Received=0", null);

				db.delete("DeficiencyListField","ID IN "+fieldIdsString+" AND Received=0", null);
			}

			// A list row that has been received keeps existing even after its unreceived child
			// rows are gone.
			db.delete(TABLENAME,COL_SERVER_ID +" = "+deficiencyListId+" AND "+COL_RECEIVED_STATUS+"="+STATUS_NOT_RECEIVED,null);

			if(deleteEverything)
			{
				// The picture folder is named by the list id as a string and is removed only when
				// deleteEverything is set, after the database deletes.
				PictureStorageManager.getInstance(appContext).deleteDeficiencyListDir(String.valueOf(deficiencyListId));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}		

	/**
	 * Reads COL_STATUS for the first row with the given server ID. With no such row the result is
	 * STATUS_NOT_RECEIVED, which is 0, the same number as LIST_STATUS_ACTIVE, so a caller cannot
	 * tell a missing list from an active one.
	 */
	public static int getDeficiencyListStatus(SQLiteDatabase db,int deficiencyListId)
	{
		Cursor deficiencyList = db.query(TABLENAME, new String[]{COL_STATUS}, COL_SERVER_ID+" = "+deficiencyListId, null, null, null, null);
		int status = STATUS_NOT_RECEIVED;
		
		if(deficiencyList.moveToFirst())
		{
			status = deficiencyList.getInt(deficiencyList.getColumnIndex(COL_STATUS));
		}
		deficiencyList.close();
		deficiencyList = null;
		return status;
	}
	
	/**
	 * Precondition: a row with this server ID must exist. The result of moveToFirst is not
	 * checked, and getInt throws on an empty cursor.
	 */
	public static int getDeficiencyListAccessType(SQLiteDatabase database, int DeficiencyListID)
	{
		final Cursor deficiencyListCursor = database.query(TABLENAME, new String[]{COL_USER_TYPE}, COL_SERVER_ID + " = " + DeficiencyListID, null, null, null, null);
		
		deficiencyListCursor.moveToFirst();
		int type = deficiencyListCursor.getInt(deficiencyListCursor.getColumnIndex(COL_USER_TYPE));
		deficiencyListCursor.close();
		
		return type;
	}	
	
	/**
	 * Has the same precondition as the access-type lookup, and returns null when the Name column
	 * is NULL.
	 */
	public static String getListTitle(SQLiteDatabase db, int masterOwnerId)
	{
		Cursor masterOwnerCursor = db.query(TABLENAME, new String[]{COL_NAME}, COL_SERVER_ID + " = " + masterOwnerId, null,null, null, null);
		
		masterOwnerCursor.moveToFirst();
		String name = masterOwnerCursor.getString(masterOwnerCursor.getColumnIndex(COL_NAME));
		masterOwnerCursor.close();
		
		return name;
	}
	
	/**
	 * Starts from the current date and time and takes only the hour, minute and second from the
	 * parsed string. Then it adds the day offset, and Calendar carries overflow into the next
	 * month or year. For example, at 10:15 on 30 January, a string meaning 16:30 and 3 days give 2
	 * February 16:30:00. The milliseconds of the current time are kept.
	 */
	public static Calendar getDeadlineCalendar(String deadlineTimeString,int deadlineDays)
	{
		Calendar deadlineCalendar = Calendar.getInstance(Locale.getDefault());
		deadlineCalendar.setTime(new Date());
		
		try
		{
			final Calendar _12hcalendar = Calendar.getInstance(Locale.getDefault());
			_12hcalendar.setTime(DateTimeEdit.getTimeFormat().parse(deadlineTimeString));
			
			deadlineCalendar.set(Calendar.HOUR_OF_DAY,_12hcalendar.get(Calendar.HOUR_OF_DAY));
			deadlineCalendar.set(Calendar.MINUTE,_12hcalendar.get(Calendar.MINUTE));
			deadlineCalendar.set(Calendar.SECOND,_12hcalendar.get(Calendar.SECOND));
			deadlineCalendar.add(Calendar.DAY_OF_MONTH, deadlineDays);
		} 
		
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		return deadlineCalendar;
	}
	
	/**
	 * Returns true exactly when the enterprise query yields at least one row; the cursor is closed
	 * before returning.
	 */
	public static boolean hasEnchancedPermissions(SQLiteDatabase database, int listId)
	{
		boolean result = false;
		
		final Cursor enhancedEnterprises = TB_DeficiencyEnterprise.getEnchancedEnterpriseValues(database, listId);
		
		result = enhancedEnterprises.moveToFirst();
		
		enhancedEnterprises.close();

		return result;
	}
	
	/**
	 * Picks one of three filters on the Deficiency table. A given list id counts only that list
	 * and ignores captureType. With a null id and a capture type, it counts every list whose
	 * Workflow matches. With both null, it counts every deficiency that belongs to any list.
	 */
	public static int getUnsyncedDeficienciesCount(SQLiteDatabase db,Integer deficiencyListId,Integer captureType)
	{
		String dlOwnerIdsString = "";		
		if(deficiencyListId == null)
		{
			if(captureType!=null)
			{
				// The ids of the matching lists are joined with commas so they fit the IN clause
				// built below.
				final Cursor masterOwners = db.query(TABLENAME, null, COL_WORKFLOW+" = "+captureType, null, null, null,null);
				dlOwnerIdsString = collectionToString(getColumnIntValues(masterOwners, COL_SERVER_ID), ",");
				masterOwners.close();
			}
		}
		
		// Only rows with SynchronizationStatus 2, 0 or 4 are counted. For example, list id 5
		// produces WHERE DeficiencyList_ID = 5 AND SynchronizationStatus IN ( 2, 0, 4 ).
		final Cursor countCursor = db.rawQuery("SELECT COUNT(*) FROM Deficiency WHERE "+(deficiencyListId == null?(captureType==null?"DeficiencyList_ID NOT NULL":"DeficiencyList_ID IN ("+dlOwnerIdsString+")"):"DeficiencyList_ID = "+deficiencyListId)+" AND SynchronizationStatus IN ( 2, 0, 4 ) ", null);
		int unsyncedCount = 0;
		
		// COUNT(*) always returns exactly one row, so reading column 0 after moveToFirst needs no
		// empty check.
		countCursor.moveToFirst();
		unsyncedCount += countCursor.getInt(0);
		
		countCursor.close();
		
		return unsyncedCount;		
	}	
}
