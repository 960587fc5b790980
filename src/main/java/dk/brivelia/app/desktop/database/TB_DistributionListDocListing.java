/*
 * Stores which document listings belong to each distribution list and refreshes them from the
 * server. fetch sends the list's stored child hash through callSync and retries once after an
 * automatic login on 401 or 403. When the reply carries a different hash, it replaces the list's
 * rows by mark-and-sweep: toBeDeleted flags the existing rows, populate writes the incoming rows
 * with the flag cleared, and toBeDeletedExecute removes whatever is still flagged. The three calls
 * must run in that order, and only then are the new hash and retrieval time saved on the
 * distribution list.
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

public class TB_DistributionListDocListing extends SQL
{
	private static final String TAG = "TB_DistributionListDocListing";
	public static String TABLENAME = "DistributionListDocListing";
	public static String COL_ID = "_id";
	public static String COL_DISTRIBUTIONLIST_ID = "DistributionList_ID";
	public static String COL_DOCLISTING_ID = "DocListing_ID";
	public static String COL_MD5_CHILDREN = "Md5Children";
	public static String COL_LAST_RETRIEVED_DATE_CHILDREN = "LastRetrievedDateChildren";
	public static String COL_DISTRIBUTED_FILE_COUNT = "DistributedFileCount";
	public static String COL_TO_BE_DELETED = "ToBeDeleted";
	
	public TB_DistributionListDocListing()
	{
		// COL_ID is passed as the key column, and it is also the only column registered below with
		// the fourth argument true.
		super(TABLENAME, COL_ID);
		
		//Register Columns
		createColumn(COL_ID, 1, null, true, false);
		createColumn(COL_DISTRIBUTIONLIST_ID, 1, null, false, true);
		createColumn(COL_DOCLISTING_ID, 1, null, false, true);
		createColumn(COL_DOCLISTING_ID, 1, null, false, true);
		createColumn(COL_MD5_CHILDREN, 3, null, false, false);
		createColumn(COL_LAST_RETRIEVED_DATE_CHILDREN, 4, null, false, false);
		createColumn(COL_DISTRIBUTED_FILE_COUNT, 1, null, false, true);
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
				COL_DOCLISTING_ID + " INTEGER," +
				COL_TO_BE_DELETED + " BOOLEAN," +
				COL_MD5_CHILDREN + " VARCHAR(255)," +
				COL_DISTRIBUTED_FILE_COUNT + " INTEGER," +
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
	 * Sets the flag to 1 on every row of the given distribution list. It returns false only if the
	 * update throws SQLException, so a list with no rows still gives true.
	 */
	public static boolean toBeDeleted(SQLiteDatabase db, int DistributionListServerId)
	{
		boolean res = false;		
		
		//Mark All For Delete		
		ContentValues cv= new ContentValues();		
		cv.put(TB_DistributionListDocListing.COL_TO_BE_DELETED, 1);
		try
		{
			db.update(TB_DistributionListDocListing.TABLENAME, cv, TB_DistributionListDocListing.COL_DISTRIBUTIONLIST_ID + " = " + DistributionListServerId, null);
			res = true;
		} catch (SQLException e)
		{
			res = false;
		}
		
		return res;		
	}
	
	/**
	 * Deletes every row still flagged 1, in any distribution list, and returns the count. Calling
	 * it before populate has cleared the flags would remove the rows being refreshed.
	 */
	public static int toBeDeletedExecute(SQLiteDatabase db)
	{
		//Delete Marked
		int count = db.delete(TB_DistributionListDocListing.TABLENAME, TB_DistributionListDocListing.COL_TO_BE_DELETED + " = 1", null);
		return count;
	}
	
	/**
	 * getCursor works on a template row holding only the list id, and each cursor row is copied
	 * into a fresh instance. An empty result gives an empty list, and the cursor is always closed.
	 */
	public static List<TB_DistributionListDocListing> getDistributionListDocListing(SQLiteDatabase db, int DistributionListServerId)
	{
		List<TB_DistributionListDocListing> list = new ArrayList<TB_DistributionListDocListing>();
		
		TB_DistributionListDocListing w = new TB_DistributionListDocListing();
		w.setValue(TB_DistributionListDocListing.COL_DISTRIBUTIONLIST_ID, DistributionListServerId);
		Cursor cr = w.getCursor(db);
		
		if(cr.moveToFirst())
		{
			do
			{
				TB_DistributionListDocListing lm = new TB_DistributionListDocListing();
				lm.readCursor(cr);
				list.add(lm);
			}while(cr.moveToNext());
		}
		
		cr.close();
		
		return list;	
	}
	
	/**
	 * The body collected in sb is what fetch parses, and the returned int is checked against HTTP
	 * status codes.
	 */
	private static synchronized int callSync(String server, StringBuffer sb, String sessionKey, String md5, String id, String projectServerId, String projectUserServerId)
	{
		return BO_ServerComm.callSync(server, "mobile.distributionlist.doclisting", sb,
				"sessionkey", sessionKey,
				"md5", md5,
				"distributionlistid", id,
				"projectid", projectServerId,
				"projectuserid", projectUserServerId);
	}
	
	
	/**
	 * Returns a result code: 11 if automatic login fails, 5 for 403 after the retry, 6 for 504, 1
	 * for any other non-200, 3 for an unreadable reply, 2 when new rows were stored and 4 when
	 * unchanged. For example, 401, then a successful login, then 200 with datachanged "false"
	 * gives 4.
	 */
	public static synchronized long fetch(Context context, SQLiteDatabase db, String server, TB_Project project, TB_ProjectUser projectUser, TB_DistributionList distributionList)
	{
		Log.i(TAG,"fetchDocListing");	
		
		//Get Basic Local Info
		String sessionKey = TB_Session.getSessionKey(db);
		String md5 = (String)distributionList.getValue(TB_DistributionList.COL_MD5_CHILDREN); 
		// An empty string stands in for a missing hash so it can be sent and compared with equals.
		if(md5 == null)md5 = "";
		int projectServerId = (Integer)project.getValue(TB_Project.COL_SERVER_ID);
		int projectUserServerId = (Integer)projectUser.getValue(TB_ProjectUser.COL_SERVER_ID);
		int distributionListServerId = (Integer)distributionList.getValue(TB_DistributionList.COL_SERVER_ID);
		
		Log.d(TAG,"md5: " + md5);
		Log.i(TAG,"Server = " + server);
		
		//Try Call
		StringBuffer sb = new StringBuffer();
		int status = TB_DistributionListDocListing.callSync(server, sb, sessionKey, md5, String.valueOf(distributionListServerId), String.valueOf(projectServerId), String.valueOf(projectUserServerId));
		
		//Try Autologin
		if(status == 403 || status == 401)
		{
			//Try Autologin
			if(Login_Activity.autoLogin(db, server, context) == -1){
				return 11;
			}
			sb = new StringBuffer();
			sessionKey = TB_Session.getSessionKey(db);
			status = TB_DistributionListDocListing.callSync(server, sb, sessionKey, md5, String.valueOf(distributionListServerId), String.valueOf(projectServerId), String.valueOf(projectUserServerId));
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
			// Boolean.valueOf is true only for the text "true", in any case. Any other value
			// leaves returnMd5 null and takes the unchanged branch.
			Boolean dataChanged = Boolean.valueOf(jo.getString("datachanged")); 
			if(dataChanged)
			{
				returnMd5 = jo.getString("md5");			
			}
			
			Log.d(TAG,"md5 return: " + returnMd5);
			Log.d(TAG,"md5 current: " + md5);
			if(returnMd5 != null && !md5.equals(returnMd5))
			{
				//Prosess New Data
				String dataDistributionListDocListing = jo.getString("data_distributionlist_doclisting");					
				Log.i(TAG,"dataDistributionListDocListing: " + dataDistributionListDocListing);
				
				//Populate
				TB_DistributionListDocListing.toBeDeleted(db, distributionListServerId);
				// If the rows cannot be parsed, this list's flags are reset to 0, so nothing is
				// swept and the stored hash stays as it was.
				if(!TB_DistributionListDocListing.populate(db, dataDistributionListDocListing))
				{
					ContentValues keep = new ContentValues();
					keep.put(TB_DistributionListDocListing.COL_TO_BE_DELETED, 0);
					db.update(TB_DistributionListDocListing.TABLENAME, keep, TB_DistributionListDocListing.COL_DISTRIBUTIONLIST_ID + " = ?", new String[]{String.valueOf(distributionListServerId)});
					return 3;
				}
				TB_DistributionListDocListing.toBeDeletedExecute(db);
				
				//Update DistributionList
				distributionList.setValue(TB_DistributionList.COL_MD5_CHILDREN, returnMd5);
				distributionList.setValue(TB_DistributionList.COL_LAST_RETRIEVED_DATE_CHILDREN, new Date());
				distributionList.doUpdate(db);
				
				//All Good
				return 2;
			}
			else
			{
				Log.d(TAG,"md5 are equal");																								
				
				//Update DistributionList LastRetrievedDate
				distributionList.setValue(TB_DistributionList.COL_LAST_RETRIEVED_DATE_CHILDREN, new Date());
				distributionList.doUpdate(db);
				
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
	 * Parses data as a JSON array and writes each object through one reused instance, copying
	 * every registered column and clearing the delete flag before doUpdate. An empty array returns
	 * true with nothing written, so the following sweep deletes all marked rows.
	 */
	public static  boolean populate(SQLiteDatabase db, String data)
	{
		try
		{
			JSONArray ja = (JSONArray) new JSONTokener(data).nextValue();
			
			TB_DistributionListDocListing dl = new TB_DistributionListDocListing();
			for(int i=0; i<ja.length(); i++)
			{
				JSONObject jo = (JSONObject)ja.get(i);

				//Dynamic
				for (String col : dl.columns.keySet()) {jsonToColumn(jo, dl.columns.get(col), col);}
				
				//Set Clear Delete Flag
				dl.setValue(TB_DistributionListDocListing.COL_TO_BE_DELETED, false);
				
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
}
