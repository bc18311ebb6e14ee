/*
 * Shows a Material 3 alert dialog in which the user confirms or declines a sync pairing, with the
 * code and device identities drawn by SyncPairingConfirmation. The SyncPairApproval value decides
 * whether Accept appears and is enabled, the dismiss label and the instructions. Accept runs the
 * suspending onAccept in a coroutine tied to the composition. While it runs, a saving flag blocks
 * dismissal and repeat clicks, and any failure appears as an inline error.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Shared accept/deny confirmation for both halves of a sync pair. */
@Composable
fun SyncPairApprovalDialog(
    name: String,
    code: String,
    identities: List<String>,
    approval: SyncPairApproval,
    onDismiss: () -> Unit,
    onAccept: suspend () -> Unit,
    onCopyCode: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    // Both flags are keyed on code and approval, so a new code or approval state starts the dialog
    // idle and without an error.
    var saving by remember(code, approval) { mutableStateOf(false) }
    var error by remember(code, approval) { mutableStateOf<String?>(null) }
    // The lambda is rebuilt whenever saving changes, so outside taps, back presses and the dismiss
    // button do nothing while onAccept runs.
    val dismiss = remember(saving, onDismiss) { { if (!saving) onDismiss() } }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            if (approval.canApprove || approval == SyncPairApproval.SENDER_WAITING) {
                // When this button appears only because of SENDER_WAITING, canApprove is false, so
                // the enabled check below draws it disabled.
                TextButton(
                    onClick = {
                        saving = true
                        error = null
                        scope.launch {
                            try {
                                onAccept()
                            } catch (cancelled: CancellationException) {
                                // Cancellation is rethrown so that leaving the composition cancels
                                // the work instead of showing it as an error, and finally still
                                // clears saving.
                                throw cancelled
                            } catch (failure: Exception) {
                                // A failure with a null message gets this fallback text.
                                error = failure.message ?: "Couldn’t confirm this pairing."
                            } finally {
                                // This also runs after success, and nothing here closes the dialog
                                // after a successful accept.
                                saving = false
                            }
                        }
                    },
                    enabled = approval.canApprove && !saving,
                ) {
                    Text(if (saving) "Confirming…" else "Accept")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss, enabled = !saving) {
                Text(approval.dismissLabel)
            }
        },
        title = { Text("Confirm $name") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only RECEIVER_WAITING is told to show its code to the inviter, and every other
                // state is told to check that both devices match.
                val message = if (approval == SyncPairApproval.RECEIVER_WAITING) {
                    "Show this code to the person who created the invitation. Ask them to compare the codes and tap Accept."
                } else {
                    "Accept only if the code and device identities match on both devices."
                }
                SyncPairingConfirmation(
                    identities = identities,
                    instructions = message,
                    style = LocalTextStyle.current.copy(color = LocalContentColor.current),
                    code = code,
                    copyCode = onCopyCode,
                    codeStatus = approval.status,
                )
                // The error sits under the confirmation and is cleared each time Accept is
                // pressed.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
