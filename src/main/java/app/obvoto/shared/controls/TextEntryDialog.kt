/*
 * Shows a modal dialog for editing one text value, seeded from initial, and hands the confirmed
 * text to onSave. The text and its selection live in a saveable TextFieldValue that feeds
 * NameEntryField, and each edit stores the new value and then calls onEdit. Validation comes from
 * canConfirm and errorFor, though externalError overrides the displayed message. While saving is
 * true, the field, both buttons and outside dismissal are all inert.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

@Composable
fun TextEntryDialog(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
    label: String = "Name",
    confirmLabel: String = "Save",
    info: String? = null,
    canConfirm: (String) -> Boolean = { true },
    errorFor: (String) -> String? = { null },
    saving: Boolean = false,
    externalError: String? = null,
    onEdit: () -> Unit = {},
    selectAllInitially: Boolean = false,
    requestFocus: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    dismissLabel: String = "Cancel",
) {
    // The saver keeps both text and selection across configuration changes, and initial is read
    // only on first composition, so later changes to it do not reset the field. For example,
    // initial "Bob" with selectAllInitially starts with TextRange(0, 3) selected.
    var value by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(
            TextFieldValue(
                initial,
                if (selectAllInitially) TextRange(0, initial.length) else TextRange.Zero,
            ),
        )
    }
    // An error supplied by the caller takes precedence over local validation.
    val displayedError = externalError ?: errorFor(value.text)
    // Keying on saving rebuilds the lambda whenever saving flips, so outside taps and Cancel,
    // which share it, are ignored exactly while a save is in progress.
    val dismissDialog = remember(saving, onDismiss) {
        {
            if (!saving) {
                onDismiss()
            }
        }
    }
    AlertDialog(
        onDismissRequest = dismissDialog,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                if (info != null) Text(info)
                NameEntryField(
                    value = value,
                    onValue = { value = it; onEdit() },
                    label = label,
                    error = displayedError,
                    enabled = !saving,
                    keyboardOptions = keyboardOptions,
                    focusAndShowKeyboard = requestFocus,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (!saving) onSave(value.text) },
                enabled = !saving && canConfirm(value.text),
            ) { Text(confirmLabel) }
        },
        dismissButton = {
            TextButton(
                onClick = dismissDialog,
                enabled = !saving,
            ) { Text(dismissLabel) }
        },
    )
}
