/*
 * Lays out a full-width row of buttons aligned to the end: an optional outlined Cancel button,
 * then a filled confirm button showing the given label. Both buttons share the caller's shape and
 * text style.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle

@Composable
fun DestinationActions(
    label: String,
    enabled: Boolean,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    onCancel: (() -> Unit)? = null,
    fillConfirm: Boolean = false,
    shape: Shape = ButtonDefaults.shape,
    textStyle: androidx.compose.ui.text.TextStyle = MaterialTheme.typography.labelLarge
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Cancel appears only when a callback is supplied, and its text is fixed rather than taken
        // from a parameter.
        onCancel?.let {
            OutlinedButton(
                onClick = it,
                shape = shape,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.primary)
            ) {
                Text("Cancel", style = textStyle)
            }
        }
        // The enabled flag gates only this button; Cancel stays clickable either way.
        Button(
            onClick = onConfirm,
            enabled = enabled,
            shape = shape,
            modifier = if (fillConfirm) Modifier.weight(1f) else Modifier
        ) {
            Text(label, style = textStyle)
        }
    }
}
