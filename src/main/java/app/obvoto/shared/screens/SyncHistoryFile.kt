package app.obvoto.shared.screens

/** One copied file surfaced in the sync history. */
data class SyncHistoryFile(
    val id: String,
    val source: String,
    val destination: String,
    val sourceLocal: Boolean,
    val destinationLocal: Boolean,
    val status: String,
    val date: String,
    val previewPath: String? = null,
)
