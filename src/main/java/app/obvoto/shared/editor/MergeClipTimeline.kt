/*
 * Draws a row of clip blocks sized by duration on a Compose Canvas and turns pointer gestures on
 * it into select, trim and seek callbacks. mergeClipSpans lays the clips out, and both the gesture
 * handler and the drawing pass call it with the same 5dp gap, so hit testing matches the drawn
 * blocks. Pressing a trimmable clip's edge drags a trim preview through dragTrim, a horizontal
 * drag elsewhere scrubs through mergeScrubPosition, and a tap selects or seeks. Callbacks fire
 * only on release, and until then the Canvas draws the drag and scrub state held in shared Compose
 * state.
 */
package app.obvoto.shared.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * Passed to trim as its third argument on every edge drag.
 */
const val MERGE_QUICK_TRIM_MIN_MS = 300L

/**
 * Returns one horizontal span per clip, in clip order, with width in proportion to the clip's
 * length and a gap before, between and after the clips. Example: width 100, gap 5, lengths 1000
 * and 3000 give 85 usable pixels, spans 5..26.25 and 31.25..95.
 */
fun mergeClipSpans(
    width: Float,
    gap: Float,
    clips: List<MergeTimelineClip>,
): List<MergeClipSpan> {
    // Caps the gap so the n+1 gaps never take more than the whole width.
    val usableGap = gap.coerceAtMost(width / (clips.size + 1))
    // Kept at least 1 so clip widths stay positive when the gaps fill the row.
    val availableWidth = (width - usableGap * (clips.size + 1)).coerceAtLeast(1f)
    // Floored at 1 so all-zero lengths do not divide by zero.
    val totalDuration = clips.sumOf { it.length }.coerceAtLeast(1L)

    var cursor = usableGap
    return clips.map { clip ->
        val clipWidth = availableWidth * clip.length / totalDuration
        val end = cursor + clipWidth
        MergeClipSpan(cursor, end).also {
            cursor = end + usableGap
        }
    }
}

fun mergeScrubPosition(
    x: Float,
    spans: List<MergeClipSpan>,
    clips: List<MergeTimelineClip>,
): MergeScrubPosition? {
    if (clips.isEmpty()) return null
    // A point in the gap before a clip maps to that clip with progress 0. A point past the last
    // span falls back to the last clip.
    val rawIndex = spans.indexOfFirst { x <= it.right }
    val index = if (rawIndex >= 0) rawIndex else clips.lastIndex
    val span = spans[index]
    // Progress is clamped to 0..1. Example: span 5..26.25 for a 1000 ms clip and x = 15.625 give
    // progress 0.5, so position 500 ms.
    val progress = ((x - span.left) / span.width.coerceAtLeast(1f)).coerceIn(0f, 1f)
    return MergeScrubPosition(
        clipIndex = index,
        positionMs = (clips[index].length * progress).toLong(),
    )
}

/**
 * Returns -1 for the left handle zone, 1 for the right and 0 otherwise. The zone is capped at a
 * third of the span so the two zones never overlap. The left edge wins ties.
 */
fun MergeClipSpan.trimEdge(x: Float, handleWidth: Float): Int {
    val detect = minOf(handleWidth, width / 3f)
    return when {
        abs(x - left) < detect -> -1
        abs(x - right) < detect -> 1
        else -> 0
    }
}

/**
 * Converts the pixel drift since the press into milliseconds at this span's scale. Example: 21.25
 * px for 1000 ms is 0.02125 px/ms, so a 10.625 px drift is 500 ms.
 */
fun MergeTimelineClip.dragTrim(edge: Int, distance: Float, span: MergeClipSpan): MergeTimelineClip {
    val pixelsPerMs = (span.width / length).coerceAtLeast(1e-6f)
    return trim(edge, (distance / pixelsPerMs).toLong(), MERGE_QUICK_TRIM_MIN_MS)
}

@Composable
fun MergeClipTimeline(
    clips: List<MergeTimelineClip>,
    active: Int,
    position: Long,
    palette: MergeTimelinePalette,
    modifier: Modifier = Modifier,
    trimIndex: Int = -1,
    trimPreview: MergeTimelineClip? = null,
    onSelect: ((Int) -> Unit)? = null,
    onTrim: ((Int, MergeTimelineClip) -> Unit)? = null,
    onSeek: ((MergeScrubPosition) -> Unit)? = null,
    onScrubbingChanged: (Boolean) -> Unit = {},
) {
    val measurer = rememberTextMeasurer()
    // The gesture coroutine restarts only when its keys change, so it reads callbacks through
    // these to always call the latest ones.
    val currentOnSelect by rememberUpdatedState(onSelect)
    val currentOnTrim by rememberUpdatedState(onTrim)
    val currentOnSeek by rememberUpdatedState(onSeek)
    val currentOnScrubbingChanged by rememberUpdatedState(onScrubbingChanged)
    // Both hold state for an in-progress gesture and are reset when the clip list changes.
    val drag = remember(clips) { mutableStateOf<Pair<Int, MergeTimelineClip>?>(null) }
    val scrub = remember(clips) { mutableStateOf<MergeScrubPosition?>(null) }
    val interact = onSelect != null || onTrim != null || onSeek != null

    val gesture = if (interact) {
        // Keys on whether each callback exists, not on its identity, so new lambdas on
        // recomposition do not cancel a running gesture.
        Modifier.pointerInput(clips, onSelect != null, onTrim != null, onSeek != null) {
            awaitEachGesture {
                try {
                    val down = awaitFirstDown()
                    val spans = mergeClipSpans(size.width.toFloat(), 5.dp.toPx(), clips)
                    val index = spans.indexOfFirst { down.position.x in it.left..it.right }
                    // A press in a gap between clips ends the gesture without any callback.
                    if (index < 0) return@awaitEachGesture

                    val clip = clips[index]
                    val span = spans[index]
                    // Edge dragging is possible only when the clip is trimmable and a trim
                    // callback exists.
                    val edge = if (clip.trimmable && currentOnTrim != null) {
                        span.trimEdge(down.position.x, 16.dp.toPx())
                    } else {
                        0
                    }
                    // Mouse input uses a smaller drag threshold than touch.
                    val slop = if (down.type == PointerType.Mouse) {
                        2.dp.toPx()
                    } else {
                        viewConfiguration.touchSlop
                    }
                    var moved = false

                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (change.isConsumed) break
                        // A second finger down cancels the gesture.
                        if (event.changes.any { it.id != down.id && it.pressed }) break

                        if (change.pressed) {
                            val drift = change.position - down.position
                            // A mostly vertical move past the slop, before any drag or scrub has
                            // begun, ends the gesture unconsumed so an enclosing vertical scroll
                            // can take it.
                            if (
                                drag.value == null && scrub.value == null &&
                                abs(drift.y) > slop && abs(drift.y) > abs(drift.x)
                            ) {
                                break
                            }
                            if (abs(drift.x) > slop || drag.value != null || scrub.value != null) {
                                moved = true
                                if (edge != 0) {
                                    change.consume()
                                    // Recomputes the trim from the original clip and the total
                                    // drift each time, so the preview does not build up over
                                    // events.
                                    drag.value = index to clip.dragTrim(edge, drift.x, span)
                                } else if (currentOnSeek != null) {
                                    change.consume()
                                    // Reports scrubbing start only once, on the first scrub
                                    // update.
                                    if (scrub.value == null) currentOnScrubbingChanged(true)
                                    scrub.value = mergeScrubPosition(change.position.x, spans, clips)
                                }
                            }
                            continue
                        }

                        val result = drag.value?.second
                        if (result != null) {
                            change.consume()
                            // Skips the callback when the drag ends with the same trim it started
                            // with.
                            if (result != clip) {
                                currentOnTrim?.invoke(index, result)
                            }
                        } else if (scrub.value == null && (moved || edge != 0 || currentOnSeek == null)) {
                            if (!moved) {
                                change.consume()
                                currentOnSelect?.invoke(index)
                            }
                        } else {
                            // A scrub commits its last position. A still tap away from the handles
                            // seeks to the tapped point.
                            change.consume()
                            (scrub.value ?: mergeScrubPosition(change.position.x, spans, clips))
                                ?.let { currentOnSeek?.invoke(it) }
                        }
                        break
                    }
                } finally {
                    // Runs on every exit, including cancellation, so each scrubbing-start report
                    // is matched by a stop.
                    drag.value = null
                    if (scrub.value != null) {
                        scrub.value = null
                        currentOnScrubbingChanged(false)
                    }
                }
            }
        }
    } else {
        Modifier
    }

    Canvas(modifier.then(gesture)) {
        val top = 8.dp.toPx()
        val bottom = size.height - top
        // Nothing is drawn when the height leaves no room inside the 8dp top and bottom margins.
        if (bottom <= top) return@Canvas

        // While scrubbing, the playhead follows the finger, not the active and position arguments.
        val visibleActive = scrub.value?.clipIndex ?: active
        val visiblePosition = scrub.value?.positionMs ?: position
        val spans = mergeClipSpans(size.width, 5.dp.toPx(), clips)
        spans.forEachIndexed { index, span ->
            val clip = clips[index]
            val current = index == visibleActive
            val textColor = if (current) palette.playhead else palette.inactiveText

            val spanDrag = drag.value
            val dragged = spanDrag?.takeIf { index == it.first }?.second
            // A drag in progress takes precedence over the caller's trimPreview for the same clip.
            val preview = if (dragged == null && trimPreview != null && index == trimIndex) {
                trimPreview
            } else {
                null
            }

            val previewClip = dragged ?: preview
            val scale = span.width / clip.length
            // Shifts the drawn edges by the trim change at the untrimmed clip's scale. Example: at
            // 0.02125 px/ms, a start 200 ms later moves the left edge 4.25 px right.
            val spanLeft = span.left + ((previewClip?.startMs ?: clip.startMs) - clip.startMs) * scale
            val spanRight = span.right + ((previewClip?.endMs ?: clip.endMs) - clip.endMs) * scale
            // Clamped at zero in case a preview moves the edges past each other.
            val spanWidth = (spanRight - spanLeft).coerceAtLeast(0f)

            drawRoundRect(
                color = if (current) palette.active else palette.inactive,
                topLeft = Offset(spanLeft, top),
                size = Size(spanWidth, bottom - top),
                cornerRadius = CornerRadius(4.dp.toPx()),
            )

            if (current) {
                val clipLength = (previewClip ?: clip).length
                // The position is measured against the previewed length, so the playhead stays
                // inside the trimmed block.
                val progress = (visiblePosition.toFloat() / clipLength).coerceIn(0f, 1f)
                val playheadX = spanLeft + spanWidth * progress
                drawLine(
                    color = textColor,
                    start = Offset(playheadX, 0f),
                    end = Offset(playheadX, size.height),
                    strokeWidth = 3.dp.toPx(),
                )
                drawCircle(
                    color = textColor,
                    radius = 4.dp.toPx(),
                    center = Offset(playheadX, 4.dp.toPx()),
                )
            }

            with(drawContext) {
                val restore = size
                canvas.save()
                try {
                    // Clips the labels to the block so that text on narrow blocks does not spill
                    // into neighbours.
                    transform.clipRect(spanLeft, top, spanRight, bottom, ClipOp.Intersect)
                    val number = measurer.measure(
                        text = (index + 1).toString(),
                        style = TextStyle(
                            color = textColor,
                            fontSize = 12.sp,
                        ),
                    )
                    drawText(
                        textLayoutResult = number,
                        topLeft = Offset(
                            x = spanLeft + (spanWidth - number.size.width) / 2f,
                            y = (size.height - number.size.height) / 2f,
                        ),
                    )

                    // Whole seconds shown as m:ss. Example: 75500 ms gives 75 s, shown as 1:15.
                    val seconds = (previewClip ?: clip).length / 1000
                    val duration = measurer.measure(
                        text = "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}",
                        style = TextStyle(color = textColor, fontSize = 9.sp),
                    )
                    drawText(
                        textLayoutResult = duration,
                        topLeft = Offset(
                            x = spanRight - 7.dp.toPx() - duration.size.width,
                            y = bottom - duration.size.height,
                        ),
                    )
                } finally {
                    // Restored in finally so the clip and size do not leak into the handles or the
                    // next span.
                    canvas.restore()
                    this.size = restore
                }
            }

            if (clip.trimmable) {
                val inset = minOf(5.dp.toPx(), (bottom - top) / 4f)
                val strokeWidth = 3.dp.toPx()
                // Keeps both handles inside the block. On blocks narrower than two strokes, they
                // meet at its centre.
                val handleInset = minOf(strokeWidth, spanWidth / 2f)
                listOf(spanLeft + handleInset, spanRight - handleInset).forEach { handleX ->
                    drawLine(
                        color = textColor,
                        start = Offset(handleX, top + inset),
                        end = Offset(handleX, bottom - inset),
                        strokeWidth = strokeWidth,
                        cap = StrokeCap.Round,
                    )
                }
            }
        }
    }
}
