package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The shared overlay for a square album-style tile: full-bleed artwork,
 * an optional corner control and a caption anchored at the bottom. With a
 * corner control, tiles shorter than 112dp place the control in a row beside
 * the caption; taller tiles put the control above the caption.
 */
@Composable
internal fun AlbumTileContent(
    modifier: Modifier = Modifier,
    cover: @Composable BoxScope.() -> Unit,
    caption: @Composable () -> Unit,
    aboveCaption: (@Composable () -> Unit)? = null,
) {
    if (aboveCaption == null) {
        Box(modifier) {
            Box(Modifier.matchParentSize()) { cover() }
            Box(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .padding(start = 5.dp, end = 5.dp, bottom = 5.dp),
            ) { caption() }
        }
    } else {
        BoxWithConstraints(modifier) {
            // The cover is drawn first, so the controls paint over it, and matchParentSize keeps
            // it from sizing the tile.
            Box(Modifier.matchParentSize()) { cover() }
            // A tile under 112dp tall keeps the control in a row. Its size is capped at 36dp and
            // leaves 44dp of height, so 80dp gives 36dp, 60dp gives 16dp, and 44dp or less gives
            // 0dp. An unbounded height takes the column branch.
            if (maxHeight < 112.dp) {
                // On short tiles the control sits beside the caption in a row
                // so it does not cover the text.
                val controlSize = minOf(36.dp, (maxHeight - 44.dp).coerceAtLeast(0.dp))
                Row(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth()
                        .padding(start = 5.dp, end = 5.dp, bottom = 5.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // propagateMinConstraints makes the control fill exactly this square.
                    Box(Modifier.size(controlSize), propagateMinConstraints = true) { aboveCaption() }
                    // The caption takes all width the control leaves.
                    Box(Modifier.weight(1f).padding(start = 4.dp)) { caption() }
                }
            } else {
                Column(Modifier.align(Alignment.BottomStart).fillMaxWidth()) {
                    Box(Modifier.align(Alignment.End).padding(bottom = 4.dp)) {
                        aboveCaption()
                    }
                    Box(Modifier.fillMaxWidth()
                        .padding(start = 5.dp, end = 5.dp, bottom = 5.dp)) {
                        caption()
                    }
                }
            }
        }
    }
}
