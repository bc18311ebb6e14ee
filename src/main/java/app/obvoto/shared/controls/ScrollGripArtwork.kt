/*
 * Computes where a scroll grip sits and how tall it is, and draws the grip. scrollGripBounds
 * clamps the size limits to the viewport, passes the fraction through scrollProgress and returns a
 * ScrollGripBounds. ScrollGripArtwork only paints the tab; its size comes from the caller's
 * modifier.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

fun scrollGripBounds(
    viewport: Float,
    minimum: Float,
    maximum: Float,
    fraction: Float,
): ScrollGripBounds {
    val extent = viewport.coerceAtLeast(0f)
    val low = minimum.coerceIn(0f, extent)
    // High stays between low and the viewport, so a maximum below the minimum gives the grip its
    // minimum height.
    val high = maximum.coerceAtLeast(low).coerceAtMost(extent)
    val progress = scrollProgress(fraction)
    // Height follows the sine: at progress 0 it equals low, and at 0.5 it reaches high.
    val height = low + (high - low) * sin(progress * PI).toFloat()
    // Centres the grip on progress*(extent-low)+low/2, then clamps it inside the viewport; extent
    // 100, low 10, high 30 and progress 0.5 give height 30 and top 35.
    val top = (progress * (extent - low) + low / 2 - height / 2)
        .coerceIn(0f, (extent - height).coerceAtLeast(0f))
    return ScrollGripBounds(top, height)
}

/** Scroll grip thumb: a tab rounded on its start side, aligned to the end edge, showing a vertical ellipsis. */
@Composable
fun ScrollGripArtwork(
    background: Color,
    textStyle: TextStyle,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 0.dp,
) {
    Box(modifier, contentAlignment = Alignment.CenterEnd) {
        Box(
            Modifier.width(24.dp).fillMaxHeight().padding(vertical = 4.dp)
                .background(
                    background,
                    RoundedCornerShape(topStart = cornerRadius, bottomStart = cornerRadius),
                ),
            contentAlignment = Alignment.Center,
        ) {
            BasicText("⋮", style = textStyle, maxLines = 1)
        }
    }
}
