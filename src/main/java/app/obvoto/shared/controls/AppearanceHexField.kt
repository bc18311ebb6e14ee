/*
 * Renders a single-line text field for editing a primary color as a hex string, in one of two
 * visual styles chosen by the caller. The field keeps no state of its own: the caller owns the
 * text, gets each edit through onValueChange as typed, and passes any validation message through
 * error. Both styles share one modifier, keyboard setup and error slot, so they differ only in
 * looks.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization

@Composable
internal fun AppearanceHexField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    sheetStyle: Boolean = false,
) {
    val appearanceHexModifier =
        modifier
            .fillMaxWidth()
            .semantics { contentDescription = "Primary color hex" }
    // Characters capitalization only asks the keyboard for upper case; the field does not convert
    // the text before calling onValueChange.
    val keyboardOptions =
        KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            imeAction = ImeAction.Done,
        )
    // A null error gives a null slot, so no supporting text is shown. A non-null error fills this
    // slot and also turns on the error state in both branches.
    val supportingTextSlot: (@Composable () -> Unit)? =
        error?.let {
            { Text(it) }
        }

    // The sheet style makes the container transparent in focused, unfocused and error states, and
    // shows a "#RRGGBB" placeholder in place of a label.
    if (sheetStyle) {
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = appearanceHexModifier,
            placeholder = { Text("#RRGGBB") },
            supportingText = supportingTextSlot,
            isError = error != null,
            keyboardOptions = keyboardOptions,
            singleLine = true,
            colors =
                TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    errorContainerColor = Color.Transparent,
                ),
        )
    } else {
        // The "#" here is only a visual prefix and is never added to value.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = appearanceHexModifier,
            label = { Text("Primary color") },
            prefix = { Text("#") },
            supportingText = supportingTextSlot,
            isError = error != null,
            keyboardOptions = keyboardOptions,
            singleLine = true,
        )
    }
}
