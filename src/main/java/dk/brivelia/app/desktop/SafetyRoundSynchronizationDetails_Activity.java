/*
 * Shows the progress of the safety-round synchronization and lets the user start, stop or leave
 * it. On create it reads the capture type and project ID from the launching intent, builds two
 * static section items and calls startListnening, which registers with the shared
 * ModuleSynchronizationState and rebuilds the list from that state's map of adapters. The state
 * reports back through publishSynhronizationData, restartPublishing and
 * synchronizationHasFinished; each of these moves its work to the UI thread. Progress updates
 * patch only the rows on screen, and the finish status switches the menu between start and done.
 * The listener is removed in onDestroy.
 */
package dk.brivelia.app.desktop;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import dk.brivelia.app.desktop.adapters.BaseAdapterDeficiencyListSynchronizationDetails;
import dk.brivelia.app.desktop.database.TB_SafetyRound;
import dk.brivelia.app.desktop.entity.SynchronizationDetailsItem;
import dk.brivelia.app.desktop.general.ModuleSynchronizationAdapter;
import dk.brivelia.app.desktop.general.ModuleSynchronizationState;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.SynchronizationHelper;
import dk.brivelia.general.async.SynchronizationListenable;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Purpose of this class is to display synchronization progesses and give user ability 
 * to start and stop sync etc.
 */
public class SafetyRoundSynchronizationDetails_Activity extends BaseActivity implements SynchronizationListenable {
	
	private DesktopApp app;
	private SQLiteDatabase db;
	private BaseAdapterDeficiencyListSynchronizationDetails adapter;
	private static final String TAG = "SafetyRoundSynchronizationDetails_Activity";
	private ListView synchronizationDetails;
	private List<SynchronizationDetailsItem> syncItems;
	private ModuleSynchronizationState syncState;
	/**
	 * Drives onPrepareOptionsMenu, where each value hides the other two items: START shows only
	 * start, STOP only stop and DONE only done. It starts as STOP, so only the stop item is
	 * offered when the screen opens.
	 */
	private DeficiencyListSynchronizationDetails_Activity.ActionBarState state;
	private int captureType;
	/**
	 * Both default to -1 when the intent lacks the extra. Both are passed to SynchronizationHelper
	 * on a restart, and srProjectID also picks which unsynced rounds are counted.
	 */
	private int srProjectID;
	
	// Private static members
	private static SynchronizationDetailsItem summaryItem;
	/**
	 * Static, and replaced on every onCreate. refreshSynchronizationProgressItem reuses the same
	 * summary object when it updates the summary row.
	 */
	private static SynchronizationDetailsItem definitionsItem;
	private static SynchronizationDetailsItem tasksItem;
	
	// Public static members
	// - Section indexes
	public final static int SUMMARY_ITEM_INDEX = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deficiency_list_sync_details);
		
		app = (DesktopApp) this.getApplication();
		db = app.getReadableDatabase();
		// Initialize action bar state
		state = DeficiencyListSynchronizationDetails_Activity.ActionBarState.STOP;
		// Set title
		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.sync_details_sr_title);
		// Get view references
		synchronizationDetails = (ListView) findViewById(R.id.sync_details_main_list);
		// Get synchronization initialization data
		Intent srIntent = getIntent();
		captureType = srIntent.getIntExtra("type", -1);
		srProjectID = srIntent.getIntExtra("listID", -1);
		// Create static items
		summaryItem 	= new SynchronizationDetailsItem(DeficiencyListSynchronizationDetails_Activity.ItemType.SECTION_ITEM, DeficiencyListSynchronizationDetails_Activity.SectionType.SECTION_SUMMARY, Integer.valueOf(2147483646));
		// The IDs given here equal the map keys in startListnening's switch, so each of these
		// objects is placed under its own section header.
		definitionsItem = new SynchronizationDetailsItem(DeficiencyListSynchronizationDetails_Activity.ItemType.SECTION_ITEM, DeficiencyListSynchronizationDetails_Activity.SectionType.SECTION_DEFINITIONS, Integer.valueOf(2147483645));
		
		// Start listening for synchronization progress
		startListnening();
		
		Log.i(TAG, "Created");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "Started");
	}

	@Override
	protected void onDestroy() {
		// The shared state outlives this screen, so it stops calling it
		syncState.removeListener(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		getMenuInflater().inflate(R.menu.synchronization_details_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem start 		= menu.findItem(R.id.start);
		MenuItem stop 		= menu.findItem(R.id.stop);
		MenuItem done 		= menu.findItem(R.id.done);
		
		switch (state) {
		case START:
			stop.setVisible(false);
			done.setVisible(false);
			break;
		case STOP:
			start.setVisible(false);
			done.setVisible(false);
			break;
		case DONE:
			start.setVisible(false);
			stop.setVisible(false);
			break;
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		String name = null;
		if (item.getTitle() != null) name = item.getTitle().toString();
		else name = String.valueOf(item.getItemId());
		// Logs the item title, or its numeric ID when the item has no title.
		HelperFunc.logFirebaseAnalyticsEvent(this, TAG, name);
		
		if (id == R.id.start) {
			// The menu switches to STOP before the run starts. The number of unsynced rounds for
			// this project is passed as the expected count, and the finish runnable does nothing.
			// startListnening then rebuilds the list from the adapters the new run registers.
			updateActionBarState(DeficiencyListSynchronizationDetails_Activity.ActionBarState.STOP);
			int noOfRegistrations = TB_SafetyRound.getUnsyncedSafetyRounds(db, srProjectID).size();
			SynchronizeFinishRunnable runnable = new SynchronizeFinishRunnable() {
				@Override
				public void run() {}
			};
			SynchronizationHelper sh = new SynchronizationHelper(this, db, runnable, noOfRegistrations, false, captureType, srProjectID);
			sh.synchronize(SynchronizationHelper.SynchronizationModule.SAFETY_ROUND);
			startListnening();
			return true;
		} else if (id == R.id.stop) {
			updateActionBarState(DeficiencyListSynchronizationDetails_Activity.ActionBarState.START);
			// The menu switches to START first, so the user can start again once the state has
			// been told to stop.
			syncState.stopSynchronization(this);
			return true;
		} else if (id == R.id.done) {
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Initializes list
	 */
	private void startListnening() {
		// Each call registers this activity with the state again and rebuilds syncItems from
		// nothing. Rows follow the iteration order of the adapter map.
		syncState = ModuleSynchronizationState.getInstance(db, this);
		// Register as listener
		syncState.addListener(this);
		
		// Clear list to start from scratch
		syncItems = new LinkedList<SynchronizationDetailsItem>();
		
		// Add synchronization adapters to list
		Integer key;
		ModuleSynchronizationAdapter adapter;
		int list_id = 0;
		for (Map.Entry<Integer, ModuleSynchronizationAdapter> entry : syncState.getAdaptersHash().entrySet()) {
			key = entry.getKey();
			adapter = entry.getValue();
			
			// Append to adapter list
			switch (key) {
			case 2147483646: // Summary
				syncItems.add(new SynchronizationDetailsItem(DeficiencyListSynchronizationDetails_Activity.ItemType.SECTION_HEADER, DeficiencyListSynchronizationDetails_Activity.SectionType.SECTION_SUMMARY));
				syncItems.add(summaryItem);
				break;
				
			case 2147483645: // Definitions
				syncItems.add(new SynchronizationDetailsItem(DeficiencyListSynchronizationDetails_Activity.ItemType.SECTION_HEADER, DeficiencyListSynchronizationDetails_Activity.SectionType.SECTION_DEFINITIONS));
				syncItems.add(definitionsItem);
				break;
				
			default:
				// A registration header is added only when the list ID differs from the previous
				// adapter's. For example, list IDs 5, 5, 7 give header, item, item, header, item.
				// Because list_id starts at 0, an adapter whose list ID is 0 gets no header.
				if (adapter.getListID()!= list_id)  {
					list_id = adapter.getListID();
					// Section header with name of SR List
					syncItems.add(new SynchronizationDetailsItem(DeficiencyListSynchronizationDetails_Activity.ItemType.SECTION_HEADER, DeficiencyListSynchronizationDetails_Activity.SectionType.SECTION_REGISTRATIONS, adapter.getDeficiencyListTitle()));

				}
				{
						DeficiencyListSynchronizationDetails_Activity.SectionType st = DeficiencyListSynchronizationDetails_Activity.SectionType.SECTION_REGISTRATIONS;
		                Integer ITEM_ID = adapter.getDeficiencyID();
		                // A deficiency ID of 2147483644 marks an initialization row. Such a row is
		                // keyed by its map key instead, and refreshSynchronizationProgressItem
		                // must produce the same key (the negated list ID) to find it.
		                if (adapter.getDeficiencyID() == 2147483644) { // Initialization
		               	st = DeficiencyListSynchronizationDetails_Activity.SectionType.SECTION_INITIALIZATION;
		               	ITEM_ID = key;
		            }
					String title = adapter.getDeficiencyListTitle();
		            SynchronizationDetailsItem srr = new SynchronizationDetailsItem(DeficiencyListSynchronizationDetails_Activity.ItemType.SECTION_ITEM, st, ITEM_ID);
	                srr.setItemNumber(adapter.getRegistrationNumber());
	               //set TaskTitle for tasks
	                if (title.startsWith("TSK")) {
	                        srr.setTaskTitle(title);
	                }
	            syncItems.add(srr);
        }
			}
		}
		
		// Create adapter
		this.adapter = new BaseAdapterDeficiencyListSynchronizationDetails(this, db, syncItems, SynchronizationHelper.SynchronizationModule.SAFETY_ROUND);

		synchronizationDetails.setAdapter(this.adapter);
	}
	
	@Override
	public void publishSynhronizationData(final ModuleSynchronizationAdapter syncAdapter) {
		// The row update always runs on the UI thread, whatever thread the state calls from,
		// because it touches views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshSynchronizationProgressItem(syncAdapter);
			}
		});
	}
	
	@Override
	public void restartPublishing() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Rebuilds the whole list and adapter, which re-registers with the state.
				startListnening();
			}
		});
		
	}
	
	@Override
	public void synchronizationHasFinished(final ModuleSynchronizationState.SynchronizationStatus summaryStatus) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Update visuals
				switch (summaryStatus) {
				// Success leaves only the done item. Any other status brings back the start item
				// so the user can retry.
				case SYNCHRONIZATION_SUCCEEDED:
					updateActionBarState(DeficiencyListSynchronizationDetails_Activity.ActionBarState.DONE);
					break;
					
				default:
					updateActionBarState(DeficiencyListSynchronizationDetails_Activity.ActionBarState.START);
					break;
				}
			}
		});
		
	}
	
	private void updateActionBarState(DeficiencyListSynchronizationDetails_Activity.ActionBarState state) {
		// The field is set at once on the caller's thread. Only the menu refresh is posted, and
		// onPrepareOptionsMenu reads this field when it runs.
		this.state = state;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				invalidateOptionsMenu();
			}
		});
	}
	
	private void refreshSynchronizationProgressItem(ModuleSynchronizationAdapter adapter) {
		// Positions are adapter indexes, while getChildAt takes an index among the children on
		// screen, so each lookup subtracts firstVisibleItem.
		int firstVisibleItem = synchronizationDetails.getFirstVisiblePosition();
		int lastVisibleItem = synchronizationDetails.getLastVisiblePosition();

		// Update summary
		if (SUMMARY_ITEM_INDEX >= firstVisibleItem) {
			// Get view at child position
			final View summary = synchronizationDetails.getChildAt(SUMMARY_ITEM_INDEX - firstVisibleItem);
			// Only the lower bound is checked. With firstVisibleItem 0 the summary is child 1, and
			// with 1 it is child 0. getChildAt can still return null, for example before the rows
			// are laid out.
			if (summary != null) { // This can be null
				BaseAdapterDeficiencyListSynchronizationDetails.SynchronizationDetailsViewHolder summaryHolder = (BaseAdapterDeficiencyListSynchronizationDetails.SynchronizationDetailsViewHolder) summary.getTag();
				if (summaryHolder != null) {
					this.adapter.setProgressInfo(summaryHolder, summaryItem);
				}
			}
		}
		
		// Update registration (initialization items are keyed by the negated list ID)
		int itemID = adapter.getDeficiencyID();
		if (itemID == 2147483644) itemID = adapter.getListID() * -1;
		SynchronizationDetailsItem item = this.adapter.updateSyncProgress(itemID, adapter.getUploadedDataVolume(), adapter.getEstimatedDataVolume());
		// If the returned item is not in syncItems, indexOf gives -1. That fails the range test,
		// because firstVisibleItem is never negative, so no row is touched.
		int itemIndex = syncItems.indexOf(item);
		// Check if item is visible
		if (itemIndex >= firstVisibleItem && itemIndex <= lastVisibleItem) {
			View itemView = synchronizationDetails.getChildAt(itemIndex - firstVisibleItem);
			if (itemView != null) {
				BaseAdapterDeficiencyListSynchronizationDetails.SynchronizationDetailsViewHolder itemHolder = (BaseAdapterDeficiencyListSynchronizationDetails.SynchronizationDetailsViewHolder) itemView.getTag();
				if (itemHolder != null) {
					this.adapter.setProgressInfo(itemHolder, item);
				}
			}
		}
		
		// Define that underlying data has changed 
		this.adapter.notifyDataSetChanged();
	}
	
}
