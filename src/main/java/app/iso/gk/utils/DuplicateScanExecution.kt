/*
 * Holds the coroutine dispatchers for duplicate scans: fingerprinting uses
 * SharedAppWorkers.fingerprints cast to a dispatcher, and scans run on a pool of numbered daemon
 * threads.
 */
package app.iso.gk.utils

import android.os.Process
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

object DuplicateScanExecution {
    const val MAX_SCANS = 1

    private val sequence = AtomicInteger()
    val fingerprintDispatcher = SharedAppWorkers.fingerprints as CoroutineDispatcher
    /**
     * With MAX_SCANS at 1, only one task runs here at a time and the rest wait in the pool's
     * queue.
     */
    private val dispatcherService = Executors.newFixedThreadPool(MAX_SCANS) { task ->
        Thread({
            // runCatching lets the task run even if the priority change throws.
            runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND) }
            task.run()
        }, "obvoTo-Scan-${sequence.incrementAndGet()}").apply { isDaemon = true }
    }
    val dispatcher: CoroutineDispatcher = dispatcherService.asCoroutineDispatcher()
}
