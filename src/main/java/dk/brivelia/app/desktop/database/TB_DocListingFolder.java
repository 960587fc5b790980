/*
 * Keeps a local SQLite table of document-listing folders in step with a server web service and
 * builds SQL for folder and file browsing. fetch sends the stored checksum for one listing to the
 * server. If the session has expired it logs in again and retries once. When the server reports
 * new data, fetch flags that listing's rows as stale, has populate write the received rows with
 * the flag cleared, then deletes rows still flagged and saves the new checksum on the listing. The
 * query helpers join this table, or the directory and file tables, and return either a Cursor or
 * plain SQL text.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.general.BO_ServerComm;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TB_DocListingFolder extends SQL {
	public static String TABLENAME 						= "DocListingFolder";
	public static String COL_ID 						= "_id";
	public static String COL_SERVER_ID 					= "ID";
	public static String COL_DOCLISTING_ID 				= "DocListing_ID";
	public static String COL_PARENT_FOLDER_ID 			= "ParentDocListingFolder_ID";
	public static String COL_NAME 						= "Name";
	public static String COL_FILE_COUNT 				= "FileCount";
	public static String COL_CHILDREN_MD5				= "ChildrenMD5";
	public static String COL_CHILDREN_LAST_RETRIEVED_DATE 	= "ChildrenLastRetrievedDate";
	public static String COL_TO_BE_DELETED 				= "ToBeDeleted";
	
	private static final String TAG = "TB_DocListingFolder";

	public TB_DocListingFolder() {
		super(TABLENAME, COL_SERVER_ID);
		
		// The names registered here are also the JSON keys that populate looks up, because it
		// walks the inherited columns map for every object it receives.
		createColumn(COL_ID, 1, null, false, false);
		createColumn(COL_SERVER_ID, 1, null, true, true);
		createColumn(COL_DOCLISTING_ID, 1, null, false, true);
		createColumn(COL_PARENT_FOLDER_ID, 1, null, false, true);
		createColumn(COL_NAME, 3, null, false, true);
		createColumn(COL_FILE_COUNT, 1, null, false, true);
		createColumn(COL_CHILDREN_MD5, 3, null, false, false);
		createColumn(COL_CHILDREN_LAST_RETRIEVED_DATE, 4, null, false, false);
		createColumn(COL_TO_BE_DELETED, 5, null, false, false);
	}

	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG, "doCreate");
		
		// The base class's create step runs before this table's CREATE TABLE statement.
		super.doCreate(db);
		
		db.execSQL(
			"CREATE TABLE " + TABLENAME + "("
			+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ COL_SERVER_ID + " INTEGER," 
			+ COL_DOCLISTING_ID + " INTEGER," 
			+ COL_PARENT_FOLDER_ID + " INTEGER," 
			+ COL_NAME + " VARCHAR(200)," 
			+ COL_FILE_COUNT + " INTEGER," 
			+ COL_CHILDREN_MD5 + " VARCHAR(255)," 
			+ COL_TO_BE_DELETED + " BOOLEAN," 
			+ COL_CHILDREN_LAST_RETRIEVED_DATE + " DATETIME" 
			+ ");"
		);
	}
	
	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability sqlProgrammability, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG, "doUpgrade");
		
		super.doUpgrade(db, sqlProgrammability, oldVersion, newVersion, tableName);
	}
	
	/**
	 * Sets ToBeDeleted to 1 on every row of the given listing. It returns false only when the
	 * update throws SQLException.
	 */
	public static boolean toBeDeleted(SQLiteDatabase db, int doclisting_server_id) {
		boolean r = true;
		ContentValues contentValues = new ContentValues();
		contentValues.put(COL_TO_BE_DELETED, 1);
		
		try {
			db.update(
				TABLENAME, 
				contentValues, 
				COL_DOCLISTING_ID + " = " + doclisting_server_id, 
				null
			);
		} 
		catch (SQLException ex) {
			r = false;
		}
		
		return r;
	}
	
	/**
	 * Deletes flagged rows for every listing, not just one, and returns the number of rows
	 * removed.
	 */
	public static int toBeDeletedExecute(SQLiteDatabase db) {
		return db.delete(TABLENAME, COL_TO_BE_DELETED + " = 1", null);
	}
	
	/**
	 * Returns a Cursor over the subdirectories and files of one directory in a single list. It
	 * reads the directory and file tables, not this table. The caller must close the Cursor.
	 */
	public static Cursor getFiles(SQLiteDatabase db, int direcotry_id) {
		String[] selectionArgs = {};
		String query = "";
		
		query += "SELECT " 
			+ TB_Directory.COL_ID + ","
			+ "'Directory' as RowType,"
			+ "1 as SortOrder," 
			+ "'' as FileType,"
			+ TB_Directory.COL_NAME + ","
			+ "0 as Size,"
			+ "0 as Version,"
			+ "0 as Mdate,"
			+ TB_Directory.COL_DIRECTORY_LEVEL + ","
			+ TB_Directory.COL_SERVER_ID 
			+ " FROM " + TB_Directory.TABLENAME + " WHERE " + TB_Directory.COL_PARENT_DIRECTORY_ID + " = " + direcotry_id;
			
		// Both SELECTs must give the same number of columns in the same order, so constants such
		// as 0 as Size fill the gaps. UNION also drops rows that are identical in every column.
		query += " UNION ";
		
		query += "SELECT " 
			+ TB_File.COL_ID + ","
			+ "'File' as RowType,"
			+ "2 as SortOrder,"
			+ TB_File.COL_TYPE + " as FileType,"
			+ TB_File.COL_NAME + ","
			+ TB_File.COL_SIZE + ","
			+ TB_File.COL_VERSION + ","
			+ TB_File.COL_MDATE + ","
			+ "0 as " + TB_Directory.COL_DIRECTORY_LEVEL + ","
			+ TB_File.COL_SERVER_ID 
			+ " FROM " + TB_File.TABLENAME + " WHERE " + TB_File.COL_DIRECTORY_ID + " = " + direcotry_id;
			
		// With SortOrder 1 for directories and 2 for files, a directory named "zeta" still comes
		// before a file named "Alpha".
		query += " ORDER BY SortOrder,Name COLLATE NOCASE"; //SortOrder is for List where directory rows comes first, before files
		
		Log.i(TAG, query);
		Cursor c = db.rawQuery(query, selectionArgs);
		
		return c;
	}
	
	/**
	 * Builds and returns SQL text without running it. The result lists top-level folders of one
	 * listing that are linked to one distribution list, with the distributed count given under the
	 * name FileCount.
	 */
	public static String getAllInDistributionList(SQLiteDatabase db, int distributionlist_id, int doclisting_id) {
		String query = "";
		
		query += "SELECT " + TB_DocListingFolder.TABLENAME + "." + TB_DocListingFolder.COL_ID + ",";
		query += TB_DocListingFolder.TABLENAME + "." + TB_DocListingFolder.COL_SERVER_ID + ",";
		query += TB_DocListingFolder.TABLENAME + "." + TB_DocListingFolder.COL_NAME + ",";
		query += TB_DistributionListDocListingFolder.TABLENAME + "." + TB_DistributionListDocListingFolder.COL_DISTRIBUTED_FILE_COUNT + " AS 'FileCount' ";
		query += " FROM ";
		query += TB_DocListingFolder.TABLENAME + ", " + TB_DistributionListDocListingFolder.TABLENAME;
		query += " WHERE " + TB_DocListingFolder.TABLENAME + "." + TB_DocListingFolder.COL_SERVER_ID + "=" + TB_DistributionListDocListingFolder.TABLENAME + "." + TB_DistributionListDocListingFolder.COL_DOCLISTING_FOLDER_ID;
		// Parent 0 marks a folder at the root of the listing.
		query += " AND " + TB_DocListingFolder.TABLENAME + "." + TB_DocListingFolder.COL_PARENT_FOLDER_ID + "=0";
		query += " AND " + TB_DocListingFolder.TABLENAME + "." + TB_DocListingFolder.COL_DOCLISTING_ID + "=" + doclisting_id;
		query += " AND " + TB_DistributionListDocListingFolder.COL_DISTRIBUTIONLIST_ID + " = " + distributionlist_id;
		query += " ORDER BY " + TB_DocListingFolder.COL_NAME;
		
		Log.i(TAG, query);
		
		return query;
	}
	
	//WebService - Call 
	//Will synchronize DocListing folders from server to client
	private static synchronized int callSync (
		String server, 
		StringBuffer r_json, 
		String sessionkey, 
		String md5, 
		String doclisting_id,
		String project_id,
		String projectuser_id,
		String distributionlist_id
	) {		
		// Passes the arguments as name/value pairs and returns a status code, which fetch compares
		// with 200, 401, 403 and 504. The response body is written into r_json. When there is no
		// distribution list, an empty distributionlistid is sent.
		return BO_ServerComm.callSync(
			server, 
			"mobile.doclisting.folder", 
			r_json, 
			"sessionkey", 
			sessionkey,
			"md5",
			md5,
			"doclistingid",
			doclisting_id,
			"projectid",
			project_id,
			"projectuserid",
			projectuser_id,
			"distributionlistid",
			distributionlist_id
		);
	}
	
	//WebService - Call - All
	//Will synchronize DocListing folders from server to client
	//distributionlist_id is used if this should only retrieve doclisting folders in a specific distribution list
	public static synchronized long fetch(
		Context appContext, 
		SQLiteDatabase db, 
		String server,
		TB_Project project, 
		TB_ProjectUser projectUser, 
		TB_DocListing docListing, 
		TB_DistributionList distributionList
	) {
		Log.i(TAG, "fetchDocListing");
		
		String sessionkey = TB_Session.getSessionKey(db);

		String md5 = ((String)docListing.getValue(TB_DocListing.COL_MD5_DOCLISTING_FOLDER));
		
		// A missing checksum becomes "", so the server gets a value to compare against and
		// md5.equals below cannot throw.
		if (md5 == null) md5 = "";
		
		int project_server_id = ((Integer)project.getValue(TB_Project.COL_SERVER_ID));
		int projectuser_server_id = ((Integer)projectUser.getValue(TB_ProjectUser.COL_SERVER_ID));
		int doclisting_server_id = ((Integer)docListing.getValue(TB_DocListing.COL_SERVER_ID));
		String distributionlist_id_for_web_service = "";
		
		if (distributionList != null) {
			distributionlist_id_for_web_service = String.valueOf(distributionList.getValue(TB_DistributionList.COL_SERVER_ID));
		}
		
		String md5_return = null;
		
		Log.d(TAG, "md5: " + md5);
		
		Log.i(TAG, "Server = " + server);
	
		StringBuffer r_json = new StringBuffer();
		int r = callSync(
			server,
			r_json, 
			sessionkey, 
			md5,
			String.valueOf(doclisting_server_id),
			String.valueOf(project_server_id),
			String.valueOf(projectuser_server_id),
			distributionlist_id_for_web_service
		);
		
		//Session ID expired try to obtain new session ID
		if (r == 403 || r == 401) {
			// A result of -1 from autoLogin ends fetch with 11. Otherwise the call is retried
			// once, using the session key that autoLogin saved to the database.
			if (Login_Activity.autoLogin(db, server, appContext).longValue() == -1L) {
				return 11; //End fetch prematurely
			}
			else {
				r_json = new StringBuffer();
				r = callSync(
					server,
					r_json, 
					TB_Session.getSessionKey(db), 
					md5,
					String.valueOf(doclisting_server_id),
					String.valueOf(project_server_id),
					String.valueOf(projectuser_server_id),
					distributionlist_id_for_web_service
				);
			}
		}
		
		// The retry is not repeated, so a second 403 ends here with 5.
		if (r == 403) {	//Forbidden
			return 5;
		}
		else if (r == 504) {	//Timeout
			return 6;
		}
		else if (r != 200) {
			return 1;
		}
		else {
			JSONObject jdata;
			String _data_doclisting_folder;
			boolean _data_changed = false;
			
			try {
				JSONTokener token = new JSONTokener(r_json.toString());
		
				jdata = (JSONObject) token.nextValue(); 	
				
				_data_changed = Boolean.valueOf(jdata.getString("datachanged")).booleanValue();
				
				md5_return = null;
				// When datachanged is false, md5_return stays null and the branch below treats the
				// data as unchanged.
				if (_data_changed) md5_return = jdata.getString("md5");
				Log.d(TAG, "md5 return: " + md5_return);
				Log.d(TAG, "md5 current: " + md5);
				
				// Example: a stored "abc" with datachanged false, or with datachanged true and md5
				// "abc", only refreshes the retrieval date and returns 4.
				if (md5_return == null || md5.equals(md5_return)) {
					Log.d(TAG, "md5 are equal");
					
					docListing.setValue(TB_DocListing.COL_LAST_RETRIEVED_DATE_DOCLISTING_FOLDER, new Date());
					docListing.doUpdate(db);
					
					return 4;
				}
				else {
					_data_doclisting_folder = jdata.getString("data_doclistingfolder");
					
					Log.i(TAG, "dataDocListingFolder: " + _data_doclisting_folder);
					
					//Mark existing doclisting folders as stale
					toBeDeleted(db, doclisting_server_id);
					
					//Populate
					if (!populate(db, _data_doclisting_folder)) {
						// Clears the stale flag again for this listing, so a later
						// toBeDeletedExecute does not remove rows that were not replaced.
						ContentValues keep = new ContentValues();
						keep.put(COL_TO_BE_DELETED, 0);
						db.update(TABLENAME, keep, COL_DOCLISTING_ID + " = ?", new String[]{String.valueOf(doclisting_server_id)});
						return 3;
					}
					
					//Purge stale data.... 
					toBeDeletedExecute(db);
					
					//Update DocListing with new MD5
					docListing.setValue(TB_DocListing.COL_MD5_DOCLISTING_FOLDER, md5_return);
					docListing.setValue(TB_DocListing.COL_LAST_RETRIEVED_DATE_DOCLISTING_FOLDER, new Date());
					docListing.doUpdate(db);

					// Return codes: 2 refreshed, 3 parse failure, 4 unchanged, 5 forbidden, 6
					// timeout, 1 other status, 11 login failed.
					r = 2;
				}
			} 
			catch (JSONException ex) {
				Log.d(TAG, "", ex);
				r = 3;
			} 
			catch (ClassCastException ex) {
				r = 3;
			}
			
			return r;
		}
		
	}
	
	/**
	 * Parses a JSON array of folder objects and writes one row per object through doUpdate. It
	 * returns false on a JSONException. A ClassCastException from a non-array or non-object value
	 * reaches the caller instead.
	 */
	public static boolean populate(SQLiteDatabase db, String data) {
		try {
			JSONTokener token = new JSONTokener(data);
			JSONArray array = (JSONArray) token.nextValue();
			// The one instance is reused for each element, and every registered column is read
			// again from each object.
			TB_DocListingFolder item = new TB_DocListingFolder();
			
			for (int i = 0; i < array.length(); i++) {
				JSONObject jobj = (JSONObject) array.get(i);

				for (String col_name : item.columns.keySet()) {
					SQL.jsonToColumn(jobj, item.columns.get(col_name), col_name);
				}
				
				// Clearing the flag on each written row keeps it out of the purge that fetch runs
				// next.
				item.setValue(COL_TO_BE_DELETED, false);
				
				item.doUpdate(db);
			}
		}
		catch (JSONException ex) {
			Log.d(TAG, "", ex);
			return false;
		}
		
		return true;
	}
}
