/*
 * Rebuilds album builders after a media change by filling one map in three passes, where each
 * later pass can replace or extend what earlier passes put there: first the kept albums, then the
 * created albums, then the published media items.
 */
package app.iso.gk.viewmodel

import android.app.Application
import app.iso.gk.model.Album
import app.iso.gk.utils.AlbumCoverChoices
import app.iso.gk.utils.CreatedAlbums
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.MediaVisibilityPolicy
import app.iso.gk.utils.SettingsSharedPrefs
import app.obvoto.shared.folderAlbumName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Albums outside the changed folders are kept; those inside are rebuilt from created albums and published media.
suspend fun buildUpdatedAlbums(
    previousAlbums: List<Album>,
    publishedMedia: LibraryViewModel.PublishedMedia,
    changedFolders: Set<String>,
    app: Application,
): List<LibraryViewModel.AlbumBuilder> {
    val unchanged = previousAlbums.filter { it.folderPath ?: it.name !in changedFolders }
    val builders = mutableMapOf<String, LibraryViewModel.AlbumBuilder>().apply {
        unchanged.forEach { put(MediaSortUtil.getAlbumKey(it), LibraryViewModel.AlbumBuilder.fromAlbum(it)) }
    }
    val old = previousAlbums.associateBy(MediaSortUtil::getAlbumKey)
    // Created albums are loaded on the IO dispatcher. One is kept only if its folder changed and
    // either hidden media is shown or the folder is not hidden, and it replaces any builder under
    // the same key.
    withContext(Dispatchers.IO) { CreatedAlbums.load(app) }
        .filter { (it.folderPath ?: it.name) in changedFolders && (SettingsSharedPrefs.shouldShowHiddenMedia(app) || !MediaVisibilityPolicy.isHiddenFolder(it.folderPath ?: it.name)) }
        .forEach { builders[MediaSortUtil.getAlbumKey(it)] = LibraryViewModel.AlbumBuilder.fromAlbum(it) }
    for (item in publishedMedia.sortedMediaItems) {
        // The key falls back from folderPath to folderName to "Unknown". getOrPut creates one
        // builder per key, seeded with the old album's items and its stored cover choice, so two
        // items from one changed folder share a single builder.
        val key = item.folderPath ?: item.folderName ?: "Unknown"
        if (key !in changedFolders) continue
        builders.getOrPut(key) {
            LibraryViewModel.AlbumBuilder(folderAlbumName(item.folderName, item.folderPath), item.id, item.folderPath, old[key]?.mediaItems ?: emptyList(), AlbumCoverChoices.load(app, item.folderPath))
        }.add(item)
    }
    // mutableMapOf keeps insertion order, so unchanged albums come first in the result.
    return builders.values.toList()
}
