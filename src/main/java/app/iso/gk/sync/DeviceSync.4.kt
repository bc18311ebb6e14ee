package app.iso.gk.sync

import android.app.Application
import android.content.Context
import android.os.SystemClock
import app.iso.gk.utils.SettingsRestoreGate
import java.io.EOFException
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Two-way folder sync with paired devices. Only one transfer is admitted at a time, and a
 * per-path baseline records what the local and remote side last had.
 */
object DeviceSync {
    private val worker = Executors.newSingleThreadExecutor()
    private val busy = AtomicBoolean(false)

    @Volatile private var connection: Socket? = null

    @Volatile private var activeFolder: Pair<String, String>? = null

    @Volatile private var activeLocalPath: String? = null
    private var transferGeneration = 0L

    @Volatile private var stopped = false

    internal lateinit var store: SyncStore
    private lateinit var app: Application

    /** Atomically reserve the transfer slot for a peer and folder; throws during backup restore. */
    private fun claimTransfer(
        peerId: String,
        message: String,
        folderId: String = "",
    ) = synchronized(SettingsRestoreGate) {
        // Checked while holding the gate's lock, so a restore cannot start between this check and
        // the claim below.
        if (SettingsRestoreGate.active.get()) error("Wait until backup restore finishes")
        store.inspectUi { cfg ->
            require(peerId in SyncPeers.ids(cfg)) { "Device is no longer paired" }
            check(store.peerEnabled(peerId)) { "Sync with this device is off" }
            SyncUnpair.requireActive(cfg, peerId)
            check(folderId.isBlank() || !SyncFolderCloud.pending(cfg, folderId)) { "Finish the Cloud change before running this folder" }
            // The slot is taken only after every check above passes, so a rejected claim leaves
            // busy false. This runs under the same lock as releaseTransfer, so admission and
            // release cannot interleave.
            check(busy.compareAndSet(false, true)) { message }
            transferGeneration++
            activeFolder = peerId to folderId
            activeLocalPath = SyncFolders.list(SyncPeers.view(cfg, peerId)).firstOrNull { it.id == folderId }?.path
        }
    }

    /** Run [finish] and free the transfer slot while holding the transfer admission lock. */
    private fun releaseTransfer(finish: () -> Unit = {}) = synchronized(SettingsRestoreGate) {
        try {
            finish()
        } finally {
            activeFolder = null
            activeLocalPath = null
            busy.set(false)
        }
    }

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
        // Kept in a volatile field only while the session is open; finally resets it to null.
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
            // Capability flags from the welcome are copied onto the peer object under underscore
            // keys. Missing keys become false, 0 or an empty object.
            peer.put("_quickAlbums", hello.optBoolean("quickAlbums"))
            peer.put("_toolSync", hello.optInt("toolSync"))
            peer.put("_syncCategoryVersion", hello.optInt("syncCategoryVersion"))
            peer.put("_syncCategories", hello.optJSONObject("syncCategories") ?: JSONObject())
            peer.put("_syncBanners", hello.optBoolean("syncBanners"))
            peer.put("_syncMarks", hello.optInt("syncMarks"))
            store.updatePeer(peer.getString("id")) { it.put("remoteFolders", hello.optJSONArray("folders") ?: JSONArray()) }
            val welcome = SyncTransferWelcome.read(hello::optBoolean, hello::optInt, hello::optString)
            return session.use { block(it.wire, welcome) }
        } finally {
            SyncDiagnostics.event("connection.closed")
            // This also closes the session when a step above fails before use is reached.
            session.close()
            connection = null
        }
    }

    private fun rpc(
        w: SyncWire,
        req: JSONObject,
    ): JSONObject {
        val start = SystemClock.elapsedRealtime()
        try {
            guard()
            w.send(req.toString().toByteArray())
            val res = JSONObject(String(w.receive()))
            // Only commit and copy replies are checked for fileConflict, and before the generic
            // error check, so the conflict surfaces as SyncDestinationChanged. The path is cut to
            // 80 characters.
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
            // Runs on success and failure alike. For example, a call taking 5001 ms is logged as
            // slow even if it threw.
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
        val manifest = SyncBatchManifest(directory)
        val request = SyncBatchManifest.request(directory, label)
        // The duplicate scan must finish before the listing request is sent.
        awaitDuplicateScan()
        guard()
        w.send(JSONObject(request).toString().toByteArray())
        while (true) {
            guard()
            val response = JSONObject(String(w.receive()))
            if (response.has("error")) error(response.optString("error"))
            // A directory that changed during listing aborts the whole batch instead of returning
            // a partial manifest.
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
                // Preparing frames only report progress and carry no entries.
                continue
            }
            SyncBatchManifest.receiveEntries(manifest, response)
        }
    }

    private fun baseline(cfg: JSONObject): Map<String, SyncPlan.Seen> {
        val b = cfg.optJSONObject("baseline") ?: return emptyMap()
        return buildMap {
            for (k in b.keys()) {
                val j = b.getJSONObject(k)
                // A missing or empty "l" or "r" is stored as null for that side.
                put(k, SyncPlan.Seen(j.optString("l").ifEmpty { null }, j.optString("r").ifEmpty { null }))
            }
        }
    }

    internal fun requestRemoteRun(
        c: Context,
        peerId: String,
        admitted: List<SyncRunRequest.Folder>,
        done: (String) -> Unit,
    ) {
        // All admission checks run before start, so a rejected request starts nothing. The
        // single-thread worker runs requests one after another.
        check(folderAccessAllowed) { "Free sync supports one device and one folder pair. Upgrade to Pro for more." }
        init(c)
        check(!isTransferring) { "Wait until the current sync finishes" }
        start(c)
        worker.execute { runRequestedFolders(admitted, peerId, c, done) }
    }
}
