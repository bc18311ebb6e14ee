/*
 * Maps list positions when content repeats in passes: each pass is size items then one divider,
 * spanning size + 1 positions, and measuredPasses picks the pass count.
 */
package app.obvoto.shared.screens

object ForwardCollectionPositions {
    /**
     * The last pass has no trailing divider, so size 3 with 2 passes gives 2 * 4 - 1 = 7.
     */
    fun count(size: Int, repeating: Boolean, passes: Int): Int =
        if (!repeating || size == 0) size else (passes * (size + 1L) - 1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    fun source(position: Int, size: Int, repeating: Boolean): Int =
        if (repeating && size in 1 until Int.MAX_VALUE) position % (size + 1) else position

    /**
     * With size 3, position 5 is pass 1, source 1, and position 3 is the divider.
     */
    fun pass(position: Int, size: Int, repeating: Boolean): Int =
        if (repeating && size in 1 until Int.MAX_VALUE) position / (size + 1) else 0

    fun isDivider(position: Int, size: Int, repeating: Boolean): Boolean =
        repeating && size > 0 && source(position, size, repeating) == size

    fun displayPosition(position: Int, size: Int, pass: Int): Int =
        (pass * (size + 1L) + position).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    fun canRepeat(enabled: Boolean, contentCount: Int): Boolean =
        enabled && contentCount > 1

    /**
     * Size 3, passes 2 and look-ahead 1 give 4 - 1 = 3, the first divider's position.
     */
    fun nextPassThreshold(size: Int, passes: Int, lookAhead: Int, minimumVisible: Int = 0): Int =
        ((passes - 1L) * (size + 1L) - lookAhead).coerceIn(minimumVisible.toLong(), Int.MAX_VALUE.toLong()).toInt()

    fun canAddPass(size: Int, passes: Int): Boolean =
        size > 0 && passes >= 2 && (passes + 1L) * (size + 1L) < Int.MAX_VALUE.toLong()

    /**
     * Collapses to one pass when the content fits, grows from one pass to two when forward
     * scrolling is possible, and adds a pass once the last visible position reaches the threshold.
     */
    fun measuredPasses(size: Int, passes: Int, lastVisible: Int?, originalFits: Boolean, canScrollForward: Boolean): Int = when {
        passes > 1 && originalFits -> 1
        passes == 1 && canScrollForward && size in 1 until Int.MAX_VALUE / 2 -> 2
        passes > 1 && lastVisible != null && canAddPass(size, passes) &&
            lastVisible >= nextPassThreshold(size, passes, 1) -> passes + 1
        else -> passes
    }
}
