package app.iso.gk.sync

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import app.iso.gk.billing.ProAccess
import app.iso.gk.utils.BackupReadOnly
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

object DeviceSync {

    /**
     * 30 × 60,000 ms = 1,800,000 ms, so the listener closes after 30 idle minutes.
     */
    private const val RECEIVE_IDLE_MS = 30 * 60_000L

    private lateinit var app: Application

    private val main = Handler(Looper.getMainLooper())

    private val status = MutableLiveData("Ready to set up")

    @Volatile private var listener: SyncTransport.Listener? = null

    @Volatile private var stopped = false

    @Volatile private var quickTapStop: (() -> Unit)? = null

    @Volatile private var activeFolder: Pair<String, String>? = null

    @Volatile private var activeLocalPath: String? = null

    private val busy = AtomicBoolean(false)
    private val receiving = AtomicBoolean(false)
    val accessAllowed: Boolean
        get() = ProAccess.active

    val folderAccessAllowed: Boolean
        get() = accessAllowed || store.freeRunAllowed()

    /**
     * True while the listener thread is alive or a transfer holds the busy flag.
     */
    val isRunning: Boolean get() = receiving.get() || busy.get()

    fun enabled(c: Context): Boolean { init(c); return store.enabled() }

    fun setPeerEnabled(
        c: Context,
        peer: String,
        value: Boolean,
        done: (String?) -> Unit,
    ) {
        init(c)
        SyncControlEdits.submit(c, done) {
            store.updatePeer(peer) { SyncPeerControl.set(it, value) }
            // A peer that is switched off also loses any runs already queued for it.
            if (!value) SyncRunQueue.cancelPeer(peer)
            SyncDiagnostics.event(
                "peer.sync_permission",
                mapOf("peer" to SyncDiagnostics.ref(peer), "enabled" to value),
            )
            SyncSchedule.sync(c)
        }
    }

    fun setEnabled(
        c: Context,
        value: Boolean,
        done: (String?) -> Unit = {},
    ) {
        if (!BackupReadOnly.allow(c)) return done(BackupReadOnly.blockedMessage)
        init(c)
        // Stopping happens right away, before the setting is written, so a disabled sync ends even
        // if the write later fails.
        if (!value) {
            stop()
            c.stopService(Intent(c, SyncService::class.java))
        }
        SyncControlEdits.submit(c, {
            // The pairing notice and auto-run fire only when the write succeeded, and auto-run
            // only if sync is still on afterwards.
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

    fun setFolderTrust(c: Context, peerId: String, folderId: String, value: Boolean) {
        if (!BackupReadOnly.allow(c)) return
        init(c)
        store.updatePeer(peerId) { cfg ->
            val folders = SyncFolders.list(cfg)
            // Only a received folder can be trusted; throwing here aborts the peer update.
            if (!folders.any { it.id == folderId && it.received })
                error("Accept this folder first")
            SyncFolders.write(cfg, folders.map {
                if (it.id == folderId) it.copy(trusted = value) else it
            })
        }
        SyncPairing.notifyChanged()
        SyncPairing.refresh(c)
    }

    fun setFolderEnabled(c: Context, peerId: String, folderId: String, value: Boolean) {
        if (!BackupReadOnly.allow(c)) return
        init(c)
        // Only the run for this folder is stopped, and before it is marked disabled.
        if (!value && folderRunning(peerId, folderId)) stop()
        store.updatePeer(peerId) { cfg ->
            SyncFolders.write(cfg, SyncFolders.list(cfg).map {
                if (it.id == folderId) it.copy(enabled = value) else it
            })
        }
        SyncPairing.notifyChanged()
        SyncSchedule.sync(c)
        // Auto-run is posted to the main thread with the application context rather than the
        // caller's.
        if (value) main.post {
            SyncAutoRun.folderEnabled(c.applicationContext, peerId, folderId)
        }
    }

    internal fun claimQuickTap(id: String, cancel: () -> Unit) {
        // The busy flag is shared with folder transfers, so a quick tap and a transfer never
        // overlap.
        if (!busy.compareAndSet(false, true)) error("Another file transfer is running")
        activeLocalPath = null; quickTapStop = cancel
        activeFolder = "nfc:$id" to id; stopped = false
    }

    /**
     * Busy is cleared last, so a new claim cannot see this tap's folder or cancel callback.
     */
    internal fun releaseQuickTap() { quickTapStop = null; activeFolder = null; busy.set(false) }

    // Throws when sync is switched off or has been stopped.
    fun guard() {
        if (!enabled(app)) error("Device sync is off")
        if (stopped) error("Sync stopped. Completed files are retained.")
    }

    private fun awaitDuplicateScan(checkActive: () -> Unit = { guard() }) {
        // Returns at once when no scan runs; otherwise the calling thread blocks until sync gets
        // priority or checkActive throws.
        if (!SyncScanPriority.scanRunning) return
        val waiting = SyncActivity.markWaitingForDuplicateScan()
        try {
            runBlocking {
                SyncScanPriority.awaitSyncPriority(
                    checkActive = checkActive,
                    pause = { delay(SyncScanPriority.POLL_MS) },
                )
            }
        } finally {
            // Runs even when checkActive throws, so the waiting state is always undone.
            SyncActivity.restoreAfterDuplicateScan(waiting)
        }
    }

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

    fun start(c: Context) {
        init(c)
        if (SyncService.backgroundRestricted) {
            error("Sync waiting for Android background access. Open obvoTo to resume.")
        }
        // Clears an earlier stop first; otherwise guard would keep throwing after a stop.
        stopped = false; guard()
        // With the scheduled job running and no service, the listener starts in this process
        // without a foreground service.
        if (SyncScheduleJobService.running && !SyncService.running) {
            serve()
            return
        }
        ContextCompat.startForegroundService(c, Intent(c, SyncService::class.java))
    }

    // Accepts paired-device connections on a background thread until stopped
    // or idle; the idle deadline is reset on each accepted connection.
    internal fun serve() {
        // Only one listener thread at a time; a second call does nothing.
        if (!receiving.compareAndSet(false, true)) return
        Thread({
            var server: SyncTransport.Listener? = null
            val peers = SyncConnections()
            try {
                guard()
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
                // The deadline is checked together with transfers, push, open peer connections and
                // app visibility.
                while (!stopped && !idle.expired(
                        SystemClock.elapsedRealtime(),
                        busy.get() || SyncPush.connected || peers.activeCount > 0 ||
                            SyncConnectionDebug.appVisible,
                    )) {
                    guard()
                    val socket = try {
                        server.accept()
                    } catch (_: SocketTimeoutException) {
                        // A timed-out accept just loops, so stop, idle and guard are re-checked.
                        continue
                    }
                    idle.touch(SystemClock.elapsedRealtime())
                    peers.accept(socket) { peer ->
                        try {
                            handle(peer)
                        } catch (t: Throwable) {
                            SyncDiagnostics.event("connection.failed", throwable = t)
                            // Only the exception class is logged, never its message.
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
                SyncDiagnostics.event("listener.failed", throwable = t)
                tell(t.message ?: "Connection unavailable")
            } finally {
                peers.close()
                runCatching { server?.close() }
                // Identity check keeps a newer listener from being cleared.
                if (listener === server) listener = null
                receiving.set(false)
                main.post {
                    // Re-checked on the main thread, so a transfer or new listener started
                    // meanwhile keeps the service running.
                    if (!busy.get() && !receiving.get()) {
                        app.stopService(Intent(app, SyncService::class.java))
                    }
                }
            }
        }, "obvoto-sync-receiver").start()
    }

}
