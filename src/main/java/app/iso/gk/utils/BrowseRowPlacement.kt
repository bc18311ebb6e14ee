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
    if (albumBlocks) {
        rebuildAlbumBlocks(
            count = count,
            columns = columns,
            seed = seed,
            enabled = showAds,
            omitted = omitted,
            adSpan = adSpan,
            sourceSpan = sourceSpan,
        )
    } else {
        // Randomized row blocks apply in list mode or with 3+ columns. Rows before the first and
        // between later ads are 5 and 10 on 3+ columns and 4 and 4 otherwise.
        rebuild(
            count = count,
            columns = columns,
            wide = list,
            randomRowBlocks = list || columns >= 3,
            seed = seed,
            enabled = showAds,
            omitted = omitted,
            firstRows = if (columns >= 3) 5 else 4,
            repeatRows = if (columns >= 3) 10 else 4,
            adColumns = adSpan,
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
