package app.obvoto.shared.editor

/**
 * Horizontal start and end of a selection; nothing here requires startX ≤ endX.
 */
data class FilmstripSelection(val startX: Float, val endX: Float)
