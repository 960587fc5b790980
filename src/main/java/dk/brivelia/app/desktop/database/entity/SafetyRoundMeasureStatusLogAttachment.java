/*
 * Holds one file attachment on a status-log entry, with a deleted value, a timestamp, a storage ID
 * and a sync status. As with the other entities, fetch loads it from a cursor row, and the
 * Parcelable pair, writeToParcel and the Parcel constructor, copies it between components in a
 * fixed field order. Unlike the measure attachment, deleted here is the raw stored integer rather
 * than a Boolean.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureStatusLog;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureStatusLogAttachment;

public class SafetyRoundMeasureStatusLogAttachment extends Entity implements Parcelable{
	
	private Integer ID;
	private Integer safetyRoundStatusLogID;
	private Integer filesID;
	/**
	 * Kept as the stored integer, so a caller has to compare it itself. fetch does no 1-to-true
	 * mapping here.
	 */
	private Integer deleted;
	private String timestamp;
	private Integer uuidStorageID;
	private Integer syncStatus;
	
	public Integer getID() {
		return ID;
	}

	public Integer getSafetyRoundStatusLogID() {
		return safetyRoundStatusLogID;
	}

	public Integer getFilesID() {
		return filesID;
	}

	public Integer getDeleted() {
		return deleted;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public Integer getUuidStorageID() {
		return uuidStorageID;
	}

	public Integer getSyncStatus() {
		return syncStatus;
	}

	public void setID(Integer iD) {
		ID = iD;
	}

	
	public void setSafetyRoundStatusLogID(Integer safetyRoundStatusLogID) {
		this.safetyRoundStatusLogID = safetyRoundStatusLogID;
	}

	public void setFilesID(Integer filesID) {
		this.filesID = filesID;
	}

	public void setDeleted(Integer deleted) {
		this.deleted = deleted;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setUuidStorageID(Integer uuidStorageID) {
		this.uuidStorageID = uuidStorageID;
	}

	public void setSyncStatus(Integer syncStatus) {
		this.syncStatus = syncStatus;
	}

	/**
	 * Passes a null database through the typed overload, leaving only the table mapping set.
	 */
	public SafetyRoundMeasureStatusLogAttachment() {
		this((SQLiteDatabase)null);
	}
	public SafetyRoundMeasureStatusLogAttachment(SQLiteDatabase db) {
		super(db, new TB_SafetyRoundMeasureStatusLogAttachment());
	}
	
	/**
	 * Field order must match writeToParcel: ID, status-log ID, file ID, deleted, timestamp,
	 * storage ID. Only timestamp is read as a string, in fifth place.
	 */
	public SafetyRoundMeasureStatusLogAttachment(Parcel in){
		this();
		this.ID = in.readInt();
		this.safetyRoundStatusLogID = in.readInt();
		this.filesID = in.readInt();
		this.deleted= in.readInt();
		this.timestamp= in.readString();
		this.uuidStorageID = in.readInt();
	}

	/**
	 * Fills six fields from the current cursor row. syncStatus is left as it was, so only
	 * setSyncStatus changes it.
	 */
	@Override
	public Entity fetch(Cursor c) {
		ID = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureStatusLogAttachment.COL_SERVER_ID));
		safetyRoundStatusLogID = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureStatusLogAttachment.COL_SAFETYROUND_STATUSLOG_ID));
		filesID = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureStatusLogAttachment.COL_FILES_ID));
		// The column value is copied unchanged, so a 1 stays 1 and a 2 stays 2.
		deleted = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureStatusLogAttachment.COL_DELETED));
		timestamp = c.getString(c.getColumnIndex(TB_SafetyRoundMeasureStatusLogAttachment.COL_TIMESTAMP));
		uuidStorageID = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureStatusLogAttachment.COL_UUID_STORAGE_ID));	
		return this;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Each null Integer goes out as 0 and a null timestamp as "". The object read back therefore
	 * has no nulls in these fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ID==null?0:ID);
		dest.writeInt(safetyRoundStatusLogID==null?0:safetyRoundStatusLogID);
		dest.writeInt(filesID==null?0:filesID);
		dest.writeInt(deleted==null?0:deleted);
		dest.writeString(timestamp==null?"":timestamp);
		dest.writeInt(uuidStorageID==null?0:uuidStorageID);
	}
	
	/**
	 * Required by the Parcelable contract; createFromParcel delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<SafetyRoundMeasureStatusLogAttachment> CREATOR
	= new Parcelable.Creator<SafetyRoundMeasureStatusLogAttachment>() {
		public SafetyRoundMeasureStatusLogAttachment createFromParcel(Parcel in) {
			return new SafetyRoundMeasureStatusLogAttachment(in);
		}

		public SafetyRoundMeasureStatusLogAttachment[] newArray(int size) {
			return new SafetyRoundMeasureStatusLogAttachment[size];
		}
	};
}
