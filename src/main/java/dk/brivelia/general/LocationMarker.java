/*
 * Holds one marker on a document: its marker and deficiency IDs, a display value, a Point
 * location, a status, a number and deleted/modified flags, and moves it through an Android Parcel.
 * Activity is kept twice, as the Boolean active and the Integer activeFlag. The seven-argument
 * constructors derive one from the other, but setActive and setActiveUIMode each change only their
 * own field. writeToParcel and the Parcel constructor share one fixed field order, so they must
 * change together.
 */
package dk.brivelia.general;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

public class LocationMarker implements Parcelable {
	private Integer markerID;
	private Integer deficiencyID;
	private Integer deficiencyIDFieldValue;
	private Boolean active;
	private Point location;
	private Integer status;
	private Integer number;
	/**
	 * Set to 0 or 1 by the Boolean constructor, and to UI_ACTIVE (2) or 1 by setActiveUIMode. Only
	 * 2 makes isActiveUI true, so a marker built as active (flag 1) is not UI-active until
	 * setActiveUIMode(true).
	 */
	private Integer activeFlag;
	
	public Integer getMarkerID() {
		return markerID;
	}
	public void setMarkerID(Integer markerID) {
		this.markerID = markerID;
	}
	public Integer getDeficiencyID() {
		return deficiencyID;
	}
	public void setDeficiencyID(Integer localID) {
		this.deficiencyID = localID;
	}
	public Integer getDeficiencyIDFieldValue() {
		return deficiencyIDFieldValue;
	}
	public void setDeficiencyIDFieldValue(Integer deficiencyIDFieldValue) {
		this.deficiencyIDFieldValue = deficiencyIDFieldValue;
	}
	public Boolean isActive() {
		return active;
	}
	public Boolean isActiveUI(){
		return activeFlag==UI_ACTIVE;
	}
	public void setActive(Boolean active) {
		this.active = active;
	}
	public void setActiveUIMode(Boolean active) {
		// Passing false stores 1 rather than 0, and the active field is left as it was.
		this.activeFlag = active ? UI_ACTIVE : 1;
	}
	public Point getLocation() {
		return location;
	}
	public void setLocation(Point location) {
		this.location = location;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public Integer getNumber() {
		return number;
	}
	public void setNumber(Integer number) {
		this.number = number;
	}

	public static final int UI_ACTIVE = 2;	
	
	private boolean deleted;
	private boolean modified;
	
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public LocationMarker(){
	}	
	
	/**
	 * The literal false selects the Boolean constructor, so the copy starts inactive with
	 * activeFlag 0. The location goes into a fresh Point, so moving one marker leaves the other in
	 * place, and deleted and modified start false.
	 */
	public LocationMarker(LocationMarker other, int markerID, int deficiencyIDFieldValue) {
		this(Integer.valueOf(markerID),
				other.getDeficiencyID(),
				Integer.valueOf(deficiencyIDFieldValue),
				false,
				new Point(other.getLocation()),
				other.getStatus(),
				other.getNumber());
	}
	
	public LocationMarker(Integer markerID, Integer deficiencyID, Integer deficiencyIDFieldValue, Boolean active, Point location, Integer status, Integer number) {
		this.markerID=markerID;
		this.deficiencyID=deficiencyID;
		this.deficiencyIDFieldValue = deficiencyIDFieldValue;
		this.active=active;
		this.location=location;
		this.status=status;
		this.number=number;
		// A true Boolean yields flag 1, never UI_ACTIVE.
		if(active==true) activeFlag=1;
		else activeFlag=0;
	}
		
	public LocationMarker(Integer markerID, Integer deficiencyID, Integer deficiencyIDFieldValue, Integer activeFlag, Point location, Integer status, Integer number) {
		this.markerID=markerID;
		this.deficiencyID=deficiencyID;
		this.deficiencyIDFieldValue = deficiencyIDFieldValue;
		this.activeFlag=activeFlag;
		this.location=location;
		this.status=status;
		this.number=number;
		// Any nonzero flag, including UI_ACTIVE, counts as active.
		this.active = activeFlag!=0;
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null IDs and a null flag are written as 0, so they read back as 0 instead of null.
		dest.writeInt(markerID!=null ? markerID : 0);
		dest.writeInt(deficiencyID!=null ? deficiencyID : 0);
		dest.writeInt(deficiencyIDFieldValue!=null ? deficiencyIDFieldValue : 0);
		dest.writeInt(activeFlag!=null ? activeFlag: 0);
		dest.writeInt(location.x);
		dest.writeInt(location.y);
		dest.writeInt(status);
		dest.writeInt(number);
		dest.writeInt(deleted?1:0);
		dest.writeInt(modified?1:0);
	}

	public static final Parcelable.Creator<LocationMarker> CREATOR = new Parcelable.Creator<LocationMarker>() {

		@Override
		public LocationMarker createFromParcel(Parcel p) {
			return new LocationMarker(p);
		}

		@Override
		public LocationMarker[] newArray(int size) {
			return new LocationMarker[size];
		}
	};
	
	public LocationMarker(Parcel p) {
		// Java evaluates arguments left to right, so the reads follow the write order. All-int
		// arguments select the Integer activeFlag constructor, so a written flag of 2 reads back
		// as activeFlag 2 with active true.
		this(p.readInt(),p.readInt(),p.readInt(),p.readInt(),new Point(p.readInt(),p.readInt()),p.readInt(),p.readInt());
		this.setDeleted(p.readInt()==1?true:false);
		this.setModified(p.readInt()==1?true:false);
	}
	
		       
}
