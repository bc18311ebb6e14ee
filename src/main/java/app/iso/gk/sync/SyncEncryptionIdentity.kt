/*
 * Wraps SyncEncryptionFingerprint.code for a secret and two device strings, supplying SHA-256
 * hashing from java.security.MessageDigest.
 */
package app.iso.gk.sync

import java.security.MessageDigest

object SyncEncryptionIdentity {
    fun verificationCode(secret: ByteArray, firstDevice: String, secondDevice: String) =
        SyncEncryptionFingerprint.code(
            secret = secret,
            firstDevice = firstDevice,
            secondDevice = secondDevice,
            sha256 = { MessageDigest.getInstance("SHA-256").digest(it) },
        )
}
