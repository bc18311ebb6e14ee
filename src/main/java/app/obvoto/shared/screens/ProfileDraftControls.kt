/*
 * Builds the name field and the Cancel/Next button row for a profile draft form. Both are
 * stateless: the caller owns the TextFieldValue, error, hint and enabled flag, and receives edits
 * and clicks only through the callbacks.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.NameEntryField
import androidx.compose.ui.platform.testTag

/**
 * The caller's modifier goes to the entry field rather than the column, tagged for tests with the
 * same text as its label, while the column itself always fills the width.
 */
@Composable
internal fun ProfileDraftName(
    name: TextFieldValue,
    onChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    hint: String? = null,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NameEntryField(
            value = name,
            onValue = onChange,
            label = "Profile name",
            error = error,
            fieldModifier = modifier.testTag("Profile name"),
            style = style,
        )
        // An error takes the hint's place: while error is non-null the hint stays hidden even if
        // one was given.
        if (error == null && hint != null) {
            Text(hint, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun ProfileDraftActions(
    nextLabel: String,
    onCancel: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
    nextEnabled: Boolean = true,
) {
    // Both buttons take weight 1f, so they split the width left after the 8dp gap equally; only
    // Next can be disabled.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) { Text("Cancel") }
        Button(onClick = onNext, modifier = Modifier.weight(1f), enabled = nextEnabled) { Text(nextLabel) }
    }
}
