/*
 * Holds one row that links a safety-round measure to a stored file, plus its deleted flag, storage
 * and sync values. A caller builds it with a database handle, which goes to the Entity base
 * together with the table description, then positions a cursor on a row and calls fetch. fetch
 * overwrites the fields from that row and returns the same instance, so one object can be reused
 * row after row.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureAttachment;

public class SafetyRoundMeasureAttachment extends Entity{
	private Integer ID;
	private Integer safetyRoundMeasureID;
	private Integer filesID;
	private Boolean deleted;
	private Integer uuidStorageID;
	private Integer syncStatus;
	

	public Integer getID() {
		return ID;
	}

	public void setID(Integer iD) {
		ID = iD;
	}
	public Integer getSafetyRoundMeasureID() {
		return safetyRoundMeasureID;
	}

	public void setSafetyRoundMeasureID(Integer safetyRoundMeasureID) {
		this.safetyRoundMeasureID = safetyRoundMeasureID;
	}

	public Integer getFilesID() {
		return filesID;
	}

	public void setFilesID(Integer filesID) {
		this.filesID = filesID;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Integer getUuidStorageID() {
		return uuidStorageID;
	}

	public void setUuidStorageID(Integer uuidStorageID) {
		this.uuidStorageID = uuidStorageID;
	}

	public Integer getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(Integer syncStatus) {
		this.syncStatus = syncStatus;
	}

	/**
	 * The TB_SafetyRoundMeasureAttachment instance passed up tells the base class which table and
	 * columns this entity maps to.
	 */
	public SafetyRoundMeasureAttachment(SQLiteDatabase db) {
		super(db, new TB_SafetyRoundMeasureAttachment());
	}

	/**
	 * Looks up each column by name on the cursor's current row, so the cursor must already be
	 * moved onto a row. getInt returns a primitive, so every Integer field is non-null after this
	 * call.
	 */
	@Override
	public Entity fetch(Cursor c) {
		ID = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureAttachment.COL_SERVER_ID));
		safetyRoundMeasureID = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureAttachment.COL_SAFETYROUND_MEASURE_ID));
		filesID = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureAttachment.COL_FILES_ID));
		// Only a stored 1 becomes true. A 0 reads as false, and so does any other number, such as
		// 2.
		deleted = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureAttachment.COL_DELETED)) == 1;
		uuidStorageID = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureAttachment.COL_UUID_STORAGE_ID));	
		syncStatus = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureAttachment.COL_SYNC_STATUS));	
		return this;
	}
}
