package app.iso.gk.sync

import android.content.Context

/**
 * Adapts the five-value callback to DeviceSync.onScanFile, passing the captured run
 * state first and the callback values after it, in their original order.
 */
internal class DeviceSyncRunWithOutcomeLambda(
    private val outcome: Array<String?>,
    private val peerId: String,
    private val progress: SyncFolderBatchProgress,
    private val prepared: DeviceSync.Prepared,
    private val runId: String,
    private val sync: DeviceSync,
    private val wire: SyncWire,
    private val gate: SyncRevisionGate,
    private val shouldStart: () -> Boolean,
    private val context: Context
) : (Int, Int, Long, Long, String) -> Unit {
    override fun invoke(accepted: Int, scanned: Int, currentDeleted: Long, responseGone: Long, receiverVersion: String) {
        DeviceSync.onScanFile(
            peerId,
            outcome,
            progress,
            prepared,
            runId,
            sync,
            wire,
            gate,
            shouldStart,
            context,
            accepted,
            scanned,
            currentDeleted,
            responseGone,
            receiverVersion
        )
    }
}
