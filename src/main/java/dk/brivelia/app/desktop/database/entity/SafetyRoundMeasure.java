/*
 * Represents a safety-round measure row and carries it between the database, in-memory copies and
 * Android Parcels. fetch loads the persisted columns from a positioned cursor, and the copy
 * constructor takes values from another instance through its getters. writeToParcel and the Parcel
 * constructor exchange a fixed sequence of ints and strings that both sides must keep in step. The
 * point and trade names and the status attachment collection are set only through setters; fetch
 * never reads them and the Parcel never carries them. deadlinePassed and isUnsyncedTask derive
 * state from the stored deadline and sync status.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.general.AttachmentCollection;

import java.util.Date;

public class SafetyRoundMeasure extends Entity implements Parcelable {
	/**
	 * Android uses this static CREATOR to rebuild measures from a Parcel. Each call goes through
	 * the Parcel constructor, so field order is defined there.
	 */
	public static final Parcelable.Creator<SafetyRoundMeasure> CREATOR = new Parcelable.Creator<SafetyRoundMeasure>()
	{
		public SafetyRoundMeasure createFromParcel(Parcel in)
		{
			return new SafetyRoundMeasure(in);
		}

		public SafetyRoundMeasure[] newArray(int size)
		{
			return new SafetyRoundMeasure[size];
		}
	};

	private Integer ID;
	private Integer srProjectID;
	private Integer safetyRoundID;
	private Integer safetyRoundMeasurePointID;
	private String comment;
	private String remarks;
	private String deadline;
	private Integer actionLevel;
	private Integer status;
	private String statusComment;
	/**
	 * Starts as an empty collection, so getStatusCollection returns a non-null value until
	 * setStatusCollection replaces it.
	 */
	private AttachmentCollection statusCollection = new AttachmentCollection();
	private Boolean deleted;
	private Integer uuidStorageID;
	private Integer orderNumber;
	private String dn;
	private Integer taskMeasureID;
	private Integer originalMeasureID;
	private Integer syncStatus;
	private String safetyRoundMeasurePointName;
	private String safetyRoundMeasureTradeName;
	private Integer taskConvertStatus;
	private Integer drawingID;
	private Integer areaID;

	
	/**
	 * Binds no database. The Parcel constructor chains to this so that the table descriptor is
	 * still set up.
	 */
	public SafetyRoundMeasure() {super(null, new TB_SafetyRoundMeasure());}
	
	public SafetyRoundMeasure(SQLiteDatabase sqLiteDatabase) {
		super(sqLiteDatabase, new TB_SafetyRoundMeasure());
	}

	/**
	 * Takes values from copy through its getters, not its fields, so any defaults those getters
	 * apply carry over. For example, a null point ID in copy becomes 0 here, and a null convert
	 * status also becomes 0.
	 */
	public SafetyRoundMeasure(SQLiteDatabase sqLiteDatabase, SafetyRoundMeasure copy) {
		super(sqLiteDatabase, new TB_SafetyRoundMeasure());

		this.ID = copy.getID();
		this.safetyRoundID = copy.getSafetyRoundID();
		this.safetyRoundMeasurePointID = copy.getSafetyRoundMeasurePointID();
		this.comment = copy.getComment();
		this.deadline = copy.getDeadline();
		this.actionLevel = copy.getActionLevel();
		this.status = copy.getStatus();
		this.statusComment = copy.getStatusComment();
		this.deleted = copy.getDeleted();
		this.uuidStorageID = copy.getUuidStorageID();
		this.orderNumber = copy.getOrderNumber();
		this.remarks = copy.getRemarks();
		this.dn = copy.getDn();
		this.taskMeasureID = copy.getTaskMeasureID();
		this.originalMeasureID = copy.getOriginalMeasureID();
		this.srProjectID = copy.getSrProjectID();
		this.syncStatus = copy.getSyncStatus();
		this.taskConvertStatus = copy.getTaskConvertStatus();
		this.drawingID = copy.getDrawingID();
	}

	public Integer getID() {return ID == null ? null : Integer.valueOf(ID);}
	public void setID(Integer ID) {this.ID = ID;}

	public Integer getSafetyRoundID() {return safetyRoundID != null ? Integer.valueOf(safetyRoundID) : null;}
	public void setSafetyRoundID(Integer safetyRoundID) {this.safetyRoundID = safetyRoundID;}

	/**
	 * Unlike the other ID getters, this one returns 0 instead of null when the point ID is unset.
	 * Callers testing for null will never see it.
	 */
	public Integer getSafetyRoundMeasurePointID() {return safetyRoundMeasurePointID != null ? Integer.valueOf(safetyRoundMeasurePointID) : 0;}
	public void setSafetyRoundMeasurePointID(Integer safetyRoundMeasurePointID) {this.safetyRoundMeasurePointID = safetyRoundMeasurePointID;}

	public String getComment() {return comment != null ? new String(comment) : null;}
	/**
	 * A null argument is ignored and the previous comment is kept, so this setter cannot clear the
	 * comment.
	 */
	public void setComment(String comment) {if(comment != null) this.comment = new String(comment);}
	
	public String getDeadline() {return deadline != null ? new String(deadline) : null;}

	/**
	 * Treats deadline as epoch milliseconds stored as decimal text and compares it with the
	 * current clock. For example, deadline "1000" lies long in the past, so this returns true. A
	 * null deadline returns false, and so does text such as "tomorrow" that Long.valueOf cannot
	 * parse, after its stack trace is printed.
	 */
	public boolean deadlinePassed() {
		if(deadline != null)
		{
			try
			{
				return Long.valueOf(deadline) < new Date().getTime();
			}
			catch(NumberFormatException e)
			{
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Only sync status values 2 and 3 count as unsynced. Any other value gives false, including
	 * the 0 that fetch or unparcelling can set.
	 */
	public boolean isUnsyncedTask()
	{
		return this.syncStatus == 2 || this.syncStatus == 3;
	}

	public void setDeadline(String deadline) {this.deadline = new String(deadline);}
	
	public Integer getActionLevel() {return actionLevel != null ? Integer.valueOf(actionLevel) : null;}
	public void setActionLevel(Integer actionLevel) {this.actionLevel = Integer.valueOf(actionLevel);}
	
	public Integer getStatus() {return status != null ? Integer.valueOf(status) : null;}
	public void setStatus(Integer status) {this.status = Integer.valueOf(status);}
	
	public String getStatusComment() {return statusComment != null ? new String(statusComment) : null;}
	public void setStatusComment(String statusComment) {this.statusComment = new String(statusComment);}
	public AttachmentCollection getStatusCollection() {
		return statusCollection;
	}

	public void setStatusCollection(AttachmentCollection statusCollection) {
		this.statusCollection = statusCollection;
	}

	public Boolean getDeleted() {return deleted != null ? Boolean.valueOf(deleted) : null;}
	public void setDeleted(Boolean deleted) {this.deleted = Boolean.valueOf(deleted);}

	public Integer getUuidStorageID() {return uuidStorageID != null ? Integer.valueOf(uuidStorageID) : null;}
	public void setUuidStorageID(Integer uuidStorageID) {this.uuidStorageID = Integer.valueOf(uuidStorageID);}

	public Integer getOrderNumber() {return orderNumber;}
	public void setOrderNumber(Integer orderNumber) {this.orderNumber = orderNumber;}

	public String getRemarks() {return remarks != null ? new String(remarks) : null;}
	public void setRemarks(String remarks) {this.remarks = new String(remarks);}

	public Integer getAreaID() {return areaID;}
    public void setAreaID(Integer areaID) {this.areaID = Integer.valueOf(areaID);}

	public Integer getDrawingID() {return drawingID;}
	public void setDrawingID(Integer drawingID) {this.drawingID = Integer.valueOf(drawingID);}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public Integer getTaskMeasureID() {
		return taskMeasureID;
	}

	public Integer getOriginalMeasureID() {
		return originalMeasureID;
	}

	public Integer getSrProjectID() {return srProjectID;}
	public void setSrProjectID(Integer srProjectID) {this.srProjectID = srProjectID;}

	public Integer getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(Integer syncStatus) {
		this.syncStatus = syncStatus;
	}
	public String getSafetyRoundMeasurePointName() {
		return safetyRoundMeasurePointName;
	}
	public void setSafetyRoundMeasurePointName(String safetyRoundMeasurePointName) {
		this.safetyRoundMeasurePointName = safetyRoundMeasurePointName;
	}
	public String getSafetyRoundMeasureTradeName() {
		return safetyRoundMeasureTradeName;
	}
	public void setSafetyRoundMeasureTradeName(String safetyRoundMeasureTradeName) {
		this.safetyRoundMeasureTradeName = safetyRoundMeasureTradeName;
	}

	/**
	 * Reports 0 when the convert status was never set, so callers can compare the result without a
	 * null check.
	 */
	public Integer getTaskConvertStatus() {
		return (taskConvertStatus == null ? 0 : taskConvertStatus);
	}

	public void setTaskConvertStatus(Integer taskConvertStatus) {
		this.taskConvertStatus = taskConvertStatus;
	}

	public SafetyRoundMeasure(android.os.Parcel in)
	{
		this();
		// The reads follow writeToParcel's order exactly. Nulls were written as 0 or "", so a null
		// comment, deadline, status comment, remarks or dn comes back as an empty string, and a
		// null number comes back as 0. drawingID occurs twice in the sequence, after areaID and
		// again at the end, and the last read is the value kept.
		this.ID = in.readInt();
		this.safetyRoundID = in.readInt();
		this.safetyRoundMeasurePointID = in.readInt();
		this.comment = in.readString();
		this.deadline = in.readString();
		this.actionLevel = in.readInt();
		this.status = in.readInt();
		this.statusComment = in.readString();
		// deleted is true only when the int written was 1.
		this.deleted = in.readInt() == 1;
		this.uuidStorageID = in.readInt();
		this.orderNumber = in.readInt();
		this.remarks = in.readString();
		this.areaID = in.readInt();
		this.drawingID = in.readInt();
		this.dn = in.readString();
		this.taskMeasureID = in.readInt();
		this.originalMeasureID = in.readInt();
		this.srProjectID = in.readInt();
		this.syncStatus = in.readInt();
		this.taskConvertStatus = in.readInt();
		this.drawingID = in.readInt();
	}

	@Override
	public void writeToParcel(android.os.Parcel dest, int flags)
	{
		// Each null Integer is written as 0 and each null string as "", so the sequence always has
		// the same length. A new field must be added at the same position here and in the Parcel
		// constructor.
		dest.writeInt(this.ID == null? 0 :this.ID);
		dest.writeInt(this.safetyRoundID == null? 0 : this.safetyRoundID);
		dest.writeInt(this.safetyRoundMeasurePointID == null? 0 :this.safetyRoundMeasurePointID);
		dest.writeString(this.comment == null? "" :this.comment);
		dest.writeString(this.deadline == null? "" :this.deadline);
		dest.writeInt(this.actionLevel == null? 0 : this.actionLevel);
		dest.writeInt(this.status == null? 0 : this.status);
		dest.writeString(this.statusComment == null? "":this.statusComment);
		dest.writeInt(this.deleted != null && this.deleted ? 1:0);
		dest.writeInt(this.uuidStorageID == null? 0 : this.uuidStorageID);
		dest.writeInt(this.orderNumber == null? 0 : this.orderNumber);
		dest.writeString(this.remarks == null? "":this.remarks);
		dest.writeInt(this.areaID == null? 0 : this.areaID);
		dest.writeInt(this.drawingID == null? 0 : this.drawingID);
		dest.writeString(this.dn == null? "":this.dn);
		dest.writeInt(this.taskMeasureID == null? 0 : this.taskMeasureID);
		dest.writeInt(this.originalMeasureID == null? 0 : this.originalMeasureID);
		dest.writeInt(this.srProjectID == null? 0 : this.srProjectID);
		dest.writeInt(this.syncStatus == null? 0 : this.syncStatus);
		dest.writeInt(this.taskConvertStatus == null? 0 : this.taskConvertStatus);
		dest.writeInt(this.drawingID == null? 0 : this.drawingID);
	}

	@Override
	public Entity fetch(Cursor cursor) {
		// Reads the persisted columns of the cursor's current row. areaID, the point and trade
		// names and statusCollection are not read here and keep whatever values they already had.
		ID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMeasure.COL_SERVER_ID));
		safetyRoundID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMeasure.COL_SAFETYROUND_ID));
		safetyRoundMeasurePointID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMeasure.COL_SAFETYROUND_MEASUREPOINT_ID));
		comment = cursor.getString(cursor.getColumnIndex(TB_SafetyRoundMeasure.COL_COMMENT));
		// deadline stays as text here, and deadlinePassed parses it only when asked.
		deadline = cursor.getString(cursor.getColumnIndex(TB_SafetyRoundMeasure.COL_DEADLINE));
		actionLevel = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMeasure.COL_ACTION_LEVEL));
		status = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMeasure.COL_STATUS));
		statusComment = cursor.getString(cursor.getColumnIndex(TB_SafetyRoundMeasure.COL_STATUS_COMMENT));
		// Only a stored 1 marks the measure as deleted. Any other stored value leaves it not
		// deleted.
		deleted = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMeasure.COL_DELETED)) == 1;
		uuidStorageID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMeasure.COL_UUID_STORAGE_ID));
		orderNumber = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMeasure.COL_ORDER_NUMBER));
		taskMeasureID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMeasure.COL_TASK_MEASURE_ID));
		originalMeasureID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMeasure.COL_ORIGINAL_MEASURE_ID));
		dn = cursor.getString(cursor.getColumnIndex(TB_SafetyRoundMeasure.COL_DN));
		srProjectID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMeasure.COL_SAFETYROUND_PROJECT_ID));
		syncStatus = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMeasure.COL_SYNC_STATUS));
		taskConvertStatus = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMeasure.COL_TASK_CONVERT_STATUS));
		drawingID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMeasure.COL_DRAWING_ID));

		return this;
	}

	@Override
	public int describeContents() {
		// Returning 0 tells Android that the parcelled data holds no file descriptors.
		return 0;
	}

}
