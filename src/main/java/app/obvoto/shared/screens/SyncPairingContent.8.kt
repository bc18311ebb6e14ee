package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

// Body of the scanned-invitation dialog: the device to connect to, progress while connecting and any error.
@Composable
internal fun syncScannedInvitationDialogContent(
    deviceId: String,
    name: String,
    connecting: Boolean,
    progressMessage: String,
    error: String?,
) {
    val style = LocalTextStyle.current
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // BasicText ignores LocalContentColor, so the content color is copied into the style to
        // match the Text lines below.
        SyncPairingConfirmation(
            identities = listOf("Device ID: $deviceId"),
            instructions = "Connect to $name?",
            style = style.copy(color = LocalContentColor.current),
        )
        if (connecting) {
            Text(progressMessage)
        }
        error?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

@Composable
internal fun syncScannedInvitationConnectButton(
    connecting: Boolean,
    onConnect: () -> Unit,
) {
    TextButton(
        onClick = onConnect,
        enabled = !connecting,
    ) {
        Text(if (connecting) "Connecting…" else "Connect")
    }
}

@Composable
internal fun syncScannedInvitationDismissButton(
    connecting: Boolean,
    canCancelConnecting: Boolean,
    onDismiss: () -> Unit,
) {
    TextButton(
        onClick = onDismiss,
        enabled = !connecting || canCancelConnecting,
    ) {
        Text("Cancel")
    }
}

// Shows identities and instructions, then an optional selectable code with its status and copy/close actions.
@Composable
fun SyncPairingConfirmation(
    identities: List<String>,
    instructions: String,
    style: TextStyle,
    code: String? = null,
    copyCode: (() -> Unit)? = null,
    closeCode: (() -> Unit)? = null,
    codeStatus: String? = null,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        identities.forEach { identity ->
            BasicText(identity, style = style)
        }
        BasicText(instructions, style = style)
        // With no code, codeStatus, copyCode and closeCode are all ignored.
        if (code != null) {
            // Only the code is selectable; identities and instructions are not.
            SelectionContainer {
                BasicText(code, style = style)
            }
            if (codeStatus != null) {
                BasicText(codeStatus, style = style)
            }
            // The action row appears only when copyCode is given; a closeCode without copyCode is
            // never shown.
            if (copyCode != null) {
                val dialogActions = buildList {
                    add(
                        SyncPairCommand(
                            "Copy",
                            onClick = copyCode,
                        ),
                    )
                    if (closeCode != null) {
                        add(
                            SyncPairCommand(
                                "Close code",
                                contentDescription = "Close confirmation code",
                                onClick = closeCode,
                            ),
                        )
                    }
                }
                // Actions take the primary color to stand apart from the plain text.
                SyncPairingActionRow(
                    actions = dialogActions,
                    style = style.copy(color = MaterialTheme.colorScheme.primary),
                )
            }
        }
    }
}
