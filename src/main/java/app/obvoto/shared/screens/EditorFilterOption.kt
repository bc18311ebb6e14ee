/*
 * Holds a labelled option with an optional preview image, which is null by default.
 */
package app.obvoto.shared.screens

import androidx.compose.ui.graphics.ImageBitmap

data class EditorFilterOption(
    val label: String,
    val preview: ImageBitmap? = null,
)
