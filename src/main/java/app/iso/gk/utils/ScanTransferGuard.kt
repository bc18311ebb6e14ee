/*
 * Coordinates file transfers with duplicate scans by turning media items, tree URIs and
 * destinations into normalized path scopes and testing them for overlap. `transfer` builds a
 * mutation scope, waits out the settings restore gate, and checks running scans on the main
 * thread. Once nothing blocks it, or the user picks Continue, it registers the scope in
 * `transfers`, runs the work, and unregisters it in `finally`. `blocksScan` lets a scan test
 * itself against those registered transfers. `queuedReady` checks a scope against the queued sync
 * and queued scans kept in the volatile fields.
 */
package app.iso.gk.utils

import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import app.iso.gk.model.MediaItemObj
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object ScanTransferGuard {
    /**
     * Pairs a run number with a scope and its conflict request; entries live in `syncChoices`, and
     * `clearQueuedChoice` removes one and cancels its request.
     */
    internal data class SyncChoice(
        val run: Long,
        val scope: ScanTransferScope,
        val request: TransferConflicts.Request
    )

    /**
     * Keyed by a fresh object per `transfer` call, so two transfers with equal scopes stay
     * separate entries; `transfer` only writes and removes entries on the main dispatcher.
     */
    internal val transfers = mutableMapOf<Any, ScanTransferScope>()
    /**
     * Keyed by progress id, as `clearQueuedChoice` is called with one.
     */
    internal val syncChoices = ConcurrentHashMap<Long, SyncChoice>()

    /**
     * While set, any scope overlapping it makes `queuedReady` hold the caller back or prompt.
     */
    @Volatile
    internal var queuedSync: ScanTransferScope? = null

    /**
     * Replaced as a whole list by `refreshQueuedBlockers`, so readers on other threads see one
     * complete snapshot.
     */
    @Volatile
    internal var queuedScans: List<ScanTransferScope> = emptyList()

    @Volatile
    internal var queuedSyncRun: Long = 0L

    // Maps the /sdcard and /storage/self/primary aliases onto the external
    // storage directory and any other path onto its canonical volume path.
    internal fun path(value: String): String {
        // The trailing slash is trimmed so joining doesn't double it; with storage at
        // "/storage/emulated/0", "/sdcard/DCIM" becomes "/storage/emulated/0/DCIM". Matching the
        // exact alias or alias plus "/" keeps "/sdcardx" from matching.
        val sdcard = Environment.getExternalStorageDirectory().absolutePath.trimEnd('/')
        val path = when {
            value == "/sdcard" || value.startsWith("/sdcard/") ->
                sdcard + value.removePrefix("/sdcard")
            value == "/storage/self/primary" || value.startsWith("/storage/self/primary/") ->
                sdcard + value.removePrefix("/storage/self/primary")
            else -> StorageTreePath.canonicalVolumePath(value)
        }
        // Normalizing folds "." and ".." segments, and the final trim makes "/a/b/" and "/a/b"
        // compare equal.
        return File(path).toPath().normalize().toString().trimEnd('/')
    }

    /**
     * Resolves a folder URI to a path: file URIs directly, and external-storage tree URIs from
     * their "volume:relative" id. Any other provider, or a failed lookup, gives null. Example:
     * "primary:DCIM/Camera" maps to the external storage directory plus "/DCIM/Camera".
     */
    internal fun treePath(uri: Uri): String? {
        if (uri.scheme == "file") return uri.path?.let { path(it) }
        if (uri.authority != "com.android.externalstorage.documents") return null
        return runCatching {
            // A null id throws here and `runCatching` turns it into a null result.
            val documentId = DocumentsContract.getTreeDocumentId(uri)!!
            val volume = documentId.substringBefore(':')
            val relative = documentId.substringAfter(':', "")
            val root = if (volume == "primary") {
                Environment.getExternalStorageDirectory().absolutePath
            } else {
                "/storage/$volume"
            }
            path("$root/$relative")
        }.getOrNull()
    }

    /**
     * Builds a scan-style scope from item folders, an optional destination and resolved trees.
     * `unknown` is set when a tree can't be resolved or an item has no folder path.
     */
    fun scope(
        items: List<MediaItemObj>,
        trees: List<Uri> = emptyList(),
        destination: String? = null,
        includeUris: Boolean = true
    ): ScanTransferScope {
        // Resolved once so the folder set and the `unknown` flag use the same results.
        val treePaths = trees.map { treePath(it) }
        return ScanTransferScope(
            folders = buildSet {
                items.mapNotNullTo(this) { it.folderPath?.takeIf(String::isNotBlank)?.let(::path) }
                destination?.let { add(path(it)) }
                treePaths.filterNotNullTo(this)
            },
            uris = if (includeUris) items.mapNotNull { it.uri?.toString() }.toSet() else emptySet(),
            unknown = treePaths.any { it == null } || items.any { it.folderPath.isNullOrBlank() }
        )
    }

    /**
     * Unlike `scope`, records exact source file paths, plus target file paths when the destination
     * is absolute, so only the touched files are covered.
     */
    fun mutationScope(
        items: List<MediaItemObj>,
        destination: String,
        destinationFolders: Map<String, String> = emptyMap()
    ): ScanTransferScope {
        val source = items.map { item ->
            val uri = item.uri
            // Order matters: a folder path wins over the URI, and a URI from another provider
            // leaves the source null, which marks the scope unknown.
            when {
                !item.folderPath.isNullOrBlank() ->
                    path(File(item.folderPath, item.nameRaw ?: item.name).path)
                uri == null -> null
                uri.scheme == "file" -> uri.path?.let(::path)
                uri.authority == "com.android.externalstorage.documents" -> runCatching {
                    // Uses the document id rather than the tree id because an item URI names a
                    // single document.
                    val documentId = DocumentsContract.getDocumentId(uri)!!
                    val volume = documentId.substringBefore(':')
                    val relative = documentId.substringAfter(':', "")
                    val root = if (volume == "primary") {
                        Environment.getExternalStorageDirectory().absolutePath
                    } else {
                        "/storage/$volume"
                    }
                    path("$root/$relative")
                }.getOrNull()
                else -> null
            }
        }
        val folders = buildSet<String> {
            items.forEachIndexed { index, item ->
                val relative = item.nameRaw ?: item.name
                source[index]?.let { add(it) }
                // Only an absolute destination names a target file path.
                if (destination.startsWith('/')) {
                    // Per-folder targets are looked up by the item's source folder, with "" for
                    // none; e.g. "/a" mapped to "/b" sends "x.jpg" to "/b/x.jpg", and unmapped
                    // folders fall back to `destination`.
                    val itemDestination = destinationFolders[item.folderPath.orEmpty()] ?: destination
                    add(path(File(itemDestination, relative).path))
                }
            }
        }
        return ScanTransferScope(
            folders = folders,
            uris = items.mapNotNull { it.uri?.toString() }.toSet(),
            unknown = source.any { it == null }
        )
    }

    /** The item with the size and modification time its file has now. */
    fun freshItem(item: MediaItemObj): MediaItemObj {
        val file = File(item.folderPath ?: return item, item.nameRaw ?: item.name)
        // A missing file or a directory keeps the old values; milliseconds become seconds, so
        // 12345678 gives 12345.
        return if (file.isFile) item.copy(size = file.length(), dateModified = file.lastModified() / 1000) else item
    }

    fun blocksScan(request: DuplicateScanSession.Request): Boolean =
        transfers.values.any { it.overlaps(request.transferScope) }

    /**
     * Only actively running scans block: finished, paused or resume-queued ones are skipped, since
     * queued ones are tracked in `queuedScans` instead.
     */
    internal fun conflicts(scope: ScanTransferScope): List<DuplicateScanSession.Request> =
        DuplicateScanSession.runningRequests().filter { request ->
            val state = request.model.state.value
            !request.finished && state != null && state.running && !state.paused &&
                !state.resumeQueued && scope.overlaps(request.transferScope)
        }

    suspend fun refreshQueuedBlockers() {
        withContext(Dispatchers.Main) {
            // Reads scan state and publishes the list on the main thread.
            queuedScans = DuplicateScanSession.runningRequests()
                .filter { request -> !request.finished && request.model.state.value?.resumeQueued == true }
                .map { it.transferScope }
        }
    }

    fun clearQueuedChoice(id: Long) {
        // Removing first means a repeated call returns early; the cancel is posted to the main
        // thread and skipped if the request was already answered.
        val request = syncChoices.remove(id)?.request ?: return
        Handler(Looper.getMainLooper()).post {
            if (!request.answer.isCompleted)
                TransferConflicts.answer(
                    request,
                    TransferConflicts.Decision(TransferConflicts.Action.CANCEL)
                )
        }
    }

    /**
     * Returns false while the caller must wait and true when it may go on, and also true when the
     * progress has been told to stop or cancelled here.
     */
    suspend fun queuedReady(
        scope: ScanTransferScope,
        progressId: Long?,
        waitForScans: Boolean
    ): Boolean {
        if (progressId != null && TransferProgress.shouldStop(progressId)) return true
        // Without a progress id, or while not in the foreground, an overlapping sync just returns
        // false. Likewise an unanswered prompt, so the caller polls again. When no sync overlaps,
        // any stored choice for this progress is cleared.
        queuedSync?.takeIf { it.overlaps(scope) }?.let { active ->
            if (progressId == null) return false
            TransferProgress.waitingForSync(progressId)
            val notified = TransferProgress.snapshot(progressId)?.foreground == true
            if (!notified) return false
            // Offers Continue/Cancel for this sync and waits until it is answered.
            val request = withContext(Dispatchers.Main) { queuedReadyRequest(progressId, active, scope) } ?: return false
            if (!request.answer.isCompleted) return false
            when (request.answer.await().action) {
                TransferConflicts.Action.CONTINUE_SCAN -> Unit
                TransferConflicts.Action.CANCEL -> {
                    TransferProgress.cancel(progressId)
                    return true
                }
                else -> return false
            }
        } ?: progressId?.let { clearQueuedChoice(it) }
        // Queued scans only hold the caller back when it asks for that.
        if (waitForScans && queuedScans.any { it.overlaps(scope) }) {
            progressId?.let(TransferProgress::waitingForScan)
            return false
        }
        return true
    }

    /**
     * Returns the work's result, or null when stopped, cancelled, or blocked without a progress id
     * to prompt with.
     */
    suspend fun <T> transfer(
        items: List<MediaItemObj>,
        destination: String,
        progressId: Long?,
        copyOnly: Boolean = false,
        onWaiting: (() -> Unit)? = null,
        waitWithoutPrompt: Boolean = false,
        destinationFolders: Map<String, String> = emptyMap(),
        work: suspend () -> T
    ): T? {
        val scope = mutationScope(items, destination, destinationFolders)
        val owner = Any()
        // With `waitWithoutPrompt` the loop just polls every 250 ms without asking.
        var agreedToWait = waitWithoutPrompt
        try {
            while (true) {
                // Nothing proceeds while a settings restore is active.
                while (SettingsRestoreGate.active.get()) delay(250)
                if (progressId != null && TransferProgress.shouldStop(progressId)) return null
                val blockers = withContext(Dispatchers.Main) {
                    // The transfer is registered only once no running scan overlaps it.
                    conflicts(scope).also { if (it.isEmpty()) transfers[owner] = scope }
                }
                if (blockers.isEmpty()) break
                onWaiting?.invoke()
                // With no progress id there is no way to ask the user, so it gives up.
                progressId ?: return null
                TransferProgress.waitingForScan(progressId)
                if (agreedToWait) {
                    delay(250)
                    continue
                }
                val request = TransferConflicts.Request(
                    progressId,
                    "Duplicate scan in progress",
                    0L,
                    0L,
                    0L,
                    0L,
                    scanLabels = blockers.map { it.label },
                    copyOnly = copyOnly
                )
                when (TransferConflicts.ask(request).action) {
                    TransferConflicts.Action.CONTINUE_SCAN -> {
                        // Continue registers the scope despite the overlap, so scans see it
                        // through `blocksScan`.
                        withContext(Dispatchers.Main) { transfers[owner] = scope }
                        break
                    }
                    TransferConflicts.Action.WAIT_SCAN -> {
                        agreedToWait = true
                        delay(250)
                    }
                    else -> {
                        // Any other answer cancels the progress and skips the work.
                        TransferProgress.cancel(progressId)
                        return null
                    }
                }
            }
            // Checked again because a stop can arrive while waiting or prompting.
            if (progressId != null && TransferProgress.shouldStop(progressId)) return null
            return work()
        } finally {
            // NonCancellable keeps this removal running even when the coroutine is cancelled; on
            // an early return before registering it removes nothing.
            withContext(NonCancellable + Dispatchers.Main) { transfers.remove(owner) }
        }
    }
}
