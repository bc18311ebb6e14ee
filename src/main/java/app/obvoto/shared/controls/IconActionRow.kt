package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A horizontal row of icon buttons spanning the full width of the host, with
 * every entry taking an equal share of the width.
 *
 * Each entry keeps a merged content description so accessibility services
 * still announce it. When [enabled] is false the entries are dimmed and do
 * not react to clicks. Clicking an entry reports its id through [onAction].
 */
@Composable
fun IconActionRow(
    entries: List<IconActionEntry>,
    onAction: (id: String) -> Unit,
    style: TextStyle,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    iconSize: Dp = 32.dp,
    maxLines: Int = Int.MAX_VALUE,
    icon: @Composable (entry: IconActionEntry, modifier: Modifier) -> Unit,
) {
    // fillMaxWidth follows the caller's modifier, so it fills whatever width that modifier leaves.
    // An empty list still takes the width but draws nothing.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each entry gets weight 1, so the width splits evenly: three entries in a 360 dp row get
        // 120 dp each. Alpha only dims; passing enabled to clickable is what blocks clicks. The
        // click reports entry.id, so entries sharing an id cannot be told apart.
        entries.forEach { entry ->
            IconActionContent(
                label = entry.label,
                style = style,
                modifier =
                    Modifier.weight(1f)
                        .alpha(if (enabled) 1f else 0.4f)
                        .clickable(
                            enabled = enabled,
                            role = Role.Button,
                            onClick = { onAction(entry.id) },
                        )
                        .semantics(mergeDescendants = true) { contentDescription = entry.description },
                iconSize = iconSize,
                maxLines = maxLines,
                icon = { icon(entry, it) },
            )
        }
    }
}
