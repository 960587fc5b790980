/*
 * Synchronizes photo lists between the local SQLite database and the server's "/mc" command
 * endpoint through runnables that each carry out one exchange and leave the outcome in the
 * inherited status field. PhotoListNewDataSynchronizeRunnable drives a full pass: it fetches
 * definitions unless told they are current, then for each list it uploads new custom options,
 * uploads each unsynchronized registration with its pictures, and downloads values; an outdated
 * answer reruns definitions and restarts the pass. The exchanges share the database handle and the
 * session key kept in TB_Session. When the mapped status is 5 they log in automatically and retry
 * once. They write the response through JsonStreamingProcessor inside a transaction that commits
 * only when status is 2. The image-update and picture-load runnables are not called by the pass.
 */
package dk.brivelia.app.desktop.general;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.PhotoList_Activity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_PhotoList;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaField;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaOption;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaValue;
import dk.brivelia.app.desktop.database.TB_PhotoListRegistration;
import dk.brivelia.app.desktop.database.TB_PhotoListRegistrationPicture;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.database.TB_UUIDStorage;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.NotificationHelper;
import dk.brivelia.general.SynchronizationHelper;
import dk.brivelia.general.async.ProgressPublisher;
import dk.brivelia.general.asynctask.CmdRegistrationDelete;
import dk.brivelia.general.asynctask.SynchronizeBackgroundRunnable;
import dk.brivelia.general.communication.GetHttpClient;
import dk.brivelia.general.communication.MultipartHttpClient;
import dk.brivelia.general.view.DateTimeEdit;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no state of its own; every nested runnable gets the server host, database handle and
 * context through its constructor and reports back only through getStatus or its own getters.
 */
public class PhotoListSynchronization
{
  /**
   * Used for logging by the nested runnables that declare no TAG of their own, such as the meta
   * options and values runnables; the definitions and registration runnables shadow it.
   */
  private static final String TAG = "PhotoListSynchronization";

  /**
   * Downloads every list's definitions (name, meta fields, options) and replaces the local copy.
   * Lists the server no longer returns are deleted locally. It is run by the pass before anything
   * else, and again after an outdated answer.
   */
  public static class PhotoListDefinitionsSynchronizeRunnable extends SynchronizeBackgroundRunnable
  {
    private static final String TAG = "PhotoListDefinitionsSynchronizeRunnable";

    /**
     * The first group of keys belongs to a list object, the METAFIELD group to each entry under
     * "meta", and the METAOPTION group to each entry under "Options"; the hierarchy built in run
     * mirrors this nesting.
     */
    public static final String JSON_COL_PHOTOLIST_DEFINITIONS_TIMESTAMP = "TimeStamp";

    public static final String JSON_COL_PHOTOLIST_ID = "id";

    public static final String JSON_COL_PHOTOLIST_NAME = "name";

    public static final String JSON_COL_PHOTOLIST_META = "meta";

    public static final String JSON_COL_PHOTOLIST_REGISTRATION_COUNTER = "rc";

    public static final String JSON_COL_PHOTOLIST_USER_ACCESS_TYPE = "ut";

    public static final String JSON_COL_PHOTOLIST_DEMO = "demo";

    public static final String JSON_COL_PHOTOLIST_IMAGE_ID = "image_id";

    public static final String JSON_COL_METAFIELD_ID = "ID";

    public static final String JSON_COL_METAFIELD_PHOTOLIST_ID = "PhotoList_ID";

    public static final String JSON_COL_METAFIELD_NAME = "Name";

    public static final String JSON_COL_METAFIELD_DESCRIPTION = "Description";

    public static final String JSON_COL_METAFIELD_DATATYPE = "DataType";

    public static final String JSON_COL_METAFIELD_IS_LOCATION = "IsLocation";

    public static final String JSON_COL_METAFIELD_INCLUDED_IN_REPORT = "IncludedInReport";

    public static final String JSON_COL_METAFIELD_ACTIVE = "Active";

    public static final String JSON_COL_METAFIELD_ORDER_NUMBER = "OrderNumber";

    public static final String JSON_COL_METAFIELD_SYSTEM_TYPE = "SystemType";

    public static final String JSON_COL_METAFIELD_INCLUDED_IN_MOBILE = "IncludedInMobile";

    public static final String JSON_COL_METAFIELD_INCLUDED_IN_MOBILE_DETAILS = "IncludedInMobileDetail";

    public static final String JSON_COL_METAFIELD_OPTIONS = "Options";

    public static final String JSON_COL_METAOPTION_ID = "ID";

    public static final String JSON_COL_METAOPTION_PHOTOLIST_METAFIELD_ID = "PhotoListMetaField_ID";

    public static final String JSON_COL_METAOPTION_ORDER_NUMBER = "OrderNumber";

    public static final String JSON_COL_METAOPTION_VALUE = "Value";

    public static final String JSON_COL_METAOPTION_UUID = "UUID";

    private SQLiteDatabase dbh;

    private Context context;

    private String server;

    public PhotoListDefinitionsSynchronizeRunnable(final String server, SQLiteDatabase dbh, Context context)
    {
      this.server = server;
      this.dbh = dbh;
      this.context = context;
    }

    @Override
    public void run()
    {
      // Every request in this file goes to this single endpoint; the operation is chosen by the
      // "cmd" parameter, and the session key travels as a parameter rather than a header.
      String url = "https://" + server + "/mc";

      // Get defTimeStamp from database
      Cursor photoListCursor = dbh.query("PhotoList", new String[] {"ID", "DefinitionsTimestamp"}, null, null, null, null,
        null);

      // Column indexes are looked up once because the projection is fixed; the loop below reads
      // each row through them.
      int photoListIDcol = photoListCursor.getColumnIndex("ID");
      int defTimeStampcol = photoListCursor.getColumnIndex("DefinitionsTimestamp");

      String sessionKey = TB_Session.getSessionKey(dbh);
      Map<String, String> urlparams = new LinkedHashMap<String, String>();
      urlparams.put("cmd", "mobile.photolist.get.lists");
      urlparams.put("sessionkey", sessionKey);

      // Each local list adds one parameter named "l_" plus its ID, holding the stored definitions
      // timestamp; lists 3 and 7 produce l_3 and l_7, so the server sees which lists the device
      // has and how current each one is. With no local lists only cmd and sessionkey are sent.
      for (photoListCursor.moveToFirst(); !photoListCursor.isAfterLast(); photoListCursor.moveToNext())
      {
        int photoListID = photoListCursor.getInt(photoListIDcol);
        String defTimeStamp = photoListCursor.getString(defTimeStampcol);
        urlparams.put("l_" + String.valueOf(photoListID), defTimeStamp);
      }
      photoListCursor.close();

      // The content stream is taken before the status check so that the failure branch can hand it
      // to getServerRequestCode for the log line.
      GetHttpClient client = new GetHttpClient();
      client.get(url, urlparams);
      InputStream responseStream = client.getContentStream();
      if (!client.statusOk())
      {
        // Error - connection error.
        if (BO_ServerComm.httpStatusToServerComm(client.getStatusCode()) == 5)
        {
          // Disconnected - try to login and then repeat request.
          Long loginResult = Login_Activity.autoLogin(dbh, this.server, context);
          // An automatic login result of -1 ends the run with status 11 and no second request; any
          // other result is taken to mean the stored session key has been renewed.
          if (loginResult == -1)
          {
            status = 11;
            return;
          }
          // It should have updated the session key, so insert it and make another attempt.
          sessionKey = TB_Session.getSessionKey(dbh);
          // Putting the same key again replaces the old session key while keeping the parameter's
          // position in the LinkedHashMap, so the retry sends the same parameters in the same
          // order.
          urlparams.put("sessionkey", sessionKey);
          client = new GetHttpClient();
          client.get(url, urlparams);
          responseStream = client.getContentStream();
          if (!client.statusOk())
          {
            // A failure on the retry is mapped and returned as is, without the log line written on
            // a first-attempt failure.
            status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
            return;
          }
        }
        else
        {
          // Any failure that does not map to 5 stops here without touching the database; the
          // request log ID from the response body is written for tracing on the server side.
          status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
          Log.e(TAG, "Server request log ID: " + client.getServerRequestCode(responseStream));
          return;
        }
      }

      // Initialize table relationships
      HashMap<String, JsonStreamingProcessor.JsonHierarchy> TBoptionHierarchyColumns = new HashMap<>();
      TBoptionHierarchyColumns.put(JSON_COL_METAOPTION_ID, null);
      TBoptionHierarchyColumns.put(JSON_COL_METAOPTION_UUID, null);
      TBoptionHierarchyColumns.put(JSON_COL_METAOPTION_VALUE, null);
      TBoptionHierarchyColumns.put(JSON_COL_METAOPTION_ORDER_NUMBER, null);
      TBoptionHierarchyColumns.put(JSON_COL_METAOPTION_PHOTOLIST_METAFIELD_ID, null);

      // A key mapped to null is a plain column of the row; a key mapped to a nested hierarchy
      // makes the processor descend into that array. That is why the option hierarchy is built
      // first, then the meta field hierarchy that holds it under "Options", then the list
      // hierarchy that holds fields under "meta".
      JsonStreamingProcessor.JsonHierarchy TBoptionHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_PhotoListMetaOption.class, TBoptionHierarchyColumns, 1);

      HashMap<String, JsonStreamingProcessor.JsonHierarchy> TBmetafieldHierarchyColumns = new HashMap<>();
      TBmetafieldHierarchyColumns.put(JSON_COL_METAFIELD_ID, null);
      TBmetafieldHierarchyColumns.put(JSON_COL_METAFIELD_PHOTOLIST_ID, null);
      TBmetafieldHierarchyColumns.put(JSON_COL_METAFIELD_INCLUDED_IN_MOBILE, null);
      TBmetafieldHierarchyColumns.put(JSON_COL_METAFIELD_INCLUDED_IN_MOBILE_DETAILS, null);
      TBmetafieldHierarchyColumns.put(JSON_COL_METAFIELD_SYSTEM_TYPE, null);
      TBmetafieldHierarchyColumns.put(JSON_COL_METAFIELD_ORDER_NUMBER, null);
      TBmetafieldHierarchyColumns.put(JSON_COL_METAFIELD_INCLUDED_IN_REPORT, null);
      TBmetafieldHierarchyColumns.put(JSON_COL_METAFIELD_ACTIVE, null);
      TBmetafieldHierarchyColumns.put(JSON_COL_METAFIELD_IS_LOCATION, null);
      TBmetafieldHierarchyColumns.put(JSON_COL_METAFIELD_DESCRIPTION, null);
      TBmetafieldHierarchyColumns.put(JSON_COL_METAFIELD_DATATYPE, null);
      TBmetafieldHierarchyColumns.put(JSON_COL_METAFIELD_NAME, null);
      TBmetafieldHierarchyColumns.put(JSON_COL_METAFIELD_OPTIONS, TBoptionHierarchy);

      JsonStreamingProcessor.JsonHierarchy TBmetafieldHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_PhotoListMetaField.class, TBmetafieldHierarchyColumns, 1);

      HashMap<String, JsonStreamingProcessor.JsonHierarchy> TBlistHierarchyColumns = new HashMap<>();
      TBlistHierarchyColumns.put(JSON_COL_PHOTOLIST_REGISTRATION_COUNTER, null);
      TBlistHierarchyColumns.put(JSON_COL_PHOTOLIST_DEFINITIONS_TIMESTAMP, null);
      TBlistHierarchyColumns.put(JSON_COL_PHOTOLIST_NAME, null);
      TBlistHierarchyColumns.put(JSON_COL_PHOTOLIST_ID, null);
      TBlistHierarchyColumns.put(JSON_COL_PHOTOLIST_USER_ACCESS_TYPE, null);
      TBlistHierarchyColumns.put(JSON_COL_PHOTOLIST_META, TBmetafieldHierarchy);
      TBlistHierarchyColumns.put(JSON_COL_PHOTOLIST_DEMO, null);
      TBlistHierarchyColumns.put(JSON_COL_PHOTOLIST_IMAGE_ID, null);

      JsonStreamingProcessor.JsonHierarchy TBlistHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_PhotoList.class, TBlistHierarchyColumns, 1);

      try
      {
        // One transaction spans marking, parsing and deleting, so every early return or exception
        // before setTransactionSuccessful undoes all three together, including the deletion marks.
        dbh.beginTransaction();

        // Mark all photo lists to be deleted
        SQL.markAllToBeDeleted(dbh, new TB_PhotoList(), true);

        // Process JSON
        JsonStreamingProcessor processor = new JsonStreamingProcessor(context);
        status = processor.processJSON(responseStream, TBlistHierarchy, dbh);
        // Returning from inside the try still runs the finally block, which ends the transaction
        // without the success mark, so the rows written so far and the deletion marks are rolled
        // back.
        if (status != 2)
        {
          return;
        }

        // Delete the photo lists that are still marked for deletion
        Cursor TBList = SQL.getMarkedForDeletion(dbh, new TB_PhotoList());

        for (TBList.moveToFirst(); !TBList.isAfterLast(); TBList.moveToNext())
        {
          int photoListID = TBList.getInt(TBList.getColumnIndex("ID"));
          // A failed cascade delete sets status 1 but the loop continues with the remaining lists;
          // because commit depends on status staying 2, one failure rolls back the whole
          // definitions update.
          if (!TB_PhotoList.deleteCascade(dbh, context, photoListID, true, true, true))
          {
            Log.e(TAG, "PhotoList cascade delete failed.");
            status = 1;
          }
        }
        TBList.close();

        if (status == 2)
        {
          // Commit database transaction
          dbh.setTransactionSuccessful();
        }
      }
      catch (Exception e)
      {
        // Any exception, including one from parsing, ends with status 1; the finally block then
        // rolls back because setTransactionSuccessful was not reached.
        status = 1;
        e.printStackTrace();
      }
      finally
      {
        dbh.endTransaction();
      }
    }
  }

  /**
   * Uploads options that exist only locally for one list. The server assigns them real IDs; the
   * runnable repoints meta values from the local option IDs to the server IDs and deletes the
   * local option rows and their UUID rows.
   */
  public static class PhotoListNewMetaOptionsSynchronizeRunnable extends SynchronizeBackgroundRunnable
  {
    /**
     * Parameter and response keys for the option upload; "mdf" carries the list's definitions
     * timestamp in both directions, and "outdated" comes back when the server rejects it.
     */
    public static final String JSON_COL_FIELD_LIST_UUID = "uuid";

    public static final String JSON_COL_PHOTOLIST_DEFINITIONS_TIMESTAMP = "mdf";

    public static final String JSON_COL_PHOTOLIST_DEFINITIONS_OUTDATED = "outdated";

    public static final String JSON_COL_META_OPTIONS = "options";

    public static final String JSON_COL_META_OPTION_ID = "option_id";

    public static final String JSON_COL_META_OPTION_META_FIELD_ID = "field_id";

    public static final String JSON_COL_META_OPTION_ORDER_NUMBER = "order_number";

    public static final String JSON_COL_META_OPTION_VALUE = "value";

    public static final String JSON_COL_META_OPTION_CGI_NUMBER = "cgi_number";

    private SQLiteDatabase dbh;

    private Context context;

    private String server;

    private int photoListID;

    public PhotoListNewMetaOptionsSynchronizeRunnable(String server, SQLiteDatabase dbh, Context context, int photoListID)
    {
      this.server = server;
      this.dbh = dbh;
      this.context = context;
      this.photoListID = photoListID;

    }

    @Override
    public void run()
    {
      String url = "https://" + server + "/mc";

      // Get current options from the database.
      Cursor options = TB_PhotoListMetaOption.getPhotoListMetaOptions(dbh, photoListID, true);

      // The cursor is positioned before the count test so that the while loop below can start
      // reading straight away when rows exist.
      options.moveToFirst();

      // Return if no new custom options found.
      if (options.getCount() == 0)
      {
        options.close();
        // Status 4 signals that there was nothing to send; the caller treats it like 2 and goes on
        // to the list's registrations.
        status = 4;
        return;
      }

      // Take definitionsTimeStamp from database
      Cursor photoListCursor = TB_PhotoList.getPhotoList(dbh, photoListID);
      photoListCursor.moveToFirst();
      // The stored definitions timestamp is sent as "mdf" with the options; the response may carry
      // an "outdated" flag, which is checked after parsing.
      String defTimeStamp = photoListCursor.getString(photoListCursor.getColumnIndex("DefinitionsTimestamp"));
      photoListCursor.close();

      String sessionKey = TB_Session.getSessionKey(dbh);
      Map<String, String> urlparams = new LinkedHashMap<>();
      urlparams.put("cmd", "mobile.photolist.insert.custom.options");
      urlparams.put("sessionkey", sessionKey);
      urlparams.put("list_id", String.valueOf(photoListID));
      urlparams.put(JSON_COL_PHOTOLIST_DEFINITIONS_TIMESTAMP, defTimeStamp);

      // Maps order number and meta field ID to the local option ID
      Map<String, Integer> TBoptions = new LinkedHashMap<>();

      // Add options to post
      int metafieldID = 0;
      // Order numbers restart at 1 for each meta field. This assumes the cursor delivers the rows
      // of one field together; a field that reappeared after another field would restart at 1 and
      // overwrite its earlier keys.
      int lastMetafieldID = 0;
      int ordNo = 1;
      while (!options.isAfterLast())
      {
        metafieldID = options.getInt(options.getColumnIndex("PhotoListMetaField_ID"));
        int optionID = options.getInt(options.getColumnIndex("ID"));
        int uuidStorageID = options.getInt(options.getColumnIndex("UUIDStorage_ID"));
        String value = options.getString(options.getColumnIndex("Value"));
        // Each option's UUID is sent with its value, so the server can tie the new option to the
        // one created on the device.
        String uuid = TB_UUIDStorage.getUUID(dbh, uuidStorageID);

        // Reset order number, if metafield ID has changed
        if (lastMetafieldID != metafieldID)
        {
          ordNo = 1;
          lastMetafieldID = metafieldID;
        }

        // Rows for field 12, 12, 15 produce parameters 12_1, 12_2 and 15_1 with the option text,
        // each followed by a "_uuid" parameter. The map below records the local option IDs under
        // 1_12, 2_12 and 1_15.
        urlparams.put(String.valueOf(metafieldID) + "_" + String.valueOf(ordNo), value);
        urlparams.put(String.valueOf(metafieldID) + "_" + String.valueOf(ordNo) + "_" + JSON_COL_FIELD_LIST_UUID, uuid);
        TBoptions.put(ordNo + "_" + String.valueOf(metafieldID), optionID);
        ordNo++;
        options.moveToNext();
      }
      options.close();

      GetHttpClient client = new GetHttpClient();
      client.get(url, urlparams);
      InputStream responseStream = client.getContentStream();

      if (!client.statusOk())
      {
        // Error - connection error.
        if (BO_ServerComm.httpStatusToServerComm(client.getStatusCode()) == 5)
        {
          // Disconnected - try to login and then repeat request.
          Long loginResult = Login_Activity.autoLogin(dbh, this.server, context);
          if (loginResult == -1)
          {
            status = 11;
            return;
          }
          // It should have updated the session key, so insert it and make another attempt.
          sessionKey = TB_Session.getSessionKey(dbh);
          urlparams.put("sessionkey", sessionKey);
          client = new GetHttpClient();
          client.get(url, urlparams);
          responseStream = client.getContentStream();
          if (!client.statusOk())
          {
            status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
            return;
          }
        }
        else
        {
          status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
          Log.e(TAG, "Server request log ID: " + client.getServerRequestCode(responseStream));
          return;
        }
      }

      // Initialize table relationships.
      HashMap<String, JsonStreamingProcessor.JsonHierarchy> TBoptionHierarchyColumns = new HashMap<>();
      TBoptionHierarchyColumns.put(JSON_COL_META_OPTION_ID, null);
      TBoptionHierarchyColumns.put(JSON_COL_META_OPTION_META_FIELD_ID, null);
      TBoptionHierarchyColumns.put(JSON_COL_META_OPTION_ORDER_NUMBER, null);
      TBoptionHierarchyColumns.put(JSON_COL_META_OPTION_VALUE, null);
      TBoptionHierarchyColumns.put(JSON_COL_META_OPTION_CGI_NUMBER, null);

      // The response has a single level below the list: an "options" array whose entries include
      // the cgi_number, and the processor collects those entries into its cgi-number hash for the
      // remapping below.
      JsonStreamingProcessor.JsonHierarchy TBoptionHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_PhotoListMetaOption.class, TBoptionHierarchyColumns, 3);

      HashMap<String, JsonStreamingProcessor.JsonHierarchy> TBlistHierarchyColumns = new HashMap<>();
      TBlistHierarchyColumns.put(JSON_COL_PHOTOLIST_DEFINITIONS_OUTDATED, null);
      TBlistHierarchyColumns.put(JSON_COL_PHOTOLIST_DEFINITIONS_TIMESTAMP, null);
      TBlistHierarchyColumns.put(JSON_COL_META_OPTIONS, TBoptionHierarchy);

      JsonStreamingProcessor.JsonHierarchy TBlistHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_PhotoList.class, TBlistHierarchyColumns, 3);

      try
      {
        dbh.beginTransaction();

        // Process JSON
        JsonStreamingProcessor processor = new JsonStreamingProcessor(context);
        // Parsing happens inside the transaction, so if the run stops later the rows the processor
        // wrote are discarded together with the remapping.
        status = processor.processJSON(responseStream, TBlistHierarchy, dbh);

        if (status != 2)
        {
          return;
        }

        // An outdated answer returns with status 8 and rolls everything back; the pass reacts by
        // rerunning definitions and starting over.
        if (processor.isOutdated())
        {
          status = 8;
          return;
        }

        // Update custom option id in the MetaValue table.
        String sqlUpdate;
        String oldOptionIds = "";
        Map<String, Integer> newTBoptions = processor.getCgiNumberIdsHash();
        for (Map.Entry<String, Integer> entry : TBoptions.entrySet())
        {
          int oldOptionID = entry.getValue();
          // Each local option key is looked up in the processor's cgi-number hash; a key missing
          // from the answer makes the unboxing throw, which the catch turns into status 1 with a
          // full rollback.
          int newOptionID = newTBoptions.get(entry.getKey());

          // Every meta value that pointed to the local option now points to the server's option,
          // so registrations keep their chosen answer after the local option row is deleted.
          sqlUpdate = "UPDATE PhotoListMetaValue SET PhotoListMetaOption_ID=" + newOptionID + " WHERE PhotoListMetaOption_ID=" + oldOptionID;
          dbh.execSQL(sqlUpdate);

          // The IDs collect as "5,9," and the trailing comma is cut off where they are used. The
          // list is never empty here because the method returned earlier when no options were
          // found.
          oldOptionIds = oldOptionIds + oldOptionID + ",";
        }

        // Get UUID Storage IDs for the old options IDs to remove them.
        String oldOptionUUID = BO_DeficiencyList.getUUIDs(dbh, oldOptionIds.substring(0, oldOptionIds.length() - 1), "PhotoListMetaOption");

        // Delete UUID.
        dbh.delete("UUIDStorage", "_id IN (" + oldOptionUUID + ")", null);

        // Delete old options.
        dbh.delete("PhotoListMetaOption", "ID IN (" + oldOptionIds.substring(0, oldOptionIds.length() - 1) + ")", null);

        // Update definitionsTimeStamp
        String newDefTimeStamp = processor.getDefinitionsTimeStamp();

        // When the response carries no new definitions timestamp, the stored one is kept.
        if (newDefTimeStamp != null)
        {
          TB_PhotoList photoList = new TB_PhotoList();

          photoList.setValue("ID", photoListID);
          photoList.setValue("DefinitionsTimestamp", newDefTimeStamp);
          photoList.doUpdate(dbh);
        }

        // Commit database transaction
        dbh.setTransactionSuccessful();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        status = 1;
      }
      finally
      {
        dbh.endTransaction();
      }
    }
  }

  /**
   * Uploads a new image for one list, or asks the server to drop the current one. The response's
   * list and image IDs are then written to the list row.
   */
  public static class PhotoListImageUpdateSynchronizeRunnable extends SynchronizeBackgroundRunnable
  {
    public static final String JSON_COL_PHOTOLIST_LIST_ID = "list_id";

    public static final String JSON_COL_PHOTOLIST_IMAGE_ID = "image_id";

    private SQLiteDatabase dbh;

    private Context context;

    private String server;

    private int photoListId;

    private String photoListImagePath;

    public PhotoListImageUpdateSynchronizeRunnable(String server, SQLiteDatabase dbh, Context context, int photoListId, String photoListImagePath)
    {
      this.server = server;
      this.dbh = dbh;
      this.context = context;
      this.photoListId = photoListId;
      this.photoListImagePath = photoListImagePath;
    }

    @Override
    public void run()
    {
      String url = "https://" + server + "/mc";
      String sessionKey = TB_Session.getSessionKey(dbh);

      // Make parameter list.
      LinkedHashMap<String, Object> urlparams = new LinkedHashMap<>();
      urlparams.put("cmd", "mobile.photolist.image.update");
      urlparams.put("sessionkey", sessionKey);
      urlparams.put(JSON_COL_PHOTOLIST_LIST_ID, String.valueOf(photoListId));

      // A null path means that the image was removed, so the server is told to delete the current
      // image instead of receiving a file.
      if (photoListImagePath == null)
      {
        urlparams.put("delete_current_image", "1");
      }
      else
      {
        // The path may be a URI string; the Uri path is used to open the file. If that file does
        // not exist, neither an image nor the delete flag is sent, and only the list ID reaches
        // the server.
        Uri uri = Uri.parse(photoListImagePath);
        File file = new File(uri.getPath());
        if (file.exists())
        {
          // Upload the image only if the file exists.
          urlparams.put("list_image", file);
        }
      }
      // Make request
      InputStream responseStream = makeMultipartRequest(dbh, this.server, this.context, url, urlparams);
      // The multipart request above is expected to leave its outcome in status; the transaction
      // opens either way, but nothing is parsed or changed unless that outcome is 7.
      try
      {
        // Initialize database transaction when we process the JSON
        dbh.beginTransaction();

        JsonStreamingProcessor processor = new JsonStreamingProcessor(context);
        if (status == 7)
        {
          // Initialize table relationships.
          HashMap<String, JsonStreamingProcessor.JsonHierarchy> TBAttributeColumns = new HashMap<>();
          TBAttributeColumns.put(JSON_COL_PHOTOLIST_LIST_ID, null);
          TBAttributeColumns.put(JSON_COL_PHOTOLIST_IMAGE_ID, null);

          // The response is flat: a list ID and an image ID, which the processor collects into its
          // cgi-number hash rather than into a nested table.
          JsonStreamingProcessor.JsonHierarchy TBAttributeHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_PhotoList.class, TBAttributeColumns, 17);
          status = processor.processJSON(responseStream, TBAttributeHierarchy, dbh);

          Map<String, Integer> cgiIds = processor.getCgiNumberIdsHash();
          Integer tempListID = cgiIds.get(JSON_COL_PHOTOLIST_LIST_ID);
          Integer tempImageID = cgiIds.get(JSON_COL_PHOTOLIST_IMAGE_ID);
          // The update runs whether or not parsing returned 2, but it persists only when the
          // commit below is reached; with a missing ID the concatenation writes the text null into
          // the SQL.
          String sql = "UPDATE PhotoList SET Image_ID = " + tempImageID + " WHERE ID = "
            + tempListID;
          dbh.execSQL(sql);
          if (status == 2)
          {
            dbh.setTransactionSuccessful();
          }
        }
      }
      catch (Exception e)
      {
        status = 1;
        e.printStackTrace();
      }
      finally
      {
        dbh.endTransaction();
      }
    }
  }

  /**
   * Uploads one registration, with its meta values and pictures, as a single multipart post. On
   * success it moves the uploaded files into picture storage and replaces the local rows; on
   * failure it flags the registration for another attempt.
   */
  public static class PhotoListNewRegistrationSynchronizeRunnable extends SynchronizeBackgroundRunnable
  {
    private static final String TAG = "PhotoListNewRegistrationSynchronizeRunnable";

    public static final String JSON_COL_PHOTOLIST_DEFINITIONS_OUTDATED = "outdated";

    public static final String JSON_COL_PHOTOLIST_UUID = "uuid";

    public static final String JSON_COL_FILES = "files";

    public static final String JSON_COL_FILE_ID = "id";

    public static final String JSON_COL_FILE_NAME = "name";

    private SQLiteDatabase dbh;

    /**
     * Set only by the failure branch at the end of run; the pass reads it to count failed
     * registrations. An outdated answer returns before that branch, so it leaves this false.
     */
    private boolean isFailed;

    private Context context;

    private String server;

    private int registrationID;

    /**
     * The wire format for date fields: dates go out as day.month.year, date-times as the same
     * followed by hours and minutes.
     */
    private static String DATE_FORMAT = "dd.MM.yyyy";

    /**
     * Supplies the progress publisher for this registration, so the upload's progress is shown on
     * the registration's own row.
     */
    private ModuleSynchronizationState synchronizeState;

    public boolean isFailed()
    {
      return isFailed;
    }

    public PhotoListNewRegistrationSynchronizeRunnable(String server, SQLiteDatabase dbh, Context context, int registrationID, ModuleSynchronizationState synchronizeState)
    {
      this.server = server;
      this.dbh = dbh;
      this.context = context;
      this.registrationID = registrationID;
      this.synchronizeState = synchronizeState;
    }

    @Override
    public void run()
    {
      String url = "https://" + this.server + "/mc";

      // Load cursor for new photo list registration
      boolean newRegistration = registrationID <= 0 ? true : false;

      // A registration ID of 0 or below marks a row created on the device that the server has not
      // numbered yet. Only rows in synchronized states 0, 2 or 4 are picked up; any other state
      // ends the run with status 4 and no request.
      Cursor regCursor = dbh.query("PhotoListRegistration", null,
        "ID=" + registrationID + " AND (Synchronized=0 " + "OR Synchronized=2 OR "
          + "Synchronized=4)",
        null, null, null, null);
      regCursor.moveToFirst();

      if (regCursor.getCount() == 0)
      {
        regCursor.close();
        status = 4;
        return;
      }

      // The list ID chooses both the definitions timestamp sent as "mdf" and the folder where the
      // registration's pictures are looked for.
      int photoListID = regCursor.getInt(regCursor.getColumnIndex("PhotoList_ID"));
      int uuidStorageID = regCursor.getInt(regCursor.getColumnIndex("UUIDStorage_ID"));
      regCursor.close();

      // Take UUID from database
      String regUUID = TB_UUIDStorage.getUUID(dbh, uuidStorageID);

      // Take defTimeStamp from database
      Cursor PhotoListCursor = TB_PhotoList.getPhotoList(dbh, photoListID);
      PhotoListCursor.moveToFirst();
      String defTimeStamp = PhotoListCursor.getString(PhotoListCursor.getColumnIndex("DefinitionsTimestamp"));
      PhotoListCursor.close();

      // Insert session key and prepare other form parameters
      Map<String, Object> urlparams = new LinkedHashMap<>();
      urlparams.put("cmd", "mobile.photolist.registration.update");
      String sessionKey = TB_Session.getSessionKey(dbh);
      urlparams.put("sessionkey", sessionKey);
      urlparams.put("list_id", String.valueOf(photoListID));
      urlparams.put("mdf", defTimeStamp);
      // A registration the server already knows is addressed by its ID; a new one is sent with its
      // UUID so the server can create it.
      if (!newRegistration)
      {
        urlparams.put("reg_id", String.valueOf(registrationID));
      }
      else
      {
        urlparams.put(JSON_COL_PHOTOLIST_UUID, regUUID);
      }

      // Loop through all meta_values. And add them to UrlParams.
      Cursor metaValCursor = dbh.query("PhotoListMetaValue", null, "PhotoListRegistration_ID=" + registrationID, null, null, null, null);
      metaValCursor.moveToFirst();

      // Each stored value becomes one "field_" plus meta field ID parameter; rows with no positive
      // meta field ID are skipped.
      while (!metaValCursor.isAfterLast())
      {
        int metaFieldID = metaValCursor.getInt(metaValCursor.getColumnIndex("PhotoListMetaField_ID"));
        Integer metaOptionID = metaValCursor.getInt(metaValCursor.getColumnIndex("PhotoListMetaOption_ID"));
        String value = metaValCursor.getString(metaValCursor.getColumnIndex("Value"));

        if (metaFieldID > 0)
        {
          // The second element of the pair is the field's data type, and it decides whether the
          // value needs reformatting.
          int dataType = TB_PhotoListMetaField.getSystemAndDataTypes(dbh, metaFieldID).second;
          // Data types 3 and 8 hold a date and a date with time.
          if (dataType == 3 || dataType == 8)
          {
            try
            {
              // The stored text is parsed with the format the date editor shows on this device, a
              // plain date pattern for type 3 and a date-time pattern for type 8, and then
              // rewritten in the wire format.
              String dateValidFormat = dataType == 3 ? DateTimeEdit.getDateFormat(context).first.toString()
                : DateTimeEdit.getValidDateTimeFormat(context, false).first.toString();

              SimpleDateFormat format = new SimpleDateFormat(dateValidFormat, Locale.getDefault());
              // If parsing fails, the exception is only printed, and the original text is sent
              // unchanged.
              Date date = format.parse(value);
              String validDataFormat = DATE_FORMAT;
              if (dataType == 8)
              {
                validDataFormat += " " + "HH:mm";
              }
              format = new SimpleDateFormat(validDataFormat, Locale.getDefault());
              value = format.format(new Date(date.getTime()));
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
          // A chosen option is sent as its option ID in place of the text; otherwise the text is
          // sent, with null becoming an empty string so the field still reaches the server.
          if (metaOptionID != null && metaOptionID > 0)
          {
            urlparams.put("field_" + String.valueOf(metaFieldID), String.valueOf(metaOptionID));
          }
          else
          {
            // Set value to empty string, if the value is null.
            urlparams.put("field_" + String.valueOf(metaFieldID), value != null ? value : "");
          }
        }
        metaValCursor.moveToNext();
      }
      metaValCursor.close();

      // Loop for all registration pictures from the database
      Cursor regPictureCursor = TB_PhotoListRegistrationPicture.getRegistrationPictures(dbh, registrationID, 0, false);
      regPictureCursor.moveToFirst();

      // Each picture either asks for a deletion on the server, is removed from disk, or is
      // attached as a file, depending on its deleted flag and on whether it has a positive server
      // ID.
      while (!regPictureCursor.isAfterLast())
      {
        int pictureID = regPictureCursor.getInt(regPictureCursor.getColumnIndex(PhotoListSynchronization.PhotoListValuesSynchronizeRunnable.JSON_COL_REGISTRATION_PICTURE_ID));
        int pictureUUIDStorageID = regPictureCursor.getInt(regPictureCursor.getColumnIndex("UUIDStorage_ID"));
        // The column names come from the values runnable's constants, which double as the local
        // picture table's column names.
        boolean markedForDeletion = regPictureCursor.getInt(regPictureCursor.getColumnIndex(PhotoListSynchronization.PhotoListValuesSynchronizeRunnable.JSON_COL_REGISTRATION_PICTURE_DELETED))
          == 1;

        String pictureUUID = TB_UUIDStorage.getUUID(dbh, pictureUUIDStorageID);

        // Check if the image is marked for deletion
        if (markedForDeletion)
        {
          // If this is a server picture, we ask the server to delete it.
          if (pictureID > 0)
          {
            // For a deleted server picture 42, the key is its UUID followed by "_file_42_x" with
            // an empty value; the trailing "_x" asks the server to remove that file.
            urlparams.put(pictureUUID + "_file_" + String.valueOf(pictureID) + "_x", "");
          }
          else
          {
            // If the image is a local picture that hasn't been added to the server yet, we delete the thumbnails.
            PictureStorageManager.getInstance(context).deletePhotoListPictureAndThumbnails(String.valueOf(photoListID), pictureID);
          }
        }
        else
        {
          // If it's an un-uploaded local file set the file id to pictureID
          // Otherwise use the server file id.
          int imageId = pictureID <= 0 ? pictureID : regPictureCursor.getInt(regPictureCursor.getColumnIndex("Files_ID"));
          // Get full-sized file or one of the thumbnails. Choose the first available.
          String photoListFolderPath = Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/PhotoList/" + photoListID + "/";

          // For a server picture the full-size file is named by its Files_ID; for a local picture
          // it is named by its non-positive picture ID as is, while thumbnails use the absolute
          // value. For picture -5 the full-size name uses -5 and the thumbnails use 5. When none
          // of the three exists, the picture is left out of the post.
          File diskFile = new File(photoListFolderPath + BriveliaConstants.DEFICIENCYLIST_TEMP_FULL_PICTURE_FORMAT.replace("-!id!-", String.valueOf(imageId)));
          Boolean skipImage = false;
          if (!diskFile.exists())
          {
            Log.e(TAG, "Fullsized dile doesn't exists: " + diskFile.getPath());
            // We didn't find the file, try locating a thumbnail instead.
            diskFile = new File(photoListFolderPath + BriveliaConstants.DEFICIENCYLIST_THUMBNAIL_LARGE_PICTURE_FORMAT.replace("-!id!-", String.valueOf(Math.abs(imageId))));
            if (!diskFile.exists())
            {
              Log.e(TAG, "Large thumbnail doesn't exists: " + diskFile.getPath());
              diskFile = new File(photoListFolderPath + BriveliaConstants.DEFICIENCYLIST_THUMBNAIL_MEDIUM_PICTURE_FORMAT.replace("-!id!-", String.valueOf(Math.abs(imageId))));
              if (diskFile.exists() == false)
              {
                Log.e(TAG, "Medium thumbnail doesn't exists: " + diskFile.getPath());
                skipImage = true;
                Log.e(TAG, "Deficiency will be synced without a picture");
              }
            }
          }

          // If no picture file was found, don't upload anything.
          // Otherwise upload the file as a multipart parameter:
          if (!skipImage)
          {
            // A server picture is keyed by its UUID followed by "_file_" and its ID, so the file
            // replaces that picture; a local picture has no ID yet and is keyed by its UUID
            // followed by "_file_" alone.
            if (pictureID > 0)
            {
              urlparams.put(pictureUUID + "_file_" + String.valueOf(pictureID), diskFile);
            }
            else
            {
              urlparams.put(pictureUUID + "_file_", diskFile);
            }
          }
        }

        regPictureCursor.moveToNext();
      }
      regPictureCursor.close();

      InputStream responseStream = null;
      try
      {
        // Status can only be 1 here when it was already 1 on entry, because nothing above in this
        // method sets it.
        if (status != 1)
        {
          MultipartHttpClient client = new MultipartHttpClient(url);
          // The publisher is given the fixed value pair before the post starts, and is then passed
          // to the client so the post reports progress on this registration's row.
          ProgressPublisher publisher = synchronizeState.getPublisher(registrationID);
          publisher.publishProgressValue(32768L, 32768L);

          responseStream = client.doPost(urlparams, publisher);
          // The same client object posts again after an automatic login; the retry passes no
          // publisher, so it reports no progress.
          if (BO_ServerComm.httpStatusToServerComm(client.getHttpStatusCode()) == 5)
          {
            // Disconnected - try to login and then repeat request.
            Long loginResult = Login_Activity.autoLogin(dbh, server, context);

            if (loginResult == -1)
            {
              status = 11;
              return;
            }

            // It should have updated the session key, so insert it and make another attempt.
            urlparams.put("sessionkey", TB_Session.getSessionKey(dbh));
            responseStream = client.doPost(urlparams, null);
          }
          // The status is mapped from the HTTP status of the last post, whether that was the first
          // attempt or the retry after login.
          status = BO_ServerComm.httpStatusToServerComm(client.getHttpStatusCode());
        }
      }
      catch (NullPointerException e)
      {
        // A NullPointerException during the post gives status 1, any other exception gives 6; the
        // difference matters in the failure branch at the end, where 6 leads to state 4.
        e.printStackTrace();
        status = 1;
      }

      catch (Exception e)
      {
        e.printStackTrace();
        status = 6;
      }

      try
      {
        // Initialize database transaction when we process the JSON
        dbh.beginTransaction();

        // Initialize table relationships.
        JsonStreamingProcessor processor = new JsonStreamingProcessor(context);
        // The response is parsed only when the post's mapped status is 7; any other status skips
        // parsing, so nothing is committed and the failure branch below runs.
        if (status == 7)
        {
          HashMap<String, JsonStreamingProcessor.JsonHierarchy> TBPictureColumns = new HashMap<>();
          TBPictureColumns.put(JSON_COL_FILE_ID, null);
          TBPictureColumns.put(JSON_COL_FILE_NAME, null);
          JsonStreamingProcessor.JsonHierarchy TBPictureHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_PhotoListRegistrationPicture.class, TBPictureColumns, 4);

          HashMap<String, JsonStreamingProcessor.JsonHierarchy> TBRegistrationColumns = new HashMap<>();
          TBRegistrationColumns.put(JSON_COL_FILES, TBPictureHierarchy);
          TBRegistrationColumns.put(JSON_COL_PHOTOLIST_DEFINITIONS_OUTDATED, null);
          JsonStreamingProcessor.JsonHierarchy TBRegistrationHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_PhotoList.class, TBRegistrationColumns, 4);

          status = processor.processJSON(responseStream, TBRegistrationHierarchy, dbh);

          // Returning here from inside the try runs the finally block, which rolls back the parsed
          // rows, and skips the failure branch, so the registration keeps its current state and
          // isFailed stays false.
          if (processor.isOutdated())
          {
            status = 8;
            return;
          }
        }

        if (status == 2)
        {
          // Move the uploaded files from the temp folder into the picture storage.
          HashMap<String, Integer> files = processor.getFilesHash();
          final PictureStorageManager pm = PictureStorageManager.getInstance(context);
          for (Map.Entry<String, Integer> entry : files.entrySet())
          {
            // The processor's files hash maps each temp file name to the server file ID; each file
            // is moved into picture storage under that ID, and the result of renameTo is not
            // checked.
            new File(Storage.getRootFolder(context).getPath() + "/Android/data/dk.brivelia.app.desktop/tmp/" + entry.getKey()).renameTo(new File(pm
              .getFullFileName(String.valueOf(photoListID), entry.getValue(), 1)));
          }

          // With the upload accepted, the local registration rows are removed in the same
          // transaction; the first two flags are set only for a new registration.
          TB_PhotoListRegistration.deleteCascade(dbh, context, String.valueOf(registrationID), newRegistration, newRegistration, true);

          // Commit database transaction
          dbh.setTransactionSuccessful();
        }
      }
      catch (Exception e)
      {
        status = 1;
        e.printStackTrace();
      }
      finally
      {
        dbh.endTransaction();
      }

      if (status != 2)
      {
        // A failed upload gets state 4 when status is 3 or 6, and state 2 for any other status, so
        // a post that threw (status 6) gets state 4 and an expired login (status 11) gets state 2.
        // The guard leaves rows already in state 4 untouched.
        String sql = "UPDATE PhotoListRegistration SET Synchronized = " + (status == 3
          || status == 6 ? 4 : 2) + " WHERE "
            + "ID = " + registrationID + " AND Synchronized != 4";
        dbh.execSQL(sql);
        isFailed = true;
      }
    }
  }

  // Sub routine to synchronize new registrations
  public static class PhotoListNewDataSynchronizeRunnable extends SynchronizeBackgroundRunnable
  {
    /**
     * A handle shared with every runnable this pass creates, so all of them read and write the
     * same database.
     */
    private SQLiteDatabase dbh;
    
    private Context context;
    
    private String server;
    
    /**
     * Controls whether the values download runs after a list's registrations; the restart after an
     * outdated answer passes true.
     */
    private boolean updateMetaValues;

    /**
     * Both are only handed to NotificationHelper, for the options failure and for the final result
     * notification.
     */
    private Notification resultNotification;
    
    private NotificationManager notificationManager;

    /**
     * Counts registrations whose upload set isFailed; compared with registrationCounter at the end
     * to pick the summary status.
     */
    private Integer failedRegistrationsCounter;

    /**
     * The total number of registrations supplied by the caller; it is used as the denominator of
     * the progress title and for the final summary.
     */
    private Integer registrationCounter;

    private ModuleSynchronizationState synchronizationState;

    /**
     * When true the pass skips its own definitions download; the restart passes true because
     * definitions were fetched just before it.
     */
    private boolean definitionsHasBeenUpdated;

    public Integer getFailedRegistrationsCounter()
    {
      return failedRegistrationsCounter;
    }

    public PhotoListNewDataSynchronizeRunnable(String server, SQLiteDatabase dbh, Context context, boolean updateMetaValues, NotificationManager notificationManager, Notification resultNotification, Integer registrationCounter, boolean definitionsHasBeenUpdated)
    {
      this.server = server;
      this.dbh = dbh;
      this.context = context;
      this.updateMetaValues = updateMetaValues;
      this.notificationManager = notificationManager;
      this.resultNotification = resultNotification;
      this.failedRegistrationsCounter = 0;
      this.registrationCounter = registrationCounter;
      this.definitionsHasBeenUpdated = definitionsHasBeenUpdated;
      // Construction registers the photo list module with the synchronization state, so each new
      // instance, including the one made on restart, does this again.
      this.synchronizationState = ModuleSynchronizationState.getInstance(dbh, context);
      synchronizationState.startListening(SynchronizationHelper.SynchronizationModule.PHOTO_LIST);
    }

    @Override
    public boolean isInterrupted()
    {
      return super.isInterrupted();
    }

    @Override
    public void run()
    {
      // Starts at succeeded and is only lowered to the options failure status, then refined
      // against the failure counters at the end.
      ModuleSynchronizationState.SynchronizationStatus syncStatus = ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED;

      // Load cursor for photo lists
      Cursor photoListCursor = TB_PhotoList.getPhotoList(dbh, null);
      boolean isCancelled = false;
      Integer progressCounter = 0;
      // Registrations deleted on the device are collected here and removed locally only after all
      // lists are done and the pass was not cancelled.
      ArrayList<Integer> registrationsToDelete = new ArrayList<>();

      // 2147483645 is the adapter position of the definitions group
      if (!definitionsHasBeenUpdated)
      {
        // Runs synchronously on this thread; its status becomes the pass's status, and a failure
        // cancels the whole synchronization with the definitions failure summary before any list
        // is touched.
        PhotoListDefinitionsSynchronizeRunnable synchronizeRunnable = new PhotoListDefinitionsSynchronizeRunnable(server, dbh, context);
        synchronizeRunnable.run();
        this.status = synchronizeRunnable.getStatus();
        if (this.status == 2)
        {
          synchronizationState.updateAdapterStatus(2147483645, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED);
          definitionsHasBeenUpdated = true;
        }
        else
        {
          ModuleSynchronizationState.SynchronizationStatus summaryStatus = ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUMMARY_DEF_FAILED;
          this.synchronizationState.cancelSynchronization(context, summaryStatus);
          photoListCursor.close();
          return ;
        }
      }
      else
      {
        // With definitions already fetched by the caller, the definitions group is marked
        // succeeded without a request.
        synchronizationState.updateAdapterStatus(2147483645, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED);
      }

      for (photoListCursor.moveToFirst(); !photoListCursor.isAfterLast(); photoListCursor.moveToNext())
      {
        // The interruption check runs before each list, and inside the registration loop before
        // each registration; either exit closes the open cursors and skips the summary and the
        // deferred deletions.
        if (isInterrupted())
        {
          photoListCursor.close();
          return;
        }

        int photoListID = photoListCursor.getInt(photoListCursor.getColumnIndex("ID"));

        // Synchronize custom options
        synchronizationState.updateAdapterStatus(photoListID * -1, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_IN_PROGRESS);
        // The list's row in the adapter is keyed by the negated list ID; custom options go first
        // because the registrations' meta values may refer to them.
        PhotoListNewMetaOptionsSynchronizeRunnable PhotoListNewMetaOptionsSynchronizeRunnable_ = new PhotoListNewMetaOptionsSynchronizeRunnable(server, dbh, context, photoListID);
        PhotoListNewMetaOptionsSynchronizeRunnable_.run();
        this.status = PhotoListNewMetaOptionsSynchronizeRunnable_.getStatus();

        // An outdated answer (8) breaks out of the list loop, and the block after the loop
        // refreshes the definitions and restarts; 4 (nothing to send) counts as success.
        if (this.status == 8)
        {
          isCancelled = true;
          break;
        }
        else if (this.status != 2 && this.status != 4)
        {
          // Failed to synchronize custom options
          NotificationHelper.INSTANCE.manageMetaOptionsFailNotification(this.context, this.notificationManager, this.resultNotification, PhotoList_Activity.class);
          // The failure is recorded for this list only; continue skips its registrations and
          // values, and the pass goes on with the next list.
          syncStatus = ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUMMARY_INIT_FAILED;
          this.synchronizationState.cancelSynchronization(context, photoListID, syncStatus);
          // Don't synchronize any registration meta values if not all custom options were added
          synchronizationState.updateAdapterStatus(photoListID * -1, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_FAILED);
          continue;
        }
        else
        {
          // Custom options synchronized succeeded, set status to succeeded.
          synchronizationState.updateAdapterStatus(photoListID * -1, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED);
        }
        
        // Each unsynchronized registration is either deleted on the server or uploaded, one at a
        // time on this thread.
        Cursor regCursor = TB_PhotoListRegistration.getUnsyncedRegistrations(dbh, photoListID);
        boolean needToUpdateMetaValues = false;
        for (regCursor.moveToFirst(); !regCursor.isAfterLast(); regCursor.moveToNext())
        {
          if (isInterrupted())
          {
            regCursor.close();
            photoListCursor.close();
            return;
          }
          // The counter counts deletions too, so the title shows the registrations visited against
          // the total passed by the caller.
          progressCounter+=1;
          synchronizationState.updateTotalSyncProgressTitle(progressCounter, registrationCounter);
          int registrationID = regCursor.getInt(regCursor.getColumnIndex("ID"));

          // Synchronized state 3 marks a registration deleted locally
          if (regCursor.getInt(regCursor.getColumnIndex("Synchronized")) == 3)
          {
            // The server delete is issued at once and its outcome is not read here; the local rows
            // wait in registrationsToDelete, and the registration is shown as done.
            new CmdRegistrationDelete(server, TB_Session.getSessionKey(dbh), registrationID, photoListID).doExecute();
            registrationsToDelete.add(registrationID);

            synchronizationState.getPublisher(registrationID).publishProgressValue(null, 32768L);
            synchronizationState.updateAdapterStatus(registrationID, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED);
            // Status still holds the last value set before this deletion, from the options step or
            // from an earlier upload.
            if (status == 2|| definitionsHasBeenUpdated){
              needToUpdateMetaValues = true;
            }
            continue;
          }

          PhotoListNewRegistrationSynchronizeRunnable photoListNewRegistrationSynchronizeRunnable_ = new PhotoListNewRegistrationSynchronizeRunnable(server, dbh, context
            , registrationID, this.synchronizationState);
          photoListNewRegistrationSynchronizeRunnable_.run();
          this.status = photoListNewRegistrationSynchronizeRunnable_.getStatus();
          // Only isFailed decides the counter and the row status; an outdated upload leaves
          // isFailed false and is shown as succeeded before the break.
          if(photoListNewRegistrationSynchronizeRunnable_.isFailed){
            failedRegistrationsCounter++;
            synchronizationState.updateAdapterStatus(registrationID, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_FAILED);
          }
          else {
            synchronizationState.updateAdapterStatus(registrationID, ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUCCEEDED);
          }
          if(this.status == 8){
            isCancelled = true;
            break;
          }

          // definitionsHasBeenUpdated is always true by now, since the definitions step either set
          // it or returned, so any registration that was uploaded marks the list for a values
          // download.
          if (status == 2 || definitionsHasBeenUpdated)
          {
            needToUpdateMetaValues = true;
          }
        }
        regCursor.close();

        // Synchronize values
        if (this.status != 8)
        {

          // The values download runs with no registration IDs, so it fetches the changes since the
          // list's stored values timestamp.
          if (needToUpdateMetaValues && updateMetaValues)
          {
           PhotoListValuesSynchronizeRunnable photoListValuesSynchronizeRunnable_ = new PhotoListValuesSynchronizeRunnable(server, dbh, context, photoListID, null);
            photoListValuesSynchronizeRunnable_.run();
            this.status = photoListValuesSynchronizeRunnable_.getStatus();

          }
        }
        else
        {
          isCancelled = true;
          break;
        }
      }
      photoListCursor.close();

      // After an outdated answer, definitions are fetched again and, if that succeeds, a new pass
      // starts with the values download enabled and definitions marked current; its status becomes
      // this pass's status.
      if (isCancelled)
      {
        PhotoListDefinitionsSynchronizeRunnable synchronizeRunnable = new PhotoListDefinitionsSynchronizeRunnable(server, dbh, context);
        synchronizeRunnable.run();
        this.status = synchronizeRunnable.getStatus();
        if (this.status == 2)
        {
          synchronizationState.restart();
          // The new pass runs inside this call, and no summary is written for the interrupted one;
          // the deferred deletions collected so far are not applied, and the new pass lists those
          // registrations again.
          PhotoListNewDataSynchronizeRunnable runnable = new PhotoListNewDataSynchronizeRunnable(server, dbh, context, isCancelled, notificationManager, resultNotification,registrationCounter, definitionsHasBeenUpdated);
          runnable.run();
          this.status = runnable.getStatus();
          return;
        }
        else
        {
          ModuleSynchronizationState.SynchronizationStatus summaryStatus = ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUMMARY_DEF_FAILED;
          // When the definitions refresh also fails, the synchronization ends with the definitions
          // failure summary and is finished.
          this.synchronizationState.cancelSynchronization(context, summaryStatus);
          synchronizationState.finish();
          return ;
        }
      }
      // The local rows of registrations deleted on the device are removed only now, after the
      // server commands were sent for all lists.
      for (Integer id : registrationsToDelete) {
        TB_PhotoListRegistration.deleteCascade(dbh, context, String.valueOf(id), true, false, false);
      }
      Bundle extras = new Bundle();
      // The result notification is given type 21 and the photo registration title; a tap on it
      // leads to the photo list screen.
      extras.putInt("type", 21);
      extras.putString("title", context.getString(R.string.text_photo_registration));
      NotificationHelper.INSTANCE.manageResultNotification(this.context, this.notificationManager, registrationCounter, failedRegistrationsCounter, PhotoList_Activity.class, extras);

      // set proper status according to  success or failure
      if(failedRegistrationsCounter.equals(registrationCounter)) syncStatus= ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_FAILED;
      else if(syncStatus ==ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_SUMMARY_INIT_FAILED) syncStatus= ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_PARTLY_SUCCEEDED_INIT_FAILED;
      else if(failedRegistrationsCounter > 0) syncStatus= ModuleSynchronizationState.SynchronizationStatus.SYNCHRONIZATION_PARTLY_SUCCEEDED;
      // The summary is failed when every registration failed; otherwise an options failure on any
      // list gives partly succeeded (init failed); otherwise any failed registration gives partly
      // succeeded; else it stays succeeded.
      this.synchronizationState.updateSummaryStatus(context, syncStatus);
      this.synchronizationState.finish();
      if(isInterrupted()) isCancelled= true;

    }

  }

  // Sub routine to load meta values
  public static class PhotoListValuesSynchronizeRunnable extends SynchronizeBackgroundRunnable
  {

    /**
     * Keys of the registrations response. The registration keys sit at the top level, and the
     * picture keys and meta value keys sit in the "pics" and "vals" arrays under each
     * registration. The picture keys also serve as local column names in the registration
     * runnable.
     */
    public static final String JSON_COL_REGISTRATION_PHOTOLIST_ID = "pl_id";

    public static final String JSON_COL_REGISTRATION_ID = "id";

    public static final String JSON_COL_REGISTRATION_UUID = "uuid";

    public static final String JSON_COL_REGISTRATION_VALUES_TIMESTAMP = "TimeStamp";

    public static final String JSON_COL_REGISTRATION_PICURES = "pics";

    public static final String JSON_COL_REGISTRATION_PICTURE_ID = "ID";

    public static final String JSON_COL_REGISTRATION_PICTURE_FILES_ID = "Files_ID";

    public static final String JSON_COL_REGISTRATION_PICTURE_ORIENTATION = "Orientation";

    public static final String JSON_COL_REGISTRATION_PICTURE_REGISTRATION_ID = "PhotoListRegistration_ID";

    public static final String JSON_COL_REGISTRATION_PICTURE_UUID = "uuid";

    public static final String JSON_COL_REGISTRATION_PICTURE_DELETED = "Deleted";

    public static final String JSON_COL_REGISTRATION_VALUES = "vals";

    public static final String JSON_COL_METAVALUE_ID = "id";

    public static final String JSON_COL_METAVALUE_METAFIELD_ID = "field_id";

    public static final String JSON_COL_METAVALUE_METAOPTION_ID = "option_id";

    public static final String JSON_COL_METAVALUE_REGISTRATION_ID = "reg_id";

    public static final String JSON_COL_METAVALUE_VALUE = "value";

    public static final String JSON_COL_REGISTRATION_DELETED = "deleted";

    private SQLiteDatabase dbh;

    private Context context;

    /**
     * When non-null, only its first element is sent, as reg_id, in place of the values timestamp.
     */
    private ArrayList<String> registrationIDs;

    private int photoListID;

    private String server;

    public PhotoListValuesSynchronizeRunnable(String server, SQLiteDatabase dbh, Context context, int photoListId, ArrayList<String> registrationIDs)
    {
      this.server = server;
      this.dbh = dbh;
      this.context = context;
      this.photoListID = photoListId;
      this.registrationIDs = registrationIDs;
    }

    @Override
    public void run()
    {
      // Make request to the server with registrationIDs
      String url = "https://" + this.server + "/mc";

      Cursor PhotoListCursor;

      // Get the values timestamp from the table if no regIDs needed
      String valTimeStamp;
      String sessionKey;

      // The list's stored values timestamp is read once and used only when no registration IDs
      // were given.
      PhotoListCursor = dbh.query("PhotoList", new String[] {"ID", "ValuesTimestamp"}, "ID = "
        + String.valueOf(photoListID), null, null, null, null);

      PhotoListCursor.moveToFirst();

      int VTimeStampcol = PhotoListCursor.getColumnIndex("ValuesTimestamp");
      sessionKey = TB_Session.getSessionKey(dbh);
      Map<String, String> urlparams = new LinkedHashMap<>();
      urlparams.put("cmd", "mobile.photolist.get.registrations");
      urlparams.put("sessionkey", sessionKey);
      urlparams.put("list_id", String.valueOf(photoListID));
      valTimeStamp = PhotoListCursor.getString(VTimeStampcol);
      PhotoListCursor.close();

      // A single registration ID asks for that registration; without IDs the stored values
      // timestamp is sent as "mdf".
      if (registrationIDs != null)
      {
        urlparams.put(PhotoListValuesSynchronizeRunnable.JSON_COL_METAVALUE_REGISTRATION_ID, registrationIDs.get(0));
      }
      else
      {
        // A null or empty timestamp is sent as an empty "mdf".
        if (valTimeStamp == null || valTimeStamp == "")
        {
          valTimeStamp = "";
        }
        urlparams.put("mdf", valTimeStamp);
      }

      GetHttpClient client = new GetHttpClient();
      client.get(url, urlparams);

      InputStream responseStream = client.getContentStream();
      // The same one-retry scheme as the other GET requests: on a mapped status of 5 it logs in,
      // replaces the session key and sends once more.
      if (!client.statusOk())
      {
        // Error - connection error.
        if (BO_ServerComm.httpStatusToServerComm(client.getStatusCode()) == 5)
        {
          // Disconnected - try to login and then repeat request.
          Long loginResult = Login_Activity.autoLogin(dbh, this.server, context);

          if (loginResult == -1)
          {
            status = 11;
            return;
          }
          // It should have updated the session key, so insert it and make another attempt.
          sessionKey = TB_Session.getSessionKey(dbh);

          urlparams.put("sessionkey", sessionKey);
          client = new GetHttpClient();
          client.get(url, urlparams);
          responseStream = client.getContentStream();
          if (!client.statusOk())
          {
            status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
            return;
          }
        }
        else
        {
          status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
          Log.e(TAG, "Server request log ID: " + client.getServerRequestCode(responseStream));
          return;
        }
      }

      // Initialize table relationships
      HashMap<String, JsonStreamingProcessor.JsonHierarchy> TBValueHierarchyColumns = new HashMap<>();
      TBValueHierarchyColumns.put(JSON_COL_METAVALUE_METAFIELD_ID, null);
      TBValueHierarchyColumns.put(JSON_COL_METAVALUE_VALUE, null);
      TBValueHierarchyColumns.put(JSON_COL_METAVALUE_METAOPTION_ID, null);
      TBValueHierarchyColumns.put(JSON_COL_METAVALUE_ID, null);
      TBValueHierarchyColumns.put(JSON_COL_METAVALUE_REGISTRATION_ID, null);

      // Meta values and pictures are nested under each registration, so the registration hierarchy
      // built last ties the two child hierarchies to the "vals" and "pics" keys.
      JsonStreamingProcessor.JsonHierarchy TBValueHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_PhotoListMetaValue.class, TBValueHierarchyColumns, 2);

      // 2. Pictures
      HashMap<String, JsonStreamingProcessor.JsonHierarchy> TBPictureHierarchyColumns = new HashMap<>();
      TBPictureHierarchyColumns.put(JSON_COL_REGISTRATION_PICTURE_ID, null);
      TBPictureHierarchyColumns.put(JSON_COL_REGISTRATION_PICTURE_FILES_ID, null);
      TBPictureHierarchyColumns.put(JSON_COL_REGISTRATION_PICTURE_REGISTRATION_ID, null);
      TBPictureHierarchyColumns.put(JSON_COL_REGISTRATION_PICTURE_UUID, null);
      TBPictureHierarchyColumns.put(JSON_COL_REGISTRATION_PICTURE_ORIENTATION, null);
      TBPictureHierarchyColumns.put(JSON_COL_REGISTRATION_PICTURE_DELETED, null);

      JsonStreamingProcessor.JsonHierarchy TBPictureHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_PhotoListRegistrationPicture.class, TBPictureHierarchyColumns,
        2);

      // 3. Registrations
      HashMap<String, JsonStreamingProcessor.JsonHierarchy> TBRegistrationColumns = new HashMap<>();
      TBRegistrationColumns.put(PhotoListValuesSynchronizeRunnable.JSON_COL_REGISTRATION_ID, null);
      TBRegistrationColumns.put(PhotoListValuesSynchronizeRunnable.JSON_COL_REGISTRATION_UUID, null);
      TBRegistrationColumns.put(PhotoListValuesSynchronizeRunnable.JSON_COL_REGISTRATION_VALUES_TIMESTAMP, null);
      TBRegistrationColumns.put(PhotoListValuesSynchronizeRunnable.JSON_COL_REGISTRATION_PICURES, TBPictureHierarchy);
      TBRegistrationColumns.put(PhotoListValuesSynchronizeRunnable.JSON_COL_REGISTRATION_VALUES, TBValueHierarchy);
      TBRegistrationColumns.put(PhotoListValuesSynchronizeRunnable.JSON_COL_REGISTRATION_DELETED, null);
      TBRegistrationColumns.put(PhotoListValuesSynchronizeRunnable.JSON_COL_REGISTRATION_PHOTOLIST_ID, null);

      JsonStreamingProcessor.JsonHierarchy TBRegistrationHierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_PhotoListRegistration.class, TBRegistrationColumns, 2);

      try
      {
        dbh.beginTransaction();
        // Process JSON
        JsonStreamingProcessor processor = new JsonStreamingProcessor(context);
        // Parsing writes registrations, their values and pictures inside the transaction; only
        // status 2 leads to the bookkeeping and commit below.
        status = processor.processJSON(responseStream, TBRegistrationHierarchy, dbh);

        if (status == 2)
        {
          // Get the new values timestamp from the JSON
          valTimeStamp = processor.getValuesTimeStamp();
          // Count the registrations of this photo list in the local database
          SQLiteStatement statement = dbh.compileStatement("SELECT COUNT(*) FROM PhotoListRegistration WHERE PhotoList_ID"
            + "=" + photoListID + " AND Synchronized!=2");
          // The count skips rows in synchronized state 2, which is the state the registration
          // upload gives to failed uploads. It is taken after parsing, so it includes the rows
          // just written.
          int registrationsCount = Integer.valueOf(statement.simpleQueryForString());
          statement.close();
          // Update values timestamp and number of registrations.
          TB_PhotoList photoListRow = new TB_PhotoList();

          photoListRow.setValue("ID", photoListID);
          // NumberOfRegistrations is rewritten after every successful download, even when the
          // response carried no new timestamp.
          photoListRow.setValue("NumberOfRegistrations", registrationsCount);
          // If no new values timestamp was sent, we leave the old values timestamp.
          if (valTimeStamp != null)
          {
            photoListRow.setValue("ValuesTimestamp", valTimeStamp);
          }

          photoListRow.doUpdate(dbh);

          // Commit database transaction
          dbh.setTransactionSuccessful();
        }
      }
      catch (Exception e)
      {
        status = 1;
        e.printStackTrace();
      }
      finally
      {
        dbh.endTransaction();
      }
    }
  }

  /**
   * Makes sure the full-size file exists for each given file ID of one list, downloading missing
   * ones one after another on the calling thread.
   */
  public static class PhotoPicturesLoadRunnable extends SynchronizeBackgroundRunnable
  {
    private Context context;

    private List<Integer> filesArray;

    private int photoListId;

    public PhotoPicturesLoadRunnable(Context context, int photoListId, List<Integer> filesArray)
    {
      this.context = context;
      this.photoListId = photoListId;
      this.filesArray = filesArray;
    }

    @Override
    public void run()
    {
      try
      {
        PictureStorageManager pm = PictureStorageManager.getInstance(context);
        // The database comes from the application object rather than the constructor, so this
        // runnable needs only a context.
        SQLiteDatabase dbh = ((DesktopApp)context.getApplicationContext()).getReadableDatabase();

        for (int i = 0; i < filesArray.size(); i++)
        {
          int fileId = filesArray.get(i);
          boolean fileExists = true;

          // Variant 1 of the storage name is the same one the registration upload uses when it
          // moves uploaded files into storage, so files that were uploaded from this device are
          // not downloaded again.
          String fullFileName = pm.getFullFileName(String.valueOf(photoListId), fileId, 1);
          if (!(new File(fullFileName)).exists())
          {
            fileExists = false;
          }

          if (!fileExists)
          {
            // The server host is read from the stored configuration for each download, and the
            // download's own outcome is not read by the loop.
            PictureStorageManager.PictureDownloadRunnable download = new PictureStorageManager.PictureDownloadRunnable(dbh, context, ConfigurationFragment.getServer(context), String.valueOf(photoListId), fileId,
              1, null);
            download.run();
          }
        }

        // Status 2 is set once every ID has been visited without an exception; an empty list also
        // ends with 2, while an exception anywhere, including a null list, gives 1.
        status = 2;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        status = 1;
      }
    }
  }
}
