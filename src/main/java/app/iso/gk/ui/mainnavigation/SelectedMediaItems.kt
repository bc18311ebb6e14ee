/*
 * Gathers distinct media items across the selected albums and fails if any album is not yet
 * complete.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.MediaItemObj

internal suspend fun AlbumsFragment.selectedMediaItems(): List<MediaItemObj> {
    val albums = selectedAlbums()
    val completeAlbums = albums.mapNotNull(viewModel::completeAlbumForRename)
    require(completeAlbums.size == albums.size) { "Wait for Library to finish loading" }
    return completeAlbums.asSequence()
        .flatMap { it.mediaItems.asSequence() }
        .distinctBy { it.uri }
        .take(101)
        .toList()
}
