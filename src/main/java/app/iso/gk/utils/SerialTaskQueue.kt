/*
 * Runs suspend blocks one at a time, in submission order, on one coroutine in the given scope.
 * Each caller gets a Deferred for its result or failure.
 */
package app.iso.gk.utils

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class SerialTaskQueue(scope: CoroutineScope) {
    private val tasks = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    init {
        // Runs submitted tasks one after another in submission order
        scope.launch { for (task in tasks) task() }
    }

    fun <T> submit(block: suspend () -> T): Deferred<T> {
        val result = CompletableDeferred<T>()
        // Failures are caught so the loop keeps running.
        check(tasks.trySend { try { result.complete(block()) } catch (error: Throwable) { result.completeExceptionally(error) } }.isSuccess)
        return result
    }
}
