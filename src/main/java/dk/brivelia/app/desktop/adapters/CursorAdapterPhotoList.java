/*
 * Binds photo list rows to list items with large thumbnails. For each row, bindView shows a
 * thumbnail from PictureStorageManager when the file is already on disk. Otherwise it shows a
 * default drawable and asks downloadAndSetPicture to fill the ImageView later. It then writes the
 * registration count, queries the database for the list's unsynced registrations and its access
 * type, and wires the action icon to PhotoList_Activity.presentContextAction. The adapter keeps a
 * readable database from DesktopApp for these per-row queries.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.PhotoList_Activity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_PhotoList;
import dk.brivelia.app.desktop.database.TB_PhotoListRegistration;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.general.ViewDataHolder;

import java.io.File;

public class CursorAdapterPhotoList extends CursorAdapter {

	private LayoutInflater mInflater;
	/**
	 * Readable database queried during every bind, for the unsynced registration count and the
	 * access type.
	 */
	private SQLiteDatabase db;
	private PictureStorageManager psm;

	private Drawable iconPhotoList;
	/**
	 * Word appended after the registration count in the subtitle.
	 */
	private String registrations;

	private class ViewHolder extends ViewDataHolder {

		TextView title;
		TextView subtitle;
		ImageView icon;
		TextView notification;
		ImageView actionIcon;

	}

	/**
	 * The action icon's click handler casts this context to PhotoList_Activity; for any other
	 * context the ClassCastException is caught and only printed.
	 */
	private final Context mContext;

	public CursorAdapterPhotoList(Context context, Cursor c, DesktopApp app, int flags) {
		super(context, c, flags);
		this.mContext = context;

		db = app.getReadableDatabase();

		final Resources res = context.getResources();

		iconPhotoList = res.getDrawable(R.drawable.shadow_project_160x120_framed);
		registrations = res.getString(R.string.photo_reg_registrations);

		// Obtain reference to LayoutInfleter to allow for creating custom layout elements
		mInflater = LayoutInflater.from(context);

		// Obtained once and reused for every thumbnail lookup and download in bindView.
		psm = PictureStorageManager.getInstance(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflate XML layout
		final View view = mInflater.inflate(R.layout.deficiency_photo_lists_big_images, null);

		final ViewHolder holder = new ViewHolder();
		holder.title = (TextView) view.findViewById(R.id.GeneralListItem_Title);
		holder.subtitle = (TextView) view.findViewById(R.id.GeneralListItem_Data);
		holder.icon = (ImageView) view.findViewById(R.id.GeneralImageThumbnail);
		holder.notification = (TextView) view
				.findViewById(R.id.GeneralListItem_Notification);
		holder.actionIcon = (ImageView) view.findViewById(R.id.action_icon);

		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		// Columns are read by literal names, so the cursor must supply ID, Name, Image_ID,
		// NumberOfRegistrations and AccessType.
		int photoListID = cursor.getInt(cursor.getColumnIndex("ID"));
		String name = cursor.getString(cursor.getColumnIndex("Name"));
		Integer filesID = cursor.getInt(cursor.getColumnIndex("Image_ID"));

		// An Image_ID of 0 means the list has no thumbnail, and the default drawable is used.
		if (filesID != 0) {

			// Try and fetch the list's thumbnail
			Uri pictureUri = psm.getPictureUri(String.valueOf(photoListID),
					filesID, 3);

			// The bitmap is decoded synchronously during bind, and only when the file already
			// exists on disk.
			if (new File(pictureUri.getPath()).exists()) {
				Bitmap thumbnail = BitmapFactory.decodeFile(pictureUri.getPath());
				holder.icon.setImageBitmap(thumbnail);
			} else {
				// Set icon to default icon while we wait

				holder.icon.setImageDrawable(iconPhotoList);

				// setup listener to update icon when the picture is available
				psm.downloadAndSetPicture(String.valueOf(photoListID),
						filesID, 3, context,
						new Handler(), holder.icon, CursorAdapterPhotoList.this);

			}

		} else {
			// Setting the default here also clears a thumbnail left on a recycled view by another
			// list.
			holder.icon.setImageDrawable(iconPhotoList);

		}

		String numberOfRegistrations = cursor.getString(cursor.getColumnIndex("NumberOfRegistrations"));

		holder.setID(photoListID);
		holder.setType(21);

		// The AccessType column is stored on the holder, while the action icon below uses a
		// separate database lookup of the access type.
		holder.setData0(cursor.getInt(cursor.getColumnIndex("AccessType")));

		holder.title.setText(name);
		// For example, a count of "5" is shown as "5" followed by a space and the registrations
		// word.
		holder.subtitle.setText(numberOfRegistrations + " " + registrations);

		// show the number of unsynced registrations, if any

		Cursor regSyncCursor = TB_PhotoListRegistration.getUnsyncedRegistrations(db, photoListID);

		// The badge count is the number of rows in the unsynced cursor; for example, 3 rows give
		// the plural text for 3, and an empty cursor hides the badge.
		if (regSyncCursor.moveToFirst()) {
			holder.notification.setVisibility(View.VISIBLE);
			holder.notification.setText(context.getResources()
					.getQuantityString(R.plurals.sync_deflists_def_count,
							regSyncCursor.getCount(), regSyncCursor.getCount()));

		} else {
			holder.notification.setVisibility(View.GONE);
		}

		// A fresh cursor is queried on every bind, so it is closed here after either branch.
		regSyncCursor.close();

		// List access check

		final int accessType = TB_PhotoList.getPhotoListAccessType(db, photoListID);

		// The action icon is shown only for access type 0.
		if (accessType == 0) {
			holder.actionIcon.setVisibility(View.VISIBLE);
		} else {
			holder.actionIcon.setVisibility(View.GONE);
		}

		// A new listener replaces the one from the view's previous row, so a click uses this row's
		// photoListID and accessType.
		holder.actionIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					PhotoList_Activity parent = (PhotoList_Activity) mContext;
					parent.presentContextAction(photoListID, accessType);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}
}
