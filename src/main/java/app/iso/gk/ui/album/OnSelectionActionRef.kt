/*
 * Callable object forwarding a selection action code to AlbumInfoFragment.onSelectionAction.
 */
package app.iso.gk.ui.album

internal class OnSelectionActionRef(
        private val receiver: AlbumInfoFragment,
) : (Int) -> Unit {
    override fun invoke(action: Int) = receiver.onSelectionAction(action)
}
