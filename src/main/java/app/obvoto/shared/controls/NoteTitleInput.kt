/*
 * Wraps a Material outlined text field for editing a note title. The text is state the caller
 * owns: `value` is shown as given and each edit goes only to `onValue`. The field therefore shows
 * typed text only if the caller writes it back into `value`.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization

@Composable
/** Full-width note title field with a fixed content description. */
fun NoteTitleInput(
    value: String,
    onValue: (String) -> Unit,
    label: String = "Title",
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle = MaterialTheme.typography.titleLarge
) {
    // `readOnly` and `isError` are fixed to false, so callers cannot set them. `maxLines = 2`
    // limits the field's height to two lines and longer text scrolls inside it. Sentence
    // capitalization is only a hint to the soft keyboard.
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) { contentDescription = "Note title" },
        enabled = enabled,
        readOnly = false,
        textStyle = textStyle,
        isError = false,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        maxLines = 2
    )
}
