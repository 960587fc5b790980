package dk.brivelia.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import dk.brivelia.app.desktop.io.PictureStorageManager;

import java.io.File;
import java.io.IOException;

/**
 * Uses EXIF meta-data to determine if the bitmap corresponds
 * to its original orientation or not.
 * 
 */
public class BitmapOrientationDecorator extends BitmapDecorator {
    private static final String TAG = "BitmapOrientationDecorator";
    
    /**
     * Constructor for BitmapOrientationDecorator.
     * 
     * @param context application context
     * @param src uri
     */
    public BitmapOrientationDecorator(Context context, Uri src) {
        super(context, src);
    }

    @Override
    /**
     * Returns a decorated bitmap with up-right orientation
     */
    public Bitmap getBitmap() {
        int angle;

        // Any failure is logged, and the previous bitmap is returned, which is null if nothing was
        // decoded yet.
        try {
            // 1600 and 1200 are passed as the requested width and height.
            angle = getRotationAngle();
            applyRotation(angle, 1600, 1200);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Failed to extract EXIF meta-data");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Failed to rotate image");
        }

        return this.bitmap;
    }

    /**
     * Returns a decorated bitmap with up-right orientation
     *
     * @param bitmap bitmap value
     * @param width bitmap width
     * @param height bitmap height
     * @return rotated bitmap
     */
    public Bitmap getBitmap(Bitmap bitmap, int width, int height) {
        int angle;

        try {
            angle = getRotationAngle();
            if (angle > 0) {
                applyRotation(bitmap, angle, width, height);
            } else {
                this.bitmap = bitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Failed to extract EXIF meta-data");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Failed to return image");
        }
        return this.bitmap;
    }

    /**
     * Determines the rotation by checking the image's width vs. height
     * and using EXIF data.
     * 
     * @return degrees to rotate image
     * @throws IOException
     */
    public int getRotationAngle() throws IOException {
        ExifInterface exif;
        File file = new File(source.getPath());

        if(file.exists())
            exif = new ExifInterface(file.getPath());
        else
            exif = new ExifInterface("");

        // Missing tags read as 0.
        int imageWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
        int imageHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        int rotationAngle = 0;

        // When all three values are 0, the angle stays 0 and the image is decoded unrotated.
        if (orientation != 0 || imageWidth != 0 || imageHeight != 0) {
            // Only the rotating orientations 6 and 8 are handled here. With width 4000 and height 3000,
            // 8 gives 270, while 6 gives 90.
            if ((orientation == ExifInterface.ORIENTATION_ROTATE_90
                    || orientation == ExifInterface.ORIENTATION_ROTATE_270) && imageWidth >= imageHeight) {
                // Rotating orientation: 270 for ROTATE_270, 90 otherwise
                if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                    rotationAngle = orientation != ExifInterface.ORIENTATION_ROTATE_270 ? 90 : 270;
                }
            } else {
                // -1 means no rotation is applied
                rotationAngle = orientation == ExifInterface.ORIENTATION_ROTATE_180 && imageWidth >= imageHeight
                        ? 180 : -1;
            }
        }

        // The result is 0, 90, 180, 270 or -1; only positive values rotate.
        return rotationAngle;
    }

    /**
     * Rotates bitmap
     * @param angle rotation angle
     * @throws IOException
     */
    private void applyRotation(int angle, int width, int height) throws IOException {
        Bitmap temp;

        // temp is recycled once the rotated copy has been made, so it must not be used afterwards.
        if (angle > 0) {
            temp = PictureStorageManager.decodeSampledBitmapFromResource(source.getPath(), width, height);
            applyRotation(temp, angle, width, height);
            temp.recycle();
        } else {
            // An angle of 0 or -1 means the image is decoded as it is.
            this.bitmap = PictureStorageManager.decodeSampledBitmapFromResource(source.getPath(), width, height);
        }
    }

    /**
     * Applies rotation to bitmap
     *
     * @param angle angle to rotate resource
     */
    private void applyRotation(Bitmap src, int angle, int width, int height) {
        if (angle > 0) {
            Matrix matrix = new Matrix();

            matrix.preRotate(angle);
            // The whole source is rotated; true enables filtering while transforming.
            this.bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        } else {
            this.bitmap = PictureStorageManager.decodeSampledBitmapFromResource(
                    source.getPath(), width, height);
        }
    }
}
