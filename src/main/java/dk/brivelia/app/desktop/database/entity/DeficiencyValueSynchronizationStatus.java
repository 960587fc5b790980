/*
 * Tracks the synchronization status of one field value of one deficiency. The field is identified
 * by its id and system name. Instances either come from a row through fetch or are built new with
 * status 0 and written with insert. Insert delegates to a static helper on
 * TB_DeficiencyValueSynchronizationStatus and records the new row id in ID.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_DeficiencyValueSynchronizationStatus;

public class DeficiencyValueSynchronizationStatus extends Entity {

    private Integer ID;
    private Integer deficiencyID;
    private Integer deficiencyListFieldID;
    private String systemName;
    private Integer synchronizationStatus;


    public Integer getID() {
        return ID;
    }

    public Integer getDeficiencyID() {
        return deficiencyID;
    }

    public Integer getDeficiencyListFieldID() {
        return deficiencyListFieldID;
    }

    public String getSystemName() {
        return systemName;
    }

    public Integer getSynchronizationStatus() {
        return synchronizationStatus;
    }


    public DeficiencyValueSynchronizationStatus(SQLiteDatabase db) {
        super(db, new TB_DeficiencyValueSynchronizationStatus());
    }

    /**
     * A new record starts with status 0, and ID stays null until insert assigns it.
     */
    public DeficiencyValueSynchronizationStatus(SQLiteDatabase db, Integer deficiencyID, Integer deficiencyListFieldID, String systemName) {
        super(db, new TB_DeficiencyValueSynchronizationStatus());
        this.deficiencyID = deficiencyID;
        this.deficiencyListFieldID = deficiencyListFieldID;
        this.systemName = systemName;
        this.synchronizationStatus = 0;
    }



    @Override
    protected Entity fetch(Cursor c) {

        // This table's row id column is "_id", not "ID" as in the other entities.
        ID = c.getInt(c.getColumnIndex("_id"));
        deficiencyID = c.getInt(c.getColumnIndex("Deficiency_ID"));
        deficiencyListFieldID = c.getInt(c.getColumnIndex("DeficiencyListField_ID"));
        // The system name is read from the DeficiencyListFieldSystemName column.
        systemName = c.getString(c.getColumnIndex("DeficiencyListFieldSystemName"));
        synchronizationStatus = c.getInt(c.getColumnIndex("SynchronizationStatus"));

        return this;
    }


    @Override
    public boolean insert() {
        // The id returned by the static insert is narrowed to int and stored. The method reports
        // true without inspecting that id.
        ID = (int)TB_DeficiencyValueSynchronizationStatus.insert(db, deficiencyID, deficiencyListFieldID, systemName, synchronizationStatus);
        return true;
    }
}
