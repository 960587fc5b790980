/*
 * Adapts a list of deficiency list filters to an action bar spinner. Its collapsed view is a
 * header showing a fixed title over the selected filter's name. The superclass gets the same list
 * and the platform's simple spinner item layout, so it supplies the count, items and drop-down
 * rows, and only the collapsed view is built here. The header also writes the filter's ID and
 * position into two extra text views.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;

import java.util.List;

public class ArrayAdapterActionBarFiltersSpinner extends ArrayAdapter<DeficiencyListFilter> {

    private LayoutInflater inflater;
    private List<DeficiencyListFilter> filters;
    private Integer headerLayout;
    private String title;

    public ArrayAdapterActionBarFiltersSpinner(Context context, String headerTitle, List<DeficiencyListFilter> spinnerItems, Integer layout, Integer dropDownItemFallbackLayout) {
        super(context, android.R.layout.simple_spinner_item, android.R.id.text1, spinnerItems);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.title = headerTitle;
        this.filters = spinnerItems;
        this.headerLayout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        // Only the blueprints header layout is handled, and for any other layout id the method
        // returns null. Unboxing the Integer compares it with the resource id by value.
        if(headerLayout == R.layout.actionbar_dropdown_blueprints_header) {
            row= inflater.inflate(headerLayout, null);

            TextView id     = (TextView) row.findViewById(R.id.actionbar_id);
            TextView pos    = (TextView) row.findViewById(R.id.actionbar_pos);
            // ID and position are written as text, so position 2 holding a filter with ID 17 sets
            // the id view to "17" and the position view to "2".
            id.setText(String.valueOf(filters.get(position).getID()));
            pos.setText(String.valueOf(position));

            TextView headerTitle = (TextView) row.findViewById(R.id.actionbar_title);
            headerTitle.setText(title);

            TextView details= (TextView) row.findViewById(R.id.actionbar_subtitle);
            details.setText(filters.get(position).getName());

        }
            
        return row;

    }
}
