/*
 * Applies a Sync setting change on one background thread, then reports the result on the main
 * thread. The change runs only after BackupReadOnly.requireWritable and
 * BackgroundWorkPriority.checkpoint(0) return normally, and any exception from these steps is
 * caught. On success, it optionally restarts sync and refreshes pairing before calling done.
 */
package app.iso.gk.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.iso.gk.utils.BackgroundWorkPriority
import app.iso.gk.utils.BackupReadOnly
import java.util.concurrent.Executors

internal object SyncControlEdits {
    /**
     * A single thread runs edits one at a time, in the order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    fun submit(
        c: Context,
        done: (String?) -> Unit,
        refresh: Boolean = true,
        change: () -> Unit
    ) {
        // Only the application context is kept across the background work.
        val context = c.applicationContext
        worker.execute {
            // If a check throws, change is skipped, and the exception becomes the failure.
            val failure = runCatching { BackupReadOnly.requireWritable(); BackgroundWorkPriority.checkpoint(0); change() }.exceptionOrNull()
            main.post {
                if (failure == null && refresh) {
                    // Restart sync and refresh pairing; a failure here is only
                    // logged because the setting has already been saved.
                    runCatching {
                        DeviceSync.start(context)
                        SyncPairing.notifyChanged()
                        SyncPairing.refresh(context, true)
                    }.onFailure { SyncDiagnostics.event("control.refresh_deferred", error = it) }
                }
                // done gets null on success, otherwise the error message or a fallback text, and
                // it runs after any refresh attempt.
                done(failure?.let { it.message ?: "Unable to save Sync setting" })
            }
        }
    }
}
