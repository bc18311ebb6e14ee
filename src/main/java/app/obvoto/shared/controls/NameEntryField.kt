/*
 * Renders a single-line name field, outlined or filled, whose text is owned by the caller and
 * updated through onValue, with the error message shown beneath it when one is given. A launched
 * effect handles optional auto-focus by waiting for window focus, then focusing the field and
 * showing the soft keyboard. That request only reaches this field because the focus-requester
 * modifier is attached under the same flag.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.flow.first

/**
 * Shared single-line name entry field, either outlined or filled with transparent containers,
 * with an optional error line below it.
 *
 * The optional `semantics { contentDescription = … }` and the optional `focusRequester(…)` hook
 * are applied on top of the caller's `fieldModifier`.
 */
@Composable
fun NameEntryField(
    value: TextFieldValue,
    onValue: (TextFieldValue) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    error: String? = null,
    outlined: Boolean = true,
    style: TextStyle = LocalTextStyle.current,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    accessibilityLabel: String? = null,
    fieldModifier: Modifier = Modifier,
    /** Requests focus and shows the keyboard once the window is focused. */
    focusAndShowKeyboard: Boolean = false,
) {
    // Remembered so the requester attached in the modifier chain stays the same object that
    // requestFocus is later called on across recompositions.
    val focusRequester = remember { FocusRequester() }
    // A Dialog owns its own focus tree, which may not be ready at composition; wait for the
    // window to gain focus before requesting focus.
    val windowInfo = LocalWindowInfo.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on the flag, enabled state and window info, so the effect restarts when any of them
    // changes. For example, a field that starts disabled and later becomes enabled gets focused at
    // that point; when the flag is false or the field is disabled, the effect does nothing.
    LaunchedEffect(focusAndShowKeyboard, enabled, windowInfo) {
        if (focusAndShowKeyboard && enabled) {
            // The snapshot flow emits the current focus state and then each change, so first { it
            // } returns at once if the window is already focused. If the field leaves composition
            // while waiting, the coroutine is cancelled and no focus request is made.
            snapshotFlow { windowInfo.isWindowFocused }
                .first { it }
            focusRequester.requestFocus()
            // The controller can be null, in which case only focus is requested.
            keyboardController?.show()
        }
    }
    // The caller's modifier comes first, then the focus hook (only when auto-focus is on), full
    // width, and finally the optional content description.
    val field = fieldModifier
        .then(if (focusAndShowKeyboard) Modifier.focusRequester(focusRequester) else Modifier)
        .fillMaxWidth()
        .then(
            if (accessibilityLabel != null)
                Modifier.semantics { contentDescription = accessibilityLabel }
            else Modifier,
        )
    Column(modifier = modifier) {
        // The outlined variant shows the label as a floating label, while the filled variant shows
        // it only as a placeholder, so it disappears once text is entered.
        if (outlined) {
            OutlinedTextField(
                value = value,
                onValueChange = onValue,
                modifier = field,
                enabled = enabled,
                textStyle = style,
                label = { Text(label) },
                singleLine = true,
                isError = error != null,
                keyboardOptions = keyboardOptions,
            )
        } else {
            TextField(
                value = value,
                onValueChange = onValue,
                modifier = field,
                enabled = enabled,
                textStyle = style,
                placeholder = { Text(label) },
                singleLine = true,
                isError = error != null,
                keyboardOptions = keyboardOptions,
                // Filled variant with transparent containers.
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    errorContainerColor = Color.Transparent,
                ),
            )
        }
        // Any non-null error both marks the field as in error above and adds this message line
        // inside the same Column.
        if (error != null) {
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
