/*
 * Opens an existing destination for writing only after reading it and finding it empty. The caller
 * supplies the open functions, so the same check works for any source. Cancellation is checked
 * before reading and again before opening the output.
 */
package app.iso.gk.utils

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal object BackupDocumentExport {
    fun openEmptyDocument(
        openInput: () -> InputStream?,
        openOutput: () -> OutputStream?,
        checkCancelled: () -> Unit
    ): OutputStream {
        checkCancelled()
        val input = try {
            openInput()
        } catch (e: IOException) {
            throw IOException("Cannot read this destination before writing. Use Save new backup in a folder, or choose another provider. ${e.message.orEmpty()}", e)
        } ?: throw IOException("Cannot check the backup destination. Use Save new backup in a folder, or choose another provider.")
        // A single read returning -1 means zero bytes; the input is closed before any output is
        // opened.
        input.use { stream ->
            if (stream.read() != -1) throw IOException("This document already contains data and was left unchanged. Save the backup with a new name.")
        }
        checkCancelled()
        return openOutput()
            ?: throw IOException("Cannot write the backup destination. Choose another location.")
    }
}
