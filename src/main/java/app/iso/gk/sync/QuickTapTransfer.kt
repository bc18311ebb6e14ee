/*
 * Sends one file from one phone to another after an NFC handoff. publisher() builds a JSON offer
 * with a random key and starts listening on a free port; the receiving phone calls receive(),
 * which connects to a Wi-Fi or Tailscale endpoint from the offer or falls back to a
 * relay-signalled peer link, then pulls the file chunk by chunk. Both sides claim the single
 * current Job through begin(); the Job holds a cancel flag and every Closeable to shut. end()
 * reports the outcome and clears the Job on the main thread. Over SyncWire the messages come in a
 * fixed order: the receiver's hello with an optional pairing proof, the sender's reply, the accept
 * flag, optional "preparing" heartbeats, the file descriptor, read requests at exact offsets, and
 * a final verified message.
 */
package app.iso.gk.sync

import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.OpenableColumns
import androidx.core.content.ContextCompat
import app.iso.gk.utils.BackgroundWorkPriority
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.ObvoToStorage
import kotlin.io.deleteRecursively
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Two-phone NFC Quick Share. The phone whose file this is remains the source. */
internal object QuickTapTransfer {
    /**
     * Four threads are shared by the accept loop, per-connection serving, relay signalling and the
     * receiver; the accept loop keeps one thread for as long as its Publisher is open.
     */
    private val io = Executors.newFixedThreadPool(4)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Written only by tasks run on the main thread in begin() and end(), and read from pool
     * threads, so it is volatile.
     */
    @Volatile private var current: Job? = null

    val active get() = current != null
    /**
     * Returns a name only while the running job's peer matches, for example "nfc:" plus the offer
     * id; otherwise it returns null.
     */
    fun remoteName(peer: String) = current?.takeIf { it.peer == peer }?.remote

    /**
     * remote is mutable because the sending side learns the receiver's name only from its hello
     * message, after the job has started.
     */
    private class Job(val c: Application, val id: String, @Volatile var remote: String, val incoming: Boolean) {
        val peer = "nfc:$id"; val canceled = AtomicBoolean(false)
        /**
         * Closing these resources is how cancellation reaches a thread blocked in a socket read:
         * the read fails and the worker ends the job. The copy-on-write list lets workers add
         * items while a cancel iterates it.
         */
        val resources = CopyOnWriteArrayList<Closeable>(); var ownsService = false
        /**
         * Called before each blocking step and each chunk, so a cancelled share stops at the next
         * step rather than mid-chunk.
         */
        fun guard() {
            if (canceled.get()) throw IllegalStateException("NFC share stopped; original files are retained")
            BackupReadOnly.requireWritable(); BackgroundWorkPriority.checkpoint(0)
        }
        /**
         * Every call updates SyncActivity. Calls with a name also register and advance the file in
         * QuickShareTransfers, where done == 1 marks it finished; the send and receive loops pass
         * 0.
         */
        fun state(
            detail: String,
            done: Int = 0,
            total: Int = 0,
            bytes: Long = 0,
            size: Long = 0,
            name: String = "",
            path: String = "",
            direction: String = ""
        ) {
            // The "Connecting" and "Preparing" calls pass no name, so they update only the
            // activity and add no entry to the transfer list.
            if (name.isNotBlank()) {
                QuickShareTransfers.begin(c, id, incoming, remote, listOf(name to size), "Tap to Share")
                QuickShareTransfers.progress(c, id, name, size, bytes, done == 1)
            }
            SyncActivity.update(
                SyncActivity.State(
                    active = true,
                    incoming = incoming,
                    detail = detail,
                    completed = done,
                    total = total,
                    folderId = id,
                    bytes = bytes,
                    totalBytes = size,
                    peerId = peer,
                    quickShare = true,
                    destinationPath = path,
                    filePath = name,
                    transferDirection = direction
                ),
                true
            )
        }
    }

    /**
     * Runs the claim on the main thread, where end() also clears current, so two taps cannot both
     * pass the check. The caller blocks until the claim finishes or fails.
     */
    private fun begin(c: Context, id: String, remote: String, incoming: Boolean): Job {
        // These carry the main-thread task's result or error back to the calling thread.
        val ready = CountDownLatch(1); var value: Job? = null; var failure: Throwable? = null
        val task = Runnable {
            try {
                // Allows only one share at a time, and none while a DeviceSync transfer is
                // running.
                if (current != null || DeviceSync.isTransferring) throw IllegalStateException("Another file transfer is running. Tap again when it finishes.")
                val application = c.applicationContext as Application
                val job = Job(application, id, remote, incoming)
                // The callback handed to DeviceSync cancels this job and closes its resources
                // whenever DeviceSync invokes it.
                DeviceSync.claimQuickTap(id) {
                    job.canceled.set(true)
                    job.resources.forEach { item -> runCatching { item.close() } }
                }
                // ownsService is true only if the service was not already running, so end() stops
                // only a service this share started.
                current = job; value = job; job.ownsService = !SyncService.running
                job.state("Connecting NFC Quick Share")
                ContextCompat.startForegroundService(c, Intent(c, SyncService::class.java).putExtra("quickTap", true))
            } catch (t: Throwable) { failure = t } finally { ready.countDown() }
        }
        // On the main thread the task runs inline. Posting it and then awaiting would block the
        // very thread that must run it, and the call would fail after 10 seconds.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else main.post(task)
        // Fails when the main thread does not run the task within 10 seconds.
        if (!ready.await(10, TimeUnit.SECONDS)) throw IllegalStateException("The app is busy. Tap again.")
        // Rethrows the task's error on the caller's thread, so callers see the busy message or
        // another error directly.
        failure?.let { throw it }
        return checkNotNull(value)
    }

    /**
     * The outcome goes to the transfer list first; closing the resources then unblocks any worker
     * still waiting on a socket.
     */
    private fun end(job: Job, error: Throwable? = null) {
        QuickShareTransfers.finish(
            job.c,
            job.id,
            if (error != null) "Failed" else "Completed"
        )
        // The flag is set before closing so that a thread woken by the close fails guard() instead
        // of continuing.
        job.canceled.set(true); job.resources.forEach { runCatching { it.close() } }
        if (error != null) {
            SyncDiagnostics.event("quick_tap.failed", error = error)
            SyncActivity.end("Quick Share failed · ${error.message ?: "Connection interrupted"}")
            DuplicateScanCompletion.success(error.message ?: "Tap again to retry.", "NFC Quick Share")
        }
        // The identity check means a late end() from an older job cannot clear a newer share,
        // release its claim or stop its service.
        main.post {
            if (current === job) {
                current = null
                DeviceSync.releaseQuickTap()
                if (job.ownsService) job.c.stopService(Intent(job.c, SyncService::class.java))
            }
        }
    }

    /**
     * Only cancels and closes; the worker that then fails calls end(), which clears current.
     */
    fun stop() {
        val job = current ?: return
        job.canceled.set(true); job.resources.forEach { runCatching { it.close() } }
    }

    /**
     * The sending side. Connections are accepted at once but served only after selected() has
     * created the Job, and only one receiver may take the file.
     */
    class Publisher(private val c: Application, val uri: Uri, val offer: JSONObject) : Closeable {
        /**
         * Port 0 lets the system pick a free port. The one-second accept timeout lets the loop
         * check closed about once a second.
         */
        private val server = ServerSocket(0).apply { soTimeout = 1_000 }
        /**
         * selected records the first selected() call; connected records the first receiver that
         * accepted the file.
         */
        private val closed = AtomicBoolean(false); private val selected = AtomicBoolean(false); private val connected = AtomicBoolean(false)
        @Volatile private var job: Job? = null
        /**
         * A getter, so the encoded offer includes the port that init adds.
         */
        val code get() = QuickTapProtocol.encode(offer)
        val wasSelected get() = selected.get()
        init {
            offer.put("port", server.localPort)
            io.execute {
                // A SocketTimeoutException only re-checks closed. Any other IOException, including
                // the one server.close() causes, ends the loop.
                while (!closed.get()) try {
                    val socket = server.accept(); socket.soTimeout = 10_000
                    // Sockets that arrive before selection, or after a receiver has taken the
                    // file, are closed unread.
                    if (!selected.get() || connected.get()) { socket.close(); continue }
                    // Each connection is served on its own pool thread, so a slow or bogus client
                    // does not stall accept. Failures close the socket and are logged.
                    io.execute { runCatching { serve(socket) }.onFailure { runCatching { socket.close() }
                        SyncDiagnostics.event("quick_tap.connection_rejected", error = it) } }
                } catch (ignored: SocketTimeoutException) {} catch (ignored: IOException) { break }
            }
        }

        /**
         * The compareAndSet ensures only the first call starts a job. The Publisher is added to
         * the job's resources, so a cancel also closes the server socket.
         */
        fun selected() {
            if (!selected.compareAndSet(false, true)) return
            runCatching {
                val active = begin(c, offer.getString("id"), "Nearby device", false).also { job = it }
                active.resources += this
                // The relay path runs alongside the local listener. Whichever connection reaches
                // the accept step first claims connected.
                if (offer.optBoolean("relay")) io.execute {
                    var signal: Socket? = null
                    try {
                        signal = SyncPairRelay.quickTapListen(c, offer)
                        active.resources += signal
                        // The "signal" and "file" labels select separate keys from the same offer
                        // for the signalling wire and the file wire.
                        SyncWire(signal, QuickTapProtocol.key(offer, "signal"), true, 120_000).use { wire ->
                            active.guard()
                            if (!DeviceSync.accessAllowed) throw IllegalStateException("Internet Quick Share requires Pro")
                            val peer = SyncP2P.NfcPeer(c); active.resources += peer
                            // The sender produces the SDP offer and applies the receiver's answer,
                            // the mirror of receive().
                            wire.send(JSONObject().put("sdp", peer.offer()).toString().toByteArray())
                            peer.accept(JSONObject(String(wire.receive())).getString("sdp"))
                            serve(peer.connected())
                        }
                    } catch (error: Throwable) {
                        // A relay failure is only logged; the local listener and the expiry timer
                        // still decide the job's fate.
                        SyncDiagnostics.event("quick_tap.signal_unavailable", error = error)
                    } finally {
                        runCatching { signal?.close() }
                        // The relay entry is removed whether or not signalling succeeded.
                        runCatching { SyncPairRelay.quickTapRemove(c, offer) }
                    }
                }
                // After 120 seconds, matching the offer's "expires", an unaccepted offer whose job
                // is still current ends with an expiry error.
                main.postDelayed({
                    if (!connected.get()) job?.takeIf { current === it }?.let { pending -> end(pending, IllegalStateException("The NFC handoff expired. Tap again.")) }
                }, 120_000)
            }.onFailure {
                // If begin() or the relay setup throws, the server socket closes and the message
                // is shown.
                close()
                DuplicateScanCompletion.success(it.message ?: "Tap again", "NFC Quick Share")
            }
        }

        private fun serve(socket: Socket) {
            socket.tcpNoDelay = true
            // With no job yet, the connection is dropped.
            val active = job ?: return socket.close()
            active.resources += socket
            // authenticated turns true once the SyncWire is built with the file key; owns turns
            // true once this connection claims connected.
            var authenticated = false; var owns = false; var staging: File? = null
            var openFolder: SyncFolder? = null
            try {
                runCatching {
                    SyncWire(socket, QuickTapProtocol.key(offer, "file"), true, 15_000).use { wire ->
                        authenticated = true
                        active.guard(); val hello = JSONObject(String(wire.receive()))
                        // The hello must name this offer and carry a device id that parses as a
                        // UUID.
                        require(hello.getString("offer") == offer.getString("id"))
                        val peer = hello.getString("deviceId"); require(runCatching { UUID.fromString(peer) }.isSuccess)
                        val stored = QuickTapProtocol.pairedKey(DeviceSync.config(c), peer)
                        // The receiver counts as trusted only if a pairing key is stored for its
                        // device id and its proof equals the expected "receiver" proof.
                        val trusted = stored != null && QuickTapProtocol.matches(hello.optString("proof"), QuickTapProtocol.proof(offer, peer, stored, "receiver"))
                        // A blank proof continues untrusted, and the receiver then asks its user.
                        // A non-blank proof that does not match stops the share.
                        check(hello.optString("proof").isBlank() || trusted) { "The saved pairing changed. Pair again before automatic sharing." }
                        // trusted implies stored is non-null, which the !! relies on.
                        val replyProof = if (trusted) QuickTapProtocol.proof(offer, peer, stored!!, "sender") else ""
                        wire.send(JSONObject().put("paired", trusted).put("proof", replyProof)
                            .put("name", offer.getString("name")).toString().toByteArray())
                        // Allows 120 seconds for the receiver's decision, which its own prompt
                        // limits to 90.
                        socket.soTimeout = 120_000
                        val reply = JSONObject(String(wire.receive())); check(reply.optBoolean("accept")) { "The receiver declined this file" }
                        // Only the first connection to reach this point may send; later ones fail
                        // here.
                        if (!connected.compareAndSet(false, true)) throw IllegalStateException("This NFC offer was already used")
                        // The timeout drops back to 30 seconds for the data phase.
                        owns = true; socket.soTimeout = 30_000
                        val remote = SyncFolderReplyState.safeName(hello.optString("name"), "Nearby device")
                        active.remote = remote; active.state("Preparing ${offer.getString("name")}")
                        // Heartbeats go out at most once per 500 ms. lastHeartbeat starts at 0, so
                        // the first prepare() call always sends one.
                        var preparing = true; var lastHeartbeat = 0L
                        fun prepare() {
                            active.guard(); val now = SystemClock.elapsedRealtime()
                            if (now - lastHeartbeat > 500) {
                                lastHeartbeat = now; wire.send(JSONObject().put("preparing", true).toString().toByteArray())
                                active.state("Preparing ${offer.getString("name")}")
                            }
                        }
                        // A file URI yields its path directly. A content URI is asked for a _data
                        // column, and any error or missing row gives null.
                        val path = if (uri.scheme == "file") uri.path else runCatching {
                            c.contentResolver.query(uri, arrayOf("_data"), null, null, null)
                                ?.use { result -> if (result.moveToFirst()) result.getString(0) else null }
                        }.getOrNull()
                        // A content URI's reported path into this app's private storage is not read
                        // in place; the file is staged through the resolver instead.
                        val privateDir = File(c.applicationInfo.dataDir).canonicalPath
                        // The "$privateDir/" prefix keeps a sibling directory out. With privateDir
                        // /data/data/app, the path /data/data/appx/f does not count as private.
                        val inPrivate = uri.scheme != "file" && path?.let { File(it).canonicalPath.let { p -> p == privateDir || p.startsWith("$privateDir/") } } == true
                        // The file is read in place only if it is a readable regular file whose
                        // name already equals its safe form. Otherwise it is staged through
                        // QuickSend, and single() requires the stage to hold exactly one file.
                        val source = path?.takeUnless { inPrivate }?.let(::File)?.takeIf { it.isFile && it.canRead() && it.name == QuickSend.safeName(it.name) }
                            ?: QuickSend.stage(c, QuickSend.Payload(listOf(uri), null, true), ::prepare).also { staging = it }
                                .listFiles().orEmpty().single { it.isFile }
                        // While hashing, the folder callback sends heartbeats; after preparing
                        // turns false it only checks for cancellation.
                        openFolder = SyncFolder(
                            c,
                            checkNotNull(source.parentFile).path,
                            { if (preparing) prepare() else active.guard() }
                        )
                        // The hash is computed before the descriptor is sent; the receiver
                        // requires 64 lowercase hex characters.
                        val entry = SyncPlan.Entry(source.name, source.length(), openFolder.hash(source))
                        preparing = false
                        wire.send(JSONObject().put("file", JSONObject()
                            .put("name", entry.path).put("size", entry.size).put("hash", entry.hash)).toString().toByteArray())
                        QuickShareTransfers.begin(c, active.id, false, remote, listOf(entry.path to entry.size), "Tap to Share")
                        QuickShareTransfers.thumbnail(c, active.id, entry.path, source)
                        var offset = 0L
                        // Reads must be strictly sequential: each request has to be "read" at
                        // exactly the current offset. An empty chunk before the end fails, and a
                        // zero-size file skips the loop.
                        while (offset < entry.size) {
                            active.guard(); val request = JSONObject(String(wire.receive()))
                            require(request.getString("op") == "read" && request.getLong("offset") == offset)
                            val bytes = openFolder.read(entry.path, offset, BackgroundWorkPriority.chunkBytes()); check(bytes.isNotEmpty())
                            wire.send(JSONObject().put("bytes", SyncStore.encode(bytes)).toString().toByteArray())
                            offset += bytes.size; active.state("Sending ${entry.path}", 0, 1, offset, entry.size, entry.path, direction = "send")
                        }
                        // Completion is reported only after the receiver confirms that it verified
                        // the file.
                        val verified = JSONObject(String(wire.receive())); check(verified.optBoolean("verified")) { "The receiver could not verify the file" }
                        QuickShareTransfers.begin(c, active.id, false, remote, listOf(entry.path to entry.size), "Tap to Share")
                        QuickShareTransfers.finish(c, active.id, "Completed")
                        SyncActivity.complete("Quick Share complete · 1 file verified")
                        QuickSend.sent(c, active.peer, remote, 1)
                    }
                    end(active)
                }.onFailure { error ->
                    if (authenticated && (owns || !connected.get())) end(active, error)
                    // The job ends only if this connection was authenticated and either owns the
                    // transfer or none has connected yet, so a rejected extra connection leaves a
                    // running share alone. Rethrowing lets the serving task close the socket and
                    // log the error.
                    throw error
                }
            } finally {
                // Runs on success and failure alike, removing any staged copy.
                openFolder?.close()
                staging?.deleteRecursively()
            }
        }

        /**
         * close() is idempotent because the Publisher is closed from several places, including a
         * job cancel.
         */
        override fun close() { if (closed.compareAndSet(false, true)) runCatching { server.close() } }
    }

    fun publisher(c: Context, uri: Uri): Publisher {
        // Only content and file URIs are accepted.
        require(uri.scheme in setOf(ContentResolver.SCHEME_CONTENT, ContentResolver.SCHEME_FILE)) {
            "Open a local file to share it by NFC"
        }
        // The display name comes from the resolver, then from the last path segment, then from the
        // fixed fallback.
        val name = runCatching {
            c.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { result -> if (result.moveToFirst()) result.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: "Shared file"
        val endpoints = JSONObject()
        // Only modes with a current address are listed; the receiver tries WIFI before TAILSCALE.
        listOf(SyncTransport.Mode.WIFI, SyncTransport.Mode.TAILSCALE).forEach { mode ->
            SyncTransport.address(c, mode)?.let { endpoints.put(mode.name, it) }
        }
        // The fresh 32-byte key travels encoded in the offer, and both sides derive their wire
        // keys from it through QuickTapProtocol.key.
        val key = ByteArray(32).also(SecureRandom()::nextBytes)
        // A relay is advertised only when access is allowed and push is authorized.
        return Publisher(c.applicationContext as Application, uri, JSONObject().put("v", 1).put("id", UUID.randomUUID().toString())
            .put("sender", SyncPush.deviceId(c)).put("device", DeviceSync.deviceName(c))
            .put("name", QuickSend.safeName(name)).put("key", SyncStore.encode(key))
            .put("expires", System.currentTimeMillis() + 120_000).put("endpoints", endpoints)
            .put("relay", DeviceSync.accessAllowed && SyncPush.authorized(c)))
    }

    /**
     * Claims the job on the calling thread, blocking for up to 10 seconds, then runs the transfer
     * on the pool. approve runs on the main thread and receives the device name, the file name and
     * a decision callback.
     */
    fun receive(c: Context, offer: JSONObject, approve: (String, String, (Boolean) -> Unit) -> Unit) {
        val active = begin(c, offer.getString("id"), offer.getString("device"), true)
        io.execute {
            var staged: File? = null; var folder: SyncFolder? = null
            try {
                runCatching {
                    active.guard(); var control: Socket? = null
                    val endpoints = offer.getJSONObject("endpoints")
                    // Each listed endpoint gets a 1.5-second connect; the first success wins and a
                    // failed socket is closed.
                    for (mode in listOf(SyncTransport.Mode.WIFI.name, SyncTransport.Mode.TAILSCALE.name)) {
                        if (!endpoints.has(mode)) continue
                        try {
                            control = Socket().also { it.connect(InetSocketAddress(
                                SyncTransport.resolve(endpoints.getString(mode), SyncTransport.Mode.valueOf(mode)),
                                offer.getInt("port")), 1_500) }
                            break
                        } catch (ignored: Exception) {
                            runCatching { control?.close() }
                            control = null
                        }
                    }
                    // With no local route, this phone also needs relay permission; otherwise the
                    // share fails with the hint.
                    if (control == null) {
                        check(offer.optBoolean("relay") && DeviceSync.accessAllowed && SyncPush.authorized(c)) {
                            "Use the same Wi-Fi/hotspot, or activate Pro on both phones for Internet Quick Share."
                        }
                        var relay: Socket? = null
                        // Retries the relay for up to 20 seconds with 300 ms pauses, checking for
                        // cancellation each round.
                        val until = System.currentTimeMillis() + 20_000
                        while (relay == null && System.currentTimeMillis() < until) {
                            active.guard()
                            relay = try { SyncPairRelay.connect(c, offer) } catch (ignored: Exception) { Thread.sleep(300); null }
                        }
                        checkNotNull(relay) { "Could not reach the sending phone. Tap again." }.also { socket ->
                            active.resources += socket
                            SyncWire(socket, QuickTapProtocol.key(offer, "signal"), false, 120_000).use { wire ->
                                val peer = SyncP2P.NfcPeer(c); active.resources += peer
                                val offerSdp = JSONObject(String(wire.receive())).getString("sdp")
                                wire.send(JSONObject().put("sdp", peer.answer(offerSdp)).toString().toByteArray())
                                // The peer connection then carries the same file protocol as a
                                // direct socket.
                                control = peer.connected()
                            }
                        }
                    }
                    val controlSocket = checkNotNull(control)
                    active.resources += controlSocket; controlSocket.soTimeout = 30_000; controlSocket.tcpNoDelay = true
                    SyncWire(controlSocket, QuickTapProtocol.key(offer, "file"), false, 15_000).use { wire ->
                        val localId = SyncPush.deviceId(c)
                        // Holds the stored pairing key for the sending device, if there is one.
                        val trusted = QuickTapProtocol.pairedKey(DeviceSync.config(c), offer.getString("sender"))
                        wire.send(JSONObject().put("offer", offer.getString("id")).put("deviceId", localId)
                            .put("name", DeviceSync.deviceName(c)).put("proof", trusted?.let { QuickTapProtocol.proof(offer, localId, it, "receiver") } ?: "").toString().toByteArray())
                        val senderReply = JSONObject(String(wire.receive()))
                        // Verification needs a stored key, the sender's paired flag and a matching
                        // "sender" proof. Two paired phones skip the prompt; a key the sender does
                        // not confirm fails the check below.
                        val verified = trusted != null && senderReply.optBoolean("paired") &&
                            QuickTapProtocol.matches(senderReply.optString("proof"), QuickTapProtocol.proof(offer, localId, trusted, "sender"))
                        check(trusted == null || verified) { "The saved pairing could not be verified. Pair again." }
                        val accepted = AtomicBoolean(verified)
                        if (!verified) {
                            val decision = CountDownLatch(1)
                            // A cancel runs this Closeable, which counts the latch down with
                            // accepted false, so the wait ends at once.
                            active.resources += Closeable {
                                accepted.set(false)
                                decision.countDown()
                            }
                            main.post {
                                approve(offer.getString("device"), offer.getString("name")) { value ->
                                    accepted.set(value)
                                    decision.countDown()
                                }
                            }
                            // The 90-second wait fits inside the sender's 120-second reply
                            // timeout.
                            check(decision.await(90, TimeUnit.SECONDS)) { "The file offer expired" }
                        }
                        // A decline is still sent, so the sender fails with "declined" rather than
                        // a timeout.
                        wire.send(JSONObject().put("accept", accepted.get()).toString().toByteArray())
                        check(accepted.get()) { "File declined · nothing was received" }
                        active.guard(); var descriptor = JSONObject(String(wire.receive()))
                        // Heartbeats only update the status until the real descriptor arrives.
                        while (descriptor.optBoolean("preparing")) {
                            active.state("The sending phone is preparing ${offer.getString("name")}")
                            descriptor = JSONObject(String(wire.receive()))
                        }
                        val file = descriptor.getJSONObject("file")
                        val name = file.getString("name"); val size = file.getLong("size"); val hash = file.getString("hash")
                        // The name must already be safe, a valid path and contain no slash; the
                        // size must be non-negative; the hash must be 64 lowercase hex characters.
                        require(name == QuickSend.safeName(name) && SyncPlan.validPath(name) && '/' !in name && size >= 0 && hash.matches(Regex("[a-f0-9]{64}")))
                        // Staged under the offer id and deleted in finally after publishing.
                        val target = QuickSend.destination(c, offer.getString("id")).also { staged = it }
                        folder = SyncFolder(c, target.path, { active.guard() })
                        var offset = 0L
                        while (offset < size) {
                            active.guard(); wire.send(JSONObject().put("op", "read").put("offset", offset).toString().toByteArray())
                            val bytes = SyncStore.decode(JSONObject(String(wire.receive())).getString("bytes"))
                            // Each chunk must be non-empty, at most 524,288 bytes and must not run
                            // past the announced size.
                            require(bytes.isNotEmpty() && bytes.size <= 524_288 && offset + bytes.size <= size)
                            folder.append(name, hash, offset, bytes, size); offset += bytes.size
                            active.state("Receiving $name", 0, 1, offset, size, name, ObvoToStorage.shareFolder().path, "receive")
                        }
                        // A zero-byte file receives no chunks, so it is created before commit.
                        if (size == 0L) folder.touchEmpty(name, hash)
                        folder.commit(name, hash, size, null)
                        var published = name
                        // The published name can differ from the sent name, so the callback
                        // captures the final one.
                        val output = QuickSend.publishReceived(c, target) { published = it.single().name }
                        // verified is sent only after commit and publish succeed, and the sender
                        // waits for it.
                        wire.send(JSONObject().put("verified", true).toString().toByteArray())
                        QuickShareTransfers.begin(
                            c,
                            active.id,
                            true,
                            offer.getString("device"),
                            listOf(name to size),
                            "Tap to Share"
                        )
                        QuickShareTransfers.published(c, active.id, name, File(output, published))
                        QuickShareTransfers.finish(c, active.id, "Completed")
                        SyncActivity.complete("Quick Share complete · 1 file verified")
                        QuickSend.received(c, output, offer.getString("device"), 1, published)
                    }
                    end(active)
                }.onFailure { error -> end(active, error) }
            } finally {
                // Runs on success and failure alike, closing the folder and removing the staging
                // directory.
                folder?.close()
                staged?.deleteRecursively()
            }
        }
    }
}
