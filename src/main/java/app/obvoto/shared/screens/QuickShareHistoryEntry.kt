/*
 * Immutable record of one quick-share history item; canDelete is false unless a caller sets it
 * explicitly.
 */
package app.obvoto.shared.screens

data class QuickShareHistoryEntry(
    val id: String,
    val day: String,
    val time: String,
    val method: String,
    val description: String,
    val files: List<QuickShareHistoryFile>,
    val canDelete: Boolean = false,
)
