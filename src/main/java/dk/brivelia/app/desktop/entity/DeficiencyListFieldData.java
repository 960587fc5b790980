/*
 * Pairs one deficiency list field definition with the value entered for it on a single deficiency,
 * plus an optional list-option ID and a display color, and tracks whether the data has been
 * changed since it was built. Instances come from a cursor row, from a database lookup by field
 * ID, from a list-option lookup or from direct values. They travel between Android components as a
 * Parcelable whose write order and read order must match field for field.
 */
package dk.brivelia.app.desktop.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import dk.brivelia.app.desktop.database.entity.DeficiencyListField;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFieldList;

/**
 * Stores field data for a deficiency list field for a particular deficiency
 */
public class DeficiencyListFieldData implements Parcelable {
	private DeficiencyListField field;
	/**
	 * Empty defaults mean an instance built with no arguments prints nothing from toString, while
	 * field stays null until it is set.
	 */
	private String value = "";
	private String color = "";
	private Integer fieldListID = 0;
	/**
	 * Set to true by setField, setValue and setFieldListID but not by setColor or any constructor,
	 * so newly built data reads as unmodified.
	 */
	private boolean modified = false;
	
	public DeficiencyListFieldData() {
		super();
	}
	
	/**
	 * 
	 * @param c cursor positioned on a row holding the deficiency list field columns
	 * @param value value of the data for the field - as string
	 * @param fieldListID Used when we have a fixed set of values for the field - 
	 * 						select value from list where ID = fieldListID  
	 */
	public DeficiencyListFieldData(Cursor c, String value, Integer fieldListID) {
		// The field is created without a database handle because its attributes are read directly
		// from the cursor's current row.
		this.field = new DeficiencyListField(null);
		this.field.fetch(c);
		this.value = value;
		this.fieldListID = fieldListID;
	}
	
	public DeficiencyListFieldData(SQLiteDatabase db, int deficiencyListFieldID, String value, Integer fieldListID) {
		this.field = (DeficiencyListField) new DeficiencyListField(db).get(deficiencyListFieldID);
		this.value = value;
		this.fieldListID = fieldListID;
	}
	
	public DeficiencyListFieldData(SQLiteDatabase db, DeficiencyListField field, Integer fieldListID) {
		this.field = field;
		this.fieldListID = fieldListID;
		DeficiencyListFieldList fieldList = new DeficiencyListFieldList(db);
		// The value starts as the text of the list option whose ID is fieldListID, so the value
		// and the option agree from the start.
		this.value = ((DeficiencyListFieldList) fieldList.get(fieldListID)).getText();
	}
	
	public DeficiencyListFieldData(DeficiencyListField field, String value, Integer fieldListID) {
		this.field = field;
		this.value = value;
		this.fieldListID = fieldListID;
	}
	
	public DeficiencyListFieldData(Integer masterFieldID, String masterValue) {
		if (this.field == null) {
			// Only the master field ID and master value describe the field here, and there is no
			// entered value yet.
			this.field = new DeficiencyListField(masterFieldID, masterValue);
		}
		this.value = "";
		this.fieldListID = 0;
	}

	public DeficiencyListField getField() {
		return field;
	}

	public String getValue() {
		return value;
	}

	public String getColor() {
		return color;
	}

	public Integer getFieldListID() {
		return fieldListID;
	}
	
	public boolean isModified() {
		return modified;
	}
	
	public void setField(DeficiencyListField field) {
		this.modified = true;
		this.field = field;
	}

	public void setValue(String value) {
		this.modified = true;
		this.value = value;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setFieldListID(Integer fieldListID) {
		this.modified = true;
		this.fieldListID = fieldListID;
	}

	public void setModified(boolean m) {
		this.modified = m;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Entries without a value add nothing, so joining several entries lists only the filled-in
		// fields, one "Name: value" line each, e.g. "Floor: 2\n".
		if (this.value != null && this.value.length() > 0) {
			builder.append(this.field.getName());
			builder.append(": ");
			builder.append(this.value);
			builder.append("\n");
		}
		return builder.toString();
	}
	
	public DeficiencyListFieldData(Parcel in) {
		// Reads the seventeen field attributes, then the value and the list ID, in exactly the
		// order writeToParcel writes them. A master field ID that was written as -1 for null is
		// read back as -1 and passed to the field constructor in that form.
		this(new DeficiencyListField(
	            in.readInt(), in.readInt(), in.readInt(), in.readString(), in.readInt(), in.readInt() == 1, in.readInt(),
	            in.readString(), in.readInt(), in.readInt() == 1, in.readInt() == 1, in.readString(), in.readInt() == 1,
	            in.readInt() == 1, in.readInt() == 1, in.readInt() == 1, in.readInt() == 1),
	        in.readString(), in.readInt());
		// Modified and color are written last, so they are read only after the delegated
		// constructor has consumed everything before them.
		this.modified = in.readInt() == 1;
		this.color = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order is the wire format: any added attribute needs a matching read at the same
		// position in the Parcel constructor.
		out.writeInt(this.field.getID());
		out.writeInt(this.field.getDeficiencyListID());
		// writeInt takes a primitive, so a null master field ID is written as -1.
		out.writeInt(this.field.getMasterFieldID() == null ? -1 : this.field.getMasterFieldID());
		out.writeString(this.field.getName());
		out.writeInt(this.field.getDataType());
		out.writeInt(this.field.isSystem() ? 1 : 0);
		out.writeInt(this.field.getSystemType());
		out.writeString(this.field.getSystemName());
		out.writeInt(this.field.getSortNumber());
		out.writeInt(this.field.isOverview() ? 1 : 0);
		out.writeInt(this.field.isDetails() ? 1 : 0);
		out.writeString(this.field.getDefaultValue());
		out.writeInt(this.field.isVisibleForEntrepreneur() ? 1 : 0);
		out.writeInt(this.field.isEditableForEntrepreneur() ? 1 : 0);
		out.writeInt(this.field.isEditableForLevel2() ? 1 : 0);
		out.writeInt(this.field.isEditableForLevel3() ? 1 : 0);
		out.writeInt(this.field.isReusable() ? 1 : 0);
		// A null value or color is written as "" and a null list ID as 0, so a round trip through
		// a Parcel never restores nulls.
		out.writeString(this.value == null ? "" : this.value);
		out.writeInt(this.fieldListID == null ? 0 : this.fieldListID);
		out.writeInt(this.modified ? 1 : 0);
		out.writeString(this.color == null ? "" : this.color);
	}
	
	/**
	 * The collection classes call this creator directly to rebuild each entry in turn from a
	 * shared Parcel.
	 */
	public static final Parcelable.Creator<DeficiencyListFieldData> CREATOR
		= new Parcelable.Creator<DeficiencyListFieldData>() {
		public DeficiencyListFieldData createFromParcel(Parcel in) {
			return new DeficiencyListFieldData(in);
		}
		
		public DeficiencyListFieldData[] newArray(int size) {
			return new DeficiencyListFieldData[size];
		}
	};
}
