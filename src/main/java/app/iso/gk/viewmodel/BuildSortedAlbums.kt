/*
 * Converts the album builders into albums and sorts them by the album sort mode saved in settings.
 * It then logs a debug mark with the reason, the processed item count, the album count and the
 * sort mode.
 */
package app.iso.gk.viewmodel

import android.app.Application

import app.iso.gk.model.Album
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget

internal fun buildSortedAlbums(
    app: Application,
    viewModel: LibraryViewModel,
    albumBuilders: Collection<LibraryViewModel.AlbumBuilder>,
    reason: String,
    processedItems: Int
): List<Album> {
    // The mode is read on every call, so a changed setting applies at the next build.
    val sortMode = SettingsSharedPrefs.getSortMode(SettingsSortTarget.ALBUMS, app)
    val sortedAlbums = viewModel.sortAlbumSnapshot(
        albumBuilders.map(LibraryViewModel.AlbumBuilder::toAlbum),
        sortMode
    )
    LibraryDebugLog.mark(
        app,
        "albums.build.$reason",
        "items=$processedItems albums=${sortedAlbums.size} sort=$sortMode"
    )
    return sortedAlbums
}
