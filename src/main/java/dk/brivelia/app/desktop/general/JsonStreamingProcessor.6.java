package dk.brivelia.app.desktop.general;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.TB_SafetyRound;
import dk.brivelia.app.desktop.database.TB_SafetyRoundDrawing;
import dk.brivelia.app.desktop.database.TB_SafetyRoundDrawingArea;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMarker;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureAttachment;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasurePoint;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureStatusLog;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureStatusLogAttachment;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureTrade;
import dk.brivelia.app.desktop.database.TB_SafetyRoundProject;
import dk.brivelia.app.desktop.database.TB_SafetyRoundTrade;
import dk.brivelia.general.async.ProgressTracker;

import java.io.IOException;

/**
 * Writes records streamed from the server into the local SQLite database one object at a time.
 * Each object either replaces a row keyed by its server ID or deletes it, depending on its Deleted
 * flag. A failed update surfaces as an IOException.
 */
public class JsonStreamingProcessor {

  private ProgressTracker onProgressListener;
  private Context context;
  private Bundle progressBundle;
  private String mValuesTimeStamp;
  private int objectsCount;
  private int objectsProcessed;


  /**
   * Stores or deletes a single safety round project record in the local database.
   */
  private void processSafetyRoundProjects(SQLiteDatabase db, Class<?> cls, ContentValues values, boolean isCompleted) throws IOException
  {
    boolean objectProcessed = true;

    // On the completion call this method does nothing and returns normally, because
    // objectProcessed starts as true.
    if (!isCompleted)
    {
      if (cls == TB_SafetyRoundProject.class)
      {
        TB_SafetyRoundProject project = new TB_SafetyRoundProject();
        final int   serverID = values.getAsInteger("ID");
        // Project records read "Deleted" as a Boolean, while every other type compares an integer
        // to 1. Both "ID" and "Deleted" must be present, because a missing key unboxes null and
        // throws NullPointerException instead of IOException.
        final Boolean deleted = values.getAsBoolean("Deleted");

        project.setValue(TB_SafetyRoundProject.COL_SERVER_ID          , serverID);
        if (!deleted)
        {
          project.setValue(TB_SafetyRoundProject.COL_SN               , values.getAsString ("SN"));
          project.setValue(TB_SafetyRoundProject.COL_NAME             , values.getAsString ("Name"));
          project.setValue(TB_SafetyRoundProject.COL_CITY             , values.getAsString ("City"));
          project.setValue(TB_SafetyRoundProject.COL_COUNTRY          , values.getAsString ("Country"));
          project.setValue(TB_SafetyRoundProject.COL_CREATION_DATE    , values.getAsString ("CreationDate"));
          project.setValue(TB_SafetyRoundProject.COL_CREATED_BY       , values.getAsString ("CreatedBy"));
          project.setValue(TB_SafetyRoundProject.COL_FILES_ID         , values.getAsInteger("Files_ID"));
          project.setValue(TB_SafetyRoundProject.COL_ACCESS_TYPE      , values.getAsInteger("AccessType"));
          project.setValue(TB_SafetyRoundProject.COL_LAST_LOGIN_DATE  , values.getAsString ("LastLoginDate"));
          project.setValue(TB_SafetyRoundProject.COL_N_MEASURES       , values.getAsInteger("NumberOfMeasures"));
          project.setValue(TB_SafetyRoundProject.COL_N_DEF_MEASURES   , values.getAsInteger("NumberOfDefaultMeasures"));
          project.setValue(TB_SafetyRoundProject.COL_N_NONE_MEASURES  , values.getAsInteger("NumberOfNoneMeasures"));
          project.setValue(TB_SafetyRoundProject.COL_N_MODERATE_MEASURES, values.getAsInteger("NumberOfModerateMeasures"));
          project.setValue(TB_SafetyRoundProject.COL_N_SEVERE_MEASURES, values.getAsInteger("NumberOfSevereMeasures"));
          project.setValue(TB_SafetyRoundProject.COL_N_ACTIVE_TASKS   , values.getAsInteger("NumberOfActiveTasks"));
          project.setValue(TB_SafetyRoundProject.COL_N_TOTAL_MEASURES , values.getAsInteger("TotalNumberOfMeasures"));
          project.setValue(TB_SafetyRoundProject.COL_N_TOTAL_TASKS    , values.getAsInteger("TotalNumberOfTasks"));
          project.setValue(TB_SafetyRoundProject.COL_DEFINITIONS_TIMESTAMP, values.getAsString ("TimeStamp"));
          objectProcessed = project.doUpdate(db);
        }
        else
        {
          // The delete result is ignored and the step always counts as success, so a delete never
          // makes this method throw.
          project.doDelete(db, context);
          objectProcessed = true;
        }
      }
      else
      {
        // An unexpected class fails the call before anything is written for it.
        throw new IOException("Invalid class: " + cls.getName());
      }
    }
    // Reached with false only when doUpdate reports failure.
    if (!objectProcessed)
      throw new IOException("Object processing failed");
  }




  /**
   * Stores or deletes a single safety round related record in the local database
   * and reports progress every tenth processed object.
   */
  private void processSafetyRoundData(SQLiteDatabase db, Class<?> cls, ContentValues values, boolean isCompleted) throws IOException
  {
    // Every branch below either assigns this or throws, so the starting value never decides the
    // result.
    boolean objectProcessed = false;

    // The completion call is checked before cls, so the class passed with it is never looked at.
    // It only captures the "ts" value for later use and counts as a success.
    if (isCompleted)
    {
      mValuesTimeStamp = values.getAsString("ts");
      objectProcessed  = true;
    }
    else
    if (cls == TB_Constants.class)
    {
      // The TB_Constants record carries no row data. It only supplies the total that progress
      // reports use as object_count, so it should arrive before the rows it counts.
      objectsCount = values.getAsInteger("elements_count");
      objectProcessed   = true;
    }
    else
    if (cls == TB_SafetyRound.class)
    {
      TB_SafetyRound round = new TB_SafetyRound();
      final int   serverID = values.getAsInteger("ID");
      // Only the value 1 counts as deleted. Any other integer keeps or updates the row.
      final Boolean deleted = (values.getAsInteger("Deleted") == 1);

      round.setValue(TB_SafetyRoundDrawing.COL_SERVER_ID, serverID);
      if (!deleted)
      {
        round.setValue(TB_SafetyRound.COL_SAFETYROUND_PROJECT_ID , values.getAsInteger("SafetyRoundProject_ID"));
        round.setValue(TB_SafetyRound.COL_IS_DRAFT               , values.getAsInteger("IsDraft"));
        round.setValue(TB_SafetyRound.COL_NAME                   , values.getAsString("Name"));
        round.setValue(TB_SafetyRound.COL_INSPECTION_DATE        , values.getAsString("InspectionDate"));
        round.setValue(TB_SafetyRound.COL_PARTICIPANTS           , values.getAsString("Participants"));
        // This branch only runs when deleted is false, so COL_DELETED is always written as false
        // here.
        round.setValue(TB_SafetyRound.COL_DELETED                , deleted);
        round.setValue(TB_SafetyRound.COL_UUID_STORAGE_ID        , values.getAsInteger("UUIDStorage_ID"));
        objectProcessed = round.doUpdate(db);
      }
      else
      {
        // A deleted record only has its server ID set before doDelete runs. No other fields are
        // copied for it.
        round.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    if (cls == TB_SafetyRoundDrawing.class)
    {
      TB_SafetyRoundDrawing drawing = new TB_SafetyRoundDrawing();
      final int   serverID = values.getAsInteger("ID");
      final Boolean deleted = values.getAsInteger("Deleted") == 1;

      drawing.setValue(TB_SafetyRoundDrawing.COL_SERVER_ID, serverID);
      if (!deleted)
      {
        drawing.setValue(TB_SafetyRoundDrawing.COL_SAFETYROUND_DRAWING_AREA_ID, values.getAsInteger("SafetyRoundDrawingArea_ID"));
        drawing.setValue(TB_SafetyRoundDrawing.COL_FILES_ID                   , values.getAsInteger("Files_ID"));
        drawing.setValue(TB_SafetyRoundDrawing.COL_NAME                       , values.getAsString ("Name"));
        drawing.setValue(TB_SafetyRoundDrawing.COL_WIDTH                      , values.getAsInteger("Width"));
        drawing.setValue(TB_SafetyRoundDrawing.COL_HEIGHT                     , values.getAsInteger("Height"));
        drawing.setValue(TB_SafetyRoundDrawing.COL_ZOOM_LEVEL_COUNT           , values.getAsInteger("ZoomLevelCount"));
        // IsImage is turned into a boolean with == 1, while IsDraft, IsDefault and Active are
        // stored as the raw integers.
        drawing.setValue(TB_SafetyRoundDrawing.COL_IS_IMAGE                   , values.getAsInteger("IsImage") == 1);
        drawing.setValue(TB_SafetyRoundDrawing.COL_DELETED                    , deleted);
        objectProcessed = drawing.doUpdate(db);
      }
      else
      {
        drawing.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    if (cls == TB_SafetyRoundDrawingArea.class)
    {
      TB_SafetyRoundDrawingArea area  = new TB_SafetyRoundDrawingArea();
      final int   serverID = values.getAsInteger("ID");
      final Boolean deleted = values.getAsInteger("Deleted") == 1;

      area.setValue(TB_SafetyRoundDrawingArea.COL_SERVER_ID, serverID);
      if (!deleted)
      {
        area.setValue(TB_SafetyRoundDrawingArea.COL_SAFETYROUND_PROJECT_ID, values.getAsInteger("SafetyRoundProject_ID"));
        area.setValue(TB_SafetyRoundDrawingArea.COL_NAME                  , values.getAsString ("Name"));
        area.setValue(TB_SafetyRoundDrawingArea.COL_IS_DEFAULT            , values.getAsInteger("IsDefault"));
        area.setValue(TB_SafetyRoundDrawingArea.COL_DELETED               , deleted);
        objectProcessed = area.doUpdate(db);
      }
      else
      {
        area.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    if (cls == TB_SafetyRoundMeasure.class)
    {
      TB_SafetyRoundMeasure measure = new TB_SafetyRoundMeasure();
      final int   serverID = values.getAsInteger("ID");
      final Boolean deleted = values.getAsInteger("Deleted") == 1;

      measure.setValue(TB_SafetyRoundMeasure.COL_SERVER_ID, serverID);
      if (!deleted)
      {
        measure.setValue(TB_SafetyRoundMeasure.COL_SAFETYROUND_MEASUREPOINT_ID, values.getAsInteger("SafetyRoundMeasurePoint_ID"));
        measure.setValue(TB_SafetyRoundMeasure.COL_SAFETYROUND_ID             , values.getAsInteger("SafetyRound_ID"));
        measure.setValue(TB_SafetyRoundMeasure.COL_COMMENT                    , values.getAsString ("Comment"));
        measure.setValue(TB_SafetyRoundMeasure.COL_DEADLINE                   , values.getAsString ("Deadline"));
        measure.setValue(TB_SafetyRoundMeasure.COL_ACTION_LEVEL               , values.getAsInteger("ActionLevel"));
        measure.setValue(TB_SafetyRoundMeasure.COL_STATUS                     , values.getAsInteger("Status"));
        measure.setValue(TB_SafetyRoundMeasure.COL_STATUS_COMMENT             , values.getAsString ("StatusComment"));
        measure.setValue(TB_SafetyRoundMeasure.COL_DELETED                    , deleted);
        measure.setValue(TB_SafetyRoundMeasure.COL_UUID_STORAGE_ID            , values.getAsInteger("UUIDStorage_ID"));
        measure.setValue(TB_SafetyRoundMeasure.COL_ORDER_NUMBER               , values.getAsInteger("OrderNumber"));
        measure.setValue(TB_SafetyRoundMeasure.COL_DN                         , values.getAsString ("DN"));
        measure.setValue(TB_SafetyRoundMeasure.COL_TASK_MEASURE_ID            , values.getAsInteger("TaskMeasure_ID"));
        measure.setValue(TB_SafetyRoundMeasure.COL_ORIGINAL_MEASURE_ID        , values.getAsInteger("OriginalMeasure_ID"));
        measure.setValue(TB_SafetyRoundMeasure.COL_SAFETYROUND_PROJECT_ID     , values.getAsInteger("SafetyRoundProject_ID"));
        // Sync status is fixed at 0 for every measure stored here rather than read from values.
        measure.setValue(TB_SafetyRoundMeasure.COL_SYNC_STATUS                , 0);
        measure.setValue(TB_SafetyRoundMeasure.COL_TASK_CONVERT_STATUS        , values.getAsInteger("TaskConvertStatus"));
        objectProcessed = measure.doUpdate(db);
      }
      else
      {
        measure.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    if (cls == TB_SafetyRoundMeasurePoint.class)
    {
      TB_SafetyRoundMeasurePoint measurepoint = new TB_SafetyRoundMeasurePoint();
      final int   serverID = values.getAsInteger("ID");
      final Boolean deleted = values.getAsInteger("Deleted") == 1;

      measurepoint.setValue(TB_SafetyRoundMeasurePoint.COL_SERVER_ID, serverID);
      if (!deleted)
      {
        measurepoint.setValue(TB_SafetyRoundMeasurePoint.COL_SAFETYROUND_MEASUREPOINT_ID, values.getAsInteger("SafetyRoundMeasurePoint_ID"));
        measurepoint.setValue(TB_SafetyRoundMeasurePoint.COL_SAFETYROUND_PROJECT_ID,      values.getAsInteger("SafetyRoundProject_ID"));
        measurepoint.setValue(TB_SafetyRoundMeasurePoint.COL_NAME                  ,      values.getAsString ("Name"));
        measurepoint.setValue(TB_SafetyRoundMeasurePoint.COL_ORDER_NUMBER          ,      values.getAsInteger("OrderNumber"));
        measurepoint.setValue(TB_SafetyRoundMeasurePoint.COL_ACTIVE                ,      values.getAsInteger("Active"));
        measurepoint.setValue(TB_SafetyRoundMeasurePoint.COL_DELETED               ,      deleted);
        objectProcessed = measurepoint.doUpdate(db);
      }
      else
      {
        measurepoint.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    if (cls == TB_SafetyRoundMeasureAttachment.class)
    {
      TB_SafetyRoundMeasureAttachment attachment = new TB_SafetyRoundMeasureAttachment();
      final int   serverID = values.getAsInteger("ID");
      final Boolean deleted = values.getAsInteger("Deleted") == 1;

      attachment.setValue(TB_SafetyRoundMeasureAttachment.COL_SERVER_ID, serverID);
      if (!deleted)
      {
        attachment.setValue(TB_SafetyRoundMeasureAttachment.COL_SAFETYROUND_MEASURE_ID, values.getAsInteger("SafetyRoundMeasure_ID"));
        attachment.setValue(TB_SafetyRoundMeasureAttachment.COL_FILES_ID              , values.getAsInteger("Files_ID"));
        attachment.setValue(TB_SafetyRoundMeasureAttachment.COL_DELETED               , deleted);
        attachment.setValue(TB_SafetyRoundMeasureAttachment.COL_UUID_STORAGE_ID       , values.getAsInteger("UUIDStorage_ID"));
        objectProcessed = attachment.doUpdate(db);
      }
      else
      {
        attachment.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    if (cls == TB_SafetyRoundTrade.class)
    {
      TB_SafetyRoundTrade trade = new TB_SafetyRoundTrade();
      final int   serverID = values.getAsInteger("ID");
      final Boolean deleted = values.getAsInteger("Deleted") == 1;

      trade.setValue(TB_SafetyRoundTrade.COL_SERVER_ID, serverID);
      if (!deleted)
      {
        trade.setValue(TB_SafetyRoundTrade.COL_SAFETYROUND_PROJECT_ID, values.getAsInteger("SafetyRoundProject_ID"));
        trade.setValue(TB_SafetyRoundTrade.COL_NAME                  , values.getAsString ("Name"));
        trade.setValue(TB_SafetyRoundTrade.COL_CONTRACTOR            , values.getAsString ("Contractor"));
        trade.setValue(TB_SafetyRoundTrade.COL_DELETED               , deleted);
        objectProcessed = trade.doUpdate(db);
      }
      else
      {
        trade.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    if (cls == TB_SafetyRoundMeasureStatusLog.class)
    {
      // Status log entries have no Deleted handling. Every one received is passed to doUpdate.
      TB_SafetyRoundMeasureStatusLog log = new TB_SafetyRoundMeasureStatusLog();
      log.setValue(TB_SafetyRoundMeasureStatusLog.COL_SERVER_ID             , values.getAsInteger("ID"));
      log.setValue(TB_SafetyRoundMeasureStatusLog.COL_SAFETYROUND_MEASURE_ID, values.getAsInteger("SafetyRoundMeasure_ID"));
      log.setValue(TB_SafetyRoundMeasureStatusLog.COL_CREATE_DATE           , values.getAsString ("CreateDate"));
      log.setValue(TB_SafetyRoundMeasureStatusLog.COL_CREATED_BY_USER       , values.getAsString ("CreatedByUser"));
      log.setValue(TB_SafetyRoundMeasureStatusLog.COL_CREATED_BY_COMPANY    , values.getAsString ("CreatedByCompany"));
      log.setValue(TB_SafetyRoundMeasureStatusLog.COL_STATUS                , values.getAsInteger("Status"));
      log.setValue(TB_SafetyRoundMeasureStatusLog.COL_COMMENT               , values.getAsString ("Comment"));
      objectProcessed = log.doUpdate(db);
    }
    else
    if (cls == TB_SafetyRoundMeasureStatusLogAttachment.class)
    {
      TB_SafetyRoundMeasureStatusLogAttachment attachment = new TB_SafetyRoundMeasureStatusLogAttachment();

      attachment.setValue(TB_SafetyRoundMeasureStatusLogAttachment.COL_SERVER_ID, values.getAsInteger("ID"));

      // Unlike the other types, the server ID is set before the Deleted flag is read. The delete
      // path still only has the server ID set.
      final Boolean deleted = values.getAsInteger("Deleted") == 1;
      if (!deleted)
      {
        attachment.setValue(TB_SafetyRoundMeasureStatusLogAttachment.COL_SAFETYROUND_STATUSLOG_ID, values.getAsInteger("SafetyRoundStatusLog_ID"));
        attachment.setValue(TB_SafetyRoundMeasureStatusLogAttachment.COL_FILES_ID                 , values.getAsInteger("Files_ID"));
        attachment.setValue(TB_SafetyRoundMeasureStatusLogAttachment.COL_DELETED                  , deleted);
        attachment.setValue(TB_SafetyRoundMeasureStatusLogAttachment.COL_UUID_STORAGE_ID          , values.getAsInteger("UUIDStorage_ID"));
        objectProcessed = attachment.doUpdate(db);
      }
      else
      {
        attachment.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    if (cls == TB_SafetyRoundMeasureTrade.class)
    {
      TB_SafetyRoundMeasureTrade measureTrade = new TB_SafetyRoundMeasureTrade();
      final int   serverID = values.getAsInteger("ID");
      final Boolean deleted = values.getAsInteger("Deleted") == 1;

      measureTrade.setValue(TB_SafetyRoundMeasureTrade.COL_SERVER_ID, serverID);
      if (!deleted)
      {
        measureTrade.setValue(TB_SafetyRoundMeasureTrade.COL_SAFETYROUND_MEASURE_ID, values.getAsInteger("SafetyRoundMeasure_ID"));
        measureTrade.setValue(TB_SafetyRoundMeasureTrade.COL_SAFETYROUND_TRADE_ID  , values.getAsInteger("SafetyRoundTrade_ID"));
        measureTrade.setValue(TB_SafetyRoundMeasureTrade.COL_DELETED               , deleted);
        objectProcessed = measureTrade.doUpdate(db);
      }
      else
      {
        measureTrade.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    if (cls == TB_SafetyRoundMarker.class)
    {
      TB_SafetyRoundMarker marker = new TB_SafetyRoundMarker();
      final int   serverID = values.getAsInteger("ID");
      final Boolean deleted = values.getAsInteger("Deleted") == 1;

      marker.setValue(TB_SafetyRoundMarker.COL_SERVER_ID, serverID);
      if (!deleted)
      {
        marker.setValue(TB_SafetyRoundMarker.COL_SAFETYROUND_MEASURE_ID, values.getAsInteger("SafetyRoundMeasure_ID"));
        marker.setValue(TB_SafetyRoundMarker.COL_SAFETYROUND_DRAWING_ID, values.getAsInteger("SafetyRoundDrawing_ID"));
        marker.setValue(TB_SafetyRoundMarker.COL_X                     , values.getAsInteger("X"));
        marker.setValue(TB_SafetyRoundMarker.COL_Y                     , values.getAsInteger("Y"));
        marker.setValue(TB_SafetyRoundMarker.COL_DELETED               , deleted);
        marker.setValue(TB_SafetyRoundMarker.COL_UUID_STORAGE_ID       , values.getAsInteger("UUIDStorage_ID"));
        objectProcessed = marker.doUpdate(db);
      }
      else
      {
        marker.doDelete(db, context);
        objectProcessed = true;
      }
    }
    else
    {
      // An unexpected class fails the call before anything is written for it, and the progress
      // counter is not advanced.
      throw new IOException("Invalid class: " + cls.getName());
    }
    if (!objectProcessed)
      throw new IOException("Object processing failed");
    if (!objectProcessed)
      throw new IOException("Insert on new object failed");

    // Report progress every tenth processed object
    if (this.onProgressListener != null && ++objectsProcessed % 10 == 0)
    {
      // objectsProcessed is only incremented when a listener is set, because the increment sits
      // after the null check in the condition. It also counts the completion call and the
      // TB_Constants call, not just stored rows. With a listener and 25 calls in a run, progress
      // is reported after the 10th and 20th calls, and nothing is reported after the last 5. If no
      // TB_Constants record came first, object_count is sent as 0.
      progressBundle.putInt("object_count", objectsCount);
      progressBundle.putInt("processed_count", objectsProcessed);
      ProgressTracker listener = this.onProgressListener;
      // The lock is the tracker itself, so onProgress calls are serialized with any other code
      // that locks the same tracker. The bundle is filled before the lock is taken and is reused
      // for every report.
      synchronized (listener)
      {
        this.onProgressListener.onProgress(progressBundle);
      }
    }
  }
}
