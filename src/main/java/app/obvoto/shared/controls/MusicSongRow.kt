/*
 * Draws one song entry as a rounded card: a row holding an optional selection slot, a 52dp artwork
 * box, a weighted text column and a trailing play slot. When nowPlaying is true, play is hidden
 * and actions move below the row. When current is true, the card gets a translucent tint and an
 * accessibility state.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

@Composable
fun MusicSongRow(
    title: String,
    detail: String,
    duration: String,
    artwork: @Composable () -> Unit,
    actions: @Composable () -> Unit,
    play: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    selection: @Composable () -> Unit = {},
    progress: @Composable () -> Unit = {},
    nowPlaying: Boolean = false,
    current: Boolean = false,
    currentColor: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.14117648f),
) {
    // Background is applied before padding, so the tint fills the whole card edge to edge while
    // the content sits 8dp inside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 92.dp)
            .background(
                color = if (current) currentColor else Color.Transparent,
                shape = RoundedCornerShape(12.dp),
            )
            .semantics {
                // Set only for the current row, so screen readers announce nothing extra for the
                // other rows.
                if (current) stateDescription = "Current song"
            }
            .padding(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            selection()
            // The fixed 52dp box keeps the text column at the same offset in every row, whatever
            // the artwork measures.
            Box(modifier = Modifier.size(52.dp), contentAlignment = Alignment.TopStart) {
                artwork()
            }
            // weight(1f) gives this column the width left after the other slots, so long text
            // narrows here instead of pushing play out of the row.
            Column(modifier = Modifier.weight(1f).padding(start = 8.dp)) {
                MusicSongIdentity(
                    title = title,
                    detail = detail,
                    duration = duration,
                )
                // Actions show in exactly one place: inline here, or full width below the row when
                // nowPlaying is true.
                if (!nowPlaying) actions()
                progress()
            }
            if (!nowPlaying) play()
        }
        if (nowPlaying) {
            actions()
        }
    }
}
