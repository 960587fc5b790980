/*
 * Stores the location markers of deficiencies in a local SQLite table and reads them back. The
 * constructor registers the columns with the SQL base class, keyed on the server ID column, and
 * doCreate builds the matching table with a unique ID. update writes the modified markers of a
 * LocationMarkersCollection. It updates a row by server ID and inserts a new row under a
 * placeholder ID and a fresh UUID storage row when no row matched. The getDeficiencyMarkers
 * overloads build an IN-list filter whose cursors getActiveMarkers turns into LocationMarker
 * objects and getExportString serialises.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.util.Log;

import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;
import dk.brivelia.general.LocationMarker;
import dk.brivelia.general.LocationMarkersCollection;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TB_DeficiencyMarker extends SQL {
   private static final String TAG = "TB_DeficiencyMarker";
   public static final String TABLENAME = "DeficiencyMarker";
   /**
    * Local autoincrement key, separate from COL_SERVER_ID, which is the key every lookup and
    * update in this class uses.
    */
   public static final String COL_ID = "_id";
   public static final String COL_SERVER_ID = "ID";
   public static final String COL_DEFICIENCY_ID = "Deficiency_ID";
   public static final String COL_X = "X";
   public static final String COL_Y = "Y";
   public static final String COL_NUMBER = "Number";
   public static final String COL_DELETED = "Deleted";
   public static final String COL_UUIDSTORAGE_ID = "UUIDStorage_ID";
   public static final String COL_SYNCHRONIZATION_STATUS = "SynchronizationStatus";
   /**
    * update resets every modified marker to SYNCHRONIZATION_NOT_DONE, and getExportString reads
    * only rows with that status.
    */
   public static final int SYNCHRONIZATION_NOT_DONE = 0;
   public static final int SYNCHRONIZATION_DONE = 1;

	/**
	 * The server ID is the only column passed true in the fourth argument, matching the key column
	 * handed to super.
	 */
	public TB_DeficiencyMarker() {
		super(TABLENAME,COL_SERVER_ID);
		createColumn(COL_ID, 1, null, false, false);
		createColumn(COL_SERVER_ID, 1, null, true, true);
		createColumn(COL_DEFICIENCY_ID,1,null,false, true);
		createColumn(COL_X,1,null,false, true);
		createColumn(COL_Y,1,null,false, true);
		createColumn(COL_NUMBER,1,null,false, true);
		createColumn(COL_DELETED,5,null,false, true);
		createColumn(COL_UUIDSTORAGE_ID,1,null,false, true);
		createColumn(COL_SYNCHRONIZATION_STATUS,1,null,false, true);
		
			
	}
	
	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG,"doCreate");
        super.doCreate(db);
        // The column list must stay in step with the createColumn calls above; UNIQUE(ID) keeps at
        // most one row per server ID, so an insert that reuses a placeholder ID throws instead of
        // duplicating.
        db.execSQL("CREATE TABLE DeficiencyMarker(_id INTEGER PRIMARY KEY AUTOINCREMENT,ID INTEGER,Deficiency_ID INTEGER,X INTEGER,Y INTEGER,Number INTEGER,Deleted BOOLEAN,UUIDStorage_ID INTEGER,SynchronizationStatus INTEGER,UNIQUE ( ID ));");
	}

	@Override
	public void doUpgrade(SQLiteDatabase _database, SQLProgrammability sqlProgCache, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG,"doUpgrade");
		// No table-specific migration; the whole upgrade is left to the base class.
		super.doUpgrade(_database, sqlProgCache, oldVersion, newVersion, tableName);
	}

	/**
	 * Unmodified markers are skipped and the Number column is never written here. On any
	 * SQLException it returns false at once, and markers written earlier in the loop stay written.
	 * Otherwise it returns true only if every insert gave a positive row ID.
	 */
	public static boolean update(SQLiteDatabase db, LocationMarkersCollection markers, Integer deficiencyId) {
		boolean retVal = true;
		ContentValues values = new ContentValues();
		// Read once before the loop and decremented after each insert, so markers inserted in one
		// call get distinct IDs; if this yields -3, the first two inserted markers get -3 and -4.
		Integer fakeMarkerId = BO_DeficiencyList.getMinValue(db, TB_DeficiencyMarker.TABLENAME, new String [] {TB_DeficiencyMarker.COL_SERVER_ID}, -1, "");
		
		for (LocationMarker marker : markers) {
			if (marker.isModified()) {
				values.clear();
				// Try to update pre-existing marker
				values.put(TB_DeficiencyMarker.COL_SERVER_ID, marker.getMarkerID());
				values.put(TB_DeficiencyMarker.COL_DEFICIENCY_ID, deficiencyId);
				values.put(TB_DeficiencyMarker.COL_X, marker.getLocation().x);
				values.put(TB_DeficiencyMarker.COL_Y, marker.getLocation().y);
				// Deletion is only a flag; the filtered getDeficiencyMarkers overloads drop these
				// rows unless includeDeleted is true.
				values.put(TB_DeficiencyMarker.COL_DELETED, marker.isDeleted() ? 1 : 0);
				values.put(TB_DeficiencyMarker.COL_SYNCHRONIZATION_STATUS, TB_DeficiencyMarker.SYNCHRONIZATION_NOT_DONE);
				try {
					int rv = db.update(TB_DeficiencyMarker.TABLENAME, values, TB_DeficiencyMarker.COL_SERVER_ID + "=" + marker.getMarkerID(), null);
					
					if (rv==0) { 
						// If update failed then insert new record.
						
						values.put(TB_DeficiencyMarker.COL_UUIDSTORAGE_ID,TB_UUIDStorage.insert(db));
						// Replaces the marker's own ID in the insert; the LocationMarker object is
						// not given the placeholder.
						values.put(TB_DeficiencyMarker.COL_SERVER_ID, fakeMarkerId);
						retVal &= (db.insertOrThrow(TB_DeficiencyMarker.TABLENAME, null, values) > 0);
						fakeMarkerId--;
						
					}
				} catch (SQLException e) {
					e.printStackTrace();
					Log.e(TAG,e.getMessage());	
					return false;
				}								
			}			
		}
		return retVal;
	}
	
	/**
	 * Joins the IDs with commas via collectionToString and delegates to the string overload.
	 */
	public static Cursor getDeficiencyMarkers(SQLiteDatabase db, List<Integer> deficiencyIDs, boolean includeDeleted, int synchronizationStatus) {
		return getDeficiencyMarkers(db, SQL.collectionToString(deficiencyIDs, ","), includeDeleted, synchronizationStatus);
	}
	
	public static Cursor getDeficiencyMarkers(SQLiteDatabase db,List<Integer> deficiencyIDs, boolean includeDeleted) {
		return getDeficiencyMarkers(db,SQL.collectionToString(deficiencyIDs, ","),includeDeleted);
	}

	/**
	 * IDs are inlined, so deficiencyIDs must be a comma-separated list of numbers; "4,7" with
	 * status 0 and includeDeleted false gives "Deficiency_ID IN (4,7 ) AND SynchronizationStatus =
	 * 0 AND Deleted = 0".
	 */
	public static Cursor getDeficiencyMarkers(SQLiteDatabase db, String deficiencyIDs, boolean includeDeleted, int synchronizationStatus) {
		String whereArgs = TB_DeficiencyMarker.COL_DEFICIENCY_ID + " IN (" + deficiencyIDs + " ) AND " + TB_DeficiencyMarker.COL_SYNCHRONIZATION_STATUS + " = " + synchronizationStatus + (includeDeleted?"":" AND " + TB_DeficiencyMarker.COL_DELETED + " = 0");		
		return db.query(TABLENAME, null, whereArgs, null,null,null,null);		
			
	}
	/**
	 * Same filter without the status condition, so synced and unsynced rows both come back.
	 */
	public static Cursor getDeficiencyMarkers(SQLiteDatabase db, String deficiencyIDs, boolean includeDeleted) {
		String whereArgs = TB_DeficiencyMarker.COL_DEFICIENCY_ID + " IN (" + deficiencyIDs + " ) " + (includeDeleted?"":" AND " + TB_DeficiencyMarker.COL_DELETED + " = 0");		
		return db.query(TABLENAME, null, whereArgs, null,null,null,null);		
			
	}

	/**
	 * Reads the non-deleted markers of one deficiency, whatever their sync status. Each marker
	 * copies the deficiency's ID, display ID and status alongside the stored point.
	 */
	public static LocationMarkersCollection getActiveMarkers(SQLiteDatabase db, Deficiency deficiency) {
		LocationMarkersCollection retval = new LocationMarkersCollection();
		
		List<Integer> deficiencyIDs = new LinkedList<Integer>();
				
		deficiencyIDs.add(deficiency.getID());
		Cursor defmCursor = getDeficiencyMarkers(db, deficiencyIDs, false);
		
		while(defmCursor.moveToNext()) {
			Integer markerId = defmCursor.getInt(defmCursor.getColumnIndex(TB_DeficiencyMarker.COL_SERVER_ID));
			Integer x = defmCursor.getInt(defmCursor.getColumnIndex(TB_DeficiencyMarker.COL_X));
			Integer y = defmCursor.getInt(defmCursor.getColumnIndex(TB_DeficiencyMarker.COL_Y));
			
			// Fall back to -1 when the number column is not available.
			Integer number = defmCursor.getColumnIndex(TB_DeficiencyMarker.COL_NUMBER) >= 0 ?  defmCursor.getInt(defmCursor.getColumnIndex(TB_DeficiencyMarker.COL_NUMBER)) : -1;
			LocationMarker marker = new LocationMarker(markerId,deficiency.getID(),deficiency.getDisplayID(),false,new Point(x,y),deficiency.getStatus(),number);
			
			retval.add(marker);
		}
		defmCursor.close();
		
		return retval;
				
	}

	/**
	 * Serialises the unsynced markers of one deficiency as "ID_X_Y_Deleted_UUID;" records. For
	 * example, marker -2 at (10,20), not deleted, with no UUID gives "-2_10_20_0_-1;". No matching
	 * rows give an empty string.
	 */
	public static String getExportString(SQLiteDatabase db, Integer deficiencyID) {
		StringBuilder retval = new StringBuilder();
		
		List<Integer> definciencyIDs = new ArrayList<Integer>();
		definciencyIDs.add(deficiencyID);
		
		// includeDeleted is true so deleted markers are exported with their flag set to 1.
		Cursor markersCursor = TB_DeficiencyMarker.getDeficiencyMarkers(db, definciencyIDs, true, SYNCHRONIZATION_NOT_DONE);
        while (markersCursor.moveToNext()) {
        	Integer markerID = markersCursor.getInt(markersCursor.getColumnIndex(COL_SERVER_ID));
        	Integer x = markersCursor.getInt(markersCursor.getColumnIndex(COL_X));
        	Integer y = markersCursor.getInt(markersCursor.getColumnIndex(COL_Y));
        	Integer uuidStorageID = markersCursor.getInt(markersCursor.getColumnIndex(COL_UUIDSTORAGE_ID));
        	Integer deleted = markersCursor.getInt(markersCursor.getColumnIndex(COL_DELETED));
        	String uuid = null;
        	if (uuidStorageID != null) {
        		uuid= TB_UUIDStorage.getUUID(db, uuidStorageID);
        	}

        	retval.append(String.format("%d_%d_%d_%d_%s;", markerID,x,y,deleted,uuid==null?"-1":uuid));    		    	
        }            			
		markersCursor.close();
		
		return retval.toString();
	}

}
