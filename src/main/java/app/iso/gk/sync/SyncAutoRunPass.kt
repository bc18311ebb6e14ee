package app.iso.gk.sync

/**
 * One Android auto-run pass: it prefers the peer that prompted the pass and
 * records which folders already had a run attempt.
 */
class SyncAutoRunPass {
    /**
     * Keyed by peer and folder, so the same folder on another peer is tracked separately.
     */
    private val attempted = mutableSetOf<SyncRunEligibility.Key>()
    private var preferredPeer = ""

    fun reset() {
        attempted.clear()
        preferredPeer = ""
    }

    fun prefer(peerId: String) {
        preferredPeer = peerId
    }

    /**
     * Recording an already attempted folder changes nothing, and an empty list records nothing.
     */
    fun recordAttempt(peerId: String, mappingIds: List<String>) {
        mappingIds.forEach { attempted += SyncRunEligibility.Key(peerId, it) }
    }

    /** Forgets the attempt so the folder counts as not yet attempted. */
    fun allowRetry(peerId: String, mappingId: String) {
        attempted.remove(SyncRunEligibility.Key(peerId, mappingId))
    }

    fun hasAttempted(peerId: String, mappingId: String): Boolean = SyncRunEligibility.Key(peerId, mappingId) in attempted

    /**
     * With preferCurrentPeer false, the peer set through prefer is not passed on.
     */
    fun nextBatch(
        peers: List<String>,
        online: Set<String>,
        preferCurrentPeer: Boolean = true,
        folders: (String) -> List<String>,
    ): SyncAutoRunOrder.DeviceRun? = SyncAutoRunOrder.nextBatch(
        peers = peers,
        preferred = if (preferCurrentPeer) preferredPeer else "",
        online = online,
        folders = folders,
    )
}
