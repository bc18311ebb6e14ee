/*
 * Shows a 48dp-tall row with two actions, albums and favorites. When expanded, they are outlined
 * buttons with text labels. Otherwise they are icon buttons that show icons supplied by the
 * caller. Both modes call the same two callbacks and set the same accessibility descriptions, so
 * switching modes changes only the look, not behavior or what screen readers announce.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The function keeps no state of its own; the caller owns the expanded flag. The icon slots are
 * rendered only in compact mode.
 */
@Composable
fun MusicQueueActions(
    expanded: Boolean,
    onAlbums: () -> Unit,
    onFavorites: () -> Unit,
    albumsIcon: @Composable () -> Unit,
    favoritesIcon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.height(48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (expanded) {
            // The 4dp vertical padding comes after the 48dp height, so the visible button surface
            // is 40dp tall inside a 48dp slot.
            OutlinedButton(
                onClick = onAlbums,
                modifier = Modifier
                    .height(48.dp)
                    .padding(vertical = 4.dp)
                    .semantics(mergeDescendants = false) { contentDescription = "Browse music albums" },
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.primary),
            ) {
                // A single line with no soft wrap stops a long or translated label from growing
                // the button past the row's fixed height.
                Text(text = "Albums", maxLines = 1, softWrap = false)
            }

            OutlinedButton(
                onClick = onFavorites,
                modifier = Modifier
                    .height(48.dp)
                    .padding(vertical = 4.dp)
                    .semantics(mergeDescendants = false) { contentDescription = "Load favorite music playlist" },
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.primary),
            ) {
                Text(text = "Favorites", maxLines = 1, softWrap = false)
            }
        } else {
            // Compact mode keeps a square 48dp touch target. The description is set here because
            // the icon slot may supply none.
            IconButton(
                modifier = Modifier
                    .size(48.dp)
                    .semantics(mergeDescendants = false) { contentDescription = "Browse music albums" },
                onClick = onAlbums,
            ) {
                albumsIcon()
            }

            IconButton(
                modifier = Modifier
                    .size(48.dp)
                    .semantics(mergeDescendants = false) { contentDescription = "Load favorite music playlist" },
                onClick = onFavorites,
            ) {
                favoritesIcon()
            }
        }
    }
}
