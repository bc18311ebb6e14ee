/*
 * Lays out the Quick Share send panel and the nearby-devices panel as Compose content. Callers
 * supply the interactive parts as composable slots, so these functions only fix their order and
 * add the fixed labels.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun QuickShareSend(
  enabled: Boolean,
  pairedDevices: @Composable () -> Unit,
  selection: @Composable () -> Unit,
  sendEnabled: Boolean,
  onSend: () -> Unit,
  onDevices: () -> Unit,
  nearbyHint: String? = null,
  discovery: (@Composable () -> Unit)? = null,
  discoverability: (@Composable () -> Unit)? = null,
) {
  // When sync is off, only this notice shows. The early return skips every slot and both actions,
  // so onSend cannot be triggered.
  if (!enabled) {
    QuickShareSettingsLabel("Device sync is off. Turn it on in Settings before sending.")
    return
  }
  discoverability?.let {
    Box(Modifier.padding(vertical = 8.dp)) { it() }
  }
  QuickShareSettingsLabel("Paired devices")
  pairedDevices()
  selection()
  nearbyHint?.let { QuickShareSettingsLabel(it) }
  // Only Send is gated by a flag. Manage devices passes none.
  QuickShareAction("Send", onSend, sendEnabled)
  QuickShareAction("Manage devices", onDevices)
  discovery?.invoke()
}

@Composable
fun QuickShareNearbyDevices(
  comparisonCode: String?,
  error: String?,
  hasPeers: Boolean,
  permissionAction: @Composable () -> Unit,
  peerActions: @Composable () -> Unit,
) {
  // The comparison code is shown first, above the peer list.
  comparisonCode?.let { QuickShareSettingsLabel("Compare on both devices: $it") }
  QuickShareSettingsLabel("Nearby devices")
  QuickShareSettingsLabel("Nearby devices found using Wi-Fi or Bluetooth. Names are unverified. Compare the transfer code on both screens before accepting.")
  permissionAction()
  error?.let { QuickShareSettingsLabel(it) }
  // The hint appears only with no peers, yet peerActions still runs below it.
  if (!hasPeers) QuickShareSettingsLabel("No discoverable devices found. Turn on Discoverable on the receiving phone.")
  peerActions()
}
