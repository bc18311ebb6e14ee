/*
 * Ends a move batch: batch indexing is finished first, and the finally block runs the cleanup even
 * if indexing throws.
 */
package app.iso.gk.viewmodel

import android.app.Application
import app.iso.gk.utils.AutoOrganizeStore
import app.iso.gk.utils.MediaItemsCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MoveMediaViewModel.finishMoveItems(library: LibraryViewModel) {
    try {
        finishBatchIndexing()
    } finally {
        // Organizer keys are recorded before being cleared, so the clear on the next line must
        // stay after this call.
        AutoOrganizeStore.recordMoved(getApplication<Application>(), manualOrganizerKeys)
        manualOrganizerKeys.clear()
        manualOrganizerRules = emptyList()
        batchIndexPaths = null
        batchMoved = null
        MediaItemsCache.clear(getApplication<Application>())
        // Library reconciliation runs on the main dispatcher, after the cache is cleared.
        withContext(Dispatchers.Main) {
            library.reconcileLibraryAfterMove()
        }
    }
}
