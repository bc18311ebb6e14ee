/*
 * Keeps every duplicate-scan request (queued, running, paused, finished, and the batch children
 * published from a run) in one ordered list, and lets at most one request run at a time. Entry
 * points such as start, startFolders, restorePaused and restoreHistory create Request records that
 * each own a DuplicateFinderViewModel. runNext takes the first eligible waiting request and starts
 * or resumes its model; watch observes that model's state and, on pause or finish, removes it from
 * active and posts runNext again. The order of requests is the queue order, and moveQueued,
 * runQueuedNow, queueResume and rerun reorder it. Every mutation calls changed, which bumps the
 * changes counter so observers can refresh, and coroutines run on restartScope with
 * Dispatchers.Main.immediate.
 */
package app.iso.gk.utils

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.iso.gk.model.MediaItemObj
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import app.obvoto.shared.controls.DialogPlugin
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

object DuplicateScanSession {
    /**
     * One scan entry. Its mutable flags track the lifecycle (started, finished, removing) and
     * whether the full saved history is in memory (historyLoaded). A request with parentId set is
     * a batch child built by publishBatch from a parent's running model. trees defaults to the
     * single tree when one is given, and hadItems records whether an explicit item list existed at
     * construction, which restoreDeleteInventory later relies on.
     */
    data class Request(
        val id: Long,
        val label: String,
        var items: List<MediaItemObj>?,
        val tree: Uri?,
        val model: DuplicateFinderViewModel,
        var started: Boolean = false,
        var finished: Boolean = false,
        val trees: List<Uri> = listOfNotNull(tree),
        var reviewed: Boolean = false,
        var completionNotified: Boolean = false,
        var parentId: Long? = null,
        var hadItems: Boolean = items != null,
        var historyLoaded: Boolean = true,
        var historyLoading: Boolean = false,
        var historyReadFailed: Boolean = false,
        var historyPersisted: Boolean = false,
        var removing: Boolean = false,
        var historyWriteFailed: Boolean = false,
        var historyOriginalMessage: String? = null,
        var lastAccess: Long = SystemClock.elapsedRealtime(),
        var historyObserver: Observer<DuplicateFinderViewModel.State>? = null,
        var lastRunAt: Long = 0L,
        var completedAt: Long = 0L,
        var preparingInput: Boolean = false,
        var historyLoadGeneration: Long = 0L,
        val afterTransfer: Boolean = false,
        var awaitingAutomationChoice: Boolean = false
    ) {
        /**
         * Set from a saved checkpoint in restorePaused and read once by resumeRecoveredScans,
         * which clears it before queueing the resume so the same scan is not queued twice.
         */
        var resumeOnReopen: Boolean = false
        /**
         * Scope identity used for deduplication. Folder scans key by tree path, or by the
         * normalized URI string when treePath gives null, and ignore items. Item scans key by item
         * URIs, falling back to the model's scannedMedia when items is null. Because the value is
         * lazy it is fixed at first read, so enqueue, prepareQueuedInput and restorePaused read it
         * before items is replaced or set to null. enqueue also checks key != null, so the result
         * may be null.
         */
        val admissionKey by lazy {
            DuplicateScanAdmission.key(
                trees.map { ScanTransferGuard.treePath(it) ?: it.normalizeScheme().toString() },
                if (trees.isNotEmpty()) emptyList()
                else (items ?: model.scannedMedia).mapNotNull { it.uri?.toString() }
            )
        }
        /**
         * Also fixed at first read from items and trees, and forced early for the same reason as
         * admissionKey, because items is later filtered or cleared.
         */
        val transferScope by lazy {
            ScanTransferGuard.scope(
                items.orEmpty(),
                trees
            )
        }
    }

    /**
     * Last issued request id. enqueue raises it to DuplicateScanHistory.maxId and restoreHistory
     * raises it to the largest record id, so new requests and batch children do not reuse saved
     * ids.
     */
    private var sequence = 0L
    /**
     * Queue order matters: runNext starts the first eligible waiting request in this list, so
     * moving an element changes what runs next.
     */
    private val requests = mutableListOf<Request>()
    /**
     * Model handed out by model() when nothing is selected. It is created once and dropped by
     * reloadSavedHistory.
     */
    private var fallback: DuplicateFinderViewModel? = null
    var application: Application? = null
    /**
     * Requests currently handed to a model for scanning. The loop in runNext only starts work
     * while this is empty, so it holds at most one entry when runNext is the only writer.
     */
    val active = linkedMapOf<Long, Request>()
    /**
     * Ids paused by the session itself (scanning turned off, or runQueuedNow) that should be
     * queued to resume on their own. pause() removes the id, so a pause the user asks for stays
     * paused.
     */
    val requeueAfterPause = mutableSetOf<Long>()
    /**
     * Ids inside rerun. isWaiting excludes them, so runNext cannot start a request while its old
     * batches are being removed or its input is being rebuilt.
     */
    private val restarting = mutableSetOf<Long>()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs each
     * launch on the main thread, starting inline when already there.
     */
    private val restartScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * A preference that was never written counts as enabled.
     */
    fun enabled(context: Context): Boolean =
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            .getBoolean("DuplicateScansEnabled", true)
    fun unavailableMessage(context: Context): String = if (enabled(context)) "Unable to queue this scan right now" else "Duplicate scanning is off. Turn it on in Duplicates."
    /**
     * Turning scanning off asks every active request to pause and marks each one for requeue.
     * Turning it on requeues only marked requests whose state already shows paused. Requests still
     * pausing keep their mark, and the paused branch in watch queues them once they reach paused.
     * After that it resumes recovered scans, starts the queue and notifies TransferAutomation.
     */
    fun setEnabled(app: Application, on: Boolean) {
        application = app
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
            .putBoolean("DuplicateScansEnabled", on).apply()
        if (!on) {
            // Iterates a copy because active can change while requests pause, since the observer
            // in watch removes paused requests from it.
            active.values.toList().forEach {
                requeueAfterPause += it.id; pauseRequest(it)
            }
        }
        changed()
        if (on) {
            // An id leaves requeueAfterPause only if queueResume reports success, so a failed
            // attempt is retried by the paused branch in watch or by a later call.
            requests.filter { it.id in requeueAfterPause && it.model.state.value?.paused == true }
                .forEach { if (queueResume(it)) requeueAfterPause -= it.id }
            resumeRecoveredScans()
            runNext()
            TransferAutomation.scanningChanged()
        }
    }
    /**
     * Pairs of a parent diagnosticId and a batch label that the user deleted. publishBatch skips
     * these so a removed batch does not reappear while its parent keeps running.
     */
    private val dismissedBatches = mutableSetOf<Pair<String, String>>()
    /**
     * Counter with no meaning of its own: each change bumps it so LiveData observers fire.
     */
    val changes = MutableLiveData(0L)
    val progress = MutableLiveData(DuplicateFinderViewModel.State())
    /**
     * Id of the request whose running state is mirrored in progress, or -1 when none owns it.
     */
    var progressRequestId = 0L
    private var selected: Request? = null
    /**
     * Last id opened through request(id) with load set. trimLoadedHistory never unloads this one
     * or the selected request.
     */
    private var retainedReadId: Long? = null
    val label: String get() = selected?.label ?: "Media"
    val folderTree: Uri? get() = selected?.tree
    val folderTrees: List<Uri> get() = selected?.trees ?: emptyList()
    /**
     * Returns the selected request's model and loads its history on demand, refreshing lastAccess.
     * With no selection it returns a shared fallback model, so callers always get one.
     */
    fun model(app: Application): DuplicateFinderViewModel {
        application = app
        return selected?.also {
            it.lastAccess = SystemClock.elapsedRealtime()
            if (!it.historyLoaded) DuplicateScanHistory.load(app, it)
        }?.model ?: (fallback ?: DuplicateFinderViewModel(app).also { fallback = it })
    }
    fun selectedId(): Long = selected?.id ?: -1L
    /**
     * With load true the lookup also marks the id as retained and posts the history load to the
     * main looper instead of loading inline. With load false it is a plain lookup that has no side
     * effects.
     */
    fun request(
        id: Long,
        load: Boolean = true
    ): Request? = requests.firstOrNull { it.id == id }?.also {
        if (load) {
            retainedReadId = id
            it.lastAccess = SystemClock.elapsedRealtime()
            if (!it.historyLoaded) application?.let { app ->
                Handler(Looper.getMainLooper()).post {
                    DuplicateScanHistory.load(app, it)
                }
            }
        }
    }
    fun selectedItems() = selected?.items
    /**
     * A request waits when it never started, or when its model has queued a resume. Requests being
     * removed or restarted never count. A paused request whose resumeQueued is false is not
     * waiting, so runNext leaves it alone.
     */
    fun isWaiting(request: Request) =
        !request.removing && !restarting.contains(request.id) &&
            (!request.started || request.model.state.value?.resumeQueued == true)
    fun selectedQueued() = selected?.let(::isWaiting) == true
    fun all() = requests.toList()
    /**
     * Counts a completed scan that has not been marked done and still has matches. When history is
     * unloaded the groups list has been emptied (see trimLoadedHistory), so the stored matchCount
     * is used instead. For example, 3 groups trimmed gives groups empty and matchCount 3, which
     * still counts as unresolved.
     */
    fun hasUnresolvedMatches(request: Request): Boolean {
        val s = request.model.state.value ?: return false
        return !isDone(request.id) && s.completed && if (request.historyLoaded) {
            s.groups.isNotEmpty()
        } else s.matchCount > 0
    }
    /**
     * Only top-level requests count, so batch children do not inflate the badge.
     */
    fun unreadCount() = requests.count { it.parentId == null && hasUnresolvedMatches(it) }
    /**
     * Writes a seen flag keyed by id for every completed top-level request, and does nothing if no
     * application has been set yet.
     */
    fun markCompletedSeen() {
        val prefs = application?.getSharedPreferences("duplicate_seen", Context.MODE_PRIVATE)
            ?: return
        val edit = prefs.edit()
        requests.filter {
            it.parentId == null &&
                it.model.state.value?.completed == true
        }.forEach {
            edit.putBoolean(it.id.toString(), true)
        }
        edit.apply()
        changed()
    }
    /**
     * Unlike hasUnresolvedMatches, this also requires the session to have finished the request and
     * no deletion to be running.
     */
    fun needsAttention(request: Request): Boolean {
        val s = request.model.state.value ?: return false
        return request.finished && !s.busy && hasUnresolvedMatches(request)
    }
    /**
     * Reads false when no application has been set yet.
     */
    fun isDone(id: Long) =
        application?.getSharedPreferences(
            "duplicate_done",
            Context.MODE_PRIVATE
        )?.getBoolean(id.toString(), false) == true
    /**
     * Refuses unless the request is finished and neither running nor deleting. Otherwise it stores
     * the done flag, which removes the request from hasUnresolvedMatches, logs activity and
     * cancels its notification under tag "duplicate:<id>".
     */
    fun markDone(id: Long): Boolean {
        val request = requests.firstOrNull { it.id == id } ?: return false
        val state = request.model.state.value ?: return false
        if (!request.finished || state.running || state.busy) return false
        application?.getSharedPreferences(
            "duplicate_done",
            Context.MODE_PRIVATE
        )?.edit()?.putBoolean(id.toString(), true)?.apply()
        activity(request, "Scan marked done", "Results and fingerprints retained")
        application?.getSystemService(NotificationManager::class.java)
            ?.cancel("duplicate:$id", 4216)
        changed()
        return true
    }

    /**
     * Restarts a scan in its existing entry. It rejects the call when scanning is off, the id is
     * gone, a restart or input preparation is in progress, or a deletion is running. It then marks
     * the id as restarting and updates historyLoadGeneration and historyLoading, the same pair
     * removeScan and restorePaused update before replacing a request's state. The callback gets
     * null on success, or a user-facing message.
     */
    fun rerun(app: Application, id: Long, callback: (String?) -> Unit) {
        if (!enabled(app)) {
            callback(unavailableMessage(app))
            return
        }
        val request = requests.firstOrNull { it.id == id } ?: run {
            callback("Scan is no longer available")
            return
        }
        if (request.id in restarting || request.preparingInput) {
            callback("This scan is still preparing. Please wait a moment.")
            return
        }
        if (request.model.state.value?.busy == true) {
            callback("Wait for deletion to finish before restarting this scan")
            return
        }
        restarting.add(request.id)
        request.historyLoadGeneration += 1
        request.historyLoading = false
        // Folder scans need no item list. Item scans must have a non-empty one, or the restart is
        // abandoned and the restarting mark is released at once.
        fun submit(items: List<MediaItemObj>?) {
            if (request.trees.isEmpty() && items.isNullOrEmpty()) {
                restarting.remove(request.id)
                callback("No saved media is available for this scan. Choose files or folders for a new scan.")
                return
            }
            restartScope.launch {
                try {
                    activity(
                        request,
                        "Restart requested",
                        "Stopping current workers before a fresh scan"
                    )
                    // Workers are stopped before the old batches are removed and the state is
                    // reset, so a running worker does not write into the fresh run.
                    request.model.stopForRestart()
                    // Batch children of this request. Marking them removing takes them out of
                    // isWaiting and blocks canRemoveScan, and their history observers are detached
                    // before their records are deleted.
                    val old = requests.filter { it.parentId == request.id }
                    old.forEach {
                        it.removing = true
                        it.historyObserver?.let { observer ->
                            it.model.state.removeObserver(observer)
                        }
                    }
                    // Wait for pending history writes, then drop the old batches' saved history.
                    suspendCancellableCoroutine<Unit> { continuation ->
                        DuplicateScanHistory.awaitWrites {
                            // No protected keys and no dismissal are passed, so the fresh run can
                            // publish batches with the same labels again once the old children
                            // leave requests.
                            DuplicateScanHistory.remove(
                                app,
                                old.map { it.id }.toSet(),
                                emptySet(),
                                null
                            ) { error ->
                                if (error == null) continuation.resume(Unit)
                                else {
                                    // On failure the children become removable again, and the
                                    // exception reaches the catch below, which reports a retry
                                    // message. requests is left unchanged.
                                    old.forEach { it.removing = false }
                                    continuation.resumeWithException(IllegalStateException(error))
                                }
                            }
                        }
                    }
                    requests.removeAll(old.toSet())
                    clearReviewPreview(request.id)
                    // Everything below resets the entry to a never-run state. historyLoaded is
                    // true because the fresh state now lives only in memory.
                    request.model.prepareFreshRun()
                    request.items = items
                    request.started = false
                    request.finished = false
                    request.reviewed = false
                    request.completedAt = 0L
                    request.completionNotified = false
                    request.historyLoaded = true
                    // Clears the done flag so the restarted scan can count as unresolved again.
                    app.getSharedPreferences("duplicate_done", Context.MODE_PRIVATE).edit()
                        .remove(request.id.toString()).apply()
                    // Removing and re-adding moves the request to the end, so it runs after the
                    // requests that are already waiting.
                    requests.remove(request)
                    requests.add(request)
                    selected = request
                    request.model.state.value =
                        DuplicateFinderViewModel.State(
                            message =
                                "Queued — restarting scan from the beginning"
                        )
                    activity(
                        request,
                        "Scan restarted",
                        "Fresh scan in the same entry; fingerprints retained"
                    )
                    // Released before prepareQueuedInput and runNext so isWaiting sees the request
                    // as waiting. The finally block repeats the release for the failure path.
                    restarting.remove(request.id)
                    prepareQueuedInput(app, request)
                    changed()
                    runNext()
                    callback(null)
                } catch (e: Exception) {
                    callback("Could not restart scan. Please retry.")
                } finally {
                    restarting.remove(request.id)
                }
            }
        }
        when {
            // Picks the input source: folder scans rescan their trees, otherwise the saved item
            // list, then the model's scanned media. Only if all of these are empty does it read
            // the item inventory from saved history, which may fail asynchronously.
            request.trees.isNotEmpty() -> submit(null)
            !request.items.isNullOrEmpty() -> submit(request.items)
            request.model.scannedMedia.isNotEmpty() -> submit(request.model.scannedMedia)
            else -> DuplicateScanHistory.rerunInventory(app, request) { result ->
                result.onSuccess(::submit)
                    .onFailure {
                        restarting.remove(request.id)
                        callback("Could not read saved scan. Please retry.")
                    }
            }
        }
    }

    /**
     * Marks the entry reviewed once. It only does so when its history is loaded and the scan
     * completed, and repeated calls change nothing.
     */
    fun markReviewed(id: Long) {
        val request = request(id, false) ?: return
        if (!request.historyLoaded || request.reviewed ||
            request.model.state.value?.completed != true
        ) return
        request.reviewed = true
        application?.let { DuplicateScanHistory.reviewed(it, id) }
        changed()
    }

    fun waitingCount() = requests.count(::isWaiting)

    /**
     * Reorders among waiting requests only. Non-waiting requests keep their slots, and the waiting
     * ones are written back into the waiting slots in the new order. For example, with [A running,
     * B, C, D], moving D onto B gives waiting [D, B, C], and the list becomes [A, D, B, C].
     * Positions in the log are 1-based within the waiting list.
     */
    fun moveQueued(fromId: Long, toId: Long): Boolean {
        val waiting = requests.filter(::isWaiting).toMutableList()
        val from = waiting.indexOfFirst { it.id == fromId }
        val to = waiting.indexOfFirst { it.id == toId }
        if (from < 0 || to < 0 || from == to) return false
        waiting.add(to, waiting.removeAt(from))
        var n = 0
        for (i in requests.indices)
            if (isWaiting(requests[i])) requests[i] = waiting[n++]
        activity(waiting[to], "Queue reordered", "Moved from position ${from + 1} to ${to + 1}")
        changed()
        return true
    }

    /**
     * Moves a waiting request ahead of the running one and pauses the running one so it can start
     * next. It is refused when scanning is off, the request is not waiting, a transfer blocks its
     * folder, or any running request is deleting or has a deletion queued.
     */
    fun runQueuedNow(id: Long): Boolean {
        if (application?.let(::enabled) != true) return false
        val request = requests.firstOrNull { it.id == id && isWaiting(it) } ?: return false
        if (ScanTransferGuard.blocksScan(request)) return false
        val running = active.values.toList()
        if (running.any { it.model.state.value?.let { state -> state.busy || state.deleteQueued } == true }) {
            return false
        }
        requests.remove(request)
        // The insertion point is the first running or waiting entry. For example, [R running, W1,
        // X] with X chosen becomes [X, R, W1]. R is marked for requeue, and once it reaches
        // paused, queueResume moves it to the end.
        val firstWaiting = requests.indexOfFirst {
            it in running || isWaiting(it)
        }
        requests.add(if (firstWaiting < 0) requests.size else firstWaiting, request)
        running.forEach {
            requeueAfterPause += it.id
            pauseRequest(it)
        }
        activity(
            request,
            "Run requested",
            "Moved to the front; waiting for the current scan to save progress"
        )
        changed()
        // R is still in active here, so runNext does nothing until watch sees R paused, removes it
        // and posts runNext.
        runNext()
        return true
    }

    /**
     * A user pause drops the requeue mark so the scan stays paused instead of rejoining the queue
     * by itself.
     */
    fun pause(id: Long) {
        active[id]?.let {
            requeueAfterPause -= id
            pauseRequest(it)
        }
    }

    /**
     * Each activity record carries a snapshot of the current waiting requests along with the title
     * and message.
     */
    internal fun activity(request: Request, title: String, message: String) {
        application?.let {
            DuplicateActivityHistory.recordActivity(
                it,
                request,
                title,
                message,
                requests.filter(::isWaiting)
            )
        }
    }
    /**
     * Queued requests count as work even when nothing is running, which reloadSavedHistory relies
     * on.
     */
    fun hasWork() = active.isNotEmpty() || waitingCount() > 0
    fun runningRequests() = active.values.toList()

    /**
     * True only when the selected request is an item scan whose admission key matches a key built
     * from these items the same way enqueue builds it. A selected folder scan always gives false.
     */
    fun sameScope(items: List<MediaItemObj>) = selected?.let { request ->
        request.trees.isEmpty() && request.admissionKey == DuplicateScanAdmission.key(
            emptyList(),
            items.mapNotNull { it.uri?.toString() }
        )
    } == true

    /**
     * Selecting clears a previous history read failure so the load is tried again, and loads
     * history if needed.
     */
    fun select(id: Long) {
        requests.firstOrNull { it.id == id }?.let {
            selected = it
            it.historyReadFailed = false
            it.lastAccess = SystemClock.elapsedRealtime()
            application?.let { app ->
                if (!it.historyLoaded) DuplicateScanHistory.load(app, it)
            }
            changed()
        }
    }

    internal fun changed() {
        changes.value = (changes.value ?: 0L) + 1L
    }

    /**
     * Live review groups are kept for one scan at a time. Setting a preview for another id
     * replaces the previous one.
     */
    private var previewScanId = -1L
    private var previewGroups = emptyList<List<DuplicateFinderViewModel.Entry>>()

    fun setReviewPreview(
        id: Long,
        groups: List<List<DuplicateFinderViewModel.Entry>>
    ) {
        previewScanId = id
        previewGroups = groups
    }

    fun clearReviewPreview(id: Long) {
        if (previewScanId == id) {
            previewScanId = -1L
            previewGroups = emptyList()
        }
    }

    /**
     * While a scan is running and has a preview, the preview is shown; otherwise the model's
     * current groups are. An unknown id or null state gives an empty list.
     */
    fun reviewGroups(
        id: Long
    ): List<List<DuplicateFinderViewModel.Entry>> {
        val state = request(id, false)?.model?.state?.value ?: return emptyList()
        return if (state.running && previewScanId == id) previewGroups
        else state.groups
    }


    /**
     * Searches from the end of the list, so when a media id appears in several requests the one
     * queued or moved last wins.
     */
    fun findGroup(id: Long) =
        requests
            .asReversed()
            .firstNotNullOfOrNull { request ->
                request.model.state.value?.groups?.firstOrNull { group ->
                    group.any { entry -> entry.media.id == id }
                }
            }

    /**
     * Updates every idle request's groups so entries for the renamed media point at the new item
     * and a fingerprint keyed by its URI string. Requests that are running or deleting are
     * skipped, so their results still hold the old item.
     */
    fun renamed(oldId: Long, item: MediaItemObj) {
        requests.forEach { request ->
            val model = request.model
            val state = model.state.value ?: return@forEach
            if (state.busy || state.running) return@forEach
            model.state.value = state.copy(
                groups = state.groups.map { group ->
                    group.map { entry ->
                        if (entry.media.id != oldId) entry
                        else {
                            val newKey = item.uri.toString()
                            // If the old key was marked as the keeper, the new key takes its
                            // place, so the keep choice survives the rename.
                            if (model.keeps.remove(entry.fingerprint.key))
                                model.keeps += newKey
                            entry.copy(
                                media = item,
                                fingerprint =
                                    entry.fingerprint.copy(key = newKey)
                            )
                        }
                    }
                }
            )
        }
    }

    /**
     * Turns one batch of a running scan into its own finished child request with ready-made
     * results. It does nothing if no request owns the model, the batch was dismissed, a child with
     * the same label already exists, or no application is set. Each group's first entry is marked
     * as keeper, and likelyCopies counts every entry past the first, so groups of 3 and 2 give 2 +
     * 1 = 3.
     */
    fun publishBatch(
        model: DuplicateFinderViewModel,
        label: String,
        entries: List<DuplicateFinderViewModel.Entry>,
        groups: List<List<DuplicateFinderViewModel.Entry>>
    ) {
        val parent = requests.firstOrNull { it.model === model } ?: return
        if (model.diagnosticId to label in dismissedBatches) return
        if (
            requests.any { it.parentId == parent.id && it.label == label }
        ) return
        val app = application ?: return
        val child = DuplicateFinderViewModel(app).apply {
            scanOptions = model.scanOptions
            initialized = true
            scannedMedia = entries.map { it.media }
            keeperRecommendations.putAll(
                model.keeperRecommendations.filterKeys { key ->
                    entries.any { it.fingerprint.key == key }
                }
            )
            groups.forEach { group ->
                keeps += group.first().fingerprint.key
            }
            state.value = DuplicateFinderViewModel.State(
                message = "Batch complete · ${entries.size} files · ${groups.size} likely-match groups",
                groups = groups,
                scanTotal = entries.size,
                scanned = entries.size,
                completed = true,
                likelyCopies = groups.sumOf { it.size - 1 }
            )
        }
        // The child takes the next id from the shared sequence. Its diagnosticId ends in
        // ".batch.<id>", which restorePaused uses to find a run's batches.
        sequence += 1
        child.diagnosticId = "${model.diagnosticId}.batch.$sequence"
        val batch = Request(
            id = sequence,
            label = label,
            items = entries.map { it.media },
            tree = null,
            model = child,
            started = true,
            finished = true,
            completionNotified = true,
            parentId = parent.id,
            lastRunAt = parent.lastRunAt,
            completedAt = System.currentTimeMillis()
        )
        requests += batch
        DuplicateScanHistory.attach(application ?: return, batch)
        DuplicateDiagnostics.mark(
            application ?: return,
            model.diagnosticId,
            "batch.results.ready",
            "parent=${parent.id} batch=$sequence files=${entries.size} groups=${
                child.state.value?.groups?.size
            }"
        )
        changed()
    }

    /**
     * Convenience overload for a single media id.
     */
    fun removed(id: Long) = removed(setOf(id))

    /**
     * Removes deleted media from every idle request whose results are loaded in memory. Groups
     * left with fewer than two entries disappear. For example, [a, b, c] minus b stays as [a, c],
     * while [a, b] minus b is dropped. Any remaining group with no keeper gets its first entry as
     * keeper. Unloaded requests are handled through the history callback below.
     */
    fun removed(ids: Set<Long>) {
        if (ids.isEmpty()) return
        DuplicateMediaRemovals.ledger.record(ids)
        requests.forEach { request ->
            val model = request.model
            val state = model.state.value ?: return@forEach
            if (state.busy || state.running) return@forEach
            if (!request.historyLoaded) return@forEach
            val groups = state.groups.map { group ->
                group.filterNot { it.media.id in ids }
            }.filter { it.size > 1 }
            // Unchanged results are skipped, so the state is not reposted needlessly.
            if (groups == state.groups) return@forEach
            groups.forEach { group ->
                if (group.none { it.fingerprint.key in model.keeps })
                    model.keeps += group.first().fingerprint.key
            }
            model.state.value = state.copy(
                message = "${groups.size} likely-match groups",
                groups = groups,
                matchCount = groups.size
            )
        }
        // The history store reports new group counts per request id. Only requests whose groups
        // are not in memory take these counts into matchCount.
        application?.let { app ->
            DuplicateScanHistory.removeMedia(app, ids) { counts ->
                counts.forEach { (id, groups) ->
                    requests.firstOrNull { it.id == id && !it.historyLoaded }?.let {
                        it.model.state.value = it.model.state.value!!.copy(
                            matchCount = groups
                        )
                    }
                }
                changed()
            }
        }
        changed()
    }

    /**
     * Copies the list so later changes by the caller do not affect the queued request.
     */
    fun start(
        app: Application,
        items: List<MediaItemObj>,
        scope: String,
        options: DuplicateScanOptions = DuplicateScanOptions()
    ) = enqueue(
        app,
        items.toList(),
        null,
        scope,
        options = options
    )

    /**
     * The label is derived from the tree document id. For example, "primary:DCIM/Camera" gives
     * "Camera", and "primary:Movies" has no slash, so the part after ':' gives "Movies". A blank
     * result becomes "Selected folder".
     */
    fun startFolder(app: Application, tree: Uri): Boolean {
        val id = DocumentsContract.getTreeDocumentId(tree)
        val label = id.substringAfterLast('/').substringAfter(':')
            .ifBlank { "Selected folder" }
        return enqueue(
            app,
            null,
            tree,
            label
        )
    }

    /**
     * Holds an after-transfer request that has not started yet. runNext skips it until
     * releaseAutomationChoice clears the flag.
     */
    fun holdAutomationChoice(id: Long) {
        requests.firstOrNull { it.id == id && it.afterTransfer && !it.started }
            ?.awaitingAutomationChoice = true
    }

    /**
     * Clears the hold, then starts the queue in case this request can run now.
     */
    fun releaseAutomationChoice(id: Long) {
        requests.firstOrNull { it.id == id && it.afterTransfer }
            ?.awaitingAutomationChoice = false
        changed(); runNext()
    }

    /**
     * Only after-transfer requests that are not yet finished can be cancelled here.
     */
    fun cancelAutomation(id: Long) {
        requests.firstOrNull { it.id == id && it.afterTransfer && !it.finished }
            ?.let(::cancelRequest)
    }

    /**
     * Points an after-transfer scan at another folder. If the folder is the same single tree, it
     * just releases the hold and keeps the id. It returns null while a deletion runs or is queued,
     * during a settings restore, or when nothing could be queued. Otherwise it cancels the old
     * scan if needed and queues a new one with the same options. enqueue calls onQueued before
     * returning, so queued is set by the time it is read.
     */
    fun retargetAutomation(app: Application, id: Long, tree: Uri): Long? {
        val old = requests.firstOrNull { it.id == id && it.afterTransfer } ?: return null
        val state = old.model.state.value
        if (state != null && (state.busy || state.deleteQueued)) return null
        if (old.trees == listOf(tree)) {
            releaseAutomationChoice(id)
            return id
        }
        if (SettingsRestoreGate.active.get()) return null
        if (!old.finished) cancelRequest(old)
        var queued: Long? = null
        startFolders(
            app,
            listOf(tree),
            old.model.scanOptions,
            selectRequest = false,
            afterTransfer = true
        ) { queued = it }
        return queued
    }

    /**
     * Duplicate trees are removed first. A single file-scheme folder is labelled with its last
     * path segment, and a single tree with the part of its document id after the last '/'. Unlike
     * startFolder, the part before ':' is kept when there is no '/'. Several folders give a label
     * such as "3 folders".
     */
    fun startFolders(
        app: Application,
        trees: List<Uri>,
        options: DuplicateScanOptions = DuplicateScanOptions(),
        selectRequest: Boolean = true,
        afterTransfer: Boolean = false,
        onQueued: ((Long) -> Unit)? = null
    ): Boolean {
        val folders = trees.distinct()
        if (folders.isEmpty()) return false
        val label = if (folders.size == 1) {
            (if (folders.first().scheme == "file") {
                folders.first().path.orEmpty()
            } else DocumentsContract.getTreeDocumentId(folders.first()))
                .substringAfterLast('/')
        } else "${folders.size} folders"
        return enqueue(
            app,
            null,
            folders.first(),
            label,
            folders,
            options,
            selectRequest,
            afterTransfer,
            onQueued
        )
    }

    /**
     * Creates and queues a request, or reuses a pending one with the same scope. It returns false
     * when scanning is off or a settings restore is active. The new model starts in a queued
     * state, the lazy keys are forced while items still holds the caller's list, and input
     * preparation starts before runNext so a preparing item scan is not started early.
     */
    private fun enqueue(
        app: Application,
        items: List<MediaItemObj>?,
        tree: Uri?,
        label: String,
        trees: List<Uri> = listOfNotNull(tree),
        options: DuplicateScanOptions = DuplicateScanOptions(),
        selectRequest: Boolean = true,
        afterTransfer: Boolean = false,
        onQueued: ((Long) -> Unit)? = null
    ): Boolean {
        if (!enabled(app)) return false
        val key = DuplicateScanAdmission.key(
            trees.map {
                ScanTransferGuard.treePath(it) ?: it.normalizeScheme().toString()
            },
            if (trees.isEmpty()) items.orEmpty().mapNotNull { it.uri?.toString() }
            else emptyList()
        )
        // Reuse needs an unfinished top-level request with an equal non-null key. After-transfer
        // requests always get a new entry.
        requests.firstOrNull {
            !afterTransfer && !it.finished && it.parentId == null && key != null && it.admissionKey == key
        }?.let {
            if (selectRequest) select(it.id)
            DuplicateDiagnostics.mark(
                app,
                it.model.diagnosticId,
                "queue.reused",
                "request=${it.id} same scope already pending"
            )
            return true
        }
        // New entries are not created while a settings restore is active, though an existing
        // pending request can still be reused above.
        if (!enabled(app) || SettingsRestoreGate.active.get()) return false
        application = app
        // Raising sequence to the largest saved id keeps the new id from colliding with stored
        // history records.
        sequence = maxOf(sequence, DuplicateScanHistory.maxId(app))
        val model = DuplicateFinderViewModel(app).apply {
            scanLabel = label
            scanOptions = options
            this.automated = afterTransfer
            initialized = true
            state.value = DuplicateFinderViewModel.State(
                message = "Queued — waiting for a scan slot"
            )
        }
        val request = Request(
            ++sequence,
            label,
            items,
            tree,
            model,
            trees = trees,
            afterTransfer = afterTransfer
        ).also {
            it.admissionKey
            it.transferScope
        }
        requests += request
        if (selectRequest) selected = request
        DuplicateScanHistory.attach(app, request)
        DuplicateDiagnostics.mark(
            app,
            model.diagnosticId,
            "queue.add",
            "request=${request.id} items=${items?.size ?: 0} " +
                "trees=${trees.size} waiting=${waitingCount()}"
        )
        // The reported position counts this request too, so the first queued scan reads position
        // 1.
        activity(
            request,
            "Scan queued",
            "Added to queue at position ${waitingCount()}"
        )
        prepareQueuedInput(app, request)
        onQueued?.invoke(request.id)
        changed()
        runNext()
        return true
    }

    /**
     * Narrows an item scan's input in a coroutine. Folder scans and empty or missing item lists
     * are left alone. preparingInput makes runNext stop when it reaches this request. If the
     * request started or finished meanwhile, the filtered list is discarded. A failure marks the
     * request finished, so it never runs. In both cases the finally block clears the flag and
     * restarts the queue.
     */
    private fun prepareQueuedInput(
        app: Application,
        request: Request
    ) {
        val items = request.items ?: return
        if (items.isEmpty() || request.trees.isNotEmpty()) return
        request.admissionKey
        request.transferScope
        request.preparingInput = true
        restartScope.launch {
            try {
                val files = VideoScanner.filterVideos(app, items)
                if (request.started || request.finished)
                    return@launch
                request.items = files
                request.model.scannedMedia = files
                DuplicateDiagnostics.mark(
                    app,
                    request.model.diagnosticId,
                    "queue.input.ready",
                    "request=${request.id} media=${files.size}"
                )
                DuplicateScanHistory.save(app, request)
            } catch (e: Exception) {
                request.finished = true
                DuplicateScanHistory.save(app, request)
            } finally {
                request.preparingInput = false
                runNext()
                changed()
            }
        }
    }

    /**
     * Starts at most one request. The chosen request is the first waiting one that is not held for
     * an automation choice, is not an after-transfer scan while moves are pending or auto-organize
     * runs, is not blocked by a transfer, and shares no admission key with a running request. If
     * none qualifies, blocked waiting requests get a message saying why they wait. A failed start
     * marks the request finished and posts another attempt, so one bad request does not stall the
     * queue.
     */
    internal fun runNext() {
        val app = application ?: return
        if (!enabled(app)) return
        while (active.size < 1) {
            val request = requests.firstOrNull {
                isWaiting(it) &&
                    !it.awaitingAutomationChoice &&
                    (!it.afterTransfer ||
                        MoveQueue.pendingCount <= 0 &&
                        !AutoOrganizeActivity.running) &&
                    !ScanTransferGuard.blocksScan(it) &&
                    active.values.none { running ->
                        it.admissionKey != null &&
                            running.admissionKey == it.admissionKey
                    }
            }
            if (request == null) {
                requests
                    .filter {
                        isWaiting(it) &&
                            ScanTransferGuard.blocksScan(it)
                    }
                    .forEach { blocked ->
                        val state = blocked.model.state.value
                        val message =
                            "Queued — waiting for Move or Copy to finish in this folder"
                        if (state != null && state.message != message) {
                            blocked.model.state.value = state.copy(message = message)
                        }
                    }
                return
            }
            // Stops instead of skipping ahead. The queue waits for this request's input, and
            // prepareQueuedInput calls runNext again when it is ready.
            if (request.preparingInput)
                return
            // A request that started before is being resumed from pause, so its model keeps its
            // state.
            val resuming = request.started
            active[request.id] = request
            request.started = true
            request.lastRunAt = System.currentTimeMillis()
            if (!resuming)
                // Cleared for a fresh scan only. A resumed scan keeps its model's initialized
                // flag.
                request.model.initialized = false
            DuplicateDiagnostics.mark(
                app,
                request.model.diagnosticId,
                "queue.start",
                "request=${request.id}"
            )
            activity(
                request,
                if (resuming) "Scan resumed" else "Scan started",
                if (resuming) "Resuming processing" else "Processing started"
            )
            try {
                ContextCompat.startForegroundService(
                    app,
                    Intent(
                        app,
                        DuplicateScanService::class.java
                    )
                )
                if (resuming) request.model.resume()
                else {
                    request.model.scan(
                        request.items.orEmpty(),
                        request.tree,
                        request.trees
                    )
                    DuplicateScanCompletion.success(
                        request.label,
                        DialogPlugin.scan(
                            request.afterTransfer
                        ).startedTitle()
                    )
                    // Only fresh scans get a new observer. A resumed scan keeps the one from its
                    // first start or from restorePaused, because the paused branch in watch does
                    // not remove it.
                    watch(request)
                }

                changed()
            } catch (e: Exception) {
                request.model.state.value =
                    DuplicateFinderViewModel.State(
                        message =
                            "Scan could not start. Reopen the app and try again."
                    )
                activity(
                    request,
                    "Scan failed to start",
                    "Scan could not start. Reopen the app and try again."
                )
                request.finished = true
                request.completedAt =
                    System.currentTimeMillis()
                active.remove(request.id)

                DuplicateScanHistory.save(app, request)
                changed()
                // Posted rather than called directly, so the next attempt runs after this loop
                // returns instead of nesting inside it.
                Handler(Looper.getMainLooper()).post {
                    runNext()
                }
            }
        }
    }

    /**
     * Observes a request's model for the rest of its run. While running, it mirrors progress with
     * a label and queue counts. On the first paused state it saves, frees the slot and requeues if
     * the session paused it. When the state is neither busy nor running, it marks the request
     * finished, clears the notification, saves and detaches itself. wasPaused stops repeated
     * paused updates from repeating that work until the scan runs again.
     */
    private fun watch(request: Request) {
        var wasPaused = false
        val observer = object : Observer<DuplicateFinderViewModel.State> {
            override fun onChanged(value: DuplicateFinderViewModel.State) {
                val s = value
                val app = application ?: return
                if (s.running) {
                    progressRequestId = request.id
                    progress.value = s.copy(
                        message = listOf(
                            request.label,
                            s.message,
                            "${active.size} running",
                            "${waitingCount()} queued"
                        ).joinToString(" · ")
                    )
                } else {
                    // Only the request that owns progress posts its final state, so a stopping
                    // scan does not overwrite another's progress.
                    if (progressRequestId == request.id) progress.value = s
                    progressRequestId = -1L
                }
                changed()
                when {
                    s.paused -> {
                        if (wasPaused) return
                        wasPaused = true
                        activity(request, "Scan paused", "Paused by you or app pressure")
                        active.remove(request.id)

                        DuplicateScanHistory.save(app, request)
                        if (request.id in requeueAfterPause && queueResume(request)) {
                            requeueAfterPause -= request.id
                        }
                        // Posted so the next request starts after this callback finishes.
                        Handler(Looper.getMainLooper()).post { runNext() }
                        if (active.isEmpty())
                            TransferAutomation.scanningChanged()
                    }
                    // Not busy, not running and not paused means the run ended. completed tells a
                    // finished run from a cancelled one.
                    !s.busy && !s.running -> {
                        request.model.state.removeObserver(this)
                        active.remove(request.id)
                        request.finished = true
                        request.completedAt = System.currentTimeMillis()
                        activity(
                            request,
                            if (s.completed) "Scan completed" else "Scan canceled",
                            if (s.completed)
                                "Completed with ${s.groups.size} likely-match groups"
                            else "Canceled by you"
                        )
                        app.getSystemService(
                            NotificationManager::class.java
                        ).cancel(
                            "duplicate:${request.id}",
                            4216
                        )
                        DuplicateScanHistory.save(app, request)
                        Handler(Looper.getMainLooper()).post { runNext() }
                        if (active.isEmpty())
                            TransferAutomation.scanningChanged()
                    }
                    else -> wasPaused = false
                }
            }
        }
        request.model.state.observeForever(observer)
    }

    /**
     * Rebuilds a scan from a saved checkpoint. It is skipped when a request with the same run id
     * is unfinished, completed or busy. A finished, incomplete one is reused; otherwise a new
     * entry gets a fresh id. Items are restored only for item scans. Batch children of the run are
     * found by their diagnosticId prefix, and their counts raise the checkpoint's likelyCopies and
     * batchesDone when higher.
     */
    fun restorePaused(
        app: Application,
        saved: DuplicateScanCheckpoint.Saved
    ) {
        val existing =
            requests.firstOrNull {
                it.model.diagnosticId ==
                    saved.runId
            }
        if (
            existing != null &&
            (!existing.finished ||
                existing.model.state.value?.completed == true ||
                existing.model.state.value?.busy == true)
        ) return
        application = app
        val model = existing?.model ?:
            DuplicateFinderViewModel(app)
        val request = existing ?: Request(
            ++sequence,
            saved.label,
            saved.candidates.takeIf { saved.trees.isEmpty() },
            saved.trees.firstOrNull(),
            model,
            true,
            trees = saved.trees,
            afterTransfer = saved.automated
        )
        request.historyLoadGeneration += 1
        request.historyLoading = false
        request.historyReadFailed = false
        request.historyLoaded = true
        request.started = true
        request.finished = false
        request.completionNotified = false
        request.completedAt = 0L
        request.resumeOnReopen =
            saved.resumeOnReopen
        request.items =
            saved.candidates.takeIf { saved.trees.isEmpty() }
        model.checkpointFile =
            DuplicateScanCheckpoint.file(app, saved.runId)
        val likelyBatches = requests.filter {
            it.parentId != null &&
                it.model.diagnosticId.startsWith(saved.runId + ".batch.")
        }
        model.restore(
            saved.copy(
                likelyCopies = maxOf(
                    saved.likelyCopies,
                    likelyBatches
                        .groupBy {
                            // Groups batches by their base label. "X · Batch 2" becomes "X", and
                            // "X · All batches" has no " · Batch " part, so it also becomes "X"
                            // after its suffix is removed.
                            it.label.substringBeforeLast(" · Batch ")
                                .removeSuffix(" · All batches")
                        }
                        .values
                        .sumOf { old ->
                            old.firstOrNull {
                                it.label.endsWith(" · All batches")
                            }?.model?.state?.value?.likelyCopies
                                ?: old.sumOf {
                                    it.model.state.value?.likelyCopies ?: 0
                                }
                        }
                ),
                batchesDone = maxOf(
                    saved.batchesDone,
                    likelyBatches.count {
                        !it.label.endsWith(" · All batches")
                    }
                )
            )
        )
        request.admissionKey
        request.transferScope
        // The keys are computed from the candidates; the inventory itself is not kept.
        request.items = null
        if (existing == null) {
            requests += request
            DuplicateScanHistory.attach(app, request)
        }
        selected = request
        // Batch children of this run are re-linked to the restored request, whose id can differ
        // from the saved one, and the new parent is written to history.
        val orphaned = requests.filter {
            it.parentId != null &&
                it.model.diagnosticId.startsWith(saved.runId + ".batch.")
        }
        orphaned.forEach { it.parentId = request.id }
        DuplicateScanHistory.reparent(
            app,
            orphaned.map(Request::id),
            request.id
        )
        activity(
            request,
            "Scan recovered",
            "Saved progress restored after interruption"
        )
        DuplicateDiagnostics.mark(
            app,
            model.diagnosticId,
            "queue.restored",
            "request=${request.id}"
        )
        watch(request)
        changed()
        resumeRecoveredScans()
    }

    /**
     * Resumes checkpointed scans flagged for reopen, but only while the app is in the foreground,
     * scanning is on and no settings restore is active. Otherwise the flags stay set for a later
     * call.
     */
    internal fun resumeRecoveredScans() {
        if (!WorkCoordinator.isForeground ||
            application?.let(::enabled) != true ||
            SettingsRestoreGate.active.get()
        ) return
        requests.filter {
            it.resumeOnReopen &&
                !it.finished &&
                !it.removing
        }.forEach {
            it.resumeOnReopen = false
            queueResume(it)
        }
    }

    /**
     * Adds a finished summary entry for each saved record that is not already present.
     * historyLoaded is false, so full groups are read only when the entry is opened. The given
     * dismissals are merged, sequence is raised past every record id, and with no selection the
     * newest top-level entry is selected.
     */
    fun restoreHistory(
        app: Application,
        records: List<DuplicateScanHistory.Record>,
        dismissed: Set<Pair<String, String>>
    ) {
        application = app
        dismissedBatches += dismissed
        records.forEach { record ->
            if (requests.none { it.id == record.id }) {
                val request = Request(
                    record.id,
                    record.label,
                    null,
                    record.trees.firstOrNull(),
                    DuplicateFinderViewModel(app).apply {
                        initialized = true
                        scanOptions = record.state.options
                        diagnosticId = record.diagnostic
                        state.value = record.state
                    },
                    started = true,
                    finished = true,
                    trees = record.trees,
                    reviewed = record.reviewed,
                    completionNotified = true,
                    parentId = record.parent,
                    hadItems = record.hadItems,
                    historyLoaded = false,
                    historyPersisted = true,
                    lastRunAt = record.lastRunAt,
                    completedAt = record.completedAt
                )
                requests += request
                DuplicateScanHistory.attach(app, request)
            }
        }
        sequence = maxOf(sequence, records.maxOfOrNull { it.id } ?: 0L)
        if (selected == null) selected = requests
            .filter { it.parentId == null }
            .maxByOrNull { it.id }
        changed()
    }

    /**
     * Throws IllegalStateException while any scan runs or waits. Otherwise it detaches history
     * observers and clears all in-memory entries, selection, previews and progress, then rebuilds
     * the list from saved history.
     */
    fun reloadSavedHistory(app: Application) {
        check(!hasWork()) {
            "Wait for scans to finish before restoring duplicate data"
        }
        requests.forEach { request ->
            request.historyObserver?.let {
                request.model.state.removeObserver(it)
            }
        }
        requests.clear()
        selected = null; retainedReadId = null
        dismissedBatches.clear()
        previewGroups = emptyList()
        previewScanId = -1L
        progress.value = DuplicateFinderViewModel.State()
        fallback = null
        restoreHistory(
            app,
            DuplicateScanHistory.summaries(app),
            DuplicateScanHistory.dismissed(app)
        )
    }

    /**
     * Drops the item list of every request using this model, and its review preview.
     */
    fun releaseDeleteInventory(
        model: DuplicateFinderViewModel
    ) {
        requests.filter { it.model === model }.forEach {
            it.items = null
            clearReviewPreview(it.id)
        }
    }

    /**
     * Gives the model's scanned media back only to requests that were created with an item list.
     */
    fun restoreDeleteInventory(
        model: DuplicateFinderViewModel
    ) {
        requests.filter {
            it.model === model && it.hadItems
        }.forEach { it.items = model.scannedMedia }
    }

    /**
     * Marks persisted requests as unloaded so their results are read from history again on next
     * access.
     */
    fun reloadFailedDelete(
        model: DuplicateFinderViewModel
    ) {
        requests.filter {
            it.model === model && it.historyPersisted
        }.forEach { it.historyLoaded = false }
    }

    /**
     * Frees memory held by finished results that are already saved. The selected request, the
     * retained read, anything still saving, loading, removing, deleting or with a failed write is
     * kept. matchCount is set to the group count before the groups are cleared, so
     * hasUnresolvedMatches still works on the unloaded entry.
     */
    fun trimLoadedHistory() {
        val loaded = requests.filter {
            it.finished && it.historyLoaded &&
                it.historyPersisted && !it.historyLoading &&
                it.model.state.value?.busy != true &&
                !it.removing && !it.historyWriteFailed
        }
        val expired = loaded.filter {
            it !== selected && it.id != retainedReadId &&
                !DuplicateScanHistory.isSaving(it.id)
        }
        expired.forEach {
            it.historyLoaded = false
            val state = it.model.state.value!!
            it.model.state.value = state.copy(
                groups = emptyList(),
                matchCount = state.groups.size
            )
            it.model.cancelQualityAnalysis()
            it.items = null
            it.model.scannedMedia = emptyList()
            it.model.keeps.clear()
            it.model.keeperRecommendations.clear()
            it.model.qualitySamples.clear()
        }
    }
    fun historyStatusChanged() = changed()
    /**
     * Transfers finishing may unblock waiting scans, so the queue is tried again.
     */
    fun transfersChanged() {
        runNext()
        changed()
    }
    /**
     * Clears the write failure and restores the message saved before it, or a saving message if
     * none was kept.
     */
    fun retryHistory(app: Application, r: Request) {
        r.historyWriteFailed = false
        r.model.state.value = r.model.state.value!!.copy(
            message = r.historyOriginalMessage ?: "Saving history…"
        )
    }

    /**
     * A scan can be removed only when it is not restarting and neither it nor any batch child is
     * being removed, deleting or has a deletion queued. An unknown id gives false.
     */
    fun canRemoveScan(id: Long): Boolean {
        val request =
            requests.firstOrNull { it.id == id } ?: return false
        return request.id !in restarting &&
            requests.filter {
                it.id == id || it.parentId == id
            }.none { related ->
                related.removing ||
                    related.model.state.value?.run {
                        busy || deleteQueued
                    } == true
            }
    }

    /**
     * Shows a confirmation whose wording depends on whether the scan finished, and returns null
     * when there is nothing to remove or it cannot be removed now. A failure toast is shown only
     * if the fragment is still attached when the callback arrives.
     */
    fun confirmDeleteSaved(
        fragment: Fragment,
        id: Long
    ): AlertDialog? {
        val request =
            requests.firstOrNull { it.id == id }
                ?: return null
        if (!canRemoveScan(id)) return null
        return MaterialAlertDialogBuilder(
            fragment.requireContext()
        )
            .setTitle(
                if (request.finished)
                    "Delete saved scan?"
                else "Remove scan?"
            )
            .setMessage(
                if (request.finished)
                    "Files not covered by another saved scan will need a full scan next time. This removes the saved results, not your media."
                else "Stop and remove this scan from the queue and saved scans? Your media will not be deleted."
            )
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Confirm") { _, _ ->
                removeScan(
                    fragment.requireActivity()
                        .application,
                    id
                ) { error ->
                    if (
                        error != null &&
                        fragment.isAdded
                    ) {
                        Toast.makeText(
                            fragment.requireContext(),
                            "Could not remove scan. Try again.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            .show()
    }

    /**
     * An unknown id reports success with null. A finished scan goes to removeSaved. An unfinished
     * one is marked removing, its workers stop, its checkpoint is cleared, pending history writes
     * finish, and its record is deleted. Only then does it leave active and requests. On any
     * failure the removing mark is cleared and a retry message is shown.
     */
    fun removeScan(
        app: Application,
        id: Long,
        callback: (Throwable?) -> Unit = {}
    ) {
        val request =
            requests.firstOrNull { it.id == id }
                ?: return callback(null)
        if (!canRemoveScan(id)) {
            callback(
                IllegalStateException(
                    "Wait for this scan's deletion or update to finish"
                )
            )
            return
        }
        if (request.finished)
            return removeSaved(app, id, callback)
        request.removing = true
        request.historyLoadGeneration += 1
        request.historyLoading = false
        changed()
        restartScope.launch {
            try {
                request.model.stopForRestart()
                DuplicateScanCheckpoint.clear(
                    request.model.checkpointFile,
                    request.model.diagnosticId
                )
                suspendCancellableCoroutine<Unit> { continuation ->
                    DuplicateScanHistory.awaitWrites {
                        continuation.resume(Unit)
                    }
                }
                DuplicateScanHistory.remove(
                    app,
                    setOf(id),
                    emptySet(),
                    null
                ) { error ->
                    if (error == null) {
                        activity(
                            request,
                            "Scan removed",
                            "Removed queued or active scan"
                        )
                        request.historyObserver?.let {
                            request.model.state.removeObserver(it)
                        }
                        app.getSystemService(
                            NotificationManager::class.java
                        ).cancel(
                            "duplicate:$id",
                            4216
                        )
                        active.remove(id)
                        requests.remove(request)
                        // If the removed scan was selected, selection moves to the newest
                        // remaining top-level entry.
                        if (selected?.id == id) selected =
                            requests.filter {
                                it.parentId == null
                            }.maxByOrNull { it.id }
                        changed()
                    } else {
                        request.removing = false
                        request.model.state.value =
                            request.model.state.value!!
                                .copy(
                                    message =
                                        "Could not remove scan. Try again."
                                )
                    }
                    callback(error)
                }
            } catch (error: Throwable) {
                request.removing = false
                request.model.state.value =
                    request.model.state.value!!
                        .copy(
                            message =
                                "Could not remove scan. Try again."
                        )
                callback(error)
            }
        }
    }

    /**
     * Deletes a finished scan and all its batch children from history. Fingerprint keys of media
     * used by other unfinished requests are protected. Deleting a batch child also records a
     * dismissal so the still-running parent does not publish it again. Entries show busy while
     * removal runs, and on failure they and the dismissal are rolled back.
     */
    fun removeSaved(
        app: Application,
        id: Long,
        callback: (Throwable?) -> Unit = {}
    ) {
        val group = requests.firstOrNull { it.id == id }
            ?: return callback(null)
        if (
            !group.finished ||
            requests.filter {
                it.id == id || it.parentId == id
            }.any { request ->
                request.model.state.value?.run {
                    busy || deleteQueued
                } == true
            }
        ) return callback(
            IllegalStateException("Scan is active")
        )
        val deleting = requests.filter { request ->
            request.id == id || request.parentId == id
        }
        val removedIds = deleting.map(Request::id).toSet()
        // Fingerprints still needed by unfinished scans are kept.
        val protect = requests.filter {
            it.id !in removedIds && !it.finished
        }.flatMap {
            it.items ?: it.model.scannedMedia
        }.map {
            DuplicateFingerprintCache.get(app).key(it.uri)
        }.toSet()
        val dismissal = group.parentId
            ?.let { parent ->
                requests.firstOrNull {
                    it.id == parent
                }?.model?.diagnosticId
            }
            ?.to(group.label)
        dismissal?.let(dismissedBatches::add)
        deleting.forEach {
            it.removing = true
            it.model.state.value = it.model.state.value!!
                .copy(
                    message = "Removing saved scan…",
                    busy = true
                )
        }
        DuplicateScanHistory.remove(
            app,
            removedIds,
            protect,
            dismissal
        ) { error ->
            if (error == null) {
                activity(
                    group,
                    "Saved scan removed",
                    "Removed saved scan results; media unchanged"
                )
                deleting.forEach {
                    it.historyObserver?.let { observer ->
                        it.model.state.removeObserver(
                            observer
                        )
                    }
                    app.getSystemService(
                        NotificationManager::class.java
                    ).cancel(
                        "duplicate:${it.id}",
                        4216
                    )
                }
                requests.removeAll {
                    it.id in removedIds
                }
                // Selection falls back to a running request if there is one, otherwise to the
                // newest top-level entry.
                if (selected?.id in removedIds)
                    selected = active.values
                        .firstOrNull()
                        ?: requests.filter {
                            it.parentId == null
                        }.maxByOrNull { it.id }
                changed()
            } else {
                deleting.forEach {
                    it.removing = false
                    it.model.state.value =
                        it.model.state.value!!
                            .copy(
                                message =
                                    "Could not remove saved scan. Try again.",
                                busy = false
                            )
                }
                dismissal?.let(
                    dismissedBatches::remove
                )
            }
            callback(error)
        }
    }

    fun pauseSelected() {
        selected?.let { pause(it.id) }
    }
    /**
     * Asks the model to pause only when it is running and not already paused or pausing. Other
     * states are left alone.
     */
    private fun pauseRequest(request: Request) {
        val s = request.model.state.value ?: return
        if (s.running && !s.paused && !s.pausing) {
            activity(
                request,
                "Pause requested",
                "Finishing current file before pausing"
            )
            request.model.pause()
        }
    }
    fun resumeSelected(): Boolean {
        return queueResume(selected ?: return false)
    }

    /**
     * Returns false only when scanning is off or the state is missing. Finished, not-paused or
     * already-queued requests report true without change. Otherwise the request moves to the end
     * of the list and is marked resumeQueued, which makes isWaiting true, and the queue is run.
     */
    private fun queueResume(request: Request): Boolean {
        if (application?.let(::enabled) != true) return false
        val state = request.model.state.value ?: return false
        if (request.finished || !state.paused || state.resumeQueued) return true
        requests.remove(request); requests += request
        request.model.state.value = state.copy(
            resumeQueued = true,
            message = "Queued to resume — waiting for a scan slot"
        )
        activity(
            request,
            "Resume queued",
            "Added to queue at position ${waitingCount()}"
        )
        changed(); runNext(); return true
    }
    /**
     * Chooses an action by state. Batches, removals and deletions are refused. Waiting or actively
     * running scans need nothing. An unfinished paused scan is queued to resume. An incomplete
     * finished scan is rerun. A completed one is reported as done.
     */
    fun resumeExisting(app: Application, id: Long, callback: (String?) -> Unit) {
        if (!enabled(app)) {
            callback(unavailableMessage(app))
            return
        }
        val r = requests.firstOrNull { it.id == id } ?: run {
            callback("Scan is no longer available")
            return
        }
        val state = r.model.state.value ?: run {
            callback("Scan is not ready")
            return
        }
        if (r.parentId != null || r.removing || state.busy || state.deleteQueued) {
            callback("Wait for deletion to finish before resuming this scan")
            return
        }
        when {
            isWaiting(r) || state.running && !state.paused -> callback(null)
            !r.finished && state.paused -> {
                queueResume(r)
                callback(null)
            }
            !state.completed -> rerun(app, id, callback)
            else -> callback("This scan has already completed")
        }
    }
    /**
     * A running deletion is stopped instead of the scan being cancelled.
     */
    fun cancelSelected() {
        selected?.let { request ->
            val state = request.model.state.value
            if (state?.busy == true) request.model.stopDeletion()
            else cancelRequest(request)
        }
    }
    /**
     * A request that never started is marked started and finished, which takes it out of
     * isWaiting, and is finished at once. Only when it has neither items nor trees is that step
     * launched on restartScope instead. A started, unfinished request asks its model to cancel,
     * and watch then records the finish.
     */
    internal fun cancelRequest(request: Request) {
        requeueAfterPause -= request.id
        if (!request.started) {
            val save = request.items
            request.started = true
            request.finished = true
            if (save == null && request.trees.isEmpty())
                restartScope.launch {
                    cancelRequestFinish(request, emptyList())
                }
            else
                cancelRequestFinish(request, save ?: emptyList())
        } else if (!request.finished) {
            activity(
                request,
                "Cancel requested",
                "Scan cancellation requested"
            )
            request.model.cancel()
        }
    }

    /**
     * Shows the cancelled state and drops the item list. The checkpoint is cleared only when input
     * preparation is not running, then the queue moves on.
     */
    internal fun cancelRequestFinish(
        request: Request,
        items: List<MediaItemObj>
    ) {
        request.items = items
        activity(
            request,
            "Queued scan canceled",
            "Removed from queue before processing"
        )
        request.model.state.value =
            DuplicateFinderViewModel.State(
                message =
                    "Queued scan canceled. No files changed."
            )
        request.items = null
        if (!request.preparingInput) {
            DuplicateScanCheckpoint.clear(
                request.model.checkpointFile,
                request.model.diagnosticId
            )
        }
        changed()
        runNext()
    }

    /**
     * Recomputes the progress line from the running request, with the same format watch uses, for
     * example "Label · message · 1 running · 2 queued".
     */
    internal fun publishRunningProgress() {
        val request = active.values.firstOrNull() ?: return
        val state = request.model.state.value ?: return
        progressRequestId = request.id
        progress.value = state.copy(
            message = listOf(
                request.label,
                state.message,
                "${active.size} running",
                "${waitingCount()} queued"
            ).joinToString(" · ")
        )
    }
    /**
     * Goes through pause(), so these ids lose their requeue marks and stay paused.
     */
    fun pauseActive() = active.keys.toList().forEach(::pause)
    fun cancelActive() = active.values.toList().forEach(::cancelRequest)
    fun cancelRunning(id: Long) {
        active[id]?.let(::cancelRequest)
    }
}
