/*
 * Asks sync pairing to refresh, renders now, polls until the refresh ends, then renders again if
 * the fragment and menu are still present.
 */
package app.iso.gk.ui.offcanvas

import app.iso.gk.sync.SyncPairing
import app.iso.gk.utils.showMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun DeviceSyncFragment.refreshSyncPanel(
    group: GroupedMenuUi,
) {
    val reorder = folderReorder
    // Skipped during a folder drag so rendering does not happen mid-drag.
    if (reorder != null && reorder.isDragging) {
        return
    }

    val context = group.context.applicationContext
    try {
        SyncPairing.refresh(context, true)
        render()
        // Polls every 150 ms: a refresh ending at 400 ms costs three waits.
        while (SyncPairing.refreshInProgress()) {
            delay(150)
        }
        if (isAdded && menu != null) {
            render()
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        context.showMessage(error.message ?: "Could not refresh Sync")
    }
}
