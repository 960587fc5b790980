/*
 * Works like the filters spinner but over plain strings. The collapsed action bar spinner shows a
 * fixed title above the selected string. The superclass gets the same array and the platform's
 * simple spinner item layout, so it handles the count, items and drop-down rows.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;

public class ArrayAdapterActionBarSpinner extends ArrayAdapter<CharSequence> {

    private LayoutInflater inflater;
    private String[] items;

    private Integer headerLayout;


    private String title;
    
    public ArrayAdapterActionBarSpinner(Context context, String headerTitle, String[] spinnerItems, Integer layout, Integer dropDownItemFallbackLayout) {
        super(context, android.R.layout.simple_spinner_item, android.R.id.text1, spinnerItems);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.title = headerTitle;
        this.items = spinnerItems;
        this.headerLayout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        // A row is built only for the blueprints header layout, and with any other layout the
        // returned view is null.
        if(headerLayout == R.layout.actionbar_dropdown_blueprints_header) {
            row= inflater.inflate(headerLayout, null);

            TextView headerTitle = (TextView) row.findViewById(R.id.actionbar_title);
            headerTitle.setText(title);

            TextView details= (TextView) row.findViewById(R.id.actionbar_subtitle);
            // The subtitle takes the selected string, so the header follows each selection while
            // the title stays fixed.
            details.setText(items[position]);
        }
            
        return row;

    }
}
