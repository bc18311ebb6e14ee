/*
 * Handles the move picker's result in the gallery pager. It works out which items were moved and
 * removes them from the viewer list and the shared selection. It then refreshes the pager and the
 * thumbnail strip and shows the next item. If no items remain, it closes the screen.
 */
package app.iso.gk.ui.gallery

import android.app.Activity
import androidx.activity.result.ActivityResult
import app.iso.gk.main.App
import app.iso.gk.utils.MoveQueue
import app.iso.gk.utils.ViewerMoveSelection

internal suspend fun GalleryPagerActivity.handleMovePickerResult(result: ActivityResult) {
    // The anchor is cleared before any early return, so a cancelled or copy result never leaves it
    // for the next pick.
    val anchorId = moveAnchorId ?: mediaSelected?.id
    moveAnchorId = null
    if (result.resultCode != Activity.RESULT_OK) return
    if (result.data?.getBooleanExtra("app.iso.gk.COPY_MODE", false) == true) return

    // A nonzero request id means the moved ids arrive through MoveQueue and are awaited there.
    // Otherwise they are read from the array extra.
    val requestId = result.data?.getLongExtra("move_queue_request_id", 0L) ?: 0L
    val movedIds =
        if (requestId != 0L) {
            MoveQueue.await(requestId)
        } else {
            result.data
                ?.getLongArrayExtra("app.iso.gk.MOVED_IDS")
                ?.toSet()
                .orEmpty()
        }
    if (movedIds.isEmpty()) return

    // The next index is taken before removal, and it falls back to 0 when no next item is found.
    val nextIndex =
        ViewerMoveSelection.nextItemIndex(viewerMediaItems, anchorId, movedIds) { item -> item.id } ?: 0

    // The selection stores ids as strings, so entries that do not parse as numbers never match.
    App.viewerSelectedMediaIds.removeAll { movedIds.contains(it.toLongOrNull()) }
    viewerMediaItems.removeAll { movedIds.contains(it.id) }
    if (viewerMediaItems.isEmpty()) {
        finish()
        return
    }

    adapter.notifyDataSetChanged()
    thumbnailStrip.submitList(viewerMediaItems.toList())
    GalleryPagerActivity.currentPlayPosition = -1
    currentAdapterPosition = -1
    // The index is clamped after the list shrinks, so index 5 with three items left becomes 2.
    navigateToPosition(
        adapter.getAdapterPositionForMediaIndex(nextIndex.coerceAtMost(viewerMediaItems.lastIndex)),
        false,
    )
}
