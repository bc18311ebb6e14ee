/*
 * Hashes and checks numeric profile codes with PBKDF2-HMAC-SHA256, storing each as
 * "iterations:salt:hash" with Base64 parts. Both create and verify wipe the caller's char array in
 * a finally block, so the array is blank after either call, even when it throws or returns early.
 */
package app.iso.gk.utils

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object ProfileCodeHash {
    private const val ITERATIONS = 600_000

    /**
     * Only ASCII digits count, so "12345" (five digits) and "12a456" both fail.
     */
    fun valid(code: CharArray): Boolean =
        code.size in 6..12 && code.all { it in '0'..'9' }

    fun create(code: CharArray): String = try {
        require(valid(code)) { "Use 6–12 digits" }
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val hash = derive(code, salt, ITERATIONS)
        "$ITERATIONS:${Base64.getEncoder().encodeToString(salt)}:" +
                Base64.getEncoder().encodeToString(hash)
    } finally {
        code.fill('\u0000')
    }

    fun verify(code: CharArray, record: String): Boolean { return try {
        // A record from create is 76 characters: "600000:" is 7, a 16-byte salt is 24 Base64
        // characters, the colon 1 and a 32-byte hash 44. The 70..128 bound rejects far-off input
        // before any parsing.
        if (!valid(code) || record.length !in 70..128) return false
        runCatching {
            val parts = record.split(':')
            require(parts.size == 3)
            val iterations = parts[0].toInt()
            require(iterations == ITERATIONS)
            val salt = Base64.getDecoder().decode(parts[1])
            val hash = Base64.getDecoder().decode(parts[2])
            require(salt.size == 16 && hash.size == 32)
            MessageDigest.isEqual(hash, derive(code, salt, iterations))
        }.getOrDefault(false)
    } finally {
        code.fill('\u0000')
    } }

    private fun derive(code: CharArray, salt: ByteArray, iterations: Int): ByteArray =
        PBEKeySpec(code, salt, iterations, 256).let {
            try {
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(it).encoded
            } finally {
                it.clearPassword()
            }
        }
}
