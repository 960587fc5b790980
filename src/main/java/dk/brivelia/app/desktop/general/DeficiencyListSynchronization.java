package dk.brivelia.app.desktop.general;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.fragment.app.FragmentManager;
import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilterItem;
import dk.brivelia.app.desktop.database.TB_DeficiencyStatusFile;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.database.entity.DeficiencyFile;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;
import dk.brivelia.app.desktop.database.entity.DeficiencyStatusFile;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.ProgressPublisher;
import dk.brivelia.general.async.ProgressTracker;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.SynchronizeBackgroundRunnable;
import dk.brivelia.general.asynctask.UploadTask;
import dk.brivelia.general.communication.GetHttpClient;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Holds the background jobs for a deficiency list: measuring and downloading its files, uploading
 * an export zip, and deleting a filter.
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
		public static final String ESTIMATED_SIZE ="EstimatedSize";
		public static final String PROCESSED_SIZE ="ProcessedSize";

		private HashMap<String, Object> dataHash = new HashMap<>();
		private long estimatedSize;
		private long processedSize;
		private String server;
		private int deficiencyListId;
		private int fileSize;
		private Context context;
		private Bundle bundle = new Bundle();

		private ProgressTracker onProgressListener;

		/**
		 * dataHash must be the same map that DeficiencyListGetFilesSizeSynchronizeRunnable filled,
		 * since both sizes and both file lists are read from it.
		 */
		public DeficiencyListFilesLoadRunnable(Context context, String server, int fileSize, int deficiencyListId, HashMap<String, Object> dataHash, ProgressTracker onProgressListener)
		{
			this.context = context;
			this.server = server;
			this.fileSize = fileSize;
			this.deficiencyListId = deficiencyListId;
			this.onProgressListener = onProgressListener;
			this.dataHash = dataHash;
		}

		public void setOnProgressListener(ProgressTracker onProgressListener)
		{
			this.onProgressListener = onProgressListener;
		}

		@Override
		public void run()
		{
			try
			{
				PictureStorageManager pictureStorageManager = PictureStorageManager.getInstance(context);
				SQLiteDatabase db = ((DesktopApp) context.getApplicationContext()).getReadableDatabase();

				// With fileSize 0 the high-resolution total is used, with 1 the low-resolution
				// one, and any other value leaves estimatedSize at 0. A missing size makes
				// Long.valueOf throw, which ends the run with status 1.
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

				bundle.putLong(ESTIMATED_SIZE, estimatedSize);

				// processedSize adds up across every download in this run, so the progress bundle
				// always carries the running total next to the fixed estimate.
				pictureStorageManager.setDownloadPublisher(new ProgressPublisher<Integer>()
				{
					@Override
					public void publishProgressValue(Integer result, long downloadSize)
					{
						processedSize += downloadSize;
						bundle.putLong(PROCESSED_SIZE, processedSize);
						// The same bundle object is passed on every call, holding both
						// ESTIMATED_SIZE and PROCESSED_SIZE.
						onProgressListener.onProgress(bundle);
					}
				});

				LinkedList<DeficiencyFile> deficiencyFiles = (LinkedList<DeficiencyFile>) dataHash.get(DeficiencyListGetFilesSizeSynchronizeRunnable.JSON_COL_DEFICIENCY_FILES_DATA);
				LinkedList<DeficiencyStatusFile> deficiencyFilesStatus = (LinkedList<DeficiencyStatusFile>) dataHash.get(DeficiencyListGetFilesSizeSynchronizeRunnable.JSON_COL_DEFICIENCY_STATUSFILES_DATA);

				// Every file of the list is stored under one folder per list id and named
				// <FilesID>.<extension>.
				String fileRootPath = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" + deficiencyListId + "/";

				// This single builder is reused for every path. Each branch clears it with
				// setLength(0), or the next path would be appended to the previous one.
				StringBuilder strBuilder = new StringBuilder();
				for (DeficiencyFile item : deficiencyFiles)
				{
					// File type 0 goes the picture route. Every other type is fetched by its own
					// extension.
					if (item.getFileType() == 0)
					{
						if(fileSize  == 0)
						{
							// run() is called directly, so each download finishes on this thread
							// before the next one starts.
							new PictureStorageManager.PictureDownloadRunnable(db, context, server, String.valueOf(deficiencyListId), item.getFilesID(), 5).run();
						}
						else
						{
							// The reduced-resolution picture is saved locally as
							// <FilesID>.full.jpg, using the server variant "large.jpg".
							strBuilder.append(fileRootPath).append(item.getFilesID()).append(".").append("full.jpg");
							String pictureFilePath = strBuilder.toString();
							// Files already on disk are skipped, so running the job again only
							// fetches what is still missing.
							if (!new File(pictureFilePath).exists())
							{
								pictureStorageManager.downloadDeficiencyAttachment(pictureFilePath, String.valueOf(deficiencyListId), item.getFilesID(), "large.jpg", context, null, null);
							}
							strBuilder.setLength(0);
						}
				new PictureStorageManager.PictureDownloadRunnable(db, context, server, String.valueOf(deficiencyListId), item.getFilesID(), 6).run();
			}
			else
			{
				strBuilder.append(fileRootPath).append(item.getFilesID()).append(".").append(item.getFileExtension());
				String filePath = strBuilder.toString();

				if (!new File(filePath).exists())
				{
					pictureStorageManager.downloadDeficiencyAttachment(filePath, String.valueOf(deficiencyListId), item.getFilesID(), item.getFileExtension(), context, null, null);
				}
				strBuilder.setLength(0);
			}

			new PictureStorageManager.PictureDownloadRunnable(db, context, server, String.valueOf(deficiencyListId), item.getFilesID(), 7).run();
		}

		for (DeficiencyStatusFile item : deficiencyFilesStatus)
		{
			if (item.getFileType() == 0)
			{
				if(fileSize == 0)
				{
					new PictureStorageManager.PictureDownloadRunnable(db, context, server, String.valueOf(deficiencyListId), item.getFilesID(), 15).run();
				}
				else
				{
					// Reduced-resolution status pictures are saved as <FilesID>.large.jpg, using
					// the server variant "ad.small.jpg".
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
				strBuilder.append(fileRootPath).append(item.getFilesID()).append(".").append(item.getFileExtension());
				String filePath = strBuilder.toString();

				if (!new File(filePath).exists())
				{
					pictureStorageManager.downloadDeficiencyAttachment(filePath, String.valueOf(deficiencyListId), item.getFilesID(), item.getFileExtension(), context, null, null);
				}
				strBuilder.setLength(0);
			}
		}

		// Status 2 is reached only when both loops finish. Any exception on the way leaves status
		// 1.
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
		 * These names are both JSON keys in the server reply and keys in the shared dataBundle
		 * that the download job reads.
		 */
		public static final String JSON_COL_DATA_HIRES_SIZE = "TotalSize_HiRes";
		public static final String JSON_COL_DATA_LOWRES_SIZE = "TotalSize_LowRes";
		public static final String JSON_COL_DEFICIENCY_FILES_DATA = "DeficiencyFiles";
		public static final String JSON_COL_DEFICIENCY_STATUSFILES_DATA = "DeficiencyStatusFiles";
		public static final String JSON_COL_DEFICIENCY_LIST_ID = "list_id";
		public static final String JSON_COL_DEFICIENCY_FIELD_ID = "fid_";
		public static final String JSON_COL_FILE_ID = "ID";
		public static final String JSON_COL_FILE_FILES_ID = "Files_ID";
		public static final String JSON_COL_FILE_TYPE = "FileType";
		public static final String JSON_COL_EXTENSION = "Extension";
		public static final String JSON_COL_FILE_EXTENSION = "FileExtension";

		private HashMap<String, Object> dataBundle;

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

		@Override
		public void run()
		{
			String masterControlUrl = "https://" + server + "/mc";
			LinkedHashMap<String,String> params = new LinkedHashMap<>();
			params.put("cmd", "mobile.deficiencylist.pictures.get.size");
			params.put("sessionkey", TB_Session.getSessionKey(db));
			params.put(JSON_COL_DEFICIENCY_LIST_ID, String.valueOf(deficiencyListID));
			// Only locations with a positive value are sent, each as "fid_<ID>". For example,
			// entry 3 → 12 becomes fid_3=12.
			for (Integer ID : locationHash.keySet())
			{
				if (locationHash.get(ID) > 0)
				{
					params.put(JSON_COL_DEFICIENCY_FIELD_ID + ID, String.valueOf(locationHash.get(ID)));
				}
			}

			GetHttpClient httpClient = new GetHttpClient();
			httpClient.get(masterControlUrl, params);
			InputStream responseStream = httpClient.getContentStream();

			// A mapped code of 5 triggers one auto-login and a single retry with the new session
			// key. A failed login gives status 11, and any other error code is returned as it is.
			if (!httpClient.statusOk())
			{
				if(BO_ServerComm.httpStatusToServerComm(httpClient.getStatusCode()) != 5)
				{
					status = BO_ServerComm.httpStatusToServerComm(httpClient.getStatusCode());
					return;
				}
				else
				{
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
				// This status is replaced by the result of processJSON below.
				status = 7;
			}

			HashMap<String, JsonStreamingProcessor.JsonHierarchy> deficiencyFilesSubKeys = new HashMap<>();
			deficiencyFilesSubKeys.put(JSON_COL_FILE_ID, null);
			deficiencyFilesSubKeys.put(JSON_COL_FILE_FILES_ID, null);
			deficiencyFilesSubKeys.put(JSON_COL_FILE_TYPE, null);
			deficiencyFilesSubKeys.put(JSON_COL_EXTENSION, null);

			JsonStreamingProcessor.JsonHierarchy deficiencyFilesValue = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyFile.class, deficiencyFilesSubKeys, 23);

			HashMap<String, JsonStreamingProcessor.JsonHierarchy> deficiencyFilesTypeSubKeys = new HashMap<>();
			deficiencyFilesTypeSubKeys.put(JSON_COL_FILE_ID, null);
			deficiencyFilesTypeSubKeys.put(JSON_COL_FILE_FILES_ID, null);
			deficiencyFilesTypeSubKeys.put(JSON_COL_FILE_TYPE, null);
			deficiencyFilesTypeSubKeys.put(JSON_COL_FILE_EXTENSION, null);

			JsonStreamingProcessor.JsonHierarchy deficiencyFilesStatusValue = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyStatusFile.class, deficiencyFilesTypeSubKeys, 23);

			HashMap<String, JsonStreamingProcessor.JsonHierarchy> deficiencyListKeys = new HashMap<>();
			deficiencyListKeys.put(JSON_COL_DEFICIENCY_FILES_DATA, deficiencyFilesValue);
			deficiencyListKeys.put(JSON_COL_DEFICIENCY_STATUSFILES_DATA, deficiencyFilesStatusValue);
			deficiencyListKeys.put(JSON_COL_DATA_LOWRES_SIZE, null);
			deficiencyListKeys.put(JSON_COL_DATA_HIRES_SIZE, null);

			JsonStreamingProcessor.JsonHierarchy mainKey = new JsonStreamingProcessor.JsonHierarchy(deficiencyListKeys, 23);

			try
			{
				db.beginTransaction();
				// Fresh empty lists are put in place before parsing, so the processor fills them
				// and entries from an earlier run do not remain.
				dataBundle.put(JSON_COL_DEFICIENCY_FILES_DATA,new LinkedList<DeficiencyFile>());
				dataBundle.put(JSON_COL_DEFICIENCY_STATUSFILES_DATA,new LinkedList<DeficiencyStatusFile>());
				JsonStreamingProcessor processor = new JsonStreamingProcessor(context, dataBundle);
				status = processor.processJSON(responseStream, mainKey, db);
				// The transaction is committed only when parsing returns 7. Otherwise
				// endTransaction rolls back everything written during parsing.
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
				db.endTransaction();
			}
		}
	}

	/**
	 * Denne thread uploader en zip fil med eksport data for en DeficiencyList.
	 */
	public static class DeficiencyListExportDataSynchronizeRunnable extends SynchronizeBackgroundRunnable implements OnTaskCompleteListener
	{
		public static final String PARAMETER_DEFICIENCY_LIST = "list_id";
		public static final String PARAMETER_ZIP_FILE = "zip_file";
		private String server;
		private FragmentManager fm;
		private SQLiteDatabase db;
		private Context context;
		private Integer deficiencyListID;
		private String zipPath;
		private ResultReceiver listener;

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

		@Override
		public void run()
		{
			String masterControlUrl = "https://" + server + "/mc";
			LinkedHashMap<String,Object> params = new LinkedHashMap<>();
			params.put("cmd", "mobile.deficiencylist.deficiency.export");
			params.put("sessionkey", TB_Session.getSessionKey(db));
			params.put(PARAMETER_DEFICIENCY_LIST, deficiencyListID);
			params.put(PARAMETER_ZIP_FILE, new File(zipPath));

			// run() only starts the upload. The final status is set later in onTaskComplete.
			AsyncTaskManager taskManager = new AsyncTaskManager(context, fm, this);
			UploadTask uploadTask = new UploadTask(masterControlUrl, params, taskManager);
			// Tag 4 must match the check in onTaskComplete, or the result is ignored.
			taskManager.setupUploadTask(uploadTask, 4, context.getString(R.string.loading_wait), 2);
		}

		@Override
		public void onTaskComplete(Object result)
		{
			Task dataTask = (Task) result;
			Integer status = dataTask.getTaskStatus();
			if (dataTask.getTaskTag() == 4)
			{
				// A task with no status counts as failure 1. The status is then sent to the
				// receiver as its result code.
				this.status = (status == null) ? 1 : status;
				listener.send(this.status, null);
			}
		}
	}

	/**
	 * Denne thread sletter et filter i serveren og localt.
	 */
	public static class DeficiencyListFilterDeleteSynchronizeRunnable extends SynchronizeBackgroundRunnable
	{
		public static final String JSON_COL_FILTER_ID = "filter_id";

		private String server;
		private SQLiteDatabase db;
		private Context context;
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
			String masterControlUrl = "https://" + server + "/mc";
			LinkedHashMap<String,String> params = new LinkedHashMap<>();
			params.put("cmd", "mobile.deficiencylist.filter.delete");
			params.put("sessionkey", TB_Session.getSessionKey(db));
			params.put(JSON_COL_FILTER_ID, String.valueOf(filter.getID()));

			GetHttpClient httpClient = new GetHttpClient();
			httpClient.get(masterControlUrl, params);

			// Same re-login and single retry as the size request: 5 triggers auto-login, a failed
			// login gives 11, and other codes are returned.
			if (!httpClient.statusOk())
			{
				if(BO_ServerComm.httpStatusToServerComm(httpClient.getStatusCode()) != 5)
				{
					status = BO_ServerComm.httpStatusToServerComm(httpClient.getStatusCode());
					return;
				}
				else
				{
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
				status = 7; // Successful response
			}

			try
			{
				// Delete filter
				db.beginTransaction();

				// The local copy is removed only after the server has confirmed the delete with
				// status 7. The items and filter.delete() run inside one transaction on db, so an
				// exception undoes the item removal.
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
				status = 1;
			}
			finally
			{
				// This always runs and rolls back unless setTransactionSuccessful was reached.
				db.endTransaction();
			}
		}
	}
}
