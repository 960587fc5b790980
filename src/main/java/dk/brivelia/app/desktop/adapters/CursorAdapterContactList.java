/*
 * Cursor-backed list adapter that copies the columns named in from into the views whose ids are in
 * to, matching them by position, and picks the row icon and layout from an integer item type. The
 * constructor fixes the icon once; newView inflates a layout for the type and caches its views in
 * a ViewHolder; bindView refills those cached views from the current cursor row whenever a row is
 * shown or reused.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.general.HelperFunc;

public class CursorAdapterContactList extends CursorAdapter {

    private String[] from;
    private int[] to;
    private Drawable icon;
    private LayoutInflater mInflater;
    private Context context;
    private int itemCount;
    private int itemType;
    private Resources res;

    public CursorAdapterContactList(Context context, Cursor c, int itemType, boolean autoRequery,
                                    String[] from, int[] to, int flags) {
        super(context, c, flags);
        this.context = context;
        this.res = context.getResources();
        this.from = from;
        this.to = to;
        // Only the first from.length ids in to are looked up, so to must have at least that many
        // entries and any extra ids are ignored.
        itemCount = from.length;
        this.itemType = itemType;

        mInflater = LayoutInflater.from(context);

        // Types not listed here, such as 0, leave icon null, so rows show no image.
        switch (itemType) {

            case 7:
            case 10:
            case 13:
            case 15:
            case 16:
                icon = res.getDrawable(R.drawable.icon_contact_person);
                break;

            case 12:
                icon = res.getDrawable(R.drawable.icon_contact_project);
                break;

            case 11:
                icon = res.getDrawable(R.drawable.icon_contact_company);
                break;

            case 14:
                icon = res.getDrawable(R.drawable.icon_contact_capture);
                break;

        }
    }

    @Override
    public View newView(final Context context, final Cursor cursor, ViewGroup parent) {
        // Types 15, 16 and any unlisted type keep this default user layout.
        View v = mInflater.inflate(R.layout.contact_user_list_item, null);

        switch (itemType) {

            case 11:
                v = mInflater.inflate(R.layout.contact_company_list_item, null);
                break;

            case 7:
            case 10:
                v = mInflater.inflate(R.layout.contact_user_list_item, null);
                break;

            case 14:
            case 12:
                v = mInflater.inflate(R.layout.contact_project_list_item, null);
                break;

            case 13:
                v = mInflater.inflate(R.layout.contact_list_item_multiselect, null);
                break;
        }


        ViewHolder holder = new ViewHolder();

        holder.tv = new TextView[itemCount];
        for (int i = 0; i < holder.tv.length; i++) {
            // findViewById returns null when a layout lacks an id; bindView skips those text
            // views.
            holder.tv[i] = (TextView) v.findViewById(to[i]);
        }

        holder.itemType = (TextView) v.findViewById(R.id.GeneralListItem_Type);
        holder.icon = (ImageView) v.findViewById(R.id.ContactListItem_Icon);

        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        //Get the holder view anew:
        ViewHolder holder = (ViewHolder) v.getTag();

        // Every layout used in newView must contain GeneralListItem_Type and ContactListItem_Icon,
        // because these holder fields are used without a null check.
        holder.itemType.setText(String.valueOf(itemType));

        for (int i = 0; i < itemCount; i++) {

            // Each name in from must be a column of the loader's query result, matched by name.
            final String data = cursor.getString(cursor.getColumnIndex(from[i]));

            holder.icon.setImageDrawable(icon);
            if (holder.tv[i] != null) {
                holder.tv[i].setText(HelperFunc.asciiToString(data));
            }
        }
    }

    //Holds the views of a list item so they are looked up only once
    private static class ViewHolder {
        ImageView icon;
        TextView[] tv;
        TextView itemType;
    }

}
