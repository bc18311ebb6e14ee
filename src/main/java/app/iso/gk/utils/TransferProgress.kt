/*
 * Tracks move, copy and delete transfers in an in-memory map keyed by increasing ids, and pushes
 * one chosen State to LiveData for display. Callers register a batch to get an id, then drive it
 * through start, file, bytes, fileDone or skipped, and finish. Each step goes through update,
 * which replaces the State with a changed copy. Map changes are synchronized on the object, and
 * the LiveData value is set directly on the main looper or posted there from other threads.
 * Cancellation sets a flag that workers poll with shouldStop, and any registered callback runs on
 * the main looper.
 */
package app.iso.gk.utils

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import app.iso.gk.model.MediaItemObj
import app.obvoto.shared.controls.DialogPlugin
import java.io.File

object TransferProgress {

    enum class Operation(val activeLabel: String, val queuedLabel: String) {
        MOVE("Moving", "Move queued"), COPY("Copying", "Copy queued"), DELETE("Deleting", "Delete queued")
    }

    data class State(
        val id: Long, val copy: Boolean, val totalFiles: Int, val totalBytes: Long,
        val from: String = "", val to: String = "", val files: Int = 0, val successful: Int = 0,
        val skipped: Int = 0, val bytes: Long = 0, val currentBytes: Long = 0, val started: Long = 0,
        val elapsed: Long = 0, val phase: String = "Queued", val canceled: Boolean = false,
        val cancelRequested: Boolean = false,
        val done: Boolean = false, val foreground: Boolean = true, val indexStatus: String = "",
        val operation: Operation = if (copy) Operation.COPY else Operation.MOVE,
        val currentFileSize: Long = 0L, val organizer: Boolean = false
    )
    /**
     * Set by hide, cleared by reveal and by registering a foreground or organizer transfer;
     * publish does not read it, so it only affects code that checks hidden.
     */
    var hidden = false
        private set
    private var sequence = 0L
    /**
     * Only bytes reads and sets this throttle timestamp; every other change publishes at once
     * without resetting it.
     */
    private var lastPublish = 0L
    private val records = LinkedHashMap<Long, State>()
    private val cancelActions = LinkedHashMap<Long, () -> Unit>()
    private val handler = Handler(Looper.getMainLooper())
    val state = MutableLiveData<State?>()

    @Synchronized
    fun register(
        copy: Boolean, items: List<MediaItemObj>, folder: String, foreground: Boolean = true,
        totalBytes: Long = items.sumOf { it.size.coerceAtLeast(0) }, organizer: Boolean = false
    ): Long {
        // The first item supplies the initial from and to paths; with an empty list, from is empty
        // and to is the bare folder. The default totalBytes treats negative sizes as zero, so
        // sizes 100, -1 and 50 give 150.
        val first = items.firstOrNull()
        return registerBatch(
            copy, items.size, totalBytes,
            first?.let { File(it.folderPath ?: "", it.nameRaw ?: it.name).path }.orEmpty(),
            first?.let { File(folder, it.nameRaw ?: it.name).path } ?: folder, foreground, organizer = organizer
        )
    }

    @Synchronized
    fun registerBatch(
        copy: Boolean, totalFiles: Int, totalBytes: Long, from: String, to: String,
        foreground: Boolean = true, operation: Operation = if (copy) Operation.COPY else Operation.MOVE,
        organizer: Boolean = false, onCancel: (() -> Unit)? = null
    ): Long {
        sequence += 1
        val id = sequence
        records[id] = State(
            id, copy, totalFiles, totalBytes, from, to, foreground = foreground, operation = operation,
            organizer = organizer
        )
        onCancel?.let { cancelActions[id] = it }
        // Foreground and organizer transfers make the progress display visible again.
        if (foreground || organizer) hidden = false
        // Trim old finished records once more than 40 are kept.
        while (records.size > 40) {
            // Always evicts the oldest finished record first and stops once none is finished, so
            // unfinished records are never dropped and the map can stay above 40.
            val finished = records.entries.firstOrNull { it.value.done } ?: break
            records.remove(finished.key); cancelActions.remove(finished.key) ?: break
        }
        publish(); return id
    }

    @Synchronized
    private fun update(id: Long, change: (State) -> State) {
        // Unknown or finished ids are ignored, so a record is frozen once finish marks it done.
        val current = records[id] ?: return
        if (current.done) return
        val updated = change(current)
        // State is a data class, so equal copies skip a redundant publish.
        if (updated == current) return
        records[id] = updated; publish()
    }

    @Synchronized
    private fun publish() {
        // Prefer a running transfer, then any unfinished one, then the most recent record.
        val visible = records.values.firstOrNull { !it.done && it.phase != "Queued" }
            ?: records.values.firstOrNull { !it.done }
            ?: records.values.lastOrNull()
        // Elapsed time is recomputed at publish time for started transfers, so tick can advance
        // the clock without any progress. Finished records have started reset to 0 and keep their
        // stored elapsed.
        val snapshot = visible?.let { it.copy(elapsed = if (it.started > 0) SystemClock.elapsedRealtime() - it.started else it.elapsed) }
        if (Looper.myLooper() == Looper.getMainLooper()) state.value = snapshot
        else handler.post { state.value = snapshot }
    }

    // Picks the dialog plugin that matches the kind of transfer.
    internal fun State.noticePlugin(): DialogPlugin = when {
        organizer -> DialogPlugin.ORGANIZE
        operation == Operation.DELETE -> DialogPlugin.DELETE
        else -> DialogPlugin.transfer(!copy)
    }

    /**
     * An existing start time is kept, so a repeated start neither resets the clock nor announces
     * again.
     */
    fun start(id: Long) = update(id) { transfer ->
        // Only foreground, non-organizer transfers announce their start.
        if (transfer.started == 0L && transfer.foreground && !transfer.organizer)
            DuplicateScanCompletion.success("${transfer.totalFiles} files", transfer.noticePlugin().startedTitle())
        transfer.copy(
            started = transfer.started.takeIf { it > 0 } ?: SystemClock.elapsedRealtime(),
            phase = transfer.operation.activeLabel, indexStatus = ""
        )
    }
    fun file(id: Long, item: MediaItemObj, folder: String) = update(id) {
        it.copy(
            from = File(item.folderPath ?: "", item.nameRaw ?: item.name).path,
            to = File(folder, item.nameRaw ?: item.name).path, currentBytes = 0, phase = it.operation.activeLabel,
            currentFileSize = item.size.coerceAtLeast(0L)
        )
    }
    /**
     * Totals only grow and never fall below what was already processed: with totalFiles 10, files
     * 12 and a report of 8, totalFiles becomes 12.
     */
    fun discoveredTotals(id: Long, files: Int, bytes: Long) = update(id) {
        it.copy(totalFiles = maxOf(it.totalFiles, maxOf(files, it.files)), totalBytes = maxOf(it.totalBytes, maxOf(bytes, it.bytes)))
    }
    fun target(id: Long, path: String) = update(id) { it.copy(to = path) }
    @Synchronized
    fun bytes(id: Long, value: Long) {
        val current = records[id] ?: return
        if (current.done) return
        records[id] = current.copy(currentBytes = value.coerceAtLeast(0L))
        // Byte progress is published at most once every 150 ms.
        val now = SystemClock.elapsedRealtime()
        if (now - lastPublish >= 150) {
            lastPublish = now
            publish()
        }
    }
    fun verifying(id: Long) = update(id) { it.copy(phase = if (it.operation == Operation.DELETE) "Checking copies" else "Verifying copied file") }
    fun indexing(id: Long) = update(id) { it.copy(phase = "Reindexing media", indexStatus = "Transfer complete · Reindexing media…") }
    fun indexed(id: Long, complete: Boolean) = update(id) { it.copy(indexStatus = if (complete) "Media reindexing complete" else "Media reindexing requested · Some updates are still pending") }
    fun waitingForSync(id: Long) = update(id) { it.copy(phase = "Waiting for Sync to finish") }
    fun waitingForScan(id: Long) = update(id) { it.copy(phase = "Waiting for duplicate scan to finish") }
    /**
     * Byte totals grow by the item's size only on success, not by the streamed byte count.
     */
    fun fileDone(id: Long, item: MediaItemObj, success: Boolean) = update(id) {
        it.copy(files = it.files + 1, successful = it.successful + if (success) 1 else 0,
            bytes = it.bytes + if (success) item.size.coerceAtLeast(0) else 0L, currentBytes = 0) }
    @Synchronized fun activeQueuedTransfers(): List<State> = records.values.filterNot(State::done)
    @Synchronized fun activeForeground(): List<State> = records.values.filterNot { it.done || !it.foreground || it.organizer }
    @Synchronized fun snapshot(id: Long): State? = records[id]
    /**
     * Workers poll this between files; it becomes true only through cancel.
     */
    @Synchronized fun shouldStop(id: Long): Boolean = records[id]?.cancelRequested == true
    /**
     * Clearing cancelRequested means a later finish reports incomplete or completed rather than
     * canceled.
     */
    fun fail(id: Long) = update(id) { it.copy(phase = "Failed", cancelRequested = false) }
    fun cancel(id: Long) {
        // Mark the transfer synchronously, then run the cancellation callback and answer any
        // pending conflict request for this transfer on the main looper.
        val cancel = synchronized(this) {
            val current = records[id] ?: return
            if (current.done || current.cancelRequested) return
            // update is also synchronized on this object, and the lock is reentrant, so calling it
            // inside this block does not deadlock.
            update(id) { it.copy(phase = "Stopping after current file…", cancelRequested = true) }
            cancelActions[id]
        }
        // The callback and the conflict answer run outside the lock, so code they call can use
        // TransferProgress again.
        handler.post {
            cancel?.invoke()
            TransferConflicts.pending.value?.let { request ->
                if (request.transfer == id) {
                    TransferConflicts.answer(request, TransferConflicts.Decision(TransferConflicts.Action.CANCEL))
                }
            }
        }
    }
    /**
     * A skip counts as processed and as skipped but adds no bytes.
     */
    fun skipped(id: Long, item: MediaItemObj) = update(id) { it.copy(files = it.files + 1, skipped = it.skipped + 1, currentBytes = 0) }
    /**
     * The cancel callback is dropped before the record is closed, so a later cancel finds no
     * action to run.
     */
    @Synchronized fun finish(id: Long) { cancelActions.remove(id)
        update(id) { completed ->
            val duration = if (completed.started > 0) SystemClock.elapsedRealtime() - completed.started else completed.elapsed
            completed.copy(currentBytes = 0, started = 0, elapsed = duration,
                phase = if (completed.cancelRequested) "Canceled" else if (completed.successful + completed.skipped < completed.totalFiles) "Finished — some files need attention" else "Completed",
            canceled = completed.cancelRequested, done = true)
        } }
    /**
     * The flag is written outside the lock; publish itself runs under it.
     */
    fun hide() { hidden = true; synchronized(this) { publish() } }
    fun reveal() { hidden = false; synchronized(this) { publish() } }
    /**
     * Republishes the current pick so a running transfer's elapsed time refreshes.
     */
    @Synchronized fun tick() = publish()
}
