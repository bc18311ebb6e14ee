/*
 * Restores selected content in two phases: empty album folders on the caller's context, then media
 * items on the IO dispatcher, with failures gathered into one summary message.
 */
package app.iso.gk.ui.album

import android.content.Context

import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.restoreEmptyFolderWithReview
import app.iso.gk.utils.showMessage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AlbumInfoFragment.restoreSelectedMedia(
        emptyGroups: List<Album>,
        items: List<MediaItemObj>,
        context: Context
) {
    var restoredEmptyCount = 0
    // Ordered set keeps errors in arrival order and shows each distinct message once.
    val errors = linkedSetOf<String>()
    // A failed empty-folder restore is reported in the final message instead of aborting the rest.
    emptyGroups.forEach { album ->
        runCatching {
            if (restoreEmptyFolderWithReview(requireActivity(), album.folderPath!!)) restoredEmptyCount++
        }.onFailure { error ->
            if (error is CancellationException) throw error
            errors += error.message ?: "Empty folder restore needs review"
        }
    }
    val restored = withContext(Dispatchers.IO) { restoreItems(items, context, errors) }
    // Reconciliation runs even if every empty-folder restore failed, as long as one was attempted.
    if (restored.isNotEmpty() || emptyGroups.isNotEmpty()) {
        removeDeletedItemsFromAlbum(restored)
        viewModel.reconcileMediaChanges(restored)
        if (restoredEmptyCount > 0) viewModel.refreshAlbumMetadata()
    }
    // Suspension may outlast the fragment's attachment, so the message needs isAdded.
    if (isAdded) {
        requireContext().showMessage("${restored.size} files restored" +
                (if (emptyGroups.isNotEmpty()) "; $restoredEmptyCount of ${emptyGroups.size} empty albums restored" else "") +
                (if (errors.isNotEmpty()) "\n${errors.joinToString("\n")}" else "")
        )
    }
    selection.clear()
}
