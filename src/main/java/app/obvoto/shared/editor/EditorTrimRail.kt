/*
 * Draws a filmstrip rail with trim selections and a playhead, and turns pointer gestures into trim
 * or seek callbacks. EditorTrimRail maps one start/end pair onto EditorSelectionRail. In the
 * default mode, dragging near a handle only updates a local draft that the Canvas draws, and
 * onTrim receives it on release; a tap away from handles seeks. When live controls are given,
 * trackLiveFilmstrip takes over each gesture and reports start, move and end calls as they happen.
 */
package app.obvoto.shared.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/** Seek rail with a trim selection drawn directly on the timeline. */
@Composable
fun EditorTrimRail(
    start: Float,
    end: Float,
    minimumLength: Float,
    position: Float,
    onTrim: (isStart: Boolean, value: Float) -> Unit,
    onSeek: (Float) -> Unit,
    modifier: Modifier = Modifier,
    thumbnails: List<ImageBitmap> = emptyList(),
) {
    // Index 0 is the start and index 1 the end, so index == 0 maps back to isStart. Seeks are
    // clamped into the kept range: with start 0.2 and end 0.8, a tap at 0.95 seeks to 0.8.
    val boundaries = listOf(start, end)
    EditorSelectionRail(
        boundaries = boundaries,
        position = position,
        label = "Trim range",
        handleBounds = { filmstripHandleBounds(boundaries, it, minimumLength) },
        onTrim = { index, fraction -> onTrim(index == 0, fraction) },
        onSeek = { onSeek(it.coerceIn(start, end)) },
        modifier = modifier,
        thumbnails = thumbnails,
    )
}

/**
 * Filmstrip rail whose boundaries come in pairs, each pair drawn as one selection.
 * With [liveControls] set, handle and seek gestures are reported live instead of on release.
 */
@Composable
fun EditorSelectionRail(
    boundaries: List<Float>,
    position: Float,
    label: String,
    handleBounds: (Int) -> ClosedFloatingPointRange<Float>?,
    onTrim: (Int, Float) -> Unit,
    onSeek: (Float) -> Unit,
    modifier: Modifier = Modifier,
    thumbnails: List<ImageBitmap> = emptyList(),
    liveControls: FilmstripLiveControls? = null,
    playheadColor: Color = Color.Unspecified,
    enabled: Boolean = true,
) {
    // The pointerInput block restarts only when its keys change, so these wrappers let a running
    // gesture read the latest callbacks, boundaries and position.
    val trim by rememberUpdatedState(onTrim)
    val seek by rememberUpdatedState(onSeek)
    val limits by rememberUpdatedState(handleBounds)
    val currentBoundaries by rememberUpdatedState(boundaries)
    val currentPosition by rememberUpdatedState(position)
    val live by rememberUpdatedState(liveControls)
    // Handle index and fraction being dragged, committed on release.
    var draft by remember { mutableStateOf<Pair<Int, Float>?>(null) }
    // Color.Unspecified means the theme's inversePrimary is used.
    val playhead = if (playheadColor == Color.Unspecified) {
        MaterialTheme.colorScheme.inversePrimary
    } else {
        playheadColor
    }
    // The gesture loop restarts only when the boundary count, live mode or enabled changes. Other
    // inputs reach it through the updated-state values above.
    Canvas(
        modifier = modifier
            .background(if (liveControls == null) Color(0xff28323f) else Color.Black)
            .semantics { contentDescription = label }
            .pointerInput(boundaries.size, liveControls != null, enabled) {
                // While disabled, no gesture is awaited until a change of enabled restarts the
                // block.
                if (!enabled) return@pointerInput
                awaitEachGesture {
                    try {
                        val down = awaitFirstDown()
                        // The axis is rebuilt from the current width on each press, with the same
                        // 14 dp handle width the drawing uses.
                        val axis = FilmstripAxis(size.width.toFloat(), 14.dp.roundToPx().toFloat())
                        // A rail no wider than one handle leaves no room to map positions, so the
                        // press is ignored.
                        if (axis.width <= axis.handleWidth) return@awaitEachGesture
                        // Boundaries are read once at press, so the whole drag is measured against
                        // one layout even if the caller updates them mid-drag.
                        val boundsAtDown = currentBoundaries
                        val liveAtDown = live
                        if (liveAtDown != null) {
                            trackLiveFilmstrip(down, axis, boundsAtDown, currentPosition, liveAtDown, seek)
                            return@awaitEachGesture
                        }
                        // A null result means no handle center lies within 16 dp of the press, so
                        // the gesture can only become a seek.
                        val handleIndex = nearestFilmstripHandle(
                            down.position.x,
                            boundsAtDown.map { axis.center(it) },
                            16.dp.toPx(),
                        )
                        // Mouse drags start after 2 dp instead of the platform touch slop.
                        val touchSlop = if (down.type == PointerType.Mouse) 2.dp.toPx() else viewConfiguration.touchSlop
                        var dragged = false
                        var handle = handleIndex
                        while (true) {
                            val event = awaitPointerEvent()
                            // The gesture ends without a callback if the tracked pointer
                            // disappears, another handler consumed it, or a second pointer
                            // presses.
                            val pointer = event.changes.firstOrNull { it.id == down.id } ?: break
                            if (pointer.isConsumed) break
                            if (event.changes.any { it.id != down.id && it.pressed }) break
                            if (!pointer.pressed) {
                                // On release a pending draft is committed; otherwise a tap that
                                // never moved and hit no handle seeks to the release point. A
                                // handle press that never moved does nothing.
                                val accepted = draft
                                if (accepted != null) {
                                    pointer.consume()
                                    trim(accepted.first, accepted.second)
                                } else if (!dragged && handleIndex == null) {
                                    pointer.consume()
                                    seek(axis.fractionAt(pointer.position.x))
                                }
                                break
                            }
                            val delta = pointer.position - down.position
                            // Mostly vertical movement past the slop, before any drag, ends the
                            // gesture without consuming, leaving the pointer to other handlers.
                            if (!dragged && abs(delta.y) > touchSlop && abs(delta.y) > abs(delta.x)) break
                            if (dragged || abs(delta.x) > touchSlop) {
                                // Two handles on the same spot: dragging right picks the later one.
                                if (!dragged && handleIndex != null) {
                                    // Example: with boundaries [0.3, 0.3], the press picks index
                                    // 0, and a rightward drag switches to index 1, so the start
                                    // stays at 0.3.
                                    if (delta.x > 0f &&
                                        boundsAtDown.getOrNull(handleIndex + 1) == boundsAtDown[handleIndex]
                                    ) {
                                        handle = handleIndex + 1
                                    }
                                }
                                dragged = true
                                handle?.let { index ->
                                    pointer.consume()
                                    // If handleBounds returns null for this index, the pointer is
                                    // still consumed but no draft is set, so the handle stays put
                                    // and release commits nothing.
                                    val range = limits(index)
                                    if (range != null) {
                                        // Example: with a range of 0.1..0.7 and the finger at 0.9,
                                        // the draft becomes 0.7.
                                        draft = index to axis.fractionAt(pointer.position.x)
                                            .coerceIn(range.start, range.endInclusive)
                                    }
                                }
                            }
                        }
                    } finally {
                        // Clearing on every exit, including cancellation, makes the Canvas fall
                        // back to the caller's boundaries.
                        draft = null
                    }
                }
            },
    ) {
        drawFilmstripThumbnails(thumbnails)
        val axis = FilmstripAxis(size.width, 14.dp.roundToPx().toFloat())
        // During a drag, the dragged boundary is drawn at the draft, and the playhead follows the
        // draft instead of position.
        val selection = draft
        fun location(index: Int): Float =
            axis.left(selection?.takeIf { it.first == index }?.second ?: boundaries[index])
        // Boundaries pair as (0,1), (2,3) and so on; an odd last boundary is dropped by the
        // integer division.
        val selections = List(boundaries.size / 2) {
            FilmstripSelection(location(it * 2), location(it * 2 + 1))
        }
        // In live mode the shade alpha is 0, so only the default mode dims the area outside
        // selections.
        drawFilmstripSelection(
            selections,
            selection?.second ?: position,
            axis.handleWidth,
            2.dp.roundToPx().toFloat(),
            2.dp.roundToPx().toFloat(),
            Color.White,
            Color.Black.copy(alpha = if (liveControls == null) 0.5f else 0f),
            playhead,
        )
    }
}

/** Follows one pointer and reports handle moves or seeks to [controls] as they happen. */
private suspend fun AwaitPointerEventScope.trackLiveFilmstrip(
    down: PointerInputChange,
    axis: FilmstripAxis,
    boundaries: List<Float>,
    position: Float,
    controls: FilmstripLiveControls,
    seek: (Float) -> Unit,
) {
    // A press on the playhead marker always seeks, even near a handle.
    val markerHit = abs(down.position.x - axis.center(position)) <= 20.dp.roundToPx() &&
        down.position.y <= 24.dp.roundToPx()
    // More than two boundaries switches to cutout mode, which widens the hit radius and changes
    // the limits passed below.
    val cutout = boundaries.size > 2
    val hitRadius = if (cutout) axis.handleWidth + 8.dp.roundToPx() else axis.handleWidth / 2
    val handle = if (markerHit) {
        null
    } else {
        nearestFilmstripHandle(down.position.x, boundaries.map { axis.center(it) }, hitRadius)
    }
    // Pixel amounts become fractions by dividing by axis.travel. Example: with travel 500 px and a
    // 14 px handle outside cutout mode, the third argument is 15 / 500 = 0.03 and the fourth is 0.
    val handleLimits = handle?.let {
        filmstripHandleBounds(
            boundaries,
            it,
            (if (cutout) 1f else axis.handleWidth + 1f) / axis.travel,
            if (cutout) 1f / axis.travel else 0f,
        )
    }
    // The press is consumed at once. The matching start callback fires before any movement, and a
    // seek starts at the press point.
    down.consume()
    if (handle != null) {
        controls.onHandleStart()
    } else {
        controls.onSeekStart()
        seek(axis.fractionAt(down.position.x))
    }
    // The finally block pairs each start callback with exactly one end callback, even when the
    // loop breaks early or the gesture is cancelled.
    try {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (change.isConsumed) break
            if (event.changes.any { it.id != down.id && it.pressed }) break
            val fraction = axis.fractionAt(change.position.x)
            change.consume()
            // Seeks are sent for every event, including the release position, because this runs
            // before the pressed check.
            if (handle == null) {
                seek(fraction)
            }
            // The release event never moves a handle, so the last reported handle position comes
            // from the event before it.
            if (!change.pressed) break
            // When no limits were returned, the handle never moves, but onHandleEnd still fires.
            if (handle != null && handleLimits != null) {
                controls.onHandleMove(handle, fraction.coerceIn(handleLimits.start, handleLimits.endInclusive))
            }
        }
    } finally {
        (if (handle != null) controls.onHandleEnd else controls.onSeekEnd)()
    }
}
