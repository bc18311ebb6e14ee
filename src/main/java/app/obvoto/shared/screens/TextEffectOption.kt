/*
 * Text effect option: a name, optional artwork, and symbol text with its alpha, fully opaque by
 * default.
 */
package app.obvoto.shared.screens

import androidx.compose.ui.graphics.ImageBitmap

data class TextEffectOption(
    val name: String,
    val artwork: ImageBitmap? = null,
    val symbol: String = "Aa",
    val symbolAlpha: Float = 1f
)
