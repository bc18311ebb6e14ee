/*
 * Builds the drag handles for a preview of an AdjustablePipGrid and applies their drags back to
 * the grid. resizeTargets maps grid points into viewport pixels and pairs each hit rectangle with
 * a callback that turns a pixel delta into a change of item fraction and pan, canvas height scale,
 * column weights, row weights or in-row splits. The column, row and split callbacks all share
 * adjustWeights. CompositionResizeHandle turns arrow keys and pointer drags along the handle's
 * axis into such deltas and calls onFinish when a drag ends.
 */
package app.obvoto.shared.editor

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * In overlay mode this yields only the four edges of the selected item, or an empty list if
 * nothing is selected. Otherwise it yields the canvas top and bottom, the column boundaries, the
 * boundaries between rows and the splits inside each row.
 */
internal fun AdjustablePipGrid.resizeTargets(
    viewport: CompositionPreviewViewport,
    selectedId: Long?,
    thickness: Int,
): List<CompositionResizeTarget> {
    val targets = mutableListOf<CompositionResizeTarget>()
    val (width, height) = outputSize()
    val renderScale = viewport.scale

    // Centres a hit box on a grid point scaled into the viewport. A vertical handle spans the edge
    // horizontally and is thickness tall. For example, x=100, scale 0.5, vertical=false and
    // thickness 24 give hitWidth 24 and left 50-12=38.
    fun add(
        x: Int,
        y: Int,
        vertical: Boolean,
        label: String,
        span: Int,
        resize: (Float) -> Unit,
    ) {
        val hitWidth = if (vertical) (span * renderScale).roundToInt().coerceAtLeast(1) else thickness
        val hitHeight =
            if (vertical) thickness else (span * renderScale).roundToInt().coerceAtLeast(1)
        // Clamping keeps the box inside the viewport. When the box is wider than the viewport, the
        // upper bound drops to 0.
        val left =
            ((x * renderScale).roundToInt() - hitWidth / 2)
                .coerceIn(0, (viewport.width - hitWidth).coerceAtLeast(0))
        val top =
            ((y * renderScale).roundToInt() - hitHeight / 2)
                .coerceIn(0, (viewport.height - hitHeight).coerceAtLeast(0))
        targets +=
            CompositionResizeTarget(
                label = label,
                bounds = PipRect(left, top, hitWidth, hitHeight),
                vertical = vertical,
                resize = resize,
            )
    }

    if (overlayMode) {
        items.firstOrNull { it.id == selectedId }?.let { item ->
            slots(width, height)[item.id]?.let { slot ->
                add(slot.x, slot.y + slot.height / 2, false, "Resize overlay left", slot.height) {
                    resizeOverlay(width, height, item, renderScale, it, horizontal = true, leading = true)
                }
                add(slot.x + slot.width, slot.y + slot.height / 2, false, "Resize overlay right", slot.height) {
                    resizeOverlay(width, height, item, renderScale, it, horizontal = true, leading = false)
                }
                add(slot.x + slot.width / 2, slot.y, true, "Resize overlay top", slot.width) {
                    resizeOverlay(width, height, item, renderScale, it, horizontal = false, leading = true)
                }
                add(
                    slot.x + slot.width / 2,
                    slot.y + slot.height,
                    true,
                    "Resize overlay bottom",
                    slot.width,
                ) {
                    resizeOverlay(width, height, item, renderScale, it, horizontal = false, leading = false)
                }
            }
        }
        return targets
    }

    // The delta is negated so that dragging the top edge upward, a negative y, makes the canvas
    // taller.
    add(width / 2, 0, true, "Resize canvas from top", width) {
        changeCanvasHeight(renderScale, -it)
    }
    add(width / 2, height, true, "Resize canvas from bottom", width) {
        changeCanvasHeight(renderScale, it)
    }
    val occupied = cells(width, height)
    // Keys -1 and -2 are kept only when cells contains them. 0 stands for the row column and is
    // kept when rows exist.
    val layout = listOf(-1, 0, -2).filter { index ->
        if (index == 0) rows.isNotEmpty() else occupied.containsKey(index)
    }
    layout.zipWithNext().forEach { (left, right) ->
        val boundary =
            if (left == 0) {
                // When the left side is the row column, the boundary comes from the last row's
                // cell if tallCenters is set, else from the first row's cell.
                occupied.getValue((if (tallCenters) rows.keys.last() else rows.keys.first()))
            } else {
                occupied.getValue(left)
            }
        // Pairs map to column slots: (-1,0) gives 0 and 1, (0,-2) gives 1 and 2, and (-1,-2) gives
        // 0 and 2.
        val leftColumn = if (left == -1) 0 else 1
        val rightColumn = if (right == 0) 1 else 2
        add(
            boundary.x + boundary.width,
            height / 2,
            false,
            "Resize columns",
            height,
        ) { delta ->
            val resized = mutableListOf(columns[leftColumn], columns[rightColumn])
            // With three columns the remaining slot (3-0-1=2) is added, so adjustWeights computes
            // its total and minimum over all columns, while only the pair is written back.
            if (layout.size == 3) resized += columns[3 - leftColumn - rightColumn]
            // Dividing by the scaled width turns the pixel delta into a share of the canvas width.
            adjustWeights(resized, 0, delta / (width * renderScale))
            columns[leftColumn] = resized[0]
            columns[rightColumn] = resized[1]
        }
    }

    val rowIds = rows.keys.toList()
    // There is one handle between each adjacent pair of rows, so the last row adds none.
    rowIds.dropLast(1).forEachIndexed { index, row ->
        val rect = occupied.getValue(row)
        // With tallCenters the rows sit side by side, so the handle is on the row's right edge and
        // dragged horizontally. Otherwise it is on the bottom edge and dragged vertically.
        add(
            rect.x + if (tallCenters) rect.width else rect.width / 2,
            if (tallCenters) height / 2 else rect.y + rect.height,
            !tallCenters,
            "Resize center slots",
            if (tallCenters) height else rect.width,
        ) { delta ->
            resizeRowGroup(rowIds, index, width, height, renderScale, delta)
        }
    }
    // A handle goes after every split except the last, placed at the running share of the row
    // width. For example, splits [1,1,2] give handles at 0.25 and 0.5. The captured rect later
    // sets the drag scale.
    rowIds.forEach { row ->
        val rect = occupied.getValue(row)
        val rowSplits = splits[row].orEmpty()
        val total = rowSplits.sum()
        var running = 0f
        (0 until rowSplits.lastIndex).forEach { index ->
            running += rowSplits[index] / total
            add(
                rect.x + (rect.width * running).roundToInt(),
                rect.y + rect.height / 2,
                false,
                "Resize row ${row + 1} items",
                rect.height,
            ) { delta ->
                resizeRowSplit(row, index, rect, renderScale, delta)
            }
        }
    }
    return targets
}

private fun AdjustablePipGrid.resizeOverlay(
    width: Int,
    height: Int,
    item: GridMedia,
    scale: Float,
    delta: Float,
    horizontal: Boolean,
    leading: Boolean,
) {
    // Growth is relative to the slot's on-screen extent: fraction becomes
    // previous*(1+signedDelta/(extent*scale)). For example, extent 200, scale 1 and 50 px on the
    // right edge multiply it by 1.25. The result is clamped to [0.25, 8].
    val rect = slots(width, height)[item.id] ?: return
    val previous = item.fraction
    val extent = if (horizontal) rect.width else rect.height
    val signedDelta = if (leading) -delta else delta
    item.fraction = ((signedDelta / (extent * scale).coerceAtLeast(1f) + 1f) * previous)
        .coerceIn(0.25f, 8f)
    // This is measured after clamping, so the pan shift matches the growth that actually happened.
    val widthDelta = item.fraction / previous - 1f
    val direction = if (leading) -1f else 1f
    if (horizontal) {
        // Pan shifts toward the dragged edge by the slot's growth over twice the output size,
        // clamped to [-1, 1].
        item.panX = (item.panX + rect.width * direction * widthDelta / (width * 2))
            .coerceIn(-1f, 1f)
    } else {
        item.panY = (item.panY + rect.height * direction * widthDelta / (height * 2))
            .coerceIn(-1f, 1f)
    }
}

private fun AdjustablePipGrid.changeCanvasHeight(
    scale: Float,
    delta: Float,
) {
    // This recovers the height at scale 1. For example, an output height of 1920 at scale 1.5
    // gives 1280, so a 128 px drag at viewport scale 0.5 adds 128/640=0.2.
    val standardHeight = outputSize().second / canvasHeightScale
    canvasHeightScale =
        (
            canvasHeightScale +
                delta / (standardHeight * scale)
        ).coerceIn(0.5f, 3f)
}

private fun AdjustablePipGrid.resizeRowGroup(
    rowIds: List<Int>,
    index: Int,
    width: Int,
    height: Int,
    scale: Float,
    delta: Float,
) {
    // With tallCenters the rows are laid out across the width, so the delta is normalised by width
    // instead of height.
    val values = rowIds.map { rows.getValue(it) }.toMutableList()
    adjustWeights(
        values,
        index,
        delta / ((if (tallCenters) width else height) * scale),
    )
    rowIds.forEachIndexed { groupIndex, row -> rows[row] = values[groupIndex] }
}

private fun AdjustablePipGrid.resizeRowSplit(
    row: Int,
    leadingIndex: Int,
    rect: PipRect,
    scale: Float,
    delta: Float,
) {
    // A modified copy replaces the stored list.
    splits[row] = splits.getValue(row).toMutableList().also {
        adjustWeights(it, leadingIndex, delta / (rect.width * scale))
    }
}

// Moves weight between two neighbouring entries, keeping each above a minimum share.
private fun adjustWeights(
    values: MutableList<Float>,
    leadingIndex: Int,
    normalizedDelta: Float,
) {
    // The minimum is the smaller of 8% of the total and 45% of the pair. It is never above half
    // the pair, so the clamp range stays valid. For example, [1,1,2] gives min(0.32, 0.9)=0.32, so
    // each of the pair keeps at least 0.32.
    val total = values.sum()
    val minimum = minOf(total * 0.08f, (values[leadingIndex] + values[leadingIndex + 1]) * 0.45f)
    val delta =
        (normalizedDelta * total).coerceIn(minimum - values[leadingIndex], values[leadingIndex + 1] - minimum)
    values[leadingIndex] += delta
    values[leadingIndex + 1] -= delta
}

@Composable
internal fun CompositionResizeHandle(
    target: CompositionResizeTarget,
    enabled: Boolean,
    onResize: (Float) -> Unit,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The pointer coroutine restarts only when vertical or enabled changes, so these keep it
    // calling the latest callbacks.
    val currentOnResize by rememberUpdatedState(onResize)
    val currentOnFinish by rememberUpdatedState(onFinish)
    val keyboardStep = with(LocalDensity.current) { 16.dp.toPx() }
    Box(
        modifier =
            modifier
                .semantics {
                    contentDescription = target.label
                }.onKeyEvent { event ->
                    if (!enabled || event.type != KeyEventType.KeyDown) return@onKeyEvent false
                    val key = event.key
                    val delta =
                        when (key) {
                            // Only arrows along the handle's axis move it, by 16dp. Other keys
                            // return false so the event goes on to other handlers, and key presses
                            // never call onFinish.
                            if (target.vertical) Key.DirectionUp else Key.DirectionLeft -> -keyboardStep
                            if (target.vertical) Key.DirectionDown else Key.DirectionRight -> keyboardStep
                            else -> return@onKeyEvent false
                        }
                    currentOnResize(delta)
                    true
                }.focusable(enabled = enabled)
                .pointerInput(target.vertical, enabled) {
                    if (!enabled) return@pointerInput
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // Consuming the down press keeps other gesture handlers from starting on
                        // it.
                        down.consume()
                        try {
                            while (true) {
                                val event = awaitPointerEvent()
                                val change =
                                    event.changes.firstOrNull { it.id == down.id } ?: break
                                if (change.isConsumed) break
                                val movement = change.positionChange()
                                val delta = if (target.vertical) movement.y else movement.x
                                if (delta != 0f) currentOnResize(delta)
                                change.consume()
                                if (!change.pressed) break
                            }
                        } finally {
                            // The finally block runs on break and on coroutine cancellation, so
                            // every started drag reports its finish.
                            currentOnFinish()
                        }
                    }
                },
    )
}
