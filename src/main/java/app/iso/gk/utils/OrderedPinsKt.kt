/*
 * Reorders items into bands: standard-ranked items sorted by rank, then pinned items, then
 * favorites, then everything else. Both sorts are stable, so ties and unranked bands keep their
 * input order.
 */
@file:JvmName("OrderedPinsKt")

package app.iso.gk.utils

internal fun <T> orderBrowsePriorities(
    items: List<T>,
    pinnedKeys: Collection<String> = emptyList(),
    isFavorite: ((T) -> Boolean)? = null,
    pinOrder: PinnedBrowseOrder = PinnedBrowseOrder.PIN_SEQUENCE,
    standardRank: ((T) -> Int?)? = null,
    groupPinKey: ((T) -> String?)? = null,
    key: (T) -> String,
): List<T> {
    // With nothing to rank by, the input list is returned as-is.
    if (pinnedKeys.isEmpty() && isFavorite == null && standardRank == null) return items
    // Under PIN_SEQUENCE each key ranks by its position, so ["b","a"] gives b=0 and a=1. Otherwise
    // every pinned key ranks 0 and pinned items stay in input order.
    val rankLookup = if (pinOrder == PinnedBrowseOrder.PIN_SEQUENCE) {
        pinnedKeys.withIndex().associate { it.value to it.index }
    } else {
        pinnedKeys.associateWith { 0 }
    }
    val standard = mutableListOf<Pair<Int, T>>()
    val pinned = mutableListOf<RankedPin<T>>()
    val favorites = mutableListOf<T>()
    val regular = ArrayList<T>(items.size)
    items.forEach { item ->
        val standardPosition = standardRank?.invoke(item)
        if (standardPosition != null) {
            standard += standardPosition to item
            return@forEach
        }
        val rank = if (rankLookup.isNotEmpty()) {
            // An item matches by its own key first and falls back to its group key.
            rankLookup[key(item)] ?: groupPinKey?.invoke(item)?.let(rankLookup::get)
        } else {
            null
        }
        val isOfficialFavorite = isFavorite?.invoke(item) == true
        when {
            rank != null -> pinned += RankedPin(rank, isOfficialFavorite, item)
            isOfficialFavorite -> favorites += item
            else -> regular += item
        }
    }
    // If every item landed in regular, the original list is returned.
    if (standard.isEmpty() && pinned.isEmpty() && favorites.isEmpty()) return items
    standard.sortBy { it.first }
    val pinnedSorted = if (pinOrder == PinnedBrowseOrder.PIN_SEQUENCE) {
        // Within an equal rank, such as two items sharing one group pin, favorites come first.
        pinned.sortedWith(compareBy<RankedPin<T>> { it.rank }.thenByDescending { it.favorite })
    } else {
        pinned
    }
    return buildList(items.size) {
        standard.forEach { add(it.second) }
        pinnedSorted.forEach { add(it.item) }
        addAll(favorites)
        addAll(regular)
    }
}
