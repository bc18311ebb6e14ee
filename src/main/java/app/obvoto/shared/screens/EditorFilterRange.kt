/*
 * Converts between float values and step positions inside a min-to-max range.
 */
package app.obvoto.shared.screens

import kotlin.math.roundToInt

data class EditorFilterRange(
    val min: Float,
    val max: Float,
    val step: Float,
    val initial: Float,
) {
    /**
     * For example, min 0, max 1 and step 0.25 give 4.
     */
    val intervals: Int
        get() = ((max - min) / step).roundToInt()

    fun position(value: Float): Float =
        ((value - min) / step).coerceIn(0f, intervals.toFloat())

    /**
     * Rounds the position to the nearest step, then clamps the result into min..max.
     */
    fun value(position: Float): Float =
        (min + position.roundToInt() * step).coerceIn(min, max)
}
