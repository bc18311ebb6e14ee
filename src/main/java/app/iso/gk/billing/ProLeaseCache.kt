/*
 * Caches a verified Pro grant on disk, encrypted with an AES-GCM key held in the Android keystore,
 * so the grant can be reused without a new check during the same boot. write turns the grant into
 * JSON, adds the save time and boot count, encrypts it, and commits it atomically. read decrypts
 * the file, rebuilds the grant and passes it through reusableLease. Any failure on read returns
 * null, including a missing file or key.
 */
package app.iso.gk.billing

import android.content.ContentResolver
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

internal class ProLeaseCache(
    context: Context,
    name: String = "google-play-pro-lease",
    private val alias: String = "obvoto.google-play.lease.v1",
) {
    private val file: AtomicFile
    private val resolver: ContentResolver = context.applicationContext.contentResolver

    init {
        // The file lives under noBackupFilesDir, so it stays out of backups.
        file = AtomicFile(File(context.noBackupFilesDir, name))
    }

    /**
     * Returns -1 when the setting is absent. write then deletes instead of caching, and
     * reusableLease rejects a negative saved boot.
     */
    private fun boot(): Int = Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT, -1)

    /**
     * read passes false, so a missing key throws and read returns null. write passes true and
     * generates an AES key limited to GCM with no padding.
     */
    private fun key(create: Boolean): SecretKey? {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        if (!create) return null
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    fun read(): ProGrant? = try {
        val bytes = file.openRead().use { stream ->
            val buffer = ByteArray(4097)
            var total = 0
            while (total < buffer.size) {
                val read = stream.read(buffer, total, buffer.size - total)
                if (read < 0) break
                total += read
            }
            check(total <= 4096)
            buffer.copyOf(total)
        }
        // The file must be longer than the 12-byte IV plus the 16-byte GCM tag.
        check(bytes.size > 28)
        // Layout: 12-byte GCM IV followed by the ciphertext.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                Cipher.DECRYPT_MODE,
                key(false) ?: error("No lease key"),
                GCMParameterSpec(128, bytes.copyOfRange(0, 12)),
            )
        }
        // doFinal verifies the tag, so a tampered file or one sealed with another key throws.
        val json = JSONObject(String(cipher.doFinal(bytes.copyOfRange(12, bytes.size)), Charsets.UTF_8))
        val grant = ProGrant(
            status = ProStatus.valueOf(json.getString("status")),
            expiresAtMs = json.getLong("expires"),
            validUntilElapsed = json.getLong("until"),
            seatCount = json.optInt("seats", 1).coerceAtLeast(1),
        )
        if (reusableLease(
                grant,
                json.getInt("boot"),
                boot(),
                json.getLong("saved"),
                SystemClock.elapsedRealtime(),
            )
        ) grant else null
    } catch (_: Exception) {
        // An unknown status name or a missing JSON field also ends here.
        null
    }

    fun write(grant: ProGrant) {
        // Grants that must not be cached remove any existing lease, so a stale one is never left
        // behind.
        if (grant.simulated || !grant.permits(SystemClock.elapsedRealtime()) || boot() < 0) {
            file.delete()
            return
        }
        val json = JSONObject()
            .put("status", grant.status.name)
            .put("expires", grant.expiresAtMs)
            .put("seats", grant.seatCount)
            .put("until", grant.validUntilElapsed)
            .put("saved", SystemClock.elapsedRealtime())
            .put("boot", boot())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the cipher picks one. It is read back and must be 12 bytes to
        // match the layout read expects.
        cipher.init(Cipher.ENCRYPT_MODE, key(true))
        check(cipher.iv.size == 12)
        val bytes = cipher.iv + cipher.doFinal(json.toString().toByteArray(Charsets.UTF_8))
        // failWrite discards the partial file and keeps the previous lease, and the error is then
        // rethrown.
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }
}

// A lease is reusable only within the same boot and for at most one day after it was saved.
internal fun reusableLease(
    grant: ProGrant,
    savedBoot: Int,
    currentBoot: Int,
    savedElapsed: Long,
    now: Long,
): Boolean =
    savedBoot >= 0 && savedBoot == currentBoot && now >= savedElapsed &&
        !grant.simulated && grant.permits(now) &&
        grant.validUntilElapsed - savedElapsed in 1..86_400_000L
