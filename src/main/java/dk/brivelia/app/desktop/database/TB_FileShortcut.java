/*
 * Maps the FileShortcut table to columns, creates it, and syncs shortcut rows and their files with
 * the server. fetch looks up one email pool, calls the notification endpoint and hands the
 * "data_fileshortcut" value to populate, which writes one row per array element. download records
 * a pending TB_FileDownload row, streams the file into a folder named by server ID and version,
 * then marks that row downloaded. Both network paths log in again and repeat the request once on
 * HTTP 401 or 403. download, fetch and both callSync overloads are static synchronized, so they
 * share the class lock and only one runs at a time.
 */
package dk.brivelia.app.desktop.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.io.Storage;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TB_FileShortcut extends SQL {

	private final static String	TAG				= "TB_FileShortcut";
	public static String				COL_SERVER_ID	= "ID";
	public static String				COL_ID			= "_id";
	public static String				COL_FILE_NAME	= "FileName";
	public static String				COL_APPLICATION	= "Application";
	public static String				COL_DATA_1		= "Data1";
	public static String				COL_DATA_2		= "Data2";
	public static String				COL_VERSION		= "Version";
	public static String				COL_REVISION	= "Revision";
	public static String				COL_SUBJECT		= "Subject";
	public static String				COL_REVISION_DATE	= "RevisionDate";
	public static String				COL_FILE_SIZE	= "FileSize";
	public static String				COL_FILES_ID	= "Files_ID";
	public static String				COL_EMAILPOOL_ID = "EmailPool_ID";
	public static String				COL_FILE_DATE	= "FileDate";
	public static String				COL_TO_BE_DELETED = "ToBeDeleted";

	public static String			TABLENAME		= "FileShortcut";

	/**
	 * Keep these registrations in step with the CREATE TABLE statement in doCreate, which lists
	 * the same fifteen columns.
	 */
	public TB_FileShortcut() {
		super(TABLENAME, COL_SERVER_ID);
		createColumn( COL_ID, 1, null, false, false );
		createColumn( COL_SERVER_ID, 1, null, true, true );
		createColumn( COL_FILES_ID, 1, null, false, true );
		createColumn( COL_EMAILPOOL_ID, 1, null, false, true );
		createColumn( COL_FILE_NAME, 3, null, false, true );
		createColumn( COL_APPLICATION, 3, null, false, true );
		createColumn( COL_DATA_1, 3, null, false, true );
		createColumn( COL_DATA_2, 3, null, false, true );
		createColumn( COL_VERSION, 1, null, false, true );
		createColumn( COL_REVISION, 3, null, false, true );
		createColumn( COL_SUBJECT, 3, null, false, true );
		createColumn( COL_REVISION_DATE, 3, null, false, true);
		createColumn( COL_FILE_DATE, 4, null, false, true );
		createColumn( COL_FILE_SIZE, 1, null, false, true );
		createColumn(COL_TO_BE_DELETED, 5, null, false, false);
	}

	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.d( TAG, "doCreate" );
		super.doCreate( db );

		String createString;
		// _id is the local autoincrement key; the server's ID is a separate plain INTEGER column
		// with no uniqueness constraint in this statement.
		createString = "CREATE TABLE " + TABLENAME + "(" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COL_SERVER_ID + " INTEGER," + COL_FILES_ID + " INTEGER," + COL_EMAILPOOL_ID + " INTEGER," + COL_FILE_NAME + " VARCHAR(255)," + COL_APPLICATION
			+ " VARCHAR(50)," + COL_DATA_1 + " VARCHAR(200)," + COL_DATA_2 + " VARCHAR(200)," + COL_VERSION + " INTEGER," + COL_REVISION
			+ " VARCHAR(100)," + COL_SUBJECT + " VARCHAR(200)," + COL_REVISION_DATE + " VARCHAR(15)," + COL_FILE_DATE + " DATETIME," + COL_FILE_SIZE + " INTEGER,"
			+ COL_TO_BE_DELETED + " BOOLEAN);";

		db.execSQL( createString );

	}

	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability sqlProgrammability, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, sqlProgrammability, oldVersion, newVersion, tableName);
	}

	/**
	 * Returns whether the file for this row's server ID, version and file name exists. For
	 * example, server ID 42, version 3 and name plan.pdf give
	 * <root>/.../downloads/fsc/42.3/plan.pdf. All three values must be set on this instance, since
	 * the casts unbox them. download writes under the same relative folder but resolves its base
	 * through Storage.getFilesDir rather than getRootFolder.
	 */
	public boolean fileDownloaded(Context c) {
		File file = Storage.getRootFolder(c);
		String filePath = file.getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/fsc/" + ((Integer)this.getValue(TB_FileShortcut.COL_SERVER_ID)).intValue() + "." + ((Integer)this.getValue(TB_FileShortcut.COL_VERSION)).intValue() + "/" + (String) this.getValue(TB_FileShortcut.COL_FILE_NAME);
			File file2 = new File(filePath);
		if(!file2.exists())
			return false;
		return true;
	}

	/**
	 * Streams the response of the mobile.download.fileshortcut request into the given local file
	 * path and returns the HTTP status that download branches on.
	 */
	private synchronized static int  callSync(String server, Handler handler, String filename, String sessionkey, String id) {
		int code = BO_ServerComm.writeSyncBinary(server, handler, "mobile.download.fileshortcut", filename, "sessionkey", sessionkey, "id", id);
		return code;
	}
	/**
	 * Returns 7 after the file is stored and its TB_FileDownload row is marked downloaded, 5 on
	 * HTTP 403, 6 on HTTP 504, and 1 on any other non-200 status or when the file name would land
	 * outside the download folder. The shortcut's server ID, version, file name and application
	 * must be set; a null application throws on the comparison below.
	 */
	public synchronized static long download(final Context context, final SQLiteDatabase db, 
			final Handler handler, final String server, TB_FileShortcut tbFileShortcut) {
		String sessionKey = TB_Session.getSessionKey(db);
		
		final int srvId = (Integer) tbFileShortcut.getValue(TB_FileShortcut.COL_SERVER_ID);
		int version =(Integer) tbFileShortcut.getValue(TB_FileShortcut.COL_VERSION);
		String fileName = (String) tbFileShortcut.getValue(TB_FileShortcut.COL_FILE_NAME);
		String applicationStr = (String) tbFileShortcut.getValue(TB_FileShortcut.COL_APPLICATION);
		// Maps the application name, ignoring case, to the area stored on the download row:
		// workspace 1, publication 2, distribution 3, and 0 for tender or any other name.
		int area = 0;
		if (applicationStr.equalsIgnoreCase("workspace")) {
			area = 1;
		}else if (applicationStr.equalsIgnoreCase("publication")) {
			area = 2;
		}else if (applicationStr.equalsIgnoreCase("distribution")) {
			area = 3;
		}else if (applicationStr.equalsIgnoreCase("tender")) {
			// tender files keep area 0
		}
		Log.i(TAG, "srvId=" + srvId);
			
		// Records the download before the request runs, with Downloaded false and the current
		// date, so that a row exists for the lookup by shortcut ID and version after success.
		final TB_FileDownload tb_fileDownload = new TB_FileDownload(); 
		tb_fileDownload.setValue(TB_FileDownload.COL_FILES_ID, 0);
		tb_fileDownload.setValue(TB_FileDownload.COL_FILESHORTCUT_ID, srvId);
		tb_fileDownload.setValue(TB_FileDownload.COL_NAME, fileName);
		tb_fileDownload.setValue(TB_FileDownload.COL_AREA, area);
		tb_fileDownload.setValue(TB_FileDownload.COL_DOWNLOADED, false);
		tb_fileDownload.setValue(TB_FileDownload.COL_VERSION, version);
		tb_fileDownload.setValue(TB_FileDownload.COL_DOWNLOAD_DATE, new Date());
		tb_fileDownload.doUpdate(db);
		
		String directory = "/Android/data/dk.brivelia.app.desktop/downloads/fsc/" + srvId + "." + version;
		String directoryPath = Storage.getFilesDir(context, directory);
		final String file = directoryPath + "/" + fileName;
		Log.i( TAG, "file = " + file );
		// Rejects a file name that escapes the per-version folder. With folder /d/fsc/42.3 and
		// name ../../x the canonical target is /d/x, so the method returns 1 before any request is
		// sent.
		if (!isInsideFolder(directoryPath, file)) {
			return 1L;
		}
		int returnCode = callSync(server, handler, file, sessionKey, String.valueOf(srvId));
		// A one-element array lets the anonymous receiver below write the retry's status back; if
		// the receiver never runs, it keeps the first status.
		final int[] retryCode = { returnCode };
		
		// Retry download request: Session key has expired. Login and try again.
		if (returnCode == HttpURLConnection.HTTP_FORBIDDEN || returnCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			// Built with a null Handler, so send delivers onReceiveResult on the calling thread
			// and retryCode[0] is set before it is read below. The retry reads the session key
			// from TB_Session again rather than reusing the one captured before login.
			ResultReceiver receiver = new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					String sessionKey = TB_Session.getSessionKey(db);
					retryCode[0] = callSync(server, handler, file, sessionKey, String.valueOf(srvId));
				}
			};
	
			// A -1 from autoLogin routes through updatePassword with the receiver, and the retry
			// then runs only if that call invokes the receiver; any other result retries at once.
			Long loginResult = Login_Activity.autoLogin(db, server, context);
			if (loginResult.longValue() == -1L) {
				Login_Activity.updatePassword(db, server, context, Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE, receiver);
			} else {
				receiver.send(-1, null);
			} 
		}
		
		// returnCode holds the retry's status when the retry above has run, otherwise the first
		// request's status.
		returnCode = retryCode[0];
		if (returnCode == HttpURLConnection.HTTP_FORBIDDEN) {
			// not authorized to download this file
			return 5L;
		} else if (returnCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
			return 6L;
		} else if (returnCode != HttpURLConnection.HTTP_OK) {
			return 1L;
		}

		// Mark the file download as downloaded
		Log.i(TAG, "calling update on tbFileDownload");
		// Looks up the download row by shortcut ID and version before setting Downloaded, so the
		// other fields come from the stored row.
		TB_FileDownload tb = new TB_FileDownload();
		tb.setValue(TB_FileDownload.COL_FILESHORTCUT_ID, srvId);
		tb.setValue(TB_FileDownload.COL_VERSION, version);
		tb.get(db);
		
		tb.setValue(TB_FileDownload.COL_DOWNLOADED, true);
		tb.doUpdate(db);
		
		return 7L;
	}
	
	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The
	 * separator appended to the base stops a sibling such as /d/fsc/42.30/x from passing for base
	 * /d/fsc/42.3. Any IOException during canonicalisation counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Sends the mobile.notification.fileshortcuts request for one email pool ID, with sb receiving
	 * the response text that fetch parses, and returns the HTTP status.
	 */
	private synchronized static int  callSync(String server, StringBuffer sb, String sessionkey, String id) {
		int code = BO_ServerComm.callSync(server, "mobile.notification.fileshortcuts", sb, "sessionkey", sessionkey, "id", id );
		return code;
	}

	/**
	 * Returns 2 once the shortcuts are stored and the email pool is marked fetched. Returns 1 if
	 * the pool is not in the local table or the status is a non-200 code other than 403 or 504, 5
	 * on 403 and 6 on 504. Returns 3 when the response is not a JSON object with a
	 * data_fileshortcut value or populate fails.
	 */
	public synchronized static long fetch(final Context context, final SQLiteDatabase db, String server, int emailPoolID)
	{
		long result;
		String dataFileShortcut;
	
		String sessionKey = TB_Session.getSessionKey(db);
		Log.d( TAG, "sessionKey: " + (sessionKey != null ? "[set]" : "null"));
		Log.i(TAG, "Server = " + server);

		// Loads the local email pool row by server ID; the same instance is updated at the end to
		// set COL_FILE_SHORTCUT_FETCHED.
		TB_EmailPool tbEmailPool = new TB_EmailPool();
		tbEmailPool.setValue(TB_EmailPool.COL_SERVER_ID, emailPoolID);
		boolean ok = tbEmailPool.get(db);
		if (!ok) {
			return 1L;
		}
	
		final int emailpoolID = emailPoolID;
		final StringBuffer sb = new StringBuffer();
		int returnCode = callSync(server, sb, sessionKey, String.valueOf(emailPoolID));
		final int[] retryCode = { returnCode };
		// Retry download request: Session key has expired. Login and try again. 
		if (returnCode == HttpURLConnection.HTTP_FORBIDDEN || returnCode == HttpURLConnection.HTTP_UNAUTHORIZED ) {
			// The receiver clears sb first, so the retry's response replaces the rejected one
			// instead of following it in the buffer.
			ResultReceiver receiver = new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					sb.setLength(0);
					String sessionKey = TB_Session.getSessionKey(db);
					retryCode[0] = callSync(server, sb, sessionKey, String.valueOf(emailpoolID));
				}
			};
	
			Long loginResult = Login_Activity.autoLogin(db, server, context);
			if (loginResult.longValue() == -1L) {
				Login_Activity.updatePassword(db, server, context, Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE, receiver);
			} else {
				receiver.send(-1, null);
			} 
		}
	
		returnCode = retryCode[0];
		if (returnCode == HttpURLConnection.HTTP_FORBIDDEN ) {
			// not authorized to download this file
			return 5L;
		} else if (returnCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT ) {
			return 6L;
		} else if (returnCode != HttpURLConnection.HTTP_OK) {
			return 1L;
		} 
	
		try {
			JSONObject jdata = (JSONObject) new JSONTokener(sb.toString()).nextValue();
	
			// getString gives the value as text, which populate parses again as an array.
			dataFileShortcut = jdata.getString("data_fileshortcut");
			Log.i(TAG, "dataFileShortcut: " + dataFileShortcut);
	
			if (!populate(db, dataFileShortcut)) {
				return 3L;
			}
			
			// Update emailPool object with a status that file shortcut has been fetched
			tbEmailPool.setValue(TB_EmailPool.COL_FILE_SHORTCUT_FETCHED, true);
			tbEmailPool.doUpdate(db);
			result = 2L;
		} catch (JSONException je) {
			Log.d(TAG, "", je);
			result = 3L;
		} catch (ClassCastException cce) {
			result = 3L;
		}
	
		return result;
	}

	/**
	 * Parses the text as a JSON array and writes one row per element through a single reused
	 * TB_FileShortcut, filling every column in its columns map from the element with jsonToColumn.
	 * An empty array writes nothing and returns true. A JSONException stops the loop and returns
	 * false, leaving rows already written in place. Text that is not an array, or an element that
	 * is not an object, throws ClassCastException to the caller, which fetch turns into 3.
	 */
	public static boolean populate( SQLiteDatabase db, String fileShortcutArray) {

		JSONArray jFileShortcutArray;

		boolean returnValue = true;

		try {
			jFileShortcutArray = (JSONArray) new JSONTokener( fileShortcutArray ).nextValue();

			TB_FileShortcut tbFileShortcut = new TB_FileShortcut();

			for (int idx = 0; idx < jFileShortcutArray.length(); idx++) {
				JSONObject jFileShortcut = (JSONObject) jFileShortcutArray.get( idx);

				for (String key : tbFileShortcut.columns.keySet()) {
					Column column = tbFileShortcut.columns.get(key);
					jsonToColumn(jFileShortcut, column, key);
				}

				tbFileShortcut.doUpdate(db);
			}
		} catch (JSONException je) {
			Log.d(TAG, "", je);
			returnValue = false;
		}

		return returnValue;
	}

	
	/**
	 * Builds the query for one email pool's shortcuts, sorted by file name; the ID is an int, so
	 * only a number reaches the SQL text. For pool 17 it gives SELECT * FROM FileShortcut WHERE
	 * EmailPool_ID = 17 ORDER BY FileName ASC.
	 */
	public static String getFileShortcutsQuery(int emailPoolID) {

		String sqlStatement =  "SELECT * FROM " + TABLENAME
			+ " WHERE " + COL_EMAILPOOL_ID + " = " + emailPoolID + " ORDER BY " + COL_FILE_NAME + " ASC";

		return (sqlStatement);
	}
	
}
