/*
 * Draws one round floating button per visible item over the whole screen, laid out in a grid that
 * starts near the bottom-end corner. Each button can be dragged, tapped to open its item, or
 * long-pressed to show a small hide button above it. The dock state object decides which ids are
 * hidden and which single id shows its hide button. It also resolves each button's position and
 * receives drags and hides. All offsets are top-left pixel positions inside the area left after
 * insets and the side margin.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package app.obvoto.shared.controls

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import androidx.compose.ui.geometry.Size
import androidx.compose.foundation.ExperimentalFoundationApi

@Composable
fun FloatingProgressDock(
    items: List<FloatingProgressItem>,
    state: FloatingProgressDockState,
    defaultEnd: Dp = 0.dp,
    defaultBottom: Dp = 96.dp,
    applyWindowInsets: Boolean = true,
) {
    // Grid slots are assigned only over visible items, so hiding one shifts the default slot of
    // every item after it.
    val visibleItems = items.filterNot { state.isHidden(it.id) }
    // When every item is hidden, nothing is composed, not even the full-size container.
    if (visibleItems.isEmpty()) return

    val progressSize = 48.dp
    val closeSize = 36.dp
    val slotSize = 56.dp
    // Extra room above each progress button for its hide button.
    val hideHitWidth = 32.dp
    // The hit box is 48 + 32 = 80dp tall, leaving room above the progress button for the 36dp hide
    // button.
    val progressHitHeight = progressSize + hideHitWidth
    val sideMargin = 8.dp
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .then(if (applyWindowInsets) Modifier.windowInsetsPadding(WindowInsets.safeDrawing) else Modifier)
            .padding(sideMargin),
    ) {
        val density = LocalDensity.current
        val maxContainerWidth = maxWidth
        val maxContainerHeight = maxHeight
        // These are the largest top-left offsets that keep a button inside the container; for
        // example, a 360dp-wide container gives x = 312dp in pixels. The y bound also reserves the
        // hide button's room.
        val progressCenterBounds = with(density) {
            Offset(
                x = (maxContainerWidth - progressSize).coerceAtLeast(0.dp).toPx(),
                y = (maxContainerHeight - progressSize - hideHitWidth).coerceAtLeast(0.dp).toPx(),
            )
        }
        // The column count is the width left after defaultEnd divided by the 56dp slot, clamped to
        // 1..3. For example, 360dp with defaultEnd 0 gives 6.4, which becomes 6 and then 3; a
        // 100dp width gives 1.
        val progressColumns = ((maxContainerWidth - defaultEnd) / slotSize).toInt().coerceIn(1, 3)

        visibleItems.forEachIndexed { position, item ->
            key(item.id) {
                // Slots fill row by row; position 4 with 3 columns lands in column 1, row 1.
                val column = position % progressColumns
                val row = position / progressColumns
                // The default is measured back from the bottom-end corner. Column 1, row 1 with
                // the defaults is 56dp from the end and 96 + 56 = 152dp from the bottom. The
                // results are clamped at 0, so slots that don't fit pile up at the start or top
                // edge.
                val defaultOffset = with(density) {
                    val end = defaultEnd + (slotSize * column)
                    val bottom = defaultBottom + (slotSize * row)
                    Offset(
                        x = (progressCenterBounds.x - end.toPx()).coerceAtLeast(0f),
                        y = (progressCenterBounds.y - bottom.toPx()).coerceAtLeast(0f),
                    )
                }
                // The drag handler is keyed only on the id and the state, so it reads these
                // holders to see the current bounds and default after a resize without restarting
                // the gesture.
                val progressCenterBoundsState = rememberUpdatedState(progressCenterBounds)
                val defaultOffsetState = rememberUpdatedState(defaultOffset)
                val primary = MaterialTheme.colorScheme.primary
                val openLabel = "Show ${item.operation} progress"
                val hideLabel = "Hide ${item.operation} progress button"
                Box(
                    modifier = Modifier
                        .offset {
                            // The position is resolved in the placement lambda, with the maximum
                            // offsets passed as a Size and the grid slot as the fallback.
                            val offset = state.position(
                                item.id,
                                Size(progressCenterBounds.x, progressCenterBounds.y),
                                defaultOffset,
                            )
                            // Pixel offsets are rounded to whole pixels for placement.
                            IntOffset(offset.x.roundToInt(), offset.y.roundToInt())
                        }
                        .size(width = progressSize, height = progressHitHeight),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The button is bottom-aligned in the taller box, which keeps the top 32dp
                    // free for the hide button.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .size(progressSize)
                            .pointerInput(item.id, state) {
                                // Starting a drag clears any shown hide button, and each change is
                                // consumed so the drag isn't also handled as a click.
                                detectDragGestures(
                                    onDragStart = { state.dismissingId = null },
                                ) { change, dragAmount ->
                                    change.consume()
                                    // The same bounds and default used for placement are passed
                                    // along so the state can place the moved button consistently.
                                    state.move(
                                        item.id,
                                        dragAmount,
                                        progressCenterBoundsState.value.let { Size(it.x, it.y) },
                                        defaultOffsetState.value,
                                    )
                                }
                            }
                            .combinedClickable(
                                role = Role.Button,
                                onClickLabel = openLabel,
                                onLongClick = { state.dismissingId = item.id },
                                onLongClickLabel = "Show hide button",
                            ) {
                                // A tap first hides any shown hide button, then opens the item.
                                state.dismissingId = null
                                item.onOpen()
                            }
                            .semantics(mergeDescendants = false) {
                                contentDescription = openLabel
                                // The state description is set only when the item has a
                                // description.
                                item.description?.let { stateDescription = it }
                            },
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surface,
                        border = BorderStroke(width = 1.dp, color = primary),
                        shadowElevation = 4.dp,
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                painter = item.icon(),
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = primary,
                            )
                        }
                    }
                    // Because dismissingId holds a single id, at most one hide button is shown at
                    // a time.
                    if (state.dismissingId == item.id) {
                        // The 36dp hide button sits at the top end of the 48dp-wide box and partly
                        // overlaps the progress button below it.
                        Surface(
                            onClick = { state.hide(item.id) },
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(closeSize)
                                .semantics(mergeDescendants = false) { contentDescription = hideLabel },
                            shape = CircleShape,
                            color = MaterialTheme.colorScheme.surface,
                            border = BorderStroke(width = 1.dp, color = primary),
                            shadowElevation = 4.dp,
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text(text = "×", color = primary)
                            }
                        }
                    }
                }
            }
        }
    }
}
