/*
 * Renders a vertical list of labelled radio rows, drawing the row whose index equals selected as
 * filled and passing a tapped row's index to onSelect. The caller owns the selection: nothing is
 * stored here, so the filled row changes only when the caller recomposes with a new selected. Each
 * row uses one of two accessibility modes, and the inner RadioButton is visual only.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Single-select Material radio list ([androidx.compose.foundation.selection] + [RadioButton]).
 * With [confirmSelection], rows act as buttons that report their selection state instead of selectable radios.
 */
@Composable
fun SettingsRadioGroup(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current.copy(color = LocalContentColor.current),
    active: Color = MaterialTheme.colorScheme.primary,
    outline: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    verticalInset: Dp = 8.dp,
    confirmSelection: Boolean = false,
) {
    Column(modifier = modifier.fillMaxWidth().selectableGroup()) {
        // Indices follow label order, so selected and onSelect refer to positions in labels; a
        // selected outside 0 until labels.size, such as -1, leaves every row unfilled.
        labels.forEachIndexed { index, label ->
            val rowSelectionModifier = if (confirmSelection) {
                // In confirm mode the row is announced as a button, so stateDescription supplies
                // the selected wording a radio role would otherwise convey.
                Modifier.clickable(role = Role.Button) { onSelect(index) }.semantics {
                    stateDescription = if (index == selected) "Selected" else "Not selected"
                }
            } else {
                // The selectable row becomes one radio item, so screen readers announce label and
                // state together.
                Modifier.selectable(
                    selected = index == selected,
                    role = Role.RadioButton,
                    onClick = { onSelect(index) },
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .then(rowSelectionModifier)
                    .padding(vertical = verticalInset),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = index == selected,
                    onClick = null,
                    modifier = Modifier.clearAndSetSemantics { },
                    colors = RadioButtonDefaults.colors(
                        selectedColor = active,
                        unselectedColor = outline,
                    ),
                )
                BasicText(
                    text = label,
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    style = style,
                )
            }
        }
    }
}
