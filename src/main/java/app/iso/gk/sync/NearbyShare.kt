/*
 * Runs device-to-device file sharing over the local network or Bluetooth, with a receiving side
 * and a sending side. A receiver opens a time-limited session with a fresh key pair, advertises
 * it, and hands each incoming socket to a small bounded thread pool. The sender connects to a
 * discovered peer and writes a plain header with the session id, its request id and its public
 * key; both sides then derive one key and exchange SyncWire messages. The receiver confirms a
 * comparison code with the user, may move Bluetooth links onto a peer connection, validates the
 * manifest, asks about risky files, then requests each file by offset and acknowledges it.
 * activeJob holds a single Job reference, and idle() stops the foreground service once nothing is
 * discoverable, working or starting.
 */
package app.iso.gk.sync

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import app.iso.gk.utils.AppLock
import app.iso.gk.utils.BackgroundWorkPriority
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.ObvoToStorage
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.KeyPair
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object NearbyShare {
    /**
     * Holds one transfer: request id, remote name, direction and the socket currently carrying
     * data. It collects every Closeable that cancel() must close, so a stop from another thread
     * unblocks reads on the transfer thread.
     */
    internal class Job(
        val id: String,
        val remote: String,
        val incoming: Boolean,
        socket: Socket
    ) {
        /**
         * Shown while the sender waits for the receiver's answer, read through comparisonCode(),
         * and set back to null once the answer is accepted.
         */
        @Volatile var comparison: String? = null

        /**
         * Replaced when a Bluetooth connect or upgrade() supplies a new link, so later timeout
         * changes and guard() act on the live connection.
         */
        @Volatile
        var socket: Socket = socket
            set(value) {
                field = value
            }

        /**
         * Set before any close in cancel(), so guard() and finish() can tell a stop from a
         * failure.
         */
        val canceled = AtomicBoolean(false)
        /**
         * Starts with the constructor's socket; send() and upgrade() add later links, the peer and
         * the new wire. The copy-on-write list lets cancel() iterate while the transfer thread is
         * still adding.
         */
        val resources = CopyOnWriteArrayList<Closeable>().apply { add(socket) }

        fun cancel() {
            canceled.set(true)
            // runCatching keeps one failing close from skipping the remaining resources.
            resources.forEach { runCatching { it.close() } }
        }

        /**
         * Called between steps and before every chunk, and passed as a callback into SyncFolder
         * and staging so long file work checks it too. The two check calls throw
         * IllegalStateException when the job was canceled, its socket closed or device sync
         * switched off.
         */
        fun guard() {
            check(!canceled.get() && !socket.isClosed) { "Quick Share stopped" }
            check(DeviceSync.enabled(applicationContext)) { "Device sync is off" }
            BackupReadOnly.requireWritable()
            BackgroundWorkPriority.checkpoint(0)
        }

        /**
         * Publishes progress to SyncActivity with the request id as folderId. The destination path
         * is filled only for incoming jobs, and the direction string follows incoming.
         */
        fun state(detail: String, done: Int, total: Int, bytes: Long, size: Long, path: String = "") {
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
                    quickShare = true,
                    destinationPath = if (incoming) ObvoToStorage.shareFolder().path else "",
                    filePath = path,
                    transferDirection = if (incoming) "receive" else "send"
                )
            )
        }
    }

    /**
     * header() requires the first int of every connection to equal this value, and send() writes
     * it first.
     */
    private const val MAGIC = 0x4A474E31
    /**
     * 4 shl 30 = 4,294,967,296 bytes (4 GiB), the cap for each file and for the manifest total.
     */
    private const val MAX_BYTES = 4L shl 30
    private val main = Handler(Looper.getMainLooper())
    /**
     * Three threads and a queue of three allow at most three running and three waiting tasks. One
     * more execute throws RejectedExecutionException, which every caller handles by closing the
     * socket or failing the job.
     */
    private val io = ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, ArrayBlockingQueue(3))
    /**
     * Session timing uses SystemClock.elapsedRealtime, the monotonic time since boot.
     */
    private val session = NearbyShareSession(SystemClock::elapsedRealtime)
    /**
     * Posted with a new timestamp on every change so observers re-read peers, error,
     * discoverability and job state; postValue allows calls from any thread.
     */
    val changes = MutableLiveData(0L)
    private lateinit var applicationContext: Context
    private lateinit var lan: NearbyShareLan
    private lateinit var bluetooth: NearbyShareBluetooth
    /**
     * Replaced wholesale by each LAN discovery result.
     */
    private var lanPeers = emptyList<NearbyShareLan.Peer>()
    /**
     * Keyed by peer id, so a later Bluetooth sighting of the same id replaces the earlier one; the
     * init callbacks update it through main.post.
     */
    private val bluetoothPeers = linkedMapOf<String, NearbyShareLan.Peer>()
    private var server: ServerSocket? = null

    /**
     * Key pair of the current discovery session, or null while not discoverable. The Bluetooth
     * socket callback refuses connections while it is null.
     */
    @Volatile
    private var keys: KeyPair? = null
    /**
     * Accepted sockets not yet owned by a Job. stopDiscovery() closes them, which aborts any
     * header read or consent wait in progress, and receive() removes a socket once a job owns it.
     */
    private val pendingSockets = ConcurrentHashMap.newKeySet<Socket>()

    @Volatile
    private var peers = emptyList<NearbyShareLan.Peer>()

    @Volatile
    private var activeJob: Job? = null

    /**
     * True from enable() until startDiscovery() runs, so idle() does not stop the service in that
     * gap.
     */
    @Volatile
    private var starting = false

    @Volatile
    var error: String? = null
        private set
    fun getPeers() = peers

    /**
     * Only the first call has an effect and stores the application context. LAN callbacks write
     * state directly, while Bluetooth results and errors are posted to the main thread.
     */
    fun init(c: Context) {
        if (::applicationContext.isInitialized) return
        applicationContext = c.applicationContext
        lan = NearbyShareLan(applicationContext, { found ->
            lanPeers = found
            publishPeers()
        }, { message ->
            error = message
            changed()
        })
        bluetooth = NearbyShareBluetooth(
            applicationContext,
            { found -> main.post { bluetoothPeers[found.id] = found; publishPeers() } },
            { message -> main.post { error = message; changed() } },
            { socket ->
                val key = keys
                // Captures the key and session id at arrival, so a session restarted later cannot
                // pass this socket's checks in receive().
                val expected = session.id
                if (key == null || !session.active()) {
                    socket.close()
                } else {
                    // Bluetooth sockets get 15 s instead of the 5 s used for LAN, and receive() is
                    // told the link is Bluetooth so it upgrades the channel.
                    socket.soTimeout = 15_000
                    pendingSockets.add(socket)
                    try {
                        io.execute { receive(socket, expected, key, true) }
                    } catch (_: RejectedExecutionException) {
                        pendingSockets.remove(socket)
                        socket.close()
                    }
                }
            })
    }

    /**
     * Drops expired Bluetooth entries, merges LAN peers ahead of Bluetooth ones, and removes this
     * device's own session id and expired peers. distinctBy keeps the first entry per id, so LAN
     * wins. Example: LAN [A] and Bluetooth [A, B expired] give [A from LAN].
     */
    private fun publishPeers() {
        val now = System.currentTimeMillis()
        bluetoothPeers.entries.removeAll { it.value.until <= now }
        peers = (lanPeers + bluetoothPeers.values).filter {
            it.id != session.id && it.until > now
        }.distinctBy { it.id }
        changed()
    }

    private fun changed() = changes.postValue(SystemClock.elapsedRealtime())
    /**
     * Stored value is clamped into 1..1440 with 10 as the default; a stored 0 reads as 1, and 2000
     * reads as 1440.
     */
    fun minutes(c: Context) = c.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        .getInt("quickNearbyMinutes", 10).coerceIn(1, 1440)

    /**
     * Out-of-range values throw IllegalArgumentException. While discoverable, the session is
     * stopped and enable() is called again, so the new duration takes effect.
     */
    fun minutes(c: Context, value: Int) {
        require(value in 1..1440)
        c.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
            .putInt("quickNearbyMinutes", value).apply()
        if (discoverable()) {
            stopDiscovery()
            enable(c)
        }
        changed()
    }

    fun discoverable() = session.active()
    fun remaining() = session.remaining()
    fun working() = activeJob != null
    fun comparisonCode() = activeJob?.comparison
    /**
     * Returns the active job's remote name only when peer equals "nearby:" plus that job's id.
     */
    fun remoteName(peer: String) = activeJob?.takeIf { peer == "nearby:${it.id}" }?.remote
    fun watch(c: Context) {
        init(c)
        lan.watch()
        bluetooth.watch()
    }

    fun unwatch() {
        // No-op before init() has run.
        if (!::lan.isInitialized) return
        lan.stopWatching()
        bluetooth.stopWatching()
        // Clearing Bluetooth peers and republishing leaves only the LAN peers visible.
        bluetoothPeers.clear()
        publishPeers()
    }

    /**
     * Does not open the session itself; it starts the foreground service with the "discover"
     * action. Throws IllegalArgumentException when device sync is off.
     */
    fun enable(c: Context) {
        init(c)
        require(DeviceSync.enabled(c)) { "Turn on device sync first" }
        error = null
        // Set before the service starts so idle() cannot stop it meanwhile; reset if the start
        // throws, and the error is rethrown.
        starting = true
        try {
            ContextCompat.startForegroundService(
                c,
                Intent(c, NearbyShareService::class.java).setAction("discover")
            )
        } catch (error: RuntimeException) {
            starting = false
            throw error
        }
    }

    /**
     * Clears starting and returns early if a session is already active.
     */
    internal fun startDiscovery() {
        starting = false
        if (discoverable()) return
        try {
            // Order matters: the session id, key pair and listener must exist before either
            // advertisement names them.
            val id = session.start(minutes(applicationContext))
            val key = NearbyShareKeys.create().also { keys = it }
            // Port 0 takes any free port, which the LAN advertisement carries. The 1 s accept
            // timeout lets the listener loop re-check the session every second.
            val listener = ServerSocket(0).apply { soTimeout = 1000 }
            server = listener
            val expiresIn = session.remaining()
            // Advertised expiry is wall-clock time: now plus the session's remaining time.
            val until = System.currentTimeMillis() + expiresIn
            val name = DeviceSync.deviceName(applicationContext)
            lan.advertise(id, name, listener.localPort, key.public.encoded, until)
            // Built on demand, so it returns null once this session has ended or been replaced.
            // The name is cut to 40 characters and the public key is Base64 encoded.
            bluetooth.advertise {
                if (session.id != id || !session.active()) null else JSONObject()
                    .put("v", 1).put("id", id)
                    .put("name", DeviceSync.deviceName(applicationContext).take(40))
                    .put(
                        "key",
                        Base64.getEncoder().encodeToString(key.public.encoded)
                    ).put("ttl", session.remaining())
            }
            Thread({
                // Ends when the session stops or changes or the listener closes. An accept timeout
                // only loops again, and any other IOException, such as the one from
                // stopDiscovery() closing the server, breaks out.
                while (session.active() && session.id == id && !listener.isClosed) {
                    try {
                        // Accepted LAN sockets get a 5 s read timeout for the header and hello.
                        val socket = listener.accept().also { it.soTimeout = 5000 }
                        pendingSockets.add(socket)
                        try {
                            io.execute { receive(socket, id, key) }
                        } catch (_: RejectedExecutionException) {
                            pendingSockets.remove(socket)
                            socket.close()
                        }
                    } catch (_: SocketTimeoutException) {
                    } catch (_: IOException) {
                        break
                    }
                }
            }, "nearby-share-listener").apply { isDaemon = true }.start()
            // Re-checks every second and stops advertising once the session ends or access is lost
            fun expire() {
                // A chain left from an earlier session returns quietly here, so it cannot stop a
                // newer session.
                if (session.id != id) return
                if (!session.active() || !DeviceSync.enabled(applicationContext)) {
                    stopDiscovery()
                    return
                }
                if (!AppLock.canAccess(applicationContext)) {
                    stopDiscovery()
                    return
                }
                main.postDelayed({ expire() }, 1000)
            }
            // The first check runs on the calling thread; later ones run on the main looper.
            expire()
            changed()
        } catch (t: Exception) {
            // Any setup failure is recorded in error, and stopDiscovery() undoes whatever was
            // already set up.
            error = t.message ?: "Nearby discovery could not start"
            stopDiscovery()
        }
    }

    /**
     * Can run repeatedly. Closing the server makes accept() throw and ends the listener thread,
     * and clearing keys makes Bluetooth connections get refused.
     */
    fun stopDiscovery() {
        starting = false
        session.stop()
        keys = null
        runCatching { server?.close() }
        server = null
        // Closes a snapshot so sockets added meanwhile are not skipped mid-iteration.
        pendingSockets.toList().forEach { runCatching { it.close() } }
        pendingSockets.clear()
        // Advertising can only be stopped after init() has created both links.
        if (::lan.isInitialized) {
            lan.stopAdvertising()
            bluetooth.stopAdvertising()
        }
        changed()
        idle()
    }

    /**
     * Checks the conditions now and again on the main thread when the post runs, because a
     * transfer or a new session may begin in between.
     */
    private fun idle() {
        if (::applicationContext.isInitialized && !discoverable() && !working() && !starting) {
            main.post {
                if (!discoverable() && !working() && !starting) applicationContext.stopService(
                    Intent(
                        applicationContext,
                        NearbyShareService::class.java
                    )
                )
            }
        }
    }

    /**
     * Ends discovery and cancels any running job, which closes its sockets and fails its thread at
     * the next guard() or read.
     */
    internal fun serviceStopped() {
        stopDiscovery()
        activeJob?.cancel()
    }

    /**
     * Registers the job with DeviceSync.claimQuickTap, whose callback cancels it, and then makes
     * it the active job.
     */
    private fun begin(id: String, remote: String, incoming: Boolean, socket: Socket): Job {
        val value = Job(id, remote, incoming, socket)
        DeviceSync.claimQuickTap(id) {
            value.cancel()
        }
        activeJob = value
        value.state("Preparing Quick Share", 0, 0, 0, 0)
        return value
    }

    /**
     * Status is "Completed" without error, "Stopped" when the job was canceled and "Failed"
     * otherwise. Errors are also logged, shown and reported with the remote name.
     */
    private fun finish(job: Job, error: Throwable?) {
        QuickShareTransfers.finish(
            applicationContext,
            job.id,
            when {
                error == null -> "Completed"
                job.canceled.get() -> "Stopped"
                else -> "Failed"
            }
        )
        if (error != null) {
            SyncDiagnostics.event("nearby.transfer_failed", error = error)
            SyncActivity.end("Quick Share failed"+" · ${error.message ?: "Connection lost"}")
            DuplicateScanCompletion.success(
                error.message ?: "Connection lost",
                "Quick Share failed", job.remote
            )
        }
        job.cancel()
        // Only a job that is still active clears activeJob and releases the claim, so a late
        // finish for a replaced job leaves a newer one alone. This also keeps receive() from
        // finishing twice.
        if (activeJob === job) {
            activeJob = null
            DeviceSync.releaseQuickTap()
        }
        changed()
        idle()
    }

    /**
     * Layout is int magic, UTF session id, UTF request id, int key length, then the key bytes. Any
     * mismatch throws IllegalArgumentException.
     */
    private fun header(input: DataInputStream): Triple<String, String, ByteArray> {
        require(input.readInt() == MAGIC)
        val session = input.readUTF()
        val request = input.readUTF()
        val length = input.readInt()
        // Bounds the key length to 80..128 before allocating, so a bad length cannot request a
        // huge array.
        require(
            SyncPairIdentity.validId(session) && SyncPairIdentity.validId(request) &&
                    length in 80..128
        )
        val key = ByteArray(length)
        input.readFully(key)
        return Triple(session, request, key)
    }

    /**
     * Runs on the io pool. The state lives outside the try so the finally block can close consent
     * prompts, the folder and the staging directory whatever happens.
     */
    private fun receive(
        socket: Socket,
        expectedSession: String,
        pair: KeyPair,
        viaBluetooth: Boolean = false
    ) {
        var job: Job? = null
        var consent: NearbyShareConsent.Request? = null
        var destination: File? = null
        var root: SyncFolder? = null
        var risk: SyncRiskConsent.Request? = null
        try {
            socket.use {
                val (session, request, publicKey) = header(DataInputStream(socket.getInputStream()))
                // The header's session must match the one captured at accept time and the current
                // session, which must still be active.
                require(session == expectedSession && session == this.session.id && this.session.active())
                // The receiver derives with true and the sender with false over the same session
                // and request ids and each side's public key.
                val key = NearbyShareKeys.derive(pair, publicKey, session, request, true)
                SyncWire(
                    socket,
                    key,
                    true,
                    if (viaBluetooth) 15_000 else 5000
                ).use { signal ->
                    val hello = JSONObject(String(signal.receive()))
                    // The hello must be version 2 and repeat the header's request id.
                    require(
                        hello.getInt("v") == 2 && hello.getString("request") == request
                    )
                    val remoteName = hello.getString("name")
                    val count = hello.getInt("count")
                    // The count limit 1..501 matches the one send() enforces.
                    require(remoteName.isNotBlank() && remoteName.length <= 80 && count in 1..501)
                    // Throws "Not available" when another transfer is running or the session does
                    // not take this request.
                    check(!DeviceSync.isTransferring && this.session.request(session, request)) { "Not available" }
                    val name = NearbyShareKeys.claimedName(remoteName)
                    // Computed from the key, the connection, both ids, the sender's claimed name
                    // and the count; the sender computes it from the same inputs.
                    val comparison = NearbyShareKeys.comparisonCode(
                        key, signal.connectionRef, session, request, remoteName, count
                    )
                    val prompt = NearbyShareConsent.Request(
                        request,
                        name,
                        count,
                        comparison
                    ) {
                        // The prompt stays valid only while the session still waits on this
                        // request and device sync stays on.
                        this.session.waiting(request) && DeviceSync.enabled(applicationContext)
                    }
                    consent = prompt
                    NearbyShareConsent.request(prompt)
                    // Waits up to 121 s; a timeout throws, and with no job yet only a diagnostic
                    // event is recorded. The sender's 125 s read timeout covers this wait.
                    val accepted = prompt.answer.get(121, TimeUnit.SECONDS)
                    // A refusal sends accepted=false and returns; finally then closes the prompt
                    // and the socket.
                    if (!this.session.decide(request, accepted)) {
                        signal.send(JSONObject().put("accepted", false).toString().toByteArray())
                        return
                    }
                    job = begin(request, prompt.name, true, socket)
                    // The job now owns the socket, so stopDiscovery() no longer closes it;
                    // cancel() still does.
                    pendingSockets.remove(socket)
                    socket.soTimeout = 30_000
                    signal.enableKeepAlive()
                    signal.send(
                        JSONObject().put("accepted", true)
                            .put("comparison", prompt.comparison).toString()
                            .toByteArray()
                    )
                    val current = checkNotNull(job)
                    current.guard()
                    // Bluetooth links move onto the peer connection built in upgrade(); LAN keeps
                    // the signal wire.
                    val channel = if (viaBluetooth) upgrade(current, signal, key, true) else signal
                    // Zeroed once no further wire needs to be built from it.
                    key.fill(0)
                    val manifest = JSONObject(String(channel.receive())).getJSONArray("files")
                    // The manifest must list exactly the announced count, the number the user
                    // consented to.
                    require(manifest.length() == count)
                    val seen = mutableSetOf<String>()
                    var total = 0L
                    val entries = (0 until count).map { index ->
                        val item = manifest.getJSONObject(index)
                        val path = item.getString("name")
                        val size = item.getLong("size")
                        val hash = item.getString("hash")
                        // Paths must be valid, not internal and unique regardless of case
                        require(
                            SyncPlan.validPath(path) && path.length <= 1024 &&
                                    path.split('/').none { it.startsWith(".obvoto-") } &&
                                    seen.add(path.lowercase())
                        )
                        // total <= MAX_BYTES - size caps the sum without overflowing a Long.
                        // Example: with 3 GiB seen, a 1.5 GiB entry fails because 4 GiB - 1.5 GiB
                        // = 2.5 GiB < 3 GiB. Hashes must be 64 lowercase hex characters.
                        require(
                            size in 0..MAX_BYTES && total <= MAX_BYTES - size &&
                                    Regex("[a-f0-9]{64}").matches(hash)
                        )
                        total += size
                        SyncPlan.Entry(path, size, hash)
                    }
                    // No entry may lie inside another entry's path
                    require(entries.none { entry ->
                        entries.any { it !== entry && it.path.startsWith(entry.path + "/") }
                    })
                    val risky = entries.filter { SyncRiskPolicy.risky(it.path) }
                    var selected = entries
                    if (risky.isNotEmpty()) {
                        risk = SyncRiskConsent.create(
                            "nearby:$request",
                            prompt.name,
                            risky.map { SyncRiskBatch.File(it.path, it.hash, it.size) }
                        )
                        // Polls every 200 ms while the decision is pending, with guard() ending
                        // the wait on cancel or sync-off. Any status other than "accepted" drops
                        // only the risky entries.
                        while (true) {
                            val batch = checkNotNull(risk)
                            if (SyncRiskConsent.status(batch) == "pending") {
                                current.guard()
                                Thread.sleep(200)
                                continue
                            }
                            if (SyncRiskConsent.status(batch) != "accepted") {
                                selected = entries.filter { it !in risky }
                            }
                            break
                        }
                    }
                    // The reply lists the chosen paths in manifest order; the sender checks them
                    // against its own manifest.
                    channel.send(
                        JSONObject().put("files", JSONArray(selected.map { it.path })).toString()
                            .toByteArray()
                    )
                    // With nothing selected, the sender sees an empty list and fails with its
                    // "skipped all files" check.
                    if (selected.isEmpty()) {
                        SyncActivity.end("Quick Share declined · no files received")
                        return
                    }
                    // A per-request staging directory; finally deletes whatever remains in it,
                    // including after a failure.
                    destination = QuickSend.destination(applicationContext, request)
                    val target = checkNotNull(destination)
                    val folder = SyncFolder(applicationContext, target.path, current::guard).also { root = it }
                    QuickShareTransfers.begin(
                        applicationContext,
                        request,
                        true,
                        prompt.name,
                        selected.map { it.path to it.size },
                        "Nearby Quick Share"
                    )
                    // Recomputed over the selected entries so progress totals ignore skipped
                    // files.
                    total = selected.sumOf { it.size }
                    var received = 0L
                    selected.forEachIndexed { index, entry ->
                        var offset = 0L
                        // Each read names the file and the current offset; the sender must answer
                        // from exactly that offset.
                        while (offset < entry.size) {
                            current.guard()
                            channel.send(
                                JSONObject().put("op", "read").put("path", entry.path)
                                    .put("offset", offset).toString().toByteArray()
                            )
                            val chunk = SyncStore.decode(
                                JSONObject(String(channel.receive())).getString("bytes")
                            )
                            // Chunks must be non-empty, at most 524,288 bytes and not past the
                            // file's end. Example: size 1,000,000 at offset 524,288 allows at most
                            // 475,712 bytes.
                            require(chunk.isNotEmpty() && chunk.size <= 524288 && chunk.size <= entry.size - offset)
                            folder.append(entry.path, entry.hash, offset, chunk, entry.size)
                            offset += chunk.size
                            QuickShareTransfers.progress(applicationContext, request, entry.path, entry.size, offset)
                            current.state(
                                "Receiving ${entry.path}",
                                index,
                                selected.size,
                                received + offset,
                                total,
                                entry.path
                            )
                        }
                        // Zero-length files never enter the read loop, so they are created here
                        // before commit.
                        if (entry.size == 0L) folder.touchEmpty(entry.path, entry.hash)
                        folder.commit(entry.path, entry.hash, entry.size, null)
                        received += entry.size
                        // The sender waits for this "verified" acknowledgement before moving on to
                        // the next file.
                        channel.send(JSONObject().put("verified", entry.path).toString().toByteArray())
                    }
                    current.guard()
                    var published = ""
                    // The callback records where each received file ended up; for a single file
                    // that path becomes relative to the returned location.
                    val file = QuickSend.publishReceived(applicationContext, target, { old, moved ->
                        QuickShareTransfers.published(applicationContext, request, old, moved)
                        published = moved.path
                    })
                    // Sent only after publishing, and the sender requires it before reporting
                    // success.
                    channel.send(JSONObject().put("complete", true).toString().toByteArray())
                    SyncActivity.complete("Quick Share complete · ${selected.size} files verified")
                    var relative = ""
                    if (selected.size == 1) relative = File(published).relativeTo(file).path
                    QuickSend.received(applicationContext, file, prompt.name, selected.size, relative)
                }
            }
        } catch (t: Exception) {
            // Failures after begin() go through finish(); earlier ones only log the exception
            // class name.
            job?.let { finish(it, t) }
            if (job == null) {
                SyncDiagnostics.event("nearby.request_closed", mapOf("reason" to t.javaClass.simpleName))
            }
        } finally {
            consent?.let { NearbyShareConsent.close(it) }
            SyncRiskConsent.close(risk)
            root?.close()
            destination?.deleteRecursively()
            pendingSockets.remove(socket)
            runCatching { socket.close() }
            // Still active here only when no error was thrown, such as the success path or the
            // empty-selection return, which then ends as "Completed".
            job?.let { if (activeJob === it) finish(it, null) }
        }
    }

    /**
     * Moves a Bluetooth-started transfer onto a SyncP2P.NfcPeer connection, using the existing
     * encrypted wire to exchange offer and answer strings.
     */
    private fun upgrade(
        job: Job,
        signal: SyncWire,
        key: ByteArray,
        receiver: Boolean
    ): SyncWire {
        val type = applicationContext.getSystemService(ConnectivityManager::class.java)
        val capabilities = type.getNetworkCapabilities(type.activeNetwork)
        // Refuses on a cellular network unless DeviceSync.accessAllowed; missing capabilities
        // pass.
        check(capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || DeviceSync.accessAllowed) { "Cellular Quick Share requires Pro" }
        job.state("Connecting nearby Quick Share", 0, 0, 0, 0)
        // Registered with the job first so cancel() closes the peer even while connecting.
        val peer = SyncP2P.NfcPeer(applicationContext).also { job.resources.add(it) }
        if (receiver) {
            val offer = JSONObject(String(signal.receive())).getString("sdp")
            // Offer and answer strings are capped at 128,000 characters before use.
            require(offer.length <= 128_000)
            signal.send(JSONObject().put("sdp", peer.answer(offer)).toString().toByteArray())
        } else {
            signal.send(JSONObject().put("sdp", peer.offer()).toString().toByteArray())
            val answer = JSONObject(String(signal.receive())).getString("sdp")
            require(answer.length <= 128_000)
            peer.accept(answer)
        }
        // The connected link becomes the job's socket, so later timeout changes and guard() apply
        // to it.
        val data = peer.connected().also { job.resources.add(it); job.socket = it }
        // Uses the same key and role with a 30 s timeout and keep-alive, and joins the job's
        // resources.
        return SyncWire(data, key, receiver, 30_000).also {
            it.enableKeepAlive()
            job.resources.add(it)
        }
    }

    /**
     * Validates and starts the job on the caller's thread, then runs the exchange on the io pool.
     * done is posted to the main thread with null on success or an error message.
     */
    fun send(
        c: Context,
        peer: NearbyShareLan.Peer,
        payload: QuickSend.Payload,
        done: (String?) -> Unit
    ) {
        init(c)
        check(DeviceSync.enabled(c)) { "Device sync is off" }
        check(!DeviceSync.isTransferring) { "Wait for the current transfer to finish" }
        // Counts each URI plus one extra entry when text is present; the staged manifest must
        // match this count.
        val total = payload.uris.size + if (payload.text == null) 0 else 1
        require(total in 1..501)
        // For a Bluetooth peer, watching stops on both links and Bluetooth peers are dropped
        // before connecting.
        if (peer.bluetooth != null) unwatch()
        val id = UUID.randomUUID().toString()
        // An unconnected socket gives the job something cancel() can close before any connection
        // exists; Bluetooth replaces it.
        var socket = Socket()
        val job = begin(id, peer.name, false, socket)
        try {
            // If the service cannot start, the job is finished as failed and the error is
            // rethrown.
            ContextCompat.startForegroundService(
                c,
                Intent(c, NearbyShareService::class.java).setAction("transfer")
            )
        } catch (error: RuntimeException) {
            finish(job, error)
            throw error
        }
        try {
            io.execute {
                var staging: File? = null
                var root: SyncFolder? = null
                try {
                    job.guard()
                    // Peers carry an expiry; a stale entry fails before any connection is
                    // attempted.
                    check(peer.until > System.currentTimeMillis()) { "Discovery expired. Refresh nearby devices." }
                    if (peer.bluetooth != null) {
                        socket.close()
                        socket = bluetooth.connect(peer)
                        job.socket = socket
                        job.resources.add(socket)
                    } else socket.connect(InetSocketAddress(peer.host, peer.port), 5000)
                    socket.soTimeout = if (peer.bluetooth != null) 15_000 else 5000
                    socket.tcpNoDelay = true
                    // A fresh key pair for each send; the header written below is the layout
                    // header() reads.
                    val pair = NearbyShareKeys.create()
                    val key = NearbyShareKeys.derive(pair, peer.publicKey, peer.id, id, false)
                    DataOutputStream(socket.getOutputStream()).apply {
                        writeInt(MAGIC)
                        writeUTF(peer.id)
                        writeUTF(id)
                        writeInt(pair.public.encoded.size)
                        write(pair.public.encoded)
                        flush()
                    }
                    SyncWire(
                        socket,
                        key,
                        false,
                        if (peer.bluetooth != null) 15_000 else 5000
                    ).use { rawSignal ->
                        val name =
                            DeviceSync.deviceName(applicationContext).take(80)
                        // Uses the same inputs as the receiver: peer.id is the session and id is
                        // the request.
                        val comparison = NearbyShareKeys.comparisonCode(
                            key, rawSignal.connectionRef, peer.id, id, name, total
                        )
                        job.comparison = comparison
                        changed()
                        rawSignal.send(
                            JSONObject().put("v", 2).put("request", id).put("name", name)
                                .put("count", total).toString().toByteArray()
                        )
                        // Long enough to outlast the receiver's 121 s consent wait.
                        socket.soTimeout = 125_000
                        job.state("Compare code $comparison on both devices", 0, total, 0, 0)
                        val response = JSONObject(String(rawSignal.receive()))
                        // Requires the accepted flag and the echoed comparison code to match this
                        // side's code.
                        NearbyShareKeys.requireAcceptance(
                            response.optBoolean("accepted"),
                            response.optString("comparison"), comparison
                        )
                        job.comparison = null
                        changed()
                        job.guard()
                        socket.soTimeout = 30_000
                        rawSignal.enableKeepAlive()
                        val channel = if (peer.bluetooth != null) upgrade(
                            job,
                            rawSignal,
                            key,
                            false
                        ) else rawSignal
                        key.fill(0)
                        job.state("Preparing Quick Share", 0, total, 0, 0)
                        // Staging runs only after acceptance; job::guard lets cancel stop it.
                        staging = QuickSend.stage(applicationContext, payload, job::guard)
                        val prepared = checkNotNull(staging)
                        val store = SyncFolder(applicationContext, prepared.path, job::guard).also { root = it }
                        val manifest = store.manifest().values.toList()
                        require(manifest.size == total)
                        channel.send(
                            JSONObject().put(
                                "files",
                                JSONArray().apply {
                                    manifest.forEach {
                                        put(
                                            JSONObject().put("name", it.path)
                                                .put("size", it.size)
                                                .put("hash", it.hash)
                                        )
                                    }
                                }
                            ).toString().toByteArray()
                        )
                        // Long timeout while the receiver may still be waiting for the user's
                        // risky-file decision.
                        job.socket.soTimeout = 660_000
                        val reply = JSONObject(String(channel.receive())).getJSONArray("files")
                        val wanted = (0 until reply.length()).map { reply.getString(it) }
                        // Requested paths must be unique and all present in the manifest.
                        require(
                            wanted.distinct().size == wanted.size &&
                                    wanted.all { path -> manifest.any { it.path == path } }
                        )
                        // Keeps manifest order, which is the order the receiver requests files in.
                        val selected = manifest.filter { wanted.contains(it.path) }
                        check(selected.isNotEmpty()) { "The receiver skipped all files" }
                        job.socket.soTimeout = 30_000
                        QuickShareTransfers.begin(
                            applicationContext,
                            id,
                            false,
                            peer.name,
                            selected.map { it.path to it.size },
                            "Nearby Quick Share"
                        )
                        var sentBytes = 0L
                        val totalBytes = selected.sumOf { it.size }
                        selected.forEachIndexed { index, entry ->
                            QuickShareTransfers.thumbnail(
                                applicationContext,
                                id,
                                entry.path,
                                File(prepared, entry.path)
                            )
                            var offset = 0L
                            // Answer each read request of the receiver for this file in order
                            while (offset < entry.size) {
                                job.guard()
                                val ask = JSONObject(String(channel.receive()))
                                require(
                                    ask.getString("op") == "read" &&
                                            ask.getString("path") == entry.path &&
                                            ask.getLong("offset") == offset
                                )
                                // Chunk size comes from BackgroundWorkPriority.chunkBytes(); the
                                // receiver rejects chunks above 524,288 bytes or past the file's
                                // end.
                                val chunk = store.read(entry.path, offset, BackgroundWorkPriority.chunkBytes())
                                check(chunk.isNotEmpty())
                                channel.send(
                                    JSONObject().put("bytes", SyncStore.encode(chunk)).toString()
                                        .toByteArray()
                                )
                                offset += chunk.size
                                QuickShareTransfers.progress(applicationContext, id, entry.path, entry.size, offset)
                                job.state(
                                    "Sending ${entry.path}",
                                    index,
                                    selected.size,
                                    sentBytes + offset,
                                    totalBytes,
                                    entry.path
                                )
                            }
                            // Waits for the receiver to confirm the whole file before counting its
                            // bytes as sent.
                            require(JSONObject(String(channel.receive())).getString("verified") == entry.path)
                            sentBytes += entry.size
                            QuickShareTransfers.progress(
                                applicationContext,
                                id,
                                entry.path,
                                entry.size,
                                entry.size,
                                true
                            )
                        }
                        // The receiver sends this only after publishing its files.
                        check(JSONObject(String(channel.receive())).optBoolean("complete"))
                        SyncActivity.complete("Quick Share complete · ${selected.size} files verified")
                        QuickSend.sent(applicationContext, "nearby:$id", peer.name, selected.size)
                    }
                    // Finished before done is posted, so observers see the job cleared when the
                    // callback runs.
                    finish(job, null)
                    main.post { done(null) }
                } catch (t: Exception) {
                    finish(job, t)
                    main.post { done(t.message ?: "Quick Share failed") }
                } finally {
                    root?.close()
                    // The staged copy is always removed once the transfer ends or fails.
                    staging?.deleteRecursively()
                    runCatching { socket.close() }
                }
            }
        } catch (t: RejectedExecutionException) {
            // A full pool fails the job already begun and reports a busy error to the caller.
            finish(job, t)
            throw IllegalStateException("Nearby sharing is busy. Try again shortly.", t)
        }
    }
}
