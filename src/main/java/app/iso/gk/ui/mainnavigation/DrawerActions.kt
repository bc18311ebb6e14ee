/*
 * Returns the off-canvas selection actions exactly as the fragment's actions method supplies them.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.ui.offcanvas.SelectionOffCanvas

class DrawerActions(
    private val fragment: FilesFragment,
) {
    operator fun invoke(): List<SelectionOffCanvas.Action> {
        return fragment.actions()
    }
}
