package dk.brivelia.app.desktop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import dk.brivelia.app.desktop.adapters.BaseAdapterPhotoListRegistration;
import dk.brivelia.app.desktop.database.TB_PhotoList;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaField;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaValue;
import dk.brivelia.app.desktop.database.TB_PhotoListRegistration;
import dk.brivelia.app.desktop.database.TB_PhotoListRegistrationPicture;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.fragments.ProgressDialogFragment;
import dk.brivelia.app.desktop.general.BO_PhotoList;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;
import dk.brivelia.general.builders.EmailBuilder;
import dk.brivelia.general.view.PhotoListLocationAdapter;
import dk.brivelia.general.view.listeners.RecyclerListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows one photo list registration with its field values and pictures. Menu actions and notices
 * depend on the user's role and the registration's synchronization status.
 */
public class PhotoListRegistration_Activity extends BaseActivity {
	
	
	//========================
	// Dialog ids
	//========================
	private static final String DIALOG_IMAGE_DOWNLOAD_TAG = "ImageDownload";
	private static final String DIALOG_IMAGE_UNAVAILIABLE_TAG = "ImageUnavailiable";
	private static final String DIALOG_REVERT_REGISTRATION_CONFIRM_TAG = "RevertRegistrationConfirm";
	private static final String DIALOG_DELETE_REGISTRATION_CONFIRM_TAG = "DeleteRegistrationConfirm";
	private static final String DIALOG_VALUES_SYNC_ERROR_TAG = "ValuesSyncError";
	private static final String DIALOG_EXPORT_REGISTRATION_CONFIRM_TAG = "ExportRegistrationConfirm"; 
	
	
	/**
	 * Constant to used in logging
	 */
	private static final String TAG = "PhotoListRegistration_Activity";
	
	/**
	 * Pointer to list view
	 */
	private ListView listView; 
	/**
	 * Local database
	 */ 
	private SQLiteDatabase db; 
	/**
	 * Current app instance
	 */
	private DesktopApp app; 
	/**
	 * Id of current photo list
	 */
	private int photoListID;
	/**
	 * Id of current photo list registration
	 */
	private int registrationID; 
	/**
	 * Data to be shown in single registration view
	 */
	private ArrayList<PhotoListLocationAdapter> singleRegistrationFieldsData; 
	/**
	 * List of uris showed in image slider 
	 */
	private ArrayList<String> singleRegistrationPicturesUris; 
	/**
	 * List of full picture uris
	 */
	private ArrayList<Attachment> fullSizedPhotos; 
	/**
	 * Server to which syncrhonizing is performed
	 */
	private String server; 
	/**
	 * Dialog for progress bar
	 */
	private ProgressDialog progressDialog; 
	/**
	 * Dialog shown
	 */
	private AlertDialogFragment dialogFragment;
	/**
	 * User role for current photo list
	 */
	private Integer userRole;
	/**
	 * Pointer to result receiver which handles user click on image from image slider
	 */
	private ResultReceiver adapterResultReceiver = new ResultReceiver(null){
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			
			// Code 10 from the adapter means a picture in the slider was clicked. "pos" is its
			// index in singleRegistrationPicturesUris.
			if(resultCode == 10){ // handle "click on image from image slider" event 
				
				int position = resultData.getInt("pos");
				imageSliderItemOnClick(position);
				
			}		
			
		}
	};
	

	/**
	 * Returns the list itself. Each init() replaces it with a new list, so a reference kept from
	 * earlier does not see later changes.
	 */
	public ArrayList<String> getSingleRegistrationPicturesUris() {
		return singleRegistrationPicturesUris;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		
	    // set layout
	    setContentView(R.layout.general_list_single_item_layout);
		
		// initialize local database
		app = (DesktopApp)getApplication();
		db = app.getReadableDatabase();
		
		// initialize server and save it
		server = ConfigurationFragment.getServer(this); 
		
		// set correnct title
	    String title = getIntent().getStringExtra("app_title");
	    getSupportActionBar().setTitle(title);
		
	    // initialize list view 
		listView = (ListView) findViewById(R.id.general_single_item_list);	
		listView.setRecyclerListener(new RecyclerListener());
		
		// save id of current photo list
		photoListID = getIntent().getExtras().getInt("photoListId");
		
		// save id of current photo list registration
		registrationID = getIntent().getExtras().getInt("registrationId");
		
		// save user role for current photo list
		if(photoListID != -1){
			
			TB_PhotoList photoListObject = new TB_PhotoList();
			// userRole is read only when photoListID is not -1; otherwise it stays null.
			photoListObject.setValue("ID", photoListID);
			photoListObject.get(db);
			
			userRole = (Integer) photoListObject.getValue("AccessType");
			
		}
		
	}

	
	@Override
	public void onResume() {
		
	    // The registration ID is re-read and the list rebuilt on every resume, so changes made in
	    // the edit screen show on return.
	    super.onResume();
	    
	    // initialize registration's id
		registrationID = getIntent().getExtras().getInt("registrationId");
		
	    // redraw the view and refresh the screen
	    init();
	    
	    // redraw menu
	    invalidateOptionsMenu();
	    
	}
	
	@Override
    protected void onDestroy() {
    
		super.onDestroy();
	
    }

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// init menu from xml
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.registration_details_menu, menu);

		return true;

	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// initialize menu's items
		MenuItem editRegistrationItem = menu.findItem(R.id.edit);
		MenuItem deleteRegistrationItem = menu.findItem(R.id.delete);
		MenuItem revertRegistrationItem = menu.findItem(R.id.revert);
		MenuItem exportRegistrationItem = menu.findItem(R.id.export);
		
		// get current error state of registration 
		boolean isDamaged = TB_PhotoListRegistration.isFailed(db, registrationID);
		
		// allow deletion for damaged registration
		if(isDamaged){
		
			// Delete is shown for any failed registration here, but the switch below can hide it
			// again for roles 0 and 2.
			deleteRegistrationItem.setVisible(true);
			
		}
		
		// get current synchronization status
		Integer syncStatus = TB_PhotoListRegistration.getSyncStatus(db, registrationID);
		
		// check user's role
		if(userRole != null && (userRole == 0 || userRole == 2)){
		
			// initialize roles's mask
			switch(syncStatus){
			
		
				// Status values used here: 0 awaiting sync, 1 synced, 2 upload failed, 3 marked
				// deleted awaiting sync, 4 damaged, matching the notifications built in init.
				case 1:
					
					// do not allow revert synced registration  
					revertRegistrationItem.setVisible(false);
				
					break;
					
				case 2:
					
					// A negative ID marks a new registration, matching the messages chosen in
					// init. With no earlier version to go back to, only delete is offered; for an
					// existing one only revert is.
					if(registrationID < 0){
						
						// allow delete unsynced registration
						revertRegistrationItem.setVisible(false);
						
					}else{
						
						// do not allow bring back deleted registration
						deleteRegistrationItem.setVisible(false);
						
					}
					
					
					break;
					
				case 0:	
					
					// PICTURES AND INFO
					if(registrationID < 0){
					
						// wait for synchronization - allow revert
						revertRegistrationItem.setVisible(false);
					
					}else{
						
						// wait for synchronization - allow delete
						deleteRegistrationItem.setVisible(false);
						
					}
					
					break;
				
				case 3:
					
					// item with status deleted is waiting for synchronization - do not allow undo
					deleteRegistrationItem.setVisible(false);
					editRegistrationItem.setVisible(false); 
					exportRegistrationItem.setVisible(false);
					
					break;
					
				case 4:

					// damaged registration: hide delete and revert
					deleteRegistrationItem.setVisible(false);
					revertRegistrationItem.setVisible(false);
				
					break;
			
			}
		
			
		}else if(userRole != null && userRole == 1){
			
			// hide menu items
			editRegistrationItem.setVisible(false);
			// Role 1 may view and export only; export stays visible.
			deleteRegistrationItem.setVisible(false);
			revertRegistrationItem.setVisible(false);
			
		}

		return super.onPrepareOptionsMenu(menu);

	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// log action
		HelperFunc.logFirebaseAnalyticsEvent(this,TAG , item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item.getItemId()));
		
		switch(item.getItemId()){
		
		
			case R.id.edit:
				
				Log.i(TAG, "Start to edit current registartion");
				
				// prepare intent for editing and start activity
				Intent intent = new Intent(this, PhotoListNewRegistration_Activity.class);
				intent.putExtra("photoListID",photoListID);
				intent.putExtra("registrationID",registrationID);
				intent.putExtra("mode",1);
				intent.putExtra("user_role",userRole);
				// The thumbnail paths built in init are passed on, so the edit screen starts with
				// the same pictures.
				intent.putStringArrayListExtra("picture_uris", this.singleRegistrationPicturesUris);
				startActivity(intent);
				
				
				return true;
				
			case R.id.delete:
				
				// ask user before delete registration
				dialogFragment = AlertDialogFragment.newConfirmInstance(
						getString(R.string.deficiency_delete_ask), 
						new ResultReceiver(null) {
							@Override
							protected void onReceiveResult(int resultCode, Bundle resultData) {
								
								
								// Only -1, the value of Activity.RESULT_OK, deletes; any other
								// code leaves the registration untouched.
								if(resultCode == -1){
									
									// delete current registration
									deleteRegistration();
									
								}
								
							}
						});

				dialogFragment.setTitle(getString(R.string.dialog_title_registration_delete)).show(getSupportFragmentManager(), DIALOG_DELETE_REGISTRATION_CONFIRM_TAG);
				
				
				return true;
			
				
			case R.id.revert:
				
				// ask user before revert changes
				dialogFragment = AlertDialogFragment.newInstance(AlertDialogFragment.DialogFragmentType.DIALOG_FRAGMENT_DEFAULT);
				dialogFragment.setTitle(getString(R.string.dialog_title_registration_revert)).setMessage(getString(R.string.revert_deficiency_text)).
				setPositiveButtonTitle(R.string.text_yes).setNegativeButtonTitle(R.string.text_no).setReceiver(new ResultReceiver(null) {
					
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						
						if(resultCode == -1){
							
							// revert current registration
							revertRegistration();
							
						}
						
					}
				}).show(getSupportFragmentManager(), DIALOG_REVERT_REGISTRATION_CONFIRM_TAG);
				
				
				return true;
				
				
			case R.id.export:
				
				dialogFragment = AlertDialogFragment.newConfirmInstance(
						getString(R.string.reg_export_confirm), 
						new ResultReceiver(null) {
							@Override
							protected void onReceiveResult(int resultCode, Bundle resultData) {
								
								
								if(resultCode == -1){
									
									// export current registration
									exportRegistration();
									
								}
								
							}
						});

				dialogFragment.setTitle(getString(R.string.dialog_title_registration_export)).show(getSupportFragmentManager(), DIALOG_EXPORT_REGISTRATION_CONFIRM_TAG);
				
				
				return true;
		
		}


		return super.onOptionsItemSelected(item);

	}
	
	
	
	
	/**
	 * Fill layout with unsynchronized item's data
	 */
	private void init(){
		
		// read data for single registration
		Cursor metaFields = TB_PhotoListMetaField.getMetaFields(db, String.valueOf(photoListID));
		metaFields.moveToFirst();
		
		// read item's id
		registrationID = getIntent().getExtras().getInt("registrationId");
		
		// read meta data
		Cursor metaValues = TB_PhotoListMetaValue.getRegistrationMetaValues(db, String.valueOf(registrationID));
		
		// initialize result set
		MatrixCursor fullMetaValuesCursor = new MatrixCursor(new String[]{"PhotoListMetaField_ID",
																		  "DataType",
																		  "PhotoListMetaOption_ID",
																		  "Value",
																		  "SystemType"});
		
		// combine both results to one result set
		metaFields.moveToFirst();
		while(!metaFields.isAfterLast()){
			
			boolean isSet = false;
			int metaField_ID = metaFields.getInt(metaFields.getColumnIndex("ID"));
			int type = metaFields.getInt(metaFields.getColumnIndex("DataType"));
			int systemType = metaFields.getInt(metaFields.getColumnIndex("SystemType"));
			
			// The inner loop leaves metaValues after its last row or on a match, so it is rewound
			// for every field. The join costs fields × values steps.
			metaValues.moveToFirst();
			while(!metaValues.isAfterLast()){
			
				int metaFieldMetaValue_ID = metaValues.getInt(metaValues.getColumnIndex("PhotoListMetaField_ID"));
				
				// Only the first value row for a field is used because of the break; later rows
				// for the same field are ignored.
				if(metaField_ID == metaFieldMetaValue_ID){
					
					// read value
					Integer metaOption_ID = metaValues.getInt(metaValues.getColumnIndex("PhotoListMetaOption_ID"));
					String value = metaValues.getString(metaValues.getColumnIndex("Value"));
					
					
					// SQLite cursors return 0 from getInt for a NULL column, so an option ID of 0
					// is written as null to mean no option chosen; Value is passed through as
					// stored.
					fullMetaValuesCursor.addRow(new String[]{String.valueOf(metaField_ID),String.valueOf(type),metaOption_ID == 0 ? null : String.valueOf(metaOption_ID),value,String.valueOf(systemType)});
						
					// set found flag			
					isSet = true;		
					break;
					
				}
				
				metaValues.moveToNext();
			
			}
			
			// check if data is set. if not it means field has no value
			if(!isSet){
				
				// add data to row
				fullMetaValuesCursor.addRow(new String[]{String.valueOf(metaField_ID),String.valueOf(type),null,null,String.valueOf(systemType)});	
				
			}
			
			
			// move to next meta field
			metaFields.moveToNext();
			
		
		}
		metaValues.close();
		metaFields.close();
		
		// read registration's data
		singleRegistrationFieldsData = TB_PhotoListMetaField.getRegistrationFields(app.getApplicationContext(),db, fullMetaValuesCursor);
		
		
		// create item withment "Attachments"
		PhotoListLocationAdapter attachmentField = new PhotoListLocationAdapter(-1, getResources().getString(R.string.photo_reg_attachments),null,null);

		// add "attachments"-item
		singleRegistrationFieldsData.add(0,attachmentField);
		
		
		// read pictures
		Cursor regPictures = TB_PhotoListRegistrationPicture.getPictures(db, String.valueOf(registrationID));
		
		// save pictures
		singleRegistrationPicturesUris = new ArrayList<String>();
		fullSizedPhotos = new ArrayList<Attachment>();
		while(regPictures.moveToNext()){
			
			int pictureID = regPictures.getInt(regPictures.getColumnIndex("ID"));
			int syncStatus = regPictures.getInt(regPictures.getColumnIndex("SynchronizationStatus")); 
			
			HashMap<String, Integer> pictureInfo = BO_PhotoList.getPhotoListAndFilesID(app.getReadableDatabase(), pictureID);
			int currentPhotoListId = pictureInfo.get("photoListID");
			int fileId = pictureInfo.get("filesID");
			
			PictureStorageManager storage = PictureStorageManager.getInstance(this);
			
			// add thumbnail to listview
			Uri thumbnailUri = storage.getPictureUri(String.valueOf(currentPhotoListId), fileId, 4);
			// Size code 4 feeds the slider and 1 feeds fullSizedPhotos. Both lists get exactly one
			// entry per picture row, so their indexes stay aligned.
			singleRegistrationPicturesUris.add(thumbnailUri.getPath());
			
			// add picture to Activity in which user can take new picture and save them to central server
			Uri fullSizedPhotoUri = storage.getPictureUri(String.valueOf(currentPhotoListId), fileId, 1);
			// Only pictures with status 1 count as already on the server (EXISTING/NONE); every
			// other status becomes NEW/UPDATE. exportRegistration relies on this: UPDATE pictures
			// are attached as files, the rest are sent as server links.
			if(syncStatus == 1){
				
				fullSizedPhotos.add(new Attachment(fullSizedPhotoUri, 0, Attachment.AttachmentType.EXISTING,Attachment.AttachmentState.NONE,fileId));
				
				
			}else{
				
				fullSizedPhotos.add(new Attachment(fullSizedPhotoUri, 0, Attachment.AttachmentType.NEW,Attachment.AttachmentState.UPDATE,fileId));
				
			}
			
			
		}
		regPictures.close();
		
		
		// get current synchronization status
		Integer registrationSyncStatus = TB_PhotoListRegistration.getSyncStatus(db,registrationID);
		
		// Notifications are inserted at index 0, above the Attachments item (-1) added earlier, so
		// the order is notification, Attachments, fields. Role 1 never gets a notification.
		if(userRole != null && (userRole == 0 || userRole == 2)){
			
			switch(registrationSyncStatus){
			
			case 2:		
				
				// A negative registration ID selects the message for a new registration, a
				// non-negative one the message for a changed registration.
				int messageID = (registrationID < 0)?R.string.sync_newdef_upload_fail :R.string.sync_updatedef_upload_fail;
				singleRegistrationFieldsData.add(0, addNotifiaction(messageID));
				
				
				break;
				
			case 0:	
				
				// INFO
				messageID = (registrationID < 0) ?R.string.sync_awaiting_new_details: R.string.sync_awaiting_modified_details; 
				singleRegistrationFieldsData.add(0, addNotifiaction(messageID));
						
				
				break;
				
				
			case 3:
			
				// item is waiting for synchronization
				singleRegistrationFieldsData.add(0, addNotifiaction(R.string.sync_awaiting_deleted_details));
				
				
				break;
				
				
			case 4:
			
				messageID = 0;
				
				// set correct message
				if(registrationID < 0){
				
					// registration is added
					messageID = R.string.sync_newdef_upload_fail_damaged;
					
					
				}else{
					
					// registration is updated
					messageID = R.string.sync_updatedef_upload_fail_damaged;
					
					
				}
				
				singleRegistrationFieldsData.add(0, addNotifiaction(messageID));
				
				
				break;
			
			
			}
			
		}
		
		

		// prepare adapter
		BaseAdapterPhotoListRegistration adapter = new BaseAdapterPhotoListRegistration(app, this,
																						singleRegistrationFieldsData,
																						app,
																						adapterResultReceiver,
																						registrationID,
																						1,
																						null,
																						null,
																						null);

		// update adapter (with its view)
		listView.setAdapter(adapter);

	}
	
	/**
	 * Add notification about registration's syncrhonization status 
	 * @param messageID - id of message to display
	 * @return - item whose column index is "Notification"
	 */
	private PhotoListLocationAdapter addNotifiaction(int messageID){
		
		// create notification item
		return new PhotoListLocationAdapter(-4, getResources().getString(messageID), "", "");
		
	}
	
	
	/**
	 * Delete current registration from database and finish activity
	 */
	private void deleteRegistrationLocal(){
		
		// delete registration together with its values and pictures
		TB_PhotoListRegistration.deleteCascade(db,this,String.valueOf(registrationID), true, true, true);
		
		// finish activity
		PhotoListRegistration_Activity.this.finish();
		
	}
	
	/**
	 * Delete registration 
	 */
	private void deleteRegistration(){
		
		// A registration the server already has is only marked as deleted, so the deletion reaches
		// the server on the next synchronization. One the server never had is removed locally with
		// its values and pictures.
		if(TB_PhotoListRegistration.isSynchronized(db, registrationID)){
			
			// we want no only mark item as deleted but schedule it to wait for actual synchronization
			TB_PhotoListRegistration.markAsDeleted(db, registrationID);
			
			// finish activity
			PhotoListRegistration_Activity.this.finish();
			
		}else{
			
			// delete item totally
			deleteRegistrationLocal();
			
		}
		
		
	}
	
	/**
	 * Revert changes made to current registration. After changes have been reverted they are synchronized  with central server 
	 */
	private void revertRegistration(){
		
		// delete updated pictures from local storage
		PictureStorageManager storage = PictureStorageManager.getInstance(this);
		// Picture rows are read before deleteCascade below removes them, because afterwards their
		// file IDs can no longer be found to delete the stored files and thumbnails.
		Cursor chosenPictures = TB_PhotoListRegistrationPicture.getPictures(db,String.valueOf(registrationID));
		while(chosenPictures.moveToNext()){
			
			storage.deletePhotoListPictureAndThumbnails(String.valueOf(photoListID),chosenPictures.getInt(chosenPictures.getColumnIndex("Files_ID")));
			
		}
		chosenPictures.close();

		
		// remove local changes of registration
		TB_PhotoListRegistration.deleteCascade(db,this,String.valueOf(registrationID), true, true, true);
		
		
		// synchronize photo list
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getText(R.string.loading_wait));
		
		// Only this one registration is synchronized, to fetch the server's version after the
		// local copy was removed above.
		ArrayList<String> registrationIDs = new ArrayList<String>();
		registrationIDs.add(String.valueOf(registrationID));
		
		// check if we have connection to server
		if(BO_ServerComm.isConnected(this)){
		
			// show dialog
			progressDialog.show();
			
			// start photo list values synchronization
			BO_PhotoList.synchronizePhotoListValues(this, server, db, new Handler(), new PhotoListValuesSynchronizeFinishRunnable(), photoListID, registrationIDs).execute();
			
		}
		
	}
	
	/**
	 * Runs after the values synchronization. Status 2 is treated as success; any other status
	 * shows the matching server error text. The view is rebuilt either way, so it shows whatever
	 * is now stored locally.
	 */
	private class PhotoListValuesSynchronizeFinishRunnable extends SynchronizeFinishRunnable{

		@Override
		public void run() {
			
			// close dialog
			progressDialog.dismiss();
			
			// check synchronization status 
			if(status != 2){
			
				// show error message
				dialogFragment = AlertDialogFragment.newInfoInstance(getString(R.string.error), getText(BO_ServerComm.getServerCommStatusTextID(status)).toString());
				dialogFragment.show(getSupportFragmentManager(),DIALOG_VALUES_SYNC_ERROR_TAG);
								
			}else{
				
				// redraw menu
			    invalidateOptionsMenu();
				
			}
			
			// initialize view
			init();
			
			
		}

		
	}
	
	private void exportRegistration(){

		Resources res = this.getResources();
		PictureStorageManager pictureStorage = PictureStorageManager.getInstance(this);
		String userEmail = this.app.getUserEmail();
		String emailSubject = res.getString(R.string.reg_export_subject);
		StringBuilder emailMessage = new StringBuilder();
		StringBuilder picureSectionMessage = new StringBuilder();
		ArrayList<File> picturesToCopy = new ArrayList<File>();
		
		// Every list item is written, including the notification and Attachments items added in
		// init.
		for(PhotoListLocationAdapter currentItem : singleRegistrationFieldsData){
			
			emailMessage.append(currentItem.toString());
			
		}
		
		
		// The link is built from server, photo list and file ID. For example, photo list 12 and
		// file 345 give /photolist/12/345.fullsize.jpg after the server name.
		StringBuilder picturePrefix = new StringBuilder();
		picturePrefix.append("https://");
		picturePrefix.append(this.server);
		picturePrefix.append("/photolist/");
		picturePrefix.append(this.photoListID);
		picturePrefix.append("/");
		for(Attachment currentAttachment : fullSizedPhotos){
			
			switch(currentAttachment.getState()){
			
				case UPDATE:
					
					picturesToCopy.add(new File(currentAttachment.getUri().getPath()));
					
					break;
					
				default:
					
					// add "fullsize"-picture path to email's message
					picureSectionMessage.append(picturePrefix);
					picureSectionMessage.append(currentAttachment.getFilesID());
					picureSectionMessage.append(".fullsize.jpg");
					picureSectionMessage.append("\n");
					
					break;
			
			}
			
			
		}
		
		
		// The header for synced pictures is added only when at least one link was written.
		if(picureSectionMessage.length() > 0){
			
			emailMessage.append("\n");
			emailMessage.append(res.getString(R.string.reg_export_synced_pictures));
			emailMessage.append(picureSectionMessage);
			
		}
		
		
		ArrayList<File> attachments = new ArrayList<File>();
		int attachmentNumber = 0;
		final String TEMP_ATTACHMENT_FOLDER = Storage.getRootFolder(this).getPath() + "/Android/data/dk.brivelia.app.desktop/tmp/"; 
		File tempFolder = new File(TEMP_ATTACHMENT_FOLDER);
		
		// check if folder exists. if not, create it
		if(!tempFolder.exists()){
			
			// create folder
			tempFolder.mkdirs();
		
		}
		
		// now copy each new or updated picture with user-friendly name to temp folder
		for(File currentFile : picturesToCopy){
		
			// Copies are numbered from 1, so the first becomes 1.jpg and the second 2.jpg,
			// whatever the original file names were.
			attachmentNumber++;
			
			File currentAttachment = new File(TEMP_ATTACHMENT_FOLDER + attachmentNumber + ".jpg"); 
			
			// copy file 
			try {
				
				pictureStorage.copyFile(currentFile, currentAttachment);
				
				// add attachment to "email" folder
				attachments.add(currentAttachment);
				
			} catch (IOException e) {
				
				// just add local file to attachments
				Log.e(TAG, "Failed to rename picture");
				e.printStackTrace();
				// If a copy fails, the original file is attached instead, so every new or updated
				// picture is still sent.
				attachments.add(currentFile);
				
				
			}
			
		}
		
		EmailBuilder emailBuilder = new EmailBuilder(this);
		// SEND_MULTIPLE is used because there may be any number of attachments, including none.
		// The mail goes to the user's own address.
		emailBuilder.setAction(Intent.ACTION_SEND_MULTIPLE).
					 setRecipient(userEmail).
					 setSubject(emailSubject).
					 setMessage(emailMessage.toString());
		
		emailBuilder.setAttachment(attachments).send();
		
	}
	
	/**
	 * Open gallery with registration's pictures, starting at clicked picture
	 * 
	 * @param position - position of clicked picture in image slider
	 */
	private void imageSliderItemOnClick(int position){
		
		// init "ImageView"-activity 
		Intent myIntent = new Intent(PhotoListRegistration_Activity.this, GalleryActivity.class);
		myIntent.putExtra("registrationID",registrationID);
		myIntent.putExtra("photoListID",photoListID);
		myIntent.putExtra("position",position);


		// set kind of image
		myIntent.putExtra("pictureType", 1);


		// check if we have connection to server
		if(BO_ServerComm.isConnected(this)){

			// read registration's pictures
			final List<Integer> pictureIDs = TB_PhotoListRegistrationPicture.getFiles(db, registrationID,null,true);		

			// put all picture ids to array
			String[] pictureIDsArray = new String[pictureIDs.size()];
			for(int i = 0; i < pictureIDs.size(); i++){

				// Picture IDs are passed to the gallery as strings under "content", in the order
				// returned by getFiles.
				pictureIDsArray[i] = String.valueOf(pictureIDs.get(i)); 

			}
			myIntent.putExtra("content",pictureIDsArray);

			// create progress bar dialog
			final ProgressDialogFragment progressFragment = ProgressDialogFragment.newInstance(ProgressDialogFragment.ProgressDialogFragmentStyle.PROGRESS_FRAGMENT_STYLE_SPINNER);
			// The spinner stays until the download callback runs. Only then is the gallery
			// started, so it opens with the pictures already loaded.
			progressFragment.show(getSupportFragmentManager(),DIALOG_IMAGE_DOWNLOAD_TAG);			

			// download registration's pictures
			BO_PhotoList.loadPhotoListPictures(
					PhotoListRegistration_Activity.this, 
					new Handler(),
					photoListID, 
					pictureIDs, 
					null, 
					new SynchronizeFinishRunnable(){

						@Override
						public void run() {

							// close processdialog fragment 
							if(progressFragment != null){
								
								progressFragment.dismiss();
								
							}
							
							// pictures have been loaded - open gallery
							startActivity(myIntent);
							

						}


					}).doExecute();   

		}else{
			
			// tell user that network is unavailiable
			AlertDialogFragment.newInfoInstance(getString(R.string.error), getString(R.string.file_unavailable)).show(getSupportFragmentManager(),DIALOG_IMAGE_UNAVAILIABLE_TAG);
			
		}
		
		
	}
	

}
