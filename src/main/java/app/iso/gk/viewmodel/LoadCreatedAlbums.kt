package app.iso.gk.viewmodel

import android.app.Application

import app.iso.gk.model.Album
import app.iso.gk.utils.CreatedAlbums

/**
 * Reads from CreatedAlbums, a different store from the AlbumsCache snapshot.
 * Returns all created albums; buildUpdatedAlbums does its own folder and hidden filtering.
 */
internal fun loadCreatedAlbums(app: Application): List<Album> = CreatedAlbums.load(app)
