/*
 * Stores a wheel color as hue, saturation and brightness, built from RGB with HSV formulas and
 * turned back into a Compose color through Color.hsv.
 */
package app.obvoto.shared.controls

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

internal data class WheelColor(
    val hue: Float,
    val saturation: Float,
    val brightness: Float,
) {
    fun rgb(): Color = Color(Color.hsv(hue, saturation, brightness).toArgb())

    companion object {
        fun from(color: Color, priorHue: Float = 220f): WheelColor {
            val maxChannel = maxOf(color.red, color.green, color.blue)
            val minChannel = minOf(color.red, color.green, color.blue)
            val delta = maxChannel - minChannel
            // Grey colors have no hue of their own, so the previous one is kept.
            val hue = if (delta == 0f) {
                priorHue
            } else {
                // The largest channel picks the sector, e.g. red 1, green 0.5, blue 0 gives delta
                // 1, sector 0.5 and hue 30.
                val sector = when {
                    maxChannel == color.red -> (color.green - color.blue) / delta
                    maxChannel == color.green -> (color.blue - color.red) / delta + 2f
                    else -> (color.red - color.green) / delta + 4f
                }
                (60f * sector + 360f) % 360f
            }
            return WheelColor(
                hue = hue,
                saturation = if (maxChannel == 0f) 0f else delta / maxChannel,
                brightness = maxChannel,
            )
        }
    }
}
