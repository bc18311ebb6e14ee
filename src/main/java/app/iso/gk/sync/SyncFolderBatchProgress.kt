/*
 * Tracks which folder of a batch is being handled, with optional pair progress and a discovery
 * flag. fields flattens this into a number map, and read rebuilds it from a key lookup.
 */
package app.iso.gk.sync

data class SyncFolderBatchProgress(
    val current: Int,
    val total: Int,
    val pair: SyncPairProgress? = null,
    val discovering: Boolean = false
) {
    /**
     * For example, 2 of 5 reads "Folder 2 of 5 found" while discovering, and "2 / 5 folders"
     * otherwise.
     */
    val label get() = if (discovering) "Folder $current of $total found" else "$current / $total folders"
    internal fun fields() = mapOf("folderNumber" to current, "folderTotal" to total) +
        (pair?.fields().orEmpty()) + if (discovering) mapOf("discovering" to 1) else emptyMap()
    internal companion object {
        internal fun read(number: (String) -> Long?): SyncFolderBatchProgress? {
            val current = number("folderNumber") ?: return null
            val total = number("folderTotal") ?: return null
            // Rejects out-of-range input, so folderNumber 3 with folderTotal 2, or 0 of 4, gives
            // null.
            if (current < 1 || current > total || total > 50000) return null
            return SyncFolderBatchProgress(current.toInt(), total.toInt(), SyncPairProgress.read(number), number("discovering") == 1L)
        }
    }
}
