/*
 * Holds one listed item: name, directory flag, size and an optional root string.
 */
package app.iso.gk.sync

data class ViewingEntry(
    val name: String,
    val directory: Boolean,
    val size: Long,
    val root: String = "",
)
