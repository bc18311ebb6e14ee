package app.iso.gk.utils

import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj

/** Compares the visible content of album tiles, including their first cover items. */
object AlbumTileContent {

    /**
     * Tiles are compared through data-class equality of these fields.
     */
    data class Cover(
        val uri: String?,
        val modified: Long,
        val type: Int,
        val mime: String?,
        val name: String?,
        val artwork: String? = null
    )

    fun cover(item: MediaItemObj): Cover =
        // The name is kept only for items that are neither images nor videos;
        // the artwork revision only for audio.
        Cover(
            item.uri?.toString(),
            item.dateModified,
            item.mediaType,
            item.mimeType,
            if (item.isImage || item.isVideo) null else item.nameRaw ?: item.name,
            if (item.isAudio) item.uri?.toString().let(MusicCoverStore::revision) else null
        )

    /**
     * The count is clamped to 1..4, so 0 gives 1 and 9 gives 4; shorter lists give fewer covers.
     */
    fun covers(items: List<MediaItemObj>, count: Int): List<Cover> =
        items.take(count.coerceIn(1, 4)).map(::cover)

    fun same(old: Album, new: Album, count: Int, list: Boolean): Boolean =
        old.name == new.name &&
            old.folderPath == new.folderPath &&
            old.mediaCount == new.mediaCount &&
            old.photoCount == new.photoCount &&
            old.videoCount == new.videoCount &&
            (!list || old.totalSize == new.totalSize && old.latestDateAdded == new.latestDateAdded) &&
            covers(old.mediaItems, count) == covers(new.mediaItems, count)
}
