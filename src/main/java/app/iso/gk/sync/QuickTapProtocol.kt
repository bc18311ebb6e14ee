/*
 * Builds and checks the text of an NFC file offer. encode prefixes the encoded JSON, and decode
 * reverses it and rejects any offer whose fields, expiry or endpoints fail validation. From a
 * decoded offer, key derives per-domain keys from the offer's 32-byte key. proof signs the offer
 * fields with a pairing key, and matches compares two encoded proofs in constant time. pairedKey
 * finds that pairing key in the config.
 */
package app.iso.gk.sync

import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

internal object QuickTapProtocol {
    const val PREFIX = "JGQ1:"
    const val WINDOW = 120_000L

    fun encode(offer: JSONObject): String {
        val value = SyncStore.encode(offer.toString().toByteArray())
        // Keeping the body under 4000 characters keeps prefix plus body below the 4096 limit that
        // decode enforces.
        require(value.length < 4000)
        return PREFIX + value
    }

    fun decode(text: String, now: Long = System.currentTimeMillis()): JSONObject {
        require(text.startsWith(PREFIX) && text.length < 4096) { "Invalid NFC file offer" }
        val offer = JSONObject(String(SyncStore.decode(text.substring(PREFIX.length))))
        require(offer.getInt("v") == 1)
        // Parsing and reprinting accepts only the canonical lowercase, fully padded UUID form.
        require(UUID.fromString(offer.getString("id")).toString() == offer.getString("id"))
        require(UUID.fromString(offer.getString("sender")).toString() == offer.getString("sender"))
        require(SyncStore.decode(offer.getString("key")).size == 32)
        // Expiry must be in the future and at most WINDOW plus one minute ahead. For example, now
        // + 180,001 ms is rejected.
        require(offer.getLong("expires") > now && offer.getLong("expires") <= now + WINDOW + 60_000) {
            "This NFC offer expired. Tap again."
        }
        require(offer.getString("name") == QuickSend.safeName(offer.getString("name")) &&
            offer.getString("name").length <= 160
        )
        require(offer.getString("device").length in 1..160)
        require(offer.getInt("port") in 1024..65_535)
        val endpoints = offer.getJSONObject("endpoints")
        require(endpoints.length() <= 2)
        for (key in endpoints.keys()) {
            require(key in setOf("WIFI", "TAILSCALE"))
            // Called only to check each endpoint. The result is discarded, and valueOf maps the
            // key to its mode.
            SyncTransport.resolve(endpoints.getString(key), SyncTransport.Mode.valueOf(key))
        }
        return offer
    }

    fun key(offer: JSONObject, domain: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(SyncStore.decode(offer.getString("key")), "HmacSHA256"))
        // Each domain string yields an unrelated 32-byte key from the same offer key.
        return mac.doFinal("obvoto-quick-tap-v1:$domain".toByteArray())
    }

    fun proof(offer: JSONObject, receiver: String, pairKey: String, side: String): String {
        require(side in setOf("sender", "receiver"))
        require(runCatching { UUID.fromString(receiver) }.isSuccess)
        // Including side makes sender and receiver proofs differ. NUL separators keep adjacent
        // fields from running together.
        val context = listOf(
            "obvoto-nfc-file-proof-v1", side, offer.getString("id"), offer.getString("sender"),
            receiver, offer.getString("key"), offer.getString("name"), offer.getLong("expires").toString()
        ).joinToString("\u0000")
        return Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(SyncStore.decode(pairKey), "HmacSHA256"))
            SyncStore.encode(doFinal(context.toByteArray()))
        }
    }

    fun matches(a: String, b: String): Boolean =
        runCatching { MessageDigest.isEqual(SyncStore.decode(a), SyncStore.decode(b)) }.getOrDefault(false)

    fun pairedKey(cfg: JSONObject, device: String): String? =
        SyncPeers.views(cfg).firstOrNull {
            // Only paired, unblocked peers count. The first match wins, and the result is null
            // when none match.
            it.has("pairedHost") && !SyncUnpair.blocked(it) &&
                it.getJSONObject("peer").optString("deviceId") == device
        }?.getJSONObject("peer")?.optString("key")
}
