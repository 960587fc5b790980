package dk.brivelia.app.desktop.general;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationPicture;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationSection;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.database.entity.DeficiencyListLocationSection;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.app.desktop.io.ZipManager;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.AttachmentCollection;
import dk.brivelia.general.async.ProgressPublisher;
import dk.brivelia.general.async.ProgressTracker;
import dk.brivelia.general.asynctask.SynchronizeBackgroundRunnable;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class DeficiencyListSynchronization
{

	/**
	 * Makes sure every attachment of a deficiency list exists locally and downloads only what is
	 * missing.
	 */
	public static class DeficiencyAttachmentsLoadRunnable
			extends SynchronizeBackgroundRunnable
	{
		private Context context;
		private int deficiencyListId;
		private AttachmentCollection attachmentCollection;


		public DeficiencyAttachmentsLoadRunnable (Context context, int deficiencyListId, AttachmentCollection attachmentCollection)
		{
			this.context = context;
			this.deficiencyListId = deficiencyListId;
			this.attachmentCollection = attachmentCollection;
		}


		@Override
		public void run ()
		{
			try
			{
				PictureStorageManager picStorageMan = PictureStorageManager.getInstance(context);
				SQLiteDatabase db = ((DesktopApp)context.getApplicationContext()).getReadableDatabase();

				for (Attachment att : attachmentCollection)
				{
					// Type 0 goes through picture storage. All other types are stored as raw files
					// named by files id and extension, and type 1 also gets the variant 7 picture.
					if (att.getFileType() == 0)
					{
						String filename = picStorageMan.getFullFileName(String.valueOf(deficiencyListId), Integer.valueOf(att.getFilesID().intValue()), 5);
						if (! new File(filename).exists())
						{
							// Connectivity is checked only when a file must be downloaded, so a
							// fully cached list still finishes with status 2 while offline. The
							// first missing file while offline ends the run, and later attachments
							// are not checked.
							if (!BO_ServerComm.isConnected(context))
							{
								status = 9;
								return;
							}
							PictureStorageManager.PictureDownloadRunnable runnable = new PictureStorageManager.PictureDownloadRunnable(db, context, ConfigurationFragment.getServer(context), String.valueOf(deficiencyListId), att.getFilesID().intValue(), 5);
							runnable.run();
						}
					}
					else
					{
						String filename = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" +
								deficiencyListId + "/" + att.getFilesID() + "." + att.getFileExtension();
						if (!new File(filename).exists())
						{
							if (!BO_ServerComm.isConnected(context))
							{
								status = 10;
								return;
							}
							picStorageMan.downloadDeficiencyAttachment(filename, String.valueOf(deficiencyListId), att.getFilesID(), att.getFileExtension(), context, null, null);
						}
						if (att.getFileType() == 1)
						{
							filename = picStorageMan.getFullFileName(String.valueOf(deficiencyListId), Integer.valueOf(att.getFilesID().intValue()), 7);
							if (!new File(filename).exists())
							{
								PictureStorageManager.PictureDownloadRunnable runnable = new PictureStorageManager.PictureDownloadRunnable(db, context, ConfigurationFragment.getServer(context), String.valueOf(deficiencyListId), att.getFilesID().intValue(), 7);
								runnable.run();
							}
						}
					}
				}
				status = 2;
			}
			catch (Exception e)
			{
				// Any exception ends the whole run with status 1. Files downloaded before it stay
				// on disk.
				e.printStackTrace();
				status = 1;
			}
		}
	}

	public static class DeficiencyPicturesLoadRunnable
			extends SynchronizeBackgroundRunnable
	{
		private Context context;
		private int deficiencyListId;
		private List<String> deficiencyFiles;


		public DeficiencyPicturesLoadRunnable (Context context, int deficiencyListId, List<String> deficiencyFiles)
		{
			this.context = context;
			this.deficiencyListId = deficiencyListId;
			this.deficiencyFiles = deficiencyFiles;
		}


		@Override
		public void run ()
		{
			try
			{
				PictureStorageManager picStorageMan = PictureStorageManager.getInstance(context);
				SQLiteDatabase db = ((DesktopApp)context.getApplicationContext()).getReadableDatabase();

				for (String fileId : deficiencyFiles)
				{
					// Each entry must parse as an int. A non-numeric or null id throws
					// NumberFormatException, which the catch below turns into status 1.
					String filename = picStorageMan.getFullFileName(String.valueOf(deficiencyListId), Integer.valueOf(fileId), 5);
					if (! new File(filename).exists())
					{
						// A list whose files are all present completes without a network
						// connection.
						if (!BO_ServerComm.isConnected(context))
						{
							status = 9;
							return;
						}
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

	public static class DeficiencyListBlueprintsLoadRunnable
			extends SynchronizeBackgroundRunnable
	{
		public static final String ESTIMATED_SIZE = "EstimatedSize";
		public static final String ACTUAL_SIZE = "ActualSize";
		public static final String PROCESSED_SIZE = "ProcessedSize";
		private Context context;
		private int estimatedSize;
		private int processedSize;
		private int deficiencyListId;
		private SQLiteDatabase db;
		private ProgressTracker onProgressListener;
		private Bundle bundle = new Bundle();


		public DeficiencyListBlueprintsLoadRunnable (SQLiteDatabase db, Context context, int deficiencyListId, ProgressTracker tracker)
		{
			this.db = db;
			this.context = context;
			this.deficiencyListId = deficiencyListId;
			this.onProgressListener = tracker;
		}

		public void setOnProgressListener (ProgressTracker listener)
		{
			this.onProgressListener = listener;
		}

		/**
		 * This works in two passes. The first walks the blueprint rows and totals the sizes of
		 * everything missing locally, so ESTIMATED_SIZE is in the bundle before any download
		 * starts. The second downloads the queued files.
		 */
		@Override
		public void run ()
		{
			try
			{
				PictureStorageManager picMan = PictureStorageManager.getInstance(context);
				SparseArray<List<Boolean>> downloadArray = new SparseArray<>();
				SparseArray<Pair<Uri, String>> sectionDownloadArray = new SparseArray<>();
				Cursor cursor = TB_DeficiencyListLocationPicture.getAllBlueprintFiles(db, deficiencyListId);
				while (cursor.moveToNext())
				{
					int tbIndex = cursor.getInt(cursor.getColumnIndex("ID"));
					int id = cursor.getInt(cursor.getColumnIndex("Files_ID"));
					int thumbnailSize = cursor.getInt(cursor.getColumnIndex("ThumbnailSize"));
					int zipSize = cursor.getInt(cursor.getColumnIndex("Size"));
					Uri uriFile = picMan.getPictureUri(String.valueOf(deficiencyListId), id, 8);

					boolean downloadThumbnail = false;
					boolean downloadZip = false;
					// A file is queued only when it is absent locally and its recorded size is
					// above zero. A row with size 0 is never fetched.
					if (!new File(uriFile.getPath()).exists() && thumbnailSize > 0)
					{
						downloadThumbnail = true;
						estimatedSize += thumbnailSize;
						bundle.putInt(ESTIMATED_SIZE+"_"+id, thumbnailSize);
					}

					String zipFileAddr = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" +
							deficiencyListId + "/" + id + "_zip";
					Uri.Builder uriBuilder = new Uri.Builder();
					uriBuilder.path(zipFileAddr);
					uriFile = uriBuilder.build();

					if (!new File(uriFile.getPath()).exists() && zipSize > 0)
					{
						downloadZip = true;
						estimatedSize += zipSize;
						bundle.putInt(ESTIMATED_SIZE+"_"+id, thumbnailSize);
						Log.e("DeficiencyListSynchronization", "Loading " + zipFileAddr);
					}
					else
					{
						Log.i("DeficiencyListSynchronization", "Ok " + zipFileAddr);
					}

					List<DeficiencyListLocationSection> sections = TB_DeficiencyListLocationSection.getSections(db, tbIndex);
					for (DeficiencyListLocationSection section : sections)
					{
						Pair<Uri, String> pair = picMan.getDeficiencyLocationSectionUris(String.valueOf(deficiencyListId), id, section.getID(), section.getTimestamp(), "section.large.-!ts!-.-!sid!-.jpg");
						if (!new File(pair.first.getPath()).exists())
						{
							estimatedSize += section.getThumbnailSize();
							sectionDownloadArray.put(section.getID(), pair);
						}
					}

					// The flags are stored as [thumbnail, zip] and read back by index 0 and 1
					// below. Entries are keyed by Files_ID, so a repeated Files_ID overwrites the
					// earlier entry.
					downloadArray.put(id, Arrays.asList(downloadThumbnail, downloadZip));
				}
				cursor.close();
				bundle.putInt(ESTIMATED_SIZE, estimatedSize);
				bundle.putInt(ACTUAL_SIZE, 0);

				// The publisher is set before any download, so each reported value is added to
				// PROCESSED_SIZE and the same bundle is passed to the tracker. The tracker is
				// called without a null check, so it must be set.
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
						// Only the zip download receives the bundle.
						new PictureStorageManager.PictureDownloadRunnable(db, context, ConfigurationFragment.getServer(context), String.valueOf(deficiencyListId), index, 17, bundle).run();
					}

					//Unpack it immediately
					String path = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" +
							deficiencyListId + "/";
					File zipFile = new File(path + index + ".zip");
					// This is checked even when nothing was downloaded in this run, so a zip left
					// by an earlier run is still unpacked and deleted.
					if (zipFile.exists())
					{
						ZipManager.getInstance().unpackZip(path, index, "zip");

						//Delete the zipfile
						zipFile.delete();
					}
				}

				// Sections are fetched only after all blueprints are done. They are keyed by
				// section id, so a section listed twice is downloaded once.
				for (int i = 0; i < sectionDownloadArray.size(); i++)
				{
					Pair<Uri, String> pair = sectionDownloadArray.valueAt(i);
					new PictureStorageManager.PictureDownloadRunnable(db, ConfigurationFragment.getServer(context), pair.second, pair.first.getPath()).run();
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

	public static class DeficiencyListImageUpdateSynchronizeRunnable
			extends SynchronizeBackgroundRunnable
	{
		public static final String JSON_COL_DEFICIENCYLIST_LIST_ID = "list_id";
		public static final String JSON_COL_DEFICIENCYLIST_IMAGE_ID = "image_id";
		private SQLiteDatabase dbh;
		private String server;
		private Context context;
		private int deficiencyListId;
		private String deficiencyListImagePath;

		public DeficiencyListImageUpdateSynchronizeRunnable (String server, SQLiteDatabase dbh, Context context, int deficiencyListId, String deficiencyListImagePath)
		{
			this.server = server;
			this.dbh = dbh;
			this.context = context;
			this.deficiencyListId = deficiencyListId;
			this.deficiencyListImagePath = deficiencyListImagePath;
		}


		@Override
		public void run ()
		{
			String url = "https://" + server + "/mc";
			String sessionKey = TB_Session.getSessionKey(dbh);
			// A LinkedHashMap keeps the fields in insertion order, with command and session key
			// first.
			LinkedHashMap<String, Object> params = new LinkedHashMap<>();
			params.put("cmd", "mobile.deficiencylist.image.update");
			params.put("sessionkey", sessionKey);
			params.put("list_id", String.valueOf(deficiencyListId));
			InputStream inputStream;
			// A null path asks the server to remove the current image. A path whose file no longer
			// exists sends neither the flag nor a file, only the command, session key and list id.
			if (deficiencyListImagePath == null)
				params.put("delete_current_image", "1");
			else
			{
				Uri imageUri = Uri.parse(deficiencyListImagePath);
				File file = new File(imageUri.getPath());
				if (file.exists())
					params.put("list_image", file);
			}

			inputStream = makeMultipartRequest(dbh, server, context, url, params);

			try
			{
				dbh.beginTransaction();
				JsonStreamingProcessor processor = new JsonStreamingProcessor(context);
				// The response is parsed only when the multipart request left status at 7. Any
				// other status skips parsing, and the transaction ends without being marked
				// successful.
				if (status == 7)
				{
					HashMap<String, JsonStreamingProcessor.JsonHierarchy> twoParamsHash = new HashMap<>();
					twoParamsHash.put(JSON_COL_DEFICIENCYLIST_LIST_ID, null);
					twoParamsHash.put(JSON_COL_DEFICIENCYLIST_IMAGE_ID, null);
					JsonStreamingProcessor.JsonHierarchy hierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyList.class, twoParamsHash, 18);
					status = processor.processJSON(inputStream, hierarchy, dbh);

					HashMap<String, Integer> hash = processor.getCgiNumberIdsHash();
					Integer parentId = hash.get(JSON_COL_DEFICIENCYLIST_LIST_ID);

					//Store the returned image id on the deficiency list
					String updateSQL = "UPDATE DeficiencyList SET Image_ID = "+hash.get(JSON_COL_DEFICIENCYLIST_IMAGE_ID)+" WHERE ID = "+parentId;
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
				// This runs even when parsing throws, so the transaction opened above is always
				// closed. Unless setTransactionSuccessful was reached, everything written inside
				// it is rolled back.
				dbh.endTransaction();
			}
		}
	}
}
