package app.obvoto.shared.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.RoundStatusBadge

/** An image that can become one of an album's covers: its id and its name. */
data class AlbumCoverCandidate(val id: String, val name: String)

/** An album shows at most this many cover images. */
private const val ALBUM_COVER_LIMIT = 4

/**
 * Adds [id] to the picks, or removes it when already picked. A fifth pick is refused: the same
 * list comes back, which the caller reads as the limit.
 */
fun toggleAlbumCover(selection: List<String>, id: String): List<String> = when {
    id in selection -> selection - id
    selection.size >= ALBUM_COVER_LIMIT -> selection
    else -> selection + id
}

/** A cover choice holds one to four images. */
fun canSaveAlbumCover(selection: List<String>): Boolean = selection.size in 1..ALBUM_COVER_LIMIT

/**
 * The album's images in a grid; a tap picks or unpicks one. Picked images are outlined and carry
 * their pick order (1 to 4), which is the order the covers are shown in.
 */
@Composable
fun AlbumCoverPicker(
    candidates: List<AlbumCoverCandidate>,
    selectedIds: List<String>,
    onToggle: (String) -> Unit,
    thumbnail: @Composable (id: String, modifier: Modifier) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    spacing: Dp = 0.dp,
    footer: @Composable () -> Unit = {},
) {
    val accent = MaterialTheme.colorScheme.primary
    LazyVerticalGrid(
        columns = GridCells.Adaptive(96.dp),
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalArrangement = Arrangement.spacedBy(spacing),
    ) {
        items(candidates, key = { it.id }) { candidate ->
            val order = selectedIds.indexOf(candidate.id)
            Box(
                Modifier
                    .aspectRatio(1f)
                    .toggleable(order >= 0, enabled = enabled, role = Role.Checkbox) { onToggle(candidate.id) }
                    .semantics { contentDescription = candidate.name },
            ) {
                thumbnail(candidate.id, Modifier.fillMaxSize())
                if (order >= 0) {
                    Box(Modifier.fillMaxSize().border(3.dp, accent))
                    RoundStatusBadge(accent, Modifier.align(Alignment.TopEnd).padding(4.dp), inset = 6.dp) {
                        Text("${order + 1}", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
        item(span = { GridItemSpan(maxLineSpan) }) { footer() }
    }
}
