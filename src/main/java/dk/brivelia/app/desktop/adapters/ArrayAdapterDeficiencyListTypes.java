/*
 * Lists capture types as rows, each showing an icon and a notice when that type has data awaiting
 * sync. On each getView call the row position is mapped to a query type, and the deficiency list,
 * safety round or safety round measure tables are asked for unsynced counts through the database
 * handle passed in. Counts are therefore queried again every time a row is drawn. The string array
 * supplies the row titles and, through getCount, the number of rows.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_SafetyRound;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;

public class ArrayAdapterDeficiencyListTypes extends ArrayAdapter<CharSequence> {

    private LayoutInflater inflater;
    private SQLiteDatabase db;
    private Context context;
    private String[] items;

    public ArrayAdapterDeficiencyListTypes(SQLiteDatabase db, Context context, String[] spinnerItems) {
        super(context, R.layout.file_list_item, R.id.GeneralListItem_Title, spinnerItems);
        this.db = db;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = spinnerItems;
    }

    @Override
    public int getCount() {
        // The row count comes from the array held here, not from the superclass.
        return items.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;

        row= inflater.inflate(R.layout.file_list_item, null);

        TextView header = (TextView) row.findViewById(R.id.GeneralListItem_Title);
        TextView details= (TextView) row.findViewById(R.id.GeneralListItem_Data);
        ImageView icon  = (ImageView) row.findViewById(R.id.GeneralListItem_Icon);
        LinearLayout layout=(LinearLayout) row.findViewById(R.id.GeneralListItem);

        // 0 and 1 are deficiency list types, 3 stands for safety rounds
        Integer queryType=0;
        boolean visible = false;

        // Position 0 queries type 1 and position 1 queries type 0. Every later position, such as
        // 2, is treated as safety rounds with type 3.
        if(position==0) {
            queryType = 1;
        } else if(position==1) {
            queryType= 0;
        } else {
            queryType= 3;
        }

        header.setText(items[position]);
        // The detail line starts hidden and the icon starts as the plain one, and both change only
        // when unsynced data is found below.
        details.setVisibility(LinearLayout.GONE);

        icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_capture_type));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, 5, 0, 5);
        layout.setLayoutParams(p);

        if(queryType == 0 || queryType == 1) {
            Integer unsyncedCount = TB_DeficiencyList.getUnsyncedDeficienciesCount(this.db, null, queryType);
            visible = unsyncedCount > 0;
        } else if(queryType == 3) {
            Integer unsyncedRoundCount = TB_SafetyRound.getUnsyncedSafetyRounds(this.db, null).size();
            // Measures are counted only when no round is unsynced, since either one is enough to
            // show the notice. For example, 0 unsynced rounds and 4 unsynced measures still make
            // the notice visible.
            if(unsyncedRoundCount==0) {
                unsyncedRoundCount = TB_SafetyRoundMeasure.getUnsyncedCount(this.db, null);
            }
            visible = unsyncedRoundCount > 0;
        }

        if(visible) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_capture_type_unsynced));
            details.setVisibility(LinearLayout.VISIBLE);
            details.setText(context.getResources().getString(R.string.capture_type_awaiting_sync));
            details.setTextAppearance(context, R.style.NotificationTextFont);
        }
            

        return row;

    }
}
