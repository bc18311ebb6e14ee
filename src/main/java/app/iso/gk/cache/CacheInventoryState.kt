/*
 * Immutable state: a scanning flag, listed apps, a selected set and a message.
 */
package app.iso.gk.cache

data class CacheInventoryState(
    val scanning: Boolean = false,
    val apps: List<CacheInventory.App> = emptyList(),
    val selected: Set<String> = emptySet(),
    val message: String = "",
)
