/*
 * Maps media files to sync marks (0 none, 1 favorite, 2 pinned), reading favorites from the DAO of
 * FavoritePinPolicy and pins from PinStore, compared by canonical path. snapshot builds a JSON
 * object holding each entry's mark and hash, plus an "@album" record. apply reads such an object
 * back and rewrites favorite rows and pins to match it. reindexed moves existing favorite rows and
 * pins onto freshly built media items for re-scanned files. DAO writes run under
 * FavoritePinPolicy.mediaLock, and the non-suspend entry points block their caller with
 * runBlocking.
 */
package app.iso.gk.sync

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.AlbumMetadataOwner
import app.iso.gk.utils.FavoritePinPolicy
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.PinStore
import app.obvoto.shared.screens.SyncProgressMark
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object SyncMarks {

    /**
     * Returns null when either the folder or the raw name is missing, so items without both never
     * match any path.
     */
    fun path(item: MediaItemObj): String? {
        val folder = item.folderPath ?: return null
        val name = item.nameRaw ?: return null
        return File(folder, name).canonicalPath
    }

    fun progressMarks(context: Context): Map<String, SyncProgressMark> = runBlocking {
        buildMap {
            // Pin paths whose canonicalPath throws are dropped by runCatching rather than failing
            // the whole map.
            PinStore.mediaPaths(context).forEach { path ->
                runCatching { File(path).canonicalPath }.getOrNull()?.let { put(it, SyncProgressMark.PINNED) }
            }
            // Favorites are put after pins, so a path that is both pinned and favorited ends up as
            // FAVORITE.
            FavoritePinPolicy.dao(context).all().mapNotNull(::path).forEach {
                put(it, SyncProgressMark.FAVORITE)
            }
        }
    }

    suspend fun reindexed(context: Context, paths: List<String>) {
        FavoritePinPolicy.mediaLock.withLock {
            val dao = FavoritePinPolicy.dao(context)
            // Rows are grouped by their canonical path but looked up with the raw strings from
            // paths, so a row is found only when the caller passes the same string.
            val saved = dao.all().filter { path(it) in paths }.groupBy { path(it) }
            paths.forEach { relativePath ->
                val file = File(relativePath)
                // Paths that no longer name a regular file are skipped.
                if (!file.isFile) return@forEach
                val item = FileBrowser.media(context, file)
                PinStore.remapMedia(context, FileBrowser.rawMedia(file), item)
                // Rows already carrying the new item's id stay untouched. Each other row is
                // replaced by a copy of item that keeps the old favorite time and collection, and
                // its pins move to item.
                saved[relativePath].orEmpty().filter { it.id != item.id }.forEach { old ->
                    dao.delete(old)
                    dao.insert(item.copy(
                        timestampFavorite = old.timestampFavorite,
                        favoriteCollectionId = old.favoriteCollectionId,
                    ))
                    PinStore.remapMedia(context, old, item)
                }
            }
        }
    }

    fun snapshot(
        context: Context,
        folder: SyncFolder,
        directory: String,
        entries: Map<String, SyncPlan.Entry>,
    ): JSONObject = runBlocking {
        val dao = FavoritePinPolicy.dao(context)
        val favorites = dao.all().mapNotNull(::path).toSet()
        val pins = PinStore.mediaPaths(context).map { File(it).canonicalPath }.toSet()
        JSONObject().apply {
            // Favorite takes priority over pin, so a file in both sets reports 1.
            entries.forEach { (relativePath, entry) ->
                val file = folder.file(relativePath)
                put(relativePath, JSONObject()
                    .put("mark", when (file.path) {
                        in favorites -> 1
                        in pins -> 2
                        else -> 0
                    })
                    .put("hash", entry.hash))
            }
            // An empty directory means the sync folder's root. The album record carries the shared
            // revision so that apply can hand it back to AlbumMetadataOwner.mark.
            val albumFolder = if (directory.isEmpty()) folder.root else folder.file(directory)
            if (albumFolder.isDirectory) {
                val shared = AlbumMetadataOwner.snapshot(context)
                put("@album", JSONObject()
                    .put("revision", shared.revision)
                    .put("mark", when (albumFolder.path) {
                        in shared.favorites.map { File(it).canonicalPath } -> 1
                        in shared.pins.map { File(it).canonicalPath } -> 2
                        else -> 0
                    }))
            }
        }
    }

    fun apply(context: Context, folder: SyncFolder, directory: String, rows: JSONObject) = runBlocking {
        require(rows.length() <= 401) { "Too many marks in one message" }
        val dao = FavoritePinPolicy.dao(context)
        val favoriteRows = dao.all().groupBy(::path)
        // Keeps each pin location's key next to its canonical path, so every key for one path can
        // be purged later.
        val pinPaths = PinStore.mediaLocations(context).mapValues { File(it.value).canonicalPath }
        val pins = pinPaths.values.toSet()
        rows.keys().forEach { relativePath ->
            val requested = rows.getJSONObject(relativePath)
            val mark = requested.getInt("mark")
            require(mark in 0..2)
            if (relativePath == "@album") {
                val albumFolder = if (directory.isEmpty()) folder.root else folder.file(directory)
                check(albumFolder.isDirectory) { "Album folder is no longer available; refresh before applying changes" }
                AlbumMetadataOwner.mark(
                    context,
                    listOf(albumFolder.path),
                    mark,
                    requested.getLong("revision"),
                )
                return@forEach
            }
            // The parent of each path must equal directory. For example, "a/b.jpg" has the parent
            // "a", while a top-level "b.jpg" yields "" and matches the root batch.
            require(relativePath.substringBeforeLast('/', "") == directory) { "Mark is outside this folder batch" }
            // Entries whose hash does not verify are skipped without an error.
            if (!folder.verifiedMarkTarget(relativePath, requested.getString("hash"))) return@forEach
            val path = folder.file(relativePath).path
            val current = when {
                favoriteRows[path].orEmpty().isNotEmpty() -> 1
                path in pins -> 2
                else -> 0
            }
            // If the stored mark already matches the requested one, nothing is written.
            if (current == mark) return@forEach
            val item = FileBrowser.media(context, folder.file(relativePath))
            FavoritePinPolicy.mediaLock.withLock {
                // Every pin for the path is purged first; updateMedia then pins item again only
                // when mark is 2.
                PinStore.purgeMedia(context, pinPaths.filterValues { it == path }.keys.toList())
            }
            PinStore.updateMedia(
                context,
                listOf(item),
                mark == 2,
                false,
            )
            FavoritePinPolicy.mediaLock.withLock {
                // For mark 1, only a row with the item's own id survives. The new row keeps the
                // first old row's timestamp and collection, or falls back to the current time and
                // a null collection.
                favoriteRows[path].orEmpty()
                    .filterNot { it.id == item.id && mark == 1 }
                    .forEach { dao.delete(it) }
                if (mark == 1) {
                    val timestamp = favoriteRows[path].orEmpty().firstOrNull()?.timestampFavorite
                        ?: System.currentTimeMillis()
                    val collection = favoriteRows[path].orEmpty().firstOrNull()?.favoriteCollectionId
                    dao.insert(item.copy(timestampFavorite = timestamp, favoriteCollectionId = collection))
                }
            }
        }
    }
}
