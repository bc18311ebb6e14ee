/*
 * Callable object that, when invoked, asks the given AlbumInfoFragment to build its current
 * selection actions.
 */
package app.iso.gk.ui.album

import app.iso.gk.ui.offcanvas.SelectionOffCanvas

internal class BuildSelectionActionsRef(
        private val receiver: AlbumInfoFragment,
) : () -> List<SelectionOffCanvas.Action> {
    override fun invoke(): List<SelectionOffCanvas.Action> = receiver.buildSelectionActions()
}
