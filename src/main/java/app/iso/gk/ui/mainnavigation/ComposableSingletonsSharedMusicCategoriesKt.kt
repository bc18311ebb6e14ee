/*
 * Provides one shared composable that draws the icon for a music category name, with the caller's
 * modifier and tint and no content description.
 */
package app.iso.gk.ui.mainnavigation

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import app.iso.gk.R

object ComposableSingletonsSharedMusicCategoriesKt {
    /**
     * Names must match exactly, including case; any other name, such as "artists" or an empty
     * string, falls back to the artist icon.
     */
    internal val categoryIcon: @Composable (String, Modifier, Color) -> Unit = { name, modifier, tint ->
        Icon(
            painterResource(
                when (name) {
                    "Tracks" -> R.drawable.ic_music_outline
                    "Favorites" -> R.drawable.ic_favorites
                    "Playlist" -> R.drawable.ic_music_playlist
                    "Albums" -> R.drawable.ic_music_album
                    else -> R.drawable.ic_music_artist
                }
            ),
            null,
            modifier,
            tint
        )
    }
}
