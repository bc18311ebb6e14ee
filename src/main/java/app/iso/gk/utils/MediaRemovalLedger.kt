package app.iso.gk.utils

import java.util.concurrent.ConcurrentHashMap

/**
 * Records removed media ids together with a version counter. A caller takes a [checkpoint] before
 * rebuilding and later asks [wasRemoved] with it, so items removed at any point after the checkpoint
 * are still recognized as removed.
 */
class MediaRemovalLedger {
    private var version = 0L

    /** id -> the ledger version at which it was removed. */
    private val removedAt = ConcurrentHashMap<Long, Long>()

    @Synchronized
    fun checkpoint(): Long = version

    @Synchronized
    fun record(ids: Set<Long>) {
        // An empty set leaves the version unchanged, so no checkpoint is affected.
        if (ids.isEmpty()) return
        // All ids in one call share the next version. With a checkpoint of 4, they are stamped 5,
        // and 5 > 4 reports them removed.
        val stamp = version + 1
        for (id in ids) removedAt[id] = stamp
        version = stamp
    }

    /**
     * An unknown id reads as 0. That is never above a checkpoint, because versions start at 0.
     */
    fun wasRemoved(id: Long, since: Long): Boolean = (removedAt[id] ?: 0L) > since

    val trackedCount: Int
        get() = removedAt.size
}
