package app.iso.gk.utils

import app.iso.gk.model.Album

/** An album is shown unless its audio items outnumber its photos and videos combined. */
object AlbumsAudioVisibility {
    /**
     * Ties show the album: 2 audio with 1 photo and 1 video.
     */
    fun show(album: Album): Boolean =
        album.audioCount <= album.photoCount + album.videoCount
}
