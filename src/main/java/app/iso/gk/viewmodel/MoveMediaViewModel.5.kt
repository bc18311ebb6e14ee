package app.iso.gk.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.utils.AutoOrganizeHistory
import app.iso.gk.utils.AutoOrganizeRule
import app.iso.gk.utils.AutoOrganizeStore
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.TransferCompletion
import app.iso.gk.utils.remapVisibilityAfterMutation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MoveMediaViewModel(application: Application) : AndroidViewModel(application) {
    val manualOrganizerKeys = linkedSetOf<String>()
    var manualOrganizerRules = emptyList<AutoOrganizeRule>()
    private val favorites = FavoritesRepository(
        getApplication(),
        viewModelScope,
        "library_move_album_cache.json"
    )
    var copyOnly = false
    var organizerProgress: ((Int, Int, String) -> Unit)? = null
    private var undoTransfer = false
    private val undoEntries = linkedMapOf<Long, TransferCompletion.Entry>()

    private suspend fun recordMovedItem(original: MediaItemObj, moved: MediaItemObj) {
        val app = getApplication<Application>()
        // Outside an undo, an existing undo entry keeps its original and overwritten file but
        // points at the new location; ids with no entry are skipped.
        if (!undoTransfer) undoEntries[original.id]?.let {
            undoEntries[original.id] = TransferCompletion.Entry(it.original, moved, it.overwritten)
        }
        // The last history argument is true when this move replaced no existing file.
        if (organizerProgress != null) {
            AutoOrganizeStore.recordMoved(
                app,
                "${moved.folderPath}/${moved.nameRaw}:${moved.size}:${moved.dateModified}"
            )
            AutoOrganizeHistory.file(
                app,
                "Moved",
                original,
                moved,
                undoEntries[original.id]?.overwritten == null
            )
        }
        if (undoTransfer) {
            AutoOrganizeStore.recordMoved(
                app,
                "${moved.folderPath}/${moved.nameRaw}:${moved.size}:${moved.dateModified}"
            )
        }
        // Only real moves outside an organizer run are checked against manual rules; the key has
        // the same "folder/name:size:modified" form the store uses, e.g. "Pictures/a.jpg:2048:17".
        if (!copyOnly && organizerProgress == null && manualOrganizerRules.any {
                it.matches(
                    moved.folderPath.orEmpty(),
                    moved.nameRaw.orEmpty(),
                    moved.dateAdded
                )
            }
        ) manualOrganizerKeys += "${moved.folderPath}/${moved.nameRaw}:${moved.size}:${moved.dateModified}"
        // A copy leaves the source in place, so pins, favorites and visibility stay with the
        // original id.
        if (copyOnly) {
            MediaArrivals.get(app).copied(moved)
        } else {
            MediaArrivals.get(app).moved(original, moved)
            PinStore.remapMedia(app, original, moved)
            try {
                favorites.updateRenamedFavorite(original.id, moved)
                remapVisibilityAfterMutation(app, original.id, moved.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LibraryDebugLog.mark(app, "move.favorite_refresh.failed", "id=${original.id}")
            }
        }
        withContext(Dispatchers.Main) {
        }
    }

    private companion object
}
