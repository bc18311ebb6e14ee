/*
 * Throttles background threads: checkpoint adds processed bytes to a per-thread counter and, once
 * it reaches the quantum, parks the thread briefly, then aborts if the thread was interrupted.
 */
package app.iso.gk.utils

import android.os.Looper
import android.os.Process
import java.io.InterruptedIOException
import java.util.concurrent.locks.LockSupport

internal object BackgroundWorkPriority {
    const val BALANCED = 1
    const val current = BALANCED

    fun threadPriority(): Int = when (current) {
        BALANCED -> Process.THREAD_PRIORITY_BACKGROUND
        else -> Process.THREAD_PRIORITY_BACKGROUND
    }

    fun chunkBytes(): Int = when (current) {
        BALANCED -> 256 * 1024

        else -> 256 * 1024
    }

    fun quantum(): Int = when (current) {
        BALANCED -> 4 * 1024 * 1024

        else -> 4 * 1024 * 1024
    }

    fun pauseMillis(pressure: Boolean = false): Long = when {
        pressure -> 32L
        current == BALANCED -> 8L

        else -> 8L
    }

    /**
     * Each thread keeps its own counter, so threads do not spend a shared budget.
     */
    private val budgets = ThreadLocal.withInitial { 0L }

    /** Off the main thread, pauses briefly each time a quantum of bytes has been processed. */
    fun checkpoint(bytes: Int = 128 * 1024) {
        // The main thread is never reprioritized or paused.
        if (Looper.myLooper() == Looper.getMainLooper()) return
        Process.setThreadPriority(threadPriority())
        // Negative counts add nothing; with the default 128 KiB per call, the 32nd call reaches 4
        // MiB and triggers the pause.
        val used = budgets.get() + bytes.coerceAtLeast(0)
        if (used < quantum()) {
            budgets.set(used)
            return
        }
        budgets.set(0L)
        // The pause lengthens from 8 ms to 32 ms when workers cannot be borrowed.
        val pause = pauseMillis(!WorkCoordinator.canBorrowWorkers())
        if (pause > 0) LockSupport.parkNanos(pause * 1_000_000L)
        // Interruption is checked only after the counter fills, not on every call.
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Background work interrupted")
    }
}
