/*
 * Draws one settings row in which the checkbox and its title toggle together. The Row's toggleable
 * modifier takes the taps and passes the flipped value to onChange, while the Checkbox only shows
 * the state. All colors come from the caller, and disabled parts fade to 0.38 alpha.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * The caller owns the checked state and the row never stores it, so onChange must feed back into
 * checked or the box will not change. disabledTextColor defaults to the style's own color at 0.38
 * alpha.
 */
@Composable
fun SettingsCheckboxRow(
    title: String,
    checked: Boolean,
    enabled: Boolean,
    textStyle: TextStyle,
    active: Color,
    onActive: Color,
    outline: Color,
    modifier: Modifier = Modifier,
    disabledTextColor: Color = textStyle.color.copy(alpha = 0.38f),
    onChange: (Boolean) -> Unit
) {
    // heightIn keeps the touch target at least 48dp tall even for a short title. Role.Checkbox
    // gives the whole row checkbox semantics for accessibility. When enabled is false, taps are
    // ignored.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = onChange
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The whole row handles toggling, so the checkbox itself has no click handler.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            modifier = Modifier.size(32.dp),
            enabled = enabled,
            colors = CheckboxDefaults.colors(
                checkedColor = active,
                uncheckedColor = outline,
                checkmarkColor = onActive,
                disabledCheckedColor = active.copy(alpha = 0.38f),
                disabledUncheckedColor = outline.copy(alpha = 0.38f)
            )
        )
        // weight(1f) gives the title all the width left after the 32dp box, so a long title wraps
        // inside the row.
        BasicText(
            title,
            modifier = Modifier.weight(1f).padding(start = 4.dp),
            style = textStyle.copy(
                color = if (enabled) textStyle.color else disabledTextColor
            )
        )
    }
}
