package app.iso.gk.sync

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.iso.gk.notes.ToolSyncData
import app.iso.gk.utils.TransferProgress
import java.io.File
import kotlin.jvm.internal.Ref

object DeviceSync {
    @Volatile private var stopped = false
    private lateinit var app: Application
    internal lateinit var store: SyncStore
    private val main = Handler(Looper.getMainLooper())

    private fun runBackground(
        plan: Prepared,
        folder: SyncFolders.Folder,
        shouldStart: () -> Boolean,
        c: Context,
        onFinished: (Boolean, Result<Unit>) -> Unit
    ) {
        // These stay null until set, so teardown only touches what the run actually created.
        var progressId: Long? = null
        var localForIndex: SyncFolder? = null
        var succeeded = false
        // These are ref cells so the transfer lambda can set them and the catch block can still
        // read the last trace.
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
                awaitDuplicateScan { checkRunActive(shouldStart) }
                // Check again after the duplicate scan, which can take long enough for the run to
                // be stopped.
                checkRunActive(shouldStart)
                val selection = SyncCategories.selection(store.readPeer(plan.peer.getString("id")))
                // A disabled category throws here and is reported through the failure path, not as
                // a completed run.
                check(selection.folderEnabled(folder.tool)) { "This sync category is off for this device" }
                if (folder.tool.isNotBlank()) ToolSyncData.reconcile(app, plan.root)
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
                connect(plan.peer.put("_localRoot", plan.root), plan.remoteId) { wire, welcome ->
                    transferActions(flags, plan, pathFiltered, folder, selection, local, categoryNotice, totals, gate, discoveryBatch, id, outgoingTrace, c, shouldStart, wire, welcome)
                }
                // The peer is read again after the transfer, so a category switched off during the
                // run skips this second reconcile.
                if (folder.tool.isNotBlank() && SyncCategories.folderEnabled(store.readPeer(plan.peer.getString("id")), folder.tool)) {
                    ToolSyncData.reconcile(app, plan.root)
                }
                succeeded = true
                val report = totals.report(categoryNotice.blocked)
                // A run with deferred directories is still marked succeeded but is logged as
                // partial.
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
                    // Read the stop flag once so the trace, the peer history and the banner all
                    // agree on "Stopped" versus "Failed".
                    val wasStopped = stopped
                    try {
                        // Only a file trace left in "Transferring" is closed out. Traces that
                        // already reached a final status stay as recorded.
                        outgoingTrace.element?.takeIf { it.status == "Transferring" }?.let { trace ->
                            SyncFileHistory.record(app, trace.copy(status = if (wasStopped) "Stopped" else "Failed", finishedAt = System.currentTimeMillis()))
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
                // Rethrow so `runCatching` yields a failure. The finally block still runs teardown
                // before the result is posted.
                throw t
            } finally {
                // Every teardown step runs even when an earlier one fails; failures are collected.
                try { localForIndex?.flushIndexing() } catch (cleanupError: Throwable) { cleanup.record(cleanupError) }
                // Close only after indexing is flushed.
                try { localForIndex?.close() } catch (cleanupError: Throwable) { cleanup.record(cleanupError) }
                try { progressId?.let(TransferProgress::finish) } catch (cleanupError: Throwable) { cleanup.record(cleanupError) }
                try { releaseTransfer { SyncActivity.end() } } catch (cleanupError: Throwable) { cleanup.record(cleanupError) }
                cleanup.failure?.let { failure ->
                    // Keep the run's own error primary and attach the teardown failure to it.
                    primary?.takeIf { it !== failure }?.addSuppressed(failure)
                    runCatching { SyncDiagnostics.event("run.cleanup_failed", t = failure) }
                }
            }
        }
        // The callback runs on the main looper only after teardown has finished. `succeeded` is
        // true only if the run reached the end of the try block, and `result` carries the rethrown
        // error otherwise.
        main.post { onFinished(succeeded, result) }
    }

}
