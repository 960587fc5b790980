/*
 * Adapts a list of deficiency location rows into list item views, each showing a location title, a
 * deficiency count line and, for workflow lists, an HTML status summary. Counts come from a map
 * keyed by meta option server id, whose values are per-status count arrays. The constructor adds
 * one extra entry under -3 holding the unsynced deficiency count, so the row with id -3 can read
 * it the same way as any other row. Tapping a row's action icon passes its meta option id to the
 * hosting fragment, which must be a DeficiencyDataFragment.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.entity.DeficiencyListLocationAdapter;
import dk.brivelia.app.desktop.fragments.DeficiencyDataFragment;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.LocationHistory;

import java.util.List;

public class BaseAdapterDeficiencyListLocation extends BaseAdapter {
    /**
     * Shared with the caller and changed in place by the constructor; when null, every row shows
     * zero counts.
     */
    private SparseArray<SparseIntArray> summaryStatusCountMap;
    private Context context;
    private List<DeficiencyListLocationAdapter> data;
    private LayoutInflater mInflater;
    private Fragment fragment;
    private Drawable iconDeficiencyLocationList;
    private String deficiencies;
    /**
     * Loaded once in the constructor; its isWorkflow flag decides whether rows fill and show the
     * status summary.
     */
    private DeficiencyList deficiencyList;

    public BaseAdapterDeficiencyListLocation(Context context, SQLiteDatabase dbh, Fragment fragment,
                                             LocationHistory currentLocationHistory, List<DeficiencyListLocationAdapter> data,
                                             SparseArray<SparseIntArray> statusCount, int deficiencyListId,
                                             int deficiencyListLocationPictureId) {
        this.context = context;
        this.data = data;
        this.fragment = fragment;
        iconDeficiencyLocationList = context.getResources().getDrawable(R.drawable.icon_deficiencylist_location);
        mInflater = LayoutInflater.from(context);
        summaryStatusCountMap = statusCount;
        deficiencies = context.getResources().getString(R.string.deflist_deficiencies);
        deficiencyList = (DeficiencyList) new DeficiencyList(dbh).get(deficiencyListId);

        if (summaryStatusCountMap != null) {
            // the entry under -3 holds the count of unsynced deficiencies
            int totalUnSyncedCount = TB_Deficiency.getNumberOfUnsyncedDeficiencies(dbh, deficiencyListId, currentLocationHistory);
            SparseIntArray firstItem = new SparseIntArray();
            // The -3 entry holds only key 1, so getView reads 0 for key 5 and shows the unsynced
            // count with no "x/" prefix.
            firstItem.put(1, totalUnSyncedCount);
            summaryStatusCountMap.put(-3, firstItem);
        }
    }

    // /-------------------- List handler ---------------------------
    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // Row ids are the meta option server ids, so the unsynced row has id -3.
        return data.get(position).getMetaOptionServerID();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are recycled through a ViewHolder kept in the tag, so every row must reset
        // whatever an earlier row may have changed on the same view.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.file_list_item, null);
            holder = new ViewHolder();
            holder.id = (TextView) convertView.findViewById(R.id.GeneralListItem_Id);
            holder.icon = (ImageView) convertView.findViewById(R.id.GeneralListItem_Icon);
            holder.title = (TextView) convertView.findViewById(R.id.GeneralListItem_Title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.GeneralListItem_Data);
            holder.statusSummary = (TextView) convertView.findViewById(R.id.GeneralListItem_StatusSummary);
            holder.metaValueID = (TextView) convertView.findViewById(R.id.GeneralListItem_MetaOptionValue);
            holder.actionIcon = (ImageView) convertView.findViewById(R.id.action_icon);

            // Children are made unfocusable so the list row itself can take focus and item clicks.
            holder.id.setFocusable(false);
            holder.title.setFocusable(false);
            holder.subtitle.setFocusable(false);
            holder.metaValueID.setFocusable(false);
            holder.statusSummary.setFocusable(false);
            holder.icon.setFocusable(false);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DeficiencyListLocationAdapter deficiencyListLocationAdapter = data.get(position);

        final Integer metaOptionServerID = deficiencyListLocationAdapter.getMetaOptionServerID();
        String metaFieldName = deficiencyListLocationAdapter.getMetaFieldName();
        String metaOptionText = deficiencyListLocationAdapter.getMetaOptionText();

        holder.id.setText(String.valueOf(deficiencyListLocationAdapter.getMetaFieldServerID()));
        holder.metaValueID.setText(String.valueOf(metaOptionServerID));

        // A missing or empty field name shows the option text alone, e.g. "Floor: 2" with a field
        // name and "2" without.
        if (metaFieldName != null && metaFieldName.length() > 0) {
            holder.title.setText(metaFieldName + ": " + metaOptionText);
        } else {
            holder.title.setText(metaOptionText);
        }

        // Rows without counts get an empty array, whose get returns 0 for every key.
        SparseIntArray statusCounter = summaryStatusCountMap != null
                ? summaryStatusCountMap.get(metaOptionServerID, new SparseIntArray()) : new SparseIntArray();
        int deficienciesSum;

        // The -3 row totals all values of its entry; every other row shows the count stored under
        // key 7.
        if(deficiencyListLocationAdapter.getMetaOptionServerID() == -3) {
            deficienciesSum = HelperFunc.getValueSum(statusCounter);
        } else {
            deficienciesSum = statusCounter.get(7);
        }

        int approvedSum = statusCounter.get(5);

        StringBuilder sb = new StringBuilder();

        // Example: key 5 = 2 and a total of 5 gives "2/5 " plus the deficiencies label; with key 5
        // = 0 it gives "5 " plus the label.
        if (approvedSum > 0) {
            sb.append(String.valueOf(approvedSum)).append("/");
        }

        sb.append(String.valueOf(deficienciesSum)).append(" " + deficiencies);

        holder.subtitle.setText(sb.toString());

        holder.icon.setImageDrawable(iconDeficiencyLocationList);
        holder.title.setTextColor(context.getResources().getColor(R.color.generic_title_color));
        holder.subtitle.setTextColor(context.getResources().getColor(R.color.default_list_item_text_color));

        // The unsynced row is shown in red, hides the status summary and the action icon, and
        // returns.
        if(deficiencyListLocationAdapter.getMetaOptionServerID() == -3) {
            holder.subtitle.setTextColor(context.getResources().getColor(R.color.red));
            holder.statusSummary.setVisibility(View.GONE);
            holder.actionIcon.setVisibility(View.GONE);
            holder.actionIcon.setOnClickListener(null);
            return convertView;
        }

        // Only workflow lists set the summary text and make it visible.
        if (deficiencyList.isWorkflow()) {
            String statusSummaryText = HelperFunc.getStatusSummaryText(context.getResources(), statusCounter);
            holder.statusSummary.setText(Html.fromHtml(statusSummaryText));
            holder.statusSummary.setVisibility(View.VISIBLE);
        }

        // Made visible again because a recycled view may come from the -3 row, which hid the icon.
        holder.actionIcon.setVisibility(View.VISIBLE);
        // The listener captures this row's id; the cast requires the fragment given to the
        // constructor to be a DeficiencyDataFragment.
        holder.actionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DeficiencyDataFragment) fragment).presentContextAction(metaOptionServerID);
            }
        });
        return convertView;
    }

    /**
     * Caches the row's child views so a recycled view skips the findViewById lookups.
     */
    private class ViewHolder {
        protected TextView id, title, subtitle, metaValueID, statusSummary;
        protected ImageView icon, actionIcon;
    }
}
