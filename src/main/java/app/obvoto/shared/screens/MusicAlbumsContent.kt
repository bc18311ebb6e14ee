/*
 * Draws an albums panel: a short centered bar, a titled header with a caller-supplied close
 * control, a status line, a search and sort row, then a two-column lazy grid of rows. Each row
 * goes to MusicAlbumsContentItem, which either hands off to the ad slot or draws an album tile.
 * The tile's controls report back through callbacks that receive the row's key. No state is held
 * here; callers supply every row, every composable slot and every callback.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvoto.shared.controls.MediaCaption
import app.obvoto.shared.controls.ScreenHeader
import kotlin.ranges.coerceIn

/**
 * A null onEdit turns off long-press editing, and a null gridHeight lets the grid fill the
 * column's leftover space. Row keys must be distinct, because the lazy grid uses them as item keys
 * and rejects duplicates.
 */
@Composable
fun MusicAlbumsContent(
    rows: List<MusicAlbumRow>,
    status: String,
    onOpen: (String) -> Unit,
    onEdit: ((String) -> Unit)?,
    onPlay: (String) -> Unit,
    onPin: (String) -> Unit,
    close: @Composable () -> Unit,
    search: @Composable () -> Unit,
    sort: @Composable () -> Unit,
    artwork: @Composable (String) -> Unit,
    pin: @Composable (MusicAlbumRow, () -> Unit) -> Unit,
    play: @Composable (String, () -> Unit) -> Unit,
    ad: @Composable (songs: Int) -> Unit,
    modifier: Modifier = Modifier,
    gridHeight: Dp? = null,
) {
    // The system-bar and keyboard insets are applied before the fixed padding, so the 16dp margin
    // sits inside those insets rather than overlapping them.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The 4dp divider fills this 36 by 4dp box, which draws it as a small centered bar above
        // the header.
        Box(
            modifier = Modifier
                .width(36.dp)
                .height(4.dp)
                .align(Alignment.CenterHorizontally)
        ) {
            HorizontalDivider(thickness = 4.dp, color = MaterialTheme.colorScheme.outline)
        }
        Spacer(Modifier.height(12.dp))

        ScreenHeader(
            "Albums",
            MaterialTheme.typography.headlineSmall.copy(fontSize = 24.sp, color = MaterialTheme.colorScheme.onSurface),
        ) {
            close()
        }

        Text(
            status, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The 1f weight gives the search slot all the width left after the 8dp spacer and the
            // sort control are measured.
            Box(modifier = Modifier.weight(1f)) { search() }
            Spacer(Modifier.width(8.dp))
            sort()
        }

        // Without a fixed height the grid takes the remaining column space.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier
                .fillMaxWidth()
                .then(if (gridHeight == null) Modifier.weight(1f) else Modifier.height(gridHeight)),
        ) {
            // The span is clamped to the two fixed columns: 0 or a negative value becomes 1, and 3
            // becomes 2. A row can therefore take at most one full line and never asks for more
            // columns than exist.
            items(
                rows,
                key = { it.key },
                span = { GridItemSpan(it.span.coerceIn(1, 2)) },
            ) { row ->
                MusicAlbumsContentItem(row, ad, onEdit, onOpen, artwork, pin, onPin, play, onPlay)
            }
        }
    }
}

/**
 * One cell of the albums grid: an ad row draws its slot; an album draws its artwork with the pin
 * and play controls and a caption of its name and song count. A tap opens the album and a long
 * press edits its tags, when editing is offered.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MusicAlbumsContentItem(
    row: MusicAlbumRow,
    ad: @Composable (songs: Int) -> Unit,
    onEdit: ((String) -> Unit)?,
    onOpen: (String) -> Unit,
    artwork: @Composable (String) -> Unit,
    pin: @Composable (MusicAlbumRow, () -> Unit) -> Unit,
    onPin: (String) -> Unit,
    play: @Composable (String, () -> Unit) -> Unit,
    onPlay: (String) -> Unit,
) {
    // Copying adSlot into a local value lets the null check smart-cast it to Int for the call
    // below.
    val slot = row.adSlot
    if (slot != null) {
        ad(slot)
        // An ad row draws only its slot, receiving the slot value as the ad lambda's only
        // argument.
        return
    }
    // Counts of 1 read as "1 song", while 0 or 5 read as "0 songs" or "5 songs".
    val songs = if (row.count == 1) "1 song" else "${row.count} songs"
    // The padding comes before aspectRatio, so the square tile sits inside a 4dp margin. The clip
    // comes before the click handler, so the touch feedback keeps to the rounded corners.
    Box(
        Modifier
            .padding(4.dp)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(14.dp))
            .combinedClickable(
                onClick = { onOpen(row.key) },
                onLongClick = onEdit?.let { edit -> { edit(row.key) } },
            )
            .semantics { contentDescription = "${row.name} · $songs" },
    ) {
        // Children draw in order, so the pin, play button and caption all sit on top of the
        // full-size artwork.
        Box(Modifier.fillMaxSize()) { artwork(row.key) }
        Box(Modifier.align(Alignment.TopStart)) { pin(row) { onPin(row.key) } }
        Box(Modifier.align(Alignment.TopEnd)) { play(row.name) { onPlay(row.key) } }
        // The caption puts the name and song count on two lines over a translucent black band,
        // keeping the white text readable against any artwork.
        MediaCaption(
            "${row.name}\n$songs",
            MaterialTheme.typography.bodySmall.copy(color = Color.White),
            Color.Black.copy(alpha = 0.55f),
            Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(5.dp),
        )
    }
}
