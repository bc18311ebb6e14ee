/*
 * Callable that launches the activity's suspending confirmDelete in lifecycleScope, so the work is
 * bound to the activity lifecycle.
 */
package app.iso.gk.ui

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class ConfirmDeleteRef(private val receiver: NoteEditorActivity) : () -> Unit {
    override fun invoke() {
        receiver.lifecycleScope.launch { receiver.confirmDelete() }
    }
}
