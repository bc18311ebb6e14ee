/*
 * Groups a Compose text style with primary, on-primary and outline colors for the cache cleaner
 * screen.
 */
package app.obvoto.shared.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

data class CacheCleanerStyle(
    val text: TextStyle,
    val primary: Color,
    val onPrimary: Color,
    val outline: Color,
)
