/*
 * Draws one shelf tile as a 96 dp clickable column. A tile with no entry shows a tinted cloud
 * image, its root's name and the device name. A tile with an entry shows a thumbnail, loaded
 * through [thumbnail], and the entry's name. The click handler comes from streamAction, which gets
 * the entry, the root, the tile and both callbacks.
 */
package app.iso.gk.sync

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * One shelf tile: a shared root (cloud icon, root name, device) opens the remote browser; a file
 * shows its thumbnail and plays. A new [refresh] recomposes the tile; the shelf pages with [load] itself.
 */
@Composable
internal fun StreamTileItem(
    tile: StreamTile,
    refresh: Any?,
    load: suspend (String, String, String) -> ViewingPage,
    open: (ViewingEntry) -> Unit,
    play: (String, String, Long) -> Unit,
    device: String,
    thumbnail: suspend (String, String) -> ImageBitmap?,
) = key(refresh) {
    // Because of key(refresh), a changed refresh value throws away this column's remembered
    // composition state and builds it again, so the thumbnail is requested anew.
    Column(
        Modifier.width(96.dp).clickable(onClick = streamAction(tile.entry, open, tile.root, play, tile)).padding(2.dp),
    ) {
        // A null entry marks the tile for a shared root rather than for a file inside it.
        if (tile.entry == null) {
            Image(cloudImage, contentDescription = null, modifier = Modifier.size(96.dp).padding(20.dp),
                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary))
        } else {
            // The thumbnail is asked for by the root's id and the tile's path. It fills the same
            // 96 dp box the cloud image uses, so both kinds of tile line up.
            StreamThumbnail(tile.root.root, tile.path, thumbnail, Modifier.size(96.dp))
        }
        // Both labels keep to one line and are cut with an ellipsis.
        Text(tile.entry?.name ?: tile.root.name, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Only a root tile names the device, because a file tile already sits under its root.
        if (tile.entry == null) Text(device, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
