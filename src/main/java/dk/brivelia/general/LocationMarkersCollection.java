/*
 * Keeps a list of location markers and builds it from the database for one document view.
 * getCurrentMarkerCollection selects deficiency rows by allowed IDs and optional filters, fetches
 * their markers and keeps only the visible ones. Along the way it marks the current deficiency's
 * marker as active. The other methods change or query the markers in place, and the list travels
 * through a Parcel as a count followed by each marker.
 */
package dk.brivelia.general;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_DeficiencyMarker;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class LocationMarkersCollection extends ArrayList<LocationMarker> implements Parcelable{
		
	private static final long serialVersionUID = -5245046328277309770L;

	public LocationMarkersCollection(){	}
	public void updateStatus(Integer status){
		for(final LocationMarker marker : this)
			marker.setStatus(status);

	}
	public void updateMarkersActiveStatus(boolean uiActive){
		for(final LocationMarker marker : this)
			marker.setActiveUIMode(uiActive);
	}	
	/**
	 * Starts from 0 and adds one to the highest number, so numbers 3 and 7 give 8 and an empty
	 * list gives 1. Numbers of -1 never raise the result.
	 */
	public int getNextMarkerNumber(){
		int result=0;
		for(final LocationMarker marker:this)
			if(marker.getNumber()>result)
				result = marker.getNumber();
		result++;		
		return result;
	}
		
	public static LocationMarkersCollection getCurrentMarkerCollection(
			final Context context,
			final List<Integer> allowedIDs, 
			final SQLiteDatabase db, 
			final Integer currentDocumentID, 
			final Integer currentActiveDeficiencyID, 
			final ArrayList<DeficiencyListFilter> filters,
			final boolean uiActive){
		LocationMarkersCollection result = new LocationMarkersCollection();
		String deficienciesWhereClause = "ID IN ( " + SQL.collectionToString(allowedIDs, ",") + " )";

		// the filters are applied only when none of them has predefined type 0 or 8
		boolean activeLocationMarkers=true;
		if (filters != null) {
			for (final DeficiencyListFilter filter : filters) {
				// The flag is overwritten on each pass, so the loop stops at the first filter of
				// type 0 or 8. An empty list keeps it true and still appends applyFilter.
				activeLocationMarkers = (filter.getPredefinedType() != 0 && filter.getPredefinedType() != 8);
				if (!activeLocationMarkers)
					break;
			}
			if (activeLocationMarkers) {
				deficienciesWhereClause+=BO_DeficiencyList.applyFilter(db, filters, currentDocumentID);
			}
		}		
		// deficiencyID -> deficiency
		final HashMap<Integer, Deficiency> filteredDeficiencies = new HashMap<Integer, Deficiency>();
		final List<Integer> allIDs = new LinkedList<Integer>();
		// Each matching deficiency is read once into the map, so every marker row can look up its
		// display ID and status without another query.
		Cursor c = db.query("Deficiency", null, deficienciesWhereClause, null, null, null, null);
		while (c.moveToNext()) {
			Deficiency d = (Deficiency) new Deficiency(db).fetch(c);
			filteredDeficiencies.put(d.getID(),d);
			allIDs.add(d.getID());
		}
		c.close();
		
		Cursor markers = TB_DeficiencyMarker.getDeficiencyMarkers(db, allIDs, false);
		
		while(markers.moveToNext()){
			Integer deficiencyID = markers.getInt(markers.getColumnIndex("Deficiency_ID"));
			Integer markerID = markers.getInt(markers.getColumnIndex("ID"));
			Integer x = markers.getInt(markers.getColumnIndex("X"));
			Integer y = markers.getInt(markers.getColumnIndex("Y"));
			// Falls back to -1 when the Number column index is not above 0.
			Integer number = markers.getColumnIndex("Number")>0?markers.getInt(markers.getColumnIndex("Number")):-1;
			Integer deficiencyFieldValue = filteredDeficiencies.get(deficiencyID).getDisplayID();	
			Integer status = filteredDeficiencies.get(deficiencyID).getStatus();
			// Statuses above 4 show as 1: a status of 6 becomes 1, while 3 stays 3.
			status = status>4?1:status;
			// A negative X or Y hides the marker, which also keeps it from being active.
			boolean visible = x>=0 && y>=0;
			Boolean active = (deficiencyID.equals(currentActiveDeficiencyID) && visible);
			if(filters!=null){
				for(final DeficiencyListFilter filter : filters){
					// With a type 8 filter, only the active marker stays visible.
					if(filter!=null && filter.getPredefinedType()==8){
						visible&=active;
					}
				}
			}
			// The active marker is kept only when uiActive is true; the other markers are
			// unaffected.
			if(active==true) visible&=uiActive;
			if(visible){
				LocationMarker currentMarker = new LocationMarker(
						markerID,
						deficiencyID,
						deficiencyFieldValue,
						active,
						new Point(x,y),
						status,
						number);
				result.add(currentMarker);
			}
			
		}
		markers.close();
		return result;
		
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		 dest.writeInt(size());
		 for(int i = 0; i < size(); i++){
		     // Each marker writes its own fields after the count, and the Parcel constructor reads
		     // the same count back before reading that many markers.
		     this.get(i).writeToParcel(dest,1);
		 }
	}
	
	public static final Parcelable.Creator<LocationMarkersCollection> CREATOR = new Parcelable.Creator<LocationMarkersCollection>() {

		@Override
		public LocationMarkersCollection createFromParcel(Parcel p) {
			return new LocationMarkersCollection(p);
		}

		@Override
		public LocationMarkersCollection[] newArray(int size) {
			return new LocationMarkersCollection[size];
		}
	};	
	
	private LocationMarkersCollection(Parcel p) {
		int numberOfMarkers = p.readInt();
		for (int i=0;i < numberOfMarkers;i++)
			this.add(LocationMarker.CREATOR.createFromParcel(p));
		
	}

	/**
	 * Returns a new list holding the same marker objects. Null entries are skipped, and a marker
	 * whose active value is null throws on unboxing, is logged and is left out.
	 */
	public LocationMarkersCollection getActiveMarkerCollection(){
		LocationMarkersCollection result = new LocationMarkersCollection();

		for(LocationMarker m:this)
		{
			if(m!=null)
				try {
					if(m.isActive())
					result.add(m);
				} catch (NullPointerException e) {					
					e.printStackTrace();
				}
		}
		
		return result;
	}

	/**
	 * Finds the first active marker and then removes it by position. Because itemToRemove is an
	 * int, remove(int) is chosen, not remove(Object). indexOf relies on equals, which
	 * LocationMarker does not override, so it finds this exact instance.
	 */
	public void removeActiveMarker(){
		int itemToRemove = -1;
		for(LocationMarker marker:this){
			if(marker.isActive()){
				itemToRemove = this.indexOf(marker);
				break;
			}
		}
		if(itemToRemove>-1)
		this.remove(itemToRemove);
	}




	
}
