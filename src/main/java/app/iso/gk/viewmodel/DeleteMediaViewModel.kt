/*
 * Deletes one media item, either by moving it to the Recycle Bin or, if it is already there, by
 * removing it for good, and reports the result through LiveData. deleteMedia first asks
 * FileOperationAccess whether user consent is needed. If it is, the item waits in
 * pendingDeleteMedia while the IntentSender is posted for the UI, and deletePendingMedia retries
 * once consent is given. Otherwise performDeleteMedia registers a progress batch and queues the
 * work in MoveQueue under ScanTransferGuard, which calls deleteImmediately. A SecurityException
 * raised there parks the item and posts a system request too, so both consent paths end in the
 * same retry.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.app.RecoverableSecurityException
import android.content.IntentSender
import android.os.Build
import android.provider.MediaStore

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.AppDiagnostics
import app.iso.gk.utils.AppError
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.DeleteCompletion
import app.iso.gk.utils.DeleteExecution
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.FileOperationAccess
import app.iso.gk.utils.MoveQueue
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.ScanTransferGuard
import app.iso.gk.utils.SingleEvent
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.deleteFromRecycleBin
import app.iso.gk.utils.moveMediaToRecycleBin
import app.iso.gk.utils.toLoggedAppError

import java.io.IOException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeleteMediaViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Set whenever a consent IntentSender is posted. Read and cleared by deletePendingMedia.
     */
    private var pendingDeleteMedia: MediaItemObj? = null
    private val deleteMediaMLD = MutableLiveData<IntentSender?>()
    val permissionForDeleteMedia: LiveData<IntentSender?> = deleteMediaMLD
    private val mediaDeletedMLD = MutableLiveData<Boolean>()
    val mediaDeleted: LiveData<Boolean> = mediaDeletedMLD
    private val mediaItemDeletedMLD = MutableLiveData<MediaItemObj?>()
    val mediaItemDeleted: LiveData<MediaItemObj?> = mediaItemDeletedMLD
    private val errorMLD = MutableLiveData<SingleEvent<AppError>>()
    internal val error: LiveData<SingleEvent<AppError>> = errorMLD

    /**
     * Catches exceptions that escape the launched coroutine, including those rethrown from
     * performDeleteMedia, and reports them as a failed deletion.
     */
    private val errorHandler = CoroutineExceptionHandler { _, exception ->
        reportError("DeleteMediaViewModel", exception)
        mediaDeletedMLD.postValue(false)
    }

    fun deleteMedia(mediaItem: MediaItemObj) {
        // When BackupReadOnly refuses, nothing runs and no LiveData is posted.
        if (!BackupReadOnly.allow(getApplication())) return
        viewModelScope.launch(errorHandler) {
            val deleteRequest = FileOperationAccess.request(
                getApplication(),
                listOf(mediaItem),
                requireAllFiles = true,
                operation = "deleting media",
            )
            // A non-null request means the user must grant access before any file is touched, so
            // this launch stops here.
            if (deleteRequest != null) {
                pendingDeleteMedia = mediaItem
                // setValue works here because viewModelScope runs on the main dispatcher.
                deleteMediaMLD.setValue(deleteRequest)
                return@launch
            }
            performDeleteMedia(mediaItem)
        }
    }

    fun deletePendingMedia() {
        if (!BackupReadOnly.allow(getApplication())) return
        val mediaItem = pendingDeleteMedia ?: return
        // Cleared before the retry, so a repeated call does nothing. The retry checks access again
        // and may park the item once more.
        pendingDeleteMedia = null
        deleteMedia(mediaItem)
    }

    private suspend fun performDeleteMedia(mediaItem: MediaItemObj) {
        val application = getApplication<App>()
        // Recycle Bin items get a label in place of a destination path. The same value feeds the
        // progress display and the guard scope.
        val target = if (RecycleBinUtil.isRecycleBinMedia(mediaItem)) {
            "Permanent deletion"
        } else {
            RecycleBinUtil.getRecycleBinDirectory().path
        }
        // A negative size is clamped to 0, so the batch never gets a negative byte total.
        val batchProgress = TransferProgress.registerBatch(
            copy = false,
            totalFiles = 1,
            totalBytes = mediaItem.size.coerceAtLeast(0L),
            from = mediaItem.folderPath.orEmpty(),
            to = target,
            operation = TransferProgress.Operation.DELETE,
        )
        val command = try {
            MoveQueue.enqueue(
                application,
                setOf(mediaItem.id),
                batchProgress,
                blockedScope = ScanTransferGuard.mutationScope(listOf(mediaItem), target),
                waitForScans = true,
            ) {
                // If transfer returns null, the command reports no deleted ids.
                ScanTransferGuard.transfer(listOf(mediaItem), target, batchProgress, waitWithoutPrompt = true) {
                    TransferProgress.start(batchProgress)
                    TransferProgress.file(batchProgress, mediaItem, target)
                    val deleted = deleteImmediately(mediaItem)
                    TransferProgress.fileDone(batchProgress, mediaItem, deleted)
                    if (deleted) {
                        // Library state is updated on the main thread, and only after a successful
                        // delete.
                        withContext(Dispatchers.Main) {
                            application.libraryViewModel.removeMediaItems(listOf(mediaItem))
                            application.libraryViewModel.reconcileMediaChanges(listOf(mediaItem))
                        }
                    }
                    if (deleted) setOf(mediaItem.id) else emptySet()
                } ?: emptySet<Long>()
            }
        } catch (e: Exception) {
            // Only failures while enqueuing land here. The batch is closed so it does not stay
            // open, and the error goes on to errorHandler.
            TransferProgress.finish(batchProgress)
            throw e
        }
        // Suspends until the queued command finishes, so the launch in deleteMedia stays alive for
        // the whole deletion.
        MoveQueue.await(command)
    }

    /**
     * Returns true only when the item was moved to the Recycle Bin or its rows were deleted. Every
     * outcome is also posted to mediaDeleted.
     */
    internal suspend fun deleteImmediately(mediaItem: MediaItemObj): Boolean = withContext(DeleteExecution.dispatcher) {
        try {
            val moveKeys = mutableListOf<String>()
            // The callback gathers the keys produced by the move, and the completion message
            // receives them.
            if (moveMediaToRecycleBin(getApplication(), mediaItem) { moveKeys.add(it) }) {
                DeleteCompletion.show(
                    getApplication(),
                    "Moved to Recycle Bin",
                    moveKeys,
                )
                withContext(Dispatchers.Main) {
                    DuplicateScanSession.removed(mediaItem.id)
                }
                mediaDeletedMLD.postValue(true)
                mediaItemDeletedMLD.postValue(mediaItem)
                return@withContext true
            }
            // When an item outside the Recycle Bin fails to move, it is never deleted outright.
            // The IOException is caught below, reported, and returns false.
            if (!RecycleBinUtil.isRecycleBinMedia(mediaItem)) {
                throw IOException("Could not move media to Recycle Bin; original retained")
            }
            val rowsDeleted = deleteFromRecycleBin(getApplication(), mediaItem)
            mediaDeletedMLD.postValue(rowsDeleted)
            if (rowsDeleted) {
                DeleteCompletion.show(getApplication(), "Permanently deleted", emptyList())
                withContext(Dispatchers.Main) {
                    DuplicateScanSession.removed(mediaItem.id)
                }
                mediaItemDeletedMLD.postValue(mediaItem)
            }
            return@withContext rowsDeleted
        } catch (securityException: SecurityException) {
            // On Q and above, the intent from a RecoverableSecurityException is preferred, with
            // createDeleteRequest as the fallback. Below Q the failure is simply reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val recoverableSecurityException = securityException as? RecoverableSecurityException
                pendingDeleteMedia = mediaItem
                val deleteRequest = recoverableSecurityException?.userAction?.actionIntent?.intentSender
                    ?: createDeleteRequest(mediaItem)
                if (deleteRequest == null) {
                    pendingDeleteMedia = null
                    mediaDeletedMLD.postValue(false)
                } else {
                    deleteMediaMLD.postValue(deleteRequest)
                }
            } else {
                mediaDeletedMLD.postValue(false)
            }
            return@withContext false
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            reportError("DeleteMediaViewModel.deleteMedia", throwable)
            mediaDeletedMLD.postValue(false)
            return@withContext false
        }
    }

    /**
     * Returns null below R or without a uri. Recycle Bin items need a delete request, while other
     * items need write access so they can be moved.
     */
    private fun createDeleteRequest(mediaItem: MediaItemObj): IntentSender? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val uri = mediaItem.uri ?: return null
        return if (RecycleBinUtil.isRecycleBinMedia(mediaItem)) {
            MediaStore.createDeleteRequest(getApplication<Application>().contentResolver, listOf(uri)).intentSender
        } else {
            MediaStore.createWriteRequest(getApplication<Application>().contentResolver, listOf(uri)).intentSender
        }
    }

    internal fun reportError(source: String, throwable: Throwable) {
        AppDiagnostics.report(source, throwable)
        // Wrapped in SingleEvent so each error is handled once, even when observers resubscribe.
        errorMLD.postValue(SingleEvent(throwable.toLoggedAppError(source)))
    }
}
