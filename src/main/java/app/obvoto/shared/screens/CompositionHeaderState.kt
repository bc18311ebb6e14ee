/*
 * Carries the composition header's toggles, orientation text and undo/redo availability,
 * defaulting to landscape with every flag off.
 */
package app.obvoto.shared.screens

data class CompositionHeaderState(
    val overlay: Boolean = false,
    val orientation: String = "Landscape",
    val preview: Boolean = false,
    val busy: Boolean = false,
    val canUndo: Boolean = false,
    val canRedo: Boolean = false,
)
