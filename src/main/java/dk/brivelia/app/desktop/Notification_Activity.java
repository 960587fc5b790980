/*
 * Shows one stored notification, looked up by the server id passed as the "id" extra, clears its
 * marked flag and fills the header, message and file-shortcut list. If the notification has file
 * shortcuts that were never fetched, a background task fetches them first and show() runs again
 * when that task returns status 2. In deficiency messages, a tapped link carrying a
 * deficiency-list open command starts a chain through AsyncTaskManager: a definitions sync tagged
 * 0, then a values sync tagged 1, then the deficiency screen opens on a rebuilt back stack. Each
 * step's result comes back through onTaskComplete, and the running task is kept across
 * configuration changes.
 */
package dk.brivelia.app.desktop;

import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dk.brivelia.app.desktop.adapters.CursorAdapterFileShortcutList;
import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.TB_EmailPool;
import dk.brivelia.app.desktop.database.TB_FileShortcut;
import dk.brivelia.app.desktop.database.TB_User;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.general.BO_DeficiencyList;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.loaders.SQLiteDatabaseLoader;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.communication.DociaWebViewClient;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Notification_Activity extends BaseActivity implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, OnTaskCompleteListener
{

    private static final String TAG = "Notification_Activity";
    /**
     * Command values compared case-insensitively with the first parameter of a tapped notification
     * link.
     */
    private static final String MOBILE_COMM_DEFICIENCYLIST_OPEN = "deficiencylist.open";
    private static final String MOBILE_COMM_DEFICIENCYLIST3_OPEN = "deficiencylist3.open";

    private ListView actionList = null;

    private DesktopApp appl;

    /**
     * Cleared at the start of each shortcut fetch and set by handleResultCode, so a message from
     * an earlier fetch is not shown again.
     */
    private String dialogMsg = "";
    private ProgressDialog dialog;
    private CursorAdapterFileShortcutList adapter;

    private TB_EmailPool tbEmailpool;

    private int emailPoolId = 0;
    private fileShortcutTask initFileShortcutTask;

    private String server;
    private static final String DIALOG_DOWNLOAD_ERROR_TAG = "DownloadError";
    /**
     * Set from a tapped link by handleNotificationURLClick and read later by the sync steps and
     * openDeficiency, so they must be set before the chain starts.
     */
    private Integer listID;
    private Integer itemID;
    private AsyncTaskManager atm;


    @Override
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);

        appl = (DesktopApp) getApplication();
        server = ConfigurationFragment.getServer(this);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.notification);

        Intent launchIntent = getIntent();

        Bundle extra = launchIntent.getExtras();
        // getInt returns 0 when the key is absent.
        emailPoolId = extra.getInt("id");

        // The manager must exist before show(), because link taps and onTaskComplete use it;
        // handleRetainedTask picks up a task handed over by onRetainCustomNonConfigurationInstance
        // in the previous instance.
        atm = new AsyncTaskManager(this, getSupportFragmentManager(), this);
        atm.handleRetainedTask(getLastCustomNonConfigurationInstance());

        show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        atm.onComplete();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Passes the running sync task to the framework so the next instance can reattach it in
        // onCreate instead of losing its result.
        return atm.retainTask();

    }

    public void show()
    {

        DesktopApp appl = ((DesktopApp)getApplication());
        tbEmailpool = new TB_EmailPool();
        // Looks the row up by its server id; the later getValue calls read the values it loaded.
        tbEmailpool.setValue(TB_EmailPool.COL_SERVER_ID, emailPoolId);
        tbEmailpool.get(appl.getReadableDatabase());

        // The cleared marked flag is written back straight away, so the notification counts as
        // opened even if the shortcut fetch below returns early.
        tbEmailpool.setValue(TB_EmailPool.COL_MARKED, false);
        tbEmailpool.doUpdate(appl.getWriteableDatabase());

        Boolean fileShortcutExists = (Boolean)tbEmailpool.getValue(tbEmailpool.COL_FILE_SHORTCUT_EXISTS);
        Boolean fileShortcutFetched = (Boolean)tbEmailpool.getValue(tbEmailpool.COL_FILE_SHORTCUT_FETCHED);

        // A null column value counts as false, so a row without these flags never starts a fetch.
        boolean fileshortcutExists = fileShortcutExists != null ? fileShortcutExists : false;
        boolean fileshortcutFetched = fileShortcutFetched != null ? fileShortcutFetched : false;

        Log.i(TAG, "fileShortcutExists: " + fileshortcutExists);
        Log.i(TAG, "fileShortcutFetched: " + fileshortcutFetched);

        // Shortcuts exist on the server but are not stored locally yet, so nothing is drawn now;
        // onPostExecute calls show() again after a status 2 result.
        if (fileshortcutExists && !fileshortcutFetched)
        {
            getFileShortcuts();
            return;
        }

        TB_User appUser = appl.getApplicationUser();
        String title = (String)tbEmailpool.getValue(tbEmailpool.COL_TITLE);
        ((TextView)this.findViewById(R.id.notification_Title_Value)).setText(title);
        this.getSupportActionBar().setTitle(title);
        Date notifyDate = (Date)tbEmailpool.getValue(tbEmailpool.COL_CREATE_DATE);
        ((TextView)this.findViewById(R.id.notification_Date_Value)).setText(HelperFunc.toGMTString(notifyDate));
        String sender = (String)tbEmailpool.getValue(tbEmailpool.COL_FROM_NAME);
        ((TextView)this.findViewById(R.id.notification_Sender_Value)).setText(this.getString(R.string.text_docia));
        ((TextView)this.findViewById(R.id.notification_To_Value)).setText(appUser.getFullName());

        String dociaName = (String)tbEmailpool.getValue(tbEmailpool.COL_DOCIA_NAME);
        // The name and number rows are shown only for a non-empty name; otherwise they keep the
        // visibility set in the layout.
        if (dociaName != null && dociaName.length() > 0)
        {
            this.findViewById(R.id.notification_DociaName_Row).setVisibility(View.VISIBLE);
            ((TextView)this.findViewById(R.id.notification_DociaName_Value)).setText(dociaName);

            this.findViewById(R.id.notification_DociaNumber_Row).setVisibility(View.VISIBLE);
            String dociaNumber = (String)tbEmailpool.getValue(tbEmailpool.COL_DOCIA_NUMBER);
            ((TextView)this.findViewById(R.id.notification_DociaNumber_Value)).setText(dociaNumber);
        }

        WebView mWebView = (WebView) this.findViewById(R.id.notification_Message_Value);
        TextView messageTextValue = (TextView) this.findViewById(R.id.notification_Message_TextValue);
        String message = (String)tbEmailpool.getValue(tbEmailpool.COL_MESSAGE);
        String category = (String) tbEmailpool.getValue(tbEmailpool.COL_EMAIL_CATEGORY);
        // Only the two deficiency categories are rendered as HTML in the WebView; every other
        // category falls through to the plain-text view.
        if (category.equalsIgnoreCase("DeficiencyNotification") ||
                category.equalsIgnoreCase("DeficiencyMessage"))
        {
            messageTextValue.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
            WebSettings settings = mWebView.getSettings();
            settings.setLoadWithOverviewMode(true);
            settings.setDisplayZoomControls(false);
            mWebView.setWebViewClient(new DociaWebViewClient(this, null));
            mWebView.loadDataWithBaseURL(null, message, "text/html", "utf-8", null);

            // Below API 24 only the String overload of shouldOverrideUrlLoading is called, from 24
            // the WebResourceRequest one, so each range installs the matching client. Both return
            // true so the WebView never navigates and the URL goes to handleNotificationURLClick.
            if (Build.VERSION.SDK_INT < 24) {
                mWebView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        handleNotificationURLClick(url);
                        return true;
                    }
                });
            } else {
                mWebView.setWebViewClient(new WebViewClient(){
                    @TargetApi(Build.VERSION_CODES.N)
                    @Override
                    public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        handleNotificationURLClick(url);
                        return true;
                    }
                });

            }
        }
        else
        {
            mWebView.setVisibility(View.GONE);
            messageTextValue.setVisibility(View.VISIBLE);
            // The HTML is turned into plain text, and LinkMovementMethod keeps any links in it
            // clickable.
            messageTextValue.setText(HelperFunc.htmlTotext(message));
            messageTextValue.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        }

        // The list is filled asynchronously by loader 6 with a query for this notification's
        // shortcuts; the adapter starts with no cursor and receives one in onLoadFinished.
        if (fileshortcutExists) {
            Bundle args = new Bundle();

            args.putString("query", TB_FileShortcut.getFileShortcutsQuery(emailPoolId));

            adapter = new CursorAdapterFileShortcutList(this, null, appl, 0);

            getLoaderManager().initLoader(6, args, this);

            actionList = (ListView) this.findViewById(R.id.ListView_fileAction);
            actionList.setOnItemClickListener(this);
            actionList.setAdapter(adapter);
            actionList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one list row as a map of strings, turning the numbers into text. Example:
     * createRow(1, 4, icon, "A", "x") gives type "1", rowid "4", icon as decimal text, title "A",
     * data "x".
     */
    public static Map<String, String> createRow(int type, int rowid, int icon, String title, String data) {
        Map<String, String> item = new HashMap<String, String>();
        item.put("type", String.valueOf(type));
        item.put("rowid", String.valueOf(rowid));
        item.put("icon", String.valueOf(icon));
        item.put("title", title);
        item.put("data", data);
        return item;
    }

    public void getFileShortcuts()
    {
        // An indeterminate dialog that blocks the screen during the fetch; onPostExecute cancels
        // it.
        dialog = ProgressDialog.show(this, "", this.getString(R.string.loading_data_wait), true);
        initFileShortcutTask = new fileShortcutTask();
        // The writeable database arrives in doInBackground as params[0].
        initFileShortcutTask.execute(appl.getWriteableDatabase());
    }

    /**
     * Maps fetch statuses 1, 3, 5 and 6 to a message and shows it in an info dialog. Any other
     * status, such as 2, leaves dialogMsg at the empty value set in doInBackground, so no dialog
     * appears.
     */
    private void handleResultCode(Long status)
    {
        if (status == 1L)
        {
            dialogMsg = this.getString(R.string.commstatus_serviceunavailable);
        }
        else if (status == 3L)
        {
            dialogMsg = this.getString(R.string.commstatus_json_error);
        }
        else if (status == 5L)
        {
            dialogMsg = this.getString(R.string.commstatus_session_error);
        }
        else if (status == 6L)
        {
            dialogMsg = this.getString(R.string.commstatus_timeout_error);
        }
        if (dialogMsg.length() > 0) {
            AlertDialogFragment.newInfoInstance("", dialogMsg).show(getSupportFragmentManager(), "DownloadError");
        }
    }

    /**
     * Runs TB_FileShortcut.fetch off the main thread and hands its status to the main thread,
     * where the dialog is closed and the screen redrawn or an error shown.
     */
    private class fileShortcutTask extends AsyncTask<SQLiteDatabase , Long, Long>
    {
        @Override
        protected Long doInBackground(SQLiteDatabase... params)
        {
            dialogMsg = "";
            Log.i(TAG, "doInBackground");
            long status = TB_FileShortcut.fetch(Notification_Activity.this, params[0], server, emailPoolId);
            Log.i(TAG, "status = " + status);
            return status;
        }

        @Override
        protected void onPostExecute(Long status) {

            Log.i(TAG, "onPostExecute, status = " + status);

            Log.i(TAG, "Calling show");
            if (dialog != null) {
                dialog.cancel();
            }

            // Status 2 counts as success. show() reads the database again, and if the fetched flag
            // is still unset it starts another fetch.
            if (status == 2) {
                show();
            }

            handleResultCode(status);
        }

        @Override
        protected void onPreExecute()
        {
            Log.i(TAG, "onPreExecute");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)  {

        String query = args.getString("query");
        // show() never puts an "args" entry, so for loader 6 this is null and the query runs
        // without bound values.
        String[] sqlValues = args.getStringArray("args");

        SQLiteDatabaseLoader loader = new SQLiteDatabaseLoader(this, appl.getReadableDatabase(), query, sqlValues);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        // The adapter takes the new cursor; CursorAdapter.swapCursor returns the old one without
        // closing it.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // For whatever reason, the Loader's data is now unavailable.
        // Remove any references to the old data by replacing it with
        // a null Cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        DesktopApp appl = ((DesktopApp)getApplication());

        // The shortcut's server id is read from the row's hidden id view rather than from position
        // or id, so that view must hold a number or parseInt throws.
        TextView tv_id = (TextView) view.findViewById(R.id.GeneralListItem_Id);
        int key = Integer.parseInt(tv_id.getText().toString());

        TB_FileShortcut fileShortcut = new TB_FileShortcut();
        fileShortcut.setValue(fileShortcut.COL_SERVER_ID, key);

        // The shortcut must already be stored locally; if not, the tap only logs.
        boolean ok = fileShortcut.get(appl.getReadableDatabase());
        if (!ok)
        {
            Log.i(TAG, "filshortcut not found");
            return;
        }

        Intent in = new Intent(this, FileShortcut_Activity.class);
        in.putExtra("id", key);
        in.putExtra("type", 0);
        startActivity(in);

    }

    /**
     * Expects three &-separated name=value pairs: the command, the list id and the item id.
     * Example: "cmd=deficiencylist.open&list=12&item=34" gives dkey "deficiencylist.open", lkey
     * "12", ikey "34", so listID 12 and itemID 34. With fewer pairs or a pair without "=", the
     * index error is caught and the tap does nothing.
     */
    private void handleNotificationURLClick(String url)
    {
        String[] components = url.split("&");
        try
        {
            String  dkey = components[0].split("=")[1];
            String  lkey = components[1].split("=")[1];
            String  ikey = components[2].split("=")[1];

            if (MOBILE_COMM_DEFICIENCYLIST_OPEN.equalsIgnoreCase(dkey) || MOBILE_COMM_DEFICIENCYLIST3_OPEN.equalsIgnoreCase(dkey))
            {
                listID = Integer.valueOf(lkey);
                itemID = Integer.valueOf(ikey);
                handleDataListSync();
            }
        }
        catch (IndexOutOfBoundsException iof)
        {
            iof.printStackTrace();
        }
        catch (NullPointerException npe)
        {
            npe.printStackTrace();
        }
    }

    /**
     * First step of the link chain: syncs deficiency-list definitions under tag 0, and
     * onTaskComplete turns a successful tag 0 into handleDataValuesSync.
     */
    private void handleDataListSync()
    {
        SQLiteDatabase db = ((DesktopApp)getApplication()).getReadableDatabase();

        DeficiencyList dl = new DeficiencyList(db);
        dl = (DeficiencyList)dl.get(listID);

        // Returns if a sync is already running, so repeated taps do not start overlapping tasks.
        if (atm.isWorking())
            return;

        // When offline nothing starts and no message is shown.
        if (BO_ServerComm.isConnected(this) && !atm.isWorking()) {

            ServerSynchronizeTask syncTask = BO_DeficiencyList.synchronizeDeficiencyListsDefinitions(this, server, db, new Handler(), 1, -1, null);

            atm.setupSynchronizationTask(syncTask, Integer.valueOf(0), getString(R.string.loading_wait));

        }
    }

    /**
     * Second step: syncs values for listID using the list type from the local row, under tag 1,
     * which onTaskComplete turns into openDeficiency.
     */
    private void handleDataValuesSync()
    {
        SQLiteDatabase db = ((DesktopApp)getApplication()).getReadableDatabase();

        DeficiencyList dl = new DeficiencyList(db);
        dl = (DeficiencyList)dl.get(listID);

        if (atm.isWorking())
            return;

        if (BO_ServerComm.isConnected(this) && !atm.isWorking()) {

            ServerSynchronizeTask syncTask = BO_DeficiencyList.synchronizeDeficiencyListValues(this, server, db, new Handler(), null, listID, dl.getListType(), null, true, atm);

            atm.setupSynchronizationTask(syncTask, Integer.valueOf(1), getString(R.string.deficiency_value_sync_progress_title));

        }
    }

    /**
     * Last step: opens the deficiency only if both the list and the item exist locally with
     * positive ids after the syncs.
     */
    private void openDeficiency() {
        SQLiteDatabase db = ((DesktopApp) getApplication()).getReadableDatabase();

        DeficiencyList dl = new DeficiencyList(db);
        dl = (DeficiencyList) dl.get(listID);

        Deficiency deficiency = new Deficiency(db);
        deficiency = (Deficiency) deficiency.get(itemID);

        if (dl.getID() > 0 && deficiency.getID() > 0) {

            // Simulate in app navigation
            Intent mainIntent = new Intent(this, Main_Activity.class);
            Intent listIntent = new Intent(this, NotificationList_Activity.class);
            Intent emailIntent = new Intent(this, Notification_Activity.class);
            // The rebuilt notification screen gets the same id, so it shows this notification
            // again.
            emailIntent.putExtra("id", emailPoolId);
            Intent genericIntent = new Intent(this, Deficiency_Activity.class);
            genericIntent.putExtra("deficiencyID", itemID);
            genericIntent.putExtra("deficiencyListID", listID);
            genericIntent.putExtra("app_title", this.getString(R.string.title_registration));
            genericIntent.putExtra("orientation", this.getResources().getConfiguration().orientation);


            this.getIntent().removeExtra("ListKey");

            TaskStackBuilder.create(this).addNextIntent(mainIntent).addNextIntent(listIntent).addNextIntent(emailIntent).addNextIntent(genericIntent).startActivities();


        }


    }

    /**
     * Dispatches on the finished task's status and tag. Status 11 asks for a new password and then
     * runs a copy of the same task again. Statuses 2, 4 and 7 count as success and move the chain
     * on. Any other status, including null, shows an error dialog.
     */
    @Override

    public void onTaskComplete(Object task)   {



        Task retainedTask = (Task) task;

        final Integer syncReturnValue = retainedTask.getTaskStatus();

        final Integer tag = retainedTask.getTaskTag();

        if  (syncReturnValue != null && syncReturnValue == 11)  {

            ResultReceiver loginReceiver = new ResultReceiver(null) {



                @Override

                protected void onReceiveResult(int resultCode, Bundle resultData) {

                    // Copies the finished task so the same sync runs again under the original tag
                    // once the password flow reports back.
                    ServerSynchronizeTask syncTask = new ServerSynchronizeTask((ServerSynchronizeTask) task);

                    atm.setupSynchronizationTask(syncTask,tag, Notification_Activity.this.getString(R.string.loading_wait));

                }

            };

            Login_Activity.updatePassword(appl.getReadableDatabase(),server, this, Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE, loginReceiver);



        }

        else if  ((syncReturnValue != null && (syncReturnValue == 7 || syncReturnValue == 4 || syncReturnValue == 2) ))  {



            // Tags 0 and 18 go on to the values sync, 1 and 19 open the deficiency, and 27 stores
            // the accepted license flag; other tags do nothing.
            switch(tag) {
                case 0:
                case 18:

                    handleDataValuesSync();

                    break;

                case 1:
                case 19:

                    openDeficiency();

                    break;

                case 27:
                    TB_Constants.setValue(appl.getWriteableDatabase(), "LicenseAccepted",Boolean.toString(true));
                    Toast.makeText(this, R.string.license_submit_success, Toast.LENGTH_LONG).show();
                    break;

            }
        }



        else {

            // The message comes from the status code through BO_ServerComm, with 0 used when there
            // is no status.
            AlertDialogFragment adf = AlertDialogFragment.newInfoInstance(this.getString(R.string.error), this.getResources().getText(BO_ServerComm.getServerCommStatusTextID(syncReturnValue != null ? syncReturnValue : 0)).toString());

            adf.show(getSupportFragmentManager(), DIALOG_DOWNLOAD_ERROR_TAG);


        }

    }
}
