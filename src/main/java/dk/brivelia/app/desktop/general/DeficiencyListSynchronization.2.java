package dk.brivelia.app.desktop.general;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilter;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilterItem;
import dk.brivelia.app.desktop.database.TB_DeficiencyPost;
import dk.brivelia.app.desktop.database.TB_File;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.database.TB_UUIDStorage;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyListField;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilterItem;
import dk.brivelia.general.asynctask.SynchronizeBackgroundRunnable;
import dk.brivelia.general.communication.GetHttpClient;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Groups background runnables that synchronize deficiency list data with the server's "/mc"
 * endpoint. Each one reports its outcome through the inherited status field instead of throwing.
 */
public class DeficiencyListSynchronization {

	
	/**
	 * Sends one deficiency list filter with its items to the server, then stores the filter and
	 * filter item rows from the response in a single database transaction.
	 */
	@SuppressWarnings("unchecked")
	public static class DeficiencyListFilterSynchronizeRunnable extends
	SynchronizeBackgroundRunnable {

		/**
		 * Filter items are keyed by field ID. A field with no entry, or with an empty list, adds
		 * no "fid_" parameter to the request.
		 */
		private HashMap<Integer, List<DeficiencyListFilterItem>> filterItems;
		private DeficiencyListFilter filter;
		private List<DeficiencyListField> fields;
		
		private String server;
		private SQLiteDatabase db;
		private Context context;
		private int deficiencyListID;

		public static final String JSON_COL_DEFICIENCY_LIST_ID = "list_id"; 
		public static final String JSON_COL_FILTER_ID = "filter_id"; 
		public static final String JSON_COL_FILTER_NAME = "name"; 
		/**
		 * The per-field parameter name is this prefix followed by the field ID, e.g. field 12 is
		 * sent as "fid_12".
		 */
		public static final String JSON_COL_FIELD_PREFIX = "fid_";
		
		public DeficiencyListFilterSynchronizeRunnable(String server,
				SQLiteDatabase db, Context context, int deficiencyListID, DeficiencyListFilter filter,
				List<DeficiencyListField> fields, HashMap<Integer, List<DeficiencyListFilterItem>> filterItems) {
			super();
			this.server = server;
			this.db = db;
			this.context = context;
			this.filter = filter;
			this.fields = fields;
			this.filterItems = filterItems;
			this.deficiencyListID = deficiencyListID;
		}

		@Override
		public void run() {
			// Every command goes to this same endpoint, and the "cmd" parameter selects the
			// operation.
			String url = "https://" + server + "/mc";

			// Pack input
			LinkedHashMap<String, String> postData = new LinkedHashMap<String, String>();
			postData.put("cmd",
					"mobile.deficiencylist.filter.update");
			postData.put("sessionkey", TB_Session.getSessionKey(db));
						
			postData.put(JSON_COL_DEFICIENCY_LIST_ID, String.valueOf(deficiencyListID));			
			postData.put(JSON_COL_FILTER_NAME, filter.getName());
			// A filter whose ID is 0 or less is sent without filter_id.
			if(filter.getID()>0){
				postData.put(JSON_COL_FILTER_ID, String.valueOf(filter.getID()));
			}
			
			// Filter items 
			for(DeficiencyListField f : fields){
				
				List<String> fieldFilters = new LinkedList<String>();
				// The list representation takes precedence over the data type: when it is set,
				// only each item's operator is sent, even for data types 0 and 1.
				boolean hasListUIRepresentation = f.hasListUIRepresentation();
				// Data types 0 and 1 are sent as plain text
				boolean isText = (f.getDataType() == 1 || f.getDataType() == 0) ? true : false;
				if(filterItems.containsKey(f.getID())){
					
					// Build list of string representation of filter items
					for(DeficiencyListFilterItem item : filterItems.get(f.getID())){
						
						if(hasListUIRepresentation){
							// List representation
							fieldFilters.add(String.valueOf(item.getOperator()));
						}
						else if(isText){
							// Plain textual representation
							fieldFilters.add(item.getValue());
						}
						else{
							// Other representation 
							fieldFilters.add(item.toCgiString());							
						}
						
					}
					
					// Add filter representation for the field if 
					// one or more items exists
					if(fieldFilters.size()>0){
						// All items of one field travel as one value joined with ",", e.g. text
						// items "a" and "b" on field 12 become fid_12 carrying "a" and "b" joined
						// by the separator.
						postData.put(JSON_COL_FIELD_PREFIX + f.getID(), SQL.collectionToString(fieldFilters, ","));
					}
				}
				
							
			}
			
			GetHttpClient client = new GetHttpClient();
			client.get(url, postData);
			InputStream inputStream = client.getContentStream();

			// Any non-OK status other than 5 ends the run with the mapped status and logs the
			// server request ID. No JSON is parsed on that path and the database is not touched.
			if (!client.statusOk()) {
				// 5: authentication required
				if (BO_ServerComm.httpStatusToServerComm(client
						.getStatusCode()) != 5) {
					status = BO_ServerComm.httpStatusToServerComm(client
							.getStatusCode());
					Log.e("DeficiencyListSynchronization", "Server request log ID: "
							+ client.getServerRequestCode(inputStream));
					return;
				} else {
					// An attempt to an authentication has been made
					if (Login_Activity.autoLogin(db, server, context) == -1l) {
						// Authentication has failed
						status = 11;
						return;
					}
					// Update session key
					postData.put("sessionkey",
							TB_Session.getSessionKey(db));

					// Try again
					client = new GetHttpClient();
					client.get(url, postData);
					inputStream = client.getContentStream();
					if (!client.statusOk()) {
						status = BO_ServerComm.httpStatusToServerComm(client
								.getStatusCode());
						return;
					}
				}
			}
							
			// Retrieve JSON
			
			// All fields in the table has been added to the fields HashMap in order 
			// to instruct the JSON processor to store the values into the database.
			HashMap<String, JsonStreamingProcessor.JsonHierarchy> tableFieldsDeficiencyListFilter = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
			// The keys name the columns to store, and a null value marks a plain column with no
			// nested hierarchy.
			tableFieldsDeficiencyListFilter
					.put("ID", null);
			tableFieldsDeficiencyListFilter.put(
					"DeficiencyList_ID", null);
			tableFieldsDeficiencyListFilter
					.put("Name", null);
			tableFieldsDeficiencyListFilter.put(
					"Deleted", null);
			tableFieldsDeficiencyListFilter.put(
					"Type", null);
			JsonStreamingProcessor.JsonHierarchy hierarchyDeficiencyListFilter = new JsonStreamingProcessor.JsonHierarchy(
					TB_DeficiencyListFilter.class, tableFieldsDeficiencyListFilter,
					24);
			
			HashMap<String, JsonStreamingProcessor.JsonHierarchy> tableFieldsDeficiencyListFilterItem = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
			tableFieldsDeficiencyListFilterItem
					.put("ID", null);
			tableFieldsDeficiencyListFilterItem.put(
					"DeficiencyListFilter_ID", null);
			tableFieldsDeficiencyListFilterItem
					.put("DeficiencyListField_ID", null);
			tableFieldsDeficiencyListFilterItem.put(
					"DeficiencyListFieldDatatype", null);
			tableFieldsDeficiencyListFilterItem
					.put("Operator", null);
			tableFieldsDeficiencyListFilterItem.put(
					"Value", null);
			JsonStreamingProcessor.JsonHierarchy hierarchyDeficiencyListFilterItem = new JsonStreamingProcessor.JsonHierarchy(
					TB_DeficiencyListFilterItem.class, tableFieldsDeficiencyListFilterItem,
					24);
						
			HashMap<String, JsonStreamingProcessor.JsonHierarchy> allJsonElementsDeficiencyListRelatedUpdate = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
			allJsonElementsDeficiencyListRelatedUpdate.put(
					"dl_filter_table", hierarchyDeficiencyListFilter);
			allJsonElementsDeficiencyListRelatedUpdate.put(
					"dl_filter_item_table", hierarchyDeficiencyListFilterItem);
			// At the top level, the response sections "dl_filter_table" and "dl_filter_item_table"
			// are mapped to their two tables.
			JsonStreamingProcessor.JsonHierarchy jsonHierarchy = new JsonStreamingProcessor.JsonHierarchy(
					allJsonElementsDeficiencyListRelatedUpdate,
					24);
			// Parsing and storing share one transaction. Unless processJSON returns 2,
			// endTransaction rolls back every row written so far.
			try {

				// Begin transaction of the database
				db.beginTransaction();

				// Parse JSON and save to database
				JsonStreamingProcessor jsonProcessor = new JsonStreamingProcessor(context);
				status = jsonProcessor.processJSON(inputStream, jsonHierarchy,
						db);
				// 2: success
				if (status == 2) {
					db.setTransactionSuccessful();
				}

			} catch (Exception e) {
				e.printStackTrace();
				status = 1;
			} finally {
				db.endTransaction();
			}
					
		}

	}

	/**
	 * Sends a message post for a deficiency and stores the posts and counters that come back. When
	 * that succeeds, it deletes the locally stored temporary post.
	 */
	@SuppressWarnings("unchecked")
	public static class DeficiencyListPostMessageSynchronizeRunnable extends
	SynchronizeBackgroundRunnable {

		private Deficiency deficiency;
		private String message;
		/**
		 * postID names the local temporary post row that is removed on success. uuid is looked up
		 * through TB_UUIDStorage to fill the request's uuid parameter.
		 */
		private Integer postID, uuid;
		
		private String server;
		private SQLiteDatabase db;
		private Context context;
		
		public static final String JSON_COL_FIELD_DEFICIENCY_ID = "deficiency_id";
		public static final String JSON_COL_FIELD_MESSAGE = "message"; 
		public static final String JSON_COL_FIELD_UUID = "uuid"; 
		
		public DeficiencyListPostMessageSynchronizeRunnable(String server,
				SQLiteDatabase db, Context context, Integer postID, Deficiency deficiency, Integer uuid, String message) {
			super();
			this.server = server;
			this.db = db;
			this.context = context;
			this.postID = postID;
			this.deficiency = deficiency;
			this.uuid = uuid;
			this.message = message;
		}

		@Override
		public void run() {
			String url = "https://" + server + "/mc";

			// Pack input
			LinkedHashMap<String, String> postData = new LinkedHashMap<String, String>();
			postData.put("cmd",
					"mobile.deficiencylist.post.message");
			postData.put("sessionkey",
					TB_Session.getSessionKey(db));
			postData.put(JSON_COL_FIELD_DEFICIENCY_ID,
					String.valueOf(deficiency.getID()));
			postData.put(JSON_COL_FIELD_MESSAGE,
					message);
			postData.put(JSON_COL_FIELD_UUID, TB_UUIDStorage.getUUID(
					db, uuid));
			// mdf carries the deficiency's stored post timestamp, or an empty value when none is
			// stored.
			String deficiencyTS = deficiency.getPostTimestamp();
			postData.put("mdf", 
					deficiencyTS==null || 
					deficiencyTS=="" ? 
							"" : 
								deficiencyTS);
			
			GetHttpClient client = new GetHttpClient();
			client.get(url, postData);
			InputStream inputStream = client.getContentStream();

			if (!client.statusOk()) {
				// 5: authentication required
				if (BO_ServerComm.httpStatusToServerComm(client
						.getStatusCode()) != 5) {
					status = BO_ServerComm.httpStatusToServerComm(client
							.getStatusCode());
					Log.e("DeficiencyListSynchronization", "Server request log ID: "
							+ client.getServerRequestCode(inputStream));
					return;
				} else {
					// An attempt to an authentication has been made
					if (Login_Activity.autoLogin(db, server, context) == -1l) {
						// Authentication has failed
						status = 11;
						return;
					}
					// Update session key
					postData.put("sessionkey",
							TB_Session.getSessionKey(db));

					// Try again
					client = new GetHttpClient();
					client.get(url, postData);
					inputStream = client.getContentStream();
					if (!client.statusOk()) {
						status = BO_ServerComm.httpStatusToServerComm(client
								.getStatusCode());
						return;
					}
				}
			}
							
			// Retrieve JSON
			
			// All fields in the table has been added to the fields HashMap in order 
			// to instruct the JSON processor to store the values into the database.
			HashMap<String, JsonStreamingProcessor.JsonHierarchy> tableFieldsDeficiencyListPost = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
			// The column names are shared with DeficiencyListGetPostsSynchronizeRunnable, so every
			// post response is parsed with the same keys.
			tableFieldsDeficiencyListPost
					.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_ID, null);
			tableFieldsDeficiencyListPost.put(
					DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_DEFICIENCY_ID, null);
			tableFieldsDeficiencyListPost.put(
					DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_DATE, null);
			tableFieldsDeficiencyListPost.put(
					DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_MESSAGE, null);
			tableFieldsDeficiencyListPost.put(
					DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_FILES_ID, null);
			tableFieldsDeficiencyListPost.put(
					DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_FILE_TYPE, null);
			tableFieldsDeficiencyListPost.put(
					DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_FILES_EXTENSION, null);
			tableFieldsDeficiencyListPost.put(
					DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_FILES_NAME, null);
			tableFieldsDeficiencyListPost.put(
					DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_USER_NAME, null);
			tableFieldsDeficiencyListPost.put(
					DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_COMPANY_NAME, null);
			JsonStreamingProcessor.JsonHierarchy hierarchyDeficiencyListPost = new JsonStreamingProcessor.JsonHierarchy(
					TB_DeficiencyPost.class, tableFieldsDeficiencyListPost,
					19);
			
			// All fields in the table has been added to the fields HashMap in order 
			// to instruct the JSON processor to store the values into the database.
			HashMap<String, JsonStreamingProcessor.JsonHierarchy> tableFieldsDeficiencyListPostCounterTS = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
			tableFieldsDeficiencyListPostCounterTS.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_TIMESTAMP, null);
			tableFieldsDeficiencyListPostCounterTS.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_NEWEST_DATE, null);			
			tableFieldsDeficiencyListPostCounterTS.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_COUNTER, null);						
			tableFieldsDeficiencyListPostCounterTS.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_THREADS_COUNT, null);						
			// The top level holds four counter values plus a nested DeficiencyPost table that is
			// stored through TB_DeficiencyPost.
			tableFieldsDeficiencyListPostCounterTS.put(
					DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_TABLE, hierarchyDeficiencyListPost);						
			JsonStreamingProcessor.JsonHierarchy hierarchyPost = new JsonStreamingProcessor.JsonHierarchy(
					tableFieldsDeficiencyListPostCounterTS,
					19);
			try {

				// Begin transaction of the database
				db.beginTransaction();
				
				// Parse JSON and save to database
				HashMap<String, Object> outputValues = new HashMap<String, Object>();
				// outputValues collects the top-level values so they can be read back after
				// parsing.
				JsonStreamingProcessor jsonProcessor = new JsonStreamingProcessor(context, outputValues);
				status = jsonProcessor.processJSON(inputStream, hierarchyPost,
						db);
				// 2: success
				if (status == 2) {
					
					// Update deficiency attributes with data received in current synchronization
					String newestSyncTimestamp = String.valueOf(outputValues.get(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_TIMESTAMP));
					String postNewestDate = String.valueOf(outputValues.get(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_NEWEST_DATE));
					// The casts expect Integer values for these keys. A missing key yields null
					// rather than failing here.
					Integer postCounter = (Integer)outputValues.get(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_COUNTER);					
					Integer threadsCount = (Integer)outputValues.get(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_THREADS_COUNT);					
					// The counter update and the temporary post deletion happen inside the same
					// transaction as the parsed posts, so all of these changes are kept or none
					// are.
					TB_Deficiency.updatePostData(db, deficiency.getID(), newestSyncTimestamp, postNewestDate, postCounter, threadsCount);
					
					// Delete temp. stored data
					TB_DeficiencyPost.deletePost(db, postID);
					db.setTransactionSuccessful();
				}

			} catch (Exception e) {
				e.printStackTrace();
				status = 1;
			} finally {
				db.endTransaction();
			}
					
		}

	}

	/**
	 * Uploads a file as a deficiency post through a multipart request and stores the post data
	 * from the response. It then moves the local file row from the temporary ID to the server's
	 * file ID.
	 */
	@SuppressWarnings("unchecked")
	public static class DeficiencyListPostFileSynchronizeRunnable extends
	SynchronizeBackgroundRunnable {

		private Deficiency deficiency;
		private String fileUrl;
		private Integer postID, uuid, fileID;
		
		private String server;
		private SQLiteDatabase db;
		private Context context;
		
		public static final String JSON_COL_FIELD_DEFICIENCY_ID = "deficiency_id";
		public static final String JSON_COL_FIELD_FILE = "file_to_upload"; 
		public static final String JSON_COL_FIELD_UUID = "uuid"; 
		
		public DeficiencyListPostFileSynchronizeRunnable(String server,
				SQLiteDatabase db, Context context, Integer postID, Deficiency deficiency, Integer uuid, String fileUrl, Integer fileID) {
			super();
			this.server = server;
			this.db = db;
			this.context = context;
			this.postID = postID;
			this.deficiency = deficiency;
			this.fileID = fileID;
			this.uuid = uuid;
			this.fileUrl = fileUrl;
		}

		@Override
		public void run() {
			String url = "https://" + server + "/mc";

			// Pack input
			Map<String, Object> postData = new HashMap<String, Object>();
			postData.put("cmd",
					"mobile.deficiencylist.post.file");
			postData.put("sessionkey",
					TB_Session.getSessionKey(db));
			postData.put(JSON_COL_FIELD_DEFICIENCY_ID,
					String.valueOf(deficiency.getID()));
			postData.put(JSON_COL_FIELD_UUID, TB_UUIDStorage.getUUID(
					db, uuid));
			String deficiencyTS = deficiency.getPostTimestamp();
			postData.put("mdf", 
					deficiencyTS==null || 
					deficiencyTS=="" ? 
							"" : 
								deficiencyTS);
			
			// Add file
			File file = new File(fileUrl);
			// A missing file does not stop the run. The request is sent without file_to_upload.
			if (file.exists()){
				postData.put(JSON_COL_FIELD_FILE, file);
			}
			
			// The status checked below comes from this call, and the returned stream is read only
			// when that status is 7.
			InputStream inputStream = makeMultipartRequest(db, server, context, url, postData);
									
			try {

				db.beginTransaction();
				
				// Parse JSON and save to database
				HashMap<String, Object> outputValues = new HashMap<String, Object>();
				JsonStreamingProcessor jsonProcessor = new JsonStreamingProcessor(context, outputValues);

				// Status 7 is the result of a completed upload request
				if (status == 7) {

					// All fields in the table has been added to the fields HashMap in order 
					// to instruct the JSON processor to store the values into the database.
					HashMap<String, JsonStreamingProcessor.JsonHierarchy> tableFieldsDeficiencyListPost = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
					tableFieldsDeficiencyListPost
							.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_ID, null);
					tableFieldsDeficiencyListPost.put(
							DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_DEFICIENCY_ID, null);
					tableFieldsDeficiencyListPost.put(
							DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_DATE, null);
					tableFieldsDeficiencyListPost.put(
							DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_MESSAGE, null);
					tableFieldsDeficiencyListPost.put(
							DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_FILES_ID, null);
					tableFieldsDeficiencyListPost.put(
							DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_FILE_TYPE, null);
					tableFieldsDeficiencyListPost.put(
							DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_FILES_EXTENSION, null);
					tableFieldsDeficiencyListPost.put(
							DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_FILES_NAME, null);
					tableFieldsDeficiencyListPost.put(
							DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_USER_NAME, null);
					tableFieldsDeficiencyListPost.put(
							DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_COMPANY_NAME, null);
					JsonStreamingProcessor.JsonHierarchy hierarchyDeficiencyListPost = new JsonStreamingProcessor.JsonHierarchy(
							TB_DeficiencyPost.class, tableFieldsDeficiencyListPost,
							19);
					
					// All fields in the table has been added to the fields HashMap in order 
					// to instruct the JSON processor to store the values into the database.
					HashMap<String, JsonStreamingProcessor.JsonHierarchy> tableFieldsDeficiencyListPostCounterTS = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
					tableFieldsDeficiencyListPostCounterTS.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_TIMESTAMP, null);
					tableFieldsDeficiencyListPostCounterTS.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_NEWEST_DATE, null);			
					tableFieldsDeficiencyListPostCounterTS.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_COUNTER, null);						
					tableFieldsDeficiencyListPostCounterTS.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_THREADS_COUNT, null);						
					tableFieldsDeficiencyListPostCounterTS.put(
							DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_TABLE, hierarchyDeficiencyListPost);						
					JsonStreamingProcessor.JsonHierarchy hierarchyPost = new JsonStreamingProcessor.JsonHierarchy(
							tableFieldsDeficiencyListPostCounterTS,
							19);
						
					status = jsonProcessor.processJSON(inputStream, hierarchyPost,
							db);

					// Update deficiency attributes with data received in current synchronization
					String newestSyncTimestamp = String.valueOf(outputValues.get(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_TIMESTAMP));
					String postNewestDate = String.valueOf(outputValues.get(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_NEWEST_DATE));
					Integer postCounter = (Integer)outputValues.get(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_COUNTER);					
					// Files_ID from the response becomes the new server ID of the file row that
					// was stored under the temporary fileID.
					Integer newestFileID = (Integer)outputValues.get(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_FILES_ID);					
					Integer threadsCount = (Integer)outputValues.get(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_THREADS_COUNT);					
					TB_Deficiency.updatePostData(db, deficiency.getID(), newestSyncTimestamp, postNewestDate, postCounter, threadsCount);
										
					// Delete temp. stored data
					TB_DeficiencyPost.deletePost(db, postID);
					// Update File ID after synchronization
					String sql = "UPDATE " + TB_File.TABLENAME + " SET " + TB_File.COL_SERVER_ID 
							+ " = " + newestFileID  + " WHERE " + TB_File.COL_SERVER_ID 
							+ " = " + fileID;
					// This runs inside the same transaction, so the ID rewrite is kept only
					// together with the stored posts and the deleted temporary post.
					db.execSQL(sql);

					// Mark current transaction as successful 
					db.setTransactionSuccessful();
				}

			} catch (Exception e) {
				e.printStackTrace();
				status = 1;
			} finally {
				db.endTransaction();
			}
					
		}

	}
	

	/**
	 * Fetches the posts of one deficiency, sending its stored post timestamp as mdf. It stores the
	 * returned posts and updates the deficiency's timestamp and counters.
	 */
	@SuppressWarnings("unchecked")
	public static class DeficiencyListGetPostsSynchronizeRunnable extends
	SynchronizeBackgroundRunnable {

		private Deficiency deficiency;
		
		private String server;
		private SQLiteDatabase db;
		private Context context;
		
		private static final String TAG = "DeficiencyListGetPostsSynchronizeRunnable";
		
		/**
		 * These JSON keys are shared by all three post runnables, so renaming one changes how
		 * every post response is parsed.
		 */
		public static final String JSON_COL_DL_POST_TABLE = "DeficiencyPost";
		public static final String JSON_COL_DL_POST_ID = "ID";
		public static final String JSON_COL_DL_POST_DEFICIENCY_ID = "Deficiency_ID";
		public static final String JSON_COL_DL_POST_DATE = "Date";
		public static final String JSON_COL_DL_POST_MESSAGE = "Message";
		public static final String JSON_COL_DL_POST_FILES_ID = "Files_ID";
		public static final String JSON_COL_DL_POST_FILE_TYPE = "FileType";
		public static final String JSON_COL_DL_POST_FILES_EXTENSION = "Files_Extension";
		public static final String JSON_COL_DL_POST_FILES_NAME = "Files_Name";
		public static final String JSON_COL_DL_POST_USER_NAME = "User";				
		public static final String JSON_COL_DL_POST_COMPANY_NAME = "Company";
		public static final String JSON_COL_DL_POST_TIMESTAMP = "MaxTS"; 
		public static final String JSON_COL_DL_POST_NEWEST_DATE = "PostNewestDate"; 
		public static final String JSON_COL_DL_POST_COUNTER = "PostCounter";	
		public static final String JSON_COL_DL_POST_THREADS_COUNT = "ThreadsCount";	
				
		/**
		 * Class constructor
		 * @param server
		 * @param db
		 * @param context
		 * @param deficiency
		 */
		public DeficiencyListGetPostsSynchronizeRunnable(String server,
				SQLiteDatabase db, Context context, Deficiency deficiency) {
			super();
			this.server = server;
			this.db = db;
			this.context = context;
			this.deficiency = deficiency;
		}

		@Override
		public void run() {
			String url = "https://" + server + "/mc";
			// The key is read once here. After a re-login the new key is written into postData,
			// and this local keeps the old value.
			String sessionKey = TB_Session.getSessionKey(db);
			String deficiencyTS = deficiency.getPostTimestamp();
			
			// Pack input
			LinkedHashMap<String, String> postData = new LinkedHashMap<String, String>();
			postData.put("cmd",
					"mobile.deficiencylist.get.posts");
			postData.put("sessionkey",
					sessionKey);
			postData.put(
					"deficiency_id",
					String.valueOf(deficiency
							.getID()));
			postData.put("mdf", 
					deficiencyTS==null || 
					deficiencyTS=="" ? 
							"" : 
						deficiencyTS);

			GetHttpClient client = new GetHttpClient();
			client.get(url, postData);
			
			// JSON 
			InputStream inputStream = client.getContentStream();
			
			// Update session key in the database
			// if authentication is required
			if (!client.statusOk()) {
				// 5: authentication required
				if (BO_ServerComm.httpStatusToServerComm(client
						.getStatusCode()) != 5) {
					status = BO_ServerComm.httpStatusToServerComm(client
							.getStatusCode());
					Log.e(TAG, "Server request log ID: " + client.getServerRequestCode(inputStream));
					return;
				} else {
					// An attempt to an authentication has been made
					if (Login_Activity.autoLogin(db, server, context) == -1l) {
						// Authentication has failed
						status = 11;
						return;
					}
					// Update session key
					postData.put("sessionkey",
							TB_Session.getSessionKey(db));

					// Try again
					client = new GetHttpClient();
					client.get(url, postData);
					inputStream = client.getContentStream();
					if (!client.statusOk()) {
						status = BO_ServerComm.httpStatusToServerComm(client
								.getStatusCode());
						return;
					}
				}
			}
			
			// Retrieve JSON
			
			// All fields in the table has been added to the fields HashMap in order 
			// to instruct the JSON processor to store the values into the database.
			HashMap<String, JsonStreamingProcessor.JsonHierarchy> postsFieldsTableFields = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
			postsFieldsTableFields
					.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_ID,
							null);
			postsFieldsTableFields
					.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_DEFICIENCY_ID,
							null);
			postsFieldsTableFields
					.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_DATE,
							null);
			postsFieldsTableFields.put(
					DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_MESSAGE,
					null);
			postsFieldsTableFields.put(
					DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_FILES_ID,
					null);
			postsFieldsTableFields
					.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_FILE_TYPE,
									null);
			postsFieldsTableFields
					.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_FILES_EXTENSION,
							null);
			postsFieldsTableFields
					.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_FILES_NAME,
							null);
			postsFieldsTableFields
					.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_USER_NAME,
							null);
			postsFieldsTableFields
					.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_COMPANY_NAME,
							null);
			JsonStreamingProcessor.JsonHierarchy deficienciePostTableHiearchy = new JsonStreamingProcessor.JsonHierarchy(
					TB_DeficiencyPost.class, postsFieldsTableFields,
					19);
			
			// All fields in the table has been added to the fields HashMap in order 
			// to instruct the JSON processor to store the values into the database.
			HashMap<String, JsonStreamingProcessor.JsonHierarchy> tableFieldsDeficiencyListPostCounterTS = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
			tableFieldsDeficiencyListPostCounterTS.put(JSON_COL_DL_POST_TIMESTAMP, null);
			tableFieldsDeficiencyListPostCounterTS.put(JSON_COL_DL_POST_NEWEST_DATE, null);
			tableFieldsDeficiencyListPostCounterTS.put(JSON_COL_DL_POST_COUNTER, null);
			tableFieldsDeficiencyListPostCounterTS.put(JSON_COL_DL_POST_THREADS_COUNT, null);
			tableFieldsDeficiencyListPostCounterTS.put(
					JSON_COL_DL_POST_TABLE, deficienciePostTableHiearchy);						
			JsonStreamingProcessor.JsonHierarchy hierarchyPost = new JsonStreamingProcessor.JsonHierarchy(
					tableFieldsDeficiencyListPostCounterTS,
					19);
				
			try {

				// Begin transaction of the database
				db.beginTransaction();

				// Output values from the JSON processor
				HashMap<String, Object> outputValues = new HashMap<String, Object>();
				
				// Parse JSON and save to database
				JsonStreamingProcessor jsonProcessor = new JsonStreamingProcessor(context, outputValues);
				status = jsonProcessor.processJSON(inputStream, hierarchyPost,
						db);				
				// 2: success
				if (status == 2) {
					
					// Update deficiency attributes with data received in current synchronization
					String newestSyncTimestamp = String.valueOf(outputValues.get(JSON_COL_DL_POST_TIMESTAMP));
					String postNewestDate = String.valueOf(outputValues.get(JSON_COL_DL_POST_NEWEST_DATE));
					Integer postCounter = (Integer)outputValues.get(JSON_COL_DL_POST_COUNTER);					
					Integer threadsCount = (Integer)outputValues.get(JSON_COL_DL_POST_THREADS_COUNT);					
					TB_Deficiency.updatePostData(db, deficiency.getID(), newestSyncTimestamp, postNewestDate, postCounter, threadsCount);
					db.setTransactionSuccessful();
				} 

			} catch (Exception e) {
				status = 1;
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}

		}

	}

}
