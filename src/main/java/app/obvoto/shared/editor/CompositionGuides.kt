package app.obvoto.shared.editor

/**
 * The outlines and controls drawn together over one composition.
 */
data class CompositionGuides(
    val outlines: List<CompositionGuideOutline>,
    val controls: List<CompositionGuideControl>,
)
