/*
 * Maps the File table and the server's file records onto it: the constructor declares the columns,
 * doCreate builds the table, and populate copies each object of a JSON array into a row. getCursor
 * and getSubDirectoriesAndFiles do not run queries; they return SQL text for listing files alone,
 * or folders and files together. Downloads go through download. It first writes a pending
 * TB_FileDownload row and has BO_ServerComm write the file into an "<id>.<version>" folder. After
 * one re-login retry on 401 or 403, it marks that row downloaded on status 200. Removal is
 * two-step: toBeDeleted flags rows, toBeDeletedExecute deletes every flagged row.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.Project_Activity;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.HelperFunc;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TB_File extends SQL {
	public static String TABLENAME="File";
	private static final String TAG = "TB_File";
	
	/**
	 * The local autoincrement key; the constructor passes COL_SERVER_ID, not this, to SQL
	 * alongside the table name.
	 */
	public static String COL_ID="_id";
	public static String COL_SERVER_ID="ID";
	public static String COL_NAME="Name";
	public static String COL_DIRECTORY_ID="Directory_ID";
	public static String COL_SIZE="Size";
	public static String COL_VERSION="Version";
	public static String COL_TYPE="Type";
	public static String COL_EXISTING_VERSIONS="ExistingVersions";
	public static String COL_MDATE="Mdate";
	public static String COL_ACTIVE="Active";
	public static String COL_THUMBNAIL="Thumbnail";
	public static String COL_REFERENCE="Ref";
	public static String COL_LAST_RETRIEVED_DATE="LastRetrievedDate";
	public static String COL_TO_BE_DELETED="ToBeDeleted";
	// Retrieved from web service, and not old!
	public static String COL_UPDATED="Updated";
	public static String COL_DISCONTINUED="Discontinued";
	public static String COL_LOCKED="Locked";
	public static String COL_CONVERT_STATUS="ConvertStatus";

	/**
	 * Passed as the download type; only TYPE_ORG and TYPE_PDF produce a file path in
	 * fileDownloaded and download, so TYPE_DWF gives an empty path.
	 */
	public static int TYPE_ORG=1;
	public static int TYPE_PDF=2;
	public static int TYPE_DWF=3;
	
	/**
	 * Declares one entry per table column so an instance can hold one row; populate walks this
	 * column map to pick fields out of each JSON object.
	 */
	public TB_File() {
		super(TABLENAME,COL_SERVER_ID);
		createColumn(COL_ID, 1,null,false,false);
		createColumn(COL_SERVER_ID, 1,null,true,true);
		createColumn(COL_NAME, 3,null,false,true);
		createColumn(COL_DIRECTORY_ID, 1,null,false,true);
		createColumn(COL_TYPE, 3,null,false,true);
		createColumn(COL_SIZE, 1,null,false,true);
		createColumn(COL_VERSION, 1,null,false,true);
		createColumn(COL_ACTIVE, 5,null,false,true);
		createColumn(COL_LOCKED, 5,null,false,true);
		createColumn(COL_MDATE, 4,null,false,true);
		createColumn(COL_THUMBNAIL, 5,null,false,true);
		createColumn(COL_LAST_RETRIEVED_DATE, 4,null,false,false);
		createColumn(COL_TO_BE_DELETED, 5,null,false,false);
		createColumn(COL_UPDATED, 5,null,false,false);		
		createColumn(COL_REFERENCE, 3,null,false,true);	
		createColumn(COL_DISCONTINUED, 5,null,false,true);
		createColumn(COL_EXISTING_VERSIONS, 3,null,false,true);
		createColumn(COL_CONVERT_STATUS, 1,null,false,true);		
	}

	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG, "doCreate");
		super.doCreate(db);
		// This column list must stay in step with the constructor's createColumn calls and with
		// the column names the listing queries select.
		db.execSQL("CREATE TABLE " + TABLENAME + "("+
				COL_ID 					+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
				COL_SERVER_ID			+" INTEGER,"+
				COL_NAME				+" VARCHAR(255),"+
				COL_DIRECTORY_ID 		+" INTEGER,"+
				COL_TYPE 				+" VARCHAR(10),"+
				COL_SIZE				+" INTEGER,"+
				COL_VERSION				+" INTEGER,"+	
				COL_ACTIVE				+" BOOLEAN,"+	
				COL_LOCKED				+" BOOLEAN,"+		
				COL_MDATE				+" DATETIME,"+		
				COL_THUMBNAIL			+" BOOLEAN,"+	
				COL_LAST_RETRIEVED_DATE	+" DATETIME,"+	
				COL_TO_BE_DELETED		+" BOOLEAN,"+
				COL_UPDATED				+" BOOLEAN,"+	
				COL_REFERENCE			+" VARCHAR(255),"+	
				COL_DISCONTINUED		+" BOOLEAN,"+	
				COL_CONVERT_STATUS		+" INTEGER,"+
				COL_EXISTING_VERSIONS	+" TEXT"+
				");");

	}

	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability p, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, p, oldVersion, newVersion, tableName);
	}
	
	/**
	 * Only flags rows; returns false just when the update throws SQLException, so a directory with
	 * no files still gives true. Rows that populate writes afterwards get the flag set back to
	 * false.
	 */
	public static boolean toBeDeleted(SQLiteDatabase db,int directory_id) {
		ContentValues cv=new ContentValues();
		cv.put(COL_TO_BE_DELETED, 1);
		SQLiteDatabase dblocal=db;
		boolean success=true;
		try {
			dblocal.update(TABLENAME, cv, COL_DIRECTORY_ID + " = " + directory_id, null);
		}
		catch (android.database.SQLException e) {
			success=false;
		}
		return success;
	}
	public static int toBeDeletedExecute(SQLiteDatabase db) {
		// Removes flagged rows of every directory, not just one, and returns how many went.
		int deleted=db.delete(TABLENAME, COL_TO_BE_DELETED+" = 1", null);
		return deleted;
	}

	/**
	 * An ids list restricts the result to those server ids; null lists the whole table. Example:
	 * sort SIZE, descending, ids null gives "SELECT * FROM File ORDER BY Size COLLATE NOCASE
	 * DESC".
	 */
	public static String getCursor(SQLiteDatabase db,List<Integer> ids,Project_Activity.FileListSorting sort,boolean ascending)
	{
		String orderby=getFileListSortColumn(sort);

		String s;
		
		if (ids!=null) {
			String sql_ids = HelperFunc.safeConcat(ids, ",");
			Log.i(TAG,"ids = "+sql_ids);

			s = "SELECT * FROM " + TABLENAME + " WHERE "+COL_SERVER_ID+" in ( " + sql_ids +")" +
					" ORDER BY " + orderby + " COLLATE NOCASE "+((ascending)?" ASC ":" DESC ");
		}
		else {
			s = "SELECT * FROM " + TABLENAME + " ORDER BY " + orderby + " COLLATE NOCASE "+((ascending)?" ASC ":" DESC ");
		}

		return s;
	}

	/**
	 * Both SELECTs give 13 columns in the same order, so UNION can merge folder and file rows into
	 * one list. SortOrder 1 for folders and 2 for files keeps folders above files whatever column
	 * is chosen for sorting.
	 */
	public static String getSubDirectoriesAndFiles(SQLiteDatabase db,int doclisting_id,int level, List<Integer> files_id, Project_Activity.FileListSorting sort, boolean ascending,boolean isDistributed) {
		// With isDistributed the folder table is joined to the distribution table on folder server
		// id to take its distributed count; otherwise a 0 stands in. File-only columns are filled
		// with 0 or an empty string.
		String s_doclistingfolder =  	"SELECT "+ TB_DocListingFolder.TABLENAME +"."+TB_DocListingFolder.COL_ID+	","+
										"'Directory' as RowType,"+
										  TB_DocListingFolder.COL_DOCLISTING_ID+","+
										"1 as SortOrder,"+
										"'' as Type,"+
										  TB_DocListingFolder.COL_NAME+","+
										  TB_DocListingFolder.COL_FILE_COUNT+","+
										  (isDistributed?(TB_DistributionListDocListingFolder.COL_DISTRIBUTED_FILE_COUNT+","):"0 as DistributedFileCount,") +
										"0 as Size,0 as Version,0 as Mdate,0 as Ref,"+
										  TB_DocListingFolder.COL_SERVER_ID +
										  (isDistributed?(" FROM "+ TB_DocListingFolder.TABLENAME + ", "+TB_DistributionListDocListingFolder.TABLENAME+
												" WHERE "+ TB_DocListingFolder.TABLENAME+"."+TB_DocListingFolder.COL_SERVER_ID+"="+
												TB_DistributionListDocListingFolder.TABLENAME+"."+TB_DistributionListDocListingFolder.COL_DOCLISTING_FOLDER_ID+" AND ")
												
										:(" FROM "+ TB_DocListingFolder.TABLENAME+" WHERE "));
										  
										  							
		
		// level is compared to the parent folder id, so only direct children of that folder in the
		// given doc listing are returned.
		s_doclistingfolder+=
										TB_DocListingFolder.COL_PARENT_FOLDER_ID+" = "+level +
										" AND "+
										TB_DocListingFolder.COL_DOCLISTING_ID+" = "+doclisting_id;
		
		
		// files_id must not be null, since TextUtils.join iterates it; an empty list gives an
		// empty IN list, which SQLite accepts and which matches no file.
		String s_files =  	"SELECT "+	COL_ID+	","+
									"'File' as RowType,"+
									"0 as DocListing_ID,"+
									"2 as SortOrder,"+	
									COL_TYPE+","+
									COL_NAME+","+
									"0 as FileCount,"+			
									"0 as DistributedFileCount,"+																			
									COL_SIZE+","+
									COL_VERSION+","+
									COL_MDATE+","+
									COL_REFERENCE+","+
									  COL_SERVER_ID +
									" FROM "+ TABLENAME +
									" WHERE "+
									COL_SERVER_ID+" IN ( " + TextUtils.join(", ", files_id)
									+" )";
		
		
		
		String orderby=getFileListSortColumn(sort);
		
		String s="";
		
		s+=s_doclistingfolder;
		
		s+=" UNION ";
		
		s+=s_files;

		// ASC or DESC applies only to the chosen column; SortOrder stays ascending. Example:
		// UPLOAD_DATE, descending gives "ORDER BY SortOrder,Mdate COLLATE NOCASE DESC", folders
		// first, newest files first.
		s+=" ORDER BY SortOrder,"+
				orderby+" COLLATE NOCASE "+
				((ascending)?" ASC ":" DESC ");
				
		
		Log.i(TAG,s);
		return s;
	}

	/**
	 * Returns false for any type other than TYPE_ORG or TYPE_PDF, since the path stays empty and
	 * an empty File does not exist.
	 */
	public boolean fileDownloaded(Context ctx,int type,int version) {
		// Builds the path from the storage root, while download builds its folder with
		// Storage.getFilesDir from the same relative path.
		String root=Storage.getRootFolder(ctx).getPath();
		
		// Reads this instance's own values, so it must hold a row; a null server id makes the
		// unboxing cast throw NullPointerException.
		int id=(Integer)getValue(COL_SERVER_ID);
		String name=(String)this.getValue(COL_NAME);
		String filename="";
		
		if (type==TYPE_ORG) {
			filename=root+"/Android/data/dk.brivelia.app.desktop/downloads/"+id+"."+version+"/"+name;
		}
		if (type==TYPE_PDF) {
			filename=root+"/Android/data/dk.brivelia.app.desktop/downloads/"+id+"."+version+"/"+name+".pdf";
		}	

		File f=new File(filename);
		
		if (!f.exists()) return false;
		return true;
	}
	
	/**
	 * Expects a top-level JSON array of objects, and one TB_File is reused for every element. A
	 * JSONException returns false, but rows written before it remain. Any other top-level value
	 * makes the cast throw ClassCastException, which is not caught here.
	 */
	public static boolean populate(SQLiteDatabase db,String jsonstring) {
		Log.i(TAG,"populating files");
		
		try {
			JSONTokener jsonParser = new JSONTokener(jsonstring);

			JSONArray json=(JSONArray) jsonParser.nextValue();

			TB_File file=new TB_File();			
			
			for (int i=0;i<json.length();i++) {
				JSONObject fileobj=(JSONObject) json.get(i);
				
				Iterator<String> i2=file.columns.keySet().iterator();

				while (i2.hasNext()) { 
					String key=i2.next();

					jsonToColumn(fileobj,file.columns.get(key),key);
				}
				// Each written row is stamped as just retrieved and updated, and the deletion flag
				// is cleared.
				file.setValue(COL_LAST_RETRIEVED_DATE,new Date());
				file.setValue(COL_UPDATED,true);
				file.setValue(COL_TO_BE_DELETED, false);
				file.doUpdate(db);

			}
			return true;
		}
		catch (JSONException e) {
			Log.d(TAG, "",e);
			return false;
		}

	}

	/**
	 * Parses like populate, but with a new TB_File per element and no database writes. On
	 * JSONException it returns the objects parsed so far, so a partial list looks like a complete
	 * one.
	 */
	public static List<Object> populateAllFiles(SQLiteDatabase db,String jsonstring) {
		List<Object> files=new LinkedList<Object>();
		
		try {
			JSONTokener jsonParser = new JSONTokener(jsonstring);

			JSONArray json=(JSONArray) jsonParser.nextValue();

			
			for (int i=0;i<json.length();i++) {
				JSONObject fileobj=(JSONObject) json.get(i);
				TB_File file=new TB_File();				
								
				Iterator<String> i2=file.columns.keySet().iterator();

				while (i2.hasNext()) { 
					String key=i2.next();

					jsonToColumn(fileobj,file.columns.get(key),key);
				}

				files.add(file);
			}

			return files;
		}
		catch (JSONException e) {
			Log.d(TAG, "",e);
			return files;
		}

	}

	/**
	 * These three synchronized statics share the TB_File class lock, so only one download runs at
	 * a time. download is private and reached only through downloadORG and downloadPDF.
	 */
	public static synchronized long downloadORG(Context ctx,SQLiteDatabase db,Handler handler,String site,int area,TB_File file,int version,int shortcut_id) {
		return download(ctx, db, handler, site, area, file, TYPE_ORG,version,shortcut_id);
	}
	public static synchronized long downloadPDF(Context ctx,SQLiteDatabase db,Handler handler,String site,int area,TB_File file,int version,int shortcut_id) {
		return download(ctx, db, handler, site, area, file, TYPE_PDF,version,shortcut_id);
	}
	
	/**
	 * filename is the destination the response body goes to; the returned code is compared to 200,
	 * 401, 403 and 504 by download.
	 */
	private static synchronized int callSync(String site,Handler handler,String filename,String sessionkey,String area,String id,String version,String download_type,String fileshortcut_id) {
		return BO_ServerComm.writeSyncBinary(site,handler,"mobile.download.file",filename,
				"sessionkey",sessionkey,"filearea",area,"fileid",id,"version",version,"downloadtype",download_type,
				"versionset_id",fileshortcut_id
				);
	}

	/**
	 * Returns 7 on success, 5 for no access, 6 for timeout, 1 otherwise. Example: version -1 with
	 * a stored version of 3 downloads into "<id>.3".
	 */
	private static long download(final Context ctx,final SQLiteDatabase db,final Handler h,final String site,int area,TB_File file,int type,int version,final int fileshortcut_id) {
		String sessionkey=TB_Session.getSessionKey(db);
		final int id=(Integer)file.getValue(COL_SERVER_ID);
		if (version<0) {
			version=(Integer) file.getValue(COL_VERSION); // Take current version from tb_file if none given
		}
		
		final String name=(String) file.getValue(COL_NAME);
		
		TB_FileDownload td=new TB_FileDownload();
		
		// Written before the request with Downloaded false and shortcut id 0, so a failed download
		// leaves a pending row. Because Files_ID is positive,
		// TB_FileDownload.deleteDownloadedFiles will look in the "<id>.<version>" folder.
		td.setValue(TB_FileDownload.COL_FILES_ID,id);
		td.setValue(TB_FileDownload.COL_FILESHORTCUT_ID,0);
		td.setValue(TB_FileDownload.COL_NAME, name); // name must be saved here due to file being downloaded with same origin name but PDF Ext.
		td.setValue(TB_FileDownload.COL_AREA, area);
		
		td.setValue(TB_FileDownload.COL_DOWNLOADED, false);
		td.setValue(TB_FileDownload.COL_VERSION, version);
		td.setValue(TB_FileDownload.COL_DOWNLOAD_DATE, new Date());
		
		td.doUpdate(db);
		
		String filesdir=Storage.getFilesDir(ctx,"/Android/data/dk.brivelia.app.desktop/downloads/"+id+"."+version);
		
		final String filefinal;
		if (type==TYPE_ORG) {
			filefinal=filesdir+"/"+name;
		}
		else if (type==TYPE_PDF) {
			filefinal=filesdir+"/"+name+".pdf";
		}
		else {
			filefinal="";
		}
		Log.i(TAG,"file = "+filefinal);

		// The name comes from the server; one such as "../x" resolves outside filesdir and returns
		// 1 before any request. An empty path skips this check.
		if (filefinal.length()>0 && !isInsideFolder(new File(filesdir),new File(filefinal))) {
			return 1; // Unknown error
		}
		
		// version is reassigned above, so the anonymous receiver needs this final copy.
		final int retryversion=version;
		
		String downloadshortcut_id=null;


		// Only area 7 sends the extra id to the server
		if (area==7) {
			downloadshortcut_id=String.valueOf(fileshortcut_id);
		}
		
		int status=callSync(site,h,filefinal,sessionkey,String.valueOf(area),String.valueOf(id),String.valueOf(version),String.valueOf(type),
				downloadshortcut_id);

		// If autoLogin fails, the receiver is handed to updatePassword; otherwise it is fired at
		// once.
		if (status==403||status==401) {

			final String final_downloadshortcut_id=downloadshortcut_id;
			final int[] retrystatus={status};

			// With a null Handler, send() runs onReceiveResult on the calling thread. The retry
			// fetches a new session key, and its status replaces the first one.
			ResultReceiver rr=new ResultReceiver(null)
			{
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					retrystatus[0]=callSync(site,h,filefinal,TB_Session.getSessionKey(db),String.valueOf(area),String.valueOf(id),String.valueOf(retryversion),String.valueOf(type),
							final_downloadshortcut_id);
				}
			};
			
			long user_id=Login_Activity.autoLogin(db,site, ctx);			
			if (user_id==-1) {
				Login_Activity.updatePassword(db,site, ctx,Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE,rr);
			}
			else {
				rr.send(-1, null);
			}
			// Keeps the first 401 or 403 if the receiver never ran.
			status=retrystatus[0];
			
		}
		
		// The result comes from the retry status when a retry ran: 401 becomes 1 and 403 becomes 5.
		if (status==403) {
			return 5; // No access
		}
		else if (status==504) {
			return 6; // Timeout			
		}
		else if (status!=200) {
			return 1; // Unknown error
		}				
		else { 
			// Success
			Log.i(TAG,"calling update on tbFileDownload");
			// Only files id and version are set before get(db); then Downloaded is set true and
			// written back with doUpdate.
			TB_FileDownload td2=new TB_FileDownload();
			td2.setValue(TB_FileDownload.COL_FILES_ID, id);
			td2.setValue(TB_FileDownload.COL_VERSION, version);
			td2.get(db);
			td2.setValue(TB_FileDownload.COL_DOWNLOADED, true);
			td2.doUpdate(db);
			return 7;
		}
	}


	/**
	 * Canonical paths resolve ".." and links. Appending the separator stops a sibling from
	 * matching by prefix: base /d/5.2 and path /d/5.20/a fail, because "/d/5.20/a" does not start
	 * with "/d/5.2/". IOException counts as outside.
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
	 * Values without a case fall back to the name column, as FILENAME does; a null sort throws
	 * NullPointerException in the switch.
	 */
	public static String getFileListSortColumn(Project_Activity.FileListSorting sort) {
		String orderby="";
		switch (sort) {		
			case FILENAME:orderby=TB_File.COL_NAME;break;
			case REFERENCE:orderby=TB_File.COL_REFERENCE;break;
			case UPLOAD_DATE:orderby=TB_File.COL_MDATE;break;
			case TYPE:orderby=TB_File.COL_TYPE;break;
			case SIZE:orderby=TB_File.COL_SIZE;break;
			default:orderby=TB_File.COL_NAME;break;
		}
		return orderby;		
	}
	

}
