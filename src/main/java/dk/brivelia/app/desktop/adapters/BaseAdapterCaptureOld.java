/*
 * Builds the rows of a deficiency registration form shown in a ListView, one row per entry of
 * ds.data, either read-only (mode 1) or editable (mode 2), picking the layout and input from the
 * field's ID, system type and data type. Edits and selections go into ds.selectedValues, the
 * shared map from field ID to chosen value that row builders read back whenever a row is rebuilt.
 * List-field picks arrive in onItemSelected, which stores them and sends a bundle to
 * listFieldOnChangeListener; that receiver walks the dependent child fields through the observers
 * registered by getListField and reports to the host through resultReceiver. The constructor has
 * to finish before getView runs, since it loads the deficiency, the list, the location hash and
 * any preset values that the row builders use.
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
import dk.brivelia.app.desktop.database.TB_DeficiencyEnterprise;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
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
import java.util.Observer;
import java.util.regex.Pattern;

/**
 * The same instance serves as the adapter, as the OnItemSelectedListener attached to every
 * list-field spinner (in a posted runnable at the end of getListField), and as the click listener
 * of the map icon.
 */
public class BaseAdapterCaptureOld extends BaseAdapterDeficiencyListSingleDeficiency 
												implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	
	/**
	 * Sender tags placed under "SenderTag" in bundles sent to listFieldOnChangeListener: tag 0
	 * marks an enterprise pick, after which the entrepreneur row is refreshed, and tag 1 an
	 * ordinary list pick, after which the drawing row is refreshed.
	 */
	private static final int RESULT_RECEIVER_ENTERPRISE_TAG = 0;
	private static final int RESULT_RECEIVER_LIST_FIELD_TAG = 1;
	
	private static final String TAG = "BaseAdapterDeficiencyListSingleDeficiency";
	
	/**
	 * Holder of the row most recently built by getView; it is replaced for each row, so it never
	 * refers to more than one row. The -1 branch of newDeficiencyView uses a local holder instead.
	 */
	private ViewHolder holder;
	
	/**
	 * Row containers of data-type 8 fields keyed by field ID, filled while editable rows are
	 * built, so onItemSelected can repaint a row's background with the color of the option just
	 * picked.
	 */
	private HashMap<Integer, LinearLayout> colorContainers = new HashMap<Integer, LinearLayout>();
	
	/**
	 * Field ID of the row with system type 4, set when that row is built in newDeficiencyView. It
	 * stays null until then, and while it is null the enterprise branch of the receiver does not
	 * ask the host to refresh that row.
	 */
	private Integer entrepreneurID;
		
    /**
     * Copies the inputs into inherited state, loads the deficiency and the deficiency list from
     * db, and creates the internal receiver for list changes. Only activity_mode 1 ends with
     * setPredefinedValues, which fills defaults into ds.selectedValues before any row is built.
     */
    public BaseAdapterCaptureOld(DesktopApp app,
										 Context context,
										 SQLiteDatabase database, 
										 ListView parent, 
										 ResultReceiver receiver, 
										 DeficiencyListFieldDataCollection data, 
										 AttachmentCollection pictures,
										 LocationMarkersCollection markerCollection,
										 LocationMarkersCollection activeMarkerCollection,
							     		 LocationHistory contextHistory,					     
							     		 int deficiencyID,
							     		 int deficiencyListID,
							     		 int mode,
							     		 int layoutMode,
							     		 int userRole,
							     		 int activity_mode,			
							     		 SparseIntArray new_values,
										 DeficiencyListStatusLogItem statusLogItemParameter,
										 String statusComment,
										 AttachmentCollection statusAttachments,
										 Integer status,
										 DependencyCollection dependencies) {
				
    	this.app = app;
    	    	
		this.resultReceiver = receiver;
		this.parentView = parent;
		this.mode = mode; 
		this.layoutMode = layoutMode;
		this.browsingHistory = contextHistory;
		this.photoCollection = pictures;
		this.statusLogItem = statusLogItemParameter;
		this.status = status;
		this.statusComment = statusComment;
		this.statusAttachments = statusAttachments;
		this.markerCollection = markerCollection;
		this.activeCollection = activeMarkerCollection;
				
		boolean isNewRegistration = false;
		if(activity_mode == 1) isNewRegistration = true;
		
		// With data given, selectedValues is built from it, so rows start out showing the stored
		// values; with null data neither is touched here.
		if(data != null) {
			this.ds.data = data;
			this.ds.selectedValues = new DeficiencyListFieldDataHash(ds.data);
		}		
				
		// addedItems maps a field ID to the ID of an option added in this session.
		this.nd = new NewValuesHolder();
		// A null new_values gives an empty map, so the lookup in getListField returns its default
		// of 0 for every field.
		this.nd.addedItems = (new_values != null ? new_values : new SparseIntArray());
		
				
		this.context = context;
		this.db = database;
		this.inflater = LayoutInflater.from(context);		
		this.deficiencyListID = deficiencyListID; 
		this.gl_deficiencyID = deficiencyID;		
		// Both entities are read from db at construction, so the database has to be open when the
		// adapter is created.
		this.deficiency = (Deficiency) new Deficiency(db).get(this.gl_deficiencyID);		
		this.deficiencyList = (DeficiencyList) new DeficiencyList(db).get(deficiencyListID);
		this.userRole = userRole;
		this.activityMode = activity_mode;
		this.dependencies = dependencies;
		// observers maps a field ID to the spinner that listens for master-field changes;
		// fieldsPosition maps a field ID to its row position and is filled as editable rows are
		// built.
		this.observers = new SparseArray<>();
		this.fieldsPosition = new SparseIntArray();
		this.barcodeFieldsValues = new HashMap<>();	
		
		// Internal receiver for list changes. onItemSelected and addFieldsListFieldItem send to it
		// with RESULT_OK and a SenderTag; other result codes are ignored.
		this.listFieldOnChangeListener = new ResultReceiver(null) {
			
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
            	
            	if(resultCode == Activity.RESULT_OK) {
            		int sender_tag = resultData.getInt("SenderTag");
            		switch(sender_tag) {
            			case RESULT_RECEIVER_ENTERPRISE_TAG:
            				int selectedField = resultData.getInt("SelectedField");
            				int selected_value = resultData.getInt("SelectedValue");
            				// Collects the fields that depend on the changed field, marks the
            				// bundle with ObserverCommand 1, then pushes the new value to each
            				// child's observer and dependency through updateChilds.
            				ArrayList<Integer> childAccumulator = new ArrayList<Integer>();
            				ArrayList<Integer> children = BO_DeficiencyList.getChilds(selectedField, BaseAdapterCaptureOld.this.dependencies, childAccumulator, false);
            				resultData.putInt("ObserverCommand", 1);
            				updateChilds(children, resultData, selected_value);
            				
            				// Code 2 asks the host to refresh the entrepreneur row at its recorded
            				// position; it is skipped until that row has been built.
            				if(fieldsPosition != null && entrepreneurID != null) {
                				Bundle data = new Bundle();
                				data.putInt("pos", fieldsPosition.get(entrepreneurID));
                				data.putInt("id", entrepreneurID);
                				
                				resultReceiver.send(2, data);
            				}
            			break;
            			case RESULT_RECEIVER_LIST_FIELD_TAG:
            				selectedField = resultData.getInt("SelectedField");
            				selected_value = resultData.getInt("SelectedValue");
            				childAccumulator = new ArrayList<Integer>();
            				children = BO_DeficiencyList.getChilds(selectedField, BaseAdapterCaptureOld.this.dependencies, childAccumulator, false);
            				resultData.putInt("ObserverCommand", 1);
            				updateChilds(children, resultData, selected_value);
            				
            				// Code 3 carries drawableFieldPosition so the host can refresh the
            				// drawing row after any ordinary list change.
            				Bundle data = new Bundle();
            				data.putInt("pos", drawableFieldPosition);
            				
            				resultReceiver.send(3, data);
            			break;
    				}
            	}
            	
            }
        };
		
		// Seeds locationHash from the browsing history with one meta option per meta field, which
		// setPredefinedValues and getListField later use to preselect location options.
		if(this.browsingHistory != null) {
			for(LocationHistoryItem item : this.browsingHistory) {        		
        		this.locationHash.put(item.getMetaFieldID(), item.getMetaOptionID());        		
        	}
    	}
		
		// Runs last because it reads both locationHash and the selectedValues built above.
		if(isNewRegistration) setPredefinedValues();

    }
    
    /**
     * Fills defaults for a new registration: data type 6 takes the row's own value, data types 5
     * and 8 take the browsing-history option unless a list option is already chosen, and system
     * type 15 gets a deadline computed from the list when its value is empty.
     */
    private void setPredefinedValues() {
    	
    	for(DeficiencyListFieldData item : ds.data) {
    		
    		DeficiencyListField field = item.getField();
    		        		
    		int data_type = field.getDataType();
    		
    		switch(data_type) {
    			case 6:
    				ds.selectedValues.set(field.getID(), item.getValue());
    				break;
    			case 5:
    			case 8:
    				
    				// The lookup defaults to -1 when the history has no entry for the field, so
    				// only a positive option ID is applied.
    				Integer locationMetaOptionID = locationHash.get(field.getID(), -1);
    				
        			if(locationMetaOptionID > 0) {
        				
        				DeficiencyListFieldData selectedValue = ds.selectedValues.get(field.getID());
        				
        				Integer selectedFieldListID = null;
        				
        				if(selectedValue != null && selectedValue.getFieldListID() != null) {
        					selectedFieldListID = selectedValue.getFieldListID();
        				}
        				
        				// An already chosen list option wins over the history value.
        				if(selectedFieldListID == null) {
        					ds.selectedValues.set(field.getID(), locationMetaOptionID);
        				}
        			}
    				
    				break;
    		}
    		
    		if(field.getSystemType() == 15) {
				
				// The deadline is stored as epoch milliseconds in string form, the same format the
				// date row's text watcher writes, so getDateField can show it directly.
				Calendar calendar = TB_DeficiencyList.getDeadlineCalendar(deficiencyList.getDeadlineTime(), deficiencyList.getDeadlineDays()); 
				
				DeficiencyListFieldData selectedValue = ds.selectedValues.get(field.getID());
				
				if(selectedValue == null || selectedValue.getValue() == null || selectedValue.getValue().length() == 0) {
					ds.selectedValues.set(field.getID(), String.valueOf(calendar.getTime().getTime()));
				}
    			
    		}
    	}    	
    }
    
    /**
     * For each child field, sends the bundle with ThisField set to that child to its registered
     * observer, then records the master value on the child's dependency. The bundle is reused, so
     * ThisField holds the last child once the loop ends. A child without an observer still has its
     * dependency updated.
     */
    private void updateChilds(ArrayList<Integer> children, Bundle data, int masterFieldValue) {
		
		for(Integer child : children) {
			Observer child_obs = observers.get(child);
			
			if(child_obs != null) {
				data.putInt("ThisField", child);
				child_obs.update(null, data);
			}
			
			FieldDependency dependency = dependencies.get(child);
			
			if(dependency != null) {
				dependency.setMasterFieldValueID(masterFieldValue);
			}
		}
	}
     
	/**
	 * One row per entry of ds.data; positions index straight into that collection, and getItemId
	 * returns the position itself.
	 */
	public int getCount() {
		return this.ds.data.size();
	}

	public Object getItem(int position) {
		return this.ds.data.get(position);
	}

	/**
	 * Picks the row builder by mode: 1 builds a read-only row, 2 an editable one, and any other
	 * mode logs and returns null. Every call inflates a new view. Any exception while building is
	 * logged and null is returned.
	 */
	public View getView(int position, View convert_view, ViewGroup parent) {
		  
	    View view;
            
        try {
        	switch(mode) {
	    		case 1: 
	    			view = singleDeficiencyView(position);
	    		break;
	    		case 2:
	    			view = newDeficiencyView(position, convert_view);
	    		break;
	    		default:
	    			Log.v(TAG, "Failed to build view");
	    			return null;
	    	}
	    
	    	
	    	return view;
	    	
        } catch (Exception e) {
        	e.printStackTrace();
        	
        	Log.e(TAG, "Failed to initialize adapter item");

        	return null;
        }
	    
	}
	   
	/**
	 * Builds a read-only row. Field IDs -1 and -2 use the photo layout: -1 lists the deficiency's
	 * stored files in a slider, -2 shows the location drawing. Every other field uses the generic
	 * layout and shows text, a checkbox, a tappable code, a link or a colored background, chosen
	 * by system type and data type.
	 */
	public View singleDeficiencyView(int position) {
		
		DeficiencyListField field = this.ds.data.get(position).getField();
		String value = this.ds.data.get(position).getValue();
		
		View view;
		
		int field_id = field.getID();
		
		if(field_id == -1 || field_id == -2) {
			view = inflater.inflate(R.layout.photolist_single_registration_photo_item, null);
			
			holder = new ViewHolder();
			holder.container = (LinearLayout) view.findViewById(R.id.photolist_single_reg_holder);
			holder.metaFieldName = (TextView) view.findViewById(R.id.photolist_single_reg_metafield_value);
			holder.blueprint = (GenericImageView) view.findViewById(R.id.blueprint);

			holder.metaFieldName.setVisibility(View.GONE);
			
			holder.headerHolder = (LinearLayout) view.findViewById(R.id.photolist_single_reg_header_holder);
			holder.headerTitle = (TextView) holder.headerHolder.findViewById(R.id.header_text);
			holder.slider = (ImageSlider) view.findViewById(R.id.image_slider);
			
			// Files are read fresh from db on each build, and nd.idList is replaced with their
			// deficiency-file IDs in cursor order.
			if(field_id == -1)  {
							
				holder.blueprint.setVisibility(View.GONE);
				
				picturesCursor = TB_DeficiencyFile.getDeficiencyFiles(db, gl_deficiencyID, null, true);
				nd.idList = new LinkedList<Integer>(); 
				
				ArrayList<Drawable> drawables = new ArrayList<Drawable>();
				ArrayList<Attachment> existingAttachments = new ArrayList<Attachment>();
								
				PictureStorageManager storage = PictureStorageManager.getInstance(context);				
				
				while(picturesCursor.moveToNext()) {
									
					Integer deficiencyFileID = picturesCursor.getInt(picturesCursor.getColumnIndex("ID"));
					Integer fileType = picturesCursor.getInt(picturesCursor.getColumnIndex("FileType"));
					Integer fileID = picturesCursor.getInt(picturesCursor.getColumnIndex("Files_ID"));
					String extension = picturesCursor.getString(picturesCursor.getColumnIndex("FileExtension"));
					
					nd.idList.add(deficiencyFileID);								
					
					// Each existing attachment carries its deficiency-file ID as the Uri text,
					// alongside the file type, Files_ID and extension read from the same cursor
					// row.
					existingAttachments.add(new Attachment(Uri.parse(String.valueOf(deficiencyFileID)), fileType, 
																			Attachment.AttachmentType.EXISTING, 
																			Attachment.AttachmentState.NONE,
																			fileID, 
																			extension));
					
					// Every file adds one drawable at the same index as its attachment. Type 0
					// looks up the local picture by deficiency-file ID and type 1 by Files_ID;
					// when the file is missing a download starts with no completion callback, and
					// a placeholder or default icon is shown. Audio gets its icon, type 3 an icon
					// by extension, and other types add nothing.
					switch(fileType) {
						case 0:
							
							Uri file_uri = storage.getPictureUri(String.valueOf(deficiencyListID), deficiencyFileID, 7);
							
							if(!new File(file_uri.getPath()).exists()) {							
								storage.downloadPicture(String.valueOf(deficiencyListID), deficiencyFileID.intValue(), 7, context, new Handler(), null);
							}
							
							drawables.add(context.getResources().getDrawable(R.drawable.thumbnail_large_blank));
							break;
						case 1:
							
							if(!new File(PictureStorageManager.getInstance(context).getFullFileName(String.valueOf(deficiencyListID), fileID, 7)).exists()) {							
								storage.downloadPicture(String.valueOf(deficiencyListID), fileID.intValue(), 7, context, new Handler(), null);
							}
							
							drawables.add(context.getResources().getDrawable(R.drawable.icon_video_default));							
							break;
						case 2:
							drawables.add(context.getResources().getDrawable(R.drawable.icon_audio_default));
							break;
						case 3:
							int icon_id = Storage.getFileIcon(app.iconExtensionDeficiencyListId, extension);
							drawables.add(context.getResources().getDrawable(icon_id));
							break;
					}										
				}
				
				picturesCursor.close();
				
				// Without any file the whole row is hidden with no padding; the slider and header
				// only become visible when at least one drawable exists.
				if(drawables.size() > 0) {
					holder.container.setVisibility(View.VISIBLE);
					holder.container.setPadding(10, 10, 10, 10);
					holder.slider.setVisibility(View.VISIBLE);
					holder.headerHolder.setVisibility(View.VISIBLE);
				} else {
					holder.container.setVisibility(View.GONE);
					holder.container.setPadding(0, 0, 0, 0);
				}
				
				holder.slider.add(drawables)
										.addResultReceiver(resultReceiver)
										.initialize(db, existingAttachments, true, 7);										
				
				holder.headerTitle.setText(field.getName().toUpperCase());
			
			} else {				
								
				// The drawing shown is the picture of the location container that this deficiency
				// belongs to in the list.
				Integer locationContainerID = TB_Deficiency.getLocationContainerID(db, this.gl_deficiencyID, this.deficiencyListID);						
				picturesCursor = TB_DeficiencyListLocationPicture.getLocationPicture(db, locationContainerID);				
					
				nd.idList = new LinkedList<Integer>();	
				
				
				ArrayList<Drawable> drawables = new ArrayList<Drawable>();
									
				while(picturesCursor.moveToNext()) {
					
					// locationPictureFileID keeps the Files_ID of the last cursor row;
					// onBlueprintClick reads it and returns early while it is null.
					this.locationPictureFileID = picturesCursor.getInt(picturesCursor.getColumnIndex("Files_ID"));
					
					nd.idList.add(locationPictureFileID);
					drawables.add(context.getResources().getDrawable(R.drawable.thumbnail_large_blank));					
				}
				
				picturesCursor.close();
				
				// The photo adapter only serves to draw the blueprint into holder.blueprint; it
				// gets -2, the same value as this row's field ID, and the location container found
				// above.
				BaseAdapterDeficiencyListPhoto photo_adapter = new BaseAdapterDeficiencyListPhoto(context, 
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
				
				photo_adapter.initializeBlueprintViewMode(holder.blueprint, 0);
					
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onBlueprintClick();
					}
				});
				
				holder.blueprint.setParentView(this.parentView);	
				
				holder.headerHolder.setVisibility(View.VISIBLE);
				holder.headerTitle.setText(field.getName().toUpperCase());
			
			}
			
		} else {
		
			view = inflater.inflate(R.layout.photolist_generic_registration_item, null);
			
			holder = new ViewHolder();
			holder.container = (LinearLayout) view.findViewById(R.id.photolist_single_reg_holder);
			holder.metaFieldName = (TextView) view.findViewById(R.id.photolist_single_reg_metafield_value);
			holder.metaValue = (TextView) view.findViewById(R.id.photolist_single_reg_metaoption_value);
			holder.mapIcon = (ImageView) view.findViewById(R.id.map_icon);
			
			holder.metaValue.setVisibility(View.VISIBLE);
			holder.metaFieldName.setVisibility(View.GONE);
			holder.headerHolder = (LinearLayout) view.findViewById(R.id.photolist_single_reg_header_holder);	
			holder.headerTitle = (TextView) holder.headerHolder.findViewById(R.id.header_text);
			// Rows with a negative field ID hide the header.
			holder.headerHolder.setVisibility(field_id < 0 ? View.GONE : View.VISIBLE);
			holder.headerTitle.setText(field.getName().toUpperCase());
			
			// A system status field (system type 0) shows plain text unless a status log item was
			// given; then the read-only status block replaces it, showing the value, the log
			// item's comment and any status files.
			if(field.getSystemType() == 0
					&& field.isSystem()) {	
				if(statusLogItem == null) {		
					holder.metaValue.setText(value);
				}
				else {
					
					if(holder.enchancedReadOnlyStatusItem == null) {
					
						ViewGroup statusContainer = (ViewGroup) view.findViewById(R.id.status_item);
						holder.enchancedReadOnlyStatusItem = (ViewGroup) statusContainer.findViewById(R.id.readonly_item);
						holder.enchancedReadOnlyStatusItem.setVisibility(View.VISIBLE);
					
						holder.metaValue.setVisibility(View.GONE);
						
						holder.statusAttachments = (ImageSlider) statusContainer.findViewById(R.id.statusAttachmentsReadonly);
						
						if(statusLogItem != null) {							
							TextView statusView = (TextView) holder.enchancedReadOnlyStatusItem.findViewById(R.id.statusValue);
							statusView.setText(value);
							
							TextView commentView = (TextView) holder.enchancedReadOnlyStatusItem.findViewById(R.id.statusComment);
							
							String statusComment = statusLogItem.getComment();
							
							// A missing comment hides the comment view instead of showing empty
							// text.
							if(statusComment != null)
								commentView.setText(statusComment);							
							else 
								commentView.setVisibility(View.GONE);							
							
							// Status files appear in their own slider only when the log item has
							// at least one; otherwise that slider is hidden.
							AttachmentCollection existingAttachments = statusLogItem.getStatusFiles();
							
							if(existingAttachments != null && existingAttachments.size() != 0) {
								
								holder.statusAttachments.setVisibility(View.VISIBLE);
								holder.statusAttachments.addDefaultStatusDrawables(app, deficiencyListID, existingAttachments)
														.addResultReceiver(resultReceiver)
														.initialize(db, existingAttachments, true, 7);
							} else holder.statusAttachments.setVisibility(View.GONE);
						}
					}
				}
			
			} else if(field.getSystemType() == 23
					&& field.isSystem()) {					
	
				holder.metaValue.setText(value);
				
			} else if(field_id == -4) {
				
				holder.metaValue.setText(field.getName());
				holder.metaValue.setTextColor(Color.RED);
				holder.metaFieldName.setVisibility(View.GONE);
			
			} else {
				
				holder.checkBox = (CheckBox) view.findViewById(R.id.new_deficiency_form_checkbox);
				
				// System type 10 shows the map icon and keeps the row's value in geolocation for
				// onClick; only the value of the last such row built is kept.
				if(field.getSystemType() == 10) {
				
					holder.mapIcon.setVisibility(View.VISIBLE);
					holder.mapIcon.setOnClickListener(this);
					this.geolocation = value;
				
				} else holder.mapIcon.setVisibility(View.GONE);
				
				switch(field.getDataType()) {
						
					case 3:
						holder.metaValue.setText(value);
						break;
						
					case 6:
						
						// Data type 6 reuses the checkbox builder with isEditable false, so the
						// box shows the row's value and any tap is undone at once.
						getCheckableField(holder, field_id, position, true, 1, false);
						holder.metaValue.setVisibility(View.GONE);						
						break;
					
					case 7:
						
						try {
							
							// Data type 7 shows the raw value, and a tap on the row hands that
							// value to QRCodeHandler.
							holder.metaValue.setText(value);
							holder.container.setOnClickListener(new View.OnClickListener() {								
								
								@Override
								public void onClick(View v) {
									QRCodeHandler.newInstance(context, value).handle();														
								}
							});
							
						} catch(Exception e) {
							e.printStackTrace();
							
							holder.metaValue.setText(value);
						}
						
						break;
					case 8:
						
						// Data type 8 paints the row with the option's color, such as "#FF0000",
						// and picks a contrasting text color; a null or empty color leaves the row
						// white.
						String color = this.ds.data.get(position).getColor();
						
						holder.metaValue.setText(value);
						holder.container.setBackgroundColor(Color.WHITE);
						
						if(color != null && color.length() > 0) {
							holder.container.setBackgroundColor(Color.parseColor(color));
							holder.metaValue.setTextColor(HelperFunc.getContrastTextColor(color));
						}

						break;
						
					case 9:
						
						try {
							
							// Data type 9 builds an https link whose host and path come from the
							// field's default value, with listId and regId query parameters set to
							// the list and registration IDs. The row shows the default value, not
							// the link.
							final String templateUrl = String.format("https://%1$s?listId=%2$s&regId=%3$s", 
									field.getDefaultValue(), 
									String.valueOf(deficiencyList.getID()), 
									String.valueOf(deficiency.getID()));
							
							holder.metaValue.setText(field.getDefaultValue());
							
							holder.container.setOnClickListener(new View.OnClickListener() {								
								
								@Override
								public void onClick(View v) {									
									try {

										// A tap opens the link with ACTION_VIEW.
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(templateUrl)); 
										context.startActivity(i);
										 
										
									} catch(ArrayIndexOutOfBoundsException iobe) {
										iobe.printStackTrace();
										
										Log.e(TAG, "Failed to templateUrl " + templateUrl);
									}
								}
							});
							
						} catch(Exception e) {
							e.printStackTrace();
							
							holder.metaValue.setText(value);
						}
						
						
						break;
						
					default:
						holder.metaValue.setText(value);
						break;
				}
			}		
		}
		
		return view;
	}
	
	/**
	 * Builds an editable row. Field -1 shows photoCollection's existing attachments in an editable
	 * slider, -2 shows the location drawing and records its position, and any other field gets the
	 * generic layout with one input chosen by system type and data type. Each generic row records
	 * its position in fieldsPosition.
	 */
	public View newDeficiencyView(int position, View convert_view) {	
	    
		
		DeficiencyListField field = this.ds.data.get(position).getField();
		
		Log.i(TAG, "Added data item, pos = " + position + ", " + field.getID() + "/" + field.getName());
		
		int fieldID = field.getID();
		
		View view;
		 
	    if(fieldID == -1) {
	    	
	    	view = inflater.inflate(R.layout.photolist_single_registration_photo_item, null);
	    			
			ViewHolder holder = new ViewHolder();
			holder.container = (LinearLayout) view.findViewById(R.id.photolist_single_reg_holder);
			holder.metaFieldName = (TextView) view.findViewById(R.id.photolist_single_reg_metafield_value);
			holder.blueprint = (GenericImageView) view.findViewById(R.id.blueprint);
			holder.blueprint.setVisibility(View.GONE);
			holder.metaFieldName.setVisibility(View.GONE);
			holder.slider = (ImageSlider) view.findViewById(R.id.image_slider);
			
			holder.headerHolder = (LinearLayout) view.findViewById(R.id.photolist_single_reg_header_holder);
			holder.headerTitle = (TextView) holder.headerHolder.findViewById(R.id.header_text);
			
            // The drawables come from getAttachments, given the same list of existing attachments
            // that is passed to the slider below.
            ArrayList<Drawable> existingPictures = getAttachments(context, 
            															deficiencyListID, 
            															app.iconExtensionDeficiencyListId,
            															photoCollection.getExistingAttachments());
            
            ArrayList<Attachment> existingAttachments = photoCollection.getExistingAttachments();
            
            if(existingAttachments.size() > 0) {
            	holder.container.setVisibility(View.VISIBLE);
            	holder.container.setPadding(10, 10, 10, 10);            		
            	holder.slider.setVisibility(View.VISIBLE);
            	holder.headerHolder.setVisibility(View.VISIBLE);
            	holder.headerTitle.setText(field.getName().toUpperCase());
            } else {
            	holder.container.setVisibility(View.GONE);            		
            	holder.container.setPadding(0, 0, 0, 0);
            }
            
            // The third argument to initialize is false here, while both read-only sliders pass
            // true.
            holder.slider.add(existingPictures)
													.addResultReceiver(resultReceiver)
													.initialize(db, existingAttachments, false, 7);
            
            return view;
            
	    } else if(fieldID == -2) {
	    	
	    	// The drawing row has no slider; its header is always shown and a tap on the row opens
	    	// the drawing screen.
	    	view = inflater.inflate(R.layout.photolist_single_registration_photo_item, null);
			
			ViewHolder photo_holder = new ViewHolder();
			photo_holder.container = (LinearLayout) view.findViewById(R.id.photolist_single_reg_holder);
			photo_holder.metaFieldName = (TextView) view.findViewById(R.id.photolist_single_reg_metafield_value);			
			photo_holder.blueprint = (GenericImageView) view.findViewById(R.id.blueprint);
			photo_holder.noDrawingTextView = (TextView) view.findViewById(R.id.deflist_no_drawing_text);			
			photo_holder.metaFieldName.setVisibility(View.GONE);
			
			photo_holder.headerHolder = (LinearLayout) view.findViewById(R.id.photolist_single_reg_header_holder);
			photo_holder.headerTitle = (TextView) photo_holder.headerHolder.findViewById(R.id.header_text);
			
			photo_holder.headerHolder.setVisibility(View.VISIBLE);
			photo_holder.headerTitle.setText(field.getName().toUpperCase());
			
            view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onBlueprintClick();
				}
			});

            // drawableFieldPosition is the position the receiver sends with code 3;
            // locationContainerID is reset to -1 before updateDrawableFieldUI fills the drawing
            // views.
            drawableFieldPosition = position;
            
            locationContainerID = -1;
            
            updateDrawableFieldUI(photo_holder.blueprint, 
					  			  photo_holder.noDrawingTextView);            
            
		} else {
        
	        // Assigns the field holder, unlike the local holders of the two photo branches.
	        holder = new ViewHolder();
			
	        int data_type = field.getDataType();
	        
			view = inflater.inflate(R.layout.photolist_generic_registration_item, null);
			holder.container = (LinearLayout) view.findViewById(R.id.photolist_single_reg_holder);
			holder.metaFieldName = (TextView) view.findViewById(R.id.photolist_single_reg_metafield_value);
			holder.metaValue = (TextView) view.findViewById(R.id.photolist_single_reg_metaoption_value);
			
			holder.spinnerHolder = (LinearLayout) view.findViewById(R.id.spinner_level_holder);
			holder.spinner = (SpinnerObserver) view.findViewById(R.id.photolist_single_reg_spinner);			
			holder.edit = (EditText) view.findViewById(R.id.photolist_single_reg_edit);
			holder.numericEdit = (EditText) view.findViewById(R.id.photolist_single_numeric_reg_edit);
			holder.dateTimeLayout = (RelativeLayout) view.findViewById(R.id.photolist_single_reg_date_layout);
			holder.checkBox = (CheckBox) view.findViewById(R.id.new_deficiency_form_checkbox);
			holder.barcodeLayout = (RelativeLayout) view.findViewById(R.id.photolist_single_reg_barcode_layout);
			
			// The status block starts hidden; getListField shows it only for an editable status
			// field that came with a comment or attachments.
			ViewGroup statusContainer = (ViewGroup) view.findViewById(R.id.status_item);
			holder.enchancedStatusItem = (ViewGroup) statusContainer.findViewById(R.id.statusEnchancedItem);
			holder.statusComment = (EditText) statusContainer.findViewById(R.id.statusCommentEdit);
			holder.statusAttachments = (ImageSlider) statusContainer.findViewById(R.id.statusAttachmentsEnchanced);
			
			holder.enchancedStatusItem.setVisibility(View.GONE);			
			
			holder.headerHolder = (LinearLayout) view.findViewById(R.id.photolist_single_reg_header_holder);
			holder.headerTitle = (TextView) holder.headerHolder.findViewById(R.id.header_text);
			holder.headerHolder.setVisibility(View.VISIBLE);		
			holder.headerTitle.setText(field.getName().toUpperCase());
			
			holder.metaFieldName.setVisibility(View.GONE);
			
			// Recorded for every generic row so the receiver can report positions back to the
			// host.
			this.fieldsPosition.put(field.getID(), position);
			
			// System type 4 shows a disabled text box filled by updateEntrepreneurFieldUI, and its
			// field ID is kept so an enterprise pick can refresh this row.
			if(field.getSystemType() == 4) {
				
				holder.edit.setEnabled(false);
				holder.edit.setVisibility(View.VISIBLE);			
				
				this.updateEntrepreneurFieldUI(view, field.getID());
				this.entrepreneurID = field.getID();

			} else {
			
				switch(data_type) {
					
					// Data types 0 and 1 are free text, 1 allowing several lines; with no pattern,
					// every edit is stored.
					case 0:
						getGenericField(holder, field.getID(), position, 0, holder.edit, null);						
						break;
						
					case 1:
						holder.edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
						getGenericField(holder, field.getID(), position, 1, holder.edit, null);
						break;
						
					// Data type 2 becomes the status spinner for the system status field, and a
					// plain numeric box stored without a pattern otherwise.
					case 2:
						
						if(field.isSystem() && field.getSystemType() == 0) {
							getStatusField(holder, field.getID(), position, field.isSystem(), field.getSystemType(), field.getDataType());
						} else {
							holder.numericEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
							getGenericField(holder, field.getID(), position, 2, holder.numericEdit, null);
						}
						break;
					
					case 3:
						
						// Date fields with system type 15 or time enabled become 23, which
						// getDateField maps to editor type 3; all others stay 3, mapped to editor
						// type 1.
						int dataType = (field.getSystemType() == 15 || field.isEnableTime() ? 23 : 3);
						
						getDateField(holder, field.getID(), position, dataType, holder.dateTimeLayout);
						break;
					
					case 4:
						// The whole text must be digits with an optional decimal part: "12" and
						// "3.5" are stored, "3." stores "3", and an empty box stores "". Other text
						// that does not match leaves the last matching value stored.
						getGenericField(holder, field.getID(), position, 4, holder.numericEdit, "(?<=^| )\\d+(\\.\\d+)?(?=$| )");						
						break;
						
					// Data types 5 and 8 are spinners; type 8 also records its container so
					// onItemSelected can repaint it.
					case 5:
						getListField(holder, field.getID(), position, field.isSystem(), field.getSystemType(), field.getDataType());
						break;
						
					case 6:
						getCheckableField(holder, field.getID(), position, field.isSystem(), field.getSystemType(), true);						
						break;
						
					// Data type 7 shows the barcode box with its scan button.
					case 7:
						
						getBarcodeField(holder, field.getID(), position);
						
						break;						

					case 8:
					
						this.colorContainers.put(field.getID(), holder.container);
						
						getListField(holder, field.getID(), position, field.isSystem(), field.getSystemType(), field.getDataType());
						
						break;		
						
					default:
						break;
				}
			}				
		}
	    
    	return view;		
	}
	
	
	/**
	 * Turns attachments into drawables in list order: pictures are decoded, orientation-corrected
	 * and scaled to 320 px width, videos get a thumbnail with a play overlay or a default icon,
	 * audio and other files get icons. A picture that cannot be decoded gets a blank placeholder;
	 * an exception while decorating returns the drawables built so far. File types other than 0 to
	 * 3 add nothing.
	 */
	public static ArrayList<Drawable> getAttachments(Context context, int deficiencyListID, HashMap<String, Integer> iconsMap, ArrayList<Attachment> items) {
		
		ArrayList<Drawable> pictures = new ArrayList<Drawable>();
		
		// Once a decorated bitmap reuses its source, no later source bitmap is recycled
		boolean release_bitmap = true;
				    	
    	try {
    		
    		for(Attachment item : items) {
    			
    			File file = new File(item.getUri().getPath());
	    		
				int itemType = item.getFileType();
				
				switch(itemType) {
					case 0:
						
						if(file.exists()) {
							
							if(item.isThumbnail()) {
								// Thumbnails are decoded as stored; full pictures are sampled down
								// for a 320 px target first.
								bitmap = BitmapFactory.decodeFile(item.getUri().getPath());
							} else {
								bitmap = PictureStorageManager.decodeSampledBitmapFromResource(item.getUri().getPath(), 320);
							}
							
							if(bitmap == null) {
								pictures.add(context.getResources().getDrawable(R.drawable.thumbnail_large_blank));
								break;
							}
							// Height keeps the aspect ratio at 320 px width: a 1280 x 960 bitmap
							// gives proportion 0.25 and height 240.
							double proportion = 320.0F / (float) bitmap.getWidth();
							int height = (int) (bitmap.getHeight() * proportion);
														
							try {
								Bitmap decorated_bmp = new BitmapOrientationDecorator(context, item.getUri()).getBitmap(bitmap, 320, height);
								
								if(decorated_bmp == bitmap) release_bitmap = false;
								
								pictures.add(new BitmapDrawable(context.getResources(), decorated_bmp));
							} catch (NullPointerException e) {
								e.printStackTrace();
								return pictures;
							} catch (Exception e) {
								e.printStackTrace();
								return pictures;
							}							
						}
						
						// The source bitmap is recycled once its drawable holds a separate
						// decorated copy.
						if(bitmap != null && !bitmap.isRecycled() && release_bitmap) {
							bitmap.recycle();
						}
						
						break;	
	        			
					case 2:
						pictures.add(context.getResources().getDrawable(R.drawable.icon_audio_default));
						break;
						
	        		case 1:
		        		
	        			int icon_id = R.drawable.icon_video_default;
		        		
	        			File thumbnail_file = null;
	        			
	        			// An existing video's thumbnail is looked up in picture storage by
	        			// Files_ID. A new one uses the Uri path itself when its Files_ID is
	        			// nonzero, and otherwise a file named from the trimmed path plus
	        			// ".thumb.large.jpg".
	        			switch(item.getType()) {
	        			
		        			case EXISTING:
		        				thumbnail_file = new File(PictureStorageManager.getInstance(context).getFullFileName(String.valueOf(deficiencyListID), item.getFilesID(), 7));
		        				
		        				break;
		        				
	        				case NEW: 

	        					if(Math.abs(item.getFilesID()) > 0) {//check if the file id items increments or decrements
	        						thumbnail_file = new File(item.getUri().getPath());
	        					} else {
		        					thumbnail_file = new File(Storage.trimExtension(item.getUri().getPath()) + ".thumb.large.jpg");		        				
	        					}
	        					
	        					break;

	        			}
	        			
	        			// Without a thumbnail file the default video icon is used.
	        			if(thumbnail_file.exists()) {
	        				pictures.add(PictureStorageManager.getInstance(context).overlayPicture(context, thumbnail_file.getPath(), R.drawable.icon_play_video));
	        			} else {
	        				pictures.add(context.getResources().getDrawable(icon_id));
	        			}	        							
						break;
	        		
	        		// Other files get the icon that Storage picks from iconsMap for their
	        		// extension.
	        		case 3:
	        			
		        		pictures.add(context.getResources().getDrawable(Storage.getFileIcon(iconsMap, item.getFileExtension())));
	        			
	        			break;
				}
			}
    		
    	} catch (NullPointerException e) {
    		e.printStackTrace();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		
		return pictures;
	}
	
	/**
	 * Returns true after showing an error dialog when there is no connection, and the callers stop
	 * in that case; returns false when connected and shows nothing.
	 */
	private boolean checkServerConnection(Context context) {
		
		if(!BO_ServerComm.isConnected(context)) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setTitle(R.string.error)
					.setMessage(R.string.file_unavailable);
			
			DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			
			builder.setPositiveButton(R.string.alert_dialog_ok, onClick);					
			
			builder.show();
			
			return true;
		}
		
		return false;
	}
		
	/**
	 * The map icon opens a geo URI built from "lat;lon"; "55.6;12.5" becomes "geo:55.6,12.5?z=4".
	 * Text without a ';' only gets logged.
	 */
	public void onClick(View v) {
		
		if(v.getId() == R.id.map_icon) {

			if(geolocation != null) {
				try {
					
					String[] geolocation_arr = geolocation.split(";");
					
					Uri uri = Uri.parse("geo:"+ geolocation_arr[0] +","+ geolocation_arr[1] +"?z=4");
					Intent i = new Intent(Intent.ACTION_VIEW, uri); 
					context.startActivity(i);
					 
					
				} catch(ArrayIndexOutOfBoundsException iobe) {
					iobe.printStackTrace();
					
					Log.e(TAG, "Failed to open map with " + geolocation);
				}
			}
		} else if(v.getId() == R.id.blueprint){
			onBlueprintClick();
		}
	}
	
	/**
	 * Opens the drawing screen for the deficiency's location. It needs the location picture file
	 * ID and a location container matching the current selections, and returns without doing
	 * anything when either is missing. Markers are rebuilt from every deficiency of that container
	 * plus this one, under the active list filters. If the drawing archive is not on disk it is
	 * downloaded first behind a non-cancelable progress dialog, and the screen starts from the
	 * download callback.
	 */
	private void onBlueprintClick() {	

		Log.i(TAG, "Launching TileViewActivity");
		Log.i(TAG, "deficiencyID = " + gl_deficiencyID);
		Log.i(TAG, "deficiencyListID = " + deficiencyListID);
		
		// The intent is built and logged before the early returns, so a missing picture ID only
		// leaves log lines behind.
		final Intent myIntent = new Intent(context, TileViewActivity.class);
		myIntent.putExtra("user_role", this.userRole);
		myIntent.putExtra("deficiencyID", gl_deficiencyID);
		myIntent.putExtra("deficiencyListID", deficiencyListID);
		myIntent.putExtra("title", context.getString(R.string.text_drawing_details_title));
		
		PictureStorageManager storage = PictureStorageManager.getInstance(context);
		
		if(locationPictureFileID == null) return;
		
		Integer locationPictureParam = locationPictureFileID;		
		
		// The container is resolved from the current form selections rather than from the stored
		// deficiency, so changing location fields changes which drawing opens.
		Integer locationContainerID = TB_DeficiencyListLocationContainerField.getLocationContainerID(db, ds.selectedValues, deficiencyListID);
		
		if(locationContainerID == null) return;
									
		ArrayList<Integer> deficiencyArray = TB_Deficiency.getLocationContainerDeficiencies(db, locationContainerID);
		
		// An unsaved deficiency (ID 0) is not added; a saved one is added once when the container
		// query did not already return it.
		if(gl_deficiencyID != 0 && !deficiencyArray.contains(gl_deficiencyID))
			deficiencyArray.add(gl_deficiencyID);				
		
		ArrayList<DeficiencyListFilter> filters = app.getActiveDeficiencyListFilters(context, db);
		// markerCollection is replaced with the freshly built set each time the drawing is opened.
		this.markerCollection = LocationMarkersCollection.getCurrentMarkerCollection(context, 
																					 deficiencyArray, 
																					 db, 
																					 deficiencyListID, 
																					 gl_deficiencyID, 
																					 filters, 
																					 true);				
		Integer locationSectionID = TB_DeficiencyListLocationContainer.getDeficiencyListLocationContainerSectionID(db, locationContainerID);
		
		myIntent.putIntegerArrayListExtra("DeficiencyMarkerDefIDs", deficiencyArray);
		myIntent.putExtra("locationPictureFilesIDParameter", locationPictureParam);
		myIntent.putExtra("locationSectionIDParameter", locationSectionID);				
		
		Log.i(TAG, "LOCATION_PICTURE_FILES_ID_PARAM = " + locationPictureParam);
		Log.i(TAG, "LOCATION_SECTION_ID_PARAM = " + locationSectionID);
		
		// Mode 1 opens the screen with toolbar_mode 3 through startActivity, expecting no result.
		switch(mode) {
		
			case 1:
				
				myIntent.putExtra("toolbar_mode", 3);
				
				// Both modes look for the archive in the app's downloads folder, under the list
				// ID, named by the picture file ID plus "_zip".
				String zipPath = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" + deficiencyListID + "/"+ String.valueOf(locationPictureParam) +"_zip";
				
				File zipFile = new File(zipPath);
				
				myIntent.putExtra("photoUri", Uri.fromFile(zipFile).toString());
				
				if(zipFile.exists()) {					
					context.startActivity(myIntent);
				} else {
					
					// Without a connection the error dialog is shown and nothing opens.
					if(checkServerConnection(context)) return;
					
					final ProgressDialog progressDialog = new ProgressDialog(context);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(context.getResources().getText(R.string.loading_wait));					
					
					progressDialog.show();
										
					// The callback dismisses the dialog, ignoring the IllegalArgumentException
					// thrown when its window is already gone, and then starts the screen.
					storage.downloadPicture(String.valueOf(deficiencyListID), locationPictureParam.intValue(), 9, context, new Handler(), new SynchronizeFinishRunnable() {
						
						public void run() {
							try {
								
								if(progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							} catch(IllegalArgumentException e) {
								e.printStackTrace();
							}
							
							context.startActivity(myIntent);
						}
					});
				}				
			break;
			// Mode 2 uses toolbar_mode 4 and passes the active markers; in layout mode 2 it also
			// sets setExistingIDValue and passes the status.
			case 2:
				
				myIntent.putExtra("toolbar_mode", 4);
								
				zipPath = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" + deficiencyListID + "/"+ String.valueOf(locationPictureParam) +"_zip";
				
				File file = new File(zipPath);	
				
				myIntent.putExtra("activeMarker", (Parcelable) activeCollection);
				
				if(layoutMode == 2) {
					myIntent.putExtra("setExistingIDValue", true);
																		
					myIntent.putExtra("deficiency_status", status);
				}				
								
				// Mode 2 starts the screen for a result with request code 5, both when the archive
				// exists and after a download.
				if(file.exists()) {					
					((Activity) context).startActivityForResult(myIntent, 5);									
				} else {
					
					if(checkServerConnection(context)) return;
					
					final ProgressDialog progressDialog = new ProgressDialog(context);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(context.getResources().getText(R.string.loading_wait));					
					
					progressDialog.show();
					
					storage.downloadPicture(String.valueOf(deficiencyListID), locationPictureParam.intValue(), 9, context, new Handler(), new SynchronizeFinishRunnable() {
						
						public void run() {
							
							try {
								if(progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}						
							} catch(IllegalArgumentException e) {
								e.printStackTrace();
							}
							
							((Activity) context).startActivityForResult(myIntent, 5);
						}
					});
				}
				
			break;
		}
	}
		
	/**
	 * Handles a spinner pick. Hidden text views of the chosen row carry "fieldID_optionID", the
	 * system flag, system type, data type and color. An enterprise pick (system type 3) writes
	 * both the enterprise and entrepreneur fields; any other list pick either opens the add-option
	 * dialog or stores the option. The change is sent to listFieldOnChangeListener, which updates
	 * dependent fields, unless the dialog opened or the value did not change.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
		Integer metaFieldID = -1;
		
		Bundle data = new Bundle();
		data.putInt("SenderTag", RESULT_RECEIVER_LIST_FIELD_TAG);
		
		// Nothing is stored or sent for a null view.
		if(view == null) return;
		
		boolean listener_available = true;
		
		boolean valueIsSame = false;
		
		Integer selected_value = -1;
		
		try {
			
			TextView metaval = (TextView) view.findViewById(R.id.photolist_spinner_mf);
			TextView system = (TextView) view.findViewById(R.id.deflist_spinner_system);
			TextView system_type = (TextView) view.findViewById(R.id.deflist_spinner_field_system_type);
			TextView data_type = (TextView) view.findViewById(R.id.deflist_spinner_field_data_type);
			TextView color_view = (TextView) view.findViewById(R.id.deflist_spinner_field_color);
			
			String meta_field_value = metaval.getText().toString();
			
			// "12_-5" gives field 12 and option -5. When only the first part parses, the field is
			// known and the option stays -1; when nothing parses both stay -1 and handling
			// continues.
			String[] parsed_meta_field_value = meta_field_value.split("_");

			try {
				metaFieldID = Integer.valueOf(parsed_meta_field_value[0]);
				
				selected_value = Integer.valueOf(parsed_meta_field_value[1]);
				
			} catch(IndexOutOfBoundsException iobeq) {
				iobeq.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// The field ID goes into the bundle as text under "id", even when parsing left it at
			// -1.
			data.putString("id", metaFieldID.toString());
			
			// The system flag view holds "1" for system fields; any other number counts as
			// non-system.
			boolean as_system_field = Integer.valueOf(system.getText().toString()) == 1 ? true : false;
			
			//Handle enterprise field
			
			int system_type_value = Integer.valueOf(system_type.getText().toString());
			
			// An enterprise pick only counts when it differs from the current enterprise. The new
			// ID is stored for both the picked field and the entrepreneur field, and the tag
			// switches to the enterprise tag so the receiver also refreshes the entrepreneur row.
			if(system_type_value == 3) {
								
				int new_value = selected_value;

				synchronized(this.enterpriseID) {
					if(this.enterpriseID != new_value) {
						this.enterpriseID = new_value;
						
						
						this.ds.selectedValues.set(metaFieldID, selected_value);
						this.ds.selectedValues.set(this.entrepreneurID, selected_value);
						
						data.putInt("SenderTag", RESULT_RECEIVER_ENTERPRISE_TAG);					
					} else valueIsSame = true;
				}
			} else {
								
				// spinnerValues is filled by getListField; a field without an entry is ignored
				// here.
				ArrayList<String> data_list = ds.spinnerValues.get(metaFieldID);			
				
				if(data_list != null) {
					
					DeficiencyListField field = (DeficiencyListField) new DeficiencyListField(db).get(metaFieldID);
					int data_type_value = Integer.valueOf(data_type.getText().toString());
					
					// The add dialog opens only when the field allows adding, the field is not a
					// system field, and either the last entry (the add entry) or option -1 is
					// picked. For entries [blank, A, B, add], position 3 opens it.
					boolean addNewItem = true;
					
					if(!field.isDisableAdd() && (position == data_list.size()-1 || selected_value == -1)) {
						
						if(as_system_field) {
							addNewItem = false;
						}
					} else {
						addNewItem = false;					
					}
					
					// Data type 8 never opens the dialog; its picks are stored like any other
					// option.
					if(addNewItem && data_type_value != 8) {
						listener_available = false;
						createAddMetaOptionDialog(metaFieldID, parent).show();
					} else {
						
						Integer currentFieldListID = null;
						try {
							currentFieldListID = ds.selectedValues.get(metaFieldID).getFieldListID();
						} catch(NumberFormatException nfe) {
							nfe.printStackTrace();
						} catch(NullPointerException npe) {
							// No value stored for this field yet
						}
						
						boolean optionIsSame;
						
						// A pick equal to the stored option counts as no change, and then nothing
						// is sent to the receiver.
						if(currentFieldListID == null || !selected_value.equals(currentFieldListID)) {
							optionIsSame = false;
						} else {
							optionIsSame = true;
						}
						
						valueIsSame = optionIsSame;
						
						boolean resetMarker = false;
						
						// Changing an already chosen option on a location field of a non-system
						// field clears the marker: code 1 with a null marker goes to the host
						// after the new value is stored.
						if(!optionIsSame && currentFieldListID != null && !as_system_field) {
							if(TB_DeficiencyListLocationField.isLocationField(db, deficiencyListID, metaFieldID)) {
								resetMarker = true;
							}
						}
						
						// Picking the blank entry (-2) while nothing is stored changes nothing and
						// sends nothing.
						if(currentFieldListID == null && selected_value == -2) {
							return;
						}
						
						// Stores the picked option before any marker reset or repaint, so later
						// readers of selectedValues see the new value.
						ds.selectedValues.set(metaFieldID, selected_value);
						
						if(resetMarker) {
							
							Bundle resultData = new Bundle();
							resultData.putParcelable("marker", null);
							
							resultReceiver.send(1, resultData);
						}

						// Data type 8 repaints its recorded container with the option's color, or
						// white when the color text is empty.
						if(data_type_value == 8) {
							LinearLayout color_container = colorContainers.get(metaFieldID);
							
							color_container.setBackgroundColor(color_view.getText().length() > 0 ? Color.parseColor(color_view.getText().toString()) : Color.WHITE);
						}

					}
				} 
			}
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Skipped when the add dialog opened, since addFieldsListFieldItem sends its own notice
		// once an option is added.
		if(listener_available && !valueIsSame) {
			
			data.putInt("SelectedField", metaFieldID);
			data.putInt("SelectedValue", selected_value);					
				
			this.listFieldOnChangeListener.send(Activity.RESULT_OK, data);
		} 					
	}
	
	/**
	 * Builds, without showing, a dialog asking for a new option name; the edit box is kept in
	 * capturedOptionNameEdit so both buttons can read it. The soft keyboard is forced open when
	 * the dialog is created and hidden by either button. Cancel moves the spinner back to its
	 * first entry.
	 */
	private Dialog createAddMetaOptionDialog (final Integer metaFieldID, final View view) {
		
		final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.fragment_edit_text_dialog, null);
		capturedOptionNameEdit = (EditText) dialogLayout.findViewById(R.id.fragment_edit);
		capturedOptionNameEdit.setText("");
		capturedOptionNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
		
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				imm.hideSoftInputFromWindow(capturedOptionNameEdit.getWindowToken(), 0);				
				
				//Check if edit box is empty
				if(capturedOptionNameEdit.getText().toString().length() == 0) {
					// An empty name shows a warning toast and adds nothing; the dialog still
					// closes, as AlertDialog buttons dismiss it.
					Toast.makeText(context, context.getString(R.string.capture_new_option_name_warning), Toast.LENGTH_SHORT).show();
					return;
					
				} else {	
					// The new option's parent is the master field's current value; -2, the blank
					// entry, becomes 0, and a field without a dependency passes null.
					FieldDependency newOptionNameDependency = dependencies.get(metaFieldID);
					Integer optionFieldListID = null;
					
					if(newOptionNameDependency != null) {
						
						optionFieldListID = newOptionNameDependency.getMasterFieldValueID();
						
						if(optionFieldListID == -2) {
							optionFieldListID = 0;
						}
					}
					
					addFieldsListFieldItem(metaFieldID, capturedOptionNameEdit.getText().toString(), optionFieldListID);					
				}
			}
		};
			
		DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {				
				((Spinner) view).setSelection(0, true);				
				imm.hideSoftInputFromWindow(capturedOptionNameEdit.getWindowToken(), 0); 
			    dialog.cancel();
			}
		};
		
		// The dialog cannot be dismissed by tapping outside or back, so one of the two buttons
		// always ends it.
		builder.setCancelable(false);
		builder.setTitle(R.string.photo_reg_spinner_dialog_title)
				.setPositiveButton(R.string.alert_dialog_ok, onClick)
				.setNegativeButton(R.string.alert_dialog_cancel, onCancel);
				
		builder.setView(dialogLayout);
		
		Dialog dialog = builder.create();
		capturedOptionNameEdit.requestFocus();
	    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		
		return dialog;
	}	
	
	/**
	 * Stores a typed option name as a new list entry for a field, selects it and tells dependent
	 * fields. The new option's ID is negative and doubles as its selection value: a
	 * lowest ID of 5 becomes -5, and a lowest ID of -3 becomes -4.
	 */
	private void addFieldsListFieldItem(Integer metaFieldID, String metaOption, Integer metaOptionParent){
		
		// The transaction is committed only when the insert returns a row ID; endTransaction runs
		// after the try in every case, so a failed insert is rolled back.
		db.beginTransaction();
		
		try {
			
			Pair<Integer, Integer> sort_pair = TB_DeficiencyListFieldList.getMaxSortNumber(db, metaFieldID);
			int sortNumber = sort_pair.first;
			int newOptionID = sort_pair.second;
			
			// Positive values are negated and others stepped down by one, so the result is always
			// negative: 0 becomes -1 and is then moved down to -3 by the next step.
			if(newOptionID >= 1) newOptionID = -newOptionID;
			else newOptionID = newOptionID-1;			
			
			// -1 and -2 are the add and blank entries, so a new option starts at -3.
			if(newOptionID > -3) newOptionID = -3;
			
			// A new UUID row is inserted for the option inside the same transaction.
			int uuid = TB_UUIDStorage.insert(db);
			
			long rowID = TB_DeficiencyListFieldList.insert(db, 
																	newOptionID, 
																	metaFieldID.intValue(),
																	uuid,
																	metaOption,
																	sortNumber,
																	0,
																	metaOptionParent);	
			
			// Recorded so getListField can find and select this option when the spinner is
			// rebuilt.
			nd.addedItems.put(metaFieldID, newOptionID);

			if(rowID != -1) {				
				db.setTransactionSuccessful();
			} else {
				throw new SQLException("Failed to addFieldsListFieldItem", TAG);
			}
			
			// Selects the new option right away, using its negative ID as the stored value.
			this.ds.selectedValues.set(metaFieldID, newOptionID);//update hash map
						
			FieldDependency dependency = dependencies.get(metaFieldID);
			
			// Registers the new option under the master's current value so dependency filtering
			// shows it; a null or blank (-2) master value maps to 0.
			if(dependency != null && dependency.getMasterFieldID() != null) {
				
				Integer master_field_value_id = dependency.getMasterFieldValueID();
				
				int master_value = (master_field_value_id == null || master_field_value_id == -2 ? 0 : master_field_value_id);				
				
				dependency.getMasterValues().put(newOptionID, Integer.valueOf(master_value));
			}
	
			// The field's spinner, when already built, gets the option added directly.
			SpinnerObserver observer = (SpinnerObserver) observers.get(metaFieldID);
			
			if(observer != null) {
				observer.addNewOption(metaFieldID, newOptionID, metaOption);
			}
			
			// Sent as if the user had picked the new option, so dependent fields update.
			Bundle data = new Bundle();
			data.putInt("SenderTag", RESULT_RECEIVER_LIST_FIELD_TAG);		
			data.putInt("SelectedField", metaFieldID);
			data.putInt("SelectedValue", newOptionID);
			
			this.listFieldOnChangeListener.send(Activity.RESULT_OK, data);
			
		} catch (SQLException e) {
			
			e.printStackTrace();			
			
			Log.e(TAG, e.getMessage());
		}				
		
		db.endTransaction();		
	}
	
	public long getItemId(int position) {
		return position;
	}

	/**
	 * No action is needed when the selection clears.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	/**
	 * Builds the status spinner through getListField, then, in activity modes 1 and 3, and in mode
	 * 2 for a deficiency without a positive ID, hides it behind a disabled text box showing the
	 * awaiting text.
	 */
	private void getStatusField(ViewHolder holder, int fieldID, int position, boolean isSystem, int systemType, int dataType) {
		
		this.statusFieldID = fieldID;		
		
		getListField(holder, fieldID, position, isSystem, systemType, dataType);
		
		boolean shouldSetDefaultText = false;
		
		switch(activityMode) {
			case 1:
			case 3:
				shouldSetDefaultText = true;
				break;
			case 2:			
				shouldSetDefaultText = gl_deficiencyID <= 0;				
				break;
		}
		
		if(shouldSetDefaultText) {

			String deficiencyListStatusAwaitingText = context.getResources().getString(R.string.deficiencylist_status_awaiting_text);
			
			holder.spinner.setVisibility(View.GONE);
			holder.edit.setVisibility(View.VISIBLE);
			holder.edit.setText(deficiencyListStatusAwaitingText);
			holder.edit.setEnabled(false);
		}
	}
	
	/**
	 * Fills nd with the options of one list field (IDs, "field_option" keys, texts, colors), gives
	 * them to a new spinner adapter and registers the spinner as the field's observer. Options
	 * come from enterprise rows for system types 3 and 4, from fixed status entries for the
	 * editable status field, and from the field's list rows otherwise. The initial selection uses,
	 * in order, an option added this session, the stored option, then an option derived from
	 * browsing history through the dependency chain.
	 */
	private void getListField(final ViewHolder holder, final Integer metaFieldID, final int position, boolean isSystem, int systemType, int dataType) {
				
		final DeficiencyListField field = ds.data.get(position).getField();
		
		holder.spinner.setVisibility(View.VISIBLE);
		
		// System types 3 and 4 read enterprise rows allowed for this list and user role; all other
		// fields read their own list rows.
		boolean isEnterprise = systemType == 3 || systemType == 4;
		
		if(isEnterprise) {			
			fieldListCursor = TB_DeficiencyEnterprise.getEnterpriseValues(db, deficiencyListID, userRole, true);			
		} else{
			fieldListCursor = TB_DeficiencyListFieldList.getFieldsFieldLists(db, String.valueOf(metaFieldID), null);
		}
		
		// nd is scratch state: each call replaces its lists, and spinnerValues keeps a reference
		// to the new textList.
		nd.idList = new LinkedList<Integer>();
		nd.metaKeysList = new LinkedList<String>();		
		nd.textList = new ArrayList<String>();
		nd.colorList = new ArrayList<String>();
		
		// A blank first entry with ID -2 is added unless the field is a system field. The
		// exception is a system enterprise field, which gets it when the user role is not 2.
		boolean isEnterpriseAsMeta = !(isSystem && (!isEnterprise || userRole == 2)); 
		
		if(isEnterpriseAsMeta) addFieldData(metaFieldID, -2, " ", null);
		
		// The editable status field skips the cursor loop and gets fixed status entries instead;
		// only data type 5 may get an add entry.
		boolean status_is_editable = systemType == 0 && isSystem;
		
		boolean canAddListField = dataType == 5;
		
		String systemValueStr = "-1";
		
		int selectedIndex = 0;
		// counter counts cursor rows up to the session-added option and stops growing once that
		// option is found; the stored option's index is taken from it as the rows go by.
		boolean lookingForAddedItem = true;
		boolean lookingForSelectedValue = true;
		int counter = 0;
		
		if(fieldListCursor.moveToFirst() && !status_is_editable) {
			
			do {
								
				Integer itemID;
				String itemText;
				String colorHex = null;
				
				if(isSystem) {
					
					systemValueStr = String.valueOf(systemType);
					canAddListField = false;
					
					// The first enterprise row becomes the current enterprise when none is set
					// (-1), and it is stored as the field's value.
					if(systemType == 3) {
						itemID = fieldListCursor.getInt(fieldListCursor.getColumnIndex("ID"));
						itemText = fieldListCursor.getString(fieldListCursor.getColumnIndex("Enterprise"));
						
						if(this.enterpriseID == -1) {
							this.setEnterpriseID(itemID);
							ds.selectedValues.set(metaFieldID, itemID);
						}
					} else {
						itemID = fieldListCursor.getInt(fieldListCursor.getColumnIndex("ID"));
						itemText = fieldListCursor.getString(fieldListCursor.getColumnIndex("Text"));
						colorHex = fieldListCursor.getString(fieldListCursor.getColumnIndex("Color"));
					}					
										
				} else {
				
					itemID = fieldListCursor.getInt(fieldListCursor.getColumnIndex("ID"));
					itemText = fieldListCursor.getString(fieldListCursor.getColumnIndex("Text"));
					colorHex = fieldListCursor.getString(fieldListCursor.getColumnIndex("Color"));
				}
				
				// This is the ID of an option added in this session for the field, or 0
				// when there is none.
				int addedItemID = nd.addedItems.get(metaFieldID.intValue(), 0);
												
				try {
					
					//Position of the already stored value
					DeficiencyListFieldData selectedItem = null;
					if(ds.selectedValues != null && ds.selectedValues.containsKey(metaFieldID)) {
						selectedItem = ds.selectedValues.get(metaFieldID);
					}
					
					// Records the index of the first row whose ID equals the stored option.
					if(selectedItem != null && itemID != null && lookingForSelectedValue && selectedItem.getFieldListID() != null && selectedItem.getFieldListID().intValue() == itemID.intValue()) {										
													
						lookingForSelectedValue = false;					
						selectedIndex = counter;
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				if(lookingForAddedItem) {
					if(itemID.equals(addedItemID)) {
						lookingForAddedItem = false;
					} else {
						counter++;
					}
				}
				
				// Every cursor row becomes one entry, its text passed through asciiToString.
				addFieldData(metaFieldID, itemID, HelperFunc.asciiToString(itemText), colorHex);
								
			} while(fieldListCursor.moveToNext());			
		}
						
		fieldListCursor.close();
		
		boolean isStatusEdit = false;
		int status_position = 0;
		
		if(status_is_editable) {
			
			this.statusFieldID = metaFieldID;
			
			isStatusEdit = true;
			
			systemValueStr = String.valueOf(systemType);
						
			// A status of -1 means none was passed in, so the deficiency's stored status is used
			// and stored for the field.
			status = (status == -1 ? deficiency.getStatus() : status);
			
			ds.selectedValues.set(metaFieldID, status);
			
			LinkedList<Integer> statusIDs = new LinkedList<Integer>();
			LinkedList<Integer> statusStringIDs =  new LinkedList<Integer>(); 
			
			// For role 2 only some statuses are offered, based on the current one: 0 offers 0; 2
			// offers 0 and 2; 3 offers 3; 1 offers 1 and 0. Any other status leaves the list
			// empty.
			if(this.userRole == 2) {
				
				switch(status) {
					case 0:
						
						statusIDs.add(0);
						statusStringIDs.add(R.string.deficiencylist_status_completed_text);
						
						break;
						
					case 2:
						
						status_position = (this.status == 0 ? 0 : 1);
						
						statusIDs.add(0);
						statusIDs.add(2);
						
						statusStringIDs.add(R.string.deficiencylist_status_completed_text);	
						statusStringIDs.add(R.string.deficiencylist_status_rejected_text);
						
						break;
						
					case 3:
						
						statusIDs.add(3);
						statusStringIDs.add(R.string.deficiencylist_status_approved_text);
						
						break;
						
					case 1:
						
						status_position = (this.status == 1 ? 0 : 1);
						
						statusIDs.add(1);
						statusIDs.add(0);
						
						statusStringIDs.add(R.string.deficiencylist_status_awaiting_text);
						statusStringIDs.add(R.string.deficiencylist_status_completed_text);
						
						break;					
				}
			} else {
				
				// Other roles get all four entries in the order 1, 0, 2, 3. status_position maps 1
				// to 0 and 0 to 1, while 2 and 3 keep their own value, which is also their index.
				status_position = (status == 1 ? 0 : (status == 0 ? 1 : status));				
				
				statusIDs.add(1);
				statusIDs.add(0);
				statusIDs.add(2);
				statusIDs.add(3);
								
				statusStringIDs.add(R.string.deficiencylist_status_awaiting_text);
				statusStringIDs.add(R.string.deficiencylist_status_completed_text);
				statusStringIDs.add(R.string.deficiencylist_status_rejected_text);
				statusStringIDs.add(R.string.deficiencylist_status_approved_text);
			}

			for(int i = 0; i < statusIDs.size(); i++) {
			
				addFieldData(metaFieldID, statusIDs.get(i), context.getResources().getString(statusStringIDs.get(i)), null);
			}
			
			canAddListField = false;
		}
				
		// spinnerValues holds this same list object, so the add entry appended below is included
		// and sits last, as onItemSelected expects.
		ds.spinnerValues.put(metaFieldID, nd.textList);
		
		// Status and system fields have already cleared canAddListField, so only non-system data
		// type 5 fields reach the add entry.
		canAddListField &= dataType == 5;
		
		if(!field.isDisableAdd() && canAddListField) {		
			
			final String addFieldText = context.getResources().getString(R.string.photo_reg_spinner_add_option);
			
			addFieldData(metaFieldID, -1, addFieldText, null);
		}
		
		FieldDependency dependency = null;
		
		if(dependencies != null) {			
			dependency = dependencies.get(metaFieldID);
		}
		
		BaseAdapterDeficiencyListSpinner spinner_adapter = new BaseAdapterDeficiencyListSpinner(db, 
																													context,
																													android.R.layout.simple_spinner_item,
																													nd.textList,
																													nd.colorList,																													
																													metaFieldID,
																													isSystem,
																													systemValueStr, 
																													dependency, 
																													nd.idList, 
																													nd.metaKeysList,
																													this.deficiencyListID,
																													dataType);
		
		// A dependent field is filtered by its master's current option after a delay, unless it
		// already holds a positive option while the master is blank (-2). A field with no stored
		// value is not filtered.
		if(dependency != null) {
			
			DeficiencyListFieldData masterFieldSelectedData = ds.selectedValues.get(dependency.getMasterFieldID());
			
			if(masterFieldSelectedData != null) {

				Integer value_id = masterFieldSelectedData.getFieldListID();
				Integer selectedFieldListId = null;
				
				try {
										
					DeficiencyListFieldData selectedFieldData = ds.selectedValues.get(metaFieldID);
					
					boolean shouldUpdate = false;
					
					if(selectedFieldData != null) {
						selectedFieldListId = selectedFieldData.getFieldListID();
						
						shouldUpdate = !(selectedFieldListId != null && selectedFieldListId > 0 && value_id == -2);
					}
					
					if(shouldUpdate && value_id != null) {
											
						spinner_adapter.updateDelayed(dependency.getMasterFieldID(), value_id);
					}
					
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
					
					Log.e(TAG, "Failed to cast " + value_id + " to Integer");				
				} catch(Exception e) {
					e.printStackTrace();
				}				
			} else {
				Log.i(TAG, "Master field data was null");
			}
		}			
		
		// From here on the receiver can reach this spinner through observers when its master
		// changes.
		this.observers.put(metaFieldID, holder.spinner);
		
		holder.spinner.setPrompt(context.getResources().getString(R.string.photo_reg_spinner_dialog_promt) + " " + field.getName());
		holder.spinner.setTag(metaFieldID);
		holder.spinner.setAdapter(spinner_adapter);
		holder.spinner.setFocusable(true);
		holder.spinner.setOnTouchListener(null);		
		
		// The status spinner cannot be changed in place: it is not focusable, shows
		// status_position, and each touch ending in ACTION_UP opens the status change screen with
		// request code 9. The listener returns true, consuming every touch so the dropdown does
		// not open.
		if(isStatusEdit) {
			
			// The comment and attachment block appears when either was given; the comment box is
			// read-only and hidden when the comment is empty.
			if(statusComment != null || statusAttachments != null) {
				holder.enchancedStatusItem.setVisibility(View.VISIBLE);	
				
				holder.statusComment.setText(statusComment == null ? "" : statusComment);
				holder.statusComment.setVisibility(statusComment != null && statusComment.length() != 0 ? View.VISIBLE : View.GONE);
				holder.statusComment.setEnabled(false);
				
				if(statusAttachments != null) {
					holder.statusAttachments.addDefaultStatusDrawables(app, deficiencyListID, statusAttachments)
														.addResultReceiver(resultReceiver)
														.initialize(db, statusAttachments, true, 7);
				}
			}
			holder.spinner.setFocusable(false);
			holder.spinner.setSelection(status_position);
			
			holder.spinner.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					
					if(event.getAction() == MotionEvent.ACTION_UP) {
						
						Bundle params = new Bundle();
						params.putInt("userRoleParameter", userRole);
						params.putInt("deficiencyListIDParameter", deficiencyListID);
						params.putInt("deficiencyIDParameter", deficiency.getID());
						params.putInt("statusParameter", status);
						params.putInt("statusDeficiencyParameter", deficiency.getStatus());
						
						// The pending comment and attachments are passed only when the chosen
						// status differs from the deficiency's stored one.
						if(!status.equals(deficiency.getStatus())) {						
							params.putString("statusCommentParameter", statusComment);
							params.putParcelable("statusAttachmentsParameter", statusAttachments);
						}
						
						Intent intent = new Intent(context, DeficiencyStatusChangeActivity.class);
						intent.putExtra("data", params);
						
						((Activity) context).startActivityForResult(intent, 9);
						
					}
					
					return true;
				}
			});
		} else {
			
			boolean needsOnSelectSelection = false;
			
			// The session-added option is selected first at counter + 1; a stored option then
			// overrides it, at its index plus one when the blank entry exists. A stored option
			// third among cursor rows with a blank entry gives selection 3.
			if(lookingForAddedItem == false){
				
				holder.spinner.setFilteredSelection(counter + 1);
				needsOnSelectSelection = true;
			}
			
						
			if(lookingForSelectedValue == false) {
				if(!isStatusEdit && isEnterpriseAsMeta) {
					selectedIndex = selectedIndex+1;
				}
				
				holder.spinner.setFilteredSelection(selectedIndex);
				
				needsOnSelectSelection = true;
			}
				
			// With neither a session nor a stored option, browsing history decides:
			// findLocationRoot finds a field with a history option, a value is derived along the
			// dependency chain, and the matching entry is selected by its text and stored.
			if(needsOnSelectSelection == false) {
							
				Integer highestParent = findLocationRoot(metaFieldID, null);
								
				if(highestParent != null) {
				
					Integer locationFieldListID = locationHash.get(metaFieldID);
					
					// A value of 0 means no history option for this field, so one is derived from
					// the root's option.
					if(locationFieldListID == 0) {
						
						locationFieldListID = findFieldValue(metaFieldID, highestParent);
										
						if(locationFieldListID == null) {
							
							Integer metaOptionID = locationHash.get(highestParent);
								
							locationFieldListID = findRelatedFieldValue(metaFieldID, highestParent, metaOptionID);
						}
					}

					// A derived value below 0 selects nothing.
					if(locationFieldListID >= 0) {
				
						// The option's index in nd.idList is converted to its position among the
						// filtered entries; a negative result means it is filtered out and nothing
						// is selected.
						int correct_selection = spinner_adapter.getFilteredPosition(nd.idList.indexOf(locationFieldListID));					
						
						if(correct_selection >= 0) {
						
							String correct_string = nd.textList.get(correct_selection);

							ds.selectedValues.set(metaFieldID, locationFieldListID);
							
							holder.spinner.setFilteredSelection(correct_string);
						}
					}
				}
			}
			
			// The item-selected listener is attached in a posted runnable, after the initial
			// selection above has been set.
			holder.spinner.post(new Runnable() {
				public void run() {
		        	holder.spinner.setOnItemSelectedListener(BaseAdapterCaptureOld.this);
		        }
			});
		}
	}
	
	/**
	 * Appends one option to all four nd lists at once, so a single index addresses the same option
	 * in each; the key has the form "12_-5", which onItemSelected splits back into field and
	 * option.
	 */
	private void addFieldData(Integer metaFieldID, Integer itemID, String itemText, String color) {
		
		nd.idList.add(itemID);
		nd.metaKeysList.add(metaFieldID + "_" + itemID);
		nd.textList.add(itemText);
		nd.colorList.add(color);
	}
	
	/**
	 * Returns the first field, starting at currentFieldID and then searching depth first through
	 * its children, that has a nonzero history option, or null when none has. highestParent
	 * carries the result out of the recursion.
	 */
	private Integer findLocationRoot(Integer currentFieldID, Integer highestParent) {
		
		Integer metaOptionID = locationHash.get(currentFieldID);
		
		if(metaOptionID == 0) {
			
			ArrayList<Integer> childAccumulator = new ArrayList<Integer>();
			ArrayList<Integer> children = BO_DeficiencyList.getChilds(currentFieldID, dependencies, childAccumulator, true);
		
			for(Integer child : children) {
				
				highestParent = findLocationRoot(child, highestParent);
				
				if(highestParent != null) break;
			}
			
			return highestParent;
		
		} else return currentFieldID;
	}
	
	/**
	 * Walks up the masters from currentFieldID until a dependency whose master is locationFieldID,
	 * then maps that child's history option through the dependency's master values. If field 7
	 * depends on field 5, history holds option 40 for field 7, and 40 maps to master value 12, the
	 * result is 12.
	 */
	private Integer findFieldValue(Integer locationFieldID, Integer currentFieldID) {
		
		FieldDependency currentDependency = dependencies.get(currentFieldID);
		
		if(currentDependency != null) {
			
			Integer masterFieldID = currentDependency.getMasterFieldID();
			
			if(masterFieldID.equals(locationFieldID)) {
				
				Integer metaOptionID = locationHash.get(currentFieldID);
				
				Integer value = currentDependency.getMasterValues().get(metaOptionID);				
				
				if(value != null) {
					// A mapped value of 0 gives -1; no mapping gives null, which lets getListField
					// try findRelatedFieldValue; reaching a field without a dependency gives -1.
					return value == 0 ? -1 : value;
				} else {
					return null;
				}
				
			} else {					
				return findFieldValue(locationFieldID, currentDependency.getMasterFieldID());					
			}
		} else {
			return -1;
		}		
	}
	
	/**
	 * Like findFieldValue, but the option is carried along: at each level it is mapped through
	 * that dependency's master values and passed up, turning a child option into its master's
	 * option. Returns -1 when a field without a dependency is reached, or when the final mapping
	 * is missing.
	 */
	private int findRelatedFieldValue(Integer locationFieldID, Integer currentFieldID, Integer metaOptionID) {
		FieldDependency parentDependency = dependencies.get(currentFieldID);
		
		if(parentDependency != null) {
			Integer masterFieldID = parentDependency.getMasterFieldID();
			
			Integer value = parentDependency.getMasterValues().get(metaOptionID);
				
			if(masterFieldID.equals(locationFieldID)) {								 
								
				return value != null ? value : -1;
					
			} else {
				return findRelatedFieldValue(locationFieldID, parentDependency.getMasterFieldID(), value);
			}
		} else {
			return -1;
		}
	}
	
	/**
	 * Shows an enabled text box filled with the stored value and stores each change into
	 * selectedValues. With a pattern, only text that matches, or empty text, is stored.
	 */
	private void getGenericField(ViewHolder holder, final Integer metaFieldID, int position, int dataType, final EditText edit, final String pattern) {
		
		edit.setVisibility(View.VISIBLE);
		edit.setEnabled(true);
		
		try {
			//Select the already stored value
			DeficiencyListFieldData selectedData = ds.selectedValues.get(metaFieldID);

			// A field with no stored value starts empty.
			String metaValue = (selectedData != null) ? selectedData.getValue() : "";
			edit.setText(metaValue);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// A new watcher is added on each call; rows are inflated fresh, so each box gets one
		// watcher.
		edit.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				String text = s.toString();
				if(pattern != null && text.endsWith(".")) text = text.substring(0, text.length() - 1);
				boolean matches = pattern != null ? text.length() == 0 || Pattern.matches(pattern, text) : true;

				if(matches) ds.selectedValues.set(metaFieldID, text);				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}			
			
			public void afterTextChanged(Editable s) {}
		});
	}
	
	/**
	 * Shows the date editor for a field, with the application user's date format and AM/PM
	 * setting, and stores edits as epoch milliseconds in string form. Empty or unparsable text
	 * stores an empty string.
	 */
	private void getDateField(ViewHolder holder, final Integer metaFieldID, int position, final int dataType, final RelativeLayout dateLayout) {
		
		dateLayout.setVisibility(View.VISIBLE);
		final DateTimeEdit dateLayoutEdit = (DateTimeEdit) dateLayout.findViewById(R.id.photolist_single_reg_date_edit);
		
		dateLayoutEdit.setParentReference(this.parentView);		
		
		// Type 3 maps to editor type 1 and type 23 to editor type 3; any other value leaves the
		// editor's own type.
		if(dataType == 3) {
			
			dateLayoutEdit.setType(1);
		} else if(dataType == 23) {
			dateLayoutEdit.setType(3);
		}
			
		try {
			
			DeficiencyListFieldData value = ds.selectedValues.get(metaFieldID);
			
			// The user's format and clock are applied only when a value is stored; otherwise the
			// editor keeps its defaults.
			if(value != null) {
				
				//Date Format
				TB_User user = ((DesktopApp) ((Activity) context).getApplication()).getApplicationUser();
				
				String dateFormat = (String) user.getValue(TB_User.COL_DATEFORMAT);
				Boolean isUsingAMPM = (Boolean) user.getValue(TB_User.COL_USE_AM_PM);
				
				dateLayoutEdit.setDateFormat(dateFormat);
				
				dateLayoutEdit.set24HoursSystem(!isUsingAMPM);
				
				if(value != null && value.getValue() != null && value.getValue().length() > 0) dateLayoutEdit.setDate(String.valueOf(value.getValue()));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		final Button clearButton = (Button) dateLayout.findViewById(R.id.photolist_single_reg_date_button);
		// The clear button empties the editor and removes the field's entry from selectedValues.
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				dateLayoutEdit.clear();
				ds.selectedValues.remove(String.valueOf(metaFieldID));
			}
		});
		
		dateLayoutEdit.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			}
			
			public void afterTextChanged(Editable s) {
				
				String date = s.toString();
				
				//Date Format
				SimpleDateFormat dateFormat = dateLayoutEdit.getDateFormat();
				
				// Without a format on the editor, DateTimeEdit's shared formatter parses the text.
				if(dateFormat == null) dateFormat = DateTimeEdit.getDateFormater();
				
				// A date at or before the epoch gives 0 or less and is also stored as an empty
				// string.
				long date_millis = 0;
				try {					
					date_millis = date.length() > 0 ? dateFormat.parse(date).getTime() : 0;
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				ds.selectedValues.set(metaFieldID, date_millis > 0 ? String.valueOf(date_millis) : "");
			}
		});
	}
	
	/**
	 * Shows a checkbox and, when editable, keeps selectedValues at "1" or "0". A stored non-empty
	 * value wins over the row's value; with neither and layoutMode 1, the field's default (or "0")
	 * is used. Values other than "0" and "1" leave the box as inflated. A read-only box returns
	 * early, without writing selectedValues.
	 */
	private void getCheckableField(final ViewHolder holder, final Integer metaFieldID, int position, boolean isSystem, int systemType, boolean isEditable) {
		
		final DeficiencyListField field = ds.data.get(position).getField();
		String currentValue = ds.data.get(position).getValue();
		
		holder.metaFieldName.setVisibility(View.GONE);
		holder.checkBox.setVisibility(View.VISIBLE);
		holder.checkBox.setTextColor(context.getResources().getColor(R.color.generic_title_color));
		holder.checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		final String defaultValue = field.getDefaultValue() != null ? field.getDefaultValue() : "0";
		
		if(!isEditable) {
			
			if(currentValue == null || currentValue.equalsIgnoreCase("0")) {
				holder.checkBox.setChecked(false);
			} else if(currentValue.equalsIgnoreCase("1")) {
				holder.checkBox.setChecked(true);
			}
			
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					// Sets the box back to its previous state, so a read-only box never changes.
					holder.checkBox.setChecked(isChecked ? false : true);
				}		
			});
			
			return;
		}
		
		try {
			
			DeficiencyListFieldData value = ds.selectedValues.get(metaFieldID);
			
			if(value != null && value.getValue() != null && value.getValue().length() > 0) {
				currentValue = value.getValue();
			}
		} catch(Exception e) {							
			Log.e(TAG, "Failed to parse boolean value from String to Integer");
		}		
		
		// Only layoutMode 1 applies the default; other modes keep null, which leaves the box
		// unchecked.
		currentValue = ((currentValue != null || layoutMode != 1) ? currentValue : defaultValue);
		if(currentValue == null || currentValue.equalsIgnoreCase("0")) {
			holder.checkBox.setChecked(false);
		} else if(currentValue.equalsIgnoreCase("1")) {
			holder.checkBox.setChecked(true);
		}
		
		try {
			// The resolved value, null outside layoutMode 1 when nothing was found, is written
			// back before any tap.
			ds.selectedValues.set(metaFieldID, currentValue);
		} catch(NullPointerException npe) {
			Log.e(TAG, "Exception at getCheckableField()");
			npe.printStackTrace();
		}
		
		// Each later tap stores "1" or "0".
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				ds.selectedValues.set(metaFieldID, isChecked ? "1" : "0");
			}		
		});
	}
	
	/**
	 * Shows the barcode box and scan button and passes the shown value to updateBarcodeUI.
	 */
	private void getBarcodeField(ViewHolder holder, Integer metaFieldID, int position) {
		
		EditText edit = (EditText) holder.barcodeLayout.findViewById(R.id.photolist_single_reg_barcode_edit);		
		Button button = (Button) holder.barcodeLayout.findViewById(R.id.photolist_single_reg_barcode_scan);
		
		holder.barcodeLayout.setVisibility(View.VISIBLE);
		edit.setVisibility(View.VISIBLE);
		
		try {
			
			DeficiencyListFieldData itemValue = ds.selectedValues.get(metaFieldID);
			String oldValue = itemValue != null && itemValue.getValue() != null ? itemValue.getValue() : null;
			
			// The stored value is used when present; when none is stored, the first element of the
			// pair kept in barcodeFieldsValues for this field is used instead.
			updateBarcodeUI(edit, button, metaFieldID, (oldValue == null && barcodeFieldsValues.containsKey(metaFieldID) ? barcodeFieldsValues.get(metaFieldID).first : oldValue));
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Views of one row, looked up once after inflation; each branch fills only the members its
	 * layout uses and leaves the rest null.
	 */
	static class ViewHolder {
		ViewGroup enchancedReadOnlyStatusItem;
		LinearLayout container;
		TextView metaFieldName;
		LinearLayout imageContainer;
		GenericImageView blueprint;
		LinearLayout spinnerHolder;
		EditText edit;
		EditText numericEdit;
		SpinnerObserver spinner;
		TextView metaValue;
		RelativeLayout dateTimeLayout;
		CheckBox checkBox;
		ImageView mapIcon;
		LinearLayout headerHolder;
		TextView headerTitle;		
		RelativeLayout barcodeLayout;
		ViewGroup enchancedStatusItem;
		EditText statusComment;
		ImageSlider slider;
		ImageSlider statusAttachments;
		TextView noDrawingTextView;
	}	
	
	/**
	 * Form data: the field rows, the selected value for each field, and each list field's option
	 * texts. The constructor starts every member with an empty collection.
	 */
	static class DataHolder {
		HashMap<String, Pair<Integer, Integer>> spinnerDat;
		HashMap<Integer, ArrayList<String>> spinnerValues;
		DeficiencyListFieldDataCollection data;
		DeficiencyListFieldDataHash selectedValues;
		
		//Initialize DataHolder
		public DataHolder() {
			this.spinnerDat = new HashMap<String, Pair<Integer, Integer>>();
			this.spinnerValues = new HashMap<Integer, ArrayList<String>>();
			this.data = new DeficiencyListFieldDataCollection();
			this.selectedValues = new DeficiencyListFieldDataHash();
		}
	}	
		
	/**
	 * Scratch lists for the row being built, replaced by getListField and the photo rows;
	 * addFieldData keeps the four option lists in step, index for index.
	 */
	static class NewValuesHolder {
		LinkedList<Integer> idList;
		LinkedList<String> metaKeysList;
		ArrayList<String> textList;
		ArrayList<String> colorList;
		SparseIntArray addedItems;
	}
}
