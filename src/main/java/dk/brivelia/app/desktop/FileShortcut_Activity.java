/*
 * Shows the details of one file shortcut and offers actions to download, open or e-mail the file.
 * onCreate loads the shortcut row from the local database, using the server id passed in the
 * launching intent, and showFileInfo builds the action list and the info table from it. A tap is
 * dispatched by the row type stored in the row's hidden type view. A download runs in
 * downloadFileTask on a worker thread, reports progress through downloadHandler, and ends in
 * onPostExecute, which turns the tapped row into a view row or leads to an error dialog. The flag
 * downloadingORG and the remembered row views are shared between the click handler, the task
 * callbacks and showErrorDialog.
 */
package dk.brivelia.app.desktop;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import dk.brivelia.app.desktop.database.TB_EmailPool;
import dk.brivelia.app.desktop.database.TB_FileShortcut;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.view.NonScrollList;
import dk.brivelia.general.view.OnNonScrollItemClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileShortcut_Activity extends BaseActivity implements OnNonScrollItemClickListener {

    private static final String TAG = "FileShortcut_Activity";
    private static final String DIALOG_DOWNLOAD_ERROR_TAG = "DownloadError";
    private DesktopApp appl = null;
    private String server = null;
    private int _fileShortcutId;
    private downloadFileTask initTaskDownloadFile = null;
    private TB_FileShortcut tbFileShortcut = null;


    NonScrollList listview_actionList = null;
    NonScrollList listview_infoList = null;
    /**
     * Progress bar, title and type views of the row that started a download, kept so onPostExecute
     * can update that same row when the task ends.
     */
    private ProgressBar viewRowProgressBarDownloadORG = null;

    private TextView viewRowTitleORG = null;
    private TextView viewRowTypeORG = null;
    /**
     * Cleared at the start of each download on the worker thread and filled by handleResultCode;
     * only a non-empty value makes it show a dialog.
     */
    private String errorMsg = "";

    /**
     * Set when a download starts and cleared on success or by showErrorDialog; while it is true,
     * further taps on the download row are ignored.
     */
    private boolean downloadingORG = false;

    final Handler mHandler = new Handler();
    /**
     * Passed to TB_FileShortcut.download so progress can be reported from the worker thread. It is
     * created on the main thread, so handleMessage runs there and may touch the progress bar. It
     * uses the int stored under "total" directly as the progress value, and it relies on a
     * download row having been tapped, because the progress bar is only set then.
     */
    final Handler downloadHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle resb = msg.getData();
            int total = resb.getInt("total");
            viewRowProgressBarDownloadORG.setProgress(total);
        }
    };


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appl = (DesktopApp) getApplication();
        Log.i(TAG, "onCreate");

        setContentView(R.layout.file);

        Bundle extras;
        extras = getIntent().getExtras();

        // The launching intent must carry extras, and a missing "id" reads as 0. The id is matched
        // against the server-id column to load tbFileShortcut, which every later method reads.
        _fileShortcutId = extras.getInt("id");
        tbFileShortcut = new TB_FileShortcut();
        tbFileShortcut.setValue(TB_FileShortcut.COL_SERVER_ID, _fileShortcutId);
        tbFileShortcut.get(appl.getReadableDatabase());
        showFileInfo();
    }

    private void showFileInfo() {
        server = ConfigurationFragment.getServer(this);
        int emailPoolID = (int) tbFileShortcut.getValue(TB_FileShortcut.COL_EMAILPOOL_ID);
        TB_EmailPool emailObj = new TB_EmailPool();
        emailObj.setValue(TB_EmailPool.COL_SERVER_ID, emailPoolID);
        emailObj.get(appl.getReadableDatabase());
        String fileName = (String) tbFileShortcut.getValue(TB_FileShortcut.COL_FILE_NAME);
        getSupportActionBar().setTitle(fileName);


        // Chooses the first action: type 7 (view) when the file is already on the device,
        // otherwise type 5 (download). The e-mail row (type 3) is always added after it.
        boolean fileExists = tbFileShortcut.fileDownloaded(this);
        ScrollView scrollView = findViewById(R.id.ScrollView);
        scrollView.setVisibility(View.VISIBLE);

        listview_actionList = findViewById(R.id.ListView_fileAction);
        listview_actionList.setOnNonScrollItemClickListener(this);

        final List<Map<String, String>> data_existing = new ArrayList<Map<String, String>>();

        String fileSize = HelperFunc.formatSize((int) tbFileShortcut.getValue(TB_FileShortcut.COL_FILE_SIZE));

        if (fileExists) {
            data_existing.add(createRow(7, 0, R.drawable.icon_file_download, getString(R.string.text_file_view_org), fileSize));
        } else {
            data_existing.add(createRow(5, 0, R.drawable.icon_file_download, getString(R.string.text_file_download_org), fileSize));
        }
        data_existing.add(createRow(3, 0, R.drawable.icon_file_send_email, getString(R.string.text_file_email), ""));

        // The from-keys must match the keys createRow writes. The type value lands in the hidden
        // ProjectListItem_Type view, which the click handler parses back.
        SimpleAdapter adapter = new SimpleAdapter(this, data_existing, R.layout.fileinfo_list_item, new String[]{"type", "rowid", "icon", "title", "data"}, new int[]{R.id.ProjectListItem_Type, R.id.ProjectListItem_Id, R.id.ProjectListItem_Image,
                R.id.ProjectListItem_Title, R.id.ProjectListItem_Data});
        listview_actionList.setAdapter(adapter);

        String ext = HelperFunc.getExtention(fileName).toLowerCase(Locale.ROOT);

        ImageView icon = findViewById(R.id.FileItem_Image);
        // Falls back to the generic ext_xxx icon when the lower-cased extension is not a key of
        // iconExtensionDrawable; "PDF", for example, is looked up as "pdf".
        if (appl.iconExtensionDrawable.containsKey(ext)) {
            icon.setImageResource((appl.iconExtensionDrawableId.get(ext)));
        } else {
            icon.setImageResource((R.drawable.ext_xxx));
        }

        TextView name = findViewById(R.id.fileinfo_Name_Value);
        name.setText(fileName);
        TableRow sizeRow = findViewById(R.id.fileinfo_Size_Row);

        TextView size = findViewById(R.id.fileinfo_Size_Value);
        size.setText(fileSize);

        // The subject, revision and revision date rows are only made visible when their value is
        // non-null and non-empty, while the version and file date rows are always made visible.
        String ref1 = (String) tbFileShortcut.getValue(TB_FileShortcut.COL_SUBJECT);
        if (ref1 != null && (ref1.length() > 0)) {
            TableRow ref1Row = findViewById(R.id.fileinfo_Ref1_Row);
            ref1Row.setVisibility(View.VISIBLE);
            TextView ref1ViewRow = findViewById(R.id.fileinfo_Ref1_Value);
            ref1ViewRow.setText(ref1);
        }

        String revision = (String) tbFileShortcut.getValue(TB_FileShortcut.COL_REVISION);
        if (revision != null && (revision.length() > 0)) {
            TableRow revisionRow = findViewById(R.id.fileinfo_Revision_Row);
            revisionRow.setVisibility(View.VISIBLE);
            TextView revisionViewRow = findViewById(R.id.fileinfo_Revision_Value);
            revisionViewRow.setText(revision);
        }

        String revisiondate = (String) tbFileShortcut.getValue(TB_FileShortcut.COL_REVISION_DATE);
        if (revisiondate != null && (revisiondate.length() > 0)) {
            TableRow revisionDateRow = findViewById(R.id.fileinfo_RevDate_Row);
            revisionDateRow.setVisibility(View.VISIBLE);
            TextView revisionDateViewRow = findViewById(R.id.fileinfo_RevDate_Value);
            revisionDateViewRow.setText(revisiondate);
        }

        int version = ((int) tbFileShortcut.getValue(TB_FileShortcut.COL_VERSION));
        TableRow versionRow = findViewById(R.id.fileinfo_Version_Row);
        versionRow.setVisibility(View.VISIBLE);
        TextView versionViewRow = findViewById(R.id.fileinfo_Version_Value);
        versionViewRow.setText(String.valueOf(version));

        Date date = (Date) tbFileShortcut.getValue(TB_FileShortcut.COL_FILE_DATE);
        TableRow dateRow = findViewById(R.id.fileinfo_Date_Row);
        dateRow.setVisibility(View.VISIBLE);
        TextView dateViewRow = findViewById(R.id.fileinfo_Date_Value);
        dateViewRow.setText(HelperFunc.toGMTString(date));
    }


    /**
     * Builds one adapter row with every value as a string. For example, createRow(5, 0, icon,
     * title, "1.2 MB") gives type "5" and rowid "0"; the type string is the only value the click
     * handler uses to pick an action.
     */
    public static Map<String, String> createRow(int type, int rowid, int imageID, String title, String data) {
        Map<String, String> item = new HashMap<String, String>();
        item.put("type", String.valueOf(type));
        item.put("rowid", String.valueOf(rowid));
        item.put("icon", String.valueOf(imageID));
        item.put("title", title);
        item.put("data", data);
        return item;
    }

    @Override
    public void onNonScrollItemClick(View parent, View view, int pos, long id) {
        Log.i(TAG, "pos = " + parent);
        TextView viewRowType = view.findViewById(R.id.ProjectListItem_Type);
        // The action is read from the row's own type view, not from pos, so a row that
        // onPostExecute rewrote to "7" opens the file on the next tap.
        int type = Integer.parseInt(viewRowType.getText().toString());
        TextView viewRowTitle = view.findViewById(R.id.ProjectListItem_Title);
        String fileName = (String) tbFileShortcut.getValue(TB_FileShortcut.COL_FILE_NAME);
        String ext = HelperFunc.getExtention(fileName).toLowerCase(Locale.ROOT);
        int fileShortcutID = (int) tbFileShortcut.getValue(TB_FileShortcut.COL_SERVER_ID);
        int version = (int) tbFileShortcut.getValue(TB_FileShortcut.COL_VERSION);
        // Row types: 5 = download original, 7 = view original, 3 = send by e-mail
        if (type == 5 && !downloadingORG) {
            // Remembers this row's views so the async task can update it later.
            viewRowProgressBarDownloadORG = view.findViewById(R.id.ProjectListItem_ProgressBar);
            viewRowProgressBarDownloadORG.setVisibility(View.VISIBLE);
            viewRowTitleORG = viewRowTitle;
            viewRowTypeORG = viewRowType;
            downloadingORG = true;
            downloadFile();
        } else if (type == 7) {
            // Builds the local path from the shortcut's server id and version: id 42, version 3
            // and name report.pdf give .../downloads/fsc/42.3/report.pdf under the folder that
            // Storage.getFilesDir resolves. Nothing happens if that file does not exist.
            String path = Storage.getFilesDir(this, "/Android/data/dk.brivelia.app.desktop/downloads/fsc/" + fileShortcutID + "." + version);
            path += "/" + fileName;
            File fileORG = new File(path);
            Log.i(TAG, "file path = " + path);
            if (fileORG.exists()) Storage.openFile(this, fileORG, ext);
        } else if (type == 3) {
            String path = Storage.getFilesDir(this, "/Android/data/dk.brivelia.app.desktop/downloads/fsc/" + fileShortcutID + "." + version);
            path += "/" + fileName;
            File f = new File(path);
            if (f.exists()) {
                Uri uri;
                if (Build.VERSION.SDK_INT < 24) {
                    uri = Uri.fromFile(f);
                } else {
                    uri = FileProvider.getUriForFile(getApplicationContext(), "dk.brivelia.fileprovider", f);
                }
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                Intent sendMail = new Intent(Intent.ACTION_SEND);
                sendMail.setType(mimeType);
                sendMail.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(sendMail);
            } else {
                // Without a local copy an info dialog is shown; showErrorDialog also clears the
                // download flag and hides any progress bar.
                showErrorDialog(getString(R.string.text_file_email_download_first));
            }
        }

    }

    private void downloadFile() {
        Log.i(TAG, "Calling downloadFile");

        initTaskDownloadFile = new downloadFileTask(downloadHandler);
        // Runs the download on AsyncTask's worker thread with the writable database.
        initTaskDownloadFile.execute(appl.getWriteableDatabase());
    }


    /**
     * Maps the failing status codes 1, 3, 5 and 6 to a message and shows it. Any other code,
     * including the success code 7, leaves errorMsg as doInBackground cleared it, so nothing is
     * shown.
     */
    private void handleResultCode(Long statusCode) {
        if (statusCode == 1L) {
            errorMsg = getString(R.string.commstatus_serviceunavailable);
        } else if (statusCode == 3L) {
            errorMsg = getString(R.string.commstatus_json_error);
        } else if (statusCode == 5L) {
            errorMsg = getString(R.string.commstatus_session_error);
        } else if (statusCode == 6L) {
            errorMsg = getString(R.string.commstatus_timeout_error);
        }
        if (errorMsg.length() > 0) {
            showErrorDialog(errorMsg);
        }
    }

    /**
     * Besides showing the message, hides the progress bar and clears the download flag so the
     * download row can be tapped again.
     */
    private void showErrorDialog(String msg) {
        AlertDialogFragment dialog = AlertDialogFragment.newInfoInstance("", msg);
        dialog.show(getSupportFragmentManager(), DIALOG_DOWNLOAD_ERROR_TAG);
        if (viewRowProgressBarDownloadORG != null) {
            viewRowProgressBarDownloadORG.setVisibility(View.GONE);
        }
        downloadingORG = false;
    }


    /**
     * Runs TB_FileShortcut.download off the main thread and returns its status code; onPreExecute
     * and onPostExecute run on the main thread.
     */
    private class downloadFileTask extends AsyncTask<SQLiteDatabase, Long, Long> {
        Handler mHandler = null;

        downloadFileTask(Handler h) {
            mHandler = h;
        }

        protected Long doInBackground(SQLiteDatabase... dbs) {
            long status;
            errorMsg = "";
            Log.i(TAG, "doInBackground");
            status = TB_FileShortcut.download(FileShortcut_Activity.this, dbs[0], mHandler, server, tbFileShortcut);
            Log.i(TAG, "status = " + status);
            return status;
        }

        protected void onPostExecute(Long statusCode) {
            Log.i(TAG, "onPostExecute, status = " + statusCode);
            // Status 7 marks a finished download: the same row becomes a view row by rewriting its
            // title and setting its hidden type to 7.
            if (statusCode == 7L) {
                viewRowProgressBarDownloadORG.setVisibility(View.GONE);
                viewRowTitleORG.setText("Vis fil");
                viewRowTypeORG.setText(String.valueOf(7));
                downloadingORG = false;
            }
            handleResultCode(statusCode);
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");
        }
    }


}
