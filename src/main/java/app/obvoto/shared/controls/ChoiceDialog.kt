package app.obvoto.shared.controls

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A list of choices as radio rows; a tap reports the choice's index. A null [selectedIndex] leaves
 * every row unfilled.
 */
@Composable
fun ChoiceDialog(
    title: String,
    choices: List<String>,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
    selectedIndex: Int? = null,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            SettingsRadioGroup(
                labels = choices,
                selected = selectedIndex ?: -1,
                onSelect = onSelect,
                modifier = Modifier.verticalScroll(rememberScrollState()),
            )
        },
    )
}
