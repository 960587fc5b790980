package dk.brivelia.app.desktop.general;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.fragment.app.FragmentManager;
import dk.brivelia.app.desktop.DeficiencyList_Activity;
import dk.brivelia.app.desktop.Deficiency_Activity;
import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyEnterprise;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyGroup;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFieldList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilter;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilterItem;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFolder;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationContainer;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationContainerField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationPicture;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationSection;
import dk.brivelia.app.desktop.database.TB_DeficiencyMarker;
import dk.brivelia.app.desktop.database.TB_DeficiencyPost;
import dk.brivelia.app.desktop.database.TB_DeficiencyStatusFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyStatusLog;
import dk.brivelia.app.desktop.database.TB_DeficiencyValueSynchronizationStatus;
import dk.brivelia.app.desktop.database.TB_File;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.database.TB_UUIDStorage;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyFile;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.database.entity.DeficiencyListField;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilterItem;
import dk.brivelia.app.desktop.database.entity.DeficiencyListLocationSection;
import dk.brivelia.app.desktop.database.entity.DeficiencyPost;
import dk.brivelia.app.desktop.database.entity.DeficiencyStatusFile;
import dk.brivelia.app.desktop.entity.DeficiencyListStatusLogItem;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.general.JsonStreamingProcessor.JsonHierarchy;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.app.desktop.io.ZipManager;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.AttachmentCollection;
import dk.brivelia.general.NotificationHelper;
import dk.brivelia.general.SynchronizationHelper;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.ProgressPublisher;
import dk.brivelia.general.async.ProgressTracker;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.CmdDeficiencyDelete;
import dk.brivelia.general.asynctask.SynchronizeBackgroundRunnable;
import dk.brivelia.general.asynctask.UploadTask;
import dk.brivelia.general.communication.GetHttpClient;
import dk.brivelia.general.communication.MultipartHttpClient;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds the background jobs for deficiency lists: synchronizing definitions, values, new data,
 * field lists, filters and posts with the server's "/mc" endpoint, and measuring, downloading and
 * uploading their files, pictures and blueprints.
 */
public class DeficiencyListSynchronization
{
	private static final String TAG = "DeficiencyListSynchronization";


	/**
	 * Denne thread starter downloads processen på alle filerne til en DeficiencyList.
	 * Kompressionsniveauet bliver bestemt af value i int fileSize parameteret.
	 * Det kan være 0 for den fulde opløsning eller 1 for den reducerede opløsning.
	 * Størresen af hente data bliver beregnet på basis af kompressionsniveauet.
	 */
	public static class DeficiencyListFilesLoadRunnable extends SynchronizeBackgroundRunnable
	{
		/**
		 * Bundle keys under which the expected total and the running count of downloaded bytes are
		 * handed to the ProgressTracker.
		 */
		public static final String ESTIMATED_SIZE ="EstimatedSize";
		public static final String PROCESSED_SIZE ="ProcessedSize";

		/**
		 * Result map filled by DeficiencyListGetFilesSizeSynchronizeRunnable; the constructor
		 * replaces this empty default with the caller's map, which must hold the size strings
		 * under the HiRes/LowRes keys and the two file lists.
		 */
		private HashMap<String, Object> dataHash = new HashMap<>();
		/**
		 * Byte total read from dataHash for the chosen resolution; stays 0 when fileSize is
		 * neither 0 nor 1.
		 */
		private long estimatedSize;
		/**
		 * Running sum of the byte deltas reported by the download publisher; it only grows during
		 * one run().
		 */
		private long processedSize;
		private String server;
		private int deficiencyListId;
		/**
		 * Selects both the total that is read and the download path for pictures: 0 uses the HiRes
		 * total and PictureDownloadRunnable, 1 uses the LowRes total and direct attachment
		 * downloads.
		 */
		private int fileSize;
		private Context context;
		/**
		 * One Bundle reused for every progress callback, so the tracker always sees the estimated
		 * size next to the latest cumulative processed size.
		 */
		private Bundle bundle = new Bundle();

		/**
		 * Called from the publisher callback without a null check, so a tracker must be in place
		 * before run() starts downloading.
		 */
		private ProgressTracker onProgressListener;

		public DeficiencyListFilesLoadRunnable(Context context, String server, int fileSize, int deficiencyListId, HashMap<String, Object> dataHash, ProgressTracker onProgressListener)
		{
			this.context = context;
			this.server = server;
			this.fileSize = fileSize;
			this.deficiencyListId = deficiencyListId;
			this.onProgressListener = onProgressListener;
			this.dataHash = dataHash;
		}

		/**
		 * Swaps the tracker while a run is in progress; the publisher callback reads this field on
		 * each call, so later updates go to the new tracker.
		 */
		public void setOnProgressListener(ProgressTracker onProgressListener)
		{
			this.onProgressListener = onProgressListener;
		}

		/**
		 * Downloads every file and status file of the list on the calling thread, one after
		 * another, and sets status 2 when both loops finish or 1 on the first exception.
		 */
		@Override
		public void run()
		{
			try
			{
				// The shared PictureStorageManager instance is used both for downloads and as the
				// carrier of the progress publisher installed below.
				PictureStorageManager pictureStorageManager = PictureStorageManager.getInstance(context);
				SQLiteDatabase db = ((DesktopApp) context.getApplicationContext()).getReadableDatabase();

				// The totals arrive as strings in dataHash; Long.valueOf throws on a missing or
				// non-numeric value, which the catch turns into status 1 before any download
				// starts.
				if (fileSize == 0)
				{
					estimatedSize = Long.valueOf((String) dataHash.get(DeficiencyListGetFilesSizeSynchronizeRunnable.JSON_COL_DATA_HIRES_SIZE));
				}
				else
				{
					if (fileSize == 1)
					{
						estimatedSize = Long.valueOf((String) dataHash.get(DeficiencyListGetFilesSizeSynchronizeRunnable.JSON_COL_DATA_LOWRES_SIZE));
					}
				}

				// The estimate is stored once before any download, so every progress Bundle sent
				// later carries the same ESTIMATED_SIZE.
				bundle.putLong(ESTIMATED_SIZE, estimatedSize);

				// Replaces any publisher already set on the shared manager; each callback adds the
				// reported delta, so chunks of 4096 and 1024 bytes publish PROCESSED_SIZE 4096 and
				// then 5120.
				pictureStorageManager.setDownloadPublisher(new ProgressPublisher<Integer>()
				{
					@Override
					public void publishProgressValue(Integer result, long downloadSize)
					{
						processedSize += downloadSize;
						bundle.putLong(PROCESSED_SIZE, processedSize);
						onProgressListener.onProgress(bundle);
					}
				});

				// Unchecked casts of the lists stored by the size runnable; a missing key makes
				// the for loop throw, which ends the run with status 1.
				LinkedList<DeficiencyFile> deficiencyFiles = (LinkedList<DeficiencyFile>) dataHash.get(DeficiencyListGetFilesSizeSynchronizeRunnable.JSON_COL_DEFICIENCY_FILES_DATA);
				LinkedList<DeficiencyStatusFile> deficiencyFilesStatus = (LinkedList<DeficiencyStatusFile>) dataHash.get(DeficiencyListGetFilesSizeSynchronizeRunnable.JSON_COL_DEFICIENCY_STATUSFILES_DATA);

				// Per-list folder under the storage root; files in it are named
				// <Files_ID>.<suffix>, e.g. list 7 and file 42 give .../DeficiencyList/7/42.pdf.
				String fileRootPath = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" + deficiencyListId + "/";

				// One builder is reused for every path and cleared with setLength(0) after each
				// use, so no path carries over into the next.
				StringBuilder strBuilder = new StringBuilder();
				// Each deficiency file is handled by type: 0 goes through the picture branch,
				// every other type is stored under its own extension.
				for (DeficiencyFile item : deficiencyFiles)
				{
					if (item.getFileType() == 0)
					{
						if(fileSize  == 0)
						{
							// High-resolution mode: the PictureDownloadRunnable is run
							// synchronously on this thread rather than started as a separate
							// thread.
							new PictureStorageManager.PictureDownloadRunnable(db, context, server, String.valueOf(deficiencyListId), item.getFilesID(), 5).run();
						}
						else
						{
							// Low-resolution mode builds the local path, e.g. <root>/42.full.jpg
							// for file 42, and downloads only when that file is not there yet, so
							// a rerun skips finished pictures.
							strBuilder.append(fileRootPath).append(item.getFilesID()).append(".").append("full.jpg");
							String pictureFilePath = strBuilder.toString();
							if (!new File(pictureFilePath).exists())
							{
								pictureStorageManager.downloadDeficiencyAttachment(pictureFilePath, String.valueOf(deficiencyListId), item.getFilesID(), "large.jpg", context, null, null);
							}
							strBuilder.setLength(0);
						}
				// Runs for every type-0 file in either resolution mode, after the main picture
				// download, again inline on this thread.
				new PictureStorageManager.PictureDownloadRunnable(db, context, server, String.valueOf(deficiencyListId), item.getFilesID(), 6).run();
			}
			else
			{
				// Non-picture files keep their extension, e.g. 42.pdf, and are downloaded only
				// when missing locally.
				strBuilder.append(fileRootPath).append(item.getFilesID()).append(".").append(item.getFileExtension());
				String filePath = strBuilder.toString();

				if (!new File(filePath).exists())
				{
					pictureStorageManager.downloadDeficiencyAttachment(filePath, String.valueOf(deficiencyListId), item.getFilesID(), item.getFileExtension(), context, null, null);
				}
				strBuilder.setLength(0);
			}

			// Runs for every deficiency file, picture or not, once its own branch has finished.
			new PictureStorageManager.PictureDownloadRunnable(db, context, server, String.valueOf(deficiencyListId), item.getFilesID(), 7).run();
		}

		// Status-log files follow the same scheme as deficiency files but with their own download
		// kinds and suffixes.
		for (DeficiencyStatusFile item : deficiencyFilesStatus)
		{
			if (item.getFileType() == 0)
			{
				if(fileSize == 0)
				{
					// High-resolution mode for status pictures also runs its download inline.
					new PictureStorageManager.PictureDownloadRunnable(db, context, server, String.valueOf(deficiencyListId), item.getFilesID(), 15).run();
				}
				else
				{
					// Low-resolution status pictures are stored as <Files_ID>.large.jpg and
					// fetched only when that file is missing.
					strBuilder.append(fileRootPath).append(item.getFilesID()).append(".").append("large.jpg");
					String filePath = strBuilder.toString();
					if (!new File(filePath).exists())
					{
						pictureStorageManager.downloadDeficiencyAttachment(filePath, String.valueOf(deficiencyListId), item.getFilesID(), "ad.small.jpg", context, null, null);
					}
					strBuilder.setLength(0);
				}
			}
			else
			{
				// Non-picture status files use their extension for the local name and are fetched
				// only when absent.
				strBuilder.append(fileRootPath).append(item.getFilesID()).append(".").append(item.getFileExtension());
				String filePath = strBuilder.toString();

				if (!new File(filePath).exists())
				{
					pictureStorageManager.downloadDeficiencyAttachment(filePath, String.valueOf(deficiencyListId), item.getFilesID(), item.getFileExtension(), context, null, null);
				}
				strBuilder.setLength(0);
			}
		}

		// Reached only when both loops ran without an exception; any failure jumps to the catch
		// and leaves the remaining files undownloaded.
		status = 2;
	}
	catch(Exception e){
		e.printStackTrace();
		this.status = 1;
	}

}
}

	/**
	 * Denne thread inittierer process af at finde ud af størrelsen på de filer der skal hentes.
	 */
	public static class DeficiencyListGetFilesSizeSynchronizeRunnable extends SynchronizeBackgroundRunnable
	{
		/**
		 * Top-level JSON keys of the size response; their values end up in dataBundle and are read
		 * back by DeficiencyListFilesLoadRunnable as strings.
		 */
		public static final String JSON_COL_DATA_HIRES_SIZE = "TotalSize_HiRes";
		public static final String JSON_COL_DATA_LOWRES_SIZE = "TotalSize_LowRes";
		/**
		 * Keys under which dataBundle holds the LinkedLists of DeficiencyFile and
		 * DeficiencyStatusFile rows collected while parsing.
		 */
		public static final String JSON_COL_DEFICIENCY_FILES_DATA = "DeficiencyFiles";
		public static final String JSON_COL_DEFICIENCY_STATUSFILES_DATA = "DeficiencyStatusFiles";
		/**
		 * Request parameter carrying the list ID.
		 */
		public static final String JSON_COL_DEFICIENCY_LIST_ID = "list_id";
		/**
		 * Prefix for per-field parameters; field 12 with value 34 is sent as fid_12=34.
		 */
		public static final String JSON_COL_DEFICIENCY_FIELD_ID = "fid_";
		/**
		 * Column keys of the file rows in the response; deficiency files use Extension, status
		 * files use FileExtension.
		 */
		public static final String JSON_COL_FILE_ID = "ID";
		public static final String JSON_COL_FILE_FILES_ID = "Files_ID";
		public static final String JSON_COL_FILE_TYPE = "FileType";
		public static final String JSON_COL_EXTENSION = "Extension";
		public static final String JSON_COL_FILE_EXTENSION = "FileExtension";

		/**
		 * Shared output map; it is later handed to DeficiencyListFilesLoadRunnable, so both
		 * runnables must agree on the keys above.
		 */
		private HashMap<String, Object> dataBundle;

		/**
		 * Maps a location field ID to its selected value; only entries with a value above 0 are
		 * sent to the server.
		 */
		private HashMap<Integer, Integer> locationHash;
		private SQLiteDatabase db;
		private String server;
		private Integer deficiencyListID;
		private Context context;

		public DeficiencyListGetFilesSizeSynchronizeRunnable(String server, SQLiteDatabase db, Context context, HashMap<String, Object> dataBundle, Integer deficiencyListID, HashMap<Integer, Integer> locationHash)
		{
			this.server = server;
			this.db = db;
			this.context = context;
			this.dataBundle = dataBundle;
			this.deficiencyListID = deficiencyListID;
			this.locationHash = locationHash;
		}

		/**
		 * Asks the server for the download sizes of the list's pictures and collects the file rows
		 * into dataBundle inside a transaction.
		 */
		@Override
		public void run()
		{
			// Every request in this class goes to the same /mc endpoint and is told apart by its
			// cmd parameter.
			String masterControlUrl = "https://" + server + "/mc";
			LinkedHashMap<String,String> params = new LinkedHashMap<>();
			params.put("cmd", "mobile.deficiencylist.pictures.get.size");
			params.put("sessionkey", TB_Session.getSessionKey(db));
			params.put(JSON_COL_DEFICIENCY_LIST_ID, String.valueOf(deficiencyListID));
			// Adds one parameter per selected location field; for {12→34, 13→0} only fid_12=34 is
			// sent, the zero entry is dropped.
			for (Integer ID : locationHash.keySet())
			{
				if (locationHash.get(ID) > 0)
				{
					params.put(JSON_COL_DEFICIENCY_FIELD_ID + ID, String.valueOf(locationHash.get(ID)));
				}
			}

			// The response stream is taken right after the request so it can be parsed even though
			// the status is checked afterwards.
			GetHttpClient httpClient = new GetHttpClient();
			httpClient.get(masterControlUrl, params);
			InputStream responseStream = httpClient.getContentStream();

			// Any mapped status other than 5 is returned as is; 5 triggers one automatic login and
			// one retry.
			if (!httpClient.statusOk())
			{
				if(BO_ServerComm.httpStatusToServerComm(httpClient.getStatusCode()) != 5)
				{
					status = BO_ServerComm.httpStatusToServerComm(httpClient.getStatusCode());
					return;
				}
				else
				{
					// autoLogin returning -1 stops the job with status 11 and no retry.
					if (Login_Activity.autoLogin(db, server, context) == -1)
					{
						status = 11;
						return;
					}
					else
					{
						//post again
						params.put("sessionkey", TB_Session.getSessionKey(db));
						// The retry uses a new client with the refreshed session key; if it fails
						// its mapped status is returned, otherwise its stream replaces the first
						// one.
						httpClient = new GetHttpClient();
						httpClient.get(masterControlUrl, params);
						if (!httpClient.statusOk())
						{
							status = BO_ServerComm.httpStatusToServerComm(httpClient.getStatusCode());
							return;
						}
						responseStream = httpClient.getContentStream();
					}
				}
			}
			else
			{
				// Status 7 marks a first request that succeeded; processJSON overwrites status
				// later.
				status = 7;
			}

			// Columns of the DeficiencyFiles rows; each row is mapped onto TB_DeficiencyFile.
			HashMap<String, JsonStreamingProcessor.JsonHierarchy> deficiencyFilesSubKeys = new HashMap<>();
			deficiencyFilesSubKeys.put(JSON_COL_FILE_ID, null);
			deficiencyFilesSubKeys.put(JSON_COL_FILE_FILES_ID, null);
			deficiencyFilesSubKeys.put(JSON_COL_FILE_TYPE, null);
			deficiencyFilesSubKeys.put(JSON_COL_EXTENSION, null);

			// Hierarchy node tying the DeficiencyFiles array to TB_DeficiencyFile with the columns
			// above.
			JsonStreamingProcessor.JsonHierarchy deficiencyFilesValue = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyFile.class, deficiencyFilesSubKeys, 23);

			// Status-file rows use FileExtension instead of Extension and map onto
			// TB_DeficiencyStatusFile.
			HashMap<String, JsonStreamingProcessor.JsonHierarchy> deficiencyFilesTypeSubKeys = new HashMap<>();
			deficiencyFilesTypeSubKeys.put(JSON_COL_FILE_ID, null);
			deficiencyFilesTypeSubKeys.put(JSON_COL_FILE_FILES_ID, null);
			deficiencyFilesTypeSubKeys.put(JSON_COL_FILE_TYPE, null);
			deficiencyFilesTypeSubKeys.put(JSON_COL_FILE_EXTENSION, null);

			JsonStreamingProcessor.JsonHierarchy deficiencyFilesStatusValue = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyStatusFile.class, deficiencyFilesTypeSubKeys, 23);

			// Top level of the response: the two file arrays plus the two size values, which have
			// no child hierarchy.
			HashMap<String, JsonStreamingProcessor.JsonHierarchy> deficiencyListKeys = new HashMap<>();
			deficiencyListKeys.put(JSON_COL_DEFICIENCY_FILES_DATA, deficiencyFilesValue);
			deficiencyListKeys.put(JSON_COL_DEFICIENCY_STATUSFILES_DATA, deficiencyFilesStatusValue);
			deficiencyListKeys.put(JSON_COL_DATA_LOWRES_SIZE, null);
			deficiencyListKeys.put(JSON_COL_DATA_HIRES_SIZE, null);

			// The root node has no table class, so only its children are tied to tables.
			JsonStreamingProcessor.JsonHierarchy mainKey = new JsonStreamingProcessor.JsonHierarchy(deficiencyListKeys, 23);

			try
			{
				// Parsing happens in a transaction so a failed parse leaves no partial rows
				// behind.
				db.beginTransaction();
				// Fresh lists are placed in dataBundle before parsing, replacing any from an
				// earlier run, so the rows collected belong to this response only.
				dataBundle.put(JSON_COL_DEFICIENCY_FILES_DATA,new LinkedList<DeficiencyFile>());
				dataBundle.put(JSON_COL_DEFICIENCY_STATUSFILES_DATA,new LinkedList<DeficiencyStatusFile>());
				// The processor gets dataBundle as its output map, which is how the size values
				// and file lists reach the caller.
				JsonStreamingProcessor processor = new JsonStreamingProcessor(context, dataBundle);
				status = processor.processJSON(responseStream, mainKey, db);
				// Only a processJSON result of 7 commits; any other result, or an exception that
				// sets status 1, rolls back in finally.
				if (status == 7)
				{
					db.setTransactionSuccessful();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				this.status = 1;
			}
			finally
			{
				// Ends the transaction on every path, committing only when it was marked
				// successful above.
				db.endTransaction();
			}
		}
	}

	/**
	 * Denne thread uploader en zip fil med eksport data for en DeficiencyList.
	 */
	public static class DeficiencyListExportDataSynchronizeRunnable extends SynchronizeBackgroundRunnable implements OnTaskCompleteListener
	{
		/**
		 * Request parameter names; the zip parameter carries a File object rather than a string.
		 */
		public static final String PARAMETER_DEFICIENCY_LIST = "list_id";
		public static final String PARAMETER_ZIP_FILE = "zip_file";
		private String server;
		private FragmentManager fm;
		private SQLiteDatabase db;
		private Context context;
		private Integer deficiencyListID;
		private String zipPath;
		/**
		 * Receives the final status as its result code once the upload task completes.
		 */
		private ResultReceiver listener;

		/**
		 * The FragmentManager is passed on to AsyncTaskManager, which runs the upload task.
		 */
		public DeficiencyListExportDataSynchronizeRunnable(String server, FragmentManager fm, SQLiteDatabase db, Context context, Integer deficiencyListID, String zipPath, ResultReceiver listener)
		{
			this.server = server;
			this.fm = fm;
			this.db = db;
			this.context = context;
			this.deficiencyListID = deficiencyListID;
			this.zipPath = zipPath;
			this.listener = listener;
		}

		/**
		 * Starts the export upload and returns at once; the outcome is delivered later through
		 * onTaskComplete, not through status at the end of run().
		 */
		@Override
		public void run()
		{
			String masterControlUrl = "https://" + server + "/mc";
			// Object-valued map because the zip file is sent as a File part next to the plain
			// string values.
			LinkedHashMap<String,Object> params = new LinkedHashMap<>();
			params.put("cmd", "mobile.deficiencylist.deficiency.export");
			params.put("sessionkey", TB_Session.getSessionKey(db));
			params.put(PARAMETER_DEFICIENCY_LIST, deficiencyListID);
			params.put(PARAMETER_ZIP_FILE, new File(zipPath));

			// This runnable is registered as the completion listener of the task manager.
			AsyncTaskManager taskManager = new AsyncTaskManager(context, fm, this);
			UploadTask uploadTask = new UploadTask(masterControlUrl, params, taskManager);
			// Tag 4 set here is the tag onTaskComplete filters on; the string resource is the wait
			// message.
			taskManager.setupUploadTask(uploadTask, 4, context.getString(R.string.loading_wait), 2);
		}

		/**
		 * Receives completion callbacks from the task manager and forwards the upload result to
		 * the listener.
		 */
		@Override
		public void onTaskComplete(Object result)
		{
			Task dataTask = (Task) result;
			Integer status = dataTask.getTaskStatus();
			// Completions with other tags are ignored and do not change status or notify the
			// listener.
			if (dataTask.getTaskTag() == 4)
			{
				// A task without a status is reported as 1; otherwise the task's own status
				// becomes this runnable's status.
				this.status = (status == null) ? 1 : status;
				// The status is sent as the result code with no data Bundle.
				listener.send(this.status, null);
			}
		}
	}

	/**
	 * Denne thread sletter et filter i serveren og localt.
	 */
	public static class DeficiencyListFilterDeleteSynchronizeRunnable extends SynchronizeBackgroundRunnable
	{
		/**
		 * Request parameter carrying the ID of the filter to delete.
		 */
		public static final String JSON_COL_FILTER_ID = "filter_id";

		private String server;
		private SQLiteDatabase db;
		private Context context;
		/**
		 * Filter whose ID is sent to the server and which is removed locally once the server call
		 * succeeds.
		 */
		private DeficiencyListFilter filter;

		public DeficiencyListFilterDeleteSynchronizeRunnable(String server, SQLiteDatabase db, Context context, DeficiencyListFilter filter)
		{
			this.server = server;
			this.db = db;
			this.context = context;
			this.filter = filter;
		}

		@Override
		public void run()
		{
			// Request shape and retry follow the other runnables in this class; only the local
			// delete depends on the result.
			String masterControlUrl = "https://" + server + "/mc";
			LinkedHashMap<String,String> params = new LinkedHashMap<>();
			params.put("cmd", "mobile.deficiencylist.filter.delete");
			params.put("sessionkey", TB_Session.getSessionKey(db));
			params.put(JSON_COL_FILTER_ID, String.valueOf(filter.getID()));

			GetHttpClient httpClient = new GetHttpClient();
			httpClient.get(masterControlUrl, params);

			// A mapped status other than 5 is returned at once; 5 triggers one login and one
			// retry.
			if (!httpClient.statusOk())
			{
				if(BO_ServerComm.httpStatusToServerComm(httpClient.getStatusCode()) != 5)
				{
					status = BO_ServerComm.httpStatusToServerComm(httpClient.getStatusCode());
					return;
				}
				else
				{
					// A failed automatic login ends the job with status 11.
					if (Login_Activity.autoLogin(db, server, context) == -1)
					{
						status = 11;
						return;
					}
					else
					{
						//post again
						params.put("sessionkey", TB_Session.getSessionKey(db));
						httpClient = new GetHttpClient();
						httpClient.get(masterControlUrl, params);
						// A failed retry ends the job with its mapped status; a successful retry
						// sets 7 like a first-time success.
						if (!httpClient.statusOk())
						{
							status = BO_ServerComm.httpStatusToServerComm(httpClient.getStatusCode());
							return;
						}
						status = 7;
					}
				}
			}
			else
			{
				// Every path that reaches the transaction below has set status 7.
				status = 7; // Successful response
			}

			try
			{
				// Delete filter
				db.beginTransaction();

				// Filter items are removed before the filter itself, and the transaction is marked
				// successful only after both calls return, so a thrown exception rolls back both.
				if (status == 7)
				{
					// Remove locally
					TB_DeficiencyListFilterItem.deleteFilterItems(db, filter.getID());
					filter.delete();
					db.setTransactionSuccessful();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Any exception while deleting locally reports 1 even though the server delete
				// already succeeded.
				status = 1;
			}
			finally
			{
				db.endTransaction();
			}
		}
	}

	/**
	 * Sends a filter's name and its per-field criteria to the server with filter.update, then
	 * stores the filter and filter-item rows the server returns.
	 */
	@SuppressWarnings("unchecked")
	public static class DeficiencyListFilterSynchronizeRunnable extends
	SynchronizeBackgroundRunnable {

		/**
		 * Filter items grouped by the ID of the field they apply to; fields without an entry send
		 * no criteria.
		 */
		private HashMap<Integer, List<DeficiencyListFilterItem>> filterItems;
		private DeficiencyListFilter filter;
		/**
		 * Fields that are checked for criteria; items for fields not in this list are never sent.
		 */
		private List<DeficiencyListField> fields;
		
		private String server;
		private SQLiteDatabase db;
		private Context context;
		/**
		 * List ID sent with every filter update.
		 */
		private int deficiencyListID;

		public static final String JSON_COL_DEFICIENCY_LIST_ID = "list_id"; 
		public static final String JSON_COL_FILTER_ID = "filter_id"; 
		public static final String JSON_COL_FILTER_NAME = "name"; 
		/**
		 * Prefix of the per-field criteria parameters, e.g. fid_12 for field 12.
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

		/**
		 * Packs the filter into request parameters, sends it, and parses the returned filter
		 * tables into the database.
		 */
		@Override
		public void run() {
			String url = "https://" + server + "/mc";

			// Pack input
			LinkedHashMap<String, String> postData = new LinkedHashMap<String, String>();
			postData.put("cmd",
					"mobile.deficiencylist.filter.update");
			postData.put("sessionkey", TB_Session.getSessionKey(db));
						
			// The list ID and filter name are always sent; the filter ID only for filters that
			// already have a positive ID.
			postData.put(JSON_COL_DEFICIENCY_LIST_ID, String.valueOf(deficiencyListID));			
			postData.put(JSON_COL_FILTER_NAME, filter.getName());
			// Filters with an ID of 0 or below are sent without filter_id.
			if(filter.getID()>0){
				postData.put(JSON_COL_FILTER_ID, String.valueOf(filter.getID()));
			}
			
			// Filter items 
			for(DeficiencyListField f : fields){
				
				// Collects the string form of each item of one field before they are joined into a
				// single parameter.
				List<String> fieldFilters = new LinkedList<String>();
				// A field with a list UI sends the operator values of its items instead of their
				// values.
				boolean hasListUIRepresentation = f.hasListUIRepresentation();
				// Data types 0 and 1 are sent as plain text
				boolean isText = (f.getDataType() == 1 || f.getDataType() == 0) ? true : false;
				// Only fields that have items in the map produce a parameter.
				if(filterItems.containsKey(f.getID())){
					
					// Build list of string representation of filter items
					for(DeficiencyListFilterItem item : filterItems.get(f.getID())){
						
						// Representation order: list-UI fields send the operator, data types 0 and
						// 1 send the raw value, all others send toCgiString().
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
						// Items are joined with ","; two list items with operators 3 and 5 on
						// field 12 give fid_12=3,5.
						postData.put(JSON_COL_FIELD_PREFIX + f.getID(), SQL.collectionToString(fieldFilters, ","));
					}
				}
				
							
			}
			
			// The request is sent once; a session error leads to one login and one retry below.
			GetHttpClient client = new GetHttpClient();
			client.get(url, postData);
			InputStream inputStream = client.getContentStream();

			if (!client.statusOk()) {
				// 5: authentication required
				if (BO_ServerComm.httpStatusToServerComm(client
						.getStatusCode()) != 5) {
					status = BO_ServerComm.httpStatusToServerComm(client
							.getStatusCode());
					// The server request code is read from the error response stream and logged
					// for tracing.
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
					// The retry replaces both the client and the stream that will be parsed.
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
			// Columns of the returned filter rows, which the processor stores into
			// TB_DeficiencyListFilter.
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
			
			// Columns of the returned filter items, stored into TB_DeficiencyListFilterItem.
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
						
			// Top level of the response: the filter table and the filter item table.
			HashMap<String, JsonStreamingProcessor.JsonHierarchy> allJsonElementsDeficiencyListRelatedUpdate = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
			allJsonElementsDeficiencyListRelatedUpdate.put(
					"dl_filter_table", hierarchyDeficiencyListFilter);
			allJsonElementsDeficiencyListRelatedUpdate.put(
					"dl_filter_item_table", hierarchyDeficiencyListFilterItem);
			JsonStreamingProcessor.JsonHierarchy jsonHierarchy = new JsonStreamingProcessor.JsonHierarchy(
					allJsonElementsDeficiencyListRelatedUpdate,
					24);
			// Parsing and storing happen in one transaction so a partly processed response is
			// rolled back.
			try {

				// Begin transaction of the database
				db.beginTransaction();

				// Parse JSON and save to database
				JsonStreamingProcessor jsonProcessor = new JsonStreamingProcessor(context);
				status = jsonProcessor.processJSON(inputStream, jsonHierarchy,
						db);
				// 2: success
				if (status == 2) {
					// Commits only when processJSON returns 2; any other result rolls back in
					// finally.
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
	 * Sends a text post for one deficiency with post.message, stores the returned posts and
	 * counters, and removes the local temporary post row.
	 */
	@SuppressWarnings("unchecked")
	public static class DeficiencyListPostMessageSynchronizeRunnable extends
	SynchronizeBackgroundRunnable {

		/**
		 * Deficiency whose ID and post timestamp are sent and whose post counters are updated from
		 * the response.
		 */
		private Deficiency deficiency;
		/**
		 * Message text sent as the message parameter.
		 */
		private String message;
		/**
		 * postID is the local post row removed after success; uuid is a UUIDStorage ID resolved to
		 * the UUID string that is sent.
		 */
		private Integer postID, uuid;
		
		private String server;
		private SQLiteDatabase db;
		private Context context;
		
		/**
		 * Request parameter names for the deficiency ID, the message text and the post UUID.
		 */
		public static final String JSON_COL_FIELD_DEFICIENCY_ID = "deficiency_id";
		public static final String JSON_COL_FIELD_MESSAGE = "message"; 
		public static final String JSON_COL_FIELD_UUID = "uuid"; 
		
		/**
		 * Stores the request data; nothing is sent until run().
		 */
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

		/**
		 * Sends the message, parses the returned posts and counters, and on success updates the
		 * deficiency and deletes the local post in one transaction.
		 */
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
			// The stored UUID of the post is looked up and sent so the server can recognise this
			// post.
			postData.put(JSON_COL_FIELD_UUID, TB_UUIDStorage.getUUID(
					db, uuid));
			// The deficiency's post timestamp is sent as mdf; null is sent as an empty string.
			String deficiencyTS = deficiency.getPostTimestamp();
			postData.put("mdf", 
					deficiencyTS==null || 
					deficiencyTS=="" ? 
							"" : 
								deficiencyTS);
			
			// One request, with one login-and-retry on a session error.
			GetHttpClient client = new GetHttpClient();
			client.get(url, postData);
			InputStream inputStream = client.getContentStream();

			// Non-session errors log the server request code and return their mapped status.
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
			// Post columns use the constants of DeficiencyListGetPostsSynchronizeRunnable, so all
			// three post runnables parse the same row layout into TB_DeficiencyPost.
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
			// Posts are stored into TB_DeficiencyPost.
			JsonStreamingProcessor.JsonHierarchy hierarchyDeficiencyListPost = new JsonStreamingProcessor.JsonHierarchy(
					TB_DeficiencyPost.class, tableFieldsDeficiencyListPost,
					19);
			
			// All fields in the table has been added to the fields HashMap in order 
			// to instruct the JSON processor to store the values into the database.
			HashMap<String, JsonStreamingProcessor.JsonHierarchy> tableFieldsDeficiencyListPostCounterTS = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
			// Top-level values that are not table rows; the processor leaves them in outputValues.
			tableFieldsDeficiencyListPostCounterTS.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_TIMESTAMP, null);
			tableFieldsDeficiencyListPostCounterTS.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_NEWEST_DATE, null);			
			tableFieldsDeficiencyListPostCounterTS.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_COUNTER, null);						
			tableFieldsDeficiencyListPostCounterTS.put(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_THREADS_COUNT, null);						
			tableFieldsDeficiencyListPostCounterTS.put(
					DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_TABLE, hierarchyDeficiencyListPost);						
			// Root of the response: the four counter values and the DeficiencyPost array.
			JsonStreamingProcessor.JsonHierarchy hierarchyPost = new JsonStreamingProcessor.JsonHierarchy(
					tableFieldsDeficiencyListPostCounterTS,
					19);
			// The posts, the deficiency update and the local delete share one transaction.
			try {

				// Begin transaction of the database
				db.beginTransaction();
				
				// Parse JSON and save to database
				HashMap<String, Object> outputValues = new HashMap<String, Object>();
				// outputValues collects the top-level values needed for the deficiency update
				// below.
				JsonStreamingProcessor jsonProcessor = new JsonStreamingProcessor(context, outputValues);
				// processJSON returns 2 on success; any other value skips the update and rolls
				// back.
				status = jsonProcessor.processJSON(inputStream, hierarchyPost,
						db);
				// 2: success
				if (status == 2) {
					
					// Update deficiency attributes with data received in current synchronization
					String newestSyncTimestamp = String.valueOf(outputValues.get(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_TIMESTAMP));
					String postNewestDate = String.valueOf(outputValues.get(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_NEWEST_DATE));
					// The counters are cast to Integer; a value of another type throws, which the
					// catch turns into status 1 and a rollback.
					Integer postCounter = (Integer)outputValues.get(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_COUNTER);					
					Integer threadsCount = (Integer)outputValues.get(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_THREADS_COUNT);					
					// Copies the server's post timestamp, newest post date and counters onto the
					// deficiency row.
					TB_Deficiency.updatePostData(db, deficiency.getID(), newestSyncTimestamp, postNewestDate, postCounter, threadsCount);
					
					// Delete temp. stored data
					TB_DeficiencyPost.deletePost(db, postID);
					// Marked successful only after the local post row identified by postID has
					// been deleted.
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
	 * Uploads a file post for one deficiency with post.file, stores the returned posts and
	 * counters, and moves the local file record to the server's file ID.
	 */
	@SuppressWarnings("unchecked")
	public static class DeficiencyListPostFileSynchronizeRunnable extends
	SynchronizeBackgroundRunnable {

		/**
		 * Deficiency whose ID and post timestamp are sent and whose counters are updated.
		 */
		private Deficiency deficiency;
		/**
		 * Path of the file to upload; if no file exists there, the request is sent without a file
		 * part.
		 */
		private String fileUrl;
		/**
		 * postID is the local post row deleted after success, uuid a UUIDStorage ID, and fileID
		 * the current server ID of the file record that is rewritten afterwards.
		 */
		private Integer postID, uuid, fileID;
		
		private String server;
		private SQLiteDatabase db;
		private Context context;
		
		public static final String JSON_COL_FIELD_DEFICIENCY_ID = "deficiency_id";
		public static final String JSON_COL_FIELD_FILE = "file_to_upload"; 
		public static final String JSON_COL_FIELD_UUID = "uuid"; 
		
		/**
		 * Stores the request data; the upload happens in run().
		 */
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

		/**
		 * Uploads the file through makeMultipartRequest and, when that request completes, parses
		 * the reply and updates local data in one transaction.
		 */
		@Override
		public void run() {
			String url = "https://" + server + "/mc";

			// Pack input
			Map<String, Object> postData = new HashMap<String, Object>();
			// A plain Map with Object values because the file part is added as a File.
			postData.put("cmd",
					"mobile.deficiencylist.post.file");
			postData.put("sessionkey",
					TB_Session.getSessionKey(db));
			postData.put(JSON_COL_FIELD_DEFICIENCY_ID,
					String.valueOf(deficiency.getID()));
			postData.put(JSON_COL_FIELD_UUID, TB_UUIDStorage.getUUID(
					db, uuid));
			// null is sent as an empty mdf value.
			String deficiencyTS = deficiency.getPostTimestamp();
			postData.put("mdf", 
					deficiencyTS==null || 
					deficiencyTS=="" ? 
							"" : 
								deficiencyTS);
			
			// Add file
			File file = new File(fileUrl);
			// The file part is added only when the file exists on disk.
			if (file.exists()){
				postData.put(JSON_COL_FIELD_FILE, file);
			}
			
			// makeMultipartRequest leaves its outcome in status; the block below only parses when
			// that is 7.
			InputStream inputStream = makeMultipartRequest(db, server, context, url, postData);
									
			try {

				// The transaction is opened before the status check, so finally always has a
				// transaction to end, even when nothing is parsed.
				db.beginTransaction();
				
				// Parse JSON and save to database
				HashMap<String, Object> outputValues = new HashMap<String, Object>();
				JsonStreamingProcessor jsonProcessor = new JsonStreamingProcessor(context, outputValues);

				// Status 7 is the result of a completed upload request
				if (status == 7) {

					// All fields in the table has been added to the fields HashMap in order 
					// to instruct the JSON processor to store the values into the database.
					HashMap<String, JsonStreamingProcessor.JsonHierarchy> tableFieldsDeficiencyListPost = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
					// Same post row layout as the other post runnables.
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
						
					// The return below leaves the try early, but finally still ends the
					// transaction, so nothing from a failed parse is committed.
					status = jsonProcessor.processJSON(inputStream, hierarchyPost,
							db);
					if (status != 2)
						return;

					// Update deficiency attributes with data received in current synchronization
					String newestSyncTimestamp = String.valueOf(outputValues.get(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_TIMESTAMP));
					// A missing key turns into the string "null" through String.valueOf.
					String postNewestDate = String.valueOf(outputValues.get(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_NEWEST_DATE));
					Integer postCounter = (Integer)outputValues.get(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_COUNTER);					
					// The Files_ID value seen in the response is taken as the new server ID of the
					// uploaded file.
					Integer newestFileID = (Integer)outputValues.get(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_FILES_ID);					
					Integer threadsCount = (Integer)outputValues.get(DeficiencyListGetPostsSynchronizeRunnable.JSON_COL_DL_POST_THREADS_COUNT);					
					// Updates the deficiency's post timestamp, newest date and counters from the
					// response.
					TB_Deficiency.updatePostData(db, deficiency.getID(), newestSyncTimestamp, postNewestDate, postCounter, threadsCount);
										
					// Delete temp. stored data
					TB_DeficiencyPost.deletePost(db, postID);
					// Update File ID after synchronization
					String sql = "UPDATE " + TB_File.TABLENAME + " SET " + TB_File.COL_SERVER_ID 
							+ " = " + newestFileID  + " WHERE " + TB_File.COL_SERVER_ID 
							+ " = " + fileID;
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
	 * Downloads the posts of one deficiency newer than its stored post timestamp and updates the
	 * deficiency's post counters.
	 */
	@SuppressWarnings("unchecked")
	public static class DeficiencyListGetPostsSynchronizeRunnable extends
	SynchronizeBackgroundRunnable {

		/**
		 * Deficiency whose posts are fetched; its ID and post timestamp are sent and its counters
		 * updated.
		 */
		private Deficiency deficiency;
		
		private String server;
		private SQLiteDatabase db;
		private Context context;
		
		/**
		 * Log tag of this runnable; it shadows the outer TAG.
		 */
		private static final String TAG = "DeficiencyListGetPostsSynchronizeRunnable";
		
		/**
		 * Name of the post array in the response; the other post runnables use this and the
		 * following constants too.
		 */
		public static final String JSON_COL_DL_POST_TABLE = "DeficiencyPost";
		public static final String JSON_COL_DL_POST_ID = "ID";
		public static final String JSON_COL_DL_POST_DEFICIENCY_ID = "Deficiency_ID";
		public static final String JSON_COL_DL_POST_DATE = "Date";
		public static final String JSON_COL_DL_POST_MESSAGE = "Message";
		/**
		 * Also read from the file-post reply as the server's ID of a newly uploaded file.
		 */
		public static final String JSON_COL_DL_POST_FILES_ID = "Files_ID";
		public static final String JSON_COL_DL_POST_FILE_TYPE = "FileType";
		public static final String JSON_COL_DL_POST_FILES_EXTENSION = "Files_Extension";
		public static final String JSON_COL_DL_POST_FILES_NAME = "Files_Name";
		public static final String JSON_COL_DL_POST_USER_NAME = "User";				
		public static final String JSON_COL_DL_POST_COMPANY_NAME = "Company";
		/**
		 * Newest server timestamp, stored on the deficiency and sent back as mdf on the next
		 * request.
		 */
		public static final String JSON_COL_DL_POST_TIMESTAMP = "MaxTS"; 
		public static final String JSON_COL_DL_POST_NEWEST_DATE = "PostNewestDate"; 
		/**
		 * Post counters stored on the deficiency after each successful parse.
		 */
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

		/**
		 * Requests the posts, stores them in TB_DeficiencyPost, and copies the top-level counters
		 * onto the deficiency in one transaction.
		 */
		@Override
		public void run() {
			String url = "https://" + server + "/mc";
			String sessionKey = TB_Session.getSessionKey(db);
			// The timestamp is read before the request and sent as mdf; null becomes an empty
			// string.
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

			// One request, with one login-and-retry on a session error.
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
					// Other errors log the server request code and return their mapped status.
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
					// The retry replaces the client and the stream that will be parsed.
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
			// Columns of each post row stored into TB_DeficiencyPost.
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
			// Top-level values collected into outputValues rather than stored as rows.
			tableFieldsDeficiencyListPostCounterTS.put(JSON_COL_DL_POST_TIMESTAMP, null);
			tableFieldsDeficiencyListPostCounterTS.put(JSON_COL_DL_POST_NEWEST_DATE, null);
			tableFieldsDeficiencyListPostCounterTS.put(JSON_COL_DL_POST_COUNTER, null);
			tableFieldsDeficiencyListPostCounterTS.put(JSON_COL_DL_POST_THREADS_COUNT, null);
			tableFieldsDeficiencyListPostCounterTS.put(
					JSON_COL_DL_POST_TABLE, deficienciePostTableHiearchy);						
			// Root node: the four top-level values plus the DeficiencyPost array.
			JsonStreamingProcessor.JsonHierarchy hierarchyPost = new JsonStreamingProcessor.JsonHierarchy(
					tableFieldsDeficiencyListPostCounterTS,
					19);
				
			// Posts and counters are written in one transaction.
			try {

				// Begin transaction of the database
				db.beginTransaction();

				// Output values from the JSON processor
				HashMap<String, Object> outputValues = new HashMap<String, Object>();
				
				// Parse JSON and save to database
				JsonStreamingProcessor jsonProcessor = new JsonStreamingProcessor(context, outputValues);
				// A result other than 2 skips the counter update, and the posts already inserted
				// are rolled back.
				status = jsonProcessor.processJSON(inputStream, hierarchyPost,
						db);				
				// 2: success
				if (status == 2) {
					
					// Update deficiency attributes with data received in current synchronization
					String newestSyncTimestamp = String.valueOf(outputValues.get(JSON_COL_DL_POST_TIMESTAMP));
					// Missing keys become the string "null" through String.valueOf; the counters
					// are cast to Integer.
					String postNewestDate = String.valueOf(outputValues.get(JSON_COL_DL_POST_NEWEST_DATE));
					Integer postCounter = (Integer)outputValues.get(JSON_COL_DL_POST_COUNTER);					
					Integer threadsCount = (Integer)outputValues.get(JSON_COL_DL_POST_THREADS_COUNT);					
					TB_Deficiency.updatePostData(db, deficiency.getID(), newestSyncTimestamp, postNewestDate, postCounter, threadsCount);
					// Commits the posts and the deficiency update together.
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

	/**
	 * Makes sure every attachment in a collection has its local files, downloading the missing
	 * ones inline and stopping when the device is offline.
	 */
	public static class DeficiencyAttachmentsLoadRunnable
			extends SynchronizeBackgroundRunnable
	{
		private Context context;
		private int deficiencyListId;
		/**
		 * Attachments to check, each with a file type, a Files_ID and an extension.
		 */
		private AttachmentCollection attachmentCollection;


		public DeficiencyAttachmentsLoadRunnable (Context context, int deficiencyListId, AttachmentCollection attachmentCollection)
		{
			this.context = context;
			this.deficiencyListId = deficiencyListId;
			this.attachmentCollection = attachmentCollection;
		}


		/**
		 * Checks each attachment in order; status 2 means all were present or downloaded, 9 or 10
		 * means a missing file was found while offline.
		 */
		@Override
		public void run ()
		{
			try
			{
				// The database is taken from the application object; the runnable receives none.
				PictureStorageManager picStorageMan = PictureStorageManager.getInstance(context);
				SQLiteDatabase db = ((DesktopApp)context.getApplicationContext()).getReadableDatabase();

				for (Attachment att : attachmentCollection)
				{
					// Type 0 is handled as a picture, every other type as a file named by its
					// extension.
					if (att.getFileType() == 0)
					{
						// Only a missing picture needs a download, so a list that is fully on disk
						// finishes without network access.
						String filename = picStorageMan.getFullFileName(String.valueOf(deficiencyListId), att.getFilesID(), 5);
						if (! new File(filename).exists())
						{
							// Offline with a missing picture stops the whole run with status 9;
							// attachments after this one are not checked.
							if (!BO_ServerComm.isConnected(context))
							{
								status = 9;
								return;
							}
							// The picture is downloaded inline from the configured server.
							PictureStorageManager.PictureDownloadRunnable runnable = new PictureStorageManager.PictureDownloadRunnable(db, context, ConfigurationFragment.getServer(context), String.valueOf(deficiencyListId), att.getFilesID().intValue(), 5);
							runnable.run();
						}
					}
					else
					{
						// Non-picture attachments live at <root>/<listId>/<Files_ID>.<ext>.
						String filename = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" +
								deficiencyListId + "/" + att.getFilesID() + "." + att.getFileExtension();
						if (!new File(filename).exists())
						{
							// Offline with a missing file stops with status 10.
							if (!BO_ServerComm.isConnected(context))
							{
								status = 10;
								return;
							}
							picStorageMan.downloadDeficiencyAttachment(filename, String.valueOf(deficiencyListId), att.getFilesID(), att.getFileExtension(), context, null, null);
						}
						// Type 1 also needs a second file of download kind 7.
						if (att.getFileType() == 1)
						{
							// Unlike the checks above, this download is started without testing
							// the connection first.
							filename = picStorageMan.getFullFileName(String.valueOf(deficiencyListId), att.getFilesID(), 7);
							if (!new File(filename).exists())
							{
								PictureStorageManager.PictureDownloadRunnable runnable = new PictureStorageManager.PictureDownloadRunnable(db, context, ConfigurationFragment.getServer(context), String.valueOf(deficiencyListId), att.getFilesID().intValue(), 7);
								runnable.run();
							}
						}
					}
				}
				// Set only when the loop ends without an early return or exception.
				status = 2;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				status = 1;
			}
		}
	}

	/**
	 * Downloads the missing pictures for a list of file IDs, one at a time on the calling thread.
	 */
	public static class DeficiencyPicturesLoadRunnable
			extends SynchronizeBackgroundRunnable
	{
		private Context context;
		private int deficiencyListId;
		/**
		 * File IDs as strings; a value that is not an integer throws in Integer.valueOf and ends
		 * the run with status 1.
		 */
		private List<String> deficiencyFiles;


		public DeficiencyPicturesLoadRunnable (Context context, int deficiencyListId, List<String> deficiencyFiles)
		{
			this.context = context;
			this.deficiencyListId = deficiencyListId;
			this.deficiencyFiles = deficiencyFiles;
		}


		/**
		 * Checks each picture in order; status 2 when all are present, 9 when one is missing while
		 * offline, 1 on an exception.
		 */
		@Override
		public void run ()
		{
			try
			{
				PictureStorageManager picStorageMan = PictureStorageManager.getInstance(context);
				SQLiteDatabase db = ((DesktopApp)context.getApplicationContext()).getReadableDatabase();

				for (String fileId : deficiencyFiles)
				{
					// Local path of the picture for download kind 5; an existing file is not
					// downloaded again.
					String filename = picStorageMan.getFullFileName(String.valueOf(deficiencyListId), Integer.valueOf(fileId), 5);
					if (! new File(filename).exists())
					{
						// Offline with a missing picture stops the run with status 9 and skips the
						// remaining IDs.
						if (!BO_ServerComm.isConnected(context))
						{
							status = 9;
							return;
						}
						// This constructor variant takes a trailing null argument that the other
						// calls in this class do not pass.
						PictureStorageManager.PictureDownloadRunnable runnable = new PictureStorageManager.PictureDownloadRunnable(db, context, ConfigurationFragment.getServer(context), String.valueOf(deficiencyListId), Integer.valueOf(fileId), 5, null);
						runnable.run();
					}
				}
				status = 2;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				status = 1;
			}
		}
	}

	/**
	 * Downloads the missing blueprint pictures, zips and section images of a list, unpacks each
	 * zip right after its download, and reports progress against a precomputed byte estimate.
	 */
	public static class DeficiencyListBlueprintsLoadRunnable
			extends SynchronizeBackgroundRunnable
	{
		/**
		 * Bundle keys: ESTIMATED_SIZE holds the total, ESTIMATED_SIZE_<id> the size of one
		 * blueprint, PROCESSED_SIZE the running count; ACTUAL_SIZE starts at 0.
		 */
		public static final String ESTIMATED_SIZE = "EstimatedSize";
		public static final String ACTUAL_SIZE = "ActualSize";
		public static final String PROCESSED_SIZE = "ProcessedSize";
		private Context context;
		/**
		 * int counters, so the summed sizes are limited to the int range.
		 */
		private int estimatedSize;
		private int processedSize;
		private int deficiencyListId;
		private SQLiteDatabase db;
		/**
		 * Called on every published chunk without a null check, so it must be set before the
		 * download phase.
		 */
		private ProgressTracker onProgressListener;
		/**
		 * One Bundle, shared with the zip downloads, that carries both the estimates and the
		 * running count.
		 */
		private Bundle bundle = new Bundle();


		public DeficiencyListBlueprintsLoadRunnable (SQLiteDatabase db, Context context, int deficiencyListId, ProgressTracker tracker)
		{
			this.db = db;
			this.context = context;
			this.deficiencyListId = deficiencyListId;
			this.onProgressListener = tracker;
		}

		/**
		 * Swaps the tracker; the publisher reads the field on each call, so later updates reach
		 * the new tracker.
		 */
		public void setOnProgressListener (ProgressTracker listener)
		{
			this.onProgressListener = listener;
		}

		/**
		 * First walks all blueprints to decide what is missing and how large it is, then downloads
		 * in a second pass so the total is known before the first progress event.
		 */
		@Override
		public void run ()
		{
			try
			{
				PictureStorageManager picMan = PictureStorageManager.getInstance(context);
				// Maps a Files_ID to two flags: index 0 for the thumbnail download, index 1 for
				// the zip download.
				SparseArray<List<Boolean>> downloadArray = new SparseArray<>();
				// Maps a section ID to its local URI and remote file name for each section image
				// that is missing.
				SparseArray<Pair<Uri, String>> sectionDownloadArray = new SparseArray<>();
				Cursor cursor = TB_DeficiencyListLocationPicture.getAllBlueprintFiles(db, deficiencyListId);
				while (cursor.moveToNext())
				{
					// ID is the table row used to look up sections; Files_ID names the files on
					// disk and on the server.
					int tbIndex = cursor.getInt(cursor.getColumnIndex("ID"));
					int id = cursor.getInt(cursor.getColumnIndex("Files_ID"));
					int thumbnailSize = cursor.getInt(cursor.getColumnIndex("ThumbnailSize"));
					int zipSize = cursor.getInt(cursor.getColumnIndex("Size"));
					// Local URI of download kind 8 for this blueprint, used to test whether it
					// already exists.
					Uri uriFile = picMan.getPictureUri(String.valueOf(deficiencyListId), id, 8);

					boolean downloadThumbnail = false;
					boolean downloadZip = false;
					// Only a missing file with a positive size is queued and counted; a size of 0
					// is never downloaded.
					if (!new File(uriFile.getPath()).exists() && thumbnailSize > 0)
					{
						downloadThumbnail = true;
						estimatedSize += thumbnailSize;
						// Per-blueprint estimate; when the zip is also needed it overwrites this
						// entry, e.g. thumbnail 2000 and zip 50000 leave ESTIMATED_SIZE_9 at 50000
						// while the total grows by 52000.
						bundle.putInt(ESTIMATED_SIZE+"_"+id, thumbnailSize);
					}

					// Existence of <id>_zip decides whether the zip is still needed.
					String zipFileAddr = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" +
							deficiencyListId + "/" + id + "_zip";
					Uri.Builder uriBuilder = new Uri.Builder();
					uriBuilder.path(zipFileAddr);
					uriFile = uriBuilder.build();

					if (!new File(uriFile.getPath()).exists() && zipSize > 0)
					{
						downloadZip = true;
						estimatedSize += zipSize;
						bundle.putInt(ESTIMATED_SIZE+"_"+id, zipSize);
						Log.e("DeficiencyListSynchronization", "Loading " + zipFileAddr);
					}
					else
					{
						Log.i("DeficiencyListSynchronization", "Ok " + zipFileAddr);
					}

					// Sections belong to the table row, not to the Files_ID.
					List<DeficiencyListLocationSection> sections = TB_DeficiencyListLocationSection.getSections(db, tbIndex);
					for (DeficiencyListLocationSection section : sections)
					{
						// The helper receives the list, file and section IDs, the section
						// timestamp and a name template, and returns the local URI and the remote
						// name.
						Pair<Uri, String> pair = picMan.getDeficiencyLocationSectionUris(String.valueOf(deficiencyListId), id, section.getID(), section.getTimestamp(), "section.large.-!ts!-.-!sid!-.jpg");
						if (!new File(pair.first.getPath()).exists())
						{
							estimatedSize += section.getThumbnailSize();
							// Missing sections add their thumbnail size to the total and are
							// downloaded after all blueprints.
							sectionDownloadArray.put(section.getID(), pair);
						}
					}

					// Every blueprint gets an entry, even when both flags are false, so the unpack
					// step below still checks it.
					downloadArray.put(id, Arrays.asList(downloadThumbnail, downloadZip));
				}
				cursor.close();
				// The total is stored once before the download phase; ACTUAL_SIZE is set to 0.
				bundle.putInt(ESTIMATED_SIZE, estimatedSize);
				bundle.putInt(ACTUAL_SIZE, 0);

				// Replaces any publisher on the shared manager; each callback adds its value to
				// processedSize and sends the whole Bundle.
				picMan.setDownloadPublisher(new ProgressPublisher<Integer>()
				{
					@Override
					public void publishProgressValue (Integer value, long percent)
					{
						processedSize += percent;
						bundle.putInt(PROCESSED_SIZE, processedSize);
						onProgressListener.onProgress(bundle);
					}
				});

				// Blueprints are processed one by one: thumbnail, then zip, then unpack.
				for (int i = 0; i < downloadArray.size(); i++)
				{
					int index = downloadArray.keyAt(i);
					List<Boolean> list = downloadArray.valueAt(i);
					if (list.get(0))
					{
						new PictureStorageManager.PictureDownloadRunnable(db, context, ConfigurationFragment.getServer(context), String.valueOf(deficiencyListId), index, 8, null).run();
					}
					if (list.get(1))
					{
						// The zip download gets the progress Bundle as an extra argument, unlike
						// the thumbnail download.
						new PictureStorageManager.PictureDownloadRunnable(db, context, ConfigurationFragment.getServer(context), String.valueOf(deficiencyListId), index, 17, bundle).run();
					}

					//Unpack it immediately
					String path = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" +
							deficiencyListId + "/";
					// A <id>.zip left in the list folder is unpacked and then deleted, whether it
					// came from this run or was already there.
					File zipFile = new File(path + index + ".zip");
					if (zipFile.exists())
					{
						// Unpacking happens right after each download rather than after all of
						// them.
						ZipManager.getInstance().unpackZip(path, index, "zip");

						//Delete the zipfile
						zipFile.delete();
					}
				}

				// Section images are downloaded last, using the URI and name collected in the
				// first pass.
				for (int i = 0; i < sectionDownloadArray.size(); i++)
				{
					Pair<Uri, String> pair = sectionDownloadArray.valueAt(i);
					new PictureStorageManager.PictureDownloadRunnable(db, ConfigurationFragment.getServer(context), pair.second, pair.first.getPath()).run();
				}

				// Reached only when every download and unpack finished without an exception.
				status = 2;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				status = 1;
			}
		}
	}

	/**
	 * Uploads a new list image or asks the server to remove the current one, then stores the
	 * returned image ID on the list row.
	 */
	public static class DeficiencyListImageUpdateSynchronizeRunnable
			extends SynchronizeBackgroundRunnable
	{
		public static final String JSON_COL_DEFICIENCYLIST_LIST_ID = "list_id";
		public static final String JSON_COL_DEFICIENCYLIST_IMAGE_ID = "image_id";
		/**
		 * Database handle for the session key, the multipart request and the local update.
		 */
		private SQLiteDatabase dbh;
		private String server;
		private Context context;
		private int deficiencyListId;
		/**
		 * Path or URI string of the new image; null means the current image is to be removed.
		 */
		private String deficiencyListImagePath;

		public DeficiencyListImageUpdateSynchronizeRunnable (String server, SQLiteDatabase dbh, Context context, int deficiencyListId, String deficiencyListImagePath)
		{
			this.server = server;
			this.dbh = dbh;
			this.context = context;
			this.deficiencyListId = deficiencyListId;
			this.deficiencyListImagePath = deficiencyListImagePath;
		}


		/**
		 * Sends image.update and, when the request completes, writes the image ID from the reply
		 * into DeficiencyList.Image_ID.
		 */
		@Override
		public void run ()
		{
			String url = "https://" + server + "/mc";
			String sessionKey = TB_Session.getSessionKey(dbh);
			LinkedHashMap<String, Object> params = new LinkedHashMap<>();
			params.put("cmd", "mobile.deficiencylist.image.update");
			params.put("sessionkey", sessionKey);
			params.put("list_id", String.valueOf(deficiencyListId));
			InputStream inputStream;
			// null sends delete_current_image=1 and no file; otherwise the file is attached when
			// it exists.
			if (deficiencyListImagePath == null)
				params.put("delete_current_image", "1");
			else
			{
				Uri imageUri = Uri.parse(deficiencyListImagePath);
				File file = new File(imageUri.getPath());
				// A missing file leaves list_image out, so the request goes without an image part.
				if (file.exists())
					params.put("list_image", file);
			}

			// makeMultipartRequest leaves its outcome in status, which decides whether the reply
			// is parsed.
			inputStream = makeMultipartRequest(dbh, server, context, url, params);

			try
			{
				// The transaction is opened before the status check, so finally always has one to
				// end.
				dbh.beginTransaction();
				JsonStreamingProcessor processor = new JsonStreamingProcessor(context);
				if (status == 7)
				{
					HashMap<String, JsonStreamingProcessor.JsonHierarchy> twoParamsHash = new HashMap<>();
					twoParamsHash.put(JSON_COL_DEFICIENCYLIST_LIST_ID, null);
					twoParamsHash.put(JSON_COL_DEFICIENCYLIST_IMAGE_ID, null);
					// Both values map onto TB_DeficiencyList; the processor returns their numbers
					// through getCgiNumberIdsHash.
					JsonStreamingProcessor.JsonHierarchy hierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyList.class, twoParamsHash, 18);
					status = processor.processJSON(inputStream, hierarchy, dbh);
					// Returning here still runs finally, which ends the transaction without
					// committing.
					if (status != 2)
						return;

					// The returned list and image IDs are read as numbers from the processor's ID
					// map.
					HashMap<String, Integer> hash = processor.getCgiNumberIdsHash();
					Integer parentId = hash.get(JSON_COL_DEFICIENCYLIST_LIST_ID);

					//Store the returned image id on the deficiency list
					String updateSQL = "UPDATE DeficiencyList SET Image_ID = "+hash.get(JSON_COL_DEFICIENCYLIST_IMAGE_ID)+" WHERE ID = "+parentId;
					// E.g. list_id 5 and image_id 77 run "UPDATE DeficiencyList SET Image_ID = 77
					// WHERE ID = 5".
					dbh.execSQL(updateSQL);

					dbh.setTransactionSuccessful();
				}
			}
			catch (Exception e)
			{
				status = 1;
				e.printStackTrace();
			}
			finally
			{
				dbh.endTransaction();
			}
		}
	}

	/**
	 * Uploads one local deficiency with its changed values, files, marker and changed status log,
	 * then on success renames the temporary files to their server IDs and deletes the local row;
	 * on failure it marks the row for a later retry.
	 */
	public static class DeficiencyListDeficiencySynchronizeRunnable extends SynchronizeBackgroundRunnable
	{
		/**
		 * Log tag of this runnable; it shadows the outer TAG.
		 */
		private static final String TAG = "DeficiencyListDeficiencySynchronizeRunnable";
		
		public static final String JSON_COL_DEFICIENCYLIST_LIST_ID = "list_id";
		/**
		 * def_id is sent for a deficiency that already has a server ID, uuid for a new one.
		 */
		public static final String JSON_COL_DEFICIENCYLIST_DEFICIENCY_ID = "def_id";
		public static final String JSON_COL_DEFICIENCYLIST_DEFICIENCY_LOCATION = "location";
		public static final String JSON_COL_DEFICIENCYLIST_DEFICIENCY_UUID = "uuid";
		/**
		 * Prefix of the changed-value parameters, e.g. fid_31 for field 31.
		 */
		public static final String JSON_COL_DEFICIENCYLIST_FIELD = "fid_";
		/**
		 * Infix of file parts: <uuid>_file_<type>, with _<id> added for files that have a server
		 * ID and _x for files to delete on the server.
		 */
		public static final String JSON_COL_DEFICIENCYLIST_FILE = "_file_";
		/**
		 * Prefix of the thumbnail part sent with type-1 files, followed by the file's UUID.
		 */
		public static final String JSON_COL_DEFICIENCYLIST_THUMBNAIL = "thumb_";
		/**
		 * Infix of the coordinate part: <uuid>_latlong_<type>.
		 */
		public static final String JSON_COL_DEFICIENCYLIST_LL = "_latlong_";
		public static final String JSON_COL_DEFICIENCYLIST_TIMESTAMP = "mdf";
		/**
		 * Status-log parameters: comment, UUID, file parts sf_<type>_<Files_ID> and thumbnail
		 * parts sfthumb_<Files_ID>.
		 */
		public static final String JSON_COL_DEFICIENCYLIST_STATUSLOG_COMMENT = "sc";
		public static final String JSON_COL_DEFICIENCYLIST_STATUSLOG_UUID = "suuid";
		public static final String JSON_COL_DEFICIENCYLIST_STATUSLOG_FILE = "sf";
		public static final String JSON_COL_DEFICIENCYLIST_STATUSLOG_FILE_VIDEO_THUMBNAIL = "sfthumb";
		/**
		 * Top-level flag in the reply; when the processor reports it, run() ends with status 8.
		 */
		public static final String JSON_COL_DEFICIENCYLIST_DEFINITIONS_OUTDATED = "outdated";

		/**
		 * Columns of the returned file rows; the processor maps temporary file names to new IDs
		 * from them.
		 */
		public static final String JSON_COL_FILE_NAME = "Name";
		public static final String JSON_COL_FILE_ID = "Files_ID";
		public static final String JSON_COL_FILES = "DeficiencyFile_table";
		
		private String server;
		private SQLiteDatabase db;
		/**
		 * Set only when run() reaches its final failure block; early returns leave it false.
		 */
		private boolean isFailed;
		/**
		 * A value of 0 or below marks a deficiency that was created locally and never reached the
		 * server.
		 */
		private int deficiencyID;
		private Context context;
		/**
		 * Supplies the progress publisher for this deficiency's upload.
		 */
		private ModuleSynchronizationState synchronizeState;
	
		/**
		 * Read by the caller after run() to count failed deficiencies.
		 */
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
		
		/**
		 * Builds a multipart request from local data, posts it, parses the reply in a transaction,
		 * and on a non-2 status records the failure on the deficiency row.
		 */
		@Override
		public void run()
		{
			String url = "https://" + server + "/mc";
			
			// The deficiency row is loaded by ID; its list ID, UUID, values and sync status drive
			// the rest of the method.
			Deficiency deficiency = new Deficiency(db);
			deficiency = (Deficiency) deficiency.get(deficiencyID);
			// New deficiencies are identified by UUID on the server instead of by ID.
			boolean isNew = (deficiencyID <= 0);
			
			// This local variable shadows the inherited status field; only deficiencies whose
			// SynchronizationStatus is 0, 2 or 4 are uploaded.
			int status = deficiency.getSynchronizationStatus();
			if (status != 0 && status != 2 && status != 4)
			{
				// Other sync states stop with status 4, before any request and without setting
				// isFailed.
				this.status = 4;
				return;
			}
			
			int listID = deficiency.getDeficiencyListID();
			int uuidID = deficiency.getUUID();
			DeficiencyList list = new DeficiencyList(db);
			list = (DeficiencyList) list.get(listID);
			// Folder holding the list's pictures and files; every file part below is read from it.
			String picStorePath = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" + listID + "/";
			
			String uuid = TB_UUIDStorage.getUUID(db, uuidID);
			// The list's definitions timestamp is sent as mdf; moveToFirst assumes the list row
			// exists.
			Cursor dlCursor = TB_DeficiencyList.getDeficiencyLists(db, String.valueOf(listID), 2);
			dlCursor.moveToFirst();
			String defTstamp = dlCursor.getString(dlCursor.getColumnIndex("DefinitionsTimestamp"));
			dlCursor.close();
			
			LinkedHashMap <String, Object> postValues = new LinkedHashMap <String, Object> ();
			// The command depends on whether the list is a new capture list.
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
			
			// The deficiency's marker data is sent as one export string.
			postValues.put(JSON_COL_DEFICIENCYLIST_DEFICIENCY_LOCATION, TB_DeficiencyMarker.getExportString(db, deficiencyID));

			//If status log item has been changed, send it too
			int statusLogID = TB_DeficiencyStatusLog.getStatusLogIdToUpdate(db, deficiencyID, true);
			// A status log item is sent only when one is found for update.
			DeficiencyListStatusLogItem statusLogItem = TB_DeficiencyStatusLog.getItem(db, context, statusLogID, listID);
			
			if(statusLogItem != null)
			{
				Integer statusLogUUID = statusLogItem.getUuidStorageID();
				String statusLogUUIDString = TB_UUIDStorage.getUUID(db,statusLogUUID);

				// Records the status log ID in TB_Constants under StatusLogToUpdateID, or "0" when
				// the item has none.
				TB_Constants.setValue(db, "StatusLogToUpdateID", (statusLogItem.getStatusLogID() != null ? String.valueOf(statusLogItem.getStatusLogID()): "0"));

				// Comment and UUID are sent only when they are present.
				if(statusLogItem.getComment() != null)
					postValues.put(JSON_COL_DEFICIENCYLIST_STATUSLOG_COMMENT, statusLogItem.getComment());
				if(statusLogUUIDString != null)
					postValues.put(JSON_COL_DEFICIENCYLIST_STATUSLOG_UUID, statusLogUUIDString);
				if(statusLogItem.getStatusFiles() != null) 
				{
					// Each status file is sent under sf_<type>_<Files_ID>, e.g. sf_0_88 for
					// picture 88, and only when the local file exists.
					for(Attachment statusLogFile : statusLogItem.getStatusFiles())
					{
						String fileSuffix = "";
						// Type-0 status files are read from <Files_ID>.large.jpg, other types from
						// <Files_ID>.<extension>.
						if(statusLogFile.getFileType() == 0)
							fileSuffix = "large.jpg";
						else
							fileSuffix = statusLogFile.getFileExtension();


						File file = new File(picStorePath + statusLogFile.getFilesID() + "." + fileSuffix);
						if(file.exists())
							postValues.put(JSON_COL_DEFICIENCYLIST_STATUSLOG_FILE + "_" + statusLogFile.getFileType() + "_" + statusLogFile.getFilesID(), file);

						// Type-1 status files also send <Files_ID>.large.jpg as sfthumb_<Files_ID>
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
			// Maps each modified field's ID to its system name, which is the key into the
			// deficiency's values.
			Map <Integer, String> changedFields = TB_DeficiencyValueSynchronizationStatus.getModifiedFields(db, deficiencyID);
			Iterator <Map.Entry<Integer, String>> iterator = changedFields.entrySet().iterator();
			while(iterator.hasNext())
			{
				Map.Entry <Integer, String> field = iterator.next();
				String systemName = field.getValue();
				Integer characteristicsID = field.getKey();
				// A null value is sent as an empty string; a value equal to the string "null" is
				// not sent at all; anything else is sent as its string, e.g. fid_31=5.
				Object valueObj = systemNameValueMap.get(systemName);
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
			
			// Local file ID to type and extension, kept for renaming the files after a successful
			// reply.
			SparseIntArray fileTypesHash = new SparseIntArray();
			SparseArray <String> fileExtensionsHash = new SparseArray <String> ();
			//Loop through all files of the deficiency and add them to the request
			Cursor cursor = TB_DeficiencyFile.getDeficiencyFiles(db, deficiencyID, 0, false);
			// Every file row of the deficiency becomes a request part or a delete marker.
			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				int id = cursor.getInt(cursor.getColumnIndex("ID"));
				int fileType = cursor.getInt(cursor.getColumnIndex("FileType"));
				String fileExtension = cursor.getString(cursor.getColumnIndex("FileExtension"));
				String latlong = cursor.getString(cursor.getColumnIndex("LatitudeLongitude"));
				// Types and extensions are recorded for every row, deleted ones included.
				fileTypesHash.put(id, fileType);
				fileExtensionsHash.put(id, fileExtension);
				
				int uuid_storageID = cursor.getInt(cursor.getColumnIndex("UUIDStorage_ID"));
				int isDeleted = cursor.getInt(cursor.getColumnIndex("Deleted"));
				// The file's UUID string prefixes all of its part names.
				String uuidStr = TB_UUIDStorage.getUUID(db, uuid_storageID);
				
				boolean delete = (isDeleted == 1);
				
				// A deleted file with a server ID is sent as <uuid>_file_<type>_<id>_x with an
				// empty value, e.g. u_file_0_15_x; one without a server ID is only deleted from
				// disk.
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

					// relatedID is the local file ID for a new deficiency and the stored Files_ID
					// otherwise; it names the file on disk.
					File file = null; 
					boolean fileDoesNotExist = false;
					// Picks the file to send by type; types outside 0 to 3 leave file null and
					// fileDoesNotExist false.
					switch(fileType)
					{
						case 0:
							// Pictures try the temporary full-size file first, then the large and
							// then the medium thumbnail; the thumbnail names use the absolute ID,
							// so -4 looks for the file of 4.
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
										// With none of the three present, the deficiency is still
										// sent, without this picture.
										fileDoesNotExist = true;
									}
								}
							}
							break;
						case 2:
						case 3:
							// Types 2 and 3 are read from <relatedID>.<extension>.
							file = new File(picStorePath + String.valueOf(relatedID) + "." + fileExtension);
							fileDoesNotExist = !file.exists();
							break;
						case 1:
							// Type 1 is read the same way and, when present, also sends
							// <relatedID>.thumb.large.jpg as thumb_<uuid>.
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

					// Coordinates are sent whenever the row has them, even when the file itself is
					// missing.
					if(latlong != null)
						postValues.put(uuidStr + JSON_COL_DEFICIENCYLIST_LL + fileType, latlong);

					if(!fileDoesNotExist)
					{
						// Files with a server ID send <uuid>_file_<type>_<id>, e.g. u_file_2_40;
						// files without one send <uuid>_file_<type>.
						if(id > 0)
							postValues.put(uuidStr + JSON_COL_DEFICIENCYLIST_FILE + fileType + "_" + id, file);
						else
							postValues.put(uuidStr + JSON_COL_DEFICIENCYLIST_FILE + fileType, file);
					}

				}
				cursor.moveToNext();
			}
			// All parts are collected before the request starts.
			cursor.close();
			
	 	 	MultipartHttpClient httpClient = null;
			InputStream responseStream = null;
			try
			{
				// The upload is skipped when the inherited status is already 1.
				if(this.status != 1)
				{
					httpClient = new MultipartHttpClient(url);
					
					// The publisher for this deficiency is looked up in the shared synchronization
					// state.
					ProgressPublisher progressPublisher = synchronizeState.getPublisher(deficiencyID);
					//Just to indicate something to the user
					progressPublisher.publishProgressValue(32768L,32768L);
					
					// The first post reports progress through the publisher; the retry after a
					// login posts without one.
					responseStream = httpClient.doPost(postValues, progressPublisher);
				
					if(!httpClient.isStatusOK())
					{
						// A session error logs in again, updates the key and posts the same parts
						// once more on the same client.
						if(BO_ServerComm.httpStatusToServerComm(httpClient.getHttpStatusCode()) == 5)
						{
							Long loginID = Login_Activity.autoLogin(db, server, context);
							if(loginID != -1)
							{
								postValues.put("sessionkey", TB_Session.getSessionKey(db));
								responseStream = httpClient.doPost(postValues, null);
							}
							else
							{
								// A failed login returns with 11, skipping both the parse and the
								// failure block at the end.
								this.status = 11;
								return;
							}
						}
						else
						{
							// Other HTTP errors return their mapped status after logging the
							// server request code, also skipping the failure block.
							this.status = BO_ServerComm.httpStatusToServerComm(httpClient.getHttpStatusCode());
							
							Log.e(TAG, "Server request log ID: " + String.valueOf(httpClient.getServerRequestCode(responseStream)));
							return;
						}
					}
					// The final HTTP status decides the next step; only 7 leads to parsing.
					this.status = BO_ServerComm.httpStatusToServerComm(httpClient.getHttpStatusCode());
				}
			    
			}
			catch (NullPointerException e) 
			{
				e.printStackTrace();
				// A NullPointerException during the request becomes 6, which the failure block
				// turns into SynchronizationStatus 4.
				this.status = 6;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				this.status = 1;
			}
			
			try
			{
				// Parsing, file renames, the local delete and the preference cleanup are committed
				// together or not at all.
				db.beginTransaction();
				//Get the status and delete the deficiency if it is OK. 
				JsonStreamingProcessor jsonStructure = new JsonStreamingProcessor(context);
				// Only a completed request is parsed; any other status goes straight to the
				// failure block.
				if(this.status == 7)
				{
					// Returned file rows carry the new Files_ID and the temporary Name, from which
					// the processor builds its file-name map.
					HashMap <String, JsonHierarchy> deficiencyFileChilds = new HashMap <String, JsonHierarchy> ();
					deficiencyFileChilds.put(JSON_COL_FILE_ID, null);
					deficiencyFileChilds.put(JSON_COL_FILE_NAME, null);
					
					JsonHierarchy deficiencyFileStruct = new JsonHierarchy(TB_DeficiencyFile.class, deficiencyFileChilds, 8);

					HashMap <String, JsonHierarchy> statusFileChilds = new HashMap <String, JsonHierarchy> ();
					statusFileChilds.put("ID", null);
					statusFileChilds.put("Deficiency_ID", null);
					
					// Returned status log and status file rows are stored through their table
					// classes.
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
					
					// The root has no table class; it only groups the tables and the outdated
					// flag.
					JsonHierarchy deficiencyListStruct = new JsonHierarchy(null, deficiencyListChilds, 8);
					
					this.status = jsonStructure.processJSON(responseStream, deficiencyListStruct, db);
					// An outdated reply sets 8 and returns; finally rolls back, and the failure
					// block is skipped, so SynchronizationStatus is left as it was.
					if(jsonStructure.isOutdated())
					{
						this.status = 8;
						return;
					}
				}
				// Success path: rename temporary files, move unsynced posts, delete the local row
				// and commit.
				if(this.status == 2)
				{	
					// Maps each temporary file name from the reply to the server ID it received.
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
							// The local file ID is recovered from the temporary name;
							// SparseIntArray.get returns 0 for an unknown ID, so such a file is
							// treated as a picture.
							tempID = manager.getTemporaryFileID(tempFileName);
							int fileType = fileTypesHash.get(tempID);
							String fileExt = fileExtensionsHash.get(tempID);
							
							tempFile = new File(parentFolder + tempFileName);
							// Target names: pictures get the download-kind-5 path of the new ID,
							// types 1 to 3 become <newID>.<ext>, e.g. 812.pdf.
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
							
							// Thumbnails of the local ID are renamed to the kind-7 and kind-6
							// paths of the new ID when they exist.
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
						// An edit of a deficiency without any status log gets an empty
						// DeficiencyStatusLog_table and no Deficiency_ID; its ID does not change.
						Integer newDeficiencyIDServer = (Integer) jsonStructure.getCgiNumberIdsHash().get("Deficiency_ID");
						//Point any unsynced posts of the deficiency to the new ID
						if (newDeficiencyIDServer != null)
							TB_DeficiencyPost.updateUnsyncedPosts(db, deficiency.getID(), newDeficiencyIDServer);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						// Rethrown so the outer catch sets status 1 and the transaction rolls
						// back.
						throw e;
					}
					//Remove the deficiency if sync was OK
					TB_Deficiency.deleteCascade(db, context, String.valueOf(deficiencyID), isNew, isNew, true);

					//Delete the new template ID if it refers to this deficiency
					SharedPreferences prefs = context.getSharedPreferences("GenericListPreferences", Context.MODE_PRIVATE);
					// A template preference for this list that points at the deficiency just
					// removed is dropped, e.g. key DeficiencyListTemplatePref_7 holding the same
					// ID.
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
					
					// Commits the parsed rows, post moves and local delete together.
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
			
			// Reached for every status other than 2 that did not return earlier, including status
			// 1 from the transaction.
			if(this.status != 2)
			{
				String updateQuery = "UPDATE Deficiency";
				updateQuery += " SET SynchronizationStatus = ";
				// Status 4 for sync statuses 3 and 6, otherwise 2
				updateQuery +=(this.status == 3 || this.status == 6 ? 4 : 2);
				updateQuery += " WHERE ID = " + deficiencyID; 
				// Keep a status that is already 4
				updateQuery += " AND SynchronizationStatus != 4";
				
				// E.g. status 6 on deficiency 15 runs "UPDATE Deficiency SET SynchronizationStatus
				// = 4 WHERE ID = 15 AND SynchronizationStatus != 4".
				db.execSQL(updateQuery);

				// Set failed flag
				isFailed = true;
			}
		}

	}

   /**
    * Synchronizes new deficiency list data with the server in the background.
    */
   public static class DeficiencyListNewDataSynchronizeRunnable extends SynchronizeBackgroundRunnable {
      /**
       * Handles are shared with every runnable this one starts.
       */
      private SQLiteDatabase db;
      private String server;
      /**
       * When false, no values are pulled after the uploads; the values pull after a restart is not
       * affected.
       */
      private boolean updateDeficiencyListValues;
      /**
       * Notification handles passed to NotificationHelper for the failure and result
       * notifications.
       */
      private NotificationManager notificationManager;
      private Notification resultNotification ;
      private Context context;
      /**
       * Shared progress and status state; adapter entries, titles and the summary are reported
       * through it.
       */
      private ModuleSynchronizationState synchronizationState ;
      /**
       * Number of deficiencies expected to be processed; used in the progress title and compared
       * with the failure count at the end.
       */
      private Integer deficienciesCounter ;
      /**
       * Incremented for each deficiency whose runnable sets isFailed.
       */
      private Integer failedDeficienciesCounter ;
      /**
       * When false, run() refreshes the definitions first; a restart passes true.
       */
      private boolean definitionsHasBeenUpdated;
      /**
       * A positive ID limits the run to that list; other values select lists without an ID filter.
       */
      private int deficiencyListID;
      /**
       * Capture type passed to the definitions refresh.
       */
      private int captureType;

      /**
       * Read by the caller after run() to report how many deficiencies failed.
       */
      public Integer getFailedDeficienciesCounter(){
         return failedDeficienciesCounter;
      }

      /**
       * Construction already starts listening on the shared state, with no list ID when
       * deficiencyListID is negative.
       */
      public DeficiencyListNewDataSynchronizeRunnable(final Context ctx, final String server, final SQLiteDatabase db,
                                                      final boolean updateDeficiencyListValues, final NotificationManager notificationManager, final Notification resultNotification, final Integer deficienciesCounter, final boolean definitionsHasBeenUpdated, final int captureType, final int deficiencyListID) {
         this.server = server;
         this.db = db;
         this.updateDeficiencyListValues = updateDeficiencyListValues;
         this.notificationManager = notificationManager;
         this.resultNotification = resultNotification;
         this.context = ctx;
         this.failedDeficienciesCounter = 0;
         this.deficienciesCounter = deficienciesCounter;
         this.definitionsHasBeenUpdated = definitionsHasBeenUpdated;
         this.synchronizationState = ModuleSynchronizationState.getInstance(db, ctx);
         synchronizationState.startListening(SynchronizationHelper.SynchronizationModule.DEFICIENCY_LIST, deficiencyListID < 0 ? null : deficiencyListID);
         this.captureType = captureType;
         this.deficiencyListID = deficiencyListID;
      }

      /**
       * Overridden without changes; the checks in run() call it before each list and each
       * deficiency.
       */
      @Override
      public boolean isInterrupted() {
         return super.isInterrupted();
      }

      /**
       * Refreshes definitions when needed, processes every selected list, handles a restart when
       * the server reports an outdated state, deletes locally what was deleted on the server,
       * sends the result notification and pushes unsynced posts.
       */
      @Override
      public void run() {
         //We will need the following later on
         ArrayList<Integer> idsToDelete = new ArrayList<>();
         // Set when a field-list or deficiency upload returns 8; ends the list loop and triggers
         // the restart below.
         boolean archived = false;
         // The last list visited and its type; on a restart this list gets a values pull first.
         int idToRestart = -1;
         int typeToRestart = -1;
         // Counts processed deficiencies across all lists for the progress title.
         Integer processedCounter = 0;
         // Starts as success and is downgraded when a list fails or deficiencies fail.
         ModuleSynchronizationState.SynchronizationStatus summaryStatus = ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED;

         //We need to synchronize deficiency lists synchronization status
         String deficiencyListIDString = deficiencyListID > 0 ? String.valueOf(deficiencyListID) : null;
         // Lists to process; a null ID string selects lists without filtering on ID.
         Cursor dlc = TB_DeficiencyList.getDeficiencyLists(db, deficiencyListIDString, 2);

         //If deficiency list definitions has not been updated we need to do it now
         if(!this.definitionsHasBeenUpdated){
            // A definitions failure cancels the whole synchronization before any list is touched.
            DeficiencyListDefinitionsSynchronizeRunnable definitionsRunnable = new DeficiencyListDefinitionsSynchronizeRunnable(server, db, context, captureType, -1);
            definitionsRunnable.run();
            status = definitionsRunnable.getStatus(); //Establishing flag
            if(status != 2){ //Something has gone wrong
               dlc.close();
               this.synchronizationState.cancelSynchronization(context, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUMMARY_DEF_FAILED);
               return;
            }
            //Definitions summary entry
            this.synchronizationState.updateAdapterStatus(2147483645, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED);
            // Prevents a second definitions refresh later in this run.
            definitionsHasBeenUpdated = true;
         }
         else{
            // Both branches report the same fixed adapter key as succeeded.
            this.synchronizationState.updateAdapterStatus(2147483645, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED);
         }

         //Moving through deficiency lists
         boolean needsValuesSynchronization;
         // Lists are processed in cursor order, one at a time.
         dlc.moveToFirst();
         while (!dlc.isAfterLast()) {
            needsValuesSynchronization = false;
            //Keeping last deficiency list and its type (needed for below)
            idToRestart = dlc.getInt(dlc.getColumnIndex("ID"));
            typeToRestart = dlc.getInt(dlc.getColumnIndex("ListType"));
            // An interrupt between lists closes the cursor and returns without the result
            // notification.
            if(isInterrupted()) {
               dlc.close();
               return;
            }

            //Deficiency lists are keyed by their negated IDs in the adapter
            synchronizationState.updateAdapterStatus(-1 * dlc.getInt(dlc.getColumnIndex("ID")), ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_IN_PROGRESS);

            //We start a new synchronization of the field lists of the deficiency list
            DeficiencyListNewFieldListsSynchronizeRunnable fieldListsRunnable = new DeficiencyListNewFieldListsSynchronizeRunnable(server, db, context, dlc.getInt(dlc.getColumnIndex("ID")));
            // The field-list upload runs first, because deficiencies may refer to options that
            // only get server IDs in that step.
            fieldListsRunnable.run();
            status = fieldListsRunnable.getStatus(); //Establishing flag

            //Archived - we need to restart now
            if(status == 8){
               // 8 stops the list loop at once; the restart below handles the rest.
               archived = true;
               break;
            }
            else if(status == 2 || status == 4){

               // 2 means options were uploaded, 4 means there were none to send; both let the
               // deficiencies of the list be uploaded.
               synchronizationState.updateAdapterStatus(-1 * dlc.getInt(dlc.getColumnIndex("ID")), ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED);

               //Synchronizing the unsynced deficiencies of the list
               Cursor dc = TB_Deficiency.getUnsyncedDeficiencies(db, dlc.getInt(dlc.getColumnIndex("ID")));
               // Each unsynced deficiency of the list is processed in cursor order.
               dc.moveToFirst();
               while (!dc.isAfterLast()) {

                  // An interrupt between deficiencies closes both cursors and returns.
                  if(isInterrupted()) {
                     dc.close(); dlc.close();
                     return;
                  }

                  processedCounter ++;
                  // E.g. the third of ten deficiencies sets the title from 3 and 10.
                  this.synchronizationState.updateTotalSyncProgressTitle(processedCounter ,deficienciesCounter);

                  int deficiencyID = dc.getInt(dc.getColumnIndex("ID"));
                  int state = dc.getInt(dc.getColumnIndex("SynchronizationStatus"));//If state is deleted we will delete the record on the server side
                  synchronizationState.updateAdapterStatus(deficiencyID, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_IN_PROGRESS);

                  // SynchronizationStatus 3 sends a delete command instead of an upload; the row
                  // is deleted locally after the loop.
                  if (state == 3) {
                     CmdDeficiencyDelete command = new CmdDeficiencyDelete(server, TB_Session.getSessionKey(db), deficiencyID);
                     command.doExecute();
                     idsToDelete.add(deficiencyID);
                     // Publishes a fixed progress value so the deficiency's entry shows activity.
                     this.synchronizationState.getPublisher(deficiencyID).publishProgressValue(null, 32768L);
                     synchronizationState.updateAdapterStatus(deficiencyID, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED);
                     // A delete also requires a values pull for the list.
                     needsValuesSynchronization = true;
                  }
                  else {
                     //Synchronizing the deficiency
                     DeficiencyListDeficiencySynchronizeRunnable deficiencyRunnable = new DeficiencyListDeficiencySynchronizeRunnable(server, db, deficiencyID, context, synchronizationState);
                     // The upload runs inline; its isFailed flag is read directly, which works
                     // because both classes are nested in the same outer class.
                     deficiencyRunnable.run();
                     if(deficiencyRunnable.isFailed){
                        failedDeficienciesCounter ++;
                        synchronizationState.updateAdapterStatus(deficiencyID, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_FAILED);
                     }
                     else {
                        synchronizationState.updateAdapterStatus(deficiencyID, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED);
                     }
                     status = deficiencyRunnable.getStatus();
                     //Archived
                     if(status == 8){
                        // 8 leaves the deficiency loop; the check after the loop then leaves the
                        // list loop.
                        break;
                     }
                     //The values of the list need to be synchronized afterwards
                     else if(status == 2 || definitionsHasBeenUpdated){
                        // A values pull is needed after a successful upload, or after any upload
                        // once definitions were refreshed in this run.
                        needsValuesSynchronization = true;
                     }
                  }
                  dc.moveToNext();
               }
               // The deficiency cursor is closed before the next list.
               dc.close();
               //Archived - we need to restart now
               if(status == 8){
                  archived = true;
                  break;
               }

               // Pulls the list's values when something changed and the caller asked for values.
               if(needsValuesSynchronization && updateDeficiencyListValues) {
                  DeficiencyListValuesSynchronizeRunnable deficiencyListValuesSynchronizeRunnable = new DeficiencyListValuesSynchronizeRunnable(server, db, dlc.getInt(dlc.getColumnIndex("ID")), dlc.getInt(dlc.getColumnIndex("ListType")), null, false, context, null);
                  deficiencyListValuesSynchronizeRunnable.run();
                  status = deficiencyListValuesSynchronizeRunnable.getStatus();
               }
            }
            //Something has gone wrong
            else{
               // A field-list failure other than 8 shows the failure notification, cancels this
               // list and marks it failed, then moves on to the next list.
               NotificationHelper.INSTANCE.manageMetaOptionsFailNotification(context, notificationManager, resultNotification, Deficiency_Activity.class);
               summaryStatus = ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUMMARY_INIT_FAILED;
               this.synchronizationState.cancelSynchronization(context, dlc.getInt(dlc.getColumnIndex("ID")), summaryStatus);
               synchronizationState.updateAdapterStatus(-1 * dlc.getInt(dlc.getColumnIndex("ID")), ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_FAILED);
            }
            dlc.moveToNext();
         }
         // Closed after the loop or after the break caused by 8.
         dlc.close();

         //We need to restart entire synchronization
         if(archived){
            // Before restarting, the last list visited gets a values pull; a failure ends the
            // whole synchronization.
            DeficiencyListValuesSynchronizeRunnable deficiencyListValuesSynchronizeRunnable = new DeficiencyListValuesSynchronizeRunnable(server, db, idToRestart, typeToRestart, null, false, context, null);
            deficiencyListValuesSynchronizeRunnable.run();
            status = deficiencyListValuesSynchronizeRunnable.getStatus();
            if(status != 2){
               this.synchronizationState.cancelSynchronization(context, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUMMARY_DEF_FAILED);
               this.synchronizationState.finish();
               return;
            }
            // Resets the shared state and runs a new instance with definitionsHasBeenUpdated set
            // to true, so definitions are not refreshed again.
            this.synchronizationState.restart();
            DeficiencyListNewDataSynchronizeRunnable runnable = new DeficiencyListNewDataSynchronizeRunnable(context, server, db, updateDeficiencyListValues, notificationManager,resultNotification, deficienciesCounter, true, captureType, this.deficiencyListID);
            runnable.run();
            status = runnable.getStatus();
            // The restart has already done the result notification and post push, so this run ends
            // here.
            return;
         }

         //Deleting locally the deficiencies deleted on the server
         for(Integer id: idsToDelete){
            // Rows marked deleted are removed locally only after all lists were processed and no
            // restart happened.
            TB_Deficiency.deleteCascade(db, context, String.valueOf(id), true, false, false);
         }

         Bundle output = new Bundle();
         output.putString("title", context.getString(R.string.deficiency_list));
         //Result notification sent
         NotificationHelper.INSTANCE.manageResultNotification(context, notificationManager, deficienciesCounter, failedDeficienciesCounter, DeficiencyList_Activity.class, output);
         // E.g. 5 expected and 5 failed gives FAILED; 5 expected and 2 failed gives
         // PARTLY_SUCCEEDED; a list failure gives PARTLY_SUCCEEDED_INIT_FAILED unless all
         // deficiencies failed.
         if(failedDeficienciesCounter.equals(deficienciesCounter)){
            summaryStatus = ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_FAILED;
         }
         else if(summaryStatus == ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUMMARY_INIT_FAILED) {
            summaryStatus = ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_PARTLY_SUCCEEDED_INIT_FAILED;
         }
         else if(failedDeficienciesCounter > 0){
           summaryStatus = ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_PARTLY_SUCCEEDED;
         }

         // Every unsynced post is pushed after the deficiencies, so posts of new deficiencies
         // already point at their server IDs.
         for(DeficiencyPost pst : TB_DeficiencyPost.getUnsyncedPosts(db)) {
            Deficiency df = (Deficiency) new Deficiency(db).get(pst.getDeficiencyID());
            //Post with an attached file
            if(pst.getFilesID() != null){
               String targetFileName = "", filePath = "";
               // Post files are read from the folder of the deficiency's list.
               String dir = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" +df.getDeficiencyListID()  + "/";

               switch (pst.getFileType()){
                  // Picture posts use the temporary full-size name; types 1 to 3 use
                  // <Files_ID>.<extension>; other types keep an empty path.
                  case 0: //picture
                     targetFileName = BriveliaConstants.DEFICIENCYLIST_TEMP_FULL_PICTURE_FORMAT.replace("-!id!-", String.valueOf(pst.getFilesID()));
                     filePath = dir + targetFileName;
                     break;
                  case 1:
                  case 2:
                  case 3:
                     filePath = dir +  pst.getFilesID() +"." + pst.getFilesExtension();
                     break;
                  default:

               }

               // File posts use the file task; continue skips the message task for them.
               BO_DeficiencyList.synchronizeDeficiencyNewPostFile(context, server, db, null, pst.getID(), df, pst.getUuidStorageID(), filePath, pst.getFilesID(), null).execute();
               continue;
            }

            // Posts without a file are sent as messages.
            BO_DeficiencyList.synchronizeDeficiencyNewPost(context, server, db, null, pst.getID(), df, pst.getUuidStorageID(), pst.getMessage(), null).execute();
         }


         // The summary status is reported before the shared state is finished.
         synchronizationState.updateSummaryStatus(context, summaryStatus);
         this.synchronizationState.finish();

         if(isInterrupted()) return;

      }
   }

	/** Posts locally created field list values of a deficiency list to the server and replaces their local IDs with the IDs returned by the server */
	public static class DeficiencyListNewFieldListsSynchronizeRunnable extends
			SynchronizeBackgroundRunnable {
		
		/**
		 * Response key echoing the local ID of an option the server has stored.
		 */
		public static final String JSON_COL_FIELD_LIST_OLD_MOBILE_ID = "mobile_id";
		public static final String JSON_COL_FIELD_LIST_TEXT = "value";
		/**
		 * Response key carrying the server ID of a stored option.
		 */
		public static final String JSON_COL_FIELD_LIST_ID = "option_id";
		public static final String JSON_COL_FIELD_LIST_MASTER_VALUE = "master";
		public static final String JSON_COL_FIELD_LIST_MOBILE_ID = "id";
		public static final String JSON_COL_FIELD_LIST_FIELD_ID = "field_id";
		public static final String JSON_COL_FIELD_LIST_SORT_NUMBER = "order_number";
		/**
		 * Response key whose values the processor collects into its ID map, looked up below by the
		 * "<count>_<fieldID>" keys.
		 */
		public static final String JSON_COL_FIELD_LIST_CGI_NUMBER = "cgi_number";
		public static final String JSON_COL_FIELD_LIST_UUID = "uuid";
		
		/**
		 * Top-level response keys: the option array, the new definitions timestamp and the
		 * outdated flag.
		 */
		public static final String JSON_COL_FIELD_LISTS = "options";
		public static final String JSON_COL_DL_DEFINITIONS_TIMESTAMP = "mdf";
		public static final String JSON_COL_DL_DEFINITIONS_OUTDATED = "outdated";
		
		/**
		 * Handles for the request, login retry and local updates.
		 */
		private SQLiteDatabase db;
		private Context context;
		private String server;
		/**
		 * List whose fields are searched for locally created options.
		 */
		private int deficiencyListID;
		
		public DeficiencyListNewFieldListsSynchronizeRunnable(String server,
				SQLiteDatabase db, Context context, int deficiencyListID) {
			this.server = server;
			this.db = db;
			this.context = context;
			this.deficiencyListID = deficiencyListID;
		}
		
		/**
		 * Collects new options of the list's fields, posts them as numbered parameters, and on
		 * success replaces each local option ID with the server's ID everywhere it is used.
		 */
		@Override
		public void run()
		{
			String url = "https://" + server + "/mc";
			
			LinkedHashMap<String, Object> postParameters = new LinkedHashMap<String, Object>();
			
			
			LinkedHashMap<Integer, String> fieldIDs = new LinkedHashMap<Integer, String>();
			
			// Field ID to SystemName, in cursor order; the system name is also the Deficiency
			// column that stores the field's value.
			Cursor fieldsCursor = TB_DeficiencyListField.getDeficiencyListFields(db, Integer.valueOf(deficiencyListID), true, null, null, null);
			while (fieldsCursor.moveToNext())
				fieldIDs.put(fieldsCursor.getInt(fieldsCursor.getColumnIndex("ID")), fieldsCursor.getString(fieldsCursor.getColumnIndex("SystemName")));
			// Comma-joined field IDs used to look up the options.
			String fieldList = SQL.collectionToString(fieldIDs.keySet(), ",");
			
			fieldsCursor.close();
			
			// Options are read in cursor order; the numbering below restarts whenever the field ID
			// changes.
			Cursor valuesCursor = TB_DeficiencyListFieldList.getFieldsFieldLists(db, fieldList, 0);
			valuesCursor.moveToFirst();
			
			// No options to send: status 4 and no request, which the caller treats like success.
			if (valuesCursor.getCount() == 0)
			{
				valuesCursor.close();
				status = 4;
				return;
			}
			
			Cursor deficiencyListCursor = TB_DeficiencyList.getDeficiencyLists(db, String.valueOf(deficiencyListID), 2);
			deficiencyListCursor.moveToFirst();
			// The list's definitions timestamp is sent as mdf.
			String timeStamp = deficiencyListCursor.getString(deficiencyListCursor.getColumnIndex("DefinitionsTimestamp"));
			deficiencyListCursor.close();
			
			postParameters.put("cmd", "mobile.deficiencylist.insert.custom.options");
			postParameters.put("sessionkey", TB_Session.getSessionKey(db));
			postParameters.put("list_id", String.valueOf(deficiencyListID));
			postParameters.put("mdf", timeStamp);
			
			// Both maps are keyed by "<count>_<fieldID>" in insertion order.
			LinkedHashMap<String, Integer> newIDs = new LinkedHashMap<String, Integer>();
			LinkedHashMap<String, String> fieldSystemNames = new LinkedHashMap<String, String>();
			
			// Field 12 with two options and field 15 with one give the names 12_1, 12_2 and 15_1.
			int currentFieldID = 0;
			int count = 1;
			while (!valuesCursor.isAfterLast())
			{
				int fieldID = valuesCursor.getInt(valuesCursor.getColumnIndex("DeficiencyField_ID"));
				int mobileID = valuesCursor.getInt(valuesCursor.getColumnIndex("ID"));
				
				int uuidStorage_ID = valuesCursor.getInt(valuesCursor.getColumnIndex("UUIDStorage_ID"));
				int masterIndex = valuesCursor.getColumnIndex("MasterValue");
				Integer masterValue = null;
				// MasterValue is read only when the column is not NULL.
				if (valuesCursor.isNull(masterIndex)==false)
					masterValue = valuesCursor.getInt(masterIndex);
				// System name of the option's field, used to update the Deficiency column
				// afterwards.
				String targetField = fieldIDs.get(fieldID);
				
				String value = valuesCursor.getString(valuesCursor.getColumnIndex("Text"));
				String uuid = TB_UUIDStorage.getUUID(db, uuidStorage_ID);
				
				// numbering restarts for every field
				if (currentFieldID != fieldID) {
					count = 1;
					currentFieldID = fieldID;
				}
				// Each option sends <name>, <name>_uuid, <name>_id and, when set, <name>_master.
				String newXmlID = String.valueOf(fieldID) + "_" + String.valueOf(count);
				
				postParameters.put(newXmlID, value);
				postParameters.put(newXmlID + "_uuid", uuid);
				postParameters.put(newXmlID + "_id", String.valueOf(mobileID));
				if (masterValue != null)
					postParameters.put(newXmlID + "_master", String.valueOf(masterValue));
				
				// The key order is reversed here, e.g. 1_12, and is matched against the
				// processor's ID map below.
				newIDs.put(count + "_" + fieldID, mobileID);
				
				fieldSystemNames.put(count + "_" + fieldID, targetField);
				
				valuesCursor.moveToNext();
				count++;
				
			}
			valuesCursor.close();
			
			InputStream inputStream = null;
			
			// Multipart post without a progress publisher.
			MultipartHttpClient client = new MultipartHttpClient(url);
			inputStream = client.doPost(postParameters, null);
			// Any status other than 5 returns as is; 5 triggers one login and one retry.
			if (client.isStatusOK() == false) {
				try {
					// anything but a session error is returned as is; a session error triggers a new login and a retry
					if (BO_ServerComm.httpStatusToServerComm(client.getHttpStatusCode()) != 5){
						status = BO_ServerComm.httpStatusToServerComm(client.getHttpStatusCode());
						Log.e("DeficiencyListSynchronization", "Server request log ID: " + client.getServerRequestCode(inputStream));
						return;
					}
					// A failed login returns 11.
					if (Login_Activity.autoLogin(db, server, context).longValue()==-1L){
						status = 11;
						return;
					}
					else{
						postParameters.put("sessionkey", TB_Session.getSessionKey(db));
						client = new MultipartHttpClient(url);
						// The retry replaces both the client and the response stream.
						inputStream = client.doPost(postParameters, null);
						if (client.isStatusOK() == false) {
							status = BO_ServerComm.httpStatusToServerComm(client.getHttpStatusCode());
							return;
						}
					}
					
				}catch (NullPointerException e) {
					// A missing response leads to status 1 and no parse.
					e.printStackTrace();
					Log.i("DeficiencyListSynchronization", "HttpResponse was not received");
					status = 1;
					return;
				}
			}

			// The final HTTP status is mapped; processJSON overwrites it below.
			status = BO_ServerComm.httpStatusToServerComm(client.getHttpStatusCode());
			
			HashMap<String, JsonStreamingProcessor.JsonHierarchy> handledOptionsColumns = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
			handledOptionsColumns.put(JSON_COL_FIELD_LIST_ID, null);
			handledOptionsColumns.put(JSON_COL_FIELD_LIST_OLD_MOBILE_ID, null);
			handledOptionsColumns.put(JSON_COL_FIELD_LIST_FIELD_ID, null);
			handledOptionsColumns.put(JSON_COL_FIELD_LIST_SORT_NUMBER, null);
			handledOptionsColumns.put(JSON_COL_FIELD_LIST_TEXT, null);
			handledOptionsColumns.put(JSON_COL_FIELD_LIST_CGI_NUMBER, null);
			// Options in the reply are stored through TB_DeficiencyListFieldList.
			JsonStreamingProcessor.JsonHierarchy optionsHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListFieldList.class, handledOptionsColumns, 7);
			
			
			HashMap<String, JsonStreamingProcessor.JsonHierarchy> handledTopLevelColumns = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
			handledTopLevelColumns.put(JSON_COL_DL_DEFINITIONS_OUTDATED, null);
			handledTopLevelColumns.put(JSON_COL_DL_DEFINITIONS_TIMESTAMP, null);
			handledTopLevelColumns.put(JSON_COL_FIELD_LISTS, optionsHierarchy);
			// The root groups the option array with the timestamp and outdated flag.
			JsonStreamingProcessor.JsonHierarchy topLevelHierarchy = new JsonStreamingProcessor.JsonHierarchy(handledTopLevelColumns, 7);
			
			try{
				// The ID rewrite must be all or nothing, so it runs in one transaction.
				db.beginTransaction();
				JsonStreamingProcessor json = new JsonStreamingProcessor(context);
				status = json.processJSON(inputStream, topLevelHierarchy, db);
				// Returning here still runs finally, which rolls back the parsed rows.
				if(status != 2)
					return;
				
				if (json.isOutdated()==false){
					// UUIDStorage rows of the posted options are deleted, as their UUIDs are no
					// longer needed.
					String idList = SQL.collectionToString(newIDs.values(), ",");
					{
						String uuidStorage_IDs = BO_DeficiencyList.getUUIDs(db, idList, "DeficiencyListFieldList");
						db.delete("UUIDStorage", "_id IN (" + uuidStorage_IDs + ")", null);
					}
					
					// The server IDs of the stored options, keyed by the same "<count>_<fieldID>"
					// strings.
					HashMap<String,Integer> cgiNumbers = json.getCgiNumberIdsHash();
					
					// replace the local IDs with the IDs assigned by the server
					for (Map.Entry<String,Integer> pair : newIDs.entrySet()){
						int localID = pair.getValue().intValue();
						// A key without a server ID makes intValue() throw; the catch sets 1 and
						// the whole rewrite is rolled back.
						int serverID = cgiNumbers.get(String.valueOf(pair.getKey())).intValue();
						String field = fieldSystemNames.get(pair.getKey());
						
						// The option row takes its server ID and becomes synced; its UUID
						// reference is cleared.
						String sql = "UPDATE DeficiencyListFieldList SET ID = " + serverID +
								" , SynchronizationStatus = 1" +
								" , UUIDStorage_ID = 0" + //prevents false updates to this row (UUID is removed)
								" WHERE ID = " + localID;
						db.execSQL(sql);
						
						// Child options that pointed at the local ID as their master now point at
						// the server ID.
						sql = "UPDATE DeficiencyListFieldList SET MasterValue = " + serverID +
								" WHERE MasterValue = " + localID;
						db.execSQL(sql);
						
						// Location containers that referenced the option follow the new ID too.
						sql = "UPDATE DeficiencyListLocationContainerField SET DeficiencyListFieldList_ID = " + serverID +
								" WHERE DeficiencyListFieldList_ID = " + localID;
						db.execSQL(sql);
						
						// Deficiencies that stored the local ID in the field's column take the
						// server ID, e.g. "UPDATE Deficiency SET <system name> = 310 WHERE <system
						// name> = 1004".
						sql = "UPDATE Deficiency SET " + field + " = " + serverID +
								" WHERE " + field + " = " + localID;
						db.execSQL(sql);
					}
					// A new definitions timestamp from the reply is stored on the list row.
					String definitionsTimeStamp = json.getDefinitionsTimeStamp();
					if (definitionsTimeStamp!=null){
						TB_DeficiencyList dl = new TB_DeficiencyList();
						dl.setValue("ID", deficiencyListID);
						dl.setValue("DefinitionsTimestamp", definitionsTimeStamp);
						dl.doUpdate(db);
					}
					// Commits the parsed rows and the ID rewrite together.
					db.setTransactionSuccessful();
				}
				else{
					// An outdated reply sets 8 without committing, so every local option keeps its
					// local ID.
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
	 * Fetches the deficiency values of one deficiency list from the server and stores them locally.
	 */
	public static class DeficiencyListValuesSynchronizeRunnable extends SynchronizeBackgroundRunnable {
		/**
		 * Top-level flag that makes run() refresh definitions and fetch the values again.
		 */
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
		/**
		 * Numbered column names; run() builds its hierarchy with the same names as literals.
		 */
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
		
		/**
		 * Top-level original deficiency count listed in the response hierarchy.
		 */
		public static final String JSON_COL_DEFICIENCIES_ORIGINAL_COUNT = "DeficiencyOriginalCount";
		
		/**
		 * Bundle keys for progress by object count.
		 */
		public static final String BUNDLE_VALUES_OBJECT_COUNT = "object_count";
		public static final String BUNDLE_VALUES_PROCESSED_COUNT = "processed_count";
		
		/**
		 * Top-level key for the new definitions timestamp.
		 */
		public static final String JSON_COL_DEFINITIONS_TIMESTAMP = "DefinitionsTS";

		/**
		 * Table whose ElementsCount value is stored through TB_Constants.
		 */
		public static final String JSON_COL_EXTRA_TABLE = "Extra_table";
		
		public static final String JSON_COL_DEFICIENCY_UPDATE_DATE = "UpdateDate";
		public static final String JSON_COL_DEFICIENCY_SYNC_DATE = "SyncDate";
		
		public static final String JSON_COL_DEFICIENCY_FILE_UUID = "UUID";
		public static final String JSON_COL_DEFICIENCY_MARKER_TABLE = "dl_deficiency_marker_table";
		public static final String JSON_COL_DEFICIENCY_MARKER_UUID = "UUID";
		public static final String JSON_COL_DEFICIENCY_MARKER_X = "X";
		public static final String JSON_COL_DEFICIENCY_MARKER_Y = "Y";
		public static final String JSON_COL_DEFICIENCY_MARKER_NUMBER = "Number";
		public static final String JSON_COL_DEFICIENCY_MARKER_DELETED = "Deleted";
		public static final String JSON_COL_DEFICIENCY_MARKER_DEFICIENCY_ID = "Deficiency_ID";
		public static final String JSON_COL_DEFICIENCY_MARKER_ID = "ID";
		
		public static final String JSON_COL_DEFICIENCY_MONEY_0 = "ValueMoney_0";
		public static final String JSON_COL_DEFICIENCY_MONEY_1 = "ValueMoney_1";
		public static final String JSON_COL_DEFICIENCY_MONEY_2 = "ValueMoney_2";
		
		public static final String JSON_COL_DEFICIENCY_INTEGER_0 = "ValueInteger_0";
		public static final String JSON_COL_DEFICIENCY_INTEGER_1 = "ValueInteger_1";
		public static final String JSON_COL_DEFICIENCY_INTEGER_2 = "ValueInteger_2";
		public static final String JSON_COL_DEFICIENCY_INTEGER_3 = "ValueInteger_3";
		public static final String JSON_COL_DEFICIENCY_INTEGER_4 = "ValueInteger_4";
		public static final String JSON_COL_DEFICIENCY_INTEGER_5 = "ValueInteger_5";
		public static final String JSON_COL_DEFICIENCY_INTEGER_6 = "ValueInteger_6";
		public static final String JSON_COL_DEFICIENCY_INTEGER_7 = "ValueInteger_7";
		public static final String JSON_COL_DEFICIENCY_INTEGER_8 = "ValueInteger_8";
		public static final String JSON_COL_DEFICIENCY_INTEGER_9 = "ValueInteger_9";
		
		public static final String JSON_COL_DEFICIENCY_URL_TEMPLATE_0 = "ValueUrlTemplate_0";
		public static final String JSON_COL_DEFICIENCY_URL_TEMPLATE_1 = "ValueUrlTemplate_1";
		public static final String JSON_COL_DEFICIENCY_URL_TEMPLATE_2 = "ValueUrlTemplate_2";
		
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_0 = "ValueTextArea_0";
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_1 = "ValueTextArea_1";
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_2 = "ValueTextArea_2";
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_3 = "ValueTextArea_3";
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_4 = "ValueTextArea_4";
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_5 = "ValueTextArea_5";
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_6 = "ValueTextArea_6";
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_7 = "ValueTextArea_7";
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_8 = "ValueTextArea_8";
		public static final String JSON_COL_DEFICIENCY_TEXTAREA_9 = "ValueTextArea_9";
		
		public static final String JSON_COL_DEFICIENCY_TEXT_0 = "ValueText_0";
		public static final String JSON_COL_DEFICIENCY_TEXT_1 = "ValueText_1";
		public static final String JSON_COL_DEFICIENCY_TEXT_2 = "ValueText_2";
		public static final String JSON_COL_DEFICIENCY_TEXT_3 = "ValueText_3";
		public static final String JSON_COL_DEFICIENCY_TEXT_4 = "ValueText_4";
		public static final String JSON_COL_DEFICIENCY_TEXT_5 = "ValueText_5";
		public static final String JSON_COL_DEFICIENCY_TEXT_6 = "ValueText_6";
		public static final String JSON_COL_DEFICIENCY_TEXT_7 = "ValueText_7";
		public static final String JSON_COL_DEFICIENCY_TEXT_8 = "ValueText_8";
		public static final String JSON_COL_DEFICIENCY_TEXT_9 = "ValueText_9";
		public static final String JSON_COL_DEFICIENCY_TEXT_10 = "ValueText_10";
		public static final String JSON_COL_DEFICIENCY_TEXT_11 = "ValueText_11";
		public static final String JSON_COL_DEFICIENCY_TEXT_12 = "ValueText_12";
		public static final String JSON_COL_DEFICIENCY_TEXT_13 = "ValueText_13";
		public static final String JSON_COL_DEFICIENCY_TEXT_14 = "ValueText_14";
		public static final String JSON_COL_DEFICIENCY_TEXT_15 = "ValueText_15";
		public static final String JSON_COL_DEFICIENCY_TEXT_16 = "ValueText_16";
		public static final String JSON_COL_DEFICIENCY_TEXT_17 = "ValueText_17";
		public static final String JSON_COL_DEFICIENCY_TEXT_18 = "ValueText_18";
		public static final String JSON_COL_DEFICIENCY_TEXT_19 = "ValueText_19";
		
		public static final String JSON_COL_DEFICIENCY_INCLUDE_IN_REPORTS = "IncludeInReports";
		public static final String JSON_COL_DEFICIENCY_POST_COUNTER = "PostCounter";
		public static final String JSON_COL_DEFICIENCY_POST_NEWEST_DATE = "PostNewestDate";
		public static final String JSON_COL_DEFICIENCY_POST_UNREAD_COUNTER = "UnreadPosts";
		
		public static final String JSON_COL_DEFICIENCY_LATITUDE_LONGITUDE = "LatitudeLongitude";
		
		public static final String JSON_COL_DEFICIENCY_SUBCONTRACTORS_GROUP_ID = "Level3Group_ID";
		
		public static final String JSON_COL_DEFICIENCY_GROUP_TABLE = "dl_group_table";
		public static final String JSON_COL_DEFICIENCY_GROUP_DEFICIENCCYLIST_ID = "DeficiencyList_ID";
		public static final String JSON_COL_DEFICIENCY_GROUP_NAME = "Name";
		public static final String JSON_COL_DEFICIENCY_GROUP_COMPANY_NAME = "CompanyName";
		public static final String JSON_COL_DEFICIENCY_GROUP_SORT_NUMBER = "SortNumber";
		public static final String JSON_COL_DEFICIENCY_GROUP_ID = "ID";
		public static final String JSON_COL_DEFICIENCY_GROUP_PARENT_GROUP_ID = "ParentGroup_ID";
		public static final String JSON_COL_DEFICIENCY_GROUP_LEVEL = "Level";
		public static final String JSON_COL_DEFICIENCY_GROUP_USER_ROLE = "UserRole";
		public static final String JSON_COL_DEFICIENCY_GROUP_DELETED = "Deleted";
		
		public static final String JSON_COL_DEFICIENCY_STATUS_COMMENT = "StatusComment";
		public static final String JSON_COL_DEFICIENCY_PREVIOUS_STATUS = "PreviousStatus";
		
		public static final String JSON_COL_DEFICIENCY_STATUSFILE_TABLE = "DeficiencyStatusFile_table";
		public static final String JSON_COL_DEFICIENCY_STATUSFILE_ID = "ID";
		public static final String JSON_COL_DEFICIENCY_STATUSFILE_FILES_ID = "Files_ID";
		public static final String JSON_COL_DEFICIENCY_STATUSFILE_STATUSLOG_ID = "DeficiencyStatusLog_ID";
		public static final String JSON_COL_DEFICIENCY_STATUSFILE_FILE_TYPE = "FileType";
		public static final String JSON_COL_DEFICIENCY_STATUSFILE_FILE_EXTENSION = "FileExtension";
		
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_TABLE = "DeficiencyStatusLog_table";
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_DEFICIENCY_ID = "Deficiency_ID";
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_ID = "ID";
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_UUID = "UUID";
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_STATUS = "Status";
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_CREATED_BY_USER = "CreatedByUser";
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_CREATIONDATE = "CreationDate";
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_CREATED_BY_COMPANY = "CreatedByCompany";
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_COMMENT = "Comment";
		public static final String JSON_COL_DEFICIENCY_STATUSLOG_NEW_OWNER = "NewOwner";
		
		public static final String JSON_COL_DEFICIENCY_TABLE = "Deficiency_table";
		public static final String JSON_COL_DEFICIENCY_ID = "ID";
		public static final String JSON_COL_DEFICIENCY_UUID = "UUID";
		public static final String JSON_COL_DEFICIENCY_X = "X";
		public static final String JSON_COL_DEFICIENCY_Y = "Y";
		public static final String JSON_COL_DEFICIENCY_STATUS = "Status";
		
		public static final String JSON_COL_DEFICIENCY_RELEASED_FOR_ENTREPRENEUR = "ReleasedForEntrepreneur";
				
		/**
		 * MaxTS carries the new values timestamp; ElementsCount the number of objects in the
		 * response.
		 */
		public static final String JSON_COL_VALUES_TIMESTAMP = "MaxTS";
		public static final String JSON_COL_VALUES_OBJECT_COUNT = "ElementsCount";
		
		public static final String JSON_COL_DL_FIELD_TABLE = "dl_field_table";
		public static final String JSON_COL_DL_FIELD_ID = "ID";
		public static final String JSON_COL_DL_FIELD_DL_ID = "DeficiencyList_ID";
		public static final String JSON_COL_DL_FIELD_MASTER_FIELD_ID = "DeficiencyListField_ID";
		public static final String JSON_COL_DL_FIELD_DATATYPE = "DataType";
		public static final String JSON_COL_DL_FIELD_NAME = "Name";
		public static final String JSON_COL_DL_FIELD_DETAILS = "Details";
		public static final String JSON_COL_DL_FIELD_MANDATORY = "Mandatory";
		public static final String JSON_COL_DL_FIELD_OVERVIEW = "Overview";
		public static final String JSON_COL_DL_FIELD_ENABLE_TIME = "EnableTime";
		public static final String JSON_COL_DL_FIELD_DEFAULT_VALUE = "DefaultValue";
		public static final String JSON_COL_DL_FIELD_REUSE_LAST_ENTRY= "ReuseLastEntry";
		public static final String JSON_COL_DL_FIELD_SORT_NUMBER = "SortNumber";
		public static final String JSON_COL_DL_FIELD_SYSTEM = "System";
		public static final String JSON_COL_DL_FIELD_SYSTEM_NAME = "SystemName";
		public static final String JSON_COL_DL_FIELD_SYSTEM_TYPE = "SystemType";
		public static final String JSON_COL_DL_FIELD_LIST_COLOR = "Color";
		public static final String JSON_COL_DL_FIELD_DELETED = "Deleted";
		public static final String JSON_COL_DL_FIELD_DISABLE_ADD = "DisableAdd";
		public static final String JSON_COL_DL_FIELD_EDITABLE_FOR_ENTREPRENEUR = "EntrepreneurEditable";
		public static final String JSON_COL_DL_FIELD_EDITABLE_FOR_LEVEL2 = "Level2Editable";
		public static final String JSON_COL_DL_FIELD_EDITABLE_FOR_LEVEL3 = "Level3Editable";
		public static final String JSON_COL_DL_FIELD_VISIBLE_FOR_ENTREPRENEUR = "EntrepreneurVisible";
		
		public static final String JSON_COL_DL_FIELD_LIST_TABLE = "dl_field_list_table";
		public static final String JSON_COL_DL_FIELD_LIST_ID = "ID";
		public static final String JSON_COL_DL_FIELD_LIST_TEXT = "Text";
		public static final String JSON_COL_DL_FIELD_LIST_DEFICIENCY_FIELD_ID = "DeficiencyField_ID";
		public static final String JSON_COL_DL_FIELD_LIST_SORT_NUMBER = "SortNumber";
		public static final String JSON_COL_DL_FIELD_LIST_MASTER_VALUE = "MasterValue";
		public static final String JSON_COL_DL_FIELD_LIST_DELETED = "Deleted";
		public static final String JSON_COL_DL_FIELD_LIST_UUID = "UUID";
		
		public static final String JSON_COL_DL_ENTERPRISE_TABLE = "dl_enterprise_table";
		public static final String JSON_COL_DL_ENTERPRISE_ID = "ID";
		public static final String JSON_COL_DL_ENTERPRISE_DL_ID = "DeficiencyList_ID";
		public static final String JSON_COL_DL_ENTERPRISE_ENTERPRISE = "Enterprise";
		public static final String JSON_COL_DL_ENTERPRISE_SORT_NUMBER = "SortNumber";
		public static final String JSON_COL_DL_ENTERPRISE_USER_ROLE = "UserRole";
		public static final String JSON_COL_DL_ENTERPRISE_DELETED = "Deleted";
		public static final String JSON_COL_DL_ENTERPRISE_ENTREPRENEUR = "Entrepreneur";
		
		public static final String JSON_COL_DL_FILTER_TABLE = "dl_filter_table";
		public static final String JSON_COL_DL_FILTER_ID = "ID";
		public static final String JSON_COL_DL_FILTER_DL_ID = "DeficiencyList_ID";
		public static final String JSON_COL_DL_FILTER_NAME = "Name";
		public static final String JSON_COL_DL_FILTER_DELETED = "Deleted";
		public static final String JSON_COL_DL_FILTER_TYPE = "Type";
		
		public static final String JSON_COL_DL_FILTER_ITEM_TABLE = "dl_filter_item_table";
		public static final String JSON_COL_DL_FILTER_ITEM_ID = "ID";
		public static final String JSON_COL_DL_FILTER_ITEM_FILTER_ID = "DeficiencyListFilter_ID";
		public static final String JSON_COL_DL_FILTER_ITEM_FIELD_DATATYPE = "DeficiencyListFieldDatatype";
		public static final String JSON_COL_DL_FILTER_ITEM_FIELD_ID = "DeficiencyListField_ID";
		public static final String JSON_COL_DL_FILTER_ITEM_OPERATOR = "Operator";
		public static final String JSON_COL_DL_FILTER_ITEM_VALUE = "Value";
		
		public static final String JSON_COL_DL_LOCATION_PICTURE_TABLE = "dl_location_picture_table";
		public static final String JSON_COL_DL_LOCATION_PICTURE_ID = "ID";
		public static final String JSON_COL_DL_LOCATION_PICTURE_NAME = "Name";
		public static final String JSON_COL_DL_LOCATION_PICTURE_DL_ID = "DeficiencyList_ID";
		public static final String JSON_COL_DL_LOCATION_PICTURE_FILES_ID = "Files_ID";
		public static final String JSON_COL_DL_LOCATION_PICTURE_WIDTH = "Width";
		public static final String JSON_COL_DL_LOCATION_PICTURE_HEIGHT = "Height";
		public static final String JSON_COL_DL_LOCATION_PICTURE_ZOOM_LEVEL_COUNT = "ZoomLevelCount";
		public static final String JSON_COL_DL_LOCATION_PICTURE_THUMBNAIL_SIZE = "ThumbnailSize";
		public static final String JSON_COL_DL_LOCATION_PICTURE_SIZE = "Size";
		public static final String JSON_COL_DL_LOCATION_PICTURE_DELETED = "Deleted";
		
		public static final String JSON_COL_DL_LOCATION_SECTION_TABLE = "dl_location_section_table";
		public static final String JSON_COL_DL_LOCATION_SECTION_ID = "ID";
		public static final String JSON_COL_DL_LOCATION_SECTION_DL_LP_ID = "DeficiencyListLocationPicture_ID";
		public static final String JSON_COL_DL_LOCATION_SECTION_GEOMETRY = "Geometry";
		public static final String JSON_COL_DL_LOCATION_SECTION_THUMBNAIL_SIZE = "ThumbnailSize";
		public static final String JSON_COL_DL_LOCATION_SECTION_DELETED = "Deleted";		
		public static final String JSON_COL_DL_LOCATION_SECTION_TIMESTAMP = "TimeStamp";
		public static final String JSON_COL_DL_LOCATION_SECTION_NAME = "Name";
		public static final String JSON_COL_DL_LOCATION_SECTION_X = "X";
		public static final String JSON_COL_DL_LOCATION_SECTION_Y = "Y";
		public static final String JSON_COL_DL_LOCATION_SECTION_WIDTH = "Width";
		public static final String JSON_COL_DL_LOCATION_SECTION_HEIGHT = "Height";
		
		public static final String JSON_COL_DL_LOCATION_FIELD_TABLE = "dl_location_field_table";
		public static final String JSON_COL_DL_LOCATION_FIELD_ID = "ID";
		public static final String JSON_COL_DL_LOCATION_FIELD_DL_ID = "DeficiencyList_ID";
		public static final String JSON_COL_DL_LOCATION_FIELD_DL_LIST_FIELD_ID = "DeficiencyListField_ID";
		public static final String JSON_COL_DL_LOCATION_FIELD_SORT_NUMBER = "SortNumber";
		public static final String JSON_COL_DL_LOCATION_FIELD_DELETED = "Deleted";
		
		public static final String JSON_COL_DL_LOCATION_CONTAINER_TABLE = "dl_location_container_table";
		public static final String JSON_COL_DL_LOCATION_CONTAINER_ID = "ID";
		public static final String JSON_COL_DL_LOCATION_CONTAINER_DL_ID = "DeficiencyList_ID";
		public static final String JSON_COL_DL_LOCATION_CONTAINER_DL_LOCATION_SECTION_ID = "DeficiencyListLocationSection_ID";
		public static final String JSON_COL_DL_LOCATION_CONTAINER_DL_LOCATION_PICTURE_ID = "DeficiencyListLocationPicture_ID";
		public static final String JSON_COL_DL_LOCATION_CONTAINER_DELETED = "Deleted";
		
		public static final String JSON_COL_DL_LOCATION_CONTAINER_FIELD_TABLE = "dl_location_container_field_table";
		public static final String JSON_COL_DL_LOCATION_CONTAINER_FIELD_ID = "ID";
		public static final String JSON_COL_DL_LOCATION_CONTAINER_FIELD_DL_LOCATION_CONTAINER_ID =  "DeficiencyListLocationContainer_ID";
		public static final String JSON_COL_DL_LOCATION_CONTAINER_FIELD_DL_FIELD_ID = "DeficiencyListFieldList_ID";
		public static final String JSON_COL_DL_LOCATION_CONTAINER_FIELD_DELETED = "Deleted";
		
		/**
		 * Handles used for the request and the parse.
		 */
		private String server;
		private SQLiteDatabase db;
		private Context context;
		/**
		 * List whose values are fetched; its stored timestamps limit the response.
		 */
		private int deficiencyListId;		
		/**
		 * When set, only its first entry is sent and the timestamps are left out.
		 */
		private ArrayList<String> deficiencyIDs;
		/**
		 * Adds do_log=1 to the request when true.
		 */
		private boolean captureListOpen;
		/**
		 * Type 0 uses get.deficiencies, any other type get.deficiencies3.
		 */
		private int deficiencyListType;
		/**
		 * Progress tracker handed to the processor.
		 */
		private ProgressTracker onProgressListener;
		/**
		 * Kept as a field so setOnProgressListener can reach the processor during parsing.
		 */
		private JsonStreamingProcessor processor;
		
		/**
		 * Stores the parameters; nothing is fetched until run().
		 */
		public DeficiencyListValuesSynchronizeRunnable(String server,
                                                       SQLiteDatabase db,
                                                       int deficiencyListId,
                                                       int deficiencyListType,
                                                       ArrayList<String> deficiencyIDs,
                                                       boolean captureListOpen,
                                                       Context context,
                                                       ProgressTracker onProgressListener) {
			this.server = server;
			this.db = db;
			this.context = context;	
			this.deficiencyListId = deficiencyListId;
			this.deficiencyListType = deficiencyListType;
			this.deficiencyIDs = deficiencyIDs;
			this.captureListOpen = captureListOpen;
			this.onProgressListener = onProgressListener;
		}
		
		/**
		 * Also forwards the tracker to the processor when a parse is already running.
		 */
		public void setOnProgressListener(ProgressTracker onProgressListener) {
			this.onProgressListener = onProgressListener;

			if(processor != null) {
				processor.setOnProgressListener(onProgressListener);
			}
		}

        /**
         * Fetches the list's values, stores every table of the response in one transaction, and on
         * an outdated reply refreshes definitions and runs again.
         */
        @Override
        public void run() {
            String url = "https://" + server + "/mc";

            // Get timestamp from database
            Cursor c = TB_DeficiencyList.getDeficiencyLists(db, String.valueOf(deficiencyListId), 2);
            // moveToFirst assumes the list row exists.
            c.moveToFirst();

            // The stored timestamps are sent so the server can limit what it returns.
            String deficiencyListDefinitionsTimestamp = c.getString(c.getColumnIndex("DefinitionsTimestamp"));
            String deficiencyListValuesTimestamp = c.getString(c.getColumnIndex("ValuesTimestamp"));

            c.close();

            String sessionKey = TB_Session.getSessionKey(db);

            LinkedHashMap<String, String> params = new LinkedHashMap<>();

            // Only the command differs between the two list types.
            if (deficiencyListType == 0) {
                params.put("cmd", "mobile.deficiencylist.get.deficiencies");
                params.put("sessionkey", sessionKey);
                params.put("list_id", String.valueOf(deficiencyListId));
            } else {
                params.put("cmd", "mobile.deficiencylist.get.deficiencies3");
                params.put("sessionkey", sessionKey);
                params.put("list_id", String.valueOf(deficiencyListId));
            }

            // E.g. IDs ["15","16"] send deficiency_id=15 and neither mdf nor definitions_mdf.
            if (deficiencyIDs != null) {
                // Only the first deficiency ID is sent
                params.put("deficiency_id", deficiencyIDs.get(0));
            } else {
                // Only fetch what changed since the stored timestamps
                params.put("mdf", (deficiencyListValuesTimestamp == null || deficiencyListValuesTimestamp == "" ? "" : deficiencyListValuesTimestamp));
                // A null stored timestamp is sent as an empty string.
                params.put("definitions_mdf", (deficiencyListDefinitionsTimestamp == null || deficiencyListDefinitionsTimestamp == "" ? "" : deficiencyListDefinitionsTimestamp));
            }

            // Ask the server to log the request while the capture list is open
            if (captureListOpen){
                // Sent as the string "1".
                params.put("do_log", String.valueOf(1));
            }

            // One request, with one login-and-retry on a session error.
            GetHttpClient client = new GetHttpClient();
            client.get(url, params);
            InputStream is = client.getContentStream();
            if (!client.statusOk()) {
                int serverComCode = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
                // 5 is the session error that triggers a new login.
                if (serverComCode == 5) {
                    // Session expired: log in again and retry once
                    if (Login_Activity.autoLogin(db, server, context) == -1) {
                        // A failed login returns 11 without retrying.
                        status = 11;
                        return;
                    }
                    sessionKey = TB_Session.getSessionKey(db);
                    params.put("sessionkey", sessionKey);

                    client = new GetHttpClient();
                    client.get(url, params);
                    is = client.getContentStream();
                    // A failed retry returns its mapped status.
                    if (!client.statusOk()) {
                        status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
                        return;
                    }
                } else {
                    // Other errors log the server request code and return their mapped status.
                    status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
                    Log.e("DeficiencyListSynchronization", "Server request log ID: " + client.getServerRequestCode(is));
                    return;
                }
            }

            // Metadata starts
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_Deficiency = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // Columns of each deficiency row, stored through TB_Deficiency; the numbered Value*
            // keys below cover every value column.
            h_Deficiency.put("ID", null);
            h_Deficiency.put("DeficiencyList_ID", null);
            h_Deficiency.put("UUID", null);
            h_Deficiency.put("X", null);
            h_Deficiency.put("Y", null);
            h_Deficiency.put("Deleted", null);
            h_Deficiency.put("DisplayID", null);
            h_Deficiency.put("CreateDate", null);
            h_Deficiency.put("UpdateDate", null);
            h_Deficiency.put("SyncDate", null);
            h_Deficiency.put("LatitudeLongitude", null);
            h_Deficiency.put("Capitalisation", null);
            h_Deficiency.put("Status", null);
            h_Deficiency.put("StatusComment", null);
            h_Deficiency.put("PreviousStatus", null);
            h_Deficiency.put("DeficiencyEnterprise_ID", null);
            h_Deficiency.put("ReleasedForEntrepreneur", null);
            h_Deficiency.put("CreatedByContractor", null);
            h_Deficiency.put("IncludeInReports", null);
            h_Deficiency.put("Deadline", null);
            h_Deficiency.put("PostCounter", null);
            h_Deficiency.put("UnreadPosts", null);
            h_Deficiency.put("PostNewestDate", null);
            h_Deficiency.put("CurrentLevel", null);
            h_Deficiency.put("CreationLevel", null);
            h_Deficiency.put("Level2Group_ID", null);
            h_Deficiency.put("Level3Group_ID", null);
            h_Deficiency.put("CreatedBy", null);

            h_Deficiency.put("ValueTextArea_0", null);
            h_Deficiency.put("ValueTextArea_1", null);
            h_Deficiency.put("ValueTextArea_2", null);
            h_Deficiency.put("ValueTextArea_3", null);
            h_Deficiency.put("ValueTextArea_4", null);
            h_Deficiency.put("ValueTextArea_5", null);
            h_Deficiency.put("ValueTextArea_6", null);
            h_Deficiency.put("ValueTextArea_7", null);
            h_Deficiency.put("ValueTextArea_8", null);
            h_Deficiency.put("ValueTextArea_9", null);

            h_Deficiency.put("ValueText_0", null);
            h_Deficiency.put("ValueText_1", null);
            h_Deficiency.put("ValueText_2", null);
            h_Deficiency.put("ValueText_3", null);
            h_Deficiency.put("ValueText_4", null);
            h_Deficiency.put("ValueText_5", null);
            h_Deficiency.put("ValueText_6", null);
            h_Deficiency.put("ValueText_7", null);
            h_Deficiency.put("ValueText_8", null);
            h_Deficiency.put("ValueText_9", null);
            h_Deficiency.put("ValueText_10", null);
            h_Deficiency.put("ValueText_11", null);
            h_Deficiency.put("ValueText_12", null);
            h_Deficiency.put("ValueText_13", null);
            h_Deficiency.put("ValueText_14", null);
            h_Deficiency.put("ValueText_15", null);
            h_Deficiency.put("ValueText_16", null);
            h_Deficiency.put("ValueText_17", null);
            h_Deficiency.put("ValueText_18", null);
            h_Deficiency.put("ValueText_19", null);

            h_Deficiency.put("ValueInteger_0", null);
            h_Deficiency.put("ValueInteger_1", null);
            h_Deficiency.put("ValueInteger_2", null);
            h_Deficiency.put("ValueInteger_3", null);
            h_Deficiency.put("ValueInteger_4", null);
            h_Deficiency.put("ValueInteger_5", null);
            h_Deficiency.put("ValueInteger_6", null);
            h_Deficiency.put("ValueInteger_7", null);
            h_Deficiency.put("ValueInteger_8", null);
            h_Deficiency.put("ValueInteger_9", null);

            h_Deficiency.put("ValueDate_0", null);
            h_Deficiency.put("ValueDate_1", null);
            h_Deficiency.put("ValueDate_2", null);
            h_Deficiency.put("ValueDate_3", null);
            h_Deficiency.put("ValueDate_4", null);

            h_Deficiency.put("ValueMoney_0", null);
            h_Deficiency.put("ValueMoney_1", null);
            h_Deficiency.put("ValueMoney_2", null);

            h_Deficiency.put("ValueDeficiencyListFieldList_ID_0", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_1", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_2", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_3", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_4", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_5", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_6", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_7", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_8", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_9", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_10", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_11", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_12", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_13", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_14", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_15", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_16", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_17", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_18", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_19", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_20", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_21", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_22", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_23", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_24", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_25", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_26", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_27", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_28", null);
            h_Deficiency.put("ValueDeficiencyListFieldList_ID_29", null);

            h_Deficiency.put("ValueBoolean_0", null);
            h_Deficiency.put("ValueBoolean_1", null);
            h_Deficiency.put("ValueBoolean_2", null);
            h_Deficiency.put("ValueBoolean_3", null);
            h_Deficiency.put("ValueBoolean_4", null);
            h_Deficiency.put("ValueBoolean_5", null);
            h_Deficiency.put("ValueBoolean_6", null);
            h_Deficiency.put("ValueBoolean_7", null);
            h_Deficiency.put("ValueBoolean_8", null);
            h_Deficiency.put("ValueBoolean_9", null);
            h_Deficiency.put("ValueBoolean_10", null);
            h_Deficiency.put("ValueBoolean_11", null);
            h_Deficiency.put("ValueBoolean_12", null);
            h_Deficiency.put("ValueBoolean_13", null);
            h_Deficiency.put("ValueBoolean_14", null);
            h_Deficiency.put("ValueBoolean_15", null);
            h_Deficiency.put("ValueBoolean_16", null);
            h_Deficiency.put("ValueBoolean_17", null);
            h_Deficiency.put("ValueBoolean_18", null);
            h_Deficiency.put("ValueBoolean_19", null);

            h_Deficiency.put("ValueBarcode_0", null);
            h_Deficiency.put("ValueBarcode_1", null);
            h_Deficiency.put("ValueBarcode_2", null);

            h_Deficiency.put("ValueUrlTemplate_0", null);
            h_Deficiency.put("ValueUrlTemplate_1", null);
            h_Deficiency.put("ValueUrlTemplate_2", null);

            h_Deficiency.put("ValueColoredList_ID_0", null);
            h_Deficiency.put("ValueColoredList_ID_1", null);
            h_Deficiency.put("ValueColoredList_ID_2", null);
            h_Deficiency.put("ValueColoredList_ID_3", null);
            h_Deficiency.put("ValueColoredList_ID_4", null);

            // Deficiency rows map onto TB_Deficiency.
            JsonStreamingProcessor.JsonHierarchy jh_Deficiency = new JsonStreamingProcessor.JsonHierarchy(TB_Deficiency.class, h_Deficiency, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyFile = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // File rows of the deficiencies map onto TB_DeficiencyFile.
            h_DeficiencyFile.put("ID", null);
            h_DeficiencyFile.put("Files_ID", null);
            h_DeficiencyFile.put("FileType", null);
            h_DeficiencyFile.put("Extension", null);
            h_DeficiencyFile.put("Deficiency_ID", null);
            h_DeficiencyFile.put("UUID", null);
            h_DeficiencyFile.put("LatitudeLongitude", null);
            h_DeficiencyFile.put("Deleted", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyFile = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyFile.class, h_DeficiencyFile, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyStatusLog = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // Status log rows and their files are stored through their own table classes.
            h_DeficiencyStatusLog.put("ID", null);
            h_DeficiencyStatusLog.put("CreationDate", null);
            h_DeficiencyStatusLog.put("Deficiency_ID", null);
            h_DeficiencyStatusLog.put("UUID", null);
            h_DeficiencyStatusLog.put("CreatedByUser", null);
            h_DeficiencyStatusLog.put("CreatedByCompany", null);
            h_DeficiencyStatusLog.put("Comment", null);
            h_DeficiencyStatusLog.put("Status", null);
            h_DeficiencyStatusLog.put("NewOwner", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyStatusLog = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyStatusLog.class, h_DeficiencyStatusLog, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyStatusFile = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyStatusFile.put("ID", null);
            h_DeficiencyStatusFile.put("Files_ID", null);
            h_DeficiencyStatusFile.put("FileType", null);
            h_DeficiencyStatusFile.put("FileExtension", null);
            h_DeficiencyStatusFile.put("DeficiencyStatusLog_ID", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyStatusFile = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyStatusFile.class, h_DeficiencyStatusFile, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListField = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // Field definitions arrive with the values and are stored through
            // TB_DeficiencyListField.
            h_DeficiencyListField.put("ID", null);
            h_DeficiencyListField.put("DeficiencyList_ID", null);
            h_DeficiencyListField.put("DeficiencyListField_ID", null);
            h_DeficiencyListField.put("Name", null);
            h_DeficiencyListField.put("DataType", null);
            h_DeficiencyListField.put("System", null);
            h_DeficiencyListField.put("SystemType", null);
            h_DeficiencyListField.put("SystemName", null);
            h_DeficiencyListField.put("SortNumber", null);
            h_DeficiencyListField.put("Deleted", null);
            h_DeficiencyListField.put("Overview", null);
            h_DeficiencyListField.put("Details", null);
            h_DeficiencyListField.put("DefaultValue", null);
            h_DeficiencyListField.put("EntrepreneurVisible", null);
            h_DeficiencyListField.put("EntrepreneurEditable", null);
            h_DeficiencyListField.put("Level2Editable", null);
            h_DeficiencyListField.put("Level3Editable", null);
            h_DeficiencyListField.put("ReuseLastEntry", null);
            h_DeficiencyListField.put("DisableAdd", null);
            h_DeficiencyListField.put("Mandatory", null);
            h_DeficiencyListField.put("EnableTime", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListField = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListField.class, h_DeficiencyListField, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListLocationField = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyListLocationField.put("ID", null);
            h_DeficiencyListLocationField.put("DeficiencyList_ID", null);
            h_DeficiencyListLocationField.put("DeficiencyListField_ID", null);
            h_DeficiencyListLocationField.put("SortNumber", null);
            h_DeficiencyListLocationField.put("Deleted", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListLocationField = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListLocationField.class, h_DeficiencyListLocationField, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListFieldList = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // Option rows, including MasterValue and Color.
            h_DeficiencyListFieldList.put("ID", null);
            h_DeficiencyListFieldList.put("UUID", null);
            h_DeficiencyListFieldList.put("DeficiencyField_ID", null);
            h_DeficiencyListFieldList.put("MasterValue", null);
            h_DeficiencyListFieldList.put("Text", null);
            h_DeficiencyListFieldList.put("SortNumber", null);
            h_DeficiencyListFieldList.put("Deleted", null);
            h_DeficiencyListFieldList.put("Color", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListFieldList = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListFieldList.class, h_DeficiencyListFieldList, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListLocationPicture = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // Blueprint rows; Size and ThumbnailSize are what the blueprint download uses for its
            // estimate.
            h_DeficiencyListLocationPicture.put("ID", null);
            h_DeficiencyListLocationPicture.put("Files_ID", null);
            h_DeficiencyListLocationPicture.put("DeficiencyList_ID", null);
            h_DeficiencyListLocationPicture.put("Name", null);
            h_DeficiencyListLocationPicture.put("Width", null);
            h_DeficiencyListLocationPicture.put("Height", null);
            h_DeficiencyListLocationPicture.put("Deleted", null);
            h_DeficiencyListLocationPicture.put("Size", null);
            h_DeficiencyListLocationPicture.put("ThumbnailSize", null);
            h_DeficiencyListLocationPicture.put("ZoomLevelCount", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListLocationPicture = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListLocationPicture.class, h_DeficiencyListLocationPicture, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListLocationSection = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // Section rows of a blueprint, including their TimeStamp and ThumbnailSize.
            h_DeficiencyListLocationSection.put("ID", null);
            h_DeficiencyListLocationSection.put("DeficiencyListLocationPicture_ID", null);
            h_DeficiencyListLocationSection.put("Name", null);
            h_DeficiencyListLocationSection.put("Geometry", null);
            h_DeficiencyListLocationSection.put("X", null);
            h_DeficiencyListLocationSection.put("Y", null);
            h_DeficiencyListLocationSection.put("Width", null);
            h_DeficiencyListLocationSection.put("Height", null);
            h_DeficiencyListLocationSection.put("TimeStamp", null);
            h_DeficiencyListLocationSection.put("ThumbnailSize", null);
            h_DeficiencyListLocationSection.put("Deleted", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListLocationSection = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListLocationSection.class, h_DeficiencyListLocationSection, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListLocationContainer = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // Location containers and their field links.
            h_DeficiencyListLocationContainer.put("ID", null);
            h_DeficiencyListLocationContainer.put("DeficiencyList_ID", null);
            h_DeficiencyListLocationContainer.put("DeficiencyListLocationPicture_ID", null);
            h_DeficiencyListLocationContainer.put("DeficiencyListLocationSection_ID", null);
            h_DeficiencyListLocationContainer.put("Deleted", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListLocationContainer = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListLocationContainer.class, h_DeficiencyListLocationContainer, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListLocationContainerField = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyListLocationContainerField.put("ID", null);
            h_DeficiencyListLocationContainerField.put("DeficiencyListFieldList_ID", null);
            h_DeficiencyListLocationContainerField.put("DeficiencyListLocationContainer_ID", null);
            h_DeficiencyListLocationContainerField.put("Deleted", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListLocationContainerField = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListLocationContainerField.class, h_DeficiencyListLocationContainerField, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyEnterprise = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // Enterprise rows of the list.
            h_DeficiencyEnterprise.put("ID", null);
            h_DeficiencyEnterprise.put("DeficiencyList_ID", null);
            h_DeficiencyEnterprise.put("Entrepreneur", null);
            h_DeficiencyEnterprise.put("Enterprise", null);
            h_DeficiencyEnterprise.put("UserRole", null);
            h_DeficiencyEnterprise.put("SortNumber", null);
            h_DeficiencyEnterprise.put("Deleted", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyEnterprise = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyEnterprise.class, h_DeficiencyEnterprise, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListFilter = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // Filter and filter item rows, the same layout as the filter update reply.
            h_DeficiencyListFilter.put("ID", null);
            h_DeficiencyListFilter.put("DeficiencyList_ID", null);
            h_DeficiencyListFilter.put("Name", null);
            h_DeficiencyListFilter.put("Deleted", null);
            h_DeficiencyListFilter.put("Type", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListFilter = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListFilter.class, h_DeficiencyListFilter, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListFilterItem = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            h_DeficiencyListFilterItem.put("ID", null);
            h_DeficiencyListFilterItem.put("DeficiencyListFilter_ID", null);
            h_DeficiencyListFilterItem.put("DeficiencyListField_ID", null);
            h_DeficiencyListFilterItem.put("DeficiencyListFieldDatatype", null);
            h_DeficiencyListFilterItem.put("Operator", null);
            h_DeficiencyListFilterItem.put("Value", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListFilterItem = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListFilterItem.class, h_DeficiencyListFilterItem, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyMarker = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // Marker rows of the deficiencies.
            h_DeficiencyMarker.put("ID", null);
            h_DeficiencyMarker.put("Deficiency_ID", null);
            h_DeficiencyMarker.put("X", null);
            h_DeficiencyMarker.put("Y", null);
            h_DeficiencyMarker.put("Number", null);
            h_DeficiencyMarker.put("Deleted", null);
            h_DeficiencyMarker.put("UUID", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyMarker = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyMarker.class, h_DeficiencyMarker, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyGroup = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // Group rows, with parent group and level.
            h_DeficiencyGroup.put("ID", null);
            h_DeficiencyGroup.put("ParentGroup_ID", null);
            h_DeficiencyGroup.put("DeficiencyList_ID", null);
            h_DeficiencyGroup.put("Name", null);
            h_DeficiencyGroup.put("CompanyName", null);
            h_DeficiencyGroup.put("Level", null);
            h_DeficiencyGroup.put("UserRole", null);
            h_DeficiencyGroup.put("Deleted", null);
            h_DeficiencyGroup.put("SortNumber", null);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyGroup = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyGroup.class, h_DeficiencyGroup, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_TB_Constants = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // ElementsCount is the only column of Extra_table and is stored through TB_Constants.
            h_TB_Constants.put("ElementsCount", null);

            JsonStreamingProcessor.JsonHierarchy jh_TB_Constants = new JsonStreamingProcessor.JsonHierarchy(TB_Constants.class, h_TB_Constants, 6);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> h_DeficiencyListValues = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // The root combines the top-level values with every table of the response.
            h_DeficiencyListValues.put("outdated", null);
            h_DeficiencyListValues.put("MaxTS", null);
            h_DeficiencyListValues.put("DefinitionsTS", null);
            h_DeficiencyListValues.put("DeficiencyOriginalCount", null);
            h_DeficiencyListValues.put("Extra_table", jh_TB_Constants);
            h_DeficiencyListValues.put("Deficiency_table", jh_Deficiency);
            h_DeficiencyListValues.put("DeficiencyFile_table", jh_DeficiencyFile);
            h_DeficiencyListValues.put("DeficiencyStatusLog_table", jh_DeficiencyStatusLog);
            h_DeficiencyListValues.put("DeficiencyStatusFile_table", jh_DeficiencyStatusFile);
            h_DeficiencyListValues.put("dl_field_table", jh_DeficiencyListField);
            h_DeficiencyListValues.put("dl_location_field_table", jh_DeficiencyListLocationField);
            h_DeficiencyListValues.put("dl_field_list_table", jh_DeficiencyListFieldList);
            h_DeficiencyListValues.put("dl_location_picture_table", jh_DeficiencyListLocationPicture);
            h_DeficiencyListValues.put("dl_location_section_table", jh_DeficiencyListLocationSection);
            h_DeficiencyListValues.put("dl_location_container_table", jh_DeficiencyListLocationContainer);
            h_DeficiencyListValues.put("dl_location_container_field_table", jh_DeficiencyListLocationContainerField);
            h_DeficiencyListValues.put("dl_enterprise_table", jh_DeficiencyEnterprise);
            h_DeficiencyListValues.put("dl_filter_table", jh_DeficiencyListFilter);
            h_DeficiencyListValues.put("dl_filter_item_table", jh_DeficiencyListFilterItem);
            h_DeficiencyListValues.put("dl_deficiency_marker_table", jh_DeficiencyMarker);
            h_DeficiencyListValues.put("dl_group_table", jh_DeficiencyGroup);

            JsonStreamingProcessor.JsonHierarchy jh_DeficiencyListValues = new JsonStreamingProcessor.JsonHierarchy(h_DeficiencyListValues, 6);

            try {
                // The whole response is stored in one transaction.
                db.beginTransaction();

                HashMap<String, Object> processorParams = new HashMap<>();
                // The list ID is passed to the processor as a parameter.
                processorParams.put("DeficiencyList_ID", deficiencyListId);

                long starttime = (new Date()).getTime();
                // The processor is kept in the field so a later setOnProgressListener reaches it.
                processor = new JsonStreamingProcessor(context, processorParams, db, onProgressListener);
                status = processor.processJSON(is, jh_DeficiencyListValues, db);
                long endtime = (new Date()).getTime();
                // The division is done on longs before the cast, so the log shows whole seconds,
                // e.g. 2750 ms is logged as 2.0.
                double diff = (double) ((endtime - starttime) / 1000);
                Log.e("DeficiencyListSynchronization", "Execution time: " + String.valueOf(diff) + " sec");

                if (status == 2) {
                    // Outdated replies are not committed; the definitions are refreshed first.
                    if (!processor.isOutdated()) {
                        String definitionsTimeStamp = processor.getDefinitionsTimeStamp();
                        String valuesTimeStamp = processor.getValuesTimeStamp();

                        TB_DeficiencyList deficiencyList = new TB_DeficiencyList();
                        deficiencyList.setValue("ID", deficiencyListId);
                        // Only timestamps present in the reply are written; a null leaves the
                        // stored value.
                        if (definitionsTimeStamp != null) {
                            deficiencyList.setValue("DefinitionsTimestamp", definitionsTimeStamp);
                        }
                        if (valuesTimeStamp != null) {
                            deficiencyList.setValue("ValuesTimestamp", valuesTimeStamp);
                        }
                        deficiencyList.doUpdate(db);

                        // A reply without changes returns 4 but is still committed, so the
                        // timestamps are updated.
                        if (!processor.receivedChanges()) {
                            status = 4;
                        }

                        db.setTransactionSuccessful();
                    } else {
                        // Marks the outdated case before the definitions refresh overwrites
                        // status.
                        status = 8;

                        // definition/field values
                        DeficiencyListDefinitionsSynchronizeRunnable deficiencyListDefinitionsSynchronizeRunnable
                                = new DeficiencyListDefinitionsSynchronizeRunnable(server, db, context, 2, -1);
                        // The refresh runs inside the still-open transaction of this run.
                        deficiencyListDefinitionsSynchronizeRunnable.run();
                        status = deficiencyListDefinitionsSynchronizeRunnable.getStatus();

                        if (status == 2) {
                            // On success the values are fetched again with the same arguments,
                            // except that capture-list logging is off.
                            DeficiencyListValuesSynchronizeRunnable deficiencyListValuesSynchronizeRunnable
                                    = new DeficiencyListValuesSynchronizeRunnable(server, db, deficiencyListId, deficiencyListType, deficiencyIDs, false, context, onProgressListener);
                            deficiencyListValuesSynchronizeRunnable.run();
                            status = deficiencyListValuesSynchronizeRunnable.getStatus();
                            // This transaction is committed only when the definitions refresh
                            // returned 2.
                            db.setTransactionSuccessful();
                        }
                    }
                }
            } catch (Exception e) {
                status = 1;
                e.printStackTrace();
            } finally {
                // A parse result other than 2 rolls back everything parsed in this run.
                db.endTransaction();
            }

        }
	}

    // Downloads deficiency list definitions from the server and stores them in the local database.
    public static class DeficiencyListDefinitionsSynchronizeRunnable extends SynchronizeBackgroundRunnable {

        /**
         * Handle used for the request, the cleanup and the parse.
         */
        private SQLiteDatabase db;
        /**
         * 1 sends capture_type 1, every other value sends 2; a value of 2 also drops the Workflow
         * condition from the cleanup.
         */
        private int captureType;
        /**
         * -1 sends no folder_id; the value is also used as the Folder_ID condition of the cleanup.
         */
        private int parentFolderID;

        // JSON columns of deficiency lists
        public static final String
                JSON_COL_DL_ID = "ID",
                JSON_COL_DL_NAME = "Name",
                JSON_COL_DL_DN = "DN",
                JSON_COL_DL_DEFICIENCY_COUNT = "DeficiencyCount",
                JSON_COL_DL_DEFICIENCY_ORIGINAL_COUNT = "DeficiencyOriginalCount",
                JSON_COL_DL_DEFICIENCY_VISIBLE_COUNT = "DeficiencyVisibleCount",
                JSON_COL_DL_DEFICIENCY_COMPLETED_COUNT = "DeficiencyCompletedCount",
                JSON_COL_DL_DEFICIENCY_AWAITING_COUNT = "DeficiencyAwaitingCount",
                JSON_COL_DL_DEFICIENCY_DENIED_COUNT = "DeficiencyDeniedCount",
                JSON_COL_DL_DEFICIENCY_APPROVED_COUNT = "DeficiencyApprovedCount",
                JSON_COL_DL_DEFICIENCY_DRAFT_COUNT = "DeficiencyDraftCount",
                JSON_COL_DL_USER_TYPE = "UserType",
                JSON_COL_DL_IMAGE_ID = "Image_ID",
                JSON_COL_DL_STATUS = "Status",
                JSON_COL_DL_UNREAD_POSTS = "UnreadedThreadsCount",
                JSON_COL_DL_WORKFLOW = "Workflow",
                JSON_COL_DL_DEADLINE_DAYS = "DeadlineDays",
                JSON_COL_DL_DEADLINE_TIME = "DeadlineTime",
                JSON_COL_DL_DEADLINE_HIGHLIGHT = "DeadlineHighlight",
                JSON_COL_DL_DEADLINE_HIGHLIGHT_DAYS = "DeadlineHighlightDays",
                JSON_COL_DL_FOLDER_ID = "Folder_ID",
                JSON_COL_DL_MOBILE_ACCESS = "MobileAccess",
                JSON_COL_DL_LIST_TYPE = "ListType",
                JSON_COL_DL_USER_LEVEL = "Level",
                JSON_COL_DL_ENHANCED_PERMISSION = "AllowContractorsToCreateRegistrations",
                JSON_COL_DL_LEVEL1_NAME = "Level1Name",
                JSON_COL_DL_LEVEL2_NAME = "Level2Name",
                JSON_COL_DL_LEVEL3_NAME = "Level3Name";

        // Table keys in the JSON response
        public static final String
                JSON_COL_DL_TABLE = "dl_table",
                JSON_COL_DL_FOLDER_TABLE = "dl_folder_table";

        // JSON columns of folders
        public static final String
                JSON_COL_DLF_ID = "ID",
                JSON_COL_DLF_PARENT_FOLDER_ID = "ParentFolder_ID",
                JSON_COL_DLF_FILES_ID = "Files_ID",
                JSON_COL_DLF_NAME = "Name",
                JSON_COL_DLF_CATEGORY = "Category",
                JSON_COL_DLF_NUMBER_OF_DEFICIENCIES = "NumberOfDeficiencies",
                JSON_COL_DLF_NUMBER_OF_VISIBLE_DEFICIENCIES = "NumberOfVisibleDeficiencies",
                JSON_COL_DLF_NUMBER_OF_COMPLETED_DEFICIENCIES = "NumberOfCompletedDeficiencies",
                JSON_COL_DLF_NUMBER_OF_AWAITING_DEFICIENCIES = "NumberOfAwaitingDeficiencies",
                JSON_COL_DLF_NUMBER_OF_DENIED_DEFICIENCIES = "NumberOfDeniedDeficiencies",
                JSON_COL_DLF_NUMBER_OF_APPROVED_DEFICIENCIES = "NumberOfApprovedDeficiencies",
                JSON_COL_DLF_NUMBER_OF_DRAFT_DEFICIENCIES = "NumberOfDraftDeficiencies",
                JSON_COL_DLF_NUMBER_OF_OVERDUE_DEFICIENCIES = "NumberOfOverdueDeficiencies",
                JSON_COL_DLF_NUMBER_OF_UNREAD_POSTS = "NumberOfUnreadPosts";

        private String server;
        private Context context;
        private static final String TAG = "DeficiencyListDefinitionsSynchronizeRunnable";

        /**
         * Stores the parameters; nothing is fetched until run().
         */
        public DeficiencyListDefinitionsSynchronizeRunnable(String server, SQLiteDatabase db, Context context, int captureType, int parentFolderID) {
            this.server = server;
            this.db = db;
            this.context = context;
            this.captureType = captureType;
            this.parentFolderID = parentFolderID;
        }

        /**
         * Sends the known definition timestamps, stores the returned lists and folders, deletes
         * the local lists of the folder that the reply did not include, and resets their received
         * flags.
         */
        @Override
        public void run() {

            String requestURL = "https://" + server + "/mc";

            String sessionkey = TB_Session.getSessionKey(db);

            // Create HashMap with parameters for the request
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("cmd", "mobile.deficiencylist.get.lists");
            params.put("sessionkey", sessionkey);
            // Only 1 is sent as itself; every other capture type is sent as 2.
            params.put("capture_type", captureType == 1 ? "1" : "2");

            if (this.parentFolderID != -1) {
                params.put("folder_id", String.valueOf(parentFolderID));
            }

            // Select local Lists for communicating which we already have and the time last updated
            Cursor dls = TB_DeficiencyList.getDeficiencyLists(db, null, captureType, parentFolderID);

            // Each known list with a timestamp is sent as l_<ID>, e.g. l_7=<timestamp>; lists
            // without one are left out.
            for (dls.moveToFirst(); !dls.isAfterLast(); dls.moveToNext()) {
                int deficiencyListID = dls.getInt(dls.getColumnIndex("ID"));
                String timestamp = dls.getString(dls.getColumnIndex("DefinitionsTimestamp"));

                // If this list have not had its definitions set the last modified would be null
                if (timestamp != null) {
                    params.put("l_" + deficiencyListID, timestamp);
                }
            }
            dls.close();

            // Do request
            GetHttpClient mhttpClient = new GetHttpClient();
            // One request, with one login-and-retry on a session error.
            mhttpClient.get(requestURL, params);

            // Retrieve ContentStream
            InputStream contentStream = mhttpClient.getContentStream();

            // Request failed
            if (!mhttpClient.statusOk()) {

                // Check if its SESSIONKEY ERROR, Try auto logging in
                if (BO_ServerComm.httpStatusToServerComm(mhttpClient.getStatusCode()) == 5) {

                    // A failed login returns 11.
                    long login = Login_Activity.autoLogin(db, server, context);

                    // Auto log in fail, so set status to show message to user
                    if (login == -1) {
                        this.status = 11;
                        return;
                    } else {

                        // Update params with new sessionkey
                        sessionkey = TB_Session.getSessionKey(db);
                        params.put("sessionkey", sessionkey);

                        GetHttpClient newHttpClient = new GetHttpClient();
                        // The retry uses a new client and replaces the stream that will be parsed.
                        newHttpClient.get(requestURL, params);

                        contentStream = newHttpClient.getContentStream();

                        // Still failing, so return the server status
                        if (!newHttpClient.statusOk()) {
                            this.status = BO_ServerComm.httpStatusToServerComm(newHttpClient.getStatusCode());
                            return;
                        }
                    }
                } else { // Other error (Not sessionKey)
                    // Other errors log the server request code and return their mapped status.
                    this.status = BO_ServerComm.httpStatusToServerComm(mhttpClient.getStatusCode());
                    String serverRequestID = mhttpClient.getServerRequestCode(contentStream);
                    Log.e(TAG, "Server request log ID: " + serverRequestID);
                    return;
                }
            }

            // Deficiency list values read from the JSON
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> deficiencyListValues = new HashMap<>();
            // List columns, stored through TB_DeficiencyList.
            deficiencyListValues.put(JSON_COL_DL_ID, null);
            deficiencyListValues.put(JSON_COL_DL_NAME, null);
            deficiencyListValues.put(JSON_COL_DL_DN, null);
            deficiencyListValues.put(JSON_COL_DL_DEFICIENCY_COUNT, null);
            deficiencyListValues.put(JSON_COL_DL_DEFICIENCY_ORIGINAL_COUNT, null);
            deficiencyListValues.put(JSON_COL_DL_DEFICIENCY_VISIBLE_COUNT, null);
            deficiencyListValues.put(JSON_COL_DL_DEFICIENCY_COMPLETED_COUNT, null);
            deficiencyListValues.put(JSON_COL_DL_DEFICIENCY_AWAITING_COUNT, null);
            deficiencyListValues.put(JSON_COL_DL_DEFICIENCY_DENIED_COUNT, null);
            deficiencyListValues.put(JSON_COL_DL_DEFICIENCY_APPROVED_COUNT, null);
            deficiencyListValues.put(JSON_COL_DL_DEFICIENCY_DRAFT_COUNT, null);
            deficiencyListValues.put(JSON_COL_DL_USER_TYPE, null);
            deficiencyListValues.put(JSON_COL_DL_IMAGE_ID, null);
            deficiencyListValues.put(JSON_COL_DL_STATUS, null);
            deficiencyListValues.put(JSON_COL_DL_UNREAD_POSTS, null);
            deficiencyListValues.put(JSON_COL_DL_WORKFLOW, null);
            deficiencyListValues.put(JSON_COL_DL_DEADLINE_DAYS, null);
            deficiencyListValues.put(JSON_COL_DL_DEADLINE_TIME, null);
            deficiencyListValues.put(JSON_COL_DL_DEADLINE_HIGHLIGHT, null);
            deficiencyListValues.put(JSON_COL_DL_DEADLINE_HIGHLIGHT_DAYS, null);
            deficiencyListValues.put(JSON_COL_DL_FOLDER_ID, null);
            deficiencyListValues.put(JSON_COL_DL_MOBILE_ACCESS, null);
            deficiencyListValues.put(JSON_COL_DL_LIST_TYPE, null);
            deficiencyListValues.put(JSON_COL_DL_USER_LEVEL, null);
            deficiencyListValues.put(JSON_COL_DL_ENHANCED_PERMISSION, null);
            deficiencyListValues.put(JSON_COL_DL_LEVEL1_NAME, null);
            deficiencyListValues.put(JSON_COL_DL_LEVEL2_NAME, null);
            deficiencyListValues.put(JSON_COL_DL_LEVEL3_NAME, null);

            // List rows map onto TB_DeficiencyList.
            JsonStreamingProcessor.JsonHierarchy deficiencyListTable = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyList.class, deficiencyListValues, 5);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> deficiencyListFolderValues = new HashMap<>();
            // Folder columns, stored through TB_DeficiencyListFolder.
            deficiencyListFolderValues.put(JSON_COL_DLF_ID, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_PARENT_FOLDER_ID, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_FILES_ID, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NAME, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_CATEGORY, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NUMBER_OF_DEFICIENCIES, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NUMBER_OF_VISIBLE_DEFICIENCIES, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NUMBER_OF_COMPLETED_DEFICIENCIES, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NUMBER_OF_AWAITING_DEFICIENCIES, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NUMBER_OF_DENIED_DEFICIENCIES, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NUMBER_OF_APPROVED_DEFICIENCIES, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NUMBER_OF_DRAFT_DEFICIENCIES, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NUMBER_OF_OVERDUE_DEFICIENCIES, null);
            deficiencyListFolderValues.put(JSON_COL_DLF_NUMBER_OF_UNREAD_POSTS, null);

            JsonStreamingProcessor.JsonHierarchy deficiencyListFolderTable = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListFolder.class, deficiencyListFolderValues, 5);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> jsonTree = new HashMap<>();
            jsonTree.put(JSON_COL_DL_TABLE, deficiencyListTable);
            jsonTree.put(JSON_COL_DL_FOLDER_TABLE, deficiencyListFolderTable);

            // The root groups the list table and the folder table.
            JsonStreamingProcessor.JsonHierarchy topLevel = new JsonStreamingProcessor.JsonHierarchy(jsonTree, 5);

            try {
                // The folder rebuild, the parse and the cleanup share one transaction.
                db.beginTransaction();

                // Subfolders of the parent are deleted first, so the folders come only from this
                // reply, and the delete is rolled back if the parse fails.
                TB_DeficiencyListFolder.deleteSubFolders(db, this.parentFolderID);

                JsonStreamingProcessor jsonStreamingProcessor = new JsonStreamingProcessor(context);
                status = jsonStreamingProcessor.processJSON(contentStream, topLevel, db);

                // Cleanup runs only after a successful parse.
                if (status == 2) {

                    // Clean up DeficiencyLists that are NOT RECEIVED
                    String where = "ReceivedStatus = 0 AND Workflow = " + captureType;

                    // With captureType 1 and folder -1 the condition becomes "ReceivedStatus = 0
                    // AND Workflow = 1 AND Folder_ID = -1"; captureType 2 drops the Workflow part.
                    if (captureType == 2) {
                        where = "ReceivedStatus = 0";
                    }

                    where += " AND Folder_ID = " + parentFolderID;

                    // Every matching list is deleted with all its dependent data.
                    Cursor cursor = db.query("DeficiencyList", null, where, null, null, null, null);

                    // Destroy DeficiencyList that is NOT RECEIVED
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        int deficiencyListID = cursor.getInt(cursor.getColumnIndex("ID"));
                        String deficiencyListName = cursor.getString(cursor.getColumnIndex("Name"));
                        Log.i(TAG, deficiencyListName + " is NOT_RECEIVED and destroyed");
                        boolean deleteCascadeSuccess = TB_DeficiencyList.deleteCascade(db, context, deficiencyListID, true, true, true);

                        // If a delete cascade failed, throw SQLException to avoid performing a transaction successful
                        if (!deleteCascadeSuccess) {
                            // A failed delete closes the cursor and throws, so the catch sets 1
                            // and the transaction rolls back.
                            cursor.close();
                            throw new SQLException("DeficiencyList cascade delete failed");
                        }
                    }
                    cursor.close();

                    if (status == 2) {
                        // Reset the received status of the lists in this folder
                        where = "WHERE Folder_ID = " + this.parentFolderID;
                        // E.g. folder 3 with captureType 1 runs "UPDATE DeficiencyList SET
                        // ReceivedStatus = 0 WHERE Folder_ID = 3 AND Workflow = 1".
                        if (captureType != 2) {
                            where += " AND Workflow = " + captureType;
                        }

                        db.execSQL("UPDATE DeficiencyList SET ReceivedStatus = 0 " + where);
                        // Commits the folders, lists, deletions and the flag reset together.
                        db.setTransactionSuccessful();
                    }
                }
            } catch (Exception e) {
                // Any exception sets 1, and finally rolls back the whole transaction.
                this.status = 1;
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }
}
