/*
 * Manages four ordered time marks in milliseconds so that the span from mark 0 to 1 and the span
 * from mark 2 to 3 each last at least a minimum. initial proposes a starting set, bounds limits
 * one dragged mark against its neighbours, and isValid checks a whole set.
 */
package app.obvoto.shared.editor

object CutoutTimeBounds {
    const val MIN_SECTION_MS = 300L

    // Allowed range for the given handle so that each section stays at least [minimum] long.
    fun bounds(
        values: LongArray,
        handle: Int,
        duration: Long,
        minimum: Long = MIN_SECTION_MS
    ): Pair<Long, Long> = when (handle) {
        0 -> 0L to (values[1] - minimum).coerceAtLeast(0L)
        // With marks 0, 4000, 6000, 10000, handle 1 may move within 300..6000, so the gap between
        // handles 1 and 2 can shrink to zero.
        1 -> (values[0] + minimum).coerceAtMost(values[2]) to values[2]
        2 -> values[1] to (values[3] - minimum).coerceAtLeast(values[1])
        else -> (values[2] + minimum).coerceAtMost(duration) to duration
    }

    fun isValid(values: LongArray, duration: Long, minimum: Long = MIN_SECTION_MS): Boolean =
        values.size == 4 &&
                duration > 0L &&
                minimum > 0L &&
                values[0] >= 0L &&
                values[3] <= duration &&
                values[0] <= values[1] &&
                values[1] <= values[2] &&
                values[2] <= values[3] &&
                (values[1] - values[0]) >= minimum &&
                (values[3] - values[2]) >= minimum

    fun initial(duration: Long, minimum: Long = MIN_SECTION_MS): List<Long>? {
        if (duration < minimum * 2L) return null
        // For 10000 ms this yields 0, 4000, 6000, 10000; the early return guarantees minimum <=
        // duration - minimum, so both coerceIn ranges are non-empty.
        val firstEnd = (duration * 0.40).toLong().coerceIn(minimum, duration - minimum)
        val secondStart = (duration * 0.60).toLong().coerceIn(firstEnd, duration - minimum)
        return listOf(0L, firstEnd, secondStart, duration)
    }
}
