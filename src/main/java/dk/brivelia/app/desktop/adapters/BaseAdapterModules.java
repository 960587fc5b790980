/*
 * Fills a grid of module cards from a list of string maps, one map per card, read through the
 * public CARD_TAG_ keys. getView inflates the card layout only when no recycled view is offered.
 * It then clears the id and title, and showModule writes the id, the title and an icon whose
 * drawable resource id is stored as a decimal string.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;

import java.util.List;
import java.util.Map;

public class BaseAdapterModules extends BaseAdapter {
	/**
	 * Keys under which each module map holds a card's values; callers build the maps with these
	 * same constants.
	 */
	public final static String CARD_TAG_ID = "rowid";
	public final static String CARD_TAG_TITLE = "title";
	public final static String CARD_TAG_DATA = "data1";
	public final static String CARD_TAG_DATA_EXTRA = "data2";
	public final static String CARD_TAG_ICON = "icon";
	
	private static final String TAG = "BaseAdapterModules";
	
	private final Context context;
	private LayoutInflater mInflater;
	private List<Map<String, String>> modules;
	private Resources res;
	
	public BaseAdapterModules(Context context, List<Map<String, String>> modules) {
		this.context = context;
	    this.res = context.getResources();
		this.mInflater = LayoutInflater.from(context);
		this.modules = modules;
	}

	@Override
	public int getCount() {
		return modules.size();
	}

	@Override
	public Object getItem(int position) {
		return modules.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vHolder;
		if (convertView == null) {
			// The main grid's module card, whose views take the same CARD_TAG_ keys
			convertView = mInflater.inflate(R.layout.general_grid_item, parent, false);
			vHolder = new ViewHolder();
			vHolder.mIdView = (TextView) convertView.findViewById(R.id.GeneralListItem_Id);
			vHolder.mTitleView = (TextView) convertView.findViewById(R.id.GeneralListItem_Title);
			vHolder.mIconView = (ImageView) convertView.findViewById(R.id.GeneralListItem_Image);
			convertView.setTag(vHolder);
		}
		else {
			vHolder = (ViewHolder) convertView.getTag();
		}
		// Only the id and title are cleared; showModule replaces the icon background on each call.
		reuseListItem(vHolder);
		showModule(vHolder, modules.get(position), position);
		return convertView;
	}

	private class ViewHolder {
		RelativeLayout mItem;
		TextView mIdView;
		TextView mTitleView;
		TextView mDescriptionView;
		TextView mSubtitleView;
		ImageView mIconView;
	}	

	private void reuseListItem(ViewHolder holder) {
		holder.mIdView.setText("");
		holder.mTitleView.setText("");
	}
	
	private void showModule(ViewHolder holder, Map<String, String> card, int position) {
		// String.valueOf turns a missing id into the text "null" instead of throwing.
		holder.mIdView.setText(String.valueOf(card.get(CARD_TAG_ID)));
		holder.mTitleView.setText(card.get(CARD_TAG_TITLE));
		// The icon value must parse as an integer. A missing or non-numeric value makes
		// Integer.valueOf throw NumberFormatException. The drawable is set as the view's
		// background, not as its image.
		holder.mIconView.setBackgroundResource(Integer.valueOf(card.get(CARD_TAG_ICON)));
	}
}
