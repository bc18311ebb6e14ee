package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Internal content of a count-style filter option: an optional leading icon followed by a short
 * single-line value label such as `5`, `*`, or `All`.
 *
 * When [icon] is `null`, the component renders label-only content.
 *
 * @param text Short value summary (for example `5`, `20`, `*`, `All`).
 * @param style Text style used by the value label.
 * @param modifier Modifier applied to the content row or column.
 * @param iconSize Size of the leading icon.
 * @param gap Horizontal space between the icon and the value label.
 * @param showText Whether the value label is shown.
 * @param textModifier Modifier applied to the value label.
 * @param vertical Renders icon above label instead of side by side.
 * @param icon Optional leading icon composable. Pass `null` for label-only content.
 */
@Composable
fun CountFilterContent(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    iconSize: Dp = 15.dp,
    gap: Dp = 3.dp,
    showText: Boolean = true,
    textModifier: Modifier = Modifier,
    vertical: Boolean = false,
    icon: (@Composable (Modifier) -> Unit)? = null,
) {
    if (vertical) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The vertical layout places no gap between icon and label, so gap affects only the
            // side-by-side row.
            icon?.invoke(Modifier.size(iconSize))
            CountFilterLabel(
                showText = showText,
                text = text,
                modifier = textModifier,
                style = style,
            )
        }
    } else {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon?.let {
                it(Modifier.size(iconSize))
                // The gap is added only when a label follows the icon, so an icon-only row ends
                // with no trailing space.
                if (showText) Spacer(Modifier.width(gap))
            }
            CountFilterLabel(
                showText = showText,
                text = text,
                modifier = textModifier,
                style = style,
            )
        }
    }
}

@Composable
private fun CountFilterLabel(
    showText: Boolean,
    text: String,
    modifier: Modifier,
    style: TextStyle,
) {
    // When showText is false nothing is emitted and textModifier has no effect. With no icon as
    // well, the container is empty.
    if (showText) {
        // maxLines = 1 keeps the label on one line, so text that does not fit is cut off rather
        // than wrapped.
        BasicText(text = text, modifier = modifier, style = style, maxLines = 1)
    }
}
