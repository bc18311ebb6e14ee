/*
 * Fingerprints a media item by exact content. It streams the item's URI through SHA-256 in 64 KiB
 * chunks and returns a Print with only the byte count and a "file:"-prefixed lowercase hex digest;
 * the other fields are zero or empty. It returns null if the item has no URI, the stream can't be
 * opened, or the bytes read differ from the recorded size.
 */
package app.iso.gk.utils

import android.content.Context

import app.iso.gk.model.MediaItemObj

import java.security.MessageDigest

/** Computes a SHA-256 fingerprint of the file contents, streamed in chunks. */
object FileContentFingerprint {
    fun read(
        context: Context,
        media: MediaItemObj,
        checkCancelled: () -> Unit
    ): VideoSimilarity.Print? {
        val digest = MessageDigest.getInstance("SHA-256")
        var hashed = 0L
        val uri = media.uri ?: return null
        val input = context.contentResolver.openInputStream(uri)
            ?: return null
        input.use {
            val bytes = ByteArray(64 * 1024)
            while (true) {
                // checkCancelled runs before each chunk and returns nothing, so the only way it
                // can end the loop early is by throwing.
                checkCancelled()
                val count = it.read(bytes)
                if (count < 0) break
                // A zero-length read is not end of stream, so the loop keeps reading.
                if (count > 0) {
                    digest.update(bytes, 0, count)
                    hashed += count
                }
            }
        }
        // If 1,000 bytes are read for a recorded size of 1,024, the result is null, not a print.
        if (hashed != media.size) return null
        return VideoSimilarity.Print(
            uri.toString(),
            0L,
            0,
            0,
            hashed,
            emptyList(),
            emptyList(),
            digest = "file:" + digest.digest().joinToString("") { "%02x".format(it) }
        )
    }
}
