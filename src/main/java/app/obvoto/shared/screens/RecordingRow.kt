/*
 * Holds one recording row, with duration kept as preformatted text rather than a number.
 */
package app.obvoto.shared.screens

data class RecordingRow(
    val id: String,
    val name: String,
    val duration: String,
)
