package app.iso.gk.viewmodel

import android.app.Application
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.utils.AutoOrganizeRule
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MirrorMoveConsent
import app.iso.gk.utils.MoveNotificationHelper
import app.iso.gk.utils.ScanTransferScope
import app.iso.gk.utils.SingleEvent
import app.iso.gk.utils.SystemMoveDraft
import app.iso.gk.utils.TransferCompletion
import app.iso.gk.utils.TransferConflicts
import java.io.File
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Moves or copies the selected media items into an album's folder.
 */
@HiltViewModel
class MoveMediaViewModel @Inject constructor(
    application: Application,
    private val favorites: FavoritesRepository
) : AndroidViewModel(application) {

    private val moveModeMLD = MutableLiveData(false)
    val moveMode: LiveData<Boolean> = moveModeMLD

    private val permissionForMoveMLD = MutableLiveData<SingleEvent<IntentSender>>()
    val permissionForMove: LiveData<SingleEvent<IntentSender>> = permissionForMoveMLD

    /** One-shot move results for the UI. */
    private val moveEventMLD = MutableLiveData<SingleEvent<MoveMediaEvent>>()
    val moveEvent: LiveData<SingleEvent<MoveMediaEvent>> = moveEventMLD

    private val folderPermissionMLD = MutableLiveData<SingleEvent<Uri>>()
    val permissionForMoveFolder: LiveData<SingleEvent<Uri>> = folderPermissionMLD

    var copyOnly = false
        private set

    /** Where the current move was started. */
    var moveOrigin: MoveOrigin = MoveOrigin.Library

    /** Ids of the items being moved. */
    var movingItemIds: Set<Long> = emptySet()
        private set

    private var pendingItems: List<MediaItemObj> = emptyList()

    /**
     * This counts the whole pending selection, including items that preparation may later drop.
     */
    val selectedItemCount: Int
        get() = pendingItems.size

    /** Items left to move into the pending target folder. */
    private var pendingMoveItems: List<MediaItemObj> = emptyList()
    private var pendingAlbumName: String = ""
    private var pendingTargetFolderPath: String = ""

    private var progressMoved = 0
    private var progressTotal = 0

    private var transferProgressId = 0L

    private var preparedScope: ScanTransferScope? = null

    private var preparation: Job? = null

    /** Bulk source-folder organization state. */
    private var batchIndexPaths: LinkedHashSet<String>? = null
    private var batchMoved: List<Pair<MediaItemObj, MediaItemObj>>? = null
    private var organizerProgress: ((index: Int, count: Int, fileName: String) -> Unit)? = null
    private var organizerCurrentFile: ((fileName: String, detail: String) -> Unit)? = null
    private var organizerSourceChanged = false
    private var organizerAllowed: (() -> Boolean)? = null
    private var organizerMayPrompt = false
    private var organizerSourceAllowed: ((MediaItemObj) -> Boolean)? = null
    private var conflictPolicy: TransferConflicts.Decision? = null
    private var pendingBytes = 0L
    private var skippedFiles = 0
    private val conflictSkipped = mutableListOf<MediaItemObj>()
    private var completionPublished = false
    private var undoTransfer = false
    /**
     * LinkedHashMap keeps entries in insertion order.
     */
    private val undoEntries = LinkedHashMap<Long, TransferCompletion.Entry>()
    private var overwriteBackup: File? = null
    private var restoreName: String? = null

    /**
     * linkedSetOf keeps keys in insertion order.
     */
    private val manualOrganizerKeys = linkedSetOf<String>()
    private var manualOrganizerRules: List<AutoOrganizeRule> = emptyList()
    val completedMoveIds = mutableSetOf<Long>()
    private var recordOrganizerHistory = true
    private var destinationFolders: Map<String, String> = emptyMap()
    private val mirrorMoveConsent = MirrorMoveConsent()

    fun startMove(mediaItems: List<MediaItemObj>, copy: Boolean = false) {
        // When BackupReadOnly.allow refuses, the call returns before any state or event changes.
        if (!BackupReadOnly.allow(getApplication())) return
        // Cancelling an earlier preparation matters because withContext checks for cancellation
        // when it returns, so a stale prepareMove result never overwrites the fields for this new
        // selection.
        preparation?.cancel()
        copyOnly = copy
        // Per-move completion state is reset so results from an earlier move are not carried into
        // this one.
        completedMoveIds.clear()
        undoEntries.clear()
        overwriteBackup = null
        completionPublished = false
        LibraryDebugLog.mark(
            getApplication(),
            "move.start",
            "items=${mediaItems.size} ids=${mediaItems.take(5).joinToString { it.id.toString() }}"
        )
        pendingItems = mediaItems
        // An empty list leaves move mode off, so the UI is never asked to pick a target with
        // nothing to move.
        moveModeMLD.value = mediaItems.isNotEmpty()
    }

    /**
     * Selection for the system picker: the pending items plus their copy mode,
     * or null while no items are pending.
     */
    internal fun systemPickerSelection(): SystemMoveDraft.Selection? =
        pendingItems.takeIf { it.isNotEmpty() }?.let { SystemMoveDraft.Selection(it, copyOnly) }

    fun cancelMove() {
        LibraryDebugLog.mark(getApplication(), "move.cancel")
        clearPendingMove()
        moveEventMLD.value = SingleEvent(MoveMediaEvent.Canceled)
        MoveNotificationHelper.showCanceled(getApplication(), copyOnly)
    }

    fun moveToAlbum(album: Album) {
        if (!BackupReadOnly.allow(getApplication())) return
        // Albums without a folder path fall back to the folder of their first item.
        val targetFolderPath = album.folderPath
            ?: album.mediaItems.firstOrNull()?.folderPath
        LibraryDebugLog.mark(
            getApplication(),
            "move.album.request",
            "album=${album.name} target=$targetFolderPath pending=${pendingItems.size}"
        )
        // A blank target or an empty selection reports Error and launches nothing.
        if (targetFolderPath.isNullOrBlank() || pendingItems.isEmpty()) {
            LibraryDebugLog.mark(
                getApplication(),
                "move.album.error",
                "reason=${if (targetFolderPath.isNullOrBlank()) "missing_target" else "missing_pending"}"
            )
            moveEventMLD.value = SingleEvent(MoveMediaEvent.Error)
            return
        }
        // The selection and copy flag are captured before launching, so a startMove call during
        // the IO work cannot change the move being prepared.
        val selection = pendingItems
        val copy = copyOnly
        preparation?.cancel()
        preparation = viewModelScope.launch {
            // prepareMove runs on the IO dispatcher, off the main thread.
            val prepared = withContext(Dispatchers.IO) {
                prepareMove(selection, targetFolderPath, copy)
            }
            val itemsToMove = prepared.items
            movingItemIds = prepared.ids
            preparedScope = prepared.scope
            pendingBytes = prepared.bytes
            // An empty result means every selected item is already in the target folder, which is
            // reported as AlreadyInDestination rather than as an error.
            if (itemsToMove.isEmpty()) {
                LibraryDebugLog.mark(getApplication(), "move.album.already_in_destination", "album=${album.name}")
                moveEventMLD.value = SingleEvent(MoveMediaEvent.AlreadyInDestination(album.name))
                clearPendingMove()
                return@launch
            }
            pendingMoveItems = itemsToMove
            pendingAlbumName = album.name
            pendingTargetFolderPath = targetFolderPath
            // Progress starts over for each album, and the total counts only the items left after
            // preparation, not the original selection.
            nextMoveIndex = 0
            progressMoved = 0
            progressTotal = itemsToMove.size
            LibraryDebugLog.mark(
                getApplication(),
                "move.album.ready",
                "album=${album.name} moving=${itemsToMove.size} sdk=${Build.VERSION.SDK_INT}"
            )
            requestMediaWriteAccess()
        }
    }

    /**
     * The user granted (or declined) access to the pending target folder.
     */
    fun folderAccessGranted(uri: Uri?) {
        // A null uri is handled the same way as a refusal.
        if (uri == null) {
            permissionDenied()
            return
        }
        val app = getApplication<Application>()
        // The target is read before the coroutine starts, so the grant is checked against the
        // folder this move was prepared for.
        val target = pendingTargetFolderPath
        preparation?.cancel()
        preparation = viewModelScope.launch {
            try {
                val granted = withContext(Dispatchers.IO) {
                    grantFolderAccess(app, uri, this@MoveMediaViewModel, target)
                }
                if (granted) {
                    requestMediaWriteAccess()
                } else {
                    moveEventMLD.value = SingleEvent(MoveMediaEvent.Error)
                    clearPendingMove()
                }
            } catch (_: SecurityException) {
                permissionDenied()
            }
        }
    }

    private var nextMoveIndex = 0

    private companion object {
        @Deprecated("Do not use")
        const val MOVE_WAITING_FOR_PERMISSION = -1

        @Deprecated("Do not use")
        const val MOVE_FAILED = -2
    }
}
