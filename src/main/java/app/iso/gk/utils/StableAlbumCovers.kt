/*
 * Builds a bounded list of album cover items from a series of add calls. Preferred covers come
 * first, then items that match the previous cover list, then the earliest items seen. Callers pass
 * every candidate through add and then read items.
 */
package app.iso.gk.utils

import app.iso.gk.model.MediaItemObj

/** Picks album covers while keeping earlier results that are still present. */
internal class StableAlbumCovers(
    previous: List<MediaItemObj>,
    private val limit: Int = 4,
    private val preferred: List<String> = emptyList(),
) {
    private val chosen = arrayOfNulls<MediaItemObj>(minOf(preferred.size, limit))
    private val previous = previous.take(limit)
    private val retained = arrayOfNulls<MediaItemObj>(this.previous.size)
    private val fallback = ArrayList<MediaItemObj>(limit)

    /**
     * Two items match on a nonzero id or on an equal, non-empty uri; either test alone is enough.
     */
    private fun same(a: MediaItemObj, b: MediaItemObj) =
        (a.id != 0L && a.id == b.id) || (a.uri != null && a.uri.toString().isNotEmpty() && a.uri == b.uri)

    fun add(item: MediaItemObj) {
        // Preferred covers take their slots before retained or fallback items.
        if (chosen.isNotEmpty()) preferred.indexOf(AlbumCoverChoices.identity(item))
            .takeIf { it in chosen.indices }
            ?.let { chosen[it] = item }
        // A retained item keeps the slot of its match in the previous list, so earlier cover order
        // survives; a later match for the same slot overwrites it.
        previous.indexOfFirst { same(it, item) }.takeIf { it >= 0 }?.let { retained[it] = item }
        if (fallback.size < limit) fallback.add(item)
    }

    /**
     * With preferences set, the result is capped at their count; for example, limit 4 with two
     * preferred entries gives at most 2 items.
     */
    private fun effectiveLimit() = if (preferred.isEmpty()) limit else minOf(limit, preferred.size)

    fun items(): List<MediaItemObj> {
        val current = chosen.filterNotNull().toMutableList()
        retained.filterNotNull().forEach { kept ->
            if (current.size < effectiveLimit() && current.none { same(it, kept) }) current += kept
        }
        fallback.forEach { item ->
            if (current.size == effectiveLimit()) return current
            if (current.none { same(it, item) }) current += item
        }
        return current
    }
}
