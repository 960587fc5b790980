/*
 * Maps the local User table and answers questions about the signed-in user: the constructor
 * declares its columns, doCreate builds the table, and static helpers either read rows directly or
 * return SELECT text for callers to run. Most user-list helpers only build SQL, but
 * getAllNotInProject, getUserSearchResultCompany and getAllInCapture first run a query and fold
 * its IDs into the text they return. Permission checks chain three lookups: the row flagged as
 * application user, the project-company row for that user's company in the project, and the
 * project-user row joining them. populateApplicationUser fills that flagged row from server JSON.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TB_User extends SQL {
    private static final String TAG = "TB_User";
    
    public static String TABLENAME = "User";

    public static String COL_ID = "_id";
    public static String COL_SERVER_ID = "ID";
    /**
     * Local-only flag that getApplicationUser matches on and populateApplicationUser sets to true.
     */
    public static String COL_IS_APPLICATION_USER = "_isApplicationUser";
    public static String COL_COMPANY_ID = "Company_ID";
    public static String COL_FIRSTNAME = "FirstName";
    public static String COL_LASTNAME = "LastName";
    public static String COL_PRIVATEPHONE = "PrivatePhone";
    public static String COL_COMPANYPHONE = "CompanyPhone";
    public static String COL_MOBILEPHONE = "MobilePhone";
    public static String COL_EMAIL = "Email";
    public static String COL_TITLE = "Title";
    public static String COL_DATEFORMAT = "DateFormat";
    public static String COL_USE_AM_PM = "UseAMPM";
    public static String COL_DECIMAL_SEPARATOR = "DecimalSymbol";
    public static String COL_GROUPING_SEPARATOR = "DigitGroupingSymbol";

    public TB_User() {
        super(TABLENAME, COL_SERVER_ID);
        // Keep this column list in step with the CREATE TABLE text in doCreate; each table column
        // appears in both places.
        createColumn(COL_ID, 1, null, false, false);
        createColumn(COL_IS_APPLICATION_USER, 5, null, true, false);
        createColumn(COL_SERVER_ID, 1, null, false, true);
        createColumn(COL_COMPANY_ID, 1, null, false, true);
        createColumn(COL_FIRSTNAME, 3, null, false, true);
        createColumn(COL_LASTNAME, 3, null, false, true);
        createColumn(COL_PRIVATEPHONE, 3, null, false, true);
        createColumn(COL_COMPANYPHONE, 3, null, false, true);
        createColumn(COL_MOBILEPHONE, 3, null, false, true);
        createColumn(COL_EMAIL, 3, null, false, true);
        createColumn(COL_TITLE, 3, null, false, true);
        createColumn(COL_DATEFORMAT, 3, null, false, true);
        createColumn(COL_USE_AM_PM, 5, null, false, true);
        createColumn(COL_DECIMAL_SEPARATOR, 3, null, false, true);
        createColumn(COL_GROUPING_SEPARATOR, 3, null, false, true);
    }

    @Override
    public void doCreate(SQLiteDatabase db) {
        Log.i(TAG, "doCreate");
        super.doCreate(db);
        // SQLite does not enforce VARCHAR lengths, so the sizes below never truncate or reject
        // text, and BOOLEAN columns get numeric affinity.
        String sql = "CREATE TABLE " + TABLENAME + "("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COL_IS_APPLICATION_USER + " BOOLEAN,"
            + COL_SERVER_ID + " INTEGER,"
            + COL_COMPANY_ID + " INTEGER,"
            + COL_FIRSTNAME + " VARCHAR(60),"
            + COL_LASTNAME + " VARCHAR(60),"
            + COL_PRIVATEPHONE + " VARCHAR(30),"
            + COL_COMPANYPHONE + " VARCHAR(30),"
            + COL_MOBILEPHONE + " VARCHAR(50),"
            + COL_EMAIL + " VARCHAR(80),"
            + COL_TITLE + " VARCHAR(50),"
            + COL_DATEFORMAT + " VARCHAR(10),"
            + COL_USE_AM_PM + " BOOLEAN,"
            + COL_DECIMAL_SEPARATOR + " VARCHAR(1),"
            + COL_GROUPING_SEPARATOR + " VARCHAR(1)" + ");";
        db.execSQL(sql);
    }

    @Override
    public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG, "doUpgrade");
        super.doUpgrade(db, programmability, oldVersion, newVersion, tableName);
    }
    
    /**
     * Uses a TB_User carrying only the flag as a match template and returns it filled when get
     * reports a hit, otherwise null. getLoggedInUser and getDecimalSymbols read fields from the
     * result directly, so they need this row to exist.
     */
    public static TB_User getApplicationUser(SQLiteDatabase db) {
        TB_User res = new TB_User();
        res.setValue(COL_IS_APPLICATION_USER, true);
        boolean found = res.get(db);
        if (found) return res;
        return null;
    }
    
    /**
     * Resolves the project-user row in three steps: application user, then the project-company row
     * for (projectId, user's Company_ID), then the project-user row for (user's server ID, that
     * project-company's server ID).
     */
    public static TB_ProjectUser getLoggedInUser(SQLiteDatabase db, Integer projectId) {
        TB_User loggedInUser = getApplicationUser(db);
        TB_ProjectCompany ourPC = new TB_ProjectCompany();
        ourPC.setValue(TB_ProjectCompany.COL_PROJECT_ID, projectId);
        ourPC.setValue(TB_ProjectCompany.COL_COMPANY_ID, loggedInUser.getValue(COL_COMPANY_ID));        
        Cursor cur = ourPC.getCursor(db);
        // Each matching row replaces ourPC, so with several matches the last row read by the
        // cursor wins. With none, ourPC is still the template holding only the two filter values.
        if (cur.moveToFirst()) {
            do {
                ourPC = new TB_ProjectCompany();
                ourPC.readCursor(cur);
            } while (cur.moveToNext());
        }
        cur.close();
        
        // This step keys on the project-company server ID read from ourPC, so it depends on the
        // lookup above having found a row.
        TB_ProjectUser loggedInProjectUser = new TB_ProjectUser();
        loggedInProjectUser.setValue(TB_ProjectUser.COL_USER_ID, loggedInUser.getValue(COL_SERVER_ID));
        loggedInProjectUser.setValue(TB_ProjectUser.COL_PROJECTCOMPANY_ID, ourPC.getValue(TB_ProjectCompany.COL_SERVER_ID));
        Cursor cursor = loggedInProjectUser.getCursor(db);
        // Same last-row-wins loop. With no match, the returned object is the template with just
        // User_ID and ProjectCompany_ID set.
        if (cursor.moveToFirst()) {
            do {
                loggedInProjectUser = new TB_ProjectUser();
                loggedInProjectUser.readCursor(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        return loggedInProjectUser;
    }
    
    public static boolean canInviteNewUser(SQLiteDatabase db, Integer projectId) {
        TB_ProjectUser loggedInUser = getLoggedInUser(db, projectId);
        // Allowed when the user is project admin, or when distribution invites are allowed and the
        // user is coordinator or distribution admin. Example: admin false, invite true,
        // coordinator false, distribution admin true gives true. Evaluation short-circuits, so a
        // true admin flag skips the rest. Unlike canEditUserPermissions, each flag read is cast
        // and unboxed, so it must hold a non-null Boolean.
        return ((Boolean) loggedInUser.getValue(TB_ProjectUser.COL_PROJECT_ADMIN) 
        || 
        ((Boolean) loggedInUser.getValue(TB_ProjectUser.COL_ALLOW_DISTRIBUTION_INVITE) && (((Boolean) loggedInUser.getValue(TB_ProjectUser.COL_DISTRIBUTION_COORDINATOR) || (Boolean) loggedInUser.getValue(TB_ProjectUser.COL_DISTRIBUTION_ADMIN)))));
    }
    
    public static boolean canEditUserPermissions(SQLiteDatabase db, Integer projectId) {
        TB_ProjectUser loggedInUser = getLoggedInUser(db, projectId);
        // Boolean.TRUE.equals makes a null or missing flag count as false.
        return Boolean.TRUE.equals(loggedInUser.getValue(TB_ProjectUser.COL_PROJECT_ADMIN));
    }
    
    public static String getUserEmail(SQLiteDatabase db, String id) {
        // The id is bound through the ? placeholder, so its text never becomes part of the SQL.
        // Only the first matching row is read, and "" comes back when none matches.
        String sql = "SELECT " + COL_EMAIL + " FROM " + TABLENAME + " WHERE " + COL_SERVER_ID + " = ?";
        Cursor cur = db.rawQuery(sql, new String[] { id });
        String email = "";
        if (cur.moveToFirst()) {
            email = cur.getString(cur.getColumnIndex(COL_EMAIL));
        }
        cur.close();
        return email;
    }
    
    public static String getUserFullName(SQLiteDatabase db, String id) {
        String sql = "SELECT " + COL_FIRSTNAME + ", " + COL_LASTNAME + " FROM " + TABLENAME + " WHERE " + COL_SERVER_ID + " = ?";
        Cursor cur = db.rawQuery(sql, new String[] { id });
        String fullName = "";
        if (cur.moveToFirst()) {
            // Joins first and last name with one space, giving "Anna Berg" for FirstName Anna and
            // LastName Berg. Without a match the result stays "".
            fullName = cur.getString(cur.getColumnIndex(COL_FIRSTNAME)) + " " + cur.getString(cur.getColumnIndex(COL_LASTNAME));
        }
        cur.close();
        return fullName;
    }

    public String getFullName() {
        // Java concatenation turns an unset part into the text "null".
        return (String) this.getValue(COL_FIRSTNAME) + " " + (String) this.getValue(COL_LASTNAME);
    }
    
    public static String getAllUserCompany(SQLiteDatabase db){
        // Builds text without running it. The comma join plus WHERE acts as an inner join, so
        // users whose Company_ID has no company row are left out. The ORDER BY here has no NOCASE,
        // so ordering is by SQLite's default binary comparison, unlike the other list queries.
        String sql = "SELECT "
                + TABLENAME + "." + COL_ID + ","
                + TABLENAME + "." + COL_SERVER_ID + ","
                + COL_FIRSTNAME + " || ' ' || " + COL_LASTNAME + " AS Name ,"
                + TB_Company.COL_COMPANY
                + " FROM "
                + TABLENAME + ", "
                + TB_Company.TABLENAME
                + " WHERE "
                + TABLENAME + "." + COL_COMPANY_ID + "=" + TB_Company.TABLENAME + "." + TB_Company.COL_SERVER_ID
                +" ORDER BY " + COL_FIRSTNAME + "," + COL_LASTNAME;
        Log.i(TAG, sql);
        return sql;
    }

    /**
     * excludedUserIDs is matched against user server IDs and goes into the SQL as written, so it must
     * be numbers joined by commas; null skips that filter. With returnEmail the search is an exact
     * Email match. Otherwise it is a substring LIKE on "First Last", which SQLite compares
     * case-insensitively for ASCII, and % or _ in the text still act as wildcards.
     */
    public static String getAllUserCompanyFiltered(SQLiteDatabase db, String excludedUserIDs, String searchString, boolean returnEmail) {
        // Double single quotes so the search text stays inside its SQL string literal
        String safeSearch = searchString == null ? null : searchString.replace("'", "''");

        // Example: excludedUserIDs "3,7" with search "an" and returnEmail false appends "AND
        // User.ID NOT IN ( 3,7)" and a LIKE on '%an%', which matches "Jan Hansen". A search of
        // O'Neil is written into the SQL as O''Neil.
        String sql = "SELECT "
            + TABLENAME + "." + COL_ID + ","
            + TABLENAME + "." + COL_SERVER_ID + ","
            + COL_FIRSTNAME + " || ' ' || " + COL_LASTNAME + " AS Name ,"
            + TB_Company.COL_COMPANY
            + " FROM "
            + TABLENAME + ", "
            + TB_Company.TABLENAME
            + " WHERE "
            + TABLENAME + "." + COL_COMPANY_ID + "=" + TB_Company.TABLENAME + "." + TB_Company.COL_SERVER_ID
            + ""
            + (excludedUserIDs == null ? "" : " AND " + TABLENAME + "." + COL_SERVER_ID + " NOT IN ( " + excludedUserIDs + ") ")
            + (safeSearch == null ? "" : " AND " + (returnEmail ? TABLENAME + "." + COL_EMAIL + " = '" + safeSearch + "'" : COL_FIRSTNAME + " || ' ' || " + COL_LASTNAME + " LIKE ( '%" + safeSearch + "%') "))
            + " ORDER BY " + COL_FIRSTNAME + " COLLATE NOCASE ," + COL_LASTNAME + " COLLATE NOCASE";
        Log.i(TAG, sql);
        return sql;
    }

    public static String getUserSearchResultCompany(SQLiteDatabase db, String searchString, Integer projectID, boolean returnEmail) {
        // The preliminary project query is run and its ID column read, then closed. The returned
        // text is what getAllUserCompanyFiltered(db, null, searchString, returnEmail) builds, with
        // no exclusion list.
        String sql = getAllInProject(db, projectID, null);
        Cursor temp = db.rawQuery(sql, null);
        getColumnIntValues(temp, COL_SERVER_ID);
        sql = getAllUserCompanyFiltered(db, null, searchString, returnEmail);
        temp.close();
        Log.i(TAG, sql);
        return sql;
    }
    
    public static String getFavorites(SQLiteDatabase db) {
        // Three-way join with the favorites table. A user listed in several favorite rows comes
        // back once per row.
        String sql = "SELECT "
                + TABLENAME + "." + COL_ID + ","
                + TABLENAME + "." + COL_SERVER_ID + ","
                + COL_FIRSTNAME + " || ' ' || " + COL_LASTNAME + " AS Name ,"
                + TB_Company.COL_COMPANY
                + " FROM "
                + TABLENAME + ", "
                + TB_Company.TABLENAME + ", "
                + TB_Favorite.TABLENAME
                + " WHERE "
                + TABLENAME + "." + COL_COMPANY_ID + "=" + TB_Company.TABLENAME + "." + TB_Company.COL_SERVER_ID
                + " AND " + TB_Favorite.TABLENAME + "." + TB_Favorite.COL_USER_ID + "=" + TABLENAME + "." + COL_SERVER_ID
                +" ORDER BY " + COL_FIRSTNAME + "," + COL_LASTNAME;
        Log.i(TAG, sql);
        return sql;
    }
    
    public static String getAllInCompany(SQLiteDatabase db, int companyID){
        // companyID is an int, so splicing it into the text can only produce a number.
        String sql = "SELECT "
                + TABLENAME + "." + COL_ID + ","
                + TABLENAME + "." + COL_SERVER_ID + ","
                + COL_FIRSTNAME + " || ' ' || " + COL_LASTNAME + " AS Name ,"
                + TB_Company.COL_COMPANY
                + " FROM "
                + TABLENAME + ", "
                + TB_Company.TABLENAME
                + " WHERE "
                + TABLENAME + "." + COL_COMPANY_ID + "=" + TB_Company.TABLENAME + "." + TB_Company.COL_SERVER_ID
                + " AND " + COL_COMPANY_ID + " = " + companyID
                +" ORDER BY " + COL_FIRSTNAME + " COLLATE NOCASE ," + COL_LASTNAME + " COLLATE NOCASE";
        Log.i(TAG, sql);
        return sql;
    }


    // Server_ID of project 
    public static String getAllInProject(SQLiteDatabase db, int projectID, Integer userID){

        // Chains User to Company to ProjectCompany to ProjectUser and exposes the project-user
        // server ID as PU_ID. A user reached through more than one project-company link in the
        // project yields one row per link. A non-null userID adds a filter on User.ID, as
        // isUserInProject uses.
        String sql = "SELECT "
            + TABLENAME + "." + COL_ID + ","
            + TABLENAME + "." + COL_SERVER_ID + ","
            + COL_FIRSTNAME + " || ' ' || " + COL_LASTNAME + " AS Name ,"
            + TB_Company.COL_COMPANY + ", "
            + TB_ProjectUser.TABLENAME + "." + TB_ProjectUser.COL_SERVER_ID + " AS PU_ID "
            + " FROM "
            + TABLENAME + ", "
            + TB_Company.TABLENAME + ", "
            + TB_ProjectCompany.TABLENAME + ","
            + TB_ProjectUser.TABLENAME
            + " WHERE "
            + TABLENAME + "." + COL_COMPANY_ID + "=" + TB_Company.TABLENAME + "." + TB_Company.COL_SERVER_ID
            + " AND " + TB_ProjectCompany.TABLENAME + "." + TB_ProjectCompany.COL_COMPANY_ID + "=" + TB_Company.TABLENAME + "." + TB_Company.COL_SERVER_ID
            + " AND " + TB_ProjectUser.TABLENAME + "." + TB_ProjectUser.COL_USER_ID + "=" + TABLENAME + "." + COL_SERVER_ID
            + " AND " + TB_ProjectUser.TABLENAME + "." + TB_ProjectUser.COL_PROJECTCOMPANY_ID + "=" + TB_ProjectCompany.TABLENAME + "." + TB_ProjectCompany.COL_SERVER_ID
            + " AND " + TB_ProjectCompany.COL_PROJECT_ID + " = " + projectID
            + (userID != null ? " AND " + TABLENAME + "." + COL_SERVER_ID + " = " + userID : "")
            + " ORDER BY " + COL_FIRSTNAME + " COLLATE NOCASE ," + COL_LASTNAME + " COLLATE NOCASE";

        Log.i(TAG, sql);
        return sql;
    }

    public static String getAllProjectAdminsInProject(SQLiteDatabase db, int projectID, Integer userID) {
        // Same join as getAllInProject plus a filter that the project-user admin flag equals 1.
        // Numeric affinity stores true that way.
        String sql = "SELECT "
            + TABLENAME + "." + COL_ID + ","
            + TABLENAME + "." + COL_SERVER_ID + ","
            + COL_FIRSTNAME + " || ' ' || " + COL_LASTNAME + " AS Name ,"
            + TB_Company.COL_COMPANY + ", "
            + TB_ProjectUser.TABLENAME + "." + TB_ProjectUser.COL_SERVER_ID + " AS PU_ID "
            + " FROM "
            + TABLENAME + ", "
            + TB_Company.TABLENAME + ", "
            + TB_ProjectCompany.TABLENAME + ","
            + TB_ProjectUser.TABLENAME
            + " WHERE "
            + TABLENAME + "." + COL_COMPANY_ID + "=" + TB_Company.TABLENAME + "." + TB_Company.COL_SERVER_ID
            + " AND " + TB_ProjectCompany.TABLENAME + "." + TB_ProjectCompany.COL_COMPANY_ID + "=" + TB_Company.TABLENAME + "." + TB_Company.COL_SERVER_ID
            + " AND " + TB_ProjectUser.TABLENAME + "." + TB_ProjectUser.COL_USER_ID + "=" + TABLENAME + "." + COL_SERVER_ID
            + " AND " + TB_ProjectUser.TABLENAME + "." + TB_ProjectUser.COL_PROJECTCOMPANY_ID + "=" + TB_ProjectCompany.TABLENAME + "." + TB_ProjectCompany.COL_SERVER_ID
            + " AND " + TB_ProjectCompany.COL_PROJECT_ID + " = " + projectID
            + " AND " + TB_ProjectUser.COL_PROJECT_ADMIN + " = 1 "
            + (userID != null ? " AND " + TABLENAME + "." + COL_SERVER_ID + " = " + userID : "")
            + " ORDER BY " + COL_FIRSTNAME + " COLLATE NOCASE ," + COL_LASTNAME + " COLLATE NOCASE";

        Log.i(TAG, sql);
        return sql;
    }
    
    public static String getAllNotInProject(SQLiteDatabase db, Integer projectID) {
        // Members of the project become an exclusion list. If the project query returns IDs 4 and
        // 9, they are joined with "," and passed as "4,9", producing NOT IN ( 4,9).
        String sql = getAllInProject(db, projectID, null);
        Cursor temp = db.rawQuery(sql, null);
        String notInIDs = collectionToString(getColumnIntValues(temp, COL_SERVER_ID), ",");
        temp.close();
        sql = getAllUserCompanyFiltered(db, notInIDs, null, false);
        Log.i(TAG, sql);
        return sql;
    }
    
    public static String getAllInCapture(SQLiteDatabase db, Integer deficiencyListId, Integer deficiencyID) {
        // deficiencyListId is spliced in as text, so null yields "DeficiencyList_ID = null", which
        // matches no row in SQL.
        Cursor cur = db.query("DeficiencyListUser", new String[] {"User_ID"}, "DeficiencyList_ID = " + deficiencyListId, null, null, null, null);
        String user_IDs = "";
        // With no linked users user_IDs stays "", so the IN list below is empty and the query
        // returns no rows.
        if (cur.getCount() > 0) {
            user_IDs = collectionToString(getColumnIntValues(cur, "User_ID"), ",");
        }
        cur.close();
        String sql = "SELECT "
            + TABLENAME + "." + COL_ID + ","
            + TABLENAME + "." + COL_SERVER_ID + ","
            + COL_FIRSTNAME + " || ' ' || " + COL_LASTNAME + " AS Name ,"
            + TB_Company.COL_COMPANY
            + " FROM "
            + TABLENAME + ", "
            + TB_Company.TABLENAME
            + " WHERE "
            + TABLENAME + "." + COL_COMPANY_ID + "=" + TB_Company.TABLENAME + "." + TB_Company.COL_SERVER_ID
            + " AND " + TABLENAME + "." + COL_SERVER_ID + " IN ( " + user_IDs + " )"
            + " "
            +" ORDER BY " + COL_FIRSTNAME + "," + COL_LASTNAME;
        return sql;
    }
    
    public static ArrayList<String> getUsersAutocompleteData(SQLiteDatabase db, Integer projectID) {
        ArrayList<String> autoCompleteData = new ArrayList<String>();
        // moveToNext from the initial position walks every row, so names keep the NOCASE order of
        // getAllNotInProject.
        Cursor cur = db.rawQuery(getAllNotInProject(db, projectID), null);
        while (cur.moveToNext()) {
            String userName = cur.getString(cur.getColumnIndex("Name"));
            autoCompleteData.add(userName);
        }
        cur.close();
        return autoCompleteData;
    }
    
    public static boolean isUserInProject(SQLiteDatabase db, Integer serverProjectID, Integer serverUserID) {
        String qry = getAllInProject(db, serverProjectID, serverUserID);
        Cursor cur = db.rawQuery(qry, null);
        // True only for exactly one row. A user joined through two project-company links in the
        // project gives a count of 2 and so false.
        boolean res = (cur.getCount() == 1);
        cur.close();
        return res;
    }

    public static boolean populateApplicationUser(SQLiteDatabase db, String json) {
        Log.i(TAG, "populateApplicationUser start");
        try {
            TB_User user = new TB_User();
            JSONTokener tokener = new JSONTokener(json);
            // Only JSONException is caught and turned into false. A top-level value that is not an
            // object fails this cast instead.
            JSONObject joProjectUser = (JSONObject) tokener.nextValue();
            String colName;
            for (Iterator<String> iterator = user.columns.keySet().iterator(); iterator.hasNext();) {
                colName = iterator.next();
                jsonToColumn(joProjectUser, user.columns.get(colName), colName);
            }
            // Set after the column loop so that whatever the JSON held for this flag is
            // overwritten before doUpdate writes the row.
            user.setValue(COL_IS_APPLICATION_USER, true);
            user.doUpdate(db);
        } catch (JSONException e) {
            Log.d(TAG, "", e);
            return false;
        }
        Log.i(TAG, "populateApplicationUser done");
        return true;
    }
    
    public static Pair<String, String> getDecimalSymbols(SQLiteDatabase db) {
        Pair<String, String> res = null;
        TB_User user = getApplicationUser(db);
        String groupingSeparatorValue = (String) user.getValue(COL_GROUPING_SEPARATOR);
        String decimalValue = (String) user.getValue(COL_DECIMAL_SEPARATOR);
        // The first element is the grouping separator and the second the decimal separator. For
        // example, "." and "," give Pair(".", ",").
        res = new Pair<String, String>(groupingSeparatorValue, decimalValue);
        return res;
    } 
    
    public static boolean clearSpecial(SQLiteDatabase db) {
        // Returns true without touching the database.
        return true;
    }

}
