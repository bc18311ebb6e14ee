package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Adds up the files a folder scan would cover, before it starts. */
object DuplicateFolderSize {
    data class Result(val bytes: Long, val files: Int, val unknownSizes: Int)

    /** Walks the folders like the scan does; unreadable files count as unknown sizes. */
    suspend fun measure(context: Context, folders: List<Uri>, options: DuplicateScanOptions): Result {
        var bytes = 0L
        var files = 0
        var unknown = 0
        val seen = HashSet<String>()
        for (folder in folders) {
            val path = ScanTransferGuard.treePath(folder) ?: throw DuplicateFolderSource.FolderUnavailable(folder.toString())
            val root = File(path)
            if (!root.isDirectory) throw DuplicateFolderSource.FolderUnavailable(path)
            for (file in root.walkTopDown().onEnter { options.recursive || it == root }) {
                currentCoroutineContext().ensureActive()
                // Overlapping folders count each file once.
                if (!file.isFile || !seen.add(file.path)) continue
                val mime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(file.extension.lowercase(Locale.ROOT)).orEmpty()
                if (!options.accepts(MediaTypeSupport.resolveMediaType(0, mime, file.name))) continue
                files++
                if (file.canRead()) bytes += file.length() else unknown++
            }
        }
        return Result(bytes, files, unknown)
    }
}
