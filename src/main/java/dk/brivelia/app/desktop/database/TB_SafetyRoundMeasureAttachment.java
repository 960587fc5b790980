/*
 * Manages a SQLite table that links safety-round measures to picture files, and converts between
 * its rows and the attachment collections used elsewhere. The read methods build an IN (...)
 * filter from measure IDs and group the rows into lists keyed by measure ID. updateAttachments
 * takes an edited collection, gives new attachments negative row and file IDs above the current
 * maxima, moves and thumbnails their files, and then upserts each row through update.
 * estimateUsyncedFilesSize walks a project's unsynchronized safety rounds, their measures and the
 * project's tasks, and adds up the sizes of files still waiting for upload.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import dk.brivelia.app.desktop.PhotoListNewRegistration_Activity;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasureAttachment;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasureStatusLogAttachment;
import dk.brivelia.app.desktop.database.entity.SafetyRoundProject;
import dk.brivelia.app.desktop.entity.RegistrationSynchronizationCollection;
import dk.brivelia.app.desktop.general.BriveliaConstants;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.AttachmentCollection;
import dk.brivelia.general.SynchronizationItem;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Table helper whose constructor hands the table name and the server-ID column to the SQL base
 * class; every query here matches or orders rows by the server ID, not by the local autoincrement
 * key.
 */
public class TB_SafetyRoundMeasureAttachment extends SQL {

    /**
     * SyncStatus values: 1 means the row still has to be uploaded and 0 means it is synchronized;
     * -1 is never stored and only tells getMeasureAttachments to skip the sync-status filter.
     */
    public static final int SYNCHRONIZATION_NOT_DONE=1;
    public static final int SYNCHRONIZATION_DONE=0;
    public static final int SYNCHRONIZATION_ALL=-1;

    /**
     * COL_ID is the local autoincrement key, while COL_SERVER_ID holds the attachment ID, which is
     * negative for rows created on the device by updateAttachments; queries therefore use ABS on
     * it.
     */
    public static String TABLENAME="SafetyRoundMeasureAttachment";
    public static String COL_ID="_id";
    public static String COL_SERVER_ID="ID";

    public static String COL_SAFETYROUND_MEASURE_ID="SafetyRoundMeasure_ID";
    public static String COL_FILES_ID="Files_ID";

    public static String COL_DELETED="Deleted";
    public static String COL_TIMESTAMP="TimeStamp";
    public static String COL_UUID_STORAGE_ID="UUIDStorage_ID";
    public static String COL_SYNC_STATUS="SyncStatus";


    private static final String TAG = "TB_SafetyRoundMeasureAttachment";

    public TB_SafetyRoundMeasureAttachment()
    {
        super(TABLENAME, COL_SERVER_ID);

        // Each createColumn call describes one column to the base class, and the set matches the
        // CREATE TABLE in doCreate, so adding or renaming a column means changing both places.
        createColumn(COL_ID,                1,null,                             false,  false);
        createColumn(COL_SERVER_ID,         1,null,                             true,   true);

        createColumn(COL_SAFETYROUND_MEASURE_ID,1,null,                           false,  true);
        createColumn(COL_FILES_ID,               1,null,                             false,   true);

        createColumn(COL_DELETED,       5,null,                             false,  true);
        createColumn(COL_TIMESTAMP,     3,null,                             false,  true);
        createColumn(COL_UUID_STORAGE_ID,1,null,                           false,   true);
        createColumn(COL_SYNC_STATUS,   1,null,                             false,  true);
    }

    // Create table
    public void doCreate(SQLiteDatabase db)
    {
        Log.i(TAG, "doCreate");

        // The base class runs its own creation step before the CREATE TABLE statement; the column
        // order here differs from the constructor, which does no harm because columns are always
        // addressed by name.
        super.doCreate(db);
        db.execSQL(
                "CREATE TABLE "                         + TABLENAME + "("
                        + COL_ID                        + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + COL_SERVER_ID                 + " INTEGER,"
                        + COL_SAFETYROUND_MEASURE_ID    + " INTEGER,"
                        + COL_FILES_ID                  + " INTEGER,"
                        + COL_DELETED                   + " BOOLEAN,"
                        + COL_TIMESTAMP                 + " TEXT,"
                        + COL_SYNC_STATUS               + " INTEGER,"
                        + COL_UUID_STORAGE_ID           + " INTEGER);");
    }

    // Upgrade table
    public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion,String tableName)
    {
        Log.i(TAG, "doUpgrade");

        // No table-specific migration exists, so all schema upgrade handling is left to the base
        // class.
        super.doUpgrade(db, programmability, oldVersion, newVersion,tableName);
    }
    /**
     * Upsert keyed on the server ID: it first tries an UPDATE of rows whose ID equals
     * data.getID(), and it inserts a new row only when nothing matched. Null fields are left out
     * of the values, so an update keeps their stored column values, and the timestamp column is
     * never written. Returns the number of updated rows or the new row ID, or -1 when SQLite
     * raised an SQLException.
     */
    public static long update(SQLiteDatabase mDb, SafetyRoundMeasureAttachment data) {

        // New content map
        ContentValues values = new ContentValues();
        // Write information to Content values
        values.put(COL_SERVER_ID          , data.getID());

        if(data.getSafetyRoundMeasureID()!= null) {
            values.put(COL_SAFETYROUND_MEASURE_ID, data.getSafetyRoundMeasureID());
        }
        if(data.getFilesID() != null) {
            values.put(COL_FILES_ID, data.getFilesID());
        }
        if(data.getDeleted()!=null) {
            // Deleted is stored as 1 or 0, which is what the "Deleted = 0" filters in the read
            // queries compare against.
            values.put(COL_DELETED, data.getDeleted() ? 1 : 0);
        }

        if(data.getUuidStorageID()!= null){
            values.put(COL_UUID_STORAGE_ID,data.getUuidStorageID());
        }
        if(data.getSyncStatus()!= null){
            values.put(COL_SYNC_STATUS,data.getSyncStatus());
        }

        long ret = -1;
        // Update existing entries
        try {
            // The ID is concatenated into the WHERE clause, so a negative local ID yields, for
            // example, "ID = -11".
            ret = mDb.update(TABLENAME, values, COL_SERVER_ID + " = " + data.getID(), null);

            // If no values was updated, insert new
            if(ret <= 0) {
                ret = mDb.insertOrThrow(TABLENAME, null, values);
            }

        } catch (SQLException e) {
            e.printStackTrace();
            Log.v(TAG,e.getMessage());
        }

        return ret;
    }
    /**
     * selection must be a comma-separated list of measure server IDs, and it is inserted as given
     * into IN ( ... ). For example, "3,-7" with syncStatus 1 and deleted false produces
     * "SafetyRoundMeasure_ID IN ( 3,-7 )  AND Deleted = 0  AND SyncStatus = 1". Measures without
     * attachments get no key in the returned array.
     */
    public static SparseArray<List<SafetyRoundMeasureAttachment>> getMeasureAttachments(SQLiteDatabase db,
                                                                                        String selection, Integer syncStatus, boolean deleted){

        SparseArray<List<SafetyRoundMeasureAttachment>> measureAttachments = new SparseArray<>();
        String syncStatusSelection = "";
        String deletedSelection = "";

        // syncStatus is unboxed for this comparison, so it must not be null; SYNCHRONIZATION_ALL
        // leaves sync status unfiltered.
        if(syncStatus != SYNCHRONIZATION_ALL){
            syncStatusSelection = " AND " + TB_SafetyRoundMeasureAttachment.COL_SYNC_STATUS + " = " +syncStatus;
            syncStatusSelection = syncStatusSelection+"";
        }
        else{
            syncStatusSelection = "";
        }

        // Passing deleted as true does not limit the result to deleted rows; it removes the
        // filter, so deleted and live rows are both returned.
        if(!deleted) {
            deletedSelection = " AND " + TB_SafetyRoundMeasureAttachment.COL_DELETED + " = 0 ";
            deletedSelection = deletedSelection +"";
        }
        else{
            deletedSelection = "";
        }
        String sel = TB_SafetyRoundMeasureAttachment.COL_SAFETYROUND_MEASURE_ID + " IN ( "+selection+" ) " + deletedSelection + syncStatusSelection;
        // Ordering by ABS(ID) puts negative local IDs among the positive ones by magnitude; rows
        // with IDs 5, -2 and 3 come back as -2, 3, 5, and each measure's list keeps that order.
        Cursor attachmentCursor = db.query(TB_SafetyRoundMeasureAttachment.TABLENAME,null
                ,sel
                ,null
                ,null,null
                ,"ABS("+TB_SafetyRoundMeasureAttachment.COL_SERVER_ID+") ASC ");
        while(attachmentCursor.moveToNext()){
            // Each cursor row is read into a new entity object through fetch, so entries in the
            // lists are separate instances.
            SafetyRoundMeasureAttachment attachment = new SafetyRoundMeasureAttachment(db);
            attachment = (SafetyRoundMeasureAttachment) attachment.fetch(attachmentCursor);
            int measureID = attachment.getSafetyRoundMeasureID();

            // A measure's list is created the first time one of its attachments appears, and later
            // rows for the same measure are appended to it.
            if(measureAttachments.get(measureID) == null){
                measureAttachments.put(measureID,new LinkedList<SafetyRoundMeasureAttachment>());
            }

            List<SafetyRoundMeasureAttachment> attachments = measureAttachments.get(measureID);
            attachments.add(attachment);
        }
        //End of SafetyRoundMeasure loop
        attachmentCursor.close();

        return measureAttachments;
    }
    /**
     * Looks up the server IDs of all measures belonging to the given safety round, turns them into
     * an ID list string, and delegates to the selection-based overload, so the result is keyed by
     * measure ID in the same way.
     */
    public static SparseArray<List<SafetyRoundMeasureAttachment>> getMeasureAttachments(SQLiteDatabase db,
                                                                      Integer SafetyRoundID,Integer syncStatus,boolean deleted){

        //Get all SafetyRound_Measure in SafetyRound
        Cursor measureCursor = db.query(TB_SafetyRoundMeasure.TABLENAME,null,
                TB_SafetyRoundMeasure.COL_SAFETYROUND_ID    +" = "+SafetyRoundID,
                null,null,null,null);

        String SafetyRoundMeasureIDs = SQL.getServerIDsString(measureCursor);
        measureCursor.close();
        return getMeasureAttachments(db,SafetyRoundMeasureIDs,syncStatus,deleted);

    }
    /**
     * Uses the measure's own ID as a one-element selection and returns an empty list instead of
     * null when the measure has no matching attachments.
     */
    public static List<SafetyRoundMeasureAttachment> getAttachments(SQLiteDatabase db,Integer SafetyRoundMeasureID,
                                                                    Integer syncStatus,boolean deleted) {

        //Getting attachments for this SafetyRoundMeasureID
        SparseArray<List<SafetyRoundMeasureAttachment>> measureAttachmentsSparseArray =
                TB_SafetyRoundMeasureAttachment.getMeasureAttachments(db, String.valueOf(SafetyRoundMeasureID),syncStatus,deleted);

        //check if any attachments for the measure else set empty list
        List<SafetyRoundMeasureAttachment> attachmentList;

        if(measureAttachmentsSparseArray.get(SafetyRoundMeasureID) == null){
            attachmentList = new LinkedList<>();
        }
        else{
            attachmentList = measureAttachmentsSparseArray.get(SafetyRoundMeasureID);
        }


        return attachmentList;
    }
    /**
     * Turns stored rows into EXISTING attachments in state NONE, with a Uri built from the files
     * ID text, so files ID -12 becomes the Uri "-12". The row's server ID goes into the list ID so
     * that getAttachmentList and updateAttachments can map the edited attachment back to the same
     * row.
     */
    public static AttachmentCollection getAttachmentCollection(List<SafetyRoundMeasureAttachment> attachmentList) {

        AttachmentCollection collection = new AttachmentCollection();

        for(SafetyRoundMeasureAttachment attachment : attachmentList){
            Attachment a = new Attachment(Uri.parse(String.valueOf(attachment.getFilesID())),
                    0,
                    Attachment.AttachmentType.EXISTING,
                    Attachment.AttachmentState.NONE,
                    attachment.getFilesID());

            a.setListID(attachment.getID());
            collection.add(a);
        }


        return collection;
    }
    /**
     * Converts a collection back into row entities for one measure without touching the database.
     * A DELETE state sets Deleted to true, and only the UPDATE and INSERT states mark the row as
     * not synchronized; every other state, DELETE and NONE included, gives SYNCHRONIZATION_DONE.
     */
    public static List<SafetyRoundMeasureAttachment> getAttachmentList(SQLiteDatabase db,
                                                           AttachmentCollection attachmentCollection,
                                                           Integer measureID) {
        List<SafetyRoundMeasureAttachment> attachmentList = new LinkedList<>();

        for(Attachment a : attachmentCollection){

            SafetyRoundMeasureAttachment att = new SafetyRoundMeasureAttachment(db);

            att.setID(a.getListID());
            att.setSafetyRoundMeasureID(measureID);
            att.setFilesID(a.getFilesID());
            att.setDeleted(a.getState() == Attachment.AttachmentState.DELETE);
            att.setSyncStatus(a.getState() == Attachment.AttachmentState.UPDATE ||
                    a.getState() == Attachment.AttachmentState.INSERT ? SYNCHRONIZATION_NOT_DONE : SYNCHRONIZATION_DONE);
            attachmentList.add(att);

        }

        return attachmentList;
    }
    /**
     * Returns the files IDs as strings in list order; an empty list yields an empty array.
     */
    public static String[] getFileData(List<SafetyRoundMeasureAttachment> list) {
        String[] fileData = new String[list.size()];

        for(int i = 0 ; i < list.size() ; i++){
            fileData[i] = String.valueOf(list.get(i).getFilesID());
        }

        return fileData;
    }
    /**
     * Get the highest ID used for SafetyRoundMeasureAttachments
     * @param db SQLiteDatabase
     * @return Integer representing the highest ID used
     */
    public static Integer getMaximalSafetyRoundAttachmentID(SQLiteDatabase db) {

        // Returns one more than the largest absolute server ID, so positive server IDs and
        // negative local IDs both count: IDs 4 and -9 give 10. An aggregate with no GROUP BY
        // always returns one row, which is why moveToFirst is followed straight by a read.
        String sql = " SELECT MAX ( ABS ("+TB_SafetyRoundMeasureAttachment.COL_SERVER_ID+") ) AS 'MAX' FROM "+TB_SafetyRoundMeasureAttachment.TABLENAME;
        Integer maxID = 0;

        Cursor c = db.rawQuery(sql, null);

        c.moveToFirst();

        maxID = c.getInt(c.getColumnIndex("MAX"));
        c.close();
        return maxID+1;

    }
    public static Integer getMaximalSafetyRoundFilesID(SQLiteDatabase db) {

        // Same calculation over the files IDs, used so that new files get IDs beyond every
        // existing one in either sign.
        String sql = " SELECT MAX ( ABS ("+TB_SafetyRoundMeasureAttachment.COL_FILES_ID+") ) AS 'MAX' FROM "+TB_SafetyRoundMeasureAttachment.TABLENAME;
        Integer maxID = 0;

        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();

        maxID = c.getInt(c.getColumnIndex("MAX"));
        c.close();
        return maxID+1;

    }
    /**
     * Applies an edited attachment collection to one measure: it writes a row for each inserted,
     * updated or deleted attachment, moves new and updated files into place, and deletes removed
     * files. Returns false if the collection is null or if any rename or row write fails; the loop
     * still goes on to the remaining attachments.
     */
    public static boolean updateAttachments(Context c, SQLiteDatabase db,
                                            Integer measureID,
                                            AttachmentCollection attachments, Integer thumbnailSize) {

        PictureStorageManager sm = PictureStorageManager.getInstance(c);

        // Both maxima are read once before the loop and pre-incremented for each insert, so
        // inserts in one call get consecutive IDs. If the largest existing absolute ID is 9, the
        // method returns 10, and the first two new attachments get -11 and -12.
        Integer maxAttachmentID = getMaximalSafetyRoundAttachmentID(db);
        Integer maxFilesID = getMaximalSafetyRoundFilesID(db);
        boolean insertOK;
        boolean ret = true;
        //copy files from temporary dir to actual dir
        if (attachments == null) {
            return false;
        }
        for (Attachment a : attachments) {
            SafetyRoundMeasureAttachment attachment = new SafetyRoundMeasureAttachment(db);

            // check if the attachment is new
            insertOK = (a.getType() == Attachment.AttachmentType.NEW &&
                    a.getState() == Attachment.AttachmentState.INSERT) ? true : false;


            boolean updateOK = (a.getType() == Attachment.AttachmentType.EXISTING &&
                    a.getState() == Attachment.AttachmentState.UPDATE) ? true : false;


            boolean deleteOK = (a.getType() == Attachment.AttachmentType.EXISTING &&
                    a.getState() == Attachment.AttachmentState.DELETE) ? true : false;

            try {
                //In case of insert generate a UUID and new negative IDs
                //If file is updated keep its IDs
                //If file is deleted then set deleted to true
                if (insertOK) {
                    // A UUID storage row is created for every new attachment, and its ID is kept
                    // on the attachment for later upload; getUUIDs reads it back.
                    Integer uuidID = TB_UUIDStorage.insert(db);
                    attachment.setID(++maxAttachmentID * -1);
                    attachment.setUuidStorageID(uuidID);

                    attachment.setFilesID((++maxFilesID) * -1);
                    attachment.setDeleted(false);
                }
                else if (updateOK) {
                    // Updated and deleted attachments reuse the row ID and files ID placed in the
                    // collection by getAttachmentCollection, so the upsert overwrites their
                    // existing row.
                    attachment.setID(a.getListID());
                    attachment.setFilesID(a.getFilesID());
                    attachment.setDeleted(false);
                }
                else if (deleteOK) {
                    attachment.setID(a.getListID());
                    attachment.setFilesID(a.getFilesID());
                    attachment.setDeleted(true);
                }

                if (insertOK || updateOK) {
                    // The source is the attachment's current file path. The target name takes the
                    // temporary picture format and replaces "-!id!-" with the absolute files ID,
                    // so files ID -11 gives a name containing 11.
                    File source = new File(a.getUri().getPath());


                    File f = Storage.getFile(c, "/Android/data/dk.brivelia.app.desktop/tmp/", BriveliaConstants.DEFICIENCYLIST_TEMP_PICTURE_FORMAT
                            .replace("-!id!-",
                                    String.valueOf(Math.abs(attachment.getFilesID()))));

                    // Each rename result is combined into ret, as are the row write results.
                    boolean renamed = Storage.renameTo(source, f, false);
                    // The non-short-circuit AND makes ret stay false after any failed rename,
                    // while processing goes on.
                    ret = renamed & ret;

                    Log.e(TAG, "Renaming to: " + f.getPath() + " ; success = " + renamed);

                    //Create thumbnails
                    Integer tres = sm.createSafetyRoundAttachmentThumbnails(c, f, attachment.getFilesID(), thumbnailSize);
                    if (tres == -1) {
                        throw new SQLException("Failed to create thumbnails for new measure attachment");
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                ret = false;
                continue;
            }

            //Inserting EVERYTHING or Updating
            if (insertOK || updateOK || deleteOK) {
                // Every handled attachment, deletions included, is tied to the measure and marked
                // as not synchronized, so it is picked up by the next upload.
                attachment.setSafetyRoundMeasureID(measureID);
                attachment.setSyncStatus(SYNCHRONIZATION_NOT_DONE);

                //Update / insert row database
                long tres = TB_SafetyRoundMeasureAttachment.update(db, attachment);
                // update returns -1 on an SQL failure, and any value of 0 or below clears ret.
                ret = (tres > 0) & ret;

            }

            if (deleteOK) {
                // The file is removed only after its row has been marked deleted; the row itself
                // stays in the table with Deleted set to 1.
                PhotoListNewRegistration_Activity.deleteAttachmentFromSdCard(a.getUri().getPath());
            }

        }
        return ret;
    }
    /**
     * Collects the non-null UUID storage IDs of all attachments whose measure is in measureIDs, a
     * comma-separated list inserted as given. Deleted rows are included, and
     * TB_UUIDStorage.getIDsString formats the result.
     */
    public static String getUUIDs(SQLiteDatabase db,String measureIDs) {
        String uuids;
        String sql = "SELECT "+TB_SafetyRoundMeasureAttachment.COL_UUID_STORAGE_ID
                +" FROM "+TB_SafetyRoundMeasureAttachment.TABLENAME +" WHERE "
                +TB_SafetyRoundMeasureAttachment.COL_SAFETYROUND_MEASURE_ID
                +" IN ( "+measureIDs+" ) AND "
                +TB_SafetyRoundMeasureAttachment.COL_UUID_STORAGE_ID+" NOT NULL";

        Cursor cursor = db.rawQuery(sql, null);
        uuids = TB_UUIDStorage.getIDsString(cursor);
        cursor.close();

        return uuids;
    }

    /**
     * Builds an ordered map of synchronization collections: the total entry comes first, then one
     * entry per unsynchronized safety round keyed by its ID, then the tasks entry when there are
     * tasks. In each collection the first item is a header, and sizes and counts build up on the
     * last item added.
     */
    public static LinkedHashMap<Integer, RegistrationSynchronizationCollection> estimateUsyncedFilesSize(SQLiteDatabase db,Context c,Integer SafetyRoundProjectID) {

        // Reserved item IDs for the total, safety round header and task entries
        final Integer totalID = 2147483646;
        final Integer safetyRoundHeaderID = 2147483644;
        final Integer taskID = 2147483642;

        SafetyRoundProject project = new SafetyRoundProject(db);
        project = (SafetyRoundProject) project.get(SafetyRoundProjectID);
        PictureStorageManager sm = PictureStorageManager.getInstance(c);

        LinkedHashMap<Integer, RegistrationSynchronizationCollection> registrationSynchronizationCollectionLinkedHashMap = new LinkedHashMap<>();
        Long uploadSize = 0l;
        RegistrationSynchronizationCollection totalRegistrationSynchronizationCollectionList = new RegistrationSynchronizationCollection();
        // Parameterized by measure ID, this query picks only unsynchronized, non-deleted
        // attachments. It is reused for both safety-round measures and tasks.
        String sql = " SELECT "+COL_SERVER_ID+","+TB_SafetyRoundMeasureAttachment.COL_FILES_ID
                +" FROM " + TB_SafetyRoundMeasureAttachment.TABLENAME
                +" WHERE " + TB_SafetyRoundMeasureAttachment.COL_SAFETYROUND_MEASURE_ID +"= ? "
                + " AND " +  TB_SafetyRoundMeasureAttachment.COL_SYNC_STATUS + " = " + SYNCHRONIZATION_NOT_DONE + " AND " + TB_SafetyRoundMeasureAttachment.COL_DELETED + " = 0";
        //total size
        totalRegistrationSynchronizationCollectionList.add(new SynchronizationItem(totalID,""));
        // The total collection is inserted first so it comes first when the LinkedHashMap is
        // iterated; its single item collects every size and count below.
        registrationSynchronizationCollectionLinkedHashMap.put(totalID,totalRegistrationSynchronizationCollectionList);
        //Get safety rounds of this project
        Cursor SafetyRoundCursor = TB_SafetyRound.getSafetyRoundCursor(db,SafetyRoundProjectID,true);
        SafetyRoundCursor.moveToFirst();


        while(!SafetyRoundCursor.isAfterLast()){

            //Get SafetyRound information
            int SynchronizationStatus = SafetyRoundCursor.getInt(SafetyRoundCursor.getColumnIndex(TB_SafetyRound.COL_SYNC_STATUS));
            int SafetyRoundID = SafetyRoundCursor.getInt(SafetyRoundCursor.getColumnIndex(TB_SafetyRound.COL_SERVER_ID));
            String SafetyRoundName = SafetyRoundCursor.getString(SafetyRoundCursor.getColumnIndex(TB_SafetyRound.COL_NAME));

            // Only safety rounds whose SyncStatus is 1 are counted. Other rounds are skipped, but
            // their cursor still advances at the end of the loop.
            if(SynchronizationStatus == 1) {

                RegistrationSynchronizationCollection registrationSynchronizationCollectionList = new RegistrationSynchronizationCollection();
                registrationSynchronizationCollectionList.add(new SynchronizationItem(safetyRoundHeaderID, SafetyRoundName));
                // The round item is added after the header, so getLast() returns it and the
                // measure sizes accumulate there rather than on the header.
                registrationSynchronizationCollectionList.add(new SynchronizationItem(SafetyRoundID,SafetyRoundName));

                // Each unsynchronized round adds one to the unsynchronized registration count on
                // the total item.
                totalRegistrationSynchronizationCollectionList.getLast().incrementUnsyncedRegCount();

                Cursor measureCursor = TB_SafetyRoundMeasure.getMeasureCursor(db,SafetyRoundID);

                uploadSize = 0l;
                measureCursor.moveToFirst();
                while (!measureCursor.isAfterLast()) {
                    // uploadSize is reset for each measure, because each measure's size is
                    // appended on its own rather than as a running total.
                    uploadSize = 0l;
                    int SafetyRoundMeasureID = measureCursor.getInt(measureCursor.getColumnIndex(TB_SafetyRoundMeasure.COL_SERVER_ID));
                    /**
                     * Calculate measure attachment sizes
                     */
                    Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(SafetyRoundMeasureID)});
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int attachmentPK = cursor.getInt(cursor.getColumnIndex(COL_SERVER_ID));
                        int filesID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMeasureAttachment.COL_FILES_ID));

                        String fileName = sm.getFullFileName(String.valueOf(SafetyRoundProjectID), filesID, 22);
                        File file = new File(fileName);

                        // Files that are missing on disk add nothing to the estimate.
                        if (file.exists()) {
                            uploadSize += file.length();
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();

                    Integer statusLogID = TB_SafetyRoundMeasureStatusLog.getStatusLogIdToUpdate(db, SafetyRoundMeasureID);

                    // A status log ID of 0 means the measure has no pending status log, so there
                    // are no log attachments to add.
                    if (statusLogID != 0) {
                        List<SafetyRoundMeasureStatusLogAttachment> logAttachmentList =
                                TB_SafetyRoundMeasureStatusLogAttachment.getStatusLogAttachments(db, statusLogID, 1);

                        if (logAttachmentList != null) {
                            for (SafetyRoundMeasureStatusLogAttachment a : logAttachmentList) {
                                String fileName = sm.getFullFileName(String.valueOf(SafetyRoundProjectID), a.getFilesID(), 22);
                                File file = new File(fileName);

                                if (file.exists()) {
                                    uploadSize += file.length();
                                }
                            }
                        }

                    }

                    // The measure's size goes to both the total item and the round item. A measure
                    // with files of 200,000 and 50,000 bytes adds 250,000 and then 32,768 more,
                    // for 282,768 on each.
                    registrationSynchronizationCollectionLinkedHashMap.get(totalID).getLast().appendData(uploadSize);
                    registrationSynchronizationCollectionList.getLast().appendData(uploadSize);

                    //Add a small amount of data : bytes representing a single ID.
                    registrationSynchronizationCollectionLinkedHashMap.get(totalID).getLast().appendData(1024 * 32l);
                    registrationSynchronizationCollectionList.getLast().appendData(1024 * 32l);

                    //Move for the next SafetyRound measure in the measure cursor
                    measureCursor.moveToNext();
                }
                if (registrationSynchronizationCollectionList.size() > 1) {
                    registrationSynchronizationCollectionLinkedHashMap.put(SafetyRoundID, registrationSynchronizationCollectionList);
                }
                measureCursor.close();
            }
            SafetyRoundCursor.moveToNext();

            //END OF SafetyRound loop
        }
        SafetyRoundCursor.close();

        RegistrationSynchronizationCollection tasksRegistrationSynchronizationCollectionList= new RegistrationSynchronizationCollection();
        tasksRegistrationSynchronizationCollectionList.add(new SynchronizationItem(taskID, "Tasks"));
        // Tasks are handled like round measures, except that only their own attachments are
        // measured and no status log attachments are added. Each task also adds one to the total
        // count and gets its own item, named by getDn, which receives its size.
        List<SafetyRoundMeasure> tasks = TB_SafetyRoundMeasure.getTasks(db, SafetyRoundProjectID,4,project.getAccessType());
        for(SafetyRoundMeasure measure : tasks)
        {
            tasksRegistrationSynchronizationCollectionList.add(new SynchronizationItem(measure.getID(),measure.getDn()));
            registrationSynchronizationCollectionLinkedHashMap.get(totalID).getLast().incrementUnsyncedRegCount();

            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(measure.getID())});
            uploadSize = 0l;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int attachmentPK = cursor.getInt(cursor.getColumnIndex(COL_SERVER_ID));
                int filesID = cursor.getInt(cursor.getColumnIndex(TB_SafetyRoundMeasureAttachment.COL_FILES_ID));

                String fileName = sm.getFullFileName(String.valueOf(SafetyRoundProjectID), filesID, 22);
                File file = new File(fileName);

                if (file.exists()) {
                    uploadSize += file.length();
                }

                cursor.moveToNext();
            }
            cursor.close();

            registrationSynchronizationCollectionLinkedHashMap.get(totalID).getLast().appendData(uploadSize);
            tasksRegistrationSynchronizationCollectionList.getLast().appendData(uploadSize);

            //Add a small amount of data : bytes representing a single ID.
            registrationSynchronizationCollectionLinkedHashMap.get(totalID).getLast().appendData(1024 * 32l);
            tasksRegistrationSynchronizationCollectionList.getLast().appendData(1024 * 32l);


        }
        // The header item alone gives a size of 1, so the tasks entry is added only when at least
        // one task was found.
        if(tasksRegistrationSynchronizationCollectionList.size()>1) {
            registrationSynchronizationCollectionLinkedHashMap.put(taskID,tasksRegistrationSynchronizationCollectionList);
        }

        return registrationSynchronizationCollectionLinkedHashMap;
    }
}
