package dk.brivelia.app.desktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.entity.DeficiencyListFieldData;
import dk.brivelia.app.desktop.entity.DeficiencyListFieldDataHash;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Table linking a location container to the field list values that describe it
 * 
 */
public class TB_DeficiencyListLocationContainerField extends SQL {
	private static final String TAG = "TB_DeficiencyListLocationContainerField";

	
	public static final String TABLENAME                              = "DeficiencyListLocationContainerField";
	public static final String COL_ID                                 = "_id";
	public static final String COL_SERVER_ID                          = "ID";
	
	public static final String COL_DEFICIENCY_LIST_LOCATION_CONTAINER_ID    = "DeficiencyListLocationContainer_ID";
	public static final String COL_DEFICIENCY_LIST_FIELD_LIST_ID      = "DeficiencyListFieldList_ID";
	public static final String COL_RECEIVED                           = "Received";
	
	public TB_DeficiencyListLocationContainerField() {
		super(TABLENAME, COL_SERVER_ID);
		
		createColumn(COL_ID,                                 1, null, false, false);
		createColumn(COL_SERVER_ID,                          1, null, true,  true);		
		createColumn(COL_DEFICIENCY_LIST_LOCATION_CONTAINER_ID,    1, null, false, true);
		createColumn(COL_DEFICIENCY_LIST_FIELD_LIST_ID,      1, null, false, true);
		createColumn(COL_RECEIVED,                           5, null, false, false);
	}


	@Override
	public void doCreate ( SQLiteDatabase db ) {
		Log.i(TAG, "doCreate");
		
		super.doCreate( db );
		
		String createTable = "CREATE TABLE " + TABLENAME + "("
		+ 	COL_ID                                  + " INTEGER PRIMARY KEY AUTOINCREMENT," 	
		+ 	COL_SERVER_ID                           + " INTEGER," 		
		+ 	COL_DEFICIENCY_LIST_LOCATION_CONTAINER_ID     + " INTEGER," 				
		+ 	COL_DEFICIENCY_LIST_FIELD_LIST_ID   	+ " INTEGER," 
		+ 	COL_RECEIVED                            + " INTEGER" 							
						
		+ ");";					
		db.execSQL(createTable);
	}


	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability progs, int oldVersionNumber, int newVersionNumber, String tableName) {
		Log.i(TAG, "doUpgrade");
		
		super.doUpgrade(db, progs, oldVersionNumber, newVersionNumber, tableName);
	}
	
   	
	/**
	 * Takes a DeficiencyListFieldDataHash and attempts to find a location container whose fields match all the values
	 * @param db The database to search
	 * @param fieldHash The map of DeficiencyListFieldData that the values are extracted from
	 * @param deficiencyListID The ID of the deficiency list that the hash is from
	 * @return A location_container_id if the deficiency in question shares all the same fields as another in the table
	 * 			null if no match can be found
	 */
	public static Integer getLocationContainerID(SQLiteDatabase db, DeficiencyListFieldDataHash fieldHash, Integer deficiencyListID) {
		Integer locationContainerID = null;
		

		try {
			Iterator<Map.Entry<Integer, DeficiencyListFieldData>> iterator = fieldHash.entrySet().iterator();
			// keys is advanced once per entry so that fieldID belongs to the current entry. The
			// two iterators must stay in step over the same map.
			Iterator<Integer> keys = fieldHash.keySet().iterator();
			final List<Integer> fieldID_List = new ArrayList<Integer>();
			
			// Collects the field list IDs of those non-system list fields in the hash that are
			// configured as location fields of this deficiency list.
			while(iterator.hasNext())
			{
			    Map.Entry<Integer, DeficiencyListFieldData> entry = iterator.next();
			    Integer fieldID = keys.next();
			    
			    DeficiencyListFieldData deficiencyListFieldData = entry.getValue();
			    
			    
			    // only list fields (data types 5 and 8) can be location fields
			    if(deficiencyListFieldData != null && 
			    		(deficiencyListFieldData.getField().getDataType() == 5 ||
			    		 deficiencyListFieldData.getField().getDataType() == 8))
			    {
			    	// don't use system lists to match when find the appropriate id for a location_container
			    	boolean isLocationField = TB_DeficiencyListLocationField.isLocationField(db, deficiencyListID, fieldID);
			    	
			    	if( deficiencyListFieldData.getField().isSystem() == false 
			    			&& isLocationField )
			    	{
			    		try {
				    		int fieldListValue;
				    		
				    		// Null or non-positive field list IDs are skipped, so such a field
				    		// does not narrow the match.
				    		if(deficiencyListFieldData.getFieldListID() != null && deficiencyListFieldData.getFieldListID() > 0)
				    		{
				    			// query to match on value in hash
				    			fieldListValue = deficiencyListFieldData.getFieldListID();				    					    			
				    			
				    			fieldID_List.add(fieldListValue);				    			
				    		}
			    		} catch(NumberFormatException e) {
			    			e.printStackTrace();
			    		}		    		
			    	}			    	
			    }			
			}
			
			// Without any usable location value there is nothing to match on, so null is returned
			// without querying.
			if(fieldID_List.size() == 0) {
				return null;
			}

			// The inner query keeps only containers with exactly as many rows as there are
			// collected values. The outer part then requires all of those values to be present.
			// Example: values 12 and 40 match a container whose rows hold exactly 12 and 40, but
			// not one holding 12, 40 and 55.
			String sql = 
				"SELECT " + COL_DEFICIENCY_LIST_LOCATION_CONTAINER_ID + " FROM " + TABLENAME 
				+ " WHERE " + COL_DEFICIENCY_LIST_LOCATION_CONTAINER_ID + " IN ("
				+ "  SELECT " + COL_DEFICIENCY_LIST_LOCATION_CONTAINER_ID + " FROM " + TABLENAME 
				+ " GROUP BY " + COL_DEFICIENCY_LIST_LOCATION_CONTAINER_ID 
				+ " HAVING COUNT(*) = " + fieldID_List.size() + " )"
				
				+ "  AND " + COL_DEFICIENCY_LIST_FIELD_LIST_ID + " IN ( " + SQL.collectionToString(fieldID_List, ",") + " ) " + 
				" GROUP BY " + COL_DEFICIENCY_LIST_LOCATION_CONTAINER_ID + 
				" HAVING COUNT(*) = " + fieldID_List.size();
			
			Cursor result = db.rawQuery(sql, null);
			
			// Only the first row is read. There is no ORDER BY, so which container is chosen when
			// several match is not defined.
			if(result.moveToFirst()) {
				locationContainerID = result.getInt(result.getColumnIndex(COL_DEFICIENCY_LIST_LOCATION_CONTAINER_ID));
			}

			result.close();
			
		} catch(IndexOutOfBoundsException e1) {
			e1.printStackTrace();
		} catch(Exception e2) {
			e2.printStackTrace();
		}
		
		return locationContainerID;
	}
}
