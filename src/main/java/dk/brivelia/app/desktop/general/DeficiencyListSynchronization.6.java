package dk.brivelia.app.desktop.general;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFieldList;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.database.TB_UUIDStorage;
import dk.brivelia.general.asynctask.SynchronizeBackgroundRunnable;
import dk.brivelia.general.communication.MultipartHttpClient;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeficiencyListSynchronization {
	
	/** Posts locally created field list values of a deficiency list to the server and replaces their local IDs with the IDs returned by the server */
	public static class DeficiencyListNewFieldListsSynchronizeRunnable extends
			SynchronizeBackgroundRunnable {
		
		public static final String JSON_COL_FIELD_LIST_OLD_MOBILE_ID = "mobile_id";
		public static final String JSON_COL_FIELD_LIST_TEXT = "value";
		public static final String JSON_COL_FIELD_LIST_ID = "option_id";
		public static final String JSON_COL_FIELD_LIST_MASTER_VALUE = "master";
		public static final String JSON_COL_FIELD_LIST_MOBILE_ID = "id";
		public static final String JSON_COL_FIELD_LIST_FIELD_ID = "field_id";
		public static final String JSON_COL_FIELD_LIST_SORT_NUMBER = "order_number";
		public static final String JSON_COL_FIELD_LIST_CGI_NUMBER = "cgi_number";
		public static final String JSON_COL_FIELD_LIST_UUID = "uuid";
		
		public static final String JSON_COL_FIELD_LISTS = "options";
		public static final String JSON_COL_DL_DEFINITIONS_TIMESTAMP = "mdf";
		public static final String JSON_COL_DL_DEFINITIONS_OUTDATED = "outdated";
		
		private SQLiteDatabase db;
		private Context context;
		private String server;
		private int deficiencyListID;
		
		public DeficiencyListNewFieldListsSynchronizeRunnable(String server,
				SQLiteDatabase db, Context context, int deficiencyListID) {
			this.server = server;
			this.db = db;
			this.context = context;
			this.deficiencyListID = deficiencyListID;
		}
		
		@Override
		public void run()
		{
			String url = "https://" + server + "/mc";
			
			LinkedHashMap<String, String> postParameters = new LinkedHashMap<String, String>();
			
			
			// Maps field ID to the field's SystemName. The keys form the ID list for the value
			// query, and the SystemName later names the Deficiency column to rewrite.
			LinkedHashMap<Integer, String> fieldIDs = new LinkedHashMap<Integer, String>();
			
			Cursor fieldsCursor = TB_DeficiencyListField.getDeficiencyListFields(db, Integer.valueOf(deficiencyListID), true, null, null, null);
			while (fieldsCursor.moveToNext())
				fieldIDs.put(fieldsCursor.getInt(fieldsCursor.getColumnIndex("ID")), fieldsCursor.getString(fieldsCursor.getColumnIndex("SystemName")));
			String fieldList = SQL.collectionToString(fieldIDs.keySet(), ",");
			
			fieldsCursor.close();
			
			Cursor valuesCursor = TB_DeficiencyListFieldList.getFieldsFieldLists(db, fieldList, 0);
			// The cursor is positioned before the count check, so the loop below can start reading
			// at the first row without another move.
			valuesCursor.moveToFirst();
			
			if (valuesCursor.getCount() == 0)
			{
				valuesCursor.close();
				status = 4;
				return;
			}
			
			// This assumes the list row exists; its DefinitionsTimestamp is sent as "mdf"
			// alongside the new values.
			Cursor deficiencyListCursor = TB_DeficiencyList.getDeficiencyLists(db, String.valueOf(deficiencyListID), 2);
			deficiencyListCursor.moveToFirst();
			String timeStamp = deficiencyListCursor.getString(deficiencyListCursor.getColumnIndex("DefinitionsTimestamp"));
			deficiencyListCursor.close();
			
			postParameters.put("cmd", "mobile.deficiencylist.insert.custom.options");
			postParameters.put("sessionkey", TB_Session.getSessionKey(db));
			postParameters.put("list_id", String.valueOf(deficiencyListID));
			postParameters.put("mdf", timeStamp);
			
			LinkedHashMap<String, Integer> newIDs = new LinkedHashMap<String, Integer>();
			LinkedHashMap<String, String> fieldSystemNames = new LinkedHashMap<String, String>();
			
			// Numbering only restarts when the field ID changes, so all rows of one field must
			// come from the cursor together. Otherwise a field gets numbered twice, and later
			// entries overwrite earlier ones in postParameters, newIDs and fieldSystemNames.
			int currentFieldID = 0;
			int count = 1;
			while (!valuesCursor.isAfterLast())
			{
				int fieldID = valuesCursor.getInt(valuesCursor.getColumnIndex("DeficiencyField_ID"));
				int mobileID = valuesCursor.getInt(valuesCursor.getColumnIndex("ID"));
				
				int uuidStorage_ID = valuesCursor.getInt(valuesCursor.getColumnIndex("UUIDStorage_ID"));
				int masterIndex = valuesCursor.getColumnIndex("MasterValue");
				Integer masterValue = null;
				if (valuesCursor.isNull(masterIndex)==false)
					masterValue = valuesCursor.getInt(masterIndex);
				String targetField = fieldIDs.get(fieldID);
				
				String value = valuesCursor.getString(valuesCursor.getColumnIndex("Text"));
				String uuid = TB_UUIDStorage.getUUID(db, uuidStorage_ID);
				
				// numbering restarts for every field
				if (currentFieldID != fieldID) {
					count = 1;
					currentFieldID = fieldID;
				}
				// For the second value of field 12, the posted names are "12_2", "12_2_uuid",
				// "12_2_id" and, if a master is set, "12_2_master".
				String newXmlID = String.valueOf((Integer) fieldID) + "_" + String.valueOf(count);
				
				postParameters.put(newXmlID, value);
				postParameters.put(newXmlID + "_uuid", uuid);
				postParameters.put(newXmlID + "_id", String.valueOf(mobileID));
				if (masterValue != null)
					postParameters.put(newXmlID + "_master", String.valueOf(masterValue));
				
				// The key here puts the count first, the reverse of the posted names: "2_12" for
				// the example above. It must match the keys of json.getCgiNumberIdsHash(), because
				// the lookup below uses it unchanged.
				newIDs.put(count + "_" + fieldID, mobileID);
				
				fieldSystemNames.put(count + "_" + fieldID, targetField);
				
				valuesCursor.moveToNext();
				count++;
				
			}
			valuesCursor.close();
			
			InputStream inputStream = null;
			
			MultipartHttpClient client = new MultipartHttpClient(url);
			inputStream = client.doPost(postParameters, null);
			if (client.isStatusOK() == false) {
				try {
					// anything but a session error is returned as is; a session error triggers a new login and a retry
					if (BO_ServerComm.httpStatusToServerComm(client.getHttpStatusCode()) != 5){
						status = BO_ServerComm.httpStatusToServerComm(client.getHttpStatusCode());
						Log.e("DeficiencyListSynchronization", "Server request log ID: " + client.getServerRequestCode(inputStream));
						return;
					}
					if (Login_Activity.autoLogin(db, server, context).longValue()==-1L){
						status = 11;
						return;
					}
					else{
						// Because postParameters is a LinkedHashMap, put replaces the old session
						// key in place and keeps every other parameter. A new client is created
						// for the retry.
						postParameters.put("sessionkey", TB_Session.getSessionKey(db));
						client = new MultipartHttpClient(url);
						inputStream = client.doPost(postParameters, null);
						if (client.isStatusOK() == false) {
							status = BO_ServerComm.httpStatusToServerComm(client.getHttpStatusCode());
							return;
						}
					}
					
				}catch (NullPointerException e) {
					e.printStackTrace();
					Log.i("DeficiencyListSynchronization", "HttpResponse was not received");
					status = 1;
					return;
				}
			}

			// This value is provisional; processJSON below overwrites it.
			status = BO_ServerComm.httpStatusToServerComm(client.getHttpStatusCode());
			
			// Inside "options", only these six keys are handled.
			HashMap<String, JsonStreamingProcessor.JsonHierarchy> handledOptionsColumns = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
			handledOptionsColumns.put(JSON_COL_FIELD_LIST_ID, null);
			handledOptionsColumns.put(JSON_COL_FIELD_LIST_OLD_MOBILE_ID, null);
			handledOptionsColumns.put(JSON_COL_FIELD_LIST_FIELD_ID, null);
			handledOptionsColumns.put(JSON_COL_FIELD_LIST_SORT_NUMBER, null);
			handledOptionsColumns.put(JSON_COL_FIELD_LIST_TEXT, null);
			handledOptionsColumns.put(JSON_COL_FIELD_LIST_CGI_NUMBER, null);
			JsonStreamingProcessor.JsonHierarchy optionsHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListFieldList.class, handledOptionsColumns, 7);
			
			
			HashMap<String, JsonStreamingProcessor.JsonHierarchy> handledTopLevelColumns = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
			handledTopLevelColumns.put(JSON_COL_DL_DEFINITIONS_OUTDATED, null);
			handledTopLevelColumns.put(JSON_COL_DL_DEFINITIONS_TIMESTAMP, null);
			handledTopLevelColumns.put(JSON_COL_FIELD_LISTS, optionsHierarchy);
			JsonStreamingProcessor.JsonHierarchy topLevelHierarchy = new JsonStreamingProcessor.JsonHierarchy(handledTopLevelColumns, 7);
			
			// Deleting the UUID rows, rewriting the IDs and updating the timestamp all commit
			// together or not at all. endTransaction in finally rolls everything back on the early
			// return, on the outdated branch and on any exception, because
			// setTransactionSuccessful is reached only at the end of the success path.
			try{
				db.beginTransaction();
				JsonStreamingProcessor json = new JsonStreamingProcessor(context);
				status = json.processJSON(inputStream, topLevelHierarchy, db);
				// Any result other than 2 stops here, and nothing is committed.
				if(status != 2)
					return;
				
				if (json.isOutdated()==false){
					// idList still holds the local IDs. The UUID lookup must run before the rows
					// below are renumbered and have UUIDStorage_ID set to 0, or it would find
					// nothing.
					String idList = SQL.collectionToString(newIDs.values(), ",");
					{
						String uuidStorage_IDs = BO_DeficiencyList.getUUIDs(db, idList, "DeficiencyListFieldList");
						db.delete("UUIDStorage", "_id IN (" + uuidStorage_IDs + ")", null);
					}
					
					// If a sent value has no entry in this hash, intValue() throws. The catch then
					// sets status 1 and the whole transaction is rolled back.
					HashMap<String,Integer> cgiNumbers = json.getCgiNumberIdsHash();
					
					// replace the local IDs with the IDs assigned by the server
					for (Map.Entry<String,Integer> pair : newIDs.entrySet()){
						int col = pair.getValue().intValue();
						int mobileValue = cgiNumbers.get(String.valueOf((String) pair.getKey())).intValue();
						String field = fieldSystemNames.get(pair.getKey());
						
						String sql = "UPDATE DeficiencyListFieldList SET ID = " + mobileValue +
								" , SynchronizationStatus = 1" +
								" , UUIDStorage_ID = 0" + //prevents false updates to this row (UUID is removed)
								" WHERE ID = " + col;
						db.execSQL(sql);
						
						sql = "UPDATE DeficiencyListFieldList SET MasterValue = " + mobileValue +
								" WHERE MasterValue = " + col;
						db.execSQL(sql);
						
						sql = "UPDATE DeficiencyListLocationContainerField SET DeficiencyListFieldList_ID = " + mobileValue +
								" WHERE DeficiencyListFieldList_ID = " + col;
						db.execSQL(sql);
						
						// The column name is the field's SystemName, so a value is only replaced
						// in the column of the field it belongs to.
						sql = "UPDATE Deficiency SET " + field + " = " + mobileValue +
								" WHERE " + field + " = " + col;
						db.execSQL(sql);
					}
					String definitionsTimeStamp = json.getDefinitionsTimeStamp();
					// The stored definitions timestamp is only replaced when the response carried
					// one.
					if (definitionsTimeStamp!=null){
						TB_DeficiencyList dl = new TB_DeficiencyList();
						dl.setValue("ID", deficiencyListID);
						dl.setValue("DefinitionsTimestamp", definitionsTimeStamp);
						dl.doUpdate(db);
					}
					db.setTransactionSuccessful();
				}
				else{
					status = 8;
				}
			}catch(Exception e){
				e.printStackTrace();
				status = 1;
			}finally{
				db.endTransaction();
			}

		}
		
	}
	
	/**
	 * Holds only JSON key names and bundle keys. The numbered key sets start at 0: 30 field list
	 * values, 3 barcodes, 20 booleans, 5 dates and 5 colored lists.
	 */
	public static class DeficiencyListValuesSynchronizeRunnable extends SynchronizeBackgroundRunnable {
	
		public static final String JSON_COL_DEFICIENCYLIST_VALUES_OUTDATED = "outdated";
		
		public static final String JSON_COL_DEFICIENCY_DISPLAY_ID = "DisplayID";
		public static final String JSON_COL_DEFICIENCY_CREATED_BY = "CreatedBy";
		public static final String JSON_COL_DEFICIENCY_CREATED_BY_CONTRACTOR = "CreatedByContractor";
		public static final String JSON_COL_DEFICIENCY_CREATE_DATE = "CreateDate";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCY_ENTERPRISE_ID = "DeficiencyEnterprise_ID";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCY_LIST_ID = "DeficiencyList_ID";
		public static final String JSON_COL_DEFICIENCY_DEADLINE = "Deadline";
		public static final String JSON_COL_DEFICIENCY_DELETED = "Deleted";
		public static final String JSON_COL_DEFICIENCY_CREATION_LEVEL = "CreationLevel";
		public static final String JSON_COL_DEFICIENCY_CURRENT_LEVEL = "CurrentLevel";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_0 = "ValueDeficiencyListFieldList_ID_0";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_1 = "ValueDeficiencyListFieldList_ID_1";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_2 = "ValueDeficiencyListFieldList_ID_2";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_3 = "ValueDeficiencyListFieldList_ID_3";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_4 = "ValueDeficiencyListFieldList_ID_4";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_5 = "ValueDeficiencyListFieldList_ID_5";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_6 = "ValueDeficiencyListFieldList_ID_6";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_7 = "ValueDeficiencyListFieldList_ID_7";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_8 = "ValueDeficiencyListFieldList_ID_8";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_9 = "ValueDeficiencyListFieldList_ID_9";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_10 = "ValueDeficiencyListFieldList_ID_10";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_11 = "ValueDeficiencyListFieldList_ID_11";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_12 = "ValueDeficiencyListFieldList_ID_12";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_13 = "ValueDeficiencyListFieldList_ID_13";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_14 = "ValueDeficiencyListFieldList_ID_14";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_15 = "ValueDeficiencyListFieldList_ID_15";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_16 = "ValueDeficiencyListFieldList_ID_16";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_17 = "ValueDeficiencyListFieldList_ID_17";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_18 = "ValueDeficiencyListFieldList_ID_18";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_19 = "ValueDeficiencyListFieldList_ID_19";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_20 = "ValueDeficiencyListFieldList_ID_20";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_21 = "ValueDeficiencyListFieldList_ID_21";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_22 = "ValueDeficiencyListFieldList_ID_22";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_23 = "ValueDeficiencyListFieldList_ID_23";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_24 = "ValueDeficiencyListFieldList_ID_24";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_25 = "ValueDeficiencyListFieldList_ID_25";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_26 = "ValueDeficiencyListFieldList_ID_26";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_27 = "ValueDeficiencyListFieldList_ID_27";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_28 = "ValueDeficiencyListFieldList_ID_28";
		public static final String JSON_COL_DEFICIENCY_DEFICIENCYLIST_FIELDLIST_ID_29 = "ValueDeficiencyListFieldList_ID_29";
		
		public static final String JSON_COL_DEFICIENCY_BARCODE_0 = "ValueBarcode_0";
		public static final String JSON_COL_DEFICIENCY_BARCODE_1 = "ValueBarcode_1";
		public static final String JSON_COL_DEFICIENCY_BARCODE_2 = "ValueBarcode_2";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_0 = "ValueBoolean_0";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_1 = "ValueBoolean_1";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_2 = "ValueBoolean_2";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_3 = "ValueBoolean_3";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_4 = "ValueBoolean_4";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_5 = "ValueBoolean_5";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_6 = "ValueBoolean_6";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_7 = "ValueBoolean_7";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_8 = "ValueBoolean_8";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_9 = "ValueBoolean_9";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_10 = "ValueBoolean_10";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_11 = "ValueBoolean_11";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_12 = "ValueBoolean_12";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_13 = "ValueBoolean_13";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_14 = "ValueBoolean_14";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_15 = "ValueBoolean_15";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_16 = "ValueBoolean_16";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_17 = "ValueBoolean_17";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_18 = "ValueBoolean_18";
		public static final String JSON_COL_DEFICIENCY_BOOLEAN_19 = "ValueBoolean_19";
		public static final String JSON_COL_DEFICIENCY_DATE_0 = "ValueDate_0";
		public static final String JSON_COL_DEFICIENCY_DATE_1 = "ValueDate_1";
		public static final String JSON_COL_DEFICIENCY_DATE_2 = "ValueDate_2";
		public static final String JSON_COL_DEFICIENCY_DATE_3 = "ValueDate_3";
		public static final String JSON_COL_DEFICIENCY_DATE_4 = "ValueDate_4";
	
		
		public static final String JSON_COL_DEFICIENCY_FILE_TABLE = "DeficiencyFile_table";
		public static final String JSON_COL_DEFICIENCY_FILE_ID = "ID";
		public static final String JSON_COL_DEFICIENCY_FILE_DEFICIENCY_ID = "Deficiency_ID";
		public static final String JSON_COL_DEFICIENCY_FILE_FILETYPE = "FileType";
		public static final String JSON_COL_DEFICIENCY_FILE_EXTENSION = "Extension";
		public static final String JSON_COL_DEFICIENCY_FILE_LL = "LatitudeLongitude";
		public static final String JSON_COL_DEFICIENCY_FILE_FILES_ID = "Files_ID";
		public static final String JSON_COL_DEFICIENCY_FILE_DELETED = "Deleted";
	
		public static final String JSON_COL_DEFICIENCY_CONTRACTORS_GROUP_ID = "Level2Group_ID";
		public static final String JSON_COL_DEFICIENCY_CAPITALISATION = "Capitalisation";
		public static final String JSON_COL_COLORED_LIST_0 = "ValueColoredList_ID_0";
		public static final String JSON_COL_COLORED_LIST_1 = "ValueColoredList_ID_1";
		public static final String JSON_COL_COLORED_LIST_2 = "ValueColoredList_ID_2";
		public static final String JSON_COL_COLORED_LIST_3 = "ValueColoredList_ID_3";
		public static final String JSON_COL_COLORED_LIST_4 = "ValueColoredList_ID_4";
		
		public static final String JSON_COL_DEFICIENCIES_ORIGINAL_COUNT = "DeficiencyOriginalCount";
		
		public static final String BUNDLE_VALUES_OBJECT_COUNT = "object_count";
		public static final String BUNDLE_VALUES_PROCESSED_COUNT = "processed_count";
		
	}
	
	
	

}
