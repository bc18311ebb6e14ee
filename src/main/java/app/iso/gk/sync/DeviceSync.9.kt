package app.iso.gk.sync

import android.app.Application
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import app.iso.gk.utils.TransferProgress
import app.obvoto.shared.screens.SyncProgressMark
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.Lazy
import kotlin.collections.emptyMap
import kotlin.collections.plus
import kotlin.io.deleteRecursively
import org.json.JSONObject

object DeviceSync {
    private lateinit var app: Application
    @Volatile private var stopped = false

    // Single worker thread: transfers run one after another.
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val busy = AtomicBoolean(false)
    private val receiving = AtomicBoolean(false)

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
        // remote true describes the receiver side, false the sender.
        val side = if (remote) "receiver" else "sender"
        val detail = "$label · Preparing $side · ${preparation.count} / ${preparation.total} files"
        // A null or blank file gives no trace; the "scan:" prefix keeps scan traces apart from
        // transfer ids.
        val scan = scanningFile?.takeIf { it.isNotBlank() }?.let { file ->
            SyncFileTrace.forAction(
                transferId = "scan:$file",
                peerId = plan.peer.getString("id"),
                folderId = plan.folderId,
                action = SyncPlan.Action(SyncPlan.Kind.UPLOAD, file, file, "", 0, null),
                mode = plan.root,
                destinationMode = destinationRoot,
                deviceName = thisRunCatching.deviceName(app),
                peerName = plan.peer.optString("name", "Paired device"),
                remote = true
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
                lastFileTrace = scan,
                batch = folderBatch
            ),
            force = true
        )
        // Only the sender side sends the prepare RPC, and categoryGuard runs before it.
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
            categoryGuard(thisRunCatching, senderValidation, shouldStart, plan, c)
            thisRunCatching.rpc(w, started)
        }
    }

    private fun onScanFile(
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
        // Written into the shared slot so the caller sees the latest file; progress is always
        // reported as receiver side.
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
                currentDirection = direction,
                lastFileTrace = trace,
                batch = folderBatch
            ),
            force = offset > 0
        )
    }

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
        // The remove and put callbacks edit the baseline object in place before it is stored back.
        result.persistCheckpoint(
            directory,
            plan.policy,
            currentPolicy,
            baseline.keys().asSequence(),
            { plan.options.includes(it) && includeCategory(categoryNotice, localCategories, remoteCategories, folder, sharedFileTypes, it) },
            { baseline.remove(it) },
            { path, values -> baseline.put(path, JSONObject(values)) }
        )
        // Replaces the whole entry under baselineKey, so fields other than baseline in an existing
        // entry are dropped.
        state.put(baselineKey, JSONObject().put("baseline", baseline))
    }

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
        init(c)
        // Cleared before guard() so a stop from an earlier run does not abort this one.
        stopped = false
        guard()
        if (!SyncCategories.enabled(getStore().readPeer(peerId), "quickshare"))
            throw IllegalStateException("Quick Share is off for this device")
        claimTransfer(peerId, "A sync is already running; try again when it finishes")
        val shareId = UUID.randomUUID().toString()
        SyncActivity.update(
            SyncActivity.State(
                true,
                false,
                "Preparing Quick Send",
                peerId = peerId,
                sender = true
            )
        )
        try {
            val service = Intent(c, SyncService::class.java).putExtra("outgoing", true)
            // Without URIs no clip is attached; otherwise every URI goes into one ClipData
            // carrying the read grant, so the service can open them.
            if (payload.uris.isNotEmpty()) {
                val clip = ClipData.newRawUri("Quick Send", payload.uris.first())
                payload.uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
                service.clipData = clip
                service.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            ContextCompat.startForegroundService(c, service)
        } catch (t: Throwable) {
            // Releases the transfer claim here because the worker block, whose finally would clear
            // busy, is never queued when the service cannot start.
            busy.set(false)
            SyncActivity.end("Could not start Quick Send")
            throw t
        }
        worker.execute {
            var transferDir: File? = null
            var transferFolder: SyncFolder? = null
            try {
                val categoryValidation = SyncRevisionGate()
                // Used during staging and reads; besides guard(), it repeats the Quick Share
                // check, so turning Quick Share off for this peer aborts the transfer.
                fun quickGuard() {
                    guard()
                    categoryValidation.check(getStore().revision()) {
                        if (!SyncCategories.enabled(getStore().readPeer(peerId), "quickshare"))
                            throw IllegalStateException("Quick Share is off for this device")
                    }
                }
                transferDir = QuickSend.stage(app, payload, ::quickGuard)
                val folder = SyncFolder(app, transferDir.path, ::quickGuard)
                transferFolder = folder
                val source = folder.manifest().values.toList()
                // An empty staged folder ends the run with "Nothing to send" before any connection
                // is made.
                require(source.isNotEmpty()) { "Nothing to send" }
                val peer = getStore().readPeer(peerId).getJSONObject("peer")
                val peerName = peer.optString("name", "Paired device")
                QuickShareTransfers.begin(app, shareId, false, peerName, source.map { it.path to it.size })
                // Sum of staged sizes, e.g. files of 3 and 5 bytes give 8.
                var totalBytes = 0L
                source.forEach { totalBytes += it.size }
                // One-slot array so the connect lambda can add to it; skipped files are counted as
                // completed too.
                val completedBytes = LongArray(1)
                connect(peer, "quick-send:$shareId") { w, welcome ->
                    val batchStart = rpc(
                        w,
                        JSONObject()
                            .put("op", "quickSendStart")
                            .put("token", welcome.token)
                            .put("share", "folder")
                            .put("folder", transferDir!!.name)
                            .put("quickShareId", shareId)
                            .put("totalBytes", totalBytes)
                            .put("filesTotal", source.size)
                    )
                    for (file in source) {
                        guard()
                        QuickShareTransfers.updateFile(
                            app,
                            shareId,
                            file.path,
                            QuickShareTransfers.FILE_ACTIVE,
                            0L,
                            file.size
                        )
                        val content = folder.openForRead(file.path)
                        try {
                            val put = rpc(
                                w,
                                JSONObject()
                                    .put("op", "put")
                                    .put("token", welcome.token)
                                    .put("share", "folder")
                                    .put("folder", transferDir!!.name)
                                    .put("quickShare", true)
                                    .put("quickShareId", shareId)
                                    .put("quickShareTotal", source.size)
                                    .put("mode", "folder")
                                    .put("path", file.path)
                                    .put("size", file.size)
                            )
                            // Exactly file.size bytes follow the put reply on the same wire, so
                            // the request and its stream stay paired in order.
                            w.sendStream(content, file.size)
                            // A put answered "skipped" gets no complete call; any other status
                            // must be confirmed with ok true or the run fails naming that file.
                            if (put.optString("status") != "skipped")
                                require(rpc(w, JSONObject().put("op", "complete")).optBoolean("ok")) {
                                    "File could not be applied: ${file.path}"
                                }
                        } finally {
                            // Closed in finally so a failed rpc or stream does not leave the
                            // staged file open.
                            content.close()
                        }
                        completedBytes[0] += file.size
                        QuickShareTransfers.updateFile(
                            app,
                            shareId,
                            file.path,
                            QuickShareTransfers.FILE_COMPLETE,
                            file.size,
                            file.size
                        )
                        SyncActivity.update(
                            SyncActivity.State(
                                true,
                                false,
                                "Quick Send · ${file.path}",
                                source.indexOf(file) + 1,
                                source.size,
                                null,
                                completedBytes[0],
                                totalBytes,
                                peerId = peerId,
                                sender = true
                            )
                        )
                    }
                    // The acceptance of quickSendStart is checked only after every file has been
                    // streamed, so a refused batch still fails the run before the final complete
                    // round trip.
                    require(batchStart.optBoolean("accepted")) { "Quick Send receipt could not begin" }
                    require(rpc(w, JSONObject().put("op", "complete")).optBoolean("ok")) {
                        "Quick Send verification failed"
                    }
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
                // The folder is closed before its staging directory is deleted, and both run after
                // success or failure.
                transferFolder?.close()
                transferDir?.deleteRecursively()
                busy.set(false)
                // Posted to the main thread; the service stays up while an inbound sync or a
                // queued run still needs it, the same rule as finishRun.
                main.post {
                    if (!receiving.get() && !SyncRunQueue.active)
                        app.stopService(Intent(app, SyncService::class.java))
                }
            }
        }
    }

}
