/*
 * Derives a stable numeric id and a display file name for an external document.
 */
package app.iso.gk.ui.viewer

import java.nio.ByteBuffer
import java.security.MessageDigest

internal object ExternalDocumentMetadata {
    /**
     * Reads the first eight digest bytes as a big-endian long and sets the sign bit, so every id
     * is negative.
     */
    fun stableId(uri: String): Long =
        ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(uri.toByteArray(Charsets.UTF_8))).long or Long.MIN_VALUE

    /**
     * Keeps the last path segment, drops control characters and caps the length at 512. It falls
     * back to "Document" for a blank result, "." or "..".
     */
    fun safeName(value: String?, fallback: String?): String = (value ?: fallback ?: "Document")
        .replace('\\', '/').substringAfterLast('/').filterNot { it.isISOControl() }.take(512)
        .ifBlank { null }?.takeUnless { it == "." || it == ".." } ?: "Document"
}
