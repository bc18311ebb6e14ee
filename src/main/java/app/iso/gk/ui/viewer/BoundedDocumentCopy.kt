/*
 * Streams a document into output in 64 KiB chunks without holding it all in memory. It returns the
 * byte count at end of stream. It throws IOException when the data pass limit, when a read yields
 * zero bytes, or when the copy is cancelled or the thread is interrupted.
 */
package app.iso.gk.ui.viewer

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** Copies one document stream up to a byte limit without buffering it in memory. */
internal object BoundedDocumentCopy {
    const val MAX_PDF_BYTES = 256L * 1024L * 1024L

    @Throws(IOException::class)
    fun copy(
        input: InputStream,
        output: OutputStream,
        limit: Long = MAX_PDF_BYTES,
        cancelled: () -> Boolean = { false }
    ): Long {
        require(limit >= 0)
        val buffer = ByteArray(64 * 1024)
        var copied = 0L
        while (!cancelled() && !Thread.currentThread().isInterrupted) {
            // Asking for one byte beyond the remaining allowance tells an exact-size stream apart
            // from a larger one. With limit 10 and copied 10, allowed is 1, so one more byte
            // throws while end of stream returns 10.
            val allowed = minOf(buffer.size.toLong(), limit - copied + 1L).toInt()
            val count = input.read(buffer, 0, allowed)
            if (count < 0) return copied
            if (count == 0) throw IOException("Document provider returned no data")
            // Comparing against limit - count avoids computing copied + count.
            if (copied > limit - count) {
                throw IOException("This document exceeds the in-app preview size limit.")
            }
            // This is checked again after the blocking read, so a cancel during that read writes
            // nothing more.
            if (cancelled()) break
            output.write(buffer, 0, count)
            copied += count
        }
        throw IOException("Document opening cancelled")
    }
}
