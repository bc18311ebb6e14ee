/*
 * Tracks a one-pointer drag and turns its horizontal travel into a seek position. begin records
 * the start point and resets the axis to PENDING; move commits to an axis once travel passes the
 * threshold, and cancels when a frame has other than one pointer. position measures from the same
 * start point, so begin must come first.
 */
package app.obvoto.shared.gestures

import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Tracks which axis a one-pointer viewer gesture has committed to. */
class ViewerScrubGesture(private val threshold: Float) {
    enum class Axis { PENDING, HORIZONTAL, VERTICAL, CANCELED }

    private var startX = 0f
    private var startY = 0f
    var axis: Axis = Axis.PENDING
        private set

    fun begin(x: Float, y: Float) {
        startX = x
        startY = y
        axis = Axis.PENDING
    }

    /** Any frame without exactly one pointer cancels. */
    fun move(x: Float, y: Float, pointerCount: Int): Axis {
        if (pointerCount != 1) {
            cancel()
        } else if (axis == Axis.PENDING) {
            val dx = abs(x - startX)
            val dy = abs(y - startY)
            // Both checks are strict, so equal travel on both axes stays PENDING; with threshold
            // 10, dx 12 and dy 5 commit HORIZONTAL.
            if (dx > threshold && dx > dy) axis = Axis.HORIZONTAL
            if (dy > threshold && dy > dx) axis = Axis.VERTICAL
        }
        return axis
    }

    fun cancel() {
        axis = Axis.CANCELED
    }

    fun position(start: Long, x: Float, width: Int, duration: Long): Long {
        val finiteDuration = duration.coerceAtLeast(0L)
        val ratio = (x - startX) / width.coerceAtLeast(1)
        // With width 1000, a 500 drag gives ratio 0.5; duration 120000 caps the range at 60000, so
        // the seek moves by 30000, clamped to 0..duration.
        val seekRange = minOf(finiteDuration, 60_000L).toFloat()
        return (start + (ratio * seekRange).toLong())
            .coerceIn(0L, finiteDuration)
    }
}
