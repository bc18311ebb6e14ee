/*
 * Shared per-pixel helpers for PhotoColorFilter: channel conversion, the white-balance color
 * function and in-place application of a ColorMatrix to ARGB ints.
 */
@file:JvmName("PhotoColorFilterKt")

package app.obvoto.shared.editor

import androidx.compose.ui.graphics.ColorMatrix
import kotlin.math.roundToInt

/**
 * Clamps to 0..1 before scaling, so out-of-range results saturate; 0.5 gives 128.
 */
internal fun Float.toChannel(): Int = (coerceIn(0f, 1f) * 255f).roundToInt()

// Converts to YIQ, then overlay-blends each channel toward a warm tone scaled by strength.
internal fun whiteBalance(red: Float, green: Float, blue: Float, strength: Float): Int {
    val y = 0.299f * red + 0.596f * green + 0.212f * blue
    val i = 0.587f * red - 0.274f * green - 0.523f * blue
    val q = (0.114f * red - 0.322f * green + 0.311f * blue).coerceIn(-0.5226f, 0.5226f)
    fun mix(channel: Float, warm: Float): Int =
        (channel + ((if (channel < .5f) 2f * channel * warm else 1f - (1f - channel) * 2f * (1f - warm)) - channel) * strength).toChannel()
    return mix(y + i + q, .93f) shl 16 or (mix(.956f * y - .272f * i - 1.105f * q, .54f) shl 8) or mix(.621f * y - .647f * i + 1.702f * q, 0f)
}

fun ColorMatrix.filterArgb(row: IntArray) {
    for (index in row.indices) {
        val color = row[index]
        val red = color ushr 16 and 0xFF
        val green = color ushr 8 and 0xFF
        val blue = color and 0xFF
        // Reads only the R, G, B and offset columns of the rows at 0, 5 and 10; the alpha column
        // and row are ignored, and results are rounded and clamped to 0..255.
        fun channel(offset: Int): Int =
            (values[offset] * red + values[offset + 1] * green + values[offset + 2] * blue + values[offset + 4]).roundToInt().coerceIn(0, 255)
        row[index] = color and -0x1000000 or (channel(0) shl 16) or (channel(5) shl 8) or channel(10)
    }
}
