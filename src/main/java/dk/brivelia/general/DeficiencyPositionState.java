package dk.brivelia.general;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds information regarding deficiency-positions.
 * 
 */
public class DeficiencyPositionState implements Comparable<DeficiencyPositionState>, Parcelable {
    /**
     * The fields are public and mutable; the write order below must follow them.
     */
    public int deficiencyID;
    public int x;
    public int y;
    public int status;

    /**
     * Default constructor
     */
    public DeficiencyPositionState() {

    }

    /**
     * Constructor for DeficiencyPositionState
     * 
     * @param id id of the deficiency
     * @param x x-coordinates of the position
     * @param y y-coordinates of the position
     * @param status status of the deficiency
     */
    public DeficiencyPositionState(int id,
            int x, int y, int status) {
        this.deficiencyID = id;
        this.x = x;
        this.y = y;
        this.status = status;
    }

    /**
     * Constructor for parcel-state array
     * 
     * @param source parcel
     */
    public DeficiencyPositionState(Parcel source) {
        // The four ints are read in the order writeToParcel writes them: id, x, y, status.
        this(source.readInt(), source.readInt(), source.readInt(), source.readInt());
    }

    @Override
    public int compareTo(DeficiencyPositionState compareWith) {
        // Ordered by deficiency id
        int a = deficiencyID;
        int b = compareWith.deficiencyID;

        // Ordering uses deficiencyID only, so states with equal ids compare as 0 whatever x, y and
        // status are. Comparing instead of subtracting avoids overflow; for example,
        // Integer.MIN_VALUE - 1 would wrap to a positive number.
        return a < b ? -1 : a > b ? 1 : 0;
    }

    @Override
    public String toString() {
        // Only the id is shown.
        return String.valueOf(deficiencyID);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeInt(deficiencyID);
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeInt(status);
    }

    public static final Parcelable.Creator<DeficiencyPositionState> CREATOR =
            new Parcelable.Creator<DeficiencyPositionState>() {
                public DeficiencyPositionState createFromParcel(Parcel source) {
                    return new DeficiencyPositionState(source);
                }

                public DeficiencyPositionState[] newArray(int size) {
                    return new DeficiencyPositionState[size];
                }
            };
}
