/*
 * Binds the notification rows of the TB_EmailPool table to list items. newView inflates the item
 * layout once and keeps its child views in a ViewHolder stored as the view's tag. bindView reads
 * the title, docia name, creation date, server id and marked flag of the current cursor row into
 * those cached views. The marked flag decides whether the title is bold with the unread icon or
 * plain with the read icon.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_EmailPool;
import dk.brivelia.general.HelperFunc;

public class CursorAdapterNotificationList extends CursorAdapter {
	private static String TAG = CursorAdapterNotificationList.class.getSimpleName();

	private Resources res;
	private LayoutInflater mInflater;

	private Drawable iconRead;
	private Drawable iconUnread;

	public CursorAdapterNotificationList(Context context, Cursor c, int flags) {
		super(context, c, flags);

		Log.i(TAG, "Constructor called");
		res = context.getResources();

		// Both icons are loaded once here and shared by every row bound later, so bindView only
		// swaps references.
		iconRead = res.getDrawable(R.drawable.icon_notification_read);
		iconUnread = res.getDrawable(R.drawable.icon_notification_unread);

		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = mInflater.inflate(R.layout.notification_list_item, null);

		final ViewHolder holder = new ViewHolder();

		holder.tvId = (TextView) view.findViewById(R.id.GeneralListItem_Id);
		holder.tvItemType = (TextView) view.findViewById(R.id.GeneralListItem_Type);
		holder.tvTitle = (TextView) view.findViewById(R.id.GeneralListItem_Title);
		holder.tvSubtitle = (TextView) view.findViewById(R.id.GeneralListItem_SubTitle);
		holder.tvDate = (TextView) view.findViewById(R.id.GeneralListItem_Date);
		holder.icon = (ImageView) view.findViewById(R.id.GeneralListItem_Icon);

		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// This cast relies on the view having come from newView, which stores a ViewHolder as the
		// tag.
		final ViewHolder holder = (ViewHolder) view.getTag();

		final String title = cursor.getString(cursor.getColumnIndex(TB_EmailPool.COL_TITLE));
		final String docia = cursor.getString(cursor.getColumnIndex(TB_EmailPool.COL_DOCIA_NAME));

		final Long createDate = cursor.getLong(cursor.getColumnIndex(TB_EmailPool.COL_CREATE_DATE));
		// The server id is read as an int and turned into text, e.g. 42 is shown as "42".
		final String serverId = String.valueOf(cursor.getInt(cursor.getColumnIndex(TB_EmailPool.COL_SERVER_ID)));

		int marked = cursor.getInt(cursor.getColumnIndex(TB_EmailPool.COL_MARKED));
		// Only the value 1 counts as unread; 0 or any other value takes the read branch.
		if (marked == 1) {
			// set highlighted icon (unread)
			holder.tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
			holder.icon.setImageDrawable(iconUnread);
		} else {
			// reset the style of a recycled view
			holder.tvTitle.setTypeface(Typeface.DEFAULT);
			holder.icon.setImageDrawable(iconRead);

		}

		final String prettyDate = HelperFunc.prettyDateShort(createDate);

		// The subtitle is made visible on every bind, so the docia name is always shown whatever
		// state the recycled view had.
		holder.tvSubtitle.setVisibility(View.VISIBLE);

		holder.tvDate.setText(prettyDate);

		holder.tvSubtitle.setText(docia);
		holder.tvTitle.setText(title);
		holder.tvId.setText(serverId);

	}

	/**
	 * Holds the child views found once in newView, so bindView avoids a findViewById lookup for
	 * each row.
	 */
	static class ViewHolder {
		TextView tvId;

		TextView tvItemType;

		TextView tvTitle;
		TextView tvSubtitle;
		TextView tvDate;

		ImageView icon;

	}

}
