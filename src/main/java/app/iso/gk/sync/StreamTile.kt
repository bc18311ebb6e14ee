/*
 * Pairs a root entry with an optional entry and a path.
 */
package app.iso.gk.sync

internal data class StreamTile(
    val root: ViewingEntry,
    val entry: ViewingEntry?,
    val path: String
)
