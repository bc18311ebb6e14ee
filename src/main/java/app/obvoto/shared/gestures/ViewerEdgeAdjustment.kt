/*
 * Maps touches in the viewer's edge strips and wheel input to a value clamped to 0..1. A negative
 * direction tests the start strip and a positive one the end strip. Zero never matches.
 */
package app.obvoto.shared.gestures

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Pure geometry and value mapping for viewer edge control strips. */
object ViewerEdgeAdjustment {
    const val EDGE_WIDTH_DP = 24f

    fun bandWidth(width: Float, density: Float): Float =
        minOf(width, EDGE_WIDTH_DP * density)

    fun contains(x: Float, width: Float, bandWidth: Float, direction: Int): Boolean = when {
        direction == 0 || x < 0f || x > width -> false
        direction < 0 -> x <= bandWidth
        else -> x >= width - bandWidth
    }

    /**
     * Dragging the full height changes the value by 1, and dragging down lowers it. The height is
     * floored at 1.
     */
    fun drag(start: Float, dragY: Float, height: Float): Float =
        (start - dragY / height.coerceAtLeast(1f)).coerceIn(0f, 1f)

    fun wheel(start: Float, upwardDelta: Float): Float =
        (start + upwardDelta * WHEEL_STEP).coerceIn(0f, 1f)

    private const val WHEEL_STEP = 0.05f
}
