/*
 * Keeps the local PhotoList table and keeps each photo list's picture directory, handled through
 * PictureStorageManager, in step with its row. insert creates the directory before it inserts the
 * row. deleteCascade removes registrations, meta options and meta fields before deleting the list
 * row, and removes the directory only when deleteToBeDeleted is set. getPhotoList returns a cursor
 * that the caller must close, while getPhotoListAccessType closes its own cursor.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.io.PictureStorageManager;

public class TB_PhotoList extends SQL {

    private static final String TAG = "TB_PhotoList";
    public static final String TABLENAME = "PhotoList";

    /**
     * COLUMN DEFINITIONS
     */
    public static final String COL_ID = "_id";
    /**
     * The CREATE TABLE here declares no UNIQUE constraint on ID, so insert can add two rows with
     * the same server ID.
     */
    public static final String COL_SERVER_ID = "ID";
    public static final String COL_NAME = "Name";
    public static final String COL_NUMBER_OF_REGISTRATIONS = "NumberOfRegistrations";
    public static final String COL_ACCESS_TYPE = "AccessType";
    /**
     * Both timestamps are stored as CHAR(18) text.
     */
    public static final String COL_DEFINITIONS_TIMESTAMP = "DefinitionsTimestamp";
    public static final String COL_VALUES_TIMESTAMP = "ValuesTimestamp";
    public static final String COL_DEMO = "Demo";
    public static final String COL_IMAGE_ID = "Image_ID";
    /**
     * insert never sets this column, so a newly inserted row holds NULL here.
     */
    public static final String COL_TO_BE_DELETED = "ToBeDeleted";

    /**
     * Values stored in AccessType and returned by getPhotoListAccessType.
     */
    public static final int TYPE_ADMINISTRATOR = 0;
    public static final int TYPE_OBSERVER = 1;
    public static final int TYPE_COORDINATOR = 2;

    public TB_PhotoList() {
        super(TABLENAME, COL_SERVER_ID);
        createColumn(COL_ID, 1, null, false, false);
        createColumn(COL_SERVER_ID, 1, null, true, true);
        createColumn(COL_NAME, 3, null, false, true);
        createColumn(COL_NUMBER_OF_REGISTRATIONS, 1, null, false, true);
        createColumn(COL_ACCESS_TYPE, 1, null, false, true);
        createColumn(COL_DEFINITIONS_TIMESTAMP, 3, null, false, true);
        createColumn(COL_VALUES_TIMESTAMP, 3, null, false, true);
        createColumn(COL_DEMO, 5, null, false, true);
        createColumn(COL_IMAGE_ID, 1, null, false, true);
        createColumn(COL_TO_BE_DELETED, 5, null, false, false);
    }

    @Override
    public void doCreate(SQLiteDatabase db) {
        Log.i(TAG, "doCreate");
        super.doCreate(db);
        db.execSQL("CREATE TABLE " + TABLENAME + "("
                        + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + COL_SERVER_ID + " INTEGER,"
                        + COL_NAME + " VARCHAR(255),"
                        + COL_NUMBER_OF_REGISTRATIONS + " INTEGER,"
                        + COL_ACCESS_TYPE + " INTEGER,"
                        + COL_DEFINITIONS_TIMESTAMP + " CHAR(18),"
                        + COL_VALUES_TIMESTAMP + " CHAR(18),"
                        + COL_DEMO + " BOOLEAN,"
                        + COL_IMAGE_ID + " INTEGER,"
                        + COL_TO_BE_DELETED + " INTEGER"
                        + ");"
        );
    }

    @Override
    public void doUpgrade(SQLiteDatabase db, SQLProgrammability prog, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG, "doUpgrade");
        super.doUpgrade(db, prog, oldVersion, newVersion, tableName);
    }

    /**
     * Returns true when every step completes. If any step throws, the exception is printed and the
     * method returns false. No transaction is opened here, so deletes that ran before a failure
     * stay in place unless the caller wraps the call in one.
     */
    public static boolean deleteCascade(SQLiteDatabase db, Context context, int photoListID, boolean deleteToBeDeleted, boolean deleteSynced, boolean deleteExported) {
        try {
            // Get all metaFields
            Cursor c = TB_PhotoListMetaField.getMetaFields(db, String.valueOf(photoListID));
            // Wraps the server IDs read from the meta-field cursor in parentheses, for use in the
            // IN clauses below.
            String metaFieldIDs = "(" + SQL.getServerIDsString(c) + ")";
            // Delete registrationFields, registrations, fields and photolist
            if (c.getCount() != 0) {
                // The second argument is null when deleteSynced is set and 1 otherwise. Matching
                // registrations are handed to TB_PhotoListRegistration.deleteCascade, which
                // receives deleteToBeDeleted and deleteExported and a fixed false.
                Cursor c2 = TB_PhotoListRegistration.getRegistrations(db, photoListID, deleteSynced ? null : 1, 1, false, false);
                if (c2.getCount() != 0) {
                    // Delete related registrationFields, registrationWords and registrations
                    TB_PhotoListRegistration.deleteCascade(db, context, SQL.getServerIDsString(c2), deleteToBeDeleted, false, deleteExported);
                }
                c2.close();
                // When deleteSynced is false, only options with Synchronized = 1 are deleted. The
                // next line then deletes the meta fields themselves whatever that flag is.
                db.delete("PhotoListMetaOption", "PhotoListMetaField_ID IN " + metaFieldIDs + (deleteSynced ? "" : " AND Synchronized = 1"), null);
                db.delete("PhotoListMetaField", COL_SERVER_ID + " IN " + metaFieldIDs, null);
            }
            c.close();
            // Deletes by server ID, so every row sharing that ID is removed.
            db.delete(TABLENAME, COL_SERVER_ID + " = " + String.valueOf(photoListID), null);
            if (deleteToBeDeleted) {
                // Delete the PhotoList directory
                PictureStorageManager.getInstance(context).deletePhotoListDir(String.valueOf(photoListID));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the new row's _id, or -1 on failure. The directory is created first, so if the
     * insert then fails the directory stays and -1 is returned.
     */
    public static long insert(SQLiteDatabase db, Context context, int serverID, String name, int numberOfRegistrations, int photoListAccessType, String definitionsTimestamp, String valuesTimestamp, boolean demoAccount, int image_ID) {
        ContentValues cv = new ContentValues();
        cv.put(COL_SERVER_ID, serverID);
        cv.put(COL_NAME, name);
        cv.put(COL_NUMBER_OF_REGISTRATIONS, numberOfRegistrations);
        cv.put(COL_ACCESS_TYPE, photoListAccessType);
        cv.put(COL_DEFINITIONS_TIMESTAMP, definitionsTimestamp);
        cv.put(COL_VALUES_TIMESTAMP, valuesTimestamp);
        cv.put(COL_DEMO, demoAccount);
        cv.put(COL_IMAGE_ID, image_ID);
        long id;
        // Create the directory for the photolist pictures
        PictureStorageManager.getInstance(context).createPhotoListDir(String.valueOf(serverID));
        try {
            // insertOrThrow throws SQLException instead of returning -1, and the catch turns that
            // into -1.
            id = db.insertOrThrow(TABLENAME, null, cv);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            Log.v(TAG, sqle.getMessage());
            id = -1;
        }
        return id;
    }

    /**
     * A null serverID lists every photo list. Example: serverID 12 gives "SELECT * FROM PhotoList
     * WHERE ID=12 ORDER BY Name COLLATE NOCASE".
     */
    public static String getPhotoListQuery(SQLiteDatabase db, Integer serverID) {
        String id = null;
        if (serverID != null) {
            id = String.valueOf(serverID);
        }
        return "SELECT * FROM "
                + TABLENAME
                + (
                (id != null)
                        ? (" WHERE " + COL_SERVER_ID + "=" + id)
                        : ""
        )
                + " ORDER BY " + COL_NAME + " COLLATE NOCASE";
    }

    public static Cursor getPhotoList(SQLiteDatabase db, Integer photoListID) {
        // The returned cursor stays open, and the caller must close it.
        String query = getPhotoListQuery(db, photoListID);
        Cursor c = db.rawQuery(query, null);
        return c;
    }

    /**
     * Retrieves the PhotoListAccessType of the PhotoList
     *
     * @return an integer describing the PhotoListAccessType of the PhotoList
     */
    public static int getPhotoListAccessType(SQLiteDatabase db, int photoListID) {
        // The list has to exist. The result of moveToFirst is not checked, so with no matching row
        // the getInt call throws.
        Cursor c = db.query(TABLENAME, new String[]{COL_ACCESS_TYPE}, COL_SERVER_ID + " = " + photoListID, null, null, null, null);
        c.moveToFirst();
        int photoListAccessType = c.getInt(c.getColumnIndex(COL_ACCESS_TYPE));
        c.close();
        return photoListAccessType;
    }

}
