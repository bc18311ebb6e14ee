/*
 * Draws a small rounded grip and turns pointer drags, arrow keys and accessibility actions into
 * resize calls. ViewerResizeHandle only draws it. ViewerSplitDivider and
 * ViewerThumbnailResizeHandle each give it a modifier built from viewerResizeInput plus their own
 * semantics. The divider passes pixel deltas through ViewerSplitGeometry and reports a fraction.
 * The thumbnail handle reports the pixel deltas unchanged.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
fun ViewerResizeHandle(
    stacked: Boolean,
    background: Color,
    foreground: Color,
    modifier: Modifier = Modifier,
    glyphSize: TextUnit = 26.sp,
) {
    // Stacked gives a 64 by 28 dp pill, otherwise 28 by 64 dp. The background alpha is replaced
    // with 0.65 whatever the caller's colour had.
    Box(
        modifier = modifier
            .size(width = if (stacked) 64.dp else 28.dp, height = if (stacked) 28.dp else 64.dp)
            .background(background.copy(alpha = 0.65f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (stacked) "⋯" else "⋮",
            color = foreground,
            fontSize = glyphSize,
        )
    }
}

@Composable
fun ViewerSplitDivider(
    stacked: Boolean,
    firstFraction: Float,
    extent: () -> Int,
    onResize: (Float) -> Unit,
    onControls: () -> Unit,
    background: Color,
    foreground: Color,
    description: String = "Split controls; drag to resize",
    glyphSize: TextUnit = 26.sp,
) {
    // These values are read through state because resizeDelta is captured by a drag handler that
    // restarts only when stacked changes. Without this, a drag would keep using stale values.
    val currentFraction by rememberUpdatedState(firstFraction)
    val currentExtent by rememberUpdatedState(extent)
    val currentResize by rememberUpdatedState(onResize)
    // Reports the result of ViewerSplitGeometry.resize, not the raw delta, using the fraction and
    // extent current at each event.
    val resizeDelta = { delta: Float ->
        currentResize(ViewerSplitGeometry.resize(currentFraction, delta, currentExtent()))
    }
    ViewerResizeHandle(
        stacked = stacked,
        background = background,
        foreground = foreground,
        modifier = Modifier
            .viewerResizeInput(stacked, resizeDelta)
            .clickable(role = Role.Button, onClick = onControls)
            .semantics(mergeDescendants = false) {
                contentDescription = description
                // For example, a fraction of 0.437 while stacked is announced as "44 percent,
                // stacked".
                stateDescription =
                    "${(firstFraction * 100f).roundToInt()} percent, ${if (stacked) "stacked" else "side by side"}"
                customActions = listOf(
                    CustomAccessibilityAction("Increase first pane") {
                        // Steps five points, so 0.50 becomes 0.55, and passes the result through
                        // boundedFraction before reporting. Returning true marks the action
                        // handled.
                        currentResize(ViewerSplitGeometry.boundedFraction(currentFraction + 0.05f))
                        true
                    },
                    CustomAccessibilityAction("Decrease first pane") {
                        currentResize(ViewerSplitGeometry.boundedFraction(currentFraction - 0.05f))
                        true
                    },
                )
            },
        glyphSize = glyphSize,
    )
}

@Composable
fun ViewerThumbnailResizeHandle(
    background: Color,
    foreground: Color,
    onResizeDelta: (Float) -> Unit,
) {
    // One accessibility step is 16 dp in pixels, the same size as the arrow-key step in
    // viewerResizeInput.
    val step = with(LocalDensity.current) { 16.dp.toPx() }
    // focusable follows viewerResizeInput, so the key handler sits above the focus target and
    // receives arrow keys while the handle is focused. The divider gets focus from clickable
    // instead.
    ViewerResizeHandle(
        stacked = false,
        background = background,
        foreground = foreground,
        modifier = Modifier
            .viewerResizeInput(stacked = false, onResizeDelta = onResizeDelta)
            .focusable()
            .semantics(mergeDescendants = false) {
                contentDescription = "Drag to resize thumbnails"
                // Widening sends a negative step, the same sign the left arrow key produces.
                customActions = listOf(
                    CustomAccessibilityAction("Widen thumbnails") { onResizeDelta(-step); true },
                    CustomAccessibilityAction("Narrow thumbnails") { onResizeDelta(step); true },
                )
            },
        glyphSize = 28.sp,
    )
}

/** Reports drags and arrow-key presses along the handle's axis as pixel deltas. */
@Composable
private fun Modifier.viewerResizeInput(
    stacked: Boolean,
    onResizeDelta: (Float) -> Unit,
): Modifier {
    // pointerInput is keyed only on stacked, so the callback is read through state to reach the
    // newest one mid-drag.
    val currentResize by rememberUpdatedState(onResizeDelta)
    val step = with(LocalDensity.current) { 16.dp.toPx() }
    return pointerInput(stacked) {
        detectDragGestures { change, drag ->
            change.consume()
            // Only the axis component counts: y when stacked, x otherwise. Consuming the change
            // keeps other pointer handlers from acting on it.
            currentResize(if (stacked) drag.y else drag.x)
        }
    }.onKeyEvent { event ->
        val delta = when {
            // Only key-down produces a step, so each press moves the handle once.
            event.type != KeyEventType.KeyDown -> null
            event.key == if (stacked) Key.DirectionUp else Key.DirectionLeft -> -step
            event.key == if (stacked) Key.DirectionDown else Key.DirectionRight -> step
            else -> null
        }
        // Returns true only for the two handled arrows, so other keys keep propagating.
        if (delta == null) false else { currentResize(delta); true }
    }
}
