/*
 * Indexes field data entries by the ID of their field definition so that values can be updated by
 * field ID. It parcels as a count followed by key-and-entry pairs, which the private Parcel
 * constructor reads back in the same order.
 */
package dk.brivelia.app.desktop.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class DeficiencyListFieldDataHash extends HashMap<Integer, DeficiencyListFieldData> implements Parcelable {
	private static final long serialVersionUID = -7921211949758690502L;

	public DeficiencyListFieldDataHash() {
		super();
	}
	public DeficiencyListFieldDataHash(DeficiencyListFieldDataCollection fields) {
		super();
		for (DeficiencyListFieldData field : fields) {
			// Entries that share a field ID keep only the later one, so the map can end up smaller
			// than the source collection.
			this.put(field.getField().getID(), field);
		}
	}
	private DeficiencyListFieldDataHash(Parcel in) {
		super();
		int size = in.readInt();
		for(int index = 0; index < size; index++){
			this.put(in.readInt(), DeficiencyListFieldData.CREATOR.createFromParcel(in));
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.size());
		for (Map.Entry<Integer, DeficiencyListFieldData> entry : this.entrySet()) {
			out.writeInt(entry.getKey());
			entry.getValue().writeToParcel(out, 1);
		}
	}
	
	/**
	 * Both set overloads ignore an unknown field ID and mark a found entry modified. A String
	 * argument updates the value and an Integer argument updates the list ID.
	 */
	public void set(Integer fieldID, String value) {
		DeficiencyListFieldData fieldData = this.get(fieldID);
		if (fieldData != null) {
			fieldData.setValue(value);
		}
	}
	
	public void set(Integer fieldID, Integer listID) {
		DeficiencyListFieldData fieldData = this.get(fieldID);
		if (fieldData != null) {
			fieldData.setFieldListID(listID);
		}
	}
	
	public static final Parcelable.Creator<DeficiencyListFieldDataHash> CREATOR
		= new Parcelable.Creator<DeficiencyListFieldDataHash>() {
		public DeficiencyListFieldDataHash createFromParcel(Parcel source) {
			return new DeficiencyListFieldDataHash(source);
		}
		
		public DeficiencyListFieldDataHash[] newArray(int size) {
			return new DeficiencyListFieldDataHash[size];
		}
	};
}
