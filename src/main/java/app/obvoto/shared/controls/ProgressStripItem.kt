package app.obvoto.shared.controls

/**
 * One running-operation chip in the compact progress strip: [done] of [total],
 * plus the optional [detail], [duplicateCount], [percent] and [syncLabels].
 */
data class ProgressStripItem(
    val id: String,
    val operation: CountOperation,
    val done: Int,
    val total: Int,
    val detail: String? = null,
    val duplicateCount: Int? = null,
    val percent: Int? = null,
    val syncLabels: SyncStripLabels? = null,
)
