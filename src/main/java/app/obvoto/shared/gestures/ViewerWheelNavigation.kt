package app.obvoto.shared.gestures

import kotlin.math.abs

class ViewerWheelNavigation {
    private var lastNavigation: Long? = null

    /** Returns -1 for previous, 1 for next, or 0 for no item navigation. */
    fun direction(vertical: Float, horizontal: Float, now: Long): Int {
        // The dominant axis decides; vertical motion is inverted.
        val delta = if (abs(vertical) >= abs(horizontal)) -vertical else horizontal
        // Deltas under 0.01 and calls within 140 of the last navigation return 0 without moving
        // the timestamp.
        if (abs(delta) < 0.01f ||
            lastNavigation?.let { now - it < 140L } == true
        ) return 0
        lastNavigation = now
        return if (delta > 0f) 1 else -1
    }
}
