package dk.brivelia.app.desktop.general;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.Login_Activity;
import dk.brivelia.app.desktop.database.TB_Company;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.TB_DeficiencyListUser;
import dk.brivelia.app.desktop.database.TB_Group;
import dk.brivelia.app.desktop.database.TB_Project;
import dk.brivelia.app.desktop.database.TB_ProjectCompany;
import dk.brivelia.app.desktop.database.TB_ProjectUser;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.database.TB_User;
import dk.brivelia.app.desktop.database.TB_VersionSet;
import dk.brivelia.general.asynctask.SynchronizeBackgroundRunnable;
import dk.brivelia.general.communication.GetHttpClient;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Background runnables. Each one sends a single GET with a cmd parameter to the /mc path of the
 * given server over HTTPS and reports its result through status.
 */
public class GeneralSynchronization
{

    /**
     * Downloads users, companies, groups, projects, project users and companies, deficiency lists
     * with their users, and version sets in one mobile.company.users request. Everything is
     * written in a single database transaction.
     */
    public static class ContactsSynchronizeRunnable extends SynchronizeBackgroundRunnable
    {

        private static final String TAG = "ContactsSynchronizeRunnable";

        // user table
        public static final String JSON_COL_USER_TABLE 			= "data_user";
        public static final String JSON_COL_USER_ID 			= "ID";
        public static final String JSON_COL_USER_COMPANY_ID 	= "Company_ID";
        public static final String JSON_COL_USER_FIRSTNAME 		= "FirstName";
        public static final String JSON_COL_USER_LASTNAME 		= "LastName";
        public static final String JSON_COL_USER_COMPANYPHONE 	= "CompanyPhone";
        public static final String JSON_COL_USER_MOBILEPHONE 	= "MobilePhone";
        public static final String JSON_COL_USER_EMAIL 			= "Email";
        public static final String JSON_COL_USER_TITLE 			= "Title";

        // company table
        public static final String JSON_COL_COMPANY_TABLE 		= "data_company";
        public static final String JSON_COL_COMPANY_ID 			= "ID";
        public static final String JSON_COL_COMPANY_COMPANY 	= "Company";
        public static final String JSON_COL_COMPANY_STREET 		= "Street";
        public static final String JSON_COL_COMPANY_CITY 		= "City";
        public static final String JSON_COL_COMPANY_ZIP 		= "Zip";
        public static final String JSON_COL_COMPANY_PHONE 		= "Phone";
        public static final String JSON_COL_COMPANY_FAX 		= "Fax";
        public static final String JSON_COL_COMPANY_EMAIL 		= "Email";
        public static final String JSON_COL_COMPANY_CVR 		= "CVR";
        public static final String JSON_COL_COMPANY_POSTBOX 	= "PostBox";
        public static final String JSON_COL_COMPANY_COUNTRY 	= "Country";
        public static final String JSON_COL_COMPANY_WWW 	= "WWW";

        // group table
        public static final String JSON_COL_GROUP_TABLE 		= "data_group";
        public static final String JSON_COL_GROUP_ID 			= "ID";
        public static final String JSON_COL_GROUP_PROJECT_ID 	= "Project_ID";
        public static final String JSON_COL_GROUP_NAME 			= "Groupname";
        public static final String JSON_COL_GROUP_WEBMASTER 	= "Webmaster";

        // project table
        public static final String JSON_COL_PROJECT_TABLE = "data_project";
        public static final String JSON_COL_PROJECT_ID = "ID";
        public static final String JSON_COL_PROJECT_PROJECTTITLE = "ProjectTitle";
        public static final String JSON_COL_PROJECT_PN = "PN";
        public static final String JSON_COL_PROJECT_ARCHIVE = "Archive";
        public static final String JSON_COL_PROJECT_TYPE = "Type";
        public static final String JSON_COL_PROJECT_ONLINE = "Online";
        public static final String JSON_COL_PROJECT_MODULES = "Modules";
        /**
         * The value must stay exactly as the server spells it, because the lookup is by exact
         * string.
         */
        public static final String JSON_COL_PROJECT_ALLOW_DIST_DOWNLOAD = "EnableVersionsDistirubtionDownload";

        // project user table
        public static final String JSON_COL_PU_TABLE = "data_projectuser";
        public static final String JSON_COL_PU_ID = "ID";
        public static final String JSON_COL_PU_USER_ID = "User_ID";
        public static final String JSON_COL_PU_PROJECTCOMPANY_ID = "ProjectCompany_ID";
        public static final String JSON_COL_PU_MODUL_WORKSPACE = "ModulWorkspace";
        public static final String JSON_COL_PU_MODUL_DOCREGISTER = "ModulDocRegister";
        public static final String JSON_COL_PU_MODUL_DISTRIBUTION = "ModulDistribution";
        public static final String JSON_COL_PU_PROJECT_ADMIN = "ProjectAdmin";
        public static final String JSON_COL_PU_ADI = "AllowDistInvite";
        public static final String JSON_COL_PU_DIST_COORDINATOR = "DistributionCoordinator";
        public static final String JSON_COL_PU_DIST_ADMIN = "DistributionAdmin";
        
        // project company table
        public static final String JSON_COL_PC_TABLE = "data_projectcompany";
        public static final String JSON_COL_PC_ID = "ID";
        public static final String JSON_COL_PC_PROJECT_ID = "Project_ID";
        public static final String JSON_COL_PC_COMPANY_ID = "Company_ID";

        // deficiency list
        public static final String JSON_COL_DEFICIENCYLIST_TABLE = "data_deficiencylist";
        public static final String JSON_COL_DEFICIENCYLIST_ID = "ID";
        public static final String JSON_COL_DEFICIENCYLIST_NAME = "Name";
        public static final String JSON_COL_DEFICIENCYLIST_WORKFLOW = "Workflow";
        
        // deficiency list user
        public static final String JSON_COL_DEFICIENCYLIST_USER_TABLE = "data_deficiencylist_user";
        public static final String JSON_COL_DL_USER_ID = "ID";
        public static final String JSON_COL_DL_USER_USER_ID = "User_ID";  
        public static final String JSON_COL_DL_USER_DEFICIENCYLIST_ID = "DeficiencyList_ID";

        // version set table
        public static final String JSON_COL_VERSIONSET_TABLE = "data_versionset";
        public static final String JSON_COL_VS_ID = "ID";
        public static final String JSON_COL_VS_PROJECT_ID = "Project_ID";
        public static final String JSON_COL_VS_NAME = "Name";
        public static final String JSON_COL_VS_DESCRIPTION = "Description";

        // return values
        public static final String JSON_COL_MD5 			= "md5";
        public static final String JSON_COL_DATACHANGED 	= "datachanged";

        /**
         * Set once by the constructor and only read by run().
         */
        private SQLiteDatabase db = null;
        private Context context = null;
        private String server = null;

        /**
         * The constructor
         * @param db The database connection
         * @param context The application/activity context
         * @param server The server to connect to
         */
        public ContactsSynchronizeRunnable(SQLiteDatabase db, Context context, String server)
        {
            super();
            this.db = db;
            this.context = context;
            this.server = server;
        }

        /**
         * The method that contains the code to be run in a backgroud thread
         */
        @Override
        public void run()
        {
            Log.i(TAG,"ContactsSynchronizeRunnable run()");

            // create the server url
            String server_url = "https://"+server+"/mc";

            // setup the GET parameters
            LinkedHashMap<String,String> get_params = new LinkedHashMap<String,String>();

            // edit get params
            get_params.put("cmd", "mobile.company.users");
            // The key is read here and read again after autoLogin, because the retry has to send
            // the session that the login stored in the database.
            get_params.put("sessionkey", TB_Session.getSessionKey(db));

            // read the stored MD5 hash of the last response
            TB_Constants.getStoredMd5(db);

            // get project list
            List<TB_Project> projects = TB_Project.getProjects(db,null);

            // fetch the HTTP data
            GetHttpClient httpclient = new GetHttpClient();
            // The project snapshot is taken before this request and before parsing. Projects the
            // parser inserts are therefore never checked for deletion below; only projects already
            // stored before this run can be removed.
            httpclient.get(server_url,get_params);

            // get the content stream
            InputStream content = httpclient.getContentStream();

            // handle a failed request
            if (!httpclient.statusOk())
            {
                // check if the session has expired
                if(BO_ServerComm.httpStatusToServerComm(httpclient.getStatusCode()) == 5)
                {
                    // ask the server for a new session
                    Long user_id = Login_Activity.autoLogin(db, this.server, this.context);

                    // Comparing the Long with -1 unboxes it. A null result from autoLogin would
                    // throw here, outside the try block, and escape from run().
                    if(user_id == -1)
                    {
                        // set the login failed error code
                        this.status = 11;
                        return;
                    }

                    // set the new session on the request get params
                    get_params.put("sessionkey", TB_Session.getSessionKey(db));

                    // re-issue the request
                    httpclient = new GetHttpClient();
                    // There is only one retry. A second failure of any kind, including another
                    // expired session, ends the run with the mapped status and no further login
                    // attempt.
                    httpclient.get(server_url,get_params);

                    // get the content stream
                    content = httpclient.getContentStream();

                    // if status is still not ok, return with an error code
                    if (!httpclient.statusOk())
                    {
                        this.status = BO_ServerComm.httpStatusToServerComm(httpclient.getStatusCode());
                        return;
                    }
                }
                else
                {
                    // Code 5 is handled above as an expired session. Every other failure is
                    // reported as the mapped code without a retry.
                    this.status = BO_ServerComm.httpStatusToServerComm(httpclient.getStatusCode());

                    // get the request code for debugging
                    Log.e(TAG,"Server request log ID: "+httpclient.getServerRequestCode(content));
                    // Returning before the transaction starts leaves the database untouched on a
                    // failed request.
                    return;
                }
            }

            // build the JSON parsing hierarchy

            // Setup user description
            HashMap<String,JsonStreamingProcessor.JsonHierarchy> user_description = new HashMap<String,JsonStreamingProcessor.JsonHierarchy>();
            user_description.put(JSON_COL_USER_ID,null);
            user_description.put(JSON_COL_USER_COMPANY_ID,null);
            user_description.put(JSON_COL_USER_FIRSTNAME,null);
            user_description.put(JSON_COL_USER_LASTNAME,null);
            user_description.put(JSON_COL_USER_COMPANYPHONE,null);
            user_description.put(JSON_COL_USER_MOBILEPHONE,null);
            user_description.put(JSON_COL_USER_EMAIL,null);
            user_description.put(JSON_COL_USER_TITLE,null);
            // A null entry marks a plain field of a row. The hierarchy ties these keys to TB_User,
            // and the same pattern repeats for each table below.
            JsonStreamingProcessor.JsonHierarchy user_desc_hierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_User.class,user_description, 9);

            // Setup company description
            HashMap<String,JsonStreamingProcessor.JsonHierarchy> company_description = new HashMap<String,JsonStreamingProcessor.JsonHierarchy>();
            company_description.put(JSON_COL_COMPANY_ID,null);
            company_description.put(JSON_COL_COMPANY_COMPANY,null);
            company_description.put(JSON_COL_COMPANY_STREET,null);
            company_description.put(JSON_COL_COMPANY_CITY,null);
            company_description.put(JSON_COL_COMPANY_ZIP,null);
            company_description.put(JSON_COL_COMPANY_PHONE,null);
            company_description.put(JSON_COL_COMPANY_FAX,null);
            company_description.put(JSON_COL_COMPANY_EMAIL,null);
            company_description.put(JSON_COL_COMPANY_CVR,null);
            company_description.put(JSON_COL_COMPANY_POSTBOX,null);
            company_description.put(JSON_COL_COMPANY_COUNTRY,null);
            company_description.put(JSON_COL_COMPANY_WWW,null);
            JsonStreamingProcessor.JsonHierarchy company_desc_hierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_Company.class,company_description, 9);

            // Setup group description
            HashMap<String,JsonStreamingProcessor.JsonHierarchy> group_description = new HashMap<String,JsonStreamingProcessor.JsonHierarchy>();
            group_description.put(JSON_COL_GROUP_ID,null);
            group_description.put(JSON_COL_GROUP_PROJECT_ID,null);
            group_description.put(JSON_COL_GROUP_NAME,null);
            group_description.put(JSON_COL_GROUP_WEBMASTER,null);
            JsonStreamingProcessor.JsonHierarchy group_desc_hierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_Group.class,group_description, 9);

            // Setup project description
            HashMap<String,JsonStreamingProcessor.JsonHierarchy> project_description = new HashMap<String,JsonStreamingProcessor.JsonHierarchy>();
            project_description.put(JSON_COL_PROJECT_ID,null);
            project_description.put(JSON_COL_PROJECT_PROJECTTITLE,null);
            project_description.put(JSON_COL_PROJECT_PN,null);
            project_description.put(JSON_COL_PROJECT_ARCHIVE,null);
            project_description.put(JSON_COL_PROJECT_TYPE,null);
            project_description.put(JSON_COL_PROJECT_ONLINE,null);
            project_description.put(JSON_COL_PROJECT_MODULES,null);
            project_description.put(JSON_COL_PROJECT_ALLOW_DIST_DOWNLOAD,null);
            JsonStreamingProcessor.JsonHierarchy project_desc_hierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_Project.class,project_description, 9);

            // Setup project user description
            HashMap<String,JsonStreamingProcessor.JsonHierarchy> project_user_description = new HashMap<String,JsonStreamingProcessor.JsonHierarchy>();
            project_user_description.put(JSON_COL_PU_ID,null);
            project_user_description.put(JSON_COL_PU_USER_ID,null);
            project_user_description.put(JSON_COL_PU_PROJECTCOMPANY_ID,null);
            project_user_description.put(JSON_COL_PU_MODUL_WORKSPACE,null);
            project_user_description.put(JSON_COL_PU_MODUL_DOCREGISTER,null);
            project_user_description.put(JSON_COL_PU_MODUL_DISTRIBUTION,null);
            project_user_description.put(JSON_COL_PU_PROJECT_ADMIN,null);
            project_user_description.put(JSON_COL_PU_ADI,null);
            project_user_description.put(JSON_COL_PU_DIST_COORDINATOR,null);
            project_user_description.put(JSON_COL_PU_DIST_ADMIN,null);
            JsonStreamingProcessor.JsonHierarchy project_user_desc_hierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_ProjectUser.class,project_user_description, 9);

            // Setup project company description
            HashMap<String,JsonStreamingProcessor.JsonHierarchy> project_company_description = new HashMap<String,JsonStreamingProcessor.JsonHierarchy>();
            project_company_description.put(JSON_COL_PC_ID,null);
            project_company_description.put(JSON_COL_PC_PROJECT_ID,null);
            project_company_description.put(JSON_COL_PC_COMPANY_ID,null);
            JsonStreamingProcessor.JsonHierarchy project_company_desc_hierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_ProjectCompany.class,project_company_description, 9);

            // Setup deficiency list description
            HashMap<String,JsonStreamingProcessor.JsonHierarchy> deficiency_list_description = new HashMap<String,JsonStreamingProcessor.JsonHierarchy>();
            deficiency_list_description.put(JSON_COL_DEFICIENCYLIST_ID,null);
            deficiency_list_description.put(JSON_COL_DEFICIENCYLIST_NAME,null);
            deficiency_list_description.put(JSON_COL_DEFICIENCYLIST_WORKFLOW,null);
            JsonStreamingProcessor.JsonHierarchy deficiency_list_desc_hierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyList.class,deficiency_list_description, 9);

            // Setup deficiency list user description
            HashMap<String,JsonStreamingProcessor.JsonHierarchy> deficiency_list_user_description = new HashMap<String,JsonStreamingProcessor.JsonHierarchy>();
            deficiency_list_user_description.put(JSON_COL_DL_USER_ID,null);
            deficiency_list_user_description.put(JSON_COL_DL_USER_USER_ID,null);
            deficiency_list_user_description.put(JSON_COL_DL_USER_DEFICIENCYLIST_ID,null);
            JsonStreamingProcessor.JsonHierarchy deficiency_list_user_desc_hierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_DeficiencyListUser.class,deficiency_list_user_description, 9);

            // Setup version set description
            HashMap<String,JsonStreamingProcessor.JsonHierarchy> version_set_description = new HashMap<String,JsonStreamingProcessor.JsonHierarchy>();
            version_set_description.put(JSON_COL_VS_ID,null);
            version_set_description.put(JSON_COL_VS_PROJECT_ID,null);
            version_set_description.put(JSON_COL_VS_NAME,null);
            version_set_description.put(JSON_COL_VS_DESCRIPTION,null);
            JsonStreamingProcessor.JsonHierarchy version_set_desc_hierarchy = new JsonStreamingProcessor.JsonHierarchy(TB_VersionSet.class,version_set_description, 9);


            // root data
            HashMap<String,JsonStreamingProcessor.JsonHierarchy> root_description = new HashMap<String, JsonStreamingProcessor.JsonHierarchy>();
            root_description.put(JSON_COL_MD5,null);
            root_description.put(JSON_COL_DATACHANGED,null);
            // Each table key must match the top-level key in the response exactly. All tables use
            // the same "ID" key, which causes no clash because each table has its own description
            // map.
            root_description.put(JSON_COL_USER_TABLE,user_desc_hierarchy);
            root_description.put(JSON_COL_COMPANY_TABLE,company_desc_hierarchy);
            root_description.put(JSON_COL_GROUP_TABLE,group_desc_hierarchy);
            root_description.put(JSON_COL_PROJECT_TABLE,project_desc_hierarchy);
            root_description.put(JSON_COL_PU_TABLE,project_user_desc_hierarchy);
            root_description.put(JSON_COL_PC_TABLE,project_company_desc_hierarchy);
            root_description.put(JSON_COL_DEFICIENCYLIST_TABLE,deficiency_list_desc_hierarchy);
            root_description.put(JSON_COL_DEFICIENCYLIST_USER_TABLE,deficiency_list_user_desc_hierarchy);
            root_description.put(JSON_COL_VERSIONSET_TABLE,version_set_desc_hierarchy);
            // The root hierarchy has no table class. md5 and datachanged map to null as plain
            // values. Each data_* key maps to the row hierarchy bound to its TB_ class.
            JsonStreamingProcessor.JsonHierarchy root_hierarchy = new JsonStreamingProcessor.JsonHierarchy(root_description,9);

            // process the JSON response
            try
            {
                // create the bundle
                HashMap<String,Object> return_data_and_bundle = new HashMap<String,Object>();

                // start the transaction
                db.beginTransaction();

                // add a list for received id's
                HashMap<String,Boolean> recieved_ids = new HashMap<String, Boolean>();

                // add the list to the bundle
                return_data_and_bundle.put("recieved_ids",recieved_ids);

                // process data
                JsonStreamingProcessor jsp = new JsonStreamingProcessor(this.context, return_data_and_bundle);
                // Only status 2 leads to a commit. With any other status setTransactionSuccessful
                // is skipped, so endTransaction rolls back every row the parser wrote, as well as
                // any deletions.
                this.status = jsp.processJSON(content,root_hierarchy,db);

                // do additional checks if the status was saved
                if(this.status == 2)
                {
                    // get the returned data bundle
                    return_data_and_bundle = jsp.getBundle();

                    // check if data actually did change
                    Boolean data_changed = (Boolean)return_data_and_bundle.get(JSON_COL_DATACHANGED);

                    // cleanup stored data if data changed
                    if(data_changed)
                    {
                        // get a list of the returned ID's
                        recieved_ids = (HashMap<String,Boolean>)return_data_and_bundle.get("recieved_ids");

                        // since data did change, check the projects
                        Iterator<TB_Project> pit = projects.iterator();

                        // Projects are deleted only when the server says the data changed. Any
                        // stored project whose server ID is missing from recieved_ids is removed,
                        // so an empty or partial response deletes projects too. containsKey
                        // compares with equals, so the IDs recorded during parsing must have the
                        // same type and form as the stored server ID value, or every project looks
                        // missing.
                        while(pit.hasNext())
                        {
                             // get a reference to the next project
                            TB_Project tp = pit.next();

                            // check if the project is not in the recieved ids
                            // if not, the project has been removed -> remove project
                            if(!recieved_ids.containsKey(tp.getValue(TB_Project.COL_SERVER_ID)))
                            {
                                // The delete runs inside the open transaction, so it only becomes
                                // permanent if the run reaches setTransactionSuccessful.
                                tp.doDelete(db, context);
                            }
                        }

                    }

                    // set the transaction successful
                    db.setTransactionSuccessful();
                }
            }
            catch(Exception e)
            {
                // Any exception while parsing or cleaning up sets status 1 and rolls the whole
                // transaction back. That includes a response without datachanged, because unboxing
                // a null Boolean throws NullPointerException.
                this.status = 1;
                e.printStackTrace();
            }
            finally {
                // end the transaction
                db.endTransaction();
            }

        }

    }



    /**
     * Sends the messaging token for this device ID, together with one on/off flag per entry in
     * keys. Status 7 is reported when the request succeeds, directly or after the retry.
     */
    public static class FirebaseTokenUpdateSynchronizeRunnable extends SynchronizeBackgroundRunnable
    {
        private static final String TAG = "FirebaseTokenUpdateSynchronizeRunnable";

        private SQLiteDatabase db = null;
        private Context context = null;
        private String server = null;
        private String token = null;
        private String deviceID = null;
        private HashMap<String,Boolean> keys = null;

        /*
         * The constructor
         * @param db The database connection
         * @param context The application/activity context
         * @param server The server to connect to
         */
        public FirebaseTokenUpdateSynchronizeRunnable(SQLiteDatabase db, Context context, String server, String token, String deviceID, HashMap<String,Boolean> keys)
        {
            super();
            this.db = db;
            this.context = context;
            this.server = server;
            this.token = token;
            this.deviceID = deviceID;
            this.keys = keys;
        }

        @Override
        public void run()
        {
            Log.i(TAG,"FirebaseTokenUpdateSynchronizeRunnable run()");

            // the server url
            String server_url = "https://"+server+"/mc";

            // setup the GET parameters
            LinkedHashMap<String,String> get_params = new LinkedHashMap<String,String>();

            // edit get params
            get_params.put("cmd", "mobile.update.fcm.token");
            // The session key is read before the request, and again after autoLogin if the session
            // has expired.
            get_params.put("sessionkey", TB_Session.getSessionKey(db));
            get_params.put("device_id", deviceID );
            get_params.put("token", this.token);

            // add all keys
            Iterator<String> key_it = keys.keySet().iterator();

            // Each key becomes its own parameter with the value "1" or "0". keys must not be null,
            // and no value in it may be null, because unboxing a null Boolean throws. A key equal
            // to cmd, sessionkey, device_id or token replaces that parameter, since the map holds
            // one value per key.
            while(key_it.hasNext())
            {
                String keyvalue = key_it.next();
                Boolean enabled = keys.get(keyvalue);

                // add the parameter to the request
                get_params.put(keyvalue, enabled ? "1" : "0");
            }

            // fetch the HTTP data
            GetHttpClient httpclient = new GetHttpClient();
            httpclient.get(server_url,get_params);

            // get the content stream
            InputStream content = httpclient.getContentStream();

            // Status 7 marks success for requests that return no data to store.
            if (!httpclient.statusOk())
            {
                // check if the session has expired
                if(BO_ServerComm.httpStatusToServerComm(httpclient.getStatusCode()) == 5)
                {
                    // ask the server for a new session
                    Long user_id = Login_Activity.autoLogin(db, this.server, this.context);

                    // As in the other runnables, the Long is unboxed for this comparison, so
                    // autoLogin must not return null.
                    if(user_id == -1)
                    {
                        // set the login failed error code
                        this.status = 11;
                        return;
                    }

                    // set the new session on the request get params
                    get_params.put("sessionkey", TB_Session.getSessionKey(db));

                    // re-issue the request
                    httpclient = new GetHttpClient();
                    // This is the single retry with the refreshed session. A second failure ends
                    // the run with the mapped code.
                    httpclient.get(server_url,get_params);

                    // get the content stream
                    content = httpclient.getContentStream();

                    // if status is still not ok, return with an error code
                    if (!httpclient.statusOk())
                    {
                        this.status = BO_ServerComm.httpStatusToServerComm(httpclient.getStatusCode());
                        return;
                    }

                    // set status to success
                    this.status = 7;
                }
                else
                {
                    this.status = BO_ServerComm.httpStatusToServerComm(httpclient.getStatusCode());

                    // get the request code for debugging
                    Log.e(TAG,"Server request log ID: "+httpclient.getServerRequestCode(content));

                    return;
                }
            }
            else
            {
                // set status to success
                this.status = 7;
            }

        }

    }

    /**
     * Asks the server for the minimum and latest client versions and the license flag. The answer
     * is parsed into the bundle rather than into a table class.
     */
    public static class VersionsSynchronizeRunnable extends SynchronizeBackgroundRunnable
    {

        private static final String TAG = "VersionsSynchronizeRunnable";

        // return values
        public static final String JSON_COL_MIN_CLIENT_VERSION 	= "minimum_client_version_required";
        public static final String JSON_COL_LATEST_CLIENT_VERSION 	= "latest_client_version";
        public static final String JSON_COL_LICENSE_ACCEPTED 	    = "license_accepted";

        private SQLiteDatabase db = null;
        private Context context = null;
        private String server = null;

        /**
         * The constructor
         * @param db The database connection
         * @param context The application/activity context
         * @param server The server to connect to
         */
        public VersionsSynchronizeRunnable(SQLiteDatabase db, Context context, String server)
        {
            super();
            this.db = db;
            this.context = context;
            this.server = server;
        }

        /**
         * The method that contains the code to be run in a backgroud thread
         */
        @Override
        public void run()
        {
            Log.i(TAG,"VersionsSynchronizeRunnable run()");

            // create the server url
            String server_url = "https://"+server+"/mc";

            // setup the GET parameters
            LinkedHashMap<String,String> get_params = new LinkedHashMap<String,String>();

            // edit get params
            get_params.put("cmd", "mobile.client.version.required");
            get_params.put("sessionkey", TB_Session.getSessionKey(db));

            // fetch the HTTP data
            GetHttpClient httpclient = new GetHttpClient();
            httpclient.get(server_url,get_params);

            // get the content stream
            InputStream content = httpclient.getContentStream();

            // handle a failed request
            if (!httpclient.statusOk())
            {
                // check if the session has expired
                if(BO_ServerComm.httpStatusToServerComm(httpclient.getStatusCode()) == 5)
                {
                    // ask the server for a new session
                    Long user_id = Login_Activity.autoLogin(db, this.server, this.context);

                    if(user_id == -1)
                    {
                        // set the login failed error code
                        this.status = 11;
                        return;
                    }

                    // set the new session on the request get params
                    get_params.put("sessionkey", TB_Session.getSessionKey(db));

                    // re-issue the request
                    httpclient = new GetHttpClient();
                    // This is the single retry after a successful auto-login.
                    httpclient.get(server_url,get_params);

                    // get the content stream
                    content = httpclient.getContentStream();

                    // if status is still not ok, return with an error code
                    if (!httpclient.statusOk())
                    {
                        this.status = BO_ServerComm.httpStatusToServerComm(httpclient.getStatusCode());
                        return;
                    }
                }
                else
                {
                    this.status = BO_ServerComm.httpStatusToServerComm(httpclient.getStatusCode());

                    // get the request code for debugging
                    Log.e(TAG,"Server request log ID: "+httpclient.getServerRequestCode(content));
                    return;
                }
            }

            // build the JSON parsing hierarchy

            // Setup versions description
            HashMap<String,JsonStreamingProcessor.JsonHierarchy> versions_description = new HashMap<String,JsonStreamingProcessor.JsonHierarchy>();
            versions_description.put(JSON_COL_MIN_CLIENT_VERSION,null);
            versions_description.put(JSON_COL_LATEST_CLIENT_VERSION,null);
            versions_description.put(JSON_COL_LICENSE_ACCEPTED,null);
            // This hierarchy has only plain fields and no table class, so nothing is bound to a
            // TB_ row here.
            JsonStreamingProcessor.JsonHierarchy versions_hierarchy = new JsonStreamingProcessor.JsonHierarchy(versions_description, 30);

            // process the JSON response
            try
            {
                // start the transaction
                db.beginTransaction();

                // add a list for received id's
                HashMap<String,Boolean> recieved_ids = new HashMap<String, Boolean>();

                // create the bundle
                HashMap<String,Object> return_data_and_bundle = new HashMap<String,Object>();

                // process data
                JsonStreamingProcessor jsp = new JsonStreamingProcessor(this.context, return_data_and_bundle);
                // As in the contacts sync, only status 2 commits. Any other status or an exception
                // rolls the transaction back.
                this.status = jsp.processJSON(content,versions_hierarchy,db);

                // do additional checks if the status was saved
                if(this.status == 2)
                {
                    // get the returned data bundle
                    jsp.getBundle();

                    // set the transaction successful
                    db.setTransactionSuccessful();
                }
            }
            catch(Exception e)
            {
                // Status 1 marks an exception during parsing. The transaction then ends without
                // being marked successful.
                this.status = 1;
                e.printStackTrace();
            }
            finally {
                // end the transaction
                db.endTransaction();
            }

        }

    }

    /**
     * Asks the server to resend the password to an email address. No session key is sent, so there
     * is no expired-session retry. Status 7 means the request was accepted.
     */
    public static class LoginResendPasswordSynchronizeRunnable extends SynchronizeBackgroundRunnable
    {
        private static final String TAG = "LoginResendPasswordSynchronizeRunnable";

        private SQLiteDatabase db = null;
        private Context context = null;
        private String server = null;
        private String email = null;

        /*
         * The constructor
         * @param db The database connection
         * @param context The application/activity context
         * @param server The server to connect to
         * @param email User email to resend the password to
         */
        public LoginResendPasswordSynchronizeRunnable(SQLiteDatabase db, Context context, String server, String email)
        {
            super();
            this.db = db;
            this.context = context;
            this.server = server;
            this.email = email;
        }


        @Override
        public void run()
        {
            Log.i(TAG,"LoginResendPasswordSynchronizeRunnable run()");

            // the server url
            String server_url = "https://"+this.server+"/mc";

            // setup the GET parameters
            LinkedHashMap<String,String> get_params = new LinkedHashMap<String,String>();

            // edit get params
            get_params.put("cmd", "mobile.login.resendpassword");
            // The email is sent exactly as given.
            get_params.put("email", this.email);

            // fetch the HTTP data
            GetHttpClient httpclient = new GetHttpClient();
            httpclient.get(server_url,get_params);

            // get the content stream
            InputStream content = httpclient.getContentStream();

            // set the server communication status to OK if connection succeeded
            if (!httpclient.statusOk())
            {
                // Any failure is reported as the mapped code, and the server's request log ID is
                // written for debugging.
                this.status = BO_ServerComm.httpStatusToServerComm(httpclient.getStatusCode());

                // get the request code for debugging
                Log.e(TAG,"Server request log ID: "+httpclient.getServerRequestCode(content));
                return;
            }

            // Status 7 is the same success code the token update uses.
            this.status = 7;
        }

    }

}
