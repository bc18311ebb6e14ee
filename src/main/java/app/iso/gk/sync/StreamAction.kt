/*
 * Builds a handler that plays the tile's path under root with the entry's size, or opens root when
 * the entry is null.
 */
package app.iso.gk.sync

internal fun streamAction(
    entry: ViewingEntry?,
    open: (ViewingEntry) -> Unit,
    root: ViewingEntry,
    play: (root: String, path: String, size: Long) -> Unit,
    tile: StreamTile
): () -> Unit = {
    val found = entry
    if (found == null) open(root) else play(root.root, tile.path, found.size)
}
