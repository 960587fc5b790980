/*
 * Lets the user choose a new status for one safety round measure, add a comment and attach photos
 * or image files, then returns the choices to the calling activity. onCreate loads the project and
 * measure by the IDs in the intent, builds the status spinner, and fills the comment and image
 * slider from the values passed in. The spinner and text listeners keep statusValue and
 * commentValue current, and Save reads those fields. The camera and file menu items go through
 * runtime permission checks, onRequestPermissionsResult repeats the action once access is granted,
 * and onActivityResult adds, replaces or removes entries in statusAttachments before rebuilding
 * the slider.
 */
package dk.brivelia.app.desktop;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import dk.brivelia.app.desktop.adapters.BaseAdapterSafetyRoundMeasureSpinner;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.Entity;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRoundProject;
import dk.brivelia.app.desktop.entity.SpinnerEntity;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.AttachmentCollection;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.camera.AndroidCamera;
import dk.brivelia.general.communication.IntentManager;
import dk.brivelia.general.view.ImageSlider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity that lets you change the status of sr tasks (measures)
 * just a spinner and the possibility to add a comment
 */
public class SafetyRoundMeasureStatusChangeActivity extends BaseActivity {
	private static final String TAG = "SafetyRoundMeasureStatusChangeActivity";

	/**
	 * Keys used both to read the incoming intent and to fill the result bundle built on Save.
	 */
	public static final String
			EXTRA_SR_MEASURE_ID = "SafetyRoundMeasureID",
			EXTRA_SR_PROJECT_ID = "SafetyRoundProjectID",
			EXTRA_SR_MODEL_STATUS = "SRModelStatus",
			EXTRA_SR_MODEL_COMMENT = "SRModelComment",
			EXTRA_SR_MODEL_ATTACHMENTS = "SRModelAttachments";
	private SQLiteDatabase db;
	private ActionBar actionBar;
	private DesktopApp app;
	private SharedPreferences settings;

	// Entities
	// ****************
	private SafetyRoundProject project;
	private SafetyRoundMeasure measure;

	// Controls
	// ****************
	private Spinner status;
	private TextView comment;
	private ImageSlider slider;

	// Values
	// ****************
	private AttachmentCollection statusAttachments;
	/**
	 * statusValue is written only by the spinner listener, and modelStatus is the status passed in
	 * by the caller.
	 */
	private Integer statusValue, modelStatus;
	private List<Entity> statusList;
	/**
	 * Maps a status ID to its position in statusList, so the caller's status can be preselected in
	 * the spinner.
	 */
	private HashMap<Integer, Integer> statusHash;
	private final int
			SPINNER_TAG_STATUS = 4;
	private String commentValue, modelComment;
	/**
	 * With a null handler, onReceiveResult runs on whichever thread sends the result. Only result
	 * code 11 from the slider is handled: it carries the tapped attachment and its position, and
	 * both go to IntentManager with this project's ID. Any other code is ignored.
	 */
	private ResultReceiver statusAttachmentOnClick = new ResultReceiver(null)
	{
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData)
		{
			if(resultCode == 11)
			{
				Attachment a = resultData.getParcelable("attachment");
				Integer pos = resultData.getInt("pos");
				PictureStorageManager dir = PictureStorageManager.getInstance(SafetyRoundMeasureStatusChangeActivity.this);
				IntentManager.getInstance().initialize(dir,
						getSupportFragmentManager(),
						measure.getSrProjectID(),
						22)
						.manageAttachmentIntent(SafetyRoundMeasureStatusChangeActivity.this, a, pos, 1);
			}
		}};

	// Events
	// ****************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safetyround_status_change);

		// Initialize
		app = (DesktopApp) getApplication();
		db = app.getReadableDatabase();
		settings = getSharedPreferences("GenericListPreferences", Context.MODE_PRIVATE);

		actionBar = getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.sr_task_status));

		status = (Spinner) findViewById(R.id.spinner_status);
		status.setVisibility(View.VISIBLE);
		comment = (TextView) findViewById(R.id.edit_status_comment);
		comment.setVisibility(View.VISIBLE);
		slider = (ImageSlider)findViewById(R.id.statusAttachments);
		slider.setVisibility(View.VISIBLE);

		this.modelStatus = getIntent().getIntExtra(EXTRA_SR_MODEL_STATUS, 0);
		this.modelComment = getIntent().getStringExtra(EXTRA_SR_MODEL_COMMENT);
		this.statusAttachments = getIntent().getParcelableExtra(EXTRA_SR_MODEL_ATTACHMENTS);

		int SrProjectID = getIntent().getIntExtra(EXTRA_SR_PROJECT_ID, 0);
		// A missing project extra falls back to ID 0.
		this.project = (SafetyRoundProject)new SafetyRoundProject(db).get(SrProjectID);

		int SRModelID = getIntent().getIntExtra(EXTRA_SR_MEASURE_ID, 0);
		this.measure = (SafetyRoundMeasure)new SafetyRoundMeasure(db).get(SRModelID);

		// A null ID means no stored measure was found, so the object is treated as new: it gets
		// the caller's status and the ID -1.
		if (measure.getID() == null)
		{
			measure.setStatus(modelStatus);
			measure.setID(-1);
		}

		// The allowed statuses come from the table helper. The caller's current status is then
		// appended, so it can always be shown even when the helper leaves it out.
		statusList = TB_SafetyRoundMeasure.getStatusList(db, getResources(), project, measure, project.getAccessType(), false);
		statusList.add(new SpinnerEntity(modelStatus, app.getString(TB_SafetyRoundMeasure.getStatusString(modelStatus))));
		statusHash = new HashMap<Integer, Integer>();
		for (Entity e : statusList)
		{
			SpinnerEntity se = (SpinnerEntity) e;
			// Each ID is mapped to the position found by indexOf. If an ID appears twice, the
			// later put overwrites the earlier one.
			statusHash.put(se.getID(), statusList.indexOf(e));
		}

		// SPINNERS
		BaseAdapterSafetyRoundMeasureSpinner statusAdapter = new BaseAdapterSafetyRoundMeasureSpinner(
				db,
				this,
				BaseAdapterSafetyRoundMeasureSpinner.SpinnerType.STATUS,
				statusList);
		statusAdapter.useLastDataAsHint(true);
		status.setAdapter(statusAdapter);
		status.setTag(SPINNER_TAG_STATUS);
		status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int selected, long id)
			{
				Integer tag = (Integer) adapterView.getTag();
				BaseAdapterSafetyRoundMeasureSpinner adp = (BaseAdapterSafetyRoundMeasureSpinner) adapterView.getAdapter();
				// The adapter turns the selected position into a status ID. This is the only place
				// statusValue is set, and Save reads it.
				Integer statusID = adp.getSelectedElementID(selected);
				statusValue = statusID;
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		status.setOnTouchListener(null);

		comment.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				// Runs on every edit. It also runs for the setText call further down, so
				// commentValue starts as the caller's comment.
				commentValue = charSequence.toString();
			}

			@Override
			public void afterTextChanged(Editable editable) { }
		});

		// Falls back to the first entry when the caller's status ID is not in the map. For
		// example, with list IDs [4, 7] plus an appended 9, the map holds 9→2 and index 2 is
		// selected.
		int selectedIndex = 0;
		if (statusHash.containsKey(modelStatus)) { selectedIndex = statusHash.get(modelStatus); }
		status.setSelection(selectedIndex);
		comment.setText(modelComment);
		// The slider shows the default status drawables plus the current attachments, and taps are
		// routed to statusAttachmentOnClick. refreshGallery repeats this same setup.
		slider.addDefaultStatusDrawables(app, measure.getSrProjectID(), statusAttachments)
				.addResultReceiver(statusAttachmentOnClick)
				.initialize(db, statusAttachments,
						true, 23); // RequestCode

		// LOG
		Log.i(TAG, "Created");
	}

	// Menu
	// ****************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Add button (Save and Cancel)
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.safety_round_status_change_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		item = menu.findItem(R.id.save);
		item = menu.findItem(R.id.cancel);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Uses the menu title as the analytics label, or the item ID as text when there is no
		// title.
		String label = item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item.getItemId());
		HelperFunc.logFirebaseAnalyticsEvent(this, TAG, label);

		int itemId = item.getItemId();
		if (itemId == R.id.save) {
			// Save is refused with a toast when the chosen status equals the stored one, unless
			// the measure's sync status is 3. For example, stored status 2, chosen 2 and sync
			// status 1 keep the screen open. Returning false leaves the activity running.
			if (measure.getSyncStatus() != 3 && statusValue.equals(measure.getStatus())) {
				Toast.makeText(SafetyRoundMeasureStatusChangeActivity.this, R.string.capture_warning_change_status, Toast.LENGTH_SHORT).show();
				return false;
			} else {
				// The status, comment and attachment collection go back nested under the "data"
				// extra, using the same EXTRA keys. commentValue is null if the caller gave no
				// comment and nothing was typed.
				Bundle d = new Bundle();
				d.putInt(EXTRA_SR_MODEL_STATUS, statusValue);
				d.putString(EXTRA_SR_MODEL_COMMENT, commentValue);
				d.putParcelable(EXTRA_SR_MODEL_ATTACHMENTS, statusAttachments);

				Intent i = new Intent();
				i.putExtra("data", d);
				setResult(RESULT_OK, i);
				finish();
				return true;
			}
		}

		if (itemId == R.id.cancel) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}

		if (itemId == R.id.new_picture) {
			// Permission request 1 maps to photo request 1, 8 maps to 13, and 6 maps to picker
			// request 11. If access is already held the action runs now; otherwise
			// onRequestPermissionsResult starts it after the grant.
			if(hasRuntimePermission(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1))
				AndroidCamera.takePhoto(this, 1);
			return true;
		}

		if (itemId == R.id.new_file) {
			if(hasRuntimePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 6))
			{
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");  // Button "Add File" so show only image types
				// Allows several images to be picked at once; these come back as ClipData in
				// onActivityResult.
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				startActivityForResult(intent, 11);
			}
			return true;
		}

		if (itemId == R.id.new_snap_n_edit) { // Take photo and edit immediately
			if(hasRuntimePermission(
					new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
					8))
				AndroidCamera.takePhoto(this, 13);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Loop through returned permission results - multiple permissions may have been requested
		boolean allPermissionsGranted = grantResults.length > 0;
		for(int permissionResult : grantResults)
		{
			allPermissionsGranted &= (permissionResult == PackageManager.PERMISSION_GRANTED);
		}

		// If user has granted all requested permissions
		if(allPermissionsGranted)
		{
			// Repeats the exact action that the matching request code in onOptionsItemSelected
			// would have started.
			switch(requestCode)
			{
				case 1:
				{
					AndroidCamera.takePhoto(SafetyRoundMeasureStatusChangeActivity.this, 1);
					break;
				}

				case 8:
				{
					AndroidCamera.takePhoto(SafetyRoundMeasureStatusChangeActivity.this, 13);
					break;
				}

				case 6:
				{
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");  // Button "Add File" so show only image types
					intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
					startActivityForResult(intent, 11);
					break;
				}

				default:
				{
					break;
				}
			}
		}

		// Return results to superclass
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Store new attachment in specified collection depending on which activity the intent was fired from
		Attachment newAttachment = null;
		// Request codes 1 and 13 are camera shots, 11 is the file picker, 12 is the result of
		// editing an attachment, and 10 is a removal reported with result code 2.
		switch(requestCode) {
			case 1:
			case 13: {
				try {
					// Check was the activity result made successfully
					if (resultCode == RESULT_OK) {
						// Create an attachment from the captured photo
						Uri photoUri = AndroidCamera.getPhotoUri(this);
						newAttachment = new Attachment(photoUri, 0, Attachment.AttachmentType.NEW_STATUS, Attachment.AttachmentState.INSERT);
					}
				} catch(NullPointerException exception) {
					Log.e(TAG, "Failed to unregister content observer"); exception.printStackTrace();
				}
				break;
			}

			// Add file from file system
			case 11: {
				// Check was the activity result made successfully
				if (resultCode == RESULT_OK) {
					try {
						// IF PICTURES ARE SELECTED ONE BY ONE
						List<Uri> selUri = new ArrayList<Uri>();
						List<String> selType = new ArrayList<String>();  // Get MIME type as well
						// Picking several items returns ClipData, which has no per-item MIME type.
						// A single pick arrives as getData together with its type.
						if (data.getClipData() != null) {  // Checks if list of items are null
							for (int i = 0; i < data.getClipData().getItemCount(); i++) {
								selUri.add(data.getClipData().getItemAt(i).getUri());
								selType.add(null);  // MIME type not provided in ClipData structure
							}
						} else if (data.getData() != null) {  // If only one item returns single Uri not ClipData
							selUri.add(data.getData());
							selType.add(data.getType());
						}
						for (Uri u : selUri) {
							// indexOf returns the first equal Uri, so if the same Uri was picked
							// twice, both copies use the first entry's type.
							String type = selType.get(selUri.indexOf(u));
							// A null URI, or a type that cannot be resolved, skips only that item.
							if (u == null) continue;

							// A missing type is looked up through the content resolver. Items
							// whose type still cannot be found are skipped.
							if (type == null) {
								type = getContentResolver().getType(u);  // Try using content resolver to get the type
								if (type == null) continue;
							}
							// Get a URI for the selected file
							Uri returnUri = Storage.getStorageFrameworkUri(this, u, MimeTypeMap.getSingleton().getExtensionFromMimeType(type));
							int fileType = TB_DeficiencyFile.getFileType(type);
							Attachment attachment = null;
							if (returnUri != null) {
								// Only file types 0 and 3 become attachments; items of any other
								// type are dropped without notice.
								if (fileType == 0) {
									attachment = new Attachment(returnUri, 0, Attachment.AttachmentType.NEW_STATUS, Attachment.AttachmentState.INSERT);
								} else if (fileType == 3) {
									attachment = new Attachment(returnUri, 3, Attachment.AttachmentType.NEW_STATUS, Attachment.AttachmentState.INSERT);
								}
							}
							if (attachment != null) this.statusAttachments.add(attachment);
						}
					} catch (NullPointerException exception) {
						exception.printStackTrace();
						Log.e(TAG, "Failed to add existing file to registration");
					}
				}
				break;
			}

			case 12: {
				// Start by checking result code
				if (resultCode == RESULT_OK) {
					try {
						// Get data from preferences
						String imageUri = settings.getString("imageUri", "");
						boolean deleted = settings.getBoolean("deleted", false);
						boolean updated = settings.getBoolean("updated", false);
						int gridItemPos = settings.getInt("grid_item_pos", -1);

						// Get attachment URI
						Uri attachmentUri = statusAttachments.get(gridItemPos).getUri();

						// Update existing photo if user has performed modification, delete file and entry if user has deleted the thumbnail, or ignore if pressed back
						if (deleted) {
							// Remove the attachment and delete its file
							statusAttachments.remove(gridItemPos);
							PhotoListNewRegistration_Activity.deleteAttachmentFromSdCard(attachmentUri.getPath());
						} else if (updated && gridItemPos >= 0) {
							// New photos only get the new URI
							if (statusAttachments.get(gridItemPos).getType() == Attachment.AttachmentType.NEW
									|| statusAttachments.get(gridItemPos).getType() == Attachment.AttachmentType.NEW_STATUS) {
								statusAttachments.get(gridItemPos).setUri(Uri.parse(imageUri));
							} else {
								// Existing photos are also marked as updated
								statusAttachments.get(gridItemPos).setUri(Uri.parse(imageUri));
								statusAttachments.get(gridItemPos).setState(Attachment.AttachmentState.UPDATE);
							}
						}
					} catch(IndexOutOfBoundsException e)
					{
						e.printStackTrace(); Log.e(TAG, e.getMessage());
					}
				}
				break;
			}
			case 10:
			{
				// Result code 2 with a valid position removes that attachment and refreshes the
				// slider at once.
				if(resultCode == 2)
				{
					int pos = data.getIntExtra("pos", -1);
					if(pos >= 0)
					{
						statusAttachments.remove(pos);
						refreshGallery(slider);
					}
				}
				break;
			}
		}

		// Adds the camera photo, then rebuilds the slider for every request code, including
		// cancelled results.
		if(newAttachment != null) statusAttachments.add(newAttachment);

		// Refresh gallery
		refreshGallery(slider);
	}

	/**
	 * Clears the slider and sets it up again exactly as in onCreate, so it shows the current
	 * contents of statusAttachments. If there is no slider, it only logs an error.
	 */
	private void refreshGallery(ImageSlider slider)
	{
		if(slider != null) {
			slider.clear().addDefaultStatusDrawables(app, measure.getSrProjectID(), statusAttachments)
					.addResultReceiver(statusAttachmentOnClick)
					.initialize(db, statusAttachments,
							true, 23); // RequestCode
		} else Log.e(TAG, "Failed to refresh gallery");
	}
}
