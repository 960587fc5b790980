/*
 * A process-wide singleton that opens deficiency-status attachments. Callers first set it up with
 * initialize, and optionally addResultReceiver, then call manageAttachmentIntent for each tap.
 * Each call records the row position and whether editing is allowed, then sends photos and other
 * files down separate paths. Photos are downloaded if not present locally and then open in a
 * gallery or capture activity. Other files get a context dialog in edit mode, whose delete choice
 * is reported through the receiver; otherwise they are opened directly.
 */
package dk.brivelia.general.communication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.FragmentManager;

import dk.brivelia.app.desktop.Capture_Activity;
import dk.brivelia.app.desktop.GalleryActivity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ProgressDialogFragment;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.io.File;

public class IntentManager {

    /**
     * These are the type values accepted by manageAttachmentIntent. Any other value makes that
     * call do nothing.
     */
    public static final int TYPE_DEFICIENCY_STATUS_ATTACHMENT = 0;
    public static final int TYPE_DEFICIENCY_STATUS_EDIT_ATTACHMENT = 1;

    public static final String DIALOG_ATTACHMENT_CONTEXT_TAG = "AttachmentContextDialog";
    public static final String DIALOG_ATTACHMENT_DOWNLOAD_TAG = "AttachmentDownloadDialog";
    public static final String DIALOG_STATUS_ATTACHMENT_DOWNLOAD_TAG = "StatusAttachmentDownloadDialog";

    /**
     * Sent with a bundle holding the attachment under PARAMETER_DELETED_ATTACHMENT and its row
     * under PARAMETER_DELETED_ATTACHMENT_POS.
     */
    public static final int RESULT_DELETED_MEDIA_ATTACHMENT = 0;

    public static final String PARAMETER_DELETED_ATTACHMENT = "attachment";
    public static final String PARAMETER_DELETED_ATTACHMENT_POS = "pos";

    private static IntentManager instance;

    private Integer deficiencyListID;
    private FragmentManager fm;
    private PictureStorageManager psm;
    private Integer pictureType;
    /**
     * allowDeletion and selectedPos are overwritten on every manageAttachmentIntent call. The
     * dialog callback reads selectedPos only when a menu item is chosen, so it reports the most
     * recently stored row.
     */
    private boolean allowDeletion;
    private Integer selectedPos;

    /**
     * Optional. When it is null, sendResult drops the result without error.
     */
    private ResultReceiver receiver;

    public static IntentManager getInstance() {
        if (instance == null)
            instance = new IntentManager();

        return instance;
    }

    /**
     * Returns this for chaining, for example getInstance().addResultReceiver(r).initialize(...).
     */
    public IntentManager addResultReceiver(ResultReceiver receiver) {
        this.receiver = receiver;

        return this;
    }

    /**
     * Must run before manageAttachmentIntent, because the photo and download paths use psm and fm
     * without checking them.
     */
    public IntentManager initialize(PictureStorageManager psm, FragmentManager fm, Integer deficiencyListID,
                                    Integer pictureType) {
        this.psm = psm;
        this.fm = fm;
        this.deficiencyListID = deficiencyListID;
        this.pictureType = pictureType;

        return this;
    }

    private void sendResult(int code, android.os.Bundle bundle) {
        if (this.receiver != null) {
            receiver.send(code, bundle);
        }
    }

    private void manageMediaAttachment(final Context context, final Attachment media, final ProgressDialogFragment progressFragment) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // This can be null when the extension has no known MIME type.
        final String mimetype = mime.getMimeTypeFromExtension(media.getFileExtension());
        if (allowDeletion) {
            int type = -1;
            // The cases fall through on purpose. Type 1 sets the video title, passes case 2 with
            // type already set, then reaches case 3. Type 2 sets the audio title and also falls
            // into case 3, which builds and shows the dialog.
            switch (media.getFileType()) {
                // Video
                case 1:
                    type = R.string.attachment_video;
                // Audio
                case 2:
                    if (type == -1) {
                        type = R.string.attachment_audio;
                    }

                // Other file
                case 3:

                    if (type == -1) {
                        type = R.string.attachment_file;
                    }

                    // Type 3 gets the file menu array, and types 1 and 2 get the media menu array.
                    AlertDialogFragment dialog = AlertDialogFragment.newContextDialogInstance(
                            media.getFileType() == 3
                                    ? R.array.array_attachment_file_context_menu
                                    : R.array.array_attachment_media_context_menu, new ResultReceiver(null) {
                                @Override
                                protected void onReceiveResult(int resultCode, android.os.Bundle resultData) {
                                    super.onReceiveResult(resultCode, resultData);

                                    // The chosen menu item arrives under "index", defaulting to
                                    // -1. Item 0 opens the file and item 1 reports deletion; any
                                    // other index does nothing.
                                    int index = resultData.getInt("index", -1);
                                    switch (index) {
                                        case 0:
                                            Storage.openMediaFile(context, deficiencyListID, media, mimetype,
                                                    progressFragment, fm, DIALOG_STATUS_ATTACHMENT_DOWNLOAD_TAG);
                                            break;
                                        case 1:
                                            android.os.Bundle b = new android.os.Bundle();

                                            b.putParcelable(PARAMETER_DELETED_ATTACHMENT, media);
                                            b.putInt(PARAMETER_DELETED_ATTACHMENT_POS, selectedPos);

                                            sendResult(RESULT_DELETED_MEDIA_ATTACHMENT, b);
                                    }
                                }
                            });

                    dialog.setTitle(context.getString(type));
                    dialog.setDialogCancelable(true);

                    dialog.show(fm, DIALOG_ATTACHMENT_CONTEXT_TAG);
                    break;
            }
        } else {
            // Outside edit mode, the file opens directly without a menu.
            Storage.openMediaFile(context, deficiencyListID, media, mimetype, progressFragment, fm,
                    DIALOG_STATUS_ATTACHMENT_DOWNLOAD_TAG);
        }
    }

    private void managePictureAttachment(final Context context, final Attachment photo, final ProgressDialogFragment progressFragment) {

        // When the files ID is positive, the URI comes from the storage manager, keyed by list ID,
        // files ID and picture type. Otherwise the attachment's own URI is used.
        final Uri pictureUri = photo.getFilesID() > 0
                ? this.psm.getPictureUri(String.valueOf(deficiencyListID), photo.getFilesID(),
                pictureType)
                : photo.getUri();

        File picture = new File(pictureUri.getPath());

        // If the file is missing, a spinner is shown, and the activity starts only after the
        // download callback has dismissed it.
        if (!picture.exists()) {
            progressFragment.show(fm, DIALOG_STATUS_ATTACHMENT_DOWNLOAD_TAG);

            this.psm.downloadPicture(String.valueOf(deficiencyListID), photo.getFilesID(),
                    pictureType, context, new Handler(), new SynchronizeFinishRunnable() {

                        @Override
                        public void run() {

                            if (progressFragment != null)
                                progressFragment.dismiss();

                            startStatusAttachmentEditGalleryActivity(context, photo, pictureUri);
                        }
                    });
        } else {
            startStatusAttachmentEditGalleryActivity(context, photo, pictureUri);
        }
    }

    /**
     * The context must be an Activity because of the casts. View mode starts GalleryActivity with
     * request code 10. Edit mode starts Capture_Activity with request code 12.
     */
    private void startStatusAttachmentEditGalleryActivity(Context context, Attachment photo, Uri pictureUri) {
        if (!allowDeletion) {
            Intent intent = new Intent(context, GalleryActivity.class);

            String[] pictureData = new String[]{pictureUri.getPath()};

            intent.putExtra("content", pictureData);
            // allowDeletion is always false in this branch.
            intent.putExtra("delete", allowDeletion);
            intent.putExtra("pos", this.selectedPos);
            intent.putExtra(PARAMETER_DELETED_ATTACHMENT, photo);

            ((Activity) context).startActivityForResult(intent, 10);
        } else {
            SharedPreferences.Editor editor = context.getSharedPreferences("GenericListPreferences",
                    Context.MODE_PRIVATE).edit();

            editor.putInt("grid_item_pos", this.selectedPos);
            // commit writes synchronously, so the grid position is stored before Capture_Activity
            // starts.
            editor.commit();

            Intent intent = new Intent(context, Capture_Activity.class);

            intent.putExtra("deficiencyListID", this.deficiencyListID);
            intent.putExtra("toolbar_mode", 1);
            intent.putExtra("editable", true);
            intent.putExtra("photoUri", pictureUri.getPath());

            ((Activity) context).startActivityForResult(intent, 12);
        }
    }

    // Opens the attachment; in edit mode media attachments get a context menu that also allows deletion
    public void manageAttachmentIntent(Context context, Attachment photo, int rowNo, int type) {
        // A new spinner fragment is created for each call. It is used only if a download is needed
        // or a media file is opened.
        ProgressDialogFragment progressFragment = ProgressDialogFragment.newInstance(ProgressDialogFragment.ProgressDialogFragmentStyle.PROGRESS_FRAGMENT_STYLE_SPINNER);

        // Only the edit type enables the delete menu and the edit activity.
        this.allowDeletion = type == TYPE_DEFICIENCY_STATUS_EDIT_ATTACHMENT;
        this.selectedPos = rowNo;

        if (type == TYPE_DEFICIENCY_STATUS_ATTACHMENT || type == TYPE_DEFICIENCY_STATUS_EDIT_ATTACHMENT) {
            // File type 0 is a photo
            if (photo.getFileType() != 0) {
                manageMediaAttachment(context, photo, progressFragment);
            } else {
                managePictureAttachment(context, photo, progressFragment);
            }
        }
    }
}
