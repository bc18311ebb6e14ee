/*
 * A no-argument function that fetches the fragment's selection actions afresh on every call.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.ui.offcanvas.SelectionOffCanvas

internal class MusicAlbumsSelectionActionsRef(
    private val receiver: MusicAlbumsFragment
) : () -> List<SelectionOffCanvas.Action> {
    override fun invoke(): List<SelectionOffCanvas.Action> = receiver.selectionActions()
}
