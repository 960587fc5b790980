/*
 * Lists safety-round projects, one row per project, with a thumbnail, name, a subtitle of
 * unsubmitted rounds and active tasks, and a notice of unsynced rounds and tasks. getView recycles
 * or inflates a row, clears its texts, then hands everything to the static
 * showSafetyRoundProjectItem. That method combines counts stored on the project object with counts
 * from several database queries. Thumbnails come from PictureStorageManager: a cached file is
 * decoded directly; otherwise a placeholder shows while a download starts, with this adapter
 * passed along.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_SafetyRound;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRound;
import dk.brivelia.app.desktop.database.entity.SafetyRoundProject;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.general.view.RoundLevelMarker;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class BaseAdapterSafetyRoundProjects extends BaseAdapter {
    private static final String TAG = "BaseAdapterSafetyRoundProjects";
    private SQLiteDatabase db;
    private final Context context;
    private List<SafetyRoundProject> data;
    private LayoutInflater mInflater;
    private Resources res;
    private PictureStorageManager psm;
    /**
     * Placeholder shown when a project has no picture or its file is not on disk yet; loaded once
     * and shared by all rows.
     */
    private Drawable iconSafetyRoundProject = null;
    public BaseAdapterSafetyRoundProjects(Context context, SQLiteDatabase db, List<SafetyRoundProject> data) {
        super();
        this.context = context;
        this.db = db;
        this.res = context.getResources();
        this.iconSafetyRoundProject = res.getDrawable(R.drawable.shadow_project_160x120_framed);
        this.mInflater = LayoutInflater.from(context);
        this.data = data;
        this.psm = PictureStorageManager.getInstance(context);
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
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final SafetyRoundProjectViewHolder holder;

        if (view == null) {
            view = mInflater.inflate(R.layout.safetyround_project_list_item, null);
            holder = new SafetyRoundProjectViewHolder();
            holder.id = (TextView) view.findViewById(R.id.GeneralListItem_Id);
            holder.title = (TextView) view.findViewById(R.id.GeneralListItem_Title);
            holder.subtitle = (TextView) view.findViewById(R.id.GeneralListItem_Data);
            holder.notification = (TextView) view.findViewById(R.id.notification);
            holder.roundMarkers = (RoundLevelMarker) view.findViewById(R.id.round_level);
            holder.icon = (ImageView) view.findViewById(R.id.GeneralImageThumbnail);
            holder.iconNoBorder = (ImageView) view.findViewById(R.id.GeneralImageThumbnail_NoBorder);
            view.setTag(holder);
        } else {
            holder = (SafetyRoundProjectViewHolder) view.getTag();
        }
        reuseListItem(holder);
        SafetyRoundProject p = data.get(i);
        // The adapter itself is passed as the data-change object handed on to the picture
        // download.
        showSafetyRoundProjectItem(db,psm,context,holder, p, iconSafetyRoundProject, this);
        return view;
    }

    /**
     * Only texts are cleared here. The icon and marker counts need no reset, because
     * showSafetyRoundProjectItem sets them on every call.
     */
    private void reuseListItem(SafetyRoundProjectViewHolder holder) {
        holder.id.setText("");
        holder.title.setText("");
        holder.subtitle.setText("");
        holder.notification.setText("");
    }

    /**
     * Static and given every dependency as a parameter, so it reads no adapter state;
     * dataChangeObject is only forwarded to the download.
     */
    public static void showSafetyRoundProjectItem(SQLiteDatabase db,
                                                  PictureStorageManager psm,
                                                  Context context,
                                                  SafetyRoundProjectViewHolder holder,
                                                  SafetyRoundProject m,
                                                  Drawable iconSafetyRoundProject,
                                                  Object dataChangeObject) {
        Resources res = context.getResources();
        holder.iconNoBorder.setVisibility(View.GONE);
        // A files ID of 0 means no picture, so the placeholder is set without touching storage.
        if(m.getFilesID() != 0) {
            Uri pictureUri = psm.getPictureUri(m.getID().toString(), m.getFilesID(), 23);
            File f = new File(pictureUri.getPath());
            // A cached file is decoded right away. A missing one shows the placeholder and starts
            // a download for the same ID and size code.
            if(f.exists()) {
                Bitmap b = BitmapFactory.decodeFile(pictureUri.getPath());
                holder.icon.setImageBitmap(b);
            } else {
                holder.icon.setImageDrawable(iconSafetyRoundProject);
                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one, such as the UI thread calling getView.
                psm.downloadAndSetPicture(m.getID().toString(), m.getFilesID(), 23, context, new Handler(), holder.icon, dataChangeObject);
            }
        } else {
            holder.icon.setImageDrawable(iconSafetyRoundProject);
        }
        holder.id.setText(m.getID().toString());
        holder.title.setText(m.getName());

        // Starts from the project's stored count of unsubmitted rounds; it is replaced below when
        // local rounds exist.
        int roundsNotSubmittedCount = m.getNumberNotSubmitted();

        List<SafetyRound> roundsData = TB_SafetyRound.getSafetyRoundData(db, m.getID(), true);
        // Get the data from the project
        Integer actionLevelActiveTasks = m.getNumberActiveTasks();
        Integer actionLevelNoneCount = m.getNumberNone();
        Integer actionLevelUncorrectedCount = m.getNumberModerate();
        Integer actionLevelCorrectedCount = m.getNumberDefault();
        Integer actionLevelSevereCount = m.getNumberSevere();

        // When local rounds exist, action-level counts from unsubmitted rounds override the stored
        // counts key by key: 0 sets the default count, 1 none, 2 moderate and 3 severe. A missing
        // key keeps the stored value, so a map {1→4, 3→1} changes only the none and severe counts.
        if(roundsData.size() > 0) {

            List<Integer> roundsIds = SQL.getColumnIntValues(TB_SafetyRound.getSafetyRoundNotSubmittedCursor(db, m.getID(), true), TB_SafetyRound.COL_SERVER_ID);
            HashMap<Integer, Integer> tasksCountByActionLevelMapForUnsubmittedRounds = TB_SafetyRound.getActionLevelMap(db, roundsIds);

            if(tasksCountByActionLevelMapForUnsubmittedRounds.get(0) != null) {
                actionLevelCorrectedCount = tasksCountByActionLevelMapForUnsubmittedRounds.get(0);
            }
            if(tasksCountByActionLevelMapForUnsubmittedRounds.get(1) != null) {
                actionLevelNoneCount = tasksCountByActionLevelMapForUnsubmittedRounds.get(1);
            }
            if(tasksCountByActionLevelMapForUnsubmittedRounds.get(2) != null) {
                actionLevelUncorrectedCount = tasksCountByActionLevelMapForUnsubmittedRounds.get(2);
            }
            if(tasksCountByActionLevelMapForUnsubmittedRounds.get(3) != null) {
                actionLevelSevereCount = tasksCountByActionLevelMapForUnsubmittedRounds.get(3);
            }
            // The unsubmitted count becomes the number of unsubmitted round IDs found locally; for
            // example, a stored 3 with 2 IDs found gives 2.
            if(roundsIds.size() != roundsNotSubmittedCount) {
                roundsNotSubmittedCount = roundsIds.size();
            }
        }

        Integer activeTasksCount = TB_SafetyRoundMeasure.getActiveTasksCount(db, m);
        // Shows the larger of the stored and locally counted active tasks: stored 3 and local 5
        // gives 5, while stored 7 and local 5 keeps 7. Both must be non-null, since the comparison
        // unboxes them.
        actionLevelActiveTasks = (actionLevelActiveTasks <= activeTasksCount)
                ? activeTasksCount
                : actionLevelActiveTasks;


        // Each extra line begins with a newline and is left out when its count is zero, so a
        // project with nothing outstanding shows only m.getSN().
        String notSubmittedLine = (roundsNotSubmittedCount > 0)
                ? "\n" + res.getQuantityString(R.plurals.sr_submitted_count, roundsNotSubmittedCount, roundsNotSubmittedCount)
                : "";
        String activeTasksLine = (actionLevelActiveTasks != null && actionLevelActiveTasks > 0)
                ? "\n" + res.getQuantityString(R.plurals.sr_active_tasks_plural, actionLevelActiveTasks, actionLevelActiveTasks)
                : "";

        holder.subtitle.setText(m.getSN() + notSubmittedLine + activeTasksLine);

        Integer safetyroundsNotSyncedServerCount = TB_SafetyRound.getUnsyncedSafetyRounds(db, m.getID()).size();
        Integer tasksNotSyncedServerCount = TB_SafetyRoundMeasure.getUnsyncedTasksCount(db, m.getID());

        // The rounds line ends with a newline and the tasks line does not. For example, 2 unsynced
        // rounds and 0 tasks give the rounds text with a trailing newline, while 0 and 0 leave the
        // builder empty and the notice hidden.
        StringBuilder sb = new StringBuilder();
        sb
            .append((safetyroundsNotSyncedServerCount == 0)
                ? ""
                : context.getResources().getQuantityString(R.plurals.sr_sr_sync_awaiting, safetyroundsNotSyncedServerCount, safetyroundsNotSyncedServerCount) + "\n")
            .append((tasksNotSyncedServerCount == 0)
                ? ""
                :context.getResources().getQuantityString(R.plurals.sr_tasks_sync_awaiting, tasksNotSyncedServerCount, tasksNotSyncedServerCount));

        holder.notification.setVisibility((sb.length() > 0 ? View.VISIBLE : View.GONE));
        holder.notification.setText(sb.toString());

        // The markers stay hidden, but their counts are still set from the values worked out
        // above.
        holder.roundMarkers.setVisibility(View.GONE);
        holder.roundMarkers.setDefaultCount(actionLevelCorrectedCount);
        holder.roundMarkers.setNoneCount(actionLevelNoneCount);
        holder.roundMarkers.setModerateCount(actionLevelUncorrectedCount);
        holder.roundMarkers.setSevereCount(actionLevelSevereCount);

    }
    // Store references to the view elements using a private viewholder
    public static class SafetyRoundProjectViewHolder {
        TextView id;
        TextView title;
        TextView subtitle;
        TextView notification;
        ImageView icon;
        ImageView iconNoBorder;
        RoundLevelMarker roundMarkers;

    }
}
