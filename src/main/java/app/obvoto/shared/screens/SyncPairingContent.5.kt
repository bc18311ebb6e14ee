package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// NFC pairing controls: the current status, the invite and settings commands, and a how-to notice.
@Composable
fun SyncNfcPairingActions(
    status: String,
    supported: Boolean,
    bodyStyle: TextStyle,
    controlStyle: TextStyle,
    onInvite: () -> Unit,
    onSettings: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SyncPairingInvitationNotice(status, controlStyle, Modifier.padding(12.dp))
        // Both commands take the same supported flag, so they are offered or withheld together.
        SyncPairingActionRow(
            listOf(
                SyncPairCommand("Cloud", supported, onClick = onInvite),
                SyncPairCommand("NFC settings", supported, onClick = onSettings),
            ),
            controlStyle,
            true,
            0.dp,
        )
        // The how-to text uses bodyStyle, while the status above uses controlStyle.
        SyncPairingInvitationNotice(
            "Open NFC on both phones. Choose Cloud on just one phone; the other automatically receives. Both people must press Accept after comparing the same code. NFC shares only the invitation, not files.",
            bodyStyle,
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
}

/**
 * Empty-folder message over a full-width pair button. heightIn makes buttonHeight (48dp by
 * default) a minimum, so larger text can still grow the button.
 */
@Composable
fun SyncFoldersEmptyState(
    text: String,
    style: TextStyle,
    onPair: () -> Unit,
    modifier: Modifier = Modifier,
    textModifier: Modifier = Modifier,
    spacing: Dp = 10.dp,
    buttonHeight: Dp = 48.dp,
    buttonStyle: TextStyle = TextStyle.Default,
    useSecondary: Boolean = false,
) {
    // fillMaxWidth is chained after the caller's modifier, so the column always spans the width it
    // is given.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
    ) {
        BasicText(text, textModifier, style)
        Button(
            onClick = onPair,
            modifier = Modifier.fillMaxWidth().heightIn(min = buttonHeight),
            shape = RoundedCornerShape(12.dp),
            colors =
                if (useSecondary) {
                    // The container and onSecondary colors are set as a pair. The label's
                    // unspecified color then picks up onSecondary for contrast.
                    ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.secondary,
                        contentColor = MaterialTheme.colorScheme.onSecondary,
                    )
                } else {
                    ButtonDefaults.buttonColors()
                },
        ) {
            // Unspecified color lets the button's content color apply.
            Text("Pair a device", style = buttonStyle.copy(color = Color.Unspecified))
        }
    }
}
