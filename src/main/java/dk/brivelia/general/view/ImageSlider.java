package dk.brivelia.general.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.general.BO_PhotoList;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.AttachmentCollection;
import dk.brivelia.general.BitmapOrientationDecorator;
import dk.brivelia.general.asynctask.OverlayThumbnailDownloadFinishRunnable;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Image slider that takes a list of drawable objects and displays them in a horizontal list.
 */
public class ImageSlider extends LinearLayout implements View.OnClickListener {
    /**
     * Type of files shown by the slider.
     */
    public enum ImageSliderType {
        REGULAR_FILES,
        STATUS_FILES
    }

    // Identifiers
    public static final String TAG = "ImageSlider";
    public static final int RESULT_IMAGE_SLIDER_ITEM_SELECTED = 10;
    public static final int RESULT_IMAGE_SLIDER_STATUS_ITEM_SELECTED = 11;
    private static final int ELEMENT_MARGIN = 15;

    /**
     * Data
     */
    private ImageSliderType sliderType;
    /**
     * content and extra are parallel by position. Every content index must have an attachment at
     * the same index in extra, because newView and onClick both look it up.
     */
    private List<Drawable> content;
    private ArrayList<Attachment> extra;
    private int pictureType;

    private int genericListID;

    /**
     * Look
     */
    private static int imageHeight = 0;
    private static int imageWidth = 0;

    /**
     * User input.
     */
    private ResultReceiver receiver;
    private Context context;
    private SQLiteDatabase db;

    private LayoutInflater inflater;
    /**
     * These hold the views of the item created most recently. manageContent writes to them, so
     * newView must assign them before calling it.
     */
    private LinearLayout gallery;
    private LinearLayout viewBox;
    private ImageView imageView, fileView;
    private TextView extraView;


    /**
     * Internal flag indicating if we should fetch existing deficiencyListID always to check if to
     * fetch existing image from web or not.
     */
    private boolean fetchExisting;

    public ImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Fetching default values
        if(imageWidth == 0) {
            imageWidth = getResources().getInteger(R.integer.capture_thumbnail_width);
            imageHeight = getResources().getInteger(R.integer.capture_thumbnail_height);
        }

        // Default type is to fetch attachments
        this.context = context;
        sliderType = ImageSliderType.REGULAR_FILES;
        content = new LinkedList<Drawable>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.image_slider, this);
        gallery = (LinearLayout) findViewById(R.id.gallery);
    }

    /*
    Function for making ImageSlider more pluggable and easier to use
     */
    public ImageSlider add(List<Drawable> content) {
        // Keeps the caller's list itself, so clear() later empties that list as well.
        this.content = content;
        return this;
    }

    /**
     * Function sets the views content to "empty".
     *
     * @return ImageSlider
     */
    public ImageSlider clear() {
        // Clear content
        content.clear();
        gallery.removeAllViews();

        return this;
    }

    /**
     * Builds a new content list with one drawable per attachment and switches to status results.
     * Missing files only start a download; nothing waits for it. The resulting path or uri is
     * written back into each attachment.
     */
    public ImageSlider addDefaultStatusDrawables(DesktopApp dbApp, int cID, AttachmentCollection imageData) {
        PictureStorageManager psm = PictureStorageManager.getInstance(this.context);
        content = new LinkedList<Drawable>();
        sliderType = ImageSliderType.STATUS_FILES;

        for (Attachment cData : imageData) {
            Drawable drw = null;

            switch(cData.getFileType())
            {
                // Video
                case 1: {
                    drw = context.getResources().getDrawable(R.drawable.icon_video_default);

                    String videoThumbnailPath;

                    // Check if we've downloaded to video thumbnail
                    if (cData.getVideoThumbnailPath()  == null || cData.getVideoThumbnailPath().length() == 0)  {
                        // If not downloaded, download now
                        videoThumbnailPath = psm.getFullFileName(String.valueOf(cID),
                                cData.getFilesID(),
                                15);
                    }
                    else {
                        // Set path
                        videoThumbnailPath = cData.getVideoThumbnailPath();
                    }

                     // Check if we've downloaded to video thumbnail
                    File thumbFile = new File(videoThumbnailPath);
                    if (!thumbFile.exists())  {
                        // Runs with no completion callback. The path below is stored whether or
                        // not the download has finished.
                        psm.downloadPicture(String.valueOf(cID), cData.getFilesID(), 15, this.context, new Handler(),
                                null);
                    }

                    // Update store video thumbnail path
                    cData.setVideoThumbnailPath(thumbFile.getPath());
                    break;
                }
                // File
                case 3: {
                    // Change for file
                    int icon = Storage.getFileIcon(dbApp.iconExtensionDeficiencyListId, cData.getFileExtension());
                    drw = context.getResources().getDrawable(icon);
                    break;
                }
                // Image
                case 0: {
                    drw = context.getResources().getDrawable(R.drawable.thumbnail_large_blank);
                    Uri pictureFileName = cData.getUri();
                    // An attachment without a uri gets one from the storage manager. That uri is
                    // stored back on the attachment further down.
                    if (pictureFileName == null) {
                        // Download
                        pictureFileName = psm.getPictureUri(String.valueOf(cID), cData.getFilesID(), 15);
                    }

                    File f = new File(pictureFileName.getPath());
                    if (!f.exists())
                    {
                        psm.downloadPicture(String.valueOf(cID), cData.getFilesID(), 15, this.context, new Handler(),
                                null);
                    }

                    cData.setUri(pictureFileName);
                    break;
                }

                // Audio
                case 2:
                    drw = context.getResources().getDrawable(R.drawable.icon_audio_default);
                    break;

            }

            // A file type not handled above adds null. This keeps positions aligned with
            // imageData, although add(Drawable) itself rejects null.
            content.add(drw);
        }

        return this;
    }

    public ImageSlider add(Drawable drw) {
        if(drw == null) {
            throw new IllegalArgumentException("Invalid drawable");
        }

        // If required init list
        if(this.content == null) {
            this.content = new LinkedList<Drawable>();
        }

        this.content.add(drw);
        return this;
    }

    /**
     * Function can be used to set a new result receiver for all items in the view.
     *
     * @param receiver Result receiver set with new callback.
     * @return ImageSlider
     */
    public ImageSlider addResultReceiver(ResultReceiver receiver) {
        this.receiver = receiver;
        return this;
    }

    public ImageSlider setType(ImageSliderType type) {
        this.sliderType = type;
        return this;
    }

    /**
     * Function initializing the gallery. This function will create the actual view.
     *
     * @param db Database reference.
     * @param imageData Array list having the attachments.
     * @param checkForRemoteImages If set to true, the attachments are loaded from local storage and
     *                             downloaded when missing; otherwise default drawables are shown.
     * @param pictureType Picture type used for loading the attachments.
     */
    public void initialize(SQLiteDatabase db, ArrayList<Attachment> imageData, boolean checkForRemoteImages, int pictureType) {
        // content must be set. extra must hold at least content.size() attachments, or newView
        // fails with an index error.
        if(content == null) {
            throw new NullPointerException("Slider content is null");
        }

        this.db = db;
        this.extra = imageData;
        // When false, every item shows only its default drawable and nothing is downloaded.
        this.fetchExisting = checkForRemoteImages;
        this.pictureType = pictureType;

        // Clear old content
        gallery.removeAllViews();

        for(int i = 0; i < content.size(); ++i)
            gallery.addView(newView(i));
    }

    private View newView(int position) {
        // Creating the actual view.
        LinearLayout parent = (LinearLayout) inflater.inflate(R.layout.image_slider_item, null);
        // Every item takes the thumbnail size plus a 15 pixel right margin. LayoutParams margins
        // are in pixels.
        LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);
        params.setMargins(0, 0, ELEMENT_MARGIN, 0);

        // Setting default image size for the item and setting click event
        parent.setLayoutParams(params);
        parent.setOnClickListener(this);

        // Fetching child view items
        viewBox = (LinearLayout) parent.findViewById(R.id.image_slider_box);
        imageView = (ImageView) parent.findViewById(R.id.image_slider_imageview);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
        fileView = (ImageView) parent.findViewById(R.id.image_slider_fileview);
        fileView.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
        extraView = (TextView) parent.findViewById(R.id.image_slider_extra);

        // Checking and processing content
        manageContent(db, position);
        return parent;
    }

    /* *****************************************
                HELPER FUNCTIONS
    * *****************************************
     */

    /**
     * Function that sets the image drawable of given position. Pictures that do not exist locally
     * are downloaded and shown when the download has finished.
     *
     * @param db Database reference used for looking up list and files IDs.
     * @param position Position of the image view asked to update
     */
    private void manageContent(SQLiteDatabase db, final int position) {
        // A local copy lets status attachments change the picture type for this item only.
        int picType = this.pictureType;

        final PictureStorageManager psm = PictureStorageManager.getInstance(this.context);
        final Attachment cData = extra.get(position);
        Uri pictureFileName = null;
        extraView.setText(String.valueOf(position));

        // Get list and files ID from attachment
        boolean isLocalUri = false;
        Integer cGenericListID = 0;
        Integer cFilesID = 0;

        if(this.fetchExisting) {
            // Check correct type
            switch(cData.getType())
            {
                case NEW:
                case EXISTING: {
                    if (picType == 4) {
                        // The uri path must be a plain integer, or valueOf throws. A failed lookup
                        // returns after the position label is set.
                        HashMap<String, Integer> photoData = BO_PhotoList.getPhotoListAndFilesID(db, Integer.valueOf(cData.getUri().getPath()));
                        if (photoData == null) { return; }
                        cGenericListID = photoData.get("photoListID");
                        cFilesID = photoData.get("filesID");
                    }
                    else if(picType == 7) {
                        HashMap<String, Integer> deficiencyData = TB_DeficiencyFile.getDeficiencyListAndFilesID(db, Integer.valueOf(cData.getUri().getPath()));
                        if (deficiencyData == null) { return; }
                        cGenericListID = deficiencyData.get("deficiencyListID");
                        cFilesID = deficiencyData.get("filesID");
                    }
                    else if(picType == 23) {
                        // New or updated attachments are read from their local uri
                        isLocalUri = cData.getType() == Attachment.AttachmentType.NEW
                                || cData.getState() == Attachment.AttachmentState.UPDATE;
                        cGenericListID = this.genericListID;
                        cFilesID = cData.getFilesID();
                    }
                    break;
                }

                case NEW_STATUS:
                case EXISTING_STATUS: {
                    cGenericListID = cData.getListID();
                    cFilesID = cData.getFilesID();
                    // Status attachments outside type 23 are read from their own uri. Images among
                    // them switch to picture type 15 for any download.
                    if (picType != 23) {
                        if (cData.getFileType() == 0) {
                            picType = 15;
                        }
                        isLocalUri = true;
                    }
                    break;
                }

                // Other attachment types keep list and files ID 0.
                default: {
                    break;
                }
            }

            // Set appropriate drawable
            viewBox.setVisibility(View.VISIBLE);
            fileView.setVisibility(View.GONE);

            switch (cData.getFileType())
            {
                // Check for image (default behavior when file is optimized)
                case 0: {
                    if(isLocalUri) {
                        pictureFileName = cData.getUri();
                    }
                    else {
                        pictureFileName = psm.getPictureUri(String.valueOf(cGenericListID),
                                cFilesID,
                                picType);
                    }

                    // New status attachments always use their own uri
                    if (picType == 23 && cData.getType() == Attachment.AttachmentType.NEW_STATUS)
                        pictureFileName = cData.getUri();

                    File f = new File(pictureFileName.getPath());
                    if (!f.exists()) {
                        final Uri internalPicFileName = pictureFileName;
                        // Use the view of the item the download was started for
                        final ImageView itemImageView = imageView;

                        // Fetch picture from the internet if needed
                        psm.downloadPicture(String.valueOf(cGenericListID), cFilesID.intValue(), picType, this.context, new Handler(),
                                new SynchronizeFinishRunnable() {
                                    @Override
                                    public void run()
                                    {
                                        // Set bitmap that has already been calibrated for orientation
                                        BitmapOrientationDecorator bod = new BitmapOrientationDecorator(context, internalPicFileName);
                                        itemImageView.setImageBitmap(bod.getBitmap());
                                    }
                                });
                    }
                    else {
                        BitmapOrientationDecorator bod = new BitmapOrientationDecorator(context, pictureFileName);
                        imageView.setImageBitmap(bod.getBitmap());
                    }
                    break;
                }

                // Audio
                case 2: {
                    // Use default drawable
                    setDefaultDrawable(position);
                    break;
                }

                // Video
                case 1: {
                    // Use default drawable
                    setDefaultDrawable(position);

                    if(isLocalUri) {
                        pictureFileName = Uri.parse(cData.getVideoThumbnailPath());
                    }
                    else {
                        pictureFileName = psm.getPictureUri(String.valueOf(cGenericListID),
                                cFilesID,
                                picType);
                    }


                    File f = new File(pictureFileName.getPath());
                    if (!f.exists()) {
                        // The default drawable stays until the thumbnail arrives. The runnable
                        // receives the imageView of this item as it is now.
                        psm.downloadPicture(String.valueOf(cGenericListID), cFilesID.intValue(), picType, getContext(), new Handler(),
                                new OverlayThumbnailDownloadFinishRunnable(context, 0, imageView, pictureFileName.getPath()));
                    } else {
                        setVideoDrawable(pictureFileName.getPath());
                    }

                    break;
                }

                // File
                case 3: {
                    // Show the file icon instead of the picture
                    viewBox.setVisibility(View.GONE);
                    fileView.setVisibility(View.VISIBLE);
                    fileView.setImageDrawable(content.get(position));
                    break;
                }
            }
        }
        else {
            setDefaultDrawable(position, cData.getFileType());
        }

        // Set identifier number
        extraView.setText(String.valueOf(position));
    }

    // Return the imageview at given position, if any at all.
    private ImageView getImageViewAtPos(int pos) {
        // Returns null when the gallery has no child at pos, or the child lacks the image view.
        ImageView returnValue = null;

        try {
            View view = gallery.getChildAt(pos);
            returnValue = (ImageView) view.findViewById(R.id.image_slider_imageview);
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    private void setDefaultDrawable(int position) {
        Drawable drw = this.content.get(position);
        imageView.setImageDrawable(drw);
    }

    private void setDefaultDrawable(int position, int fileType) {
        // Files are shown in the file view, all other types in the image view
        boolean isFile = fileType == 3;
        viewBox.setVisibility(isFile ? View.GONE : View.VISIBLE);
        fileView.setVisibility(isFile ? View.VISIBLE : View.GONE);
        (isFile ? fileView : imageView).setImageDrawable(content.get(position));
    }

    private void setVideoDrawable(String path) {
        PictureStorageManager psm = PictureStorageManager.getInstance(this.context);
        Drawable overlay = psm.overlayPicture(this.context, path, R.drawable.icon_play_video);
        imageView.setImageDrawable(overlay);
    }

    public ImageSlider setGenericListID(int ID) {
        this.genericListID = ID;
        return this;
    }

    private int getReceiverTag() {
        switch(sliderType) {
            case REGULAR_FILES: {
                return RESULT_IMAGE_SLIDER_ITEM_SELECTED;
            }
            case STATUS_FILES: {
                return RESULT_IMAGE_SLIDER_STATUS_ITEM_SELECTED;
            }
        }

        // Return corrupt result
        return -1;
    }
    /* **************************************
        ONCLICK FOR VIEW ITEMS
    * **************************************/
    @Override
    public void onClick(View owner) {
        // Get position from view
        TextView textView = (TextView) owner.findViewById(R.id.image_slider_extra);

        // Fire select event on result receiver, if any
        if(this.receiver != null) {
            // Set event tag type
            int selectionTag = getReceiverTag();// Set position
            // Parses the label written by manageContent. It must be a valid index in extra.
            int pos = Integer.valueOf(textView.getText().toString());

            // Build bundle
            Bundle extra = new Bundle();
            // These keys are what the receiver gets in the bundle. Renaming them changes what it
            // receives.
            extra.putInt("pos", pos);
            extra.putInt("genericID", this.genericListID);
            extra.putParcelable("attachment", this.extra.get(pos));

            // Fire event
            this.receiver.send(selectionTag, extra);
        }
    }
}
