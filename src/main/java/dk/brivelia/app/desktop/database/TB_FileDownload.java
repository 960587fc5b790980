/*
 * Maps the FileDownload table, one row per file version that is downloaded or pending, keyed by
 * the local _id. Deleting a row through doDelete also removes that version's files from the
 * downloads folder. getDownloads returns SQL for completed downloads only, newest first.
 */
package dk.brivelia.app.desktop.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.io.Storage;

import java.io.File;
import java.io.IOException;

public class TB_FileDownload extends SQL {
	public static String TABLENAME="FileDownload";
	private static final String TAG = "TB_FileDownload";
	public static String COL_ID="_id";
	public static String COL_NAME="Name";
	public static String COL_FULLPATH="FullPath";
	public static String COL_AREA="Area";
	public static String COL_VERSION="Version";
	public static String COL_MODULE="Module";
	/**
	 * Holds a TB_File server id; when it is not positive, deleteDownloadedFiles builds the folder
	 * from FileShortcut_ID instead.
	 */
	public static String COL_FILES_ID="Files_ID";
	public static String COL_FILESHORTCUT_ID="FileShortcut_ID";
	public static String COL_DATE="Date";
	public static String COL_SIZE="Size";
	public static String COL_DOWNLOAD_PROGRESS="DownloadProgress";
	public static String COL_DOWNLOADED="Downloaded";
	public static String COL_DOWNLOAD_DATE="DownloadDate";
	public static String COL_TYPE="Type";
	
	/**
	 * The column set must match doCreate's schema.
	 */
	public TB_FileDownload() {
		super(TABLENAME,COL_ID);
		createColumn(COL_ID, 1,null,true,true);
		createColumn(COL_FILES_ID, 1,null,false,true);
		createColumn(COL_FILESHORTCUT_ID, 1,null,false,true);
		createColumn(COL_NAME, 3,null,false,true);
		createColumn(COL_FULLPATH, 3,null,false,true);
		createColumn(COL_VERSION, 1,null,false,true);
		createColumn(COL_AREA, 1,null,false,true);
		createColumn(COL_MODULE, 1,null,false,true);
		createColumn(COL_DATE, 4,null,false,true);
		createColumn(COL_SIZE, 1,null,false,true);
		createColumn(COL_DOWNLOAD_PROGRESS, 1,null,false,true);
		createColumn(COL_DOWNLOADED, 5,null,false,true);
		createColumn(COL_DOWNLOAD_DATE, 4,null,false,true);
		createColumn(COL_TYPE, 1,null,false,true);
		
		
	}

	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG, "doCreate");
		super.doCreate(db);
		db.execSQL("CREATE TABLE " + TABLENAME + "(" +
					COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					COL_FILES_ID + " INTEGER," + 
					COL_FILESHORTCUT_ID + " INTEGER," + 
					COL_NAME + " VARCHAR(200)," +
					COL_FULLPATH + " VARCHAR(500)," +
					COL_VERSION + " INTEGER," +
					COL_AREA + " VARCHAR(255)," +
					COL_MODULE + " VARCHAR(255)," +					
					COL_DATE + " DATETIME," +
					COL_SIZE + " INTEGER," +
					COL_DOWNLOAD_PROGRESS + " INTEGER," +
					COL_DOWNLOADED + " BOOLEAN," +
					COL_DOWNLOAD_DATE + " DATETIME," +
					COL_TYPE + " INTEGER" +					
					");");
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability p, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, p, oldVersion, newVersion, tableName);
	}
	
	@Override
	public boolean doDelete(SQLiteDatabase db,Context ctx) { 
		long id=(Integer)(getValue(COL_ID));
		int affected=db.delete(TABLENAME, COL_ID+ " = "+id, null);
		deleteDownloadedFiles(db,ctx);
		return (affected!=0);
	}

	/**
	 * Example: files id 12, version 3 gives downloads/12.3; files id 0, shortcut 8, version 3
	 * gives downloads/fsc/8.3.
	 */
	private void deleteDownloadedFiles(SQLiteDatabase db,Context ctx) {
		int file_id=(Integer) getValue(COL_FILES_ID);
		int version=(Integer) getValue(COL_VERSION);
		String name=(String) getValue(COL_NAME);
		
		File dir;
		
		if (file_id>0) {
			dir=new File(Storage.getFilesDir(ctx,"/Android/data/dk.brivelia.app.desktop/downloads/"+file_id+"."+version));
		}
		else {
			int shortcut_id=(Integer) getValue(COL_FILESHORTCUT_ID);
			dir=new File(Storage.getFilesDir(ctx,"/Android/data/dk.brivelia.app.desktop/downloads/fsc/"+shortcut_id+"."+version));			
		}
		
		// Both the original name and the ".pdf" name are tried because either type may have been
		// downloaded into the same folder; each must resolve inside dir before it is deleted.
		String filename=dir+"/"+name;
		File fileorg=new File(filename);
		if (isInsideFolder(dir,fileorg) && fileorg.exists()) fileorg.delete();		

		String filenamepdf=dir+"/"+name+".pdf";
		File filepdf=new File(filenamepdf);
		if (isInsideFolder(dir,filepdf) && filepdf.exists()) filepdf.delete();
		
		// File.delete removes a directory only when it is empty, so the folder stays if other
		// files remain; the result is ignored.
		dir.delete();
	}

	/**
	 * Works as in TB_File: canonical paths, with a trailing separator so sibling folders sharing a
	 * prefix do not match.
	 */
	private static boolean isInsideFolder(File folder,File file) {
		try {
			String base=folder.getCanonicalPath();
			String path=file.getCanonicalPath();
			return path.startsWith(base+File.separator);
		}
		catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Filters to rows whose Downloaded column equals 1, so pending rows written before a request
	 * stay hidden until it succeeds.
	 */
	public static String getDownloads() {
		String sql = "SELECT * FROM " + TB_FileDownload.TABLENAME + 
				" WHERE " + TB_FileDownload.COL_DOWNLOADED + " = 1"+
				" ORDER BY " + TB_FileDownload.COL_DOWNLOAD_DATE +" DESC";
		return sql;
	}
	
		

}
