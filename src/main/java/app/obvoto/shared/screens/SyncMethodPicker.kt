/*
 * Draws a header row whose detail reads Collapse or Expand, then one toggle row per choice while
 * both expanded and enabled are true, then the explanation text. The caller owns expanded and
 * selected and receives the onExpand and onSelect callbacks, so the screen changes only when the
 * caller passes new values. Colors come from the current Material color scheme.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsToggleRow

/**
 * Sync method picker: an action row that expands in place into one toggle row
 * per choice, followed by an explanation text.
 */
@Composable
fun SyncMethodPicker(
    label: String,
    selected: String,
    choices: List<SyncMethodChoice>,
    explanation: String,
    expanded: Boolean,
    enabled: Boolean,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    onExpand: () -> Unit,
    onSelect: (String) -> Unit,
) {
    val pal = MaterialTheme.colorScheme
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The divider uses the muted text color at 12 percent opacity.
        SettingsActionRow(
            title = label,
            detail = if (expanded) "Collapse" else "Expand",
            titleStyle = titleStyle,
            detailStyle = detailStyle,
            chevronColor = pal.onSurfaceVariant,
            dividerColor = pal.onSurfaceVariant.copy(alpha = 0.12f),
            enabled = enabled,
            false,
            onClick = onExpand,
        )
        // A disabled picker hides its choices even when expanded is true.
        if (expanded && enabled) {
            choices.forEach { choice ->
                Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.TopStart) {
                    // Only the choice whose id equals selected shows as checked. Any toggle change
                    // calls onSelect with that id, so switching the checked row off selects it
                    // again.
                    SettingsToggleRow(
                        title = "${choice.label}\n${choice.description}",
                        checked = selected == choice.id,
                        enabled = true,
                        textStyle = titleStyle,
                        active = pal.primary,
                        onActive = pal.onPrimary,
                        inactive = pal.surfaceVariant,
                        onInactive = pal.onSurfaceVariant,
                        outline = pal.outline,
                        minHeight = 48.dp,
                        onChange = { onSelect(choice.id) },
                    )
                }
            }
        }
        // The explanation shows whether the picker is collapsed or expanded.
        BasicText(
            explanation,
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            style = detailStyle,
        )
    }
}
