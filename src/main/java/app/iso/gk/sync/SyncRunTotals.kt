/*
 * Accumulates counts for one sending run. recordVerified adds each verified action's size and
 * marks removals. finishFields and report derive transferred from the same counters, as completed
 * minus removed.
 */
package app.iso.gk.sync

/** Counts of one sending run across all its folders; the receiver reads them from the finish message. */
class SyncRunTotals {
    var completed = 0
        private set
    var bytes = 0L
        private set
    private var removed = 0
    private var skippedRisk = 0L
    private var deferredDirectories = 0
    /**
     * The linked set keeps folders in first-recorded order and lists each one once.
     */
    private val folders = LinkedHashSet<String>()

    fun recordVerified(action: SyncPlan.Action, folder: String) {
        completed++
        bytes += action.size
        // A removal still counts toward completed and bytes.
        if (SyncBatches.isRemoval(action)) removed++
        folders += folder
    }

    fun recordSkipped(count: Int) {
        skippedRisk += count
    }

    fun recordDeferredDirectory() {
        deferredDirectories++
    }

    /**
     * Example: 5 verified actions with 2 removals give changes 5, transferred 3 and removed 2.
     */
    fun finishFields(): Map<String, Any> = mapOf(
        "op" to "finish",
        "changes" to completed,
        "transferred" to completed - removed,
        "removed" to removed,
        "skippedRisk" to skippedRisk,
        "deferredDirectories" to deferredDirectories,
        "folders" to folders.toList(),
    )

    fun report(categoriesBlocked: Boolean) = SyncPeerRunReport(
        changes = completed,
        skippedRisk = skippedRisk,
        categoriesBlocked = categoriesBlocked,
        transferred = completed - removed,
        removed = removed,
        completedFolders = folders.toList(),
        deferredDirectories = deferredDirectories,
    )
}
