/*
 * Holds one condition of a deficiency-list filter: the owning filter's ID, the field and its
 * datatype, an operator code and a value string. It is filled from a cursor by fetch, saved
 * through insert or update to the table named by TB_DeficiencyListFilterItem, and passed between
 * components as a Parcel. stringRepresentation is display text that travels in the Parcel but is
 * neither read from nor written to the table. toCgiString combines the operator's server text with
 * the value for use as a request string.
 */
package dk.brivelia.app.desktop.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilterItem;

public class DeficiencyListFilterItem extends Entity implements Parcelable
{
	private int ID;
	private int deficiencyListFilterID;
	private int deficiencyListFieldID;
	private int deficiencyListFieldDatatype;
	private int operator;
	private String value;

	/**
	 * Display-only text; fetch does not set it, and toString falls back to the default when it is
	 * null.
	 */
	private String stringRepresentation;


	public int getID()
	{
		return ID;
	}


	public int getDeficiencyListFilterID()
	{
		return deficiencyListFilterID;
	}


	/**
	 * The owning filter ID is saved as DeficiencyFilter_ID, so it must be set before insert or
	 * update.
	 */
	public void setDeficiencyListFilterID(int ID)
	{
		this.deficiencyListFilterID = ID;
	}


	public int getDeficiencyListFieldID()
	{
		return deficiencyListFieldID;
	}


	public int getDeficiencyListFieldDatatype()
	{
		return deficiencyListFieldDatatype;
	}


	public int getOperator()
	{
		return operator;
	}


	public String getValue()
	{
		return value;
	}


	public String getStringRepresentation()
	{
		return stringRepresentation;
	}


	public void setStringRepresentation(String stringRepresentation)
	{
		this.stringRepresentation = stringRepresentation;
	}


	/**
	 * Parses value as an integer and stores it as the operator; e.g. value "3" sets operator 3. A
	 * null or non-numeric value raises NumberFormatException, whose trace is printed while
	 * operator keeps its previous value.
	 */
	public void processOperatorValuePair()
	{
		try
		{
			operator = Integer.valueOf(value);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
	}


	public DeficiencyListFilterItem(SQLiteDatabase db)
	{
		super(db, new TB_DeficiencyListFilterItem());
	}


	public DeficiencyListFilterItem(int id,
									int deficiencyListFilterID,
									int deficiencyListFieldID,
									int deficiencyListFieldDatatype,
									int operator,
									String value,
									String stringRepresentation)
	{
		super(null, null);
		this.ID = id;
		this.deficiencyListFilterID = deficiencyListFilterID;
		this.deficiencyListFieldID = deficiencyListFieldID;
		this.deficiencyListFieldDatatype = deficiencyListFieldDatatype;
		this.operator = operator;
		this.value = value;
		this.stringRepresentation = stringRepresentation;
	}


	/**
	 * Reads five ints and then two strings, in writeToParcel's order.
	 */
	public DeficiencyListFilterItem(Parcel in)
	{
		this(in.readInt(),
			 in.readInt(),
			 in.readInt(),
			 in.readInt(),
			 in.readInt(),
			 in.readString(),
			 in.readString());
	}


	/**
	 * Fills this instance in place from the current row and returns it; stringRepresentation is
	 * left as it was.
	 */
	@Override
	public Entity fetch(Cursor c)
	{
		this.ID = c.getInt(c.getColumnIndex("ID"));
		this.deficiencyListFilterID = c.getInt(c.getColumnIndex("DeficiencyFilter_ID"));
		this.deficiencyListFieldID = c.getInt(c.getColumnIndex("DeficiencyField_ID"));
		this.deficiencyListFieldDatatype = c.getInt(c.getColumnIndex("DeficiencyFieldDatatype"));
		this.operator = c.getInt(c.getColumnIndex("Operator"));
		this.value = c.getString(c.getColumnIndex("Value"));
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
		// The order must match the Parcel constructor exactly, since the fields are positional.
		dest.writeInt(this.ID);
		dest.writeInt(this.deficiencyListFilterID);
		dest.writeInt(this.deficiencyListFieldID);
		dest.writeInt(this.deficiencyListFieldDatatype);
		dest.writeInt(this.operator);
		dest.writeString(this.value);
		dest.writeString(this.stringRepresentation);
	}


	public static final Parcelable.Creator<DeficiencyListFilterItem> CREATOR = new Parcelable.Creator<DeficiencyListFilterItem>()
	{
		public DeficiencyListFilterItem createFromParcel(Parcel in)
		{
			return new DeficiencyListFilterItem(in);
		}


		public DeficiencyListFilterItem[] newArray(int size)
		{
			return new DeficiencyListFilterItem[size];
		}
	};


	@Override
	public ContentValues getContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put("ID", this.ID);
		cv.put("DeficiencyFilter_ID", this.deficiencyListFilterID);
		cv.put("DeficiencyField_ID", this.deficiencyListFieldID);
		cv.put("DeficiencyFieldDatatype", this.deficiencyListFieldDatatype);
		cv.put("Operator", this.operator);
		cv.put("Value", this.value);
		return cv;
	}


	@Override
	public boolean insert()
	{
		// A result greater than 0 from SQL.insert counts as success.
		long result = SQL.insert(db, getContentValues(), TB_DeficiencyListFilterItem.TABLENAME);
		return result > 0;
	}


	@Override
	public boolean update()
	{
		// Matches the row by ID, so ID must be the stored row's value.
		long result = SQL.update(db, ID, getContentValues(), TB_DeficiencyListFilterItem.TABLENAME, "ID");
		return result > 0;
	}


	@Override
	public String toString()
	{
		return stringRepresentation != null ? stringRepresentation : super.toString();
	}


	/**
	 * Joins the operator's server text and the value with "_", e.g. server text "op" and value "5"
	 * give "op_5"; when the server text is empty only the value is returned.
	 */
	public String toCgiString()
	{
		String toReturn = TB_DeficiencyListFilterItem.getOperatorServerRepresentation(operator);
		toReturn = (toReturn.length() > 0) ? (toReturn + "_" + value) : value;
		return toReturn;
	}
}
