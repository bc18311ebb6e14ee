/*
 * Renders a settings card holding an icon and a toggle row for one sync option. The peer variant
 * turns a SyncPeerPreference into a label and a peer-specific switch label, then hands both to the
 * general card. With a switch label, the card draws the label itself as weighted text and gives
 * the toggle row compact = true and the switch label as its accessibility label. Without one, the
 * toggle row gets the title alone at a taller minimum height.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.SettingsToggleRow

/**
 * Always passes a non-null switch label, so the card takes its compact branch.
 */
@Composable
internal fun SyncPeerPreferenceCard(
    preference: SyncPeerPreference,
    peerName: String,
    checked: Boolean,
    labelStyle: TextStyle,
    onChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    icon: @Composable () -> Unit
) {
    SyncPreferenceCard(
        label = preference.label,
        checked = checked,
        labelStyle = labelStyle,
        onChange = onChange,
        enabled = enabled,
        switchLabel = preference.description(peerName),
        icon = icon
    )
}

@Composable
fun SyncPreferenceCard(
    label: String,
    checked: Boolean,
    labelStyle: TextStyle,
    onChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    switchLabel: String? = null,
    icon: @Composable () -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = scheme.surfaceVariant)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            icon()
            Spacer(Modifier.width(12.dp))
            if (switchLabel != null) {
                // Weight 1f lets this text fill the width left after the icon and spacer, which
                // pushes the toggle row to the end of the row.
                BasicText(
                    label,
                    modifier = Modifier.weight(1f).padding(vertical = 5.dp),
                    style = labelStyle
                )
            }
            // Switch colours come from the theme: primary for active and surface variant for
            // inactive. minHeight is 52.dp without a switch label and 48.dp with one.
            SettingsToggleRow(
                title = label,
                checked = checked,
                enabled = enabled,
                textStyle = labelStyle,
                active = scheme.primary,
                onActive = scheme.onPrimary,
                inactive = scheme.surfaceVariant,
                onInactive = scheme.onSurfaceVariant,
                outline = scheme.outline,
                minHeight = if (switchLabel == null) 52.dp else 48.dp,
                accessibilityLabel = switchLabel,
                compact = switchLabel != null,
                onChange = onChange
            )
        }
    }
}
