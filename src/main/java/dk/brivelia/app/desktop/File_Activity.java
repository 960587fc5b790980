/*
 * Shows one stored file's details and a list of action rows for downloading, viewing or comparing
 * its versions. onCreate loads the TB_File row for the "id" extra, then showFileInfo reads the
 * cached TB_IFF details for a version and may start updateIFFTask to refresh them; that task's
 * onPostExecute calls showFileInfo again when it returns status 2. A tap on a row goes to
 * onNonScrollItemClick, which reads the row type from a hidden text view and may start
 * DownloadFileTask through downloadFile. Both tasks share the tbFile, tbIFF, server and errorMsg
 * fields with the UI code and end in handleResultCode.
 */
package dk.brivelia.app.desktop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import dk.brivelia.app.desktop.database.TB_File;
import dk.brivelia.app.desktop.database.TB_IFF;
import dk.brivelia.app.desktop.database.TB_Project;
import dk.brivelia.app.desktop.database.TB_ProjectUser;
import dk.brivelia.app.desktop.database.TB_Session;
import dk.brivelia.app.desktop.database.entity.Tender;
import dk.brivelia.app.desktop.entity.UserSetting;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.fragments.FileVersionCompoareDialogFragment;
import dk.brivelia.app.desktop.fragments.ProgressDialogFragment;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.view.NonScrollList;
import dk.brivelia.general.view.OnNonScrollItemClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class File_Activity extends BaseActivity implements OnNonScrollItemClickListener {

	/**
	 * Used as the log tag and as the analytics event name in onOptionsItemSelected.
	 */
	private static final String TAG = "File_Activity";
	/**
	 * Fragment tags, so the error dialog and the share-download progress dialog can be found in
	 * the fragment manager.
	 */
	private static final String DIALOG_DOWNLOAD_ERROR_TAG="DownloadError";
	private static final String DIALOG_DOWNLOAD_FILE_TAG="DownloadFile";


	/**
	 * Intent extra keys; "id", "type" and "versionset_id" are read as literal strings rather than
	 * through constants.
	 */
	public static final String EXTRA_OWN_FILES = "ownFiles";
	public static final String EXTRA_PROJECTUSER_ID = "projectUserID";
	public static final String EXTRA_PROJECT_ID = "projectID";
	public static final String EXTRA_TENDER_ID = "tenderID";
	public static final String EXTRA_FILE_VERSION = "version";

	/**
	 * Server id of the file taken from the "id" extra; used as the key for every TB_IFF lookup and
	 * as the fid in the compare URL.
	 */
	private int _fileId;
	/**
	 * Holds the most recently started refresh task; each new start replaces it, and the shown code
	 * never cancels an earlier one.
	 */
	private updateIFFTask _initTask;
	
	NonScrollList listview_actionList = null;
	NonScrollList listview_infoList = null;

	private DesktopApp appl;
	private SQLiteDatabase db;
	private TB_Project tbProject;
	private TB_ProjectUser tbProjectUser;
	private TB_File tbFile;
	private TB_IFF tbIFF;

	/**
	 * Reset to empty at the start of each task's doInBackground and filled by handleResultCode;
	 * only a non-empty value produces an error dialog.
	 */
	private String errorMsg = "";
	/**
	 * Server host, set on every showFileInfo call; the tasks and the viewer URLs read it, so
	 * showFileInfo must have run first, which onCreate ensures.
	 */
	private String server;

	/**
	 * Handed to the framework in onRetainCustomNonConfigurationInstance and taken back in
	 * onCreate, so a running download survives a configuration change.
	 */
	private DownloadFileTask downloadFileTask;
	/**
	 * Indeterminate loading dialog, shown only while no cached TB_IFF row exists; closed through
	 * mUpdateResults when updateIFFTask finishes.
	 */
	private ProgressDialog dialog;
	/**
	 * Horizontal progress dialog used only for share downloads (TYPE_DIALOG); the download
	 * handlers push percentages into it.
	 */
	private ProgressDialogFragment progressFragment;
	/**
	 * Also acts as a gate: DownloadFileTask opens or emails a finished list download only while
	 * this is still true. onStop, Back/Home and errors clear it.
	 */
	private boolean downloadingORG = false;
	private boolean downloadingPDF = false;
	/**
	 * Views of the tapped row, kept so onPostExecute can hide the bar and switch the row to its
	 * "view" state when the download ends.
	 */
	private ProgressBar viewRowProgressBarDownloadORG;
	private ProgressBar viewRowProgressBarDownloadPDF;
	private TextView viewRowTitleORG;
	private TextView viewRowTitlePDF;
	private TextView viewRowTypeORG;
	private TextView viewRowTypePDF;
	
	/**
	 * Value of the "type" extra. Areas 4 and 5 suppress error dialogs, the compare row and the
	 * version spinner; getFileAreaTag maps it to a module name.
	 */
	private int fileArea = 0;

	/**
	 * Created on the main thread, so runnables posted to it run on the UI thread.
	 */
	final Handler mHandler = new Handler();

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};

	/**
	 * Closes the loading dialog. Dismissing a dialog whose window is already detached throws
	 * IllegalArgumentException, so that case is only logged.
	 */
	private void updateResultsInUi() {
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the database must be open before the stored file row is read, and the
		// layout must be set before showFileInfo looks up views.
		super.onCreate(savedInstanceState);

		appl = (DesktopApp)getApplication();
		Log.i(TAG, "onCreate");
		this.db = appl.getWriteableDatabase();
		// Null on a fresh start; holds the download task when the activity is recreated after a
		// configuration change.
		downloadFileTask = (DownloadFileTask) getLastCustomNonConfigurationInstance();

		setContentView(R.layout.file);
		
		// getExtras() must be non-null, because the caller always has to supply the "id" extra.
		_fileId = getIntent().getExtras().getInt("id");
		fileArea = getIntent().getExtras().getInt("type");
		tbFile = new TB_File();
		// The row is keyed by its server id; get(db) then fills the remaining columns from the
		// local database.
		tbFile.setValue(TB_File.COL_SERVER_ID, _fileId);

		tbFile.get(db);
		
		appl.setFile(tbFile);

		// A version of -1 tells showFileInfo to use the newest version stored on the file row.
		showFileInfo(-1);
	}
	
	@Override
	protected void onStop() {
		// Clearing the flag means a download that finishes after the screen is left updates its
		// row but does not open the file.
		downloadingORG = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Returned to onCreate through getLastCustomNonConfigurationInstance after recreation.
		return downloadFileTask;
	}

	/**
	 * Renders the action list and detail table for one version. It is called again whenever newer
	 * info arrives or another version is chosen, so it re-reads the project, server and intent
	 * values on each call.
	 */
	private void showFileInfo(int version) {

		server = ConfigurationFragment.getServer(this);

		tbProject = appl.getProject();
		tbProjectUser = appl.getProjectUser();

		Object co = tbFile.getValue(TB_File.COL_DIRECTORY_ID);
		Log.i(TAG, "directoryId = " + (co == null ? -1 : (Integer) co));

		Log.i(TAG, "_fileArea = " + fileArea);

		String name = (String) tbFile.getValue(TB_File.COL_NAME);

		getSupportActionBar().setTitle(name);
		
		//if version == -1 get the current version from the file as we want the newest
		if(version < 0) {
			version = (Integer) tbFile.getValue(TB_File.COL_VERSION);
		}

		tbIFF = new TB_IFF();
		// A false result means nothing is cached for this file and version; null then marks that
		// the loading dialog is needed and that the server must be asked.
		if (!tbIFF.get(appl.getReadableDatabase(), _fileId, version)) {
			tbIFF = null;
		}

		if (tbIFF == null) {
			dialog = ProgressDialog.show(this, "", getString(R.string.loading_wait), true);
			dialog.setCancelable(true);
		}

		boolean connect = BO_ServerComm.isConnected(this);
		boolean orgDownloaded = tbFile.fileDownloaded(this, TB_File.TYPE_ORG, version);
		boolean pdfDownloaded = tbFile.fileDownloaded(this, TB_File.TYPE_PDF, version);
		// Intent extras take priority; the ids on the current project rows are used only when an
		// extra is missing (0). The null checks cover a project row whose server id column is
		// unset.
		Integer projectServerId = getIntent().getIntExtra(EXTRA_PROJECT_ID, 0);
		Integer projectUserId = getIntent().getIntExtra(EXTRA_PROJECTUSER_ID, 0);
		if(projectServerId == 0 && tbProject != null)
			projectServerId = (Integer) tbProject.getValue(TB_Project.COL_SERVER_ID);
		if(projectUserId == 0 && tbProjectUser != null)
			projectUserId = (Integer) tbProjectUser.getValue(TB_ProjectUser.COL_SERVER_ID);
		if(connect && projectServerId != null && projectUserId != null){
			// Passes the possibly-null cached row, which updateIFF uses to decide whether to fetch
			// now or honour the five-minute interval.
			updateIFF(tbIFF, fileArea);
		}

		String fileType = (String) tbFile.getValue(TB_File.COL_TYPE);

		// Fallback details built from the file row so the screen can render before the server
		// answers; a PDF copy is assumed to exist only when the file itself is a pdf.
		if (tbIFF == null) {
			tbIFF = new TB_IFF();
			tbIFF.setValue(TB_IFF.COL_PDF, fileType.equalsIgnoreCase("pdf"));
			tbIFF.setValue(TB_IFF.COL_SIZE_PDF, tbFile.getValue(TB_File.COL_SIZE));
			tbIFF.setValue(TB_IFF.COL_VERSION, tbFile.getValue(TB_File.COL_VERSION));
			tbIFF.setValue(TB_IFF.COL_MDATE, tbFile.getValue(TB_File.COL_MDATE));
			tbIFF.setValue(TB_IFF.COL_CONVERT_STATUS, tbFile.getValue(TB_File.COL_CONVERT_STATUS));
		}

		// tbIFF is always non-null at this point, so the detail view is always filled.
		if (tbIFF != null) {
			ScrollView sview = (ScrollView) findViewById(R.id.ScrollView);
			sview.setVisibility(View.VISIBLE);

			listview_actionList = (NonScrollList) findViewById(R.id.ListView_fileAction);
			listview_actionList.setOnNonScrollItemClickListener(this);
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();

			// The size shown comes from the IFF row when it has one; otherwise the file row's size
			// is used.
			String fileSizeOrg = null;
			Integer fileSize = (Integer) tbIFF.getValue(TB_IFF.COL_SIZE);
			if (fileSize == null) {
				fileSize = (Integer) tbFile.getValue(TB_File.COL_SIZE);
			}
			fileSizeOrg = HelperFunc.formatSize(fileSize);

			Integer stat = (Integer) tbIFF.getValue(TB_IFF.COL_CONVERT_STATUS);

			// && binds tighter than ||, so the "view" row (type 7) appears when the original is on
			// disk, or when an ifc/dwg/rvt file has convert status 2; otherwise a "download" row
			// (type 5) appears. For example, a dwg that is not downloaded but has status 2 gets
			// row 7.
			if (orgDownloaded || (fileType.equalsIgnoreCase("ifc") || fileType.equalsIgnoreCase("dwg") || fileType.equalsIgnoreCase("rvt")) && stat != null && stat == 2) {
				list.add(createRow(7, 0, R.drawable.icon_file_download,
				getString(R.string.text_file_view_org), fileSizeOrg));
			} else {
				list.add(createRow(5, 0, R.drawable.icon_file_download,
				getString(R.string.text_file_download_org), fileSizeOrg));
			}

			// Requires COL_PDF to hold a Boolean. The separate PDF row (8 = view, 6 = download) is
			// only offered when a converted PDF exists and the file is not already a pdf.
			if ((Boolean) tbIFF.getValue(TB_IFF.COL_PDF) && !fileType.equalsIgnoreCase("pdf")) {
				String fileSizePdf = HelperFunc.formatSize((Integer) tbIFF.getValue(TB_IFF.COL_SIZE_PDF));
				
				if (pdfDownloaded) {
					list.add(createRow(8, 0, R.drawable.icon_file_download_pdf, getString(R.string.text_file_view_pdf), fileSizePdf));
				} else {
					list.add(createRow(6, 0, R.drawable.icon_file_download_pdf, getString(R.string.text_file_download_pdf), fileSizePdf));
				}
			}

			int fileVersion = (Integer) tbFile.getValue(TB_File.COL_VERSION);
			int fileVersionSetID = getIntent().getIntExtra("versionset_id",-1);
			int tenderID = getIntent().getIntExtra(EXTRA_TENDER_ID,-1);
			String existingVersionsString = (String) tbFile.getValue(TB_File.COL_EXISTING_VERSIONS);
			// Counts the comma-separated entries, for example "1,3" gives 2; with no list stored,
			// the current version number is used as the count.
			int numberOfExistingVersions = existingVersionsString != null ? Arrays.asList(existingVersionsString.split(",")).size(): fileVersion;
			// Compare row for tenders: tender user type 4, more than one version, and not a 3D
			// model type. This condition and the next one need opposite signs of tenderID, so at
			// most one compare row is added.
			if (tenderID > 0 && ((Tender)((new Tender(db)).get(tenderID))).getTenderUserType() == 4 && fileVersion > 1 && !fileType.equalsIgnoreCase("ifc") 	&& !fileType.equalsIgnoreCase("dwg") && !fileType.equalsIgnoreCase("rvt")) {
				String title = getString(R.string.file_compare);
				String data = getString(R.string.file_compare_versions);
				list.add(createRow(9, 1, R.drawable.icon_file_send_email, title, data));
			}
			// Compare row outside tenders: not a Norwegian server, not a version set, at least two
			// existing versions, not a company area, not a model type.
			if (tenderID <= 0 && !ConfigurationFragment.isNorwegianServer(this) && fileVersionSetID < 0 //	not version set 
					&& numberOfExistingVersions > 1 //	more than one version
					&& fileArea != 4 && fileArea != 5  
					&& !fileType.equalsIgnoreCase("ifc") && !fileType.equalsIgnoreCase("dwg") && !fileType.equalsIgnoreCase("rvt")) {
				String title = getString(R.string.file_compare);
				String data = getString(R.string.file_compare_versions);
				list.add(createRow(9, 1, R.drawable.icon_file_send_email, title, data));
			}

			// The from-keys line up by position with the view ids; the type is bound to a hidden
			// view, which onNonScrollItemClick parses back.
			SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.fileinfo_list_item, new String[] { "type", "rowid", "icon", "title", "data" }, new int[] { R.id.ProjectListItem_Type, R.id.ProjectListItem_Id, R.id.ProjectListItem_Image,
					R.id.ProjectListItem_Title, R.id.ProjectListItem_Data });

			listview_actionList.setAdapter(adapter);

			listview_actionList.setVisibility(list.size() == 0 ? View.GONE : View.VISIBLE);

			ImageView imageView = (ImageView) findViewById(R.id.FileItem_Image);

			// Picks the icon by file extension; unknown extensions get the generic icon.
			if (appl.iconExtensionDrawable.containsKey(fileType)) {
				imageView.setImageResource(appl.iconExtensionDrawableId.get(fileType));
			} else {
				imageView.setImageResource(R.drawable.ext_xxx);
			}

			TextView textView = (TextView) findViewById(R.id.fileinfo_Name_Value);
			textView.setText(name);

			TableRow tableRow = (TableRow) findViewById(R.id.fileinfo_Size_Row);
			textView = (TextView) findViewById(R.id.fileinfo_Size_Value);
			textView.setText(fileSizeOrg);

			// Each optional detail row becomes visible only when its value is non-empty; otherwise
			// it keeps the visibility set in the layout.
			String str = (String) tbIFF.getValue(TB_IFF.COL_REF);
			if (str != null && str.length() > 0) {
				tableRow = (TableRow) findViewById(R.id.fileinfo_Ref1_Row);
				tableRow.setVisibility(View.VISIBLE);
				textView = (TextView) findViewById(R.id.fileinfo_Ref1_Value);
				textView.setText(str);
			}

			str = (String) tbIFF.getValue(TB_IFF.COL_UPLOADED_BY);
			if (str != null && str.length() > 0) {
				tableRow = (TableRow) findViewById(R.id.fileinfo_UploadedBy_Row);
				tableRow.setVisibility(View.VISIBLE);
				textView = (TextView) findViewById(R.id.fileinfo_UploadedBy_Value);
				textView.setText(str);
			}

			str = (String) tbIFF.getValue(TB_IFF.COL_REF_2);
			if (str != null && str.length() > 0) {
				tableRow = (TableRow) findViewById(R.id.fileinfo_Ref2_Row);
				tableRow.setVisibility(View.VISIBLE);
				textView = (TextView) findViewById(R.id.fileinfo_Ref2_Value);
				textView.setText(str);
			}

			str = (String) tbIFF.getValue(TB_IFF.COL_REF_3);
			if (str != null && str.length() > 0) {
				tableRow = (TableRow) findViewById(R.id.fileinfo_Ref3_Row);
				tableRow.setVisibility(View.VISIBLE);
				textView = (TextView) findViewById(R.id.fileinfo_Ref3_Value);
				textView.setText(str);
			}

			str = (String) tbIFF.getValue(TB_IFF.COL_REF_4);
			if (str != null && str.length() > 0) {
				tableRow = (TableRow) findViewById(R.id.fileinfo_Ref4_Row);
				tableRow.setVisibility(View.VISIBLE);
				textView = (TextView) findViewById(R.id.fileinfo_Ref4_Value);
				textView.setText(str);
			}

			str = (String) tbIFF.getValue(TB_IFF.COL_REV_NAME);
			if (str != null && str.length() > 0) {
				tableRow = (TableRow) findViewById(R.id.fileinfo_Revision_Row);
				tableRow.setVisibility(View.VISIBLE);
				textView = (TextView) findViewById(R.id.fileinfo_Revision_Value);
				textView.setText(str);
			}

			str = (String) tbIFF.getValue(TB_IFF.COL_REV_DATE);
			if (str != null && str.length() > 0) {
				tableRow = (TableRow) findViewById(R.id.fileinfo_RevDate_Row);
				tableRow.setVisibility(View.VISIBLE);
				textView = (TextView) findViewById(R.id.fileinfo_RevDate_Value);
				textView.setText(str);
			}

			str = (String) tbIFF.getValue(TB_IFF.COL_INIT);
			if (str != null && str.length() > 0) {
				tableRow = (TableRow) findViewById(R.id.fileinfo_Init_Row);
				tableRow.setVisibility(View.VISIBLE);
				textView = (TextView) findViewById(R.id.fileinfo_Init_Value);
				textView.setText(str);
			}

			// Version and date rows are always shown, so COL_VERSION must be non-null on both the
			// cached and the fallback row.
			int versionInt = (Integer) tbIFF.getValue(TB_IFF.COL_VERSION);
			tableRow = (TableRow) findViewById(R.id.fileinfo_Version_Row);
			tableRow.setVisibility(View.VISIBLE);
			textView = (TextView) findViewById(R.id.fileinfo_Version_Value);
			textView.setText(String.valueOf(versionInt));

			Date dt = (Date) tbIFF.getValue(TB_IFF.COL_MDATE);
			tableRow = (TableRow) findViewById(R.id.fileinfo_Date_Row);
			tableRow.setVisibility(View.VISIBLE);
			textView = (TextView) findViewById(R.id.fileinfo_Date_Value);
			textView.setText(HelperFunc.toGMTString(dt));
		}
	}

	/**
	 * Builds one action-list row. Every value is a string because SimpleAdapter binds text; for
	 * the ImageView it turns the numeric icon string back into a drawable resource. The type
	 * number drives onNonScrollItemClick: 5/6 download original/PDF, 7/8 view them, 9 compare.
	 */
	public static Map<String, String> createRow(final int type, final int rowid, final int icon, final String title, final String data) {
		Map<String, String> item = new HashMap<String, String>();
		item.put("type", String.valueOf(type));
		item.put("rowid", String.valueOf(rowid));
		item.put("icon", String.valueOf(icon));
		item.put("title", title);
		item.put("data", data);
		return item;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.file_menu, menu);

		int tmpVersion = (Integer) tbFile.getValue(TB_File.COL_VERSION);
		int type = getIntent().getIntExtra("type", 0);

		MenuItem spin1 = menu.findItem(R.id.spinner);
		Spinner spinner = (Spinner) spin1.getActionView();
		
		int fileVersionSetID = getIntent().getIntExtra("versionset_id",-1);
		int tenderID = getIntent().getIntExtra(EXTRA_TENDER_ID,-1);
		// The spinner is hidden for version sets, for tenders whose user type is not 4, and for
		// company areas (4 and 5).
		if(fileVersionSetID > 0)
			spin1.setVisible(false);
		if(tenderID > 0) {
			Tender tm = (Tender)((new Tender(db)).get(tenderID));
			int tenderType = tm.getTenderUserType();
			if(tenderType != 4)
				spin1.setVisible(false);
		}
		if(type == 4 || type == 5)
			spin1.setVisible(false);
		// When the spinner is hidden, the cached info for the current version is shown; if nothing
		// is cached, a fetch is started whose status-2 result redraws the screen.
		if(spin1.isVisible() == false) {
			if (!tbIFF.get(appl.getReadableDatabase(), _fileId, tmpVersion)) {
				_initTask = new updateIFFTask(type);
				_initTask.setFileVersion(tmpVersion);
				_initTask.execute(appl.getWriteableDatabase());
			} else
				showFileInfo(tmpVersion);
			
			return true;
		}

		if (tbProject == null) {
			tbProject = appl.getProject();
		}

		// Distribution files (area 3) on projects that do not allow distribution download get no
		// version picker; this needs COL_ALLOW_DIST_DOWNLOAD to be set.
		if (type == 3 && !(Boolean) tbProject.getValue(TB_Project.COL_ALLOW_DIST_DOWNLOAD)) {
			spin1.setVisible(false);
			return true;
		}

		// One entry per version from 1 to the current one; with version 3 the entries read
		// "<Version> 1 (3)", "<Version> 2 (3)", "<Version> 3 (3)".
		String[] items = new String[tmpVersion];
		for (int i = 0 ; i < tmpVersion ; i++) {
			items[i] = String.format("%s %d (%d)", getString(R.string.text_version), i+1, tmpVersion);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		// Index is zero-based, so the newest version sits at tmpVersion-1.
		spinner.setSelection(tmpVersion-1);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Converts the zero-based position to a version number, then shows the cached info
				// or fetches it.
				int tmpVersion = pos+1;
				if (!tbIFF.get(appl.getReadableDatabase(), _fileId, tmpVersion)) {
					_initTask = new updateIFFTask(type);
					_initTask.setFileVersion(tmpVersion);
					_initTask.execute(appl.getWriteableDatabase());
				} else
					showFileInfo(tmpVersion);					
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Logs the item title, or its numeric id when the item has no title.
		HelperFunc.logFirebaseAnalyticsEvent(this, TAG, item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item.getItemId()));
		if (item.getItemId()==R.id.share_file) {
			// Sharing always uses the original file of the version currently shown.
			Pair<File, String> fileInfo = getFileInfo();
			String fileType = fileInfo.second;
			File file = fileInfo.first;

			if (file.exists()) {
				Storage.emailFile(this, file, fileType);
			} else {
				int fileVersion = (Integer) tbIFF.getValue(TB_IFF.COL_VERSION);
				
				int fileVersionSetID = getIntent().getIntExtra("versionset_id",-1);
				int tenderID = getIntent().getIntExtra(EXTRA_TENDER_ID,-1);
				boolean ownFiles = getIntent().getBooleanExtra(File_Activity.EXTRA_OWN_FILES,false);
				String existingVersionsString = (String) tbFile.getValue(TB_File.COL_EXISTING_VERSIONS);
				boolean versionDeleted = false;
				
				if(existingVersionsString != null && !ownFiles) {
					List<String> existingVersionsList = Arrays.asList(existingVersionsString.split(","));
					// The version counts as deleted when it is missing from the comma list; for
					// example list "1,2,4" with version 3. Own files skip this check, and tenders
					// and version sets ignore the result.
					versionDeleted = !existingVersionsList.contains(String.valueOf(fileVersion));
				}
				
				if(versionDeleted && tenderID < 0 && fileVersionSetID < 0)
					Toast.makeText(this, R.string.file_version_deleted, Toast.LENGTH_LONG).show();
				else {
					progressFragment = ProgressDialogFragment.newInstance(ProgressDialogFragment.ProgressDialogFragmentStyle.PROGRESS_FRAGMENT_STYLE_HORIZONTAL);
					progressFragment.show(getSupportFragmentManager(), DIALOG_DOWNLOAD_FILE_TAG);
					// Dialog-mode download with sendEmail true; DownloadFileTask emails the file
					// only when the task ends with status 7.
					downloadFile(DownloadFileTask.TYPE_DIALOG, TB_File.TYPE_ORG, file, fileVersion, fileType, true);
				}
			}


			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onNonScrollItemClick(View parent, View view, final int pos, long id) {
		Log.i(TAG, "pos = " + parent);

		TextView textView = (TextView) view.findViewById(R.id.ProjectListItem_Type);
		
		final int rowType = Integer.parseInt(textView.getText().toString());
		textView = (TextView) view.findViewById(R.id.ProjectListItem_Title);

		String fileName = (String) tbFile.getValue(TB_File.COL_NAME);
		String fileType = (String) tbFile.getValue(TB_File.COL_TYPE);
		int serverID = (Integer) tbFile.getValue(TB_File.COL_SERVER_ID);
		
		int tenderID = getIntent().getIntExtra(EXTRA_TENDER_ID,-1);
		int fileVersionSetID = getIntent().getIntExtra("versionset_id",-1);
		boolean ownFiles = getIntent().getBooleanExtra(File_Activity.EXTRA_OWN_FILES,false);
		
		// A negative IFF version falls back to the file row's version.
		Integer fileVersion = (Integer) tbIFF.getValue(TB_IFF.COL_VERSION);
		if(fileVersion < 0) {
			fileVersion = (Integer) tbFile.getValue(TB_File.COL_VERSION);
		}
		String existingVersionsString = (String) tbFile.getValue(TB_File.COL_EXISTING_VERSIONS);
		boolean versionDeleted = false;
		
		boolean orgFileDownloaded = tbFile.fileDownloaded(this, TB_File.TYPE_ORG, fileVersion);
		boolean pdfFileDownloaded = tbFile.fileDownloaded(this, TB_File.TYPE_PDF, fileVersion);
		// For rows 5 and 6 the flag becomes true when the matching file is already on disk for
		// this version, which skips the download branch below.
		downloadingORG = rowType != 5 ? pdfFileDownloaded : orgFileDownloaded;
		
		if(existingVersionsString != null && !ownFiles) {
			List<String> existingVersionsList = Arrays.asList(existingVersionsString.split(","));
			versionDeleted = !existingVersionsList.contains(String.valueOf(fileVersion));
		}
		
		if(versionDeleted && tenderID < 0 && fileVersionSetID < 0) 
			Toast.makeText(this, R.string.file_version_deleted, Toast.LENGTH_LONG).show();
		else {
		
			if ((rowType == 5 || rowType == 6) && !downloadingORG) {

				// Local layout is downloads/<serverID>.<version>/<name>, with ".pdf" appended for
				// the PDF copy; for example id 812, version 3, "plan.dwg" gives
				// ".../812.3/plan.dwg.pdf". getFileInfo and the view branch build the same path.
				String extraDirectory = "/Android/data/dk.brivelia.app.desktop/downloads/" + serverID + "." + fileVersion;

				String dirPath = Storage.getFilesDir(this, extraDirectory);
				String filePath = dirPath + "/" + fileName;

				if (rowType == 6) {
					filePath = dirPath + "/" + fileName + ".pdf";
					fileType = "pdf";
				}

				File file = new File(filePath);
				if (!file.exists()) {
					// The row's views are kept so onPostExecute can update this same row when the
					// download ends.
					viewRowProgressBarDownloadORG = (ProgressBar) view.findViewById(R.id.ProjectListItem_ProgressBar);
					viewRowProgressBarDownloadORG.setVisibility(View.VISIBLE);
					viewRowTitleORG = textView;
					TextView typeText = (TextView) view.findViewById(R.id.ProjectListItem_Type);
					viewRowTypeORG = typeText;
					
					downloadingORG = true;
					if (rowType == 6) {
						// The PDF row reuses the ORG bar field because both progress handlers
						// update viewRowProgressBarDownloadORG.
						viewRowProgressBarDownloadPDF = viewRowProgressBarDownloadORG;
						viewRowTitlePDF = textView;
						viewRowTypePDF = typeText;
						downloadingPDF = true;
						downloadFile(DownloadFileTask.TYPE_LIST, TB_File.TYPE_PDF, file, fileVersion, fileType, false);
					} else
						downloadFile(DownloadFileTask.TYPE_LIST, TB_File.TYPE_ORG, file, fileVersion, fileType, false);
				} else {
					Storage.openFile(this, file, fileType);
				}
			} else if (rowType == 7 || rowType == 8) {

				String extraDirectory = "/Android/data/dk.brivelia.app.desktop/downloads/" + serverID + "." + fileVersion;

				String dirPath = Storage.getFilesDir(this, extraDirectory);
				String filePath = dirPath + "/" + fileName;

				Integer stat = (Integer) tbIFF.getValue(TB_IFF.COL_CONVERT_STATUS);
				// Converted 3D models (status 2) on non-Norwegian servers open in a server-side
				// viewer inside WebActivity, authenticated with the stored session key; other
				// files open locally, and nothing happens if the file is missing.
				if (!ConfigurationFragment.isNorwegianServer(this) && (fileType.equalsIgnoreCase("ifc") || fileType.equalsIgnoreCase("dwg") || fileType.equalsIgnoreCase("rvt") || fileType.equalsIgnoreCase("rvt")) && stat != null && stat == 2) {
					// open html
					StringBuilder url = new StringBuilder("https://" + server + "/mc");
					url.append("?cmd=mobile.hoops.viewer");
					url.append("&sessionkey=");
					url.append(TB_Session.getSessionKey(db));
					url.append("&client_type=0");
					url.append("&fileid=");
					url.append(serverID);
					url.append("&version=");
					url.append(fileVersion);

					Intent intent = new Intent(this, WebActivity.class);
					intent.putExtra("TitleExtra", fileName);
					intent.putExtra("UrlExtra", url.toString());
					startActivity(intent);
				} else {

					if (rowType == 8) {
						filePath = dirPath + "/" + fileName + ".pdf";
						fileType = "pdf";
					}

					File file = new File(filePath);
					Log.i(TAG, "file path = " + filePath);
					if (file.exists()) {
						Storage.openFile(this, file, fileType);
					}
				}

			} else if (rowType == 9){
				showVersionsCompareFragment();
			}
		}
	}
	
	/**
	 * Lets the user pick two versions to compare, then opens the server's compare page in
	 * WebActivity. COL_EXISTING_VERSIONS must be non-null here, because it is split without a
	 * check.
	 */
	private void showVersionsCompareFragment() {
		ArrayList<UserSetting> settings = new ArrayList<>();
		int existingVersion = (Integer) tbFile.getValue(TB_File.COL_VERSION);
		int tenderID = getIntent().getIntExtra(EXTRA_TENDER_ID,-1);
		
		String existingVersionsString = (String) tbFile.getValue(TB_File.COL_EXISTING_VERSIONS);
		List<String> existingVersionsList = Arrays.asList(existingVersionsString.split(","));
		
		String[] items = new String[existingVersion];
		for (int i = 0; i < existingVersion; i++) {
			// Arrays.asList never returns null, so this reduces to whether version i+1 appears in
			// the list; with list "1,3" and version 3 the options are 1 and 3, and a tender gets
			// 1, 2 and 3.
			boolean versionExists = existingVersionsList != null && !existingVersionsList.contains(String.valueOf(i+1)) ? false : true;
			if(versionExists || tenderID > 0) /* tendering always shows all versions, otherwise only existing ones */
			settings.add(new UserSetting(i+1, String.format("%s %d (%d)", getString(R.string.text_version), i+1, existingVersion)));
		}

		// With a null handler, onReceiveResult runs on the thread that sends the result. It acts
		// only on result code 0 with exactly two chosen versions, whose tags become version_0 and
		// version_1.
		ResultReceiver mResultReceiver = new ResultReceiver(null){
			@SuppressWarnings("unchecked")
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == 0 && resultData != null){ 	
					ArrayList<UserSetting> settingsDialogData =(ArrayList<UserSetting>) resultData.getSerializable("settingsDialogDataTag");
					if(settingsDialogData.size() == 2) {
						
						StringBuilder url = new StringBuilder("https://" + server + "/mc");
						url.append("?cmd=mobile.leadtools.compare");
						url.append("&sessionkey=");
						url.append(TB_Session.getSessionKey(db));
						url.append("&fid=");
						url.append(_fileId);
						url.append("&version_0=");
						url.append(settingsDialogData.get(0).getTag());
						url.append("&version_1=");
						url.append(settingsDialogData.get(1).getTag());
						url.append("&modul=");
						url.append(getFileAreaTag());
						url.append("&compare=1");

						Intent intent = new Intent(File_Activity.this, WebActivity.class);
						intent.putExtra("TitleExtra", (String) tbFile.getValue(TB_File.COL_NAME));
						intent.putExtra("UrlExtra", url.toString());
						startActivity(intent);
					}
				}
			}
		};
		FileVersionCompoareDialogFragment dialogFragment = FileVersionCompoareDialogFragment.newInstance();
		dialogFragment.setSettingName(getString(R.string.file_compare)).setSettingOptions(settings).setResultReceiver(mResultReceiver);
		// Not cancelable, so the dialog closes only through its own buttons.
		dialogFragment.setDialogCancelable(false).show(getSupportFragmentManager(), "UserSettingsDialog");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Leaving by Back or Home clears the flag, so a pending list download does not open the
		// file afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			downloadingORG = false;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns where the original file for the shown version is stored (same layout as
	 * onNonScrollItemClick), paired with its type; the file may not exist yet.
	 */
	private Pair<File, String> getFileInfo() {

		String fileName = (String) tbFile.getValue(TB_File.COL_NAME);
		String fileType = (String) tbFile.getValue(TB_File.COL_TYPE);
		int fileId = (Integer) tbFile.getValue(TB_File.COL_SERVER_ID);
		int version = (Integer) tbIFF.getValue(TB_IFF.COL_VERSION);
		if(version < 0) {
			version = (Integer) tbFile.getValue(TB_File.COL_VERSION);
		}

		String extraDirectory = "/Android/data/dk.brivelia.app.desktop/downloads/" + fileId + "." + version;
		String dirPath = Storage.getFilesDir(this, extraDirectory);
		String filePath = dirPath + "/" + fileName;
		
		return new Pair<>(new File(filePath), fileType);
	}
	// Update TB_IFF if online and last retrieved was at least 5 minutes ago
	private void updateIFF(TB_IFF tbIFF, int fileArea) {
		Log.i(TAG, "Calling updateIFF");
		if (!BO_ServerComm.isConnected(this)) {
			return;
		}

		// The version is taken from the EXTRA_FILE_VERSION extra, not from the version being
		// shown; -1 lets the task's later showFileInfo call use the newest version.
		int version = getIntent().getIntExtra(EXTRA_FILE_VERSION, -1);

		// No cached row, or a cached row that was never stamped with a retrieval time, means fetch
		// right away without checking the interval.
		if (tbIFF == null || !tbIFF.columns.get(TB_IFF.COL_LAST_RETRIEVED_DATE).initialized) {
			Log.i(TAG, "calling server (no check)");
			_initTask = new updateIFFTask(fileArea);
			_initTask.setFileVersion(version);
			_initTask.execute(appl.getWriteableDatabase());
		} else {

			// calc minutes since last retrieved
			Date dt = new Date();
			Long d1 = dt.getTime();

			dt = (Date) tbIFF.getValue(TB_IFF.COL_LAST_RETRIEVED_DATE);
			Long d2 = dt.getTime();

			Long a = 0L;

			// Whole minutes since the last retrieval, using integer division: 420000 ms gives 7
			// and triggers a fetch, while 299999 ms gives 4 and skips it.
			a = (d1 - d2) / 60000;

			Log.i(TAG, "a  = " + a);
			if (a >= 5) {
				Log.i(TAG, "calling server (with check)");
				_initTask = new updateIFFTask(fileArea);
				_initTask.setFileVersion(version);
				_initTask.execute(appl.getWriteableDatabase());
			}
		}
	}

	/**
	 * Starts a background download of the original or PDF copy. The matching handler relays
	 * progress, and listenerType selects whether the result updates a list row or the share
	 * dialog.
	 */
	private void downloadFile(final int listenerType, final int downloadType, final File file, final int fileVersion , final String fileType, final boolean sendEmail) {
		
		Log.i(TAG, "Calling downloadFile");
		if (downloadType == TB_File.TYPE_ORG) {
			downloadFileTask = new DownloadFileTask(downloadORGhandler, downloadType, file, fileVersion, fileType, sendEmail, listenerType);
		} else if (downloadType == TB_File.TYPE_PDF) {
			downloadFileTask = new DownloadFileTask(downloadPDFhandler, downloadType, file, fileVersion, fileType, sendEmail, listenerType);
		}

		downloadFileTask.execute(appl.getWriteableDatabase());

	}

	/**
	 * Progress messages carry the percentage under "total"; it is copied into the row bar and,
	 * while shown, into the share dialog with a percent label.
	 */
	final Handler downloadORGhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int total = msg.getData().getInt("total");

			if (viewRowProgressBarDownloadORG != null) {
				viewRowProgressBarDownloadORG.setProgress(total);

			}

			// Update dialog progress bar if available
			if (progressFragment != null && progressFragment.getDialog() != null) {
				progressFragment.setProgress(total).setMessage(getString(R.string.loading_data_wait) + " " + total + "%");
			}
		}
	};

	final Handler downloadPDFhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int total = msg.getData().getInt("total");

			// This also uses the ORG bar field, which onNonScrollItemClick aliases to the tapped
			// PDF row.
			if (viewRowProgressBarDownloadORG != null) {
				viewRowProgressBarDownloadORG.setProgress(total);
			}

			// Update dialog progress bar if available
			if (progressFragment != null && progressFragment.getDialog() != null) {
				progressFragment.setProgress(total).setMessage(getString(R.string.loading_data_wait) + " " + total + "%");
			}
		}
	};

	/**
	 * Runs TB_File's download for one file and version off the UI thread, then updates the row or
	 * the dialog and reports errors. Status 7 is the only result on which the file is opened,
	 * emailed or its row switched to "view".
	 */
	private class DownloadFileTask extends AsyncTask<SQLiteDatabase, Long, Long> {

		private static final int TYPE_DIALOG = 0;
		private static final int TYPE_LIST = 1;
		
		private int downloadType;
		private Handler mHandler;
		private File file;
		private String fileType;	
		private int uiListenerType = TYPE_DIALOG;
		private boolean sendEmail = false;
		private int fileVersion;
		private int versionSetID;

		DownloadFileTask(Handler mHandler, int downloadType, File file, int fileVersion, String fileType, boolean sendEmail, int uiListenerType) {
			this.mHandler = mHandler;
			this.downloadType = downloadType;
			this.file = file;
			this.fileType = fileType;
			this.uiListenerType = uiListenerType;
			this.sendEmail = sendEmail;			
			this.fileVersion = fileVersion;
			// The version set id is read once, when the task is built, and passed on to the
			// download call.
			this.versionSetID = getIntent().getIntExtra("versionset_id",-1);
			
			Log.i(TAG, "we got a handler");
		}

		@Override
		protected Long doInBackground(SQLiteDatabase... params) {

			errorMsg = "";
			Log.i(TAG, "doInBackground");
			long status = 0;

			if (downloadType == TB_File.TYPE_ORG) {
				// The handler is passed into the download so it can post percentage messages while
				// the work runs.
				status = TB_File.downloadORG(File_Activity.this, params[0], mHandler, server, fileArea, tbFile, fileVersion, versionSetID);
			} else if (downloadType == TB_File.TYPE_PDF) {
				status = TB_File.downloadPDF(File_Activity.this, params[0], mHandler, server, fileArea, tbFile, fileVersion, versionSetID);
			}

			Log.i(TAG, "status = " + status);
			return status;
		}

		protected void onPostExecute(Long status) {
			Log.i(TAG, "onPostExecute, status = " + status);

			// In list mode a status-7 original download hides the bar, opens or emails the file
			// only if still wanted, and rewrites the row to type 7 so the next tap takes the view
			// branch.
			if (status == 7 && uiListenerType == TYPE_LIST) {
				if (downloadType == TB_File.TYPE_ORG) {
					viewRowProgressBarDownloadORG.setVisibility(View.GONE);
					if (downloadingORG) 
					{
						if (sendEmail)
							Storage.emailFile(File_Activity.this, file, fileType);
						else
							Storage.openFile(File_Activity.this, file, fileType);
					}
					viewRowTitleORG.setText(getString(R.string.text_file_view_org));
					viewRowTypeORG.setText(String.valueOf(7));
					downloadingORG = false;

				} else if (downloadType == TB_File.TYPE_PDF) {
					viewRowProgressBarDownloadPDF.setVisibility(View.GONE);
					viewRowTitlePDF.setText(getString(R.string.text_file_view_pdf));
					viewRowTypePDF.setText(String.valueOf(8));
					downloadingPDF = false;
				}
			}
			Log.w(TAG, "on post exetcute");
			// Dialog mode: the progress fragment is closed (failures only logged), then the file
			// is emailed on success.
			if (uiListenerType == TYPE_DIALOG && progressFragment != null && progressFragment.getDialog() != null) {
				try {					
					progressFragment.dismiss();
					progressFragment.getDialog().dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (sendEmail && status == 7)
					Storage.emailFile(File_Activity.this, file, fileType);
			}

			// Look for errors
			handleResultCode(status);

		}

		protected void onPreExecute() {
			Log.i(TAG, "onPreExecute");
		}

	}

	/**
	 * Fetches the file's details for one version from the server into the database and tbIFF, then
	 * redraws the screen and reports errors.
	 */
	private class updateIFFTask extends AsyncTask<SQLiteDatabase, Long, Long> {

		int fileArea;
		int fileVersion = -1;
		
		public updateIFFTask(int fileArea){
			this.fileArea = fileArea;
		}
		
		public void setFileVersion(int fileVersion) {
			this.fileVersion = fileVersion;
		}
			
		protected Long doInBackground(SQLiteDatabase ... params) {

			errorMsg = "";
			Log.i(TAG, "doInBackground");

			if(tbProject == null)
				tbProject = appl.getProject();
			if(tbProjectUser == null)
				tbProjectUser = appl.getProjectUser();
			
			// Resolves the project ids in the same way as showFileInfo, but here both must be
			// positive; otherwise status 1 is returned, which shows the service-unavailable
			// message.
			Integer serverProjectId = getIntent().getIntExtra(EXTRA_PROJECT_ID, 0);
			Integer serverProjectUserId = getIntent().getIntExtra(EXTRA_PROJECTUSER_ID, 0);
			if(serverProjectId == 0 && tbProject != null)
				serverProjectId = (Integer) tbProject.getValue(TB_Project.COL_SERVER_ID);
			if(serverProjectUserId == 0 && tbProjectUser != null)
				serverProjectUserId = (Integer) tbProjectUser.getValue(TB_ProjectUser.COL_SERVER_ID);
			if(serverProjectId > 0 && serverProjectUserId > 0) {
				long status = TB_IFF.fetch(File_Activity.this, params[0], server, fileArea, tbFile, tbIFF, fileVersion, serverProjectId, serverProjectUserId);

				Log.i(TAG, "status = " + status);
				return status;
			}else {
				Log.e(TAG, "Failed to update IFF. tbProject or tbProjectUser is null");
				return 1L;
			}
		}

		protected void onPostExecute(Long status) {
			Log.i(TAG, "onPostExecute, status = " + status);
			int tempVersion = fileVersion;
			
			// The loading dialog is closed on every outcome, success or failure.
			mHandler.post(mUpdateResults);
			

			// Status 2 is the only result that redraws; the task's version is used, so -1 means
			// the newest version.
			if (status == 2) {// saved, show result
				Log.i(TAG, "Calling ShowFile");
				showFileInfo(tempVersion);
			}

			// Look for errors
			handleResultCode(status);

		}

		protected void onPreExecute() {
			Log.i(TAG, "onPreExecute");
		}

	}

	/**
	 * Maps the "type" extra to the module name sent with the compare URL; 1, unknown values and a
	 * missing extra all give "workspace".
	 */
	private String getFileAreaTag() {
		String tag = "workspace";
		int type = getIntent().getIntExtra("type", -1);
	
		switch (type) {
		case 2:
			tag = "publication";
			break;
		case 3:
			tag = "distribution";
			break;
		case 4:
		case 5:
			tag = "company";
			break;
		case 6:
			tag = "tender";
			break;
		}
		return tag;
	}
	
	/**
	 * Turns task status codes into an error dialog. Only codes 1, 3, 5 and 6 set a message, and
	 * company areas (4 and 5) never show one.
	 */
	private void handleResultCode(Long status) {
		
		// no error dialog for company files
		if(fileArea != 4 && fileArea != 5) {
			if (status == 1) {
				errorMsg = getString(R.string.commstatus_serviceunavailable);
			} else if (status == 3) {
				errorMsg = getString(R.string.commstatus_json_error);
			} else if (status == 5) {
				errorMsg = getString(R.string.commstatus_session_error);
			} else if (status == 6) {
				errorMsg = getString(R.string.commstatus_timeout_error);
			}
			
			if(errorMsg.length() > 0){
				try {
					AlertDialogFragment f = AlertDialogFragment.newInfoInstance("",errorMsg);
					// Showing a fragment after the activity has saved its state throws
					// IllegalStateException, so that case is only logged; the row bar and the
					// open-on-finish flag are cleared only when the dialog is shown.
					f.show(getSupportFragmentManager(), DIALOG_DOWNLOAD_ERROR_TAG);
					if (viewRowProgressBarDownloadORG != null)
						viewRowProgressBarDownloadORG.setVisibility(View.GONE);
					downloadingORG = false;
				}catch(IllegalStateException e) {
					Log.w(TAG,"Activity has been destroyed");
				}
			}
		}
	}
	
}
