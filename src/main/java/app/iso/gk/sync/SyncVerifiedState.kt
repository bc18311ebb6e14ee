/*
 * Keeps editable copies of the local and remote path-to-entry maps, and updates them as each plan
 * action completes. Copies go to the side the action writes.
 */
package app.iso.gk.sync

class SyncVerifiedState(
    local: Map<String, SyncPlan.Entry>,
    remote: Map<String, SyncPlan.Entry>,
) {
    val local = local.toMutableMap()
    val remote = remote.toMutableMap()

    fun record(action: SyncPlan.Action) {
        val entry = SyncPlan.Entry(action.target, action.size, action.hash)
        when (action.kind) {
            SyncPlan.Kind.UPLOAD, SyncPlan.Kind.COPY_REMOTE -> remote[action.target] = entry
            SyncPlan.Kind.DOWNLOAD, SyncPlan.Kind.COPY_LOCAL -> local[action.target] = entry
            // Recycle actions remove the source path rather than the target.
            SyncPlan.Kind.RECYCLE_LOCAL -> local.remove(action.source)
            SyncPlan.Kind.RECYCLE_REMOTE -> remote.remove(action.source)
        }
    }
}
