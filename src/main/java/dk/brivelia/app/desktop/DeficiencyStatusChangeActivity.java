/*
 * Activity where the user picks a new status for a deficiency and attaches a comment and media,
 * then hands those choices back to the caller. Its inputs arrive nested under the intent's "data"
 * bundle, or come from saved state after a rotation. It loads the list and deficiency from SQLite
 * and feeds them to a list adapter, which reports user actions back through a ResultReceiver.
 * Status changes toggle the comment and attachment rows, which are found by child index 1–3, and
 * refresh the options menu. Menu actions and permission grants launch capture or picker
 * activities, and onActivityResult turns their results into attachments in one shared collection.
 */
package dk.brivelia.app.desktop;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import dk.brivelia.app.desktop.adapters.BaseAdapterDeficiencyStatusChange;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyStatusLog;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.AttachmentCollection;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.camera.AndroidCamera;
import dk.brivelia.general.communication.IntentManager;
import dk.brivelia.general.view.listeners.RecyclerListener;

import java.util.ArrayList;

/**
 * Denne klasse er ansvarlig for ændring af deficiency status.
 * Aktiviteten giver mulighed for at ændre status.
 */
public class DeficiencyStatusChangeActivity extends BaseActivity {

	/**
	 * Result codes the adapter sends through adapterResultReceiver; onReceiveResult switches on
	 * the same values.
	 */
	public static final int STATUS_CHANGE_RESULT_CODE = 2;
	public static final int STATUS_COMMENT_CHANGE_RESULT_CODE = 3;
	public static final int STATUS_ATTACHMENT_DELETE_RESULT_CODE = 4;
	
	/**
	 * Bundle keys shared by the incoming "data" bundle, the saved instance state and the result
	 * bundle returned on save.
	 */
	public final static String DEFICIENCY_ID_PARAMETER		= "deficiencyIDParameter";
	public final static String USER_ROLE_PARAMETER			= "userRoleParameter";
	public final static String LIST_ID_PARAMETER 	  		= "deficiencyListIDParameter";
	public final static String STATUS_PARAMETER				= "statusParameter";
	public final static String STATUS_COMMENT_PARAMETER		= "statusCommentParameter";
	public final static String STATUS_ATTACHMENTS_PARAMETER	= "statusAttachmentsParameter";
	public final static String STATUS_DEFICIENCY_PARAMETER	= "statusDeficiencyParameter";
	public final static String DEFICIENCY_GROUP_VALUE		= "deficiencyGroupValue";
	public final static String DEFICIENCY_TRADE_VALUE		= "deficiencyTradeValue";
	
	private final static String TAG = "DeficiencyStatusChangeActivity";
	
//Private fields ===================================================================================
	private DesktopApp app;
	/**
	 * Readable database used to load the deficiency list and deficiency, both before the adapter
	 * is built.
	 */
	private SQLiteDatabase db;

	/**
	 * Status the user has currently selected; it starts from the caller's value and is updated by
	 * onChangeStatusResult.
	 */
	private Integer status;
	/**
	 * Id of an existing deficiency, or null or 0 when a new one is being registered.
	 */
	private Integer deficiencyID;
	private String statusComment;
	/**
	 * Attachments added during this status change; every capture, pick, edit and delete result
	 * reads or changes this one collection.
	 */
	private AttachmentCollection statusAttachments;
	/**
	 * Status the deficiency had when the screen opened; comparing it with status tells whether
	 * anything changed.
	 */
	private Integer deficiencyStatus;
	private Integer deficiencyListID;
	private Integer deficiencyGroupID;
	private Integer deficiencyTradeID;

	private DeficiencyList deficiencyList;
	private Deficiency deficiency;
	
	private Integer userRole;
	private ListView list;
	private SharedPreferences settings;
	//Indicates whether the list has been changed in regards to where comment and attachment fields are displayed.
	//Used to determine whether menu items should be displayed
	private boolean extendedUIEnabled = true;
	/**
	 * Builds the four rows shown in list; onChangeStatusResult and the attachment handlers reach
	 * those rows by child index.
	 */
	private BaseAdapterDeficiencyStatusChange adapter;
//==================================================================================================

	public boolean isStatusChanged()
	{
		// True only when the selected status differs from the starting one; for example, status 3
		// against deficiencyStatus 1 gives true, and 2 against 2 gives false.
		return status.equals(deficiencyStatus) == false;
	}

	/**
	 * Reads the status-change UI values; getInt gives 0 for any missing key, so those Integer
	 * fields end up non-null when a bundle is given.
	 */
	private void initializeParameters(Bundle bundle){
		if(bundle != null){
			//Parameters regarding the status change UI
			status         			= bundle.getInt(STATUS_PARAMETER);
			// The comment may be null and the attachment collection may be absent; onCreate
			// replaces a null collection with an empty one.
			statusComment  			= bundle.getString(STATUS_COMMENT_PARAMETER);
			statusAttachments 		= bundle.getParcelable(STATUS_ATTACHMENTS_PARAMETER);
			deficiencyStatus    	= bundle.getInt(STATUS_DEFICIENCY_PARAMETER);
			deficiencyGroupID    	= bundle.getInt(DEFICIENCY_GROUP_VALUE);
			deficiencyTradeID    	= bundle.getInt(DEFICIENCY_TRADE_VALUE);
		}
	}
	
//onCreate =========================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The layout must be set before findViewById can find statusChangeList.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deficiency_status_change_layout);
		
		app = ((DesktopApp)getApplication());
		db = app.getReadableDatabase();
        
		list = (ListView)findViewById(R.id.statusChangeList);
		list.setRecyclerListener(new RecyclerListener());
		
		// The caller nests every parameter inside a bundle stored under the "data" extra, not in
		// the top-level extras.
		Bundle bundle = getIntent().getExtras().getBundle("data");
		
		//Saved state takes precedence over the intent parameters
		initializeParameters(savedInstanceState == null ? bundle : savedInstanceState);
		

		//initialize context dependent general variables:
		//these are always read from the intent, the saved state does not hold them
		userRole 		    = bundle.getInt(USER_ROLE_PARAMETER);
		deficiencyListID =  bundle.getInt(LIST_ID_PARAMETER);
		// A missing key yields null, which the check below treats the same as id 0: a new
		// deficiency.
		deficiencyID	= bundle.containsKey(DEFICIENCY_ID_PARAMETER) ? bundle.getInt(DEFICIENCY_ID_PARAMETER) : null;

		deficiencyList = (DeficiencyList)new DeficiencyList(db).get(deficiencyListID);
		settings = getSharedPreferences("GenericListPreferences", MODE_PRIVATE);

		// For a new deficiency in a new-capture list, both levels are set from the user type (1
		// for an advisor user, otherwise 2), and the original status is set to 4.
		if(deficiencyID == null || deficiencyID == 0){
			deficiency = new Deficiency(db);
			if(deficiencyList.isNewCaptureList())
			{
				int newLevel = (deficiencyList.isAdvisorUser())? 1 : 2;
				deficiency.setCurrentLevel(newLevel);
				deficiency.setCreationLevel(newLevel);
				deficiency.setStatusOriginal(4);
			}
		}else{
			// An existing deficiency is loaded by id so the adapter can show its stored data.
			deficiency = (Deficiency)new Deficiency(db).get(deficiencyID);
		}
		// The in-memory deficiency is given the caller's starting status, not the status selected
		// on screen.
		deficiency.setStatus(deficiencyStatus, true);
		if(deficiencyList.isNewCaptureList())
		{
			// Group and trade values are copied onto the deficiency only for new-capture lists.
			deficiency.setContractorsGroupID(deficiencyGroupID);
			deficiency.setSubContractorsGroupID(deficiencyTradeID);
		}
		
		// Rebuilds the extended-UI flag from restored values, so after a rotation with status 3
		// and deficiencyStatus 1 the menu still shows the picture actions.
		extendedUIEnabled = (!status.equals(deficiencyStatus));
		//if there were no attachments passed with the intent then create a new empty collection
		if(statusAttachments == null)
			statusAttachments = new AttachmentCollection();
		
		// The adapter gets the receiver first, so every row action it reports comes back through
		// onReceiveResult.
		adapter = new BaseAdapterDeficiencyStatusChange(app, this, adapterResultReceiver,
				status,
				statusComment,
				statusAttachments,
				userRole,
				deficiencyList,
				deficiency,
				deficiencyGroupID,
				deficiencyTradeID);
		list.setAdapter(adapter);
	}
	
	//Persist state in the case of orientation change
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		// Only the status-change values are saved; user role, list id and deficiency id are read
		// again from the intent in onCreate.
		bundle.putInt(STATUS_PARAMETER, 			status);
		bundle.putString(STATUS_COMMENT_PARAMETER, 	statusComment);
		bundle.putParcelable(STATUS_ATTACHMENTS_PARAMETER, 	statusAttachments);
		bundle.putInt(STATUS_DEFICIENCY_PARAMETER,	deficiencyStatus);
		bundle.putInt(DEFICIENCY_GROUP_VALUE, 		deficiencyGroupID);
		bundle.putInt(DEFICIENCY_TRADE_VALUE, 		deficiencyTradeID);
        super.onSaveInstanceState(bundle);
    }
	
	//Load peristed state from orientation change
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate and re-applies the same saved values; the adapter already received
        // them in onCreate.
        initializeParameters(savedInstanceState);
    	super.onRestoreInstanceState(savedInstanceState);
    }
	
    /*
     * Returned values from our Adapter containing all the views that require action to be handled.
     */
    private ResultReceiver adapterResultReceiver = new ResultReceiver(null)
	{
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData)
		{
			// With no Handler passed to the ResultReceiver, results are delivered on the thread
			// that sends them.
			switch (resultCode) {
			case 0:
				onStatusChangeAttachmentDelete(resultData);
				break;
			case STATUS_CHANGE_RESULT_CODE:
				onChangeStatusResult(resultData);
				break;
			case STATUS_COMMENT_CHANGE_RESULT_CODE:
				statusComment = resultData.getString(STATUS_COMMENT_PARAMETER);
				break;
			case 4:
				break;
			case 11: // Attachment clicked
				// Opens the tapped attachment through IntentManager and registers this receiver
				// again, so results from the viewer return through this same switch.
				Attachment attachment = (Attachment) resultData.getParcelable("attachment");
				// Position in the list of the attachment clicked
				Integer pos = resultData.getInt("pos");
				IntentManager
						.getInstance()
						.initialize(
								PictureStorageManager.getInstance(DeficiencyStatusChangeActivity.this),
								getSupportFragmentManager(), deficiencyListID, 15)
						.addResultReceiver(adapterResultReceiver)
						.manageAttachmentIntent(DeficiencyStatusChangeActivity.this, attachment, pos, 1);
				break;
				default:
					break;
			}
		}
	};

	/**
	 * Removes the attachment at the reported position, then redraws the attachment grid in child
	 * row 3; a negative position changes nothing.
	 */
	protected void onStatusChangeAttachmentDelete(Bundle resultData){
		int pos = resultData.getInt("pos");
		View childView = list.getChildAt(3);
		if (pos >= 0)
		{
			statusAttachments.remove(pos);
			adapter.refreshAttachments(childView, statusAttachments);
		}
	}
	
	protected void onChangeStatusResult(Bundle resultData){
		// Uses the current status as the default, so a bundle without the key leaves the selection
		// unchanged.
		status = resultData.getInt(STATUS_PARAMETER, status);
		// TB_DeficiencyStatusLog decides whether the comment and attachment rows show for this
		// list and pair of statuses.
		extendedUIEnabled = TB_DeficiencyStatusLog.useExtendedLayout(deficiencyList, status, deficiencyStatus);
		
		// On change status show comment, attachments an different header
		View commentRow = list.getChildAt(2);
		adapter.toggleCommentView(commentRow, extendedUIEnabled);
		
		// On change status show comment, attachments an different header
		View attachmentsRow = list.getChildAt(3);
		adapter.toggleAttachmentsView(attachmentsRow, extendedUIEnabled);
		
		// Row 1 holds the status header, whose next-owner field the adapter rewrites for the new
		// status.
		View statusRow = list.getChildAt(1);
		EditText nextOwner = (EditText)statusRow.findViewById(R.id.nextOwner);
		LinearLayout statusHeaderHolder = (LinearLayout)statusRow.findViewById(R.id.statusHeaderHolder);
		adapter.updateNextOwner(statusHeaderHolder, nextOwner);
		
		
		// Makes Android call onPrepareOptionsMenu again, so menu visibility follows the new
		// extendedUIEnabled and status.
		invalidateOptionsMenu();
	}
	
	// Menu handling
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.deficiency_status_change_menu, menu);
		return true;
	}

	/**
	 * In new-capture lists, save and cancel stay visible and the picture actions follow
	 * extendedUIEnabled. In other lists, an unchanged status hides save, cancel and the picture
	 * actions, and any change shows them all.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean pictureEnabled = false; 
		MenuItem save = menu.findItem(R.id.save);
		MenuItem cancel = menu.findItem(R.id.cancel);
		MenuItem new_picture = menu.findItem(R.id.new_picture);
		MenuItem choosetype = menu.findItem(R.id.choosetype);

		if(deficiencyList.isNewCaptureList()){
			if(extendedUIEnabled){
				//Activate camera when status is changed
				pictureEnabled = true;
			}
				
		}else{
			//Enable save only if there has been made changes
			
			if(status.equals(deficiencyStatus) == false){
				pictureEnabled = true;
			}else{
				save.setVisible(false);
				cancel.setVisible(false);
			}
		}
		
		if(pictureEnabled == false)
		{
			new_picture.setVisible(false);
			choosetype.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Logs the chosen item's title, or its numeric id when it has no title.
		HelperFunc.logFirebaseAnalyticsEvent(this, TAG, item.getTitle() != null ? item.getTitle().toString() : item.getItemId()+"");
		// Handle item selection
		int id = item.getItemId();
		
		// Save returns the selected status, comment and attachments under the same "data" key the
		// caller used for its input.
		if (id == R.id.save)
		{
			Bundle data = new Bundle();
			//Pass along unique or status related values
			if (deficiencyID != null)
				data.putInt(DEFICIENCY_ID_PARAMETER, deficiencyID);
			//Fetch and pass on status related changes made in the Adapter 
			data.putInt(STATUS_PARAMETER, status);
			data.putString(STATUS_COMMENT_PARAMETER, statusComment);
			data.putParcelable(STATUS_ATTACHMENTS_PARAMETER, statusAttachments);
			
			Intent data_intent = new Intent();
			data_intent.putExtra("data", data);
			setResult(RESULT_OK, data_intent);
			finish();
			return true;
		} else if (id == R.id.cancel)
		{
			// Cancel returns the original intent, so the caller gets its own parameters back
			// unchanged.
			setResult(RESULT_CANCELED, this.getIntent());
			finish();
			return true;
		} else if (id == R.id.new_picture)
		{
			handleCameraClick();
			return true;
		} else if (id == R.id.new_video)
		{
			// Each permission request code used here (2, 5, 6, 8, and 1 in handleCameraClick) is
			// handled in onRequestPermissionsResult, which starts the same action once access is
			// granted.
			String[] permissions = {
					android.Manifest.permission.CAMERA,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
			if (hasRuntimePermission(permissions, 2))
			{
				//Video recording with Android API through a separate activity
				Intent video_intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
				//set the limit to 10mb
				video_intent.putExtra(android.provider.MediaStore.EXTRA_SIZE_LIMIT, 10 * 1048576L);
				//set the limit to 2 mins (in seconds)
				video_intent.putExtra(android.provider.MediaStore.EXTRA_DURATION_LIMIT, 2 * 60);
				// The size limit is 10 × 1,048,576 = 10,485,760 bytes, the duration limit is 120
				// seconds, and quality 1 asks MediaStore for high quality.
				video_intent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);
				
				// Request code 3 sends the recording to the file-handling branch of
				// onActivityResult.
				startActivityForResult(video_intent, 3);
			}

			return true;
		} else if (id == R.id.new_audio)
		{
			String permission[] = {android.Manifest.permission.RECORD_AUDIO};
			if (hasRuntimePermission(permission[0], 5))
			{
				Intent choiceIntent = new Intent(this, AudioRecorder_Activity.class);
				choiceIntent.putExtra("format", 2);
				// The recorder returns under request code 2, which reads the "path" and
				// "extension" extras.
				startActivityForResult(choiceIntent, 2);
			}

			return true;

		} else if (id == R.id.new_file)
		{
			if(hasRuntimePermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 6))
			{
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				// With multiple selection allowed, the picker's result may carry ClipData instead
				// of a single Uri; onActivityResult handles both.
				startActivityForResult(intent, 11);
			}
			return true;
			
		} else if (id == R.id.new_snap_n_edit)
		{
			if (hasRuntimePermission(new String[]{
					android.Manifest.permission.CAMERA,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
			}, 8))
			{
				handleCameraNewSnapEditClick();
			}

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Request code 1 is used both for the permission request and for the camera result, which
	 * onActivityResult handles together with snap-and-edit (13).
	 */
	protected void handleCameraClick()
	{
		String[] permissions = { android.Manifest.permission.CAMERA,
		                         android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
		if (hasRuntimePermission(permissions, 1)){
			// Start camera and store the uri of the taken picture
			AndroidCamera.takePhoto(this, 1);
		}
	}

	protected void handleCameraNewSnapEditClick()
	{
		// Start camera and store the uri of the taken picture
		AndroidCamera.takePhoto(this, 13);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Success needs at least one result and every entry granted, so an empty array or a mix
		// such as [GRANTED, DENIED] starts nothing.
		boolean success = grantResults.length > 0;
		for(int i = 0; i < grantResults.length;i++)
			success &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
		if (success)
		{
			switch (requestCode) {
				case 5:
				{
					// Audio recording was approved
					Intent choiceIntent = new Intent(this,
							AudioRecorder_Activity.class);
					choiceIntent.putExtra("format", 2);

					startActivityForResult(choiceIntent, 2);

					break;
				}
				case 1:
				{
					// Handle take photo
					AndroidCamera.takePhoto(this, 1);
					break;
				}
				case 2:
				{
					Intent video_intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
					//set the limit to 10mb
					video_intent.putExtra(android.provider.MediaStore.EXTRA_SIZE_LIMIT, 10 * 1048576L);
					//set the limit to 2 mins (in seconds)
					video_intent.putExtra(android.provider.MediaStore.EXTRA_DURATION_LIMIT, 2 * 60);
					video_intent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);
					startActivityForResult(video_intent, 3);
					break;
				}
				case 6:
				{
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("*/*");
					intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
					startActivityForResult(intent, 11);
					break;
				}
				case 8:
				{
					handleCameraNewSnapEditClick();
					break;
				}
				default:
					break;
			}
		}
		// The superclass still gets the callback for every request code, whatever the outcome.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only single-result branches set this; the shared tail after the switch adds it. File
		// branches add to statusAttachments directly.
		Attachment attachment = null;
		
		switch (requestCode) {
		case 1:
		case 13: // Camera snap and edit
			//Perform photopicking if it wasn't cancelled
			if (resultCode == RESULT_OK)
			{
				try {
					// The camera wrote to a Uri that AndroidCamera kept; type code 0 marks it as a
					// picture.
					Uri photoUri = AndroidCamera.getPhotoUri(this);
					attachment = new Attachment(photoUri, 0, Attachment.AttachmentType.NEW_STATUS, Attachment.AttachmentState.INSERT);
				} catch (NullPointerException e) {
					Log.e(TAG, "Failed to unregister content observer");
					e.printStackTrace();
				}
			}
			break;
		case 3: // Recorded video, handled like a picked file
		case 11: {
			if (resultCode == RESULT_OK) {
				try {
					ArrayList<Uri> uriArrayList = new ArrayList<>();
					ArrayList<String> mimeTypes = new ArrayList<>();
					// Picker results may list several items in ClipData, which has no MIME types,
					// so null is stored and resolved per item below. A single Uri uses the
					// intent's own type.
					if (data.getClipData() != null) {
						for (int i = 0; i < data.getClipData().getItemCount(); i++) {
							uriArrayList.add(data.getClipData().getItemAt(i).getUri());
							mimeTypes.add(null);
						}
					} else if (data.getData() != null) {
						uriArrayList.add(data.getData());
						mimeTypes.add(data.getType());
					}

					for (Uri uri : uriArrayList) {
						String UriExtension;
						Attachment fileAttachment = null;
						// indexOf finds the first equal Uri, so if the same Uri appears twice,
						// both copies use the first one's MIME type.
						String mime = mimeTypes.get(uriArrayList.indexOf(uri));
						// A null Uri or an unresolvable type skips just this item.
						if (uri == null)
							continue;
						if (mime == null) {
							mime = getContentResolver().getType(uri);
							if (mime == null)
								continue;
						}
						// getFileType maps the MIME type to codes 0–3. Each branch copies the
						// content through Storage, using an extension from MimeTypeMap, for
						// example "video/mp4" gives "mp4".
						switch (TB_DeficiencyFile.getFileType(mime)) {
							case 0: // picture
								Uri imgUri = Storage.getStorageFrameworkUri(this, uri, MimeTypeMap.getSingleton().getExtensionFromMimeType(mime));
								if (imgUri != null) {
									fileAttachment = new Attachment(imgUri, 0,
											Attachment.AttachmentType.NEW_STATUS, Attachment.AttachmentState.INSERT);
								}
								break;
							case 1: // video
								UriExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
								Uri videoUri = Storage.getStorageFrameworkUri(this, uri, UriExtension);
								if (videoUri != null) {
									fileAttachment = new Attachment(videoUri, 1,
											Attachment.AttachmentType.NEW_STATUS, Attachment.AttachmentState.INSERT, UriExtension);
									// Videos also get a thumbnail made from the copied file's
									// path, for display in the grid.
									fileAttachment.setVideoThumbnailPath(PictureStorageManager.getInstance(this).createVideoThumbnail(getApplicationContext(), videoUri.getPath()));
								}
								break;

							case 2: // audio
								UriExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
								Uri audioUri = Storage.getStorageFrameworkUri(this, uri, UriExtension);
								if (audioUri != null)
									fileAttachment = new Attachment(audioUri, 2,
											Attachment.AttachmentType.NEW_STATUS, Attachment.AttachmentState.INSERT, UriExtension);
								break;

							case 3: // generic file
								UriExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
								Uri fileUri = Storage.getStorageFrameworkUri(this, uri, UriExtension);
								if (fileUri != null)
									fileAttachment = new Attachment(fileUri, 3,
											Attachment.AttachmentType.NEW_STATUS, Attachment.AttachmentState.INSERT, UriExtension);
								break;
						}
						if (fileAttachment != null)
							statusAttachments.add(fileAttachment);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					Log.e(TAG, "Failed to add existing file to registration");
					// This break leaves the whole switch, so items after the failing one are
					// skipped, while those already added stay.
					break;
				}
			}
			break;
		}
		case 2 : {
			if (resultCode == RESULT_OK) {
				// The audio recorder reports its file as a path string plus a separate extension.
				String tempFile = data.getStringExtra("path");
				String extension = data.getStringExtra("extension");

				if (tempFile != null) {
					Uri audioUri = Uri.parse(tempFile);
					attachment = new Attachment(audioUri, 2,
							Attachment.AttachmentType.NEW_STATUS, Attachment.AttachmentState.INSERT, extension);
				}
			}
			break;
		}
		// Result code 2 from the image view means the user deleted an attachment. The -1 default
		// for "pos" makes a missing position remove nothing.
		case 10:
			View childView = list.getChildAt(3);
			//Handle attachment being deleted from image view
			if (resultCode == 2)
			{
				int pos = data.getIntExtra("pos", -1);
				if (pos >= 0)
				{
					statusAttachments.remove(pos);
					adapter.refreshAttachments(childView, statusAttachments);
				}
			}
			break;
		case 12 : // Edited picture
			if (resultCode == RESULT_OK) {
				try {
					// The picture editor reports its outcome through the "GenericListPreferences"
					// keys, not through the result intent.
					int pos = settings.getInt("grid_item_pos", -1);
					String imageUri = settings.getString("imageUri", "");
					boolean isDeleted = settings.getBoolean("deleted", false);
					boolean isUpdated = settings.getBoolean("updated", false);
					Uri tempFileUri = statusAttachments.get(pos).getUri();
					// A deleted picture is dropped from the collection and its file is deleted
					// from storage.
					if(isDeleted) {
						statusAttachments.remove(pos);
						PhotoListNewRegistration_Activity.deleteAttachmentFromSdCard(tempFileUri.getPath());
					}
					else if (isUpdated && pos >= 0) {
						// Both branches store the edited Uri, but only attachments whose type is
						// not NEW are also marked UPDATE.
						if (statusAttachments.get(pos).getType() == Attachment.AttachmentType.NEW) {
							statusAttachments.get(pos).setUri(Uri.parse(imageUri));
						} else {
							statusAttachments.get(pos).setUri(Uri.parse(imageUri));
							statusAttachments.get(pos).setState(Attachment.AttachmentState.UPDATE);
						}
					}
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage());
				}
			}
			break;
		}
		
		//If an attachment was created then add it to our list and update the attachment view
		View childView = list.getChildAt(3);
		if(attachment != null){
			statusAttachments.add(attachment);
			
		}
		adapter.refreshAttachments(childView, statusAttachments);
	
	}
	
}
