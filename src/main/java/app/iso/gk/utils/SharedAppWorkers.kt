package app.iso.gk.utils

import kotlinx.coroutines.asCoroutineDispatcher

/** Application-wide worker pool with named roles for fingerprinting,
 *  transfers, deletes, editors and cache work. */
object SharedAppWorkers {
    /**
     * Role names are the keys for executor and call below, so a rename must match every lookup.
     */
    private val pool = BorrowingWorkerPool(
        listOf(
            BorrowingWorkerPool.Role("Fingerprint", 4, 4, 2),
            BorrowingWorkerPool.Role("Transfers", 1, 1),
            BorrowingWorkerPool.Role("Deletes", 1, 1),
            BorrowingWorkerPool.Role("Editor", 2, 2),
            BorrowingWorkerPool.Role("Cache", 2, 4, 0)
        ),
        WorkCoordinator::canBorrowWorkers
    ) { home, owner, started ->
        // Started workers run at background priority; finished ones return to default.
        android.os.Process.setThreadPriority(
            if (started) BackgroundWorkPriority.threadPriority()
            else android.os.Process.THREAD_PRIORITY_DEFAULT
        )
        WorkCoordinator.workerEvent(home, owner, started)
    }

    fun currentService(): String? = pool.currentService()
    /**
     * Fingerprint, Transfers and Deletes get coroutine dispatchers, while Editor stays a plain
     * executor.
     */
    val fingerprints = pool.executor("Fingerprint").asCoroutineDispatcher()
    val transfers = pool.executor("Transfers").asCoroutineDispatcher()
    val deletes = pool.executor("Deletes").asCoroutineDispatcher()
    val editors = pool.executor("Editor")

    /** Runs the task directly on the cache role's executor. */
    fun executeCache(task: Runnable) = pool.executor("Cache").execute(task)

    /**
     * Returns the block's result through the pool, whereas executeCache only hands a Runnable
     * over.
     */
    fun <T> cache(block: () -> T): T = pool.call("Cache", block)
}
