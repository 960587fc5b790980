/*
 * Keeps a local SQLite table linking document-listing folders to files by their server IDs, and
 * keeps it in step with the server. fetch sends the folder's stored children MD5; when the server
 * reports a different MD5 it stores the returned rows through populate and TB_File.populate, then
 * saves the new MD5 and retrieval date on the folder. fetchAllFiles asks the same endpoint without
 * MD5 or folder and only returns the parsed JSON. Both retry once after automatic login on 401 or
 * 403. Deletion takes two steps: toBeDeleted flags a folder's rows, and toBeDeletedExecute removes
 * every flagged row.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.general.BO_ServerComm;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TB_DocListingFile extends SQL {

	private static final String TAG = "TB_DocListingFile";

	// Table
	public static String TABLENAME = "DocListingFile";

	// Columns
	public static String COL_ID = "_id";
	/**
	 * Handed to the base class together with the table name, so the server ID rather than the
	 * local _id is the column the base class is given for this table.
	 */
	public static String COL_SERVER_ID = "ID";
	public static String COL_DOCLISTING_FOLDER_ID = "DocListingFolder_ID";
	public static String COL_FILES_ID = "Files_ID";
	public static String COL_SOURCE = "Source";
	public static String COL_DISCONTINUED = "Discontinued";
	public static String COL_MD5 = "MD5";
	public static String COL_LAST_RETRIEVED_DATE = "LastRetrievedDate";
	public static String COL_TO_BE_DELETED = "ToBeDeleted";

	public TB_DocListingFile() {
		super(TABLENAME, COL_SERVER_ID);

		// populate reads one JSON field for each key in the columns map, so a registered column
		// name must match the key the server uses in its JSON objects.
		this.createColumn(COL_ID, 1, null, false, false);
		this.createColumn(COL_SERVER_ID, 1, null, true, true);
		this.createColumn(COL_DOCLISTING_FOLDER_ID, 1, null, false, true);
		this.createColumn(COL_FILES_ID, 1, null, false, true);
		this.createColumn(COL_SOURCE, 3, null, false, true);
		this.createColumn(COL_DISCONTINUED, 5, null, false, true);
		this.createColumn(COL_MD5, 3, null, false, false);
		this.createColumn(COL_LAST_RETRIEVED_DATE, 4, null, false, false);
		this.createColumn(COL_TO_BE_DELETED, 5, null, false, false);

	}

	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i("TB_DocListingFile", "doCreate");
		// The base class runs first, then the table itself is created; _id is a local
		// autoincrement key, while ID holds the server's identifier.
		super.doCreate(db);
		StringBuffer sql = new StringBuffer();

		sql.append("CREATE TABLE ");
		sql.append(TABLENAME);
		sql.append("(");
		sql.append(COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT").append(",");
		sql.append(COL_SERVER_ID).append(" INTEGER").append(",");
		sql.append(COL_DOCLISTING_FOLDER_ID).append(" INTEGER").append(",");
		sql.append(COL_FILES_ID).append(" INTEGER").append(",");
		sql.append(COL_SOURCE).append(" VARCHAR(500)").append(",");
		sql.append(COL_DISCONTINUED).append(" BOOLEAN").append(",");
		sql.append(COL_TO_BE_DELETED).append(" BOOLEAN").append(",");
		sql.append(COL_MD5).append(" VARCHAR(255)").append(",");
		sql.append(COL_LAST_RETRIEVED_DATE).append(" DATETIME").append(");");
		db.execSQL(sql.toString());
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability pro, int oldVersion, int newVersion, String tableName) {
		Log.i("TB_DocListingFile", "doUpgrade");
		// No table-specific migration; the upgrade is left entirely to the base class.
		super.doUpgrade(db, pro, oldVersion, newVersion, tableName);
	}

	/**
	 * Marks all files of the given DocListingFolder as ToBeDeleted in the database
	 */
	public static boolean toBeDeleted(SQLiteDatabase db, int serverId) {
		boolean result = true;

		ContentValues cv = new ContentValues();
		// The value 1 matches the "= 1" filter in toBeDeletedExecute, so rows flagged here are the
		// ones removed there.
		cv.put(COL_TO_BE_DELETED, 1);

		try {
			// The filter is on the folder ID column, so serverId must be a folder's server ID;
			// every file row of that folder is flagged. An SQLException makes the method return
			// false instead of propagating.
			db.update(TB_DocListingFile.TABLENAME, cv, COL_DOCLISTING_FOLDER_ID + " = " + serverId, null);

		} catch (SQLException e) {

			result = false;
		}
		return result;
	}

	/**
	 * Delete all DocListingFiles that have been marked as ToBeDeleted
	 */
	public static int toBeDeletedExecute(SQLiteDatabase db) {
		// Returns the number of rows deleted, which is 0 when nothing was flagged.
		return db.delete(TABLENAME, COL_TO_BE_DELETED + " = 1", null);
	}

	/**
	 * Returns a map from Files_ID to its discontinued flag, for one folder when docListingFolderId
	 * is positive, otherwise for all folders of the given doc listing. A file ID appearing in
	 * several rows keeps the flag of the last row read.
	 */
	public static HashMap<Integer, Boolean> getFileIds(SQLiteDatabase db, int docListingFolderId, int docListingId) {
		Cursor c;

		// Folder
		if (docListingFolderId > 0) {
			// A fresh table instance carrying only the folder ID is used as the lookup for
			// getCursor.
			TB_DocListingFile s = new TB_DocListingFile();
			s.setValue(TB_DocListingFile.COL_DOCLISTING_FOLDER_ID, docListingFolderId);
			c = s.getCursor(db);

			// DocListing
		} else {
			String sql = " SELECT " + TB_DocListingFile.TABLENAME + "." + TB_DocListingFile.COL_FILES_ID + ", "
					+ TB_DocListingFile.TABLENAME + "." + TB_DocListingFile.COL_DISCONTINUED + " FROM "
					+ TB_DocListingFile.TABLENAME + " inner join " + TB_DocListingFolder.TABLENAME + " on "
					+ TB_DocListingFile.TABLENAME + "." + TB_DocListingFile.COL_DOCLISTING_FOLDER_ID + " = "
					+ TB_DocListingFolder.TABLENAME + "." + TB_DocListingFolder.COL_SERVER_ID + " WHERE "
					+ TB_DocListingFolder.TABLENAME + "." + TB_DocListingFolder.COL_DOCLISTING_ID + " = ?";
			// The doc listing ID is bound as a query parameter and matched against the folder
			// table through the join on the folder's server ID.
			c = db.rawQuery(sql, new String[] { String.valueOf(docListingId) });
		}

		HashMap<Integer, Boolean> result = new HashMap<Integer, Boolean>();

		if (c.moveToFirst()) {
			do {
				// Both query branches must yield the Files_ID and Discontinued columns, since the
				// loop reads them by name.
				int id = c.getInt(c.getColumnIndex(TB_DocListingFile.COL_FILES_ID));
				int discontinued = c.getInt(c.getColumnIndex(TB_DocListingFile.COL_DISCONTINUED));
				// A stored 1 maps to true; 0 or any other value maps to false.
				result.put(id, (discontinued == 1 ? true : false));
			} while (c.moveToNext());
		}

		c.close();

		return result;
	}

	/**
	 * Joins three tables: the folder's server ID must equal the file's folder ID, the file's
	 * server ID must equal the distribution file's doc listing file ID, and results are limited to
	 * the given distribution list and folder.
	 */
	public static HashMap<Integer, Boolean> getAllInDistributionList(SQLiteDatabase db, int distributionListId,
			int docListingFolderId) {
		String sql = " SELECT " + TB_DocListingFile.TABLENAME + "." + TB_DocListingFile.COL_FILES_ID + ", "
				+ TB_DocListingFile.TABLENAME + "." + TB_DocListingFile.COL_DISCONTINUED + " FROM "
				+ TB_DocListingFolder.TABLENAME + ", " + TB_DocListingFile.TABLENAME + ", "
				+ TB_DistributionFile.TABLENAME + " WHERE " + TB_DocListingFolder.TABLENAME + "."
				+ TB_DocListingFolder.COL_SERVER_ID + "=" + TB_DocListingFile.TABLENAME + "."
				+ TB_DocListingFile.COL_DOCLISTING_FOLDER_ID + " AND " + TB_DocListingFile.TABLENAME + "."
				+ TB_DocListingFile.COL_SERVER_ID + " = " + TB_DistributionFile.TABLENAME + "."
				+ TB_DistributionFile.COL_DOCLISTING_FILE_ID + " AND " + TB_DistributionFile.TABLENAME + "."
				+ TB_DistributionFile.COL_DISTRIBUTIONLIST_ID + " = " + distributionListId + " AND "
				+ TB_DocListingFolder.TABLENAME + "." + TB_DocListingFolder.COL_SERVER_ID + " = " + docListingFolderId;

		Log.i(TAG, sql);

		// No parameters are bound because both IDs are written into the SQL text.
		Cursor c = db.rawQuery(sql, new String[] {});

		HashMap<Integer, Boolean> result = new HashMap<Integer, Boolean>();

		if (c.moveToFirst()) {

			do {
				int id = c.getInt(c.getColumnIndex(TB_DocListingFile.COL_FILES_ID));
				int discontinued = c.getInt(c.getColumnIndex(TB_DocListingFile.COL_DISCONTINUED));

				result.put(id, (discontinued == 1 ? true : false));

			} while (c.moveToNext());
		}

		c.close();

		return result;
	}

	/**
	 * Reads the File table, not this one, and maps each file's server ID to its own discontinued
	 * flag.
	 */
	public static HashMap<Integer, Boolean> getAllFiles(SQLiteDatabase db, List fileIds) {
		// The IDs are joined with commas by collectionToString to form the IN list.
		String sql = "SELECT * FROM " + TB_File.TABLENAME + " WHERE " + TB_File.COL_SERVER_ID + " IN ("
				+ SQL.collectionToString(fileIds, ",") + ") ";

		Log.i(TAG, sql);

		Cursor c = db.rawQuery(sql, new String[] {});

		HashMap<Integer, Boolean> result = new HashMap<Integer, Boolean>();

		if (c.moveToFirst()) {

			do {
				int id = c.getInt(c.getColumnIndex(TB_File.COL_SERVER_ID));
				int discontinued = c.getInt(c.getColumnIndex(TB_File.COL_DISCONTINUED));

				result.put(id, (discontinued == 1 ? true : false));

			} while (c.moveToNext());
		}

		c.close();

		return result;
	}

	/**
	 * Requests all files of a doc listing from the server
	 */
	private static synchronized int callSyncAllFiles(String server, StringBuffer response, String sessionKey,
			String docListingId, String projectId, String projectUserId, String distributionListId) {

		// Same server method as callSync, but sends neither an MD5 nor a folder ID, so the request
		// covers the whole doc listing.
		return BO_ServerComm.callSync(server, "mobile.doclisting.folder.file", response, "sessionkey", sessionKey,
				"doclistingid", docListingId, "projectid", projectId, "projectuserid", projectUserId, "distributionlistid", distributionListId);

	}

	private static synchronized int callSync(String server, StringBuffer response, String sessionKey, String md5,
			String docListingId, String docListingFolderId, String projectId, String projectUserId,
			String distributionListId) {

		return BO_ServerComm.callSync(server, "mobile.doclisting.folder.file", response, "sessionkey", sessionKey,
				"md5", md5, "doclistingid", docListingId, "doclistingfolderid", docListingFolderId, "projectid",
				projectId, "projectuserid", projectUserId, "distributionlistid", distributionListId);

	}

	/**
	 * Fetches all files of the doc listing. Returns null when the request failed.
	 */
	public static synchronized Pair<Integer, JSONObject> fetchAllFiles(Context act, SQLiteDatabase db, String server,
			TB_DocListing docListing, TB_Project project, TB_ProjectUser projectUser, TB_DistributionList distrubutionList) {

		Log.i(TAG, "Fetch docListing all files");

		Integer responseCode = 1;
		JSONObject result = null;

		StringBuffer response = new StringBuffer();
		int responsecode;
		String sessionKey = TB_Session.getSessionKey(db);
		int docListingId = (Integer) docListing.getValue(TB_DocListing.COL_SERVER_ID);
		int projectId = (Integer) project.getValue(TB_Project.COL_SERVER_ID);
		int projectUserId = (Integer) projectUser.getValue(TB_ProjectUser.COL_SERVER_ID);
		// Sent as an empty string when no distribution list is given.
		String distributionListId = "";

		if (distrubutionList != null) {
			distributionListId = String.valueOf(distrubutionList.getValue(TB_DistributionList.COL_SERVER_ID));
		}

		JSONTokener jsonParser;

		// Sync against server
		responsecode = TB_DocListingFile.callSyncAllFiles(server, response, sessionKey, String.valueOf(docListingId),
				String.valueOf(projectId), String.valueOf(projectUserId), distributionListId);

		// Has the session expired?
		if (responsecode == 403 || responsecode == 401) {

			// Automatic login
			if (Login_Activity.autoLogin(db, server, act) == -1L) {
				// If automatic login fails, the pair carries 11 and a null JSON object.
				responseCode = 11;
				return new Pair<Integer, JSONObject>(responseCode, result);
			}

			// The single retry uses a new response buffer and the session key reloaded after
			// login.
			response = new StringBuffer();
			sessionKey = TB_Session.getSessionKey(db);

			responsecode = TB_DocListingFile.callSyncAllFiles(server, response, sessionKey, String.valueOf(docListingId),
					String.valueOf(projectId), String.valueOf(projectUserId), distributionListId);

		}

		// Access denied
		if (responsecode == 403) {
			// A 403 that remains after the retry returns null, as do 504 and every status other
			// than 200.
			return null;

			// Timeout
		} else if (responsecode == 504) {
			return null;

			// No error
		} else if (responsecode == 200) {
			// 2 means the body parsed into a JSON object; a parse error or a top-level value that
			// is not an object leaves result null and sets 3.
			responseCode = 2;

			jsonParser = new JSONTokener(response.toString());

			try {
				result = (JSONObject) jsonParser.nextValue();

			} catch (JSONException e) {

				Log.d(TAG, "", e);
				responseCode = 3;
			} catch (Exception e) {
				responseCode = 3;
			}

			// Error
		} else {
			return null;
		}

		return new Pair<Integer, JSONObject>(responseCode, result);
	}

	/**
	 * Fetches the files of the doc listing (folder) and stores them when the server reports changed data
	 */
	public static synchronized long fetch(Context context, SQLiteDatabase db, String server, TB_Project project,
			TB_ProjectUser projectUser, TB_DocListing docListing, TB_DocListingFolder docListingFolder,
			TB_DistributionList distrubutionList) {

		Log.i(TAG, "fetchDocListing");

		StringBuffer response = new StringBuffer();
		int responsecode;
		String sessionKey = TB_Session.getSessionKey(db);
		// serverMD5 stays null unless the server sets datachanged, which then counts as unchanged
		// further down.
		String curMD5, serverMD5 = null;
		String docListingFolderId = "";
		long resultCode = 0;

		// Without a folder the MD5 and folder ID are sent empty, so the server cannot match a
		// stored MD5.
		if (docListingFolder != null) {
			curMD5 = (String) docListingFolder.getValue(TB_DocListingFolder.COL_CHILDREN_MD5);
			docListingFolderId = String.valueOf(docListingFolder.getValue(TB_DocListingFolder.COL_SERVER_ID));
		} else {
			curMD5 = "";
		}

		// A folder that never stored an MD5 sends an empty string instead of null.
		if (curMD5 == null) {
			curMD5 = "";
		}
		int projectId = (Integer) project.getValue(TB_Project.COL_SERVER_ID);
		int projectUserId = (Integer) projectUser.getValue(TB_ProjectUser.COL_SERVER_ID);
		int docListingId = (Integer) docListing.getValue(TB_DocListing.COL_SERVER_ID);
		String distributionListId = "";
		if (distrubutionList != null) {
			distributionListId = String.valueOf(distrubutionList.getValue(TB_DistributionList.COL_SERVER_ID));
		}

		Log.d(TAG, "md5: " + curMD5);

		Log.i(TAG, "Server = " + server);

		responsecode = TB_DocListingFile.callSync(server, response, sessionKey, curMD5, String.valueOf(docListingId),
				docListingFolderId, String.valueOf(projectId), String.valueOf(projectUserId), distributionListId);
		if (responsecode == 403 || responsecode == 401) { // Session expired
			// Automatic login
			if (Login_Activity.autoLogin(db, server, context) == -1L) {
				// Failed automatic login ends the fetch with 11 before any retry.
				return 11L;

			}

			response = new StringBuffer();
			sessionKey = TB_Session.getSessionKey(db);

			responsecode = TB_DocListingFile.callSync(server, response, sessionKey, curMD5, String.valueOf(docListingId),
					docListingFolderId, String.valueOf(projectId), String.valueOf(projectUserId), distributionListId);

		}

		// Access denied
		if (responsecode == 403) {
			// Status 403 after any retry returns 5; 504 returns 6; any other non-200 status falls
			// through to 1.
			return 5L;
		}
		// Timeout
		if (responsecode == 504) {
			return 6L;
		}

		// TODO: Check all connection errors

		if (responsecode == 200) {

			JSONTokener jsonParser = new JSONTokener(response.toString());
			try {
				JSONObject result = (JSONObject) jsonParser.nextValue();

				// The flag is read as a string and parsed with Boolean.valueOf, so only the text
				// "true", in any letter case, counts as changed.
				if (Boolean.valueOf(result.getString("datachanged"))) {
					serverMD5 = result.getString("md5");
				}

				Log.d(TAG, "md5 return: " + serverMD5);
				Log.d(TAG, "md5 current: " + curMD5);
				// Example: stored MD5 "abc" and the server answers datachanged true with md5
				// "abc"; nothing is stored, only the folder's retrieval date is refreshed, and 4
				// is returned.
				if (serverMD5 == null || curMD5.equals(serverMD5)) {
					Log.d(TAG, "md5 are equal");
					if (docListingFolder != null) {
						docListingFolder.setValue(TB_DocListingFolder.COL_CHILDREN_LAST_RETRIEVED_DATE, new Date());
						docListingFolder.doUpdate(db);
					}
					return 4L;

				} else {
					resultCode = 2L;
				}

				// Doc listing file rows are stored first, then file rows; if either fails the
				// method returns 3 before the new MD5 is saved, so the next fetch still sends the
				// old MD5.
				String data = result.getString("data_doclistingfile");
				Log.i(TAG, "dataDocListingFile: " + data);
				if (!TB_DocListingFile.populate(db, data)) {
					return 3L;
				}

				data = result.getString("data_file");
				Log.i(TAG, "dataFile: " + data);
				if (!TB_File.populate(db, data)) {
					return 3L;
				}

				// Save the MD5 for the top folder
				if (docListingFolder != null) {
					// The new MD5 and date are saved only once both populate calls have succeeded,
					// making 2 the result.
					docListingFolder.setValue(TB_DocListingFolder.COL_CHILDREN_MD5, serverMD5);
					docListingFolder.setValue(TB_DocListingFolder.COL_CHILDREN_LAST_RETRIEVED_DATE, new Date());
					docListingFolder.doUpdate(db);
				}

				return resultCode;

			} catch (JSONException e) {

				Log.d(TAG, "", e);
				// A missing key, malformed JSON or a top-level value that is not an object all end
				// in 3.
				return 3L;
			} catch (ClassCastException e) {
				return 3L;
			}
		}

		return 1L;

	}

	/**
	 * Parses a string in json format into the current database representation
	 */
	public static boolean populate(SQLiteDatabase db, String ojson) {

		try {

			JSONObject o;

			JSONTokener jsonParser;

			jsonParser = new JSONTokener(ojson);

			// The whole string must be a JSON array of objects, one per file row.
			JSONArray oArray = (JSONArray) jsonParser.nextValue();
			// One instance is reused for all elements; every registered column is overwritten from
			// each JSON object before that row is written.
			TB_DocListingFile obj = new TB_DocListingFile();
			for (int i = 0; i < oArray.length(); i++) {

				o = (JSONObject) oArray.get(i);

				Set keys = obj.columns.keySet();

				Iterator i2 = keys.iterator();

				while (i2.hasNext()) {
					String key = (String) i2.next();
					jsonToColumn(o, obj.columns.get(key), key);

				}
				// Each element is written with doUpdate right after its columns are filled.
				obj.doUpdate(db);
			}

		} catch (JSONException e) {
			Log.d(TAG, "", e);
			// A JSON error stops the loop and returns false; elements processed before it have
			// already been written.
			return false;

		}
		return true;
	}

}
