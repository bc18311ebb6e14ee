/*
 * Builds a settings screen as a fixed vertical sequence: optional NFC slot, the padded sync slot,
 * optional discovery slot, a transport label, three action rows, explanation labels, then optional
 * notices. The caller supplies every slot and click callback, and the function holds no state of
 * its own. It emits its children directly into whatever layout the caller provides rather than
 * wrapping them.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun QuickShareSettings(
    sync: @Composable () -> Unit,
    transportExplanation: String,
    onDevices: () -> Unit,
    onSyncSettings: () -> Unit,
    onNotifications: () -> Unit,
    destinationExplanation: String,
    notificationExplanation: String? = null,
    nfc: (@Composable () -> Unit)? = null,
    discovery: (@Composable () -> Unit)? = null,
    notices: (@Composable () -> Unit)? = null,
) {
    nfc?.invoke()
    Box(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 12.dp)) { sync() }
    discovery?.invoke()

    QuickShareSettingsLabel(transportExplanation)
    QuickShareAction("Paired devices", onDevices)
    QuickShareAction("Sync settings", onSyncSettings)
    QuickShareAction("Notifications", onNotifications)
    // The notification label appears only when supplied, between the action rows and the
    // destination label.
    if (notificationExplanation != null) QuickShareSettingsLabel(notificationExplanation)
    QuickShareSettingsLabel(destinationExplanation)

    // The divider is tied to the notices slot, so no separator line appears when there are no
    // notices.
    if (notices != null) {
        HorizontalDivider(
            Modifier.padding(start = 0.dp, top = 12.dp, end = 0.dp, bottom = 8.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f),
        )
        notices()
    }
}

@Composable
fun QuickShareSettingsLabel(text: String) {
    Text(text, Modifier.padding(start = 0.dp, top = 20.dp, end = 0.dp, bottom = 8.dp), fontSize = 15.sp)
}
