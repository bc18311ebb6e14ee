package app.iso.gk.utils

import java.security.MessageDigest

/**
 * Integrity envelope: a 32-byte SHA-256 digest followed by the payload.
 * The unkeyed digest detects corruption, not deliberate replacement of the whole data.
 */
internal object SnapshotEnvelope {
    const val MAX_PAYLOAD = 4 * 1024 * 1024

    fun encode(payload: ByteArray): ByteArray {
        require(payload.size <= MAX_PAYLOAD)
        return hash(payload) + payload
    }

    fun decode(bytes: ByteArray): ByteArray {
        // Needs the 32-byte digest plus 0 to MAX_PAYLOAD payload bytes, so 32 to 4194336 bytes in
        // total.
        require(bytes.size in 32..(32 + MAX_PAYLOAD))
        val payload = bytes.copyOfRange(32, bytes.size)
        // The comparison runs in constant time, and a mismatch throws.
        require(MessageDigest.isEqual(hash(payload), bytes.copyOfRange(0, 32)))
        return payload
    }

    private fun hash(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes)
}
