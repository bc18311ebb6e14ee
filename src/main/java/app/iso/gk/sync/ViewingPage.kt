/*
 * Pairs a list of ViewingEntry items with a next string.
 */
package app.iso.gk.sync

data class ViewingPage(
    val entries: List<ViewingEntry>,
    val next: String,
)
