package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun SyncPairingCodeSection(
    createLabel: String,
    textStyle: TextStyle,
    actionStyle: TextStyle,
    creating: Boolean,
    canEnter: Boolean,
    onCreate: () -> Unit,
    onEnter: () -> Unit,
    filled: Boolean = false,
    noticePadding: Dp = 0.dp,
    invitation: @Composable () -> Unit = {},
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // With the default noticePadding of 0.dp, only the column's 8.dp spacing separates the
        // notice from the buttons.
        SyncPairingInvitationNotice(
            text = "Create a code on the Cloud device and enter it on the other device. Compare the verification codes, then tap Accept on the device that created the invitation.",
            style = textStyle,
            modifier = Modifier.padding(vertical = noticePadding),
        )
        // Create is disabled while creating is true, and Enter follows only canEnter, so the two
        // buttons are enabled independently.
        SyncPairingActionRow(
            listOf(
                SyncPairCommand(createLabel, enabled = !creating, onClick = onCreate),
                SyncPairCommand("Enter code", enabled = canEnter, onClick = onEnter),
            ),
            actionStyle,
            filled,
        )
        // Drawn last, below the buttons; the default empty lambda adds nothing.
        invitation()
    }
}
