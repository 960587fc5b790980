/*
 * Represents a marker at an x/y position on a drawing, linked to a measure, and moves it between a
 * database cursor and an Android Parcel. fetch fills the fields from the current cursor row.
 * writeToParcel and the Parcel constructor must handle the same seven values in the same order,
 * since Parcel data carries no field names. Every field has a setter, so markers can be built or
 * edited in memory.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import dk.brivelia.app.desktop.database.TB_SafetyRoundMarker;

public class SafetyRoundMarker extends Entity implements Parcelable {
	/**
	 * Android looks up this static CREATOR field to rebuild markers from a Parcel, and it
	 * delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<SafetyRoundMarker> CREATOR = new Parcelable.Creator<SafetyRoundMarker>()
	{
		public SafetyRoundMarker createFromParcel(Parcel in)
		{
			return new SafetyRoundMarker(in);
		}

		public SafetyRoundMarker[] newArray(int size)
		{
			return new SafetyRoundMarker[size];
		}
	};

	private Integer ID;
	private Integer drawingID;
	private Integer measureID;
	private Integer x;
	private Integer y;
	private Boolean deleted;
	private Integer uuidStorageID;


	public Integer getID() {return ID;}
	public void setID(Integer ID) {this.ID = ID;}

	public Integer getDrawingID() {return drawingID;}
	public void setDrawingID(Integer drawingID) {this.drawingID = drawingID;}

	public Integer getMeasureID() {return measureID;}
	public void setMeasureID(Integer measureID) {this.measureID = measureID;}

	public Integer getX() {return x;}
	public void setX(Integer x) {this.x = x;}

	public Integer getY() {return y;}
	public void setY(Integer y) {this.y = y;}

	public Boolean getDeleted() {return deleted;}
	public void setDeleted(Boolean deleted) {this.deleted = deleted;}

	public Integer getUuidStorageID() {return uuidStorageID;}
	public void setUuidStorageID(Integer uuidStorageID) {this.uuidStorageID = uuidStorageID;}

	
	/**
	 * Binds no database. The Parcel constructor chains to it, so an unparcelled marker carries
	 * only field values.
	 */
	public SafetyRoundMarker() {super(null, new TB_SafetyRoundMarker());}
	
	public SafetyRoundMarker(SQLiteDatabase sqLiteDatabase) {
		super(sqLiteDatabase, new TB_SafetyRoundMarker());
	}


	public SafetyRoundMarker(android.os.Parcel in)
	{
		this();
		// The reads follow writeToParcel's order exactly: ID, drawing, measure, x, y, deleted,
		// uuid storage. A null written out as 0 comes back as 0, not null.
		this.ID = in.readInt();
		this.drawingID = in.readInt();
		this.measureID = in.readInt();
		this.x = in.readInt();
		this.y = in.readInt();
		this.deleted = in.readInt() == 1;
		this.uuidStorageID = in.readInt();
	}

	@Override
	public Entity fetch(Cursor cursor) {
		ID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMarker.COL_SERVER_ID));
		drawingID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMarker.COL_SAFETYROUND_DRAWING_ID));
		measureID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMarker.COL_SAFETYROUND_MEASURE_ID));
		x = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMarker.COL_X));
		y = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMarker.COL_Y));
		deleted = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMarker.COL_DELETED)) == 1;
		uuidStorageID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMarker.COL_UUID_STORAGE_ID));

		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(android.os.Parcel dest, int flags)
	{
		// writeInt needs a primitive, so each null Integer is written as 0 and a null deleted flag
		// as 0 (false).
		dest.writeInt(this.ID == null? 0 :this.ID);
		dest.writeInt(this.drawingID == null? 0 : this.drawingID);
		dest.writeInt(this.measureID == null? 0 :this.measureID);
		dest.writeInt(this.x == null? 0 :this.x);
		dest.writeInt(this.y == null? 0 : this.y);
		dest.writeInt(this.deleted != null && this.deleted ? 1:0);
		dest.writeInt(this.uuidStorageID == null? 0 : this.uuidStorageID);
	}

}
