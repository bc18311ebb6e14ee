/*
 * Waits for one layout pass of a view, then queues a reveal of the pairing panel on the panel's
 * message queue.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
import androidx.compose.ui.platform.ComposeView

internal class PairingPanelLayoutListener(
    private val panel: ComposeView,
    private val fragment: DeviceSyncFragment,
    private val menu: GroupedMenuUi,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Removing itself first keeps later layout passes from posting more reveals.
        view.removeOnLayoutChangeListener(this)
        panel.post(PairingPanelReveal(panel, fragment, menu))
    }
}
