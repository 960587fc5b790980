/*
 * Builds the rows of a ListView form for one deficiency record. In mode 1 each field becomes a
 * read-only row; in mode 2 it becomes an editor chosen by the field's data type and system type,
 * and every edit is written into ds.selectedValues keyed by field ID. Option fields share work
 * through maps filled while rows are built: observers holds each field's SpinnerObserver,
 * fieldsPosition holds each field's row position, and ds.spinnerValues holds each field's option
 * texts. A spinner selection goes through onItemSelected, which stores the value and sends a
 * tagged Bundle to listFieldOnChangeListener. That receiver finds dependent fields, tells their
 * observers and forwards numbered commands to the caller's resultReceiver, so positions and
 * observers exist only for rows getView has already built.
 */
package dk.brivelia.app.desktop.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import dk.brivelia.app.desktop.DeficiencyStatusChangeActivity;
import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.TileViewActivity;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyGroup;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFieldList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationContainer;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationContainerField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationPicture;
import dk.brivelia.app.desktop.database.TB_UUIDStorage;
import dk.brivelia.app.desktop.database.TB_User;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.database.entity.DeficiencyListField;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;
import dk.brivelia.app.desktop.entity.DeficiencyListFieldData;
import dk.brivelia.app.desktop.entity.DeficiencyListFieldDataCollection;
import dk.brivelia.app.desktop.entity.DeficiencyListFieldDataHash;
import dk.brivelia.app.desktop.entity.DeficiencyListStatusLogItem;
import dk.brivelia.app.desktop.entity.DependencyCollection;
import dk.brivelia.app.desktop.entity.FieldDependency;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.AttachmentCollection;
import dk.brivelia.general.BitmapOrientationDecorator;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.LocationHistory;
import dk.brivelia.general.LocationHistoryItem;
import dk.brivelia.general.LocationMarkersCollection;
import dk.brivelia.general.QRCodeHandler;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;
import dk.brivelia.general.view.DateTimeEdit;
import dk.brivelia.general.view.GenericImageView;
import dk.brivelia.general.view.ImageSlider;
import dk.brivelia.general.view.SpinnerObserver;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.regex.Pattern;

/**
 * The adapter registers itself as the item-selected listener of every editable option spinner and
 * as the click listener of the map icon, so onItemSelected and onClick must tell their sources
 * apart by the view they receive.
 */
public class BaseAdapterCaptureNew extends BaseAdapterDeficiencyListSingleDeficiency implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	
	// Controller related.
	private static final String TAG						= "BaseAdapterDeficiencyListSingleDeficiency";
	/**
	 * Sender tags travel in the "SenderTag" entry of the Bundle given to
	 * listFieldOnChangeListener. They pick one of three update paths: a group change, a trade
	 * change, or a change in any other option field.
	 */
	private static final int RESULT_RECEIVER_GROUP_TAG = 0;
	private static final int RESULT_RECEIVER_TRADE_TAG = 1;
	private static final int RESULT_RECEIVER_LIST_FIELD_TAG = 2;	
	/**
	 * Maps a color field's ID to its row container. The entry is added in newDeficiencyView before
	 * the spinner is set up, and onItemSelected repaints that container. A color field without an
	 * entry makes that repaint throw, and the exception is caught and printed there.
	 */
	HashMap<Integer, LinearLayout> colorContainers = new HashMap<Integer, LinearLayout>();
	/**
	 * Overwritten each time a details or generic row is built, so outside the method that builds a
	 * row it refers only to the most recently built one.
	 */
	private ViewHolder holder;
	
	// Data related.
	private NewValuesHolder nd;		
	/**
	 * Both flags stay false for any activityMode other than 1 or 3, so the predefined-value and
	 * level reset below is skipped for existing registrations.
	 */
	private boolean isNewRegistration, isCopy;
		
	/***********************************************
	 ************** CONSTRUCTION ********************
	**************************************************/
	/**
	 * CONSTRUCTOR
	 */
	public BaseAdapterCaptureNew(							DesktopApp app,
												 			Context context,  
												 			SQLiteDatabase db,
												 			ListView parentView,
												 			ResultReceiver resultReceiver,
												 			DeficiencyListFieldDataCollection data, 
												 			AttachmentCollection photoCollection,
												 			LocationMarkersCollection markerCollection,
												 			LocationMarkersCollection activeCollection,
												 			LocationHistory browsingHistory,
												 			int deficiencyID,
												 			int deficiencyListID,
												 			int mode,
												 			int layoutMode,
												 			int userRole,
												 			int activityMode, 												 			
												 			SparseIntArray addedItems,
												 			DeficiencyListStatusLogItem statusLogItem,
												 			String statusComment,
												 			AttachmentCollection statusAttachments,
												 			Integer status,
												 			DependencyCollection dependencies)
												   {
		// Initializing base adapter variables.
		this.app = app;
		// Caller collections are kept as passed. onBlueprintClick later replaces markerCollection,
		// and the status fields are read when the status spinner is built and when it is tapped.
		this.resultReceiver = resultReceiver;
		this.parentView = parentView;
		this.mode = mode;
		this.layoutMode = layoutMode;
		this.browsingHistory = browsingHistory;		
		this.photoCollection = photoCollection;
		this.statusLogItem = statusLogItem;
		this.status = status;
		this.statusComment = statusComment;
		this.statusAttachments = statusAttachments;
		this.markerCollection = markerCollection;
		this.activeCollection = activeCollection;
		
		isNewRegistration = activityMode == 1;
		isCopy = activityMode == 3;
		
		// Initialize data.
		if (data != null) {
			// selectedValues is built from the same data, so each field starts with its stored
			// value. Editors then write to selectedValues, while view-mode rows keep reading
			// values from ds.data.
			ds.data = data;	
			ds.selectedValues = new DeficiencyListFieldDataHash(data);
		}
		
		nd = new NewValuesHolder();
		
		// Keeping the caller's map lets getListField preselect options added before the adapter
		// was recreated. A missing map becomes an empty one, whose lookups return 0.
		this.nd.addedItems = addedItems != null ? addedItems : new SparseIntArray();
		this.context = context;
		this.db = db;
		this.inflater = LayoutInflater.from(context);		
		this.deficiencyListID = deficiencyListID;
		this.gl_deficiencyID = deficiencyID;
		
		// Both records are loaded on the calling thread. The code after this and most row builders
		// call methods on them without null checks, so both IDs must resolve to records.
		this.deficiency = (Deficiency) new Deficiency(db).get(this.gl_deficiencyID);
		this.deficiencyList = (DeficiencyList) new DeficiencyList(db).get(deficiencyListID);
		
		this.userRole = userRole;
		this.activityMode = activityMode; 
		this.dependencies = dependencies;
		
		// Three lookups filled while rows are built: field ID to spinner observer (getListField),
		// field ID to row position (newDeficiencyView), and field ID to a scanned barcode value
		// (read by getBarcodeField).
		this.observers = new SparseArray<Observer>();
		this.fieldsPosition =new SparseIntArray();
		this.barcodeFieldsValues = new HashMap<>();
		
		// A ResultReceiver created with a null Handler runs onReceiveResult directly on the thread
		// that calls send. Selections and added options are therefore processed before send
		// returns. Result codes other than RESULT_OK are ignored.
		this.listFieldOnChangeListener = new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == Activity.RESULT_OK) {					
					int senderTag = resultData.getInt("SenderTag");
					if (senderTag == RESULT_RECEIVER_GROUP_TAG || senderTag == RESULT_RECEIVER_TRADE_TAG) {
						if (fieldsPosition == null) {
							return;
						}
						
						int field2ID, field3ID, field3Value;
						int command2;						
						
						// A group change refreshes the contractor spinner with command 4, and a
						// trade change refreshes the subcontractor spinner with command 5.
						// field3ID and field3Value are the group or trade field and its new value,
						// which are passed on to that field's dependants.
						if (senderTag == RESULT_RECEIVER_GROUP_TAG) {
							field2ID = contractorFieldID;
							field3ID = getGroupFieldID();
							field3Value = getGroupID();
							command2 = 4;
						} else {
							field2ID = subContractorFieldID;
							field3ID = getTradeFieldID();
							field3Value = getTradeID();
							command2 = 5;
						}
						
						// Updating the contractor or subcontractor spinner.		
						Bundle bundle1 = new Bundle();
						// SparseIntArray.get returns 0 for an ID that was never stored, so a field
						// whose row has not been built yet is reported at position 0.
						bundle1.putInt("pos", fieldsPosition.get(field2ID));
						bundle1.putInt("id", field2ID);
						bundle1.putInt("ownerPos", fieldsPosition.get(ownerFieldID));	
						resultReceiver.send(command2, bundle1);
						
						// Updating subcontractor spinner.
						if (senderTag == RESULT_RECEIVER_GROUP_TAG) {
							resultData.putInt("ObserverCommand", 1);
							
							updateTrade(resultData);
							
							Bundle bundle2 = new Bundle();
							bundle2.putInt("pos", fieldsPosition.get(subContractorFieldID));
							bundle2.putInt("id", subContractorFieldID);
							bundle2.putInt("ownerPos", fieldsPosition.get(ownerFieldID));
							resultReceiver.send(5, bundle2);							
						}
			
						// Updating the child fields of the group or trade field.
						ArrayList<Integer> c1 = new ArrayList<Integer>();
						// Starts from an empty accumulator and returns the IDs of the fields that
						// depend on the group or trade field.
						ArrayList<Integer> childs = BO_DeficiencyList.getChilds(field3ID, BaseAdapterCaptureNew.this.dependencies, c1, false);
						
						// The same Bundle goes to every child observer. updateChilds overwrites
						// its ThisField entry for each child.
						resultData.putInt("ObserverCommand", 1);
						updateChilds(childs, resultData, field3Value);
					
					}
					// Updating depended field.
					else if (senderTag == RESULT_RECEIVER_LIST_FIELD_TAG) {
						// Filled by onItemSelected for a selection and by addFieldsListFieldItem
						// for a newly added option.
						int field_id    = resultData.getInt("SelectedField");
						int field_value = resultData.getInt("SelectedValue");	

						// Getting the childs.
						ArrayList<Integer> c1 = new ArrayList<Integer>();
						ArrayList<Integer> childs = BO_DeficiencyList.getChilds(field_id, BaseAdapterCaptureNew.this.dependencies, c1, false);
						
						// Updating the observers of the childs.
						resultData.putInt("ObserverCommand", 1);							
						
						updateChilds(childs, resultData, field_value);
						// Scrolling to the drawable field.
						Bundle bundle = new Bundle();
						// drawableFieldPosition is set when the blueprint row is built in edit
						// mode. Command 3 is sent after every plain list-field change, not only
						// for location fields.
						bundle.putInt("pos", drawableFieldPosition);
						resultReceiver.send(3, bundle);
					}
				}
			}			
		};
		
		// Building list of default selected values based on field IDs and corresponding locationHistoryItem's field ID.
		if (browsingHistory != null) {
			// locationHash is keyed by meta field ID. setPredefinedValues and getListField read it
			// to preselect options matching the location being browsed.
			for (LocationHistoryItem locationHistoryItem : browsingHistory) {
				locationHash.put(locationHistoryItem.getMetaFieldID(), locationHistoryItem.getMetaOptionID());
			}
		}
		
		// Updating initial values
		if (isNewRegistration || isCopy) {
			// Setting the predefined values.
			setPredefinedValues();
			
			// Contractor users create deficiencies at level 2, others at level 1.
			int level = deficiencyList.isContractorUser() ? 2 : 1;
			
			// Sets the ID of the deficiency to 0.
			deficiency.clearID();
			
			// Sets the level of the current deficiency.
			deficiency.setCurrentLevel(level);
			
			// Sets the level of the deficiency at the time of definition.
			deficiency.setCreationLevel(level);
			
			// Clears contractor and subcontractor for contractor users.
			if (deficiencyList.isContractorUser()) {
				deficiency.setContractorsGroupID(null);
				deficiency.setSubContractorsGroupID(null);
			}
			
			// New deficiency always has 4 status.
			deficiency.setStatus(4, false);
		}		
	}
	
	/**
	 * Seeds ds.selectedValues for a new or copied registration. Data type 6 copies the field's
	 * value. Data types 5 and 8 take the browsing-history option when the field has no option yet.
	 * System type 15 gets a computed deadline when empty. For example, history entry 12→34 with
	 * field 12 unset stores 34 for field 12.
	 */
	private void setPredefinedValues() {
		
		for (DeficiencyListFieldData dlfd : ds.data) {
			DeficiencyListField f = dlfd.getField();
			switch (f.getDataType()) {
			
			// Boolean fields keep their predefined value.
			case 6:
				ds.selectedValues.set(Integer.valueOf(f.getID()), dlfd.getValue());
				break;
				
			// List and color fields are preselected from the location history.
			case 5:
			case 8:
				// The -1 default makes fields with no history entry fail the check below, as do
				// entries of 0 or less.
				Integer value = locationHash.get(f.getID(), -1);
				if (value.intValue() > 0) {
					DeficiencyListFieldData current = ds.selectedValues.get(f.getID());
					// An option already stored, for example in a copied registration, is not
					// replaced by the history value.
					if (current == null || current.getFieldListID() == null) {
						ds.selectedValues.set(Integer.valueOf(f.getID()), value);
					}
				}
				break;
			}
			
			// Due date field.
			if (f.getSystemType() == 15) {
				// The deadline comes from the list's deadline time and day count. It is stored as
				// epoch milliseconds in text form, the same form getDateField's watcher writes.
				Calendar dueDate = TB_DeficiencyList.getDeadlineCalendar(deficiencyList.getDeadlineTime(), deficiencyList.getDeadlineDays());
				
				DeficiencyListFieldData _dlfd = ds.selectedValues.get(f.getID());					
				// Only an absent or empty value is replaced, so a copied due date is kept.
				if (_dlfd == null || (_dlfd.getValue() == null || _dlfd.getValue().length() == 0)) {
					ds.selectedValues.set(Integer.valueOf(f.getID()), String.valueOf(dueDate.getTime().getTime()));
				}				
			}				
		}		
	}

	/***********************************************
	 ************** UPDATING ************************
	**************************************************/
	/**
	 * Updates the child spinners if a value in a parent spinner was changed.
	 */
	private void updateChilds(ArrayList<Integer> childs, Bundle bundle, int value) {
		
		// Updating each observer from the set of child spinners.
		for (Integer currentChild : childs) {
			
			// Children whose rows are not built yet have no observer and are skipped. Their
			// dependency still records the new master value, which createAddMetaOptionDialog and
			// addFieldsListFieldItem read when an option is added to that child later.
			Observer currentObserver = observers.get(currentChild);
			
			if (currentObserver != null) {
				// The shared Bundle is updated in place before each call, so every observer reads
				// its own field ID under ThisField.
				bundle.putInt("ThisField", currentChild);
				currentObserver.update(null, bundle);
			}
			
			// Setting the masterFieldValueID of the FieldDependency.
			FieldDependency dependency = dependencies.get(currentChild);
			if (dependency != null) {
				dependency.setMasterFieldValueID(value);			
			}				
		}
	}
	
	/**
	 * Notifies the trade field's observer, if its row exists, passing the current trade ID under
	 * ThisField in the caller's Bundle.
	 */
	private void updateTrade(Bundle bundle) {
		Observer o = observers.get(getTradeFieldID());
		if (null != o) {
			bundle.putInt("ThisField", getTradeID());
			o.update(null, bundle);
		}
	}
	
	/**
	 * Intercepts the call to getCount() and returns the actual number of items in the collection.
	 */
	public int getCount() {		
		// One row per field entry, including entries with negative IDs that stand for pictures
		// (-1), the blueprint (-2) and a red notice row (-4).
		return ds.data.size();
	}
	
	/**
	 * Intercepts the call to getItem() and returns the an item from the collection at a given position.
	 */
	public Object getItem(int position) {
		return ds.data.get(position);
	}
	
	/**
	 * Intercepts the call to getItemId() and returns the an item ID from the collection at a given position.
	 */
	public long getItemId(int position) {		
		// The row position is the ID, so IDs do not stay with a field when ds.data changes.
		return position;
	}
	
	/**
	 * Intercepts the call to getView() and returns list item views based on DeficiencyListFieldData (fields) 
	 * and DeficiencyListField (items) from the collection.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		try {			
			// Neither branch reuses convertView. Every call inflates a new row and registers new
			// listeners, and in mode 2 a new observer and position entry as well. Modes other than
			// 1 and 2 log and return null.
			switch (mode) {
			
				// Single registration mode (viewing).
				case 1:					
					return singleDeficiencyView(position, parent);
	
				// Single registration mode (editing).
				case 2:
					return newDeficiencyView(position, convertView, parent);
	
				default:
					Log.v(TAG, "Failed to build view");
					return null;			
			}			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Failed to initialize adapter item");
			return null;
		}
	}

	/* Photolist. */
	
	public View singleDeficiencyView(int position, ViewGroup parent) {
		
		// View mode reads the field's value from ds.data, not from selectedValues, so it shows the
		// stored record.
		DeficiencyListField field = ds.data.get(position).getField();
		String value = ds.data.get(position).getValue();
		int fieldID = field.getID();
		
		// Pictures (-1) and blueprint (-2).
		if (fieldID == -1 || fieldID == -2) {
			
			View convertView = inflater.inflate(R.layout.photolist_single_registration_photo_item, null);
			
			holder = new ViewHolder();
			holder.container      = (LinearLayout)convertView.findViewById(R.id.photolist_single_reg_holder);
			holder.metaFieldName  = (TextView)convertView.findViewById(R.id.photolist_single_reg_metafield_value);
			
			holder.blueprint = (GenericImageView)convertView.findViewById(R.id.blueprint);						
			holder.slider    = (ImageSlider)convertView.findViewById(R.id.image_slider);			
			
			holder.metaFieldName.setVisibility(View.GONE);		
			
			// Setting up a header.
			holder.headerHolder = (LinearLayout)convertView.findViewById(R.id.photolist_single_reg_header_holder);
			holder.headerTitle  = (TextView)holder.headerHolder.findViewById(R.id.header_text);
			holder.headerTitle.setText(field.getName().toUpperCase());
			
			// For the blueprint, the location container comes from the stored deficiency. Each
			// location picture gets a blank placeholder, and its Files_ID is kept in nd.idList.
			if (fieldID == -2) {
				
				int locationContainerID = TB_Deficiency.getLocationContainerID(db, gl_deficiencyID, deficiencyListID);
				
				// Shows the location picture of the blueprint.
				picturesCursor = TB_DeficiencyListLocationPicture.getLocationPicture(db, locationContainerID);
				
				nd.idList 	  = new LinkedList<Integer>();
				ArrayList<Drawable> drawables = new ArrayList<Drawable>();
				
				while (picturesCursor.moveToNext()) {				
					// Left holding the Files_ID of the last cursor row. onBlueprintClick sends it,
					// and an empty cursor keeps whatever value it had before.
					locationPictureFileID = picturesCursor.getInt(picturesCursor.getColumnIndex("Files_ID"));
					
					nd.idList.add(locationPictureFileID);
					drawables.add(context.getResources().getDrawable(R.drawable.thumbnail_large_blank));
				}
				
				picturesCursor.close();
				
				// The photo adapter is not stored. It only fills holder.blueprint through
				// initializeBlueprintViewMode.
				BaseAdapterDeficiencyListPhoto photoAdapter = new BaseAdapterDeficiencyListPhoto(
						context,
						nd.idList,
						drawables,
						db,
						false,
						-2,						
						gl_deficiencyID, 
						deficiencyListID, 
						locationContainerID,
						layoutMode,
						null);
				
				photoAdapter.initializeBlueprintViewMode(holder.blueprint, 0);
				
				// Tapping the row opens the blueprint only while disableForRemoteEdit returns
				// false.
				if (!disableForRemoteEdit()) {
					convertView.setOnClickListener(v -> onBlueprintClick());
				}

				holder.blueprint.setParentView(parentView);
				
				holder.headerHolder.setVisibility(View.VISIBLE);
				
				return convertView;
				
			} else {
				// No blueprint view.
				holder.blueprint.setVisibility(View.GONE);
				
				// Each deficiency file becomes an EXISTING Attachment whose Uri is the record ID
				// as text, together with a thumbnail chosen by file type. A file type outside 0 to
				// 3 adds an attachment but no thumbnail.
				picturesCursor = TB_DeficiencyFile.getDeficiencyFiles(db, gl_deficiencyID, null, true);
				nd.idList = new LinkedList<Integer>();
				ArrayList<Drawable> thumbnails = new ArrayList<Drawable>();
				ArrayList<Attachment> attachments = new ArrayList<>();
				PictureStorageManager manager = PictureStorageManager.getInstance(context);
				
				while (picturesCursor.moveToNext()) {
					Integer id = picturesCursor.getInt(picturesCursor.getColumnIndex("ID"));
					int fileType   = picturesCursor.getInt(picturesCursor.getColumnIndex("FileType"));
					int filesId    = picturesCursor.getInt(picturesCursor.getColumnIndex("Files_ID"));
					String fileExt = picturesCursor.getString(picturesCursor.getColumnIndex("FileExtension"));
					
					nd.idList.add(id);
					attachments.add(new Attachment(
							Uri.parse(String.valueOf(id)),
							Integer.valueOf(fileType),
							Attachment.AttachmentType.EXISTING,
							Attachment.AttachmentState.NONE,
							Integer.valueOf(filesId), 
							fileExt));
					
					switch (fileType) {
					// Picture.
					case 0:
						// Pictures are looked up by record ID and videos by Files_ID, both with
						// size code 7. A missing file starts a background download with no finish
						// callback, so the row is not rebuilt when it ends and shows the
						// placeholder.
						Uri pictureUri = manager.getPictureUri(
								String.valueOf(deficiencyListID), 
								id, 
								7);
						if (!new File(pictureUri.getPath()).exists()) {
							// Not previously downloaded, launch download process.
							manager.downloadPicture(
									String.valueOf(deficiencyListID),
									id.intValue(),
									7,
									context, new Handler(),
									null);
						}
						thumbnails.add(context.getResources().getDrawable(R.drawable.thumbnail_large_blank));
						break;
					
					// Video.
					case 1:
						if (!(new File(PictureStorageManager.getInstance(context).getFullFileName(String.valueOf(deficiencyListID), filesId, 7))).exists()) {
							// Not previously downloaded, launch download process.
							manager.downloadPicture(
									String.valueOf(deficiencyListID),
									filesId,
									7,
									context, new Handler(),
									null);
						}
						thumbnails.add(context.getResources().getDrawable(R.drawable.icon_video_default));
						break;
					// Audio.
					case 2:
						thumbnails.add(context.getResources().getDrawable(R.drawable.icon_audio_default));
						break;
					// Other file.
					case 3:
						thumbnails.add(context.getResources().getDrawable(Storage.getFileIcon(app.iconExtensionDeficiencyListId, fileExt)));
						break;
					}
				}
				
				picturesCursor.close();
				
				// With no thumbnails the container is hidden and its padding removed. Otherwise it
				// gets 10 pixels of padding and the slider and header are shown.
				if (thumbnails.size() > 0) {
					holder.container.setVisibility(View.VISIBLE);
					holder.container.setPadding(10, 10, 10, 10);
					holder.slider.setVisibility(View.VISIBLE);
					holder.headerHolder.setVisibility(View.VISIBLE);
				} else {
					holder.container.setVisibility(View.GONE);
					holder.container.setPadding(0, 0, 0, 0);
				}
				
				holder.slider.add(thumbnails)
					.addResultReceiver(resultReceiver)
					.initialize(db, attachments, true, 7);
				return convertView;
				
			}
		/* DETAILS*/
		} else {
				
			View convertView = inflater.inflate(R.layout.photolist_generic_registration_item, parent, false);
			
			holder = new ViewHolder();
			
			holder.container      = (LinearLayout)convertView.findViewById(R.id.photolist_single_reg_holder);
			holder.metaFieldName  = (TextView)convertView.findViewById(R.id.photolist_single_reg_metafield_value);
			holder.metaValue	  = (TextView)convertView.findViewById(R.id.photolist_single_reg_metaoption_value);
			holder.mapIcon        = (ImageView)convertView.findViewById(R.id.map_icon);			
			
			holder.metaValue.setVisibility(View.VISIBLE);
			holder.metaFieldName.setVisibility(View.GONE);
			
			// Setting up a header.
			holder.headerHolder = (LinearLayout)convertView.findViewById(R.id.photolist_single_reg_header_holder);
			holder.headerTitle  = (TextView)holder.headerHolder.findViewById(R.id.header_text);
			
			// Negative field IDs have no header.
			holder.headerHolder.setVisibility(fieldID < 0 ? View.GONE : View.VISIBLE);			
			holder.headerTitle.setText(field.getName().toUpperCase());
			
			// Showing the status field value.
			if (field.getSystemType() == 0 && field.isSystem()) {
				if (statusLogItem == null) {
					holder.metaValue.setText(value);
				} else {
					if (holder.enchancedReadOnlyStatusItem == null) {						
						ViewGroup readonlyStatusItem = (ViewGroup)convertView.findViewById(R.id.status_item);
						holder.enchancedReadOnlyStatusItem = (ViewGroup)readonlyStatusItem.findViewById(R.id.readonly_item);
						holder.enchancedReadOnlyStatusItem.setVisibility(View.VISIBLE);
						holder.metaValue.setVisibility(View.GONE);
						holder.statusAttachments = (ImageSlider) readonlyStatusItem.findViewById(R.id.statusAttachmentsReadonly);
						
						if (statusLogItem != null) {
							// Value.
							TextView statusValue = (TextView) holder.enchancedReadOnlyStatusItem.findViewById(R.id.statusValue);
							statusValue.setText(value);

							// Comment.
							TextView statusComment = (TextView) holder.enchancedReadOnlyStatusItem.findViewById(R.id.statusComment);
							String comment = statusLogItem.getComment();
							// A null comment hides the comment view; an empty comment is still
							// shown.
							if (comment != null) {
								statusComment.setText(comment);
							} else {
								statusComment.setVisibility(View.GONE);
							}

							// Attachments.
							AttachmentCollection attachments = statusLogItem.getStatusFiles();
							// The attachment slider appears only for a non-empty collection and
							// opens attachments through the caller's resultReceiver.
							if (attachments != null && attachments.size() != 0) {
								holder.statusAttachments.setVisibility(View.VISIBLE);
								holder.statusAttachments.addDefaultStatusDrawables(this.app, deficiencyListID, attachments)
									.addResultReceiver(resultReceiver)
									.initialize(db, attachments, true, 7);
							} else {
								holder.statusAttachments.setVisibility(View.GONE);
							}
						}
					}
				}
			} else if (field.getSystemType() == 23 && field.isSystem()) {
				holder.metaValue.setText(value);
			} else if (fieldID == -4) {
				holder.metaValue.setText(field.getName());
				holder.metaValue.setTextColor(Color.RED);
				holder.metaFieldName.setVisibility(View.GONE);	
				return convertView;
		    } else {
		    	
		    	holder.checkBox = (CheckBox)convertView.findViewById(R.id.new_deficiency_form_checkbox);
		    	
		    	// Geolocation field.
		    	if (field.getSystemType() == 10) {
		    		holder.mapIcon.setVisibility(View.VISIBLE);    		
		    		holder.mapIcon.setOnClickListener(this);
		    		
		    		geolocation = value;
		    	} else {
		    		holder.mapIcon.setVisibility(View.GONE);
		    	}
		    	
		    	// Date fields and every data type without its own case show the stored text
		    	// unchanged.
		    	switch (field.getDataType()) {
		    	
		    		// Date field.
		    		case 3:
		    		default:
		    			holder.metaValue.setText(value);	
		    			break;
		    			
		    		// Boolean field.
		    		case 6:
		    			// Passing false as showCheckBox makes getCheckableField show the stored
		    			// value and undo every tap.
		    			getCheckableField(holder, fieldID, position, true, 1, false);
		    			holder.metaValue.setVisibility(View.GONE);
		    			break;
		    			
		    		// Color field.
		    		case 8:
		    			final String color = ds.data.get(position).getColor();		    			
		    			holder.metaValue.setText(value);
		    			holder.container.setBackgroundColor(Color.WHITE);
		    			
		    			if (color != null && color.length() > 0) {
		    				// Color.parseColor throws IllegalArgumentException for text it cannot
		    				// parse; getView catches it and the row is not returned.
		    				holder.container.setBackgroundColor(Color.parseColor(color));
		    				holder.metaValue.setTextColor(HelperFunc.getContrastTextColor(color));
		    			}
		    			break;
		    		
		    		// QR code field.
		    		case 7:
		    			try {
		    				final String barcodeValue = value;
		    				holder.metaValue.setText(barcodeValue);
		    				// A tap hands the stored barcode text to QRCodeHandler.
		    				holder.container.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									QRCodeHandler.newInstance(context, barcodeValue).handle();
								}
							});
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    				holder.metaValue.setText(value);
		    			}
		    			break;
		    			
		    		// Template link field.
		    		case 9:
		    			try {
							final String templateUrl = String.format(
		    						"https://%1$s?listId=%2$s&regId=%3$s",
									field.getDefaultValue(), // Url
									String.valueOf(deficiencyList.getID()), 
									String.valueOf(deficiency.getID()));
		    				
		    				holder.metaValue.setText(field.getDefaultValue());
		    				
		    				holder.container.setOnClickListener(new View.OnClickListener() {							
								public void onClick(View v) {
									try {
										 Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(templateUrl));
										 context.startActivity(browser);
									} catch (ArrayIndexOutOfBoundsException e) {
										e.printStackTrace();
										Log.e(TAG, "Failed to templateUrl " + templateUrl);		
									}
								}
							});		    				    				
			    		} catch (Exception e) {
		    				e.printStackTrace();
		    				holder.metaValue.setText(value);
		    			}
		    			break;
		    	}
		    }	    
		    
		    return convertView;
		}
	}

		
	public View newDeficiencyView(int position, View convertView, ViewGroup parent) {
		
		DeficiencyListField field = ds.data.get(position).getField();
		Log.i(TAG, "Added data item, pos = " + position + ", " + field.getID() + "/" + field.getName());
		
		// Pictures (-1) and blueprint (-2).
		if (field.getID() == -1 || field.getID() == -2) {
			
			View view = inflater.inflate(R.layout.photolist_single_registration_photo_item, null);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.container      = (LinearLayout)view.findViewById(R.id.photolist_single_reg_holder);
			viewHolder.metaFieldName  = (TextView)view.findViewById(R.id.photolist_single_reg_metafield_value);		
			viewHolder.blueprint = (GenericImageView)view.findViewById(R.id.blueprint);
			
			// No metafield value name view.
			viewHolder.metaFieldName.setVisibility(View.GONE);
			
			// Setting up a header.
			viewHolder.headerHolder = (LinearLayout)view.findViewById(R.id.photolist_single_reg_header_holder);
			viewHolder.headerTitle  = (TextView)viewHolder.headerHolder.findViewById(R.id.header_text);
			
			// The pictures row shows photoCollection's existing attachments. getAttachments
			// decodes each one from storage to build the slider's drawables.
			if (field.getID() == -1) {
				// No blueprint view.
				viewHolder.blueprint.setVisibility(View.GONE);
				
				viewHolder.slider = (ImageSlider)view.findViewById(R.id.image_slider);
				
				// Getting drawables from images stored on the hard drive.
				ArrayList<Drawable> drawables = BaseAdapterCaptureNew.getAttachments(
						context,
						deficiencyListID,
						app.iconExtensionDeficiencyListId,
						photoCollection.getExistingAttachments());
				
				ArrayList<Attachment> attachments = photoCollection.getExistingAttachments();
				
				// The header is filled only when there are attachments; an empty collection
				// collapses the row.
				if (attachments.size() > 0) {
					viewHolder.container.setVisibility(View.VISIBLE);
					viewHolder.container.setPadding(10, 10, 10, 10);
					viewHolder.slider.setVisibility(View.VISIBLE);
					
					viewHolder.headerHolder.setVisibility(View.VISIBLE);
					viewHolder.headerTitle.setText(field.getName().toUpperCase());					
				} else {
					viewHolder.container.setVisibility(View.GONE);
					viewHolder.container.setPadding(0, 0, 0, 0);
				}
				
				viewHolder.slider.add(drawables)
					.addResultReceiver(resultReceiver)
					.initialize(db, attachments, false, 7);					
				return view;
			}
			// Blueprint field.
			else {
					
				viewHolder.noDrawingTextView = (TextView)view.findViewById(R.id.deflist_no_drawing_text);
				
				viewHolder.metaFieldName.setVisibility(View.GONE);
				
				// Blueprint header.
				viewHolder.headerHolder = (LinearLayout)view.findViewById(R.id.photolist_single_reg_header_holder);
				viewHolder.headerTitle  = (TextView)viewHolder.headerHolder.findViewById(R.id.header_text);
				viewHolder.headerHolder.setVisibility(View.VISIBLE);
				viewHolder.headerTitle.setText(field.getName().toUpperCase());
				
				// The blueprint row is clickable only for users who may edit the field and only
				// while remote editing is not blocked.
				if (!isFieldReadonly(field) && !disableForRemoteEdit()) {
					// Adding onClickListener.						
					view.setOnClickListener(v -> onBlueprintClick());
				}
				
				// The row position is remembered for the scroll command sent after list-field
				// changes. locationContainerID is reset to -1 before updateDrawableFieldUI draws
				// into the blueprint view.
				drawableFieldPosition = position;
				locationContainerID = -1;
				updateDrawableFieldUI(viewHolder.blueprint, viewHolder.noDrawingTextView);
				
				return view;
			}
		} else {
			// Every editor widget is looked up for each generic row. The field-type helpers below
			// make the needed one visible, and setFieldEnabled later touches all of them.
			View view = inflater.inflate(R.layout.photolist_generic_registration_item, null);
			
			holder = new ViewHolder();
			
			holder.container      		= (LinearLayout)view.findViewById(R.id.photolist_single_reg_holder);
			holder.metaFieldName  		= (TextView)view.findViewById(R.id.photolist_single_reg_metafield_value);
			holder.metaValue	  		= (TextView)view.findViewById(R.id.photolist_single_reg_metaoption_value);
			holder.spinnerHolder		= (LinearLayout)view.findViewById(R.id.spinner_level_holder);
			holder.spinner		  		= (SpinnerObserver)view.findViewById(R.id.photolist_single_reg_spinner);
			holder.edit			  		= (EditText)view.findViewById(R.id.photolist_single_reg_edit);
			holder.numericEdit	  		= (EditText)view.findViewById(R.id.photolist_single_numeric_reg_edit);
			holder.dateTimeLayout 		= (RelativeLayout)view.findViewById(R.id.photolist_single_reg_date_layout);
			holder.checkBox				= (CheckBox)view.findViewById(R.id.new_deficiency_form_checkbox);
			holder.barcodeLayout		= (RelativeLayout)view.findViewById(R.id.photolist_single_reg_barcode_layout);
			
			// Status enhancements.
			ViewGroup statusContainer = (ViewGroup)view.findViewById(R.id.status_item); 
			holder.enchancedStatusItem = (ViewGroup)statusContainer.findViewById(R.id.statusEnchancedItem); 
			holder.statusComment = (EditText)statusContainer.findViewById(R.id.statusCommentEdit);
			holder.statusAttachments = (ImageSlider)statusContainer.findViewById(R.id.statusAttachmentsEnchanced);
			holder.enchancedStatusItem.setVisibility(View.GONE);
			
			// Setting up a header.
			holder.headerHolder = (LinearLayout)view.findViewById(R.id.photolist_single_reg_header_holder);
			holder.headerTitle  = (TextView)holder.headerHolder.findViewById(R.id.header_text);			
			
			holder.headerHolder.setVisibility(View.VISIBLE);
			holder.headerTitle.setText(field.getName().toUpperCase());
			holder.metaFieldName.setVisibility(View.GONE);
			
			// Recorded for every generic row so listFieldOnChangeListener can send row positions
			// with its refresh commands.
			fieldsPosition.put(field.getID(), position);
			
			// Owner (16), contractor (18) and subcontractor (20) rows show a disabled text box
			// filled by updateGroupFieldsUI. Their field IDs are stored for the listener's refresh
			// commands.
			switch (field.getSystemType()) {
			
				// Owner field.
				case 16:
					ownerFieldID = field.getID();
					holder.edit.setEnabled(false);
					holder.edit.setVisibility(View.VISIBLE);
					
					updateGroupFieldsUI(view, field.getID(), field.getSystemType());
					break;
					
				// Contractor field.
				case 18:
					contractorFieldID = field.getID();
					
					holder.edit.setEnabled(false);
					holder.edit.setVisibility(View.VISIBLE);
					
					updateGroupFieldsUI(view, field.getID(), field.getSystemType());
					break;
					
				// Subcontractor field.
				case 20:					
					subContractorFieldID = field.getID();
					
					holder.edit.setEnabled(false);
					holder.edit.setVisibility(View.VISIBLE);
					
					updateGroupFieldsUI(view, field.getID(), field.getSystemType());
					break;
					
				default:
					switch (field.getDataType()) {
					
						// Setting up a text field.
						case 0:					
							getGenericField(holder, field.getID(), position, 0, holder.edit, null);
							break;
							
						// Setting up a multi-line text field.
						case 1:
							holder.edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
							getGenericField(holder, field.getID(), position, 1, holder.edit, null);
							break;
							
						// Setting up a status or integer field.
						case 2:
							// An integer field that is the system status field gets the status
							// spinner. Every other integer field gets the numeric editor.
							if (field.isSystem() && field.getSystemType() == 0) {
								getStatusField(
										holder, 
										field.getID(), 
										position, 
										field.isSystem(),
										field.getSystemType(),
										field.getDataType());
								break;
							}
							
							holder.numericEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
							getGenericField(holder, field.getID(), position, 2, holder.numericEdit, null);
							break;
							
						// Setting up a date field.
						case 3:
							// The due-date field is passed 23, so getDateField leaves the picker's
							// type as inflated. Other date fields pass 3 and get a date or
							// date-time picker depending on isEnableTime.
							getDateField(
									holder, 
									field, 
									position, 
									field.getSystemType() == 15 ? 23 : 3, 
									holder.dateTimeLayout);			
							break;
							
						// Setting up a decimal number field.
						case 4:
							// Pattern.matches needs the whole text to match: digits with an
							// optional fractional part. Typing "12.5" stores "1" and "12", stores
							// "12" for "12.", then stores "12.5". Empty text is stored; other text
							// that does not match leaves the last matching value stored.
							getGenericField(holder, field.getID(), position, 4, holder.numericEdit, "(?<=^| )\\d+(\\.\\d+)?(?=$| )");			
							break;
							
						// Setting up an option field.
						case 5:
							getListField(
									holder, 
									field.getID(), 
									position, 
									field.isSystem(),
									field.getSystemType(),
									field.getDataType());
							break;
							
						// Setting up a boolean field.
						case 6:
							getCheckableField(
									holder, 
									field.getID(),
									position,
									field.isSystem(),
									field.getSystemType(), 
									true);
							break;
							
						// Setting up a barcode field.
						case 7:
							getBarcodeField(holder, field.getID(), position);					
							break;
							
						// Setting up a color option field.
						case 8:									
							// Registered before getListField builds the spinner, so a selection
							// reported right after setup finds the container.
							colorContainers.put(field.getID(), holder.container);
							getListField(
									holder, 
									field.getID(), 
									position, 
									field.isSystem(),
									field.getSystemType(),
									field.getDataType());
							break;
							
						default:
							break;
					}
					break;
			}
		
			// Plain fields first get their role-based state. Status, owner, group and trade fields
			// keep the state set while they were built.
			boolean isStatusField = field.getSystemType() == 0 && field.isSystem();
			boolean isCoordinatedOrContractorField = TB_DeficiencyListField.isGroupRelatedField(field.getSystemType());
			boolean isSubcontractorField = TB_DeficiencyListField.isTradeRelated(field.getSystemType());
			boolean isOwnerField = field.getSystemType() == 16;
			
			if (!isStatusField && !isOwnerField && !isCoordinatedOrContractorField && !isSubcontractorField) {
				setFieldEnabled(holder, field);
			}
			
			// Advisor can't change field values if level != 1
			if ((deficiencyList.isAdvisorOwner() || deficiencyList.isAdvisorCoordinator()) && !isStatusField && !Integer.valueOf(1).equals(deficiency.getCurrentLevel())) {
				setFieldEnabled(holder, true);
			}
			
			// A contractor user on a level-3 deficiency likewise gets every non-status widget
			// disabled.
			if (deficiencyList.isContractorUser() && !isStatusField && Integer.valueOf(3).equals(deficiency.getCurrentLevel())) {
				setFieldEnabled(holder, true);
			}
			
			return view;
		}
	}
	
	/**
	 * Builds one drawable per attachment for the slider. Pictures are decoded, scaled to 320
	 * pixels wide with the same aspect ratio and oriented by BitmapOrientationDecorator; a 640×480
	 * picture gives scale 0.5 and 320×240. A picture file that does not exist adds nothing, so the
	 * result can be shorter than the input. Any exception stops the loop, and the drawables built
	 * so far are returned.
	 */
	public static ArrayList<Drawable> getAttachments(
			Context context,
			int deficiencyListID, 
			HashMap<String, Integer> iconExtensionDeficiencyListId,
			ArrayList<Attachment> attachments) {
		
		ArrayList<Drawable> drawables = new ArrayList<Drawable>();
		PictureStorageManager manager = null;
		
		// Once a decorated bitmap reuses the decoded one, decoded bitmaps are no longer recycled.
		boolean shouldRecycle = true;
		
		try {
			for (Attachment item : attachments) {
				File image = new File(item.getUri().getPath());
				int fileType = item.getFileType();
				switch (fileType) {
				// Picture.
				case 0:
					if (image.exists()) {
						// Small thumbnail is used.
						if (item.isThumbnail()) {
							// bitmap is not a local variable, so it still holds the previous
							// decode when the next picture file is missing.
							bitmap = BitmapFactory.decodeFile(item.getUri().getPath());							
						} else {
							// Default size.
							bitmap = PictureStorageManager.decodeSampledBitmapFromResource(
									item.getUri().getPath(), 320);
						}
							
						// A failed decode adds the blank placeholder. The break also skips the
						// recycle step for this item.
						if (bitmap == null) {
							drawables.add(context.getResources().getDrawable(R.drawable.thumbnail_large_blank));
							break;
						}
						float drawnWidth = 320;
						float scale = drawnWidth / bitmap.getWidth();
						Bitmap decoratedBitmap = new BitmapOrientationDecorator(context, item.getUri())						
							.getBitmap(
									bitmap, 
									(int) drawnWidth, 
									(int) (bitmap.getHeight() * (double) scale));
						
						// The decorator can return the bitmap it was given. Recycling it then
						// would free the pixels the new BitmapDrawable draws.
						if (decoratedBitmap == bitmap) {
							shouldRecycle = false;
						}
						BitmapDrawable drawable = new BitmapDrawable(context.getResources(), decoratedBitmap);
						drawables.add(drawable);
						
					}
					
					// Recycling the decoded bitmap if present.
					if (bitmap != null && !bitmap.isRecycled() && shouldRecycle) {
						bitmap.recycle();
					}
					break;
					
				// Video.
				case 1:
					File image2 = null;											
					
					if (manager == null) {
						manager = PictureStorageManager.getInstance(context);
					}
					
					// An existing video is found by Files_ID with size code 7. A new one with a
					// non-zero Files_ID uses its Uri path, and one with Files_ID 0 uses a
					// thumbnail file beside it. Any other attachment type leaves image2 null, and
					// the next line then throws and ends the loop.
					switch (item.getType()) {
					case EXISTING:
						image2 = new File(manager.getFullFileName(
								String.valueOf(deficiencyListID), 
								item.getFilesID().intValue(),
								7));						
						break;
					case NEW:
						image2 = Math.abs(item.getFilesID().intValue()) > 0 ? new File(item.getUri().getPath()) : new File(Storage.trimExtension(item.getUri().getPath()) + ".thumb.large.jpg");
						break;					
					}
					
					if (image2.exists()) {						
						int resource = R.drawable.icon_play_video;
						// The play-video icon is combined with the image file. Without an image
						// the generic video icon is used.
						Drawable overlay = manager.overlayPicture(context, image2.getPath(), resource);
						drawables.add(overlay);
					} else {
						drawables.add(context.getResources().getDrawable(R.drawable.icon_video_default));
					}
					break;
				// Audio.
				case 2:
					drawables.add(context.getResources().getDrawable(R.drawable.icon_audio_default));
					break;
				// Other file.
				case 3:
					drawables.add(context.getResources().getDrawable(Storage.getFileIcon(iconExtensionDeficiencyListId ,item.getFileExtension())));
					break;
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return drawables;
	}
		
	/**
	 * Returns true when there is no connection, after showing an error dialog. Callers therefore
	 * stop when it returns true.
	 */
	private boolean checkServerConnection(Context context){
		boolean isConnected = BO_ServerComm.isConnected(context);
		
		if (!isConnected) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.error).setMessage(R.string.file_unavailable);			
			builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {						
					dialog.dismiss();
				}
			});
			
			builder.show();			
		}
		
		return !isConnected;
	}
	
	public void onClick(View v) {
				
		int id = v.getId();
		
		switch (id) {
		
		case R.id.blueprint: onBlueprintClick(); break;
		
		case R.id.map_icon:
			
			// geolocation is set only while view-mode rows are built, so in edit mode the map icon
			// does nothing.
			if (geolocation != null) {
				try {
					// Only ArrayIndexOutOfBoundsException is caught, which covers a value without
					// ";". For example, "55.6;12.5" becomes geo:55.6,12.5?z=4.
					String[] geo = geolocation.split(";");					
					String co1 = geo[0], co2 = geo[1];				
					
					String uri_str = "geo:"+co1+","+co2+"?z=4";
					Uri uri = Uri.parse(uri_str);
					
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(mapIntent);		
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
					Log.e(TAG, "Failed to open map with " + geolocation);
				}
			}
			
			break;
		}	
	}

	private void onBlueprintClick() {
		// Launching TileViewActivity.
		
		Intent myIntent;
		
		Log.i(TAG, "Launching TileViewActivity");
		Log.i(TAG, "deficiencyID = " + gl_deficiencyID);
		Log.i(TAG, "deficiencyListID = " + deficiencyListID);
		
		myIntent = new Intent(context, TileViewActivity.class);
		myIntent.putExtra("user_role", userRole);
		myIntent.putExtra("deficiencyID", gl_deficiencyID);		
		myIntent.putExtra("deficiencyListID", deficiencyListID);
		myIntent.putExtra("title", context.getString(R.string.text_drawing_details_title));
		
		PictureStorageManager manager = PictureStorageManager.getInstance(context);		
		// locationPictureFileID must be set before a tap, otherwise intValue throws. The view-mode
		// blueprint row sets it.
		Integer fileID = locationPictureFileID.intValue();		
		// The container is derived from the location values currently selected, so in edit mode
		// the user's location choices decide which blueprint opens. A null result ends the click
		// without feedback.
		Integer deficiencyListLocationContainerID = TB_DeficiencyListLocationContainerField
			.getLocationContainerID(db, ds.selectedValues, deficiencyListID);
		
		if (deficiencyListLocationContainerID == null) {
			return; 
		}
		
		ArrayList<Integer> locationContainerDeficiencies = TB_Deficiency.getLocationContainerDeficiencies(db,
				deficiencyListLocationContainerID.intValue());		
		// A saved deficiency (ID not 0) is always among the markers even if the container query
		// misses it. A new one with ID 0 is left out.
		if (gl_deficiencyID != 0 && !locationContainerDeficiencies.contains(gl_deficiencyID)) {
			locationContainerDeficiencies.add(gl_deficiencyID);
		}		
		
		ArrayList<DeficiencyListFilter> deficiencyListFilters = app.getActiveDeficiencyListFilters(context, db);
		
		markerCollection = LocationMarkersCollection.getCurrentMarkerCollection(
				context, 
				locationContainerDeficiencies, 
				db, 
				deficiencyListID,
				gl_deficiencyID,
				deficiencyListFilters,
				true);
		
		Integer deficiencyListLocationContainerSectionID = TB_DeficiencyListLocationContainer
			.getDeficiencyListLocationContainerSectionID(db, deficiencyListLocationContainerID);
		
		myIntent.putIntegerArrayListExtra("DeficiencyMarkerDefIDs", 
				locationContainerDeficiencies);
		myIntent.putExtra("locationPictureFilesIDParameter", fileID);		
		myIntent.putExtra("locationSectionIDParameter", deficiencyListLocationContainerSectionID);
		Log.i(TAG, "LOCATION_PICTURE_FILES_ID_PARAM = "  + fileID); 
		Log.i(TAG, "LOCATION_SECTION_ID_PARAM = "  + deficiencyListLocationContainerSectionID); 
			
		File zipFolder;
		
		switch (mode) {
		// Single registration mode (viewing).
		case 1:
			myIntent.putExtra("toolbar_mode", 3);
			
			// The archive folder lives under the storage root, keyed by list ID and Files_ID with
			// a _zip suffix. Only view mode passes its Uri to the activity.
			String zipPath = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" + deficiencyListID + "/" + fileID + "_zip";
			zipFolder = new File(zipPath);
			myIntent.putExtra("photoUri", Uri.fromFile(zipFolder).toString());
			
			if (zipFolder.exists()) {
				context.startActivity(myIntent);				
			} else {
				// Offline with no archive: the error dialog is shown and nothing is launched.
				if (checkServerConnection(context)) return;
				
				// The dialog cannot be cancelled, so it stays until the download callback
				// dismisses it.
				final ProgressDialog progressDialog = new ProgressDialog(context);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(context.getResources().getText(R.string.loading_wait));
				progressDialog.show();
				
				manager.downloadPicture(
						String.valueOf(deficiencyListID),
						fileID.intValue(), 
						9, 
						context, 
						new Handler(),
						new SynchronizeFinishRunnable(){
							public void run() {
								try {
									// The dismiss is guarded and its IllegalArgumentException
									// swallowed, so the activity still starts when the dialog's
									// window is already gone.
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								} catch (IllegalArgumentException e){
									e.printStackTrace();									
								}
								
								context.startActivity(myIntent);
							}
						});
			}				
			break;
			
		// Single registration mode (editing).
		case 2:
			myIntent.putExtra("toolbar_mode", 4);			
			String zipPath2 = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" + deficiencyListID + "/" + fileID + "_zip";			
			zipFolder = new File(zipPath2);
			myIntent.putExtra("activeMarker", (Parcelable) activeCollection);
			
			// Layout mode 2 additionally passes the current status and asks TileViewActivity to
			// keep the existing ID value.
			if (layoutMode == 2) {
				myIntent.putExtra("setExistingIDValue", true);
				myIntent.putExtra("deficiency_status", status);
			}
			
			if (zipFolder.exists()) {
				((Activity)context).startActivityForResult(myIntent, 5);
			} else {
				if (checkServerConnection(context)) return;
				
				final ProgressDialog progressDialog = new ProgressDialog(context);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(context.getResources().getText(R.string.loading_wait));
				progressDialog.show();
				
				manager.downloadPicture(
						String.valueOf(deficiencyListID),
						fileID.intValue(), 
						9, 
						context, 
						new Handler(),
						new SynchronizeFinishRunnable(){
								public void run() {
									try {
										if (progressDialog != null && progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
									} catch (IllegalArgumentException e){
										e.printStackTrace();
									}
									
									((Activity)context).startActivityForResult(myIntent, 5);
								}
							});					
			}				
			break;
		}	
	}
	
	/**
	 * Makes db calls each time a value is selected.
	 */
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		Integer selectedField = -1, selectedValue = -1;
		Bundle bundle = new Bundle();
		
		// Tagging this notification as from a ListField item.
		bundle.putInt("SenderTag", RESULT_RECEIVER_LIST_FIELD_TAG);
		
		// A null item view ends the call before anything is stored or sent.
		if (v == null) return;
	
		boolean shouldNotify = true;
		
		// Set when the selected value equals the stored one.
		boolean unchanged = false;
		
		try {
			TextView metaField   = (TextView)v.findViewById(R.id.photolist_spinner_mf);
			TextView systemField = (TextView)v.findViewById(R.id.deflist_spinner_system);
			TextView systemType  = (TextView)v.findViewById(R.id.deflist_spinner_field_system_type);
			TextView dataType    = (TextView)v.findViewById(R.id.deflist_spinner_field_data_type);
			TextView color  	 = (TextView)v.findViewById(R.id.deflist_spinner_field_color);
			
			String text = metaField.getText().toString();
			
			// Option views carry the key "fieldID_optionID" built by addFieldData. For example,
			// "12_34" gives field 12 and option 34. A key that fails to parse leaves both at -1.
			String[] split = text.split("_");
			
			try {
				selectedField = Integer.valueOf(split[0]);
				selectedValue = Integer.valueOf(split[1]);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			bundle.putString("id", selectedField.toString());
			
			// Checking if the field is system.
			boolean system = Integer.valueOf(systemField.getText().toString()) == 1;
			
			int intSystemType = Integer.valueOf(systemType.getText().toString());
			
			// Status field.
			if (intSystemType == 0) {
				// The status is only kept in memory here. It is written to selectedValues and sent
				// in the notification.
				status = selectedValue;
			}
			// Group field.
			else if (intSystemType == 17) {
				// A new group resets the trade to -2 both in the adapter and in selectedValues,
				// and switches the tag so the listener refreshes the contractor and subcontractor
				// spinners. Reselecting the same group keeps the list-field tag.
				int groupFromAdapter = selectedValue;
				if (!getGroupID().equals(groupFromAdapter)) {					
					setGroupID(groupFromAdapter);
					setTradeID(-2);
					ds.selectedValues.set(selectedField, selectedValue);
					ds.selectedValues.set(getTradeFieldID(), Integer.valueOf(-2));
					bundle.putInt("SenderTag", RESULT_RECEIVER_GROUP_TAG);
				}				
			}
			// Trade field.
			else if (intSystemType == 19) {
				// Without a chosen group (ID 0 or less) only contractor users may set the trade.
				// Otherwise nothing is stored and the notification still goes out with the
				// list-field tag.
				if (this.getGroupID() > 0 || deficiencyList.isContractorUser()) {
					int tradeFromAdapter = selectedValue;
					if (!getTradeID().equals(tradeFromAdapter)) {
						setTradeID(tradeFromAdapter);
						ds.selectedValues.set(selectedField, selectedValue);
						bundle.putInt("SenderTag", RESULT_RECEIVER_TRADE_TAG);
					}
				}
			} else {
				// spinnerValues is filled by getListField; fields without an entry are neither
				// stored nor recolored.
				ArrayList<String> numericValues = ds.spinnerValues.get(selectedField);
				
				// Only fields with accessible values are handled.
				if (numericValues != null) {
					DeficiencyListField field = (DeficiencyListField) new DeficiencyListField(db).get(selectedField);
					
					// Checking if the field is set to "free", meaning the user is able to add options to the field.
					int dataTypeCurrentView    = Integer.valueOf(dataType.getText().toString());
					boolean isFreeField        = !field.isDisableAdd();
					// The last position is the "Add" entry that getListField appends with ID -1.
					// With five texts, position 4 is the last option.
					boolean isLastOption       = position == numericValues.size() - 1 || selectedValue.intValue() == -1;
					boolean isOptionCapturable = !system && isLastOption && dataTypeCurrentView != 8;
					
					// Showing the "Choose Field value" only if the field is "free".
					boolean isContractor = deficiencyList.isContractorUser();
					if (isFreeField && isOptionCapturable && !isContractor) {
					
						// Opening the dialog suppresses the notification. addFieldsListFieldItem
						// sends its own once the option is saved.
						shouldNotify = false;
						// The returned dialog is shown by the caller.
						createAddMetaOptionDialog(selectedField, parent).show();
						
					} else {		
						Integer currentValue = null;
						
						try {
							// A field with no stored value throws NullPointerException here,
							// leaving currentValue null and unchanged false.
							currentValue = ds.selectedValues.get(selectedField).getFieldListID();
							unchanged = selectedValue.equals(currentValue);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							// No value is stored for the field yet.
						}
						
						boolean isLocationField = false;
						// The location lookup only runs when an existing value of a non-system
						// field is replaced by a different one.
						if (currentValue != null && !unchanged && !system) {
							isLocationField = TB_DeficiencyListLocationField.isLocationField(db, deficiencyListID, selectedField.intValue());
						}
						
						// Selecting the empty option of an unset field changes nothing.
						if (currentValue == null && selectedValue.intValue() == -2) {
							return;
						}
						
						ds.selectedValues.set(selectedField, selectedValue);
						
						// Command 1 with a null marker tells the caller to drop the placed marker.
						if (isLocationField) {
							// Resetting the marker since the location changed.
							Bundle markerBundle = new Bundle();
							markerBundle.putParcelable("marker", null);
							resultReceiver.send(1, markerBundle);
						}
					}
					
					// Coloring the container of color fields.
					if (dataTypeCurrentView == 8) {
						colorContainers.get(selectedField).setBackgroundColor(color.getText().length() > 0
								? Color.parseColor(color.getText().toString()) : Color.WHITE);
					}
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		// Sends unless the dialog was opened or the stored option was reselected.
		if (shouldNotify && !unchanged) {
			bundle.putInt("SelectedField", selectedField);
			bundle.putInt("SelectedValue", selectedValue);
			listFieldOnChangeListener.send(Activity.RESULT_OK, bundle);
		}
	}
	
	/**
	 * Creates a create_new_metaoption dialog.
	 */
	private Dialog createAddMetaOptionDialog(final Integer selectedField, View v) {
		// Builds, but does not show, a non-cancellable dialog with a text box for the new option's
		// name. An empty name shows a toast and adds nothing. A name is saved through
		// addFieldsListFieldItem with the dependency's master value, where -2 becomes 0 and no
		// dependency becomes null.
		final InputMethodManager imm = (InputMethodManager)this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		
		// Creating an EditText and adding it to the Views of this builder's Dialog.
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.fragment_edit_text_dialog, null);
		
		capturedOptionNameEdit = (EditText)dialogView.findViewById(R.id.fragment_edit);	
		capturedOptionNameEdit.setText("");
		capturedOptionNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
		
		builder.setCancelable(false);
		
		// Adding a "OK" button to the builder's Dialog.
		builder.setTitle(R.string.photo_reg_spinner_dialog_title).setPositiveButton(R.string.alert_dialog_ok, 
				
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						imm.hideSoftInputFromWindow(capturedOptionNameEdit.getWindowToken(), 0);
						// If there is no String inside the EditText a toast message is shown.
						if (capturedOptionNameEdit.getText().toString().length() == 0) {
							Toast toast = Toast.makeText(context, context.getString(R.string.capture_new_option_name_warning), Toast.LENGTH_SHORT);
							toast.show();
							return;
						}
						
						FieldDependency dependency = dependencies.get(selectedField.intValue());
						Integer mfv;
						if (dependency != null){
							Integer masterFieldValueID = dependency.getMasterFieldValueID();
							mfv = masterFieldValueID.intValue() == -2 ? 0 : masterFieldValueID.intValue();
						} else {
							mfv = null;
						}
						
						addFieldsListFieldItem(selectedField, capturedOptionNameEdit.getText().toString(), mfv);	
					}
				}
				
		// Adding a "Cancel" button to the builder's Dialog.
		).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				((Spinner)v).setSelection(0,true);				
				imm.hideSoftInputFromWindow(capturedOptionNameEdit.getWindowToken(), 0);							
				dialog.cancel();
			}
		});
		
		builder.setView(dialogView);
		AlertDialog dialog = builder.create();
		capturedOptionNameEdit.requestFocus();		
		// The keyboard is forced open before the caller shows the dialog so the name can be typed
		// at once.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			
		return dialog;
		
	}
	
	private void addFieldsListFieldItem(Integer selectedField, String enteredName, Integer capturedMasterValue) {
					
		// Wraps the UUID and option inserts in one transaction. A failed option insert throws
		// SQLException before the success mark, so endTransaction rolls both back.
		db.beginTransaction();
		
		try {					
			
			// Getting the maximum sortNumber and the minimum numeric value of the field's options.
			// The sort number is used for the new item in the DB, the minimum numeric
			// value is used for the new and negative number in the spinner.
			Pair<Integer,Integer> minValues = TB_DeficiencyListFieldList.getMaxSortNumber(db, selectedField);
			int maxSortNumber = minValues.first;
			
			int minNumber = minValues.second;
			
			// New negative number for display purposes.
			int numeric = Math.min(minNumber >= 1 ? -minNumber : minNumber - 1, -3);
			
			// Creating a new UUID for the new meta option record.
			int uuid = TB_UUIDStorage.insert(db);			
			
			// Inserting a new meta option with a negative "numeric" value in the DB.
			long metaOptionID = TB_DeficiencyListFieldList.insert(db, numeric, selectedField,uuid, enteredName, maxSortNumber, 0, capturedMasterValue);
			
			// Recorded so getListField finds this option and preselects it when the row is
			// rebuilt.
			nd.addedItems.put(selectedField, numeric);
			
			// Throwing an exception if the insertion of the new value returns -1.
			if (metaOptionID == -1) throw new SQLException("Failed to addFieldsListFieldItem", "BaseAdapterDeficiencyListSingleDeficiency");

			db.setTransactionSuccessful();
			
			// Setting the ID (negative) of the added option to a dialog value.
			ds.selectedValues.set(selectedField, Integer.valueOf(numeric));				
			
			// Need to update master values if master field exists
			FieldDependency dependency = dependencies.get(selectedField.intValue());
			if (dependency != null && dependency.getMasterFieldID() != null) {
				Integer masterFieldValueID = dependency.getMasterFieldValueID();
				int mfv = masterFieldValueID == null || masterFieldValueID.intValue() == -2 ? 0 : masterFieldValueID;
				// Maps the new option to the current master value so dependency filtering keeps it
				// under that master. For example, with master value 7 the entry is -5→7.
				dependency.getMasterValues().put(numeric, mfv);
			}
			
			// Notifying other SpinnerObservers.
			SpinnerObserver observer = (SpinnerObserver)observers.get(selectedField);			
			if (observer != null) {
				// The spinner gains the option in place, without rebuilding its row.
				observer.addNewOption(selectedField, numeric, enteredName);
			}
			
			Bundle bundle = new Bundle();
			bundle.putInt("SenderTag", RESULT_RECEIVER_LIST_FIELD_TAG);
			bundle.putInt("SelectedField", selectedField);
			bundle.putInt("SelectedValue", Integer.valueOf(numeric));
			// The new option is announced like a selection, so dependent fields are updated and
			// the scroll command is sent.
			listFieldOnChangeListener.send(Activity.RESULT_OK, bundle);
			
		} catch (SQLException e) {			
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		}		

		db.endTransaction();
	}
	
	private void getStatusField(ViewHolder holder, int fieldID, int position, boolean system, int systemTypeInt, int dataTypeInt) {		
		// Stores the status field's ID before building a normal list spinner for it.
		statusFieldID = fieldID;				
		getListField(holder, fieldID, position, system, systemTypeInt, dataTypeInt);
	}
	
	/**
	 * Loads data from the Cursor and adds it to the adapter's array.
	 */
	private void getListField(ViewHolder holder, 
							  Integer fieldId, 
							  int position,
							  boolean isField,
							  int systemType,
							  int dataType) {
		
		// Stays "-1" for non-system fields. For system fields it becomes the system type as text
		// and is given to the spinner adapter.
		String systemTypeString  = "-1";
		DeficiencyListField field = ds.data.get(position).getField();
		
		// Searching the previously added option and the stored selected option.
		boolean lookingForAddedItem = true, lookingForSelectedValue = true;
		int selectedIndex = 0, numeric = 0;
		
		int statusIndex;
		
		holder.spinner.setVisibility(View.VISIBLE);
		
		// Options come from the list's groups for group fields, from trades of the deficiency's
		// contractor group for trade fields, and otherwise from the field's own option table.
		if (TB_DeficiencyListField.isGroupRelatedField(systemType)) {
			fieldListCursor = TB_DeficiencyGroup.getGroupsCursor(db, deficiencyListID);
		} else if (TB_DeficiencyListField.isTradeRelated(systemType)) {
			fieldListCursor = TB_DeficiencyGroup.getTradesCursor(db, deficiencyListID, deficiency.getContractorsGroupID());
		} else {
			fieldListCursor = TB_DeficiencyListFieldList.getFieldsFieldLists(db, String.valueOf(fieldId), null);
		}
		
		// The four lists are kept parallel by addFieldData and handed to the spinner adapter.
		// Index i in each list describes option i.
		nd.idList  	  	= new LinkedList<Integer>();
		nd.metaKeysList = new LinkedList<String>();
		nd.textList     = new ArrayList<String>();
		nd.colorList = new ArrayList<String>();
		
		boolean isStatusField = systemType == 0 && isField;
		boolean isContractorField = systemType == 17;
		boolean isSubcontractorField = systemType == 19;

		// Non-system fields and the group and trade fields start with a blank option whose ID is
		// -2. Other system fields get none.
		boolean addEmptyOption = !isField || (isContractorField || isSubcontractorField);
		boolean isContractorOrSub = isContractorField || isSubcontractorField;
		
		if (addEmptyOption) {
			// Inserting an empty spinner value.
			addFieldData(fieldId, -2, " ", null);				
		} 
		
		boolean freeField = !isContractorOrSub && !deficiencyList.isContractorUser();
		
		// Walking the option table unless the current field is a status field.
		if (fieldListCursor.moveToFirst() && !isStatusField) {
			do {
				Integer currentOptionFieldListID;
				String currentOptionText;
				String currentOptionColor = null;
							
				if (isField) {
					systemTypeString = String.valueOf(systemType);
						
					switch (systemType) {
					
					case 17: {
						currentOptionFieldListID = fieldListCursor.getInt(fieldListCursor.getColumnIndex("ID"));
						currentOptionText   	 = fieldListCursor.getString(fieldListCursor.getColumnIndex("Name"));
						this.setGroupFieldID(fieldId);					
					}
						break;
	
					case 19: {
						currentOptionFieldListID = fieldListCursor.getInt(fieldListCursor.getColumnIndex("ID"));
						currentOptionText   	 = fieldListCursor.getString(fieldListCursor.getColumnIndex("Name"));
						this.setTradeFieldID(fieldId);
					}
						break;
	
					default: {
						currentOptionFieldListID = fieldListCursor.getInt(fieldListCursor.getColumnIndex("ID"));
						currentOptionText   	 = fieldListCursor.getString(fieldListCursor.getColumnIndex("Text"));
						currentOptionColor   	 = fieldListCursor.getString(fieldListCursor.getColumnIndex("Color"));	
					}
						break;
					}
					
					freeField = false;
				} else {
					currentOptionFieldListID = fieldListCursor.getInt(fieldListCursor.getColumnIndex("ID"));
					currentOptionText   	 = fieldListCursor.getString(fieldListCursor.getColumnIndex("Text"));
					currentOptionColor       = fieldListCursor.getString(fieldListCursor.getColumnIndex("Color"));	
				}
				
				// Option ID previously added to this field, if any.
				int numericHolder = nd.addedItems.get(fieldId.intValue(), 0);
				
				try {					
					DeficiencyListFieldData d = ds.selectedValues != null && ds.selectedValues.containsKey(fieldId)
							? ds.selectedValues.get(fieldId) : null;
					
					if (d != null && currentOptionFieldListID != null && lookingForSelectedValue && d.getFieldListID() != null
							&& d.getFieldListID().intValue() == currentOptionFieldListID.intValue()) {
						// numeric counts rows only until the previously added option is found.
						// With no added option it counts every row, so the stored option's index
						// equals its cursor row. For example, the third row gives 2, and the blank
						// option shifts it to 3.
						selectedIndex = numeric;
						lookingForSelectedValue = false;
					}
				}
				
				catch (Exception e) { e.printStackTrace(); }		
				
				// Counting the options until the previously added one is found.
				if (lookingForAddedItem) {
					// If no row matches, lookingForAddedItem stays true and the added-option
					// selection below is skipped.
					if (currentOptionFieldListID.equals(numericHolder)) {
						lookingForAddedItem = false;
					} else {
						numeric++;
					}			
				}
							
				addFieldData(fieldId, currentOptionFieldListID, HelperFunc.asciiToString(currentOptionText), currentOptionColor);		
			} while (fieldListCursor.moveToNext());
		}
				
		fieldListCursor.close();
		
		// If current field is a status field.
		if (isStatusField) {
			this.statusFieldID = fieldId;
			systemTypeString = String.valueOf(systemType);
			
			// Setting status 4 as default value.
			status = status.intValue() == -1 ? 4 : status.intValue();
			ds.selectedValues.set(fieldId, status);
			
			// The offered statuses depend on the current status; statusIndex is where the current
			// one sits in that list.
			statusIndex = TB_DeficiencyListField.statusValueToIndex(status);
			
			// Adding status values from DeficiencyListField.
			List<Integer> statusList = TB_DeficiencyListField.getStatusList(status);
			for (int i=0; i<statusList.size(); i++) {
				addFieldData(fieldId, statusList.get(i),
						context.getString(TB_DeficiencyListField.getStatusText(context, statusList.get(i).intValue())), null);				
			}
			
			freeField = false;
		} else {
			statusIndex = 0;
		}
	
		// The same list object is stored, so the "Add" entry appended below is part of it.
		// onItemSelected relies on this when it treats the last index as "Add".
		ds.spinnerValues.put(fieldId, nd.textList);
		
		// The "Add" option is offered for free option fields of data type 5.
		boolean shouldAllowAdd = freeField & dataType == 5;
		
		// "Add" is offered only when the field allows additions, the field is free and its data
		// type is 5.
		if (!field.isDisableAdd() && shouldAllowAdd) {
			
			String add = context.getResources().getString(R.string.photo_reg_spinner_add_option);
			addFieldData(fieldId, -1, add, null);
		}		
		
		FieldDependency d = dependencies != null ? dependencies.get(fieldId) : null;
		
		BaseAdapterDeficiencyListSpinner _adapter = new BaseAdapterDeficiencyListSpinner(
				db, 
				context,
				android.R.layout.simple_spinner_item, 
				nd.textList,
				nd.colorList,
				fieldId, 
				isField, 
				systemTypeString, 				
				d,
				nd.idList, 
				nd.metaKeysList,
				deficiencyListID,
				dataType);
		
		// Updates the master field if it exists.
		if (d != null) {
			
			// Set on both the given dependency and the adapter's dependency so either one reports
			// the "Add" entry.
			d.setIncludeAddOption(shouldAllowAdd);
			_adapter.getDependency().setIncludeAddOption(shouldAllowAdd);
			
			DeficiencyListFieldData masterFieldData = ds.selectedValues.get(d.getMasterFieldID());
			if (masterFieldData != null) {
				Integer masterFieldDataFieldListId = masterFieldData.getFieldListID();
			
				try {
					DeficiencyListFieldData selectedFieldData = ds.selectedValues.get(fieldId);
					
					// Without a value, or with a value while the master field is empty, the update is skipped unless copying.
					boolean skipUpdate;
					if (selectedFieldData != null) {
						Integer selectedFieldListId = selectedFieldData.getFieldListID();
						// The master's value is not applied when the field already holds a real
						// option (above 0) and the master is blank (-2), or when the field has no
						// value. Copying applies it regardless. A null master option throws inside
						// the try and is only logged.
						skipUpdate = selectedFieldListId != null && selectedFieldListId.intValue() > 0
								&& masterFieldDataFieldListId.intValue() == -2;
					} else {
						skipUpdate = true;
					}
					
					if (!(isCopy ? false : skipUpdate) && masterFieldDataFieldListId != null) {						
						_adapter.updateDelayed(d.getMasterFieldID(), masterFieldDataFieldListId);
					}	
					
				} catch (NumberFormatException e) {
					e.printStackTrace();		
					Log.e(TAG, "Failed to cast " + masterFieldDataFieldListId + " to Integer");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.i(TAG, "Master field data was null");
			}
		}
		// Initializing list spinner.
		observers.put(fieldId, holder.spinner);
		holder.spinner.setPrompt(context.getResources().getString(R.string.photo_reg_spinner_dialog_promt) + " " + field.getName());
		holder.spinner.setTag(fieldId);
		holder.spinner.setAdapter(_adapter);
		holder.spinner.setFocusable(true);
		
		holder.spinner.setOnTouchListener(null);
		
		// The status comment and attachments from the caller appear read-only. The spinner itself
		// is editable only for new or copied registrations or status 4.
		if (isStatusField) {
			if (statusComment != null || statusAttachments != null) {
				
				holder.enchancedStatusItem.setVisibility(View.VISIBLE);
				
				holder.statusComment.setText(statusComment == null ? "" : statusComment);
				holder.statusComment.setVisibility(statusComment == null || statusComment.length() == 0 ? 
						View.GONE : View.VISIBLE);
				holder.statusComment.setEnabled(false);
				
				if (statusAttachments != null) {
					holder.statusAttachments.addDefaultStatusDrawables(this.app, deficiencyListID, statusAttachments)
						.addResultReceiver(resultReceiver)
						.initialize(
							db, 
							statusAttachments,
							true,
							7);					
				}
			}
					
			if (isNewRegistration || isCopy || deficiency.getStatus() == 4) {
				holder.spinner.setFocusable(true);
				holder.spinner.setSelection(statusIndex);
				holder.spinner.setOnItemSelectedListener(this);
			} else {
				holder.spinner.setFocusable(false);
				holder.spinner.setSelection(statusIndex);
				// Otherwise a tap opens DeficiencyStatusChangeActivity with request code 9.
				// Returning true keeps the spinner from opening, and comment and attachments are
				// passed only when the status differs from the stored one.
				holder.spinner.setOnTouchListener(new View.OnTouchListener() {			
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							Bundle bundle = new Bundle();						
							
							bundle.putInt("userRoleParameter", userRole);
							bundle.putInt("deficiencyListIDParameter", deficiencyListID);
							bundle.putInt("deficiencyIDParameter", deficiency.getID());
							bundle.putInt("statusParameter", status);
							bundle.putInt("statusDeficiencyParameter", deficiency.getStatus());
							bundle.putInt("deficiencyGroupValue", getGroupID());
							bundle.putInt("deficiencyTradeValue", getTradeID());
							
							// Only persist data if status has changed
							if (!status.equals(deficiency.getStatus())) {
								bundle.putString("statusCommentParameter", statusComment);
								bundle.putParcelable("statusAttachmentsParameter", statusAttachments);
							}
							
							Intent intent = new Intent(context, DeficiencyStatusChangeActivity.class);
							intent.putExtra("data", bundle);
							((Activity)context).startActivityForResult(intent, 9);							
						}
						
						return true;
					}
				});				
			}
			
			// Status rows stop here, so no history lookup runs and no selection listener is posted
			// for them.
			return;
		} else if (isContractorOrSub) {			
			
			// Contractors are editable for advisors and coordinators with creator permissions.
			if (isContractorField) {
				// Group spinners are editable for advisor users or coordinators with creator
				// permissions; otherwise they are disabled and lose their listener.
				boolean contractorUser = (deficiencyList.isAdvisorUser() || deficiencyList.isCoordinatorUserWithCreatorPermissions(deficiency));
				holder.spinner.setFocusable(contractorUser);
				holder.spinner.setEnabled(contractorUser);
				if (contractorUser == false){
					holder.spinner.setOnItemSelectedListener(null);
				}
			} 
			
			// For contractor users, subcontractors are always editable.
			else if (isSubcontractorField) {
				boolean contractorUser = deficiencyList.isContractorUser();
				holder.spinner.setFocusable(contractorUser);
				holder.spinner.setEnabled(contractorUser);
				if (contractorUser == false){
					holder.spinner.setOnItemSelectedListener(null);
				}
			}
		}
		
		boolean selectionSet = false;
		
		// The added option is chosen first, and a stored value found later overrides it. History
		// is tried only when neither applies.
		if (!lookingForAddedItem) {
			holder.spinner.setFilteredSelection(numeric + 1);
			selectionSet = true;
		}	
		
		if (!lookingForSelectedValue) {
			// The empty option shifts the index by one.
			holder.spinner.setFilteredSelection(addEmptyOption ? selectedIndex + 1 : selectedIndex);
			selectionSet = true;
		}
		
		// Looking for the best fit for selected value in the location history.
		if (!selectionSet) {
			// Finds a field with a history value: this field or its first descendant that has one.
			// A missing own value is then derived from that root through the dependency master
			// values.
			Integer rootFieldID = findLocationRoot(fieldId, null);
			
			if (rootFieldID != null) {
				Integer locationValue = locationHash.get(fieldId);
				
				if (locationValue.intValue() == 0) {					
					locationValue = findFieldValue(fieldId, rootFieldID);
					
					if (locationValue == null){
						locationValue = findRelatedFieldValue(fieldId, rootFieldID, locationHash.get(rootFieldID));
					}
				} 
				
				if (locationValue.intValue() >= 0) {
					// Option IDs map to spinner positions through idList and the adapter's filter.
					// An option missing from the list gives a negative position, and nothing is
					// selected.
					position = nd.idList.indexOf(locationValue);
					position = _adapter.getFilteredPosition(position);
					if (position >= 0) {
						String currentOptionText = nd.textList.get(position);
						ds.selectedValues.set(fieldId, locationValue);
						holder.spinner.setFilteredSelection(currentOptionText);
					}
				}
			}
		}
		
		// Attaching the listener in a posted Runnable defers it until after the selections made
		// above.
		holder.spinner.post(new Runnable() {
			public void run() {
				holder.spinner.setOnItemSelectedListener(BaseAdapterCaptureNew.this);
			}
		});
	}
	
	/**
	 * Appends one option to the four parallel lists. Field 12 with option -2 gets key "12_-2",
	 * which onItemSelected splits on "_" back into 12 and -2.
	 */
	private void addFieldData(Integer fieldID, Integer currentID, String currentText, String currentColor) {
		nd.idList.add(currentID);
		nd.metaKeysList.add(fieldID + "_" + currentID);
		nd.textList.add(currentText);
		nd.colorList.add(currentColor);
	}
	
	/**
	 * Returns the field itself if it has a location history value, otherwise searches its children.
	 */
	private Integer findLocationRoot(Integer fieldID, Integer rootFieldID) {
		// Depth-first search: the first field whose history value is non-zero wins. With no such
		// field the incoming rootFieldID, null at the top call, is returned.
		if (locationHash.get(fieldID) == 0) {
			
			ArrayList<Integer> c1 = new ArrayList<Integer>();
			ArrayList<Integer> childs = BO_DeficiencyList.getChilds(fieldID, dependencies, c1, true);
			
			for (Integer currentChild : childs) {
				rootFieldID = findLocationRoot(currentChild, rootFieldID);
				if (rootFieldID != null) break;
			}
			
			return rootFieldID;
		} else return fieldID;
	}
	
	/**
	 * Looks up the dependency of the root field currentFieldID. When its master is fieldID, the root's
	 * history option is mapped through the master values. For example, if root 20 depends on 10,
	 * history has 20 → 7 and the master values are {7: 3}, then field 10 gets 3. A mapped 0 gives
	 * -1, an unmapped option gives null, and no dependency gives -1. Otherwise the search moves
	 * one master up.
	 */
	private Integer findFieldValue(Integer fieldID, Integer currentFieldID) {
		
		FieldDependency fieldDependency = dependencies.get(currentFieldID);
		
		if (fieldDependency != null) {
			if (fieldDependency.getMasterFieldID().equals(fieldID)) {
				Integer value = locationHash.get(currentFieldID.intValue());				
				Integer masterValue = fieldDependency.getMasterValues().get(value);
				if (masterValue != null) {
					return masterValue.intValue() != 0 ? masterValue.intValue() : -1;
				}
				return null;
			} else {
				return findFieldValue(fieldID, fieldDependency.getMasterFieldID());
			}	
		}
		
		return -1;	
	}
	
	/**
	 * Walks up the master chain from the root, mapping the option through each level's master
	 * values until the master equals fieldID. For example, root 30 with option 9 depends on 20
	 * with {9:4}, and 20 depends on 10 with {4:2}, so field 10 gets 2. No dependency, or no
	 * mapping at the target, gives -1.
	 */
	private int findRelatedFieldValue(Integer fieldID, Integer currentFieldID, Integer metaOptionID) {
		FieldDependency fieldDependency = dependencies.get(currentFieldID);
		
		if (fieldDependency != null) {
			Integer masterFieldID = fieldDependency.getMasterFieldID();
			Integer masterValue = fieldDependency.getMasterValues().get(metaOptionID);
			
			if (masterFieldID.equals(fieldID)) {
				return masterValue != null ? masterValue : -1;
			} else {
				return findRelatedFieldValue(fieldID, fieldDependency.getMasterFieldID(), masterValue);
			}	
		}
		
		return -1;
	}
	
	private void getGenericField(final ViewHolder holder, 
				final Integer fieldID, 
				int position,
				int dataType,
				EditText editText, 
				final String pattern) {
		editText.setVisibility(View.VISIBLE);		
		editText.setEnabled(true);		

		// Displaying saved text value
		try {						
			// The text is set before the watcher is added, so filling the editor does not write
			// the value back.
			editText.setText(ds.selectedValues.get(fieldID) != null ? ds.selectedValues.get(fieldID).getValue() : "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Added to a freshly inflated editor, so each row build gets exactly one watcher.
		editText.addTextChangedListener(new TextWatcher() {
			// the user's changes are saved here
			public void onTextChanged(CharSequence c, int start, int before, int count) {			
				// With a pattern, a trailing dot is dropped and empty or matching text is stored;
				// without a pattern, every change is stored.
				String text = c.toString();
				if (pattern != null && text.endsWith(".")) {
					text = text.substring(0, text.length() - 1);
				}
				if (pattern != null ? text.length() == 0 || Pattern.matches(pattern, text) : true) {
					ds.selectedValues.set(fieldID, text);
				}
			}	
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {/*Do nothing, on purpose.*/}
			
			public void afterTextChanged(Editable e) {}
	    });
	}

	private void getDateField(final ViewHolder holder, final DeficiencyListField field, int position, int dataType, RelativeLayout dateLayout) {
		dateLayout.setVisibility(View.VISIBLE); 

		final DateTimeEdit dateTimeEdit = (DateTimeEdit)dateLayout.findViewById(R.id.photolist_single_reg_date_edit);
		dateTimeEdit.setParentReference(parentView);
		
		// Only data type 3 sets the picker type, to date-time (3) when the field allows time and
		// date only (1) otherwise.
		if (dataType == 3) {
			dateTimeEdit.setType(field.isEnableTime() ?  3 : 1);
		}				
		
		try {	
			DeficiencyListFieldData d = ds.selectedValues.get(field.getID());
			
			if (d != null) {
				// context must be an Activity whose application is DesktopApp; otherwise the cast
				// throws and the catch skips the user's format settings. The format is applied
				// only when a value is stored.
				TB_User user = ((DesktopApp)((Activity)context).getApplication()).getApplicationUser();
				String dateFormat = (String)user.getValue(TB_User.COL_DATEFORMAT);
				Boolean useAmPm = (Boolean)user.getValue(TB_User.COL_USE_AM_PM);
				
				dateTimeEdit.setDateFormat(dateFormat);
				dateTimeEdit.set24HoursSystem(!useAmPm);
				
				if (d != null && d.getValue() != null && d.getValue().length() > 0) {					
						dateTimeEdit.setDate(String.valueOf(d.getValue()));
				} 
			}				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Setting up a "Clear" button
		final Button clearButton = (Button)dateLayout.findViewById(R.id.photolist_single_reg_date_button);		
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dateTimeEdit.clear();				
				ds.selectedValues.remove(String.valueOf(field.getID()));
			}
		});
		
		
		// Handling calendar picks.
		dateTimeEdit.addTextChangedListener(new TextWatcher(){ 
			// Parses the shown text with the picker's format, or the default one, and stores epoch
			// milliseconds as text. Empty or unparsable text stores an empty string.
			public void afterTextChanged(Editable s) {
				String _s = s.toString();
				SimpleDateFormat dateFormat = dateTimeEdit.getDateFormat();
				if (dateFormat == null) {
					dateFormat = DateTimeEdit.getDateFormater();
				}
				
				// Convert to ms
				long ms = 0;
				try {
					ms = _s.length() > 0 ? dateFormat.parse(_s).getTime() : 0;
				} catch (ParseException e) {
					e.printStackTrace();
				}
								
				ds.selectedValues.set(Integer.valueOf(field.getID()), ms > 0 ? String.valueOf(ms) : "");
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {/*Do nothing, on purpose.*/}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {/*Do nothing, on purpose.*/}});
		
		// Read-only fields and blocked remote edits disable both the picker and its Clear button.
		boolean disable = isFieldReadonly(field) || disableForRemoteEdit();
		
			if (disable == true){
				dateTimeEdit.setEnabled(false);
				
				clearButton.setEnabled(false);
			} else {
				dateTimeEdit.setEnabled(true);
				
				clearButton.setEnabled(true);
			}		
	}
	
	private void getCheckableField(final ViewHolder holder, final Integer fieldID, int position, boolean system, int systemType, boolean showCheckBox) {
		
		DeficiencyListField field = ds.data.get(position).getField();
	
		String value = ds.data.get(position).getValue();
		
		holder.metaFieldName.setVisibility(View.GONE);
		
		holder.checkBox.setVisibility(View.VISIBLE);
		
		holder.checkBox.setTextColor(context.getResources().getColor(R.color.generic_title_color));
		holder.checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		
		String defValue = field.getDefaultValue();
		if (defValue == null) {
			defValue = "0";
		}
		
		if (!showCheckBox) { 
			
			// Value evaluation
			if ("0".equalsIgnoreCase(value)) {
				holder.checkBox.setChecked(false);				
			} else if ("1".equalsIgnoreCase(value)) {
				holder.checkBox.setChecked(true);				
			} 						
			
			// Read-only: reverting every change.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// CompoundButton ignores listener calls made from inside its own listener, so
					// this revert is not reverted again.
					holder.checkBox.setChecked(!isChecked);
				}
			});
			
			return;
		} else {
			
			try {
				// Displaying saved boolean value
			    DeficiencyListFieldData fieldData = ds.selectedValues.get(fieldID);
				
				if  (fieldData != null && fieldData.getValue() != null && fieldData.getValue().length() > 0) {
					value = fieldData.getValue();
				}  
			} catch (Exception e) {
				Log.e(TAG, "Failed to parse boolean value from String to Integer");
			}
			
			String value2check = value == null && layoutMode == 1 ? defValue : value;			
				
			if (value2check != null && !value2check.equalsIgnoreCase("0")) {
				if ("1".equalsIgnoreCase(value2check)) {
					holder.checkBox.setChecked(true);
				} 
			} else {
				holder.checkBox.setChecked(false);
			}
			
			try {
				ds.selectedValues.set(fieldID, value2check);
			} catch (NullPointerException e) {
				Log.e(TAG, "Exception at getCheckableField()");
				e.printStackTrace();
			}
		
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {										
					ds.selectedValues.set(fieldID, isChecked ? "1" : "0");		
				}
			});						
		}
	}
	
	private void getBarcodeField(ViewHolder holder, Integer fieldID, int position) {
		
		EditText barcodeEdit = (EditText)holder.barcodeLayout.findViewById(R.id.photolist_single_reg_barcode_edit);
		Button scan 		 = (Button)holder.barcodeLayout.findViewById(R.id.photolist_single_reg_barcode_scan);
		
		holder.barcodeLayout.setVisibility(View.VISIBLE);
		barcodeEdit.setVisibility(View.VISIBLE);
		
		try {			
			// Displaying saved barcode value, or the scanned one.
			DeficiencyListFieldData fieldData = ds.selectedValues.get(fieldID);
			String value = fieldData != null ? fieldData.getValue() : null;
			
			if  (value != null) {
				value = fieldData.getValue(); 						
			} else {
				value = value == null && barcodeFieldsValues.containsKey(fieldID) ? barcodeFieldsValues.get(fieldID).first : value;
			} 
			
			updateBarcodeUI(barcodeEdit, scan, fieldID, value);
									
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private boolean isFieldReadonly(DeficiencyListField field) {
		// Subcontractor users are read-only, and so are contractor users unless the deficiency was
		// created at level 2. A field marked editable for the user's level overrides both; for
		// example, a contractor on a level-1 deficiency may still edit a field editable for level
		// 2.
		boolean readonly = deficiencyList.isSubcontractorUser() ||
				(deficiencyList.isContractorUser() && deficiency.getCreationLevel().intValue() != 2); 
		
		if (deficiencyList.isContractorUser() && field.isEditableForLevel2()) {
			return false;
		}
		
		if (deficiencyList.isSubcontractorUser() && field.isEditableForLevel3()) {
			return false;
		}
		
		if (field.getSystemType() == 0) {
			field.isSystem();
		}
		
		return readonly;
	}
	
	private boolean disableForRemoteEdit() {
		// Advisor owners and coordinators are blocked whenever the current level is not 1,
		// including a null level. Contractor users are blocked at level 3.
		if (this.deficiencyList.isAdvisorOwner() || this.deficiencyList.isAdvisorCoordinator()) {
			if (!Integer.valueOf(1).equals(this.deficiency.getCurrentLevel())) {
				return true;
			}
		}
		
		if (deficiencyList.isContractorUser() && Integer.valueOf(3).equals(this.deficiency.getCurrentLevel())) {
			return true;
		}
		
		return false;
	}
	
	private void setFieldEnabled(ViewHolder holder, DeficiencyListField field) {
		setFieldEnabled(holder, isFieldReadonly(field));
	}
	
	/**
	 * The flag means read-only. All six widgets are set whichever one is visible, so true disables
	 * the whole row.
	 */
	private void setFieldEnabled(ViewHolder holder, boolean readonly) {
		holder.spinner.setEnabled(!readonly);		
		holder.edit.setEnabled(!readonly);
		holder.numericEdit.setEnabled(!readonly);
		holder.dateTimeLayout.setEnabled(!readonly);
		holder.checkBox.setEnabled(!readonly);
		holder.barcodeLayout.setEnabled(!readonly);
	}
	
	public void onNothingSelected(AdapterView<?> parent) { /* Do nothing, on purpose. */ } 
	
	/**
	 * One holder per inflated row. It is never stored on the view, so rows are not reused through
	 * it.
	 */
	static class ViewHolder {
		
		LinearLayout container,
					 headerHolder,
					 spinnerHolder,
					 imageContainer;
		
		GenericImageView blueprint;
		
		ImageView mapIcon;
		
		ImageSlider slider;
		
		ViewGroup enchancedStatusItem;
		ViewGroup enchancedReadOnlyStatusItem;
		
		EditText statusComment;
		
		ImageSlider statusAttachments;
		
		TextView  metaFieldName,
				  metaValue,
				  headerTitle, 
				  noDrawingTextView;
		
		SpinnerObserver spinner;
		
		EditText edit,
				 numericEdit;
		
		RelativeLayout dateTimeLayout,
					   barcodeLayout;
		
		CheckBox checkBox;	
	}
	
	static class DataHolder {
		
		HashMap<String, Pair<Integer, Integer>> spinnerDat = new HashMap<String, Pair<Integer, Integer>>();
		
		/**
		 * Field ID to option texts in spinner order, filled by getListField and read by
		 * onItemSelected to find the last option.
		 */
		HashMap<Integer, ArrayList<String>> spinnerValues = new HashMap<Integer, ArrayList<String>>();
		
		DeficiencyListFieldDataCollection data = new DeficiencyListFieldDataCollection();		
		
		DeficiencyListFieldDataHash selectedValues = new DeficiencyListFieldDataHash();
	}
	
	static class NewValuesHolder {
		
		// Keeps newly added options list.
		SparseIntArray addedItems;
		
		/**
		 * Option IDs, "field_option" keys, texts and colors for the spinner being built, kept at
		 * equal length by addFieldData. Picture rows reuse idList for file IDs.
		 */
		LinkedList<Integer> idList;
		LinkedList<String> metaKeysList;
		ArrayList<String>  textList;
		
		ArrayList<String> colorList;
	}

}
