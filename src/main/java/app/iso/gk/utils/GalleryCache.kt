/*
 * Measures and wipes the app's gallery caches. usage reads folder and file sizes synchronously on
 * the calling thread, adding thumbnail folders, snapshot entries under filesDir and cacheDir. The
 * two suspend clear functions share one mutex, so wipes run one at a time. clear runs the same
 * thumbnail wipe as clearThumbnails, then also clears the media, album and first-screen snapshot
 * caches.
 */
package app.iso.gk.utils

import android.content.Context
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File

object GalleryCache {
    data class Usage(
        val thumbnailInternal: Long,
        val thumbnailRemovable: Long,
        val total: Long,
    )

    /**
     * Kotlin's Mutex is not reentrant, so both locked entry points call the unlocked
     * clearThumbnailStores rather than each other.
     */
    private val clearLock = Mutex()

    fun usage(context: Context): Usage {
        val app = context.applicationContext
        val internal = FileUtil.getFolderSize(ThumbnailCacheStorage.internalDirectory(app))
        val removable = ThumbnailCacheStorage.removableDirectories(app)
            .sumOf { directory -> FileUtil.getFolderSize(directory) }
        /**
         * A name that is a plain file counts its length; anything else, such as startup_snapshots,
         * is measured by getFolderSize.
         */
        val indexes = listOf(
            "media_items_snapshot.bin",
            "albums_snapshot.bin",
            "startup_snapshots",
        ).sumOf { name ->
            File(app.filesDir, name).let { file ->
                if (file.isFile) file.length() else FileUtil.getFolderSize(file)
            }
        }
        val ownCache = FileUtil.getFolderSize(app.cacheDir)
        return Usage(internal, removable, ownCache + removable + indexes)
    }

    suspend fun clearThumbnails(context: Context) {
        clearLock.withLock {
            clearThumbnailStores(context.applicationContext)
        }
    }

    suspend fun clear(context: Context) {
        clearLock.withLock {
            val app = context.applicationContext
            clearThumbnailStores(app)
            withContext(Dispatchers.IO) {
                MediaItemsCache.clear(app)
                AlbumsCache.clear(app)
                FirstScreenSnapshot.clear(app)
            }
        }
    }

    // Glide clears its disk cache off the main thread and its memory cache on it.
    private suspend fun clearThumbnailStores(app: Context) {
        withContext(Dispatchers.IO) { Glide.get(app).clearDiskCache() }
        withContext(Dispatchers.Main) { Glide.get(app).clearMemory() }
    }
}
