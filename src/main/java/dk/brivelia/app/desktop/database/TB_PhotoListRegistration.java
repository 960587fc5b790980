package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import dk.brivelia.app.desktop.io.PictureStorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registrations of the photo lists. A registration holds no data of its own: its fields are rows
 * of PhotoListMetaValue and its pictures rows of PhotoListRegistrationPicture, both keyed by the
 * registration's ID. Registrations made on the device have negative IDs until the server gives
 * them one. Synchronized tells how far the registration is from the server's copy.
 */
public class TB_PhotoListRegistration extends SQL {

    private static final String TAG = "TB_PhotoListRegistration";
    public static final String TABLENAME = "PhotoListRegistration";

    /**
     * COLUMN DEFINITIONS
     */
    public static final String COL_ID = "_id";
    public static final String COL_SERVER_ID = "ID";
    public static final String COL_PHOTOLIST_ID = "PhotoList_ID";
    public static final String COL_UUIDSTORAGE_ID = "UUIDStorage_ID";
    public static final String COL_SYNCHRONIZED = "Synchronized";

    /**
     * Values of Synchronized. Every value but DONE waits for the next synchronization.
     */
    public static final int SYNCHRONIZATION_NOT_DONE = 0;
    public static final int SYNCHRONIZATION_DONE = 1;
    public static final int SYNCHRONIZATION_FAILED = 2;
    public static final int SYNCHRONIZATION_NOT_DONE_DELETED = 3;
    public static final int SYNCHRONIZATION_FAILED_DAMAGED = 4;

    private static final int MAX_IDS_PER_STATEMENT = 500;

    public TB_PhotoListRegistration() {
        super(TABLENAME, COL_SERVER_ID);
        createColumn(COL_ID, 1, null, false, false);
        createColumn(COL_SERVER_ID, 1, null, true, true);
        createColumn(COL_PHOTOLIST_ID, 1, null, false, true);
        createColumn(COL_UUIDSTORAGE_ID, 1, null, false, false);
        createColumn(COL_SYNCHRONIZED, 1, null, false, false);
    }

    @Override
    public void doCreate(SQLiteDatabase db) {
        Log.i(TAG, "doCreate");
        super.doCreate(db);
        db.execSQL("CREATE TABLE " + TABLENAME + "("
                        + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + COL_SERVER_ID + " INTEGER,"
                        + COL_PHOTOLIST_ID + " INTEGER,"
                        + COL_UUIDSTORAGE_ID + " INTEGER,"
                        + COL_SYNCHRONIZED + " INTEGER"
                        + ");"
        );
    }

    @Override
    public void doUpgrade(SQLiteDatabase db, SQLProgrammability prog, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG, "doUpgrade");
        super.doUpgrade(db, prog, oldVersion, newVersion, tableName);
    }

    /**
     * Query for the registrations of a photo list, or of all lists when photoListID is null,
     * ordered by ID: ascending for sortOrder 0, descending otherwise (the sort_order choice of the
     * photo list screen). syncStatus, when given, keeps only that Synchronized value, and
     * unsyncedOnly keeps only those waiting for synchronization. allColumns selects every column,
     * as a list adapter needs; otherwise only ID. The values are part of the text, since the
     * loaders run it without arguments.
     */
    public static String getRegistrationsQuery(SQLiteDatabase db, Integer photoListID, Integer syncStatus, int sortOrder, boolean unsyncedOnly, boolean allColumns) {
        List<String> where = new ArrayList<String>();
        if (photoListID != null) {
            where.add(COL_PHOTOLIST_ID + " = " + photoListID.intValue());
        }
        if (syncStatus != null) {
            where.add(COL_SYNCHRONIZED + " = " + syncStatus.intValue());
        }
        if (unsyncedOnly) {
            where.add(COL_SYNCHRONIZED + " <> " + SYNCHRONIZATION_DONE);
        }
        return "SELECT " + (allColumns ? "*" : COL_SERVER_ID)
                + " FROM " + TABLENAME
                + (where.isEmpty() ? "" : " WHERE " + TextUtils.join(" AND ", where))
                + getOrderBy(sortOrder);
    }

    public static Cursor getRegistrations(SQLiteDatabase db, Integer photoListID, Integer syncStatus, int sortOrder, boolean unsyncedOnly, boolean allColumns) {
        return db.rawQuery(getRegistrationsQuery(db, photoListID, syncStatus, sortOrder, unsyncedOnly, allColumns), null);
    }

    /**
     * Query for the registrations with the given IDs (joined by commas, as the location filter
     * yields them), all columns, in the same order as getRegistrationsQuery.
     */
    public static String getFilteredRegistrationsQuery(SQLiteDatabase db, String registrationIDs, int sortOrder) {
        // The IDs are written into the text, so only numbers are let through
        List<String> ids = new ArrayList<String>();
        for (String id : splitIDs(registrationIDs)) {
            ids.add(String.valueOf(Integer.parseInt(id)));
        }
        return "SELECT * FROM " + TABLENAME
                + " WHERE " + COL_SERVER_ID + " IN (" + TextUtils.join(",", ids) + ")"
                + getOrderBy(sortOrder);
    }

    private static String getOrderBy(int sortOrder) {
        return " ORDER BY " + COL_SERVER_ID + (sortOrder == 0 ? " ASC" : " DESC");
    }

    /**
     * Registrations waiting for synchronization (Synchronized 0, 2, 3 or 4) of the photo list, or
     * of all lists when photoListID is null. All columns.
     */
    public static Cursor getUnsyncedRegistrations(SQLiteDatabase db, Integer photoListID) {
        String sql = "SELECT * FROM " + TABLENAME + " WHERE " + COL_SYNCHRONIZED + " IN ("
                + SYNCHRONIZATION_NOT_DONE + "," + SYNCHRONIZATION_FAILED + ","
                + SYNCHRONIZATION_NOT_DONE_DELETED + "," + SYNCHRONIZATION_FAILED_DAMAGED + ")";
        if (photoListID == null) {
            return db.rawQuery(sql, null);
        }
        return db.rawQuery(sql + " AND " + COL_PHOTOLIST_ID + " = ?", new String[]{String.valueOf(photoListID)});
    }

    /**
     * @return Synchronized of the registration, or -1 when there is none with that ID
     */
    private static int syncStatus(SQLiteDatabase db, int registrationID) {
        Cursor c = db.query(TABLENAME, new String[]{COL_SYNCHRONIZED}, COL_SERVER_ID + " = ?",
                new String[]{String.valueOf(registrationID)}, null, null, null);
        int status = -1;
        if (c.moveToFirst()) {
            status = c.getInt(0);
        }
        c.close();
        return status;
    }

    /**
     * Synchronized of the registration; a missing registration reads as 0, like the deficiencies'.
     */
    public static Integer getSyncStatus(SQLiteDatabase db, int registrationID) {
        int status = syncStatus(db, registrationID);
        return status == -1 ? SYNCHRONIZATION_NOT_DONE : status;
    }

    public static boolean isSynchronized(SQLiteDatabase db, int registrationID) {
        return syncStatus(db, registrationID) == SYNCHRONIZATION_DONE;
    }

    /**
     * True when the last upload of the registration failed, damaged or not.
     */
    public static boolean isFailed(SQLiteDatabase db, int registrationID) {
        int status = syncStatus(db, registrationID);
        return status == SYNCHRONIZATION_FAILED || status == SYNCHRONIZATION_FAILED_DAMAGED;
    }

    /**
     * True when the registration has local changes that wait for synchronization; false for a
     * missing one.
     */
    public static boolean isUnsynced(SQLiteDatabase db, int registrationID) {
        int status = syncStatus(db, registrationID);
        return status != -1 && status != SYNCHRONIZATION_DONE;
    }

    /**
     * Keeps the registration but marks it deleted, so the next synchronization deletes it on the
     * server and then here.
     * @return true when a registration was marked
     */
    public static boolean markAsDeleted(SQLiteDatabase db, int registrationID) {
        ContentValues cv = new ContentValues();
        cv.put(COL_SYNCHRONIZED, SYNCHRONIZATION_NOT_DONE_DELETED);
        long result = -1;
        try {
            result = db.update(TABLENAME, cv, COL_SERVER_ID + " = ?", new String[]{String.valueOf(registrationID)});
        } catch (SQLException e) {
            e.printStackTrace();
            Log.v(TAG, e.getMessage());
        }
        return result > 0;
    }

    /**
     * Deletes the registrations (IDs joined by commas) with their UUIDs, and their values and
     * pictures: all of them when deleteUnsynced or deleteExported is set, otherwise only the
     * synchronized ones, so local changes survive. deleteExported is set once the local changes
     * have reached the server. With deleteFiles the picture files and thumbnails of the deleted
     * pictures go too; a failure there is only logged.
     * Nothing here opens a transaction.
     * @return false if deleting the rows failed
     */
    public static boolean deleteCascade(SQLiteDatabase db, Context context, String registrationIDs, boolean deleteFiles, boolean deleteUnsynced, boolean deleteExported) {
        String[] ids = splitIDs(registrationIDs);
        boolean success = true;
        // In parts, because SQLite takes at most 999 "?" in one statement
        for (int from = 0; from < ids.length; from += MAX_IDS_PER_STATEMENT) {
            String[] part = Arrays.copyOfRange(ids, from, Math.min(ids.length, from + MAX_IDS_PER_STATEMENT));
            success &= deleteCascade(db, context, part, deleteFiles, deleteUnsynced || deleteExported);
        }
        return success;
    }

    private static boolean deleteCascade(SQLiteDatabase db, Context context, String[] ids, boolean deleteFiles, boolean allChildren) {
        String in = " IN (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")";
        String pictureWhere = TB_PhotoListRegistrationPicture.COL_PHOTOLIST_REGISTRATION_ID + in
                + (allChildren ? "" : " AND " + TB_PhotoListRegistrationPicture.COL_SYNCHRONIZATION_STATUS + " = " + TB_PhotoListRegistrationPicture.SYNCHRONIZATION_DONE);
        String valueWhere = TB_PhotoListMetaValue.COL_PHOTOLIST_REGISTRATION_ID + in
                + (allChildren ? "" : " AND " + TB_PhotoListMetaValue.COL_SYNCHRONIZATION_STATUS + " = " + TB_PhotoListMetaValue.SYNCHRONIZATION_DONE);

        if (deleteFiles) {
            try {
                PictureStorageManager manager = PictureStorageManager.getInstance(context);
                Cursor c = db.rawQuery("SELECT r." + COL_SERVER_ID + ", r." + COL_PHOTOLIST_ID
                        + ", p." + TB_PhotoListRegistrationPicture.COL_SERVER_ID + ", p." + TB_PhotoListRegistrationPicture.COL_FILES_ID
                        + " FROM " + TB_PhotoListRegistrationPicture.TABLENAME + " p INNER JOIN " + TABLENAME + " r"
                        + " ON r." + COL_SERVER_ID + " = p." + TB_PhotoListRegistrationPicture.COL_PHOTOLIST_REGISTRATION_ID
                        + " WHERE p." + pictureWhere, ids);
                while (c.moveToNext()) {
                    // As for the upload: pictures the server has not got yet are stored under the
                    // picture ID, all others under their Files_ID.
                    manager.deletePhotoListPictureAndThumbnails(String.valueOf(c.getInt(1)), c.getInt(2) <= 0 ? c.getInt(2) : c.getInt(3));
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // The UUIDs are looked up before the rows that point to them are deleted
            db.delete(TB_UUIDStorage.TABLENAME, TB_UUIDStorage.COL_ID + " IN (SELECT " + TB_PhotoListRegistrationPicture.COL_UUIDSTORAGE_ID
                    + " FROM " + TB_PhotoListRegistrationPicture.TABLENAME + " WHERE " + pictureWhere + ")", ids);
            db.delete(TB_PhotoListRegistrationPicture.TABLENAME, pictureWhere, ids);
            db.delete(TB_PhotoListMetaValue.TABLENAME, valueWhere, ids);
            db.delete(TB_UUIDStorage.TABLENAME, TB_UUIDStorage.COL_ID + " IN (SELECT " + COL_UUIDSTORAGE_ID
                    + " FROM " + TABLENAME + " WHERE " + COL_SERVER_ID + in
                    + (allChildren ? "" : " AND " + COL_SYNCHRONIZED + " = " + SYNCHRONIZATION_DONE) + ")", ids);
            db.delete(TABLENAME, COL_SERVER_ID + in
                    + (allChildren ? "" : " AND " + COL_SYNCHRONIZED + " = " + SYNCHRONIZATION_DONE), ids);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * "3, -7,12" gives {"3", "-7", "12"}; empty parts are left out.
     */
    private static String[] splitIDs(String ids) {
        List<String> result = new ArrayList<String>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (id.trim().length() > 0) {
                    result.add(id.trim());
                }
            }
        }
        return result.toArray(new String[0]);
    }
}
