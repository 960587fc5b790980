/*
 * Binds each deficiency row of a cursor into a list item that shows its field values, a sync
 * notice, an attachment slider, an optional blueprint shortcut and a deadline colour, and lets the
 * user swipe the item to change its status. The constructor loads the list-wide settings once,
 * such as the location flags, thumbnail size, list entity, deadline field and group and trade
 * names, and every bindView call reads them. bindView also rewrites the shared deficiencyListID
 * field, which the click handlers, openStatusEditActivity and onClick read later. The blueprint
 * icon's listener and DeficiencyListBlueprintShortcutRunnable share the progressDialog field: the
 * listener shows the dialog and the runnable dismisses it on each of its paths.
 */
package dk.brivelia.app.desktop.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import dk.brivelia.app.desktop.DeficiencyStatusChangeActivity;
import dk.brivelia.app.desktop.Deficiency_Activity;
import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.GalleryActivity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.TileViewActivity;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyListField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationContainer;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationPicture;
import dk.brivelia.app.desktop.database.TB_DeficiencyMarker;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.database.entity.DeficiencyListField;
import dk.brivelia.app.desktop.entity.DeficiencyListFieldData;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ProgressDialogFragment;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;
import dk.brivelia.general.view.ImageSlider;
import dk.brivelia.general.view.listeners.SwipeDismissTouchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Cursor adapter for the deficiencies of one list; it also acts as a click listener that opens an
 * attachment described by the clicked view's string tag.
 */
public class CursorAdapterDeficiencyListDeficiency extends CursorAdapter implements View.OnClickListener {

    /**
     * Caches the child views of one row so that bindView can reuse them. newView fills it once and
     * stores it as the view's tag, and bindView reads it back for every recycled row.
     */
    static class ViewHolder {
        TextView id;
        TextView itemType;
        LinearLayout holder;
        LinearLayout imageContainer;
        LinearLayout textContainer;
        ImageSlider slider;
        TextView swipeOutText;
        RelativeLayout container;
    }
    private LayoutInflater mInflater;
    private SQLiteDatabase db;
    private Context mContext;
    private static final String TAG = "CursorAdapterDeficiencyListDeficiency";
    /**
     * Holds no value until the first bindView, which sets it from the bound deficiency.
     * openStatusEditActivity and onClick unbox it, so at least one row must be bound before either
     * runs.
     */
    private Integer deficiencyListID;
    private DesktopApp app;
    private Integer userRole;
    /**
     * Taken from the first value of the location-field pair. When it is false,
     * getBlueprintQuickAccessIcon returns null for every row.
     */
    private Boolean isDrawingFieldEnabled;
    /**
     * Taken from the second value of the pair; when it is false, the blueprint icon is hidden from
     * users whose role value is 2.
     */
    private Boolean isDrawingVisibleForEntrepreneur;
    /**
     * Thumbnail width from resources. It sets the minimum width of each image container and,
     * together with imageHeight, the size of the blueprint icon.
     */
    private int imageWidth;
    private int imageHeight;
    private static final int IMAGE_ELEMENT_MARGIN = 10;
    /**
     * Created on the first blueprint tap and reused for later taps. The blueprint runnable
     * dismisses it whether it launches the viewer, finds no connection or throws.
     */
    private ProgressDialog progressDialog;
    private DeficiencyList deficiencyList;
    private ResultReceiver resultReceiver;
    private Bitmap bmp;
    /**
     * Captured once at construction, so each deadline check compares against the time the adapter
     * was built, not the time each row is bound.
     */
    private Calendar nowCalendar;
    /**
     * Stays null when the list has no field of system type 15, and bindView then skips the
     * deadline colouring.
     */
    private DeficiencyListField deadlineField;
    private FragmentManager fragmentManager;
    /**
     * Base fragment tag for the download spinner; the photo branch of onClick appends a random
     * number to it.
     */
    private static final String DIALOG_ATTACHMENT_DOWNLOAD_TAG = "AttachmentDownload";
    private static final String DIALOG_ATTACHMENT_UNAVAILIABLE_TAG = "AttachmentUnavailiable";
    /**
     * Set only for new capture lists. A refused forward or backward swipe names this field when
     * the target position is -1.
     */
    private String groupName;
    /**
     * Set only for new capture lists; a refused swipe names this field when the target position is
     * negative but not -1.
     */
    private String tradeName;

    /**
     * Loads all list-wide data before any row is bound, so each bindView works only on per-row
     * queries plus these cached values.
     */
    public CursorAdapterDeficiencyListDeficiency(DesktopApp app, Context context, Cursor c, SQLiteDatabase db, FragmentManager fragmentManager, int flags, Integer userRole, Integer deficiencyListID, ResultReceiver receiver) {
        super(context, c, flags);
        this.app = app;
        mInflater = LayoutInflater.from(context);
        this.db = db;
        this.mContext = context;
        this.fragmentManager = fragmentManager;
        this.resultReceiver = receiver;
        this.userRole = userRole;
        // Checks the location field of the given list once; the result's two booleans control
        // whether the blueprint icon can appear and whether role 2 may see it.
        Pair<Boolean, Boolean> isLocationFieldEnablePair = TB_Deficiency.isLocationFieldEnabled(db, deficiencyListID);
        isDrawingFieldEnabled = isLocationFieldEnablePair.first;
        isDrawingVisibleForEntrepreneur = isLocationFieldEnablePair.second;
        Resources res = context.getResources();
        imageWidth = res.getInteger(R.integer.capture_thumbnail_width);
        imageHeight = res.getInteger(R.integer.capture_thumbnail_height);
        // The list entity is loaded once here and used by every row for its capture type, workflow
        // flag and status bundles.
        deficiencyList = (DeficiencyList) new DeficiencyList(db).get(deficiencyListID);
        nowCalendar = Calendar.getInstance(Locale.getDefault());
        // System type 15 marks the list's deadline field; the lookup gives null when the list has
        // no such field.
        Integer deadLineFieldID = TB_DeficiencyListField.getFieldIdBySystemType(db, deficiencyListID, 15);
        if (deadLineFieldID != null) { deadlineField = (DeficiencyListField) new DeficiencyListField(db).get(deadLineFieldID); }
        // Only new capture lists look up these names, each with a fallback label in case the
        // list's field has none.
        if (deficiencyList.isNewCaptureList()) {
            groupName = TB_DeficiencyListField.getFieldName(db, deficiencyListID, 17, "Group");
            tradeName = TB_DeficiencyListField.getFieldName(db, deficiencyListID, 19, "Trade");
        }
    }

    /**
     * Inflates one row and wires its ViewHolder. Passing a null parent means the layout root's own
     * layout parameters are not applied to the returned view.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.photolist_registration_item, null);
        ViewHolder holder = new ViewHolder();
        holder.id = (TextView) view.findViewById(R.id.GeneralListItem_Id);
        holder.itemType = (TextView) view.findViewById(R.id.GeneralListItem_Type);
        holder.container = (RelativeLayout) view.findViewById(R.id.photolist_registration_holder);
        holder.holder = (LinearLayout) view.findViewById(R.id.photolist_container_super_holder);
        holder.imageContainer = (LinearLayout) view.findViewById(R.id.photolist_registration_image_holder);
        // Keeps room for one thumbnail plus the margin; for a 120-pixel thumbnail width the
        // container is at least 130 wide.
        holder.imageContainer.setMinimumWidth(imageWidth + IMAGE_ELEMENT_MARGIN);
        holder.slider = view.findViewById(R.id.image_slider);
        holder.textContainer = (LinearLayout) view.findViewById(R.id.photolist_registration_text_holder);
        holder.swipeOutText = (TextView) view.findViewById(R.id.swipeCenterText);
        view.setTag(holder);
        return view;
    }

    /**
     * Rebuilds a recycled row from scratch. It loads the full deficiency, lists its non-empty
     * field values, adds a sync notice, loads attachments into the slider and adds the blueprint
     * icon. It then colours the row by deadline and either installs the swipe listener or removes
     * it.
     */
    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        final Context _context = context;
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // The cursor must provide the ID, DeficiencyList_ID and SynchronizationStatus columns. The
        // SynchronizationStatus value is later passed to the blueprint runnable as its status.
        final int deficiencyID = cursor.getInt(cursor.getColumnIndex("ID"));
        final int deficiencyListID = cursor.getInt(cursor.getColumnIndex("DeficiencyList_ID"));
        final int synchronizationStatus = cursor.getInt(cursor.getColumnIndex("SynchronizationStatus"));
        // The row's contents come from this freshly loaded entity, not from the cursor columns.
        final Deficiency deficiency = (Deficiency) new Deficiency(db).get(deficiencyID);
        this.deficiencyListID = deficiency.getDeficiencyListID();
        // Only the "edit" key of this bundle is read below, with true as its default when the key
        // is missing.
        final Bundle handlePermissionBundle = BO_DeficiencyList.handleCapturePermissions(db, this.deficiencyListID, deficiencyID, userRole, deficiencyList, deficiency);
        viewHolder.id.setText(String.valueOf(deficiencyID));
        // Both containers are emptied first because a recycled view still holds the children added
        // for its previous row.
        viewHolder.textContainer.removeAllViews();
        viewHolder.imageContainer.removeAllViews();
        List<DeficiencyListFieldData> dataList = TB_Deficiency.getDeficiencyTextRepresentation(context, db, deficiency, deficiencyList, 0, userRole, false, false, false);
        for (DeficiencyListFieldData data : dataList) {
            final DeficiencyListField field = data.getField();
            String label = data.getValue();
            // Values that are null or empty are skipped, so no blank line is added for a field
            // without data.
            if (label == null || label == "" || label.length() < 1) {
                continue;
            }
            View textView;
            // System type 14 is shown with a chat icon reflecting unread posts
            if (field.getSystemType() == 14) {
                textView = (LinearLayout) mInflater.inflate(R.layout.general_icon_title, null);
                TextView message = textView.findViewById(R.id.message);
                ImageView chatIcon = textView.findViewById(R.id.icon);

                message.setText(label);
                // Any positive unread count shows the enabled chat icon; zero or a negative count
                // shows the disabled one.
                if (deficiency.getPostUnreadCounter() > 0) {
                    chatIcon.setBackgroundResource(R.drawable.icon_chat_enabled);
                } else {
                    chatIcon.setBackgroundResource(R.drawable.icon_chat_disabled);
                }
            } else {
                textView = (TextView) mInflater.inflate(R.layout.styled_text_view, null);
                // A field with a colour gets a rounded badge with a 5-pixel radius, a 2-pixel
                // black border and a text colour picked for contrast. Color.parseColor throws
                // IllegalArgumentException for a string it cannot parse.
                if (data.getColor() != null && data.getColor().length() > 0) {
                    GradientDrawable background = new GradientDrawable();
                    background.setColor(Color.parseColor(data.getColor()));
                    background.setCornerRadius(5f);
                    background.setStroke(2, Color.BLACK);
                    ((TextView) textView).setBackground(background);
                    ((TextView) textView).setPadding(5, 5, 5, 5);
                    ((TextView) textView).setTextColor(HelperFunc.getContrastTextColor(data.getColor()));
                }
                ((TextView) textView).setText(label);
            }
            // Each field line wraps its content and leaves an 8-pixel gap below it.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(0, 0, 0, 8);
            textView.setLayoutParams(p);
            viewHolder.textContainer.addView(textView);
        }

        // Status 1 adds no notice. Statuses 0, 2, 3 and 4 set a message, and any other value adds
        // the notice view without setting its text.
        if (deficiency.getSynchronizationStatus() != 1) {
            TextView textView = (TextView) mInflater.inflate(R.layout.styled_text_view_notification, null);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(0, 7, 0, 8);
            textView.setLayoutParams(p);
            switch (deficiency.getSynchronizationStatus()) {
                case 0:
                    // A negative deficiency ID marks a record created locally, so the notice reads
                    // as awaiting a new upload; for example, ID -5 shows the new text while ID 42
                    // shows the modified text.
                    textView.setText(context.getResources().getString(
                            (deficiencyID < 0) ? R.string.sync_awaiting_new : R.string.sync_awaiting_modified));
                    break;
                case 2:
                    textView.setText(context.getResources().getString(R.string.sync_failed_to_sync));
                    break;
                case 4:
                    textView.setText(context.getResources().getString(R.string.sync_failed_to_sync));
                    break;
                case 3:
                    textView.setText(context.getResources().getString(R.string.sync_awaiting_deleted));
                    break;
            }
            viewHolder.textContainer.addView(textView);
        }

        viewHolder.holder.setPadding(15, 8, 15, 15);
        // Attachment rows for this deficiency; the cursor is closed once the loop has read every
        // row.
        final Cursor attachments = TB_DeficiencyFile.getDeficiencyFiles(db, deficiencyID, null, true);
        // The two lists are filled in the same loop. slideImages gains an entry for every
        // attachment row, while imageDrawables gains one only for file types 0 to 3.
        ArrayList<Drawable> imageDrawables = new ArrayList<Drawable>();
        ArrayList<Attachment> slideImages = new ArrayList<Attachment>();
        final PictureStorageManager picMan = PictureStorageManager.getInstance(context);
        while (attachments.moveToNext()) {
            Integer fileID = attachments.getInt(attachments.getColumnIndex("ID"));
            int fileType = attachments.getInt(attachments.getColumnIndex("FileType"));
            int filesID = attachments.getInt(attachments.getColumnIndex("Files_ID"));
            String extension = attachments.getString(attachments.getColumnIndex("FileExtension"));
            // The attachment's URI is built from its file ID as a plain string, not from a file
            // path.
            slideImages.add(new Attachment(Uri.parse(String.valueOf(fileID)), fileType, Attachment.AttachmentType.EXISTING, Attachment.AttachmentState.NONE, filesID, extension));
            switch (fileType) {
                case 0: // PHOTO
                    // Photos are located by their file ID, while videos below are located by their
                    // Files_ID.
                    Uri photoUri = picMan.getPictureUri(String.valueOf(this.deficiencyListID), fileID, 7);
                    File tmpFile = new File(photoUri.getPath());
                    if (!tmpFile.exists()) {
                        // A missing photo starts a download, and the blank placeholder is added
                        // either way so that the slider gets a drawable for it.
                        picMan.downloadPicture(String.valueOf(this.deficiencyListID), fileID, 7, context, new Handler(), null);
                    }
                    imageDrawables.add(context.getResources().getDrawable(R.drawable.thumbnail_large_blank));
                    break;
                case 1: // VIDEO
                    String videoFullFileName = picMan.getFullFileName(String.valueOf(this.deficiencyListID), filesID, 7);
                    File vdoFile = new File(videoFullFileName);
                    if (!vdoFile.exists()) {
                        picMan.downloadPicture(String.valueOf(this.deficiencyListID), filesID, 7, context, new Handler(), null);
                    }
                    imageDrawables.add(context.getResources().getDrawable(R.drawable.icon_video_default));
                    break;
                case 2: // SOUND
                    imageDrawables.add(context.getResources().getDrawable(R.drawable.icon_audio_default));
                    break;
                case 3: // FILE
                    // Generic files get an icon chosen from their extension.
                    imageDrawables.add(context.getResources().getDrawable(Storage.getFileIcon(app.iconExtensionDeficiencyListId, extension)));
                    break;
            }
        }
        attachments.close();
        // The slider is hidden when the row has no drawable to show.
        viewHolder.slider.setVisibility((imageDrawables.size() > 0) ? View.VISIBLE : View.GONE);
        // Clearing first stops a recycled slider from keeping the previous row's images.
        viewHolder.slider.clear();
        viewHolder.slider.add(imageDrawables).addResultReceiver(resultReceiver).setGenericListID(deficiencyID).initialize(db, slideImages, true, 7);
        // Tapping the row opens the detail screen. The list ID is read from the adapter field at
        // tap time, not captured at bind time.
        viewHolder.holder.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent mIntent;
                mIntent = new Intent(context, Deficiency_Activity.class);
                mIntent.putExtra("deficiencyID", deficiencyID);
                mIntent.putExtra("deficiencyListID", CursorAdapterDeficiencyListDeficiency.this.deficiencyListID);
                mIntent.putExtra("app_title", context.getString(R.string.title_registration));
                mIntent.putExtra("orientation", context.getResources().getConfiguration().orientation);
                context.startActivity(mIntent);
            }
        });

        // Returns null when the icon should not show, and then no icon is added and no listener is
        // set.
        ImageView blueprintQuickAccessIcon = getBlueprintQuickAccessIcon(deficiency, context);
        if (blueprintQuickAccessIcon != null) {
            blueprintQuickAccessIcon.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    // The dialog is built from the row's context the first time and reused on
                    // later taps.
                    if (progressDialog == null){
                        progressDialog = new ProgressDialog(_context);
                        progressDialog.setMessage(_context.getResources().getText(R.string.loading_wait));
                    }
                    progressDialog.show();
                    Log.i(TAG, "Launching TileViewActivity");
                    Intent mIntent = new Intent(_context, TileViewActivity.class);
                    mIntent.putExtra("title", _context.getString(R.string.text_drawing_details_title));
                    // run() is called directly, so the lookup and launch happen on the UI thread
                    // during the click.
                    new DeficiencyListBlueprintShortcutRunnable(mIntent, _context, deficiencyID, deficiencyListID, synchronizationStatus).run();
                }
            });
            viewHolder.imageContainer.addView(blueprintQuickAccessIcon);
        }

        if (deadlineField != null) {
            // Gives 0 when the deadline has passed and 1 for a warning; any other value keeps the
            // common background.
            Integer lightsWarning = TB_Deficiency.highlightDeficiency(db, deficiencyList, deficiency, deadlineField, userRole, 0, nowCalendar);
            int color;
            switch (lightsWarning) {
                case 0:
                    color = R.color.deficiency_list_deadline_passed;
                    break;
                case 1:
                    color = R.color.deficiency_list_deadline_warning;
                    break;
                default:
                    color = R.color.common_background;
                    break;
            }

            viewHolder.holder.setBackgroundColor(context.getResources().getColor(color));
        }
        // Each bundle holds a "position" index into its "statuses" list. A negative position means
        // a required value is missing.
        Bundle forwardBundle = (deficiencyList.isNewCaptureList()) ? BO_DeficiencyList.getCaptureStatusBundleNew(mContext, deficiencyList, deficiency, true) : BO_DeficiencyList.getCaptureStatusBundleOld(mContext, userRole, deficiencyList, deficiency, true);
        Bundle backwardBundle = (deficiencyList.isNewCaptureList()) ? BO_DeficiencyList.getCaptureStatusBundleNew(mContext, deficiencyList, deficiency, false) : BO_DeficiencyList.getCaptureStatusBundleOld(mContext, userRole, deficiencyList, deficiency, false);
        // Swiping changes the status only when editing is allowed in a workflow list
        if (!handlePermissionBundle.getBoolean("edit", true) || !deficiencyList.isWorkflow()) {
            // Removing the listener stops a recycled row that used to belong to a workflow list
            // from keeping its swipe behaviour.
            viewHolder.holder.setOnTouchListener(null);
        } else {
            viewHolder.holder.setOnTouchListener(new SwipeDismissTouchListener(viewHolder.holder, null, new SwipeDismissTouchListener.DismissCallbacks() {
                @Override
                public boolean canDismiss(Object token) {
                    return true;
                }
                @Override
                public void onDismiss(View view, Object token, boolean forward) {
                    // Runs when the swipe completes. A negative position shows a toast naming the
                    // group field for -1 and the trade field for other negatives; for example,
                    // position -2 names tradeName and opens nothing.
                    int targetStatus = -1;
                    int targetIndex;
                    if (forward) {
                        targetIndex = forwardBundle.getInt("position");
                    } else {
                        targetIndex = backwardBundle.getInt("position");
                    }
                    if (targetIndex < 0) {
                        String failureMessage = context.getString(R.string.capture_warning_set_value);
                        failureMessage += " " + ((targetIndex == -1) ? groupName : tradeName);
                        Toast.makeText(context, failureMessage, Toast.LENGTH_LONG).show();
                    } else {
                        if (forward) {
                            // A valid position picks the target status from the matching list,
                            // which is then passed to the status edit screen.
                            targetStatus = forwardBundle.getIntegerArrayList("statuses").get(targetIndex);
                        } else {
                            targetStatus = backwardBundle.getIntegerArrayList("statuses").get(targetIndex);
                        }
                        openStatusEditActivity(deficiency, targetStatus);
                    }
                }

                @Override
                public void onForwardMove() {
                    int targetStatus = -1;
                    int targetIndex = forwardBundle.getInt("position");
                    if (targetIndex < 0) {
                        targetIndex = 0;
                    }
                    targetStatus = forwardBundle.getIntegerArrayList("statuses").get(targetIndex);

                    // The status colour fills the container behind the row, and the status text
                    // labels the area the swipe exposes.
                    int color = TB_DeficiencyListField.getStatusColor(mContext, targetStatus);
                    int statusTextID = TB_DeficiencyListField.getStatusText(mContext, targetStatus);
                    String statusText = mContext.getResources().getString(statusTextID);
                    viewHolder.swipeOutText.setText(statusText);
                    viewHolder.container.setBackgroundColor(color);
                }

                @Override
                public void onBackwardMove() {
                    int targetStatus = -1;
                    int targetIndex = backwardBundle.getInt("position");
                    if (targetIndex < 0) {
                        targetIndex = 0;
                    }
                    targetStatus = backwardBundle.getIntegerArrayList("statuses").get(targetIndex);
                    int color = TB_DeficiencyListField.getStatusColor(mContext, targetStatus);
                    int statusTextID = TB_DeficiencyListField.getStatusText(mContext, targetStatus);
                    String statusText = mContext.getResources().getString(statusTextID);
                    viewHolder.swipeOutText.setText(statusText);
                    viewHolder.container.setBackgroundColor(color);
                }
            }));
        }
    }

    /**
     * Packs the user role, list, deficiency, target status and current status into one bundle
     * under "data" and starts the status change screen for a result. mContext must be an Activity
     * for the cast to succeed.
     */
    private synchronized void openStatusEditActivity(Deficiency deficiency, Integer targetStatus) {
        Bundle b = new Bundle();
        b.putInt("userRoleParameter", userRole);
        b.putInt("deficiencyListIDParameter", deficiencyListID);
        b.putInt("deficiencyIDParameter", deficiency.getID());
        b.putInt("statusParameter", targetStatus);
        b.putInt("statusDeficiencyParameter", deficiency.getStatus());

        // Support for cross registration markers values.
        if(deficiencyList.isNewCaptureList()) {
            if(deficiency.getContractorsGroupID() != null) { b.putInt("deficiencyGroupValue", deficiency.getContractorsGroupID()); }
            if(deficiency.getSubContractorsGroupID() != null) {b.putInt("deficiencyTradeValue", deficiency.getSubContractorsGroupID()); }
        }

        Intent mIntent = new Intent(mContext, DeficiencyStatusChangeActivity.class);
        mIntent.putExtra("data", b);
        ((Activity)mContext).startActivityForResult(mIntent, 7);
    }

    /**
     * Returns an icon sized like a thumbnail only when the drawing field is enabled and the
     * deficiency has active markers. Role 2 also needs drawing visibility, and in every other case
     * it returns null.
     */
    private ImageView getBlueprintQuickAccessIcon(Deficiency deficiency, Context context) {
        if (isDrawingFieldEnabled) {
            if (TB_DeficiencyMarker.getActiveMarkers(db, deficiency).size() > 0) {
               ImageView imgView = new ImageView(context);
                if (userRole != null) {
                    // A null role skips this check, so only role 2 can lose the icon here.
                    if (userRole == 2 && !isDrawingVisibleForEntrepreneur) {
                        return null;
                    }
                }
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(imageWidth, imageHeight);
                // The icon's image depends on the deficiency's status.
                int resource = TB_Deficiency.getBlueprintShortcutResource(deficiency.getStatus());
                imgView.setLayoutParams(p);
                imgView.setImageResource(resource);
               return imgView;
            }
        }
        return null;
    }

    /**
     * Returns true when there is no connection, after showing an error dialog, and false when
     * connected. Callers continue only on false.
     */
    public boolean checkServerConnection(Context context) {
        if (!BO_ServerComm.isConnected(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.error).setMessage(R.string.file_unavailable);
            builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.show();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // The tag must be a String of at least five comma-separated parts: deficiency ID, file ID,
        // file type, extension and position. A shorter tag throws an index exception, and a
        // non-numeric part throws NumberFormatException.
        String data = (String) view.getTag();
        String delims = ",";
        String[] split = data.split(delims);
        final Integer deficiencyID = Integer.valueOf(split[0]);
        Integer fileID = Integer.valueOf(split[1]);
        Integer fileType = Integer.valueOf(split[2]);
        String fileExtension = split[3];
        Integer position = Integer.valueOf(split[4]);
        // The gallery intent is built for every type but started only by the photo branch.
        Intent myIntent = new Intent(mContext, GalleryActivity.class);
        myIntent.putExtra("deficiencyID", deficiencyID);
        myIntent.putExtra("deficiencyListID", deficiencyListID);
        myIntent.putExtra("position", position);
        myIntent.putExtra("pictureType", 5);
        // Spinner fragment that the non-photo branches hand to openMediaFile along with the
        // download tag.
        final ProgressDialogFragment pFrag = ProgressDialogFragment.newInstance(ProgressDialogFragment.ProgressDialogFragmentStyle.PROGRESS_FRAGMENT_STYLE_SPINNER);

        // Type 1 opens as video, type 3 by its extension, type 0 goes to the gallery, and every
        // other type, including 2, falls to default and opens as audio.
        switch (fileType) {
            case 1:
                Storage.openMediaFile(mContext, deficiencyListID, fileID, fileExtension, "video/*", pFrag, fragmentManager, DIALOG_ATTACHMENT_DOWNLOAD_TAG);
                break;
            case 3:
                Storage.openMediaFile(mContext, deficiencyListID, fileID, fileExtension, Storage.getMimeType(fileExtension), pFrag, fragmentManager, DIALOG_ATTACHMENT_DOWNLOAD_TAG);
                break;
            default:
                Storage.openMediaFile(mContext, deficiencyListID, fileID, fileExtension, "audio/*", pFrag, fragmentManager, DIALOG_ATTACHMENT_DOWNLOAD_TAG);
                break;
            case 0:
                // Collects this deficiency's type-0 file IDs, which the gallery receives as its
                // "content" array.
                List<String> filesIDs = TB_DeficiencyFile.getFiles(db, deficiencyID, null, true, 0);
                final String[] filesIDArray;
                filesIDArray = new String[filesIDs.size()];
                filesIDs.toArray(filesIDArray);
                myIntent.putExtra("content", filesIDArray);
                if (!pFrag.isAdded()) {
                    // A random suffix gives each spinner its own fragment tag.
                    pFrag.show(fragmentManager, DIALOG_ATTACHMENT_DOWNLOAD_TAG + new Random().nextInt());
                }
                // Loads the pictures and then runs the callback, which closes the spinner and
                // either reports the file missing or opens the gallery.
                BO_DeficiencyList.loadDeficiencyListPictures(mContext, new Handler(), deficiencyListID, filesIDs, null,
                        new SynchronizeFinishRunnable() {
                            @Override
                            public void run() {
                                try {
                                    // Dismissing after the host state has been saved throws
                                    // IllegalStateException; the exception is only printed, and
                                    // the callback goes on.
                                    if (pFrag != null && pFrag.isAdded()) {
                                        pFrag.dismiss();
                                    }
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                                // Status 9: the picture is not available
                                if (status == 9) {
                                    AlertDialogFragment.newInfoInstance(mContext.getString(R.string.error), mContext.getString(R.string.file_unavailable))
                                            .show(fragmentManager, DIALOG_ATTACHMENT_UNAVAILIABLE_TAG);
                                } else {
                                    mContext.startActivity(myIntent);
                                }
                            }
                        }
                ).doExecute();
                break;
        }
    }

    /**
     * Builds the blueprint viewer intent for one deficiency, makes sure the location picture is
     * present and launches the viewer. On every path it dismisses the adapter's shared
     * progressDialog.
     */
    private class DeficiencyListBlueprintShortcutRunnable implements Runnable
    {
        private Intent intent;
        private Context context;
        private int deficiencyID;
        private int deficiencyListID;
        /**
         * Holds the SynchronizationStatus value that bindView passes in for the row.
         */
        private int deficiencyStatus;
        public DeficiencyListBlueprintShortcutRunnable(Intent intent, Context context, int deficiencyID, int deficiencyListID, int deficiencyStatus){
            this.intent = intent;
            this.context = context;
            this.deficiencyID = deficiencyID;
            this.deficiencyListID = deficiencyListID;
            this.deficiencyStatus = deficiencyStatus;
        }

        @Override
        public void run()
        {
            try {
                // The role is read from the adapter when the runnable runs, not when it is
                // created.
                this.intent.putExtra("user_role", userRole);
                this.intent.putExtra("deficiencyID", deficiencyID);
                this.intent.putExtra("deficiencyListID", deficiencyListID);
                this.intent.putExtra("toolbar_mode", 3);
                this.intent.putExtra("orientation", context.getResources().getConfiguration().orientation);

                //Get location container
                int locationContainerID = TB_Deficiency.getLocationContainerID(db, deficiencyID, deficiencyListID);
                ArrayList<Integer> activeDeficiencyMarkers = TB_Deficiency.getLocationContainerDeficiencies(db, locationContainerID);
                // Add current marker if not on the list
                if (deficiencyStatus == 0 || deficiencyStatus == 2) {
                    if (!activeDeficiencyMarkers.contains(deficiencyID)) {
                        activeDeficiencyMarkers.add(deficiencyID);
                    }
                }

                this.intent.putIntegerArrayListExtra("DeficiencyMarkerDefIDs", activeDeficiencyMarkers);
                // The container's first picture row gives the Files_ID. With no row it stays null,
                // and the path below then contains the text "null".
                Cursor cursor = TB_DeficiencyListLocationPicture.getLocationPicture(db, locationContainerID);
                Integer filesID = null;
                if (cursor.moveToFirst()) {
                    filesID = cursor.getInt(cursor.getColumnIndex("Files_ID"));
                }
                cursor.close();
                PictureStorageManager picMan = PictureStorageManager.getInstance(context);
                Integer pictureType = 9;
                Integer sectionID = TB_DeficiencyListLocationContainer.getDeficiencyListLocationContainerSectionID(db, locationContainerID);
                // Expected local path of the downloaded picture; for example, list 12 with
                // Files_ID 345 ends in "DeficiencyList/12/345_zip".
                File file = new File(Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" + deficiencyListID + "/" + String.valueOf(filesID) + "_zip");
                this.intent.putExtra("locationPictureFilesIDParameter", filesID);
                this.intent.putExtra("locationSectionIDParameter", sectionID);

                Uri file_uri = Uri.fromFile(file);
                this.intent.putExtra("photoUri", file_uri.toString());

                // If the file exists, the viewer opens at once. If it is missing and the device is
                // connected, the picture is downloaded first. If it is missing and the device is
                // offline, the error dialog shows and nothing opens.
                if (file.exists()) { // already downloaded
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    context.startActivity(intent);
                } else if (!checkServerConnection(context)) {
                    // The viewer opens only from this download callback, once the download has
                    // finished.
                    picMan.downloadPicture(String.valueOf(deficiencyListID), filesID, pictureType, context, new Handler(),
                            new SynchronizeFinishRunnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                    // The outer runnable's own context and intent are used because
                                    // the callback runs later.
                                    DeficiencyListBlueprintShortcutRunnable.this.context.startActivity(DeficiencyListBlueprintShortcutRunnable.this.intent);
                                }
                            });
                } else {
                    // Offline case: checkServerConnection has already shown the error dialog, so
                    // only the spinner is closed.
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException e) {
                // Each catch prints the error and closes the spinner so that it does not stay on
                // screen after a failed lookup.
                Log.e(TAG, "Couldn`t find placed marker on blueprint");
                e.printStackTrace();
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (IllegalArgumentException f) {
                    f.printStackTrace();
                }
            }
            catch (Resources.NotFoundException e) {
                Log.e(TAG, "Couldn`t find location container id");
                e.printStackTrace();
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (IllegalArgumentException f) {
                    f.printStackTrace();
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
