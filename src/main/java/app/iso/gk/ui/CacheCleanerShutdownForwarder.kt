package app.iso.gk.ui

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

/** Shuts the executor down and waits for it, restoring the interrupt flag if interrupted. */
internal fun ExecutorService.shutdownAndAwait() {
    // The common pool ignores shutdown and never reports termination, so waiting on it would loop
    // forever.
    if (this === ForkJoinPool.commonPool()) return
    var terminated = isTerminated
    if (terminated) return
    shutdown()
    var interrupted = false
    while (!terminated) {
        try {
            terminated = awaitTermination(1L, TimeUnit.DAYS)
        } catch (e: InterruptedException) {
            // The first interrupt escalates to shutdownNow, waiting continues, and the flag is
            // restored afterwards.
            if (!interrupted) shutdownNow()
            interrupted = true
        }
    }
    if (interrupted) Thread.currentThread().interrupt()
}
