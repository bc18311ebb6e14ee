/*
 * Keeps the items of the given media type, sorts them by the saved sort mode for the target, then
 * passes them to applyFavoritesFirst.
 */
package app.iso.gk.ui.album

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget

internal suspend fun AlbumInfoFragment.sortOpenedItems(
    mediaType: Int?,
    sourced: List<MediaItemObj>,
    target: SettingsSortTarget,
    context: Context,
    recycle: Boolean,
    priorityScope: String?,
    favoriteSnapshot: Set<Long>?,
): List<MediaItemObj> {
    // A null mediaType keeps every item; mediaType 1 keeps only items whose mediaType is 1.
    val filteredItems = mediaType?.let { selectedType -> sourced.filter { it.mediaType == selectedType } } ?: sourced
    val sortedItems = MediaSortUtil.sortMediaItems(
        filteredItems,
        SettingsSharedPrefs.getSortMode(target, context),
    )
    return sortedItems.applyFavoritesFirst(
        context,
        recycle,
        priorityScope,
        favoriteSnapshot,
    )
}
