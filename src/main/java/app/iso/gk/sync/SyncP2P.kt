/*
 * Opens a WebRTC data channel between two paired devices and exposes it as a Socket. The opener
 * builds a Peer, makes an offer, posts it encrypted to the relay under a random signal id, and
 * polls that signal until an encrypted answer appears, then accepts it and waits for the channel
 * to open. The receiver lists pending signals, matches each offer by pair id to a paired,
 * unblocked peer, reserves the signal id, and answers on a background thread before handing the
 * open Peer to DeviceSync.handle. The pairing is reread between network steps, so an unpair or
 * pairing change stops the connection. Each Peer runs its WebRTC calls on its own single thread
 * and deletes its signal row once it closes.
 */
package app.iso.gk.sync

import android.content.Context
import android.os.SystemClock
import app.iso.gk.BuildConfig
import java.io.Closeable
import java.net.Inet6Address
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.ByteBuffer
import java.util.Collections
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Paired WebRTC channel: pairing id is the only rendezvous; encrypted SDP only. */
internal object SyncP2P {
    /**
     * Read only when BuildConfig.DEBUG is true: a Peer built with a pair id equal to this value
     * limits ICE to relay candidates.
     */
    @Volatile internal var relayOnlyTestPair: String? = null
    /**
     * One factory shared by every Peer, created lazily by factory().
     */
    private var factory: PeerConnectionFactory? = null
    /**
     * Runs receive-side answering and the fire-and-forget signal deletions; a cached pool lets
     * several answers run at once.
     */
    private val io = Executors.newCachedThreadPool()

    /**
     * Synchronized so that Peers built at the same time initialize the native library and create
     * the factory only once.
     */
    @Synchronized
    private fun factory(c: Context): PeerConnectionFactory {
        // Later calls return the cached factory and ignore the Context they are given.
        factory?.let { return it }
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(c.applicationContext).createInitializationOptions(),
        )
        return PeerConnectionFactory.builder().createPeerConnectionFactory().also { factory = it }
    }

    /**
     * NfcPeer.connected also returns a Peer, so this is true for those sockets as well.
     */
    internal fun isInternetSocket(socket: Socket) = socket is Peer

    /** Opener owns waiting until the deadline and closes every incomplete connection. */
    fun open(c: Context, config: JSONObject): Socket {
        val peerId = SyncPeers.selected(config)
        val pairId = SyncPush.pairId(config)
        guard(peerId, pairId)
        SyncPush.prepare(c)
        // The signal id is the relay row key, and it is also passed to encrypt and decrypt
        // together with the config.
        val signalId = UUID.randomUUID().toString()
        val peer = Peer(c, pairId)
        // Deletion runs on io so that close never blocks on the network; a failed delete is
        // ignored.
        peer.onClose = { io.execute { runCatching { SyncPush.api(c, "/signals/$signalId", method = "DELETE") } } }
        try {
            // Rechecked before and after each slow step, so a pairing removed while the offer is
            // built stops the connection before anything is posted.
            guard(peerId, pairId)
            val offer = peer.offer()
            guard(peerId, pairId)
            SyncPush.api(
                c,
                "/signals",
                JSONObject()
                    .put("id", signalId)
                    .put("pairId", pairId)
                    .put("offer", SyncPush.encrypt(config, signalId, JSONObject().put("sdp", offer))),
            )
            // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut short the
            // 45 s answer budget.
            val start = SystemClock.elapsedRealtime()
            val responseDeadline = 45_000L
            var polls = 0
            while (SystemClock.elapsedRealtime() - start < responseDeadline) {
                guard(peerId, pairId)
                val s = SyncPush.api(c, "/signals/$signalId")
                // The answer stays null until the other device posts one. A decrypt failure
                // propagates and closes the peer.
                val answer =
                    if (s.isNull("answer")) {
                        null
                    } else {
                        SyncPush.decrypt(
                            config,
                            signalId,
                            s.getString("answer"),
                        ).getString("sdp")
                    }
                if (answer != null) {
                    guard(peerId, pairId)
                    peer.accept(answer)
                    // This wait (up to 30 s) is outside the polling budget, so a successful open
                    // can finish after the 45 s mark.
                    peer.awaitOpen()
                    guard(peerId, pairId)
                    return peer
                }
                val remaining = responseDeadline - (SystemClock.elapsedRealtime() - start)
                polls++
                val delay =
                    when (polls) {
                        // Backoff: polls 1 and 2 wait 400 ms, poll 3 waits 800 ms, poll 4 waits
                        // 1600 ms. After these 3.2 s, each further poll waits 4 s plus the request
                        // time.
                        1, 2 -> 400L
                        3 -> 800L
                        4 -> 1_600L
                        else -> 4_000L
                    }
                // Clamped to the remaining budget, so the last sleep ends at the deadline instead
                // of past it.
                if (remaining > 0) Thread.sleep(minOf(delay, remaining))
            }
            // Reached only when no answer arrived within 45 s.
            throw IllegalStateException(
                "Waiting for the other device. Open obvoTo on the other device to connect.",
            )
        } catch (t: Throwable) {
            // Any failure, including a guard or timeout, closes the peer. Closing triggers
            // onClose, so the posted signal is deleted before the error is rethrown.
            peer.close()
            throw t
        }
    }

    /**
     * Same check as livePair with the result discarded; it throws when the connection may not
     * continue.
     */
    private fun guard(
        peerId: String,
        pairId: String,
    ) {
        livePair(peerId, pairId)
    }

    /**
     * Rereads the stored connection for peerId on every call, so a pairing changed after the
     * caller read its config is caught. It requires a pairedHost and an unchanged pair id.
     */
    private fun livePair(
        peerId: String,
        pairId: String,
    ): JSONObject {
        DeviceSync.guard()
        val cfg = DeviceSync.store.connection(peerId)
        SyncUnpair.requireActive(cfg, peerId)
        check(cfg.has("pairedHost") && SyncPush.pairId(cfg) == pairId) { "The device pairing changed" }
        return cfg
    }

    /** Accept one encrypted rendezvous signal for this relationship and never answer it twice. */
    fun receive(c: Context) {
        val arr = SyncPush.api(c, "/signals").getJSONArray("signals")
        // When no signals are pending, it returns before reading any device config.
        if (arr.length() == 0) return
        // Only peers that are still paired and not blocked by SyncUnpair can answer an offer.
        val peers = SyncPeers.views(DeviceSync.config(c)).filter { it.has("pairedHost") && !SyncUnpair.blocked(it) }
        for (i in 0 until arr.length()) {
            val row = arr.optJSONObject(i) ?: continue
            // Rows that do not parse as a signal offer are skipped instead of failing the whole
            // batch.
            val s = SyncPushWire.readSignalOffer { k: String -> row.opt(k) as? String } ?: continue
            // Offers whose pair id matches none of these peers are ignored and left on the relay.
            val peer = peers.firstOrNull { SyncPush.pairId(it) == s.pairId } ?: continue
            val peerId = SyncPeers.selected(peer)
            // reserve returns false while the id is already being answered, so a signal listed by
            // two overlapping receive calls is answered only once. The id is released in the
            // finally below.
            if (!synchronized(answering) { answering.reserve(s.id) }) continue
            io.execute {
                var p: Peer? = null
                try {
                    // The freshly checked cfg supplies the keys for both decrypting the offer and
                    // encrypting the answer.
                    val cfg = livePair(peerId, s.pairId)
                    livePair(peerId, s.pairId)
                    val offer = SyncPush.decrypt(cfg, s.id, s.sealedOffer).getString("sdp")
                    livePair(peerId, s.pairId)
                    p = Peer(c, s.pairId)
                    // As on the opening side, closing this peer deletes the signal row
                    // asynchronously.
                    p.onClose = {
                        io.execute { runCatching { SyncPush.api(c, "/signals/${s.id}", method = "DELETE") } }
                    }
                    val answer = p.answer(offer)
                    livePair(peerId, s.pairId)
                    SyncPush.api(
                        c,
                        "/signals/${s.id}/answer",
                        JSONObject().put("answer", SyncPush.encrypt(cfg, s.id, JSONObject().put("sdp", answer))),
                    )
                    // Waits up to 30 s for the opener to accept the answer and for the channel to
                    // open.
                    p.awaitOpen()
                    livePair(peerId, s.pairId)
                    // use closes the peer after DeviceSync.handle returns or throws.
                    p.use { DeviceSync.handle(it) }
                } catch (t: Throwable) {
                    // Failures are only logged here; the opening side sees them as its own
                    // timeout.
                    SyncDiagnostics.event("p2p.accept_failed", error = t)
                } finally {
                    // Nested finally, so the reservation is released even if close throws.
                    try {
                        p?.close()
                    } finally {
                        synchronized(answering) { answering.release(s.id) }
                    }
                }
            }
        }
    }

    /**
     * Shared by all receive calls and always accessed under its own monitor.
     */
    private val answering = SyncPushWire.SignalSlots()

    /**
     * Turns SdpObserver callbacks into a blocking wait on a one-shot latch. Create callbacks store
     * the description, set callbacks only release the latch, so await returns null after a set
     * operation.
     */
    private class Description : SdpObserver {
        val ready = CountDownLatch(1)
        var value: SessionDescription? = null
        var failure: String? = null

        override fun onCreateSuccess(s: SessionDescription) {
            value = s
            ready.countDown()
        }

        override fun onSetSuccess() {
            ready.countDown()
        }

        override fun onCreateFailure(s: String) {
            failure = s
            ready.countDown()
        }

        override fun onSetFailure(s: String) {
            failure = s
            ready.countDown()
        }

        // Throws after 15 s with no callback, or if the failure callback recorded an error.
        fun await(): SessionDescription? {
            if (!ready.await(15, TimeUnit.SECONDS)) {
                throw IllegalStateException("Connection setup timed out")
            }
            check(failure == null) { "Connection description rejected" }
            return value
        }
    }

    /** Peer without a relay whose descriptions are exchanged directly by the caller. */
    class NfcPeer(
        c: Context,
    ) : Closeable {
        /**
         * Built without a pair id, so the Peer's init skips the TURN request and the relay-only
         * debug switch.
         */
        private val peer = Peer(c)

        fun offer() = peer.offer()

        fun answer(offer: String) = peer.answer(offer)

        fun accept(answer: String) = peer.accept(answer)

        /**
         * Blocks until the data channel opens (up to 30 s) and returns the Peer itself as the
         * socket.
         */
        fun connected(): Socket {
            peer.awaitOpen()
            return peer
        }

        override fun close() = peer.close()
    }

    /** All WebRTC objects are owned by one native thread and closed through ownedChannels. */
    internal class Peer(
        c: Context,
        pairId: String? = null,
    ) : SyncBufferedSocket() {
        /**
         * The random id groups the diagnostic events of one Peer; no connection data goes into it.
         */
        private val debugId = UUID.randomUUID().toString()
        private fun debug(
            state: String,
            values: Map<String, Any?> = emptyMap(),
        ) = SyncDiagnostics.event(
            "connection.p2p_$state",
            mapOf("p2p" to debugId, "socketRef" to SyncDiagnostics.ref(System.identityHashCode(this).toString())) + values,
        )

        /**
         * Released when the channel opens and also by closeTransport, so waiters wake either way.
         * awaitOpen then checks isClosed to tell the two apart.
         */
        private val opened = CountDownLatch(1)
        /**
         * The first attached channel; read and cleared only on the native thread.
         */
        private var channel: DataChannel? = null
        /**
         * Called once at the end of teardown on the native thread.
         */
        var onClose: (() -> Unit)? = null
        /**
         * Assigned inside init through nativeCall, so every later use runs after construction.
         */
        private lateinit var pc: PeerConnection
        val native: ExecutorService = Executors.newSingleThreadExecutor()
        /**
         * Identity sets, so DataChannels are compared by reference rather than by equals.
         */
        private val ownedChannels: MutableSet<DataChannel> =
            Collections.newSetFromMap(IdentityHashMap())
        /**
         * Records disposed channels so that releaseChannel runs at most once per channel.
         */
        private val releasedChannels: MutableSet<DataChannel> =
            Collections.newSetFromMap(IdentityHashMap())

        /**
         * Runs the block on the native thread and blocks the caller until it finishes. A task
         * queued after close fails with SocketException, and so does a submit after shutdown.
         * ExecutionException is unwrapped so callers see the block's own exception.
         */
        private fun <T> nativeCall(block: () -> T): T =
            try {
                native
                    .submit(
                        Callable {
                            if (isClosed) throw SocketException("Peer connection closed")
                            block()
                        },
                    ).get()
            } catch (failure: RejectedExecutionException) {
                if (!isClosed) throw failure
                throw SocketException("Peer connection closed").apply { initCause(failure) }
            } catch (failure: ExecutionException) {
                throw failure.cause ?: failure
            }

        /**
         * Fire-and-forget version for callbacks: it is skipped after close, and a rejected submit
         * after shutdown is swallowed.
         */
        private fun nativeEvent(block: () -> Unit) {
            runCatching { native.execute { if (!isClosed) block() } }
        }

        private fun releaseChannel(d: DataChannel) {
            if (!releasedChannels.add(d)) return
            runCatching { d.unregisterObserver() }
            runCatching { d.dispose() }
        }

        /**
         * Runs on the native thread, either from offer or from onDataChannel. Only the first
         * channel is kept; a later one, or any that arrives after close, is disposed at once.
         */
        internal fun attach(d: DataChannel) {
            if (d in ownedChannels || d in releasedChannels) return
            if (isClosed || channel != null) {
                releaseChannel(d)
                return
            }
            ownedChannels += d
            channel = d
            d.registerObserver(
                object : DataChannel.Observer {
                    override fun onBufferedAmountChange(previous: Long) = Unit

                    // The state callback arrives on a WebRTC thread and is moved to the native
                    // thread before the channel is read.
                    override fun onStateChange() {
                        nativeEvent {
                            val state = d.state()
                            debug("channel", mapOf("state" to state.name))
                            when (state) {
                                DataChannel.State.OPEN -> {
                                    // Releasing opened wakes awaitOpen. stats then logs which
                                    // route was selected.
                                    opened.countDown()
                                    stats()
                                }
                                // A closed channel closes the whole socket, which tears down the
                                // peer connection.
                                DataChannel.State.CLOSED -> close()
                                else -> Unit
                            }
                        }
                    }

                    // Copies every remaining byte into a new array and passes it to the inherited
                    // received on the callback thread.
                    override fun onMessage(b: DataChannel.Buffer) {
                        val bytes = ByteArray(b.data.remaining()).also(b.data::get)
                        received(bytes)
                    }
                },
            )
            // A channel that is already open never reports an OPEN change, so the latch is
            // released here.
            if (d.state() == DataChannel.State.OPEN) opened.countDown()
        }

        init {
            val stunHost = "sync.host.example"
            val stunUrls =
                runCatching { InetAddress.getAllByName(stunHost).toList() }
                    .getOrDefault(emptyList())
                    .mapNotNull {
                        it.hostAddress?.let { host ->
                            if (it is Inet6Address) "stun:[$host]:3478" else "stun:$host:3478"
                        }
                    } + "stun:$stunHost:3478"
            val ice =
                stunUrls.distinct().map {
                    PeerConnection.IceServer.builder(it).createIceServer()
                }
            // TURN credentials are fetched only for paired peers. Any failure in the request or
            // parsing leaves turn null and is logged by exception class only.
            val turn =
                pairId?.let {
                    runCatching {
                        val r = SyncPush.api(c, "/pairs/$it/turn")
                        val urlArray = r.getJSONArray("urls")
                        val urls =
                            List(urlArray.length()) { i -> urlArray.getString(i) }.map { value ->
                                val target = URI("turn://${value.removePrefix("turn:")}")
                                // Entries with user info or no host fail require, which drops the
                                // whole TURN server through runCatching.
                                require(target.scheme == "turn" && target.userInfo == null && target.host != null)
                                val address = InetAddress.getByName(target.host)
                                val host =
                                    if (address is Inet6Address) "[${address.hostAddress}]" else address.hostAddress
                                "turn:$host:${target.port}" + (target.rawQuery?.let { "?$it" } ?: "")
                            }
                        PeerConnection.IceServer
                            .builder(urls)
                            .setUsername(r.getString("username"))
                            .setPassword(r.getString("credential"))
                            .createIceServer()
                    }.onFailure { debug("relay_unavailable", mapOf("kind" to it.javaClass.simpleName)) }
                        .getOrNull()
                }
            if (pairId != null) debug("relay_configuration", mapOf("usable" to (turn != null)))
            // The TURN server, if any, is listed after the STUN servers.
            val config = PeerConnection.RTCConfiguration(ice + listOfNotNull(turn))
            config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            val debugForceRelay =
                BuildConfig.DEBUG &&
                    pairId != null &&
                    pairId == relayOnlyTestPair
            config.iceTransportsType = if (debugForceRelay) PeerConnection.IceTransportsType.RELAY else PeerConnection.IceTransportsType.ALL
            // Candidates are gathered only once; localDescription waits for this gathering to
            // finish.
            config.continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
            // The connection is created on the native thread, and so are all later pc calls.
            nativeCall {
                pc =
                    checkNotNull(
                        factory(c).createPeerConnection(
                            config,
                            object : PeerConnection.Observer {
                                override fun onSignalingChange(s: PeerConnection.SignalingState) {
                                    debug("signaling", mapOf("state" to s.name))
                                }
                                override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
                                    debug("ice", mapOf("state" to s.name))
                                    // ICE failure closes the socket, which also wakes any
                                    // awaitOpen waiter.
                                    if (s == PeerConnection.IceConnectionState.FAILED) close()
                                }
                                override fun onIceConnectionReceivingChange(b: Boolean) {
                                    debug("receiving", mapOf("active" to b))
                                }
                                override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {
                                    debug("gathering", mapOf("state" to s.name))
                                }
                                // Candidates are not trickled. They reach the other side inside
                                // the SDP that localDescription returns after gathering.
                                override fun onIceCandidate(candidate: IceCandidate) = Unit

                                override fun onIceCandidateError(event: IceCandidateErrorEvent) =
                                    debug("candidate_error", mapOf("kind" to event.url.substringBefore(':'), "code" to event.errorCode))
                                override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {
                                    debug("candidates_removed", mapOf("count" to candidates.size))
                                }
                                override fun onAddStream(s: MediaStream) = Unit

                                override fun onRemoveStream(s: MediaStream) = Unit

                                override fun onDataChannel(d: DataChannel) {
                                    // On the answering side the remote channel is attached on the
                                    // native thread. runCatching covers an executor that has
                                    // already shut down.
                                    runCatching { native.execute { attach(d) } }
                                }

                                override fun onRenegotiationNeeded() = Unit

                                override fun onAddTrack(
                                    r: RtpReceiver,
                                    s: Array<MediaStream>,
                                ) = Unit
                            },
                        ),
                    )
            }
        }

        /**
         * The ordered channel is created before the offer, so the offer carries a data section;
         * the answering side receives it through onDataChannel.
         */
        fun offer(): String {
            nativeCall {
                pc.createDataChannel(
                    "obvoto-sync-v1",
                    DataChannel.Init().apply { ordered = true },
                ).also(::attach)
            }
            val observer = Description()
            nativeCall { pc.createOffer(observer, MediaConstraints()) }
            val description = checkNotNull(observer.await())
            val set = Description()
            nativeCall { pc.setLocalDescription(set, description) }
            // Waits for setLocalDescription, which starts candidate gathering; its result is
            // always null.
            set.await()
            return localDescription()
        }

        /**
         * Mirrors offer, but first applies the remote offer so that createAnswer has something to
         * answer.
         */
        fun answer(offer: String): String {
            val remote = Description()
            nativeCall {
                pc.setRemoteDescription(
                    remote,
                    SessionDescription(
                        SessionDescription.Type.OFFER,
                        offer,
                    ),
                )
            }
            remote.await()
            val observer = Description()
            nativeCall { pc.createAnswer(observer, MediaConstraints()) }
            val description = checkNotNull(observer.await())
            val set = Description()
            nativeCall { pc.setLocalDescription(set, description) }
            set.await()
            return localDescription()
        }

        /**
         * Polls every 50 ms for up to 12 s. It stops early only once the SDP holds a srflx or
         * relay candidate and gathering is complete; otherwise it returns whatever the SDP holds
         * when the deadline passes or the peer closes.
         */
        private fun localDescription(): String {
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(12)
            var sdp: String
            do {
                sdp = nativeCall { pc.localDescription.description }
                val mappedRoute =
                    sdp.lineSequence().any {
                        it.startsWith("a=candidate:") && (" typ srflx " in it || " typ relay " in it)
                    }
                if (mappedRoute) {
                    if (nativeCall { pc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE }) break
                }
                Thread.sleep(50)
            } while (!isClosed && System.nanoTime() < deadline)
            val fields = sdp.lineSequence().filter { it.startsWith("a=candidate:") }.map { it.split(' ') }.toList()
            val udp4 = fields.count { it.size > 7 && it[2].equals("udp", true) && it[7] == "srflx" && !it[4].contains(':') }
            val udp6 = fields.count { it.size > 7 && it[2].equals("udp", true) && it[7] == "srflx" && it[4].contains(':') }
            debug("description", mapOf("candidates" to fields.size, "mappedUdp4" to udp4, "mappedUdp6" to udp6))
            // A description with no candidate at all cannot connect, so it fails here rather than
            // after the other side's timeout.
            check(fields.isNotEmpty()) { "No usable Sync route was found. Check the connection and try again." }
            return sdp
        }

        fun accept(answer: String) {
            val set = Description()
            nativeCall {
                pc.setRemoteDescription(
                    set,
                    SessionDescription(
                        SessionDescription.Type.ANSWER,
                        answer,
                    ),
                )
            }
            // Returns once the answer is applied; the channel opens later, which awaitOpen waits
            // for.
            set.await()
        }

        fun awaitOpen() {
            // The latch is also released by close, so isClosed tells a real open apart from a
            // teardown.
            check(opened.await(30, TimeUnit.SECONDS) && !isClosed) {
                "Could not establish a Sync connection. Check that both devices are online."
            }
        }

        /**
         * Finds the selected candidate pair through the transport stats, then logs the local and
         * remote candidate types. serverMediaRelay is true when either end of the pair is a relay
         * candidate.
         */
        private fun stats() {
            pc.getStats { report ->
                val selected =
                    report.statsMap.values
                        .filter { it.type == "transport" }
                        .mapNotNull { it.members["selectedCandidatePairId"] as? String }
                        .toSet()
                report.statsMap.values
                    .filter { it.type == "candidate-pair" && it.id in selected }
                    .forEach { pair ->
                        val local = report.statsMap[pair.members["localCandidateId"] as? String]
                        val remote = report.statsMap[pair.members["remoteCandidateId"] as? String]
                        val localType = local?.members?.get("candidateType")
                        val remoteType = remote?.members?.get("candidateType")
                        SyncDiagnostics.event(
                            "p2p.connected",
                            mapOf(
                                "socketRef" to SyncDiagnostics.ref(System.identityHashCode(this).toString()),
                                "localType" to localType,
                                "remoteType" to remoteType,
                                "protocol" to local?.members?.get("protocol"),
                                "serverMediaRelay" to (localType == "relay" || remoteType == "relay"),
                            ),
                        )
                    }
            }
        }

        /**
         * Backpressure: it sends only while 1 MiB or less is buffered, and otherwise retries every
         * 5 ms for up to 30 s. For example, with 1,200,000 bytes buffered it waits until the
         * buffer drains to 1,048,576 or below.
         */
        override fun sendBytes(bytes: ByteArray) {
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
            while (true) {
                if (
                    nativeCall {
                        val d = channel ?: throw SocketException("Peer channel unavailable")
                        if (d.state() != DataChannel.State.OPEN) throw SocketException("Peer channel closed")
                        if (d.bufferedAmount() <= 1_048_576L) {
                            // Sent as a binary message; a false result means the channel refused
                            // the data.
                            if (!d.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), true))) {
                                throw SocketException("Peer channel closed")
                            }
                            true
                        } else {
                            false
                        }
                    }
                ) break
                // Checked between retries so that a close during backpressure fails fast instead
                // of waiting 30 s.
                if (isClosed) throw SocketException("Peer channel closed")
                if (System.nanoTime() >= deadline) throw SocketTimeoutException("Peer write timed out")
                Thread.sleep(5)
            }
        }

        /**
         * Teardown runs on the native thread so that it never races other pc calls.
         */
        override fun closeTransport() {
            debug("close", SyncConnectionDebug.fields())
            // Wakes any awaitOpen caller immediately, before the native work begins.
            opened.countDown()
            native.execute {
                try {
                    channel?.let { current ->
                        runCatching {
                            // Gives data that is still buffered up to 2 s to drain before the
                            // connection closes.
                            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2)
                            while (
                                current.state() == DataChannel.State.OPEN &&
                                current.bufferedAmount() > 0 &&
                                System.nanoTime() < deadline
                            ) {
                                Thread.sleep(5)
                            }
                        }
                    }
                    // With the channel cleared, any queued sendBytes fails with SocketException.
                    channel = null
                    runCatching { pc.close() }
                    // Disposal is queued as a second task, so tasks already waiting run first;
                    // those see isClosed and skip their work.
                    native.execute {
                        try {
                            ownedChannels.forEach(::releaseChannel)
                            runCatching { pc.dispose() }
                        } finally {
                            // onClose runs even if disposal throws, because it sits in finally.
                            native.shutdown()
                            onClose?.invoke()
                        }
                    }
                } catch (t: Throwable) {
                    // If the first stage throws, the executor is still shut down and onClose still
                    // runs, so the signal row is deleted.
                    SyncDiagnostics.event("p2p.cleanup_failed", error = t)
                    native.shutdown()
                    runCatching { onClose?.invoke() }
                }
            }
        }
    }
}
