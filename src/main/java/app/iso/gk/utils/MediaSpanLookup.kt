/*
 * Supplies GridLayoutManager span sizes from a lambda. When uniformSize reports one size for all
 * items, span and row indexes are computed arithmetically; otherwise they come from indexAt,
 * groupAt or the superclass scan.
 */
package app.iso.gk.utils

import androidx.recyclerview.widget.GridLayoutManager

/** Span lookup for a media grid, with span index and group index caching enabled. */
class MediaSpanLookup(
    private val sizeAt: (Int) -> Int,
    private val uniformSize: () -> Int?,
    private val indexAt: ((Int) -> Int)? = null,
    private val groupAt: ((Int) -> Int)? = null,
) : GridLayoutManager.SpanSizeLookup() {
    init {
        isSpanIndexCacheEnabled = true
        isSpanGroupIndexCacheEnabled = true
    }
    override fun getSpanSize(position: Int) = sizeAt(position)
    override fun getSpanIndex(position: Int, spanCount: Int): Int {
        val size = uniformSize()
        return when {
            // Single-span items fill rows left to right: with 4 spans, position 9 sits at index 1
            // in group 2.
            size == 1 -> position % spanCount
            // Full-width items each take a row of their own.
            size == spanCount -> 0
            else -> indexAt?.invoke(position) ?: super.getSpanIndex(position, spanCount)
        }
    }
    override fun getSpanGroupIndex(position: Int, spanCount: Int): Int {
        val size = uniformSize()
        return when {
            size == 1 -> position / spanCount
            size == spanCount -> position
            else -> groupAt?.invoke(position) ?: super.getSpanGroupIndex(position, spanCount)
        }
    }
}
