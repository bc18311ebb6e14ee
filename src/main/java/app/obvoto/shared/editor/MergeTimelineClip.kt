/*
 * Immutable trim window from startMs to endMs within a source sourceMs long, and trim returns a
 * moved copy.
 */
package app.obvoto.shared.editor

data class MergeTimelineClip(
    val sourceMs: Long,
    val startMs: Long,
    val endMs: Long,
    val trimmable: Boolean = true,
) {
    /**
     * Never below 1, even when the bounds cross.
     */
    val length: Long get() = (endMs - startMs).coerceAtLeast(1L)

    fun trim(edge: Int, deltaMs: Long, minimumMs: Long): MergeTimelineClip {
        val minimum = minOf(minimumMs, sourceMs, length).coerceAtLeast(1L)
        // A negative edge moves the start and a positive edge moves the end; for example, start
        // 1000, end 3000, minimum 500 and delta -2000 clamp the start to 0 within 0..2500.
        val nextStart = if (edge < 0) (startMs + deltaMs).coerceIn(0, (endMs - minimum).coerceAtLeast(0)) else startMs
        val nextEnd = if (edge > 0) (endMs + deltaMs).coerceIn(nextStart + minimum, sourceMs) else endMs
        return copy(startMs = nextStart, endMs = nextEnd)
    }
}
