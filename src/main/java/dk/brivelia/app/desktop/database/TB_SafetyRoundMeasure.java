/*
 * Stores safety round measures in one SQLite table and holds the rules around them: creating rows
 * with new negative IDs and running DN numbers, upserting, cascading deletes, and the task lists,
 * status choices and counts shown for each project access type. Rows created for a round carry
 * STATUS_BASIC and a measure point, while tasks start as STATUS_DRAFT without one, and
 * getNextDNNumber keeps one DN sequence for each side of that status split. DN numbers are read
 * from rows already stored, so each new row must be saved (the _save flag) before the next one is
 * created, or two rows get the same DN. getTasks splits a project's tasks into the TASK_GROUP_*
 * lists using status sets chosen by access type plus filtering on trades, and getTaskGroup reuses
 * it to place a single task.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.entity.Entity;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasurePoint;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasureTrade;
import dk.brivelia.app.desktop.database.entity.SafetyRoundProject;
import dk.brivelia.app.desktop.database.entity.SafetyRoundTrade;
import dk.brivelia.app.desktop.entity.SpinnerEntity;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.AttachmentCollection;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * All helpers are static and take the database handle; an instance only describes the table's
 * columns to the SQL base class.
 */
public class TB_SafetyRoundMeasure extends SQL {
    /**
     * The numeric order DEFAULT < NONE < MODERATE < SEVERE is what getMeasureActionLevel relies on
     * when it keeps the largest value, and DEFAULT (0) is also what it returns for an empty list.
     */
    public static final int ACTION_LEVEL_DEFAULT = 0;
    public static final int ACTION_LEVEL_NONE = 1;
    public static final int ACTION_LEVEL_MODERATE = 2;
    public static final int ACTION_LEVEL_SEVERE = 3;

    /**
     * createSafetyRoundMeasure gives new rows STATUS_BASIC and createSafetyRoundTask gives
     * STATUS_DRAFT; getNextDNNumber uses the BASIC versus non-BASIC split to keep two separate DN
     * sequences within a project.
     */
    public static final int STATUS_BASIC = 1;
    public static final int STATUS_DRAFT = 2;
    public static final int STATUS_SENT = 3;
    public static final int STATUS_FIXED = 4;
    public static final int STATUS_REJECTED = 5;
    public static final int STATUS_CLOSED = 6;
    public static final int STATUS_DECLINED = 7;

    /**
     * The values are not in declaration order (FAILED is 4), so compare by name. The task lists'
     * unsynced group takes TASK_NEW, TASK_EDITED and FAILED, while getUnsyncedCount(List) and
     * getUnsyncedTasksCount count just TASK_NEW and TASK_EDITED.
     */
    public static final int SYNCHRONIZATION_DONE = 0;
    public static final int SYNCHRONIZATION_NOT_DONE = 1;
    public static final int SYNCHRONIZATION_NOT_DONE_FAILED = 4;
    public static final int SYNCHRONIZATION_NOT_DONE_TASK_NEW = 2;
    public static final int SYNCHRONIZATION_NOT_DONE_TASK_EDITED = 3;

    /**
     * New measures and tasks start at TASK_CONVERT_STATUS_NONE; no other value is set in this
     * class.
     */
    public static final int TASK_CONVERT_STATUS_NONE = 0;
    public static final int TASK_CONVERT_STATUS_PENDING_SUBMITTAL = 1;
    public static final int TASK_CONVERT_STATUS_PENDING_DRAFT = 2;
    public static final int TASK_CONVERT_STATUS_PENDING_IMMIDIATELY = 3;
    public static final int TASK_CONVERT_STATUS_CONVERTED = 4;

    /**
     * These are the _secondaryFilter values getTasks accepts and the results of getTaskGroup,
     * which can return every group except UNSYNCED.
     */
    public static final int TASK_GROUP_DRAFT = 0;
    public static final int TASK_GROUP_WAITING_ME = 1;
    public static final int TASK_GROUP_WAITING_OTHERS = 2;
    public static final int TASK_GROUP_CLOSED= 3;
    public static final int TASK_GROUP_UNSYNCED= 4;


    public static String TABLENAME = "SafetyRoundMeasure";
    /**
     * COL_ID is the local autoincrement key, but lookups, updates and deletes here all go by
     * COL_SERVER_ID ("ID"), which the create methods fill with negative values.
     */
    public static String COL_ID = BaseColumns._ID;
    public static String COL_SERVER_ID = "ID";
    public static String COL_SAFETYROUND_MEASUREPOINT_ID = "SafetyRoundMeasurePoint_ID";
    public static String COL_SAFETYROUND_ID = "SafetyRound_ID";
    public static String COL_COMMENT = "Comment";
    public static String COL_DEADLINE = "Deadline";
    public static String COL_ACTION_LEVEL = "ActionLevel";
    public static String COL_STATUS = "Status";
    public static String COL_STATUS_COMMENT = "StatusComment";
    public static String COL_DRAWING_ID = "Drawing_ID";
    public static String COL_DELETED = "Deleted";
    public static String COL_TIMESTAMP = "TimeStamp";
    public static String COL_UUID_STORAGE_ID = "UUIDStorage_ID";
    public static String COL_ORDER_NUMBER = "OrderNumber";
    public static String COL_SAFETYROUND_PROJECT_ID = "SafetyRoundProject_ID";
    public static String COL_TASK_MEASURE_ID = "TaskMeasure_ID";
    public static String COL_ORIGINAL_MEASURE_ID = "OriginalMeasure_ID";
    public static String COL_DN = "DN";
    public static String COL_SYNC_STATUS = "SyncStatus";
    public static String COL_TASK_CONVERT_STATUS = "TaskConvertStatus";

    private static final String TAG = "TB_SafetyRoundMeasure";

    public TB_SafetyRoundMeasure() {
        // The table name and the server ID column are handed to the base class; each createColumn
        // call then registers one column with it.
        super(TABLENAME, COL_SERVER_ID);

        createColumn(COL_ID, 1, null, false, false);
        createColumn(COL_SERVER_ID, 1, null, true, true);
        createColumn(COL_SAFETYROUND_MEASUREPOINT_ID, 1, null, false, true);
        createColumn(COL_SAFETYROUND_ID, 1, null, false, true);
        createColumn(COL_COMMENT, 3, null, false, true);
        createColumn(COL_DEADLINE, 4, null, false, true);
        createColumn(COL_ACTION_LEVEL, 1, null, false, true);
        createColumn(COL_STATUS, 1, null, false, true);
        createColumn(COL_STATUS_COMMENT, 3, null, false, true);
        createColumn(COL_DRAWING_ID, 1, null, false, false);
        createColumn(COL_DELETED, 5, null, false, true);
        createColumn(COL_TIMESTAMP, 3, null, false, true);
        createColumn(COL_UUID_STORAGE_ID, 1, null, false, true);
        createColumn(COL_ORDER_NUMBER, 1, null, false, true);
        createColumn(COL_SAFETYROUND_PROJECT_ID, 1, null, false, true);
        createColumn(COL_TASK_MEASURE_ID, 1, null, false, true);
        createColumn(COL_ORIGINAL_MEASURE_ID, 1, null, false, true);
        createColumn(COL_DN, 3,null, false, true);
        createColumn(COL_SYNC_STATUS, 1, null, false, true);
        createColumn(COL_TASK_CONVERT_STATUS, 1, null, false, true);
    }

    @Override
    public void doCreate(SQLiteDatabase _database) {
        Log.i(TAG, "doCreate");
        // The base class runs first, then the table is created; all column names come from the
        // COL_ constants, so the schema and the query strings stay in step.
        super.doCreate(_database);

        _database.execSQL("CREATE TABLE " + TABLENAME + "(" +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COL_SERVER_ID + " INTEGER," +
                COL_SAFETYROUND_MEASUREPOINT_ID + " INTEGER," +
                COL_SAFETYROUND_ID + " INTEGER," +
                COL_COMMENT + " TEXT," +
                COL_DEADLINE + " DATETIME," +
                COL_ACTION_LEVEL + " INTEGER," +
                COL_STATUS + " INTEGER," +
                COL_STATUS_COMMENT + " VARCHAR(255)," +
                COL_DRAWING_ID + " INTEGER," +
                COL_DELETED + " BOOLEAN," +
                COL_TIMESTAMP + " TEXT," +
                COL_UUID_STORAGE_ID + " INTEGER," +
                COL_ORDER_NUMBER + " INTEGER," +
                COL_SAFETYROUND_PROJECT_ID + " INTEGER," +
                COL_TASK_MEASURE_ID + " INTEGER," +
                COL_ORIGINAL_MEASURE_ID + " INTEGER," +
                COL_SYNC_STATUS + " INTEGER," +
                COL_DN + " VARCHAR(255)," +
                COL_TASK_CONVERT_STATUS + " INTEGER);");
    }

    @Override
    public void doUpgrade(SQLiteDatabase _database, SQLProgrammability _programmability, int oldVersion, int newVersion, String tableName)
    {
        Log.i(TAG, "doUpgrade");
        // No migration of its own; upgrades are left to the base class.
        super.doUpgrade(_database, _programmability, oldVersion, newVersion, tableName);
    }

    /**
     * Upserts by server ID and writes only non-null fields, so an update leaves the other stored
     * columns as they were, and an insert leaves them empty. Returns the updated row count, or the
     * new row ID after an insert. If update throws, the result is -1; if the insert after an
     * unmatched update throws, it stays 0.
     */
    public static long update(SQLiteDatabase _database, SafetyRoundMeasure _mapitem) {
        long result = -1;
        ContentValues values = new ContentValues();
        // The ID is written unconditionally because it is also the match key in the WHERE clause.
        values.put(COL_SERVER_ID, _mapitem.getID());
        if (_mapitem.getSafetyRoundMeasurePointID() != null)
            values.put(COL_SAFETYROUND_MEASUREPOINT_ID, _mapitem.getSafetyRoundMeasurePointID());
        if (_mapitem.getSafetyRoundID() != null)
            values.put(COL_SAFETYROUND_ID, _mapitem.getSafetyRoundID());
        if (_mapitem.getComment() != null)
            values.put(COL_COMMENT, _mapitem.getComment());
        if (_mapitem.getDeadline() != null)
            values.put(COL_DEADLINE, _mapitem.getDeadline());
        if (_mapitem.getActionLevel() != null)
            values.put(COL_ACTION_LEVEL, _mapitem.getActionLevel());
        if (_mapitem.getStatus() != null)
            values.put(COL_STATUS, _mapitem.getStatus());
        if (_mapitem.getStatusComment() != null)
            values.put(COL_STATUS_COMMENT, _mapitem.getStatusComment());
        if (_mapitem.getDeleted() != null)
            values.put(COL_DELETED, _mapitem.getDeleted() ? 1 : 0);
        if (_mapitem.getUuidStorageID() != null)
            values.put(COL_UUID_STORAGE_ID, _mapitem.getUuidStorageID());
        if (_mapitem.getOrderNumber() != null)
            values.put(COL_ORDER_NUMBER, _mapitem.getOrderNumber());
        if (_mapitem.getSrProjectID() != null)
            values.put(COL_SAFETYROUND_PROJECT_ID, _mapitem.getSrProjectID());
        if (_mapitem.getOriginalMeasureID() != null)
            values.put(COL_ORIGINAL_MEASURE_ID, _mapitem.getOriginalMeasureID());
        if (_mapitem.getTaskMeasureID() != null)
            values.put(COL_TASK_MEASURE_ID, _mapitem.getTaskMeasureID());
        if (_mapitem.getDn() != null)
            values.put(COL_DN, _mapitem.getDn());
        if (_mapitem.getSyncStatus() != null)
            values.put(COL_SYNC_STATUS, _mapitem.getSyncStatus());
        if (_mapitem.getTaskConvertStatus() != null)
            values.put(COL_TASK_CONVERT_STATUS, _mapitem.getTaskConvertStatus());
        if (_mapitem.getDrawingID() != null)
            values.put(COL_DRAWING_ID, _mapitem.getDrawingID());

        try {
            result = _database.update(TABLENAME, values, COL_SERVER_ID + " = " + _mapitem.getID(), null);
            // Zero updated rows means no row carries this ID yet, so the same values are inserted
            // as a new row.
            if (result <= 0) {
                result = _database.insertOrThrow(TABLENAME, null, values);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Log.v(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Removes only the measure row with this server ID and returns the deleted row count, or -1
     * when SQLite throws; attachments, logs, trades and markers stay, unlike in deleteCascade.
     */
    public static long delete(SQLiteDatabase _database, SafetyRoundMeasure _item) {
        long del= -1;
        try {
            del = _database.delete(TABLENAME, COL_SERVER_ID + " = " + _item.getID(), null);
        } catch (SQLException e) {
            e.printStackTrace();
            Log.v(TAG, e.getMessage());
        }
        return del;
    }

    /**
     * Creates and saves one measure in the given round for each measure point returned for the
     * project, then returns true. newID is tracked here and bumped per point because
     * createSafetyRoundMeasure increments only its own copy: with a largest absolute ID of 10,
     * newID starts at 11 and the points get IDs -12, -13 and so on.
     */
    public static boolean createSafetyRoundMeasures(Context context, SQLiteDatabase _database, Integer _ProjectID, Integer _SafetyRoundID) {
        List<SafetyRoundMeasurePoint> mps = TB_SafetyRoundMeasurePoint.getMeasurePoints(_database, _ProjectID, null, true, false);
        Integer newID = getMaximalSafetyRoundMeasureID(_database);
        for (SafetyRoundMeasurePoint mp : mps) {
            createSafetyRoundMeasure(context, _database, _SafetyRoundID, mp.getID(), newID, _ProjectID, true);
            newID++;
        }
        return true;
    }

    /**
     * Builds a measure for one point in one round with defaults: action level DEFAULT, not
     * deleted, STATUS_BASIC, sync NOT_DONE and convert status NONE. A UUID storage row is inserted
     * first, even when _save is false, and the returned entity carries its key.
     */
    public static SafetyRoundMeasure createSafetyRoundMeasure(Context context, SQLiteDatabase _database, Integer _SafetyRoundID, Integer _MeasurePointID, Integer _MaximalID, Integer _ProjectID, boolean _save) {
        Integer uuid = TB_UUIDStorage.insert(_database);
        SafetyRoundMeasure srm = new SafetyRoundMeasure(_database);
        // The ID becomes -(_MaximalID + 1); getStatusList treats a negative ID as a new task, and
        // getMaximalSafetyRoundMeasureID takes ABS so these rows still raise the maximum.
        srm.setID((++_MaximalID) * -1);
        srm.setSafetyRoundID(_SafetyRoundID);
        srm.setSafetyRoundMeasurePointID(_MeasurePointID);
        srm.setActionLevel(TB_SafetyRoundMeasure.ACTION_LEVEL_DEFAULT);
        srm.setDeleted(false);
        srm.setUuidStorageID(uuid);
        srm.setStatus(TB_SafetyRoundMeasure.STATUS_BASIC);
        srm.setSrProjectID(_ProjectID);
        srm.setSyncStatus(TB_SafetyRoundMeasure.SYNCHRONIZATION_NOT_DONE);
        srm.setTaskConvertStatus(TB_SafetyRoundMeasure.TASK_CONVERT_STATUS_NONE);
        // One above the largest order number among measures of the same round and point, so a new
        // measure sorts last in getMeasures and getPointMeasures.
        srm.setOrderNumber(TB_SafetyRoundMeasure.getNextOrderNumber(_database, _SafetyRoundID, _MeasurePointID));

        // Numbered in the non-task sequence; the number comes from stored rows, so an earlier
        // measure that was built but not saved is not counted.
        String nrToAppend = getNextDNNumber(context, _database, _ProjectID, false);

        srm.setDn(context.getString(R.string.sr_observation_name_prefix) + nrToAppend);

        if (_save)
            TB_SafetyRoundMeasure.update(_database, srm);

        return srm;
    }

    /**
     * Builds a project-level task: no round and no measure point, STATUS_DRAFT, and a DN in the
     * task sequence. As with measures, a UUID storage row is inserted up front and the ID is
     * -(_MaximalID + 1).
     */
    public static SafetyRoundMeasure createSafetyRoundTask(Context context, SQLiteDatabase _database, Integer _MaximalID, Integer _ProjectID, boolean _save)
    {
        Integer uuid = TB_UUIDStorage.insert(_database);
        SafetyRoundMeasure srm = new SafetyRoundMeasure(_database);
        srm.setID((++_MaximalID) * -1);

        srm.setActionLevel(TB_SafetyRoundMeasure.ACTION_LEVEL_DEFAULT);
        srm.setDeleted(false);
        srm.setUuidStorageID(uuid);
        srm.setStatus(TB_SafetyRoundMeasure.STATUS_DRAFT);
        srm.setSrProjectID(_ProjectID);
        // A new task is counted by the unsynced queries and shows in TASK_GROUP_UNSYNCED.
        srm.setSyncStatus(TB_SafetyRoundMeasure.SYNCHRONIZATION_NOT_DONE_TASK_NEW);
        // A task has no round or measure point to be numbered within, so its order number is fixed
        // at 0.
        srm.setOrderNumber(0);
        String nrToAppend = getNextDNNumber(context, _database, _ProjectID, true);

        srm.setDn(context.getString(R.string.sr_task_name_prefix) + nrToAppend);

        if (_save)
            TB_SafetyRoundMeasure.update(_database, srm);

        return srm;
    }

    /**
     * Takes the largest absolute server ID, so both positive IDs and locally created negative ones
     * count, and returns one above it. Example: IDs 7 and -12 give 13; a create method then
     * increments once more before negating, so the next new ID is -14.
     */
    public static Integer getMaximalSafetyRoundMeasureID(SQLiteDatabase _database) {
        String q = " SELECT MAX ( ABS (" + COL_SERVER_ID + ") ) AS 'MAX' FROM " + TABLENAME;
        Integer result = 0;
        Cursor c = _database.rawQuery(q, null);
        c.moveToFirst();
        result = c.getInt(c.getColumnIndex("MAX"));
        c.close();
        return result + 1;
    }

    /**
     * One above the largest absolute order number among measures of the same round and measure
     * point; for stored order numbers 1, 2 and 3 the result is 4.
     */
    public static Integer getNextOrderNumber(SQLiteDatabase _database, Integer _SafetyRoundID, Integer _MeasurePointID) {
        String q = " SELECT MAX ( ABS (" + COL_ORDER_NUMBER + ") ) AS 'MAX' FROM " + TABLENAME + " WHERE " + COL_SAFETYROUND_ID + " = " + _SafetyRoundID + " AND " + COL_SAFETYROUND_MEASUREPOINT_ID + " = " + _MeasurePointID;
        Integer result = 0;
        Cursor c = _database.rawQuery(q, null);
        c.moveToFirst();
        result = c.getInt(c.getColumnIndex("MAX"));
        c.close();
        return result + 1;
    }

    /**
     * Only builds the SQL text; the database overload below runs it.
     */
    public static String getMeasure(Integer _SafetyRoundID, Integer _MeasurePointID) {
        String q = "SELECT * FROM " + TABLENAME + " WHERE " + COL_SAFETYROUND_ID + " = " + _SafetyRoundID + " AND " + COL_SAFETYROUND_MEASUREPOINT_ID + " = " + _MeasurePointID;
        return q;
    }

    /**
     * Returns the first matching row, or a newly constructed entity when nothing matches, so a
     * missing measure comes back as an entity rather than as null.
     */
    public static SafetyRoundMeasure getMeasure(SQLiteDatabase _database, Integer _SafetyRoundID, Integer _MeasurePointID) {
        String q = getMeasure(_SafetyRoundID, _MeasurePointID);
        Cursor c = _database.rawQuery(q, null);
        SafetyRoundMeasure result;
        if (c.moveToFirst())
            result = ((SafetyRoundMeasure) new SafetyRoundMeasure(_database).fetch(c));
        else
            result = new SafetyRoundMeasure(_database);

        c.close();
        return result;
    }

    /**
     * Returns an open cursor sorted by order number; the caller owns it and must close it.
     */
    public static Cursor getMeasureCursor(SQLiteDatabase _database, Integer _SafetyRoundID) {
        String where = COL_SAFETYROUND_ID + " = " + _SafetyRoundID;
        String orderBy = COL_ORDER_NUMBER + " ASC";
        return _database.query(TABLENAME, null, where, null, null, null, orderBy);
    }

    /**
     * Groups a round's measures by measure point ID. Rows arrive sorted by order number and are
     * appended, so each list keeps that order; a point with no measures has no entry, and get
     * returns null for it.
     */
    public static SparseArray<List<SafetyRoundMeasure>> getMeasures(SQLiteDatabase _database, Integer _SafetyRoundID) {
        SparseArray<List<SafetyRoundMeasure>> result= new SparseArray<>();
        List<SafetyRoundMeasure> srms;

        String where = COL_SAFETYROUND_ID + " = " + _SafetyRoundID;
        String orderBy = COL_ORDER_NUMBER + " ASC";

        Cursor c = _database.query(TABLENAME, null, where, null, null, null, orderBy);
        while (c.moveToNext()) {
            SafetyRoundMeasure measure = (SafetyRoundMeasure) new SafetyRoundMeasure(_database).fetch(c);
            Integer measurePointID = measure.getSafetyRoundMeasurePointID();

            // The first measure of a point creates its list; later measures of the same point are
            // appended to it.
            if (result.get(measurePointID) == null) {
                srms = new LinkedList<>();
                result.put(measurePointID, srms);
            } else {
                srms = result.get(measurePointID);
            }
            srms.add(measure);
            result.put(measurePointID, srms);
        }
        c.close();
        return result;
    }

    /**
     * Measures of one measure point sorted by order number, optionally limited to one round.
     */
    public static List<SafetyRoundMeasure> getPointMeasures(SQLiteDatabase _database, Integer _SafetyRoundID, Integer _measurePointID)
    {
        List<SafetyRoundMeasure> result = new LinkedList<>();
        String safetyroundStr = "";
        // With a null round ID the round condition is left out, so measures of this point from
        // every round are returned.
        if (_SafetyRoundID != null)
        {
            safetyroundStr = COL_SAFETYROUND_ID+" = "+_SafetyRoundID+ " AND ";
        }

        String where = safetyroundStr+COL_SAFETYROUND_MEASUREPOINT_ID+" = "+_measurePointID;
        String orderBy = COL_ORDER_NUMBER + " ASC";

        Cursor c = _database.query(TABLENAME,null,where,null,null,null,orderBy);
        while (c.moveToNext())
        {
            result.add(((SafetyRoundMeasure)new SafetyRoundMeasure(_database).fetch(c)));
        }

        c.close();

        return result;
    }

    /**
     * Returns the highest action level in the list; for example levels 1, 3 and 2 give 3 (SEVERE),
     * and an empty list gives 0 (DEFAULT).
     */
    public static int getMeasureActionLevel(SQLiteDatabase _database, List<SafetyRoundMeasure> _measures) {
        int result = 0;
        for (SafetyRoundMeasure m : _measures) {
            if (m.getActionLevel() > result) {
                result = m.getActionLevel();
            }
        }
        return result;
    }

    /**
     * Any value other than NONE, MODERATE or SEVERE, DEFAULT included, gets the default icon.
     */
    public static int getActionLevelIcon(Resources _r, int _al) {
        if(_al == ACTION_LEVEL_NONE)
            return R.drawable.icon_measure_none;
        else if(_al == ACTION_LEVEL_MODERATE)
            return R.drawable.icon_measure_moderate;
        else if(_al == ACTION_LEVEL_SEVERE)
            return R.drawable.icon_measure_severe;
        else
            return R.drawable.icon_measure_default;
    }

    /**
     * A value outside 0..3 gets white; only DEFAULT itself maps to the default level color, unlike
     * the icon and text lookups, which use their default for any unknown value.
     */
    public static int getActionLevelColor(Resources _r, int _al) {
        if(_al == ACTION_LEVEL_NONE)
            return _r.getColor(R.color.sr_none_level_color);
        else if(_al == ACTION_LEVEL_MODERATE)
            return _r.getColor(R.color.sr_moderate_level_color);
        else if(_al == ACTION_LEVEL_SEVERE)
            return _r.getColor(R.color.sr_severe_level_color);
        else
            return _r.getColor(_al == ACTION_LEVEL_DEFAULT ? R.color.sr_default_level_color : android.R.color.white);
    }

    /**
     * Any unrecognised level falls back to the default label.
     */
    public static String getActionLevelText(Resources _r, int _al) {
        if(_al == ACTION_LEVEL_NONE)
            return _r.getString(R.string.sr_level_none);
        else if(_al == ACTION_LEVEL_MODERATE)
            return _r.getString(R.string.sr_level_moderate);
        else if(_al == ACTION_LEVEL_SEVERE)
            return _r.getString(R.string.sr_level_severe);
        else
            return _r.getString(R.string.sr_level_default);
    }

    /**
     * Same fallback as getActionLevelColor: DEFAULT gets the default text color, any other unknown
     * level white.
     */
    public static int getActionLevelTextColor(Resources _r, int _al) {
        if(_al == ACTION_LEVEL_NONE)
            return _r.getColor(R.color.sr_none_level_text_color);
        else if(_al == ACTION_LEVEL_MODERATE)
            return _r.getColor(R.color.sr_moderate_level_text_color);
        else if(_al == ACTION_LEVEL_SEVERE)
            return _r.getColor(R.color.sr_severe_level_text_color);
        else
            return _r.getColor(_al == ACTION_LEVEL_DEFAULT ? R.color.sr_default_level_text_color : android.R.color.white);
    }

    /**
     * Deletes the measures in the comma-separated _measureIDs, with their dependents, and then the
     * safety rounds in _srIDs. For each group the UUID storage rows are looked up and deleted
     * before the rows that reference them, since each UUID lookup reads those rows. No transaction
     * is opened here, so a failure part way returns false with the earlier deletes already applied
     * unless the caller runs this inside one.
     */
    public static boolean deleteCascade(SQLiteDatabase _database, String _srIDs, String _measureIDs, boolean _charm) {
        boolean result = true;
        try {
            String statusLogIDs;
            // Cleanup of status log attachments has its own try: an IllegalStateException from it
            // is printed, and the rest of the cascade still runs.
            try {
                statusLogIDs = TB_SafetyRoundMeasureStatusLog.getLogIDs(_database, _measureIDs);
                String uuids = TB_SafetyRoundMeasureStatusLogAttachment.getUUIDs(_database, statusLogIDs);
                _database.delete("UUIDStorage", "_id IN (" + uuids + ")", null);
                _database.delete(TB_SafetyRoundMeasureStatusLogAttachment.TABLENAME, TB_SafetyRoundMeasureStatusLogAttachment.COL_SAFETYROUND_STATUSLOG_ID + " IN (" + statusLogIDs + ")", null);
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }

            String mats;
            mats = TB_SafetyRoundMeasureAttachment.getUUIDs(_database, _measureIDs);
            _database.delete("UUIDStorage", "_id IN (" + mats + ")", null);
            // Only attachment rows with a negative server ID are removed here.
            _database.delete(TB_SafetyRoundMeasureAttachment.TABLENAME, TB_SafetyRoundMeasureAttachment.COL_SAFETYROUND_MEASURE_ID + " IN (" + _measureIDs + ") AND " + TB_SafetyRoundMeasureAttachment.COL_SERVER_ID+" < 0", null);
            _database.delete(TB_SafetyRoundMeasureStatusLog.TABLENAME, TB_SafetyRoundMeasureStatusLog.COL_SAFETYROUND_MEASURE_ID + " IN (" + _measureIDs + ")", null);

            String dls;
            // The same helper is called with this table's name and then with the marker table's
            // name, to fetch each set of UUIDs before those rows are deleted.
            dls = BO_DeficiencyList.getUUIDs(_database, _measureIDs, TABLENAME);
            _database.delete("UUIDStorage", "_id IN (" + dls + ")", null);

            _database.delete(TB_SafetyRoundMeasureTrade.TABLENAME, TB_SafetyRoundMeasureTrade.COL_SAFETYROUND_MEASURE_ID + " IN (" + _measureIDs + ")", null);

            dls = BO_DeficiencyList.getUUIDs(_database, _measureIDs, TB_SafetyRoundMarker.TABLENAME);
            _database.delete("UUIDStorage", "_id IN (" + dls + ")", null);

            _database.delete(TB_SafetyRoundMarker.TABLENAME, TB_SafetyRoundMarker.COL_SAFETYROUND_MEASURE_ID + " IN (" + _measureIDs + ")", null);
            // Measures are removed after every table that refers to them, and the safety rounds
            // last.
            _database.delete(TB_SafetyRoundMeasure.TABLENAME, TB_SafetyRoundMeasure.COL_SERVER_ID + " IN (" + _measureIDs + ")", null);
            _database.delete(TB_SafetyRound.TABLENAME, TB_SafetyRound.COL_SERVER_ID + " IN (" + _srIDs + ")", null);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the next DN number in one of two sequences per project: tasks (status other than
     * BASIC) or round measures (STATUS_BASIC), counting only DNs that start with the matching
     * prefix. The highest DN is split on '-', the piece after the first dash is parsed, and one is
     * added, padded to five digits. Example: a highest number part of 00041 gives 00042. No match,
     * or a part that does not parse, gives 00001.
     */
    public static String getNextDNNumber(Context context, SQLiteDatabase _database, Integer _srProjectID, boolean isTask)
    {
        String result;
        String defaultPrefix = currentPrefix(context, isTask);
        // LIKE with the prefix followed by % limits the maximum to DNs of this kind.
        String prefix = " AND " + COL_DN + " LIKE '" + defaultPrefix + "%' ";

        String statusConstraint;
        // MAX on a text column compares strings; that agrees with numeric order because the
        // numbers are padded to the same width, which holds while they stay within five digits.
        String baseQuery = "SELECT MAX(" + COL_DN + ") AS 'MaxDN' FROM " + TABLENAME + " WHERE ";
        statusConstraint = " AND " + COL_STATUS + (isTask ? " != " : " = ") + TB_SafetyRoundMeasure.STATUS_BASIC;

        // Only rows of this project; the status clause picks the sequence and the LIKE clause the
        // prefix.
        Cursor c = _database.rawQuery(baseQuery + COL_SAFETYROUND_PROJECT_ID + " = " + _srProjectID + statusConstraint + prefix, null);
        c.moveToFirst();
        String maxNr = c.getString(c.getColumnIndex("MaxDN"));
        c.close();

        int newNr = 0;

        if (maxNr != null) {
            try {
                String[] split = maxNr.split("-");
                // split[1] is the text between the first and second dash, so the number part must
                // not itself contain a dash.
                newNr = Integer.valueOf(split[1]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        result = String.format("%05d", newNr + 1);
        return result;
    }

    /**
     * Same string resources the create methods put in front of the DN, so the LIKE filter matches
     * what they write.
     */
    private static String currentPrefix(Context context, boolean isTask)
    {
        return context.getString(isTask ? R.string.sr_task_name_prefix : R.string.sr_observation_name_prefix);
    }


    /**
     * Sorted ascending by server ID, so locally created tasks with negative IDs come before
     * positive ones, the newest local task first.
     */
    public static List<SafetyRoundMeasure> getTasks(SQLiteDatabase _database, int _ProjectID, int _secondaryFilter, int accessType)
    {
        return getTasks(_database,_ProjectID, _secondaryFilter, accessType, true);
    }

    /**
     * Places one task in a group: DRAFT and CLOSED come straight from its status; otherwise it is
     * WAITING_ME when the WAITING_ME list of its project contains it, else WAITING_OTHERS.
     */
    public static int getTaskGroup(SQLiteDatabase _database, int _measureID, int _accessType)
    {
        // Loads the task by server ID; its status settles the two direct groups before any list
        // query runs.
        SafetyRoundMeasure isMyTaskFilter = (SafetyRoundMeasure) new SafetyRoundMeasure(_database).get(_measureID);
        if (isMyTaskFilter.getStatus() == TB_SafetyRoundMeasure.STATUS_DRAFT)
            return TB_SafetyRoundMeasure.TASK_GROUP_DRAFT;
        if (isMyTaskFilter.getStatus() == TB_SafetyRoundMeasure.STATUS_CLOSED)
            return TB_SafetyRoundMeasure.TASK_GROUP_CLOSED;

        // The WAITING_ME list is built with the project's stored access type and runs the full
        // getTasks query for that project.
        SafetyRoundProject project = (SafetyRoundProject) new SafetyRoundProject(_database).get(isMyTaskFilter.getSrProjectID());

        List<SafetyRoundMeasure> tasksMe = TB_SafetyRoundMeasure.getTasks(_database, project.getID(), TB_SafetyRoundMeasure.TASK_GROUP_WAITING_ME, project.getAccessType());

        if (containsOne(_measureID, tasksMe))
        {
            return  TB_SafetyRoundMeasure.TASK_GROUP_WAITING_ME;
        }

        return  TB_SafetyRoundMeasure.TASK_GROUP_WAITING_OTHERS;
    }

    /**
     * Linear scan that compares IDs with equals, so boxed values match by value; it stops at the
     * first hit.
     */
    private static boolean containsOne(Integer _value, List<SafetyRoundMeasure> _values)
    {
        boolean result = false;
        for (int i = 0; i<_values.size(); i++)
        {
            if (_values.get(i).getID().equals(_value))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Builds one query for the requested group: the group's status clause, the access-type
     * conditions, Deleted = 0, and ordering by server ID. Each row is then given display names for
     * its measure point and trades and filtered by whether it has trades.
     */
    public static List<SafetyRoundMeasure> getTasks(SQLiteDatabase _database, int _ProjectID, int _secondaryFilter, int accessType, boolean _ascending) {
        HashMap<Integer, SafetyRoundMeasurePoint> measurePoints = TB_SafetyRoundMeasurePoint.getMeasurePointHash(_database, _ProjectID, null, true, true);

        List<SafetyRoundMeasure> result = new LinkedList<>();

        List<String> conditions = new LinkedList<>();
        List<Integer> forMeStatuses = new LinkedList<>();
        List<Integer> notForMeStatuses = new LinkedList<>();

        // Trade owners and observers never see drafts. For a trade owner, SENT and REJECTED wait
        // on them, and FIXED and DECLINED on others.
        if (accessType == TB_SafetyRoundProject.ACCESS_TYPE_TRADE_OWNER) {
            conditions.add(" AND " + COL_STATUS + " != " + STATUS_DRAFT);
            forMeStatuses.addAll(Arrays.asList(TB_SafetyRoundMeasure.STATUS_SENT, TB_SafetyRoundMeasure.STATUS_REJECTED));
            notForMeStatuses.addAll(Arrays.asList(TB_SafetyRoundMeasure.STATUS_FIXED, TB_SafetyRoundMeasure.STATUS_DECLINED));
        } else {
            // Observers have no forMe statuses; every active status except CLOSED counts as
            // waiting on others.
            if (accessType == TB_SafetyRoundProject.ACCESS_TYPE_OBSERVER) {
                conditions.add(" AND " + COL_STATUS + " != " + STATUS_DRAFT);
                notForMeStatuses.addAll(Arrays.asList(TB_SafetyRoundMeasure.STATUS_SENT, TB_SafetyRoundMeasure.STATUS_REJECTED, TB_SafetyRoundMeasure.STATUS_FIXED, TB_SafetyRoundMeasure.STATUS_DECLINED));
            } else {
                // Other access types put SENT and REJECTED in both lists; the loop below splits
                // them by whether the task has trades.
                forMeStatuses.addAll(Arrays.asList(TB_SafetyRoundMeasure.STATUS_SENT, TB_SafetyRoundMeasure.STATUS_FIXED, TB_SafetyRoundMeasure.STATUS_DECLINED, TB_SafetyRoundMeasure.STATUS_REJECTED));
                notForMeStatuses.addAll(Arrays.asList(TB_SafetyRoundMeasure.STATUS_SENT, TB_SafetyRoundMeasure.STATUS_REJECTED));
            }
        }
        String mainQuery;

        mainQuery = "SELECT * FROM " + TABLENAME + " WHERE " + COL_SAFETYROUND_PROJECT_ID + " = " + _ProjectID;
        String forMe = " AND " + COL_STATUS + " IN ( " + SQL.collectionToString(forMeStatuses, ",") + " ) ";
        String notForMe = " AND " + COL_STATUS + " IN ( " + SQL.collectionToString(notForMeStatuses, ",") + " ) ";
        String draftQuery = " AND " + COL_STATUS + " = " + TB_SafetyRoundMeasure.STATUS_DRAFT;
        String closedQuery = " AND " + COL_STATUS + " = " + TB_SafetyRoundMeasure.STATUS_CLOSED;
        // The unsynced group also takes FAILED, which getUnsyncedCount(List) and
        // getUnsyncedTasksCount do not count.
        String unsyncedQuery = " AND " + COL_SYNC_STATUS + " IN ( "+SYNCHRONIZATION_NOT_DONE_TASK_NEW+", "+SYNCHRONIZATION_NOT_DONE_TASK_EDITED+", "+SYNCHRONIZATION_NOT_DONE_FAILED+" ) ";

        String conditionString = SQL.collectionToString(conditions, " ");

        // Shared tail appended after each group's status clause: the access-type conditions,
        // non-deleted rows only, and the sort order.
        String deleted = conditionString+" AND "+COL_DELETED+" = 0"+"  ORDER BY " + COL_SERVER_ID + (_ascending == true ? " ASC" : " DESC");

        // A filter value outside the five groups appends nothing, so the query returns every row
        // of the project, deleted ones included, with no ORDER BY.
        switch (_secondaryFilter) {
            case TB_SafetyRoundMeasure.TASK_GROUP_DRAFT:
                mainQuery += draftQuery + deleted;
                break;
            case TB_SafetyRoundMeasure.TASK_GROUP_WAITING_ME:
                mainQuery += forMe + deleted;
                break;
            case TB_SafetyRoundMeasure.TASK_GROUP_WAITING_OTHERS:
                mainQuery += notForMe + deleted;
                break;
            case TB_SafetyRoundMeasure.TASK_GROUP_CLOSED:
                mainQuery += closedQuery + deleted;
                break;
            case TB_SafetyRoundMeasure.TASK_GROUP_UNSYNCED:
                mainQuery += unsyncedQuery + deleted;
                break;
        }

        Cursor c = _database.rawQuery(mainQuery, null);
        while (c.moveToNext()) {
            SafetyRoundMeasure measure = ((SafetyRoundMeasure) new SafetyRoundMeasure(_database).fetch(c));


            // Trade names for the row are joined from its measure trades, looked up in the
            // project's trades.
            SparseArray<SafetyRoundTrade> allTrades = TB_SafetyRoundTrade.getTradesHash(_database, _ProjectID);
            List<SafetyRoundMeasureTrade> measureTrades = TB_SafetyRoundMeasureTrade.getMeasureTrades(_database, measure.getID());
            String tradeNames = TB_SafetyRoundTrade.getTradesString(measureTrades, allTrades);

            // Measure points come from the hash loaded once before the query; a point's parent is
            // found through its getSrMeasurePointID.
            SafetyRoundMeasurePoint measurePoint = measurePoints.get(measure.getSafetyRoundMeasurePointID());
            SafetyRoundMeasurePoint parentMeasurePoint = null;
            if (measurePoint != null && measurePoint.getSrMeasurePointID() != null)
                parentMeasurePoint = measurePoints.get(measurePoint.getSrMeasurePointID());
            // The name is shown as "parent / child" when the measure point has a parent point;
            // otherwise it is the point's own name. A task without a measure point gets no name.
            String pntN = measurePoint == null ? null : (parentMeasurePoint != null ? parentMeasurePoint.getName() + " / " : "") + measurePoint.getName();
            measure.setSafetyRoundMeasurePointName(pntN);
            // An empty trade string is stored as null, so a task without trades has no trade name.
            measure.setSafetyRoundMeasureTradeName(tradeNames.length() == 0 ? null : tradeNames);
            // WAITING_OTHERS keeps only tasks with at least one trade; WAITING_ME drops, for
            // ACCESS_TYPE_ADMIN only, SENT or REJECTED tasks that have trades. So for an admin a
            // SENT task with a trade lands in WAITING_OTHERS and one without trades in WAITING_ME.
            // The other groups are not filtered here.
            if (_secondaryFilter != TB_SafetyRoundMeasure.TASK_GROUP_WAITING_ME ){
                if (_secondaryFilter == TB_SafetyRoundMeasure.TASK_GROUP_WAITING_OTHERS) {
                    if (measureTrades.size() == 0) {
                        continue;
                    }
                }
            } else {
                if (accessType == TB_SafetyRoundProject.ACCESS_TYPE_ADMIN && (measure.getStatus() == TB_SafetyRoundMeasure.STATUS_SENT || measure.getStatus() == TB_SafetyRoundMeasure.STATUS_REJECTED) && measureTrades.size() > 0) {
                    continue;
                }
            }

            result.add(measure);
        }

        c.close();

        return result;
    }

    /**
     * Counts measures per action level. The map always holds all four keys, with 0 for levels that
     * do not occur, and levels outside 0..3 are not counted. Example: levels 0, 3, 3 give {0:1,
     * 1:0, 2:0, 3:2}.
     */
    public static HashMap<Integer, Integer> getMeasuresActionLevelMap(List<SafetyRoundMeasure> _measures) {
        HashMap<Integer, Integer> result = new HashMap<>();
        int al = 0, an = 0, am = 0, as = 0;

        for (SafetyRoundMeasure srm : _measures) {
            switch (srm.getActionLevel()) {
                case TB_SafetyRoundMeasure.ACTION_LEVEL_DEFAULT:
                    al++;
                    break;
                case TB_SafetyRoundMeasure.ACTION_LEVEL_NONE:
                    an++;
                    break;
                case TB_SafetyRoundMeasure.ACTION_LEVEL_MODERATE:
                    am++;
                    break;
                case TB_SafetyRoundMeasure.ACTION_LEVEL_SEVERE:
                    as++;
                    break;
            }
        }

        result.put(TB_SafetyRoundMeasure.ACTION_LEVEL_DEFAULT, al);
        result.put(TB_SafetyRoundMeasure.ACTION_LEVEL_NONE, an);
        result.put(TB_SafetyRoundMeasure.ACTION_LEVEL_MODERATE, am);
        result.put(TB_SafetyRoundMeasure.ACTION_LEVEL_SEVERE, as);

        return result;
    }

    /**
     * Returns a string resource ID; STATUS_BASIC and any unknown code fall back to sr_title.
     */
    public static int getStatusString(Integer stat) {
        switch (stat) {
            case STATUS_DRAFT:
                return R.string.sr_task_status_draft;

            case TB_SafetyRoundMeasure.STATUS_SENT:
                return R.string.sr_task_status_delegated;

            case TB_SafetyRoundMeasure.STATUS_FIXED:
                return R.string.sr_task_status_fixed;

            case TB_SafetyRoundMeasure.STATUS_REJECTED:
                return R.string.sr_task_status_rejected;

            case TB_SafetyRoundMeasure.STATUS_CLOSED:
                return R.string.sr_task_status_closed;

            case TB_SafetyRoundMeasure.STATUS_DECLINED:
                return R.string.sr_task_status_declined;
        }

        return R.string.sr_title;
    }

    /**
     * TASK_GROUP_UNSYNCED has no label of its own and, like any unknown value, gets sr_title.
     */
    public static int getTaskGroupString(Integer stat) {
        switch (stat) {
            case TB_SafetyRoundMeasure.TASK_GROUP_DRAFT:
                return R.string.sr_task_drafts;

            case TB_SafetyRoundMeasure.TASK_GROUP_WAITING_ME:
                return R.string.sr_task_me;

            case TB_SafetyRoundMeasure.TASK_GROUP_WAITING_OTHERS:
                return R.string.sr_task_others;

            case TB_SafetyRoundMeasure.TASK_GROUP_CLOSED:
                return R.string.sr_closed_tasks;

        }

        return R.string.sr_title;
    }

    /**
     * Status choices without an access type. A task with a negative ID, or in draft, gets Draft
     * and Send. Otherwise a SENT task with trades in an admin-access project gets only Draft and
     * Send; every other case gets six statuses with Closed first. readOnly swaps action labels for
     * state labels, such as sr_task_status_closed in place of sr_task_status_accept_n_close.
     */
    public static List<Entity> getStatusList(SQLiteDatabase database, Resources resources, SafetyRoundProject project, SafetyRoundMeasure task, boolean readOnly) {
        List<Entity> result = new LinkedList<>();
        // A non-negative ID that is not a draft counts as an existing task; everything else falls
        // through to the Draft/Send choice at the end.
        if (task.getID() >= 0 && task.getStatus() != TB_SafetyRoundMeasure.STATUS_DRAFT) {
            if ((task.getStatus() == TB_SafetyRoundMeasure.STATUS_SENT) && project.hasAdminAccess() && TB_SafetyRoundMeasureTrade.getMeasureTrades(database, task.getID()).size() > 0) {
                result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_DRAFT, resources.getString(R.string.sr_task_status_draft)));
                result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_SENT, resources.getString(readOnly ? R.string.sr_task_status_delegated : R.string.sr_task_status_send)));
            } else {
                result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_CLOSED, resources.getString(readOnly ? R.string.sr_task_status_closed : R.string.sr_task_status_accept_n_close)));
                result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_DRAFT, resources.getString(R.string.sr_task_status_draft)));
                result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_SENT, resources.getString(R.string.sr_task_status_delegated)));
                result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_REJECTED, resources.getString(R.string.sr_task_status_rejected)));
                result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_DECLINED, resources.getString(R.string.sr_task_status_declined)));
                result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_FIXED, resources.getString(R.string.sr_task_status_fixed)));
            }
        } else {
            result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_DRAFT, resources.getString(R.string.sr_task_status_draft)));
            result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_SENT, resources.getString(readOnly ? R.string.sr_task_status_delegated : R.string.sr_task_status_send)));
        }
        return result;
    }

    /*
     Status transitions offered for the task, depending on whether it is new,
     its current status, its trades and the project access type.
     */
    public static List<Entity> getStatusList(SQLiteDatabase database, Resources resources, SafetyRoundProject project, SafetyRoundMeasure task, int accessType, boolean readOnly) {
        // Branches are tried in order and the first match wins. The admin test uses
        // project.hasAdminAccess(), while the later branches test the accessType argument; with
        // trades on the task, admins and registrators get Reject and Close, trade owners get
        // Decline and Fixed, and any other access type gets an empty list.
        Log.w(TAG, "getStatusList");
        List<Entity> result = new LinkedList<>();
        if (task.getID() < 0 && (task.getStatus() == TB_SafetyRoundMeasure.STATUS_DRAFT || task.getStatus() == TB_SafetyRoundMeasure.STATUS_SENT) && project.hasAdminAccess()) {
            result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_DRAFT, resources.getString(R.string.sr_task_status_draft)));
            result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_SENT, resources.getString(R.string.sr_task_status_send)));
        } else if (project.hasAdminAccess() && TB_SafetyRoundMeasureTrade.getMeasureTrades(database, task.getID()).size() == 0) {
            if (task.getStatus() == TB_SafetyRoundMeasure.STATUS_DRAFT) {
                result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_DRAFT, resources.getString(R.string.sr_task_status_draft)));
                result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_SENT, resources.getString(R.string.sr_task_status_send)));
            } else if (task.getStatus() == TB_SafetyRoundMeasure.STATUS_SENT || task.getStatus() == TB_SafetyRoundMeasure.STATUS_REJECTED) {
                result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_DECLINED, resources.getString(R.string.sr_task_status_decline)));
                result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_FIXED, resources.getString(R.string.sr_task_status_fixed)));
            } else if (task.getStatus() == TB_SafetyRoundMeasure.STATUS_DECLINED || task.getStatus() == TB_SafetyRoundMeasure.STATUS_FIXED) {
                result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_REJECTED, resources.getString(R.string.sr_task_status_reject)));
                result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_CLOSED, resources.getString(R.string.sr_task_status_accept_n_close)));
            }
        } else if (accessType == TB_SafetyRoundProject.ACCESS_TYPE_ADMIN || accessType == TB_SafetyRoundProject.ACCESS_TYPE_REGISTRATOR) {
            result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_REJECTED, resources.getString(R.string.sr_task_status_reject)));
            result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_CLOSED, resources.getString(R.string.sr_task_status_accept_n_close)));
        } else if (accessType == TB_SafetyRoundProject.ACCESS_TYPE_TRADE_OWNER) {
            result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_DECLINED, resources.getString(R.string.sr_task_status_decline)));
            result.add(new SpinnerEntity(TB_SafetyRoundMeasure.STATUS_FIXED, resources.getString(R.string.sr_task_status_fixed)));
        }


        return result;
    }

    /**
     * Counts entries in TASK_NEW or TASK_EDITED; NOT_DONE and FAILED entries are left out.
     */
    public static final Integer getUnsyncedCount(List<SafetyRoundMeasure> _measures) {
        Integer result = 0;
        for (SafetyRoundMeasure measure : _measures) {
            if (measure.getSyncStatus() == TB_SafetyRoundMeasure.SYNCHRONIZATION_NOT_DONE_TASK_EDITED || measure.getSyncStatus() == SYNCHRONIZATION_NOT_DONE_TASK_NEW) {
                result++;
            }
        }
        return result;
    }

    /**
     * A null project ID counts over every row that has a project ID. Counts the same two sync
     * states as the list overload.
     */
    public static Integer getUnsyncedTasksCount(SQLiteDatabase _database, Integer _srProjectID) {
        Integer result = 0;
        String projectCondition = _srProjectID == null ? COL_SAFETYROUND_PROJECT_ID + " NOT NULL" : COL_SAFETYROUND_PROJECT_ID + " = " + _srProjectID;
        String unsynced = " AND " + COL_SYNC_STATUS + " IN ( "+SYNCHRONIZATION_NOT_DONE_TASK_EDITED+", " + SYNCHRONIZATION_NOT_DONE_TASK_NEW + " ) ";
        Cursor c = _database.rawQuery("SELECT COUNT(*) AS C FROM " + TABLENAME + " WHERE " + projectCondition + unsynced, null);
        while (c.moveToNext()) {
            result = c.getInt(c.getColumnIndex("C"));
        }
        c.close();
        return result;
    }

    public static Integer getUnsyncedCount(SQLiteDatabase _database, Integer _srProjectID) {
        Integer result = 0;
        String q = "SELECT ID FROM " + TABLENAME + " WHERE " + (_srProjectID != null ? COL_SAFETYROUND_PROJECT_ID + " = " + _srProjectID : COL_SAFETYROUND_PROJECT_ID + " NOT NULL ") +
                " AND " + COL_SYNC_STATUS + " != " + SYNCHRONIZATION_DONE;
        Cursor c = _database.rawQuery(q, null);

        if (c.moveToNext()) {
            result = Integer.valueOf(c.getInt(c.getColumnIndex(COL_SERVER_ID)));
        }
        c.close();
        return Math.abs(result);
    }

    /**
     * Active means not closed under admin access, and SENT or REJECTED under contractor access;
     * any other access compares Status with -1, which no status code here equals, so the count is
     * 0. A project with a null ID counts across every row that has a project ID.
     */
    public static Integer getActiveTasksCount(SQLiteDatabase _database, SafetyRoundProject project) {
        Integer result = 0;
        String query = "SELECT COUNT(*) AS C FROM " + TABLENAME + " WHERE " + (project.getID() == null ? COL_SAFETYROUND_PROJECT_ID + " NOT NULL" : COL_SAFETYROUND_PROJECT_ID + " = " + project.getID());
        String restriction = " AND " + COL_STATUS + (project.hasAdminAccess() ? " != " + STATUS_CLOSED :
                project.hasContractorAccess() ? " IN ( " + STATUS_SENT + ", " + STATUS_REJECTED + " ) " :
                        " = -1");

        Cursor c = _database.rawQuery(query + restriction, null);
        while (c.moveToNext()) {
            result = c.getInt(c.getColumnIndex("C"));
        }
        c.close();
        return result;
    }

    /**
     * Copies each picture attachment of the measure into the app's tmp folder and returns (file
     * name, path) pairs in attachment order. The source picture is resolved through the picture
     * store from measureSeq as text and the attachment's file ID. The first failed copy is logged
     * and ends the loop, so the result holds only the files copied before it.
     */
    public static List<Pair<String, String>> prepareMeasureAttachmentsForExport(SQLiteDatabase database, Context context, int measureSeq, SafetyRoundMeasure measure) {
        List<Pair<String, String>> result = new LinkedList<>();
        AttachmentCollection atts = TB_SafetyRoundMeasureAttachment.getAttachmentCollection(TB_SafetyRoundMeasureAttachment.getAttachments(database, measure.getID(), -1, false));
        // The tmp folder is created once before the loop; the target path built below must use the
        // same folder string.
        Storage.environmentMkDirs(context, "/Android/data/dk.brivelia.app.desktop/tmp/");
        for (int i = 0; i < atts.size(); i++) {
            Attachment attachment = atts.get(i);
            // Names are the DN, a 1-based index and png; a measure with DN D and three attachments
            // gets D.1.png, D.2.png and D.3.png.
            String newName = String.format("%s.%d.%s", measure.getDn(), i + 1, "png");
            PictureStorageManager psm = PictureStorageManager.getInstance(context);
            File pic = new File(psm.getPictureUri(String.valueOf(measureSeq), attachment.getFilesID(), 22).getPath());
            File tmpFile = new File(Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/tmp/" + newName);

            try {
                Storage.copy(pic, tmpFile);
            } catch (IOException e) {
                Log.e(TAG, String.format("Failed to prepare deficiency file %s for export", pic.getPath()));
                break;
            }

            result.add(new Pair<>(newName, tmpFile.getPath()));
        }
        return result;
    }
}
