/*
 * Lets the user browse photo lists, then the location levels of one list, then that list's
 * registrations (21, 22 and 23 in the type field). Each drill-down starts a new instance of this
 * activity, passing type, photoListId, order_n and the browsing history as extras. onStart reads
 * those extras and showContents picks a level. A level may first start a server synchronization
 * task through AsyncTaskManager, and onTaskComplete sends control back into the matching show
 * method once it succeeds. The static preferences carry userRole, metaFieldId and metaOptionId
 * from one instance to the next. Camera and gallery results either open the new-registration form
 * or upload a replacement photo list image.
 */
package dk.brivelia.app.desktop;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import dk.brivelia.app.desktop.adapters.BaseAdapterPhotoListLocation;
import dk.brivelia.app.desktop.adapters.CursorAdapterPhotoList;
import dk.brivelia.app.desktop.adapters.CursorAdapterPhotoListRegistration;
import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_PhotoList;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaField;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaOption;
import dk.brivelia.app.desktop.database.TB_PhotoListRegistration;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.general.BO_PhotoList;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.general.ModuleSynchronizationState;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.app.desktop.loaders.SQLiteDatabaseLoader;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.LocationHistory;
import dk.brivelia.general.LocationHistoryItem;
import dk.brivelia.general.SynchronizationHelper;
import dk.brivelia.general.ViewDataHolder;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;
import dk.brivelia.general.camera.AndroidCamera;
import dk.brivelia.general.view.PhotoListLocationAdapter;

import java.util.ArrayList;

/**
 * 
 * This class represents the activity which is responsible for handling show
 * list of lists with the help of the different kind of adapters for the list.
 * The main functionality of this activity to show information related to the
 * different kind of listing like Photo Lists, Photo Registration Locations and
 * Registrations (Images). Also the Activity implements the intent creation
 * functionality for showing photo registrations details and creation of new
 * Registration.
 * 
 */
public class PhotoList_Activity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor>, OnTaskCompleteListener
{
	public static final int CREATE_REGISTRATION = 0; // Code for filling of
														// the
														// Photo Registration
														// form
														// and
														// creation of new
														// Photo Registration
	public static final int EDIT_REGISTRATION = 1;

	private static final String TAG = "PhotoList_Activity";
	private static final String DIALOG_SYNCHRONIZATION_ERROR = "DialogSyncError";
	private static final String DIALOG_SYNCHRONIZATION_ALERT = "DialogSyncAlert";
	private static final String DIALOG_PHOTO_LIST_CONTEXT = "PhotoListContextDialog";
	/**
	 * Request codes handled in onActivityResult. CAMERA_REQUEST_CODE opens the new-registration
	 * form. The other three all end in a photo list image synchronization.
	 */
	private static final int CAMERA_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE_IMAGE_UPDATE = 1;
	private static final int GALLERY_REQUEST_CODE_IMAGE_UPDATE = 2;
	/**
	 * No activity is started with this code; presentContextAction passes it straight to
	 * onActivityResult, where it sets imagePath to null before synchronizing.
	 */
	private static final int EMPTY_REQUEST_CODE_IMAGE_UPDATE = 3;

	/**
	 * Static, so every instance of this activity shares them. Each onCreate reassigns them to the
	 * same two preference files.
	 */
	private static SharedPreferences settings, genericSettings;
	private static SharedPreferences.Editor editor;
	private static SharedPreferences.Editor genericEditor;
	/**
	 * Stays null until showPhotoLists (loader 4) or showRegistrationsList (loader 5) first creates
	 * it. After that, those methods reload or restart it instead of creating a new one.
	 */
	private Loader<Cursor> cursorLoader;

	/**
	 * Created together with the activity. It is handed to the definitions and values
	 * synchronization tasks.
	 */
	private final Handler UIHandler = new Handler();

	/**
	 * First visible row, captured in onPause and onSaveInstanceState. It is reapplied in onResume,
	 * onRestoreInstanceState and onLoadFinished.
	 */
	private int currentPosition;
	/**
	 * Level shown by this instance. onStart overwrites it from the extras, and
	 * showRegistrationsList forces it to 23.
	 */
	private int type = 21; // by default
	/**
	 * -1 marks the top location level, and only there does showLocationsList start a values
	 * synchronization. showLocationsList overwrites it with the OrderNumber of the field it
	 * displays.
	 */
	private int parentOrderN = -1;
	/**
	 * onStart reads it with getInt, so a missing extra gives 0, which newRegistration rejects.
	 */
	private int photoListID = -1;
	/**
	 * The drill-down path as LocationHistoryItem entries of (meta field, meta option). onItemClick
	 * clones it and appends one entry before passing it to the next instance.
	 */
	private LocationHistory browsingHistory = new LocationHistory();

	/**
	 * Registration IDs matching the browsing history. showRegistrationsList turns them into a
	 * query filter, and onItemClick forwards them as the "test" extra.
	 */
	private ArrayList<String> selectedRegistrationIDs; // used for show
														// filtered
														// registrations

	private ListView mainListView;
	/**
	 * Shown in place of the list whenever a level has no rows.
	 */
	private TextView loadingTitle;
	private CursorAdapter adapter;
	/**
	 * Readable database used by the loaders, the menu's unsynced count and the image
	 * synchronization.
	 */
	private SQLiteDatabase db;

	public static final int UPLOAD_RESULT_ID = 2;
	public static final int UPLOAD_NOTIFICATION_ID = 1;

	/**
	 * Set to true only by onTaskComplete after a successful task, and kept across recreation by
	 * the instance state. A freshly launched instance starts with both false, so it may
	 * synchronize again.
	 */
	public boolean isPhotoListDefinitionsSynchronized = false;
	public boolean isPhotoListValuesSynchronized = false;

	/**
	 * Extra key under which the browsing history travels between instances.
	 */
	private static final String EXTRA_BROWSING_HISTORY = "dk.brivelia.app.desktop.PhotoList_Activity.BrowsingHistory";

	private String appTitle;
	/**
	 * Row ID of the photo list last long-pressed. The image update made after the camera or
	 * gallery returns uses it, and it is saved in the instance state in case the activity is
	 * recreated meanwhile.
	 */
	private int photoListsListRowId;
	private String server;
	private DesktopApp app;

	/**
	 * Number of unsynced registrations across all lists, as of the last menu preparation. It stays
	 * null until showSynchronizeButton runs for the first time.
	 */
	private Integer unsyncedRegistrationsCount;

	// Background Task and synchronization management
	private AsyncTaskManager atm;
	/**
	 * Task tags that onTaskComplete switches on to decide which list to show after a
	 * synchronization.
	 */
	private static final int ASYNC_TASK_SYNCHRONIZE_DEFINITIONS = 0;
	private static final int ASYNC_TASK_SYNCHRONIZE_VALUES = 1;
	private static final int ASYNC_TASK_SYNCHRONIZE_IMAGE = 2; // Synchronize
																// Photo List
																// Image

	// /////////////////////////////
	// / General Functionality of the Activity
	// /////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.photolist);

		// Key/value store for the browsing state: userRole, metaFieldId, metaOptionId and
		// previousMetaOptionId.
		settings = getSharedPreferences("GenericListPreferences", Context.MODE_PRIVATE);
		editor = settings.edit();

		genericSettings = getSharedPreferences("PhotoRegistrationsGenericPreferences", Context.MODE_APPEND);
		genericEditor = genericSettings.edit();
		// Written on every creation of this activity; this class never reads the flag back.
		genericEditor.putBoolean("update_ph_list", true);
		genericEditor.commit();

		server = ConfigurationFragment.getServer(this); // for server communication

		// Initialize asynchronous task handling instance
		app = (DesktopApp) getApplication();
		// This activity is the completion listener. handleRetainedTask re-attaches a task that
		// onRetainCustomNonConfigurationInstance handed over before a configuration change.
		atm = new AsyncTaskManager(this, getSupportFragmentManager(), this);
		atm.handleRetainedTask(getLastCustomNonConfigurationInstance());

		appTitle = getString(R.string.text_photo_registration);

		// With no extras, b is null and b.getString throws. The exception is caught, so the
		// default title and an empty history remain. With extras but no "title" key, appTitle
		// becomes null.
		try
		{
			Bundle b = getIntent().getExtras();
			appTitle = b.getString("title");

			// Retrieving Browsing History from Intent
			if (b != null && b.containsKey(EXTRA_BROWSING_HISTORY))
			{
				browsingHistory = b.getParcelable(EXTRA_BROWSING_HISTORY);
			}
		}
		catch (NullPointerException e)
		{
			Log.e(TAG, e.toString());
		}

		getSupportActionBar().setTitle(appTitle);

		// Must be set before the menu is prepared and before any loader is created, because both
		// read this field.
		db = app.getReadableDatabase();

		mainListView = (ListView) findViewById(R.id.ListView_Registrations);
		loadingTitle = (TextView) findViewById(R.id.Loading_Title);

		// Restoring the flags means a rotation does not repeat a synchronization that already
		// finished.
		if (savedInstanceState != null)
		{
			isPhotoListDefinitionsSynchronized = savedInstanceState.getBoolean("isDefinitionSynced");
			isPhotoListValuesSynchronized = savedInstanceState.getBoolean("isValuesSynced");
			photoListsListRowId = savedInstanceState.getInt("listID");
		}
	}

	@Override
	protected void onPause()
	{
		// The position is kept so onResume can scroll back to the same place.
		if (mainListView != null)
		{
			currentPosition = mainListView.getFirstVisiblePosition();
		}

		// Any dialog with one of these tags that is still showing is dismissed during the pause.
		// Both the fragment and its Dialog are null-checked first.
		FragmentManager fm = getSupportFragmentManager();
		DialogFragment problemDialog = (DialogFragment) fm.findFragmentByTag("AuthorisationProblem");
		DialogFragment passwordDialog = (DialogFragment) fm.findFragmentByTag("PasswordDialog");

		if (problemDialog != null && problemDialog.getDialog() != null && problemDialog.getDialog().isShowing())
		{
			problemDialog.dismiss();
		}

		if (passwordDialog != null && passwordDialog.getDialog() != null && passwordDialog.getDialog().isShowing())
		{
			passwordDialog.dismiss();
		}

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		if (mainListView != null)
		{
			// Position 0 is the default scroll position anyway, so only a positive position is
			// restored.
			if (currentPosition > 0)
			{
				mainListView.setSelection(currentPosition);
			}
		}
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Extras are read on every start, not only on creation. A missing "type" gives 0, which
		// matches no case in showContents, so nothing is loaded.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			type = extras.getInt("type");
			parentOrderN = extras.getInt("order_n", -1);
			photoListID = extras.getInt("photoListId");
		}

		// Forces an existing loader to query again, for example after returning from a
		// registration screen.
		if (cursorLoader != null)
			cursorLoader.onContentChanged();

		// Update menu
		invalidateOptionsMenu();

		showContents();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	private void showContents()
	{
		// Picks what to load for the current level. Each level either starts a synchronization or
		// shows data straight from the local database.
		switch (type)
		{
			case 21: // photo lists
			{
				// Clears the values flag so that the next values synchronization check in this
				// instance starts over.
				isPhotoListValuesSynchronized = false;
				showPhotoLists();
				break;
			}
			case 22: // locations
			{
				// Filters the list's registrations by every (field, option) pair recorded in the
				// browsing history.
				selectedRegistrationIDs = BO_PhotoList.getFilteredRegistrationIDs(app.getReadableDatabase(), photoListID, browsingHistory, null, false);
				showLocationsList(parentOrderN);
				break;
			}
			case 23: // registrations
			{
				// True when the user reached this level through the -3 location entry (see
				// onItemClick).
				boolean showUnsync = getIntent().getBooleanExtra("show_unsynced_reg", false);
				selectedRegistrationIDs = BO_PhotoList.getFilteredRegistrationIDs(app.getReadableDatabase(), photoListID, browsingHistory, null, showUnsync);
				showRegistrationsList(false);
				break;
			}
		}
	}

	// ////////////////////////////
	// / Menu relative functionality
	// ////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.photolist_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem syncItem = menu.findItem(R.id.photolist_synchronize);
		MenuItem addItem = menu.findItem(R.id.photolist_add);
		MenuItem sortItem = menu.findItem(R.id.photolist_sort);
		MenuItem imagesItem = menu.findItem(R.id.photolist_images);

		// Check user role
		int userRole = settings.getInt("userRole", -1);

		// This call can also open the synchronization alert dialog, so the alert check runs each
		// time the menu is prepared.
		showSynchronizeButton(syncItem, userRole);
		showNewRegistrationButton(addItem, userRole);

		// Hide the items that don't apply to the current list type
		switch (type)
		{
			case 21: // photo lists
			{
				addItem.setVisible(false);
				sortItem.setVisible(false);
				imagesItem.setVisible(false);
				break;
			}
			case 22: // locations
			{
				sortItem.setVisible(false);
				imagesItem.setVisible(false);
				break;
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Logs the menu item title, or its numeric ID when there is no title.
		HelperFunc.logFirebaseAnalyticsEvent(this, TAG, item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item.getItemId()));

		int itemId = item.getItemId();

		if (itemId == R.id.photolist_synchronize)
		{
			// Passing true asks for the confirmation dialog that includes the unsynced count.
			synchronizeRegistrations(true);
			return true;
		}
		if (itemId == R.id.photolist_add)
		{
			newRegistration();
			return true;
		}
		if (itemId == R.id.photolist_sort)
		{
			getSortDialog().show();
			return true;
		}
		if (itemId == R.id.photolist_images)
		{
			getViewTypeDialog().show();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putBoolean("isDefinitionSynced", isPhotoListDefinitionsSynchronized);
		savedInstanceState.putBoolean("isValuesSynced", isPhotoListValuesSynchronized);
		// Relies on mainListView having been set in onCreate.
		savedInstanceState.putInt("listIndex", mainListView.getFirstVisiblePosition());
		savedInstanceState.putInt("listID", photoListsListRowId);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		currentPosition = savedInstanceState.getInt("listIndex", 0);
		if (mainListView != null)
			mainListView.setSelection(currentPosition);
		photoListsListRowId = savedInstanceState.getInt("listID");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Hands the running task over to the next instance, which picks it up in onCreate.
		return atm.retainTask();
	}

	/**
	 * Shows synchronize option for the list which is visible in the current
	 * time
	 * 
	 * @param mItem
	 *            Menu Item related to synchronization action
	 * @param userRole
	 */
	private void showSynchronizeButton(MenuItem mItem, int userRole)
	{
		// We need to update information about unsynced values
		Cursor unsyncedCursor = TB_PhotoListRegistration.getUnsyncedRegistrations(db, null);

		// A null filter counts unsynced registrations across all photo lists. The menu item is
		// enabled only when at least one exists.
		if (unsyncedCursor.moveToFirst())
		{
			unsyncedRegistrationsCount = unsyncedCursor.getCount();
			mItem.setEnabled(true);
		}
		else
		{
			unsyncedRegistrationsCount = 0;
			mItem.setEnabled(false);
		}

		unsyncedCursor.close();

		// Role 1 never sees the synchronize item or its alert.
		if (userRole == 1)
		{
			mItem.setVisible(false);
		}
		else
		{
			// The stored level makes the alert escalate. At level 0, more than 5 unsynced
			// registrations raise the alert and store level 1. At level 1, more than 10 are needed
			// and level 2 is stored. Level 2 and above never alert until
			// synchronizeNewRegistrationData resets the level to 0. Example: with 7 unsynced at
			// level 0, the alert shows and the level becomes 1. The next menu preparation with 7
			// stays silent, because 7 is not more than 10.
			int levelType = genericSettings.getInt("PhotoListAlertLevel", 0);

			int alertLevel;
			boolean showSynchronizeAlert = false;

			switch (levelType)
			{
				case 0:
				{
					alertLevel = 1;

					if (unsyncedRegistrationsCount > 5)
					{
						showSynchronizeAlert = true;
					}

					break;
				}
				case 1:
				{
					alertLevel = 2;

					if (unsyncedRegistrationsCount > 10)
					{
						showSynchronizeAlert = true;
					}

					break;
				}
				default:
				{
					alertLevel = 0;
					break;
				}
			}

			if (showSynchronizeAlert)
			{
				// The raised level is committed before the dialog opens, so the same alert is not
				// repeated on the next menu preparation.
				genericEditor.putInt("PhotoListAlertLevel", alertLevel);
				genericEditor.commit();

				// Create confirmation dialog for synchronizing Photo Registrations
				String alertMessage = getString(R.string.sync_alert_message);
				String alertModule = getString(R.string.sync_alert_photo_album);

				// The receiver does not check resultCode. Any result the dialog delivers starts
				// the synchronization.
				AlertDialogFragment df = AlertDialogFragment.newConfirmInstance(String.format(alertMessage, unsyncedRegistrationsCount, alertModule),
						new ResultReceiver(null)
						{
							@Override
							protected void onReceiveResult(int resultCode, Bundle resultData)
							{
								synchronizeNewRegistrationData();
							}

						});

				df.setTitle(getString(R.string.sync_dialog_title)).setPositiveButtonTitle(R.string.sync_alert_synchronize).setNegativeButtonTitle(R.string.sync_alert_notnow)
						.setCancelable(false);
				df.show(getSupportFragmentManager(), DIALOG_SYNCHRONIZATION_ALERT);
			}
		}
	}

	/**
	 * Assign proper menu item visibility for the new Registration.
	 * It needs to be visible for available user roles.
	 * 
	 * @param mItem
	 * @param userRole
	 */
	private void showNewRegistrationButton(MenuItem mItem, int userRole)
	{
		// Only roles 0 and 2 may add registrations; any other role, including the unset -1, hides
		// the item.
		switch (userRole)
		{
			case 0:
			case 2:
			{
				mItem.setVisible(true);
				break;
			}
			default:
				mItem.setVisible(false);
		}
	}

	// ////////////////////////
	// / List elements Click Events
	// ////////////////////////

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id)
	{
		// The list adapters set this tag on each row. It holds the row ID, the level type and
		// extra payload fields.
		ViewDataHolder dh = (ViewDataHolder) v.getTag();

		// Get DataHolder payload needed for the Intent creation
		int rowID = dh.getID();

		// This specifies view type of the list, which will be send to allow
		// differentiate data types. 21=photo list, 22=location, 23=
		// registrations (images), 24= single registration data
		int viewType = dh.getType();
		// for photo lists this holds the user role
		int userRole = dh.getData0();

		TextView title = (TextView) v.findViewById(R.id.GeneralListItem_Title);

		// By default the new instance opens at the location level; the -3 branch below switches it
		// to 23.
		Intent intentCall = new Intent(this, PhotoList_Activity.class);
		// the next row is necessary for retrieving a right id in the onStart()
		// method of Photo Regiistrations module
		intentCall.putExtra("type", 22);

		// Taps on rows with an unknown type are ignored, and the prepared intent is dropped.
		if (viewType < 21 || viewType > 24)
		{
			return;
		}

		switch (viewType)
		{
			case 21: // photo list
			{
				// Clearing wipes the previous list's metaFieldId, metaOptionId and role before the
				// new role is stored. The new role is committed further down.
				editor.clear();
				editor.commit();
				intentCall.putExtra("photoListId", rowID);
				editor.putInt("userRole", userRole);
				break;
			}
			case 22: // location
			{
				// clone the instance of the LocationHistory class
				int key = dh.getData1();
				LocationHistory lh = (LocationHistory) browsingHistory.clone();
				editor.putInt("previousMetaOptionId", settings.getInt("metaOptionId", -1));
				editor.putInt("metaOptionId", key);
				intentCall.putExtra("photoListId", photoListID);

				// showLocationsList stored the ID of the field shown at this level. The getInt
				// default of 0 means no field is known.
				int fieldID = settings.getInt("metaFieldId", 0);

				// The -3 option opens the registrations level directly, limited to unsynced
				// registrations.
				if (key == -3)
				{
					// Change Cursor Loader to load registrations
					intentCall.putExtra("type", 23);
					intentCall.putExtra("show_unsynced_reg", true);
				}

				// The history grows only when the field is known. Otherwise the next level sees
				// the same filter as this one.
				if (fieldID != 0)
				{
					lh.add(new LocationHistoryItem(fieldID, key, null));
				}

				intentCall.putParcelableArrayListExtra(EXTRA_BROWSING_HISTORY, lh);

				break;
			}
			case 23: // registration
			{
				// A registration opens its detail screen directly. The viewType check below keeps
				// the level intent from also being started.
				showSingleRegistrationView(rowID);
				break;
			}
		}

		// Commits whatever the branches above put into the editor.
		editor.commit();

		if (viewType != 23)
		{
			// order_n carries the OrderNumber of the field shown here, which the next instance
			// passes to getLocationMetaFields.
			intentCall.putExtra("test", selectedRegistrationIDs);
			intentCall.putExtra("title", title != null ? title.getText().toString() : appTitle);
			intentCall.putExtra("order_n", parentOrderN);
			intentCall.putExtra("additional_id", parentOrderN);
			startActivity(intentCall);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id)
	{
		ViewDataHolder tag = (ViewDataHolder) v.getTag();
		// The row ID is kept in a field because the image update it leads to finishes later, in
		// onActivityResult.
		photoListsListRowId = tag.getID();

		// The stored access type decides whether any context dialog is shown.
		int photoListAccessType = TB_PhotoList.getPhotoListAccessType(db, photoListsListRowId);

		// Present context action
		presentContextAction(photoListsListRowId, photoListAccessType);

		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}

	/**
	 * Presents Context Action Dialog according to user permissions
	 * 
	 * @param listID
	 *            Selected Photo List ID
	 * @param accessType
	 *            Selected Photo List Access type according to user roles
	 */
	public void presentContextAction(int listID, int accessType)
	{
		photoListsListRowId = listID;

		// Only access type 0 gets the image menu; any other value does nothing.
		switch (accessType)
		{
			case 0:
			{
                AlertDialogFragment.newContextDialogInstance(R.array.array_photo_list_context_menu, new ResultReceiver(null)
                {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData)
                    {
                        super.onReceiveResult(resultCode, resultData);
                        // A missing index gives -1, which matches none of the three options.
                        int itemIndex = resultData.getInt("index", -1);

                        switch (itemIndex)
                        {
                            case 0:
                            {
                                // Permission request codes 1 and 6 are replayed in
                                // onRequestPermissionsResult once the user grants them. Code 1
                                // continues with the image-update camera request; newRegistration
                                // uses its own code 7.
                                if (hasRuntimePermission(new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1))
                                {
                                    AndroidCamera.takePhoto(PhotoList_Activity.this, CAMERA_REQUEST_CODE_IMAGE_UPDATE);
                                }

                                break;
                            }
                            case 1:
                            {
                                if (hasRuntimePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 6))
                                {
                                    Intent intent = new Intent();
                                    // Lets the user pick any image from a content provider. The
                                    // result comes back under GALLERY_REQUEST_CODE_IMAGE_UPDATE.
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(intent, GALLERY_REQUEST_CODE_IMAGE_UPDATE);
                                }

                                break;
                            }
                            case 2:
                            {
                                // Calling onActivityResult with empty parameters:
                                onActivityResult(EMPTY_REQUEST_CODE_IMAGE_UPDATE, Activity.RESULT_FIRST_USER, null);
                                break;
                            }
                        }
                    }
                }).setTitle(getString(R.string.project_image_update_confirm)).setDialogCancelable(false).show(getSupportFragmentManager(), DIALOG_PHOTO_LIST_CONTEXT);
				break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty result array, as when the request is interrupted, counts as denied.
		boolean granted = grantResults.length > 0;

		// Any single denied permission blocks the follow-up action.
		for (int permission : grantResults)
		{
			if (permission != PackageManager.PERMISSION_GRANTED)
				granted = false;
		}

		if (granted)
		{
			// Replays the action that was waiting for the permission. Each request code matches
			// the code used at the hasRuntimePermission call.
			switch (requestCode)
			{
				case 1: // camera permission
				{
					AndroidCamera.takePhoto(PhotoList_Activity.this, CAMERA_REQUEST_CODE_IMAGE_UPDATE);
					break;
				}
				case 7: // camera permission for a new registration
				{
					AndroidCamera.takePhoto(PhotoList_Activity.this, CAMERA_REQUEST_CODE);
					break;
				}
				case 6: // storage permission
				{
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, GALLERY_REQUEST_CODE_IMAGE_UPDATE);
					break;
				}
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only the CAMERA_REQUEST_CODE branch uses this intent.
		Intent intent = new Intent(this, PhotoListNewRegistration_Activity.class);

		// The empty default remains for request codes this switch does not handle; those codes
		// also skip the image synchronization below.
		String imagePath = "";

		switch (requestCode)
		{
			// The form opens even when the camera is cancelled. In that case it simply gets no
			// photoUri extra.
			case CAMERA_REQUEST_CODE: // Photo Registration module
			{
				try
				{
					intent.putExtra("photoListID", photoListID);
					// Falls back to role 1 when no role is stored.
					int userRole = settings.getInt("userRole", 1);
					intent.putParcelableArrayListExtra("history", browsingHistory);
					intent.putExtra("user_role", userRole);

					if (resultCode == Activity.RESULT_OK)
					{
						intent.putExtra("photoUri", AndroidCamera.getPhotoUri(this).toString());
					}

					// Lanch Photo Registration Activity with corresponding results
					this.startActivity(intent);
				}
				catch (NullPointerException e)
				{
					e.printStackTrace();
				}
				break;
			}
			case CAMERA_REQUEST_CODE_IMAGE_UPDATE:
			{
				try
				{
					// A cancelled capture returns here, so no image synchronization starts.
					if (resultCode == Activity.RESULT_OK)
					{
						Uri uri = AndroidCamera.getPhotoUri(this);
						try
						{
							// If resolving the file path throws, the URI's own path is used
							// instead.
							imagePath = Storage.getRealPathFromURI(PhotoList_Activity.this, uri);
						}
						// Image is taken directly from gallery
						catch (Exception e)
						{
							imagePath = uri.getPath();
						}
					}
					else
					{
						return;
					}
				}
				catch (NullPointerException e)
				{
					e.printStackTrace();
					return;
				}
				break;
			}
			case GALLERY_REQUEST_CODE_IMAGE_UPDATE:
			{
				try
				{
					if (data != null && data.getData() != null)
					{
						Uri projectImageURI = data.getData();
						// Reads the DATA column of the first result row as the image's file path.
						Cursor cursor = getContentResolver().query(projectImageURI, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
						cursor.moveToFirst();
						imagePath = cursor.getString(0);
						cursor.close();
					}
					else
					{
						return;
					}
				}
				catch (NullPointerException e)
				{
					e.printStackTrace();
					return;
				}
				break;
			}
			case EMPTY_REQUEST_CODE_IMAGE_UPDATE:
			{
				imagePath = null;
				break;
			}
		}

		// Data need to be synchronized after resetting the image
		if (requestCode == CAMERA_REQUEST_CODE_IMAGE_UPDATE || requestCode == GALLERY_REQUEST_CODE_IMAGE_UPDATE || requestCode == EMPTY_REQUEST_CODE_IMAGE_UPDATE)
		{
			// Runs only when a connection exists and no other task is busy. The finished task
			// comes back to onTaskComplete with the IMAGE tag.
			if (BO_ServerComm.isConnected(this) && !atm.isWorking())
			{
				ServerSynchronizeTask task = BO_PhotoList.synchronizePhotoListImage(getApplicationContext(), server, db, new Handler(), null, photoListsListRowId, imagePath);

				// Restart AsyncTask for data synchronization
				atm.setupSynchronizationTask(task, ASYNC_TASK_SYNCHRONIZE_IMAGE, getString(R.string.loading_wait));
			}
			// Synchronization is performed in the background or internet
			// connection is not available
			else
			{
				// A busy task makes this return silently; the toast is shown only when there is no
				// connection.
				if (atm.isWorking())
				{
					return;
				}

				Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
			}
		}
	}

	// ///////////////////////////////////////
	// / Fill lists functionality
	// ///////////////////////////////////////

	/**
	 * Main Photo List synchronization method for general use, when the data
	 * should be synchronized before showing information
	 */
	private void showPhotoLists()
	{
		SQLiteDatabase db = app.getReadableDatabase();

		// Data need to be synchronized with server
		if (!isPhotoListDefinitionsSynchronized && BO_ServerComm.isConnected(this) && !atm.isWorking())
		{
			ServerSynchronizeTask task = BO_PhotoList.synchronizePhotoListsDefinitions(PhotoList_Activity.this, server, db, UIHandler, null);

			// Start AsyncTask for data synchronization
			atm.setupSynchronizationTask(task, ASYNC_TASK_SYNCHRONIZE_DEFINITIONS, getString(R.string.loading_wait));

		}

		// Synchronization is performed in the background or internet connection
		// is not available
		else if (atm.isWorking())
		{
			return;
		}
		else
		{
			Bundle args = new Bundle();
			// The loader gets its SQL through the args; onCreateLoader reads the "query" key.
			args.putString("query", TB_PhotoList.getPhotoListQuery(db, null));

			// The adapter starts without a cursor. onLoadFinished swaps the loaded cursor into
			// whichever adapter the field holds at that time.
			adapter = new CursorAdapterPhotoList(this, null, app, 0x0); // no adapter flags

			// Initialize the Loader with id of "4"
			if (cursorLoader == null)
			{
				cursorLoader = getLoaderManager().initLoader(4, args, this);
			}
			else
			{
				cursorLoader.onContentChanged();
			}

			Log.e("Async_Task_Manager", "Show data");

			// Set Adapter and OnItemClickListener for necessary list
			// Item Click related to registration view or new registration
			// creation
			mainListView.setAdapter(adapter);
			mainListView.setOnItemClickListener(this);
			mainListView.setOnItemLongClickListener(this);
		}
	}

	/**
	 * Shows Photo List Registration Locations information for appropriate list
	 * based on the parentOrderN values Main location list synchronization for
	 * general use
	 */
	private void showLocationsList(int parentOrderN)
	{
		Log.i(TAG, "showPhotoReg_LocationsList");

		SQLiteDatabase db = app.getReadableDatabase();

		// Values are synchronized only at the top location level, once per instance. On success
		// onTaskComplete calls showLocationsList(-1) again.
		if (parentOrderN == -1 && !isPhotoListValuesSynchronized && BO_ServerComm.isConnected(this) && !atm.isWorking())
		{
			ServerSynchronizeTask task = BO_PhotoList.synchronizePhotoListValues(PhotoList_Activity.this, server, db, UIHandler, null, photoListID, null);

			// Start AsyncTask for data synchronization
			atm.setupSynchronizationTask(task, ASYNC_TASK_SYNCHRONIZE_VALUES, getString(R.string.loading_wait));
		}
		else if (atm.isWorking())
		{
			return;
		}
		else
		{
			Log.e("Async_Task_Manager", "Show data");

			// If the last history entry's option is -1, the registrations level is shown instead
			// of more locations.
			if (!browsingHistory.isEmpty())
			{
				LocationHistoryItem lastRecordedHistoryItem = browsingHistory.get(browsingHistory.size() - 1);

				// check if -1 it's not parent : for parents of Registrations
				if (lastRecordedHistoryItem.getMetaOptionID() == -1)
				{
					Log.v(TAG, "Go to registrations");
					showRegistrationsList(true);
					return;
				}
			}

			// Extract information about Photo List Registration Locations

			Cursor locations = TB_PhotoListMetaField.getLocationMetaFields(db, "" + photoListID, parentOrderN);

			// The first field returned becomes this level. Its OrderNumber is stored in the field
			// (not the parameter) for onItemClick, and its ID goes to the preferences for
			// onItemClick and showRegistrationsList.
			if (locations.moveToFirst())
			{
				this.parentOrderN = locations.getInt(locations.getColumnIndex("OrderNumber"));
				int metaFieldID = locations.getInt(locations.getColumnIndex("ID"));

				editor.putInt("metaFieldId", metaFieldID);
				editor.commit();

				Context context = getApplicationContext();

				boolean showUnsyncRegistrations = false;
				// Passed on to getMetaOptions. Its value depends on whether this photo list has
				// any unsynced registration.
				Cursor unsyncedCursor = TB_PhotoListRegistration.getUnsyncedRegistrations(db, photoListID);

				if (unsyncedCursor.moveToFirst())
				{
					showUnsyncRegistrations = true;
				}

				unsyncedCursor.close();

				ArrayList<PhotoListLocationAdapter> metaOptions = new ArrayList<PhotoListLocationAdapter>();
				metaOptions = TB_PhotoListMetaOption.getMetaOptions(context, db, "" + metaFieldID, showUnsyncRegistrations);

				// An empty option list shows the loading title in place of the list.
				if (metaOptions.size() > 0)
				{
					loadingTitle.setVisibility(View.GONE);
					mainListView.setVisibility(View.VISIBLE);

					// Set Adapter and OnItemClickListener for necessary list Item Click related to registration view or new registration creation
					BaseAdapterPhotoListLocation photosAdapter = new BaseAdapterPhotoListLocation(context, metaOptions, app, browsingHistory, photoListID);
					mainListView.setAdapter(photosAdapter);
					mainListView.setOnItemClickListener(this);
				}
				else
				{
					mainListView.setVisibility(View.INVISIBLE);
					loadingTitle.setVisibility(View.VISIBLE);
				}
			}
			// No location fields left: show the registrations instead
			else
			{
				Log.v(TAG, "Go to registrations");
				showRegistrationsList(true);
			}

			// The cursor is closed only after both branches are done reading its first row.
			locations.close();
		}
	}

	/**
	 * Shows the registrations in the ListView
	 */
	private void showRegistrationsList(boolean invalidateOptionsMenu)
	{
		// Switching to 23 makes onPrepareOptionsMenu keep the sort and view-type items visible.
		type = 23;

		if (invalidateOptionsMenu)
		{
			invalidateOptionsMenu();
		}

		Log.i(TAG, "showPhotoReg_RegistrationsList");

		SQLiteDatabase db = app.getReadableDatabase();
		// A stored -1 means no location field was chosen, and it is turned into null below.
		Integer metaFieldID = settings.getInt("metaFieldId", -1);
		Integer metaOptionID = settings.getInt("metaOptionId", -1);

		if (metaFieldID == -1)
		{
			metaFieldID = null;
		}

		// Sort choice from getSortDialog; 0 is the first entry (ascending).
		int orderNumber = genericSettings.getInt("sort_order", 0);
		int viewType;

		Bundle args = new Bundle();

		// With no field, all registrations of the list are queried. Otherwise the query is limited
		// to selectedRegistrationIDs, joined with commas.
		if (metaFieldID == null)
		{
			String query;

			query = TB_PhotoListRegistration.getRegistrationsQuery(db, this.photoListID, null, orderNumber, false, true);

			args.putString("query", query);
		}
		else
		{
			String registrationIDsFilter = SQL.collectionToString(selectedRegistrationIDs, ",");
			args.putString("query", TB_PhotoListRegistration.getFilteredRegistrationsQuery(db, registrationIDsFilter, orderNumber));
		}

		// The adapter receives 22 for the unfiltered list and 21 for the filtered one.
		viewType = (metaFieldID == null) ? 22 : 21;

		adapter = new CursorAdapterPhotoListRegistration(this, getSupportFragmentManager(), viewType, null, app, 0x0);

		// Initialize the Loader with id of "5" to show registrations
		if (cursorLoader == null)
		{
			cursorLoader = getLoaderManager().initLoader(5, args, this);
		}
		else
		{
			cursorLoader = getLoaderManager().restartLoader(5, args, this);
		}

		mainListView.setAdapter(adapter);
		mainListView.setOnItemClickListener(this);
	}

	private void showSingleRegistrationView(int rowID)
	{
		Log.i(TAG, "showPhotoReg_SingleRegistration");

		// Create new Intent for the Photo Registration details
		Intent intent = new Intent(this, PhotoListRegistration_Activity.class);
		// The detail screen gets the registration, its list and the history, so it can show the
		// same filtered context.
		intent.putExtra("registrationId", rowID);
		intent.putExtra("photoListId", photoListID);
		intent.putExtra("app_title", getString(R.string.title_registration));
		intent.putExtra("orientation", getResources().getConfiguration().orientation);
		intent.putParcelableArrayListExtra("history", browsingHistory);
		startActivity(intent);
	}

	/**
	 * Set Order part
	 */
	private Dialog getSortDialog()
	{
		CharSequence[] orders =
		{ getString(R.string.photo_reg_sort_order_asc), getString(R.string.photo_reg_sort_order_desc) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.photo_reg_sort));
		builder.setNegativeButton(getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		// The stored order is preselected. Picking an entry saves it and rebuilds the
		// registrations list, which restarts the loader with the new order.
		builder.setSingleChoiceItems(orders, genericSettings.getInt("sort_order", 0),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						genericEditor.putInt("sort_order", which);
						genericEditor.commit();
						showRegistrationsList(false);
					}
				});
		return builder.create();
	}

	/**
	 * Display Type part
	 */
	private Dialog getViewTypeDialog()
	{
		CharSequence[] orders =
		{ getString(R.string.photo_reg_list_type_small), getString(R.string.photo_reg_list_type_large) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.photo_reg_list_type));
		builder.setNegativeButton(getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		// The stored view type is preselected. Picking an entry saves it and rebuilds the
		// registrations list with a new adapter.
		builder.setSingleChoiceItems(orders, genericSettings.getInt("list_type", 0),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						genericEditor.putInt("list_type", which);
						genericEditor.commit();
						showRegistrationsList(false);
					}
				});
		return builder.create();
	}

	private void newRegistration()
	{
		// check if a demo photo album has reached the max registrations number
		SQLiteDatabase db = app.getReadableDatabase();

		// 0 is what onStart gets when the photoListId extra is missing.
		if (photoListID == 0)
		{
			Log.e(TAG, "Undefined Photo List ID");
			return;
		}
		// Reads the Demo column of this photo list. An empty result means the list is not in the
		// local database.
		Cursor cursor = db.query("PhotoList", new String[]
		{ "Demo" }, "ID = " + photoListID, null, null, null, null);
		cursor.moveToFirst();
		if (cursor.getCount() == 0)
		{
			Log.e(TAG, "Photo List with such id: " + photoListID + " doesn't exist");
			cursor.close();
			return;
		}
		boolean isDemo = cursor.getInt(cursor.getColumnIndex("Demo")) == 1;
		cursor.close();

		// for demo account we calculate total number of registrations
		int countRegistrations = 0;
		// Registrations are counted only for demo lists, over all local registrations of the list.
		if (isDemo)
		{
			Cursor cursor1 = db.rawQuery("SELECT COUNT(*) FROM PhotoListRegistration WHERE PhotoList_ID = " + photoListID, null);
			cursor1.moveToFirst();
			countRegistrations = cursor1.getInt(0);
			cursor1.close();
		}

		// Demo lists are capped at 10 registrations. For example, with 10 already stored the error
		// dialog shows, with the placeholder in the message replaced by 10, and no camera opens.
		if (isDemo && countRegistrations >= 10)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String message = getResources().getString(R.string.photo_max_registration_number_reached).replace("-!max_rc!-", String.valueOf(10));

			builder.setTitle(R.string.error).setMessage(message).setCancelable(false);
			builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.show();
		}
		// complete form first and only then create new registration
		else
		{
			// Request code 7 lets onRequestPermissionsResult open the camera once permission is
			// granted. The photo then returns to onActivityResult as CAMERA_REQUEST_CODE.
			if (hasRuntimePermission(new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 7))
			{
				AndroidCamera.takePhoto(PhotoList_Activity.this, CAMERA_REQUEST_CODE);
			}
		}
	}

	private void synchronizeRegistrations(boolean activation)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Checking if the module of synchronization is already running
		if (ModuleSynchronizationState.getInstance(db, this).isRunning())
		{
			Intent intent = new Intent(this, PhotoListSynchronizationDetails_Activity.class);
			startActivity(intent);
		}
		// Otherwise ask the user about synchronization
		else
		{
			builder.setTitle(getResources().getString(R.string.sync_dialog_title));

			if (!activation)
			{
				builder.setMessage(R.string.sync_dialog_passive_text);
				builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
			}
			else
			{
				// Includes the unsynced count from the last menu preparation in the question.
				builder.setMessage(String.format(getResources().getString(R.string.sync_dialog_active_text), unsyncedRegistrationsCount));

				builder.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						synchronizeNewRegistrationData();
					}
				});

				builder.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
			}

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void synchronizeNewRegistrationData()
	{
		// Reset synchronization alert lvl
		genericEditor.putInt("PhotoListAlertLevel", 0);
		genericEditor.commit();

		// Synchronize data manually if requested
		SynchronizationHelper sHelper = new SynchronizationHelper(this, db, new SynchronizeFinishRunnable()
		{
			@Override
			public void run()
			{
				showContents();
			}
		}, unsyncedRegistrationsCount, true);

		sHelper.synchronize(SynchronizationHelper.SynchronizationModule.PHOTO_LIST);
	}

	// //////////////////////////////
	// / Cursor Loader
	// //////////////////////////////

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		String query = args.getString("query");
		// None of this class's callers sets "args", so the query runs without selection arguments.
		String[] queryArgs = args.getStringArray("args");

		// The loader uses the activity's shared readable database handle.
		return new SQLiteDatabaseLoader(this, this.db, query, queryArgs);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// Swap the Adapter's Cursor
		adapter.swapCursor(cursor);

		// No rows shows the loading title instead of the list. Otherwise the list returns to the
		// saved scroll position.
		if (cursor.getCount() == 0)
		{
			mainListView.setVisibility(View.INVISIBLE);
			loadingTitle.setVisibility(View.VISIBLE);
		}
		else
		{
			mainListView.setVisibility(View.VISIBLE);
			mainListView.setSelection(currentPosition);
			loadingTitle.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Swap the Adapter's Cursor
		adapter.swapCursor(null);
	}

	@Override
	public void onTaskComplete(Object taskO)
	{
		Task task = (Task) taskO;

		// The status decides the outcome: 11 leads to re-authentication, 2 to displaying the data,
		// and anything else, including null, to an error dialog.
		Integer status = task.getTaskStatus();
		final Integer tag = task.getTaskTag();

		// Task ended with error and user was not authenticated properly
		if (status != null && status == 11)
		{
			// Once the password update reports back, a copy of the failed task is started with the
			// same tag. Success then reaches the tag switch below.
			ResultReceiver authenticationStatusReceiver = new ResultReceiver(null)
			{
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData)
				{
					ServerSynchronizeTask task2 = new ServerSynchronizeTask((ServerSynchronizeTask) task);
					atm.setupSynchronizationTask(task2, tag, getString(R.string.loading_wait));
				}
			};

			Login_Activity.updatePassword(db, server, this, Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE, authenticationStatusReceiver);
		}
		else if (status == null || status != 2)
		{
			// A null status is shown with the text for status 0.
			AlertDialogFragment.newInfoInstance(getString(R.string.error), getResources().getText(BO_ServerComm.getServerCommStatusTextID(status != null ? status : 0)).toString()).show(
					getSupportFragmentManager(), DIALOG_SYNCHRONIZATION_ERROR);
		}
		else
		{
			// Each tag returns to the method that started its task, now with its synchronized flag
			// set where there is one.
			switch (tag)
			{
				// Asynchronous Photo Lists synchronization
				case ASYNC_TASK_SYNCHRONIZE_DEFINITIONS:
				{
					isPhotoListDefinitionsSynchronized = true;
					showPhotoLists();
					break;
				}
				// Asynchronous Photo List Values synchronization
				case ASYNC_TASK_SYNCHRONIZE_VALUES:
				{
					isPhotoListValuesSynchronized = true;
					showLocationsList(-1);
					break;
				}
				// Asynchronous Photo List Item synchronization
				case ASYNC_TASK_SYNCHRONIZE_IMAGE:
				{
					// After an image upload, the photo lists are reloaded. Definitions are
					// synchronized again only if this instance has not done so yet.
					showPhotoLists();
					break;
				}
			}
		}
	}
}
