/*
 * Shows one transferred file as a row: an optional 56 dp thumbnail slot, then a text block that
 * joins device, name, path and status into separate lines.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
internal fun SyncTransferFileContent(
    device: String?,
    name: String,
    path: String,
    status: String,
    textStyle: TextStyle,
    showThumbnail: Boolean = true,
    thumbnail: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When showThumbnail is false the slot is left out entirely, and the weighted text fills
        // the row after its own 12 dp start padding.
        if (showThumbnail) {
            Box(modifier = Modifier.size(56.dp), contentAlignment = Alignment.TopStart) {
                thumbnail()
            }
        }
        // Only a null device is dropped; an empty name, path or status still produces a blank
        // line, and the line order is always device, name, path, status.
        BasicText(
            text = listOfNotNull(device, name, path, status).joinToString("\n"),
            modifier = Modifier.weight(1f).padding(start = 12.dp),
            style = textStyle,
        )
    }
}
