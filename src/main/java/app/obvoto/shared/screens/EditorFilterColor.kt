/*
 * Pairs a labelled color swatch with whether it is currently selected.
 */
package app.obvoto.shared.screens

import androidx.compose.ui.graphics.Color

data class EditorFilterColor(
    val label: String,
    val color: Color,
    val selected: Boolean,
)
