/*
 * Produces the app's synchronization notifications from one enum singleton. extractColors inflates
 * a throwaway sample notification, finds the TextView holding a known sample title and caches its
 * text color and size. getSynchronizeNotification then applies that color to a custom progress
 * layout. The result methods post their summaries under ID 2, so a newer result replaces an older
 * one, and on Android O and later the shared channel is created before posting. The context that
 * extractColors stores is the one recurseGroup uses to read display metrics, so extraction must
 * set it first.
 */
package dk.brivelia.general;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import dk.brivelia.app.desktop.DeficiencyList_Activity;
import dk.brivelia.app.desktop.PhotoList_Activity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.general.ModuleSynchronizationState;

public enum NotificationHelper {

	INSTANCE;

	/**
	 * Title given to the sample notification; recurseGroup matches a TextView's text against it
	 * exactly.
	 */
	private final String COLOR_SEARCH_RECURSE_TIP = "SOME_SAMPLE_TEXT";

	/**
	 * An exception during extraction sets it to black, so extraction is not tried again. A run
	 * that finds no matching TextView leaves it null, and the next call retries.
	 */
	private Integer notificationTextColor = null;
	/**
	 * Size in scaled pixels once extracted; stays 11 until a match is found.
	 */
	private float notificationTextSize = 11;
	private Context context;

	private NotificationHelper() {}

	public Integer getNotificationTextColor() {
		if (notificationTextColor != null) {
			return notificationTextColor;
		} else
			return Color.BLACK;
	}

	/**
	 * The cast truncates, so a size of 11.7 becomes 11.
	 */
	public int getNotificationTextSize() {
		return (int)notificationTextSize;
	}

	// searches the sample notification views for the sample text to read its color and size
	private boolean recurseGroup(ViewGroup gp) {
		final int count = gp.getChildCount();
		// The search is depth-first, and a match in a nested group returns true at once. The first
		// match in view order wins, and later views are not visited.
		for (int i = 0; i < count; ++i) {
			if (gp.getChildAt(i) instanceof TextView) {
				TextView tv = (TextView)gp.getChildAt(i);
				String displayedText =  tv.getText().toString();
				if(COLOR_SEARCH_RECURSE_TIP.equals(displayedText)){
					notificationTextColor = tv.getTextColors().getDefaultColor();
					notificationTextSize = tv.getTextSize();

					DisplayMetrics dm = new DisplayMetrics();
					WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
					wm.getDefaultDisplay().getMetrics(dm);
					// getTextSize returns pixels, and dividing by scaledDensity converts them to
					// scaled pixels: 33 px at a scaledDensity of 3.0 gives 11.
					notificationTextSize = (notificationTextSize/dm.scaledDensity);
					return true;
				}
			}
			else if (gp.getChildAt(i) instanceof ViewGroup)
				if (recurseGroup((ViewGroup)gp.getChildAt(i)))
					return true;
		}
		return false;
	}

	public NotificationHelper extractColors(Context context) {
		this.context = context;
		// The early return keeps the first extracted color, although this.context has already been
		// replaced.
		if (notificationTextColor != null)
			return INSTANCE;

		try {
			Notification notification =
					new Notification.Builder(context)
					.setContentTitle(COLOR_SEARCH_RECURSE_TIP)
					.setContentText("Utest")
					.setContentIntent(null)
					.getNotification();

			LinearLayout group = new LinearLayout(context);
			// apply inflates the sample's content view with group as its parent, so its TextViews
			// can be searched. removeAllViews detaches them afterwards.
			ViewGroup localView = (ViewGroup)notification.contentView.apply(context, group);
			recurseGroup(localView);
			group.removeAllViews();
		
		} catch (Exception e) {
			notificationTextColor = Color.BLACK;
		}
		
		return INSTANCE;
	}

	
	/**
	 * Below Android O nothing happens and the builder gets no channel. The channel ID resource
	 * also serves as the channel name, and creating a channel that already exists does not add a
	 * second one.
	 */
	private void applyChannel(Context context, NotificationManager notificationManager, Notification.Builder builder) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = context.getString(R.string.default_notification_channel_id);
			notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(channelId);
		}
	}

	public void manageMetaOptionsFailNotification(
		Context context,
		NotificationManager notificationManager,
		final Notification notification,
		final Class<?> activityTypeLaunchedAtNotification){
		
		Resources resources = context.getResources();

		// Uses the same ID as the other result notifications, so this message replaces any result
		// already shown.
		int metaOptionsNotificationID = 2;

		notificationManager.cancel(1); // cancel the "ongoing" notification
		
		// From API 31 a PendingIntent must state its mutability. Older versions use FLAG_ONE_SHOT,
		// so the intent fires at most once. FLAG_UPDATE_CURRENT drops the extras of an earlier
		// PendingIntent for the same activity.
		int flags = (android.os.Build.VERSION.SDK_INT >= 31 ?PendingIntent.FLAG_MUTABLE:PendingIntent.FLAG_ONE_SHOT) | PendingIntent.FLAG_UPDATE_CURRENT; 
		// The intent carries no extras and uses request code 0, so it matches other PendingIntents
		// built here for the same activity.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, activityTypeLaunchedAtNotification), flags);
		String notificationText = context.getResources().getString(R.string.sync_failed_to_insert_meta_options);
		
		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.status_refresh_off)
		.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.status_refresh_off))
		.setContentTitle(resources.getString(R.string.app_name))
		.setContentText(notificationText)
		.setContentIntent(pendingIntent)
		.setTicker(notificationText)
		.setWhen(System.currentTimeMillis()).setAutoCancel(true);

		applyChannel(context, notificationManager, builder);
		notificationManager.notify(metaOptionsNotificationID, builder.getNotification());

	}


	/**
	 * Builds the upload notification without posting it, showing 0 of numberOfDocumentsSetuploads
	 * done.
	 */
	public Notification getSynchronizeNotification(
			Context context,
			NotificationManager notificationManager,
			String packageName,
			int numberOfDocumentsSetuploads){
		Resources r = context.getResources();

		// Unlike the result notifications, this omits FLAG_UPDATE_CURRENT, so an existing matching
		// PendingIntent is reused unchanged.
		int flags = android.os.Build.VERSION.SDK_INT >= 31 ?PendingIntent.FLAG_MUTABLE:PendingIntent.FLAG_ONE_SHOT; 
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, PhotoList_Activity.class), flags);

		// Runs extraction so that the color read on the following lines is the extracted one, or
		// black.
		extractColors(context);
		RemoteViews customContentView = new RemoteViews(packageName, R.layout.upload_notification_layout);
		customContentView.setImageViewResource(R.id.UploadNotificationAppIcon, R.drawable.status_refresh_on);

		final int textColor = NotificationHelper.INSTANCE.getNotificationTextColor(); 
		customContentView.setTextColor(R.id.UploadNotificationAppTitle, textColor);
		customContentView.setTextViewText(R.id.UploadNotificationAppTitle, r.getString(R.string.app_name));

		customContentView.setTextColor(R.id.UploadNotificationMessage, textColor);
		customContentView.setTextViewText(R.id.UploadNotificationMessage, 
				String.format(r.getString(R.string.sync_upload_details_message), 
					0, 
					numberOfDocumentsSetuploads));

		// With 5 documents, the message receives 0 and 5, the label reads 0/5 and the bar is
		// determinate with max 5 and progress 0.
		customContentView.setTextViewText(R.id.UploadNotificationProgressBarMessage, "0/"+numberOfDocumentsSetuploads);
		customContentView.setProgressBar(R.id.UploadNotificationProgressBar, numberOfDocumentsSetuploads, 0, false);

		Notification.Builder builder = new Notification.Builder(context)
		.setSmallIcon(R.drawable.status_refresh_on)
		.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.status_refresh_on))
		.setContentTitle(context.getResources().getString(R.string.app_name))
		.setContentIntent(contentIntent)
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true);
		
		Notification notification = builder.getNotification();
		// Replacing contentView after the build makes the custom layout the notification's content
		// view in place of the builder's default one.
		notification.contentView = customContentView;
		

		return notification;
	}

	/**
	 * Cancels notification 1, then posts a success or mixed summary under ID 2. Tapping it opens
	 * the given activity with activityBundle plus a title.
	 */
	public void manageResultNotification(final Context context, 
			NotificationManager notificationManager,
			int synchronizedPartsCount,
			final int failedDeficiencyCount,
			final Class<?> activityTypeLaunchedAtNotification,
			final 	Bundle activityBundle){
		Resources resources = context.getResources();
		
		notificationManager.cancel(1); // cancel the "ongoing" notification
		
		Intent notificationIntent = new Intent(context, activityTypeLaunchedAtNotification);
		// The title is written into the caller's own bundle, so the caller also sees this key
		// afterwards.
		activityBundle.putString("title", context.getString(R.string.deficiency_list));
		notificationIntent.putExtras(activityBundle);
		int flags = (android.os.Build.VERSION.SDK_INT >= 31 ?PendingIntent.FLAG_MUTABLE:PendingIntent.FLAG_ONE_SHOT) | PendingIntent.FLAG_UPDATE_CURRENT; 
		// Extras are not part of PendingIntent matching. If a PendingIntent for the same activity
		// and request code 0 still exists, FLAG_UPDATE_CURRENT replaces its extras with these.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,flags);

		final String notificationText;			
		if(failedDeficiencyCount>0){
			// With 10 parts and 3 failures, the first plural gets 7 and the second gets 3, and the
			// two strings are joined with no separator.
			int successSynchronized = synchronizedPartsCount-failedDeficiencyCount;
			notificationText = 
					resources.getQuantityString(R.plurals.sync_upload_finish_fail_a, successSynchronized, successSynchronized)+
					resources.getQuantityString(R.plurals.sync_upload_finish_fail_b, failedDeficiencyCount, failedDeficiencyCount);
		}
		else
			notificationText = resources.getQuantityString(R.plurals.sync_upload_finish_success, synchronizedPartsCount, synchronizedPartsCount);
		
		NotificationHelper.INSTANCE.notify(
				context,
				notificationManager,
				resources.getString(R.string.app_name),
				notificationText, 
				contentIntent);		
	}

	public void notify(Context context,
			NotificationManager notificationManager,
			String title,
			String contentText,
			PendingIntent contentIntent){
		Resources resources = context.getResources();
		
		// This fixed ID is shared with the other result notifications, so each post replaces the
		// previous one.
		int notificationID = 2; 

		String channelId = context.getString(R.string.default_notification_channel_id);
		Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// NotificationCompat takes the channel ID directly and ignores it on versions before O.
		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(R.drawable.status_refresh_off)
				.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.status_refresh_off))
				.setContentTitle(title)
				.setContentText(contentText)
				.setTicker(contentText)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setWhen(System.currentTimeMillis());
		
		// A null intent leaves the notification with no tap action.
		if(contentIntent!=null)
			notificationBuilder.setContentIntent(contentIntent);

		// Since android Oreo notification channel is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId,
					context.getString(R.string.default_notification_channel_id),
					NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}

		notificationManager.notify(notificationID, notificationBuilder.build());
	}

	/**
	 * Maps a synchronization status to a summary and posts it under ID 2. Unlike the other
	 * overload, it does not cancel notification 1.
	 */
	public void manageResultNotification(final Context context,  
			ModuleSynchronizationState.SynchronizationStatus status){
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Resources resources = context.getResources();
		

		
		Intent notificationIntent = new Intent(context, DeficiencyList_Activity.class);
		notificationIntent.putExtra("title", context.getString(R.string.deficiency_list));  
		
		
		int flags = (android.os.Build.VERSION.SDK_INT >= 31 ?PendingIntent.FLAG_MUTABLE:PendingIntent.FLAG_ONE_SHOT) | PendingIntent.FLAG_UPDATE_CURRENT; 
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,flags);

		final String summaryText;
		
		// PARTLY_SUCCEEDED and FAILED share sync_summary_reg_fail, while DEF_FAILED, INIT_FAILED
		// and CANCELED share sync_summary_def_fail. PARTLY_SUCCEEDED_INIT_FAILED joins both texts
		// with a space, and any unlisted status gets an empty text.
		switch(status){
			case SYNCHRONIZATION_PARTLY_SUCCEEDED:
				summaryText = resources.getString(R.string.sync_summary_reg_fail);
				break;
			case SYNCHRONIZATION_FAILED: 					
				summaryText = resources.getString(R.string.sync_summary_reg_fail);
				break;
			case SYNCHRONIZATION_PARTLY_SUCCEEDED_INIT_FAILED: 			
				summaryText = resources.getString(R.string.sync_summary_def_fail)+" "+resources.getString(R.string.sync_summary_reg_fail);
				break;
			case SYNCHRONIZATION_SUMMARY_DEF_FAILED: 			
				summaryText = resources.getString(R.string.sync_summary_def_fail);
				break;
			case SYNCHRONIZATION_SUMMARY_INIT_FAILED: 			
				summaryText = resources.getString(R.string.sync_summary_def_fail);
				break;
			case SYNCHRONIZATION_SUCCEEDED: 			
				summaryText = resources.getString(R.string.sync_summary_ok);
				break;
			case SYNCHRONIZATION_CANCELED:			
				summaryText = resources.getString(R.string.sync_summary_def_fail);
				break;		
			default:
				summaryText = "";
				break;
		}
		

		int resultNotificationID = 2;
		
		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.status_refresh_off)
		.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.status_refresh_off))
		.setContentTitle(resources.getString(R.string.app_name))
		.setContentText(summaryText)
		.setContentIntent(contentIntent)
		.setTicker(summaryText)
		.setWhen(System.currentTimeMillis()).setAutoCancel(true);

		applyChannel(context, notificationManager, builder);
		notificationManager.notify(resultNotificationID, builder.getNotification());
	}

}
