/*
 * Shows a song's title and duration on one row, with a detail line below, each kept to a single
 * line. The duration and detail text share a dimmed color.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MusicSongIdentity(title: String, detail: String, duration: String, modifier: Modifier =
    Modifier) {
    // Dimmed text uses the onSurface color at 65% opacity, shared by the duration and detail
    // texts.
    val secondaryText = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f)
    Column(modifier) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the title take only the width left after the spacer and duration. A
            // long title is then cut off with an ellipsis, and the duration is never pushed off
            // the row.
            Text(title, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp))
            Spacer(Modifier.width(6.dp))
            Text(duration, maxLines = 1, style = MaterialTheme.typography.bodySmall.copy(color = secondaryText, fontSize = 12.sp))
        }
        // The detail line spans the full column width and is cut off with an ellipsis if too long.
        Text(detail, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall.copy(color = secondaryText, fontSize = 12.sp))
    }
}
