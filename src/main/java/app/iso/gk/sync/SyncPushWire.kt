/*
 * Helpers for push-based sync signalling between paired devices: sealed-payload framing, offer
 * validation, the ordered offer/answer handshake, answer polling with backoff, queued run requests
 * and a cap on concurrent signals. Networking, crypto and cancellation checks are all passed in as
 * lambdas, so this code owns only ordering, limits and validation.
 */
package app.iso.gk.sync

import java.util.concurrent.CancellationException

internal object SyncPushWire {
    const val nonceBytes = 12

    private const val authTagBytes = 16
    /**
     * Upper bound both for a whole sealed payload in readSealed and for the offer string length in
     * readSignalOffer.
     */
    private const val maxSealedBytes = 32 * 1024
    private val signalId = Regex("[a-f0-9]{8}-(?:[a-f0-9]{4}-){3}[a-f0-9]{12}")
    private val pairIdFormat = Regex("[a-f0-9]{64}")

    data class SealedPayload(
        val nonce: ByteArray,
        val ciphertext: ByteArray,
    )

    data class SignalOffer(
        val id: String,
        val pairId: String,
        val sealedOffer: String,
    )

    fun derivationContext(label: String): ByteArray =
        "obvoto-push-v1:$label".encodeToByteArray()

    fun associatedData(requestId: String, pairId: String): ByteArray =
        "$requestId$pairId".encodeToByteArray()

    fun readSealed(bytes: ByteArray): SealedPayload {
        // The minimum is 29 bytes: a 12-byte nonce, a 16-byte tag and at least one byte of
        // content. For example, a 40-byte input splits into a 12-byte nonce and 28 bytes of
        // ciphertext, with the tag counted inside the ciphertext.
        require(bytes.size in (nonceBytes + authTagBytes + 1)..maxSealedBytes) {
            "Invalid Sync payload size"
        }
        return SealedPayload(
            nonce = bytes.copyOfRange(0, nonceBytes),
            ciphertext = bytes.copyOfRange(nonceBytes, bytes.size),
        )
    }

    // A failure to register one peer is reported and does not stop the others.
    fun <Peer> registerAvailable(
        peers: Iterable<Peer>,
        register: (Peer) -> Unit,
        failed: (Peer, Exception) -> Unit = { _, _ -> },
    ) {
        for (peer in peers) {
            try {
                register(peer)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (expected: Exception) {
                failed(peer, expected)
            }
        }
    }

    // Poll quickly at first, then back off.
    fun awaitSignalAnswer(
        nowMillis: () -> Long,
        guard: () -> Unit,
        poll: () -> String?,
        pause: (Long) -> Unit,
    ): String {
        val started = nowMillis()
        val timeoutMillis = 45_000L
        var polls = 0

        // Delays run 400, 400, 800 and 1600 ms, then 4000 ms, each cut to the time left in the
        // 45-second window. guard runs before every poll so it can abort the wait, and running out
        // of time throws IllegalStateException.
        while (nowMillis() - started < timeoutMillis) {
            guard()
            poll()?.let { return it }
            val remaining = timeoutMillis - (nowMillis() - started)
            val delay = when (++polls) {
                1, 2 -> 400L
                3 -> 800L
                4 -> 1_600L
                else -> 4_000L
            }
            if (remaining > 0L) pause(delay.coerceAtMost(remaining))
        }
        throw IllegalStateException(
            "Waiting for the other device. Open obvoTo on the other device to connect.",
        )
    }

    fun openSignal(
        guard: () -> Unit,
        createOffer: () -> String,
        publishOffer: (String) -> Unit,
        awaitAnswer: () -> String,
        acceptAnswer: (String) -> Unit,
        awaitReady: () -> Unit,
    ) {
        // guard runs between steps so it can abort before each side effect, and the offer is
        // published before the wait for an answer begins.
        guard()
        val offer = createOffer()
        guard()
        publishOffer(offer)
        val answer = awaitAnswer()
        guard()
        acceptAnswer(answer)
        awaitReady()
        guard()
    }

    fun answerSignal(
        guard: () -> Unit,
        decodeOffer: () -> String,
        createAnswer: (String) -> String,
        publishAnswer: (String) -> Unit,
        awaitReady: () -> Unit,
    ) {
        guard()
        val offer = decodeOffer()
        guard()
        val answer = createAnswer(offer)
        guard()
        publishAnswer(answer)
        awaitReady()
        guard()
    }

    fun readSignalOffer(field: (String) -> String?): SignalOffer? {
        // Any missing or malformed field returns null instead of throwing: id must be a lowercase
        // hex UUID and pairId must be 64 lowercase hex characters.
        val id = field("id")?.takeIf(signalId::matches) ?: return null
        val pairId = field("pairId")?.takeIf(pairIdFormat::matches) ?: return null
        val sealedOffer = field("offer")
            ?.takeIf { it.length in 20..maxSealedBytes && it.isNotBlank() }
            ?: return null
        return SignalOffer(id, pairId, sealedOffer)
    }

    fun queuedRun(
        batch: SyncRunRequest.Batch,
        id: String,
        created: Long,
        localDevice: () -> String,
        remoteDevice: () -> String,
        pairId: () -> String,
        encrypt: (Map<String, Any?>) -> String,
        dedup: (String) -> String,
    ): Map<String, Any?> {
        // Remote cloud batches run on the remote device, others on this one.
        val runner = if (batch.remoteCloud) remoteDevice() else localDevice()
        val payload = SyncInternetRunRequest.create(batch.targetIds, created)
        return mapOf(
            "id" to id,
            "pairId" to pairId(),
            "runner" to runner,
            "payload" to encrypt(payload.fields()),
            "dedup" to dedup(batch.dedupLabel(runner)),
        )
    }

    class SignalSlots {
        private val active = LinkedHashSet<String>()

        /**
         * At most eight ids are held at once, and a duplicate id or a full set returns false;
         * releasing an unknown id does nothing.
         */
        fun reserve(id: String): Boolean = active.size < 8 && active.add(id)

        fun release(id: String) {
            active.remove(id)
        }
    }
}
