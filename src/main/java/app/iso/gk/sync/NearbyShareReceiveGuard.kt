/*
 * Binds a NearbyShare.Job's guard() call as a no-argument action for receiving.
 */
package app.iso.gk.sync

internal class NearbyShareReceiveGuard(private val receiver: NearbyShare.Job) : () -> Unit {
    override fun invoke() = receiver.guard()
}
