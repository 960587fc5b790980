/*
 * Keeps field dependencies keyed by the dependent field's ID and can give those keys as one
 * comma-separated string. It parcels as a count followed by each dependency. On reading, each
 * dependency is added again under its own field ID, so the keys are rebuilt rather than stored.
 */
package dk.brivelia.app.desktop.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DependencyCollection implements Parcelable {
	
	private HashMap<Integer, FieldDependency> data = new HashMap<Integer, FieldDependency>();
	
	public DependencyCollection() {

	}
	
	public HashMap<Integer, FieldDependency> getData() {
		return this.data;
	}
	
	public FieldDependency add(FieldDependency d) {
		// A second dependency with the same field ID replaces the first, and put returns the
		// replaced dependency, or null if there was none.
		return this.data.put(d.getFieldID(), d);
	}
	
	public FieldDependency get(Integer key) {
		return this.data.get(key);
	}
	
	public Set<Map.Entry<Integer, FieldDependency>> entrySet() {
		return this.data.entrySet();
	}
	
	/**
	 * returns field IDs separated by comma - I.e. "12,142,552,124" <br>
	 * Used mostly for building a WHERE clause to get data for the
	 * fields.
	 */
	public String getKeysStringSeparated() {
		StringBuilder keysList = new StringBuilder();
		for (Integer keys : data.keySet()) {
			keysList.append(String.valueOf(keys));
			keysList.append(",");
		}
		// For keys 12 and 142 the loop builds "12,142,", and the trailing comma is then removed to
		// give "12,142". An empty map gives "", and the order follows HashMap iteration rather
		// than insertion.
		if (keysList.length() > 0) {
			// Remove last comma in list
			keysList.deleteCharAt(keysList.length()-1);
		}
		return keysList.toString();
	}
	
	private DependencyCollection(Parcel in) {
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			this.add(FieldDependency.CREATOR.createFromParcel(in));
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Keys are not written, because the Parcel constructor recovers each one from the
		// dependency's own field ID.
		out.writeInt(this.data.size());
		for (Map.Entry<Integer, FieldDependency> entry : this.data.entrySet()) {
			entry.getValue().writeToParcel(out, 1);
		}
	}
	
	public static final Parcelable.Creator<DependencyCollection> CREATOR
		= new Parcelable.Creator<DependencyCollection>() {
		public DependencyCollection createFromParcel(Parcel source) {
			return new DependencyCollection(source);
		}
		public DependencyCollection[] newArray(int size) {
			return new DependencyCollection[size];
		}
	};
}
