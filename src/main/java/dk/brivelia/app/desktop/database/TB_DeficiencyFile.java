/*
 * Maps the DeficiencyFile SQLite table, which links attachment files (photos, video, audio, other)
 * to deficiencies, and offers static helpers to insert, update, look up and list its rows. Rows
 * are found by the server ID column; the constructor registers the columns with the SQL base class
 * and doCreate builds the matching table. Read helpers build their cursor through
 * getDeficiencyFiles and turn it into file ID lists or Attachment collections whose URIs come from
 * PictureStorageManager. doDelete and estimateUsyncedFilesSize also read the Deficiency and
 * DeficiencyList tables to find the deficiency list whose storage directory holds a file, so they
 * can remove its pictures or sum the sizes of files waiting for upload.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import dk.brivelia.app.desktop.entity.DeficiencyListStatusLogItem;
import dk.brivelia.app.desktop.entity.RegistrationSynchronizationCollection;
import dk.brivelia.app.desktop.general.BriveliaConstants;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.AttachmentCollection;
import dk.brivelia.general.SynchronizationItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class TB_DeficiencyFile extends SQL {
    private static final String TAG = "TB_DeficiencyFile";

    public static final String TABLENAME = "DeficiencyFile";

    public static final String COL_ID = "_id";
    public static final String COL_SERVER_ID = "ID";
    public static final String COL_DEFICIENCY_ID = "Deficiency_ID";
    public static final String COL_FILES_ID  = "Files_ID";
    public static final String COL_FILE_TYPE = "FileType";
    public static final String COL_FILE_EXTENSION = "FileExtension";
    public static final String COL_UUIDSTORAGE_ID = "UUIDStorage_ID";
    public static final String COL_LATITUDE_LONGITUDE = "LatitudeLongitude";
    /**
     * Holds SYNCHRONIZATION_NOT_DONE or SYNCHRONIZATION_DONE; getAttachments treats every value
     * other than SYNCHRONIZATION_DONE as a new attachment.
     */
    public static final String COL_SYNCHRONIZATION_STATUS = "SynchronizationStatus";
    /**
     * getDeficiencyFiles counts a NULL here as not deleted, while estimateUsyncedFilesSize only
     * matches rows where the value is exactly 0.
     */
    public static final String COL_DELETED = "Deleted";

    public static final int SYNCHRONIZATION_NOT_DONE = 0;
    public static final int SYNCHRONIZATION_DONE = 1;

    /**
     * Codes stored in FileType; getFileType maps MIME strings onto them, and the table default is
     * FILETYPE_PHOTO.
     */
    public static final int FILETYPE_PHOTO = 0;
    public static final int FILETYPE_VIDEO = 1;
    public static final int FILETYPE_AUDIO = 2;
    public static final int FILETYPE_OTHER = 3;



    public TB_DeficiencyFile() {
        // The server ID column is handed to the base class as the key column, and doDelete reads
        // it back through getValue.
        super(TABLENAME, COL_SERVER_ID);
        // Column types: 1 = integer, 3 = text, 5 = boolean
        createColumn(COL_ID, 1, null, false, false);
        //Primary keys on the server side
        createColumn(COL_SERVER_ID, 1, null, true, true);
        //Manually set foreign keys
        createColumn(COL_DEFICIENCY_ID, 1, null, false, true);
        createColumn(COL_FILES_ID, 1, null, false, true);
        createColumn(COL_FILE_TYPE, 1, null, false, true);
        createColumn(COL_FILE_EXTENSION, 3, null, false, true);
        createColumn(COL_UUIDSTORAGE_ID, 1, null, false, true);
        createColumn(COL_LATITUDE_LONGITUDE, 3, null, false, true);
        // Local columns
        createColumn(COL_SYNCHRONIZATION_STATUS, 1, null, false, false);
        createColumn(COL_DELETED, 5, null, false, false);
    }

    @Override
    public void doCreate(SQLiteDatabase db) {
        Log.i(TAG, "doCreate");
        super.doCreate(db);

        // The UNIQUE constraint on the server ID makes a second insert with the same ID raise
        // SQLException, which insert catches and reports as -1.
        db.execSQL("CREATE TABLE " + TABLENAME + "("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COL_SERVER_ID + " INTEGER UNIQUE,"
                + COL_DEFICIENCY_ID + " INTEGER,"
                + COL_FILES_ID  + " INTEGER,"
                + COL_FILE_TYPE + " INTEGER DEFAULT " + FILETYPE_PHOTO + ","
                + COL_FILE_EXTENSION + " TEXT,"
                + COL_UUIDSTORAGE_ID + " INTEGER,"
                + COL_LATITUDE_LONGITUDE + " TEXT,"
                + COL_SYNCHRONIZATION_STATUS + " INTEGER,"
                + COL_DELETED + " BOOLEAN,"
                + "UNIQUE ( "+ COL_SERVER_ID  + " )"
                + ");");
    }

    @Override
    public void doUpgrade(SQLiteDatabase db, SQLProgrammability program, int oldVersion, int newVersion, String tableName) {
        Log.i(TAG, "doUpgrade");
        super.doUpgrade(db, program, oldVersion, newVersion, tableName);
    }

    /**
     * Writes every server column plus the local sync status and deleted flag in one row; deleted
     * is passed as an int (0 or 1) for the BOOLEAN column. Returns the new row ID from
     * insertOrThrow, or -1 when it throws, for example on a duplicate server ID.
     */
    public static long insert(SQLiteDatabase mDb, int id,
                              int deficiencyId,
                              int filesId,
                              int fileType,
                              String fileExtension,
                              int uuidStorageId,
                              int synchronizationStatus,
                              int deleted,
                              String latLonString
                              ) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(COL_SERVER_ID, id);
        initialValues.put(COL_DEFICIENCY_ID, deficiencyId);
        initialValues.put(COL_FILES_ID, filesId);
        initialValues.put(COL_FILE_EXTENSION, fileExtension);
        initialValues.put(COL_FILE_TYPE, fileType);
        initialValues.put(COL_UUIDSTORAGE_ID, uuidStorageId);
        initialValues.put(COL_SYNCHRONIZATION_STATUS, synchronizationStatus);
        initialValues.put(COL_DELETED, deleted);
        initialValues.put(COL_LATITUDE_LONGITUDE, latLonString);

        long result=-1;
        try{
            result=mDb.insertOrThrow(TABLENAME, null, initialValues);
        }
        catch (SQLException e){
            e.printStackTrace();
            Log.v(TAG,e.getMessage());
        }
        return result;

    }

    /**
     * Changes Files_ID, sync status and deleted flag of the row whose server ID equals id. Returns
     * the number of changed rows (0 when no row matches, at most 1 because the server ID is
     * unique), or -1 when SQLException is thrown.
     */
    public static long update(SQLiteDatabase mDb, int id, int filesId, int synchronizationStatus, int isDeleted) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(COL_FILES_ID, filesId);
        initialValues.put(COL_SYNCHRONIZATION_STATUS, synchronizationStatus);
        initialValues.put(COL_DELETED, isDeleted);

        long result=-1;
        try{
            result=mDb.update(TABLENAME, initialValues, COL_SERVER_ID+"="+id, null);
        }
        catch (SQLException e){
            e.printStackTrace();
            Log.v(TAG,e.getMessage());
        }
        return result;
    }

    /**
     * The file's pictures live in a directory named after its deficiency list, so the list ID is
     * found in two steps (file row to Deficiency_ID, then Deficiency row to DeficiencyList_ID)
     * before PictureStorageManager deletes the picture and thumbnails. When no row has this server
     * ID, the storage cleanup is skipped and only the base delete runs.
     */
    @Override
    public boolean doDelete(SQLiteDatabase mDb, Context context) {

        String mQuery= COL_SERVER_ID+"="+getValue(COL_SERVER_ID);
        Cursor c= mDb.query(TABLENAME, null, mQuery, null, null, null, null);
        // getCount does not depend on the position, but the reads below need the cursor on its
        // first row.
        c.moveToFirst();
        if (c.getCount() > 0){
            int filesID = c.getInt(c.getColumnIndex(TB_DeficiencyFile.COL_FILES_ID));
            int deficiencyID = c.getInt((c.getColumnIndex(TB_DeficiencyFile.COL_DEFICIENCY_ID)));
            mQuery = "ID = " + deficiencyID;
            // c2 is read without a row check, so the deficiency referenced by the file must exist
            // in the Deficiency table; an empty c2 makes getInt throw.
            Cursor c2 = mDb.query("Deficiency", new String[] {"DeficiencyList_ID"}, mQuery , null, null, null, null);
            c2.moveToFirst();
            int deficiencyListID = c2.getInt(c2.getColumnIndex("DeficiencyList_ID"));
            c2.close();
            PictureStorageManager pictureStorageManager = PictureStorageManager.getInstance(context);
            pictureStorageManager.deleteDeficiencyListPictureAndThumbnails(String.valueOf(deficiencyListID), filesID);
        }
        c.close();
        // Runs the base class delete after the stored pictures are removed and returns its result.
        return super.doDelete(mDb, context);
    }


    /**
     * Same query without a file type filter.
     */
    public static Cursor getDeficiencyFiles(SQLiteDatabase mDb, int deficiencyId, Integer status, boolean excludeDeleted){
        return getDeficiencyFiles(mDb, deficiencyId, status, excludeDeleted, null);
    }

    /**
     * Builds a SELECT * whose WHERE clause always filters on the deficiency and adds each optional
     * filter only when given. Example: deficiencyId 7, status 0, excludeDeleted true, fileType
     * null gives WHERE Deficiency_ID=7 AND SynchronizationStatus=0 AND ( Deleted IS NULL OR
     * Deleted = 0 ). The caller owns the returned cursor and must close it.
     */
    public static Cursor getDeficiencyFiles(SQLiteDatabase mDb, int deficiencyId, Integer status, boolean excludeDeleted, Integer fileType){

        StringBuilder query = new StringBuilder();
        query.append(" SELECT * FROM " + TABLENAME);

        query.append(" WHERE ");
        query.append(COL_DEFICIENCY_ID);
        query.append("=");
        query.append(String.valueOf(deficiencyId));
        if (status != null) {
            query.append(" AND ");
            query.append(COL_SYNCHRONIZATION_STATUS);
            query.append("=");
            query.append(String.valueOf(status));
        }
        if (excludeDeleted) {
            query.append(" AND ");
            query.append(" ( ");
            query.append(COL_DELETED);
            query.append(" IS NULL OR ");
            query.append(COL_DELETED);
            query.append(" = 0 ) ");
        }
        if (fileType != null) {
            query.append(" AND ");
            query.append(COL_FILE_TYPE);
            query.append(" = ");
            query.append(String.valueOf(fileType));
        }
        Cursor cursor = mDb.rawQuery(query.toString(), null);
        return cursor;
    }


    public static List<String> getFiles(SQLiteDatabase mDb, int deficiencyId, Integer status, boolean excludeDeleted){
        return getFiles(mDb, deficiencyId, status, excludeDeleted, null);
    }

    /**
     * Returns only the Files_ID values, as strings, and closes the cursor itself.
     */
    public static List<String> getFiles(SQLiteDatabase mDb, int deficiencyId, Integer status, boolean excludeDeleted, Integer fileType){
        Cursor c = getDeficiencyFiles(mDb, deficiencyId, status, excludeDeleted, fileType);

        ArrayList<String> result = SQL.getColumnStringValues(c,COL_FILES_ID);
        c.close();
        return result;
    }

    /**
     * Turns each matching row into an Attachment. The sync status decides its type and state, and
     * the file type decides how the URI is built inside the deficiency list's storage.
     * deficiencyListId is needed because the storage manager locates files by list, not by
     * deficiency.
     */
    public static AttachmentCollection getAttachments(SQLiteDatabase mDb, Context context, int deficiencyListId, int deficiencyId, Integer status, boolean excludeDeleted, Integer fileType){
        PictureStorageManager pictureStorageManager = PictureStorageManager.getInstance(context);
        AttachmentCollection mAttachmentList = new AttachmentCollection();
        Cursor c = getDeficiencyFiles(mDb, deficiencyId, status, excludeDeleted, fileType);
        while (c.moveToNext()){
            int status_ = c.getInt(c.getColumnIndex(COL_SYNCHRONIZATION_STATUS));
            Integer filesID = c.getInt(c.getColumnIndex(TB_DeficiencyFile.COL_FILES_ID));
            Integer attachmentFileType = c.getInt(c.getColumnIndex(TB_DeficiencyFile.COL_FILE_TYPE));

            String fileExtension = c.getString(c.getColumnIndex(TB_DeficiencyFile.COL_FILE_EXTENSION));

            // Defaults match the synchronized case; any other status, including NOT_DONE, switches
            // to NEW with state UPDATE.
            Attachment.AttachmentType attachmentType = Attachment.AttachmentType.EXISTING;
            Attachment.AttachmentState attachmentState = Attachment.AttachmentState.NONE;
            if (status_ == SYNCHRONIZATION_DONE){
                attachmentType = Attachment.AttachmentType.EXISTING;
                attachmentState = Attachment.AttachmentState.NONE;
            }
            else{
                attachmentType = Attachment.AttachmentType.NEW;
                attachmentState = Attachment.AttachmentState.UPDATE;
            }
            // Placeholder only; both branches below replace it.
            Uri uri = Uri.parse("");
            // Integer compared with an int constant unboxes, so this compares values. Non-photo
            // files are found by their stored extension, while photos go through the picture URI
            // and always report the extension "jpg", whatever is stored.
            if (attachmentFileType != FILETYPE_PHOTO){
                uri = pictureStorageManager.getDeficiencyAttachmentUri(String.valueOf(deficiencyListId), filesID, fileExtension);
            }
            else {
                // 5 = full-size picture
                uri = pictureStorageManager.getPictureUri(String.valueOf(deficiencyListId),filesID,5);
                fileExtension = "jpg";
            }
            Attachment attachment = new Attachment(uri, attachmentFileType, attachmentType, attachmentState, filesID, fileExtension);
            mAttachmentList.add(attachment);
        }
        c.close();
        return mAttachmentList;
    }


    /**
     * Returns the Files_ID of the row with the lowest server ID for the deficiency, or null when
     * it has no rows. All of its rows are considered, whatever their file type or deleted flag.
     */
    public static Integer getOldestPictureFileID(SQLiteDatabase mDb, int deficiencyID)  {

        Cursor cursor = mDb.query(TB_DeficiencyFile.TABLENAME,
                new String[] {
                        TB_DeficiencyFile.COL_FILES_ID
                },
                TB_DeficiencyFile.COL_DEFICIENCY_ID  + " = " + deficiencyID,
                null,null,null,
                TB_DeficiencyFile.COL_SERVER_ID + " ASC ");

        Integer filesID =null;

        if(cursor.moveToFirst()){
            filesID =cursor.getInt(cursor.getColumnIndex(TB_DeficiencyFile.COL_FILES_ID));
        }
        cursor.close();
        return filesID;
    }


    /**
     * Resolves a file row's Files_ID and, through its Deficiency row, the owning
     * DeficiencyList_ID. The map has the keys "deficiencyListID" and "filesID". It is null when
     * either lookup throws, for example when a row is missing and getInt runs on an empty cursor.
     */
    public static HashMap<String, Integer> getDeficiencyListAndFilesID(SQLiteDatabase mDb, int deficiencyFileID) {
        Cursor c = null;
        HashMap<String, Integer> hashMap = null;
        Integer deficiencyListID = 0;
        Integer filesID = 0;
        try {
            String mQuery = "";
            mQuery = TB_DeficiencyFile.COL_SERVER_ID + "=" +deficiencyFileID;
            c = mDb.query(TB_DeficiencyFile.TABLENAME, new String[]{TB_DeficiencyFile.COL_FILES_ID,TB_DeficiencyFile.COL_DEFICIENCY_ID}, mQuery, null, null, null, null);
            c.moveToFirst();
            filesID = c.getInt(c.getColumnIndex(TB_DeficiencyFile.COL_FILES_ID));
            Integer deficiencyID = c.getInt(c.getColumnIndex(TB_DeficiencyFile.COL_DEFICIENCY_ID));
            c.close();

            mQuery = "ID=" +deficiencyID;
            c = mDb.query("Deficiency", new String[]{"DeficiencyList_ID"}, mQuery, null, null, null, null);
            c.moveToFirst();
            deficiencyListID = c.getInt(c.getColumnIndex("DeficiencyList_ID"));
            c.close();

            hashMap = new HashMap<String, Integer>();
            hashMap.put("deficiencyListID", deficiencyListID);
            hashMap.put("filesID", filesID);

        }catch (Exception e){
            e.printStackTrace();
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return hashMap;
    }

    /**
     * Returns the server ID of the first row with this Files_ID. If several deficiencies share
     * that Files_ID, the row picked is whichever the query returns first. With no match, getInt on
     * the empty cursor throws.
     */
    public static Integer getFileID(SQLiteDatabase mDb, Integer filesID){
        String mQuery = TB_DeficiencyFile.COL_FILES_ID + "=" + filesID;
        Cursor c = mDb.query(TABLENAME, null, mQuery, null, null, null, null);
        c.moveToFirst();
        int fileID = c.getInt(c.getColumnIndex(COL_SERVER_ID));
        c.close();
        return fileID;
    }

    /**
     * Same lookup narrowed to one deficiency, so a Files_ID reused across deficiencies resolves to
     * the right row.
     */
    public static Integer getFileID(SQLiteDatabase mDb, Integer deficiencyID, Integer filesID){
        String mQuery = TB_DeficiencyFile.COL_DEFICIENCY_ID + "=" + deficiencyID + " AND " + TB_DeficiencyFile.COL_FILES_ID + "=" + filesID;
        Cursor c = mDb.query(TABLENAME, null, mQuery, null, null, null, null);
        c.moveToFirst();
        int fileID = c.getInt(c.getColumnIndex(COL_SERVER_ID));
        c.close();
        return fileID;
    }

    /**
     * The query parameter must be SQL that yields deficiency IDs, either a subquery or a
     * comma-separated list, because it is placed inside IN ( ... ). The parameter is then reused
     * to hold the full statement. Rows without a UUIDStorage_ID are skipped, and
     * TB_UUIDStorage.getIDsString builds the returned string from the rest.
     */
    public static String getUUIDs(SQLiteDatabase mDb, String query) {
        String uuidIDsString = "";
        query = "SELECT " + TB_DeficiencyFile.COL_UUIDSTORAGE_ID
                + " FROM " + TB_DeficiencyFile.TABLENAME
                + " WHERE " + TB_DeficiencyFile.COL_DEFICIENCY_ID
                + " IN ( " + query + " ) AND " + TB_DeficiencyFile.COL_UUIDSTORAGE_ID
                + " NOT NULL";

        Cursor c = mDb.rawQuery(query, null);
        uuidIDsString = TB_UUIDStorage.getIDsString(c);
        c.close();

        return uuidIDsString;
    }

    /**
     * Returns -1 when no row has this server ID, so isUnsynchronized is false for unknown IDs.
     */
    private static int syncStatus(SQLiteDatabase db, int attachmentFilesServerID){
        String query="";
        int syncStatus = -1;
        query=TB_DeficiencyFile.COL_SERVER_ID+"="+attachmentFilesServerID;
        Cursor cursor= db.query(TB_DeficiencyFile.TABLENAME,new String[]{TB_DeficiencyFile.COL_SYNCHRONIZATION_STATUS}, query,null,null,null,null);
        if(cursor.moveToFirst()){
            syncStatus = cursor.getInt(cursor.getColumnIndex(TB_DeficiencyFile.COL_SYNCHRONIZATION_STATUS));
        }
        cursor.close();
        return syncStatus;
    }

    public static boolean isUnsynchronized(SQLiteDatabase db, int attachmentFileServerID){
        return (syncStatus(db, attachmentFileServerID) == TB_DeficiencyFile.SYNCHRONIZATION_NOT_DONE);
    }

    /**
     * Covers every deficiency list returned by getDeficiencyLists.
     */
    public static LinkedHashMap<Integer, RegistrationSynchronizationCollection> estimateUsyncedFilesSize(SQLiteDatabase db, Context context){
        return estimateUsyncedFilesSize(db, context, null);
    }

    // Calculate the size of file uploads in bytes for unsynced registrations.
    // Group registrations by deficiency list.
    public static LinkedHashMap<Integer, RegistrationSynchronizationCollection> estimateUsyncedFilesSize(SQLiteDatabase db, Context context, Integer deficiencyListId) {
        // Keyed by deficiency list ID in insertion order, so the two summary entries put below
        // come first when the map is iterated.
        LinkedHashMap<Integer,RegistrationSynchronizationCollection> deficiencyListDataList = new LinkedHashMap<>();

        // Summary entries collecting the totals
        Integer _miscellaneousDeficiencyListId = 2147483646;
        Integer _othersDeficiencyListId = 2147483645;
        // Only the miscellaneous entry receives counts and sizes below; the others entry keeps the
        // state it is created with here.
        deficiencyListDataList.put(_miscellaneousDeficiencyListId, new RegistrationSynchronizationCollection(new SynchronizationItem(_miscellaneousDeficiencyListId, "")));
        deficiencyListDataList.put(_othersDeficiencyListId, new RegistrationSynchronizationCollection(new SynchronizationItem(_othersDeficiencyListId, "")));

        File file = null;
        // 2 = deficiency list type
        Cursor cursor = TB_DeficiencyList.getDeficiencyLists(db, deficiencyListId != null ? String.valueOf(deficiencyListId) : null, 2);
        // With a deficiencyListId only that list is visited; with null, all lists of the given
        // type are visited.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            int currentDeficiencyListId = cursor.getInt(cursor.getColumnIndex("ID"));
            String deficiencyListName = cursor.getString(cursor.getColumnIndex("Name"));

            // add a new list for data of every deficiency list to calculate its data sizes
            RegistrationSynchronizationCollection deficiencyListData = new RegistrationSynchronizationCollection();
            // add information about current deficiency list
            deficiencyListData.add(new SynchronizationItem(2147483644, deficiencyListName));

            File directory = null;
            // calculate path to directory where all pictures and files are stored in
            directory = Storage.getFile(context,
                    "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/DeficiencyList/" + currentDeficiencyListId,
                    ""
            );

            Cursor c = TB_Deficiency.getUnsyncedDeficiencies(db, currentDeficiencyListId);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                int deficiencyId = c.getInt(c.getColumnIndex("ID"));
                // add information about current registration
                deficiencyListData.add(new SynchronizationItem(deficiencyId, deficiencyListName));
                deficiencyListDataList.get(_miscellaneousDeficiencyListId).getLast().incrementUnsyncedRegCount();

                String getDeficiencyDataQuery = " SELECT " + TB_DeficiencyFile.COL_SERVER_ID +  ","
                        + TB_DeficiencyFile.COL_FILES_ID + ","
                        + TB_DeficiencyFile.COL_FILE_TYPE + ","
                        + TB_DeficiencyFile.COL_FILE_EXTENSION
                        + " FROM " + TB_DeficiencyFile.TABLENAME
                        + " WHERE " + TB_DeficiencyFile.COL_DEFICIENCY_ID
                        + " = ? "
                        + " AND " + TB_DeficiencyFile.COL_SYNCHRONIZATION_STATUS + " = " + TB_DeficiencyFile.SYNCHRONIZATION_NOT_DONE
                        + " AND " + TB_DeficiencyFile.COL_DELETED + " = 0";

                // Only files of this deficiency that are not yet synchronized and whose Deleted
                // value is exactly 0 are counted.
                Cursor cursorFile = db.rawQuery(getDeficiencyDataQuery, new String[]{String.valueOf(deficiencyId)});
                cursorFile.moveToFirst();

                while (!cursorFile.isAfterLast()) {
                    int deficiencyFileServerId = cursorFile.getInt(cursorFile.getColumnIndex(TB_DeficiencyFile.COL_SERVER_ID));
                    int filesId = cursorFile.getInt(cursorFile.getColumnIndex(TB_DeficiencyFile.COL_FILES_ID));
                    int fileType = cursorFile.getInt(cursorFile.getColumnIndex(TB_DeficiencyFile.COL_FILE_TYPE));
                    String fileExtension = cursorFile.getString(cursorFile.getColumnIndex(TB_DeficiencyFile.COL_FILE_EXTENSION));

                    // Files of unsynced deficiencies (negative ID) are stored under the file row ID.
                    Integer _serverId = deficiencyId < 0 ? deficiencyFileServerId : filesId;

                    // Photos use the temporary full-picture name template with "-!id!-" replaced
                    // by the ID; other types use "<id>.<extension>".
                    switch (fileType) {
                        case TB_DeficiencyFile.FILETYPE_PHOTO: {
                            file = new File(directory, BriveliaConstants.DEFICIENCYLIST_TEMP_FULL_PICTURE_FORMAT.replace("-!id!-", String.valueOf(_serverId)));
                            break;
                        }

                        case TB_DeficiencyFile.FILETYPE_AUDIO:
                        case TB_DeficiencyFile.FILETYPE_VIDEO:
                        case TB_DeficiencyFile.FILETYPE_OTHER: {
                            file = new File(directory, String.valueOf(_serverId) + "." + fileExtension);
                            break;
                        }
                    }
                    // File.length returns 0 for a file that does not exist, so a missing file adds
                    // nothing to the totals.
                    long fileSize = file.length();
                    deficiencyListDataList.get(_miscellaneousDeficiencyListId).getLast().appendData(fileSize);
                    deficiencyListData.getLast().appendData(fileSize);

                    cursorFile.moveToNext();
                }
                cursorFile.close();

                // add the sizes of the status log attachments waiting for upload
                int statusLogId = TB_DeficiencyStatusLog.getStatusLogIdToUpdate(db, deficiencyId, true);
                if (statusLogId != 0) {
                    DeficiencyListStatusLogItem deficiencyListStatusLogItem = TB_DeficiencyStatusFile.getStatusLogItemAttachments(db, context, statusLogId, currentDeficiencyListId, new DeficiencyListStatusLogItem());

                    if(deficiencyListStatusLogItem != null && deficiencyListStatusLogItem.getStatusFiles() != null){
                        for (Attachment statusAttachment : deficiencyListStatusLogItem.getStatusFiles()) {
                            switch (statusAttachment.getFileType()) {
                                case TB_DeficiencyFile.FILETYPE_PHOTO: {
                                    // Status photos are looked up by their Files_ID as
                                    // "<id>.large.jpg" in the same list directory, not through the
                                    // template used above.
                                    file = new File(directory, statusAttachment.getFilesID() + ".large.jpg");
                                    break;
                                }

                                case TB_DeficiencyFile.FILETYPE_AUDIO:
                                case TB_DeficiencyFile.FILETYPE_VIDEO:
                                case TB_DeficiencyFile.FILETYPE_OTHER: {
                                    file = new File(directory, statusAttachment.getFilesID() + "." + statusAttachment.getFileExtension());
                                    break;
                                }
                            }
                            long fileSize = file.length();
                            deficiencyListDataList.get(_miscellaneousDeficiencyListId).getLast().appendData(fileSize);
                            deficiencyListData.getLast().appendData(fileSize);
                        }
                    }
                }
                // fixed 32K overhead per registration
                long uploadDatasLength = 32 * 1024;

                deficiencyListDataList.get(_miscellaneousDeficiencyListId).getLast().appendData(uploadDatasLength);
                deficiencyListData.getLast().appendData(uploadDatasLength);
                c.moveToNext();
            }
            c.close();

            // add the current deficiency list to the result if it wasn't an empty one
            if (deficiencyListData.size() > 1) {
                deficiencyListDataList.put(currentDeficiencyListId, deficiencyListData);
            }
        }
        cursor.close();
        return deficiencyListDataList;
    }

    /**
     * Lowercases with Locale.ROOT so the checks do not depend on the device language. ".dwg" and
     * ".rvt" are tested first, so such names are OTHER even when they start with "image".
     * Examples: "image/jpeg" gives 0, "Video/MP4" gives 1, "application/pdf" gives 3. A null
     * argument throws NullPointerException.
     */
    public static int getFileType(String mimeType){
        mimeType = mimeType.toLowerCase(Locale.ROOT);
        if(mimeType.contains(".dwg") || mimeType.contains(".rvt")) return TB_DeficiencyFile.FILETYPE_OTHER;
        if(mimeType.startsWith("image")) return TB_DeficiencyFile.FILETYPE_PHOTO;
        if(mimeType.startsWith("video")) return TB_DeficiencyFile.FILETYPE_VIDEO;
        if(mimeType.startsWith("audio")) return TB_DeficiencyFile.FILETYPE_AUDIO;
        return TB_DeficiencyFile.FILETYPE_OTHER;
    }
}
