package app.iso.gk.viewmodel

import android.app.Application
import app.iso.gk.model.Album
import app.iso.gk.utils.CreatedAlbums

/**
 * Returns all created albums; buildUpdatedAlbums does its own folder and hidden filtering.
 */
suspend fun loadCreatedAlbums(app: Application): List<Album> = CreatedAlbums.load(app)
