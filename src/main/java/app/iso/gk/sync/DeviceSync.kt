package app.iso.gk.sync

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import androidx.lifecycle.MutableLiveData
import app.iso.gk.BuildConfig
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.SettingsRestoreGate
import java.io.File
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object DeviceSync {
    // The port depends on the Android user profile the app runs in.
    val PORT: Int
        get() = SyncProfilePorts.data(Process.myUid() / 100000, BuildConfig.DEBUG)

    private lateinit var app: Application
    internal lateinit var store: SyncStore
    private var prepared: Prepared? = null
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    val status = MutableLiveData("Ready to set up")
    private val busy = AtomicBoolean()
    private val receiving = AtomicBoolean()
    private val warmWorker = Executors.newSingleThreadExecutor()
    private val warming = AtomicBoolean()
    private val readyCallbacks = CopyOnWriteArrayList<() -> Unit>()
    private var transferGeneration = 0L
    @Volatile
    private var activeLocalPath: String? = null
    @Volatile
    private var activeFolder: Pair<String, String>? = null
    @Volatile
    private var stopped = false
    @Volatile
    private var listener: SyncTransport.Listener? = null
    @Volatile
    private var connection: Socket? = null
    @Volatile
    private var quickTapStop: (() -> Unit)? = null

    /**
     * Reads the path and the generation under the same lock, so the pair always belongs to one
     * transfer. Returns null when no transfer is busy.
     */
    fun activeTransferContext(): Pair<Long, String>? =
        synchronized(SettingsRestoreGate) {
            val path = activeLocalPath ?: return@synchronized null
            if (!busy.get()) return@synchronized null
            transferGeneration to path
        }

    /**
     * Returns the running folder's key only when one of the edited paths touches it. A blank
     * folder id never matches.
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
     * Takes no lock. The path and the busy flag are read separately and may come from different
     * moments.
     */
    fun activeTransferPath(): String? {
        val path = activeLocalPath
        return path.takeIf { busy.get() }
    }

    fun folderRunning(peer: String, id: String) =
        busy.get() && activeFolder == (peer to id)

    /**
     * Runs once; later calls return early because the store is already set. The stale quick-send
     * cleanup is queued once, off the caller's thread.
     */
    @Synchronized
    fun init(c: Context) {
        if (::store.isInitialized) return
        app = c.applicationContext as Application
        SyncDiagnostics.init(app)
        store = SyncStore(app)
        warmWorker.execute {
            runCatching { QuickSend.cleanupStale(app) }.onFailure {
                SyncDiagnostics.event("quick_send.cleanup_failed", cause = it)
            }
        }
    }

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
     * Callbacks always run on the main thread, even when the store is already ready.
     */
    fun whenReady(c: Context, done: () -> Unit) {
        init(c)
        if (store.ready()) {
            main.post { done() }
            return
        }
        readyCallbacks += done
        // Only one warm-up load runs at a time. Later callers just wait in the queue.
        if (!warming.compareAndSet(false, true)) return
        warmWorker.execute {
            val failure = runCatching { store.readUi() }.exceptionOrNull()
            main.post {
                // Cleared before the callbacks run, so a callback can start a fresh load.
                warming.set(false)
                val waiting = ArrayList(readyCallbacks)
                readyCallbacks.clear()
                if (failure == null) {
                    waiting.forEach { it() }
                } else {
                    SyncDiagnostics.event("state.load_failed", cause = failure)
                    status.value = "Sync settings could not be loaded. Open Diagnostics for details."
                }
            }
        }
    }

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

    fun configurePeer(c: Context, id: String, change: (JSONObject) -> Unit) {
        init(c)
        if (busy.get()) error("Stop sync before changing settings")
        prepared = null
        store.updatePeer(id, change)
    }

    fun saveNewFolder(c: Context, peerId: String, draft: SyncFolders.Folder) {
        // Returns without saving when BackupReadOnly refuses.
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
        // The offer is only sent while sync is enabled. Otherwise the folder is saved locally
        // only.
        if (enabled(c)) SyncPairing.deliverFolderOffer(c, peerId, draft.id)
    }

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
            // Snapshot of every other folder, so the change is rejected if it alters anything but
            // this folder.
            val before = SyncFolders.list(cfg)
            val others = before.filter { it.id != folderId }
            change(cfg)
            val after = SyncFolders.list(cfg).associateBy { it.id }
            check(others.all { after[it.id] == it }) {
                "Only this folder can be changed"
            }
            // A prepared run for this exact folder no longer matches the saved settings.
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

    fun reorderFolders(c: Context, peerId: String, ids: List<String>) {
        init(c)
        store.updatePeer(peerId) { cfg ->
            val folders = SyncFolders.list(cfg)
            // The new order must list exactly the existing folder ids.
            SyncSavedOrder.requireSameEntries(folders.map { it.id }, ids, "Folder")
            val byId = folders.associateBy { it.id }
            // The revision only moves when the order really changes, for example from 3 to 4.
            // Resending the same order leaves it untouched.
            val wanted = folders.map { it.id } != ids
            if (wanted) {
                SyncFolders.reorder(cfg, ids.map { byId.getValue(it) })
                cfg.put("folderOrderRevision", cfg.optLong("folderOrderRevision") + 1L)
            }
        }
        SyncPairing.notifyChanged()
        SyncPairing.refresh(c, true)
    }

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
            // When nothing is running, any prepared run is dropped. During a transfer, folders
            // that are currently syncing must stay exactly as they were.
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
        // Settings cannot change mid-transfer, and any prepared run is discarded.
        if (busy.get()) error("Stop sync before changing settings")
        prepared = null
        store.update(change)
    }

    internal fun appContext(): Context = app

}
