/*
 * Collects the media items in a snapshot that match a type filter and lie within the given albums,
 * keeping each item once.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.AlbumSearchScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

private suspend fun CoroutineScope.searchDuplicateItems(
    albums: List<Album>,
    mediaSnapshot: List<MediaItemObj>,
    type: Int,
): ArrayList<MediaItemObj> {
    // Albums with a folder path match by path, with trailing slashes trimmed, while albums without
    // a path match by folder name.
    val scopedFolders =
        albums.mapNotNull { it.folderPath?.trimEnd('/') }.toSet()
    val scopedFolderNames =
        albums.filter { it.folderPath == null }.map { it.name }.toSet()
    val seen = HashSet<String>()
    val duplicates = ArrayList<MediaItemObj>()
    mediaSnapshot.forEachIndexed { index, item ->
        if (index % 64 == 0) ensureActive()
        // A type of 0 accepts every media type.
        val typeMatches = type == 0 || item.mediaType == type
        val scopeMatches =
            AlbumSearchScope.contains(item.folderPath, scopedFolders) ||
                item.folderName in scopedFolderNames
        // Items are keyed by URI, or by id when the URI is null, and add returns false for
        // repeats.
        if (typeMatches && scopeMatches && seen.add(item.uri?.toString() ?: "id:${item.id}")) {
            duplicates += item
        }
    }
    return duplicates
}
