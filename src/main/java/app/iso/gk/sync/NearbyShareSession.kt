/*
 * Tracks one time-limited share session under a random id and admits at most one pending request
 * at a time. request records a request id, waiting checks it and decide consumes it. Every method
 * that changes state holds the instance lock and reads time from the injected clock.
 */
package app.iso.gk.sync

import java.util.UUID

internal class NearbyShareSession(private val clock: () -> Long) {
    private var deadline = 0L
    @Volatile var id = ""
        private set
    private val used = mutableSetOf<String>()
    private var pending: String? = null
    private var requestDeadline = 0L

    @Synchronized fun start(minutes: Int): String {
        require(minutes in 1..1440)
        // Stopping first makes a restart drop the previous pending request and used ids.
        stop()
        id = UUID.randomUUID().toString()
        // For example, 30 minutes puts the deadline 1,800,000 ms after now.
        deadline = clock() + minutes * 60_000L
        return id
    }

    @Synchronized fun stop() {
        deadline = 0L
        id = ""
        pending = null
        used.clear()
    }

    @Synchronized fun active(): Boolean = id.isNotEmpty() && clock() < deadline

    @Synchronized fun remaining(): Long = if (active()) (deadline - clock()).coerceAtLeast(0L) else 0L

    @Synchronized fun request(session: String, request: String): Boolean {
        if (!active() || session != id || !SyncPairIdentity.validId(request) || request in used ||
            used.size >= 128
        ) return false
        // A new request is refused while an earlier one is still inside its window. An expired
        // pending request is simply replaced.
        if (pending != null && clock() < requestDeadline) return false
        used.add(request)
        pending = request
        // The 120 s window never outlasts the session itself.
        requestDeadline = minOf(deadline, clock() + 120_000)
        return true
    }

    @Synchronized fun waiting(request: String): Boolean =
        active() && pending == request && clock() < requestDeadline

    @Synchronized fun decide(request: String, accepted: Boolean): Boolean {
        val result = accepted && waiting(request)
        // Pending is cleared even on rejection or expiry, so a request cannot be decided twice.
        if (pending == request) pending = null
        return result
    }
}
