package app.iso.gk.ui.mainnavigation

import android.content.Context

import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.notes.FavoritesSyncData
import app.iso.gk.notes.PinnedSyncData
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.LibrarySortMode
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.MediaVisibility
import app.iso.gk.utils.RecycleBinUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Builds the Favorites tab's prepared list: merges saved favorites, pinned library items,
 * non-visual pins and received pins, dedupes them by id, drops recycled items and media outside
 * the active profile (unless imported for it), applies the [mediaType] filter (null for all types)
 * and the [visibility] filter, then sorts by [sortMode]. The returned counts cover all available
 * items regardless of the type and visibility filters.
 */
internal suspend fun CoroutineScope.prepareFavorites(
    recycledItems: List<MediaItemObj>,
    savedFavorites: List<MediaItemObj>,
    library: List<MediaItemObj>,
    nonVisualPins: List<MediaItemObj>,
    receivedPins: Pair<List<MediaItemObj>, List<Album>>,
    sortMode: LibrarySortMode,
    pinnedKeys: HashSet<String>,
    profileRoots: Set<String>?,
    appContext: Context,
    mediaType: Int?,
    visibility: MediaVisibility
): FavoritesFragment.PreparedFavorites {
    val recycledKeys = recycledItems.map { MediaArrivals.identity(it) }.toHashSet()
    val favoriteIds = savedFavorites.map { it.id }.toHashSet()
    val currentRowsById = HashMap<Long, MediaItemObj>(favoriteIds.size)
    val pinnedItems = ArrayList<MediaItemObj>()

    library.forEachIndexed { index, obj ->
        // Check for cancellation periodically while walking the whole library.
        if (index % 256 == 0) ensureActive()
        if (favoriteIds.contains(obj.id)) {
            currentRowsById[obj.id] = obj
        }
        // The emptiness check skips computing an identity for every item when nothing is pinned.
        if (pinnedKeys.isNotEmpty() && pinnedKeys.contains(MediaArrivals.identity(obj))) {
            pinnedItems.add(obj)
        }
    }

    // Prefer the current library row for each favorite, keeping the favorite's own metadata.
    val savedItems = savedFavorites.map { fav ->
        val current = currentRowsById[fav.id]
        if (current != null) {
            current.copy(
                timestampFavorite = fav.timestampFavorite,
                favoriteCollectionId = fav.favoriteCollectionId
            )
        } else {
            // A favorite missing from the library is kept as saved.
            fav
        }
    }

    // Order sets dedupe priority: a saved favorite wins over any pin with the same id, then
    // library pins, non-visual pins, received pins.
    val mergedItems = savedItems + pinnedItems + nonVisualPins + receivedPins.first

    // Keep the first occurrence of each id.
    val seen = HashSet<Long>()
    val uniqueItems = ArrayList<MediaItemObj>()
    for (item in mergedItems) {
        // add returns false for an id already seen, so later duplicates are dropped.
        if (seen.add(item.id)) {
            uniqueItems.add(item)
        }
    }

    // Items outside the profile stay if imported for the active profile. Recycled items go whether
    // matched by identity or detected as recycle-bin media.
    val allItems = uniqueItems.filter { item ->
        (GalleryProfiles.allows(profileRoots, item.folderPath)
            || FavoritesSyncData.isImportedFor(appContext, GalleryProfiles.active(appContext).id, item.folderPath)
            || PinnedSyncData.isImportedFor(appContext, GalleryProfiles.active(appContext).id, item.folderPath))
            && MediaArrivals.identity(item) !in recycledKeys && !RecycleBinUtil.isRecycleBinMedia(item)
    }

    // Counts below use allItems, so they stay the same whichever type or visibility filter is
    // active.
    val visibleItems = allItems.filter { item ->
        (mediaType == null || item.mediaType == mediaType) && visibility.isVisible(item)
    }
    return FavoritesFragment.PreparedFavorites(
        items = MediaSortUtil.sortMediaItems(visibleItems, sortMode),
        totalCount = allItems.size,
        imageCount = allItems.count { it.isImage },
        videoCount = allItems.count { it.isVideo },
        audioCount = allItems.count { it.isAudio }
    )
}
