/*
 * Represents a trade with a server id, name, contractor and deleted flag. It can be built from a
 * database row through fetch, from raw values, or as a bare local option, and it is passed between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must keep the same
 * field order (int, string, string, int), or a read-back trade gets shuffled values.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import dk.brivelia.app.desktop.database.TB_SafetyRoundTrade;

public class SafetyRoundTrade extends Entity implements Parcelable {

    private Integer ID;
    private String name;
    private String contractor;
    /**
     * Null after newLocalOption; fetch and the Parcel constructor always set it to true or false.
     */
    private Boolean deleted;

    public Integer getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    public String getContractor() {
        return contractor;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    /**
     * Binds to the trade table without a database handle; newLocalOption builds its trades through
     * this constructor.
     */
    public SafetyRoundTrade() {
        super(null, new TB_SafetyRoundTrade());
    }

    public SafetyRoundTrade(SQLiteDatabase db)
    {
        super(db, new TB_SafetyRoundTrade());
    }

    /**
     * Configure trade from raw data
     */
    public SafetyRoundTrade(Integer id, String name, String contractor, Boolean deleted) {
        // Passes neither a database nor a table, so this instance carries only the four given
        // values.
        super(null, null);

        this.ID = id;
        this.name = name;
        this.contractor = contractor;
        this.deleted = deleted;
    }

    public SafetyRoundTrade(Parcel in) {
        // Reads in the same order that writeToParcel writes, and the final int becomes true only
        // when it is 1.
        this(
                in.readInt(),
                in.readString(),
                in.readString(),
                in.readInt() == 1
        );
    }

    /**
     * Configure trade from cursor object
     */
    @Override
    public Entity fetch(Cursor cursor) {
        ID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundTrade.COL_SERVER_ID));
        name = cursor.getString(cursor.getColumnIndex(TB_SafetyRoundTrade.COL_NAME));
        contractor = cursor.getString(cursor.getColumnIndex(TB_SafetyRoundTrade.COL_CONTRACTOR));
        // Any stored value other than 1 counts as not deleted.
        deleted = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundTrade.COL_DELETED)) == 1;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(ID);
        parcel.writeString(name);
        parcel.writeString(contractor);
        // A null deleted is written as 0, so it comes back as false after parceling.
        parcel.writeInt(Boolean.TRUE.equals(deleted) ? 1 : 0);
    }

    /**
     * Android uses this creator to rebuild single trades and trade arrays from a Parcel.
     */
    public static final Parcelable.Creator<SafetyRoundTrade> CREATOR = new Parcelable.Creator<SafetyRoundTrade>()
    {

        @Override
        public SafetyRoundTrade createFromParcel(Parcel parcel) {
            return new SafetyRoundTrade(parcel);
        }

        @Override
        public SafetyRoundTrade[] newArray(int i) {
            return new SafetyRoundTrade[i];
        }
    };

    /**
     * Get a local option for trade
     */
    public static SafetyRoundTrade newLocalOption(int ID, String name) {
        // Only ID and name are set, so contractor and deleted stay null.
        SafetyRoundTrade trade = new SafetyRoundTrade();
        trade.ID = ID;
        trade.name = name;
        return trade;
    }
}
