/*
 * Binds categoryValidation and peerId so quickSendQuickGuard runs as a no-argument callback, the
 * same call DeviceSyncQuickSendGuard makes.
 */
package app.iso.gk.sync

internal class DeviceSyncQuickSendLocalGuard(
    private val categoryValidation: SyncRevisionGate,
    private val peerId: String
) : () -> Unit {
    override fun invoke() {
        DeviceSync.quickSendQuickGuard(categoryValidation, peerId)
    }
}
