package app.obvoto.shared.controls

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType

/**
 * Prompts for a link URL and reports a valid submission through [onAdd].
 *
 * @param onDismiss Called when the dialog is cancelled or dismissed.
 * @param onAdd Called with the trimmed URL when it is valid.
 * @param isValid Validates the submitted URL and decides whether the input is marked as an error.
 */
@Composable
fun LinkEntryDialog(
    onDismiss: () -> Unit,
    onAdd: (String) -> Unit,
    isValid: (String) -> Boolean,
) {
    // Raw, untrimmed text is kept so editing is unaffected; trimming happens only for validation
    // and submission. rememberSaveable keeps the input across recreation.
    var value by rememberSaveable { mutableStateOf("") }
    // Once set, this stays true, so every later edit is re-validated live and the error clears as
    // soon as the text becomes valid.
    var attempted by rememberSaveable { mutableStateOf(false) }
    // The error state only shows once a submission has been attempted.
    val invalid = attempted && !isValid(value.trim())

    // Confirming never calls onDismiss, so closing after a valid add is left to the onAdd caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    attempted = true
                    val submitted = value.trim()
                    if (isValid(submitted)) onAdd(submitted)
                },
            ) { Text("Add") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Add link") },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                label = { Text("Link") },
                placeholder = { Text("https://") },
                supportingText = if (invalid) {
                    { Text("Invalid link") }
                } else {
                    // No supporting text until a submission has been attempted with an invalid
                    // value.
                    null
                },
                isError = invalid,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = false,
                maxLines = 6,
                minLines = 3,
            )
        },
    )
}
