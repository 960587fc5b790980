/*
 * Holds one safety round row, filled from a SQLite cursor by fetch or built up through setters.
 * Alongside the round's name, date and participants, it keeps a sync status and a deleted flag,
 * and isUnsynced reports whether that status is 1 or 2.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_SafetyRound;

public class SafetyRound extends Entity {

    private Integer ID;
    private Integer safetyRoundProjectID;
    private Boolean draft;
    private String  name;
    private String  inspectionDate;
    private String  participants;

    /**
     * Has a getter and setter but is not read by fetch, so it keeps whatever value was set before.
     */
    private Integer uuidStorageID;
    private Integer syncStatus;
    private Boolean deleted;

    public Integer getID() {
        return ID;
    }

    public Integer getSafetyRoundProjectID() {
        return safetyRoundProjectID;
    }

    public Boolean isDraft() {
        // Maps an unset draft flag to false, so callers can unbox the result without a null check.
        return draft == null ? false : draft;
    }

    public String getName() {
        return name;
    }

    public String getInspectionDate() {
        return inspectionDate;
    }

    public String getParticipants() {
        return participants;
    }

    public Integer getSyncStatus() {
        return syncStatus;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setSafetyRoundProjectID(Integer safetyRoundProjectID) {
        this.safetyRoundProjectID = safetyRoundProjectID;
    }

    public void setDraft(Boolean draft) {
        this.draft = draft;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInspectionDate(String inspectionDate) {
        this.inspectionDate = inspectionDate;
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }

    public void setSyncStatus(Integer syncStatus) {
        this.syncStatus = syncStatus;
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

    /**
     * Lets callers assign the ID themselves; fetch overwrites it from the server-ID column.
     */
    public void setID(Integer ID) {
        this.ID = ID;
    }

    public boolean isUnsynced() {
        // Status 1 or 2 counts as unsynced; null, 0, 3 or any other value does not. For example, a
        // round fetched with status 2 returns true.
        if (syncStatus == null) {
            return false;
        }
        return syncStatus == 1 || syncStatus == 2;
    }

    public SafetyRound(SQLiteDatabase db) {
        super(db, new TB_SafetyRound());
    }

    @Override
    public Entity fetch(Cursor cursor) {
        // fetch sets every field except uuidStorageID. syncStatus comes through getInt, so it is
        // non-null afterwards, and draft and deleted are true only for the stored value 1.
        ID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRound.COL_SERVER_ID));
        safetyRoundProjectID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRound.COL_SAFETYROUND_PROJECT_ID));
        draft = cursor.getInt(cursor.getColumnIndex(TB_SafetyRound.COL_IS_DRAFT)) == 1;
        name = cursor.getString(cursor.getColumnIndex(TB_SafetyRound.COL_NAME));
        inspectionDate = cursor.getString(cursor.getColumnIndex(TB_SafetyRound.COL_INSPECTION_DATE));
        participants = cursor.getString(cursor.getColumnIndex(TB_SafetyRound.COL_PARTICIPANTS));
        syncStatus = cursor.getInt(cursor.getColumnIndex(TB_SafetyRound.COL_SYNC_STATUS));
        deleted = cursor.getInt(cursor.getColumnIndex(TB_SafetyRound.COL_DELETED)) == 1;
        return this;
    }
}
