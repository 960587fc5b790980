/*
 * Shows one list row per safety-round measure from the list given to the constructor, in that
 * list's order. getView inflates or recycles a row, clears it in reuseListItem, then fills it in
 * showSafetyRoundMeasureItem. The filled row shows the ID, title, comment, zero-based position, an
 * action-level icon and an awaiting-sync notice. The list is kept as passed, so changes to it
 * appear once notifyDataSetChanged is called.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;

import java.util.List;

public class BaseAdapterSafetyRoundMeasures extends BaseAdapter {
    private static final String TAG = "BaseAdapterSafetyRoundMeasurePoints";
    private SQLiteDatabase db;
    private final Context context;
    private List<SafetyRoundMeasure> measures;
    private LayoutInflater mInflater;
    private Resources res;
    public BaseAdapterSafetyRoundMeasures(Context context, SQLiteDatabase db, List<SafetyRoundMeasure> measures) {
        super();
        this.db = db;
        this.context = context;
        this.res = context.getResources();
        this.mInflater = LayoutInflater.from(this.context);
        this.measures = measures;
    }

    @Override
    public int getCount() {
        return measures.size();
    }

    @Override
    public Object getItem(int i) {
        return measures.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row ID is the position, not the measure's database ID.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;

        // The holder is stored as the view's tag so recycled rows skip findViewById.
        if (view == null) {
            view = mInflater.inflate(R.layout.safetyround_measure_list_listitem, null);
            holder = new ViewHolder();
            holder.id = (TextView) view.findViewById(R.id.GeneralListItem_Id);
            holder.title = (TextView) view.findViewById(R.id.GeneralListItem_Title);
            holder.subtitle = (TextView) view.findViewById(R.id.GeneralListItem_Data);
            holder.notification = (TextView) view.findViewById(R.id.GeneralListItem_Notification);
            holder.position = (TextView) view.findViewById(R.id.measure_point_position);
            holder.hasSubpoints = (TextView) view.findViewById(R.id.measure_point_has_subpoints);
            holder.levelIndicator = (ImageView)view.findViewById(R.id.levelIndicator);
            holder.levelIndicatorIcon = (ImageView)view.findViewById(R.id.levelIndicatorIcon);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        reuseListItem(holder);
        SafetyRoundMeasure m = measures.get(i);
        showSafetyRoundMeasureItem(holder, m, i);
        return view;
    }

    /**
     * Clears texts and resets indicator backgrounds so a recycled row keeps nothing from its
     * previous measure. position is not cleared because showSafetyRoundMeasureItem overwrites it
     * on every bind.
     */
    private void reuseListItem(ViewHolder holder) {
        holder.id.setText("");
        holder.title.setText("");
        holder.subtitle.setText("");
        holder.notification.setText("");
        holder.hasSubpoints.setText("");
        holder.levelIndicator.setBackgroundColor(res.getColor(android.R.color.white));
        holder.levelIndicatorIcon.setBackgroundColor(res.getColor(android.R.color.white));
    }

    private void showSafetyRoundMeasureItem(ViewHolder holder, SafetyRoundMeasure m, int position) {

        // getID must be non-null, since toString is called on it.
        holder.id.setText(m.getID().toString());
        holder.title.setText(m.getDn());
        holder.subtitle.setText(m.getComment());
        // Zero-based, so the first row shows 0.
        holder.position.setText(String.valueOf(position));

        // Show the action level as an icon
        holder.levelIndicator.setVisibility(View.GONE);
        holder.levelIndicatorIcon.setVisibility(View.VISIBLE);
        // The icon resource is chosen from the measure's action level; setting it as background
        // replaces the white reset from reuseListItem.
        int icon = TB_SafetyRoundMeasure.getActionLevelIcon(res, m.getActionLevel());
        holder.levelIndicatorIcon.setBackgroundResource(icon);

        // A null or empty comment hides the subtitle; only a non-empty one shows it.
        if(m.getComment() != null) {
            holder.subtitle.setVisibility((m.getComment().length() > 0) ? View.VISIBLE : View.GONE);
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }

        // Show a notice in the holder.notification textview if this measure
        // still needs to be synced with the server
        if(m.getSyncStatus().intValue() != 0) {
            holder.notification.setVisibility(View.VISIBLE);
            holder.notification.setText(R.string.sr_awaiting_sync);
        } else {
            holder.notification.setVisibility(View.GONE);
        }

    }
    // Store references to the view elements using a private viewholder
    private class ViewHolder {
        TextView id;
        TextView title;
        TextView subtitle;
        TextView notification;
        TextView position;
        TextView hasSubpoints;
        ImageView levelIndicator;
        ImageView levelIndicatorIcon;
    }
}
