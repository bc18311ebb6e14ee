/*
 * Supplies HMAC-SHA256 through the JDK Mac API and passes it as the hmac function to
 * SyncUnpairProtocol's auth and pair-id derivations.
 */
package app.iso.gk.sync

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object SyncUnpairKeys {
    fun hmac(key: ByteArray, bytes: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(key, "HmacSHA256"))
        }.doFinal(bytes)

    fun auth(key: ByteArray): ByteArray = SyncUnpairProtocol.auth(key, ::hmac)

    fun pairId(key: ByteArray): String = SyncUnpairProtocol.pairId(key, ::hmac)
}
