/*
 * Passes the requested items to GridBatchRecycle.run, and updates the album and view model only
 * when its callback gets a non-empty list.
 */
package app.iso.gk.ui.album

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.GridBatchRecycle

internal suspend fun AlbumInfoFragment.confirmedDelete(
    ctx: Context,
    requested: List<MediaItemObj>,
) {
    GridBatchRecycle.run(ctx, requested) {
        if (it.isNotEmpty()) {
            removeDeletedItemsFromAlbum(it)
            viewModel.reconcileMediaChanges(it)
        }
        // Called even when the callback list is empty.
        recyclePermissions.completed()
    }
    // Cleared after run returns, whatever the callback received.
    this.itemsToDelete = emptyList()
}
