/*
 * Keeps downloaded and locally captured pictures and attachments in a directory tree under the
 * device storage root, and builds the files and drawables that show them. A picture is addressed
 * by a storage object id, a file id and a numeric picture type. The type selects both the group
 * subdirectory in getStorageObjectPath and the local file suffix in extensionHash, while
 * PictureDownloadRunnable maps the same type to a server suffix and URL. The downloadAndSetPicture
 * variants wrap a PictureDownloadRunnable and a finish runnable in a ServerSynchronizeTask and
 * queue it in PictureDownloader, which runs only the head task; each finish runnable calls
 * finalizeRunningTask to start the next one. The runnable streams the response into storePicture,
 * which writes the file, reports progress and unpacks tile archives. Other methods create
 * thumbnails, stamp dates, move attachments into place, trim storage size and compose overlay or
 * grayscale drawables.
 */
package dk.brivelia.app.desktop.io;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.general.BitmapOrientationDecorator;
import dk.brivelia.general.async.ProgressPublisher;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeBackgroundRunnable;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;
import dk.brivelia.general.builders.PaintBuilder;
import dk.brivelia.general.communication.GetHttpClient;
import dk.brivelia.general.view.DateTimeEdit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Used as a process-wide singleton through getInstance. The Context given on the first call is
 * kept and is used for every storage-root lookup after that.
 */
public class PictureStorageManager {
    private static final String TAG = "PictureStorageManager";

    /**
     * Picture type codes. Each one is a key into extensionHash, both here and in
     * PictureDownloadRunnable. getStorageObjectPath puts codes 1–4 in PhotoList/, codes 5–9 and
     * 15–21 in DeficiencyList/, codes 10–12 in Scribble/ and codes 22–26 in SafetyRound/.
     */
    public static final int PICTURE_TYPE_PHOTOLIST_FULL = 1;
    public static final int PICTURE_TYPE_PHOTOLIST_THUMBNAIL_SMALL = 2;
    public static final int PICTURE_TYPE_PHOTOLIST_THUMBNAIL_MEDIUM = 3;
    public static final int PICTURE_TYPE_PHOTOLIST_THUMBNAIL_LARGE = 4;

    public static final int PICTURE_TYPE_DEFICIENCYLIST_FULL = 5;
    public static final int PICTURE_TYPE_DEFICIENCYLIST_THUMBNAIL_MEDIUM = 6;
    public static final int PICTURE_TYPE_DEFICIENCYLIST_THUMBNAIL_LARGE = 7;
    public static final int PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SMALL = 8;
    public static final int PICTURE_TYPE_DEFICIENCYLIST_DRAWING_FULL = 9;

    public static final int PICTURE_TYPE_SCRIBBLE_FULL = 10;
    public static final int PICTURE_TYPE_SCRIBBLE_MOBILE = 11;
    public static final int PICTURE_TYPE_SCRIBBLE_SMALL = 12;
    /**
     * Snapshot codes 13 and 14 belong to no group in getStorageObjectPath, so their files resolve
     * directly under STORAGE_DIR. PictureDownloadRunnable gives them no server suffix and no base
     * URL.
     */
    public static final int PICTURE_TYPE_SCRIBBLE_SNAPSHOT = 13;
    public static final int PICTURE_TYPE_SCRIBBLE_SNAPSHOT_SMALL = 14;
    public static final int PICTURE_TYPE_STATUS_LOG_LARGE = 15;
    public static final int PICTURE_TYPE_STATUS_LOG_SMALL = 16;

    public static final int PICTURE_TYPE_DRAWING_TILES_ARCHIVE = 17;
    public static final int PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SECTION_SMALL = 18;
    public static final int PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SECTION_LARGE = 19;
    public static final int PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SECTION_FULL = 20;
    public static final int PICTURE_TYPE_DEFICIENCYLIST_FOLDER_IMAGE_SMALL = 21;

    public static final int PICTURE_TYPE_SAFETYROUND_FULL = 22;
    public static final int PICTURE_TYPE_SAFETYROUND_MOBILE = 23;
    public static final int PICTURE_TYPE_SAFETYROUND_DRAWING = 24;
    public static final int PICTURE_TYPE_SAFETYROUND_FULL_PDF = 25;
    public static final int PICTURE_TYPE_SAFETYROUND_ZIP = 26;

    /**
     * Appended to the path of Storage.getRootFolder(context). A group directory name, which ends
     * in '/', and then an optional object id plus '/' come after it.
     */
    public static final String STORAGE_DIR = "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/";
    public static final String STORAGE_PHOTOLIST_DIR = "PhotoList/";
    public static final String STORAGE_DEFICIENCYLIST_DIR = "DeficiencyList/";
    public static final String STORAGE_SCRIBBLE_DIR = "Scribble/";
    public static final String STORAGE_SAFETY_ROUND_DIR = "SafetyRound/";
    public static final String STORAGE_FOLDER_IMAGES_DIR = "folder-icons";

    /**
     * Created lazily by getInstance and never replaced.
     */
    private static PictureStorageManager instance;
    /**
     * When set, the typed storePicture reports the byte count of every chunk it writes. It stays
     * attached to the singleton until setDownloadPublisher is called again.
     */
    private ProgressPublisher<Integer> downloadPublisher;
    /**
     * A pseudo type outside the range 1–26. The download runnables use it as the extensionHash key
     * for an extension supplied by the caller. It matches no group, so any path built from it
     * lands directly in STORAGE_DIR.
     */
    public static final int FILE_TYPE_CUSTOM_EXTENSION = 27;

    /**
     * Local suffixes. getFullFileName writes them after "<id>.", so type 7 with id 42 becomes
     * "42.thumb.large.jpg".
     */
    public static final String EXT_DEFICIENCY_LIST_THUMBNAIL_LARGE= "large.jpg";

    public static final String EXT_DRAWING_TILES_ARCHIVE = "zip";
    /**
     * Name templates. getDeficiencyLocationSectionUris replaces "-!ts!-" with a timestamp string
     * and "-!sid!-" with the section id before it builds a path. getFullFileName inserts them
     * exactly as written.
     */
    public static final String EXT_DRAWING_SECTION_FULL = "section.-!ts!-.-!sid!-.jpg";
    public static final String EXT_DRAWING_SECTION_LARGE = "section.large.-!ts!-.-!sid!-.jpg";
    public static final String EXT_DRAWING_SECTION_SMALL = "section.small.-!ts!-.-!sid!-.jpg";
    public static final String EXT_STATUS_LOG_LARGE = "large.jpg";
    public static final String EXT_STATUS_LOG_SMALL = "small.jpg";
    /**
     * This template has a "-!tc!-" placeholder. No method in this class replaces it.
     */
    public static final String EXT_SCRIBBLE_SMALL = "small.-!tc!-.jpg";
    public static final String EXT_SCRIBBLE_SNAPSHOT_LARGE = "snapshot.large.jpg";
    public static final String EXT_SCRIBBLE_SNAPSHOT_SMALL = "snapshot.medium.jpg";
    public static final String EXT_SCRIBBLE_FULL = "jpg";
    public static final String EXT_SCRIBBLE_MOBILE = "scribble.mobile.jpg";

    public static final String DEFICIENCY_EXPORT_ATTACHMENTS_FILE = "files_export.zip";
    public static final String EXPORT_ATTACHMENTS_FILE_NAME = "files_export";
    public static final String EXPORT_ATTACHMENTS_FILE_EXT = "zip";
    public static final String DEFICIENCY_EXPORT_DATA_FILE = "data_export.txt";
    /**
     * Photo-list and deficiency full pictures share this suffix. They still land in different
     * files because their group directories differ.
     */
    public static final String EXT_PICTURE_FULL_JPG = "full.jpg";
    public static final String EXT_PICTURE_FULL_PNG = "full.png";
    public static final String EXT_THUMBNAIL_SMALL = "thumb.small.jpg";

    /**
     * The full and PDF safety-round types both map to this suffix, so for the same object and id
     * they name the same file.
     */
    public static final String EXT_SAFETY_ROUND_FULL = "png";
    public static final String EXT_SAFETY_ROUND_MOBILE = "320x.png";
    public static final String EXT_SAFETY_ROUND_DRAWING = "640x480.png";
    public static final String EXT_THUMBNAIL_MEDIUM = "thumb.medium.jpg";
    public static final String EXT_THUMBNAIL_LARGE = "thumb.large.jpg";

    /**
     * A large thumbnail is 320 px wide, a medium one is 160 and a small one is 80. Heights follow
     * each image's aspect ratio, not THUMB_IMAGE_HEIGHT.
     */
    public static final int THUMB_IMAGE_WIDTH = 320;
    public static final int THUMB_IMAGE_HEIGHT = 320;
    /**
     * The bounds passed when decoding the full picture. calculateInSampleSize also recognises this
     * exact pair to trigger its portrait rule.
     */
    public static final int FULL_IMAGE_HEIGHT = 1200;
    public static final int FULL_IMAGE_WIDTH = 1600;

    /**
     * Each read in the two storePicture methods copies at most 8192 bytes.
     */
    private static final int BUFFER_SIZE = 8*1024;
    /**
     * 600 MiB, which is 629,145,600 bytes and fits in an int. manageStorageSize deletes the oldest
     * files until the tree is no larger than this.
     */
    private static final int MAX_STORAGE_SIZE = 600*1024*1024;

    /**
     * Text sizes in pixels passed to drawTimestamp. Status-log pictures use 100 and registration
     * pictures use 50.
     */
    public static final int DATESTAMP_STATUS_TEXTSIZE = 100;
    public static final int DATESTAMP_REGISTRATION_TEXTSIZE = 50;

    /**
     * The Context from the first getInstance call. It resolves the storage root on every path
     * lookup.
     */
    private Context context;
    /**
     * Local file suffix for each picture type. It is filled once in the constructor and read by
     * getFullFileName.
     */
    private HashMap<Integer,String> extensionHash;

    /**
     * The context argument only matters on the first call. Later calls return the existing
     * instance and ignore it.
     */
    public static PictureStorageManager getInstance(Context context) {
        if (instance == null) {
            instance = new PictureStorageManager(context);
        }

        return instance;
    }

    /**
     * Builds the local suffix table. It is protected, so code outside the package reaches the
     * instance through getInstance or a subclass.
     */
    protected PictureStorageManager(Context context) {
        this.context = context;
        extensionHash = new HashMap<Integer,String>();
        extensionHash.put(PICTURE_TYPE_PHOTOLIST_FULL, EXT_PICTURE_FULL_JPG);
        extensionHash.put(PICTURE_TYPE_PHOTOLIST_THUMBNAIL_SMALL, EXT_THUMBNAIL_SMALL);
        extensionHash.put(PICTURE_TYPE_PHOTOLIST_THUMBNAIL_MEDIUM, EXT_THUMBNAIL_MEDIUM);
        extensionHash.put(PICTURE_TYPE_PHOTOLIST_THUMBNAIL_LARGE, EXT_THUMBNAIL_LARGE);
        extensionHash.put(PICTURE_TYPE_DEFICIENCYLIST_FULL, EXT_PICTURE_FULL_JPG);
        extensionHash.put(PICTURE_TYPE_DEFICIENCYLIST_THUMBNAIL_MEDIUM, EXT_THUMBNAIL_MEDIUM);
        extensionHash.put(PICTURE_TYPE_DEFICIENCYLIST_THUMBNAIL_LARGE, EXT_THUMBNAIL_LARGE);
        // DRAWING_SMALL uses the same suffix as THUMBNAIL_LARGE and the same DeficiencyList/
        // directory, so for the same ids the two types resolve to one path.
        extensionHash.put(PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SMALL, EXT_THUMBNAIL_LARGE);
        extensionHash.put(PICTURE_TYPE_DEFICIENCYLIST_DRAWING_FULL, EXT_PICTURE_FULL_PNG);
        extensionHash.put(PICTURE_TYPE_SCRIBBLE_FULL,EXT_SCRIBBLE_FULL);
        extensionHash.put(PICTURE_TYPE_SCRIBBLE_MOBILE,EXT_SCRIBBLE_MOBILE);
        extensionHash.put(PICTURE_TYPE_SCRIBBLE_SMALL,EXT_SCRIBBLE_SMALL);
        extensionHash.put(PICTURE_TYPE_SCRIBBLE_SNAPSHOT,EXT_SCRIBBLE_SNAPSHOT_LARGE);
        extensionHash.put(PICTURE_TYPE_SCRIBBLE_SNAPSHOT_SMALL, EXT_SCRIBBLE_SNAPSHOT_SMALL);
        extensionHash.put(PICTURE_TYPE_STATUS_LOG_LARGE, EXT_STATUS_LOG_LARGE);
        extensionHash.put(PICTURE_TYPE_STATUS_LOG_SMALL, EXT_STATUS_LOG_SMALL);
        extensionHash.put(PICTURE_TYPE_DRAWING_TILES_ARCHIVE, EXT_DRAWING_TILES_ARCHIVE);

        extensionHash.put(PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SECTION_SMALL, EXT_DRAWING_SECTION_SMALL);
        extensionHash.put(PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SECTION_LARGE, EXT_DRAWING_SECTION_LARGE);
        extensionHash.put(PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SECTION_FULL, EXT_DRAWING_SECTION_FULL);
        // The small folder image uses the small status-log suffix in the same directory, so these
        // two types also share a path for the same ids.
        extensionHash.put(PICTURE_TYPE_DEFICIENCYLIST_FOLDER_IMAGE_SMALL, EXT_STATUS_LOG_SMALL);

        // The safety-round suffixes are stored under SafetyRound/<object>/ when an object id is
        // given, or directly in SafetyRound/ when it is null.
        extensionHash.put(PICTURE_TYPE_SAFETYROUND_FULL, EXT_SAFETY_ROUND_FULL);
        extensionHash.put(PICTURE_TYPE_SAFETYROUND_MOBILE, EXT_SAFETY_ROUND_MOBILE);
        extensionHash.put(PICTURE_TYPE_SAFETYROUND_DRAWING, EXT_SAFETY_ROUND_DRAWING);
        extensionHash.put(PICTURE_TYPE_SAFETYROUND_FULL_PDF, EXT_SAFETY_ROUND_FULL);
        extensionHash.put(PICTURE_TYPE_SAFETYROUND_ZIP, "zip");
    }

    /**
     * Only the typed storePicture reads the publisher. The path-based storePicture never reports
     * progress.
     */
    public void setDownloadPublisher(ProgressPublisher<Integer> publisher) {
        downloadPublisher = publisher;
    }

    /**
     * A FIFO queue of UI downloads shared by every downloadAndSetPicture call. Only the head task
     * is ever executed. It leaves the queue when its finish runnable calls finalizeRunningTask,
     * which then starts the next task. Every method is synchronized on the class, so scheduling
     * and finalizing do not interleave.
     */
    private static class PictureDownloader {
        /**
         * Created by the first scheduleTask call. finalizeRunningTask and isInQueue expect it to
         * exist already.
         */
        private static LinkedList<PictureDownloadTask> tasks;

        /**
         * Appends the task and tries to start the head. Requests are identified by local file
         * path.
         */
        public synchronized static void scheduleTask(PictureDownloadTask task) {
            if (tasks == null) {
                tasks = new LinkedList<PictureDownloadTask>();
            }

            // If a task for the same path is already queued or running, the new request and its
            // ImageView and adapter callback are dropped. The earlier request's view is the only
            // one updated.
            if (isInQueue(task.getPictureName())) {
                return;
            }

            // runNext executes the new task only if it is now the head, meaning the queue was
            // empty before.
            tasks.add(task);
            runNext();
        }

        /**
         * Assumes the head is the task whose finish runnable is calling. Each finish runnable must
         * call this exactly once, otherwise the queue stops at that task.
         */
        public synchronized static void finalizeRunningTask() {
            if (!tasks.isEmpty()) {
                tasks.removeFirst();
                runNext();
            }
        }

        /**
         * Looks only at the head. A RUNNING head is left alone because its finish runnable will
         * advance the queue. A PENDING head is executed. AsyncTask.execute may be called only once
         * per instance, which is why the status is checked first.
         */
        private synchronized static void runNext() {
            if (tasks == null || tasks.isEmpty())
                return;

            PictureDownloadTask current = tasks.getFirst();

            // A FINISHED head is only logged. It stays at the head until finalizeRunningTask
            // removes it.
            if (current.getTask().getStatus() == AsyncTask.Status.FINISHED) {
                Log.e("PictureStorageManager", "Current task is finished and is not finalized");
            }

            if (current.getTask().getStatus() == AsyncTask.Status.RUNNING) {
                return;
            } else if (current.getTask().getStatus() == AsyncTask.Status.PENDING) {
                    current.getTask().execute();
            }
        }

        /**
         * A linear scan over every queued task, including the running head. Names are compared
         * with equals.
         */
        private synchronized static boolean isInQueue(String pictureName) {
            for (PictureDownloadTask item : tasks) {
                if (item.getPictureName().equals(pictureName)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Pairs a ServerSynchronizeTask with its local path. The path is the queue's duplicate key.
     */
    private class PictureDownloadTask {
        private ServerSynchronizeTask task;
        private String pictureName;

        public PictureDownloadTask(ServerSynchronizeTask task, String pictureName) {
            this.task = task;
            this.pictureName = pictureName;
        }

        public ServerSynchronizeTask getTask() {
            return task;
        }

        public String getPictureName() {
            return pictureName;
        }
    }

    /**
     * The background body of a download. It has three modes. With useFormattedURL it fetches a
     * ready https URL. With useDeficiencyStorage it calls the "mc" endpoint using the query from
     * getParams. Otherwise it fetches storageUrl + object id + "/" + file id + "." + server
     * suffix. On success it writes the body through PictureStorageManager and sets status to 7.
     */
    public static class PictureDownloadRunnable extends SynchronizeBackgroundRunnable {
        //Server settings
        public static final String SERVER_DEFICIENCYLIST_PICTURE_LOCATION = "deficiencylist/";
        public static final String SERVER_PHOTOLIST_PICTURE_LOCATION = "photolist/";
        public static final String SERVER_SCRIBBLE_PICTURE_LOCATION = "scribble/";
        public static final String SERVER_SAFETYROUND_PICTURE_LOCATION = "safetyroundfiles/";

        /**
         * Server-side suffixes. They differ from the local suffixes, so a file is fetched under
         * one name and stored under another.
         */
        public static final String SERVER_PHOTOLIST_FULL_PICTURE_EXT = "fullsize.jpg";
        public static final String SERVER_PHOTOLIST_MEDIUM_PICTURE_EXT = "medium.jpg";
        public static final String SERVER_PHOTOLIST_LARGE_THUMBNAIL_EXT = "small.jpg";
        public static final String SERVER_PHOTOLIST_SMALL_THUMBNAIL_EXT = "xsmall.jpg";
        public static final String SERVER_DRAWING_SECTION = "jpg";
        public static final String SERVER_DEFICIENCYLIST_FULL_PICTURE_EXT = "fullsize.jpg";
        public static final String SERVER_DEFICIENCYLIST_FULL_DRAWING_EXT = "location.png";
        public static final String SERVER_DEFICIENCYLIST_MEDIUM_PICTURE_EXT = "ad.small.jpg";
        public static final String SERVER_DEFICIENCYLIST_LARGE_THUMBNAIL_EXT = "ad.large.jpg";
        public static final String SERVER_DEFICIENCYLIST_SMALL_DRAWING_EXT = "ad.large.jpg";
        public static final String SERVER_SCRIBLE_SMALL_PICTURE_EXT = "small.1.jpg";
        public static final String SERVER_SCRIBLE_MOBILE_PICTURE_EXT = "scribble.mobile.jpg";
        public static final String SERVER_SCRIBLE_FULL_PICTURE_EXT = "jpg";
        public static final String SERVER_STATUS_LOG_LARGE = "large.jpg";
        public static final String SERVER_STATUS_LOG_SMALL = "ad.small.jpg";
        public static final String SERVER_DEFICIENCY_LIST_FOLDER_SMALL = "ad.small.jpg";

        public static final String SERVER_SAFETYROUND_MOBILE_EXT = "320x.png";
        public static final String SERVER_SAFETYROUND_FULL_EXT_PDF = "fullsize.png";
        public static final String SERVER_SAFETYROUND_DRAWING_EXT = "640x480.png";
        /**
         * An empty suffix. Both run and getParams skip empty suffixes, so a full safety-round
         * picture is fetched as ".../safetyroundfiles/<object>/<id>" with nothing after the id.
         */
        public static final String SERVER_SAFETYROUND_FULL_EXT = "";

        public static final String SERVER_DRAWING_TILES_ARCHIVE = "zip";

        private static final String TAG = "PictureDownloadRunnable";

        private String server;
        private String storageObjectID;
        private int filesID;
        private int pictureType;
        /**
         * Server suffix for each type. The first constructor's formatted-URL branch leaves it
         * null.
         */
        private HashMap<Integer,String> extensionHash;
        /**
         * Set to a base URL ending in a group directory, or to a complete URL in formatted-URL
         * mode. It stays null for deficiency types and for types outside every group.
         */
        private volatile String storageUrl;
        /**
         * Set only by the first constructor when the remote path is not a deficiency path. It
         * makes run download storageUrl exactly as given.
         */
        private volatile boolean useFormattedURL = false;
        /**
         * Sends the request through the "mc" endpoint with getParams instead of building a URL
         * from a path.
         */
        private volatile boolean useDeficiencyStorage = false;

        private Context context;
        private SQLiteDatabase db;
        /**
         * Optional size-estimate bundle. Every call site in this class passes null.
         */
        private volatile Bundle progressBundle;
        /**
         * Destination path for formatted-URL and custom-extension downloads. Typed downloads
         * compute their own path instead.
         */
        private volatile String localStorageUri;

        /**
         * Used with a server-relative path. This constructor never sets context, so run only works
         * if the PictureStorageManager singleton already exists.
         */
        public PictureDownloadRunnable(SQLiteDatabase db, String server, String remoteStorageUri, String localStorageUri) {
            this.db = db;
            this.server = server;

            this.localStorageUri = localStorageUri;

            if (remoteStorageUri.contains(SERVER_DEFICIENCYLIST_PICTURE_LOCATION)) {
                // "deficiencylist/<object>/<filesID>.<suffix>" is fetched through the mc command,
                // as a custom-extension download stored at localStorageUri.
                String objectAndFile = remoteStorageUri.substring(remoteStorageUri.indexOf(SERVER_DEFICIENCYLIST_PICTURE_LOCATION)
                        + SERVER_DEFICIENCYLIST_PICTURE_LOCATION.length());
                // Worked example: "deficiencylist/77/123.thumb.large.jpg" gives object "77", file
                // id 123 and extension "thumb.large.jpg". A file name without a '.', or a missing
                // '/' after the object, makes substring throw. A non-numeric id makes parseInt
                // throw.
                String fileName = objectAndFile.substring(objectAndFile.indexOf('/') + 1);
                this.storageObjectID = objectAndFile.substring(0, objectAndFile.indexOf('/'));
                this.filesID = Integer.parseInt(fileName.substring(0, fileName.indexOf('.')));
                this.pictureType = FILE_TYPE_CUSTOM_EXTENSION;
                this.extensionHash = new HashMap<Integer, String>();
                this.extensionHash.put(FILE_TYPE_CUSTOM_EXTENSION, fileName.substring(fileName.indexOf('.') + 1));
                useDeficiencyStorage = true;
            } else {
                this.storageUrl = "https://" + server + "/" + remoteStorageUri;
                this.useFormattedURL = true;
            }
        }

        /**
         * Delegates with type 27, so every group branch misses, storageUrl stays null and the
         * default suffix table is built. The caller's extension is then written under key 27.
         */
        public PictureDownloadRunnable(SQLiteDatabase db, Context context, String server, String remoteStorageUri, String localStorageUri, String storageObjectID, int fileID, String fileExt) {
            this(db, context, server, storageObjectID, fileID, FILE_TYPE_CUSTOM_EXTENSION, null);
            extensionHash.put(FILE_TYPE_CUSTOM_EXTENSION, fileExt);

            // remoteStorageUri is used only for this substring test. Callers in this class always
            // pass a "deficiencylist/" path, so their downloads take the "mc" route.
            if (remoteStorageUri.contains(SERVER_DEFICIENCYLIST_PICTURE_LOCATION)) {
                useDeficiencyStorage = true;
            }

            // Set after delegation, because the delegated constructor has no local path parameter.
            this.localStorageUri = localStorageUri;
        }

        public PictureDownloadRunnable(SQLiteDatabase db, Context context, String server, String storageObjectID, int filesID, int pictureType) {
            this(db, context, server, storageObjectID, filesID, pictureType, null);
        }

        /**
         * Chooses the route from the type group. Photo-list, scribble and safety-round types get a
         * base URL. Deficiency types set useDeficiencyStorage and leave storageUrl null. Types 13,
         * 14 and 27 set neither.
         */
        public PictureDownloadRunnable(SQLiteDatabase db,Context context, String server, String storageObjectID, int filesID, int pictureType, Bundle progressBundle) {
            this.db = db;
            this.server = server;
            this.context = context;
            this.storageObjectID = storageObjectID;
            this.filesID = filesID;
            this.pictureType = pictureType;
            this.progressBundle = progressBundle;

            // A base URL ending in '/', to which run appends "<object>/<id>.<suffix>".
            if (pictureType == PICTURE_TYPE_PHOTOLIST_FULL || pictureType == PICTURE_TYPE_PHOTOLIST_THUMBNAIL_LARGE
                    || pictureType == PICTURE_TYPE_PHOTOLIST_THUMBNAIL_MEDIUM || pictureType == PICTURE_TYPE_PHOTOLIST_THUMBNAIL_SMALL) {
                storageUrl = "https://" + server + "/" + SERVER_PHOTOLIST_PICTURE_LOCATION;
            } else if (pictureType == PICTURE_TYPE_DEFICIENCYLIST_FULL
                    || pictureType == PICTURE_TYPE_DEFICIENCYLIST_THUMBNAIL_LARGE
                    || pictureType == PICTURE_TYPE_DEFICIENCYLIST_THUMBNAIL_MEDIUM
                    || pictureType == PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SMALL
                    || pictureType == PICTURE_TYPE_DEFICIENCYLIST_DRAWING_FULL
                    || pictureType == PICTURE_TYPE_STATUS_LOG_LARGE
                    || pictureType == PICTURE_TYPE_STATUS_LOG_SMALL
                    || pictureType == PICTURE_TYPE_DRAWING_TILES_ARCHIVE
                    || pictureType == PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SECTION_SMALL
                    || pictureType == PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SECTION_LARGE
                    || pictureType == PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SECTION_FULL
                    || pictureType == PICTURE_TYPE_DEFICIENCYLIST_FOLDER_IMAGE_SMALL) {
                // Deficiency pictures have no path URL. They are requested by id through
                // getParams.
                useDeficiencyStorage = true;
            } else if (pictureType == PICTURE_TYPE_SCRIBBLE_FULL
                       || pictureType == PICTURE_TYPE_SCRIBBLE_MOBILE
                       || pictureType == PICTURE_TYPE_SCRIBBLE_SMALL) {
                storageUrl = "https://" + server + "/" + SERVER_SCRIBBLE_PICTURE_LOCATION;
            } else if(pictureType == PICTURE_TYPE_SAFETYROUND_FULL
                    || pictureType == PICTURE_TYPE_SAFETYROUND_MOBILE
                    || pictureType == PICTURE_TYPE_SAFETYROUND_DRAWING
                    || pictureType == PICTURE_TYPE_SAFETYROUND_FULL_PDF
                    || pictureType == PICTURE_TYPE_SAFETYROUND_ZIP) {
                storageUrl = "https://" + server + "/" + SERVER_SAFETYROUND_PICTURE_LOCATION;
            }

            // A fresh server suffix table for each runnable, separate from the outer class's local
            // table.
            extensionHash = new HashMap<Integer, String>();
            extensionHash.put(PICTURE_TYPE_PHOTOLIST_FULL, SERVER_PHOTOLIST_FULL_PICTURE_EXT);
            extensionHash.put(PICTURE_TYPE_PHOTOLIST_THUMBNAIL_SMALL, SERVER_PHOTOLIST_SMALL_THUMBNAIL_EXT);
            // The medium photo-list thumbnail is fetched as "small.jpg" and the large one as
            // "medium.jpg". Only the server names are crossed. The local names stay thumb.medium
            // and thumb.large.
            extensionHash.put(PICTURE_TYPE_PHOTOLIST_THUMBNAIL_MEDIUM, SERVER_PHOTOLIST_LARGE_THUMBNAIL_EXT);
            extensionHash.put(PICTURE_TYPE_PHOTOLIST_THUMBNAIL_LARGE, SERVER_PHOTOLIST_MEDIUM_PICTURE_EXT);
            extensionHash.put(PICTURE_TYPE_DEFICIENCYLIST_FULL, SERVER_DEFICIENCYLIST_FULL_PICTURE_EXT);
            extensionHash.put(PICTURE_TYPE_DEFICIENCYLIST_THUMBNAIL_LARGE, SERVER_DEFICIENCYLIST_LARGE_THUMBNAIL_EXT);
            extensionHash.put(PICTURE_TYPE_DEFICIENCYLIST_THUMBNAIL_MEDIUM, SERVER_DEFICIENCYLIST_MEDIUM_PICTURE_EXT);
            // The full deficiency drawing is requested with suffix "zip", while it is stored
            // locally as "<id>.full.png".
            extensionHash.put(PICTURE_TYPE_DEFICIENCYLIST_DRAWING_FULL, SERVER_DRAWING_TILES_ARCHIVE);
            extensionHash.put(PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SMALL, SERVER_DEFICIENCYLIST_SMALL_DRAWING_EXT);
            extensionHash.put(PICTURE_TYPE_SCRIBBLE_FULL, SERVER_SCRIBLE_FULL_PICTURE_EXT);
            extensionHash.put(PICTURE_TYPE_SCRIBBLE_MOBILE, SERVER_SCRIBLE_MOBILE_PICTURE_EXT);
            extensionHash.put(PICTURE_TYPE_SCRIBBLE_SMALL, SERVER_SCRIBLE_SMALL_PICTURE_EXT);
            extensionHash.put(PICTURE_TYPE_STATUS_LOG_LARGE, SERVER_STATUS_LOG_LARGE);
            extensionHash.put(PICTURE_TYPE_STATUS_LOG_SMALL, SERVER_STATUS_LOG_SMALL);
            extensionHash.put(PICTURE_TYPE_DRAWING_TILES_ARCHIVE, SERVER_DRAWING_TILES_ARCHIVE);
            // All three section types request plain "jpg", so getParams sends ext=jpg with no
            // suffix. Only the local name tells them apart.
            extensionHash.put(PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SECTION_SMALL, SERVER_DRAWING_SECTION);
            extensionHash.put(PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SECTION_LARGE, SERVER_DRAWING_SECTION);
            extensionHash.put(PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SECTION_FULL, SERVER_DRAWING_SECTION);
            extensionHash.put(PICTURE_TYPE_DEFICIENCYLIST_FOLDER_IMAGE_SMALL, SERVER_DEFICIENCY_LIST_FOLDER_SMALL);

            // Both full safety-round variants are listed here. The PDF variant asks for
            // "fullsize.png", and the plain one has no suffix at all.
            extensionHash.put(PICTURE_TYPE_SAFETYROUND_FULL, SERVER_SAFETYROUND_FULL_EXT);
            extensionHash.put(PICTURE_TYPE_SAFETYROUND_FULL_PDF, SERVER_SAFETYROUND_FULL_EXT_PDF);
            extensionHash.put(PICTURE_TYPE_SAFETYROUND_MOBILE, SERVER_SAFETYROUND_MOBILE_EXT);
            extensionHash.put(PICTURE_TYPE_SAFETYROUND_DRAWING, SERVER_SAFETYROUND_DRAWING_EXT);
            extensionHash.put(PICTURE_TYPE_SAFETYROUND_ZIP, SERVER_DRAWING_TILES_ARCHIVE);
        }

        /**
         * Builds the ordered query for the "mc" endpoint: command, session key, object id, image
         * id, and then the suffix and extension split from the server suffix.
         */
        public LinkedHashMap<String,String> getParams() {
            String extension = "";

            // An absent or empty suffix leaves extension empty, and the suffix and ext parameters
            // are then omitted.
            if (extensionHash.get(pictureType) != null && extensionHash.get(pictureType).length() > 0) {
                extension = extensionHash.get(pictureType);
            }

            // An object id made only of digits is sent as def_list_id. Any other id is sent as
            // subdir.
            boolean idIsNumber = TextUtils.isDigitsOnly(storageObjectID);

            LinkedHashMap<String,String> params = new LinkedHashMap<String,String>();
            params.put("cmd", "mobile.file.thumbnail");
            // The session key is read from the database on every call, so a download made before
            // login carries whatever TB_Session currently returns.
            params.put("sessionkey", TB_Session.getSessionKey(db));
            params.put(idIsNumber?"def_list_id":"subdir", storageObjectID);
            params.put("image_id", String.valueOf(filesID));

            // The split happens at the last dot. "ad.large.jpg" gives suffix "ad.large" and ext
            // "jpg", while "pdf" has no dot and is sent only as ext.
            if (extension != null && extension.length() > 0) {
                int extIndex = extension.lastIndexOf('.');

                // A value that starts with its only dot, such as ".jpg", has index 0 and is sent
                // whole as ext.
                if (extIndex > 0) {
                    params.put("suffix",extension.substring(0, extIndex));
                    params.put("ext", extension.substring(extIndex+1));
                } else {
                    params.put("ext", extension);
                }

            }

            return params;
        }

        /**
         * Returns the same request that run issues in deficiency mode, as a string. It includes
         * the session key in the query.
         */
        public String getURL() {
            String url = "https://" + server + "/" + "mc";

            LinkedHashMap<String, String> params = getParams();

            GetHttpClient httpClient = new GetHttpClient();

            return httpClient.getURL(url, params);
        }

        /**
         * Synchronized on the runnable instance. The steps run in order: issue the request, read
         * the stream, adjust the progress estimate, check the HTTP status, store the file, and set
         * status 7.
         */
        @Override
        public synchronized void run() {
            InputStream is = null;
            GetHttpClient httpClient = new GetHttpClient();

            // In formatted-URL mode the full URL is fetched with no extra parameters.
            if (useFormattedURL) {
                String url = storageUrl;
                httpClient = new GetHttpClient();
                httpClient.get(url, null);

                Log.e(TAG, "Downloading " + url);
            } else {
                // The "mc" endpoint receives the query built by getParams. The type or extension
                // is carried in the query, not in the path.
                if (useDeficiencyStorage) {
                    if (extensionHash == null) return;
                    String url = "https://" + server + "/" + "mc";
                    LinkedHashMap<String, String> params = getParams();
                    httpClient = new GetHttpClient();
                    httpClient.get(url, params);

                    // The query contains the session key, so only the base address is logged
                    Log.e(TAG, "Downloading " + url);
                } else {
                    if (extensionHash == null) return;

                    String extension = "";

                    if (extensionHash.get(pictureType) != null && extensionHash.get(pictureType).length() > 0) {
                        extension = "." + extensionHash.get(pictureType);
                    }

                    // storageObjectID is placed in the URL path as given, with no encoding.
                    String url = storageUrl + storageObjectID + "/" + filesID
                            + extension;


                    httpClient = new GetHttpClient();
                    httpClient.get(url, null);

                    Log.i(TAG, "Downloading " + url);
                }
            }

            is = httpClient.getContentStream();

            // The estimate is multiplied by (estimate / actual length), using integer division.
            // Estimate 1000 with length 400 gives factor 2, and 2000 is stored. A zero length
            // throws ArithmeticException, which is caught, and the bundle then keeps its old
            // value.
            if (progressBundle != null) {
                try {
                    int estimatedContentSize = progressBundle.getInt("EstimatedSize_" + filesID);
                    int contentSize = (int)httpClient.getContentLength();
                    int factor = estimatedContentSize / contentSize;

                    progressBundle.putInt("EstimatedSize_" + filesID,  estimatedContentSize * factor);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // The stream is opened before this check, but a failed response only sets the mapped
            // status. Nothing is written, so the finish runnable sees a value other than 7.
            if (!httpClient.statusOk()) {
                status = BO_ServerComm.httpStatusToServerComm(httpClient.getStatusCode());

                return;
            }

            // With the first constructor, context is null here. The call then returns the existing
            // singleton and does not create one.
            PictureStorageManager pStore = PictureStorageManager.getInstance(context);

            // Custom-extension and prepared-URL downloads go to the caller's path. All others go
            // to the path derived from object id, file id and type.
            // A failed write keeps the status, so the file is not shown as downloaded.
            if (useFormattedURL || pictureType == FILE_TYPE_CUSTOM_EXTENSION) {
                if (!pStore.storePicture(is, localStorageUri)) return;
            } else {
                if (!pStore.storePicture(is, storageObjectID, filesID, pictureType)) return;
            }

            // 7 is the value both finish runnables in this class treat as success. Any other
            // status means the file may be absent or partial.
            status = 7;
        }
    }

    /**
     * The local path is computed first. It is both the queue's duplicate key and the URI the
     * finish runnable sets on the view. The task is queued, not executed directly, so it waits
     * behind earlier UI downloads.
     */
    public void downloadAndSetPicture(String storageObjectID, int filesID, final int pictureType, final Context context, Handler handler, final ImageView imageView, final BaseAdapter adapter) {
        final Uri fileUri = getFileUri(storageObjectID, filesID, pictureType);

        //Download Picture Synchronized Task
        SQLiteDatabase db = ((DesktopApp)context.getApplicationContext()).getReadableDatabase();

        ServerSynchronizeTask task = new ServerSynchronizeTask(context, handler,
                new PictureDownloadRunnable(db, context, ConfigurationFragment.getServer(context),
                        storageObjectID, filesID, pictureType, null),
                new ThumbnailDowloandFinishRunnable(context, imageView, fileUri, adapter));

        // If the same path is already queued, this whole task, including the view update, is
        // discarded.
        PictureDownloader.scheduleTask(new PictureDownloadTask(task, fileUri.getPath()));

    }

    /**
     * An argument whose static type is BaseAdapter selects the overload above. Other adapter
     * objects come here, and the finish runnable only notifies them if they are a
     * BaseExpandableListAdapter.
     */
    public void downloadAndSetPicture(String storageObjectID, int filesID, final int pictureType, final Context context, Handler handler, final ImageView imageView, final Object adapter) {
        final Uri fileUri = getFileUri(storageObjectID, filesID, pictureType);

        //Download Picture Synchronized Task
        SQLiteDatabase db = ((DesktopApp)context.getApplicationContext()).getReadableDatabase();

        ServerSynchronizeTask task = new ServerSynchronizeTask(context, handler,
                new PictureDownloadRunnable(db, context, ConfigurationFragment.getServer(context), storageObjectID, filesID, pictureType, null), new ThumbnailDowloandFinishRunnable(context, imageView, fileUri, adapter));

        PictureDownloader.scheduleTask(new PictureDownloadTask(task, fileUri.getPath()));

    }

    /**
     * For a server-relative path. The runnable uses the first constructor, and the caller's local
     * URI is both the destination and the duplicate key.
     */
    public void downloadAndSetPicture(String remoteStorageUri, final Uri localStorageUri, final Context context, Handler handler, final ImageView imageView, final BaseAdapter adapter) {
        final Uri fileUri = localStorageUri;

        //Download Picture Synchronized Task
        SQLiteDatabase db = ((DesktopApp)context.getApplicationContext()).getReadableDatabase();

        // The first constructor needs the singleton to exist, which holds here because this method
        // is called on it.
        ServerSynchronizeTask task = new ServerSynchronizeTask(context, handler,
                new PictureDownloadRunnable(db, ConfigurationFragment.getServer(context), remoteStorageUri, localStorageUri.getPath()), new ThumbnailDowloandFinishRunnable(context, imageView, fileUri, adapter));

        PictureDownloader.scheduleTask(new PictureDownloadTask(task, fileUri.getPath()));
    }

    /**
     * Without an adapter, the simple finish runnable only sets the URI on the view, and only after
     * success.
     */
    public void downloadAndSetPicture(String storageObjectID, int filesID, final int pictureType, final Context context, Handler handler, final ImageView imageView) {
        final Uri fileUri = getFileUri(storageObjectID, filesID, pictureType);

        //Download Picture Synchronized Task
        SQLiteDatabase db = ((DesktopApp)context.getApplicationContext()).getReadableDatabase();

        ServerSynchronizeTask task = new ServerSynchronizeTask(context, handler,
                new PictureDownloadRunnable(db, context, ConfigurationFragment.getServer(context), storageObjectID, filesID, pictureType, null), new ThumbnailSimpleDowloandFinishRunnable(context, imageView, fileUri));

        PictureDownloader.scheduleTask(new PictureDownloadTask(task, fileUri.getPath()));
    }

    /**
     * Finishes a queued download. On success with an adapter it shows the file and refreshes the
     * list. On failure with a BaseAdapter it logs the status text. Otherwise it tries to show a
     * scaled copy of whatever file exists. It always advances the queue.
     */
    private class ThumbnailDowloandFinishRunnable extends SynchronizeFinishRunnable {
        protected Uri fileUri;
        protected  ImageView imageView;
        private BaseAdapter adapter;
        private Object objectAdapter;

        private Context context;

        public ThumbnailDowloandFinishRunnable(Context context, ImageView imageView, Uri fileUri, BaseAdapter adapter) {
            this.imageView = imageView;
            this.fileUri = fileUri;
            this.adapter = adapter;
            this.context = context;
        }

        /**
         * Casting null to BaseAdapter selects the other constructor, so adapter stays null and
         * only objectAdapter is set.
         */
        public ThumbnailDowloandFinishRunnable(Context context, ImageView imageView, Uri fileUri, Object objectAdapter) {
            this(context, imageView, fileUri, (BaseAdapter)null);
            this.objectAdapter = objectAdapter;
        }

        /**
         * Assumes it runs where view calls are allowed. The Handler passed to
         * ServerSynchronizeTask decides which thread that is.
         */
        @Override
        public void run() {
            // A successful download with either kind of adapter sets the view from the file path
            // and enables it.
            if (status == 7 &&
                    imageView != null && (adapter != null || objectAdapter != null)) {
                imageView.setImageURI(fileUri);
                imageView.setEnabled(true);
                imageView.invalidate();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else if (objectAdapter != null) {
                    if (objectAdapter instanceof BaseExpandableListAdapter) {
                        ((BaseExpandableListAdapter)objectAdapter).notifyDataSetChanged();
                    }
                }

                Log.i(TAG, "Picture set: " + fileUri.getPath());
            } else if( imageView != null && adapter != null) {
                Log.e(TAG, context.getResources().getText(BO_ServerComm.getServerCommStatusTextID(this.status)).toString());
            } else if (imageView != null && adapter == null) {

                try {
                    // Reached whenever adapter is null and the first branch did not apply, on
                    // success or on failure. An 800×600 file gives 120×450, because the height is
                    // 0.75 of the original and the width is fixed at 120. A missing file decodes
                    // to null, and the resulting NullPointerException is caught and logged.
                    Bitmap image = BitmapFactory.decodeFile(fileUri.getPath());
                    int h = (int) (image.getHeight() * 0.75);
                    Bitmap bitmap1 = Bitmap.createScaledBitmap(image, 120, h, true);
                    imageView.setImageBitmap(bitmap1);
                    imageView.invalidate();
                    // createScaledBitmap may return its source when the size is unchanged, so the
                    // source is recycled only when a new bitmap was made.
                    if (bitmap1 != image) {
                        image.recycle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("PictureStorageManager", "Failed to scale bitmap");
                }
            }

            // Runs on every branch, including those with a null ImageView, so a failed download
            // never stalls the queue.
            PictureDownloader.finalizeRunningTask();
        }
    }

    /**
     * Used when no adapter is given. A failed download leaves the view as it was.
     */
    private class ThumbnailSimpleDowloandFinishRunnable extends ThumbnailDowloandFinishRunnable {
        public ThumbnailSimpleDowloandFinishRunnable(Context context, ImageView imageView, Uri fileUri) {
            super(context, imageView, fileUri, (BaseAdapter)null);
        }

        @Override
        public void run() {
            // The file is shown only after success. The queue still advances on failure.
            if (status == 7 &&
                    imageView != null) {
                imageView.setImageURI(fileUri);
                imageView.invalidate();
            }

            // Called exactly once per queued task, as PictureDownloader requires.
            PictureDownloader.finalizeRunningTask();
        }
    }

    /* Download picture without ui updates */
    public void downloadPicture(String storageObjectID, int filesID, final int pictureType, final Context context, Handler handler, SynchronizeFinishRunnable finishRunnable) {
        //Download Picture Synchronized Task
        SQLiteDatabase db = ((DesktopApp)context.getApplicationContext()).getReadableDatabase();

        // Executed directly instead of through PictureDownloader. It is not de-duplicated and can
        // run next to queued downloads. If its finishRunnable called finalizeRunningTask, that
        // would remove whichever queued task is currently at the head.
        ServerSynchronizeTask task = new ServerSynchronizeTask(context, handler,
                new PictureDownloadRunnable(db, context, ConfigurationFragment.getServer(context), storageObjectID, filesID, pictureType, null), finishRunnable);
        task.execute();
    }

    /* Download picture from a direct URI */
    public void downloadPicture(String remoteStorageUri, final Uri localStorageUri, final Context context, Handler handler, SynchronizeFinishRunnable finishRunnable) {
        //Download Picture Synchronized Task
        SQLiteDatabase db = ((DesktopApp)context.getApplicationContext()).getReadableDatabase();

        // Also executed directly. The first constructor parses or forwards the remote path, and
        // the file is written to the caller's local path.
        ServerSynchronizeTask task = new ServerSynchronizeTask(context, handler,
                new PictureDownloadRunnable(db, ConfigurationFragment.getServer(context), remoteStorageUri, localStorageUri.getPath()), finishRunnable);
        task.execute();
    }

    /* Download custom attachments belonging to a deficiency */
    public void downloadDeficiencyAttachment(String localStorageUri, String storageObjectID, int filesID, String extension, Context context, Handler handler, SynchronizeFinishRunnable finishRunnable) {
        SQLiteDatabase db = ((DesktopApp)context.getApplicationContext()).getReadableDatabase();
        // Object "77", id 123 and extension "pdf" give "deficiencylist/77/123.pdf". The
        // "deficiencylist/" prefix makes the runnable use the "mc" endpoint with ext=pdf and write
        // to localStorageUri.
        String remoteDeficiecyFile = PictureDownloadRunnable.SERVER_DEFICIENCYLIST_PICTURE_LOCATION + storageObjectID + "/" + String.valueOf(filesID) + "." + extension;

        ServerSynchronizeTask task = new ServerSynchronizeTask(context, handler,
                new PictureDownloadRunnable(db, context, ConfigurationFragment.getServer(context), remoteDeficiecyFile, localStorageUri, storageObjectID, filesID, extension), finishRunnable);
        task.execute();
    }

    public void downloadAndSetDeficiencyAttachment(Uri fileUri, String storageObjectID, int filesID, String extension, Context context, Handler handler, SynchronizeFinishRunnable finishRunnable) {
        SQLiteDatabase db = ((DesktopApp)context.getApplicationContext()).getReadableDatabase();
        // Same request as downloadDeficiencyAttachment. Only the destination comes from a Uri's
        // path.
        String remoteDeficiecyFile = PictureDownloadRunnable.SERVER_DEFICIENCYLIST_PICTURE_LOCATION + storageObjectID + "/" + String.valueOf(filesID) + "." + extension;

        ServerSynchronizeTask task = new ServerSynchronizeTask(context, handler,
                new PictureDownloadRunnable(db, context, ConfigurationFragment.getServer(context), remoteDeficiecyFile, fileUri.getPath(), storageObjectID, filesID, extension), finishRunnable);
        task.execute();
    }

    /**
     * Copies the stream to localPath in 8 KiB chunks and closes both streams. The parent directory
     * must already exist; otherwise createNewFile throws and the partial file is removed.
     * FileOutputStream truncates an existing file, so a repeat download overwrites it. Returns
     * whether the file was written.
     */
    public boolean storePicture(InputStream is, String localPath) {
        BufferedInputStream bis = new BufferedInputStream(is);
        BufferedOutputStream bos = null;
        File localFile = new File(localPath);

        try {
            if (!localFile.exists()) {
                localFile.createNewFile();
            }

            bos = new BufferedOutputStream(new FileOutputStream(localPath));

            byte[] buffer = new byte[BUFFER_SIZE];
            int readCount = 0;

            // read returns -1 at end of stream. A short read writes only the readCount bytes
            // actually read.
            while ((readCount = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                bos.write(buffer, 0, readCount);
            }

            bos.flush();
            bos.close();
            is.close();
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();

            try {
                if (bos != null) bos.close();
                is.close();
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }

            //Delete file being written if stream fails
            localFile.delete();
            return false;
        }
    }

    /**
     *  Store picture to file. Copies the InputStream of the downloaded picture to the file for the given picture type,
     *  creating the file and its directory if they do not yet exist. Drawing tile archives are unpacked afterwards.
     *
     * @param is - InputStream to the downloaded picture.
     * @param storageObjectID - The ID of the storage object the picture belongs to
     * @param pictureFileID - UID of the picture
     * @param pictureType - picture type
     * @return whether the file was written
     */
    public boolean storePicture(InputStream is, String storageObjectID, int pictureFileID, int pictureType)
    {
        BufferedOutputStream bos = null;

        //Picture scribbles are saved in a directory for scribbles so we leave storageObjectID = null for directory concatenation.
        if (pictureType == PICTURE_TYPE_SCRIBBLE_FULL || pictureType == PICTURE_TYPE_SCRIBBLE_MOBILE || pictureType == PICTURE_TYPE_SCRIBBLE_SMALL) {
            storageObjectID = null;
        }

        // Object "AB", id 5 and type 3 give STORAGE_DIR + "PhotoList/AB/5.thumb.medium.jpg".
        String pictureNewPath = getFullFileName(storageObjectID, pictureFileID, pictureType);
        File pictureFile = new File(pictureNewPath);
        BufferedInputStream bis = new BufferedInputStream(is);

        try
        {
            //Check if file does not exist and create it
            if (!pictureFile.exists())
            {
                //create directory if it does not exist
                File dir = new File(getStorageObjectPath(storageObjectID, pictureType));
                // The result of mkdirs is not checked. If the directory could not be made,
                // createNewFile throws IOException, and the catch removes the file and returns
                // false.
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                pictureFile.createNewFile();
            }

            // FileOutputStream truncates, so downloading again replaces the earlier content.
            bos = new BufferedOutputStream(new FileOutputStream(pictureNewPath));

            byte[] buffer = new byte[BUFFER_SIZE];
            int readCount = 0;

            while ((readCount = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                bos.write(buffer, 0, readCount);

                // Progress is reported for each chunk, up to 8192 bytes, with 0 as the first
                // argument.
                if (downloadPublisher != null) {
                    downloadPublisher.publishProgressValue(0, readCount);
                }

                Log.i("Async_Task_Manager", "Processed " + readCount);
            }

            bos.flush();
            bos.close();
            is.close();

            // A tile archive is unpacked into its object directory after the streams are closed.
            // The archive itself is then deleted, so only the unpacked files remain.
            if (pictureType == PictureStorageManager.PICTURE_TYPE_DRAWING_TILES_ARCHIVE) {
                if (pictureFile.exists()) {
                    String unpackPath = getStorageObjectPath(storageObjectID, pictureType);
                    File dir = new File(unpackPath);

                    // For object "77" and id 123, the call receives STORAGE_DIR +
                    // "DeficiencyList/77/", 123 and "zip".
                    ZipManager.getInstance().unpackZip(dir.getPath() + "/", pictureFileID, EXT_DRAWING_TILES_ARCHIVE);

                    //Delete file after it is no longer needed
                    pictureFile.delete();
                }
            }
            return true;
        }
        catch (IOException ex) {
            ex.printStackTrace();

            try {
                if (bos != null) bos.close();
                is.close();
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }

            //Delete file being written if stream fails
            pictureFile.delete();
            return false;
        }
    }

    /**
     * Remove the oldest picture files while the picture storage exceeds its maximum size.
     * @throws IOException if could not find files to delete
     */
    public void manageStorageSize() throws IOException {
        //Create storage folders if they do not exist
        File photoListStorage = new File(getStorageObjectPath(null, PICTURE_TYPE_PHOTOLIST_FULL));

        // A null uid gives each group directory itself. The four group directories are created
        // before the size scan and the deletion walk read the tree.
        if (!photoListStorage.exists())
            photoListStorage.mkdirs();

        File defListStorage = new File(getStorageObjectPath(null, PICTURE_TYPE_DEFICIENCYLIST_FULL));

        if (!defListStorage.exists())
            defListStorage.mkdirs();

        File scribbleListStorage = new File(getStorageObjectPath(null, PICTURE_TYPE_SCRIBBLE_FULL));

        if (!scribbleListStorage.exists())
            scribbleListStorage.mkdirs();

        File safetyListStorage = new File(getStorageObjectPath(null, PICTURE_TYPE_SAFETYROUND_FULL));

        if (!safetyListStorage.exists())
            safetyListStorage.mkdirs();

        // How far the tree under STORAGE_DIR is over the limit. A tree of 650 MiB gives +50 MiB,
        // while any value of zero or below skips the loop.
        long tempTotalSize = Storage.dirSize(new File(Storage.getRootFolder(context), STORAGE_DIR), null) - MAX_STORAGE_SIZE;
        long totalDeleted = 0;

        // One oldest file is deleted per pass, and its size is subtracted until the tree is back
        // under the limit.
        while (tempTotalSize > 0) {
            totalDeleted = deleteOldestPicture();

            // A zero return means no file was found, or the oldest file was empty. Throwing here
            // ends the loop instead of repeating forever.
            if (totalDeleted == 0) {
                throw new IOException("No files to delete");
            }
            tempTotalSize -= totalDeleted;
        }
    }

    /**
     * Decodes a file at a power-of-two reduction that keeps both sides at least 320. It returns
     * null for a missing file, and the decoder returns null for data it cannot read.
     */
    public static Bitmap decodeFile(File imgFile) {
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Worked example: 2000×1500 halves to 1000×750 with scale 2, then to 500×375 with
            // scale 4. The next halving would give 250, so the loop stops at scale 4. An image
            // already under 640 on a side keeps scale 1.
            int scale = 1;
            o.inJustDecodeBounds = true;

            // The first pass only reads bounds and uses up its stream, so a second stream is
            // opened for the pixel decode.
            FileInputStream boundsStream = new FileInputStream(imgFile);
            BitmapFactory.decodeStream(boundsStream, null, o);
            closeQuietly(boundsStream);

            int width = o.outWidth;
            int height = o.outHeight;

            //Halve the size while both sides stay at least the thumbnail size
            while (width / 2 >= THUMB_IMAGE_WIDTH && height / 2 >= THUMB_IMAGE_HEIGHT) {
                width /= 2;
                height /= 2;
                scale *= 2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // The scale found by the loop is always a power of two, which the decoder applies as
            // it is.
            o2.inSampleSize = scale;

            FileInputStream pixelStream = new FileInputStream(imgFile);
            Bitmap bitmap = BitmapFactory.decodeStream(pixelStream, null, o2);
            closeQuietly(pixelStream);

            return bitmap;
        } catch (FileNotFoundException ex) {
            Log.e("PictureStorageManager", ex.getMessage());
            ex.printStackTrace();

            return null;
        }
    }

    /**
     * Close errors are only printed, so a failure while closing does not lose a bitmap that has
     * already been decoded.
     */
    private static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks every object directory under PhotoList/ and deletes, in all objects, each file whose
     * name starts with "<id>.". Id 5 removes "5.full.jpg" but not "55.full.jpg". It returns true
     * if at least one delete succeeded.
     */
    public boolean deletePhotoListPictureAndThumbnails(int pictureItemId) {
        File photoListPath = new File(getStorageObjectPath(null, PICTURE_TYPE_PHOTOLIST_FULL));
        // listFiles returns null when PhotoList/ does not exist, so that directory must already
        // exist.
        File []photoListItem = photoListPath.listFiles();
        boolean deleteSuccess = false;

        //List all files under the photolist directory
        for (File item : photoListItem) {
            //delete files corresponding to the picture ID number
            for ( File pictureItem : item.listFiles()) {
                // The trailing dot in the prefix stops ids that share leading digits from
                // matching.
                if (pictureItem.getName().startsWith(String.valueOf(pictureItemId) + ".")) {
                    //Delete file
                    deleteSuccess |= pictureItem.delete();
                }
            }
        }

        return deleteSuccess;
    }

    /**
     * Deletes the four photo-list files that getFullFileName derives for one object. It is true if
     * any of them existed and was removed.
     */
    public boolean deletePhotoListPictureAndThumbnails(String storageObjectID, int pictureID) {
        boolean deleteSuccess =false;
        int[] types = {PICTURE_TYPE_PHOTOLIST_FULL, PICTURE_TYPE_PHOTOLIST_THUMBNAIL_SMALL, PICTURE_TYPE_PHOTOLIST_THUMBNAIL_MEDIUM, PICTURE_TYPE_PHOTOLIST_THUMBNAIL_LARGE};

        for (int type : types) {
            deleteSuccess |=new File(getFullFileName(storageObjectID, pictureID, type)).delete();
        }

        return deleteSuccess;
    }

    /**
     * Covers all twelve types of the deficiency group. Types that share a path with another type
     * find nothing the second time.
     */
    public boolean deleteDeficiencyListPictureAndThumbnails(String storageObjectID, int pictureID) {
        boolean deleteSuccess =false;
        int[] types = {PICTURE_TYPE_DEFICIENCYLIST_FULL, PICTURE_TYPE_DEFICIENCYLIST_THUMBNAIL_MEDIUM, PICTURE_TYPE_DEFICIENCYLIST_THUMBNAIL_LARGE,
                        PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SMALL, PICTURE_TYPE_DEFICIENCYLIST_DRAWING_FULL,
                        PICTURE_TYPE_STATUS_LOG_LARGE, PICTURE_TYPE_STATUS_LOG_SMALL,
                        PICTURE_TYPE_DRAWING_TILES_ARCHIVE, PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SECTION_SMALL,
                        PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SECTION_LARGE, PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SECTION_FULL,
                        PICTURE_TYPE_DEFICIENCYLIST_FOLDER_IMAGE_SMALL
                        };

        for (int type : types) {
            deleteSuccess |=new File(getFullFileName(storageObjectID, pictureID, type)).delete();
        }

        return deleteSuccess;
    }

    /**
     * Uses a null object id, matching the flat Scribble/ layout that storePicture uses for these
     * types.
     */
    public boolean deleteScribblePicturesAndThumbnail(int pictureID) {
        boolean deleteSuccess =false;
        int[] types = {PICTURE_TYPE_SCRIBBLE_FULL, PICTURE_TYPE_SCRIBBLE_MOBILE, PICTURE_TYPE_SCRIBBLE_SMALL};

        for (int type : types) {
            deleteSuccess |=new File(getFullFileName(null, pictureID, type)).delete();
        }

        return deleteSuccess;
    }

    /**
     * Uses a null object id, so it looks directly in SafetyRound/ with no object subdirectory.
     * FULL and FULL_PDF resolve to the same name.
     */
    public boolean deleteSafetyRoundPicturesAndThumbnail(int pictureID) {
        boolean deleteSuccess = false;
        int[] types = {PICTURE_TYPE_SAFETYROUND_FULL, PICTURE_TYPE_SAFETYROUND_MOBILE, PICTURE_TYPE_SAFETYROUND_DRAWING,
                PICTURE_TYPE_SAFETYROUND_FULL_PDF, PICTURE_TYPE_SAFETYROUND_ZIP};

        for (int type : types) {
            deleteSuccess |=new File(getFullFileName(null, pictureID, type)).delete();
        }

        return deleteSuccess;
    }

    /**
     * A public name for getFileUri. The Uri has only a path and no scheme.
     */
    public Uri getPictureUri(String storageObjectID, int pictureID, int pictureType) {
        return getFileUri(storageObjectID, pictureID, pictureType);
    }

    /**
     * Object "77", id 123 and extension "pdf" give a path-only Uri ending in
     * "DeficiencyList/77/123.pdf".
     */
    public Uri getDeficiencyAttachmentUri(String storageObjectID, int pictureID, String extension) {
        String root = Storage.getRootFolder(context).getPath();
        String path = root + STORAGE_DIR + STORAGE_DEFICIENCYLIST_DIR + storageObjectID + "/" + String.valueOf(pictureID) + "." + extension;

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.path(path);
        return uriBuilder.build();
    }

    /**
     * Returns the local Uri and the server-relative path for one drawing section.
     */
    public Pair<Uri,String> getDeficiencyLocationSectionUris(String deficiencyId, int fileId, int sectionId, String timestampString, String extensionsTemplate) {
        // Template EXT_DRAWING_SECTION_SMALL with timestamp "T" and section 4 becomes
        // "section.small.T.4.jpg".
        extensionsTemplate = extensionsTemplate.replace("-!ts!-", timestampString).replace("-!sid!-", String.valueOf(sectionId));

        // Continuing the example: deficiency "77" and file 123 give
        // "77/123.section.small.T.4.jpg", which is used for both the local and the server path.
        String storageObjectID = deficiencyId + "/" + String.valueOf(fileId) + "." + extensionsTemplate;
        String fullPath = Storage.getRootFolder(context).getPath() + STORAGE_DIR + STORAGE_DEFICIENCYLIST_DIR + storageObjectID;

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.path(fullPath);

        // "deficiencylist/77/123.section.small.T.4.jpg" suits the server-path runnable
        // constructor. It parses object 77 and id 123, and getParams sends suffix
        // "section.small.T.4" with ext "jpg".
        String fullServerPath = PictureDownloadRunnable.SERVER_DEFICIENCYLIST_PICTURE_LOCATION + storageObjectID;

        return new Pair<Uri, String>(uriBuilder.build(), fullServerPath);
    }

    /**
     * Tests the path that getFullFileName derives, the same one storePicture writes for these
     * arguments.
     */
    public boolean checkPictureExistence(String storageObjectID, int filesID, final int pictureType) {
        String filePath = getFullFileName(storageObjectID, filesID, pictureType);
        return checkPictureExistence(filePath);
    }

    /**
     * Create photolist directory if it does not exist
     */
    public void createPhotoListDir(String uid) {
        //create directory if it does not exist
        File dir = new File(getStorageObjectPath(uid, PICTURE_TYPE_PHOTOLIST_FULL));

        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Create deficiency directory if it does not exist
     */
    public void createDeficiencyListDir(String uid) {
        //create directory if it does not exist
        File dir = new File(getStorageObjectPath(uid, PICTURE_TYPE_DEFICIENCYLIST_FULL));

        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Delete photolist directory
     */
    public void deletePhotoListDir(String uid) {
        File dir = new File(getStorageObjectPath(uid, PICTURE_TYPE_PHOTOLIST_FULL));

        if (dir.exists()) {
            Storage.deleteDir(dir);
        }
    }

    /**
     * Delete deficiencylist directory
     */
    public void deleteDeficiencyListDir(String uid) {
        File dir = new File(getStorageObjectPath(uid, PICTURE_TYPE_DEFICIENCYLIST_FULL));

        if (dir.exists()) {
            Storage.deleteDir(dir);
        }
    }

    /**
     * Removes the whole Scribble/ tree, because scribbles are stored flat without object
     * directories.
     */
    public void deleteScribbletDir() {
        File dir = new File(getStorageObjectPath(null, PICTURE_TYPE_SCRIBBLE_FULL));

        if (dir.exists()) {
            Storage.deleteDir(dir);
        }
    }

    public void deleteSafetyRoundDir() {
        File dir = new File(getStorageObjectPath(null, PICTURE_TYPE_SAFETYROUND_FULL));

        if (dir.exists()) {
            Storage.deleteDir(dir);
        }
    }

    /**
     * The tmp directory sits beside downloads/, outside STORAGE_DIR, so manageStorageSize never
     * counts it.
     */
    public void deleteTemporaryDirectory() {
        File dir = new File(Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/tmp/");

        if (dir.exists()) {
            Storage.deleteDir(dir);
        }
    }

    /**
     * Builds the path as group path + id + "." + suffix. A type missing from extensionHash, such
     * as 27, gets the literal suffix "null", for example "5.null".
     */
    public String getFullFileName(String storageObjectID,int pictureID, int pictureType) {
        String fileName = String.valueOf(pictureID) + "." + extensionHash.get(pictureType);
        String storagePath = getStorageObjectPath(storageObjectID, pictureType);
        return storagePath + fileName;
    }

    /**
     * The path-only Uri built here is also what the download queue uses as its duplicate key,
     * through getPath.
     */
    private Uri getFileUri(String storageObjectID, int pictureID, int pictureType) {
        String pictureFileFullName = getFullFileName(storageObjectID, pictureID, pictureType);
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.path(pictureFileFullName);

        return uriBuilder.build();
    }

    public boolean checkPictureExistence(String pictureFileFullName) {
        File file = new File(pictureFileFullName);

        if (!file.exists()) {
            return false;
        }

        return true;
    }

    /**
     * Finds the least recently modified entry exactly three levels below STORAGE_DIR, that is
     * group, then object, then file. It deletes that entry and returns its length as measured
     * before the delete, or 0 if nothing was found.
     */
    private long deleteOldestPicture() {

        final String root = Storage.getRootFolder(context).getPath();
        File storageDir = new File(root + STORAGE_DIR);
        File[] subDirs = storageDir.listFiles();
        // Starting at Long.MAX_VALUE means the first file examined always becomes the candidate.
        long lastModifiedTime = Long.MAX_VALUE;
        File photoToBeDeleted = null;

        // The first level holds the group directories, such as PhotoList/ and DeficiencyList/.
        for (File item : subDirs) {
            if (item != null) {
                //go 2 levels deeper and find the least recently modified file
                for (File subDirImages : item.listFiles()) {
                    if (subDirImages != null) {
                        try {

                            // For a plain file at the second level, such as a flat scribble file,
                            // listFiles is null. The loop then throws NullPointerException, which
                            // the catch logs, so such files are never chosen.
                            for (File itemNode : subDirImages.listFiles()) {
                                if (lastModifiedTime > itemNode.lastModified()) {
                                    lastModifiedTime = itemNode.lastModified();
                                    photoToBeDeleted = itemNode;
                                }
                            }
                        } catch (NullPointerException ex) {
                            Log.e(TAG, ex.toString());
                        }
                    }
                }
            }
        }

        if (photoToBeDeleted == null)
            return 0;

        // The length is read before deletion, because it would be 0 once the file is gone.
        long size = photoToBeDeleted.length();
        photoToBeDeleted.delete();

        return size;
    }

    /**
     * The result always ends with '/': uid 'AB' with PHOTOLIST_FULL gives
     * <root>/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/PhotoList/AB/. A type
     * outside every group, such as FILE_TYPE_CUSTOM_EXTENSION, yields STORAGE_DIR itself.
     */
    private String getStorageObjectPath(String uid, int pictureType) {
        // Group paths are rebuilt from the storage root on every call, so they follow whatever
        // Storage.getRootFolder returns at that moment.
        final String root = Storage.getRootFolder(context).getPath();
        String storageObjectTypeDir = root + STORAGE_DIR;

        if (pictureType == PICTURE_TYPE_PHOTOLIST_FULL || pictureType == PICTURE_TYPE_PHOTOLIST_THUMBNAIL_LARGE
            || pictureType == PICTURE_TYPE_PHOTOLIST_THUMBNAIL_MEDIUM || pictureType == PICTURE_TYPE_PHOTOLIST_THUMBNAIL_SMALL) {
            storageObjectTypeDir += STORAGE_PHOTOLIST_DIR;
        } else if (pictureType == PICTURE_TYPE_DEFICIENCYLIST_FULL
                || pictureType == PICTURE_TYPE_DEFICIENCYLIST_THUMBNAIL_LARGE
                || pictureType == PICTURE_TYPE_DEFICIENCYLIST_THUMBNAIL_MEDIUM
                || pictureType == PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SMALL
                || pictureType == PICTURE_TYPE_DEFICIENCYLIST_DRAWING_FULL
                || pictureType == PICTURE_TYPE_STATUS_LOG_LARGE
                || pictureType == PICTURE_TYPE_STATUS_LOG_SMALL
                || pictureType == PICTURE_TYPE_DRAWING_TILES_ARCHIVE
                || pictureType == PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SECTION_SMALL
                || pictureType == PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SECTION_LARGE
                || pictureType == PICTURE_TYPE_DEFICIENCYLIST_DRAWING_SECTION_FULL
                || pictureType == PICTURE_TYPE_DEFICIENCYLIST_FOLDER_IMAGE_SMALL) {
            storageObjectTypeDir += STORAGE_DEFICIENCYLIST_DIR;
        } else if(pictureType == PICTURE_TYPE_SCRIBBLE_FULL
                  || pictureType == PICTURE_TYPE_SCRIBBLE_MOBILE
                  || pictureType == PICTURE_TYPE_SCRIBBLE_SMALL) {
            storageObjectTypeDir += STORAGE_SCRIBBLE_DIR;
        } else if (pictureType == PICTURE_TYPE_SAFETYROUND_FULL
                || pictureType == PICTURE_TYPE_SAFETYROUND_MOBILE
                || pictureType == PICTURE_TYPE_SAFETYROUND_DRAWING
                || pictureType == PICTURE_TYPE_SAFETYROUND_FULL_PDF
                || pictureType == PICTURE_TYPE_SAFETYROUND_ZIP) {
                storageObjectTypeDir += STORAGE_SAFETY_ROUND_DIR;
        }

        // A null uid gives the group directory itself. That is used for flat scribble and
        // safety-round files and for creating the group directories.
        String fullObjectPath = uid == null? storageObjectTypeDir : storageObjectTypeDir + uid + "/";

        return fullObjectPath;
    }

    /**
     * Writes "<id>.large.jpg" and "<id>.small.jpg" under DeficiencyList/<dlID>/ from a source
     * picture, leaving the source where it is. It returns 1 on success. Any exception returns -1,
     * possibly after one of the files has already been written.
     */
    public Integer generateStatusLogFiles(Context context, File fileFullSize, Integer pictureID, Integer dlID, boolean applyTimestamp) {
        try {
            String srcPath = fileFullSize.getAbsolutePath();

            //Retrieve the path to which thumbnail has to be saved and also check is it exists and create it if not
            String targetPath = getStorageObjectPath(dlID == null? null : String.valueOf(dlID), PICTURE_TYPE_DEFICIENCYLIST_FULL);
            File targetDirectory = new File(targetPath);

            if (!targetDirectory.exists()) {
                // mkdir creates only the last level, so DeficiencyList/ must already exist. If it
                // does not, FileOutputStream throws FileNotFoundException and the method returns
                // -1.
                targetDirectory.mkdir();
            }

            //Get the File
            File compressedLargeThumbnailFile = new File(getPictureUri(dlID == null ? null : String.valueOf(dlID),
                    pictureID.intValue(), PICTURE_TYPE_STATUS_LOG_LARGE).getPath());

            File compressedSmallThumbnailFile = new File(getPictureUri(dlID == null ? null : String.valueOf(dlID),
                    pictureID.intValue(), PICTURE_TYPE_STATUS_LOG_SMALL).getPath());

            // A full-resolution decode. An unreadable source gives null, and the
            // NullPointerException on compress is caught and returns -1.
            Bitmap fullResBm = BitmapFactory.decodeFile(srcPath);

            //Save full size picture with changes to it
            FileOutputStream fullResJpegStream = new FileOutputStream(compressedLargeThumbnailFile);
            // The large file is a quality-90 JPEG re-encoding at the source's full pixel size.
            fullResBm.compress(Bitmap.CompressFormat.JPEG, 90, fullResJpegStream);

            fullResJpegStream.flush();
            fullResJpegStream.close();
            //Copy EXIF data from the original picture
            Storage.exifCopy(srcPath, compressedLargeThumbnailFile.getPath());

            // The stamp is drawn on fullResBm and written over the large file, after the EXIF
            // copy.
            if (applyTimestamp) {
                drawTimestamp(context, compressedLargeThumbnailFile, fullResBm, PictureStorageManager.DATESTAMP_STATUS_TEXTSIZE);
            }

            fullResBm.recycle();

            // The RGB_565 decode at quarter sampling keeps memory low before scaling to 160 px. A
            // 4000×3000 source decodes near 1000×750, the scale is 1000/160 = 6.25, and the height
            // is 120.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = 4;
            Bitmap originalBitmap = BitmapFactory.decodeFile(srcPath, options);

            // The height follows the sampled bitmap's aspect ratio, so the small picture keeps the
            // source proportions.
            float scale = originalBitmap.getWidth() / (THUMB_IMAGE_WIDTH / 2f);
            int scaledHeight = (int)((float)originalBitmap.getHeight() / scale);

            Bitmap smallBitmap = Bitmap.createScaledBitmap(originalBitmap, (int)(THUMB_IMAGE_WIDTH / 2f), scaledHeight, true);

            FileOutputStream smallJpegStream = new FileOutputStream(compressedSmallThumbnailFile);
            smallBitmap.compress(Bitmap.CompressFormat.JPEG, 90, smallJpegStream);

            smallBitmap.recycle();

            smallJpegStream.flush();
            smallJpegStream.close();

            Storage.exifCopy(srcPath, compressedSmallThumbnailFile.getPath());

            // createScaledBitmap can return its source when the size already matches. That would
            // already have been recycled above, so the source is recycled only if it differs.
            if (smallBitmap != originalBitmap) {
                originalBitmap.recycle();
            }
        } catch (FileNotFoundException ex) {
            Log.w(TAG, "Couldn`t find original temporary file.");
            ex.printStackTrace();

            // Every failure gives the same -1, and only the logged message tells which step
            // failed.
            return -1;
        } catch (IOException ex) {
            Log.w(TAG, "Failed to compress thumbnails");
            ex.printStackTrace();

            return -1;
        } catch (NullPointerException ex) {
            Log.w(TAG, "Failed to find file");
            ex.printStackTrace();

            return -1;
        } catch (Exception ex) {
            ex.printStackTrace();

            return -1;
        }

        return 1;
    }

    /**
     * Writes 320, 160 and 80 px wide JPEG thumbnails under PhotoList/<dlObjectId>/ and then
     * renames the source into the full-size slot. It returns 1 on success or -1 on any exception,
     * and thumbnails written before the failure stay on disk.
     */
    public Integer createThumbnailsForPhotoList(File file, Integer pictureId, Integer dlObjectId) {
        try {
            //Retrieve the path to which thumbnail has to be saved and also check is it exists and create it if not
            String targetPath = getStorageObjectPath(dlObjectId == null? null : String.valueOf(dlObjectId), PICTURE_TYPE_PHOTOLIST_FULL);
            File targetDirectory = new File(targetPath);

            if (!targetDirectory.exists()) {
                // Only the last directory level is created, so PhotoList/ must exist first.
                targetDirectory.mkdir();
            }

            //Get the File
            File fullFile = new File(getPictureUri(dlObjectId == null? null : String.valueOf(dlObjectId), pictureId.intValue(), PICTURE_TYPE_PHOTOLIST_FULL).getPath());
            File largeThumbnailFile   = new File(getPictureUri(dlObjectId == null? null : String.valueOf(dlObjectId), pictureId.intValue(), PICTURE_TYPE_PHOTOLIST_THUMBNAIL_LARGE).getPath());
            File mediumThumbnailFile  = new File(getPictureUri(dlObjectId == null? null : String.valueOf(dlObjectId), pictureId.intValue(), PICTURE_TYPE_PHOTOLIST_THUMBNAIL_MEDIUM).getPath());
            File smallThumbnailFile   = new File(getPictureUri(dlObjectId == null ? null : String.valueOf(dlObjectId), pictureId.intValue(), PICTURE_TYPE_PHOTOLIST_THUMBNAIL_SMALL).getPath());

            //Generate and fill thumbnail File objects
            Bitmap maximumBitmap = decodeSampledBitmapFromResource(file, FULL_IMAGE_WIDTH, FULL_IMAGE_HEIGHT);

            // For a 1600×1200 decode, the three heights are 240, 120 and 60.
            float actualScale_1 = maximumBitmap.getWidth() / (float) THUMB_IMAGE_WIDTH;
            float scaledHeightThumb_1 = maximumBitmap.getHeight() / actualScale_1;

            float actualScale_2 = maximumBitmap.getWidth() / (THUMB_IMAGE_WIDTH / 2f);
            float scaledHeightThumb_2 = maximumBitmap.getHeight() / actualScale_2;

            float actualScale_3 = maximumBitmap.getWidth() / (THUMB_IMAGE_WIDTH / 4f);
            float scaledHeightThumb_3 = maximumBitmap.getHeight() / actualScale_3;

            // Released before any thumbnail is decoded, so two large bitmaps are never held at
            // once.
            maximumBitmap.recycle();

            // Decodes again from the file with a sample size suited to the target.
            // createScaledBitmap then sets the exact thumbnail size.
            Bitmap resizedLargeThumbnail = decodeSampledBitmapFromResource(file, THUMB_IMAGE_WIDTH, (int) scaledHeightThumb_1);
            // The reassignment drops the sampled bitmap without recycling it. Only the scaled
            // result is recycled after writing.
            resizedLargeThumbnail = Bitmap.createScaledBitmap(resizedLargeThumbnail, THUMB_IMAGE_WIDTH, (int) scaledHeightThumb_1, true);

            FileOutputStream jpegStream1 = new FileOutputStream(largeThumbnailFile);

            resizedLargeThumbnail.compress(Bitmap.CompressFormat.JPEG, 90, jpegStream1);
            try {
                jpegStream1.flush();
                jpegStream1.close();
            } catch (IOException ex) {
                Log.w(TAG, "Failed to close output stream for large thumbnail");
                ex.printStackTrace();
            }

            resizedLargeThumbnail.recycle();

            //Copy EXIF data from the original picture
            Storage.exifCopy(file.getAbsolutePath(), largeThumbnailFile.getAbsolutePath());

            // The stream is opened before the medium bitmap is decoded, so a decode failure leaves
            // an empty medium file.
            FileOutputStream jpegStream2 = new FileOutputStream(mediumThumbnailFile);
            Bitmap resizedMediumThumbnail = decodeSampledBitmapFromResource(file, (int) (THUMB_IMAGE_WIDTH / 2f), (int) scaledHeightThumb_2);
            resizedMediumThumbnail = Bitmap.createScaledBitmap(resizedMediumThumbnail, (int) (THUMB_IMAGE_WIDTH / 2f), (int) scaledHeightThumb_2, true);

            resizedMediumThumbnail.compress(Bitmap.CompressFormat.JPEG, 90, jpegStream2);
            try {
                jpegStream2.flush();
                jpegStream2.close();
            } catch (IOException ex) {
                Log.w(TAG, "Failed to close output stream for medium thumbnail");
                ex.printStackTrace();
            }

            resizedMediumThumbnail.recycle();

            //Copy EXIF data from the original picture
            Storage.exifCopy(file.getAbsolutePath(), mediumThumbnailFile.getAbsolutePath());

            // The small thumbnail follows the same decode, scale, write and EXIF-copy sequence at
            // 80 px.
            FileOutputStream jpegStream3 = new FileOutputStream(smallThumbnailFile);
            Bitmap resizedSmallThumbnail = decodeSampledBitmapFromResource(file, (int) (THUMB_IMAGE_WIDTH / 4f), (int) scaledHeightThumb_3);
            resizedSmallThumbnail = Bitmap.createScaledBitmap(resizedSmallThumbnail, (int) (THUMB_IMAGE_WIDTH / 4f), (int) scaledHeightThumb_3, true);

            resizedSmallThumbnail.compress(Bitmap.CompressFormat.JPEG, 90, jpegStream3);
            try {
                jpegStream3.flush();
                jpegStream3.close();
            } catch (IOException ex) {
                Log.w(TAG, "Failed to close output stream for small thumbnail");
                ex.printStackTrace();
            }

            resizedSmallThumbnail.recycle();

            //Copy EXIF data from the original picture
            Storage.exifCopy(file.getAbsolutePath(), smallThumbnailFile.getAbsolutePath());

            //Move the original temporary file to its final location
            if (!file.renameTo(fullFile)) {
                // A failed rename leaves the three thumbnails in place while the full picture is
                // missing, and the method returns -1.
                throw new IOException("Failed to rename temporary file");
            }
        } catch (FileNotFoundException ex) {
            Log.w(TAG, "Couldn`t find original temporary file.");
            ex.printStackTrace();

            // FileNotFoundException is a subclass of IOException and is caught first, so a missing
            // source logs its own message.
            return -1;
        } catch (IOException ex) {
            Log.w(TAG, "Failed to compress thumbnails");
            ex.printStackTrace();

            return -1;
        } catch (NullPointerException ex) {
            Log.w(TAG, "Failed to find file");
            ex.printStackTrace();

            return -1;
        } catch (Exception ex) {
            ex.printStackTrace();

            return -1;
        }

        return 1;
    }

    /**
     * Draw timestamp on the bottom right corner of the picture
     * @param fullJpegFile - picture file to stamp
     * @return 1
     */
    public Integer drawTimestamp(Context context, File fullJpegFile) {
        // Decodes within 1600×1200 and writes the stamped result over the same file at size 50. A
        // file that cannot be decoded gives a null bitmap, and the static drawTimestamp then
        // throws NullPointerException to the caller.
        Bitmap fullResBm = decodeSampledBitmapFromResource(fullJpegFile, FULL_IMAGE_WIDTH, FULL_IMAGE_HEIGHT);

        drawTimestamp(context, fullJpegFile, fullResBm, PictureStorageManager.DATESTAMP_REGISTRATION_TEXTSIZE);

        // Recycling is safe here because drawTimestamp draws on a copy or a rotated bitmap, never
        // on this one.
        fullResBm.recycle();

        return 1;
    }

    /**
     * Create thumbnails for deficiency list
     * @param file - temporary picture file
     * @param pictureId - ID of the picture
     * @param projectId - ID of the storage object directory
     * @return 1 on success, -1 on failure
     */
    public Integer createThumbnails(Context context, File file, Integer pictureId, Integer projectId, boolean applyTimeStamp) {
        // Writes 320 and 160 px thumbnails under DeficiencyList/<projectId>/, moves the source
        // into the full slot and can stamp it. Only file-not-found, I/O and null-pointer failures
        // return -1. Any other runtime exception reaches the caller.
        try {

            //Retrieve the path to which thumbnail has to be saved and also check is it exists and create it if not
            String targetPath = getStorageObjectPath(projectId == null? null : String.valueOf(projectId), PICTURE_TYPE_DEFICIENCYLIST_FULL);
            File targetDirectory = new File(targetPath);

            if (!targetDirectory.exists()) {
                targetDirectory.mkdir();
            }

            //Get the File
            File fullFile = new File(getPictureUri(projectId == null? null : String.valueOf(projectId), pictureId.intValue(), PICTURE_TYPE_DEFICIENCYLIST_FULL).getPath());
            File largeThumbnailFile   = new File(getPictureUri(projectId == null? null : String.valueOf(projectId), pictureId.intValue(), PICTURE_TYPE_DEFICIENCYLIST_THUMBNAIL_LARGE).getPath());
            File mediumThumbnailFile  = new File(getPictureUri(projectId == null? null : String.valueOf(projectId), pictureId.intValue(), PICTURE_TYPE_DEFICIENCYLIST_THUMBNAIL_MEDIUM).getPath());


            // Empty placeholders are created at all three paths before any image work starts.
            if (!fullFile.exists()) fullFile.createNewFile();
            if (!largeThumbnailFile.exists()) largeThumbnailFile.createNewFile();
            if (!mediumThumbnailFile.exists()) mediumThumbnailFile.createNewFile();

            //Generate and fill thumbnail File objects
            Bitmap maximumBitmap = decodeSampledBitmapFromResource(file, FULL_IMAGE_WIDTH, FULL_IMAGE_HEIGHT);

            // maximumBitmap is kept until the end, unlike in the photo-list method, because the
            // optional stamp is drawn on it.
            float actualScale_1 = maximumBitmap.getWidth() / (float) THUMB_IMAGE_WIDTH;
            float scaledHeightThumb_1 = maximumBitmap.getHeight() / actualScale_1;

            float actualScale_2 = maximumBitmap.getWidth() / (THUMB_IMAGE_WIDTH / 2f);
            float scaledHeightThumb_2 = maximumBitmap.getHeight() / actualScale_2;

            // The same decode and exact-scale sequence as the photo list, for 320 px and 160 px.
            Bitmap resizedLargeThumbnail = decodeSampledBitmapFromResource(file, THUMB_IMAGE_WIDTH, (int) scaledHeightThumb_1);
            resizedLargeThumbnail = Bitmap.createScaledBitmap(resizedLargeThumbnail, THUMB_IMAGE_WIDTH, (int) scaledHeightThumb_1, true);

            FileOutputStream jpegStream1 = new FileOutputStream (largeThumbnailFile);

            resizedLargeThumbnail.compress(Bitmap.CompressFormat.JPEG, 90, jpegStream1);
            try {
                jpegStream1.flush();
                jpegStream1.close();
            } catch (IOException ex) {
                Log.w(TAG, "Failed to close output stream for large thumbnail");
                ex.printStackTrace();
            }

            resizedLargeThumbnail.recycle();

            //Copy EXIF data from the original picture
            Storage.exifCopy(file.getAbsolutePath(), largeThumbnailFile.getAbsolutePath());

            FileOutputStream jpegStream2 = new FileOutputStream(mediumThumbnailFile);
            Bitmap resizedMediumThumbnail = decodeSampledBitmapFromResource(file, (int) (THUMB_IMAGE_WIDTH / 2f), (int) scaledHeightThumb_2);
            resizedMediumThumbnail = Bitmap.createScaledBitmap(resizedMediumThumbnail, (int) (THUMB_IMAGE_WIDTH / 2f), (int) scaledHeightThumb_2, true);

            resizedMediumThumbnail.compress(Bitmap.CompressFormat.JPEG, 90, jpegStream2);
            try {
                jpegStream2.flush();
                jpegStream2.close();
            } catch (IOException ex) {
                Log.w(TAG, "Failed to close output stream for medium thumbnail");
                ex.printStackTrace();
            }

            resizedMediumThumbnail.recycle();

            //Copy EXIF data from the original picture
            Storage.exifCopy(file.getAbsolutePath(), mediumThumbnailFile.getAbsolutePath());

            //Move the original temporary file to its final location
            if (!file.renameTo(fullFile)) {
                // If the rename fails, the stamp and the last EXIF copy are skipped. The
                // thumbnails stay, and -1 is returned.
                throw new IOException("Failed to rename temporary file");
            }

            if (applyTimeStamp) {

                // The stamped bitmap is written over fullFile, so with a timestamp the stored full
                // picture becomes the bounded decode of at most 1600×1200, not the original
                // pixels.
                drawTimestamp(context, fullFile, maximumBitmap, PictureStorageManager.DATESTAMP_REGISTRATION_TEXTSIZE);
            }

            Storage.exifCopy(file.getAbsolutePath(), fullFile.getAbsolutePath());

            // Recycled only on the success path. After an exception it is left to the garbage
            // collector.
            maximumBitmap.recycle();
        } catch (FileNotFoundException ex) {
            Log.w(TAG, "Couldn`t find original temporary file.");
            ex.printStackTrace();

            return -1;
        } catch (IOException ex) {
            Log.w(TAG, "Failed to compress thumbnails");
            ex.printStackTrace();

            return -1;
        } catch (NullPointerException ex) {
            Log.w(TAG, "Failed to find file");
            ex.printStackTrace();

            return -1;

        }

        return 1;
    }

    /**
     * Draws the current date and time as black text on a white box in the bottom-right corner and
     * writes the result over the file as a quality-90 JPEG. It writes only if the file exists. It
     * never recycles the bitmap that is passed in.
     */
    public static void drawTimestamp(Context context, File file, Bitmap bitmap, int textSize) {
        //Format date and time for printing
        java.util.Date d = new java.util.Date();
        // The stamp is the moment of drawing, formatted by DateTimeEdit for the given context. It
        // is not the picture's capture time.
        String timeStamp = DateTimeEdit.getDateString(d.getTime(), context);

        // White, anti-aliased paint at the requested text size. It is used first for the box and
        // then, recoloured, for the text.
        Paint rectPaint = new PaintBuilder()
                .setAntiAlias(true)
                .setColor(Color.WHITE)
                .setTextSize(textSize)
                .build();

        // Both names refer to one Paint object. The colour switch to black happens after the
        // rectangle is drawn, so the two draw calls must stay in that order.
        Paint textPaint = rectPaint;
        Paint.FontMetrics fm = new Paint.FontMetrics();
        textPaint.getFontMetrics(fm);

        // Reads the rotation angle from the file. If that fails, the angle is 0 and the bitmap is
        // not rotated.
        BitmapOrientationDecorator bod = new BitmapOrientationDecorator(context, Uri.parse(file.getAbsolutePath()));
        int rotationAngle = 0;

        try {
            rotationAngle = bod.getRotationAngle();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        Bitmap targetBitmap = null;

        // A positive angle rotates the pixels first. The stamp then lands in the bottom-right of
        // the upright image, and the rotated pixels are what get saved.
        if (rotationAngle > 0) {
            Matrix m = new Matrix();

            m.preRotate(rotationAngle);
            targetBitmap = Bitmap.createBitmap(bitmap, 0,0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        } else {
            // Canvas needs a mutable bitmap, so an unrotated source is copied into a mutable
            // ARGB_8888 bitmap.
            targetBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        int canvasWidth = targetBitmap.getWidth();
        int canvasHeight = targetBitmap.getHeight();

        // On a 1600×1200 canvas with text 300 px wide, the text starts 20 px from the right edge,
        // at x = 1280.
        int left0 = canvasWidth - 20 - (int)textPaint.measureText(timeStamp);
        // The text baseline sits textSize above the bottom. At size 50 on a 1200 px canvas, that
        // is y = 1150.
        int top0 = canvasHeight - textSize;
        float ftop = fm.top;
        float fbottom = fm.bottom;

        //Draw rectangle
        Canvas canvas = new Canvas(targetBitmap);
        int padding = 5;

        // The box runs from fm.top, which is negative and so above the baseline, to fm.bottom
        // below it, with 5 px padding on every side.
        canvas.drawRect(left0-padding, top0 +ftop - padding, left0 + textPaint.measureText(timeStamp) + padding, top0 + fbottom + padding, rectPaint);

        //Draw text
        textPaint.setColor(Color.BLACK);
        // Drawn at the baseline computed above, on top of the white box.
        canvas.drawText(timeStamp, left0, top0, textPaint);

        //Write the stamped bitmap back to the file
        if (file.exists()) {
            try {
                // Overwrites the file in place. Any EXIF data written earlier by other methods is
                // whatever the JPEG encoder keeps.
                FileOutputStream fos = new FileOutputStream(file);

                targetBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();

                // The working bitmap is recycled only after a successful write. On an I/O error it
                // is left to the garbage collector.
                targetBitmap.recycle();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes a 320 px wide preview under the safety-round suffix, moves the source into the full
     * slot and always stamps it. It returns 1 on success. File-not-found, I/O and null-pointer
     * failures return -1.
     */
    public Integer createSafetyRoundAttachmentThumbnails(Context context, File file, Integer fileId, Integer storageObjectId) {
        try {
            //Retrieve the path to which thumbnail has to be saved and also check is it exists and create it if not
            String targetPath = getStorageObjectPath(storageObjectId == null? null : String.valueOf(storageObjectId), PICTURE_TYPE_SAFETYROUND_FULL);
            File targetDirectory = new File(targetPath);

            if (!targetDirectory.exists()) {
                targetDirectory.mkdirs();
            }

            //Get the File
            File fullFile = new File(getPictureUri(storageObjectId == null? null : String.valueOf(storageObjectId), fileId.intValue(), PICTURE_TYPE_SAFETYROUND_FULL).getPath());
            File largeThumbnailFile   = new File(getPictureUri(storageObjectId == null? null : String.valueOf(storageObjectId), fileId.intValue(), PICTURE_TYPE_SAFETYROUND_MOBILE).getPath());

            // Each target is created as an empty file before any image work starts. The mkdirs
            // call that follows on the same path finds it already existing and does nothing.
            fullFile.createNewFile();
            fullFile.mkdirs();
            largeThumbnailFile.createNewFile();
            largeThumbnailFile.mkdirs();
            //Generate and fill thumbnail File objects
            Bitmap maximumBitmap = decodeSampledBitmapFromResource(file, FULL_IMAGE_WIDTH, FULL_IMAGE_HEIGHT);

            float actualScale_1 = maximumBitmap.getWidth() / (float) THUMB_IMAGE_WIDTH;
            float scaledHeightThumb_1 = maximumBitmap.getHeight() / actualScale_1;

            // The same decode-then-scale sequence as the other thumbnail methods, for the 320 px
            // preview only.
            Bitmap resizedLargeThumbnail = decodeSampledBitmapFromResource(file, THUMB_IMAGE_WIDTH, (int) scaledHeightThumb_1);
            resizedLargeThumbnail = Bitmap.createScaledBitmap(resizedLargeThumbnail, THUMB_IMAGE_WIDTH, (int) scaledHeightThumb_1, true);

            FileOutputStream jpegStream1 = new FileOutputStream (largeThumbnailFile);

            resizedLargeThumbnail.compress(Bitmap.CompressFormat.JPEG, 90, jpegStream1);
            try {
                jpegStream1.flush();
                jpegStream1.close();
            } catch (IOException ex) {
                Log.w(TAG, "Failed to close output stream for large thumbnail");
                ex.printStackTrace();
            }

            resizedLargeThumbnail.recycle();

            //Copy EXIF data from the original picture
            Storage.exifCopy(file.getAbsolutePath(), largeThumbnailFile.getAbsolutePath());

            //Move the original temporary file to its final location
            if (!file.renameTo(fullFile)) {
                // A failed rename skips the stamp, so no stamped full picture is written.
                throw new IOException("Failed to rename temporary file");
            }

            // Stamped at size 50 from the bounded decode, so the stored full picture is at most
            // 1600×1200.
            drawTimestamp(context, fullFile, maximumBitmap, PictureStorageManager.DATESTAMP_REGISTRATION_TEXTSIZE);

            maximumBitmap.recycle();
        } catch (FileNotFoundException ex) {
            Log.w(TAG, "Couldn`t find original temporary file.");
            ex.printStackTrace();

            return -1;
        } catch (IOException ex) {
            Log.w(TAG, "Failed to compress thumbnails");
            ex.printStackTrace();

            return -1;
        } catch (NullPointerException ex) {
            Log.w(TAG, "Failed to find file");
            ex.printStackTrace();

            return -1;
        }

        return 1;
    }

    /**
     * Moves a temporary video to DeficiencyList/<projectId>/<fileId>.<ext>. When createThumbnail
     * is set, it also moves the thumbnail that createVideoThumbnail placed next to the temporary
     * file. It returns 1, or -1 on I/O failure.
     */
    public int saveVideoAttachment(Context context, File tmpFile, Integer fileId, Integer projectId, boolean createThumbnail, boolean createEmptyFile, String fileName) {
        try {
            //Retrieve the path to which video has to be saved and also check it exists and create it if not
            String targetPath = Storage.getRootFolder(context).getPath() +
                    PictureStorageManager.STORAGE_DIR + PictureStorageManager.STORAGE_DEFICIENCYLIST_DIR + projectId + "/";

            // The extension is taken from the temporary file, so "abc.mp4" with fileId 9 is stored
            // as "9.mp4".
            String fileExt = Storage.getFileExtension(tmpFile.getPath());

            File targetDirectory = new File(targetPath);

            if (!targetDirectory.exists()) {
                targetDirectory.mkdir();
            }

            //Get the File
            File originalFile = new File(targetPath + "/" + fileId + "." + fileExt);

            // A missing temporary video is skipped without error, and the method can still return
            // 1.
            if (tmpFile.exists()) {
                originalFile.getParentFile().mkdirs();

                if (!Storage.renameTo(tmpFile, originalFile, createEmptyFile)) {
                    throw new IOException("Failed to rename temporary video file " + tmpFile.getPath() + " to " + originalFile.getPath());
                }
            }

            if (createThumbnail) {
                // This is the name createVideoThumbnail uses, because EXT_THUMBNAIL_LARGE is
                // appended after the trimmed path and a dot.
                File tmpThumbnail = new File(Storage.trimExtension(tmpFile.getPath()) + ".thumb.large.jpg");

                // "-!id!-" in fileName is replaced by the file id, so "-!id!-.thumb.large.jpg"
                // becomes "9.thumb.large.jpg" in the project directory.
                targetPath += "/" + fileName.replace("-!id!-", String.valueOf(fileId));

                File videoThumbnail = new File(targetPath);

                if (tmpThumbnail.exists()) {
                    if (!Storage.renameTo(tmpThumbnail, videoThumbnail, createEmptyFile)) {
                        throw new IOException("Failed to rename temporary video thumbnail");
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            Log.w(TAG, "Couldn`t find original temporary video");
            ex.printStackTrace();

            return -1;
        } catch (IOException ex) {
            Log.w(TAG, "Failed to compress thumbnail");
            ex.printStackTrace();

            return -1;
        }

        return 1;
    }

    /**
     * Moves a temporary audio file to DeficiencyList/<projectId>/<fileId>.<ext>. A null projectId
     * makes the directory name "null".
     */
    public int saveAudioAttachment(File tmpFile, Integer fileId, Integer projectId, boolean createEmptyFile) {
        try {
            //Retrieve the path to which audio has to be saved and also check it exists and create it if not
            String targetPath = Storage.getRootFolder(context).getPath() +
                    PictureStorageManager.STORAGE_DIR + PictureStorageManager.STORAGE_DEFICIENCYLIST_DIR + projectId + "/";

            File targetDirectory = new File(targetPath);

            if (!targetDirectory.exists()) {
                targetDirectory.mkdir();
            }

            //Get the File
            File audioFile = new File(targetPath + "/" + fileId + "." + Storage.getFileExtension(tmpFile.getPath()));

            // Storage.renameTo decides how the move and createEmptyFile behave, and a false result
            // becomes -1.
            if (!Storage.renameTo(tmpFile, audioFile, createEmptyFile)) {
                throw new IOException("Failed to rename temporary audio file");
            }
        } catch (FileNotFoundException ex) {
            Log.w(TAG, "Couldn`t find original temporary audio");
            ex.printStackTrace();

            return -1;
        } catch (IOException ex) {
            Log.w(TAG, "Failed to compress thumbnail");
            ex.printStackTrace();

            return -1;
        }

        return 1;
    }

    /**
     * The same move as the audio method, for any attachment type, keeping the temporary file's
     * extension.
     */
    public int saveGenericAttachment(File tmpFile, Integer fileId, Integer projectId, boolean createEmptyFile) {
        try {
            //Retrieve the path to which the file has to be saved and also check it exists and create it if not
            String targetPath = Storage.getRootFolder(context).getPath() +
                    PictureStorageManager.STORAGE_DIR + PictureStorageManager.STORAGE_DEFICIENCYLIST_DIR + projectId + "/";

            File targetDirectory = new File(targetPath);

            if (!targetDirectory.exists()) {
                targetDirectory.mkdir();
            }

            //Get the File
            String fileExt = Storage.getFileExtension(tmpFile.getPath());
            // For example, tmp "x.docx", fileId 12 and project 77 give
            // ".../DeficiencyList/77/12.docx".
            File genericFile = new File(targetPath + "/" + fileId + "." + fileExt);

            if (!Storage.renameTo(tmpFile, genericFile, createEmptyFile)) {
                throw new IOException("Failed to rename temporary audio file");
            }
        } catch (FileNotFoundException ex) {
            Log.w(TAG, "Couldn`t find original temporary generic file");
            ex.printStackTrace();

            return -1;
        } catch (IOException ex) {
            Log.w(TAG, "Failed to compress thumbnail");
            ex.printStackTrace();

            return -1;
        }

        return 1;
    }

    /**
     * Expects a bare name such as "42.jpg", which gives 42. Anything before the first dot must be
     * an integer, so a full path such as "/a/42.jpg" makes Integer.valueOf throw
     * NumberFormatException.
     */
    public int getTemporaryFileID(String path) {
        int result = 0;
        String[] tokens = path.split("\\.");

        if (tokens.length > 0) {
            // split always returns at least one token here, so the length check never leaves the
            // default 0 in place for text that does not start with a dot.
            result = Integer.valueOf(tokens[0]);
        }

        return result;
    }

    /**
     * Chooses a sample factor from the ratio of image bounds to requested bounds. BitmapFactory
     * treats any value of 1 or less as 1, and rounds other values down to a power of two.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image and calculate inSampleSize
        final int originalHeight = options.outHeight;
        final int originalWidth = options.outWidth;
        int inSampleSize = 1;
        boolean inPortait = false;

        // The portrait rule applies only when the request is exactly 1600×1200 and the image is
        // taller than wide. Sampling then always goes by height, even for images smaller than the
        // request.
        if (originalHeight > originalWidth && reqHeight == 1200 && reqWidth == 1600) {
            inPortait = true;
        }

        // Examples: 3000×4000 with 1600×1200 is portrait, and round(4000/1200) = 3. A 4000×3000
        // image also uses its height, and round(2.5) = 3.
        if (originalHeight > reqHeight || originalWidth > reqWidth || inPortait) {
            // A square or portrait image outside the special request goes by width. A 2000×2000
            // image with 320×320 gives round(6.25) = 6, which the decoder treats as 4.
            if (originalWidth <= originalHeight && !inPortait) {
                inSampleSize = Math.round(originalWidth / (float) reqWidth);
            } else {
                inSampleSize = Math.round( originalHeight / (float) reqHeight);
            }
        }

        return inSampleSize;
    }

    /**
     * Derives the height from the image's aspect ratio. 4000×3000 with reqWidth 800 gives 3000 / 5
     * = 600, and the result is then decoded like the three-argument form.
     */
    public static Bitmap decodeSampledBitmapFromResource(String pathName, int reqWidth) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(pathName).getAbsolutePath(), options);

        // The bounds come from a decode that reads no pixels, so only the header is read twice.
        int reqHeight = (int)(options.outHeight/((float)options.outWidth / (float)reqWidth));

        return decodeSampledBitmapFromResource(new File(pathName),  reqWidth, reqHeight);
    }

    public static Bitmap decodeSampledBitmapFromResource(String pathName, int reqWidth, int reqHeight) {
        return decodeSampledBitmapFromResource(new File(pathName), reqWidth, reqHeight);
    }

    /**
     * Two-pass decode: bounds first, then pixels at the computed sample size. It returns null if
     * the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromResource(File f, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(f.getAbsolutePath(), options);

        // Calculate inSampleSize
        options.inSampleSize = PictureStorageManager.calculateInSampleSize(options, reqWidth, reqHeight);
        // RGB_565 uses half the memory of ARGB_8888 but drops alpha, and dithering softens the
        // colour banding this causes.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        options.inScaled = true;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // The result keeps the sampled size, which is only near the requested size. Callers that
        // need an exact size scale it afterwards.
        Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);

        return bitmap;
    }

    /**
     * Copies src over dst byte for byte. dst is created if absent, and it is truncated if present
     * because FileOutputStream opens it fresh.
     */
    public void copyFile(File src, File dst) throws IOException {
        if (!dst.exists())
            dst.createNewFile();

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            inputStream = new FileInputStream(src);
            outputStream = new FileOutputStream(dst);

            inChannel = inputStream.getChannel();
            outChannel = outputStream.getChannel();

            long totalSize = inChannel.size();
            long offset = 0;

            // transferFrom can move fewer bytes than asked for, so the copy repeats from the new
            // offset until every byte of src is written. An empty src writes nothing.
            while(offset < totalSize) {
                offset += outChannel.transferFrom(inChannel, offset, totalSize - offset);
            }
        } finally {
            // Channels and streams are closed in the finally block, so the files are released even
            // when the copy throws.
            if (inChannel != null) {inChannel.close();}
            if (outChannel != null) {outChannel.close();}
            if (inputStream != null) { inputStream.close();}
            if (outputStream != null) {outputStream.close();}
        }
    }

    /**
     * Writes a 320 px wide JPEG frame next to the video and returns its path, or null if any step
     * fails.
     */
    public String createVideoThumbnail(Context context, String filePath) {
        String thumbnailName = null;
        FileOutputStream fos = null;

        try {
            // "/x/abc.mp4" gives "/x/abc.thumb.large.jpg", the name saveVideoAttachment looks for.
            thumbnailName = Storage.trimExtension(filePath) + "." + EXT_THUMBNAIL_LARGE;

            // The frame is null for a file it cannot read. The resulting NullPointerException is
            // caught, and null is returned.
            Bitmap originalThumbnail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);

            float actualScale_1 = originalThumbnail.getWidth() / (float) THUMB_IMAGE_WIDTH;
            float scaledHeightThumb_1 = originalThumbnail.getHeight() / actualScale_1;

            Bitmap resizedTumbnail = Bitmap.createScaledBitmap(originalThumbnail, THUMB_IMAGE_WIDTH, (int)scaledHeightThumb_1, true);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            resizedTumbnail.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);

            byte[] byteArray = byteArrayOutputStream.toByteArray();

            fos = new FileOutputStream(new File(thumbnailName));
            fos.write(byteArray);

            resizedTumbnail.recycle();
            originalThumbnail.recycle();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            thumbnailName = null;
        } catch (IOException ex) {
            ex.printStackTrace();
            thumbnailName = null;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            thumbnailName = null;
        } finally {
            // fos is still null when the failure happens before it is opened. The
            // NullPointerException from close is caught for that case.
            try {
                fos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }

        return thumbnailName;
    }

    /**
     * Draws the upper image centred on the lower one. If either file does not decode, or anything
     * throws, the default play-video icon is returned.
     */
    public Drawable overlayPicture(Context context, String lowerLayer, String upperLayer) {
        Drawable overlayedDrawable = context.getResources().getDrawable(R.drawable.icon_play_video);

        try {
            Bitmap coverImg = BitmapFactory.decodeFile(lowerLayer);
            Bitmap playImg = BitmapFactory.decodeFile(upperLayer);

            // Both bitmaps are checked before doOverlay, so a single unreadable layer gives the
            // default icon instead of an exception.
            if (coverImg == null || playImg == null) return overlayedDrawable;

            overlayedDrawable = new BitmapDrawable(context.getResources(), doOverlay(coverImg, playImg));

            playImg.recycle();
            coverImg.recycle();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return overlayedDrawable;
    }

    /**
     * The same overlay, with the upper layer taken from a drawable resource and a different
     * default icon.
     */
    public Drawable overlayPicture(Context context, String lowerLayer, int drawableID) {
        Drawable overlayedDrawable = context.getResources().getDrawable(R.drawable.icon_video_default);

        try {
            Bitmap coverImg = BitmapFactory.decodeFile(lowerLayer);
            Bitmap playImg = BitmapFactory.decodeResource(context.getResources(), drawableID);
            if (coverImg == null || playImg == null) return overlayedDrawable;

            overlayedDrawable = new BitmapDrawable(context.getResources(), doOverlay(coverImg, playImg));

            playImg.recycle();
            coverImg.recycle();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return overlayedDrawable;
    }

    /**
     * Draws the image from fileName into an inner rectangle of a folder icon resource. If either
     * image is missing, the default folder icon is returned.
     */
    public Drawable overlayFolderPicture(Context context, int drawableID, String fileName) {
        Drawable overlayedDrawable = context.getResources().getDrawable(R.drawable.icon_standard_folder);

        try {
            Bitmap fillImg = BitmapFactory.decodeFile(fileName);
            Bitmap folderImg = BitmapFactory.decodeResource(context.getResources(), drawableID);

            if (folderImg == null || fillImg == null) return overlayedDrawable;

        // The result has the folder icon's size and config, so the file image is squeezed into the
        // rectangle below.
        Bitmap result = Bitmap.createBitmap(folderImg.getWidth(), folderImg.getHeight(), folderImg.getConfig());
        // For a 100×100 icon the rectangle is (22, 36) to (72, 85), about 50×49 px, a little below
        // the centre.
        Rect imgPos = new Rect(folderImg.getWidth() / 4 - 3, (folderImg.getHeight() / 4) + 11,
                folderImg.getWidth() * 3 / 4 - 3, (folderImg.getHeight() * 3 / 4) + 10);

        Canvas c = new Canvas(result);

        c.drawBitmap(folderImg, 0, 0, new Paint());
        c.drawBitmap(fillImg, null, imgPos, new Paint());

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        result.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

        overlayedDrawable = new BitmapDrawable(context.getResources(), result);

            fillImg.recycle();
            folderImg.recycle();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return overlayedDrawable;
    }

    /**
     * Creates a new bitmap the size of the cover, with the overlay centred on it. Neither input is
     * changed.
     */
    private Bitmap doOverlay(Bitmap coverImg, Bitmap playImg) {
        Bitmap result = Bitmap.createBitmap(coverImg.getWidth(), coverImg.getHeight(), coverImg.getConfig());

        Canvas c = new Canvas(result);

        // Draw the cover image and center the overlay on it
        Matrix matrix = new Matrix();
        c.drawBitmap(coverImg, matrix, null);
        // A 320×240 cover with a 64×64 overlay puts the overlay at (128, 88).
        c.drawBitmap(playImg, (coverImg.getWidth() - playImg.getWidth()) / 2, (coverImg.getHeight() - playImg.getHeight()) / 2, new Paint());

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        result.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

        return result;
    }

    /**
     * Tests containment, not the ending. "a.jpg.tmp" passes for "jpg", and so does any path with
     * that text in a directory name.
     */
    public boolean checkExtension(String path, String expectedExt) {
        return path.contains(expectedExt);
    }

    /**
     * Renders the drawable at its intrinsic size and redraws it through a zero-saturation colour
     * matrix to produce a grey copy.
     */
    public Drawable toGrayscale(Context context, Drawable d) {
        // A drawable without an intrinsic size reports -1, and createBitmap then throws
        // IllegalArgumentException.
        int width=  d.getIntrinsicWidth();
        int height = d.getIntrinsicHeight();

        Bitmap bmpOriginal = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpOriginal);
        d.setBounds(0,0,c.getWidth(), c.getHeight());
        d.draw(c);
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 maps each pixel to its luminance and leaves alpha unchanged.
        cm.setSaturation(0);
        Paint paint = new Paint();
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        Bitmap bmpGrayscale = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cng = new Canvas(bmpGrayscale);
        cng.drawBitmap(bmpOriginal, 0, 0, paint);

        Drawable newDrawableGrey =  new BitmapDrawable(context.getResources(), bmpGrayscale);
        return newDrawableGrey;
    }
}
