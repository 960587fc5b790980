/*
 * Shows polygon messages as rows of author, date and text. Authors are looked up in a
 * user-id-to-name map, and a creator id of -1 stands for the active user. The current date,
 * formatted once in the constructor with a caller-supplied pattern, is stripped from creation
 * dates that contain it, so messages from the day the adapter was built show only what follows the
 * date.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.entity.PolygonData;
import dk.brivelia.app.desktop.entity.PolygonDataCollection;
import dk.brivelia.app.desktop.entity.ScribbleUser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScribbleMessageBoardAdapter extends BaseAdapter {

    private Context context;
    private PolygonDataCollection messages;
    private SparseArray<String> userMap;
    private ScribbleUser activeUser;
    /**
     * Fixed at construction, so it is not refreshed while the adapter lives.
     */
    private String currentDate;
    private static final String TAG = "ScribbleMessageBoardAdapter";

    public ScribbleMessageBoardAdapter(Context c, PolygonDataCollection data, SparseArray<String> userMap, ScribbleUser activeUser, String currentDateFormat) {
        this.context = c;
        this.messages = data;
        this.userMap = userMap;
        this.activeUser = activeUser;
        SimpleDateFormat sdf = new SimpleDateFormat(currentDateFormat, Locale.getDefault());
        // Wrapping the current time in a second Date gives the same instant as new Date().
        this.currentDate = sdf.format(new Date(new Date().getTime()));
        Log.i(TAG, "Created");
    }

    public int getCount() {
        return messages.size();
    }

    public Object getItem(int position) {
        return messages.get(position);
    }

    public long getItemId(int position) {
        return messages.get(position).getId();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View listView;

        if (convertView == null) {
            listView = LayoutInflater.from(context).inflate(R.layout.scribble_message_board_item, null);
        } else {
            listView = convertView;
        }

        TextView author = (TextView) listView.findViewById(R.id.author);
        TextView message = (TextView) listView.findViewById(R.id.message);

        PolygonData data = messages.get(position);

        int userId = data.getCreatedBy();
        // A creator id of -1 is treated as the active user, so their name comes from the map under
        // the active user's id.
        if (data.getCreatedBy() == -1) {
            userId = this.activeUser.getId();
        }

        String dateData = data.getCreationDate();
        // The cut is made by length from the start, so it assumes the date is a prefix followed by
        // exactly one separator. With current date "D" and creation date "D 14:30", skipping "D"
        // plus one character leaves "14:30".
        if (dateData.contains(this.currentDate)) {
            dateData = dateData.substring(this.currentDate.length() + 1);
        }

        // An id missing from the map yields null, which string concatenation prints as "null".
        String authorStr = userMap.get(userId);
        author.setText(authorStr + ": (" + dateData + ")");
        message.setText(data.getText());

        return listView;
    }

}
