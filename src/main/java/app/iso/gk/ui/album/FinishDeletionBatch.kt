/*
 * Hands the batch's deleted items to the view model's end-of-batch call.
 */
package app.iso.gk.ui.album

import app.iso.gk.model.MediaItemObj

internal fun AlbumInfoFragment.finishDeletionBatch(deleted: List<MediaItemObj>) {
    viewModel.endKnownDeletionBatch(deleted)
}
