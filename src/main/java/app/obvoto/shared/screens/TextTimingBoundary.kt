/*
 * Start and end of a text's visible span, each with a marker, a title, and labels for editing and
 * capturing it.
 */
package app.obvoto.shared.screens

enum class TextTimingBoundary(
    val marker: String,
    val title: String,
    val editDescription: String,
    val captureDescription: String
) {
    START("A", "Appears at", "Text appears at", "Capture text start at playhead"),
    END("B", "Disappears at", "Text disappears at", "Capture text end at playhead")
}
