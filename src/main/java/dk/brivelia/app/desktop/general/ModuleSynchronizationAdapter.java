/*
 * Tracks upload progress for one deficiency list sync item: total and uploaded registration
 * counts, estimated and uploaded data volume, and a status. The constructor copies the caller's
 * listeners into a private list and builds a publisher on that same list. Each progress report
 * stores the uploaded volume here, adds the delta to the ModuleSynchronizationState total, and
 * passes this adapter to every listener in the list.
 */
package dk.brivelia.app.desktop.general;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.general.SynchronizationItem;
import dk.brivelia.general.async.SynchronizationListenable;

import java.util.LinkedList;
import java.util.List;

public class ModuleSynchronizationAdapter {
    private Integer listID;
    private Integer registrationNumber;
    private Long estimatedDataVolume;

    private Long uploadedDataVolume;
    private int totalCount;
    private int uploadedCount;
    private SynchronizationItem syncItem;
    private ModuleSynchronizationState.SynchronizationStatus deficiencySyncStatus;

    /**
     * A private copy of the constructor's list, shared with the publisher, so listeners added or
     * removed here are the ones notified on later progress, while changes to the caller's original
     * list are not seen.
     */
    private volatile List<SynchronizationListenable> progressListeners;
    private SQLiteDatabase db;
    private Context context;
    private ModuleSynchronizationPublisher progressPublisher;

    public Long getEstimatedDataVolume() {
        return estimatedDataVolume;
    }

    public ModuleSynchronizationPublisher getProgressPublisher() {
        return progressPublisher;
    }

    public int getDeficiencyID() {
        return syncItem.getRegistrationID();
    }

    public String getDeficiencyListTitle() {
        return syncItem.getListTitle();
    }

    public ModuleSynchronizationState.SynchronizationStatus getDeficiencySyncStatus() {
        synchronized (deficiencySyncStatus) {
            return deficiencySyncStatus;
        }
    }
    public Long getUploadedDataVolume() {
        return uploadedDataVolume;
    }

    public void setDeficiencySyncStatus(ModuleSynchronizationState.SynchronizationStatus deficiencySyncStatus) {
        synchronized (deficiencySyncStatus) {
            this.deficiencySyncStatus = deficiencySyncStatus;
        }
    }

    public int getUploadedCount() {
        return uploadedCount;
    }

    public void setUploadedCount(int uploadedCount) {
        this.uploadedCount = uploadedCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public Integer getListID() {
        return listID;
    }

    public Integer getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(Integer registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    /**
     * Adds the listener only if it is not already in the list, so a listener registered twice is
     * notified once per progress report.
     */
    public synchronized void addListener(SynchronizationListenable l) {
        synchronized (progressListeners) {
            if (!progressListeners.contains(l))
                progressListeners.add(l);
        }
    }

    public synchronized void removeListener(SynchronizationListenable l) {
        synchronized (progressListeners) {
            progressListeners.remove(l);
        }
    }

    public ModuleSynchronizationAdapter(SQLiteDatabase db, final Context context, Integer listID, SynchronizationItem deficiencyListSyncItem,
                                        ModuleSynchronizationState.SynchronizationStatus deficiencySyncStatus, List<SynchronizationListenable> progressListeners) {
        this.db = db;
        this.context = context;

        this.listID = listID;
        this.syncItem = deficiencyListSyncItem;

        this.deficiencySyncStatus = deficiencySyncStatus;
        this.estimatedDataVolume = deficiencyListSyncItem.getEstimatedDataSize();

        this.uploadedDataVolume = 0L;

        // totalCount starts from the item's unsynced registration count, and uploadedCount starts
        // at 0; callers advance them through the setters.
        this.totalCount = deficiencyListSyncItem.getUnsyncedRegistrationsCount();
        this.uploadedCount = 0;

        synchronized (progressListeners) {
            // The caller's list is locked while it is copied, so a concurrent change to it cannot
            // happen in the middle of the copy.
            this.progressListeners = new LinkedList<SynchronizationListenable>(progressListeners);

            synchronized (this.progressListeners) {
                this.progressPublisher =
                    new ModuleSynchronizationPublisher(this.progressListeners, this.uploadedDataVolume) {
                        @Override
                        public synchronized void publishDeficiencyListProgressValues(List<SynchronizationListenable> progressListeners,
                                                                           Long uploadedDataVolume, Long sizeOfChanges,
                                                                           long delta) {

                            // The volume passed in is the publisher's running sum. For example,
                            // deltas of 100 and then 250 set this field to 100 and then 350.
                            if (uploadedDataVolume != null)
                                ModuleSynchronizationAdapter.this.uploadedDataVolume = uploadedDataVolume;

                            // Only the delta, not the running sum, is added to the shared state's
                            // total, so the totals from several adapters add up without counting
                            // any upload twice.
                            ModuleSynchronizationState.getInstance(ModuleSynchronizationAdapter.this.db, context).totalSizeAdd(delta);

                            // Each listener is handed the adapter itself, so it reads the current
                            // counts and volumes through the getters.
                            synchronized (progressListeners) {
                                for (SynchronizationListenable l : progressListeners) {
                                    l.publishSynhronizationData(ModuleSynchronizationAdapter.this);
                                }
                            }
                        }

                    };
            }

        }
    }

}
