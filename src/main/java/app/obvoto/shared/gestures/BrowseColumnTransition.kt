/*
 * Computes the layout and column count after a pinch step, returning null when nothing changes.
 * next clamps each step to one column, while adjust applies the step as given.
 */
package app.obvoto.shared.gestures

import app.iso.gk.utils.LibraryViewType
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/** Pure pinch transition. Positive steps add columns; negative steps remove them, down to the list layout. */
object BrowseColumnTransition {
    data class Change(val layout: LibraryViewType, val columns: Int)

    fun next(
        layout: LibraryViewType,
        columns: Int,
        step: Int,
        max: Int = BrowseColumnRange.STANDARD_MAX,
        minGrid: Int = 1,
    ): Change? = adjust(
        layout = layout,
        columns = columns,
        step = step.coerceIn(-1, 1),
        max = max,
        minGrid = minGrid,
        lineOrigin = LibraryViewType.GRID,
    )

    fun adjust(
        layout: LibraryViewType,
        columns: Int,
        step: Int,
        max: Int = BrowseColumnRange.STANDARD_MAX,
        minGrid: Int = 1,
        lineOrigin: LibraryViewType = LibraryViewType.GRID,
    ): Change? = when {
        step == 0 -> null
        layout == LibraryViewType.LIST -> {
            // A LIST origin is mapped to GRID, so growing out of the list never yields LIST.
            val grid = if (lineOrigin == LibraryViewType.LIST) LibraryViewType.GRID else lineOrigin
            if (step > 0) Change(grid, minGrid) else null
        }
        /**
         * Shrinking at or below minGrid switches to list, so 1 column with step -1 gives LIST.
         * Otherwise the sum is computed in Long before clamping: 7 columns plus 3 with max 8 gives
         * 8, and an unchanged count returns null.
         */
        columns <= minGrid && step < 0 -> Change(LibraryViewType.LIST, 1)
        else -> columns.toLong().plus(step).coerceIn(minGrid.toLong(), max.toLong()).toInt()
            .takeIf { it != columns }?.let { Change(layout, it) }
    }

    /**
     * A saved count of 10 with a maximum of 8 shows 8 columns.
     */
    fun visibleColumns(layout: LibraryViewType, saved: Int, maximum: Int): Int =
        if (layout == LibraryViewType.LIST) 1 else saved.coerceAtMost(maximum)
}
