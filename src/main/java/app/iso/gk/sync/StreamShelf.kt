/*
 * Shows a horizontal shelf of media tiles taken from remote roots, plus a thumbnail loader and a
 * cloud icon. StreamShelf reloads the root list every minute. Without library mode it shows one
 * tile per root. In library mode it walks each root's folders through a queue of pages, keeping
 * audio or visual files depending on music. Each turn walks a limited number of pages, and the
 * "Load more" button starts the next turn on the same queue and tile list. StreamThumbnail shares
 * one semaphore, so only two thumbnail loads run at the same time.
 */
package app.iso.gk.sync

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.CancellationException

@Composable
fun StreamShelf(
    peer: String,
    device: String,
    library: Boolean,
    refresh: Any?,
    load: suspend (String, String, String) -> ViewingPage,
    thumbnail: suspend (String, String) -> ImageBitmap?,
    open: (ViewingEntry) -> Unit,
    play: (String, String, Long) -> Unit,
    music: Boolean = false,
) {
    var roots by remember(peer, refresh) { mutableStateOf<List<ViewingEntry>>(emptyList()) }
    LaunchedEffect(peer, refresh) {
        // Reload the roots once a minute.
        while (true) {
            roots =
                try {
                    // Empty arguments ask for the root list; blank roots are dropped and, for a
                    // repeated root, only the first entry is kept.
                    load("", "", "").entries
                        .filter { it.root.isNotBlank() }
                        .distinctBy { it.root }
                } catch (e: CancellationException) {
                    // Cancellation must propagate so the loop stops when the keys change or the
                    // shelf leaves composition.
                    throw e
                } catch (e: Exception) {
                    // A failed load empties the roots, which empties the walk, so the shelf
                    // renders nothing until the next minute.
                    emptyList()
                }
            delay(60_000)
        }
    }
    // The walk starts over whenever the roots or the kind of shelf change.
    val tiles = remember(roots, library, music, refresh) { mutableStateListOf<StreamTile>() }
    val walker =
        remember(roots, library, music, refresh) {
            // The queue starts with one page per root at the empty path; it is not keyed on turn,
            // so later turns resume where the last one stopped.
            ArrayDeque(roots.map { DirectoryPage(it, "") })
        }
    var turn by remember(roots, library, music, refresh) { mutableIntStateOf(0) }
    var more by remember(roots, library, music, refresh) { mutableStateOf(false) }
    LaunchedEffect(roots, library, music, refresh, turn) {
        // Cleared first so that a turn that empties the queue, or runs in root-only mode, leaves
        // no button.
        more = false
        if (!library) {
            tiles.clear()
            tiles.addAll(roots.map { StreamTile(it, null, "") })
            return@LaunchedEffect
        }
        // At most four folder pages are walked per turn; the rest waits until
        // the user asks for more.
        var budget = 4
        while (budget > 0) {
            // An empty queue ends the turn early with more still false.
            val page = walker.removeFirstOrNull() ?: return@LaunchedEffect
            budget -= 1
            val loaded =
                try {
                    load(page.root.root, page.path, page.after)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failing page still uses up one unit of budget and is not retried.
                    continue
                }
            for (entry in loaded.entries) {
                // For example, page path "a" and entry "b.jpg" give "a/b.jpg"; at a root the name
                // alone is used.
                val entryPath = if (page.path.isEmpty()) entry.name else "${page.path}/${entry.name}"
                if (!RemoteFolderView.validPath(entryPath)) continue
                when {
                    // Subfolders go to the back of the queue, while continuation pages go to the
                    // front, so a folder's remaining pages load before its siblings.
                    entry.directory -> walker.add(DirectoryPage(page.root, entryPath))
                    // For example, "Song.MP3" gives "mp3"; a name without a dot is compared whole.
                    music && entry.name.substringAfterLast('.').lowercase() !in RemoteFolderView.audio -> Unit
                    !music && !RemoteFolderView.visual(entry.name) -> Unit
                    else -> tiles.add(StreamTile(page.root, entry, entryPath))
                }
            }
            // Only a strictly larger cursor is queued, so a page that repeats its own cursor
            // cannot loop forever.
            if (loaded.next > page.after) {
                walker.addFirst(page.copy(after = loaded.next))
            }
        }
        more = walker.isNotEmpty()
    }
    // Nothing to show and nothing left to load renders nothing.
    if (tiles.isEmpty() && !more) return
    LazyRow(
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Root plus path gives each tile a stable key.
        items(tiles, key = { it.root.root + "/" + it.path }) { tile ->
            StreamTileItem(tile, refresh, load, open, play, device, thumbnail)
        }
        if (more) {
            item {
                // Raising turn restarts the walk effect, which keeps its tiles and queue and walks
                // up to four more pages.
                TextButton(onClick = { turn += 1 }) { Text("Load more") }
            }
        }
    }
}

/**
 * Shared by every StreamThumbnail, so at most two thumbnail loads are in flight at once.
 */
private val previewSlots = Semaphore(2)

// Cloud icon drawn from explicit path data.
internal val cloudImage: ImageVector by lazy {
    ImageVector
        .Builder(
            name = "Cloud",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).addPath(
            pathData =
                PathParser()
                    .parsePathString(
                        "M19.35,10.04C18.67,6.59 15.64,4 12,4c-2.89,0 -5.4,1.64 -6.65,4.04C2.34,8.36 0,10.91 0,14c0,3.31 2.69,6 6,6h13c2.76,0 5,-2.24 5,-5 0,-2.64 -2.05,-4.78 -4.65,-4.96z",
                    ).toNodes(),
            fill = SolidColor(Color.Black),
        ).build()
}

// Loads a thumbnail through the shared pool of preview slots; a failed load
// leaves the box empty.
@Composable
fun StreamThumbnail(
    root: String,
    path: String,
    load: suspend (String, String) -> ImageBitmap?,
    modifier: Modifier,
) {
    val bitmap by produceState<ImageBitmap?>(null, root, path) {
        value =
            try {
                previewSlots.withPermit { load(root, path) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
    }
    // The surface-variant background fills the box while no bitmap is loaded or after a failure.
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant)) {
        bitmap?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
