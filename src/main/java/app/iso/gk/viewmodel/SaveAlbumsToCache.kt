/*
 * Writes albums to AlbumsCache, either as finished albums or by converting each album builder
 * first.
 */
package app.iso.gk.viewmodel

import android.app.Application

import app.iso.gk.model.Album
import app.iso.gk.utils.AlbumsCache

internal fun saveAlbumsToCache(app: Application, albumsToSave: List<Album>) =
    AlbumsCache.save(app, albumsToSave)

suspend fun saveAlbumsToCache(
    app: Application,
    updated: List<LibraryViewModel.AlbumBuilder>,
) = AlbumsCache.save(app, updated.map { it.toAlbum() })
