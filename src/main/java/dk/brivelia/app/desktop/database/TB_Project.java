/*
 * Maps the local Project table and reads its rows back as TB_Project instances. The constructor
 * registers each column with the SQL base class, and doCreate issues the matching CREATE TABLE.
 * getProjects loads rows through readCursor. cleanMD5 uses that list to reset the stored checksum
 * and last-retrieved fields, then writes each project back with doUpdate. The module constants are
 * plain integer IDs that no code here reads.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.general.HelperFunc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

public class TB_Project  extends SQL {
	private static final String TAG = "TB_Project";
	public static String	TABLENAME = "Project",
							COL_ID = "_id",
							COL_SERVER_ID = "ID",
							COL_PROJECTTITLE = "ProjectTitle",
							COL_PN = "PN",
							COL_ARCHIVE = "Archive",
							COL_TYPE = "Type",
							COL_MD5_DOCLISTING = "Md5DocListing",
							COL_LAST_RETRIEVED_DATE_DOCLISTING = "LastRetrievedDateDocListing",
							COL_MD5_DISTRIBUTION = "Md5Distribution",
							COL_LAST_RETRIEVED_DATE_DISTRIBUTION = "LastRetrievedDateDistribution",
							COL_MODULES = "Modules",
							COL_ALLOW_DIST_DOWNLOAD = "EnableVersionsDistirubtionDownload"
							;
	
	public static int		MODULE_WORKSPACE = 1,
							MODULE_WEBDAV = 2,
							MODULE_PUBLICATION = 3,
							MODULE_COMMUNICATION = 4,
							MODULE_TRASHCAN = 5,
							MODULE_VERSION = 6,
							MODULE_PROJETMAIL = 8,
							MODULE_LOG = 9,
							MODULE_PROJECT_ADMIN = 10,
							MODULE_DISTRIBUTION = 11,
							MODULE_TENDER = 12,
							MODULE_GANTT = 13,
							MODULE_PROJECT_INFO = 14,
							MODULE_PROJECT_DESC = 15,
							MODULE_DECISION_LOG = 16,
							MODULE_RESPONSIBILITY_AREA = 17,
							MODULE_PERSONAL_OVERVIEWS = 18;
	
	/**
	 * Registers each of the twelve columns that doCreate creates, using the Cursor field type
	 * constants where they exist and codes 4 and 5 for the DATETIME and BOOLEAN columns.
	 */
	public TB_Project() {
		super(TABLENAME, COL_SERVER_ID);

		createColumn(COL_ID, Cursor.FIELD_TYPE_INTEGER, null, false, false);
		createColumn(COL_SERVER_ID, Cursor.FIELD_TYPE_INTEGER, null, true, true);
		createColumn(COL_PROJECTTITLE, Cursor.FIELD_TYPE_STRING, null, false, true);
		createColumn(COL_PN, Cursor.FIELD_TYPE_STRING, null, false, true);
		createColumn(COL_ARCHIVE, 5, null, false, true);
		createColumn(COL_TYPE, Cursor.FIELD_TYPE_INTEGER, null, false, true);
		createColumn(COL_MD5_DOCLISTING, Cursor.FIELD_TYPE_STRING, null, false, false); 
		createColumn(COL_LAST_RETRIEVED_DATE_DOCLISTING, 4, null, false, false);
		createColumn(COL_MD5_DISTRIBUTION, Cursor.FIELD_TYPE_STRING, null, false, false);
		createColumn(COL_LAST_RETRIEVED_DATE_DISTRIBUTION, 4, null, false, false);
		createColumn(COL_MODULES, Cursor.FIELD_TYPE_STRING, null, false, true);
		createColumn(COL_ALLOW_DIST_DOWNLOAD, 5, null, false, true);
	}
	
	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG, "doCreate");
		super.doCreate(db);
		db.execSQL("CREATE TABLE "
				+ TABLENAME
				+ "("
				+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COL_SERVER_ID + " INTEGER,"
				+ COL_PROJECTTITLE + " VARCHAR(100),"
				+ COL_PN + " TEXT,"
				+ COL_ARCHIVE + " BOOLEAN,"
				+ COL_TYPE + " INTEGER,"
				+ COL_MD5_DOCLISTING + " VARCHAR(255),"
				+ COL_LAST_RETRIEVED_DATE_DOCLISTING + " DATETIME,"
				+ COL_MD5_DISTRIBUTION + " VARCHAR(255),"
				+ COL_LAST_RETRIEVED_DATE_DISTRIBUTION + " DATETIME,"
				+ COL_MODULES + " TEXT,"
				+ COL_ALLOW_DIST_DOWNLOAD + " BOOLEAN"
				+ ");");

	}
	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability prog, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, prog, oldVersion, newVersion, tableName);
	}
	/**
	 * Loads every project by passing null ids, blanks both MD5 values and sets both last-retrieved
	 * dates to time 0, then writes each row back separately through doUpdate, one update statement
	 * per project.
	 */
	public static void cleanMD5(SQLiteDatabase db)
	{
		List<TB_Project> lsProjects = TB_Project.getProjects(db, null);
		
		for (ListIterator<TB_Project> itr = lsProjects.listIterator(); itr.hasNext(); )
		{
			TB_Project item = itr.next();
			item.setValue(COL_MD5_DOCLISTING, "");
			item.setValue(COL_LAST_RETRIEVED_DATE_DOCLISTING, new Date(0));
			item.setValue(COL_MD5_DISTRIBUTION, "");
			item.setValue(COL_LAST_RETRIEVED_DATE_DISTRIBUTION, new Date(0));
			item.doUpdate(db);
		}
		
	}
	/**
	 * A null ids list reads the whole table; otherwise the IDs joined by HelperFunc.safeConcat go
	 * inline into an IN clause on the server ID, which is why args stays empty. Each row becomes a
	 * new TB_Project filled by readCursor, and no rows give an empty list.
	 */
	public static List<TB_Project> getProjects(SQLiteDatabase db, List<Integer> ids)
	{
		String[] args = new String[] {};
		String sids = "";
		if (ids!=null) {
			sids = HelperFunc.safeConcat(ids, ",");
			Log.i(TAG,"ids = " +sids);
			sids = " WHERE " + COL_SERVER_ID + " in ( " + sids + ") ";
		}
		
		List<TB_Project> res = new ArrayList<TB_Project>();
		Cursor cur = db.rawQuery("SELECT * FROM " + TABLENAME + sids, args );
		// moveToFirst guards the do/while, so an empty result never reads a row.
		if (cur.moveToFirst()) {
			do {
				TB_Project item = new TB_Project();
				item.readCursor(cur);
				res.add(item);
			} while (cur.moveToNext());
		}
		cur.close();
		return res;
	}
	/**
	 * Only builds and returns SQL text; nothing is executed. type is compared with the Archive
	 * column, so getProjects(0) yields "... WHERE Archive = 0 ORDER BY ProjectTitle COLLATE NOCASE
	 * ASC", which sorts titles without regard to case.
	 */
	public static String getProjects(int type)
	{
		String sql = "SELECT * FROM " + TABLENAME + " WHERE " + COL_ARCHIVE + " = " + type + " ORDER BY " + COL_PROJECTTITLE + " COLLATE NOCASE ASC";
		return sql;
	}


}
