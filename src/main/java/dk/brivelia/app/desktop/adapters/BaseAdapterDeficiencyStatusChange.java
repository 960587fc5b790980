/*
 * Builds a four-row status-change form for one deficiency. Row 0 is a status spinner, row 1 the
 * next owner, row 2 a comment field and row 3 an attachment slider, all inflated from one layout
 * in which each row shows only its own widgets. The chosen status, comment and attachments are
 * held in this adapter. Spinner picks go to the ResultReceiver under result code
 * STATUS_COMMENT_TAG, and comment edits go under STATUS_ATTACHMENTS_TAG. Spinner labels come from
 * getCaptureOldData or getCaptureNewData depending on the list style, and onItemSelected reads
 * what those methods leave behind (optionsStatus or statusIndexToValueHash), so the status row
 * must be bound before a selection arrives.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyListField;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyGroup;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;
import dk.brivelia.general.AttachmentCollection;
import dk.brivelia.general.view.ImageSlider;
import dk.brivelia.general.view.SpinnerObserver;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BaseAdapterDeficiencyStatusChange extends BaseAdapter implements AdapterView.OnItemSelectedListener {

    private static final String TAG = "BaseAdapterDeficiencyStatusChange";


    /**
     * Row count; positions 0 to 3 equal the four tag constants, and tags 2 and 3 are also reused
     * as result codes sent to the receiver.
     */
    private static final int STATUS_CHANGE_ADAPTER_ITEMS_COUNT = 4;
    public static final int STATUS_TAG = 0;
    public static final int NEXT_OWNER_TAG = 1;
    public static final int STATUS_COMMENT_TAG = 2;
    public static final int STATUS_ATTACHMENTS_TAG = 3;

    private Context context;
    private SQLiteDatabase db;
    private LayoutInflater inflater;

    private DesktopApp app;
    /**
     * Fixed in the constructor; when false the comment and attachment rows hide both their header
     * and their widget.
     */
    private boolean useExtendedLayout;

    /**
     * Current status value, replaced by each spinner selection and put into every bundle sent to
     * the receiver.
     */
    private Integer status;
    // The status the old-style spinner labels were built from; onItemSelected maps positions by it
    private Integer optionsStatus;
    private Integer userRole;
    /**
     * Never null after construction; the comment watcher overwrites it on each edit.
     */
    private volatile String statusComment;
    private AttachmentCollection statusAttachments;
    private DeficiencyList deficiencyList;
    private Deficiency deficiency;
    private Integer groupID;
    private Integer tradeID;

    private ResultReceiver receiver;

    /**
     * Filled only by getCaptureNewData: the accessible value-to-spinner-index map and its inverse,
     * which onItemSelected uses for new-style lists.
     */
    private SparseIntArray statusValueToIndexHash;
    private SparseIntArray statusIndexToValueHash;

    public Integer getStatus() {
        return status;
    }


    public String getStatusComment() {
        return statusComment;
    }


    public AttachmentCollection getStatusAttachments() {
        return statusAttachments;
    }

    /**
     * The collection is replaced before redrawing, so later comment reports carry the new
     * attachments.
     */
    public void refreshAttachments(View v, AttachmentCollection statusAttachments) {
        this.statusAttachments = statusAttachments;
        refreshGallery(v);
    }

    /**
     * Comment and header share one visibility. Each call with visible true removes the watcher and
     * adds it once, so it is never attached twice; hiding does not remove it.
     */
    public void toggleCommentView(View child, boolean visible) {
        EditText et = (EditText) child.findViewById(R.id.statusComment);
        LinearLayout header = (LinearLayout) child.findViewById(R.id.statusHeaderHolder);

        int vis = View.VISIBLE;
        vis = visible ? vis : View.GONE;
        et.setVisibility(vis);
        et.setEnabled(visible);
        header.setVisibility(vis);

        if (visible) {
            et.removeTextChangedListener(statusCommentWatcher);
            et.addTextChangedListener(statusCommentWatcher);
        }
    }

    /**
     * Uses the same header holder as the comment row, so hiding attachments here also hides that
     * header within the given view.
     */
    public void toggleAttachmentsView(View child, boolean visible) {

        ImageSlider attachmentsView = (ImageSlider) child.findViewById(R.id.statusAttachments);
        LinearLayout header = (LinearLayout) child.findViewById(R.id.statusHeaderHolder);

        int vis = View.VISIBLE;
        vis = visible ? vis : View.GONE;
        attachmentsView.setVisibility(vis);
        header.setVisibility(vis);
    }

    /**
     * clear() runs first so the slider is rebuilt from statusAttachments rather than appended to;
     * a null view is only logged.
     */
    private void refreshGallery(View v) {
        if (v == null) {
            Log.e(TAG, "Failed to refresh gallery");
        } else {
            ((ImageSlider) v.findViewById(R.id.statusAttachments))
                    .clear()
                    .addDefaultStatusDrawables(app, deficiencyList.getID(), statusAttachments)
                    .addResultReceiver(receiver)
                    .initialize(app.getReadableDatabase(), statusAttachments, true, 7);
        }

    }



    /**
     * A null comment becomes empty and null attachments become a new collection, so row binding
     * and the watcher never see null. useExtendedLayout is true when the requested status differs
     * from the deficiency's stored one; for new-style lists it is also true for contractor users
     * unless status is 4. status and deficiency must be non-null, as both are dereferenced here.
     */
    public BaseAdapterDeficiencyStatusChange(DesktopApp app, Context context,
                                             ResultReceiver receiver, Integer status,
                                             String statusComment,
                                             AttachmentCollection statusAttachments,
                                             Integer userRole,
                                             DeficiencyList deficiencyList,
                                             Deficiency deficiency, Integer groupID, Integer tradeID) {
        this.app = app;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.receiver = receiver;
        this.userRole = userRole;
        // Writable handle used by updateNextOwner for its lookups.
        this.db = app.getWriteableDatabase();
        this.status = status;

        this.statusComment = statusComment == null ? "" : statusComment;
        this.statusAttachments = statusAttachments == null ? new AttachmentCollection() : statusAttachments;
        this.deficiencyList = deficiencyList;
        this.deficiency = deficiency;
        this.groupID = groupID;
        this.tradeID = tradeID;
        this.useExtendedLayout = !status.equals(deficiency.getStatus());

        if (deficiencyList.isNewCaptureList()) {
            this.useExtendedLayout |= deficiencyList.isContractorUser() && status.intValue() != 4;
        }

    }

    /**
     * Caches every widget of the shared row layout; each position toggles these instead of using
     * its own layout.
     */
    public static class DeficiencyStatusChangeViewHolder {
        private SpinnerObserver statusView;
        private EditText statusCommentView;
        private ImageSlider statusAttachmentsView;
        private EditText nextOwner;
        private LinearLayout headerHolder;
        private TextView headerText;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // status, next owner, comment, attachments
        return STATUS_CHANGE_ADAPTER_ITEMS_COUNT;
    }

    /**
     * Rows carry no data object; the position itself identifies the row.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        DeficiencyStatusChangeViewHolder holder;
        if (convertView == null) {
            // No parent is passed, so layout parameters on the layout's root element are not
            // applied.
            convertView = this.inflater.inflate(R.layout.deficiency_status_change_item, null);
            holder = new DeficiencyStatusChangeViewHolder();
            holder.statusView = (SpinnerObserver) convertView.findViewById(R.id.status);

            holder.statusCommentView = (EditText) convertView.findViewById(R.id.statusComment);
            holder.statusAttachmentsView = (ImageSlider) convertView.findViewById(R.id.statusAttachments);
            holder.nextOwner = (EditText) convertView.findViewById(R.id.nextOwner);
            holder.headerHolder = (LinearLayout) convertView.findViewById(R.id.statusHeaderHolder);
            holder.headerText = (TextView) convertView.findViewById(R.id.statusHeaderText);

            convertView.setTag(holder);
        } else {
            holder = (DeficiencyStatusChangeViewHolder) convertView.getTag();
        }

        // Runs for new and recycled views alike, so a recycled row is fully reset for its new
        // position.
        reuseWidgetHolder(holder, position);


        return convertView;
    }

    /**
     * Also records optionsStatus for onItemSelected. For userRole 2 the labels depend on status: 0
     * gives one label, 1 gives awaiting and completed, 2 gives completed and rejected, and 3 gives
     * approved. Any other status leaves the list empty. Other roles always get all four labels.
     */
    private Pair<Integer, List<String>> getCaptureOldData(Resources r) {

        List<String> statusTextList = new LinkedList<String>();
        Integer selectedIndex = 0;
        optionsStatus = status;
        if (this.userRole == 2) {
            switch (status) {
                case 0:
                    statusTextList.add(r.getString(R.string.deficiencylist_status_completed_text));
                    break;

                case 1:
                    // Inside case 1 status is 1, so this always yields index 0, the awaiting
                    // label.
                    selectedIndex = status.intValue() == 1 ? 0 : 1;
                    statusTextList.add(r.getString(R.string.deficiencylist_status_awaiting_text));
                    statusTextList.add(r.getString(R.string.deficiencylist_status_completed_text));
                    break;

                case 2:
                    // Inside case 2 status is 2, so this yields index 1, the second label.
                    selectedIndex = status.intValue() == 0 ? 0 : 1;
                    statusTextList.add(r.getString(R.string.deficiencylist_status_completed_text));
                    statusTextList.add(r.getString(R.string.deficiencylist_status_rejected_text));
                    break;

                case 3:
                    selectedIndex = 0;
                    statusTextList.add(r.getString(R.string.deficiencylist_status_approved_text));
                    break;
            }
        } else {
            // Labels are ordered awaiting, completed, rejected, approved. So status 0 selects
            // index 1, status 1 selects index 0, and statuses 2 and 3 select their own index.
            selectedIndex = status.intValue() == 0 ? 1 : (status.intValue() == 1 ? 0 : status.intValue());
            statusTextList.add(r.getString(R.string.deficiencylist_status_awaiting_text));
            statusTextList.add(r.getString(R.string.deficiencylist_status_completed_text));
            statusTextList.add(r.getString(R.string.deficiencylist_status_rejected_text));
            statusTextList.add(r.getString(R.string.deficiencylist_status_approved_text));
        }

        return new Pair<Integer, List<String>>(selectedIndex, statusTextList);
    }

    /**
     * Both maps are rebuilt on each call, and the labels are produced from the accessible
     * value-to-index map.
     */
    private Pair<Integer, List<String>> getCaptureNewData(Resources r) {
        statusValueToIndexHash = TB_Deficiency.getAccessibleStatusList(deficiencyList, deficiency);
        statusIndexToValueHash = new SparseIntArray();

        Integer selectedIndex = 0;
        List<String> statusTextList = TB_DeficiencyListField.getStatusTextList(r, statusValueToIndexHash);

        int size = statusValueToIndexHash.size();
        // Mapping from status index(0..n) -> status value
        for (int i = 0; i < size; i++) {
            Integer statusValue = statusValueToIndexHash.keyAt(i);
            Integer statusIndex = statusValueToIndexHash.valueAt(i);

            // Example: if value 5 maps to index 2, this stores 2 -> 5, so picking position 2 later
            // yields status 5.
            statusIndexToValueHash.put(statusIndex, statusValue);
        }

        // Spinner index of the current status
        selectedIndex = statusValueToIndexHash.get(status);

        return new Pair<Integer, List<String>>(selectedIndex, statusTextList);

    }

    private void reuseWidgetHolder(final DeficiencyStatusChangeViewHolder holder,
                                   int position) {
        Resources r = context.getResources();

        // Views are recycled between rows, so everything is hidden and the header shown first;
        // each case then re-enables only its own widgets.
        holder.statusView.setVisibility(View.GONE);
        holder.statusCommentView.setVisibility(View.GONE);
        holder.statusAttachmentsView.setVisibility(View.GONE);
        holder.nextOwner.setVisibility(View.GONE);
        holder.headerHolder.setVisibility(View.VISIBLE);

        int headingStringId = 0;
        switch (position) {
            case STATUS_TAG:
                holder.statusView.setVisibility(View.VISIBLE);

                Pair<Integer, List<String>> optionData;
                BaseAdapterCustomSpinner adapter;
                if (!deficiencyList.isNewCaptureList()) {
                    optionData = getCaptureOldData(r);
                    adapter = new BaseAdapterCustomSpinner(context, optionData.second);
                } else {
                    optionData = getCaptureNewData(r);
                    // New-style lists also hand the spinner adapter the status list for the
                    // current status and the status hash.
                    adapter = new BaseAdapterCustomSpinner(context, optionData.second,
                            TB_DeficiencyListField.getStatusList(status), TB_DeficiencyListField.getStatusHash());
                }

                holder.statusView.setPrompt(r.getString(R.string.photo_reg_spinner_dialog_promt) + " " + r.getString(R.string.deficiency_statuschange_status));
                holder.statusView.setAdapter(adapter);

                // The adapter itself listens, so every pick lands in onItemSelected.
                holder.statusView.setOnItemSelectedListener(this);

                holder.statusView.setFocusable(true);
                // Applied after the adapter is set; the index refers to the label list just built.
                holder.statusView.setSelection(optionData.first.intValue());

                // Heading string resource
                headingStringId = R.string.deficiency_statuschange_status;
                break;
            case STATUS_COMMENT_TAG:
                if (!useExtendedLayout) {
                    holder.headerHolder.setVisibility(View.GONE);
                    holder.statusCommentView.setVisibility(View.GONE);
                } else {
                    holder.statusCommentView.setVisibility(View.VISIBLE);
                    holder.statusCommentView.setEnabled(useExtendedLayout);
                    // Detaching the watcher before setText keeps the programmatic text from being
                    // reported as a user edit, and re-adding it afterwards leaves exactly one
                    // watcher attached.
                    holder.statusCommentView.removeTextChangedListener(statusCommentWatcher);
                    holder.statusCommentView.setText(useExtendedLayout ? statusComment : "");
                    holder.statusCommentView.addTextChangedListener(statusCommentWatcher);
                }
                headingStringId = R.string.deficiency_statuschange_status_comment;
                break;
            case STATUS_ATTACHMENTS_TAG:
                if (!useExtendedLayout) {
                    holder.headerHolder.setVisibility(View.GONE);
                    holder.statusAttachmentsView.setVisibility(View.GONE);
                } else {
                    holder.statusAttachmentsView.setVisibility(View.VISIBLE);

                    // Render attachments if there are any. If we have no attachments
                    // at this point it is useless to render them.
                    if (statusAttachments.size() > 0 && useExtendedLayout) {
                        holder.statusAttachmentsView
                                .addDefaultStatusDrawables(app, deficiencyList.getID(), statusAttachments)
                                .addResultReceiver(receiver)
                                .initialize(app.getReadableDatabase(), statusAttachments, true, 7);
                    }
                }
                headingStringId = R.string.deficiency_statuschange_status_attachments;
                break;
            case NEXT_OWNER_TAG:
                // The header starts hidden; updateNextOwner shows it again only when a next owner
                // exists.
                holder.headerHolder.setVisibility(View.GONE);
                updateNextOwner(holder.headerHolder, holder.nextOwner);
                headingStringId = R.string.deficiency_statuschange_next_owner;
                break;
        }
        // Set on every row, including rows whose header was hidden above.
        holder.headerText.setText(context.getString(headingStringId).toUpperCase());
    }

    /**
     * Asks BO_DeficiencyList for the next owner's group id from the current status, group and
     * trade. An id above zero is loaded as a DeficiencyGroup and its name shown; zero or less
     * hides both header and field.
     */
    public void updateNextOwner(LinearLayout header, EditText nextOwnerView) {
        Integer nextOwnerId = BO_DeficiencyList.handleNextOwnerHeading(db, deficiencyList,
                deficiency, status, groupID, tradeID);

        if (nextOwnerId > 0) {
            DeficiencyGroup dg = (DeficiencyGroup) new DeficiencyGroup(db).get(nextOwnerId);
            header.setVisibility(View.VISIBLE);
            nextOwnerView.setVisibility(View.VISIBLE);
            nextOwnerView.setText(dg.getName());

        } else {
            header.setVisibility(View.GONE);
            nextOwnerView.setVisibility(View.GONE);
        }
    }

    /**
     * Every edit is stored and reported, so clearing the field clears the comment.
     */
    private final TextWatcher statusCommentWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Triggered as the user changes the content of the comment field.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Stored before the bundle is built, so getStatusComment and the sent bundle agree.
            BaseAdapterDeficiencyStatusChange.this.statusComment = s.toString();

            Bundle bundle = new Bundle();
            bundle.putInt("statusParameter", status);
            bundle.putString("statusCommentParameter", statusComment);
            bundle.putParcelable("statusAttachmentsParameter", statusAttachments);
            bundle.putInt("statusDeficiencyParameter", deficiency.getStatus());
            // Unlike the status-only bundle from onItemSelected, this one carries status, comment,
            // attachments and the deficiency's stored status.
            receiver.send(STATUS_ATTACHMENTS_TAG, bundle);
        }

        public void afterTextChanged(Editable s) {
        }
    };


    /**
     * Maps a spinner position back to a status value in one of three ways. Old-style lists use
     * per-status tables for userRole 2 and a fixed swap of 0 and 1 for other roles; new-style
     * lists use statusIndexToValueHash. Only the new status is then sent.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (!deficiencyList.isNewCaptureList()) {
            // For the old-style deficiencylist, contractors only get a limited set of choices
            if (this.userRole == 2) {
                // Worked example: with labels built for status 2, position 0 gives 0 and position 1
                // gives 2. Labels built for statuses 0 and 3 leave the status unchanged.
                switch (optionsStatus) {
                    case 1:
                        status = getCorrectStatus(new HashMap<Integer, Integer>() {{
                            put(0, 1);
                            put(1, 0);
                        }}, position);
                        break;
                    case 2:
                        status = getCorrectStatus(new HashMap<Integer, Integer>() {{
                            put(0, 0);
                            put(1, 2);
                        }}, position);
                        break;

                }
            } else {
                // Mirrors the label order awaiting, completed, rejected, approved: position 0
                // gives status 1, position 1 gives 0, and positions 2 and 3 keep their number.
                switch (position) {
                    case 0:
                        status = 1;
                        break;
                    case 1:
                        status = 0;
                        break;
                    default:
                        status = position;
                        break;

                }
            }
        } else {
            // For the new-style deficiencylist, map the selected index back to its status value
            status = statusIndexToValueHash.get(position);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("statusParameter", status);
        receiver.send(STATUS_COMMENT_TAG, bundle);


    }

    /**
     * Looks up positions 0 and 1 in the given table; any other position returns -1.
     */
    private int getCorrectStatus(HashMap<Integer, Integer> position_value, Integer position) {
        switch (position) {
            case 0:
                return position_value.get(0);
            case 1:
                return position_value.get(1);
        }
        return -1;
    }

    /**
     * No action; status keeps its last value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


}
