package app.obvoto.shared.controls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The profile shortcut button's gesture: one tap switches profiles, two quick
 * taps edit the current profile instead. A single tap therefore only fires
 * after [windowMillis] without a second tap.
 */
class ProfileShortcutTap(
    private val scope: CoroutineScope,
    private val onSwitch: () -> Unit,
    private val onEdit: () -> Unit,
    private val windowMillis: Long = 300,
) {
    private var pending: Job? = null

    fun tap() {
        // A still-active job means the first tap's window is open. Cancelling it stops onSwitch
        // from ever running, so two quick taps yield only onEdit.
        if (pending?.isActive == true) {
            pending?.cancel()
            pending = null
            onEdit()
        } else {
            pending =
                scope.launch {
                    delay(windowMillis)
                    // Cleared before onSwitch, so the next tap starts a new window.
                    pending = null
                    onSwitch()
                }
        }
    }

    /**
     * Drops a waiting single tap without firing either action.
     */
    fun cancel() {
        pending?.cancel()
        pending = null
    }
}
