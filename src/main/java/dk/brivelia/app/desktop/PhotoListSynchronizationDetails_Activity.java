/*
 * Shows live progress of photo-list synchronization and lets the user start, stop or close it. On
 * creation it registers with the shared ModuleSynchronizationState and turns that state's adapter
 * map into a flat list of section headers and rows for
 * BaseAdapterDeficiencyListSynchronizationDetails. The state then calls back through the
 * SynchronizationListenable methods, each of which posts to the UI thread to patch visible rows,
 * rebuild the list or switch the action bar. The action bar shows one button at a time, chosen by
 * the state field, which onPrepareOptionsMenu reads after updateActionBarState invalidates the
 * menu.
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
import dk.brivelia.app.desktop.database.TB_PhotoListRegistration;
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

public class PhotoListSynchronizationDetails_Activity extends BaseActivity  implements
		SynchronizationListenable
{
	private static final String TAG = PhotoListSynchronizationDetails_Activity.class.getSimpleName();

	private ListView synchronizationDetails;
	private List<SynchronizationDetailsItem> syncItems;
	private BaseAdapterDeficiencyListSynchronizationDetails adapter;
	/**
	 * Picks the one visible menu button; onCreate sets STOP, so at first only the Stop button is
	 * shown.
	 */
	private DeficiencyListSynchronizationDetails_Activity.ActionBarState state;
	private DesktopApp app;
	/**
	 * The shared state this screen listens to; set in startListnening and used by the stop action
	 * and onDestroy.
	 */
	private ModuleSynchronizationState syncState;
	private SQLiteDatabase db;

	/**
	 * These static rows are recreated in each onCreate and shared by every instance;
	 * refreshSynchronizationProgressItem redraws the summary row from summaryItem.
	 */
	private static SynchronizationDetailsItem summaryItem;
	private static SynchronizationDetailsItem definitionsItem;
	/**
	 * Required items
	 **/
	public static final int SUMMARY_ITEM_INDEX = 1;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.deficiency_list_sync_details);

		this.app = (DesktopApp) getApplication();
		this.db = this.app.getReadableDatabase();

		this.state = DeficiencyListSynchronizationDetails_Activity.ActionBarState.STOP;

		getSupportActionBar().setTitle(R.string.sync_details_photolist_title);

		this.synchronizationDetails = (ListView) findViewById(R.id.sync_details_main_list);

		// The IDs Integer.MAX_VALUE - 1 and - 2 match the adapter-map keys that startListnening
		// turns into the summary and definitions sections.
		summaryItem = new SynchronizationDetailsItem(
				DeficiencyListSynchronizationDetails_Activity.ItemType.SECTION_ITEM,
				DeficiencyListSynchronizationDetails_Activity.SectionType.SECTION_SUMMARY,
				Integer.MAX_VALUE - 1);
		definitionsItem = new SynchronizationDetailsItem(
				DeficiencyListSynchronizationDetails_Activity.ItemType.SECTION_ITEM,
				DeficiencyListSynchronizationDetails_Activity.SectionType.SECTION_DEFINITIONS,
				Integer.MAX_VALUE - 2);
		// Must come after the ListView and both section items are set, because building the rows
		// uses all three.
		startListnening();

		Log.i(TAG, "Created");
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		Log.i(TAG, "Started");
	}

	@Override
	protected void onDestroy()
	{
		// The shared state outlives this screen, so it stops calling it
		this.syncState.removeListener(this);
		super.onDestroy();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.synchronization_details_menu, menu);

		return true;
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuStart = menu.findItem(R.id.start);
		MenuItem menuStop = menu.findItem(R.id.stop);
		MenuItem menuDone = menu.findItem(R.id.done);
		// Each state hides the other two buttons: START leaves Start, STOP leaves Stop and DONE
		// leaves Done.
		switch (this.state)
		{
			case START:
				menuDone.setVisible(false);
				menuStop.setVisible(false);
				break;
			case STOP:
				menuStart.setVisible(false);
				menuDone.setVisible(false);
				break;
			case DONE:
				menuStart.setVisible(false);
				menuStop.setVisible(false);
				break;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		HelperFunc.logFirebaseAnalyticsEvent(
				this,
				TAG,
				item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item
						.getItemId())
		);

		switch (item.getItemId())
		{
			case R.id.start:
				// Start og stop synkning med Server (Tablet > Server).
				{
					this.updateActionBarState(
							DeficiencyListSynchronizationDetails_Activity.ActionBarState.STOP);
					// The number of unsynced registrations goes to the helper; an empty cursor
					// gives 0 because moveToFirst fails, and the cursor is closed before the sync
					// starts.
					Cursor cursor = TB_PhotoListRegistration.getUnsyncedRegistrations(this.db, null);
					int items = 0;
					if (cursor.moveToFirst())
					{
						items = cursor.getCount();
					}
					cursor.close();
					SynchronizationHelper synchronizationHelper =
							new SynchronizationHelper(
									this,
									this.db,
									new SynchronizeFinishRunnable()
									{
										// The finish callback is empty; this screen reacts to the
										// end of a sync only through synchronizationHasFinished.
										@Override
										public void run()
										{

										}
									},
									items,
									false);
					synchronizationHelper.synchronize(SynchronizationHelper.SynchronizationModule.PHOTO_LIST);

					// Rebuilds the rows from the adapter map and registers again, so the list
					// shows the adapters of the sync just started.
					startListnening();
					break;
				}
			case R.id.stop:
				// Stopper synkning. Send en kill besked til den aktive synkronisering
				{
					this.updateActionBarState(
							DeficiencyListSynchronizationDetails_Activity.ActionBarState.START);
					// The menu switches to START before the stop request, so the Start button is
					// offered again.
					this.syncState.stopSynchronization(this);
					break;
				}
			case R.id.done:
				// Done
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	private void startListnening()
	{
		// The list is rebuilt from scratch on every call, from whatever adapters the shared state
		// holds at that moment.
		this.syncState = ModuleSynchronizationState.getInstance(this.db, this);
		this.syncState.addListener(this);
		this.syncItems = new LinkedList<SynchronizationDetailsItem>();
		// A registration header is added whenever an adapter's list ID differs from the one before
		// it, so adapters of one list share a header only if they come together in the map's
		// order; starting at 0 means a first adapter with list ID 0 gets no header.
		int currentListID = 0;
		for (
				Map.Entry<Integer, ModuleSynchronizationAdapter> entry : this.syncState
						.getAdaptersHash().entrySet()
				)
		{
			int key = entry.getKey();
			ModuleSynchronizationAdapter synchAdapter = entry.getValue();

			switch (key)
			{
				// Summary key: the header and then summaryItem, so the summary row sits right
				// after its header.
				case Integer.MAX_VALUE - 1:
				{
					this.syncItems
							.add(new SynchronizationDetailsItem(DeficiencyListSynchronizationDetails_Activity.ItemType.SECTION_HEADER,
									DeficiencyListSynchronizationDetails_Activity.SectionType.SECTION_SUMMARY));
					this.syncItems.add(summaryItem);

					break;
				}
				case Integer.MAX_VALUE - 2:
				{
					this.syncItems
							.add(new SynchronizationDetailsItem(DeficiencyListSynchronizationDetails_Activity.ItemType.SECTION_HEADER,
									DeficiencyListSynchronizationDetails_Activity.SectionType.SECTION_DEFINITIONS));
					this.syncItems.add(definitionsItem);
					break;
				}
				default:
				{
					if (synchAdapter.getListID() != currentListID)
					{
						currentListID = synchAdapter.getListID();
						this.syncItems
								.add(new SynchronizationDetailsItem(DeficiencyListSynchronizationDetails_Activity.ItemType.SECTION_HEADER,
										DeficiencyListSynchronizationDetails_Activity.SectionType.SECTION_REGISTRATIONS,
										synchAdapter.getDeficiencyListTitle()));
					}
					DeficiencyListSynchronizationDetails_Activity.SectionType sectionType =
							DeficiencyListSynchronizationDetails_Activity.SectionType.SECTION_REGISTRATIONS;

					// Initialization adapters report the deficiency ID Integer.MAX_VALUE - 3;
					// their row gets the initialization section, and the map key serves as its ID.
					Integer deficiencyId = synchAdapter.getDeficiencyID();
					// Initialization adapters are keyed by their hash key instead of a deficiency ID
					if (synchAdapter.getDeficiencyID()
							== Integer.MAX_VALUE - 3)
					{
						sectionType =
								DeficiencyListSynchronizationDetails_Activity.SectionType.SECTION_INITIALIZATION;
						deficiencyId = key;
					}
					SynchronizationDetailsItem item = new SynchronizationDetailsItem(
							DeficiencyListSynchronizationDetails_Activity.ItemType.SECTION_ITEM,
							sectionType,
							deficiencyId);
					item.setItemNumber(synchAdapter.getRegistrationNumber());
					this.syncItems.add(item);
					break;
				}
			}
		}

		// A new list adapter is built over the fresh rows on every call and set on the ListView.
		this.adapter = new BaseAdapterDeficiencyListSynchronizationDetails(
				this,
				this.db,
				this.syncItems,
				SynchronizationHelper.SynchronizationModule.PHOTO_LIST
		);
		this.synchronizationDetails.setAdapter(adapter);
	}

	@Override public void publishSynhronizationData(final ModuleSynchronizationAdapter adapter)
	{
		// Posting to the UI thread lets the state call this from any thread, while
		// refreshSynchronizationProgressItem touches views that must be changed there.
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				PhotoListSynchronizationDetails_Activity.this
						.refreshSynchronizationProgressItem(adapter);
			}
		});
	}

	@Override
	public void restartPublishing()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				PhotoListSynchronizationDetails_Activity.this.startListnening();
			}
		});
	}

	@Override public void synchronizationHasFinished(final ModuleSynchronizationState.SynchronizationStatus summaryStatus)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Only a successful sync leads to DONE and the Done button; any other status
				// offers Start again.
				switch (summaryStatus)
				{
					case SYNCHRONIZATION_SUCCEEDED:
						PhotoListSynchronizationDetails_Activity.this.updateActionBarState(DeficiencyListSynchronizationDetails_Activity.ActionBarState.DONE);

						break;
					default:
						PhotoListSynchronizationDetails_Activity.this.updateActionBarState(DeficiencyListSynchronizationDetails_Activity.ActionBarState.START);
						break;
				}
			}
		});
	}

	private void updateActionBarState(
			DeficiencyListSynchronizationDetails_Activity.ActionBarState state)
	{
		// The field changes at once, and the menu is invalidated on the UI thread so that
		// onPrepareOptionsMenu rebuilds the buttons from it; this lets callers on any thread use
		// the method.
		this.state = state;

		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				PhotoListSynchronizationDetails_Activity.this.invalidateOptionsMenu();
			}
		});
	}

	private void refreshSynchronizationProgressItem(ModuleSynchronizationAdapter adapter)
	{
		// The summary row is expected at list position 1. When the first visible position is 0 or
		// 1, child 1 - pos is that row, so a first visible position of 0 gives child 1. A null
		// child or tag skips the update.
		int pos = 0;
		int endPos = 0;

		pos = this.synchronizationDetails.getFirstVisiblePosition();
		endPos = this.synchronizationDetails.getLastVisiblePosition();

		if (SUMMARY_ITEM_INDEX >= pos)
		{
			View view = this.synchronizationDetails.getChildAt(SUMMARY_ITEM_INDEX - pos);
			if (view != null)
			{
				Object tag = view.getTag();
				if (tag != null)
				{
					BaseAdapterDeficiencyListSynchronizationDetails.SynchronizationDetailsViewHolder holder =
							(BaseAdapterDeficiencyListSynchronizationDetails.SynchronizationDetailsViewHolder) tag;
					this.adapter.setProgressInfo(holder, summaryItem);
				}
			}
		}

		// Initialization adapters are looked up by the negated list ID, so list 7 becomes -7;
		// other adapters are looked up by their deficiency ID.
		int deficiencyID = adapter.getDeficiencyID();
		if (deficiencyID == Integer.MAX_VALUE - 3)
		{
			deficiencyID = adapter.getListID() * -1;
		}
		SynchronizationDetailsItem details =
				this.adapter.updateSyncProgress(
						deficiencyID,
						adapter.getUploadedDataVolume(),
						adapter.getEstimatedDataVolume()
				);
		// If the item returned by updateSyncProgress is off screen, or not found so that indexOf
		// gives -1, which is below pos, only the data-set refresh below applies.
		int index = this.syncItems.indexOf(details);

		if (index >= pos && index <= endPos)
		{
			// Children are counted from the first visible row, so list index 12 with first visible
			// position 10 is child 2; its view holder is patched directly.
			View view = this.synchronizationDetails.getChildAt(index - pos);

			if (view != null)
			{
				Object tag = view.getTag();
				if (tag != null)
				{
					BaseAdapterDeficiencyListSynchronizationDetails.SynchronizationDetailsViewHolder holder =
							(BaseAdapterDeficiencyListSynchronizationDetails.SynchronizationDetailsViewHolder) tag;

					this.adapter.setProgressInfo(holder, details);
				}
			}
		}
		// Notifying the adapter also redraws the rows whose views were not patched above.
		this.adapter.notifyDataSetChanged();
	}
}
