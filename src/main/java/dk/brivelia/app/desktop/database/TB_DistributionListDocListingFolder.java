/*
 * Keeps, per distribution list, the folder rows of one document listing and refreshes them from
 * the server. fetch takes a distribution-list document-listing row, sends its stored child hash
 * with the listing and list ids, and retries once after automatic login on 401 or 403. On a
 * changed hash it marks the listing's existing folder rows, writes the incoming rows with the flag
 * cleared, deletes rows still marked, and saves the new hash and time on the listing row.
 * doInnerUpdate offers an update-or-insert keyed on the list id and folder id.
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TB_DistributionListDocListingFolder extends SQL
{
	private static final String TAG = "TB_DistributionListDocListingFolder";
	public static String TABLENAME = "DistributionListDocListingFolder";
	public static String COL_ID = "_id";
	public static String COL_DISTRIBUTIONLIST_ID = "DistributionList_ID";
	public static String COL_DOCLISTING_FOLDER_ID = "DocListingFolder_ID";
	public static String COL_MD5_CHILDREN = "Md5Children";
	public static String COL_LAST_RETRIEVED_DATE_CHILDREN = "LastRetrievedDateChildren";
	public static String COL_DISTRIBUTED_FILE_COUNT = "DistributedFileCount";
	public static String COL_TO_BE_DELETED = "ToBeDeleted";
	
	public TB_DistributionListDocListingFolder()
	{
		super(TABLENAME, COL_ID);
		
		//Register Columns
		createColumn(COL_ID, 1, null, true, false);
		createColumn(COL_DISTRIBUTIONLIST_ID, 1, null, false, true);
		createColumn(COL_DOCLISTING_FOLDER_ID, 1, null, false, true);
		createColumn(COL_DISTRIBUTED_FILE_COUNT, 1, null, false, true);		
		createColumn(COL_MD5_CHILDREN, 3, null, false, false);
		createColumn(COL_LAST_RETRIEVED_DATE_CHILDREN, 4, null, false, false);
		createColumn(COL_TO_BE_DELETED, 5, null, false, false);
	}
	
	@Override
	public void doCreate(SQLiteDatabase db)
	{
		Log.i(TAG,"doCreate");
		super.doCreate(db);			
		db.execSQL("CREATE TABLE " + TABLENAME + "(" +
				COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				COL_DISTRIBUTIONLIST_ID + " INTEGER," +
				COL_DOCLISTING_FOLDER_ID + " INTEGER," +				
				COL_DISTRIBUTED_FILE_COUNT + " INTEGER," +
				COL_TO_BE_DELETED + " BOOLEAN," +
				COL_MD5_CHILDREN + " VARCHAR(255)," +
				COL_LAST_RETRIEVED_DATE_CHILDREN + " DATETIME" +
				");");		
		
	}
	
	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability prog, int oldVersion, int newVersion, String tableName)
	{
		Log.i(TAG,"doUpgrade");
		
		//XXX Handle Upgrade Please
		super.doUpgrade(db, prog, oldVersion, newVersion, tableName);			
	}
	
	/**
	 * Marks rows of the given distribution list whose folder id matches the server id of a folder
	 * that TB_DocListing.getDocListingFolders returns for the listing. Rows for other folders stay
	 * unmarked, so the sweep keeps them. The result is that of the last update tried, or true when
	 * the listing has no folders.
	 */
	public static boolean toBeDeleted(SQLiteDatabase db, int DistributionListServerId, int DocListingServerId)
	{
		boolean res = true;
		
		Cursor cr = TB_DocListing.getDocListingFolders(db, DocListingServerId);
		if(cr.moveToFirst())
		{
			do
			{
				int DocListingFolderServerId = cr.getInt(cr.getColumnIndex(TB_DocListingFolder.COL_SERVER_ID));
				
				ContentValues cv= new ContentValues();		
				cv.put(TB_DistributionListDocListingFolder.COL_TO_BE_DELETED, 1);				
				try
				{
					db.update(TB_DistributionListDocListingFolder.TABLENAME, cv, TB_DistributionListDocListingFolder.COL_DISTRIBUTIONLIST_ID + " = " + DistributionListServerId + " AND " + TB_DistributionListDocListingFolder.COL_DOCLISTING_FOLDER_ID + " = " + DocListingFolderServerId, null);
					res = true;
				} catch (SQLException e)
				{
					res = false;
				}				
			}while(cr.moveToNext());
		}		
		cr.close();
		
		return res;		
	}
	
	/**
	 * Deletes every flagged row in the table, whatever its list or listing, and returns the count.
	 */
	public static int toBeDeletedExecute(SQLiteDatabase db)
	{
		//Delete Marked
		int count = db.delete(TB_DistributionListDocListingFolder.TABLENAME, TB_DistributionListDocListingFolder.COL_TO_BE_DELETED + " = 1", null);
		return count;
	}
	
	/**
	 * getCursor works on a template row holding only the list id. Each cursor row is copied into a
	 * new instance, the cursor is closed, and an empty result gives an empty list.
	 */
	public static List<TB_DistributionListDocListingFolder> getDistributionListDocListing(SQLiteDatabase db, int DistributionListServerId)
	{
		List<TB_DistributionListDocListingFolder> list = new ArrayList<TB_DistributionListDocListingFolder>();
		
		TB_DistributionListDocListingFolder w = new TB_DistributionListDocListingFolder();
		w.setValue(TB_DistributionListDocListingFolder.COL_DISTRIBUTIONLIST_ID, DistributionListServerId);
		Cursor cr = w.getCursor(db);
		
		if(cr.moveToFirst())
		{
			do
			{
				TB_DistributionListDocListingFolder lm = new TB_DistributionListDocListingFolder();
				lm.readCursor(cr);
				list.add(lm);
			}while(cr.moveToNext());
		}
		
		cr.close();
		
		return list;	
	}
	
	/**
	 * Unlike the document-listing call, this also sends the listing id. The body collected in sb
	 * is what fetch parses.
	 */
	private static synchronized int callSync(String server, StringBuffer sb, String sessionKey, String md5, String docListingServerId, String id, String projectServerId, String projectUserServerId)
	{
		return BO_ServerComm.callSync(server, "mobile.distributionlist.doclistingfolder", sb,
				"sessionkey", sessionKey,
				"md5", md5,
				"doclistingid", docListingServerId,
				"distributionlistid", id,
				"projectid", projectServerId,
				"projectuserid", projectUserServerId);
	}
	
	
	/**
	 * Returns the same codes as TB_DistributionListDocListing.fetch: 11 if login fails, 5 for 403,
	 * 6 for 504, 1 for other non-200, 3 for an unreadable reply, 2 for stored changes and 4 for no
	 * change.
	 */
	public static synchronized long fetch(Context context, SQLiteDatabase db, String server, TB_Project project, TB_ProjectUser projectUser, TB_DistributionListDocListing distributionListDocListing)
	{
		//Get Basic Local Info
		String sessionKey = TB_Session.getSessionKey(db);
		String md5 = (String)distributionListDocListing.getValue(TB_DistributionListDocListing.COL_MD5_CHILDREN); 
		if(md5 == null)md5 = "";
		int projectServerId = (Integer)project.getValue(TB_Project.COL_SERVER_ID);
		int projectUserServerId = (Integer)projectUser.getValue(TB_ProjectUser.COL_SERVER_ID);
		// Both ids come from the listing row as stored locally. A null in either field fails the
		// Integer unboxing with NullPointerException before any server call.
		int distributionListServerId = (Integer)distributionListDocListing.getValue(TB_DistributionListDocListing.COL_DISTRIBUTIONLIST_ID);
		int docListingServerId = (Integer)distributionListDocListing.getValue(TB_DistributionListDocListing.COL_DOCLISTING_ID);
		
		Log.d(TAG,"md5: " + md5);
		Log.i(TAG,"Server = " + server);
		
		//Try Call
		StringBuffer sb = new StringBuffer();
		int status = TB_DistributionListDocListingFolder.callSync(server, sb, sessionKey, md5, String.valueOf(docListingServerId), String.valueOf(distributionListServerId), String.valueOf(projectServerId), String.valueOf(projectUserServerId));
		
		//Try Autologin
		if(status == 403 || status == 401)
		{
			//Try Autologin
			if(Login_Activity.autoLogin(db, server, context) == -1){
				return 11;
			}
			sb = new StringBuffer();
			sessionKey = TB_Session.getSessionKey(db);
			status = TB_DistributionListDocListingFolder.callSync(server, sb, sessionKey, md5, String.valueOf(docListingServerId), String.valueOf(distributionListServerId), String.valueOf(projectServerId), String.valueOf(projectUserServerId));
		}
		
		//Check for Ready status
		if(status == 403)return 5;
		if(status == 504)return 6;
		if(status != 200)return 1;
		
		//Build and Validate JSON
		try
		{
			String returnMd5 = null;
			JSONObject jo = (JSONObject)new JSONTokener(sb.toString()).nextValue();
			Boolean dataChanged = Boolean.valueOf(jo.getString("datachanged")); 
			// datachanged counts as true only for the text "true", ignoring case; anything else
			// leads to the unchanged branch.
			if(dataChanged)
			{
				returnMd5 = jo.getString("md5");			
			}
			
			Log.d(TAG,"md5 return: " + returnMd5);
			Log.d(TAG,"md5 current: " + md5);
			if(returnMd5 != null && !md5.equals(returnMd5))
			{
				//Prosess New Data
				String dataDistributionListDocListingFolder = jo.getString("data_distributionlist_doclistingfolder");					
				Log.i(TAG,"dataDistributionListDocListingFolder: " + dataDistributionListDocListingFolder);
				
				//Populate
				TB_DistributionListDocListingFolder.toBeDeleted(db, distributionListServerId, docListingServerId);
				// On a parse failure, every row flagged 1 in the whole table is reset to 0, so
				// nothing is swept and the stored hash is left unchanged.
				if(!TB_DistributionListDocListingFolder.populate(db, dataDistributionListDocListingFolder))
				{
					ContentValues keep = new ContentValues();
					keep.put(TB_DistributionListDocListingFolder.COL_TO_BE_DELETED, 0);
					db.update(TB_DistributionListDocListingFolder.TABLENAME, keep, TB_DistributionListDocListingFolder.COL_TO_BE_DELETED + " = 1", null);
					return 3;
				}
				TB_DistributionListDocListingFolder.toBeDeletedExecute(db);
				
				//Update DocListing
				distributionListDocListing.setValue(TB_DistributionListDocListing.COL_MD5_CHILDREN, returnMd5);
				distributionListDocListing.setValue(TB_DistributionListDocListing.COL_LAST_RETRIEVED_DATE_CHILDREN, new Date());
				distributionListDocListing.doUpdate(db);
				
				//All Good
				return 2;
			}
			else
			{
				Log.d(TAG,"md5 are equal");																								
				
				//Update DocListing LastRetrievedDate
				distributionListDocListing.setValue(TB_DistributionListDocListing.COL_LAST_RETRIEVED_DATE_CHILDREN, new Date());
				distributionListDocListing.doUpdate(db);
				
				//All Good
				return 4;
			}				
		} catch (JSONException e)
		{
			Log.d(TAG,"",e);
			return 3;
		}catch (ClassCastException e)
		{
			return 3;
		}
	}
	
	/**
	 * Each object of the JSON array is copied, column by column, into one reused instance with the
	 * delete flag cleared and written by doUpdate. Returns false on a JSON error, and true with
	 * nothing written for an empty array.
	 */
	public static  boolean populate(SQLiteDatabase db, String data)
	{
		try
		{
			JSONArray ja = (JSONArray) new JSONTokener(data).nextValue();
			
			TB_DistributionListDocListingFolder dl = new TB_DistributionListDocListingFolder();
			for(int i=0; i<ja.length(); i++)
			{
				JSONObject jo = (JSONObject)ja.get(i);				

				//Dynamic
				for (String col : dl.columns.keySet()) {jsonToColumn(jo, dl.columns.get(col), col);}
				
				//Set Clear Delete Flag
				dl.setValue(TB_DistributionListDocListingFolder.COL_TO_BE_DELETED, false);
				
				//Update database now
				dl.doUpdate(db);
			}
			return true;			
		}
		catch (JSONException e)
		{
			Log.d(TAG,"",e);
			return false;
		}
	}
	
	/**
	 * Writes the values that resolve puts in cv onto rows matching both the list id and the folder
	 * id. Returns false only when the update throws SQLException.
	 */
	public boolean doInnerUpdate(SQLiteDatabase db, Integer DistributionListId, Integer DocListingFolderServerId)
	{
		boolean res = false;				

		ContentValues cv= new ContentValues();
		resolve(cv);
		
		try
		{
			int updates = db.update(TABLENAME, cv, COL_DISTRIBUTIONLIST_ID + " = " + DistributionListId + " AND " + COL_DOCLISTING_FOLDER_ID + " = " + DocListingFolderServerId, null);
			
			// No matching row means none exists yet for this pair, so the values are inserted.
			// Calling again with the same ids then updates that row instead of adding another.
			if(updates == 0)
			{
				db.insert(TABLENAME, null, cv);
			}
			
			res = true;
		} catch (SQLException e)
		{
			res = false;
		}				
		
		return res;
	}
	
	
}
