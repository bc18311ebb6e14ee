package app.iso.gk.utils

import java.io.File
import java.security.MessageDigest

/**
 * Copies the source while hashing it, then hashes the written target independently. Fails if the
 * source's size or modification time changed, if the target does not match, or if the copied byte
 * count differs from a positive expected size.
 */
object VerifiedFileCopy {
    fun copy(
        source: File,
        target: File,
        expectedSize: Long = 0L,
        onBytes: (Long) -> Unit = {},
        onVerifying: () -> Unit = {},
    ) {
        // Taken before reading, so a size or time change to the source during the copy is caught
        // later.
        val beforeSize = source.length()
        val beforeModified = source.lastModified()
        val sourceDigest = MessageDigest.getInstance("SHA-256")
        var copied = 0L

        source.inputStream().use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    sourceDigest.update(buffer, 0, read)
                    copied += read
                    onBytes(copied)
                }
            }
        }

        onVerifying()
        // The target is read back from disk rather than reusing the copied bytes, so both digests
        // must agree.
        val targetDigest = MessageDigest.getInstance("SHA-256")
        var verified = 0L
        target.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                targetDigest.update(buffer, 0, read)
                verified += read
            }
        }

        // Compared only after both passes, so a change during the copy or the read-back fails.
        check(source.length() == beforeSize && source.lastModified() == beforeModified) {
            "Source changed during transfer"
        }
        check(copied == beforeSize && copied == verified && sourceDigest.digest().contentEquals(targetDigest.digest())) {
            "Destination verification failed"
        }
        // A non-positive expectedSize skips this check.
        check(expectedSize <= 0L || expectedSize == copied) { "Source size changed since selection" }
    }
}
