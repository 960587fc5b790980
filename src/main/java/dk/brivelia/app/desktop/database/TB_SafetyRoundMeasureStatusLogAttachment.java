/*
 * Maps one attachment table onto SQLite. The constructor registers column descriptors with the SQL
 * base class, doCreate issues the matching CREATE TABLE, and static helpers read and write rows
 * through a database the caller passes in. Rows are identified by the server ID column, not the
 * autoincrement _id, and both the upsert in update and the ordering in getStatusLogAttachments
 * rely on that. All SQL here is built by string concatenation, so ID arguments must already be
 * numeric text.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasureStatusLogAttachment;

import java.util.LinkedList;

public class TB_SafetyRoundMeasureStatusLogAttachment extends SQL	{

	private static final String TAG = "TB_SafetyRoundMeasureStatusLogAttachment";

	public static String TABLENAME = "SafetyRoundMeasureStatusLogAttachment";
	public static String COL_ID = "_id";
	public static String COL_SERVER_ID = "ID";
	public static String COL_SAFETYROUND_STATUSLOG_ID = "SafetyRoundStatusLog_ID";
	public static String COL_FILES_ID = "Files_ID";
	public static String COL_DELETED = "Deleted";
	public static String COL_TIMESTAMP = "Timestamp";
	public static String COL_UUID_STORAGE_ID = "UUIDStorage_ID";
	public static String COL_SYNC_STATUS = "SyncStatus";


	/**
	 * Synchronization statuses
	 */
	public static final int SYNCHRONIZATION_NOT_DONE = 1;
	public static final int SYNCHRONIZATION_DONE     = 0;
	public static final int SYNCHRONIZATION_ALL      = -1;


	/**
	 * The server ID is handed to the base class as the key column. It is also the only descriptor
	 * with the fourth argument true, and _id is the only one with the fifth argument false.
	 */
	public TB_SafetyRoundMeasureStatusLogAttachment () {
		super(TABLENAME, COL_SERVER_ID);
		createColumn (COL_ID, 					1, null, false, false);
		createColumn (COL_SERVER_ID, 			1, null, true,  true);
		createColumn (COL_SAFETYROUND_STATUSLOG_ID, 			1, null, false, true);
		createColumn (COL_FILES_ID, 			1, null, false, true);
		createColumn (COL_DELETED, 				5, null, false, true);
		createColumn (COL_TIMESTAMP, 			3, null, false, true);
		createColumn (COL_UUID_STORAGE_ID, 		1, null, false, true);
		createColumn (COL_SYNC_STATUS, 			1, null, false, true);
	}

	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG, "doCreate");
		super.doCreate(db);
		db.execSQL ("CREATE TABLE " + TABLENAME + "("
				+ COL_ID                    + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COL_SERVER_ID             + " INTEGER,"
				+ COL_SAFETYROUND_STATUSLOG_ID  + " INTEGER,"
				+ COL_FILES_ID      		+ " INTEGER,"
				+ COL_DELETED               + " BOOLEAN, "
				+ COL_TIMESTAMP             + " TEXT, "
				+ COL_SYNC_STATUS	    	+ " INTEGER,"
				+ COL_UUID_STORAGE_ID	    + " INTEGER" + ");"
		);
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, programmability, oldVersion, newVersion, tableName);
	}

	/**
	 * Upserts by server ID: an UPDATE on the matching ID is tried first, and when it changes no
	 * row the same values are inserted. Nullable fields are put only when set, so an update keeps
	 * those columns and an insert leaves them NULL; Deleted and Timestamp are never written here.
	 * For an existing ID 42 the result is 1, the changed-row count, while for a new ID it is the
	 * inserted rowid.
	 */
	public static long update (SQLiteDatabase db, SafetyRoundMeasureStatusLogAttachment attachment)	{
		ContentValues values = new ContentValues();
		long result = -1;

		values.put	(COL_SERVER_ID, attachment.getID());
		if (!(attachment.getSafetyRoundStatusLogID() == null)) 	{values.put(COL_SAFETYROUND_STATUSLOG_ID, attachment.getSafetyRoundStatusLogID());}
		if (!(attachment.getFilesID() == null)) 		{values.put(COL_FILES_ID, attachment.getFilesID());}
		if (!(attachment.getUuidStorageID() == null)) 	{values.put(COL_UUID_STORAGE_ID, attachment.getUuidStorageID());}
		if (!(attachment.getSyncStatus() == null)) 	{values.put(COL_SYNC_STATUS, attachment.getSyncStatus());}

		try {
			result = db.update(TABLENAME, values, COL_SERVER_ID + " = " + attachment.getID(), null);
			if (result <= 0) {
				result = db.insertOrThrow(TABLENAME, null, values);
			}
		} catch (SQLException ex) {
			// Errors are logged and swallowed. The result stays -1 if the UPDATE threw, or 0 if
			// the UPDATE matched nothing and the insert then threw, so any value <= 0 means
			// failure.
			ex.printStackTrace();
			Log.v(TAG, ex.getMessage());
		}
		return result;
	}

	/**
	 * Danner en streng med bilags UUIDer for alle tilhørende bilag på et liste statuslog i listen.
	 * @param statuslogIDs Streng med komma separerede liste statuslog ID'er
	 */
	public static String getUUIDs(SQLiteDatabase db, String statuslogIDs) {
		// statuslogIDs is pasted into the IN list as is, so "4, 9" gives IN ( 4, 9 ). Rows with a
		// NULL UUIDStorage_ID are filtered out by the postfix NOT NULL test.
		String query = "SELECT " + COL_UUID_STORAGE_ID	+
				" FROM " + TABLENAME +
				" WHERE " + COL_SAFETYROUND_STATUSLOG_ID + " IN ( " + statuslogIDs + " ) " +
				" AND " + COL_UUID_STORAGE_ID + " NOT NULL";
		Cursor cursor = db.rawQuery(query, null);
		String uuids = "";
		// getIDsString is only handed a cursor that has rows; otherwise the result stays "".
		if (!(cursor.getCount() == 0)) {
			uuids = TB_UUIDStorage.getIDsString(cursor);
		}
		cursor.close();
		return uuids;
	}


	/**
	 * The final order comes from the SparseArray, not from the ORDER BY. Keys are absolute server
	 * IDs, which SparseArray keeps ascending, and the loop below reads them backwards. IDs 3, -7
	 * and 5 become keys 3, 5 and 7, and come back as the rows for -7, 5 and 3. Rows whose IDs
	 * differ only in sign share a key, so the one read last wins. status is matched against
	 * SyncStatus by plain equality.
	 */
	public static LinkedList<SafetyRoundMeasureStatusLogAttachment> getStatusLogAttachments(SQLiteDatabase db, int statusLogID, int status) {
		SparseArray<SafetyRoundMeasureStatusLogAttachment> statusLogsSparce = new SparseArray<SafetyRoundMeasureStatusLogAttachment>();
		String filterString = TB_SafetyRoundMeasureStatusLogAttachment.TABLENAME + "." +
				TB_SafetyRoundMeasureStatusLogAttachment.COL_SAFETYROUND_STATUSLOG_ID + " = " + statusLogID + " AND " +
				TB_SafetyRoundMeasureStatusLogAttachment.TABLENAME + "." +
				TB_SafetyRoundMeasureStatusLogAttachment.COL_SYNC_STATUS + " = " + status;

		String query = "SELECT * FROM " + TB_SafetyRoundMeasureStatusLogAttachment.TABLENAME +
				" WHERE " + filterString + " ORDER BY " +
								"ABS (" + TABLENAME + "." + COL_SERVER_ID + " ) DESC";
		Cursor cursor = db.rawQuery(query, null);
		SafetyRoundMeasureStatusLogAttachment statuslogAttachment;
		while (cursor.moveToNext()) {

			statuslogAttachment = (SafetyRoundMeasureStatusLogAttachment) new SafetyRoundMeasureStatusLogAttachment(db).fetch(cursor);
			int absAttachmentID = Math.abs(statuslogAttachment.getID());
			statusLogsSparce.put(absAttachmentID, statuslogAttachment);
		}
		cursor.close();
		LinkedList<SafetyRoundMeasureStatusLogAttachment> statusLogs = new LinkedList<SafetyRoundMeasureStatusLogAttachment>();
		for (int i = statusLogsSparce.size() - 1; i >= 0; i--) {
			statusLogs.add(statusLogsSparce.valueAt(i));
		}
		return statusLogs;
	}
}
