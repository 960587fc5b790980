/*
 * Maps the local SQLite Deficiency table and gathers the static queries that read and change it.
 * The constructor registers every column with the SQL base class, and doCreate emits the matching
 * CREATE TABLE; lookups go through the server ID column rather than the local _id. The other
 * helpers track synchronization status and cascade deletes into the file, UUID, status-log and
 * marker tables. They also match deficiencies to location containers through anchor fields, turn
 * field values into display data filtered by user level and type, count statuses per list or per
 * field value, flag deadlines, prepare export files and URLs, and map statuses to workflow levels
 * and resources.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyEnterprise;
import dk.brivelia.app.desktop.database.entity.DeficiencyGroup;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.database.entity.DeficiencyListField;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;
import dk.brivelia.app.desktop.entity.DeficiencyListFieldData;
import dk.brivelia.app.desktop.entity.DeficiencyListFieldDataCollection;
import dk.brivelia.app.desktop.entity.DeficiencyListStatusLogItem;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;
import dk.brivelia.app.desktop.general.BriveliaConstants;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.AttachmentCollection;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.LocationContainerAdapter;
import dk.brivelia.general.LocationHistory;
import dk.brivelia.general.view.DateTimeEdit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Every static helper takes the SQLiteDatabase, and a Context where needed, from its caller, and
 * the class holds only constants between calls. An instance exists only to describe the table to
 * the SQL base class through the constructor, doCreate and doUpgrade.
 */
public class TB_Deficiency extends SQL {
	private static final String TAG = "TB_Deficiency";

	/**
	 * Passed to the base class as the table name and also spliced directly into the raw SQL
	 * strings below, so one change here renames the table in every query at once.
	 */
	public static final String TABLENAME = "Deficiency";

	/**
	 * Local autoincrement key. No helper in this class filters deficiencies by it; lookups,
	 * updates and deletes all go through COL_SERVER_ID, which doCreate declares UNIQUE.
	 */
	public static final String COL_ID = "_id";
	/**
	 * Server ID, the key for every lookup here. getMaximalDeficiencyID compares absolute values of
	 * this column, which allows for negative IDs.
	 */
	public static final String COL_SERVER_ID = "ID";
	public static final String COL_DISPLAY_ID = "DisplayID";
	/**
	 * Holds one of the SYNCHRONIZATION_* codes. Most queries here treat codes 0, 2, 3 and 4 as
	 * unsynced.
	 */
	public static final String COL_SYNCHRONIZATION_STATUS = "SynchronizationStatus";
	/**
	 * Links the deficiency to its list; nearly every query below filters on it.
	 */
	public static final String COL_DEFICIENCY_LIST_ID = "DeficiencyList_ID";
	/**
	 * X and Y default to -1 in the column metadata, while most columns pass null as their default.
	 */
	public static final String COL_X = "X";
	public static final String COL_Y = "Y";
	public static final String COL_UUIDSTORAGE_ID = "UUIDStorage_ID";
	public static final String COL_CREATE_DATE = "CreateDate";
	public static final String COL_UPDATE_DATE = "UpdateDate";
	public static final String COL_SYNC_DATE = "SyncDate";
	public static final String COL_LATITUDE_LONGITUDE = "LatitudeLongitude";
	public static final String COL_CAPITALISATION = "Capitalisation";
	/**
	 * Status holds a STATUS_* value from 0 to 4. The count queries of getStatusMap and
	 * getStatusCountMap compare this column directly with those constants.
	 */
	public static final String COL_STATUS = "Status";
	public static final String COL_STATUS_ORIGINAL = "OriginalStatus";
	public static final String COL_STATUS_COMMENT = "StatusComment";
	public static final String COL_DEFICIENCY_ENTERPRISE_ID = "DeficiencyEnterprise_ID";
	public static final String COL_CREATED_BY_CONTRACTOR = "CreatedByContractor";
	public static final String COL_RELEASED_FOR_ENTREPRENEUR = "ReleasedForEntrepreneur";
	public static final String COL_INCLUDE_IN_REPORTS = "IncludeInReports";
	/**
	 * highlightDeficiency parses the deadline with Long.valueOf as a millisecond timestamp, so a
	 * stored value that is not a plain number makes it report no highlighting.
	 */
	public static final String COL_DEADLINE = "Deadline";
	public static final String COL_PREVIOUS_STATUS = "PreviousStatus";
	// Post
	public static final String COL_POST_COUNTER = "PostCounter";
	/**
	 * The four post columns are written together by updatePostData. PostTimestamp is a text
	 * column, while PostNewestDate is declared DATETIME.
	 */
	public static final String COL_POST_UNREAD_COUNTER = "PostUnread";
	public static final String COL_POST_NEWEST_DATE = "PostNewestDate";
	public static final String COL_POST_TIMESTAMP = "PostTimestamp";
	// Workflow
	public static final String COL_CURRENT_LEVEL = "CurrentLevel";
	/**
	 * getStatusMap and getStatusCountMap compare CurrentLevel directly with the user level of the
	 * list, so the values stored here must use the same numbering as that setting.
	 */
	public static final String COL_CREATION_LEVEL = "CreationLevel";
	public static final String COL_CREATED_BY = "CreatedBy";
	// Workflow groups
	public static final String COL_CONTRACTORS_GROUP_ID = "Level2Group_ID";
	/**
	 * The Java names of the contractor and subcontractor group constants differ from their column
	 * names, Level2Group_ID and Level3Group_ID, so search for both spellings when tracing these
	 * columns.
	 */
	public static final String COL_SUBCONTRACTORS_GROUP_ID = "Level3Group_ID";

	/**
	 * Generic value slots: 10 text areas, 20 texts, 10 integers, 5 dates, 3 money values, 30 field
	 * list references, 20 booleans, 3 barcodes, 3 URL templates and 5 colored list references. The
	 * location helpers use a field's SystemName directly as a column name of this table, so
	 * SystemName has to match one of these strings for those queries to run.
	 */
	public static final String COL_TEXTAREA_0 = "ValueTextArea_0";
	public static final String COL_TEXTAREA_1 = "ValueTextArea_1";
	public static final String COL_TEXTAREA_2 = "ValueTextArea_2";
	public static final String COL_TEXTAREA_3 = "ValueTextArea_3";
	public static final String COL_TEXTAREA_4 = "ValueTextArea_4";
	public static final String COL_TEXTAREA_5 = "ValueTextArea_5";
	public static final String COL_TEXTAREA_6 = "ValueTextArea_6";
	public static final String COL_TEXTAREA_7 = "ValueTextArea_7";
	public static final String COL_TEXTAREA_8 = "ValueTextArea_8";
	public static final String COL_TEXTAREA_9 = "ValueTextArea_9";

	public static final String COL_TEXT_0 = "ValueText_0";
	public static final String COL_TEXT_1 = "ValueText_1";
	public static final String COL_TEXT_2 = "ValueText_2";
	public static final String COL_TEXT_3 = "ValueText_3";
	public static final String COL_TEXT_4 = "ValueText_4";
	public static final String COL_TEXT_5 = "ValueText_5";
	public static final String COL_TEXT_6 = "ValueText_6";
	public static final String COL_TEXT_7 = "ValueText_7";
	public static final String COL_TEXT_8 = "ValueText_8";
	public static final String COL_TEXT_9 = "ValueText_9";
	public static final String COL_TEXT_10 = "ValueText_10";
	public static final String COL_TEXT_11 = "ValueText_11";
	public static final String COL_TEXT_12 = "ValueText_12";
	public static final String COL_TEXT_13 = "ValueText_13";
	public static final String COL_TEXT_14 = "ValueText_14";
	public static final String COL_TEXT_15 = "ValueText_15";
	public static final String COL_TEXT_16 = "ValueText_16";
	public static final String COL_TEXT_17 = "ValueText_17";
	public static final String COL_TEXT_18 = "ValueText_18";
	public static final String COL_TEXT_19 = "ValueText_19";

	public static final String COL_INTEGER_0 = "ValueInteger_0";
	public static final String COL_INTEGER_1 = "ValueInteger_1";
	public static final String COL_INTEGER_2 = "ValueInteger_2";
	public static final String COL_INTEGER_3 = "ValueInteger_3";
	public static final String COL_INTEGER_4 = "ValueInteger_4";
	public static final String COL_INTEGER_5 = "ValueInteger_5";
	public static final String COL_INTEGER_6 = "ValueInteger_6";
	public static final String COL_INTEGER_7 = "ValueInteger_7";
	public static final String COL_INTEGER_8 = "ValueInteger_8";
	public static final String COL_INTEGER_9 = "ValueInteger_9";

	public static final String COL_DATE_0 = "ValueDate_0";
	public static final String COL_DATE_1 = "ValueDate_1";
	public static final String COL_DATE_2 = "ValueDate_2";
	public static final String COL_DATE_3 = "ValueDate_3";
	public static final String COL_DATE_4 = "ValueDate_4";

	/**
	 * Money values are declared TEXT, not numeric, both in the column metadata and in the CREATE
	 * TABLE.
	 */
	public static final String COL_MONEY_0 = "ValueMoney_0";
	public static final String COL_MONEY_1 = "ValueMoney_1";
	public static final String COL_MONEY_2 = "ValueMoney_2";

	/**
	 * These columns store DeficiencyListFieldList IDs. The location-container matching compares
	 * them with the DeficiencyListFieldList_ID values of container fields.
	 */
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_0 = "ValueDeficiencyListFieldList_ID_0";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_1 = "ValueDeficiencyListFieldList_ID_1";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_2 = "ValueDeficiencyListFieldList_ID_2";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_3 = "ValueDeficiencyListFieldList_ID_3";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_4 = "ValueDeficiencyListFieldList_ID_4";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_5 = "ValueDeficiencyListFieldList_ID_5";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_6 = "ValueDeficiencyListFieldList_ID_6";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_7 = "ValueDeficiencyListFieldList_ID_7";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_8 = "ValueDeficiencyListFieldList_ID_8";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_9 = "ValueDeficiencyListFieldList_ID_9";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_10 = "ValueDeficiencyListFieldList_ID_10";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_11 = "ValueDeficiencyListFieldList_ID_11";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_12 = "ValueDeficiencyListFieldList_ID_12";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_13 = "ValueDeficiencyListFieldList_ID_13";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_14 = "ValueDeficiencyListFieldList_ID_14";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_15 = "ValueDeficiencyListFieldList_ID_15";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_16 = "ValueDeficiencyListFieldList_ID_16";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_17 = "ValueDeficiencyListFieldList_ID_17";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_18 = "ValueDeficiencyListFieldList_ID_18";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_19 = "ValueDeficiencyListFieldList_ID_19";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_20 = "ValueDeficiencyListFieldList_ID_20";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_21 = "ValueDeficiencyListFieldList_ID_21";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_22 = "ValueDeficiencyListFieldList_ID_22";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_23 = "ValueDeficiencyListFieldList_ID_23";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_24 = "ValueDeficiencyListFieldList_ID_24";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_25 = "ValueDeficiencyListFieldList_ID_25";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_26 = "ValueDeficiencyListFieldList_ID_26";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_27 = "ValueDeficiencyListFieldList_ID_27";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_28 = "ValueDeficiencyListFieldList_ID_28";
	public static final String COL_DEFICIENCYLIST_FIELDLIST_ID_29 = "ValueDeficiencyListFieldList_ID_29";

	public static final String COL_BOOLEAN_0 = "ValueBoolean_0";
	public static final String COL_BOOLEAN_1 = "ValueBoolean_1";
	public static final String COL_BOOLEAN_2 = "ValueBoolean_2";
	public static final String COL_BOOLEAN_3 = "ValueBoolean_3";
	public static final String COL_BOOLEAN_4 = "ValueBoolean_4";
	public static final String COL_BOOLEAN_5 = "ValueBoolean_5";
	public static final String COL_BOOLEAN_6 = "ValueBoolean_6";
	public static final String COL_BOOLEAN_7 = "ValueBoolean_7";
	public static final String COL_BOOLEAN_8 = "ValueBoolean_8";
	public static final String COL_BOOLEAN_9 = "ValueBoolean_9";
	public static final String COL_BOOLEAN_10 = "ValueBoolean_10";
	public static final String COL_BOOLEAN_11 = "ValueBoolean_11";
	public static final String COL_BOOLEAN_12 = "ValueBoolean_12";
	public static final String COL_BOOLEAN_13 = "ValueBoolean_13";
	public static final String COL_BOOLEAN_14 = "ValueBoolean_14";
	public static final String COL_BOOLEAN_15 = "ValueBoolean_15";
	public static final String COL_BOOLEAN_16 = "ValueBoolean_16";
	public static final String COL_BOOLEAN_17 = "ValueBoolean_17";
	public static final String COL_BOOLEAN_18 = "ValueBoolean_18";
	public static final String COL_BOOLEAN_19 = "ValueBoolean_19";

	public static final String COL_BARCODE_0 = "ValueBarcode_0";
	public static final String COL_BARCODE_1 = "ValueBarcode_1";
	public static final String COL_BARCODE_2 = "ValueBarcode_2";

	public static final String COL_URL_TEMPLATE_0 = "ValueUrlTemplate_0";
	public static final String COL_URL_TEMPLATE_1 = "ValueUrlTemplate_1";
	public static final String COL_URL_TEMPLATE_2 = "ValueUrlTemplate_2";

	public static final String COL_COLORED_LIST_0 = "ValueColoredList_ID_0";
	public static final String COL_COLORED_LIST_1 = "ValueColoredList_ID_1";
	public static final String COL_COLORED_LIST_2 = "ValueColoredList_ID_2";
	public static final String COL_COLORED_LIST_3 = "ValueColoredList_ID_3";
	public static final String COL_COLORED_LIST_4 = "ValueColoredList_ID_4";

	// Synchronization statuses
	public static final int	SYNCHRONIZATION_NOT_DONE = 0;
	/**
	 * Codes 0, 2, 3 and 4 count as unsynced in getUnsyncedDeficiencies, isUnsynced and
	 * getNumberOfUnsyncedDeficiencies. deleteCascade removes stored pictures for DONE rows and
	 * temp pictures for rows with any other code.
	 */
	public static final int	SYNCHRONIZATION_DONE = 1;
	/**
	 * getFailedDeficienciesCount counts FAILED together with DONE_NOT_UPDATED.
	 */
	public static final int	SYNCHRONIZATION_FAILED = 2;
	/**
	 * Set by markAsDeleted. The row stays in the table and is still returned by the unsynced
	 * queries.
	 */
	public static final int	SYNCHRONIZATION_NOT_DONE_DELETED = 3;
	public static final int	SYNCHRONIZATION_DONE_NOT_UPDATED = 4;
	/**
	 * No query in this class selects this code, so such rows count neither as unsynced nor as
	 * synchronized.
	 */
	public static final int	SYNCHRONIZATION_TEMPLATE = 5;

	// Statuses
	public static final int STATUS_COMPLETED_STRING_ID = 0;
	/**
	 * The status constants are stored in the Status column. They also serve as keys of the
	 * SparseIntArray counters and as inputs to getStatusValueByID and
	 * getBlueprintShortcutResource.
	 */
	public static final int STATUS_AWAITING_STRING_ID = 1;
	public static final int STATUS_DENIED_STRING_ID = 2;
	public static final int STATUS_APPROVED_STRING_ID = 3;
	public static final int STATUS_DRAFT_STRING_ID = 4;
	/**
	 * Values 5 to 7 are not statuses. They are extra counter keys: getStatusMap fills keys 5 and
	 * 6, and getStatusCountMap fills keys 5 and 7.
	 */
	public static final int DEFICIENCIES_OWNER_STRING_ID = 5;
	public static final int DEFICIENCIES_VISIBLE_STRING_ID = 6;
	public static final int DEFICIENCIES_TOTAL_STRING_ID = 7;

	// Workflow levels
	public static final int LEVEL_1 = 1;
	/**
	 * These are the values of CurrentLevel and CreationLevel.
	 */
	public static final int LEVEL_2 = 2;
	/**
	 * getDeficiencyLevel returns one of the three levels, or 0 when none of its rules applies.
	 */
	public static final int LEVEL_3 = 3;
	
	/**
	 * Hands the table name and the server ID column to the SQL base class, then registers the
	 * metadata of each column. Every column listed here also appears in the CREATE TABLE of
	 * doCreate, so a new column needs an entry in both places.
	 */
	public TB_Deficiency() {
		super(TABLENAME, COL_SERVER_ID);

		// Column types: 1 - integer, 3 - text, 4 - datetime, 5 - boolean
		createColumn(COL_ID, 1, null, false, false);
		// The server ID is the only column registered with both trailing flags set to true. The
		// list ID, UUID storage, X, Y and CreatedByContractor columns set only the last flag.
		createColumn(COL_SERVER_ID, 1, null, true, true);
		createColumn(COL_DEFICIENCY_LIST_ID, 1, null, false, true);
		createColumn(COL_UUIDSTORAGE_ID, 1, null, false, true);
		// X, Y and CreatedByContractor are the only columns with a default of -1; all other
		// columns pass null.
		createColumn(COL_X, 1, -1, false, true);
		createColumn(COL_Y, 1, -1, false, true);
		createColumn(COL_SYNCHRONIZATION_STATUS, 1, null, false, false);
		createColumn(COL_DISPLAY_ID, 1, null, false, false);
		createColumn(COL_CREATE_DATE, 4, null, false, false);
		createColumn(COL_UPDATE_DATE, 4, null, false, false);
		createColumn(COL_SYNC_DATE, 4, null, false, false);
		createColumn(COL_LATITUDE_LONGITUDE, 3, null, false, false);
		createColumn(COL_CAPITALISATION, 3, null, false, false);
		createColumn(COL_STATUS, 1, null, false, false);
		createColumn(COL_STATUS_ORIGINAL, 1, null, false, false);
		createColumn(COL_STATUS_COMMENT, 3, null, false, false);
		createColumn(COL_DEFICIENCY_ENTERPRISE_ID, 1, null, false, false);
		createColumn(COL_RELEASED_FOR_ENTREPRENEUR, 5, null, false, false);
		createColumn(COL_CREATED_BY_CONTRACTOR, 1, -1, false, true);
		createColumn(COL_INCLUDE_IN_REPORTS, 5, null, false, false);
		createColumn(COL_DEADLINE, 4, null, false, false);
		createColumn(COL_POST_COUNTER, 1, null, false, false);
		createColumn(COL_POST_UNREAD_COUNTER, 1, null, false, false);
		createColumn(COL_POST_NEWEST_DATE, 4, null, false, false);
		createColumn(COL_POST_TIMESTAMP, 3, null, false, false);

		createColumn(COL_TEXTAREA_0, 3, null, false, false);
		createColumn(COL_TEXTAREA_1, 3, null, false, false);
		createColumn(COL_TEXTAREA_2, 3, null, false, false);
		createColumn(COL_TEXTAREA_3, 3, null, false, false);
		createColumn(COL_TEXTAREA_4, 3, null, false, false);
		createColumn(COL_TEXTAREA_5, 3, null, false, false);
		createColumn(COL_TEXTAREA_6, 3, null, false, false);
		createColumn(COL_TEXTAREA_7, 3, null, false, false);
		createColumn(COL_TEXTAREA_8, 3, null, false, false);
		createColumn(COL_TEXTAREA_9, 3, null, false, false);

		createColumn(COL_TEXT_0, 3, null, false, false);
		createColumn(COL_TEXT_1, 3, null, false, false);
		createColumn(COL_TEXT_2, 3, null, false, false);
		createColumn(COL_TEXT_3, 3, null, false, false);
		createColumn(COL_TEXT_4, 3, null, false, false);
		createColumn(COL_TEXT_5, 3, null, false, false);
		createColumn(COL_TEXT_6, 3, null, false, false);
		createColumn(COL_TEXT_7, 3, null, false, false);
		createColumn(COL_TEXT_8, 3, null, false, false);
		createColumn(COL_TEXT_9, 3, null, false, false);
		createColumn(COL_TEXT_10, 3, null, false, false);
		createColumn(COL_TEXT_11, 3, null, false, false);
		createColumn(COL_TEXT_12, 3, null, false, false);
		createColumn(COL_TEXT_13, 3, null, false, false);
		createColumn(COL_TEXT_14, 3, null, false, false);
		createColumn(COL_TEXT_15, 3, null, false, false);
		createColumn(COL_TEXT_16, 3, null, false, false);
		createColumn(COL_TEXT_17, 3, null, false, false);
		createColumn(COL_TEXT_18, 3, null, false, false);
		createColumn(COL_TEXT_19, 3, null, false, false);

		createColumn(COL_INTEGER_0, 1, null, false, false);
		createColumn(COL_INTEGER_1, 1, null, false, false);
		createColumn(COL_INTEGER_2, 1, null, false, false);
		createColumn(COL_INTEGER_3, 1, null, false, false);
		createColumn(COL_INTEGER_4, 1, null, false, false);
		createColumn(COL_INTEGER_5, 1, null, false, false);
		createColumn(COL_INTEGER_6, 1, null, false, false);
		createColumn(COL_INTEGER_7, 1, null, false, false);
		createColumn(COL_INTEGER_8, 1, null, false, false);
		createColumn(COL_INTEGER_9, 1, null, false, false);

		createColumn(COL_DATE_0, 4, null, false, false);
		createColumn(COL_DATE_1, 4, null, false, false);
		createColumn(COL_DATE_2, 4, null, false, false);
		createColumn(COL_DATE_3, 4, null, false, false);
		createColumn(COL_DATE_4, 4, null, false, false);

		createColumn(COL_MONEY_0, 3, null, false, false);
		createColumn(COL_MONEY_1, 3, null, false, false);
		createColumn(COL_MONEY_2, 3, null, false, false);

		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_0, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_1, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_2, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_3, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_4, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_5, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_6, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_7, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_8, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_9, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_10, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_11, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_12, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_13, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_14, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_15, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_16, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_17, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_18, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_19, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_20, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_21, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_22, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_23, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_24, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_25, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_26, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_27, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_28, 1, null, false, false);
		createColumn(COL_DEFICIENCYLIST_FIELDLIST_ID_29, 1, null, false, false);

		createColumn(COL_BOOLEAN_0, 5, null, false, false);
		createColumn(COL_BOOLEAN_1, 5, null, false, false);
		createColumn(COL_BOOLEAN_2, 5, null, false, false);
		createColumn(COL_BOOLEAN_3, 5, null, false, false);
		createColumn(COL_BOOLEAN_4, 5, null, false, false);
		createColumn(COL_BOOLEAN_5, 5, null, false, false);
		createColumn(COL_BOOLEAN_6, 5, null, false, false);
		createColumn(COL_BOOLEAN_7, 5, null, false, false);
		createColumn(COL_BOOLEAN_8, 5, null, false, false);
		createColumn(COL_BOOLEAN_9, 5, null, false, false);
		createColumn(COL_BOOLEAN_10, 5, null, false, false);
		createColumn(COL_BOOLEAN_11, 5, null, false, false);
		createColumn(COL_BOOLEAN_12, 5, null, false, false);
		createColumn(COL_BOOLEAN_13, 5, null, false, false);
		createColumn(COL_BOOLEAN_14, 5, null, false, false);
		createColumn(COL_BOOLEAN_15, 5, null, false, false);
		createColumn(COL_BOOLEAN_16, 5, null, false, false);
		createColumn(COL_BOOLEAN_17, 5, null, false, false);
		createColumn(COL_BOOLEAN_18, 5, null, false, false);
		createColumn(COL_BOOLEAN_19, 5, null, false, false);

		createColumn(COL_BARCODE_0, 3, null, false, false);
		createColumn(COL_BARCODE_1, 3, null, false, false);
		createColumn(COL_BARCODE_2, 3, null, false, false);

		createColumn(COL_URL_TEMPLATE_0, 3, null, false, false);
		createColumn(COL_URL_TEMPLATE_1, 3, null, false, false);
		createColumn(COL_URL_TEMPLATE_2, 3, null, false, false);

		createColumn(COL_COLORED_LIST_0, 1, null, false, false);
		createColumn(COL_COLORED_LIST_1, 1, null, false, false);
		createColumn(COL_COLORED_LIST_2, 1, null, false, false);
		createColumn(COL_COLORED_LIST_3, 1, null, false, false);
		createColumn(COL_COLORED_LIST_4, 1, null, false, false);

		// Workflow columns
		createColumn(COL_CURRENT_LEVEL, 1, null, false, false);
		createColumn(COL_CREATION_LEVEL, 1, null, false, false);
		// Workflow contractor and subcontractor groups
		createColumn(COL_CONTRACTORS_GROUP_ID, 1, null, false, false);
		createColumn(COL_SUBCONTRACTORS_GROUP_ID, 1, null, false, false);
		createColumn(COL_CREATED_BY, 3, null, false, false);

		createColumn(COL_PREVIOUS_STATUS, 1, null, false, false);
	}

	/**
	 * Runs the base class setup first, then creates the table with _id as an AUTOINCREMENT key and
	 * a UNIQUE constraint on the server ID. Under SQLite's default conflict handling, inserting a
	 * second row with an existing server ID therefore fails.
	 */
	@Override
	public void doCreate(SQLiteDatabase db) {
		Log.i(TAG, "doCreate");
		super.doCreate(db);
        // SQLite gives the DATETIME and BOOLEAN types NUMERIC affinity. Booleans are therefore
        // stored as integers 0 and 1, and numeric timestamp strings are stored as numbers, while
        // getString still returns them as text.
        db.execSQL("CREATE TABLE "+TABLENAME+
                "("+COL_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                COL_SERVER_ID+" INTEGER,"+
                COL_DEFICIENCY_LIST_ID+" INTEGER,"+
                COL_UUIDSTORAGE_ID+" INTEGER,"+

                COL_X+" INTEGER,"+
                COL_Y+" INTEGER,"+
                COL_CREATED_BY_CONTRACTOR+" INTEGER,"+

                COL_SYNCHRONIZATION_STATUS+" INTEGER,"+
                COL_DISPLAY_ID+" INTEGER,"+
                COL_CREATE_DATE+" DATETIME,"+
                COL_UPDATE_DATE+" DATETIME,"+
                COL_SYNC_DATE+" DATETIME,"+
                COL_LATITUDE_LONGITUDE+" TEXT,"+
                COL_CAPITALISATION+" TEXT,"+

                COL_STATUS+" INTEGER,"+
                COL_STATUS_ORIGINAL+" INTEGER,"+
                COL_STATUS_COMMENT+" TEXT,"+
                COL_DEFICIENCY_ENTERPRISE_ID+" INTEGER,"+
                COL_RELEASED_FOR_ENTREPRENEUR+" BOOLEAN,"+
                COL_INCLUDE_IN_REPORTS+" BOOLEAN,"+
                COL_DEADLINE+" DATETIME,"+

                // Post
                COL_POST_COUNTER+" INTEGER,"+
                COL_POST_UNREAD_COUNTER+" INTEGER,"+
                COL_POST_NEWEST_DATE+" DATETIME,"+
                COL_POST_TIMESTAMP+" TEXT,"+

                COL_TEXTAREA_0+" TEXT,"+
                COL_TEXTAREA_1+" TEXT,"+
                COL_TEXTAREA_2+" TEXT,"+
                COL_TEXTAREA_3+" TEXT,"+
                COL_TEXTAREA_4+" TEXT,"+
                COL_TEXTAREA_5+" TEXT,"+
                COL_TEXTAREA_6+" TEXT,"+
                COL_TEXTAREA_7+" TEXT,"+
                COL_TEXTAREA_8+" TEXT,"+
                COL_TEXTAREA_9+" TEXT,"+

                COL_TEXT_0+" TEXT,"+
                COL_TEXT_1+" TEXT,"+
                COL_TEXT_2+" TEXT,"+
                COL_TEXT_3+" TEXT,"+
                COL_TEXT_4+" TEXT,"+
                COL_TEXT_5+" TEXT,"+
                COL_TEXT_6+" TEXT,"+
                COL_TEXT_7+" TEXT,"+
                COL_TEXT_8+" TEXT,"+
                COL_TEXT_9+" TEXT,"+
                COL_TEXT_10+" TEXT,"+
                COL_TEXT_11+" TEXT,"+
                COL_TEXT_12+" TEXT,"+
                COL_TEXT_13+" TEXT,"+
                COL_TEXT_14+" TEXT,"+
                COL_TEXT_15+" TEXT,"+
                COL_TEXT_16+" TEXT,"+
                COL_TEXT_17+" TEXT,"+
                COL_TEXT_18+" TEXT,"+
                COL_TEXT_19+" TEXT,"+

                COL_INTEGER_0+" INTEGER,"+
                COL_INTEGER_1+" INTEGER,"+
                COL_INTEGER_2+" INTEGER,"+
                COL_INTEGER_3+" INTEGER,"+
                COL_INTEGER_4+" INTEGER,"+
                COL_INTEGER_5+" INTEGER,"+
                COL_INTEGER_6+" INTEGER,"+
                COL_INTEGER_7+" INTEGER,"+
                COL_INTEGER_8+" INTEGER,"+
                COL_INTEGER_9+" INTEGER,"+

                COL_DATE_0+" DATETIME,"+
                COL_DATE_1+" DATETIME,"+
                COL_DATE_2+" DATETIME,"+
                COL_DATE_3+" DATETIME,"+
                COL_DATE_4+" DATETIME,"+

                COL_MONEY_0+" TEXT,"+
                COL_MONEY_1+" TEXT,"+
                COL_MONEY_2+" TEXT,"+

                COL_DEFICIENCYLIST_FIELDLIST_ID_0+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_1+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_2+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_3+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_4+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_5+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_6+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_7+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_8+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_9+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_10+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_11+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_12+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_13+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_14+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_15+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_16+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_17+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_18+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_19+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_20+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_21+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_22+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_23+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_24+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_25+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_26+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_27+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_28+" INTEGER,"+
                COL_DEFICIENCYLIST_FIELDLIST_ID_29+" INTEGER,"+

                COL_BOOLEAN_0+" BOOLEAN,"+
                COL_BOOLEAN_1+" BOOLEAN,"+
                COL_BOOLEAN_2+" BOOLEAN,"+
                COL_BOOLEAN_3+" BOOLEAN,"+
                COL_BOOLEAN_4+" BOOLEAN,"+
                COL_BOOLEAN_5+" BOOLEAN,"+
                COL_BOOLEAN_6+" BOOLEAN,"+
                COL_BOOLEAN_7+" BOOLEAN,"+
                COL_BOOLEAN_8+" BOOLEAN,"+
                COL_BOOLEAN_9+" BOOLEAN,"+
                COL_BOOLEAN_10+" BOOLEAN,"+
                COL_BOOLEAN_11+" BOOLEAN,"+
                COL_BOOLEAN_12+" BOOLEAN,"+
                COL_BOOLEAN_13+" BOOLEAN,"+
                COL_BOOLEAN_14+" BOOLEAN,"+
                COL_BOOLEAN_15+" BOOLEAN,"+
                COL_BOOLEAN_16+" BOOLEAN,"+
                COL_BOOLEAN_17+" BOOLEAN,"+
                COL_BOOLEAN_18+" BOOLEAN,"+
                COL_BOOLEAN_19+" BOOLEAN,"+

                COL_BARCODE_0+" TEXT,"+
                COL_BARCODE_1+" TEXT,"+
                COL_BARCODE_2+" TEXT,"+

                COL_URL_TEMPLATE_0+" TEXT,"+
                COL_URL_TEMPLATE_1+" TEXT,"+
                COL_URL_TEMPLATE_2+" TEXT,"+

                COL_COLORED_LIST_0+" INTEGER,"+
                COL_COLORED_LIST_1+" INTEGER,"+
                COL_COLORED_LIST_2+" INTEGER,"+
                COL_COLORED_LIST_3+" INTEGER,"+
                COL_COLORED_LIST_4+" INTEGER,"+

                // Workflow
                COL_CURRENT_LEVEL+" INTEGER,"+
                COL_CREATION_LEVEL+" INTEGER,"+
                COL_CONTRACTORS_GROUP_ID+" INTEGER,"+
                COL_SUBCONTRACTORS_GROUP_ID+" INTEGER,"+
                COL_CREATED_BY+" TEXT,"+
                COL_PREVIOUS_STATUS+" INTEGER,"+

                "UNIQUE ( "+COL_SERVER_ID+" )"+
                ");");
	}
	
	/**
	 * Only logs, then delegates to the base class with the same arguments.
	 */
	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName) {
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, programmability, oldVersion, newVersion, tableName);
	}

	/**
	 * Update a deficiency in the database
	 *
	 * @return number of updated rows, or -1 on failure
	 */
	public static long update(SQLiteDatabase database, int deficiencyID, ContentValues newValues) {
		// Filters on the server ID with a bound argument. Returns the number of matched rows, 0
		// when no deficiency has that ID, and -1 only when SQLite throws.
		long result = -1;
		String[] whereConditionValues = new String[] {String.valueOf(deficiencyID)};
		try {
			result = database.update(TABLENAME, newValues, COL_SERVER_ID+" = ?", whereConditionValues);
		} catch (SQLException e) {
			e.printStackTrace();
			Log.v(TAG, e.getMessage());
		}
		return result;
	}
	
	/**
	 * Returns the column value as text, with numbers converted by SQLite to their string form. A
	 * NULL cell gives null and an unknown deficiency gives the empty string. The column name is
	 * used as given, so it must name a column of this table.
	 */
	public static String getDeficiencyValue(SQLiteDatabase database, String columnName, Integer deficiencyID) {
		Cursor deficiencyCursor = database.query(TABLENAME, new String[] {columnName}, TB_Deficiency.COL_SERVER_ID+" = "+deficiencyID, null, null, null, null);
		String value = "";
		if (deficiencyCursor.moveToFirst()) {
			value = deficiencyCursor.getString(deficiencyCursor.getColumnIndex(columnName));
		}
		deficiencyCursor.close();
		return value;
	}
	
	
	/**
	 * The order argument is appended after the server ID column; for example "COLLATE NOCASE ASC"
	 * yields ORDER BY ID COLLATE NOCASE ASC. A null syncStatus drops the status condition. The
	 * caller owns the returned cursor and must close it.
	 */
	public static Cursor getDeficiencyListDeficiencies(SQLiteDatabase database, Integer deficiencyListID, Integer syncStatus, String order) {
		return database.query(TABLENAME, null,
                TB_Deficiency.COL_DEFICIENCY_LIST_ID+"="+deficiencyListID+(syncStatus==null?"":" AND "+TB_Deficiency.COL_SYNCHRONIZATION_STATUS+"="+syncStatus), null, null, null, TB_Deficiency.COL_SERVER_ID+ " "+order);
	}
	
	
	/**
	 * A special method for deleting deficiencies. This method will get called when user deletes the parent entity
	 * This method performs several specific tasks:
	 * 
	 * Removes files of deficiencies:
	 * 	Files of unsynchronized deficiencies are deleted from the temp folder,
	 * 	files of synchronized deficiencies are deleted with their thumbnails from the picture storage
	 * 
	 * Removes UUIDStorage records of the deficiency files and of the deficiencies
	 * 
	 * Removes deficiency files, value synchronization statuses, the deficiencies themselves,
	 * and unsynced status logs, status files and markers
	 * 
	 * @param deficienciesIDs comma-separated deficiency IDs
	 * @return false if deleting the records failed
	 */
	public static boolean deleteCascade(SQLiteDatabase database, Context context, String deficienciesIDs, boolean deleteFiles,
                                        boolean deleteDeficiencyFiles, boolean deleteFilesFromServer) {
		// Works in two phases: file removal, whose errors are only printed, and record removal,
		// whose failure returns false. No transaction is opened here, so deletions made before a
		// failing statement stay in place unless the caller wraps the call in one.
		Cursor cursor;
		
		if (deleteFiles) {
			try {
				PictureStorageManager manager =	PictureStorageManager.getInstance(context);
				// First get synchronization status of each deficiency
				String[] ids = deficienciesIDs.split(",");
				// Each id is parsed with Integer.valueOf further down, so a value with spaces such
				// as "1, 2" throws. The outer catch then ends file removal for the remaining ids,
				// while record removal still runs.
				for (String id : ids) {
					// Get the status
					cursor = database.query(TB_Deficiency.TABLENAME, new String[] {TB_Deficiency.COL_DEFICIENCY_LIST_ID, TB_Deficiency.COL_SYNCHRONIZATION_STATUS}, 
							TB_Deficiency.COL_SERVER_ID+" = "+id, null, null, null, null);
					cursor.moveToFirst();
					// An id with no row is skipped. Otherwise the status decides where the files
					// are looked for: any status other than SYNCHRONIZATION_DONE sends the loop to
					// the temp folder.
					if (cursor.getCount() > 0) {
						int deficiencyListID = cursor.getInt(cursor.getColumnIndex(TB_Deficiency.COL_DEFICIENCY_LIST_ID));
						boolean isFileUncompleted = (cursor.getInt(cursor.getColumnIndex(TB_Deficiency.COL_SYNCHRONIZATION_STATUS)) != TB_Deficiency.SYNCHRONIZATION_DONE);
						cursor.close();
						cursor = TB_DeficiencyFile.getDeficiencyFiles(database, Integer.valueOf(id), null, false);
						// Delete files from file system
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							// The temp name comes from DEFICIENCYLIST_TEMP_PICTURE_FORMAT with its
							// -!id!- marker replaced by the absolute file ID, so a file ID of -17
							// uses the name built from 17.
							if (isFileUncompleted) {
								int deficiencyFileID = cursor.getInt(cursor.getColumnIndex("ID"));
								new File(Storage.getRootFolder(context).getPath()+"/Android/data/dk.brivelia.app.desktop/tmp/"+
										BriveliaConstants.DEFICIENCYLIST_TEMP_PICTURE_FORMAT.replace(
												"-!id!-", String.valueOf(Math.abs(deficiencyFileID)))).delete();
							} else {
								// Synchronized files are addressed by their Files_ID and the list
								// ID, and the picture storage manager removes the picture together
								// with its thumbnails.
								int fileID = cursor.getInt(cursor.getColumnIndex("Files_ID"));
								manager.deleteDeficiencyListPictureAndThumbnails(String.valueOf(deficiencyListID), fileID);	
							}
							cursor.moveToNext();
						}
						cursor.close();
					}
					cursor.close();
				}
			} catch(Exception e) {
                e.printStackTrace();
			}
		}
		try {
			// The UUIDs of the deficiency files are looked up here, before the next step deletes
			// any DeficiencyFile row.
			database.delete("UUIDStorage", "_id IN ("+TB_DeficiencyFile.getUUIDs(database, deficienciesIDs)+")", null);

			// With deleteDeficiencyFiles set, every file row of these deficiencies is deleted.
			// Otherwise, with deleteFilesFromServer set, only rows with SynchronizationStatus 0 or
			// Deleted 1 are deleted. With both flags false, the file rows are kept.
			if (deleteDeficiencyFiles) {
				database.delete("DeficiencyFile", "Deficiency_ID IN ("+deficienciesIDs+")", null);
			} else if (deleteFilesFromServer) {
				database.delete("DeficiencyFile", "Deficiency_ID IN ("+deficienciesIDs
                                +") AND ( SynchronizationStatus = 0 OR Deleted = 1 ) ", null);
			}
			
			// The deficiencies' own UUIDStorage rows are found before their Deficiency rows are
			// deleted two statements later. Their value synchronization statuses are cleared in
			// between.
			database.delete("UUIDStorage", "_id IN ("+BO_DeficiencyList.getUUIDs(database, deficienciesIDs, TABLENAME)+")", null);
			database.delete("DeficiencyValueSynchronizationStatus", "Deficiency_ID IN ( "+deficienciesIDs+" ) ", null);
			database.delete(TB_Deficiency.TABLENAME, TB_Deficiency.COL_SERVER_ID+" IN ("+deficienciesIDs+")", null);
            
            // Delete unsynced status logs
            Cursor statusLogCursor = TB_DeficiencyStatusLog.getStatusLog(database, deficienciesIDs);
            // UUIDStorage rows are deleted for every status log returned, but DeficiencyStatusFile
            // and DeficiencyStatusLog rows only where the ID is below zero. A null ID string from
            // the lookup skips the whole block.
            String uncompletedStatusLogIDs = SQL.getServerIDsString(statusLogCursor);
            statusLogCursor.close();
            if (uncompletedStatusLogIDs != null) {
            	database.delete("UUIDStorage", "_id IN ("+BO_DeficiencyList.getUUIDs(database, uncompletedStatusLogIDs, "DeficiencyStatusLog")+")", null);
            	database.delete("DeficiencyStatusFile", "DeficiencyStatusLog_ID IN ("+uncompletedStatusLogIDs+") AND ID < 0", null);
            	database.delete("DeficiencyStatusLog", "ID IN ("+uncompletedStatusLogIDs+") AND ID < 0", null);
            }
            // Delete unsynced markers
            Cursor markersCursor = TB_DeficiencyMarker.getDeficiencyMarkers(database, deficienciesIDs, false);
            String markersToDeleteIDs = SQL.getServerIDsString(markersCursor);
            markersCursor.close();
            // Markers follow the same pattern: UUIDStorage rows are deleted for every returned
            // marker, and marker rows only for IDs below zero.
            if (markersToDeleteIDs != null) {
            	database.delete("UUIDStorage", "_id IN ("+BO_DeficiencyList.getUUIDs(database, markersToDeleteIDs, "DeficiencyMarker")+")", null);
            	database.delete("DeficiencyMarker", "ID IN ("+markersToDeleteIDs+") AND ID < 0", null);
            }
		} catch (Exception e) {
            // Any exception in the record phase, including one thrown by an ID lookup, ends the
            // method with false.
            e.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * Get synchronization status of a deficiency
	 * @return the status, or -1 if the deficiency was not found
	 */
	private static int syncStatus(SQLiteDatabase database, int deficiencyID) {
		// Shared by isSynchronized, isFailed and isUnsynced. An unknown ID yields -1, which none
		// of the three treats as a match, so each of them returns false for it.
		Cursor cursor = database.query(TB_Deficiency.TABLENAME, new String[] {TB_Deficiency.COL_SYNCHRONIZATION_STATUS}, 
				TB_Deficiency.COL_SERVER_ID+"="+deficiencyID, null, null, null, null);
		int syncStatus = -1;
		if (cursor.moveToFirst()) {
			syncStatus = cursor.getInt(cursor.getColumnIndex(TB_Deficiency.COL_SYNCHRONIZATION_STATUS));
		}
		cursor.close();
		return syncStatus;
	}
	
	public static boolean isSynchronized(SQLiteDatabase database, int deficiencyID) {
		return syncStatus(database, deficiencyID) == TB_Deficiency.SYNCHRONIZATION_DONE;
	}
	
	public static boolean isFailed(SQLiteDatabase database, int deficiencyID) {
		return syncStatus(database, deficiencyID) == TB_Deficiency.SYNCHRONIZATION_FAILED;
	}
	
	public static boolean isUnsynced(SQLiteDatabase database, int deficiencyID) {
		// SYNCHRONIZATION_DONE, SYNCHRONIZATION_TEMPLATE and the -1 of an unknown ID all give
		// false.
		int status = syncStatus(database, deficiencyID);
		return status == TB_Deficiency.SYNCHRONIZATION_DONE_NOT_UPDATED || status == TB_Deficiency.SYNCHRONIZATION_FAILED || 
				status == TB_Deficiency.SYNCHRONIZATION_NOT_DONE || status == TB_Deficiency.SYNCHRONIZATION_NOT_DONE_DELETED;
	}

	/**
	 * Get the ID of a corresponding location container ID by its deficiency ID
	 * Location container contains fields. The deficiency anchoring works this way:
	 * any deficiencies with certain values of anchor fields will be binded to that container. For example:
	 * 3 fields - building, stage, floor. Any new deficiencies which have these fields' values filled will be binded to this location container.
	 * This method will search for a location by all possible deficiency fields.
	 * 
	 * @return the container ID, or null if none or several containers match
	 */
	public static Integer getLocationContainerID(SQLiteDatabase database, int deficiencyID, int deficiencyListID) {
		// First get the anchor fields
		Cursor cursor = database.query("DeficiencyListLocationField", new String[] {"DeficiencyListField_ID"}, 
				"DeficiencyList_ID="+deficiencyListID, null, null, null, null);
		// Finds the anchor fields of the list, reads their SystemName, reads those columns from
		// the deficiency, then keeps the containers whose field rows match every value. Example: a
		// deficiency with anchor values 12 and 40 gives valuesCount 2. A container with rows 12
		// and 40 matches. One with 12 and 41 matches only 1 of 2 and drops out, and one with three
		// rows fails the first group filter.
		ArrayList<String> fieldIDs  = SQL.getColumnStringValues(cursor, "DeficiencyListField_ID");
		cursor.close();
		if (fieldIDs.size() == 0) {
			return null;
		}
		// Get SystemNames for these fields
		cursor = database.query("DeficiencyListField", new String[] {"ID", "SystemName"}, 
				"ID IN ( "+SQL.collectionToString(fieldIDs, ",")+" )", null, null, null, null);
		ArrayList<String> systemNames  = SQL.getColumnStringValues(cursor, "SystemName");
		cursor.close();
		if (systemNames.size() == 0) {
			return null;
		}
		// Get the list values
		ArrayList<Integer> listValues = new ArrayList<Integer>();
		// The SystemName values are used as column names of this table, so the query returns only
		// the anchor columns of this one deficiency.
		cursor = database.query(TABLENAME, systemNames.toArray(new String[systemNames.size()]),
                TB_Deficiency.COL_SERVER_ID+"="+deficiencyID, null, null, null, null);
		if (cursor.moveToFirst()) {
			String listID;
			for (String systemName : systemNames) {
				listID = cursor.getString(cursor.getColumnIndex(systemName));
				// Only numeric values are kept. Empty or non-numeric anchor values are dropped,
				// which lowers valuesCount and so changes which containers qualify.
				if (listID != null && listID != "" && HelperFunc.isNumeric(listID)) {
					listValues.add(Integer.valueOf(listID));
				}
			}
		}

		cursor.close();
		int valuesCount = listValues.size();
		if (valuesCount == 0) {
			return null;
		}
		
		// Get all containers for this list
		cursor = database.query("DeficiencyListLocationContainer", new String[] {"ID"}, "DeficiencyList_ID="+deficiencyListID, 
				null, null, null, null);
		String locationIdsString = SQL.getServerIDsString(cursor);
		cursor.close();
		// Get all containers which have all fields specified
		cursor = database.query("DeficiencyListLocationContainerField", new String[] {"DeficiencyListLocationContainer_ID"}, 
				"DeficiencyListLocationContainer_ID IN ("+locationIdsString+")", null, "DeficiencyListLocationContainer_ID", 
				"COUNT(*) = "+valuesCount, null);
		// containerIDs holds the containers of this list that have exactly valuesCount field rows,
		// whatever their values are.
		ArrayList<String> containerIDs  = SQL.getColumnStringValues(cursor, "DeficiencyListLocationContainer_ID");
		cursor.close();
		
		// Get the containers with all values specified
		cursor = database.query("DeficiencyListLocationContainerField", new String[] {"DeficiencyListLocationContainer_ID"}, 
				"DeficiencyListLocationContainer_ID IN ("+SQL.collectionToString(containerIDs, ",")+") AND "+
						"DeficiencyListFieldList_ID IN ("+SQL.collectionToString(listValues, ",")+")", null, 
						"DeficiencyListLocationContainer_ID", 
						"COUNT(*) = "+valuesCount, null);
		// The second grouped query counts, per candidate container, the rows whose entry is among
		// the deficiency's values. Only containers where all valuesCount rows match reach this
		// cursor.
		cursor.moveToFirst();
		Integer containerID = null;
		// Zero matches and more than one match both give null; only a single matching container
		// yields an ID.
		switch(cursor.getCount()) {
			case 0: {
				break;
			}
			case 1: {
				containerID = cursor.getInt(cursor.getColumnIndex("DeficiencyListLocationContainer_ID"));
				break;
			}
			default: {
				Log.e(TAG, "Several location containers was found for this deficiency. This is not correct");
				break;
			}
		}
		cursor.close();
		return containerID;
	}
	
	/**
	 * Follows the file to its location picture and then to that picture's container within the
	 * given list. Both rows are expected to exist: reading from an empty cursor after moveToFirst
	 * throws CursorIndexOutOfBoundsException.
	 */
	public static int getLocationContainerIDForNewDeficiency(SQLiteDatabase database, int deficiencyListID, int fileID) {
		// Get the location picture of the file
		Cursor cursor = database.query("DeficiencyListLocationPicture", null, "DeficiencyList_ID="+deficiencyListID+
				" AND Files_ID="+fileID, null, null, null, null);
		cursor.moveToFirst();
		Integer locationPictureID = cursor.getInt(cursor.getColumnIndex("ID"));
		cursor.close();
		cursor = database.query("DeficiencyListLocationContainer", null, "DeficiencyListLocationPicture_ID="+locationPictureID, null, null, null, null);
		cursor.moveToFirst();
		Integer containerID = cursor.getInt(cursor.getColumnIndex("ID"));
		cursor.close();
		return containerID;
	}
	
	/**
	 * Gets, for each location container, the IDs of deficiencies whose anchor field values match the values of the container.
	 * Anchor fields for which the container has no value must be empty in the deficiency.
	 * 
	 * It is done by a query per container, like this:
	 * 
	 * 	SELECT ID FROM Deficiency WHERE DeficiencyList_ID = 1 AND Value_0 = 1 AND Value_1 IS NULL
	 * 
	 * @param deficiencyListID - in which deficiency list to search
	 * @return A map of container ID to deficiencies IDs, or null if the list has no anchor fields
	 */
	public static HashMap<Integer, ArrayList<Integer>> getLocationContainerDeficienciesOptimized(SQLiteDatabase database, int deficiencyListID, ArrayList<LocationContainerAdapter> locationContainers, ArrayList<DeficiencyListFilter> filter) {
		// Builds the lookup maps once, then runs one SQL query per container instead of narrowing
		// step by step as getLocationContainerDeficiencies does. timeNow only feeds the
		// elapsed-time log written after the lookups.
		long timeNow = System.nanoTime();
		ArrayList<Integer> containerIDs = new ArrayList<Integer>();
		for (LocationContainerAdapter containerAdapter : locationContainers) {
			containerIDs.add(containerAdapter.getContainerId());
		}

		// Get fields which are used as anchors for location containers
		Cursor cursor = database.query("DeficiencyListLocationField", new String[] {"DeficiencyListField_ID"}, "DeficiencyList_ID="+deficiencyListID,
                null, null, null, null);
		ArrayList<Integer> fieldsIDs  = SQL.getColumnIntValues(cursor, "DeficiencyListField_ID");
		cursor.close();
		// A list without anchor fields returns null rather than an empty map, so callers have to
		// check for null.
		if (fieldsIDs.size() == 0) {
			return null;
		}
		
		// Get FieldListID for each field
		cursor = database.query("DeficiencyListFieldList", new String[] {"ID", "DeficiencyField_ID"}, 
				"DeficiencyField_ID IN ( "+SQL.collectionToString(fieldsIDs, ",")+" ) ", null, null, null, null);
		
		int fieldID, fieldListID;
		// fields maps each field list entry ID of an anchor field to that anchor field's ID; for
		// example, entry 40 of field 7 gives 40 -> 7.
		HashMap<Integer, Integer> fields = new HashMap<Integer, Integer>();
		while (cursor.moveToNext()) {
			fieldID = cursor.getInt(cursor.getColumnIndex("DeficiencyField_ID"));
			fieldListID = cursor.getInt(cursor.getColumnIndex("ID"));
			fields.put(fieldListID, fieldID);
		}
		cursor.close();

		cursor = database.query("DeficiencyListLocationContainerField", 
				new String[] {"DeficiencyListLocationContainer_ID", "DeficiencyListFieldList_ID"}, 
				"DeficiencyListLocationContainer_ID IN ("+SQL.collectionToString(containerIDs, ",")+" ) ", null, null, null, null);
		
		// containerFields collects, for each container, the field list entry IDs it is bound to.
		// fieldListFieldsIDs gathers the same IDs across all containers.
		ArrayList<Integer> fieldListFieldsIDs = new ArrayList<Integer>();
		final int containerIDColumnIndex = cursor.getColumnIndex("DeficiencyListLocationContainer_ID");
		final int fieldListIDColumnIndex = cursor.getColumnIndex("DeficiencyListFieldList_ID");
		HashMap<Integer, ArrayList<Integer>> containerFields = new HashMap<Integer, ArrayList<Integer>>();
		while (cursor.moveToNext()) {
			Integer _containerID = cursor.getInt(containerIDColumnIndex);
			Integer _fieldListID = cursor.getInt(fieldListIDColumnIndex);
			fieldListFieldsIDs.add(_fieldListID);
			if (!containerFields.containsKey(_containerID)) {
				containerFields.put(_containerID, new ArrayList<Integer>());	
			}
			containerFields.get(_containerID).add(_fieldListID);
		}
		cursor.close();
		
		SQL.collectionToString(fieldListFieldsIDs, ",");
		// Get SystemName for each field by server ID
		HashMap<Integer, String> fieldsMap = TB_DeficiencyListField.getFieldsSystemNames(database, fieldsIDs);
		Log.e(TAG, String.valueOf(System.nanoTime() - timeNow));
		
		// Get all deficiencies for this list
		cursor = database.query(TABLENAME, null, TB_Deficiency.COL_DEFICIENCY_LIST_ID+"="+deficiencyListID+(filter==null?"":BO_DeficiencyList.applyFilter(database, filter, deficiencyListID)),
                null, null, null, TB_Deficiency.COL_SERVER_ID+ " COLLATE NOCASE ASC");
		
		// Get deficiencies IDs
		ArrayList<Integer> deficienciesIDs = SQL.getColumnIntValues(cursor, TB_Deficiency.COL_SERVER_ID);
		// deficienciesIDs reflects the optional filter appended by BO_DeficiencyList.applyFilter.
		// Each container's result is intersected with it below, so deficiencies removed by the
		// filter never appear.
		cursor.close(); 

		// Search for each container
		HashMap<Integer, ArrayList<Integer>> results = new HashMap<Integer, ArrayList<Integer>>();
		
		// For each container, the query requires every bound anchor column to equal the
		// container's entry ID and every unbound anchor column to be NULL. Example: anchors 7 and
		// 9, with the container bound only to entry 40 of field 7, give WHERE DeficiencyList_ID =
		// L AND <SystemName of 7> = 40 AND <SystemName of 9> IS NULL.
		for (LocationContainerAdapter adapter : locationContainers) {
			Integer containerID = adapter.getContainerId();
			results.put(containerID, new ArrayList<Integer>(deficienciesIDs));
			// Create a query
			ArrayList<Integer> _fields = new ArrayList<Integer>(fieldsIDs);
			ArrayList<Integer> toRemove = new ArrayList<Integer>();		// Fields which have a value in this container
			ArrayList<Integer> containerFieldListIDs = containerFields.get(containerID);
			String deficiencyIDs = "SELECT ID FROM " + TABLENAME + " WHERE " + TB_Deficiency.COL_DEFICIENCY_LIST_ID + " = " + deficiencyListID;
			
			for (Integer _fieldListID : containerFieldListIDs) {
				Integer _fieldID = fields.get(_fieldListID);
				String _systemName = fieldsMap.get(_fieldID);
				// Entries that belong to a field other than an anchor are not keys of fields, so
				// _fieldID is null and they add no condition.
				if (_fieldID != null  && _fieldListID != null) {
					deficiencyIDs += " AND " + _systemName + " = " + _fieldListID;
					toRemove.add(_fieldID);
				}
			}

			// The remaining anchor fields must be empty
			_fields.removeAll(toRemove);
			for (Integer _field : _fields) {
				deficiencyIDs += " AND " + fieldsMap.get(_field) + " IS NULL ";
			}
			Cursor dCursor = database.rawQuery(deficiencyIDs, null);
			ArrayList<Integer> containerDeficienciesIDs = SQL.getColumnIntValues(dCursor, TB_Deficiency.COL_SERVER_ID);
			// retainAll keeps only the IDs that passed the list filter, in the order the raw query
			// returned them.
			containerDeficienciesIDs.retainAll(deficienciesIDs);
			results.put(containerID, containerDeficienciesIDs);
			dCursor.close();
		}
		return results;
	}
	
	/**
	 * This method gets a list of all deficiencies IDs which values match certain location containerID
	 * It is done by comparing the deficiencies' anchor field values with the values of the container:
	 * 		1. For anchor fields which have a value in the container, the deficiency must have the same value
	 * 		2. For anchor fields which have no value in the container, the deficiency value must be empty
	 * @param deficiencyListID
	 * @param locationContainerID
	 * @return deficiencies IDs, or null if the list has no anchor fields
	 */
	public static ArrayList<Integer> getLocationContainerDeficiencies(SQLiteDatabase database, int deficiencyListID, int locationContainerID) {
		// Get the deficiency list fields that were refered to map containers
		Cursor cursor = database.query("DeficiencyListLocationField", new String[] {"DeficiencyListField_ID"}, "DeficiencyList_ID="+deficiencyListID,
                null, null, null, null);
		// Narrows the list's deficiency IDs one anchor field at a time. A bound anchor keeps rows
		// whose column equals the container's entry ID, and an unbound anchor keeps rows whose
		// column is NULL. Because each step intersects with the previous result, the iteration
		// order of the HashMap does not change the outcome.
		ArrayList<Integer> locationFieldsIDs  = SQL.getColumnIntValues(cursor, "DeficiencyListField_ID");
		cursor.close();
		if (locationFieldsIDs.size() == 0) {
			return null;
		}
		
		// Get all the field list values of this container
		cursor = database.query("DeficiencyListLocationContainerField", new String[] {"DeficiencyListFieldList_ID"}, 
				"DeficiencyListLocationContainer_ID="+locationContainerID, null, null, null, null);
		// If the container has no field rows, listValues is empty. SQLite accepts the empty IN ()
		// and matches nothing, so every anchor keeps its null and takes the must-be-empty branch.
		String listValues = SQL.collectionToString(SQL.getColumnIntValues(cursor, "DeficiencyListFieldList_ID"), ",");
		cursor.close();
		HashMap<Integer, Integer> fields = new HashMap<Integer, Integer>(locationFieldsIDs.size());
		for (Integer id : locationFieldsIDs) {
			fields.put(id, null);	// Reserve place for it in map, so it could be linked later to a deficiencyListValue
		}
		// Then take the values of the list fields
		cursor = database.query("DeficiencyListFieldList", new String[] {"ID", "DeficiencyField_ID"}, 
                "ID IN ("+listValues+")", null, null, null, null);
		// Map field values
		int fieldID;
		int fieldListID;
		while (cursor.moveToNext()) {
			fieldID = cursor.getInt(cursor.getColumnIndex("DeficiencyField_ID"));
			fieldListID = cursor.getInt(cursor.getColumnIndex("ID"));
			// When two entries of the same field are bound to the container, the later cursor row
			// overwrites the earlier one in this map.
			fields.put(fieldID, fieldListID);
		}
		cursor.close();
		// Get SystemName for each field
		HashMap<Integer, String> fieldsMap = TB_DeficiencyListField.getFieldsSystemNames(database, locationFieldsIDs);
		// Get all deficiencies for this list
		cursor = getDeficiencyListDeficiencies(database, deficiencyListID, null, "COLLATE NOCASE ASC");
		ArrayList<Integer> deficienciesIDs = SQL.getColumnIntValues(cursor, TB_Deficiency.COL_SERVER_ID);
		cursor.close();
		// Step by step composition: run through each field, search deficiencies which match each fieldValue
		Cursor valuesCursor;
		for (Map.Entry<Integer, Integer> entry : fields.entrySet()) {
			fieldID = entry.getKey();
			Integer fieldValue = entry.getValue();
			// Get field SystemName
			String systemName = fieldsMap.get(fieldID);
			if (fieldValue != null) {
				// Get all the deficiencies, matching this value
				valuesCursor = database.rawQuery("SELECT * FROM "+TABLENAME+" WHERE "+TB_Deficiency.COL_SERVER_ID+" IN ( "+SQL.collectionToString(deficienciesIDs, ",")+" ) AND "+systemName+" = "+fieldValue, null);
				// Each step replaces deficienciesIDs with the rows that still match. Once the list
				// is empty, the later IN () queries return nothing and the result stays empty.
				deficienciesIDs = SQL.getColumnIntValues(valuesCursor, TB_Deficiency.COL_SERVER_ID);
				valuesCursor.close();	
			} else {
				// Search for all deficiencies which have a value in this field
				valuesCursor = database.rawQuery("SELECT * FROM "+TABLENAME+" WHERE "+TB_Deficiency.COL_SERVER_ID+" IN ( "+SQL.collectionToString(deficienciesIDs, ",")+" ) AND "+systemName+" NOT NULL ", null);
				// The query returns the rows that do have a value, so the loop below keeps their
				// complement. Example: candidates 1, 2 and 3, with a value only in 2, leave 1 and
				// 3.
				ArrayList<Integer> emptyValuesIDs = SQL.getColumnIntValues(valuesCursor, TB_Deficiency.COL_SERVER_ID);
				valuesCursor.close();
				// Keep only the deficiencies with an empty value
				ArrayList<Integer> tmpDeficienciesIDs = new ArrayList<Integer>();
				for (Integer id : deficienciesIDs) {
					if (!emptyValuesIDs.contains(id)) {
						tmpDeficienciesIDs.add(id);
					}
				}
				deficienciesIDs = tmpDeficienciesIDs;
			}
		}
		return deficienciesIDs;
	}
	
	/**
	 * Gets the IDs of all deficiencies which values match certain location container,
	 * looking up the deficiency list of the container first
	 * @param locationContainerID
	 * @return deficiencies IDs, or null if the list has no anchor fields
	 */
	public static ArrayList<Integer> getLocationContainerDeficiencies(SQLiteDatabase database, int locationContainerID) {
		// Get deficiency list by location container
		Cursor cursor = database.query("DeficiencyListLocationContainer", new String[] {"DeficiencyList_ID"}, "ID="+locationContainerID,
                null, null, null, null);
		// Expects the container to exist; with an empty cursor, getInt throws
		// CursorIndexOutOfBoundsException.
		cursor.moveToFirst();
		int deficiencyListID = cursor.getInt(cursor.getColumnIndex("DeficiencyList_ID"));
		cursor.close();
		return getLocationContainerDeficiencies(database, deficiencyListID, locationContainerID);
	}
	
	/**
	 * Checks whether the list has a field of data type 10, and whether the last such field is visible for entrepreneurs
	 * @return pair: field present, field visible for entrepreneurs
	 */
	public static Pair<Boolean, Boolean> isLocationFieldEnabled(SQLiteDatabase database, Integer deficiencyListID) {
		// The query has no ORDER BY, so when a list has several fields of data type 10, the
		// visibility flag comes from whichever of them the cursor returns last. Both values stay
		// false when the list has none.
		Cursor cursor = database.query("DeficiencyListField", new String[] {"DataType", "EntrepreneurVisible"}, 
                "DeficiencyList_ID="+deficiencyListID, null, null, null, null);
		boolean fieldEnabled = false;
		boolean fieldVisibleForEntreprenuer = false;
		while (cursor.moveToNext()) {
			if (cursor.getInt(cursor.getColumnIndex("DataType")) == 10) {
				fieldEnabled = true;
				fieldVisibleForEntreprenuer = cursor.getInt(cursor.getColumnIndex("EntrepreneurVisible")) == 1;
			}
		}
		cursor.close();
		return new Pair<Boolean, Boolean>(fieldEnabled, fieldVisibleForEntreprenuer);
	}
	
	/*
	 * Synchronization
	 */
	/**
	 * Returns unsynced deficiencies. Also, it's possible to apply a condition - where deficiencies would belong to particular list
	 * @param deficiencyListID
	 */
	public static Cursor getUnsyncedDeficiencies(SQLiteDatabase database, Integer deficiencyListID) {
		// Both branches select rows whose status is 0, 3, 2 or 4; the first branch adds the list
		// condition. The caller closes the returned cursor.
		return database.rawQuery(deficiencyListID != null ? 
				" SELECT *  FROM "+TABLENAME+" WHERE ( "+TB_Deficiency.COL_SYNCHRONIZATION_STATUS+" = "+TB_Deficiency.SYNCHRONIZATION_NOT_DONE+" OR "+TB_Deficiency.COL_SYNCHRONIZATION_STATUS+" = "+TB_Deficiency.SYNCHRONIZATION_NOT_DONE_DELETED+" OR "+TB_Deficiency.COL_SYNCHRONIZATION_STATUS+" = "+TB_Deficiency.SYNCHRONIZATION_FAILED+" OR "+TB_Deficiency.COL_SYNCHRONIZATION_STATUS+" = "+TB_Deficiency.SYNCHRONIZATION_DONE_NOT_UPDATED+" ) "
				+ " AND "+TB_Deficiency.COL_DEFICIENCY_LIST_ID+" = "+deficiencyListID
				:
				" SELECT *  FROM "+TABLENAME+" WHERE ( "+TB_Deficiency.COL_SYNCHRONIZATION_STATUS+" = "+TB_Deficiency.SYNCHRONIZATION_NOT_DONE+" OR "+TB_Deficiency.COL_SYNCHRONIZATION_STATUS+" = "+TB_Deficiency.SYNCHRONIZATION_NOT_DONE_DELETED+" OR "+TB_Deficiency.COL_SYNCHRONIZATION_STATUS+" = "+TB_Deficiency.SYNCHRONIZATION_FAILED+" OR "+TB_Deficiency.COL_SYNCHRONIZATION_STATUS+" = "+TB_Deficiency.SYNCHRONIZATION_DONE_NOT_UPDATED+" ) "
				, null);
	}
	
	/**
	 * Get all unsynced deficiencies (marked by sync statuses 0, 2, 3, 4, but grouped by their lists)
	 */
	public static Cursor getUnsyncedDeficiencies(SQLiteDatabase database) {
		// Returns one row per list, with CNT holding the number of its unsynced deficiencies. The
		// ID and status columns are bare columns of an aggregate, so SQLite fills them from one
		// arbitrary row of each group.
		return database.rawQuery(
				" SELECT "+TB_Deficiency.COL_SERVER_ID+","+TB_Deficiency.COL_SYNCHRONIZATION_STATUS+","+TB_Deficiency.COL_DEFICIENCY_LIST_ID+", "
				+ "COUNT (*) AS 'CNT' FROM "+TABLENAME+" WHERE ( "+TB_Deficiency.COL_SYNCHRONIZATION_STATUS+" = "+TB_Deficiency.SYNCHRONIZATION_NOT_DONE+" OR "+TB_Deficiency.COL_SYNCHRONIZATION_STATUS+" = "+TB_Deficiency.SYNCHRONIZATION_NOT_DONE_DELETED+" OR "
                    +TB_Deficiency.COL_SYNCHRONIZATION_STATUS+" = "+TB_Deficiency.SYNCHRONIZATION_FAILED+" OR "+TB_Deficiency.COL_SYNCHRONIZATION_STATUS+" = "+TB_Deficiency.SYNCHRONIZATION_DONE_NOT_UPDATED+" ) "
				+ " GROUP BY "+TB_Deficiency.COL_DEFICIENCY_LIST_ID
				, null);
	}

	public static Integer getSyncStatus(SQLiteDatabase database, Integer deficiencyID) {
		String requestString = " SELECT "+TB_Deficiency.COL_SYNCHRONIZATION_STATUS +" FROM "+TABLENAME
				+" WHERE "+TB_Deficiency.COL_SERVER_ID+" = "+deficiencyID;
		// A missing deficiency returns 0, the value of SYNCHRONIZATION_NOT_DONE, whereas
		// syncStatus returns -1 in that case. The catch covers only
		// CursorIndexOutOfBoundsException.
		Integer status = 0;
		try {
			Cursor cursor = database.rawQuery(requestString, null);
			if (cursor.moveToFirst()) {
				status = cursor.getInt(cursor.getColumnIndex(TB_Deficiency.COL_SYNCHRONIZATION_STATUS));
			}
			cursor.close();
		} catch (CursorIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		
		return status;
	}

	public static Integer getFailedDeficienciesCount(SQLiteDatabase database) {
		// Counts rows with status FAILED or DONE_NOT_UPDATED across all lists; the count comes
		// from getCount, not from a SQL COUNT.
		Cursor cursor = database.rawQuery(" SELECT "+TB_Deficiency.COL_SERVER_ID
				+" FROM "+TABLENAME+" WHERE "+TB_Deficiency.COL_SYNCHRONIZATION_STATUS+"="+TB_Deficiency.SYNCHRONIZATION_FAILED+" OR "+TB_Deficiency.COL_SYNCHRONIZATION_STATUS+"="+TB_Deficiency.SYNCHRONIZATION_DONE_NOT_UPDATED, null);
		cursor.moveToFirst();
		Integer count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	/**
	 * Get max deficiency ID (by absolute value) plus one, searching across global table
	 */
	public static Integer getMaximalDeficiencyID(SQLiteDatabase database, int listID) {
		Integer maxID = Integer.valueOf(0);
		// The maximum is taken by absolute value over the whole table. Example: IDs 7, -12 and 3
		// give MAX 12 and a result of 13. An empty table yields NULL, which getInt reads as 0, so
		// the result is 1.
		String query = " SELECT MAX ( ABS ("+TB_Deficiency.COL_SERVER_ID+") ) AS 'MAX' FROM "+TABLENAME;
		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToFirst();
		maxID = cursor.getInt(cursor.getColumnIndex("MAX"));
		cursor.close();
		return maxID+1;
	}
	
	
	public static boolean markAsDeleted(SQLiteDatabase database, Integer id) {
		// Only changes the status to SYNCHRONIZATION_NOT_DONE_DELETED; the row stays, so the
		// unsynced queries keep returning it. Returns true when at least one row changed, and
		// false when none matched or SQLite threw.
		ContentValues cv = new ContentValues();
		cv.put(COL_SYNCHRONIZATION_STATUS, SYNCHRONIZATION_NOT_DONE_DELETED);
		long result = -1;
		try {
			result = database.update(TABLENAME, cv, COL_SERVER_ID+"="+id, null);
		} catch (SQLException e) {
			e.printStackTrace();
			Log.v(TAG, e.getMessage());
		}
		return result > 0;
	}
	
	
	public static boolean isEmpty(SQLiteDatabase database, int deficiencyListID) {
		// COUNT(*) always yields one row, so the result is true exactly when the list has no
		// deficiency rows, whatever their status.
		Cursor cursor = database.rawQuery(" SELECT COUNT(*) AS 'CNT'"
				+" FROM "+TABLENAME+" WHERE "+TB_Deficiency.COL_DEFICIENCY_LIST_ID+" = " + deficiencyListID, null);
		boolean result = false;
		if (cursor.moveToFirst()) {
			result = (cursor.getInt(cursor.getColumnIndex("CNT")) == 0);
		}
		cursor.close();

		return result;
	}
	
	public static int getNumberOfUnsyncedDeficiencies(SQLiteDatabase database, int deficiencyListID, LocationHistory history) {
        // Counts unsynced deficiencies among the IDs that
        // BO_DeficiencyList.getFilteredDeficienciesIDs returns for the history. An empty ID list
        // produces IN () and a count of 0.
        ArrayList<String> filteredDeficienciesIDs = BO_DeficiencyList.getFilteredDeficienciesIDs(database, deficiencyListID, history, 0);

        Cursor deficienciesCursor = database.query(TB_Deficiency.TABLENAME,
                new String[] {TB_Deficiency.COL_SERVER_ID},
                " ( "+TB_Deficiency.COL_SYNCHRONIZATION_STATUS+"="+TB_Deficiency.SYNCHRONIZATION_NOT_DONE+" OR "+
                        TB_Deficiency.COL_SYNCHRONIZATION_STATUS+"="+TB_Deficiency.SYNCHRONIZATION_NOT_DONE_DELETED+" OR "+
                        TB_Deficiency.COL_SYNCHRONIZATION_STATUS+"="+TB_Deficiency.SYNCHRONIZATION_FAILED+" OR "+
                        TB_Deficiency.COL_SYNCHRONIZATION_STATUS+"="+TB_Deficiency.SYNCHRONIZATION_DONE_NOT_UPDATED+" )  AND "+
                        TB_Deficiency.COL_SERVER_ID+" IN ("+SQL.collectionToString(filteredDeficienciesIDs, ",")+")", null, null, null, null);

        ArrayList<String> unsyncedDeficienciesIDs = SQL.getColumnStringValues(deficienciesCursor, TB_Deficiency.COL_SERVER_ID);

        deficienciesCursor.close();

		return unsyncedDeficienciesIDs.size();
	}


    /**
     * Returns a fragment starting with " AND " to append to a DeficiencyListField WHERE clause, or
     * the empty string. The initial default requires IncludeInOverview and EntrepreneurVisible. A
     * null userLevel, or any level other than 0, 1 or 2, removes every restriction.
     */
    private static String addUserAccessClause(DeficiencyList deficiencyList, Integer userLevel, Integer userType, Boolean excludeEPOnlyFields, boolean enchancedPermissions) {
        String condition = " AND IncludeInOverview = 1 AND EntrepreneurVisible = 1";

        if (deficiencyList.isNewCaptureList()) {
            if (userLevel == null) {
                condition = "";
            } else {
                // Levels 1 and 2 show IncludeInDetails fields, limited to EntrepreneurVisible ones
                // unless the user is an advisor. Level 2 then narrows contractors without enhanced
                // permissions to Level2Editable fields or system types 0, 19 and 20, and narrows
                // subcontractors to Level3Editable fields or system type 0.
                switch(userLevel) {
                    case 2: {
                        if (deficiencyList.isAdvisorUser() == false)
                            condition = " AND IncludeInDetails = 1 AND EntrepreneurVisible = 1";
                        else
                            condition = " AND IncludeInDetails = 1";

                        if (deficiencyList.isContractorUser() && !enchancedPermissions) {
                            // Apply additional filters: if user is contractor (level 2) - apply additional restrictions
                            condition  += " AND ( Level2Editable = 1 OR SystemType IN ( 0, 19, 20 ) )";
                        } else if (deficiencyList.isSubcontractorUser()) {
                            // Apply additional filters: if user is subcontractor (level 3) - apply additional restrictions
                            condition += " AND ( Level3Editable = 1 OR SystemType IN ( 0 ) )";
                        }
                        break;
                    }
                    case 1: {
                        if (deficiencyList.isAdvisorUser() == false)
                            condition = " AND IncludeInDetails = 1 AND EntrepreneurVisible = 1";
                        else
                            condition = " AND IncludeInDetails = 1";
                        break;
                    }
                    // Level 0 keeps the default condition, except for advisors, whose clause drops
                    // the EntrepreneurVisible requirement.
                    case 0: {
                        if (deficiencyList.isAdvisorUser()) {
                            condition = " AND IncludeInOverview = 1";
                        }
                        break;
                    }
                    default: {
                        condition = "";
                        break;
                    }
                }
            }
        } else {
            // Old capture list
            if (userLevel == null) {
                condition = "";
            } else {
                // Old capture lists decide by userType instead of the list's role checks. Type 2
                // adds EntrepreneurVisible at levels 1 and 2, and at level 2 without enhanced
                // permissions also adds EntrepreneurEditable.
                switch(userLevel) {
                    case 1:
                    case 2: {
                        if (userType != null && userType == 2) {
                            condition =  " AND IncludeInDetails = 1 AND ";
                            condition += "EntrepreneurVisible = 1";
                        }
                        else
                            condition = " AND IncludeInDetails = 1";

                        if (userType != null && userType == 2 &&
                                userLevel == 2 && !enchancedPermissions) {
                            // Apply additional filters: if user is contractor - apply additional restrictions
                            condition += " AND EntrepreneurEditable = 1";
                        }
                        break;
                    }
                    // At level 0, users of any type other than 2, including a null type, drop the
                    // EntrepreneurVisible condition; type 2 keeps the default.
                    case 0: {
                        // Show fields for view
                        if (userType == null || userType != 2)
                            condition = " AND IncludeInOverview = 1";
                        break;
                    }
                    default: {
                        condition =	"";
                        break;
                    }
                }
            }
        }
        // Only an explicit false appends the exclusion of system fields of types 0, 13, 23, 3 and
        // 4; null and true leave the clause unchanged. Example: an old list at level 2, type 2, no
        // enhanced permissions and false gives AND IncludeInDetails = 1 AND EntrepreneurVisible =
        // 1 AND EntrepreneurEditable = 1 AND (System = 0 OR SystemType NOT IN (0,13,23,3,4)).
        if (excludeEPOnlyFields != null && !excludeEPOnlyFields)
            condition += " AND (System = 0  OR SystemType NOT IN ( 0,13,23,3, 4 ) ) ";

        return condition;
    }

	/**
	 * Get settings fields for current deficiency list. Get its values and settings (whether user can edit certain field, whether field can be displayed for current
	 * user level etc.). This method is used to fill autogenerated Deficiency creation form with appropriate form items (EditText, TextView etc.)
	 * @return collection of field data
     */
	public static DeficiencyListFieldDataCollection getDeficiencyListFieldData(SQLiteDatabase db,
                                                                               Context context,
                                                                               int deficiencyListID,
                                                                               Integer userLevel,
                                                                               Integer userType,
                                                                               Boolean excludeEPOnlyFields,
                                                                               Boolean createDeficiency)  {
        DeficiencyList deficiencyList = (DeficiencyList) new DeficiencyList(db).get(deficiencyListID);
        // userType is unboxed in this comparison, so it must not be null. Enhanced permissions are
        // looked up only for user type 2.
        boolean enchancedPermissions = (userType == 2) ? TB_DeficiencyList.hasEnchancedPermissions(db, deficiencyListID) : false;

        String deficiencyListFieldSQList = "SELECT * FROM DeficiencyListField WHERE DeficiencyList_ID = "+deficiencyListID;

        // Filter fields
        deficiencyListFieldSQList += " AND (System = 0  OR SystemType NOT IN ( 2,1,9,24,14,13,23,21)) ";

        // Add user access statement
        deficiencyListFieldSQList += addUserAccessClause(deficiencyList, userLevel, userType, excludeEPOnlyFields, enchancedPermissions);

        // The collection keeps the SortNumber order of the fields.
        deficiencyListFieldSQList += " ORDER BY SortNumber";

		// Empty collection
		DeficiencyListFieldDataCollection collection = new DeficiencyListFieldDataCollection();

        Cursor fieldsCursor = db.rawQuery(deficiencyListFieldSQList, null);
        while (fieldsCursor.moveToNext()) {
			DeficiencyListField field = new DeficiencyListField(null);
			field.fetch(fieldsCursor);

			String deficiencyValue = null;
			// A new form starts with STATUS_AWAITING_STRING_ID as text for the system field of
			// type 0, and with the field's default value for custom fields of data type 6. Every
			// other field starts with null.
			if (field.isSystem()) {
				// Is system
				if (field.getSystemType() == 0) {
					deficiencyValue = String.valueOf(STATUS_AWAITING_STRING_ID);
				}
			} else {
				// Is custom
				if (field.getDataType() == 6) {
					deficiencyValue = field.getDefaultValue();
				}
			}

            // Values saved from a previous deficiency are reused for reusable fields
            boolean fieldIsModified = false;
            SharedPreferences prefs =
                    context.getSharedPreferences("GenericListPreferences",
                            Context.MODE_PRIVATE);
            // A saved value counts only for reusable fields, stored under the key
            // DeficiencyListTemplatePref_<list>_<field>; for list 3 and field 15 the key is
            // DeficiencyListTemplatePref_3_15.
            if (field.isReusable() &&
                    prefs.contains("DeficiencyListTemplatePref_"+deficiencyListID+"_"+field.getID())) {
                fieldIsModified = true;
            }
            // Saved values of data types 5 and 8 are IDs
            final boolean displayTextRepresentation = field.getDataType() == 5 ||
                    field.getDataType() == 8;
            DeficiencyListFieldData fieldData = new DeficiencyListFieldData(field, deficiencyValue, null);
            if (fieldIsModified) {
                String fieldSavedValue = prefs.getString("DeficiencyListTemplatePref_"+deficiencyListID+"_"+field.getID(), "");
                // For data types 5 and 8, the saved string is parsed with Integer.valueOf and
                // resolved through the database constructor, so a non-numeric saved value throws
                // NumberFormatException out of this method. Other types reuse the saved text as
                // is.
                fieldData = displayTextRepresentation ?
                        new DeficiencyListFieldData(db, field, Integer.valueOf(fieldSavedValue)) :
                        new DeficiencyListFieldData(field, fieldSavedValue, null);
            }
            // Only fields pre-filled from saved preferences are marked modified; the others keep
            // their default value and false.
            fieldData.setModified(fieldIsModified);
            collection.add(fieldData);

        }
        fieldsCursor.close();
        return collection;
    }
	
	/**
	 * Fetches deficiency field values, writes their string representations
	 * @param context - from where it got called
	 * @param deficiency
	 * @param deficiencyList
	 * @param userLevel
	 * @param userType - if null, the user type of the list is used
	 * @param reuseFields - if set, values of non-reusable fields are cleared and reusable fields are marked as modified
	 * @return collection of field data
	 */
	public static DeficiencyListFieldDataCollection getDeficiencyTextRepresentation(Context context, SQLiteDatabase db, Deficiency deficiency, 
                    DeficiencyList deficiencyList, Integer userLevel, Integer userType, Boolean reuseFields, Boolean createDeficiency, Boolean skipColFields) {
        // Resolves the enterprise and groups up front. The contractor and subcontractor groups
        // stay null when the deficiency has no such ID, and the group branches below then raise a
        // NullPointerException that the per-field catch turns into an empty value.
        DeficiencyListFieldDataCollection collection = new DeficiencyListFieldDataCollection();

        // Get deficiency enterprise and groups
        DeficiencyEnterprise deficiencyEnterprise = (DeficiencyEnterprise) new DeficiencyEnterprise(db).get(deficiency.getDeficiencyEnterpriseID());
        DeficiencyGroup deficiencyAdvisorsGroup = TB_DeficiencyGroup.getAdvisorsGroup(db, deficiency.getDeficiencyListID());
        DeficiencyGroup deficiencyContractorsGroup = deficiency.getContractorsGroupID() != null ? (DeficiencyGroup) new DeficiencyGroup(db).get(deficiency.getContractorsGroupID()) : null;
        DeficiencyGroup deficiencySubcontractorsGroup = deficiency.getSubContractorsGroupID() != null ? (DeficiencyGroup)new DeficiencyGroup(db).get(deficiency.getSubContractorsGroupID()) : null;

        // userLevel is unboxed here, so it must not be null. Levels 0, 1 and 2 select view,
        // details and edit behaviour respectively, and any other value enables none of them.
        boolean isViewLevel = userLevel == 0;
        boolean isDetailsLevel = userLevel == 1;
        boolean isEditLevel = userLevel == 2;

        // Apply user type, if it was not defined
        if (userType == null) {
            userType = deficiencyList.getUserType();
        }

        // Enhanced permissions relax the level 2 restrictions of addUserAccessClause. For new
        // capture lists the list decides whether the user is a coordinator with creator
        // permissions for this deficiency; for old lists, user type 2 gets them when the
        // enterprise role is 4 or 5.
        boolean enchancedPermissions;
        if (deficiencyList.isNewCaptureList()) {
            enchancedPermissions = deficiencyList.isCoordinatorUserWithCreatorPermissions(deficiency);
        } else if (userType != null && userType == 2) {
            DeficiencyEnterprise deficiencyEnterprise1 = TB_DeficiencyEnterprise.getDeficiencyEnterprise(db, deficiency.getID());
            enchancedPermissions = deficiencyEnterprise1.getUserRole() == 5 ||
                    deficiencyEnterprise1.getUserRole() == 4 ?
                    true : false;
        } else {
            enchancedPermissions = false;
        }

        // Both maps are fetched once for all of the deficiency's field list IDs and are consulted
        // by the data type 5 and 8 branches.
        Map<Integer ,String> fieldListValues = TB_DeficiencyListFieldList.getFieldListsData(db, deficiency.getDeficiencyListFieldListIDs());
        Map<Integer ,Pair<String, String>> fieldListColors = TB_DeficiencyListFieldList.getColoredFieldListsData(db, deficiency.getDeficiencyListFieldListIDs());

        // SQList of fields, using which users will fill these fields
        String deficiencyListFieldSQList = "SELECT * FROM DeficiencyListField WHERE DeficiencyList_ID = "+ deficiencyList.getID();

        // Filter fields
        if (deficiency.getID() < 0 || isEditLevel) {
            // New deficiencies, with an ID below zero, hide system types 9, 24 and 13. Edit level
            // hides 1, 2, 14, 21 and 23 as well, whatever the ID.
            deficiencyListFieldSQList += " AND (System = 0  OR SystemType NOT IN ( " + (isEditLevel ? "9,24,13, 1, 2, 14, 21, 23" : "9,24,13") + " ) ) ";
        }

        // Details level additionally hides system types 13 and 14.
        if (isDetailsLevel) {
            deficiencyListFieldSQList += " AND (System = 0  OR SystemType NOT IN ( 13,14 ) ) ";
        }

        // Add user access statement
        deficiencyListFieldSQList += addUserAccessClause(deficiencyList, userLevel, userType, deficiencyList.isWorkflow(), enchancedPermissions);

        // isWorkflow is passed as excludeEPOnlyFields, so system types 0, 13, 23, 3 and 4 are
        // excluded only for lists that are not workflow lists.
        deficiencyListFieldSQList += " ORDER BY SortNumber";

        Cursor fieldsCursor = db.rawQuery(deficiencyListFieldSQList, null);

		while (fieldsCursor.moveToNext()) {
			DeficiencyListField field = new DeficiencyListField(null);
			field.fetch(fieldsCursor);

			boolean isSystem = field.isSystem();
			int systemType = field.getSystemType();
			int dataType = field.getDataType();
            // SystemName is the key into the deficiency's value hash, so values are matched by
            // column name rather than by field ID.
            String systemName = fieldsCursor.getString(fieldsCursor.getColumnIndex("SystemName"));

            // Search for appropriate value
            Object _value = deficiency.getSystemNamesHash().get(systemName);
            // Skip fields without a value, except of level-specific system fields and fields of data type 9
            if (_value == null && systemType != 14 && systemType != 16 && (dataType != 9 || isEditLevel)) {
                // Trace: a null value with system type 5 and data type 9 is kept outside edit
                // level and skipped at edit level. At edit level a skipped field is still added
                // with a null value, while other levels drop it entirely.
                if (isEditLevel) {
                    collection.add(new DeficiencyListFieldData(field, null, null));
                }
                continue;
            }

            // String.valueOf turns a null value into the text "null". The null cases that get this
            // far are system types 14 and 16 and custom data type 9, and their branches set their
            // own value.
            String deficiencyValue = HelperFunc.asciiToString(String.valueOf(_value));
			String color = null;
            Integer intermediateValue = null;
            boolean clearValue = false;
            // Process values
            try {
                if (isSystem) {
                    if (systemType == 0) {
                        // Status
                        intermediateValue = createDeficiency && skipColFields ? STATUS_DRAFT_STRING_ID : Integer.valueOf(deficiencyValue);
                        // When a deficiency is created with skipColFields, the status is forced to
                        // draft instead of being parsed from the stored value. Either way the
                        // integer is kept as the intermediate value and the text comes from
                        // getStatusValueByID. A null skipColFields while creating throws
                        // NullPointerException, which is caught below and gives an empty value.
                        deficiencyValue = context.getResources().getString(getStatusValueByID(intermediateValue));
                    } else if (systemType == 23) {
                        // An empty value stays empty. A null value would reach Integer.valueOf and
                        // end in the NumberFormatException handler.
                        if (deficiencyValue == null || deficiencyValue.length() != 0) {
                            intermediateValue = Integer.valueOf(deficiencyValue);
                            deficiencyValue = context.getResources().getString(getStatusValueByID(intermediateValue));
                        }
                    } else if (systemType == 3) {
                        // Types 3 and 4 take the enterprise and entrepreneur names from the
                        // deficiency's enterprise row, and both keep the enterprise ID as the
                        // intermediate value.
                        deficiencyValue = deficiencyEnterprise.getEnterprise();
                        intermediateValue = deficiencyEnterprise.getID();
                    } else if (systemType == 4) {
                        deficiencyValue = deficiencyEnterprise.getEntrepreneur();
                        intermediateValue = deficiencyEnterprise.getID();
                    } else if (systemType == 1 || systemType == 9 || systemType == 24) {
                        // Types 1, 9 and 24 hold millisecond timestamps and are formatted as date
                        // and time at every level.
                        deficiencyValue = DateTimeEdit.getDateTimeString(Long.valueOf(deficiencyValue).longValue(), context);
                    } else if (systemType == 11) {
                        deficiencyValue = getBooleanValue(context, deficiencyValue, isViewLevel);
                    } else if (systemType == 15) {
                        // At edit level, type 15 keeps the raw milliseconds; other levels format
                        // it in the default time zone.
                        if (!isEditLevel) {
                            deficiencyValue = DateTimeEdit.getDateTimeString(Long.valueOf(deficiencyValue).longValue(), context,
                                    TimeZone.getDefault());
                        }
                    } else if (systemType == 14) {
                        // Get newest deficiency date from post and format it as date
                        String valueString = deficiency.getPostNewestDate();
                        deficiencyValue = valueString != null ? DateTimeEdit.getDateString(Long.valueOf(valueString), context) : "";
                    } else if (systemType == 16) {
                        // Name of the group on the current level
                        int currentLevel = deficiency.getCurrentLevel();
                        // An unknown level yields the empty string. A null group for level 2 or 3
                        // ends in the NullPointerException handler, which also gives an empty
                        // string.
                        if (currentLevel == LEVEL_1) {
                            deficiencyValue = deficiencyAdvisorsGroup.getName();
                        } else if (currentLevel == LEVEL_2) {
                            deficiencyValue = deficiencyContractorsGroup.getName();
                        } else if (currentLevel == LEVEL_3) {
                            deficiencyValue = deficiencySubcontractorsGroup.getName();
                        } else {
                            deficiencyValue = "";
                        }
                    } else if (systemType == 17) {
                        deficiencyValue = deficiencyContractorsGroup.getName();
                        intermediateValue = deficiencyContractorsGroup.getID();
                        // When a new deficiency is created with skipColFields, system types 17 to
                        // 20 are resolved here but cleared after the branch.
                        clearValue = createDeficiency && skipColFields;
                    } else if (systemType == 18) {
                        deficiencyValue = deficiencyContractorsGroup.getCompanyName();
                        intermediateValue = deficiencyContractorsGroup.getID();
                        clearValue = createDeficiency && skipColFields;
                    } else if (systemType == 19) {
                        deficiencyValue = deficiencySubcontractorsGroup.getName();
                        intermediateValue = deficiencySubcontractorsGroup.getID();
                        clearValue = createDeficiency && skipColFields;
                    } else if (systemType == 20) {
                        deficiencyValue = deficiencySubcontractorsGroup.getCompanyName();
                        intermediateValue = deficiencySubcontractorsGroup.getID();
                        clearValue = createDeficiency && skipColFields;
                    }
                } else if (dataType == 3) {
                    // Date
                    if (!isEditLevel) {
                        // Outside edit level, dates are formatted with or without time according
                        // to the field's setting; edit level keeps the raw milliseconds.
                        if (field.isEnableTime()) {
                            deficiencyValue = DateTimeEdit.getDateTimeString(Long.valueOf(deficiencyValue).longValue(), context);
                        } else {
                            deficiencyValue = DateTimeEdit.getDateString(Long.valueOf(deficiencyValue), context);
                        }
                    }
                } else if (dataType == 6) {
                    // View level shows the localized true or false text; other levels keep 1 or 0.
                    deficiencyValue = getBooleanValue(context, deficiencyValue, isViewLevel);
                } else if (dataType == 5) {
                    // Field list element: the value is its ID
                    intermediateValue = Integer.valueOf(deficiencyValue);
                    // An ID without an entry in fieldListValues gives null text while the
                    // intermediate value stays set.
                    deficiencyValue = fieldListValues.get(intermediateValue);
                } else if (dataType == 8) {
                    // Colored field list element: the value is its ID
                    intermediateValue = Integer.valueOf(deficiencyValue);
                    Pair<String, String> colorData = fieldListColors.get(intermediateValue);
                    // An ID absent from fieldListColors makes colorData null. The
                    // NullPointerException handler then clears the value, the intermediate ID and
                    // the color.
                    deficiencyValue = colorData.first;
                    color = colorData.second;
                } else if (dataType == 7) {
                    // Take the part after the "-!-" separator
                    try {
                        // Example: "abc-!-Label" becomes "Label". A value without the separator
                        // throws ArrayIndexOutOfBoundsException, which the inner catch absorbs,
                        // leaving the whole value in place.
                        deficiencyValue = deficiencyValue.split("-!-")[1];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (dataType == 9) {
                    // Data type 9 shows the field's default value and ignores what is stored.
                    deficiencyValue = field.getDefaultValue();
                }
            } catch(NumberFormatException e) {
                // Both handlers reset every derived value, so a field that fails to convert is
                // still added, only empty.
                e.printStackTrace();
                deficiencyValue = "";
                intermediateValue = null;
                color = null;
                clearValue = false;
            } catch (NullPointerException e) {
                e.printStackTrace();
                deficiencyValue = "";
                intermediateValue = null;
                color = null;
                clearValue = false;
            }

            boolean fieldIsModified = false;
            // reuseFields is unboxed here and must not be null. When it is set, reusable fields
            // keep their value and are marked modified, and every other field is cleared.
            if (reuseFields) {
                if (field.isReusable()) {
                    fieldIsModified = true;
                } else {
                    clearValue = true;
                }
            }
            if (clearValue) {
                deficiencyValue = "";
                intermediateValue = null;
            }
            // A color is set only by the data type 8 branch; for every other field it stays null.
            DeficiencyListFieldData fieldData = new DeficiencyListFieldData(field, deficiencyValue, intermediateValue);
            fieldData.setColor(color);  // Define color, if possible
            fieldData.setModified(fieldIsModified);
            collection.add(fieldData);
		}
        fieldsCursor.close();
		return collection;
	}

    /**
     * Only "1", compared ignoring case, counts as true; "0", an empty string and any other text
     * count as false. asText chooses localized text over the 1 and 0 codes.
     */
    private static String getBooleanValue(Context context, String deficiencyValue, boolean asText) {
        String booleanValueString;
        if (deficiencyValue.equalsIgnoreCase("1")) {
            booleanValueString = asText ? context.getResources().getString(R.string.boolean_field_true_text) : "1";
        } else {
            booleanValueString = asText ? context.getResources().getString(R.string.boolean_field_false_text) : "0";
        }
        return booleanValueString;
    }
	
	/**
	 * Get status counters for each deficiency list
     */
	public static SparseArray<SparseIntArray> getStatusMap(SQLiteDatabase db) {

		// Starts from the counters carried by each list row, then raises them with local counts. A
		// status counter is replaced when the local count is larger, and rows with
		// SYNCHRONIZATION_NOT_DONE are added to the owner and visible counters. Example: a list
		// counter of 3 awaiting with 5 counted locally becomes 5; an owner counter of 10 with 2
		// unsynced rows becomes 12.
		SparseArray<SparseIntArray> result = new SparseArray<SparseIntArray>();

        Cursor listsCursor = TB_DeficiencyList.getDeficiencyLists(db, null, 1);
        while (listsCursor.moveToNext()) {
        	int deficiencyListID = listsCursor.getInt(listsCursor.getColumnIndex("ID"));
        	// DEFICIENCIES_TOTAL_STRING_ID is never set here; only getStatusCountMap fills that
        	// key.
        	SparseIntArray statuses = new SparseIntArray();
        	statuses.put(TB_Deficiency.STATUS_COMPLETED_STRING_ID, listsCursor.getInt(listsCursor.getColumnIndex("NumberOfCompletedDeficiencies")));
        	statuses.put(TB_Deficiency.STATUS_AWAITING_STRING_ID, listsCursor.getInt(listsCursor.getColumnIndex("NumberOfAwaitingDeficiencies")));
        	statuses.put(TB_Deficiency.STATUS_DENIED_STRING_ID, listsCursor.getInt(listsCursor.getColumnIndex("NumberOfDeniedDeficiencies")));
        	statuses.put(TB_Deficiency.STATUS_APPROVED_STRING_ID, listsCursor.getInt(listsCursor.getColumnIndex("NumberOfApprovedDeficiencies")));
        	statuses.put(TB_Deficiency.STATUS_DRAFT_STRING_ID, listsCursor.getInt(listsCursor.getColumnIndex("NumberOfDraftDeficiencies")));
        	statuses.put(TB_Deficiency.DEFICIENCIES_OWNER_STRING_ID, listsCursor.getInt(listsCursor.getColumnIndex("NumberOfDeficiencies")));
        	statuses.put(TB_Deficiency.DEFICIENCIES_VISIBLE_STRING_ID, listsCursor.getInt(listsCursor.getColumnIndex("NumberOfDeficienciesVisible")));

            result.put(deficiencyListID, statuses);
        }
        listsCursor.close();


		// The join limits local counts to deficiencies whose CurrentLevel equals the list's
		// UserLevel, grouped per list.
		String requestString = "SELECT "+ TB_Deficiency.COL_DEFICIENCY_LIST_ID+
				" , "+" COUNT (CASE WHEN D."+ TB_Deficiency.COL_STATUS+" = "+ TB_Deficiency.STATUS_COMPLETED_STRING_ID+" THEN 1 ELSE NULL END)"+
				" AS Completed, COUNT (CASE WHEN D."+ TB_Deficiency.COL_STATUS+" = "+ TB_Deficiency.STATUS_AWAITING_STRING_ID+" THEN 1 ELSE NULL END)"+
				" AS Awaiting, COUNT (CASE WHEN D."+ TB_Deficiency.COL_STATUS+" = "+ TB_Deficiency.STATUS_DENIED_STRING_ID+" THEN 1 ELSE NULL END)"+
				" AS Denied, COUNT (CASE WHEN D."+ TB_Deficiency.COL_STATUS+" = "+ TB_Deficiency.STATUS_APPROVED_STRING_ID+" THEN 1 ELSE NULL END)"+
				" AS Approved, COUNT (CASE WHEN D."+ TB_Deficiency.COL_STATUS+" = "+ TB_Deficiency.STATUS_DRAFT_STRING_ID+" THEN 1 ELSE NULL END)"+
				" AS Draft, COUNT (CASE WHEN D."+TB_Deficiency.COL_SYNCHRONIZATION_STATUS+"="+TB_Deficiency.SYNCHRONIZATION_NOT_DONE+" THEN 1 ELSE NULL END)"+
				" AS DeficienciesUnsynced "+
				" FROM "+TABLENAME+" AS D "+
				" INNER JOIN DeficiencyList AS DL "+
				" ON D."+ TB_Deficiency.COL_DEFICIENCY_LIST_ID+" =  DL.ID"+
				" WHERE CurrentLevel = UserLevel"+
				" GROUP BY "+ TB_Deficiency.COL_DEFICIENCY_LIST_ID;

		Cursor cursor = db.rawQuery(requestString, null);

		while (cursor.moveToNext()) {
			int deficiencyListID = cursor.getInt(cursor.getColumnIndex(TB_Deficiency.COL_DEFICIENCY_LIST_ID));
			if (isEmpty(db, deficiencyListID)) {
				continue;
			}

			// Lists that were not in the first cursor have no counters, so their local counts are
			// ignored.
			SparseIntArray statuses = result.get(deficiencyListID);
			if (statuses != null) {
				int completed = cursor.getInt(cursor.getColumnIndex("Completed"));
				int awaiting = cursor.getInt(cursor.getColumnIndex("Awaiting"));
				int denied = cursor.getInt(cursor.getColumnIndex("Denied"));
				int approved = cursor.getInt(cursor.getColumnIndex("Approved"));
				int draft = cursor.getInt(cursor.getColumnIndex("Draft"));
				int unsynced = cursor.getInt(cursor.getColumnIndex("DeficienciesUnsynced"));
				// Update the list's status map in case the local counts are higher
				if (completed > statuses.get(TB_Deficiency.STATUS_COMPLETED_STRING_ID)) {
					statuses.put(STATUS_COMPLETED_STRING_ID, completed);
				}
				if (awaiting > statuses.get(STATUS_AWAITING_STRING_ID)) {
					statuses.put(STATUS_AWAITING_STRING_ID, awaiting);
				}
				if (denied > statuses.get(STATUS_DENIED_STRING_ID)) {
					statuses.put(STATUS_DENIED_STRING_ID, denied);
				}
				if (approved > statuses.get(STATUS_APPROVED_STRING_ID)) {
					statuses.put(STATUS_APPROVED_STRING_ID, approved);
				}
				if (draft > statuses.get(STATUS_DRAFT_STRING_ID)) {
					statuses.put(STATUS_DRAFT_STRING_ID, draft);
				}
				if (unsynced > 0) {
					statuses.put(DEFICIENCIES_OWNER_STRING_ID, statuses.get(DEFICIENCIES_OWNER_STRING_ID) + unsynced);
					statuses.put(DEFICIENCIES_VISIBLE_STRING_ID, statuses.get(DEFICIENCIES_VISIBLE_STRING_ID) + unsynced);
				}

				result.put(deficiencyListID, statuses);
			}
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Get statuses for deficiency filtered by deficiency field
	 * @param deficiencyList
	 * @return status counters per field list element; key -1 holds the totals
	 */
	public static SparseArray<SparseIntArray> getStatusCountMap(SQLiteDatabase db, LocationHistory history, DeficiencyList deficiencyList, int filterByDeficiencyFieldID, String deficienciesIDs, ArrayList<DeficiencyListFilter> filter) {
		// First, get the field data by which data should be filtered
		DeficiencyListField deficiencyListField = (DeficiencyListField) new DeficiencyListField(db).get(filterByDeficiencyFieldID);
		// The result holds one counter set per field list entry of the chosen field, keyed by
		// entry ID and created in SortNumber order. Key -1, added at the end, holds the totals.
		SparseArray<SparseIntArray> result = new SparseArray<SparseIntArray>();
		// Get all field list elements of this field
		String requestString = "SELECT ID FROM DeficiencyListFieldList WHERE DeficiencyField_ID = ?  ORDER BY SortNumber";
		Cursor cursor = db.rawQuery(requestString, new String[] {String.valueOf(filterByDeficiencyFieldID)});
		while (cursor.moveToNext()) {
			result.put(cursor.getInt(cursor.getColumnIndex("ID")), new SparseIntArray());
		}
		cursor.close();
		// 1. Create location deficienciesIDs condition
		String criteria = history.size() > 0 ? "ID IN ( "+deficienciesIDs+" ) " : "";
		// 2. Grouping deficiencies by each distinct custom field
		String grouping = "SELECT "+deficiencyListField.getSystemName()+
				", "+
				" COUNT ( CASE WHEN "+TB_Deficiency.COL_STATUS+" = "+STATUS_DRAFT_STRING_ID+" THEN 1 ELSE NULL END ) AS 'Draft' , "+			// Number of draft deficiencies
				" COUNT ( CASE WHEN "+TB_Deficiency.COL_STATUS+" = "+STATUS_AWAITING_STRING_ID+" THEN 1 ELSE NULL END ) AS 'Awaiting' , "+	// Number of awaiting deficiencies
				" COUNT ( CASE WHEN "+TB_Deficiency.COL_STATUS+" = "+STATUS_APPROVED_STRING_ID+" THEN 1 ELSE NULL END ) AS 'Approved' , "+	// Number of approved deficiencies
				" COUNT ( CASE WHEN "+TB_Deficiency.COL_STATUS+" = "+STATUS_COMPLETED_STRING_ID+" THEN 1 ELSE NULL END ) AS 'Completed' , "+// Number of completed deficiencies
				" COUNT ( CASE WHEN "+TB_Deficiency.COL_STATUS+" = "+STATUS_DENIED_STRING_ID+" THEN 1 ELSE NULL END ) AS 'Denied' , "+	// Number of denied deficiencies

				"  COUNT ( CASE WHEN "+TB_Deficiency.COL_CURRENT_LEVEL+" = "+deficiencyList.getUserLevel()+" THEN 1 ELSE NULL END ) AS 'DeficiencyOwner'"+		// Deficiencies on the current user's level

				" FROM "+ TABLENAME +
				" WHERE " + TB_Deficiency.COL_DEFICIENCY_LIST_ID + " = " + deficiencyList.getID();

		// For new capture lists, the status query counts only deficiencies on the user's level.
		// The totals query built later reuses the appendix but not this condition, so its totals
		// include every level.
		if (deficiencyList.isNewCaptureList()) {
			grouping += " AND CurrentLevel = " + deficiencyList.getUserLevel();
		}

		// Apply a filter
		String appendix = criteria.length() > 0 ? " AND "+criteria : "";
		// Add filter statement
		if (filter != null && filter.size() > 0) {
            // Both queries share the same appendix: the ID restriction when the history is not
            // empty, the list filter, and a GROUP BY on the field's column.
            String listFilter = BO_DeficiencyList.applyFilter(db, filter, deficiencyList.getID());
            appendix += listFilter;
		}
		appendix += " GROUP BY " + deficiencyListField.getSystemName();

		// Modify query
		requestString = grouping + appendix;

		// Run query
		cursor = db.rawQuery(requestString, null);
		// Collect deficiency statistics by group of deficiencies
		int awaitingCounter = 0;
		int approvedCounter = 0;
		int completedCounter = 0;
		int deniedCounter = 0;
		int draftCounter = 0;
		int ownerCounter = 0;
		int deficienciesNumber = 0;
		// Each result row is one distinct value of the field's column with its counts. The counts
		// go into that entry's counters and into the running totals.
		while (cursor.moveToNext()) {
			int awaiting = cursor.getInt(cursor.getColumnIndex("Awaiting"));
			int approved = cursor.getInt(cursor.getColumnIndex("Approved"));
			int completed = cursor.getInt(cursor.getColumnIndex("Completed"));
			int denied = cursor.getInt(cursor.getColumnIndex("Denied"));
			int draft = cursor.getInt(cursor.getColumnIndex("Draft"));
			int deficiencyOwnerCounter = cursor.getInt(cursor.getColumnIndex("DeficiencyOwner"));
			try {
				// A row is skipped when the field's column is absent from the cursor, or when the
				// check throws NullPointerException.
				if (cursor.getColumnIndex(deficiencyListField.getSystemName()) < 0) {
					continue;
				}
			} catch (NullPointerException e) {

				continue;
			}
			int deficiencyListFieldListID = cursor.getInt(cursor.getColumnIndex(deficiencyListField.getSystemName()));
			// Check if deficiency list field have such specific value
			SparseIntArray statuses = result.get(deficiencyListFieldListID, new SparseIntArray());
			statuses.put(STATUS_AWAITING_STRING_ID, awaiting);
			statuses.put(STATUS_APPROVED_STRING_ID, approved);
			statuses.put(STATUS_COMPLETED_STRING_ID, completed);
			statuses.put(STATUS_DENIED_STRING_ID, denied);
			statuses.put(STATUS_DRAFT_STRING_ID, draft);
			statuses.put(DEFICIENCIES_OWNER_STRING_ID, deficiencyOwnerCounter);

			awaitingCounter+=awaiting;
			approvedCounter+=approved;
			completedCounter+=completed;
			deniedCounter+=denied;
			draftCounter+=draft;
			ownerCounter+=deficiencyOwnerCounter;
		}
		cursor.close();

		// Count total number of deficiencies only
		grouping = "SELECT COUNT(*) AS 'Total', "+deficiencyListField.getSystemName()+" FROM "+TABLENAME+" WHERE "+
				TB_Deficiency.COL_DEFICIENCY_LIST_ID+" = "+deficiencyList.getID();
		requestString = grouping + appendix;
		cursor = db.rawQuery(requestString, null);
		while (cursor.moveToNext()) {
			Integer id = cursor.getInt(cursor.getColumnIndex(deficiencyListField.getSystemName()));
			Integer counter = cursor.getInt(cursor.getColumnIndex("Total"));
			// Totals follow the same rule: only known entries store DEFICIENCIES_TOTAL_STRING_ID,
			// while deficienciesNumber sums every group.
			result.get(id, new SparseIntArray()).put(DEFICIENCIES_TOTAL_STRING_ID, counter);
			deficienciesNumber += counter;
		}
		cursor.close();

		SparseIntArray statuses = new SparseIntArray();
		statuses.put(STATUS_AWAITING_STRING_ID, awaitingCounter);
		statuses.put(STATUS_APPROVED_STRING_ID, approvedCounter);
		statuses.put(STATUS_COMPLETED_STRING_ID, completedCounter);
		statuses.put(STATUS_DENIED_STRING_ID, deniedCounter);
		statuses.put(STATUS_DRAFT_STRING_ID, draftCounter);
		statuses.put(DEFICIENCIES_OWNER_STRING_ID, ownerCounter);
		statuses.put(DEFICIENCIES_TOTAL_STRING_ID, deficienciesNumber);

		// Key -1 holds the sums, including those of groups that matched no entry.
		result.put(-1, statuses);

		return result;
	}	
	
	/**
	 * Check if this deficiency was created by a contractor, is not approved yet and belongs to the given enterprise
	 */
	public static boolean grantEnchancedEnterprisePermissions(Deficiency deficiency, int entrepreneur) {
		// All three conditions must hold.
		boolean createdByEntrepreneur = deficiency.isCreatedByContractor();
		// Only an approved status blocks the grant; awaiting, denied, completed and draft all pass
		// the status check.
		boolean notAccepted = deficiency.getStatus() != STATUS_APPROVED_STRING_ID;
		boolean coreEnterprise = deficiency.getDeficiencyEnterpriseID() == entrepreneur;

		return createdByEntrepreneur && notAccepted && coreEnterprise;
	}
	
	/**
	 * Update post-related deficiency data: number of posts, newest post date, timestamp of newest post data and unread counter
	 * @param deficiencyID
	 * @param postTimestamp
	 * @param postNewestDate
	 * @param counter
	 * @param unread_post_counter
	 */
	public static long updatePostData(SQLiteDatabase db, int deficiencyID,
                                          String postTimestamp, String postNewestDate, int counter, int unread_post_counter) {
		// Returns the result of update: the number of rows changed, 0 for an unknown ID, or -1
		// when SQLite throws.
		ContentValues newValues = new ContentValues();
		newValues.put(TB_Deficiency.COL_POST_COUNTER, counter);
		newValues.put(TB_Deficiency.COL_POST_NEWEST_DATE, postNewestDate);
		newValues.put(TB_Deficiency.COL_POST_TIMESTAMP, postTimestamp);
		newValues.put(TB_Deficiency.COL_POST_UNREAD_COUNTER, unread_post_counter);
		return update(db, deficiencyID, newValues);
	}
	
	/**
	 * Check how the deadline of a deficiency should be highlighted:
	 * 	1. The field must be available for the access level
	 * 	2. The deficiency must be awaiting or denied
	 * 	3. If the deadline has passed, the deficiency is expired
	 * 	4. If the deadline is closer than the configured number of days, the deficiency is coming
	 * 
	 * @return 0 - expired, 1 - deadline is coming, 2 - no highlighting
	 */
	public static int highlightDeficiency(SQLiteDatabase db, DeficiencyList deficiencyList, Deficiency deficiency, DeficiencyListField field, Integer accessLevel, Integer userType, Calendar now) {
		// Check is highlighting permitted to this user
		boolean availableField = TB_DeficiencyListField.isFieldAvailiable(field, accessLevel, null);
		// accessLevel is unboxed only when the highlight setting is 1, so a null level with that
		// setting throws outside the try.
		int highlightBeforeDeadline = deficiencyList.isHighlightBeforeDeadline();
		// Coming deadlines are highlighted if the setting is 0, or if it is 1 and the access level is 2
        boolean available = highlightBeforeDeadline == 0 ||
                (deficiencyList.isHighlightBeforeDeadline() == 1 && accessLevel == 2);
		// Expired deficiencies return 0 regardless of the setting; the setting only gates the
		// coming-deadline result 1.
		int status = deficiency.getStatus();
		if (availableField) {
			// This deficiency must be awaiting or denied
			if (status == STATUS_AWAITING_STRING_ID || status == STATUS_DENIED_STRING_ID) {
				try {
					String deadlineString = deficiency.getDeadline();

					if (deadlineString != null) {
						// The deadline is a millisecond timestamp stored as text; a non-numeric value ends in 2.
						Calendar deadlineCalendar = Calendar.getInstance(TimeZone.getDefault());
						deadlineCalendar.setTimeInMillis(Long.valueOf(deadlineString));

						// If the current date is overdue - deficiency is overdue
						if (now.getTime().after(deadlineCalendar.getTime())) {
							return 0;
						} else {
							// If the current date is coming (before deadline)
							int deadlineBefore = deficiencyList.getHighlightBeforeDeadlineNumberOfDays() * -1;
							deadlineCalendar.add(Calendar.DAY_OF_MONTH, deadlineBefore);
							if ((now.getTime().after(deadlineCalendar.getTime())) && available) {
								return 1;
							}
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					Log.e(TAG, "Wrong deadline time format");
					return 2;
				} catch (NullPointerException e) {
					e.printStackTrace();
					Log.e(TAG, "Failed to examine deadline");
					return 2;
				}
			}
		}
		return 2;
	}
	
	/*
	 * EXPORT METHODS FOR SUBMISSION
	 */
	/**
	 * Builds the download URLs of the files of the current deficiency status, one per line.
	 * Server paths look like deficiencylist/<list_id>/<file_id>.<extension>
	 * 
	 * @param deficiencyListID
	 * @param deficiency
	 */
	public static StringBuilder prepareDeficiencyStatusFilesURLs(Context context, SQLiteDatabase db, int deficiencyListID, Deficiency deficiency) {
        PictureStorageManager.getInstance(context);
        StringBuilder filesURLs = new StringBuilder();
		
		// Get server id of status log file, containing current status
		int deficiencyStatusLogID = TB_DeficiencyStatusLog.getStatusLogIdToUpdate(db, deficiency.getID(), true);
		// A status log ID of 0 means none was found, and the builder stays empty.
		if (deficiencyStatusLogID != 0) {
			DeficiencyListStatusLogItem attachments = 
					TB_DeficiencyStatusFile.getStatusLogItemAttachments(db, context, deficiencyStatusLogID, deficiencyListID, new DeficiencyListStatusLogItem());
			if (attachments != null) {
				AttachmentCollection files = attachments.getStatusFiles();
				if (files != null) {
					for (Attachment file : files) {
						// Every URL is prefixed by a newline, so a non-empty result starts with
						// one. File type 0 uses the picture download variant, here with the
						// argument 15; types 1 to 3 use the variant built from the server path;
						// other types add nothing.
						String path = "deficiencylist/"+deficiencyListID+"/"+file.getFilesID()+"."+file.getFileExtension();
						int fileType = file.getFileType();
						switch (fileType) {
							case 0: {
								filesURLs.append(String.format("\n%s", new PictureStorageManager.PictureDownloadRunnable(db, context,
				                ConfigurationFragment.getServer(context), String.valueOf(deficiencyListID), file.getFilesID().intValue(), 15).getURL()));
								break;
							}
							case 1:
							case 2:
							case 3: {
								filesURLs.append(String.format("\n%s", 
										new PictureStorageManager.PictureDownloadRunnable(db, context, ConfigurationFragment.getServer(context), path, path, String.valueOf(deficiencyListID), file.getFilesID().intValue(), 
                                                file.getFileExtension()).getURL()));
								break;
							}
						}
					}
				}
			}
		}
		return filesURLs;
	}

	/**
	 * Builds the download URLs of the deficiency files, one per line.
	 * Server paths look like deficiencylist/<list_id>/<file_id>.<extension>
	 * 
	 * @param deficiencyListID
	 * @param deficiency
	 */
	public static StringBuilder prepareDeficiencyFilesURLs(Context context, SQLiteDatabase db, int deficiencyListID, Deficiency deficiency) {
		
        PictureStorageManager.getInstance(context);
        StringBuilder filesURLs = new StringBuilder();

        AttachmentCollection files =
				TB_DeficiencyFile.getAttachments(db, context, deficiencyListID, deficiency.getID(),
						1, true, null);
        // Builds URLs the same way as prepareDeficiencyStatusFilesURLs, over the deficiency's own
        // attachments fetched with 1 as the fifth argument; the picture variant here passes 5
        // instead of 15.
        for(int counter = 0; counter < files.size(); counter++) {
            Attachment file = files.get(counter);
            String path = "deficiencylist/" + deficiencyListID + "/" + file.getFilesID() + "." + file.getFileExtension();
            int fileType = file.getFileType();
            switch (fileType) {
                case 0: {
                    filesURLs.append(String.format("\n%s", new PictureStorageManager.PictureDownloadRunnable(db, context,
                            ConfigurationFragment.getServer(context), String.valueOf(deficiencyListID), files.get(counter).getFilesID().intValue(), 5).getURL()));
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    filesURLs.append(String.format("\n%s",
                            new PictureStorageManager.PictureDownloadRunnable(db, context, ConfigurationFragment.getServer(context), path,
                                    path, String.valueOf(deficiencyListID), file.getFilesID().intValue(),
                                    file.getFileExtension()).getURL()));
                    break;
                }
            }
        }

		return filesURLs;
	}


    /**
     * Copies the deficiency files to the temp folder. Each file is represented by a pair
     *  first - target file name [DisplayID.FileOrder.FileExtension]
     *  second - target file path
     * @param deficiencyListID
     * @param deficiency
     */
    public static List<Pair<String, String>> prepareDeficiencyFilesForExport(SQLiteDatabase db,
                                                                             Context context,
                                                                             int deficiencyListID,
                                                                             Deficiency deficiency) {
        // Copies the attachments, fetched with 0 as the fifth argument, into the tmp folder under
        // names of the form DisplayID.position.extension, with positions counted from 1. Example:
        // display ID 42 and a second attachment that is a jpg give 42.2.jpg.
        List<Pair<String, String>> result = new LinkedList<Pair<String, String>>();

        AttachmentCollection files =
                TB_DeficiencyFile.getAttachments(db, context, deficiencyListID, deficiency.getID(),
                        0, true, null);

        // Create a temporary folder in External storage (/Android/data/packagename/tmp)
        Storage.environmentMkDirs(context, "/Android/data/dk.brivelia.app.desktop/tmp/");
        for (int counter = 0; counter < files.size(); counter++) {
            Attachment file = files.get(counter);
            String fileName = String.format("%d.%d.%s", deficiency.getDisplayID(), counter + 1, file.getFileExtension());
            File src = new File(file.getUri().getPath());
            File dst = Storage.getFile(context, "/Android/data/dk.brivelia.app.desktop/tmp/", fileName);
            try {
                Storage.copy(src, dst);
            }catch (IOException e) {
                Log.e(TAG, String.format("Failed to prepare deficiency file %s for export", src.getPath()));
                // A failed copy stops the loop and returns the pairs collected so far; files
                // copied before it stay in the tmp folder.
                return result;
            }
            result.add(new Pair<String, String>(fileName, dst.getPath()));
        }
        return result;
    }


    /**
     * Return selected deficiency status information
     * @param deficiencyListID
     * @param deficiency
     * @return Get pair: comment, list of status files
     */
    public static Pair<String, List<Pair<String, String>>> prepareDeficiencyStatusForExport(SQLiteDatabase db,
                                                                                       Context context,
                                                                                       int deficiencyListID,
                                                                                       Deficiency deficiency) {
        // Get log id
        int logID = TB_DeficiencyStatusLog.getStatusLogIdToUpdate(db, deficiency.getID(), false);

        // The log ID is looked up with false here, while prepareDeficiencyStatusFilesURLs passes
        // true.
        DeficiencyListStatusLogItem item = TB_DeficiencyStatusLog.getItem(db, context, logID, deficiencyListID);

        List<Pair<String, String>> result = new LinkedList<Pair<String, String>>();
        String comment = "";

        // stateResult starts with an empty comment and the same list object that the loop fills.
        // An early return after a failed copy therefore carries the files copied so far, but an
        // empty comment.
        Pair<String, List<Pair<String, String>>> stateResult =
                new Pair<String, List<Pair<String, String>>>(comment, result);

        // Create a temporary folder in External storage (/Android/data/packagename/tmp)
        Storage.environmentMkDirs(context, "/Android/data/dk.brivelia.app.desktop/tmp/");

        if (item != null) {
            comment = item.getComment() != null ? item.getComment() : "";
            AttachmentCollection files = item.getStatusFiles();

            if (files != null) {
                for (int counter = 0; counter < files.size(); counter++) {
                    Attachment file = files.get(counter);
                    // Status files are named DisplayID.status.position.extension, for example
                    // 42.status.1.png.
                    String fileName = String.format("%d.%s.%d.%s", deficiency.getDisplayID(), "status", counter+1,
                            file.getFileExtension());
                    File src = new File(file.getUri().getPath());
                    File dst = Storage.getFile(context, "/Android/data/dk.brivelia.app.desktop/tmp/", fileName);
                    try {
                        Storage.copy(src, dst);
                    }catch (IOException e) {
                        Log.e(TAG, String.format("Failed to prepare deficiency file %s for export", src.getPath()));
                        return stateResult;
                    }
                    result.add(new Pair<String, String>(fileName, dst.getPath()));
                }
            }

            // The pair is rebuilt only here, to carry the comment read from the item; a null item
            // returns the empty pair.
            stateResult = new Pair<String, List<Pair<String, String>>>(comment, result);
        }
        return stateResult;
    }

    /**
     * Get available statuses for user
     * @param deficiencyList
     * @param deficiency
     * @return map of status to its position in the list
     */
    public static SparseIntArray getAccessibleStatusList(DeficiencyList deficiencyList, Deficiency deficiency) {
        // Keys are statuses and values are their positions in the choice list. Example: an advisor
        // on level 1 whose original status is denied gets awaiting at position 0 and approved at
        // 1. A user of no recognised role gets an empty map.
        SparseIntArray statuses = new SparseIntArray();
        boolean noSubcontractorsGroup = deficiency.getSubContractorsGroupID() < 0;
        boolean originalStatusSet = deficiency.getStatusOriginal() == STATUS_DENIED_STRING_ID ||
                deficiency.getStatusOriginal() == STATUS_COMPLETED_STRING_ID ||
                deficiency.getStatusOriginal() == STATUS_APPROVED_STRING_ID;

        if (deficiencyList.isAdvisorUser()) {
            if (Integer.valueOf(LEVEL_1).equals(deficiency.getCurrentLevel())) {
                if (originalStatusSet) {
                    statuses.put(STATUS_AWAITING_STRING_ID, 0);
                    statuses.put(STATUS_APPROVED_STRING_ID, 1);
                } else {
                    statuses.put(STATUS_DRAFT_STRING_ID, 0);
                    statuses.put(STATUS_AWAITING_STRING_ID, 1);
                    statuses.put(STATUS_APPROVED_STRING_ID, 2);
                }
            } else {
                statuses.put(STATUS_AWAITING_STRING_ID, 0);
                statuses.put(STATUS_COMPLETED_STRING_ID, 1);
                statuses.put(STATUS_DENIED_STRING_ID, 2);
            }
        } else if (deficiencyList.isContractorUser()) {
            // Contractors get draft, awaiting and approved for new deficiencies and for ones
            // created on level 2 with a subcontractor group ID below zero; otherwise they get
            // awaiting, completed and denied.
            if (deficiency.isNew() || (deficiency.getCreationLevel() == LEVEL_2 && noSubcontractorsGroup)) {
                statuses.put(STATUS_DRAFT_STRING_ID, 0);
                statuses.put(STATUS_AWAITING_STRING_ID, 1);
                statuses.put(STATUS_APPROVED_STRING_ID, 2);
            } else {
                statuses.put(STATUS_AWAITING_STRING_ID, 0);
                statuses.put(STATUS_COMPLETED_STRING_ID, 1);
                statuses.put(STATUS_DENIED_STRING_ID, 2);
            }
        } else if (deficiencyList.isSubcontractorUser()) {
            statuses.put(STATUS_AWAITING_STRING_ID, 0);
            statuses.put(STATUS_COMPLETED_STRING_ID, 1);
            statuses.put(STATUS_DENIED_STRING_ID, 2);
        }
        return statuses;
    }

    /**
     * Get appropriate deficiency level
     * @param deficiencyList
     * @param status
     */
    public static int getDeficiencyLevel(DeficiencyList deficiencyList, int status) {
        // Advisors send awaiting to level 2 and every other status to level 1. Contractors map
        // completed and denied to 1, awaiting to 3 and draft to 2, while approved falls through to
        // 0. Subcontractors get 2 for any status, and all other users get 0.
        if (deficiencyList.isAdvisorUser()) {
            return status != STATUS_AWAITING_STRING_ID ? LEVEL_1 : LEVEL_2;

        } else if (deficiencyList.isContractorUser()) {
            if (status == STATUS_COMPLETED_STRING_ID) {
                return LEVEL_1;
            } else if (status == STATUS_AWAITING_STRING_ID) {
                return LEVEL_3;
            } else if (status == STATUS_DENIED_STRING_ID) {
                return LEVEL_1;
            } else if (status == STATUS_DRAFT_STRING_ID) {
                return LEVEL_2;
            }
        } else if (deficiencyList.isSubcontractorUser()) {
            return LEVEL_2;
        }
        return 0;
    }

    public static int getBlueprintShortcutResource(int status) {
        // Each status picks its plan icon; any other value, including the counter keys 5 to 7,
        // gets the plain plan_icon.
        switch (status) {
            case STATUS_COMPLETED_STRING_ID: {
                return R.drawable.plan_icon_completed;
            }
            case STATUS_AWAITING_STRING_ID: {
                return R.drawable.plan_icon_awaiting;
            }
            case STATUS_DENIED_STRING_ID: {
                return R.drawable.plan_icon_rejected;
            }
            case STATUS_APPROVED_STRING_ID: {
                return R.drawable.plan_icon_approved;
            }
            case STATUS_DRAFT_STRING_ID: {
                return R.drawable.plan_icon_draft;
            }
            default: {
                return R.drawable.plan_icon;
            }
        }
    }

    /**
     * Map int status to its string id value
     * @param status
     */
    public static int getStatusValueByID(int status) {
        // Unknown values fall back to the awaiting text, so an unexpected status is shown as
        // awaiting rather than raising an error.
        int resID;
        switch(status) {
            case STATUS_AWAITING_STRING_ID: {
                resID = R.string.deficiencylist_status_awaiting_text;
                break;
            }
            case STATUS_COMPLETED_STRING_ID: {
                resID = R.string.deficiencylist_status_completed_text;
                break;
            }
            case STATUS_APPROVED_STRING_ID: {
                resID = R.string.deficiencylist_status_approved_text;
                break;
            }
            case STATUS_DENIED_STRING_ID: {
                resID = R.string.deficiencylist_status_rejected_text;
                break;
            }
            case STATUS_DRAFT_STRING_ID: {
                resID = R.string.deficiencylist_status_draft_text;
                break;
            }
            default: {
                resID = R.string.deficiencylist_status_awaiting_text;
                break;
            }
        }
        return resID;
    }
}
