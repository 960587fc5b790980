package dk.brivelia.app.desktop.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import dk.brivelia.app.desktop.database.TB_DeficiencyPost;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyPost;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;
import dk.brivelia.app.desktop.general.BriveliaConstants;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.util.LinkedList;

/**
 * Network connection receiver used to reestablish connection with the server
 * and synchronize any unsynced deficiency posts.
 * 
 * This receiver is used if the automatic synchronization on post creation fails, 
 * and will keep trying to synchronize until it succeeds.
 *
 */
public class DeficiencyPostNetworkConnectionReceiver extends BroadcastReceiver
{
	// Constants
	private static final String TAG = "DeficiencyPostNetworkConnectionReceiver";
	
	// Members
	private String server;
	/**
	 * Set only by the main constructor; with the empty constructor this stays null.
	 */
	private SQLiteDatabase db;
	private SynchronizeFinishRunnable onFinishRunnable;
	
	/**
	 * Empty constructor required by the receiver framework.
	 * This constructor should NOT be used.
	 */
	public DeficiencyPostNetworkConnectionReceiver()
	{
		
	}
	
	/**
	 * Main constructor
	 * 
	 * @param server
	 * @param db
	 * @param onFinishRunnable
	 */
	public DeficiencyPostNetworkConnectionReceiver(String server, SQLiteDatabase db, SynchronizeFinishRunnable onFinishRunnable)
	{
		// Initialize members
		this.server = server;
		this.db = db;
		this.onFinishRunnable = onFinishRunnable;
		
		Log.i(TAG, "Receiver created");
	}

	/**
	 * Runs on every connectivity change while registered. Each time, it starts a sync for every
	 * post still marked unsynced.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			return;
		}
		
		// Get currently active connection
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// Connectivity broadcasts also arrive on disconnect, so work starts only when the active
		// network is actually connected.
		if (activeNetInfo != null && activeNetInfo.isConnected())
		{
			// Connection established !
			Log.i(TAG, "Established connection");
			
			// Get the unsynced deficiency posts
			LinkedList<DeficiencyPost> unsyncedPosts = TB_DeficiencyPost.getUnsyncedPosts(db);
			// Each post gets its own async task, and all of them share one finish runnable. An
			// empty list starts no task, so the runnable never runs.
			for (DeficiencyPost post : unsyncedPosts)
			{
				// Get the parent deficiency
				Deficiency deficiency = (Deficiency) new Deficiency(db).get(post.getDeficiencyID());
				
				// Determine if the deficiency post contains a file
				if (post.getFilesID() != null)
				{
					// Building folder path
					String folderPath = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/"
							+ deficiency.getDeficiencyListID() + "/";
					
					// Determine path of the file to sync
					String filePath = "";
					// Types 1 and 2 use the stored id and extension: id 42 with extension "pdf"
					// gives ".../42.pdf". Type 0 uses the temp picture pattern with "-!id!-"
					// replaced by the id. Any other type leaves the path empty.
					switch (post.getFileType())
					{
					case 1:
					case 2:
						filePath = folderPath + post.getFilesID() + "." + post.getFilesExtension();
						break;
					case 0:
						filePath = folderPath + BriveliaConstants.DEFICIENCYLIST_TEMP_FULL_PICTURE_FORMAT.replace("-!id!-", String.valueOf(post.getFilesID()));
						break;
					}
					
					// Run the synchronization task and start runnable on finish
					BO_DeficiencyList.synchronizeDeficiencyNewPostFile(context, server, db, new Handler(), post.getID(), deficiency, post.getUuidStorageID(), filePath, post.getFilesID(), onFinishRunnable).execute();
				}
				else
				{
					// Run the synchronization task and start runnable on finish
					BO_DeficiencyList.synchronizeDeficiencyNewPost(context, server, db, new Handler(), post.getID(), deficiency, post.getUuidStorageID(), post.getMessage(), onFinishRunnable).execute();
				}
				
			}
			
		}
	}
	
}
