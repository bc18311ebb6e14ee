/*
 * Accepts transfer requests, reserves their media ids, starts MoveQueueService and hands each task
 * to a ReadyTaskQueue along with a readiness check from ScanTransferGuard. Each accepted task runs
 * under transferLock. For MOVE operations it compares the edit target before and after the task
 * and notifies SyncInstantUpload once per distinct target. A completion handler releases the
 * reservations, clears the progress state, lowers the pending count and posts a service refresh,
 * so the service sees the lower count when it decides whether to stop. Callers keep the returned
 * id and pass it to await to get the result set.
 */
package app.iso.gk.utils

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncInstantUpload
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Queues device-library transfer requests and runs them one at a time once they are ready. */
object MoveQueue {
    const val EXTRA_REQUEST_ID = "move_queue_request_id"

    /**
     * SupervisorJob keeps one failed task from cancelling the other queued tasks in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + TransferExecution.dispatcher)
    private val queue = ReadyTaskQueue(scope) { withContext(Dispatchers.Main) { refreshQueuedBlockers() } }
    // One local-media operation runs at a time.
    val transferLock = Mutex()
    /**
     * Starts at zero, so the first request id is 1.
     */
    private val ids = AtomicLong()
    /**
     * Rises on each enqueue and falls on completion or on a failed service start; MoveQueueService
     * stops itself when it reads zero.
     */
    private val count = AtomicInteger()
    // Reservations protect selected media while their request is queued or running.
    private val reserved = Collections.synchronizedSet(mutableSetOf<Long>())
    private val queuedProgress = ConcurrentHashMap.newKeySet<Long>()
    /**
     * Maps request id to its task result for await, pruned on each enqueue.
     */
    private val results = ConcurrentHashMap<Long, kotlinx.coroutines.Deferred<Set<Long>>>()

    val pendingCount: Int get() = count.get()
    fun isReserved(id: Long) = reserved.contains(id)
    fun queuedProgressIds(): Set<Long> = queuedProgress.toSet()

    fun enqueue(
        app: Application,
        mediaIds: Set<Long>,
        progressId: Long? = null,
        blockedScope: ScanTransferScope = ScanTransferScope(emptySet(), emptySet(), true),
        waitForScans: Boolean = false,
        task: suspend () -> Set<Long>,
    ): Long {
        BackupReadOnly.requireWritable()
        // Checking and adding under one lock stops two concurrent enqueues from reserving
        // overlapping ids; an overlap throws IllegalArgumentException before any other state
        // changes.
        synchronized(reserved) {
            require(mediaIds.none(reserved::contains)) { "Some selected media are already queued" }
            reserved.addAll(mediaIds)
        }
        val id = ids.incrementAndGet()
        count.incrementAndGet()
        progressId?.let(queuedProgress::add)
        // If the service cannot start, the count, progress id and reservations taken above are
        // undone before rethrowing, so no request stays counted without a task.
        try {
            ContextCompat.startForegroundService(app, Intent(app, MoveQueueService::class.java))
        } catch (error: Exception) {
            count.decrementAndGet()
            progressId?.let(queuedProgress::remove)
            reserved.removeAll(mediaIds)
            throw error
        }
        val accepted = queue.submit(
            ready = { ScanTransferGuard.queuedReady(blockedScope, progressId, waitForScans) },
        ) {
            // A request stopped while it waited returns an empty set without taking transferLock.
            if (progressId != null && TransferProgress.shouldStop(progressId)) {
                emptySet()
            } else {
                transferLock.withLock {
                    // The operation comes only from the progress snapshot, so a request without a
                    // progressId is never treated as a move.
                    val operation = progressId?.let { TransferProgress.snapshot(it)?.operation }
                    val movesMedia = operation == TransferProgress.Operation.MOVE
                    // Edit target before the move, compared with the one after it.
                    val previousTarget = if (movesMedia) {
                        DeviceSync.activeEditTarget(blockedScope.folders)
                    } else {
                        null
                    }
                    task().also {
                        if (movesMedia && it.isNotEmpty()) {
                            val currentTarget = DeviceSync.activeEditTarget(blockedScope.folders)
                            // If the target did not change, distinct leaves one entry and
                            // afterMove runs once; if both targets are null, it does not run.
                            listOfNotNull(previousTarget, currentTarget).distinct().forEach { target ->
                                SyncInstantUpload.afterMove(target)
                            }
                        }
                    }
                }
            }
        }
        results[id] = accepted
        // Runs whether the task succeeds, fails or is cancelled.
        accepted.invokeOnCompletion {
            reserved.removeAll(mediaIds)
            progressId?.let {
                ScanTransferGuard.clearQueuedChoice(it)
                TransferProgress.finish(it)
                queuedProgress.remove(it)
            }
            count.decrementAndGet()
            // Posted to the main looper so the service and scan-session updates happen on the main
            // thread.
            Handler(Looper.getMainLooper()).post {
                MoveQueueService.refresh(app)
                DuplicateScanSession.transfersChanged()
            }
        }
        LibraryDebugLog.mark(app, "move.queue.accepted", "request=$id outstanding=$pendingCount")
        // Drop completed results older than the last 128 requests.
        results.entries.removeAll { it.key < id - 128 && it.value.isCompleted }
        return id
    }

    /**
     * Unknown or pruned ids and failed tasks give an empty set, but cancellation is rethrown to
     * the caller.
     */
    suspend fun await(id: Long): Set<Long> = results[id]?.let {
        try { it.await() } catch (error: CancellationException) { throw error } catch (_: Exception) { emptySet() }
    }.orEmpty()
}
