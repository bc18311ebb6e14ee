/*
 * Works out which kind of storage an album folder lives on. A content URI is first turned into a
 * path through its document id, and a plain path is used as it is. The path, the app's own roots
 * under three spellings each, and a map of removable volume roots are then passed to
 * androidAlbumStorageKind, and its result is paired with the path. The removable-root map is
 * rebuilt at most once every five seconds, under the object's lock.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import app.obvoto.shared.controls.AlbumStorageKind
import app.obvoto.shared.controls.AlbumStorageLocation
import app.obvoto.shared.controls.androidAlbumStorageKind

object AndroidAlbumStorageLocation {
    /**
     * Result of the last volume scan, keyed by root path; only mountedRoots reads or writes it.
     */
    private var removable = emptyMap<String, AlbumStorageKind>()
    /**
     * Deadline on the elapsedRealtime clock; the starting value of 0 forces a scan on the first
     * call.
     */
    private var expiresAt = 0L

    // Removable volume roots, cached for five seconds.
    @Synchronized
    private fun mountedRoots(context: Context): Map<String, AlbumStorageKind> {
        val now = SystemClock.elapsedRealtime()
        if (now < expiresAt) return removable
        val next = LinkedHashMap<String, AlbumStorageKind>()
        context.getSystemService(StorageManager::class.java).storageVolumes
            .filter { !it.isPrimary && it.isRemovable }
            .forEach { volume ->
                val kind = volume.getDescription(context).lowercase()
                    .let { if ("usb" in it || "ssd" in it || "flash drive" in it) AlbumStorageKind.DRIVE else AlbumStorageKind.SD_CARD }
                // StorageVolume.getDirectory exists only from Android 11, so older releases rely
                // on the UUID keys alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) volume.directory?.path?.let { next[it] = kind }
                // A null or blank UUID adds no keys.
                volume.uuid?.takeIf(String::isNotBlank)?.let {
                    next["/storage/$it"] = kind
                    next["/mnt/media_rw/$it"] = kind
                }
            }
        removable = next
        // A scan at 10_000 ms stays valid until 15_000 ms.
        expiresAt = now + 5_000
        return removable
    }

    fun resolve(context: Context, folder: String): AlbumStorageLocation {
        val stored = if (folder.startsWith("content://")) {
            val uri = Uri.parse(folder)
            // Document URIs carry a document id and tree URIs a tree id; runCatching turns a URI
            // of the wrong shape into null so the next form is tried.
            val id = runCatching { DocumentsContract.getDocumentId(uri) }.getOrNull()
                ?: runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull()
            // With no id, or a null result from StorageTreePath, the raw URI string is kept as the
            // location.
            id?.let { StorageTreePath.resolve(context, uri.authority, it) } ?: folder
        } else {
            folder
        }
        val primary = Environment.getExternalStorageDirectory().path
        val appRoots = buildList {
            listOf(ObvoToStorage.destinationRoot().path, ObvoToStorage.legacyRoot().path).forEach { path ->
                val suffix = path.removePrefix(primary)
                // The suffix is the part after the primary storage path, so each app root is also
                // listed under its /sdcard and /storage/self/primary spellings.
                add(path); add("/sdcard$suffix"); add("/storage/self/primary$suffix")
            }
        }
        return AlbumStorageLocation(androidAlbumStorageKind(stored, appRoots, mountedRoots(context)), stored)
    }
}
