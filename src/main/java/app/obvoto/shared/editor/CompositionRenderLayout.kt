/*
 * Output canvas size with a render pane for each id.
 */
package app.obvoto.shared.editor

data class CompositionRenderLayout(
    val width: Int,
    val height: Int,
    val panes: Map<Long, CompositionRenderPane>,
)
