/*
 * Holds one note's id, title, preview text and updated time.
 */
package app.iso.gk.notes

data class NoteSummary(val id: String, val title: String, val preview: String, val updated: Long)
