/*
 * Holds the editable state of one deficiency form and pushes it into views that callers supply:
 * status with its comment and attachments, the enterprise, group and trade selections, barcode
 * values and the location blueprint. Selections are written into ds.selectedValues, keyed by field
 * ID. The ID setters ignore null and zero, so a value that is already set is never cleared by
 * them. A barcode scan starts in updateBarcodeUI, which records the pending field in
 * activeBarcodeFieldID; updateBarcodeValue then stores the scanned value for that field and clears
 * the ID. The BaseAdapter list methods report no rows and no views.
 */
package dk.brivelia.app.desktop.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.ResultReceiver;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import dk.brivelia.app.desktop.DeficiencyListNewDeficiency_Activity;
import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_DeficiencyEnterprise;
import dk.brivelia.app.desktop.database.TB_DeficiencyGroup;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationContainerField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationPicture;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyGroup;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;
import dk.brivelia.app.desktop.entity.DeficiencyListStatusLogItem;
import dk.brivelia.app.desktop.entity.DependencyCollection;
import dk.brivelia.general.AttachmentCollection;
import dk.brivelia.general.LocationHistory;
import dk.brivelia.general.LocationMarkersCollection;
import dk.brivelia.general.QRCodeHandler;
import dk.brivelia.general.view.GenericImageView;
import dk.brivelia.general.view.ImageSlider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Observer;

/**
 * Extends BaseAdapter, but its list methods report nothing; the useful work is in the fields and
 * the update methods, which other code calls with a row view or with null.
 */
public class BaseAdapterDeficiencyListSingleDeficiency extends BaseAdapter {

    protected static Bitmap bitmap;
    protected Context context;
    protected ListView parentView;

    protected LayoutInflater inflater;
    protected DependencyCollection dependencies;
    protected DesktopApp app;
    protected int deficiencyListID;
    protected DeficiencyList deficiencyList;

    protected Cursor fieldListCursor;
    protected AttachmentCollection photoCollection;

    protected Integer locationPictureFileID;
    protected Cursor picturesCursor;
    protected String geolocation;
    protected Deficiency deficiency;
    protected int gl_deficiencyID;

    protected int layoutMode;
    protected int mode;
    protected int activityMode;


    protected SparseArray<Observer> observers; //Observers be called upon


    protected LocationMarkersCollection activeCollection;
    protected LocationMarkersCollection markerCollection;
    protected ResultReceiver listFieldOnChangeListener;
    protected ResultReceiver resultReceiver;

    protected SparseIntArray fieldsPosition;

    protected DeficiencyListStatusLogItem statusLogItem;

    protected Integer status;
    protected String statusComment;
    protected AttachmentCollection statusAttachments;


    /**
     * -1 means no enterprise is chosen; updateEntrepreneurFieldUI compares against -1 before
     * looking anything up.
     */
    protected Integer enterpriseID = -1;
    /**
     * Field whose barcode scan is pending. It starts at -1 and becomes null once a scanned value
     * is stored; the getter maps null back to -1.
     */
    protected Integer activeBarcodeFieldID = -1;

    /**
     * Filled only when updateBarcodeValue gets no view: field ID mapped to the pair of stored
     * value and display value.
     */
    protected HashMap<Integer, Pair<String, String>> barcodeFieldsValues;

    /**
     * ds.selectedValues is where every update method here writes the chosen value for a field ID.
     */
    protected BaseAdapterCaptureOld.DataHolder ds = new BaseAdapterCaptureOld.DataHolder();
    /**
     * nd.idList is rebuilt with the location picture file IDs each time the drawable field loads a
     * new container.
     */
    protected BaseAdapterCaptureOld.NewValuesHolder nd = new BaseAdapterCaptureOld.NewValuesHolder();

    protected LocationHistory browsingHistory = new LocationHistory();

    protected SQLiteDatabase db;
    protected SparseIntArray locationHash = new SparseIntArray();
    boolean attachedPhoto = false;
    protected int userRole;
    protected Integer drawableFieldPosition = -1;
    /**
     * The container whose pictures are currently loaded; updateDrawableFieldUI reloads only when
     * the newly resolved container differs from it.
     */
    protected Integer locationContainerID = -1;

    protected Integer statusFieldID;
    protected Integer ownerFieldID = -1;
    protected Integer contractorFieldID = -1;
    protected Integer subContractorFieldID = -1;

    protected EditText capturedOptionNameEdit = null;

    /**
     * Maps a missing status to 0, so callers always get a number.
     */
    public Integer getStatus() {
        return status == null ? 0 : status;
    }

    public String getStatusComment() {
        return statusComment == null ? "" : statusComment;
    }

    public AttachmentCollection getStatusAttachments() {
        return statusAttachments;
    }

    /**
     * Only null becomes 0; the initial -1 is returned unchanged.
     */
    public Integer getEnterpriseID() {
        Integer id = enterpriseID;
        return id == null ? 0 : id;
    }

    /**
     * Null and 0 are ignored, so this setter can change the enterprise but never reset it to
     * "none".
     */
    public synchronized void setEnterpriseID(Integer enterpriseID) {

        if (enterpriseID != null && enterpriseID != 0) {
            this.enterpriseID = enterpriseID;
        }
    }


    /**
     * -1 means no group field or group value has been set yet.
     */
    private int groupFieldID = -1;
    private int groupValueID = -1;

    public Integer getGroupID() {
        return groupValueID;
    }

    public Integer getGroupFieldID() {
        return groupFieldID;
    }

    /**
     * Same guard as setEnterpriseID: null and 0 leave the previous group in place.
     */
    public synchronized void setGroupID(Integer groupID) {
        if (groupID != null && groupID != 0) {
            this.groupValueID = groupID;
        }
    }


    /**
     * Ignores null and 0, keeping any earlier field ID.
     */
    public synchronized void setGroupFieldID(Integer fieldID) {
        if (fieldID != null && fieldID != 0) {
            this.groupFieldID = fieldID;
        }
    }


    /**
     * -1 means no trade field or trade value has been set yet.
     */
    private int tradeFieldID = -1;
    private int tradeValueID = -1;


    public Integer getTradeID() {
        return tradeValueID;
    }

    public Integer getTradeFieldID() {
        return tradeFieldID;
    }

    /**
     * Ignores null and 0, so an existing trade choice is kept.
     */
    public synchronized void setTradeID(Integer tradeID) {
        if (tradeID != null && tradeID != 0) {
            this.tradeValueID = tradeID;
        }
    }

    /**
     * Ignores null and 0, keeping any earlier field ID.
     */
    public synchronized void setTradeFieldID(Integer fieldID) {
        if (fieldID != null && fieldID != 0) {
            this.tradeFieldID = fieldID;
        }
    }


    /**
     * Returns -1 after updateBarcodeValue has nulled the field, so callers see the same "none"
     * value as at start.
     */
    public Integer getActiveBarcodeFieldID() {
        Integer id = activeBarcodeFieldID;
        return id == null ? -1 : id;
    }

    public void setActiveBarcodeFieldID(Integer activeBarcodeFieldID) {
        this.activeBarcodeFieldID = activeBarcodeFieldID;
    }

    /**
     * SparseIntArray.get returns 0 for a field ID it does not hold, so an unknown field reports
     * position 0.
     */
    public Integer getFieldPosition(Integer fieldID) {
        return fieldsPosition.get(fieldID);
    }

    public void setActiveCollection(LocationMarkersCollection markerCollection){
        this.activeCollection = markerCollection;
    }


    /**
     * With no status field ID the result is 0, which matches the result for an unmapped field.
     */
    public Integer getStatusFieldPosition() {
        Integer pos = 0;
        if (statusFieldID != null) {
            pos = getFieldPosition(statusFieldID);
        }
        return pos;
    }


    /**
     * Fills the row's edit box with the second element of the enterprise pair and records the
     * enterprise in the selections; with enterpriseID -1 the box is emptied and the selection is
     * left untouched.
     */
    public void updateEntrepreneurFieldUI(View view, final int fieldID) {

        EditText edit = view.findViewById(R.id.photolist_single_reg_edit);

        String entrepreneurName = "";

        if (enterpriseID != -1) {
            Pair<String, String> pair = TB_DeficiencyEnterprise.getEnterpriseEntrepreneurPair(db, enterpriseID);
            entrepreneurName = pair.second;

            if (enterpriseID != null && ds.selectedValues != null) {
                ds.selectedValues.set(fieldID, enterpriseID);
            }

        }

        if (edit != null)
            edit.setText(entrepreneurName);

    }


    /**
     * Resolves the location container from the current selections. It shows the blueprint image
     * when a container is found and the fallback text otherwise, rebuilding the picture adapter
     * only on a container change.
     */
    public void updateDrawableFieldUI(final GenericImageView imageView, TextView textView) {


        final Integer selectedContainerID = TB_DeficiencyListLocationContainerField.getLocationContainerID(db, ds.selectedValues, deficiencyListID);

        if (selectedContainerID != null) {

            if (!locationContainerID.equals(selectedContainerID)) { //Reload the data into the list

                nd.idList = new LinkedList<Integer>();
                ArrayList<Drawable> drawableList = new ArrayList<>();

                this.picturesCursor = TB_DeficiencyListLocationPicture.getLocationPicture(db, selectedContainerID);

                locationPictureFileID = null;
                // Each row adds its file ID and a blank placeholder drawable; after the loop
                // locationPictureFileID holds the last row's file, or null if there were none.
                while (picturesCursor.moveToNext()) {

                    locationPictureFileID = picturesCursor.getInt(picturesCursor.getColumnIndex("Files_ID"));  //Get the image


                    nd.idList.add(locationPictureFileID); //Add to collection of images is used.
                    drawableList.add(context.getResources().getDrawable(R.drawable.thumbnail_large_blank));

                }

                // Closed before the activity calls below, since the cursor is not used again.
                picturesCursor.close();
                // This cast requires the adapter's context to be a
                // DeficiencyListNewDeficiency_Activity.
                DeficiencyListNewDeficiency_Activity activity = (DeficiencyListNewDeficiency_Activity) context;
                // Keeps the previous marker collection so its active markers can be handed to the
                // new photo adapter.
                final LocationMarkersCollection oldCollection = markerCollection;
                final ArrayList<DeficiencyListFilter> filters = app.getActiveDeficiencyListFilters(context, db);

                // No picture for the container: the text is shown instead. locationContainerID is
                // not updated, so the next call tries the load again.
                if (locationPictureFileID == null) {

                    imageView.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    return;
                }

                // Markers of the other deficiencies are placed on the last picture read from the
                // cursor.
                markerCollection = activity.placeOtherDeficienciesMarkers(locationPictureFileID, deficiencyListID, gl_deficiencyID, context, filters);

                BaseAdapterDeficiencyListPhoto adapter = new BaseAdapterDeficiencyListPhoto(context, nd.idList, drawableList, db, true, -2, gl_deficiencyID, deficiencyListID, selectedContainerID, layoutMode, oldCollection != null ? oldCollection.getActiveMarkerCollection() : null);
                adapter.initializeBlueprintEditMode(imageView, 0);
                imageView.setParentView(parentView);


                // Recorded only after a successful load, so a repeat call with the same container
                // just toggles visibility.
                locationContainerID = selectedContainerID;

            }

            imageView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);

        } else {

            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Stores "show-!-full" for the pending barcode field; for example showValue "A1" and
     * fullString "XYZ" give "A1-!-XYZ". activeBarcodeFieldID must be set by the scan button first.
     */
    public void updateBarcodeValue(View view, String fullString, String showValue) {

        String internalValue = showValue + "-!-" + fullString;

        ds.selectedValues.set(this.activeBarcodeFieldID, internalValue);

        if (view == null) {
            // Without a row view the value is kept in barcodeFieldsValues for later use.
            barcodeFieldsValues.put(this.activeBarcodeFieldID, new Pair<String, String>(internalValue, showValue));
            this.activeBarcodeFieldID = null;

        } else {

            RelativeLayout insertLayout = view.findViewById(R.id.photolist_single_reg_barcode_layout);

            updateBarcodeUI((EditText) insertLayout.findViewById(R.id.photolist_single_reg_barcode_edit), (Button) insertLayout.findViewById(R.id.photolist_single_reg_barcode_scan), this.activeBarcodeFieldID, internalValue);
            this.activeBarcodeFieldID = null;
        }
    }

    /**
     * Shows the part after "-!-": "A1-!-XYZ" displays "XYZ". A value without the separator splits
     * into one element, so index 1 throws, is caught, and the full value is shown. The button
     * reads "remove" for any non-empty value and "scan" otherwise.
     */
    protected void updateBarcodeUI(final EditText edit, final Button button, final Integer fieldID, final String barcodeValue) {
        int resID = R.string.barcode_scan;
        String displayBarcode = barcodeValue;

        if (barcodeValue != null) {
            if (barcodeValue.length() > 0) {
                resID = R.string.barcode_remove;
            }
            try {
                final String[] splitArray = barcodeValue.split("-!-");
                if (splitArray.length > 0) {
                    displayBarcode = splitArray[1]; //Just show the actual barcod-value - not the title
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        // Tapping the box passes the displayed value to QRCodeHandler; with no value the click
        // listener is removed.
        if (barcodeValue != null) {
            final String finalBarcode = displayBarcode;
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QRCodeHandler qr = QRCodeHandler.newInstance(context, finalBarcode);
                    qr.handle();
                }
            });

        } else {
            edit.setOnClickListener(null);
        }


        edit.setText(displayBarcode);

        button.setText(context.getResources().getString(resID));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Remove path: clears the stored value, then redraws with null so the button
                // switches back to scan.
                if (barcodeValue != null) {
                    ds.selectedValues.get(fieldID).setValue(null);

                    updateBarcodeUI(edit, button, fieldID, null);

                } else {

                    // Scan path: remembers which field the scan belongs to, then starts the
                    // scanner for a result with request code 8.
                    activeBarcodeFieldID = fieldID;

                    IntentIntegrator integrator = new IntentIntegrator((Activity) context);

                    integrator.setPrompt(context.getString(R.string.barcode_scan_tip));
                    integrator.setBeepEnabled(true);
                    integrator.setOrientationLocked(true);
                    integrator.setBarcodeImageEnabled(true);
                    ((Activity) context).startActivityForResult(integrator.createScanIntent(), 8);

                }
            }
        });


    }


    /**
     * Shows the group name for an enterprise line or the company name for trade and group lines.
     * It records the group in the selections only when a group is found; any other field type
     * leaves groupID at 0, which is still looked up.
     */
    public void updateGroupFieldsUI(View view, final int fieldID, int fieldType) {


        EditText edit = view.findViewById(R.id.photolist_single_reg_edit);

        String groupName = "";
        Integer groupID = 0;

        // 20: trade line, 18: group line, 16: enterprise line
        switch (fieldType) {

            case 20:
                groupID = tradeValueID;
                break;
            case 18:
                groupID = groupValueID;
                break;

            case 16:

                // Find the correct group based on the deficiency's current level.

                final Integer currentLevel = deficiency.getCurrentLevel();

                // Level 1 selects the advisors group, level 2 the group value and any other level
                // the trade value; a null level leaves groupID at 0.
                if (currentLevel != null) {
                    if (currentLevel == 1) {  //Advisor - no group select
                        groupID = -1;
                    } else {
                        if (currentLevel == 2) {
                            groupID = groupValueID;
                        } else { //Default is trading type
                            groupID = tradeValueID;
                        }
                    }
                }

                // A negative ID can also come from a trade or group value that is still -1; only
                // level 1 is replaced, by the list's advisors group, and other negatives show
                // nothing.
                if (groupID < 0) {
                    if (currentLevel == 1) {
                        DeficiencyGroup advisorGroup = TB_DeficiencyGroup.getAdvisorsGroup(db, deficiencyListID);
                        groupID = advisorGroup.getID();
                    }
                }

                break;
        }

        // Both conditions together mean groupID must be 0 or more.
        if (groupID != -1 && groupID >= 0) {
            DeficiencyGroup selectedGroup = TB_DeficiencyGroup.getData(db, deficiencyListID, groupID);

            if (selectedGroup != null) {

                if (fieldType == 16) {
                    groupName = selectedGroup.getName();
                } else {

                    groupName = selectedGroup.getCompanyName();


                }

                // Written only when the group exists, so an unknown ID leaves the previous
                // selection in place.
                ds.selectedValues.set(fieldID, groupID);
            }

        }

        if (edit != null)
            edit.setText(groupName);
    }

    /**
     * Stores status, comment and attachments first, so the getters reflect them even when view is
     * null and the method returns early.
     */
    public void updateStatusValues(View view, Integer newStatus, String statusComment, AttachmentCollection statusAttachment, boolean statusVisible) {

        this.status = newStatus;

        this.statusComment = statusComment;

        this.statusAttachments = statusAttachment;

        if (view == null) return;

        ViewGroup statusLayout = view.findViewById(R.id.status_item);

        ViewGroup statusItemLayout = statusLayout.findViewById(R.id.statusEnchancedItem);

        statusItemLayout.setVisibility((statusVisible ? View.VISIBLE : View.GONE));

        EditText statusTextEdit = statusLayout.findViewById(R.id.statusCommentEdit);

        // The comment box is hidden for a null comment but shown for an empty one.
        statusTextEdit.setVisibility(statusComment != null ? View.VISIBLE : View.GONE);

        ImageSlider statusAttachmentSlider = statusItemLayout.findViewById(R.id.statusAttachmentsEnchanced);
        // statusAttachment must not be null: its size is read to show or hide the slider.
        statusAttachmentSlider.setVisibility(statusAttachment.size() > 0 ? View.VISIBLE : View.GONE);


        if (statusComment != null) {
            statusTextEdit.setText(statusComment);

        }

        if (statusAttachments.size() > 0) {

            // The slider is initialised only when there are attachments; otherwise it stays hidden
            // from the line above.
            statusAttachmentSlider.addDefaultStatusDrawables(app, deficiencyListID, statusAttachments).addResultReceiver(resultReceiver).initialize(db, statusAttachment, true, 7);
        }

        // Markers already on the blueprint follow the new status.
        if (markerCollection != null) {
            markerCollection.updateStatus(this.status);
        }
    }


    /**
     * With a count of 0 the list never asks this class for rows.
     */
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Returns no view, matching the zero count above.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
