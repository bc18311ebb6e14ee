/*
 * Runs blocking document-provider calls on a small bounded pool of low-priority daemon threads
 * with a per-call time limit. Rejection, timeout and interruption are turned into IOException with
 * user-facing messages. Callers share one instance.
 */
package app.iso.gk.ui.viewer

import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class DocumentProviderWork(
    private val timeoutMillis: Long = 15_000,
    slots: Int = 2,
) {
    /**
     * With the default of 2 slots, at most 2 tasks run and 2 wait; a fifth submission is aborted.
     * Idle threads exit after 30 seconds.
     */
    private val executor = ThreadPoolExecutor(
        slots,
        slots,
        30,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(slots),
        ThreadFactory { task -> Thread(task, "document-provider").apply { isDaemon = true; priority = Thread.MIN_PRIORITY } },
        ThreadPoolExecutor.AbortPolicy(),
    ).also { it.allowCoreThreadTimeOut(true) }

    fun <T> run(block: () -> T): T {
        val future = try {
            executor.submit(Callable { block() })
        } catch (e: RejectedExecutionException) {
            throw IOException("Other document providers are still responding. Please try again later.", e)
        }
        return try {
            future.get(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // cancel(true) only interrupts the worker, so the block may keep running and must
            // clean up after itself. purge removes cancelled tasks from the queue.
            future.cancel(true)
            executor.purge()
            throw IOException("The document provider took too long to respond. Please try again.", e)
        } catch (e: InterruptedException) {
            future.cancel(true)
            executor.purge()
            Thread.currentThread().interrupt()
            throw IOException("Document opening cancelled", e)
        } catch (e: ExecutionException) {
            // Rethrows the block's own exception unwrapped, so callers see the original
            // IOException.
            throw e.cause ?: e
        }
    }

    internal fun close() {
        executor.shutdownNow()
    }

    companion object {
        val shared = DocumentProviderWork()
    }
}
