package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.MediaItemObj

/**
 * The sequence is lazy, so flattening stops once 101 distinct uris are collected.
 */
internal class MusicAlbumsSelectedItems(
    private val fragment: MusicAlbumsFragment
) {
    // Media items of the selected albums, distinct by uri, at most 101 of them.
    fun selectedItems(): List<MediaItemObj> =
        fragment.selectedAlbums()
            .asSequence()
            .flatMap { it.mediaItems.asSequence() }
            .distinctBy { it.uri }
            .take(101)
            .toList()
}
