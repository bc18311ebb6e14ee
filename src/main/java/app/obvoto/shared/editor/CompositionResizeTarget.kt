/*
 * Labeled resize handle with bounds, orientation and Float callback.
 */
package app.obvoto.shared.editor

data class CompositionResizeTarget(
    val label: String,
    val bounds: PipRect,
    val vertical: Boolean,
    val resize: (Float) -> Unit,
)
