/*
 * Draws a row of single-choice appearance options, one per entry in appearanceModes, and reports
 * taps through onSelect without keeping any selection state of its own. The caller holds the
 * current value and must pass the new one back in for the highlight to move. A selected string
 * matching no entry highlights nothing. fillWidth switches between equal-width outlined boxes with
 * radio-button semantics and plain FilterChips.
 */
package app.obvoto.shared.controls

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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** System/Light/Dark modes offered by [AppearanceModeSelector]. */
val appearanceModes = listOf("System", "Light", "Dark")

@Composable
fun AppearanceModeSelector(selected: String, onSelect: (String) -> Unit, fillWidth: Boolean = false) {
    // selectableGroup groups the options so accessibility services treat them as one set of
    // choices.
    Row(
        modifier = Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Matching uses exact string equality, so "dark" would not select "Dark".
        appearanceModes.forEach { mode ->
            val isSelected = selected == mode
            // Both branches share this modifier, so the option "Dark" gets the content description
            // "Dark theme".
            val cd = Modifier.semantics {
                this.contentDescription = "$mode theme"
            }
            // Only this branch sets Role.RadioButton; the FilterChip branch leaves the role to
            // FilterChip.
            if (fillWidth) {
                val shape = RoundedCornerShape(8.dp)
                // weight(1f) comes from the Row scope and splits the width equally among the three
                // options. The outer box takes the click and has a 48dp minimum height, so the tap
                // area is taller than the outline drawn inside it.
                Box(
                    modifier = cd
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .selectable(
                            selected = isSelected,
                            onClick = { onSelect(mode) },
                            role = Role.RadioButton,
                        )
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The inner box draws the visible outline, using the primary colour when
                    // selected and the outline colour otherwise.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 32.dp)
                            .border(
                                1.dp,
                                if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                                shape,
                            )
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The text colour follows the same selection test as the border, so the
                        // label and its outline change together.
                        Text(
                            text = mode,
                            color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelLarge.copy(
                                fontWeight = FontWeight.Medium,
                                letterSpacing = 0.1.sp,
                                lineHeight = 20.sp,
                            ),
                        )
                    }
                }
            } else {
                FilterChip(
                    selected = isSelected,
                    onClick = { onSelect(mode) },
                    label = { Text(mode) },
                    modifier = cd,
                )
            }
        }
    }
}
