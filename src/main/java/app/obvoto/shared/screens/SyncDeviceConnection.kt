/*
 * Builds the sync screen's connection status. A pure function picks a status sentence from the
 * connected, checking and retry state, and one composable shows that sentence as a polite live
 * region. Another composable pairs a refresh header action with a circular indicator whose border
 * and icon share one green or red tint.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.HeaderAction

fun syncPeerConnectionFeedback(
    connected: Boolean,
    checking: Boolean,
    retrySeconds: Long = 0,
): String = when {
    connected -> "Connected · ready to sync"
    checking -> "Connecting… Keep obvoTo open on both devices"
    retrySeconds > 0 -> "Not connected · retrying in $retrySeconds seconds. Tap Refresh to retry now."
    else -> "Not connected · tap Refresh to connect"
}

@Composable
fun SyncConnectionFeedback(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    // A polite live region lets accessibility services announce changed text without interrupting
    // speech already in progress.
    BasicText(
        text = text,
        modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite },
        style = style,
    )
}

@Composable
fun SyncDeviceConnectionActions(
    online: Boolean,
    checking: Boolean,
    statusLabel: String,
    refreshLabel: String,
    onRefresh: () -> Unit,
    refreshIcon: @Composable () -> Unit,
    statusIcon: @Composable (Color) -> Unit,
    indicatorModifier: Modifier = Modifier,
) {
    // While checking, the action is disabled and its label changes to describe the attempt in
    // progress.
    HeaderAction(
        label = if (checking) "Connecting to device" else refreshLabel,
        onClick = onRefresh,
        enabled = !checking,
        icon = refreshIcon,
    )
    SyncDeviceConnectionIndicator(
        online = online,
        label = statusLabel,
        modifier = indicatorModifier,
        icon = statusIcon,
    )
}

@Composable
fun SyncDeviceConnectionIndicator(
    online: Boolean,
    label: String,
    modifier: Modifier = Modifier,
    icon: @Composable (Color) -> Unit,
) {
    // The same tint is used for the border and passed to the icon, so the two always match.
    val tint = if (online) Color(0xFF46B464) else Color(0xFFDC5555)
    Box(
        modifier = modifier
            .size(24.dp)
            .border(width = 1.dp, color = tint, shape = CircleShape)
            .semantics {
                // For example, the label "Peer" while offline reads as "Peer: Not connected".
                contentDescription = "$label: ${if (online) "Connected" else "Not connected"}"
            },
        contentAlignment = Alignment.Center,
    ) {
        icon(tint)
    }
}
