/*
 * Converts between a list position (item index plus pixel offset) and a scrollbar progress value,
 * counting rows from origin in steps of itemsPerRow.
 */
package app.obvoto.shared.controls

import kotlin.math.roundToInt

class BrowseScrollRange(
    private val itemCount: Int,
    private val scrollableRows: Float,
    private val itemsPerRow: Int = 1,
    private val rowPixels: Int = 0,
    private val origin: Int = 0,
) {
    fun fraction(index: Int, offset: Int, canGoBack: Boolean, canGoForward: Boolean): Float {
        if (!canGoBack) return 0f
        if (!canGoForward) return 1f
        // The index is made relative to origin and clamped before division. For example, origin 0,
        // itemsPerRow 2 and index 10 give row 5, and offset 20 with rowPixels 40 adds 0.5.
        val row = (index - origin).coerceIn(0, (itemCount - 1).coerceAtLeast(0)) / itemsPerRow
        val rowFraction = if (rowPixels <= 0) 0f else offset.toFloat() / rowPixels.toFloat()
        // scrollableRows is floored at 1 so zero never divides; 5.5 over 11 rows gives 0.5.
        return scrollProgress((row + rowFraction) / scrollableRows.coerceAtLeast(1f))
    }

    fun target(value: Float): BrowseScrollTarget? {
        if (itemCount <= 0) return null
        val progress = scrollProgress(value)
        if (progress == 0f) return BrowseScrollTarget(origin)
        if (progress == 1f) return BrowseScrollTarget(origin + itemCount - 1)
        // This reverses fraction: 0.5 over 11 rows gives row 5.5, then index 10 and offset 20.
        val row = progress * scrollableRows
        val rowIndex = row.toInt()
        // The pixel offset is only applied strictly inside the range.
        val rowOffset = if (!(progress >= 1e-5f && progress <= 0.99999f)) 0 else {
            ((row - rowIndex) * rowPixels).roundToInt()
        }
        val index = (rowIndex * itemsPerRow).coerceIn(0, itemCount - 1)
        return BrowseScrollTarget(origin + index, rowOffset)
    }

    companion object {
        /**
         * One item per row and rowPixels 0, so offsets stay 0.
         */
        fun estimatedItems(total: Int, visible: Int) =
            BrowseScrollRange(total, (total - visible).coerceAtLeast(0).toFloat())
    }
}
