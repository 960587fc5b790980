/*
 * Stores each project user's access rights to document listings in a local table keyed by server
 * ID. update upserts one DoclistingAccess and writes only its non-null fields.
 * markAllAsNotReceived sets Received to 0 for the access rows of a project's users, and
 * deleteNotReceived deletes every row whose Received is 0. getProjectUserDoclistingAccessMap reads
 * one project user's rights back as a map keyed by listing ID.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.database.entity.DoclistingAccess;

import java.util.HashMap;

public class TB_DocListingAccess extends SQL {

    private static final String TAG = "TB_DocListing";
    public static String TABLENAME = "DocListingAccess";
    public static String COL_ID = "_id";
    public static String COL_SERVER_ID = "ID";
    public static String COL_DOCLISTING_ID = "DocListing_ID";
    public static String COL_PROJECTUSER_ID = "ProjectUser_ID";
    public static String COL_DISTRIBUTION_ADMIN = "DistributionAdmin";
    public static String COL_DOCLISTING_ADMIN = "DocListingAdmin";
    public static String COL_READ_ACCESS = "ReadAccess";
    public static String COL_RECEIVED = "Received";

    public TB_DocListingAccess() {
        // The server ID is the base-class key. Received and the local _id are the only columns
        // whose last createColumn argument is false.
        super(TABLENAME, COL_SERVER_ID);
        // Column types: 1 = integer, 5 = boolean
        createColumn(COL_ID, 1, null, false, false);
        createColumn(COL_SERVER_ID, 1, null, true, true);
        createColumn(COL_DOCLISTING_ID, 1, null, false, true);
        createColumn(COL_PROJECTUSER_ID, 1, null, false, true);
        createColumn(COL_DISTRIBUTION_ADMIN, 5, null, false, true);
        createColumn(COL_DOCLISTING_ADMIN, 5, null, false, true);
        createColumn(COL_READ_ACCESS, 5, null, false, true);
        createColumn(COL_RECEIVED, 5, null, false, false);
    }

    public void doCreate(SQLiteDatabase db) {
        Log.i(TAG,"doCreate");
        super.doCreate(db);
        db.execSQL(
                "CREATE TABLE "+ TABLENAME +"(" +
                    COL_ID+" INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COL_SERVER_ID+" INTEGER," +
                    COL_DOCLISTING_ID+" INTEGER," +
                    COL_PROJECTUSER_ID+" INTEGER," +
                    COL_DISTRIBUTION_ADMIN +" BOOLEAN," +
                    COL_DOCLISTING_ADMIN +" BOOLEAN," +
                    COL_READ_ACCESS +" BOOLEAN," +
                    COL_RECEIVED+" BOOLEAN );"
        );
    }

    public void doUpgrade(SQLiteDatabase db,SQLProgrammability programmability,int oldVersion,int newVersion,String tableName ) {
        Log.i(TAG,"doUpgrade");
        super.doUpgrade(db,programmability,oldVersion,newVersion,tableName);
    }

    /**
     * Tries an UPDATE matched on server ID first and inserts only when no row changed, so repeated
     * calls for one ID keep a single row. Null getters leave those columns untouched on update and
     * unset on insert, and Received is never written here. Returns the update's row count, or the
     * new row ID after an insert. It returns -1 if the update throws, and 0 if the insert throws.
     */
    public static long update(SQLiteDatabase db, DoclistingAccess entity){

        long id = -1;
        ContentValues cv = new ContentValues();

        cv.put(COL_SERVER_ID, entity.getID());
        if(entity.getDoclistingID() != null)
            cv.put(COL_DOCLISTING_ID, entity.getDoclistingID());
        if(entity.getProjectUserID() != null)
            cv.put(COL_PROJECTUSER_ID, entity.getProjectUserID());
        if(entity.getDoclistingAdmin() != null)
            cv.put(COL_DOCLISTING_ADMIN, entity.getDoclistingAdmin());
        if(entity.getDistributionAdmin() != null)
            cv.put(COL_DISTRIBUTION_ADMIN, entity.getDistributionAdmin());
        if(entity.getReadAccess() != null)
            cv.put(COL_READ_ACCESS, entity.getReadAccess());

        try{
            id = db.update(TABLENAME, cv, COL_SERVER_ID + " = " + entity.getID(), null);

            if(id <= 0)
                id = db.insertOrThrow(TABLENAME, null, cv);

        }catch(SQLException e){
            e.printStackTrace();
            Log.v(TAG, e.getMessage());
        }

        return id;
    }

    /**
     * The subquery collects the server IDs of project users whose user belongs to a company linked
     * to the project through ProjectCompany. Its ORDER BY has no effect inside IN. Nothing runs
     * when this table has no Received column.
     */
    public static void markAllAsNotReceived(SQLiteDatabase db, Integer projectID){
        String sql_userInCompanies =
                "SELECT "+ TB_ProjectUser.TABLENAME +"."+ TB_ProjectUser.COL_SERVER_ID +" " +
                    "FROM "+ TB_User.TABLENAME +", "+ TB_Company.TABLENAME +", "+ TB_ProjectCompany.TABLENAME +"," + TB_ProjectUser.TABLENAME +" "+
                    "WHERE "+ TB_User.TABLENAME +"."+ TB_User.COL_COMPANY_ID +"="+ TB_Company.TABLENAME +"."+ TB_Company.COL_SERVER_ID +" " +
                    "AND "+ TB_ProjectCompany.TABLENAME +"."+ TB_ProjectCompany.COL_COMPANY_ID +"="+ TB_Company.TABLENAME +"."+ TB_Company.COL_SERVER_ID +" " +
                    "AND "+ TB_ProjectUser.TABLENAME +"."+ TB_ProjectUser.COL_USER_ID +"="+ TB_User.TABLENAME +"."+ TB_User.COL_SERVER_ID +" " +
                    "AND "+ TB_ProjectUser.TABLENAME +"."+ TB_ProjectUser.COL_PROJECTCOMPANY_ID +"="+ TB_ProjectCompany.TABLENAME +"."+ TB_ProjectCompany.COL_SERVER_ID+" " +
                    "AND "+ TB_ProjectCompany.COL_PROJECT_ID +" = "+ projectID +" " +
                    "ORDER BY "+ TB_User.COL_FIRSTNAME +" COLLATE NOCASE ,"+ TB_User.COL_LASTNAME +" COLLATE NOCASE";

        String sql_querry = "UPDATE "+ TABLENAME +" SET "+ COL_RECEIVED +" = 0 WHERE "+ COL_PROJECTUSER_ID +" IN ("+ sql_userInCompanies +") ";

        if(columnExists(db, TABLENAME, COL_RECEIVED))
            db.execSQL(sql_querry);
    }


    /**
     * Returns true only when at least one row was deleted. Rows with a NULL Received do not match
     * = 0 and are kept. The delete is skipped, returning false, unless the Received column exists
     * in the project-user table.
     */
    public static boolean deleteNotReceived(SQLiteDatabase db) {
        boolean retVal = false;
        if(columnExists(db, TB_ProjectUser.TABLENAME, TB_ProjectUser.COL_RECEIVED)) {
            retVal = db.delete(TABLENAME, COL_RECEIVED + " = 0", null) > 0;
        }
        return retVal;
    }

    /**
     * Keys each of the project user's access rows by its DocListing_ID. If two rows share a
     * listing, the row read later replaces the earlier one. Each row is filled through
     * DoclistingAccess.fetch on the open cursor, and the cursor is closed before returning. A user
     * with no rows gives an empty map.
     */
    public static HashMap<Integer, DoclistingAccess> getProjectUserDoclistingAccessMap(SQLiteDatabase db, Integer projectUserID){
        HashMap<Integer, DoclistingAccess> docListingAccessIDs = new HashMap<>();
        Cursor cursor = db.rawQuery("SELECT * FROM "+ TABLENAME +" WHERE "+ COL_PROJECTUSER_ID +" = "+ projectUserID, null);
        while(cursor.moveToNext()){
            docListingAccessIDs.put(cursor.getInt(cursor.getColumnIndex(COL_DOCLISTING_ID)), (DoclistingAccess) new DoclistingAccess(db).fetch(cursor));
        }
        cursor.close();
        return docListingAccessIDs;
    }
}
