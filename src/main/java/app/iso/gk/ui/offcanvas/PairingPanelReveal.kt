/*
 * Scrolls the menu to the pairing panel once, only while the panel is attached and the fragment
 * still asks for it.
 */
package app.iso.gk.ui.offcanvas

import androidx.compose.ui.platform.ComposeView

internal class PairingPanelReveal(
    private val panel: ComposeView,
    private val fragment: DeviceSyncFragment,
    private val menu: GroupedMenuUi,
) : Runnable {
    override fun run() {
        if (!panel.isAttachedToWindow || !fragment.revealPairingOnLayout) {
            return
        }
        // Cleared before scrolling so any further queued reveal does nothing.
        fragment.revealPairingOnLayout = false
        menu.scroll.smoothScrollTo(0, panel.top)
    }
}
