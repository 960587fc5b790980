/*
 * Stores the pictures attached to photo list registrations in a local SQLite table. Lookups and
 * updates go by the server ID column, not the local autoincrement _id. The constructor registers
 * the columns with the SQL base class, and doCreate issues the matching CREATE TABLE. Static
 * helpers insert rows, update the file, sync and deleted fields, and query pictures by
 * registration, sync status and deleted state. estimateUsyncedFilesSize walks the photo lists and
 * their unsynced registrations, measuring each pending picture file on disk to build per-list and
 * overall upload size estimates.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.entity.RegistrationSynchronizationCollection;
import dk.brivelia.app.desktop.general.BriveliaConstants;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.SynchronizationItem;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class TB_PhotoListRegistrationPicture extends SQL {
	private static final String TAG = "TB_PhotoListRegistrationPicture";
	public static final int ORIENTATION_PORTRAIT = 0;
	public static final int ORIENTATION_LANDSCAPE = 1;

	/**
	 * SYNCHRONIZATION_NOT_DONE is the value that isUnsynchronized and the unsynced picture query
	 * in estimateUsyncedFilesSize test against.
	 */
	public static final int SYNCHRONIZATION_NOT_DONE = 0;
	public static final int SYNCHRONIZATION_DONE = 1;
	
	public static final String 	TABLENAME = "PhotoListRegistrationPicture",
								COL_ID = "_id",
								COL_SERVER_ID = "ID",
								COL_PHOTOLIST_REGISTRATION_ID = "PhotoListRegistration_ID",
								COL_FILES_ID = "Files_ID",
								COL_UUIDSTORAGE_ID = "UUIDStorage_ID",
								COL_ORIENTATION = "Orientation",
								COL_SYNCHRONIZATION_STATUS = "SynchronizationStatus",
								COL_DELETED = "Deleted";
	
	/**
	 * Registers the same eight columns that doCreate creates and passes the server ID column name
	 * to the base class with the table name; Deleted uses type code 5, the code TB_Project uses
	 * for its BOOLEAN columns.
	 */
	public TB_PhotoListRegistrationPicture() {
		super(TABLENAME, COL_SERVER_ID);
		createColumn(COL_ID, 1, null, false, false);
		createColumn(COL_SERVER_ID, 1, null, true, true);
		createColumn(COL_PHOTOLIST_REGISTRATION_ID, 1, null, false, true);
		createColumn(COL_FILES_ID, 1, null, false, true);
		createColumn(COL_UUIDSTORAGE_ID, 1, null, false, true);
		createColumn(COL_ORIENTATION, 1, null, false, true);
		
		// Determines if a PhotoListRegistrationPicture was successfully synchronized with the server
		createColumn(COL_SYNCHRONIZATION_STATUS, 1, null, false, false);
		
		// Determines if a PhotoListRegistrationPicture has been deleted
		createColumn(COL_DELETED, 5, null, false, false);
	}

	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG, "doCreate");
		// The base class runs its own create step before this table's statement is executed.
		super.doCreate(db);
		
		String	sql = "CREATE TABLE " + TABLENAME
					+ "("
					+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ COL_SERVER_ID + " INTEGER,"
					+ COL_PHOTOLIST_REGISTRATION_ID + " INTEGER,"
					+ COL_FILES_ID + " INTEGER,"
					+ COL_UUIDSTORAGE_ID + " INTEGER,"
					+ COL_ORIENTATION + " INTEGER,"
					+ COL_SYNCHRONIZATION_STATUS + " INTEGER,"
					+ COL_DELETED + " BOOLEAN"
					+ ");";
		
		db.execSQL(sql);	
	}
	
	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability prog, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, prog, oldVersion, newVersion, tableName);
	}
	
	/**
	 * Writes a new row and returns the local row ID from SQLiteDatabase.insert, which is -1 when
	 * the insert fails; _id is left to AUTOINCREMENT, and deleted is stored as an int in the
	 * BOOLEAN column.
	 */
	public static long insert(SQLiteDatabase db,
							int ID,
							int photoListRegistrationID,
							int fileID,
							int uuidStorageID,
							int orientation,
							int synchronizationStatus,
							int deleted)
	{
		ContentValues cv = new ContentValues();
		cv.put(COL_SERVER_ID, ID);
		cv.put(COL_PHOTOLIST_REGISTRATION_ID, photoListRegistrationID);
		cv.put(COL_FILES_ID, fileID);
		cv.put(COL_UUIDSTORAGE_ID, uuidStorageID);
		cv.put(COL_ORIENTATION, orientation);
		cv.put(COL_SYNCHRONIZATION_STATUS, synchronizationStatus);
		cv.put(COL_DELETED, deleted);
		long id = db.insert(TABLENAME, null, cv);
		return id;
	}
	
	/**
	 * Changes the file ID, sync status and deleted flag on rows whose server ID equals
	 * registrationPictureID and returns the number of rows changed, so 0 means no match; a
	 * SQLException is logged and reported as -1.
	 */
	public static long update(SQLiteDatabase db, 
								int registrationPictureID,
								int fileID,
								int synchronizationStatus,
								int deleted) {
		ContentValues cv = new ContentValues();	
		cv.put(COL_FILES_ID, fileID);
		cv.put(COL_SYNCHRONIZATION_STATUS, synchronizationStatus);
		cv.put(COL_DELETED, deleted);
		try {
			return db.update(TABLENAME, cv, COL_SERVER_ID + "=" + registrationPictureID, null);
		}
		catch(SQLException ex) {
			ex.printStackTrace();
			Log.v(TAG,ex.getMessage());
			return -1;
		}		
	}
		
	/**
	 * sIDs is placed directly after "=", so it must be a single registration ID in SQL form; the
	 * caller must close the returned cursor.
	 */
	public static Cursor getPictures(SQLiteDatabase db, String sIDs) {
		return db.rawQuery("SELECT * FROM " + TABLENAME + " WHERE " + COL_PHOTOLIST_REGISTRATION_ID + " = " + sIDs, null);
	}
	
	/**
	 * Returns the server ID column, not the file ID, of the first row matching both the
	 * registration ID and the file ID; any further matches are ignored and the cursor is closed
	 * before returning.
	 */
	public static Integer getFileID(SQLiteDatabase db, int registrationID, int fileID) {
		Cursor pics = db.query(TABLENAME, null, COL_PHOTOLIST_REGISTRATION_ID + "=" + String.valueOf(registrationID) + " AND " + COL_FILES_ID + "=" + String.valueOf(fileID), null, null, null, null);
		pics.moveToFirst();
		Integer id = pics.getInt(pics.getColumnIndex(COL_SERVER_ID));
		pics.close();
		return id;
	}
	
	/**
	 * Builds the WHERE clause step by step: a null synchronizationStatus drops the status filter,
	 * and skipDeletedRows treats a NULL or 0 Deleted value as not deleted. For example, (5, 0,
	 * true) selects the unsynced, undeleted pictures of registration 5. The caller closes the
	 * cursor.
	 */
	public static Cursor getRegistrationPictures(SQLiteDatabase db, int registrationID, Integer synchronizationStatus, boolean skipDeletedRows) {
		StringBuilder sb = new StringBuilder(" SELECT * FROM "
							+ TABLENAME + " WHERE " 
							+ COL_PHOTOLIST_REGISTRATION_ID + "="
							+ String.valueOf(registrationID));

		if (synchronizationStatus != null)
			sb.append(" AND " + COL_SYNCHRONIZATION_STATUS + "=" + synchronizationStatus);

		if (skipDeletedRows)
			sb.append(" AND" + " ( " + COL_DELETED + " IS NULL OR " + COL_DELETED + " = 0 ) ");

		return db.rawQuery(sb.toString(), null);
	}
	
	/**
	 * Collects the Files_ID of each row from getRegistrationPictures in cursor order, then closes
	 * the cursor; when nothing matches the list is empty.
	 */
	public static List<Integer> getFiles(SQLiteDatabase db, int registrationID, Integer synchronizationStatus, boolean skipDeletedRows) {
		Cursor curPictures = getRegistrationPictures(db, registrationID, synchronizationStatus, skipDeletedRows);
		List<Integer> fileIDList = new LinkedList<Integer>();
		
		while (curPictures.moveToNext()) {
			fileIDList.add(curPictures.getInt(curPictures.getColumnIndex(COL_FILES_ID)));
		}
		
		curPictures.close();
		return fileIDList;
	}
	/**
	 * sIDs is a comma-separated list placed inside IN ( ), and rows with a NULL UUIDStorage_ID are
	 * left out before TB_UUIDStorage.getIDsString turns the cursor into a string.
	 */
	public static String getUUIDs(SQLiteDatabase db, String sIDs) {
		Cursor cur = db.rawQuery("SELECT " + COL_UUIDSTORAGE_ID + " FROM " + TABLENAME + " WHERE " + COL_PHOTOLIST_REGISTRATION_ID + " IN ( " + sIDs + " ) AND " + COL_UUIDSTORAGE_ID + " NOT NULL", null);
		String sUUIDs = TB_UUIDStorage.getIDsString(cur);
		cur.close();
		return sUUIDs;
	}
	
	/**
	 * Returns -1 when no row has the given server ID, so isUnsynchronized reports false for a
	 * missing picture rather than treating it as pending.
	 */
	private static int syncStatus(SQLiteDatabase db, int pictureID) {
		Cursor pics = db.query(TABLENAME, new String[]{COL_SYNCHRONIZATION_STATUS}, COL_SERVER_ID + "=" + pictureID, null, null, null, null);
		
		int syncedStatus = -1;
		
		if (pics.moveToFirst())
		{
			syncedStatus = pics.getInt(pics.getColumnIndex(COL_SYNCHRONIZATION_STATUS));
		}
		
		pics.close();
		return syncedStatus;
	}
	
	public static boolean isUnsynchronized(SQLiteDatabase db, int pictureID) {
		return (syncStatus(db, pictureID) == SYNCHRONIZATION_NOT_DONE);
	}
	
	/**
	 * Builds an insertion-ordered map of upload size estimates. Each photo list gets a collection
	 * that starts with a header item (ID 2147483644, the list name) and then holds one item per
	 * unsynced registration. Each pending picture's on-disk size is added to that item and to the
	 * last item of the 2147483646 summary entry, which also counts the registrations.
	 */
	public static LinkedHashMap<Integer, RegistrationSynchronizationCollection> estimateUsyncedFilesSize(SQLiteDatabase db, Context c)
	{
		LinkedHashMap<Integer, RegistrationSynchronizationCollection> filesSizePerPhotoListMap = new LinkedHashMap<Integer, RegistrationSynchronizationCollection>();
		// Summary entries under reserved IDs; the first one collects the unsynced totals
		filesSizePerPhotoListMap.put(2147483646, new RegistrationSynchronizationCollection(new SynchronizationItem(2147483646, "")));
		filesSizePerPhotoListMap.put(2147483645, new RegistrationSynchronizationCollection(new SynchronizationItem(2147483645, "")));
		
		Cursor cur = TB_PhotoList.getPhotoList(db, null);
		
		// This moveToFirst/isAfterLast loop runs zero times on an empty cursor, because
		// isAfterLast is then true.
		for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
		{
			int ID = cur.getInt(cur.getColumnIndex("ID"));
			
			String photoListName = cur.getString(cur.getColumnIndex("Name"));
			
			RegistrationSynchronizationCollection photoListRegistrationsMap = new RegistrationSynchronizationCollection();
			photoListRegistrationsMap.add(new SynchronizationItem(2147483644, photoListName));
			
			// The pictures of a photo list are looked up in a folder named by the list's ID in the
			// app's download area.
			String photoListDir = Storage.getRootFolder(c).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/PhotoList/" + ID + "/";
			
			Cursor curRegs = TB_PhotoListRegistration.getUnsyncedRegistrations(db, ID);
			
			for (curRegs.moveToFirst(); !curRegs.isAfterLast(); curRegs.moveToNext())
			{
				int regID = curRegs.getInt(curRegs.getColumnIndex("ID"));
				photoListRegistrationsMap.add(new SynchronizationItem(regID,photoListName));
				
				filesSizePerPhotoListMap.get(2147483646).getLast().incrementUnsyncedRegCount();
				
				// Only pictures still marked SYNCHRONIZATION_NOT_DONE and not deleted (NULL or 0)
				// count here; the registration ID is passed as a bound argument.
				Cursor curPics = db.rawQuery(" SELECT " + COL_SERVER_ID + "," + COL_FILES_ID
											+ " FROM " + TABLENAME
											+ " WHERE " + COL_PHOTOLIST_REGISTRATION_ID + "= ? "
											+ " AND " + COL_SYNCHRONIZATION_STATUS + " = " + SYNCHRONIZATION_NOT_DONE + " AND ( " + COL_DELETED + " IS NULL OR " + COL_DELETED + " = 0 )"
											, new String[]{String.valueOf(regID)});
			
				for (curPics.moveToFirst(); !curPics.isAfterLast(); curPics.moveToNext())
				{
					
					int pictureID = curPics.getInt(curPics.getColumnIndex(TB_PhotoListRegistrationPicture.COL_SERVER_ID));
					int fileID    = curPics.getInt(curPics.getColumnIndex(TB_PhotoListRegistrationPicture.COL_FILES_ID));
					File file;
					
					
					// Non-negative registration IDs name the picture file by its file ID and
					// negative ones by the picture's server ID, both through the -!id!-
					// placeholder in the temp picture name format.
					if (regID >= 0)
					{
						file = new File(photoListDir + BriveliaConstants.DEFICIENCYLIST_TEMP_FULL_PICTURE_FORMAT.replace("-!id!-", String.valueOf(fileID)));
					}
					else
					{
						file = new File(photoListDir + BriveliaConstants.DEFICIENCYLIST_TEMP_FULL_PICTURE_FORMAT.replace("-!id!-", String.valueOf(pictureID)));
					}
					
					// File.length returns 0 for a file that does not exist, so a missing picture
					// adds nothing to the totals.
					long picSize = file.length();
					
					filesSizePerPhotoListMap.get(2147483646).getLast().appendData(picSize);
					photoListRegistrationsMap.getLast().appendData(picSize);
				}
				
				curPics.close();
				// Each registration also adds a fixed 32 KiB (32768 bytes); for example, pictures
				// of 100000 and 50000 bytes give 182768 bytes for that registration.
				filesSizePerPhotoListMap.get(2147483646).getLast().appendData(32*1024L);
				photoListRegistrationsMap.getLast().appendData(32*1024L);
			}
			
			curRegs.close();
			
			// A size above 1 means the header item plus at least one registration, so lists with
			// nothing pending stay out of the map.
			if (photoListRegistrationsMap.size() > 1)
				filesSizePerPhotoListMap.put(Integer.valueOf(ID), photoListRegistrationsMap);
		}
		
		cur.close();
		return filesSizePerPhotoListMap;
	}
}
