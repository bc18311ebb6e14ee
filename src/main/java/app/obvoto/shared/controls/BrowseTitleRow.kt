/*
 * Lays out a one-line title and optional caller-supplied controls in a row, vertically centred and
 * separated by controlGap.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun BrowseTitleRow(
    title: String,
    titleStyle: TextStyle,
    modifier: Modifier = Modifier,
    titleModifier: Modifier = Modifier,
    controlGap: Dp = 8.dp,
    controls: (@Composable () -> Unit)? = null
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(controlGap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Row measures unweighted children first, so the title gets only the width left after the
        // controls and gaps; a long title is ellipsized rather than pushing the controls out.
        Text(
            text = title,
            // The title only fills the remaining width when there are no controls after it.
            modifier = Modifier
                .weight(1f, fill = controls == null)
                .then(titleModifier),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = titleStyle
        )
        // Anything emitted here becomes a Row child, so each item is spaced by controlGap.
        controls?.invoke()
    }
}
