/*
 * Draws one full-width row with a label and a switch. Tapping anywhere on the row calls change
 * with the new value. The caller keeps the allowed state and must pass the updated value back.
 * When enabled is false, neither the row nor the switch reacts.
 */
package app.iso.gk.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun StreamPermission(name: String, allowed: Boolean, enabled: Boolean, change: (Boolean) -> Unit) = Row(
    Modifier.fillMaxWidth().toggleable(
        value = allowed,
        enabled = enabled,
        role = Role.Switch,
        onValueChange = change
    ).padding(horizontal = 12.dp, vertical = 4.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
) {
    // The weight fills the free width, which pushes the switch to the row's end.
    Text(
        name,
        Modifier.weight(1f)
    )
    // The click handler is null, so the switch only shows the state and toggling is left to the
    // row.
    Switch(allowed, null, enabled = enabled)
}
