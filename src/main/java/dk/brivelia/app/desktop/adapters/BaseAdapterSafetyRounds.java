/*
 * Fills one list row per SafetyRound from the list given to the constructor. getView takes the
 * ViewHolder stored in a recycled row's tag, clears its texts in reuseListItem and then fills it
 * in showSafetyRoundItem. That method builds the status subtitle and queries the database for the
 * round's action-level counts each time a row is bound. Row ids are simply list positions.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_SafetyRound;
import dk.brivelia.app.desktop.database.entity.SafetyRound;
import dk.brivelia.general.view.RoundLevelMarker;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the list of safety rounds
 * 
 */
public class BaseAdapterSafetyRounds extends BaseAdapter{
	private static final String TAG = "BaseAdapterSafetyRounds";
	/**
	 * Only read in showSafetyRoundItem, where it is handed to TB_SafetyRound.getActionLevelMap for
	 * each bound row.
	 */
	private SQLiteDatabase db;
	private LayoutInflater mInflater; 
	private final Context context;
	private List<SafetyRound> data;

	public BaseAdapterSafetyRounds(Context context, SQLiteDatabase db, List<SafetyRound> data){
		this.context = context;    	
		mInflater = LayoutInflater.from(context);
		this.data = data;
		this.db = db;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int index) {
		return data.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}


	/**
	 * Used to reuse the needed views
	 *
	 */
	private class ViewHolder{
		TextView id;
		TextView title;
		TextView subtitle;
		RoundLevelMarker levelMarker;
	}
	/**
	 * Initiate the views of a list item
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		View v = convertView;

		// if passed view doesn't exist, inflate a new one
		if (convertView == null) 
		{
			v = mInflater.inflate(R.layout.safetyround_list_item, null);
			holder = new ViewHolder();
			holder.id = (TextView)v.findViewById(R.id.GeneralListItem_Id);
			holder.title = (TextView)v.findViewById(R.id.GeneralListItem_Title);
			holder.subtitle = (TextView)v.findViewById(R.id.GeneralListItem_Data);

			holder.levelMarker = (RoundLevelMarker)v.findViewById(R.id.round_level);

			v.setTag(holder);
		} 
		else
		{
			// A recycled row already carries the ViewHolder stored by the inflate branch, so the
			// child lookups are skipped.
			holder = (ViewHolder)v.getTag();
		}
		
		reuseListItem(holder);
		
		showSafetyRoundItem (holder, data.get(position));
	
		return v;
	}


	/**
	 * Reuse the needed views
	 * Erase old values
	 * @param holder
	 */
	private void reuseListItem (ViewHolder holder){
		holder.id.setText("");
		holder.title.setText("");
		holder.subtitle.setText("");
	}
	
	/**
	 * Set the values
	 * @param holder
	 * @param item
	 */
	private void showSafetyRoundItem(ViewHolder holder, SafetyRound item) {

		// Built from up to two status labels. A draft alone gives the not-submitted text, an
		// unsynced round alone gives the awaiting-sync text, and both give the two joined by a
		// newline, because the newline is added only when text precedes it.
		String subtitle = "";
		
    	//draft label
    	if(item.isDraft()){
    		subtitle = subtitle + context.getString(R.string.sr_not_submitted);
    	}
    	
    	//pending sync
    	if(item.isUnsynced()){
    		subtitle = subtitle + ((subtitle.length() > 0) ? "\n" : "") + context.getString(R.string.sr_awaiting_sync);
    	}
    	

		holder.id.setText(item.getID().toString());
		holder.title.setText(item.getName());
		holder.subtitle.setText(subtitle);
		// Set on every bind because reuseListItem only clears text; an empty subtitle is GONE, so
		// it takes no space in the row.
		holder.subtitle.setVisibility((subtitle.length() > 0) ? View.VISIBLE : View.GONE);

    	//action level indicator / round level marker
		HashMap<Integer, Integer> levelMap = TB_SafetyRound.getActionLevelMap(db, item.getID());
		// Keys 0 to 3 hold the counts for the default, none, moderate and severe levels; a key
		// absent from the map yields null, which is passed to the marker unchanged.
		Integer defaultLevel = levelMap.get(0);
		Integer noneLevel = levelMap.get(1);
		Integer modarateLevel = levelMap.get(2);
		Integer severeLevel = levelMap.get(3);
		holder.levelMarker.setDefaultCount(defaultLevel);
		holder.levelMarker.setNoneCount(noneLevel);
		holder.levelMarker.setModerateCount(modarateLevel);
		holder.levelMarker.setSevereCount(severeLevel);
	}

    
}
