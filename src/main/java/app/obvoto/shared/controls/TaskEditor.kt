/*
 * Provides Compose controls for entering task text. TaskTextInput is a single-line outlined field.
 * It can take focus on request, shows an error as supporting text, and calls its save callback on
 * the keyboard Done action. TaskInlineEditor and TaskComposer both wrap that field. The callers
 * own all state: text, error and focus flags come in as parameters, and edits go back out through
 * onValue.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

@Composable
fun TaskTextInput(value: String, onValue: (String) -> Unit, label: String, onSave: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, error: String? = null, focus: Boolean = false, textStyle: TextStyle = MaterialTheme.typography.bodyLarge, focusRequest: Int = 0) {
    val requester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Keying the effect on both focus and focusRequest lets a caller re-run it while focus stays
    // true. For example, raising focusRequest from 1 to 2 refocuses the field and shows the
    // keyboard again.
    LaunchedEffect(focus, focusRequest) {
        if (focus) {
            requester.requestFocus()
            // The keyboard is only shown for explicit focus requests.
            if (focusRequest > 0) {
                keyboard?.show()
            }
        }
    }
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        modifier = modifier.fillMaxWidth().focusRequester(requester),
        enabled = enabled,
        textStyle = textStyle,
        label = { Text(label) },
        supportingText = if (error != null) {
            { Text(error) }
        } else {
            // Null, rather than an empty Text, means the field shows no supporting text when there
            // is no error.
            null
        },
        isError = error != null,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = {
            if (enabled) {
                // The Done action does nothing while the field is disabled, so the keyboard cannot
                // save past a disabled state.
                onSave()
            }
        }),
        singleLine = true,
    )
}

@Composable
fun TaskInlineEditor(value: String, onValue: (String) -> Unit, onSave: () -> Unit, onCancel: () -> Unit, modifier: Modifier = Modifier, error: String? = null, textStyle: TextStyle = MaterialTheme.typography.bodyLarge) {
    Column(modifier) {
        // The inline editor always asks for focus. It leaves focusRequest at 0, so the effect
        // focuses the field but never calls keyboard show.
        TaskTextInput(value, onValue, "Task", onSave, error = error, focus = true, textStyle = textStyle)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save runs the same onSave as the Done key, so both paths save in the same way.
            Button(onClick = onSave) { Text("Save") }
            OutlinedButton(onClick = onCancel) { Text("Cancel") }
        }
    }
}

@Composable
fun TaskComposer(value: String, onValue: (String) -> Unit, expanded: Boolean, onAdd: () -> Unit, onAttach: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, error: String? = null, focus: Boolean = false, focusRequest: Int = 0, textStyle: TextStyle = MaterialTheme.typography.bodyLarge, addIcon: @Composable () -> Unit, attachIcon: @Composable () -> Unit) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (expanded) {
            // The arguments are positional and must follow TaskTextInput's parameter order. Done
            // on this field calls onAdd, the same callback as the add button. The weight makes the
            // field take the width left over by the buttons.
            TaskTextInput(value, onValue, "New task", onAdd, Modifier.weight(1f), enabled, error, focus, textStyle, focusRequest)
            IconButton(
                onClick = onAttach,
                modifier = Modifier.size(48.dp).semantics { contentDescription = "Attach to new task" },
                enabled = enabled,
            ) {
                attachIcon()
            }
        } else {
            // When collapsed, the spacer takes the field's place and keeps the add button at the
            // end of the row.
            Spacer(Modifier.weight(1f))
        }
        // The add button is shown both collapsed and expanded, and it always calls onAdd.
        FilledIconButton(
            onClick = onAdd,
            modifier = Modifier.size(56.dp).semantics { contentDescription = "Add task" },
            enabled = enabled,
        ) {
            addIcon()
        }
    }
}
