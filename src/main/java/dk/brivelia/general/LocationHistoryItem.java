/*
 * One pair of a meta field id and an option id, with an optional name, that can be parcelled.
 * Equality and hashing use only the ids, so lists that search with equals treat items with
 * different names as the same. Parcelling writes field, option and then name, and the Parcel
 * constructor reads them back in that order.
 */
package dk.brivelia.general;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationHistoryItem implements Parcelable{
    public Integer getMetaFieldID() {
        return metaFieldID;
    }

    public Integer getMetaOptionID() {
        return metaOptionID;
    }

    public String getMetaName() {
        return metaName;
    }

    private Integer metaFieldID, metaOptionID;
    private String metaName;

    public LocationHistoryItem(Integer metaFieldID, Integer metaOptionID, String metaName) {
        this.metaFieldID = metaFieldID;
        this.metaOptionID = metaOptionID;
        this.metaName = metaName;
    }

    public LocationHistoryItem(Integer metaFieldID, Integer metaOptionID) {
        this(metaFieldID, metaOptionID, null);
    }

    public LocationHistoryItem(Parcel in) {
        // Arguments are evaluated left to right, so the reads follow the order writeToParcel used.
        this(in.readInt(), in.readInt(), in.readString());
    }

    public static final Parcelable.Creator<LocationHistoryItem> CREATOR = new Parcelable.Creator<LocationHistoryItem>() {
        @Override
        public LocationHistoryItem createFromParcel(Parcel source) {
            return new LocationHistoryItem(source);
        }
        @Override
        public LocationHistoryItem[] newArray(int size) {
            return new LocationHistoryItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both ids are unboxed to int here, so a null id throws NullPointerException. A null name
        // is written and read back as null.
        dest.writeInt(metaFieldID);
        dest.writeInt(metaOptionID);
        dest.writeString(metaName);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof LocationHistoryItem)) {
            return false;
        }

        LocationHistoryItem c = (LocationHistoryItem) o;
        // The name is ignored. A null metaFieldID on this object throws NullPointerException.
        return this.metaFieldID.equals(c.getMetaFieldID()) && this.metaOptionID.equals(c.getMetaOptionID());
    }

    @Override
    public int hashCode() {
        // Hashing only the option id stays consistent with equals, because equal items always
        // share that id. A null option id throws when unboxed.
        return metaOptionID;
    }
}
