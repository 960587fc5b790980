/*
 * Builds the rows of a photo-list registration screen, either read-only for a stored registration
 * (mode 1) or as input widgets for a new one (mode 2). Each row comes from one
 * PhotoListLocationAdapter entry: field rows show text with an optional map icon, a text, numeric
 * or date editor, or an option spinner, and the remaining rows show a photo slider. Every editor
 * writes into the shared selectedValues map, keyed by meta field ID as a string and holding the
 * entered value with its data type. Spinner rows also fill spinnerData and spinnerValues, which
 * onItemSelected reads back to find the field and option. An option added through the dialog is
 * written to the database, recorded in addedItems and selectedValues, and preselected when the
 * list is rebuilt.
 */
package dk.brivelia.app.desktop.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaOption;
import dk.brivelia.app.desktop.database.TB_PhotoListRegistrationPicture;
import dk.brivelia.app.desktop.database.TB_UUIDStorage;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.AttachmentCollection;
import dk.brivelia.general.LocationHistory;
import dk.brivelia.general.LocationHistoryItem;
import dk.brivelia.general.view.DateTimeEdit;
import dk.brivelia.general.view.ExpandableGridView;
import dk.brivelia.general.view.ImageSlider;
import dk.brivelia.general.view.PhotoListLocationAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Adapter to make the detailed registration view
 */
public class BaseAdapterPhotoListRegistration extends BaseAdapter implements AdapterView.OnItemSelectedListener, View.OnClickListener
{
    private final static String TAG = "BaseAdapterPhotoListRegistration";
    /**
     * One entry per row; getCount and getItem read this list directly.
     */
    private List<PhotoListLocationAdapter> data;

    /**
     * Taken from dbApp in the constructor; used for picture and option reads and for the inserts
     * in addNewMetaOption.
     */
    private SQLiteDatabase db;
    /**
     * Supplies iconExtensionDrawableId when the thumbnails for a new registration are built.
     */
    private DesktopApp app;
    private LayoutInflater mInflater;
    /**
     * Passed on to every image slider this adapter creates.
     */
    private ResultReceiver resultReceiver;
    /**
     * Rebuilt by each spinner row and by the photo row of an existing registration, so it holds
     * whichever was built last.
     */
    private LinkedList<String> idList;
    private ArrayList<String> valueList;
    /**
     * Set to the coordinate text of the last coordinate row drawn in mode 1.
     */
    private String geolocation;
    /**
     * Selects which stored pictures the mode 1 photo row loads.
     */
    private int registrationId;
    /**
     * Chooses the row builder in getView: 1 for an existing registration, 2 for a new one.
     */
    private int mode;
    private Context context;
    /**
     * The text box of the most recently created add-option dialog; its button listeners read it
     * through this field.
     */
    private EditText capturedOptionNameEdit = null;
    /**
     * This maps a meta field ID to the ID of the option created for it in this adapter.
     * A later option for the same field replaces the earlier one.
     */
    private SparseIntArray addedItems;
    /**
     * Searched in onItemSelected for an option to use when a field has no stored value yet.
     */
    private LocationHistory browsingHistory;
    /**
     * Static, so it is shared by all instances; onItemSelected sets it while scanning the history
     * and always resets it before returning.
     */
    protected static boolean updateAdapter = false;

    /**
     * Stored as given, so the caller sees every value written here. The key is a meta field ID as
     * a string; the pair holds the value and its data type, and spinner choices use type 5.
     */
    private HashMap<String, Pair<String, Integer>> selectedValues;

    /**
     * Maps option text plus meta field ID, such as "Red" and 12 giving "Red12", to the pair of
     * field ID and option ID. Two options with the same text in one field share a key, so the
     * later row's ID wins.
     */
    private HashMap<String, Pair<String, String>> spinnerData;
    /**
     * Maps a meta field ID to the full list of texts its spinner shows, including the trailing add
     * entry.
     */
    private HashMap<String, ArrayList<String>> spinnerValues;

    /**
     * Its existing attachments fill the photo row of a new registration.
     */
    private AttachmentCollection photoCollection;

    /**
     * Two DesktopApp arguments are taken: app supplies resources for thumbnails and dbApp supplies
     * the database.
     */
    public BaseAdapterPhotoListRegistration(DesktopApp app,
                                            Context context,
                                            List<PhotoListLocationAdapter> data,
                                            DesktopApp dbApp,
                                            ResultReceiver resultReceiver,
                                            int registrationId,
                                            int mode,
                                            AttachmentCollection photoCollection,
                                            HashMap<String, Pair<String, Integer>>selectedValues,
                                            LocationHistory browsingHistory)
    {
        this.app = app;
        this.data = data;
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.db = dbApp.getReadableDatabase();
        this.resultReceiver = resultReceiver;
        this.registrationId = registrationId;
        this.selectedValues = selectedValues;
        this.mode = mode;
        this.spinnerData = new HashMap<>();
        this.spinnerValues = new HashMap<>();
        this.photoCollection = photoCollection;
        this.addedItems = new SparseIntArray();
        this.browsingHistory = browsingHistory;
    }

    /**
     * The row position doubles as the ID, so IDs are stable only as long as the data list keeps
     * its order.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getCount()
    {
        return this.data.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.data.get(position);
    }

    /**
     * Every call inflates a fresh row instead of reusing convertView, so each row's listeners and
     * preselections are rebuilt from the shared maps. Any mode other than 1 or 2 is logged and
     * yields no view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        switch (mode)
        {
            // Existing registration
            case 1:
                return singleRegistrationView(position);
            // New registration
            case 2:
                return newRegistrationView(position, convertView);
            default:
                Log.v(TAG, "Failed to build view");
                return null;
        }
    }

    /**
     * Groups the widgets of one row for the builders below. A new holder is made on each call and
     * is not attached to the view as a tag.
     */
    static class ViewHolder
    {
        LinearLayout container;
        LinearLayout imageContainer;
        TextView metaFieldName;
        TextView metaValue;
        ImageSlider slider;
        Spinner spinner;
        EditText edit;
        EditText numericEdit;
        RelativeLayout dateTimeLayout;
        ImageView mapIcon;
        ExpandableGridView gridView;
    }

    /**
     * Builds a read-only row. Entries with meta field ID -1 become the photo row; all others
     * become a labelled value row.
     */
    public View singleRegistrationView(int position)
    {
        if(data.get(position).getMetaFieldID() != -1)
        {
            View holderView = mInflater.inflate(R.layout.photolist_generic_registration_item, null);
            ViewHolder holder = new ViewHolder();
            holder.container = (LinearLayout) holderView.findViewById(R.id.photolist_single_reg_holder);
            holder.metaFieldName = (TextView) holderView.findViewById(R.id.photolist_single_reg_metafield_value);
            holder.metaValue = (TextView) holderView.findViewById(R.id.photolist_single_reg_metaoption_value);
            holder.mapIcon = (ImageView) holderView.findViewById(R.id.map_icon);

            holder.metaFieldName.setVisibility(View.VISIBLE);
            holder.metaValue.setVisibility(View.VISIBLE);
            holder.container.setPadding(15,15,15,15);

            // An entry with meta field ID -4 shows only its name, in red, with the label hidden.
            if (data.get(position).getMetaFieldID() == -4)
            {
                holder.metaValue.setText(data.get(position).getMetaFieldName());
                holder.metaValue.setTextColor(Color.RED);
                holder.metaFieldName.setVisibility(View.GONE);
            }
            else
            {
                holder.metaFieldName.setText(data.get(position).getMetaFieldName() + ":");

                String value;
                // A field that refers to a meta option shows the option's text; otherwise it shows
                // the raw stored value.
                if(data.get(position).hasMetaOptionReference())
                    value = data.get(position).getMetaOptionValue();
                else value = data.get(position).getMetaValue();

                holder.metaValue.setText(value);
                holder.metaValue.setTextColor(Color.BLACK);

                // System type 9 holds a coordinate
                if(data.get(position).getMetaFieldSystemType() == 9)
                {
                    holder.mapIcon.setVisibility(View.VISIBLE);
                    holder.mapIcon.setOnClickListener(this);
                    // Each map icon carries its own coordinate as its tag.
                    holder.mapIcon.setTag(value);
                    // The field keeps only the last coordinate, while onClick reads the tag of the
                    // icon that was tapped.
                    this.geolocation = value;
                }
                else
                    holder.mapIcon.setVisibility(View.GONE);
            }
            return holderView;
        }
        else
        {
            View holderView = mInflater.inflate(R.layout.photolist_single_registration_photo_item, null);
            ViewHolder holder = new ViewHolder();
            holder.container = (LinearLayout) holderView.findViewById(R.id.photolist_single_reg_holder);
            holder.metaFieldName = (TextView) holderView.findViewById(R.id.photolist_single_reg_metafield_value);
            holder.gridView = (ExpandableGridView) holderView.findViewById(R.id.photolist_photo_grid);
            holder.slider = (ImageSlider) holderView.findViewById(R.id.image_slider);

            holder.metaFieldName.setVisibility(View.GONE);
            holder.gridView.setVisibility(View.GONE);

            // Reads the IDs of the registration's pictures. Each ID becomes both an existing
            // Attachment whose Uri is that ID and a blank large thumbnail, so the two lists stay
            // the same length and in the same order.
            picturesCursor = TB_PhotoListRegistrationPicture.getRegistrationPictures(db, registrationId, null, true);
            idList = new LinkedList<>();
            ArrayList<Attachment> attachments = new ArrayList<>();
            ArrayList<Drawable> drawableList = new ArrayList<>();
            while(picturesCursor.moveToNext())
            {
                idList.add(String.valueOf(picturesCursor.getInt(picturesCursor.getColumnIndex("ID"))));
                attachments.add(new Attachment(Uri.parse(idList.getLast()), 0, Attachment.AttachmentType.EXISTING, Attachment.AttachmentState.NONE));
                drawableList.add((context.getResources().getDrawable(R.drawable.thumbnail_large_blank)));
            }
            // The cursor is closed once all rows are read.
            picturesCursor.close();

            // With no pictures the slider keeps its layout visibility and the row gets no padding,
            // so an empty photo row takes up as little room as possible.
            if(attachments.size() > 0)
            {
                holder.slider.setVisibility(View.VISIBLE);
                holder.container.setPadding(15,15,15,15);
            }
            else holder.container.setPadding(0,0,0,0);

            holder.slider
                .add(drawableList)
                .addResultReceiver(this.resultReceiver)
                .initialize(db, attachments, true, 4);

            return holderView;
        }
    }


    /**
     * Builds an editable row. Entries with a server field ID above zero become field rows; all
     * others become the photo row built from photoCollection.
     */
    public View newRegistrationView(int position, View convertView)
    {
        if(data.get(position).getMetaFieldServerID() > 0)
        {
            View holderView = mInflater.inflate(R.layout.photolist_generic_registration_item, null);
            ViewHolder holder = new ViewHolder();
            holder.container = (LinearLayout) holderView.findViewById(R.id.photolist_single_reg_holder);
            holder.metaFieldName = (TextView) holderView.findViewById(R.id.photolist_single_reg_metafield_value);
            holder.metaValue = (TextView) holderView.findViewById(R.id.photolist_single_reg_metaoption_value);
            holder.spinner = (Spinner) holderView.findViewById(R.id.photolist_single_reg_spinner);
            holder.edit = (EditText) holderView.findViewById(R.id.photolist_single_reg_edit);
            holder.numericEdit = (EditText) holderView.findViewById(R.id.photolist_single_numeric_reg_edit);
            holder.dateTimeLayout = (RelativeLayout) holderView.findViewById(R.id.photolist_single_reg_date_layout);

            holder.container.setPadding(15,15,15,15);
            holder.metaFieldName.setVisibility(View.VISIBLE);
            holder.metaFieldName.setText(data.get(position).getMetaFieldName() + ":");

            // Only fields of system type 0 get an editor; other system types show just the label.
            if(data.get(position).getMetaFieldSystemType() == 0)
            {
                int type = data.get(position).getMetaFieldDataType();
                int id = data.get(position).getMetaFieldServerID();


                // Each data type shows one editor and passes its own type number along, so the
                // value stored in selectedValues keeps that type. Types 2 and 4 force numeric
                // input, type 7 uses the numeric editor as laid out, and a type not listed here
                // shows only the label.
                switch (type)
                {

                    case 0:
                        showData(holder, id, position, 0, holder.edit);
                        break;

                    case 1:
                        holder.edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
                        showData(holder, id, position, 1, holder.edit);
                        break;

                    case 2:
                        holder.numericEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                        showData(holder, id, position, 2, holder.numericEdit);
                        break;

                    // Types 3 and 8 both use the date editor; showDateData tells them apart by the
                    // type number.
                    case 3:
                        showDateData(holder, id, position, 3, holder.dateTimeLayout);
                        break;

                    case 4:
                        holder.numericEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                        showData(holder, id, position, 4, holder.numericEdit);
                        break;

                    // List
                    case 5:
                        showListData(holder, id, position);
                        break;

                    case 7:
                        showData(holder, id, position, 7, holder.numericEdit);
                        break;

                    case 8:
                        showDateData(holder, id, position, 8, holder.dateTimeLayout);
                        break;

                }
            }
            return holderView;
        }
        else
        {
            View holderView = mInflater.inflate(R.layout.photolist_single_registration_photo_item, null);
            ViewHolder holder = new ViewHolder();
            holder.container = (LinearLayout) holderView.findViewById(R.id.photolist_single_reg_holder);
            holder.metaFieldName = (TextView) holderView.findViewById(R.id.photolist_single_reg_metafield_value);
            holder.gridView = (ExpandableGridView) holderView.findViewById(R.id.photolist_photo_grid);
            holder.slider = (ImageSlider) holderView.findViewById(R.id.image_slider);

            holder.metaFieldName.setVisibility(View.GONE);
            holder.gridView.setVisibility(View.GONE);

            // Thumbnails and attachments both come from the same list of existing attachments, so
            // they line up one to one.
            ArrayList<Drawable> drawableList = BaseAdapterCaptureOld.getAttachments(context, 0, app.iconExtensionDrawableId, photoCollection.getExistingAttachments());
            ArrayList<Attachment> attachments = photoCollection.getExistingAttachments();

            if(attachments.size() > 0)
            {
                holder.slider.setVisibility(View.VISIBLE);
                holder.container.setPadding(15,15,15,15);
            }
            else holder.container.setPadding(0,0,0,0);

            // Same slider setup as the read-only row, except that the third initialize argument is
            // false.
            holder.slider
                    .add(drawableList)
                    .addResultReceiver(this.resultReceiver)
                    .initialize(db, attachments, false, 4);

            return holderView;
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only the map icon is handled; clicks on any other view are ignored.
        switch(v.getId())
        {
            case R.id.map_icon:
                // The tag was set from the row's coordinate value when the row was built; a
                // missing tag opens nothing.
                String geolocation = (String) v.getTag();
                if(geolocation != null)
                {
                    try
                    {
                        // The value is split on ";" and its first two parts are joined with ",".
                        // For example, "55.6;12.5" opens "geo:55.6,12.5?z=4". A value without ";"
                        // has no second part, and that case is only logged.
                        String[] crds = geolocation.split(";");
                        String geo = crds[0] + "," + crds[1];

                        Uri gmmIntentUri = Uri.parse("geo:" + geo + "?z=4");
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        context.startActivity(mapIntent);
                    }
                    catch(ArrayIndexOutOfBoundsException e)
                    {
                        e.printStackTrace();
                        Log.e(TAG, "Failed to open map with " + geolocation);
                    }
                }
                break;
        }
    }

    /**
     * Recovers the field and option from the texts of the chosen spinner row: option text plus
     * field ID form the spinnerData key. Choosing the last entry opens the add-option dialog; any
     * other choice is stored in selectedValues with type 5.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        TextView value = (TextView) view.findViewById(R.id.photolist_spinner_value);
        TextView mfId = (TextView) view.findViewById(R.id.photolist_spinner_mf);

        Pair<String, String> pair;
        String option = value.getText().toString();
        String metaField = mfId.getText().toString();

        if(option.equals(context.getResources().getString(R.string.photo_reg_spinner_add_option)))
            pair = spinnerData.get(option + metaField);
        else pair = spinnerData.get(option + metaField);

        String selectedMetaField = pair.first;
        String selectedMetaOption = pair.second;

        // spinnerValues holds the same list object that showListData appends to, so its last index
        // is the add entry. With options "A" and "B" the list is A, B, add, and position 2 opens
        // the dialog.
        if(position == (spinnerValues.get(selectedMetaField).size() - 1))
        {
            Dialog fd = createAddMetaOptionDialog(selectedMetaField);
            fd.show();
        }
        else
        {
            // When the field has no stored value yet, the first browsing-history item for the same
            // meta field supplies the option ID in place of the chosen one. Finding one also
            // forces a rebuild so the spinner moves to that option.
            if (!selectedValues.containsKey(selectedMetaField))
            {
                String historyValue = null;
                Iterator<LocationHistoryItem> iterator = this.browsingHistory.iterator();
                while(iterator.hasNext())
                {
                    LocationHistoryItem item = iterator.next();
                    if(item.getMetaFieldID().toString().equals(selectedMetaField))
                    {
                        historyValue = String.valueOf(item.getMetaOptionID());
                        updateAdapter = true;
                        break;
                    }
                }

                if (historyValue != null)
                    selectedValues.put(selectedMetaField, new Pair<>(historyValue, 5));
                else selectedValues.put(selectedMetaField, new Pair<>(selectedMetaOption, 5));
            }
            else
            {
                // Once a value is stored, each later choice simply replaces it.
                selectedValues.put(selectedMetaField, new Pair<>(selectedMetaOption, 5));
            }
        }

        // The list is rebuilt only when the history supplied the value; the flag is then cleared
        // for the next callback.
        if(updateAdapter)
            this.notifyDataSetChanged();
        updateAdapter = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    /**
     * Builds the add-option dialog for one field but leaves showing it to the caller. It cannot be
     * dismissed by tapping outside, so it closes only through OK or Cancel, and both hide the
     * keyboard first.
     */
    private Dialog createAddMetaOptionDialog(final String metaFielId)
    {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.fragment_edit_text_dialog, null);
        capturedOptionNameEdit = (EditText) dialogView.findViewById(R.id.fragment_edit);
        capturedOptionNameEdit.setText("");
        capturedOptionNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);

        builder.setCancelable(false);
        final AlertDialog alert = builder
                .setTitle(R.string.photo_reg_spinner_dialog_title)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The OK handler reads the text at click time from the shared field, which
                        // holds this dialog's box because each new dialog replaces it.
                        imm.hideSoftInputFromWindow(capturedOptionNameEdit.getWindowToken(), 0);
                        addNewMetaOption(metaFielId, capturedOptionNameEdit.getText().toString());
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        imm.hideSoftInputFromWindow(capturedOptionNameEdit.getWindowToken(), 0);
                        dialog.cancel();
                    }
                })
                .setView(dialogView)
                .create();

        // Focus and the forced keyboard are set up before the dialog is returned, so typing can
        // start as soon as it is shown.
        capturedOptionNameEdit.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        return alert;
    }

    /**
     * Stores a new option for a field in one transaction, with a new UUID row and the next order
     * number. The transaction is marked successful only after the option insert succeeds; a failed
     * insert is logged and endTransaction then rolls back the UUID row as well.
     */
    private void addNewMetaOption(String metaFieldId, String newValue)
    {
        db.beginTransaction();
        try
        {
            // The pair holds an order number first and an option ID second, and both are used for
            // the new row.
            Pair<Integer, Integer> pair = TB_PhotoListMetaOption.getMaxOrderNumber(db, metaFieldId);
            int orderNumber = pair.first;
            int metaOptionID = pair.second;
            // Options created on the device get an option ID at or below zero. A lowest ID of 3
            // becomes -3, a lowest ID of 0 becomes -1, and a lowest ID of -3 becomes -4.
            metaOptionID = metaOptionID >= 1 ? -metaOptionID : metaOptionID - 1;
            int uuid = TB_UUIDStorage.insert(db);

            // The new option ID is also what ends up in addedItems and selectedValues. showListData
            // later compares it with the "ID" column to preselect the new option.
            long id = TB_PhotoListMetaOption.insert(db, metaOptionID, Integer.valueOf(metaFieldId), uuid, newValue, orderNumber, 0);
            if(id == -1)
                throw new SQLException("Failed to insert metaOption", TAG);
            else
            {
                db.setTransactionSuccessful();
                // The new option is recorded for the field and made its current value, and the
                // rebuild lets showListData select it.
                addedItems.put(Integer.valueOf(metaFieldId), metaOptionID);
                selectedValues.put(metaFieldId, new Pair<>(String.valueOf(metaOptionID), 5));
                this.notifyDataSetChanged();
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        db.endTransaction();
    }

    /**
     * Used only while the mode 1 photo row loads its pictures, and closed right after.
     */
    private Cursor picturesCursor;

    /**
     * Fills a field's spinner with its options from the database, then a "*" placeholder when
     * there are none, then the add entry. The created option in addedItems is preselected first;
     * failing that, the option stored in selectedValues; otherwise the spinner keeps its default.
     */
    private void showListData(ViewHolder holder, final int metaFieldId, final int position)
    {
        holder.spinner.setVisibility(View.VISIBLE);

        Cursor cursor = TB_PhotoListMetaOption.getMetaFieldMetaOptions(db, String.valueOf(metaFieldId));
        idList = new LinkedList<>();
        valueList = new ArrayList<>();

        boolean scanAdded = true;
        boolean scanSelected = true;

        int scanAddedPosition = 0;
        int scanSelectedPosition = 0;

        while(cursor.moveToNext())
        {
            String id = cursor.getString(cursor.getColumnIndex("ID"));
            String value = cursor.getString(cursor.getColumnIndex("Value"));

            // Holds the option created in this adapter for the field, or 0 when there is none, in
            // which case only a row whose ID is "0" would stop the search below.
            int craetedMetaOptionId = 0;
            try
            {
                if(this.addedItems.indexOfKey(metaFieldId) >= 0)
                    craetedMetaOptionId = this.addedItems.get(metaFieldId);
            }
            catch(Exception e)
            {
                Log.i(TAG, "Couldn`t find meta-option");
            }

            try
            {
                // The first row whose ID equals the stored value records its position.
                // scanAddedPosition serves as the running row index here while the search for the
                // created option is still going on.
                Pair<String, Integer> pair = selectedValues.get(String.valueOf(metaFieldId));
                if (pair != null && pair.first != null && pair.first.equals(id) && scanSelected)
                {
                    scanSelected = false;
                    scanSelectedPosition = scanAddedPosition;
                }
            }
            catch(Exception e)
            {
                Log.i(TAG, "Couldn`t find stored meta-option");
            }

            // Counts rows until the created option is found. For IDs "5", "-2", "8" with -2
            // created for the field, the search stops at 1 and the spinner selects position 1.
            if(scanAdded)
            {
                if(id.equals(String.valueOf(craetedMetaOptionId)))
                    scanAdded = false;
                else scanAddedPosition++;
            }

            this.idList.add(id);
            this.valueList.add(value);
            // Each row is registered under its text plus field ID so onItemSelected can map the
            // chosen text back to the option ID.
            this.spinnerData.put(value + metaFieldId, new Pair<>(String.valueOf(metaFieldId), id));
        }
        cursor.close();

        // The list is stored before the placeholder and add entries are appended, but it is the
        // same object, so both entries are included in it.
        this.spinnerValues.put(String.valueOf(metaFieldId), this.valueList);
        if(this.valueList.size() == 0)
        {
            // With no options the "*" entry keeps a choosable item ahead of the add entry, so
            // choosing position 0 does not open the dialog.
            this.idList.add("*");
            this.valueList.add("*");
            this.spinnerData.put("*" + metaFieldId, new Pair<>(String.valueOf(metaFieldId), "*"));
        }

        String addNew = context.getResources().getString(R.string.photo_reg_spinner_add_option);
        this.idList.add("add");
        this.valueList.add(addNew);
        // The add entry maps to option ID "-1"; onItemSelected detects it by position, not by this
        // ID.
        this.spinnerData.put(addNew + metaFieldId, new Pair<>(String.valueOf(metaFieldId), "-1"));

        BaseAdapterPhotoListSpinner mSpinnerAdapter =
                new BaseAdapterPhotoListSpinner(context, android.R.layout.simple_spinner_item, this.valueList, metaFieldId, false, "", null);

        holder.spinner.setPrompt(context.getResources().getString(R.string.photo_reg_spinner_dialog_promt) + " " + data.get(position).getMetaFieldName());
        holder.spinner.setAdapter(mSpinnerAdapter);

        // A freshly created option takes priority over a stored choice.
        if(scanAdded == false)
            holder.spinner.setSelection(scanAddedPosition);
        else if(scanSelected == false)
            holder.spinner.setSelection(scanSelectedPosition);

        // The listener is attached after the adapter and the selection are set.
        holder.spinner.setOnItemSelectedListener(this);
    }

    /**
     * Shows one text editor and fills it from selectedValues, or empties it when nothing is
     * stored. The prefill runs before the watcher is attached, so only edits made afterwards write
     * back, each storing the full text with the field's data type.
     */
    private void showData(ViewHolder holder, final int metaFieldId, int position, final int datatype, final EditText text)
    {
        text.setVisibility(View.VISIBLE);

        try
        {
            Pair<String, Integer> pair = selectedValues.get(String.valueOf(metaFieldId));
            if(pair != null)
                text.setText(pair.first);
            else
                text.setText("");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        text.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Every change stores the whole current text, so clearing the box stores an empty
                // string rather than removing the key.
                selectedValues.put(String.valueOf(metaFieldId), new Pair<>(s.toString(), datatype));
            }
        });
    }

    /**
     * Shows the date editor for a field, applying the device's date format and then any non-empty
     * stored date. Type 3 switches the editor to type 1; other types keep its default.
     */
    private void showDateData(ViewHolder holder, final int metaFieldId, int position, final int dataType, RelativeLayout dateLayout)
    {
        dateLayout.setVisibility(View.VISIBLE);
        final DateTimeEdit dateLayoutEdit = (DateTimeEdit) dateLayout.findViewById(R.id.photolist_single_reg_date_edit);
        if(dataType == 3)
            dateLayoutEdit.setType(1);

        try
        {
            Pair<String, Integer> pair = selectedValues.get(String.valueOf(metaFieldId));
            Pair<String, Boolean> dateFormat = DateTimeEdit.getDateFormat(context);
            // The format is applied before the stored date, and a missing or empty stored value
            // leaves the editor as it is.
            dateLayoutEdit.setSimpleDateFormat(dateFormat.first, dateFormat.second);

            if(pair != null)
            {
                if (pair.first != null && pair.first.length() > 0)
                    dateLayoutEdit.setDate(pair.first);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        final Button clearDate = (Button) dateLayout.findViewById(R.id.photolist_single_reg_date_button);
        clearDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The key is removed after clear(), so the field ends with no entry even if
                // clearing fires the watcher below.
                dateLayoutEdit.clear();
                selectedValues.remove(String.valueOf(metaFieldId));
            }
        });

        dateLayoutEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // Each finished change stores the editor's text under the field with the type
                // passed in, 3 or 8.
                selectedValues.put(String.valueOf(metaFieldId), new Pair<String, Integer>(s.toString(),dataType));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
    }
}
