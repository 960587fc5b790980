/*
 * Represents one section of a deficiency-list location picture: its name, a geometry string, a
 * rectangle in x, y, width and height, a thumbnail size, a timestamp and a deleted flag. The
 * instance is bound to its table through the base Entity and filled row by row by fetch, typically
 * through Entity.get. It exposes getters only.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationSection;

public class DeficiencyListLocationSection extends Entity {

    private Integer ID;
    private Integer locationPictureID;
    private String name;
    private String geometry;
    private Integer x;
    private Integer y;
    private Integer width;
    private Integer height;
    private Integer thumbnailSize;
    private String timestamp;
    private Boolean deleted;


    public Integer getID() {
        return ID;
    }

    public Integer getLocationPictureID() {
        return locationPictureID;
    }

    public String getName() {
        return name;
    }

    public String getGeometry() {
        return geometry;
    }

    public Integer getX() {
        return x;
    }

    public Integer getY() {
        return y;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public Integer getThumbnailSize() {
        return thumbnailSize;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public Boolean isDeleted() {
        return deleted;
    }

    public DeficiencyListLocationSection(SQLiteDatabase db) {
        super(db, new TB_DeficiencyListLocationSection());
    }

    /**
     * Every column is read without NULL checks, so the cursor must be on a row that has all of
     * these columns.
     */
    @Override
    public Entity fetch(Cursor c) {

        ID = c.getInt(c.getColumnIndex("ID"));
        // The link to the owning picture comes from the DeficiencyListLocationPicture_ID column.
        locationPictureID = c.getInt(c.getColumnIndex("DeficiencyListLocationPicture_ID"));
        name = c.getString(c.getColumnIndex("Name"));
        geometry = c.getString(c.getColumnIndex("Geometry"));
        x = c.getInt(c.getColumnIndex("X"));
        y = c.getInt(c.getColumnIndex("Y"));
        width = c.getInt(c.getColumnIndex("Width"));
        height = c.getInt(c.getColumnIndex("Height"));
        // The timestamp is kept as the raw stored text; no parsing happens here.
        timestamp = c.getString(c.getColumnIndex("TimeStamp"));
        thumbnailSize = c.getInt(c.getColumnIndex("ThumbnailSize"));
        // Deleted is stored as an integer, and only 1 counts as deleted: 0 or 2 both give false.
        deleted = c.getInt(c.getColumnIndex("Deleted")) == 1;

        return this;
    }
}
