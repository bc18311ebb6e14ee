/*
 * Toggles an item's kept state without unkeeping a group's last kept item.
 */
package app.iso.gk.utils

fun <K> toggleDuplicateKeeper(kept: Set<K>, group: Set<K>, item: K): Set<K> = when {
    item !in group -> kept
    item !in kept -> kept + item
    group.any { it != item && it in kept } -> kept - item
    else -> kept
}
