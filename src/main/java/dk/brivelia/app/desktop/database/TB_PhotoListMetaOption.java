/*
 * Stores and reads the selectable options of photo list meta fields in a local SQLite table. Each
 * option points to its field through PhotoListMetaField_ID, which matches the field's server ID
 * column. The option's Synchronized flag holds one of the SYNCHRONIZATION_ values. Several queries
 * join with TB_PhotoListMetaField's table, and getMetaOptions turns the joined rows into
 * PhotoListLocationAdapter entries. Methods that return a Cursor leave closing it to the caller.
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

public class TB_PhotoListMetaOption extends SQL {

  private static final String TAG = "TB_PhotoList";

  public static final String TABLENAME = "PhotoListMetaOption";

  public static final String COL_ID = "_id";
  public static final String COL_SERVER_ID = "ID";
  public static final String COL_PHOTOLIST_META_FIELD_ID = "PhotoListMetaField_ID";
  public static final String COL_UUIDSTORAGE_ID = "UUIDStorage_ID";
  public static final String COL_VALUE = "Value";
  public static final String COL_ORDER_NUMBER = "OrderNumber";
  public static final String COL_SYNCHRONIZED = "Synchronized";

  public static final int SYNCHRONIZATION_NOT_DONE = 0;
  public static final int SYNCHRONIZATION_DONE = 1;

  public TB_PhotoListMetaOption() {
    // As in the field table, the server ID column is the key used for lookups.
    super(TABLENAME, COL_SERVER_ID);
    createColumn(COL_ID, 1, null, false, false);
    createColumn(COL_SERVER_ID, 1, null, true, true);
    createColumn(COL_PHOTOLIST_META_FIELD_ID, 1, null, false, true);
    createColumn(COL_UUIDSTORAGE_ID, 1, null, false, true);
    createColumn(COL_VALUE, 3, null, false, true);
    createColumn(COL_ORDER_NUMBER, 1, null, false, true);
    // Synchronized is the only column registered with a default value, 0, which equals
    // SYNCHRONIZATION_NOT_DONE. The CREATE TABLE in doCreate declares no default, so insert always
    // sets it.
    createColumn(COL_SYNCHRONIZED, 5, 0, false, false);
  }

  @Override
  public void doCreate(SQLiteDatabase db) {
    Log.i(TAG, "doCreate");
    super.doCreate(db);

    //Create the table.
    db.execSQL("CREATE TABLE PhotoListMetaOption(_id INTEGER PRIMARY KEY AUTOINCREMENT,ID INTEGER,PhotoListMetaField_ID INTEGER,UUIDStorage_ID INTEGER,Value VARCHAR(100),OrderNumber INTEGER,Synchronized INTEGER);");
  }

  @Override
  public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName) {
    Log.i(TAG, "doUpgrade");
    super.doUpgrade(db, programmability, oldVersion, newVersion, tableName);
  }

  /**
   * synchronizationStatus is expected to be one of the
   * SYNCHRONIZATION_ constants. Returns the new row ID, or -1 after a logged failure.
   */
  public static long insert(SQLiteDatabase db, int metaOptionID, int metaFieldID, int uuidStorageID, String value, int orderNumber, int synchronizationStatus) {
    long rowID = -1;

    ContentValues cv = new ContentValues();
    cv.put(COL_SERVER_ID, metaOptionID);
    cv.put(COL_PHOTOLIST_META_FIELD_ID, metaFieldID);
    cv.put(COL_UUIDSTORAGE_ID, uuidStorageID);
    cv.put(COL_VALUE, value);
    cv.put(COL_ORDER_NUMBER, orderNumber);
    cv.put(COL_SYNCHRONIZED, synchronizationStatus);

    try {
      rowID = db.insertOrThrow(TABLENAME, null, cv);
    } catch (SQLException e) {
      e.printStackTrace();
      Log.v(TAG, e.getMessage());
    }

    return rowID;
  }

  /**
   * The list is built in a fixed order. First comes an optional entry for options awaiting
   * synchronization, with numbers -3. Next comes an entry for all registrations, with numbers -1.
   * Then there is one entry per joined field/option row. Real options therefore start at index 1,
   * or at index 2 when includeNotSynchronized is true.
   */
  public static ArrayList<PhotoListLocationAdapter> getMetaOptions(Context context, SQLiteDatabase db, String photoListMetaFieldID, boolean includeNotSynchronized) {

    // photoListMetaFieldID is pasted into the SQL, so it must be a numeric literal.
    String query = "SELECT * FROM PhotoListMetaField INNER JOIN PhotoListMetaOption ON PhotoListMetaField.ID = PhotoListMetaOption.PhotoListMetaField_ID WHERE PhotoListMetaField.ID = " + photoListMetaFieldID;

    Cursor cursor = db.rawQuery(query, null);

    ArrayList<PhotoListLocationAdapter> adapterList = new ArrayList<PhotoListLocationAdapter>();
    if (includeNotSynchronized) {
      String notSynchronizedString = context.getResources().getString(R.string.sync_awaits_synchronization_br);
      adapterList.add(new PhotoListLocationAdapter(-3, -3, -3, -3, -3, -3, null, null, notSynchronizedString));
    }
    // Add the "all registrations" entry.
    String allRegistrationsString = context.getResources().getString(R.string.photo_reg_all_registrations);
    adapterList.add(new PhotoListLocationAdapter(-1, -1, -1, -1, -1, -1, null, null, allRegistrationsString));
    while (cursor.moveToNext()) {
      adapterList.add(new PhotoListLocationAdapter(cursor));
    }
    cursor.close();

    return adapterList;
  }

  /**
   * Returns a pair. The first value is the highest OrderNumber among the field's options plus one;
   * for example, a highest order number of 4 gives 5. The second value is the smallest option
   * server ID. When the field has no options, both aggregates are NULL in SQL.
   */
  public static Pair<Integer, Integer> getMaxOrderNumber(SQLiteDatabase db, String PhotoListMetaFieldID) {

    String sql = "SELECT MIN( " + TABLENAME + "." + COL_SERVER_ID + ") AS 'MIN_META_OPTION_ID' , MAX( " + TABLENAME + "." + COL_ORDER_NUMBER + ") AS 'MAX_ORDER_NUMBER' FROM " + TABLENAME + " WHERE " + COL_PHOTOLIST_META_FIELD_ID + " = " + PhotoListMetaFieldID;

    Cursor c = db.rawQuery(sql, null);
    c.moveToFirst();
    Pair<Integer, Integer> pair = new Pair<Integer, Integer>(c.getInt(c.getColumnIndex("MAX_ORDER_NUMBER")) + 1, c.getInt(c.getColumnIndex("MIN_META_OPTION_ID")));
    c.close();
    return pair;
  }

  /**
   * Returns "" when no option matches or the query throws. A matching option with a NULL Value can
   * still yield null.
   */
  public static String getOptionValue(SQLiteDatabase db, String photoListMetaOptionID) {
    String value = "";
    try {
      String sql = "SELECT " + COL_VALUE + " FROM " + TABLENAME + " WHERE " + COL_SERVER_ID + " = " + photoListMetaOptionID;
      Cursor c = db.rawQuery(sql, null);
      if (c.moveToFirst()) {
        value = c.getString(c.getColumnIndex(COL_VALUE));
      }
      c.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }

  /**
   * The field ID is bound as a parameter. Rows are sorted by OrderNumber, lowest first.
   */
  public static Cursor getMetaFieldMetaOptions(SQLiteDatabase db, String metaFieldIDString) {

    String sql = "SELECT " + TABLENAME + "." + COL_SERVER_ID + "," + TABLENAME + "." + COL_VALUE + "," + TABLENAME + "." + COL_ORDER_NUMBER + " FROM " + TABLENAME + " WHERE " + TABLENAME + "." + COL_PHOTOLIST_META_FIELD_ID + "= ? ORDER BY " + TABLENAME + "." + COL_ORDER_NUMBER + " ASC;";

    Cursor c = db.rawQuery(sql, new String[]{metaFieldIDString});
    return c;
  }

  /**
   * Joins each option to its field so that the field's PhotoList_ID can be filtered on and
   * returned along with all option columns. With filterbySynchronized, only options whose
   * Synchronized is not 1 remain; a NULL Synchronized does not satisfy "<>" in SQL.
   */
  public static Cursor getPhotoListMetaOptions(SQLiteDatabase database, int photoListId, boolean filterbySynchronized) {

    StringBuilder sql = new StringBuilder();

    sql.append("SELECT ");
    sql.append(TB_PhotoListMetaField.TABLENAME + "." + TB_PhotoListMetaField.COL_PHOTOLIST_ID + ", ");
    sql.append(TABLENAME + ".*");
    sql.append(" FROM ");
    sql.append(TABLENAME);
    sql.append(" INNER JOIN ");
    sql.append(TB_PhotoListMetaField.TABLENAME);
    sql.append(" ON ");
    sql.append(TB_PhotoListMetaOption.TABLENAME + "." + TB_PhotoListMetaOption.COL_PHOTOLIST_META_FIELD_ID);
    sql.append(" = ");
    sql.append(TB_PhotoListMetaField.TABLENAME + "." + TB_PhotoListMetaField.COL_SERVER_ID);
    sql.append(" WHERE ").append(TB_PhotoListMetaField.TABLENAME + "." + TB_PhotoListMetaField.COL_PHOTOLIST_ID).append(" = ").append(photoListId);
    if (filterbySynchronized) {
      sql.append(" AND ");
      sql.append(TB_PhotoListMetaOption.TABLENAME + "." + TB_PhotoListMetaOption.COL_SYNCHRONIZED);
      sql.append(" <> ").append(TB_PhotoListMetaOption.SYNCHRONIZATION_DONE);
    }
    // Every returned row has the same PhotoList_ID, so this ordering leaves the order of rows
    // within the list up to SQLite.
    sql.append(" ORDER BY ").append(TB_PhotoListMetaField.TABLENAME + "." + TB_PhotoListMetaField.COL_PHOTOLIST_ID).append(" ASC");
    return database.rawQuery(sql.toString(), null);
  }
}
