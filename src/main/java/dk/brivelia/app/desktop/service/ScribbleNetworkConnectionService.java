package dk.brivelia.app.desktop.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.ScribbleList_Activity;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.general.NotificationHelper;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

/**
 * Custom service to allow the system to start it's internal receiver. This way
 * the receiver can survive when the application is closed.
 * 
 * The service starts the receiver and sets up the automatic detection of an
 * established network connection. When one is detected, any unsynced scribbles
 * will be sent to the server.
 * 
 * 
 */
public class ScribbleNetworkConnectionService extends Service {
	// Constants
	private static final int SCRIBBLE_SYNC_RESULT_NOTIFICATION_ID = 1;

	// Members
	private DesktopApp app;
	private String server;
	private SQLiteDatabase db;
	/**
	 * Static and volatile, so the flag is visible across threads without an instance. It is set
	 * through start() and cleared by the finish runnable.
	 */
	private static volatile boolean running = false;
	private ScribbleNetworkConnectionReceiver networkReceiver;

	/**
	 * Check if running
	 * 
	 * @return True if running, otherwise false
	 */
	public static boolean isRunning() {
		return running;
	}

	/**
	 * Mark the service as running
	 */
	public static void start() {
		running = true;
	}

	/**
	 * Stop running
	 */
	public void stop() {
		running = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get app instance
		this.app = (DesktopApp) getApplication();

		// Get database reference
		this.db = app.getWriteableDatabase();

		// Get server setting
		this.server = ConfigurationFragment.getServer(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Create intent filter
		IntentFilter intentFilter = new IntentFilter();
		// This action fires on every connectivity change, including losing the network.
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		// Create runnable for on receiver finish
		SynchronizeFinishRunnable onFinish = new SynchronizeFinishRunnable() {
			@Override
			public void run() {
				// Unregister receiver
				if (networkReceiver != null
						&& ScribbleNetworkConnectionService.isRunning()) {
					// Guarded by the running flag, so a second finish callback after stop() does
					// not unregister again. Unregistering twice would throw
					// IllegalArgumentException.
					unregisterReceiver(networkReceiver);
					networkReceiver = null;
				}

				// Set up notification
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification.Builder builder = new Notification.Builder(
						getApplicationContext());
				CharSequence notiPopupMessage = getResources().getString(
						R.string.scribble_notification_popup_message);
				builder.setSmallIcon(R.drawable.status_refresh_on)
						.setLargeIcon(
								BitmapFactory.decodeResource(
										ScribbleNetworkConnectionService.this
												.getResources(),
										R.drawable.status_refresh_on))
						.setTicker(notiPopupMessage)
						.setWhen(System.currentTimeMillis());

				// Intent for click action
				Intent intent = new Intent(getApplicationContext(),
						ScribbleList_Activity.class);
				// Android 12 and later require an explicit mutability flag; earlier versions use a
				// one-shot intent. Request code 0 makes repeated calls match the same
				// PendingIntent.
				PendingIntent pendingIntent = PendingIntent
						.getActivity(
								getApplicationContext(),
								0,
								intent,
								Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE
										: PendingIntent.FLAG_ONE_SHOT);

				String notiTitle = getResources().getString(
						R.string.scribble_notification_title);
				String notiMessage = getResources().getString(
						R.string.scribble_notification_message);
				NotificationHelper.INSTANCE.notify(getApplicationContext(),
						notificationManager, notiTitle, notiMessage,
						pendingIntent);

				// Mark as no longer running
				ScribbleNetworkConnectionService.this.stop();

				// Stop the service
				ScribbleNetworkConnectionService.this.stopSelf();
			}
		};

		// Register receiver
		if (this.networkReceiver != null) {
			unregisterReceiver(this.networkReceiver);
		}
		this.networkReceiver = new ScribbleNetworkConnectionReceiver(server,
				db, onFinish);
		// A new receiver is registered on every start command; any earlier one is unregistered
		// first.
		registerReceiver(networkReceiver, intentFilter);

		// Uses the default start mode from the base Service.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}
		super.onDestroy();
	}

}
