package app.iso.gk.utils

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Limits concurrent work. The limit is read again on every admission attempt,
 * each registered owner gets an equal share of it (at least one slot), waiters
 * are admitted in order, and the total of active slots never exceeds the limit.
 * Slots are released when the block ends.
 */
class AdaptiveWorkGate(private val limit: () -> Int) {
    private class Waiter(val owner: String)
    private val lock = Any()
    private val registered = LinkedHashSet<String>()
    private val active = LinkedHashMap<String, Int>()
    private val waiting = ArrayList<Waiter>()

    fun register(owner: String) = synchronized(lock) { registered += owner }

    fun unregister(owner: String) = synchronized(lock) { registered -= owner }

    suspend fun <T> run(owner: String = "", block: suspend () -> T): T {
        val waiter = Waiter(owner)
        synchronized(lock) { waiting += waiter }
        var admitted = false
        fun release() {
            synchronized(lock) {
                // This also drops a waiter that was cancelled before admission.
                waiting -= waiter
                if (admitted) {
                    val count = active.getValue(owner) - 1
                    if (count == 0) active.remove(owner) else active[owner] = count
                }
            }
        }
        try {
            while (!admitted) {
                coroutineContext.ensureActive()
                admitted = synchronized(lock) {
                    val total = limit()
                    // With a limit of 10 and 3 registered owners, each owner gets 3 slots. With no
                    // owners registered, the whole limit is one share.
                    val ownerLimit = (total / registered.size.coerceAtLeast(1)).coerceAtLeast(1)
                    // Skips waiters whose owner is already at its share, so one busy owner does
                    // not hold up the others.
                    val next = waiting.firstOrNull { (active[it.owner] ?: 0) < ownerLimit }
                    try {
                        if (active.values.sum() >= total || next !== waiter) return@synchronized false
                        waiting -= waiter
                        active[owner] = (active[owner] ?: 0) + 1
                        true
                    } catch (throwable: Throwable) {
                        // Leave the gate if the admission update fails.
                        release()
                        throw throwable
                    }
                }
                // Admission is polled, so a changed limit takes effect on the next pass.
                if (!admitted) delay(50)
            }
            // A cancellation after admission still reaches finally, which returns the slot.
            coroutineContext.ensureActive()
            return block()
        } finally {
            release()
        }
    }
}

/**
 * Processes [items] in consecutive windows of [width]. Items of a window are transformed
 * concurrently on [dispatcher], then committed one by one in their original order.
 */
suspend fun <I, O> orderedWorkWindows(
    items: List<I>,
    width: Int,
    dispatcher: CoroutineDispatcher,
    beforeWindow: suspend () -> Unit,
    transform: suspend (I) -> O,
    commit: suspend (I, O) -> Unit,
) {
    require(width > 0)
    var offset = 0

    while (offset < items.size) {
        beforeWindow()
        coroutineScope {
            val window = items.subList(offset, minOf(offset + width, items.size))
            // Every transform of a window starts before any commit, and awaiting in index order
            // keeps commits in input order even when later items finish first.
            val pending = window.map { async(dispatcher) { transform(it) } }
            for (index in window.indices) {
                commit(window[index], pending[index].await())
            }
        }
        offset += width
    }
}
