package app.obvoto.shared.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

// Starts a drag of the whole row.
 internal class RowGestureDragStartHandler(
    private val key : (Any?) -> Any?,
    private val entry : Any?,
    private val state : LazyListState,
    private val currentEnabled : State<Boolean>,
    private val dragged : MutableState<String?>,
    private val ordered : MutableState<*>,
    private val currentCanReorder : State<*>,
    private val center : MutableFloatState,
    private val initial : MutableState<*>
) : Function1<Offset, Unit> {

    /**
     * Unlike the handle start, no grab offset is recorded and the touch offset is ignored.
     */
    override fun invoke(offset: Offset) {

        // The cast throws unless key returns a String for this entry.
        start(
            state,
            currentEnabled,
            dragged,
            ordered,
            key,
            currentCanReorder,
            center,
            initial,
            key(entry) as String
        )

    }
}
