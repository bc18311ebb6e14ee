/*
 * Flags whether undo and redo are available; both default to false.
 */
package app.obvoto.shared.screens

data class TextEditorHistory(
    val canUndo: Boolean = false,
    val canRedo: Boolean = false
)
