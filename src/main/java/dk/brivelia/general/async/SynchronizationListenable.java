/*
 * Listener for module synchronization: receives published submodule data and the final status, and
 * can be told to restart publishing.
 */
package dk.brivelia.general.async;

import dk.brivelia.app.desktop.general.ModuleSynchronizationAdapter;
import dk.brivelia.app.desktop.general.ModuleSynchronizationState;

public interface SynchronizationListenable
{
    void publishSynhronizationData(ModuleSynchronizationAdapter submodules);
    void synchronizationHasFinished(ModuleSynchronizationState.SynchronizationStatus status);
    void restartPublishing();
}
