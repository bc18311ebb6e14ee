/*
 * Builds the dialogs for a purge: a confirmation that passes its arguments to ConfirmationDialog
 * with a message built from the size and names, and a progress dialog that stays up until the
 * caller stops showing it.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.ConfirmationDialog

@Composable
internal fun RecyclePurgeConfirmation(
    title: String,
    totalSize: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    names: List<String> = emptyList(),
    confirmEnabled: Boolean = true,
    dismissLabel: String = "Cancel",
) {
    // The message is rebuilt from totalSize and names on each recomposition, and every other
    // argument passes through unchanged.
    ConfirmationDialog(
        title = title,
        message = recyclePurgeDescription(totalSize, names),
        confirmLabel = confirmLabel,
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        dismissLabel = dismissLabel,
        confirmEnabled = confirmEnabled,
    )
}

@Composable
internal fun RecycleDeletionProgress(processed: Int, total: Int) {
    // The empty onDismissRequest ignores back presses and outside taps, and the empty confirm slot
    // and title leave no button that could close it.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        title = { },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("$processed of $total items processed")
                // Guard against division by zero when there is nothing to process.
                val progress = remember(processed, total) { { processed.toFloat() / total.coerceAtLeast(1) } }
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}
