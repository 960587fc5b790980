/*
 * Maps the local ProjectCompany table, which pairs project IDs with company IDs, and loads
 * selected rows as TB_ProjectCompany instances. The constructor registers the four columns with
 * the SQL base class, doCreate issues the matching CREATE TABLE, and getProjectCompanies reads
 * rows back through readCursor.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.general.HelperFunc;

import java.util.ArrayList;
import java.util.List;

public class TB_ProjectCompany extends SQL {
	private static final String TAG = "TB_ProjecCompany";
	public static String	TABLENAME = "ProjectCompany",
							COL_ID = "_id",
							COL_SERVER_ID = "ID",
							COL_PROJECT_ID = "Project_ID",
							COL_COMPANY_ID = "Company_ID";
	
	public TB_ProjectCompany() {
		super(TABLENAME, COL_SERVER_ID);

		createColumn(COL_ID, Cursor.FIELD_TYPE_INTEGER, null, false, false);
		createColumn(COL_SERVER_ID, Cursor.FIELD_TYPE_INTEGER, null, true, true);
		createColumn(COL_PROJECT_ID, Cursor.FIELD_TYPE_INTEGER, null, false, true);
		createColumn(COL_COMPANY_ID, Cursor.FIELD_TYPE_INTEGER, null, false, true);
	}
	
	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG, "doCreate");
		super.doCreate(db);
		db.execSQL("CREATE TABLE "
				+ TABLENAME
				+ "("
				+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COL_SERVER_ID + " INTEGER ,"
				+ COL_PROJECT_ID + " INTEGER,"
				+ COL_COMPANY_ID + " INTEGER"
				+ ");");

	}
	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability prog, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, prog, oldVersion, newVersion, tableName);
	}
	/**
	 * Unlike TB_Project.getProjects there is no null branch: the IDs joined by
	 * HelperFunc.safeConcat always go inline into an IN clause on the server ID, so args stays
	 * empty. Each matched row becomes a new instance, and no matches give an empty list.
	 */
	public static List<TB_ProjectCompany> getProjectCompanies(SQLiteDatabase db, List<Integer> ids)
	{
		String[] args = new String[] {};
		String sids = HelperFunc.safeConcat(ids, ",");
		Log.i(TAG,"ids = " +sids);
		
		List<TB_ProjectCompany> res = new ArrayList<>();
		Cursor cur = db.rawQuery("SELECT * FROM " + TABLENAME + " WHERE " + COL_SERVER_ID + " in ( " + sids + ")", args );
		if (cur.moveToFirst()) {
			do {
				TB_ProjectCompany item = new TB_ProjectCompany();
				item.readCursor(cur);
				res.add(item);
			} while (cur.moveToNext());
		}
		cur.close();
		return res;
	}
}
