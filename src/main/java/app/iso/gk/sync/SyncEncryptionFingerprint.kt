/*
 * Produces a human-comparable verification code for a pair of devices sharing a 32-byte secret.
 * The input hashed is a fixed domain line, the two sorted identities, a zero byte and the secret.
 * The code is the first 16 digest bytes as uppercase hex in groups of four.
 */
package app.iso.gk.sync

import kotlin.text.HexFormat

object SyncEncryptionFingerprint {
    private val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    private const val DOMAIN = "obvoto-device-key-verification-v1\n"

    fun validIdentity(value: String): Boolean = uuid.matches(value)

    @OptIn(ExperimentalStdlibApi::class)
    fun code(
        secret: ByteArray,
        firstDevice: String,
        secondDevice: String,
        sha256: (ByteArray) -> ByteArray,
    ): String {
        require(secret.size == 32)
        require(validIdentity(firstDevice) && validIdentity(secondDevice) && firstDevice != secondDevice)
        // Sorting gives both devices the same code whatever order they pass the identities in.
        val identities = listOf(firstDevice, secondDevice).sorted().joinToString("\n")
        val domain = (DOMAIN + identities).encodeToByteArray()
        // The byte between domain and secret is left at its initial zero and acts as a separator.
        val material = ByteArray(domain.size + 1 + secret.size)
        domain.copyInto(material)
        secret.copyInto(material, domain.size + 1)
        val digest = try {
            sha256(material)
        } finally {
            // The secret-bearing buffer is zeroed even if hashing throws.
            material.fill(0)
        }
        check(digest.size == 32)
        // 16 bytes become 32 hex characters, shown as eight space-separated groups of four.
        return digest.copyOfRange(0, 16)
            .toHexString(HexFormat.UpperCase)
            .chunked(4)
            .joinToString(" ")
    }
}
