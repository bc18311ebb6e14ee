/*
 * Preview size, canvas-to-screen scale, and placed panes.
 */
package app.obvoto.shared.editor

data class CompositionPreviewViewport(
    val width: Int = 0,
    val height: Int = 0,
    val scale: Float = 1f,
    val panes: List<CompositionPreviewPane> = emptyList(),
)
