/*
 * Shows one row per MasterProject in a plain list and recycles rows through a ViewHolder kept as
 * the row's tag. Each getView call first blanks the id, title and subtitle. showMasterProjectItem
 * then writes the title from the internal name and number where they are present, and from the
 * plain ones otherwise. It writes the subtitle from getCpn and the case owner, and passes four
 * counts to the RoundLevelMarker.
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
import dk.brivelia.app.desktop.database.entity.MasterProject;
import dk.brivelia.general.view.RoundLevelMarker;

import java.util.List;

public class BaseAdapterMasterProjects extends BaseAdapter {
	private static final String TAG = "BaseAdapterMasterProjects";
	
	private final Context context;
	private LayoutInflater mInflater;
	private List<MasterProject> data;
	private SQLiteDatabase db;
	
	public BaseAdapterMasterProjects(Context context, SQLiteDatabase db, List<MasterProject> data) {
		this.context = context;
		this.db = db;
	     // Cache the LayoutInflate to avoid asking for a new one each time.
		this.mInflater = LayoutInflater.from(context);
		this.data = data;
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
		// Views are looked up only for a newly inflated row; a recycled row reuses the holder from
		// its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.master_project_list_item, null);
			vHolder = new ViewHolder();
			vHolder.id = (TextView) convertView.findViewById(R.id.GeneralListItem_Id);
			vHolder.title = (TextView) convertView.findViewById(R.id.GeneralListItem_Title);
			vHolder.subtitle = (TextView) convertView.findViewById(R.id.GeneralListItem_Data);
			vHolder.roundMarkers =  (RoundLevelMarker) convertView.findViewById(R.id.round_level);
			convertView.setTag(vHolder);
		}
		else {
			vHolder = (ViewHolder) convertView.getTag();
		}
		reuseListItem(vHolder);
		showMasterProjectItem(vHolder, data.get(position));
		return convertView;
	}

	private class ViewHolder {
		public TextView id;
		public TextView title;
		public TextView subtitle;
		public RoundLevelMarker roundMarkers;
	}	

	/**
	 * The round markers are not cleared here, but showMasterProjectItem sets all four counts on
	 * every call, so no count from a recycled row remains.
	 */
	private void reuseListItem(ViewHolder holder) {
		holder.id.setText("");
		holder.title.setText("");
		holder.subtitle.setText("");
	}
		
	private void showMasterProjectItem(ViewHolder holder, MasterProject mp) {
		StringBuilder name = new StringBuilder();
		// The name and the number fall back independently of each other. For example, a null
		// internal name, the name "Harbour" and the internal number "17" give "Harbour (17)".
		if(mp.getInternalName() != null){
			name.append(mp.getInternalName());
		}else{
			name.append(mp.getName());
		}
		
		if(mp.getInternalNumber() != null)
		{
			name.append(" (");
			name.append(mp.getInternalNumber());
			name.append(")");
		}
		else {
			name.append(" (");
			name.append(mp.getNumber());
			name.append(")");
		}
		
		holder.id.setText(mp.getID().toString());
		holder.title.setText(name.toString());
		holder.subtitle.setText(mp.getCpn() + " - " + mp.getCaseOwnerName());
		// Each entity count goes to its own setter on the marker view: projects, tenders, captures
		// and safety rounds.
		holder.roundMarkers.setProjectData(mp.getNumberOfProjects());
		holder.roundMarkers.setTenderData(mp.getNumberOfTenders());
		holder.roundMarkers.setCaptureData(mp.getNumberOfCaptures());
		holder.roundMarkers.setSafetyRoundData(mp.getNumberOfSafetyRounds());
	}
}
