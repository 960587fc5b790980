/*
 * Shows deficiency list filters, each with a checkbox for its active state, its name and an action
 * icon. Rows are recycled through a view holder stored as the view's tag. Tapping the icon sends
 * the row position in a bundle to the result receiver passed in, with result code -1, and the
 * receiver's owner performs the action.
 */
package dk.brivelia.app.desktop.adapters;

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
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;

import java.util.List;

public class BaseAdapterDeficiencyFilter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<DeficiencyListFilter> data;
    private ResultReceiver receiver;

    public BaseAdapterDeficiencyFilter(Context context, List<DeficiencyListFilter> data, ResultReceiver receiver) {
        this.data = data;
        this.inflater = LayoutInflater.from(context);
        this.receiver = receiver;
    }

	@Override 
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final ViewHolder holder;	
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.deficiency_filter, null);

            holder = new ViewHolder();
            holder.checkBox     = (CheckBox) convertView.findViewById(R.id.FilterListItem_CheckBox);
            holder.title        = (TextView) convertView.findViewById(R.id.FilterListItem_Title);
            // The title is made non-focusable, so it does not take focus inside the row.
            holder.title.setFocusable(false);

            holder.actionIcon   = (ImageView) convertView.findViewById(R.id.action_icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // bound on every call so a recycled row reports its current position
        holder.actionIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle b = new Bundle(); 
                b.putInt("position", pos);
                receiver.send(-1, b);
            }
        });

        // Checkbox state is set from the filter on every bind, so a recycled row never keeps the
        // previous filter's checked state.
        DeficiencyListFilter filter = data.get(pos);
        holder.checkBox.setChecked(filter.getActive());
        holder.title.setText(filter.getName());

        // The icon is shown only for filters with a negative predefined type, so -1 shows it and 0
        // hides it.
        holder.actionIcon.setVisibility(filter.getPredefinedType() >= 0 ? View.GONE : View.VISIBLE);

        return convertView;
    }

	private class ViewHolder {
        protected CheckBox checkBox;
        protected TextView title;
        protected ImageView actionIcon;
    }

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int idx) {
		return data.get(idx);
	}

	@Override
	public long getItemId(int idx) {
		// The item id is the filter's own ID, not its position.
		return data.get(idx).getID();
	}

}
