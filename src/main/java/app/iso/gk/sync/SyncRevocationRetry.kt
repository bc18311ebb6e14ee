/*
 * Tracks, per id, the earliest time a retry is due, doubling the wait after each consecutive
 * failure; an id with no record is always due, complete forgets one id, and retain drops ids
 * outside a given set.
 */
package app.iso.gk.sync

import kotlin.ranges.coerceAtMost

/** Retry schedule with exponential backoff after failures, keyed by id. */
class SyncRevocationRetry {
    private data class Attempt(val next: Long, val failures: Int)
    private val attempts = LinkedHashMap<String, Attempt>()

    @Synchronized
    fun due(id: String, now: Long): Boolean {
        return now >= (attempts[id]?.next ?: Long.MIN_VALUE)
    }

    @Synchronized
    fun failed(id: String, now: Long) {
        val failures = ((attempts[id]?.failures ?: 0) + 1).coerceAtMost(5)
        // With failures 1 to 5 the delay is 60, 120, 240, 480 and 960 seconds, and the last is
        // capped to 900.
        val delay = (60_000L shl (failures - 1)).coerceAtMost(900_000L)
        attempts[id] = Attempt(now + delay, failures)
    }

    @Synchronized
    fun complete(id: String) {
        attempts.remove(id)
    }

    @Synchronized
    fun retain(ids: Set<String>) {
        attempts.keys.retainAll(ids)
    }
}
