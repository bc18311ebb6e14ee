/*
 * Chooses a display style for each row of a folder listing and computes ad positions on a grid
 * measured in SPANS units. rowStyles picks one style per row. folderPositions passes those styles
 * to GridAdPositions so ads can be placed between blocks of rows. homePositions does the same for
 * a grid with a plain column count.
 */
package app.iso.gk.utils

object FolderGridLayout {
    /**
     * 840 divides evenly by every column count from 1 to 8, so span is exact for any
     * effectiveColumns.
     */
    const val SPANS = 840

    data class Style(
        val layout: LibraryViewType,
        val columns: Int,
    ) {
        val grid get() = layout == LibraryViewType.GRID
        /**
         * Non-grid layouts take a full row. In GRID, columns=12 is clamped to 8, which gives span
         * 105.
         */
        val effectiveColumns get() = if (grid) columns.coerceIn(1, 8) else 1
        val span get() = SPANS / effectiveColumns
    }

    /**
     * A file groups under its parent path: /a/b.jpg gives /a, while /x.jpg and a path with no
     * slash both give /.
     */
    fun group(path: String, directory: Boolean): String =
        if (directory) path else path.substringBeforeLast('/', "/").ifEmpty { "/" }

    fun rowStyles(
        directories: List<Boolean>,
        groups: List<String>,
        savedStyles: Map<String, Style>,
        defaultStyle: Style,
        insideFolder: Boolean,
    ): List<Style> {
        // Directory rows inside a folder keep PATH if the default layout uses it and otherwise use
        // LIST, always with one column.
        val directoryStyle = Style(
            layout = if (defaultStyle.layout == LibraryViewType.PATH) LibraryViewType.PATH else LibraryViewType.LIST,
            columns = 1,
        )
        return directories.mapIndexed { index, directory ->
            when {
                insideFolder && directory -> directoryStyle
                else -> savedStyles[groups[index]] ?: defaultStyle
            }
        }
    }

    fun homePositions(
        count: Int,
        style: Style,
        columns: Int,
        seed: Int,
        showAds: Boolean,
        omittedAds: Set<Int>,
    ): GridAdPositions {
        val positions = GridAdPositions()
        val itemSpan = itemSpan(columns, !style.grid)
        // At three or more grid columns an ad is two items wide.
        val adSpan = if (style.grid && columns >= 3) itemSpan * 2 else itemSpan
        positions.rebuildAlbumBlocks(
            count = count,
            columns = columns,
            seed = seed,
            enabled = showAds,
            omitted = omittedAds,
            adSpan = adSpan,
            sourceSpan = { itemSpan },
        )
        // Passes SPANS / columns (210 for four columns), which matches the SPANS-wide rows used by
        // folderPositions.
        positions.scaleSpans(SPANS / columns)
        return positions
    }

    fun folderPositions(
        directories: List<Boolean>,
        groups: List<String>,
        styles: List<Style>,
        defaultStyle: Style,
        seed: Int,
        showAds: Boolean,
        omittedAds: Set<Int>,
        fitsAd: (Int) -> Boolean,
    ): GridAdPositions = GridAdPositions().also {
        // Rows here are counted in SPANS. A block breaks at a directory row, right after one, or
        // where the group changes. A grid row is ad-eligible only when fitsAd accepts it.
        it.rebuildAlbumBlocks(
            count = directories.size,
            columns = SPANS,
            seed = seed,
            enabled = showAds,
            omitted = omittedAds,
            adSpan = defaultStyle.adSpan(),
            adSpanAt = { styles[it].adSpan() },
            breakBefore = { index ->
                index > 0 && (
                    directories[index] ||
                        directories[index - 1] ||
                        groups[index] != groups[index - 1]
                    )
            },
            adEligible = { index -> !styles[index].grid || fitsAd(index) },
            sourceSpan = { styles[it].span },
        )
    }

    /**
     * In a grid with three or more columns the ad span doubles, so three columns turns 280 into
     * 560.
     */
    private fun Style.adSpan() = span * if (grid && effectiveColumns >= 3) 2 else 1

    fun itemSpan(columns: Int, fullWidth: Boolean): Int =
        if (fullWidth) columns else 1
}
