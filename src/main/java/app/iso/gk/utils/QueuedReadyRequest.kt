/*
 * Gives the conflict request that keeps a transfer waiting on a running sync. It keeps one request
 * per progress id in the shared choice map, so repeated calls for the same run and scope reuse
 * that request instead of building a new one.
 */
package app.iso.gk.utils

internal fun queuedReadyRequest(
    progressId: Long,
    sync: ScanTransferScope,
    scope: ScanTransferScope,
): TransferConflicts.Request? {
    // A choice left from another sync run or scope is stale: drop it and cancel its open request.
    ScanTransferGuard.syncChoices[progressId]?.takeIf {
        it.run != ScanTransferGuard.queuedSyncRun || it.scope != sync
    }?.let {
        ScanTransferGuard.syncChoices.remove(progressId)
        if (!it.request.answer.isCompleted) {
            TransferConflicts.answer(it.request, TransferConflicts.Decision(TransferConflicts.Action.CANCEL))
        }
    }

    val existing = ScanTransferGuard.syncChoices[progressId]?.request
    return when {
        existing != null -> existing.also {
            // An unanswered request is put back into the pending slot only when that slot is
            // empty, so it never displaces another prompt.
            if (!it.answer.isCompleted && TransferConflicts.pending.value == null) {
                TransferConflicts.pending.value = it
            }
        }

        // Another prompt is already pending, so nothing is built or stored and the caller gets
        // null.
        TransferConflicts.pending.value != null -> null
        else -> {
            // Byte and count fields are zero; the request names the sync's folders.
            val request = TransferConflicts.Request(
                progressId,
                "Sync in progress",
                0L,
                0L,
                0L,
                0L,
                syncFolders = sync.folders.toList(),
                unknownLocation = scope.unknown,
                operation = when (TransferProgress.snapshot(progressId)?.operation) {
                    TransferProgress.Operation.COPY -> "Copy"
                    TransferProgress.Operation.DELETE -> "Delete"
                    else -> "Move"
                },
            )
            // The current run id is stored with it, so a later call with a changed run or scope
            // treats it as stale.
            ScanTransferGuard.syncChoices[progressId] =
                ScanTransferGuard.SyncChoice(ScanTransferGuard.queuedSyncRun, sync, request)
            TransferConflicts.pending.value = request
            request
        }
    }
}
