/*
 * Coordinates presence probes for peers. All SyncPeerPresence state and the queue of pending
 * control hints are guarded by one lock, and changes are reported through changed while that lock
 * is held. refresh reserves peers under the lock, then submits one probe task per reservation to
 * the executor, and each outcome is recorded back under the lock. Probes themselves run outside
 * the lock, so a slow probe does not hold up status queries or hints.
 */
package app.iso.gk.sync

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

/** Runs presence probes for peers on an executor and reports snapshot changes. */
internal class SyncPeerRefresh(
    private val executor: Executor,
    now: () -> Long,
    private val changed: (Map<String, Boolean>) -> Unit,
    maxAgeMillis: Long = 6L * 60L * 1_000L,
) {
    private val lock = Any()
    /**
     * Peers whose control changed, held until a refresh reserves them.
     */
    private val pendingControl = mutableSetOf<String>()
    private val presence = SyncPeerPresence(now = now, maxAgeMillis = maxAgeMillis)

    fun foregroundOpened() = synchronized(lock) {
        presence.foregroundOpened()
    }

    fun readyForAppOpen(id: String): Boolean = synchronized(lock) {
        presence.readyForAppOpen(id)
    }

    fun status(id: String): SyncPeerPresence.Status = synchronized(lock) {
        presence.status(id)
    }

    fun hasActiveChecks(): Boolean = synchronized(lock) {
        presence.hasActiveChecks()
    }

    fun snapshot(): Map<String, Boolean> = synchronized(lock) {
        presence.snapshot()
    }

    fun observed(id: String) {
        synchronized(lock) {
            presence.observe(id)
            // changed is invoked inside the lock, so snapshots are delivered in the order the
            // changes were made.
            changed(presence.snapshot())
        }
    }

    /**
     * A hint only requests work. A control hint is queued and applied to the peer on the next
     * refresh that still includes it.
     */
    fun hint(
        id: String,
        controlChanged: Boolean = false,
    ) = synchronized(lock) {
        if (controlChanged) {
            pendingControl.add(id)
        } else {
            presence.hint(id)
        }
    }

    /** Reserves all peers before starting any worker. */
    fun refresh(
        ids: List<String>,
        force: Boolean = false,
        healthyDelay: Long = 30L * 1_000L,
        retryDelay: Long? = null,
        probe: (String) -> Boolean,
    ) {
        val refreshes = synchronized(lock) {
            // Queued control hints for peers no longer listed are dropped; the rest are reapplied
            // before reserving and stay queued if presence.refresh does not reserve their peer.
            pendingControl.retainAll(ids.toSet())
            pendingControl.forEach { presence.hint(it, controlChanged = true) }
            presence.refresh(ids, force, retryDelay).also { reserved ->
                reserved.forEach { pendingControl -= it.id }
                changed(presence.snapshot())
            }
        }
        refreshes.forEach { refresh ->
            try {
                executor.execute {
                    // A probe that throws counts as not ready, so its reservation is still
                    // completed.
                    val ready = runCatching { probe(refresh.id) }.getOrDefault(false)
                    synchronized(lock) {
                        presence.complete(refresh, ready, healthyDelay, retryDelay)
                        changed(presence.snapshot())
                    }
                }
            } catch (e: RejectedExecutionException) {
                // The executor refused the task; release its reservation.
                synchronized(lock) { presence.cancel(refresh) }
            }
        }
    }

    fun clear() = synchronized(lock) {
        pendingControl.clear()
        presence.clear()
        // Listeners receive an empty map directly rather than a snapshot.
        changed(emptyMap())
    }
}
