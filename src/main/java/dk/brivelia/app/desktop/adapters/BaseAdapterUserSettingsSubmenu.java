/*
 * Lists top-level settings, each showing its title and, below it, a comma-separated summary of its
 * checked sub-settings. The sub-settings come from the map given to the constructor, keyed by the
 * top-level setting, and the summary is rebuilt on every bind.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.entity.UserSetting;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BaseAdapterUserSettingsSubmenu extends BaseAdapter{
		
		private List<UserSetting> data;
		private HashMap<UserSetting, List<UserSetting>> items;
		private LayoutInflater inflater;
		private Context context;
		
		
		public BaseAdapterUserSettingsSubmenu(Context context,List<UserSetting> data, HashMap<UserSetting, List<UserSetting>> items){
			this.data = data;
			this.items = items;
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		

		@Override
		public View getView(int pos, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			
			if(view == null){
				view = inflater.inflate(R.layout.user_setting_submenu, null);
				holder = new ViewHolder();
				
				holder.title = (TextView) view.findViewById(R.id.UserSettingItem_Title);
				holder.content = (TextView) view.findViewById(R.id.UserSettingItem_Contents);
				view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}
			
			UserSetting item = data.get(pos);
			
			holder.title.setText(item.getTitle());
			holder.content.setVisibility(View.VISIBLE);
			//build comma separated string
			List<UserSetting> checked = new LinkedList<UserSetting>();
			// Every setting in data needs an entry in items; a missing key returns null and the
			// loop throws a NullPointerException. Example: children A checked, B unchecked and C
			// checked leave [A, C] to be joined.
			for(UserSetting content : items.get(item)){
				if(content.isChecked())
					checked.add(content);
			}
			// The content view is made visible on every bind, even when no child is checked.
			String selected = SQL.collectionToString(checked, ", ");
			holder.content.setText(selected);
			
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
			protected TextView title;
			protected TextView content;
		}
	}
