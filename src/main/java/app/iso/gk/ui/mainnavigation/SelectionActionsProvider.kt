/*
 * Builds the selection actions on demand by delegating to the library fragment's
 * buildSelectionActions.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.ui.offcanvas.SelectionOffCanvas

internal class SelectionActionsProvider(private val fragment: LibraryFragment) : () -> List<SelectionOffCanvas.Action> {
    override fun invoke(): List<SelectionOffCanvas.Action> = fragment.buildSelectionActions()
}
