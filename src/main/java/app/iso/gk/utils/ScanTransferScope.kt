package app.iso.gk.utils

/**
 * Two scopes overlap when either is unknown, they share a URI, or a folder of one
 * equals or lies inside a folder of the other.
 */
data class ScanTransferScope(
    val folders: Set<String>,
    val uris: Set<String> = emptySet(),
    val unknown: Boolean = false
) {
    fun overlaps(other: ScanTransferScope): Boolean =
        unknown || other.unknown ||
            uris.any { it in other.uris } ||
            folders.any { folder ->
                other.folders.any { folder == it || folder.startsWith(it.trimEnd('/') + "/") ||
                    it.startsWith(folder.trimEnd('/') + "/") }
            }
}
