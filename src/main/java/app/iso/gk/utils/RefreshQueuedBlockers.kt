/*
 * Rebuilds the guard's picture of what blocks queued transfers: the scopes of duplicate scans that
 * are running and not paused or queued for resume, plus any active device sync.
 */
package app.iso.gk.utils

import app.iso.gk.sync.DeviceSync

internal fun refreshQueuedBlockers() {
    ScanTransferGuard.queuedScans =
        DuplicateScanSession.runningRequests()
            .filter { request ->
                val state = request.model.state.value
                !request.finished &&
                    state?.running == true &&
                    !state.paused &&
                    !state.resumeQueued
            }
            .map { it.transferScope }
    val active = DeviceSync.activeTransferContext()
    // With no active sync, the run id becomes 0 and the sync scope null.
    ScanTransferGuard.queuedSyncRun = active?.first ?: 0L
    ScanTransferGuard.queuedSync = active?.second
        ?.let { ScanTransferScope(setOf(ScanTransferGuard.path(it))) }
}
