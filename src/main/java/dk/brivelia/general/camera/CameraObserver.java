package dk.brivelia.general.camera;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import dk.brivelia.app.desktop.DeficiencyListNewDeficiency_Activity;
import dk.brivelia.app.desktop.PhotoListNewRegistration_Activity;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.AttachmentCollection;

import java.util.Date;

/**
 * Watches the media store. Each change that yields a new image taken after construction appends an
 * attachment to the collection. maxId starts at 0, so the first change accepts any positive id.
 */
public class CameraObserver extends ContentObserver {

    private static final String TAG = "CameraObserver";

    private int maxId;
    private AttachmentCollection collection;
    private Context context;
    /**
     * Construction time in milliseconds. Images with a DATE_TAKEN that is not later than this are
     * ignored.
     */
    private long monitorStart;

    /**
     * Setter for collection
     * @param collection New collection
     */
    public void setCollection(AttachmentCollection collection) {
        this.collection = collection;
    }

    /**
     * Getter for collection
     * @return Collection Collection
     */
    public AttachmentCollection getCollection() {
        return this.collection;
    }

    /**
     * Constructor
     * @param handler Handler
     * @param c Context
     */
    public CameraObserver(Handler handler, Context c) {

        // Default super
        super(handler);

        // Set context
        this.context = c;

        // Initialize collection
        this.collection = new AttachmentCollection();

        // When did we create object
        this.monitorStart = new Date().getTime();

        // Debug
        Log.e(TAG, "Start observing: " + new Date(monitorStart).toString());

    }

    /**
     * Method is invoked as soon as camera content has changed.
     * @param selfChange Does it have anything to do with this app?
     */
    @Override
    public void onChange(boolean selfChange) {

        // Default super
        super.onChange(selfChange);

        // Debug
        Log.i(TAG, "onChange called");

        // Get last updated photo
        int latestID = this.resolveLatestImageId();

        // Make sure we got valid ID
        if (latestID == -1) {
            // -1 covers both "no new image" and "new image without orientation". In either case
            // nothing is added.
            Log.e(TAG, "LatestID = -1");
            return;
        }

        // Get the image path
        String newPicturePath = getImagePath(latestID);

        // Check if we have a path at all
        if (newPicturePath != null) {

            // Get new picture path
            Uri newPicturePathUri = PhotoListNewRegistration_Activity.getValidUri(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, latestID),
                    this.context
            );

            // Add new attachment
            collection.add(
                    new Attachment(newPicturePathUri, 0, Attachment.AttachmentType.NEW, Attachment.AttachmentState.INSERT)
            );

            // We just added new picture to the collection
            Log.e("CameraObserver", "Added " + newPicturePath);

        } else {

            // Failed
            Log.e(TAG, "Failed to add new picture to registration");

        }

    }

    /**
     * Method resolves latest ID from android directory.
     * @return int Latest ID or -1 if failed
     */
    public int resolveLatestImageId() {

        // Create projection
        String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION};

        // Perform query
        Cursor imageCursor = this.context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  // Find all images
                projection,		                               // Return the image ID and orientation
                null,
                null,
                MediaStore.Images.ImageColumns._ID + " DESC"); // Sort by Latest Image First

        // Check if cursor is empty
        if (imageCursor.moveToFirst() == false) {
            // An empty media store gives -1 and leaves maxId unchanged.
            Log.e(TAG, "Cursor was empty");
            imageCursor.close();
            return -1;
        }

        // Take next pointer
        int latestImageId = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));

        // Check if calculated value is less or equal to current max id
        if (latestImageId <= maxId) {
            // No id above the last one seen, so there is no new image. maxId follows the id
            // downward: with maxId 40 and latest 38, maxId becomes 38 and a later insert with id
            // 39 counts as new.
            Log.e(TAG, latestImageId + " was <= than max " + maxId);
            maxId = latestImageId;
            imageCursor.close();
            return -1;
        }

        // Resolve orientation
        String orientation = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));

        // Check orientation and return
        if (orientation != null) {
            // Update latest used id
            maxId = latestImageId;
            // Close cursor
            imageCursor.close();
            // Only images whose orientation column is set are accepted. maxId has already
            // advanced, so the same id is never returned twice.
            Log.e(TAG, "Returning latest ID = " + latestImageId);
            return latestImageId;
        } else {
            // maxId still advances below, so an image without orientation is skipped for good and
            // not retried on the next change.
            Log.e(TAG, "Orientation tag was undefined");
        }

        // Well, now we have new max ID
        maxId = latestImageId;

        // Close cursor
        imageCursor.close();

        // By default, we return -1
        return -1;

    }

    /**
     * Get image path by image ID
     * @param imageID Image ID
     * @return String Image path or null if nothing found
     */
    public String getImagePath(int imageID) {

        // Image path
        String returnPath = null;

        // Create projection
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.MINI_THUMB_MAGIC,
                MediaStore.Images.Media.DATE_TAKEN,
        };

        // Get URI
        Uri imageUri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                imageID
        );


        // Resolve image path
        Cursor c = this.context.getContentResolver().query(imageUri, projection, null, null, null);

        // Check if we got the first item
        if (!c.moveToFirst()) {

            // Log that we will close the cursor
            Log.w(TAG, "Closed the cursor");

            // Close the cursor
            c.close();

        } else {

            // Log that we are getting the image path
            Log.e(TAG, "Getting image path");

            // Get thumbnail magic and date taken
            String thumbSize = c.getString(c.getColumnIndex(MediaStore.Images.Media.MINI_THUMB_MAGIC));
            // DATE_TAKEN is in milliseconds since the epoch, the same unit as monitorStart.
            long dateTaken = c.getLong(c.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));

            // Debug
            Log.e(TAG, "Processing image taken at: " + new Date(dateTaken).toString());

            // Check when it was taken and where
            if (dateTaken > this.monitorStart) {
                // The comparison is strict: an image stamped in the very millisecond of
                // construction is rejected.
                Log.e(TAG, "OK, image was taken after we start monitoring for it");
                // DATA holds the file system path of the image.
                returnPath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));

                // Validate file
                if (thumbSize != null) {
                    returnPath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
                    Log.e(TAG, "Picture has been added");
                }

            } else {
                // returnPath stays null, so onChange adds nothing for this image.
                Log.e(TAG, "Image was taken before camera observer has launched");
            }

            // Close cursor
            c.close();

        }

        // Return the image path
        return returnPath;

    }

}
