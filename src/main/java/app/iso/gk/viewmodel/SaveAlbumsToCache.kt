package app.iso.gk.viewmodel

import android.app.Application

import app.iso.gk.model.Album
import app.iso.gk.utils.AlbumsCache

/**
 * Writes through AlbumsCache, the same store loadPreviousAlbums reads.
 */
internal fun saveAlbumsToCache(app: Application, albumsToSave: List<Album>) =
    AlbumsCache.save(app, albumsToSave)
