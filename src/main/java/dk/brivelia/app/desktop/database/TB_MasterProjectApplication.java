/*
 * Stores the links between a master project and its application records, and reads them back
 * joined to one of four application tables. getMasterProjectApplicationsQuery builds a SELECT that
 * joins the link table to the table chosen by applicationType. getApplicationEntities runs that
 * query and builds one MasterProjectApplication per row, attaching the matching application
 * entity. The same applicationType must be passed to both methods, so that the joined columns fit
 * the entity class that reads them.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.database.entity.Entity;
import dk.brivelia.app.desktop.database.entity.MasterProjectApplication;
import dk.brivelia.app.desktop.database.entity.Project;
import dk.brivelia.app.desktop.database.entity.SafetyRoundProject;
import dk.brivelia.app.desktop.database.entity.Tender;

import java.util.LinkedList;

public class TB_MasterProjectApplication extends SQL {

    private static final String TAG = "TB_MasterProjectApplication";
    public static final String TABLENAME = "MasterProjectApplication";

    /**
     * COLUMN DEFINITIONS
     */
    public static final String COL_ID = "_id";
    public static final String COL_SERVER_ID = "ID";
    /**
     * Holds the owning master project's ID and is the column the query's WHERE filter compares
     * with masterProjectID.
     */
    public static final String COL_MASTERPROJECT_ID = "CaseProject_ID";
    /**
     * Join key that is matched against the DN, SN, PN or TN column of the application table.
     */
    public static final String COL_DOCIA_NUMBER = "DociaNumber";
    /**
     * The query returns only rows whose Deleted value is 0.
     */
    public static final String COL_DELETED = "Deleted";

    /**
     * Text prefixes for DociaNumber values. Passed as caseProjectPrefix, a prefix keeps only the
     * rows whose DociaNumber starts with it.
     */
    public static final String CAPTURE_PREFIX = "DN";
    public static final String SAFETY_ROUND_PREFIX = "SN";
    public static final String PROJECT_PREFIX = "PN";
    public static final String TENDER_PREFIX = "TN";


    /**
     * Type codes 0–3. Both static methods switch on them to choose the joined table and the entity
     * class, and only these four values set a join and an order.
     */
    public static final int APP_CAPTURE = 0;
    public static final int APP_SAFETY_ROUND = 1;
    public static final int APP_PROJECT = 2;
    public static final int APP_TENDER = 3;

    public TB_MasterProjectApplication() {
        super(TABLENAME, COL_SERVER_ID);

        createColumn(COL_ID, 1, null, false, false);
        createColumn(COL_SERVER_ID, 1, null, true, true);
        createColumn(COL_MASTERPROJECT_ID, 1, null, false, true);
        createColumn(COL_DOCIA_NUMBER, 3, null, false, true);
        createColumn(COL_DELETED, 5, null, false, true);
    }

    @Override
    public void doCreate(SQLiteDatabase db) {
        Log.i(TAG, "doCreate");
        super.doCreate(db);
        db.execSQL("CREATE TABLE " + TABLENAME + "("
                        + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + COL_SERVER_ID + " INTEGER,"
                        + COL_MASTERPROJECT_ID + " INTEGER,"
                        + COL_DOCIA_NUMBER + " TEXT,"
                        + COL_DELETED + " BOOLEAN,"
                        + "UNIQUE ( "
                        + COL_SERVER_ID
                        + " )"
                        + ");"
        );
    }

    @Override
    public void doUpgrade(SQLiteDatabase db, SQLProgrammability prog, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG, "doUpgrade");
        super.doUpgrade(db, prog, oldVersion, newVersion, tableName);
    }

    public static String getMasterProjectApplicationsQuery(SQLiteDatabase db, int masterProjectID, String caseProjectPrefix, int applicationType) {
        String application = "";
        String order = "";
        switch (applicationType) {
            case APP_CAPTURE: {
                // The capture join uses the table name DeficiencyList and its DN column literally,
                // and sorts by D.Name.
                application = " INNER JOIN DeficiencyList AS 'D' "
                        + " ON D.DN = MP." + COL_DOCIA_NUMBER;
                order = "D.Name ASC";
                break;
            }
            case APP_SAFETY_ROUND: {
                application = " INNER JOIN " + TB_SafetyRoundProject.TABLENAME + " AS 'S' "
                        + " ON S." + TB_SafetyRoundProject.COL_SN + " = MP." + COL_DOCIA_NUMBER;
                // Safety rounds are sorted with the highest server ID first.
                order = "S." + TB_SafetyRoundProject.COL_SERVER_ID + " DESC";
                break;
            }
            case APP_PROJECT: {
                application = " INNER JOIN " + TB_Project.TABLENAME + " AS 'P' "
                        + " ON P." + TB_Project.COL_PN + " = MP." + COL_DOCIA_NUMBER;
                // COLLATE NOCASE makes the project-title sort ignore case. The other orders use
                // SQLite's default collation.
                order = "P." + TB_Project.COL_PROJECTTITLE + " COLLATE NOCASE ASC";
                break;
            }
            case APP_TENDER: {
                application = " INNER JOIN " + TB_Tender.TABLENAME + " AS 'T' "
                        + " ON T." + TB_Tender.COL_TN + " = MP." + COL_DOCIA_NUMBER;
                order = "T." + TB_Tender.COL_NAME + " ASC";
                break;
            }
        }
        // Builds a LIKE pattern from the prefix. For example, "PN" becomes "AND MP.DociaNumber
        // LIKE ('PN%')".
        String prefix = " AND MP." + COL_DOCIA_NUMBER + " LIKE ('" + caseProjectPrefix + "%')";
        String orderClause = " ORDER BY " + order;
        // Example with masterProjectID 7 and APP_PROJECT: the result reads "SELECT * FROM
        // MasterProjectApplication AS 'MP' INNER JOIN <project table> AS 'P' ON P.<PN column> =
        // MP.DociaNumber WHERE CaseProject_ID = 7 AND MP.DociaNumber LIKE ('PN%') AND MP.Deleted =
        // 0 ORDER BY P.<title column> COLLATE NOCASE ASC".
        String query = "SELECT * FROM "
                + TABLENAME
                + " AS 'MP' "
                + application
                + " WHERE "
                + COL_MASTERPROJECT_ID
                + " = "
                + masterProjectID
                + prefix
                + " AND MP." + COL_DELETED + " = 0"
                + orderClause;
        return query;
    }

    public static LinkedList<MasterProjectApplication> getApplicationEntities(SQLiteDatabase db, String query, int applicationType) {
        LinkedList<MasterProjectApplication> applications = new LinkedList<>();
        // SELECT * over the join puts the columns of both tables in each row. Because of that, the
        // two fetch calls below both read from the same cursor position.
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            // fetch returns an Entity, so the result is cast back to MasterProjectApplication.
            MasterProjectApplication masterProjectApplication = (MasterProjectApplication) new MasterProjectApplication(db).fetch(cursor);
            // Stays null when applicationType is not one of the four APP_ codes.
            Entity applicationEntity = null;
            switch (applicationType) {
                case APP_CAPTURE: {
                    applicationEntity = new DeficiencyList(db).fetch(cursor);
                    break;
                }
                case APP_SAFETY_ROUND: {
                    applicationEntity = new SafetyRoundProject(db).fetch(cursor);
                    break;
                }
                case APP_PROJECT: {
                    applicationEntity = new Project(db).fetch(cursor);
                    break;
                }
                case APP_TENDER: {
                    applicationEntity = new Tender(db).fetch(cursor);
                    break;
                }
            }
            // The entity is attached even when it is null. Only rows with a non-null entity reach
            // the list, so an unknown type or an empty result gives an empty list.
            masterProjectApplication.setApplicationData(applicationEntity);
            if (applicationEntity != null) {
                applications.add(masterProjectApplication);
            }
        }
        cursor.close();
        return applications;
    }

}
