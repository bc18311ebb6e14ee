/*
 * Recognizes recycle bin media and albums and moves items into and out of the bin. initialize must
 * run before getRecycleBinDirectory, because the Application field is lateinit. An item or album
 * matches when RecyclePathPolicy accepts its folder path, or when its folder or album name equals
 * the album or directory name, ignoring case.
 */
package app.iso.gk.utils

import android.app.Application
import android.content.Context
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import java.io.File

object RecycleBinUtil {
    const val ALBUM_NAME = "Recycle Bin"
    const val ALBUM_KEY = "j_gallery_recycle_bin"
    private const val DIRECTORY_NAME = "J Gallery Recycle Bin"

    /**
     * Reading this before initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var app: Application

    fun initialize(application: Application) {
        app = application
    }

    /**
     * Caches the path check per folderPath, null included, for scans over many items; the name
     * checks still run on each call.
     */
    class CatalogClassifier {
        private val paths = HashMap<String?, Boolean>()

        fun contains(item: MediaItemObj): Boolean = paths.getOrPut(item.folderPath) {
            isRecycleBinPath(item.folderPath)
        } || item.folderName.equals(DIRECTORY_NAME, ignoreCase = true) ||
            item.folderName.equals(ALBUM_NAME, ignoreCase = true)
    }

    fun getRecycleBinDirectory(): File {
        // getExternalFilesDir returns null when external storage is unavailable, and the internal
        // filesDir is used instead.
        val base = app.getExternalFilesDir(null) ?: app.filesDir
        return File(base, ".obvoTo")
    }


    fun audioRecycleDirectory(): File = getRecycleBinDirectory()

    fun restoreMedia(context: Context, mediaItem: MediaItemObj): Boolean = restoreFromRecycleBin(context, mediaItem)

    /** Moves the item to the Recycle Bin and returns its recycle key; throws when it stays in place. */
    fun recycle(context: Context, mediaItem: MediaItemObj): String {
        // The key comes from the callback; a false result or a missing key both throw
        // IllegalStateException.
        var key: String? = null
        check(moveMediaToRecycleBin(context, mediaItem) { key = it }) { "Could not move ${mediaItem.nameRaw} to Recycle Bin" }
        return checkNotNull(key) { "Could not move ${mediaItem.nameRaw} to Recycle Bin" }
    }

    fun isRecycleBinMedia(mediaItem: MediaItemObj): Boolean {
        return isRecycleBinPath(mediaItem.folderPath) ||
            mediaItem.folderName.equals(DIRECTORY_NAME, ignoreCase = true) ||
            mediaItem.folderName.equals(ALBUM_NAME, ignoreCase = true)
    }

    fun isRecycleBinAlbum(album: Album): Boolean {
        return album.name.equals(ALBUM_NAME, ignoreCase = true) ||
            album.name.equals(DIRECTORY_NAME, ignoreCase = true) ||
            album.folderPath?.let { isRecycleBinPath(it) } == true
    }

    /**
     * Null or blank paths never match, so RecyclePathPolicy only sees non-blank ones.
     */
    private fun isRecycleBinPath(path: String?): Boolean =
        !path.isNullOrBlank() && RecyclePathPolicy.contains(path)

}
