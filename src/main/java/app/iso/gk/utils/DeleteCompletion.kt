/*
 * Reports finished deletes as completion summaries with an Undo action that restores items from
 * Recycle Bin. Calls with the default title are merged on the main looper into one
 * DeleteSuccessBatch. That batch is shown under a fixed id once its quiet delay ends, and after
 * that it is updated in place while the summary is still listed. Calls with any other title are
 * shown at once on their own. Restores run on the shared delete dispatcher and report how many
 * items came back, or the failure, as a new summary.
 */
package app.iso.gk.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object DeleteCompletion {
    private val scope = CoroutineScope(SupervisorJob() + DeleteExecution.dispatcher)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A fixed id lets each replaceCompletion overwrite the one batch summary instead of adding
     * another entry.
     */
    private const val BATCH_ID = Long.MIN_VALUE + 31
    private var batch = DeleteSuccessBatch()
    private var pendingShow: Runnable? = null
    private var published = false

    fun show(
        c: Context,
        message: String,
        keys: List<String>,
        title: String = "Delete complete",
        count: Int = keys.size.coerceAtLeast(1)
    ) {
        // Only the default title is merged into the batch; any other title gets its own summary
        // straight away.
        if (title != "Delete complete") { showImmediate(c, message, keys, title); return }
        val undoContext = c.applicationContext
        handler.post {
            // Start a new batch once the previously published summary is gone.
            if (published && !DuplicateScanCompletion.containsCompletion(BATCH_ID)) { batch = DeleteSuccessBatch(); published = false }
            batch.add(keys, count, SystemClock.uptimeMillis())
            // Removing the earlier scheduled show means only the newest runnable fires, so every
            // add restarts the wait.
            pendingShow?.let(handler::removeCallbacks)
            val show = Runnable {
                // Copying the keys fixes what Undo restores at this moment, so later adds to the
                // live set do not change an Undo already offered.
                val snapshot = batch.keys.toList()
                DuplicateScanCompletion.replaceCompletion(DuplicateScanCompletion.Summary(
                    id = BATCH_ID, folder = "", scanned = 0, groups = 0, title = "Delete complete",
                    detail = batch.message(), scan = false, actionLabel = if (snapshot.isNotEmpty()) "Undo" else null,
                    action = if (snapshot.isNotEmpty()) ({ restore(undoContext, snapshot) }) else null
                ))
                published = true
                pendingShow = null
            }
            // Once the summary is published, updates apply at once; before that, the show waits
            // until dueAt, which add just set 5000 ms ahead, so the delay is about 5000 ms.
            if (published) show.run() else { pendingShow = show; handler.postDelayed(show, (batch.dueAt - SystemClock.uptimeMillis()).coerceAtLeast(0L)) }
        }
    }

    private fun restore(undoContext: Context, keys: List<String>) {
        scope.launch {
            runCatching { keys.count { HistoryRecycleUndo.restore(undoContext, it) } }
                .onSuccess { n -> DuplicateScanCompletion.success("$n of ${keys.size} items restored from Recycle Bin", "Undo complete") }
                .onFailure { DuplicateScanCompletion.success(it.message ?: "Could not restore these files. They remain in Recycle Bin.", "Undo unavailable") }
        }
    }

    private fun showImmediate(context: Context, message: String, recycleKeys: List<String>, title: String) {
        val undoContext = context.applicationContext
        scope.launch {
            // Only distinct keys that can still be recovered are kept; if none remain, the summary
            // is shown without Undo.
            val keys = recycleKeys.distinct().filter { HistoryRecycleUndo.recoverable(undoContext, it) != null }
            if (keys.isEmpty()) { DuplicateScanCompletion.success(message, title); return@launch }
            val running = AtomicBoolean(false)
            DuplicateScanCompletion.successAction(message, title, "Undo") {
                // The flag ignores Undo taps while a restore is running and is cleared afterwards,
                // so a later tap can run again.
                if (running.compareAndSet(false, true)) scope.launch {
                    runCatching { keys.count { HistoryRecycleUndo.restore(undoContext, it) } }
                        .onSuccess { count -> DuplicateScanCompletion.success("$count of ${keys.size} files restored from Recycle Bin", "Undo complete") }
                        .onFailure { DuplicateScanCompletion.success(it.message ?: "Could not restore these files. They remain in Recycle Bin.", "Undo unavailable") }
                    running.set(false)
                }
            }
        }
    }
}
