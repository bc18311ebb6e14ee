package app.obvoto.shared

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * The scan priorities as selectable cards, each with its label and detail; the chosen one is
 * filled with primaryContainer. The caller stores the pick and passes it back as [selected].
 */
@Composable
fun ScanPriorityChoices(
    selected: ScanPriority,
    onSelect: (ScanPriority) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth().selectableGroup(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ScanPriority.entries.forEach { priority ->
            val chosen = priority == selected
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .selectable(selected = chosen, role = Role.RadioButton, onClick = { onSelect(priority) }),
                shape = RoundedCornerShape(12.dp),
                color = if (chosen) colors.primaryContainer else colors.surfaceContainerHigh,
                contentColor = if (chosen) colors.onPrimaryContainer else colors.onSurface,
                border = BorderStroke(1.dp, if (chosen) colors.primary else colors.outlineVariant),
            ) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                    Text(priority.label, style = MaterialTheme.typography.bodyLarge)
                    Text(priority.detail, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
