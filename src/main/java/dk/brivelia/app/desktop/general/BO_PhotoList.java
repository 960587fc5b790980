/*
 * Runs queries on the photo-list tables and builds photo-list synchronization tasks.
 * getFilteredRegistrationIDs narrows registrations by a history of meta-field choices, and
 * getRegistrationsCount uses it to count registrations per option, with -3 and -1 as sentinel
 * keys. The other helpers look up related IDs or compute the next negative ID. The
 * synchronize/load methods only build tasks, except synchronizePhotoListNewRegistrations, which
 * also registers and executes its task.
 */
package dk.brivelia.app.desktop.general;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.SparseIntArray;

import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_PhotoListMetaOption;
import dk.brivelia.app.desktop.database.TB_PhotoListRegistration;
import dk.brivelia.app.desktop.general.PhotoListSynchronization.PhotoListDefinitionsSynchronizeRunnable;
import dk.brivelia.app.desktop.general.PhotoListSynchronization.PhotoListImageUpdateSynchronizeRunnable;
import dk.brivelia.app.desktop.general.PhotoListSynchronization.PhotoListNewDataSynchronizeRunnable;
import dk.brivelia.app.desktop.general.PhotoListSynchronization.PhotoListValuesSynchronizeRunnable;
import dk.brivelia.app.desktop.general.PhotoListSynchronization.PhotoPicturesLoadRunnable;
import dk.brivelia.general.LocationHistory;
import dk.brivelia.general.LocationHistoryItem;
import dk.brivelia.general.async.ProgressTracker;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BO_PhotoList {
    /**
     * Starts from the registrations returned by getRegistrations. Each history item whose option
     * ID is not -1 narrows the current ID list, so the items combine as AND. Option -3 means any
     * option of that field. For example, from {1,2,3} an item for field 5, option 7 keeps only the
     * IDs holding option 7 on field 5.
     */
    public static ArrayList<String> getFilteredRegistrationIDs(SQLiteDatabase database, Integer photolistID, LocationHistory filterHistory, Integer metaFieldID, boolean metaFieldOnly){
        Cursor registrationResult = TB_PhotoListRegistration.getRegistrations(database, photolistID, null, 1, metaFieldOnly, false);
        ArrayList<String> resultRegistrationIDs = SQL.getColumnStringValues(registrationResult,"ID");
        registrationResult.close();

        // A null or empty history returns the unfiltered list.
        if (filterHistory!= null && filterHistory.size()!=0){
            Cursor metaValueResult;

            for (LocationHistoryItem locationHistoryItem : filterHistory) {
                if (locationHistoryItem.getMetaOptionID() != -1) {
                    metaValueResult = getMetaFieldRegistrations(database, photolistID, locationHistoryItem.getMetaFieldID(),
                            locationHistoryItem.getMetaOptionID() != -3 ? locationHistoryItem.getMetaOptionID() : null, resultRegistrationIDs, 1);
                    // The list is replaced by this item's matches, so the next item searches only
                    // within them.
                    resultRegistrationIDs = SQL.getColumnStringValues(metaValueResult,"PhotoListRegistration_ID");
                    metaValueResult.close();

                }
            }
        }
        return resultRegistrationIDs;
    }

    /**
     * Fills a map from option ID to count. Key -3 holds how many of the history-filtered
     * registrations are unsynchronized (Synchronized 0, 2, 3 or 4). Key -1 holds how many selected
     * IDs exist. Each option key holds how many selected registrations carry that option on the
     * given field.
     */
    public static SparseIntArray getRegistrationsCount(SQLiteDatabase database, String metafieldID, LocationHistory filterHistory, ArrayList<String> selectedRegistrationsIDs, int photoListID){

        ArrayList<String> notFilteredRegistrations = BO_PhotoList.getFilteredRegistrationIDs(database, photoListID, filterHistory, 0, false);

        Cursor notSynchronizeRegistrations = database.query("PhotoListRegistration",
                new String[]{"ID"},
                " ( Synchronized=0 OR Synchronized=3 OR Synchronized=2 OR Synchronized=4 )  AND ID IN ("+ SQL.collectionToString(notFilteredRegistrations, ",")+")",
                null,null,null, null);

        ArrayList<String> notSynchronizeRegistrationIDs = SQL.getColumnStringValues(notSynchronizeRegistrations,"ID");
        notSynchronizeRegistrations.close();
        Cursor filterRegistrations = database.query("PhotoListRegistration", new String[]{"ID"},
                "ID IN (" +SQL.collectionToString(selectedRegistrationsIDs, ",")+")", null,null,null,null);
        ArrayList<String> filterRegistrationIDs = SQL.getColumnStringValues(filterRegistrations,"ID");
        filterRegistrations.close();

        // Counts are taken over the selected registrations that exist in the table, not over the
        // history-filtered set.
        String query = "WHERE PhotoListMetaValue.PhotoListMetaField_ID= ? " +
                "AND PhotoListMetaValue.PhotoListRegistration_ID IN (" + SQL.collectionToString(filterRegistrationIDs,",")+")";

        String queryString = query+" GROUP BY PhotoListMetaValue.PhotoListMetaOption_ID";

        String sql = "SELECT PhotoListMetaOption_ID, COUNT(*) AS 'CNT' FROM PhotoListMetaValue " + queryString;

        String[] args = new String[] {metafieldID};

        Cursor metaValues = database.rawQuery(sql, args);

        Cursor options = TB_PhotoListMetaOption.getMetaFieldMetaOptions(database, metafieldID);

        SparseIntArray counts = new SparseIntArray();

        // These keys reuse the sentinel option IDs from getFilteredRegistrationIDs: -3 for any
        // option and -1 for no filter.
        counts.put(-3, notSynchronizeRegistrationIDs.size());
        counts.put(-1, filterRegistrationIDs.size());

        // Options are pre-filled with 0 so that options with no values still appear. The grouped
        // counts below then overwrite them.
        options.moveToFirst();
        while (!options.isAfterLast()){
            counts.put(options.getInt(options.getColumnIndex("ID")), 0);
            options.moveToNext();
        }
        options.close();


        while (metaValues.moveToNext()){
            counts.put(metaValues.getInt(metaValues.getColumnIndex("PhotoListMetaOption_ID")),metaValues.getInt(metaValues.getColumnIndex("CNT")));
        }
        metaValues.close();
        return counts;

    }

    /**
     * The SQL is built by concatenation. A null registrationIds means every registration, a null
     * metaOptionID means every option, and a sortOrder of 0 sorts descending while any other value
     * sorts ascending.
     */
    public static Cursor getMetaFieldRegistrations(SQLiteDatabase database, int photolistID, int metaFieldID, Integer metaOptionID, ArrayList<String> registrationIds, int sortOrder){
        String query = "SELECT * FROM PhotoListMetaValue";
        query += " WHERE PhotoListMetaValue.PhotoListMetaField_ID = "+String.valueOf(metaFieldID);

        if (registrationIds != null){

            query += " AND PhotoListMetaValue.PhotoListRegistration_ID IN(" + SQL.collectionToString(registrationIds, ",") +")";

        }

        if (metaOptionID != null){
            query += " AND PhotoListMetaValue.PhotoListMetaOption_ID = "+ metaOptionID;
        }

        query += " ORDER BY PhotoListMetaValue.PhotoListRegistration_ID";

        switch (sortOrder){
            case 0:query +=" DESC";break;
            case 1:query +=" ASC ";break;
            default:query += " ASC ";break;
        }

        return database.rawQuery(query, null);


    }

    /**
     * Gives one below the smallest value, and never above -1. A minimum of 5 becomes -1 and
     * returns -2, a minimum of 0 returns -1, and a minimum of -4 returns -5. columns[0] is the
     * value column and columns[1] is the reference column.
     */
    public static int getMinValue(SQLiteDatabase database, String tableName, String[] columns, int referenceToOtherTableID, String whereCondition){
        String query = "SELECT MIN( " + tableName+"."+columns[0] +") AS 'MIN_VALUE' FROM "+ tableName;

        if (referenceToOtherTableID > 0){
            // The WHERE clause is added only for a positive reference ID. whereCondition is
            // appended directly, so it must be empty or begin with " AND".
            query +=" WHERE " + tableName+"." +columns[1] +" = " + String.valueOf(referenceToOtherTableID) + whereCondition;
        }

        Cursor value = database.rawQuery(query, null);
        value.moveToFirst();
        int resultValue = value.getInt(value.getColumnIndex("MIN_VALUE"));
        value.close();
        if (resultValue >= 1){
            resultValue = -1;
        }
        return resultValue-1;

    }

    /**
     * Takes two lookups: first the picture row gives the file and registration, then the
     * registration gives the photo list. Returns a map with the keys photoListID and filesID, or
     * null if any step throws, such as when a row is missing.
     */
    public static HashMap<String,Integer> getPhotoListAndFilesID(SQLiteDatabase database, int photoListRegistrationPictureID){
        Cursor cr = null;
        try{
            cr = database.query("PhotoListRegistrationPicture", new String[]{"Files_ID","PhotoListRegistration_ID"},"ID="+photoListRegistrationPictureID, null, null, null, null);

            cr.moveToFirst();
            int fileID = cr.getInt(cr.getColumnIndex("Files_ID"));
            int registrationID = cr.getInt(cr.getColumnIndex("PhotoListRegistration_ID"));
            cr.close();

            cr = database.query("PhotoListRegistration", new String[] {"PhotoList_ID"}, "ID="+registrationID, null, null, null, null);
            cr.moveToFirst();
            int photoListID = cr.getInt(cr.getColumnIndex("PhotoList_ID"));
            cr.close();


            HashMap<String, Integer> result = new HashMap<String, Integer>();
            result.put("photoListID", photoListID);
            result.put("filesID", fileID);

            return result;
        }catch(Exception e){
            e.printStackTrace();
            // Closes whichever cursor was open when the failure happened.
            if (cr != null && !cr.isClosed()) {
                cr.close();
            }
        }
        return null;
    }


    /**
     * The factories from here on return tasks that have not been started. Each passes its IDs,
     * paths and registration lists unchanged to its runnable.
     */
    public static ServerSynchronizeTask synchronizePhotoListsDefinitions(Context context, String server, SQLiteDatabase database, Handler refresherTask, SynchronizeFinishRunnable onFinished){
        PhotoListDefinitionsSynchronizeRunnable definitionsSynchronizeRunnable = new PhotoListDefinitionsSynchronizeRunnable(server, database, context);

        return new ServerSynchronizeTask(context, refresherTask, definitionsSynchronizeRunnable, onFinished);

    }

    public static ServerSynchronizeTask synchronizePhotoListValues(Context context, String server, SQLiteDatabase database, Handler refresherTask, SynchronizeFinishRunnable onFinished, int photoListID, ArrayList<String> synchronizeRegistrations){
        PhotoListValuesSynchronizeRunnable valuesUpdateRunnable =
                new PhotoListValuesSynchronizeRunnable(server, database, context, photoListID, synchronizeRegistrations);
        return new ServerSynchronizeTask(context, refresherTask, valuesUpdateRunnable, onFinished);
    }

    public static ServerSynchronizeTask synchronizePhotoListImage(Context context, String server, SQLiteDatabase database, Handler refresherTask, SynchronizeFinishRunnable onFinished, int registrationPictureID, String cachePath) {
        PhotoListImageUpdateSynchronizeRunnable imageUpdateSynchronizeRunnable =
                new PhotoListImageUpdateSynchronizeRunnable(server, database, context, registrationPictureID, cachePath);
        return new ServerSynchronizeTask(context, refresherTask, imageUpdateSynchronizeRunnable, onFinished);
    }

    public static ServerSynchronizeTask loadPhotoListPictures(Context context, Handler refresherTask, int photoListID, List<Integer> registrationPictureIDs, ProgressTracker progressTracker, SynchronizeFinishRunnable onFinished){
        PhotoPicturesLoadRunnable photoPicturesLoadRunnable = new PhotoPicturesLoadRunnable(context, photoListID, registrationPictureIDs);
        return new ServerSynchronizeTask(context, refresherTask, photoPicturesLoadRunnable, onFinished);

    }



    /**
     * Registers the task with ModuleSynchronizationState, then starts it. It returns the
     * runnable's failure counter as it stands once execute() has returned.
     */
    public static int synchronizePhotoListNewRegistrations(Context context, String server, SQLiteDatabase database, Handler refresherTask,
                                                           SynchronizeFinishRunnable onFinished, boolean runInNotification, NotificationManager nm,
                                                           Notification notification, Integer notificationid){
        PhotoListNewDataSynchronizeRunnable newRegistrationsRunnable =
                new PhotoListNewDataSynchronizeRunnable(server, database, context, runInNotification, nm, notification, notificationid, false);
        ServerSynchronizeTask executor = new ServerSynchronizeTask(context, refresherTask, newRegistrationsRunnable, onFinished);
        // Registered before execute(), so ModuleSynchronizationState holds the executor from the
        // moment the task starts.
        ModuleSynchronizationState.getInstance(database, context).setExecutor(executor);
        executor.execute();
        return newRegistrationsRunnable.getFailedRegistrationsCounter();
    }

}
