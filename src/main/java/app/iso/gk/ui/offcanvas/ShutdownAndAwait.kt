/*
 * Shuts an executor down and blocks until it terminates. The first interrupt escalates to
 * shutdownNow, and the interrupt flag is restored before returning.
 */
package app.iso.gk.ui.offcanvas

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

fun ExecutorService.shutdownAndAwait() {
    // Leaves the shared common pool and executors that have already terminated untouched.
    if (this === ForkJoinPool.commonPool() || isTerminated) {
        return
    }
    shutdown()
    var interrupted = false
    while (!isTerminated) {
        try {
            // A one-day timeout only repeats the wait.
            awaitTermination(1, TimeUnit.DAYS)
        } catch (_: InterruptedException) {
            if (!interrupted) {
                interrupted = true
                shutdownNow()
            }
        }
    }
    if (interrupted) Thread.currentThread().interrupt()
}
