/*
 * Describes one field definition of a deficiency list: its data type, system type, order, overview
 * and details inclusion, per-role visibility and editability, and input options. Instances come
 * from fetch reading a cursor row, from the full-value constructor, or from the ID-and-name
 * constructor and newLocalField, both of which give Entity a null database.
 * hasListUIRepresentation and hasDateUIRepresentation classify a field only by its numeric data
 * type and system type codes.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_DeficiencyListField;

public class DeficiencyListField extends Entity {

    private int ID;
    private int deficiencyListID;
    /**
     * Boxed so it can stay null; fetch assigns it only when DeficiencyListMasterField_ID is not
     * NULL.
     */
    private Integer masterFieldID;
    private String name;
    private int dataType;
    private boolean system;
    private int systemType;
    private String systemName;
    private int sortNumber;
    private boolean overview;
    private boolean details;
    private String defaultValue;
    private boolean visibleForEntrepreneur;
    private boolean editableForEntrepreneur;
    private boolean editableForLevel2;
    private boolean editableForLevel3;
    private boolean reuseLastEntry;
    private boolean disableAdd;
    private boolean mandatory;
    private boolean enableTime;

    public int getID() {
        return ID;
    }

    public int getDeficiencyListID() {
        return deficiencyListID;
    }

    public Integer getMasterFieldID() {
        return masterFieldID;
    }

    public String getName() {
        return name;
    }

    public int getDataType() {
        return dataType;
    }

    public boolean isSystem() {
        return system;
    }

    public int getSystemType() {
        return systemType;
    }

    public String getSystemName() {
        return systemName;
    }

    public int getSortNumber() {
        return sortNumber;
    }

    public boolean isOverview() {
        return overview;
    }

    public boolean isDetails() {
        return details;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isVisibleForEntrepreneur() {
        return visibleForEntrepreneur;
    }

    public boolean isEditableForEntrepreneur() {
        return editableForEntrepreneur;
    }

    public boolean isEditableForLevel2() {
        return editableForLevel2;
    }

    public boolean isEditableForLevel3() {
        return editableForLevel3;
    }

    public boolean isReusable() {
        // Returns the flag read from the ReuseLastEntry column.
        return reuseLastEntry;
    }

    public boolean isDisableAdd() {
        return disableAdd;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setID(int ID) {
        // Like the other setters here, this changes only the in-memory value and writes nothing to
        // the database.
        this.ID = ID;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setSystemType(int systemtype) {
        systemType = systemtype;
    }

    public boolean isEnableTime() {
        return enableTime;
    }

    public void setEnableTime(boolean enableTime) {
        this.enableTime = enableTime;
    }

    public DeficiencyListField(SQLiteDatabase db) {
        super(db, new TB_DeficiencyListField());
    }

    /**
     * The ID is unboxed into an int field, so it must not be null or a NullPointerException is
     * thrown.
     */
    public DeficiencyListField(Integer ID, String name) {
        super(null, new TB_DeficiencyListField());
        this.ID = ID;
        this.name = name;
    }

    /**
     * Sets every field except disableAdd, mandatory and enableTime, which stay false.
     */
    public DeficiencyListField(int ID, int deficiencyListID, Integer masterFieldID, String name, int dataType,
                               boolean system, int systemType, String systemName, int sortNumber, boolean overview,
                               boolean details, String defaultValue, boolean visibleForEntrepreneur,
                               boolean editableForEntrepreneur, boolean editableForLevel2,
                               boolean editableForLevel3, boolean reuseLastEntry) {
        // Entity receives a null database for this in-memory field.
        super(null, new TB_DeficiencyListField());
        this.ID = ID;
        this.deficiencyListID = deficiencyListID;
        this.masterFieldID = masterFieldID;
        this.name = name;
        this.dataType = dataType;
        this.system = system;
        this.systemType = systemType;
        this.systemName = systemName;
        this.sortNumber = sortNumber;
        this.overview = overview;
        this.details = details;
        this.defaultValue = defaultValue;
        this.visibleForEntrepreneur = visibleForEntrepreneur;
        this.editableForEntrepreneur = editableForEntrepreneur;
        this.editableForLevel2 = editableForLevel2;
        this.editableForLevel3 = editableForLevel3;
        this.reuseLastEntry = reuseLastEntry;
    }

    public static DeficiencyListField newLocalField(int ID, String name) {
        // Goes through the database constructor with null, so the descriptor is built the same way
        // as on the database path; only ID and name are set, and every other field keeps its
        // default.
        DeficiencyListField field = new DeficiencyListField(null);
        field.ID = ID;
        field.name = name;
        return field;
    }

    @Override
    public Entity fetch(Cursor cursor) {
        ID = cursor.getInt(cursor.getColumnIndex("ID"));
        deficiencyListID = cursor.getInt(cursor.getColumnIndex("DeficiencyList_ID"));
        // When the column is NULL the field keeps its current value, null on a fresh object.
        if (!cursor.isNull(cursor.getColumnIndex("DeficiencyListMasterField_ID"))) {
            masterFieldID = cursor.getInt(cursor.getColumnIndex("DeficiencyListMasterField_ID"));
        }
        name = cursor.getString(cursor.getColumnIndex("Name"));
        dataType = cursor.getInt(cursor.getColumnIndex("DataType"));
        // Each boolean column counts as true only when its stored value is exactly 1.
        system = cursor.getInt(cursor.getColumnIndex("System")) == 1;
        systemType = cursor.getInt(cursor.getColumnIndex("SystemType"));
        systemName = cursor.getString(cursor.getColumnIndex("SystemName"));
        sortNumber = cursor.getInt(cursor.getColumnIndex("SortNumber"));
        overview = cursor.getInt(cursor.getColumnIndex("IncludeInOverview")) == 1;
        details = cursor.getInt(cursor.getColumnIndex("IncludeInDetails")) == 1;
        defaultValue = cursor.getString(cursor.getColumnIndex("DefaultValue"));
        visibleForEntrepreneur = cursor.getInt(cursor.getColumnIndex("EntrepreneurVisible")) == 1;
        editableForEntrepreneur = cursor.getInt(cursor.getColumnIndex("EntrepreneurEditable")) == 1;
        editableForLevel2 = cursor.getInt(cursor.getColumnIndex("Level2Editable")) == 1;
        editableForLevel3 = cursor.getInt(cursor.getColumnIndex("Level3Editable")) == 1;
        reuseLastEntry = cursor.getInt(cursor.getColumnIndex("ReuseLastEntry")) == 1;

        // These three columns are read only when getColumnIndex returns a non-negative index. It
        // returns -1 for a missing column, and in that case the flag keeps its current value
        // (false on a fresh object).
        if (cursor.getColumnIndex("DisableAdd") >= 0) {
            disableAdd = cursor.getInt(cursor.getColumnIndex("DisableAdd")) == 1;
        }

        if (cursor.getColumnIndex("Mandatory") >= 0) {
            mandatory = cursor.getInt(cursor.getColumnIndex("Mandatory")) == 1;
        }

        if (cursor.getColumnIndex("EnableTime") >= 0) {
            enableTime = cursor.getInt(cursor.getColumnIndex("EnableTime")) == 1;
        }

        return this;
    }

    public boolean hasListUIRepresentation() {
        // && binds tighter than ||, so the system flag only gates the system type part. Example:
        // dataType 2, system true, systemType 0 gives true; the same with system false gives
        // false; dataType 6 gives true whatever the system flag.
        return getDataType() == 5 || getDataType() == 8 || getDataType() == 6 || getDataType() == 11
                || isSystem() && (getSystemType() == 3 || getSystemType() == 0 ||
                getSystemType() == 23 || getSystemType() == 11);
    }

    public boolean hasDateUIRepresentation() {
        // Only the data type is checked; the system flag and system type play no part.
        return getDataType() == 3 || getDataType() == 23;
    }
}
