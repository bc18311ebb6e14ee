package app.iso.gk.cache

/** State of the current or last cache-clearing run, published through [CacheRun]. */
data class CacheRunState(
    val running: Boolean = false,
    val label: String = "Ready",
    val total: Int = 0,
    val done: Int = 0,
    val cleared: Int = 0,
    val skipped: Int = 0,
    val reduction: Long = 0,
    val results: Map<String, String> = emptyMap(),
    val runId: String = "",
    val finishedAt: Long = 0,
    val completed: Boolean = false,
    val lifetimeReduction: Long = 0,
)
