package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Themed sample surface for theme pickers.
 *
 * Renders a full-width [Surface] filled with [accent] in a rounded shape, drawing a sample
 * text label in [foreground] so pickers can preview accent/contrast combinations at a glance.
 * Defaults: body text at 22sp, 16dp corners, 20dp padding, center-start alignment.
 *
 * @param accent The surface fill color.
 * @param foreground The sample text color.
 * @param modifier Modifier applied to the outer [Surface].
 * @param sample Sample text to preview accent and foreground.
 * @param style Typography style for the sample text.
 * @param cornerRadius Corner radius of the surface.
 * @param padding Content padding around the sample text.
 * @param alignment Alignment of the sample text within the padded area.
 */
@Composable
fun AppearancePreview(
    accent: Color,
    foreground: Color,
    modifier: Modifier = Modifier,
    sample: String = "Aa \u00b7 obvoTo",
    style: TextStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 22.sp),
    cornerRadius: Dp = 16.dp,
    padding: PaddingValues = PaddingValues(20.dp),
    alignment: Alignment = Alignment.CenterStart,
) {
    // The text takes its colour from contentColor, so foreground shows through unless the style
    // sets its own colour. The contentDescription is fixed, so screen readers hear the same label
    // whatever the sample says.
    Surface(
        modifier =
            modifier
                .fillMaxWidth()
                .semantics { contentDescription = "Theme preview" },
        shape = RoundedCornerShape(cornerRadius),
        color = accent,
        contentColor = foreground,
    ) {
        // Padding comes after fillMaxWidth, so it insets the text inside the accent fill rather
        // than shrinking the surface. The full width lets alignment place short samples against
        // the start edge.
        Box(
            modifier = Modifier.fillMaxWidth().padding(padding),
            contentAlignment = alignment,
        ) {
            // No colour is passed here, so it inherits foreground from the Surface.
            Text(text = sample, style = style)
        }
    }
}
