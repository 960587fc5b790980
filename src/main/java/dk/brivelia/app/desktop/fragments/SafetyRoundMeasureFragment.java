/*
 * Loads one safety-round measure, or a project task when the mode is MODE_TASK, from the local
 * SQLite database. It also loads the project's trades, areas, drawings, measure points, markers
 * and attachments, and binds them to a list adapter that holds the editable copy of the measure.
 * Menu items save, delete, take a photo or pick files; pictures and documents go into an in-memory
 * attachment collection, and removed stored attachments move to a second collection so that both
 * can be written on save. Results from the camera, file picker, picture viewer and marker screen
 * come back through onActivityResult by request code and update that collection or the adapter.
 * Saving copies the adapter's model onto the measure and writes it in one transaction before the
 * host activity finishes.
 */
package dk.brivelia.app.desktop.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import dk.brivelia.app.desktop.BaseActivity;
import dk.brivelia.app.desktop.Capture_Activity;
import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.GalleryActivity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.adapters.BaseAdapterSafetyRoundMeasure;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.database.TB_SafetyRound;
import dk.brivelia.app.desktop.database.TB_SafetyRoundDrawing;
import dk.brivelia.app.desktop.database.TB_SafetyRoundDrawingArea;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMarker;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureAttachment;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasurePoint;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureStatusLog;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureTrade;
import dk.brivelia.app.desktop.database.TB_SafetyRoundTrade;
import dk.brivelia.app.desktop.database.entity.SafetyRound;
import dk.brivelia.app.desktop.database.entity.SafetyRoundDrawing;
import dk.brivelia.app.desktop.database.entity.SafetyRoundDrawingArea;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMarker;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasureAttachment;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasurePoint;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasureTrade;
import dk.brivelia.app.desktop.database.entity.SafetyRoundProject;
import dk.brivelia.app.desktop.database.entity.SafetyRoundTrade;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;
import dk.brivelia.app.desktop.general.BO_SafetyRound;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.AttachmentCollection;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.LocationMarkersCollection;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;
import dk.brivelia.general.camera.AndroidCamera;
import dk.brivelia.general.view.listeners.RecyclerListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * All state is set up once in onCreateView and kept in fields. Every later menu, dialog and result
 * handler reads measure, point, parentMeasure, the collections and adapter from there, so none of
 * them may run before onCreateView has completed.
 */
public class SafetyRoundMeasureFragment extends Fragment {

    /**
     * Each tag names one kind of dialog in the activity's fragment manager and is passed when that
     * dialog is shown.
     */
    public static final String DIALOG_TRADE_SELECT_DIALOG_TAG = "DialogTradeSelect";
    public static final String DIALOG_DATE_PRIOR_CONFIRM_TAG = "DialogDatePrior";
    public static final String DIALOG_DELETE_NO_TRADE_CONFIRM_TAG = "DialogNoTradeConfirm";
    public static final String DIALOG_ATTACHMENT_DOWNLOAD_TAG = "DialogAttachmentDownload";
    public static final String DIALOG_ATTACHMENT_UNAVAILIABLE_TAG = "DialogPictureNotAvailiable";
    public static final String DIALOG_DELETE_MEASURE_CONFIRM_TAG = "DialogDeleteMeasure";
    public static final String DIALOG_DOWNLOAD_PICTURES = "DialogSyncPictures";
    private static final String TAG = "SafetyRoundMeasureActivity";

    /**
     * Stored in mode. MODE_TASK builds a placeholder round instead of loading one, adds the task
     * checks on save, and writes status, point, project and a status log entry.
     */
    public static final int MODE_MEASURE = 0;
    public static final int MODE_TASK = 1;

    private ActionBar actionBar;
    private SafetyRound safetyRound;
    private SafetyRoundProject safetyRoundProject;
    private SafetyRoundMeasure measure;
    private SafetyRoundMeasure parentMeasure;
    private SafetyRoundMeasurePoint point;
    private ListView mainListView;
    private BaseAdapterSafetyRoundMeasure adapter;
    private TextView loadingTitle;
    private List<SafetyRoundTrade> trades;
    private List<SafetyRoundDrawingArea> areas;
    private List<SafetyRoundDrawing> drawings;
    private List<SafetyRoundMarker> markers;
    private List<SafetyRoundMeasureAttachment> attachments;
    private List<SafetyRoundMeasureTrade> measureTrades;
    private List<SafetyRoundMeasurePoint> measurePoints;
    private int mode;
    /**
     * taskMode is only passed through to the adapter. readonly defaults to true when the argument
     * is missing.
     */
    private int taskMode;
    private boolean readonly;
    /**
     * The numeric IDs come from the arguments. A value of 0 is read below as no record, and an
     * empty entity is built instead of loading one.
     */
    private Integer safetyRoundID;
    private Integer measurePointID;
    private Integer safetyRoundProjectID;
    private Integer safetyRoundMeasureID;
    private String measurePointName;
    private DesktopApp app;
    /**
     * The attachment list shown by the adapter and written on save. Its positions are the ones the
     * adapter reports for clicked pictures and the ones stored as grid_item_pos.
     */
    private AttachmentCollection attachmentCollection;
    /**
     * Holds stored attachments that the user removed, already in state DELETE, so save can write
     * them after attachmentCollection.
     */
    private AttachmentCollection deletedCollection;
    /**
     * Opened once from the application and used both for the loads in onCreateView and for the
     * save and delete transactions.
     */
    private SQLiteDatabase db;

    /**
     * The adapter reports clicks through this receiver, with the position and the attachment in
     * the bundle. In MODE_TASK the placeholder round's draft flag is !readonly, so editable tasks
     * take the picture-details path and read-only tasks take the gallery path.
     */
    private ResultReceiver adapterReceiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            int pos = resultData.getInt("pos");
            // 10: a picture in the adapter was clicked
            if (resultCode == 10) {
                Attachment att = resultData.getParcelable("attachment");
                if (safetyRound.isDraft()) {
                    pictureDetailsItemOnClick(pos, att);
                } else {
                    galleryItemOnClick(pos, att);
                }
            }
        }
    };

    /**
     * Every Integer and Boolean parameter is unboxed by putInt or putBoolean, so none of them may
     * be null. The bundle keys must match the ones read back in onCreateView.
     */
    public static SafetyRoundMeasureFragment newInstance(Integer SafetyRoundID, Integer safetyRoundProjectID, Integer safetyRoundMeasureID, Integer measurePointID, String measurePointName, Integer measureMode, Integer measureTaskMode, Boolean measureReadonly) {

        SafetyRoundMeasureFragment fragment = new SafetyRoundMeasureFragment();

        Bundle args = new Bundle();
        args.putInt("SafetyRoundID", SafetyRoundID);
        args.putInt("SafetyRoundProjectID", safetyRoundProjectID);
        args.putInt("SafetyRoundMeasureID", safetyRoundMeasureID);
        args.putInt("SafetyRoundMeasurePointID", measurePointID);
        args.putString("SafetyRoundPointTitle", measurePointName);
        args.putInt("SafetyRoundMeasureMode", measureMode);
        args.putInt("SafetyRoundMeasureTaskMode", measureTaskMode);
        args.putBoolean("SafetyRoundMeasureTaskReadonly", measureReadonly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.safetyround_measure, null);

        Log.w(TAG, "onCreate called");
        app = (DesktopApp) getActivity().getApplication();
        db = app.getReadableDatabase();
        mainListView = (ListView) view.findViewById(R.id.ListView);
        mainListView.setRecyclerListener(new RecyclerListener());

        // Both views start hidden. loadData makes the list visible when it sets the adapter, and
        // nothing in this class shows the loading title again.
        mainListView.setVisibility(View.GONE);
        loadingTitle = (TextView) view.findViewById(R.id.Loading_Title);
        loadingTitle.setVisibility(View.GONE);

        safetyRoundID = getArguments().getInt("SafetyRoundID", 0);
        safetyRoundProjectID = getArguments().getInt("SafetyRoundProjectID", 0);
        safetyRoundMeasureID = getArguments().getInt("SafetyRoundMeasureID", 0);
        measurePointID = getArguments().getInt("SafetyRoundMeasurePointID", 0);
        measurePointName = getArguments().getString("SafetyRoundPointTitle");
        mode = getArguments().getInt("SafetyRoundMeasureMode", MODE_MEASURE);
        taskMode = getArguments().getInt("SafetyRoundMeasureTaskMode", 0);
        // The create flag is read with a default of false, so a new measure is created only when
        // the arguments carry that key set to true.
        readonly = getArguments().getBoolean("SafetyRoundMeasureTaskReadonly", true);
        boolean createNewMeasure = getArguments().getBoolean("SafetyRoundMeasureCreate", false);

        String title = measurePointName;

        // Tasks belong to the project, not to a round. The placeholder round gets ID 0 and the
        // project ID, and its draft flag follows readonly, so the adapter's draft checks and
        // adapterReceiver treat an editable task like a draft round.
        if (mode == MODE_TASK) {
            safetyRound = new SafetyRound(db);
            safetyRound.setDraft(!readonly);
            safetyRound.setID(0);
            safetyRound.setSafetyRoundProjectID(safetyRoundProjectID);
        } else {
            safetyRound = (safetyRoundID != 0) ? (SafetyRound) new SafetyRound(db).get(safetyRoundID.intValue()) : new SafetyRound(db);
        }

        safetyRoundProject = (safetyRoundProjectID != 0) ? (SafetyRoundProject) new SafetyRoundProject(db).get(safetyRoundProjectID.intValue()) : new SafetyRoundProject(db);

        // When a measure ID is given, the measure is loaded, or built empty for 0. The point then
        // comes from the measure's own point ID rather than from the point argument; a point ID of
        // 0 gives an empty point.
        if (getArguments().containsKey("SafetyRoundMeasureID")) {
            measure = (safetyRoundMeasureID != 0) ? (SafetyRoundMeasure) new SafetyRoundMeasure(db).get(safetyRoundMeasureID) : new SafetyRoundMeasure(db);
            point = (measure.getSafetyRoundMeasurePointID() != 0) ? (SafetyRoundMeasurePoint) new SafetyRoundMeasurePoint(db).get(measure.getSafetyRoundMeasurePointID().intValue()) : new SafetyRoundMeasurePoint(db);
        } else {
            // Without a measure ID, the point comes from the argument. The measure is then
            // created, or looked up by round and point. With point ID 0 and no create flag, the
            // measure stays an empty entity.
            point = (measurePointID != 0) ? (SafetyRoundMeasurePoint) new SafetyRoundMeasurePoint(db).get(measurePointID.intValue()) : new SafetyRoundMeasurePoint(db);
            if (createNewMeasure) {
                // A new measure takes its ID from this lookup before it is created. In measure
                // mode it is tied to the round, the point and the point's project; in task mode it
                // is tied only to the project, and the title switches to the new-task string.
                Integer newMeasureID = TB_SafetyRoundMeasure.getMaximalSafetyRoundMeasureID(db);
                if (mode == MODE_MEASURE) {
                    measure = TB_SafetyRoundMeasure.createSafetyRoundMeasure(getActivity(), db, safetyRoundID, measurePointID, newMeasureID, point.getSrProjectID(), false);
                } else {
                    measure = TB_SafetyRoundMeasure.createSafetyRoundTask(getActivity(), db, newMeasureID, safetyRoundProjectID, false);
                    title = getString(R.string.sr_task_new);
                }
            } else {
                measure = (measurePointID != 0) ? TB_SafetyRoundMeasure.getMeasure(db, safetyRoundID, measurePointID) : new SafetyRoundMeasure(db);
            }
        }

        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(title);

        // The marker query takes the drawing ID as a string. It stays null when the measure has no
        // drawing or the drawing ID is 0, so no drawing-specific ID is passed.
        String drawingID = null;
        if (measure.getDrawingID() != null && measure.getDrawingID() != 0)
            drawingID = String.valueOf(measure.getDrawingID());

        // Every list is loaded before loadData, which hands them to the adapter. Markers,
        // attachments and measure trades are filtered by measure.getID(), so measure must already
        // be set by this point.
        trades = TB_SafetyRoundTrade.getTrades(db, safetyRoundProjectID);
        areas = TB_SafetyRoundDrawingArea.getAreas(db, safetyRoundProjectID);
        drawings = TB_SafetyRoundDrawing.getDrawings(db, safetyRoundProjectID);
        markers = TB_SafetyRoundMarker.getMarkers(db, measure.getID(), drawingID);
        attachments = TB_SafetyRoundMeasureAttachment.getAttachments(db, measure.getID(), -1, false);
        measureTrades = TB_SafetyRoundMeasureTrade.getMeasureTrades(db, measure.getID());
        measurePoints = TB_SafetyRoundMeasurePoint.getMeasurePoints(db, safetyRoundProjectID, null, true, false);
        // attachmentCollection is built from the loaded attachments and is the list that later
        // edits change. The attachments list itself is still used by galleryItemOnClick to build
        // the gallery content.
        attachmentCollection = TB_SafetyRoundMeasureAttachment.getAttachmentCollection(attachments);
        deletedCollection = new AttachmentCollection();

        loadData();

        Log.i(TAG, "Created");

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every menu click is logged as an analytics event under its title before it is
        // dispatched.
        final int itemId = menuItem.getItemId();

        HelperFunc.logFirebaseAnalyticsEvent(getActivity(), TAG, menuItem.getTitle().toString());

        boolean isTask = mode == MODE_TASK;
        boolean canSave = true;
        if (itemId == R.id.save) {

            // Outside task mode canSave stays true. For a task, it is the project's edit check for
            // this measure.
            if (isTask) {
                canSave = safetyRoundProject.canEditTask(measure);
            }

            // canSave only decides whether the past-deadline prompt is shown. The prompt is shown
            // after the task checks below, and confirming it saves and finishes directly.
            {

                if (isTask) {
                    // A task must reference a measure point. When the model has none (an ID of 0
                    // or less), the loaded measure's point ID is copied back only if the loaded
                    // point passes the check below; otherwise a toast is shown and the save stops.
                    if (adapter.getModel().getSafetyRoundMeasurePointID() <= 0) {
                        if (point == null ||  point.getActive() == null || point.getActive() || !measure.getSafetyRoundMeasurePointID().equals(point.getID())) {
                            Toast.makeText(getActivity(), R.string.sr_task_validation_mp, Toast.LENGTH_SHORT).show();
                            return false;
                        } else {
                            adapter.getModel().setSafetyRoundMeasurePointID(measure.getSafetyRoundMeasurePointID());
                        }
                    }
                    // For status 3 the task also needs a nonzero action level, a non-empty comment
                    // and at least one trade. The checks run in that order, and the first one that
                    // fails shows its toast and stops.
                    if (adapter.getModel().getStatus() == 3) {
                        if (adapter.getModel().getActionLevel() == 0) {
                            Toast.makeText(getActivity(), R.string.sr_task_validation_level, Toast.LENGTH_SHORT).show();
                            return false;
                        } else if (adapter.getModel().getComment().length() == 0) {
                            Toast.makeText(getActivity(), R.string.sr_task_validation_observation, Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        List<SafetyRoundMeasureTrade> temp = adapter.getMeasureTrades();
                        if (temp.size() == 0) {
                            // With no trades, an admin may confirm the save anyway. That dialog
                            // calls saveAndFinish itself, so the past-deadline prompt below is
                            // never shown on this path. Users without admin access only get the
                            // toast.
                            if (safetyRoundProject.hasAdminAccess()) {
                                AlertDialogFragment.newConfirmInstance(getResources().getString(R.string.sr_task_no_trade_message), new ResultReceiver(null) {
                                    @Override
                                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                                        if (resultCode == Activity.RESULT_OK) {
                                            saveAndFinish();
                                        }
                                    }
                                }).setTitle(getString(R.string.sr_task_no_trade_title)).show(getActivity().getSupportFragmentManager(), DIALOG_DELETE_NO_TRADE_CONFIRM_TAG);
                                // Returning here leaves the screen open while the dialog is up;
                                // the save happens only if the dialog returns RESULT_OK.
                                return false;
                            } else {
                                Toast.makeText(getActivity(), R.string.sr_task_validation_trade, Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        }
                    }
                }

                // Example: a task whose deadline was yesterday and that canEditTask rejects has
                // canSave false, so it goes straight to saveAndFinish without the deadline prompt.
                if (adapter.isDeadlinePriorToday() && canSave) {
                    AlertDialogFragment.newConfirmInstance(getString(R.string.sr_validate_inspection_date_past), new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            if (resultCode == Activity.RESULT_OK) {
                                saveAndFinish();
                            }
                        }
                    }).setTitle(getString(R.string.sr_deadline)).show(getActivity().getSupportFragmentManager(), DIALOG_DATE_PRIOR_CONFIRM_TAG);
                } else {
                    saveAndFinish();
                }
            }

            // The save item reports true even when the actual save is still waiting on a
            // confirmation dialog.
            return true;
        } else if (itemId == R.id.camera_picture) {
            // Both permission checks use request code 1, and the picker check below uses 6. These
            // codes match the cases in onRequestPermissionsResult, which start the same action
            // once the result arrives.
            if (((BaseActivity) getActivity()).hasRuntimePermission(Manifest.permission.CAMERA, 1)) {
                if (((BaseActivity) getActivity()).hasRuntimePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1)) {
                    AndroidCamera.takePhoto((BaseActivity) getActivity(), 1);
                }
            }
            return true;
        } else if (itemId == R.id.gallery_picture) {
            if (((BaseActivity) getActivity()).hasRuntimePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 6)) {
                // The picker allows several images at once and uses request code 11, which
                // onActivityResult reads from either the clip data or the single data URI.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(intent, 11);
            }
            return true;
        } else if (itemId == R.id.delete) {
            // The confirmation text differs between measure and task. Only a successful delete
            // closes the activity with RESULT_OK; a failed delete shows a toast and keeps the
            // screen open.
            int resource_message = mode == MODE_MEASURE ? R.string.sr_measure_delete_message : R.string.sr_measure_delete_task;
            AlertDialogFragment.newConfirmInstance( getString(resource_message), new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == Activity.RESULT_OK) {
                        if (deleteSafetyRoundMeasure()) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        } else {
                            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }).setTitle(getString(R.string.sr_measure_delete_title))
                    .show(getActivity().getSupportFragmentManager(), DIALOG_DELETE_MEASURE_CONFIRM_TAG);
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // All results must be granted. An empty grantResults array means the request was
        // interrupted, so the pending action is not started.
        boolean result = grantResults.length > 0;
        for (int grantResult : grantResults) {
            result &= (grantResult == PackageManager.PERMISSION_GRANTED);
        }
        if (result) {
            // These cases repeat the launches from onOptionsItemSelected. Any other request code
            // is ignored here and only passed on to the superclass.
            switch (requestCode) {
                case 1: // camera
                    AndroidCamera.takePhoto((BaseActivity) getActivity(), 1);
                    break;
                case 6: // pick existing pictures
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(intent, 11);
                    break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each case acts only on RESULT_OK. The codes match those passed to startActivityForResult
        // and AndroidCamera.takePhoto in this class: 1 camera, 11 picker, 4 picture viewer.
        switch (requestCode) {

            case 9: // trade/status edit
                if (resultCode == Activity.RESULT_OK) {
                    // The result carries its values in a nested bundle under "data". Status,
                    // comment and attachment collection are passed together to the adapter, which
                    // updates its status part of the model.
                    Bundle args = data.getBundleExtra("data");
                    int status = args.getInt("SRModelStatus");
                    String comment = args.getString("SRModelComment");
                    AttachmentCollection attCollection = args.getParcelable("SRModelAttachments");
                    adapter.updateStatusModel(status, comment, attCollection);
                }
                break;

            case 1: // new picture from camera
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Log.w(TAG, "onActivityResult REGISTRATION_ADD_NEW_PICTURE_RESULT_CODE called");
                        // The photo URI comes from AndroidCamera, not from the result intent. A
                        // NullPointerException here is logged and the picture is not added.
                        Uri photoUri = AndroidCamera.getPhotoUri((BaseActivity) getActivity());
                        String ext = Storage.getFileExtension(photoUri.getPath());
                        processNewPhoto(photoUri, ext, data);
                    } catch (NullPointerException e) {
                        Log.e(TAG, "Failed to unregister content observer");
                        e.printStackTrace();
                    }
                }
                break;

            case 11: // existing files picked
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The two lists are kept in step by index. Clip-data items carry no MIME
                        // type, so a null placeholder is added and resolved later through the
                        // content resolver. A single pick uses the intent's type.
                        List<Uri> uriList = new ArrayList<>();
                        List<String> mimeList = new ArrayList<>();
                        if (data.getClipData() != null) {
                            int count = data.getClipData().getItemCount();
                            for (int idx = 0; idx < count; idx++) {
                                uriList.add(data.getClipData().getItemAt(idx).getUri());
                                mimeList.add(null);
                            }
                        } else {
                            if (data.getData() != null) {
                                uriList.add(data.getData());
                                mimeList.add(data.getType());
                            }
                        }

                        for (Uri uri : uriList) {
                            // A null URI or an unresolvable MIME type skips only that picked
                            // item.
                            if (uri == null) {
                                continue;
                            }

                            String mime = mimeList.get(uriList.indexOf(uri));
                            if (mime == null) {
                                mime = getActivity().getContentResolver().getType(uri);
                                if (mime == null) {
                                    continue;
                                }
                            }

                            // The extension comes from the MIME type, and the picked URI is
                            // replaced by the one returned from Storage.getStorageFrameworkUri. A
                            // null result skips the item. File types other than 0 and 3 are
                            // ignored.
                            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                            uri = Storage.getStorageFrameworkUri(getActivity(), uri, extension);
                            int fileType = TB_DeficiencyFile.getFileType(mime);

                            if (uri != null) {
                                switch (fileType) {
                                    case 0: // image
                                        processNewPhoto(uri, extension, data);
                                        break;
                                    case 3: // document
                                        // A document is added with attachment type 3, which
                                        // matches its file type, and the adapter is refreshed
                                        // right away, one item at a time.
                                        attachmentCollection.add(new Attachment(uri, 3, Attachment.AttachmentType.NEW, Attachment.AttachmentState.INSERT, extension));
                                        adapter.updateAttachmentsUI(attachmentCollection);
                                        break;
                                }
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Failed to add existing file to registration");
                    }
                }
                break;

            case 4: // picture viewed or edited
                if (resultCode == Activity.RESULT_OK) {
                    Log.w(TAG, "PHOTOLIST_CAPTURE_RESULT_CODE called");
                    // The picture viewer reports through the same shared preferences file that
                    // pictureDetailsItemOnClick writes grid_item_pos to. Without that key the
                    // position is -1, nothing is changed, and the adapter is still refreshed.
                    SharedPreferences sharedPref = getActivity().getSharedPreferences("GenericListPreferences", Context.MODE_PRIVATE);
                    String uri = sharedPref.getString("imageUri", "");
                    boolean deleted = sharedPref.getBoolean("deleted", false);
                    boolean updated = sharedPref.getBoolean("updated", false);
                    int modifiedPosition = sharedPref.getInt("grid_item_pos", -1);
                    // The old URI is read before the change because deleteAttachment receives its
                    // path.
                    Uri oldUri = modifiedPosition >= 0 ? attachmentCollection.get(modifiedPosition).getUri() : null;
                    if (deleted) {
                        deleteAttachment(modifiedPosition, oldUri != null ? oldUri.getPath() : null);
                    } else if (updated) {
                        Log.w(TAG, "modifiedPosition = " + modifiedPosition);
                        if (modifiedPosition >= 0) {
                            // A NEW attachment has never been stored, so only its URI is replaced.
                            // A stored one first gets its file ID parsed from the old URI when the
                            // ID is 0. This must happen before setUri replaces that URI. It is
                            // then marked UPDATE.
                            if (attachmentCollection.get(modifiedPosition).getType() == Attachment.AttachmentType.NEW) {
                                attachmentCollection.get(modifiedPosition).setUri(Uri.parse(uri));
                            } else {
                                if (attachmentCollection.get(modifiedPosition).getFilesID() == 0) {
                                    attachmentCollection.get(modifiedPosition).setFilesID(BO_DeficiencyList.DeficiencyMarkerDrawHelper.splitUri(attachmentCollection.get(modifiedPosition).getUri().toString()));
                                }

                                attachmentCollection.get(modifiedPosition).setUri(Uri.parse(uri));
                                attachmentCollection.get(modifiedPosition).setState(Attachment.AttachmentState.UPDATE);
                            }
                        }
                    }
                    adapter.updateAttachmentsUI(attachmentCollection);
                }
                break;

            case 5: // location markers placed
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Markers are rebuilt from the returned collection for the drawing
                        // currently chosen in the adapter and this measure's ID. If an
                        // IndexOutOfBoundsException is thrown, markers and the adapter keep their
                        // previous values.
                        Integer drawingID = adapter.getDrawing();
                        LocationMarkersCollection coll = data.getExtras().getParcelable("dk.brivelia.app.desktop.DeficiencyListNewDeficiency_Activity.activeMarker");
                        markers = TB_SafetyRoundMarker.fromMarkersCollection(db, coll, drawingID, measure.getID());
                        adapter.updateMarkersCollection(markers);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        Log.e(TAG, e.getMessage());
                    }
                }
                break;
        }
    }

    /**
     * A negative position changes nothing. A NEW attachment is simply dropped, since it was never
     * stored. A stored one is removed from the visible list, marked DELETE and kept in
     * deletedCollection so the save can write the removal.
     */
    private void deleteAttachment(int modifiedPosition, String path) {
        if (modifiedPosition >= 0) {
            if (attachmentCollection.get(modifiedPosition).getType() == Attachment.AttachmentType.NEW) {
                attachmentCollection.remove(modifiedPosition);
            } else //existing
            {

                Attachment tempAtt = attachmentCollection.remove(modifiedPosition);
                tempAtt.setState(Attachment.AttachmentState.DELETE);

                deletedCollection.add(tempAtt);
            }
        }
    }

    /**
     * The attachment is appended as type 0, NEW, INSERT, so its adapter position is the
     * collection's last index. It is written to storage only when the measure is saved.
     */
    private void processNewPhoto(Uri photoUri, String ext, Intent data) {
        Attachment att = new Attachment(photoUri, 0, Attachment.AttachmentType.NEW, Attachment.AttachmentState.INSERT, ext);

        attachmentCollection.add(att);
        adapter.updateAttachmentsUI(attachmentCollection);

        Log.i(TAG, "Added new picture from camera result intent");
    }

    private void loadData() {
        Log.w(TAG, "loadData called");

        List<SafetyRoundMeasure> measureList = new LinkedList<>();
        // The adapter edits its own SafetyRoundMeasure built from measure. Save reads it back
        // through adapter.getModel() and copies selected fields onto measure.
        measureList.add(new SafetyRoundMeasure(db, measure));

        if (mode == MODE_MEASURE) {
            // In measure mode, a point with a parent point (srMeasurePointID > 0) loads that
            // parent point's measure in the same round. The parent then shows this measure's
            // remarks, and save writes remarks and action level to it.
            if (point.getSrMeasurePointID() > 0) {
                parentMeasure = TB_SafetyRoundMeasure.getMeasure(db, safetyRoundID, point.getSrMeasurePointID());
            }

            if (measure != null && measure.getRemarks() != null && parentMeasure != null) {
                parentMeasure.setComment(measure.getRemarks());
            }
        }

        adapter = new BaseAdapterSafetyRoundMeasure(getActivity(), db, measureList, mode, taskMode, readonly);
        // Each setter returns the adapter, so one chain configures it. The initial area and
        // drawing selection comes from measure, and the receiver routes picture clicks back to
        // this fragment.
        adapter.setTrades(trades)
                .setAreas(areas, measure.getAreaID())
                .setDrawings(drawings, measure.getDrawingID())
                .setMarkers(markers)
                .setMeasureTrades(measureTrades)
                .setMeasurePoints(measurePoints)
                .setSafetyRound(safetyRound)
                .setParentMeasurePoint(point, parentMeasure)
                .setResultReceiver(adapterReceiver)
                .setAttachmentCollection(attachmentCollection);

        // The list becomes visible here; the adapter is attached after the visibility is set.
        mainListView.setVisibility(measureList.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        mainListView.setAdapter(adapter);
    }

    /**
     * Used when the round is not a draft. The gallery receives the stored attachments' file data,
     * the project and the clicked position, with picture type 22 as in pictureDetailsItemOnClick.
     * The pictures are synchronized from the server behind a spinner first, and the gallery opens
     * with request code 4 when that finishes.
     */
    private void galleryItemOnClick(int position, Attachment att) {

        final String[] content = TB_SafetyRoundMeasureAttachment.getFileData(attachments);
        final Intent myIntent = new Intent(getActivity(), GalleryActivity.class);
        myIntent.putExtra("safetyRoundProjectID", safetyRoundProjectID);
        myIntent.putExtra("position", position);
        myIntent.putExtra("pictureType", 22);
        myIntent.putExtra("content", content);

        final ProgressDialogFragment progressFragment;
        progressFragment = ProgressDialogFragment.newInstance(ProgressDialogFragment.ProgressDialogFragmentStyle.PROGRESS_FRAGMENT_STYLE_SPINNER);
        progressFragment.show(getActivity().getSupportFragmentManager(), DIALOG_DOWNLOAD_PICTURES);

        BO_SafetyRound.synchronizeSafetyRoundPictures(getActivity(), new Handler(), safetyRoundProjectID, Arrays.asList(content), null, new SynchronizeFinishRunnable() {
            @Override
            public void run() {
                // The dialog is dismissed before either the error dialog or the gallery is shown,
                // so the spinner never stays open after synchronization finishes.
                if (progressFragment != null)
                    progressFragment.dismiss();

                // 9: pictures could not be made available
                if (status == 9) {
                    AlertDialogFragment.newInfoInstance(getString(R.string.error), getString(R.string.file_unavailable))
                            .show(getActivity().getSupportFragmentManager(), DIALOG_ATTACHMENT_UNAVAILIABLE_TAG);
                } else {
                    startActivityForResult(myIntent, 4);
                }
            }
        }).doExecute();
    }

    private void pictureDetailsItemOnClick(int position, Attachment att) {
        final PictureStorageManager pictureStorageManager = PictureStorageManager.getInstance(getActivity());
        boolean error = false;
        boolean isTask = mode == MODE_TASK;
        // Editing is refused for a task the project won't let the user edit, or for a measure
        // whose round is no longer a draft. A refused picture opens in GalleryActivity with its
        // file ID; otherwise Capture_Activity receives a photo URI.
        boolean accessDenied = isTask ? !safetyRoundProject.canEditTask(measure) : !safetyRound.isDraft();

        final Intent myIntent = new Intent(getActivity(), accessDenied ? GalleryActivity.class : Capture_Activity.class);
        myIntent.putExtra("deficiencyID", measure.getID());
        myIntent.putExtra("safetyRoundProjectID", safetyRoundProjectID);
        myIntent.putExtra("deficiencyListID", safetyRoundProjectID);
        myIntent.putExtra("toolbar_mode", 1);
        myIntent.putExtra("position", position);
        myIntent.putExtra("pictureType", 22);
        String path = att.getUri().getPath();
        final Integer filesID = att.getFilesID();

        // The position is committed synchronously before the activity starts, so the
        // request-code-4 result can find the attachment in attachmentCollection.
        SharedPreferences.Editor sharedpreferences = getActivity().getSharedPreferences("GenericListPreferences", Context.MODE_PRIVATE).edit();
        sharedpreferences.putInt("grid_item_pos", position);
        sharedpreferences.commit();

        final ProgressDialogFragment progressFragment = ProgressDialogFragment.newInstance(ProgressDialogFragment.ProgressDialogFragmentStyle.PROGRESS_FRAGMENT_STYLE_SPINNER);
        // Only stored attachments can live in local picture storage. EXISTING with state NONE uses
        // the managed file name for project, file ID and type 22. Other stored states keep their
        // own URI path.
        if (att.getType() != Attachment.AttachmentType.NEW) {
            try {
                String fileName = path;
                if (att.getType() == Attachment.AttachmentType.EXISTING && att.getState() == Attachment.AttachmentState.NONE) // STATE == NONE
                {
                    fileName = pictureStorageManager.getFullFileName(String.valueOf(safetyRoundProjectID), filesID, 22);
                }

                File file = new File(fileName);

                String url = Uri.fromFile(file).toString();

                if (accessDenied) {
                    myIntent.putExtra("content", new String[]{String.valueOf(filesID)});
                } else {
                    myIntent.putExtra("photoUri", url);
                }

                // A missing file is downloaded when the device is connected, and the activity
                // opens once the download finishes. Offline, an info dialog is shown and nothing
                // opens.
                if (file.exists()) {
                    startActivityForResult(myIntent, 4);
                } else // download
                {
                    if (BO_ServerComm.isConnected(getActivity())) {
                        progressFragment.show(getActivity().getSupportFragmentManager(), DIALOG_ATTACHMENT_DOWNLOAD_TAG);
                        pictureStorageManager.downloadPicture(String.valueOf(safetyRoundProjectID), filesID, 22, getActivity(), new Handler(), new SynchronizeFinishRunnable() {
                            @Override
                            public void run() {
                                progressFragment.dismiss();
                                startActivityForResult(myIntent, 4);
                            }
                        });
                    } else {
                        AlertDialogFragment.newInfoInstance(getString(R.string.error), getString(R.string.file_unavailable))
                                .show(getActivity().getSupportFragmentManager(), DIALOG_ATTACHMENT_UNAVAILIABLE_TAG);
                        return;
                    }
                }
            } catch (Exception e) {
                // Any exception in this block falls back to opening the raw path below, the same
                // way a NEW attachment is opened.
                error = true;
            }
        } else {
            error = true;
        }

        if (error) {
            // A NEW attachment or a failure opens the attachment's own path as a file URI. The
            // intent still goes to the class chosen from accessDenied.
            myIntent.putExtra("photoUri", "file://" + path);
            startActivityForResult(myIntent, 4);
        }
    }

    /** Saves the task and closes the screen with RESULT_OK, or shows an error and stays. */
    private void saveAndFinish() {
        if (saveSafetyRoundMeasure()) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every write happens in one transaction. Any exception returns false, and the finally block
     * ends the transaction without marking it successful, so no partial change is kept. The
     * measure row itself is written last.
     */
    private boolean saveSafetyRoundMeasure() {

        DesktopApp app = (DesktopApp) getActivity().getApplication();

        try {
            db.beginTransaction();
            SafetyRoundMeasure model = adapter.getModel();
            List<SafetyRoundMeasureTrade> mTrades = adapter.getMeasureTrades();

            // The parent measure takes the remarks and the highest action level
            if (parentMeasure != null) {
                parentMeasure.setComment(model.getRemarks());
                // Example: parent level 2 and model level 3 gives 3; parent level 3 and model
                // level 1 keeps 3.
                parentMeasure.setActionLevel(parentMeasure.getActionLevel() > model.getActionLevel() ? parentMeasure.getActionLevel() : model.getActionLevel());
                TB_SafetyRoundMeasure.update(db, parentMeasure);
            }

            measure.setComment(model.getComment());
            measure.setActionLevel(model.getActionLevel());
            // The deadline is read from the adapter rather than from the model.
            measure.setDeadline(adapter.getDeadline());
            measure.setTaskConvertStatus(model.getTaskConvertStatus());
            TB_SafetyRoundMeasureTrade.updateMeasureTrades(db, measure.getID(), mTrades);
            Integer drawingID = adapter.getDrawing();
            List<SafetyRoundMarker> markers = adapter.getMarkers(drawingID);

            // All of the measure's markers are deleted before the current drawing's markers are
            // written, so markers placed on a previously chosen drawing do not remain.
            TB_SafetyRoundMarker.deleteOldMarkers(db, measure.getID());
            TB_SafetyRoundMarker.updateMarkers(db, markers, drawingID);

            measure.setDrawingID(drawingID);
            // Both collections go through the same call, first the visible list and then the
            // removed attachments.
            TB_SafetyRoundMeasureAttachment.updateAttachments(getActivity(), db, measure.getID(), attachmentCollection, safetyRoundProjectID);
            TB_SafetyRoundMeasureAttachment.updateAttachments(getActivity(), db, measure.getID(), deletedCollection, safetyRoundProjectID);

            if (mode == MODE_TASK) {
                measure.setStatus(model.getStatus());
                measure.setSafetyRoundMeasurePointID(model.getSafetyRoundMeasurePointID());
                measure.setSrProjectID(safetyRoundProjectID);
                // An empty or null status comment leaves the stored one unchanged, but the status
                // log row is inserted on every task save, with the model's status, comment and
                // status collection.
                if (model.getStatusComment() != null && model.getStatusComment().length() > 0) {
                    measure.setStatusComment(model.getStatusComment());
                }

                // 2: new (negative local ID), 3: existing
                int syncStatus = (measure.getID() < 0) ? 2 : 3;
                measure.setSyncStatus(syncStatus);

                String userName = app.getUserName();
                String companyName = app.getUserCompanyName();

                TB_SafetyRoundMeasureStatusLog.insertStatusLog(getActivity(), db, safetyRoundProjectID, measure.getID(), model.getStatus(), model.getStatusComment(), userName, companyName, model.getStatusCollection());
            } else if (mode == MODE_MEASURE) {
                // In measure mode the round is marked with sync status 1 and written too, so a
                // change to any one measure updates its round as well.
                safetyRound.setSyncStatus(1);
                TB_SafetyRound.update(db, safetyRound);
            }

            TB_SafetyRoundMeasure.update(db, measure);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * The delete runs in its own transaction. Only an SQLException returns false; other exceptions
     * still end the transaction in finally and then propagate to the dialog callback.
     */
    private boolean deleteSafetyRoundMeasure() {
        try {
            db.beginTransaction();
            TB_SafetyRoundMeasure.delete(db, measure);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }
}
