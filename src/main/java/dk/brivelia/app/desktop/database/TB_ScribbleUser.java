/*
 * Declares the local SQLite table that links users to scribble pictures, with a per-picture key,
 * owner flag, name, email, color and permission flags. Lookups for the current user combine values
 * read from other tables: the application user's server ID from TB_User and, for the user key, the
 * active picture ID stored in TB_Constants under ScribbleActivePictureID. getActiveUser,
 * getUserKey, setUserKey and getScribbleUserID all call TB_User.getApplicationUser on every call.
 * The key methods also depend on that constant, so the key they read or write always belongs to
 * the currently active picture.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.entity.ScribbleUser;

import java.util.Collection;
import java.util.LinkedList;

public class TB_ScribbleUser extends SQL {

	private static final String TAG = "TB_ScribbleUser";
	public final static String TABLENAME = "ScribbleUser";
	public static final int LANGUAGE_ID_DANISH = 1;
	public static final int LANGUAGE_ID_ENGLISH = 3;
	public static final int LANGUAGE_ID_NORWEGIAN = 5;
	public static final String COL_ID = "_id";
	public static final String COL_SERVER_ID = "ID";
	public static final String COL_USER_ID = "User_ID";
	public static final String COL_SCRIBBLE_PICTURE_ID = "ScribblePicture_ID";
	public static final String COL_LANGUAGE_ID = "Language_ID";
	public static final String COL_USER_KEY = "UserKey";
	public static final String COL_OWNER = "Owner";
	public static final String COL_NAME = "Name";
	public static final String COL_EMAIL = "Email";
	public static final String COL_COLOR = "Color";
	public static final String COL_CREATION_DATE = "CreationDate";
	public static final String COL_DELETED = "Deleted";
	public static final String COL_ACTIVATED = "Activated";
	public static final String COL_ALLOW_MARKUP = "AllowMarkup";
	public static final String COL_ALLOW_INVITE = "AllowInvite";
	public TB_ScribbleUser(){
		super(TABLENAME, COL_SERVER_ID);

		// column type codes: 1 = integer, 3 = text, 4 = datetime, 5 = boolean
		createColumn(COL_ID, 1, null, false, false);
		createColumn(COL_SERVER_ID, 1, null, true, true);
		createColumn(COL_USER_ID, 1, null, false, true);
		createColumn(COL_SCRIBBLE_PICTURE_ID, 1, null, false, true);
		createColumn(COL_LANGUAGE_ID, 1, null, false, true);
		createColumn(COL_USER_KEY, 3, null, false, true);
		createColumn(COL_OWNER, 5, null, false, true);
		createColumn(COL_NAME, 3, null, false, true);
		createColumn(COL_EMAIL, 3, null, false, true);
		createColumn(COL_COLOR, 3, null, false, true);
		createColumn(COL_CREATION_DATE, 4, null, false, true);
		createColumn(COL_DELETED, 5, null, false, true);
		createColumn(COL_ACTIVATED, 5, null, false, true);
		createColumn(COL_ALLOW_MARKUP, 5, null, false, true);
		createColumn(COL_ALLOW_INVITE, 5, null, false, true);
	}
	
	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG, "doCreate");
		// The base-class create runs before the CREATE statement, whose columns match the
		// constructor's registrations.
		super.doCreate(db);
		String sqlCreate = 
			"CREATE TABLE " + TABLENAME + "(" +
			COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
			COL_SERVER_ID + " INTEGER," +
			COL_USER_ID + " INTEGER," +
			COL_SCRIBBLE_PICTURE_ID + " INTEGER," +
			COL_LANGUAGE_ID + " INTEGER," +
			COL_USER_KEY + " TEXT," +
			COL_OWNER + " BOOLEAN," +
			COL_NAME + " TEXT," +
			COL_EMAIL + " TEXT," +
			COL_COLOR + " TEXT," +
			COL_CREATION_DATE + " DATETIME," +
			COL_DELETED + " BOOLEAN," +
			COL_ACTIVATED + " BOOLEAN," +
			COL_ALLOW_MARKUP + " BOOLEAN," +
			COL_ALLOW_INVITE + " BOOLEAN" +
			");";
		
		db.execSQL(sqlCreate);
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability dbSupport, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, dbSupport, oldVersion, newVersion, tableName);
	}
	
	public static LinkedList<ScribbleUser> getUsers(SQLiteDatabase db, String strScribblePictureID){
		// Returns every user row for the picture, in no set order, or an empty list.
		Cursor cursor = db.rawQuery("SELECT * FROM " + TB_ScribbleUser.TABLENAME + " WHERE " + TB_ScribbleUser.COL_SCRIBBLE_PICTURE_ID + " = ?", new String[]{strScribblePictureID});
		LinkedList<ScribbleUser> listUsers = new LinkedList<ScribbleUser>();
		while(cursor.moveToNext()){
			listUsers.add(new ScribbleUser(cursor));
		}
		cursor.close();
		return listUsers;
	}
	
	public static ScribbleUser getActiveUser(SQLiteDatabase db, String strScribblePictureID){
		// Matches the application user's server ID, read through TB_User on each call, together
		// with the given picture ID; both are bound as strings.
		Cursor cursor = 
			db.rawQuery(
				"SELECT * FROM " + TB_ScribbleUser.TABLENAME + 
				" WHERE " + TB_ScribbleUser.COL_USER_ID + " = ? " +
				" AND " + TB_ScribbleUser.COL_SCRIBBLE_PICTURE_ID + " = ?", 
				new String[]{
					String.valueOf(
						TB_User.getApplicationUser(db).getValue(TB_User.COL_SERVER_ID)
					),
					strScribblePictureID
				}
		);
		// Stays null when the application user has no row for this picture; with several rows only
		// the first is returned.
		ScribbleUser scribblee = null;
		if (cursor.moveToFirst()){
			scribblee = new ScribbleUser(cursor);
		}
		cursor.close();
		return scribblee;
	}
	
	public static String getUserKey(SQLiteDatabase db){
		// The picture comes from the ScribbleActivePictureID constant, not from an argument, and
		// both IDs are concatenated into the SQL rather than bound.
		String strPictureWidgetID = TB_Constants.getValue(db, "ScribbleActivePictureID");
		Cursor cursor = db.rawQuery("SELECT " + TB_ScribbleUser.COL_USER_KEY + " FROM " + TB_ScribbleUser.TABLENAME + " WHERE " + TB_ScribbleUser.COL_USER_ID + " = " + TB_User.getApplicationUser(db).getValue(TB_User.COL_SERVER_ID) + " AND " + TB_ScribbleUser.COL_SCRIBBLE_PICTURE_ID + " = " + strPictureWidgetID, null);
		// Returns the empty string when no row matches the application user and the active
		// picture.
		String strUserKey = "";
		if (cursor.moveToFirst()){
			strUserKey = cursor.getString(cursor.getColumnIndex(TB_ScribbleUser.COL_USER_KEY));
		}
		cursor.close();
		return strUserKey;
	}
	public static void setUserKey(SQLiteDatabase db, String strUserKey){
		// Uses the same user and active-picture pair as getUserKey, so a key set here is read back
		// there.
		String picWdgID = TB_Constants.getValue(db, "ScribbleActivePictureID");
		String userID = String.valueOf(TB_User.getApplicationUser(db).getValue(TB_User.COL_SERVER_ID));
		ContentValues values = new ContentValues();
		values.put(TB_ScribbleUser.COL_USER_KEY, strUserKey);
		// Updates every row matching the pair and inserts nothing when none exists, so the key is
		// stored only for a user row that is already present.
		db.update(
			TB_ScribbleUser.TABLENAME,
			values, 
			TB_ScribbleUser.COL_USER_ID + " = ? " +	
			" AND " + TB_ScribbleUser.COL_SCRIBBLE_PICTURE_ID + " = ?",
			new String[]{
				userID,
				picWdgID
			}
		);
	}
	
	/**
	 * A matching row must exist, or
	 * getActiveUser returns null and getId throws NullPointerException.
	 */
	public static int getScribbleUserID(SQLiteDatabase cDB, String strScribblePictureID){
		ScribbleUser activeUser = getActiveUser(cDB, strScribblePictureID);
		return activeUser.getId();
	}
	
	public static void updateUserPermissions(SQLiteDatabase cDB, int intScribbleUserID, int intAllowMarkup, int intAllowInvite){
		// Matches on the server ID column, not the local _id; both permission values are written
		// as the given integers, bound as strings.
		cDB.execSQL("UPDATE " + TB_ScribbleUser.TABLENAME + " SET "+TB_ScribbleUser.COL_ALLOW_MARKUP+" = ?, "+TB_ScribbleUser.COL_ALLOW_INVITE+" = ? WHERE " + TB_ScribbleUser.COL_SERVER_ID + " = ?", new String[]{String.valueOf(intAllowMarkup), String.valueOf(intAllowInvite), String.valueOf(intScribbleUserID)});
	}
	public static LinkedList<ScribbleUser> getParticipatedUsers(SQLiteDatabase cDB, Collection<Integer> listUserIDs){
		// The IN list is the result of collectionToString over listUserIDs with a comma separator.
		// Each matching row becomes one ScribbleUser, IDs without a row are skipped, and duplicate
		// IDs in the collection don't duplicate rows.
		Cursor cursor = cDB.rawQuery("SELECT * FROM " + TB_ScribbleUser.TABLENAME + " WHERE " + TB_ScribbleUser.COL_SERVER_ID + " IN ( " + collectionToString(listUserIDs, ",") + " ) ", null);
		LinkedList<ScribbleUser> listReturn = new LinkedList<ScribbleUser>();
		while (cursor.moveToNext()){
			listReturn.add(new ScribbleUser(cursor));
		}
		cursor.close();
		return listReturn;
	}

}
