/*
 * Grants a single sync run to one peer at a time and tracks which of its folder ids are still
 * unfinished. reserve returns a Ticket that later calls must present by identity. retain narrows
 * the remaining ids, complete removes finished ones, and release or cancel frees the slot.
 */
package app.iso.gk.sync

/** Tracks the one Sync run allowed to proceed and the folder ids it has not finished yet. */
class SyncRunAdmission {
    class Ticket(val peer: String, val folderCount: Int)

    private var owner: Ticket? = null
    private var remaining = emptySet<String>()
    val busy get() = owner != null
    val inFlight: Set<SyncRunEligibility.Key> get() = owner?.let { ticket -> remaining.mapTo(linkedSetOf()) { SyncRunEligibility.Key(ticket.peer, it) } } ?: emptySet()
    /**
     * The position is the finished folders plus one, so folderCount 3 with 2 ids left reports 2 of
     * 3; the result is null if the peer or id is not pending.
     */
    fun pairProgress(peer: String, id: String) = owner?.takeIf { it.peer == peer && id in remaining }?.let { SyncPairProgress(it.folderCount - remaining.size + 1, it.folderCount) }
    fun owns(ticket: Ticket) = owner === ticket

    fun reserve(peer: String, ids: List<String>): Ticket? {
        if (busy || peer.isBlank() || ids.isEmpty() || ids.any(String::isBlank)) return null
        // Duplicate ids collapse, so folderCount is the number of distinct ids.
        remaining = ids.toSet(); return Ticket(peer, remaining.size).also { owner = it }
    }

    fun retain(ticket: Ticket, eligible: Set<String>, requireAll: Boolean = false): Set<String>? {
        if (!owns(ticket)) return null
        if (requireAll && !eligible.containsAll(remaining)) throw IllegalStateException("Folder settings changed; review the Sync request")
        remaining = remaining.intersect(eligible); return remaining
    }

    fun complete(ticket: Ticket, id: String) = complete(ticket, listOf(id))
    fun complete(ticket: Ticket, ids: List<String>): Boolean {
        // If any id is not remaining, nothing is removed.
        if (!owns(ticket) || ids.isEmpty() || !remaining.containsAll(ids)) return false
        remaining = remaining - ids.toSet(); return true
    }

    fun release(ticket: Ticket): Boolean {
        if (!owns(ticket)) return false
        owner = null; remaining = emptySet(); return true
    }

    fun cancel(peer: String? = null): Boolean {
        val ticket = owner ?: return false
        if (peer != null && ticket.peer != peer) return false
        return release(ticket)
    }
}
