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

import dk.brivelia.app.desktop.DeficiencyList_Activity;
import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.general.NotificationHelper;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

/**
 * Custom service to allow the system to start it's internal receiver. This way
 * the receiver can survive when the application is closed.
 * 
 * The service starts the receiver and sets up the automatic detection of an
 * established network connection. When one is detected, any unsynced deficiency
 * posts will be sent to the server.
 * 
 *
 */
public class DeficiencyPostNetworkConnectionService extends Service
{
	// Constants
	private static final int POST_SYNC_RESULT_NOTIFICATION_ID = 1;
	
	// Members
	private DesktopApp app;
	private String server;
	private SQLiteDatabase db;
	/**
	 * Static and volatile, so any thread can read the flag without an instance. Callers set it
	 * through start(), and the finish runnable clears it through stop().
	 */
	private static volatile boolean running = false;
	private DeficiencyPostNetworkConnectionReceiver networkReceiver;
	
	/**
	 * Check if running
	 * @return True if running, otherwise false
	 */
	public static boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Mark the service as running
	 */
	public static void start()
	{
		running = true;
	}
	
	/**
	 * Stop running
	 */
	public void stop()
	{
		running = false;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// This is only a started service; binding returns null.
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Get app instance
		this.app = (DesktopApp) getApplication();
		
		// Get database reference
		this.db = app.getWriteableDatabase();
		
		// Get server setting
		this.server = ConfigurationFragment.getServer(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Create intent filter
		IntentFilter intentFilter = new IntentFilter();
		// This broadcast fires on every network change; the receiver itself ignores changes that
		// are not connected.
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		// Create runnable for on receiver finish
		SynchronizeFinishRunnable onFinish = new SynchronizeFinishRunnable()
		{		
			@Override
			public void run()
			{
				// Unregister receiver
				if(networkReceiver != null && DeficiencyPostNetworkConnectionService.isRunning())
				{
					// The receiver is unregistered only while the flag is still set. Once the
					// first finish callback has run stop(), later callbacks skip unregistering,
					// because unregistering an already removed receiver throws
					// IllegalArgumentException.
					unregisterReceiver(networkReceiver);
				}
				
				// Set up notification
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification.Builder builder = new Notification.Builder(getApplicationContext());
				CharSequence notiPopupMessage = getResources().getString(R.string.post_notification_popup_message);
				builder.setSmallIcon(R.drawable.status_refresh_on)
					   .setLargeIcon(BitmapFactory.decodeResource(DeficiencyPostNetworkConnectionService.this.getResources(), R.drawable.status_refresh_on))
					   .setTicker(notiPopupMessage)
					   .setWhen(System.currentTimeMillis());			
				
				// Intent for click action
				Intent intent = new Intent(getApplicationContext(), DeficiencyList_Activity.class);
				// From Android 12 a PendingIntent must state its mutability; older versions get a
				// one-shot intent. Request code 0 means every call matches the same PendingIntent
				// for this activity, so FLAG_UPDATE_CURRENT drops the extras of an earlier one.
				PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_ONE_SHOT) | PendingIntent.FLAG_UPDATE_CURRENT);
				
				String notiTitle = getResources().getString(R.string.post_notification_title);
				String notiMessage = getResources().getString(R.string.post_notification_message);
				NotificationHelper.INSTANCE.notify(getApplicationContext(), notificationManager, notiTitle, notiMessage, pendingIntent);
			
				// Mark as no longer running
				DeficiencyPostNetworkConnectionService.this.stop();
				
				// Stop the service
				DeficiencyPostNetworkConnectionService.this.stopSelf();
			}
		};
		
		// Register receiver
		this.networkReceiver = new DeficiencyPostNetworkConnectionReceiver(server, db, onFinish);
		// Each start command registers a new receiver, and only the newest one is kept in the
		// field for unregistering.
		registerReceiver(networkReceiver, intentFilter);
		
		// The start mode returned is whatever the base Service returns.
		return super.onStartCommand(intent, flags, startId);
	}

}
