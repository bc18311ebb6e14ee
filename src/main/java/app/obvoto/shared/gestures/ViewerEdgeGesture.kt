/*
 * update locks an axis only while it is pending, once one offset reaches the threshold and exceeds
 * the other by 1.35 times. It also records any movement past tapSlop. reset clears both the axis
 * and the movement record, while cancel blocks both axis locking and taps.
 */
package app.obvoto.shared.gestures

import kotlin.math.abs

/** Classifies one touch sequence as horizontal, vertical, or a tap. */
class ViewerEdgeGesture(
    private val threshold: Float,
    private val tapSlop: Float,
) {
    enum class Axis { PENDING, HORIZONTAL, VERTICAL, CANCELED }

    var axis = Axis.PENDING
        private set
    private var moved = false

    fun reset() {
        axis = Axis.PENDING
        moved = false
    }

    fun cancel() {
        axis = Axis.CANCELED
        moved = true
    }

    fun update(dx: Float, dy: Float): Axis {
        if (abs(dx) > tapSlop || abs(dy) > tapSlop) moved = true
        if (axis == Axis.PENDING) when {
            // With dy 30 and dx 20, 30 is greater than 27, so the axis becomes VERTICAL if the
            // threshold is at most 30.
            abs(dy) >= threshold && abs(dy) > abs(dx) * 1.35f -> axis = Axis.VERTICAL
            abs(dx) >= threshold && abs(dx) > abs(dy) * 1.35f -> axis = Axis.HORIZONTAL
        }
        return axis
    }

    fun isTap(): Boolean = axis == Axis.PENDING && !moved
}
