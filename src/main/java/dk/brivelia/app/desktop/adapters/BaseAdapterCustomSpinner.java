/*
 * Backs a spinner with a list of display strings and inflates a fresh row for both the closed view
 * and the drop-down view. The two-argument constructor gives position-based item ids. The
 * four-argument one adds a list of area values aligned with the strings and a map from each area
 * value to the id that getItemId returns. All public methods synchronize on the adapter.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BaseAdapterCustomSpinner extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> data = new ArrayList<String>();
    private List<Integer> actualData = new LinkedList<Integer>();
    private HashMap<Integer, Integer> dataHash = new HashMap<Integer, Integer>();
    private int dropdownLayoutId = 0;
    private int dropdownTextViewId = 0;

    /**
     * Set to true by the two-argument constructor and cleared by the four-argument one after it
     * chains to it.
     */
    private boolean useOldLogicSpinner = false;

    public BaseAdapterCustomSpinner(Context context, List<String> data) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
        this.dropdownLayoutId = R.layout.photolist_spinner_simple_dropdown_item;
        this.dropdownTextViewId = R.id.spinnerTextItem;
        this.useOldLogicSpinner = true;
    }
    public BaseAdapterCustomSpinner(Context context, List<String> data, List<Integer> areas, HashMap<Integer, Integer> dataHash) {
        this(context, data);
        this.actualData = areas;
        this.dataHash = dataHash;
        this.useOldLogicSpinner = false;
    }

    public synchronized int getCount() {
        return data.size();
    }

    public synchronized Object getItem(int arg0) {
        if(arg0>=data.size()) {
            return null;
        }
        return data.get(arg0);
    }

    public synchronized long getItemId(int arg0) {
        if(this.useOldLogicSpinner == true)
            return Long.valueOf(arg0);

        // without a mapping the position serves as id
        if(dataHash.size() == 0)
            return arg0;

        // The area value at the position is looked up in the map. With areas [7, 9] and a map
        // holding 9→42, position 1 gives id 42. A position past the area list, or an area missing
        // from a non-empty map, makes these lines throw instead of returning.
        int actualId = actualData.get(arg0);
        int hashedId = dataHash.get(actualId);
        return hashedId;
    }

    public synchronized View getView(int position, View convertView, ViewGroup parent) {  
        View row = inflater.inflate(R.layout.photolist_spinner_simple_item, null);

        ViewHolder holder= new ViewHolder();
        holder.fieldValue   = (TextView) row.findViewById(R.id.photolist_spinner_value);
        // A position past the end of the list shows the first string, or an empty string if the
        // list is empty, instead of letting the exception escape.
        try {
            holder.fieldValue.setText(data.get(position));
        } catch(IndexOutOfBoundsException e) {
            holder.fieldValue.setText(data.isEmpty() ? "" : getItem(0).toString());
        }
        
        return row;
    }

    public synchronized View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down row uses the layout and text view ids set in the constructor, with the
        // same out-of-range fallback as getView.
        View row = inflater.inflate(this.dropdownLayoutId, null);
        ViewHolder holder= new ViewHolder();
        holder.fieldValue   = (TextView) row.findViewById(this.dropdownTextViewId);
        try {
            holder.fieldValue.setText(data.get(position));
        } catch(IndexOutOfBoundsException e) {
            holder.fieldValue.setText(data.isEmpty() ? "" : getItem(0).toString());
        }
        return row;
    }

    private static class ViewHolder {
        TextView fieldValue;
    }
}
