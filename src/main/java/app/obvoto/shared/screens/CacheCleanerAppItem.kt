/*
 * Immutable data for one app entry, with its selected and enabled flags.
 */
package app.obvoto.shared.screens

data class CacheCleanerAppItem(
    val id: String,
    val name: String,
    val detail: String,
    val selected: Boolean,
    val enabled: Boolean,
)
