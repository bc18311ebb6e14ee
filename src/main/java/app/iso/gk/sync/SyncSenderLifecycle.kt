package app.iso.gk.sync

// Runs the sender, then always attempts every cleanup step; cleanup problems are recorded
// and reported instead of being hidden or stopping later steps.
internal fun <T> runSyncSender(
    onFailure: (Throwable, SyncTransferCleanup) -> Unit,
    updateStorage: () -> Unit,
    closeStorage: () -> Unit = {},
    finishProgress: () -> Unit,
    releaseSender: () -> Unit,
    reportCleanupFailure: (Throwable) -> Unit,
    run: () -> T,
): T {
    val cleanup = SyncTransferCleanup()
    var transferFailure: Throwable? = null
    try {
        // The return still runs the finally block.
        return run()
    } catch (failure: Throwable) {
        transferFailure = failure
        // A failing failure handler is recorded as a cleanup problem; the original failure still escapes.
        runCatching { onFailure(failure, cleanup) }.onFailure(cleanup::record)
        throw failure
    } finally {
        // Both the success and the failure path run every cleanup step.
        runCatching(updateStorage).onFailure(cleanup::record)
        runCatching(closeStorage).onFailure(cleanup::record)
        runCatching(finishProgress).onFailure(cleanup::record)
        runCatching(releaseSender).onFailure(cleanup::record)
        cleanup.failure?.let { failure ->
            // Attach the cleanup problem to the transfer failure it followed.
            transferFailure?.takeIf { it !== failure }?.addSuppressed(failure)
            // A failing reporter is ignored so it cannot replace the result or the thrown failure.
            runCatching { reportCleanupFailure(failure) }
        }
    }
}
