package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Title, message and buttons for a message dialog whose window the caller owns. Without
 * [onConfirm] the single button runs [onDismiss]; with both, the dismiss button comes first.
 */
@Composable
fun MessageDialogContent(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: (() -> Unit)? = null,
    dismissLabel: String = "Cancel",
    onDismiss: (() -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth().padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 8.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        // An empty message adds no line.
        if (message.isNotEmpty()) Text(message, Modifier.padding(top = 16.dp), style = MaterialTheme.typography.bodyMedium)
        Row(
            Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.End,
        ) {
            if (onConfirm != null && onDismiss != null) TextButton(onClick = onDismiss) { Text(dismissLabel) }
            TextButton(onClick = onConfirm ?: onDismiss ?: {}) { Text(confirmLabel) }
        }
    }
}
