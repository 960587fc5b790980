/*
 * Defines the local SQLite table that holds the fields of a deficiency list, including its column
 * names, data type codes, system type codes and status codes, along with static helpers that read
 * it. The constructor registers the columns with the SQL base class, and doCreate runs the
 * matching CREATE TABLE. The static queries filter rows by list ID, system type and visibility
 * flags, and return cursors, IDs, names or loaded entity objects. getFieldListCollection builds on
 * getDeficiencyListFields to load a list's fields and the options of its list-type fields in two
 * queries. The status helpers convert between stored status codes, a fixed display index order,
 * colours and string resources.
 */
package dk.brivelia.app.desktop.database;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.database.entity.DeficiencyListField;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFieldList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Table for storing all fields for a certain project (standard system fields + additional ones)
 */
public class TB_DeficiencyListField extends SQL
{

    /**
     * Used by the CREATE statement and by every query here on this table. The Deficiency and
     * DeficiencyListFieldList tables are named by string literals in the queries below.
     */
    public static final String TABLENAME = "DeficiencyListField";

    /** ID in our local SQLITE DB. NOT SENT TO/FROM SERVER **/
    public static final String COL_ID = "_id";
    /** ID in MySQL server DB **/
    public static final String COL_SERVER_ID = "ID";

    /**
     * Server ID of the owning deficiency list. Every list-scoped query below filters on it, and
     * getDeficiencyListFields compares it with the loaded list's getID().
     */
    public static final String COL_DEFICIENCY_LIST_ID = "DeficiencyList_ID";

    public static final String COL_DEFICIENCY_LIST_MASTER_FIELD_ID = "DeficiencyListMasterField_ID";

    public static final String COL_NAME = "Name";

    /**
     * Codes stored in this column are not contiguous: 0 to 11, then 20 to 23. isFieldEnabled
     * matches the code exactly, and getFieldListCollection loads option rows only for
     * DATATYPE_LIST and DATATYPE_COLORED_LIST fields.
     */
    public static final String COL_DATATYPE = "DataType";
    public static final int DATATYPE_TEXTAREA = 0;
    public static final int DATATYPE_TEXT = 1;
    public static final int DATATYPE_INTEGER = 2;
    public static final int DATATYPE_DATE = 3;
    public static final int DATATYPE_MONEY = 4;
    public static final int DATATYPE_LIST = 5;
    public static final int DATATYPE_BOOLEAN = 6;
    public static final int DATATYPE_BARCODE = 7;
    public static final int DATATYPE_COLORED_LIST = 8;
    public static final int DATATYPE_URL_TEMPLATE = 9;
    public static final int DATATYPE_DRAWING = 10;
    public static final int DATATYPE_MESSAGE_BOARD = 11;
    public static final int DATATYPE_COLUMNNUMBER = 22;
    public static final int DATATYPE_SEQUENTAL = 20;
    public static final int DATATYPE_MANUAL = 21;
    public static final int DATATYPE_DATETIME = 23;

    /**
     * The exclusion filters below are written as "System = 0 OR SystemType NOT IN (...)", so a
     * field with System = 0 always passes them, whatever its SystemType holds.
     */
    public static final String COL_SYSTEM = "System";

    /**
     * getFieldIdBySystemType, getIDFieldId and both list-scoped getFieldName overloads match on
     * SystemType alone. Only getStatusField also requires System = 1.
     */
    public static final String COL_SYSTEM_TYPE = "SystemType";
    public static final int SYSTYPE_STATUS = 0;
    public static final int SYSTYPE_CREATEDATE = 1;
    public static final int SYSTYPE_ID = 2;
    public static final int SYSTYPE_ENTERPRISE = 3;
    public static final int SYSTYPE_ENTREPRENEUR = 4;
    public static final int SYSTYPE_LONGDESCRIPTION = 5;
    public static final int SYSTYPE_SHORTDESCRIPTION = 6;
    public static final int SYSTYPE_CAPITALISATION = 7;
    public static final int SYSTYPE_LOCATIONPICTURE = 8;
    public static final int SYSTYPE_UPDATEDATE = 9;
    public static final int SYSTYPE_LATITUDE_LONGITUDE = 10;
    public static final int SYSTYPE_RELEASED_FOR_ENTERPRISE = 11;
    public static final int SYSTYPE_INCLUDE_IN_REPORT = 12;
    public static final int SYSTYPE_STATUS_COMMENT = 13;
    public static final int SYSTYPE_MESSAGE_BOARD = 14;
    public static final int SYSTYPE_DEADLINE = 15;
    public static final int SYSTYPE_OWNER = 16;
    public static final int SYSTYPE_GROUP = 17;
    public static final int SYSTYPE_GROUP_CONTRACTOR = 18;
    public static final int SYSTYPE_TRADE = 19;
    public static final int SYSTYPE_TRADE_SUBCONTRACTOR = 20;
    public static final int SYSTYPE_CREATED_BY = 21;
    public static final int SYSTYPE_CREATED_BY_ID = 22;
    public static final int SYSTYPE_PREVIOUS_STATUS = 23;
    public static final int SYSTYPE_SYNCDATE = 24;
    
    
    
    /**
     * Read back per field ID by getFieldsSystemNames.
     */
    public static final String COL_SYSTEM_NAME = "SystemName";

    /**
     * Cursors from getDeficiencyListFields are sorted ascending on this column, so callers such as
     * getFieldListCollection receive fields in this order.
     */
    public static final String COL_SORT_NUMBER = "SortNumber";

    public static final String COL_RECEIVED = "Received";

    /**
     * Required to be 1 when a query asks for Visibility 0 (VISIBLE_FOR_FOR_FIRST_LEVEL), and read
     * through isOverview() for user profile 0 in isFieldAvailiable.
     */
    public static final String COL_OVERVIEW = "IncludeInOverview";

    /**
     * Required to be 1 when a query asks for Visibility 1 (VISIBLE_FOR_ALL). isFieldEnabled also
     * requires it for Visibility 2.
     */
    public static final String COL_DETAILS = "IncludeInDetails";

    public static final String COL_DEFAULT_VALUE = "DefaultValue";

    /**
     * For new capture lists, a non-advisor user sees only fields with this flag set. For other
     * lists it applies to user profile 2 unless Visibility is 2, where the editable flag is used
     * instead.
     */
    public static final String COL_VISIBLE_FOR_ENTREPRENEUR = "EntrepreneurVisible";

    /**
     * Chosen instead of EntrepreneurVisible when user profile 2 queries with Visibility 2, so that
     * case returns only fields the entrepreneur can edit.
     */
    public static final String COL_EDITABLE_FOR_ENTREPRENEUR = "EntrepreneurEditable";

    public static final String COL_EDITABLE_FOR_LEVEL2 = "Level2Editable";

    public static final String COL_EDITABLE_FOR_LEVEL3 = "Level3Editable";

    public static final String COL_REUSE_LAST_ENTRY = "ReuseLastEntry";

    public static final String COL_DISABLE_ADD = "DisableAdd";

    public static final String COL_MANDATORY = "Mandatory";
    
    public static final String COL_ENABLE_TIME = "EnableTime";

    /*
     * Visibility types
     */
    public static final int VISIBLE_FOR_FOR_FIRST_LEVEL = 0;
    /**
     * Callers also pass Visibility 2. getDeficiencyListFields adds no overview or details filter
     * for 2, but uses it to pick the editable column. isFieldEnabled treats 2 like 1, and
     * isFieldAvailiable treats 2 as the entrepreneur case.
     */
    public static final int VISIBLE_FOR_ALL = 1;

    /**
     * ALIAS FOR QUERIES
     **/
    private static final String TAG = "TB_DeficiencyListField";
    /**
     * Prefix used by appendAlias and getAliasPair when this table is joined under the alias
     * deflistfield.
     */
    public static final String ALIAS = "deflistfield";
    
    /**
     * Stored status codes differ from the order in which statuses are listed. statusIndexToValue
     * and statusValueToIndex convert between them, for example STATUS_DRAFT (4) sits at index 0
     * and STATUS_COMPLETED (0) at index 2.
     */
    public static final int STATUS_COMPLETED=0;
    public static final int STATUS_AWAITING=1;
    public static final int STATUS_DENIED=2;
    public static final int STATUS_APPROVED=3;


    public static final int STATUS_DRAFT = 4;
    
    
    /** Builds "alias.column AS aliascolumn" pair for queries **/
    public static String getAliasPair(String Column)
    {
        // Example: getAliasPair("Name") builds "deflistfield.Name AS deflistfieldName", which
        // selects the qualified column under a flat result name.
        return appendAlias(Column, true) + " AS " + appendAlias(Column);
    }

    /** Appends ALIAS for calling correct column names during queries **/
    public static String appendAlias(String Column)
    {
        return appendAlias(Column, false);
    }

    /**
     * Appends ALIAS for calling correct column names during queries
     *
     * @param Column: column name
     * @param PrependTableName: TRUE if need to prepend tablename to get correct column name
     */
    public static String appendAlias(String Column, boolean PrependTableName)
    {
        // Without the table prefix, alias and column are joined with no separator
        // ("deflistfieldName"), which is the result name that getAliasPair assigns with AS.
        return (PrependTableName ? (ALIAS + ".") : (ALIAS)) + Column;
    }

    public TB_DeficiencyListField()
    {
        // Gives the base class the table name and COL_SERVER_ID as its key column.
        super(TABLENAME, COL_SERVER_ID);

        /* ROW_ID, used internally */
        createColumn(COL_ID, 1, null, false, false);

        // Columns are registered in the same order as the CREATE TABLE in doCreate. A column added
        // to one of the two places must also be added to the other so that the table and the
        // registration agree.
        createColumn(COL_SERVER_ID, 1, null, true, true);
        createColumn(COL_DEFICIENCY_LIST_ID, 1, null, false, true);
        createColumn(COL_DEFICIENCY_LIST_MASTER_FIELD_ID, 1, null, false, true);
        createColumn(COL_NAME, 3, null, false, true);
        createColumn(COL_DATATYPE, 1, null, false, true);
        createColumn(COL_SYSTEM, 5, null, false, true);
        createColumn(COL_SYSTEM_TYPE, 1, null, false, true);
        createColumn(COL_SYSTEM_NAME, 3, null, false, true);
        createColumn(COL_SORT_NUMBER, 1, null, false, true);
        createColumn(COL_RECEIVED, 5, null, false, false);
        createColumn(COL_OVERVIEW, 5, null, false, true);
        createColumn(COL_DETAILS, 5, null, false, true);
        createColumn(COL_DEFAULT_VALUE, 3, null, false, true);
        createColumn(COL_VISIBLE_FOR_ENTREPRENEUR, 5, null, false, true);
        createColumn(COL_EDITABLE_FOR_ENTREPRENEUR, 5, null, false, true);
        createColumn(COL_EDITABLE_FOR_LEVEL2, 5, null, false, true);
        createColumn(COL_EDITABLE_FOR_LEVEL3, 5, null, false, true);
        createColumn(COL_REUSE_LAST_ENTRY, 5, null, false, true);
        createColumn(COL_DISABLE_ADD, 5, null, false, true);
        createColumn(COL_MANDATORY, 5, null, false, true);
        createColumn(COL_ENABLE_TIME, 5, null, false, true);
    }

    @Override
    public void doCreate(SQLiteDatabase db)
    {
        Log.i(TAG, "doCreate");
        super.doCreate(db);
        // _id is the only local key. The server ID is a plain INTEGER with no uniqueness
        // constraint, so the lookups by COL_SERVER_ID below read only the first row returned.
        String Create =
                "CREATE TABLE " + TABLENAME + "(" +

                /* ROW_ID, used internally */
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +

                /* ID */
                COL_SERVER_ID + " INTEGER," +
                /* DeficiencyList_ID INTEGER */
                COL_DEFICIENCY_LIST_ID + " INTEGER," +
                /* DeficiencyListMasterField_ID INTEGER */
                COL_DEFICIENCY_LIST_MASTER_FIELD_ID + " INTEGER," +
                /* Name TEXT */
                COL_NAME + " TEXT," +
                /* DataType INTEGER */
                COL_DATATYPE + " INTEGER," +
                /* System BOOLEAN */
                COL_SYSTEM + " BOOLEAN," +
                /* SystemType INTEGER */
                COL_SYSTEM_TYPE + " INTEGER," +
                /* SystemName TEXT */
                COL_SYSTEM_NAME + " TEXT," +
                /* SortNumber INTEGER */
                COL_SORT_NUMBER + " INTEGER," +
                /* Received BOOLEAN */
                COL_RECEIVED + " BOOLEAN," +
                /* IncludeInOverview BOOLEAN */
                COL_OVERVIEW + " BOOLEAN," +
                /* IncludeInDetails INTEGER */
                COL_DETAILS + " INTEGER," +
                /* DefaultValue TEXT */
                COL_DEFAULT_VALUE + " TEXT," +
                /* EntrepreneurVisible BOOLEAN */
                COL_VISIBLE_FOR_ENTREPRENEUR + " BOOLEAN," +
                /* EntrepreneurEditable BOOLEAN */
                COL_EDITABLE_FOR_ENTREPRENEUR + " BOOLEAN," +
                /* Level2Editable BOOLEAN */
                COL_EDITABLE_FOR_LEVEL2 + " BOOLEAN," +
                /* Level3Editable BOOLEAN */
                COL_EDITABLE_FOR_LEVEL3 + " BOOLEAN," +
                /* ReuseLastEntry BOOLEAN */
                COL_REUSE_LAST_ENTRY + " BOOLEAN," +
                /* DisableAdd BOOLEAN */
                COL_DISABLE_ADD + " BOOLEAN," +
                /* Mandatory BOOLEAN */
                COL_MANDATORY + " BOOLEAN," +
                /* EnableTime BOOLEAN */
                COL_ENABLE_TIME + " BOOLEAN" +
                ");";

        db.execSQL(Create);
    }

    @Override
    public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName)
    {
        Log.i(TAG, "doUpgrade");
        // No migration specific to this table; all upgrade work is left to the base class.
        super.doUpgrade(db, programmability, oldVersion, newVersion, tableName);
    }

    /**
     * Get cursor for all DeficiencyListFields for a certain DeficiencyList.id
     *
     * @param db
     * @param DeficiencyList_ID
     * @param ignoreSystem: TRUE if we want to leave out columns marked with SYSTEM=TRUE
     * @param Visibility: See VISIBLE_FOR_xx
     * @param ForUser: 0=To users for first level (field object workers) 1=For second level users (normal project managers) 2=External contractors
     */
    public static Cursor getDeficiencyListFields(SQLiteDatabase db, Integer DeficiencyList_ID, boolean ignoreSystem, Integer ForUser, Integer Visibility, Boolean includeIDField)
    {
        // Convenience overload that keeps the entrepreneur-related system fields by passing
        // ignoreSystemForEntrepreneur as false.
        return getDeficiencyListFields( db, DeficiencyList_ID, ignoreSystem,  false,  ForUser, Visibility, includeIDField);
    }
    
    /**
     * Builds one selection string step by step: list ID, optional system-type exclusions, a
     * visibility filter, entrepreneur filtering chosen by list kind and user, optional
     * status-field exclusion, then ORDER BY. Returns the open cursor.
     */
    public static Cursor getDeficiencyListFields(SQLiteDatabase db, Integer DeficiencyList_ID, boolean ignoreSystem, boolean ignoreSystemForEntrepreneur, Integer ForUser, Integer Visibility, Boolean includeIDField)
    {
        // The list entity supplies both the ID used in the filter and the isNewCaptureList and
        // isAdvisorUser checks that choose the entrepreneur filtering below.
        DeficiencyList rDeficiencyList = (DeficiencyList) new DeficiencyList(db).get(DeficiencyList_ID);
        
        String Where = TB_DeficiencyListField.COL_DEFICIENCY_LIST_ID + "=" + rDeficiencyList.getID();
        // ignoreSystem drops system fields of the ID, create date, update date and sync date types
        // (2, 1, 9, 24). Non-system rows are kept.
        if (ignoreSystem) Where += " AND (System = 0  OR SystemType NOT IN ( " + SYSTYPE_ID + "," + SYSTYPE_CREATEDATE + "," + SYSTYPE_UPDATEDATE +","+SYSTYPE_SYNCDATE+ " ) ) ";
        
        // Drops system fields for latitude and longitude, entrepreneur, location picture, group
        // contractor and trade subcontractor.
        if (ignoreSystemForEntrepreneur) Where += " AND (System = 0  OR SystemType NOT IN ( " + SYSTYPE_LATITUDE_LONGITUDE + "," + SYSTYPE_ENTREPRENEUR + "," + SYSTYPE_LOCATIONPICTURE +","+SYSTYPE_GROUP_CONTRACTOR+","+SYSTYPE_TRADE_SUBCONTRACTOR+ " ) ) ";
        
        // Visibility 0 requires IncludeInOverview and 1 requires IncludeInDetails. Any other
        // value, including 2, adds nothing here but still counts in the ForUser 2 branch below.
        if (Visibility != null)
        {
            switch (Visibility)
            {
                case VISIBLE_FOR_FOR_FIRST_LEVEL:
                    Where += " AND " + TB_DeficiencyListField.COL_OVERVIEW + " = 1";
                    break;
                case VISIBLE_FOR_ALL:
                    Where += " AND " + TB_DeficiencyListField.COL_DETAILS + " = 1";
                    break;
            }
        }
        // For new capture lists, ForUser is ignored and only the advisor check decides whether
        // fields are limited to those visible for the entrepreneur.
        if (rDeficiencyList.isNewCaptureList())
        {
            // only advisor users can see all for sync lists
            if (!rDeficiencyList.isAdvisorUser())
            {
                Where += " AND " + TB_DeficiencyListField.COL_VISIBLE_FOR_ENTREPRENEUR + " = 1";
            }
        }
        else
        {
            // For other lists only ForUser 2 adds a filter. Trace: ForUser 2 with Visibility null
            // sets Visibility to 2 and requires EntrepreneurEditable = 1. ForUser 2 with
            // Visibility 1 requires IncludeInDetails = 1 and EntrepreneurVisible = 1.
            if (ForUser != null && ForUser == 2)
            {
                String UsedColumn;
                if (Visibility == null) Visibility = 2;
                if (Visibility == 2)
                {
                    UsedColumn = TB_DeficiencyListField.COL_EDITABLE_FOR_ENTREPRENEUR;
                }
                else
                {
                    UsedColumn = TB_DeficiencyListField.COL_VISIBLE_FOR_ENTREPRENEUR;
                }
                Where += " AND " + UsedColumn + " = 1";
            }
        }
        // Only an explicit false acts. It removes the system status, previous status, status
        // comment, enterprise and entrepreneur fields. Null or true leaves them in.
        if (includeIDField != null && !includeIDField)
        {
            Where +=" AND (System = 0  OR SystemType NOT IN ( " + SYSTYPE_STATUS + "," + SYSTYPE_PREVIOUS_STATUS + "," + SYSTYPE_STATUS_COMMENT +","+SYSTYPE_ENTERPRISE+ ", "+SYSTYPE_ENTREPRENEUR+ " ) ) ";
        }
        // ORDER BY is appended to the selection because db.query is called with a null orderBy. It
        // must stay the last clause added.
        Where += " ORDER BY " + TB_DeficiencyListField.COL_SORT_NUMBER + " ASC";
        // The cursor is returned open, so the caller must close it, as getFieldListCollection
        // does.
        Cursor C = db.query(TB_DeficiencyListField.TABLENAME, null, Where, null, null, null, null);
        return C;
    }

    /**
     * Gets ID field value for a certain Deficiency ( from table Deficiency )
     *
     * @param db
     * @param ID
     */
    public static Integer getDeficiencyIDFieldValue(SQLiteDatabase db, int ID)
    {
       // Loads the Deficiency entity by its ID and returns its display ID.
       Deficiency Deficiency = (Deficiency) new Deficiency(db).get(ID);
       return Deficiency.getDisplayID();
    }

    /**
     * Gets values of a field for the given Deficiency IDs ( from table Deficiency )
     *
     * @param db
     * @param DeficiencyList_ID
     */
    public static SparseArray<String> getDeficiencyFieldValues(SQLiteDatabase db, int DeficiencyList_ID, String IDList, String Field)
    {
        // IDList is inserted as written into the IN clause, so it must be a comma-separated list
        // of IDs. Field must name a column of the Deficiency table. The result is keyed by
        // deficiency ID, and requested IDs with no row are simply absent.
        SparseArray<String> Values = new SparseArray<String>();
        Cursor C = null;
        try
        {
            String Where = "ID IN ( " + IDList + " )";
            C = db.query("Deficiency", new String[] { "ID", Field }, Where, null, null, null, "ID ASC");

            // Example: IDList "3,7" with two matching rows yields entries under keys 3 and 7,
            // holding each row's Field value as a string.
            while (C.moveToNext())
            {
                Integer ID = C.getInt(C.getColumnIndex("ID"));
                String Value = C.getString(C.getColumnIndex(Field));
                Values.put( ID, Value );
            }

        }
        catch (CursorIndexOutOfBoundsException e)
        {
            // Lookup failures are logged rather than thrown, and the caller receives whatever
            // entries were collected before the failure.
            Log.i(TAG, "Couldn`t find ID value");
        }
        catch (NumberFormatException e)
        {
            Log.i(TAG, "Couldn`t parse ID value");
        } finally
        {
            C.close();
        }
        return Values;
    }

    /**
     * Get highest DIsplayID in Deficiency plus one
     *
     * @param db
     * @param DeficiencyList_ID
     */
    public static Integer getMaxDeficiencyIDFieldValue(SQLiteDatabase db, int DeficiencyList_ID)
    {
        Integer Max = null;
        // An aggregate query returns one row even when the list has no deficiencies. When rows
        // exist, the highest DisplayID plus one is returned, for example 41 becomes 42.
        Cursor C = db.rawQuery("SELECT MAX( DisplayID ) AS Max FROM Deficiency WHERE DeficiencyList_ID = ?", new String[] { String.valueOf(DeficiencyList_ID) });
        if (C.moveToFirst())
        {
            Max = C.getInt(C.getColumnIndex("Max"));
            Max++;
        }
        C.close();
        return Max;
    }
    
    /**
     * Get a specific value (column) with specific id in table
     * @param db
     * @param ID
     */
    public static Integer getType(SQLiteDatabase db, Integer ID, String TheColumn)
    {
        // Defaults to 0 when no field has this server ID, so the result cannot distinguish a
        // missing row from a stored 0. TheColumn is read with getInt and should hold an integer.
        Integer Type = 0;
        Cursor C = db.query(TABLENAME, null, TB_DeficiencyListField.COL_SERVER_ID + "=" + ID, null, null, null, null);
        if (C.moveToFirst())
        {
            Type = C.getInt(C.getColumnIndex(TheColumn));
        }
        C.close();
        return Type;
    }

    /**
     * Get DeficiencyListField ID from System field of a certain type in the same DeficiencyCapture
     *
     * @param db
     * @param DeficiencyList_ID
     * @param Type: SystemType
     */
    public static Integer getFieldIdBySystemType(SQLiteDatabase db, int DeficiencyList_ID, int Type)
    {
        // The variable holds the whole SELECT, not only a WHERE clause. It matches SystemType
        // without checking the System flag.
        String Where = " SELECT " + TB_DeficiencyListField.COL_SERVER_ID + " FROM " + TB_DeficiencyListField.TABLENAME + " WHERE " + TB_DeficiencyListField.COL_DEFICIENCY_LIST_ID + " = " + DeficiencyList_ID + " AND " + TB_DeficiencyListField.COL_SYSTEM_TYPE + " = " + String.valueOf(Type);

        Integer ID = null;
        Cursor C = db.rawQuery(Where, null);
        // The result of moveToFirst is not used; the getCount check decides whether a value is
        // read. The method returns null when no field matches.
        C.moveToFirst();
        if (C.getCount() > 0)
        {
            ID = C.getInt(C.getColumnIndex(TB_DeficiencyListField.COL_SERVER_ID));
        }
        C.close();
        return ID;
    }

    /**
     * Returns Status value of a Deficiency
     *
     * @param db
     * @param DeficiencyID
     */
    public static Integer getStatusValue(SQLiteDatabase db, Integer DeficiencyID)
    {
        // Reads the status from the loaded Deficiency entity, not from this table.
        Integer StatusValue = null;

        Deficiency Deficiency = (Deficiency) new Deficiency(db).get(DeficiencyID);
        StatusValue = Deficiency.getStatus();

        return StatusValue;
    }

    /**
     * Get Name string value from DeficiencyListField table with DeficiencyListField id
     *
     * @param db
     * @param ID
     */
    public static String getFieldName(SQLiteDatabase db, Integer ID)
    {

        // Returns an empty string when no field has this server ID.
        String Where = " SELECT " + TB_DeficiencyListField.COL_NAME + " FROM " + TB_DeficiencyListField.TABLENAME + " WHERE " + TB_DeficiencyListField.COL_SERVER_ID + " = " + ID;

        String Name = "";
        Cursor C = db.rawQuery(Where, null);
        if (C.moveToFirst())
        {
            Name = C.getString(C.getColumnIndex(TB_DeficiencyListField.COL_NAME));
        }
        C.close();
        return Name;
    }

    /**
     * Get Name string value from DeficiencyListField table with a Deficiency List id and DeficiencyListField System Type value
     *
     * @param db
     * @param DeficiencyListID
     * @param FieldType
     */
    public static String getFieldName(SQLiteDatabase db, Integer DeficiencyListID, Integer FieldType)
    {
        String Name = "";
        // FieldType is compared with SystemType, so this finds the name of the list's field of
        // that system type. The method returns an empty string if none matches.
        String Where = " SELECT " + TB_DeficiencyListField.COL_NAME + " FROM " + TB_DeficiencyListField.TABLENAME + " WHERE " + TB_DeficiencyListField.COL_DEFICIENCY_LIST_ID + " = " + DeficiencyListID + " AND " + TB_DeficiencyListField.COL_SYSTEM_TYPE + " = " + FieldType;
        Cursor C = db.rawQuery(Where, null);
        if (C.moveToFirst())
        {
            Name = C.getString(C.getColumnIndex(TB_DeficiencyListField.COL_NAME));
        }
        C.close();
        return Name;
    }

    /**
     * Get Name string value from DeficiencyListField table with a Deficiency List id and DeficiencyListField System Type value
     *
     * @param db
     * @param DeficiencyListID
     * @param FieldType
     * @param DefaultValue: returned when no name is found
     */
    public static String getFieldName(SQLiteDatabase db, Integer DeficiencyListID, Integer FieldType, String DefaultValue)
    {
        String Name = TB_DeficiencyListField.getFieldName(db, DeficiencyListID, FieldType);

        // An empty name, whether because no row matched or the stored name is empty, is replaced
        // by DefaultValue.
        Name = Name.length() > 0 ? Name : DefaultValue; // application specific name

        return Name;
    }

    public static DeficiencyListField getStatusField(SQLiteDatabase db, int DeficiencyList_ID)
    {
        // Unlike getFieldIdBySystemType, this also requires System = 1, so a non-system field with
        // SystemType 0 is not taken as the status field.
        String Where = " SELECT " + TB_DeficiencyListField.COL_SERVER_ID + " FROM " + TB_DeficiencyListField.TABLENAME + " WHERE " + TB_DeficiencyListField.COL_DEFICIENCY_LIST_ID + " = " + DeficiencyList_ID + " AND " + TB_DeficiencyListField.COL_SYSTEM_TYPE + " = " + String.valueOf(TB_DeficiencyListField.SYSTYPE_STATUS) + " AND " + TB_DeficiencyListField.COL_SYSTEM + " = 1";
        // Stays -1 when the list has no status field, and -1 is what is then passed to get.
        int StatusField_ID = -1;
        Cursor C = db.rawQuery(Where, null);
        if (C.moveToFirst())
        {
            StatusField_ID = C.getInt(C.getColumnIndex(TB_DeficiencyListField.COL_SERVER_ID));
        }
        C.close();
        return (DeficiencyListField) new DeficiencyListField(db).get(StatusField_ID);
    }

    /**
     * Get server ID of the ID field ( SYSTYPE_ID ) for DeficiencyCapture list
     *
     * @param db
     * @param DeficiencyList_ID
     */
    public static Integer getIDFieldId(SQLiteDatabase db, int DeficiencyList_ID)
    {
        // Returns 0 rather than null when no ID field exists, unlike getFieldIdBySystemType for
        // the same kind of query.
        Integer ID = 0;
        Cursor C = db.query(TABLENAME, null, TB_DeficiencyListField.COL_DEFICIENCY_LIST_ID + "=" + DeficiencyList_ID + " AND " + COL_SYSTEM_TYPE + " = " + SYSTYPE_ID, null, null, null, null);
        if (C.moveToFirst())
        {
            ID = C.getInt(C.getColumnIndex(COL_SERVER_ID));
        }
        C.close();
        return ID;
    }

    /**
     * Get system name for all fields from a collection of field IDs and put it into hashmap
     * @param db
     * @param FieldIDs
     */
    public static HashMap<Integer, String> getFieldsSystemNames(SQLiteDatabase db, Collection<?> FieldIDs)
    {
        HashMap<Integer, String> result = new HashMap<>();
        // Field IDs are joined with commas into the IN clause. The resulting map goes from server
        // ID to system name, and IDs with no row are absent.
        String Query = "SELECT * FROM " + TB_DeficiencyListField.TABLENAME + " WHERE " + TB_DeficiencyListField.COL_SERVER_ID + " IN ( " + SQL.collectionToString(FieldIDs, ",") + " )";
        Cursor C = db.rawQuery(Query, null);
        while (C.moveToNext())
        {
            result.put(C.getInt(C.getColumnIndex(TB_DeficiencyListField.COL_SERVER_ID)), C.getString(C.getColumnIndex(TB_DeficiencyListField.COL_SYSTEM_NAME)));
        }
        C.close();
        return result;
    }

    /**
     * Verify if there is at least 1 field in deficiency list field of a certain type
     * @param db
     */
    public static boolean isFieldEnabled(SQLiteDatabase db, int id, int dataType, Integer Visibility, Integer userProfile){

        // id is the deficiency list ID. The loaded list decides the entrepreneur filtering as in
        // getDeficiencyListFields, but here that filtering is applied only when Visibility is not
        // null.
        DeficiencyList deficiencyList = (DeficiencyList) new DeficiencyList(db).get(id);

        // List ID and data type are bound as arguments rather than concatenated. No system-type
        // exclusions are applied in this method.
        String Where = COL_DEFICIENCY_LIST_ID+" = ? AND "+COL_DATATYPE+" = ? ";
        if(Visibility != null){
            switch (Visibility) {
                // Visibility 0 requires IncludeInOverview. Entrepreneur visibility is then
                // required for non-advisors on new capture lists, or for userProfile 2 on other
                // lists.
                case VISIBLE_FOR_FOR_FIRST_LEVEL:
                    Where += " AND " + TB_DeficiencyListField.COL_OVERVIEW + " = 1";
                    if(deficiencyList.isNewCaptureList()){
                        if(!deficiencyList.isAdvisorUser()){
                            Where += " AND " + TB_DeficiencyListField.COL_VISIBLE_FOR_ENTREPRENEUR + " = 1";
                        }
                    }else{
                        if (userProfile != null && userProfile == 2){
                            Where += " AND " + TB_DeficiencyListField.COL_VISIBLE_FOR_ENTREPRENEUR + " = 1";
                        }
                    }
                    break;
                case VISIBLE_FOR_ALL:
                // Visibility 1 and 2 both require IncludeInDetails. For userProfile 2 on other
                // lists, Visibility 2 requires EntrepreneurEditable and Visibility 1 requires
                // EntrepreneurVisible.
                case 2:
                    Where += " AND " + TB_DeficiencyListField.COL_DETAILS + " = 1";
                    if(deficiencyList.isNewCaptureList()){
                        if(!deficiencyList.isAdvisorUser()){
                            Where += " AND " + TB_DeficiencyListField.COL_VISIBLE_FOR_ENTREPRENEUR + " = 1";
                        }
                    }else{
                        if (userProfile != null && userProfile == 2){
                            Where += " AND "+ (Visibility == 2 ? COL_EDITABLE_FOR_ENTREPRENEUR : COL_VISIBLE_FOR_ENTREPRENEUR) +" = 1";
                        }
                    }
                    break;
            }
        }

        Cursor c = db.query(TABLENAME, new String[]{TB_DeficiencyListField.COL_SERVER_ID}, Where, new String[]{ String.valueOf(id), String.valueOf(dataType) }, null, null, null);
        // True when at least one field of the given data type passes the filters.
        boolean result = c.moveToFirst();
        c.close();
        return result;
    }

    /**
     * Verify if field is visible for some user profile
     * @param field
     * @param Visibility
     * @param userProfile
     */
    public static boolean isFieldAvailiable(DeficiencyListField field, Integer Visibility, Integer userProfile){
        // A null field yields false. Visibility 2 requires entrepreneur visibility. Profile 0
        // requires overview, profile 1 requires details, and profile 2 requires details plus, with
        // Visibility 2, entrepreneur-editable. Example: Visibility 2 with profile 2 requires
        // visible, details and editable together.
        boolean result = field != null;
        if(result){
            boolean isEntreprenur = Visibility == 2;
            if (isEntreprenur){
                result = result & field.isVisibleForEntrepreneur();
            }
            if (userProfile != null){
                switch (userProfile) {
                    case 0:
                        result = result & field.isOverview();
                        break;
                    case 1:
                        result = result & field.isDetails();
                        break;
                    case 2:
                        result = result & field.isDetails();
                        if (isEntreprenur){
                            result = result & field.isEditableForEntrepreneur();
                        }
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Loads the fields of a list together with the list items of its list-type fields
     * @return Pair of fields and list items grouped by field ID
     */
    public static Pair<List<DeficiencyListField>, HashMap<Integer, List<DeficiencyListFieldList>>> getFieldListCollection(SQLiteDatabase db, int id, int ForUser, Boolean includeID, Integer Visibility){

        List<DeficiencyListField> fields = new LinkedList<>();
        List<Integer> filteredField = new LinkedList<>();
        HashMap<Integer,List<DeficiencyListFieldList>> items = new HashMap<Integer, List<DeficiencyListFieldList>>();
        // Calls the full overload with ignoreSystem false and ignoreSystemForEntrepreneur true, so
        // the location, entrepreneur, group-contractor and trade-subcontractor system fields are
        // left out.
        Cursor c = TB_DeficiencyListField.getDeficiencyListFields(db, id, false, true, ForUser, Visibility, includeID);

        while (c.moveToNext()){
            DeficiencyListField newDeficiencyListField = (DeficiencyListField) new DeficiencyListField(db).fetch(c);
            fields.add(newDeficiencyListField);
            // Only list and coloured-list fields get an entry, created empty in advance so that
            // such a field without options still maps to an empty list.
            if(newDeficiencyListField.getDataType() == DATATYPE_LIST || newDeficiencyListField.getDataType() == DATATYPE_COLORED_LIST){
                filteredField.add(newDeficiencyListField.getID());
                items.put(newDeficiencyListField.getID(),new ArrayList<DeficiencyListFieldList>());
            }
        }
        c.close();

        // A single second query loads the options for all collected fields. The IN clause limits
        // rows to those fields, and each option is appended to its field's list in SortNumber
        // order.
        c = db.rawQuery("SELECT * FROM DeficiencyListFieldList WHERE DeficiencyField_ID IN ("+SQL.collectionToString(filteredField, ",") + " ) ORDER BY SortNumber ASC", null);
        while (c.moveToNext()){
            DeficiencyListFieldList newDeficiencyListFieldList = (DeficiencyListFieldList) new DeficiencyListFieldList(db).fetch(c);
            items.get(newDeficiencyListFieldList.getDeficiencyFieldID()).add(newDeficiencyListFieldList);
        }
        c.close();

        return new Pair<>(fields, items);
    }
    /**
     * Maps a stored status code to its marker colour, and returns -1 for any code not handled.
     */
    public static int getStatusColor(Context ctx, int status){
        switch (status){
            case STATUS_COMPLETED:
                return ctx.getResources().getColor(R.color.deficiency_marker_completed_color);
            case STATUS_AWAITING:
                return ctx.getResources().getColor(R.color.deficiency_marker_awaiting_color);
            case STATUS_DENIED:
                return ctx.getResources().getColor(R.color.deficiency_marker_rejected_color);
            case STATUS_APPROVED:
                return ctx.getResources().getColor(R.color.deficiency_marker_approved_color);
            case STATUS_DRAFT:
                return ctx.getResources().getColor(R.color.deficiency_marker_draft_color);
        }
        return -1;
    }
    /**
     * Draft and awaiting are always offered, completed and denied only when the current status is
     * not draft, and approved always comes last. Example: status 4 gives [4, 1, 3], while status 1
     * gives [4, 1, 0, 2, 3].
     */
    public static List<Integer> getStatusList(int status){
        List<Integer> result = new LinkedList<>();
        result.add(STATUS_DRAFT);
        result.add(STATUS_AWAITING);
        if(status != STATUS_DRAFT){
            result.add(STATUS_COMPLETED);
            result.add(STATUS_DENIED);
        }
        result.add(STATUS_APPROVED);
        return result;
    }

    /**
     * Resource IDs in index order (draft, awaiting, completed, rejected, approved), matching the
     * positions used by statusIndexToValue.
     */
    public static List<Integer> getStatusTextList(){
        List<Integer> result = new LinkedList<>();
        result.add(R.string.deficiencylist_status_draft_text);
        result.add(R.string.deficiencylist_status_awaiting_text);
        result.add(R.string.deficiencylist_status_completed_text);
        result.add(R.string.deficiencylist_status_rejected_text);
        result.add(R.string.deficiencylist_status_approved_text);
        return result;
    }

    /**
     * Same order as the resource ID list above, resolved to strings.
     */
    public static List<String> getStatusTextList(Resources res){
        List<String> result = new LinkedList<>();
        result.add(res.getString(R.string.deficiencylist_status_draft_text));
        result.add(res.getString(R.string.deficiencylist_status_awaiting_text));
        result.add(res.getString(R.string.deficiencylist_status_completed_text));
        result.add(res.getString(R.string.deficiencylist_status_rejected_text));
        result.add(res.getString(R.string.deficiencylist_status_approved_text));
        return result;
    }
    /**
     * access maps a status code (key) to an output position (value). The array is sized by entry
     * count, so positions must be distinct and within 0 to size minus 1. A larger value throws
     * ArrayIndexOutOfBoundsException, and an unfilled position stays null. Example: {0 to 1, 4 to
     * 0} yields [draft text, completed text].
     */
    public static List<String> getStatusTextList(Resources res, SparseIntArray access){
        String[] result = new String[access.size()];

        for(int i=0, c = access.size(); i<c; i++){
            Integer k = access.keyAt(i), v = access.valueAt(i);

            switch ( k ){
                case STATUS_COMPLETED:
                    result[v]=res.getString(R.string.deficiencylist_status_completed_text);
                    break;
                case STATUS_AWAITING:
                    result[v]=res.getString(R.string.deficiencylist_status_awaiting_text);
                    break;
                case STATUS_DENIED:
                    result[v]=res.getString(R.string.deficiencylist_status_rejected_text);
                    break;
                case STATUS_APPROVED:
                    result[v]=res.getString(R.string.deficiencylist_status_approved_text);
                    break;
                case STATUS_DRAFT:
                    result[v]=res.getString(R.string.deficiencylist_status_draft_text);
                    break;
            }
        }
        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
        // remove entries.
        return Arrays.asList(result);
    }

    /**
     * Each stored code maps to its index: draft 4 to 0, awaiting 1 to 1, completed 0 to 2, denied
     * 2 to 3, approved 3 to 4. This gives the same result as statusValueToIndex.
     */
    public static HashMap<Integer, Integer> getStatusHash(){
        HashMap<Integer, Integer> result = new HashMap<Integer, Integer>();
        result.put(STATUS_DRAFT, STATUS_COMPLETED);
        result.put(STATUS_AWAITING, STATUS_AWAITING);
        result.put(STATUS_COMPLETED, STATUS_DENIED);
        result.put(STATUS_DENIED, STATUS_APPROVED);
        result.put(STATUS_APPROVED, STATUS_DRAFT);
        return result;
    }

    /**
     * Returns the string resource ID for a status code, or -1 for any code not handled.
     */
    public static int getStatusText(Context ctx, int status){
        switch (status){
            case STATUS_COMPLETED:
                return R.string.deficiencylist_status_completed_text;
            case STATUS_AWAITING:
                return R.string.deficiencylist_status_awaiting_text;
            case STATUS_DENIED:
                return R.string.deficiencylist_status_rejected_text;
            case STATUS_APPROVED:
                return R.string.deficiencylist_status_approved_text;
            case STATUS_DRAFT:
                return R.string.deficiencylist_status_draft_text;
        }
        return -1;
    }
    /**
     * True for the group and group contractor system types (17 and 18).
     */
    public static boolean isGroupRelatedField(int type){
        return type == SYSTYPE_GROUP || type == SYSTYPE_GROUP_CONTRACTOR;
    }

    /**
     * True for the trade and trade subcontractor system types (19 and 20).
     */
    public static boolean isTradeRelated(int type){
        return type == SYSTYPE_TRADE || type == SYSTYPE_TRADE_SUBCONTRACTOR;
    }


    /**
     * Status transition : index to value
     * @param val
     */
    public static int statusIndexToValue(int val)
    {
        // Converts an index in the display order to a stored status code, for example 2 becomes
        // STATUS_COMPLETED (0). Indices outside 0 to 4 are returned unchanged.
        switch (val){
            case 0: val = STATUS_DRAFT; break;
            case 1: val = STATUS_AWAITING; break;
            case 2: val = STATUS_COMPLETED; break;
            case 3: val = STATUS_DENIED; break;
            case 4: val = STATUS_APPROVED; break;
        }
        return val;
    }

    /**
     * Status transition : value to index
     * @param val
     */
    public static int statusValueToIndex(int val)
    {
        // Inverse of statusIndexToValue, for example STATUS_DRAFT (4) becomes 0. Unknown codes are
        // returned unchanged, so a round trip through both methods gives back the original value.
        switch (val){
            case STATUS_DRAFT: val = 0; break;
            case STATUS_COMPLETED: val = 2; break;
            case STATUS_AWAITING: val = 1; break;
            case STATUS_DENIED: val = 3; break;
            case STATUS_APPROVED: val = 4; break;
        }
        return val;
    }

}
