/*
 * Where one media renders: its frame and its slot.
 */
package app.obvoto.shared.editor

data class CompositionRenderPane(
    val frame: PipRect,
    val slot: PipRect,
)
