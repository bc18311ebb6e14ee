/*
 * Hosts a Compose-drawn clip timeline inside a FrameLayout and turns raw touch events into tap,
 * scrub and trim callbacks. The clips, active, position, touched, pending and dragging fields are
 * Compose state read by the MergeClipTimeline content, so assigning any of them redraws the bar. A
 * down event picks the clip span under the finger and, for trimmable clips, whether an edge was
 * grabbed. Later moves either scrub or drag that edge, and an up or cancel event closes the
 * gesture. Callers supply clips and callbacks; while scrubbing, the bar writes active and position
 * itself.
 */
package app.iso.gk.ui.edit

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.iso.gk.R
import app.obvoto.shared.editor.MergeClipSpan
import app.obvoto.shared.editor.MergeClipTimeline
import app.obvoto.shared.editor.MergeTimelineClip
import app.obvoto.shared.editor.MergeTimelinePalette
import app.obvoto.shared.editor.TrimTimeStep
import app.obvoto.shared.editor.dragTrim
import app.obvoto.shared.editor.mergeClipSpans
import app.obvoto.shared.editor.mergeScrubPosition
import app.obvoto.shared.editor.trimEdge
import com.google.android.material.color.MaterialColors
import kotlin.math.abs

/**
 * Merge timeline bar.
 *
 * Paints role-colored clip rectangles behind a scrub playhead. A tap (or
 * drag) inside a clip seeks the shared preview player; dragging a trimmable
 * clip's edge previews and commits a trim.
 */
internal class MergeSegmentBar(context: Context) : FrameLayout(context) {

    /**
     * Backed by Compose state so that assigning a new list recomposes the timeline without any
     * explicit invalidate.
     */
    var clips: List<MergeTimelineClip> by mutableStateOf(emptyList())
    var active: Int by mutableStateOf(0)
    var position: Long by mutableStateOf(0L)
    var onTap: ((Int) -> Unit)? = null
    var onScrubStart: (() -> Unit)? = null
    var onScrub: ((Int, Long) -> Unit)? = null
    var onScrubEnd: (() -> Unit)? = null
    var onDragStart: (() -> Unit)? = null
    var onPreview: ((Int, Long, Long) -> Unit)? = null
    var onTrim: ((Int, Long, Long) -> Unit)? = null
    var onDragCancel: (() -> Unit)? = null

    private val activeColor = MaterialColors.getColor(this, R.attr.colorPrimary)
    private val inactiveColor = MaterialColors.getColor(this, R.attr.colorSurfaceContainerHighest)
    private val inactiveTextColor = MaterialColors.getColor(this, R.attr.colorOnSurface)
    private val playheadColor = MaterialColors.getColor(this, R.attr.colorOnPrimary)
    private val density = resources.displayMetrics.density

    /**
     * Index of the clip hit by the current gesture, or -1 when the down event missed every span;
     * it is also handed to the timeline as trimIndex.
     */
    private var touched by mutableStateOf(-1)
    /**
     * The touched clip as it would look after the current trim drag; the timeline only draws it
     * while dragging is true.
     */
    private var pending by mutableStateOf<MergeTimelineClip?>(null)
    private var dragging by mutableStateOf(false)

    /**
     * Recomputed from the current width on every call, so the spans follow layout changes; 5 dp is
     * converted to pixels before being passed on.
     */
    private fun rectangles(): List<MergeClipSpan> =
        mergeClipSpans(width.toFloat(), 5 * density, clips)
    /**
     * 0 marks a scrub gesture; any other value is the edge reported by trimEdge at touch-down and
     * stays fixed for the rest of the gesture.
     */
    private var edge = 0
    private var downX = 0f
    private var trimSpan: MergeClipSpan? = null

    init {
        val palette = MergeTimelinePalette(
            active = Color(activeColor),
            inactive = Color(inactiveColor),
            inactiveText = Color(inactiveTextColor),
            playhead = Color(playheadColor),
        )
        addView(
            ComposeView(context).apply {
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
                )
                setContent {
                    MergeClipTimeline(
                        clips = clips,
                        active = active,
                        position = position,
                        palette = palette,
                        trimIndex = touched,
                        trimPreview = pending.takeIf { dragging },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
    }

    /** Gestures belong to this owning view so it can request parent disallow. */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = true

    /**
     * When mergeScrubPosition returns null, active and position keep their values and onScrub is
     * not called.
     */
    private fun scrub(x: Float) {
        val target = mergeScrubPosition(x, rectangles(), clips) ?: return
        active = target.clipIndex
        position = target.positionMs
        onScrub?.invoke(active, position)
    }

    /**
     * The super call keeps accessibility click handling; onTap only fires for an index that is
     * still inside the current clip list.
     */
    override fun performClick(): Boolean {
        super.performClick()
        if (touched in clips.indices) {
            onTap?.invoke(touched)
        }
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val spans = rectangles()
                // Each span is widened by 2 dp on both sides and the first match wins; at density
                // 2, a span from 100 to 200 accepts x from 96 to 204.
                touched = spans.indexOfFirst {
                    e.x >= it.left - 2 * density && e.x <= it.right + 2 * density
                }
                // Returning false on a miss means this view receives none of the remaining events
                // of that gesture.
                if (touched < 0) {
                    return false
                }
                val span = spans[touched]
                downX = e.x
                pending = clips[touched]
                dragging = false
                // Edge grabbing uses a 16 dp threshold, and non-trimmable clips always fall
                // through to scrubbing.
                edge = if (clips[touched].trimmable) {
                    span.trimEdge(e.x, 16 * density)
                } else {
                    0
                }
                // The span is captured at touch-down so every drag offset is measured against the
                // geometry the gesture started from.
                trimSpan = span
                // Scrubbing starts on the down event itself, so a simple tap already seeks.
                if (edge == 0) {
                    onScrubStart?.invoke()
                    scrub(e.x)
                }
                parent.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (touched !in clips.indices) {
                    return false
                }
                if (edge == 0) {
                    scrub(e.x)
                } else if (edge != 0 &&
                    abs(e.x - downX) > ViewConfiguration.get(context).scaledTouchSlop
                ) {
                    if (!dragging) {
                        dragging = true
                        onDragStart?.invoke()
                    }
                    val span = trimSpan ?: return true
                    // The offset is the total distance from downX, not a per-move delta, so each
                    // move recomputes the trim from the unmodified clip.
                    val trimmed = clips[touched].dragTrim(edge, e.x - downX, span)
                    pending = trimmed
                    onPreview?.invoke(touched, trimmed.startMs, trimmed.endMs)
                    // Announces the previewed range with a 1-based clip number for accessibility
                    // services.
                    contentDescription =
                        "Clip ${touched + 1}: ${TrimTimeStep.label(trimmed.startMs)} to ${TrimTimeStep.label(trimmed.endMs)}"
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                // A trim gesture that never passed touch slop commits nothing, because dragging
                // stayed false.
                if (edge == 0) {
                    scrub(e.x)
                    onScrubEnd?.invoke()
                } else if (dragging) {
                    pending?.let { onTrim?.invoke(touched, it.startMs, it.endMs) }
                }
                // A scrub gesture that stays within slop also counts as a click, so onTap fires
                // after onScrubEnd.
                if (!dragging && abs(e.x - downX) <= ViewConfiguration.get(context).scaledTouchSlop) {
                    performClick()
                }
                parent.requestDisallowInterceptTouchEvent(false)
                dragging = false
                return true
            }
            // Cancel never commits a trim; onDragCancel lets the caller drop any previewed range.
            MotionEvent.ACTION_CANCEL -> {
                if (edge == 0) {
                    onScrubEnd?.invoke()
                }
                if (dragging) {
                    onDragCancel?.invoke()
                }
                dragging = false
                parent.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return true
    }
}
