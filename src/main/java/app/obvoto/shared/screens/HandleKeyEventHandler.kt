package app.obvoto.shared.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Ctrl + Up/Down moves the entry one step; the held key is remembered so auto-repeat does not move it again.
 internal class HandleKeyEventHandler(
    private val id : String,
    private val heldKey : MutableState<Key?>,
    private val currentEnabled : State<Boolean>,
    private val dragged : MutableState<String?>,
    private val ordered : MutableState<*>,
    private val key : (Any?) -> Any?,
    private val currentCanReorder : State<*>,
    private val state : LazyListState,
    private val currentSave : State<(List<String>) -> Unit>
) : Function1<KeyEvent, Boolean> {

    override fun invoke(event: KeyEvent): Boolean {
        return onKeyEvent(event)
    }

    fun onKeyEvent(event: KeyEvent): Boolean {

        // Other keys return false, so they are left for other handlers.
        val direction = when (event.key) {
            Key.DirectionUp -> -1
            Key.DirectionDown -> 1
            else -> return false
        }

        // Checked before the Ctrl test so releasing the remembered key clears it even if Ctrl was
        // let go first.
        if (event.type == KeyEventType.KeyUp && heldKey.value == event.key) {
            heldKey.value = null
            return true
        }

        // Without Ctrl, or on anything but KeyDown, the event is not consumed.
        if (!event.isCtrlPressed || event.type != KeyEventType.KeyDown){
            return false
        }

        // Auto-repeat KeyDown events for the held key are consumed without a second step.
        if (heldKey.value == event.key) return true

        if (step(
                currentEnabled,
                dragged,
                ordered,
                key,
                currentCanReorder,
                state,
                currentSave,
                id,
                direction
            )
        ) {
            // Remembered only after a successful step; a failed step leaves the event unconsumed.
            heldKey.value = event.key
            return true
        }

        return false
    }
}
