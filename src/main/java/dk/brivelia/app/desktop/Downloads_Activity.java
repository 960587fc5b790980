/*
 * Lists the file downloads recorded in the local database and opens the detail screen for the one
 * tapped. On creation it first deletes stale download records and shows a toast when any were
 * removed, then starts a cursor loader with the download query and binds its result to the list. A
 * tap opens either the file screen or the shortcut screen. For file types 1 to 3 it first resolves
 * the project, project company and project user, stores them in DesktopApp, and passes their IDs
 * along with the intent.
 */
package dk.brivelia.app.desktop;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dk.brivelia.app.desktop.adapters.CursorAdapterDownloadList;
import dk.brivelia.app.desktop.database.TB_Company;
import dk.brivelia.app.desktop.database.TB_Directory;
import dk.brivelia.app.desktop.database.TB_File;
import dk.brivelia.app.desktop.database.TB_FileDownload;
import dk.brivelia.app.desktop.database.TB_FileShortcut;
import dk.brivelia.app.desktop.database.TB_Project;
import dk.brivelia.app.desktop.database.TB_ProjectCompany;
import dk.brivelia.app.desktop.database.TB_ProjectUser;
import dk.brivelia.app.desktop.database.TB_User;
import dk.brivelia.app.desktop.loaders.SQLiteDatabaseLoader;

public class Downloads_Activity extends BaseActivity implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "Downloads_Activity";

	/**
	 * Kept so that onStart can tell the loader its data changed and trigger a fresh query.
	 */
	private Loader<Cursor> cursorLoader;
	private CursorAdapter adapter;
	private ListView listView;
	private TextView emptyTitle;

	private DesktopApp appl;

	/**
	 * Project context sent with the file intent. prepareShowFileInfo sets it, and it stays null
	 * when no project is found.
	 */
	private Integer projectID;
	private Integer projectUserID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		appl = (DesktopApp) this.getApplication(); 
		Log.i(TAG, "onCreate");
		
		setContentView(R.layout.downloads);
		listView = (ListView) this.findViewById(R.id.downloadsListView);
		emptyTitle = (TextView) this.findViewById(R.id.downloadsEmptyTitle);
		
		// Stale records are removed before the list query starts, so the loader does not show rows
		// that cleanUp deletes.
		int cleanupcount = cleanUp();

		if(cleanupcount > 0) {
			Toast.makeText(this, getString(R.string.text_download_outdated), Toast.LENGTH_LONG).show();
		}
		
		showDownloads();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
 
	@Override
	protected void onStart() {
		super.onStart();
		if (cursorLoader != null) {
			// Each time the activity becomes visible, the loader runs its query again, so
			// downloads changed on other screens appear.
			cursorLoader.onContentChanged();
		}
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
 
		int rowid;
		int type;
		
		// Row ID and type come from text views inside the clicked row, filled by the adapter. They
		// must hold plain integers, or parseInt throws NumberFormatException.
		TextView idTxt = (TextView) view.findViewById(R.id.GeneralListItem_Id);
		String idText = idTxt.getText().toString();
		rowid = Integer.parseInt(idText);

		TextView tTxt = (TextView) view.findViewById(R.id.GeneralListItem_Type);
		String tText = tTxt.getText().toString();
		type = Integer.parseInt(tText);
		Log.i(TAG, "type" + Integer.toString(type));
		Log.i(TAG, "rowid" + Integer.toString(rowid));

		TB_FileDownload fileDownload = new TB_FileDownload();
		// COL_ID is the local row ID of the download record; the server IDs of the file or
		// shortcut are read from the record afterwards.
		fileDownload.setValue(TB_FileDownload.COL_ID, rowid);
		boolean gotF = fileDownload.get(appl.getReadableDatabase());
		if (gotF) {

			int fileID = (Integer) fileDownload
					.getValue(TB_FileDownload.COL_FILES_ID);
			int shortID = (Integer) fileDownload
					.getValue(TB_FileDownload.COL_FILESHORTCUT_ID);

			// A positive file ID takes precedence. The shortcut branch runs only when the file ID
			// is zero or less, and when neither ID is positive the tap does nothing.
			if (fileID > 0) {
				// Only types 1 to 3 set up the project context; for other types projectID and
				// projectUserID stay null.
				projectID = null;
				projectUserID = null;
				if (type == 1 || type == 2 || type == 3) { 
					prepareShowFileInfo(fileID);
				} 
				Intent intent = new Intent(this, File_Activity.class);
				intent.putExtra("type", type);
				intent.putExtra("id", fileID);
				
				intent.putExtra("projectID", projectID); 
				intent.putExtra("projectUserID", projectUserID);
				startActivity(intent);
			} else if (shortID > 0) {
				// Go to shortCutDetail
				Intent intent = new Intent(this, FileShortcut_Activity.class);
				intent.putExtra("type", type);
				intent.putExtra("id", shortID);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Walks from file to directory to project, then finds the project company by project and the
	 * user's company, then the project user by user and project company. It stores project,
	 * project user and project company in DesktopApp for the next screen.
	 */
	private void prepareShowFileInfo(int fileID) {
		// determine userproject and projectuser
		SQLiteDatabase db = appl.getReadableDatabase();
		TB_Company company = appl.getApplicationCompany();
		TB_User appUser = appl.getApplicationUser();
		int companyID = (Integer) company.getValue(TB_Company.COL_SERVER_ID);
		int userID = (Integer) appUser.getValue(TB_User.COL_SERVER_ID);
		// get directory id
		TB_File file = new TB_File();
		file.setValue(TB_File.COL_SERVER_ID, fileID);
		file.get(db);
		int dirID = (Integer) file.getValue(TB_File.COL_DIRECTORY_ID);
		TB_Directory dir = new TB_Directory();
		dir.setValue(TB_Directory.COL_SERVER_ID, dirID);
		dir.get(db);
		// get projectID
		Object t = dir.getValue(TB_Directory.COL_PROJECT_ID);
		// A directory without a project ID leaves projectID and projectUserID null, so
		// File_Activity receives null extras.
		if (t != null) {
			Integer pid = (Integer) t;
			

			TB_Project project = new TB_Project();
			project.setValue(TB_Project.COL_SERVER_ID, pid);
			project.get(db);

			TB_ProjectCompany projectCompany = new TB_ProjectCompany();
			projectCompany.setValue(TB_ProjectCompany.COL_PROJECT_ID, pid);
			projectCompany.setValue(TB_ProjectCompany.COL_COMPANY_ID, companyID);
			projectCompany.get(db);
			// This project company server ID ties the user to this project in the project user
			// lookup below.
			int pcID = (Integer) projectCompany.getValue(TB_ProjectCompany.COL_SERVER_ID);
			TB_ProjectUser projectUser = new TB_ProjectUser();
			projectUser.setValue(TB_ProjectUser.COL_USER_ID, userID);
			projectUser.setValue(TB_ProjectUser.COL_PROJECTCOMPANY_ID, pcID);
			projectUser.get(db);

			appl.setProject(project);
			appl.setProjectUser(projectUser);
			appl.setProjectCompany(projectCompany);

			projectID = (Integer) project.getValue(TB_Project.COL_SERVER_ID);
			
			projectUserID = (Integer) projectUser.getValue(TB_ProjectUser.COL_SERVER_ID);

		} else {
			Log.e(TAG, "There is no project with " + dirID + " ID");
		}
	}
	
	/**
	 * Returns how many records were deleted; onCreate shows the outdated-downloads toast when the
	 * count is above zero.
	 */
	private int cleanUp() { 
		int dels = 0;
		Log.i(TAG, "doing cleanup"); 
		
		TB_FileDownload fileDownload = new TB_FileDownload(); 		
		Cursor c = fileDownload.getAllCursor(appl.getReadableDatabase());
		// On an empty table the cursor is already after the last row, so the loop body never runs.
		c.moveToFirst();
		while (c.isAfterLast() == false) {
			Log.i(TAG, "new entry found"); 
			TB_FileDownload fd = new TB_FileDownload();
			fd.readCursor(c);
			boolean downloaded = (Boolean) fd.getValue(TB_FileDownload.COL_DOWNLOADED);
			int fileID = (Integer) fd.getValue(TB_FileDownload.COL_FILES_ID);
			int shortID = (Integer) fd.getValue(TB_FileDownload.COL_FILESHORTCUT_ID); 
			Log.i(TAG, "fileid = " + fileID);
			TB_File file = new TB_File();
			file.setValue(TB_File.COL_SERVER_ID, fileID); 
			TB_FileShortcut shortF = new TB_FileShortcut();
			shortF.setValue(TB_FileShortcut.COL_SERVER_ID, shortID);
			
			// The checks are tried in order, and at most one delete happens per row. Example: a
			// downloaded row with file ID 0 and shortcut ID 7, where shortcut 7 is no longer
			// stored, falls through to case 3 and raises dels by one.
			if(!downloaded) {
				//kill spotted objects
				Log.i(TAG, "remove case 1"); 
				fd.doDelete(appl.getWriteableDatabase(), this);
				dels++;
			}
			else if(fileID > 0 && !file.get(appl.getReadableDatabase())) {
				Log.i(TAG, "remove case 2"); 
				fd.doDelete(appl.getWriteableDatabase(), this);  
				dels++;
			}
			else if(shortID > 0 && !shortF.get(appl.getReadableDatabase())) {
				Log.i(TAG, "remove case 3"); 
				fd.doDelete(appl.getWriteableDatabase(), this);  
				dels++;
			}
			c.moveToNext();
		}
		c.close();
		return dels;
	}

	private void showDownloads() {

		Log.i(TAG,"showDownloads");

        getSupportActionBar().setTitle(R.string.text_downloads);

		Bundle queryData = new Bundle();
		queryData.putString("query", TB_FileDownload.getDownloads());
		// The adapter starts without a cursor; onLoadFinished supplies one once the query
		// completes.
		adapter = new CursorAdapterDownloadList(this, null, appl, 0);

 
		// No "args" entry is put in the bundle, so onCreateLoader passes null arguments to the
		// loader. ID 3 lets the loader manager reuse the same loader when it already exists.
		cursorLoader = getLoaderManager().initLoader(3, queryData, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this); 
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int code, Bundle queryData) {
		String query = queryData.getString("query");
		String[] args = queryData.getStringArray("args");
		return new SQLiteDatabaseLoader(this, appl.getReadableDatabase(), query, args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
		// INVISIBLE keeps the list's space in the layout while the empty title shows; when rows
		// exist, GONE removes the title from the layout entirely.
		if (cursor.getCount() == 0) {
			listView.setVisibility(View.INVISIBLE);
			emptyTitle.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyTitle.setVisibility(View.GONE);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the old cursor so the loader can close it.
		adapter.swapCursor(null);
	}

}
