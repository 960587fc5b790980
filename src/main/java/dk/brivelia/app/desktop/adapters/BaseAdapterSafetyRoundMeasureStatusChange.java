/*
 * Backs a two-row status-change form for one safety-round measure. Row 0 is a spinner of
 * selectable statuses, and row 1 is a comment field shown only when the starting status differs
 * from the measure's stored status. The constructor loads the status list once and indexes it by
 * status ID, so getView can preselect the current status. User input flows out through the shared
 * ResultReceiver: a spinner pick updates status and sends code 2, and each comment edit updates
 * statusComment and sends code 3. The toggle and refresh methods act on an already inflated row
 * passed in by the caller, and the getters expose the latest choices.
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
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.Entity;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRoundProject;
import dk.brivelia.app.desktop.entity.SpinnerEntity;
import dk.brivelia.general.AttachmentCollection;
import dk.brivelia.general.view.ImageSlider;
import dk.brivelia.general.view.SpinnerObserver;

import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own spinner listener, so picks made in row 0 arrive in onItemSelected below.
 */
public class BaseAdapterSafetyRoundMeasureStatusChange extends BaseAdapter implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "BaseAdapterSafetyRoundMeasureStatusChange";

    private DesktopApp app;
    private Context context;
    private LayoutInflater inflater;
    private SQLiteDatabase db;
    private ResultReceiver receiver;
        
    /**
     * Currently chosen status ID; it starts as the constructor's value and is replaced on each
     * spinner selection.
     */
    private Integer status;
    private AttachmentCollection statusAttachments;
    private volatile String statusComment;
    private Integer userRole;
    /**
     * True when the starting status differs from the measure's stored status. It is computed once
     * in the constructor and decides whether row 1 shows the comment field.
     */
    private boolean useExtendedLayout;
    private SafetyRoundProject project;
    private SafetyRoundMeasure measure;

    private List<Entity> statusList;
    /**
     * Maps a status ID to its index in statusList. For example, IDs [10, 20, 30] give {10→0, 20→1,
     * 30→2}, so status 20 preselects spinner position 1.
     */
    private HashMap<Integer, Integer> statusHash;
    /**
     * getCount returns this, so list views ask getView only for positions STATUS_TAG and
     * STATUS_COMMENT_TAG.
     */
    private static final int STATUS_CHANGE_ADAPTER_ITEMS_COUNT = 2;

    public static final int STATUS_TAG = 0;
    public static final int STATUS_COMMENT_TAG = 1;
    public static final int STATUS_ATTACHMENTS_TAG = 2;
    /**
     * Builds the list of statuses selectable in the spinner, based on the user role
     * and the current state of the measure.
     */
    private List<Entity> getStatusData(Resources res) {
        return TB_SafetyRoundMeasure.getStatusList(db, context.getResources(),
                project, measure, userRole, false);
    }
    public Integer getStatus() { return status; }
    public String getStatusComment() { return statusComment; }
    public AttachmentCollection getStatusAttachments() { return statusAttachments; }

    /**
     * Replaces the held collection before rebuilding the slider, so the gallery and later code-3
     * bundles both use the new attachments.
     */
    public void refreshAttachments(View view, AttachmentCollection statusAttachments) {
        this.statusAttachments = statusAttachments;
        refreshGallery(view);
    }

    /**
     * The watcher is always removed first and re-added only when the field is shown. This keeps it
     * from being registered twice, and a hidden field sends no code-3 updates.
     */
    public void toggleCommentView(View view, boolean showComment) {
        EditText statusCommentView = (EditText) view.findViewById(R.id.statusComment);
        LinearLayout statusHeaderHolder = (LinearLayout) view.findViewById(R.id.statusHeaderHolder);
        statusCommentView.setVisibility(showComment ? View.VISIBLE : View.GONE);
        statusCommentView.setEnabled(showComment);
        statusHeaderHolder.setVisibility(showComment ? View.VISIBLE : View.GONE);
        statusCommentView.removeTextChangedListener(statusCommentWatcher);
        if(showComment) statusCommentView.addTextChangedListener(statusCommentWatcher);
    }

    /**
     * Only changes visibility; the slider's contents come from refreshGallery.
     */
    public void toggleAttachmentsView(View view, boolean showAttachments) {
        ImageSlider statusAttachmentsView = (ImageSlider) view.findViewById(R.id.statusAttachments);
        LinearLayout statusHeaderHolder = (LinearLayout) view.findViewById(R.id.statusHeaderHolder);
        statusAttachmentsView.setVisibility(showAttachments ? View.VISIBLE : View.GONE);
        statusHeaderHolder.setVisibility(showAttachments ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the slider from scratch: clear it, add the project's default status drawables,
     * attach the receiver, then initialize it with statusAttachments and editing enabled. A null
     * view is only logged.
     */
    private void refreshGallery(View view) {
        if(view != null) {
            // Setup the attachmentpicker
            ImageSlider statusAttachmentsView = (ImageSlider) view.findViewById(R.id.statusAttachments);
            statusAttachmentsView
                    .clear()
                    .addDefaultStatusDrawables(app, project.getID(), statusAttachments)
                    .addResultReceiver(receiver)
                    .initialize(app.getReadableDatabase(),
                            statusAttachments,
                            true, // allow adding/removing of items
                            7);
        } else {
            Log.e(TAG,"Failed to refresh gallery");
        }
    }

    /**
     * Creates a statusadapter that gives the correct statuses to choose from
     * with regards to user and deficiency state
     * @param status with current status of the deficiency
     */
    public BaseAdapterSafetyRoundMeasureStatusChange(DesktopApp app, Context context,
                                                     ResultReceiver receiver,
                                                     Integer status, String statusComment,
                                                     AttachmentCollection statusAttachments,
                                                     Integer userRole, SafetyRoundProject Project,
                                                     SafetyRoundMeasure measure) {
        // status and measure must be non-null, because status.equals(measure.getStatus()) is
        // called directly. A null comment becomes an empty string and null attachments become an
        // empty collection, so both start out non-null.
        this.app = app;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.receiver = receiver;
        this.userRole = userRole;
        this.db = app.getWriteableDatabase();
        this.status = status;
        this.statusComment = (statusComment == null ? "" : statusComment);
        this.statusAttachments = statusAttachments == null ? new AttachmentCollection() : statusAttachments;
        this.project = Project;
        this.measure = measure;
        this.useExtendedLayout = !status.equals(measure.getStatus());
        // The list is filtered with the project's access type passed as the role argument.
        statusList = TB_SafetyRoundMeasure.getStatusList(db, context.getResources(),
                project, measure, project.getAccessType().intValue(), false);

        statusHash = new HashMap();
        for(Entity e : statusList) {
            // Every entry must be a SpinnerEntity or the cast throws. With duplicate IDs, indexOf
            // returns the first match, so the later entry maps to that same index.
            SpinnerEntity s  = (SpinnerEntity) e;
            statusHash.put(s.getID(), statusList.indexOf(s));
        }
    }

    @Override
    public int getCount() {
        return STATUS_CHANGE_ADAPTER_ITEMS_COUNT;
    }

    @Override
    public Object getItem(int i) {
        // Items carry no data of their own; the position serves as both item and ID.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MeasureStatusChangeViewHolder holder;

        // Inflates only when no recycled row is offered. The holder stored as the tag spares
        // repeated findViewById calls on reuse.
        if(convertView == null ) {

            convertView = inflater.inflate(R.layout.deficiency_status_change_item, null);
            holder = new MeasureStatusChangeViewHolder();

            holder.statusView = (SpinnerObserver) convertView.findViewById(R.id.status);
            holder.statusCommentView = (EditText) convertView.findViewById(R.id.statusComment);
            holder.statusAttachmentsView = (ImageSlider) convertView.findViewById(R.id.statusAttachments);
            holder.nextOwner = (EditText) convertView.findViewById(R.id.nextOwner);
            holder.headerHolder = (LinearLayout) convertView.findViewById(R.id.statusHeaderHolder);
            holder.headerText = (TextView) convertView.findViewById(R.id.statusHeaderText);

            convertView.setTag(holder);
        }else{
            holder = (MeasureStatusChangeViewHolder) convertView.getTag();
        }
        // Runs for new and recycled rows alike, because a recycled row may still show the other
        // position's widgets.
        reuseWidgetHolder(holder, position);

        return convertView;
    }

    private void reuseWidgetHolder(MeasureStatusChangeViewHolder holder, int position) {
        // Every widget starts hidden and the header visible; the switch then reveals only what the
        // position needs. nextOwner and the attachment slider stay hidden here, and
        // toggleAttachmentsView can show the slider later.
        holder.statusView.setVisibility(View.GONE);
        holder.statusCommentView.setVisibility(View.GONE);
        holder.statusAttachmentsView.setVisibility(View.GONE);
        holder.nextOwner.setVisibility(View.GONE);
        holder.headerHolder.setVisibility(View.VISIBLE);

        Resources res = context.getResources();

        int headerTextId = 0;
        switch(position) {
            case STATUS_TAG:
                // Create a status spinner with the statuses in statusList and select the current status
                holder.statusView.setVisibility(View.VISIBLE);
                // A new spinner adapter is built on every bind from the cached statusList.
                BaseAdapterSafetyRoundMeasureSpinner spinnerAdapter = new BaseAdapterSafetyRoundMeasureSpinner(db,context, BaseAdapterSafetyRoundMeasureSpinner.SpinnerType.STATUS, statusList);
                // status must be an ID present in statusList; otherwise get returns null and
                // intValue throws.
                int selectionPosition = statusHash.get(status).intValue();
                holder.statusView.setPrompt(res.getString(R.string.photo_reg_spinner_dialog_promt) +
                        " " + res.getString(R.string.deficiency_statuschange_status));
                holder.statusView.setAdapter(spinnerAdapter);
                holder.statusView.setOnItemSelectedListener(this);
                holder.statusView.setFocusable(true);
                holder.statusView.setSelection(selectionPosition);
                headerTextId = R.string.deficiency_statuschange_status;
                break;
            case STATUS_COMMENT_TAG:
                // Without a status change the whole row collapses, header included.
                if (!useExtendedLayout) {
                    holder.headerHolder.setVisibility(View.GONE);
                    holder.statusCommentView.setVisibility(View.GONE);
                } else {
                    holder.statusCommentView.setVisibility(View.VISIBLE);
                    holder.statusCommentView.setEnabled(useExtendedLayout);
                    // The watcher is detached around setText so that filling in the held comment
                    // sends no code-3 update. Re-adding it afterwards also keeps a recycled field
                    // from holding it twice.
                    holder.statusCommentView.removeTextChangedListener(statusCommentWatcher);
                    holder.statusCommentView.setText((useExtendedLayout) ? statusComment : "");
                    holder.statusCommentView.addTextChangedListener(statusCommentWatcher);
                }
                headerTextId = R.string.deficiency_statuschange_status_comment;

                break;
        }
        // getCount limits positions to 0 and 1, and both cases set headerTextId before this
        // lookup.
        holder.headerText.setText(context.getString(headerTextId));
    }

    /**
     * Class to hold referenced members to the listitem.
     */
    public static class MeasureStatusChangeViewHolder {
        private SpinnerObserver statusView;
        private EditText statusCommentView;
        private EditText nextOwner;
        private ImageSlider statusAttachmentsView;
        private LinearLayout headerHolder;
        private TextView headerText;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // position indexes statusList because the spinner adapter was built from that same list.
        status = ((SpinnerEntity)statusList.get(position )).getID();
        Bundle b = new Bundle();
        b.putInt("statusParameter", status);
        // Code 2 carries only the new status, which lets the receiver tell it apart from code-3
        // comment updates.
        receiver.send(2, b);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Looks up the map entry for action level 0 or 1; any other level gives -1.
     */
    private int getCorrectStatus(HashMap<Integer, Integer> actionLevelMap, Integer actionLevel) {
        int result = -1;
        switch(actionLevel) {
            // A level 0 or 1 that is missing from the map gives null, and unboxing it into result
            // then throws.
            case 0: result = actionLevelMap.get(0);
                break;
            case 1: result = actionLevelMap.get(1);
                break;
        }
        return result;
    }
    
    /**
     * Reports every edit with code 3. The bundle holds the current status, comment,
     * attachments and the measure's stored status.
     */
    private final TextWatcher statusCommentWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Clearing the field reports the empty comment too.
            statusComment = charSequence.toString();
            Bundle b = new Bundle();
            b.putInt("statusParameter", status);
            b.putString("statusCommentParameter", statusComment);
            b.putParcelable("statusAttachmentsParameter",statusAttachments);
            // The measure's stored status travels alongside statusParameter, so the receiver can
            // compare the chosen status with the saved one.
            b.putInt("statusDeficiencyParameter", measure.getStatus());
            receiver.send(3, b);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

}
