/*
 * Holds the review-step sync settings and renders them as eight fixed-order lines joined by
 * newlines, one per setting.
 */
package app.obvoto.shared.screens

import app.iso.gk.sync.SyncPlan

/** Immutable policy snapshot for the review step summary. */
data class SyncFolderReviewPolicy(
    val mode: String,
    val source: String = "",
    val excludeHidden: Boolean = false,
    val excludeSubfolders: Boolean = false,
    val deleteEmpty: Boolean = false,
    val instant: Boolean = false,
    val permanent: Boolean = false,
    val nameFilter: String = "",
) {
    fun summary(): String {
        // Matches the mode string against enum constant names exactly and case-sensitively, so any
        // other string gives null.
        val planMode = SyncPlan.Mode.entries.firstOrNull { it.name == mode }
        // An unmatched mode still produces a summary, showing "Unknown" instead of failing.
        val label = planMode?.label ?: "Unknown"
        // A blank source shows "Unchanged" and a blank name filter shows "All", so no line ever
        // ends empty.
        return listOf(
            "Sync method: $label",
            "Source: ${if (source.isBlank()) "Unchanged" else source}",
            "Hidden files: ${if (excludeHidden) "Excluded" else "Included"}",
            "Subfolders: ${if (excludeSubfolders) "Excluded" else "Included"}",
            "Delete empty subfolders: ${if (deleteEmpty) "On" else "Off"}",
            "Instant upload: ${if (instant) "On" else "Off"}",
            "Removals: ${if (permanent) "PERMANENT — cannot be undone" else "Recycle Bin"}",
            "File names: ${nameFilter.ifBlank { "All" }}",
        ).joinToString("\n")
    }
}
