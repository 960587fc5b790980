/*
 * Stores deficiency status log entries in a local SQLite table and reads them back together with
 * their file attachments from the DeficiencyStatusFile table. update() writes one entry: it
 * overwrites the deficiency's row whose server ID is negative if there is one, and inserts a new
 * row otherwise. Server IDs can be negative, so lookups, ordering and the next-ID calculation all
 * work on the absolute value of the ID. useExtendedLayout stands apart from the table and only
 * applies a rule to status values.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.entity.DeficiencyListStatusLogItem;
import dk.brivelia.general.Attachment;

import java.util.LinkedList;

public class TB_DeficiencyStatusLog extends SQL {
    public static final String TABLENAME = "DeficiencyStatusLog";
    public static final String COL_ID = "_id";
    public static final String COL_SERVER_ID = "ID";
    public static final String COL_DEFICIENCY_ID = "Deficiency_ID";
    public static final String COL_UUIDSTORAGE_ID = "UUIDStorage_ID";
    public static final String COL_CREATION_DATE = "CreationDate";
    public static final String COL_CREATED_BY_USER = "CreatedByUser";
    public static final String COL_CREATED_BY_COMPANY = "CreatedByCompany";
    public static final String COL_STATUS = "Status";
    public static final String COL_COMMENT = "Comment";
    public static final String COL_TIMESTAMP = "TimeStamp";
    public static final String COL_DELETED = "Deleted";
    public static final String COL_NEW_OWNER = "NewOwner";

    private static final String TAG = "TB_DeficiencyStatusLog";

    public TB_DeficiencyStatusLog() {
        // The server ID column, not the local _id, is handed to the base class as this table's key
        // column.
        super(TABLENAME, COL_SERVER_ID);
        createColumn(COL_ID, 1, null, false, false);
        createColumn(COL_SERVER_ID, 1, null, true, true);
        createColumn(COL_DEFICIENCY_ID, 1, null, false, true);
        createColumn(COL_UUIDSTORAGE_ID, 1, null, false, true);
        createColumn(COL_CREATION_DATE, 4, null, false, true);
        createColumn(COL_CREATED_BY_USER, 3, null, false, true);
        createColumn(COL_CREATED_BY_COMPANY, 3, null, false, true);
        createColumn(COL_STATUS, 1, null, false, true);
        createColumn(COL_COMMENT, 3, null, false, true);
        createColumn(COL_TIMESTAMP, 3, null, false, true);
        createColumn(COL_DELETED, 5, null, false, true);
        createColumn(COL_NEW_OWNER, 3, null, false, true);
    }

    @Override
    public void doCreate(SQLiteDatabase db) {
        Log.i(TAG, "doCreate");

        super.doCreate(db);
        // UNIQUE on the server ID makes a second insert with an existing ID throw, which update()
        // turns into a -1 result.
        final String CREATE = "CREATE TABLE " + TABLENAME + "("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COL_SERVER_ID + " INTEGER,"
                + COL_DEFICIENCY_ID + " INTEGER,"
                + COL_UUIDSTORAGE_ID + " INTEGER,"
                + COL_CREATION_DATE + " DATETIME,"
                + COL_CREATED_BY_USER + " TEXT,"
                + COL_CREATED_BY_COMPANY + " TEXT,"
                + COL_STATUS + " INTEGER,"
                + COL_COMMENT + " TEXT,"
                + COL_TIMESTAMP + " TEXT,"
                + COL_DELETED + " BOOLEAN,"
                + COL_NEW_OWNER + " TEXT,"
                + "UNIQUE ( " + COL_SERVER_ID + " )" + ");";

        db.execSQL(CREATE);
    }

    @Override
    public void doUpgrade(SQLiteDatabase db, SQLProgrammability sqlp, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG, "doUpgrade");

        super.doUpgrade(db, sqlp, oldVersion, newVersion, tableName);
    }


    /**
     * Only non-null item fields are written, so on the update path columns for null fields keep
     * their stored values, while the server ID is always written. The result is the new row id
     * after an insert, the count of changed rows after an update, or -1 on an SQLException.
     */
    public static long update(SQLiteDatabase db, DeficiencyListStatusLogItem item) {
        long result;

        ContentValues values = new ContentValues();
        values.put(COL_SERVER_ID, item.getStatusLogID());

        if (item.getDeficiencyID() != null) {
            values.put(COL_DEFICIENCY_ID, item.getDeficiencyID());
        }
        if (item.getDate() != null) {
            values.put(COL_CREATION_DATE, item.getDate());
        }
        if (item.getAuthor() != null) {
            values.put(COL_CREATED_BY_USER, item.getAuthor());
        }
        if (item.getCompany() != null) {
            values.put(COL_CREATED_BY_COMPANY, item.getCompany());
        }
        if (item.getStatus() != null) {
            values.put(COL_STATUS, item.getStatus());
        }
        if (item.getComment() != null) {
            values.put(COL_COMMENT, item.getComment());
        }
        if (item.getUuidStorageID() != null) {
            values.put(COL_UUIDSTORAGE_ID, item.getUuidStorageID());
        }
        try {

            // Passing true restricts the search to rows with a negative server ID, and 0 means
            // none exists. A null deficiency ID is bound as the text "null", which matches no
            // integer row, so the item is inserted.
            int pendingStatusLogID = getStatusLogIdToUpdate(db, item.getDeficiencyID(), true);

            if (pendingStatusLogID == 0) {
                result = db.insertOrThrow(TABLENAME, null, values);
            } else {
                // The row is found by its old negative ID and gets the item's ID from values. For
                // example, a pending row -7 updated with an item whose ID is 42 ends up with ID
                // 42.
                result = db.update(TABLENAME, values, COL_SERVER_ID + " = " + String.valueOf(pendingStatusLogID), null);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Log.v(TAG, e.getMessage());
            result = -1;
        }
        return result;
    }

    /**
     * Looks the entry up by its exact signed server ID and leaves item null when no row matches.
     * The possibly-null item is then passed to TB_DeficiencyStatusFile, and whatever that call
     * returns is the result.
     */
    public static DeficiencyListStatusLogItem getItem(SQLiteDatabase db, final Context context, final int statusLogId, final int defListId) {
        DeficiencyListStatusLogItem item = null;

        final String SELECT = "SELECT * FROM " + TB_DeficiencyStatusLog.TABLENAME + " WHERE ID =?";

        final Cursor cursor = db.rawQuery(SELECT, new String[]{String.valueOf(statusLogId)});
        {
            if (cursor.moveToFirst()) {
                item = new DeficiencyListStatusLogItem(cursor);
            }
        }
        cursor.close();

        item = TB_DeficiencyStatusFile.getStatusLogItemAttachments(db, context, statusLogId, defListId, item);

        return item;
    }

    /**
     * strIDs is pasted into the IN clause as is, so it must already be a comma-separated list of
     * numbers. The returned cursor is open and the caller must close it.
     */
    public static Cursor getStatusLog(SQLiteDatabase db, String strIDs) {
        return db.rawQuery("SELECT * FROM " + TABLENAME + " WHERE " + COL_DEFICIENCY_ID + " IN ( " + strIDs + " )", null);
    }

    /**
     * Builds the deficiency's log in two queries: first the log rows, then all their attachment
     * rows at once. Attachments are matched back to their entries through the absolute server ID.
     */
    public static LinkedList<DeficiencyListStatusLogItem> getStatusLog(final SQLiteDatabase db, final int defID, final int defListId) {
        SparseArray<DeficiencyListStatusLogItem> tempList = new SparseArray<DeficiencyListStatusLogItem>();
        LinkedList<Integer> logIDs = new LinkedList<>();

        Cursor cursor;

        cursor = db.rawQuery("SELECT * FROM " + TB_DeficiencyStatusLog.TABLENAME + " WHERE " + TB_DeficiencyStatusLog.COL_DEFICIENCY_ID + " = ? ORDER BY ABS (" + TB_DeficiencyStatusLog.TABLENAME + "." + COL_SERVER_ID + " ) DESC", new String[]{String.valueOf(defID)});

        int statusID;

        while (cursor.moveToNext()) {
            DeficiencyListStatusLogItem item = new DeficiencyListStatusLogItem(cursor);

            // Keys on the absolute ID so that file rows pointing at either sign find the entry.
            // Rows such as 5 and -5 share one key, and the one read later replaces the other.
            statusID = Math.abs(item.getStatusLogID());
            tempList.put(statusID, item);
            // Signed IDs are kept here because the file table is queried by exact value.
            logIDs.add(item.getStatusLogID());
        }
        cursor.close();

        int logID;
        int fileID;
        int fileType;
        String fileExtension;

        final String strIDs = SQL.collectionToString(logIDs, ",");

        cursor = db.rawQuery(" SELECT * FROM DeficiencyStatusFile WHERE DeficiencyStatusFile.DeficiencyStatusLog_ID IN ( " + strIDs + " )", null);

        while (cursor.moveToNext()) {
            logID = cursor.getInt(cursor.getColumnIndex("DeficiencyStatusLog_ID"));
            fileID = cursor.getInt(cursor.getColumnIndex("Files_ID"));
            fileType = cursor.getInt(cursor.getColumnIndex("FileType"));
            fileExtension = cursor.getString(cursor.getColumnIndex("FileExtension"));

            DeficiencyListStatusLogItem item = tempList.get(Math.abs(logID));

            if (item != null) {
                // Attachments are built without a context and with an empty final argument.
                // Entries that have no file rows keep no attachments.
                item.addAttachment(Attachment.getStatusAttachment(null, fileType, defListId, fileID, fileExtension, ""));
            }
        }
        cursor.close();

        final LinkedList<DeficiencyListStatusLogItem> defList = new LinkedList<>();
        // SparseArray keeps its keys in ascending order, so walking it backwards returns entries
        // by descending absolute ID, whatever order the SQL returned. For example, keys 3, 9, 12
        // come out as 12, 9, 3.
        for (int i = tempList.size() - 1; i >= 0; i--) {
            defList.add(tempList.valueAt(i));
        }

        return defList;
    }

    /**
     * Returns the signed server ID of the deficiency's row with the largest absolute ID, or 0 if
     * there is none. When waitingForUpdateOnly is true, only negative IDs count, so rows -3 and -8
     * give -8.
     */
    public static int getStatusLogIdToUpdate(SQLiteDatabase db, Integer deficiencyId, boolean waitingForUpdateOnly) {
        int statusID = 0;
        String SELECT;
        if (waitingForUpdateOnly) {
            SELECT = "SELECT * FROM " + TB_DeficiencyStatusLog.TABLENAME + " WHERE " + TB_DeficiencyStatusLog.COL_DEFICIENCY_ID + " =? AND " + TB_DeficiencyStatusLog.COL_SERVER_ID + " < 0";
        } else {
            SELECT = "SELECT * FROM " + TB_DeficiencyStatusLog.TABLENAME + " WHERE " + TB_DeficiencyStatusLog.COL_DEFICIENCY_ID + " =? ";
        }
        SELECT += " ORDER BY ABS (" + COL_SERVER_ID + ") DESC ";

        final Cursor cursor = db.rawQuery(SELECT, new String[]{String.valueOf(deficiencyId)});
        {
            if (cursor.moveToNext()) {
                statusID = cursor.getInt(cursor.getColumnIndex(TB_DeficiencyStatusLog.COL_SERVER_ID));
            }
        }
        cursor.close();

        return statusID;
    }

    /**
     * Returns one more than the largest absolute server ID. For rows 5 and -9 the result is 10. In
     * an empty table MAX is NULL, getInt reads it as 0, and the result is 1.
     */
    public static Integer getMaximalStatusID(SQLiteDatabase db) {
        Integer maxStatusID = 0;
        Cursor cursor = db.rawQuery(" SELECT MAX ( ABS (" + COL_SERVER_ID + ") ) AS 'MAX' FROM " + TABLENAME, null);
        cursor.moveToFirst();
        maxStatusID = cursor.getInt(cursor.getColumnIndex("MAX"));
        cursor.close();

        return maxStatusID + 1;

    }




    /**
     * Starts from true whenever the two values differ. For new capture lists, the pair 1 and 4 in
     * either order forces false, and then a contractor user with rightDropTitle other than 4
     * forces true, overriding both earlier results. For example, 1 and 1 on a new list for a
     * contractor gives true.
     */
    public static boolean useExtendedLayout(DeficiencyList list, Integer statusRow, Integer rightDropTitle) {
        boolean useExtendedLayout = !statusRow.equals(rightDropTitle);
        if (list.isNewCaptureList()) {
            if (statusRow == 1 && rightDropTitle == 4) {
                useExtendedLayout = false;
            }
            if (statusRow == 4 && rightDropTitle == 1) {
                useExtendedLayout = false;
            }

            if (list.isContractorUser() && rightDropTitle != 4) {
                useExtendedLayout = true;
            }
        }
        return useExtendedLayout;
    }
}
