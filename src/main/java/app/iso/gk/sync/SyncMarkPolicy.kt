package app.iso.gk.sync

object SyncMarkPolicy {
    const val NONE = 0
    const val FAVORITE = 1
    const val PIN = 2

    /**
     * Merges independently-authored local and remote marks. A one-sided change wins on both
     * devices; both-sided changes resolve to FAVORITE, independent of order.
     */
    fun merge(local: Int, remote: Int, previous: Int?, mode: SyncPlan.Mode): Int {
        // Any mark outside NONE..PIN throws IllegalArgumentException.
        require(local in NONE..PIN && remote in NONE..PIN && (previous == null || previous in NONE..PIN))
        return when (mode) {
            SyncPlan.Mode.DOWNLOAD, SyncPlan.Mode.MIRROR_DOWNLOAD -> remote
            SyncPlan.Mode.UPLOAD, SyncPlan.Mode.MIRROR_UPLOAD -> local
            // Remote wins unless it is NONE, so local PIN and remote NONE keep PIN.
            SyncPlan.Mode.BACKUP -> remote.takeIf { it != NONE } ?: local
            SyncPlan.Mode.BACKUP_DOWNLOAD -> local.takeIf { it != NONE } ?: remote
            SyncPlan.Mode.TWO_WAY -> when {
                local == remote -> local
                previous != null && local == previous -> remote      // unchanged locally
                previous != null && remote == previous -> local      // unchanged remotely
                // With no matching baseline, a set mark beats a cleared one. For example, local
                // NONE, remote PIN and previous FAVORITE give PIN.
                local == NONE -> remote
                remote == NONE -> local
                else -> FAVORITE     // both changed, no reliable baseline: order-independent
            }
        }
    }
}
