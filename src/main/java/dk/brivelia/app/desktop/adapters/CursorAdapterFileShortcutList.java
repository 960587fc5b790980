/*
 * Fills the rows of a file shortcut list from a cursor with FileName, FileDate and ID columns.
 * newView caches the row's child views in a ViewHolder tag. bindView picks an icon by extension,
 * shows the modified date, and gives every row the fixed item type 20.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.general.HelperFunc;

import java.util.Locale;

public class CursorAdapterFileShortcutList extends CursorAdapter {
	
	private static String TAG = "FileShortcutCursorAdapter";
	private Resources res;
	/**
	 * Supplies the iconExtensionDrawable map that is searched by lower-case extension.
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
	
	public CursorAdapterFileShortcutList(Context context, Cursor cursor, DesktopApp appl, int flags) {
		super(context, cursor, flags);
	
		this.appl = appl;		
		
		res = context.getResources();
		// Generic icon used when the extension is empty or not in the app's map.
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
	
		String name = cursor.getString(cursor.getColumnIndex("FileName"));
		// The extension comes from MimeTypeMap's URL parsing and is lower-cased in the root
		// locale. Names it cannot parse give an empty extension, so they fall back to the generic
		// icon.
		String extension = MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.ROOT);
		long mdate = cursor.getLong(cursor.getColumnIndex("FileDate"));
		// The ID column is read as an int and written to the row's id view as text.
		String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("ID")));
	    
	    Drawable extensionDrawable = iconFile;
		if(appl.iconExtensionDrawable.containsKey(extension)) extensionDrawable = appl.iconExtensionDrawable.get(extension);
			
		holder.icon.setImageDrawable(extensionDrawable);
			
		// Every shortcut row gets item type 20, whatever the cursor holds.
		holder.itemType.setText(String.valueOf(20));
		holder.subtitle.setVisibility(View.VISIBLE);
		String prettyDate = HelperFunc.prettyDateLong(res, mdate);
		// The subtitle uses the same modified-date text as the other file lists: the resource
		// label, a space, then the formatted date.
		holder.subtitle.setText(res.getString(R.string.text_modified) + " " + prettyDate);
		holder.title.setText(name);
		holder.id.setText(id);
	}

}
