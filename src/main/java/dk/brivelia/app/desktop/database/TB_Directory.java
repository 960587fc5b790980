/*
 * Keeps a local SQLite copy of the server's directory tree and syncs one directory scope at a
 * time. fetch sends the stored MD5 of a directory to the server. When the server reports changed
 * data, fetch writes the directory row through populate. It then marks the old child rows for
 * deletion, writes the received subdirectories and files, and deletes whatever stayed marked. The
 * two query builders return SQL text for a caller to run: directories and files of one parent in
 * one sorted list, or selected files only.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.Project_Activity;
import dk.brivelia.app.desktop.general.BO_ServerComm;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each instance holds one row's column values through the SQL base class, keyed by server ID. The
 * static helpers work on the table directly.
 */
public class TB_Directory extends SQL
{
	private static final String TAG = "TB_Directory";
	public static String TABLENAME = "Directory";

	/**
	 * The local autoincrement key, separate from COL_SERVER_ID. Parent links and deletion marking
	 * use server IDs: toBeDeleted matches ParentDirectory_ID against a directory's server ID.
	 */
	public static String COL_ID = "_id";
	public static String COL_SERVER_ID = "ID";
	public static String COL_PROJECT_ID = "Project_ID";
	public static String COL_PARENT_DIRECTORY_ID = "ParentDirectory_ID";
	public static String COL_DIRECTORY_LEVEL = "DirectoryLevel";
	public static String COL_NAME = "Name";
	public static String COL_TYPE = "Type";
	public static String COL_COMMENT = "Comment";
	public static String COL_MD5 = "MD5";
	public static String COL_TO_BE_DELETED = "ToBeDeleted";
	public static String COL_LAST_RETRIEVED_DATE = "LastRetrievedDate";
	public static String COL_FILE_COUNT = "FileCount";
	public static String COL_UPDATED = "Updated";

	/**
	 * Codes stored in the Type column. fetch uses only the three root codes (1, 11, 13) to find a
	 * root row when no directory is passed in.
	 */
	public static int DIRECTORY_WORKSPACE_ROOT = 1;
	public static int DIRECTORY_WORKSPACE = 2;
	public static int DIRECTORY_TRASHCAN = 3;
	public static int DIRECTORY_PUBLIC_ROOT = 4;
	public static int DIRECTORY_PUBLIC = 5;
	public static int DIRECTORY_BACKUP = 6;
	public static int DIRECTORY_DOCLIST_APPROVAL = 7;
	public static int DIRECTORY_DOCLIST = 8;
	public static int DIRECTORY_TENDER = 9;
	public static int DIRECTORY_FORUM_ATTACHMENT = 10;
	public static int DIRECTORY_PERSONAL_ROOT = 11;
	public static int DIRECTORY_PERSONAL = 12;
	public static int DIRECTORY_COMPANY_ROOT = 13;
	public static int DIRECTORY_COMPANY = 14;


	/**
	 * The columns registered here are the ones populate and populateDirectoryArray walk through
	 * dir.columns, so a column missing here is never read from the server JSON.
	 */
	public TB_Directory()
	{
		super( TABLENAME, COL_SERVER_ID );
		createColumn( COL_ID, 1, null, false, false );
		createColumn( COL_SERVER_ID, 1, null, true, true );
		createColumn( COL_PROJECT_ID, 1, null, false, true );
		createColumn( COL_NAME, 3, null, false, true );
		createColumn( COL_PARENT_DIRECTORY_ID, 1, null, false, true );
		createColumn( COL_DIRECTORY_LEVEL, 1, null, false, true );
		createColumn( COL_TYPE, 1, null, false, true );
		createColumn( COL_COMMENT, 3, null, false, true );
		createColumn( COL_MD5, 3, null, false, false );
		createColumn( COL_LAST_RETRIEVED_DATE, 4, null, false, false );
		createColumn( COL_TO_BE_DELETED, 5, null, false, false );
		createColumn( COL_UPDATED, 5, null, false, false );
		createColumn( COL_FILE_COUNT, 1, null, false, true );
	}

	@Override
	public void doCreate( SQLiteDatabase PAR_db )
	{
		Log.i( TAG, "doCreate" );
		super.doCreate( PAR_db );
		// The column list must stay in step with the constructor's createColumn calls, since the
		// base class reads and writes rows by those names.
		PAR_db.execSQL( "CREATE TABLE " + TABLENAME + "("
			+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COL_SERVER_ID + " INTEGER,"
			+ COL_PROJECT_ID + " INTEGER,"
			+ COL_NAME + " VARCHAR(255),"
			+ COL_PARENT_DIRECTORY_ID + " INTEGER,"
			+ COL_DIRECTORY_LEVEL + " INTEGER,"
			+ COL_TYPE + " INTEGER,"
			+ COL_COMMENT + " VARCHAR(255),"
			+ COL_MD5 + " VARCHAR(255),"
			+ COL_TO_BE_DELETED + " BOOLEAN,"
			+ COL_LAST_RETRIEVED_DATE + " DATETIME,"
			+ COL_FILE_COUNT + " INTEGER,"
			+ COL_UPDATED + " BOOLEAN" + ");");
	}

	@Override
	public void doUpgrade( SQLiteDatabase PAR_db, SQLProgrammability PAR_programmability, int PAR_oldVersion, int PAR_newVersion, String PAR_tableName )
	{
		Log.i( TAG, "doUpgrade" );
		super.doUpgrade( PAR_db, PAR_programmability, PAR_oldVersion, PAR_newVersion, PAR_tableName );
	}

	/**
	 * Fills project ID and root type into this instance before get, so a true result means this
	 * object now describes the project's workspace root.
	 */
	public boolean getWorkspaceRoot( SQLiteDatabase PAR_db, int PAR_projectID )
	{
		setValue( COL_PROJECT_ID, PAR_projectID );
		setValue( COL_TYPE, DIRECTORY_WORKSPACE_ROOT );
		return get( PAR_db );
	}

	/**
	 * First half of a mark-and-sweep. Every child of the given parent is flagged here. Rows the
	 * server still reports get the flag cleared when they are rewritten, and toBeDeletedExecute
	 * removes the rest. The result is false only when the update throws; matching zero rows still
	 * returns true.
	 */
	public static boolean toBeDeleted( SQLiteDatabase PAR_db, int PAR_parentDirectoryID )
	{
		ContentValues values = new ContentValues();
		values.put( COL_TO_BE_DELETED, 1 );
		boolean ret;
		try
		{
			PAR_db.update( TABLENAME, values, COL_PARENT_DIRECTORY_ID + " = " + PAR_parentDirectoryID, null );
			ret = true;
		}
		catch( SQLException q )
		{
			ret = false;
		}
		return ret;
	}

	public static int toBeDeletedExecute( SQLiteDatabase PAR_db )
	{
		// Deletes every flagged row in the whole table, not only under one parent, so it must run
		// after the marked rows have been repopulated.
		return PAR_db.delete( TABLENAME, COL_TO_BE_DELETED + " = 1", null );
	}

	public static Cursor getSubDirectories( SQLiteDatabase PAR_db, int PAR_parentDirectoryID )
	{
		TB_Directory row = new TB_Directory();
		row.setValue( TB_Directory.COL_PARENT_DIRECTORY_ID, PAR_parentDirectoryID );
		return row.getCursor( PAR_db );
	}

	/**
	 * Returns query text only. Both SELECTs must produce the same 12 columns in the same order for
	 * UNION, so files fill DirectoryLevel and FileCount with 0 and directories fill the file-only
	 * columns with constants.
	 */
	public static String getSubDirectoriesAndFiles( SQLiteDatabase PAR_db, int PAR_parentDirectoryID, Project_Activity.FileListSorting PAR_fileListSorting, boolean PAR_asc )
	{
		String leftQuery =
			"SELECT " + COL_ID + ",'Directory' as RowType,1 as SortOrder" +
				",'' as FileType"
				+ "," + COL_NAME
				+ "," + "0 as Size"
				+ "," + "0 as Version"
				+ "," + "0 as Mdate"
				+ "," + "0 as Ref"
				+ "," + COL_DIRECTORY_LEVEL
				+ "," + COL_FILE_COUNT
				+ "," + COL_SERVER_ID
				+ " FROM " + TABLENAME
				+ " WHERE "
				+ COL_PARENT_DIRECTORY_ID + " = " + PAR_parentDirectoryID;
		String rightQuery = "SELECT " + TB_File.COL_ID + ",'File' as RowType,2 as SortOrder"
			+ "," + TB_File.COL_TYPE + " as FileType"
			+ "," + TB_File.COL_NAME
			+ "," + TB_File.COL_SIZE
			+ "," + TB_File.COL_VERSION
			+ "," + TB_File.COL_MDATE
			+ "," + TB_File.COL_REFERENCE
			+ "," + "0 as " + COL_DIRECTORY_LEVEL
			+ "," + "0 as " + COL_FILE_COUNT
			+ "," + TB_File.COL_SERVER_ID
			+ " FROM " + TB_File.TABLENAME
			+ " WHERE "
			+ TB_File.COL_DIRECTORY_ID + " = " + PAR_parentDirectoryID;
		String sortColumn = TB_File.getFileListSortColumn( PAR_fileListSorting );
		// SortOrder is always sorted ascending, so directories (1) come before files (2) whether
		// PAR_asc is true or false. The ASC/DESC choice applies only to the chosen sort column.
		String totalQuery = leftQuery + " UNION " + rightQuery + " ORDER BY SortOrder," + sortColumn + " COLLATE NOCASE " + ( PAR_asc ? " ASC " : " DESC " );
		Log.i( TAG, totalQuery );
		return totalQuery;
	}

	// Gets all the files with server ids matching the ones in the input but nothing else (directories for example)
	public static String getFiles( SQLiteDatabase PAR_db, List<Integer> PAR_fileServerIDs, Project_Activity.FileListSorting PAR_fileListSorting, boolean PAR_asc )
	{
		// Every row carries SortOrder 2, so the ORDER BY effectively sorts by the chosen file
		// column alone.
		String query = "SELECT " + TB_File.COL_ID + ",'File' as RowType,2 as SortOrder"
			+ "," + TB_File.COL_TYPE + " as FileType"
			+ "," + TB_File.COL_NAME
			+ "," + TB_File.COL_SIZE
			+ "," + TB_File.COL_VERSION
			+ "," + TB_File.COL_MDATE
			+ "," + TB_File.COL_REFERENCE
			+ "," + "0 as " + COL_DIRECTORY_LEVEL
			+ "," + TB_File.COL_SERVER_ID
			+ " FROM " + TB_File.TABLENAME
			+ " WHERE "
			+ TB_File.COL_SERVER_ID + " IN ( " + SQL.collectionToString( PAR_fileServerIDs, "," ) + " ) ";

		String sortColumn = TB_File.getFileListSortColumn( PAR_fileListSorting );
		query += " ORDER BY SortOrder," + sortColumn + " COLLATE NOCASE " + ( PAR_asc ? " ASC " : " DESC " );
		Log.i( TAG, query );
		return query;
	}

	/**
	 * Parameters go to the server as name/value pairs. PAR_doLog becomes "1" or "0". Being static
	 * synchronized, this method shares the class lock with fetch.
	 */
	private static synchronized int callSync( String server, String url, String sessionkey, String md5, String projectID, String directoryID, String projectuserid, String personal, boolean PAR_doLog, StringBuffer responseBody )
	{
		return BO_ServerComm.callSync( server, url, responseBody,
			"sessionkey", sessionkey,
			"md5", md5,
			"projectid", projectID,
			"directoryid", directoryID,
			"projectuserid", projectuserid,
			"personal", personal,
			"do_log", ( PAR_doLog ? "1" : "0" ) );
	}

	// fetch types: 4 = project workspace, 5 = personal directory, 6 = company directory
	public static synchronized long fetch(
		Context context,
		SQLiteDatabase PAR_db,
		String PAR_server,
		int PAR_fetchType,
		TB_Project PAR_project,
		TB_ProjectUser PAR_projectUser,
		TB_Directory PAR_directory,
		boolean PAR_doLog )
	{
		// Return codes below: 11 auto-login failed, 5 still 403 after retry, 6 gateway timeout, 1
		// any other non-200, 3 unparsable response, 4 data unchanged, 2 new data stored.
		Log.i( TAG, "fetchDirectory, fetchtype = " + PAR_fetchType );
		String sessionKey = TB_Session.getSessionKey( PAR_db );
		String urlLocation = "";
		int projectServerID = 0;
		int directoryServerID = 0;
		int projectuserserverid = 0;
		String personal = "";
		String currentMd5; // actual md5 of current directory

		if( PAR_directory != null )
		{
			// A missing MD5 becomes an empty string, so the server receives an empty value and the
			// equals check later cannot fail on null.
			currentMd5 = ( String ) PAR_directory.getValue( COL_MD5 );
			if( currentMd5 == null )
			{
				currentMd5 = "";
			}
			directoryServerID = ( int ) PAR_directory.getValue( COL_SERVER_ID );
		}
		else
		{
			currentMd5 = "";
		}

		// IDs not set by a branch stay 0 and are sent as "0". For example, fetch type 5 sends
		// projectid "0", projectuserid "0", personal "1" to mobile.company.personal.directory.
		if( PAR_fetchType == 4 )
		{
			// gets directory and sub dirs and sub files
			projectServerID = ( int ) PAR_project.getValue( TB_Project.COL_SERVER_ID );
			projectuserserverid = ( int ) PAR_projectUser.getValue( TB_ProjectUser.COL_SERVER_ID );
			urlLocation = "mobile.directory";
		}
		else if( PAR_fetchType == 5 )
		{
			personal = "1";
			urlLocation = "mobile.company.personal.directory";
		}
		else if( PAR_fetchType == 6 )
		{
			personal = "0";
			urlLocation = "mobile.company.personal.directory";
		}

		Log.d( TAG, "md5: " + currentMd5 );
		Log.i( TAG, "Server = " + PAR_server );

		StringBuffer responseBody = new StringBuffer();

		int responseCode = callSync( PAR_server, urlLocation, sessionKey, currentMd5, String.valueOf( projectServerID ), String.valueOf( directoryServerID ), String.valueOf( projectuserserverid ), personal, PAR_doLog, responseBody );

		// Only one retry is made. If the second call returns 401 it falls through to the non-200
		// branch and yields 1, while a second 403 yields 5.
		if( responseCode == 403 || responseCode == 401 ) // session rejected: log in again and retry
		{
			long autoLoginReply = Login_Activity.autoLogin( PAR_db, PAR_server, context );
			if( autoLoginReply != -1 )
			{
				sessionKey = TB_Session.getSessionKey( PAR_db );
			}
			else
			{
				return 11L;
			}
			responseBody = new StringBuffer();
			responseCode = callSync( PAR_server, urlLocation, sessionKey, currentMd5, String.valueOf( projectServerID ), String.valueOf( directoryServerID ), String.valueOf( projectuserserverid ), personal, PAR_doLog, responseBody );
		}

		if( responseCode == 403 )
		{
			return 5L;
		}
		else if( responseCode == 504 )
		{
			return 6L;
		}
		else if( responseCode != 200 )
		{
			return 1L;
		}

		try
		{
			JSONObject json = ( JSONObject ) new JSONTokener( responseBody.toString() ).nextValue();
			String md5Return = null;
			// Boolean.valueOf is true only for the text "true" in any case, so any other
			// datachanged value leaves md5Return null and takes the unchanged branch.
			if( Boolean.valueOf( json.getString( "datachanged" ) ) ) // server returns datachanged if the md5 has changed
			{
				md5Return = json.getString( "md5" );
			}
			Log.d( TAG, "md5 return: " + md5Return );
			Log.d( TAG, "md5 current: " + currentMd5 );
			if( md5Return != null && !currentMd5.equals( md5Return ) ) // if the current md5 isnt equal to returned md5
			{
				String dataDirectory = json.getString( "data_directory" );
				Log.i( TAG, "dataDirectory: " + dataDirectory );

				// The directory row itself is written first, so the lookups below can find it and
				// read its server ID.
				TB_Directory.populate( PAR_db, dataDirectory );

				TB_Directory directory;
				// With no directory passed in, the scope's root row is found by type (and project
				// for workspaces) instead of by server ID.
				if( PAR_directory == null )
				{
					directory = new TB_Directory(); // directory row of this scope
					if( PAR_fetchType == 4 )
					{
						directory.setValue( TB_Directory.COL_TYPE, TB_Directory.DIRECTORY_WORKSPACE_ROOT ); // workspace
						directory.setValue( TB_Directory.COL_PROJECT_ID, projectServerID );
						Log.i( TAG, "its workspace root" );
					}
					else if( PAR_fetchType == 5 )
					{
						Log.i( TAG, "its a personal directory" );
						directory.setValue( TB_Directory.COL_TYPE, TB_Directory.DIRECTORY_PERSONAL_ROOT );
					}
					else if( PAR_fetchType == 6 )
					{
						Log.i( TAG, "its a company directory" );
						directory.setValue( TB_Directory.COL_TYPE, TB_Directory.DIRECTORY_COMPANY_ROOT );
					}

					Log.i( TAG, "found dir = " + directory.get( PAR_db ) );
				}
				else
				{
					directoryServerID = ( int ) PAR_directory.getValue( TB_Directory.COL_SERVER_ID );
					directory = new TB_Directory();
					directory.setValue( TB_Directory.COL_SERVER_ID, directoryServerID );
					Log.i( TAG, "found normal dir = " + directory.get( PAR_db ) );
				}
				// Storing the new MD5 means the next fetch sends it and gets "unchanged" until the
				// server's data differs again.
				directory.setValue( COL_MD5, md5Return );
				directory.setValue( COL_LAST_RETRIEVED_DATE, new Date() );
				directory.setValue( COL_UPDATED, true );
				directory.doUpdate( PAR_db );

				// The server ID is read again from the stored row, because for root scopes it was
				// not known before the lookup.
				directoryServerID = ( int ) directory.getValue( TB_Directory.COL_SERVER_ID );

				Log.i( TAG, "written MD5 = " + ( String ) directory.getValue( TB_Directory.COL_MD5 ) );

				Log.i( TAG, "Parent dir = " + ( int ) directory.getValue( TB_Directory.COL_PARENT_DIRECTORY_ID ) );

				// Marking must come before populateDirectoryArray. Otherwise the freshly written
				// subdirectories would be flagged and then deleted.
				TB_Directory.toBeDeleted( PAR_db, directoryServerID );
				// get sub dirs
				{
					String dataSubDirectory = json.getString( "data_sub_directory" );
					Log.i( TAG, "dataSubDirectory: " + dataSubDirectory );

					TB_Directory.populateDirectoryArray( PAR_db, dataSubDirectory );
					TB_Directory.toBeDeletedExecute( PAR_db );
				}

				{
					// The same mark, repopulate and sweep order applied to the file rows of this
					// directory.
					TB_File.toBeDeleted( PAR_db, directoryServerID );
					String dataFile = json.getString( "data_file" );
					Log.i( TAG, "dataFile: " + dataFile );

					TB_File.populate( PAR_db, dataFile );
					TB_File.toBeDeletedExecute( PAR_db );
				}
			}
			else
			{
				Log.d( TAG, "md5 are equal" );
				// Only the retrieval date is refreshed; children are left untouched.
				PAR_directory.setValue( COL_LAST_RETRIEVED_DATE, new Date() );
				PAR_directory.doUpdate( PAR_db );
				return 4L;
			}
		}
		catch( JSONException j )
		{
			Log.d( TAG, "", j );
			return 3L;
		}
		catch( ClassCastException j )
		{
			return 3L;
		}
		return 2L;
	}

	// Takes a json object and adds a directory row to the parameter database
	public static boolean populate( SQLiteDatabase PAR_db, String PAR_json )
	{
		try
		{
			TB_Directory dir = new TB_Directory();
			JSONObject directoryJSON = ( JSONObject ) new JSONTokener( PAR_json ).nextValue();
			// Each registered column is filled from the matching JSON field before the row is
			// written.
			for( String colstr : dir.columns.keySet() )
			{
				jsonToColumn( directoryJSON, dir.columns.get( colstr ), colstr );
			}
			// Clears the deletion flag so a row marked by toBeDeleted survives the following
			// sweep.
			dir.setValue( COL_TO_BE_DELETED, false );
			dir.doUpdate( PAR_db );
			return true;
		}
		catch( JSONException j )
		{
			Log.d( TAG, "", j );
		}
		return false;
	}

	// Takes a json array and adds multiple directory rows to the parameter database
	public static boolean populateDirectoryArray( SQLiteDatabase PAR_db, String PAR_json )
	{
		try
		{
			JSONArray json = ( JSONArray ) new JSONTokener( PAR_json ).nextValue();
			// One instance is reused for every array element. Each element's fields are written
			// into it and then saved by doUpdate before the next element is read.
			TB_Directory dir = new TB_Directory();
			for( int d = 0; d < json.length(); d++ )
			{
				JSONObject directoryJSON = ( JSONObject ) json.get( d );
				for( String colstr : dir.columns.keySet() )
				{
					jsonToColumn( directoryJSON, dir.columns.get( colstr ), colstr );
				}
				dir.setValue( COL_TO_BE_DELETED, false );
				dir.doUpdate( PAR_db );
			}
			return true;
		}
		catch( JSONException j )
		{
			Log.d( TAG, "", j );
		}
		return false;
	}
}
