/*
 * Coordinates paired-device folder sync and Quick Send for the process: a settings store, one
 * transfer slot, a listener thread for incoming sessions and one worker thread for outgoing work.
 * Incoming connections flow from serve to handle, which sorts them by the key that authenticated
 * the first frame, and on to serveSession, which answers one request per op. Outgoing folder sync
 * is preview, which stores a Prepared plan, then run, which consumes it and drives runBackground
 * and transferActions over connect and rpc. Every transfer claims the busy slot and frees it when
 * done, and stop sets stopped so guard fails at the next check.
 */
package app.iso.gk.sync

import android.app.Application
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import app.iso.gk.BuildConfig
import app.iso.gk.billing.ProAccess
import app.iso.gk.notes.ToolSyncData
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.ObvoToStorage
import app.iso.gk.utils.SettingsRestoreGate
import app.iso.gk.utils.TransferProgress
import app.obvoto.shared.screens.SyncFolderProgressSample
import app.obvoto.shared.screens.SyncProgressMark
import java.io.EOFException
import java.io.File
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.Lazy
import kotlin.collections.emptyMap
import kotlin.collections.plus
import kotlin.io.deleteRecursively
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

object DeviceSync {
    // The port depends on the Android user profile the app runs in.
    val PORT: Int
        get() = SyncProfilePorts.data(Process.myUid() / 100000, BuildConfig.DEBUG)

    /**
     * Set once by init from the given context's application context. Reading it before init
     * throws, which is why address checks isInitialized before using it.
     */
    private lateinit var app: Application
    /**
     * init treats an initialized store as the sign that setup has already run, so the store is
     * assigned last and later calls to init return at once.
     */
    internal lateinit var store: SyncStore
    /**
     * The plan left by runPreview and consumed once by runWithOutcome. selectPeer, configurePeer,
     * configure, stop, unpair, and matching folder edits clear it, so a run cannot use a plan
     * built against settings that have since changed.
     */
    private var prepared: Prepared? = null
    /**
     * A single-thread executor, so previews, runs, remote run requests and Quick Send bodies
     * queued here execute one after another and never overlap each other.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * UI status text. Background threads update it through tell with postValue, and whenReady sets
     * it directly because it is already on the main thread.
     */
    val status = MutableLiveData("Ready to set up")
    /**
     * The one transfer slot. claimTransfer and claimQuickTap set it with compareAndSet, so a
     * second claim fails while one is held. releaseTransfer, releaseQuickTap and the Quick Send
     * paths clear it.
     */
    private val busy = AtomicBoolean()
    /**
     * True while the listener thread from serve is alive. The compareAndSet in serve keeps this to
     * one listener at a time, and finishRun and the Quick Send cleanup read it before stopping the
     * service.
     */
    private val receiving = AtomicBoolean()
    /**
     * A separate thread for stale Quick Send cleanup and the first settings load, so these never
     * wait behind a transfer queued on worker.
     */
    private val warmWorker = Executors.newSingleThreadExecutor()
    /**
     * Marks a settings load started by whenReady as in flight. Later callers only queue their
     * callback and do not start a second load.
     */
    private val warming = AtomicBoolean()
    private val readyCallbacks = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Incremented by each claimTransfer while holding the SettingsRestoreGate lock.
     * activeTransferContext returns it with the path, so two readings with the same path but
     * different numbers belong to different claims.
     */
    private var transferGeneration = 0L
    /**
     * The local root of the claimed folder. It is null when the claim has no matching folder, as
     * for Quick Send's blank folder id, and it is always null for quick taps.
     */
    @Volatile
    private var activeLocalPath: String? = null
    /**
     * The claimed peer and folder ids. Quick taps store "nfc:" plus the tap id as the first
     * element and the tap id as the second.
     */
    @Volatile
    private var activeFolder: Pair<String, String>? = null
    /**
     * Set by stop and cleared at the start of start, preview, run, Quick Send and quick taps.
     * guard throws while it is set.
     */
    @Volatile
    private var stopped = false
    /**
     * Held so stop can close the listening socket from another thread. That wakes serve's accept,
     * and the loop then exits on the stopped flag.
     */
    @Volatile
    private var listener: SyncTransport.Listener? = null
    /**
     * The socket of the outgoing session that connect has open. stop closes it so a blocked send
     * or receive on the worker fails at once.
     */
    @Volatile
    private var connection: Socket? = null
    @Volatile
    private var quickTapStop: (() -> Unit)? = null

    /**
     * Reads the path, the busy flag and the generation under the same lock that claimTransfer and
     * releaseTransfer hold, so the three values come from one consistent moment. The result is
     * null when no transfer is running or when the claim has no local path.
     */
    fun activeTransferContext(): Pair<Long, String>? =
        synchronized(SettingsRestoreGate) {
            val path = activeLocalPath ?: return@synchronized null
            if (!busy.get()) return@synchronized null
            transferGeneration to path
        }

    /**
     * Returns the running folder's key only when one of the edited paths falls inside the active
     * local folder. For example, with folder f1 at /sdcard/Sync running for peer p, an edit under
     * /sdcard/Sync/a.txt yields Key(p, f1). A blank folder id, as a Quick Send claim has, yields
     * null.
     */
    internal fun activeEditTarget(paths: Collection<String>): SyncRunEligibility.Key? =
        synchronized(SettingsRestoreGate) {
            val path = activeLocalPath ?: return@synchronized null
            val (peerId, folderId) = activeFolder ?: return@synchronized null
            if (!busy.get() || folderId.isBlank()) return@synchronized null
            if (syncLocalEditTouchesFolder(path, paths)) {
                SyncRunEligibility.Key(peerId, folderId)
            } else {
                null
            }
        }

    /**
     * Unlike activeTransferContext this takes no lock, so the path and the busy flag are read at
     * two separate moments.
     */
    fun activeTransferPath(): String? {
        val path = activeLocalPath
        return path.takeIf { busy.get() }
    }

    fun folderRunning(peer: String, id: String) =
        busy.get() && activeFolder == (peer to id)

    /**
     * Synchronized and safe to call repeatedly: only the first call creates the diagnostics and
     * the store. Stale Quick Send cleanup runs on warmWorker, and a failure there is only recorded
     * as a diagnostics event.
     */
    @Synchronized
    fun init(c: Context) {
        if (::store.isInitialized) return
        app = c.applicationContext as Application
        SyncDiagnostics.init(app)
        store = SyncStore(app)
        warmWorker.execute {
            runCatching { QuickSend.cleanupStale(app) }.onFailure {
                SyncDiagnostics.event("quick_send.cleanup_failed", error = it)
            }
        }
    }

    /**
     * Uses the first available name: the one SyncDeviceNames returns, then the global
     * "device_name" setting when it can be read and is not blank, and finally Build.MODEL.
     */
    fun deviceName(c: Context): String = SyncDeviceNames.name(c)
        ?: runCatching {
            Settings.Global.getString(c.contentResolver, "device_name")
        }.getOrNull()?.takeIf { it.isNotBlank() }
        ?: Build.MODEL

    fun uiReady(c: Context): Boolean {
        init(c)
        return store.ready()
    }

    /**
     * Always calls done later on the main thread, even when the settings are already loaded.
     * Otherwise the callback waits in readyCallbacks, and only the caller that flips warming from
     * false to true starts the load on warmWorker.
     */
    fun whenReady(c: Context, done: () -> Unit) {
        init(c)
        if (store.ready()) {
            main.post { done() }
            return
        }
        readyCallbacks += done
        if (!warming.compareAndSet(false, true)) return
        warmWorker.execute {
            val failure = runCatching { store.readUi() }.exceptionOrNull()
            // On the main thread the waiting list is copied and cleared before any callback runs.
            // If the load failed, the queued callbacks are dropped and the status text tells the
            // user to open Diagnostics.
            main.post {
                warming.set(false)
                val waiting = ArrayList(readyCallbacks)
                readyCallbacks.clear()
                if (failure == null) {
                    waiting.forEach { it() }
                } else {
                    SyncDiagnostics.event("state.load_failed", error = failure)
                    status.value = "Sync settings could not be loaded. Open Diagnostics for details."
                }
            }
        }
    }

    /**
     * Calls store.readUi on the calling thread. whenReady moves that same read to warmWorker when
     * the settings are not yet loaded.
     */
    fun config(c: Context): JSONObject {
        init(c)
        return store.readUi()
    }

    fun settings(c: Context): JSONObject {
        init(c)
        return store.settings()
    }

    fun selectPeer(c: Context, id: String) {
        init(c)
        prepared = null
        store.update { SyncPeers.select(it, id) }
        SyncPairing.notifyChanged()
    }

    /**
     * Refuses while any transfer holds the slot, and clears the prepared plan so the next run must
     * preview against the new settings.
     */
    fun configurePeer(c: Context, id: String, change: (JSONObject) -> Unit) {
        init(c)
        if (busy.get()) error("Stop sync before changing settings")
        prepared = null
        store.updatePeer(id, change)
    }

    /**
     * Returns silently when BackupReadOnly refuses. The sync directory is created inside the
     * update lambda, so a failed mkdirs throws from within the update. The offer goes to the peer
     * only while device sync is enabled, though the saved draft and the diagnostics event happen
     * either way.
     */
    fun saveNewFolder(c: Context, peerId: String, draft: SyncFolders.Folder) {
        if (!BackupReadOnly.allow(c)) return
        init(c)
        store.updatePeer(peerId) { cfg ->
            SyncFolderDrafts.save(cfg, draft)
            val folder = File(draft.path)
            if (!folder.isDirectory && !folder.mkdirs()) error("Could not create the sync folder")
        }
        SyncDiagnostics.event(
            "folder.offer_saved",
            mapOf(
                "peer" to SyncDiagnostics.ref(peerId),
                "folder" to SyncDiagnostics.ref(draft.id),
                "duringTransfer" to busy.get(),
                "tool" to draft.tool,
            )
        )
        SyncPairing.notifyChanged()
        if (enabled(c)) SyncPairing.deliverFolderOffer(c, peerId, draft.id)
    }

    /**
     * Every other folder is snapshotted before change runs and compared afterwards by data-class
     * equality. Renaming folder f2 while editing f1 therefore fails the check. The prepared plan
     * is cleared only when it targets this same peer and folder.
     */
    fun configureFolder(
        c: Context,
        peerId: String,
        folderId: String,
        change: (JSONObject) -> Unit,
    ) {
        init(c)
        store.updatePeer(peerId) { cfg ->
            if (folderRunning(peerId, folderId)) {
                error("Turn off this folder's active sync before editing it")
            }
            val before = SyncFolders.list(cfg)
            val others = before.filter { it.id != folderId }
            change(cfg)
            val after = SyncFolders.list(cfg).associateBy { it.id }
            check(others.all { after[it.id] == it }) {
                "Only this folder can be changed"
            }
            if (prepared?.folderId == folderId && prepared?.peer?.optString("id") == peerId) {
                prepared = null
            }
        }
    }

    fun reorderDevices(c: Context, ids: List<String>) {
        init(c)
        store.update { SyncPeers.reorder(it, ids) }
        SyncPairing.notifyChanged()
    }

    /**
     * requireSameEntries rejects a list that adds or drops ids. The order and the revision are
     * written only when the order really differs, so resubmitting the current order leaves
     * folderOrderRevision where it was. A real change moves it, for example, from 3 to 4.
     */
    fun reorderFolders(c: Context, peerId: String, ids: List<String>) {
        init(c)
        store.updatePeer(peerId) { cfg ->
            val folders = SyncFolders.list(cfg)
            SyncSavedOrder.requireSameEntries(folders.map { it.id }, ids, "Folder")
            val byId = folders.associateBy { it.id }
            val wanted = folders.map { it.id } != ids
            if (wanted) {
                SyncFolders.reorder(cfg, ids.map { byId.getValue(it) })
                cfg.put("folderOrderRevision", cfg.optLong("folderOrderRevision") + 1L)
            }
        }
        SyncPairing.notifyChanged()
        SyncPairing.refresh(c, true)
    }

    /**
     * When no transfer is running, any mapping change is accepted and the prepared plan is
     * dropped. During a transfer, other folders may change, but a folder that is currently running
     * must come out of change exactly as it was; otherwise the check throws.
     */
    internal fun acceptFolderMapping(
        c: Context,
        id: String,
        change: (JSONObject) -> Unit,
    ) {
        if (!BackupReadOnly.allow(c)) return
        init(c)
        store.updatePeer(id) { cfg ->
            val before = SyncFolders.list(cfg)
            change(cfg)
            if (!busy.get()) {
                prepared = null
                return@updatePeer
            }
            val after = SyncFolders.list(cfg).associateBy { it.id }
            check(before.filter { folderRunning(id, it.id) }.all { after[it.id] == it }) {
                "Wait for the active sync before replacing an existing folder mapping"
            }
        }
    }

    fun configure(c: Context, change: (JSONObject) -> Unit) {
        init(c)
        if (busy.get()) error("Stop sync before changing settings")
        prepared = null
        store.update(change)
    }

    internal fun appContext(): Context = app




    /**
     * 30 × 60,000 ms = 1,800,000 ms, the idle window after which serve stops accepting connections
     * unless activity keeps it open.
     */
    private const val RECEIVE_IDLE_MS = 30 * 60_000L

    val accessAllowed: Boolean
        get() = ProAccess.active

    /**
     * The free tier reaches folder features only when the store's freeRunAllowed says so. Pro
     * access always qualifies.
     */
    val folderAccessAllowed: Boolean
        get() = accessAllowed || store.freeRunAllowed()

    val isRunning: Boolean get() = receiving.get() || busy.get()

    fun enabled(c: Context): Boolean { init(c); return store.enabled() }

    /**
     * SyncControlEdits.submit runs the block and reports a message, or null, through done. Turning
     * a peer off also cancels that peer's queued runs before the schedule is resynced.
     */
    fun setPeerEnabled(
        c: Context,
        peer: String,
        value: Boolean,
        done: (String?) -> Unit,
    ) {
        init(c)
        SyncControlEdits.submit(c, done) {
            store.updatePeer(peer) { SyncPeerControl.set(it, value) }
            if (!value) SyncRunQueue.cancelPeer(peer)
            SyncDiagnostics.event(
                "peer.sync_permission",
                mapOf("peer" to SyncDiagnostics.ref(peer), "enabled" to value),
            )
            SyncSchedule.sync(c)
        }
    }

    /**
     * Turning sync off stops the running transfers and the service right away, before the setting
     * is written. Only a successful write notifies pairing, and only then can a newly enabled
     * setting call SyncAutoRun.opened.
     */
    fun setEnabled(
        c: Context,
        value: Boolean,
        done: (String?) -> Unit = {},
    ) {
        if (!BackupReadOnly.allow(c)) return done(BackupReadOnly.blockedMessage)
        init(c)
        if (!value) {
            stop()
            c.stopService(Intent(c, SyncService::class.java))
        }
        SyncControlEdits.submit(c, {
            if (it == null) {
                SyncPairing.notifyChanged()
                if (value && store.enabled()) SyncAutoRun.opened(c)
            }
            done(it)
        }, false) {
            store.update { it.put("syncEnabled", value) }
            SyncSchedule.sync(c)
        }
    }

    /**
     * Only a folder that was received from the peer can be marked trusted. Otherwise the update
     * throws "Accept this folder first".
     */
    fun setFolderTrust(c: Context, peerId: String, folderId: String, value: Boolean) {
        if (!BackupReadOnly.allow(c)) return
        init(c)
        store.updatePeer(peerId) { cfg ->
            val folders = SyncFolders.list(cfg)
            if (!folders.any { it.id == folderId && it.received })
                error("Accept this folder first")
            SyncFolders.write(cfg, folders.map {
                if (it.id == folderId) it.copy(trustedCloud = value) else it
            })
        }
        SyncPairing.notifyChanged()
        SyncPairing.refresh(c)
    }

    /**
     * Disabling a folder that is running calls stop first, which ends every transfer and not just
     * this folder's. Enabling posts the auto-run request to the main thread after the schedule is
     * resynced.
     */
    fun setFolderEnabled(c: Context, peerId: String, folderId: String, value: Boolean) {
        if (!BackupReadOnly.allow(c)) return
        init(c)
        if (!value && folderRunning(peerId, folderId)) stop()
        store.updatePeer(peerId) { cfg ->
            SyncFolders.write(cfg, SyncFolders.list(cfg).map {
                if (it.id == folderId) it.copy(enabled = value) else it
            })
        }
        SyncPairing.notifyChanged()
        SyncSchedule.sync(c)
        if (value) main.post {
            SyncAutoRun.folderEnabled(c.applicationContext, peerId, folderId)
        }
    }

    /**
     * Unlike claimTransfer, this takes the slot without the SettingsRestoreGate lock and without
     * checking pairing. It leaves activeLocalPath null, so activeTransferContext reports nothing
     * while a tap transfer runs.
     */
    internal fun claimQuickTap(id: String, cancel: () -> Unit) {
        if (!busy.compareAndSet(false, true)) error("Another file transfer is running")
        activeLocalPath = null; quickTapStop = cancel
        activeFolder = "nfc:$id" to id; stopped = false
    }

    /**
     * busy is cleared last, so a new claim can succeed only after the tap's cancel hook and folder
     * are gone.
     */
    internal fun releaseQuickTap() { quickTapStop = null; activeFolder = null; busy.set(false) }

    // Throws when sync is switched off or has been stopped.
    fun guard() {
        // This calls enabled, which runs init again, and it uses app, so init must already have
        // run. The sync-off error is checked before the stopped error.
        if (!enabled(app)) error("Device sync is off")
        if (stopped) error("Sync stopped. Completed files are retained.")
    }

    /**
     * Returns at once when no duplicate scan is running. Otherwise it blocks the calling thread
     * inside runBlocking until SyncScanPriority.awaitSync returns, handing it checkActive to call,
     * by default guard. The finally block restores the activity state even when checkActive
     * throws.
     */
    private fun awaitDuplicateScan(checkActive: () -> Unit = { guard() }) {
        if (!SyncScanPriority.scanRunning) return
        val waiting = SyncActivity.markWaitingForDuplicateScan()
        try {
            runBlocking {
                SyncScanPriority.awaitSync(checkActive)
            }
        } finally {
            SyncActivity.restoreAfterDuplicateScan(waiting)
        }
    }

    /**
     * postValue works from any thread, and LiveData keeps only the last value posted before the
     * main thread runs.
     */
    private fun tell(text: String) = status.postValue(text)

    val isTransferring: Boolean get() = busy.get()

    // Local transport address, or null before init.
    fun address(): String? = if (::app.isInitialized) SyncTransport.address(app) else null

    fun invitation(c: Context, scannerCloud: Boolean = false): String {
        init(c); return SyncPairing.create(c, scannerCloud)
    }

    fun importInvitation(
        c: Context,
        text: String,
        bluetoothHost: String? = null,
        confirmOnConnect: Boolean = false,
    ) {
        init(c)
        SyncPairing.request(c, text, bluetoothHost, confirmOnConnect)
    }

    /**
     * Throws while Android restricts background work. When the scheduled job is running but the
     * service is not, the listener is started in place with serve. Otherwise SyncService is
     * started as a foreground service.
     */
    fun start(c: Context) {
        init(c)
        if (SyncService.backgroundRestricted) {
            error("Sync waiting for Android background access. Open obvoTo to resume.")
        }
        stopped = false; guard()
        if (SyncScheduleJobService.running && !SyncService.running) {
            serve()
            return
        }
        ContextCompat.startForegroundService(c, Intent(c, SyncService::class.java))
    }

    // Accepts paired-device connections on a background thread until stopped
    // or idle; the idle deadline is reset on each accepted connection.
    internal fun serve() {
        // A second call returns immediately while a listener thread already exists.
        if (!receiving.compareAndSet(false, true)) return
        Thread({
            var server: SyncTransport.Listener? = null
            val peers = SyncConnections()
            try {
                guard()
                // This configuration is read once and is used only for the peer count in the
                // diagnostics event.
                val cfg = store.readUi()
                val ip = address().orEmpty()
                server = SyncTransport.listenAll(app, PORT).also { listener = it }
                SyncLanDiscovery.start(app)
                SyncDiagnostics.event(
                    "listener.ready",
                    mapOf(
                        "transport" to SyncTransport.mode(app).name,
                        "peers" to SyncPeers.ids(cfg).size,
                    ),
                )
                tell("Ready for paired device · $ip")
                val startedAt = SystemClock.elapsedRealtime()
                val idle = SyncIdleDeadline(RECEIVE_IDLE_MS, startedAt)
                // The loop runs until stop or until the idle window lapses. The second argument
                // tells the deadline whether anything still counts as activity: this device's
                // transfer, a push connection, an open incoming connection or a visible app.
                while (!stopped && !idle.expired(
                        SystemClock.elapsedRealtime(),
                        busy.get() || SyncPush.connected || peers.activeCount > 0 ||
                            SyncConnectionDebug.appVisible,
                    )) {
                    guard()
                    // A timed-out accept is not an error; it only lets the loop recheck stopped
                    // and the idle deadline.
                    val socket = try {
                        server.accept()
                    } catch (_: SocketTimeoutException) {
                        continue
                    }
                    // Each accepted connection restarts the idle window, so a device that connects
                    // every few minutes keeps the listener alive.
                    idle.touch(SystemClock.elapsedRealtime())
                    // Each connection is served through SyncConnections. A failure in one
                    // connection is recorded and logged with its exception class, and the listener
                    // keeps accepting.
                    peers.accept(socket) { peer ->
                        try {
                            handle(peer)
                        } catch (t: Throwable) {
                            SyncDiagnostics.event("connection.failed", error = t)
                            Log.w("DeviceSync", "Peer connection ended: " + t.javaClass.simpleName)
                        }
                    }
                }
                SyncDiagnostics.event(
                    "listener.exit",
                    SyncConnectionDebug.fields() + mapOf(
                        "stopped" to stopped,
                        "connections" to peers.activeCount,
                    ),
                )
            } catch (t: Throwable) {
                SyncDiagnostics.event("listener.failed", error = t)
                tell(t.message ?: "Connection unavailable")
            } finally {
                // listener is cleared only if it is still this thread's server, since stop may
                // already have nulled it or a newer serve may have replaced it. The service is
                // stopped on the main thread only when no transfer or listener is active by then.
                peers.close()
                runCatching { server?.close() }
                if (listener === server) listener = null
                receiving.set(false)
                main.post {
                    if (!busy.get() && !receiving.get()) {
                        app.stopService(Intent(app, SyncService::class.java))
                    }
                }
            }
        }, "obvoto-sync-receiver").start()
    }




    /**
     * Serves one accepted connection. The key that authenticates the first frame tells a paired
     * session from an unpair notice (the pair's revoke key) or a join to the open invitation.
     */
    fun handle(socket: Socket) {
        // The configuration is read once per connection, so the key list below reflects the
        // pairings as they were when the frame arrived.
        val cfg = store.readUi()
        val peers = SyncPeers.views(cfg)
        val revocations = SyncUnpair.candidates(cfg)
        val invite = cfg.optJSONObject("pairInvite")
        // The order of this list matters: authenticatedIndex counts into it. With 2 peers, 1
        // unpair candidate and an open invite, index 0 or 1 is a session, 2 is the unpair notice
        // and 3 is a join.
        val secrets = peers.map { SyncStore.decode(it.getJSONObject("peer").getString("key")) } +
            revocations.map { it.auth } + listOfNotNull(invite?.let { SyncStore.decode(it.getString("key")) })
        SyncWire(socket, secrets, true).use { w ->
            val first = JSONObject(String(w.receive()))
            val index = w.authenticatedIndex
            when {
                index < peers.size -> serveSession(socket, w, peers[index], first)
                index < peers.size + revocations.size -> {
                    // The reply to an unpair notice is stored from inside the store.update lambda
                    // through this holder. If the update throws, the reply becomes an error object
                    // instead.
                    val ack = Ref.ObjectRef<JSONObject>()
                    val reply = runCatching { store.update { receiveUnpair(ack, revocations[index - peers.size], first, it) }; ack.element }
                        .getOrElse { JSONObject().put("error", it.message ?: "Unpair failed") }
                    w.send(reply.toString().toByteArray())
                    SyncPairing.notifyChanged()
                }
                else -> {
                    // A joining device may ask several times on one connection; it ends when it closes.
                    var message: JSONObject? = first
                    while (message != null) {
                        w.send(SyncPairing.respond(app, message, socket.inetAddress?.hostAddress.orEmpty()).toString().toByteArray())
                        // A failed receive, for example when the joining device closes, becomes
                        // null and ends the loop.
                        message = runCatching { JSONObject(String(w.receive())) }.getOrNull()
                    }
                }
            }
        }
    }

    // The receiving side of a paired session: the welcome, then one reply per request until the
    // sender finishes (folder run, Quick Send, remote viewing or a control ping).
    private fun serveSession(socket: Socket, w: SyncWire, record: JSONObject, first: JSONObject) {
        val peer = record.getJSONObject("peer")
        val id = peer.getString("id")
        val peerName = peer.optString("name", "Paired device")
        w.bindPeer(id)
        // requireIdentity checks the greeting against the stored peer id and device id. The
        // endpoints and capability fields learned after it come from this first frame.
        val hello = SyncTransferHello.read(first::optString, first::optBoolean)
        hello.requireIdentity(id, peer.optString("deviceId"))
        SyncFolderCloud.learn(id, peer.getString("key"), first.optInt("folderCloudVersion"), hello.deviceId)
        SyncTransport.learn(
            id, peer.getString("key"), first.optJSONObject("endpoints"), bluetooth = SyncTransport.remoteBluetooth(socket),
            platform = first.optString("platform").takeIf { first.has("platform") },
            secureFolder = if (first.has("secureFolder")) first.optBoolean("secureFolder") else null,
            workProfile = if (first.has("workProfile")) first.optBoolean("workProfile") else null,
            devApp = if (first.has("devApp")) first.optBoolean("devApp") else null,
        )
        // quickId is non-null only when the share names a Quick Send session. folder is found only
        // when the share is not blank and matches one of this peer's folder ids.
        val quickId = QuickSend.session(hello.share)
        val folder = SyncFolders.list(record).firstOrNull { hello.share.isNotBlank() && it.id == hello.share }
        // A non-blank share must name a Quick Send session, a folder or the current remote viewing
        // session, or the welcome rejects the destination. A blank share is allowed and serves
        // control pings and viewing.
        if (hello.share.isNotBlank() && quickId == null && folder == null && hello.share != RemoteFolderView.session) {
            w.send(JSONObject(SyncTransferWelcome.rejected(SyncTransferWelcome.Rejection.DESTINATION)).toString().toByteArray())
            return
        }
        // The welcome advertises this device's capabilities. The sender's connect copies
        // quickAlbums, toolSync, syncCategoryVersion, syncCategories, syncBanners and syncMarks
        // onto its peer object and saves folders as remoteFolders.
        w.send(JSONObject(SyncTransferWelcome.advertised(folder?.path.orEmpty(), 524_288)).put("ok", true)
            .put("deviceId", SyncPush.deviceId(app)).put("platform", "android").put("folderCloudVersion", 1)
            .put("devApp", BuildConfig.DEBUG).put("secureFolder", SyncProfileIdentity.secureFolder())
            .put("workProfile", SyncProfileIdentity.workProfile(app)).put("endpoints", SyncTransport.endpoints(app))
            .put("keepAlive", hello.keepAlive).put("quickAlbums", true).put("toolSync", 1).put("syncCategoryVersion", 2)
            .put("syncCategories", SyncCategories.flags(record)).put("syncBanners", true).put("syncMarks", 1)
            .put("folders", SyncFolders.exported(record)).toString().toByteArray())
        if (hello.keepAlive) w.enableKeepAlive()
        // quickId!! is evaluated only when the staging root is first read, which happens only on
        // Quick Send paths and in cleanup after isInitialized.
        val quickRoot = lazy { QuickSend.destination(app, quickId!!) }
        val sessionOptions = folder?.let { SyncOptionsJson.effective(record, it) } ?: SyncOptions()
        val sessionCategories = SyncCategories.selection(record)
        val remoteCategories = SyncCategories.readFlags(first.optJSONObject("syncCategories"))
        val categoryNotice = SyncCategoryNotice()
        val categoryValidation = SyncRevisionGate()
        // createFolder stores the SyncFolder it builds here, so the shutdown can flush and close
        // the storage only if a request actually opened it.
        val indexFolder = Ref.ObjectRef<SyncFolder?>()
        // Storage is opened on the first request that needs it. For a non-Quick Send session
        // without a matching folder, createFolder throws "Shared folder is unavailable", so pings
        // and viewing never open storage.
        val syncFolder = lazy {
            createFolder(quickId, folder, sessionOptions, quickRoot, id, categoryValidation,
                SyncCategories.transferSignature(record, folder?.tool.orEmpty(), quick = quickId != null),
                categoryNotice, sessionCategories, remoteCategories, false, indexFolder)
        }
        // Computed only for folder sessions. The begin branch and the file branch use it with !!,
        // so those requests on a session with no folder fail.
        val binding = folder?.let { SyncFolderRequests.receivingBinding(record, it, id) }
        val batch = SyncReceivingBatch()
        val progressState = SyncPeerProgress()
        val riskConsent = Ref.ObjectRef<SyncRiskConsent.Request>()
        val incomingFileName = Ref.ObjectRef<String?>()
        val incomingFileTrace = Ref.ObjectRef<SyncFileTrace?>()
        // claimed is set only after claimTransfer succeeds and finished only by the finish op. The
        // shutdown uses both to decide whether to release the slot and whether to report the run
        // as stopped or failed.
        var claimed = false
        var finished = false
        val allowed = { path: String -> fileAllowedForBatch(sessionOptions, sessionCategories, remoteCategories, folder, false, path) }
        // Returns the reply for one request. Most branches produce a map that is wrapped in a
        // JSONObject, while viewing, skipped observations and conflicts return their JSONObject
        // directly.
        fun respond(q: JSONObject): JSONObject { return JSONObject(when (val op = q.optString("op")) {
            "ping" -> q.optJSONArray(SyncFolderControl.runFoldersKey)?.let { rows ->
                SyncRunQueue.start(app, id, SyncFolderControl.runIds(List(rows.length()) { rows.get(it) }))
                // A ping that carries the run-folders key starts those runs through SyncRunQueue.
                // A ping without it becomes the control exchange of settings, names, cloud
                // handoffs and folder offers.
                mapOf("runAccepted" to true)
            } ?: SyncFolderControl.respond(
                rows = { q.optJSONArray(it) ?: JSONArray() },
                learnControl = { SyncTransport.receiveControlSettings(id, q); SyncDeviceNames.receive(app, id, q) },
                receiveHandoffs = { SyncFolderCloud.receive(app, id, it) },
                receiveOffers = { SyncFolderRequests.receive(app, it, peerId = id) },
                currentPeer = { store.readPeer(id) },
                destinations = { SyncFolders.exported(it) },
                outgoingHandoffs = { SyncFolderCloud.outgoing(it) },
                receiveAcceptance = { replies, destinations -> if (replies.length() > 0) SyncFolderRequests.replies(app, replies, destinations, id) },
                controlFields = { peerCfg -> JSONObject().also { SyncTransport.controlSettings(peerCfg, it); SyncDeviceNames.outgoing(peerCfg, it) }.let { j -> j.keys().asSequence().associateWith(j::get) } },
            )
            "viewRoots", "viewList", "viewRead", "viewThumbnail", "viewDownload" ->
                return AndroidFolderViewing.reply(store.readPeer(id), q).put("ok", true)
            "prepare" -> {
                // When the sender asks for none or for atomic publication, the storage must
                // support it. Otherwise the request only carries preparation counters, which
                // update this device's activity.
                val publication = SyncPublicationRequirement.read(q::optBoolean)
                if (publication != SyncPublicationRequirement.NONE) {
                    syncFolder.value.requirePublication(publication == SyncPublicationRequirement.ATOMIC)
                } else {
                    progressState.progress(folder, id, quickId, incomingFileName, incomingFileTrace, q.optString("detail"), sample = progressState.preparation(q.counters()))
                }
                emptyMap()
            }
            "begin" -> {
                // Claims this device's transfer slot, so an incoming run fails while any other
                // transfer runs here. Folder sessions then recheck live consent and settings, and
                // Quick Send registers its file list.
                claimTransfer(id, "A sync is already running on this device", folder?.id.orEmpty())
                claimed = true
                folder?.let { checkLiveReceiving(id, binding!!, sessionCategories, hello, it, first) }
                progressState.update(q.counters())
                q.optJSONArray("files")?.let { files ->
                    QuickShareTransfers.begin(app, quickId!!, true, peerName, List(files.length()) { files.getJSONObject(it).let { f -> f.getString("name") to f.getLong("size") } })
                }
                progressState.progress(folder, id, quickId, incomingFileName, incomingFileTrace, "Receiving from $peerName", direction = "RECEIVE")
                emptyMap()
            }
            "inventory" -> {
                // The directory is checked with SyncDirectoryBatches.valid before storage lists
                // it.
                val directory = q.getString("directory")
                require(SyncDirectoryBatches.valid(directory)) { "Invalid Sync folder batch" }
                val inventory = syncFolder.value.inventory(directory, true)
                mapOf("children" to inventory.children, "files" to inventory.files)
            }
            "batchList" -> {
                val directory = q.getString("directory")
                val updates = SyncBatchManifest.PreparationUpdates()
                // Holds the file currently being scanned, so each progress callback can name it.
                val scanning = Ref.ObjectRef<String>().apply { element = "" }
                SyncBatchManifest.serveDirectory(directory, batch, {
                    syncFolder.value.batchManifest(directory, { scanning.element = it }) { done, files, bytes, total ->
                        preparationProgress(updates, q, scanning, hello.sourceRoot, id, folder, record, progressState, w, syncFolder, done, files, bytes, total)
                    }.values
                }, { w.send(JSONObject(it).toString().toByteArray()) }, { categoryNotice.json() })
            }
            // Without a folder, the mode defaults to UPLOAD when deciding whether the sender may
            // create this directory.
            SyncDirectoryCreation.operation -> {
                val path = q.getString("path")
                SyncDirectoryCreation.requireIncoming(path, SyncPlan.Mode.valueOf(folder?.mode ?: "UPLOAD"), sessionOptions)
                syncFolder.value.ensureDirectory(path)
                emptyMap()
            }
            "riskOffer" -> {
                // A new risk offer closes any earlier consent request before a new one is created
                // for the approved subset of the offered files.
                val files = q.getJSONArray("files")
                val offered = batch.approval(SyncRiskBatch.read(files.length()) { i ->
                    files.getJSONObject(i).let { SyncRiskBatch.File(it.getString("path"), it.getString("hash"), it.getLong("size")) }
                }, allowed)
                closeRiskConsent(riskConsent)
                riskConsent.element = SyncRiskConsent.create(id, peerName, offered.files)
                SyncRiskBatch.offered(riskConsent.element.id)
            }
            "riskWait" -> emptyMap()
            "riskStatus" -> SyncRiskBatch.statusReply(q.getString("request"), riskConsent.element?.id.orEmpty()) { SyncRiskConsent.status(riskConsent.element) }
            "applyMarks" -> { SyncMarks.apply(app, syncFolder.value, q.getString("directory"), q.getJSONObject("marks")); emptyMap() }
            "deferRead" -> { progressState.deferActive(q.getString("traceId")); emptyMap() }
            "batchEnd" -> mapOf("removed" to batch.complete(q.optString("directory"), { closeRiskConsent(riskConsent) }, { progressState.finishBatch() },
                { syncFolder.value.cleanupEmptyBatch(it) }, { indexFolder.element?.flushIndexing() }))
            "finish" -> {
                if (quickId != null) {
                    val received = mutableListOf<File>()
                    // The staged files are published to their destination, and the collected list
                    // feeds the transfer record, the history and the received notice, which names
                    // the first file relative to the destination.
                    val destination = QuickSend.publishReceived(app, quickRoot.value) { published -> received += published }
                    QuickShareTransfers.finish(app, quickId, "Completed", received)
                    QuickSend.history(app, id, true, peerName, received.size, destination.path, files = received.map { it.path })
                    QuickSend.received(app, destination, peerName, received.size, received.firstOrNull()?.relativeTo(destination)?.path.orEmpty())
                    SyncActivity.complete("Quick Send received · ${received.size} files")
                } else {
                    // The folder branch builds the run report from the batch state and the
                    // sender's counters, writes it into the peer's history, and reconciles tool
                    // data when the folder belongs to a tool.
                    val folders = q.optJSONArray("folders")
                    val report = progressState.finishRun(batch, q.counters(), List(folders?.length() ?: 0) { folders!!.opt(it) }.asSequence(),
                        { q.mergeBlocked(categoryNotice) }, { categoryNotice.blocked }, { indexFolder.element?.flushIndexing() })
                    store.updatePeer(id) { reportVerified(report, id, categoryNotice, syncFolder, it) }
                    if (folder?.tool?.isNotBlank() == true) ToolSyncData.reconcile(app, folder.path)
                    SyncActivity.complete("Incoming sync verified · ${report.changes} changes")
                }
                finished = true
                mapOf("ok" to true)
            }
            else -> {
                val storage = syncFolder.value
                // A Quick Send receipt's id is a name-based UUID of the path, so repeated requests
                // for one file share one id and one trace. Folder receipts come from
                // batch.authorizeFile, which applies the path filter and risk consent.
                val receipt = if (quickId != null) {
                    val path = q.getString("path")
                    SyncFileReceipt(UUID.nameUUIDFromBytes(path.toByteArray()).toString(), SyncPlan.Kind.UPLOAD, path, path, q.getString("hash"), q.getLong("size"))
                } else batch.authorizeFile(op, hello.fileTrace, hello.sourceRoot, { storage.root.path }, q::getString, q::getLong, allowed) { path, hash, size ->
                    SyncRiskConsent.permits(riskConsent.element, path, hash, size)
                }.also {
                    checkLiveReceiving(id, binding!!, sessionCategories, hello, folder, first)
                    // When progressState.observe returns false for this op and receipt, an empty
                    // reply goes back and the file action is not performed.
                    if (!progressState.observe(op, it)) return JSONObject()
                }
                // A new trace starts only when the receipt id changes, so the offset, write and
                // commit requests for one file update the same trace.
                if (incomingFileTrace.element?.id != receipt.id) {
                    incomingFileName.element = receipt.target
                    incomingFileTrace.element = SyncFileTrace.forAction(receipt.id, id, folder?.id.orEmpty(), receipt.action(), hello.sourceRoot.ifBlank { storage.root.path },
                        storage.root.path, peerName, deviceName(app), false)
                }
                // Chunks default to 65,536 bytes when the request gives no chunkBytes.
                // beforeRecycle runs checkRecycleAllowed before any recycle.
                val reply = try {
                    SyncFileActions.receive(op, receipt, storage, batch, q::getLong, { q.optLong("chunkBytes", 65_536L) }, 524_288,
                        { SyncStore.decode(q.getString("bytes")) }, SyncStore::encode, { q.optString("expected").ifEmpty { null } },
                        beforeRecycle = {
                            checkRecycleAllowed(id, folder, q.optString("batch").let { if (it.isBlank()) "" else "$it · " }, receipt, progressState, quickId, incomingFileName, incomingFileTrace)
                        },
                        cleanDirectory = { storage.cleanupEmptyBatch(it) },
                        onRead = { path, end -> progressState.progress(folder, id, quickId, incomingFileName, incomingFileTrace, "Sending · $path", end, "SEND") },
                        onWrite = { path, end ->
                            quickId?.let { QuickShareTransfers.progress(app, it, path, receipt.size, end) }
                            progressState.progress(folder, id, quickId, incomingFileName, incomingFileTrace, "Receiving · $path", end, "RECEIVE")
                        },
                    )
                } catch (conflict: SyncDestinationChanged) {
                    // A changed destination is answered only for commit and copy, as a
                    // fileConflict that the sender's rpc turns back into SyncDestinationChanged.
                    // For other ops it propagates.
                    if (op != "commit" && op != "copy") throw conflict
                    progressState.deferRejectedPublication()
                    finishFileTrace(incomingFileTrace, "Deferred")
                    return JSONObject().put("fileConflict", receipt.target)
                }
                if (quickId != null && op == "commit") QuickShareTransfers.progress(app, quickId, receipt.target, receipt.size, receipt.size, true)
                // Folder sessions close the file's trace and publish its final status once the
                // commit is acknowledged. Quick Send progress goes through QuickShareTransfers
                // instead.
                if (quickId == null) progressState.acknowledge(op, receipt)?.let { done ->
                    finishFileTrace(incomingFileTrace, done.status)
                    progressState.progress(folder, id, quickId, incomingFileName, incomingFileTrace, "${done.status} · ${receipt.target}", direction = "RECEIVE", sample = done.sample)
                }
                reply
            }
        }) }
        // Requests are read and answered until the session ends. A thrown error becomes an "error"
        // reply, which the sender's rpc raises.
        try {
            SyncReceiverSession.run(
                hello.persistentControl,
                receive = { JSONObject(String(w.receive())) },
                operation = { it.optString("op") },
                respond = ::respond,
                rejected = { _, error -> JSONObject().put("error", error.message ?: "Sync request failed") },
                send = { w.send(it.toString().toByteArray()) },
            )
        } finally {
            // Each teardown step is passed separately, and a failure is returned rather than
            // thrown and then recorded. Quick Send is marked failed only when it was claimed but
            // never finished. The slot is released only when it was claimed, ending the activity
            // as stopped if the run did not finish.
            SyncReceiverShutdown.close(
                closeApproval = { closeRiskConsent(riskConsent) },
                finishReceipt = { finishFileTrace(incomingFileTrace, "Stopped") },
                settleQuickShare = { if (claimed && !finished && quickId != null) QuickShareTransfers.finish(app, quickId, "Failed") },
                updateStorage = { indexFolder.element?.flushIndexing() },
                closeStorage = { indexFolder.element?.close() },
                discardQuickStaging = { if (quickRoot.isInitialized()) quickRoot.value.deleteRecursively() },
                releaseReceiver = { if (claimed) releaseTransfer { if (!finished) SyncActivity.end("Incoming sync stopped") } },
            )?.let { SyncDiagnostics.event("receiver.cleanup_failed", error = it) }
        }
    }

    /**
     * Only a trace still "Transferring" is closed, so calling this again, as the shutdown does,
     * changes nothing. For example, a trace already "Verified" stays as it is.
     */
    private fun finishFileTrace(trace: Ref.ObjectRef<SyncFileTrace?>, status: String) {
        val openTrace = trace.element ?: return
        if (openTrace.status != "Transferring") return
        trace.element = openTrace.copy(status = status, time = System.currentTimeMillis())
        SyncFileHistory.record(app, trace.element!!)
        SyncActivity.update(SyncActivity.current.copy(fileTrace = trace.element))
    }

    private fun receiveUnpair(ack: Ref.ObjectRef<JSONObject>, candidate: SyncUnpair.Candidate, message: JSONObject, requester: JSONObject) { ack.element = SyncUnpair.receive(requester, candidate, message, System.currentTimeMillis(), busy = busy.get()) }

    /**
     * This guard is passed the Quick Send id as folderId, so a null value means a folder session.
     * Only folder sessions wait for a duplicate scan and check that the peer is enabled. The gate
     * receives the store revision with a check that the peer's current category signature equals
     * the one captured when the session began.
     */
    internal fun categoryGuard(
        folderId: String?,
        id: String?,
        categoryValidation: SyncRevisionGate,
        folder: SyncFolders.Folder?,
        categoriesSignature: String?,
    ) {
        if (folderId == null) awaitDuplicateScan()
        guard()
        check(folderId != null || store.peerEnabled(id!!)) { "Sync with this device is off" }
        categoryValidation.check(store.revision()) {
            val live = store.readPeer(id!!)
            check(
                SyncCategories.transferSignature(live, folder?.tool.orEmpty(), quick = folderId != null) ==
                    categoriesSignature
            ) { "Sync categories changed; run again with the updated choices" }
        }
    }

    /**
     * Storage is rooted at the folder's path for folder sessions or at the Quick Send staging
     * root. Quick Send includes every file, while folder sessions filter by both sides'
     * categories.
     */
    private fun createFolder(
        folderId: String?,
        folder: SyncFolders.Folder?,
        sessionOptions: SyncOptions,
        quickRoot: Lazy<File>,
        id: String?,
        categoryValidation: SyncRevisionGate,
        categoriesSignature: String?,
        categoryNotice: SyncCategoryNotice,
        sessionCategories: SyncContentCategories.Selection,
        remoteCategories: SyncContentCategories.Selection,
        sharedFileTypes: Boolean,
        indexFolder: Ref.ObjectRef<SyncFolder?>,
    ) = SyncFolder(
        app,
        path = if (folderId == null) folder?.path ?: error("Shared folder is unavailable; choose another folder mapping") else quickRoot.value.path,
        guard = { categoryGuard(folderId, id, categoryValidation, folder, categoriesSignature) },
        options = sessionOptions,
        includes = { file -> folderId != null || categoryNotice.includes(sessionCategories, remoteCategories, folder?.tool.orEmpty(), file, sharedFileTypes) },
    ).also { indexFolder.element = it }

    // Reads a counter from the request; null when the key is absent.
    private fun JSONObject.counters(): (String) -> Long? = { name -> optLong(name, Long.MIN_VALUE).takeUnless { it == Long.MIN_VALUE } }

    // Publishes the running transfer state for the current folder.
    private fun SyncPeerProgress.progress(
        folder: SyncFolders.Folder?,
        id: String?,
        folderId: String?,
        incomingFileName: Ref.ObjectRef<String?>,
        incomingFileTrace: Ref.ObjectRef<SyncFileTrace?>,
        detail: String,
        byteOffset: Long = 0L,
        direction: String = "",
        sample: SyncFolderProgressSample? = this.sample(byteOffset),
    ) {
        // Without a sample, the counts and total bytes are 0 and the byte figure is the offset,
        // clamped to at least 0. receiverWritable is true only for Quick Send, and id must not be
        // null.
        SyncActivity.update(
            SyncActivity.State(
                true,
                true,
                detail,
                sample?.completed ?: 0,
                sample?.total ?: 0,
                folder?.id.orEmpty(),
                sample?.bytes ?: byteOffset.coerceAtLeast(0L),
                sample?.totalBytes ?: 0L,
                peerId = id!!,
                receiverWritable = folderId != null,
                toolPath = if (folderId != null) ObvoToStorage.shareFolder().path else folder?.path.orEmpty(),
                incomingFileName = incomingFileName.element.orEmpty(),
                transferDirection = direction,
                fileTrace = incomingFileTrace.element,
                folderBatch = this.folderBatch,
            ),
        )
    }

    /**
     * Reads the live peer on each call and compares it with the binding and categories captured
     * when the session began. It runs at begin and before each file action, so withdrawn consent,
     * a disabled folder or changed categories stop a session that is already under way.
     */
    private fun checkLiveReceiving(
        id: String?,
        receivingBinding: SyncReceivingPolicy.Binding,
        sessionCategories: SyncContentCategories.Selection,
        greeting: SyncTransferHello,
        folder: SyncFolders.Folder?,
        requester: JSONObject,
    ) {
        val live = store.readPeer(id!!)
        val current = SyncFolders.list(live).find { it.id == folder?.id }
        val categoryId = current?.tool.orEmpty()
        val currentBinding = current?.let { SyncFolderRequests.receivingBinding(live, it, id) }
        // cloudBlocked is false only for a folder already received with no cloud change pending.
        SyncReceivingPolicy.requireCurrent(
            expected = receivingBinding,
            current = currentBinding,
            peerEnabled = SyncPeerControl.enabled(live),
            folderEnabled = current?.enabled == true,
            categoryEnabled = SyncCategories.folderEnabled(live, categoryId),
            expectedCategories = sessionCategories.transferSignature(tool = categoryId),
            currentCategories = SyncCategories.transferSignature(live, tool = categoryId),
            requirePeerCompatibility = {
                check(SyncCategories.acceptsPeer(live, categoryId, requester.optInt("syncCategoryVersion"))) {
                    "Update the sending app to respect device sync categories"
                }
            },
            approved = current != null && SyncFolderRequests.receivingConsent(live, current, id),
            cloudBlocked = !(current != null && current.received && !SyncFolderCloud.pending(live, current.id)),
            currentEpoch = live.optJSONObject("folderCloudEpochs")?.optString(current?.id.orEmpty()).orEmpty(),
            connectionEpoch = greeting.cloudEpoch,
        )
    }

    private fun fileAllowedForFolder(
        sessionOptions: SyncOptions,
        sessionCategories: SyncContentCategories.Selection,
        remoteCategories: SyncContentCategories.Selection,
        folder: SyncFolders.Folder?,
        sharedFileTypes: Boolean,
        relativePath: String,
    ): Boolean =
        sessionOptions.includes(relativePath) &&
            SyncCategories.fileAccess(sessionCategories, remoteCategories, folder?.tool.orEmpty(), relativePath, sharedFileTypes).allowed

    /**
     * A recycle is permitted only if the live folder still has the session's mode and recycle
     * consent is on record. The activity line then names the file, with the batch prefix if the
     * request gave one, for example "3 · Recycling · a.txt".
     */
    private fun checkRecycleAllowed(
        id: String?,
        folder: SyncFolders.Folder?,
        batchPrefix: String,
        file: SyncFileReceipt,
        progressState: SyncPeerProgress,
        folderId: String?,
        incomingFileName: Ref.ObjectRef<String?>,
        incomingFileTrace: Ref.ObjectRef<SyncFileTrace?>,
    ) {
        val live = store.readPeer(id!!)
        check(
            SyncFolders.list(live).find { it.id == folder?.id }?.let { target ->
                target.mode == folder?.mode && SyncFolderRequests.receivingRecycleAllowed(live, target, id)
            } == true
        ) { "Accept this folder's deletion-capable sync mode on the receiving device first" }
        progressState.progress(
            folder,
            id,
            folderId,
            incomingFileName,
            incomingFileTrace,
            "$batchPrefix" + "Recycling · ${file.target}",
        )
    }

    /**
     * The per-path filter for batch authorization and risk offers: the session options must
     * include the path and the category check must allow it.
     */
    private fun fileAllowedForBatch(
        sessionOptions: SyncOptions,
        sessionCategories: SyncContentCategories.Selection,
        remoteCategories: SyncContentCategories.Selection,
        folder: SyncFolders.Folder?,
        sharedFileTypes: Boolean,
        relativePath: String,
    ): Boolean = sessionOptions.includes(relativePath) &&
        SyncCategories.fileAccess(sessionCategories, remoteCategories, folder?.tool.orEmpty(), relativePath, sharedFileTypes).allowed

    /**
     * Receiver-side preparation progress, rate-limited by updates.due. A scan trace is built only
     * when both the scanned file and the source root are known. The frame goes to the sender
     * before the reply to the pending batchList request.
     */
    private fun preparationProgress(
        updates: SyncBatchManifest.PreparationUpdates,
        requester: JSONObject,
        scanningFile: Ref.ObjectRef<String>,
        sourceRoot: String,
        id: String?,
        folder: SyncFolders.Folder?,
        message: JSONObject,
        progressState: SyncPeerProgress,
        wire: SyncWire,
        syncFolder: Lazy<SyncFolder>,
        completed: Int,
        total: Int,
        completedBytes: Long,
        totalBytes: Long,
    ) {
        val now = SystemClock.elapsedRealtime()
        if (!updates.due(now, completed, total)) return
        val detail = "Preparing · ${requester.optString("label")} · $completed / $total files"
        val incomingFileTrace = if (scanningFile.element.isBlank() || sourceRoot.isBlank()) null else SyncFileTrace.forAction(
            id = "scan:${scanningFile.element}",
            peer = id!!,
            folder = folder!!.id,
            action = SyncPlan.Action(SyncPlan.Kind.UPLOAD, scanningFile.element, scanningFile.element, "", 0L, null),
            originRoot = sourceRoot,
            remoteRoot = syncFolder.value.root.path,
            originDevice = message.getJSONObject("peer").optString("name", "Paired device"),
            remoteDevice = deviceName(app),
            originIsLocal = false,
        ).copy(status = "Checking receiver")
        SyncActivity.update(
            SyncActivity.State(
                true,
                true,
                detail,
                completed,
                total,
                folder?.id.orEmpty(),
                completedBytes,
                totalBytes,
                peerId = id!!,
                toolPath = folder?.path.orEmpty(),
                fileTrace = incomingFileTrace,
                folderBatch = progressState.folderBatch,
            ),
        )
        wire.send(JSONObject(SyncBatchManifest.progressFields(completed, total, completedBytes, totalBytes)).put("file", scanningFile.element).toString().toByteArray())
    }

    private fun JSONObject.mergeBlocked(categoryNotice: SyncCategoryNotice) { categoryNotice.mergePeer(optJSONObject("blockedCategories")) }

    /**
     * A run that needs no attention gets the plain verified detail. Otherwise the detail joins one
     * line each for blocked categories, risky files that were skipped and deferred directories,
     * separated by newlines.
     */
    private fun reportVerified(runReport: SyncPeerRunReport, id: String?, categoryNotice: SyncCategoryNotice, syncFolder: Lazy<SyncFolder>, message: JSONObject) {
        val detail = if (!runReport.needsAttention) "Incoming sync verified" else buildList {
            if (runReport.categoriesBlocked) add(categoryNotice.message(syncFolder.value.root.name, deviceName(app), id!!))
            if (runReport.skippedRisk > 0) add(runReport.skippedDetail)
            if (runReport.deferredDirectories > 0) add(runReport.deferredDetail)
        }.joinToString("\n")
        SyncFolders.history(
            message,
            runReport.historyStatus,
            syncFolder.value.root.name,
            id!!,
            runReport.changes,
            detail,
        )
    }

    internal fun closeRiskConsent(riskConsent: Ref.ObjectRef<SyncRiskConsent.Request>) {
        SyncRiskConsent.close(riskConsent.element)
    }




    /** Atomically reserve the transfer slot for a peer and folder; throws during backup restore. */
    private fun claimTransfer(
        peerId: String,
        message: String,
        folderId: String = "",
    ) = synchronized(SettingsRestoreGate) {
        // A backup restore blocks every claim. The remaining checks run in order, with the busy
        // compareAndSet last, so a claim that fails an earlier check never leaves the slot taken.
        if (SettingsRestoreGate.active.get()) error("Wait until backup restore finishes")
        store.inspectUi { cfg ->
            require(peerId in SyncPeers.ids(cfg)) { "Device is no longer paired" }
            check(store.peerEnabled(peerId)) { "Sync with this device is off" }
            SyncUnpair.requireActive(cfg, peerId)
            check(folderId.isBlank() || !SyncFolderCloud.pending(cfg, folderId)) { "Finish the Cloud change before running this folder" }
            check(busy.compareAndSet(false, true)) { message }
            // The generation and the active folder are set under the same lock that
            // activeTransferContext reads, so readers see the claim all at once.
            transferGeneration++
            activeFolder = peerId to folderId
            activeLocalPath = SyncFolders.list(SyncPeers.view(cfg, peerId)).firstOrNull { it.id == folderId }?.path
        }
    }

    /** Run [finish] and free the transfer slot while holding the transfer admission lock. */
    private fun releaseTransfer(finish: () -> Unit = {}) = synchronized(SettingsRestoreGate) {
        // finish runs while the slot is still held, and busy is cleared last inside the lock, so
        // no new claim can start before this one's ending work is done.
        try {
            finish()
        } finally {
            activeFolder = null
            activeLocalPath = null
            busy.set(false)
        }
    }

    /**
     * Opens the peer session and keeps its socket in connection for stop. The welcome's capability
     * fields are written onto the given peer object with "_" keys, which callers read afterwards,
     * and the welcome's folder list is saved as the peer's remoteFolders before block runs.
     */
    private fun <T> connect(
        peer: JSONObject,
        share: String = "",
        block: (SyncWire, SyncTransferWelcome) -> T,
    ): T {
        guard()
        val session =
            SyncTransport.openPeer(
                app,
                peer,
                share,
                true,
            )
        connection = session.socket
        try {
            SyncDiagnostics.event(
                "connection.start",
                mapOf(
                    "peer" to SyncDiagnostics.ref(peer.getString("id")),
                    "transport" to SyncTransport.preferred(app, peer).name,
                ),
            )
            val hello = session.welcome
            peer.put("_quickAlbums", hello.optBoolean("quickAlbums"))
            peer.put("_toolSync", hello.optInt("toolSync"))
            peer.put("_syncCategoryVersion", hello.optInt("syncCategoryVersion"))
            peer.put("_syncCategories", hello.optJSONObject("syncCategories") ?: JSONObject())
            peer.put("_syncBanners", hello.optBoolean("syncBanners"))
            peer.put("_syncMarks", hello.optInt("syncMarks"))
            store.updatePeer(peer.getString("id")) { it.put("remoteFolders", hello.optJSONArray("folders") ?: JSONArray()) }
            val welcome = SyncTransferWelcome.read(hello::optString, hello::optBoolean, hello::optLong)
            return session.use { block(it.wire, welcome) }
        } finally {
            SyncDiagnostics.event("connection.closed")
            session.close()
            connection = null
        }
    }

    /**
     * Sends one request and waits for its single reply. A fileConflict reply to commit or copy
     * becomes SyncDestinationChanged, with the path cut to 80 characters, and an "error" reply
     * becomes an exception. Socket and EOF failures are marked retryable only when the sync was
     * not stopped. Calls longer than 5,000 ms are logged even when they succeed.
     */
    private fun rpc(
        w: SyncWire,
        req: JSONObject,
    ): JSONObject {
        val start = SystemClock.elapsedRealtime()
        try {
            guard()
            w.send(req.toString().toByteArray())
            val res = JSONObject(String(w.receive()))
            if (req.optString("op") in setOf("commit", "copy") && res.has("fileConflict")) {
                throw SyncDestinationChanged(res.getString("fileConflict").take(80))
            }
            if (res.has("error")) error(res.optString("error"))
            return res
        } catch (t: Throwable) {
            val operation = req.optString("op")
            SyncDiagnostics.event(
                "rpc.failed",
                mapOf(
                    "operation" to operation,
                    "path" to SyncDiagnostics.ref(req.optString("path")),
                    "offset" to req.optLong("offset"),
                    "size" to req.optLong("size"),
                    "elapsedMs" to (SystemClock.elapsedRealtime() - start),
                ),
                t,
            )
            throw SyncTransferRetry.classifyChunkFailure(
                operation,
                t,
                !stopped && (t is SocketException || t is SocketTimeoutException || t is EOFException),
            )
        } finally {
            val elapsed = SystemClock.elapsedRealtime() - start
            if (elapsed > 5_000L) {
                SyncDiagnostics.event(
                    "rpc.slow",
                    mapOf(
                        "operation" to req.optString("op"),
                        "elapsedMs" to elapsed,
                    ),
                )
            }
        }
    }

    /**
     * Requests the peer's listing of [directory] batch by batch, reporting preparation progress
     * until the peer signals that it is done.
     */
    private fun remoteBatch(
        w: SyncWire,
        directory: String,
        label: String,
        categoryNotice: SyncCategoryNotice,
        progress: (Int?, Int?, Long?, Long?, String) -> Unit,
    ): Map<String, SyncPlan.Entry> {
        // Pages of entries accumulate in the manifest until a "done" frame. An error or an
        // unstable directory ends the listing with an exception, and "preparing" frames only
        // report progress.
        val manifest = SyncBatchManifest(directory)
        val request = SyncBatchManifest.request(directory, label)
        awaitDuplicateScan()
        guard()
        w.send(JSONObject(request).toString().toByteArray())
        while (true) {
            guard()
            val response = JSONObject(String(w.receive()))
            if (response.has("error")) error(response.optString("error"))
            if (response.optBoolean("unstableDirectory")) throw SyncBatchFileChanged()
            if (response.optBoolean("done")) {
                categoryNotice.mergePeer(response.optJSONObject("blockedCategories"))
                return manifest.entries
            }
            if (response.optBoolean("preparing")) {
                val preparation =
                    SyncBatchManifest.preparation(
                        response.getLong("count"),
                        response.getLong("total"),
                        response.getLong("bytes"),
                        response.getLong("totalBytes"),
                    )
                progress(
                    preparation.count,
                    preparation.total,
                    preparation.bytes,
                    preparation.totalBytes,
                    response.optString("file"),
                )
                continue
            }
            val page = response.getJSONArray("entries")
            for (i in 0 until page.length()) page.getJSONObject(i).let {
                manifest.add(SyncPlan.Entry(it.getString("path"), it.getLong("size"), it.getString("hash")))
            }
        }
    }

    /**
     * Missing or empty "l" and "r" values become null. For example, {"a.txt":{"l":"h1"}} gives
     * a.txt → Seen("h1", null).
     */
    private fun baseline(cfg: JSONObject): Map<String, SyncPlan.Seen> {
        val b = cfg.optJSONObject("baseline") ?: return emptyMap()
        return buildMap {
            for (k in b.keys()) {
                val j = b.getJSONObject(k)
                put(k, SyncPlan.Seen(j.optString("l").ifEmpty { null }, j.optString("r").ifEmpty { null }))
            }
        }
    }

    /**
     * Fails early when the free tier does not cover the folders or when a transfer is running.
     * start makes sure the listener is up before the request is sent on the worker.
     */
    internal fun requestRemoteRun(
        c: Context,
        peerId: String,
        admitted: List<SyncRunRequest.Folder>,
        done: (String?) -> Unit,
    ) {
        check(folderAccessAllowed) { "Free sync supports one device and one folder pair. Upgrade to Pro for more." }
        init(c)
        check(!isTransferring) { "Wait until the current sync finishes" }
        start(c)
        worker.execute { sendRemoteRun(admitted, peerId, c, done) }
    }



    /**
     * The request is taken from a fresh snapshot and revalidated against the admitted folders. A
     * direct route sends a ping carrying the run folders. If that fails before the request was
     * revealed, and the error is a network one, it is queued for Internet Sync instead. Without a
     * direct route, queuing requires Internet Sync to be authorized.
     */
    private fun sendRemoteRun(
        admitted: List<SyncRunRequest.Folder>,
        peerId: String,
        c: Context,
        done: (String?) -> Unit,
    ) {
        val result = runCatching {
            val requested = admitted.map { it.id }
            // Re-reads the peer record and the folders it currently allows to run.
            fun snapshot() = run {
                guard()
                val peer = store.readPeer(peerId)
                check(SyncPeerControl.enabled(peer)) { "Sync with this device is off" }
                val allowed = SyncRunnableFolders.ids(peer, requested).toSet()
                val folders = SyncFolders.list(peer).filter { folder ->
                    folder.received && allowed.contains(folder.id)
                }
                val peerInfo = peer.getJSONObject("peer")
                SyncRemoteRunDelivery.Snapshot(
                    peer,
                    peerInfo.getString("key"),
                    folders.map(::runRequestTarget),
                    folders.map { folder -> SyncTransport.folderRoute(c, peerInfo, folder) },
                )
            }
            val snapshot = snapshot()
            SyncRunRequest.revalidateRemote(admitted, snapshot.folders)
            val remoteRoute = SyncConnectionRoute.localRequestRoute(snapshot.routes)
            val channel = if (remoteRoute != null) {
                // Set once the request body has been built, so a failure after that point is
                // thrown rather than queued a second time through push.
                var revealed = false
                try {
                    val request = {
                        remoteRunRequest(admitted, snapshot, { revealed = true }, peerId, requested, c)
                    }
                    // The peer record is copied through its JSON text, so the route and the
                    // capability fields that connect adds stay out of the stored snapshot.
                    val target = JSONObject(snapshot.peer.getJSONObject("peer").toString())
                        .put("_folderTransport", remoteRoute)
                    val accepted = connect(target) { wire, _ ->
                        rpc(wire, JSONObject(request())).optBoolean("runAccepted")
                    }
                    check(accepted) {
                        "Update obvoTo on the Cloud device to run from this phone"
                    }
                    SyncRemoteRunDelivery.Channel.DIRECT
                } catch (cause: Exception) {
                    if (
                        cause is CancellationException ||
                        cause is SyncTransferCompatibilityException ||
                        revealed
                    ) throw cause
                    // Security errors are never retried. Socket errors, timeouts, EOF, or messages
                    // that syncConnectionRetryable accepts allow the fallback to the queue.
                    val retryable = cause !is SecurityException && (
                        cause is SocketException ||
                            cause is SocketTimeoutException ||
                            cause is EOFException ||
                            syncConnectionRetryable(cause.message ?: "")
                        )
                    if (!retryable || !SyncPush.authorized(c)) throw cause
                    // The direct route failed before the request was revealed; queue it instead.
                    val current = snapshot()
                    SyncPush.enqueueRunRequests(
                        c,
                        current.peer,
                        listOf(SyncRemoteRunDelivery.revalidate(admitted, snapshot, current)),
                    )
                    SyncRemoteRunDelivery.Channel.QUEUED
                }
            } else {
                check(SyncPush.authorized(c)) {
                    "Authorize Internet Sync to run these folders"
                }
                val current = snapshot()
                SyncPush.enqueueRunRequests(
                    c,
                    current.peer,
                    listOf(SyncRemoteRunDelivery.revalidate(admitted, snapshot, current)),
                )
                SyncRemoteRunDelivery.Channel.QUEUED
            }
            channel
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            SyncDiagnostics.event("remote.run_request_failed", error = error)
        }
        // done runs on the main thread with null on success or the failure's message.
        main.post { requestRemoteRunDone(done, error) }
    }

    // Re-reads the peer and compares its current folders against the initial snapshot.
    private fun remoteRunRequest(
        admitted: List<SyncRunRequest.Folder>,
        initial: SyncRemoteRunDelivery.Snapshot<JSONObject>,
        sending: () -> Unit,
        peerId: String,
        ids: List<String>,
        context: Context,
    ): Map<String, Any> {
        guard()
        val peerRecord = store.readPeer(peerId)
        if (!SyncPeerControl.enabled(peerRecord)) {
            throw IllegalStateException("Sync with this device is off")
        }
        val selectedIds = SyncRunnableFolders.ids(peerRecord, ids).toSet()
        val folders = SyncFolders.list(peerRecord).filter { it.received && selectedIds.contains(it.id) }
        val peer = peerRecord.getJSONObject("peer")
        val current = SyncRemoteRunDelivery.Snapshot(
            peerRecord,
            peer.getString("key"),
            folders.map(::runRequestTarget),
            folders.map { SyncTransport.folderRoute(context, peer, it) }
        )
        val fresh = SyncRemoteRunDelivery.revalidate(
            admitted,
            initial,
            current
        )
        // sending marks the request as revealed just before it is returned for sending, after the
        // peer and its folders were revalidated.
        sending()
        return SyncFolderControl.runRequest(
            fresh.targetIds
        )
    }

    private fun requestRemoteRunDone(done: (String?) -> Unit, error: Throwable?) {
        done(error?.let { it.message ?: "Sync request could not be sent" })
    }

    /**
     * When called on the main looper it reruns itself on the worker, and a thrown error reaches
     * done on the main thread. The slot is claimed for the given folder, or for the peer's first
     * folder, while the plan is checked. A failed claim reports through done on the calling
     * thread.
     */
    fun preview(
        c: Context,
        folderId: String? = null,
        peerId: String = SyncPeers.selected(config(c)),
        shouldStart: () -> Boolean = { true },
        done: (List<SyncPlan.Action>?, String?) -> Unit,
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            worker.execute {
                runCatching { preview(c, folderId, peerId, shouldStart, done) }
                    .exceptionOrNull()?.let { error ->
                        main.post { done(null, error.message) }
                    }
            }
            return
        }
        if (!shouldStart()) return
        check(folderAccessAllowed) { "Free sync supports one device and one folder pair. Upgrade to Pro for more." }
        init(c)
        stopped = false
        runCatching {
            claimTransfer(
                peerId,
                "A sync is already running; wait or stop it first",
                folderId ?: store.readPeer(peerId).let { peer ->
                    SyncFolders.list(peer).firstOrNull()?.id.orEmpty()
                },
            )
        }.onFailure {
            done(null, it.message)
            return
        }
        SyncActivity.update(
            SyncActivity.State(
                active = true, incoming = false, detail = "Checking both folders",
                folderName = SyncFolders.list(store.readPeer(peerId)).firstOrNull { it.id == activeFolder?.second }?.name.orEmpty(), peerId = peerId,
            ),
        )
        // runPreview is queued behind the current worker task and releases the slot when it
        // finishes, so run must claim the slot again.
        worker.execute { runPreview(shouldStart, peerId, c, folderId, done) }
    }



    // Checks the chosen folder and keeps the plan that the next run will use.
    private fun runPreview(
        shouldStart: () -> Boolean,
        peerId: String,
        c: Context,
        folderId: String?,
        done: (List<SyncPlan.Action>?, String?) -> Unit,
    ) {
        // Validates the folder and stores a Prepared plan with no actions and no compared entries.
        // The comparison itself happens batch by batch inside transferActions during the run.
        try {
            if (!shouldStart()) return
            guard(); val cfg=store.readPeer(peerId); val folder=SyncFolders.list(cfg).firstOrNull{folderId==null||it.id==folderId}
                ?: throw IllegalStateException("Add a sync folder first")
            if(!folder.enabled) error("This folder sync is off")
            if(!SyncCategories.folderEnabled(cfg,folder.tool)) error("This sync category is off for this device")
            if(folder.received) error("Start this sync from the Cloud device")
            val offer=cfg.optJSONObject("folderOffers")?.optJSONObject(folder.id)
            // A folder offer that is pending or declined blocks the preview until the other device
            // accepts a destination.
            if(offer!=null&&offer.optString("status")!="accepted") error("Waiting for the other device to choose a destination")
            val root=folder.path
            // A configuration without a "folders" list takes the mode from the top-level "mode",
            // with TWO_WAY as the default.
            val mode=SyncPlan.Mode.valueOf(if(cfg.has("folders"))folder.mode else cfg.optString("mode","TWO_WAY"))
            val peer=JSONObject(cfg.getJSONObject("peer").toString())
            peer.put("_folderTransport",SyncTransport.folderRoute(c,peer,folder))
            val destinationId=folder.remoteId
            // With a folder list, a folder without a chosen destination fails with
            // IllegalArgumentException naming that folder.
            if(cfg.has("folders")&&destinationId.isBlank()) require(false){"Choose a destination folder for ${folder.name} first"}
            SyncActivity.update(SyncActivity.State(true,false,"Checking both folders…",folderId=folder.id,peerId=peerId,folderName=folder.name))
            tell("Checking both folders…")
            val opts=SyncOptionsJson.effective(cfg,folder)
            val transferPolicy=transferPolicy(folder,c,cfg)
            prepared=Prepared(emptyList(),peer,root,mode,opts,folder.id,destinationId,emptyMap(),emptyMap(),transferPolicy)
            val plan=emptyList<SyncPlan.Action>()
            tell("Ready to prepare folder batches")
            main.post { done(plan,null) }
        } catch(t: Throwable) {
            SyncDiagnostics.event("preview.failed",error = t)
            Log.w("DeviceSync","Folder comparison failed: ${t.javaClass.simpleName}")
            tell(t.message ?: "Preview failed"); SyncActivity.end(t.message ?: "Preview failed"); main.post { done(null,t.message ?: "Preview failed") }
        } finally { releaseTransfer(); SyncActivity.end() }
    }
    fun run(c: Context, shouldStart: () -> Boolean = { true }, onFinished: ((Boolean) -> Unit)? = null) = runWithOutcome(c, shouldStart) { success, _ -> onFinished?.invoke(success) }

    internal fun runWithOutcome(
        c: Context,
        shouldStart: () -> Boolean,
        expectedPolicy: SyncQueuedRun.Policy? = null,
        onFinished: (Boolean, Throwable?) -> Unit,
    ) {
        // When called on the main looper, the run restarts on the worker. Any failure to start is
        // recorded, shown as status and activity, and reported through onFinished on the main
        // thread.
        if(Looper.myLooper()==Looper.getMainLooper()) { worker.execute { runCatching { runWithOutcome(c,shouldStart,expectedPolicy,onFinished) }.onFailure { error -> SyncDiagnostics.event("run.start_failed",error = error); main.post { tell(error.message ?: "Sync could not start"); SyncActivity.end(error.message ?: "Sync could not start"); onFinished(false,error) } } }; return }
        if(!shouldStart()) return
        if(!folderAccessAllowed) error("Free sync supports one device and one folder pair. Upgrade to Pro for more.")
        init(c)
        // The plan is taken and cleared before any check, so a run that fails to start needs a new
        // preview.
        val plan=prepared?:error("Preview the changes first"); prepared=null; stopped=false; guard()
        val cfg=store.readPeer(plan.peer.getString("id")); val folder=SyncFolders.list(cfg).firstOrNull{it.id==plan.folderId}?:error("Folder mapping changed; preview again")
        if(!folder.enabled) error("This folder sync is off"); if(!SyncCategories.folderEnabled(cfg,folder.tool)) error("This sync category is off for this device"); if(folder.received) error("Start this sync from the Cloud device")
        // A queued run's expected policy must match the plan's policy, and the plan's policy must
        // still match the current send policy, so settings changed since the preview stop the run.
        expectedPolicy?.let { SyncQueuedRun.requireCurrentPolicy(it,plan.policy) }
        SyncQueuedRun.requireCurrentPolicy(plan.policy,currentSendPolicy(cfg,c,plan.folderId))
        // If marking the attempt, updating the activity or starting the service throws after this
        // claim, the catch releases the slot before rethrowing.
        claimTransfer(plan.peer.getString("id"),"Sync already running",plan.folderId)
        try {
            SyncSchedule.markAttempt(c,plan.peer.getString("id"),plan.folderId); val runId=UUID.randomUUID().toString(); SyncDiagnostics.event("run.start",mapOf("run" to runId,"mode" to plan.mode.name,"actions" to plan.actions.size,"peer" to SyncDiagnostics.ref(plan.peer.getString("id"))))
            SyncActivity.update(SyncActivity.State(true,false,"Starting sync",0,plan.actions.size,plan.folderId,0L,plan.actions.sumOf{it.size},peerId=plan.peer.getString("id"),folderName=folder.name))
            if(!SyncScheduleJobService.running || SyncService.running) ContextCompat.startForegroundService(c, Intent(c, SyncService::class.java).putExtra("outgoing",true))
        } catch(error: Throwable) { releaseTransfer(); throw error }
        // The transfer itself is queued on the worker behind this task. onFinished receives only
        // the exception, if any, of the background result.
        worker.execute { runBackground(plan, folder, shouldStart, c) { success, result -> onFinished(success, result.exceptionOrNull()) } }
    }



    /**
     * Runs the prepared folder transfer on the worker. The transfer is registered for progress
     * with stop as its cancel action, waits for a duplicate scan, reconciles tool data, opens
     * local storage and runs transferActions inside connect. On failure, each reporting step is
     * tried on its own and the error is rethrown. The finally block always flushes and closes the
     * storage and releases the slot, with teardown errors attached to the run's error.
     */
    private fun runBackground(
        plan: Prepared,
        folder: SyncFolders.Folder,
        shouldStart: () -> Boolean,
        c: Context,
        onFinished: (Boolean, Result<Unit>) -> Unit
    ) {
        var progressId: Long? = null
        var localForIndex: SyncFolder? = null
        var succeeded = false
        val outgoingTrace = Ref.ObjectRef<SyncFileTrace?>()
        val discoveryBatch = Ref.ObjectRef<Any?>()
        val totals = SyncRunTotals()
        val categoryNotice = SyncCategoryNotice()
        val result = runCatching {
            val cleanup = SyncTransferCleanup()
            var primary: Throwable? = null
            try {
                val id = TransferProgress.registerBatch(true, plan.actions.size, plan.actions.sumOf { it.size }, plan.root, "Paired device", false) { stop() }
                progressId = id
                TransferProgress.start(id)
                awaitDuplicateScan { checkRunActive(this, shouldStart) }
                checkRunActive(this, shouldStart)
                val selection = SyncCategories.selection(store.readPeer(plan.peer.getString("id")))
                check(selection.folderEnabled(folder.tool)) { "This sync category is off for this device" }
                if (folder.tool.isNotBlank()) ToolSyncData.reconcile(app, plan.root)
                // Holds no remote categories until transferActions reads them from the welcome.
                // acceptsPath reads this holder at each call.
                val flags = Ref.ObjectRef<Any?>()
                flags.element = SyncCategories.readFlags(null)
                val pathFiltered = Ref.BooleanRef()
                val gate = SyncRevisionGate()
                val local = SyncFolder(
                    app,
                    plan.root,
                    { checkFolderActive(gate, shouldStart, plan, c) },
                    plan.options,
                    { path -> acceptsPath(categoryNotice, selection, flags, folder, pathFiltered, path) }
                )
                localForIndex = local
                // The local root is added to plan.peer before connecting, and plan.remoteId
                // becomes the share that the receiver matches against its folder ids.
                connect(plan.peer.put("_localRoot", plan.root), plan.remoteId) { wire, welcome ->
                    transferActions(flags, plan, pathFiltered, folder, selection, local, categoryNotice, totals, gate, discoveryBatch, id, outgoingTrace, c, shouldStart, wire, welcome)
                }
                // Tool data is reconciled after the transfer only if the folder's category is
                // still enabled for this peer.
                if (folder.tool.isNotBlank() && SyncCategories.folderEnabled(store.readPeer(plan.peer.getString("id")), folder.tool)) {
                    ToolSyncData.reconcile(app, plan.root)
                }
                succeeded = true
                val report = totals.report(categoryNotice.blocked)
                SyncDiagnostics.event(
                    if (report.deferredDirectories > 0) "run.partial" else "run.complete",
                    mapOf("actions" to totals.completed, "bytes" to totals.bytes, "deferredDirectories" to report.deferredDirectories)
                )
                val peerId = plan.peer.getString("id")
                tell(report.status)
                SyncActivity.update(SyncActivity.State(false, false, report.status, report.changes, report.changes, plan.folderId, totals.bytes, totals.bytes, true, peerId))
                SyncRunBanners.completed(folder.name, plan.peer.optString("name", "Paired device"), report, categoryNotice, peerId, plan.root)
            } catch (t: Throwable) {
                primary = t
                try {
                    // stopped is read once, so the history, the trace and the final activity line
                    // agree on "Stopped" or "Failed".
                    val wasStopped = stopped
                    try {
                        outgoingTrace.element?.takeIf { it.status == "Transferring" }?.let { trace ->
                            SyncFileHistory.record(app, trace.copy(status = if (wasStopped) "Stopped" else "Failed", time = System.currentTimeMillis()))
                        }
                    } catch (cleanupError: Throwable) { cleanup.record(cleanupError) }
                    try { SyncDiagnostics.event("run.failed", mapOf("completed" to totals.completed, "bytes" to totals.bytes, "stopped" to wasStopped), t) } catch (cleanupError: Throwable) { cleanup.record(cleanupError) }
                    try { progressId?.let(TransferProgress::fail) } catch (cleanupError: Throwable) { cleanup.record(cleanupError) }
                    try {
                        store.updatePeer(plan.peer.getString("id")) {
                            SyncFolders.history(it, if (wasStopped) "Stopped" else "Failed", File(plan.root).name, plan.peer.optString("name", "Paired device"), totals.completed, t.message ?: "Interrupted")
                        }
                    } catch (cleanupError: Throwable) { cleanup.record(cleanupError) }
                    try { tell(t.message ?: "Sync interrupted; preview again to resume") } catch (cleanupError: Throwable) { cleanup.record(cleanupError) }
                    try {
                        SyncActivity.end(
                            if (!wasStopped) "Sync needs attention \u00b7 ${t.message ?: "Connection interrupted"}"
                            else "Sync stopped \u00b7 completed files retained"
                        )
                    } catch (cleanupError: Throwable) { cleanup.record(cleanupError) }
                } catch (cleanupError: Throwable) { cleanup.record(cleanupError) }
                throw t
            } finally {
                // Every teardown step runs even when an earlier one fails; failures are collected.
                try { localForIndex?.flushIndexing() } catch (cleanupError: Throwable) { cleanup.record(cleanupError) }
                try { localForIndex?.close() } catch (cleanupError: Throwable) { cleanup.record(cleanupError) }
                try { progressId?.let(TransferProgress::finish) } catch (cleanupError: Throwable) { cleanup.record(cleanupError) }
                try { releaseTransfer { SyncActivity.end() } } catch (cleanupError: Throwable) { cleanup.record(cleanupError) }
                cleanup.failure?.let { failure ->
                    // Keep the run's own error primary and attach the teardown failure to it.
                    primary?.takeIf { it !== failure }?.addSuppressed(failure)
                    runCatching { SyncDiagnostics.event("run.cleanup_failed", error = failure) }
                }
            }
        }
        // The result is handed back on the main thread, where finishRun may stop the service
        // before calling onFinished.
        main.post { finishRun({ success, _ -> onFinished(success, result) }, succeeded, result) }
    }




    // Runs the folder over the open session, one directory batch at a time: both sides are listed,
    // compared with the saved baseline, risky files approved, then each action carried out.
    private fun transferActions(
        flags: Ref.ObjectRef<Any?>,
        plan: Prepared,
        pathFiltered: Ref.BooleanRef,
        folder: SyncFolders.Folder,
        selection: SyncContentCategories.Selection,
        local: SyncFolder,
        categoryNotice: SyncCategoryNotice,
        totals: SyncRunTotals,
        gate: SyncRevisionGate,
        discoveryBatch: Ref.ObjectRef<Any?>,
        id: Long,
        outgoingTrace: Ref.ObjectRef<SyncFileTrace?>,
        c: Context,
        shouldStart: () -> Boolean,
        w: SyncWire,
        welcome: SyncTransferWelcome,
    ) {
        // Called from inside connect once the welcome has arrived, with w as the open session.
        val peerId = plan.peer.getString("id")
        val peerName = plan.peer.optString("name", "Paired device")
        // The receiver's categories come from its welcome, so the path filter is complete only now.
        flags.element = SyncCategories.readFlags(plan.peer.optJSONObject("_syncCategories"))
        // requireFolder checks that the welcome names a destination, passing the deleteEmpty
        // option, and returns the receiver's root path used in traces and progress.
        val destinationRoot = welcome.requireFolder(plan.options.deleteEmpty)
        // One baseline per folder, for example "folderBaseline:f1", stored in the peer record.
        val baselineKey = "folderBaseline:${plan.folderId}"
        val active = { checkFolderActive(gate, shouldStart, plan, c) }
        val includes = { path: String -> acceptsPath(categoryNotice, selection, flags, folder, pathFiltered, path) }
        val publication = { it: SyncPublicationRequirement -> local.requirePublication(it == SyncPublicationRequirement.ATOMIC) }
        // Each directory batch is listed on both sides, the local side reporting "prepare"
        // progress and the remote side via batchList pages, then compared with the stored
        // baseline. Risky actions are offered to the receiver, and their status is polled once per
        // second. The remaining actions run over the wire with a fresh trace each, and verified
        // results update the baseline and the marks.
        SyncDirectoryRun.run(
            plan.mode, plan.options, totals, active,
            exchange = { rpc(w, JSONObject(it)) },
            checkLocal = publication,
            discover = { directory ->
                val reply = rpc(w, JSONObject().put("op", "inventory").put("directory", directory))
                val children = reply.getJSONArray("children")
                local.inventory(directory, true) to SyncDirectoryInventory.read(List(children.length()) { children.get(it) }, reply.optLong("files"))
            },
            runDirectory = { batch, count ->
                val progress = SyncFolderBatchProgress(batch.number, count)
                discoveryBatch.element = progress
                val label = batch.label(folder.name)
                val scanning = arrayOfNulls<String>(1)
                val result = SyncDirectoryRun.prepare(
                    batch.path, plan.mode, plan.options,
                    exchange = { rpc(w, JSONObject(it)) },
                    readLocal = {
                        local.batchManifest(batch.path, { scanning[0] = it }) { done, files, bytes, total ->
                            preparationProgress(label, scanning[0], progress, plan, destinationRoot, this, w, gate, shouldStart, c, done, files, bytes, total, false)
                        }
                    },
                    readRemote = {
                        remoteBatch(w, batch.path, label, categoryNotice) { done, files, bytes, total, file ->
                            onScanFile(label, scanning, progress, plan, destinationRoot, this, w, gate, shouldStart, c, done ?: 0, files ?: 0, bytes ?: 0L, total ?: 0L, file)
                        }
                    },
                    loadBaseline = { baseline(store.readPeer(peerId).optJSONObject(baselineKey) ?: JSONObject()) },
                    includesRemote = includes,
                    includesBaseline = { plan.options.includes(it) && includes(it) },
                    review = { actions ->
                        SyncRiskPolicy.reviewBatch(
                            actions, welcome::requireRiskApproval,
                            { rpc(w, JSONObject(it.offerFields())).getString("request") },
                            { rpc(w, JSONObject(SyncRiskBatch.statusFields(it))).getString("decision") },
                            { SyncRiskConsent.create(peerId, peerName, it.files) }, SyncRiskConsent::status, SyncRiskConsent::close,
                            SystemClock::elapsedRealtime, active,
                        ) { Thread.sleep(1_000L) }
                    },
                    checkLocal = publication,
                )
                result.execute(totals, label, plan.folderId, perform = { _, action, counters ->
                    val trace = SyncFileTrace.forAction(UUID.randomUUID().toString(), peerId, plan.folderId, action, plan.root, destinationRoot, deviceName(app), peerName, true)
                    outgoingTrace.element = trace
                    val direction = if (action.kind == SyncPlan.Kind.DOWNLOAD) "RECEIVE" else "SEND"
                    SyncFileActions.executeOverWire(
                        action, SyncFileReceipt.from(trace.id, action), counters, local, welcome.chunkLimit(), active,
                        { rpc(w, JSONObject(it)) }, { it.getLong("offset") }, { SyncStore.decode(it.getString("bytes")) }, SyncStore::encode,
                        progress = { offset -> chunkProgress(id, counters, label, if (direction == "SEND") "Sending" else "Receiving", action, plan, direction, trace, progress, offset) },
                    )
                }, onVerified = { _, _, status, _ -> finishFileTrace(outgoingTrace, status) })
                result
            },
            cleanLocal = { local.cleanupEmptyBatch(it) },
            persistVerified = { directory, result ->
                store.updatePeer(peerId) {
                    // Written inside the peer update, so the baseline checkpoint and the current
                    // send policy come from the same state. pathFiltered is passed as a
                    // one-element array snapshot.
                    persistBaseline(baselineKey, result, directory, plan, c, categoryNotice, selection, flags.element, folder, booleanArrayOf(pathFiltered.element), it)
                }
                // Favourite and pin marks follow the verified files when the receiver supports them.
                if (plan.peer.optInt("_syncMarks") > 0) {
                    // Only the verified local files of this directory send their marks, using
                    // SyncMarks.snapshot.
                    rpc(w, JSONObject().put("op", "applyMarks").put("directory", directory).put("marks", SyncMarks.snapshot(app, local, directory, result.execution.verified.local)))
                }
            },
            blockedCategories = { categoryNotice.json() },
            onDiscovering = { directory, _ -> SyncActivity.update(SyncActivity.current.copy(detail = syncDiscoveryDetail(directory.path))) },
            createLocalDirectory = { local.ensureDirectory(it) },
            createRemoteDirectory = { rpc(w, JSONObject().put("op", SyncDirectoryCreation.operation).put("path", it)) },
        )
    }

    // Fails the run once it has been stopped; files already written stay in place.
    internal fun checkRunActive(sync: DeviceSync, shouldStart: () -> Boolean) {
        // Checks the device-wide sync state and stopped flag first, then the run's own
        // shouldStart.
        sync.guard()
        check(shouldStart()) { "Sync stopped. Completed files are retained." }
    }

    /**
     * The sender's storage guard waits for any duplicate scan with the run checks, checks again,
     * and passes the store revision to the gate with a check that the send policy still matches
     * the plan.
     */
    internal fun categoryGuard(
        sync: DeviceSync,
        senderValidation: SyncRevisionGate,
        shouldStart: () -> Boolean,
        plan: Prepared,
        c: Context
    ) {
        sync.awaitDuplicateScan {
            checkRunActive(sync, shouldStart)
        }
        checkRunActive(sync, shouldStart)
        senderValidation.check(sync.store.revision()) {
            SyncQueuedRun.requireCurrentPolicy(
                plan.policy,
                currentSendPolicy(sync.store.readPeer(plan.peer.getString("id")), c, plan.folderId)
            )
        }
    }

    // The run's category filter: the remote selection and the shared file-type flag are read at
    // each call, since they are learned from the welcome after the folder is opened.
    private fun acceptsPath(
        categoryNotice: SyncCategoryNotice,
        localCategories: SyncContentCategories.Selection,
        remoteCategories: Ref.ObjectRef<Any?>,
        folder: SyncFolders.Folder,
        sharedFileTypes: Ref.BooleanRef,
        path: String
    ) = includeCategory(categoryNotice, localCategories, remoteCategories.element as SyncContentCategories.Selection, folder, sharedFileTypes.element, path)

    // The local folder's guard during a run: stop checks and the send policy.
    private fun checkFolderActive(gate: SyncRevisionGate, shouldStart: () -> Boolean, plan: Prepared, c: Context) =
        categoryGuard(this, gate, shouldStart, plan, c)

    /**
     * Delegates the category decision to the run's SyncCategoryNotice, passing the folder's tool
     * and both sides' selections.
     */
    internal fun includeCategory(
        categoryNotice: SyncCategoryNotice,
        localCategories: SyncContentCategories.Selection,
        remoteCategories: SyncContentCategories.Selection,
        folder: SyncFolders.Folder,
        sharedFileTypes: Boolean,
        path: String
    ) = categoryNotice.includes(localCategories, remoteCategories, folder.tool, path, sharedFileTypes)



    /** Reads the lazily computed progress marks. */
    private fun progressMarksOf(progressMarksDelegate: Lazy<Map<String, SyncProgressMark>>): Map<String, SyncProgressMark> =
        progressMarksDelegate.value

    /**
     * The progress marks are read only when [shareProgressMarks] is set; a
     * failed read yields an empty map.
     */
    private fun sharedProgressMarks(shareProgressMarks: Boolean): Map<String, SyncProgressMark> {
        if (!shareProgressMarks) return emptyMap()
        return runCatching { SyncMarks.progressMarks(app) }.getOrDefault(emptyMap())
    }

    /**
     * Sender-side preparation progress. For example, with label "Photos", 12 of 40 files gives
     * "Photos · Preparing sender · 12 / 40 files". Local scans also send a "prepare" request,
     * which the receiver shows in its activity. Remote scans only update this device's display.
     */
    private fun preparationProgress(
        label: String,
        scanningFile: String?,
        folderBatch: SyncFolderBatchProgress?,
        plan: Prepared,
        destinationRoot: String,
        thisRunCatching: DeviceSync,
        w: SyncWire,
        senderValidation: SyncRevisionGate,
        shouldStart: () -> Boolean,
        c: Context,
        count: Int,
        total: Int,
        bytes: Long,
        size: Long,
        remote: Boolean
    ) {
        val preparation = SyncBatchManifest.Preparation(
            count = count,
            total = total,
            bytes = bytes,
            totalBytes = size
        )
        val side = if (remote) "receiver" else "sender"
        val detail = "$label · Preparing $side · ${preparation.count} / ${preparation.total} files"
        val scan = scanningFile?.takeIf { it.isNotBlank() }?.let { file ->
            SyncFileTrace.forAction(
                id = "scan:$file",
                peer = plan.peer.getString("id"),
                folder = plan.folderId,
                action = SyncPlan.Action(SyncPlan.Kind.UPLOAD, file, file, "", 0, null),
                originRoot = plan.root,
                remoteRoot = destinationRoot,
                originDevice = thisRunCatching.deviceName(app),
                remoteDevice = plan.peer.optString("name", "Paired device"),
                originIsLocal = true
            ).copy(status = if (remote) "Checking receiver" else "Checking source")
        }
        SyncActivity.update(
            SyncActivity.State(
                true,
                false,
                detail,
                preparation.count,
                preparation.total,
                plan.folderId,
                preparation.bytes,
                preparation.totalBytes,
                peerId = plan.peer.getString("id"),
                fileTrace = scan,
                folderBatch = folderBatch
            ),
        )
        if (!remote) {
            val fields = mapOf(
                "op" to "prepare",
                "detail" to detail,
                "total" to preparation.total,
                "completed" to preparation.count,
                "totalBytes" to preparation.totalBytes,
                "completedBytes" to preparation.bytes
            ) + (folderBatch?.fields() ?: emptyMap()) + scanningFile?.let {
                mapOf("file" to it)
            }.orEmpty()
            val started = JSONObject(fields)
            // Each local progress tick rechecks stop and the send policy before the "prepare"
            // request goes out, so a long scan ends soon after either changes.
            categoryGuard(thisRunCatching, senderValidation, shouldStart, plan, c)
            thisRunCatching.rpc(w, started)
        }
    }

    /**
     * Stores the receiver's scanned file in the array shared with the local scan, then shows
     * progress with the remote flag set.
     */
    internal fun onScanFile(
        label: String,
        scanningFile: Array<String?>,
        folderBatch: SyncFolderBatchProgress?,
        plan: Prepared,
        destinationRoot: String,
        thisRunCatching: DeviceSync,
        w: SyncWire,
        senderValidation: SyncRevisionGate,
        shouldStart: () -> Boolean,
        c: Context,
        count: Int,
        total: Int,
        bytes: Long,
        size: Long,
        file: String
    ) {
        scanningFile[0] = file
        preparationProgress(
            label,
            scanningFile[0],
            folderBatch,
            plan,
            destinationRoot,
            thisRunCatching,
            w,
            senderValidation,
            shouldStart,
            c,
            count,
            total,
            bytes,
            size,
            true
        )
    }

    /**
     * Records the byte offset for the progress entry and shows, for example, "Photos · Sending ·
     * a.jpg". The activity update passes throttle as true only when the offset is zero or below.
     */
    private fun chunkProgress(
        id: Long,
        counters: SyncFileActions.Counters,
        label: String,
        phase: String,
        action: SyncPlan.Action,
        plan: Prepared,
        direction: String?,
        trace: SyncFileTrace?,
        folderBatch: SyncFolderBatchProgress?,
        offset: Long
    ) {
        TransferProgress.bytes(id, offset)
        val sample = counters.sample(offset)
        val detail = "$label · $phase · ${action.source}"
        SyncActivity.update(
            SyncActivity.State(
                true,
                false,
                detail,
                sample.completed,
                sample.total,
                plan.folderId,
                sample.bytes,
                sample.totalBytes,
                peerId = plan.peer.getString("id"),
                transferDirection = direction.orEmpty(),
                fileTrace = trace,
                folderBatch = folderBatch
            ),
            throttle = offset <= 0
        )
    }

    /**
     * The existing baseline for this folder is edited in place through the remove and put
     * callbacks, then written back as the only content of the key. The send policy is read from
     * the same state that is being updated.
     */
    private fun persistBaseline(
        baselineKey: String,
        result: SyncDirectoryRun,
        directory: String,
        plan: Prepared,
        c: Context,
        categoryNotice: SyncCategoryNotice,
        localCategories: SyncContentCategories.Selection,
        remoteCategories: Any?,
        folder: SyncFolders.Folder,
        sharedFileTypes: BooleanArray,
        state: JSONObject
    ) {
        val existing = state.optJSONObject(baselineKey)
        val baseline = existing?.optJSONObject("baseline") ?: JSONObject()
        val currentPolicy = currentSendPolicy(
            state,
            c,
            plan.folderId
        )
        result.persistCheckpoint(
            directory,
            plan.policy,
            currentPolicy,
            baseline.keys().asSequence(),
            { plan.options.includes(it) && includeCategory(categoryNotice, localCategories, remoteCategories as SyncContentCategories.Selection, folder, sharedFileTypes[0], it) },
            { baseline.remove(it) },
            { path, values -> baseline.put(path, JSONObject(values)) }
        )
        state.put(baselineKey, JSONObject().put("baseline", baseline))
    }

    /**
     * onFinished runs in the finally block, so the caller is told the outcome even if stopping the
     * service throws.
     */
    private fun finishRun(onFinished: (Boolean, Throwable?) -> Unit, succeeded: Boolean, result: Result<*>) {
        try {
            // Stop the foreground service only when no inbound sync or
            // queued run still needs it.
            if (!receiving.get() && !SyncRunQueue.active)
                app.stopService(Intent(app, SyncService::class.java))
        } finally {
            onFinished(succeeded, result.exceptionOrNull())
        }
    }

    // ---- role: sending (this device is the source) -------------------
    /**
     * Sends files to a paired device. The payload is staged in a temporary
     * folder that is deleted after success or failure.
     */
    fun quickSend(c: Context, peerId: String, payload: QuickSend.Payload, done: (String?) -> Unit) {
        // The caller's thread checks the Quick Send category and claims the slot with no folder
        // id, so activeTransferContext reports nothing during a Quick Send.
        init(c)
        stopped = false
        guard()
        if (!SyncCategories.enabled(store.readPeer(peerId), "quickshare"))
            throw IllegalStateException("Quick Share is off for this device")
        claimTransfer(peerId, "A sync is already running; try again when it finishes")
        val shareId = UUID.randomUUID().toString()
        SyncActivity.update(
            SyncActivity.State(
                true,
                false,
                "Preparing Quick Send",
                peerId = peerId,
                transferDirection = "SEND"
            )
        )
        try {
            val service = Intent(c, SyncService::class.java).putExtra("outgoing", true)
            // The payload URIs travel as the intent's clip data with read permission granted, so
            // the service can open them too.
            if (payload.uris.isNotEmpty()) {
                val clip = ClipData.newRawUri("Quick Send", payload.uris.first())
                payload.uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
                service.clipData = clip
                service.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            ContextCompat.startForegroundService(c, service)
        } catch (t: Throwable) {
            // If the service cannot start, the slot is freed and the activity ended before
            // rethrowing.
            busy.set(false)
            SyncActivity.end("Could not start Quick Send")
            throw t
        }
        worker.execute {
            var transferDir: File? = null
            var transferFolder: SyncFolder? = null
            try {
                val categoryValidation = SyncRevisionGate()
                fun quickGuard() = quickSendQuickGuard(categoryValidation, peerId)
                // The payload is staged into a temporary directory, which quickGuard can abort.
                // The manifest of that copy defines what is sent, and an empty one fails with
                // "Nothing to send".
                transferDir = QuickSend.stage(app, payload, ::quickGuard)
                val folder = SyncFolder(app, transferDir.path, ::quickGuard)
                transferFolder = folder
                val source = folder.manifest().values.toList()
                require(source.isNotEmpty()) { "Nothing to send" }
                val peer = store.readPeer(peerId).getJSONObject("peer")
                val peerName = peer.optString("name", "Paired device")
                QuickShareTransfers.begin(app, shareId, false, peerName, source.map { it.path to it.size })
                var totalBytes = 0L
                source.forEach { totalBytes += it.size }
                // One-slot holder so quickSendBody can add to it as files are committed.
                val completedBytes = Ref.LongRef()
                // The share "quick-send:" plus the share id tells the receiver's serveSession to
                // treat this as a Quick Send session.
                connect(peer, "quick-send:$shareId") { w, welcome ->
                    quickSendBody(peer, source, totalBytes, peerName, shareId, Ref.ObjectRef<File?>().apply { element = transferDir }, peerId, folder, completedBytes, w, welcome)
                }
                QuickShareTransfers.finish(app, shareId, "Completed")
                SyncActivity.complete("Quick Send complete · ${source.size} files verified")
                QuickSend.sent(app, peerId, peerName, source.size)
                main.post { done(null) }
            } catch (t: Throwable) {
                QuickShareTransfers.finish(
                    app,
                    shareId,
                    if (stopped) "Stopped" else "Failed"
                )
                SyncDiagnostics.event("quick_send.failed", error = t)
                SyncActivity.end("Quick Send failed · ${t.message ?: "Connection interrupted"}")
                main.post { done(t.message ?: "Quick Send failed") }
            } finally {
                // The staged copy is closed and deleted whether the send succeeded or failed, and
                // the slot is freed before the service-stop check is posted.
                transferFolder?.close()
                transferDir?.deleteRecursively()
                busy.set(false)
                main.post {
                    if (!receiving.get() && !SyncRunQueue.active)
                        app.stopService(Intent(app, SyncService::class.java))
                }
            }
        }
    }




    /**
     * Runs as the staged folder's guard. It checks the sync state and stop flag, then passes the
     * store revision to the gate with a check that Quick Share is still on for this peer.
     */
    internal fun quickSendQuickGuard(categoryValidation: SyncRevisionGate, peerId: String) {
        guard()
        categoryValidation.check(store.revision()) {
            if (!SyncCategories.enabled(store.readPeer(peerId), "quickshare"))
                throw IllegalStateException("Quick Share is off for this device")
        }
    }

    /**
     * The plan from runPreview. actions, comparedLocal and comparedRemote are left empty there,
     * and policy is checked against the current send policy before and during the run.
     */
    data class Prepared(
        val actions: List<SyncPlan.Action>,
        val peer: JSONObject,
        val root: String,
        val mode: SyncPlan.Mode,
        val options: SyncOptions,
        val folderId: String,
        val remoteId: String,
        val comparedLocal: Map<String, SyncPlan.Entry>,
        val comparedRemote: Map<String, SyncPlan.Entry>,
        val policy: SyncQueuedRun.Policy,
    )

    // Sends the entries over an open wire once the receiver has answered with its welcome.
    private fun quickSendBody(
        peer: JSONObject,
        entries: List<SyncPlan.Entry>,
        total: Long,
        name: String?,
        token: String,
        root: Ref.ObjectRef<File?>,
        peerId: String,
        local: SyncFolder,
        completedBytes: Ref.LongRef,
        w: SyncWire,
        welcome: SyncTransferWelcome,
    ): JSONObject {
        /**
         * These flags come from the receiver's welcome, which connect copied onto the peer, so
         * they describe the receiving device's choices.
         */
        val flags = SyncCategories.readFlags(peer.optJSONObject("_syncCategories"))
        if (!flags.enabled("quickshare")) error("Quick Share is off on the receiving device")
        // Album folders travel as relative paths, which the receiver has to support.
        if (entries.any { it.path.contains("/") } && !peer.optBoolean("_quickAlbums")) {
            // Any path containing "/" counts as an album folder and needs a receiver that
            // announced quickAlbums.
            error("Update obvoTo on the receiving device to share albums as folders")
        }
        if (!welcome.quickSend) error("Update obvoTo on the receiving device to use Quick Send")
        rpc(
            w,
            JSONObject().put("op", "begin").put("total", entries.size).put("totalBytes", total)
                .put("files", JSONArray().apply {
                    entries.forEach { put(JSONObject().put("name", it.path).put("size", it.size)) }
                }),
        )
        SyncRunBanners.started("Quick Send", name!!, true)
        /**
         * Every file request repeats the totals with its progress so far. For the third of 5 files
         * after 3,000 bytes were sent, it carries completed 2 and completedBytes 3,000.
         */
        fun request(entry: SyncPlan.Entry, op: String, index: Int): JSONObject = JSONObject()
            .put("op", op).put("path", entry.path).put("hash", entry.hash).put("size", entry.size)
            .put("total", entries.size).put("totalBytes", total)
            .put("completed", index).put("completedBytes", completedBytes.element)

        entries.forEachIndexed { index, entry ->
            QuickShareTransfers.thumbnail(
                app,
                token,
                entry.path,
                File(root.element, entry.path),
            )
            // Re-check pairing and the Quick Share setting before each file.
            SyncUnpair.requireActive(store.readPeer(peerId), peerId)
            if (!SyncCategories.enabled(store.readPeer(peerId), "quickshare")) {
                error("Quick Share is off for this device")
            }
            // Ask the receiver where to resume this file.
            val progress = rpc(w, request(entry, "offset", index))
            // The receiver says where to resume the file, and the offset must lie within the file.
            // For a 10-byte file with 4 bytes already written, sending starts at byte 4.
            var offset = progress.getLong("offset").also { require(it in 0..entry.size) }
            val preferred = welcome.chunkLimit()
            while (offset < entry.size) {
                val bytes = local.read(entry.path, offset, preferred)
                // An empty read would never advance the offset, so it fails the file instead of
                // looping forever.
                check(bytes.isNotEmpty())
                rpc(w, request(entry, "write", index).put("offset", offset).put("bytes", SyncStore.encode(bytes)))
                offset += bytes.size
                QuickShareTransfers.progress(app, token, entry.path, entry.size, offset)
                SyncActivity.update(
                    SyncActivity.State(
                        true,
                        false,
                        "Sending · ${entry.path}",
                        index,
                        entries.size,
                        "",
                        completedBytes.element + offset,
                        total,
                        peerId = peerId,
                        transferDirection = "SEND",
                    ),
                    true,
                )
            }
            rpc(w, request(entry, "commit", index))
            QuickShareTransfers.progress(app, token, entry.path, entry.size, entry.size, true)
            // The running byte total moves forward only after the commit, so it counts verified
            // files only.
            completedBytes.element += entry.size
            SyncActivity.update(
                SyncActivity.State(
                    true,
                    false,
                    "Verified ${index + 1} / ${entries.size}",
                    index + 1,
                    entries.size,
                    "",
                    completedBytes.element,
                    total,
                    peerId = peerId,
                    transferDirection = "SEND",
                ),
            )
        }
        /**
         * After every file is committed, "finish" reports the count as changes, and the receiver
         * publishes the staged files.
         */
        return rpc(w, JSONObject().put("op", "finish").put("changes", entries.size))
    }

    private fun quickSendFailed(done: (String) -> Unit, thrown: Throwable) =
        done(thrown.message ?: "Could not send")

    /**
     * Ends every kind of activity: auto-run, quick taps, scheduled and queued runs, discovery and
     * pairing. stopped is set before the sockets are closed, so threads woken by the close already
     * see it. For example, rpc then does not mark the failure as retryable.
     */
    fun stop(notify: Boolean = true) {
        SyncAutoRun.disarm()
        quickTapStop?.invoke(); QuickTapTransfer.stop()
        SyncScheduleJobService.cancelRequested()
        SyncRunQueue.cancel()
        SyncLanDiscovery.stop()
        SyncDiagnostics.event("stop.requested", mapOf("active" to busy.get()))
        SyncPairing.stop(); stopped = true; runCatching { connection?.close() }; runCatching { listener?.close() }
        listener = null; prepared = null
        if (notify) { tell("Stopped · completed files retained"); SyncActivity.end("Stopped · completed files retained") }
    }

    /**
     * The selected peer is the default. The prepared plan is cleared because it may target the
     * peer being unpaired.
     */
    fun unpair(c: Context, id: String = SyncPeers.selected(config(c))) {
        init(c)
        SyncUnpair.begin(c, id)
        prepared = null
    }

}
