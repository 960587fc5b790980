/*
 * Maps the local TenderContract table, which ties a tender to a distribution list, and builds the
 * SQL for listing contracts, their folders, and a folder's mixed folder and file rows. The
 * constructor registers the columns with the SQL base class under the server ID key, and doCreate
 * creates the matching table. getTenderContractFolders loads a contract to find its distribution
 * list. getTenderContractFolderFiles takes such a list ID and limits the files to those
 * distributed to it. Most helpers return SQL strings for callers to run, while the single-contract
 * and MD5 lookups query the database directly.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.Project_Activity;

public class TB_TenderContract extends SQL
{
	private static final String TAG = "TB_TenderContract";
	
	public static String TABLENAME 				= "TenderContract";
	public static String COL_ID       			= "_id";
	public static String COL_SERVER_ID 			= "ID";
	public static String COL_TENDER_ID			= "Tender_ID";
	public static String COL_DISTRIBUTIONLIST_ID = "DistributionList_ID";
	public static String COL_NAME 				= "Name";
	public static String COL_MD5_CONTENT		= "Md5Content";
	
	public TB_TenderContract()
	{
		super(TABLENAME, COL_SERVER_ID);
		
		// Column types: 1 = integer, 3 = text
		this.createColumn(COL_ID, 1, null, false, false);
		this.createColumn(COL_SERVER_ID, 1, null, true, true);		
		this.createColumn(COL_TENDER_ID, 1, null, true, true);
		this.createColumn(COL_DISTRIBUTIONLIST_ID, 1, null, true, true);
		this.createColumn(COL_NAME, 3, null, false, true);	
		this.createColumn(COL_MD5_CONTENT, 3, null, false, true);		
	}
	
	@Override
	public void doCreate(SQLiteDatabase db)
	{
		Log.i(TAG, "doCreate");
		super.doCreate(db);


		db.execSQL("CREATE TABLE " + TABLENAME + "("
		+ COL_ID 					+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ COL_SERVER_ID 			+ " INTEGER,"
		+ COL_TENDER_ID		 		+ " INTEGER,"
		+ COL_DISTRIBUTIONLIST_ID	+ " INTEGER,"
		+ COL_NAME 					+ " TEXT,"	
		+ COL_MD5_CONTENT			+ " TEXT);");
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int fromVersion, int toVersion, String tableName)
	{
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, programmability, fromVersion, toVersion, tableName);
	}
	
	public static Integer getSingleTenderContract(SQLiteDatabase db, int tenderID)
	{
		// Takes the first contract of the tender in unspecified order, and -1 means the tender has
		// no contract row.
		Cursor cursor = db.query(TABLENAME, null, COL_TENDER_ID + " = " + tenderID, null, null, null, null);
		Integer tenderContractID = -1;
		if(cursor.moveToFirst())
			tenderContractID = cursor.getInt(cursor.getColumnIndex(COL_SERVER_ID));
		
		cursor.close();
		
		return tenderContractID;
	}
	
	/**
	 * Reads the first row only, and an empty table, a NULL value or the text "null" all yield an
	 * empty string.
	 */
	public static String getTenderContractMD5(SQLiteDatabase db)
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
	 * Returns SQL rather than rows: the contracts of one tender, ordered by name
	 * case-insensitively.
	 */
	public static String getTenderContracts(int tenderId)
	{
		String SQL = 
		"SELECT * FROM " + TB_TenderContract.TABLENAME	+ " WHERE " + TB_TenderContract.COL_TENDER_ID + " = " + tenderId + " ORDER BY " + TB_TenderContract.COL_NAME + " COLLATE NOCASE ASC";	
		return SQL;		
	}		
	
	public static String getTenderContractFolders(SQLiteDatabase db, int tenderContractID)
	{		
		// Loads the contract by server ID through the base class only to read its distribution
		// list ID. The folders are those joined to that list through the list-to-folder mapping
		// table.
		TB_TenderContract tenderContract = new TB_TenderContract();
		tenderContract.setValue(COL_SERVER_ID, tenderContractID);
		tenderContract.get(db);
		
		// If the value is null, string concatenation writes "= null" into the WHERE clause, and in
		// SQL that comparison matches no rows.
		Integer DistributionListID = (Integer) tenderContract.getValue(COL_DISTRIBUTIONLIST_ID);
		
		//Get folders
		String SQL = 
		"SELECT DF.* FROM "
		+ TB_DocListingFolder.TABLENAME + " DF "		
		+ "INNER JOIN " + TB_DistributionListDocListingFolder.TABLENAME + " DDF ON DF." + TB_DocListingFolder.COL_SERVER_ID + " = DDF." + TB_DistributionListDocListingFolder.COL_DOCLISTING_FOLDER_ID		
		+ " WHERE DDF." + TB_DistributionListDocListingFolder.COL_DISTRIBUTIONLIST_ID + " = " +  DistributionListID
		+ " ORDER BY DF." + TB_DocListingFolder.COL_NAME + " COLLATE NOCASE ASC";
	
		return SQL;
	}

	/**
	 * Lists a folder's child folders together with its files that are distributed to the given
	 * list. Both SELECTs expose the same aliased columns so UNION can combine them. Folder rows
	 * fill Type and Ref with '' and Size and Mdate with 0, and carry SortOrder 1. File rows carry
	 * SortOrder 2.
	 */
	public static String getTenderContractFolderFiles(int DistributionListId, int folderId, Project_Activity.FileListSorting fileListSorting, boolean ascending) 
	{		
		// The sort column must name one of the aliased output columns, because SQLite resolves
		// ORDER BY on a UNION against the result columns.
		String sortColumn = TB_File.getFileListSortColumn(fileListSorting);
		
		//Get folders
		String folderSQL = 
		" SELECT DF." + TB_DocListingFolder.COL_SERVER_ID + " AS 'DF_ID', DF." + TB_DocListingFolder.COL_SERVER_ID + " AS 'ID', DF." + TB_DocListingFolder.COL_ID + " AS '_id', '' as Type,0 AS 'Size', DF." + TB_DocListingFolder.COL_NAME + " AS 'Name', 0 AS 'Mdate', '' AS 'Ref', 'Directory' as RowType,1 as SortOrder" + 
		" FROM " + TB_DocListingFolder.TABLENAME + " DF"
        + " WHERE " + TB_DocListingFolder.COL_PARENT_FOLDER_ID + " = " +  folderId;
	
		//Get files
		String SQL = 
		" SELECT F." + TB_File.COL_SERVER_ID + " AS 'F_ID', F." + TB_File.COL_SERVER_ID + " AS 'ID', F." + TB_File.COL_ID + " AS '_id', F." + TB_File.COL_TYPE + " AS 'Type', F." + TB_File.COL_SIZE + " AS 'Size', F." + TB_File.COL_NAME + " AS 'Name', F." + TB_File.COL_MDATE + " AS 'Mdate', F." + TB_File.COL_REFERENCE + " AS 'Ref', 'File' as RowType,2 as SortOrder" +  		
		" FROM " + TB_File.TABLENAME + " F"
		+ " JOIN " + TB_DocListingFile.TABLENAME + " DLF "
		+ " ON F." + TB_File.COL_SERVER_ID + " = DLF." + TB_DocListingFile.COL_FILES_ID
		+ " JOIN " + TB_DistributionFile.TABLENAME + " DBF "
		+ " ON DLF." + TB_DocListingFile.COL_SERVER_ID + " = DBF."+ TB_DistributionFile.COL_DOCLISTING_FILE_ID	
		+ " JOIN " + TB_DistributionList.TABLENAME + " DL "
		+ " ON DBF." + TB_DistributionFile.COL_DISTRIBUTIONLIST_ID + " = DL." + TB_DistributionList.COL_SERVER_ID
		+ " WHERE DLF." + TB_DocListingFile.COL_DOCLISTING_FOLDER_ID + " = " +  folderId
		+ " AND DL." + TB_DistributionList.COL_SERVER_ID + " = " + DistributionListId
		;
		
		// Sorting by SortOrder first places every folder before any file, and the chosen column
		// then orders rows within each group case-insensitively. UNION drops duplicate rows, but
		// folder and file rows differ in RowType, so none merge across the two groups.
		String SQL2 = folderSQL + " UNION " + SQL +	" ORDER BY SortOrder," + sortColumn + " COLLATE NOCASE";
	
		return SQL2;		
	}	
}
