/*
 * Maps the local Tender table, builds the SQL that lists tenders and a tender's top-level folders,
 * reads the stored content hash, and deletes tenders with their contracts or a distribution list's
 * document data. The constructor registers each column with the SQL base class, using the server
 * ID column as the key. doCreate runs the base class create step first and then issues a matching
 * CREATE TABLE. The listing helpers return SQL strings for callers to run, while the MD5 reader
 * and the delete helpers act on the database directly and splice ID values into their where
 * clauses.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.database.entity.Tender;

import java.util.ArrayList;
import java.util.Date;

public class TB_Tender extends SQL
{
	private static final String TAG = "TB_Tender";
	
	public static String TABLENAME 				= "Tender";
	public static String COL_ID       			= "_id";
	public static String COL_SERVER_ID 			= "ID";
	public static String COL_PROJECT_ID			= "Project_ID";
	public static String COL_PROJECTUSER_ID		= "ProjectUser_ID";
	public static String COL_DOCLISTING_ID		= "DocListing_ID";
	public static String COL_NAME 				= "Name";
	public static String COL_TN					= "TN";
	public static String COL_START_DATE			= "StartDate";
	public static String COL_END_DATE			= "EndDate";
	public static String COL_MULTIPLE_CONTRACTS = "MultipleContracts";
	public static String COL_TENDER_USER_TYPE	= "TenderUserType";
	public static String COL_MD5_CONTENT		= "Md5Content";
	
    /**
     * The role values are distinct powers of two, so they can be combined as bit flags; for
     * example 4 | 8 = 12 carries both ADMIN and OBSERVER.
     */
    public static final int TENDER_USER_ROLE_TENDERER 			= 1;
    public static final int TENDER_USER_ROLE_TENDERER_DEMO 		= 2;    
    public static final int TENDER_USER_ROLE_ADMIN 				= 4;
    public static final int TENDER_USER_ROLE_OBSERVER 			= 8;
    public static final int TENDER_USER_ROLE_UPLOADER	 		= 16;
    public static final int TENDER_USER_ROLE_BIDOBSERVER		= 32;
	    
	public TB_Tender()
	{
		// The server ID column is handed to the base class as the key column. get(db, id) below
		// sets only this column before calling get, so the column acts as the lookup value.
		super(TABLENAME, COL_SERVER_ID);
		
		// Column types: 1 = integer, 3 = text, 4 = datetime, 5 = boolean
		this.createColumn(COL_ID, 1, null, false, false);
		this.createColumn(COL_SERVER_ID, 1, null, true, true);		
		this.createColumn(COL_PROJECT_ID, 1, null, true, true);
		this.createColumn(COL_PROJECTUSER_ID, 1, null, true, true);
		this.createColumn(COL_DOCLISTING_ID, 1, null, true, true);	
		this.createColumn(COL_NAME, 3, null, false, true);
		this.createColumn(COL_TN, 3, null, false, true);	
		this.createColumn(COL_START_DATE, 4, null, false, true);
		this.createColumn(COL_END_DATE, 4, null, false, true);
		this.createColumn(COL_MULTIPLE_CONTRACTS, 5, null, false, true);
		this.createColumn(COL_TENDER_USER_TYPE, 1, null, false, true);
		this.createColumn(COL_MD5_CONTENT, 3, null, false, true);		
	}
	
	@Override
	public void doCreate(SQLiteDatabase db)
	{
		Log.d(TAG, "doCreate");
		super.doCreate(db);


		// The column list mirrors the createColumn registrations in the constructor, so a column
		// added to one belongs in the other. _id is the local autoincrement row key and is
		// separate from the server-side ID.
		db.execSQL("CREATE TABLE " + TABLENAME + "("
		+ COL_ID 					+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ COL_SERVER_ID 			+ " INTEGER,"
		+ COL_PROJECT_ID			+ " INTEGER,"
		+ COL_PROJECTUSER_ID		+ " INTEGER,"
		+ COL_DOCLISTING_ID			+ " INTEGER,"
		+ COL_NAME 					+ " TEXT,"	
		+ COL_TN					+ " TEXT,"	
		+ COL_START_DATE			+ " DATETIME,"	
		+ COL_END_DATE				+ " DATETIME,"
		+ COL_MULTIPLE_CONTRACTS 	+ " BOOLEAN,"	
		+ COL_TENDER_USER_TYPE		+ " INTEGER,"
		+ COL_MD5_CONTENT			+ " TEXT);");
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int fromVersion, int toVersion, String tableName)
	{
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, programmability, fromVersion, toVersion, tableName);
	}

	
	/**
	 * Builds a fresh instance, sets only the server ID and fills the rest through the base class
	 * get. The instance is returned whatever the lookup finds.
	 */
	public static TB_Tender get(SQLiteDatabase db, int id)
	{
		TB_Tender tender = new TB_Tender();
		tender.setValue(COL_SERVER_ID, id);
		tender.get(db);
		return tender;
	}
	public static String getTenders()
	{
		new Date().getTime();		
		// COLLATE NOCASE orders "alpha" before "Beta", where a plain binary sort would put "Beta"
		// first because uppercase letters sort lower.
		String SQL = "SELECT * FROM " + TB_Tender.TABLENAME + " ORDER BY " + TB_Tender.COL_NAME + " COLLATE NOCASE ASC";
		return SQL;
	}		
	
	public static String getTenderFolders(SQLiteDatabase db, int id)
	{
		// Loads the Tender entity only to read its doclisting ID. The query then keeps folders of
		// that doclisting whose parent folder is NULL, which are the top-level folders.
		Tender tender = (Tender)new Tender(db).get(id);
		
		//Get top-level folders of the tender's doclisting
		String SQL = 
		"SELECT DF.* FROM "
		+ TB_DocListingFolder.TABLENAME + " DF "		
		+ " WHERE DF." + TB_DocListingFolder.COL_DOCLISTING_ID + " = " +  tender.getDoclistingID() + " AND DF." + TB_DocListingFolder.COL_PARENT_FOLDER_ID + " IS NULL "		 
		+ " ORDER BY DF." + TB_DocListingFolder.COL_NAME + " COLLATE NOCASE ASC";
		
		return SQL;
	}
	

	/**
	 * Returns the hash from the first row of an unordered query. An empty table, a NULL value or
	 * the literal text "null" all give an empty string.
	 */
	public static String getTenderMD5(SQLiteDatabase db)
	{	
		String md5 = "";
		Cursor cursor = db.query(TABLENAME, null, null, null, null, null, null);
		if(cursor.moveToFirst())
			md5 = cursor.getString(cursor.getColumnIndex(COL_MD5_CONTENT));
		cursor.close();
		
		if(md5 != null && !md5.equals("null"))
			return md5;
		return "";		
	}

	/**
	 * tenderIDs is a comma-separated ID list placed straight into IN (...). Contracts are
	 * removed before their tenders. The result is true only if at least one tender row was
	 * deleted; deleted contracts do not count.
	 */
	public static boolean deleteCascade(SQLiteDatabase db, String tenderIDs) 
	{
		boolean result = false;
			
		//Remove contracts
		db.delete(TB_TenderContract.TABLENAME, TB_TenderContract.COL_TENDER_ID + " IN ( " + tenderIDs + ")", new String[] {});
		
		//Remove tender
		result = db.delete(TABLENAME, COL_SERVER_ID + " IN ( " + tenderIDs + ")", null) > 0;
		
		return result;
	}

	/**
	 * Collects the doclisting folder IDs mapped to the distribution list, then deletes their list
	 * mappings, the list's file mappings, the folders themselves and the folders' file mappings.
	 * The IDs are read before any delete because the first delete removes the rows they come from.
	 * The method returns true whatever the row counts.
	 */
	public static boolean deleteDocumentsData(SQLiteDatabase db, Integer distributionListID) 
	{		
		//Get distributionlist dependent doclisting folder ids
		Cursor cursor = db.query
		(
			TB_DistributionListDocListingFolder.TABLENAME, 
			null, 
			TB_DistributionListDocListingFolder.COL_DISTRIBUTIONLIST_ID + " = " + distributionListID, 
			null, 
			null, 
			null, 
			null
		);	
		ArrayList<Integer> folderIDs =  SQL.getColumnIntValues(cursor, TB_DistributionListDocListingFolder.COL_DOCLISTING_FOLDER_ID);
		cursor.close();
		
		// The one joined ID list is reused in the three IN clauses below, so all three deletes
		// target the same folders.
		String docListingFolderIDs = SQL.collectionToString(folderIDs, ",");
		
		//First delete all distributionlist x doclisting folder mappings and all distributionlist x doclistingfile mappings
		db.delete(TB_DistributionListDocListingFolder.TABLENAME, TB_DistributionListDocListingFolder.COL_DOCLISTING_FOLDER_ID + " IN ( " + docListingFolderIDs + ")", null);
		// File mappings are removed by list ID rather than by folder, so every file mapping of the
		// list goes, including those for files outside the collected folders.
		db.delete(TB_DistributionFile.TABLENAME, TB_DistributionFile.COL_DISTRIBUTIONLIST_ID + " = " + distributionListID, null);
				
		//Now delete all folders
		db.delete(TB_DocListingFolder.TABLENAME, TB_DocListingFolder.COL_SERVER_ID + " IN ( " + docListingFolderIDs + ")", null);
		
		//Finally delete all file x doclisting folder mappings
		db.delete(TB_DocListingFile.TABLENAME, TB_DocListingFile.COL_DOCLISTING_FOLDER_ID + " IN ( " + docListingFolderIDs + ")", null);
		
		return true;
	}
}
