/*
 * Sets the unpair exchange's rules: it derives auth bytes and a hex pair id from a 32-byte key
 * with a caller-supplied HMAC, maps envelopes to and from string fields, and signs request and
 * acknowledgement envelopes. validate, identify, identified and acknowledge throw
 * IllegalArgumentException when an envelope does not match the expected pair and device ids.
 * afterFailure schedules retries, and alive decides whether a removal is still within its TTL.
 */
package app.iso.gk.sync

object SyncUnpairProtocol {
    const val REQUEST = "unpair.v1"
    const val ACK = "unpair.ack.v1"
    const val IDENTIFY = "unpair.identify.v1"
    const val IDENTITY = "unpair.identity.v1"
    /**
     * Thirty days in milliseconds (2,592,000,000).
     */
    const val TTL = 30L * 24L * 60L * 60_000L
    const val VISIBLE_MILLIS = 15_000L
    const val LIMIT = 64

    fun auth(key: ByteArray, hmac: (ByteArray, ByteArray) -> ByteArray): ByteArray {
        // Any key that is not exactly 32 bytes is rejected before hashing.
        require(key.size == 32)
        return hmac(key, "obvoto-unpair-v1".encodeToByteArray())
    }

    fun pairId(key: ByteArray, hmac: (ByteArray, ByteArray) -> ByteArray): String {
        require(key.size == 32)
        // Each byte is masked to 0..255 and padded to two hex digits (-1 gives ff, 5 gives 05), so
        // a 32-byte result becomes the 64-character form that validate requires.
        return hmac(key, SyncPushWire.derivationContext("pair"))
            .joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
    }

    fun Envelope.fields(operation: String) = mapOf(
        "op" to operation,
        "requestId" to requestId,
        "pairId" to pairId,
        "senderDeviceId" to senderDeviceId,
        "receiverDeviceId" to receiverDeviceId,
    )

    /**
     * A null lookup fails here, but empty strings pass through to the checks below.
     */
    fun envelope(text: (String) -> String?) = Envelope(
        requireNotNull(text("requestId")),
        requireNotNull(text("pairId")),
        requireNotNull(text("senderDeviceId")),
        requireNotNull(text("receiverDeviceId")),
    )

    // Exponential backoff starting at 30 seconds, capped at 5 minutes.
    fun afterFailure(attempts: Int, now: Long): Retry {
        // Clamping keeps next between 1 and Int.MAX_VALUE, so negative counts restart at 1 and the
        // increment cannot overflow.
        val next = attempts.coerceIn(0, Int.MAX_VALUE - 1) + 1
        // With the shift capped at 4, attempts 0 gives 30s, 2 gives 120s, and 4 gives 480s, which
        // is cut to 300s.
        val delay = (30_000L shl (next - 1).coerceAtMost(4)).coerceAtMost(5L * 60_000L)
        // Clamping now first makes the due time saturate at Long.MAX_VALUE instead of wrapping.
        return Retry(next, now.coerceAtMost(Long.MAX_VALUE - delay) + delay)
    }

    fun signature(
        e: Envelope,
        operation: String,
        key: ByteArray,
        hmac: (ByteArray, ByteArray) -> ByteArray,
    ): String {
        require(operation == REQUEST || operation == ACK)
        // The envelope's own ids serve as local and remote, so this checks only their format and
        // that they differ.
        validate(e, e.pairId, e.receiverDeviceId, e.senderDeviceId)
        // Changing the field order or the separator changes every signature.
        val message = listOf(
            "obvoto-revoke-mail-v1", operation, e.requestId, e.pairId,
            e.senderDeviceId, e.receiverDeviceId,
        ).joinToString("|")
        return hmac(key, message.encodeToByteArray())
            .joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
    }

    fun validate(request: Envelope, pairId: String, local: String, remote: String) {
        require(Regex("[0-9a-f]{64}").matches(request.pairId) && request.pairId == pairId) {
            "Pair identity does not match"
        }
        require(SyncPairIdentity.validId(request.requestId)) { "Invalid unpair request" }
        require(SyncPairIdentity.validId(local) && SyncPairIdentity.validId(remote) && local != remote) {
            "Verified device identities required"
        }
        require(request.senderDeviceId == remote && request.receiverDeviceId == local) {
            "Device identity does not match"
        }
    }

    /**
     * Unlike validate, this accepts a blank knownRemote or receiverDeviceId, and the returned copy
     * always names local as receiver.
     */
    fun identify(request: Envelope, pairId: String, local: String, knownRemote: String): Envelope {
        require(request.pairId == pairId && Regex("[0-9a-f]{64}").matches(pairId)) {
            "Pair identity does not match"
        }
        require(SyncPairIdentity.validId(request.requestId)) { "Verified device identities required" }
        require(SyncPairIdentity.validId(request.senderDeviceId) && SyncPairIdentity.validId(local)) {
            "Verified device identities required"
        }
        require(request.senderDeviceId != local &&
            (knownRemote.isBlank() || knownRemote == request.senderDeviceId)) {
            "Device identity does not match"
        }
        require(request.receiverDeviceId.isBlank() || request.receiverDeviceId == local) {
            "Device identity does not match"
        }
        return request.copy(receiverDeviceId = local)
    }

    fun identified(expected: Envelope, actual: Envelope, operation: String) {
        require(operation == IDENTITY && actual.requestId == expected.requestId &&
            actual.pairId == expected.pairId && actual.senderDeviceId == expected.senderDeviceId) {
            "Unpair identity response does not match"
        }
        // The receiver may differ from the expected one only if the expected receiver was blank.
        require(SyncPairIdentity.validId(actual.receiverDeviceId) &&
            actual.receiverDeviceId != actual.senderDeviceId &&
            (expected.receiverDeviceId.isBlank() || expected.receiverDeviceId == actual.receiverDeviceId)) {
            "Device identity does not match"
        }
    }

    fun acknowledge(expected: Envelope, actual: Envelope, operation: String, ok: Boolean, removed: Boolean) {
        // Every envelope field must match, and both flags must be true.
        require(operation == ACK && ok && removed && expected == actual) {
            "Unpair acknowledgement does not match"
        }
    }

    fun alive(removedAt: Long, now: Long) =
        removedAt > 0L && now >= removedAt && now - removedAt < TTL

    fun message(initiated: Boolean, verifiedName: String) =
        if (initiated) "Unpaired successfully." else "$verifiedName unpaired.".also { require(verifiedName.isNotBlank()) }

    data class Envelope(
        val requestId: String,
        val pairId: String,
        val senderDeviceId: String,
        val receiverDeviceId: String,
    )

    data class Retry(val attempts: Int, val at: Long)
}
