/*
 * Builds the option rows for a dialog from two parallel lists, one of string resource ids and one
 * of drawable ids, so index i of one matches index i of the other. For non-owners the constructor
 * removes the lock and clear entries from both lists, leaving four rows instead of six. getView
 * writes each row's icon and title and, for an owner on a locked scribble, turns the lock row into
 * an unlock row.
 */
package dk.brivelia.app.desktop.adapters;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;

import java.util.Arrays;
import java.util.LinkedList;

public class ScribbleMoreDialogAdapter extends BaseAdapter {

    /**
     * These constants equal positions in the full six-entry list. In the non-owner list the later
     * entries shift up, so position 2 is export and position 4 does not exist.
     */
    public static final int SCRIBBLE_MORE_DIALOG_DIAL = 0;
    public static final int SCRIBBLE_MORE_REMOVE_ACCESS = 1;
    public static final int SCRIBBLE_MORE_DIALOG_LOCK = 2;
    public static final int SCRIBBLE_MORE_DIALOG_CLEAR_ALL = 3;
    public static final int SCRIBBLE_MORE_DIALOG_EXPORT = 4;
    public static final int SCRIBBLE_MORE_DIALOG_CONTACTS = 5;

    private LinkedList<Integer> items;
    private LinkedList<Integer> icons;
    private Context context;
    private Dialog parent;
    private boolean showOwnerOptions;
    private boolean isScribbleLocked;

    public ScribbleMoreDialogAdapter(Context context, Dialog parent, boolean showOwnerOptions, boolean isScribbleLocked) {
        items = new LinkedList<Integer>(Arrays.asList(
                R.string.scribble_options_help,
                R.string.scribble_options_remove_access,
                R.string.scribble_options_lock,
                R.string.scribble_options_clear,
                R.string.scribble_options_export,
                R.string.scribble_options_share));

        icons = new LinkedList<Integer>(Arrays.asList(
                R.drawable.scribble_dial,
                R.drawable.scribble_remove_user,
                R.drawable.scribble_lock,
                R.drawable.scribble_delete_all,
                R.drawable.scribble_export,
                R.drawable.scribble_email_contact));

        this.context = context;
        this.parent = parent;
        this.showOwnerOptions = showOwnerOptions;
        this.isScribbleLocked = isScribbleLocked;

        // Integer.valueOf makes remove match by value; a plain int would call remove(int index)
        // and delete the wrong entry.
        if (!showOwnerOptions) {
            items.remove(Integer.valueOf(R.string.scribble_options_lock));
            items.remove(Integer.valueOf(R.string.scribble_options_clear));
            icons.remove(Integer.valueOf(R.drawable.scribble_lock));
            icons.remove(Integer.valueOf(R.drawable.scribble_delete_all));
        }
    }

    /**
     * Gives callers the dialog this list is shown in.
     */
    public Dialog getParent() {
        return this.parent;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Returns the option's string resource id, which identifies an option whatever its
        // position in the shortened or full list.
        return items.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View listView;

        if (convertView == null) {
            listView = LayoutInflater.from(context).inflate(R.layout.file_list_item, null);
        } else {
            listView = convertView;
        }

        ImageView icon = (ImageView) listView.findViewById(R.id.GeneralListItem_Icon);
        icon.setImageDrawable(context.getResources().getDrawable(icons.get(position)));

        TextView title = (TextView) listView.findViewById(R.id.GeneralListItem_Title);
        // Passes a resource id, so the TextView looks up the localized string itself.
        title.setText(items.get(position));

        TextView data = (TextView) listView.findViewById(R.id.GeneralListItem_Data);
        data.setVisibility(View.GONE);

        // Show the unlock option instead of lock when the scribble is locked
        if (position == SCRIBBLE_MORE_DIALOG_LOCK) {
            // The owner check matters because position 2 is the lock row only in the owner list;
            // without it a non-owner's export row would be relabeled as unlock.
            if (this.isScribbleLocked) {
                if (this.showOwnerOptions) {
                    title.setText(R.string.scribble_unlock);
                    icon.setImageDrawable(context.getResources().getDrawable(R.drawable.scribble_unlock));
                }
            }
        }

        return listView;
    }

}
