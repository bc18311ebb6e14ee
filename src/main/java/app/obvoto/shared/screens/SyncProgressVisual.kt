/*
 * Pure helpers that shape the sync progress panel from plain inputs: which lines show and in what
 * order, the direction arrow, the thumbnail size, the details text and whether the folder-count
 * tile fits. They share no state.
 */
package app.obvoto.shared.screens

internal const val SYNC_REMOVAL_RED: Long = 0xFFE53935

internal const val SYNC_CHECKING_FOLDERS: String = "Checking folders"

/**
 * While checking, only COUNT, PATH and FILE show, in that order; otherwise every entry shows in
 * declaration order.
 */
internal fun syncProgressLineOrder(checking: Boolean): List<SyncProgressLine> {
    return if (checking) {
        listOf(SyncProgressLine.COUNT, SyncProgressLine.PATH, SyncProgressLine.FILE)
    } else {
        SyncProgressLine.entries
    }
}

/**
 * The prefix test ignores case, so "Checking folders" also matches; the preparing labels must fill
 * a whole " · "-separated segment.
 */
internal fun syncIsChecking(preparing: Boolean, discovering: Boolean, detail: String): Boolean =
    preparing || discovering || detail.startsWith("Checking folder", ignoreCase = true) ||
        detail.split(" · ").any { it == "Preparing receiver" || it == "Preparing sender" }

internal fun syncProgressArrow(incoming: Boolean?): String = when (incoming) {
    true -> "↓"
    false -> "↑"
    null -> "↔"
}

/** The widest thumbnail the panel width can hold; 0 hides the thumbnail on narrow panels. */
internal fun syncProgressThumbnailSize(widthDp: Float): Int = when {
    widthDp >= 520f -> 64
    widthDp >= 220f -> 40
    else -> 0
}

internal fun syncProgressDetailsLine(completed: Int, total: Int, size: String?, dimensions: String?): String {
    // A total of 0 or less shows as an ellipsis, e.g. 3 and 0 give "3/…"; blank size or dimensions
    // are dropped, so "2 MB", null, 3 and 10 give "2 MB · 3/10".
    val progress = if (total > 0) "$completed/$total" else "$completed/…"
    return listOfNotNull(size?.takeIf(String::isNotBlank), dimensions?.takeIf(String::isNotBlank), progress)
        .joinToString(" · ")
}

/** The folder-count tile is only shown on wide or landscape panels. */
internal fun showSyncFolderCount(widthDp: Float, heightDp: Float): Boolean =
    widthDp >= 600f || widthDp > heightDp
