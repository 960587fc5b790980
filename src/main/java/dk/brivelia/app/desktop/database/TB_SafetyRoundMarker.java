/*
 * Stores safety-round markers (X/Y points tied to a measure and a drawing) in a local SQLite table
 * and converts them to and from LocationMarkersCollection objects. Writes go through update, which
 * keys rows by the server ID column, updating first and inserting when no row matched. Reads
 * return only rows whose Deleted flag is 0, grouped by measure ID in a SparseArray; the
 * safety-round overload first collects the measure IDs from the measure table. updateMarkers gives
 * markers without an ID a fresh negative ID and a new UUIDStorage row before saving them.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.util.Log;
import android.util.SparseArray;

import dk.brivelia.app.desktop.database.entity.SafetyRoundMarker;
import dk.brivelia.general.LocationMarker;
import dk.brivelia.general.LocationMarkersCollection;

import java.util.LinkedList;
import java.util.List;

public class TB_SafetyRoundMarker extends SQL {
	private final static String TAG = "TB_SafetyRoundMarker";

	/**
	 * COL_ID is the local autoincrement key, while COL_SERVER_ID is the column that update and the
	 * read queries match on.
	 */
	public static String TABLENAME = "SafetyRoundMarker", COL_ID = "_id",
			COL_SERVER_ID = "ID", COL_SAFETYROUND_DRAWING_ID = "SafetyRoundDrawing_ID",
			COL_SAFETYROUND_MEASURE_ID = "SafetyRoundMeasure_ID", COL_X = "X", COL_Y = "Y", 
			COL_DELETED = "Deleted", COL_TIMESTAMP = "TimeStamp", COL_UUID_STORAGE_ID = "UUIDStorage_ID";

	public TB_SafetyRoundMarker() {
		super(TABLENAME, COL_SERVER_ID);

		createColumn(COL_ID, 1, null, false, false);
		createColumn(COL_SERVER_ID, 1, null, true, true);
		createColumn(COL_SAFETYROUND_DRAWING_ID, 1, null, false, true);
		createColumn(COL_SAFETYROUND_MEASURE_ID, 1, null, false, true);
		createColumn(COL_X, 1, null, false, true);
		createColumn(COL_Y, 1, null, false, true);
		createColumn(COL_DELETED, 5, null, false, true);
		createColumn(COL_TIMESTAMP, 3, null, false, true);
		createColumn(COL_UUID_STORAGE_ID, 1, null, false, true);
	}

	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG, "doCreate");
		super.doCreate(db);

		// Deleted is written as 1 or 0 and filtered with "= 0" on read; TimeStamp is declared but
		// update never writes it.
		db.execSQL("CREATE TABLE " + TABLENAME + "(" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COL_SERVER_ID + " INTEGER," + COL_SAFETYROUND_DRAWING_ID + " INTEGER," +
				COL_SAFETYROUND_MEASURE_ID + " INTEGER," + COL_X + " INTEGER," + COL_Y + " INTEGER," +
				COL_DELETED + " BOOLEAN," + COL_TIMESTAMP + " TEXT," + COL_UUID_STORAGE_ID + " INTEGER);");
	}

	public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, programmability, oldVersion, newVersion, tableName);
	}

	public static long update(SQLiteDatabase db, SafetyRoundMarker m) {
		ContentValues value = new ContentValues();
		value.put(COL_SERVER_ID, m.getID());
		// Only non-null fields go into the values, so an update leaves the other columns as they
		// were, and an insert leaves them NULL.
		if(m.getMeasureID() != null)
			value.put(COL_SAFETYROUND_MEASURE_ID, m.getMeasureID());
		if(m.getDrawingID() != null)
			value.put(COL_SAFETYROUND_DRAWING_ID, m.getDrawingID());
		if(m.getX() != null)
			value.put(COL_X, m.getX());
		if(m.getY() != null)
			value.put(COL_Y, m.getY());
		if(m.getDeleted() != null)
			value.put(COL_DELETED, m.getDeleted() ? 1 : 0);
		if(m.getUuidStorageID() != null)
			value.put(COL_UUID_STORAGE_ID, m.getUuidStorageID());

		long result = -1;
		try {
			// db.update returns the number of rows changed; zero means no row has this server ID
			// yet, so the same values are inserted instead. For example, a new marker with ID -11
			// updates 0 rows and then gets the new row's ID from insertOrThrow.
			result = db.update(TABLENAME, value, COL_SERVER_ID + " = " + m.getID(), null);

			if (result <= 0) {
				result = db.insertOrThrow(TABLENAME, null, value);
			} 
		} catch (SQLException e) {
			// If either statement throws, the result stays at -1 or at the update's count of 0, so
			// callers treat any value of 0 or below as failure.
			e.printStackTrace();
			Log.v(TAG, e.getMessage());
		}
		return result;
	}

	//=======================================================================================
	//	getMarkers
	//=======================================================================================
	public static SparseArray<List<SafetyRoundMarker>> getMeasureMarkers(SQLiteDatabase db, String safetyRoundMeasureIDs) {
		return getMeasureMarkers(db, safetyRoundMeasureIDs, null);
	}

	public static SparseArray<List<SafetyRoundMarker>> getMeasureMarkers(SQLiteDatabase db, String safetyRoundMeasureIDs, String drawingIDs) {
		SparseArray<List<SafetyRoundMarker>> markers = new SparseArray<List<SafetyRoundMarker>>();

		// Append drawing IDs to the SQL statement if specified
		String additionalCriteria = (drawingIDs != null ? " AND " + COL_SAFETYROUND_DRAWING_ID + " IN ( "  + drawingIDs + " ) " : "");

		// Fetch the markers matching the parameters
		Cursor cursor = db.query(TABLENAME, null, COL_SAFETYROUND_MEASURE_ID + " IN ( " + safetyRoundMeasureIDs + " ) " + 
				additionalCriteria + " AND " + COL_DELETED + " = 0", null, null, null, null);

		// Each measure's list is created the first time a row for that measure appears, and later
		// rows append to it in cursor order.
		while(cursor.moveToNext()) {
			SafetyRoundMarker m = (SafetyRoundMarker)new SafetyRoundMarker(db).fetch(cursor);

			if (markers.get(m.getMeasureID()) == null)
				markers.put(m.getMeasureID(), new LinkedList<SafetyRoundMarker>());

			markers.get(m.getMeasureID()).add(m);
		}
		cursor.close();

		return markers;
	}

	public static SparseArray<List<SafetyRoundMarker>> getMeasureMarkers(SQLiteDatabase db, Integer safetyRoundID, Integer drawingID) {	
		// Collect the server IDs of the measures in the safetyRound
		Cursor cursor = db.query(TB_SafetyRoundMeasure.TABLENAME, null, 
				TB_SafetyRoundMeasure.COL_SAFETYROUND_ID + " = " + safetyRoundID, null, null, null, null);

		// Fetch the server IDs of the measures in the result set
		String measureIDs = SQL.getServerIDsString(cursor);
		cursor.close();

		return getMeasureMarkers(db, measureIDs, drawingID != null ? String.valueOf(drawingID) : null);
	}

	public static List<SafetyRoundMarker> getMarkers(SQLiteDatabase db, Integer safetyRoundMeasureId) {
		return getMarkers(db, safetyRoundMeasureId, null);
	}

	public static List<SafetyRoundMarker> getMarkers(SQLiteDatabase db, Integer safetyRoundMeasureId, String drawingIDs) {
		SparseArray<List<SafetyRoundMarker>> markers = 
				getMeasureMarkers(db, String.valueOf(safetyRoundMeasureId), drawingIDs);

		// Returns an empty list instead of null when the measure has no undeleted markers.
		return (markers.get(safetyRoundMeasureId) == null ? new LinkedList<SafetyRoundMarker>() : markers.get(safetyRoundMeasureId)); 
	}

	//=======================================================================================
	// 	LocationMarkersCollection
	//=======================================================================================
	public static LocationMarkersCollection getMarkersCollection(Integer currentDocumentID, List<SafetyRoundMarker> markers) {
		LocationMarkersCollection collection = new LocationMarkersCollection();

		for(SafetyRoundMarker m : markers) {
			// X and Y are unboxed into a Point, so both must be non-null. The deleted flag is
			// copied after construction rather than passed in.
			LocationMarker m2 = new LocationMarker(m.getID(), currentDocumentID, Integer.valueOf(0), Boolean.valueOf(true), 
				new Point(m.getX(), m.getY()), 2, -1);
			
			m2.setDeleted(m.getDeleted());
			collection.add(m2);
		}
		return collection;
	}

	public static List<SafetyRoundMarker> fromMarkersCollection(SQLiteDatabase db, LocationMarkersCollection collection, Integer drawingID, 
			Integer measureID) {
		List<SafetyRoundMarker> markers = new LinkedList<SafetyRoundMarker>();

		// Drawing and measure IDs come from the parameters, not from the collection. The UUID
		// storage ID is left unset, so update does not touch that column for existing rows.
		for(LocationMarker m : collection) {
			SafetyRoundMarker srm = new SafetyRoundMarker(db);
			srm.setID(m.getMarkerID());
			srm.setDrawingID(drawingID);
			srm.setMeasureID(measureID);
			srm.setX(m.getLocation().x);
			srm.setY(m.getLocation().y);
			srm.setDeleted(m.isDeleted());
			markers.add(srm);
		}
		return markers;
	}

	// Returns the largest absolute safetyRoundMarker ID in the database plus one
	// (1 if the table is empty)
	public static Integer getMaximalSafetyRoundMarkerID(SQLiteDatabase db) {
		// ABS makes negative IDs count toward the maximum; for example, IDs 7 and -9 give MAX 9
		// and a return value of 10.
		String sql = "" +
				" SELECT MAX ( ABS (" + COL_SERVER_ID + ") ) AS 'MAX' " +
				" FROM " + TABLENAME;

		Integer maxID = 0;
		Cursor cursor = db.rawQuery(sql, null);

		cursor.moveToFirst();
		maxID = cursor.getInt(cursor.getColumnIndex("MAX"));
		cursor.close();

		return maxID + 1;
	}

	public static boolean updateMarkers(SQLiteDatabase db, List<SafetyRoundMarker> markers, 
			Integer drawingID) {
		// The counter is incremented before each use. If the current maximum is 9, it starts at
		// 10, the first new marker gets -11 and the next gets -12.
		Integer curMarkerID = getMaximalSafetyRoundMarkerID(db);
		boolean success = true;		
		for(SafetyRoundMarker m : markers) {
			// An ID of null or 0 marks a marker that has not been stored yet.
			if(m.getID() == null || m.getID() == 0) {
				// Insert a uuidstorage row
				Integer uuidStorageID = TB_UUIDStorage.insert(db);
				curMarkerID++;
				m.setID(curMarkerID * -1);
				m.setUuidStorageID(uuidStorageID);
			}
			// Every marker in the list is assigned to this drawing, overwriting whatever drawing
			// ID it had.
			m.setDrawingID(drawingID);
			// One failed write makes the result false, but the loop still saves the remaining
			// markers.
			success &= (TB_SafetyRoundMarker.update(db, m) > 0);
		}

		return success;
	}

	public static void deleteOldMarkers(SQLiteDatabase db, Integer measureID) {
		// Soft delete: every marker of the measure, on all drawings, gets Deleted = 1. The rows
		// stay in the table, but the read queries skip them.
		String sql = "UPDATE " + TABLENAME + " SET " + COL_DELETED + " = 1 WHERE " + 
				COL_SAFETYROUND_MEASURE_ID + " = " + measureID;

		db.execSQL(sql);
	}
}
