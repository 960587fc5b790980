/*
 * Shows live per-item progress of a deficiency-list synchronization by listening to the shared
 * ModuleSynchronizationState instance. startListnening registers this screen as a listener and
 * builds the rows from the state's adapter map: fixed summary and definitions sections for two
 * reserved keys, a header each time the list ID changes, and one row per registration or list
 * initialization. Listener callbacks are posted to the UI thread, and progress updates redraw the
 * visible rows directly before refreshing the adapter. A single action (start, stop or done) is
 * shown, chosen by state.
 */
package dk.brivelia.app.desktop;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import dk.brivelia.app.desktop.adapters.BaseAdapterDeficiencyListSynchronizationDetails;
import dk.brivelia.app.desktop.database.TB_Deficiency;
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

public class DeficiencyListSynchronizationDetails_Activity extends BaseActivity implements SynchronizationListenable {
	
	private static final String TAG = "DeficiencyListSynchronizationDetails_Activity";
	/**
	 * Assumes the summary header and item are the first two rows, putting the item at position 1;
	 * this depends on the map's iteration order.
	 */
	public static final int SUMMARY_ITEM_INDEX = 1;
	/**
	 * Starts as STOP, so while a synchronization is assumed to be running only the stop action is
	 * visible.
	 */
	private ActionBarState state;
	
	private DesktopApp app;
	private SQLiteDatabase db;
	
	private int captureType;
	private int deficiencyListID;
	
	private ModuleSynchronizationState syncState;
	
	private ListView synchronizationDetails;
	private BaseAdapterDeficiencyListSynchronizationDetails adapter;
	private List<SynchronizationDetailsItem> syncItems;

	/**
	 * These are static and shared by every instance, and each onCreate replaces them.
	 * startListnening adds these same objects as rows, so indexOf can find them later.
	 */
	private static SynchronizationDetailsItem summaryItem;
	private static SynchronizationDetailsItem definitionsItem;

	public enum ItemType {
		SECTION_HEADER,
		SECTION_ITEM
	}

	public enum SectionType {
		SECTION_SUMMARY,
		SECTION_DEFINITIONS,
		SECTION_INITIALIZATION,
		SECTION_REGISTRATIONS
	}

	public enum ActionBarState {
		START,
		STOP,
		DONE
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deficiency_list_sync_details);
		
		// Get access to the database from the application
        app = (DesktopApp) getApplication();
        db = app.getReadableDatabase();
		
        state = ActionBarState.STOP;
		getSupportActionBar().setTitle(R.string.sync_details_title);

        synchronizationDetails = (ListView) findViewById(R.id.sync_details_main_list);
		
		// Cache input parameters
		captureType = getIntent().getIntExtra("type", -1);
		deficiencyListID = getIntent().getIntExtra("listID", -1);
		
		// The IDs are Integer.MAX_VALUE-1 (2147483646) and Integer.MAX_VALUE-2 (2147483645), the
		// same values as the reserved keys in startListnening.
		summaryItem = new SynchronizationDetailsItem(ItemType.SECTION_ITEM, SectionType.SECTION_SUMMARY, Integer.MAX_VALUE-1);
		definitionsItem = new SynchronizationDetailsItem(ItemType.SECTION_ITEM, SectionType.SECTION_DEFINITIONS, Integer.MAX_VALUE-2);
		
		// Needs synchronizationDetails to be looked up first, because the new adapter is set on
		// it.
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
	    
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.synchronization_details_menu, menu);
         
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem startSyncBtn = menu.findItem(R.id.start);
	    MenuItem stopSyncBtn = menu.findItem(R.id.stop);
	    MenuItem doneBtn = menu.findItem(R.id.done);
	    
	    // Each state hides the other two buttons, leaving exactly one action visible.
	    switch (state) {
		case START:
			stopSyncBtn.setVisible(false);
			doneBtn.setVisible(false);
			break;
			
		case STOP:
			startSyncBtn.setVisible(false);
			doneBtn.setVisible(false);
			break;
			
		case DONE:
			startSyncBtn.setVisible(false);
			stopSyncBtn.setVisible(false);
			break;

		default:
			break;
		}
	    
	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HelperFunc.logFirebaseAnalyticsEvent(this, TAG, item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item.getItemId()));
        switch (item.getItemId()) {
		case R.id.start:
			// Shows the stop action while the new run is under way.
			updateActionBarState(ActionBarState.STOP);
			
			// Get number of unsynchronized deficiencies
			Cursor cursor = TB_Deficiency.getUnsyncedDeficiencies(db, deficiencyListID);
			// moveToFirst is false on an empty cursor, so zero pending deficiencies gives 0.
			int numberToSync = (cursor.moveToFirst()) ? cursor.getCount() : 0;
			cursor.close();
			
			// Completion is reported through synchronizationHasFinished, so this finish callback
			// has nothing to do.
			SynchronizationHelper helper = new SynchronizationHelper(this, db, new SynchronizeFinishRunnable() {
				public void run() {
					// Do nothing
				};
			}, numberToSync, false, captureType, deficiencyListID);
			helper.synchronize(SynchronizationHelper.SynchronizationModule.DEFICIENCY_LIST);
			
			// Registers again and rebuilds the rows so that entries added by the new run are
			// listed.
			startListnening();
			
			return true;

		case R.id.stop:
			updateActionBarState(ActionBarState.START);
			// Switches back to START so that the user can resume later.
			syncState.stopSynchronization(this);
			
			return true;

		case R.id.done:
			finish();
			
			return true;

		default:
			
			break;
		}

		return super.onOptionsItemSelected(item);
    }
	

	private void startListnening() {
		syncState = ModuleSynchronizationState.getInstance(db, this);
		syncState.addListener(this);
		
		syncItems = new LinkedList<SynchronizationDetailsItem>();
		int currentChecklistID = 0;
		// Rows follow the map's iteration order. A registrations header is added whenever the list
		// ID differs from the previous entry's, so a list's entries need to be adjacent to share
		// one header, and a list ID of 0 gets no header because the tracker starts at 0.
		for (Map.Entry<Integer, ModuleSynchronizationAdapter> entry : syncState.getAdaptersHash().entrySet()) {
			int key = entry.getKey();
			ModuleSynchronizationAdapter val = entry.getValue();
			switch (key) {
			case 2147483646:
				syncItems.add(new SynchronizationDetailsItem(ItemType.SECTION_HEADER, SectionType.SECTION_SUMMARY));
				syncItems.add(summaryItem);
				break;
				
			case 2147483645:
				syncItems.add(new SynchronizationDetailsItem(ItemType.SECTION_HEADER, SectionType.SECTION_DEFINITIONS));
				syncItems.add(definitionsItem);
				break;

			default:
				if (val.getListID() != currentChecklistID) {
					currentChecklistID = val.getListID();
					syncItems.add(new SynchronizationDetailsItem(ItemType.SECTION_HEADER, SectionType.SECTION_REGISTRATIONS, val.getDeficiencyListTitle()));
				}
				
				SectionType type = SectionType.SECTION_REGISTRATIONS;
				Integer registrationID = val.getDeficiencyID();
			
				// Deficiency list initialization entry
				if (val.getDeficiencyID() == 2147483644) {
					type = SectionType.SECTION_INITIALIZATION;
					registrationID = key;
				}
				
				SynchronizationDetailsItem item = new SynchronizationDetailsItem(ItemType.SECTION_ITEM, type, registrationID);
				item.setItemNumber(val.getRegistrationNumber());
				syncItems.add(item);
			
				break;
			}
			
		}
		
		adapter = new BaseAdapterDeficiencyListSynchronizationDetails(this, db, syncItems, SynchronizationHelper.SynchronizationModule.DEFICIENCY_LIST);
		synchronizationDetails.setAdapter(adapter);
	}

	
	@Override
	public void publishSynhronizationData(final ModuleSynchronizationAdapter syncAdapter) {
		// Listener callbacks may come from a worker thread, and views may only be touched on the
		// UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				refreshSynchronizationProgressItem(syncAdapter);
			};
		});
	}


	@Override
	public void restartPublishing() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Rebuilds the whole row list when the shared state restarts publishing.
				startListnening();
			};
		});
	}

	@Override
	public void synchronizationHasFinished(final ModuleSynchronizationState.SynchronizationStatus summaryStatus) {
		runOnUiThread(new Runnable() {
			public void run() {
				switch (summaryStatus) {
				// Only a successful result offers done; any other status shows start again so the
				// user can retry.
				case SYNCHRONIZATION_SUCCEEDED:
					updateActionBarState(ActionBarState.DONE);
					break;

				default:
					updateActionBarState(ActionBarState.START);
					break;
				}
			};
		});	
	}
	
	private void updateActionBarState(ActionBarState state) {
		this.state = state;	
		// invalidateOptionsMenu triggers onPrepareOptionsMenu, which applies the new state.
		runOnUiThread(new Runnable() {
			public void run() {
				invalidateOptionsMenu();
			};
		});
	}
	
	
	private void refreshSynchronizationProgressItem(ModuleSynchronizationAdapter syncAdapter) {
		// getChildAt counts from the first visible row. For example, with first = 3 the row at
		// position 5 is child 2.
		int firstVisibleItem = synchronizationDetails.getFirstVisiblePosition();
		int lastVisibleItem = synchronizationDetails.getLastVisiblePosition();

		// Update summary item (if visible)
		if (SUMMARY_ITEM_INDEX >= firstVisibleItem) {
			View summaryitem =synchronizationDetails.getChildAt(SUMMARY_ITEM_INDEX - firstVisibleItem);
			if (summaryitem != null) {
				BaseAdapterDeficiencyListSynchronizationDetails.SynchronizationDetailsViewHolder summaryViewHolder = (BaseAdapterDeficiencyListSynchronizationDetails.SynchronizationDetailsViewHolder) summaryitem.getTag();
				if (summaryViewHolder != null) {
					adapter.setProgressInfo(summaryViewHolder, summaryItem);
				}
			}
		}
		
		// Update progress item (if visible)
		
		// Special handling of deficiency list initialization (register with negative deficiency list id)
		int id = syncAdapter.getDeficiencyID();
		if (id == 2147483644) {
			id = syncAdapter.getListID() * -1;
		}
		
		// The adapter returns the item it updated, which is then located in syncItems.
		SynchronizationDetailsItem item = adapter.updateSyncProgress(id, syncAdapter.getUploadedDataVolume(), syncAdapter.getEstimatedDataVolume());
		
		// Gives -1 when the item is not listed, which fails the range check because the first
		// visible position is never negative.
		int pos = syncItems.indexOf(item);
		
		if (pos >= firstVisibleItem && pos <= lastVisibleItem) {
			View i = synchronizationDetails.getChildAt(pos - firstVisibleItem);
			if (i != null) {
				BaseAdapterDeficiencyListSynchronizationDetails.SynchronizationDetailsViewHolder viewHolder = (BaseAdapterDeficiencyListSynchronizationDetails.SynchronizationDetailsViewHolder) i.getTag();
				if (viewHolder != null) {
					adapter.setProgressInfo(viewHolder, item);
				}
			}
		}
		
		// Also refreshes rows that were not redrawn directly, so their new values appear when they
		// scroll into view.
		adapter.notifyDataSetChanged();
	}

}
