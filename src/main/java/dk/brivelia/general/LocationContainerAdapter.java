/*
 * Carries the state of one location view between Android components as a Parcelable. That state is
 * a list of markers, a slash-separated title path, several ids, the image size, a zoom level count
 * and the LocationHistory of chosen meta options. writeToParcel and the Parcel constructor must
 * keep exactly the same field order, because the values are read back by position. The title and
 * the history grow through appendTitle and appendLocation. The marker list is filled through
 * putData and emptied with clearData.
 */
package dk.brivelia.general;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LocationContainerAdapter implements Parcelable {
    /**
     * The list and the StringBuilder are stored as given, not copied, so later changes by the
     * caller show here. Note that lp_id comes before containerId in this order.
     */
    public LocationContainerAdapter(ArrayList<LocationMarker> markerData, StringBuilder title, int lp_id, Integer deficiencySectionID, int containerId, int filesId, int width, int height, int zoomLevelCount) {
        this.markerData = markerData;
        this.title = title;
        this.lp_id = lp_id;
        this.deficiencySectionID = deficiencySectionID;
        this.containerId = containerId;
        this.filesId = filesId;
        this.width = width;
        this.height = height;
        this.zoomLevelCount = zoomLevelCount;
        this.location = new LocationHistory();
    }

    public LocationContainerAdapter(int containerId, int lp_id, Integer deficiencySectionID, int filesId, int width, int height, int zoomLevelCount) {
        // The short constructor takes containerId first and reorders the arguments for the full
        // one.
        this(new ArrayList<LocationMarker>(), new StringBuilder(), lp_id, deficiencySectionID, containerId, filesId, width, height, zoomLevelCount);
    }

    public LocationContainerAdapter(Parcel in) {
        this.markerData = new ArrayList<>();
        // The markers are read with this class's loader, in the order writeToParcel wrote them.
        in.readList(this.markerData, getClass().getClassLoader());
        this.title = new StringBuilder(in.readString());
        this.lp_id = in.readInt();
        Integer sectionID = in.readInt();
        // -1 marks a missing section
        this.deficiencySectionID = sectionID == -1 ? null : sectionID;
        this.containerId = in.readInt();
        this.filesId = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
        this.zoomLevelCount = in.readInt();
        // The history is read last, just as it is written last.
        this.location = in.readParcelable(LocationHistory.class.getClassLoader());
    }

    public void clearData() {
        markerData.clear();
    }

    public void putData (int id, int x, int y, int value1, int value2) {
        // id fills the first three LocationMarker arguments, and false and the point (x, y)
        // follow.
        this.markerData.add(new LocationMarker(id, id, id, false, new Point(x,y), value1, value2));
    }

    public ArrayList<LocationMarker> getMarkerData() {
        return markerData;
    }

    public LocationMarker getMarkerAt (int index) {
        return markerData.get(index);
    }

    public int getContainerId() {
        return containerId;
    }

    public void appendTitle (String addedTitle) {
        // Parts are joined with '/': appending "A" and then "B" gives "A/B", with no leading
        // slash.
        if (title.length() > 0)
            title.append('/');

        title.append(addedTitle);
    }

    public String getTitle() {
        return title.toString();
    }

    public int getLocationPictureId() {
        return lp_id;
    }

    public Integer getLocationSectionID() {
        return deficiencySectionID;
    }

    public int getFilesId() {
        return filesId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getZoomLevelCount() {
        return zoomLevelCount;
    }

    public LocationHistory getLocation() {
        return location;
    }

    public void setLocation(LocationHistory location) {
        this.location = location;
    }

    public boolean appendLocation (LocationHistoryItem item) {
        // contains uses LocationHistoryItem.equals, which compares only the field and option ids.
        // An item that differs only in name is therefore rejected. Returns whether the item was
        // added.
        if (!location.contains(item)) {
            location.add(item);
            return true;
        }
        return false;
    }

    public List<Integer> getDeficiencyIDs() {
        // One id per marker, in list order, with duplicates kept.
        List<Integer> ids = new LinkedList<>();
        for (LocationMarker marker: markerData) {
            ids.add(marker.getDeficiencyID());
        }
        return ids;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(markerData);
        dest.writeString(title.toString());
        dest.writeInt(lp_id);
        // A null section is written as -1. A real section id of -1 therefore comes back as null
        // after unparcelling.
        dest.writeInt(deficiencySectionID == null ? -1 : deficiencySectionID);
        dest.writeInt(containerId);
        dest.writeInt(filesId);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(zoomLevelCount);
        dest.writeParcelable(location, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LocationContainerAdapter> CREATOR = new Parcelable.Creator<LocationContainerAdapter>() {
        @Override
        public LocationContainerAdapter createFromParcel(Parcel source) {
            return new LocationContainerAdapter(source);
        }
        @Override
        public LocationContainerAdapter[] newArray(int size) {
            return new LocationContainerAdapter[size];
        }
    };

    private ArrayList<LocationMarker> markerData;
    private StringBuilder title;
    private int lp_id, containerId, filesId;
    private Integer deficiencySectionID;
    private int width, height;
    private int zoomLevelCount;
    private LocationHistory location;
}
