package app.obvoto.shared.controls

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/*
 * NotebookSearch — a single-line TextField with a leading search icon, a placeholder,
 * and a trailing clear button that appears once there is text.
 *
 * State ownership stays with the caller: `query` is the current text and `onQuery`
 * receives the new text. The keyboard's search action calls `onSubmit`.
 */
@Composable
fun NotebookSearch(
    query: String,
    onQuery: (String) -> Unit,
    hint: String,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    searchIcon: @Composable () -> Unit,
    clearIcon: @Composable () -> Unit,
) {
    // The field shows exactly query, so typed text appears only after the caller passes the value
    // from onQuery back in.
    TextField(
        value = query,
        onValueChange = onQuery,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        textStyle = textStyle,
        placeholder = { Text(hint, style = textStyle) },
        leadingIcon = searchIcon,
        trailingIcon = {
            if (query.isNotEmpty()) {
                // Keyed on onQuery, so the same clear lambda is reused across recompositions and
                // rebuilt only when the callback changes.
                val onClear = remember(onQuery) { { onQuery("") } }
                // Composed only while query is non-empty; clearing sends an empty string to
                // onQuery, which also hides this button once fed back.
                HeaderAction("Clear search", onClear, icon = clearIcon)
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(
            onSearch = remember(onSubmit) { { onSubmit() } },
        ),
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
        ),
    )
}
