/*
 * Holds the cache cleaner screen's display text, busy flags, progress counts, app rows and
 * optional result.
 */
package app.obvoto.shared.screens

/**
 * Defaults describe an idle screen, and total starts at 1, so done divided by total gives 0 rather
 * than a zero division.
 */
data class CacheCleanerContentState(
    val summary: String = "",
    val detail: String = "",
    val speed: String = "",
    val speedEnabled: Boolean = true,
    val status: String = "",
    val scanning: Boolean = false,
    val running: Boolean = false,
    val done: Int = 0,
    val total: Int = 1,
    val allSelected: Boolean = false,
    val allEnabled: Boolean = false,
    val runLabel: String = "Run",
    val runEnabled: Boolean = false,
    val apps: List<CacheCleanerAppItem> = emptyList(),
    val result: CacheCleanerResult? = null,
)
