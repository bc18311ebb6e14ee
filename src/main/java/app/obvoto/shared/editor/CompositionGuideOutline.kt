/*
 * An outline rectangle in preview pixels, with selection and highlight flags.
 */
package app.obvoto.shared.editor

data class CompositionGuideOutline(
    val bounds: PipRect,
    val selected: Boolean = false,
    val highlighted: Boolean = false,
)
