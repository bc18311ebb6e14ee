package app.obvoto.shared.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Accessibility action that moves the entry one place down.
 internal class HandleStepDownAction(
    private val id : String,
    private val currentEnabled : State<Boolean>,
    private val dragged : MutableState<String?>,
    private val ordered : MutableState<*>,
    private val key : (Any?) -> Any?,
    private val currentCanReorder : State<*>,
    private val state : LazyListState,
    private val currentSave : State<(List<String>) -> Unit>
) : Function0<Boolean> {

    /**
     * Returns step's result for direction 1 as the action's result, so the accessibility service
     * learns whether the entry moved.
     */
    override fun invoke(): Boolean {
        return step(
            currentEnabled,
            dragged,
            ordered,
            key,
            currentCanReorder,
            state,
            currentSave,
            id,
            1
        )
    }
}
