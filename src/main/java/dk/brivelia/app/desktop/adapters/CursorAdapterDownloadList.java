/*
 * Fills the rows of a download list from a cursor with Name, Area, DownloadDate and _id columns.
 * newView caches the row's child views in a ViewHolder tag. bindView reads the columns, picks an
 * icon by file extension, and writes the download date as the subtitle.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.general.HelperFunc;

public class CursorAdapterDownloadList extends CursorAdapter {
	
	private static String TAG = "DownloadsListCursorAdapter";
	private Resources res;
	/**
	 * Supplies the iconExtensionDrawable map used to pick the row icon.
	 */
	private DesktopApp appl;	
	
	private Drawable iconFile;
	
	static class ViewHolder
	{
		ImageView icon;
		TextView id;
		TextView itemType;
		TextView title;
		TextView subtitle;
	}
	
	private LayoutInflater mInflater;
	
	public CursorAdapterDownloadList(Context context, Cursor cursor, DesktopApp appl, int flags) {
		super(context, cursor, flags);
		
		this.appl = appl;		
		
		res = context.getResources();
		iconFile = res.getDrawable(R.drawable.ext_xxx);
		
		mInflater = LayoutInflater.from(context);
	}	

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.file_list_item, null);	
		ViewHolder holder = new ViewHolder();		
		holder.id = (TextView) view.findViewById(R.id.GeneralListItem_Id);
		holder.itemType = (TextView)view.findViewById(R.id.GeneralListItem_Type);
		holder.title = (TextView) view.findViewById(R.id.GeneralListItem_Title);		
		holder.subtitle = (TextView) view.findViewById(R.id.GeneralListItem_Data); 		
		holder.icon = (ImageView) view.findViewById(R.id.GeneralListItem_Icon);
		// bindView reads this holder back, so row views must come from this method.
		view.setTag(holder);
		
		return view;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder)view.getTag();
	
		String name = cursor.getString(cursor.getColumnIndex("Name"));
		// The extension comes from HelperFunc.getExtention on the name. If it is not a key in the
		// app's icon map, the generic file icon stays.
		String extension = HelperFunc.getExtention(name);
		int area = cursor.getInt(cursor.getColumnIndex("Area"));
		long mdate = cursor.getLong(cursor.getColumnIndex("DownloadDate"));
		String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
	    
	    Drawable extensionDrawable = iconFile;
		if(appl.iconExtensionDrawable.containsKey(extension)) extensionDrawable = appl.iconExtensionDrawable.get(extension);
			
		holder.icon.setImageDrawable(extensionDrawable);
			
		// The item type here is the row's own Area value rather than a fixed code.
		holder.itemType.setText(String.valueOf(area));
		holder.subtitle.setVisibility(View.VISIBLE);
		String prettyDate = HelperFunc.prettyDateLong(res, mdate);
		// The subtitle is made visible above on every bind and then filled with the formatted
		// download date.
		holder.subtitle.setText("Downloaded " + prettyDate);
		holder.title.setText(name);
		holder.id.setText(id);
	}

}
