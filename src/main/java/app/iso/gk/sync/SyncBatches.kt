/*
 * Splits planned sync actions into one batch per parent folder, ordered by folder path. Any action
 * whose source and target lie in different folders is rejected. Within each batch, recycle actions
 * are kept apart from transfers.
 */
package app.iso.gk.sync

/** Groups sync actions into per-folder batches of transfers and removals. */
object SyncBatches {
  data class Batch(
    val directory: String,
    val transfers: List<SyncPlan.Action>,
    val removals: List<SyncPlan.Action>,
  ) {
    val actions get() = transfers + removals
  }

  fun isRemoval(action: SyncPlan.Action) = isRemoval(action.kind)

  internal fun isRemoval(kind: SyncPlan.Kind) =
    kind == SyncPlan.Kind.RECYCLE_LOCAL || kind == SyncPlan.Kind.RECYCLE_REMOTE

  internal fun isRemoval(operation: String) =
    operation == "RECYCLE_LOCAL" || operation == "RECYCLE_REMOTE"

  fun build(actions: List<SyncPlan.Action>): List<Batch> {
    require(actions.all { SyncPlan.validPath(it.source) && SyncPlan.validPath(it.target) }) {
      "Invalid batch path"
    }
    // A path without a slash groups under the empty folder, which sorts first; for example,
    // a/b.txt groups under a.
    return actions.groupBy { it.source.substringBeforeLast('/', "") }
      .entries.sortedBy { it.key }
      .map { (directory, actions) ->
        require(actions.all { it.target.substringBeforeLast('/', "") == directory }) {
          "Cross-folder sync actions require a new preview"
        }
        // Partition keeps the original action order within both lists.
        val (removals, transfers) = actions.partition(::isRemoval)
        Batch(directory, transfers, removals)
      }
  }
}
