/*
 * Renders a row of tappable cells, one per ToolAction, and reports a tap by passing that action's
 * key to onAction. Each cell takes an equal share of the width and shows a caller-drawn icon above
 * a one-line label. A disabled action stays visible but ignores clicks, and the icon lambda is
 * told its enabled state.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bottom editing action bar: one evenly weighted, clickable cell per action,
 * showing the action's icon above a single-line label.
 */
@Composable
fun ToolActionBar(
    actions: List<ToolAction>,
    onAction: (String) -> Unit,
    modifier: Modifier = Modifier,
    labelStyle: TextStyle = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
    icon: @Composable (key: String, enabled: Boolean) -> Unit
) {
    // The 68dp minimum less 4dp of vertical padding on each side leaves exactly the 60dp minimum
    // each cell asks for.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 68.dp)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every cell has weight 1, so four actions each get a quarter of the width left after the
        // 8dp side padding; an empty list gives an empty row that keeps its minimum height.
        actions.forEach { action ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 60.dp)
                    .clickable(
                        enabled = action.enabled,
                        role = Role.Button,
                        onClick = { onAction(action.key) }
                    )
                    // Merge the cell so it is announced once, by its label.
                    .semantics(mergeDescendants = true) { contentDescription = action.label },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // A fixed 40dp slot keeps labels level across cells whatever size each icon draws
                // at.
                Box(
                    modifier = Modifier.height(40.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Key and enabled flag let the caller pick the icon and draw its disabled
                    // look.
                    icon(action.key, action.enabled)
                }
                // One line only, so a long label is cut off rather than wrapping and making cells
                // uneven.
                Text(
                    action.label,
                    maxLines = 1,
                    style = labelStyle
                )
            }
        }
    }
}
