/*
 * Builds project-level synchronization tasks by wrapping ProjectSynchronization runnables in a
 * ServerSynchronizeTask; none of the methods starts its task. Some take the handler and finish
 * callback from the caller. The ResultReceiver variants instead create their own Handler and
 * finish callback. Of those, only synchronizeVersionSetContent signals the receiver, so the others
 * give no completion notice through it.
 */
package dk.brivelia.app.desktop.general;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.ResultReceiver;

import dk.brivelia.app.desktop.database.TB_Directory;
import dk.brivelia.app.desktop.database.TB_DistributionList;
import dk.brivelia.app.desktop.database.TB_DistributionListDocListing;
import dk.brivelia.app.desktop.database.TB_DistributionListDocListingFolder;
import dk.brivelia.app.desktop.database.TB_DocListing;
import dk.brivelia.app.desktop.database.TB_DocListingFolder;
import dk.brivelia.app.desktop.database.TB_Project;
import dk.brivelia.app.desktop.database.TB_ProjectUser;
import dk.brivelia.app.desktop.entity.UserSetting;
import dk.brivelia.app.desktop.general.ProjectSynchronization.LicenseAcceptanceSynchronizeRunnable;
import dk.brivelia.app.desktop.general.ProjectSynchronization.NotificationDetailsSynchronizeRunnable;
import dk.brivelia.app.desktop.general.ProjectSynchronization.NotificationListSynchronizeRunnable;
import dk.brivelia.app.desktop.general.ProjectSynchronization.ProjectGetData;
import dk.brivelia.app.desktop.general.ProjectSynchronization.ProjectModuleContentSynchronizeRunnable;
import dk.brivelia.app.desktop.general.ProjectSynchronization.ProjectSearch;
import dk.brivelia.app.desktop.general.ProjectSynchronization.VersionSetContentSynchronizeRunnable;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.util.HashMap;
import java.util.List;

public class BO_Project {

    public final static String TAG = "BO_Project";

    public static ServerSynchronizeTask synchronizeProjectData(Context context, String server, Integer projectID, SQLiteDatabase database, Handler refresherTask, SynchronizeFinishRunnable onFinished){

        // projectID reaches ProjectGetData unchanged, after the database, context and server.
        ProjectGetData projectGetData = new ProjectGetData(database, context, server, projectID);

        return new ServerSynchronizeTask(context, refresherTask, projectGetData, onFinished);

    }

    public static ServerSynchronizeTask synchronizeProjectSearch(Context context, String server, Integer projectID, Integer directoryID,
                                                                 String module, String searchString, HashMap<String, Object> filters, SQLiteDatabase database, Handler refresherTask, SynchronizeFinishRunnable onFinished){
        // The filters map, module name, directory and search text are forwarded as given. Their
        // meaning is left to ProjectSearch.
        ProjectSearch projectSearch = new ProjectSearch(database, context, server, filters, module, projectID, directoryID, searchString);

        return new ServerSynchronizeTask(context, refresherTask, projectSearch, onFinished);

    }



    public static ServerSynchronizeTask synchronizeProjectModuleContent(final Context context, String server, SQLiteDatabase database, final ResultReceiver resultReceiver,
                                                                        String moduleName, Integer lastID, TB_Project projectData, TB_ProjectUser projectUserData,
                                                                        TB_DocListing docListingRules, TB_DocListingFolder docListingFolderRules,
                                                                        TB_DistributionList distributionList, TB_DistributionListDocListing distributionListDocListingRules,
                                                                        TB_DistributionListDocListingFolder distributionListDocListingFolderRules,
                                                                        TB_Directory directoryData, boolean isEnabled){
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        Handler refresherTask = new Handler();

        ProjectModuleContentSynchronizeRunnable moduleContentSynchronizeRunnable = new ProjectModuleContentSynchronizeRunnable(
                database, context, server, moduleName, lastID, projectData, projectUserData, docListingRules,
                docListingFolderRules, distributionList, distributionListDocListingRules, distributionListDocListingFolderRules, directoryData, isEnabled);
        // The finish callback is empty, so resultReceiver is never told that the module content
        // sync ended.
        SynchronizeFinishRunnable onFinished = new SynchronizeFinishRunnable() {

            @Override
            public void run() {

            }
        };
        return new ServerSynchronizeTask(context, refresherTask, moduleContentSynchronizeRunnable, onFinished);

    }
    public static ServerSynchronizeTask synchronizeVersionSetContent(final Context context, String server, SQLiteDatabase database, final ResultReceiver resultReceiver,
                                                                     Integer lastID, String key, Integer fileID){
        Handler refresherTask = new Handler();

        VersionSetContentSynchronizeRunnable versionSetContentSynchronizeRunnable = new VersionSetContentSynchronizeRunnable(
                database, context, server, lastID, key, fileID);
        SynchronizeFinishRunnable onFinished = new SynchronizeFinishRunnable() {

            @Override
            public void run() {
                // Runs as the task's finish callback and sends result code -1 with no Bundle,
                // which is the only signal the receiver gets.
                resultReceiver.send(-1, null);
            }
        };
        return new ServerSynchronizeTask(context, refresherTask, versionSetContentSynchronizeRunnable, onFinished);

    }

    public static ServerSynchronizeTask synchronizeNotificationContent(final Context context, String server, SQLiteDatabase database, final ResultReceiver resultReceiver){
        Handler refresherTask = new Handler();

        NotificationListSynchronizeRunnable updateSynchronize = new NotificationListSynchronizeRunnable(
                database, context, server);
        // Empty callback, as with the module content: resultReceiver receives nothing here.
        SynchronizeFinishRunnable onFinished = new SynchronizeFinishRunnable() {

            @Override
            public void run() {

            }
        };
        return new ServerSynchronizeTask(context, refresherTask, updateSynchronize, onFinished);

    }

    public static ServerSynchronizeTask synchronizeNotificationDetails(final Context context, String server, String id, SQLiteDatabase database, final ResultReceiver resultReceiver){
        Handler refresherTask = new Handler();

        NotificationDetailsSynchronizeRunnable notificationDetailsSynchronizeRunnable = new NotificationDetailsSynchronizeRunnable(
                database, context, server, id);
        // Empty callback; the notification id goes only to the runnable, and the receiver is not
        // notified.
        SynchronizeFinishRunnable onFinished = new SynchronizeFinishRunnable() {

            @Override
            public void run() {

            }
        };
        return new ServerSynchronizeTask(context, refresherTask, notificationDetailsSynchronizeRunnable, onFinished);

    }



    public static ServerSynchronizeTask synchronizeLicense(final Context context, String server, SQLiteDatabase database, final ResultReceiver resultReceiver) {
        Handler refresherTask = new Handler();

        LicenseAcceptanceSynchronizeRunnable acceptanceSynchronizeRunnable = new LicenseAcceptanceSynchronizeRunnable(database, context, server);
        // Empty callback; completion of the license sync is not reported through resultReceiver.
        SynchronizeFinishRunnable onFinished = new SynchronizeFinishRunnable() {

            @Override
            public void run() {

            }
        };
        return new ServerSynchronizeTask(context, refresherTask, acceptanceSynchronizeRunnable, onFinished);
    }




    public static ServerSynchronizeTask synchronizeProjectUserInvite(Context context, String server, String emailAddress, String roleIdentifier, Integer projectId, Integer acceptMode, SQLiteDatabase database, Handler refresherTask, SynchronizeFinishRunnable onFinished) {
        // The email, role identifier, project and accept mode pass to ProjectUserInvite in the
        // same order as this method's parameters.
        ProjectSynchronization.ProjectUserInvite projectUserInvite =
                new ProjectSynchronization.ProjectUserInvite(database, context, server, emailAddress, roleIdentifier, projectId, acceptMode );

        return new ServerSynchronizeTask(context, refresherTask, projectUserInvite, onFinished);

    }

    public static ServerSynchronizeTask synchronizeProjectUserAdd(Context context, String server, Integer projectId, Integer projectUserId, Integer userId, SQLiteDatabase database, Handler refresherTask, SynchronizeFinishRunnable onFinished) {
        // The constructor takes projectUserId before projectId, the reverse of this method's
        // parameter order, so keep that order when editing the call.
        ProjectSynchronization.ProjectUserAdd projectUserAdd =
                new ProjectSynchronization.ProjectUserAdd(database, context, server, projectUserId, projectId, userId );

        return new ServerSynchronizeTask(context, refresherTask, projectUserAdd, onFinished);

    }

    public static ServerSynchronizeTask synchronizeProjectUserUpdate(Context applicationContext, String serverURL, Integer projectID, Integer userID, Integer projectUserID, List<UserSetting> settings, List<UserSetting> defaultSettings, String username, String userPassword, SQLiteDatabase database, Handler refresherTask, SynchronizeFinishRunnable onFinished){
        // The constructor order is userID, projectID, projectUserID, unlike this method's
        // projectID, userID, projectUserID. Settings, defaults and credentials are forwarded as
        // given.
        ProjectSynchronization.ProjectUserUpdate projectUserUpdate =
                new ProjectSynchronization.ProjectUserUpdate(database, applicationContext, serverURL, userID, projectID, projectUserID, settings, defaultSettings, username, userPassword );

        return new ServerSynchronizeTask(applicationContext, refresherTask, projectUserUpdate, onFinished);


    }
}
