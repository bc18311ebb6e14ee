/*
 * A generic Compose lazy list lets the user reorder its entries in four ways: by dragging a
 * handle, by dragging a row after a long press, with the up and down arrow keys on a focused
 * handle, or with accessibility custom actions. The list renders a working copy of the entries
 * called ordered. That copy is reset from entries whenever the caller passes a different list or
 * turns reordering off. A drag is tracked by three values: the dragged key, a pointer y in list
 * coordinates, and the key order taken when the drag began. Both pointer moves and an edge
 * auto-scroll loop call reorderAtPointer, which moves the dragged entry into the slot of the
 * reorderable row under the pointer. When the drag ends, onReorder fires only if that order
 * changed, whereas key and accessibility steps report every move at once.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The handle is shown only when onReorder is non-null; canReorder marks entries that can neither
 * be moved nor be swapped with, and content receives the entry plus whether it is being dragged.
 */
@Suppress("CyclomaticComplexMethod", "LongParameterList", "LongMethod")
@Composable
fun <T> ReorderableList(
    entries: List<T>,
    key: (T) -> String,
    title: (T) -> String,
    modifier: Modifier = Modifier,
    reorderEnabled: Boolean = false,
    onReorder: ((List<String>) -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    handleAlignment: Alignment.Vertical = Alignment.CenterVertically,
    handleIcon: @Composable () -> Unit = { Icon(Icons.Outlined.DragHandle, contentDescription = null) },
    onDragStateChanged: (Boolean) -> Unit = {},
    canReorder: (T) -> Boolean = { true },
    showReorderHandle: Boolean = true,
    handleAtStart: Boolean = false,
    showLockedHandles: Boolean = false,
    dragRowOnLongPress: Boolean = true,
    handleDescription: (T) -> String = { entry -> "Reorder ${title(entry)}" },
    moveUpLabel: String = "Move up",
    moveDownLabel: String = "Move down",
    content: @Composable RowScope.(T, Boolean) -> Unit,
) {
    val listState = rememberLazyListState()
    // Layout coordinates of the list, into which handle-local drag positions are converted.
    val listCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Working order that is rendered; it diverges from entries during a drag until the caller
    // passes the new order back.
    val ordered = remember { mutableStateOf(entries) }
    // Key of the entry being dragged, or null when idle; startDrag refuses while this is set, so
    // at most one drag runs.
    val dragged = remember { mutableStateOf<String?>(null) }
    // Vertical drag centre, compared against the offsets in layoutInfo.visibleItemsInfo.
    val pointerY = remember { mutableFloatStateOf(0f) }
    // Key order at drag start, compared on drop to decide whether onReorder fires.
    val initialOrder = remember { mutableStateOf<List<String>>(emptyList()) }
    // Effects read the latest callbacks through these holders without being restarted when the
    // lambdas change.
    val currentOnDragStateChanged = rememberUpdatedState(onDragStateChanged)

    // Keyed on whether a drag is active: reports false on first composition, true when a drag
    // starts and false when it ends. The dispose branch only fires if the list leaves composition
    // mid-drag, since after a normal end dragged is already null.
    DisposableEffect(dragged.value != null) {
        val active = dragged.value != null
        currentOnDragStateChanged.value(active)
        onDispose { if (active && dragged.value != null) currentOnDragStateChanged.value(false) }
    }

    val currentOnReorder = rememberUpdatedState(onReorder)
    val currentEntries = rememberUpdatedState(entries)
    val currentReorderEnabled = rememberUpdatedState(reorderEnabled)
    val currentCanReorder = rememberUpdatedState(canReorder)
    LaunchedEffect(entries, reorderEnabled) {
        // Lists compare structurally, so when the caller echoes back the order already shown,
        // nothing is reset; disabling reordering always cancels a drag in progress.
        if (entries != ordered.value || !reorderEnabled) {
            // The viewport is pinned only when the content actually changes.
            if (entries != ordered.value) listState.keepViewport(entries.size)
            dragged.value = null
            ordered.value = entries
        }
    }

    // Auto-scroll while the dragged item is held near the top or bottom edge of the viewport.
    LaunchedEffect(dragged.value) {
        // The loop restarts for each new dragged key and is cancelled when the drag ends.
        if (dragged.value == null) return@LaunchedEffect
        while (isActive) {
            val layout = listState.layoutInfo
            // A 64 px band at each edge scrolls 12 px per tick of about 16 ms; with
            // viewportEndOffset 800, a pointerY of 760 exceeds 736 and scrolls down.
            val edge = 64f
            val velocity = when {
                pointerY.floatValue < layout.viewportStartOffset + edge -> -12f
                pointerY.floatValue > layout.viewportEndOffset - edge -> 12f
                else -> 0f
            }
            if (velocity != 0f) {
                listState.scrollBy(velocity)
                // The pointer stays put while rows slide under it, so the row under it is checked
                // again after each scroll.
                listState.reorderAtPointer(dragged, ordered, key, currentCanReorder, pointerY)
            }
            delay(16)
        }
    }

    LazyColumn(
        modifier = modifier.onGloballyPositioned { listCoordinates.value = it },
        state = listState,
        contentPadding = contentPadding,
    ) {
        // Items are keyed, so animateItem and the per-item remember calls follow an entry when it
        // moves; keys must be unique.
        items(ordered.value, key = { key(it) }) { item ->
            val itemHasEnabledHandle = currentCanReorder.value(item)

            // Refuses when reordering is off, when a drag is already running or when the item is
            // locked, and needs the row visible to seed pointerY at its centre (offset 200, size
            // 80 gives 240).
            fun startDrag() {
                if (!currentReorderEnabled.value || dragged.value != null || ordered.value.none { key(it) == key(item) && currentCanReorder.value(it) }) return
                val itemInfo = listState.layoutInfo.visibleItemsInfo.find { it.key == key(item) } ?: return
                dragged.value = key(item)
                pointerY.floatValue = itemInfo.offset + itemInfo.size / 2f
                initialOrder.value = ordered.value.map(key)
            }

            fun reorderAtPointer() = listState.reorderAtPointer(dragged, ordered, key, currentCanReorder, pointerY)

            // A cancel discards local moves by restoring the latest entries; a normal end reports
            // the order once, and only if it differs from the starting order.
            fun stopDrag(cancelled: Boolean) {
                if (dragged.value == null) return
                dragged.value = null
                if (cancelled) {
                    listState.keepViewport(currentEntries.value.size)
                    ordered.value = currentEntries.value
                } else {
                    val newOrder = ordered.value.map(key)
                    if (newOrder != initialOrder.value) currentOnReorder.value?.invoke(newOrder)
                }
            }

            // Only the sign of offset matters: it returns the nearest reorderable index in that
            // direction, skipping locked entries, or null during a drag, when disabled or at an
            // end. With [A, B locked, C], stepping C up searches 1 downTo 0, skips B and returns
            // 0.
            fun targetForStep(offset: Int): Int? {
                if (!currentReorderEnabled.value || dragged.value != null) return null
                val index = ordered.value.indexOfFirst { key(it) == key(item) }
                if (index < 0 || !currentCanReorder.value(ordered.value[index])) return null
                val range = if (offset < 0) index - 1 downTo 0 else index + 1..ordered.value.lastIndex
                return range.firstOrNull { currentCanReorder.value(ordered.value[it]) }
            }

            // Continuing the example, removing C at 2 gives [A, B] and inserting at 0 gives [C, A,
            // B], which is reported at once. Returns false when there is no target, so the key
            // event is not consumed.
            fun step(offset: Int): Boolean {
                val target = targetForStep(offset) ?: return false
                val index = ordered.value.indexOfFirst { key(it) == key(item) }
                listState.keepViewport(ordered.value.size)
                val entry = ordered.value.toMutableList().also { moved ->
                    val draggedEntry = moved.removeAt(index)
                    moved.add(target, draggedEntry)
                }
                ordered.value = entry
                currentOnReorder.value?.invoke(entry.map(key))
                return true
            }

            // A locked entry shows a handle only with showLockedHandles, and that handle gets no
            // input modifiers.
            val handle: @Composable () -> Unit = {
                if (onReorder != null && showReorderHandle && (canReorder(item) || showLockedHandles)) {
                    val itemKey = key(item)
                    // Remembers the arrow key currently held; it is cleared on focus loss so a
                    // KeyUp that never arrives cannot block later presses.
                    val heldKey = remember(itemKey) { mutableStateOf<Key?>(null) }
                    val handleCoordinates = remember(itemKey) { mutableStateOf<LayoutCoordinates?>(null) }
                    val handleModifier = Modifier
                        .size(48.dp, 56.dp)
                        .semantics(mergeDescendants = false) {
                            contentDescription = handleDescription(item)
                            if (itemHasEnabledHandle) {
                                // Actions are offered only for directions that currently have a
                                // target.
                                customActions = buildList {
                                    if (targetForStep(-1) != null) add(CustomAccessibilityAction(moveUpLabel) { step(-1) })
                                    if (targetForStep(1) != null) add(CustomAccessibilityAction(moveDownLabel) { step(1) })
                                }
                            } else {
                                // A locked entry keeps its description but is announced as disabled.
                                disabled()
                            }
                        }
                        .then(
                            if (itemHasEnabledHandle) {
                                Modifier
                                    .onFocusChanged { if (!it.isFocused) heldKey.value = null }
                                    .onKeyEvent { event ->
                                        val offset = when (event.key) {
                                            Key.DirectionUp -> -1
                                            Key.DirectionDown -> 1
                                            else -> return@onKeyEvent false
                                        }
                                        // Move once per key press; repeats of a held key are swallowed.
                                        when (event.type) {
                                            KeyEventType.KeyDown -> when {
                                                // A repeated KeyDown of the held key is consumed
                                                // without moving.
                                                heldKey.value == event.key -> true
                                                step(offset) -> {
                                                    heldKey.value = event.key
                                                    true
                                                }
                                                else -> false
                                            }
                                            // A KeyUp is consumed only for the key that started
                                            // the move.
                                            KeyEventType.KeyUp -> if (heldKey.value == event.key) {
                                                heldKey.value = null
                                                true
                                            } else {
                                                false
                                            }
                                            else -> false
                                        }
                                    }
                                    .focusable()
                                    .onGloballyPositioned { handleCoordinates.value = it }
                                    .pointerInput(itemKey, reorderEnabled) {
                                        // Distance from the touch point to the handle's vertical
                                        // centre, so pointerY tracks that centre rather than the
                                        // finger. A 56 px handle touched at y 10 gives 18, and a
                                        // finger at list y 300 then gives a pointerY of 318.
                                        var grabOffset = 0f
                                        detectDragGestures(
                                            onDragStart = { offset ->
                                                val handleHeight = handleCoordinates.value?.size?.height ?: 0
                                                grabOffset = handleHeight / 2f - offset.y
                                                startDrag()
                                            },
                                            onDragEnd = { stopDrag(cancelled = false) },
                                            onDragCancel = { stopDrag(cancelled = true) },
                                            onDrag = { change, _ ->
                                                if (dragged.value == itemKey) {
                                                    // Events are consumed only by the row that owns the
                                                    // drag.
                                                    change.consume()
                                                    handleCoordinates.value?.let { leaf ->
                                                        listCoordinates.value?.localPositionOf(leaf, change.position)?.let {
                                                            pointerY.floatValue = it.y + grabOffset
                                                        }
                                                    }
                                                    reorderAtPointer()
                                                }
                                            },
                                        )
                                    }
                            } else {
                                Modifier
                            },
                        )
                    Box(modifier = handleModifier, contentAlignment = Alignment.Center) { handleIcon() }
                }
            }

            val isDragging = dragged.value == key(item)
            Row(
                verticalAlignment = handleAlignment,
                modifier = Modifier
                    .animateItem()
                    .zIndex(if (isDragging) 1f else 0f)
                    .graphicsLayer {
                        // The dragged row follows the pointer: it is shifted by the gap between the
                        // drag centre and its own midpoint (centre 300, offset 200, size 80 gives
                        // 60) and drawn slightly translucent. A row scrolled out of view gets no
                        // shift.
                        if (isDragging) {
                            val itemInfo = listState.layoutInfo.visibleItemsInfo.find { it.key == key(item) }
                            translationY = if (itemInfo != null) pointerY.floatValue - (itemInfo.offset + itemInfo.size / 2f) else 0f
                            alpha = 0.92f
                        }
                    }
                    .then(
                        if (dragRowOnLongPress && onReorder != null && itemHasEnabledHandle) {
                            // A long press anywhere on the row starts the same drag as the handle,
                            // from the row's centre; only the row being dragged follows the
                            // pointer, by the vertical drag delta.
                            Modifier.pointerInput(key(item), reorderEnabled) {
                                // This path never converts positions; pointerY starts at the row
                                // centre set by startDrag and moves by each vertical delta.
                                detectDragGesturesAfterLongPress(
                                    onDragStart = { startDrag() },
                                    onDragEnd = { stopDrag(cancelled = false) },
                                    onDragCancel = { stopDrag(cancelled = true) },
                                    onDrag = { change, amount ->
                                        if (dragged.value == key(item)) {
                                            change.consume()
                                            pointerY.floatValue += amount.y
                                            reorderAtPointer()
                                        }
                                    },
                                )
                            }
                        } else {
                            Modifier
                        },
                    ),
            ) {
                // The handle sits before or after the content, and the content takes the remaining
                // width.
                if (handleAtStart) {
                    handle()
                    Box(Modifier.weight(1f)) { this@Row.content(item, isDragging) }
                } else {
                    Box(Modifier.weight(1f)) { this@Row.content(item, isDragging) }
                    handle()
                }
            }
        }
    }
}

/**
 * Requests the current first visible index and offset, clamped to count minus 1, so the view stays
 * where it is instead of following a moved key. For example, count 5 with first index 7 gives 4;
 * an empty list is left alone.
 */
private fun LazyListState.keepViewport(count: Int) {
    if (count > 0) requestScrollToItem(minOf(firstVisibleItemIndex, count - 1), firstVisibleItemScrollOffset)
}

/**
 * Moves the dragged entry into the index of a visible, reorderable row whose span contains
 * pointerY. For example, a dragged row at offset 200 and size 80 has its centre at 240; a pointerY
 * of 290 lies inside row 3 at 280..360 and is below that centre, so the entry moves from 2 to 3.
 */
private fun <T> LazyListState.reorderAtPointer(
    dragged: MutableState<String?>,
    ordered: MutableState<List<T>>,
    key: (T) -> String,
    currentCanReorder: State<(T) -> Boolean>,
    pointerY: MutableFloatState,
) {
    val draggedKey = dragged.value ?: return
    val target = layoutInfo.visibleItemsInfo.find { itemInfo ->
        itemInfo.key != draggedKey &&
            ordered.value.any { entry ->
                key(entry) == itemInfo.key && currentCanReorder.value(entry)
            } &&
            pointerY.floatValue >= itemInfo.offset &&
            pointerY.floatValue <= itemInfo.offset + itemInfo.size
    } ?: return
    val draggedIndex = ordered.value.indexOfFirst { key(it) == draggedKey }
    val targetIndex = ordered.value.indexOfFirst { key(it) == target.key }
    val draggedInfo = layoutInfo.visibleItemsInfo.find { it.key == draggedKey } ?: return
    val movingDown = pointerY.floatValue > draggedInfo.offset + draggedInfo.size / 2f
    // Layout indices must match the indices in ordered, so stale layoutInfo from before the last
    // move is ignored. The pointer must also be past the dragged row's centre toward the target,
    // so a row does not flip straight back.
    val validTarget = draggedInfo.index == draggedIndex && target.index == targetIndex &&
        ((targetIndex > draggedIndex && movingDown) || (targetIndex < draggedIndex && !movingDown))
    if (!validTarget) return
    keepViewport(ordered.value.size)
    // A single remove and insert shifts the rows in between by one.
    ordered.value = ordered.value.toMutableList().also { moved ->
        val move = moved.removeAt(draggedIndex)
        moved.add(targetIndex, move)
    }
}
