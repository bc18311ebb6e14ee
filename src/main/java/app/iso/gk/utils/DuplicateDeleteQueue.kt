/*
 * Runs submitted suspend work one job at a time on the main dispatcher and counts the jobs not yet
 * finished.
 */
package app.iso.gk.utils

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object DuplicateDeleteQueue {
    /**
     * SupervisorJob keeps one failed job from cancelling the scope and later jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val serial = Mutex()
    private val pending = AtomicInteger()

    val isBusy: Boolean get() = pending.get() > 0
    val pendingCount: Int get() = pending.get()

    fun submit(work: suspend () -> Unit): Job {
        BackupReadOnly.requireWritable()
        // Counted only once requireWritable passes; decremented on success, failure or
        // cancellation.
        pending.incrementAndGet()
        return scope.async { serial.withLock { work() } }
            .also { it.invokeOnCompletion { pending.decrementAndGet() } }
    }
}
