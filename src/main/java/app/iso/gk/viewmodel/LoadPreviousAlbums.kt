/*
 * Reads the previously saved album list back from AlbumsCache.
 */
package app.iso.gk.viewmodel

import android.app.Application

import app.iso.gk.model.Album
import app.iso.gk.utils.AlbumsCache

internal fun loadPreviousAlbums(app: Application): List<Album> = AlbumsCache.load(app)
