/*
 * Holds one status-change entry for a safety-round measure: who made it, when, the status code and
 * a comment. The entry can be filled from a cursor row through fetch. It can also cross Android
 * component boundaries as a Parcelable, through writeToParcel and the Parcel constructor, which
 * must keep the same field order. Attached files are gathered in memory through addAttachment.
 * Neither fetch nor the parcel methods touch them, so they are lost when the object is rebuilt
 * from a parcel.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureStatusLog;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.AttachmentCollection;

public class SafetyRoundMeasureStatusLog extends Entity implements Parcelable{
	
	private Integer ID;
	private Integer safetyRoundMeasureID;
	private String createDate;
	private String createdByUser;
	private String createdByCompany;
	private Integer status;
	private String comment;
	/**
	 * Stays null until the first addAttachment call, so getStatusFiles can return null.
	 */
	private AttachmentCollection statusFiles;

	public String getComment() {
		return comment;
	}
	public Integer getID() {
		return ID;
	}
	public Integer getSafetyRoundMeasureID() {
		return safetyRoundMeasureID;
	}
	public String getCreateDate() {
		return createDate;
	}
	public String getCreatedByUser() {
		return createdByUser;
	}
	public String getCreatedByCompany() {
		return createdByCompany;
	}
	public Integer getStatus() {
		return status;
	}
	
	public void setID(Integer iD) {
		ID = iD;
	}
	public void setSafetyRoundMeasureID(Integer safetyRoundMeasureID) {
		this.safetyRoundMeasureID = safetyRoundMeasureID;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	public void setCreatedByUser(String createdByUser) {
		this.createdByUser = createdByUser;
	}
	public void setCreatedByCompany(String createdByCompany) {
		this.createdByCompany = createdByCompany;
	}

	
	
	public AttachmentCollection getStatusFiles() {
		return statusFiles;
	}
	
	/**
	 * Creates the collection on first use, then appends. Adding the same file twice stores it
	 * twice, as far as add allows.
	 */
	public void addAttachment(Attachment file){
		if (statusFiles == null){
			statusFiles = new AttachmentCollection();
		}
		statusFiles.add(file);
	}

	/**
	 * The cast picks the SQLiteDatabase overload, so the base still gets its table description
	 * while no database is bound.
	 */
	public SafetyRoundMeasureStatusLog() {
		this((SQLiteDatabase)null);
	}
	public SafetyRoundMeasureStatusLog(SQLiteDatabase db) {
		super(db, new TB_SafetyRoundMeasureStatusLog());
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes: ID, measure ID, date, user, company,
	 * status, comment. Reordering either side shifts every later value.
	 */
	public SafetyRoundMeasureStatusLog(Parcel in){
		this();
		this.ID = in.readInt();
		this.safetyRoundMeasureID = in.readInt();
		this.createDate = in.readString();
		this.createdByUser = in.readString();
		this.createdByCompany = in.readString();
		this.status = in.readInt();
		this.comment = in.readString();
	}

	/**
	 * The cursor must sit on a row. The string columns may come back null, while the ints are
	 * always non-null after this call.
	 */
	@Override
	public Entity fetch(Cursor c) {
		ID = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureStatusLog.COL_SERVER_ID));
		safetyRoundMeasureID = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureStatusLog.COL_SAFETYROUND_MEASURE_ID));
		createDate = c.getString(c.getColumnIndex(TB_SafetyRoundMeasureStatusLog.COL_CREATE_DATE));
		createdByUser = c.getString(c.getColumnIndex(TB_SafetyRoundMeasureStatusLog.COL_CREATED_BY_USER));
		createdByCompany = c.getString(c.getColumnIndex(TB_SafetyRoundMeasureStatusLog.COL_CREATED_BY_COMPANY));		
		status = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureStatusLog.COL_STATUS));	
		comment = c.getString(c.getColumnIndex(TB_SafetyRoundMeasureStatusLog.COL_COMMENT));
		return this;
	}
	
	/**
	 * Zero means the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Nulls are written as 0 or "" because writeInt needs a primitive. After a round trip a
		// null ID reads back as 0, so null is not restored.
		dest.writeInt(ID==null?0:ID);
		dest.writeInt(safetyRoundMeasureID==null?0:safetyRoundMeasureID);
		dest.writeString(createDate==null?"":createDate);
		dest.writeString(createdByUser==null?"":createdByUser);
		dest.writeString(createdByCompany==null?"":createdByCompany);
		dest.writeInt(status==null?0:status);
		dest.writeString(comment==null?"":comment);
	}
	
	/**
	 * Android finds this public static field by the name CREATOR when it rebuilds the object.
	 * newArray serves typed arrays of these entries.
	 */
	public static final Parcelable.Creator<SafetyRoundMeasureStatusLog> CREATOR
	= new Parcelable.Creator<SafetyRoundMeasureStatusLog>() {
		public SafetyRoundMeasureStatusLog createFromParcel(Parcel in) {
			return new SafetyRoundMeasureStatusLog(in);
		}

		public SafetyRoundMeasureStatusLog[] newArray(int size) {
			return new SafetyRoundMeasureStatusLog[size];
		}
	};
}
