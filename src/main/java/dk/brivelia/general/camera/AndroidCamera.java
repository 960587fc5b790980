/*
 * Launches camera capture with startActivityForResult and resolves the captured media's uri
 * afterwards. For photos it creates a temp file, saves its path on the activity under a key and
 * passes it as the output. getPhotoUri(BaseActivity) later reads that path back, so takePhoto must
 * come first. Videos pass no output, and their uri comes from the result intent, or else from the
 * newest MediaStore row.
 */
package dk.brivelia.general.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import androidx.core.content.FileProvider;

import dk.brivelia.app.desktop.BaseActivity;
import dk.brivelia.app.desktop.io.Storage;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class AndroidCamera {

    /**
     * The key that links takePhoto to the later getPhotoUri(BaseActivity) call.
     */
    private static final String CAMERA_RESULT_PATH = "AndroidCameraResultPath";

    public static void takePhoto(BaseActivity activity, int requestCode) {
        String path = getTempPicturePath(activity);
        // The path is stored before launching, because the result only brings back the request
        // code.
        activity.putString(CAMERA_RESULT_PATH, path);
        Uri uri = Uri.fromFile(new File(path));
        takeMedia(activity, MediaStore.ACTION_IMAGE_CAPTURE, uri, requestCode);
    }

    public static void takeVideo(Activity activity, int requestCode) {
        // No output uri is given, so the camera app picks the location. Use getVideoUri to read it
        // from the result.
        takeMedia(activity, MediaStore.ACTION_VIDEO_CAPTURE, requestCode);
    }

    private static void takeMedia(Activity activity, String action, int requestCode) {
        Intent mediaIntent = new Intent(action);
        activity.startActivityForResult(mediaIntent, requestCode);
    }

    private static void takeMedia(Activity activity, String action, Uri path, int requestCode) {
        Intent mediaIntent = new Intent(action);

        // Use a content uri through the file provider on newer versions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mediaIntent.putExtra(MediaStore.EXTRA_OUTPUT, path);
        } else {
            File contentsFile = new File(path.getPath());
            path = FileProvider.getUriForFile(activity.getApplicationContext(), "dk.brivelia.fileprovider", contentsFile);
            mediaIntent.putExtra(MediaStore.EXTRA_OUTPUT, path);
        }

        // Start the media intent
        mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(mediaIntent, requestCode);
    }

    public static Uri getPhotoUri(BaseActivity activity) {
        Uri uri = null;
        // This is null if takePhoto has not stored a path, and then the method returns null.
        String path = (String) activity.get(CAMERA_RESULT_PATH);
        if (path != null) {
            uri = Uri.fromFile(new File(path));
        }
        return uri;
    }

    public static Uri getPhotoUri(Context context, Intent data) {
        return getIntentData(context, data, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Creates an empty file in the tmp folder and returns its path. Milliseconds are appended
     * unpadded, so 237 ms gives "_237.jpg" and 7 ms gives "_7.jpg".
     */
    private static String getTempPicturePath(Context context) {

        // The name uses a 24-hour clock and millisecond resolution, so each photo gets its own
        // file.
        Date now = new Date();
        File tmpFile = Storage.getFile(
                context,
                "/Android/data/dk.brivelia.app.desktop/tmp/",
                DateFormat.format("dd_MM_yyyy_kk_mm_ss", now) + "_" + (now.getTime() % 1000) + ".jpg");

        try {
            // A failure here is only printed, and the path is still returned.
            tmpFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tmpFile.getPath();

    }

    public static Uri getVideoUri(Context context, Intent data) {
        return getIntentData(context, data, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Uses the result intent's data when present. Otherwise it takes the row with the highest _ID
     * in contentUri, or returns null if the query gives no cursor or no rows.
     */
    private static Uri getIntentData(Context context, Intent data, Uri contentUri) {
        Uri uri = data.getData();
        if (uri == null) {
            String[] projection = {
                    MediaStore.MediaColumns._ID,
                    MediaStore.Images.ImageColumns.DATE_TAKEN,
            };
            Cursor cursor = context.getContentResolver().query(
                    contentUri,
                    projection,
                    null, null,
                    MediaStore.MediaColumns._ID + " DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String baseUri = contentUri.toString();
                    // A slash is added only when missing, so ".../media" becomes ".../media/" and
                    // id 42 gives ".../media/42".
                    if (baseUri.lastIndexOf("/") != baseUri.length() - 1) {
                        baseUri += "/";
                    }
                    // Column 0 is _ID, the first entry in the projection.
                    uri = Uri.parse(baseUri + cursor.getInt(0));
                }
                cursor.close();
            }
        }
        return uri;
    }

}
