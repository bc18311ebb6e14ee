/*
 * Shows a track's title with an optional detail line under it, each filling the width and ending
 * in an ellipsis when too long. The compact flag switches both texts from centred to
 * start-aligned. It also limits the title to one line instead of two and shrinks it from 22sp to
 * 16sp.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
fun MusicPlayerIdentity(title: String, detail: String?, modifier: Modifier = Modifier, compact: Boolean = false) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(title, Modifier.fillMaxWidth(), textAlign = if (compact) TextAlign.Start else TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = if (compact) 1 else 2, style = MaterialTheme.typography.bodyLarge.copy(fontSize = if (compact) 16.sp else 22.sp))
        // A null detail adds no second Text; otherwise the detail stays at 14sp and two lines, in
        // onSurface at 70% opacity.
        detail?.let { Text(it, Modifier.fillMaxWidth(), textAlign = if (compact) TextAlign.Start else TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f), fontSize = 14.sp)) }
    }
}
