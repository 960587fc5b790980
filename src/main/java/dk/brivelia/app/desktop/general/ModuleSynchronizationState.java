/*
 * Keeps one process-wide record of a module upload: a map from integer keys to
 * ModuleSynchronizationAdapter objects, a listener list and running byte totals. startListening
 * fills the map from the module's estimate of unsynced files, creating adapters that are handed
 * this object's listener list. The update methods change an adapter's status and push the adapter
 * to every listener. The cancel and stop methods mark adapters canceled and publish a final
 * summary status. stopSynchronization ends with finish, which drops the singleton so the next
 * getInstance call builds a fresh state.
 */
package dk.brivelia.app.desktop.general;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.database.TB_PhotoListRegistrationPicture;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasureAttachment;
import dk.brivelia.app.desktop.entity.RegistrationSynchronizationCollection;
import dk.brivelia.general.NotificationHelper;
import dk.brivelia.general.SynchronizationHelper;
import dk.brivelia.general.SynchronizationItem;
import dk.brivelia.general.async.SynchronizationListenable;
import dk.brivelia.general.asynctask.ServerSynchronizeTask;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ModuleSynchronizationState {
	// Reserved adapter keys / registration IDs
	private static final int ITEM_PHOTO_LIST_REGISTRATION = 2147483644;
	/**
	 * Key of the adapter for the initial deficiency log; cancelSynchronization(Context,
	 * SynchronizationStatus) always forces it to FAILED.
	 */
	private static final int ITEM_INIT_DEFICIENCIES_LOG = 2147483645;
	/**
	 * Key of the summary adapter, which holds the overall uploaded and total counts and the final
	 * status.
	 */
	private static final int ITEM_SUMMARY = 2147483646;

	private SQLiteDatabase db;
	private Context context;

	private List<SynchronizationListenable> listeners;
	/**
	 * Set from the summary item in startListening; finish resets it to zero.
	 */
	private Long totalEstimatedSize = 0L;
	/**
	 * Grown by totalSizeAdd and reset by restart and finish; totalSizeAdd, restart and
	 * getTotalUploadedSize all lock on this object.
	 */
	private Long totalUploadedSize = 0L;
	private ServerSynchronizeTask executor;
	private boolean running;
	/**
	 * Cleared by finish, so getInstance returns the same object only until a run is finished or
	 * stopped.
	 */
	private static ModuleSynchronizationState instance;
	public enum SynchronizationStatus {
		SYNCHRONIZATION_AWAITING,
		SYNCHRONIZATION_IN_PROGRESS,
		SYNCHRONIZATION_IN_PROGRESS_TOTAL,
		SYNCHRONIZATION_CANCELED,
		SYNCHRONIZATION_PARTLY_SUCCEEDED,
		//When at least some DEF or REG failed
		SYNCHRONIZATION_PARTLY_SUCCEEDED_INIT_FAILED,
		SYNCHRONIZATION_SUCCEEDED,
		SYNCHRONIZATION_FAILED,
		SYNCHRONIZATION_SUMMARY_DEF_FAILED,
		SYNCHRONIZATION_SUMMARY_INIT_FAILED,
		SYNCHRONIZATION_SUMMARY_REG_FAILED
	}

	public LinkedHashMap<Integer, ModuleSynchronizationAdapter> getAdaptersHash() {
		return adaptersHash;
	}

	//Init deficiency list
	private LinkedHashMap<Integer, ModuleSynchronizationAdapter> adaptersHash;

	private ModuleSynchronizationState(SQLiteDatabase db, Context context) {
		this.db = db;
		this.context = context;
		adaptersHash = new LinkedHashMap<Integer, ModuleSynchronizationAdapter>();
		listeners = new LinkedList<>();
	}

	/**
	 * Not synchronized; the db and context of the first call are kept, and later arguments are
	 * ignored until finish clears the instance.
	 */
	public static ModuleSynchronizationState getInstance(SQLiteDatabase db, Context context) {
		if (instance == null) {
			instance = new ModuleSynchronizationState(db, context);
		}

		return instance;
	}

	/**
	 * Throws NullPointerException when no adapter is stored under the key; getTitle and
	 * getPublisher behave the same way.
	 */
	public SynchronizationStatus getStatus(int deficiencyListID) {
		return this.adaptersHash.get(deficiencyListID).getDeficiencySyncStatus();
	}

	public String getTitle(int deficiencyListID) {
		return this.adaptersHash.get(deficiencyListID).getDeficiencyListTitle();
	}

	public ModuleSynchronizationPublisher getPublisher(int deficiencyListID) {
		return this.adaptersHash.get(deficiencyListID).getProgressPublisher();
	}

	public void setAdapterAt(int deficiencyListID, ModuleSynchronizationAdapter adapter) {
		this.adaptersHash.put(deficiencyListID, adapter);
	}

	public Long getTotalUploadedSize() {
		synchronized (this) {
			return this.totalUploadedSize;
		}
	}

	public Long getTotalEstimatedSize() {
		return this.totalEstimatedSize;
	}

	/**
	 * fileSize must not be null, because += unboxes it.
	 */
	public void totalSizeAdd(Long fileSize) {
		synchronized (this) {
			this.totalUploadedSize += fileSize;
		}
	}

	public void setExecutor(ServerSynchronizeTask executor) {
		this.executor = executor;
	}

	/**
	 * Single lister mechanism
	 * @param db
	 * @param context
	 * @param listener
	 */
	private ModuleSynchronizationState(SQLiteDatabase db, Context context, SynchronizationListenable listener) {
		// Delegates first so that the listener list exists before the listener is added to it.
		this(db, context);
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Add single listener to all adapters; a listener already added is not added twice
	 * @param listener
	 * @return
	 */
	public ModuleSynchronizationState addListener(SynchronizationListenable listener) {
		// Adds the listener to the adapters already in the map. Adapters created later by
		// startListening get the same listener list, so they reach this listener too. The contains
		// check keeps the state-level list free of duplicates.
		synchronized (listeners) {
			//Add the listener to every adapter as well
			for (Map.Entry<Integer, ModuleSynchronizationAdapter> adapterEntry: this.adaptersHash.entrySet()) {
				ModuleSynchronizationAdapter adapterEntryValue = adapterEntry.getValue();
				adapterEntryValue.addListener(listener);
			}

			if (!listeners.contains(listener))
				listeners.add(listener);
		}

		return this;
	}

	/**
	 * Removes the listener from the state and from every adapter
	 */
	public void removeListener(SynchronizationListenable listener) {
		synchronized (listeners) {
			for (ModuleSynchronizationAdapter adapter: this.adaptersHash.values()) {
				adapter.removeListener(listener);
			}

			listeners.remove(listener);
		}
	}

	/**
	 * Reaches only the adapter under adapterID, not the state-level list; a missing key throws
	 * NullPointerException.
	 */
	public ModuleSynchronizationState addListener(SynchronizationListenable listener, int adapterID) {
		this.adaptersHash.get(adapterID).addListener(listener);
		return this;
	}

	public boolean isRunning() {
		return running;
	}

	public void startListening(SynchronizationHelper.SynchronizationModule module) {
		this.startListening(module, null);
	}
	/**
	 * The map is not cleared here. Adapters from an earlier run stay in it unless finish made a
	 * new instance, and an entry with the same key is replaced.
	 */
	public void startListening(SynchronizationHelper.SynchronizationModule module, Integer safetyRoundID) {
		this.running = true;

		LinkedHashMap<Integer, RegistrationSynchronizationCollection> unsyncedFileRegistrationIDHash = new LinkedHashMap<>();

		// Any other module leaves the map empty, so no adapters are created.
		switch (module) {
			case DEFICIENCY_LIST:
				unsyncedFileRegistrationIDHash = TB_DeficiencyFile.estimateUsyncedFilesSize(this.db, this.context, safetyRoundID);
				break;
			case PHOTO_LIST:
				unsyncedFileRegistrationIDHash = TB_PhotoListRegistrationPicture.estimateUsyncedFilesSize(this.db, this.context);
				break;
			case SAFETY_ROUND:
				unsyncedFileRegistrationIDHash = TB_SafetyRoundMeasureAttachment.estimateUsyncedFilesSize(this.db, this.context, safetyRoundID);
				break;
			default:
				break;
		}

		for (Map.Entry<Integer, RegistrationSynchronizationCollection> deficiencyIDEntry: unsyncedFileRegistrationIDHash.entrySet()) {
			Integer currentDeficiencyID = deficiencyIDEntry.getKey();
			RegistrationSynchronizationCollection registrationsForDeficiency = deficiencyIDEntry.getValue();
			ModuleSynchronizationAdapter myAdapter;
			switch (currentDeficiencyID) {
				case ITEM_INIT_DEFICIENCIES_LOG:
					myAdapter = new ModuleSynchronizationAdapter(this.db, this.context, currentDeficiencyID, registrationsForDeficiency.getFirst(), SynchronizationStatus.SYNCHRONIZATION_AWAITING, this.listeners);
					this.adaptersHash.put(currentDeficiencyID, myAdapter);
					break;
				case ITEM_SUMMARY:
					// The summary item's estimated data size becomes the run's total estimated
					// size.
					totalEstimatedSize = registrationsForDeficiency.getFirst().getEstimatedDataSize();

					myAdapter = new ModuleSynchronizationAdapter(this.db, this.context, currentDeficiencyID, registrationsForDeficiency.getFirst(), SynchronizationStatus.SYNCHRONIZATION_IN_PROGRESS_TOTAL, this.listeners);
					this.adaptersHash.put(currentDeficiencyID, myAdapter);
					break;
				default:
					// One adapter per registration, numbered by its index in the collection;
					// indexOf returns the first equal item's index.
					for(SynchronizationItem currentRegistration: registrationsForDeficiency) {
						myAdapter = new ModuleSynchronizationAdapter(this.db, this.context, currentDeficiencyID, currentRegistration, SynchronizationStatus.SYNCHRONIZATION_AWAITING, this.listeners);
						myAdapter.setRegistrationNumber(registrationsForDeficiency.indexOf(currentRegistration));

						// Photo-list registrations carry the reserved ID, so they are keyed by the
						// negated deficiency key instead. For example, deficiency key 17 is stored
						// under -17. This keeps them apart from real registration IDs.
						if (currentRegistration.getRegistrationID() == ITEM_PHOTO_LIST_REGISTRATION) {
							this.adaptersHash.put(currentDeficiencyID * -1, myAdapter);
						} else {
							this.adaptersHash.put(currentRegistration.getRegistrationID(), myAdapter);
						}
					}
					break;
			}
		}
	}

	/**
	 * Update the summary adapter status and notify listeners that synchronization has finished
	 * @param context
	 * @param newStatus
	 */
	public void updateSummaryStatus(Context context, SynchronizationStatus newStatus) {
		// An absent summary adapter is skipped, but listeners are still told that synchronization
		// has finished.
		this.updateAdapterStatus(ITEM_SUMMARY, newStatus);

		synchronized (this.listeners) {
			for (SynchronizationListenable listener: this.listeners) {
				listener.synchronizationHasFinished(newStatus);
			}
		}

		// The result notification is raised after the listeners have been told.
		NotificationHelper.INSTANCE.manageResultNotification(context, newStatus);
	}

	/**
	 * Update reference status for a specific adapter
	 * @param deficiencyListID
	 * @param newStatus
	 */
	public void updateAdapterStatus(int deficiencyListID, SynchronizationStatus newStatus) {
		// Locks adaptersHash before listeners; other code taking both locks should use the same
		// order. An unknown key is silently ignored.
		synchronized (this.adaptersHash) {
			ModuleSynchronizationAdapter currentAdapter = this.adaptersHash.get(deficiencyListID);

			if (currentAdapter != null) {
				currentAdapter.setDeficiencySyncStatus(newStatus);

				synchronized (this.listeners) {
					for (SynchronizationListenable listener: this.listeners) {
						listener.publishSynhronizationData(currentAdapter);
					}
				}
			}
		}
	}

	/**
	 * Returns (uploaded, total) from the summary adapter; this throws NullPointerException if no
	 * summary adapter exists.
	 */
	public Pair<Integer, Integer> getTotalSyncProgressValues() {
		ModuleSynchronizationAdapter summaryAdapter = this.adaptersHash.get(ITEM_SUMMARY);
		return new Pair<Integer, Integer>(summaryAdapter.getUploadedCount(), summaryAdapter.getTotalCount());
	}

	/**
	 * Only stores the counts on the summary adapter; listeners see them on the next status
	 * publish.
	 */
	public void updateTotalSyncProgressTitle(int uploadedItemsCount, int totalItemsCount) {
		ModuleSynchronizationAdapter summaryAdapter = this.adaptersHash.get(ITEM_SUMMARY);
		summaryAdapter.setUploadedCount(uploadedItemsCount);
		summaryAdapter.setTotalCount(totalItemsCount);
	}

	/**
	 * Defaults to CANCELED and switches to PARTLY_SUCCEEDED_INIT_FAILED at the first FAILED
	 * adapter. For example, AWAITING, SUCCEEDED and FAILED give PARTLY_SUCCEEDED_INIT_FAILED,
	 * while AWAITING and SUCCEEDED give CANCELED.
	 */
	private SynchronizationStatus estimateSummaryStatus() {
		SynchronizationStatus resultStatus = SynchronizationStatus.SYNCHRONIZATION_CANCELED;
		for(Map.Entry<Integer, ModuleSynchronizationAdapter> adaptersHashEntry : this.adaptersHash.entrySet()) {
			ModuleSynchronizationAdapter adapter = adaptersHashEntry.getValue();
			// Recomputes each adapter's map key, negating the list ID for photo-list adapters, as
			// startListening did when storing them.
			SynchronizationStatus deficiencyStatus = this.getStatus(adapter.getDeficiencyID() == ITEM_PHOTO_LIST_REGISTRATION ? adapter.getListID()*-1 : adapter.getDeficiencyID());
			if (deficiencyStatus == SynchronizationStatus.SYNCHRONIZATION_FAILED) {
				//If any of the deficiency status == FAILED - the SUMMARY returns partly succeeded
				resultStatus = SynchronizationStatus.SYNCHRONIZATION_PARTLY_SUCCEEDED_INIT_FAILED;
				break;
			}

		}
		return resultStatus;
	}

	public void cancelSynchronization(Context context, SynchronizationStatus summaryFinalStatus) {
		this.running = false;

		for(Map.Entry<Integer, ModuleSynchronizationAdapter> adaptersHashEntry : this.adaptersHash.entrySet()) {
			ModuleSynchronizationAdapter adapter = adaptersHashEntry.getValue();
			int deficiencyID = adapter.getDeficiencyID() == ITEM_PHOTO_LIST_REGISTRATION ? adapter.getListID()*-1 : adapter.getDeficiencyID();
			// Every adapter is marked CANCELED first; the init log line below then overrides its
			// entry with FAILED.
			this.updateAdapterStatus(deficiencyID, SynchronizationStatus.SYNCHRONIZATION_CANCELED);
		}

		this.updateAdapterStatus(ITEM_INIT_DEFICIENCIES_LOG, SynchronizationStatus.SYNCHRONIZATION_FAILED);
		// The caller's status is published as the final summary, after all adapter updates.
		this.updateSummaryStatus(context, summaryFinalStatus);
	}

	public void cancelSynchronization(Context context, int deficiencyID, SynchronizationStatus summaryFinalStatus) {
		this.running = false;

		for(Map.Entry<Integer, ModuleSynchronizationAdapter> adaptersHashEntry : this.adaptersHash.entrySet()) {
			ModuleSynchronizationAdapter adapter = adaptersHashEntry.getValue();
			// Only adapters whose list ID matches are canceled, but running is cleared for the
			// whole state.
			if (adapter.getListID() == deficiencyID) {
				int reportID = adapter.getDeficiencyID() == ITEM_PHOTO_LIST_REGISTRATION ? adapter.getListID() * -1 : adapter.getDeficiencyID();
				this.updateAdapterStatus(reportID, SynchronizationStatus.SYNCHRONIZATION_CANCELED);
			}
		}

		this.updateSummaryStatus(context, summaryFinalStatus);
	}

	public void stopSynchronization(Context context) {
		this.running = false;

		// Cancels the task and also interrupts its runnable, which cancel(true) alone might not
		// stop.
		if (this.executor != null && !this.executor.isCancelled()) {
			this.executor.cancel(true);
			this.executor.interruptRunnable();
		}

		for(Map.Entry<Integer, ModuleSynchronizationAdapter> adaptersHashEntry : this.adaptersHash.entrySet()) {
			ModuleSynchronizationAdapter adapter = adaptersHashEntry.getValue();
			int deficiencyID = adapter.getDeficiencyID() == ITEM_PHOTO_LIST_REGISTRATION ? adapter.getListID()*-1 : adapter.getDeficiencyID();
			SynchronizationStatus status = this.getStatus(deficiencyID);
			//Set deficiencies still awaiting or in progress to CANCELED
			if (status == SynchronizationStatus.SYNCHRONIZATION_AWAITING || status == SynchronizationStatus.SYNCHRONIZATION_IN_PROGRESS) {
				this.updateAdapterStatus(deficiencyID, SynchronizationStatus.SYNCHRONIZATION_CANCELED);
			}
		}

		this.updateSummaryStatus(context, this.estimateSummaryStatus());

		// Listeners are cleared only after updateSummaryStatus has notified them, so they still
		// receive the final status.
		synchronized (this.listeners) {
			this.listeners.clear();
		}

		// Drops the singleton and zeroes the totals; callers holding this object can still read
		// its adapters.
		this.finish();
	}

	/**
	 * Resets only the uploaded total and tells listeners to restart publishing; the estimated
	 * total and the adapters are kept.
	 */
	public synchronized void restart() {
		totalUploadedSize = 0L;
		synchronized (this.listeners) {
			for (SynchronizationListenable listener: this.listeners) {
				listener.restartPublishing();
			}
		}
	}

	/**
	 * Callers still holding a reference keep working on this object, while the next getInstance
	 * call creates a new one.
	 */
	public void finish() {
		instance = null;
		totalUploadedSize = totalEstimatedSize = 0L;
	}
}
