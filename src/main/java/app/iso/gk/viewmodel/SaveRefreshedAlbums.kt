/*
 * Persists the refreshed album list to AlbumsCache and suspends until the save returns.
 */
package app.iso.gk.viewmodel

import android.app.Application
import app.iso.gk.model.Album
import app.iso.gk.utils.AlbumsCache

suspend fun saveRefreshedAlbums(app: Application, next: List<Album>) =
    AlbumsCache.save(app, next)
