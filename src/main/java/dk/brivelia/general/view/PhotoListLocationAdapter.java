/*
 * Holds one photo-list metadata entry (a field's attributes, its stored value and an optional
 * picked option) and renders it as a "Name : value" line through toString. Instances come from raw
 * values, from table-row objects or from a positioned Cursor, and the shorter raw-value
 * constructors fill the missing members with defaults through the 15-argument one. toString shows
 * metaValue unless it is null, in which case it shows metaOptionValue, and it formats data type 3
 * as a date. Apart from metaFieldSystemType, every field is set only by a constructor.
 */
package dk.brivelia.general.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_PhotoListMetaField;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaValue;

public class PhotoListLocationAdapter {

	// MetaField table collumn and the corresponding field value
	private int metaFieldID;
	private int metaFieldServerID;
	private int metaFieldPhotoListId;
	private int metaFieldDataType;
	private int metaFieldActive;
	private int metaFieldOrderNumber;
	private int metaFieldSystemType;
	private int metaFieldIsLocation;
	private int metaFieldIncludedInMobile;
	private String metaFieldName;

	/**
	 * A null here makes toString fall back to metaOptionValue, while an empty string makes
	 * toString return an empty string.
	 */
	private String metaValue;
	
	//MetaOption table collumns and the corresponding field value
	private int metaOptionID;
	private int metaOptionServerID;
	private int metaOptionOrderNumber;
	private String metaOptionValue;

	//MetaValue row id
	private int metaValueID;

	public int getMetaFieldID() {
		return metaFieldID;
	}

	public int getMetaFieldServerID() {
		return metaFieldServerID;
	}

	public int getMetaFieldPhotoListId() {
		return metaFieldPhotoListId;
	}

	public int getMetaFieldDataType() {
		return metaFieldDataType;
	}

	public int getMetaFieldActive() {
		return metaFieldActive;
	}

	public int getMetaFieldOrderNumber() {
		return metaFieldOrderNumber;
	}

	public int getMetaFieldSystemType() {
		return metaFieldSystemType;
	}

	public int getMetaFieldIsLocation() {
		return metaFieldIsLocation;
	}

	public int getMetaFieldIncludedInMobile() {
		return metaFieldIncludedInMobile;
	}

	public String getMetaFieldName() {
		return metaFieldName;
	}

	public String getMetaValue() {
		return metaValue;
	}

	public int getMetaOptionID() {
		return metaOptionID;
	}

	public int getMetaOptionServerID() {
		return metaOptionServerID;
	}

	public int getMetaOptionOrderNumber() {
		return metaOptionOrderNumber;
	}

	public String getMetaOptionValue() {
		return metaOptionValue;
	}

	public void setMetaFieldSystemType(int metaFieldSystemType) {
		this.metaFieldSystemType = metaFieldSystemType;
	}

	/**
	 * Stays 0 unless the table-row constructor received a non-null value row.
	 */
	public int getMetaValueID() {
		return metaValueID;
	}

	public PhotoListLocationAdapter(int metaFieldID, int metaFieldServerID, int metaFieldPhotoListId,
			int metaFieldDataType, int metaFieldActive, int metaFieldOrderNumber, int metaFieldSystemType,
			int metaFieldIsLocation, int metaFieldIncludedInMobile, String metaFieldName, String metaValue,
			int metaOptionID, int metaOptionServerID, int metaOptionOrderNumber, String metaOptionValue) {

		this.metaFieldID = metaFieldID;
		this.metaFieldServerID = metaFieldServerID;
		this.metaFieldPhotoListId = metaFieldPhotoListId;
		this.metaFieldDataType = metaFieldDataType;
		this.metaFieldActive = metaFieldActive;
		this.metaFieldOrderNumber = metaFieldOrderNumber;
		this.metaFieldSystemType = metaFieldSystemType;
		this.metaFieldIsLocation = metaFieldIsLocation;
		this.metaFieldIncludedInMobile = metaFieldIncludedInMobile;
		this.metaFieldName = metaFieldName;
		this.metaValue = metaValue;
		this.metaOptionID = metaOptionID;
		this.metaOptionServerID = metaOptionServerID;
		this.metaOptionOrderNumber = metaOptionOrderNumber;
		this.metaOptionValue = metaOptionValue;
	}
	
	/**
	 * Builds from table-row objects, and metaFieldID, the photo-list id, the active, location and
	 * mobile flags and all option members keep their defaults.
	 */
	public PhotoListLocationAdapter(Context context, SQLiteDatabase db, TB_PhotoListMetaField metaField, TB_PhotoListMetaValue metaValue){
		// Each Integer cast is unboxed into an int, so a null in ID, DataType, SystemType or
		// OrderNumber throws NullPointerException.
		this.metaFieldServerID= (Integer)metaField.getValue("ID");
		this.metaFieldDataType = (Integer)metaField.getValue("DataType");
		this.metaFieldName = (String)metaField.getValue("Name");
		this.metaFieldSystemType = (Integer)metaField.getValue("SystemType");
		this.metaFieldOrderNumber = (Integer)metaField.getValue("OrderNumber");
		if(metaValue!=null){
			this.metaValueID = (Integer)metaValue.getValue("ID");
			// String.valueOf turns a missing Value into the text "null", which the check below
			// treats as absent, as it does any casing of that text.
			String value = String.valueOf(metaValue.getValue("Value"));
			// Read even when Value is present. Kept boxed, as a row with a plain text value has
			// no option id.
			Integer valuePhotoListMetaOptionsID = (Integer)metaValue.getValue("PhotoListMetaOption_ID");
			// Example: Value null with option id 7 gives "7", Value "Oak" gives "Oak", and both
			// null give "null".
			this.metaValue = (value!=null&&!value.equalsIgnoreCase("null"))?value:String.valueOf(valuePhotoListMetaOptionsID);
		}else{
			this.metaValueID = 0;
			// An empty value, not null, means toString prints nothing for an entry without a value
			// row.
			this.metaValue = "";
		}
		
	}

	/**
	 * Take the values from a data cursor and instantiate a class based on them
	 * @param data
	 *            Cursor containing all PhotoListLocationAdapter data
	 */
	public PhotoListLocationAdapter(Cursor data) {
		// The cursor must sit on a row, and the same _id, ID, Value and OrderNumber columns fill
		// both the field and the option members, so metaOptionValue equals metaValue.
		// metaFieldDataType stays 0, so no date formatting applies.
		this.metaFieldID = data.getInt(data.getColumnIndex("_id"));
		this.metaFieldServerID = data.getInt(data.getColumnIndex("ID"));
		this.metaFieldName = data.getString(data.getColumnIndex("Name"));
		this.metaFieldOrderNumber = data.getInt(data.getColumnIndex("OrderNumber"));
		this.metaValue = data.getString(data.getColumnIndex("Value"));
		this.metaOptionID = data.getInt(data.getColumnIndex("_id"));
		this.metaOptionServerID = data.getInt(data.getColumnIndex("ID"));
		this.metaOptionValue = data.getString(data.getColumnIndex("Value"));
		this.metaOptionOrderNumber = data.getInt(data.getColumnIndex("OrderNumber"));
	}

	public PhotoListLocationAdapter(int metaFieldID, int metaFieldServerID, int metaFieldPhotoListId,
			int metaFieldDataType, int metaFieldActive, int metaFieldOrderNumber, int metaFieldSystemType,
			int metaFieldIsLocation, int metaFieldIncludedInMobile, String metaFieldName) {
		// A null metaValue with an empty option value makes hasMetaOptionReference true and
		// toString return an empty string.
		this(metaFieldID, metaFieldServerID, metaFieldPhotoListId, metaFieldDataType, metaFieldActive,
				metaFieldOrderNumber, metaFieldSystemType, metaFieldIsLocation, metaFieldIncludedInMobile,
				metaFieldName, null, 0, 0, 0, "");
	}

	public PhotoListLocationAdapter(int metaFieldID, int metaFieldServerID, int metaFieldOrderNumber, int metaOptionID,
			int metaOptionServerID, int metaOptionOrderNumber, String metaFieldName, String metaValue,
			String metaOptionValue) {
		// The data type is passed as 0, so toString never formats this entry as a date.
		this(metaFieldID, metaFieldServerID, 0, 0, 0, metaFieldOrderNumber, 0, 0, 0, metaFieldName, metaValue,
				metaOptionID, metaOptionServerID, metaOptionOrderNumber, metaOptionValue);
	}

	public PhotoListLocationAdapter(int metaOptionID, String metaFieldName, String metaValue, String metaOptionValue) {
		// metaOptionID fills both field ids here, while the option ids and the numeric attributes
		// are 0.
		this(metaOptionID, metaOptionID, 0, 0, 0, 0, 0, 0, 0, metaFieldName, metaValue, 0, 0, 0, metaOptionValue);
	}

	/**
	 * Without a meta value the displayed value is taken from the option
	 * field value (as for pick a value lists)
	 */
	public boolean hasMetaOptionReference() {
		// Never true after the table-row constructor. The field-only constructor, a SQL NULL Value
		// read from a cursor, or an explicit null make it true.
		return (metaValue == null);
	}

	@Override
	public String toString() {
		StringBuilder valueString = new StringBuilder();

		String currentValue = (hasMetaOptionReference()) ? metaOptionValue : metaValue;

		// A null or empty value selects nothing, so the whole result is an empty string rather
		// than a line with a blank value.
		if (currentValue != null && currentValue.length() > 0) {

			/*
			 * Create the output string using the metaField name and the selected
			 * metaOption value
			 */
			valueString.append(metaFieldName);
			valueString.append(" : ");

			// Example: name "Room", data type 0 and value "12" produce "Room : 12" followed by a
			// newline.
			if (metaFieldDataType != 3) {// not a date field
				valueString.append(currentValue);
			} else {// a date field
				// The value must parse as a long, otherwise Long.valueOf throws
				// NumberFormatException.
				long timestamp = Long.valueOf(currentValue);
				valueString.append(DateTimeEdit.getDefaultDateString(timestamp));
			}
			valueString.append("\n");
		}

		return valueString.toString();
	}
}
