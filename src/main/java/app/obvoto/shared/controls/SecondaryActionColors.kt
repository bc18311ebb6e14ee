package app.obvoto.shared.controls

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

/**
 * Colours for a secondary action: its container and its content.
 */
data class SecondaryActionColors(
    val container: Color,
    val content: Color,
)

/**
 * Colours for a secondary action on [surface]: the surface shaded 12% towards its contrast colour,
 * with that contrast colour as content.
 */
fun secondaryActionColors(surface: Color): SecondaryActionColors {
    val content = if (surface.luminance() > 0.5f) Color.Black else Color.White
    return SecondaryActionColors(container = lerp(surface, content, 0.12f), content = content)
}

/** The scheme with its secondary roles set to [secondaryActionColors] of its surface. */
fun withSharedSecondaryActions(scheme: ColorScheme): ColorScheme {
    val colors = secondaryActionColors(scheme.surface)
    return scheme.copy(secondary = colors.container, onSecondary = colors.content)
}
