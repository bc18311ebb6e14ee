/*
 * Runs a function as a Runnable and passes its result or Exception to a cancellable continuation.
 */
package app.iso.gk.notes

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

private class GuardedResume<T>(
    private val guarded: () -> T,
    private val continuation: CancellableContinuation<T>,
) : Runnable {
    override fun run() {
        try {
            // An Exception from guarded reaches the waiting coroutine instead of escaping run.
            val value = guarded()
            // Resume only while the caller is still waiting.
            if (continuation.isActive) continuation.resume(value)
        } catch (error: Exception) { if (continuation.isActive) continuation.resumeWithException(error) }
    }
}
