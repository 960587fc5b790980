/*
 * Builds each photo list registration item from views created during bind. bindView picks the
 * registration id according to the adapter's type. It then clears and refills a text column with
 * meta values (free text or option lookups), a failed-registration line and a sync-status line,
 * plus an image column with one child per registration picture made by newRegistrationImage. Each
 * image view carries a comma-separated tag that onClick parses. On a tap it either downloads the
 * registration's files behind a progress dialog and then starts GalleryActivity, or shows an info
 * dialog when offline. The shared photoListID field is overwritten on every bind and copied into
 * each image tag, so clicks read the list id from the tag.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.GalleryActivity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaOption;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaValue;
import dk.brivelia.app.desktop.database.TB_PhotoListRegistration;
import dk.brivelia.app.desktop.database.TB_PhotoListRegistrationPicture;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ProgressDialogFragment;
import dk.brivelia.app.desktop.general.BO_PhotoList;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.general.BitmapOrientationDecorator;
import dk.brivelia.general.ViewDataHolder;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class CursorAdapterPhotoListRegistration extends CursorAdapter implements View.OnClickListener {

	// Debug
	@SuppressWarnings("unused")
	private static final String TAG = CursorAdapterPhotoListRegistration.class.getSimpleName();

	private SQLiteDatabase db;
	private LayoutInflater mInflater;
	/**
	 * Its "list_type" value selects small thumbnails (0) or large ones (1) in bindView and
	 * newRegistrationImage.
	 */
	private SharedPreferences genericSettings;

	// Layout sizes (set from resources);
	private int imageWidth;
	private int imageHeight;
	private int smallImageWidth;
	private int smallImageHeight;

	// Configuration
	private static final int IMAGE_ELEMENT_MARGIN = 10;

	/**
	 * Selects which column supplies the registration id in bindView; values other than 22 and 21
	 * leave that id at 0.
	 */
	private int type;
	/**
	 * Overwritten by each bindView with the row being bound; newRegistrationImage copies it into
	 * the image tags of that row at that moment.
	 */
	private int photoListID;

	/**
	 * Holds only the most recently decoded thumbnail; each image loaded from disk overwrites it.
	 */
	private Bitmap bmp;
	private Context mContext;
	private FragmentManager fm;
	private static final String DIALOG_IMAGE_DOWNLOAD_TAG = "ImageDownload";
	private static final String DIALOG_IMAGE_UNAVAILIABLE_TAG = "ImageUnavailiable";

	public CursorAdapterPhotoListRegistration(Context context,
			FragmentManager fm, int type, Cursor c, DesktopApp app, int flags) {
		super(context, c, flags);

		mInflater = LayoutInflater.from(context);

		// database
		this.db = app.getReadableDatabase();

		// local vars
		this.type = type;
		this.mContext = context;
		this.fm = fm;

		// get settings

		genericSettings = mContext
				.getSharedPreferences(
						"PhotoRegistrationsGenericPreferences",
						Context.MODE_PRIVATE);

		// get resources

		final Resources res = context.getResources();

		// Sizes of the large and small thumbnails, used both for the image views and for the image
		// column's minimum width.
		imageWidth = res.getInteger(R.integer.capture_thumbnail_width);
		imageHeight = res.getInteger(R.integer.capture_thumbnail_height);
		smallImageWidth = res.getInteger(R.integer.photolist_small_thumbnail_width);
		smallImageHeight = res.getInteger(R.integer.photolist_small_thumbnail_height);

	}

	/**
	 * Only the three containers are cached, because all row content is rebuilt as child views on
	 * each bind.
	 */
	private static class ViewHolder extends ViewDataHolder {
		RelativeLayout container;
		LinearLayout textContainer;
		LinearLayout imageContainer;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflate XML layout
		final View view = mInflater.inflate(R.layout.photolist_registration_item,
				null);

		final ViewHolder holder = new ViewHolder();

		holder.container = (RelativeLayout) view
				.findViewById(R.id.photolist_registration_holder);
		holder.imageContainer = (LinearLayout) view
				.findViewById(R.id.photolist_registration_image_holder);
		holder.textContainer = (LinearLayout) view
				.findViewById(R.id.photolist_registration_text_holder);

		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// Cursor data from modified query

		final int photoListRegistrationID = cursor
				.getInt(cursor.getColumnIndex("ID"));
		photoListID = cursor.getInt(cursor.getColumnIndex("PhotoList_ID"));

		final ViewHolder holder = (ViewHolder) view.getTag();

		int registrationID = 0;

		switch (this.type) {

		case 22:

			// Use the registration id column if the query has one
			int photoListRegistrationIDCol = cursor
					.getColumnIndex("PhotoListRegistration_ID");
			// When the query has no PhotoListRegistration_ID column, getColumnIndex returns -1 and
			// the ID column is used instead.
			photoListRegistrationIDCol = (photoListRegistrationIDCol == -1) ? cursor
					.getColumnIndex("ID") : photoListRegistrationIDCol;
			registrationID = cursor.getInt(photoListRegistrationIDCol);

			break;

		case 21:

			registrationID = cursor.getInt(cursor.getColumnIndex("ID"));

			break;

		}

		holder.setID(registrationID);
		holder.setType(23);

		// Recycled views still hold the previous row's children, so without this the text lines
		// and images would pile up.
		holder.textContainer.removeAllViews();
		holder.imageContainer.removeAllViews();

		// Get registration values from database

		final Cursor dataCursor = TB_PhotoListMetaValue.getRegistrationValues(
				db, String.valueOf(registrationID),
				23);

		String textValue = "";
		String optionID = "";

		// textValue is reassigned in both branches on each pass, so a value never carries over
		// from one meta row to the next.
		while (dataCursor.moveToNext()) {

			// A null option id marks a free-text value; otherwise the text is looked up from the
			// option table by that id.
			final boolean isTextValue = dataCursor.isNull(dataCursor.getColumnIndex("PhotoListMetaOption_ID"));

			// is this a text value
			if (isTextValue) {

				textValue = dataCursor.getString(dataCursor
						.getColumnIndex("Value"));

				final int dataType = dataCursor.getInt(dataCursor
						.getColumnIndex("DataType"));

				// For data types 8 and 3, only the part before the first space is kept; for
				// example, "x y" is shown as "x".
				if (textValue != null && (dataType == 8
						|| dataType == 3)) {

					// keep only the date part
					textValue = textValue.split(" ")[0];

				}

			} else {

				optionID = dataCursor.getString(dataCursor
						.getColumnIndex("PhotoListMetaOption_ID"));

				textValue = TB_PhotoListMetaOption.getOptionValue(db, optionID);

			}

			// Add to layout
			if (textValue != null && textValue.length() > 0) {

				final TextView fieldValue = (TextView) mInflater
						.inflate(R.layout.styled_text_view, null);
				fieldValue.setText(textValue);

				// set margins
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 0, 8);
				fieldValue.setLayoutParams(params);

				holder.textContainer.addView(fieldValue);

			}

		}

		dataCursor.close();

		// Failed registration text

		final boolean regFailed = TB_PhotoListRegistration.isFailed(db, registrationID);

		// This check uses the id chosen by the type switch, whereas the sync status and pictures
		// use the row's ID column.
		if (regFailed) {

			final TextView tv = new TextView(context);
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 7, 0, 8);
			tv.setLayoutParams(params);

			tv.setText(context.getResources().getString(R.string.photo_reg_failed_reg_text));
			tv.setTextColor(0xFFFF0000);

			holder.textContainer.addView(tv);
		}

		// Sync indicator
		final Integer sync = TB_PhotoListRegistration.getSyncStatus(db, photoListRegistrationID);

		// Status 1 adds no line. Statuses 2 and 4 both show the failed-to-sync text, and 3 shows
		// awaiting-deleted. Status 0 shows awaiting-new for a negative row id and
		// awaiting-modified otherwise. Any other value still adds the inflated view without
		// setting its text.
		if (sync.intValue() != 1) {

			final TextView tv = (TextView) mInflater.inflate(R.layout.styled_text_view_notification, null);
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 7, 0, 8);
			tv.setLayoutParams(params);

			switch (sync) {
			case 2:
				tv.setText(context.getResources().getString(R.string.sync_failed_to_sync));
				break;

			case 4:

				tv.setText(context.getResources().getString(R.string.sync_failed_to_sync));
				break;

			case 0:

				if (photoListRegistrationID < 0) {
					tv.setText(context.getResources().getString(R.string.sync_awaiting_new));
				} else {
					tv.setText(context.getResources().getString(R.string.sync_awaiting_modified));
				}
				break;

			case 3:
				tv.setText(context.getResources().getString(R.string.sync_awaiting_deleted));
				break;

			}

			holder.textContainer.addView(tv);
		}

		holder.container.setPadding(15, 8, 15, 15);

		final int listType = genericSettings.getInt("list_type", 0);

		// The minimum width is the thumbnail width plus the 10 margin; for example, a small width
		// of 100 gives 110.
		holder.imageContainer
				.setMinimumWidth(((listType == 0) ? smallImageWidth : imageWidth)
						+ IMAGE_ELEMENT_MARGIN);

		int i = 0;
		final PictureStorageManager pictureManager = PictureStorageManager
				.getInstance(context);
		// The counter i gives each image its index in this cursor's order, which onClick later
		// passes to the gallery as the start position.
		final Cursor c = TB_PhotoListRegistrationPicture.getRegistrationPictures(
				db, photoListRegistrationID, null, true);
		while (c.moveToNext()) {
			View v = newRegistrationImage(pictureManager,
					c.getInt(c.getColumnIndex("ID")),
					listType, i, photoListRegistrationID);
			i++;
			holder.imageContainer.addView(v);
		}
		c.close();
	}

	private View newRegistrationImage(
			PictureStorageManager pictureStorageManager, int registrationPictureID,
			int listType, int position, int photoListRegistrationID) {
		// Inflate layout as per XML
		View layout = mInflater.inflate(R.layout.image_slider_item, null);
		// Populate view
		final ImageView iv = (ImageView) layout
				.findViewById(R.id.image_slider_imageview);
		// set picture thumbnail into imageview

		int width = 0;
		int height = 0;
		int pictureType = 0;

		// listType 0 gives picture type 3 at the small size, and 1 gives picture type 4 at the
		// large size; any other value leaves width and height at 0.
		switch (listType) {
		case 0:
			pictureType = 3;
			width = smallImageWidth;
			height = smallImageHeight;
			break;

		case 1:
			pictureType = 4;
			width = imageWidth;
			height = imageHeight;
			break;
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.setMargins(0, 0, 0, IMAGE_ELEMENT_MARGIN);
		layout.setLayoutParams(params);
		iv.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		iv.setMinimumWidth(width);
		iv.setMinimumHeight(height);

		// disable until image is available
		iv.setEnabled(false);

		// The adapter itself handles taps, and onClick depends entirely on the tag set below.
		iv.setOnClickListener(this);

		// The primary files id from this lookup, not the picture ID argument, is used for both the
		// URI and the tag.
		final HashMap<String, Integer> photoListAndFilesID = BO_PhotoList
				.getPhotoListAndFilesID(db, registrationPictureID);
		// The returned map must contain both the photoListID and filesID keys, or the intValue
		// calls throw.
		final int photoListID = photoListAndFilesID.get("photoListID").intValue();
		final int primaryFilesID = photoListAndFilesID.get("filesID").intValue();

		// add registrationID, filesID, position and the row's photo list id for OnClick

		iv.setTag(photoListRegistrationID + "," + primaryFilesID + ","
				+ position + "," + this.photoListID);

		// Fill image view with picture if available or download

		final Uri pictureUri = pictureStorageManager.getPictureUri(
				String.valueOf(photoListID), primaryFilesID, pictureType);

		final File file = new File(pictureUri.getPath());
		// When the file is missing, the download is started and the image view stays disabled
		// here; whether it is enabled later is left to the download path.
		if (!file.exists()) {

			// retrieve and set picture
			pictureStorageManager.downloadAndSetPicture(
					String.valueOf(photoListID), primaryFilesID, pictureType,
					mContext, new Handler(), iv, this);

		} else {
			// An image already on disk is decoded through BitmapOrientationDecorator, and the view
			// is enabled so taps reach onClick.
			BitmapOrientationDecorator bod = new BitmapOrientationDecorator(
					mContext, pictureUri);

			bmp = bod.getBitmap();

			iv.setImageBitmap(bmp);
			iv.setEnabled(true);
		}

		return layout;
	}

	@Override
	public void onClick(View v) {
		// A tag such as "12,34,0,5" means registration 12, files 34, position 0 and list 5; only
		// parts 0, 2 and 3 are read here.
		final String tag = (String) v.getTag();
		final String[] tagParts = tag.split(",");
		final Integer photoListRegistrationID = Integer.valueOf(tagParts[0]);
		final Integer position = Integer.valueOf(tagParts[2]);
		final int photoListID = Integer.parseInt(tagParts[3]);

		final Intent myIntent = new Intent(mContext, GalleryActivity.class);
		myIntent.putExtra("registrationID", photoListRegistrationID);
		// Read from the tapped view's tag, which holds the value of the row it was bound for.
		myIntent.putExtra("photoListID", photoListID);
		myIntent.putExtra("position", position);
		myIntent.putExtra("pictureType", 1);

		// Connectivity is checked before any download; when offline, only the info dialog is shown
		// and the gallery is not started.
		if (!BO_ServerComm.isConnected(mContext)) {

			final AlertDialogFragment alertDialog = AlertDialogFragment
					.newInfoInstance(mContext.getString(R.string.error),
							mContext.getString(R.string.file_unavailable));

			alertDialog.show(fm, DIALOG_IMAGE_UNAVAILIABLE_TAG);

			return;

		}

		// The registration's file ids go to the gallery as a string array in the "content" extra.
		final List<Integer> filesIDList = TB_PhotoListRegistrationPicture
				.getFiles(db, photoListRegistrationID, null, true);

		final String[] items = new String[filesIDList.size()];

		for (int i = 0; i < filesIDList.size(); i++) {

			items[i] = String.valueOf(filesIDList.get(i));

		}

		myIntent.putExtra("content", items);

		final ProgressDialogFragment progressFragment = ProgressDialogFragment
				.newInstance(ProgressDialogFragment.ProgressDialogFragmentStyle.PROGRESS_FRAGMENT_STYLE_SPINNER);

		// The gallery starts only in the finish callback, so it opens after the pictures are
		// loaded and the spinner is dismissed.
		progressFragment.show(fm, DIALOG_IMAGE_DOWNLOAD_TAG);

		// run thread for downloading pictures
		BO_PhotoList.loadPhotoListPictures(mContext, new Handler(), photoListID,
				filesIDList, null, new SynchronizeFinishRunnable() {
					@Override
					public void run() {
						if (progressFragment != null) {
							progressFragment.dismiss();
						}
						mContext.startActivity(myIntent);
					}
				}).doExecute();

	}

}
