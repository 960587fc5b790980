/*
 * Shows one of four list screens, picked by the view-type extra: tenders, a tender's contracts,
 * distribution folders, or the documents in a folder. The tender and folder screens first run a
 * server synchronization task through AsyncTaskManager, and only its finish callback builds the
 * adapter and restarts the cursor loader; the contract and document screens query the local
 * database at once. Every screen puts its SQL in a Bundle for restartLoader, onCreateLoader wraps
 * it in a SQLiteDatabaseLoader over the shared database, and onLoadFinished swaps the cursor in
 * and toggles the empty view. Item clicks drill down by starting another instance of this activity
 * or File_Activity, and they store the chosen tender and contract IDs in shared preferences, which
 * later screens read back, so those screens depend on an earlier click having written them.
 */
package dk.brivelia.app.desktop;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.brivelia.app.desktop.adapters.CursorAdapterTenderList;
import dk.brivelia.app.desktop.database.TB_DocListingFolder;
import dk.brivelia.app.desktop.database.TB_File;
import dk.brivelia.app.desktop.database.TB_Tender;
import dk.brivelia.app.desktop.database.TB_TenderContract;
import dk.brivelia.app.desktop.database.entity.Tender;
import dk.brivelia.app.desktop.database.entity.TenderContract;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.fragments.ConfigurationFragment;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.general.BO_Tender;
import dk.brivelia.app.desktop.loaders.SQLiteDatabaseLoader;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.async.AsyncTaskManager;
import dk.brivelia.general.async.OnTaskCompleteListener;
import dk.brivelia.general.async.Task;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

public class TenderActivity extends BaseActivity implements OnTaskCompleteListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	private static final String TAG	= "TenderActivity";
	private static final String DIALOG_ERROR_TAG = "UploadError";
	
	/**
	 * These keys name intent extras. EXTRA_TENDER_ID and EXTRA_TENDER_CONTRACT_ID are also used as
	 * shared-preference keys, and EXTRA_DOC_VIEW_MODE is the prefix of the per-contract sort key.
	 */
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_VIEW_TYPE = "viewType";
	public static final String EXTRA_DOC_VIEW_MODE = "documentViewMode";
	public static final String EXTRA_TENDER_ID = "tenderID";
	public static final String EXTRA_TENDER_CONTRACT_ID = "tenderContractID";
	public static final String EXTRA_TENDER_DF_ID = "docListingFolderID";
	
	private AsyncTaskManager atm;
	private SQLiteDatabase db;
	private DesktopApp app;
	private String server;
	/**
	 * Each show method replaces the adapter and loader, and the loader callbacks always act on
	 * whichever adapter is current.
	 */
	private CursorAdapter adapter;
	private Loader<Cursor> loader;
	private ListView listView;
	private TextView emptyTitle;
	private SharedPreferences tenderPreferences;
	
	private TenderViewType viewType;
	private Project_Activity.FileListSorting fileListSorting = Project_Activity.FileListSorting.FILENAME;
	private boolean fileListSortingOrder;
	
	/**
	 * Filled from intent extras, with -1 when an extra is absent; the folder screen overwrites
	 * tenderID with the stored preference.
	 */
	private Integer tenderID, tenderContractID, docListingFolderID;
	
	/**
	 * Listed in drill-down order: tenders, contracts, folders, then documents.
	 */
	public enum TenderViewType {
		TENDER_LIST, CONTRACT_LIST, TENDER_DISTRIBUTION_FOLDERS, TENDER_DISTRIBUTION_DOCS
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tenders);
		String title = (getIntent().hasExtra(EXTRA_TITLE))?getIntent().getStringExtra(EXTRA_TITLE):getString(R.string.tender_title);
		getSupportActionBar().setTitle(title);

		app = ((DesktopApp)getApplication());
		db = app.getWriteableDatabase();
		server = ConfigurationFragment.getServer(this);
		tenderPreferences = getSharedPreferences("TenderGenericPreferences", Context.MODE_APPEND);
		
		atm = new AsyncTaskManager(this, getSupportFragmentManager(), (OnTaskCompleteListener)this);
		// Reattaches a task that onRetainCustomNonConfigurationInstance handed over before a
		// configuration change.
		atm.handleRetainedTask(getLastCustomNonConfigurationInstance());

		listView = (ListView)findViewById(R.id.tendersListView);
		emptyTitle = (TextView)findViewById(R.id.emptyTitle);
		// Every launch must supply EXTRA_VIEW_TYPE, because the switch below throws
		// NullPointerException on a null enum.
		viewType = (TenderViewType)getIntent().getSerializableExtra(EXTRA_VIEW_TYPE);
		
		// This is only a starting value; the documents screen reloads the sort mode from
		// preferences.
		fileListSorting = Project_Activity.FileListSorting.FILENAME;
		tenderID = getIntent().getIntExtra(EXTRA_TENDER_ID, -1);
		tenderContractID = getIntent().getIntExtra(EXTRA_TENDER_CONTRACT_ID, -1);
		docListingFolderID = getIntent().getIntExtra(EXTRA_TENDER_DF_ID, -1);
		
		switch(viewType){
		case TENDER_LIST:
			showTendersList();
			break;
		case CONTRACT_LIST:
			showTenderContractsList();
			break;
		case TENDER_DISTRIBUTION_FOLDERS:
			showTenderContractsDistributedFolders();
			break;
		case TENDER_DISTRIBUTION_DOCS:
			showTenderContractsDistributedDocuments();
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Forces a reload when the activity returns to the foreground, so changes made on deeper
		// screens appear. Loader is still null until a show method, or a sync's finish callback,
		// has run.
		if (loader != null) loader.onContentChanged();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return atm.retainTask();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.tender_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		MenuItem itemDocsMode = menu.findItem(R.id.tender_documents_mode);
		// Toggling the sort mode only makes sense on the documents screen, so the item is hidden
		// everywhere else.
		if(viewType != TenderViewType.TENDER_DISTRIBUTION_DOCS)
			itemDocsMode.setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		HelperFunc.logFirebaseAnalyticsEvent(this, TAG, (item.getTitle() != null)?item.getTitle().toString():String.valueOf(item.getItemId()));
		switch(item.getItemId()){
		case R.id.tender_documents_mode:
			// Flips between FILENAME and REFERENCE. The ordinal is committed under a key such as
			// "documentViewMode_42" for contract 42 before the list is redrawn, because
			// showTenderContractsDistributedDocuments reads the mode back from that key.
			fileListSorting = (fileListSorting == Project_Activity.FileListSorting.FILENAME)?
					Project_Activity.FileListSorting.REFERENCE:Project_Activity.FileListSorting.FILENAME;
			// The contract ID comes from preferences, not from the intent, matching the key that
			// the show method reads.
			Integer tenderContractID = tenderPreferences.getInt(EXTRA_TENDER_CONTRACT_ID, -1);
				tenderPreferences.edit().putInt(EXTRA_DOC_VIEW_MODE+"_"+tenderContractID, fileListSorting.ordinal()).commit();
				showTenderContractsDistributedDocuments();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void showTendersList(){
		// get the md5 hash text of the tenders and run the synchronizeTenders() of the business object 
		String md5Text = TB_Tender.getTenderMD5(db);
		ServerSynchronizeTask task = BO_Tender.synchronizeTenders(this, server, db, new Handler(), md5Text, 
				new SynchronizeFinishRunnable() {
			
			@Override
			public void run() {
				Bundle arguments = new Bundle();
				arguments.putString("query", TB_Tender.getTenders());
				
				// when the updates to server side is complete setup a cursor loader to 
				// query the database table asynchronously 
				adapter = new CursorAdapterTenderList(app, TenderActivity.this, null, 0, viewType, 0);
				// restartLoader drops any earlier loader with this ID and calls onCreateLoader
				// with these arguments.
				loader = getLoaderManager().restartLoader(17, arguments, TenderActivity.this);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(TenderActivity.this);
			}
		});
		atm.setupSynchronizationTask(task, 15, getString(R.string.loading_wait), 1);
	}
	
	private void showTenderContractsList(){
		
		// change the activity title set in the onCreate()
		getSupportActionBar().setTitle(R.string.tender_contracts);
		Bundle arguments = new Bundle();
		arguments.putString("query", TB_TenderContract.getTenderContracts(tenderID));
		
		// setup a cursor loader to query the database table asynchronously 
		adapter = new CursorAdapterTenderList(app, this, null, 0, viewType, 0);
		loader = getLoaderManager().restartLoader(18, arguments, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(TenderActivity.this);
	}
	
	private void showTenderContractsDistributedFolders(){
		
		// change the activity title set in the onCreate()
		getSupportActionBar().setTitle(R.string.tender_docs);

		// get the md5 hash text of the tender contracts and run the synchronizeTenderDocuments() of the business object 
		String md5Text = TB_TenderContract.getTenderContractMD5(db);
		// Reads the tender stored by a tender-list click, defaulting to 0, instead of the intent
		// extra.
		tenderID = tenderPreferences.getInt(EXTRA_TENDER_ID, 0);
		Tender tender = (Tender) new Tender(db).get(tenderID);

		// tenderContractID here is the field taken from the intent extra.
		ServerSynchronizeTask task = BO_Tender.synchronizeTenderDocuments(this, server, db, new Handler(), tenderID, 
				tenderContractID, md5Text, new SynchronizeFinishRunnable() {
			
			@Override
			public void run(){

				// The folder query is built after the sync finishes, so it sees the freshly
				// synchronized rows.
				String query = TB_Tender.getTenderFolders(db, tenderID);
				Bundle arguments = new Bundle();
				arguments.putString("query", query);
				
				// when the updates to server side is complete setup a cursor loader to 
				// query the database table asynchronously 
				adapter = new CursorAdapterTenderList(app, TenderActivity.this, null, 0, viewType, 0);
				loader = getLoaderManager().restartLoader(19, arguments, TenderActivity.this);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(TenderActivity.this);
			}
		});
		
		atm.setupSynchronizationTask(task, 15, getString(R.string.loading_wait), 1);
	}
	
	private void showTenderContractsDistributedDocuments(){
		
		Integer tenderContractID = tenderPreferences.getInt(EXTRA_TENDER_CONTRACT_ID, -1);
		// With no stored mode the index is 0, the first FileListSorting constant; the values()
		// lookup assumes the stored ordinal is in range.
		int orderIndex = tenderPreferences.getInt(EXTRA_DOC_VIEW_MODE+"_"+tenderContractID, 0);
		fileListSorting = Project_Activity.FileListSorting.values()[orderIndex];
		// The contract chosen earlier supplies the distribution list ID that, together with the
		// folder ID, scopes the file query.
		TenderContract tc = (TenderContract) new TenderContract(db).get(tenderContractID);

		Bundle arguments = new Bundle();
		arguments.putString("query", 
			TB_TenderContract.getTenderContractFolderFiles(tc.getDistributionListID(), docListingFolderID, fileListSorting, fileListSortingOrder));

		// setup a cursor loader to query the database table asynchronously 
		adapter = new CursorAdapterTenderList(app, this, null, 0, viewType, fileListSorting.ordinal());
		loader = getLoaderManager().restartLoader(20, arguments, TenderActivity.this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(TenderActivity.this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle arguments) {
		String query = arguments.getString("query");
		// None of the show methods put "args", so queryArgs is null and each query string must be
		// complete on its own.
		String[] queryArgs = arguments.getStringArray("args");
		return new SQLiteDatabaseLoader(this, db, query, queryArgs);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor dataCursor) {
		// The loader keeps ownership of the cursor; swapCursor only hands it to the adapter.
		adapter.swapCursor(dataCursor);
		
		// An empty result hides the list and shows emptyTitle in its place.
		if (dataCursor.getCount() == 0){
			listView.setVisibility(View.GONE);
			emptyTitle.setVisibility(View.VISIBLE);
		}
		else{
			listView.setVisibility(View.VISIBLE);
			emptyTitle.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}

	@Override
	public void onTaskComplete(Object task) {

		final Task downloadTask = (Task)task;
		Integer status = downloadTask.getTaskStatus();
		final Integer tag = downloadTask.getTaskTag();

		// For status 11, Login_Activity.updatePassword runs first, and its result callback reruns
		// a copy of the finished task under the same tag.
		if(status != null && status == 11){
			ResultReceiver receiver = new ResultReceiver(null) {  
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					final ServerSynchronizeTask task = new ServerSynchronizeTask((ServerSynchronizeTask)downloadTask);
					atm.setupSynchronizationTask(task, tag, getString(R.string.loading_wait));
				}
			};

			Login_Activity.updatePassword(db, server, this, Login_Activity.AutoLoginStrategy.PASSWORD_CHANGE, receiver);
		}
		else
		if(status != null && (status == 7 || status == 2)){
			tag.intValue();
		}
		else{
			// A null status is mapped as 0, and a dialog appears only when the status maps to a
			// positive string resource.
			Integer resourceID = BO_ServerComm.getServerCommStatusTextID((status == null)?0:status);
			
			if(resourceID > 0){
				AlertDialogFragment.newInfoInstance(getString(R.string.error), 
					getResources().getText(resourceID).toString()).show(this.getSupportFragmentManager(), DIALOG_ERROR_TAG);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
		TextView id = (TextView)v.findViewById(R.id.GeneralListItem_Id);
		TextView title = (TextView)v.findViewById(R.id.GeneralListItem_Title);
		TextView type = (TextView)v.findViewById(R.id.GeneralListItem_Type);
		
		// The server ID is read from the row's ID text view, and parseInt throws if that text is
		// not numeric.
		Integer rowServerID = Integer.parseInt(id.getText().toString());
		// A row typed "Directory" (any case) is handled as a folder whatever screen shows it.
		TenderViewType sourceViewType = type.getText().toString().equalsIgnoreCase("Directory")?
				TenderViewType.TENDER_DISTRIBUTION_FOLDERS:viewType;
		
		// This stays true only for a single-contract tender or a chosen contract. Those cases fall
		// through to the folder screen below, with rowServerID then holding the
		// contract ID. Branches that start their own activity set it false.
		boolean startedNewActivity = true;
		Tender tender = null;
		
		switch(sourceViewType){
		case TENDER_LIST:
			tender = (Tender) new Tender(db).get(rowServerID);

			// Stored for the folder and document screens, which read the tender from preferences.
			tenderPreferences.edit().putInt(EXTRA_TENDER_ID, rowServerID).commit();
			if(tender.getMultipleContracts()){
				// the tender has several contracts, so show the list of contracts first
				Intent contractsIntent = new Intent(this, TenderActivity.class);
				contractsIntent.putExtra(EXTRA_TENDER_ID, rowServerID);
				contractsIntent.putExtra(EXTRA_VIEW_TYPE, TenderViewType.CONTRACT_LIST);
				contractsIntent.putExtra(EXTRA_TITLE, title.getText().toString());
				startActivity(contractsIntent);
				startedNewActivity = false;
			}
			else{
				// A tender with one contract skips the contract list: rowServerID becomes that
				// contract's ID, and startedNewActivity stays true, so the folder screen opens
				// below.
				rowServerID = TB_TenderContract.getSingleTenderContract(db, rowServerID);
				tenderPreferences.edit().putInt(EXTRA_TENDER_CONTRACT_ID, rowServerID).commit();
			}
			break;
		case CONTRACT_LIST:
			// Stored because showTenderContractsDistributedDocuments reads the contract from
			// preferences.
			tenderPreferences.edit().putInt(EXTRA_TENDER_CONTRACT_ID, rowServerID).commit();
			break;
		case TENDER_DISTRIBUTION_FOLDERS:
			// Looks up the folder by server ID only to get its name as the next screen's title.
			TB_DocListingFolder df = new TB_DocListingFolder();
			df.setValue(TB_DocListingFolder.COL_SERVER_ID, rowServerID);
			df.get(db);
			String name = (String)df.getValue(TB_DocListingFolder.COL_NAME);

			Intent nextIntent = new Intent(this, TenderActivity.class);
			nextIntent.putExtra(EXTRA_TENDER_DF_ID, rowServerID);
			nextIntent.putExtra(EXTRA_VIEW_TYPE, TenderViewType.TENDER_DISTRIBUTION_DOCS);
			nextIntent.putExtra(EXTRA_TITLE, name);
			startActivity(nextIntent);
			startedNewActivity = false;
			break;
		case TENDER_DISTRIBUTION_DOCS:

			// The stored tender supplies the project and project-user IDs that File_Activity
			// receives.
			Integer tID = tenderPreferences.getInt(EXTRA_TENDER_ID, 0);
			TB_Tender tb_tender = new TB_Tender();
			tb_tender.setValue(TB_Tender.COL_SERVER_ID, tID);
			tb_tender.get(db);
			Integer projectID = (Integer)tb_tender.getValue(TB_Tender.COL_PROJECT_ID);
			Integer projectUserID = (Integer)tb_tender.getValue(TB_Tender.COL_PROJECTUSER_ID);
			
			TB_File tbFile = new TB_File();
			tbFile.setValue(TB_File.COL_SERVER_ID, rowServerID);
			tbFile.get(db);
			
			// The file row is loaded by server ID to pass its version along with the ID.
			Integer versionID = (Integer)tbFile.getValue(TB_File.COL_VERSION);
			
			// Activate file_activity
			Intent intent = new Intent(this, File_Activity.class);
			intent.putExtra("type", 6);	
			intent.putExtra("id", rowServerID);
			intent.putExtra("projectID", projectID);	// projectID
			intent.putExtra("tenderID", tID);
			intent.putExtra("projectUserID", projectUserID);
			intent.putExtra("version", versionID);	// version
			
			startActivity(intent);
			startedNewActivity = false;
			break;
		default:
			startedNewActivity = false;
			break;
		}
		
		// Reached only from the tender-list and contract-list cases; the folder screen gets the
		// contract ID and keeps the current title.
		if(startedNewActivity){
			Intent nextIntent = new Intent(this, TenderActivity.class);
			nextIntent.putExtra(EXTRA_TENDER_CONTRACT_ID, rowServerID);
			nextIntent.putExtra(EXTRA_VIEW_TYPE, TenderViewType.TENDER_DISTRIBUTION_FOLDERS);
			nextIntent.putExtra(EXTRA_TITLE, getSupportActionBar().getTitle().toString());
			startActivity(nextIntent);
		}
	}
}
