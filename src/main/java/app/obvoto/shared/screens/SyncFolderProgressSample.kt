package app.obvoto.shared.screens

/** Progress sample for an active sync. */
data class SyncFolderProgressSample(
    val completed: Int,
    val total: Int,
    val bytes: Long,
    val totalBytes: Long,
    val preparing: Boolean = false,
    val incoming: Boolean = false,
    val countsKnown: Boolean = false,
)
