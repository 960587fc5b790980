/*
 * Keeps the local SQLite table of master projects. The constructor registers each column with the
 * SQL base class. doCreate first runs the base-class step and then issues its own CREATE TABLE,
 * while doUpgrade only defers to the base class. Two static helpers work on the table: one builds
 * a sorted listing query and one stamps a timestamp on the row with a given server ID. The
 * constructor and the CREATE TABLE text list the same column names, so a new column has to be
 * added in both places.
 */
package dk.brivelia.app.desktop.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TB_MasterProject extends SQL {

    private static final String TAG = "TB_MasterProject";
    public static final String TABLENAME = "MasterProject";

    /**
     * COLUMN DEFINITIONS
     */
    public static final String COL_ID = "_id";
    /**
     * Server-side ID. Unlike the local _id key it is declared UNIQUE in the table. It is the
     * column handed to the base class and the one updateTimestamp matches on.
     */
    public static final String COL_SERVER_ID = "ID";
    public static final String COL_CASEADMIN_USER_ID = "CaseAdminUserID";
    public static final String COL_CASEADMIN_NAME = "CaseAdmin";
    public static final String COL_CASEOWNER_COMPANY_ID = "CaseOwnerCompanyID";
    public static final String COL_CASEOWNER_NAME = "CaseOwner";
    public static final String COL_NAME = "Name";
    public static final String COL_NUMBER = "Number";
    public static final String COL_INTERNAL_NAME = "InternalName";
    public static final String COL_INTERNAL_NUMBER = "InternalNumber";
    public static final String COL_CPN = "CPN";
    public static final String COL_NUMBER_OF_CAPTURE = "NumberOfCapture";
    public static final String COL_NUMBER_OF_SR = "NumberOfSafetyRound";
    public static final String COL_NUMBER_OF_PROJECT = "NumberOfProject";
    public static final String COL_NUMBER_OF_TENDER = "NumberOfTender";
    public static final String COL_LATITUDE = "Latitude";
    public static final String COL_LONGITUDE = "Longitude";
    public static final String COL_COUNTRY = "Country";
    public static final String COL_CITY = "City";
    public static final String COL_ZIP = "Zip";
    public static final String COL_STREET = "Street";
    public static final String COL_PROPERTY = "Property";
    public static final String COL_ACTIVE = "Active";
    public static final String COL_TIMESTAMP = "Timestamp";
    /**
     * SortName and SortNumber are ordinary stored text columns that serve as sort keys.
     * getMasterProjectListQuery compares its sortKey with COL_SORT_NAME to decide which direction
     * flag to use.
     */
    public static final String COL_SORT_NAME = "SortName";
    public static final String COL_SORT_NUMBER = "SortNumber";

    public TB_MasterProject() {
        // Gives the base class the table name and the server-ID column.
        super(TABLENAME, COL_SERVER_ID);
        // _id and the server ID are the only columns whose flag arguments differ from the other
        // registrations here. _id is the local autoincrement key declared in doCreate.
        createColumn(COL_ID, 1, null, false, false);
        createColumn(COL_SERVER_ID, 1, null, true, true);
        createColumn(COL_CASEADMIN_USER_ID, 1, null, false, true);
        createColumn(COL_CASEADMIN_NAME, 3, null, false, true);
        createColumn(COL_CASEOWNER_COMPANY_ID, 1, null, false, true);
        createColumn(COL_CASEOWNER_NAME, 3, null, false, true);
        createColumn(COL_NAME, 3, null, false, true);
        createColumn(COL_NUMBER, 3, null, false, true);
        createColumn(COL_INTERNAL_NAME, 3, null, false, true);
        createColumn(COL_INTERNAL_NUMBER, 3, null, false, true);
        createColumn(COL_CPN, 3, null, false, true);
        createColumn(COL_NUMBER_OF_CAPTURE, 1, null, false, true);
        createColumn(COL_NUMBER_OF_SR, 1, null, false, true);
        createColumn(COL_NUMBER_OF_PROJECT, 1, null, false, true);
        createColumn(COL_NUMBER_OF_TENDER, 1, null, false, true);
        createColumn(COL_LATITUDE, 3, null, false, true);
        createColumn(COL_LONGITUDE, 3, null, false, true);
        createColumn(COL_COUNTRY, 3, null, false, true);
        createColumn(COL_CITY, 3, null, false, true);
        createColumn(COL_ZIP, 3, null, false, true);
        createColumn(COL_STREET, 3, null, false, true);
        createColumn(COL_PROPERTY, 3, null, false, true);
        createColumn(COL_ACTIVE, 5, null, false, true);
        createColumn(COL_TIMESTAMP, 3, null, false, true);
        createColumn(COL_SORT_NAME, 3, null, false, true);
        createColumn(COL_SORT_NUMBER, 3, null, false, true);

    }

    @Override
    public void doCreate(SQLiteDatabase db) {
        Log.i(TAG, "doCreate");
        // The base-class creation step runs before this table's own CREATE TABLE statement.
        super.doCreate(db);
        // Latitude and Longitude are stored as TEXT, not numbers. UNIQUE(ID) makes a plain insert
        // of a second row with the same server ID fail with a constraint error.
        db.execSQL("CREATE TABLE " + TABLENAME + "("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COL_SERVER_ID + " INTEGER,"
                + COL_CASEADMIN_USER_ID + " INTEGER,"
                + COL_CASEADMIN_NAME + " TEXT,"
                + COL_CASEOWNER_COMPANY_ID + " INTEGER,"
                + COL_CASEOWNER_NAME + " TEXT,"
                + COL_NAME + " TEXT,"
                + COL_NUMBER + " TEXT,"
                + COL_INTERNAL_NAME + " TEXT,"
                + COL_INTERNAL_NUMBER + " TEXT,"
                + COL_CPN + " TEXT,"
                + COL_NUMBER_OF_CAPTURE + " INTEGER,"
                + COL_NUMBER_OF_SR + " INTEGER,"
                + COL_NUMBER_OF_PROJECT + " INTEGER,"
                + COL_NUMBER_OF_TENDER + " INTEGER,"
                + COL_LATITUDE + " TEXT,"
                + COL_LONGITUDE + " TEXT,"
                + COL_COUNTRY + " TEXT,"
                + COL_CITY + " TEXT,"
                + COL_ZIP + " TEXT,"
                + COL_STREET + " TEXT,"
                + COL_PROPERTY + " TEXT,"
                + COL_ACTIVE + " BOOLEAN,"
                + COL_TIMESTAMP + " TEXT,"
                + COL_SORT_NAME + " TEXT,"
                + COL_SORT_NUMBER + " TEXT,"
                + "UNIQUE ( "
                + COL_SERVER_ID
                + " )"
                + ");");
    }

    @Override
    public void doUpgrade(SQLiteDatabase db, SQLProgrammability prog, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG, "doUpgrade");
        super.doUpgrade(db, prog, oldVersion, newVersion, tableName);
    }

    /**
     * sortKey is pasted straight into the SQL, so it must be a column name, and a null sortKey
     * throws on equals. Any key other than COL_SORT_NAME uses sortNumberAscending. Only the flag
     * that is chosen is unboxed, so that one must be non-null and the other may be null. Example:
     * sortKey "SortName" with sortNameAscending false gives "SELECT * FROM MasterProject ORDER BY
     * SortName DESC".
     */
    public static String getMasterProjectListQuery(SQLiteDatabase db, String sortKey, Boolean sortNameAscending, Boolean sortNumberAscending) {
        boolean sortByName = sortKey.equals(COL_SORT_NAME);
        boolean descending = sortByName ? !sortNameAscending : !sortNumberAscending;
        return "SELECT * FROM " + TABLENAME + " ORDER BY " + sortKey + (descending ? " DESC" : " ASC");
    }

    public static void updateTimestamp(SQLiteDatabase db, Integer masterProjectID, String timestamp) {
        // The timestamp is bound as a parameter and the ID is concatenated into the text. A null
        // masterProjectID gives "ID = null", which matches no row in SQL, so nothing is updated.
        db.execSQL("UPDATE " + TABLENAME + " SET " + COL_TIMESTAMP + " = ? WHERE " + COL_SERVER_ID + " = " + masterProjectID, new Object[]{timestamp});
    }

}
