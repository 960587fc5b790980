/*
 * Stores login session state in a local SQLite table: the session key, an online flag, the last
 * connection, and the last user's server ID, name and encrypted credentials. Unlike the other
 * table classes it doesn't extend SQL, and every operation is a static method on the
 * SQLiteDatabase passed in. Each getter reads one column from the first row the SELECT returns and
 * falls back to a default when the table is empty. Each setter updates that column in every row
 * and inserts a row only when the update touched none, so these setters never add a second row.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

public class TB_Session {

	private static final String TAG = "TB_Session";
	public static final int ACTUAL_VALIDATION_UNKNOWN = 0;
	public static final int ACTUAL_VALIDATION_ONLINE = 1;
	public static final int ACTUAL_VALIDATION_OFFLINE = 2;

	public int lastUsername;

	/**
	 * The primary key
	 */
	public int _id = -1;

	/**
	 * Session table's name
	 */
	public static String TABLENAME_SESSION = "Session";

	/**
	 * Session table's fields
	 */
	public static String SESSION_COL_ID = "_id";
	public static String SESSION_COL_SESSION_KEY = "SessionKey";
	public static String SESSION_COL_WORK_ONLINE = "WorkOnline";
	public static String SESSION_COL_LAST_CONNECTION = "LastConnection";
	public static String SESSION_COL_LAST_USER_SRV_ID = "LastUserSrvId";
	public static String SESSION_COL_LAST_USER_NAME = "LastUsername";
	public static String SESSION_COL_LAST_USER_PWD_CRYPT = "LastUserPwdCrypt";

	/**
	 * The session key
	 */
	public String sessionKey = "";

	/**
	 * Whether we are working online or offline
	 */
	public boolean workOnline = true;

	/**
	 * The date/time of the last connection
	 */
	public Date lastConnection = new Date(0);

	/**
	 * The server id of the last user, -1 if none
	 */
	public int lastUserSrvId = -1;

	/**
	 * The encrypted user/password combination of the last user
	 */
	public String lastUserAndPwdCrypt = "";

	public static void doCreate(SQLiteDatabase db)
	{
		Log.d(TAG, "doCreate");
		// The table is dropped before it is created, so calling doCreate discards any stored
		// session.
		String sqlCreate =
				"DROP TABLE IF EXISTS " + TABLENAME_SESSION + ";";
		db.execSQL(sqlCreate);

		sqlCreate = "CREATE TABLE " + TABLENAME_SESSION
				+ "(" + SESSION_COL_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ SESSION_COL_SESSION_KEY + " VARCHAR(255),"
				+ SESSION_COL_WORK_ONLINE + " BIT,"
				+ SESSION_COL_LAST_CONNECTION + " DATETIME,"
				+ SESSION_COL_LAST_USER_SRV_ID + " INTEGER,"
				+ SESSION_COL_LAST_USER_NAME + " VARCHAR(100),"
				+ SESSION_COL_LAST_USER_PWD_CRYPT + " VARCHAR(255)" + ");";

		db.execSQL(sqlCreate);
	}

	public static void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}
	public static boolean clear(SQLiteDatabase db)
	{
		// Deletes every row, after which the string getters return the empty string and
		// getWorkOnline returns true; the method returns true once delete returns.
		db.delete(TABLENAME_SESSION, null, null);
		return true;
	}
	public static String getSessionKey(SQLiteDatabase db)
	{
		// The empty string is the result only when the table has no rows. A row inserted by
		// another setter has this column NULL, and the method then returns whatever getString(0)
		// yields for it.
		String strSessionKey = "";
		Cursor cursor = db.rawQuery("SELECT " + TB_Session.SESSION_COL_SESSION_KEY + " FROM " + TB_Session.TABLENAME_SESSION, new String[]{});
		if (cursor.moveToFirst()){
			strSessionKey = cursor.getString(0);
		}
		cursor.close();
		return strSessionKey;
	}
	public static boolean setSessionKey(SQLiteDatabase db, String strSessionKey)
	{
		boolean blnReturn = false;
		ContentValues values = new ContentValues();
		values.put(TB_Session.SESSION_COL_SESSION_KEY, strSessionKey);
		try{
			// update with a null where clause changes every row. Only when it changed none is a
			// row inserted, holding just the session key, with the other columns NULL. An
			// SQLException is logged and turned into false.
			if (db.update(TB_Session.TABLENAME_SESSION, values, null, null) == 0){
				db.insert(TB_Session.TABLENAME_SESSION, null, values);
			}
			blnReturn = true;
		}catch(SQLException e){
			Log.e(TAG, "setSessionKey failed", e);
		}
		return blnReturn;
	}
	public static String getLastUserAndPwdCrypt(SQLiteDatabase db)
	{
		String strReturn = "";
		Cursor cursor = 
			db.rawQuery(
					"SELECT " + TB_Session.SESSION_COL_LAST_USER_PWD_CRYPT + 
					" FROM " + TB_Session.TABLENAME_SESSION,
					new String[]{}
			);
		if (cursor.moveToFirst()){
			strReturn = cursor.getString(0);
		}
		cursor.close();
		return strReturn;
	}
	public static boolean setLastUserAndPwdCrypt(SQLiteDatabase db, String strLastUserAndPwdCrypt){
		boolean blnReturn = false;
		ContentValues values = new ContentValues();
		values.put(TB_Session.SESSION_COL_LAST_USER_PWD_CRYPT, strLastUserAndPwdCrypt);
		try{
			// Same update-then-insert pattern as setSessionKey, applied to the encrypted
			// credential column.
			if (db.update(TB_Session.TABLENAME_SESSION, values, null, null) == 0){
				db.insert(TB_Session.TABLENAME_SESSION, null, values);
			}
			blnReturn = true;
		}catch(SQLException e){
			Log.e(TAG, "setLastUserAndPwdCrypt failed", e);
		}
		return blnReturn;
	}
	
	public static String getLastUsername(SQLiteDatabase db){
		String strReturn = "";
		Cursor cursor = db.rawQuery("SELECT " + TB_Session.SESSION_COL_LAST_USER_NAME + " FROM " + TB_Session.TABLENAME_SESSION, new String[]{});
		if (cursor.moveToFirst()){
			strReturn = cursor.getString(0);
		}
		cursor.close();
		return strReturn;
	}
	public static boolean setLastUsername(SQLiteDatabase db, String strLastUsername){
		boolean blnReturn = false;
		ContentValues values = new ContentValues();
		values.put(TB_Session.SESSION_COL_LAST_USER_NAME, strLastUsername);
		try{
			// Same update-then-insert pattern, writing only the last user name column.
			if (db.update(TB_Session.TABLENAME_SESSION, values, null, null) == 0){
				db.insert(TB_Session.TABLENAME_SESSION, null, values);
			}
			blnReturn = true;
		}catch(SQLException e){
			Log.e(TAG, "setLastUserAndPwdCrypt failed", e);
		}
		return blnReturn;
	}	
	public static boolean getWorkOnline(SQLiteDatabase db){
		boolean blnReturn = false;
		Cursor cursor = db.rawQuery("SELECT " + TB_Session.SESSION_COL_WORK_ONLINE + " FROM " + TB_Session.TABLENAME_SESSION, new String[]{});
		if (cursor.moveToFirst()){
			// Any stored value above 0 counts as online. With no row at all the method returns
			// true, matching the workOnline field's default.
			blnReturn = cursor.getShort(0) > 0;
		} else {
			blnReturn = true;
		}
		cursor.close();
		return blnReturn;
	}
	public static boolean setWorkOnline(SQLiteDatabase db, boolean blnWorkOnline){
		boolean blnReturn = false;
		ContentValues values = new ContentValues();
		// The flag is stored as 1 or 0 in the BIT column, which getWorkOnline reads back with
		// getShort.
		values.put(TB_Session.SESSION_COL_WORK_ONLINE, blnWorkOnline ? 1 : 0);
		try{
			if (db.update(TB_Session.TABLENAME_SESSION, values, null, null) == 0){
				db.insert(TB_Session.TABLENAME_SESSION, null, values);
			}
			blnReturn = true;
		}catch(SQLException e){
			Log.e(TAG, "setWorkOnline failed", e);
		}
		return blnReturn;
	}
}
