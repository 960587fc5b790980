/*
 * Keeps a local table of notification emails in step with a server web service. fetch reads the
 * last checksum from the constants table, calls the service, logs in again and retries once if the
 * session has expired, and maps the outcome to a small return code. Called with an id, it stores
 * the one email that comes back. Called without one, it replaces the whole table using a stale
 * flag: mark every row, write the received rows unflagged, then delete the rest. After a full list
 * it also stores the new checksum and a last-updated time.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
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

public class TB_EmailPool extends SQL {
	public static String TABLENAME 						= "EmailPool";
	public static String COL_ID 						= "_id";
	public static String COL_SERVER_ID 					= "ID";
	public static String COL_TITLE						= "Title";
	public static String COL_MESSAGE 					= "Message";
	public static String COL_FROM_NAME 					= "FromName";
	public static String COL_EMAIL_CATEGORY 			= "EmailCategory";
	public static String COL_DOCIA_NUMBER 				= "DociaNumber";
	public static String COL_DOCIA_NAME 				= "DociaName";
	public static String COL_CREATE_DATE 				= "CreateDate";
	public static String COL_MARKED	 					= "Marked";
	public static String COL_FILE_SHORTCUT_EXISTS 		= "FileShortcutExists";
	public static String COL_FILE_SHORTCUT_FETCHED 		= "FileShortcutFetched";
	public static String COL_TO_BE_DELETED 				= "ToBeDeleted";
	
	public static final String EMAIL_TYPE_CAPTURE			= "DeficiencyNotification";
	public static final String EMAIL_TYPE_CAPTURE_MESSAGE	= "DeficiencyMessage";

	private static final String TAG = "TB_EmailPool";

	public TB_EmailPool() {
		super(TABLENAME, COL_SERVER_ID);
		
		createColumn(COL_ID, 1, null, false, false);
		createColumn(COL_SERVER_ID, 1, null, true, true);
		createColumn(COL_TITLE, 3, null, false, true);
		createColumn(COL_MESSAGE, 3, null, false, true);
		createColumn(COL_FROM_NAME, 3, null, false, true);
		createColumn(COL_EMAIL_CATEGORY, 3, null, false, true);
		createColumn(COL_DOCIA_NUMBER, 3, null, false, true);
		createColumn(COL_DOCIA_NAME, 3, null, false, true);
		createColumn(COL_CREATE_DATE, 4, null, false, true);
		createColumn(COL_MARKED, 5, null, false, true);
		createColumn(COL_FILE_SHORTCUT_EXISTS, 5, null, false, true);
		createColumn(COL_FILE_SHORTCUT_FETCHED, 5, null, false, false);
		createColumn(COL_TO_BE_DELETED, 5, null, false, false);
	}

	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG, "doCreate");
		
		super.doCreate(db);
		
		db.execSQL(
			"CREATE TABLE " + TABLENAME + "("
			+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ COL_SERVER_ID + " INTEGER," 
			+ COL_TITLE + " VARCHAR(200),"
			+ COL_MESSAGE + " VARCHAR(1000)," 
			+ COL_FROM_NAME + " VARCHAR(200)," 
			+ COL_EMAIL_CATEGORY + " VARCHAR(200)," 
			+ COL_DOCIA_NUMBER + " VARCHAR(50)," 
			+ COL_DOCIA_NAME + " VARCHAR(200)," 
			+ COL_CREATE_DATE + " DATETIME," 
			+ COL_MARKED + " BOOLEAN," 
			+ COL_FILE_SHORTCUT_EXISTS + " BOOLEAN," 
			+ COL_FILE_SHORTCUT_FETCHED + " BOOLEAN," 
			+ COL_TO_BE_DELETED + " BOOLEAN" 
			+ ");"
		);
	}
	
	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability sqlProgrammability, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG, "doUpgrade");
		
		super.doUpgrade(db, sqlProgrammability, oldVersion, newVersion, tableName);
	}
	
	/**
	 * The update has no WHERE clause, so every email row is flagged. It returns false only when
	 * the update throws SQLException.
	 */
	public static boolean toBeDeleted(SQLiteDatabase db) {
		boolean r = true;
		ContentValues contentValues = new ContentValues();
		contentValues.put(COL_TO_BE_DELETED, 1);
		
		try {
			db.update(
				TABLENAME, 
				contentValues, 
				null, 
				null
			);
		} 
		catch (SQLException ex) {
			r = false;
		}
		
		return r;
	}
	
	/**
	 * Returns the number of flagged rows deleted.
	 */
	public static int toBeDeletedExecute(SQLiteDatabase db) {
		return db.delete(TABLENAME, COL_TO_BE_DELETED + " = 1", null);
	}
	
	//WebService - Call 
	//Will synchronize notifications from server to client
	private static synchronized int callSync (
		String server, 
		StringBuffer r_json, 
		String sessionkey, 
		String md5,
		String id
	) {
		// The id parameter is sent only when one email is requested. Otherwise the service is
		// asked for the whole list.
		if (id == null) {
			return BO_ServerComm.callSync(
				server, 
				"mobile.notification.list", 
				r_json, 
				"sessionkey", 
				sessionkey,
				"md5",
				md5
			);
		}
		else {
			return BO_ServerComm.callSync(
				server, 
				"mobile.notification.list", 
				r_json, 
				"sessionkey", 
				sessionkey,
				"md5",
				md5,
				"id",
				id
			);
		}
	}
	
	public static synchronized long fetch(Context appContext, SQLiteDatabase db, String server, String id) {
		String sessionkey = TB_Session.getSessionKey(db); 
		
		TB_Constants tbConstants = new TB_Constants();
		tbConstants.setValue(TB_Constants.COL_NAME, "NotificationsMD5");
		
		String md5 = "";
		
		// The checksum comes from the "NotificationsMD5" constant. It stays "" when get finds no
		// stored row.
		if (tbConstants.get(db)) {
			md5 = ((String)tbConstants.getValue(TB_Constants.COL_VALUE));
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
			id
		);

		//Session ID expired try to obtain new session ID
		if (r == 403 || r == 401) {
			// A result of -1 from autoLogin ends with 11. Otherwise the call is retried once with
			// the refreshed session key. A second 401 or 403 goes on to the checks below.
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
					id
				);
			}
		}
		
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
			String _data_emailpool;
			
			try {
				JSONTokener token = new JSONTokener(r_json.toString());
		
				jdata = (JSONObject) token.nextValue(); 
				
				boolean _data_changed = false;
				
				_data_changed = Boolean.valueOf(jdata.getString("datachanged")).booleanValue();
				
				md5_return = null;
				if (_data_changed) md5_return = jdata.getString("md5");
				Log.d(TAG, "md5 return: " + md5_return);
				Log.d(TAG, "md5 current: " + md5);
				
				// A single email is written without stale marking, purge or checksum update, so
				// the stored list checksum stays as it was.
				if (id != null) { //Fetching one email
					_data_emailpool = jdata.getString("data_emailpool");
					
					r = populate(db, _data_emailpool) ? 2 : 3;
				}
				else {
					// Without data changes nothing is rewritten. Only the "NotificationsUpdated"
					// time is saved, and the result is 4.
					if (md5_return == null || md5.equals(md5_return)) {
						Log.d(TAG, "md5 are equal");
						
						// The time is stored as epoch milliseconds in text form.
						Long updatedDate = new Date().getTime();
						tbConstants = new TB_Constants();
						tbConstants.setValue(TB_Constants.COL_NAME, "NotificationsUpdated");
						// The result of get is ignored, so doUpdate runs whether or not the row
						// already existed.
						tbConstants.get(db);
						tbConstants.setValue(TB_Constants.COL_VALUE, String.valueOf(updatedDate));
						tbConstants.doUpdate(db);
						
						return 4;
					}
					else {
						_data_emailpool = jdata.getString("data_emailpool");
						
						Log.i(TAG, "dataEmailPool: " + _data_emailpool);
						
						//Mark existing emails as stale
						toBeDeleted(db);
						
						//Populate
						if (!populate(db, _data_emailpool)) {
							// Returns before the purge, so a failed parse deletes no rows.
							return 3;
						}
						
						//Purge stale data.... 
						toBeDeletedExecute(db);
						
						//Store new notifications MD5
						tbConstants = new TB_Constants();
						// Saves the new checksum so the next fetch sends it to the server.
						tbConstants.setValue(TB_Constants.COL_NAME, "NotificationsMD5");
						tbConstants.setValue(TB_Constants.COL_VALUE, md5_return);
						tbConstants.doUpdate(db);
						
						Long updatedDate = new Date().getTime();
						tbConstants = new TB_Constants();
						tbConstants.setValue(TB_Constants.COL_NAME, "NotificationsUpdated");
						tbConstants.get(db);
						tbConstants.setValue(TB_Constants.COL_VALUE, String.valueOf(updatedDate));
						tbConstants.doUpdate(db);
		
						r = 2;
					}
				}
			} 
			catch (JSONException ex) {
				Log.d(TAG, "", ex);
				
				r = 3;
			}
			catch (ClassCastException ex) {
				ex.printStackTrace();
				
				r = 3;
			}
			
			return r;
		}
		
	}
	
	/**
	 * Parses a JSON array of email objects and writes each one through doUpdate with its stale
	 * flag cleared. It returns false on a JSONException. One instance is reused, and each
	 * registered column is read again from every object.
	 */
	public static boolean populate(SQLiteDatabase db, String data) {
		try {
			JSONTokener token = new JSONTokener(data);
			JSONArray array = (JSONArray) token.nextValue();
			TB_EmailPool item = new TB_EmailPool();
			
			for (int i = 0; i < array.length(); i++) {
				JSONObject jobj = (JSONObject) array.get(i);

				for (String col_name : item.columns.keySet()) {
					SQL.jsonToColumn(jobj, item.columns.get(col_name), col_name);
				}
				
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

	/**
	 * Gives SQL text that lists every email, newest CreateDate first.
	 */
	public static String getEmailPoolQuery() {
		return "SELECT * FROM " + TB_EmailPool.TABLENAME + " ORDER BY " + TB_EmailPool.COL_CREATE_DATE + " DESC";
	}
}
