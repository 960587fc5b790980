/*
 * Shows each UserSetting as a checkbox with its title. It also records a CheckBox per setting in
 * an insertion-ordered map that callers read through getCheckBoxes. Each row has an action icon
 * whose click sends a bundle with a "position" value to the ResultReceiver with RESULT_OK, though
 * every bind sets that icon to GONE.
 */
package dk.brivelia.app.desktop.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.entity.UserSetting;

import java.util.LinkedHashMap;
import java.util.List;

public class BaseAdapterUserSettingsGeneral extends BaseAdapter {
		private LayoutInflater inflater;
		private ResultReceiver receiver;
		private List<UserSetting> data;
	    /**
	     * Keyed by setting in the order rows are first bound; a setting already present keeps the
	     * CheckBox it was first stored with.
	     */
	    private LinkedHashMap<UserSetting, CheckBox> checkBoxes;

	    public LinkedHashMap<UserSetting, CheckBox> getCheckBoxes() {
	        return checkBoxes;
	    }
		
	    public BaseAdapterUserSettingsGeneral(Context context,List<UserSetting> data ,ResultReceiver receiver) {
	        this.data = data;
	        inflater = LayoutInflater.from(context);
			this.receiver = receiver;
	        checkBoxes = new LinkedHashMap<UserSetting, CheckBox>();
	    }
		
		@Override
		public View getView(final int pos, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			
			if(view == null){
				view = inflater.inflate(R.layout.user_setting, null);
				holder = new ViewHolder();
				
				holder.checkBox = (CheckBox) view.findViewById(R.id.UserSettingItem_CheckBox);
				holder.title = (TextView) view.findViewById(R.id.UserSettingItem_Title);
				holder.title.setFocusable(false);
				holder.actionIcon = (ImageView) view.findViewById(R.id.action_icon);
				holder.actionIcon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View clickedView) {
						Bundle bundle = new Bundle();
						bundle.putInt("position", pos);
						receiver.send(Activity.RESULT_OK, bundle);
					}
				});

				view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}
			
			UserSetting item = data.get(pos);
			
			// The checked state and title are reset on every bind because a recycled row still
			// shows the previous setting's state.
			holder.checkBox.setChecked(item.isChecked());
			holder.title.setText(item.getTitle());
			holder.actionIcon.setVisibility(View.GONE);
			// Only the first CheckBox seen for a setting is stored; later binds of the same
			// setting, even on another recycled row, leave the entry as it is.
			if(!checkBoxes.containsKey(item)) {
				checkBoxes.put(item,holder.checkBox);
			}
			
			return view;
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int i) {
			return data.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0.
			return 0;
		}
		
		private class ViewHolder{
			protected CheckBox checkBox;
			protected TextView title;
			protected ImageView actionIcon;
		}
	}
