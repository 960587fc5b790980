/*
 * Describes how one field depends on a master field: the chosen master value ID, a map of
 * master-related values, and whether the empty and add options are offered. In a Parcel it is
 * three ints, the map as a Serializable, and two booleans stored as 1 or 0. The private Parcel
 * constructor reads these back in that order.
 */
package dk.brivelia.app.desktop.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class FieldDependency implements Parcelable {

	private Integer fieldID;
	private Integer masterFieldID;
	/**
	 * The two-argument constructor leaves this at -1 and both option flags at true.
	 */
	private int masterFieldValueID = -1;
	private HashMap<Integer, Integer> masterValues;
	private boolean includeEmptyOption = true;
	private boolean includeAddOption = true;
	
	public FieldDependency(Integer fieldID, Integer masterFieldID) {
		this.fieldID = fieldID;
		this.masterFieldID = masterFieldID;
		this.masterValues = new HashMap<Integer, Integer>();
	}
	
	public Integer getFieldID() {
		return this.fieldID;
	}
	
	public void setFieldID(Integer fieldID) {
		this.fieldID = fieldID;
	}
	
	public Integer getMasterFieldID() {
		return this.masterFieldID;
	}
	
	public void setMasterFieldID(Integer fieldID) {
		this.masterFieldID = fieldID;
	}
	
	public int getMasterFieldValueID() {
		return this.masterFieldValueID;
	}
	
	public void setMasterFieldValueID(int fieldvalueID) {
		this.masterFieldValueID = fieldvalueID;
	}
	
	public HashMap<Integer, Integer> getMasterValues() {
		return this.masterValues;
	}
	
	public void setMasterValues(HashMap<Integer, Integer> data) {
		this.masterValues = data;
	}
	
	public void setIncludeEmptyOption(boolean flag) {
		this.includeEmptyOption = flag;
	}
	
	public void setIncludeAddOption(boolean flag) {
		this.includeAddOption = flag;
	}
	
	public boolean includeAddOption() {
		return this.includeAddOption;
	}
	
	public boolean includeEmptyOption() {
		return this.includeEmptyOption;
	}
	
	public FieldDependency(Integer fieldID, Integer masterFieldID, int masterFieldValueID, HashMap<Integer, Integer> values, boolean includeEmpty, boolean includeAdd) {
		// Delegating first creates an empty map, which is then replaced by the given values,
		// whether or not those are null.
		this(fieldID, masterFieldID);
		this.masterFieldValueID = masterFieldValueID;
		this.masterValues = values;
		this.includeEmptyOption = includeEmpty;
		this.includeAddOption = includeAdd;
	}
	
	private FieldDependency(Parcel in) {
		this(
				in.readInt(),
				in.readInt(),
				in.readInt(),
				(HashMap<Integer, Integer>)in.readSerializable(),
				in.readInt() == 1,
				in.readInt() == 1
		);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// writeInt unboxes fieldID and masterFieldID, so both must be non-null before parceling,
		// or a NullPointerException is thrown.
		out.writeInt(this.fieldID);
		out.writeInt(this.masterFieldID);
		out.writeInt(this.masterFieldValueID);
		// The map is written with Java serialization, and the Parcel constructor casts it back to
		// a HashMap without a type check.
		out.writeSerializable(this.masterValues);
		out.writeInt(this.includeEmptyOption ? 1 : 0);
		out.writeInt(this.includeAddOption ? 1 : 0);
	}
	
	public static final Parcelable.Creator<FieldDependency> CREATOR
		= new Parcelable.Creator<FieldDependency>() {
		public FieldDependency createFromParcel(Parcel source) {
			return new FieldDependency(source);
		}
		public FieldDependency[] newArray(int size) {
			return new FieldDependency[size];
		}
	};
}
