/*
 * Stores posts for deficiencies, a message with optional file metadata, and reads them back as
 * DeficiencyPost entities. getMaxID supplies a negative ID below every stored ID in magnitude, and
 * insert writes each post as not synchronised. The read methods map each cursor row through
 * DeficiencyPost.fetch, and getUnsyncedPosts lists rows still marked not synchronised.
 * updateUnsyncedPosts re-points posts from one deficiency ID to another.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.database.entity.DeficiencyPost;

import java.util.LinkedList;

public class TB_DeficiencyPost extends SQL {
	private static final String TAG = "TB_DeficiencyPost";
	public static final String TABLENAME = "DeficiencyPost";
	/**
	 * Every lookup, delete and ordering uses this column, not the local _id.
	 */
	public static final String COL_SERVER_ID = "ID";
	public static final String COL_ID = "_id";	
	public static final String COL_DEFICIENCY_ID= "Deficiency_ID";
	public static final String COL_MESSAGE = "Message";
	public static final String COL_DATE = "Date";
	public static final String COL_FILES_ID = "Files_ID";
	public static final String COL_FILES_NAME = "FilesName";
	public static final String COL_FILES_EXTENSION = "FilesExtension";
	public static final String COL_FILE_TYPE = "FileType";
	public static final String COL_USER_NAME ="UserName";
	public static final String COL_COMPANY_NAME = "CompanyName";
	public static final String COL_SYNCHRONIZATION_STATUS = "SynchronizationStatus";	
	public static final String COL_UUID_STORAGE_ID="UUIDStorage_ID";
	
	
	public static final int SYNCHRONIZATION_NOT_DONE =0;
	public static final int SYNCHRONIZATION_DONE = 1;
	
	public static final int MESSAGE_BOARD_READ = 0;
	public static final int MESSAGE_BOARD_UNREAD = 1;
	public static final int MESSAGE_BOARD_ALL = 2;
	
	
	/**
	 * Values for the FileType column, passed in as insert's fileType argument.
	 */
	public final static int FILETYPE_PHOTO=0;
	public final static int FILETYPE_VIDEO=1;
	public final static int FILETYPE_AUDIO=2;
	public final static int FILETYPE_OTHER=3;
	
	/**
	 * Unlike the marker table, no UNIQUE constraint is put on ID, so insert does not reject a
	 * repeated ID.
	 */
	public TB_DeficiencyPost() {
		super(TABLENAME,COL_SERVER_ID);
		createColumn(COL_ID, 1, null, false, false);
		createColumn(COL_SERVER_ID, 1, null, true, true);
		createColumn(COL_DEFICIENCY_ID,1,null,false, true);
		createColumn(COL_MESSAGE,3,null,false, true);
		createColumn(COL_FILES_ID,1,null,false, true);
		createColumn(COL_FILES_NAME,3,null,false, true);
		createColumn(COL_FILES_EXTENSION,3,null,false, true);
		createColumn(COL_FILE_TYPE,1,null,false, true);
		createColumn(COL_DATE,4,null,false, true);
		createColumn(COL_USER_NAME,3,null,false, true);
		createColumn(COL_COMPANY_NAME,3,null,false, true);
		createColumn(COL_SYNCHRONIZATION_STATUS,1,null,false, true);
		createColumn(COL_UUID_STORAGE_ID, 1, null, false, true);
		
	}
	
	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG,"doCreate");
        super.doCreate(db);
        db.execSQL("CREATE TABLE DeficiencyPost(_id INTEGER PRIMARY KEY AUTOINCREMENT,ID INTEGER,Deficiency_ID INTEGER,Message TEXT,Files_ID INTEGER,FilesName TEXT,FilesExtension TEXT,FileType INTEGER,Date DATETIME,UserName TEXT,CompanyName TEXT,SynchronizationStatus INTEGER,UUIDStorage_ID INTEGER);");
	}
	
	@Override
	public void doUpgrade(SQLiteDatabase _database, SQLProgrammability sqlProgCache, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG,"doUpgrade");
		super.doUpgrade(_database, sqlProgCache, oldVersion, newVersion, tableName);
	}

	/**
	 * Liefert die naechste lokale ID als negativen Wert:
	 * der groesste Betrag aller vorhandenen ID's, um 1 erhoeht und negiert.
	 * @return Die zukuenftige ID.
	 */
	public static Integer getMaxID(SQLiteDatabase db) {
		
		// ABS counts negative and positive IDs alike: with IDs 5, -7 and 3 the maximum is 7 and
		// the method returns -8.
		String sqlQuery = "SELECT MAX( ABS("+TB_DeficiencyPost.COL_SERVER_ID+")) AS 'MAX'"
						+ " FROM "+TB_DeficiencyPost.TABLENAME;
						
	
		Cursor cursor = db.rawQuery(sqlQuery, null);
		Integer max = 0;
		if (cursor.moveToFirst()) {
			max = cursor.getInt(cursor.getColumnIndex("MAX"));
		}
		cursor.close();
		
		
		// Since the magnitude grows past every stored ID, the result equals no existing ID,
		// positive or negative.
		return (max+1) * -1;
	}
	

	/**
	 * Returns the new row ID, or -1 when insertOrThrow throws; the exception is only logged, not
	 * rethrown. Every post starts as SYNCHRONIZATION_NOT_DONE, and date is stored exactly as the
	 * given string.
	 */
	public static long insert (SQLiteDatabase db, Integer id, Integer deficiencyID, String message, Integer filesID, String filesName, String filesExtension, String date, String userName, String companyName, Integer uuidStorageID, Integer fileType) {
		ContentValues values = new ContentValues();
		
		long retVal = -1;
		
		values.put(TB_DeficiencyPost.COL_SERVER_ID, id);
		values.put(TB_DeficiencyPost.COL_DEFICIENCY_ID, deficiencyID);
		values.put(TB_DeficiencyPost.COL_MESSAGE, message);
		values.put(TB_DeficiencyPost.COL_FILES_ID, filesID);
		values.put(TB_DeficiencyPost.COL_FILES_NAME, filesName);
		values.put(TB_DeficiencyPost.COL_FILES_EXTENSION, filesExtension);
		values.put(TB_DeficiencyPost.COL_FILE_TYPE,fileType);
		values.put(TB_DeficiencyPost.COL_DATE, date);
		values.put(TB_DeficiencyPost.COL_USER_NAME, userName);
		values.put(TB_DeficiencyPost.COL_COMPANY_NAME, companyName);
		values.put(TB_DeficiencyPost.COL_UUID_STORAGE_ID, uuidStorageID);
		values.put(TB_DeficiencyPost.COL_SYNCHRONIZATION_STATUS, TB_DeficiencyPost.SYNCHRONIZATION_NOT_DONE);
		
		
		try {
			retVal= db.insertOrThrow(TB_DeficiencyPost.TABLENAME, null, values);
		} catch (SQLException e) {
			e.printStackTrace();
			Log.v(TAG,e.getMessage());
		}
		
		return retVal;
	}

	/**
	 * Deletes by server ID and throws when no row matched, so deleting the same ID twice throws on
	 * the second call.
	 */
	public static void deletePost(SQLiteDatabase db, int id) throws SQLException{
		String whereClause = TB_DeficiencyPost.COL_SERVER_ID + " = "+ id;
				
		if (db.delete(TABLENAME, whereClause, null) == 0) throw new SQLException("Failed to delete DeficiencyPost");
				
	}

	/**
	 * Returns all posts of one deficiency whatever their sync status.
	 */
	public static LinkedList<DeficiencyPost> getPosts(SQLiteDatabase db, int id) {
		
		LinkedList<DeficiencyPost> retval = new LinkedList<DeficiencyPost>();
		
		String whereClause = TB_DeficiencyPost.COL_DEFICIENCY_ID + " = "+ id;
		// Sorting by magnitude mixes negative and positive IDs: 3, -1 and -4 come back as -1, 3,
		// -4.
		String orderBy = " ABS (" + TB_DeficiencyPost.COL_SERVER_ID + ") ASC";
		
		Cursor cursor = db.query(TB_DeficiencyPost.TABLENAME, null, whereClause, null, null, null, orderBy);
		while (cursor.moveToNext()) {
			// A fresh DeficiencyPost bound to db reads the current row; fetch's result is cast
			// back to DeficiencyPost.
			DeficiencyPost deficiencyPost = (DeficiencyPost) (new DeficiencyPost(db)).fetch(cursor);
			retval.add(deficiencyPost);
		}
		cursor.close();
				
		return retval;
	}

	/**
	 * Covers every deficiency but keeps only rows with Deficiency_ID above zero, so posts under a
	 * zero or negative deficiency ID are left out here.
	 */
	public static LinkedList<DeficiencyPost> getUnsyncedPosts(SQLiteDatabase db) {
		LinkedList<DeficiencyPost> retval = new LinkedList<DeficiencyPost>();		
		
		Cursor cursor = db.query(TB_DeficiencyPost.TABLENAME, null,TB_DeficiencyPost.COL_DEFICIENCY_ID + " > 0 AND " + TB_DeficiencyPost.COL_SYNCHRONIZATION_STATUS + " = " + TB_DeficiencyPost.SYNCHRONIZATION_NOT_DONE,null,null,null,null);
		while (cursor.moveToNext()) {
			DeficiencyPost deficiencyPost = (DeficiencyPost) (new DeficiencyPost(db)).fetch(cursor);
			retval.add(deficiencyPost);
		}
		cursor.close();
		
		return retval;
	}

	/**
	 * Unlike the overload above, there is no positive-ID filter and no ordering.
	 */
	public static LinkedList<DeficiencyPost> getUnsyncedPosts(SQLiteDatabase db, int id) {
LinkedList<DeficiencyPost> retval = new LinkedList<DeficiencyPost>();
		
		String whereClause = TB_DeficiencyPost.COL_DEFICIENCY_ID + " = "+ id + " AND " + TB_DeficiencyPost.COL_SYNCHRONIZATION_STATUS + " = " + TB_DeficiencyPost.SYNCHRONIZATION_NOT_DONE; 
		Cursor cursor = db.query(TB_DeficiencyPost.TABLENAME, null, whereClause, null, null, null, null);
		while (cursor.moveToNext()) {
			DeficiencyPost deficiencyPost = (DeficiencyPost) (new DeficiencyPost(db)).fetch(cursor);
			retval.add(deficiencyPost);
		}
		cursor.close();

		return retval;
	}

	/**
	 * Re-points every post with Deficiency_ID equal to oldDeficiencyID, whatever its synchronization status.
	 */
	public static void updateUnsyncedPosts(SQLiteDatabase db, int oldDeficiencyID, int newDeficiencyID) {
		// SynchronizationStatus is left unchanged, so posts moved from -3 to 42 still show up in
		// getUnsyncedPosts for 42.
		String sql = "UPDATE " + TB_DeficiencyPost.TABLENAME + " SET " + TB_DeficiencyPost.COL_DEFICIENCY_ID + " = " + newDeficiencyID + " WHERE " + TB_DeficiencyPost.COL_DEFICIENCY_ID + " = " + oldDeficiencyID;

		
		db.execSQL(sql);
		
	}
	
}
