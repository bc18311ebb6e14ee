package app.iso.gk.ui.viewer

import app.iso.gk.utils.GridAdPositions

class SongSheetAdRows {
    var rows = listOf<GridAdPositions.Row>()
        private set

    // Source index behind the row at [position], or -1 when there is no such row.
    fun source(position: Int): Int =
        rows.getOrNull(position)?.source ?: -1

    fun rebuild(count: Int, enabled: Boolean, omitted: Set<Int> = emptySet()) {
        rows = GridAdPositions().apply {
            rebuildTracks(
                count,
                1,
                enabled,
                omitted,
            )
        }.rows
    }

    fun move(from: Int, to: Int): Boolean {
        // Only song rows can move. Ad rows and out-of-range positions return false.
        if (source(from) < 0 || source(to) < 0) return false
        // Renumber only the song rows, in their new order.
        var song = 0
        // Sources are renumbered in display order. Example: [0, ad, 1, 2] with move(3, 0) gives
        // [0, 1, ad, 2].
        rows = rows.toMutableList().apply { add(to, removeAt(from)) }
            .map { row ->
                if (row.source >= 0) row.copy(source = song++) else row
            }
        return true
    }
}
