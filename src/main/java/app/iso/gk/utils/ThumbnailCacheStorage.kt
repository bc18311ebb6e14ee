package app.iso.gk.utils

import android.content.Context
import android.os.Environment
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper
import java.io.File

/**
 * Where Glide keeps thumbnails: in the app cache, or on removable storage when the user chose it.
 * A failing removable card falls back to the app cache.
 */
object ThumbnailCacheStorage {
    private const val MAX_BYTES = DiskCache.Factory.DEFAULT_DISK_CACHE_SIZE.toLong()

    fun internalDirectory(context: Context) = File(context.cacheDir, DiskCache.Factory.DEFAULT_DISK_CACHE_DIR)

    /** The thumbnail folders in the app's cache on each mounted removable volume. */
    fun removableDirectories(context: Context): List<File> =
        context.externalCacheDirs.filterNotNull()
            .filter { runCatching { Environment.isExternalStorageRemovable(it) }.getOrDefault(false) }
            .map { File(it, DiskCache.Factory.DEFAULT_DISK_CACHE_DIR) }

    @JvmStatic
    fun create(context: Context): DiskCache {
        val app = context.applicationContext
        val internal = internalDirectory(app)
        val prefs = app.getSharedPreferences("thumbnail_cache", Context.MODE_PRIVATE)
        return CoordinatedDiskCache(
            FallbackThumbnailDiskCache(
                internalDirectory = internal,
                chooseDirectory = {
                    if (prefs.getBoolean("removable", false)) removableDirectories(app).firstOrNull() ?: internal
                    else internal
                },
                makeCache = { directory ->
                    if (directory == internal) DiskLruCacheWrapper.create(directory, MAX_BYTES)
                    else RemovableThumbnailDiskCache(directory, MAX_BYTES, available = {
                        Environment.getExternalStorageState(directory) == Environment.MEDIA_MOUNTED
                    })
                },
                knownDirectories = { removableDirectories(app) },
            )
        )
    }
}
