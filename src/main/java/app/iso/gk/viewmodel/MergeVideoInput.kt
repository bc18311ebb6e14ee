/*
 * Describes one merge clip and turns its optional trim window into FFmpeg seek and duration
 * options, formatted with Locale.US so seconds always use a dot.
 */
package app.iso.gk.viewmodel

import java.util.Locale

data class MergeVideoInput(
    val path: String,
    val trimStartMs: Long = 0L,
    val trimEndMs: Long = -1L
) {
    fun trimArguments(): String {
        // Example: start 1500 and end 4000 give "-ss 1.500 -t 2.500"; start 0 with the default end
        // -1 gives ""; start 2000 and end 1000 give only "-ss 2.000".
        if (trimStartMs <= 0L && trimEndMs <= trimStartMs) return ""
        return buildString {
            append("-ss ")
            append(formatSeconds(trimStartMs.coerceAtLeast(0L)))
            if (trimEndMs > trimStartMs) {
                append(" -t ")
                append(formatSeconds(trimEndMs - trimStartMs))
            }
        }
    }

    private fun formatSeconds(milliseconds: Long): String =
        String.format(Locale.US, "%.3f", milliseconds / 1000.0)
}
