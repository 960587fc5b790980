package dk.brivelia.app.desktop.general;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_DeficiencyMarker;
import dk.brivelia.app.desktop.database.TB_DeficiencyPost;
import dk.brivelia.app.desktop.database.TB_DeficiencyStatusFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyStatusLog;
import dk.brivelia.app.desktop.database.TB_DeficiencyValueSynchronizationStatus;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.database.TB_UUIDStorage;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.entity.DeficiencyListStatusLogItem;
import dk.brivelia.app.desktop.general.JsonStreamingProcessor.JsonHierarchy;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.async.ProgressPublisher;
import dk.brivelia.general.asynctask.SynchronizeBackgroundRunnable;
import dk.brivelia.general.communication.MultipartHttpClient;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeficiencyListSynchronization
{
	public static class DeficiencyListDeficiencySynchronizeRunnable extends SynchronizeBackgroundRunnable
	{
		private static final String TAG = "DeficiencyListDeficiencySynchronizeRunnable";
		
		public static final String JSON_COL_DEFICIENCYLIST_LIST_ID = "list_id";
		public static final String JSON_COL_DEFICIENCYLIST_DEFICIENCY_ID = "def_id";
		public static final String JSON_COL_DEFICIENCYLIST_DEFICIENCY_LOCATION = "location";
		public static final String JSON_COL_DEFICIENCYLIST_DEFICIENCY_UUID = "uuid";
		public static final String JSON_COL_DEFICIENCYLIST_FIELD = "fid_";
		public static final String JSON_COL_DEFICIENCYLIST_FILE = "_file_";
		public static final String JSON_COL_DEFICIENCYLIST_THUMBNAIL = "thumb_";
		public static final String JSON_COL_DEFICIENCYLIST_LL = "_latlong_";
		public static final String JSON_COL_DEFICIENCYLIST_TIMESTAMP = "mdf";
		public static final String JSON_COL_DEFICIENCYLIST_STATUSLOG_COMMENT = "sc";
		public static final String JSON_COL_DEFICIENCYLIST_STATUSLOG_UUID = "suuid";
		public static final String JSON_COL_DEFICIENCYLIST_STATUSLOG_FILE = "sf";
		public static final String JSON_COL_DEFICIENCYLIST_STATUSLOG_FILE_VIDEO_THUMBNAIL = "sfthumb";
		public static final String JSON_COL_DEFICIENCYLIST_DEFINITIONS_OUTDATED = "outdated";

		public static final String JSON_COL_FILE_NAME = "Name";
		public static final String JSON_COL_FILE_ID = "Files_ID";
		public static final String JSON_COL_FILES = "DeficiencyFile_table";
		
		private String server;
		private SQLiteDatabase db;
		private boolean isFailed;
		private int deficiencyID;
		private Context context;
		private ModuleSynchronizationState synchronizeState;
	
		public boolean isFailed() 
		{
			return isFailed;
		}

		public DeficiencyListDeficiencySynchronizeRunnable(String server, SQLiteDatabase db, int deficiencyID, Context context, ModuleSynchronizationState synchronizeState) 
		{
			this.server = server;
			this.db = db;
			this.deficiencyID = deficiencyID;
			isFailed = false;
			this.context = context;
			this.synchronizeState = synchronizeState;
		}
		
		@Override
		public void run()
		{
			String url = "https://" + server + "/mc";
			
			Deficiency deficiency = new Deficiency(db);
			deficiency = (Deficiency) deficiency.get(deficiencyID);
			// IDs of 0 or below mark a deficiency the server has not assigned an ID yet, so its
			// UUID is sent instead of def_id.
			boolean isNew = (deficiencyID <= 0);
			
			int status = deficiency.getSynchronizationStatus();
			// Only statuses 0, 2 and 4 are sent. Any other status ends the run with status 4,
			// without a request or a local status update.
			if (status != 0 && status != 2 && status != 4)
			{
				this.status = 4;
				return;
			}
			
			int listID = deficiency.getDeficiencyListID();
			int uuidID = deficiency.getUUID();
			DeficiencyList list = new DeficiencyList(db);
			list = (DeficiencyList) list.get(listID);
			String picStorePath = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" + listID + "/";
			
			String uuid = TB_UUIDStorage.getUUID(db, uuidID);
			Cursor dlCursor = TB_DeficiencyList.getDeficiencyLists(db, String.valueOf(listID), 2);
			// The list row must exist. On an empty cursor the read below throws.
			dlCursor.moveToFirst();
			String defTstamp = dlCursor.getString(dlCursor.getColumnIndex("DefinitionsTimestamp"));
			dlCursor.close();
			
			// Parts are kept in the order they are added.
			LinkedHashMap <String, Object> postValues = new LinkedHashMap <String, Object> ();
			postValues.put("cmd", (list.isNewCaptureList() ? "mobile.deficiencylist.deficiency.update3" : "mobile.deficiencylist.deficiency.update"));
			postValues.put("sessionkey", TB_Session.getSessionKey(db));
			postValues.put(JSON_COL_DEFICIENCYLIST_LIST_ID, String.valueOf(listID));
			//Timestamp of the deficiency list definitions 
			postValues.put(JSON_COL_DEFICIENCYLIST_TIMESTAMP, defTstamp);
			
			//To distinguish between new and old deficiencies pass ID or UUID, a new deficiency has no positive ID
			if(!isNew)
				postValues.put(JSON_COL_DEFICIENCYLIST_DEFICIENCY_ID, deficiencyID);
			else
				postValues.put(JSON_COL_DEFICIENCYLIST_DEFICIENCY_UUID, uuid);
			
			postValues.put(JSON_COL_DEFICIENCYLIST_DEFICIENCY_LOCATION, TB_DeficiencyMarker.getExportString(db, deficiencyID));

			//If status log item has been changed, send it too
			int statusLogID = TB_DeficiencyStatusLog.getStatusLogIdToUpdate(db, deficiencyID, true);
			DeficiencyListStatusLogItem statusLogItem = TB_DeficiencyStatusLog.getItem(db, context, statusLogID, listID);
			
			if(statusLogItem != null)
			{
				Integer statusLogUUID = statusLogItem.getUuidStorageID();
				String statusLogUUIDString = TB_UUIDStorage.getUUID(db,statusLogUUID);

				// The status log ID is stored as "0" when the item has none.
				TB_Constants.setValue(db, "StatusLogToUpdateID", (statusLogItem.getStatusLogID() != null ? String.valueOf(statusLogItem.getStatusLogID()): "0"));

				if(statusLogItem.getComment() != null)
					postValues.put(JSON_COL_DEFICIENCYLIST_STATUSLOG_COMMENT, statusLogItem.getComment());
				if(statusLogUUIDString != null)
					postValues.put(JSON_COL_DEFICIENCYLIST_STATUSLOG_UUID, statusLogUUIDString);
				if(statusLogItem.getStatusFiles() != null) 
				{
					for(Attachment statusLogFile : statusLogItem.getStatusFiles())
					{
						String fileSuffix = "";
						// Type 0 files are stored as "<Files_ID>.large.jpg", other types as
						// "<Files_ID>.<extension>".
						if(statusLogFile.getFileType() == 0)
							fileSuffix = "large.jpg";
						else
							fileSuffix = statusLogFile.getFileExtension();


						// Key example: a type 0 file with Files_ID 123 is sent as "sf_0_123".
						File file = new File(picStorePath + statusLogFile.getFilesID() + "." + fileSuffix);
						if(file.exists())
							postValues.put(JSON_COL_DEFICIENCYLIST_STATUSLOG_FILE + "_" + statusLogFile.getFileType() + "_" + statusLogFile.getFilesID(), file);

						// Type 1 files also send their "large.jpg" image as "sfthumb_<Files_ID>"
						// when it exists.
						if(statusLogFile.getFileType() == 1) 
						{
							fileSuffix = "large.jpg";
							File thumb = new File(picStorePath + statusLogFile.getFilesID() + "." + fileSuffix);
							if(thumb.exists())
								postValues.put(JSON_COL_DEFICIENCYLIST_STATUSLOG_FILE_VIDEO_THUMBNAIL + "_" + statusLogFile.getFilesID(), thumb);
						}
					}
				}
			}
			//Add fields which have changed
			Map<String, Object> systemNameValueMap = deficiency.getSystemNamesHash();
			Map <Integer, String> changedFields = TB_DeficiencyValueSynchronizationStatus.getModifiedFields(db, deficiencyID);
			Iterator <Map.Entry<Integer, String>> iterator = changedFields.entrySet().iterator();
			while(iterator.hasNext())
			{
				Map.Entry <Integer, String> field = iterator.next();
				String systemName = field.getValue();
				Integer characteristicsID = field.getKey();
				Object valueObj = systemNameValueMap.get(systemName);
				// A missing value is sent as an empty string, while a value equal to the string
				// "null" is not sent at all.
				if(valueObj != null)
				{
					String value = "" + valueObj;
					if(!valueObj.equals("null"))
						postValues.put(JSON_COL_DEFICIENCYLIST_FIELD + characteristicsID, value);
				}
				else
				{
					postValues.put(JSON_COL_DEFICIENCYLIST_FIELD + characteristicsID, "");
				}
			}
			
			// Types and extensions are keyed by local file ID so that the temp file names in the
			// response can be mapped back to them after upload.
			SparseIntArray fileTypesHash = new SparseIntArray();
			SparseArray <String> fileExtensionsHash = new SparseArray <String> ();
			//Loop through all files of the deficiency and add them to the request
			Cursor cursor = TB_DeficiencyFile.getDeficiencyFiles(db, deficiencyID, 0, false);
			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				int id = cursor.getInt(cursor.getColumnIndex("ID"));
				int fileType = cursor.getInt(cursor.getColumnIndex("FileType"));
				String fileExtension = cursor.getString(cursor.getColumnIndex("FileExtension"));
				String latlong = cursor.getString(cursor.getColumnIndex("LatitudeLongitude"));
				fileTypesHash.put(id, fileType);
				fileExtensionsHash.put(id, fileExtension);
				
				int uuid_storageID = cursor.getInt(cursor.getColumnIndex("UUIDStorage_ID"));
				int isDeleted = cursor.getInt(cursor.getColumnIndex("Deleted"));
				String uuidStr = TB_UUIDStorage.getUUID(db, uuid_storageID);
				
				boolean delete = (isDeleted == 1);
				
				if(delete)
				{
					//File or thumbnail has been locally deleted. Try to delete if it has server ID
					//If not, delete locally
					if(id > 0)
						postValues.put(uuidStr + JSON_COL_DEFICIENCYLIST_FILE + fileType + "_" + id + "_x", "");
					else
						PictureStorageManager.getInstance(context).deleteDeficiencyListPictureAndThumbnails(String.valueOf(listID), id);
				}
				else
				{
					//Main files
					int relatedID = (deficiencyID < 0 ? id : cursor.getInt(cursor.getColumnIndex("Files_ID")));

					File file = null; 
					boolean fileDoesNotExist = false;
					switch(fileType)
					{
						case 0:
							// The full picture falls back to the large, then the medium thumbnail.
							// If none exists, the deficiency is sent without this picture.
							file = new File(picStorePath + BriveliaConstants.DEFICIENCYLIST_TEMP_FULL_PICTURE_FORMAT.replace("-!id!-", String.valueOf(relatedID)));
							if(!file.exists())
							{
								Log.e(TAG, "Fullsized dile doesn't exists: " + file.getPath());
								file = new File(picStorePath + BriveliaConstants.DEFICIENCYLIST_THUMBNAIL_LARGE_PICTURE_FORMAT.replace("-!id!-", String.valueOf(Math.abs(relatedID))));
								//Fall back to the thumbnails if the full picture is missing
								if(!file.exists())
								{
									Log.e(TAG, "Large thumbnail doesn't exists: " + file.getPath());
									file = new File(picStorePath + BriveliaConstants.DEFICIENCYLIST_THUMBNAIL_MEDIUM_PICTURE_FORMAT.replace("-!id!-", String.valueOf(Math.abs(relatedID))));
									if(!file.exists())
									{
										Log.e(TAG, "Medium thumbnail doesn't exists: " + file.getPath());
										Log.e(TAG, "Deficiency will be synced without a picture");
										fileDoesNotExist = true;
									}
								}
							}
							break;
						case 2:
						case 3:
							file = new File(picStorePath + String.valueOf(relatedID) + "." + fileExtension);
							fileDoesNotExist = !file.exists();
							break;
						case 1:
							file = new File(picStorePath + String.valueOf(relatedID) + "." + fileExtension);
							fileDoesNotExist = !file.exists();
							if(!fileDoesNotExist)
							{
								//Send thumbnail with fids
								File thumb = new File(picStorePath + String.valueOf(relatedID) + ".thumb.large.jpg");
								if(thumb.exists())
									postValues.put(JSON_COL_DEFICIENCYLIST_THUMBNAIL + uuidStr, thumb);
							}
							break;
					}

					if(latlong != null)
						postValues.put(uuidStr + JSON_COL_DEFICIENCYLIST_LL + fileType, latlong);

					if(!fileDoesNotExist)
					{
						// Files with a server ID include it in the key. New files are keyed by
						// UUID and type only, e.g. "<uuid>_file_2".
						if(id > 0)
							postValues.put(uuidStr + JSON_COL_DEFICIENCYLIST_FILE + fileType + "_" + id, file);
						else
							postValues.put(uuidStr + JSON_COL_DEFICIENCYLIST_FILE + fileType, file);
					}

				}
				cursor.moveToNext();
			}
			cursor.close();
			
	 	 	MultipartHttpClient httpClient = null;
			InputStream responseStream = null;
			try
			{
				// No request is made when the status is already 1.
				if(this.status != 1)
				{
					httpClient = new MultipartHttpClient(url);
					
					ProgressPublisher progressPublisher = synchronizeState.getPublisher(deficiencyID);
					//Just to indicate something to the user
					progressPublisher.publishProgressValue(32768,32768);
					
					responseStream = httpClient.doPost(postValues, progressPublisher);
				
					if(!httpClient.isStatusOK())
					{
						// A result of 5 triggers one automatic login and a single retry with the
						// new session key. The retry has no progress publisher, and its result is
						// mapped at the status assignment below.
						if(BO_ServerComm.httpStatusToServerComm(httpClient.getHttpStatusCode()) == 5)
						{
							Long loginID = Login_Activity.autoLogin(db, server, context);
							if(loginID != -1)
							{
								// Putting an existing key into a LinkedHashMap keeps its original
								// position, so the new session key stays in the same place in the
								// request.
								postValues.put("sessionkey", TB_Session.getSessionKey(db));
								responseStream = httpClient.doPost(postValues, null);
							}
							else
							{
								// Returning here leaves isFailed false and SynchronizationStatus
								// unchanged, because both are only set at the end of run().
								this.status = 11;
								return;
							}
						}
						else
						{
							this.status = BO_ServerComm.httpStatusToServerComm(httpClient.getHttpStatusCode());
							
							Log.e(TAG, "Server request log ID: " + String.valueOf(httpClient.getServerRequestCode(responseStream)));
							return;
						}
					}
					this.status = BO_ServerComm.httpStatusToServerComm(httpClient.getHttpStatusCode());
				}
			    
			}
			catch (NullPointerException e) 
			{
				e.printStackTrace();
				this.status = 6;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				this.status = 1;
			}
			
			try
			{
				db.beginTransaction();
				//Get the status and delete the deficiency if it is OK. 
				JsonStreamingProcessor jsonStructure = new JsonStreamingProcessor(context);
				// Status 7 means the response has a body to parse. processJSON then sets the
				// status, and only 2 counts as success below.
				if(this.status == 7)
				{
					HashMap <String, JsonHierarchy> deficiencyFileChilds = new HashMap <String, JsonHierarchy> ();
					deficiencyFileChilds.put(JSON_COL_FILE_ID, null);
					deficiencyFileChilds.put(JSON_COL_FILE_NAME, null);
					
					JsonHierarchy deficiencyFileStruct = new JsonHierarchy(TB_DeficiencyFile.class, deficiencyFileChilds, 8);

					HashMap <String, JsonHierarchy> statusFileChilds = new HashMap <String, JsonHierarchy> ();
					statusFileChilds.put("ID", null);
					statusFileChilds.put("Deficiency_ID", null);
					
					JsonHierarchy statuslogStruct = new JsonHierarchy(TB_DeficiencyStatusLog.class, statusFileChilds, 8);
					
					HashMap <String, JsonHierarchy> statusFileFileChilds = new HashMap <String, JsonHierarchy> ();
					statusFileFileChilds.put("ID", null);
					statusFileFileChilds.put("Files_ID", null);
					statusFileFileChilds.put("DeficiencyStatusLog_ID", null);
					
					JsonHierarchy statusFilesStruct = new JsonHierarchy(TB_DeficiencyStatusFile.class, statusFileFileChilds, 8);
					
					HashMap <String, JsonHierarchy> deficiencyListChilds = new HashMap <String, JsonHierarchy> ();
					deficiencyListChilds.put(JSON_COL_FILES, deficiencyFileStruct);
					deficiencyListChilds.put("DeficiencyStatusLog_table", statuslogStruct);
					deficiencyListChilds.put("DeficiencyStatusFile_table", statusFilesStruct);
					deficiencyListChilds.put(JSON_COL_DEFICIENCYLIST_DEFINITIONS_OUTDATED, null);
					
					JsonHierarchy deficiencyListStruct = new JsonHierarchy(null, deficiencyListChilds, 8);
					
					this.status = jsonStructure.processJSON(responseStream, deficiencyListStruct, db);
					if(jsonStructure.isOutdated())
					{
						// Returning here skips setTransactionSuccessful, so the finally block
						// rolls back whatever processJSON wrote, and the SynchronizationStatus
						// update at the end is skipped too.
						this.status = 8;
						return;
					}
				}
				if(this.status == 2)
				{	
					// The response maps temp file names to server IDs. Main files and their
					// thumbnails are renamed to the server names.
					HashMap <String, Integer> newNames = jsonStructure.getFilesHash();
					PictureStorageManager manager = PictureStorageManager.getInstance(context);
					int tempID = -1;
					
					File tempFile;
					File newFileName;
					String parentFolder = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" + listID + "/";
					try
					{
						Iterator <String> keys = newNames.keySet().iterator();
						while(keys.hasNext())
						{
							String tempFileName = keys.next();
							tempID = manager.getTemporaryFileID(tempFileName);
							// SparseIntArray returns 0 for an unknown ID, so a temp ID not
							// collected in the file loop is treated as file type 0.
							int fileType = fileTypesHash.get(tempID);
							String fileExt = fileExtensionsHash.get(tempID);
							
							tempFile = new File(parentFolder + tempFileName);
							switch(fileType)
							{
							case 0:
								newFileName = new File(manager.getFullFileName(String.valueOf(listID), newNames.get(tempFileName), 5));
								break;
							case 1:
							case 2:
							case 3:
								newFileName = new File(parentFolder + String.valueOf(newNames.get(tempFileName) + "." + fileExt));
								break;
							default:
								newFileName = null;
								break;
							}
							
							//Rename main file
							tempFile.renameTo(newFileName);
							
							File largeThumbnail = new File(parentFolder + BriveliaConstants.DEFICIENCYLIST_THUMBNAIL_LARGE_PICTURE_FORMAT.replace("-!id!-", String.valueOf(tempID)));
							File mediumThumbnail = new File(parentFolder + BriveliaConstants.DEFICIENCYLIST_THUMBNAIL_MEDIUM_PICTURE_FORMAT.replace("-!id!-", String.valueOf(tempID)));
							
							//Rename thumbnails
							if(largeThumbnail.exists())
								largeThumbnail.renameTo(new File(manager.getFullFileName(String.valueOf(listID), newNames.get(tempFileName), 7)));
							if(mediumThumbnail.exists())
								mediumThumbnail.renameTo(new File(manager.getFullFileName(String.valueOf(listID), newNames.get(tempFileName), 6)));
						}
						// Unsynced posts still point at the local deficiency ID, so they are moved
						// to the server ID before the local row is deleted.
						int newDeficiencyIDServer = (Integer) jsonStructure.getCgiNumberIdsHash().get("Deficiency_ID");
						//Point any unsynced posts of the deficiency to the new ID
						TB_DeficiencyPost.updateUnsyncedPosts(db, deficiency.getID(), newDeficiencyIDServer);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					//Remove the deficiency if sync was OK
					TB_Deficiency.deleteCascade(db, context, String.valueOf(deficiencyID), isNew, isNew, true);

					//Delete the new template ID if it refers to this deficiency
					SharedPreferences prefs = context.getSharedPreferences("GenericListPreferences", Context.MODE_PRIVATE);
					// The template preference is only removed when it points at this deficiency.
					if(prefs.contains("DeficiencyListTemplatePref_" + listID))
					{
						int templateID = prefs.getInt("DeficiencyListTemplatePref_" + listID, 0);
						if(templateID == deficiencyID)
						{
							SharedPreferences.Editor edit = prefs.edit();
							edit.remove("DeficiencyListTemplatePref_" + listID);
							edit.commit();
						}
					}
					
					// The deletion and renamed rows are only committed when the status is 2.
					db.setTransactionSuccessful();
				}
			}
			catch(Exception e)
			{
				this.status = 1;
				e.printStackTrace();
			}
			finally
			{
				db.endTransaction();
			}
			
			// A failed run leaves 2 or 4 in SynchronizationStatus, both of which pass the check at
			// the start of the next run.
			if(this.status != 2)
			{
				String updateQuery = "UPDATE Deficiency";
				updateQuery += " SET SynchronizationStatus = ";
				// Status 4 for sync statuses 3 and 6, otherwise 2
				updateQuery +=(this.status == 3 || this.status == 6 ? 4 : 2);
				updateQuery += " WHERE ID = " + deficiencyID; 
				// Keep a status that is already 4
				updateQuery += " AND SynchronizationStatus != 4";
				
				db.execSQL(updateQuery);

				// Set failed flag
				isFailed = true;
			}
		}

	}
}
