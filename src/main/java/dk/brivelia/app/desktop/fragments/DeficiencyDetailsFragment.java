/*
 * Shows one deficiency as a scrolling list. onStart reads the deficiency, its list, its status log
 * and its active markers from the database opened in onCreateView, then calls init. init builds
 * the rows (fields, an attachments header, an optional drawing row and a sync notification), binds
 * them to a new BaseAdapterCaptureOld, and walks the deficiency's file rows to fill two
 * index-aligned attachment lists, starting downloads for missing files. The adapter reports clicks
 * through adapterResultReceiver, which either opens the gallery or media player through
 * imageSliderItemOnClick or hands the attachment to IntentManager. onCreateView must run before
 * onStart, since db, app, fm and listView are only assigned there.
 */
package dk.brivelia.app.desktop.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.GalleryActivity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.adapters.BaseAdapterCaptureOld;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyListField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationPicture;
import dk.brivelia.app.desktop.database.TB_DeficiencyMarker;
import dk.brivelia.app.desktop.database.TB_DeficiencyStatusLog;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.entity.DeficiencyListFieldData;
import dk.brivelia.app.desktop.entity.DeficiencyListFieldDataCollection;
import dk.brivelia.app.desktop.entity.DeficiencyListStatusLogItem;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.AttachmentCollection;
import dk.brivelia.general.LocationMarkersCollection;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;
import dk.brivelia.general.communication.IntentManager;
import dk.brivelia.general.view.GenericImageView;
import dk.brivelia.general.view.InterceptableListView;
import dk.brivelia.general.view.listeners.RecyclerListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Details fragment of a single deficiency.
 * Displays its fields, attachments, drawing and synchronization notifications.
 */
public class DeficiencyDetailsFragment extends Fragment {

    private static final String TAG = "DeficiencyDetailsFragment";
    /**
     * Tags under which the "file unavailable" alert and the download progress spinner are shown
     * through fm, so each kind of dialog is registered under a fixed name.
     */
    private static final String DIALOG_ATTACHMENT_UNAVAILIABLE_TAG = "AttachmentUnavailiable";
    private static final String DIALOG_ATTACHMENT_DOWNLOAD_TAG = "AttachmentDownload";
    private InterceptableListView listView;
    /**
     * Returns the rows built by the latest init, or null before the first onStart; rows with
     * negative ids are the header (-1), drawing (-2) and notification (-4) rows that init adds.
     */
    public DeficiencyListFieldDataCollection getData() {
        return data;
    }

    private DeficiencyListFieldDataCollection data;
    /**
     * Starts as an empty collection from onCreateView and is replaced in onStart by the
     * deficiency's active markers; init passes it to every adapter it builds.
     */
    private LocationMarkersCollection deficiencyMarkerData;
    private Integer deficiencyID;
    private Integer deficiencyListID;
    private Deficiency deficiency;
    /**
     * Taken from the list's user type in onStart; it decides which fields
     * getDeficiencyTextRepresentation returns and whether the drawing field counts as enabled.
     */
    private Integer userRole;
    private DesktopApp app;
    private SQLiteDatabase db;
    private FragmentManager fm;

    public GenericImageView getDeficiencyImageView() {
        return deficiencyImageView;
    }

    public void setDeficiencyImageView(GenericImageView deficiencyImageView) {
        this.deficiencyImageView = deficiencyImageView;
    }

    private GenericImageView deficiencyImageView;
    /**
     * Full-size targets of the deficiency's files, kept index-aligned with thumbnailCollection:
     * entry i in both lists comes from the same file row.
     */
    private ArrayList<Attachment> attachmentCollection;

    public ArrayList<Attachment> getAttachments() {
        return attachmentCollection;
    }

    private ArrayList<Attachment> thumbnailCollection;

    public ArrayList<Attachment> getThumbnails() {
        return thumbnailCollection;
    }

    /**
     * Reread on every init; its first entry is treated as the latest status, whose files feed the
     * adapter and the code 11 gallery branch.
     */
    private LinkedList<DeficiencyListStatusLogItem> statusLog;
    private LocationMarkersCollection deficiencyMarkerDataFullImagePreview;
    private DeficiencyList deficiencyList;
    /**
     * Created with a null handler, so onReceiveResult runs directly on whichever thread the
     * adapter calls send from; result codes other than 10 and 11 are ignored.
     */
    private ResultReceiver adapterResultReceiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // The adapter must put the item position under "pos" and the Attachment under
            // "attachment"; without "pos" the position reads as 0.
            int position = resultData.getInt("pos");
            Attachment attachment = resultData.getParcelable("attachment");

            switch (resultCode) {

                case 10:
                    imageSliderItemOnClick(position, attachment, resultCode);
                    break;
                case 11:
                    // Code 11 bypasses the gallery and passes the attachment, its position and the
                    // current list id to IntentManager, reinitialized on each click with the
                    // picture storage and fragment manager.
                    IntentManager.getInstance()
                            .initialize(PictureStorageManager.getInstance(getActivity()), fm, deficiencyListID, 15)
                            .manageAttachmentIntent(getActivity(), attachment, position, 0);
            }
        }
    };

    /**
     * Inflates the view and initializes necessary objects and listeners
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.general_list_single_item_layout, container, false);
        // fm, app and db are kept in fields because init and the click handlers use them long
        // after view creation.
        fm = this.getActivity().getSupportFragmentManager();

        app = (DesktopApp) getActivity().getApplication();
        db = app.getReadableDatabase();

        listView = view.findViewById(R.id.general_single_item_list);
        listView.setRecyclerListener(new RecyclerListener());
        // Placeholder so the field is never null; onStart replaces it before the first adapter is
        // built.
        deficiencyMarkerData = new LocationMarkersCollection();
        return view;
    }

    /**
     * Loads the opened deficiency, its list and status log, and fills the list
     */
    @Override
    public void onStart() {
        super.onStart();
        // Bundle.getInt returns 0 when a key is missing, so a fragment started without these
        // arguments loads IDs 0.
        deficiencyID = getArguments().getInt("deficiencyID");
        deficiencyListID = getArguments().getInt("deficiencyListID");
        deficiency = (Deficiency) new Deficiency(db).get(deficiencyID);
        deficiencyList = (DeficiencyList) new DeficiencyList(db).get(deficiencyListID);
        statusLog = TB_DeficiencyStatusLog.getStatusLog(db, deficiencyID, deficiencyListID);
        userRole = deficiencyList.getUserType();

        // Resets "entrepreneur_status_index" to -1 on every start; commit writes synchronously, so
        // the value is stored before the list is built.
        SharedPreferences mPrefs = getActivity().getSharedPreferences("GenericListPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putInt("entrepreneur_status_index", -1);
        prefsEditor.commit();

        // Markers are read before init so that the adapter receives them, and the list is then redrawn.
        deficiencyMarkerData = TB_DeficiencyMarker.getActiveMarkers(db, deficiency);

        // false keeps the deficiency just loaded above instead of reading it a second time.
        init(false);

        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Method for event-based list refresh
     *
     * @param reload indicates if the deficiency should be reloaded from the database
     */
    public void refresh(boolean reload) {
        // init calls getResources and getActivity, which need the fragment to be attached, so
        // refreshes arriving while it is detached are dropped.
        if (isAdded()) init(reload);

    }

    /**
     * reset forces the deficiency to be reread; the status log, rows, adapter and attachment lists
     * are rebuilt on every call regardless.
     */
    private void init(boolean reset) {
        // Falls back to the arguments when onStart has not yet set the ID.
        if (deficiencyID == null)
            deficiencyID = getArguments().getInt("deficiencyID");

        if (deficiency == null || reset)
            deficiency = (Deficiency) new Deficiency(db).get(deficiencyID);

        statusLog = TB_DeficiencyStatusLog.getStatusLog(db, deficiencyID, deficiencyListID);
        data = TB_Deficiency.getDeficiencyTextRepresentation(getActivity(), db, deficiency, deficiencyList, 1, userRole, false, false, false);
        // The attachments header is put at index 0, ahead of every field row; a notification added
        // later goes above it.
        data.add(0, new DeficiencyListFieldData(-1, getResources().getString(R.string.photo_reg_attachments)));

        // field 10 is the location (drawing) field
        boolean mapEnabled = TB_DeficiencyListField.isFieldEnabled(db, deficiencyListID, 10, 1, userRole);

        // With an empty status log the adapter gets a null latest item and an empty attachment
        // collection.
        DeficiencyListStatusLogItem latestStatusLogItem = statusLog.size() > 0 ? statusLog.getFirst() : null;
        AttachmentCollection statusAttachments = new AttachmentCollection();
        if (latestStatusLogItem != null) statusAttachments = latestStatusLogItem.getStatusFiles();

        // The adapter holds this same data collection, so rows appended after setAdapter (drawing,
        // notification) only appear after the notifyDataSetChanged at the end of init.
        BaseAdapterCaptureOld adapter = new BaseAdapterCaptureOld(app, getActivity(), db, listView, adapterResultReceiver, data, null, deficiencyMarkerData, null, null, deficiencyID, deficiencyListID,
                1, 0, userRole, 0, null, latestStatusLogItem, null, statusAttachments,
                0, null);

        listView.setAdapter(adapter);
        PictureStorageManager psm = PictureStorageManager.getInstance(getActivity());

        // The drawing row is appended at the end of data only when the location field is enabled
        // for this role and the deficiency has a location container.
        if (mapEnabled) {
            Integer locationContainerID = TB_Deficiency.getLocationContainerID(db, deficiencyID, deficiencyListID);
            if (locationContainerID != null) {
                data.add(new DeficiencyListFieldData(-2, getResources().getString(R.string.deficiencylist_drawing)));

                Cursor locCursor = TB_DeficiencyListLocationPicture.getLocationPicture(db, locationContainerID);

                // Only the first location picture row is used; its file is downloaded in the
                // background when it is missing locally and the deficiency is synchronized.
                if (locCursor.moveToFirst()) {
                    int files_ID = locCursor.getInt(locCursor.getColumnIndex("Files_ID"));
                    Uri picUri = psm.getPictureUri(String.valueOf(deficiencyListID), files_ID, 8);

                    if (!new File(picUri.getPath()).exists() && TB_Deficiency.isSynchronized(db, deficiencyID)) {
                        // The Handler is created on the calling thread, which for onStart and a
                        // refresh from the UI is the main thread.
                        psm.downloadPicture(String.valueOf(deficiencyListID), files_ID, 8, getActivity().getApplicationContext(), new Handler(), null);
                    }
                }

                // Closed whether or not a picture row was found.
                locCursor.close();
            }
        }

        Cursor filesCursor = TB_DeficiencyFile.getDeficiencyFiles(db, deficiencyID, null, true);

        attachmentCollection = new ArrayList<>();
        thumbnailCollection = new ArrayList<>();

        // keeps its value from the previous file for unknown file types
        Uri attachmentUri = null;

        while (filesCursor.moveToNext()) {
            int files_ID = filesCursor.getInt(filesCursor.getColumnIndex("ID"));
            int synchronizationStatus = filesCursor.getInt(filesCursor.getColumnIndex("SynchronizationStatus"));
            int fileType = filesCursor.getInt(filesCursor.getColumnIndex("FileType"));
            String fileExtension = filesCursor.getString(filesCursor.getColumnIndex("FileExtension"));
            // The list and file IDs used to build paths come from this lookup rather than from the
            // cursor row, so a file can resolve under a different list ID than deficiencyListID.
            HashMap<String, Integer> deficiencyListAndFilesIDs = TB_DeficiencyFile.getDeficiencyListAndFilesID(db, files_ID);
            int defListID = deficiencyListAndFilesIDs.get("deficiencyListID");
            int fID = deficiencyListAndFilesIDs.get("filesID");

            Uri fileUri = Uri.parse("");

            Attachment.AttachmentType attachmentType;
            Attachment.AttachmentState attachmentState;

            // Status 1 marks an existing, settled file; any other value makes it a new file
            // pending an update.
            if (synchronizationStatus == 1) {
                attachmentType = Attachment.AttachmentType.EXISTING;
                attachmentState = Attachment.AttachmentState.NONE;
            } else {
                attachmentType = Attachment.AttachmentType.NEW;
                attachmentState = Attachment.AttachmentState.UPDATE;
            }

            // Types 0 and 1 use a picture URI of kind 7 as thumbnail; type 0 also uses a kind 5
            // picture as the full target, type 1 the stored file by extension, and types 2 and 3
            // use the stored file for both. Any other type keeps an empty thumbnail URI.
            switch (fileType) {
                case 0:
                    fileUri = psm.getPictureUri(String.valueOf(defListID), fID, 7);
                    attachmentUri = psm.getPictureUri(String.valueOf(defListID), fID, 5);
                    break;
                case 1:
                    fileUri = psm.getPictureUri(String.valueOf(defListID), fID, 7);
                    attachmentUri = psm.getDeficiencyAttachmentUri(String.valueOf(defListID), fID, fileExtension);
                    break;
                case 2:
                case 3:
                    fileUri = psm.getDeficiencyAttachmentUri(String.valueOf(defListID), fID, fileExtension);
                    attachmentUri = psm.getDeficiencyAttachmentUri(String.valueOf(defListID), fID, fileExtension);
                    break;
                default:
                    break;
            }

            // A download is requested only for a non-empty, locally missing thumbnail of a
            // synchronized deficiency, and it is always requested as picture kind 7, also for
            // types 2 and 3.
            if (fileUri.getPath().length() > 0
                    && !new File(fileUri.getPath()).exists() && TB_Deficiency.isSynchronized(db, deficiencyID)) {
                psm.downloadPicture(String.valueOf(defListID), fID, 7, getActivity().getApplicationContext(), new Handler(), null);
            }

            // Both lists grow together, one entry per file row, including rows of unknown type.
            thumbnailCollection.add(new Attachment(fileUri, fileType, attachmentType, attachmentState, fID, fileExtension));
            attachmentCollection.add(new Attachment(attachmentUri, fileType, attachmentType, attachmentState, fID, fileExtension));
        }

        filesCursor.close();

        // Each notification is inserted at index 0, above the header; a negative deficiency ID
        // picks the "new deficiency" text. For example status 2 with ID -5 shows
        // sync_newdef_upload_fail, while any unlisted status adds no row.
        switch (TB_Deficiency.getSyncStatus(db, deficiencyID)) {
            case 0:
                data.add(0, deficiencyID < 0 ? addNotification(R.string.sync_awaiting_new_details) : addNotification(R.string.sync_awaiting_modified_details));
                break;
            case 3:
                data.add(0, addNotification(R.string.sync_awaiting_deleted_details));
                break;
            case 2:
                data.add(0, deficiencyID < 0 ? addNotification(R.string.sync_newdef_upload_fail) : addNotification(R.string.sync_updatedef_upload_fail));
                break;
            case 4:
                int errorMessage = deficiencyID < 0 ? R.string.sync_newdef_upload_fail_damaged : R.string.sync_updatedef_upload_fail_damaged;
                data.add(0, addNotification(errorMessage));
        }

        // One redraw after all rows have been added.
        adapter.notifyDataSetChanged();

    }

    private DeficiencyListFieldData addNotification(int resID) {
        // Id -4 marks the row as a sync notification.
        return new DeficiencyListFieldData(-4, getResources().getString(resID));
    }

    /**
     * Handles clicks on image slider items
     *
     * @param position position of an item in the image slider
     * @param attachment the clicked attachment
     * @param resultCode 10 for deficiency files, 11 for files of the latest status log item
     */
    private void imageSliderItemOnClick(int position, Attachment attachment, int resultCode) {
        Intent myIntent = new Intent(getActivity(), GalleryActivity.class);
        myIntent.putExtra("deficiencyID", deficiencyID);
        myIntent.putExtra("deficiencyListID", deficiencyListID);
        myIntent.putExtra("position", position);
        myIntent.putExtra("pictureType", 5);
        // One spinner dialog serves both branches; the media branch hands it to Storage, the
        // gallery branch shows and dismisses it itself.
        final ProgressDialogFragment pd = ProgressDialogFragment.newInstance(ProgressDialogFragment.ProgressDialogFragmentStyle.PROGRESS_FRAGMENT_STYLE_SPINNER);

        // Type 1 opens as video, type 2 as audio and any other file by its extension, outside the
        // gallery.
        if(attachment.getFileType() != 0) {
            // For example, type 3 with extension "pdf" takes its MIME type from
            // Storage.getMimeType("pdf"), while types 1 and 2 get wildcard video and audio types.
            String mimeType = attachment.getFileType() == 1 ? "video/*" : attachment.getFileType() == 2 ? "audio/*"
                    : Storage.getMimeType(attachment.getFileExtension());
            Storage.openMediaFile(getActivity(), deficiencyListID, attachment.getFilesID(), attachment.getFileExtension(), mimeType, pd, fm, DIALOG_ATTACHMENT_DOWNLOAD_TAG);
        }
        else {
            // Code 10 collects the deficiency's file IDs from the database and code 11 the file
            // IDs of the latest status entry; any other code leaves the list empty, so the gallery
            // gets an empty content array.
            List<String> contentIDs = new LinkedList<>();

            switch(resultCode) {
                case 10:
                    contentIDs = TB_DeficiencyFile.getFiles(db, deficiencyID, null, true, 0);
                    break;
                case 11:
                    for(Attachment a : statusLog.getFirst().getStatusFiles()) contentIDs.add(a.getFilesID().toString());
                    break;
            }

            String[] contentIDsArray = new String[contentIDs.size()];
            contentIDs.toArray(contentIDsArray);

            myIntent.putExtra("content", contentIDsArray);
            // Shown before loading starts and dismissed in the load callback once the files are
            // fetched.
            pd.show(fm, DIALOG_ATTACHMENT_DOWNLOAD_TAG);

            switch(resultCode) {
                case 10:
                    BO_DeficiencyList.loadDeficiencyListPictures(getActivity(), new Handler(), deficiencyListID, contentIDs, null, new SynchronizeFinishRunnable() {
                        @Override
                        public void run() {
                            if(pd != null) pd.dismiss();
                            // status comes from SynchronizeFinishRunnable; 9 shows the "file
                            // unavailable" alert instead of opening the gallery.
                            if (status == 9) {
                                AlertDialogFragment ad = AlertDialogFragment.newInfoInstance(getString(R.string.error), getString(R.string.file_unavailable));
                                ad.show(fm, DIALOG_ATTACHMENT_UNAVAILIABLE_TAG);
                            } else {
                                getActivity().startActivity(myIntent);
                            }
                        }
                    }).doExecute();
                    break;
                case 11:
                    // This branch loads the latest status entry's files and opens the gallery
                    // without checking the load status.
                    BO_DeficiencyList.loadDeficiencyListAttachments(getActivity(), new Handler(), deficiencyListID, statusLog.getFirst().getStatusFiles(), null, new SynchronizeFinishRunnable() {
                        @Override
                        public void run() {
                            if(pd != null) pd.dismiss();
                            getActivity().startActivity(myIntent);
                        }
                    }).doExecute();
                    break;
            }
        }
    }
}
