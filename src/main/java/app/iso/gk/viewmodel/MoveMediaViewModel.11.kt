package app.iso.gk.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.utils.AppDiagnostics
import app.iso.gk.utils.MediaItemsCache
import app.iso.gk.utils.ScanTransferGuard
import app.iso.gk.utils.ScanTransferScope
import app.iso.gk.utils.TransferCompletion
import app.iso.gk.utils.TransferProgress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

class MoveMediaViewModel(
    application: Application,
    private val favorites: FavoritesRepository
) : AndroidViewModel(application) {

    private val moveModeMLD = MutableLiveData(false)

    internal var transferProgressId = 0L
    private var pendingItems: List<MediaItemObj> = emptyList()
    internal var pendingMoveItems: List<MediaItemObj> = emptyList()
    internal var pendingAlbumName = ""
    internal var pendingTargetFolderPath = ""
    private var preparation: Job? = null
    private var preparedScope: ScanTransferScope? = null
    private var pendingBytes = 0L
    internal var nextMoveIndex = 0
    internal var progressMoved = 0
    internal var progressTotal = 0
    private var undoTransfer = false
    private val conflictSkipped = mutableListOf<MediaItemObj>()

    // Reverts completed transfers newest first, skipping entries that changed since; returns how many were restored.
    internal suspend fun undoCompletedTransfer(entries: List<TransferCompletion.Entry>, copied: Boolean): Int {
        val app = getApplication<Application>()
        // A separate instance flagged for undo carries the undo's progress id and state, so this
        // model's pending move fields are left untouched.
        val undoModel = MoveMediaViewModel(app, favorites)
        undoModel.undoTransfer = true
        var restored = 0
        // Newest first, so a later transfer of the same file is reverted before an earlier one.
        for (entry in entries.asReversed()) {
            val transferred = entry.destination
            // Entries whose destination no longer matches the recorded state are skipped and not
            // counted.
            if (!TransferCompletion.unchanged(app, entry)) continue
            try {
                undoModel.transferProgressId = TransferProgress.register(false, listOf(transferred), entry.original.folderPath ?: "")
                ScanTransferGuard.transfer(listOf(transferred), entry.original.folderPath ?: "", undoModel.transferProgressId) {
                    val originalFolder = entry.original.folderPath
                    // With no original folder there is nowhere to restore to; the entry is not
                    // counted, but its progress is still finished below.
                    if (originalFolder == null) return@transfer
                    // A copy is undone by deleting the copy; a move is undone by moving the item
                    // back.
                    val undone = if (copied) {
                        undoModel.deleteOneWithGuards(ScanTransferGuard.freshItem(transferred), originalFolder, reportError = false)
                    } else {
                        undoModel.moveOneItem(transferred, originalFolder, reportErrors = false)
                    }
                    if (undone) restored++
                }
            } catch (error: Exception) {
                // Cancellation must propagate; any other failure is reported and the loop
                // continues with the next entry.
                if (error is CancellationException) throw error
                AppDiagnostics.report("transfer.undo", error)
            } finally {
                TransferProgress.finish(undoModel.transferProgressId)
            }
        }
        // The cache is cleared once, after all entries, not per item.
        MediaItemsCache.clear(app)
        return restored
    }

    private fun clearPendingMove() {
        preparation?.cancel()
        pendingItems = emptyList()
        pendingMoveItems = emptyList()
        pendingAlbumName = ""
        pendingTargetFolderPath = ""
        preparedScope = null
        pendingBytes = 0L
        nextMoveIndex = 0
        progressMoved = 0
        progressTotal = 0
        moveModeMLD.postValue(false)
    }

    private companion object

    private data class PreparedMove(
        val items: List<MediaItemObj>,
        val ids: Set<Long>,
        val scope: ScanTransferScope,
        val bytes: Long
    )

    data class OrganizerMoveResult(
        val moved: Int,
        val skipped: Int,
        val canceled: Boolean,
        val conflictSkipped: List<MediaItemObj> = emptyList()
    )
}
