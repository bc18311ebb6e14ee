/*
 * Asks the bound albums fragment for a fresh list of selection actions each time it is invoked.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.ui.offcanvas.SelectionOffCanvas

private class BuildSelectionActions(
    private val fragment: AlbumsFragment,
) : () -> List<SelectionOffCanvas.Action> {
    override fun invoke(): List<SelectionOffCanvas.Action> = fragment.buildSelectionActions()
}
