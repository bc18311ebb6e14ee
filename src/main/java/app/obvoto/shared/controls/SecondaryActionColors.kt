package app.obvoto.shared.controls

import androidx.compose.ui.graphics.Color

/**
 * Colours for a secondary action: its container and its content.
 */
data class SecondaryActionColors(
    val container: Color,
    val content: Color,
)
