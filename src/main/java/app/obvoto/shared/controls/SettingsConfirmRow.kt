/*
 * Places one HeaderTextAction at the end of a full-width row and passes it the label, style and
 * confirm callback unchanged.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

@Composable
fun SettingsConfirmRow(label: String, style: TextStyle, onConfirm: () -> Unit) {
    // Arrangement.End pushes the action to the trailing edge of the row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        HeaderTextAction(
            label,
            style,
            onConfirm
        )
    }
}
