/*
 * Filters items by an optional media type and orders them with MediaSortUtil. Pinned and favorite
 * items and albums come first when requested. It also counts images, videos and audio. Album marks
 * are read only when a priority flag is set.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.AlbumMetadataOwner
import app.iso.gk.utils.MediaSortUtil

internal class PreparedLibraryItems(
    private val mediaType: Int?,
    private val scopedItems: List<MediaItemObj>,
    private val pinsFirst: Boolean,
    private val favoritesFirst: Boolean,
    private val context: Context?,
    private val pins: List<String>,
    private val favorites: Set<Long>,
) {
    fun prepare(): Pair<Triple<List<MediaItemObj>, Int, Int>, Int> {
        // A null type keeps every scoped item.
        val typed = mediaType?.let { type ->
            scopedItems.filter { it.mediaType == type }
        } ?: scopedItems
        // context!! runs only here, so a null context is allowed when both flags are off.
        val marks = if (pinsFirst || favoritesFirst) {
            AlbumMetadataOwner.snapshot(context!!)
        } else {
            null
        }
        val favoriteItems = if (favoritesFirst) favorites else emptySet()
        val pinnedAlbums = if (pinsFirst) marks?.pins.orEmpty() else emptyList()
        val favoriteAlbums = if (favoritesFirst) marks?.favorites.orEmpty() else emptySet()
        // Item pins are passed regardless of pinsFirst; only the other inputs are gated.
        val sorted = MediaSortUtil.prioritizeMedia(
            typed,
            pins,
            favoriteItems,
            pinnedAlbums,
            favoriteAlbums,
        )
        // Counts use all scoped items, so 3 images and 2 videos still count 3 and 2 with a video
        // filter.
        return Triple(
            sorted,
            scopedItems.count { it.isImage },
            scopedItems.count { it.isVideo },
        ) to scopedItems.count { it.isAudio }
    }
}
