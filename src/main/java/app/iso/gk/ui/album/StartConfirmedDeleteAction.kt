/*
 * Wraps the fragment's confirmed-delete start as a no-argument callback object.
 */
package app.iso.gk.ui.album

class StartConfirmedDeleteAction(private val receiver: AlbumInfoFragment) : () -> Unit {
    override fun invoke() = receiver.startConfirmedDelete()
}
