package dk.brivelia.app.desktop.io;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ProgressDialogFragment;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Files of the app. Every folder is named by a path below the root folder, such as
 * "/Android/data/dk.brivelia.app.desktop/tmp/", which is where the app keeps its temporary files;
 * downloads and the picture storage sit beside it under ".../downloads/".
 */
public class Storage {

    private static final String TAG = "Storage";

    /**
     * Authority of the FileProvider that hands the app's files to other apps (paths in
     * res/xml/file_paths.xml).
     */
    private static final String FILE_PROVIDER = "dk.brivelia.fileprovider";

    private static final String TMP_DIR = "/Android/data/dk.brivelia.app.desktop/tmp/";
    private static final String LOG_FILE_NAME = "application_log.txt";

    /**
     * The extension whose icon stands for every extension without one of its own.
     */
    private static final String UNKNOWN_EXTENSION = "xxx";

    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * The folder the app's paths start from: the shared external storage when it is mounted,
     * otherwise the app's internal files folder. Asking for the external files folder first makes
     * the system create Android/data/dk.brivelia.app.desktop, which the app may then write below
     * without any storage permission.
     */
    public static File getRootFolder(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.getExternalFilesDir(null) != null) {
            return Environment.getExternalStorageDirectory();
        }
        return context.getFilesDir();
    }

    /**
     * Creates the folder below the root folder, with its parents.
     * @return true when the folder exists afterwards
     */
    public static boolean environmentMkDirs(Context context, String directory) {
        File dir = new File(getRootFolder(context), directory);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Path of the folder below the root folder, without a trailing separator; the folder is
     * created when missing.
     */
    public static String getFilesDir(Context context, String directory) {
        environmentMkDirs(context, directory);
        return new File(getRootFolder(context), directory).getPath();
    }

    /**
     * The file of that name in the folder below the root folder; the folder is created when
     * missing, the file is not. An empty name gives the folder itself.
     */
    public static File getFile(Context context, String directory, String fileName) {
        environmentMkDirs(context, directory);
        return new File(new File(getRootFolder(context), directory), fileName);
    }

    /**
     * "report.pdf" gives "pdf", "/a/b.c/file" gives "".
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
    }

    /**
     * "/a/b/photo.jpg" gives "/a/b/photo"; a name without an extension is returned as it is.
     */
    public static String trimExtension(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
    }

    /**
     * Drawable ID of the icon for the extension, from one of the maps DesktopApp builds
     * (iconExtensionDrawableId or iconExtensionDeficiencyListId). Extensions missing from the map
     * get the map's "xxx" icon, or the generic file icon.
     */
    public static int getFileIcon(Map<String, Integer> icons, String extension) {
        Integer icon = null;
        if (extension != null) {
            icon = icons.get(extension.toLowerCase(Locale.ROOT));
        }
        if (icon == null) {
            icon = icons.get(UNKNOWN_EXTENSION);
        }
        return icon != null ? icon : R.drawable.ext_xxx;
    }

    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }

    /**
     * Moves src to dst. When the two lie on different file systems the file is copied and the
     * source deleted. With createEmptyFile the folders of dst and an empty dst are created first.
     * @throws FileNotFoundException when src does not exist
     */
    public static boolean renameTo(File src, File dst, boolean createEmptyFile) throws IOException {
        if (createEmptyFile) {
            File parent = dst.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            dst.createNewFile();
        }
        if (src.renameTo(dst)) {
            return true;
        }
        copy(src, dst);
        return src.delete();
    }

    /**
     * Deletes the folder with everything in it.
     * @return true when nothing of it is left
     */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete() || !dir.exists();
    }

    /**
     * Deletes the file, or the folder with its contents, when there is one at the path.
     */
    public static boolean deleteIfExists(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        return file.isDirectory() ? deleteDir(file) : file.delete();
    }

    /**
     * Bytes in the folder and all its subfolders; a filter, when given, picks the files that
     * count. A missing folder counts 0.
     */
    public static long dirSize(File dir, FileFilter filter) {
        long size = 0;
        File[] children = dir.listFiles();
        if (children == null) {
            return 0;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                size += dirSize(child, filter);
            } else if (filter == null || filter.accept(child)) {
                size += child.length();
            }
        }
        return size;
    }

    /**
     * Copies the EXIF data (orientation, time, camera and GPS tags) of the source picture to the
     * JPEG at dstPath, which compressing a bitmap leaves without any.
     */
    public static void exifCopy(String srcPath, String dstPath) throws IOException {
        ExifInterface src = new ExifInterface(srcPath);
        ExifInterface dst = new ExifInterface(dstPath);
        String[] tags = {
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.TAG_DATETIME,
                ExifInterface.TAG_DATETIME_ORIGINAL,
                ExifInterface.TAG_DATETIME_DIGITIZED,
                ExifInterface.TAG_MAKE,
                ExifInterface.TAG_MODEL,
                ExifInterface.TAG_FLASH,
                ExifInterface.TAG_FOCAL_LENGTH,
                ExifInterface.TAG_EXPOSURE_TIME,
                ExifInterface.TAG_F_NUMBER,
                ExifInterface.TAG_ISO_SPEED_RATINGS,
                ExifInterface.TAG_WHITE_BALANCE,
                ExifInterface.TAG_GPS_LATITUDE,
                ExifInterface.TAG_GPS_LATITUDE_REF,
                ExifInterface.TAG_GPS_LONGITUDE,
                ExifInterface.TAG_GPS_LONGITUDE_REF,
                ExifInterface.TAG_GPS_ALTITUDE,
                ExifInterface.TAG_GPS_ALTITUDE_REF,
                ExifInterface.TAG_GPS_TIMESTAMP,
                ExifInterface.TAG_GPS_DATESTAMP,
                ExifInterface.TAG_GPS_PROCESSING_METHOD
        };
        for (String tag : tags) {
            String value = src.getAttribute(tag);
            if (value != null) {
                dst.setAttribute(tag, value);
            }
        }
        dst.saveAttributes();
    }

    /**
     * Copies a file picked through the storage framework (or any other content or file uri) into
     * the temporary folder, under its display name. A name without an extension gets ".extension"
     * when one is known.
     * @return file uri of the copy, or null when the content could not be read
     */
    public static Uri getStorageFrameworkUri(Context context, Uri uri, String extension) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "No display name for " + uri);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : null;
        }
        if (name == null || name.length() == 0) {
            name = String.valueOf(new Date().getTime());
        }
        // A display name is chosen by the other app, so only its last part is used.
        name = new File(name).getName();
        if (getFileExtension(name).length() == 0 && extension != null && extension.length() > 0) {
            name += "." + extension;
        }

        File file = getFile(context, TMP_DIR, name);
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to copy " + uri);
            e.printStackTrace();
            file.delete();
            return null;
        }
        return Uri.fromFile(file);
    }

    /**
     * File path behind the uri: the path of a file uri, the file of one of the app's own
     * FileProviders, or the DATA column of a media store uri.
     * @throws IllegalArgumentException when the uri has no file path
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath();
        }

        String authority = uri.getAuthority();
        if (FILE_PROVIDER.equals(authority) || context.getPackageName().equals(authority)) {
            // The first segment is the name of a root in file_paths.xml, the rest the path below it.
            String[] parts = uri.getPath().substring(1).split("/", 2);
            File root = null;
            if ("files".equals(parts[0])) {
                root = context.getFilesDir();
            } else if ("cache".equals(parts[0])) {
                root = context.getCacheDir();
            } else if ("external".equals(parts[0])) {
                root = Environment.getExternalStorageDirectory();
            } else if ("external_files".equals(parts[0])) {
                root = context.getExternalFilesDir(null);
            }
            if (root != null && parts.length == 2) {
                return new File(root, parts[1]).getPath();
            }
        }

        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String path = cursor.getString(0);
                    if (path != null) {
                        return path;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        throw new IllegalArgumentException("No file path for " + uri);
    }

    /**
     * Uri other apps may read the file through.
     */
    private static Uri getShareUri(Context context, File file) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                ? Uri.fromFile(file)
                : FileProvider.getUriForFile(context, FILE_PROVIDER, file);
    }

    public static String getMimeType(String extension) {
        String mimeType = extension != null
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT))
                : null;
        return mimeType != null ? mimeType : "*/*";
    }

    /**
     * Opens the file in an app that views files of that extension.
     */
    public static void openFile(Context context, File file, String extension) {
        viewFile(context, file, getMimeType(extension));
    }

    private static void viewFile(Context context, File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getShareUri(context, file), mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app opens " + mimeType);
            Toast.makeText(context, R.string.no_app_for_file, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers the file to the apps that send files, e-mail among them.
     */
    public static void emailFile(Context context, File file, String extension) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(extension));
        intent.putExtra(Intent.EXTRA_STREAM, getShareUri(context, file));
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Opens a video, audio or other file attached to a deficiency of the list. A file that is
     * not in the picture storage yet is downloaded first while the progress dialog shows; when
     * it cannot be had, an error dialog says so.
     */
    public static void openMediaFile(final Context context, int deficiencyListID, int filesID, String extension,
                                     final String mimeType, final ProgressDialogFragment progressFragment,
                                     final FragmentManager fragmentManager, final String dialogTag) {
        final File file = new File(getRootFolder(context).getPath() + PictureStorageManager.STORAGE_DIR
                + PictureStorageManager.STORAGE_DEFICIENCYLIST_DIR + deficiencyListID + "/" + filesID + "." + extension);

        if (file.exists()) {
            viewFile(context, file, mimeType);
            return;
        }

        // storePicture needs the folder to exist
        file.getParentFile().mkdirs();
        if (progressFragment != null && !progressFragment.isAdded()) {
            progressFragment.show(fragmentManager, dialogTag);
        }
        PictureStorageManager.getInstance(context).downloadDeficiencyAttachment(file.getPath(),
                String.valueOf(deficiencyListID), filesID, extension, context, new Handler(),
                new SynchronizeFinishRunnable() {
                    @Override
                    public void run() {
                        try {
                            if (progressFragment != null && progressFragment.isAdded()) {
                                progressFragment.dismiss();
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        // A failed download leaves no file behind
                        if (file.exists() && file.length() > 0) {
                            viewFile(context, file, mimeType);
                        } else {
                            AlertDialogFragment.newInfoInstance(context.getString(R.string.error),
                                    context.getString(R.string.file_unavailable))
                                    .show(fragmentManager, dialogTag + "Unavailable");
                        }
                    }
                });
    }

    /**
     * Opens an attachment: one that is still a local file is opened from its uri, one on the
     * server as above.
     */
    public static void openMediaFile(Context context, int deficiencyListID, Attachment attachment, String mimeType,
                                     ProgressDialogFragment progressFragment, FragmentManager fragmentManager,
                                     String dialogTag) {
        if (mimeType == null) {
            mimeType = getMimeType(attachment.getFileExtension());
        }
        Uri uri = attachment.getUri();
        if (uri != null && uri.getPath() != null && new File(uri.getPath()).exists()) {
            viewFile(context, new File(uri.getPath()), mimeType);
        } else {
            openMediaFile(context, deficiencyListID, attachment.getFilesID(), attachment.getFileExtension(),
                    mimeType, progressFragment, fragmentManager, dialogTag);
        }
    }

    /**
     * Writes the app's log (logcat) to a file in the temporary folder, to be mailed to support or
     * sent with a crash report.
     */
    public static File createLogFile(Context context) throws IOException {
        File logFile = getFile(context, TMP_DIR, LOG_FILE_NAME);
        Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
        try {
            InputStream in = process.getInputStream();
            try {
                OutputStream out = new FileOutputStream(logFile);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } finally {
            process.destroy();
        }
        return logFile;
    }

    /**
     * The licence agreement the user accepts, as HTML (res/raw/license_agreement.html).
     */
    public static String getLicenseAgreement(Context context) {
        try {
            InputStream in = context.getResources().openRawResource(R.raw.license_agreement);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to read the license agreement");
            e.printStackTrace();
            return "";
        }
    }
}
