/*
 * Tracks whether each of up to ten peers is reachable by scheduling probes, recording their
 * outcomes and counting observed traffic as proof of health. The caller gets new Probe objects
 * from refresh, runs them, and reports each one back through complete or cancel. Between runs,
 * observe and hint feed in traffic and change signals. Failed peers back off exponentially, and
 * status reports a peer as connected only while its last success is recent.
 */
package app.iso.gk.sync

internal class SyncPeerPresence(
    private val now: () -> Long,
    private val maxAgeMillis: Long = 6 * 60_000,
    private val spreadHealthyChecks: Boolean = true,
) {
    /**
     * A running check for one peer; once retired is set, its completion records nothing.
     */
    internal class Probe(val id: String) { internal var retired = false }
    data class Status(val connected: Boolean, val checking: Boolean, val retryAt: Long)
        private data class Result(
            val authenticated: Boolean,
            val at: Long,
            val failures: Int = 0,
            val next: Long = 0,
        )

    private var active = emptySet<String>()
    private val results = linkedMapOf<String, Result>()
    private val running = linkedMapOf<String, Probe>()
    private val hinted = linkedSetOf<String>()
    private val lastTraffic = linkedMapOf<String, Long>()
    private val inbound = linkedSetOf<Probe>()
    private val confirmedOnOpen = linkedSetOf<String>()

    fun foregroundOpened() { confirmedOnOpen.clear() }
    fun readyForAppOpen(id: String) = id in confirmedOnOpen && status(id).connected

    fun refresh(ids: List<String>, force: Boolean, retryDelay: Long?): List<Probe> {
        // Only the first ten distinct ids are kept, and state for dropped ids is discarded. Their
        // running probes are retired rather than removed.
        active = ids.distinct().take(10).toSet()
        results.keys.retainAll(active); hinted.retainAll(active)
        lastTraffic.keys.retainAll(active); confirmedOnOpen.retainAll(active)
        running.values.forEach { if (it.id !in active) it.retired = true }
        val current = now()
        return active.mapNotNull { id ->
            val result = results[id]
            // A failed peer waits retryDelay from its last attempt when one is given, otherwise
            // until the stored next time; a peer with no result is due at once.
            val due = if (result != null && !result.authenticated && retryDelay != null)
                result.at + retryDelay else result?.next ?: 0L
            // A hint starts an early check for a healthy peer, or for a failed one only when no
            // fixed retryDelay is given.
            val relevant = id in hinted && (result?.authenticated == true || retryDelay == null)
            if ((force || relevant || current >= due) && id !in running) Probe(id).also {
                hinted.remove(id)
                running[id] = it
            }
            else null
        }
    }

    fun complete(probe: Probe, authenticated: Boolean, healthyDelay: Long, retryDelay: Long?) {
        // Only the probe currently registered for the peer may report; a replaced or cancelled
        // probe is ignored.
        if (running[probe.id] !== probe) return
        // Traffic seen by observe while the probe ran counts as success even if authentication
        // failed.
        val viable = authenticated || inbound.contains(probe)
        cancel(probe)
        if (probe.retired || probe.id !in active) return
        if (viable) confirmedOnOpen.add(probe.id) else confirmedOnOpen.remove(probe.id)
        val failures = if (!viable) ((results[probe.id]?.failures ?: 0) + 1).coerceAtMost(6) else 0
        // Backoff doubles from 15 s per failure: 1 failure gives 15 s and 4 give 120 s, while 6
        // would give 480 s but are capped to 300 s.
        val delay = if (viable) healthyDelay else retryDelay ?: (15_000L shl (failures - 1)).coerceAtMost(300_000L)
        // Per-peer offset so checks for different peers do not all fire at once.
        val jitter = if (!viable || spreadHealthyChecks)
            (probe.id.hashCode().toLong() and Int.MAX_VALUE.toLong()) % 5_000 else 0L
        val current = now()
        results[probe.id] = Result(viable, current, failures, current + delay + jitter)
    }

    fun cancel(probe: Probe) { if (running[probe.id] === probe) running.remove(probe.id); inbound.remove(probe) }

    fun observe(id: String, healthyDelay: Long = 30_000) {
        val current = now(); lastTraffic[id] = current; hinted.remove(id)
        // Flags the in-flight probe so that its completion counts as viable.
        running[id]?.takeIf { !it.retired }?.let(inbound::add)
        results[id] = Result(true, current, next = current + healthyDelay)
        confirmedOnOpen.add(id)
    }

    fun hint(id: String, controlChanged: Boolean = false) {
        val recentTraffic = if (controlChanged) null else
            lastTraffic[id]?.let { (now() - it).takeIf { age -> age in 0L..<30_000L } }
        val result = results[id]
        // The hint is dropped if traffic was seen in the last 30 s, if no result exists yet, if a
        // check is running, or within 1 s of a failure.
        if (recentTraffic != null || result == null || id !in active || id in running || !result.authenticated && now() - result.at < 1_000) return
        hinted.add(id)
    }

    fun status(id: String): Status {
        val result = results[id]
        val fresh = id in active &&
            result?.authenticated == true && (now() - result.at) in 0..maxAgeMillis
        val probe = running[id]
        return Status(fresh, probe != null && !probe.retired, result?.next ?: 0)
    }

    fun hasActiveChecks(): Boolean = running.values.any { !it.retired }
    fun snapshot(): Map<String, Boolean> = active.associateWith { status(it).connected }

    fun clear() {
        active = emptySet(); results.clear(); lastTraffic.clear(); confirmedOnOpen.clear(); hinted.clear(); inbound.clear()
        // Probes stay in running but are retired, so their later complete calls record nothing.
        running.values.forEach { it.retired = true }
    }
}
