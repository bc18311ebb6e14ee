package app.obvoto.shared.gestures

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object ViewerGestureRegions {
    data class Widths(val start: Int, val center: Int, val end: Int)

    /** A tenth of the width at the start; the rest is split 8:1 between center and end. */
    fun proportional(totalWidth: Int): Widths {
        /**
         * Negative widths are treated as 0.
         */
        val safeWidth = totalWidth.coerceAtLeast(0)
        val start = safeWidth / 10
        val remaining = safeWidth - start
        /**
         * The multiply is done in Long to avoid overflow. For 1000: start 100, center 800, end
         * 100. Rounding leftovers go to end.
         */
        val center = (remaining.toLong() * 8 / 9).toInt()
        return Widths(start, center, remaining - center)
    }

    /** Equal edge strips, each at most half the width, with the rest in the center. */
    fun fixedEdges(totalWidth: Int, requestedEdgeWidth: Int): Widths {
        val safeWidth = totalWidth.coerceAtLeast(0)
        // Capping at half keeps the center non-negative; an odd width leaves its extra pixel in
        // the center.
        val edge = requestedEdgeWidth.coerceIn(0, safeWidth / 2)
        return Widths(edge, safeWidth - edge * 2, edge)
    }
}
