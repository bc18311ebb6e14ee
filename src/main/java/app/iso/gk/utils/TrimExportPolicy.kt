package app.iso.gk.utils

import java.util.Locale

/**
 * Shared tolerance checks and formatting used when exporting a trimmed range.
 */
object TrimExportPolicy {
    /// True when both positions are non-negative and at most one millisecond apart.
    fun canCopy(startMs: Long, syncMs: Long): Boolean =
        startMs >= 0 && syncMs >= 0 && kotlin.math.abs(startMs - syncMs) <= 1

    /// True when the actual duration is positive and within 50 ms of the expected one.
    fun durationMatches(expectedMs: Long, actualMs: Long): Boolean =
        actualMs > 0 && kotlin.math.abs(expectedMs - actualMs) <= 50

    /// Formats milliseconds as seconds with three decimals.
    fun seconds(ms: Long): String = String.format(Locale.US, "%.3f", ms / 1000.0)
}
