package app.iso.gk.sync

/** Owns the one folder batch that Android may keep waiting on for a live peer. */
class SyncAutoRunWait {
    class Ticket(val peerId: String, internal val remaining: MutableSet<String>, internal var idleSince: Long, internal val retried: MutableSet<String> = mutableSetOf())

    private var pending: Ticket? = null

    fun begin(peerId: String, mappingIds: List<String>, now: Long): Ticket {
        // Only one batch waits at a time, and an empty batch is rejected.
        check(pending == null)
        require(mappingIds.isNotEmpty())
        return Ticket(peerId, mappingIds.toMutableSet(), now).also { pending = it }
    }

    fun contains(key: SyncRunEligibility.Key): Boolean = pending?.let { it.peerId == key.peerId && key.mappingId in it.remaining } == true

    fun interrupted(key: SyncRunEligibility.Key, now: Long) {
        val ticket = pending ?: return
        // A folder outside the ticket is ignored, and so is a second interruption of the same
        // folder.
        if (!contains(key) || !ticket.retried.add(key.mappingId)) return
        // Only the first interruption of a folder resets the idle timer.
        ticket.idleSince = now
    }

    fun finished(key: SyncRunEligibility.Key, now: Long): Boolean {
        val ticket = pending ?: return false
        // A folder of another peer, or one already finished, leaves the timer untouched.
        if (ticket.peerId != key.peerId || !ticket.remaining.remove(key.mappingId)) return false
        // Finishing the last folder ends the wait. Any other finish restarts the idle timer.
        if (ticket.remaining.isEmpty()) clear(ticket) else ticket.idleSince = now
        return true
    }

    /**
     * Keeps only still-eligible folders waiting. The wait ends when the peer is
     * offline with no interrupted folder left, nothing remains, or the idle limit passed.
     */
    fun waiting(now: Long, online: Set<String>, eligible: (SyncRunEligibility.Key) -> Boolean): Boolean {
        val ticket = pending ?: return false
        ticket.remaining.retainAll { eligible(SyncRunEligibility.Key(ticket.peerId, it)) }
        val reconnecting = ticket.retried.any { it in ticket.remaining }
        // && binds before ||. With idleSince 0 and now 120000, the wait ends.
        if (ticket.peerId !in online && !reconnecting || ticket.remaining.isEmpty() || now - ticket.idleSince >= MAX_IDLE_WAIT_MILLIS) {
            clear(ticket)
            return false
        }
        return true
    }

    fun clear(ticket: Ticket? = pending) {
        // The identity check keeps an old ticket from clearing a newer wait.
        if (pending === ticket) pending = null
    }

    companion object {
        const val MAX_IDLE_WAIT_MILLIS = 2 * 60_000L
    }
}
