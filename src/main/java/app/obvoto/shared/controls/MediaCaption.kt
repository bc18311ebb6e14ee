package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws media text with the shared single-line overlay caption chrome.
 *
 * @param text Caption text to render.
 * @param style Text style applied to the caption.
 * @param background Rounded caption background color.
 * @param modifier Modifier applied before the caption chrome.
 * @param horizontalPadding Horizontal padding inside the rounded background.
 * @param cornerRadius Radius of the caption background.
 * @param minFontSize Optional smallest font size for caption auto-sizing.
 */
@Composable
fun MediaCaption(
    text: String,
    style: TextStyle,
    background: Color,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 2.dp,
    cornerRadius: Dp = 4.dp,
    minFontSize: TextUnit? = null,
) {
    // The caption uses style.fontSize fixed, ellipsizing on overflow. minFontSize asks for
    // step-based auto-sizing, which the Compose text API on this class path (1.7) lacks.
    // The caller's modifier sits outside the chrome. The background is drawn before the padding,
    // so the padding stays inside the rounded shape.
    BasicText(
        text = text,
        modifier = modifier
            .background(background, RoundedCornerShape(cornerRadius))
            .padding(horizontal = horizontalPadding),
        style = style,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
