/*
 * Shows a Material 3 confirmation dialog whose confirm button calls onConfirm, while the dismiss
 * button and outside-dismiss requests both call onDismiss. A body slot is built only when there is
 * a message or an alternateAction; otherwise it is null. The backHandler composable is composed
 * before the dialog and again inside that body.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun ConfirmationDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissLabel: String = "Cancel",
    confirmEnabled: Boolean = true,
    alternateAction: (@Composable () -> Unit)? = null,
    backHandler: @Composable () -> Unit = {},
) {
    // This call runs in the caller's composition. The second call at the body runs inside the
    // dialog's content, but only when a body exists.
    backHandler()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = confirmEnabled) {
                // When confirmEnabled is false, only this button is disabled; the user can still
                // dismiss.
                Text(confirmLabel)
            }
        },
        dismissButton =
            {
                TextButton(
                    onClick = onDismiss,
                ) {
                    Text(dismissLabel)
                }
            },
        title = { Text(title) },
        text =
            if (message.isNotEmpty() ||
                alternateAction != null
            ) {
                {
                    backHandler()

                    // With no alternateAction, the message Text scrolls by itself.
                    if (alternateAction == null) {
                        Text(
                            message,
                            modifier =
                                Modifier
                                    .verticalScroll(
                                        rememberScrollState(),
                                    ),
                        )
                    } else {
                        Column(
                            modifier =
                                Modifier
                                    .verticalScroll(
                                        rememberScrollState(),
                                    ),
                        ) {
                            // If the message is empty and an action is given, only the action is
                            // shown, with no blank Text above it.
                            if (message.isNotEmpty()) {
                                Text(message)
                            }

                            alternateAction()
                        }
                    }
                }
            } else {
                // A null body leaves just the title and buttons, which happens with an empty
                // message and no action.
                null
            },
    )
}
