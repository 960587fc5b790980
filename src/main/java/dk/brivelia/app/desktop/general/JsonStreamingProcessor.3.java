package dk.brivelia.app.desktop.general;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyEnterprise;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyGroup;
import dk.brivelia.app.desktop.database.TB_DeficiencyListField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFieldList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilter;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilterItem;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationContainer;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationContainerField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationPicture;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationSection;
import dk.brivelia.app.desktop.database.TB_DeficiencyMarker;
import dk.brivelia.app.desktop.database.TB_DeficiencyStatusFile;
import dk.brivelia.app.desktop.database.TB_DeficiencyStatusLog;
import dk.brivelia.app.desktop.database.TB_UUIDStorage;
import dk.brivelia.general.async.ProgressTracker;

import java.io.IOException;
import java.util.HashMap;

public class JsonStreamingProcessor {

    private String mDefinitionsTimeStamp;
    private String mValuesTimeStamp;
    private boolean mOutdated;
    /**
     * Total taken from the constants item and reported as object_count. It stays 0 until that item
     * arrives.
     */
    private int objectsCount;
    /**
     * Incremented once for each non-heading object handled while a listener is set.
     */
    private int objectsProcessed;

    private Bundle progressBundle;

    /**
     * performBoost is decided once, on the first non-heading item, and then stays fixed for the
     * rest of the stream.
     */
    private boolean performBoost = false;
    /**
     * Starts true and is cleared after the first check, so the emptiness test runs at most once
     * per processor.
     */
    private boolean examineBoost = true;

    private ProgressTracker onProgressListener;
    /**
     * Must contain DeficiencyList_ID as an Integer before the first heading or item arrives.
     */
    private HashMap<String, Object> bundle;
    private Context context;

    /**
     * Handles one parsed object. A heading (isHeading true) updates the stream state and the
     * list's original count. Any other object is written to the table chosen by objectClass, and
     * only those objects advance the progress count. An IOException is thrown for an unknown class
     * or a failed write.
     */
    private void processDeficiencyListValues(SQLiteDatabase db, Class<?> objectClass, ContentValues values, boolean isHeading) throws IOException {

        if (isHeading) {

            // A heading carries either the outdated flag or the timestamps and count, never both
            // in one call. An outdated-only heading leaves the timestamps unchanged.
            if (values.containsKey("outdated")) {

                // ContentValues.getAsBoolean returns a Boolean, so a key that is present but holds
                // null throws NullPointerException when unboxed here.
                if (values.getAsBoolean("outdated")) {
                    mOutdated = true;
                } else {
                    mOutdated = false;
                }

            } else {

                // The timestamps are only kept in fields here. Nothing in this method writes them
                // to the database.
                mDefinitionsTimeStamp = values.getAsString("DefinitionsTS");
                mValuesTimeStamp = values.getAsString("MaxTS");

                // DeficiencyOriginalCount must be present and numeric. A missing key unboxes null
                // and throws NullPointerException.
                int originalCount = values.getAsInteger("DeficiencyOriginalCount");
                // The bundle must hold DeficiencyList_ID as an Integer. This list ID comes from
                // the caller, not from the received heading.
                int deficiencyListID = (Integer) bundle.get("DeficiencyList_ID");

                // Both numbers are primitive ints, so the statement only ever contains digits and
                // an optional minus sign.
                db.execSQL("UPDATE DeficiencyList SET NumberOfDeficienciesOriginal = " + originalCount + " WHERE ID = " + deficiencyListID);

            }

        } else {

            ContentValues newValues = new ContentValues();

            boolean success = true;

            // The empty check runs only on the first item of the stream and the result is kept for
            // the rest of it. It must not be repeated, because after the first boost insert the
            // deficiency table for this list is no longer empty, and later items would switch to
            // the slower checked path halfway through.
            if (examineBoost) {
                // The emptiness is judged for the caller's list from the bundle, not for the
                // DeficiencyList_ID carried by the item.
                performBoost = TB_Deficiency.isEmpty(db, (Integer) bundle.get("DeficiencyList_ID"));
                examineBoost = false;
            }

            // Dispatch compares Class objects with ==, so a subclass of any of these table classes
            // does not match and ends in the exception below.
            if (objectClass == TB_Deficiency.class) {

                // The object is created even for a deletion but is only used for insert or
                // replace.
                TB_Deficiency object = new TB_Deficiency();

                // Deleted and ID are required on every deficiency, including deletions. A missing
                // key fails on unboxing.
                boolean deleted = values.getAsBoolean("Deleted");
                int ID = values.getAsInteger("ID"); // The ID must exist.

                if (deleted) {

                    String IDStr = String.valueOf(ID);
                    // The ID is passed as a string. A false result ends in the IOException below.
                    success = TB_Deficiency.deleteCascade(db, context, IDStr, true, true, true);

                } else {

                    // X and Y may be absent. They are then stored as -1 instead of null.
                    Integer x = values.getAsInteger("X");
                    Integer y = values.getAsInteger("Y");

                    newValues.put("ID", ID);
                    newValues.put("DeficiencyList_ID", values.getAsInteger("DeficiencyList_ID"));
                    newValues.put("X", x == null ? -1 : x);
                    newValues.put("Y", y == null ? -1 : y);
                    newValues.put("SynchronizationStatus", 1); // The object has just been received.

                    String UUID = values.getAsString("UUID");

                    newValues.put("DisplayID", values.getAsInteger("DisplayID"));
                    newValues.put("CreateDate", values.getAsString("CreateDate"));
                    newValues.put("UpdateDate", values.getAsString("UpdateDate"));
                    newValues.put("SyncDate", values.getAsString("SyncDate"));
                    newValues.put("LatitudeLongitude", values.getAsString("LatitudeLongitude"));

                    newValues.put("Capitalisation", values.getAsString("Capitalisation"));

                    // Status and OriginalStatus both start out as the received status.
                    newValues.put("Status", values.getAsInteger("Status"));
                    newValues.put("OriginalStatus", values.getAsInteger("Status"));

                    // The column is looked up for every item. Writing a value into a column the
                    // schema lacks would make the SQLite write fail.
                    if (SQL.columnExists(db, "Deficiency", "PreviousStatus")) {
                        newValues.put("PreviousStatus", values.getAsInteger("PreviousStatus"));
                    }

                    newValues.put("StatusComment", values.getAsString("StatusComment"));
                    newValues.put("DeficiencyEnterprise_ID", values.getAsInteger("DeficiencyEnterprise_ID"));

                    newValues.put("ReleasedForEntrepreneur", values.getAsBoolean("ReleasedForEntrepreneur"));

                    newValues.put("CreatedByContractor", values.getAsBoolean("CreatedByContractor"));
                    newValues.put("IncludeInReports", values.getAsBoolean("IncludeInReports"));
                    newValues.put("Deadline", values.getAsString("Deadline"));

                    newValues.put("PostCounter", values.getAsInteger("PostCounter"));
                    // The received key UnreadPosts is stored in the PostUnread column.
                    newValues.put("PostUnread", values.getAsInteger("UnreadPosts"));
                    newValues.put("PostNewestDate", values.getAsString("PostNewestDate"));

                    newValues.put("CurrentLevel", values.getAsInteger("CurrentLevel"));
                    newValues.put("CreationLevel", values.getAsInteger("CreationLevel"));

                    newValues.put("Level2Group_ID", values.getAsInteger("Level2Group_ID"));
                    newValues.put("Level3Group_ID", values.getAsInteger("Level3Group_ID"));

                    newValues.put("CreatedBy", values.getAsString("CreatedBy"));

                    // The optional value columns are only copied when their key was received.
                    // Absent keys are left out of newValues entirely. The indexes read are fixed:
                    // text areas 0 to 9, texts 0 to 19, integers 0 to 9, dates 0 to 4, money 0 to
                    // 2, field list IDs 0 to 29, booleans 0 to 19, barcodes 0 to 2, URL templates
                    // 0 to 2 and colored lists 0 to 4. Keys beyond these ranges are dropped.
                    if (values.containsKey("ValueTextArea_0")) {
                        newValues.put("ValueTextArea_0", values.getAsString("ValueTextArea_0"));
                    }

                    if (values.containsKey("ValueTextArea_1")) {
                        newValues.put("ValueTextArea_1", values.getAsString("ValueTextArea_1"));
                    }

                    if (values.containsKey("ValueTextArea_2")) {
                        newValues.put("ValueTextArea_2", values.getAsString("ValueTextArea_2"));
                    }

                    if (values.containsKey("ValueTextArea_3")) {
                        newValues.put("ValueTextArea_3", values.getAsString("ValueTextArea_3"));
                    }

                    if (values.containsKey("ValueTextArea_4")) {
                        newValues.put("ValueTextArea_4", values.getAsString("ValueTextArea_4"));
                    }

                    if (values.containsKey("ValueTextArea_5")) {
                        newValues.put("ValueTextArea_5", values.getAsString("ValueTextArea_5"));
                    }

                    if (values.containsKey("ValueTextArea_6")) {
                        newValues.put("ValueTextArea_6", values.getAsString("ValueTextArea_6"));
                    }

                    if (values.containsKey("ValueTextArea_7")) {
                        newValues.put("ValueTextArea_7", values.getAsString("ValueTextArea_7"));
                    }

                    if (values.containsKey("ValueTextArea_8")) {
                        newValues.put("ValueTextArea_8", values.getAsString("ValueTextArea_8"));
                    }

                    if (values.containsKey("ValueTextArea_9")) {
                        newValues.put("ValueTextArea_9", values.getAsString("ValueTextArea_9"));
                    }

                    if (values.containsKey("ValueText_0")) {
                        newValues.put("ValueText_0", values.getAsString("ValueText_0"));
                    }

                    if (values.containsKey("ValueText_1")) {
                        newValues.put("ValueText_1", values.getAsString("ValueText_1"));
                    }

                    if (values.containsKey("ValueText_2")) {
                        newValues.put("ValueText_2", values.getAsString("ValueText_2"));
                    }

                    if (values.containsKey("ValueText_3")) {
                        newValues.put("ValueText_3", values.getAsString("ValueText_3"));
                    }

                    if (values.containsKey("ValueText_4")) {
                        newValues.put("ValueText_4", values.getAsString("ValueText_4"));
                    }

                    if (values.containsKey("ValueText_5")) {
                        newValues.put("ValueText_5", values.getAsString("ValueText_5"));
                    }

                    if (values.containsKey("ValueText_6")) {
                        newValues.put("ValueText_6", values.getAsString("ValueText_6"));
                    }

                    if (values.containsKey("ValueText_7")) {
                        newValues.put("ValueText_7", values.getAsString("ValueText_7"));
                    }

                    if (values.containsKey("ValueText_8")) {
                        newValues.put("ValueText_8", values.getAsString("ValueText_8"));
                    }

                    if (values.containsKey("ValueText_9")) {
                        newValues.put("ValueText_9", values.getAsString("ValueText_9"));
                    }

                    if (values.containsKey("ValueText_10")) {
                        newValues.put("ValueText_10", values.getAsString("ValueText_10"));
                    }

                    if (values.containsKey("ValueText_11")) {
                        newValues.put("ValueText_11", values.getAsString("ValueText_11"));
                    }

                    if (values.containsKey("ValueText_12")) {
                        newValues.put("ValueText_12", values.getAsString("ValueText_12"));
                    }

                    if (values.containsKey("ValueText_13")) {
                        newValues.put("ValueText_13", values.getAsString("ValueText_13"));
                    }

                    if (values.containsKey("ValueText_14")) {
                        newValues.put("ValueText_14", values.getAsString("ValueText_14"));
                    }

                    if (values.containsKey("ValueText_15")) {
                        newValues.put("ValueText_15", values.getAsString("ValueText_15"));
                    }

                    if (values.containsKey("ValueText_16")) {
                        newValues.put("ValueText_16", values.getAsString("ValueText_16"));
                    }

                    if (values.containsKey("ValueText_17")) {
                        newValues.put("ValueText_17", values.getAsString("ValueText_17"));
                    }

                    if (values.containsKey("ValueText_18")) {
                        newValues.put("ValueText_18", values.getAsString("ValueText_18"));
                    }

                    if (values.containsKey("ValueText_19")) {
                        newValues.put("ValueText_19", values.getAsString("ValueText_19"));
                    }

                    if (values.containsKey("ValueInteger_0")) {
                        newValues.put("ValueInteger_0", values.getAsInteger("ValueInteger_0"));
                    }

                    if (values.containsKey("ValueInteger_1")) {
                        newValues.put("ValueInteger_1", values.getAsInteger("ValueInteger_1"));
                    }

                    if (values.containsKey("ValueInteger_2")) {
                        newValues.put("ValueInteger_2", values.getAsInteger("ValueInteger_2"));
                    }

                    if (values.containsKey("ValueInteger_3")) {
                        newValues.put("ValueInteger_3", values.getAsInteger("ValueInteger_3"));
                    }

                    if (values.containsKey("ValueInteger_4")) {
                        newValues.put("ValueInteger_4", values.getAsInteger("ValueInteger_4"));
                    }

                    if (values.containsKey("ValueInteger_5")) {
                        newValues.put("ValueInteger_5", values.getAsInteger("ValueInteger_5"));
                    }

                    if (values.containsKey("ValueInteger_6")) {
                        newValues.put("ValueInteger_6", values.getAsInteger("ValueInteger_6"));
                    }

                    if (values.containsKey("ValueInteger_7")) {
                        newValues.put("ValueInteger_7", values.getAsInteger("ValueInteger_7"));
                    }

                    if (values.containsKey("ValueInteger_8")) {
                        newValues.put("ValueInteger_8", values.getAsInteger("ValueInteger_8"));
                    }

                    if (values.containsKey("ValueInteger_9")) {
                        newValues.put("ValueInteger_9", values.getAsInteger("ValueInteger_9"));
                    }

                    if (values.containsKey("ValueDate_0")) {
                        newValues.put("ValueDate_0", values.getAsString("ValueDate_0"));
                    }

                    if (values.containsKey("ValueDate_1")) {
                        newValues.put("ValueDate_1", values.getAsString("ValueDate_1"));
                    }

                    if (values.containsKey("ValueDate_2")) {
                        newValues.put("ValueDate_2", values.getAsString("ValueDate_2"));
                    }

                    if (values.containsKey("ValueDate_3")) {
                        newValues.put("ValueDate_3", values.getAsString("ValueDate_3"));
                    }

                    if (values.containsKey("ValueDate_4")) {
                        newValues.put("ValueDate_4", values.getAsString("ValueDate_4"));
                    }

                    // Money values are read and stored as strings, not as numbers.
                    if (values.containsKey("ValueMoney_0")) {
                        newValues.put("ValueMoney_0", values.getAsString("ValueMoney_0"));
                    }

                    if (values.containsKey("ValueMoney_1")) {
                        newValues.put("ValueMoney_1", values.getAsString("ValueMoney_1"));
                    }

                    if (values.containsKey("ValueMoney_2")) {
                        newValues.put("ValueMoney_2", values.getAsString("ValueMoney_2"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_0")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_0", values.getAsInteger("ValueDeficiencyListFieldList_ID_0"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_1")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_1", values.getAsInteger("ValueDeficiencyListFieldList_ID_1"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_2")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_2", values.getAsInteger("ValueDeficiencyListFieldList_ID_2"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_3")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_3", values.getAsInteger("ValueDeficiencyListFieldList_ID_3"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_4")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_4", values.getAsInteger("ValueDeficiencyListFieldList_ID_4"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_5")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_5", values.getAsInteger("ValueDeficiencyListFieldList_ID_5"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_6")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_6", values.getAsInteger("ValueDeficiencyListFieldList_ID_6"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_7")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_7", values.getAsInteger("ValueDeficiencyListFieldList_ID_7"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_8")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_8", values.getAsInteger("ValueDeficiencyListFieldList_ID_8"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_9")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_9", values.getAsInteger("ValueDeficiencyListFieldList_ID_9"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_10")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_10", values.getAsInteger("ValueDeficiencyListFieldList_ID_10"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_11")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_11", values.getAsInteger("ValueDeficiencyListFieldList_ID_11"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_12")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_12", values.getAsInteger("ValueDeficiencyListFieldList_ID_12"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_13")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_13", values.getAsInteger("ValueDeficiencyListFieldList_ID_13"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_14")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_14", values.getAsInteger("ValueDeficiencyListFieldList_ID_14"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_15")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_15", values.getAsInteger("ValueDeficiencyListFieldList_ID_15"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_16")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_16", values.getAsInteger("ValueDeficiencyListFieldList_ID_16"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_17")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_17", values.getAsInteger("ValueDeficiencyListFieldList_ID_17"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_18")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_18", values.getAsInteger("ValueDeficiencyListFieldList_ID_18"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_19")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_19", values.getAsInteger("ValueDeficiencyListFieldList_ID_19"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_20")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_20", values.getAsInteger("ValueDeficiencyListFieldList_ID_20"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_21")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_21", values.getAsInteger("ValueDeficiencyListFieldList_ID_21"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_22")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_22", values.getAsInteger("ValueDeficiencyListFieldList_ID_22"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_23")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_23", values.getAsInteger("ValueDeficiencyListFieldList_ID_23"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_24")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_24", values.getAsInteger("ValueDeficiencyListFieldList_ID_24"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_25")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_25", values.getAsInteger("ValueDeficiencyListFieldList_ID_25"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_26")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_26", values.getAsInteger("ValueDeficiencyListFieldList_ID_26"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_27")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_27", values.getAsInteger("ValueDeficiencyListFieldList_ID_27"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_28")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_28", values.getAsInteger("ValueDeficiencyListFieldList_ID_28"));
                    }

                    if (values.containsKey("ValueDeficiencyListFieldList_ID_29")) {
                        newValues.put("ValueDeficiencyListFieldList_ID_29", values.getAsInteger("ValueDeficiencyListFieldList_ID_29"));
                    }

                    if (values.containsKey("ValueBoolean_0")) {
                        newValues.put("ValueBoolean_0", values.getAsBoolean("ValueBoolean_0"));
                    }

                    if (values.containsKey("ValueBoolean_1")) {
                        newValues.put("ValueBoolean_1", values.getAsBoolean("ValueBoolean_1"));
                    }

                    if (values.containsKey("ValueBoolean_2")) {
                        newValues.put("ValueBoolean_2", values.getAsBoolean("ValueBoolean_2"));
                    }

                    if (values.containsKey("ValueBoolean_3")) {
                        newValues.put("ValueBoolean_3", values.getAsBoolean("ValueBoolean_3"));
                    }

                    if (values.containsKey("ValueBoolean_4")) {
                        newValues.put("ValueBoolean_4", values.getAsBoolean("ValueBoolean_4"));
                    }

                    if (values.containsKey("ValueBoolean_5")) {
                        newValues.put("ValueBoolean_5", values.getAsBoolean("ValueBoolean_5"));
                    }

                    if (values.containsKey("ValueBoolean_6")) {
                        newValues.put("ValueBoolean_6", values.getAsBoolean("ValueBoolean_6"));
                    }

                    if (values.containsKey("ValueBoolean_7")) {
                        newValues.put("ValueBoolean_7", values.getAsBoolean("ValueBoolean_7"));
                    }

                    if (values.containsKey("ValueBoolean_8")) {
                        newValues.put("ValueBoolean_8", values.getAsBoolean("ValueBoolean_8"));
                    }

                    if (values.containsKey("ValueBoolean_9")) {
                        newValues.put("ValueBoolean_9", values.getAsBoolean("ValueBoolean_9"));
                    }

                    if (values.containsKey("ValueBoolean_10")) {
                        newValues.put("ValueBoolean_10", values.getAsBoolean("ValueBoolean_10"));
                    }

                    if (values.containsKey("ValueBoolean_11")) {
                        newValues.put("ValueBoolean_11", values.getAsBoolean("ValueBoolean_11"));
                    }

                    if (values.containsKey("ValueBoolean_12")) {
                        newValues.put("ValueBoolean_12", values.getAsBoolean("ValueBoolean_12"));
                    }

                    if (values.containsKey("ValueBoolean_13")) {
                        newValues.put("ValueBoolean_13", values.getAsBoolean("ValueBoolean_13"));
                    }

                    if (values.containsKey("ValueBoolean_14")) {
                        newValues.put("ValueBoolean_14", values.getAsBoolean("ValueBoolean_14"));
                    }

                    if (values.containsKey("ValueBoolean_15")) {
                        newValues.put("ValueBoolean_15", values.getAsBoolean("ValueBoolean_15"));
                    }

                    if (values.containsKey("ValueBoolean_16")) {
                        newValues.put("ValueBoolean_16", values.getAsBoolean("ValueBoolean_16"));
                    }

                    if (values.containsKey("ValueBoolean_17")) {
                        newValues.put("ValueBoolean_17", values.getAsBoolean("ValueBoolean_17"));
                    }

                    if (values.containsKey("ValueBoolean_18")) {
                        newValues.put("ValueBoolean_18", values.getAsBoolean("ValueBoolean_18"));
                    }

                    if (values.containsKey("ValueBoolean_19")) {
                        newValues.put("ValueBoolean_19", values.getAsBoolean("ValueBoolean_19"));
                    }

                    if (values.containsKey("ValueBarcode_0")) {
                        newValues.put("ValueBarcode_0", values.getAsString("ValueBarcode_0"));
                    }

                    if (values.containsKey("ValueBarcode_1")) {
                        newValues.put("ValueBarcode_1", values.getAsString("ValueBarcode_1"));
                    }

                    if (values.containsKey("ValueBarcode_2")) {
                        newValues.put("ValueBarcode_2", values.getAsString("ValueBarcode_2"));
                    }

                    if (values.containsKey("ValueUrlTemplate_0")) {
                        newValues.put("ValueUrlTemplate_0", values.getAsString("ValueUrlTemplate_0"));
                    }

                    if (values.containsKey("ValueUrlTemplate_1")) {
                        newValues.put("ValueUrlTemplate_1", values.getAsString("ValueUrlTemplate_1"));
                    }

                    if (values.containsKey("ValueUrlTemplate_2")) {
                        newValues.put("ValueUrlTemplate_2", values.getAsString("ValueUrlTemplate_2"));
                    }

                    if (values.containsKey("ValueColoredList_ID_0")) {
                        newValues.put("ValueColoredList_ID_0", values.getAsInteger("ValueColoredList_ID_0"));
                    }

                    if (values.containsKey("ValueColoredList_ID_1")) {
                        newValues.put("ValueColoredList_ID_1", values.getAsInteger("ValueColoredList_ID_1"));
                    }

                    if (values.containsKey("ValueColoredList_ID_2")) {
                        newValues.put("ValueColoredList_ID_2", values.getAsInteger("ValueColoredList_ID_2"));
                    }

                    if (values.containsKey("ValueColoredList_ID_3")) {
                        newValues.put("ValueColoredList_ID_3", values.getAsInteger("ValueColoredList_ID_3"));
                    }

                    if (values.containsKey("ValueColoredList_ID_4")) {
                        newValues.put("ValueColoredList_ID_4", values.getAsInteger("ValueColoredList_ID_4"));
                    }

                    // Boost path: when the list held no deficiencies at the first item, rows are
                    // inserted directly, with no unsynced or UUID check. Otherwise a row is
                    // replaced only if it has no local unsynced changes and its UUID is not yet
                    // stored. When the replace is skipped, success stays true, so the item still
                    // counts as processed without any write.
                    if (performBoost) {
                        success = object.insert(db, newValues);
                    } else {

                        boolean override = true;

                        // Local unsynced edits win over the received copy, so a pending change is
                        // not lost before it has been sent.
                        if (TB_Deficiency.isUnsynced(db, ID)) {
                            override = false; // A deficiency which has yet to be synced, will not be overriden.
                        }

                        if (override) {
                            if (TB_UUIDStorage.exists(db, UUID)) {
                                override = false; // We already have this object.
                            }
                        }

                        if (override) {
                            success = object.replace(db, newValues);
                        }

                    }

                }

            } else if (objectClass == TB_DeficiencyFile.class) {

                TB_DeficiencyFile object = new TB_DeficiencyFile();

                int ID = values.getAsInteger("ID");
                // For files, the received key Extension is stored in the FileExtension column.
                boolean deleted = values.getAsBoolean("Deleted");

                if (!deleted) {

                    newValues.put("ID", ID);
                    newValues.put("Deficiency_ID", values.getAsInteger("Deficiency_ID"));
                    newValues.put("Files_ID", values.getAsInteger("Files_ID"));
                    newValues.put("FileType", values.getAsInteger("FileType"));
                    newValues.put("FileExtension", values.getAsString("Extension"));
                    newValues.put("SynchronizationStatus", 1); // The object has just been received.

                    if (SQL.columnExists(db, "DeficiencyFile", "LatitudeLongitude")) {
                        newValues.put("LatitudeLongitude", values.getAsString("LatitudeLongitude"));
                    }

                    String UUID = values.getAsString("UUID");

                    if (performBoost) {
                        success = object.insert(db, newValues);
                    } else {

                        boolean override = true;

                        if (TB_DeficiencyFile.isUnsynchronized(db, ID)) {
                            override = false; // A deficiency file which has yet to be synced, will not be overriden.
                        }

                        if (override) {
                            if (TB_UUIDStorage.exists(db, UUID)) {
                                override = false; // We already have this object.
                            }
                        }

                        if (override) {
                            success = object.replace(db, newValues);
                        }

                    }

                } else {

                    // The result of the delete is not checked, and success is forced to true.
                    object.delete(db, ID);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyStatusLog.class) {

                // Status log rows have no deletion branch and no unsynced check. Outside boost,
                // only a known UUID prevents the replace.
                TB_DeficiencyStatusLog object = new TB_DeficiencyStatusLog();

                newValues.put("ID", values.getAsInteger("ID"));
                newValues.put("Deficiency_ID", values.getAsInteger("Deficiency_ID"));

                newValues.put("CreationDate", values.getAsString("CreationDate"));
                newValues.put("CreatedByUser", values.getAsString("CreatedByUser"));
                newValues.put("CreatedByCompany", values.getAsString("CreatedByCompany"));

                newValues.put("Status", values.getAsInteger("Status"));
                newValues.put("Comment", values.getAsString("Comment"));
                newValues.put("NewOwner", values.getAsString("NewOwner"));

                String UUID = values.getAsString("UUID");

                if (performBoost) {
                    success = object.insert(db, newValues);
                } else {

                    boolean override = true;

                    if (TB_UUIDStorage.exists(db, UUID)) {
                        override = false; // We already have this object.
                    }

                    if (override) {
                        success = object.replace(db, newValues);
                    }

                }

            } else if (objectClass == TB_DeficiencyStatusFile.class) {

                // Status files are always replaced, whatever performBoost is and whether or not
                // the UUID is known.
                TB_DeficiencyStatusFile object = new TB_DeficiencyStatusFile();

                newValues.put("ID", values.getAsInteger("ID"));
                newValues.put("Files_ID", values.getAsInteger("Files_ID"));
                newValues.put("FileType", values.getAsInteger("FileType"));
                newValues.put("FileExtension", values.getAsString("FileExtension"));
                newValues.put("DeficiencyStatusLog_ID", values.getAsInteger("DeficiencyStatusLog_ID"));

                success = object.replace(db, newValues);

            } else if (objectClass == TB_Constants.class) {

                // The constants item only carries the total used as object_count in progress
                // reports. It writes nothing, yet it still passes through the counter below and
                // adds one to objectsProcessed.
                objectsCount = values.getAsInteger("ElementsCount");
                success = true;

            } else if (objectClass == TB_DeficiencyListField.class) {

                TB_DeficiencyListField object = new TB_DeficiencyListField();

                int ID = values.getAsInteger("ID");

                // The ID is set before the Deleted branch so that doDelete knows which row to
                // remove.
                object.setValue("ID", ID);

                if (!values.getAsBoolean("Deleted")) {

                    Integer systemType = values.getAsInteger("SystemType");

                    object.setValue("DeficiencyList_ID", values.getAsInteger("DeficiencyList_ID"));
                    // The received key DeficiencyListField_ID is stored as
                    // DeficiencyListMasterField_ID.
                    object.setValue("DeficiencyListMasterField_ID", values.getAsInteger("DeficiencyListField_ID"));

                    object.setValue("System", values.getAsBoolean("System"));
                    object.setValue("DataType", values.getAsInteger("DataType"));
                    object.setValue("SystemType", systemType);
                    object.setValue("SystemName", values.getAsString("SystemName"));

                    object.setValue("SortNumber", values.getAsInteger("SortNumber"));
                    object.setValue("Name", values.getAsString("Name"));
                    // The received keys Overview and Details fill IncludeInOverview and
                    // IncludeInDetails. IncludeInDetails may be forced to true below.
                    object.setValue("IncludeInOverview", values.getAsBoolean("Overview"));
                    object.setValue("IncludeInDetails", values.getAsBoolean("Details"));
                    object.setValue("Received", true);

                    object.setValue("DefaultValue", values.getAsString("DefaultValue"));

                    object.setValue("EntrepreneurVisible", values.getAsBoolean("EntrepreneurVisible"));
                    object.setValue("EntrepreneurEditable", values.getAsBoolean("EntrepreneurEditable"));
                    object.setValue("Level2Editable", values.getAsBoolean("Level2Editable"));
                    object.setValue("Level3Editable", values.getAsBoolean("Level3Editable"));

                    object.setValue("ReuseLastEntry", values.getAsBoolean("ReuseLastEntry"));

                    if (SQL.columnExists(db, "DeficiencyListField", "DisableAdd")) {
                        // DisableAdd is stored as true for every system field. When the received
                        // DisableAdd is true, System is not read here because of short-circuit
                        // evaluation. Otherwise both keys must be present.
                        object.setValue("DisableAdd", values.getAsBoolean("DisableAdd") || values.getAsBoolean("System"));
                    }

                    if (SQL.columnExists(db, "DeficiencyListField", "Mandatory")) {
                        object.setValue("Mandatory", values.getAsBoolean("Mandatory"));
                    }

                    if (SQL.columnExists(db, "DeficiencyListField", "EnableTime")) {
                        object.setValue("EnableTime", values.getAsBoolean("EnableTime"));
                    }

                    if (systemType != null && systemType == 10) { // System type 10 is always shown in details.
                        object.setValue("IncludeInDetails", true);
                    }

                    String UUID = values.getAsString("UUID");

                    // An object we already have is left as it is.
                    if (performBoost || !TB_UUIDStorage.exists(db, UUID)) {
                        // When the UUID is already known, success keeps its initial true value and
                        // the item still counts as processed.
                        success = object.doUpdate(db);
                    }

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyListLocationField.class) {

                TB_DeficiencyListLocationField object = new TB_DeficiencyListLocationField();

                object.setValue("ID", values.getAsInteger("ID"));

                if (!values.getAsBoolean("Deleted")) {

                    object.setValue("DeficiencyList_ID", values.getAsInteger("DeficiencyList_ID"));
                    object.setValue("DeficiencyListField_ID", values.getAsInteger("DeficiencyListField_ID"));
                    object.setValue("SortNumber", values.getAsInteger("SortNumber"));
                    object.setValue("Received", true);

                    success = object.doUpdate(db);

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyListFieldList.class) {

                TB_DeficiencyListFieldList object = new TB_DeficiencyListFieldList();

                int ID = values.getAsInteger("ID");
                // DeficiencyField_ID is read before the Deleted check, so a deletion without it
                // also fails on unboxing.
                int deficiencyFieldID = values.getAsInteger("DeficiencyField_ID");

                object.setValue("ID", ID);

                if (!values.getAsBoolean("Deleted")) {

                    object.setValue("DeficiencyField_ID", deficiencyFieldID);
                    object.setValue("MasterValue", values.getAsInteger("MasterValue"));
                    object.setValue("Text", getAsUnistring(values, "Text"));
                    object.setValue("SortNumber", values.getAsInteger("SortNumber"));
                    object.setValue("Received", true);

                    if (values.containsKey("Color")) {
                        object.setValue("Color", values.getAsString("Color"));
                    }

                    String UUID = values.getAsString("UUID");

                    // An object we already have is left as it is.
                    if (performBoost || !TB_UUIDStorage.exists(db, UUID)) {
                        success = object.doUpdate(db);
                    }

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyListLocationPicture.class) {

                TB_DeficiencyListLocationPicture object = new TB_DeficiencyListLocationPicture();

                object.setValue("ID", values.getAsInteger("ID"));

                if (!values.getAsBoolean("Deleted")) {

                    object.setValue("ID", values.getAsInteger("ID"));
                    object.setValue("DeficiencyList_ID", values.getAsInteger("DeficiencyList_ID"));

                    object.setValue("Files_ID", values.getAsInteger("Files_ID"));
                    object.setValue("Name", values.getAsString("Name"));
                    object.setValue("Width", values.getAsInteger("Width"));
                    object.setValue("Height", values.getAsInteger("Height"));
                    object.setValue("Received", true);
                    object.setValue("Size", values.getAsInteger("Size"));
                    object.setValue("ThumbnailSize", values.getAsInteger("ThumbnailSize"));
                    object.setValue("ZoomLevelCount", values.getAsInteger("ZoomLevelCount"));

                    success = object.doUpdate(db);

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyListLocationSection.class) {

                TB_DeficiencyListLocationSection object = new TB_DeficiencyListLocationSection();

                object.setValue("ID", values.getAsInteger("ID"));

                if (!values.getAsBoolean("Deleted")) {

                    object.setValue("DeficiencyListLocationPicture_ID", values.getAsInteger("DeficiencyListLocationPicture_ID"));
                    object.setValue("Name", values.getAsString("Name"));
                    object.setValue("Geometry", values.getAsString("Geometry"));
                    object.setValue("X", values.getAsInteger("X"));
                    object.setValue("Y", values.getAsInteger("Y"));
                    object.setValue("Width", values.getAsInteger("Width"));
                    object.setValue("Height", values.getAsInteger("Height"));
                    object.setValue("TimeStamp", values.getAsString("TimeStamp"));
                    object.setValue("ThumbnailSize", values.getAsInteger("ThumbnailSize"));

                    success = object.doUpdate(db);

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyListLocationContainer.class) {

                TB_DeficiencyListLocationContainer object = new TB_DeficiencyListLocationContainer();

                object.setValue("ID", values.getAsInteger("ID"));

                if (!values.getAsBoolean("Deleted")) {

                    object.setValue("ID", values.getAsInteger("ID"));
                    object.setValue("DeficiencyList_ID", values.getAsInteger("DeficiencyList_ID"));

                    object.setValue("DeficiencyListLocationPicture_ID", values.getAsInteger("DeficiencyListLocationPicture_ID"));
                    object.setValue("DeficiencyListLocationSection_ID", values.getAsInteger("DeficiencyListLocationSection_ID"));
                    object.setValue("Received", true);

                    success = object.doUpdate(db);

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyListLocationContainerField.class) {

                TB_DeficiencyListLocationContainerField object = new TB_DeficiencyListLocationContainerField();

                object.setValue("ID", values.getAsInteger("ID"));

                if (!values.getAsBoolean("Deleted")) {

                    object.setValue("ID", values.getAsInteger("ID"));
                    object.setValue("DeficiencyListLocationContainer_ID", values.getAsInteger("DeficiencyListLocationContainer_ID"));

                    object.setValue("DeficiencyListFieldList_ID", values.getAsInteger("DeficiencyListFieldList_ID"));
                    object.setValue("Received", true);

                    success = object.doUpdate(db);

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyEnterprise.class) {

                TB_DeficiencyEnterprise object = new TB_DeficiencyEnterprise();

                int ID = values.getAsInteger("ID");
                // DeficiencyList_ID is read before the Deleted check, so it is required for
                // deletions too.
                int deficiencyListID = values.getAsInteger("DeficiencyList_ID");

                object.setValue("ID", ID);

                if (!values.getAsBoolean("Deleted")) {

                    object.setValue("DeficiencyList_ID", deficiencyListID);
                    object.setValue("Enterprise", values.getAsString("Enterprise"));
                    object.setValue("Entrepreneur", values.getAsString("Entrepreneur"));
                    object.setValue("SortNumber", values.getAsInteger("SortNumber"));
                    object.setValue("UserRole", values.getAsInteger("UserRole"));
                    object.setValue("Received", true);

                    success = object.doUpdate(db);

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyListFilter.class) {

                TB_DeficiencyListFilter object = new TB_DeficiencyListFilter();

                int ID = values.getAsInteger("ID");

                // Unlike the other types, Deleted is read here as an integer. Only the value 1
                // counts as deleted, and a missing key fails on unboxing.
                boolean deleted = values.getAsInteger("Deleted") == 1;

                object.setValue("ID", ID);

                if (!deleted) {

                    object.setValue("DeficiencyList_ID", values.getAsInteger("DeficiencyList_ID"));
                    object.setValue("Name", values.getAsString("Name"));
                    // This branch only runs when deleted is false, so the stored Deleted value is
                    // always false.
                    object.setValue("Deleted", deleted);
                    object.setValue("Type", values.getAsInteger("Type"));
                    object.setValue("Synchronized", 1); // This is received data. Therefore, it is in sync.

                    success = object.doUpdate(db);

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyListFilterItem.class) {

                // Filter items have no Deleted handling and are always written with doUpdate.
                TB_DeficiencyListFilterItem object = new TB_DeficiencyListFilterItem();

                object.setValue("ID", values.getAsInteger("ID"));

                object.setValue("DeficiencyFilter_ID", values.getAsInteger("DeficiencyListFilter_ID"));
                object.setValue("DeficiencyField_ID", values.getAsInteger("DeficiencyListField_ID"));
                object.setValue("DeficiencyFieldDatatype", values.getAsInteger("DeficiencyListFieldDatatype"));
                object.setValue("Operator", values.getAsInteger("Operator"));
                object.setValue("Value", values.getAsString("Value"));

                success = object.doUpdate(db);

            } else if (objectClass == TB_DeficiencyMarker.class) {

                int ID = values.getAsInteger("ID");
                boolean deleted = values.getAsBoolean("Deleted");

                TB_DeficiencyMarker object = new TB_DeficiencyMarker();

                object.setValue("ID", ID);

                if (!deleted) {

                    object.setValue("Deficiency_ID", values.getAsInteger("Deficiency_ID"));
                    object.setValue("X", values.getAsInteger("X"));
                    object.setValue("Y", values.getAsInteger("Y"));

                    if (SQL.columnExists(db, "DeficiencyMarker", "Number")) {
                        object.setValue("Number", values.getAsInteger("Number"));
                    }

                    // This branch only runs when deleted is false, so the stored Deleted value is
                    // always false.
                    object.setValue("Deleted", deleted);
                    object.setValue("SynchronizationStatus", 1); // Its synced...

                    String UUID = values.getAsString("UUID");

                    // An object we already have is left as it is.
                    if (performBoost || !TB_UUIDStorage.exists(db, UUID)) {
                        success = object.doUpdate(db);
                    }

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else if (objectClass == TB_DeficiencyGroup.class) {

                int ID = values.getAsInteger("ID");
                boolean deleted = values.getAsBoolean("Deleted");

                TB_DeficiencyGroup object = new TB_DeficiencyGroup();

                object.setValue("ID", ID);

                if (!deleted) {

                    object.setValue("ParentGroup_ID", values.getAsInteger("ParentGroup_ID"));
                    object.setValue("DeficiencyList_ID", values.getAsInteger("DeficiencyList_ID"));
                    object.setValue("Name", values.getAsString("Name"));
                    object.setValue("CompanyName", values.getAsString("CompanyName"));
                    object.setValue("Level", values.getAsInteger("Level"));
                    object.setValue("UserRole", values.getAsInteger("UserRole"));
                    // This branch only runs when deleted is false, so the stored Deleted value is
                    // always false.
                    object.setValue("Deleted", deleted);
                    object.setValue("SortNumber", values.getAsInteger("SortNumber"));

                    success = object.doUpdate(db);

                } else {

                    object.doDelete(db, context);

                    success = true;

                }

            } else {

                // Any unknown class aborts the whole stream instead of being skipped.
                throw new IOException("Invalid class: " + objectClass.getName());

            }

            if (!success) {
                // A false result from any insert, replace or update aborts the stream, and the
                // message is the same for each of them. The delete branches set success to true
                // themselves, so their outcome never triggers this.
                throw new IOException("Insert on new object failed");
            }

            // Items are only counted while a listener is set, so objectsProcessed stays at zero
            // without one.
            if (onProgressListener != null) {

                objectsProcessed += 1;

                // For example, with 25 items progress is reported at 10 and 20. The last 5 are
                // counted but not reported from here, so a caller needing a final 25 of 25 has to
                // report it itself.
                if (objectsProcessed % 10 == 0) { // We want to update every n-th item. Important when we have a huge element count.

                    // The same progressBundle is reused for every report and must already exist
                    // whenever a listener is set. Otherwise this line throws NullPointerException.
                    progressBundle.putInt("object_count", objectsCount);
                    progressBundle.putInt("processed_count", objectsProcessed);

                    // Locking on the listener serialises this callback with any other code that
                    // locks the same listener object.
                    synchronized (onProgressListener) {
                        onProgressListener.onProgress(progressBundle);
                    }

                }

            }

        }

    }
}
