package app.iso.gk.viewmodel

import android.app.Application
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.utils.CrossAlbumSelection
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MoveNotificationHelper
import app.iso.gk.utils.MoveQueue
import app.iso.gk.utils.ScanTransferScope
import app.iso.gk.utils.SingleEvent
import app.iso.gk.utils.TransferExecution
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.currentMediaLocation
import app.iso.gk.utils.hasAllFilesAccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MoveMediaViewModel(application: Application, private val favorites: FavoritesRepository) : AndroidViewModel(application) {

    private companion object

    internal var pendingMoveItems: List<MediaItemObj> = emptyList()
    internal var pendingAlbumName = ""
    internal var pendingTargetFolderPath = ""
    internal var progressMoved = 0
    internal var progressTotal = 0
    internal var transferProgressId = 0L
    internal var skippedFiles = 0
    internal var copyOnly = false
    private var pendingBytes = 0L
    private var preparedScope: ScanTransferScope? = null
    private var movingItemIds: Set<Long>? = null
    private var organizerSourceAllowed: ((MediaItemObj) -> Boolean)? = null
    private val permissionForMoveMLD = MutableLiveData<SingleEvent<IntentSender>>()
    private val moveEventMLD = MutableLiveData<SingleEvent<MoveMediaEvent>>()

    private var preparation: Job? = null

    private fun requestMediaWriteAccess() {
        val app = getApplication<Application>()
        val items = pendingMoveItems
        val target = pendingTargetFolderPath
        val copy = copyOnly
        preparation = viewModelScope.launch {
            val intent = try {
                withContext(Dispatchers.IO) {
                    buildMediaWriteAccessIntent(copy, items, app, target)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                permissionDenied()
                return@launch
            }
            if (intent != null) {
                permissionForMoveMLD.value = SingleEvent(intent)
            } else {
                beginMove()
            }
        }
    }

    internal fun findTreeForPath(path: String): Uri? {
        val app = getApplication<Application>()
        return app.contentResolver.persistedUriPermissions.firstOrNull { grant ->
            grant.isReadPermission &&
                    grant.isWritePermission &&
                    grant.uri.authority == "com.android.externalstorage.documents" &&
                    getRelativePathForTree(grant.uri, path) != null
        }?.uri
    }

    fun beginMove() {
        if (pendingMoveItems.isEmpty()) {
            LibraryDebugLog.mark(getApplication(), "move.begin.skip", "reason=empty_pending_move")
            return
        }
        if (!hasAllFilesAccess()) {
            requestMediaWriteAccess()
            return
        }
        LibraryDebugLog.mark(getApplication(), "move.begin", "total=$progressTotal album=${pendingAlbumName} target=${pendingTargetFolderPath}")
        transferProgressId = TransferProgress.register(
            copyOnly,
            pendingMoveItems,
            pendingTargetFolderPath,
            copyBytes = pendingBytes,
        )

        // Moves on Android 10 run directly; everything else goes through the queue on a worker copy.
        if (copyOnly || Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
            val repository = MoveMediaViewModel(getApplication(), favorites)
            repository.copyOnly = copyOnly
            repository.pendingMoveItems = pendingMoveItems
            repository.pendingAlbumName = pendingAlbumName
            repository.pendingTargetFolderPath = pendingTargetFolderPath
            repository.progressTotal = progressTotal
            repository.transferProgressId = transferProgressId
            val app = getApplication<Application>()
            val request = try {
                MoveQueue.enqueue(
                    app = app,
                    scanIds = movingItemIds,
                    allowedProgressId = repository.transferProgressId,
                    scope = preparedScope ?: error("Required value was null."),
                ) {
                    val name = repository.pendingAlbumName
                    MoveNotificationHelper.showProgress(app, 0, repository.progressTotal, name, repository.copyOnly)
                    var failure: Throwable? = null
                    try {
                        withContext(TransferExecution.dispatcher) {
                            repository.transferItems(this, name)
                        }
                    } catch (error: Throwable) {
                        failure = error
                    }
                    repository.finishTransfer()
                    val completed = repository.completedMoveIds.size
                    if (TransferProgress.shouldStop(repository.transferProgressId)) {
                        MoveNotificationHelper.showCanceled(app, repository.copyOnly)
                    } else {
                        MoveNotificationHelper.showComplete(app, completed, name, repository.copyOnly)
                    }
                    if (!TransferProgress.shouldStop(repository.transferProgressId) &&
                        repository.skippedFiles + completed < repository.progressTotal
                    ) {
                        MoveNotificationHelper.showFailure(
                            app,
                            repository.progressTotal - completed - repository.skippedFiles,
                            name,
                            repository.copyOnly,
                        )
                    }
                    failure?.let { throw it }
                    withContext(Dispatchers.Main) { publishCompletedMoves(repository) }
                    repository.completedMoveIds.toSet()
                }
            } catch (_: Exception) {
                repository.finishTransfer()
                moveEventMLD.value = SingleEvent(MoveMediaEvent.Error)
                return
            }
            clearPendingMove()
            moveEventMLD.value = SingleEvent(MoveMediaEvent.Queued(request, MoveQueue.pendingCount))
            return
        }

        continueMove()
    }

    fun continueMove() {
        val items = pendingMoveItems
        val albumName = pendingAlbumName
        val targetFolderPath = pendingTargetFolderPath
        if (items.isEmpty() || targetFolderPath.isBlank()) {
            LibraryDebugLog.mark(getApplication(), "move.continue.skip", "items=${items.size} targetBlank=${targetFolderPath.isBlank()}")
            return
        }
        viewModelScope.launch {
            LibraryDebugLog.mark(getApplication(), "move.continue.start", "items=${items.size} progress=${progressMoved}")
            val result = withContext(TransferExecution.dispatcher) {
                moveItemsOnBackground(items, targetFolderPath, albumName)
            }
            if (result != -1) finishTransfer()
            LibraryDebugLog.mark(getApplication(), "move.continue.result", "moved=$result album=$albumName")
            CrossAlbumSelection.completed(completedMoveIds.toSet())
            when {
                result > 0 -> {
                    MoveNotificationHelper.showComplete(getApplication(), result, albumName)
                    moveEventMLD.value = SingleEvent(MoveMediaEvent.Complete(result, albumName))
                    clearPendingMove()
                }

                result == -2 || result == 0 -> {
                    LibraryDebugLog.mark(getApplication(), "move.error", "album=$albumName")
                    moveEventMLD.value = SingleEvent(MoveMediaEvent.Error)
                    MoveNotificationHelper.showCanceled(getApplication(), copyOnly)
                    clearPendingMove()
                }
            }
        }
    }

    fun permissionDenied() {
        LibraryDebugLog.mark(getApplication(), "move.permission.denied")
        moveEventMLD.value = SingleEvent(MoveMediaEvent.Canceled)
        MoveNotificationHelper.showCanceled(getApplication(), copyOnly)
        clearPendingMove()
    }

    private fun organizerSourceStillCurrent(item: MediaItemObj): Boolean {
        val predicate = organizerSourceAllowed ?: return true
        val live = runCatching {
            currentMediaLocation(getApplication(), item)
        }.getOrNull() ?: return false
        return live.folderPath?.trimEnd(*charArrayOf()) == item.folderPath?.trimEnd(*charArrayOf()) &&
            live.nameRaw == item.nameRaw &&
            predicate(live)
    }

}
