/*
 * Records the files attached to deficiency status log entries, one row per file linking a status
 * log ID to a file ID, type and extension. insert always adds a row. update first asks
 * getStatusFileIdToUpdate for a negative-ID row of the same log and either rewrites that row or
 * inserts. getStatusLogItemAttachments turns a log's rows into Attachment objects whose URIs come
 * from PictureStorageManager. getMaximalStatusFileID gives the next positive ID after the largest
 * absolute one.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import dk.brivelia.app.desktop.entity.DeficiencyListStatusLogItem;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.general.Attachment;

public class TB_DeficiencyStatusFile extends SQL {
	private static final String TAG = "TB_DeficiencyStatusFile";

	public static final String TABLENAME = "DeficiencyStatusFile";
	public static final String COL_ID ="_id";
	public static final String COL_SERVER_ID = "ID";
	public static final String COL_DEFICIENCY_STATUSLOG_ID = "DeficiencyStatusLog_ID";
	public static final String COL_FILES_ID = "Files_ID";
	public static final String COL_FILE_TYPE = "FileType";
	public static final String COL_FILE_EXTENSION ="FileExtension";
	public static final String COL_TIMESTAMP = "TimeStamp";
	public static final String COL_DELETED = "Deleted";
	
	public final static int FILETYPE_PHOTO=0;
	public final static int FILETYPE_VIDEO=1;
	public final static int FILETYPE_AUDIO=2;
	public final static int FILETYPE_OTHER=3;
	
	public TB_DeficiencyStatusFile() {
		super(TABLENAME,COL_SERVER_ID);
		createColumn(COL_ID, 1, null, false, false);
		createColumn(COL_SERVER_ID, 1, null, true, true);
		createColumn(COL_DEFICIENCY_STATUSLOG_ID, 1, null, false, true);
		createColumn(COL_FILES_ID, 1, null, false, true);
		createColumn(COL_FILE_TYPE, 1, null, false, true);
		createColumn(COL_FILE_EXTENSION, 3, null, false, true);
		createColumn(COL_TIMESTAMP, 3, null, false, true);
		createColumn(COL_DELETED,5,null,false, true);

	}
	
	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG,"doCreate");
		super.doCreate(db);
		// UNIQUE(ID) makes an insert with an existing statusFileID throw; insert catches this and
		// returns -1.
		db.execSQL("CREATE TABLE DeficiencyStatusFile(_id INTEGER PRIMARY KEY AUTOINCREMENT,ID INTEGER,DeficiencyStatusLog_ID INTEGER,Files_ID INTEGER,FileType INTEGER,FileExtension TEXT,TimeStamp TEXT,Deleted BOOLEAN,UNIQUE ( ID ));");
		
	}
	
	/**
	 * With IDs 2 and -6 the maximum magnitude is 6 and the result is 7; unlike
	 * TB_DeficiencyPost.getMaxID, the result is positive.
	 */
	public static Integer getMaximalStatusFileID(SQLiteDatabase db) {
		Integer maxID = 0;
		
		String sqlQuery = " SELECT MAX ( ABS ("+TB_DeficiencyStatusFile.COL_SERVER_ID+") ) AS 'MAX'"
						+ " FROM "+TB_DeficiencyStatusFile.TABLENAME;
		
		Cursor cursor = db.rawQuery(sqlQuery, null);
		cursor.moveToFirst();

		maxID = cursor.getInt(cursor.getColumnIndex("MAX"));
		cursor.close();
		
		return maxID +1;
	}
	
	/**
	 * A non-null statusID wins over defaultStatusID: statusID null with default 12 links the file
	 * to log 12. Null fileType or fileExtension leaves that column NULL. Returns the row ID, or -1
	 * after a logged SQLException.
	 */
	public static long insert(SQLiteDatabase db, int statusFileID, int defaultStatusID, int filesID, Integer statusID, Integer fileType, String fileExtension) {
		int deficiencyStatusID;
		long retVal = -1;
		
		deficiencyStatusID = statusID!=null?statusID:defaultStatusID;
		
		ContentValues values = new ContentValues();
		values.put(TB_DeficiencyStatusFile.COL_SERVER_ID, statusFileID);
		values.put(TB_DeficiencyStatusFile.COL_DEFICIENCY_STATUSLOG_ID, deficiencyStatusID);
		values.put(TB_DeficiencyStatusFile.COL_FILES_ID, filesID);

		if (fileType!= null) values.put(TB_DeficiencyStatusFile.COL_FILE_TYPE, fileType);
		if (fileExtension!=null) values.put(TB_DeficiencyStatusFile.COL_FILE_EXTENSION,fileExtension);
		
		try {
			retVal = db.insertOrThrow(TABLENAME, null, values);
		} catch (SQLException e) {
			e.printStackTrace();
			Log.v(TAG,e.getMessage());
		}

		return retVal;
	}
	
	/**
	 * Returns an insert's row ID or an update's row count, or -1 on error. The statusFileID
	 * argument only supplies the ID value written. For update(db, 55, 12, ...) with an existing
	 * row -3 under log 12, row -3 is rewritten with ID 55.
	 */
	public static long update(SQLiteDatabase db, int statusFileID, int defaultStatusID, int filesID, Integer statusID, Integer fileType, String fileExtension) {
		int deficiencyStatusID;
		long retVal=-1;
		
		deficiencyStatusID= statusID==null ? defaultStatusID:statusID.intValue();
			
		ContentValues values = new ContentValues();
		values.put(TB_DeficiencyStatusFile.COL_SERVER_ID, statusFileID);
		values.put(TB_DeficiencyStatusFile.COL_DEFICIENCY_STATUSLOG_ID, deficiencyStatusID);
		values.put(TB_DeficiencyStatusFile.COL_FILES_ID, filesID);
			
		if (fileType!= null) values.put(TB_DeficiencyStatusFile.COL_FILE_TYPE, fileType);
		if (fileExtension!=null) values.put(TB_DeficiencyStatusFile.COL_FILE_EXTENSION,fileExtension);
			
		try {
			// The lookup uses defaultStatusID even when statusID is given, and the result replaces
			// statusFileID only after values was filled.
			statusFileID = TB_DeficiencyStatusFile.getStatusFileIdToUpdate(db, defaultStatusID);
			
			if (statusFileID==0) {
				retVal = db.insertOrThrow(TABLENAME, null, values);
			} else {
				retVal = db.update(TABLENAME, values, COL_SERVER_ID + " = " + String.valueOf(statusFileID), null);
			}
				
		  }catch (SQLException e) {
			e.printStackTrace();
			Log.v(TAG,e.getMessage());
		  }

		
		return retVal;
	}

	/**
	 * Returns the ID of the first row for this log whose ID is negative. 0 means none, which can't
	 * clash because only negative IDs match.
	 */
	public static int getStatusFileIdToUpdate(SQLiteDatabase db, Integer statusId) {
		int retVal = 0;
		
		String sql = " SELECT * FROM " +  TABLENAME + " WHERE " + COL_DEFICIENCY_STATUSLOG_ID + " =? AND " + COL_SERVER_ID + " < 0 ";
		String params[] = new String[] {String.valueOf(statusId)};
		
		Cursor cursor = db.rawQuery(sql, params);
		
		if (cursor.moveToFirst()) {
			retVal = cursor.getInt(cursor.getColumnIndex(COL_SERVER_ID));
		}
		cursor.close();
		
		return retVal;
	}

	@Override
		public void doUpgrade(SQLiteDatabase _database, SQLProgrammability sqlProgCache, int oldVersion, int newVersion, String tableName) {
			Log.i(TAG,"doUpgrade");
			super.doUpgrade(_database, sqlProgCache, oldVersion, newVersion, tableName);
		}

	/**
	 * A null item returns null without reading any rows.
	 */
	public static DeficiencyListStatusLogItem getStatusLogItemAttachments(SQLiteDatabase db, Context context, int statusLogID, int deficiencyListID, DeficiencyListStatusLogItem item) {
		int filesID;
		int fileType;
		String fileExtension;
		Uri uri = Uri.parse(""); 
		
		PictureStorageManager pcm=PictureStorageManager.getInstance(context);
		String tableName = "DeficiencyStatusFile";
		String sql = "SELECT * FROM " + tableName + " WHERE DeficiencyStatusLog_ID =?";
		
		Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(statusLogID)});
				
		if (null != item ) {			
			while (cursor.moveToNext()) {
				filesID = cursor.getInt(cursor.getColumnIndex(COL_FILES_ID));
				fileType = cursor.getInt(cursor.getColumnIndex(COL_FILE_TYPE));
				fileExtension = cursor.getString(cursor.getColumnIndex(COL_FILE_EXTENSION));
				// Non-photos use their stored extension, while photos use the picture URI call and
				// are always labelled "jpg", whatever the row holds.
				if (fileType != FILETYPE_PHOTO) {
					uri = pcm.getDeficiencyAttachmentUri(String.valueOf(deficiencyListID), filesID, fileExtension);
				} else {
					uri = pcm.getPictureUri(String.valueOf(deficiencyListID),filesID, 15);
					fileExtension = "jpg";
				}
				
				Attachment att = Attachment.getStatusAttachment(uri, fileType,deficiencyListID, filesID, fileExtension, "");
				item.addAttachment(att);
			}
		}
		cursor.close();
		
		return item;
	}

}
