/*
 * Runs submitted jobs one at a time on one coroutine launched in the given scope, each once its
 * readiness check returns true. submit queues an Entry over a channel and returns a Deferred; the
 * loop drains the channel, calls beforePoll, then runs the earliest ready entry or waits up to 500
 * ms for more.
 */
package app.iso.gk.utils

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs jobs only when their readiness predicate reports true.
 */
class ReadyTaskQueue(
    scope: CoroutineScope,
    private val beforePoll: suspend () -> Unit = {},
) {
    private val incoming = Channel<Entry>(Channel.UNLIMITED)

    init {
        scope.launch {
            val pending = ArrayList<Entry>()
            while (isActive) {
                if (pending.isEmpty()) {
                    // Suspends only when nothing is pending, so an idle loop stops polling.
                    pending += incoming.receive()
                }
                while (true) {
                    val waiting = incoming.tryReceive().getOrNull() ?: break
                    pending += waiting
                }

                try {
                    beforePoll()
                } catch (e: Exception) {
                    // Pending entries are kept and retried after 500 ms.
                    delay(500)
                    continue
                }

                val readyIndex = pending.indexOfFirst { it.ready() }
                if (readyIndex >= 0) {
                    val entry = pending.removeAt(readyIndex)
                    // Work runs inline, so a slow job stalls every other readiness check.
                    entry.run()
                    continue
                }

                // A new submission ends this wait early.
                withTimeoutOrNull(500) {
                    pending += incoming.receive()
                }
            }
        }
    }

    fun <T> submit(ready: suspend () -> Boolean, work: suspend () -> T): Deferred<T> {
        val result = CompletableDeferred<T>()
        // check throws IllegalStateException if the send fails.
        check(
            incoming.trySend(
                Entry(
                    ready = {
                        try {
                            ready()
                        } catch (throwable: Throwable) {
                            // Reporting ready lets the loop remove the entry; run then skips work
                            // because the result is already completed.
                            result.completeExceptionally(throwable)
                            true
                        }
                    },
                    run = {
                        if (!result.isCompleted) {
                            try {
                                result.complete(work())
                            } catch (throwable: Throwable) {
                                result.completeExceptionally(throwable)
                            }
                        }
                    },
                ),
            ).isSuccess,
        )
        return result
    }

    private class Entry(
        val ready: suspend () -> Boolean,
        val run: suspend () -> Unit,
    )
}
