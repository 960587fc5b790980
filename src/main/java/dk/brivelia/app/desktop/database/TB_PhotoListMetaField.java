/*
 * Stores and reads the meta fields of photo lists in a local SQLite table keyed by a server ID.
 * The constructor registers the columns with the SQL base class, and doCreate issues the matching
 * CREATE TABLE. insert writes one row from the values it is given. The query helpers return either
 * raw Cursors, which the caller must close, or lists of PhotoListLocationAdapter built from a
 * Cursor; those builders close the Cursor they are given. getRegistrationFields also calls
 * getFieldName here and TB_PhotoListMetaOption.getOptionValue for each row.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import dk.brivelia.app.desktop.R;
import dk.brivelia.general.view.PhotoListLocationAdapter;

import java.util.ArrayList;

/**
 * Each table row is one field of a photo list. SystemType holds one of the SYSTYPE_ values and
 * DataType one of the DATATYPE_ values.
 */
public class TB_PhotoListMetaField extends SQL {

  private static final String TAG = "TB_PhotoListMetaField";

  public static final String TABLENAME = "PhotoListMetaField";

  public static final String COL_ID = "_id";
  public static final String COL_SERVER_ID = "ID";
  public static final String COL_PHOTOLIST_ID = "PhotoList_ID";
  public static final String COL_NAME = "Name";
  public static final String COL_DATATYPE = "DataType";
  public static final String COL_ACTIVE = "Active";
  public static final String COL_ORDER_NUMBER = "OrderNumber";
  public static final String COL_SYSTEMTYPE = "SystemType";
  public static final String COL_IS_LOCATION = "IsLocation";
  public static final String COL_INCLUDED_IN_MOBILE = "IncludedInMobile";
  public static final String COL_INCLUDED_IN_MOBILE_DETAILS = "IncludedInMobileDetails";

  public static final int SYSTYPE_NONE = 0;

  public static final int SYSTYPE_ID = 1;
  public static final int SYSTYPE_CREATEDATE = 2;
  public static final int SYSTYPE_UPDATEDATE = 3;
  public static final int SYSTYPE_AUTHOR = 4;

  public static final int SYSTYPE_LATITUDE = 5;
  public static final int SYSTYPE_LONGITUDE = 6;
  public static final int SYSTYPE_COMPASS = 7;
  public static final int SYSTYPE_DESCRIPTION = 8;

  public static final int SYSTYPE_LATITUDE_LONGITUDE = 9;

  public static final int DATATYPE_TEXTAREA = 0;
  public static final int DATATYPE_TEXT = 1;
  public static final int DATATYPE_INTEGER = 2;
  public static final int DATATYPE_DATE = 3;
  public static final int DATATYPE_MONEY = 4;
  public static final int DATATYPE_LIST = 5;
  public static final int DATATYPE_FLOAT = 7;
  public static final int DATATYPE_DATETIME = 8;

  public TB_PhotoListMetaField() {
    // COL_SERVER_ID is handed to the base class, and every lookup by ID below matches on this
    // column, not on the local _id.
    super(TABLENAME, COL_SERVER_ID);
    // These registrations must stay in step with the column list of the CREATE TABLE statement in
    // doCreate.
    createColumn(COL_ID, 1, null, false, false);
    createColumn(COL_SERVER_ID, 1, null, true, true);
    createColumn(COL_PHOTOLIST_ID, 1, null, false, true);
    createColumn(COL_NAME, 3, null, false, true);
    createColumn(COL_DATATYPE, 1, null, false, true);
    createColumn(COL_ACTIVE, 5, null, false, true);
    createColumn(COL_ORDER_NUMBER, 1, null, false, true);
    createColumn(COL_SYSTEMTYPE, 1, null, false, true);
    createColumn(COL_IS_LOCATION, 5, null, false, true);
    createColumn(COL_INCLUDED_IN_MOBILE, 5, null, false, true);
    createColumn(COL_INCLUDED_IN_MOBILE_DETAILS, 5, null, false, true);
  }

  @Override
  public void doCreate(SQLiteDatabase db) {
    Log.i(TAG, "doCreate");
    // The base class runs first, then the table is created.
    super.doCreate(db);

    //Create the table.
    db.execSQL("CREATE TABLE PhotoListMetaField(_id INTEGER PRIMARY KEY AUTOINCREMENT,ID INTEGER,PhotoList_ID INTEGER,Name VARCHAR(255),DataType INTEGER,Active BOOLEAN,OrderNumber INTEGER,SystemType INTEGER,IsLocation BOOLEAN,IncludedInMobile BOOLEAN,IncludedInMobileDetails BOOLEAN);");
  }

  @Override
  public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName) {
    Log.i(TAG, "doUpgrade");
    // Only logs and delegates, so this class adds no upgrade steps of its own.
    super.doUpgrade(db, programmability, oldVersion, newVersion, tableName);
  }

  /**
   * Returns the new local row ID, or -1 if insertOrThrow failed and the error was logged.
   */
  public static long insert(SQLiteDatabase db, int id, int photolistID, String name, int dataType, boolean active, int orderNumber, int systemType, boolean isLocation, boolean includedInMobile, boolean includedInMobileDetails) {
    long rowID = -1;

    ContentValues cv = new ContentValues();
    cv.put(COL_SERVER_ID, id);
    cv.put(COL_PHOTOLIST_ID, photolistID);
    cv.put(COL_NAME, name);
    cv.put(COL_DATATYPE, dataType);
    // Android's ContentValues stores booleans as 1 or 0, which matches the "= 1" tests in the
    // queries below.
    cv.put(COL_ACTIVE, active);
    cv.put(COL_ORDER_NUMBER, orderNumber);
    cv.put(COL_SYSTEMTYPE, systemType);
    cv.put(COL_IS_LOCATION, isLocation);
    cv.put(COL_INCLUDED_IN_MOBILE, includedInMobile);
    cv.put(COL_INCLUDED_IN_MOBILE_DETAILS, includedInMobileDetails);

    try {
      rowID = db.insertOrThrow(TABLENAME, null, cv);
    } catch (SQLException e) {
      e.printStackTrace();
      Log.v(TAG, e.getMessage());
    }

    return rowID;
  }

  /**
   * Returns at most one location field, since the limit is "1". With a negative activeOrderNumber
   * it returns the field with the lowest order number. Otherwise it returns the next field after
   * that order number. For example, with order numbers 2, 4 and 6 and an activeOrderNumber of 3,
   * the row with 4 is returned.
   */
  public static Cursor getLocationMetaFields(SQLiteDatabase db, String photoListID, int activeOrderNumber) {
    String where;
    String[] whereArags;
    if (activeOrderNumber < 0) {
      where = COL_IS_LOCATION + " = 1 AND " + COL_PHOTOLIST_ID + "=?";

      whereArags = new String[]{photoListID};
    } else {
      where = COL_IS_LOCATION + " = 1 AND " + COL_PHOTOLIST_ID + "=? AND " + COL_ORDER_NUMBER + ">?";

      whereArags = new String[]{photoListID, String.valueOf(activeOrderNumber)};
    }
    return db.query(TABLENAME, new String[]{COL_ID, COL_SERVER_ID, COL_PHOTOLIST_ID, COL_ORDER_NUMBER, COL_NAME}, where, whereArags, null, null, COL_ORDER_NUMBER + " ASC", "1");
  }

  /**
   * The cursor must supply PhotoListMetaField_ID, PhotoListMetaOption_ID, Value, DataType and
   * SystemType. The method consumes it from its current position and closes it, so the caller must
   * not use it afterwards. It returns one entry per row, in cursor order.
   */
  public static ArrayList<PhotoListLocationAdapter> getRegistrationFields(Context context, SQLiteDatabase db, Cursor photoListRegistrationCursor) {
    ArrayList<PhotoListLocationAdapter> adapter = new ArrayList<PhotoListLocationAdapter>();

    int columnPhotoListMetaOptionServerID = photoListRegistrationCursor.getColumnIndex("PhotoListMetaOption_ID");
    int columnPhotoListMetaFieldDataType = photoListRegistrationCursor.getColumnIndex(TB_PhotoListMetaField.COL_DATATYPE);
    int columnPhotoListMetaFieldSystemType = photoListRegistrationCursor.getColumnIndex(TB_PhotoListMetaField.COL_SYSTEMTYPE);

    while (photoListRegistrationCursor.moveToNext()) {
      int metaFieldID = photoListRegistrationCursor.getInt(photoListRegistrationCursor.getColumnIndex("PhotoListMetaField_ID"));
      // The name is looked up by the field's server ID, so it is null when no field row matches.
      String metaFieldName = getFieldName(db, String.valueOf(metaFieldID));
      int metaFieldSystemType = photoListRegistrationCursor.getInt(columnPhotoListMetaFieldSystemType);

      PhotoListLocationAdapter registrationAdapter = null;

      // Check if the value is description or meta option value.

      if (photoListRegistrationCursor.isNull(columnPhotoListMetaOptionServerID)) {
        String value = photoListRegistrationCursor.getString(photoListRegistrationCursor.getColumnIndex("Value"));
        int dataType = photoListRegistrationCursor.getInt(columnPhotoListMetaFieldDataType);

        // Strip the time part from date values.
        if (value != null && value.contains(" ") && dataType == DATATYPE_DATE) {
          // Only the text before the first space is kept. For example, "a b" becomes "a".
          value = value.split(" ")[0];
        }
        registrationAdapter = new PhotoListLocationAdapter(metaFieldID, metaFieldName, value, null);
      } else {
        String metaOptionValue = TB_PhotoListMetaOption.getOptionValue(db, String.valueOf(photoListRegistrationCursor.getInt(columnPhotoListMetaOptionServerID)));

        registrationAdapter = new PhotoListLocationAdapter(metaFieldID, metaFieldName, null, metaOptionValue);
      }
      registrationAdapter.setMetaFieldSystemType(metaFieldSystemType);
      adapter.add(registrationAdapter);
    }
    photoListRegistrationCursor.close();
    return adapter;
  }

  /**
   * The cursor must carry every column of this table. It is read to the end and closed. The
   * returned list starts with one extra entry: every number in it is -1 and its name is the
   * attachments label.
   */
  public static ArrayList<PhotoListLocationAdapter> getNewRegistrationFields(Context context, SQLiteDatabase db, Cursor photoListMetaFieldCursor) {
    ArrayList<PhotoListLocationAdapter> adapter = new ArrayList<PhotoListLocationAdapter>();
    while (photoListMetaFieldCursor.moveToNext()) {
      int photoListMetaFieldLocalID = photoListMetaFieldCursor.getInt(photoListMetaFieldCursor.getColumnIndex(TB_PhotoListMetaField.COL_ID));
      int photoListMetaFieldServerID = photoListMetaFieldCursor.getInt(photoListMetaFieldCursor.getColumnIndex(TB_PhotoListMetaField.COL_SERVER_ID));
      int photoListID = photoListMetaFieldCursor.getInt(photoListMetaFieldCursor.getColumnIndex(TB_PhotoListMetaField.COL_PHOTOLIST_ID));
      int photoListMetaFieldType = photoListMetaFieldCursor.getInt(photoListMetaFieldCursor.getColumnIndex(TB_PhotoListMetaField.COL_DATATYPE));
      int photoListMetaFieldActive = photoListMetaFieldCursor.getInt(photoListMetaFieldCursor.getColumnIndex(TB_PhotoListMetaField.COL_ACTIVE));
      int photoListMetaFieldOrderNumber = photoListMetaFieldCursor.getInt(photoListMetaFieldCursor.getColumnIndex(TB_PhotoListMetaField.COL_ORDER_NUMBER));
      int photoListMetaFieldSystemType = photoListMetaFieldCursor.getInt(photoListMetaFieldCursor.getColumnIndex(TB_PhotoListMetaField.COL_SYSTEMTYPE));
      int isLocation = photoListMetaFieldCursor.getInt(photoListMetaFieldCursor.getColumnIndex(TB_PhotoListMetaField.COL_IS_LOCATION));
      int includedInMobile = photoListMetaFieldCursor.getInt(photoListMetaFieldCursor.getColumnIndex(TB_PhotoListMetaField.COL_INCLUDED_IN_MOBILE));
      String photoListMetaFieldName = photoListMetaFieldCursor.getString(photoListMetaFieldCursor.getColumnIndex(TB_PhotoListMetaField.COL_NAME));

      PhotoListLocationAdapter myAdapter = new PhotoListLocationAdapter(photoListMetaFieldLocalID, photoListMetaFieldServerID, photoListID, photoListMetaFieldType, photoListMetaFieldActive, photoListMetaFieldOrderNumber, photoListMetaFieldSystemType, isLocation, includedInMobile, photoListMetaFieldName);

      adapter.add(myAdapter);
    }
    photoListMetaFieldCursor.close();
    // The extra entry is inserted at index 0 after the loop. Field entries therefore start at
    // index 1.
    adapter.add(0, new PhotoListLocationAdapter(-1, -1, -1, -1, -1, -1, -1, -1, -1, context.getResources().getString(R.string.photo_reg_attachments)));
    return adapter;
  }

  public static Cursor getMetaFields(SQLiteDatabase db, String photoListID) {
    // photoListID is pasted into the SQL text, so it must be a valid SQL literal such as a numeric
    // ID. Only fields that are active and flagged IncludedInMobileDetails are returned.
    String sql = "SELECT * FROM " + TABLENAME + " WHERE " + TABLENAME + "." + COL_PHOTOLIST_ID + " = " + photoListID + " AND " + COL_ACTIVE + " = 1 AND " + COL_INCLUDED_IN_MOBILE_DETAILS + " = 1";
    Cursor c = db.rawQuery(sql, null);

    return c;
  }

  /**
   * Returns the active fields of the photo list whose system type is SYSTYPE_NONE (0) or
   * SYSTYPE_DESCRIPTION (8). photoListID is pasted into the SQL as in getMetaFields.
   */
  public static Cursor getNewRegistrationFormFields(SQLiteDatabase db, String photoListID) {

    StringBuilder sql = new StringBuilder();
    sql.append("SELECT * FROM ").append(TABLENAME);
    sql.append(" WHERE ").append(TABLENAME).append(".").append(COL_PHOTOLIST_ID).append(" = ").append(photoListID);
    sql.append(" AND ").append(TABLENAME).append(".").append(COL_ACTIVE).append(" = 1");
    sql.append(" AND ").append(TABLENAME).append(".").append(COL_SYSTEMTYPE).append(" IN ( ");
    sql.append(String.valueOf(SYSTYPE_NONE));
    sql.append(",").append(String.valueOf(SYSTYPE_DESCRIPTION));
    sql.append(" )");

    String sqlString = sql.toString();
    Cursor c = db.rawQuery(sqlString, null);


    return c;
  }

  /**
   * Matches on the server ID column and returns null when there is no match.
   */
  public static String getFieldName(SQLiteDatabase db, String photoListMetaFieldID) {
    String sql = "SELECT " + TABLENAME + "." + COL_NAME + " FROM " + TABLENAME + " WHERE " + TABLENAME + "." + COL_SERVER_ID + " = " + photoListMetaFieldID;
    Cursor c = db.rawQuery(sql, null);
    String value = null;
    if (c.moveToFirst()) {
      value = c.getString(c.getColumnIndex(COL_NAME));
    }
    c.close();
    return value;
  }

  /**
   * Returns the server ID of a field with the given system type in the photo list, or null when
   * there is none. There is no ORDER BY, so if several rows match, SQLite decides which one comes
   * first.
   */
  public static Integer getMetaFieldIdBySystemType(SQLiteDatabase db, int photoListId, int systemType) {
    StringBuilder sql = new StringBuilder();
    sql.append(" SELECT ").append(COL_SERVER_ID).append(" FROM ").append(TABLENAME);
    sql.append(" WHERE ").append(COL_PHOTOLIST_ID).append(" = ").append(photoListId);
    sql.append(" AND ").append(COL_SYSTEMTYPE).append(" = ").append(String.valueOf(systemType));
    String sqlString = sql.toString();

    Cursor c = db.rawQuery(sqlString, null);
    c.moveToFirst();

    Integer value = null;
    int count = c.getCount();

    if (count == 0) {
      c.close();
      return null;
    }

    value = c.getInt(c.getColumnIndex(COL_SERVER_ID));
    c.close();
    return value;
  }

  /**
   * With filterBySystemType set, fields with system type 1, 2, 3, 4, 5, 6 or 9 are left out, so
   * types 0, 7 and 8 remain.
   */
  public static Cursor getPhotoListMetaFields(SQLiteDatabase database, int photoListId, boolean filterBySystemType) {

    String where = COL_PHOTOLIST_ID + "=" + photoListId;

    StringBuilder builder = new StringBuilder(where);

    if (filterBySystemType) {
      builder.append(" AND ").append(COL_SYSTEMTYPE).append(" NOT IN ( ");
      builder.append(SYSTYPE_ID).append(",");
      builder.append(SYSTYPE_CREATEDATE).append(",");
      builder.append(SYSTYPE_UPDATEDATE).append(",");
      builder.append(SYSTYPE_LATITUDE).append(",");
      builder.append(SYSTYPE_LONGITUDE).append(",");
      builder.append(SYSTYPE_LATITUDE_LONGITUDE).append(",");
      builder.append(SYSTYPE_AUTHOR).append(" ) ");
    }

    // Add ordering.
    builder.append(" ORDER BY ").append(COL_ORDER_NUMBER).append(" ASC");

    return database.query(TABLENAME, null, builder.toString(), null, null, null, null);
  }

  /**
   * Returns (system type, data type) for the field with this server ID. When no row matches it
   * returns (0, 0), which equals SYSTYPE_NONE and DATATYPE_TEXTAREA.
   */
  public static Pair<Integer, Integer> getSystemAndDataTypes(SQLiteDatabase db, int photoListMetaFieldId) {
    Pair<Integer, Integer> pair = new Pair<Integer, Integer>(0, 0);
    Cursor c = db.query(TABLENAME, new String[]{COL_SYSTEMTYPE, COL_DATATYPE}, COL_SERVER_ID + "=" + String.valueOf(photoListMetaFieldId), null, null, null, null);
    if (c.moveToFirst()) {
      pair = new Pair<Integer, Integer>(c.getInt(c.getColumnIndex(COL_SYSTEMTYPE)), c.getInt(c.getColumnIndex(COL_DATATYPE)));

    }
    c.close();
    return pair;
  }
}
