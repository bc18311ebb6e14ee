/*
 * Orders media items and albums for library views. Media lists are sorted by one numeric field or
 * by natural name order, and `prioritizeMedia` then hands them to `orderBrowsePriorities` with
 * pins, favorites and key functions. Album lists are split into recycle-bin and regular albums.
 * Regular albums are sorted and prioritized, recycle-bin albums are sorted by name, and the two
 * groups are joined with the recycle bin at the chosen end. A final stable sort by standard-folder
 * rank is applied to the joined list.
 */
package app.iso.gk.utils

import android.provider.MediaStore
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj

internal object MediaSortUtil {

    fun sortMediaItems(
        mediaItems: List<MediaItemObj>,
        sortMode: LibrarySortMode
    ): List<MediaItemObj> {
        // Both name modes yield null here, so they fall through to one shared natural-name sort.
        val sorted = when (sortMode) {
            LibrarySortMode.SIZE_ASCENDING -> mediaItems.sortedWith { a, b -> a.size.compareTo(b.size) }
            LibrarySortMode.SIZE_DESCENDING -> mediaItems.sortedWith { a, b -> b.size.compareTo(a.size) }
            LibrarySortMode.DATE_ASCENDING -> mediaItems.sortedWith { a, b -> a.dateAdded.compareTo(b.dateAdded) }
            LibrarySortMode.DATE_DESCENDING -> mediaItems.sortedWith { a, b -> b.dateAdded.compareTo(a.dateAdded) }
            LibrarySortMode.LAST_MODIFIED_ASCENDING -> mediaItems.sortedWith { a, b -> a.dateModified.compareTo(b.dateModified) }
            LibrarySortMode.LAST_MODIFIED_DESCENDING -> mediaItems.sortedWith { a, b -> b.dateModified.compareTo(a.dateModified) }
            LibrarySortMode.NAME_ASCENDING,
            LibrarySortMode.NAME_DESCENDING -> null
        }
        if (sorted != null) return sorted

        val nameSorted = mediaItems.sortedWith { a, b -> naturalCompare(a.name, b.name) }
        // Descending reverses the ascending list, so items with equal names also come out in
        // reverse input order.
        return if (sortMode == LibrarySortMode.NAME_DESCENDING) nameSorted.asReversed() else nameSorted
    }

    /**
     * Favorites are ranked ahead with no pins applied.
     */
    fun putFavoritesFirst(mediaItems: List<MediaItemObj>, favoriteIds: Set<Long>): List<MediaItemObj> =
        prioritizeMedia(mediaItems, emptyList(), favoriteIds)

    /**
     * The favorite predicate is null only when both `favoriteIds` and `favoriteAlbums` are empty.
     * Otherwise an item counts as a favorite if its id or its folder path matches. `groupPinKey`
     * is set only when album pins exist.
     */
    internal fun prioritizeMedia(
        items: List<MediaItemObj>,
        pins: List<String>,
        favoriteIds: Set<Long>,
        albumPins: List<String> = emptyList(),
        favoriteAlbums: Set<String> = emptySet(),
    ): List<MediaItemObj> {
        // Album pins share the pin list with item pins; items match them by folder path.
        return orderBrowsePriorities(
            items = items,
            pinnedKeys = pins + albumPins,
            isFavorite = favoriteIds.takeIf { it.isNotEmpty() || favoriteAlbums.isNotEmpty() }
                ?.let { ids -> { media: MediaItemObj -> media.id in ids || media.folderPath in favoriteAlbums } },
            groupPinKey = if (albumPins.isEmpty()) null else MediaItemObj::folderPath,
            key = mediaPinKey(pins),
        )
    }

    // Pins are keyed by arrival identity; legacy MediaStore row URIs among them are resolved by media id.
    private fun mediaPinKey(pins: List<String>): (MediaItemObj) -> String {
        val prefix = "content://media/external/file/"
        // The map is keyed by the trailing segment as a number, so `.../file/42` maps 42 to that
        // pin. A non-numeric tail maps to null, and a repeated id keeps the last pin.
        val legacy = pins.filter { it.startsWith(prefix) }
            .associateBy { it.substringAfterLast('/').toLongOrNull() }
        // With no legacy pins, the plain identity function is enough.
        if (legacy.isEmpty()) return MediaArrivals::identity
        // An item keeps its identity if that identity is already pinned or its URI is not from
        // MediaStore, which includes a null URI. Otherwise it takes the legacy pin with its id, if
        // there is one.
        val current = pins.toHashSet()
        return { media -> MediaArrivals.identity(media).let { identity ->
            if (identity in current || media.uri?.authority != MediaStore.AUTHORITY) identity
            else legacy[media.id] ?: identity
        } }
    }

    fun sortAlbums(
        albums: Collection<Album>,
        sortMode: LibrarySortMode,
        pinnedAlbumKeys: Set<String> = emptySet(),
        recycleBinPosition: RecycleBinPosition = RecycleBinPosition.FIRST,
        favoriteAlbumKeys: Set<String> = emptySet()
    ): List<Album> {
        // Both filters keep input order.
        val recycleBinAlbums = albums.filter { RecycleBinUtil.isRecycleBinAlbum(it) }
        val regularAlbums = albums.filterNot { RecycleBinUtil.isRecycleBinAlbum(it) }
        val sortedRegularAlbums = sortRegularAlbums(regularAlbums, sortMode, pinnedAlbumKeys, favoriteAlbumKeys)
        val sortedRecycleBinAlbums = recycleBinAlbums.sortedWith { a, b -> compareAlbumsByNameNaturally(a, b) }

        // The later `sortedBy` is stable, so order from this step survives within each rank. A
        // recycle-bin album without a standard rank still goes after a rank-0 album, even when
        // FIRST is chosen.
        val unpinned = when (recycleBinPosition) {
            RecycleBinPosition.FIRST -> sortedRecycleBinAlbums + sortedRegularAlbums
            RecycleBinPosition.LAST -> sortedRegularAlbums + sortedRecycleBinAlbums
        }
        // Stable for equal ranks; albums without a standard rank fall into the rank-5 bucket.
        return unpinned.sortedBy { album -> priorityAlbumRank(album) ?: 5 }
    }

    /**
     * Sorts by mode using the album's size and date fields, then applies pins and favorites keyed
     * by `getAlbumKey`. The standard rank is used only when `standardFoldersFirst` is set.
     */
    internal fun sortRegularAlbums(
        regularAlbums: Collection<Album>,
        sortMode: LibrarySortMode,
        pinnedAlbumKeys: Set<String> = emptySet(),
        favoriteAlbumKeys: Set<String> = emptySet(),
        standardFoldersFirst: Boolean = true,
    ): List<Album> = orderBrowsePriorities(
        items = sortByBrowseMode(
            items = regularAlbums,
            mode = sortMode,
            name = Album::name,
            bytes = Album::totalSize,
            created = Album::latestDateAdded,
            modified = Album::latestDateModified,
            oldest = Album::earliestDateAdded,
        ),
        pinnedKeys = pinnedAlbumKeys,
        isFavorite = favoriteAlbumKeys.takeIf { it.isNotEmpty() }
            ?.let { keys -> { album: Album -> getAlbumKey(album) in keys } },
        standardRank = if (standardFoldersFirst) ::priorityAlbumRank else null,
        key = ::getAlbumKey,
    )

    /**
     * Albums without a folder path share a key when their names match.
     */
    fun getAlbumKey(album: Album): String = album.folderPath ?: album.name

    /**
     * A missing folder path is checked as an empty string. The result is null when
     * `standardStorageAlbum` returns null.
     */
    internal fun priorityAlbumRank(album: Album): Int? = standardStorageAlbum(album.folderPath ?: "")?.ordinal

    private fun compareAlbumsByNameNaturally(left: Album, right: Album): Int =
        naturalCompare(left.name, right.name)
}
