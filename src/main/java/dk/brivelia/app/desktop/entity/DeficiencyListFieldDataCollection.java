/*
 * An ArrayList of field data entries that goes into a Parcel as its size followed by each entry in
 * list order. It comes back by reading that count and rebuilding each entry through the entry
 * creator.
 */
package dk.brivelia.app.desktop.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DeficiencyListFieldDataCollection extends ArrayList<DeficiencyListFieldData> implements Parcelable {

	private static final long serialVersionUID = -2603007378295192867L;
	
	public DeficiencyListFieldDataCollection() {
		super();
	}
	private DeficiencyListFieldDataCollection(Parcel in) {
		super();
		int size = in.readInt();
		// Each entry consumes exactly the values it wrote, so the loop stays aligned only while
		// the entry's read and write orders match.
		for(int index = 0; index < size; index++){
			this.add(DeficiencyListFieldData.CREATOR.createFromParcel(in));
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.size());
		for (DeficiencyListFieldData fieldData : this) {
			fieldData.writeToParcel(out, 1);
		}
	}
	
	public static final Parcelable.Creator<DeficiencyListFieldDataCollection> CREATOR
		= new Parcelable.Creator<DeficiencyListFieldDataCollection>() {
		public DeficiencyListFieldDataCollection createFromParcel(Parcel source) {
			return new DeficiencyListFieldDataCollection(source);
		}
		
		public DeficiencyListFieldDataCollection[] newArray(int size) {
			return new DeficiencyListFieldDataCollection[size];
		}
	};
}
