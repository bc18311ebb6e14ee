/*
 * Binds categoryValidation and peerId so quickSendQuickGuard can run later as a no-argument
 * callback.
 */
package app.iso.gk.sync

internal class DeviceSyncQuickSendGuard(
    private val categoryValidation: SyncRevisionGate,
    private val peerId: String
) : () -> Unit {
    override fun invoke() {
        DeviceSync.quickSendQuickGuard(categoryValidation, peerId)
    }
}
