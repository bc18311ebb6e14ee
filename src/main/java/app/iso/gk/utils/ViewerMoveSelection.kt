/*
 * Works out which viewer items a move applies to and which position the viewer lands on after
 * items are removed. Without multi-selection only the current item is used. The landing position
 * is an index into the list as it stands once the removed items are filtered out.
 */
package app.iso.gk.utils

object ViewerMoveSelection {
    fun <T> resolve(items: Iterable<T>, current: T?, multi: Boolean, selected: Set<String>, key: (T) -> String): List<T> =
        resolveSources(sequenceOf(items), current, multi, selected, key)

    fun <T, K> resolveSources(sources: Sequence<Iterable<T>>, current: T?, multi: Boolean, selected: Set<K>, key: (T) -> K): List<T> {
        if (!multi) return listOfNotNull(current)
        if (selected.isEmpty()) return emptyList()
        val remaining = selected.toMutableSet()
        return buildList {
            for (source in sources) {
                // Each key is removed from the set when it first matches, so a key that appears in
                // several sources yields only its first item. The walk stops early once every
                // selected key has been found.
                for (item in source) if (remaining.remove(key(item))) {
                    add(item)
                    if (remaining.isEmpty()) return@buildList
                }
            }
        }
    }

    fun nextIndex(ids: List<Long>, current: Long?, removed: Set<Long>) =
        nextItemIndex(ids, current, removed) { it }

    fun <T> nextItemIndex(items: List<T>, current: Long?, removed: Set<Long>, id: (T) -> Long): Int? {
        // A null or absent current item falls back to index 0.
        val currentIndex = items.indexOfFirst { current != null && id(it) == current }.coerceAtLeast(0)
        // First kept item at or after the current position, otherwise the last kept item before it.
        val next = items.indices.firstNotNullOfOrNull { i -> id(items[i]).takeIf { it !in removed && i >= currentIndex } }
            ?: items.indices.reversed().firstNotNullOfOrNull { i -> id(items[i]).takeIf { it !in removed } } ?: return null
        // Returns the chosen id's position among the kept items. For ids [1,2,3,4], current 3 and
        // removed {3,4}, no kept item lies at or after index 2, so id 2 is chosen and the result
        // is index 1. Returns null when every item is removed.
        return items.asSequence().map(id).filter { it !in removed }.indexOfFirst { it == next }
    }
}
