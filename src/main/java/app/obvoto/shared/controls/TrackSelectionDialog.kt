/*
 * Shows a dialog with one checkbox row per track. The checked rows are kept as a saveable list of
 * indices, seeded from initialSelection. Ticking or unticking a row adds or removes its index.
 * Save turns the list into a set and passes it to onSave. Cancel, Back or a tap outside call
 * onDismiss and report nothing.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * Tracks as checkbox rows, starting from [initialSelection]; Save reports the checked indices.
 */
@Composable
fun TrackSelectionDialog(
    title: String,
    tracks: List<String>,
    initialSelection: Set<Int>,
    onDismiss: () -> Unit,
    onSave: (Set<Int>) -> Unit,
) {
    // rememberSaveable reads initialSelection only on first composition and keeps the list across
    // recreation. A later change to initialSelection does not reset the rows. Indices past the end
    // of tracks get no row but are still reported on Save.
    var selection by rememberSaveable { mutableStateOf(initialSelection.toList()) }
    val colors = MaterialTheme.colorScheme
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(selection.toSet()) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Rows match the selection by position. For example, with selection [0, 2],
                // unticking the third row leaves [0], and Save reports {0}.
                tracks.forEachIndexed { index, track ->
                    SettingsCheckboxRow(
                        title = track,
                        checked = index in selection,
                        enabled = true,
                        textStyle = MaterialTheme.typography.bodyLarge.copy(color = LocalContentColor.current),
                        active = colors.primary,
                        onActive = colors.onPrimary,
                        outline = colors.onSurfaceVariant,
                    ) { checked -> selection = if (checked) selection + index else selection - index }
                }
            }
        },
    )
}
