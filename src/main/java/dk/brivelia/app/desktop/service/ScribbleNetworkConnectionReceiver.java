package dk.brivelia.app.desktop.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import dk.brivelia.app.desktop.database.TB_ScribblePicture;
import dk.brivelia.app.desktop.entity.ScribblePicture;
import dk.brivelia.app.desktop.general.BO_Scribble;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.util.LinkedList;

/**
 * Network connection receiver used to reestablish connection with the server
 * and synchronize any unsynced scribbles.
 * 
 * This receiver is used if the automatic synchronization fails, and will
 * keep trying to synchronize until it succeeds.
 * 
 */
public class ScribbleNetworkConnectionReceiver extends BroadcastReceiver {
	// Constants
	private static final String TAG = "ScribbleNetworkConnectionReceiver";

	// Members
	private String server;
	/**
	 * Set only by the main constructor; with the empty constructor this stays null.
	 */
	private SQLiteDatabase db;
	private SynchronizeFinishRunnable onFinishRunnable;

	/**
	 * Empty constructor required by the receiver framework. This constructor
	 * should NOT be used.
	 */
	public ScribbleNetworkConnectionReceiver() {

	}

	/**
	 * Main constructor
	 * 
	 * @param server
	 * @param db
	 * @param onFinishRunnable
	 */
	public ScribbleNetworkConnectionReceiver(String server,
			SQLiteDatabase db, SynchronizeFinishRunnable onFinishRunnable) {
		// Initialize members
		this.server = server;
		this.db = db;
		this.onFinishRunnable = onFinishRunnable;

		Log.i(TAG, "Receiver created");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return;
		}

		// Get currently active connection
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// Only a connected active network starts a sync; disconnect broadcasts are ignored.
		if (activeNetInfo != null && activeNetInfo.isConnected()) {
			// Connection established !
			Log.i(TAG, "Established connection");

			// Get the unsynced scribbles
			LinkedList<ScribblePicture> unsyncedScribbles = TB_ScribblePicture.getUnsyncedScribbles(db);

			
			// All unsynced scribbles go to a single sync call with the finish runnable. Every
			// later connectivity change while registered starts another sync of whatever is still
			// unsynced.
			BO_Scribble.synchronizeScribbles(context, server, db, new Handler(), onFinishRunnable, unsyncedScribbles);

		}
	}

}
