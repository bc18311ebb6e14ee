/*
 * Turns a preset and a slider amount into a color change on packed ARGB pixels. The amount is
 * first clamped into the preset's control range by value. Then matrix builds a 4x5 color matrix
 * for linear presets, and argbTransform wraps either that matrix or, for Gamma, Luminance and
 * WhiteBalance, a per-channel function. applyToImage sends spatial presets to
 * applySpatialPhotoFilter instead. Both argbTransform paths edit the array in place and keep each
 * pixel's alpha byte.
 */
package app.obvoto.shared.editor

import androidx.compose.ui.graphics.ColorMatrix
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * amount defaults to the control's initial value, so a bare PhotoColorFilter(preset) starts where
 * initialFilter does; tint is read only by the Color preset.
 */
data class PhotoColorFilter(
    val preset: PhotoColorPreset = PhotoColorPreset.None,
    val amount: Float = preset.control?.initial ?: 0f,
    val tint: Int = 0x50FF0000,
) {
    /**
     * Effective slider value: a finite amount is clamped into the control's min..max, NaN or
     * infinity falls back to initial, and presets without a control read 0.
     */
    private val value: Float
        get() = preset.control?.let { amount.takeIf(Float::isFinite)?.coerceIn(it.min, it.max) ?: it.initial } ?: 0f

    /**
     * Null means the preset is not a pure color matrix: Gamma, Luminance and WhiteBalance are
     * handled in argbTransform, and the rest are spatial; None yields identity.
     */
    fun matrix(): ColorMatrix? = when (preset) {
        PhotoColorPreset.None -> ColorMatrix()
        PhotoColorPreset.Brightness -> diagonal(1f, 255f * value)
        // Contrast pivots around mid-gray: at value 2 the translate is -127.5, so 127.5 stays put
        // and 200 becomes 272.5, which filterArgb clamps to 255.
        PhotoColorPreset.Contrast -> diagonal(value, (1f - value) * 127.5f)
        PhotoColorPreset.Saturation -> saturation(value)
        PhotoColorPreset.Hue -> hue(value)
        PhotoColorPreset.Gray -> saturation(0f)
        PhotoColorPreset.Color -> tintMatrix()
        PhotoColorPreset.FalseColor -> falseColor(value)
        PhotoColorPreset.Invert -> diagonal(-1f, 255f)
        PhotoColorPreset.Sepia -> sepia(value)
        PhotoColorPreset.Gamma, PhotoColorPreset.Luminance, PhotoColorPreset.WhiteBalance,
        PhotoColorPreset.Blur, PhotoColorPreset.Vignette, PhotoColorPreset.Pixelation,
        PhotoColorPreset.Sketch, PhotoColorPreset.Toon, PhotoColorPreset.Swirl,
        PhotoColorPreset.Crosshatch, PhotoColorPreset.Sobel, PhotoColorPreset.Halftone,
        PhotoColorPreset.Kuwahara -> null
    }

    fun applyToImage(
        pixels: IntArray,
        width: Int,
        height: Int,
        checkCancelled: () -> Unit = {},
    ) {
        // The Long product avoids Int overflow, so a size mismatch fails the check instead of
        // wrapping.
        require(width > 0 && height > 0 && width.toLong() * height == pixels.size.toLong())
        // Every preset that has a null matrix and is not handled in argbTransform is marked
        // spatial, so this branch never reaches argbTransform's exception.
        if (preset.spatial) applySpatialPhotoFilter(preset, value, pixels, width, height, checkCancelled) else argbTransform()(pixels)
    }

    fun argbTransform(): (IntArray) -> Unit {
        // Matrix presets return early; value is captured below only for the per-channel presets.
        matrix()?.let { return { pixels -> it.filterArgb(pixels) } }
        val currentValue = value
        val rgb: (Int, Int, Int) -> Int = when (preset) {
            PhotoColorPreset.Gamma -> {
                // 256-entry lookup built once per transform, e.g. value 2 maps 128 to
                // (128/255)^2*255, about 64.
                val table = IntArray(256) { (it / 255f).pow(currentValue).toChannel() };
                { red, green, blue -> table[red] shl 16 or (table[green] shl 8) or table[blue] }
            }

            PhotoColorPreset.Luminance -> {
                // Pixels whose weighted brightness reaches the cutoff become white, and all others
                // become black.
                val cutoff = 255f * currentValue;
                { red, green, blue ->
                    if (0.2125f * red + 0.7154f * green + 0.0721f * blue >= cutoff) 0xFFFFFF else 0
                }
            }

            PhotoColorPreset.WhiteBalance -> {
                // Strength is signed and asymmetric around 5000: 6500 gives 0.09, while 4000 gives
                // -0.4.
                val strength = (currentValue - 5_000f) * if (currentValue < 5_000f) 0.0004f else 0.00006f;
                { red, green, blue -> whiteBalance(red / 255f, green / 255f, blue / 255f, strength) }
            }

            else -> throw IllegalStateException("Missing photo filter")
        }
        return { pixels ->
            for (index in pixels.indices) {
                val color = pixels[index]
                // -0x1000000 is the 0xFF000000 alpha mask; every rgb branch returns only the low
                // 24 bits, so alpha survives unchanged.
                pixels[index] = color and -0x1000000 or rgb(color ushr 16 and 0xff, color ushr 8 and 0xff, color and 0xff)
            }
        }
    }

    // Rotates the chroma (I/Q) components in YIQ space by the given angle.
    private fun hue(degrees: Float): ColorMatrix {
        val radians = -degrees * PI / 180.0
        val cosine = cos(radians).toFloat()
        val sine = sin(radians).toFloat()
        val luma = floatArrayOf(0.299f, 0.587f, 0.114f)
        val yiq = floatArrayOf(0.595716f, -0.274453f, -0.321263f)
        val yiq2 = floatArrayOf(0.211456f, -0.522591f, 0.31135f)
        val iyiq = floatArrayOf(0.9563f, -0.2721f, -1.107f)
        val iyiq2 = floatArrayOf(0.621f, -0.6474f, 1.7046f)
        // Starts from identity and overwrites only the 3x3 RGB block, so the alpha row and offset
        // column stay untouched.
        return ColorMatrix().also { matrix ->
            repeat(3) { row ->
                repeat(3) { channel ->
                    val y = yiq[channel] * cosine - yiq2[channel] * sine
                    val i = yiq[channel] * sine + yiq2[channel] * cosine
                    matrix.values[row * 5 + channel] = luma[channel] + iyiq[row] * y + iyiq2[row] * i
                }
            }
        }
    }

    /**
     * Red follows weighted brightness times amount, green is zeroed and blue gets the opposite
     * ramp: at amount 1 white becomes pure red and black becomes blue 128.
     */
    private fun falseColor(amount: Float): ColorMatrix {
        val level = amount / 2f
        return ColorMatrix(floatArrayOf(
            amount * 0.2125f, amount * 0.7154f, amount * 0.0721f, 0f, 0f,
            0f, 0f, 0f, 0f, 0f,
            -level * 0.2125f, -level * 0.7154f, -level * 0.0721f, 0f, 255f * level,
            0f, 0f, 0f, 1f, 0f,
        ))
    }

    private fun tintMatrix(): ColorMatrix {
        // The tint's top byte sets the blend, so each channel becomes channel*(1-a) + tint
        // channel*a; a top byte of 0 leaves the image unchanged and 0xFF paints the solid tint
        // color.
        val alpha = (tint ushr 24) / 255f
        val preserve = 1f - alpha
        return ColorMatrix(floatArrayOf(
            preserve, 0f, 0f, 0f, (tint ushr 16 and 255) * alpha,
            0f, preserve, 0f, 0f, (tint ushr 8 and 255) * alpha,
            0f, 0f, preserve, 0f, (tint and 255) * alpha,
            0f, 0f, 0f, 1f, 0f,
        ))
    }

    private fun saturation(amount: Float): ColorMatrix {
        // Amount 0 gives every channel the same weighted gray, 1 is identity, and values above 1
        // push channels away from gray.
        val inverse = 1f - amount
        val red = 0.2125f * inverse
        val green = 0.7154f * inverse
        val blue = 0.0721f * inverse
        return ColorMatrix(floatArrayOf(
            red + amount, green, blue, 0f, 0f,
            red, green + amount, blue, 0f, 0f,
            red, green, blue + amount, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        ))
    }

    /**
     * Applies the same scale and offset to R, G and B; Invert passes -1 and 255, so 0 becomes 255.
     */
    private fun diagonal(scale: Float, translate: Float): ColorMatrix = ColorMatrix(floatArrayOf(
        scale, 0f, 0f, 0f, translate,
        0f, scale, 0f, 0f, translate,
        0f, 0f, scale, 0f, translate,
        0f, 0f, 0f, 1f, 0f,
    ))

    private fun sepia(intensity: Float): ColorMatrix {
        // Blends identity with fixed sepia weights; intensity 0 leaves colors unchanged.
        val keep = 1f - intensity
        return ColorMatrix(floatArrayOf(
            keep + .3588f * intensity, .7044f * intensity, .1368f * intensity, 0f, 0f,
            .299f * intensity, keep + .587f * intensity, .114f * intensity, 0f, 0f,
            .2392f * intensity, .4696f * intensity, keep + .0912f * intensity, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        ))
    }
}
