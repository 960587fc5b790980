/*
 * Shows a list of safety round measures, one row per entry of the list passed to the constructor,
 * with the measure's name, point and trade, a badge for unsynced changes, an action level icon and
 * a highlighted background when the deadline has passed on an unfinished measure. The adapter
 * keeps a reference to that list instead of loading data itself, so getItemCount and the click
 * handler read it at the moment they run. Row clicks go to the fragment's listener with the
 * position and the measure at that position.
 */
package dk.brivelia.app.desktop.fragments.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;
import dk.brivelia.app.desktop.fragments.SafetyRoundTaskListFragment;

import java.util.List;

public class SafetyRoundTaskListViewAdapter extends RecyclerView.Adapter<SafetyRoundTaskListViewAdapter.ViewHolder>{

    private final SafetyRoundTaskListFragment.OnTaskListFragmentInteractionListener mListener;
    private List<SafetyRoundMeasure> measures;
    private SQLiteDatabase db;
    private Context context;

    public SafetyRoundTaskListViewAdapter(Context context, SQLiteDatabase db, List<SafetyRoundMeasure> measureList, SafetyRoundTaskListFragment.OnTaskListFragmentInteractionListener listener) {
        this.context = context;
        this.db = db;
        // The list is kept as given, so later changes to it appear only after the RecyclerView is
        // notified.
        this.measures = measureList;
        mListener = listener;
    }

    @Override
    public SafetyRoundTaskListViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.safetyround_task_list_listitem, parent, false);
        return new SafetyRoundTaskListViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SafetyRoundTaskListViewAdapter.ViewHolder holder, final int position) {

        SafetyRoundMeasure measure = this.measures.get(position);

        // Point name and trade name go on separate lines; the newline is added only before a trade
        // name, so a missing point name makes the text start with an empty line.
        StringBuilder subtitle = new StringBuilder("");
        if (measure.getSafetyRoundMeasurePointName() != null){
            subtitle.append(measure.getSafetyRoundMeasurePointName());
        }
        if (measure.getSafetyRoundMeasureTradeName() != null){
            subtitle.append("\n");
            subtitle.append(measure.getSafetyRoundMeasureTradeName());
        }

        holder.mIdView.setText(String.valueOf(measure.getID()));
        holder.mTitleView.setText(measure.getDn());
        holder.mSubtitleView.setText(subtitle.toString());

        // Sync status 0 hides the badge, 3 shows the modified label and any other nonzero value
        // shows the new label.
        if(measure.getSyncStatus() != 0){
            holder.mNotificationView.setVisibility(View.VISIBLE);
            holder.mNotificationView.setText(measure.getSyncStatus() == 3 ? R.string.sr_task_marked_modified : R.string.sr_task_marked_new);
        } else {
            holder.mNotificationView.setVisibility(View.GONE);
        }

        // Status 6 counts as done, so a done measure past its deadline keeps the white background.
        boolean isDone = measure.getStatus() == 6;
        int rowResource = measure.deadlinePassed() && !isDone ? R.color.deficiency_list_deadline_passed :  android.R.color.white;
        holder.mView.setBackgroundColor(context.getResources().getColor(rowResource));

        // The icon resource is looked up from the action level.
        int actionLevelResource = TB_SafetyRoundMeasure.getActionLevelIcon(context.getResources(), measure.getActionLevel());
        holder.mLevelView.setBackgroundResource(actionLevelResource);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // The position captured at bind time indexes the list again on click, so the
                    // list must not have shifted since the row was bound.
                    mListener.onTaskListFragmentInteraction(position, measures.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count follows the current size of the shared list.
        return measures.size();
    }

    /**
     * Caches the row's views, found once when the layout is inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mTitleView;
        public final TextView mSubtitleView;
        public final TextView mNotificationView;
        public final ImageView mLevelView;
        public Integer mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.GeneralListItem_Id);
            mTitleView = (TextView) view.findViewById(R.id.GeneralListItem_Title);
            mSubtitleView = (TextView) view.findViewById(R.id.GeneralListItem_Data);
            mNotificationView = (TextView) view.findViewById(R.id.GeneralListItem_Notification);
            mLevelView = (ImageView) view.findViewById(R.id.levelIndicatorIcon);
        }
    }
}
