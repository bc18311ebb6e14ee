/*
 * Bundles seven Compose colors into one immutable value with equality and copy support.
 */
package app.obvoto.shared.screens

import androidx.compose.ui.graphics.Color

data class ExtractedTextColors(
    val text: Color,
    val secondaryText: Color,
    val card: Color,
    val outline: Color,
    val primary: Color,
    val onPrimary: Color,
    val handle: Color,
)
