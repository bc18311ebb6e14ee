/*
 * Renders a Compose alert dialog that keeps the typed name in local state and enables Save only
 * when cleanSyncDeviceName leaves non-blank text. Save runs onSave in the composition's coroutine
 * scope with every control disabled, then either closes the dialog or shows the exception message
 * under the field until the next edit.
 */
package app.obvoto.shared.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.iso.gk.sync.cleanSyncDeviceName
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Dialog for renaming this device for sync. [onSave] persists the new name;
 * the dialog closes once it succeeds and shows the error message otherwise.
 */
@Composable
fun SyncDeviceRenameDialog(
    initial: String,
    onDismiss: () -> Unit,
    onSave: suspend (String) -> Unit,
) {
    // Keyed on initial, so a different initial name resets both the draft and any shown error.
    var draft by remember(initial) { mutableStateOf(initial) }
    // Holds the error text from the last failed save; non-null puts the field into its error
    // state.
    var problem by remember(initial) { mutableStateOf<String?>(null) }
    // Coroutines launched here are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    var saving by remember { mutableStateOf(false) }
    // Dismissing is blocked while a save is in flight.
    val dismiss = remember(onDismiss) {
        { if (!saving) onDismiss() }
    }

    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    saving = true
                    scope.launch {
                        try {
                            // The raw draft is passed; cleanSyncDeviceName only gates the button.
                            onSave(draft)
                            // Calls onDismiss directly because saving stays true until finally
                            // runs, so the guarded dismiss would ignore it.
                            onDismiss()
                        } catch (e: CancellationException) {
                            // Rethrown so cancelling the scope isn't shown as a rename error.
                            throw e
                        } catch (e: Exception) {
                            problem = e.message ?: "Couldn\u2019t rename device"
                        } finally {
                            // Runs on success, failure and cancellation, re-enabling the controls.
                            saving = false
                        }
                    }
                },
                enabled = !saving && cleanSyncDeviceName(draft).isNotBlank(),
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(
                onClick = dismiss,
                enabled = !saving,
            ) { Text("Cancel") }
        },
        title = { Text("Rename this phone") },
        text = {
            OutlinedTextField(
                value = draft,
                onValueChange = {
                    draft = it.take(80)
                    problem = null
                },
                enabled = !saving,
                label = { Text("Device") },
                isError = problem != null,
                supportingText = problem?.let { { Text(it) } },
                singleLine = true,
            )
        },
    )
}
