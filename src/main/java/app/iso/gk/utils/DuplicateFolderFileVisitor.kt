/*
 * Classifies each visited file from the MIME type of its lowercased extension and its name, and
 * keeps only the types the scan options accept. Accepted files are appended to the shared result
 * list. The optional discovery callback then gets a supplier of the current items, and progress is
 * reported whenever the count reaches a multiple of 100.
 */
package app.iso.gk.utils

import android.content.Context
import android.webkit.MimeTypeMap

import app.iso.gk.model.MediaItemObj

import java.io.File
import java.util.Locale

internal class DuplicateFolderFileVisitor(
    private val options: DuplicateScanOptions,
    private val result: MutableList<MediaItemObj>,
    private val context: Context,
    private val onDiscovery: (suspend (() -> List<MediaItemObj>) -> Unit)?,
    private val progress: suspend (Int) -> Unit
) {
    suspend operator fun invoke(
        file: File
    ) {
        val extension = file.extension.lowercase(Locale.ROOT)
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).orEmpty()
        val type = MediaTypeSupport.resolveMediaType(0, mime, file.name)
        if (options.accepts(type)) {
            result.add(FileBrowser.media(context, file))
            onDiscovery?.invoke {
                // The copy keeps later additions to the shared list out of what the callback
                // receives.
                result.toList()
            }
            // Report progress every 100 accepted files
            if (result.size % 100 == 0) {
                progress(result.size)
            }
        }
    }
}
