package app.obvoto.shared.gestures

import kotlin.math.hypot

class ViewerPinchGesture(private val minimumSpan: Float) {
    data class Transform(val factor: Float, val dx: Float, val dy: Float, val focusX: Float, val focusY: Float)

    private data class Sample(val x: Float, val y: Float, val span: Float)

    private var previous: Sample? = null

    /** Clears the cross-frame state. */
    fun reset() {
        previous = null
    }

    /**
     * Processes one frame of two pointer positions and remembers it for the next frame. Returns the
     * transform relative to the previous frame, or null when [moving] is false, there is no previous
     * frame, or the previous span is not above the minimum span.
     */
    fun update(x1: Float, y1: Float, x2: Float, y2: Float, moving: Boolean): Transform? {
        val cx = (x1 + x2) / 2f
        val cy = (y1 + y2) / 2f
        val span = hypot((x1 - x2).toDouble(), (y1 - y2).toDouble()).toFloat()
        val current = Sample(cx, cy, span)
        val start = previous
        // Stored before the checks below, so a frame that returns null still becomes the baseline
        // for the next one.
        previous = current
        if (!moving || start == null || start.span <= minimumSpan) return null
        // The factor is relative to the previous frame: spans 100 then 150 give 1.5, about the
        // previous midpoint.
        return Transform(current.span / start.span, current.x - start.x, current.y - start.y, start.x, start.y)
    }
}
