/*
 * Shows a confirmation dialog for restoring a backup, with the caller's title, a summary drawn by
 * BackupReviewSummary, and Restore and Cancel buttons wired to the caller's callbacks. Each button
 * is disabled by its own flag, while a dismiss from outside the buttons goes through a guarded
 * cancel lambda.
 */
package app.obvoto.shared.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun BackupRestoreConfirmation(
    title: String,
    summary: String,
    onRestore: () -> Unit,
    onCancel: () -> Unit,
    restoreEnabled: Boolean = true,
    cancelEnabled: Boolean = true,
) {
    // Dismissing the dialog only cancels while cancelling is allowed.
    val cancel = remember(cancelEnabled, onCancel) {
        {
            // The remember is keyed on both the flag and the callback, so the lambda is rebuilt
            // when either changes instead of keeping the first values it captured.
            if (cancelEnabled) onCancel()
        }
    }
    AlertDialog(
        onDismissRequest = cancel,
        confirmButton = {
            TextButton(
                onClick = onRestore,
                enabled = restoreEnabled,
            ) {
                Text("Restore")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onCancel,
                enabled = cancelEnabled,
            ) {
                // This button calls onCancel directly, so its only guard is the enabled flag.
                Text("Cancel")
            }
        },
        title = { Text(title) },
        text = {
            BackupReviewSummary(
                summary = summary,
                style = LocalTextStyle.current.copy(color = LocalContentColor.current),
            )
        },
    )
}
