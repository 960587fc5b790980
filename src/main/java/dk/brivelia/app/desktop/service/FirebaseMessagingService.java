package dk.brivelia.app.desktop.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import dk.brivelia.app.desktop.Main_Activity;
import dk.brivelia.app.desktop.R;

import java.util.Map;
import java.util.Random;

/**
 * A custom extension of the FirebaseMessagingService.
 * This class is called to handle the incoming data messages 
 * sent by Firebase
 *
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService
{
	// Constants
	private final static String TAG = "FirebaseMessagingService";
	
	/**
	 * Keys read from the message's data payload.
	 */
	public static final String FIREBASE_TYPE = "Type";
	public static final String FIREBASE_DEFICIENCYLIST_ID = "DeficiencyList_ID";
	public static final String FIREBASE_DEFICIENCY_ID = "Deficiency_ID";
	public static final String FIREBASE_NOTIFICATION_ID = "Notification_ID";
	public static final String FIREBASE_SR_PROJECT_ID = "SafetyRoundProject_ID";
	public static final String FIREBASE_SR_MEASURE_ID = "SafetyRoundMeasure_ID";
	
	/**
	 * Extra keys put on the Intent that opens Main_Activity.
	 */
	public static final String FIREBASE_TYPE_KEY = "TypeKey";
	public static final String FIREBASE_LIST_KEY = "ListKey";
	public static final String FIREBASE_ITEM_KEY = "ItemKey";
	
	/**
	 * Allowed values of the "Type" data field.
	 */
	public static final int FIREBASE_TYPE_NONE 				= 0;
	public static final int FIREBASE_TYPE_CAPTURE 			= 1;
	public static final int FIREBASE_TYPE_CAPTURE_MESSAGE 	= 2;
	public static final int FIREBASE_TYPE_SR 				= 3;

	/**
	 * Data-only messages still build the intent, but a notification is shown only when the message
	 * carries a notification part.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMsg)
	{
		// Logging
		Log.d(TAG, "From: " + remoteMsg.getFrom());
		
		// Get data
		Map<String, String> data = remoteMsg.getData();
		
		// Get notification (is null if data only!)
		RemoteMessage.Notification notification = remoteMsg.getNotification();

		
		// Create intent to be associated with notification
		Intent intent = new Intent(this, Main_Activity.class);
		// If Main_Activity is already on top, it is reused and receives the new intent instead of
		// being started again.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Determine how to parse the data depending on notification type
		Integer type = Integer.valueOf(data.get(FIREBASE_TYPE));
		// A missing or non-numeric "Type" makes Integer.valueOf throw NumberFormatException before
		// the switch.
		switch (type)
		{
		case FIREBASE_TYPE_CAPTURE: // Image capture situation
			intent.putExtra(FIREBASE_LIST_KEY, data.get(FIREBASE_DEFICIENCYLIST_ID));
			intent.putExtra(FIREBASE_ITEM_KEY, data.get(FIREBASE_DEFICIENCY_ID));
			break;
			
		case FIREBASE_TYPE_CAPTURE_MESSAGE: // Image capture message situation
			intent.putExtra(FIREBASE_LIST_KEY, data.get(FIREBASE_DEFICIENCYLIST_ID));
			// For capture messages the item key carries the notification id, not the deficiency
			// id.
			intent.putExtra(FIREBASE_ITEM_KEY, data.get(FIREBASE_NOTIFICATION_ID));
			break;
			
		case FIREBASE_TYPE_SR: // Safety round
			intent.putExtra(FIREBASE_LIST_KEY, data.get(FIREBASE_SR_PROJECT_ID));
			intent.putExtra(FIREBASE_ITEM_KEY, data.get(FIREBASE_SR_MEASURE_ID));
			break;
			
		// Unknown types get no list or item extras, only the type extra below.
		default:
			// Do nothing
			break;
		}
		// The type is always attached, so the opened activity can tell which of the list and item
		// extras apply.
		intent.putExtra(FIREBASE_TYPE_KEY, type);
		
		// Send notification
		if(notification != null)
		{
			// Logging
			Log.d(TAG, "Message Notification Body: " + notification.getBody());
			
			// Send the notification with the custom intent
			sendNotification(notification, intent);
		}
	}

	
	/**
	 * Send the notification
	 * 
	 * @param notification The notification to display
	 * @param intent The intent to open when the notification is clicked
	 */
	private void sendNotification(RemoteMessage.Notification notification, Intent intent)
	{
		// Set up intent to send with notification
		PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(), intent,  Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_ONE_SHOT);
		
		// Fetch the string value to serve as ID
		String id 		= getString(R.string.default_notification_channel_id);
		
		// Set up default sound
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		// Set up notification
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, id)
				.setSmallIcon(R.drawable.status_refresh_off)
				.setContentTitle(notification.getTitle())
				.setContentText(notification.getBody())
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		// Get notification manager
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// If Android Oreo or newer, set up notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
		    // The channel id and its visible name come from the same string resource. Creating a
		    // channel that already exists changes nothing, so calling this on every message is
		    // harmless.
		    NotificationChannel channel = new NotificationChannel(id, getString(R.string.default_notification_channel_id), NotificationManager.IMPORTANCE_DEFAULT);
		    notificationManager.createNotificationChannel(channel);
		}

		// Display notification and sound !
		notificationManager.notify(NotificationID.getID(), notificationBuilder.build());
	}
}
