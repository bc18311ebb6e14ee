/*
 * Suspends until SyncScanPriority.awaitSync returns, handing checkActive through to it unchanged.
 */
package app.iso.gk.sync

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.awaitDuplicateScanBody(checkActive: () -> Unit) {
    SyncScanPriority.awaitSync(checkActive)
}
