/*
 * Holds one master project row. fetch copies named columns from a SQLite cursor into the fields,
 * the getters expose them, and isEmpty reports whether the four case counts are all zero. The
 * object also crosses Android component boundaries as a Parcelable, so writeToParcel and the
 * Parcel constructor must handle the same fields in the same order with matching types. The
 * database constructor gives Entity the handle and a TB_MasterProject, while the Parcel
 * constructor restores only this class's own fields from the parcel.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import dk.brivelia.app.desktop.database.TB_MasterProject;

public class MasterProject extends Entity implements Parcelable {

    private       Integer ID;
    private       Integer caseAdminUserID;
    private       String  caseAdminName;
    private       Integer caseOwnerCompanyID;
    private       String  caseOwnerName;
    private       String  name;
    private       String  number;
    private       String  internalName;
    private       String  internalNumber;
    private       String  cpn;
    /**
     * The four counts are read from singular-named columns such as NumberOfCapture, and isEmpty
     * combines them.
     */
    private       Integer numberOfCaptures;
    private       Integer numberOfSafetyRounds;
    private       Integer numberOfProjects;
    private       Integer numberOfTenders;
    private       String  latitude;
    private       String  longitude;
    private       String  country;
    private       String  city;
    private       String  zip;
    private       String  street;
    private       String  property;
    private       Boolean active;
    private       String  timestamp;
    private       String  sortName;
    private       String  sortNumber;

    public Integer getID() {
        return ID;
    }

    public Integer getCaseAdminUserID() {
        return caseAdminUserID;
    }

    public String getCaseAdminName() {
        return caseAdminName;
    }

    public Integer getCaseOwnerCompanyID() {
        return caseOwnerCompanyID;
    }

    public String getCaseOwnerName() {
        return caseOwnerName;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getInternalNumber() {
        return internalNumber;
    }

    public String getCpn() {
        return cpn;
    }

    public Integer getNumberOfCaptures() {
        return numberOfCaptures;
    }

    public Integer getNumberOfSafetyRounds() {
        return numberOfSafetyRounds;
    }

    public Integer getNumberOfProjects() {
        return numberOfProjects;
    }

    public Integer getNumberOfTenders() {
        return numberOfTenders;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getZip() {
        return zip;
    }

    public String getStreet() {
        return street;
    }

    public String getProperty() {
        return property;
    }

    public Boolean getActive() {
        return active;
    }

    /**
     * Unlike the other getters, this never returns null. A timestamp that was never set, or that
     * came back null from the cursor, is returned as an empty string, so callers can compare or
     * display it directly.
     */
    public String getTimestamp() {
        if (timestamp == null) {
            return "";
        } else {
            return timestamp;
        }
    }

    public String getSortName() {
        return sortName;
    }

    public String getSortNumber() {
        return sortNumber;
    }

    public MasterProject(SQLiteDatabase db) {
        super(db, new TB_MasterProject());
    }

    /**
     * Returns true if the master project has no case applications.
     *
     * @return true if Master project is empty.
     */
    public boolean isEmpty() {
        // Each Integer is unboxed for the comparison, so all four counts must be set, as fetch
        // does through getInt. For example, a project with 0 captures, 0 safety rounds, 1 project
        // and 0 tenders is not empty.
        return numberOfCaptures == 0 && numberOfSafetyRounds == 0 && numberOfProjects == 0 && numberOfTenders == 0;
    }

    @Override
    public Entity fetch(Cursor cursor) {
        // Columns are looked up by literal name for each row, so renaming a column in
        // TB_MasterProject without changing these strings breaks the mapping. The IDs and counts
        // come through getInt, so they are non-null numbers afterwards.
        ID = cursor.getInt(cursor.getColumnIndex("ID"));
        caseAdminUserID = cursor.getInt(cursor.getColumnIndex("CaseAdminUserID"));
        caseAdminName = cursor.getString(cursor.getColumnIndex("CaseAdmin"));
        caseOwnerCompanyID = cursor.getInt(cursor.getColumnIndex("CaseOwnerCompanyID"));
        caseOwnerName = cursor.getString(cursor.getColumnIndex("CaseOwner"));
        name = cursor.getString(cursor.getColumnIndex("Name"));
        number = cursor.getString(cursor.getColumnIndex("Number"));
        internalName = cursor.getString(cursor.getColumnIndex("InternalName"));
        internalNumber = cursor.getString(cursor.getColumnIndex("InternalNumber"));
        cpn = cursor.getString(cursor.getColumnIndex("CPN"));
        numberOfCaptures = cursor.getInt(cursor.getColumnIndex("NumberOfCapture"));
        numberOfSafetyRounds = cursor.getInt(cursor.getColumnIndex("NumberOfSafetyRound"));
        numberOfProjects = cursor.getInt(cursor.getColumnIndex("NumberOfProject"));
        numberOfTenders = cursor.getInt(cursor.getColumnIndex("NumberOfTender"));
        latitude = cursor.getString(cursor.getColumnIndex("Latitude"));
        longitude = cursor.getString(cursor.getColumnIndex("Longitude"));
        country = cursor.getString(cursor.getColumnIndex("Country"));
        city = cursor.getString(cursor.getColumnIndex("City"));
        zip = cursor.getString(cursor.getColumnIndex("Zip"));
        street = cursor.getString(cursor.getColumnIndex("Street"));
        property = cursor.getString(cursor.getColumnIndex("Property"));
        // Only the stored value 1 becomes true; 0, 2 or any other integer becomes false.
        active = cursor.getInt(cursor.getColumnIndex("Active")) == 1;
        timestamp = cursor.getString(cursor.getColumnIndex("Timestamp"));
        sortName = cursor.getString(cursor.getColumnIndex("SortName"));
        sortNumber = cursor.getString(cursor.getColumnIndex("SortNumber"));
        // Returns this same instance, now filled, so a caller can fetch and use it in one
        // expression.
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Integers and the Boolean go through writeValue so that a null survives the trip, whereas
        // strings use writeString. Adding a field means adding it at the same position here and in
        // the Parcel constructor.
        dest.writeValue(this.ID);
        dest.writeValue(this.caseAdminUserID);
        dest.writeString(this.caseAdminName);
        dest.writeValue(this.caseOwnerCompanyID);
        dest.writeString(this.caseOwnerName);
        dest.writeString(this.name);
        dest.writeString(this.number);
        dest.writeString(this.internalName);
        dest.writeString(this.internalNumber);
        dest.writeString(this.cpn);
        dest.writeValue(this.numberOfCaptures);
        dest.writeValue(this.numberOfSafetyRounds);
        dest.writeValue(this.numberOfProjects);
        dest.writeValue(this.numberOfTenders);
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
        dest.writeString(this.country);
        dest.writeString(this.city);
        dest.writeString(this.zip);
        dest.writeString(this.street);
        dest.writeString(this.property);
        dest.writeValue(this.active);
        dest.writeString(this.timestamp);
        dest.writeString(this.sortName);
        dest.writeString(this.sortNumber);
    }

    /**
     * Parcelable requires this static CREATOR. It rebuilds instances through the protected Parcel
     * constructor and allocates typed arrays for newArray.
     */
    public static final Parcelable.Creator<MasterProject> CREATOR = new Parcelable.Creator<MasterProject>() {
        public MasterProject createFromParcel(Parcel source) {
            return new MasterProject(source);
        }

        public MasterProject[] newArray(int size) {
            return new MasterProject[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel, so no content flags are reported.
        return 0;
    }

    protected MasterProject(Parcel in) {
        // Reads must mirror writeToParcel exactly. readValue returns the boxed value or null,
        // which is cast back, and any change in order would assign values to the wrong fields.
        this.ID = (Integer) in.readValue(Integer.class.getClassLoader());
        this.caseAdminUserID = (Integer) in.readValue(Integer.class.getClassLoader());
        this.caseAdminName = in.readString();
        this.caseOwnerCompanyID = (Integer) in.readValue(Integer.class.getClassLoader());
        this.caseOwnerName = in.readString();
        this.name = in.readString();
        this.number = in.readString();
        this.internalName = in.readString();
        this.internalNumber = in.readString();
        this.cpn = in.readString();
        this.numberOfCaptures = (Integer) in.readValue(Integer.class.getClassLoader());
        this.numberOfSafetyRounds = (Integer) in.readValue(Integer.class.getClassLoader());
        this.numberOfProjects = (Integer) in.readValue(Integer.class.getClassLoader());
        this.numberOfTenders = (Integer) in.readValue(Integer.class.getClassLoader());
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.country = in.readString();
        this.city = in.readString();
        this.zip = in.readString();
        this.street = in.readString();
        this.property = in.readString();
        this.active = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.timestamp = in.readString();
        this.sortName = in.readString();
        this.sortNumber = in.readString();
    }
}
