/*
 * Builds the task category list for one safety round project. The constructor loads draft,
 * awaiting-for-me and awaiting-for-others measures once from the database, and each row then shows
 * a category title, per-level measure counts and a line for unsynced changes. Which categories
 * appear depends on the access type: admins and registrators see all three, trade owners see the
 * two awaiting categories, and any other access type sees only awaiting-for-others. getItemCount,
 * getItemTitle, getItemStatusMap and getUnsyncedCount each repeat the same position-to-category
 * mapping, so they must be changed together. The lists are read only in the constructor, so
 * showing new data needs a new adapter.
 */
package dk.brivelia.app.desktop.fragments.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.TB_SafetyRoundProject;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;
import dk.brivelia.app.desktop.fragments.SafetyRoundTaskCategoryFragment;
import dk.brivelia.general.view.RoundLevelMarker;

import java.util.HashMap;
import java.util.List;

public class SafetyRoundTaskCategoryViewAdapter extends RecyclerView.Adapter<SafetyRoundTaskCategoryViewAdapter.ViewHolder>{

    /**
     * Row counts per access type: three for admins and registrators, two for trade owners and one
     * for every other access type.
     */
    private static final int ITEMS_COUNT = 3;
    private static final int ITEMS_OBSERVER_COUNT = 1;
    private static final int ITEMS_CONTRACTOR_COUNT = 2;
    /**
     * Category codes whose values match the status arguments 0, 1 and 2 that the constructor
     * passes to getTasks.
     */
    public static final int ADAPTER_TASKS_DRAFT = 0;
    public static final int ADAPTER_TASKS_AWAITING_FOR_ME = 1;
    public static final int ADAPTER_TASKS_AWAITING_FOR_OTHERS = 2;

    private final SafetyRoundTaskCategoryFragment.OnTaskCategoryFragmentInteractionListener mListener;
    private List<SafetyRoundMeasure> waitingForMeMeasures;
    private List<SafetyRoundMeasure> waitingForOthersMeasures;
    private List<SafetyRoundMeasure> draftMeasures;
    private SQLiteDatabase db;
    private Integer accessType;
    private Context context;

    public SafetyRoundTaskCategoryViewAdapter(Context context, SQLiteDatabase db, Integer projectId, Integer accessType, SafetyRoundTaskCategoryFragment.OnTaskCategoryFragmentInteractionListener listener) {
        this.context = context;
        this.db = db;
        this.accessType = accessType;
        mListener = listener;

        // All three lists are loaded whatever the access type, even when fewer categories are
        // shown, because the position methods pick from them later.
        draftMeasures = TB_SafetyRoundMeasure.getTasks(db, projectId, 0, accessType);
        waitingForMeMeasures = TB_SafetyRoundMeasure.getTasks(db, projectId, 1, accessType);
        waitingForOthersMeasures = TB_SafetyRoundMeasure.getTasks(db, projectId, 2, accessType);
    }

    @Override
    public SafetyRoundTaskCategoryViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.safetyround_task_category_list_item, parent, false);
        return new SafetyRoundTaskCategoryViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SafetyRoundTaskCategoryViewAdapter.ViewHolder holder, final int position) {
        // All three lookups use the same position mapping, so for a trade owner position 0 reads
        // the awaiting-for-me list.
        HashMap<Integer, Integer> statusMap = getItemStatusMap(position);
        Integer unsyncedCount = getUnsyncedCount(position);
        final String title = this.getItemTitle(position).toString();

        // The id field shows the row position, not a database id.
        holder.mIdView.setText(String.valueOf(position));
        holder.mTitleView.setText(title);

        holder.mRoundLevelView.doDrawDefault(false);
        // Keys 1, 2 and 3 of the level map feed the none, moderate and severe counts of the
        // marker.
        holder.mRoundLevelView.setNoneCount(statusMap.get(1));
        holder.mRoundLevelView.setModerateCount(statusMap.get(2));
        holder.mRoundLevelView.setSevereCount(statusMap.get(3));

        // The plural text is formatted even when the subtitle is hidden, so a count of 0 gives
        // GONE while the zero-quantity string is still set.
        holder.mSubtitleView.setVisibility(unsyncedCount > 0 ? View.VISIBLE : View.GONE);
        holder.mSubtitleView.setText(context.getResources().getQuantityString(R.plurals.sr_tasks_sync_awaiting, unsyncedCount, unsyncedCount));

        holder.mCategoryHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // The listener gets the display position and title rather than a category
                    // code, so it must map the position the same way as this adapter for the
                    // current access type.
                    mListener.onTaskCategoryFragmentInteraction(position, title);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Example: a trade owner gets 2 rows, at positions 0 and 1, while an access type not named
        // here falls through to the single observer row.
        if (accessType == TB_SafetyRoundProject.ACCESS_TYPE_ADMIN ||
                accessType == TB_SafetyRoundProject.ACCESS_TYPE_REGISTRATOR){
            return ITEMS_COUNT;
        } else if (accessType == TB_SafetyRoundProject.ACCESS_TYPE_TRADE_OWNER) {
            return ITEMS_CONTRACTOR_COUNT;
        }
        return ITEMS_OBSERVER_COUNT;
    }

    /**
     * Titles follow the per-access-type position order and come back as null for a position beyond
     * the rows counted by getItemCount.
     */
    public CharSequence getItemTitle(int position){
        if (accessType == TB_SafetyRoundProject.ACCESS_TYPE_ADMIN ||
                accessType == TB_SafetyRoundProject.ACCESS_TYPE_REGISTRATOR){
            if (position == 0)
                return context.getString(R.string.sr_task_drafts);
            else if (position == 1)
                return context.getString(R.string.sr_task_me);
            else if (position == 2)
                return context.getString(R.string.sr_task_others);
        } else if (accessType == TB_SafetyRoundProject.ACCESS_TYPE_TRADE_OWNER) {
            if (position == 0)
                return context.getString(R.string.sr_task_me);
            else if (position == 1)
                return context.getString(R.string.sr_task_others);
        } else {
            if (position == 0)
                return context.getString(R.string.sr_task_others);
        }
        return null;
    }

    public HashMap<Integer, Integer> getItemStatusMap(int position){
        // Starts as an empty map, so an unmatched position yields an empty map rather than null.
        HashMap<Integer, Integer> statusMap = new HashMap<>();
        if (accessType == TB_SafetyRoundProject.ACCESS_TYPE_ADMIN ||
                accessType == TB_SafetyRoundProject.ACCESS_TYPE_REGISTRATOR){
            if (position == 0)
                statusMap = TB_SafetyRoundMeasure.getMeasuresActionLevelMap(draftMeasures);
            else if (position == 1)
                statusMap = TB_SafetyRoundMeasure.getMeasuresActionLevelMap(waitingForMeMeasures);
            else if (position == 2)
                statusMap = TB_SafetyRoundMeasure.getMeasuresActionLevelMap(waitingForOthersMeasures);
        } else if (accessType == TB_SafetyRoundProject.ACCESS_TYPE_TRADE_OWNER) {
            if (position == 0)
                statusMap = TB_SafetyRoundMeasure.getMeasuresActionLevelMap(waitingForMeMeasures);
            else if (position == 1)
                statusMap = TB_SafetyRoundMeasure.getMeasuresActionLevelMap(waitingForOthersMeasures);
        } else {
            if (position == 0)
                statusMap = TB_SafetyRoundMeasure.getMeasuresActionLevelMap(waitingForOthersMeasures);
        }
        return statusMap;
    }

    public Integer getUnsyncedCount(int position){
        // Stays 0 for an unmatched position, which keeps the subtitle hidden.
        Integer unsyncedCount = 0;
        if (accessType == TB_SafetyRoundProject.ACCESS_TYPE_ADMIN ||
                accessType == TB_SafetyRoundProject.ACCESS_TYPE_REGISTRATOR){
            if (position == 0)
                unsyncedCount = TB_SafetyRoundMeasure.getUnsyncedCount(draftMeasures);
            else if (position == 1)
                unsyncedCount = TB_SafetyRoundMeasure.getUnsyncedCount(waitingForMeMeasures);
            else if (position == 2)
                unsyncedCount = TB_SafetyRoundMeasure.getUnsyncedCount(waitingForOthersMeasures);
        } else if (accessType == TB_SafetyRoundProject.ACCESS_TYPE_TRADE_OWNER) {
            if (position == 0)
                unsyncedCount = TB_SafetyRoundMeasure.getUnsyncedCount(waitingForMeMeasures);
            else if (position == 1)
                unsyncedCount = TB_SafetyRoundMeasure.getUnsyncedCount(waitingForOthersMeasures);
        } else {
            if (position == 0)
                unsyncedCount = TB_SafetyRoundMeasure.getUnsyncedCount(waitingForOthersMeasures);
        }
        return unsyncedCount;
    }

    /**
     * Holds the views of one category row, found once when the layout is inflated so that
     * rebinding does not search the view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final RelativeLayout mCategoryHolder;
        public final TextView mIdView;
        public final TextView mTitleView;
        public final TextView mSubtitleView;
        public final RoundLevelMarker mRoundLevelView;
        public Integer mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mCategoryHolder = (RelativeLayout) view.findViewById(R.id.categoryHolder);
            mIdView = (TextView) view.findViewById(R.id.id);
            mTitleView = (TextView) view.findViewById(R.id.title);
            mSubtitleView = (TextView) view.findViewById(R.id.subtitle);
            mRoundLevelView = (RoundLevelMarker) view.findViewById(R.id.round_level);
        }
    }
}
