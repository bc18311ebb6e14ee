/*
 * Builds the music library by reading the device audio index, adding audio from granted document
 * trees, and labelling each track with a title, album and artist. entries queries MediaStore and
 * drops rows that are outside the active profile roots, have no size, sit in the recycle bin or
 * are hidden, then resolves labels from stored columns or cached tags. It keeps external items
 * whose tree matches a persisted read grant and merges them with the index rows by a canonical
 * path key, with index rows winning. load keeps only the items, and both must run in a coroutine.
 */
package app.iso.gk.ui.viewer

import android.content.ContentUris
import android.content.Context
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.MediaVisibility
import app.iso.gk.utils.MusicTags
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.StorageTreePath
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object MusicCatalog {
    data class Entry(
        val item: MediaItemObj,
        val title: String,
        val album: String,
        val artist: String,
    )

    suspend fun load(context: Context): List<MediaItemObj> = entries(context).map { it.item }

    suspend fun entries(context: Context): List<Entry> {
        val profileRoots = GalleryProfiles.scope(context)
        val rows = mutableListOf<Entry>()
        val mediaVisibility = MediaVisibility(context)
        try {
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.MIME_TYPE,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATE_MODIFIED,
                    MediaStore.Audio.Media.DATE_ADDED,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM_ARTIST,
                ),
                null,
                null,
                "${MediaStore.Audio.Media.DISPLAY_NAME} COLLATE NOCASE ASC"
            )?.use { c ->
                while (c.moveToNext()) {
                    // Throws on cancellation, so a long scan stops between rows instead of
                    // finishing.
                    currentCoroutineContext().ensureActive()
                    val audioId = c.getLong(0)
                    val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId)
                    // DATA can be null, leaving file, folder path and the name fallback null, and
                    // the profile check then sees a null folder.
                    val filePath = c.getString(2)
                    val file = filePath?.let { File(it) }
                    val itemFolderPath = file?.parent
                    // The profile filter runs before the size lookups, which may touch the file or
                    // open a descriptor.
                    if (!GalleryProfiles.allows(profileRoots, itemFolderPath)) continue

                    val nameRaw = c.getString(1)?.takeIf { it.isNotBlank() } ?: file?.name
                    // Size from the index, then the file, then the content descriptor
                    val size = c.getLong(3).takeIf { it > 0L }
                        ?: file?.length()?.takeIf { it > 0L }
                        ?: try {
                            // An unknown descriptor length (-1) passes this check and is stored as
                            // 0 by coerceAtLeast below.
                            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { afd -> afd.length.takeIf { it != 0L } }
                        } catch (e: IOException) {
                            null
                        } catch (e: SecurityException) {
                            null
                        }
                    // A row with no positive index size, no readable file length and no descriptor
                    // is skipped entirely.
                    if (size == null) continue

                    // When the index has no MIME type, it is derived from the lowercased
                    // extension, so "Song.MP3" looks up "mp3", and a name without a dot looks up
                    // an empty extension.
                    val item = MediaItemObj(
                        id = audioId,
                        uri = uri,
                        nameRaw = nameRaw,
                        folderName = file?.parentFile?.name,
                        folderPath = itemFolderPath,
                        size = size.coerceAtLeast(0L),
                        mediaType = 2,
                        mimeType = c.getString(4) ?: MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(nameRaw?.substringAfterLast('.', "")?.lowercase(Locale.ROOT)),
                        duration = c.getLong(5),
                        dateAdded = c.getLong(7),
                        dateModified = c.getLong(6),
                    )
                    // Only rows that pass these checks reach resolveEntry, which may read tags.
                    if (!RecycleBinUtil.isRecycleBinMedia(item) && mediaVisibility.isVisible(item)) {
                        rows.add(
                            resolveEntry(
                                context = context,
                                item = item,
                                storedTitle = c.getString(8),
                                storedAlbum = c.getString(9),
                                storedArtist = c.getString(10),
                                storedAlbumArtist = c.getString(11),
                            )
                        )
                    }
                }
            }
        } catch (e: SecurityException) {
            // No access to the audio index; continue with the indexed external items only
        }

        // Holds (authority, tree document id) pairs for read grants; a grant whose URI is not a
        // tree throws and is dropped by runCatching.
        val grantedTrees = context.contentResolver.persistedUriPermissions
            .filter { it.isReadPermission }
            .mapNotNull { permission ->
                runCatching {
                    permission.uri.authority to DocumentsContract.getTreeDocumentId(permission.uri)
                }.getOrNull()
            }
            .toHashSet()
        // External items come from the app's library view model only when the application is App,
        // and are kept only if their tree pair matches a grant; an item without a URI is rejected.
        val rootExternalAudio = (context.applicationContext as? App)
            ?.libraryViewModel
            ?.externalMusicItems()
            .orEmpty()
            .filter { item ->
                item.isAudio &&
                    item.uri?.authority != "media" &&
                    runCatching {
                        (item.uri?.authority to DocumentsContract.getTreeDocumentId(item.uri ?: return@filter false)) in grantedTrees
                    }.getOrDefault(false)
            }
        // Merged entries not from the "media" authority carry placeholder labels, so they are
        // resolved again here from tags alone.
        return mergeIndexed(rows, rootExternalAudio, profileRoots) { mediaVisibility.isVisible(it) }
            .map { entry ->
                currentCoroutineContext().ensureActive()
                if (entry.item.uri?.authority == "media") entry
                else resolveEntry(context, entry.item, null, null, null, null)
            }
    }

    /**
     * The canonical folder-plus-name path lets an index row and a tree item for the same file
     * collide. Without a folder path the URI string is used, which will not match an index row.
     */
    private fun mergeKey(item: MediaItemObj): String =
        item.folderPath?.let { folder ->
            StorageTreePath.canonicalVolumePath(File(folder, item.nameRaw ?: item.name).path)
        } ?: item.uri.toString()

    private fun resolveEntry(
        context: Context,
        item: MediaItemObj,
        storedTitle: String?,
        storedAlbum: String?,
        storedArtist: String?,
        storedAlbumArtist: String?,
    ): Entry {
        val queriedAlbum = storedAlbum.cleanMediaLabel(fallback = "Unknown album")
        val queriedArtist = storedArtist.cleanMediaLabel(fallback = "Unknown artist")
        // Tags are read only when the stored album, artist or title is missing or a placeholder.
        val tags = if (queriedAlbum != null && queriedArtist != null && !storedTitle.isNullOrBlank()) {
            emptyMap()
        } else {
            MusicTags.cached(context, item)
        }
        // Title falls back from the stored title to the tag title to the item name. Album falls
        // back to the tag and then the folder name. Artist tries the stored artist, the tag
        // artist, the stored album artist and then the tag album artist.
        return Entry(
            item = item,
            title = storedTitle.orEmpty().takeIf { it.isNotBlank() } ?: tags["title"]?.takeIf { it.isNotBlank() } ?: item.name,
            album = queriedAlbum
                ?: tags["album"].cleanMediaLabel(fallback = "Unknown album")
                ?: item.folderName.cleanMediaLabel(fallback = "Unknown album")
                ?: "Unknown album",
            artist = queriedArtist
                ?: tags["artist"].cleanMediaLabel(fallback = "Unknown artist")
                ?: storedAlbumArtist.cleanMediaLabel(fallback = "Unknown artist")
                ?: tags["album_artist"].cleanMediaLabel(fallback = "Unknown artist")
                ?: "Unknown artist",
        )
    }

    /**
     * Trims the label and returns null for null, empty, "<unknown>", "unknown" or the fallback
     * text, ignoring case, so " Unknown Album " with fallback "Unknown album" becomes null.
     */
    private fun String?.cleanMediaLabel(fallback: String): String? {
        val value = this?.trim() ?: return null
        return value.takeIf {
            it.isNotEmpty() &&
                !it.equals("<unknown>", ignoreCase = true) &&
                !it.equals("unknown", ignoreCase = true) &&
                !it.equals(fallback, ignoreCase = true)
        }
    }

    /**
     * Keeps insertion order, so the display-name-sorted index rows come first and new external
     * items follow. A later row with the same key replaces an earlier one.
     */
    internal fun mergeIndexed(
        rows: List<Entry>,
        indexed: List<MediaItemObj>,
        roots: Set<String>?,
        visible: (MediaItemObj) -> Boolean,
    ): List<Entry> = buildMap {
        rows.forEach { put(mergeKey(it.item), it) }
        indexed.forEach { item ->
            if (
                item.isAudio &&
                !RecycleBinUtil.isRecycleBinMedia(item) &&
                visible(item) &&
                GalleryProfiles.allows(roots, item.folderPath)
            ) {
                val key = mergeKey(item)
                // putIfAbsent keeps an existing index row over an external copy, and the
                // placeholder labels are replaced afterwards in entries.
                putIfAbsent(key, Entry(item, item.name, item.folderName?.takeIf { it.isNotBlank() } ?: "Unknown album", "Unknown artist"))
            }
        }
    }.values.toList()
}
