/*
 * Builds the confirm and attach buttons of a media picker, which both go through one private
 * Button helper that makes the button full width with a 48 dp minimum height unless compact is
 * set. The selection action derives its label and enabled state by comparing the selected count
 * with maxSelection, while the album action can instead render as a plain TextButton.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MediaPickerSelectionAction(
    label: String,
    selectedCount: Int,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    maxSelection: Int = Int.MAX_VALUE,
    compact: Boolean = false,
    countInParentheses: Boolean = false,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With maxSelection 10 and 12 selected, the warning shows and the button below is
        // disabled; with 0 selected the button is disabled without a warning.
        if (selectedCount > maxSelection) Text("Select up to $maxSelection files", color = MaterialTheme.colorScheme.error)
        // With label "Send" and 3 selected, this reads "Send (3)" when countInParentheses is set,
        // otherwise "Send 3".
        MediaPickerAction(
            label = if (countInParentheses) "$label ($selectedCount)" else "$label $selectedCount",
            onClick = onConfirm,
            enabled = selectedCount in 1..maxSelection,
            compact = compact,
        )
    }
}

@Composable
fun MediaPickerAlbumAction(
    label: String,
    onAttach: () -> Unit,
    enabled: Boolean = true,
    inline: Boolean = false,
) {
    if (inline) {
        TextButton(onClick = onAttach, enabled = enabled) { Text(label) }
    } else {
        MediaPickerAction(label, onAttach, enabled = enabled, compact = false)
    }
}

@Composable
private fun MediaPickerAction(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean,
    compact: Boolean,
) {
    Button(
        onClick = onClick,
        modifier = if (compact) Modifier else Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = enabled,
    ) { Text(label) }
}
