/*
 * Each begin starts a new revision and clears the visible ids; complete publishes ids only while
 * its token and signature still match, so a superseded query's results are dropped. permits
 * reports whether the current revision has published, and admitQueried can then extend the
 * published set. Signature 0 publishes an empty set and admits nothing further.
 */
package app.iso.gk.utils

/**
 * Tracks which ids the current query revision has made visible.
 */
internal class MediaAccessPublicationGate {
    @Volatile var revision = 0L
        private set
    @Volatile var signature: Int? = null
        private set
    @Volatile var visibleIds: Set<Long>? = null
        private set

    @Synchronized
    fun begin(signature: Int): Long {
        revision++
        this.signature = signature
        visibleIds = null
        return revision
    }

    @Synchronized
    fun complete(token: Long, currentSignature: Int, ids: Set<Long>): Boolean {
        if (token != revision || signature != currentSignature) return false
        visibleIds = if (currentSignature == 0) emptySet() else ids.toSet()
        return true
    }

    @Synchronized
    fun permits(token: Long, currentSignature: Int): Boolean =
        token == revision && signature == currentSignature && visibleIds != null

    @Synchronized
    fun admitQueried(token: Long, currentSignature: Int, ids: Collection<Long>) {
        if (currentSignature == 0 || !permits(token, currentSignature)) return
        // Add the queried ids to the already visible set.
        val current = visibleIds ?: return
        if (current.containsAll(ids)) return
        visibleIds = current + ids
    }
}
