package app.iso.gk.utils

import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * A trim range in milliseconds within a media duration, with its ends expressed as fractions of
 * that duration.
 */
data class TrimBounds(
    val startMs: Long,
    val endMs: Long,
    val durationMs: Long,
) {
    /// End position as a fraction of the duration.
    val rightFraction: Float get() = (endMs.toDouble() / durationMs).toFloat()

    /// Start position as a fraction of the duration, kept strictly below [rightFraction].
    val leftFraction: Float get() = (startMs.toDouble() / durationMs).toFloat()
        .coerceAtMost(Math.nextDown(rightFraction))

    companion object {
        /// Clamps a stored range into [0, duration]; an end at or before the start becomes the full
        /// duration. Returns null when the duration is not positive.
        fun restore(startMs: Long, endMs: Long, durationMs: Long): TrimBounds? {
            if (durationMs <= 0) return null
            // Capped at duration - 1 so the end always keeps at least one millisecond after it.
            val start = startMs.coerceIn(0, durationMs - 1)
            // Example: start 500, end 200, duration 1000 gives 500..1000; end 1500 clamps to 1000.
            val end = if (endMs <= start) durationMs else endMs.coerceIn(start + 1, durationMs)
            return TrimBounds(start, end, durationMs)
        }
    }
}
