/*
 * Renders a strip of equal-width tabs from a list of labels, highlighting the one whose index
 * equals selected and reporting taps through onSelect. The caller holds the selection, so the
 * highlight moves only when a new selected index is passed back in.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A row of segmented choices with a connected horizontal group shape and selection semantics. */
@Composable
fun ConnectedChoiceTabs(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.labelLarge,
    active: Color = MaterialTheme.colorScheme.primary,
    selectedColor: Color = MaterialTheme.colorScheme.secondaryContainer,
    onSelected: Color = MaterialTheme.colorScheme.onSecondaryContainer,
    outline: Color = MaterialTheme.colorScheme.outline,
    enabled: Boolean = true,
    minimumHeight: Dp = 48.dp,
    verticalInset: Dp = 8.dp,
) {
    // The negative spacing overlaps neighbouring tabs by 1dp, so their 1dp borders sit on top of
    // each other instead of drawing a 2dp seam.
    Row(
        modifier = modifier.fillMaxWidth().selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy((-1).dp),
        verticalAlignment = Alignment.Top,
    ) {
        labels.forEachIndexed { index, label ->
            val chosen = index == selected
            // Only the outer corners are rounded: with three labels, index 0 rounds its start
            // side, index 2 rounds its end side and index 1 stays square, while a single label
            // gets all four corners rounded.
            val shape = RoundedCornerShape(
                topStart = if (index == 0) 8.dp else 0.dp,
                topEnd = if (index == labels.lastIndex) 8.dp else 0.dp,
                bottomEnd = if (index == labels.lastIndex) 8.dp else 0.dp,
                bottomStart = if (index == 0) 8.dp else 0.dp,
            )
            // Taps on the already chosen tab are ignored, so onSelect fires only on a change; if
            // selected is outside the label indices, no tab is chosen and every tab is clickable.
            val click = remember(chosen, onSelect, index) { { if (!chosen) onSelect(index) } }
            // The selectable modifier comes before the vertical inset padding, so the touch area
            // spans the full minimum height while the background and border are drawn inside the
            // inset.
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = minimumHeight)
                    .selectable(selected = chosen, enabled = enabled, role = Role.Tab, onClick = click)
                    .padding(vertical = verticalInset)
                    .background(if (chosen) selectedColor else Color.Transparent, shape)
                    .border(1.dp, outline, shape)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(
                    label,
                    style = style.copy(color = if (chosen) onSelected else active),
                )
            }
        }
    }
}
