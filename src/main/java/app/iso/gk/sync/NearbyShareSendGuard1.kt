/*
 * Binds a NearbyShare.Job's guard() call as a no-argument action for sending.
 */
package app.iso.gk.sync

internal class NearbyShareSendGuard1(private val receiver: NearbyShare.Job) : () -> Unit {
    override fun invoke() = receiver.guard()
}
