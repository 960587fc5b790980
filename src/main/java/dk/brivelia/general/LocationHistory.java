package dk.brivelia.general;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A list of chosen meta field/option pairs that can be parcelled. The count is written first and
 * then each item in turn. The private constructor reads the count and rebuilds that many items
 * through LocationHistoryItem.CREATOR. toHash turns the list into a map from field id to option
 * id.
 */
public class LocationHistory extends ArrayList<LocationHistoryItem> implements Parcelable
{
    private static final long serialVersionUID = -4377150794553938026L;

    public LocationHistory() {
        super();
    }

    public HashMap <Integer, Integer> toHash () {
        HashMap<Integer, Integer> hash = new HashMap<>();
        for (LocationHistoryItem item: this) {
            // If two items share a field id, the later one's option wins in the map.
            hash.put(item.getMetaFieldID(), item.getMetaOptionID());
        }
        return hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.size());
        for (int i = 0; i < this.size(); i++)
            this.get(i).writeToParcel(dest, 1);
    }

    private LocationHistory(Parcel p)
    {
        int size = p.readInt();
        // The count written first tells the loop how many items follow.
        for (int i = 0; i < size; i++)
            this.add(LocationHistoryItem.CREATOR.createFromParcel(p));
    }

    public static final Parcelable.Creator<LocationHistory> CREATOR = new Parcelable.Creator<LocationHistory>() {
        @Override
        public LocationHistory createFromParcel(Parcel source) {
            return new LocationHistory(source);
        }
        @Override
        public LocationHistory[] newArray(int size) {
            return new LocationHistory[size];
        }
    };
}
