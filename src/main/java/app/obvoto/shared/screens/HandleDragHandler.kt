package app.obvoto.shared.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.jvm.internal.Ref

// Follows the pointer while this entry is dragged; falls back to the drag delta when coordinates are not attached.
 internal class HandleDragHandler(
    private val id : String,
    private val listCoordinates : MutableState<LayoutCoordinates?>,
    private val handleCoordinates : MutableState<LayoutCoordinates?>,
    private val grabOffset : Ref.FloatRef,
    private val state : LazyListState,
    private val dragged : MutableState<String?>,
    private val center : MutableFloatState,
    private val ordered : MutableState<*>,
    private val key : (Any?) -> Any?,
    private val currentCanReorder : State<*>
) : Function2<PointerInputChange, Offset, Unit> {

    override fun invoke(change: PointerInputChange, amount: Offset) {
        // Moves for a row other than the dragged one are ignored and left unconsumed.
        if (draggedValue(dragged) != id) return

        // Marks the change consumed so other pointer handlers see it as taken.
        change.consume()
        val listCoords = listCoordinates.value
        val handleCoords = handleCoordinates.value

        val nextCenter = if (
            listCoords !== null
            && listCoords.isAttached
            && handleCoords !== null
            && handleCoords.isAttached
        ) {
            val localPointerInList = listCoords.localPositionOf(
                handleCoords,
                change.position
            )
            // Pointer in list space, less the grab offset, plus viewportStartOffset; e.g. pointer
            // 250, grab 6, start 0 gives 244.
            localPointerInList.y - grabOffset.element + state.layoutInfo.viewportStartOffset
        } else {
            // Missing or detached coordinates: add the drag delta to the last centre.
            centerValue(center) + amount.y
        }

        setCenter(center, nextCenter)

        // Runs after the centre is set so reordering uses the new position.
        reorderAtPointer(
            state,
            dragged,
            ordered,
            key,
            currentCanReorder,
            center
        )
    }
}
