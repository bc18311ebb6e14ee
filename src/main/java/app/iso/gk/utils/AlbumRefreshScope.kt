/*
 * Picks media items by a single criterion, chosen by priority: media type first, then folder, then
 * the initial id set.
 */
package app.iso.gk.utils

import app.iso.gk.model.MediaItemObj

data class AlbumRefreshScope(
    val folderKey: String?,
    val mediaType: Int?,
    val initialIds: Set<Long>
) {
    fun select(items: List<MediaItemObj>): List<MediaItemObj> =
        items.filter { item ->
            when {
                // A non-null mediaType wins, so folderKey and initialIds are ignored even if set.
                mediaType != null -> item.mediaType == mediaType
                // An item with no folderPath is matched by its folderName.
                folderKey != null -> (item.folderPath ?: item.folderName) == folderKey
                else -> item.id in initialIds
            }
        }
}
