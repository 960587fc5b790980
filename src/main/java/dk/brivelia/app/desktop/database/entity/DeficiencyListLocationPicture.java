/*
 * Carries one location picture of a deficiency list, which has a name, a file link, pixel
 * dimensions and a zoom-level count. It can be filled from SQLite through fetch or passed between
 * Android components as a Parcelable. Parcel transport encodes each absent Integer (except ID) as
 * -1, and the value constructor turns -1 back into null, so the write and read sides must agree on
 * both order and sentinel.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationPicture;

public class DeficiencyListLocationPicture extends Entity implements Parcelable {

    private Integer ID;
    private Integer deficiencyListID;
    private Integer filesID;
    private String name;
    private Integer width;
    private Integer height;
    private Integer zoomLevelCount;


    public Integer getID() {
        return ID;
    }

    public Integer getDeficiencyListID() {
        return deficiencyListID;
    }

    public Integer getFilesID() {
        return filesID;
    }

    public String getName() {
        return name;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public Integer getZoomLevelCount() {
        return zoomLevelCount;
    }

    public DeficiencyListLocationPicture(SQLiteDatabase db) {
        super(db, new TB_DeficiencyListLocationPicture());
    }

    /**
     * Builds a detached value object with no database or table descriptor, used by parcel reading.
     * Every Integer argument except ID that equals -1 is stored as null.
     */
    public DeficiencyListLocationPicture(Integer ID, Integer deficiencyListID, Integer filesID, String name, Integer width, Integer height, Integer zoomLevelCount) {
        super(null, null);
        this.ID = ID;
        this.deficiencyListID = deficiencyListID == -1 ? null : deficiencyListID;
        this.filesID = filesID == -1 ? null : filesID;
        this.name = name;
        // Example: a picture written with width null goes out as -1 and comes back here as null. A
        // stored width of genuinely -1 would also come back as null.
        this.width = width == -1 ? null : width;
        this.height = height == -1 ? null : height;
        this.zoomLevelCount = zoomLevelCount == -1 ? null : zoomLevelCount;
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<DeficiencyListLocationPicture> CREATOR = new Creator<DeficiencyListLocationPicture>() {
        @Override
        public DeficiencyListLocationPicture createFromParcel(Parcel in) {
            return new DeficiencyListLocationPicture(in);
        }

        @Override
        public DeficiencyListLocationPicture[] newArray(int size) {
            return new DeficiencyListLocationPicture[size];
        }
    };


    public DeficiencyListLocationPicture(Parcel in) {
        // Reads in exactly the order writeToParcel writes: ID, list, files, name, width, height,
        // zoom count. Reordering either side shifts every later field.
        this(in.readInt(), in.readInt(), in.readInt(), in.readString(), in.readInt(), in.readInt(), in.readInt());
    }

    @Override
    public Entity fetch(Cursor c) {

        // Unlike the parcel path, no column is checked for SQL NULL, so absent values are not
        // mapped to null here.
        ID = c.getInt(c.getColumnIndex("ID"));
        deficiencyListID = c.getInt(c.getColumnIndex("DeficiencyList_ID"));
        filesID = c.getInt(c.getColumnIndex("Files_ID"));
        name = c.getString(c.getColumnIndex("Name"));
        width = c.getInt(c.getColumnIndex("Width"));
        height = c.getInt(c.getColumnIndex("Height"));
        zoomLevelCount = c.getInt(c.getColumnIndex("ZoomLevelCount"));

        return this;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // ID is written without a null check, so it must be set, either through fetch or the
        // constructor, before parceling, or unboxing fails.
        dest.writeInt(ID);
        dest.writeInt(deficiencyListID == null ? -1 : deficiencyListID);
        dest.writeInt(filesID == null ? -1 : filesID);
        dest.writeString(name);
        dest.writeInt(width == null ? -1 : width);
        dest.writeInt(height == null ? -1 : height);
        dest.writeInt(zoomLevelCount == null ? -1 : zoomLevelCount);

    }
}
