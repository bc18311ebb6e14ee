package app.iso.gk.utils

/**
 * Rebuilds Browse row placement, either as album blocks or as a plain
 * grid or list.
 */
internal fun GridAdPositions.rebuildBrowseRows(
    count: Int,
    columns: Int,
    seed: Int,
    showAds: Boolean,
    omitted: Set<Int>,
    list: Boolean,
    albumBlocks: Boolean = false,
    sourceSpan: (Int) -> Int,
) {
    // Ads span the full row in list mode, two cells on wide grids, one otherwise.
    val adSpan = if (list) columns else if (columns >= 3) 2 else 1
    // seed is passed on as the period in both branches.
    if (albumBlocks) {
        rebuildAlbumBlocks(
            count = count,
            columns = columns,
            period = seed,
            showAds = showAds,
            omittedRows = omitted,
            adSpan = adSpan,
            sourceSpan = sourceSpan,
        )
    } else {
        // The tight mix applies in list mode or with 3+ columns. Periods are 5 and 10 on 3+
        // columns and 4 and 4 otherwise. Breathing applies only at 2 or fewer columns.
        rebuild(
            count = count,
            columns = columns,
            tightMix = list || columns >= 3,
            period = seed,
            showAds = showAds,
            omittedRows = omitted,
            tightPeriod = if (columns >= 3) 5 else 4,
            tightFallbackPeriod = if (columns >= 3) 10 else 4,
            breatheWhenSparse = columns <= 2,
            adSpan = adSpan,
            sourceSpan = sourceSpan,
        )
    }
}

/**
 * Visits each folder heading and, unless the folder is collapsed, its media
 * and then its child folders.
 */
fun MediaPathTree.visitVisible(
    collapsed: Set<String>,
    heading: (MediaPathTree.Folder, Boolean) -> Unit,
    entry: (Int) -> Unit,
) {
    fun visit(folder: MediaPathTree.Folder) {
        // Collapsed state is keyed by folder path. A collapsed folder still gets its heading, but
        // nothing beneath it is visited.
        val closed = folder.path in collapsed
        heading(folder, closed)
        if (closed) return
        // Preorder: a folder's media come before its child folders.
        folder.media.forEach(entry)
        folder.children.forEach(::visit)
    }
    roots.forEach(::visit)
}
