/*
 * Collects changed file paths and hands them to the platform media scanner in batches, one batch
 * at a time. All queue and timer work runs on the main looper: changed() enqueues a path and
 * either drains at once or re-arms a single delayed tick, and flush() forces a drain. drain()
 * scans a batch, gathers the returned URIs, then updates sync marks on an IO coroutine and
 * refreshes the library on Main. Finishing a batch clears indexing and drains again or
 * reschedules, so queued paths are never lost while a scan runs.
 */
package app.iso.gk.sync

import android.app.Application
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.iso.gk.main.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object SyncIndexUpdates {
    private val main = Handler(Looper.getMainLooper())
    private val queue = SyncIndexQueue()
    private val metadataScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var context: Application? = null
    @Volatile var indexing = false
        private set
    /**
     * Set by flush() and cleared only when a drain finds nothing to take, so back-to-back batches
     * keep running until the queue is empty.
     */
    private var force = false
    private val tick = Runnable { drain() }
    val busy: Boolean get() = indexing || !queue.empty

    fun changed(c: Context, path: String) {
        main.post {
            context = c.applicationContext as Application
            queue.add(path)
            // While a scan is running, no timer is armed here, because batch completion checks the
            // queue itself.
            if (queue.ready) drain() else if (!indexing) {
                main.removeCallbacks(tick)
                main.postDelayed(tick, queue.remaining(SystemClock.elapsedRealtime()))
            }
        }
    }
    fun flush() { main.post { force = true; drain() } }
    private fun drain() {
        // Only one batch may be in flight. Its completion calls drain() again.
        if (indexing) return
        main.removeCallbacks(tick)
        val c = context ?: return
        val paths = queue.take()
        if (paths.isEmpty()) { force = false; return }
        indexing = true
        val uris = ArrayList<Uri>()
        // Counts pending scanner callbacks, and is changed only inside main.post, so callbacks
        // never race. With 3 paths, the third callback starts the follow-up work.
        var remaining = paths.size
        SyncDiagnostics.event("index.batch_requested", mapOf("files" to paths.size, "scoped" to true))
        MediaScannerConnection.scanFile(c, paths.toTypedArray(), null) { _, uri ->
            main.post {
                // A null URI still counts toward completion but is not reported as indexed.
                if (uri != null) uris += uri
                remaining -= 1
                if (remaining != 0) return@post
                metadataScope.launch {
                    // A metadata failure is logged and does not stop the refresh or the reset of
                    // indexing.
                    try { SyncMarks.reindexed(c, paths) } catch (e: Throwable) { SyncDiagnostics.event("index.metadata_failed", error = e) }
                    withContext(Dispatchers.Main) {
                        (c as? App)?.libraryViewModel?.refreshSyncedMedia(paths, uris)
                        SyncDiagnostics.event("index.batch_completed", mapOf("files" to paths.size, "indexed" to uris.size, "scoped" to true))
                        indexing = false
                        if (force || queue.ready) drain()
                        else if (!queue.empty) main.postDelayed(tick, queue.remaining(SystemClock.elapsedRealtime()))
                    }
                }
            }
        }
    }
}
