/*
 * Preview placement of one media: slot, media frame, rotation.
 */
package app.obvoto.shared.editor

data class CompositionPreviewPane(
    val id: Long,
    val slot: PipRect,
    val mediaFrame: PipRect,
    val rotation: Float,
)
