/*
 * Draws one settings row with a title and a Material 3 switch, and keeps no state of its own. The
 * caller passes `checked` in, and `onChange` receives the requested new value. The row only shows
 * the new position once the caller passes the updated `checked` back. Semantics for the switch
 * role and the optional label sit on the `Row`, so accessibility services treat the row as one
 * control.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Settings row with an optional title and a switch. The whole row is the toggleable target;
 * the switch itself has no click handler and only shows the state.
 */
@Composable
fun SettingsToggleRow(
    title: String,
    checked: Boolean,
    enabled: Boolean,
    textStyle: TextStyle,
    active: Color,
    onActive: Color,
    inactive: Color,
    onInactive: Color,
    outline: Color,
    modifier: Modifier = Modifier,
    minHeight: Dp = 56.dp,
    accessibilityLabel: String? = null,
    compact: Boolean = false,
    onChange: (Boolean) -> Unit,
) {
    // Non-compact rows fill the available width. Compact rows keep a minimum width and show
    // only the switch, without the title.
    val containerWidth = if (compact) Modifier.widthIn(min = 48.dp) else Modifier.fillMaxWidth()
    // The label is a `remember` key, so the semantics modifier is rebuilt only when the label
    // changes. A null label adds no `contentDescription` at all.
    val contentDescription = accessibilityLabel?.let { label ->
        remember(label) {
            Modifier.semantics { this.contentDescription = label }
        }
    } ?: Modifier
    // The caller's modifier comes first, so any padding it adds lies outside the toggleable area,
    // and a tap in that padding does not flip the switch.
    Row(
        modifier = modifier
            .then(containerWidth)
            .heightIn(min = minHeight)
            .then(contentDescription)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onChange,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In compact mode the title is never drawn, and `Arrangement.Center` centres the lone
        // switch within the 48 dp minimum width. Otherwise the weighted text takes all the spare
        // width, so centring has no visible effect.
        if (!compact) {
            // A disabled row fades the text to alpha 0.38, the same alpha the disabled switch
            // thumb uses.
            BasicText(
                text = title,
                modifier = Modifier.weight(1f).padding(end = 8.dp),
                style = textStyle.copy(
                    color = if (enabled) textStyle.color else textStyle.color.copy(alpha = 0.38f),
                ),
            )
        }
        // Passing a null `onCheckedChange` leaves taps to the row's `toggleable`. The disabled
        // colours are the enabled ones faded to alpha 0.38 for thumbs and 0.12 for tracks and
        // borders.
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = onActive,
                checkedTrackColor = active,
                disabledCheckedThumbColor = onActive.copy(alpha = 0.38f),
                disabledCheckedTrackColor = active.copy(alpha = 0.12f),
                uncheckedThumbColor = onInactive,
                uncheckedTrackColor = inactive,
                uncheckedBorderColor = outline,
                disabledUncheckedThumbColor = onInactive.copy(alpha = 0.38f),
                disabledUncheckedTrackColor = inactive.copy(alpha = 0.12f),
                disabledUncheckedBorderColor = outline.copy(alpha = 0.12f),
            ),
        )
    }
}
