/*
 * Backs a form spinner whose options are integer value ids. Each row is drawn from parallel lists
 * of texts, colours and meta keys, which keep the position order of the original id list. The
 * constructor keeps two copies of that full list (dataBackup and ids), while data holds the ids
 * currently shown. updateDependency narrows data to the values allowed for a master field's chosen
 * value, and the position, meta key and view methods translate between filtered and full
 * positions. addNewOption inserts a new value just before the final entry of every list, and
 * public methods synchronize on the adapter.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.entity.DeficiencyListField;
import dk.brivelia.app.desktop.entity.FieldDependency;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.view.SpinnerObserver;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Adapter class for spinners used on Deficiency list form view.
 */

public class BaseAdapterDeficiencyListSpinner extends BaseAdapter implements SpinnerObserver.SpinnerObservable {
    private final static String TAG = "BaseAdapterPhotoListSpinner";

    /**
     * Groups the views found in one inflated row; a fresh holder is filled on every getView or
     * getDropDownView call and is never stored on the view.
     */
    private static class ViewHolder {
        LinearLayout spinnerItemHolder;

        TextView fieldValue;
        TextView fieldListValue;
        TextView fieldIsSystem;
        TextView fieldSystemType;
        TextView fieldDataType;
        TextView fieldColor;
    }

    private LinkedList<Integer> data = new LinkedList<Integer>(); // ids of the currently listed options
    /**
     * Option texts indexed by position in the full id list (ids), not in the filtered data.
     */
    private ArrayList<String> textData= new ArrayList<String>();
    /**
     * Colour codes parallel to ids; read only when dataType is 8.
     */
    private ArrayList<String> colorData= new ArrayList<String>();

    private LinkedList<Integer> dataBackup = new LinkedList<Integer>(); // original collection
    private LinkedList<Integer> ids = new LinkedList<Integer>(); // copy of all possible IDs
    private LinkedList<String> metaKeys = new LinkedList<String>(); //  filter keys, matching with data[] values by position
    private TreeMap<Integer,String> dataMap = new TreeMap<Integer,String>(); // values of spinner items
    private LayoutInflater inflater;

    /**
     * Layout and text view used for dropdown rows, set in the constructor.
     */
    private int dropdownLayoutId =0;
    private int dropdownTextViewId =0;

    /**
     * Stays null until the first updateDependency call, and getMetaKey and updateDependency treat
     * null as no filter applied yet.
     */
    private TreeMap<Integer, Integer> metaKeysMap; // maps data ids to indexes of metaKeys
    private int masterFieldID, masterValueID; // latest masterFieldID and masterValueID
    private FieldDependency fieldDependency; // formular for filtering

    private Integer fieldID;
    private SQLiteDatabase db;
    /**
     * Loaded in the constructor; its isDisableAdd flag decides whether updateDependency keeps the
     * final add-new entry.
     */
    private DeficiencyListField field;
    private Integer deficiencyListID;
    private Integer dataType;

    private boolean isSystemField;
    private String systemType;

    public BaseAdapterDeficiencyListSpinner(SQLiteDatabase db, Context context, int textViewResourceId, ArrayList<String> textData, ArrayList<String> colorData, Integer fieldID, boolean isSystemField, String systemType, FieldDependency dependency, LinkedList<Integer> data, LinkedList<String> metaKeys, Integer deficiencyListID, Integer dataType){
        this.inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // data is stored as given, so filtering in updateDependency clears and refills the
        // caller's list too; the two clones keep the unfiltered order for index lookups.
        this.data = data;
        this.textData = textData;
        this.colorData = colorData;

        this.dataBackup = (LinkedList<Integer>) data.clone();
        this.ids = (LinkedList<Integer>) data.clone();
        this.metaKeys = metaKeys;
        this.fieldID = fieldID;

        this.isSystemField = isSystemField;
        this.systemType = systemType;

        this.fieldDependency = dependency;
        this.dataType = dataType;

        this.db = db;

        this.deficiencyListID = deficiencyListID;

        // indexOf finds the first occurrence, so a repeated id gets the text at its first
        // position.
        for (Integer id : data){
            dataMap.put(id, textData.get(data.indexOf(id)));
        }

        dropdownLayoutId = R.layout.photolist_spinner_simple_dropdown_item;
        dropdownTextViewId = R.id.spinnerTextItem;

        field = (DeficiencyListField) new DeficiencyListField(this.db).get(fieldID);
    }

    public FieldDependency getDependency(){
        return this.fieldDependency;
    }

    @Override
    public synchronized int getCount() {
        return data.size();
    }

    @Override
    public synchronized Object getItem(int position) {
        if (position >= data.size())
            return null;
        else
            return data.get(position);
    }

    @Override
    public synchronized long getItemId(int position) {
        // Returns the position itself rather than the value id; the id comes from getItem.
        return Long.valueOf(position);
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so each row gets fresh
        // hidden fields.
        View view = inflater.inflate(R.layout.photolist_spinner_simple_item, null);

        ViewHolder holder = new ViewHolder();

        holder.spinnerItemHolder = (LinearLayout)view.findViewById(R.id.spinnerItemHolder);

        holder.fieldValue = (TextView)view.findViewById(R.id.photolist_spinner_value);
        holder.fieldListValue = (TextView)view.findViewById(R.id.photolist_spinner_mf);
        holder.fieldIsSystem = (TextView)view.findViewById(R.id.deflist_spinner_system);
        holder.fieldSystemType = (TextView)view.findViewById(R.id.deflist_spinner_field_system_type);
        holder.fieldDataType = (TextView)view.findViewById(R.id.deflist_spinner_field_data_type);
        holder.fieldColor = (TextView)view.findViewById(R.id.deflist_spinner_field_color);

        holder.fieldDataType.setText("");
        holder.fieldColor.setText("");

        try {
            // dataMap is rebuilt from the full list so that ids added later by addNewOption get
            // their text; texts are found through ids because textData follows full-list order.
            if (dataBackup!=null){
                for (Integer id : dataBackup)
                    dataMap.put(id, textData.get(ids.indexOf(id)));
            }
            holder.fieldValue.setText(dataMap.get(data.get(position))); // text


            // data type color field
            int colorPos = ids.indexOf(data.get(position));
            // Data type 8 shows colour options: the row text takes a contrasting colour and the
            // colour code goes into a hidden field.
            if(dataType == 8 && colorPos >= 0 && colorData.size() > colorPos && colorData.get(colorPos) != null ) {
                int contrastTextColor = HelperFunc.getContrastTextColor(colorData.get(colorPos));
                holder.fieldValue.setTextColor(contrastTextColor);

                holder.fieldColor.setText(colorData.get(colorPos)); // color code
            }

        } catch (IndexOutOfBoundsException e){
            // An out-of-range lookup falls back to the string form of the first listed id.
            holder.fieldValue.setText(getItem(0).toString());
        }


        // The remaining TextViews carry metadata (meta key, system flag and type, data type)
        // beside the visible text; a null meta key is written as the text "null".
        String metaKey = String.valueOf(getMetaKey(position));
        holder.fieldListValue.setText(metaKey);

        holder.fieldIsSystem.setText(String.valueOf(isSystemField ? 1 : 0));
        holder.fieldSystemType.setText(systemType);
        holder.fieldDataType.setText(String.valueOf(dataType));

        return view;
    }

    @Override
    public synchronized View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view =  inflater.inflate(dropdownLayoutId, null);

        ViewHolder holder = new ViewHolder();

        holder.spinnerItemHolder = (LinearLayout)view.findViewById(R.id.spinnerTextItemHolder);

        holder.fieldValue = (TextView)view.findViewById(dropdownTextViewId);

        try {
            if (dataBackup!=null){
                for (Integer id : dataBackup)
                    dataMap.put(id, textData.get(ids.indexOf(id)));
            }


            holder.fieldValue.setText(dataMap.get(data.get(position)));

            // data type color field
            int colorPos = ids.indexOf(data.get(position));
            if(dataType == 8 && colorPos >= 0 && colorData.size() > colorPos && colorData.get(colorPos) != null ) {

                int contrastTextColor = HelperFunc.getContrastTextColor(colorData.get(colorPos));
                holder.fieldValue.setTextColor(contrastTextColor);

                // In the dropdown the colour code is parsed and painted as the row background
                // instead of being stored as text.
                holder.spinnerItemHolder.setBackgroundColor(Color.parseColor(colorData.get(colorPos)));
            }

        } catch (IndexOutOfBoundsException e){
            holder.fieldValue.setText(getItem(0).toString());
        }

        // The field id travels in the text view's private IME options string so it can be read
        // back from the row.
        holder.fieldValue.setPrivateImeOptions(String.valueOf(fieldID));

        return view;
    }

    /**
     * Maps a full-list position to its position in the filtered data, giving -1 when that id was
     * filtered out; when sizes match the position is returned unchanged. Example: full
     * [0,10,20,30,99], filtered [0,10,30,99], position 3 gives id 30 and result 2.
     */
    public synchronized int getFilteredPositionLocal(int position) {
        int newPosition =position;
        if (data.size() != dataBackup.size())
            return data.indexOf(dataBackup.get(position));
        else
            return newPosition;
    }

    /**
     * Before any filtering, position indexes metaKeys directly. After filtering, a listed value
     * uses its full-list index from metaKeysMap; an unmapped id takes the last meta key when it is
     * the last row (the add-new entry), otherwise the key at its index in ids, as for the empty
     * option. A null key at the raw position is returned as is, and any exception yields "-1".
     */
    public synchronized String getMetaKey(int position) {
        String res = "-1";
        try {
            res = metaKeys.get(position);
            if (res == null)
                return res;
            if (metaKeysMap != null){
                Integer id = data.get(position);
                if (metaKeysMap.containsKey(id))
                    res = metaKeys.get(metaKeysMap.get(id));
                else
                    if (position == data.size()-1)
                        res = metaKeys.get(metaKeys.size()-1);
                    else
                        res = metaKeys.get(ids.indexOf(id));
            }
        }catch (Exception e){
            res = "-1";
        }
        return res;
    }


    @Override
    public synchronized int getPosition(String item) {
        // Searches texts in full-list order, so the result is a full-list position, or -1 if the
        // text is absent.
        return textData.indexOf(item);
    }

    @Override
    public synchronized int getFilteredPosition(int position) {
        int newPosition =position;
        if (masterFieldID != 0 && masterValueID != 0)
            if (data.size() != dataBackup.size())
                return data.indexOf(dataBackup.get(position));

        return newPosition;
    }

    /**
     * Method is called before updating field value
     * Checks for possible indirect events, that have to trigger update
     *
     * @param observableFieldId
     * @param observableFieldValueID
     * @return  true if indirect event was detected and therefore update should occur
     */
    @Override
    public synchronized boolean updateDelayed(int observableFieldId, int observableFieldValueID) {
        // Refilters only when both the field id and the value id differ from the stored ones; e.g.
        // stored (5,12) and observed (5,13) return false without updating.
        if (masterFieldID!=observableFieldId && masterValueID!=observableFieldValueID ){
            updateDependency(observableFieldId, observableFieldValueID, -1);
            return true;
        }
        return false;
    }

    @Override
    public synchronized int updateDependency(Integer masterFieldId, Integer masterValueId, int selectedPosition) {
        if (fieldDependency!=null) {
            synchronized (this.data){
                try {
                    Integer fieldValueID = null;
                    int prevValueMetaKey = -1;
                    // Remember the selected id and its full-list index before data is cleared.
                    // With no prior filter, data is the full list, so the position is that index.
                    if (selectedPosition >= 0 && selectedPosition < this.data.size()){
                        fieldValueID = this.data.get(selectedPosition); // fieldValueID
                        if (metaKeysMap!=null && metaKeysMap.containsKey(fieldValueID))
                            prevValueMetaKey = metaKeysMap.get(fieldValueID);
                        else if (metaKeysMap == null)
                            prevValueMetaKey = selectedPosition;
                    }


                    this.data.clear();
                    metaKeysMap = new TreeMap<Integer, Integer>();



                    // values matching with master field
                    TreeMap<Integer, Integer> entries = new TreeMap<Integer, Integer>(); // possible entries to list as spinner dropdown options

                    // look up possible values for chosen value by master field
                    for (Map.Entry<Integer, Integer> entry : fieldDependency.getMasterValues().entrySet()) {
                        // getMasterValues maps each value id to the master value id it belongs to;
                        // a master id of 0 keeps the value for every master choice.
                        Integer dataValueID = entry.getKey();
                        Integer dataMasterID = entry.getValue();

                        if (dataMasterID != 0 && !dataMasterID.equals(masterValueId))
                            continue;
                        // Entries are keyed by full-list index so the TreeMap yields them in
                        // original order, e.g. masterValues {10:5, 20:6, 30:0} with master value 5
                        // over ids [0,10,20,30,99] gives {1:10, 3:30}.
                        int valueAt = ids.indexOf(dataValueID);
                        if (valueAt>=0) {
                            entries.put(valueAt, dataBackup.get(valueAt));
                        }
                    }

                    // The first full-list entry is placed ahead of the matches when the dependency
                    // asks for an empty option.
                    if (fieldDependency.includeEmptyOption()){
                        this.data.add(dataBackup.get(0));
                    }

                    TreeSet<Integer> treeSet = new TreeSet<Integer>(entries.keySet());
                    for (Integer index : treeSet){
                        this.data.add(entries.get(index));
                        // metaKeysMap records each listed id's full-list index, which getMetaKey
                        // and the reselect check below rely on.
                        this.metaKeysMap.put(entries.get(index), index);
                    }


                    // The final full-list entry, the add-new option, is appended unless the field
                    // disables adding; keeping both ends, the example gives [0,10,30,99].
                    if(!field.isDisableAdd()){
                        this.data.add(dataBackup.get(dataBackup.size()-1));
                    }


                    this.masterFieldID = masterFieldId;
                    this.masterValueID = masterValueId;
                    // The stored master ids feed updateDelayed and getFilteredPosition.
                    fieldDependency.setMasterFieldValueID(masterValueId);


                    // set new position
                    // find originals
                    if (fieldValueID != null && this.metaKeysMap.containsKey(fieldValueID)) {
                        // The previous selection's new index is returned only if it is still
                        // listed under the same full-list index it had before; otherwise the
                        // method falls through to -1.
                        int newFieldValuePos = metaKeysMap.get(fieldValueID);
                        if (newFieldValuePos == prevValueMetaKey) {
                            return this.data.indexOf(fieldValueID);
                        }
                    }
                } catch (NullPointerException e){
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                    Log.e(TAG, "Failed to update Spinner adapter according to master-value");
                }
            }

        } else {
            Log.i(TAG, "Dependency wasnt defined for " + fieldID + " field");
        }
        return -1;
    }

    public boolean areAllItemsSelectable(){
        return false;
    }

    /**
     * Used by new option dialogue e.g. when needing to add new option at spinner's populated list
     * @param fieldId target spinner Field ID
     * @param valueId newly added target option value ID
     * @param text newly added target option text value
     * @return position last item selection position
     */
    @Override
    public synchronized int addNewOption(Integer fieldId, Integer valueId, String text){
        // posPrev ends as the new option's index, one before the last entry; if both textData and
        // data have fewer than two entries nothing is inserted there and 0 is returned.
        int posPrev = 0;
        synchronized (this.textData){
            if(this.textData.size() >=2) {
                // add newly created option always as last (last option is already "new option"-option)
                this.textData.add(this.textData.size() - 1, text);
                posPrev = this.textData.size() - 2;
            }
        }

        synchronized (this.data) {
            if(this.data.size() >=2) {
                // Example: data [0,10,99] becomes [0,10,42,99] for valueId 42, and posPrev is 2.
                this.data.add(this.data.size() - 1, valueId);
                posPrev = this.data.size() - 2;
            }
        }

        // The full-list copies and metaKeys get the same insertion so position lookups stay
        // aligned; the new meta key is fieldId and valueId joined by an underscore, while
        // colorData is not extended and getView's size check covers the missing colour.
        if(this.dataBackup.size()  >=2)
            this.dataBackup.add(this.dataBackup.size() - 1, valueId);

        if(this.ids.size()  >=2){
            this.ids.add(this.ids.size() - 1, valueId);
            this.metaKeys.add(this.metaKeys.size() - 1, fieldId + "_" + valueId);
        }

        return posPrev;
    }

    @Override
    public void refresh() {
        // Notifies the attached spinner so rows are redrawn from the current lists.
        this.notifyDataSetChanged();
    }

}
