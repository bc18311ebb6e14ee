package app.obvoto.shared.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntOffset

/**
 * Drag handler for one row; the row only moves while the shared dragged key equals this entry's
 * key.
 */
internal class ReorderableListRowGesture<T : Any>(
    private val key: (T) -> Any,
    private val entry: T,
    private val listState: LazyListState,
    private val currentEnabled: State<Boolean>,
    private val dragged: MutableState<Any?>,
    private val ordered: MutableState<List<T>>,
    private val currentCanReorder: State<(T) -> Boolean>,
    private val center: MutableFloatState,
    private val initial: MutableState<IntOffset?>,
    private val currentEntries: State<List<T>>,
    private val currentSave: State<(List<T>) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
            // End and cancel both go through reorderableListStop; the last argument is true only
            // for cancel.
            detectDragGesturesAfterLongPress(
                onDragStart = {
                    rowGestureOnDragStart(key, entry, listState, currentEnabled, dragged, ordered, currentCanReorder, center, initial)
                },
                onDragEnd = { reorderableListStop(dragged, currentEntries, listState, ordered, key, initial, currentSave, false) },
                onDragCancel = { reorderableListStop(dragged, currentEntries, listState, ordered, key, initial, currentSave, true) },
                onDrag = { changed, amount ->
                    // Only the row currently being dragged follows the pointer vertically.
                    if (dragged.value == key(entry)) {
                        // Consuming the change keeps other pointer handlers from also acting on
                        // this movement.
                        changed.consume()
                        // The vertical delta accumulates, e.g. 200 moved by -15 px becomes 185.
                        center.floatValue = center.floatValue + amount.y
                        // The reorder check runs after every move, not only at drag end.
                        reorderableListReorderAtPointer(listState, dragged, ordered, key, currentCanReorder, center)
                    }
                },
            )
        }
}
