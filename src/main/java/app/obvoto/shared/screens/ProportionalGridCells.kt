package app.obvoto.shared.screens

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.ui.unit.Density

/** A fixed-count grid whose cell sizes split the available size as evenly as integers allow. */
internal data class ProportionalGridCells(val count: Int) : GridCells {
    /**
     * Long math avoids Int overflow. Differences of floors sum exactly to availableSize less the
     * spacing between cells: 10 over 3 gives 3, 3, 4.
     */
    override fun Density.calculateCrossAxisCellSizes(availableSize: Int, spacing: Int): List<Int> =
        List(count) { index ->
            val usable = availableSize - spacing * (count - 1L)
            (((index + 1L) * usable / count) - index.toLong() * usable / count).toInt()
        }
}
