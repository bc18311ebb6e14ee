package app.iso.gk.sync

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Keys of an unpaired Nearby Quick Share: each side makes a fresh P-256 pair, the X.509 public keys
 * travel in the header, and both derive the same 32-byte SyncWire secret from the ECDH secret bound
 * to the session, the request and both public keys. The comparison code lets both people check
 * that no one sits in between.
 */
object NearbyShareKeys {
    fun create(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    fun derive(pair: KeyPair, peerPublic: ByteArray, session: String, request: String, receiver: Boolean): ByteArray {
        val remote = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(peerPublic))
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(pair.private)
            doPhase(remote, true)
            generateSecret()
        }
        val own = pair.public.encoded
        // The receiver's key always comes first, so both sides hash the same bytes.
        val (first, second) = if (receiver) own to peerPublic else peerPublic to own
        return hmac(secret, "obvoto-nearby-share-v1", session, request) { update(first); update(second) }
    }

    /** Six digits both screens show; the same on both sides only when they share the key. */
    fun comparisonCode(key: ByteArray, connectionRef: String, session: String, request: String, name: String, count: Int): String {
        val digest = hmac(key, "obvoto-nearby-compare-v1", connectionRef, session, request, name, count.toString()) {}
        val value = ((digest[0].toInt() and 0x7f) shl 24) or ((digest[1].toInt() and 0xff) shl 16) or
            ((digest[2].toInt() and 0xff) shl 8) or (digest[3].toInt() and 0xff)
        return "%06d".format(value % 1_000_000)
    }

    fun requireAcceptance(accepted: Boolean, remote: String, expected: String) {
        check(accepted) { "The other device declined" }
        if (remote != expected) throw SecurityException("Comparison codes did not match")
    }

    /** The name the sender claims, as shown: printable, at most 80 characters. */
    fun claimedName(name: String): String =
        name.filter { !it.isISOControl() }.trim().take(80).ifBlank { "Nearby device" }

    private fun hmac(key: ByteArray, label: String, vararg fields: String, more: Mac.() -> Unit): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            update(label.toByteArray())
            fields.forEach { update(0); update(it.toByteArray()) }
            more()
            doFinal()
        }
}
