/*
 * Defines the wire rules for an encrypted sync connection. In the handshake each side sends the
 * protocol constant and a random 32-byte challenge, and both sides combine the two challenges in
 * the same order. After that, frames are length-prefixed and sealed with an injected cipher.
 * Counters gives each direction its own sequence of 12-byte nonces, so both peers must seal and
 * read frames in matching order. authenticateFirstFrame picks which candidate key opens the first
 * received frame.
 */
package app.iso.gk.sync

object SyncWireFormat {
    const val MAGIC = 0x4A475331
    const val MAX_FRAME = 2 * 1024 * 1024
    const val TAG_BYTES = 16
    const val CHALLENGE_BYTES = 32
    const val MAX_CANDIDATES = 84

    data class AuthenticatedFrame<Key>(
        val index: Int,
        val key: Key,
        val plaintext: ByteArray,
    )

    fun requireSecrets(secrets: List<ByteArray>, maxCandidates: Int = MAX_CANDIDATES) {
        /**
         * The cap must be between 1 and 84, and the list must be non-empty, within the cap and
         * hold only 32-byte secrets.
         */
        require(maxCandidates in 1..MAX_CANDIDATES)
        require(secrets.size in 1..maxCandidates && secrets.all { it.size == CHALLENGE_BYTES })
    }

    fun requireProtocol(value: Int) {
        require(value == MAGIC) { "Unsupported sync protocol" }
    }

    fun requireFrameSize(size: Int) {
        // Valid lengths are the 16-byte tag plus 0 to MAX_FRAME plaintext bytes, which is exactly
        // what sealFrame can produce.
        require(size in TAG_BYTES..MAX_FRAME + TAG_BYTES) { "Invalid sync frame length" }
    }

    fun challenges(own: ByteArray, other: ByteArray, server: Boolean): ByteArray {
        require(own.size == CHALLENGE_BYTES && other.size == CHALLENGE_BYTES)
        // The client's challenge always comes first. A server with own S and other C returns C+S,
        // and that client also returns C+S.
        return if (server) other + own else own + other
    }

    fun exchangeChallenges(
        server: Boolean,
        random: (Int) -> ByteArray,
        send: (ByteArray) -> Unit,
        readExactly: (Int) -> ByteArray,
    ): ByteArray {
        val own = random(CHALLENGE_BYTES)
        require(own.size == CHALLENGE_BYTES)
        send(encodeInt(MAGIC) + own)
        // The peer's constant is checked before its challenge is read, and a mismatch throws
        // IllegalArgumentException.
        requireProtocol(decodeInt(readExactly(4)))
        val other = readExactly(CHALLENGE_BYTES)
        return challenges(own, other, server)
    }

    fun sealFrame(
        bytes: ByteArray,
        counters: Counters,
        encrypt: (ByteArray, ByteArray) -> ByteArray,
    ): ByteArray {
        if (bytes.size > MAX_FRAME) throw IllegalArgumentException("Sync frame is too large")
        val nonce = counters.nextSendNonce()
        return encrypt(nonce, bytes).also {
            require(it.size == bytes.size + TAG_BYTES) { "Invalid encrypted Sync frame" }
        }
    }

    fun <T> readFrame(
        counters: Counters,
        readExactly: (Int) -> ByteArray,
        open: (ByteArray, ByteArray) -> T,
    ): T {
        val length = decodeInt(readExactly(4))
        requireFrameSize(length)
        val bytes = readExactly(length)
        require(bytes.size == length) { "Incomplete Sync frame" }
        // The receive nonce is taken before open runs, so the counter advances even if opening
        // fails.
        return open(counters.nextReceiveNonce(), bytes)
    }

    /** Tries each candidate's key until one opens the first encrypted frame. */
    fun <Candidate, Key> authenticateFirstFrame(
        candidates: List<Candidate>,
        derive: (Candidate) -> Key,
        open: (Key) -> ByteArray?,
        discard: (Key) -> Unit = {},
    ): AuthenticatedFrame<Key>? {
        for ((index, candidate) in candidates.withIndex()) {
            val key = derive(candidate)
            val plaintext = try {
                open(key)
            } catch (error: Throwable) {
                // A key whose open threw is discarded before the error propagates. Keys that
                // return null are discarded below.
                discard(key)
                throw error
            }
            if (plaintext != null) {
                // The selected key is not discarded; the caller owns it.
                return AuthenticatedFrame(index, key, plaintext)
            }
            discard(key)
        }
        // Also returned at once for an empty list.
        return null
    }

    fun encodeInt(value: Int): ByteArray =
        ByteArray(4) { index -> (value ushr (24 - index * 8)).toByte() }

    fun decodeInt(bytes: ByteArray): Int {
        require(bytes.size == 4)
        var value = 0
        for (byte in bytes) {
            // The mask stops sign extension, so byte 0xFF adds 255, not -1.
            value = (value shl 8) or (byte.toInt() and 0xff)
        }
        return value
    }

    class Counters(server: Boolean, received: Long = 0) {
        /**
         * The server sends on direction 1 and the client on 0, and each receives on the other, so
         * the two directions never produce the same nonce.
         */
        private val outgoing: Int = if (server) 1 else 0
        var sent: Long = 0
            private set
        var received: Long = received
            private set

        fun nextSendNonce(): ByteArray {
            // Stopping at Long.MAX_VALUE keeps the increment from wrapping negative, which nonce
            // rejects.
            check(sent < Long.MAX_VALUE) { "Sync frame limit reached; reconnect" }
            return nonce(outgoing, sent++)
        }

        fun nextReceiveNonce(): ByteArray {
            check(received < Long.MAX_VALUE) {
                "Sync frame limit reached; reconnect"
            }
            return nonce(1 - outgoing, received++)
        }
    }

    fun nonce(direction: Int, counter: Long): ByteArray {
        require(direction in 0..1 && counter >= 0)
        // Bytes 0-2 stay zero, byte 3 holds the direction and bytes 4-11 the big-endian counter.
        // Direction 1 with counter 2 gives 00 00 00 01 00 00 00 00 00 00 00 02.
        return ByteArray(12).also {
            it[3] = direction.toByte()
            repeat(8) { index ->
                it[4 + index] = (counter ushr (56 - index * 8)).toByte()
            }
        }
    }
}
