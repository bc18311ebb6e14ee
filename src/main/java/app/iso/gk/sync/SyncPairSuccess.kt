/*
 * Holds pair-success notices in a bounded queue. confirmed admits each event once, and consume
 * hands them out one at a time while marking each pair delivered, so within the kept history a
 * pair is announced at most once.
 */
package app.iso.gk.sync

object SyncPairSuccess {
    data class Event(
        val pairId: String,
        val deviceId: String,
        val peerName: String,
        val role: Role
    ) {
        val message: String get() = "Paired with $peerName successfully."
        val destination: String get() = "Devices"
    }

    data class State(
        val pending: List<Event> = emptyList(),
        val delivered: List<String> = emptyList()
    )

    fun confirmed(
        state: State,
        event: Event,
        confirmed: Boolean,
        durable: Boolean
    ): State {
        if (!confirmed || !durable) return state
        require(SyncPairIdentity.validId(event.pairId) && SyncPairIdentity.validId(event.deviceId) && event.peerName.isNotBlank())
        if (event.pairId in state.delivered || state.pending.any { it.pairId == event.pairId }) return state
        /**
         * Keeps the newest 10, so an eleventh event drops the oldest.
         */
        return state.copy(pending = (state.pending + event).takeLast(10))
    }

    fun consume(state: State, paired: Set<String>): Pair<Event?, State> {
        // Events whose pair is no longer in paired are discarded here rather than kept for later.
        val active = state.pending.filter { it.pairId in paired && it.pairId !in state.delivered }
        val next = active.firstOrNull()
            ?: return null to state.copy(pending = emptyList())
        return next to State(
            pending = active.drop(1),
            delivered = (state.delivered + next.pairId).distinct().takeLast(128)
        )
    }

    enum class Role { INVITER, JOINER }
}
