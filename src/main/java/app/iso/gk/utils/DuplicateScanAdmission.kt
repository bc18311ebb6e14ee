/*
 * Hashes a scan's roots into a hex SHA-256 key, or null when there are none; sorting and
 * deduplication make input order irrelevant.
 */
package app.iso.gk.utils

import java.nio.ByteBuffer
import java.security.MessageDigest

object DuplicateScanAdmission {
    fun key(folders: List<String>, media: List<String>): String? {
        val roots = (if (folders.isEmpty()) media else folders.map { it.trimEnd('/') })
            .distinct().sorted()
        if (roots.isEmpty()) return null
        val digest = MessageDigest.getInstance("SHA-256")
        // Marks whether folders or media paths were hashed.
        digest.update(if (folders.isEmpty()) 2.toByte() else 1.toByte())
        roots.forEach { root ->
            val bytes = root.toByteArray()
            // A 4-byte length before each root keeps ["ab","c"] distinct from ["a","bc"].
            digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
            digest.update(bytes)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
