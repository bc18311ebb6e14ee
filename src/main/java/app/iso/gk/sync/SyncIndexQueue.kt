package app.iso.gk.sync

import android.os.SystemClock

// Batches changed paths for indexing: a batch holds at most 25 paths, and remaining() counts
// down 10 s from the first path queued into an empty queue.
class SyncIndexQueue(
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private var since = 0L
    private val paths = linkedSetOf<String>()

    fun add(path: String) { if (paths.isEmpty()) since = clock(); paths.add(path) }
    // For example, a first path at 3000 with now at 8000 leaves 5000 ms. The result is never
    // negative.
    fun remaining(now: Long): Long = (10_000L - (now - since)).coerceAtLeast(0)
    val ready: Boolean get() = paths.size >= 25
    val empty: Boolean get() = paths.isEmpty()
    fun take(): List<String> {
        val batch = paths.take(25)
        paths.removeAll(batch.toSet())
        // Leftover paths keep the old start; only a drained queue lets the next add restart the
        // window.
        if (paths.isEmpty()) since = 0L
        return batch
    }
}
