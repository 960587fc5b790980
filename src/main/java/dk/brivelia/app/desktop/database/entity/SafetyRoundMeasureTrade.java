/*
 * Holds one link between a safety-round measure and a trade, with a deleted flag. It is filled
 * from a cursor by fetch through the Entity base's table mapping. It is also passed between
 * Android components as a Parcelable, where writeToParcel and the Parcel constructor must agree on
 * the order ID, measure ID, trade ID, deleted.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureTrade;

public class SafetyRoundMeasureTrade extends Entity implements Parcelable{
	
	private Integer safetyRoundMeasureID;
	private Integer safetyRoundTradeID;
	private Integer ID;
	private Boolean deleted;
	
	public Integer getSafetyRoundMeasureID() {
		return safetyRoundMeasureID;
	}

	public void setSafetyRoundMeasureID(Integer safetyRoundMeasureID) {
		this.safetyRoundMeasureID = safetyRoundMeasureID;
	}

	public Integer getSafetyRoundTradeID() {
		return safetyRoundTradeID;
	}

	public void setSafetyRoundTradeID(Integer safetyRoundTradeID) {
		this.safetyRoundTradeID = safetyRoundTradeID;
	}

	public Integer getID() {
		return ID;
	}

	public void setID(Integer ID) {
		this.ID = ID;
	}

	/**
	 * Returns the boxed value, which is null until fetch, setDeleted or the Parcel constructor
	 * sets it.
	 */
	public Boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}
	
	public SafetyRoundMeasureTrade() {
		this((SQLiteDatabase)null);
	}
	public SafetyRoundMeasureTrade(SQLiteDatabase db) {
		super(db, new TB_SafetyRoundMeasureTrade());
	}
	
	/**
	 * Reads ID first, even though the fields are declared in another order. deleted comes back as
	 * true only for a written 1.
	 */
	public SafetyRoundMeasureTrade(Parcel in){
		this();
		this.ID = in.readInt();
		this.safetyRoundMeasureID = in.readInt();
		this.safetyRoundTradeID = in.readInt();
		this.deleted = in.readInt() == 1;
	}


	@Override
	public Entity fetch(Cursor c) {
		ID = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureTrade.COL_SERVER_ID));
		safetyRoundMeasureID = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureTrade.COL_SAFETYROUND_MEASURE_ID));
		safetyRoundTradeID = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureTrade.COL_SAFETYROUND_TRADE_ID));
		// A stored 1 maps to true. Any other value, including 0, maps to false.
		deleted = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureTrade.COL_DELETED)) == 1;
		return this;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ID==null?0:ID);
		dest.writeInt(safetyRoundMeasureID==null?0:safetyRoundMeasureID);
		dest.writeInt(safetyRoundTradeID==null?0:safetyRoundTradeID);
		// A null deleted is written as 0, so it reads back as false rather than null.
		dest.writeInt(deleted!=null && deleted ? 1 : 0);
	}
	
	/**
	 * The static CREATOR field that Android uses to rebuild the link; newArray gives typed arrays
	 * of the requested size.
	 */
	public static final Parcelable.Creator<SafetyRoundMeasureTrade> CREATOR
	= new Parcelable.Creator<SafetyRoundMeasureTrade>() {
		public SafetyRoundMeasureTrade createFromParcel(Parcel in) {
			return new SafetyRoundMeasureTrade(in);
		}

		public SafetyRoundMeasureTrade[] newArray(int size) {
			return new SafetyRoundMeasureTrade[size];
		}
	};
}
