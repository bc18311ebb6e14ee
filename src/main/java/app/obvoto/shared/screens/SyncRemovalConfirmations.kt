/*
 * Two removal confirmations, one for a saved pairing and one for a synced folder. Each hands its
 * callbacks unchanged to ConfirmationDialog with a Remove label.
 */
package app.obvoto.shared.screens

import androidx.compose.runtime.Composable
import app.obvoto.shared.controls.ConfirmationDialog

/**
 * deviceName appears only in the title; the message text is fixed.
 */
@Composable
internal fun SyncSavedPairingRemovalConfirmation(deviceName: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    ConfirmationDialog(
        title = "Remove pairing with $deviceName?",
        message = "This device will remove the saved pairing and its folder mappings. Your files stay where they are. The other device will be notified when it is reachable.",
        confirmLabel = "Remove",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
    )
}

@Composable
internal fun SyncFolderRemovalConfirmation(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    ConfirmationDialog(
        title = "Remove folder from sync?",
        message = "Your files stay where they are.",
        confirmLabel = "Remove",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
    )
}
