/*
 * Sends editor work to the shared SharedAppWorkers.editors pool through one ExecutorService, which
 * is also exposed as a coroutine dispatcher. Each command is wrapped by WorkCoordinator.primary,
 * and the pool runs that wrapped work. decoderExecutor adds a second executor on top that runs
 * each command inside DecoderResources.decode and stops it once its isActive check fails.
 * Lifecycle calls on either executor reach the same shared pool.
 */
package app.iso.gk.utils

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

object EditorExecution {
    val executor: ExecutorService = object : AbstractExecutorService() {
        override fun execute(command: Runnable) {
            val work = WorkCoordinator.primary(command)
            try {
                SharedAppWorkers.editors.execute(work)
            } catch (error: Throwable) {
                // If the pool throws during the hand-off, WorkCoordinator.dispatchFailed is called
                // before the original error is rethrown.
                WorkCoordinator.dispatchFailed()
                throw error
            }
        }

        override fun shutdown() = SharedAppWorkers.editors.shutdown()
        override fun shutdownNow(): MutableList<Runnable> = SharedAppWorkers.editors.shutdownNow()
        override fun isShutdown() = SharedAppWorkers.editors.isShutdown
        override fun isTerminated() = SharedAppWorkers.editors.isTerminated
        override fun awaitTermination(timeout: Long, unit: TimeUnit) =
            SharedAppWorkers.editors.awaitTermination(timeout, unit)
    }
    val dispatcher: ExecutorCoroutineDispatcher = executor.asCoroutineDispatcher()

    fun decoderExecutor(isActive: () -> Boolean): ExecutorService =
        object : AbstractExecutorService() {
            override fun execute(command: Runnable) {
                executor.execute {
                    // A CancellationException from the check or the command is caught here. If the
                    // command is a Future, such as the FutureTask that submit creates, it is
                    // cancelled without interruption; any other runnable is dropped.
                    try {
                        DecoderResources.decode(
                            2,
                            {
                                // This is passed to decode as a check, so a false isActive becomes
                                // the CancellationException caught below.
                                if (!isActive()) throw CancellationException()
                            },
                        ) {
                            command.run()
                        }
                    } catch (_: CancellationException) {
                        (command as? Future<*>)?.cancel(false)
                    }
                }
            }

            // Shutting down a decoder executor shuts down the shared editor pool, not just this
            // wrapper.
            override fun shutdown() = executor.shutdown()
            override fun shutdownNow(): MutableList<Runnable> = executor.shutdownNow()
            override fun isShutdown() = executor.isShutdown
            override fun isTerminated() = executor.isTerminated
            override fun awaitTermination(timeout: Long, unit: TimeUnit) =
                executor.awaitTermination(timeout, unit)
        }
}
