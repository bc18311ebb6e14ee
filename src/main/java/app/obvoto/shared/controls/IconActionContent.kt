/*
 * Lays out an icon with a centered label and optional detail text, as one horizontal row in
 * compact mode or as a vertical stack otherwise. Both layouts copy the label style with centered
 * alignment and fill the available width.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The icon lambda receives Modifier.size(iconSize) and must apply it itself, otherwise iconSize
 * has no effect; detailStyle falls back to style when not given.
 */
@Composable
fun IconActionContent(
    label: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    detail: String? = null,
    detailStyle: TextStyle = style,
    iconSize: Dp = 32.dp,
    maxLines: Int = Int.MAX_VALUE,
    icon: @Composable (Modifier) -> Unit,
) {
    if (compact) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon(Modifier.size(iconSize))
            // The label is weighted with fill = false, so it takes only the width it needs but
            // shrinks and ellipsizes to one line when the icon and detail leave too little room;
            // maxLines is ignored in this layout.
            BasicText(
                text = label,
                modifier = Modifier.weight(1f, fill = false).padding(start = 4.dp),
                style = style.copy(textAlign = TextAlign.Center),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Detail is skipped for null, empty or whitespace-only text, the same check used in
            // the vertical layout.
            if (!detail.isNullOrBlank()) {
                BasicText(
                    text = detail,
                    style = detailStyle.copy(textAlign = TextAlign.Center),
                )
            }
        }
    } else {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            icon(Modifier.size(iconSize))
            // The label sits 8dp below the icon and wraps up to maxLines, which is unbounded by
            // default, so the ellipsis only appears once a caller sets a limit.
            BasicText(
                text = label,
                modifier = Modifier.padding(top = 8.dp),
                style = style.copy(textAlign = TextAlign.Center),
                overflow = TextOverflow.Ellipsis,
                maxLines = maxLines,
            )
            if (!detail.isNullOrBlank()) {
                BasicText(
                    text = detail,
                    style = detailStyle.copy(textAlign = TextAlign.Center),
                )
            }
        }
    }
}
