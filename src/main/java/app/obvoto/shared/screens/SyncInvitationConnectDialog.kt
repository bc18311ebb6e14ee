package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.unit.dp

import app.iso.gk.sync.SyncInvitationPreview

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Shared device-pairing dialog.
 *
 * Behavior:
 * - When [scanned] is non-null the invitation is already recognized and the
 *   dialog starts at stage 2.
 * - Otherwise stage 1 asks for the invitation; a successful [inspect] advances
 *   to stage 2, while an invalid one stays on stage 1 with [inspect]'s message.
 * - Stage 2 names the source ("Connect to …?") with its device ID, then runs
 *   [onConnect]. A failure stays on stage 2 with the message.
 *
 * @param initial Prefilled invitation text.
 * @param scanned An already decoded invitation; when set the dialog starts at
 *   stage 2.
 * @param inspect Preview of an invitation (source name + device ID); its
 *   exception message is shown when the invitation can't be read.
 * @param onConnect Performs the connection and reports the current attempt
 *   number.
 * @param onDismiss Called once a connection completed or the dialog is
 *   cancelled; a running connect job is cancelled first.
 */
@Composable
public fun SyncInvitationConnectDialog(
    initial: String = "",
    scanned: SyncInvitationPreview? = null,
    inspect: (String) -> SyncInvitationPreview,
    onConnect: suspend (String, (Int) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()

    // Keyed on initial and scanned, so a new prefill or scan resets the text and the recognized
    // invitation; other state survives.
    var invitation by remember(initial, scanned) { mutableStateOf(initial) }
    var review by remember(initial, scanned) { mutableStateOf(scanned) }
    var connecting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var job by remember { mutableStateOf<Job?>(null) }
    // Attempt number reported by onConnect; past the first one the progress
    // text says the connection is being retried.
    var attempt by remember { mutableStateOf(0) }
    // Attempts 0 and 1 read "Contacting"; 2 and above read "Retrying".
    val progress = if (attempt > 1) "Retrying connection automatically…" else "Contacting the other device…"

    // Rebuilt only when onDismiss changes; job is read when invoked, so the connect running at
    // that moment is the one cancelled.
    val dismiss: () -> Unit = remember(onDismiss) {
        {
            // Cancel a still-running connect, then report.
            job?.cancel()
            onDismiss()
        }
    }

    /** Runs stage 1 (inspect) or stage 2 (connect) depending on whether a valid
     * invitation has been recognized yet. */
    fun submit() {
        // Ignores repeat submits while a connect job runs.
        if (!connecting) {
            error = null
            // The same trimmed token feeds both inspect and onConnect.
            val token = invitation.trim()
            if (review == null) {
                // Stage 1: only advance to stage 2 on success, while an
                // unreadable invitation stays here with inspect()'s own message.
                try {
                    review = inspect(token)
                } catch (e: Exception) {
                    error = e.message ?: "Couldn’t read the invitation."
                }
            } else {
                // Stage 2: connect in the background and stay here through it;
                // on failure the message lands back on this stage for a retry.
                connecting = true
                // Reset per submit, so each new connect starts with the "Contacting" text rather
                // than a stale retry count.
                attempt = 0
                job = scope.launch {
                    try {
                        onConnect(token) { attempt = it }
                        // Reached only when onConnect returned without throwing; it calls
                        // onDismiss directly, not dismiss, which would cancel this very job.
                        onDismiss()
                    } catch (e: CancellationException) {
                        // Rethrown so a cancel from dismiss ends the coroutine quietly instead of
                        // landing in the generic catch and showing an error.
                        throw e
                    } catch (e: Exception) {
                        error = e.message ?: "Couldn’t connect to the other device."
                    } finally {
                        // Runs on success, failure and cancellation alike, so submit and the field
                        // come back in every case.
                        connecting = false
                        job = null
                    }
                }
            }
        }
    }

    // An already recognized invitation goes straight to the shared
    // confirmation dialog.
    if (scanned != null) {
        // Submitting here goes straight to stage 2 because review starts as scanned, and the token
        // sent is the trimmed initial text.
        SyncScannedInvitationDialog(
            scanned.name,
            scanned.deviceId,
            connecting,
            onConnect = ::submit,
            onDismiss = dismiss,
            error = error,
            progressMessage = progress,
        )
        // Returning keeps the stage 1 dialog from being composed as well.
        return
    }

    // Stage 1 — choose an invitation.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = ::submit, enabled = !connecting && invitation.isNotBlank()) {
                Text(
                    when {
                        connecting -> "Connecting…"
                        review == null -> "Check invitation"
                        else -> "Connect"
                    },
                )
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss) { Text("Cancel") }
        },
        title = { Text("Add a new device") },
        text = {
            val bodyTextStyle = LocalTextStyle.current.copy(color = LocalContentColor.current)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The invitation field is hidden while connecting.
                if (!connecting) {
                    // Any edit drops the recognized invitation, so a changed token must be
                    // inspected again.
                    SyncInvitationEntry(
                        value = invitation,
                        onValue = { value ->
                            invitation = value
                            review = null
                            error = null
                        },
                        style = bodyTextStyle,
                    )
                }
                review?.let { source ->
                    SyncPairingConfirmation(
                        identities = listOf("Device ID: ${source.deviceId}"),
                        instructions = "Connect to ${source.name}?",
                        style = bodyTextStyle,
                    )
                }
                if (connecting) Text(text = progress)
                error?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
