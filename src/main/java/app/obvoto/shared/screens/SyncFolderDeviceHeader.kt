/*
 * Decides whether a device's folder-pair list is open and draws that device's header row. The
 * header gives artwork, identity and a trailing status plus arrow indicator to
 * SyncDeviceRowLayout, and it becomes tappable only when onToggle is given.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Open when the peer is in the expanded set, or while busy for the active peer. For example, peer
 * "A" outside the set with busy true and activePeer "A" gives true.
 */
fun syncFolderDeviceExpanded(
    peer: String,
    expanded: Set<String>,
    activePeer: String,
    busy: Boolean
): Boolean =
    peer in expanded || (busy && peer == activePeer)

@Composable
fun SyncFolderDeviceHeader(
    expanded: Boolean,
    artwork: @Composable () -> Unit,
    identity: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    indicatorStyle: TextStyle = LocalTextStyle.current.copy(fontSize = 22.sp),
    onToggle: (() -> Unit)? = null,
    status: @Composable () -> Unit = {}
) {
    // This is announced as the click action, so it names what a tap will do rather than the
    // current state.
    val actionLabel = if (expanded) "Collapse folder pairs" else "Expand folder pairs"
    // With no onToggle the given modifier is used unchanged, so the row has no click action.
    SyncDeviceRowLayout(
        modifier = if (onToggle == null) modifier else modifier.clickable(
            onClickLabel = actionLabel,
            onClick = onToggle
        ),
        artwork = artwork,
        identity = identity,
        actions = {
            status()
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clearAndSetSemantics {},
                contentAlignment = Alignment.Center
            ) {
                // The arrow is only visual, and the cleared semantics on its box stop screen
                // readers from reading the glyph.
                BasicText(
                    text = if (expanded) "⌃" else "⌄",
                    style = indicatorStyle
                )
            }
        }
    )
}
