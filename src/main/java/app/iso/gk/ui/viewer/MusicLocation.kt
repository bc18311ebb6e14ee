/*
 * Turns a track's URI into a readable folder label. It prefers a known folder name, otherwise
 * derives one from a file path or an external storage document ID, and falls back to the URI text.
 */
package app.iso.gk.ui.viewer

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File

object MusicLocation {
    fun folder(uri: Uri?, knownFolder: String? = null): String = when {
        !knownFolder.isNullOrBlank() -> knownFolder
        uri == null -> ""
        uri.scheme == ContentResolver.SCHEME_FILE -> uri.path?.let { File(it).parent.orEmpty() }.orEmpty()
        uri.authority == "com.android.externalstorage.documents" -> {
            val document = runCatching { DocumentsContract.getDocumentId(uri) }.getOrNull()
            if (document != null) {
                val volume = document.substringBefore(':')
                val root = if (volume == "primary") "Internal storage" else "Storage $volume"
                // For primary:Music/Rock/a.mp3 this gives Internal storage / Music/Rock; with no
                // folder part only the root is shown.
                val path = document.substringAfter(':', "").substringBeforeLast('/', "")
                if (path.isBlank()) root else "$root / $path"
            } else uri.toString()
        }
        else -> uri.toString()
    }
}
