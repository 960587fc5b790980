/*
 * Turns per-chunk progress deltas into a running uploaded-volume total and hands it, together with
 * the listener list, to the abstract callback that subclasses implement.
 */
package dk.brivelia.app.desktop.general;

import dk.brivelia.general.async.ProgressPublisher;
import dk.brivelia.general.async.SynchronizationListenable;

import java.util.List;

public abstract class ModuleSynchronizationPublisher extends ProgressPublisher<Long> {
    private List<SynchronizationListenable> progressListeners;
    private Long uploadedDataVolume;

    public ModuleSynchronizationPublisher(List<SynchronizationListenable> progressListeners,
                                    Long uploadedDataVolume) {
        this.progressListeners = progressListeners;
        this.uploadedDataVolume = uploadedDataVolume;
    }

    @Override
    public void publishProgressValue(Long progressValue, long delta) {
        // The running total starts from the constructor's value and grows by each delta; a
        // starting value of 0 with deltas 100 and 250 gives 100 and then 350.
        uploadedDataVolume += delta;
        synchronized (progressListeners) {
            publishDeficiencyListProgressValues(this.progressListeners, uploadedDataVolume, progressValue, delta);
        }
    }


    public abstract void publishDeficiencyListProgressValues(List<SynchronizationListenable> progressListeners,
                                                             Long uploadedDataVolume, Long sizeOfChanges, long delta);
}
