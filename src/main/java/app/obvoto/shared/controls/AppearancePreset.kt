/*
 * Pairs a hex string with the Compose color that gets drawn.
 */
package app.obvoto.shared.controls

import androidx.compose.ui.graphics.Color

data class AppearancePreset(val hex: String, val color: Color)
