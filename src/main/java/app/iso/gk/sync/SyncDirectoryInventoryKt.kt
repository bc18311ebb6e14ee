/*
 * Builds the short text shown while a sync runs: a label for the pair, a detail line with the
 * batch prefix removed, and the name of the folder being worked on.
 */
@file:JvmName("SyncDirectoryInventoryKt")

package app.iso.gk.sync

/**
 * The trimmed pair name is dropped when empty and is joined to the batch label with no separator.
 * If both are absent, the result is null.
 */
internal fun syncPairProgressLabel(
    pairName: String?,
    batch: SyncFolderBatchProgress?,
): String? = listOfNotNull(
    pairName?.trim()?.takeIf(String::isNotEmpty),
    batch?.label,
).joinToString("").ifEmpty { null }

/**
 * The detail loses its leading "Folder <current>" text. If what remains is blank, the result is
 * null.
 */
internal fun compactSyncDetail(detail: String, batch: SyncFolderBatchProgress?): String? {
    val current = batch?.let { "Folder ${it.current}" }
    return (current?.let { detail.removePrefix(it) } ?: detail)
        .takeIf(String::isNotBlank)
}

internal fun syncProgressFolder(
    detail: String,
    batch: SyncFolderBatchProgress?,
    pairName: String?,
    filePath: String? = null,
): String {
    val currentPrefix = batch?.let { "Folder ${it.current}" }
    // The cases are checked in order. "Checking folder · a/b" gives "b". With no detail match, the
    // file path "x\\y\\z.txt" gives "x/y" and then "y", while "z.txt" falls back to the pair name.
    val path = when {
        detail.startsWith("Checking folder · ") ->
            detail.removePrefix("Checking folder · ")
        currentPrefix != null && detail.startsWith(currentPrefix) ->
            detail.removePrefix(currentPrefix).substringBefore(" · ")
        filePath != null -> filePath.replace('\\', '/')
            .substringBeforeLast('/', missingDelimiterValue = "")
            .ifBlank { pairName.orEmpty() }
        else -> pairName.orEmpty()
    }
    // A blank result, for example when there is no pair name, becomes "Folder".
    return path.substringAfterLast('/').ifBlank { "Folder" }
}

/**
 * An empty directory means the paired root. Other paths are cut to 320 characters.
 */
internal fun syncDiscoveryDetail(directory: String): String = if (directory.isEmpty()) {
    "Checking paired folder"
} else {
    "Checking folder · ${directory.take(320)}"
}
