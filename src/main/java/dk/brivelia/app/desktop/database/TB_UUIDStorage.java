/*
 * Keeps locally generated UUIDs keyed by an autoincrement row ID. insert stores a fresh random
 * UUID and returns its row ID, and getUUID maps that row ID back to the UUID. exists checks
 * whether a UUID is already stored, logging that the object's sync was skipped. The UUID column is
 * unique and indexed for these lookups.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.UUID;

public class TB_UUIDStorage extends SQL
{
	private static final String TAG = "TB_UUIDStorage";
	public static final String TABLENAME = "UUIDStorage";
	
	public static final String COL_ID = "_id";
	public static final String COL_SERVER_ID = "ID";
	public static final String COL_UUID = "UUID";
	
	public TB_UUIDStorage()
	{
		super(TABLENAME, COL_SERVER_ID);
		
		// Column types: 1 = integer, 3 = text
		this.createColumn(COL_ID, 1, null, false, false);
		this.createColumn(COL_SERVER_ID, 1, null, true, true);
		this.createColumn(COL_UUID, 3, null, false, true);
	}
	
	@Override
	public void doCreate(SQLiteDatabase db)
	{
		Log.i(TAG, "doCreate");
		super.doCreate(db);

		
		db.execSQL(
				"CREATE TABLE " + TABLENAME + "("
				+ COL_ID							+ " INTEGER PRIMARY KEY AUTOINCREMENT,"				
				+ COL_SERVER_ID 					+ " INTEGER,"					
				+ COL_UUID 							+ " VARCHAR(36) UNIQUE);");
		
		db.execSQL("CREATE INDEX UUIDStorageIndex ON UUIDStorage (UUID)");		
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int fromVersion, int toVersion, String tableName)
	{
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, programmability, fromVersion, toVersion, tableName);
	}	

	/**
	 * Returns the new row's _id as an int. If the insert fails, for example when a duplicate UUID
	 * hits the unique constraint, the exception is logged and -1 is returned.
	 */
	public static int insert(SQLiteDatabase writeDB)
	{
		ContentValues cv = new ContentValues();
		cv.put(COL_UUID, UUID.randomUUID().toString());
		
		long id = -1;
		try
		{
			id = writeDB.insertOrThrow(TB_UUIDStorage.TABLENAME, null, cv);
		}
		catch(SQLException se)
		{
			se.printStackTrace();
			Log.v(TAG, se.getMessage());
		}
		
		return (int) id;
	}
	
	public static String getUUID(SQLiteDatabase readDB, int id)
	{
		// Looks up by the local _id, which is the value insert returns, not by the server ID
		// column; an unknown id gives an empty string.
		String SQL = "SELECT " + COL_UUID + " FROM " + TABLENAME + " WHERE " + COL_ID + " = ?";
		String[] SQLParams = { String.valueOf(id) };
		Cursor c = readDB.rawQuery(SQL, SQLParams);
		String UUID = "";
		if(c.moveToFirst())
			UUID = c.getString(c.getColumnIndex(COL_UUID));
		c.close();
		
		return UUID;
	}
	
	public static boolean exists(SQLiteDatabase readDB, String UUID)
	{
		boolean exists = false;
		// A null UUID returns false without running a query.
		if(UUID != null)
		{
			String SQL = "SELECT 1 FROM " + TABLENAME + " WHERE " + COL_UUID + " = ?";
			String[] SQLParams = { UUID };
			Cursor c = readDB.rawQuery(SQL, SQLParams);
			if(c.moveToFirst())
			{
				Log.i(TAG, "Found " + UUID + " in local db. Skipped object sync.");
				exists = true;
			}
			c.close();
		}
		return exists;
	}

	public static String getIDsString(Cursor c)
	{		
		// Reads the UUIDStorage_ID column from the caller's cursor, so the caller's query must
		// produce a column with that name; the values are joined with commas.
		return SQL.collectionToString(SQL.getColumnStringValues(c, "UUIDStorage_ID"), ",");
	}	
}
