package app.obvoto.shared.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

 /**
  * Ends the drag through stop with true as the last argument; this is the only difference from
  * HandleStopCancelAction.
  */
 internal class HandleStopConfirmAction(
    private val dragged : MutableState<String?>,
    private val currentEntries : State<*>,
    private val state : LazyListState,
    private val ordered : MutableState<*>,
    private val key : (Any?) -> Any?,
    private val initial : MutableState<*>,
    private val currentSave : State<(List<String>) -> Unit>
) : Function0<Unit> {

    override fun invoke() {

        stop(
            dragged,
            currentEntries,
            state,
            ordered,
            key,
            initial,
            currentSave,
            true
        )

    }
}
