/*
 * Draws a thin full-width bar filled to the played share of a song, with an accessibility label
 * that includes the title.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

@Composable
fun MusicSongProgress(title: String, position: Double, duration: Double, modifier: Modifier = Modifier) {
    // The fraction is clamped to 0..1, so 30 of 120 gives 0.25 and 90 of 60 gives 1.0.
    val progress = if (position.isFinite() && duration.isFinite() && duration > 0.0) {
        (position / duration).coerceIn(0.0, 1.0).toFloat()
    } else {
        // A NaN or infinite value, or a duration of zero or less, shows an empty bar instead of
        // dividing.
        0f
    }
    LinearProgressIndicator(
        progress = { progress },
        modifier = modifier.fillMaxWidth().height(2.dp).semantics { contentDescription = "Playback progress · $title" }
    )
}
