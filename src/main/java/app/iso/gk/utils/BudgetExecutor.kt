package app.iso.gk.utils

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

/** Runs every task of [delegate] through [runner], which waits for a slot of the shared decode budget. */
class BudgetExecutor(
    private val delegate: ExecutorService,
    private val runner: Consumer<Runnable>,
) : AbstractExecutorService() {
    override fun execute(command: Runnable) = delegate.execute(Ordered(command))
    override fun shutdown() = delegate.shutdown()
    override fun shutdownNow(): List<Runnable> = delegate.shutdownNow()
    override fun isShutdown() = delegate.isShutdown
    override fun isTerminated() = delegate.isTerminated
    override fun awaitTermination(timeout: Long, unit: TimeUnit) = delegate.awaitTermination(timeout, unit)

    /** Keeps the task's own order (Glide's decode jobs are Comparable) for the delegate's priority queue. */
    private inner class Ordered(val task: Runnable) : Runnable, Comparable<Ordered> {
        override fun run() = runner.accept(task)
        @Suppress("UNCHECKED_CAST")
        override fun compareTo(other: Ordered) = (task as Comparable<Any>).compareTo(other.task)
    }
}
