/*
 * Holds one safety-round project row from the database and decides what the current user may
 * change in it. The constructor binds the entity to a database and the project table, and fetch
 * fills the fields from the cursor's current row. The access checks and permission checks read the
 * stored access type. canEditStatus combines that access type with a measure's status code and
 * with whether the measure is an unsynced task. For admin-level users it also asks whether any
 * trades are linked to the measure, through the db handle inherited from Entity. canEditTask
 * applies a narrower rule for admin-level users only.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureTrade;
import dk.brivelia.app.desktop.database.TB_SafetyRoundProject;

public class SafetyRoundProject extends Entity {

    /**
     * Filled from the server id column in fetch.
     */
    private Integer ID;
    private String SN;
    private String name;
    private String city;
    private String country;
    private String creationDate;
    private String createdBy;
    private Integer filesID;
    private Integer accessType;
    private String lastLogin;
    /**
     * Filled from the COL_N_MEASURES column in fetch.
     */
    private Integer numberNotSubmitted;
    private Integer numberDefault;
    private Integer numberNone;
    private Integer numberModerate;
    private Integer numberSevere;
    private Integer numberActiveTasks;
    private Integer numberTotalMeasures;
    private Integer numberTotalTasks;
    private String definitionsTimestamp;
    private String valuesTimestamp;

    public Integer getID() {
        return ID;
    }

    public String getSN() {
        return SN;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public Integer getFilesID() {
        return filesID;
    }

    public Integer getAccessType() {
        return accessType;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public Integer getNumberNotSubmitted() {
        return numberNotSubmitted;
    }

    public Integer getNumberDefault() {
        return numberDefault;
    }

    public Integer getNumberNone() {
        return numberNone;
    }

    public Integer getNumberModerate() {
        return numberModerate;
    }

    public Integer getNumberSevere() {
        return numberSevere;
    }

    public Integer getNumberTotalTasks() {
        return numberTotalTasks;
    }

    public Integer getNumberTotalMeasures() {
        return numberTotalMeasures;
    }

    public Integer getNumberActiveTasks() {
        return numberActiveTasks;
    }

    /**
     * Only the count fields have setters; every other field changes only through fetch.
     */
    public void setNumberActiveTasks(Integer numberActiveTasks) {
        this.numberActiveTasks = numberActiveTasks;
    }

    public void setNumberTotalMeasures(Integer numberTotalMeasures) {
        this.numberTotalMeasures = numberTotalMeasures;
    }

    public void setNumberTotalTasks(Integer numberTotalTasks) {
        this.numberTotalTasks = numberTotalTasks;
    }

    public void setNumberDefault(Integer numberDefault) {
        this.numberDefault = numberDefault;
    }

    public void setNumberNone(Integer numberNone) {
        this.numberNone = numberNone;
    }

    public void setNumberModerate(Integer numberModerate) {
        this.numberModerate = numberModerate;
    }

    public void setNumberSevere(Integer numberSevere) {
        this.numberSevere = numberSevere;
    }

    public String getDefinitionsTimestamp() {
        return definitionsTimestamp;
    }

    public String getValuesTimestamp() {
        return valuesTimestamp;
    }

    /**
     * True for both the admin and the registrator access types, so registrators get the same
     * rights as admins in canEditStatus and canEditTask.
     */
    public boolean hasAdminAccess() {

        return accessType == TB_SafetyRoundProject.ACCESS_TYPE_ADMIN || accessType == TB_SafetyRoundProject.ACCESS_TYPE_REGISTRATOR;
    }

    public boolean hasContractorAccess() {

        return accessType == TB_SafetyRoundProject.ACCESS_TYPE_TRADE_OWNER;
    }

    public boolean hasObserverAccess() {

        return accessType == TB_SafetyRoundProject.ACCESS_TYPE_OBSERVER;
    }

    public boolean canEditStatus(SafetyRoundMeasure measure)
    {

        // The first flag grants the edit outright. The second grants it only if the measure is
        // also an unsynced task, and the two are combined at the return.
        boolean canEditStatus = false;
        boolean canEditStatusForUnsyncedTask = false;

        // The contractor branch is tested first, and the two branches are exclusive because the
        // user has a single access type.
        if (hasContractorAccess())
        {
            // A contractor may always edit statuses 3 and 5, but may edit statuses 4 and 7 only on
            // an unsynced task. For example, a synced measure at status 4 gives false.
            canEditStatus = (measure.getStatus() == 3 || measure.getStatus() == 5);
            canEditStatusForUnsyncedTask = measure.getStatus() == 4 ||
                    measure.getStatus() == 7;
        }
        else if (hasAdminAccess())
        {
            canEditStatus = (measure.getStatus() == 4 || measure.getStatus() == 7);
            canEditStatusForUnsyncedTask = measure.getStatus() == 3 || measure.getStatus() == 5 ||
                    measure.getStatus() == 6;

            // The trade lookup runs only when the plain admin check failed, so statuses 4 and 7
            // skip the query. With no trades linked, admins may also edit statuses 3 and 5
            // outright. For example, an admin with a synced measure at status 5 and zero trades
            // gets true, but with one trade gets false.
            if (!canEditStatus && TB_SafetyRoundMeasureTrade.getMeasureTrades(db, measure.getID()).size() == 0) {
                //no trades connected to the measure
                canEditStatus = measure.getStatus() == 3 || measure.getStatus() == 5;
            }
        }

        // Observers and any other access type reach this line with both flags false, so they get
        // false.
        return canEditStatus || (canEditStatusForUnsyncedTask && measure.isUnsyncedTask());
    }

    /**
     * Only admin-level users may edit a task, always at status 2 and at status 3 only while the
     * measure is an unsynced task. Every other case returns false.
     */
    public boolean canEditTask(SafetyRoundMeasure measure) {
        if (hasAdminAccess()) {
            if (measure.getStatus() == 2) {
                return true;
            } else if (measure.getStatus() == 3 && measure.isUnsyncedTask()) {
                return true;
            }
        }
        return false;
    }

    public SafetyRoundProject(SQLiteDatabase db)
    {
        super(db, new TB_SafetyRoundProject());
    }

    /**
     * Configure project from cursor object
     */
    @Override
    public Entity fetch(Cursor cursor)
    {
        // Reads only the cursor's current row, so the caller must first move the cursor onto a
        // row. Each column constant must be in the cursor's projection, since getColumnIndex
        // returns -1 for a missing column. Returns this so the call can be chained.
        ID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundProject.COL_SERVER_ID));
        filesID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundProject.COL_FILES_ID));
        accessType = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundProject.COL_ACCESS_TYPE));
        SN = cursor.getString(cursor.getColumnIndex(TB_SafetyRoundProject.COL_SN));
        name = cursor.getString(cursor.getColumnIndex(TB_SafetyRoundProject.COL_NAME));
        country = cursor.getString(cursor.getColumnIndex(TB_SafetyRoundProject.COL_COUNTRY));
        city = cursor.getString(cursor.getColumnIndex(TB_SafetyRoundProject.COL_CITY));
        createdBy = cursor.getString(cursor.getColumnIndex(TB_SafetyRoundProject.COL_CREATED_BY));
        creationDate = cursor.getString(cursor.getColumnIndex(TB_SafetyRoundProject.COL_CREATION_DATE));
        lastLogin = cursor.getString(cursor.getColumnIndex(TB_SafetyRoundProject.COL_LAST_LOGIN_DATE));
        numberNotSubmitted = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundProject.COL_N_MEASURES));
        numberDefault = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundProject.COL_N_DEF_MEASURES));
        numberNone = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundProject.COL_N_NONE_MEASURES));
        numberModerate = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundProject.COL_N_MODERATE_MEASURES));
        numberSevere = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundProject.COL_N_SEVERE_MEASURES));
        numberActiveTasks = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundProject.COL_N_ACTIVE_TASKS));
        numberTotalMeasures = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundProject.COL_N_TOTAL_MEASURES));
        numberTotalTasks = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundProject.COL_N_TOTAL_TASKS));
        definitionsTimestamp = cursor.getString(cursor.getColumnIndex(TB_SafetyRoundProject.COL_DEFINITIONS_TIMESTAMP));
        valuesTimestamp = cursor.getString(cursor.getColumnIndex(TB_SafetyRoundProject.COL_VALUES_TIMESTAMP));
        return this;
    }
}
