/*
 * Lists photo-list locations, one row per PhotoListLocationAdapter item, each showing a meta field
 * and option and how many registrations match it. The constructor reads the stored meta field id
 * and applies the search index and location history to get filtered registration ids. From these
 * it builds one count per option server id. getView only looks these counts up, so the numbers
 * stay as they were when the adapter was created. Rows are recycled through a ViewHolder based on
 * ViewDataHolder, which also carries the option id, the field id and a type value for each row.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.general.BO_PhotoList;
import dk.brivelia.general.LocationHistory;
import dk.brivelia.general.ViewDataHolder;
import dk.brivelia.general.view.PhotoListLocationAdapter;

import java.util.ArrayList;
import java.util.List;

public class BaseAdapterPhotoListLocation extends BaseAdapter {
	private Context context;
	private SharedPreferences settings;
	private List<PhotoListLocationAdapter> data;
	private LayoutInflater mInflater;
	private Resources res;
	private Drawable iconPhotoLocationList;
	private SQLiteDatabase db;
	/**
	 * Registration count keyed by meta option server id, built once in the constructor.
	 */
	private SparseIntArray regCountMap;
	private int metaFieldID;
	
	public BaseAdapterPhotoListLocation(Context context, List<PhotoListLocationAdapter> data, DesktopApp app, LocationHistory history, int searchIndex) {
		this.context = context;
		this.data = data;
		this.settings = context.getSharedPreferences("GenericListPreferences", Context.MODE_PRIVATE);
		this.res = this.context.getResources();
		this.iconPhotoLocationList = res.getDrawable(R.drawable.icon_photolist_location);
		this.mInflater = LayoutInflater.from(this.context);
		this.db = app.getReadableDatabase();
		// Falls back to 0 when "metaFieldId" has never been stored. The value is passed to the
		// count query as a string.
		this.metaFieldID = this.settings.getInt("metaFieldId", 0);
		// Must run before the count query, because getRegistrationsCount takes these filtered ids
		// as input. Both queries run synchronously on the constructing thread against the readable
		// database.
		ArrayList<String> filteredRegistrationIDs = BO_PhotoList.getFilteredRegistrationIDs(db, searchIndex, history, null, false);		
		this.regCountMap = BO_PhotoList.getRegistrationsCount(this.db, String.valueOf(this.metaFieldID), history, filteredRegistrationIDs, searchIndex); 
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		ViewHolder vHolder;
		if (convertView == null) {
			convertView = this.mInflater.inflate(R.layout.file_list_item, null);
			vHolder = new ViewHolder();
			vHolder.icon = (ImageView) convertView.findViewById(R.id.GeneralListItem_Icon);
			vHolder.title = (TextView) convertView.findViewById(R.id.GeneralListItem_Title);
			vHolder.subtitle = (TextView) convertView.findViewById(R.id.GeneralListItem_Data);
			convertView.setTag(vHolder);
		}
		else {
			vHolder = (ViewHolder) convertView.getTag();
		}

		// The option server id is stored in the holder and is also the key for the count lookup
		// below.
		PhotoListLocationAdapter adapter = this.data.get(position);
		int serverID = adapter.getMetaOptionServerID();
		vHolder.setData1(serverID);
		String metaFieldName = adapter.getMetaFieldName();
		String metaOptionValue = adapter.getMetaOptionValue();
		vHolder.setID(adapter.getMetaFieldServerID());
		// A null or empty field name shows the option value alone: field "Floor" with value "2"
		// reads "Floor: 2", while a blank field name reads just "2".
		if (metaFieldName != null && metaFieldName.length() > 0)
			vHolder.title.setText(metaFieldName + ": " + metaOptionValue);
		else
			vHolder.title.setText(metaOptionValue);
		// SparseIntArray.get returns 0 for an option id with no entry, so such rows show zero
		// registrations.
		int registrationCount = this.regCountMap.get(serverID);
		vHolder.subtitle.setText(registrationCount + " " + context.getResources().getString(R.string.photo_reg_registrations));
		
		vHolder.setType(22);
		vHolder.icon.setImageDrawable(this.iconPhotoLocationList);
		// Both colours are reset on every call because a recycled row may still have the red
		// subtitle set below for a field server id of -3.
		vHolder.title.setTextColor(context.getResources().getColor(R.color.generic_title_color));
		vHolder.subtitle.setTextColor(context.getResources().getColor(R.color.default_list_item_text_color));
		if(adapter.getMetaFieldServerID() == -3){
			vHolder.subtitle.setTextColor(context.getResources().getColor(R.color.red));
		}
		return convertView;
	}

	/**
	 * Adds the row's views to ViewDataHolder, whose setters store the ids and type set in getView.
	 */
	private class ViewHolder extends ViewDataHolder {
		protected TextView title;
		protected TextView subtitle;
		protected ImageView icon;
	}
}
