/*
 * Stores the enterprises, with their entrepreneur and user role, that belong to each deficiency
 * list, and reads them back. The role constants drive the filters: getEnterpriseValues narrows the
 * rows for coordinators. getEnterpriseData first loads the list's user type and a visibility flag,
 * then turns each row of that cursor into a DeficiencyEnterprise. The other helpers translate
 * between enterprise names, server IDs and deficiencies. Cursors returned by the two query helpers
 * stay open and must be closed by the caller, as getEnterpriseData does.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyEnterprise;

import java.util.LinkedList;

public class TB_DeficiencyEnterprise extends SQL {
    public static final String TABLENAME = "DeficiencyEnterprise";
    public static final String COL_ID = "_id";
    public static final String COL_SERVER_ID = "ID";
    public static final String COL_DEFICIENCY_LIST_ID = "DeficiencyList_ID";
    public static final String COL_ENTREPRENEUR = "Entrepreneur";
    public static final String COL_ENTERPRISE = "Enterprise";
    public static final String COL_USER_ROLE = "UserRole";
    public static final String COL_SORT_NUMBER = "SortNumber";
    public static final String COL_RECEIVED = "Received";
    private static final String TAG = "TB_DeficiencyEnterprise";

    /**
     * Defines a user as a normal contractor
     */
    public static final int TYPE_CONTRACT_OWNER = 1;
    /**
     * Defines a user as a contractor coordinator
     */
    public static final int TYPE_CONTRACT_COORDINATOR = 2;
    /**
     * Defines a user as a surveillor
     */
    public static final int TYPE_CONTRACT_OBSERVER = 3;
    /**
     * Defines a user as an owner but with enhanced permissions
     */
    public static final int TYPE_CONTRACT_OWNER_ENHANCED = 4;
    /**
     * Defines a user as a contractor coordinator but with enhanced permissions
     */
    public static final int TYPE_CONTRACT_COORDINATOR_ENHANCED = 5;


    public TB_DeficiencyEnterprise() {
        // The server ID, not the local _id, is the key column handed to the base class.
        super(TABLENAME, COL_SERVER_ID);
        createColumn(COL_ID, 1, null, false, false);
        createColumn(COL_SERVER_ID, 1, null, true, true);
        createColumn(COL_DEFICIENCY_LIST_ID, 1, null, false, true);
        createColumn(COL_ENTREPRENEUR, 3, null, false, true);
        createColumn(COL_ENTERPRISE, 3, null, false, true);
        createColumn(COL_USER_ROLE, 1, null, false, true);
        createColumn(COL_SORT_NUMBER, 1, null, false, true);
        createColumn(COL_RECEIVED, 5, null, false, false);
    }

    @Override
    public void doCreate(SQLiteDatabase database) {
        Log.i(TAG, "doCreate");
        super.doCreate(database);
        // The table name is written out here instead of using TABLENAME, so both must change
        // together.
        database.execSQL("CREATE TABLE DeficiencyEnterprise(" +
                                 COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                                 COL_SERVER_ID + " INTEGER," +
                                 COL_DEFICIENCY_LIST_ID + " INTEGER," +
                                 COL_ENTREPRENEUR + " TEXT," +
                                 COL_ENTERPRISE + " TEXT," +
                                 COL_USER_ROLE + " INTEGER," +
                                 COL_SORT_NUMBER + " INTEGER," +
                                 COL_RECEIVED + " INTEGER);");
    }

    @Override
    public void doUpgrade(SQLiteDatabase database, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG, "doUpgrade");

        super.doUpgrade(database, programmability, oldVersion, newVersion, tableName);
    }

    public static Cursor getEnterpriseValues(SQLiteDatabase database, int deficiencyListID, int userType, boolean hasEnhancedAccess) {
        Cursor cursor = null;
        String where = COL_DEFICIENCY_LIST_ID + " = " + deficiencyListID;


        // Limit result to relevant entrepreneurs if user is a coordinator,
        // and to enhanced roles when enhanced access is requested.
        if (userType == TB_DeficiencyEnterprise.TYPE_CONTRACT_COORDINATOR) {
            // Skip entries with non-positive user roles
            where += " AND " + COL_USER_ROLE + " > 0";
            // Both filters stack, so with enhanced access a coordinator sees only roles 4 and 5.
            // For list 7 the clause reads DeficiencyList_ID = 7 AND UserRole > 0 AND UserRole IN
            // (4, 5 ). Any other user type gets every row of the list, and hasEnhancedAccess is
            // then ignored.
            if (hasEnhancedAccess) {
                where += (" AND " + COL_USER_ROLE + " IN (" + TYPE_CONTRACT_OWNER_ENHANCED + ", " +
                                  TYPE_CONTRACT_COORDINATOR_ENHANCED + " )");
            }
        }

        // A null column list returns all columns, and rows come back ordered by SortNumber.
        cursor = database.query(TB_DeficiencyEnterprise.TABLENAME, null,
                                where, null, null, null, TB_DeficiencyEnterprise.COL_SORT_NUMBER);

        return cursor;
    }

    public static Cursor getEnchancedEnterpriseValues(SQLiteDatabase database, int deficiencyListID) {
        Cursor cursor = null;
        // Unlike getEnterpriseValues, this filter to roles 4 and 5 applies whatever the user's
        // type is.
        cursor = database.query(TB_DeficiencyEnterprise.TABLENAME, null,
                                COL_DEFICIENCY_LIST_ID + " = " + deficiencyListID +
                                        " AND " + COL_USER_ROLE + " IN (" + TYPE_CONTRACT_OWNER_ENHANCED + ", " +
                                        TYPE_CONTRACT_COORDINATOR_ENHANCED + " )", null, null, null,
                                TB_DeficiencyEnterprise.COL_SORT_NUMBER);
        return cursor;
    }

    public static LinkedList<DeficiencyEnterprise> getEnterpriseData(SQLiteDatabase database, int deficiencyListId,
                                                                     boolean hasEnhancedAccess) {
        LinkedList<DeficiencyEnterprise> list = new LinkedList<>();
        DeficiencyEnterprise defEnt;
        boolean entrepreneurVisible = true;

        TB_DeficiencyList deficiencyList = new TB_DeficiencyList();
        deficiencyList.setValue("ID", deficiencyListId);
        deficiencyList.get(database);
        // The list's user type decides both whether the visibility check runs and which filter
        // getEnterpriseValues applies below.
        Integer userType = (Integer)deficiencyList.getValue("UserType");
        if (userType == TYPE_CONTRACT_COORDINATOR) {
            // The entrepreneur field (system type 3) decides whether entrepreneurs are shown
            Cursor c = database.rawQuery("SELECT * FROM DeficiencyListField WHERE DeficiencyList_ID = " + deficiencyListId +
                                                 " AND SystemType = 3", null);
            // Only the first field row with system type 3 is read; if there is none, entrepreneurs
            // stay visible.
            if (c.moveToFirst()) {
                if (c.getInt(c.getColumnIndex("EntrepreneurVisible")) != 1) {
                    entrepreneurVisible = false;
                }
            }
            c.close();
        }

        // When entrepreneurs are hidden, the method returns an empty list rather than null.
        if (entrepreneurVisible) {
            Cursor cursor = getEnterpriseValues(database, deficiencyListId, userType, hasEnhancedAccess);
            while (cursor.moveToNext()) {
                defEnt = new DeficiencyEnterprise(database);
                // Each row gets its own DeficiencyEnterprise, filled from the cursor's current
                // row, so the list keeps the SortNumber order.
                list.add((DeficiencyEnterprise) defEnt.fetch(cursor));
            }
            cursor.close();
        }
        return list;
    }

    public static Integer getEnterpriseID(SQLiteDatabase database, String enterprise, Integer deficiencyListID) {
        Integer enterpriseID = null;

        // The enterprise name is bound as a parameter and compared exactly; a null name becomes
        // the text "null".
        Cursor cursor = database.query(TB_DeficiencyEnterprise.TABLENAME, null,
                                       TB_DeficiencyEnterprise.COL_DEFICIENCY_LIST_ID + "=" + deficiencyListID + " AND " +
                                               TB_DeficiencyEnterprise.COL_ENTERPRISE + "= ?",
                                       new String[]{String.valueOf(enterprise)}, null,
                                       null, null);


        // If several rows in the list share the name, the server ID of the first returned row is
        // used; no match gives null.
        if (cursor.moveToFirst()) {
            enterpriseID = cursor.getInt(cursor.getColumnIndex(TB_DeficiencyEnterprise.COL_SERVER_ID));
        }
        cursor.close();
        return enterpriseID;
    }

    public static Pair<String, String> getEnterpriseEntrepreneurPair(SQLiteDatabase database, int enterpriseID) {
        String enterprise = null;
        String entrepreneur = null;

        Cursor cursor = database.query(TB_DeficiencyEnterprise.TABLENAME, null,
                                       COL_SERVER_ID + "=" + enterpriseID, null, null,
                                       null, null);
        try {
            // With no row, both halves of the pair stay null, so callers get a Pair object rather
            // than null.
            if (cursor.moveToFirst()) {
                enterprise = cursor.getString(cursor.getColumnIndex(TB_DeficiencyEnterprise.COL_ENTERPRISE));
                entrepreneur = cursor.getString(cursor.getColumnIndex(TB_DeficiencyEnterprise.COL_ENTREPRENEUR));
            }
        }
        catch(CursorIndexOutOfBoundsException ex) {
            // The exception is only printed; the cursor is still closed afterwards and the pair is
            // returned with whatever was read.
            ex.printStackTrace();
        }
        cursor.close();
        return new Pair<>(enterprise,entrepreneur);
    }

    public static DeficiencyEnterprise getDeficiencyEnterprise(SQLiteDatabase database, int deficiencyID) {
        DeficiencyEnterprise enterprise;
        // Two lookups: the deficiency by its ID, then the enterprise by the enterprise ID stored
        // on that deficiency.
        Deficiency deficiency = (Deficiency) new Deficiency(database).get(deficiencyID);
        enterprise = new DeficiencyEnterprise(database);
        return (DeficiencyEnterprise) enterprise.get(deficiency.getDeficiencyEnterpriseID());
    }
}
