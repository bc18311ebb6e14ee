/*
 * Converts between a position on one combined timeline and a clip index plus offset within that
 * clip, treating negative durations as zero.
 */
package app.iso.gk.utils

/** Position math for one timeline made of consecutive clips. */
object MergeTimeline {
  fun total(durations: List<Long>): Long = durations.sumOf { it.coerceAtLeast(0L) }

  fun elapsed(durations: List<Long>, index: Int, position: Long): Long {
    val before = durations.take(index.coerceAtLeast(0)).sumOf { it.coerceAtLeast(0L) }
    val current = if (index in durations.indices) durations[index].coerceAtLeast(0L) else 0L
    // The offset is clamped to the current clip, so with durations [5,3], index 1 and position 10
    // the result is 5+3=8.
    return before + position.coerceIn(0L, current)
  }

  fun locate(durations: List<Long>, position: Long): Pair<Int, Long> {
    if (durations.isEmpty()) return 0 to 0L
    var remaining = position.coerceIn(0L, total(durations))
    durations.forEachIndexed { index, value ->
      val duration = value.coerceAtLeast(0L)
      // A position exactly at a clip's end moves to the next clip's start, and the last clip
      // absorbs the rest. With [5,3], position 5 gives (1,0), and 99, clamped to 8, gives (1,3).
      if (remaining < duration || index == durations.lastIndex) {
        return index to remaining.coerceAtMost(duration)
      }
      remaining -= duration
    }
    return 0 to 0L
  }
}
