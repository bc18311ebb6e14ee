/*
 * Lays out a row of playback control slots and a row of elapsed and total time labels.
 * MusicPlaybackControls gives each supplied composable an equal-width slot and sizes a square box
 * inside it to the smaller of the requested button size and the slot's width. MusicPlaybackTimes
 * pushes the total time to the trailing edge and gives both labels spoken descriptions.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MusicPlaybackControls(
    controls: List<@Composable () -> Unit>,
    modifier: Modifier = Modifier,
    buttonSize: Dp = 56.dp,
    topPadding: Dp = 12.dp,
    bottomPadding: Dp = 8.dp,
    slotGap: Dp = 2.dp,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = topPadding, bottom = bottomPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty list leaves an empty row that still takes up its top and bottom padding.
        controls.forEach { control ->
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = slotGap),
                contentAlignment = Alignment.Center,
            ) {
                // Shrink the button when the slot is narrower than the requested size.
                Box(
                    modifier = Modifier.size(minOf(buttonSize, maxWidth)),
                    contentAlignment = Alignment.Center,
                ) {
                    control()
                }
            }
        }
    }
}

@Composable
fun MusicPlaybackTimes(
    elapsed: String,
    total: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
    ) {
        // The weight lets the elapsed label take all leftover width, which keeps the total label
        // at the end of the row.
        Text(
            text = elapsed,
            modifier = Modifier
                .weight(1f)
                .semantics { contentDescription = "Elapsed time · $elapsed" },
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
        )
        Text(
            text = total,
            modifier = Modifier.semantics { contentDescription = "Total time · $total" },
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
        )
    }
}
