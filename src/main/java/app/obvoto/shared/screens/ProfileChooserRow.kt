package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * Reusable profile row for the profile chooser.
 *
 * Visual + a11y contract:
 *   - Row at least 72dp tall.
 *   - Active row shows a leading check glyph before the name.
 *   - The selectable area (name, summary and optional avatar) uses
 *     RadioButton semantics with contentDescription "Open profile $name".
 *   - The trailing options affordance is supplied by [options], which
 *     receives the label "Options for $name".
 */
@Composable
fun ProfileChooserRow(
    name: String,
    albumSummary: String,
    active: Boolean,
    onOpen: () -> Unit,
    options: @Composable (String) -> Unit,
    /** Optional leading avatar. */
    avatar: @Composable (() -> Unit)? = null,
    nameStyle: TextStyle = MaterialTheme.typography.titleMedium,
    summaryStyle: TextStyle = MaterialTheme.typography.bodySmall,
    contentPadding: PaddingValues = PaddingValues(8.dp),
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this inner row is selectable and takes the remaining width with weight(1f), so the
        // options slot keeps its own width at the trailing edge and its taps never trigger onOpen.
        Row(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 72.dp)
                .selectable(
                    selected = active,
                    role = Role.RadioButton,
                    onClick = onOpen,
                )
                .semantics(mergeDescendants = true) {
                    // Merging descendants makes the name, summary and avatar one accessibility
                    // node that carries this description.
                    contentDescription = "Open profile $name"
                }
                .padding(contentPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null avatar emits nothing, so spacedBy adds no leading gap.
            avatar?.invoke()
            Column {
                // The check glyph is only visual; selection state comes from selectable(selected =
                // active).
                Text(
                    text = if (active) "✓  $name" else name,
                    style = nameStyle,
                )
                Text(
                    text = albumSummary,
                    style = summaryStyle,
                )
            }
        }
        // Called outside the selectable row, so the options control gets its own focus and label
        // instead of joining the merged node.
        options("Options for $name")
    }
}
