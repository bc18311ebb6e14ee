/*
 * Picks a release call by the receiver's runtime type and throws IllegalArgumentException for any
 * type not listed.
 */
package app.iso.gk.ui.offcanvas

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

/** Releases any supported resource; executors other than the common pool are shut down and awaited. */
fun Any.closeResource() = when (this) {
    is AutoCloseable -> close()
    is ExecutorService -> {
        if (this !== ForkJoinPool.commonPool() && !isTerminated) {
            shutdown()
            var interrupted = false
            while (!isTerminated) {
                try {
                    // A timeout after one day only sends the loop round to wait again, so this
                    // blocks until the executor has terminated.
                    awaitTermination(1, TimeUnit.DAYS)
                } catch (_: InterruptedException) {
                    if (!interrupted) {
                        interrupted = true
                        // The first interrupt escalates to shutdownNow; later interrupts are
                        // swallowed and waiting continues.
                        shutdownNow()
                    }
                }
            }
            // Restores the interrupt status that the catch cleared, so the caller can still see
            // it.
            if (interrupted) Thread.currentThread().interrupt()
        }
        Unit
    }

    is TypedArray -> recycle()
    is MediaMetadataRetriever -> release()
    is MediaDrm -> release()
    else -> throw IllegalArgumentException()
}
