package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;

import java.util.List;

/**
 * Adapter for the list of safety round measures
 *
 */
public class BaseAdapterSafetyRoundTasks extends BaseAdapter
{
	private static final String TAG = "BaseAdapterSafetyRoundTasks";
	private SQLiteDatabase db;
	private LayoutInflater mInflater; 
	private final Context context;
	private Resources res;
	private List<SafetyRoundMeasure> measures;

	public BaseAdapterSafetyRoundTasks(Context context, SQLiteDatabase db, List<SafetyRoundMeasure> mSafetyRoundMeasures)
	{
		this.db = db;
		this.context = context;
		this.res = context.getResources();      
		mInflater = LayoutInflater.from(context);
		this.measures = mSafetyRoundMeasures;
	}

	@Override
	public int getCount ()
	{
		return measures.size();
	}

	@Override
	public Object getItem (int index)
	{
		return measures.get(index);
	}

	@Override
	public long getItemId (int index)
	{
		// Ids are list positions, not database ids, so they shift whenever the list changes.
		return index;
	}


	/**
	 * Used to reuse the needed views
	 *
	 */
	private class ViewHolder {
		RelativeLayout mItem;
		TextView mIdView;
		TextView mTitleView;
		TextView mSubtitleView;
		TextView mNotificationView;
		TextView position;
		ImageView mLevelView;
	}

	@Override
	public View getView (final int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		View updatedListItem = convertView;

		// if passed view doesn't exist, inflate a new one
		if (convertView == null)
		{
			updatedListItem = mInflater.inflate(R.layout.safetyround_task_list_listitem, null);
			holder = new ViewHolder();
			holder.mItem = (RelativeLayout)updatedListItem.findViewById(R.id.itemHolder);
			holder.mIdView = (TextView)updatedListItem.findViewById(R.id.GeneralListItem_Id);
			holder.mTitleView = (TextView)updatedListItem.findViewById(R.id.GeneralListItem_Title);
			holder.mSubtitleView = (TextView)updatedListItem.findViewById(R.id.GeneralListItem_Data);
			holder.mNotificationView = (TextView)updatedListItem.findViewById(R.id.GeneralListItem_Notification);
			holder.position = (TextView) updatedListItem.findViewById(R.id.measure_point_position);
			holder.mLevelView = (ImageView) updatedListItem.findViewById(R.id.levelIndicatorIcon);
			updatedListItem.setTag(holder);
		}
		else
		{
			// Every inflated row gets its ViewHolder as its tag, so a recycled row always carries
			// one.
			holder = (ViewHolder)updatedListItem.getTag();
		}

		// reuse the list item
		reuseListItem(holder);

		// populate the view with the data of the measure at the given position
		showSafetyRoundMeasureItem (holder, measures.get(position), position);

		return updatedListItem;     
	}

	/**
	 * Reuse the needed views
	 * Erase old values
	 * @param holder
	 */
	private void reuseListItem (ViewHolder holder)
	{
		// A recycled row still shows the previous measure's values, so all fields are cleared
		// before the new measure is written.
		holder.mIdView.setText("");
		holder.mTitleView.setText("");
		holder.mSubtitleView.setText("");
		holder.mNotificationView.setText("");
		holder.mLevelView.setBackgroundColor(res.getColor(android.R.color.white));
	}

	
	
	/**
	 * Populates the elements with the data of the specific Round measure.
	 * 
	 * @param holder
	 *            - the RoundMeasure holder
	 * 
	 * @param roundMeasure
	 *            - the specific safety round measure to populate the holder
	 *            with
	 * @param position
	 *            - the position of the measure in the list
	 */
	private void showSafetyRoundMeasureItem (final ViewHolder holder, SafetyRoundMeasure roundMeasure, int position)
	{
		// The row data is read from measures by position, the same entry that getView looks up.
		final SafetyRoundMeasure item = measures.get(position);
		StringBuilder subtitle = new StringBuilder("");
		String dn = item.getDn();
		
		// The subtitle holds the point name, then the trade name on a new line. Point "A" and
		// trade "B" give "A\nB"; a trade with no point name still starts with "\n".
		if(item.getSafetyRoundMeasurePointName() != null){
			subtitle.append(item.getSafetyRoundMeasurePointName());
		}

		if (item.getSafetyRoundMeasureTradeName() != null)
		{
			subtitle.append("\n");
			subtitle.append(item.getSafetyRoundMeasureTradeName());
		}

		// set id
		holder.mIdView.setText(String.valueOf(item.getID()));

		// measure point dn
		holder.mTitleView.setText(dn);

		// set subtitle
		holder.mSubtitleView.setText(subtitle.toString());
		
		// sync status notification
		if(item.getSyncStatus() != 0){
			// A non-zero sync status means the measure has local changes that are not yet synced.
			holder.mNotificationView.setVisibility(View.VISIBLE);
			int status = item.getSyncStatus();
			// Status 3 shows the modified label; every other non-zero status shows the new label.
			holder.mNotificationView.setText(status == 3 ? R.string.sr_task_marked_modified : R.string.sr_task_marked_new);
		}else{
			// At status 0 the notification is removed from the layout, not just blanked.
			holder.mNotificationView.setVisibility(View.GONE);
		}
		
		//set background color for deficiency where deadline has passed
		holder.mItem.setBackgroundColor(context.getResources().getColor(item.deadlinePassed() ? R.color.deficiency_list_deadline_passed : android.R.color.white));
		
		// set level and correct icon
		int iconId = TB_SafetyRoundMeasure.getActionLevelIcon(context.getResources(), item.getActionLevel());
		// The level icon replaces the white background that reuseListItem set.
		holder.mLevelView.setBackgroundResource(iconId);
	}



}
