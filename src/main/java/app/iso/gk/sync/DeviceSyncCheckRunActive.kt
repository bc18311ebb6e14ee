/*
 * Binds sync and shouldStart so checkRunActive can run as a no-argument callback.
 */
package app.iso.gk.sync

internal class DeviceSyncCheckRunActive(
    private val sync: DeviceSync,
    private val shouldStart: () -> Boolean
) : () -> Unit {
    override fun invoke() {
        sync.checkRunActive(sync, shouldStart)
    }
}
