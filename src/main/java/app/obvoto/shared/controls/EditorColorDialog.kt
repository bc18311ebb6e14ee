/*
 * Shows a modal color picker that edits a local draft color and hands it back only on confirm. A
 * preview strip and AppearanceColorWheel both read the draft, and the wheel's callback replaces
 * it. Cancel, back or an outside tap all call onDismiss without passing the draft. The dialog
 * never hides itself, so the caller must stop composing it.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

@Composable
fun EditorColorDialog(
    initialColor: Color,
    confirmLabel: String,
    cancelLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (Color) -> Unit,
) {
    // Keyed on initialColor, so the draft survives recomposition but restarts from the new value
    // whenever the caller passes a different initial color.
    var draft by remember(initialColor) { mutableStateOf(initialColor) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Farbwahl") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Redraws with the draft on each wheel change, previewing the color before
                // confirm.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(24.dp)
                        .background(draft, RoundedCornerShape(8.dp)),
                )
                // The draft state lives here, so the wheel only reports picks through onColor.
                AppearanceColorWheel(
                    color = draft,
                    onColor = { draft = it },
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(draft) }) { Text(confirmLabel) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(cancelLabel) }
        },
    )
}
