/*
 * Lists the fields of a deficiency list filter as rows. The field whose ID is FILTER_NAME_ID shows
 * an editable filter name, and every other field shows a summary of the filter items chosen for
 * it. Items are held in a map from field ID to item list, and a field with no entry or an empty
 * list is shown as covering all values. Each edit to the name updates filterName, which
 * getFilterName reads back, and is also sent to the result receiver with FILTER_NAME_ID as the
 * result code.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilterItem;
import dk.brivelia.app.desktop.database.entity.DeficiencyListField;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilterItem;

import java.util.HashMap;
import java.util.List;

public class BaseAdapterDeficiencyFilterFields extends BaseAdapter {

	/**
	 * Field ID reserved for the name row, also used as the result code of name-change messages.
	 */
	public static final int FILTER_NAME_ID = -1;

    private LayoutInflater inflater;
    private List<DeficiencyListField> fields;
    private HashMap<Integer, List<DeficiencyListFilterItem>> items;
    private String filterName;
    private SQLiteDatabase db;
    private Context context;
    private ResultReceiver receiver;


    public BaseAdapterDeficiencyFilterFields(Context context, SQLiteDatabase db, String filterName, List<DeficiencyListField> fields, HashMap<Integer, List<DeficiencyListFilterItem>> items, ResultReceiver receiver) {
        this.context = context;
        this.db = db;
        this.filterName = filterName;
        this.fields = fields;
        this.items = items;
        this.receiver = receiver;
        this.inflater = LayoutInflater.from(context);
    }

    public String getFilterName() { return this.filterName; }

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		final DeficiencyListField field = fields.get(position);

		// A new row is inflated on every call, so each text watcher added below is attached to a
		// fresh EditText.
		convertView = inflater.inflate(R.layout.deficiency_filter_item, null);
            
		TextView title	        = (TextView) convertView.findViewById(R.id.filterItemTitle);
		TextView field_contents	= (TextView) convertView.findViewById(R.id.filterItemContents);
        EditText field_name     = (EditText) convertView.findViewById(R.id.filterItemName);
		
		title.setText(field.getName());

		if(field.getID() != BaseAdapterDeficiencyFilterFields.FILTER_NAME_ID) {
			field_name.setVisibility(View.GONE);
			field_contents.setVisibility(View.VISIBLE);
			// A field counts as unrestricted when the map has no list for it or an empty one, and
			// its row then shows the string resource for all.
			boolean allItemsTargeted = items.get(field.getID()) == null || items.get(field.getID()).size() == 0;
			if(!allItemsTargeted) {
				// The items go through the table helper with their field before being joined with
				// ", ", so two items give one line with a single separator between them.
				TB_DeficiencyListFilterItem.addTextRepresentation(context, db, items.get(field.getID()), field);
			}

			List<DeficiencyListFilterItem> filterItems = items.get(field.getID());
			String contents = !allItemsTargeted ? SQL.collectionToString(filterItems, ", ") : context.getString(R.string.all);
			field_contents.setText(contents);

		} else {
			field_name.setVisibility(View.VISIBLE);
			field_contents.setVisibility(View.GONE);

			field_name.setText(this.filterName);
        	
			field_name.addTextChangedListener(new TextWatcher() {
			    public void afterTextChanged(Editable s) {}

			    public void beforeTextChanged(CharSequence s, int start,
			        int count, int after) {
			    }

			    public void onTextChanged(CharSequence s, int start,
			        int before, int count) {
			    	// The adapter's copy of the name follows each keystroke, so getFilterName and
			    	// later rebinds of this row show the typed text.
			    	filterName   = s.toString();
	
					Bundle b = new Bundle();
			    	b.putCharSequence("name", s);
		    		receiver.send(BaseAdapterDeficiencyFilterFields.FILTER_NAME_ID, b);
			    }

			});
		}
	    return convertView;
	}

	@Override
	public int getCount() {
		return fields.size();
	}

	@Override
	public Object getItem(int idx) {
		return fields.get(idx);
	}

	@Override
	public long getItemId(int idx) {
		return fields.get(idx).getID();
	}
}
