package app.iso.gk.ui.viewer

import androidx.activity.result.ActivityResult
import app.iso.gk.utils.MoveQueue

/**
 * Removes moved items from the viewer once a move result arrives. Copy results leave the items in place.
 */
internal class MoveResultRemoval(
    private val result: ActivityResult,
    private val fragment: PaneMediaViewerFragment
) {
    suspend operator fun invoke() {
        // Copy results keep the items, so nothing is removed.
        if (result.data?.getBooleanExtra("app.iso.gk.COPY_MODE", false) == true) return

        // Missing data or a missing extra both give 0, which selects the intent array below.
        val requestId = result.data?.getLongExtra("move_queue_request_id", 0L) ?: 0L
        // A non-zero request id means the moved ids come from MoveQueue; otherwise they are read from the intent.
        val movedIds = if (requestId != 0L) {
            MoveQueue.await(requestId)
        } else {
            result.data?.getLongArrayExtra("app.iso.gk.MOVED_IDS")?.toSet().orEmpty()
        }
        // An empty set skips the removal call.
        if (movedIds.isNotEmpty()) {
            fragment.removeItems(movedIds)
        }
    }
}
