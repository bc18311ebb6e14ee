/*
 * Sorts albums for applying by passing them straight to sortAlbumSnapshot with the given mode.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.Album
import app.iso.gk.utils.LibrarySortMode

internal fun LibraryViewModel.sortAlbumsForApply(
    albums: List<Album>,
    mode: LibrarySortMode
): List<Album> = sortAlbumSnapshot(albums, mode)
