package app.iso.gk.sync

/** The approved actions of one folder, in batches, and what became of them while they ran. */
class SyncBatchRun(
    actions: List<SyncPlan.Action>,
    local: Map<String, SyncPlan.Entry>,
    remote: Map<String, SyncPlan.Entry>,
) {
    val batches = SyncBatches.build(actions)
    val total = actions.size
    val totalBytes = actions.sumOf { it.size }
    val verified = SyncVerifiedState(local, remote)
    val deferredPaths = linkedSetOf<String>()
    var deferredActions = 0
    var completed = 0
    var completedBytes = 0L
    var started = false

    /** Every action ran to verification or was deferred. */
    val settled get() = started && completed + deferredActions == total
}
