package app.iso.gk.sync

import android.app.Application
import android.os.SystemClock
import app.iso.gk.utils.ObvoToStorage
import app.obvoto.shared.screens.SyncFolderProgressSample
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.json.JSONObject

object DeviceSync {
    private lateinit var app: Application
    internal lateinit var store: SyncStore
    private val busy = AtomicBoolean(false)

    /**
     * Closes the trace only while it is still "Transferring", so repeated calls record one history
     * entry per file and never overwrite a final status.
     */
    private fun finishFileTrace(trace: Ref.ObjectRef<SyncFileTrace?>, status: String) {
        val openTrace = trace.element ?: return
        if (openTrace.status != "Transferring") return
        // The copy with the final status goes into both the file history and the live activity
        // state, so the two stay in step.
        trace.element = openTrace.copy(status = status, completedAt = System.currentTimeMillis())
        SyncFileHistory.record(app, trace.element!!)
        SyncActivity.update(SyncActivity.current.copy(incomingFileTrace = trace.element))
    }

    /**
     * The current busy flag goes to the unpair handler, so it knows whether a run is in progress
     * when the request arrives.
     */
    private fun receiveUnpair(ack: Ref.ObjectRef<JSONObject>, candidate: SyncUnpair.Candidate, message: JSONObject, requester: JSONObject) { ack.element = SyncUnpair.receive(requester, candidate, message, System.currentTimeMillis(), runBusy = busy.get()) }

    /**
     * A null folderId means a mapped folder, which also needs this peer's sync to be on; a
     * non-null folderId writes into the shared receive folder.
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
        // For a mapped folder, a null id throws here instead of failing the check.
        check(folderId != null || store.peerEnabled(id!!)) { "Sync with this device is off" }
        // The category signature is rebuilt from the live peer record and must equal the one the
        // session started with.
        categoryValidation.check(store.revision()) {
            val live = store.readPeer(id!!)
            check(
                SyncCategories.transferSignature(live, folder?.tool.orEmpty(), custom = folderId != null) ==
                    categoriesSignature
            ) { "Sync categories changed; run again with the updated choices" }
        }
    }

    /**
     * For a mapped folder the root is its path and every file must pass the category notice;
     * quickRoot is read only when folderId is set, and then every file is accepted.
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
        root = if (folderId == null) folder?.path ?: error("Shared folder is unavailable; choose another folder mapping") else quickRoot.value.path,
        onScanMiss = { categoryGuard(folderId, id, categoryValidation, folder, categoriesSignature) },
        options = sessionOptions,
        accepts = { file -> folderId != null || categoryNotice.includes(sessionCategories, remoteCategories, folder?.tool.orEmpty(), file, sharedFileTypes) },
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
        // Without a sample, the byte count falls back to byteOffset clamped at zero, so a negative
        // offset shows as 0. A null id throws.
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
                incomingFileName = incomingFileName.element,
                transferDirection = direction,
                incomingFileTrace = incomingFileTrace.element,
                folderBatch = this.folderBatch,
            ),
            force = true,
        )
    }

    /**
     * The peer record is re-read so that consent, mode, category or cloud-epoch changes made
     * during the transfer are checked against the binding taken at session start.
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
        // A folder that is no longer listed gives a null binding and localEnabled false.
        val currentBinding = current?.let { SyncFolderRequests.receivingBinding(live, it, id) }
        // createFolder is false only for a folder already received with no cloud sync pending.
        SyncReceivingPolicy.requireCurrent(
            baseline = receivingBinding,
            current = currentBinding,
            peerEnabled = SyncPeerControl.enabled(live),
            localEnabled = current?.enabled == true,
            categoryEnabled = SyncCategories.folderEnabled(live, categoryId),
            sessionCategoryRevision = sessionCategories.transferSignature(tool = categoryId),
            currentCategoryRevision = SyncCategories.transferSignature(live, tool = categoryId),
            requireCompatibleSender = {
                check(SyncCategories.acceptsPeer(live, categoryId, requester.optInt("syncCategoryVersion"))) {
                    "Update the sending app to respect device sync categories"
                }
            },
            currentRevision = current != null && SyncFolderRequests.receivingConsent(live, current, id),
            createFolder = !(current != null && current.received && !SyncFolderCloud.pending(live, current.id)),
            currentCloudEpoch = live.optJSONObject("folderCloudEpochs")?.optString(current?.id.orEmpty()).orEmpty(),
            currentTransferCloudEpoch = greeting.cloudEpoch,
        )
    }

    /**
     * A file must pass both the session path filter and the category access check.
     */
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
        // The folder's mode must still match the session's mode, and recycling must be allowed
        // now; otherwise this throws before any progress is published.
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

    private fun fileAllowedForBatch(
        sessionOptions: SyncOptions,
        sessionCategories: SyncContentCategories.Selection,
        remoteCategories: SyncContentCategories.Selection,
        folder: SyncFolders.Folder?,
        sharedFileTypes: Boolean,
        relativePath: String,
    ): Boolean = sessionOptions.includes(relativePath) &&
        SyncCategories.fileAccess(sessionCategories, remoteCategories, folder?.tool.orEmpty(), relativePath, sharedFileTypes).allowed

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
        // The elapsed-realtime clock is monotonic, so throttling is unaffected by wall-clock
        // changes.
        val now = SystemClock.elapsedRealtime()
        // Updates not yet due are dropped, covering the activity state and the wire message alike.
        if (!updates.due(now, completed, total)) return
        val detail = "Preparing · ${requester.optString("label")} · $completed / $total files"
        // A trace is built only when both the scanning file and the source root are non-blank; in
        // that case folder must be non-null.
        val incomingFileTrace = if (scanningFile.element.isBlank() || sourceRoot.isBlank()) null else SyncFileTrace.forAction(
            fileId = "scan:${scanningFile.element}",
            peerId = id!!,
            folderId = folder!!.id,
            action = SyncPlan.Action(SyncPlan.Kind.UPLOAD, scanningFile.element, scanningFile.element, "", 0L, null),
            sourceRoot = sourceRoot,
            destinationRoot = syncFolder.value.root.path,
            peerName = message.getJSONObject("peer").optString("name", "Paired device"),
            localName = deviceName(app),
            canceled = false,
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
                incomingFileTrace = incomingFileTrace,
                folderBatch = progressState.folderBatch,
            ),
            force = true,
        )
        // The peer receives the same counts plus the file currently being scanned.
        wire.send(JSONObject(SyncBatchManifest.progressFields(completed, total, completedBytes, totalBytes)).put("file", scanningFile.element).toString().toByteArray())
    }

    private fun JSONObject.mergeBlocked(categoryNotice: SyncCategoryNotice) { categoryNotice.mergePeer(optJSONObject("blockedCategories")) }

    private fun reportVerified(runReport: SyncPeerRunReport, id: String?, categoryNotice: SyncCategoryNotice, syncFolder: Lazy<SyncFolder>, message: JSONObject) {
        // With two issues, for example blocked categories and skipped risky files, detail holds
        // two lines joined by a newline.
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

}
