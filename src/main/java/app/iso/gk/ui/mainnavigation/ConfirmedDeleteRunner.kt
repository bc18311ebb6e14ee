/*
 * Runs GridBatchRecycle over the requested media. Its callback removes and reconciles recycled
 * items in the fragment's view model and then completes recyclePermissions. Finally the fragment's
 * pending delete list is cleared.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.GridBatchRecycle

internal class ConfirmedDeleteRunner(
    private val context: Context?,
    private val requested: List<MediaItemObj>,
    private val fragment: LibraryFragment
) {
    suspend fun delete() {
        // The !! throws if the context is null.
        GridBatchRecycle.run(context!!, requested) { recycled ->
            if (recycled.isNotEmpty()) {
                fragment.viewModel.removeMediaItems(recycled)
                fragment.viewModel.reconcileMediaChanges(recycled)
            }

            fragment.recyclePermissions.completed()
        }
        // Cleared once run returns, whatever was recycled.
        fragment.apply { itemsToDelete = emptyList() }
    }
}
