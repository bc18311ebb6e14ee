/*
 * Runs the receiver's shutdown steps in a fixed order, each in its own try, so a throwing step
 * does not stop the later ones. Errors are passed to SyncTransferCleanup.record, and its failure
 * is returned rather than thrown.
 */
package app.iso.gk.sync

object SyncReceiverShutdown {
    fun close(
        closeApproval: () -> Unit,
        finishReceipt: () -> Unit,
        settleQuickShare: () -> Unit,
        updateStorage: () -> Unit = {},
        closeStorage: () -> Unit = {},
        discardQuickStaging: () -> Unit,
        closeTransport: () -> Unit = {},
        releaseReceiver: () -> Unit
    ): Throwable? {
        val cleanup = SyncTransferCleanup()
        // Catching Throwable, not just Exception, keeps errors as well as exceptions from skipping
        // later steps; the receiver is released last.
        try {
            closeApproval()
        } catch (error: Throwable) {
            cleanup.record(error)
        }
        try {
            finishReceipt()
        } catch (error: Throwable) {
            cleanup.record(error)
        }
        try {
            settleQuickShare()
        } catch (error: Throwable) {
            cleanup.record(error)
        }
        try {
            closeTransport()
        } catch (error: Throwable) {
            cleanup.record(error)
        }
        try {
            updateStorage()
        } catch (error: Throwable) {
            cleanup.record(error)
        }
        try {
            closeStorage()
        } catch (error: Throwable) {
            cleanup.record(error)
        }
        try {
            discardQuickStaging()
        } catch (error: Throwable) {
            cleanup.record(error)
        }
        try {
            releaseReceiver()
        } catch (error: Throwable) {
            cleanup.record(error)
        }
        return cleanup.failure
    }
}
