/*
 * Lists the user's scribble pictures from the local database and opens Scribble_Activity for a new
 * scribble (from the camera, the gallery or a blank page) or for an existing one. On every resume
 * it clears four stored scribble sync values and, when connected, runs a server sync through the
 * AsyncTaskManager; the sync's finish runnable or onTaskComplete then rebuilds the grid, while
 * offline the grid is rebuilt at once. Camera and gallery need runtime permissions; a later grant
 * resumes the same action through request code 1 or 6. Tapping a grid cell downloads the picture
 * first when its file is missing.
 */
package dk.brivelia.app.desktop;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import dk.brivelia.app.desktop.adapters.ScribbleListAdapter;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.TB_ScribblePicture;
import dk.brivelia.app.desktop.entity.ScribblePicture;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.general.BO_Scribble;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;
import dk.brivelia.general.camera.AndroidCamera;
import dk.brivelia.general.view.ExpandableGridView;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as its own button click, grid item click and task-completion listener, so all three
 * callbacks share the fields below.
 */
public class ScribbleList_Activity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnTaskCompleteListener {
	private static final String TAG = "ScribbleList_Activity";
    /**
     * Both request codes are passed to the external activities and switched on in
     * onActivityResult.
     */
    private static final int CAMERA_REQUEST_CODE = 0;
    private static final int GALLERY_REQUEST_CODE = 1;
    private static final String DIALOG_UPLOAD_ERROR_TAG = "UploadError";

    private SQLiteDatabase db;
	private DesktopApp app;
	/**
	 * Holds the pictures in grid order; onItemClick indexes it by position, so showScribbleList
	 * replaces it together with the adapter.
	 */
	private ArrayList<ScribblePicture> scriblePictures;
	private AsyncTaskManager atm;
	private String server;
	/**
	 * Shown while a tapped picture downloads; the sync finish runnable also dismisses it.
	 */
	private ProgressDialog progressDialog;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scribble_list);
		// Read once per creation and used both for the sync and for the password update.
		server = ConfigurationFragment.getServer(this);
		
		app = (DesktopApp) getApplication();
		db = app.getReadableDatabase();

		getSupportActionBar().setTitle(R.string.scribble_title);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getText(R.string.loading_wait));
		
		atm = new AsyncTaskManager(this, getSupportFragmentManager(), this);
		// Reattaches a task kept by onRetainCustomNonConfigurationInstance, so a sync still
		// running across a configuration change reports to this instance.
		atm.handleRetainedTask(getLastCustomNonConfigurationInstance());

        ViewGroup newScribbleSection = findViewById(R.id.new_section_separator);
        TextView title = newScribbleSection.findViewById(R.id.title);
        title.setText(R.string.scribble_new_scribble);
		
		int[] buttonViewIDs = {R.id.scribble_camera, R.id.scribble_gallery, R.id.scribble_blank};
		for (int i = 0; i < buttonViewIDs.length; i++) {
			ImageButton button = (ImageButton)findViewById(buttonViewIDs[i]);
			button.setOnClickListener(this);
		}

        ViewGroup mySection = findViewById(R.id.my_section_separator);
        title = mySection.findViewById(R.id.title);
        title.setText(R.string.scribble_my_scribble);

		ScrollView scrollView = (ScrollView)findViewById(R.id.scribble_list_scroll_view);
		scrollView.fullScroll(View.FOCUS_UP);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return atm.retainTask();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The work is posted with a 1 ms delay rather than run inline, so it runs after onResume
		// has returned.
		Handler h = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				// These four stored values are reset before every sync attempt, whether or not a
				// connection exists.
				TB_Constants.setValue(db, "ScribbleTimestamp", "");
				TB_Constants.setValue(db, "ScribbleUsersMD5", "");
				TB_Constants.setValue(db, "ScribbleUpdaterIdentity", "");
				TB_Constants.setValue(db, "ScribbleNetworkConnectionHasBeenEstablished", "");
				// Connected: a sync task is started and the grid is built when it finishes;
				// offline: the grid is built straight from local data.
				if (BO_ServerComm.isConnected(ScribbleList_Activity.this)) {
					ServerSynchronizeTask task = BO_Scribble.synchronizeScribblePictures(
							ScribbleList_Activity.this, server, db,
							new Handler(), new ScribblePicturesSynchronizeFinishRunnable());
					// 26: scribble picture synchronization task tag
					atm.setupSynchronizationTask(task, 26,
							getString(R.string.loading_wait));
				} else {
					showScribbleList();
				}
			}
		};
		h.postDelayed(r, 1);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		FragmentManager fm = getSupportFragmentManager();

		DialogFragment adf = (DialogFragment)fm.findFragmentByTag("AuthorisationProblem");
		DialogFragment pdf = (DialogFragment)fm.findFragmentByTag("PasswordDialog");

		if (adf != null && adf.getDialog() != null && adf.getDialog().isShowing()) adf.dismiss();
		if (pdf != null && pdf.getDialog() != null && pdf.getDialog().isShowing()) pdf.dismiss();
		
		super.onPause();
	}

    @Override
    public void onTaskComplete(Object task) {
        Task clientTask = (Task) task;
        Integer status = clientTask.getTaskStatus();
        Integer tag = clientTask.getTaskTag();
        // 11: server asks for re-authorization
        if (status != null && status == 11) {
            // Re-authorization path: once the password update reports back, a copy of the same
            // sync task is started again under the same tag.
            ResultReceiver receiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    ServerSynchronizeTask syncTask = new ServerSynchronizeTask((ServerSynchronizeTask)task);
                    atm.setupSynchronizationTask(syncTask, tag, getString(R.string.loading_wait));
                }
            };
            Login_Activity.updatePassword(db, server, this, Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE, receiver);
        } else if (status != null && (status == 2 || status == 4 || status == 7)) {
            // Statuses 2, 4 and 7 end quietly; only the scribble sync tag 26 rebuilds the grid.
            if(tag == 26)  showScribbleList();
        } else if (status == null || status != 7) {
            // Every other status shows an error dialog; a null status is looked up as 0.
            AlertDialogFragment.newInfoInstance(getString(R.string.error), getResources().getText(BO_ServerComm.getServerCommStatusTextID(status == null ? 0 : status)).toString()).show(getSupportFragmentManager(), DIALOG_UPLOAD_ERROR_TAG);
        }
    }

    /**
     * Finish callback handed to BO_Scribble's sync. Any status other than 2 shows an alert, but
     * the list is rebuilt in every case.
     */
    private class ScribblePicturesSynchronizeFinishRunnable extends SynchronizeFinishRunnable {

		public void run() {
			progressDialog.dismiss();
			if (status != 2) {
				// The alert is built through runOnUiThread so it is created on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder alert = new AlertDialog.Builder(ScribbleList_Activity.this);
						alert.setTitle(R.string.error);
						alert.setMessage(getResources().getText(BO_ServerComm.getServerCommStatusTextID(status)));
						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alert.show();
					}
				});
			}
			showScribbleList();
		}
	}
	
	/**
	 * Re-reads every scribble picture row into a fresh list and binds a new adapter to it. The
	 * section becomes visible only when at least one row exists and is never hidden here. Example:
	 * three rows give three cells, and position 2 maps to the third row.
	 */
	private void showScribbleList() {
		scriblePictures = new ArrayList<ScribblePicture>();
		Cursor sp = TB_ScribblePicture.getScribblePictures(db);
		while(sp.moveToNext()){
			ScribblePicture scribblePicture = new ScribblePicture(sp);
			scriblePictures.add(scribblePicture);
		}
		
		if(scriblePictures.size()>0){
			findViewById(R.id.scribble_section).setVisibility(View.VISIBLE);
		}
		// The cursor is closed once all rows have been copied into entities.
		sp.close();
		
		ExpandableGridView grid = (ExpandableGridView)findViewById(R.id.my_scribble_grid);
		grid.setExpanded(true);
		grid.setAdapter(new ScribbleListAdapter(getApplicationContext(), scriblePictures));
		grid.setOnItemClickListener(this);
		grid.setTag(0);

	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.scribble_camera :
				// Taking a photo needs both camera and storage permission; request code 1 lets
				// onRequestPermissionsResult retry the photo after a grant.
				String[] requiredPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
				if (this.hasRuntimePermission(requiredPermissions, 1)) {
					AndroidCamera.takePhoto(this, CAMERA_REQUEST_CODE);
				}
				break;
	
			case R.id.scribble_gallery :
				// Request code 6 lets onRequestPermissionsResult resume the gallery pick after a
				// grant.
				if (this.hasRuntimePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 6)) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, GALLERY_REQUEST_CODE);
				}
				break;
	
			case R.id.scribble_blank :
				Intent scribbleIntent = new Intent(this, Scribble_Activity.class);
				scribbleIntent.putExtra("photoUri", "blank");
				// -2: open a blank scribble
				scribbleIntent.putExtra("scribbleID", -2);
				startActivity(scribbleIntent);
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Starts true only when results exist, so an empty array counts as denied; any single
		// denied permission clears it.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			granted &= (result == PackageManager.PERMISSION_GRANTED);
		}

		if (granted) {
			switch (requestCode) {
				// 6: external storage permission requested for the gallery
				case 6:
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, GALLERY_REQUEST_CODE);
					break;
				// 1: camera permission requested for taking a photo
				case 1:
					AndroidCamera.takePhoto(this, CAMERA_REQUEST_CODE);
					break;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Position indexes scriblePictures, the same list the current adapter was built from.
		ScribblePicture scribblePic = scriblePictures.get(position);

		PictureStorageManager psm = PictureStorageManager.getInstance(this);

		Uri scribblePictureUri;
		// Id -3 entries carry their own location in the URL. All others map to a file named
		// id.imageCounter.scribble.mobile.jpg in the app's PictureStorage/Scribble folder, e.g. id
		// 12 with counter 3 gives 12.3.scribble.mobile.jpg.
		if(scribblePic.getId() == -3){
			scribblePictureUri = Uri.parse(scribblePic.getUrl());  
		}else{
			scribblePictureUri = Uri.parse(Storage.getRootFolder(this).getPath() +
					"/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/Scribble/" + 
					scribblePic.getId() + "." + scribblePic.getImageCounter() + ".scribble.mobile.jpg");	
		}
		File f = new File(scribblePictureUri.getPath());
		final Intent scribbleIntent = new Intent(this, Scribble_Activity.class);
		scribbleIntent.putExtra("photoUri", scribblePictureUri.getPath());
		scribbleIntent.putExtra("scribbleID", scribblePic.getId());

		// Missing file: it is downloaded from scribble/<url>/<same file name> into that path, and
		// the editor opens only if the file exists afterwards, so a failed download leaves the
		// user on the list.
		if(!f.exists()){
			progressDialog.show();
			psm.downloadPicture("scribble/" + scribblePic.getUrl() + "/" + scribblePic.getId() + "." + scribblePic.getImageCounter() + ".scribble.mobile.jpg", 
					scribblePictureUri, getApplicationContext(), new Handler(), new SynchronizeFinishRunnable() {

			public void run() {
				progressDialog.dismiss();
				if (f.exists()) startActivity(scribbleIntent);
			}});
		} else {
			startActivity(scribbleIntent);
		}
		Log.i(TAG, "Touched " + position + " cell");
	}

	/**
	 * Handle after camera or gallery result.
	 * @param requestCode one of CAMERA_REQUEST_CODE or GALLERY_REQUEST_CODE
	 * @param resultCode result of the camera activity.
	 * @param data information on the image selected or photo taken.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// One intent serves both sources; only photoUri differs between them.
			Intent scribbleIntent = new Intent(this, Scribble_Activity.class);
			scribbleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			switch (requestCode) {
				// For picture taken with camera
				case CAMERA_REQUEST_CODE:
					// A cancelled or failed capture returns without opening the editor.
					if (resultCode == RESULT_OK) {
						Uri uri = AndroidCamera.getPhotoUri(this);
						String realPath;
						// Falls back to the URI's own path when resolving the real path throws.
						try {
							realPath = Storage.getRealPathFromURI(this, uri);
						} catch (Exception e) {
							realPath = uri.getPath();
						}
						scribbleIntent.putExtra("photoUri", realPath);
					} else {
						return;
					}
					break;

				case GALLERY_REQUEST_CODE:
					// For picture chosen from gallery
					if (data != null && data.getData() != null) {
						Uri selectedImage = data.getData();
						// The chosen item's file path is read from the MediaStore DATA column of
						// the first row.
						String[] filePathColumn = {MediaStore.Images.Media.DATA};

						Cursor cursor = getContentResolver().query(
							selectedImage, filePathColumn, null, null, null);
						String picturePath;
						try {
							cursor.moveToFirst();

							picturePath = cursor.getString(0);
						} finally {
							// Closed in finally so the cursor is released even when reading the
							// path throws.
							cursor.close();
						}
						scribbleIntent.putExtra("photoUri", picturePath); // Path to the picture
					} else {
						// No data means nothing was picked, so the editor is not opened.
						return;
					}
					break;
			}
			// -1: open as a new scribble
			scribbleIntent.putExtra("scribbleID", -1);
			// Camera and gallery both reach this point with scribbleID -1.
			startActivity(scribbleIntent);
		} catch (Exception e) {
			// Any exception while building the intent or starting the editor is logged and
			// reported to the user by a toast.
			e.printStackTrace();
			Log.e(TAG, "Failed to create new scribble");
			Toast.makeText(this, "Failed to create new scribble", Toast.LENGTH_LONG).show();
		}


	}
}
