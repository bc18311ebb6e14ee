/*
 * Turns the cover count and box size into a column and row grid once, and slot then maps each
 * index row-major to a pixel rectangle.
 */
package app.obvoto.shared.controls

import kotlin.math.min

/** Packs up to four child covers in a compact 1, 2, or 2x2 mosaic. */
internal class AlbumCoverGeometry(
    count: Int,
    private val width: Int,
    private val height: Int,
    gap: Int,
) {
    private val columns = if (count > 1) 2 else 1
    private val rows = if (count <= 2) 1 else 2
    /**
     * Clamping turns a negative gap into zero.
     */
    private val space = gap.coerceIn(0, min(width, height))
    private val cellWidth = ((width - space * (columns - 1)) / columns).coerceAtLeast(0)
    private val cellHeight = ((height - space * (rows - 1)) / rows).coerceAtLeast(0)

    fun slot(index: Int): AlbumCoverSlot {
        val column = index % columns
        val row = index / columns
        val x = column * (cellWidth + space)
        val y = row * (cellHeight + space)
        // Edge cells take the leftover pixels: width 101 with gap 4 gives cells of 48, so column 1
        // starts at 52 and is 49 wide.
        return AlbumCoverSlot(
            x = x,
            y = y,
            width = if (column == columns - 1) width - x else cellWidth,
            height = if (row == rows - 1) height - y else cellHeight,
        )
    }
}
