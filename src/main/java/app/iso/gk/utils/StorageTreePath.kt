/*
 * Maps external-storage document ids of the form volume:relative/path to filesystem paths. The
 * Context overload collects uuid-to-directory roots (only on Android R and later) and the primary
 * storage directory, then passes them to the overload that takes explicit roots.
 */
package app.iso.gk.utils

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager

/** Converts a Storage Access Framework document id into the volume path users can browse. */
object StorageTreePath {
    fun resolve(context: Context, authority: String?, documentId: String): String? {
        val storageManager = context.getSystemService(StorageManager::class.java)
        val roots = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            emptyMap()
        } else {
            storageManager.storageVolumes.mapNotNull { volume ->
                volume.uuid?.let { uuid -> volume.directory?.let { uuid to it.absolutePath } }
            }.toMap()
        }
        return resolve(authority, documentId, Environment.getExternalStorageDirectory().absolutePath, roots)
    }

    /**
     * For example, /mnt/media_rw/1234-ABCD/x becomes /storage/1234-ABCD/x; other paths are
     * returned unchanged.
     */
    fun canonicalVolumePath(path: String): String =
        if (path.startsWith("/mnt/media_rw/")) "/storage/" + path.removePrefix("/mnt/media_rw/") else path

    fun resolve(
        authority: String?,
        documentId: String,
        primaryRoot: String,
        roots: Map<String, String> = emptyMap(),
    ): String? {
        if (authority != "com.android.externalstorage.documents" || ':' !in documentId) return null
        val volume = documentId.substringBefore(':')
        val relative = documentId.substringAfter(':').trimEnd('/')
        // Absolute or traversing relative parts are rejected.
        if (relative.startsWith('/') || relative.split('/').any { it == "." || it == ".." }) return null
        // "primary" maps to primaryRoot. Other volumes use a case-insensitive uuid match, then
        // /storage/<volume> if the id is letters, digits and dashes, and otherwise give null.
        val root = if (volume == "primary") {
            primaryRoot.trimEnd('/')
        } else {
            roots.entries.firstOrNull { it.key.equals(volume, ignoreCase = true) }?.value?.trimEnd('/')
                ?: if (Regex("[A-Za-z0-9-]+").matches(volume)) "/storage/$volume" else return null
        }
        // primary:DCIM/ yields <primaryRoot>/DCIM, and primary: yields the root itself.
        return if (relative.isEmpty()) root else "$root/$relative"
    }
}
