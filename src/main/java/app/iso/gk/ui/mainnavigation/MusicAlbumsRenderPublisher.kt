/*
 * Gathers the media items of all albums, in album order, into one flat track list and hands it to
 * the fragment's duplicate scope for publishing.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.Album
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MusicAlbumsRenderPublisher(
    private val fragment: MusicAlbumsFragment,
    private val albums: List<Album>
) {
    suspend fun publish() {
        // Flattening runs on the Default dispatcher, and publishing resumes on the caller's
        // context.
        val tracks = withContext(Dispatchers.Default) {
            buildList {
                albums.forEach { album ->
                    addAll(album.mediaItems)
                }
            }
        }
        fragment.duplicateScope.publishDistinct(tracks)
    }
}
