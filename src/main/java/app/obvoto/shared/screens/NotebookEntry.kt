/*
 * Holds one notebook entry's id, title, preview text and date, all as strings.
 */
package app.obvoto.shared.screens

data class NotebookEntry(
    val id: String,
    val title: String,
    val preview: String,
    val date: String,
)
