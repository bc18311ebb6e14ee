package app.iso.gk.viewmodel

import android.app.Application
import app.iso.gk.utils.AlbumsCache

/**
 * Builders are turned into Album values before saving, since the cache stores albums.
 */
suspend fun saveAlbumsToCache(
    app: Application,
    updated: List<LibraryViewModel.AlbumBuilder>,
) = AlbumsCache.save(app, updated.map { it.toAlbum() })
