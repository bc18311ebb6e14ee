/*
 * Lays out rows from concatenated sections as grid span sizes, column indices and line groups for
 * GridLayoutManager. Every query runs ensure, which rebuilds three per-position arrays only when
 * the column count or a section list reference changes, so lists edited in place keep the old
 * layout. Spans are clamped to 1..columns, and a row that would overflow starts a new group.
 */
package app.iso.gk.utils

import androidx.recyclerview.widget.GridLayoutManager

internal class CombinedGridSpanLookup(
    private val columns: () -> Int,
    private val sections: () -> List<List<GridAdPositions.Row>>
) : GridLayoutManager.SpanSizeLookup() {
    private var previousColumns = 0
    private var previous: List<List<GridAdPositions.Row>> = emptyList()
    private var sizes = IntArray(0)
    private var indices = IntArray(0)
    private var groups = IntArray(0)

    private fun ensure() {
        val next = sections()
        val count = columns().coerceAtLeast(1)
        // Reuse the cached layout while the column count and every section list are unchanged.
        if (count == previousColumns && next.size == previous.size &&
            next.indices.all { next[it] === previous[it] }
        ) return
        previous = next
        previousColumns = count
        val total = next.sumOf(List<GridAdPositions.Row>::size)
        sizes = IntArray(total)
        indices = IntArray(total)
        groups = IntArray(total)
        var position = 0
        var column = 0
        var group = 0
        for (section in next) {
            for (row in section) {
                val span = row.span.coerceIn(1, count)
                // With 3 columns, spans 2 and 2 give column 0 in group 0, then column 0 in group
                // 1.
                if (column + span > count) {
                    group += 1
                    column = 0
                }
                sizes[position] = span
                indices[position] = column
                groups[position] = group
                column += span
                // A full line closes at once, so the next row opens a new group.
                if (column == count) {
                    group += 1
                    column = 0
                }
                position += 1
            }
        }
    }

    override fun getSpanSize(position: Int): Int {
        ensure()
        // Positions past the cached rows fall back to span 1.
        return sizes.getOrElse(position) { 1 }
    }
    override fun getSpanIndex(position: Int, spanCount: Int): Int {
        ensure()
        return indices.getOrElse(position) { 0 }
    }
    override fun getSpanGroupIndex(position: Int, spanCount: Int): Int {
        ensure()
        return groups.getOrElse(position) { 0 }
    }
}
