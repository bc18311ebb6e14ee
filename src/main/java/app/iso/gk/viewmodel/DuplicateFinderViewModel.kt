/*
 * Runs a duplicate-media scan, lets the user choose which copy of each match group to keep, and
 * deletes the rest. scan fingerprints each candidate, groups and ranks the entries, and publishes
 * them into state, with the first entry of each group kept by default. pause sets a flag that
 * pauseAt honours at the next file: it writes a checkpoint and throws ScanParked, which the launch
 * handler turns into the paused state; restore, resume and useQueuedCheckpoint later reload that
 * file. recycle writes a delete plan and queues it, and executeDeletion reads the plan, deletes
 * every entry whose fingerprint key is absent from keeps, then rebuilds the groups. The flags
 * initialized and resumeFromCheckpoint gate entry into scan, and prepareFreshRun resets them and
 * requires that no scan job is active.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.release.ScanSizeSummary
import app.iso.gk.utils.DeleteCompletion
import app.iso.gk.utils.DeleteExecution
import app.iso.gk.utils.DuplicateActivityHistory
import app.iso.gk.utils.DuplicateBatchPlan
import app.iso.gk.utils.DuplicateDeleteQueue
import app.iso.gk.utils.DuplicateDiagnostics
import app.iso.gk.utils.DuplicateKeeper
import app.iso.gk.utils.DuplicateMatchGroups
import app.iso.gk.utils.DuplicateMediaKind
import app.iso.gk.utils.DuplicateMediaRemovals
import app.iso.gk.utils.DuplicateQualitySamples
import app.iso.gk.utils.DuplicateScanCheckpoint
import app.iso.gk.utils.DuplicateScanMemoryBudget
import app.iso.gk.utils.DuplicateScanOptions
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MediaFingerprint
import app.iso.gk.utils.RecycleBinUtil
import kotlin.jvm.internal.Ref
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.VideoSimilarity
import app.iso.gk.utils.WorkCoordinator
import app.iso.gk.utils.hasAllFilesAccess
import app.iso.gk.utils.toggleDuplicateKeeper
import java.io.File
import java.text.NumberFormat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext

/**
 * One instance holds one run: diagnosticId tags its diagnostics, names its scan session and its
 * checkpoint file, and the keeps set, recommendations and samples all share the fingerprint key as
 * their identity.
 */
class DuplicateFinderViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The fingerprint's key identifies an entry in keeps, keeperRecommendations and
     * qualitySamples, so entries are matched by key rather than by media id.
     */
    data class Entry(val media: MediaItemObj, val fingerprint: VideoSimilarity.Print)
    /**
     * Always replaced whole through copy. Because copy carries over the previous matchCount unless
     * one is passed, that count follows groups only where it is set explicitly, as scan does.
     */
    data class State(
        val running: Boolean = false,
        val paused: Boolean = false,
        val resumeQueued: Boolean = false,
        val pausing: Boolean = false,
        val message: String = "",
        val groups: List<List<Entry>> = emptyList(),
        val matchCount: Int = groups.size,
        val busy: Boolean = false,
        val deleteQueued: Boolean = false,
        val scanned: Int = 0,
        val scanTotal: Int = 0,
        val cacheHits: Int = 0,
        val batchesDone: Int = 0,
        val batchesTotal: Int = 0,
        val deleteTotal: Int = 0,
        val deleted: Int = 0,
        val deleteFailed: Int = 0,
        val completed: Boolean = false,
        val options: DuplicateScanOptions = DuplicateScanOptions(),
        val likelyCopies: Int = 0,
        val activeDelete: DeleteProgress? = null
    )

    /**
     * Counts for the batch being deleted; total is the size of this batch alone, not the
     * cumulative deleteTotal held in State.
     */
    data class DeleteProgress(
        val total: Int,
        val deleted: Int = 0,
        val failed: Int = 0
    )

    /**
     * LiveData.setValue must run on the main thread, which is why the coroutine paths switch to
     * Dispatchers.Main before they touch it or its backing maps.
     */
    val state = MutableLiveData(State())
    /**
     * Fingerprint keys to keep. recycle deletes every grouped entry whose key is absent here.
     */
    val keeps = mutableSetOf<String>()
    /**
     * A plain LinkedHashMap that is not thread-safe, so rankKeepers merges into it on the main
     * thread.
     */
    val keeperRecommendations = mutableMapOf<String, DuplicateKeeper.Recommendation>()
    val qualitySamples = mutableMapOf<String, String>()
    /**
     * Blocks a second analyzeQuality while one is running; only the job's finally block resets it.
     */
    var analyzingQuality = false
        private set
    private var qualityJob: Job? = null

    /**
     * Replaced with the plan's inventory when a deletion runs, and emptied by restore and
     * prepareFreshRun.
     */
    var scannedMedia: List<MediaItemObj> = emptyList()
    /**
     * Makes scan one-shot: it stays true until prepareFreshRun or a checkpoint resume clears it.
     */
    var initialized = false
    /**
     * When true, scan loads candidates and counters from checkpointFile instead of using its items
     * argument.
     */
    internal var resumeFromCheckpoint = false
    /**
     * Written from UI calls and read through pauseAt inside the scan loop, so it is volatile.
     */
    @Volatile internal var pauseRequested = false
    /**
     * Set at launch; it seeds lastSave and gives the elapsedMs figure reported on completion.
     */
    private var startedAt = 0L
    var isResumedSizeSummary = false
        private set
    /**
     * Replaced by a time-plus-UUID id in prepareFreshRun, or by the saved runId in restore when
     * that id is non-empty.
     */
    var diagnosticId = "${System.currentTimeMillis()}-${Integer.toHexString(System.identityHashCode(this))}"
    /**
     * Captured once at construction and passed to every ledger query made by wasRemoved.
     */
    private val removalCheckpoint = DuplicateMediaRemovals.ledger.checkpoint()
    /**
     * A concurrent key set, because removals may be recorded and checked from different threads;
     * prepareFreshRun empties it.
     */
    private val removedIds = ConcurrentHashMap.newKeySet<Long>()
    /**
     * Recomputed from diagnosticId whenever prepareFreshRun issues a new id.
     */
    var checkpointFile = DuplicateScanCheckpoint.file(app, diagnosticId)
    var automated = false
    var scanLabel = "Media"
    var scanOptions = DuplicateScanOptions()
    /**
     * Cleared at each scan start and on a fresh run.
     */
    @Volatile var sizeSummary: ScanSizeSummary? = null
        private set

    /**
     * Ranking runs on the caller's context; only the merge into keeperRecommendations hops to
     * Main, since that map is also read by UI calls.
     */
    suspend fun rankKeepers(groups: List<List<Entry>>): List<List<Entry>> {
        val ranked = DuplicateKeeper.rank(getApplication(), groups)
        withContext(Dispatchers.Main) { keeperRecommendations.putAll(ranked.recommendations) }
        return ranked.groups
    }

    /**
     * Returns a reason only when the stored recommendation's own key equals the entry's key, and
     * null otherwise.
     */
    fun keeperReason(entry: Entry): String? = keeperRecommendations[entry.fingerprint.key]?.takeIf {
        it.key == entry.fingerprint.key }?.reason
    /**
     * Picks the first group member holding a matching recommendation, or null when none of its
     * members was ranked.
     */
    fun recommended(group: List<Entry>) = group.firstOrNull {
        keeperRecommendations[it.fingerprint.key]?.key == it.fingerprint.key
    }

    /**
     * Cancelling still runs the job's finally block, which clears analyzingQuality and calls done.
     */
    fun cancelQualityAnalysis() { qualityJob?.cancel(); qualityJob = null }
    /**
     * Works on the state snapshot taken at call time and refuses to start during a scan or
     * deletion. done is called exactly once, from finally, whether the job completes, returns
     * early or is cancelled.
     */
    fun analyzeQuality(done: () -> Unit) {
        val snapshot = state.value ?: return
        if (analyzingQuality || snapshot.running || snapshot.busy) return
        analyzingQuality = true
        qualityJob = viewModelScope.launch {
            try {
                // The extra true argument asks for a different ranking pass than rankKeepers uses;
                // its recommendations overwrite earlier ones under the same keys.
                val ranked = DuplicateKeeper.rank(getApplication(), snapshot.groups, true)
                keeperRecommendations.putAll(ranked.recommendations)
                for (group in snapshot.groups)
                    for (entry in group) {
                        // Checked for every entry, so cancelQualityAnalysis stops the loop between
                        // inspections.
                        ensureActive()
                        // Stops as soon as a scan or deletion begins; returning from launch still
                        // runs finally.
                        if (state.value?.running == true || state.value?.busy == true) return@launch
                        val key = entry.fingerprint.key
                        val recommendation = ranked.recommendations[key]
                        // Entries whose recommendation reason begins with "Identical contents" get
                        // fixed text instead of a costly inspection.
                        val sample = if (recommendation?.reason?.startsWith("Identical contents") == true)
                            "Identical contents · sample analysis skipped"
                        else DuplicateQualitySamples.inspect(getApplication(), entry)
                        qualitySamples[key] = sample
                    }
            } finally {
                analyzingQuality = false
                done()
            }
        }
    }

    /**
     * Every event is tagged with the current diagnosticId, so events logged after prepareFreshRun
     * fall under the new id.
     */
    fun debug(event: String, details: String = "", error: Throwable? = null) {
        DuplicateDiagnostics.mark(getApplication(), diagnosticId, event, details, error)
    }

    fun forgetMedia(id: Long) { removedIds += id }
    /**
     * True if the id was forgotten locally or the shared ledger recorded its removal relative to
     * removalCheckpoint; scan results and deletion results are both filtered through this.
     */
    fun wasRemoved(id: Long) = id in removedIds || DuplicateMediaRemovals.ledger.wasRemoved(id, removalCheckpoint)

    /**
     * Rebuilds a paused run from a saved checkpoint without scanning. For example, saved.next 40
     * with 100 candidates shows "Paused · progress saved · 40 of 100".
     */
    fun restore(saved: DuplicateScanCheckpoint.Saved) {
        resumeFromCheckpoint = true
        automated = saved.automated
        if (saved.runId.isNotEmpty()) diagnosticId = saved.runId
        scanOptions = saved.options
        scanLabel = saved.label
        // initialized blocks scan until resume clears it and starts the checkpoint run.
        initialized = true
        // Stays set until resume clears it, so nothing continues before the user asks.
        pauseRequested = true
        keeps.clear()
        scannedMedia = emptyList()
        state.value = State(
            running = true, paused = true, scanned = saved.next, scanTotal = saved.candidates.size,
            batchesDone = saved.batchesDone, likelyCopies = saved.likelyCopies,
            message = "Paused · progress saved · ${saved.next} of ${saved.candidates.size}"
        )
    }

    /**
     * Only marks the request; the scan stops at the next pauseAt, after the current file. Repeat
     * calls, or calls while no scan runs, change nothing.
     */
    fun pause() {
        debug("pause.request")
        if (state.value?.running != true || pauseRequested) return
        pauseRequested = true
        state.value = state.value!!.copy(
            pausing = true,
            message = "Finishing the current file and saving progress…"
        )
    }

    fun resume() {
        debug("resume.request")
        if (state.value?.paused != true) return
        // If the job is still alive because it has not yet reached pauseAt, clearing the flag
        // alone lets it carry on.
        pauseRequested = false
        // A new scan is started only when resuming from a checkpoint and no scan job is alive. The
        // empty item list gives way to the checkpoint's saved candidates.
        if (job?.isActive != true && resumeFromCheckpoint) { initialized = false; scan(emptyList()) }
    }
    /**
     * The current scan job; resume, cancel, stopForRestart and prepareFreshRun all inspect it.
     */
    internal var job: Job? = null
    /**
     * Set while a deletion batch is registered with TransferProgress, and cleared in
     * executeDeletion's finally block.
     */
    internal var deleteProgressId: Long? = null
    /**
     * Read on the deletion dispatcher through executeDeletionStopping, so it is volatile.
     */
    @Volatile private var deleteStopRequested = false

    /**
     * Also registered as the onCancel callback of the transfer progress, so either stop path lands
     * here; it is ignored unless a deletion is busy.
     */
    fun stopDeletion() {
        if (state.value?.busy != true) return
        deleteStopRequested = true
        deleteProgressId?.let(TransferProgress::cancel)
        state.value = state.value!!.copy(message = "Stopping deletion after the current file…")
    }

    /**
     * Captures the job reference before launching, so the job stopped is the one that was running
     * at call time. The returned job lets callers wait for the stop to finish.
     */
    fun cancel(): Job {
        debug("cancel", "scanned=${state.value?.scanned}")
        pauseRequested = false
        state.value = state.value!!.copy(message = "Stopping scan…")
        val stopping = job
        return viewModelScope.launch { CancelStoppingJob(stopping, this@DuplicateFinderViewModel).run() }
    }

    /**
     * Suspends until the scan job is fully cancelled before deleting the checkpoint, so no
     * checkpoint write from the loop can land after the clear.
     */
    suspend fun stopForRestart() {
        pauseRequested = false
        state.value = state.value!!.copy(message = "Stopping current scan before restarting…")
        job?.cancelAndJoin(); job = null
        resumeFromCheckpoint = false
        DuplicateScanCheckpoint.clear(checkpointFile, diagnosticId)
        state.value = State(message = "Scan stopped for restart")
    }

    /**
     * check throws IllegalStateException if a scan is still active. The new id also yields a new
     * checkpoint file, so the previous run's file is not reused.
     */
    fun prepareFreshRun() {
        check(job?.isActive != true)
        cancelQualityAnalysis()
        initialized = false; pauseRequested = false; resumeFromCheckpoint = false
        keeps.clear()
        keeperRecommendations.clear()
        qualitySamples.clear()
        scannedMedia = emptyList()
        removedIds.clear()
        sizeSummary = null
        diagnosticId = "${System.currentTimeMillis()}-${UUID.randomUUID()}"
        checkpointFile = DuplicateScanCheckpoint.file(getApplication(), diagnosticId)
    }
    /**
     * The next scan call loads its candidates from checkpointFile.
     */
    fun useQueuedCheckpoint() { resumeFromCheckpoint = true }

    /**
     * tree is folded into trees by default. A second call is ignored until initialized is reset.
     */
    fun scan(
        items: List<MediaItemObj>,
        tree: Uri? = null,
        trees: List<Uri> = listOfNotNull(tree)
    ) {
        if (initialized) return
        initialized = true
        sizeSummary = null
        // On a resume the paused State is reused, so its counters keep showing while the loop
        // walks forward.
        val restored = state.value.takeIf { resumeFromCheckpoint }
        state.value = restored?.copy(running = true, paused = false, resumeQueued = false, message = "Finding likely photo, video, and audio duplicates…")
            ?: State(running = true, message = "Finding likely photo, video, and audio duplicates…")
        // A ScanParked failure restores its carried paused state as is and makes the next run resume
        // from the checkpoint. Any other failure ends the run, clears pausing and shows the error
        // text in place of the results.
        job = viewModelScope.launch(CoroutineExceptionHandler { _, error ->
            if (error is ScanParked) {
                resumeFromCheckpoint = true
                state.value = error.pausedState
            } else {
                debug("scan.error", "", error)
                state.value = state.value!!.copy(running = false, pausing = false, message = error.message ?: error.toString())
            }
        }) {
            // Timing and diagnostics start inside the job, so a job that is cancelled early logs
            // nothing.
            startedAt = SystemClock.elapsedRealtime()
            debug("scan.start", "items=${items.size} trees=${trees.size} scope=${DuplicateDiagnostics.token(scanLabel)}")
            // Runs the loop as a session under diagnosticId and yields the ranked groups paired
            // with the skipped count.
            val result = WorkCoordinator.scanSession(diagnosticId) {
                // Captured so the fingerprint decoder's callback can check this scan's
                // cancellation from inside decoding.
                val scanContext = currentCoroutineContext()
                // A resume walks the checkpoint's saved candidates again; its progress never drops below
                // the saved cursor.
                val saved = if (resumeFromCheckpoint) DuplicateScanCheckpoint.load(checkpointFile) else null
                val candidates = saved?.candidates ?: items
                val batch = DuplicateBatchPlan.Batch(scanLabel, candidates)
                // Mutable holders passed by reference, so scanFileOutcome and checkpoint update
                // counters that this loop keeps.
                val cursor = Ref.IntRef()
                val skipped = Ref.IntRef()
                val reused = Ref.IntRef()
                val lastPublish = Ref.LongRef()
                // Starts at startedAt, so time since the last save is measured from launch.
                val lastSave = Ref.LongRef().apply { element = startedAt }
                val likelyDuplicates = Ref.IntRef()
                val done = Ref.IntRef()
                // Insertion order keeps entries.values in candidate order for grouping.
                val entries = LinkedHashMap<String, Entry>()
                for (media in candidates) {
                    // The try covers only fingerprinting, so a ScanParked thrown while recording
                    // the outcome escapes to the launch handler. Any other exception here becomes
                    // a null print instead of ending the scan.
                    val outcome = try {
                        (if (scanOptions.needsContent) fingerprint(media, scanContext) else nameSizePrint(media)) to false
                    } catch (e: CancellationException) {
                        // Cancellation must propagate, or cancel and stopForRestart could not end
                        // the loop.
                        throw e
                    } catch (e: Exception) {
                        null to false
                    }
                    // Parks the scan here when a pause was asked for, and publishes "N of M" progress.
                    scanFileOutcome(this@launch, media, outcome, cursor, likelyDuplicates, candidates, reused, listOf(batch), skipped,
                        saved?.trees ?: trees, entries, lastPublish, lastSave, saved, done, saved?.batchesDone ?: 0, 0, batch)
                }
                // Grouping and ranking happen once, after every candidate has been processed.
                rankKeepers(selectedGroups(entries.values.toList())) to skipped.element
            }
            // Drops members removed during the scan, then any group left with one member. For
            // example, a group of 3 with 2 removed shrinks to 1 and disappears.
            val groups = result.first.map { entries -> entries.filterNot { wasRemoved(it.media.id) } }
                .filter { it.size > 1 }
            debug(
                "scan.complete",
                "groups=${groups.size} skipped=${result.second} " +
                        "reused=${state.value?.cacheHits} elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
            )
            // Default choice: the first entry of each ranked group is kept, and every other member
            // becomes a deletion candidate.
            keeps.clear()
            groups.forEach { keeps += it.first().fingerprint.key }
            val snapshot = state.value!!
            // likelyCopies counts the copies beyond one per group: groups of 3 and 2 give 2 + 1 =
            // 3.
            state.value = snapshot.copy(running = false, paused = false, pausing = false,
                message = "${groups.size} likely-match groups" +
                    if (result.second > 0) " · ${result.second} unreadable or inconclusive items skipped" else "",
                groups = groups, matchCount = groups.size, completed = true,
                likelyCopies = groups.sumOf { it.size - 1 })
        }
    }

    /**
     * The name and kind travel with each entry so the matcher can apply content or metadata rules
     * according to the options.
     */
    fun selectedGroups(entries: List<Entry>): List<List<Entry>> =
        DuplicateMatchGroups.groups(
            entries.map { DuplicateMatchGroups.Item(it, it.media.nameRaw, kind(it), it.fingerprint) },
            scanOptions.needsContent,
            scanOptions.usesMetadataRules
        )

    fun kind(entry: Entry): Int =
        DuplicateMediaKind.kind(entry.media.nameRaw, entry.media.mimeType, entry.media.mediaType)

    /**
     * Builds a print from uri, duration and size without reading file contents; scan uses it when
     * the options need no content comparison.
     */
    fun nameSizePrint(media: MediaItemObj) = VideoSimilarity.Print(
        media.uri.toString(), media.duration, 0, 0, media.size, emptyList(), emptyList(),
        media.isImage, media.isAudio, "name-size:${media.nameRaw}"
    )

    /**
     * The callback runs during decoding: ensureActive throws CancellationException once the scan
     * is cancelled, and the memory budget check can also interrupt.
     */
    fun fingerprint(
        media: MediaItemObj,
        scanContext: CoroutineContext? = null,
        memoryBudget: DuplicateScanMemoryBudget? = null
    ): VideoSimilarity.Print? = MediaFingerprint(getApplication(),
        { event, details -> debug("decode.$event", "id=${media.id} $details") })
        .fingerprint(media) {
            scanContext?.ensureActive()
            memoryBudget?.check()
        }

    /**
     * A null entry keeps the whole group; otherwise only that entry is kept. sortedByDescending is
     * stable, so kept entries move first and all other order is preserved.
     */
    fun choose(group: List<Entry>, entry: Entry?) {
        debug("keep.choose", "members=${group.size} keepId=${entry?.media?.id ?: "all"}")
        val snapshot = state.value ?: return
        if (snapshot.busy || snapshot.running) return
        group.forEach { keeps.remove(it.fingerprint.key) }
        if (entry == null) group.forEach { keeps += it.fingerprint.key } else keeps += entry.fingerprint.key
        state.value = snapshot.copy(groups = snapshot.groups.map { g -> g.sortedByDescending { it.fingerprint.key in keeps } })
    }

    /**
     * The new keep set comes from toggleDuplicateKeeper over the key set of the group holding
     * mediaId.
     */
    fun toggleKeeper(mediaId: Long) {
        val snapshot = state.value ?: return
        if (snapshot.busy || snapshot.running) return
        val group = snapshot.groups.firstOrNull { entries -> entries.any { it.media.id == mediaId } }
            ?: return
        val entry = group.first { it.media.id == mediaId }
        val nextKeeps = toggleDuplicateKeeper(
            keeps, group.map { it.fingerprint.key }.toSet(), entry.fingerprint.key
        )
        // An unchanged set means the toggle was not applied, so state is not republished.
        if (nextKeeps == keeps) return
        keeps.clear()
        keeps.addAll(nextKeeps)
        state.value = snapshot.copy(
            groups = snapshot.groups.map { entries ->
                entries.sortedByDescending { it.fingerprint.key in keeps }
            }
        )
    }

    /**
     * Refuses while busy or scanning and without all-files access.
     */
    fun recycle(allowPermanent: Boolean = false) {
        val snapshot = state.value ?: return
        if (snapshot.busy || snapshot.running) return
        if (!hasAllFilesAccess()) {
            state.value = snapshot.copy(
                message = "All files access needed. Tap Delete to grant access, then try again."
            )
            return
        }
        val groupsSnapshot = snapshot.groups
        val keepsSnapshot = keeps.toSet()
        // One entry to be deleted that is already in the Recycle Bin makes the whole batch
        // permanent, which requires allowPermanent.
        val permanent = groupsSnapshot.flatten().any { entry ->
            entry.fingerprint.key !in keepsSnapshot && RecycleBinUtil.isRecycleBinMedia(entry.media)
        }
        if (permanent && !allowPermanent) {
            state.value = snapshot.copy(
                message = "Confirm permanent deletion of Recycle Bin copies first."
            )
            return
        }
        val actionLabel = when {
            !permanent -> "moved to Recycle Bin"
            else -> "permanently deleted"
        }
        // Every group must keep at least one copy.
        val missingKeeper = groupsSnapshot.any { g ->
            g.none { it.fingerprint.key in keepsSnapshot }
        }; if (missingKeeper) return

        val filesToMove = groupsSnapshot.flatten().filter { it.fingerprint.key !in keepsSnapshot }
        if (filesToMove.isEmpty()) return
        // Cumulative across batches: with deleteTotal 5 and 3 files to move, total is 8 and the
        // batch registers 3 files.
        val total = snapshot.deleteTotal + filesToMove.size
        deleteStopRequested = false
        val first = filesToMove.firstOrNull()?.media
        // Negative sizes count as zero bytes.
        val bytes = filesToMove.sumOf { it.media.size.coerceAtLeast(0L) }
        val progressId = TransferProgress.registerBatch(
            copy = false, totalFiles = total - snapshot.deleteTotal, totalBytes = bytes,
            from = first?.let { File(it.folderPath ?: "", it.nameRaw ?: it.name).path }.orEmpty(),
            to = if (permanent) "Permanent deletion" else RecycleBinUtil.getRecycleBinDirectory().path,
            operation = TransferProgress.Operation.DELETE, onCancel = ::stopDeletion
        )
        deleteProgressId = progressId
        // busy blocks choose, toggleKeeper, recycle and analyzeQuality until executeDeletion
        // clears it.
        state.value = snapshot.copy(
            message = "Queued for deletion — waiting for earlier folders…",
            busy = true,
            deleteQueued = true,
            deleteTotal = total,
            activeDelete = DeleteProgress(total - snapshot.deleteTotal)
        )
        debug("delete.queued", "copies=${filesToMove.size}")
        // Handed to the queue before the plan file exists. If the planning coroutine fails or is
        // cancelled, invokeOnCompletion fails it, so the queued side sees the error.
        val ready = CompletableDeferred<File>()
        // The state is passed with its groups emptied; executeDeletion rebuilds them from the
        // plan.
        enqueueDeletion(ready, snapshot.copy(groups = emptyList()), progressId, actionLabel)
        viewModelScope.launch {
            // The plan is written to disk so the queued deletion does not hold the groups in memory.
            RecycleDeletePlanTask(progressId, this@DuplicateFinderViewModel, snapshot, ready, groupsSnapshot, keepsSnapshot).run()
        }.invokeOnCompletion { error -> if (error != null) ready.completeExceptionally(error) }
    }

    private fun enqueueDeletion(ready: Deferred<File>, current: State, progressId: Long, outcome: String) {
        // Deletions from separate recycle calls run through the shared queue one after another.
        DuplicateDeleteQueue.submit { EnqueueDeletionTask(ready, this, current, progressId, outcome).run() }
    }

    /**
     * Rebuilds groups, keeps and inventory from the plan file. current.deleteTotal is the value
     * from before queuing, so with 5 earlier and 3 unkept entries updatedTotal is 8, the same
     * total recycle registered.
     */
    suspend fun executeDeletion(plan: File, current: State, progressId: Long, outcome: String) {
        val contents = withContext(Dispatchers.IO) { ReadDeletePlan(plan).run() }
        val deleteGroups = contents.groups
        val deleteKeeps = contents.keeps
        scannedMedia = contents.inventory
        DuplicateScanSession.restoreDeleteInventory(this)
        val updatedTotal = current.deleteTotal + deleteGroups.flatten().count {
            it.fingerprint.key !in deleteKeeps
        }
        // Keeps from the plan are merged in, so the entries it protects stay kept.
        keeps.addAll(deleteKeeps)
        val deleteStartedAt = SystemClock.elapsedRealtime()
        debug("delete.start")
        TransferProgress.start(progressId)
        state.value = state.value!!.copy(
            deleteQueued = false,
            message = "Checking kept copies before recycling…"
        )
        // Keys that were actually removed; ordered so the history lists paths in deletion order.
        val deleted = LinkedHashSet<String>()
        val recycledKeys = mutableListOf<String>()
        val failed = Ref.IntRef()
        val failureReasons = LinkedHashMap<String, Int>()
        val application = getApplication<Application>() as App
        val viewModel = application.libraryViewModel
        val changedMedia = mutableListOf<MediaItemObj>()
        // Paired with EndDeletionBatch in finally, which runs even on failure or cancellation.
        viewModel.beginKnownDeletionBatch()

        try {
            withContext(DeleteExecution.dispatcher) {
                ExecuteDeletionAction(
                    deleteGroups, progressId, this@DuplicateFinderViewModel, deleted, recycledKeys,
                    changedMedia, current, outcome, updatedTotal, failed, deleteKeeps, failureReasons
                ).run()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On an unexpected error, every unkept entry not yet deleted counts as failed,
            // replacing the running tally.
            failed.element = deleteGroups.flatten().count { it.fingerprint.key !in deleteKeeps && it.fingerprint.key !in deleted }
        } finally {
            // NonCancellable makes the deletion batch end even when this job is cancelled.
            withContext(NonCancellable + Dispatchers.Main) { EndDeletionBatch(viewModel, changedMedia).run() }
            // Unregisters the progress and clears the id, so a later stopDeletion has nothing to
            // cancel.
            TransferProgress.finish(progressId)
            deleteProgressId = null
            debug(
                "delete.complete",
                "removed=${deleted.size} failed=${failed.element} elapsedMs=${SystemClock.elapsedRealtime() - deleteStartedAt}"
            )
            // The history entry lists each deleted path and then the failure counts grouped by
            // reason.
            DuplicateActivityHistory.record(getApplication(
            ), "Duplicate deletion", "$scanLabel · ${deleted.size} $outcome · ${failed.element} failed",
            deleteGroups.flatten().filter { it.fingerprint.key in deleted }.joinToString("\n") {
                val folder = it.media.folderPath ?: it.media.folderName ?: ""
                "$folder/${it.media.nameRaw ?: it.media.name}"
            } +
            if (failureReasons.isEmpty()) "" else "\n\nFailures:\n" +
                    failureReasons.entries.joinToString("\n") { (reason, count) ->
                        "$count: $reason"
                    })
            // Removes deleted or externally removed members and drops groups left with one member.
            val updated = deleteGroups.map { g -> g.filter { it.fingerprint.key !in deleted && !wasRemoved(it.media.id) } }.filter { it.size > 1 }
            state.value = current.copy(
                busy = false,
                deleteQueued = false,
                groups = updated,
                message = (if (deleteStopRequested) "Stopped. " else "") +
                        "${deleted.size} $outcome. ${failed.element} could not be deleted." +
                        failureReasons.entries.joinToString(
                            "\n", prefix = if (failureReasons.isNotEmpty()) "\n" else ""
                        ) { "${it.value}: ${it.key}" },
                deleteTotal = updatedTotal,
                deleted = current.deleted + deleted.size,
                deleteFailed = current.deleteFailed + failed.element,
                activeDelete = null
            )
        }
        // Runs only when no exception escaped, because a rethrown cancellation skips it.
        DuplicateScanSession.removed(deleteGroups.flatten().filter {
            it.fingerprint.key in deleted
        }.map { it.media.id }.toSet())
        // The completion notice appears only when nothing failed, no stop was asked and the whole
        // batch went: with updatedTotal 8 and 5 earlier, exactly 3 must be deleted.
        if (!deleteStopRequested && failed.element == 0 && deleted.isNotEmpty() &&
            deleted.size == updatedTotal - current.deleteTotal) {
            DeleteCompletion.show(getApplication(),
                "$scanLabel · ${NumberFormat.getIntegerInstance().format(deleted.size)} " +
                    "${if (deleted.size == 1) "file" else "files"} $outcome", recycledKeys,
                "Duplicate deletion complete", deleted.size)
        }
    }

    /** Either the in-app stop or a cancel from the transfer progress ends a deletion. */
    internal fun executeDeletionStopping(progressId: Long) =
        deleteStopRequested || TransferProgress.shouldStop(progressId)

    /**
     * Tallies failures by reason text: two failures with the same reason give that reason a count
     * of 2.
     */
    internal fun recordDeletionFailure(failed: Ref.IntRef, reasons: MutableMap<String, Int>, entry: Entry, reason: String) {
        debug("delete.failed", "id=${entry.media.id} reason=$reason")
        failed.element++
        reasons[reason] = (reasons[reason] ?: 0) + 1
        LibraryDebugLog.mark(getApplication(), "duplicate.recycle.failed", "id=${entry.media.id} reason=$reason")
    }

    /**
     * Progress updates touch state, so they are made on Main.
     */
    internal suspend fun reportDeletionProgress(current: State, removed: Set<String>, failed: Ref.IntRef, total: Int, phase: String) {
        withContext(Dispatchers.Main) { DeleteReportUpdate(this@DuplicateFinderViewModel, current, removed, failed, total, phase).run() }
    }

    /** Progress never drops below the checkpoint's next index: cursor 3 with saved.next 40 reports 40. */
    internal fun reportedCursor(saved: DuplicateScanCheckpoint.Saved?, cursor: Int) = maxOf(cursor, saved?.next ?: 0)

    /** Batches finished before a resume count together with those finished since. */
    internal fun reportedBatches(done: Ref.IntRef, priorBatches: Int) = priorBatches + done.element

    /** Saves the cursor and counters so a paused or stopped scan can resume at [cursor]. */
    internal fun checkpoint(
        skipped: Ref.IntRef, likelyDuplicates: Ref.IntRef, scanTrees: List<Uri>, candidates: List<MediaItemObj>,
        entries: MutableMap<String, Entry>, lastSave: Ref.LongRef, saved: DuplicateScanCheckpoint.Saved?,
        done: Ref.IntRef, priorBatches: Int, cursor: Int
    ) {
        // Saves the entries found so far along with the counters, so a resumed run keeps its
        // earlier matches.
        DuplicateScanCheckpoint.saveProgress(
            checkpointFile,
            DuplicateScanCheckpoint.Saved(
                scanLabel, scanTrees, candidates, entries.values.toList(), cursor, skipped.element,
                runId = diagnosticId, options = scanOptions, resumeOnReopen = saved?.resumeOnReopen ?: false,
                likelyCopies = likelyDuplicates.element, batchesDone = reportedBatches(done, priorBatches),
                automated = automated
            )
        )
        // Updated only after a successful save.
        lastSave.element = SystemClock.elapsedRealtime()
    }

    /** A requested pause saves progress at [index] and parks the scan there. */
    internal fun pauseAt(
        likelyDuplicates: Ref.IntRef, candidates: List<MediaItemObj>, reused: Ref.IntRef,
        batches: List<DuplicateBatchPlan.Batch>, skipped: Ref.IntRef, scanTrees: List<Uri>,
        entries: MutableMap<String, Entry>, lastSave: Ref.LongRef, saved: DuplicateScanCheckpoint.Saved?,
        done: Ref.IntRef, priorBatches: Int, index: Int
    ) {
        // Without a pending request this returns at once, and the scan goes on.
        if (!pauseRequested) return
        checkpoint(skipped, likelyDuplicates, scanTrees, candidates, entries, lastSave, saved, done, priorBatches, index)
        val next = reportedCursor(saved, index)
        // The exception carries the paused state out of the loop; the launch handler publishes it
        // and marks the next run to resume.
        throw ScanParked(
            State(
                running = true, paused = true, scanned = next, scanTotal = candidates.size,
                cacheHits = reused.element, batchesDone = reportedBatches(done, priorBatches),
                batchesTotal = batches.size, likelyCopies = likelyDuplicates.element,
                message = "Paused · progress saved · $next of ${candidates.size}"
            )
        )
    }

    internal class QuotaExceeded(message: String) : Exception(message)
    /**
     * Created with suppression and stack-trace capture disabled, which makes it a cheap
     * control-flow signal. Not being a CancellationException, it reaches the coroutine exception
     * handler.
     */
    internal class ScanParked(val pausedState: State) : RuntimeException(null, null, false, false)
}
