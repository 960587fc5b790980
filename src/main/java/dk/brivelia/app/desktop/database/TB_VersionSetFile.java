/*
 * Describes the local VersionSetFile table, whose rows tie a file ID to a version set, a directory
 * and a source, and builds a query over it. The constructor registers each column with the SQL
 * base class, doCreate runs the base step and then the matching CREATE TABLE, and doUpgrade only
 * delegates. getVersionSetFiles returns SQL text and does not execute it, joining these rows to
 * the file table so one cursor carries link and file columns together.
 */
package dk.brivelia.app.desktop.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.Project_Activity;

public class TB_VersionSetFile extends SQL {
    private static final String TAG = "TB_VersionSetFile";
    /**
     * Values stored in the Source column; getVersionSetFiles takes one of them as its source
     * filter, so rows from different sources never appear in the same result.
     */
    public static final int SOURCE_WORKSPACE = 0;
    public static final int SOURCE_PUBLICATION_SPACE = 1;

    /**
     * Every SQL string in this class is concatenated from these static names at call time, so the
     * CREATE statement and the query always use their current values.
     */
    public static String TABLENAME = "VersionSetFile";
    public static String COL_ID = "_id";
    public static String COL_SERVER_ID = "ID";
    public static String COL_VERSIONSET_ID = "VersionSet_ID";
    public static String COL_FILES_ID = "Files_ID";
    public static String COL_DIRECTORY_ID = "Directory_ID";
    public static String COL_DIRECTORY_PATH = "DirectoryPath";
    public static String COL_VERSION = "Version";
    public static String COL_SOURCE = "Source";


    public TB_VersionSetFile() {
        // The base class receives COL_SERVER_ID, not the local _id column, as its second argument.
        super(TABLENAME, COL_SERVER_ID);

        // Columns (type 1 = integer, 3 = text)
        createColumn(COL_ID, 1, null, false, false);
        createColumn(COL_SERVER_ID, 1, null, true, true);
        createColumn(COL_VERSIONSET_ID, 1, null, false, true);
        createColumn(COL_FILES_ID, 1, null, false, true);
        createColumn(COL_DIRECTORY_ID, 1, null, false, true);
        createColumn(COL_DIRECTORY_PATH, 3, null, false, true);
        createColumn(COL_VERSION, 1, null, false, true);
        createColumn(COL_SOURCE, 1, null, false, true);

    }

    @Override
    public void doCreate(SQLiteDatabase db) {
        Log.i(TAG, "doCreate");
        // The base class step runs first, before this table's CREATE TABLE statement.
        super.doCreate(db);

        StringBuilder sql = new StringBuilder("CREATE TABLE "+TABLENAME+"(");
        // _id is the local AUTOINCREMENT key; the server ID is a plain INTEGER without a UNIQUE
        // constraint, so SQLite itself does not reject duplicate server IDs.
        sql.append(COL_ID +" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append(COL_SERVER_ID +" INTEGER,");
        sql.append(COL_VERSIONSET_ID +" INTEGER,");
        sql.append(COL_FILES_ID +" INTEGER,");
        sql.append(COL_DIRECTORY_ID +" INTEGER,");
        sql.append(COL_DIRECTORY_PATH +" TEXT,");
        sql.append(COL_VERSION +" INTEGER,");
        sql.append(COL_SOURCE +" INTEGER);");


        db.execSQL(sql.toString());
    }

    @Override
    public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG, "doUpgrade");
        // No table-specific migration happens here; all upgrade work is left to the base class.
        super.doUpgrade(db, programmability, oldVersion, newVersion, tableName);
    }

    /**
     * Both ints are appended as numbers, so no quoting is needed; for example VersionSetID 7 and
     * source 1 give "WHERE VSF.VersionSet_ID = 7 AND VSF.Source = 1". The second sort key comes
     * from TB_File.getFileListSortColumn for the chosen sorting.
     */
    public static String getVersionSetFiles(int VersionSetID, int source, Project_Activity.FileListSorting sorting, boolean ascending){
        String col = TB_File.getFileListSortColumn(sorting);

        // VSF.* keeps every link column, and the file columns get aliases (Name, VersionCount,
        // Mdate, Ref, Type, Size) so a cursor reads them by those names.
        StringBuilder sql = new StringBuilder("SELECT VSF.*, F.");
        sql.append(TB_File.COL_NAME)
                .append(" AS 'Name',  F.");
        sql.append(TB_File.COL_VERSION)
                .append(" AS 'VersionCount',  F.");
        sql.append(TB_File.COL_MDATE)
                .append(" AS 'Mdate',  F.");
        sql.append(TB_File.COL_REFERENCE)
                .append(" AS 'Ref',  F.");
        sql.append(TB_File.COL_NAME)
                .append(" AS 'Name',  F.");
        sql.append(TB_File.COL_TYPE)
                .append(" AS 'Type',  F.");
        sql.append(TB_File.COL_SIZE)
                .append(" AS 'Size'  FROM ");
        sql.append(TABLENAME)
                .append(" VSF JOIN ");
        // A plain inner JOIN, so a link row whose Files_ID matches no file server ID is left out
        // of the result.
        sql.append(TB_File.TABLENAME)
                .append(" F ON VSF.");
        sql.append(COL_FILES_ID)
                .append(" = F.");
        sql.append(TB_File.COL_SERVER_ID);
        sql.append(" WHERE VSF.")
                .append(COL_VERSIONSET_ID)
                .append(" = ").append(VersionSetID);
        sql.append(" AND VSF.")
                .append(COL_SOURCE)
                .append(" = ").append(source);
        // Rows are grouped by directory ID first, always ascending; the ascending flag only
        // affects the file column, which COLLATE NOCASE compares without regard to letter case.
        sql.append(" ORDER BY VSF.");
        sql.append(COL_DIRECTORY_ID);
        sql.append(", F.")
                .append(col)
                .append(" COLLATE NOCASE ")
                .append(ascending ? " ASC " : " DESC ");
        return sql.toString();
    }

}
