/*
 * Holds one option row of a list field: its ID, owning field, master value, storage reference,
 * text, sort number and synchronization status. Instances are filled from a database cursor by
 * fetch, rebuilt from a Parcel, or created in memory by newLocalOption. In the parcel form a null
 * Integer is written as -1, and the field constructor turns -1 back into null. writeToParcel and
 * the Parcel constructor must therefore keep the same seven-value order.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import dk.brivelia.app.desktop.database.TB_DeficiencyListFieldList;

public class DeficiencyListFieldList extends Entity implements Parcelable
{
	private Integer ID;
	private Integer deficiencyFieldID;
	private Integer masterValue;
	private Integer uuidStorageID;
	private String text;
	private Integer sortNumber;
	private Integer synchronizationStatus;

	public Integer getID() { return ID; }
	public Integer getDeficiencyFieldID() { return deficiencyFieldID; }
	public Integer getMasterValue() { return masterValue; }
	public Integer getUuidStorageID() { return uuidStorageID; }
	public String getText() { return text; }
	public Integer getSortNumber() { return sortNumber; }
	public Integer getSynchronizationStatus() { return synchronizationStatus; }

	public DeficiencyListFieldList()
	{
		super(null, new TB_DeficiencyListFieldList());
	}


	public DeficiencyListFieldList(SQLiteDatabase db)
	{
		super(db, new TB_DeficiencyListFieldList());
	}


	public DeficiencyListFieldList(Integer ID,
								   Integer deficiencyFieldID,
								   Integer masterValue,
								   Integer uuidStorageID,
								   String text,
								   Integer sortNumber,
								   Integer synchronizationStatus)
	{
		super(null, null);
		this.ID = ID;
		// -1 is the parcel's marker for null, so converting it here lets a field written as null
		// by writeToParcel come back as null; ID gets no conversion because it is always written
		// as is.
		this.deficiencyFieldID = deficiencyFieldID == -1 ? null : deficiencyFieldID;
		this.masterValue = masterValue == -1 ? null : masterValue;
		this.uuidStorageID = uuidStorageID == -1 ? null : uuidStorageID;
		this.text = text;
		this.sortNumber = sortNumber == -1 ? null : sortNumber;
		this.synchronizationStatus = synchronizationStatus == -1 ? null : synchronizationStatus;
	}


	public DeficiencyListFieldList(Parcel in)
	{
		// Reads in exactly the order writeToParcel writes: four ints, the text string, then two
		// ints; changing either side alone would shift every later field.
		this(in.readInt(),
			 in.readInt(),
			 in.readInt(),
			 in.readInt(),
			 in.readString(),
			 in.readInt(),
			 in.readInt());
	}


	/**
	 * Makes an option that is not read from a row: only ID and text are set, and the other Integer
	 * fields stay null.
	 */
	public static DeficiencyListFieldList newLocalOption(int _ID, String text)
	{
		DeficiencyListFieldList item = new DeficiencyListFieldList();
		item.ID = _ID;
		item.text = text;
		return item;
	}


	@Override
	public Entity fetch(Cursor c)
	{
		// Overwrites this instance from the cursor's current row by column name and returns the
		// same object, so the caller must position the cursor first.
		this.ID = c.getInt(c.getColumnIndex("ID"));
		this.deficiencyFieldID = c.getInt(c.getColumnIndex("DeficiencyField_ID"));
		this.masterValue = c.getInt(c.getColumnIndex("MasterValue"));
		this.uuidStorageID = c.getInt(c.getColumnIndex("UUIDStorage_ID"));
		this.text = c.getString(c.getColumnIndex("Text"));
		this.sortNumber = c.getInt(c.getColumnIndex("SortNumber"));
		this.synchronizationStatus = c.getInt(c.getColumnIndex("SynchronizationStatus"));
		return this;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Nullable fields go out as -1, e.g. a null sortNumber is written as -1 and the Parcel
		// constructor turns it back into null.
		dest.writeInt(this.ID);
		dest.writeInt(this.deficiencyFieldID == null ? -1 : deficiencyFieldID);
		dest.writeInt(this.masterValue == null ? -1 : masterValue);
		dest.writeInt(this.uuidStorageID == null ? -1 : uuidStorageID);
		dest.writeString(this.text);
		dest.writeInt(this.sortNumber == null ? -1 : sortNumber);
		dest.writeInt(this.synchronizationStatus == null ? -1 : synchronizationStatus);
	}


	/**
	 * Parcelable requires this static CREATOR to rebuild instances; it delegates to the Parcel
	 * constructor, which keeps the field order in one place.
	 */
	public static final Parcelable.Creator<DeficiencyListFieldList> CREATOR = new Parcelable.Creator<DeficiencyListFieldList>()
	{
		public DeficiencyListFieldList createFromParcel(Parcel in)
		{
			return new DeficiencyListFieldList(in);
		}


		public DeficiencyListFieldList[] newArray(int size)
		{
			return new DeficiencyListFieldList[size];
		}
	};
}
