/*
 * Converts a TextView's current color, pixel text size and typeface into a Compose TextStyle.
 */
package app.iso.gk.viewholder

import android.widget.TextView

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

// Carries the TextView's color, size and typeface over to a Compose TextStyle
@Composable
internal fun captionStyle(view: TextView): TextStyle {
    val density = LocalDensity.current
    // toSp is a Density extension, so this scope is needed: 42px at density 3 with font scale 1
    // gives 14sp.
    return with(density) {
        TextStyle(
            color = Color(view.currentTextColor),
            fontSize = view.textSize.toSp(),
            fontFamily = FontFamily(view.typeface)
        )
    }
}
