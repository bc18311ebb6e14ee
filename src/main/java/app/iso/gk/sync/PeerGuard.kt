/*
 * Wraps a DeviceSync as a no-argument function that calls its guard.
 */
package app.iso.gk.sync

private class PeerGuard(private val device: DeviceSync) : () -> Unit {
    override fun invoke() = device.guard()
}
