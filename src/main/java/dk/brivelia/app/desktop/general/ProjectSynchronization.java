/*
 * Groups background jobs, each a static nested subclass of SynchronizeBackgroundRunnable, that
 * either call the server's /mc endpoint or hand off to table fetch helpers, and then write the
 * results into the local SQLite database. Most network jobs build an ordered parameter map with a
 * cmd and the stored session key and send it with GetHttpClient. When the status maps to 5 they
 * call Login_Activity.autoLogin, refresh the session key and repeat the request once. Data
 * responses are streamed through JsonStreamingProcessor against a JsonHierarchy tree inside one
 * transaction, which commits only when processJSON returns 2. Each job leaves its outcome in the
 * inherited status field.
 */
package dk.brivelia.app.desktop.general;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.database.TB_Directory;
import dk.brivelia.app.desktop.database.TB_DistributionFile;
import dk.brivelia.app.desktop.database.TB_DistributionList;
import dk.brivelia.app.desktop.database.TB_DistributionListDocListing;
import dk.brivelia.app.desktop.database.TB_DistributionListDocListingFolder;
import dk.brivelia.app.desktop.database.TB_DistributionListLink;
import dk.brivelia.app.desktop.database.TB_DocListing;
import dk.brivelia.app.desktop.database.TB_DocListingAccess;
import dk.brivelia.app.desktop.database.TB_DocListingFile;
import dk.brivelia.app.desktop.database.TB_DocListingFolder;
import dk.brivelia.app.desktop.database.TB_EmailPool;
import dk.brivelia.app.desktop.database.TB_File;
import dk.brivelia.app.desktop.database.TB_Group;
import dk.brivelia.app.desktop.database.TB_Project;
import dk.brivelia.app.desktop.database.TB_ProjectCompany;
import dk.brivelia.app.desktop.database.TB_ProjectUser;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.database.TB_VersionSet;
import dk.brivelia.app.desktop.database.TB_VersionSetFile;
import dk.brivelia.app.desktop.database.entity.Project;
import dk.brivelia.app.desktop.entity.UserSetting;
import dk.brivelia.general.asynctask.SynchronizeBackgroundRunnable;
import dk.brivelia.general.communication.GetHttpClient;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Holds no instance state of its own. It serves as a namespace for the nested jobs below. Each job
 * is built with a database handle, a Context and a server host, and does all its work inside
 * run().
 */
public class ProjectSynchronization {
    private static final String TAG = "ProjectSynchronization";

    /**
     * Reports license acceptance with the mobile.accept.license command. Only the HTTP outcome
     * matters here: the response body is never parsed and nothing is written to the database.
     */
    public static class LicenseAcceptanceSynchronizeRunnable extends SynchronizeBackgroundRunnable {
        private static final String TAG = "LicenseAcceptanceSynchronizeRunnable";

        private SQLiteDatabase db;
        private Context context;
        private String server;

        /**
         * Only stores references. No request is made until run() is called.
         */
        public LicenseAcceptanceSynchronizeRunnable(SQLiteDatabase db, Context context, String server) {
            this.db = db;
            this.context = context;
            this.server = server;
        }

        @Override
        public void run() {
            Log.i(TAG, "LicenseAcceptanceSynchronizeRunnable run()");
            // The host is joined with no validation, so a value that already carries a scheme or
            // path produces a malformed URL.
            String url = "https://" + this.server + "/mc";
            // LinkedHashMap keeps insertion order, so parameters go out as cmd and then
            // sessionkey. A later put on an existing key replaces the value in place without
            // moving it, which the retry below relies on.
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            params.put("cmd", "mobile.accept.license");
            // The key is read from TB_Session at call time, so a key refreshed by an earlier
            // autoLogin in any job is picked up here.
            params.put("sessionkey", TB_Session.getSessionKey(db));

            GetHttpClient client = new GetHttpClient();
            client.get(url, params);
            // The content stream is captured even when the request fails, because the non-auth
            // failure branch passes it to getServerRequestCode to log the server's request id.
            InputStream in = client.getContentStream();


            // On failure the status code is mapped once. A mapped 5 leads to one re-login and one
            // retry, and any other code is stored as status and ends the run.
            if (!client.statusOk()) {
                // check if re-authorization is needed
                if (BO_ServerComm.httpStatusToServerComm(client.getStatusCode()) == 5) {
                    // autoLogin signals failure with -1. In that case no second request is sent
                    // and the job stops with status 11.
                    Long retVal = Login_Activity.autoLogin(db, this.server, this.context);
                    if (retVal == -1) {
                        // auto login failed
                        this.status = 11;
                        return;
                    }
                    // Overwrites only the sessionkey entry, so the retry resends cmd and every
                    // other parameter unchanged with the fresh key.
                    params.put("sessionkey", TB_Session.getSessionKey(db));
                    GetHttpClient client2 = new GetHttpClient();
                    client2.get(url, params);
                    in = client2.getContentStream();

                    // There is a single retry. If the second request also fails, even with another
                    // 5, its mapped code becomes status and the job stops without looping.
                    if (!client2.statusOk()) {
                        this.status = BO_ServerComm.httpStatusToServerComm(client2.getStatusCode());
                        return;
                    }
                } else {
                    // Non-auth failures keep the mapped code and log the server's request id read
                    // from the error body, so the server log entry can be matched.
                    this.status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
                    Log.e(TAG, "Server request log ID: " + client.getServerRequestCode(in));
                    return;
                }
            } else {
                // A first-try success ends with status 7 and never reads the body.
                this.status = 7;
            }
        }
    }

    /**
     * Fetches the notification list by delegating all network and parsing work to
     * TB_EmailPool.fetch with a null id. The call runs inside one transaction on this job's
     * handle.
     */
    public static class NotificationListSynchronizeRunnable extends SynchronizeBackgroundRunnable {
        private static final String TAG = "NotificationListSynchronizeRunnable";

        private SQLiteDatabase db;
        private Context context;
        private String server;

        public NotificationListSynchronizeRunnable(SQLiteDatabase db, Context context, String server) {
            this.db = db;
            this.context = context;
            this.server = server;
        }

        @Override
        public void run() {
            try {
                // The transaction wraps every write that fetch makes through this handle, so an
                // exception inside fetch rolls all of those writes back.
                this.db.beginTransaction();
                // fetch returns a long, which is narrowed to int for status. The transaction is
                // then marked successful whatever that status is, as long as no exception escaped.
                this.status = (int) TB_EmailPool.fetch(this.context, this.db, this.server, null);
                this.db.setTransactionSuccessful();
            } catch (Exception e) {
                // On an exception only the stack trace is printed. status is not assigned here, so
                // it keeps whatever value it had before run.
                e.printStackTrace();
            } finally {
                // endTransaction in finally commits if setTransactionSuccessful ran and rolls back
                // otherwise. It must run on every path so the handle is not left inside an open
                // transaction.
                this.db.endTransaction();
            }
        }
    }

    /**
     * Same flow as the list job. The difference is that notificationID, rather than null, is
     * passed to TB_EmailPool.fetch.
     */
    public static class NotificationDetailsSynchronizeRunnable extends SynchronizeBackgroundRunnable {
        private static final String TAG = "NotificationListSynchronizeRunnable";

        private SQLiteDatabase db;
        private Context context;
        private String server;
        /**
         * Passed through unchanged to fetch. This class never checks it for null or empty values.
         */
        private String notificationID;

        public NotificationDetailsSynchronizeRunnable(SQLiteDatabase db, Context context, String server, String notificationID) {
            this.db = db;
            this.context = context;
            this.server = server;
            this.notificationID = notificationID;
        }

        @Override
        public void run() {
            try {
                this.db.beginTransaction();
                // The cast and commit rules match the list job: the result is narrowed to int, and
                // the commit depends only on no exception being thrown.
                this.status = (int) TB_EmailPool.fetch(this.context, this.db, this.server, this.notificationID);
                this.db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.db.endTransaction();
            }
        }
    }

    /**
     * Downloads the content of one version set for either the workspace or the publication side.
     * It parses file rows into TB_File and link rows into TB_VersionSetFile, then stamps the
     * TB_VersionSet row with the new md5 and the retrieval time.
     */
    public static class VersionSetContentSynchronizeRunnable extends SynchronizeBackgroundRunnable {
        private static final String TAG = "VersionSetContentSynchronizeRunnable";
        /**
         * Root-level scalar keys of the response. In the hierarchy they map to null, so they are
         * read as plain values rather than tables.
         */
        public static final String JSON_COL_MD5 = "md5";
        public static final String JSON_COL_DATACHANGED = "datachanged";

        /**
         * Top-level array of file rows. The keys that follow are the per-row fields handed to
         * TB_File.
         */
        public static final String JSON_COL_FILES = "data_files";
        public static final String JSON_COL_FILES_ID = "ID";
        public static final String JSON_COL_FILES_DIRECTORY_ID = "Directory_ID";
        public static final String JSON_COL_FILES_NAME = "Name";
        public static final String JSON_COL_FILES_TYPE = "Type";
        public static final String JSON_COL_FILES_SIZE = "Size";
        public static final String JSON_COL_FILES_THUMBNAIL = "Thumbnail";
        public static final String JSON_COL_FILES_VERSION = "Version";
        public static final String JSON_COL_FILES_ACTIVE = "Active";
        public static final String JSON_COL_FILES_LOCKED = "Locked";
        public static final String JSON_COL_FILES_MDATE = "Mdate";
        public static final String JSON_COL_FILES_REF = "Ref";
        public static final String JSON_COL_FILES_REV_NAME = "RevName";

        /**
         * Top-level array of version-set/file link rows. The keys that follow are the per-row
         * fields handed to TB_VersionSetFile.
         */
        public static final String JSON_COL_VERSIONSET_FILES = "data_versionset_file";
        public static final String JSON_COL_VSF_ID = "ID";
        public static final String JSON_COL_VSF_VERSIONSET_ID = "VersionSet_ID";
        public static final String JSON_COL_VSF_FILES_ID="Files_ID";
        public static final String JSON_COL_VSF_DIRECTORY_ID="Directory_ID";
        public static final String JSON_COL_VSF_DIRECTORY_PATH="DirectoryPath";
        public static final String JSON_COL_VSF_VERSION="Version";
        public static final String JSON_COL_VSF_SOURCE="Source";




        private SQLiteDatabase db;
        private Context context;
        private String server;
        /**
         * Server-side id. It is sent as versionset_id and also matched against
         * TB_VersionSet.COL_SERVER_ID in the UPDATE after parsing.
         */
        private Integer versionSetID;
        /**
         * Never null once the constructor finishes. It is sent unchanged as the md5 request
         * parameter.
         */
        private String md5;
        private Integer sourceType;

        public VersionSetContentSynchronizeRunnable(SQLiteDatabase db, Context context, String server, Integer versionSetID, String md5, Integer sourceType) {
            this.db = db;
            this.context = context;
            this.server = server;
            this.versionSetID = versionSetID;
            // A null md5 is replaced with an empty string, so the md5 entry always gets a non-null
            // value.
            if (md5 == null) {
                md5 = "";
            }
            this.md5 = md5;
            this.sourceType = sourceType;   // 0: Workspace; 1: Publication
        }

        @Override
        public void run() {
            Log.i(TAG, "VersionSetContentSynchronizeRunnable run()");
            String url = "https://" + this.server + "/mc";
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            params.put("cmd", "mobile.versionsets.files");
            params.put("sessionkey", TB_Session.getSessionKey(db));
            params.put("md5", this.md5);
            // toString is called on versionSetID and sourceType, so both must be non-null or run
            // throws NullPointerException before any request is made.
            params.put("versionset_id", this.versionSetID.toString());
            params.put("source_type", this.sourceType.toString());

            GetHttpClient client = new GetHttpClient();
            client.get(url, params);
            InputStream in = client.getContentStream();


            // Same failure handling as the license job: one autoLogin and retry on 5, with 11 when
            // re-login fails. On a successful retry the body of the second response is parsed
            // below.
            if (!client.statusOk()) {
                // check if re-authorization is needed
                if (BO_ServerComm.httpStatusToServerComm(client.getStatusCode()) == 5) {
                    Long retVal = Login_Activity.autoLogin(db, this.server, this.context);
                    if (retVal == -1) {
                        // auto login failed
                        this.status = 11;
                        return;
                    }
                    params.put("sessionkey", TB_Session.getSessionKey(db));
                    GetHttpClient client2 = new GetHttpClient();
                    client2.get(url, params);
                    in = client2.getContentStream();

                    if (!client2.statusOk()) {
                        this.status = BO_ServerComm.httpStatusToServerComm(client2.getStatusCode());
                        return;
                    }
                } else {
                    this.status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
                    Log.e(TAG, "Server request log ID: " + client.getServerRequestCode(in));
                    return;
                }
            }
            // parse into DB
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> hmVersionSetFiles = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // Each key put with null is a scalar field of a link row. The hierarchy built from
            // this map binds those fields to TB_VersionSetFile.
            hmVersionSetFiles.put(JSON_COL_VSF_ID, null);
            hmVersionSetFiles.put(JSON_COL_VSF_VERSIONSET_ID, null);
            hmVersionSetFiles.put(JSON_COL_VSF_FILES_ID, null);
            hmVersionSetFiles.put(JSON_COL_VSF_DIRECTORY_ID, null);
            hmVersionSetFiles.put(JSON_COL_VSF_DIRECTORY_PATH, null);
            hmVersionSetFiles.put(JSON_COL_VSF_VERSION, null);
            hmVersionSetFiles.put(JSON_COL_VSF_SOURCE, null);
            // The last argument, 20, is passed through unchanged. Every level of this job's
            // hierarchy uses the same value.
            JsonStreamingProcessor.JsonHierarchy hVersionSetFiles = new JsonStreamingProcessor.JsonHierarchy(TB_VersionSetFile.class, hmVersionSetFiles, 20);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> hmFiles = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            hmFiles.put(JSON_COL_FILES_ID, null);
            hmFiles.put(JSON_COL_FILES_DIRECTORY_ID, null);
            hmFiles.put(JSON_COL_FILES_NAME, null);
            hmFiles.put(JSON_COL_FILES_TYPE, null);
            hmFiles.put(JSON_COL_FILES_SIZE, null);
            hmFiles.put(JSON_COL_FILES_THUMBNAIL, null);
            hmFiles.put(JSON_COL_FILES_VERSION, null);
            hmFiles.put(JSON_COL_FILES_ACTIVE, null);
            hmFiles.put(JSON_COL_FILES_LOCKED, null);
            hmFiles.put(JSON_COL_FILES_MDATE, null);
            hmFiles.put(JSON_COL_FILES_REF, null);
            hmFiles.put(JSON_COL_FILES_REV_NAME, null);
            // File rows are bound to TB_File. The same table class is used by ProjectSearch with
            // its own key set.
            JsonStreamingProcessor.JsonHierarchy hFiles = new JsonStreamingProcessor.JsonHierarchy(TB_File.class, hmFiles, 20);


            // The root has no table class. md5 and datachanged are scalars, and the two data keys
            // point to the child hierarchies, so one pass over the stream fills both tables.
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> hmAll = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            hmAll.put(JSON_COL_MD5, null);
            hmAll.put(JSON_COL_DATACHANGED, null);
            hmAll.put(JSON_COL_VERSIONSET_FILES, hVersionSetFiles);
            hmAll.put(JSON_COL_FILES, hFiles);

            JsonStreamingProcessor.JsonHierarchy h = new JsonStreamingProcessor.JsonHierarchy(hmAll, 20);
            try {
                // The transaction opens before parsing, so the new rows and the version-set stamp
                // are committed or rolled back together.
                this.db.beginTransaction();
                // The processor is given this map. After parsing, the md5 written to the version
                // set is read back from it.
                HashMap<String, Object> bundle = new HashMap<String, Object>();
                JsonStreamingProcessor jsp = new JsonStreamingProcessor(context, bundle);
                this.status = jsp.processJSON(in, h, this.db);
                // Only status 2 leads to the version-set update and the commit. Any other status
                // leaves the transaction unmarked, so every row inserted by the parse is rolled
                // back in finally.
                if (this.status == 2) {
                    // update the version set
                    String md5Col = this.sourceType == 0 ? TB_VersionSet.COL_MD5_CONTENT_WORKSPACE : TB_VersionSet.COL_MD5_CONTENT_PUBLICATION;
                    String lastRetrievedDateCol = this.sourceType == 0 ? TB_VersionSet.COL_LAST_RETRIEVED_DATE_WORKSPACE : TB_VersionSet.COL_LAST_RETRIEVED_DATE_PUBLICATION;
                    // The current epoch milliseconds and versionSetID are concatenated into the
                    // SQL text, while the md5 is bound through the single placeholder. For
                    // example, versionSetID 42 ends the statement with WHERE followed by the
                    // server id column, = 42.
                    String updVersionSetSQL = "UPDATE "
                            + TB_VersionSet.TABLENAME
                            + " SET "
                            + md5Col
                            + " = ?"
                            + ", "
                            + lastRetrievedDateCol
                            + " = "
                            + String.valueOf((new Date()).getTime())
                            + " WHERE "
                            + TB_VersionSet.COL_SERVER_ID
                            + " = "
                            + this.versionSetID;
                    // If no row has that server id, the UPDATE changes nothing and still succeeds,
                    // so the commit goes ahead.
                    this.db.execSQL(updVersionSetSQL, new Object[]{String.valueOf(bundle.get("md5"))});
                    this.db.setTransactionSuccessful();
                    // After a commit, status is switched from 2 to 7. Callers therefore see 7 on
                    // success and the raw parser status when the parse did not return 2.
                    this.status = 7;
                }


            } catch (Exception ex) {
                // Any exception, including one from the UPDATE, forces status 1.
                // setTransactionSuccessful is skipped, so everything written in this run rolls
                // back.
                this.status = 1;
                ex.printStackTrace();
            } finally {
                this.db.endTransaction();
            }
        }
    }

    /**
     * Pulls one project's structural data in a single response: directories, doc listings,
     * distribution lists and their links, groups, project users, project companies and doc listing
     * access. It writes each part to its table, removes stale user and access rows, and records
     * the new fingerprint on the local Project.
     */
    public static class ProjectGetData extends SynchronizeBackgroundRunnable {
        /**
         * Root-level scalar that sits beside the eight table arrays in the response.
         */
        public static final String JSON_COL_PROJECT_MD5 = "md5";

        /**
         * Each constant ending in _TABLE is a top-level array key. The constants after it are the
         * row keys for that table, and each string must match the server's key exactly.
         */
        public static final String JSON_COL_DIRECTORY_TABLE = "data_directory";
        public static final String JSON_COL_DIR_ID = "ID";
        public static final String JSON_COL_DIR_PROJECT_ID = "Project_ID";
        public static final String JSON_COL_DIR_NAME = "Name";
        public static final String JSON_COL_DIR_PARENT_DIRECTORY_ID = "ParentDirectory_ID";
        public static final String JSON_COL_DIR_DIRECTORY_LEVEL = "DirectoryLevel";
        public static final String JSON_COL_DIR_TYPE = "Type";
        public static final String JSON_COL_DIR_COMMENT = "Comment";

        public static final String JSON_COL_DOCLISTING_TABLE = "data_doclisting";
        public static final String JSON_COL_DOCLISTING_ID = "ID";
        public static final String JSON_COL_DOCLISTING_DOCREGISTER_ID = "DocRegister_ID";
        public static final String JSON_COL_DOCLISTING_PROJECT_ID = "Project_ID";
        public static final String JSON_COL_DOCLISTING_NAME = "Name";
        public static final String JSON_COL_DOCLISTING_DESCRIPTION = "Description";
        public static final String JSON_COL_DOCLISTING_ACCESS_OPEN = "AccessOpen";
        public static final String JSON_COL_DOCLISTING_ARCHIVE = "Archive";
        public static final String JSON_COL_DOCLISTING_SORTING_NUMBER = "SortingNumber";
        public static final String JSON_COL_DOCLISTING_ALLOW_PUBLIC = "AllowPublic";
        public static final String JSON_COL_DOCLISTING_USER_HAS_ACCESS = "UserHasAccess";

        public static final String JSON_COL_DISTRIBUTIONLIST_TABLE = "data_distributionlist";
        public static final String JSON_COL_DISTRIBUTIONLIST_LINK_TABLE = "data_distributionlist_link";
        public static final String JSON_COL_DL_ID = "ID";
        public static final String JSON_COL_DL_PROJECT_ID = "Project_ID";
        public static final String JSON_COL_DL_NAME = "Name";
        public static final String JSON_COL_DL_DESCRIPTION = "Description";
        public static final String JSON_COL_DL_STATUS = "Status";
        public static final String JSON_COL_DL_TENDER = "Tender";
        public static final String JSON_COL_DL_IS_PUBLIC = "IsPublic";
        public static final String JSON_COL_DL_LIST_ACCESS = "Access";

        public static final String JSON_COL_DL_LINK_ID = "ID";
        public static final String JSON_COL_DL_LINK_COORDINATOR_DL_ID = "Coordinator_DistributionList_ID";
        /**
         * The string is matched as written, so altering its spelling would stop this column from
         * being read.
         */
        public static final String JSON_COL_DL_LINK_RECEIVER_DL_ID = "Reciever_DistributionList_ID";

        public static final String JSON_COL_GROUP_TABLE = "data_group";
        public static final String JSON_COL_GROUP_ID = "ID";
        public static final String JSON_COL_GROUP_PROJECT_ID = "Project_ID";
        public static final String JSON_COL_GROUP_NAME = "Groupname";
        public static final String JSON_COL_GROUP_WEBMASTER = "Webmaster";

        public static final String JSON_COL_PROJECT_USER_TABLE = "data_projectuser";
        public static final String JSON_COL_PU_ID = "ID";
        public static final String JSON_COL_PU_USER_ID = "User_ID";
        public static final String JSON_COL_PU_PROJECTCOMPANY_ID = "ProjectCompany_ID";
        public static final String JSON_COL_PU_MODUL_WORKSPACE = "ModulWorkspace";
        public static final String JSON_COL_PU_MODUL_DOCREGISTER = "ModulDocRegister";
        public static final String JSON_COL_PU_MODUL_DISTRIBUTION = "ModulDistribution";
        public static final String JSON_COL_PU_MODUL_PROJECTINFO = "ModulProjectInformation";
        public static final String JSON_COL_PU_MODUL_PROJECTADMIN = "ModulProjectAdmin";
        public static final String JSON_COL_PU_MODUL_COMMUNICATION = "ModulCommunication";
        public static final String JSON_COL_PU_MODUL_LOG = "ModulLog";
        public static final String JSON_COL_PU_MODUL_GANTT = "ModulGantt";
        public static final String JSON_COL_PU_MODUL_RESPONSIBILITYAREA = "ModulResponsibilityArea";

        public static final String JSON_COL_PU_DOCREGISTER_ADMIN = "DocRegisterAdmin";
        public static final String JSON_COL_PU_LOG_BY_EMAIL = "LogByEmail";
        public static final String JSON_COL_PU_DOCREGISTER_EMAIL_SERVICE = "DocRegisterEmailService";
        public static final String JSON_COL_PU_DISTRIBUTION_EMAIL_SERVICE = "DistributionEmailService";
        public static final String JSON_COL_PU_DISTRIBUTION_PUBLIC_EMAIL_SERVICE = "DistributionPublicEmailService";
        public static final String JSON_COL_PU_VERSIONSET_EMAIL_SERVICE = "VersionsetEmailService";

        public static final String JSON_COL_PU_GROUP_ACCESS = "GroupAccess";
        public static final String JSON_COL_PU_DISTRIBUTION_ACCESS = "DistributionAccess";
        public static final String JSON_COL_PU_PROJECT_ADMIN = "ProjectAdmin";
        public static final String JSON_COL_PU_ADI = "AllowDistInvite";
        public static final String JSON_COL_PU_DIST_COORDINATOR = "DistributionCoordinator";
        public static final String JSON_COL_PU_DIST_ADMIN = "DistributionAdmin";

        public static final String JSON_COL_PROJECT_COMPANY_TABLE = "data_projectcompany";
        public static final String JSON_COL_PC_ID = "ID";
        public static final String JSON_COL_PC_PROJECT_ID = "Project_ID";
        public static final String JSON_COL_PC_COMPANY_ID = "Company_ID";

        public static final String JSON_COL_DOCLISTING_ACCESS_TABLE = "data_doclisting_access";
        public static final String JSON_COL_DA_ID = "ID";
        public static final String JSON_COL_DA_DOCRLISTING_ID = "DocListing_ID";
        public static final String JSON_COL_DA_PROJECTUSER_ID = "ProjectUser_ID";
        public static final String JSON_COL_DA_DISTRIBUTION_ADMIN = "DistributionAdmin";
        public static final String JSON_COL_DA_DOCLISTING_ADMIN = "DocListingAdmin";
        public static final String JSON_COL_DA_READ_ACCESS = "ReadAccess";


        private static final String TAG = "ProjectGetData";

        private SQLiteDatabase db;
        private Context context;
        private String server;
        /**
         * Server id of the project. It is used for the local Project lookup, the projectid
         * parameter, and the markAllAsNotReceived calls.
         */
        private Integer projectID;

        public ProjectGetData(SQLiteDatabase db,
                              Context context,
                              String server,
                              Integer projectID
        ) {
            this.server = server;
            this.db = db;
            this.context = context;
            this.projectID = projectID;
        }

        @Override
        public void run() {
            Log.i(TAG, "Synchronization started");
            // Project wraps the database handle. The lookup result is cast to Project, and the
            // code below accepts a null result.
            Project projectTool = new Project(this.db);

            Project project = (Project) projectTool.get(this.projectID);
            String md5 = "";
            // The stored doclisting md5 is sent when present. A missing project and a null or
            // empty md5 all lead to an empty md5 parameter.
            if (project == null || project.getMd5Doclisting() == null || project.getMd5Doclisting().length() == 0) {
                md5 = "";
            } else {
                md5 = project.getMd5Doclisting();
            }

            String url = "https://" + this.server + "/mc";
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            // Unlike the license job, sessionkey is inserted first, so it leads the parameter
            // order here.
            params.put("sessionkey", TB_Session.getSessionKey(this.db));
            params.put("cmd", "mobile.project.data.get");
            params.put("projectid", String.valueOf(this.projectID));
            params.put("md5", md5);
            GetHttpClient client = new GetHttpClient();
            client.get(url, params);
            InputStream in = client.getContentStream();

            // Same failure handling as the other jobs: one autoLogin and retry on mapped 5, with
            // 11 on re-login failure. Any other failure code becomes status after the request id
            // is logged.
            if (!client.statusOk()) {
                // check if re-authorization is needed
                if (BO_ServerComm.httpStatusToServerComm(client.getStatusCode()) == 5) {
                    Long retVal = Login_Activity.autoLogin(this.db, this.server, this.context);
                    if (retVal == -1) {
                        // auto login failed
                        this.status = 11;
                        return;
                    }
                    params.put("sessionkey", TB_Session.getSessionKey(this.db));
                    GetHttpClient client2 = new GetHttpClient();
                    client2.get(url, params);
                    in = client2.getContentStream();

                    if (!client2.statusOk()) {
                        this.status = BO_ServerComm.httpStatusToServerComm(client2.getStatusCode());
                        return;
                    }
                } else {
                    this.status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
                    Log.e(TAG, "Server request log ID: " + client.getServerRequestCode(in));
                    return;
                }
            }

            // parse into DB
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> hmDirectory = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            hmDirectory.put(JSON_COL_DIR_ID, null);
            hmDirectory.put(JSON_COL_DIR_PROJECT_ID, null);
            hmDirectory.put(JSON_COL_DIR_NAME, null);
            hmDirectory.put(JSON_COL_DIR_PARENT_DIRECTORY_ID, null);
            hmDirectory.put(JSON_COL_DIR_DIRECTORY_LEVEL, null);
            hmDirectory.put(JSON_COL_DIR_TYPE, null);
            hmDirectory.put(JSON_COL_DIR_COMMENT, null);
            // Every table level in this job uses 31, and so does the root. The value is passed to
            // the processor unchanged.
            JsonStreamingProcessor.JsonHierarchy hDirectory = new JsonStreamingProcessor.JsonHierarchy(TB_Directory.class, hmDirectory, 31);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> hmDoclisting = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            hmDoclisting.put(JSON_COL_DOCLISTING_ID, null);
            hmDoclisting.put(JSON_COL_DOCLISTING_DOCREGISTER_ID, null);
            hmDoclisting.put(JSON_COL_DOCLISTING_PROJECT_ID, null);
            hmDoclisting.put(JSON_COL_DOCLISTING_NAME, null);
            hmDoclisting.put(JSON_COL_DOCLISTING_DESCRIPTION, null);
            hmDoclisting.put(JSON_COL_DOCLISTING_ACCESS_OPEN, null);
            hmDoclisting.put(JSON_COL_DOCLISTING_ARCHIVE, null);
            hmDoclisting.put(JSON_COL_DOCLISTING_SORTING_NUMBER, null);
            hmDoclisting.put(JSON_COL_DOCLISTING_ALLOW_PUBLIC, null);
            hmDoclisting.put(JSON_COL_DOCLISTING_USER_HAS_ACCESS, null);
            JsonStreamingProcessor.JsonHierarchy hDoclisting = new JsonStreamingProcessor.JsonHierarchy(TB_DocListing.class, hmDoclisting, 31);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> hmDL = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            hmDL.put(JSON_COL_DL_ID, null);
            hmDL.put(JSON_COL_DL_PROJECT_ID, null);
            hmDL.put(JSON_COL_DL_NAME, null);
            hmDL.put(JSON_COL_DL_DESCRIPTION, null);
            hmDL.put(JSON_COL_DL_STATUS, null);
            hmDL.put(JSON_COL_DL_TENDER, null);
            hmDL.put(JSON_COL_DL_IS_PUBLIC, null);
            hmDL.put(JSON_COL_DL_LIST_ACCESS, null);
            JsonStreamingProcessor.JsonHierarchy hDL = new JsonStreamingProcessor.JsonHierarchy(TB_DistributionList.class, hmDL, 31);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> hmDLL = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            hmDLL.put(JSON_COL_DL_LINK_ID, null);
            hmDLL.put(JSON_COL_DL_LINK_COORDINATOR_DL_ID, null);
            hmDLL.put(JSON_COL_DL_LINK_RECEIVER_DL_ID, null);
            JsonStreamingProcessor.JsonHierarchy hDLL = new JsonStreamingProcessor.JsonHierarchy(TB_DistributionListLink.class, hmDLL, 31);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> hmGroup = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            hmGroup.put(JSON_COL_GROUP_ID, null);
            hmGroup.put(JSON_COL_GROUP_PROJECT_ID, null);
            hmGroup.put(JSON_COL_GROUP_NAME, null);
            hmGroup.put(JSON_COL_GROUP_WEBMASTER, null);
            JsonStreamingProcessor.JsonHierarchy hGroup = new JsonStreamingProcessor.JsonHierarchy(TB_Group.class, hmGroup, 31);


            HashMap<String, JsonStreamingProcessor.JsonHierarchy> hmProjectUser = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            hmProjectUser.put(JSON_COL_PU_ID, null);
            hmProjectUser.put(JSON_COL_PU_USER_ID, null);
            hmProjectUser.put(JSON_COL_PU_PROJECTCOMPANY_ID, null);
            hmProjectUser.put(JSON_COL_PU_MODUL_WORKSPACE, null);
            hmProjectUser.put(JSON_COL_PU_MODUL_DOCREGISTER, null);
            hmProjectUser.put(JSON_COL_PU_MODUL_DISTRIBUTION, null);
            hmProjectUser.put(JSON_COL_PU_MODUL_PROJECTINFO, null);
            hmProjectUser.put(JSON_COL_PU_MODUL_PROJECTADMIN, null);
            hmProjectUser.put(JSON_COL_PU_MODUL_COMMUNICATION, null);
            hmProjectUser.put(JSON_COL_PU_MODUL_LOG, null);
            hmProjectUser.put(JSON_COL_PU_MODUL_GANTT, null);
            hmProjectUser.put(JSON_COL_PU_MODUL_RESPONSIBILITYAREA, null);
            hmProjectUser.put(JSON_COL_PU_DOCREGISTER_ADMIN, null);
            hmProjectUser.put(JSON_COL_PU_LOG_BY_EMAIL, null);
            hmProjectUser.put(JSON_COL_PU_DOCREGISTER_EMAIL_SERVICE, null);
            hmProjectUser.put(JSON_COL_PU_DISTRIBUTION_EMAIL_SERVICE, null);
            hmProjectUser.put(JSON_COL_PU_DISTRIBUTION_PUBLIC_EMAIL_SERVICE, null);
            hmProjectUser.put(JSON_COL_PU_VERSIONSET_EMAIL_SERVICE, null);
            hmProjectUser.put(JSON_COL_PU_GROUP_ACCESS, null);
            hmProjectUser.put(JSON_COL_PU_DISTRIBUTION_ACCESS, null);
            hmProjectUser.put(JSON_COL_PU_PROJECT_ADMIN, null);
            hmProjectUser.put(JSON_COL_PU_ADI, null);
            hmProjectUser.put(JSON_COL_PU_DIST_COORDINATOR, null);
            hmProjectUser.put(JSON_COL_PU_DIST_ADMIN, null);
            // This is the fullest project-user key set in the file. ProjectUserAdd maps only a
            // subset of these keys for the same table.
            JsonStreamingProcessor.JsonHierarchy hProjectUser = new JsonStreamingProcessor.JsonHierarchy(TB_ProjectUser.class, hmProjectUser, 31);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> hmProjectCompany = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            hmProjectCompany.put(JSON_COL_PC_ID, null);
            hmProjectCompany.put(JSON_COL_PC_PROJECT_ID, null);
            hmProjectCompany.put(JSON_COL_PC_COMPANY_ID, null);
            JsonStreamingProcessor.JsonHierarchy hProjectCompany = new JsonStreamingProcessor.JsonHierarchy(TB_ProjectCompany.class, hmProjectCompany, 31);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> hmDocListingAccess = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            hmDocListingAccess.put(JSON_COL_DA_ID, null);
            hmDocListingAccess.put(JSON_COL_DA_DOCRLISTING_ID, null);
            hmDocListingAccess.put(JSON_COL_DA_PROJECTUSER_ID, null);
            hmDocListingAccess.put(JSON_COL_DA_DISTRIBUTION_ADMIN, null);
            hmDocListingAccess.put(JSON_COL_DA_DOCLISTING_ADMIN, null);
            hmDocListingAccess.put(JSON_COL_DA_READ_ACCESS, null);
            JsonStreamingProcessor.JsonHierarchy hDocListingAccess = new JsonStreamingProcessor.JsonHierarchy(TB_DocListingAccess.class, hmDocListingAccess, 31);

            // The root maps eight table keys to child hierarchies and md5 to null. This lets one
            // streaming pass fill every table.
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> hmAll = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            hmAll.put(JSON_COL_DIRECTORY_TABLE, hDirectory);
            hmAll.put(JSON_COL_DOCLISTING_TABLE, hDoclisting);
            hmAll.put(JSON_COL_DISTRIBUTIONLIST_TABLE, hDL);
            hmAll.put(JSON_COL_DISTRIBUTIONLIST_LINK_TABLE, hDLL);
            hmAll.put(JSON_COL_GROUP_TABLE, hGroup);
            hmAll.put(JSON_COL_PROJECT_USER_TABLE, hProjectUser);
            hmAll.put(JSON_COL_PROJECT_COMPANY_TABLE, hProjectCompany);
            hmAll.put(JSON_COL_DOCLISTING_ACCESS_TABLE, hDocListingAccess);
            hmAll.put(JSON_COL_PROJECT_MD5, null);

            JsonStreamingProcessor.JsonHierarchy h = new JsonStreamingProcessor.JsonHierarchy(hmAll, 31);
            try {
                // One transaction spans the marking, the parse, the Project update and the
                // deletions. A failed run rolls all of them back together and leaves the previous
                // data as it was.
                this.db.beginTransaction();

                // mark existing project data as non-received
                TB_ProjectUser.markAllAsNotReceived(this.db, this.projectID);
                // Only project users and doc listing access are marked and later swept. The other
                // six tables are written by the parser without any sweep in this job.
                TB_DocListingAccess.markAllAsNotReceived(this.db, this.projectID);

                HashMap<String, Object> bundle = new HashMap<String, Object>();
                JsonStreamingProcessor jsp = new JsonStreamingProcessor(context, bundle);
                this.status = jsp.processJSON(in, h, this.db);
                // The stored fingerprint comes from getValuesTimeStamp on the processor. This
                // differs from the version-set job, which reads it from the bundle.
                String md5Client = jsp.getValuesTimeStamp();
                // The same value is written as both the doclisting and the distribution md5, so
                // the next run sends it as md5. With no local project nothing is stored, and the
                // next run sends an empty md5 again.
                if (project != null) {
                    project.setMd5Doclisting(md5Client);
                    project.setMd5Distribution(md5Client);
                    // update writes through the same handle inside the open transaction, so it is
                    // undone whenever status is not 2.
                    project.update();
                }

                // delete existing non-received project data
                TB_ProjectUser.deleteNotReceived(this.db);
                TB_DocListingAccess.deleteNotReceived(this.db);

                // Unlike the version-set job, status 2 is left as it is. It is not turned into 7
                // after the commit.
                if (this.status == 2) {
                    this.db.setTransactionSuccessful();
                }

            } catch (Exception ex) {
                // Exceptions from marking, parsing, the Project update or the deletions all end
                // with status 1 and a rollback.
                this.status = 1;
                ex.printStackTrace();
            } finally {
                this.db.endTransaction();
            }
        }
    }

    /**
     * Runs a search command chosen by the caller against one project and stores the matching file
     * rows in TB_File. The caller supplies both the cmd and the bundle that the processor fills
     * during parsing.
     */
    public static class ProjectSearch extends SynchronizeBackgroundRunnable {
        private static final String TAG = "ProjectSearch";

        public static final String JSON_COL_FILE_TABLE = "data_file";
        public static final String JSON_COL_FILE_ID = "ID";
        public static final String JSON_COL_FILE_DIR_ID = "Directory_ID";
        public static final String JSON_COL_FILE_NAME = "Name";
        public static final String JSON_COL_FILE_TYPE = "Type";
        public static final String JSON_COL_FILE_SIZE = "Size";
        public static final String JSON_COL_FILE_VERSION = "Version";
        public static final String JSON_COL_FILE_ACTIVE = "Active";
        public static final String JSON_COL_FILE_LOCKED = "Locked";
        public static final String JSON_COL_FILE_MDATE = "Mdate";
        public static final String JSON_COL_FILE_THUMBNAIL = "Thumbnail";
        public static final String JSON_COL_FILE_REF = "Ref";
        public static final String JSON_COL_FILE_DISCONTINUED = "Discontinued";
        public static final String JSON_COL_FILE_REVNAME = "RevName";


        private SQLiteDatabase db;
        private Context context;
        private String server;
        private Integer projectID;
        private Integer projectUserID;
        /**
         * Shared with the caller rather than created here. The values the processor stores in it
         * while parsing stay visible to the caller after run.
         */
        private HashMap<String, Object> bundle;
        /**
         * Sent as the cmd parameter exactly as given. That makes the caller responsible for
         * choosing a command that returns data_file rows.
         */
        private String cmd;
        private String search;

        public ProjectSearch(SQLiteDatabase db, Context context, String server, HashMap<String, Object> bundle, String cmd, Integer projectID, Integer projectUserID, String search
        ) {
            this.server = server;
            this.db = db;
            this.context = context;
            this.bundle = bundle;
            this.projectID = projectID;
            this.projectUserID = projectUserID;
            this.cmd = cmd;
            this.search = search;
        }

        @Override
        public void run() {
            Log.i(TAG, "Synchronization started");
            Project projectTool = new Project(this.db);

            Project project = (Project) projectTool.get(this.projectID);

            String url = "https://" + this.server + "/mc";
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            params.put("sessionkey", TB_Session.getSessionKey(this.db));
            params.put("cmd", this.cmd);
            params.put("filter", this.search);
            // String.valueOf turns a null id into the text null rather than throwing, unlike the
            // toString calls in other jobs.
            params.put("projectid", String.valueOf(this.projectID));
            params.put("projectuserid", String.valueOf(this.projectUserID));
            GetHttpClient client = new GetHttpClient();
            client.get(url, params);
            InputStream in = client.getContentStream();


            // Same single re-login and retry as the other parsing jobs. Status 11 is set when
            // autoLogin returns -1.
            if (!client.statusOk()) {
                // check if re-authorization is needed
                if (BO_ServerComm.httpStatusToServerComm(client.getStatusCode()) == 5) {
                    Long retVal = Login_Activity.autoLogin(this.db, this.server, this.context);
                    if (retVal == -1) {
                        // auto login failed
                        this.status = 11;
                        return;
                    }
                    params.put("sessionkey", TB_Session.getSessionKey(this.db));
                    GetHttpClient client2 = new GetHttpClient();
                    client2.get(url, params);
                    in = client2.getContentStream();

                    if (!client2.statusOk()) {
                        this.status = BO_ServerComm.httpStatusToServerComm(client2.getStatusCode());
                        return;
                    }
                } else {
                    this.status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
                    Log.e(TAG, "Server request log ID: " + client.getServerRequestCode(in));
                    return;
                }
            }
            // parse into DB
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> hmFile = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            hmFile.put(JSON_COL_FILE_ID, null);
            hmFile.put(JSON_COL_FILE_DIR_ID, null);
            hmFile.put(JSON_COL_FILE_NAME, null);
            hmFile.put(JSON_COL_FILE_TYPE, null);
            hmFile.put(JSON_COL_FILE_SIZE, null);
            hmFile.put(JSON_COL_FILE_VERSION, null);
            hmFile.put(JSON_COL_FILE_ACTIVE, null);
            hmFile.put(JSON_COL_FILE_LOCKED, null);
            hmFile.put(JSON_COL_FILE_MDATE, null);
            hmFile.put(JSON_COL_FILE_THUMBNAIL, null);
            hmFile.put(JSON_COL_FILE_REF, null);
            hmFile.put(JSON_COL_FILE_DISCONTINUED, null);
            // Row keys for data_file bound to TB_File. This is the only hierarchy in the file
            // built with 32.
            JsonStreamingProcessor.JsonHierarchy hFile = new JsonStreamingProcessor.JsonHierarchy(TB_File.class, hmFile, 32);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> hmAll = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            hmAll.put(JSON_COL_FILE_TABLE, hFile);

            JsonStreamingProcessor.JsonHierarchy h = new JsonStreamingProcessor.JsonHierarchy(hmAll, 32);
            try {
                this.db.beginTransaction();
                // Parses with the caller's bundle, so results the processor stores are not lost
                // when run ends.
                JsonStreamingProcessor jsp = new JsonStreamingProcessor(context, this.bundle);
                this.status = jsp.processJSON(in, h, this.db);
                // Commits only on status 2 and leaves that value unchanged. Any other status rolls
                // back the inserted file rows.
                if (this.status == 2) {
                    this.db.setTransactionSuccessful();
                }
            } catch (Exception ex) {
                // A thrown exception sets status 1 and skips the commit.
                this.status = 1;
                ex.printStackTrace();
            } finally {
                this.db.endTransaction();
            }
        }
    }

    /**
     * Chooses one or two table fetch helpers by fetchType and runs them in one transaction.
     * Network access and parsing happen inside those helpers, not here.
     */
    public static class ProjectModuleContentSynchronizeRunnable extends SynchronizeBackgroundRunnable {
        private static final String TAG = "ProjectModuleContentSynchronizeRunnable";

        private SQLiteDatabase db;
        private Context context;
        private String server;
        private String md5;
        /**
         * Selects the branch in run. 1 and 9 share a branch, as do 5 and 6, while 8, 10 and 13
         * each make two calls.
         */
        private Integer fetchType;

        /**
         * Context passed to the helpers. Which references are forwarded depends on fetchType: for
         * example, type 3 forwards tbDocListing and tbDocListingFolder, while types 5 and 6 pass
         * null for project and project user.
         */
        private TB_Project tbProject;
        private TB_ProjectUser tbProjectUser;
        private TB_DocListing tbDocListing;
        private TB_DocListingFolder tbDocListingFolder;
        private TB_DistributionList tbDistributionList;
        private TB_DistributionListDocListing tbDistributionListDocListing;
        private TB_DistributionListDocListingFolder tbDistributionListDocListingFolder;
        private TB_Directory tbDirectory;
        /**
         * Forwarded only to the TB_DocListing, TB_Directory and TB_DistributionList fetches. The
         * other helpers do not receive it.
         */
        private boolean doLog;




        public ProjectModuleContentSynchronizeRunnable(SQLiteDatabase db, Context context, String server, String md5, Integer fetchType,
                                                       TB_Project tbProject,
                                                       TB_ProjectUser tbProjectUser,
                                                       TB_DocListing tbDocListing,
                                                       TB_DocListingFolder tbDocListingFolder,
                                                       TB_DistributionList tbDistributionList,
                                                       TB_DistributionListDocListing tbDistributionListDocListing,
                                                       TB_DistributionListDocListingFolder tbDistributionListDocListingFolder,
                                                       TB_Directory tbDirectory,
                                                       boolean doLog
        ) {
            this.db = db;
            this.context = context;
            this.server = server;
            this.md5 = md5;
            this.fetchType = fetchType;
            this.tbProject = tbProject;
            this.tbProjectUser = tbProjectUser;

            this.tbDocListing = tbDocListing;
            this.tbDocListingFolder = tbDocListingFolder;
            this.tbDistributionList = tbDistributionList;
            this.tbDistributionListDocListing = tbDistributionListDocListing;
            this.tbDistributionListDocListingFolder = tbDistributionListDocListingFolder;
            this.tbDirectory = tbDirectory;
            this.doLog = doLog;
        }

        @Override
        public void run() {
            try {
                this.db.beginTransaction();
                // Types 5 and 6 also forward fetchType itself to TB_Directory.fetch, and so does
                // type 4. A fetchType that matches no branch makes no call, leaves status
                // unchanged and commits an empty transaction.
                if (this.fetchType == 1 || this.fetchType == 9) {
                    // doclistings
                    this.status = (int) TB_DocListing.fetch(this.context, this.db, this.server, this.tbProject, this.tbProjectUser, this.doLog);
                } else if (this.fetchType == 2) {
                    // doclisting folder
                    this.status = (int) TB_DocListingFolder.fetch(this.context, this.db, this.server, this.tbProject, this.tbProjectUser, this.tbDocListing, null);
                } else if (this.fetchType == 11) {
                    // doclisting folder - distribution list
                    this.status = (int) TB_DocListingFolder.fetch(this.context, this.db, this.server, this.tbProject, this.tbProjectUser, this.tbDocListing, this.tbDistributionList);
                } else if (this.fetchType == 3) {
                    // doclisting file
                    this.status = (int) TB_DocListingFile.fetch(this.context, this.db, this.server, this.tbProject, this.tbProjectUser, this.tbDocListing, this.tbDocListingFolder, null);
                } else if (this.fetchType == 12) {
                    // doclisting file - distribution list
                    this.status = (int) TB_DocListingFile.fetch(this.context, this.db, this.server, this.tbProject, this.tbProjectUser, this.tbDocListing, this.tbDocListingFolder, this.tbDistributionList);
                } else if (this.fetchType == 4) {
                    // directory within the project
                    this.status = (int) TB_Directory.fetch(this.context, this.db, this.server, this.fetchType, this.tbProject, this.tbProjectUser, this.tbDirectory, this.doLog);
                } else if (this.fetchType == 5 || this.fetchType == 6) {
                    // directory without project context
                    this.status = (int) TB_Directory.fetch(this.context, this.db, this.server, this.fetchType, null, null, this.tbDirectory, this.doLog);
                } else if (this.fetchType == 7) {
                    // all distribution lists
                    this.status = (int) TB_DistributionList.fetch(this.context, this.db, this.server, this.tbProject, this.tbProjectUser, this.doLog);
                } else if  (this.fetchType == 8) {
                    // doclistings
                    this.status = (int) TB_DocListing.fetch(this.context, this.db, this.server, this.tbProject, this.tbProjectUser, this.doLog);
                    // doclistings linked to the given distribution list
                    this.status = (int) TB_DistributionListDocListing.fetch(this.context, this.db, this.server, this.tbProject, this.tbProjectUser, this.tbDistributionList);
                } else if (this.fetchType == 10) {
                    // doclisting folders - distribution list
                    this.status = (int) TB_DocListingFolder.fetch(this.context, this.db, this.server, this.tbProject, this.tbProjectUser, this.tbDocListing, this.tbDistributionList);
                    // doclisting folders linked to the distribution list doclisting
                    this.status = (int) TB_DistributionListDocListingFolder.fetch(this.context, this.db, this.server, this.tbProject, this.tbProjectUser, this.tbDistributionListDocListing);
                } else if (this.fetchType == 13) {
                    // doclisting files - distribution list
                    this.status = (int) TB_DocListingFile.fetch(this.context, this.db, this.server, this.tbProject, this.tbProjectUser, this.tbDocListing, this.tbDocListingFolder, this.tbDistributionList);
                    // files linked to the distribution list doclisting folder
                    this.status = (int) TB_DistributionFile.fetch(this.context, this.db, this.server, this.tbProject, this.tbProjectUser, this.tbDistributionListDocListingFolder);
                }
                // The commit depends only on the absence of an exception, not on status. For types
                // 8, 10 and 13, status ends up holding the second helper's result.
                this.db.setTransactionSuccessful();
            } catch (Exception ex) {
                // status is not set here, so after an exception it keeps its earlier value rather
                // than becoming 1 as in the parsing jobs.
                ex.printStackTrace();
            } finally {
                this.db.endTransaction();
            }
        }
    }

    /**
     * Sends a project invitation for an email and name with a single request. It does not re-login
     * on a session failure and ignores the response body.
     */
    public static class ProjectUserInvite extends SynchronizeBackgroundRunnable {
        //mobile.projectuser.invite
        private static final String TAG = "ProjectUserInvite";

        private SQLiteDatabase db;
        private Context context;
        private String server;
        private Integer projectID;
        private Integer projectUserID;
        private String email;
        private String name;

        public ProjectUserInvite(SQLiteDatabase db, Context context, String server, String email, String name, Integer projectID, Integer projectUserID
        ) {
            this.server = server;
            this.db = db;
            this.context = context;
            this.email = email;
            this.name = name;
            this.projectID = projectID;
            this.projectUserID = projectUserID;
        }

        @Override
        public void run() {
            Log.i(TAG, "Synchronization started");

            String url = "https://" + this.server + "/mc";
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            // The session key is read once. There is no retry path to refresh it.
            params.put("sessionkey", TB_Session.getSessionKey(this.db));
            params.put("cmd", "mobile.projectuser.invite");
            params.put("email", this.email);
            params.put("name", this.name);
            // toString makes projectID and projectUserID required, while email and name are put
            // into the map exactly as given.
            params.put("projectid", this.projectID.toString());
            params.put("projectuserid", this.projectUserID.toString());
            GetHttpClient client = new GetHttpClient();
            client.get(url, params);


            // Every non-OK code is mapped and returned directly, including the re-authorization
            // code, because this job never calls autoLogin.
            if (!client.statusOk()) {
                this.status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
                return;
            }
            this.status = 7;
        }
    }

    /**
     * Pushes one project user's settings and group and distribution-list memberships to the server
     * in a single request. Nothing is written locally and there is no re-login retry.
     */
    public static class ProjectUserUpdate extends SynchronizeBackgroundRunnable {
        public static final String SYNC_CHAIN_COPY = "copy";
        public static final String SYNC_CHAIN_SYNC = "sync";
        public static final String SYNC_GROUP_IDS = "group_ids";                 // ids of groups
        public static final String SYNC_DISTRIBUTION_IDS = "distributionlist_ids";      // ids of distribution lists

        //mobile.projectuser.update
        private static final String TAG = "ProjectUserUpdate";

        private SQLiteDatabase db;
        private Context context;
        private String server;
        private Integer projectID;
        private Integer projectUserID;
        private Integer userID;
        /**
         * settings are sent as 1/0 flags, and publicationSettings are sent as their tag text. Both
         * lists must be non-null, because run iterates them without a check.
         */
        private List<UserSetting> settings;
        private List<UserSetting> publicationSettings;
        private String groupIDs;                            // ids of groups
        private String distributionIDs;                     // ids of distribution lists


        public ProjectUserUpdate(SQLiteDatabase db, Context context, String server, Integer userID, Integer projectID, Integer projectUserID, List<UserSetting> settings, List<UserSetting> publicationSettings, String groupIDs, String distributionIDs
        ) {
            this.server = server;
            this.db = db;
            this.context = context;
            this.userID = userID;
            this.projectID = projectID;
            this.projectUserID = projectUserID;
            this.settings = settings;
            this.publicationSettings = publicationSettings;
            this.groupIDs = groupIDs;
            this.distributionIDs = distributionIDs;
        }

        @Override
        public void run() {
            Log.i(TAG, "Synchronization started");
            String url = "https://" + this.server + "/mc";
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            // userID, projectID and projectUserID are converted with toString, so all three must
            // be set.
            params.put("sessionkey", TB_Session.getSessionKey(this.db));
            params.put("cmd", "mobile.projectuser.update");
            params.put("projectid", this.projectID.toString());
            params.put("projectuserid", this.projectUserID.toString());
            params.put("userid", this.userID.toString());
            // A null or empty id string leaves its key out entirely instead of sending it blank.
            // For example, an empty groupIDs with a non-empty distributionIDs sends only
            // distributionlist_ids.
            if (this.groupIDs != null && this.groupIDs.length() > 0) {
                params.put(SYNC_GROUP_IDS, this.groupIDs);
            }
            if (this.distributionIDs != null && this.distributionIDs.length() > 0) {
                params.put(SYNC_DISTRIBUTION_IDS, this.distributionIDs);
            }


            // Each setting supplies its own parameter name. A checked setting sends 1 and an
            // unchecked one sends 0.
            for (UserSetting us : this.settings) {
                params.put(us.getServerParameterName(), us.isChecked() ? "1" : "0");
            }
            // Publication settings are put after the flags. Because params is a map, a name
            // already used by an earlier entry is overwritten with the tag value.
            for (UserSetting us : this.publicationSettings) {
                params.put(us.getServerParameterName(), us.getTag());
            }
            GetHttpClient client = new GetHttpClient();
            client.get(url, params);


            // Any non-OK status is mapped and stored. Otherwise the run ends with 7.
            if (!client.statusOk()) {
                this.status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
                return;
            }
            this.status = 7;
        }
    }

    /**
     * Adds a user to a project and can copy settings from an existing project user. It then parses
     * the returned project user and project company rows into their tables.
     */
    public static class ProjectUserAdd extends SynchronizeBackgroundRunnable {
        public static final String SYNC_CHAIN_COPY = "copy";
        public static final String SYNC_CHAIN_SYNC = "sync";


        //mobile.projectuser.add
        private static final String TAG = "ProjectUserAdd";

        private SQLiteDatabase db;
        private Context context;
        private String server;
        private Integer projectID;
        private Integer userID;
        /**
         * Optional. When set, it names the existing project user whose settings the server is
         * asked to use.
         */
        private Integer syncProjectUserID;
        private String syncChain;


        public ProjectUserAdd(SQLiteDatabase db, Context context, String server, Integer userID, Integer projectID, Integer syncProjectUserID
        ) {
            this.server = server;
            this.db = db;
            this.context = context;
            this.userID = userID;
            this.projectID = projectID;
            this.syncProjectUserID = syncProjectUserID;
            this.syncChain = SYNC_CHAIN_COPY;                           // always copy settings upon addition of a new user to the project
        }

        @Override
        public void run() {
            Log.i(TAG, "Synchronization started");

            String url = "https://" + this.server + "/mc";
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            params.put("sessionkey", TB_Session.getSessionKey(this.db));
            params.put("cmd", "mobile.projectuser.add");
            params.put("projectid", this.projectID.toString());
            params.put("userid", this.userID.toString());
            // sync_projectuserid and sync_chain are sent together, and only when a source id is
            // given. With a null id neither is sent, and sync_chain is always copy.
            if (this.syncProjectUserID != null) {
                params.put("sync_projectuserid", this.syncProjectUserID.toString());
                params.put("sync_chain", this.syncChain);
            }
            GetHttpClient client = new GetHttpClient();
            client.get(url, params);
            InputStream in = client.getContentStream();


            // Same single re-login and retry as the other parsing jobs. On success, the body of
            // whichever request succeeded is parsed.
            if (!client.statusOk()) {
                // check if re-authorization is needed
                if (BO_ServerComm.httpStatusToServerComm(client.getStatusCode()) == 5) {
                    Long retVal = Login_Activity.autoLogin(this.db, this.server, this.context);
                    if (retVal == -1) {
                        // auto login failed
                        this.status = 11;
                        return;
                    }
                    params.put("sessionkey", TB_Session.getSessionKey(this.db));
                    GetHttpClient client2 = new GetHttpClient();
                    client2.get(url, params);
                    in = client2.getContentStream();

                    if (!client2.statusOk()) {
                        this.status = BO_ServerComm.httpStatusToServerComm(client2.getStatusCode());
                        return;
                    }
                } else {
                    this.status = BO_ServerComm.httpStatusToServerComm(client.getStatusCode());
                    Log.e(TAG, "Server request log ID: " + client.getServerRequestCode(in));
                    return;
                }
            }
            // parse into DB
            HashMap<String, JsonStreamingProcessor.JsonHierarchy> hmPU = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // Literal keys here equal the ProjectGetData constants for the same table. Only ten
            // project-user keys are named, a subset of the twenty-four that job maps.
            hmPU.put("ID", null);
            hmPU.put("User_ID", null);
            hmPU.put("ProjectCompany_ID", null);
            hmPU.put("ModulWorkspace", null);
            hmPU.put("ModulDocRegister", null);
            hmPU.put("ModulDistribution", null);
            hmPU.put("ProjectAdmin", null);
            hmPU.put("AllowDistInvite", null);
            hmPU.put("DistributionCoordinator", null);
            hmPU.put("DistributionAdmin", null);
            JsonStreamingProcessor.JsonHierarchy hPU = new JsonStreamingProcessor.JsonHierarchy(TB_ProjectUser.class, hmPU, 31);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> hmPC = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            hmPC.put("ID", null);
            hmPC.put("Project_ID", null);
            hmPC.put("Company_ID", null);
            // Three project-company keys, matching the ProjectGetData set for that table.
            JsonStreamingProcessor.JsonHierarchy hPC = new JsonStreamingProcessor.JsonHierarchy(TB_ProjectCompany.class, hmPC, 31);

            HashMap<String, JsonStreamingProcessor.JsonHierarchy> hmAll = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            // The top-level keys equal ProjectGetData's data_projectuser and data_projectcompany
            // strings. The root carries no scalar keys.
            hmAll.put("data_projectuser", hPU);
            hmAll.put("data_projectcompany", hPC);

            JsonStreamingProcessor.JsonHierarchy h = new JsonStreamingProcessor.JsonHierarchy(hmAll, 31);
            try {
                this.db.beginTransaction();
                HashMap<String, Object> bundle = new HashMap<String, Object>();
                JsonStreamingProcessor jsp = new JsonStreamingProcessor(context, bundle);
                this.status = jsp.processJSON(in, h, this.db);
                // Commits only on status 2 and leaves that value unchanged. Any other status rolls
                // back both tables' rows.
                if (this.status == 2) {
                    this.db.setTransactionSuccessful();
                }
            } catch (Exception ex) {
                // A thrown exception sets status 1 and the rollback in finally undoes any rows
                // already written.
                this.status = 1;
                ex.printStackTrace();
            } finally {
                this.db.endTransaction();
            }
        }
    }
}
