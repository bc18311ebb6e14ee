/*
 * Binds a NearbyShare.Job's guard() call as a second no-argument send action.
 */
package app.iso.gk.sync

internal class NearbyShareSendGuard2(private val receiver: NearbyShare.Job) : () -> Unit {
    override fun invoke() = receiver.guard()
}
