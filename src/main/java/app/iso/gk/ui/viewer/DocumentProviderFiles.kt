/*
 * Copies a content URI into a temporary PDF in the cache directory, running the copy on the shared
 * provider worker. The caller may give up through a timeout or an interruption while the worker
 * keeps running. Both sides share a lock-guarded pair of flags, abandoned and completed, so that
 * whichever finishes last deletes a file nobody will use. The worker checks abandoned before
 * opening, before writing, and throughout the copy.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal object DocumentProviderFiles {
    fun copyPdf(context: Context, uri: Uri): File {
        val resolver = context.applicationContext.contentResolver
        val directory = context.applicationContext.cacheDir
        val lock = Any()
        var abandoned = false
        var completed = false
        var temp: File? = null
        try {
            return DocumentProviderWork.shared.run {
                File.createTempFile("pdf-viewer-", ".pdf", directory).also {
                synchronized(lock) { temp = it }
                var success = false
                try {
                    // Stops before opening the provider stream if the caller has already given up.
                    synchronized(lock) { if (abandoned) throw IOException("Document opening cancelled") }
                    resolver.openInputStream(uri).use { input ->
                        if (input == null) throw IOException("Cannot read document")
                        synchronized(lock) { if (abandoned) throw IOException("Document opening cancelled") }
                        FileOutputStream(it).use { output ->
                            BoundedDocumentCopy.copy(
                                input,
                                output,
                            ) { synchronized(lock) { abandoned } }
                        }
                    }
                    success = true
                } finally {
                    synchronized(lock) {
                        completed = true
                        // Deletes the file when the copy failed, or when the caller already gave
                        // up and will never receive it.
                        if (!success || abandoned) it.delete()
                    }
                }
            }
            }
        } catch (e: Exception) {
            // The worker may still be running; mark the copy abandoned so it cleans up after itself.
            synchronized(lock) {
                abandoned = true
                // If the worker has finished, its finally block has already run without deleting a
                // successful copy, so the caller deletes it here. Otherwise the worker will see
                // abandoned and delete it itself.
                if (completed) temp?.delete()
            }
            throw e
        }
    }
}
