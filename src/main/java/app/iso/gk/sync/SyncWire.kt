/*
 * Opens an encrypted, framed channel over one socket. The constructor sends a protocol number and
 * a 32-byte random nonce, reads the peer's, and derives one AES key per shared secret by
 * HMAC-SHA256 over the combined challenges; the key is fixed at once when there is only one
 * secret. With several secrets, the first received frame that decrypts under a candidate picks the
 * key and authenticatedIndex, so sending needs a successful receive first. Each frame is a 4-byte
 * length followed by AES-GCM ciphertext, failures are reported and close the connection, and
 * optional keep-alives send empty frames that receive skips.
 */
package app.iso.gk.sync

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A small authenticated encrypted transport for one Sync connection.
 *
 * Both sides exchange random nonces and derive per-connection AES-GCM keys
 * from them and the shared secrets; every frame is then encrypted with one of them.
 */
class SyncWire(
    private val socket: Socket,
    secrets: List<ByteArray>,
    server: Boolean,
    handshakeTimeoutMillis: Int = 30_000,
) : Closeable {
    /**
     * Passing a single secret means the key is known as soon as the handshake ends.
     */
    constructor(
        socket: Socket,
        secret: ByteArray,
        server: Boolean,
        handshakeTimeoutMillis: Int = 30_000,
    ) : this(socket, listOf(secret), server, handshakeTimeoutMillis)

    /**
     * Changed only by linkTrace, and read by report from any thread.
     */
    @Volatile
    var traceId = UUID.randomUUID().toString()
        private set
    /**
     * Lowercase hex of the SHA-256 of the handshake challenges, always 64 characters once the
     * handshake succeeds.
     */
    var connectionRef = ""
        private set

    @Volatile
    private var closed = false
    /**
     * Once a keep-alive write fails, this error is kept and every later send throws an IOException
     * that wraps it; reads and writes happen under the instance monitor.
     */
    private var keepAliveWriteFailure: Exception? = null
    private var peerRef = ""
    private var peerId = ""
    /**
     * Milliseconds from the monotonic nanoTime clock, so it is only meaningful as a base for
     * durations.
     */
    private val created = System.nanoTime() / 1_000_000L

    @Volatile
    private var lastRead = created

    @Volatile
    private var lastWrite = created

    /**
     * Makes closeBecause run its body once, even when the reader, writer and keep-alive fail at
     * the same time.
     */
    private val closing = AtomicBoolean(false)

    /** Index of the secret that authenticated this connection, or -1 while unknown. */
    var authenticatedIndex = -1
        private set

    private val input = DataInputStream(
        BufferedInputStream(socket.getInputStream()),
    )
    private val output = DataOutputStream(
        BufferedOutputStream(socket.getOutputStream()),
    )
    /**
     * Each frame takes one nonce on each side, empty keep-alive frames included, so both ends must
     * step through frames in the same order for GCM tags to verify.
     */
    private val counters = SyncWireFormat.Counters(server)
    /**
     * Same order as secrets, so a position in this list becomes authenticatedIndex.
     */
    private val candidates: List<SecretKeySpec>
    @Volatile
    private var key: SecretKeySpec? = null

    init {
        try {
            SyncWireFormat.requireSecrets(secrets)
            // Allows 1 ms up to 10 minutes; this code sets the timeout here and leaves it for
            // later reads too.
            require(handshakeTimeoutMillis in 1..600_000)
            socket.soTimeout = handshakeTimeoutMillis
            // A failure here only affects latency, so it is ignored.
            runCatching {
                socket.tcpNoDelay = true
            }

            val nonce = ByteArray(32).also {
                SecureRandom().nextBytes(it)
            }
            require(nonce.size == 32)
            // Protocol identifier followed by this side's nonce
            val hello =
                SyncWireFormat.encodeInt(1246188337) + nonce
            // Both sides write their 36-byte hello before reading, so neither waits on the other
            // to speak first.
            output.write(hello)
            output.flush()
            val peerProtocol = SyncWireFormat.decodeInt(
                readExactly(4),
            )
            SyncWireFormat.requireProtocol(peerProtocol)
            val peerNonce = readExactly(32)

            // Built from both nonces, so the derived keys and connectionRef differ for every
            // connection.
            val challenges = SyncWireFormat.challenges(nonce, peerNonce, server)
            connectionRef = MessageDigest.getInstance("SHA-256").digest(challenges)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            // Each HMAC-SHA256 output is 32 bytes, so every candidate is an AES-256 key; for
            // example, two secrets give two such keys.
            candidates = secrets.map { secret ->
                val mac = Mac.getInstance("HmacSHA256")
                mac.init(SecretKeySpec(secret, "HmacSHA256"))
                SecretKeySpec(mac.doFinal(challenges), "AES")
            }
            // With more than one secret, key stays null and authenticatedIndex stays -1 until
            // receiveFrame picks a key.
            if (candidates.size == 1) {
                key = candidates.single()
                authenticatedIndex = 0
            }
            SyncDiagnostics.event("connection.wire_open", report())
        } catch (error: Throwable) {
            abort("handshake", error)
            throw error
        }
    }

    /**
     * Accepts only a value equal to the canonical UUID string; uppercase or malformed input fails
     * the require and is silently ignored, leaving traceId unchanged.
     */
    fun linkTrace(value: String) {
        runCatching {
            require(UUID.fromString(value).toString() == value)
        }.onSuccess {
            SyncDiagnostics.event(
                "connection.trace_link",
                mapOf("local" to traceId, "remote" to value),
            )
            traceId = value
        }
    }

    fun bindPeer(value: String) {
        // The raw id is used only for SyncPairing.observedPeer; reports carry the ref form.
        peerRef = SyncDiagnostics.ref(value)
        peerId = value
    }

    /**
     * soTimeout is read inside runCatching because it throws on a closed socket, and report is
     * also called after closing.
     */
    private fun report(): Map<String, Any?> {
        val fields = mapOf<String, Any?>(
            "connectionRef" to connectionRef,
            "trace" to traceId,
            "peer" to peerRef,
            "socketRef" to SyncDiagnostics.ref(
                System.identityHashCode(socket).toString(),
            ),
            "remoteHostRef" to SyncDiagnostics.ref(
                socket.inetAddress?.hostAddress.orEmpty(),
            ),
            "localPort" to socket.localPort,
            "framesSent" to counters.sent,
            "framesReceived" to counters.received,
            "ageMs" to System.nanoTime() / 1_000_000L - created,
            "lastReadMs" to System.nanoTime() / 1_000_000L - lastRead,
            "lastWriteMs" to System.nanoTime() / 1_000_000L - lastWrite,
            "timeoutMs" to runCatching { socket.soTimeout }.getOrDefault(-1),
            "closed" to closed,
            "socketClosed" to socket.isClosed,
        )
        return fields + if (SyncDiagnostics.enabled) {
            SyncConnectionDebug.fields()
        } else {
            emptyMap()
        }
    }

    private fun failure(stage: String, error: Throwable) {
        SyncDiagnostics.event(
            "connection.wire_failed",
            report() + mapOf("stage" to stage),
            error,
        )
    }

    /**
     * Each step is wrapped so a failing diagnostic cannot stop the close, and the caller still
     * rethrows the original error.
     */
    private fun abort(stage: String, error: Throwable) {
        runCatching { failure(stage, error) }
        runCatching { closeBecause("${stage}_failed") }
    }

    /**
     * Time of the last observedPeer call; it is touched only by the thread in receiveFrame.
     */
    private var observedAt = 0L

    /**
     * Does nothing when already closed or already scheduled; the interval is both the first delay
     * and the gap between runs.
     */
    @Synchronized
    fun enableKeepAlive(intervalMillis: Long = 10_000L) {
        require(intervalMillis > 0)
        if (closed || heartbeat != null) return
        heartbeat = heartbeats.scheduleWithFixedDelay(
            { keepAlive() },
            intervalMillis,
            intervalMillis,
            TimeUnit.MILLISECONDS,
        )
    }

    /**
     * Runs on the shared pool and skips until a key is known. A failure cancels the schedule and
     * is stored for send, but it does not close the connection here.
     */
    private fun keepAlive() {
        synchronized(this) {
            if (closed || keepAliveWriteFailure != null || key == null) return
            try {
                sendFrame(ByteArray(0))
            } catch (error: Exception) {
                keepAliveWriteFailure = error
                heartbeat?.cancel(false)
                runCatching { failure("keepalive", error) }
            }
        }
    }

    private var heartbeat: ScheduledFuture<*>? = null

    /**
     * Shares the monitor with keepAlive, so user frames and keep-alives never interleave their
     * nonces or bytes.
     */
    @Synchronized
    fun send(bytes: ByteArray) {
        try {
            keepAliveWriteFailure?.let {
                throw IOException("Sync connection can no longer send", it)
            }
            sendFrame(bytes)
        } catch (error: Throwable) {
            abort("write", error)
            throw error
        }
    }

    private fun sendFrame(bytes: ByteArray) {
        check(!closed) { "Sync connection closed" }
        // Plaintext may be at most 2,097,152 bytes; the tag adds 16 bytes to what goes on the
        // wire.
        require(bytes.size <= 2_097_152) {
            "Sync frame is too large"
        }
        val nonce = counters.nextSendNonce()

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            checkNotNull(key) { "Authenticate peer before sending" },
            GCMParameterSpec(128, nonce),
        )
        val encrypted = cipher.doFinal(bytes)
        // A 128-bit tag makes the ciphertext exactly 16 bytes longer, for example 100 bytes of
        // plaintext become 116.
        require(encrypted.size == bytes.size + 16) {
            "Invalid encrypted Sync frame"
        }
        output.writeInt(encrypted.size)
        output.write(encrypted)
        output.flush()
        lastWrite = System.nanoTime() / 1_000_000L
    }

    private fun readExactly(size: Int): ByteArray =
        ByteArray(size).also(input::readFully)

    fun receive(): ByteArray {
        try {
            return receiveFrame()
        } catch (error: Throwable) {
            abort("read", error)
            throw error
        }
    }

    /**
     * Loops past empty plaintexts, which are keep-alives, and returns the first non-empty frame;
     * it ends only when closed is seen between frames.
     */
    private fun receiveFrame(): ByteArray {
        while (!closed) {
            val encryptedLength = SyncWireFormat.decodeInt(
                readExactly(4),
            )
            // The length is checked before readExactly allocates a buffer of that size.
            SyncWireFormat.requireFrameSize(encryptedLength)

            val encrypted = readExactly(encryptedLength)
            require(encrypted.size == encryptedLength) {
                "Incomplete Sync frame"
            }
            val nonce = counters.nextReceiveNonce()

            // For example, with secrets A and B and a first frame that only B opens, key becomes B
            // and authenticatedIndex 1, and later frames try only B. If no candidate opens the
            // frame, the exception reaches receive, which closes the connection.
            val bytes = key?.let { decrypt(nonce, encrypted, it) }
                ?: run {
                    // Until a key is known, try each candidate and remember the one that fits
                    val frame = candidates.withIndex().firstNotNullOfOrNull { (index, candidate) ->
                        try {
                            SyncWireFormat.AuthenticatedFrame(
                                index,
                                candidate,
                                decrypt(nonce, encrypted, candidate),
                            )
                        } catch (e: AEADBadTagException) {
                            null
                        }
                    } ?: throw AEADBadTagException("Unrecognized paired device")
                    key = frame.key
                    authenticatedIndex = frame.index
                    frame.plaintext
                }
            lastRead = System.nanoTime() / 1_000_000L
            // Reports the peer at most once every 5,000 ms, and only after bindPeer.
            if (peerId.isNotBlank() && lastRead - observedAt >= 5_000L) {
                observedAt = lastRead
                SyncPairing.observedPeer(peerId)
            }
            if (bytes.isNotEmpty()) return bytes
        }
        throw IllegalStateException("Sync connection closed")
    }

    private fun decrypt(
        nonce: ByteArray,
        encrypted: ByteArray,
        candidate: SecretKeySpec,
    ): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            candidate,
            GCMParameterSpec(128, nonce),
        )
        return cipher.doFinal(encrypted)
    }

    /**
     * Only the first reason is logged, and the socket is closed in finally even if diagnostics
     * throw.
     */
    private fun closeBecause(reason: String) {
        if (closing.compareAndSet(false, true)) {
            closed = true
            heartbeat?.cancel(false)
            try {
                SyncDiagnostics.event(
                    "connection.wire_closed",
                    report() + mapOf("initiator" to reason),
                )
            } finally {
                socket.close()
            }
        }
    }

    override fun close() {
        closeBecause("local_close")
    }

    companion object {
        /**
         * Shared by all connections; its threads are daemons, so keep-alives never keep the JVM
         * running.
         */
        private val heartbeats: ScheduledExecutorService = Executors.newScheduledThreadPool(2) { task ->
            Thread(task, "sync-keepalive").apply { isDaemon = true }
        }
    }
}
