/*
 * Stores links between a coordinator distribution list and a receiver distribution list. populate
 * fills the table from server JSON, and getDistributionLinks reads it back per receiver. Rows are
 * keyed by server id, and populate only writes rows; it never removes links that are absent from
 * the data.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TB_DistributionListLink extends SQL {
	private static final String TAG = "TB_DistributionList";
	public static String TABLENAME = "DistributionListLink";
	public static String COL_ID = "_id";
	public static String COL_SERVER_ID = "ID";
	public static String COL_COORDINATOR_DL_ID = "Coordinator_DistributionList_ID";
	public static String COL_RECEIVER_DL_ID = "Reciever_DistributionList_ID";
	
	public TB_DistributionListLink()
	{
		// Here the server id, not COL_ID, is the key passed to super, and it is the column
		// registered with the fourth argument true.
		super(TABLENAME, COL_SERVER_ID);
		
		//Register Columns
		createColumn(COL_ID, 1, null, false, false);
		createColumn(COL_SERVER_ID, 1, null, true, true);
		createColumn(COL_COORDINATOR_DL_ID, 1, null, false, true);
		createColumn(COL_RECEIVER_DL_ID, 1, null, false, true);
	}
	
	@Override
	public void doCreate(SQLiteDatabase db)
	{
		Log.i(TAG,"doCreate");
		super.doCreate(db);			
		db.execSQL("CREATE TABLE " + TABLENAME + "(" +
				COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				COL_SERVER_ID + " INTEGER," +
				COL_COORDINATOR_DL_ID + " INTEGER," +
				COL_RECEIVER_DL_ID + " INTEGER" +				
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
	 * Each object in the JSON array is copied column by column into one reused instance and
	 * written with doUpdate. Returns false on a JSON error and true for an empty array.
	 */
	public static  boolean populate(SQLiteDatabase db, String data)
	{
		try
		{
			JSONArray ja = (JSONArray) new JSONTokener(data).nextValue();
			
			TB_DistributionListLink dll = new TB_DistributionListLink();
			for(int i=0; i<ja.length(); i++)
			{
				JSONObject jo = (JSONObject)ja.get(i);

				//Dynamic
				for (String col : dll.columns.keySet()) {jsonToColumn(jo, dll.columns.get(col), col);}
				
				//Update database now
				dll.doUpdate(db);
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
	 * The cursor is returned open, so the caller must close it.
	 */
	public static Cursor getDistributionLinks(SQLiteDatabase db, int DistributionListReceiverId)
	{
		TB_DistributionListLink dll = new TB_DistributionListLink();
		dll.setValue(TB_DistributionListLink.COL_RECEIVER_DL_ID, DistributionListReceiverId);		
		Cursor cr = dll.getCursor(db);		
		return cr;		
	}

}
