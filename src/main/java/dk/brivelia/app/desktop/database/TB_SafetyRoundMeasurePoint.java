/*
 * Keeps the local SQLite table of project measure points and turns filter choices into SELECT
 * statements over it. The constructor registers each column with the SQL base class, and doCreate
 * issues the matching CREATE TABLE. getMeasurePoints and getMeasurePointHash both run
 * getSafetyRoundProjectMeasurePointListQuery and map each cursor row into a new
 * SafetyRoundMeasurePoint through fetch. The parent and subpoint filters both match on the
 * SafetyRoundMeasurePoint_ID column, so points can be selected as top level, as children of one
 * point, or all at once.
 */
package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasurePoint;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class TB_SafetyRoundMeasurePoint extends SQL {
	private static final String TAG = TB_SafetyRoundMeasurePoint.class.getSimpleName();
	
	public static String TABLENAME = "SafetyRoundMeasurePoint";

	public static String COL_ID = "_id";
	public static String COL_SERVER_ID = "ID";
	public static String COL_SAFETYROUND_MEASUREPOINT_ID = "SafetyRoundMeasurePoint_ID";
	public static String COL_SAFETYROUND_PROJECT_ID = "SafetyRoundProject_ID";
	public static String COL_NAME = "Name";
	public static String COL_ORDER_NUMBER = "OrderNumber";
	public static String COL_ACTIVE = "Active";
	public static String COL_DELETED = "Deleted";
	public static String COL_TIMESTAMP = "TimeStamp";
	
	public TB_SafetyRoundMeasurePoint () {
		// The columns registered below carry the same names as those created in doCreate, so a
		// column added to one list belongs in the other as well.
		super(TABLENAME, COL_SERVER_ID);
		
		createColumn(COL_ID, 1, null, false, false);
		createColumn(COL_SERVER_ID, 1, null, true, true);
		createColumn(COL_SAFETYROUND_PROJECT_ID, 1, null, false, true);
		createColumn(COL_SAFETYROUND_MEASUREPOINT_ID, 5, null, false, true);
		createColumn(COL_NAME, 3, null, false, true);
		createColumn(COL_ORDER_NUMBER, 4, null, false, true);
		createColumn(COL_ACTIVE, 5, null, false, true);
		createColumn(COL_DELETED, 5, null, false, true);
		createColumn(COL_TIMESTAMP, 3, null, false, true);
	}
	
	@Override
	public void doCreate(SQLiteDatabase database){
		Log.i(TAG, "doCreate");
		super.doCreate(database);
		String cmd = "";
		
		cmd  = "CREATE TABLE "+TABLENAME+
				"(" + 
					COL_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
					COL_SERVER_ID+" INTEGER,"+
					COL_SAFETYROUND_PROJECT_ID+" INTEGER,"+
					COL_SAFETYROUND_MEASUREPOINT_ID+" BOOLEAN,"+
					COL_NAME+" VARCHAR(255),"+
					COL_ORDER_NUMBER+" DATETIME,"+
					COL_ACTIVE + " BOOLEAN," + 
					COL_DELETED + " BOOLEAN," + 
					COL_TIMESTAMP + " TEXT" + 
				");";
		
		database.execSQL(cmd);		
	}
	
	@Override
	public void doUpgrade(SQLiteDatabase database, SQLProgrammability p_Programmability, int p_OldVersion, int p_NewVersion, String tableName){
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(database, p_Programmability, p_OldVersion, p_NewVersion, tableName);
	}

	/**
	 * Values are concatenated straight into the SQL text, so a null projectID yields "= null",
	 * which matches no row. With a non-null parentMeasurePointID the includeAllMeasurePoints flag
	 * has no effect. With a null parent, true means no parent filter at all and false keeps only
	 * rows whose SafetyRoundMeasurePoint_ID IS NULL.
	 */
	public static String getSafetyRoundProjectMeasurePointListQuery(SQLiteDatabase db, Integer projectID, Integer parentMeasurePointID, boolean includeAllMeasurePoints, boolean includeInactive){
		String cmd = "";
		String safetyRoundMeasurePointsFilter = "";
		String parentMeasurePointFilter = "";
		
		if (parentMeasurePointID == null){
			if (includeAllMeasurePoints) {
				parentMeasurePointFilter = "";
			}
			else {
				parentMeasurePointFilter = (" AND " 
						  + COL_SAFETYROUND_MEASUREPOINT_ID + " IS NULL");
			}
		}
		else{
			parentMeasurePointFilter = (" AND " 
										+ COL_SAFETYROUND_MEASUREPOINT_ID + " = " + parentMeasurePointID);
		}
		
		// Deleted rows are excluded in every case; inactive rows are excluded only when
		// includeInactive is false.
		if (!includeInactive) {
			safetyRoundMeasurePointsFilter = (" AND " 
					+ COL_ACTIVE + " = 1");
		}
		
		// Example: projectID 7, parent 3 and includeInactive false give "SELECT * FROM
		// SafetyRoundMeasurePoint WHERE SafetyRoundProject_ID = 7 AND SafetyRoundMeasurePoint_ID =
		// 3 AND Active = 1 AND Deleted = 0  ORDER BY OrderNumber ASC".
		cmd = 		"SELECT * FROM "
						+ TABLENAME
						+ " WHERE "
						+ COL_SAFETYROUND_PROJECT_ID + " = " + projectID
						+ parentMeasurePointFilter
						+ safetyRoundMeasurePointsFilter
						+ " AND " + COL_DELETED + " = 0 "
						+ " ORDER BY "
						+ COL_ORDER_NUMBER + " ASC";
		
		return cmd;
	}

	/**
	 * Only builds the query text. Unlike the list query it applies no Active or Deleted filter, so
	 * inactive and deleted subpoints are included.
	 */
	public static String getMeasurePointSubpoints(SQLiteDatabase db, Integer measurePointID){
		String cmd = "";
					
		cmd = 	"SELECT * FROM "
				+ TABLENAME
				+ " WHERE "
				+ COL_SAFETYROUND_MEASUREPOINT_ID + " = " + measurePointID
				+ " ORDER BY "
				+ COL_ORDER_NUMBER + " ASC";
		
		return cmd;
	}
	
	/**
	 * Rows arrive in OrderNumber order and the list keeps that order; when no row matches, the
	 * result is an empty list rather than null.
	 */
	public static List<SafetyRoundMeasurePoint> getMeasurePoints(SQLiteDatabase db, 
																	Integer projectID, 
																	Integer parentMeasurePointID, 
																	boolean includeAllMeasurePoints,
																	boolean includeInactive){
		String cmd = "";
		List<SafetyRoundMeasurePoint> measurePoints = new LinkedList<SafetyRoundMeasurePoint>(); 
		
		cmd = getSafetyRoundProjectMeasurePointListQuery(db, projectID, parentMeasurePointID,  includeAllMeasurePoints, includeInactive);
		
		Cursor c = db.rawQuery(cmd, null);
		while(c.moveToNext()){
			measurePoints.add((SafetyRoundMeasurePoint) (new SafetyRoundMeasurePoint(db)).fetch(c));
		}
		
		c.close();
		
		return measurePoints;
	}
	
	/**
	 * Keyed by each point's getID(), and the LinkedHashMap keeps OrderNumber order. If two rows
	 * share an ID, the later row's object replaces the earlier one but the key keeps its first
	 * position.
	 */
	public static LinkedHashMap<Integer,SafetyRoundMeasurePoint> getMeasurePointHash(SQLiteDatabase db, 
																					Integer projectID,
																					Integer parentMeasurePointID, 
																					boolean includeAllMeasurePoints,
																					boolean includeInactive) {
		String cmd = "";
		SafetyRoundMeasurePoint measurePoint = null;
		LinkedHashMap<Integer, SafetyRoundMeasurePoint> measurePoints = new LinkedHashMap<Integer, SafetyRoundMeasurePoint>();
		
		cmd = getSafetyRoundProjectMeasurePointListQuery(db, projectID, parentMeasurePointID, includeAllMeasurePoints, includeInactive);

		Cursor c = db.rawQuery(cmd, null);
		while(c.moveToNext()){
			measurePoint = (SafetyRoundMeasurePoint) (new SafetyRoundMeasurePoint(db)).fetch(c);
			measurePoints.put(measurePoint.getID(), measurePoint);
		}
		
		c.close();
		
		return measurePoints;
	}
}
