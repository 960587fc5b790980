/*
 * Binds a list of synchronization detail entries to rows that show either a section header or a
 * progress line with a title, status text, status icon, percentage and size. getView recycles rows
 * through a view holder, clears its widgets, then branches on the item type; item rows go through
 * setProgressInfo. setProgressInfo reads the item's status from the shared synchronization state
 * object and picks the texts, the icon and which progress widgets are visible. updateSyncProgress
 * writes new uploaded and total sizes into the matching entry of the same list getView reads, so
 * later binds show them. The module passed in switches several texts between safety round wording
 * and registration wording.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.brivelia.app.desktop.DeficiencyListSynchronizationDetails_Activity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.entity.SynchronizationDetailsItem;
import dk.brivelia.app.desktop.general.ModuleSynchronizationState;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.SynchronizationHelper;
import dk.brivelia.general.view.SynchronizationProgressBar;

import java.util.List;

public class BaseAdapterDeficiencyListSynchronizationDetails extends BaseAdapter {

    /**
     * Held as a double so the size divisions below are done in floating point; 1024*1024 is
     * 1048576 bytes.
     */
    private final static double BYTES_IN_MB = 1024*1024;

    /**
     * Backing list from the caller; getCount, getItem, getItemId and getView read it by position,
     * and updateSyncProgress changes its entries in place by ID.
     */
    private List<SynchronizationDetailsItem> syncItems;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Source of per-item status and of the summary totals; it is consulted on every bind, so a row
     * reflects its state at the moment the row is drawn.
     */
    private ModuleSynchronizationState syncState;
    /**
     * Chooses between safety round texts and registration texts in setProgressInfo.
     */
    private SynchronizationHelper.SynchronizationModule module;
    private SQLiteDatabase db;

    public BaseAdapterDeficiencyListSynchronizationDetails(Context context, SQLiteDatabase db, List<SynchronizationDetailsItem> syncItems,
                                                           SynchronizationHelper.SynchronizationModule module) {
        this.context = context;
        this.db = db;
        this.syncItems = syncItems;
        inflater = LayoutInflater.from(context);
        // The state object is fetched once here with the same database and context and reused for
        // every row.
        syncState = ModuleSynchronizationState.getInstance(db, context);
        this.module = module;
    }

    @Override
    public int getCount() {
        return syncItems.size();
    }

    @Override
    public Object getItem(int i) {
        return syncItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row IDs come from the item's own ID rather than its position in the list.
        return syncItems.get(i).getItemID();
    }


    /**
     * Holds the adapter's lock while binding, so it does not overlap other synchronized methods on
     * this adapter; setProgressInfo and updateSyncProgress are not synchronized.
     */
    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {

        View resultView = convertView;
        SynchronizationDetailsViewHolder holder;

        // When convertView is null a new row is inflated, its widgets are looked up once and
        // stored in a holder set as the view's tag. A recycled row brings its holder back through
        // getTag.
        if (resultView == null) {
            // no reusable view, create new ...
            resultView = inflater.inflate(R.layout.deficiency_list_sync_details_item, null);
            holder = new SynchronizationDetailsViewHolder();
            holder.header = (LinearLayout)resultView.findViewById(R.id.sync_details_header_holder);
            holder.item = (LinearLayout)resultView.findViewById(R.id.sync_details_holder);
            holder.headerTitle = (TextView)resultView.findViewById(R.id.sync_details_header_title);
            holder.itemTitle = (TextView)resultView.findViewById(R.id.sync_details_title);
            holder.itemProgress = (TextView)resultView.findViewById(R.id.sync_details_percent);
            holder.itemSubTitle = (TextView)resultView.findViewById(R.id.sync_details_subtitle);
            holder.itemSubProgress = (TextView)resultView.findViewById(R.id.sync_details_progress);
            holder.itemProgressBar = (SynchronizationProgressBar)resultView.findViewById(R.id.sync_details_progress_bar);
            holder.itemIcon = (ImageView)resultView.findViewById(R.id.sync_details_icon);

            resultView.setTag(holder);
        }
        else {
            holder = (SynchronizationDetailsViewHolder)resultView.getTag();
        }

        // Clearing is needed because a recycled row still shows the previous item's texts,
        // progress and icon, and several branches below set only some of them. For example, the
        // percentage text is written only when both sizes are above zero.
        reuseWidgetHolder(holder);

        SynchronizationDetailsItem item = syncItems.get(position);
        // Each row contains both a header block and an item block; exactly one of them is made
        // visible, depending on the item type.
        switch (item.getItemType())
        {
            case SECTION_HEADER:
                // Summary and definitions headers take their titles from string resources,
                // registrations headers use the deficiency list's own title, and any other section
                // type leaves the title empty.
                String sectionTitle = "";
                holder.header.setVisibility(View.VISIBLE);
                holder.item.setVisibility(View.GONE);
                switch( item.getSectionType()) {
                    case SECTION_SUMMARY: {
                        sectionTitle = context.getResources().getString((R.string.sync_details_summary_title));
                        break;
                    }
                    case SECTION_DEFINITIONS: {
                        sectionTitle = context.getResources().getString(R.string.sync_details_definitions_title);
                        break;
                    }
                    case SECTION_REGISTRATIONS: {
                        sectionTitle = item.getDeficiencyListTitle();
                        break;
                    }
                }
                holder.headerTitle.setText(sectionTitle);
                break;
            case SECTION_ITEM:
                holder.header.setVisibility(View.GONE);
                holder.item.setVisibility(View.VISIBLE);

                setProgressInfo(holder, item);
                break;
        }

        return resultView;
    }

    /**
     * Fills an item row in three passes. The title comes from the section type and module, the
     * status text and icon from the shared state's status for the item's ID, and the percentage
     * and size text from either the summary totals or the item's own sizes.
     */
    public void setProgressInfo(SynchronizationDetailsViewHolder holder, SynchronizationDetailsItem item)
    {
        int progressIconID = 0;
        String title = "";
        String subTitle = "";

        switch (item.getSectionType()) {
            case SECTION_SUMMARY: {
                int stringID;
                // Safety round summaries are labelled as inspections; every other module uses the
                // registrations title.
                if (module == SynchronizationHelper.SynchronizationModule.SAFETY_ROUND) {
                    stringID = R.string.sync_details_sr_inspections;
                } else {
                    stringID = R.string.sync_details_registrations_title;
                }
                title = context.getResources().getString(stringID);
                break;
            }
            case SECTION_DEFINITIONS: {
                title = context.getResources().getString(R.string.sync_details_definitions_title);
                break;
            }
            case SECTION_INITIALIZATION: {
                title = context.getResources().getString(R.string.sync_details_definitions_initialization);
                break;
            }

            case SECTION_REGISTRATIONS: {
                // Safety round rows use the task title when one is set and fall back to a generic
                // inspection text when it is null.
                if (module == SynchronizationHelper.SynchronizationModule.SAFETY_ROUND) {
                    title = item.getTaskTitle()!=null ? item.getTaskTitle() :
                                      context.getResources().getString(R.string.sync_details_sr_inspection);
                } else {
                    // Rows in other modules are numbered; for example, item number 7 gives "#7 - "
                    // followed by the resource text.
                    title = "#" + item.getItemNumber() + " - " +context.getResources().getString(R.string.sync_details_registration_title);
                }
                break;
            }
        }


        holder.itemTitle.setText(title);

        // Progress widgets are shown first and then hidden by the branches below, so a detail-row
        // status without a hiding case keeps them visible.
        setVisibilityForProgressWidgets(holder, View.VISIBLE);

        ModuleSynchronizationState.SynchronizationStatus status = syncState.getStatus(item.getItemID());

        if (item.getSectionType() == DeficiencyListSynchronizationDetails_Activity.SectionType.SECTION_SUMMARY) {
            // Summary rows hide the progress widgets for every status except
            // SYNCHRONIZATION_IN_PROGRESS_TOTAL, which shows them again.
            setVisibilityForProgressWidgets(holder, View.GONE);
            switch (status) {
                case SYNCHRONIZATION_FAILED: {
                    subTitle = context.getResources().getString((module == SynchronizationHelper.SynchronizationModule.SAFETY_ROUND) ? R.string.sync_summary_sr_fail : R.string.sync_summary_reg_fail);
                    progressIconID = R.drawable.reg_status_failed;
                    break;
                }
                case SYNCHRONIZATION_PARTLY_SUCCEEDED: {
                    subTitle = context.getResources().getString(R.string.sync_summary_reg_fail);
                    progressIconID = R.drawable.reg_status_warning;
                    break;
                }
                case SYNCHRONIZATION_SUMMARY_DEF_FAILED:
                case SYNCHRONIZATION_SUMMARY_INIT_FAILED: {
                    subTitle = context.getResources().getString((module == SynchronizationHelper.SynchronizationModule.SAFETY_ROUND) ? R.string.sync_summary_sr_fail : R.string.sync_summary_def_fail);
                    progressIconID = R.drawable.reg_status_failed;
                    break;
                }
                case SYNCHRONIZATION_PARTLY_SUCCEEDED_INIT_FAILED: {
                    subTitle = context.getResources().getString(R.string.sync_summary_def_fail)
                            + " " + context.getResources().getString(R.string.sync_summary_reg_fail);
                    progressIconID = R.drawable.reg_status_warning;
                    break;
                }
                case SYNCHRONIZATION_SUCCEEDED: {
                    subTitle = context.getResources().getString((module == SynchronizationHelper.SynchronizationModule.SAFETY_ROUND) ? R.string.sync_summary_sr_ok : R.string.sync_summary_ok);
                    progressIconID = R.drawable.reg_status_succeeded;
                    break;
                }
                case SYNCHRONIZATION_CANCELED: {
                    subTitle = context.getResources().getString((module == SynchronizationHelper.SynchronizationModule.SAFETY_ROUND) ? R.string.sync_summary_sr_cancel : R.string.sync_summary_def_fail);
                    progressIconID = R.drawable.reg_status_cancelled;
                    break;
                }
                case SYNCHRONIZATION_IN_PROGRESS_TOTAL: {
                    // The pair's first and second values fill the two placeholders of the upload
                    // text in that order.
                    Pair<Integer, Integer> progressValues = syncState.getTotalSyncProgressValues();
                    subTitle = String.format(context.getResources().getString(R.string.sync_details_upload_all), progressValues.first, progressValues.second);
                    progressIconID = R.drawable.reg_status_running;
                    setVisibilityForProgressWidgets(holder, View.VISIBLE);
                    break;
                }
            }

        }
        else {
            // For non-summary rows, the waiting and running states keep the progress widgets
            // shown, while the failed, succeeded and cancelled states hide them.
            switch (status) {
                case SYNCHRONIZATION_AWAITING: {
                    subTitle = context.getResources().getString(R.string.sync_details_waiting);
                    progressIconID = R.drawable.reg_status_waiting;
                    break;
                }
                case SYNCHRONIZATION_IN_PROGRESS: {
                    subTitle = context.getResources().getString(R.string.sync_details_uploading);
                    progressIconID = R.drawable.reg_status_running;
                    break;
                }
                case SYNCHRONIZATION_FAILED: {
                    // The failure text depends on the row's section; sections not listed here keep
                    // an empty subtitle.
                    switch (item.getSectionType()) {
                        case SECTION_DEFINITIONS: {
                            subTitle = context.getResources().getString(R.string.sync_definitions_fail_def_text);
                            break;
                        }

                        case SECTION_INITIALIZATION: {
                            subTitle = context.getResources().getString(R.string.sync_initialization_fail_sum_text);
                            break;
                        }

                        case SECTION_REGISTRATIONS: {
                            subTitle = context.getResources().getString(R.string.sync_details_failed);
                            break;
                        }
                    }
                    setVisibilityForProgressWidgets(holder, View.GONE);
                    progressIconID = R.drawable.reg_status_failed;
                    break;
                }
                case SYNCHRONIZATION_SUCCEEDED: {
                    subTitle = context.getResources().getString(R.string.sync_details_succeeded);
                    setVisibilityForProgressWidgets(holder, View.GONE);
                    progressIconID = R.drawable.reg_status_succeeded;
                    break;
                }
                case SYNCHRONIZATION_CANCELED: {
                    subTitle = context.getResources().getString(R.string.sync_details_cancelled);
                    setVisibilityForProgressWidgets(holder, View.GONE);
                    progressIconID = R.drawable.reg_status_cancelled;
                    break;
                }
            }
        }


        holder.itemSubTitle.setText(subTitle);

        // The icon id comes from whichever status case matched above.
        Drawable progressIcon = context.getResources().getDrawable(progressIconID);

        HelperFunc.setBackground(holder.itemIcon, progressIcon);

        long uploadedSize = 0;
        long totalSize = 0;

        // Summary rows measure against totals from the shared state, and initialization and
        // registration rows against their own sizes. Definitions rows hide the bar and keep both
        // sizes at 0, so the block below is skipped for them.
        switch (item.getSectionType()) {
            case SECTION_SUMMARY: {
                uploadedSize = syncState.getTotalUploadedSize();
                totalSize = syncState.getTotalEstimatedSize();
                break;
            }
            case SECTION_DEFINITIONS: {
                holder.itemProgressBar.setVisibility(View.GONE);
                break;
            }
            case SECTION_INITIALIZATION:
            case SECTION_REGISTRATIONS: {
                uploadedSize = item.getUploadedSize();
                totalSize = item.getTotalSize();
                break;
            }
        }

        // With a total of 0 nothing is written, and the percentage, bar and size text keep the
        // values cleared by reuseWidgetHolder.
        if (totalSize > 0) {

            double dUploadedSize = (double)uploadedSize;
            double dUploadedSizeMB = dUploadedSize / BYTES_IN_MB;

            double dTotalSize = (double)totalSize;
            double dTotalSizeMB = dTotalSize / BYTES_IN_MB;

            if (dUploadedSizeMB > 0 && dTotalSizeMB > 0) {
                // Both sides are in MB, so the ratio equals the byte ratio: 3145728 of 4194304
                // bytes gives 3.0 / 4.0 = 0.75, and times 100 that is 75. The cast truncates, so
                // 0.999 shows 99, and results above 100 are capped.
                int percent = (int)((dUploadedSizeMB / dTotalSizeMB) * 100);
                if (percent > 100) {
                    percent = 100;
                }
                holder.itemProgress.setText(String.valueOf(percent) + "%");
                holder.itemProgressBar.setProgress(percent);
            }

            String progressText;
            // Uploaded bytes are capped at the total, so formatSize never receives an uploaded
            // value above the total.
            if (uploadedSize > totalSize) {
                uploadedSize = totalSize;
            }

            progressText = HelperFunc.formatSize(uploadedSize, totalSize);

            holder.itemSubProgress.setText(progressText);
        }

    }

    /**
     * Searches only item entries, skipping headers, for the first one whose ID equals itemID,
     * stores the new sizes on it and returns it; it returns null when none matches. Rows show the
     * new values only when getView runs for them again.
     */
    public SynchronizationDetailsItem updateSyncProgress(int itemID, Long uploadedSize, Long totalSize)
    {
        for (SynchronizationDetailsItem syncItem : syncItems) {
			if (syncItem.getItemType() == DeficiencyListSynchronizationDetails_Activity.ItemType.SECTION_ITEM) {
				if (syncItem.getItemID() == itemID) {
                    syncItem.setTotalSize(totalSize);
                    syncItem.setUploadedSize(uploadedSize);
                    return syncItem;
                }
            }
        }

        return null;
    }


    /**
     * Toggles the bar, the percentage text and the size text together, so these three always share
     * one visibility.
     */
    private void setVisibilityForProgressWidgets(SynchronizationDetailsViewHolder holder, int visibility) {
        holder.itemProgressBar.setVisibility(visibility);
        holder.itemProgress.setVisibility(visibility);
        holder.itemSubProgress.setVisibility(visibility);
    }

    /**
     * Resets every text to empty, the bar to 0 and the icon to the waiting drawable before a row
     * is bound.
     */
    private void reuseWidgetHolder(SynchronizationDetailsViewHolder holder) {
        holder.headerTitle.setText("");
        holder.itemTitle.setText("");
        holder.itemProgress.setText("");
        holder.itemSubTitle.setText("");
        holder.itemSubProgress.setText("");
        holder.itemProgressBar.setProgress(0);
        holder.itemIcon.setBackgroundResource(R.drawable.reg_status_waiting);
    }

    /**
     * Holds a row's looked-up widgets and is kept as the row view's tag, so recycled rows skip
     * findViewById.
     */
    public static class SynchronizationDetailsViewHolder {
        private LinearLayout header;
        private LinearLayout item;
        private TextView headerTitle;
        private TextView itemTitle;
        private TextView itemProgress;
        private TextView itemSubTitle;
        private TextView itemSubProgress;
        private SynchronizationProgressBar itemProgressBar;
        private ImageView itemIcon;
    }
}
