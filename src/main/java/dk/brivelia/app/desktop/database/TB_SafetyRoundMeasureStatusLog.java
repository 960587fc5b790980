/*
 * Stores status log entries for safety round measures and ties them to rows in
 * TB_SafetyRoundMeasureStatusLogAttachment. insertStatusLog drives the write path: it takes the
 * next entry ID and the next attachment and files IDs from the getMaximal helpers, then writes the
 * entry through update. For each new status attachment it moves the picture into a temp file,
 * builds thumbnails and writes an attachment row pointing at the entry. getStatusLog is the read
 * path, loading a measure's entries first and then their attachments in a second query. The ID
 * helpers compare absolute values, because the attachment and files IDs written here are negative.
 */
package dk.brivelia.app.desktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasureStatusLog;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasureStatusLogAttachment;
import dk.brivelia.app.desktop.general.BriveliaConstants;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.Attachment;
import dk.brivelia.general.AttachmentCollection;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;

public class TB_SafetyRoundMeasureStatusLog extends SQL {
  private static final String TAG = TB_SafetyRoundMeasureStatusLog.class.getSimpleName();
  public static String TABLENAME = "SafetyRoundMeasureStatusLog";
  public static String COL_ID = "_id";
  public static String COL_SERVER_ID = "ID";
  public static String COL_SAFETYROUND_MEASURE_ID = "SafetyRoundMeasure_ID";
  public static String COL_CREATE_DATE = "CreateDate";
  public static String COL_CREATED_BY_USER = "CreatedByUser";
  public static String COL_CREATED_BY_COMPANY = "CreatedByCompany";
  public static String COL_STATUS = "Status";
  public static String COL_COMMENT = "Comment";

  public TB_SafetyRoundMeasureStatusLog () {
    super(TB_SafetyRoundMeasureStatusLog.TABLENAME, COL_SERVER_ID);
    createColumn(COL_ID, 1, null, false, false);
    createColumn(COL_SERVER_ID, 1, null, true, true);
    createColumn(COL_SAFETYROUND_MEASURE_ID, 1, null, false, true);
    createColumn(COL_CREATE_DATE, 4, null, false, true);
    createColumn(COL_CREATED_BY_USER, 3, null, false, true);
    createColumn(COL_CREATED_BY_COMPANY, 3, null, false, true);
    createColumn(COL_STATUS, 1, null, false, true);
    createColumn(COL_COMMENT, 3, null, false, true);
  }

  @Override
  public void doCreate(SQLiteDatabase database){
    Log.i(TAG, "doCreate");
    super.doCreate(database);

    String cmd  = "CREATE TABLE "+TB_SafetyRoundMeasureStatusLog.TABLENAME+
                    "(" +
                      COL_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                      COL_SERVER_ID+" INTEGER,"+
                      COL_SAFETYROUND_MEASURE_ID+" INTEGER,"+
                      COL_CREATE_DATE + " DATETIME, " +
                      COL_CREATED_BY_USER + " TEXT, " +
                      COL_CREATED_BY_COMPANY + " TEXT, "+
                      COL_STATUS + " INTEGER, "+
                      COL_COMMENT + " TEXT"+
                    ");";

    database.execSQL(cmd);
  }

  @Override
  public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName){
    Log.i(TAG, "doUpgrade");
    super.doUpgrade(db, programmability, oldVersion, newVersion, tableName);
  }

  /**
   * Inserts (by UPDATE OR INSERT) a status log entry into the database
   * @param db
   * @param statusLog
   * @return the number of updated rows, the row ID of the inserted row, or -1 if error
   */
  public static long update(SQLiteDatabase db, SafetyRoundMeasureStatusLog statusLog){
    ContentValues cv = new ContentValues();
    long rowID = -1;
    String selection;

    cv.put(COL_SERVER_ID, statusLog.getID());

    // Only non-null fields are written. An update therefore leaves a column's stored value alone
    // when the object's field is null, and an insert leaves that column NULL.
    if (statusLog.getSafetyRoundMeasureID() != null) cv.put(COL_SAFETYROUND_MEASURE_ID, statusLog.getSafetyRoundMeasureID());
    if (statusLog.getCreateDate() != null) cv.put(COL_CREATE_DATE, statusLog.getCreateDate());
    if (statusLog.getCreatedByUser() != null) cv.put(COL_CREATED_BY_USER, statusLog.getCreatedByUser());
    if (statusLog.getCreatedByCompany() != null) cv.put(COL_CREATED_BY_COMPANY, statusLog.getCreatedByCompany());
    if (statusLog.getComment() != null) cv.put(COL_COMMENT, statusLog.getComment());
    if (statusLog.getStatus() != null) cv.put(COL_STATUS, statusLog.getStatus());

    try {

      // The row is matched on the server ID column, not on the local _id.
      selection = COL_SERVER_ID + " = " + statusLog.getID();
      // db.update returns the count of changed rows, so 0 means no row has this server ID and the
      // insert path runs. The result is that count, or the new rowid after an insert. It stays -1
      // if update itself throws, but it stays 0 when update matched nothing and insertOrThrow then
      // throws.
      rowID = db.update(TABLENAME, cv, selection, null);

      if (rowID <= 0) {
        rowID = db.insertOrThrow(TABLENAME, null, cv);
      }
    }
    catch (SQLException e){
      e.printStackTrace();
      Log.v(TAG, e.getMessage());
    }

    return rowID;
  }

  /**
   * Returns all status log entries of the measure along with
   * their associated attachments, newest first.
   */
  public static LinkedList<SafetyRoundMeasureStatusLog> getStatusLog(SQLiteDatabase db, 
		  															 int projectID, 
		  															 int measureID){
    String cmd = "";
    SparseArray<SafetyRoundMeasureStatusLog> statusLogHash = new SparseArray<SafetyRoundMeasureStatusLog>();
    LinkedList<SafetyRoundMeasureStatusLog> statusLogs = new LinkedList<SafetyRoundMeasureStatusLog>();
    SafetyRoundMeasureStatusLog sLog = null;
    LinkedList<Integer> logIDs = new LinkedList<Integer>();
    String logIDsString = "";

    // Only entries with a positive server ID are read. measureID is passed as a bound argument,
    // while projectID is used only to build the attachments.
    cmd = "SELECT * FROM "
        + TABLENAME
        + " WHERE "
        + COL_SAFETYROUND_MEASURE_ID + " = ? "
        + " AND "
        + COL_SERVER_ID + " > 0"
        + " ORDER BY ABS ("  + TABLENAME + "." + COL_SERVER_ID + " ) DESC";

    Cursor c = db.rawQuery(cmd, new String[] { String.valueOf(measureID)} );
    while(c.moveToNext()){
      sLog = (SafetyRoundMeasureStatusLog) (new SafetyRoundMeasureStatusLog(db)).fetch(c);
      // SparseArray keeps its keys sorted ascending whatever the insertion order. If two rows
      // share an absolute ID, the later one replaces the earlier in the array, although logIDs
      // still lists both.
      statusLogHash.put(Math.abs(sLog.getID()), sLog);
      logIDs.add(sLog.getID());
    }

    c.close();
    logIDsString = SQL.collectionToString(logIDs, ",");

    cmd = " SELECT * FROM " + TB_SafetyRoundMeasureStatusLogAttachment.TABLENAME +
        " WHERE " +
        TB_SafetyRoundMeasureStatusLogAttachment.TABLENAME + "." + TB_SafetyRoundMeasureStatusLogAttachment.COL_SAFETYROUND_STATUSLOG_ID + " IN ( " + logIDsString + " )";
    c = db.rawQuery(cmd, null);
    while (c.moveToNext()) {
      int statusLogID = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureStatusLogAttachment.COL_SAFETYROUND_STATUSLOG_ID));
      int filesID = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasureStatusLogAttachment.COL_FILES_ID));
      // The lookup uses the absolute ID, matching how the array was keyed. Attachment rows whose
      // log ID has no loaded entry are skipped.
      SafetyRoundMeasureStatusLog statusLog = statusLogHash.get(Math.abs(statusLogID));

      if (statusLog != null){
        // Each matching attachment row adds one Attachment, built from the project and its files
        // ID, to its entry.
        statusLog.addAttachment(Attachment.getStatusAttachment(null, projectID, filesID));
      }
    }
    c.close();

    // Walking the ascending SparseArray from its last index gives newest-first output: keys 2, 4
    // and 9 come out as entries 9, 4 and 2.
    for(int i=statusLogHash.size()-1;i>=0;i--){
        statusLogs.add(statusLogHash.valueAt(i));
    }

    return statusLogs;
  }

  /**
   * Returns the largest absolute server ID plus one, so negative IDs also reserve their magnitude.
   * For IDs 5, -12 and 8 the result is 13. On an empty table MAX is NULL, which Android's SQLite
   * cursor reads as 0, so the result is 1.
   */
  public static Integer getMaximalSafetyRoundLogID(SQLiteDatabase db) {
    String cmd = "";
    Integer maximalId = 0;

    cmd =  " SELECT MAX ( ABS (" + COL_SERVER_ID + ") ) AS 'MAX'"
        + " FROM " + TABLENAME;

    Cursor c = db.rawQuery(cmd, null);
    c.moveToFirst();

    maximalId = c.getInt ( c.getColumnIndex("MAX") );
    c.close();

    return maximalId + 1;
  }

  /**
   * Same rule as getMaximalSafetyRoundLogID, applied to the attachment table's server IDs.
   */
  public static Integer getMaximalSafetyRoundLogAttachmentID(SQLiteDatabase db) {
    String cmd = "";
    Integer maximalId = 0;

    cmd =  " SELECT MAX ( ABS (" + TB_SafetyRoundMeasureStatusLogAttachment.COL_SERVER_ID + ") ) AS 'MAX'"
        + " FROM " + TB_SafetyRoundMeasureStatusLogAttachment.TABLENAME;

    Cursor c = db.rawQuery(cmd, null);
    c.moveToFirst();

    maximalId = c.getInt ( c.getColumnIndex("MAX") );
    c.close();

    return maximalId + 1;
  }

  /**
   * Same rule again, applied to the attachment table's files IDs rather than its row IDs.
   */
  public static Integer getMaximalSafetyRoundLogAttachmentFilesID(SQLiteDatabase db){
    String cmd = "";
    Integer maximalId = 0;

    cmd =  " SELECT MAX ( ABS (" + TB_SafetyRoundMeasureStatusLogAttachment.COL_FILES_ID + ") ) AS 'MAX'"
        + " FROM " + TB_SafetyRoundMeasureStatusLogAttachment.TABLENAME;

    Cursor c = db.rawQuery(cmd, null);
    c.moveToFirst();

    maximalId = c.getInt ( c.getColumnIndex("MAX") );
    c.close();

    return maximalId + 1;
  }

  /**
   * Returns the signed server ID of the measure's entry with the largest absolute ID, or 0 when
   * the measure has none. Unlike getStatusLog, this also considers entries with IDs of 0 or below.
   */
  public static int getStatusLogIdToUpdate(SQLiteDatabase db, Integer measureID) {
    String cmd = "";
    int maximalId = 0;

    cmd = "SELECT * FROM " + TABLENAME
        + " WHERE "
        + COL_SAFETYROUND_MEASURE_ID + " =? ";

    cmd += " ORDER BY ABS (" + COL_SERVER_ID + ") DESC ";

    Cursor c = db.rawQuery(cmd, new String[] { String.valueOf(measureID) } );
    if (c.moveToFirst()){
      maximalId = c.getInt ( c.getColumnIndex(COL_SERVER_ID) );
    }
    c.close();

    return maximalId ;
  }

  // Returns the IDs of the status log entries of the given (comma-separated) measures
  public static String getLogIDs(SQLiteDatabase db, String measureIDs) {
    // measureIDs is inserted verbatim into the IN list, so the caller must pass already formatted
    // values such as "3,8". The cursor is closed here after TB_UUIDStorage.getIDsString has read
    // it.
    String cmd = "SELECT " + COL_SERVER_ID + " AS UUIDStorage_ID FROM " + TABLENAME
        + " WHERE "
        + COL_SAFETYROUND_MEASURE_ID + " IN ( " + measureIDs + " ) ";

    Cursor c = db.rawQuery(cmd, null);
    String logIDsString = TB_UUIDStorage.getIDsString(c);
    c.close();

    return logIDsString;
  }
  
  /**
   * Writes a new status log entry for the measure and stores its new attachments. The result is
   * false if the entry insert, a file move or an attachment row write failed.
   */
  public static boolean insertStatusLog (Context context, 		// General context
		  								 SQLiteDatabase db,	 // SQLite database
		  								 int projectID,       // Associated project
		  								 int measureID,       // Associated measure, the status log entry reflects
		  								 int status,			 // Status
		  								 String comment, 		 // Note (comment)
		  								 String createdByUser,		// User
		  								 String createdByCompany, // Company
		  								 AttachmentCollection statusAttachments  // List of attachments
		  								 ) {
  	
  	// Will hold: Statuslog-id, Status-attachment-id and Status-attachmentfile-id
  	Integer maxStatusLogID = null;
  	Integer maxStatusLogAttachmentID = null;
  	Integer maxStatusLogAttachmentFilesID = null;
  	
  	SafetyRoundMeasureStatusLog statusLog = null;
  	SafetyRoundMeasureStatusLogAttachment statusLogAttachment = null;
  	
  	// Success indicator
  	boolean success = false;
  	
  	// Picture Storage Manager
  	PictureStorageManager pictureStorageManager = PictureStorageManager.getInstance(context);
  	
  	// Get the next status log ID
  	// In order to have ID's when inserting attachment.
  	maxStatusLogID = TB_SafetyRoundMeasureStatusLog.getMaximalSafetyRoundLogID(db);
  	
  	// Creating new status log entry object
  	statusLog = new SafetyRoundMeasureStatusLog(db);
  	
  	// Populate status log entry
  	statusLog.setID(maxStatusLogID);
  	// The entry keeps the positive next ID, while the attachment and files IDs below are stored
  	// negated.
  	statusLog.setSafetyRoundMeasureID(measureID);
  	statusLog.setStatus(status);
  	statusLog.setComment(comment);
  	statusLog.setCreatedByUser(createdByUser);
  	statusLog.setCreatedByCompany(createdByCompany);
  	// The create date is stored as epoch milliseconds written out as a decimal string.
  	statusLog.setCreateDate(String.valueOf(new Date().getTime()));
  	
  	// Insert status log entry:
  	success = TB_SafetyRoundMeasureStatusLog.update(db, statusLog) > 0;
  	
  	// Get first status log attachment ID
  	maxStatusLogAttachmentID = TB_SafetyRoundMeasureStatusLog.getMaximalSafetyRoundLogAttachmentID(db);

  	// Get first status log attachment files ID
  	maxStatusLogAttachmentFilesID = TB_SafetyRoundMeasureStatusLog.getMaximalSafetyRoundLogAttachmentFilesID(db);
  	
  	//Android status attachment
    for (Attachment inp : statusAttachments) {
      // Only NEW_STATUS attachments in INSERT or UPDATE state are handled; the rest are skipped.
      // attachToAttach is non-null exactly when attachFlag is true, so the nested checks agree.
      Attachment attachmentInput = null;

      boolean attachFlag = false;
      Attachment attachToAttach = null;

      attachmentInput = inp;

      //there is new attachment
      if (attachmentInput.getType() == Attachment.AttachmentType.NEW_STATUS &&
          (attachmentInput.getState() == Attachment.AttachmentState.INSERT || attachmentInput.getState() == Attachment.AttachmentState.UPDATE) ) {
        attachFlag = true;
      }

      //and the current attachment is set to attach to the one in attach list
      if (attachFlag){
        attachToAttach = attachmentInput;
      }

      if (attachToAttach != null){
        File file = null, attachmentData;
        statusLogAttachment = new SafetyRoundMeasureStatusLogAttachment(db);

        try {
          if (attachFlag) {
            // One UUIDStorage row is inserted for each handled attachment before its IDs are set.
            Integer uuidStorageID = TB_UUIDStorage.insert(db);
            // The helpers already return max+1, and pre-increment adds one more. If the largest
            // existing absolute ID is 5, the helper returns 6 and the first attachment gets -7,
            // then -8. The files ID follows the same rule.
            statusLogAttachment.setID(-1 * (++maxStatusLogAttachmentID));
            statusLogAttachment.setUuidStorageID(uuidStorageID);
            statusLogAttachment.setFilesID(-1 * (++maxStatusLogAttachmentFilesID));
            statusLogAttachment.setDeleted(0);
            file = new File(attachToAttach.getUri().getPath());
          }

          if (file != null) {
            //picture saving
            // The temp file name puts the absolute files ID in place of "-!id!-".
            attachmentData = Storage.getFile(context, "/Android/data/dk.brivelia.app.desktop/tmp/", BriveliaConstants.DEFICIENCYLIST_TEMP_PICTURE_FORMAT.replace("-!id!-", String.valueOf(Math.abs(statusLogAttachment.getFilesID()))));
            // The non-short-circuit & means the rename always runs, and a single earlier failure
            // keeps success false for the rest of the call.
            success = Storage.renameTo(file, attachmentData, false) & success;
            Log.e(TAG, "Renaming to: " + attachmentData.getPath() + " ; success = " + success);

            // Thumbnails are built from the moved file under the negative files ID. A -1 result
            // throws SQLException, which this IOException catch does not handle, so it leaves the
            // method after the entry row has been written but before this attachment's row.
            int status_Picture_thumbnail_create_ok = pictureStorageManager.createSafetyRoundAttachmentThumbnails(
                                                                              	context,
                                                                               attachmentData,
                                                                               statusLogAttachment.getFilesID(), 
                                                                               projectID
                                                                               );
            
            if (status_Picture_thumbnail_create_ok == -1){
              throw new SQLException("Failed to create thumbnails for new measure attachment");
            }

          }
        } catch (IOException e) {
          // An IOException marks the whole call as failed and clears attachFlag, so no attachment
          // row is written for this item; the loop then goes on with the next attachment.
          e.printStackTrace();
          success = false;
          attachFlag = false;
        }


        if (attachFlag) {
          //a new attachment was created
          statusLogAttachment.setSafetyRoundStatusLogID(maxStatusLogID);  // Set to previous new ID 
          statusLogAttachment.setSyncStatus(1);
          // The attachment row is still written after an earlier failure, but that failure keeps
          // success false.
          success = TB_SafetyRoundMeasureStatusLogAttachment.update(db, statusLogAttachment) > 0 & success;
        }
      }
    }
	 	
  	// True only if the entry write, each rename and each attachment row write succeeded. With no
  	// qualifying attachments it reflects the entry write alone.
  	return success;
  }

}
